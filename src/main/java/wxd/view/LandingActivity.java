/*
 * Signs a player in to the game server three ways: typed username and password, a QQ token from
 * Tencent's authorization, or a Sina token delivered by broadcast. Each path builds a parameter
 * map on a worker thread, sends it through FatherBiz, stores the returned account locally through
 * util, and posts a Message to handler. The Message's what field tells the handler which path ran
 * (0 for password, 1 for token), and arg1 carries the server result. Receivers registered in
 * onCreate and QQStart are released in onDestroy, and the fields userName, passWord and QQtoken
 * are shared between the click handlers, the threads and the handler.
 */
package wxd.view;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.tauth.TencentOpenAPI2;

import game.Game;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import wxd.bean.User;
import wxd.biz.FatherBiz;
import wxd.sina.webview.SinaWebViewActivity;
import wxd.util.Conet;
import wxd.util.Operate;
import wxd.util.ParseData;
import wxd.util.util;

public class LandingActivity extends MyActivity {
	/**
	 * Remember-password flag, 1 when the box is checked and 0 when not; it is stored with the
	 * account and decides whether init refills the password.
	 */
	private int isRb = 1;
	private LinearLayout elseWayLayout;
	private String QQtoken = "";
	private EditText etUserName, etPassWord;
	private CheckBox remember_password;
	private AuthReceiver receiver;
	private Button elseWaybtn;
	private SharedPreferences preToken;
	public String accesstoken = "";
	public String expires_in = "";
	public static final String ACTION_NAME = "com.wxd.sina";
	/**
	 * Receives the Sina token broadcast; accesstoken and expires_in must be set before
	 * sendSinaToken runs because its thread reads those fields.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ACTION_NAME)) {
				accesstoken = intent.getStringExtra("accesstoken");
				expires_in = intent.getStringExtra("expires_in");
				sendSinaToken();
				Toast.makeText(LandingActivity.this, "认证成功", Toast.LENGTH_SHORT).show();
				// 保存token
				preToken = getSharedPreferences("sinaToken", MODE_PRIVATE);
				SharedPreferences.Editor editor = preToken.edit();
				editor.putString("accessToken", accesstoken);
				editor.putString("expires_in", expires_in);
				editor.commit();
			}
		}
	};

	/**
	 * Registered with Manifest.permission.wxd, so only senders holding that permission can deliver
	 * ACTION_NAME here; onDestroy unregisters it.
	 */
	public void registerBroadcastReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction(ACTION_NAME);
		// 注册广播
		registerReceiver(mBroadcastReceiver, myIntentFilter, Manifest.permission.wxd, null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.g_landing);
		layout_2 = (LinearLayout) findViewById(R.id.landing_layout);
		// setBG is given 0 in landscape and 1 in portrait; any other orientation leaves the
		// background unset.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setBG(0);
		} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			setBG(1);
		}
		setUpView();
		setListener();
		registerBroadcastReceiver();
	}

	@Override
	protected void onResume() {
		super.onResume();
		init();
	}

	/**
	 * Runs on every resume and after an account is picked in ChangeUserClick, refilling the fields
	 * from Conet.user. The username is set first because the TextWatcher clears the password on
	 * each username edit, so the password set after it survives. The password is only shown when
	 * the saved state is 1.
	 */
	public void init() {
		if (Conet.user != null) {
			isRb = Conet.user.getState();
			etUserName.setText(Conet.user.getUsername());
			etPassWord.setText(isRb == 1 ? Conet.user.getPassword() : "");
		}
		// setChecked fires the checkbox listener when the value changes, which writes isRb back to
		// the stored user.
		if (remember_password != null)
			remember_password.setChecked(isRb == 1);
	}

	public void setUpView() {
		rb = (RadioButton) findViewById(R.id.top_include_main);
		rb_main = (RadioButton) findViewById(R.id.top_include_main);
		isMain = true;
		tv_msgCount = (TextView) findViewById(R.id.top_include_message_tvNumber);
		tv_bottom_msg = (TextView) findViewById(R.id.bottom_include_includemessage_tv);
		etUserName = (EditText) findViewById(R.id.landing_EVuserName);
		etPassWord = (EditText) findViewById(R.id.landing_EVpassWord);
		remember_password = (CheckBox) findViewById(R.id.landing_remember_password);
		elseWaybtn = (Button) findViewById(R.id.landing_elseWay_btn);
		elseWayLayout = (LinearLayout) findViewById(R.id.landing_elseWay_layout);
		createMDialog("登录中..请稍后..");
		util.detectionVersion(this);
	}

	public void setListener() {
		remember_password.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked)
					LandingActivity.this.isRb = 1;
				else
					LandingActivity.this.isRb = 0;
				// Saves the flag for whatever username is currently typed, so changing the box
				// updates that account immediately and not at login.
				util.updateUserState(userDao, etUserName.getText().toString().trim(), isRb);
			}
		});

		etUserName.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Clears the password whenever the username is about to change, so a remembered
				// password never stays beside a different name.
				etPassWord.setText("");
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * Reads both fields before checkUserInformation because its thread and the handler use
	 * userName and passWord.
	 */
	public void LandingClick(View view) {
		userName = etUserName.getText().toString().trim();
		passWord = etPassWord.getText().toString().trim();
		checkUserInformation();
	}

	public void startLoginClick(View view) {
		startIntent(RegisterActivity.class);
		finish();
	}

	public void quickGameClick(View view) {
		startIntent(QuickGameActivity.class);
		finish();
	}

	/**
	 * A stored QQ token is decrypted with ParseData and sent straight to the server; with none
	 * stored, Tencent authorization starts and AuthReceiver receives the new token.
	 */
	public void QQClick(View view) {
		String qqstr = pfData.getString("QQtoken", "");
		if (!TextUtils.isEmpty(qqstr)) {
			try {
				QQtoken = ParseData.deciphering(qqstr);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			getQQUser();
		} else {
			QQStart();
		}
	}

	public void QQStart() {
		// The receiver must be registered before logIn so the browser callback broadcast is not
		// missed.
		this.registerIntentReceivers();
		WebView.enablePlatformNotifications();
		TencentOpenAPI2.logIn(this, "openId", "get_user_info", Conet.QQID, "_self", "auth://tauth.qq.com/", null, null);
	}

	public void ElseClick(View view) {
		showToast("功能暂未开启,详情请关注官网公告");
	}

	public void FindPasswordClick(View view) {
		startIntent(FindPassWordActivity.class);
	}

	public void SinaClick(View view) {
		Intent intent = new Intent(this, SinaWebViewActivity.class);
		startActivity(intent);
	}

	// 发送新浪Token
	public void sendSinaToken() {
		ConnectivityManager con = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkinfo = con.getActiveNetworkInfo();
		// Without an active, available network, no request is sent and the token is only saved by
		// the broadcast receiver.
		if (networkinfo == null || !networkinfo.isAvailable()) {
			Toast.makeText(getApplicationContext(), "无网络连接,请检查网络...", 2000).show();
		} else {
			new Thread() {
				@Override
				public void run() {
					HashMap<String, String> data = new HashMap<String, String>();
					data.put("g", "sl");
					data.put("token", accesstoken);
					data.put("gid", Game.gid);
					data.put("qid", Conet.qid);
					data.put("imei", Conet.imei);
					try {
						String strResult = FatherBiz.getString(util.SplitJointStr(data), false);
						int result = FatherBiz.getResult(strResult);
						// result==0
						if (result == 0) {
							try {
								JSONObject obj = new JSONObject(strResult);
								userName = URLDecoder.decode(obj.getString("username"));
								passWord = URLDecoder.decode(obj.getString("password"));
								// 判断本地是否有该数据,有则更新，没有则添加
								if (!util.updateUserLastTime(LandingActivity.this, userDao, userName, 1)) {
									User user = new User(userName, passWord, "", 1, 0, 1);
									util.saveUserInfor(user, LandingActivity.this);
									util.GetUsersData(LandingActivity.this);
								}
								util.saveUserInfor(strResult);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						Message msg = new Message();
						msg.arg1 = result;
						msg.what = 1;
						// what is 1 so the handler treats this as a token login.
						handler.sendMessage(msg);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
	}

	public void getQQUser() {
		// The request is only sent when util.checkInter returns false; otherwise no dialog is
		// shown and nothing happens.
		if (!util.checkInter(this, false)) {
			mdialog.show();
			new Thread() {
				@Override
				public void run() {
					HashMap<String, String> data = new HashMap<String, String>();
					data.put("g", "ql");
					data.put("gid", Game.gid);
					data.put("qid", Conet.qid);
					data.put("imei", Conet.imei);
					data.put("token", QQtoken);
					try {
						String strResult = FatherBiz.getString(util.SplitJointStr(data), false);
						int result = FatherBiz.getResult(strResult);
						if (result == 0) {
							JSONObject obj = new JSONObject(strResult);
							userName = URLDecoder.decode(obj.getString("username"));
							passWord = URLDecoder.decode(obj.getString("password"));
							// 判断本地是否有该数据,有则更新，没有则添加
							if (!util.updateUserLastTime(LandingActivity.this, userDao, userName, 1)) {
								User user = new User(userName, passWord, "", 1, 0, 1);
								util.saveUserInfor(user, LandingActivity.this);
								util.GetUsersData(LandingActivity.this);
							}
							util.saveUserInfor(strResult);
						}
						Message msg = new Message();
						msg.arg1 = result;
						msg.what = 1;
						handler.sendMessage(msg);
					} catch (IOException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
						// A malformed reply is reported with arg1 -1, which the handler shows as a
						// network error.
						handler.sendMessage(handler.obtainMessage(1, -1, 0));
					}
				}
			}.start();
		}
	}

	/**
	 * Empty username is checked before empty password, so only one message shows when both are
	 * empty.
	 */
	public void checkUserInformation() {
		if (TextUtils.isEmpty(userName)) {
			showToast("用户名不能为空");
		} else if (TextUtils.isEmpty(passWord)) {
			showToast("密码不能为空");
		} else {
			if (!util.checkInter(this, false)) {
				mdialog.show();
				new Thread() {
					@Override
					public void run() {
						HashMap<String, String> data = new HashMap<String, String>();
						data.put("g", "l");
						data.put("gid", Game.gid);
						data.put("username", userName);
						data.put("password", passWord);
						data.put("imei", Conet.imei);
						data.put("qid", Conet.qid);
						try {
							String strResult = FatherBiz.getString(util.SplitJointStr(data), false);
							int result = FatherBiz.getResult(strResult);
							// result==0
							if (result == 0) {
								// An account already stored gets its last-time mark and the typed
								// password written back; a new one is inserted with the current
								// isRb.
								if (!util.updateUserLastTime(LandingActivity.this, userDao, userName, isRb)) {
									User user = new User(userName, passWord, "", 1, 0, isRb);
									util.saveUserInfor(user, LandingActivity.this);
									util.GetUsersData(LandingActivity.this);
								} else {
									util.updateUserPassword(userDao, userName, passWord);
								}
								util.saveUserInfor(strResult);// 保存用户信息
							}
							Message msg = new Message();
							msg.arg1 = result;
							msg.what = 0;
							handler.sendMessage(msg);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}.start();
			}
		}
	}

	/**
	 * Runs on the main thread. arg1 -1 means a network failure and 0 success, which records the
	 * username and starts the game for either path. arg1 1 means rejection: for a password login
	 * it shows a credentials error, for a token login it restarts QQ authorization to obtain a
	 * fresh token.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			dismissMDialog();
			if (msg.arg1 == -1) {
				showToast("网络连接异常");
			} else if (msg.arg1 == 0) {
				Conet.userName = userName;
				Operate.startGame(LandingActivity.this);
			}
			switch (msg.what) {
			case 0:
				if (msg.arg1 == 1) {
					showToast("用户名或密码不正确");
				}
				break;
			case 1:
				if (msg.arg1 == 1) {
					QQStart();
				}
				break;
			}
		};
	};

	@Override
	protected void onDestroy() {
		// Releases both receivers registered by this activity so they do not outlive it.
		super.onDestroy();
		unregisterIntentReceivers();
		unregisterBroadcastReceiver();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void registerIntentReceivers() {
		// Any earlier AuthReceiver is dropped first, so repeated QQStart calls leave one
		// registration.
		unregisterIntentReceivers();
		receiver = new AuthReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.tencent.auth.BROWSER");
		registerReceiver(receiver, filter, Manifest.permission.wxd, null);
	}

	private void unregisterIntentReceivers() {
		if (receiver != null)
			unregisterReceiver(receiver);
	}

	private void unregisterBroadcastReceiver() {
		if (mBroadcastReceiver != null)
			unregisterReceiver(mBroadcastReceiver);
	}

	/**
	 * Takes access_token from the Tencent broadcast, stores it encrypted under QQtoken for the
	 * next QQClick, then logs in with it.
	 */
	private class AuthReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			Bundle exts = intent.getExtras();
			QQtoken = exts.getString("access_token");
			if (!TextUtils.isEmpty(QQtoken)) {
				try {
					pfDataEditor.putString("QQtoken", ParseData.encryption(QQtoken));
					pfDataEditor.commit();
				} catch (IOException e) {
					e.printStackTrace();
				}
				getQQUser();
			} else {
				showToast("服务器繁忙,请稍后再试..");
			}
		}
	}

	/**
	 * Lists every stored username; picking one sets Conet.user and calls init to refill the
	 * fields. The loop below prints each account's fields to standard output.
	 */
	public void ChangeUserClick(View view) {
		if (Conet.usersData.size() != 0) {
			String[] data = new String[Conet.usersData.size()];
			for (int i = 0; i < Conet.usersData.size(); i++) {
				data[i] = Conet.usersData.get(i).getUsername();
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setItems(data, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Conet.user = Conet.usersData.get(which);
					init();
				}
			}).show();
			System.out.println(Conet.usersData.size() + ":size");
			for (int i = 0; i < Conet.usersData.size(); i++) {
				System.out.println("_id:" + Conet.usersData.get(i).get_id());
				System.out.println("username:" + Conet.usersData.get(i).getUsername());
				System.out.println("isLastTime:" + Conet.usersData.get(i).getIsLastTime());
				System.out.println("isQuick:" + Conet.usersData.get(i).getIsQuick());
				System.out.println("state:" + Conet.usersData.get(i).getState());
			}
		} else {
			showToast("无账号信息");
		}
	}

	@Override
	public void MainClick(View view) {
	}
}
