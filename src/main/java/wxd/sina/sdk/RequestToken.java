/*
 * Token subclass for request tokens that only passes the token string to Token.
 */
package wxd.sina.sdk;

public class RequestToken extends Token {

	public RequestToken(String token) {
		super(token);
	}

}
