/*
 * Runs a three-step password recovery screen driven by the step field: NextClick sends the request
 * for the current step, and onResult moves to the next layout when it succeeds. Step 1 sends g=fq
 * with the account name and shows the returned question. Step 2 sends g=fp with the answer and
 * shows passWord. Step 3 puts the name in Conet.userName and starts the game through Operate.
 */
package wxd.view;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

import org.json.JSONObject;

import wxd.util.Conet;
import wxd.util.Operate;

/**
 * 找回密码：输入账号，回答密保问题，显示密码后开始游戏
 */
public class FindPassWordActivity extends MyActivity {
	private LinearLayout layoutOne, layoutTwo, layoutThree;
	private EditText etUserName, etAnswer;
	private TextView tvQuestion, tvPassword, tvMessage;
	/** 1:输入账号 2:回答问题 3:显示密码 */
	private int step = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.g_find_password);
		layout_2 = (LinearLayout) findViewById(R.id.find_password_layout);
		setBG(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 0 : 1);
		layoutOne = (LinearLayout) findViewById(R.id.find_password_center_layoutOne);
		layoutTwo = (LinearLayout) findViewById(R.id.find_password_center_layoutTwo);
		layoutThree = (LinearLayout) findViewById(R.id.find_password_center_layoutThree);
		etUserName = (EditText) findViewById(R.id.find_password_etUserName);
		etAnswer = (EditText) findViewById(R.id.find_password_etAnswer);
		tvQuestion = (TextView) findViewById(R.id.find_password_tvQuestion);
		tvPassword = (TextView) findViewById(R.id.find_password_tvPassword);
		tvMessage = (TextView) findViewById(R.id.find_password_tvMessage);
		createMDialog("查询中..请稍后..");
	}

	public void NextClick(View view) {
		HashMap<String, String> data = new HashMap<String, String>();
		// Clears the previous error before each attempt.
		tvMessage.setText("");
		if (step == 1) {
			// userName is captured here and reused in steps 2 and 3, so the account cannot change
			// once the question is shown.
			userName = etUserName.getText().toString().trim();
			if (TextUtils.isEmpty(userName)) {
				tvMessage.setText("用户名不能为空");
				return;
			}
			data.put("g", "fq");
			data.put("username", userName);
			request(data, 0);
		} else if (step == 2) {
			String answer = etAnswer.getText().toString().trim();
			if (TextUtils.isEmpty(answer)) {
				tvMessage.setText("答案不能为空");
				return;
			}
			data.put("g", "fp");
			data.put("username", userName);
			data.put("answer", answer);
			request(data, 0);
		} else {
			Conet.userName = userName;
			Operate.startGame(this);
		}
	}

	@Override
	protected void onResult(int result, JSONObject obj) {
		// A non-zero result keeps the current step and shows a message chosen by step, so the user
		// can try again.
		if (result != 0) {
			tvMessage.setText(step == 1 ? "该账号不存在或未设置密保问题" : "密保答案不正确");
		} else if (step == 1) {
			tvQuestion.setText(obj.optString("question"));
			layoutOne.setVisibility(View.GONE);
			layoutTwo.setVisibility(View.VISIBLE);
			step = 2;
		} else {
			// Shows passWord as it stands when the step-2 reply arrives; this class never assigns
			// it.
			tvPassword.setText(passWord);
			layoutTwo.setVisibility(View.GONE);
			layoutThree.setVisibility(View.VISIBLE);
			step = 3;
		}
	}

	public void BackClick(View view) {
		finish();
	}
}
