/*
 * Stand-in for the Sina Weibo SDK's error type.
 */
package wxd.sina.sdk;

public class WeiboException extends Exception {
	private static final long serialVersionUID = 1L;

	public WeiboException(String message) {
		super(message);
	}
}
