/*
 * Connects the game to the Android device and to the wxd.util.Operate SDK. It reports the storage
 * root, free space, device model, version name and network type, decides whether resources still
 * need unpacking, and starts login and payment through Operate. Instance methods use the Context
 * given to the constructor. gotoLogin and gotoPay cast that Context to Activity, so it must be
 * one. Static fields such as normalSid and unZipFlag are shared with other classes.
 */
package cn.uc.db;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import db.xyjdx.wxd.MyPay;

import java.io.File;

import wxd.util.Operate;

public class DBUtility {

	public static final Boolean isDebug = false;// 是否为测试模式，测试模式为true，否则为false

	public Context mContext = null;

	public static final int SERVERID = 1257;// 服务器id
	public static final int GAMEID = 105593;// 游戏id
	public static final int CPID = 20030;// CP商户号

	// 91 sdk 相关
	public static String sid_91 = "";
	/**
	 * Stays -1 until something assigns it; getFilePercent returns it unchanged.
	 */
	public static float unZipFlag = -1.0f;// 资源解压进度
	/**
	 * One writes the passport from login here, and only when that passport is non-empty.
	 */
	public static String normalSid = "";// 通用sid

	public DBUtility(Context context) {
		mContext = context;
	}

	// 是否已经登录
	private boolean logined = false;

	/**
	 * Returns the external storage root only when its state is MEDIA_MOUNTED, otherwise an empty
	 * string, which getAvailaleSize treats as having no storage.
	 */
	public String getSDPath() {
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		if (sdCardExist) {
			File sdDir = Environment.getExternalStorageDirectory();
			System.out.println(sdDir.toString());
			return sdDir.toString();
		}
		return "";
	}

	public boolean isNeedToUnZip() {
		System.out.println("isNeedToUnZipjava");

		// Resources count as unpacked only when l.lua exists in the PathConfig resource directory,
		// so PathConfig must be set up first. While the file is missing the method returns true
		// whether or not the zip exists.
		File cfg = new File(PathConfig.getGameResPath() + File.separator
				+ "l.lua");
		if (!cfg.exists()) {
			File resZIP = new File("/mnt/sdcard/XYJDX/Resources.zip");
			if (resZIP.exists()) {
				System.out.println("");
			} else {
				System.out.println("");
			}
			return true;
		}
		System.out.println("");
		return false;
	}

	public float getFilePercent() {
		return unZipFlag;
	}

	public void initUCSDK() {
	}

	public void initUCSDKAndGotoLogin() {
	}

	public void gotoLogin() {
		// Registers a MyPay as the OperateGame callback before starting the main flow; a
		// non-Activity mContext makes the cast throw ClassCastException.
		MyPay my = new MyPay();
		Operate.setOperateGame(my);
		Operate.startMain((Activity)mContext);
	}

	public void gotoPay(String info) {
		// The amount is the text before the first "-", then before the first "~~": "12~~a-b" gives
		// "12~~a", then 12. A non-numeric part throws NumberFormatException.
		String[] infos = info.split("-");
		System.out.println("server id = "+infos[0]);
		Operate.payMoney((Activity) mContext,
				Integer.parseInt(infos[0].split("~~")[0]));
	}

	public String UCSid = "";

	public void cleanUCSID() {
		UCSid = "";
	}

	public void gotoHome() {
	}

	public String getMODEL() {
		System.out.println("getMODEL");
		String str = Build.MODEL;
		// Removes every space, so "Nexus 5" becomes "Nexus5".
		str = str.replace(" ", "");
		return str;
	}

	public String getVerName() {
		return Config.getVerName(mContext);
	}

	/**
	 * Both buttons end the process: Settings first opens the wireless settings screen, and Exit
	 * only dismisses the dialog.
	 */
	public void setNetworkMethod(final Context context) {
		new AlertDialog.Builder(context).setTitle("网络设置提示")
				.setMessage("网络连接不可用,是否进行设置?")
				.setPositiveButton("设置", new DialogInterface.OnClickListener() {
					@SuppressWarnings("deprecation")
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = null;
						// 判断手机系统的版本！如果API大于10 就是3.0+
						if (android.os.Build.VERSION.SDK_INT > 10) {
							intent = new Intent(
									android.provider.Settings.ACTION_WIRELESS_SETTINGS);
						} else {
							intent = new Intent();
							ComponentName component = new ComponentName(
									"com.android.settings",
									"com.android.settings.WirelessSettings");
							intent.setComponent(component);
							intent.setAction("android.intent.action.VIEW");
						}
						context.startActivity(intent);
						// The process is killed right after startActivity, so the game does not
						// resume once the user changes settings.
						android.os.Process.killProcess(android.os.Process
								.myPid()); // 结束进程
					}
				})
				.setNegativeButton("退出游戏",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								android.os.Process.killProcess(android.os.Process
										.myPid()); // 结束进程
							}
						}).show();
	}

	/**
	 * 判断网络类型
	 * 
	 * @param context
	 * @return 0:无网络;1:Mobile网络;2:Wifi网络
	 */
	public int getConnectionType(Context context) {
		int iret = 0;
		ConnectivityManager mConnMgrt = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mNetworkInfo = mConnMgrt.getActiveNetworkInfo();
		if (mNetworkInfo != null) {
			boolean bisConnFlag = mConnMgrt.getActiveNetworkInfo()
					.isAvailable();
			if (bisConnFlag) {
				NetworkInfo wifiInfo = mConnMgrt.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				NetworkInfo mobileInfo = mConnMgrt.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				NetworkInfo.State wifi = wifiInfo == null ? null : wifiInfo.getState();
				NetworkInfo.State mobile = mobileInfo == null ? null : mobileInfo.getState();
				// Wifi is checked after mobile, so when both are connected or connecting the
				// result is 2. A null or unavailable active network leaves 0.
				if (mobile == NetworkInfo.State.CONNECTED
						|| mobile == NetworkInfo.State.CONNECTING) {
					iret = 1;
				}
				if (wifi == NetworkInfo.State.CONNECTED
						|| wifi == NetworkInfo.State.CONNECTING) {
					iret = 2;
				}
			} else {
				iret = 0;
			}
		}
		return iret;
	}

	public float getAvailaleSize() {
		float iavailable = 0;
		if (getSDPath().equals("")) {
			iavailable = 0;
		} else {
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			// Free bytes are available blocks times block size, so 1000 blocks of 4096 bytes give
			// 4096000. The long product is stored as a float, so very large values lose precision.
			iavailable = availableBlocks * blockSize;
		}
		return iavailable;
	}
}
