/*
 * Message server settings shared as mutable statics; the port defaults to 5222 and both addresses
 * start empty.
 */
package wxd.message;

/**
 * 消息服务器，由平台信息设定
 */
public class MyConstants {
	public static String serverUrl = "";
	public static String serverHost = "";
	public static int serverPort = 5222;
}
