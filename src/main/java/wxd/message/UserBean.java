/*
 * Serializable entry in the GM list, holding display name, user, online status and unread message
 * count, each set and read directly.
 */
package wxd.message;

import java.io.Serializable;

/**
 * GM列表的一项
 */
public class UserBean implements Serializable {
	/**
	 * A fixed serialVersionUID keeps serialized copies readable as long as the fields stay the
	 * same.
	 */
	private static final long serialVersionUID = 1L;
	private String name;
	private String user;
	/** 在线状态，离线时为空 */
	private String status;
	/** 未读消息数 */
	private int msgCount;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public int getMsgCount() {
		return msgCount;
	}

	public void setMsgCount(int msgCount) {
		this.msgCount = msgCount;
	}
}
