/*
 * Minimal HTTP helpers. post sends form-encoded UTF-8 parameters and reads the reply with read,
 * which drains any stream into a UTF-8 string.
 */
package wxd.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class HttpTool {

	/**
	 * 以POST提交参数
	 * 
	 * @param tryTimes 连接失败时的尝试次数
	 * @return 服务器的返回内容，应答不是200时返回null
	 */
	public static String post(String url, List<BasicNameValuePair> params, int tryTimes) throws IOException {
		StringBuilder body = new StringBuilder();
		for (BasicNameValuePair param : params) {
			// Pairs are joined with & in list order, and an empty list posts an empty body.
			if (body.length() > 0) {
				body.append('&');
			}
			body.append(URLEncoder.encode(param.getName(), "UTF-8")).append('=')
					.append(URLEncoder.encode(param.getValue(), "UTF-8"));
		}
		// Attempts count from 1, and an IOException is rethrown once i reaches tryTimes: tryTimes
		// 3 gives three attempts, while 0 or 1 gives one.
		for (int i = 1;; i++) {
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(20000);
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(body.toString().getBytes("UTF-8"));
				out.close();
				// A non-200 reply returns null at once without a retry; only thrown IO errors lead
				// to another attempt.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				return read(conn.getInputStream());
			} catch (IOException e) {
				if (i >= tryTimes) {
					throw e;
				}
			}
		}
	}

	public static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, len);
		}
		// read closes the stream it was given, so callers must not use that stream afterwards.
		in.close();
		return bytes.toString("UTF-8");
	}
}
