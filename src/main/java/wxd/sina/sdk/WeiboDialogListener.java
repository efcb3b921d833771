/*
 * Callbacks for a Weibo dialog: result values in a Bundle, a dialog error, cancellation, or a
 * WeiboException.
 */
package wxd.sina.sdk;

import android.os.Bundle;

public interface WeiboDialogListener {
	public abstract void onComplete(Bundle values);

	public abstract void onError(DialogError e);

	public abstract void onCancel();

	public abstract void onWeiboException(WeiboException e);
}
