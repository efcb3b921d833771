package wxd.backgroundInfo;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.RemoteViews;

import game.Game;

import java.io.IOException;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import wxd.biz.FatherBiz;
import wxd.util.Conet;
import wxd.util.util;
import wxd.view.R;

public class NotificationService extends Service {
	/** 控制更新线程 */
	private boolean isUpdate = true;
	private SharedPreferences sp;
	private String result;
	/** 服务开关 */
	private boolean stopService = false;

	/**
	 * Returns null, so the service can be started but not bound.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The thread may reach getTime before sp is assigned on the next line; getTime and setTime
		// load the preferences themselves when sp is still null.
		updateInfo();
		sp = getSharedPreferences("notice_time", Context.MODE_PRIVATE);
	}

	/** 每隔10分钟更新一次公告 */
	void updateInfo() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// The check runs once; if the URL later stops matching, getNotificationInfo
					// returns an empty string and the loop just sleeps again.
					if (checkInfo()) {
						while (isUpdate) {

							result = getNotificationInfo();
							if (!TextUtils.isEmpty(result)) {
								// A reply lacking data, title, content, pub_time or path throws
								// JSONException, which leaves the loop and ends polling until the
								// service is created again.
								JSONObject json = new JSONObject(result);
								JSONObject json1 = new JSONObject(
										json.getString("data"));
								String title = json1.getString("title");
								String content = json1.getString("content");
								String time = json1.getString("pub_time");
								String path = json1.getString("path");
								if (!(TextUtils.isEmpty(title))) {
									if (!(TextUtils.isEmpty(time))) {
										// The saved pub_time is sent as the time parameter of the
										// next request instead of the default 0.
										setTime(time);
									}
									if (!(TextUtils.isEmpty(path))) {
										sendNotice(title, content, path);
									} else {
										sendNotice(Game.packageName,Game.mainActivityName,title, content);
									}
								}
							}
							// 600000 ms is 10 minutes; an interrupt lands in the catch below and
							// ends the loop.
							Thread.sleep(600000);
						}
					} else {
						isUpdate = false;
						stopService = true;
						stopSelf();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * @param theTitle
	 *            通知栏标题
	 * @param theContent
	 *            通知栏内容
	 */
	void sendNotice(String mPackageName,String mMainActivityName,String theTitle, String theContent) {
		int icon = R.drawable.notification_icon_little;
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, theTitle, when);
		RemoteViews contentView = new RemoteViews(getPackageName(),
				R.layout.g_notification_layout);
		contentView.setTextViewText(R.id.tv_notice_icon_name, Conet.terraceInfor.getP_icon_name());
		contentView.setTextViewText(R.id.tv_notice_title, theTitle);
		contentView.setTextViewText(R.id.tv_notice_content, theContent);
		
		// Targets the given activity as a launcher entry point, so tapping the notice opens the
		// game.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		ComponentName cname = new ComponentName(mPackageName, mMainActivityName);
		intent.setComponent(cname);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);

		PendingIntent contentIntent = PendingIntent.getActivity(
				getApplicationContext(), 1, intent,
				Intent.FLAG_ACTIVITY_NEW_TASK);
		notification.contentView = contentView;
		notification.contentIntent = contentIntent;
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Both overloads post with id 1 and use request code 1, so each new notice replaces the
		// one already shown.
		int id = 1;
		nm.notify(id, notification);
	}
	
	/**
	 * @param theTitle
	 *            通知栏标题
	 * @param theContent
	 *            通知栏内容
	 * @param thePath
	 *            点击通知后打开的地址
	 */
	void sendNotice(String theTitle, String theContent,String thePath) {
		int icon = R.drawable.notification_icon_little;
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, theTitle, when);
		Uri uri = Uri.parse(thePath);
		RemoteViews contentView = new RemoteViews(getPackageName(),
				R.layout.g_notification_layout);
		contentView.setTextViewText(R.id.tv_notice_icon_name, Conet.terraceInfor.getP_icon_name());
		contentView.setTextViewText(R.id.tv_notice_title, theTitle);
		contentView.setTextViewText(R.id.tv_notice_content, theContent);

		// Lets any app that handles the URI open it, such as a browser for an http address.
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.addCategory(Intent.CATEGORY_BROWSABLE);

		PendingIntent contentIntent = PendingIntent.getActivity(
				getApplicationContext(), 1, intent,
				Intent.FLAG_ACTIVITY_NEW_TASK);
		notification.contentView = contentView;
		notification.contentIntent = contentIntent;
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		int id = 1;
		nm.notify(id, notification);
	}
	
	/**
	 * 获取公告信息
	 */
	public String getNotificationInfo() {
		// Stays empty when the check fails or the request returns -1 after an I/O or class error.
		String strResult = "";
		if (checkInfo()) {
			HashMap<String, String> data = new HashMap<String, String>();
			data.put("g", "msg");
			data.put("gid", Game.gid);
			data.put("time",getTime());
			String str = null;
			try {
				str = util.SplitJointStr(data);
				// Each getString call posts its own request, so the stored text comes from the
				// second one.
				if (!(FatherBiz.getString(str, false).equals("-1"))) {
					strResult = FatherBiz.getString(str, false);
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		return strResult;
	}
	
	/**
	 * 获取存储的time
	 * */
	public String getTime(){
		if (sp == null) {
			sp = getSharedPreferences("notice_time", Context.MODE_PRIVATE);
		}
		// Returns 0 until an announcement time has been saved.
		return sp.getString("time", "0");
	}
	
	public void setTime(String time){
		if (sp == null) {
			sp = getSharedPreferences("notice_time", Context.MODE_PRIVATE);
		}
		Editor edit = sp.edit();
		edit.putString("time", time);
		// commit writes synchronously on the polling thread, so the value is stored before the
		// next request reads it.
		edit.commit();
	}
	
	boolean checkInfo() {
		boolean info_flag = true;
		String match_reg = "http://.+";
		if (Conet.terraceInfor != null && !TextUtils.isEmpty(Conet.terraceInfor.getP_app_url()) && Conet.terraceInfor.getP_app_url()
				.matches(match_reg)) {
			info_flag = true;
		} else {
			SharedPreferences sp = getSharedPreferences("terraceInfor", Context.MODE_PRIVATE);
			// Reloads the shared Conet.terraceInfor from the terraceInfor preferences, so later
			// readers see the reloaded value.
			Conet.terraceInfor = util.getXmlTerraceInfor(sp);
			if (Conet.terraceInfor == null || TextUtils.isEmpty(Conet.terraceInfor.getP_app_url())
					|| !Conet.terraceInfor.getP_app_url().matches(
							match_reg)) {
				info_flag = false;
			} else {
				info_flag = true;
			}
		}
		return info_flag;
	}

	/**
	 * Starts this service again; onDestroy schedules it five seconds after destruction.
	 */
	private TimerTask task = new TimerTask() {
		public void run() {
			Intent service = new Intent(NotificationService.this,
					NotificationService.class);
			startService(service);
		}

	};

	@Override
	public void onDestroy() {
		isUpdate = false;
		if (!stopService) {
			Timer timer = new Timer();
			timer.schedule(task, 5000);
		}
		super.onDestroy();
	}
}
