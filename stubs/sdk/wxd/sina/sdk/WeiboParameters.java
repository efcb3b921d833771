/*
 * Stand-in for the Sina Weibo SDK's request parameters: a name to value map.
 */
package wxd.sina.sdk;

import java.util.LinkedHashMap;

public class WeiboParameters extends LinkedHashMap<String, String> {
	private static final long serialVersionUID = 1L;
}
