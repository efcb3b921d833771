/*
 * Stand-in for the QQ sign-in service, which can't be had here: it signs nobody in and makes no
 * token, so no com.tencent.auth.BROWSER broadcast follows.
 */
package com.tencent.tauth;

import android.content.Context;
import android.util.Log;

public class TencentOpenAPI2 {

	public static void logIn(Context context, String openid, String scope, String clientId, String target,
			String callback, String cert, String sig) {
		Log.i("TencentOpenAPI2", "QQ sign-in is not available here");
	}
}
