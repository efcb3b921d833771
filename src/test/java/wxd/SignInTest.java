package wxd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import wxd.sina.webview.SinaWebViewActivity;
import wxd.view.LandingActivity;
import wxd.view.R;

public class SignInTest extends AppTest {

	private static String gameUser() {
		Intent game = waitForStarted();
		assertEquals("game.sdk.db.xyjdx.wxd", game.getAction());
		return game.getStringExtra("user");
	}

	@Test
	public void qqTokenLogsInAndIsUsedAgain() {
		landing().QQClick(null);
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent("com.tencent.auth.BROWSER").putExtra("access_token", "qq-token-1"));
		String user = gameUser();
		assertTrue(user.startsWith("qq"));

		landing().QQClick(null);
		assertEquals(user, gameUser());
	}

	private static WebViewClient sinaPage(LandingActivity landing) {
		landing.SinaClick(null);
		SinaWebViewActivity sina = startNext(SinaWebViewActivity.class);
		WebView webView = (WebView) sina.findViewById(R.id.webview);
		assertEquals(SinaWebViewActivity.AUTHORIZE_URL, shadowOf(webView).getLastLoadedUrl());
		return shadowOf(webView).getWebViewClient();
	}

	@Test
	public void sinaRedirectTokenLogsIn() {
		LandingActivity landing = landing();
		sinaPage(landing).shouldOverrideUrlLoading(null,
				SinaWebViewActivity.REDIRECT_URL + "#access_token=sina-token-1&expires_in=3600&uid=5");
		assertTrue(gameUser().startsWith("sina"));
		SharedPreferences token = landing.getSharedPreferences("sinaToken", 0);
		assertEquals("sina-token-1", token.getString("accessToken", ""));
		assertEquals("3600", token.getString("expires_in", ""));
	}

	@Test
	public void sinaRedirectErrorOrCancelDoesNotLogIn() {
		LandingActivity landing = landing();
		sinaPage(landing).shouldOverrideUrlLoading(null,
				SinaWebViewActivity.REDIRECT_URL + "?error=invalid_client&error_code=21324");
		assertEquals("授权失败:invalid_client", toast());
		sinaPage(landing).shouldOverrideUrlLoading(null, SinaWebViewActivity.REDIRECT_URL + "?error=access_denied");
		assertEquals("已取消授权", toast());
		assertNull(nextStarted());
		assertEquals("", landing.getSharedPreferences("sinaToken", 0).getString("accessToken", ""));
	}
}
