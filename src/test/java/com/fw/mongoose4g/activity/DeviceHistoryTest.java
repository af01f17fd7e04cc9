/*
 * Drives the history screen as a user would: each end of the period is set through a date dialog
 * and then a time dialog, the query opens the track screen, and the tests read the drawn polyline
 * and markers off its GoogleMap. The state shared between helpers is Robolectric's list of shown
 * dialogs. Because latest searches it newest first, pick must finish the date step before it asks
 * for the time dialog. One test plays a track with the seek and speed bars; the other checks a
 * reversed period and then a period with no points.
 */
package com.fw.mongoose4g.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.widget.CheckBox;
import android.widget.SeekBar;

import com.fw.mongoose4g.R;
import com.fw.mongoose4g.StandInTest;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DeviceHistoryTest extends StandInTest {
	/** A time on a day relative to today. */
	private static Calendar at(int days, int hour, int minute) {
		// Only the day, hour and minute move away from now; seconds and milliseconds stay as they
		// are, and the pickers ignore them because they take only a date and an hour:minute.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		return c;
	}

	/** The last shown dialog of that type (a request's loading dialog may come after it). */
	private static <T extends Dialog> T latest(Class<T> type) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Walks backwards so the newest dialog of the type wins over older ones still in the list
		// from earlier picks; if the type is absent the test fails instead of getting null.
		for (int i = shown.size() - 1; i >= 0; i--)
			if (type.isInstance(shown.get(i)))
				return type.cast(shown.get(i));
		throw new AssertionError("no " + type.getSimpleName());
	}

	/** Sets one end of the period through its date dialog, then its time dialog. */
	private static void pick(Activity history, int field, Calendar at) {
		click(history, field);
		DatePickerDialog date = latest(DatePickerDialog.class);
		// DatePickerDialog and Calendar.MONTH both count months from zero, so the value passes
		// straight through.
		date.updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
		confirm(date);
		TimePickerDialog time = latest(TimePickerDialog.class);
		time.updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
		confirm(time);
	}

	/** The marker with the given title. */
	private static Marker marker(GoogleMap map, String title) {
		for (Marker m : map.getMarkers())
			if (title.equals(m.getTitle()))
				return m;
		throw new AssertionError("no marker " + title);
	}

	@Test
	public void yesterdaysMorningIsDrawnWithStartAndEndMarkersAndPlays() {
		DeviceHistory history = openFromHome(R.string.History, DeviceHistory.class);
		pick(history, R.id.textView_start, at(-1, 8, 0));
		pick(history, R.id.textView_end, at(-1, 9, 0));
		click(history, R.id.button_query);
		DeviceHistoryViewG view = waitForScreen(DeviceHistoryViewG.class);
		GoogleMap map = map(view);
		// The track is drawn only after the query's reply arrives, so the test waits for the first
		// polyline instead of reading it at once.
		waitUntil("the track", () -> !map.getPolylines().isEmpty());

		// device 34's 8 points from 08:05 to 08:33 yesterday
		List<LatLng> track = map.getPolylines().get(0).getPoints();
		assertEquals(8, track.size());
		assertEquals(new LatLng(22.540503, 114.109049), track.get(0));
		// Markers are titled Point:index, so Point:0 and Point:7 must sit on the first and last of
		// the 8 track points.
		assertEquals(track.get(0), marker(map, "Point:0").getPosition());
		assertEquals(track.get(7), marker(map, "Point:7").getPosition());

		// seek, fastest speed, play to the end: the car marker's bubble shows the last point
		SeekBar play = (SeekBar) view.findViewById(R.id.seekBar_play);
		// Progress 3 moves the info-window marker to the fourth track point, index 3.
		play.setProgress(3);
		assertEquals(track.get(3), map.getInfoWindowMarker().getPosition());
		((SeekBar) view.findViewById(R.id.seekBar_Speed)).setProgress(100);
		CheckBox playing = (CheckBox) view.findViewById(R.id.checkBox_play);
		// Checking the box starts playback, and the box unchecks itself at the end of the track;
		// with 8 points the progress must then be 7, the last index.
		playing.setChecked(true);
		waitUntil("the end of the track", () -> !playing.isChecked());
		assertEquals(7, play.getProgress());
		Marker car = map.getInfoWindowMarker();
		assertEquals(track.get(7), car.getPosition());
		assertTrue(car.getTitle(), car.getTitle().contains(" 08:33:49"));
		// start, end and the one car: each step takes the last car away
		assertEquals(3, map.getMarkers().size());

		// One click on the map-type box switches the map to satellite.
		click(view, R.id.checkBox_maptype);
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
	}

	@Test
	public void aPeriodWithoutPointsToastsAndCloses() {
		DeviceHistory history = openFromHome(R.string.History, DeviceHistory.class);
		// The end, 07:00 two days ago, is before the start at 08:00, so the query is refused with
		// the time-error toast.
		pick(history, R.id.textView_start, at(-2, 8, 0));
		pick(history, R.id.textView_end, at(-2, 7, 0));
		click(history, R.id.button_query);
		waitForToast(history, R.string.history_time_error);

		// Moving the end to 18:00 makes the period valid, but that day has no points, so the track
		// screen toasts and finishes itself.
		pick(history, R.id.textView_end, at(-2, 18, 0));
		click(history, R.id.button_query);
		DeviceHistoryViewG view = waitForScreen(DeviceHistoryViewG.class);
		waitForToastText(view, R.string.no_result);
		assertTrue(view.isFinishing());
	}
}
