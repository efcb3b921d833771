/*
 * Sends a string to the platform as field i of a POST to Conet.TerraceUrl and deciphers the reply;
 * also reads the numeric r code from a JSON reply.
 */
package wxd.biz;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import wxd.http.HttpTool;
import wxd.util.Conet;
import wxd.util.ParseData;

public class FatherBiz {
	/**
	 * 以参数"i"提交信息到平台地址，返回解密后的结果，出错时返回"-1"
	 * @param userInforMation
	 * @param Terrace
	 * @return String
	 */
	public static String getString(String userInforMation,boolean Terrace) {
		String strResult = null;
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("i",userInforMation));
		try {
			strResult = HttpTool.post(Conet.TerraceUrl, params, 1);
			// A null reply becomes an empty string rather than -1, so callers that test only for
			// -1 accept it.
			if (strResult != null) {
				strResult = ParseData.deciphering(strResult);
			} else {
				strResult = "";
			}
		} catch (IOException e) {
			strResult = "-1";
		} catch (ClassNotFoundException e) {
			strResult = "-1";
		}
		return strResult;
	}

	
	/**
	 * 读取返回信息中的"r"字段，解析失败时返回-1
	 */
	public static int getResult(String str) {
		// Stays -1 when the text is not JSON or has no integer r field.
		int result = -1;
		try {
			JSONObject json = new JSONObject(str);
			result = json.getInt("r");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
}
