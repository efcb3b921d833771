/*
 * Base screen for the SDK's account screens: it keeps the current top tab checked, keeps the
 * unread badge in step with MsgDatabaseUtil, and runs platform requests. A subclass sets rb,
 * tv_msgCount and layout_2 in its own onCreate after calling super, before onResume reads them.
 * request sends a form on a worker thread, saveUser stores any returned account, and resultHandler
 * returns to the main thread to dismiss the dialog and call the subclass's onResult. userName and
 * passWord are shared between that worker thread and the subclass's result code.
 */
package wxd.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import game.Game;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import wxd.bean.User;
import wxd.biz.FatherBiz;
import wxd.biz.UserDao;
import wxd.message.MessageMainActivity;
import wxd.message.MsgDatabaseUtil;
import wxd.util.Conet;
import wxd.util.util;

/**
 * SDK界面的基类：顶部的主页与客服标签，客服的未读消息数
 */
public class MyActivity extends Activity {
	protected LinearLayout layout_2;
	/** 当前界面的标签 */
	protected RadioButton rb;
	protected RadioButton rb_main;
	protected boolean isMain = false;
	protected TextView tv_msgCount, tv_bottom_msg;
	protected String userName = "", passWord = "";
	protected UserDao userDao;
	protected SharedPreferences pfData;
	protected SharedPreferences.Editor pfDataEditor;
	protected ProgressDialog mdialog;

	/**
	 * Refreshes the badge only for the two actions that report a changed count; every other action
	 * sent on the same broadcast is ignored.
	 */
	private BroadcastReceiver msgCountReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getStringExtra("action");
			if ("service_notice_update_messageCount_to_activity".equals(action)
					|| "service_notice_message_has_enabled_to_activity".equals(action)) {
				updateMsgCount();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userDao = new UserDao(this);
		pfData = getSharedPreferences("loadDate.xml", MODE_PRIVATE);
		pfDataEditor = pfData.edit();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// rb is null on screens that set no tab; otherwise the screen's own tab is checked again
		// each time it returns to the front.
		if (rb != null) {
			rb.setChecked(true);
		}
		updateMsgCount();
		// Registered here and unregistered in onPause, so the pair stays balanced, since
		// unregistering a receiver that is not registered throws. Only senders holding
		// Game.customBroadcastPermission reach it.
		registerReceiver(msgCountReceiver, new IntentFilter("com.mile.sdk.message.activity.action"),
				Game.customBroadcastPermission, null);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(msgCountReceiver);
	}

	/**
	 * @param i 0:横屏 1:竖屏
	 */
	public void setBG(int i) {
		if (layout_2 != null) {
			// 0 picks the landscape background; any other value, not only 1, picks the portrait
			// one.
			layout_2.setBackgroundResource(i == 0 ? R.drawable.landing_layout_bg : R.drawable.login_layout_bg);
		}
	}

	public void updateMsgCount() {
		if (tv_msgCount != null) {
			// For example, a count of 3 shows "3", and a count of 0 hides the badge entirely.
			int count = MsgDatabaseUtil.newDatabaseUtil(this).getAllOfflineCount();
			tv_msgCount.setText(String.valueOf(count));
			tv_msgCount.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
		}
	}

	public void createMDialog(String message) {
		// Must run before request, which shows mdialog without a null check.
		mdialog = new ProgressDialog(this);
		mdialog.setMessage(message);
	}

	public void dismissMDialog() {
		if (mdialog != null && mdialog.isShowing()) {
			mdialog.dismiss();
		}
	}

	public void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}

	public void startIntent(Class<?> cls) {
		startActivity(new Intent(this, cls));
		overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
	}

	public void MainClick(View view) {
		Intent intent = new Intent(this, LandingActivity.class);
		// FLAG_ACTIVITY_CLEAR_TOP brings back a LandingActivity already in the task and closes the
		// screens above it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	public void MessageClick(View view) {
		startIntent(MessageMainActivity.class);
	}

	/**
	 * 在线程中向平台提交请求。返回的账号(r=0且带密码)保存为最后登录的账号，结果交给onResult
	 * 
	 * @param isQuick 1:快速游戏的账号
	 */
	protected void request(final HashMap<String, String> data, final int isQuick) {
		// When util.checkInter answers true, nothing is sent, the dialog stays hidden and onResult
		// is never called.
		if (util.checkInter(this, true)) {
			return;
		}
		// Every request carries these three fields on top of the caller's own; the caller's map is
		// changed in place.
		data.put("gid", Game.gid);
		data.put("imei", Conet.imei);
		data.put("qid", Conet.qid);
		mdialog.show();
		new Thread() {
			@Override
			public void run() {
				int result;
				JSONObject obj = null;
				try {
					// Only a reply whose result code is 0 is parsed into obj, so obj reaches
					// onResult as null for every other code.
					String strResult = FatherBiz.getString(util.SplitJointStr(data), false);
					result = FatherBiz.getResult(strResult);
					if (result == 0) {
						obj = new JSONObject(strResult);
						if (obj.has("password")) {
							// saveUser sets userName and passWord on this thread before the
							// message is sent, so onResult already sees them.
							saveUser(obj, strResult, isQuick);
						}
					}
				} catch (IOException e) {
					// Network and JSON failures both become -1, which resultHandler shows as a
					// network error instead of calling onResult.
					result = -1;
				} catch (JSONException e) {
					result = -1;
				}
				resultHandler.obtainMessage(result, obj).sendToTarget();
			}
		}.start();
	}

	private void saveUser(JSONObject obj, String strResult, int isQuick) throws JSONException, IOException {
		userName = URLDecoder.decode(obj.getString("username"));
		passWord = URLDecoder.decode(obj.getString("password"));
		// When util.updateUserLastTime answers false, a new User is stored with isQuick and
		// util.GetUsersData is called; otherwise only the stored password is replaced.
		if (!util.updateUserLastTime(this, userDao, userName, 1)) {
			util.saveUserInfor(new User(userName, passWord, "", 1, isQuick, 1), this);
			util.GetUsersData(this);
		} else {
			util.updateUserPassword(userDao, userName, passWord);
		}
		util.saveUserInfor(strResult);
	}

	/**
	 * Created with the activity on the main thread, so handleMessage runs on the main looper and
	 * can touch views.
	 */
	private Handler resultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			dismissMDialog();
			if (msg.what == -1) {
				showToast("网络连接异常");
			} else {
				onResult(msg.what, (JSONObject) msg.obj);
			}
		}
	};

	/**
	 * 平台请求的结果
	 * 
	 * @param result 返回的"r"
	 */
	protected void onResult(int result, JSONObject obj) {
	}
}
