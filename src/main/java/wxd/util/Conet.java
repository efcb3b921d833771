/*
 * Static fields shared across the SDK: platform and game info, the logged-in user and session,
 * device id, payment details and the game's callback. The values start as shown and last only as
 * long as the process.
 */
package wxd.util;

import java.util.ArrayList;

import wxd.bean.GameInformation;
import wxd.bean.TerraceInformation;
import wxd.bean.User;

/**
 * SDK的公共数据
 */
public class Conet {
	/** 平台地址 */
	public static String TerraceUrl = "http://platform.game.example:9080/platform";
	/** SDK版本 */
	public static String version = "1.0";
	public static TerraceInformation terraceInfor;
	public static GameInformation gameInfor;
	public static User user;
	/**
	 * util.GetUsersData replaces usersData as a whole with a fresh read of the users table.
	 */
	public static ArrayList<User> usersData = new ArrayList<User>();
	public static String userName = "";
	public static String uid = "";
	public static String nickName = "";
	public static String session_id = "";
	/** 登录方式 0:账号 1:uid */
	public static int userWay = 0;
	/** 支付的区服ID */
	public static int sid;
	/** 推广渠道 */
	public static String qid = "0";
	/**
	 * util.init fills imei from preferences, or with a new random UUID that it then saves.
	 */
	public static String imei = "";
	public static String QQID = "";
	public static String DirName = "";
	public static OperateGame operateGame;
	public static String orderID = "";
	public static String money = "";
	public static String gameMoney = "";
	public static String detailsName = "";
}
