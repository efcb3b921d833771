/*
 * Fetches a URL with a plain GET and returns the body as UTF-8 text through HttpTool.read,
 * allowing 10 s to connect and 20 s per read.
 */
package cn.uc.db;

import java.net.HttpURLConnection;
import java.net.URL;

import wxd.http.HttpTool;

public class NetworkTool {

	/**
	 * 以GET取得地址的内容
	 */
	public static String getContent(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(20000);
		return HttpTool.read(conn.getInputStream());
	}
}
