/*
 * Gives every test class one running platform server, resets the SDK's static state before each
 * test, and drives screens as Android would. Worker threads post their results to the main looper,
 * so waitFor idles that looper and polls until a condition holds or fails after 15 s. Started
 * intents are queued by Robolectric; nextStarted and waitForStarted take them off the queue and
 * start feeds them back in as new activities.
 */
package wxd;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.EditText;

import cn.uc.db.DBUtility;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import platform.PlatformServer;
import wxd.message.MessageMainActivity;
import wxd.message.MsgDatabaseUtil;
import wxd.message.MyMessageService;
import wxd.util.Conet;
import wxd.view.LandingActivity;
import wxd.view.MainActivity;
import wxd.view.R;

/**
 * The app under Robolectric against the platform stand-in: screens are started as Android would
 * start them, and the main looper runs while a test waits.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected static PlatformServer platform;
	/**
	 * Read once at class load, before any test calls platformDown, so resetStatics can restore the
	 * address.
	 */
	private static final String PLATFORM_URL = Conet.TerraceUrl;

	@BeforeClass
	public static void startPlatform() throws Exception {
		// Started once per test class, not once per test.
		platform = PlatformServer.start();
	}

	@Before
	public void resetStatics() throws Exception {
		// Statics outlive a single test in the same JVM, so each one is set back before every
		// test.
		DBUtility.normalSid = "";
		DBUtility.unZipFlag = -1f;
		Conet.TerraceUrl = PLATFORM_URL;
		Conet.gameInfor = null;
		Conet.terraceInfor = null;
		Conet.user = null;
		Conet.usersData = new ArrayList<wxd.bean.User>();
		Conet.userName = "";
		Conet.session_id = "";
		Conet.operateGame = null;
		Conet.DirName = "";
		MyMessageService.isLogin = 0;
		MessageMainActivity.enabled = false;
		// dbUtil is private, hence reflection; clearing it makes the next newDatabaseUtil call
		// build a fresh instance for the current test.
		Field dbUtil = MsgDatabaseUtil.class.getDeclaredField("dbUtil");
		dbUtil.setAccessible(true);
		dbUtil.set(null, null);
	}

	/**
	 * The SDK's start as DBUtility.gotoLogin opens it, with a tap to skip the wait; returns the
	 * screen it goes on to.
	 */
	public static Activity sdkStart() {
		return skipWait(start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)));
	}

	public static Activity skipWait(MainActivity main) {
		// A non-empty DirName marks the start as ready; tapping earlier would skip too soon.
		waitFor("the SDK's start", () -> !Conet.DirName.isEmpty());
		main.DoClick(null);
		return start(waitForStarted());
	}

	/** Points the app at a platform address where nothing answers. */
	public static void platformDown() {
		Conet.TerraceUrl = "http://platform.game.example:9/platform";
	}

	/** The SDK's start on a later run: the login screen. */
	public static LandingActivity landing() {
		// With isFirstIndex 1, sdkStart lands on LandingActivity rather than RegisterActivity,
		// which the cast needs.
		RuntimeEnvironment.getApplication().getSharedPreferences("loadDate.xml", 0).edit()
				.putInt("isFirstIndex", 1).commit();
		return (LandingActivity) sdkStart();
	}

	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Logs in on the login screen, and waits for where the SDK goes next. */
	public static void login(LandingActivity landing, String name, String password) {
		type(landing, R.id.landing_EVuserName, name);
		type(landing, R.id.landing_EVpassWord, password);
		landing.LandingClick(null);
		// peekNextStartedActivity leaves the intent queued, so the caller can still take it.
		waitFor("the login", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				|| shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
	}

	public static String toast() {
		waitFor("a message", () -> ShadowToast.getLatestToast() != null);
		String text = ShadowToast.getTextOfLatestToast();
		// Reset so the next call waits for a new toast instead of returning this one again.
		ShadowToast.reset();
		return text;
	}

	/** Runs the main looper until the condition holds, for at most 15 s. */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				// The pause gives worker threads, such as the one in MyActivity.request, time to
				// post before the next idle.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The next activity that the app asked to start, or null. */
	public static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Waits for the app to start an activity and returns its intent. */
	public static Intent waitForStarted() {
		// A one-element array, because the lambda cannot assign a local variable.
		final Intent[] started = new Intent[1];
		waitFor("an activity to be started", () -> (started[0] = nextStarted()) != null);
		return started[0];
	}

	/** Creates, starts and resumes the activity the intent names, as Android would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T start(Intent intent) {
		ComponentName component = intent.getComponent();
		// Implicit intents are resolved to the first matching activity; none matching fails the
		// test.
		if (component == null) {
			List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
					.queryIntentActivities(intent, 0);
			assertFalse("nothing answers " + intent, found.isEmpty());
			component = new ComponentName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
		}
		try {
			Class<T> cls = (Class<T>) Class.forName(component.getClassName());
			// setup drives the activity through create, start and resume, so onResume logic runs
			// before it is returned.
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Starts the next activity the app asked for, and checks its class. */
	public static <T extends Activity> T startNext(Class<T> expected) {
		Intent intent = waitForStarted();
		T activity = start(intent);
		if (!expected.isInstance(activity)) {
			fail("expected " + expected.getSimpleName() + ", started " + activity.getClass().getSimpleName());
		}
		return activity;
	}
}
