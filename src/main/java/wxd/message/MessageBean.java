/*
 * Plain holder for one msg_info row, with a getter and setter for each column; id matches the _id
 * column and isRead is stored as an integer.
 */
package wxd.message;

/**
 * 一条消息，对应msg_info表的一行
 */
public class MessageBean {
	/**
	 * id stays 0 until it is set from a stored row.
	 */
	private int id;
	private String msg_from;
	private String msg_to;
	private String msg_time;
	private String save_time;
	private String content;
	private int isRead;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getMsg_from() {
		return msg_from;
	}

	public void setMsg_from(String msg_from) {
		this.msg_from = msg_from;
	}

	public String getMsg_to() {
		return msg_to;
	}

	public void setMsg_to(String msg_to) {
		this.msg_to = msg_to;
	}

	public String getMsg_time() {
		return msg_time;
	}

	public void setMsg_time(String msg_time) {
		this.msg_time = msg_time;
	}

	public String getSave_time() {
		return save_time;
	}

	public void setSave_time(String save_time) {
		this.save_time = save_time;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getIsRead() {
		return isRead;
	}

	public void setIsRead(int isRead) {
		this.isRead = isRead;
	}
}
