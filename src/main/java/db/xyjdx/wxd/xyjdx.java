/*
 * Sets up the game activity. It creates the DBUtility that game scripts reach through the static
 * field and points PathConfig at the SD path, the game folder XYJDX and the resource folder
 * Resources. When DBUtility asks for it, it unpacks Resources.zip on a background thread, and it
 * opens the SDK login when DBUtility.normalSid is empty. The unpack thread reports progress only
 * through DBUtility.unZipFlag, so readers poll that value instead of waiting for a callback.
 */
package db.xyjdx.wxd;

import android.app.Activity;
import android.os.Bundle;

import cn.uc.db.DBUtility;
import cn.uc.db.PathConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 游戏界面：建立游戏脚本调用的DBUtility，设定游戏目录并解压资源，没有通行证时进入SDK登录
 */
public class xyjdx extends Activity {
	/** 供游戏脚本调用 */
	public static DBUtility dbUtility;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dbUtility = new DBUtility(this);
		// PathConfig must be set before unZip, because the worker thread builds both the zip path
		// and the target folder from it.
		PathConfig.setSDPath(dbUtility.getSDPath());
		PathConfig.setGameDocDirName("XYJDX");
		PathConfig.setGameResDirName("Resources");
		if (dbUtility.isNeedToUnZip()) {
			unZip();
		}
		if (DBUtility.normalSid.equals("")) {
			dbUtility.gotoLogin();
		}
	}

	/**
	 * 把游戏目录的Resources.zip解压到资源目录，进度(0~100)在DBUtility.unZipFlag
	 */
	void unZip() {
		new Thread() {
			@Override
			public void run() {
				try {
					ZipFile zipFile = new ZipFile(PathConfig.getGameDocPath() + "Resources.zip");
					int total = zipFile.size(), done = 0;
					byte[] buffer = new byte[8192];
					Enumeration<? extends ZipEntry> entries = zipFile.entries();
					while (entries.hasMoreElements()) {
						ZipEntry entry = entries.nextElement();
						File file = new File(PathConfig.getGameResPath(), entry.getName());
						if (entry.isDirectory()) {
							file.mkdirs();
						} else {
							file.getParentFile().mkdirs();
							InputStream in = zipFile.getInputStream(entry);
							FileOutputStream out = new FileOutputStream(file);
							int len;
							while ((len = in.read(buffer)) != -1) {
								out.write(buffer, 0, len);
							}
							out.close();
							in.close();
						}
						// Progress is a percentage of entries and counts folders and files alike,
						// in float; with 40 entries the fifth gives 5 * 100 / 40 = 12.5.
						DBUtility.unZipFlag = ++done * 100f / total;
					}
					zipFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
}
