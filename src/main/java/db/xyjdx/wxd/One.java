/*
 * Handles the result of login. It reads pid, session_id and user from the launching Intent and
 * asks the login server for a passport. The passport goes into DBUtility.normalSid only if it is
 * non-empty. The activity then starts xyjdx and finishes itself.
 */
package db.xyjdx.wxd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.uc.db.DBUtility;
import cn.uc.db.NetworkTool;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class One extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String pid = intent.getStringExtra("pid");
		String session = intent.getStringExtra("session_id");
		String user = intent.getStringExtra("user");
		System.out.println(pid);
		System.out.println(user);
		String passport = "";
		try {
			// Each value is URL-encoded as UTF-8; a missing extra is sent as the text "null".
			String url = "http://login.game.example:9080/ControlServer9Game/servlet/WxdLogin?uid="+encodeParam(user)+"&session_id="+encodeParam(session)+"&pid="+encodeParam(pid);
			System.out.println("-------------------------------------------------------");
			String verjson = NetworkTool.getContent(url);
			JSONObject jsonObject = new JSONObject(verjson);
			// passport is assigned before sdk_msg is read, so a missing sdk_msg still keeps it.
			// Any network or JSON failure leaves passport empty and normalSid unchanged.
			passport = jsonObject.getString("passport");
			jsonObject.getString("sdk_msg");
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		
		if (!passport.equals("")) {
			DBUtility.normalSid = passport;
		}
		
		Intent t_intent = new Intent();
        t_intent.setClass(One.this,xyjdx.class);  //第一个参数 Activity对象 第二个参数 待启动Activity
        startActivity(t_intent); 
        // Finishing removes this screen from the back stack, so Back does not return here.
        this.finish();
	}

	private static String encodeParam(String value) throws UnsupportedEncodingException {
		return URLEncoder.encode(String.valueOf(value), "UTF-8");
	}

}
