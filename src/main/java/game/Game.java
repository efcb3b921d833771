/*
 * Holds mutable static strings for the game id, its package and launcher activity, and the SDK
 * intent and broadcast permission names.
 */
package game;

public class Game {
	/*
	 * 游戏的GID
	 * */
	public static String test = "test";
	public static String gid ="1004";
	/*游戏包名*/
	public static String packageName = "db.xyjdx.wxd";
	/*游戏主activity*/
	public static String mainActivityName = "db.xyjdx.wxd.One";
	/*SDK的标识*/
	public static String intentStr = "game.sdk.db.xyjdx.wxd";
	/*自定义广播的权限标识*/
	public static String customBroadcastPermission = "game.sdk.permission.broadcast.db.xyjdx.wxd";
}
