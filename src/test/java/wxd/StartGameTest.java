package wxd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import wxd.download.DatabaseUtil;
import wxd.download.FileDownloader;
import wxd.view.DownLoadActivity;
import wxd.view.MessageActivity;
import wxd.view.R;

public class StartGameTest extends AppTest {
	private static final String UPDATE = "http://platform.game.example:9080/download/xyjdx.apk";

	private static void loginWith(String key, Object value) throws Exception {
		JSONObject game = platform.game(1004);
		Object old = game.get(key);
		game.put(key, value);
		try {
			login(landing(), "player1", "pass123");
		} finally {
			game.put(key, old);
		}
	}

	@Test
	public void closedServersShowTheNotice() throws Exception {
		loginWith("is_online", 0);
		MessageActivity message = startNext(MessageActivity.class);
		assertEquals("本游戏即将开服,敬请期待",
				((TextView) message.findViewById(R.id.message_tv_msg)).getText().toString());
	}

	@Test
	public void expiredVersionOffersTheUpdate() throws Exception {
		JSONObject game = platform.game(1004);
		game.put("sdk_version", "2.0").put("path", UPDATE);
		try {
			loginWith("is_update", 2);
		} finally {
			game.put("sdk_version", "1.0").put("path", "");
		}
		assertEquals("您的游戏版本已过期,请下载最新游戏包.", toast());
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新版本,是否下载更新?", shadowOf(offer).getMessage().toString());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent download = waitForStarted();
		assertEquals(DownLoadActivity.class.getName(), download.getComponent().getClassName());
		assertEquals(UPDATE, download.getStringExtra("path"));
		assertEquals("新版本: 新增副本与活动", download.getStringExtra("content"));
	}

	private static File savedFile() {
		return new File(Environment.getExternalStorageDirectory() + DownLoadActivity.downloadPath + "xyjdx.apk");
	}

	@Test
	public void downloadWritesTheFileThenOffersTheInstall() throws Exception {
		savedFile().delete();
		DownLoadActivity activity = start(new Intent(RuntimeEnvironment.getApplication(), DownLoadActivity.class)
				.putExtra("path", UPDATE).putExtra("content", "更新说明"));
		Button button = (Button) activity.findViewById(R.id.btn_download);
		activity.doClick(button);
		waitFor("the download", () -> button.getText().equals("安装"));
		byte[] expected = platform.updateFile();
		assertArrayEquals(expected, Files.readAllBytes(savedFile().toPath()));
		assertEquals(expected.length, ((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress());
		assertEquals(" 下载完成：100%", ((TextView) activity.findViewById(R.id.tv_show)).getText().toString());
		Intent install = waitForStarted();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(savedFile()), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void failedDownloadCanBeTriedAgain() {
		DownLoadActivity activity = start(new Intent(RuntimeEnvironment.getApplication(), DownLoadActivity.class)
				.putExtra("path", "http://platform.game.example:9080/download/missing.apk"));
		Button button = (Button) activity.findViewById(R.id.btn_download);
		activity.doClick(button);
		waitFor("the failure", () -> button.isEnabled());
		assertEquals("下载", button.getText().toString());
		assertEquals("下载失败", ((TextView) activity.findViewById(R.id.tv_show)).getText().toString());
	}

	@Test
	public void pausedDownloadGoesOnFromWhereItStopped() throws Exception {
		savedFile().delete();
		new DatabaseUtil(RuntimeEnvironment.getApplication()).delete(UPDATE, 0);
		final List<Integer> progress = new ArrayList<Integer>();
		final FileDownloader[] downloader = new FileDownloader[1];
		final int[] pauseAt = { 100000 };
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
				if (msg.what == 1) {
					progress.add(msg.getData().getInt("currentlength"));
					if (progress.get(progress.size() - 1) >= pauseAt[0]) {
						downloader[0].setPause();
					}
				}
				return super.sendMessageAtTime(msg, uptimeMillis);
			}
		};
		final int[] completed = { -1 };
		downloader[0] = new FileDownloader(UPDATE, handler, RuntimeEnvironment.getApplication());
		downloader[0].Download(size -> completed[0] = size);
		int stoppedAt = progress.get(progress.size() - 1);
		assertEquals(-1, completed[0]);
		assertTrue(stoppedAt < platform.updateFile().length);
		assertEquals(stoppedAt, savedFile().length());

		progress.clear();
		pauseAt[0] = Integer.MAX_VALUE;
		downloader[0] = new FileDownloader(UPDATE, handler, RuntimeEnvironment.getApplication());
		downloader[0].Download(size -> completed[0] = size);
		assertTrue(progress.get(0) > stoppedAt);
		assertEquals(platform.updateFile().length, completed[0]);
		assertArrayEquals(platform.updateFile(), Files.readAllBytes(savedFile().toPath()));
	}
}
