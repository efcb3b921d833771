/*
 * Splash screen that plays an animation while loading platform settings and game information, then
 * moves on to registration or login. getTerraceInfor fills Conet.terraceInfor from preferences,
 * getGameInformation fetches game info on a worker thread, and the handler's case 3 calls init,
 * which configures server constants, migrates old accounts into the database and picks the current
 * user. init then schedules message 0, which, like a tap on DoClick, runs startNextActivity once;
 * isResult keeps it from running twice or after Back is pressed.
 */
package wxd.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import game.Game;

import java.io.IOException;
import java.util.HashMap;

import wxd.bean.User;
import wxd.biz.FatherBiz;
import wxd.biz.GameInforBiz;
import wxd.biz.UserDao;
import wxd.message.MyConstants;
import wxd.util.Conet;
import wxd.util.ParseData;
import wxd.util.util;

@SuppressLint("HandlerLeak")
public class MainActivity extends Activity {
	private Boolean isResult = false;
	private Intent intent;
	private ImageView iv;
	private AnimationDrawable anim;
	private SharedPreferences pfData, pfUser, pfTerraceInfor;
	/**
	 * 0 until the first splash exit sends the player to RegisterActivity; later launches go to
	 * LandingActivity.
	 */
	private int isFirstIndex;
	private GameInforBiz biz;
	private String Terrace_Id = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.g_main);
		iv = (ImageView) findViewById(R.id.one_iv);
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			anim = util.setBG(0, iv, this);
		} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			anim = util.setBG(1, iv, this);
		}
		setUpView();
	}

	public void setUpView() {
		pfUser = getSharedPreferences("userInfor.xml", MODE_PRIVATE);
		pfData = getSharedPreferences("loadDate.xml", MODE_PRIVATE);
		pfTerraceInfor = getSharedPreferences("terraceInfor", MODE_PRIVATE);
		isFirstIndex = pfData.getInt("isFirstIndex", 0);
		biz = new GameInforBiz();
		getTerraceInfor();
	}

	public void getTerraceInfor() {
		if (util.checkInter(this, true)) {
			util.startWifiSetting(this);
		} else {
			Conet.terraceInfor = util.getXmlTerraceInfor(pfTerraceInfor);
			// When getPid() returns -1, setXmlTerraceInfor writes values to the preferences and
			// they are read again before use.
			if (Conet.terraceInfor.getPid() == -1) {
				util.setXmlTerraceInfor(pfTerraceInfor.edit());
				Conet.terraceInfor = util.getXmlTerraceInfor(pfTerraceInfor);
			}
			getGameInformation();
		}
	}

	public void init() {
		// Server settings must come from Conet.terraceInfor before util.init and the account
		// loading below.
		Conet.DirName = Conet.terraceInfor.getP_name_english() + Game.gid;
		MyConstants.serverUrl = Conet.terraceInfor.getP_message_url();
		MyConstants.serverHost = Conet.terraceInfor.getP_message_url();
		MyConstants.serverPort = Conet.terraceInfor.getP_message_port();
		util.init(pfData, this);
		addUser();
		util.GetUsersData(this);
		// Stops at the first user with isLastTime 1; if none has it, Conet.user is left as the
		// last user in the list, e.g. three users with none marked leaves index 2.
		for (int i = 0; i < Conet.usersData.size(); i++) {
			Conet.user = Conet.usersData.get(i);
			if (Conet.user.getIsLastTime() == 1)
				break;
		}
		// Set only after loading finishes, so a DoClick tap before this point does nothing.
		isResult = true;
		new Thread() {
			public void run() {
				try {
					sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(0);
			}
		}.start();
	}

	/**
	 * One-time migration guarded by newUserIndex: the saved account and the quick account in
	 * userInfor.xml are decrypted and inserted into UserDao, each only when its decrypted name is
	 * non-empty. The flag is written even if decryption failed, so the migration is not attempted
	 * again.
	 */
	public void addUser() {
		if (pfData.getInt("newUserIndex", 0) != 1) {
			UserDao userDao = new UserDao(this);
			String pfUn = pfUser.getString("userName", ""), pfPw = pfUser.getString("passWord", "");
			// A missing isRemember entry counts as remembered, giving state 1.
			int isRb = pfUser.getBoolean("isRemember", true) ? 1 : 0;
			String pfUserName = "", pfPassWord = "";
			try {
				if (!TextUtils.isEmpty(pfUn))
					pfUserName = ParseData.deciphering(pfUn);
				if (!TextUtils.isEmpty(pfPw))
					pfPassWord = ParseData.deciphering(pfPw);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (!TextUtils.isEmpty(pfUserName)) {
				User user = new User(pfUserName, pfPassWord, "", 1, 0, isRb);
				userDao.insert(user);
			}
			pfUn = pfUser.getString("quickUserName", "");
			pfPw = pfUser.getString("quickPassWord", "");
			pfUserName = "";
			pfPassWord = "";
			try {
				if (!TextUtils.isEmpty(pfUn)) {
					pfUserName = ParseData.deciphering(pfUn);
				}
				if (!TextUtils.isEmpty(pfPw)) {
					pfPassWord = ParseData.deciphering(pfPw);
				}
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (!TextUtils.isEmpty(pfUserName)) {
				User user = new User(pfUserName, pfPassWord, "", 0, 1, 1);
				userDao.insert(user);
			}
			SharedPreferences.Editor editor = pfData.edit();
			editor.putInt("newUserIndex", 1);
			editor.commit();
		}

	}

	public void getGameInformation() {
		if (util.checkInter(this, false)) {
			util.startWifiSetting(this);
		} else {
			new Thread() {
				@Override
				public void run() {
					HashMap<String, String> data = new HashMap<String, String>();
					data.put("g", "get");
					data.put("gid", Game.gid);
					try {
						String strResult = FatherBiz.getString(util.SplitJointStr(data), false);
						int result = FatherBiz.getResult(strResult);
						// Conet.gameInfor is only set on result 0; the handler's case 3 checks it
						// to choose between init and an error toast.
						if (result == 0) {
							Conet.gameInfor = biz.getGameInformation(strResult);
						}
						Message msg = new Message();
						msg.arg1 = result;
						msg.what = 3;
						handler.sendMessage(msg);
					} catch (IOException e) {
						e.printStackTrace();
					}

				}
			}.start();
		}
	}

	public void startNextActivity() {
		// Cleared before launching so message 0 and a tap cannot both start the next screen.
		if (isResult) {
			isResult = false;
			if (isFirstIndex == 0) {
				SharedPreferences.Editor editor = pfData.edit();
				editor.putInt("isFirstIndex", 1);
				editor.commit();
				startIntent(RegisterActivity.class);
			} else {
				startIntent(LandingActivity.class);
			}
			finish();
		}
	}

	public void startIntent(Class<?> cls) {
		intent = new Intent(this, cls);
		startActivity(intent);
		overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// Cancels the pending launch so the delayed message does not open another screen after
			// Back.
			isResult = false;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void DoClick(View view) {
		startNextActivity();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// AnimationDrawable.start() generally has no effect while the activity is still being
		// created, so the start is posted 200 ms later as message 1.
		new Thread() {
			@Override
			public void run() {
				try {
					sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(1);
			}
		}.start();
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// A network failure that util.checkInter confirms opens Wi-Fi settings instead of
			// handling the message type.
			if (msg.arg1 == -1 && util.checkInter(MainActivity.this, false)) {
				util.startWifiSetting(MainActivity.this);
			} else {
				switch (msg.what) {
				case 0:
					startNextActivity();
					break;
				case 1:
					if (anim != null) {
						anim.start();
					}
					break;
				case 2:
					if (Conet.terraceInfor != null) {
						util.setXmlTerraceInfor(pfTerraceInfor.edit());
						getGameInformation();
					}
					break;
				case 3:
					if (Conet.gameInfor != null) {
						init();
					} else {
						// arg1 -1 shows a network error; any other failing result shows a
						// server-busy message.
						Toast.makeText(MainActivity.this, msg.arg1 == -1 ? "网络连接异常" : "服务器繁忙..请稍后再试..",
								Toast.LENGTH_LONG).show();
					}
					break;
				}
			}
		};
	};

}
