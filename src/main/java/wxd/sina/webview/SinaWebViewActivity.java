/*
 * Shows the Weibo OAuth authorize page in a WebView and watches for navigation to REDIRECT_URL.
 * That URL is never loaded; its parameters are read out instead. On success, access_token and
 * expires_in are broadcast under LandingActivity.ACTION_NAME to receivers holding the wxd
 * permission. A denied request shows a cancel toast and any other error shows a failure toast, and
 * every outcome finishes the activity.
 */
package wxd.sina.webview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import wxd.sina.sdk.WeiboException;
import wxd.view.LandingActivity;
import wxd.view.Manifest;
import wxd.view.R;

/**
 * 新浪微博授权页，授权后把access_token与expires_in以广播交给登录界面
 */
public class SinaWebViewActivity extends Activity implements IWeiboClientListener {
	public static final String APP_KEY = "YOUR_SINA_APP_KEY";
	public static final String REDIRECT_URL = "http://sina.game.example/callback";
	/**
	 * response_type=token asks for the token inside the redirect URL itself, so no server exchange
	 * follows.
	 */
	public static final String AUTHORIZE_URL = "https://api.weibo.com/oauth2/authorize?display=mobile&response_type=token&client_id="
			+ APP_KEY + "&redirect_uri=" + Uri.encode(REDIRECT_URL);
	private ProgressBar progressBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.g_webview_layout);
		progressBar = (ProgressBar) findViewById(R.id.show_request_progress_bar);
		WebView webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true stops the WebView from loading the redirect page.
				if (url.startsWith(REDIRECT_URL)) {
					handleRedirectUrl(url);
					return true;
				}
				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// The progress bar is hidden after the first finished page and never shown again.
				progressBar.setVisibility(View.GONE);
			}
		});
		webView.loadUrl(AUTHORIZE_URL);
	}

	/**
	 * 回调地址的参数在#或?之后
	 */
	void handleRedirectUrl(String url) {
		// The token arrives after #, so # becomes ? (or & when a query is already there) to let
		// Uri read it as query parameters; REDIRECT_URL#access_token=a&expires_in=9 becomes
		// REDIRECT_URL?access_token=a&expires_in=9.
		Uri uri = Uri.parse(url.replace('#', url.contains("?") ? '&' : '?'));
		Bundle values = new Bundle();
		for (String name : uri.getQueryParameterNames()) {
			values.putString(name, uri.getQueryParameter(name));
		}
		// No error parameter means success, and access_denied is the cancel case.
		String error = values.getString("error");
		if (error == null) {
			onComplete(values);
		} else if (error.equals("access_denied")) {
			onCancel();
		} else {
			onWeiboException(new WeiboException(error));
		}
	}

	@Override
	public void onComplete(Bundle values) {
		Intent intent = new Intent(LandingActivity.ACTION_NAME);
		intent.putExtra("accesstoken", values.getString("access_token"));
		intent.putExtra("expires_in", values.getString("expires_in"));
		sendBroadcast(intent, Manifest.permission.wxd);
		finish();
	}

	@Override
	public void onCancel() {
		Toast.makeText(this, "已取消授权", Toast.LENGTH_SHORT).show();
		finish();
	}

	@Override
	public void onWeiboException(WeiboException e) {
		Toast.makeText(this, "授权失败:" + e.getMessage(), Toast.LENGTH_LONG).show();
		finish();
	}
}
