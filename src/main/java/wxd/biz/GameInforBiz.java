/*
 * Parses a platform reply and builds a GameInformation from its "data" object, returning null when
 * the text or that object is not valid JSON.
 */
package wxd.biz;

import org.json.JSONException;
import org.json.JSONObject;

import wxd.bean.GameInformation;

public class GameInforBiz {

	/**
	 * 解析平台返回的游戏信息，出错时返回null
	 */
	public GameInformation getGameInformation(String str) {
		try {
			return new GameInformation(new JSONObject(str).getJSONObject("data"));
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
}
