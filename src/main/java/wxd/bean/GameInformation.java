/*
 * Holds one game record from the platform's JSON, copied field by field in the constructor with
 * optInt and optString. A missing key therefore becomes 0 or an empty string instead of throwing.
 * Nothing changes the object after construction.
 */
package wxd.bean;

import org.json.JSONObject;

/**
 * 平台返回的游戏信息
 */
public class GameInformation {
	private int gid;
	private String gameName;
	private String exchange;
	private String currency;
	private String has_pay_rate;
	private String sdk_version;
	private String path;
	private int isUpdate;
	private int isOnline;
	private String content;
	private String message;

	public GameInformation(JSONObject json) {
		gid = json.optInt("gid");
		gameName = json.optString("game_name");
		exchange = json.optString("exchange");
		currency = json.optString("currency");
		has_pay_rate = json.optString("has_pay_rate");
		// util.detectionVersion compares sdk_version with Conet.version and passes path to the
		// download screen as the address.
		sdk_version = json.optString("sdk_version");
		path = json.optString("path");
		// is_update and is_online are kept as raw ints, and this class gives them no meaning of
		// its own.
		isUpdate = json.optInt("is_update");
		isOnline = json.optInt("is_online");
		content = json.optString("content");
		message = json.optString("message");
	}

	public int getGid() {
		return gid;
	}

	public String getGameName() {
		return gameName;
	}

	public String getExchange() {
		return exchange;
	}

	public String getCurrency() {
		return currency;
	}

	public String getHas_pay_rate() {
		return has_pay_rate;
	}

	public String getSdk_version() {
		return sdk_version;
	}

	public String getPath() {
		return path;
	}

	public int getIsUpdate() {
		return isUpdate;
	}

	public int getIsOnline() {
		return isOnline;
	}

	/** 更新说明 */
	public String getContent() {
		return content;
	}

	/** 未开服时的说明 */
	public String getMessage() {
		return message;
	}
}
