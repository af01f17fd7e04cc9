package com.fw.mongoose4g;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.fw.mongoose4g.activity.DeviceTrackingG;
import com.fw.mongoose4g.activity.LoginActivity2;

import host.Host;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app under Robolectric against the tracker stand-in, reset to its seed data. */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {
	protected static final String USER = "demo";
	protected static final String USER_PASS = "demo123";

	@Before
	public void bootHost() throws Exception {
		Host.resetStandIn();
		Host.boot();
		// the app's singletons keep the last test's context, preferences and device list
		for (String type : new String[] { "com.fw.mongoose4g.work.Notice", "com.fw.mongoose4g.util.AppData" }) {
			Field singleton = Class.forName(type).getDeclaredField("_object");
			singleton.setAccessible(true);
			singleton.set(null, null);
		}
		Field devices = Class.forName("com.fw.mongoose4g.util.Application").getDeclaredField("_deviceListArray");
		devices.setAccessible(true);
		devices.set(null, null);
		// replies to the last test's screens may still arrive: let them land, and drop what they start
		Thread.sleep(200);
		shadowOf(getMainLooper()).idle();
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null)
			;
	}

	/** Pauses the screens left open, so that their polls end with the test. */
	@After
	public void pauseScreens() {
		for (Activity screen : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED))
			InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
		shadowOf(getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, while the requests run on their threads. */
	protected static void waitUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Waits for the next toast and checks its text. */
	protected static void waitForToast(Activity activity, int text) {
		waitUntil("a toast", () -> ShadowToast.getLatestToast() != null);
		assertEquals(activity.getString(text), ShadowToast.getTextOfLatestToast());
	}

	/** Waits for the app to start the given activity, and starts it as Android would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T waitForScreen(Class<T> type) {
		Intent[] next = new Intent[1];
		waitUntil(type.getSimpleName(), () -> {
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
			next[0] = intent;
			return intent != null;
		});
		assertEquals(type.getName(), next[0].getComponent().getClassName());
		return (T) Host.startNext();
	}

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	protected static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		view.performClick();
	}

	/** Logs in through LoginActivity2 as the user does; loginType button is btn_USER or btn_IMEI. */
	protected static LoginActivity2 logIn(int loginType, String name, String pass) {
		LoginActivity2 login = Robolectric.buildActivity(LoginActivity2.class).setup().get();
		click(login, loginType);
		type(login, R.id.et_user, name);
		type(login, R.id.et_pwd, pass);
		click(login, R.id.btn_login);
		return login;
	}

	/** A user log-in that has reached the live tracking screen. */
	protected static DeviceTrackingG logInAsUser() {
		logIn(R.id.btn_USER, USER, USER_PASS);
		return waitForScreen(DeviceTrackingG.class);
	}
}
