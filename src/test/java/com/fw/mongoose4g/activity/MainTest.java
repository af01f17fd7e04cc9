/*
 * Checks Main's tabs and the two menu screens: Home for a user log-in and Home1 for a device
 * log-in. grid gathers every labelled TextView under the menu's table through the recursive texts
 * walk, so entries compare by label, and nextScreen gives the class name of the next started
 * activity or null. The tests cover choosing a device in the list tab, the Home menu's status and
 * last alarm, and a session key the service rejects, which leads back to login. They also cover
 * Home1's rows for commands, the APN by SMS and log-out.
 */
package com.fw.mongoose4g.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.mongoose4g.R;
import com.fw.mongoose4g.StandInTest;
import com.fw.mongoose4g.service.Alert;
import com.fw.mongoose4g.util.AppData;
import com.fw.mongoose4g.util.Application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Main's tabs, the Home menu of a user account and the Home1 menu of a device log-in. */
public class MainTest extends StandInTest {
	private static Main openMain() {
		click(logInAsUser(), R.id.button_MENUG);
		return waitForScreen(Main.class);
	}

	/** The texts of the menu's grid of entries. */
	private static List<TextView> grid(Activity menu) {
		List<TextView> out = new ArrayList<TextView>();
		texts(menu.findViewById(R.id.home_tableLayout_left), out);
		// TextViews with no text are dropped, leaving only labelled entries in walk order.
		out.removeIf(t -> t.getText().length() == 0);
		return out;
	}

	private static void texts(View view, List<TextView> out) {
		// Depth-first, with each view added before its children, so labels come out in the order
		// the layout nests them.
		if (view instanceof TextView)
			out.add((TextView) view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), out);
	}

	private static String nextScreen() {
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Null when nothing was started, so a missing screen fails the comparison instead of
		// throwing.
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void choosingADeviceInTheListTabShowsTheMenuForIt() {
		Main main = openMain();
		// Opening Main starts the Alert service.
		assertEquals(Alert.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getComponent().getClassName());
		assertEquals("tab_home", main.getTabHost().getCurrentTabTag());

		Activity devices = tab(main, "tab_devicelist");
		ListView list = (ListView) devices.findViewById(R.id.listView);
		// Row 1 is Van 2 before the list is read again.
		assertEquals("Van 2", rowText(list, 1, R.id.devicelist_item_textView_name));
		// meanwhile another phone of the account adds a device
		addDeviceElsewhere(devices, "868120000000088");

		// Tapping row 1 chooses Van 2: Main switches to Home, whose title shows its status, and
		// device 35 is stored.
		list.performItemClick(null, 1, 1);
		waitUntil("the Home tab", () -> "tab_home".equals(main.getTabHost().getCurrentTabTag()));
		Activity home = main.getLocalActivityManager().getCurrentActivity();
		waitUntil("Van 2's status", () -> text(home, R.id.textView_Title).equals("Van 2 Stopped "));
		assertEquals(35, AppData.GetInstance(home).getSelectedDevice());
		// the list heard the choice too, and read the devices again
		waitUntil("the list read again", () -> Application.GetDeviceListArray().length() == 4);
		// Showing the list tab again lets its adapter reflect the four devices the application now
		// holds.
		tab(main, "tab_devicelist");
		assertEquals(4, list.getAdapter().getCount());
	}

	@Test
	public void theHomeMenuShowsTheDevicesStatusAndLastAlarmAndOpensItsEntries() {
		Activity home = tab(openMain(), "tab_home");
		waitUntil("the status", () -> text(home, R.id.textView_Title).equals("Car 1 Moving 46km/h"));
		assertEquals(View.VISIBLE, home.findViewById(R.id.linearlayout_alarm).getVisibility());
		// The last alarm is shown with its type at the end of the line.
		assertTrue(text(home, R.id.textView_alarm).endsWith(" Overspeed alarm"));
		assertEquals(Arrays.asList("Tracking", "History", "Geofences", "Commands", "Alarm settings", "Messages", "Log out",
				"Device info", "User info"), grid(home).stream().map(t -> t.getText().toString()).toList());

		// Earlier started activities are cleared, so nextScreen returns what the taps below start.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		tapText(home.findViewById(R.id.home_tableLayout_left), "Geofences");
		assertEquals(DeviceZone.class.getName(), nextScreen());
		tapText(home.findViewById(R.id.home_tableLayout_left), "Log out");
		// Log out asks for confirmation; accepting it starts the login screen.
		confirm(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(LoginActivity2.class.getName(), nextScreen());
	}

	@Test
	public void aKeyTheServiceDidNotIssueEndsTheSession() {
		DeviceTrackingG tracking = logInAsUser();
		// A key the service does not accept is stored; opening Main is then followed by the login
		// screen, with remembered login off and the server emptied.
		AppData.GetInstance(tracking).setkey2018("EXPIRED");
		click(tracking, R.id.button_MENUG);
		waitForScreen(Main.class);
		waitForScreen(LoginActivity2.class);
		assertFalse(AppData.GetInstance(tracking).getLoginRemember());
		assertEquals("", AppData.GetInstance(tracking).getServer());
	}

	@Test
	public void aKeyTheServiceDidNotIssueEndsADeviceLogInsSession() {
		logIn(R.id.btn_IMEI, "GD-B12345", "666888");
		DeviceTrackingG tracking = waitForScreen(DeviceTrackingG.class);
		// The same key check on a device log-in's Home1 also sends it back to login, with
		// remembered login off.
		AppData.GetInstance(tracking).setkey2018("EXPIRED");
		click(tracking, R.id.button_MENUG);
		waitForScreen(Home1.class);
		waitForScreen(LoginActivity2.class);
		assertFalse(AppData.GetInstance(tracking).getLoginRemember());
	}

	@Test
	public void aDeviceLogInsMenuHasTheGridAndTheRowsSendsTheApnBySmsAndLogsOut() {
		logIn(R.id.btn_IMEI, "GD-B12345", "666888");
		click(waitForScreen(DeviceTrackingG.class), R.id.button_MENUG);
		Home1 home1 = waitForScreen(Home1.class);
		waitUntil("the status", () -> text(home1, R.id.textView_Title).equals("Car 1 Moving 46km/h"));
		// no user: no User info entry, in the grid or the rows
		assertEquals(Arrays.asList("Tracking", "History", "Geofences", "Commands", "Alarm settings", "Messages", "Log out",
				"Device info"), grid(home1).stream().map(t -> t.getText().toString()).toList());
		// The User info row is hidden for a device log-in.
		assertEquals(View.GONE, home1.findViewById(R.id.rl_UserInfo).getVisibility());

		tapText(home1.findViewById(R.id.home_tableLayout_left), "Messages");
		assertEquals(DeviceMessage.class.getName(), nextScreen());
		// The Command row opens the Setting screen.
		click(home1, R.id.rl_Command);
		assertEquals(Setting.class.getName(), nextScreen());

		click(home1, R.id.rl_setAPN);
		answer("cmnet");
		Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The APN goes by SMS to the device's phone as apn123456, a space and the name.
		assertEquals("smsto:13912340034", sms.getDataString());
		assertEquals("apn123456 cmnet", sms.getStringExtra("sms_body"));

		click(home1, R.id.rl_logout);
		confirm(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(LoginActivity2.class.getName(), nextScreen());
	}
}
