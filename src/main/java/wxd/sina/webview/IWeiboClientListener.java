/*
 * Callback contract for a Weibo OpenAPI request: success delivers a Bundle, otherwise a cancel or
 * a WeiboException.
 */
package wxd.sina.webview;

import android.os.Bundle;

import wxd.sina.sdk.WeiboException;

/**
 * 
 * 请求微博OpenAPI后接受成功通知或者失败通知的接口。
 * 
 */
public interface IWeiboClientListener {
    public void onComplete(Bundle values);

    public void onCancel();

    public void onWeiboException(WeiboException e);
}
