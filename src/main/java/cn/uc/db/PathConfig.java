/*
 * Holds the game directory paths as static strings, each built on the one before.
 * setGameDocDirName appends to sdPath and setGameResDirName appends to gameDocPath, so call them
 * in that order after setSDPath. With sdPath "/sd", "G" and "R", gameDocPath becomes "/sd/G/" and
 * gameResPath becomes "/sd/G/R/".
 */
package cn.uc.db;

import java.io.File;

public class PathConfig {

	public static String sdPath; // SDCard根目录
	public static String gameDocPath; // 游戏目录
	public static String gameResPath;// 游戏资源目录
	public static Boolean ISBIG = true;

	static {
		sdPath = "";// SDCard根目录
		gameDocPath = "";
		gameResPath = "";
	}

	public static void setSDPath(String sdPath) {
		PathConfig.sdPath = sdPath;
	}

	public static String getGameDocPath() {
		return gameDocPath;
	}

	public static void setGameDocDirName(String gameDocDirName) {
		PathConfig.gameDocPath = sdPath + File.separatorChar + gameDocDirName
				+ File.separatorChar;
	}

	public static String getGameResPath() {
		return gameResPath;
	}

	public static void setGameResDirName(String gameResDirName) {
		PathConfig.gameResPath = gameDocPath + gameResDirName
				+ File.separatorChar;
	}

	public static Boolean getISBIG() {
		return ISBIG;
	}

	public static void setISBIG(Boolean iSBIG) {
		ISBIG = iSBIG;
	}
}
