package com.fw.mongoose4g.activity;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fw.mongoose4g.R;
import com.fw.mongoose4g.StandInTest;


import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** User info and device info, opened from the Home menu of a user account. */
public class InfoTest extends StandInTest {
	/** Logs in, goes back from live tracking to Main and taps the Home menu entry with that title. */
	private static <T extends Activity> T openFromHome(int title, Class<T> screen) {
		click(logInAsUser(), R.id.button_back);
		return openFromMain(title, screen);
	}

	private static <T extends Activity> T openFromMain(int title, Class<T> screen) {
		Activity home = waitForScreen(Main.class).getLocalActivityManager().getCurrentActivity();
		assertTrue(tap(home.getWindow().getDecorView(), home.getString(title)));
		return waitForScreen(screen);
	}

	private static boolean tap(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return view.performClick();
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (tap(((ViewGroup) view).getChildAt(i), text))
					return true;
		return false;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void userInfoShowsTheAccount() {
		UserInfo info = openFromHome(R.string.UserInfo, UserInfo.class);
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
		click(info, R.id.button_save);
		assertEquals(View.VISIBLE, info.findViewById(R.id.editText_devicename).getVisibility());
		type(info, R.id.editText_devicename, " Car One ");
		type(info, R.id.editText_devicecarno, "GD-B99999");
		click(info, R.id.button_save);
		waitForToast(info, R.string.saveSucess);
		assertEquals("Car One", text(info, R.id.textView_devicename));
		assertEquals(View.VISIBLE, info.findViewById(R.id.textView_devicename).getVisibility());

		click(info, R.id.button_back);
		DeviceInfo again = openFromMain(R.string.DeviceInfo, DeviceInfo.class);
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
		assertEquals(View.VISIBLE, info.findViewById(R.id.editText_devicecarno).getVisibility());
		assertEquals("GD-B12345", text(info, R.id.textView_devicecarno));
	}
}
