/*
 * Shows update text passed in the Intent and downloads the file at the Intent's "path" with
 * FileDownloader. Progress is shown through a Handler, and the installer is started for the saved
 * file. The button label serves as the state: "下载" starts a download, "下载中" marks one in progress
 * and "安装" installs. onPause pauses the downloader and onResume restarts the task, and
 * validateFile clears the stored DatabaseUtil record when the local file is gone.
 */
package wxd.view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

import wxd.download.CompleteListener;
import wxd.download.DatabaseUtil;
import wxd.download.FileDownloader;
import wxd.util.Conet;

public class DownLoadActivity extends Activity {
	/**
	 * The local file is saved under this folder on external storage, named after the last segment
	 * of path.
	 */
	public static String downloadPath = "/" + Conet.DirName + "/download/";
	FileDownloader fileDownloader;
	private ProgressBar progressBar;
	private TextView tv_show, tv_updateInfo;
	private Button btn_download;
	private LinearLayout linear_downloadview;

	private String path;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.g_activity_download);
		linear_downloadview = (LinearLayout) findViewById(R.id.linear_downloadview);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		tv_show = (TextView) findViewById(R.id.tv_show);
		tv_updateInfo = (TextView) findViewById(R.id.tv_updateInfo);
		btn_download = (Button) findViewById(R.id.btn_download);

		Intent intent = getIntent();
		String content = intent.getStringExtra("content");
		path = intent.getStringExtra("path");

		if (!TextUtils.isEmpty(content)) {
			tv_updateInfo.setText(content);
		}
	}

	public void finishClick(View view) {
		finish();
	}

	/**
	 * The install branch runs validateFile first, so a record for a file that has disappeared is
	 * cleared before the installer is opened.
	 */
	public void doClick(View view) {
		if (btn_download.getText().equals("下载")) {
			btn_download.setText("下载中");
			btn_download.setEnabled(false);
			linear_downloadview.setVisibility(View.VISIBLE);
			if (!TextUtils.isEmpty(path)) {
				createDownloadTask();
			}
		} else if (btn_download.getText().equals("安装")) {
			validateFile(path);
			installApp(path);
		}
	}

	/**
	 * Each call builds a new FileDownloader on a worker thread. Completion posts what 2 and any
	 * exception posts what 3 to handler.
	 */
	private void createDownloadTask() {
		new Thread() {
			public void run() {
				try {
					validateFile(path);
					fileDownloader = new FileDownloader(path, handler,
							DownLoadActivity.this);
					fileDownloader.Download(new CompleteListener() {
						@Override
						public void isComplete(int size) {
							Message msg = new Message();
							msg.what = 2;
							handler.sendMessage(msg);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(3);
				}
			};
		}.start();
	}

	private Handler handler = new Handler() {
		// Starts at 1 rather than 0 so a progress message arriving before the length message
		// cannot divide by zero.
		int fileLength = 1;

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				fileLength = msg.getData().getInt("filelength");
				progressBar.setMax(fileLength);
				break;
			case 1:
				int currentLength = msg.getData().getInt("currentlength");
				if (currentLength != 0 && fileLength != 0) {
					progressBar.setProgress(currentLength);
					// For example, 512 of 2048 bytes gives (512 / 2048) * 100 = 25%.
					int showProgress = (int) ((float) currentLength / fileLength * 100);
					tv_show.setText("已下载 : " + showProgress + "%");
					if (currentLength == fileLength) {
						tv_show.setText(" 下载完成：" + showProgress + "%");
					}
				}
				break;
			case 2:
				// The install step runs only when the label still reads "下载中", so a repeated
				// completion message does not launch the installer twice.
				if (!btn_download.getText().equals("安装")) {
					if (btn_download.getText().equals("下载中")) {
						btn_download.setText("安装");
						btn_download.setEnabled(true);
						linear_downloadview.setVisibility(View.GONE);
						installApp(path);
					}
				}
				break;
			case 3:
				// Dropping the downloader stops onResume from restarting a failed download; the
				// button becomes clickable again for a manual retry.
				fileDownloader = null;
				btn_download.setText("下载");
				btn_download.setEnabled(true);
				tv_show.setText("下载失败");
				break;
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// fileDownloader is null until the first download starts, so the first resume does
		// nothing; after a pause a fresh task is created for the same path.
		if (fileDownloader != null) {
			createDownloadTask();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (fileDownloader != null) {
			fileDownloader.setPause();
		}
	}

	void installApp(String mPath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Builds the local path from the file name in mPath. For ".../files/app.apk" the installer
		// opens <external storage>/<Conet.DirName>/download/app.apk. If mPath has no '/',
		// lastIndexOf returns -1 and the whole string is used.
		String installPath = Environment.getExternalStorageDirectory()
				+ downloadPath
				+ mPath.substring(mPath.lastIndexOf('/') + 1, mPath.length());
		intent.setDataAndType(Uri.fromFile(new File(installPath)),
				"application/vnd.android.package-archive");
		startActivity(intent);
	}

	void validateFile(String mPath) {
		String saveFilePath = Environment.getExternalStorageDirectory()
				+ downloadPath
				+ mPath.substring(mPath.lastIndexOf('/') + 1, mPath.length());
		File file = new File(saveFilePath);
		// When the expected local file does not exist, the DatabaseUtil record stored under mPath
		// is deleted.
		if (!file.exists()) {
			new DatabaseUtil(this).delete(mPath, 0);
		}
	}
}
