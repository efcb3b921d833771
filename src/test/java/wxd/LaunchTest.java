package wxd;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import cn.uc.db.DBUtility;

import db.xyjdx.wxd.One;
import db.xyjdx.wxd.xyjdx;

import org.junit.Test;

import wxd.view.MainActivity;

public class LaunchTest extends AppTest {

	@Test
	public void launcherWithoutPassportOpensTheGameThenTheSdk() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("db.xyjdx.wxd");
		assertEquals(One.class, start(launcher).getClass());
		startNext(xyjdx.class);
		startNext(MainActivity.class);
		assertEquals("", DBUtility.normalSid);
	}
}
