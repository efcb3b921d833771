/*
 * Stand-in for the Sina Weibo SDK's authorize dialog error.
 */
package wxd.sina.sdk;

public class DialogError extends Throwable {
	private static final long serialVersionUID = 1L;
}
