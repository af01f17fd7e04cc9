/*
 * Covers the device list and Main's add-device tab for the user account. List rows are read as
 * name / status strings. The list is filtered by the online and offline buttons and refreshed
 * after another phone adds a device, and a tap stores the chosen device and starts Main. On the
 * add-device tab each number is entered through a dialog. Some entries start SMS intents, which
 * are read off Robolectric's queue of started activities. Entering the form adds the device and
 * switches Main to its Home tab.
 */
package com.fw.mongoose4g.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.fw.mongoose4g.R;
import com.fw.mongoose4g.StandInTest;
import com.fw.mongoose4g.util.AppData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The device list and adding a device. */
public class DevicesTest extends StandInTest {
	private static List<String> rows(Activity list) {
		ListView view = (ListView) list.findViewById(R.id.listView);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			View row = view.getAdapter().getView(i, null, view);
			// A status with no speed after it, such as Stopped, ends in a space, so the expected
			// rows keep that space.
			rows.add(text(row, R.id.devicelist_item_textView_name) + " / " + text(row, R.id.devicelist_item_textView_status));
		}
		return rows;
	}

	private static Intent nextStarted() {
		// Each call takes the next started activity off the queue, so successive calls see
		// successive intents.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void theListFiltersByStatusRefreshesAndOpensTheMenuForTheChosenDevice() {
		click(logInAsUser(), R.id.button_LISTG);
		DeviceList list = waitForScreen(DeviceList.class);
		assertEquals(View.VISIBLE, list.findViewById(R.id.DeviceList_button_back).getVisibility());
		// All three devices show at first; online keeps the moving and stopped ones, offline keeps
		// only Truck 3.
		assertEquals(Arrays.asList("Car 1 / Moving 46km/h", "Van 2 / Stopped ", "Truck 3 / Offline "), rows(list));
		click(list, R.id.button_online);
		assertEquals(Arrays.asList("Car 1 / Moving 46km/h", "Van 2 / Stopped "), rows(list));
		click(list, R.id.button_offline);
		assertEquals(Arrays.asList("Truck 3 / Offline "), rows(list));

		// another phone of the account adds a device; the refresh reads the list again
		addDeviceElsewhere(list, "868120000000088");
		// The offline filter stays in force over the refresh: the new device is offline, so the
		// filtered list grows from 1 row to 2, with the new device first.
		click(list, R.id.button_refresh);
		waitUntil("the added device", () -> rows(list).size() == 2);
		assertEquals(Arrays.asList("Tracker 0088 / Offline ", "Truck 3 / Offline "), rows(list));

		((ListView) list.findViewById(R.id.listView)).performItemClick(null, 1, 1);
		// Row 1 of the filtered list is Truck 3, so the stored choice is device 36 with that name.
		assertEquals(Main.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals(36, AppData.GetInstance(list).getSelectedDevice());
		assertEquals("Truck 3", AppData.GetInstance(list).getSelectedDeviceName());
	}
	@Test
	public void aDeviceAddedWithItsNumbersIsInTheListAndItsMenuIsShown() {
		click(logInAsUser(), R.id.button_MENUG);
		Main main = waitForScreen(Main.class);
		Activity addnew = tab(main, "tab_addnew");
		click(addnew, R.id.ll_id);
		answer("868120000000077");
		click(addnew, R.id.ll_ic_phone);
		answer("13912340077");
		click(addnew, R.id.ll_user);
		answer("13800138000");
		// Entering the user number sends the admin command to the device's phone: an smsto intent
		// to 13912340077 whose body is adm123456, a comma and the number.
		Intent master = nextStarted();
		assertEquals("smsto:13912340077", master.getDataString());
		assertEquals("adm123456,13800138000", master.getStringExtra("sms_body"));
		click(addnew, R.id.ll_apn);
		answer("cmnet");
		// The APN goes the same way, as apn123456, a space and the name.
		assertEquals("apn123456 cmnet", nextStarted().getStringExtra("sms_body"));

		click(addnew, R.id.btn_enter);
		waitForToast(addnew, R.string.addok);
		// A successful add switches Main to the Home tab, whose title then shows the new device
		// offline.
		waitUntil("the Home tab", () -> "tab_home".equals(main.getTabHost().getCurrentTabTag()));
		Activity home = main.getLocalActivityManager().getCurrentActivity();
		waitUntil("the new device's menu", () -> text(home, R.id.textView_Title).equals("Tracker 0077 Offline "));

		// The new device heads the list, before the three that were there already.
		assertEquals(Arrays.asList("Tracker 0077 / Offline ", "Car 1 / Moving 46km/h", "Van 2 / Stopped ", "Truck 3 / Offline "),
				rows(tab(main, "tab_devicelist")));
	}

	@Test
	public void theChecksAskForWhatIsMissingAndAnotherUsersDeviceIsRefused() throws Exception {
		click(logInAsUser(), R.id.button_MENUG);
		Activity addnew = tab(waitForScreen(Main.class), "tab_addnew");
		click(addnew, R.id.ll_user);
		// Entering the user number before the device's phone number is refused with a toast, and
		// so is pressing enter with no ID.
		assertEquals(addnew.getString(R.string.set_tr_number_ps), ShadowToast.getTextOfLatestToast());
		click(addnew, R.id.btn_enter);
		assertEquals(addnew.getString(R.string.set_id_ps), ShadowToast.getTextOfLatestToast());

		// device 40 belongs to demo2
		click(addnew, R.id.ll_id);
		answer("868120000000040");
		click(addnew, R.id.ll_ic_phone);
		answer("13912340040");
		click(addnew, R.id.ll_apn);
		answer("cmnet");
		// without a master number nothing is sent: the service's refusal never comes
		click(addnew, R.id.btn_enter);
		// The pause and the looper idle give any reply time to arrive, so the toast checked next
		// is the last one shown.
		Thread.sleep(1000);
		shadowOf(getMainLooper()).idle();
		assertEquals(addnew.getString(R.string.set_number_ps), ShadowToast.getTextOfLatestToast());
		click(addnew, R.id.ll_user);
		answer("13800138000");
		// The toast record is cleared, so the next wait sees only the refusal for device 40.
		ShadowToast.reset();
		click(addnew, R.id.btn_enter);
		waitForToast(addnew, R.string.setup_wrong);
	}

	@Test
	public void theDeviceAddedIsChosenWhereTheListPutsAnotherFirst() throws Exception {
		click(logInAsUser(), R.id.button_MENUG);
		Main main = waitForScreen(Main.class);
		Activity addnew = tab(main, "tab_addnew");
		click(addnew, R.id.ll_id);
		answer("868120000000077");
		click(addnew, R.id.ll_ic_phone);
		answer("13912340077");
		click(addnew, R.id.ll_user);
		answer("13800138000");
		click(addnew, R.id.ll_apn);
		answer("cmnet");
		// another phone adds a device in the same second: the list, newest first, keeps the two in the order added
		while (System.currentTimeMillis() % 1000 > 100)
			Thread.sleep(10);
		addDeviceElsewhere(addnew, "868120000000088");
		click(addnew, R.id.btn_enter);
		waitForToast(addnew, R.string.addok);
		waitUntil("the Home tab", () -> "tab_home".equals(main.getTabHost().getCurrentTabTag()));
		// The device added elsewhere, 0088, is listed first, yet the Home tab must still show
		// 0077, the one this form added.
		assertEquals(Arrays.asList("Tracker 0088 / Offline ", "Tracker 0077 / Offline ", "Car 1 / Moving 46km/h", "Van 2 / Stopped ",
				"Truck 3 / Offline "), rows(tab(main, "tab_devicelist")));
		Activity home = tab(main, "tab_home");
		waitUntil("the new device's menu", () -> text(home, R.id.textView_Title).equals("Tracker 0077 Offline "));
	}
}
