/*
 * Downloads one URL on a single connection with thread id 0, into a file named after the last path
 * segment under external storage plus DownLoadActivity.downloadPath. Progress is saved to
 * DatabaseUtil after every buffer, so a later run can send a Range request and continue. The
 * handler gets message 0 with the total length once, then message 1 with the running byte count
 * after each write. setPause may be called from another thread, and the loop checks the flag
 * before every read.
 */
package wxd.download;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

import wxd.view.DownLoadActivity;

/**
 * 下载文件到 SD卡 + DownLoadActivity.downloadPath，暂停后从记录的位置继续。
 * 消息0带"filelength"，消息1带"currentlength"
 */
public class FileDownloader {
	private static final int THREAD_ID = 0;
	private String path;
	private Handler handler;
	private DatabaseUtil dbUtil;
	private volatile boolean pause = false;

	public FileDownloader(String path, Handler handler, Context context) {
		this.path = path;
		this.handler = handler;
		dbUtil = new DatabaseUtil(context);
	}

	public void Download(CompleteListener listener) throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory() + DownLoadActivity.downloadPath);
		dir.mkdirs();
		File file = new File(dir, path.substring(path.lastIndexOf('/') + 1));
		// A saved offset counts only while the file still exists; otherwise the download restarts
		// at 0.
		int done = file.exists() ? dbUtil.getDownLength(path, THREAD_ID) : 0;
		HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(20000);
		if (done > 0) {
			conn.setRequestProperty("Range", "bytes=" + done + "-");
		}
		int code = conn.getResponseCode();
		int fileLength = done;
		// 206 means the server honoured Range: with 1000 bytes saved and 500 still to come, the
		// total is 1000 + 500 = 1500. A 416 leaves the total at the saved offset, and nothing is
		// read.
		if (code == HttpURLConnection.HTTP_PARTIAL) {
			fileLength = done + conn.getContentLength();
		} else if (code != 416) {
			// 从头下载
			done = 0;
			// Any other answer, such as a 200 from a server that ignores Range, restarts from
			// zero, and the file is cut back below.
			fileLength = conn.getContentLength();
		}
		sendMessage(0, "filelength", fileLength);
		if (code != 416) {
			RandomAccessFile out = new RandomAccessFile(file, "rw");
			// setLength trims any bytes beyond done, so a restarted file never keeps old trailing
			// data.
			out.setLength(done);
			out.seek(done);
			InputStream in = conn.getInputStream();
			byte[] buffer = new byte[8192];
			int len;
			while (!pause && (len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				done += len;
				dbUtil.save(path, THREAD_ID, done);
				sendMessage(1, "currentlength", done);
			}
			in.close();
			out.close();
		}
		// A paused download never calls the listener; the saved offset lets the next Download call
		// resume.
		if (!pause) {
			listener.isComplete(done);
		}
	}

	private void sendMessage(int what, String key, int value) {
		Message msg = handler.obtainMessage(what);
		msg.getData().putInt(key, value);
		handler.sendMessage(msg);
	}

	public void setPause() {
		pause = true;
	}
}
