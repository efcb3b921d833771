/*
 * FileDownloader calls isComplete with the number of bytes written when a download ends without a
 * pause.
 */
package wxd.download;

/**
 * 下载完成的回调
 */
public interface CompleteListener {
	public void isComplete(int size);
}
