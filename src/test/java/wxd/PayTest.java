package wxd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.tenpay.android.service.TenpayServiceHelper;

import db.xyjdx.wxd.xyjdx;

import java.util.Arrays;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import wxd.http.HttpTool;
import wxd.util.Conet;
import wxd.view.BuyActivity;
import wxd.view.LandingActivity;
import wxd.view.MainActivity;
import wxd.view.R;

public class PayTest extends AppTest {

	private static String page(WebView webView) {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(webView).getLastLoadedUrl();
	}

	/** Picks an entry of the choice dialog that the page's call opened. */
	private static void choose(String[] items, int which) {
		waitFor("the choice dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertArrayEquals(items, dialog.getItems());
		dialog.clickOnItem(which);
		ShadowAlertDialog.reset();
	}

	private static String order(String money) throws Exception {
		JSONObject o = new JSONObject(HttpTool.post(Conet.terraceInfor.getP_pay_url(), Arrays.asList(
				new BasicNameValuePair("gid", "1004"), new BasicNameValuePair("code", "101"),
				new BasicNameValuePair("money", money), new BasicNameValuePair("user", "player1")), 1));
		assertEquals(0, o.getInt("r"));
		return o.get("orderID") + "_" + o.get("money") + "_" + o.get("detailsName") + "_" + o.get("uid") + "_"
				+ o.get("gameMoney") + "_" + o.get("tokenId");
	}

	@Test
	public void payPageWithoutThePlatform() {
		platformDown();
		BuyActivity.gameList = null;
		BuyActivity buy = start(new Intent(RuntimeEnvironment.getApplication(), BuyActivity.class));
		Dialog loading = ShadowDialog.getLatestDialog();
		assertEquals("网络连接异常", toast());
		waitFor("the loading dialog to close", () -> !loading.isShowing());
		buy.ClickGame("1004");
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(loading, ShadowDialog.getLatestDialog());
	}

	@Test
	public void payFromTheGame() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("loadDate.xml", 0).edit()
				.putInt("isFirstIndex", 1).commit();
		start(new Intent(RuntimeEnvironment.getApplication(), xyjdx.class));
		login((LandingActivity) skipWait(startNext(MainActivity.class)), "player1", "pass123");
		start(waitForStarted());
		startNext(xyjdx.class);
		xyjdx.dbUtility.gotoPay("1~~abc-def");
		BuyActivity buy;
		WebView webView;
		synchronized (platform) {
			// the platform answers the lists only after the page is checked
			buy = startNext(BuyActivity.class);
			webView = (WebView) buy.findViewById(R.id.webview);
			assertEquals("file:///android_asset/local.html", page(webView));
		}
		assertEquals("充值中心", ((TextView) buy.findViewById(R.id.buy_top_tvTitle)).getText().toString());

		waitFor("the game and server lists", () -> BuyActivity.gameList != null && !BuyActivity.gameServeList.isEmpty());
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/local.html");
		assertEquals("javascript:ClickServerCallback('101','一区 花果山')", page(webView));
		buy.initGame();
		assertEquals("javascript:ClickGameCallback('1004','XYJDX','10','元宝')", page(webView));

		buy.ClickServer("101");
		choose(new String[] { "一区 花果山", "二区 水帘洞" }, 1);
		assertEquals("javascript:ClickServerCallback('102','二区 水帘洞')", page(webView));
		buy.HowMoney("10,20,50", "20");
		choose(new String[] { "10", "20", "50" }, 2);
		assertEquals("javascript:HowMoneyCallback('50')", page(webView));

		buy.startTenpay(order("50"));
		assertEquals("javascript:PayCallback('0','支付失败')", page(webView));
		TenpayServiceHelper.setPaidForTest(true);
		try {
			buy.startTenpay(order("50"));
			assertEquals("javascript:PayCallback('1','支付成功')", page(webView));
		} finally {
			TenpayServiceHelper.setPaidForTest(false);
		}

		buy.ClickGame("1004");
		choose(new String[] { "XYJDX", "测试游戏" }, 1);
		assertEquals("javascript:ClickGameCallback('1005','测试游戏','100','金币','0')", page(webView));
		waitFor("the server list", () -> BuyActivity.gameServeList.isEmpty());
		buy.ClickServer("0");
		assertEquals("无区服信息,请选择其他游戏充值.", toast());

		final String[] paidFor = { null };
		Conet.operateGame = game -> paidFor[0] = game;
		buy.finishFunction();
		assertEquals("player1", paidFor[0]);
		assertTrue(buy.isFinishing());
	}
}
