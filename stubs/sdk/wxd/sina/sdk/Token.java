/*
 * Stand-in for the Sina Weibo SDK's token.
 */
package wxd.sina.sdk;

public class Token {
	private String token;

	public Token(String token) {
		this.token = token;
	}
}
