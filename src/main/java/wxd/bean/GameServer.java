/*
 * One game server entry parsed from JSON; a missing sid or code reads as 0 and a missing name as
 * an empty string.
 */
package wxd.bean;

import org.json.JSONObject;

/**
 * 游戏的区服
 */
public class GameServer {
	private int sid;
	private int code;
	private String name;

	public GameServer(JSONObject json) {
		sid = json.optInt("sid");
		code = json.optInt("code");
		name = json.optString("name");
	}

	public int getSid() {
		return sid;
	}

	public int getCode() {
		return code;
	}

	public String getName() {
		return name;
	}
}
