package com.fw.mongoose4g;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.mongoose4g.activity.DeviceTrackingG;
import com.fw.mongoose4g.activity.Home1;
import com.fw.mongoose4g.activity.LoginActivity2;
import com.fw.mongoose4g.activity.Main;
import com.fw.mongoose4g.activity.Setting;
import com.fw.mongoose4g.util.WebService;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;

import host.Host;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
		forgetLastAlarm();
	}

	/** Clears the warning worker's last alarm id, kept for the process: a new process starts without one. */
	protected static void forgetLastAlarm() throws Exception {
		Field lastAlarm = Class.forName("com.fw.mongoose4g.work.NoticeWorker").getDeclaredField("alarmId");
		lastAlarm.setAccessible(true);
		lastAlarm.setInt(null, 0);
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

	/** Waits until the latest toast shows the text (waitForToast takes any toast, even an older one). */
	protected static void waitForToastText(Activity activity, int text) {
		String expected = activity.getString(text);
		waitUntil("the toast " + expected, () -> expected.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Waits for the app to start the given activity, and starts it as Android would. Permission
	 * requests on the way are passed over: Robolectric shows no prompt for them.
	 */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T waitForScreen(Class<T> type) {
		Intent[] next = new Intent[1];
		waitUntil(type.getSimpleName(), () -> {
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
			if (intent != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				return false;
			}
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

	/** A device log-in that has gone back from live tracking to its Home1 menu and on to Commands. */
	protected static Setting openCommandsAsDevice(String plate, String pass) {
		logIn(R.id.btn_IMEI, plate, pass);
		click(waitForScreen(DeviceTrackingG.class), R.id.button_back);
		click(waitForScreen(Home1.class), R.id.rl_Command);
		return waitForScreen(Setting.class);
	}

	/** Shows the tab of Main with that tag, and returns its activity. */
	protected static Activity tab(Main main, String tag) {
		main.getTabHost().setCurrentTabByTag(tag);
		return main.getLocalActivityManager().getCurrentActivity();
	}

	/** Taps the entry with that title in the menu of Main's Home tab, and waits for the screen it opens. */
	protected static <T extends Activity> T openFromMenu(Main main, int title, Class<T> screen) {
		Activity home = main.getLocalActivityManager().getCurrentActivity();
		tapText(home.getWindow().getDecorView(), home.getString(title));
		return waitForScreen(screen);
	}

	/** Logs in, goes back from live tracking to Main and opens the Home menu entry with that title. */
	protected static <T extends Activity> T openFromHome(int title, Class<T> screen) {
		click(logInAsUser(), R.id.button_back);
		return openFromMenu(waitForScreen(Main.class), title, screen);
	}

	/** The first view of the tree, depth first, that meets the condition; null if none does. */
	protected static View find(View view, Predicate<View> condition) {
		if (condition.test(view))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), condition);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Whether the view is a TextView showing exactly that text. */
	protected static boolean shows(View view, String text) {
		return view instanceof TextView && text.equals(((TextView) view).getText().toString());
	}

	/** The first TextView of the tree that shows exactly that text; null if there is none. */
	protected static View findText(View view, String text) {
		return find(view, v -> shows(v, text));
	}

	/** Taps the first TextView of the tree that shows exactly that text and takes taps; fails if there is none. */
	protected static void tapText(View view, String text) {
		View entry = find(view, v -> shows(v, text) && v.hasOnClickListeners());
		assertNotNull("nothing to tap shows " + text, entry);
		entry.performClick();
	}

	/** The text of the TextView with that id in the view. */
	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The text of the TextView with that id in the activity. */
	protected static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/** The text of the TextView with that id in the list's row at that position, as the list draws it. */
	protected static String rowText(ListView list, int position, int id) {
		return text(list.getAdapter().getView(position, null, list), id);
	}

	/** Clicks the dialog's confirm button; the dialog hands the click on through the main looper. */
	protected static void confirm(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
	}

	/** Types the text into the open dialog's field and presses its OK button. */
	protected static void answer(String text) {
		View dialog = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
		((EditText) find(dialog, v -> v instanceof EditText)).setText(text);
		find(dialog, v -> v instanceof Button && shows(v, "OK")).performClick();
	}

	/** The map of a screen, once the map stand-in has handed it over. */
	protected static GoogleMap map(Activity activity) {
		GoogleMap[] map = new GoogleMap[1];
		((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
		waitUntil("the map", () -> map[0] != null);
		return map[0];
	}

	/** Calls the service's method with the parameters and waits for its reply (null where nothing answered). */
	protected static String call(WebService service, HashMap<String, Object> params) {
		String[] reply = new String[1];
		boolean[] answered = new boolean[1];
		service.addWebServiceListener((method, id, result) -> {
			reply[0] = result;
			answered[0] = true;
		});
		service.SyncGet(params);
		waitUntil("the reply", () -> answered[0]);
		return reply[0];
	}

	/** Another phone of the user's account adds the device with that serial number. */
	protected static void addDeviceElsewhere(Context context, String sn) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("SN", sn);
		params.put("UserID", 12);
		call(new WebService(context, 0, false, "AddDeviceByMg"), params);
	}
}
