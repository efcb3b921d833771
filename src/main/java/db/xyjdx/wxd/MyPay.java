/*
 * OperateGame callback registered by DBUtility.gotoLogin; payFinish receives game_param and does
 * nothing with it.
 */
package db.xyjdx.wxd;

import wxd.util.OperateGame;

public class MyPay implements OperateGame{
	
//成功付完款 
	public void payFinish(String game_param) {
	}
}
