/*
 * Checks the typed name and password, sends them to the platform as a registration, and on success
 * records the name in Conet and starts the game; on failure it shows a message and stays on this
 * screen.
 */
package wxd.view;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.HashMap;

import org.json.JSONObject;

import wxd.util.Conet;
import wxd.util.Operate;

/**
 * 注册新账号，成功后开始游戏
 */
public class RegisterActivity extends MyActivity {
	private EditText etUserName, etPassWord;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.g_register);
		layout_2 = (LinearLayout) findViewById(R.id.register_layout);
		setBG(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 0 : 1);
		etUserName = (EditText) findViewById(R.id.main_EVuserName);
		etPassWord = (EditText) findViewById(R.id.main_EVpassWord);
		createMDialog("注册中..请稍后..");
	}

	public void RegisterClick(View view) {
		// Both fields are trimmed, so input of only spaces counts as empty; the name is checked
		// before the password.
		userName = etUserName.getText().toString().trim();
		passWord = etPassWord.getText().toString().trim();
		if (TextUtils.isEmpty(userName)) {
			showToast("用户名不能为空");
		} else if (TextUtils.isEmpty(passWord)) {
			showToast("密码不能为空");
		} else {
			HashMap<String, String> data = new HashMap<String, String>();
			data.put("g", "r");
			data.put("username", userName);
			data.put("password", passWord);
			request(data, 0);
		}
	}

	@Override
	protected void onResult(int result, JSONObject obj) {
		if (result == 0) {
			Conet.userName = userName;
			Operate.startGame(this);
		} else {
			// 1 gets the taken-name message; every other non-zero code gets the busy message,
			// while -1 never arrives here because MyActivity handles it.
			showToast(result == 1 ? "该用户名已被注册" : "服务器繁忙,请稍后再试..");
		}
	}

	public void LandingClick(View view) {
		startIntent(LandingActivity.class);
		finish();
	}
}
