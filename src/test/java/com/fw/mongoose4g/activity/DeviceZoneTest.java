/*
 * Exercises the geofence list of device 34 and its editor. The list loads from the menu, a long
 * press deletes a fence, a tap opens the editor on that fence, and the add button opens the editor
 * on the device's position. Rows are flattened to name, latitude, longitude and radius so that
 * whole lists compare as strings like HOME and OFFICE. Other tests feed an unreadable reply
 * straight into the list's receive callback, grant location permission to check the my-location
 * layer, and drive the editor's lifecycle by hand to check that its location listener is removed.
 */
package com.fw.mongoose4g.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.fw.mongoose4g.R;
import com.fw.mongoose4g.StandInTest;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DeviceZoneTest extends StandInTest {
	/**
	 * Expected row text: name, latitude, longitude and radius as the list shows them.
	 */
	private static final String HOME = "Home 22.543099 114.057868 500";
	private static final String OFFICE = "Office 22.533306 114.030523 300";

	/** The rows of the list: name, lat, lng and radius as shown. */
	private static List<String> rows(DeviceZone zones) {
		ListView list = (ListView) zones.findViewById(R.id.devicezone_listView);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(text(row, R.id.myzone_list_item_textView_name) + " " + text(row, R.id.myzone_list_item_textView_lat) + " "
					+ text(row, R.id.myzone_list_item_textView_lng) + " " + text(row, R.id.myzone_list_item_textView_radius));
		}
		return rows;
	}

	/** The geofence list of device 34, opened from the menu, once loaded. */
	private static DeviceZone openList() {
		DeviceZone zones = openFromHome(R.string.Electronic, DeviceZone.class);
		// The list is filled from a reply, so the helper returns only once at least one row
		// exists.
		waitUntil("the geofences", () -> !rows(zones).isEmpty());
		return zones;
	}

	/** The editor, once its map shows the device (GetTracking). */
	private static GoogleMap editorMap(DeviceZonePointG editor) {
		GoogleMap map = map(editor);
		// A marker appears once the device's position reply has been applied; waiting for any
		// marker makes the camera and marker checks stable.
		waitUntil("the device marker", () -> !map.getMarkers().isEmpty());
		return map;
	}

	private static void save(DeviceZonePointG editor) {
		click(editor, R.id.button_save1);
		// A save counts as done only once the success toast shows; callers then wait for the
		// reloaded list.
		waitForToastText(editor, R.string.saveSucess);
	}

	@Test
	public void theListLoadsAndOneIsDeleted() {
		DeviceZone zones = openList();
		assertEquals(Arrays.asList(HOME, OFFICE), rows(zones));

		ListView list = (ListView) zones.findViewById(R.id.devicezone_listView);
		// The long-click listener is called directly for row 1, Office; item 0 of the menu it
		// opens is chosen, and the confirmation that follows is accepted.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		confirm((AlertDialog) ShadowDialog.getLatestDialog());
		waitForToast(zones, R.string.deleteSuccess);
		// The list reloads after the delete toast, so the test waits for the row count to drop to
		// 1.
		waitUntil("the reload", () -> rows(zones).size() == 1);
		assertEquals(Arrays.asList(HOME), rows(zones));
	}

	@Test
	public void aNewOneIsSavedAtTheDeviceAndNeedsAName() {
		click(openList(), R.id.button_add);
		DeviceZonePointG editor = waitForScreen(DeviceZonePointG.class);
		GoogleMap map = editorMap(editor);
		// The device's position: a new fence is centred here and the camera starts on it.
		LatLng device = new LatLng(22.541204, 114.083115);
		assertEquals(device, map.getMarkers().get(0).getPosition());
		assertEquals(device, map.getCameraPosition().target);

		// Saving without a name is refused with the name-empty toast.
		click(editor, R.id.button_save1);
		waitForToast(editor, R.string.name_empty);

		type(editor, R.id.editText_name, "School");
		// One step changes the radius by 100 m, as the Office edit below shows (300 to 200). A
		// single increase ending at 600 m therefore means the new fence started at 500 m.
		click(editor, R.id.button_increase);
		assertEquals(editor.getString(R.string.radius) + " 600 m", text(editor, R.id.textView_radius));
		save(editor);
		DeviceZone zones = waitForScreen(DeviceZone.class);
		waitUntil("the geofences", () -> rows(zones).size() == 3);
		// The new fence comes third in the reloaded list and is centred on the device position
		// checked above.
		assertEquals("School 22.541204 114.083115 600", rows(zones).get(2));
	}

	@Test
	public void anEditedOneKeepsItsCentreAndTakesTheNewNameAndRadius() {
		DeviceZone zones = openList();
		ListView list = (ListView) zones.findViewById(R.id.devicezone_listView);
		// Tapping row 1 opens the editor on Office, with its centre as the camera target and its
		// name in the field.
		list.performItemClick(list.getChildAt(1), 1, 1);
		DeviceZonePointG editor = waitForScreen(DeviceZonePointG.class);
		GoogleMap map = editorMap(editor);
		assertEquals(new LatLng(22.533306, 114.030523), map.getCameraPosition().target);
		assertEquals("Office", text(editor, R.id.editText_name));

		type(editor, R.id.editText_name, "Office East");
		// One reduce step takes Office from 300 to 200; the centre is not touched, so the saved
		// row keeps the old coordinates.
		click(editor, R.id.button_reduce);
		save(editor);
		DeviceZone reloaded = waitForScreen(DeviceZone.class);
		waitUntil("the geofences", () -> rows(reloaded).size() == 2);
		assertEquals(Arrays.asList(HOME, "Office East 22.533306 114.030523 200"), rows(reloaded));
	}

	@Test
	public void aListReplyThatCannotBeReadLeavesTheListEmptyAsShown() {
		DeviceZone zones = openList();
		// The reply goes straight to the callback under GetGeofence; its only fence has just an
		// ID, and afterwards the list must have no rows.
		zones.onWebServiceReceive("GetGeofence", 0, "{\"state\":0,\"geofences\":[{\"geofenceID\":9}]}");
		ListView list = (ListView) zones.findViewById(R.id.devicezone_listView);
		assertEquals(0, list.getCount());
	}

	@Test
	public void theEditorOpensWhenLocationIsAllowedButOff() {
		// Fine location is granted but the provider is switched off; the editor must still open
		// and turn on the my-location layer.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
		click(openList(), R.id.button_add);
		assertTrue(editorMap(waitForScreen(DeviceZonePointG.class)).isMyLocationEnabled());
	}

	@Test
	public void theEditorTakesTheRadiusBeforeItsMapAndLetsGoOfTheLocationWhenClosed() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		click(openList(), R.id.button_add);
		// the slider is dragged before the map has come
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		DeviceZonePointG editor = Robolectric.buildActivity(DeviceZonePointG.class, intent).create().start().resume().get();
		((SeekBar) editor.findViewById(R.id.seekBar_Radius)).setProgress(5);
		GoogleMap map = editorMap(editor);
		// The radius set before the map arrived is still shown once the map has come.
		assertEquals(editor.getString(R.string.radius) + " 600 m", text(editor, R.id.textView_radius));
		assertTrue(map.isMyLocationEnabled());

		// Pause, stop and destroy run in lifecycle order; afterwards the editor must not be among
		// the location-update listeners.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(editor);
		InstrumentationRegistry.getInstrumentation().callActivityOnStop(editor);
		InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(editor);
		LocationManager locations = (LocationManager) editor.getSystemService(Context.LOCATION_SERVICE);
		assertFalse(shadowOf(locations).getLocationUpdateListeners().contains(editor));
	}
}
