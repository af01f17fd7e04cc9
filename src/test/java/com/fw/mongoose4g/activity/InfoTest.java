/*
 * Checks the user and device info screens opened from the Home menu. The user screen shows the
 * account's fields once they load. The device screen's save button first switches to edit fields
 * and then saves. A saved name is trimmed and kept, which a second opening confirms, while a plate
 * that another device already has is refused and the old plate stays shown.
 */
package com.fw.mongoose4g.activity;

import android.view.View;

import com.fw.mongoose4g.R;
import com.fw.mongoose4g.StandInTest;


import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** User info and device info, opened from the Home menu of a user account. */
public class InfoTest extends StandInTest {
	@Test
	public void userInfoShowsTheAccount() {
		UserInfo info = openFromHome(R.string.UserInfo, UserInfo.class);
		// The customer name is awaited as the sign that the reply has arrived; the other fields
		// are then read at once.
		waitUntil("the account", () -> text(info, R.id.textView_customername).equals("Demo Fleet Ltd"));
		assertEquals("demo", text(info, R.id.textView_username));
		assertEquals("Li Wei", text(info, R.id.textView_contact));
		assertEquals("13800138000", text(info, R.id.textView_contactphone));
		assertEquals("demo@trackhub.example", text(info, R.id.textView_email));
		assertEquals("1 Shennan Road, Futian, Shenzhen", text(info, R.id.textView_address));
	}

	@Test
	public void deviceInfoIsEditedAndSaved() {
		DeviceInfo info = openFromHome(R.string.DeviceInfo, DeviceInfo.class);
		waitUntil("the device", () -> text(info, R.id.textView_devicename).equals("Car 1"));
		assertEquals("868120000000034", text(info, R.id.textView_devicesn));
		assertEquals("GT123 4G", text(info, R.id.textView_devicemodel));
		assertEquals("GD-B12345", text(info, R.id.textView_devicecarno));
		// The first press of save switches to edit mode and shows the edit fields; the second
		// press sends the changes.
		click(info, R.id.button_save);
		assertEquals(View.VISIBLE, info.findViewById(R.id.editText_devicename).getVisibility());
		type(info, R.id.editText_devicename, " Car One ");
		type(info, R.id.editText_devicecarno, "GD-B99999");
		click(info, R.id.button_save);
		waitForToast(info, R.string.saveSucess);
		// Spaces around the typed name are dropped before it is shown.
		assertEquals("Car One", text(info, R.id.textView_devicename));
		assertEquals(View.VISIBLE, info.findViewById(R.id.textView_devicename).getVisibility());

		click(info, R.id.button_back);
		// Opening the screen again from Main's menu reads the device afresh, so the new name and
		// plate must come from what was saved.
		DeviceInfo again = openFromMenu(waitForScreen(Main.class), R.string.DeviceInfo, DeviceInfo.class);
		waitUntil("the saved device", () -> text(again, R.id.textView_devicename).equals("Car One"));
		assertEquals("GD-B99999", text(again, R.id.textView_devicecarno));
	}

	@Test
	public void aPlateAnotherDeviceHasIsRefused() {
		DeviceInfo info = openFromHome(R.string.DeviceInfo, DeviceInfo.class);
		waitUntil("the device", () -> text(info, R.id.textView_devicename).equals("Car 1"));
		click(info, R.id.button_save);
		type(info, R.id.editText_devicecarno, "GD-B23456");
		click(info, R.id.button_save);
		waitForToast(info, R.string.carno_exists);
		// After the refusal the form stays in edit mode and the shown plate keeps its old value.
		assertEquals(View.VISIBLE, info.findViewById(R.id.editText_devicecarno).getVisibility());
		assertEquals("GD-B12345", text(info, R.id.textView_devicecarno));
	}
}
