/*
 * Stand-in for the Sina Weibo SDK's API client, whose service can't be had here: no token is
 * held and every request fails with a WeiboException.
 */
package wxd.sina.sdk;

import android.content.Context;

public class Weibo {

	public Token getAccessToken() {
		return null;
	}

	public String request(Context context, String url, WeiboParameters params, String httpMethod, Token token)
			throws WeiboException {
		throw new WeiboException("Sina Weibo is not available here");
	}
}
