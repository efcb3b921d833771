/*
 * Requests a platform-generated account as soon as the screen is created, shows the returned name
 * and password, and starts the game with that name when the player taps start.
 */
package wxd.view;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

import org.json.JSONObject;

import wxd.util.Conet;
import wxd.util.Operate;

/**
 * 快速游戏：平台生成账号，显示账号与密码后开始游戏
 */
public class QuickGameActivity extends MyActivity {
	private TextView tvUserName, tvPassWord;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.g_quick_game);
		layout_2 = (LinearLayout) findViewById(R.id.quick_game_layout);
		setBG(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 0 : 1);
		tvUserName = (TextView) findViewById(R.id.quick_game_tvUserName);
		tvPassWord = (TextView) findViewById(R.id.quick_game_tvPassWord);
		createMDialog("正在生成账号..请稍后..");
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("g", "q");
		// isQuick 1 marks the account as a quick-game one when saveUser stores it.
		request(data, 1);
	}

	@Override
	protected void onResult(int result, JSONObject obj) {
		if (result == 0) {
			tvUserName.setText(userName);
			tvPassWord.setText(passWord);
		} else {
			showToast("服务器繁忙,请稍后再试..");
		}
	}

	public void StartGameClick(View view) {
		// userName stays empty until a reply with a password arrives, so taps made before that, or
		// after a failed request, do nothing.
		if (!TextUtils.isEmpty(userName)) {
			Conet.userName = userName;
			Operate.startGame(this);
		}
	}
}
