/*
 * Reads the installed app's version name from the package manager, and returns an empty string
 * when the package lookup fails.
 */
package cn.uc.db;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;

public class Config {

	/**
	 * 应用的版本名
	 */
	public static String getVerName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			return "";
		}
	}
}
