/*
 * Shows one tracked device and the phone's own position on a Google map and refreshes the device
 * position on a countdown. onResume sets up the map and starts a worker thread that posts a tick
 * to mhandler every second. When the countdown reaches zero, GetData requests the device's
 * position. onWebServiceReceive parses the reply into location and posts refreshhandler, which
 * redraws the marker, lines, distance and address on the UI thread. Phone fixes arrive through two
 * listener callbacks and feed the same location_person field. location_type records whether the
 * camera is free, following the phone or following the device.
 */
package com.fw.mongoose4g.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.fw.mongoose4g.R;
import com.fw.mongoose4g.model.Location;
import com.fw.mongoose4g.util.AppData;
import com.fw.mongoose4g.util.CaseData;
import com.fw.mongoose4g.util.WebService;
import com.fw.mongoose4g.work.Notice;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceTrackingG extends Activity implements WebService.WebServiceListener,GoogleMap.OnMyLocationChangeListener,GoogleMap.OnCameraChangeListener,LocationListener{
	private int deviceId=0;
	/**
	 * Number of one-second ticks between position requests. With 15, a request is sent on every
	 * fifteenth tick.
	 */
	private int cutdowntime =15;
	private int cutdown=15;
	private View markerView;
	private Marker markerCar;

	/**
	 * Makes the first device fix fit both points on screen. Later fixes leave the camera alone
	 * unless the device is being followed.
	 */
	boolean isFirst =true;
	private LatLng location_device;
	private LatLng location_person;
	/**
	 * Previous device point, used as the start of the next trail segment in drawTracking.
	 */
	private LatLng olocation_device;
	private Location location;
	private Thread getThread=null;
	/**
	 * Camera mode: 0 lets the user pan and fits both points, 1 follows the phone, 2 follows the
	 * device. onCameraChange enforces modes 1 and 2.
	 */
	private int location_type=0;
	Button button_location;
	private TextView textview_address;
	private TextView textView_timeout;


	private GoogleMap mMap;
	private Polyline thePolyline;
	/**
	 * Handlers made with the no-argument constructor bind to the thread that builds the activity,
	 * so ticks posted from the worker thread run on the UI thread. Each tick lowers the countdown
	 * by one and fetches data when it hits zero. For example, 15 goes to 0 after fifteen ticks,
	 * then GetData runs and the countdown resets to 15.
	 */
	private Handler mhandler=new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				cutdown-=1;
				if(cutdown<=0){
					GetData();
					cutdown=cutdowntime;
				}

				// Puts the seconds left into the refresh_timeout string at its "#n" placeholder.
				textView_timeout.setText(getResources().getString(R.string.refresh_timeout).replace("#n", String.valueOf(cutdown)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	private boolean firstLoad=true;
	private boolean getAddressFistLoad=true;
	/**
	 * Receives the address text from the geocoding thread, so the TextView is only touched on the
	 * UI thread.
	 */
	private Handler addressHandler=new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				textview_address.setText(AppData.GetInstance(DeviceTrackingG.this).getSelectedDeviceName()+":"+msg.obj);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Redraws everything from the parsed location. It is posted after every web service reply,
	 * whatever the request code.
	 */
	private Handler refreshhandler=new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				// GetAddress returns at once if the point is unchanged, so the geocoder runs only
				// when the device moves.
				GetAddress(location.lat, location.lng);

				location_device=new LatLng(location.lat, location.lng);
				// On the first fix the previous point equals the current one, so drawTracking
				// draws nothing until the device moves.
				if(olocation_device==null){
					olocation_device=new LatLng(location.lat, location.lng);
				}
				// The icon depends on heading and status. course arrives as a string and is parsed
				// here, so a non-numeric course throws and the catch below skips the redraw.
				Drawable d=getResources().getDrawable(CaseData.returnIconInt(Integer.parseInt(location.course), location.intStatus));
				// A new marker view is inflated on each refresh so the bitmap reflects the current
				// icon and name.
				markerView=getLayoutInflater().inflate(R.layout.map_item_g, null);
				TextView textView_map_item=(TextView)markerView.findViewById(R.id.textView_map_item);
				ImageView imageView_map_item=(ImageView)markerView.findViewById(R.id.imageView_map_item);
				imageView_map_item.setImageDrawable(d);
				textView_map_item.setText(location.name);
				String status="";
				String gpstype="";
				String timestamp="";
				// Status codes 0 to 4 map to labels, each followed by the optional detail text.
				// Any other code leaves status empty.
				switch (location.intStatus) {
					case 0:
						status=getResources().getString(R.string.notenabled)+" "+location.strStatus;
						break;
					case 1:
						status=getResources().getString(R.string.movement)+" "+location.strStatus;
						break;
					case 2:
						status=getResources().getString(R.string.stationary)+" "+location.strStatus;
						break;
					case 3:
						status=getResources().getString(R.string.offline)+" "+location.strStatus;
						break;
					case 4:
						status=getResources().getString(R.string.arrears)+" "+location.strStatus;
						break;
				}
				// Position source: 0 is LBS, 1 is GPS, 2 is WIFI. Other values give an empty
				// source label.
				switch (location.isGPS) {
					case 0:
						gpstype="LBS";
						break;
					case 1:
						gpstype="GPS";
						break;
					case 2:
						gpstype="WIFI";
						break;
				}
				// The info window shows this title through CustomInfoWindowAdapter. Its lines are
				// name, source and status, then time, then speed and heading.
				String title=location.name + " " + gpstype + " " + status + "\n" + location.time + "\n" + getResources().getString(R.string.speed) + ":" + location.speed
						+ "Km/h  " + getResources().getString(R.string.course) + ":" + getResources().getString(CaseData.returnCourse(Integer.parseInt(location.course)));
				if(location.isStop){
					// Example: "1500" gives 1500/60/24 = 1 day, 1500/60%24 = 1 hour and 1500%60 =
					// 0 minutes. The hour part is still shown when it is 0 but the day part is
					// not.
					if(location.StopTime!= null && location.StopTime.length()>0){
						// StopTime is in minutes: split into days, hours and minutes
						timestamp=getResources().getString(R.string.parkingTime)
								+":"+(Integer.parseInt(location.StopTime)/60/24>0?(Integer.parseInt(location.StopTime)/60/24+getResources().getString(R.string.day)):"")
								+(Integer.parseInt(location.StopTime)/60%24>0||Integer.parseInt(location.StopTime)/60/24>0?(Integer.parseInt(location.StopTime)/60%24+getResources().getString(R.string.hour)):"")+Integer.parseInt(location.StopTime)%60
								+getResources().getString(R.string.minute);
						title = title + "\n" +timestamp;
					}
				}
				// An existing marker is updated in place, so only one device marker ever exists.
				if(markerCar!=null){
					markerCar.setPosition(location_device);
					markerCar.setIcon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(markerView)));
					markerCar.setTitle(title);
				}else{
					// The horizontal anchor is half the icon width over the full bitmap width,
					// which centres the point under the icon, not under the bitmap. For example, a
					// 40 px icon in a 200 px bitmap gives 0.1. The vertical anchor is the middle.
					markerCar = mMap.addMarker(new MarkerOptions()
							.position(location_device)
							.title(title)
							.icon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(markerView)))
							.anchor((float) d.getIntrinsicWidth()/2/convertViewToBitmap(markerView).getWidth(), 0.5f)
							.infoWindowAnchor((float) d.getIntrinsicWidth()/2/convertViewToBitmap(markerView).getWidth(), 0));
				}
				// These run after location_device is updated, so the lines and distance use the
				// new point.
				drawLine();
				drawTracking();
				setDistance();
				Log.e("print","------refresh"+location_person);

				// Following the device recentres the camera on every refresh. Otherwise only the
				// first refresh fits both points.
				if(location_type==2){
					mMap.moveCamera(CameraUpdateFactory.newLatLng(location_device));
				}else{
					if(isFirst){
						isFirst=false;
						showAll();
					}
				}
				// The info window is reopened after each update so the new title is shown.
				markerCar.showInfoWindow();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private String phonen,sn,Model;
	private String name;
	private int model;
	private int SelectedDevice;
	private LinearLayout linearLayout_LISTG;
	/**
	 * Wires the buttons and asks for the device details with request code 100. Map setup and
	 * polling begin in onResume, not here.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.devicetrackingg);
		// Back returns to Main or Home1 depending on login type. The menu button below does the
		// same, and the list button opens DeviceList for login type 0.
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if(AppData.GetInstance(DeviceTrackingG.this).getLoginType()==0)
				{
					Intent intent=new Intent();
					intent.setClass(DeviceTrackingG.this, Main.class);
					startActivity(intent);
					finish();

				}else{
					Intent intent=new Intent();
					intent.setClass(DeviceTrackingG.this, Home1.class);
					startActivity(intent);
					finish();
				}
			}
		});
		// Sends a command first. Then, by setting the countdown to 1, the next tick drops it to 0,
		// so the tracking request runs at once instead of after up to 15 seconds.
		findViewById(R.id.button_refresh).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				firstLoad=true;
				getAddressFistLoad=true;
				cutdown=1;
				shandler.sendEmptyMessage(0);
				mhandler.sendEmptyMessage(0);
			}
		});
		findViewById(R.id.button_MENUG).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if(AppData.GetInstance(DeviceTrackingG.this).getLoginType()==0)
				{
					Intent intent=new Intent();
					intent.setClass(DeviceTrackingG.this, Main.class);
					startActivity(intent);
					finish();

				}else{
					Intent intent=new Intent();
					intent.setClass(DeviceTrackingG.this, Home1.class);
					startActivity(intent);
					finish();
				}


			}
		});

		// The device list entry is offered only for login type 0.
		if(AppData.GetInstance(this).getLoginType() == 0)
		{
			findViewById(R.id.linearLayout_LISTG).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.linearLayout_LISTG).setVisibility(View.GONE);
		}
		findViewById(R.id.button_LISTG).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if(AppData.GetInstance(DeviceTrackingG.this).getLoginType()==0)
				{
					Intent intent=new Intent();
					intent.putExtra("Main", false);
					intent.setClass(DeviceTrackingG.this, DeviceList.class);
					startActivity(intent);
					finish();

				}else{
					Intent intent=new Intent();
					intent.setClass(DeviceTrackingG.this, Home1.class);
					startActivity(intent);
					finish();
				}


			}
		});


		textview_address=(TextView)findViewById(R.id.textView_address);
		textview_address.setText(AppData.GetInstance(this).getSelectedDeviceName()+":"+getResources().getString(R.string.loading));

		textView_timeout=(TextView)findViewById(R.id.textView_timeout);
		setDistance();
		button_location=(Button)findViewById(R.id.button_location);
		// Each press moves to the next camera mode, 0 to 1 to 2 and back to 0. Scrolling is
		// disabled while following. From mode 1, if no device position has been parsed yet, it
		// goes straight back to mode 0 and fits the view.
		button_location.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(location_type==0){
					location_type=1;
					button_location.setBackgroundResource(R.drawable.location_person);
					mMap.getUiSettings().setScrollGesturesEnabled(false);
					if(location_person!=null)
						mMap.moveCamera(CameraUpdateFactory.newLatLng(location_person));
				}else if(location_type==1){
					if(location!=null){
						location_type=2;
						if(location_device!=null)
							mMap.moveCamera(CameraUpdateFactory.newLatLng(location_device));
						mMap.getUiSettings().setScrollGesturesEnabled(false);
						location_type=2;
						button_location.setBackgroundResource(R.drawable.location_car);
					}else{
						location_type=0;
						button_location.setBackgroundResource(R.drawable.location_normal);
						mMap.getUiSettings().setScrollGesturesEnabled(true);
						showAll();
					}
				}else{
					location_type=0;
					button_location.setBackgroundResource(R.drawable.location_normal);
					mMap.getUiSettings().setScrollGesturesEnabled(true);
					showAll();
				}
			}
		});

		((CheckBox)findViewById(R.id.checkBox_maptype)).setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checked shows satellite imagery, unchecked shows the normal map.
				if(((CheckBox)findViewById(R.id.checkBox_maptype)).isChecked()){
					mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				}else{
					mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				}
			}
		});

		// The directions button is hidden when the stored map type is 1.
		if(AppData.GetInstance(this).getMapType()==1)
		findViewById(R.id.button_carandperson).setVisibility(View.GONE);
		findViewById(R.id.button_carandperson).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					if(location_person!=null&&location_device!=null){
						// Builds a driving-directions intent from the phone's position to the
						// device, labelled with the device name. It only does so when both points
						// are known.
						Intent intent = Intent.getIntent("intent://map/direction?origin=latlng:"
								+ location_person.latitude + "," + location_person.longitude
								+ "&destination=latlng:" + location_device.latitude + ","+location_device.longitude +"|name:"+AppData.GetInstance(DeviceTrackingG.this).getSelectedDeviceName()
								+ "&mode=driving&src=Fw|GPS#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");
						// The intent is started only when that package looks installed. Otherwise
						// the press does nothing.
						if(isInstallByread("com.baidu.BaiduMap")){
							startActivity(intent);
						}
					}

				}  catch (URISyntaxException e) {
					e.printStackTrace();
				}
			}
		});
		// Request code 100 routes the reply to the branch of onWebServiceReceive that stores the
		// device's phone, model, serial number and name in AppData.
		WebService ws=new WebService(this, 100, (String) getResources().getText(R.string.loading), "GetDeviceDetail");
		HashMap<String, Object> post=new HashMap<String, Object>();
		post.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		post.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		ws.addWebServiceListener(this);
		ws.SyncGet(post);
		Notice.GetInstance(this).start();
	}
	/**
	 * Treats a package as installed when its data directory exists on the file system.
	 */
	private boolean isInstallByread(String packageName) {
		return new File("/data/data/" + packageName).exists();
	}
	/**
	 * Creates a fresh polling thread on each call, because a Java Thread can be started only once
	 * and onPause interrupts the previous one. On the first call the map loads asynchronously, and
	 * polling starts only in onMapReady, so GetData never runs before mMap is set.
	 */
	private void setUpMapIfNeeded() {
		getThread=new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					while(true){
						mhandler.sendEmptyMessage(0);
						// An interrupt from onPause wakes this sleep with InterruptedException,
						// which leaves the loop and ends the thread.
						Thread.sleep(1000);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		if (mMap == null) {
			MapFragment mapFragment = (MapFragment) getFragmentManager()
				.findFragmentById(R.id.map);
			mapFragment.getMapAsync(new OnMapReadyCallback() {

				@Override
				public void onMapReady(GoogleMap googleMap) {
					mMap=googleMap;
					if(mMap!=null){
						setUpMap();
						GetData();
						getThread.start();
					}
				}
			});
		}else{
			// onPause turned the location layer off
			if (ActivityCompat.checkSelfPermission(DeviceTrackingG.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ActivityCompat.checkSelfPermission(DeviceTrackingG.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				mMap.setMyLocationEnabled(true);
			GetData();
			getThread.start();
		}
	}

	@SuppressWarnings("deprecation")
	private void setUpMap() {
		try {
			// The custom adapter supplies the info window view that shows the marker title.
			mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
			mMap.setOnMyLocationChangeListener(this);
			mMap.setOnCameraChangeListener(this);
			mMap.getUiSettings().setMyLocationButtonEnabled(false);
			mMap.getUiSettings().setZoomControlsEnabled(true);

			// The request is made when both location permissions are denied. Otherwise the
			// location layer is enabled, and updates come from the best enabled provider every 20
			// s with no minimum distance.
			if (ActivityCompat.checkSelfPermission(DeviceTrackingG.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(DeviceTrackingG.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

				ActivityCompat.requestPermissions(DeviceTrackingG.this,
					new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS},
					1);
			} else {
				mMap.setMyLocationEnabled(true);
				LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				locationManager.requestLocationUpdates(locationManager.getBestProvider(new Criteria(), true), 20 * 1000, 0, this);


			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showAll(){
		// bounds cannot be built without at least one point
		if(location_person==null&&location_device==null)
			return;
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		if(location_person!=null)
			builder.include(location_person);
		if(location_device!=null)
			builder.include(location_device);
		// The 50 is padding in pixels around the bounds. With a single point the bounds have zero
		// size, and the camera centres on that point.
		mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));
	}
	/**
	 * Shows the straight-line distance from phone to device, in metres under 1000 and in whole
	 * kilometres above. For example, 999.7 shows "999m" and 1500 shows "1km", since the casts
	 * truncate.
	 */
	private void setDistance()
	{
		// A phone fix with a coordinate of 0 or -1 hides the distance row, as does a missing
		// point.
		if(location_device==null||location_person==null||location_person.latitude==0||location_person.longitude==0||location_person.latitude==-1||location_person.longitude==-1){
			findViewById(R.id.linearLayout_distance).setVisibility(View.GONE);
		}else{
			findViewById(R.id.linearLayout_distance).setVisibility(View.VISIBLE);
			double distance=Distance(location_device.latitude, location_device.longitude, location_person.latitude,location_person.longitude);
			if(distance<1000)
				((TextView)findViewById(R.id.textView_distance)).setText(getResources().getString(R.string.distance_between_you_and_car)+" "+(int)distance + "m");
			else
				((TextView)findViewById(R.id.textView_distance)).setText(getResources().getString(R.string.distance_between_you_and_car)+" "+(int)(distance/1000) + "km");
		}
	}

	// Haversine distance in meters
	public static double Distance(double lat1, double lng1, double lat2,double lng2) {
		double radLat1 = lat1 * Math.PI / 180;
		double radLat2 = lat2 * Math.PI / 180;
		double a = Math.sin((radLat1 - radLat2) / 2);
		double b = Math.sin((lng1 - lng2) * Math.PI / 180 / 2);
		// Uses the equatorial radius of 6378137 m. For example, one degree of latitude along a
		// meridian gives 2 × 6378137 × asin(sin(π/360)), about 111319 m.
		return 2 * 6378137.0 * Math.asin(Math.sqrt(a * a + Math.cos(radLat1) * Math.cos(radLat2) * b * b));
	}
	/**
	 * Request code 0 makes onWebServiceReceive parse the tracking reply into location. deviceId is
	 * read from AppData in onResume, before this runs.
	 */
	private void GetData(){
		WebService ws=new WebService(this, 0, (String) getResources().getText(R.string.loading), "GetTracking");
		HashMap<String, Object> post=new HashMap<String, Object>();
		post.put("DeviceID", deviceId);
		post.put("Model", 0);
		post.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		post.put("MapType", "Google");
		post.put("Language", getResources().getConfiguration().locale.getLanguage());
		ws.addWebServiceListener(this);
		ws.SyncGet(post);
		firstLoad=false;
	}

	/**
	 * Last point sent to the geocoder, used to skip repeat lookups for an unchanged position.
	 */
	private double alat=0,alng=0;
	private void GetAddress(double lat,double lng){
		if(alat!=lat||alng!=lng){
			alat=lat;
			alng=lng;
			// The loading text is shown only on the first lookup or after a manual refresh, so
			// later moves keep the old address until the new one arrives.
			if(getAddressFistLoad)
				textview_address.setText(AppData.GetInstance(this).getSelectedDeviceName()+":"+getResources().getString(R.string.loading));
			// Geocoder lookups block, so they run on a separate thread and hand the result to
			// addressHandler.
			new Thread(new Runnable() {

					  @Override
					  public void run() {
						  Geocoder geocoder = new Geocoder(DeviceTrackingG.this);
						  try {
								// Up to five results are asked for, but only the first address
								// line is shown. An empty result or an IOException leaves the old
								// text.
								List<Address> addresses = geocoder.getFromLocation(lat,lng, 5);
								if(addresses!=null&&addresses.size()>0){
									android.os.Message msg=new android.os.Message();
									msg.obj=addresses.get(0).getAddressLine(0);
									addressHandler.sendMessage(msg);
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
					  }
				  }).start();
			getAddressFistLoad=false;
		}
	}
	/**
	 * Returning a non-null view from getInfoWindow replaces the whole default info window frame.
	 * The same inflated view is reused for every marker.
	 */
	class CustomInfoWindowAdapter implements
		GoogleMap.InfoWindowAdapter {
		private final View mWindow = getLayoutInflater().inflate(
			R.layout.pop_view, null);

		CustomInfoWindowAdapter() {

		}

		@Override
		public View getInfoWindow(Marker marker) {
			render(marker, mWindow);
			return mWindow;
		}

		@Override
		public View getInfoContents(Marker marker) {
			render(marker, mWindow);
			return mWindow;
		}

		private void render(Marker marker, View view) {
			TextView textView = (TextView)view.findViewById(R.id.textcache);
			textView.setText(marker.getTitle());
		}
	 }
	@Override
	protected void onPause() {
		// Stops polling and the map's location layer while the screen is hidden. setUpMapIfNeeded
		// turns both back on in onResume.
		try {
			super.onPause();
			if(getThread!=null)
				getThread.interrupt();
			if (ActivityCompat.checkSelfPermission(DeviceTrackingG.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ActivityCompat.checkSelfPermission(DeviceTrackingG.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

				mMap.setMyLocationEnabled(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Location manager updates were registered with this activity as listener, so they are removed
	 * here to stop callbacks after destruction.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
	}
	/**
	 * Reloads the selected device before setUpMapIfNeeded fetches data, and restarts the full
	 * countdown.
	 */
	@Override
	protected void onResume() {
		try {
			super.onResume();
			deviceId=AppData.GetInstance(this).getSelectedDevice();
			cutdown=cutdowntime;
			setUpMapIfNeeded();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Ignores the request code and the result array and checks the permissions directly. If either
	 * location permission is granted, it starts the same location updates as setUpMap: the best
	 * enabled provider, every 20 s.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult) {
		try {
			super.onRequestPermissionsResult(requestCode, permissions, grantResult);

			if (ActivityCompat.checkSelfPermission(DeviceTrackingG.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ActivityCompat.checkSelfPermission(DeviceTrackingG.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				mMap.setMyLocationEnabled(true);
				LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				locationManager.requestLocationUpdates(locationManager.getBestProvider(new Criteria(), true), 20 * 1000, 0, this);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}

	}
	/**
	 * Handles every reply: code 0 is tracking, code 100 is device detail and code 101 is the
	 * command reply, which matches neither branch. A state of 0 means success. After a successful
	 * tracking reply, location is replaced, and refreshhandler is posted in all cases that parse
	 * as JSON.
	 */
	@Override
	public void onWebServiceReceive(String method, int what, String result) {

		try {
			JSONObject o=new JSONObject(result);
			int state=o.getInt("state");

			if(what==0){
				if(state==0){
					location=new Location();
					location.deviceid=AppData.GetInstance(this).getSelectedDevice();
					location.name=AppData.GetInstance(this).getSelectedDeviceName();
					location.time=o.getString("positionTime");
					location.lng = Double.parseDouble(o.getString("lng"));
					location.lat = Double.parseDouble(o.getString("lat"));
					location.course=o.getString("course");
					location.speed=Double.parseDouble(o.getString("speed"));
					location.isStop=o.getInt("isStop")==1?true:false;
					// stm may be absent. The empty catch leaves StopTime null, and the refresh
					// then omits the parking line.
					try {
						location.StopTime=o.getString("stm");
					} catch (Exception e) {
					}
					location.isGPS = o.getInt("isGPS");
					location.strStatus="";
					// A status such as "2-abc" gives code 2 and detail "abc". A status such as "3"
					// has no dash and is read as an int.
					if(o.getString("status").indexOf("-")>=0){
						String[] status=o.getString("status").split("-");
						location.intStatus=Integer.parseInt(status[0]);
						if(status.length>1){
							location.strStatus=status[1];
						}
					}else{
						location.intStatus=o.getInt("status");
					}
				}
			}else if(what==100){
				if(state == 0)
				{
					phonen=o.getString("phone");
					Model=o.getString("model");
					sn=o.getString("sn");
					model =Integer.valueOf(o.getString("model"));
					SelectedDevice=Integer.valueOf(o.getString("id"));
					name=o.getString("name");
					AppData.GetInstance(this).setSelectedDevice(SelectedDevice);
					AppData.GetInstance(this).setSelectedDeviceName(name);
					AppData.GetInstance(this).setModel(Model, SelectedDevice);
					AppData.GetInstance(this).setSN(sn, SelectedDevice);
					AppData.GetInstance(this).setphoneN(phonen, SelectedDevice);

				}else
				{
					Toast.makeText(this, R.string.getdataerror, Toast.LENGTH_SHORT).show();
				}
			}

			refreshhandler.sendEmptyMessage(0);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Measures the view at its natural size, lays it out at that size and returns the view's
	 * drawing cache as the bitmap.
	 */
	public static Bitmap convertViewToBitmap(View view){
	        view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
	        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
	        view.buildDrawingCache();

	        return view.getDrawingCache();
	 }
	/**
	 * Back goes to Main or Home1, depending on login type. Only back is consumed here; other keys
	 * go on to the system.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
			&& event.getRepeatCount() == 0) {
			if(AppData.GetInstance(this).getLoginType()==0)
			{
				Intent intent=new Intent();
				intent.setClass(this, Main.class);
				startActivity(intent);
				finish();

			}else{
				Intent intent=new Intent();
				intent.setClass(this, Home1.class);
				startActivity(intent);
				finish();
			}
		}
		// A repeated back event returns true without navigating, so holding the key does not open
		// several screens.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	/**
	 * Gets phone fixes from the map's location layer. The first fix also fits both points. The
	 * next method handles the location manager's fixes the same way.
	 */
	@Override
	public void onMyLocationChange(android.location.Location location) {
		if(location_person==null) {
			location_person = new LatLng(location.getLatitude(), location.getLongitude());
			showAll();
		}
		location_person=new LatLng(location.getLatitude(), location.getLongitude());
		Log.e("print","--onMyLocationChange--"+location_person);
		// In mode 1 the camera follows each new phone fix.
		if(location_type==1){
			mMap.moveCamera(CameraUpdateFactory.newLatLng(location_person));
		}
		drawLine();
		setDistance();
	}
	@Override
	public void onLocationChanged(android.location.Location location) {
		if(location_person==null) {
			location_person = new LatLng(location.getLatitude(), location.getLongitude());
			showAll();
		}
		location_person=new LatLng(location.getLatitude(), location.getLongitude());
		Log.e("print","--onLocationChanged--"+location_person);
		if(location_type==1){
			mMap.moveCamera(CameraUpdateFactory.newLatLng(location_person));
		}
		drawLine();
		setDistance();

	}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}
	@Override
	public void onProviderEnabled(String provider) {

	}
	@Override
	public void onProviderDisabled(String provider) {
	}
	/**
	 * Pulls the camera back whenever it drifts from the followed point. The exact equality test
	 * means any pan or zoom target change is undone in modes 1 and 2.
	 */
	@Override
	public void onCameraChange(CameraPosition position) {
		if(location_type==1 && location_person!= null ){
			if(position.target.latitude!=location_person.latitude || position.target.longitude!=location_person.longitude){
				mMap.moveCamera(CameraUpdateFactory.newLatLng(location_person));
			}
		}else if(location_type==2 && location_device!=null){
			if(position.target.latitude!=location_device.latitude || position.target.longitude!=location_device.longitude){
				mMap.moveCamera(CameraUpdateFactory.newLatLng(location_device));
			}
		}
		if(markerCar!=null){
			markerCar.showInfoWindow();
		}
	}
	/**
	 * Removes the previous connecting line before adding the new one, so only one green line joins
	 * device and phone.
	 */
	public void drawLine(){
		if(location_device!=null&&location_person!=null){
			if(thePolyline!=null) {
				thePolyline.remove();
			}
			int color = Color.rgb(0, 255, 51);
			PolylineOptions rectOptions = new PolylineOptions()
				.add(location_device)
				.add(location_person);
			thePolyline=mMap.addPolyline(rectOptions.color(color).width(5));
		}
	}
	/**
	 * Trail segments are added and never removed, so they build up into a path. A segment is added
	 * only when both latitude and longitude differ from the previous point.
	 */
	public void drawTracking(){
		if(location_device!=null&&olocation_device!=null){
			if(olocation_device.latitude!=location_device.latitude&&olocation_device.longitude!=location_device.longitude){
				int color = Color.rgb(8, 30, 141);
				PolylineOptions rectOptions = new PolylineOptions()
					.add(location_device)
					.add(olocation_device);
				mMap.addPolyline(rectOptions.color(color).width(5));
				// The current fix becomes the start of the next segment.
				olocation_device=new LatLng(location.lat,location.lng);
			}
		}
	}
	/**
	 * Posting here sends the command on the UI thread. The refresh button uses it before forcing a
	 * tracking request.
	 */
	private Handler shandler=new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				sendCommand();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Request code 101 sends command type "CR" for the selected device with empty serial number
	 * and parameter.
	 */
	private void sendCommand(){
		WebService ws=new WebService(this, 101, true, "SendCommandByAPP");
		HashMap<String, Object> post=new HashMap<String, Object>();
		post.put("SN", "");
		post.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		post.put("CommandType", "CR");
		post.put("Model", "0");
		post.put("Paramter", "");
		ws.addWebServiceListener(this);
		ws.SyncGet(post);
	}
}
