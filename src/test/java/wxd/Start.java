package wxd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import wxd.view.LandingActivity;
import wxd.view.RegisterActivity;

/**
 * The app's start under Robolectric (README: mvn -q test -Dtest=Start): the launcher opens One as
 * Android would, each screen the app opens next is started in turn, and so are the services it
 * starts, until the SDK's account screen is up.
 */
public class Start extends AppTest {

	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Activity screen = start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName()));
		System.out.println("screen: " + screen.getClass().getName());
		while (!(screen instanceof RegisterActivity || screen instanceof LandingActivity)) {
			screen = start(waitForStarted());
			System.out.println("screen: " + screen.getClass().getName());
		}
		Intent service;
		while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			System.out.println("service: " + service.getComponent().getClassName());
			Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class),
					service).create();
		}
		NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor("the notices", () -> !shadowOf(notices).getAllNotifications().isEmpty());
		for (Notification notice : shadowOf(notices).getAllNotifications()) {
			System.out.println("notice: " + notice.tickerText);
		}
	}
}
