/*
 * Checks the parts that bridge the SDK to the device and the game: NotificationService posting the
 * platform's notice, DBUtility's answers about storage, network and version, and the game screen
 * unpacking its resource zip. Each test sets up the device state through Robolectric shadows
 * before asking.
 */
package wxd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import cn.uc.db.DBUtility;
import cn.uc.db.PathConfig;

import db.xyjdx.wxd.xyjdx;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import wxd.backgroundInfo.NotificationService;
import wxd.util.util;
import wxd.view.R;

public class BridgeTest extends AppTest {

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void noticeIsPostedOnceWithItsTitleAndContent() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Writes the terrace information the service needs to reach the platform.
		util.setXmlTerraceInfor(app.getSharedPreferences("terraceInfor", 0).edit());
		NotificationService service = Robolectric.setupService(NotificationService.class);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor("the notice", () -> !shadowOf(manager).getAllNotifications().isEmpty());
		Notification notice = shadowOf(manager).getAllNotifications().get(0);
		// Inflates the notification's remote views so their text can be read back.
		View view = notice.contentView.apply(app, null);
		assertEquals("游戏公告", text(view, R.id.tv_notice_icon_name));
		assertEquals("维护公告", text(view, R.id.tv_notice_title));
		assertEquals("今晚停服维护一小时", text(view, R.id.tv_notice_content));
		Intent opens = shadowOf(notice.contentIntent).getSavedIntent();
		assertEquals("db.xyjdx.wxd.One", opens.getComponent().getClassName());
		assertEquals("2026-12-12 10:00:00", app.getSharedPreferences("notice_time", 0).getString("time", ""));

		// A second fetch returns an empty title, so the same notice is not posted again.
		JSONObject again = new JSONObject(service.getNotificationInfo()).getJSONObject("data");
		assertEquals("", again.getString("title"));
	}

	@Test
	public void noticeServiceWithoutAPlatformStopsForGood() throws Exception {
		ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class).create();
		// Without terrace information the service stops itself.
		waitFor("the service to stop itself", () -> shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
		// The pause leaves time for any delayed restart to show up before checking that none was
		// started.
		Thread.sleep(6000);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void deviceAnswers() {
		Context app = RuntimeEnvironment.getApplication();
		DBUtility bridge = new DBUtility(app);
		assertEquals("1.0.1", bridge.getVerName());
		assertEquals(Build.MODEL.replace(" ", ""), bridge.getMODEL());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// With storage removed, the path is empty and the free size is 0.
		assertEquals("", bridge.getSDPath());
		assertEquals(0f, bridge.getAvailaleSize(), 0f);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File sd = Environment.getExternalStorageDirectory();
		assertEquals(sd.toString(), bridge.getSDPath());
		ShadowStatFs.registerStats(sd, 100, 50, 40);
		// Robolectric's StatFs uses 4096-byte blocks, so 40 available blocks give 40 × 4096 =
		// 163840.
		assertEquals(40f * 4096, bridge.getAvailaleSize(), 0f);

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		// Active Wi-Fi gives 2, even when the device has no mobile network info at all.
		assertEquals(2, bridge.getConnectionType(app));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		assertEquals("a device with no mobile radio", 2, bridge.getConnectionType(app));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		shadowOf(wifi).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		shadowOf(mobile).setConnectionStatus(NetworkInfo.State.CONNECTED);
		shadowOf(cm).setActiveNetworkInfo(mobile);
		// Active mobile gives 1, and no active network gives 0.
		assertEquals(1, bridge.getConnectionType(app));
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals(0, bridge.getConnectionType(app));

		bridge.setNetworkMethod(app);
		// setNetworkMethod shows a dialog asking whether to open network settings.
		assertEquals("网络连接不可用,是否进行设置?",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void gameScreenUnpacksTheResources() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File game = new File(Environment.getExternalStorageDirectory(), "XYJDX");
		game.mkdirs();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(game, "Resources.zip")));
		// "ui/" is a directory entry; each file holds its own name, so its content can be checked
		// after unpacking.
		for (String name : new String[] { "l.lua", "ui/", "ui/main.png" }) {
			zip.putNextEntry(new ZipEntry(name));
			zip.write(name.getBytes("UTF-8"));
			zip.closeEntry();
		}
		zip.close();
		// A filled normalSid lets the game screen start.
		DBUtility.normalSid = "passport";

		start(new Intent(RuntimeEnvironment.getApplication(), xyjdx.class));
		// The resource path is the game's folder on external storage plus a Resources folder.
		assertEquals(game + File.separator + "Resources" + File.separator, PathConfig.getGameResPath());
		waitFor("the resources", () -> xyjdx.dbUtility.getFilePercent() == 100f);
		// Once the percentage reaches 100, no further unpacking is needed.
		assertFalse(xyjdx.dbUtility.isNeedToUnZip());
		File image = new File(PathConfig.getGameResPath(), "ui/main.png");
		assertTrue(image.exists());
		assertEquals("ui/main.png", new String(Files.readAllBytes(image.toPath()), "UTF-8"));
	}
}
