/*
 * Checks the vehicle-data screen for device 34 after a user log-in. Today's score and totals load
 * first. A date dialog then lists that day's trips, and a trip row opens its track on the history
 * map. The fuel button opens a list of details.
 */
package com.fw.mongoose4g.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.fw.mongoose4g.R;
import com.fw.mongoose4g.StandInTest;
import com.google.android.gms.maps.GoogleMap;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;

public class DeviceOBDTest extends StandInTest {
	/** DeviceOBD for device 34 after a user log-in, started by its intent (no screen of the app starts it). */
	private static DeviceOBD openObd() {
		Activity tracking = logInAsUser();
		tracking.startActivity(new Intent(tracking, DeviceOBD.class));
		return waitForScreen(DeviceOBD.class);
	}

	/** The texts of two views in each row of a list. */
	private static List<String> rows(ListView list, int first, int second) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A null convert view makes the adapter build a fresh row, so the result does not
			// depend on which rows the ListView has laid out.
			View row = list.getAdapter().getView(i, null, list);
			rows.add(text(row, first) + " " + text(row, second));
		}
		return rows;
	}

	@Test
	public void todaysSummaryAndATripOfAChosenDay() {
		DeviceOBD obd = openObd();
		// Waiting until the score reads 86 lets the summary fields below be read at once.
		waitUntil("the score", () -> text(obd, R.id.textView_Fraction).equals("86"));
		// 12873.4 km before today, 5.6 km driven today (the history), 7.8 l/100 km
		assertEquals("12879.0 5.6 1004.6 0.4 7.8", text(obd, R.id.textView_total_mileage) + " " + text(obd, R.id.textView_today_mileage)
				+ " " + text(obd, R.id.textView_total_oil) + " " + text(obd, R.id.textView_today_fuel) + " " + text(obd, R.id.textView_hunderd_fuel));
		// A hidden fault line means no current fault is shown for this device.
		assertEquals(View.GONE, obd.findViewById(R.id.textView_current_fault).getVisibility());

		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		click(obd, R.id.textView_data);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Yesterday goes into the dialog, and confirming it asks for that day's trips, whose rows
		// are awaited below.
		date.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
		confirm(date);
		// Expected rows carry the date as yyyy-MM-dd in the default zone, the same zone the
		// yesterday Calendar was built in.
		String day = new SimpleDateFormat("yyyy-MM-dd").format(yesterday.getTime());
		ListView trips = (ListView) obd.findViewById(R.id.listView_OBD);
		List<String> expected = Arrays.asList(day + " 08:05:00 " + day + " 08:33:59", day + " 17:40:00 " + day + " 18:08:59");
		waitUntil("yesterday's trips", () -> rows(trips, R.id.list_item_textView_StartTime, R.id.list_item_textView_EndTime).equals(expected));

		// The first trip, 08:05 to 08:33, opens the history map, which must draw the 8 points of
		// that morning's track.
		trips.performItemClick(trips.getChildAt(0), 0, 0);
		GoogleMap map = map(waitForScreen(DeviceHistoryViewG.class));
		waitUntil("the trip's track", () -> !map.getPolylines().isEmpty());
		assertEquals(8, map.getPolylines().get(0).getPoints().size());
	}

	@Test
	public void theFuelDetails() {
		// The details list stays empty until its reply arrives, so the test waits for a non-zero
		// count.
		click(openObd(), R.id.button_oil);
		DeviceOBDCheck check = waitForScreen(DeviceOBDCheck.class);
		ListView list = (ListView) check.findViewById(R.id.listView);
		waitUntil("the details", () -> list.getAdapter().getCount() > 0);
		// Labels are read from the app's resources, so the expected rows match in any locale; each
		// value carries its unit.
		assertEquals(Arrays.asList(
				check.getString(R.string.obd_single_idle_fuel_consumption) + " 620ML",
				check.getString(R.string.obd_average_fuel_consumption) + " 7.8L",
				check.getString(R.string.obd_total_fuel_consumption) + " 1004.1L",
				check.getString(R.string.obd_one_way_fuel_consumption) + " 480ML",
				check.getString(R.string.obd_hunderd_fuel_under_the_current_speed) + " 7.6(l/100km)"),
				rows(list, R.id.list_item_textView_Name, R.id.list_item_textView_Value));
	}
}
