/*
 * Turns platform replies whose "data" is a JSON array into lists of GameInformation or GameServer
 * objects.
 */
package wxd.biz;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wxd.bean.GameInformation;
import wxd.bean.GameServer;

public class PayBiz {

	/**
	 * 游戏列表
	 */
	public ArrayList<GameInformation> getGameList(String str) {
		ArrayList<GameInformation> list = new ArrayList<GameInformation>();
		try {
			JSONArray data = new JSONObject(str).getJSONArray("data");
			for (int i = 0; i < data.length(); i++) {
				list.add(new GameInformation(data.getJSONObject(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 区服列表
	 */
	public ArrayList<GameServer> getGameServeList(String str) {
		ArrayList<GameServer> list = new ArrayList<GameServer>();
		try {
			JSONArray data = new JSONObject(str).getJSONArray("data");
			for (int i = 0; i < data.length(); i++) {
				list.add(new GameServer(data.getJSONObject(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}
}
