package com.fw.mongoose4g.activity;

import android.graphics.Color;
import android.location.Location;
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

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Live tracking (job 12) and monitoring all devices (job 13) on the map stand-in. */
public class MapsTest extends StandInTest {
	private static final LatLng CAR_1 = new LatLng(22.541204, 114.083115);
	private static final LatLng VAN_2 = new LatLng(22.521667, 113.930541);

	private static Marker car(GoogleMap map) {
		waitUntil("the car", () -> !map.getMarkers().isEmpty());
		assertEquals(1, map.getMarkers().size());
		return map.getMarkers().get(0);
	}

	@Test
	public void theCarIsDrawnWhereTheStandInHasItAndRefreshLocatesIt() throws Exception {
		DeviceTrackingG tracking = logInAsUser();
		GoogleMap map = map(tracking);
		Marker car = car(map);
		assertEquals(CAR_1, car.getPosition());
		assertTrue(car.getTitle(), car.getTitle().startsWith("Car 1 GPS Moving 46km/h\n"));
		assertSame(car, map.getInfoWindowMarker());
		assertTrue(map.getPolylines().isEmpty());
		TextView countdown = (TextView) tracking.findViewById(R.id.textView_timeout);
		waitUntil("the countdown", () -> countdown.getText().toString().matches("Refresh in 1[0-4] s"));

		// the refresh sends CR; the stand-in's moving car answers it with a new fix, read on the next refresh
		click(tracking, R.id.button_refresh);
		waitUntil("the refresh", () -> true);
		Thread.sleep(2000);
		click(tracking, R.id.button_refresh);
		waitUntil("the new fix", () -> !car.getPosition().equals(CAR_1));
		assertEquals(1, map.getMarkers().size());
		Polyline trail = map.getPolylines().get(0);
		assertEquals(Color.rgb(8, 30, 141), trail.getColor());
		assertEquals(Arrays.asList(car.getPosition(), CAR_1), trail.getPoints());
	}

	@Test
	public void thePhonesFixGivesTheDistanceAndTheCameraModes() {
		DeviceTrackingG tracking = logInAsUser();
		GoogleMap map = map(tracking);
		car(map);
		assertEquals(View.GONE, tracking.findViewById(R.id.linearLayout_distance).getVisibility());

		Location phone = new Location("gps");
		phone.setLatitude(22.541204);
		phone.setLongitude(114.093115);
		map.getOnMyLocationChangeListener().onMyLocationChange(phone);
		LatLng person = new LatLng(22.541204, 114.093115);
		assertEquals("Distance to the device: 1km", text(tracking, R.id.textView_distance));
		assertEquals(Arrays.asList(CAR_1, person), map.getPolylines().get(0).getPoints());

		click(tracking, R.id.button_location);
		assertEquals(person, map.getCameraPosition().target);
		click(tracking, R.id.button_location);
		assertEquals(CAR_1, map.getCameraPosition().target);
		click(tracking, R.id.button_location);
		assertEquals(22.541204, map.getCameraPosition().target.latitude, 1e-9);
		assertEquals(114.088115, map.getCameraPosition().target.longitude, 1e-9);

		click(tracking, R.id.checkBox_maptype);
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
	}

	@Test
	public void monitoringDrawsEachDeviceOfTheUserAndStepsThroughThem() {
		click(logInAsUser(), R.id.button_MENUG);
		Main main = waitForScreen(Main.class);
		MonitoringG monitoring = (MonitoringG) tab(main, "tab_monitoring");
		GoogleMap map = map(monitoring);
		waitUntil("the markers", () -> map.getMarkers().size() == 3);
		assertEquals(Arrays.asList("34", "35", "36"), map.getMarkers().stream().map(Marker::getSnippet).toList());
		assertEquals(CAR_1, map.getMarkers().get(0).getPosition());
		assertEquals(VAN_2, map.getMarkers().get(1).getPosition());
		assertTrue(map.getMarkers().get(2).getTitle(), map.getMarkers().get(2).getTitle().startsWith("Truck 3 LBS Offline \n"));

		// phone, then one device after the other
		click(monitoring, R.id.button_location);
		click(monitoring, R.id.button_location);
		assertEquals(34, AppData.GetInstance(monitoring).getSelectedDevice());
		click(monitoring, R.id.button_location);
		assertEquals(35, AppData.GetInstance(monitoring).getSelectedDevice());
		assertEquals("Van 2", AppData.GetInstance(monitoring).getSelectedDeviceName());
		assertEquals("0-0-1-1", AppData.GetInstance(monitoring).getCommand());
		assertEquals(VAN_2, map.getCameraPosition().target);
		assertSame(map.getMarkers().get(1), map.getInfoWindowMarker());
		assertEquals(View.VISIBLE, monitoring.findViewById(R.id.linearLayout_address).getVisibility());
		assertTrue(text(monitoring, R.id.textView_address).startsWith("Van 2:"));
	}
}
