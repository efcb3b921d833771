/*
 * Holds a fixed set of platform settings: app, pay and message addresses, message port, support
 * contacts and icon name. util builds it from saved SharedPreferences, and util.setXmlTerraceInfor
 * writes the built-in values that load back into it.
 */
package wxd.bean;

/**
 * 平台信息
 */
public class TerraceInformation {
	/**
	 * pid is -1 when it is read from preferences that were never saved, so callers can tell a
	 * saved set from an empty one.
	 */
	private int pid;
	private String p_name_english;
	private String p_app_url;
	private String p_pay_url;
	private String p_message_url;
	private int p_message_port;
	private String p_kf_tel;
	private String p_kf_qq;
	private String p_icon_name;

	public TerraceInformation(int pid, String p_name_english, String p_app_url, String p_pay_url,
			String p_message_url, int p_message_port, String p_kf_tel, String p_kf_qq, String p_icon_name) {
		this.pid = pid;
		this.p_name_english = p_name_english;
		this.p_app_url = p_app_url;
		this.p_pay_url = p_pay_url;
		this.p_message_url = p_message_url;
		this.p_message_port = p_message_port;
		this.p_kf_tel = p_kf_tel;
		this.p_kf_qq = p_kf_qq;
		this.p_icon_name = p_icon_name;
	}

	public int getPid() {
		return pid;
	}

	public String getP_name_english() {
		return p_name_english;
	}

	public String getP_app_url() {
		return p_app_url;
	}

	public String getP_pay_url() {
		return p_pay_url;
	}

	public String getP_message_url() {
		return p_message_url;
	}

	public int getP_message_port() {
		return p_message_port;
	}

	public String getP_kf_tel() {
		return p_kf_tel;
	}

	public String getP_kf_qq() {
		return p_kf_qq;
	}

	public String getP_icon_name() {
		return p_icon_name;
	}
}
