/*
 * Drives the tracking screen (DeviceTrackingG) and Main's monitoring tab against the server the
 * tests log in to, and checks what lands on their GoogleMap: markers, info windows, polylines,
 * camera targets and the my-location layer. The helpers at the top log in, wait for markers and
 * reach the LocationManager's shadow. Each test starts from its own login. Tracking tests expect
 * exactly one marker and monitoring tests exactly three. Several tests end by driving the screen
 * through pause, stop and destroy, then check that it no longer receives location updates.
 */
package com.fw.mongoose4g.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.fw.mongoose4g.R;
import com.fw.mongoose4g.StandInTest;
import com.fw.mongoose4g.util.AppData;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.Arrays;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Live tracking and monitoring all devices on the map stand-in. */
public class MapsTest extends StandInTest {
	/**
	 * Where the car and the van are expected, as latitude and longitude; marker and camera
	 * positions are compared against these with exact equality.
	 */
	private static final LatLng CAR_1 = new LatLng(22.541204, 114.083115);
	private static final LatLng VAN_2 = new LatLng(22.521667, 113.930541);

	/**
	 * Waits for a first marker and then insists it is the only one, so an extra marker on a
	 * tracking map fails here rather than in a later position check.
	 */
	private static Marker car(GoogleMap map) {
		waitUntil("the car", () -> !map.getMarkers().isEmpty());
		assertEquals(1, map.getMarkers().size());
		return map.getMarkers().get(0);
	}

	/**
	 * Permissions are granted on the application's shadow, so they must be granted before the
	 * screen checks them or before a permission result is delivered.
	 */
	private static void grant(String... permissions) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
	}

	/**
	 * The shadow of the screen's LocationManager, used both to feed a GPS fix and to list which
	 * objects still listen for updates.
	 */
	private static ShadowLocationManager locations(Activity screen) {
		return shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE));
	}

	/** Leaves the screen for good, as Android does once it has finished. */
	private static void close(Activity screen) {
		// onPause and onStop run before onDestroy, in the order a device uses, so any teardown
		// split across them has happened before the listener check.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
		InstrumentationRegistry.getInstrumentation().callActivityOnStop(screen);
		InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(screen);
	}

	private static Main main() {
		// Logging in lands on the tracking screen, and its menu button leads to Main, which this
		// waits for.
		click(logInAsUser(), R.id.button_MENUG);
		return waitForScreen(Main.class);
	}

	/** The monitoring tab, once its map shows the user's three devices. */
	private static GoogleMap devices(MonitoringG monitoring) {
		// Waits for exactly three markers, one per device of the user; with fewer or more,
		// waitUntil keeps polling.
		GoogleMap map = map(monitoring);
		waitUntil("the markers", () -> map.getMarkers().size() == 3);
		return map;
	}

	@Test
	public void theCarIsDrawnWhereTheStandInHasItAndRefreshLocatesIt() throws Exception {
		DeviceTrackingG tracking = logInAsUser();
		GoogleMap map = map(tracking);
		Marker car = car(map);
		// The single marker sits on CAR_1, its title begins with the car's name and the "GPS
		// Moving 46km/h" line, and its info window is already open; no trail exists yet after only
		// one fix.
		assertEquals(CAR_1, car.getPosition());
		assertTrue(car.getTitle(), car.getTitle().startsWith("Car 1 GPS Moving 46km/h\n"));
		assertSame(car, map.getInfoWindowMarker());
		assertTrue(map.getPolylines().isEmpty());
		TextView countdown = (TextView) tracking.findViewById(R.id.textView_timeout);
		// The countdown is matched on 10 to 14 seconds, so it only has to be running, not at an
		// exact second.
		waitUntil("the countdown", () -> countdown.getText().toString().matches("Refresh in 1[0-4] s"));

		// the refresh sends CR; the stand-in's moving car answers it with a new fix, read on the next refresh
		click(tracking, R.id.button_refresh);
		// The condition already holds, so waitUntil returns at its first check; the real-time
		// sleep after it gives the server time to answer the first refresh before the second one
		// reads it.
		waitUntil("the refresh", () -> true);
		Thread.sleep(2000);
		click(tracking, R.id.button_refresh);
		// The marker is moved, not replaced: the same Marker object leaves CAR_1 and the map still
		// holds one marker.
		waitUntil("the new fix", () -> !car.getPosition().equals(CAR_1));
		assertEquals(1, map.getMarkers().size());
		// The trail joins the new fix to the old one, newest point first, so after CAR_1 its
		// points are [new fix, CAR_1].
		Polyline trail = map.getPolylines().get(0);
		assertEquals(Color.rgb(8, 30, 141), trail.getColor());
		assertEquals(Arrays.asList(car.getPosition(), CAR_1), trail.getPoints());
	}

	@Test
	public void thePhonesFixGivesTheDistanceAndTheCameraModes() {
		DeviceTrackingG tracking = logInAsUser();
		GoogleMap map = map(tracking);
		car(map);
		// The distance bar stays hidden until the phone's own position is known.
		assertEquals(View.GONE, tracking.findViewById(R.id.linearLayout_distance).getVisibility());

		// A fix 0.01 degree of longitude east of CAR_1 at the same latitude; at latitude 22.54
		// that is about 1.03 km, shown rounded as "1km".
		Location phone = new Location("gps");
		phone.setLatitude(22.541204);
		phone.setLongitude(114.093115);
		// Calls the listener the screen registered on the map directly, without going through the
		// LocationManager.
		map.getOnMyLocationChangeListener().onMyLocationChange(phone);
		LatLng person = new LatLng(22.541204, 114.093115);
		assertEquals("Distance to the device: 1km", text(tracking, R.id.textView_distance));
		// The device-to-phone line starts at the car and ends at the phone.
		assertEquals(Arrays.asList(CAR_1, person), map.getPolylines().get(0).getPoints());

		// Each press moves the camera to the next target in turn: the phone, then the car, then
		// the midpoint of both, whose longitude is (114.083115 + 114.093115) / 2 = 114.088115 at
		// the shared latitude 22.541204.
		click(tracking, R.id.button_location);
		assertEquals(person, map.getCameraPosition().target);
		click(tracking, R.id.button_location);
		assertEquals(CAR_1, map.getCameraPosition().target);
		click(tracking, R.id.button_location);
		assertEquals(22.541204, map.getCameraPosition().target.latitude, 1e-9);
		assertEquals(114.088115, map.getCameraPosition().target.longitude, 1e-9);

		// Ticking the map-type box switches the map to satellite.
		click(tracking, R.id.checkBox_maptype);
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
	}

	@Test
	public void trackingAsksForTheLocationItLacksAndLetsGoOfItWhenClosed() {
		// Notifications are granted up front and the location is not, so the request made on start
		// must still include ACCESS_FINE_LOCATION.
		grant(Manifest.permission.POST_NOTIFICATIONS);
		DeviceTrackingG tracking = logInAsUser();
		GoogleMap map = map(tracking);
		car(map);
		String[] asked = shadowOf(tracking).getLastRequestedPermission().requestedPermissions;
		assertTrue(Arrays.asList(asked).contains(Manifest.permission.ACCESS_FINE_LOCATION));

		// the user allows it: the phone's fix gives the distance
		grant(Manifest.permission.ACCESS_FINE_LOCATION);
		int granted = PackageManager.PERMISSION_GRANTED;
		// The result is delivered by hand with request code 1, after the permission has been
		// granted on the shadow, so that any later check by the screen agrees with the result.
		tracking.onRequestPermissionsResult(1, asked, new int[] { granted, granted, granted });
		Location phone = new Location(LocationManager.GPS_PROVIDER);
		phone.setLatitude(22.541204);
		phone.setLongitude(114.093115);
		// This fix goes through the LocationManager shadow rather than the map listener, so the
		// distance only appears if the screen registered for updates once the permission arrived.
		locations(tracking).simulateLocation(phone);
		waitUntil("the distance", () -> text(tracking, R.id.textView_distance).equals("Distance to the device: 1km"));

		// away and back: the phone's layer is on again
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(tracking);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(tracking);
		assertTrue(map.isMyLocationEnabled());
		close(tracking);
		// After destroy, the screen must no longer be among the LocationManager's update
		// listeners.
		assertFalse(locations(tracking).getLocationUpdateListeners().contains(tracking));
	}

	@Test
	public void monitoringDrawsEachDeviceOfTheUserAndStepsThroughThem() {
		Main main = main();
		MonitoringG monitoring = (MonitoringG) tab(main, "tab_monitoring");
		GoogleMap map = devices(monitoring);
		// The snippets carry 34, 35 and 36 in marker order, the same numbers getSelectedDevice
		// reports below: the car is first, the van second, and the truck, titled as LBS and
		// Offline, third.
		assertEquals(Arrays.asList("34", "35", "36"), map.getMarkers().stream().map(Marker::getSnippet).toList());
		assertEquals(CAR_1, map.getMarkers().get(0).getPosition());
		assertEquals(VAN_2, map.getMarkers().get(1).getPosition());
		assertTrue(map.getMarkers().get(2).getTitle(), map.getMarkers().get(2).getTitle().startsWith("Truck 3 LBS Offline \n"));

		// phone, then one device after the other
		click(monitoring, R.id.button_location);
		// The first press targets the phone and each later press selects the next device, so two
		// presses select 34 and three select 35.
		click(monitoring, R.id.button_location);
		assertEquals(34, AppData.GetInstance(monitoring).getSelectedDevice());
		click(monitoring, R.id.button_location);
		assertEquals(35, AppData.GetInstance(monitoring).getSelectedDevice());
		assertEquals("Van 2", AppData.GetInstance(monitoring).getSelectedDeviceName());
		// Selecting the van also sets the command held in AppData to "0-0-1-1", centres the camera
		// on the van, opens its info window and shows the address bar, whose text starts with the
		// device name.
		assertEquals("0-0-1-1", AppData.GetInstance(monitoring).getCommand());
		assertEquals(VAN_2, map.getCameraPosition().target);
		assertSame(map.getMarkers().get(1), map.getInfoWindowMarker());
		assertEquals(View.VISIBLE, monitoring.findViewById(R.id.linearLayout_address).getVisibility());
		assertTrue(text(monitoring, R.id.textView_address).startsWith("Van 2:"));
	}

	@Test
	public void monitoringLeftBeforeItsMapAndComingBackShowsThePhoneAndLetsGoOfIt() {
		// Location is granted before Main starts, so the monitoring map can turn its my-location
		// layer on as soon as the map exists.
		grant(Manifest.permission.ACCESS_FINE_LOCATION);
		Main main = main();
		MonitoringG monitoring = (MonitoringG) tab(main, "tab_monitoring");
		// The tab is left and entered again before its markers have loaded, and must still end
		// with a working map.
		tab(main, "tab_home");
		tab(main, "tab_monitoring");
		GoogleMap map = devices(monitoring);
		assertTrue(map.isMyLocationEnabled());
		// The my-location layer follows the tab: off while home is shown, on again when monitoring
		// returns.
		tab(main, "tab_home");
		assertFalse(map.isMyLocationEnabled());
		tab(main, "tab_monitoring");
		assertTrue(map.isMyLocationEnabled());
		close(monitoring);
		assertFalse(locations(monitoring).getLocationUpdateListeners().contains(monitoring));
	}

	@Test
	public void monitoringTakesACancelledPermissionRequestAndOneWithTheLocationOff() {
		MonitoringG monitoring = (MonitoringG) tab(main(), "tab_monitoring");
		GoogleMap map = devices(monitoring);
		// Empty arrays are what Android delivers for a cancelled permission request; the layer
		// must stay off and nothing may be thrown.
		monitoring.onRequestPermissionsResult(1, new String[0], new int[0]);
		assertFalse(map.isMyLocationEnabled());

		grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// With the location service switched off, a granted request must still turn the
		// my-location layer on.
		locations(monitoring).setLocationEnabled(false);
		int granted = PackageManager.PERMISSION_GRANTED;
		monitoring.onRequestPermissionsResult(1, new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION }, new int[] { granted, granted });
		assertTrue(map.isMyLocationEnabled());
	}

	@Test
	public void monitoringShowsTheAddressOfADeviceChosenAgainAndLetsItsBubbleGo() {
		MonitoringG monitoring = (MonitoringG) tab(main(), "tab_monitoring");
		GoogleMap map = devices(monitoring);
		Marker van = map.getMarkers().get(1);
		// The same marker is tapped twice, so the second tap reaches a device that is already
		// selected; the address must still show.
		map.getOnMarkerClickListener().onMarkerClick(van);
		map.getOnMarkerClickListener().onMarkerClick(van);
		assertTrue(text(monitoring, R.id.textView_address).startsWith("Van 2:"));

		// the map shows the tapped marker's bubble; a tap on it goes back to all devices
		van.showInfoWindow();
		// The bubble was opened by hand above because only the listeners are invoked here, not the
		// map's own tap handling.
		map.getOnInfoWindowClickListener().onInfoWindowClick(van);
		Dialog before = ShadowDialog.getLatestDialog();
		click(monitoring, R.id.button_refresh);
		// The refresh shows a dialog; the wait needs a new dialog that has closed again, so the
		// refresh has finished before the check that no info window remains.
		waitUntil("the refresh", () -> ShadowDialog.getLatestDialog() != before && !ShadowDialog.getLatestDialog().isShowing());
		assertNull(map.getInfoWindowMarker());
	}
}
