/*
 * Shows the text from Conet.gameInfor.getMessage() on its own screen, and sets the main tab as
 * both rb and rb_main and the unread badge so MyActivity's resume logic can use them.
 */
package wxd.view;

import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.TextView;

import wxd.util.Conet;

/**
 * 游戏未开服时的提示
 */
public class MessageActivity extends MyActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.g_message);
		rb = (RadioButton) findViewById(R.id.top_include_main);
		rb_main = rb;
		tv_msgCount = (TextView) findViewById(R.id.top_include_message_tvNumber);
		((TextView) findViewById(R.id.message_tv_msg)).setText(Conet.gameInfor.getMessage());
	}
}
