/*
 * One locally saved account as it is kept in the users table. All fields are fixed at construction
 * except _id, which UserDao.getAll fills from the row after building the object.
 */
package wxd.bean;

/**
 * 本地保存的账号
 */
public class User {
	/**
	 * _id stays 0 for a User built in code, and UserDao.insert never writes it.
	 */
	private int _id;
	private String username;
	private String password;
	private String nickname;
	/** 1:最后登录的账号 */
	private int isLastTime;
	/** 1:快速游戏的账号 */
	private int isQuick;
	/** 1:记住密码 */
	private int state;

	public User(String username, String password, String nickname, int isLastTime, int isQuick, int state) {
		this.username = username;
		this.password = password;
		this.nickname = nickname;
		this.isLastTime = isLastTime;
		this.isQuick = isQuick;
		this.state = state;
	}

	public int get_id() {
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getNickname() {
		return nickname;
	}

	public int getIsLastTime() {
		return isLastTime;
	}

	public int getIsQuick() {
		return isQuick;
	}

	public int getState() {
		return state;
	}
}
