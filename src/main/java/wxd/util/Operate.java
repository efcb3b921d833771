/*
 * Static navigation helpers that move between the app's screens and launch the game, reading and
 * writing shared state in Conet. startGame picks one of three outcomes: a version prompt, the
 * MessageActivity screen when the server is offline, or the game launched via Game.intentStr with
 * session, pid and user extras. payMoney passes the payment id through Conet.sid before opening
 * BuyActivity.
 */
package wxd.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import game.Game;

import wxd.message.MyMessageService;
import wxd.view.BuyActivity;
import wxd.view.LandingActivity;
import wxd.view.MainActivity;
import wxd.view.MessageActivity;
import wxd.view.R;

public class Operate {

	/**
	 * 设置游戏类型
	 * 
	 * */
	public static void setOperateGame(OperateGame operateGame) {
		Conet.operateGame = operateGame;
	}

	/**
	 * 未登录或重新登录
	 * 
	 * */
	public static void landing(Activity context) {
		Intent i = new Intent(context, LandingActivity.class);
		context.startActivity(i);
		context.overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
	}

	/**
	 * 开始点击游戏
	 * 
	 * */
	public static void startMain(Activity context) {
		Intent i = new Intent(context, MainActivity.class);
		context.startActivity(i);
		context.overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
	}

	/**
	 * 支付
	 * 
	 * @param context
	 * @param sid
	 *            是支付的ID值
	 */
	public static void payMoney(Context context, int sid) {
		Intent i = new Intent(context, BuyActivity.class);
		// The id is passed through the static Conet.sid rather than as an Intent extra.
		Conet.sid = sid;
		context.startActivity(i);
	}

	/**
	 * 点击游戏开始游戏
	 * 
	 * */
	public static void startGame(Activity context) {
		// The update prompt appears only when all three hold: sdk version differs from
		// Conet.version, the path is non-empty, and getIsUpdate() is 2.
		if (!Conet.gameInfor.getSdk_version().equals(Conet.version)
				&& !Conet.gameInfor.getPath().equals("")
				&& (Conet.gameInfor.getIsUpdate() == 2)) {
			Toast.makeText(context, "您的游戏版本已过期,请下载最新游戏包.", Toast.LENGTH_LONG)
					.show();
			util.detectionVersion(context);
		} else {
			// 没有开服
			if (Conet.gameInfor.getIsOnline() == 0) {
				Intent i = new Intent(context, MessageActivity.class);
				context.startActivity(i);
			}
			// 开服
			else {
				Intent i = new Intent(Game.intentStr);
				i.putExtra("session_id", Conet.session_id);
				i.putExtra("pid",
						String.valueOf(Conet.terraceInfor.getPid()));
				// A userWay of 0 sends userName and nickName, and 1 sends uid as "user". Any other
				// value adds no user extra.
				switch (Conet.userWay) {
				case 0:
					i.putExtra("user", Conet.userName);
					i.putExtra("nickname", Conet.nickName);
					break;
				case 1:
					i.putExtra("user", Conet.uid);
					break;
				}
				// The message service is stopped before the game starts. Afterwards this activity
				// is finished, so it leaves the back stack.
				Intent closeMsgService = new Intent(context,
						MyMessageService.class);
				context.stopService(closeMsgService);
				context.startActivity(i);
				context.overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
				context.finish();
			}
		}
	}
}
