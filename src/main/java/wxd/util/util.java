/*
 * Static helpers shared by the SDK screens: building the encoded request parameter, checking
 * connectivity, saving and loading platform settings, creating the device id and starting
 * background services. They also keep the local account list and the last user name in step, and
 * offer an update when the game reports another SDK version. Account changes go through UserDao
 * first and then record the name, encoded with ParseData, in userInfor.xml, so both stores name
 * the same last user.
 */
package wxd.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.Toast;

import cn.uc.db.DBUtility;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import wxd.backgroundInfo.NotificationService;
import wxd.bean.GameInformation;
import wxd.bean.TerraceInformation;
import wxd.bean.User;
import wxd.biz.UserDao;
import wxd.message.MyMessageService;
import wxd.view.DownLoadActivity;
import wxd.view.R;

public class util {

	/**
	 * 拼接请求参数并编码，作为参数"i"提交到平台
	 */
	public static String SplitJointStr(HashMap<String, String> data) throws IOException {
		StringBuilder sb = new StringBuilder();
		// HashMap order is unspecified, so parameter order can change between calls. Only values
		// are URL-encoded and keys go in as given; {g=fq, username=a b} may give g=fq&username=a+b
		// before encoding.
		for (Map.Entry<String, String> entry : data.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(entry.getKey()).append('=')
					.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
		}
		return ParseData.encryption(sb.toString());
	}

	/**
	 * 检查网络
	 * 
	 * @return 无网络时返回true
	 */
	public static boolean checkInter(Context context, boolean showToast) {
		ConnectivityManager con = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkinfo = con.getActiveNetworkInfo();
		// No active network counts the same as one reported unavailable; the result is inverted,
		// so true means there is no network.
		boolean noNetwork = networkinfo == null || !networkinfo.isAvailable();
		if (noNetwork && showToast) {
			Toast.makeText(context, "无网络连接,请检查网络...", Toast.LENGTH_LONG).show();
		}
		return noNetwork;
	}

	public static void startWifiSetting(Context context) {
		new DBUtility(context).setNetworkMethod(context);
	}

	/**
	 * 读取保存的平台信息，没有保存时pid为-1
	 */
	public static TerraceInformation getXmlTerraceInfor(SharedPreferences sp) {
		// Every key has a default, so an empty store still gives an object, marked by pid -1.
		return new TerraceInformation(sp.getInt("pid", -1), sp.getString("p_name_english", ""),
				sp.getString("p_app_url", ""), sp.getString("p_pay_url", ""),
				sp.getString("p_message_url", ""), sp.getInt("p_message_port", 0),
				sp.getString("p_kf_tel", ""), sp.getString("p_kf_qq", ""),
				sp.getString("p_icon_name", ""));
	}

	/**
	 * 保存内置的平台信息
	 */
	public static void setXmlTerraceInfor(SharedPreferences.Editor editor) {
		editor.putInt("pid", 1);
		editor.putString("p_name_english", "wxd");
		editor.putString("p_app_url", Conet.TerraceUrl);
		editor.putString("p_pay_url", "http://platform.game.example:9080/pay");
		editor.putString("p_message_url", "msg.game.example");
		editor.putInt("p_message_port", 5222);
		editor.putString("p_kf_tel", "4000000000");
		editor.putString("p_kf_qq", "10000");
		editor.putString("p_icon_name", "游戏公告");
		// commit writes synchronously, so the values can be read back as soon as this returns.
		editor.commit();
	}

	/**
	 * 取得设备标识，启动消息与公告服务
	 */
	public static void init(SharedPreferences pfData, Context context) {
		Conet.imei = pfData.getString("imei", "");
		// The id is created only once and then reused from preferences, so it stays the same while
		// those preferences exist.
		if (TextUtils.isEmpty(Conet.imei)) {
			Conet.imei = UUID.randomUUID().toString();
			pfData.edit().putString("imei", Conet.imei).commit();
		}
		// Starting a service that is already running does not create a second instance.
		context.startService(new Intent(context, MyMessageService.class));
		context.startService(new Intent(context, NotificationService.class));
	}

	public static void GetUsersData(Context context) {
		Conet.usersData = new UserDao(context).getAll();
	}

	/**
	 * 保存新账号为最后登录的账号
	 */
	public static void saveUserInfor(User user, Context context) throws IOException {
		// insert clears every other isLastTime flag when this user's flag is 1, and then the name
		// is recorded in preferences.
		new UserDao(context).insert(user);
		saveLastUserName(context, user.getUsername());
	}

	/**
	 * 保存登录返回的会话信息
	 */
	public static void saveUserInfor(String strResult) {
		try {
			JSONObject obj = new JSONObject(strResult);
			// getString makes session_id required: without it the exception is printed and uid and
			// nickname keep their old values, while those two optional fields become empty strings
			// when missing.
			Conet.session_id = obj.getString("session_id");
			Conet.uid = obj.optString("uid");
			Conet.nickName = obj.optString("nickname");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 本地已有该账号时设为最后登录的账号
	 * 
	 * @return 本地没有该账号时返回false
	 */
	public static boolean updateUserLastTime(Context context, UserDao userDao, String userName, int state)
			throws IOException {
		// The preference stays untouched when the account is not in the table.
		if (!userDao.setLastTime(userName, state)) {
			return false;
		}
		saveLastUserName(context, userName);
		return true;
	}

	private static void saveLastUserName(Context context, String userName) throws IOException {
		// The name is stored encoded, so anyone reading it has to pass it through
		// ParseData.deciphering.
		context.getSharedPreferences("userInfor.xml", Context.MODE_PRIVATE).edit()
				.putString("userName", ParseData.encryption(userName)).commit();
	}

	public static void updateUserState(UserDao userDao, String userName, int state) {
		// Passes a users column by name to UserDao.update, which places it in the SQL text.
		userDao.update(userName, "state", state);
	}

	public static void updateUserPassword(UserDao userDao, String userName, String passWord) {
		userDao.update(userName, "password", passWord);
	}

	/**
	 * 游戏版本与SDK版本不同且有下载地址时提示更新
	 */
	public static void detectionVersion(final Context context) {
		final GameInformation game = Conet.gameInfor;
		// Shows no dialog when game info is missing, its sdk_version equals Conet.version, or it
		// has no path; sdk_version 1.1 with a path against version 1.0 shows it.
		if (game == null || game.getSdk_version().equals(Conet.version) || TextUtils.isEmpty(game.getPath())) {
			return;
		}
		new AlertDialog.Builder(context).setTitle(R.string.confirm_install)
				.setMessage(R.string.confirm_install_hint)
				.setPositiveButton(R.string.Ensure, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// DownLoadActivity receives the update notes and the download address as
						// extras.
						Intent intent = new Intent(context, DownLoadActivity.class);
						intent.putExtra("content", game.getContent());
						intent.putExtra("path", game.getPath());
						context.startActivity(intent);
					}
				}).setNegativeButton(R.string.Cancel, null).show();
	}

	/**
	 * 启动画面的动画
	 * 
	 * @param i 0:横屏 1:竖屏
	 */
	public static AnimationDrawable setBG(int i, ImageView iv, Context context) {
		// Any i other than 0 picks the portrait animation, and the drawable is only attached here,
		// not started.
		AnimationDrawable anim = (AnimationDrawable) context.getResources().getDrawable(
				i == 0 ? R.anim.landscape_anim : R.anim.portrait_anim);
		iv.setBackgroundDrawable(anim);
		return anim;
	}

	/**
	 * 页面提供的可选金额，以逗号分隔
	 */
	public static String[] getHowMoney(String money) {
		// split drops trailing empty strings, so "10,50," gives two amounts, while an empty input
		// gives one empty entry.
		return money.split(",");
	}
}
