package wxd.util;

/**
 * 游戏方实现的回调接口
 */
public interface OperateGame {
	/** 支付结束，参数为支付的账号 */
	public void payFinish(String game_param);
}
