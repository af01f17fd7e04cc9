/*
 * Lets the user place or edit a circular geofence for the selected device on a Google map, then
 * sends it to the server. The centre is whatever point sits under the middle of the map, where a
 * RingView overlay is drawn, and the radius comes from a seek bar in 100 m steps. onCreate starts
 * up to two web requests. One fetches the device's latest position, which becomes a car marker
 * through refreshhandler. The other, in edit mode, fetches the geofence detail.
 * onWebServiceReceive routes each reply by its flag. setRadius keeps the ring's pixel size matched
 * to the radius in metres whenever the zoom or the seek bar changes.
 */
package com.fw.mongoose4g.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.fw.mongoose4g.R;
import com.fw.mongoose4g.model.Location;
import com.fw.mongoose4g.model.RingView;
import com.fw.mongoose4g.util.AppData;
import com.fw.mongoose4g.util.CaseData;
import com.fw.mongoose4g.util.WebService;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.LatLngBounds.Builder;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Position fixes reach location_person from two sources: the map's my-location layer and the
 * platform LocationManager updates registered in setUpMap.
 */
public class DeviceZonePointG extends Activity implements WebService.WebServiceListener,GoogleMap.OnMyLocationChangeListener,GoogleMap.OnCameraChangeListener,LocationListener{
	private EditText edtit_name;
	private TextView textView_Radius;
	private SeekBar seekBar_Radius;
	private Button button_back,button_save;
	Button button_save1;
	
	
	private RelativeLayout relativeLayout_map;
	private RingView ringView;
	
	private GoogleMap mMap;	
	private Marker markerCar;
	/**
	 * Last zoom level seen by setRadius or onCameraChange, so onCameraChange only resizes the ring
	 * when the zoom actually differs.
	 */
	private float zoom;
	
	Button button_location;
	private RelativeLayout rl_zone;
	/**
	 * Shared by setUpMap and refreshhandler: whichever of them does the first camera move clears
	 * it, so the other one skips its own initial move.
	 */
	private boolean isFirst=true;
	private Intent _intent;
	/**
	 * Stored geofence centre taken from the intent extras; a value of 0 is treated as "not given"
	 * by setUpMap and onMyLocationChange.
	 */
	private double lat, lng;
	/**
	 * location_device is the last tracked device position and location_person the latest phone
	 * fix; deviceLatlng and PLatLng are filled from the geofence detail reply.
	 */
	private LatLng location_device,location_person,deviceLatlng,PLatLng;
	private Location location;
	private int location_type=0;
	/**
	 * Stays 0 for a new geofence; in edit mode it is read from the "id" extra and sent with the
	 * detail request and with every save.
	 */
	private int GeofenceID;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.devicezonepointg);
		
		


		TextView textView_Title = (TextView) findViewById(R.id.textView_Title);
		edtit_name = (EditText) findViewById(R.id.editText_name);
		rl_zone=(RelativeLayout)findViewById(R.id.rl_zoneg);
		button_save1=(Button)findViewById(R.id.button_save1);
		
		_intent = getIntent();
		GeofenceID=0;
		// The "New" extra defaults to true here, so without it the screen opens in add mode.
		if (!_intent.getBooleanExtra("New", true)) {
			if(_intent.getStringExtra("lat")!=null&&_intent.getStringExtra("lat").length()>0){
				lat = Double.parseDouble(_intent.getStringExtra("lat"));
			}

			if(_intent.getStringExtra("lng")!=null&&_intent.getStringExtra("lng").length()>0){
				lng = Double.parseDouble(_intent.getStringExtra("lng"));
			}
			GeofenceID = _intent.getIntExtra("id", 0);
			Log.e("print","----ID--"+GeofenceID);
			edtit_name.setText(_intent.getStringExtra("name"));
			textView_Title.setText(getResources().getString(R.string.editelEctronic));
		
			// Flag 2 selects the geofence-detail branch of onWebServiceReceive for this request's
			// reply.
			WebService webService=new WebService(DeviceZonePointG.this,2, getString(R.string.loading),"GetGeofenceDetail");
			Map<String, Object> paras = new HashMap<String, Object>();
			paras.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
			paras.put("GeofenceID", GeofenceID);
			paras.put("MapType", "Google");
			// Both branches hide rl_zone and show button_save1, so button_save1 is the save button
			// the user sees in either mode.
			rl_zone.setVisibility(View.GONE);
			button_save1.setVisibility(View.VISIBLE);
			webService.addWebServiceListener(this);
			webService.SyncGet(paras);
			
			
		} else {
			edtit_name.setText(_intent.getStringExtra("name"));
			rl_zone.setVisibility(View.GONE);
			button_save1.setVisibility(View.VISIBLE);
			textView_Title.setText(getResources().getString(R.string.addElectronic));
		}
		textView_Radius = (TextView) findViewById(R.id.textView_radius);
		seekBar_Radius = (SeekBar) findViewById(R.id.seekBar_Radius);
		// Inverse of the progress-to-radius mapping used elsewhere, radius = (progress + 1) * 100.
		// For example, a radius extra of "500" gives 500 / 100 - 1 = 4, and progress 4 maps back
		// to 500 m.
		if(_intent.getStringExtra("radius")!=null&&_intent.getStringExtra("radius").length()>0){
			seekBar_Radius.setProgress((int)(Double.parseDouble(_intent.getStringExtra("radius"))/100-1));
		}
		
		button_back = (Button) findViewById(R.id.button_back);
		button_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Returns to the geofence list by starting DeviceZone afresh and closing this
				// screen, rather than only finishing.
				setResult(RESULT_CANCELED);
				Intent intent = new Intent();
				intent.setClass(DeviceZonePointG.this, DeviceZone.class);
				DeviceZonePointG.this.startActivityForResult(intent, 0);
				finish();
			}
		});
		button_save = (Button) findViewById(R.id.button_save);
		button_save.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(edtit_name.getText().toString().trim()==null||edtit_name.getText().toString().trim().length()==0){
					Toast.makeText(DeviceZonePointG.this, R.string.name_empty, Toast.LENGTH_SHORT).show();
					return;
				}
				// The geofence centre is the camera target, which is the map centre where the ring
				// is drawn. If mMap is still null, the call throws, the catch shows point_error
				// and nothing is sent.
				double lat=0;
				try{
					lat=mMap.getCameraPosition().target.latitude;
				}catch(Exception e){
					Toast.makeText(DeviceZonePointG.this, R.string.point_error, Toast.LENGTH_SHORT).show();
					return;
				}
				double lng=0;
				try{
					lng=mMap.getCameraPosition().target.longitude;
				}catch(Exception e){
					Toast.makeText(DeviceZonePointG.this, R.string.point_error, Toast.LENGTH_SHORT).show();
					return;
				}
				
				double radius=0;
				try{
					// Progress 0 gives 100 m; each further step adds 100 m.
					radius=(seekBar_Radius.getProgress()+1)*100;
					if(radius<100){
						Toast.makeText(DeviceZonePointG.this, R.string.radius_error_100, Toast.LENGTH_SHORT).show();
						return;
					}
				}catch(Exception e){
					Toast.makeText(DeviceZonePointG.this, R.string.radius_error, Toast.LENGTH_SHORT).show();
					return;
				}
				
				
				// Flag 0 routes the reply to the save branch of onWebServiceReceive, which checks
				// for a positive integer result.
				WebService webService=new WebService(DeviceZonePointG.this,0, true,"SaveGeofence");
				Map<String, Object> paras = new HashMap<String, Object>();
				// Login type 0 sends the stored user id; any other login type sends -1.
				if(AppData.GetInstance(DeviceZonePointG.this).getLoginType()==0){
					paras.put("UserID",AppData.GetInstance(DeviceZonePointG.this).getUserId());
				}else{
					paras.put("UserID",-1);
				}
				paras.put("DeviceID", AppData.GetInstance(DeviceZonePointG.this).getSelectedDevice());
				paras.put("GeofenceName", edtit_name.getText().toString().trim());
				paras.put("Lat", lat+"");
				paras.put("Lng", lng+"");
				paras.put("Radius", radius+"");
				// A GeofenceID of 0 is sent for a new geofence; otherwise the id of the one being
				// edited is sent.
				paras.put("GeofenceID",GeofenceID);
				paras.put("MapType", "Google");
				webService.addWebServiceListener(DeviceZonePointG.this);
				
				Log.e("print","---SAVE-"+paras);
				webService.SyncGet(paras);
			}
		});
		
		
		// Builds and sends the same SaveGeofence request as button_save, from the same inputs.
		button_save1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(edtit_name.getText().toString().trim()==null||edtit_name.getText().toString().trim().length()==0){
					Toast.makeText(DeviceZonePointG.this, R.string.name_empty, Toast.LENGTH_SHORT).show();
					return;
				}
				double lat=0;
				try{
					lat=mMap.getCameraPosition().target.latitude;
				}catch(Exception e){
					Toast.makeText(DeviceZonePointG.this, R.string.point_error, Toast.LENGTH_SHORT).show();
					return;
				}
				double lng=0;
				try{
					lng=mMap.getCameraPosition().target.longitude;
				}catch(Exception e){
					Toast.makeText(DeviceZonePointG.this, R.string.point_error, Toast.LENGTH_SHORT).show();
					return;
				}
				
				double radius=0;
				try{
					radius=(seekBar_Radius.getProgress()+1)*100;
					if(radius<100){
						Toast.makeText(DeviceZonePointG.this, R.string.radius_error_100, Toast.LENGTH_SHORT).show();
						return;
					}
				}catch(Exception e){
					Toast.makeText(DeviceZonePointG.this, R.string.radius_error, Toast.LENGTH_SHORT).show();
					return;
				}
				
				
				WebService webService=new WebService(DeviceZonePointG.this,0, true,"SaveGeofence");
				Map<String, Object> paras = new HashMap<String, Object>();
				if(AppData.GetInstance(DeviceZonePointG.this).getLoginType()==0){
					paras.put("UserID",AppData.GetInstance(DeviceZonePointG.this).getUserId());
				}else{
					paras.put("UserID",-1);
				}
				paras.put("DeviceID", AppData.GetInstance(DeviceZonePointG.this).getSelectedDevice());
				paras.put("GeofenceName", edtit_name.getText().toString().trim());
				paras.put("Lat", lat+"");
				paras.put("Lng", lng+"");
				paras.put("Radius", radius+"");
				paras.put("GeofenceID",GeofenceID);
				paras.put("MapType", "Google");
				webService.addWebServiceListener(DeviceZonePointG.this);
				
				Log.e("print","---SAVE-"+paras);
				webService.SyncGet(paras);
			}
		});
		
		// The ring overlay stays centred on the map layout; setRadius only changes its size and
		// margins, never its map position.
		ringView = new RingView(this);
		findViewById(R.id.button_increase).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The bounds checks keep the progress within 0 to max. setRadius is also called by
				// the seek bar listener when the progress changes.
				if (seekBar_Radius.getProgress() < seekBar_Radius.getMax()) {
					seekBar_Radius.setProgress(seekBar_Radius.getProgress() + 1);
					setRadius();
				}
			}
		});

		findViewById(R.id.button_reduce).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (seekBar_Radius.getProgress() > 0) {
					seekBar_Radius.setProgress(seekBar_Radius.getProgress() - 1);
					setRadius();
				}
			}
		});
		
		relativeLayout_map=(RelativeLayout)findViewById(R.id.relativeLayout_map);
		// Centres the ring in both directions so its middle coincides with the camera target that
		// the save buttons read.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

		relativeLayout_map.addView(ringView, params);

		findViewById(R.id.btn_watchlocat).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(location_device!=null){
					// Jumps to the last tracked device position at zoom 13; this does nothing
					// until a tracking reply has arrived.
					mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location_device, 13));
				}
			}
		});

		findViewById(R.id.btn_mlocat).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(location_person!=null){
					mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location_person, 13));
				}
			}
		});

		// Any progress change, whether from the user or from setProgress, redraws the radius label
		// and the ring.
		seekBar_Radius.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {	}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				setRadius();
			}
		});

		// Requested on every creation, in add and edit mode alike, so the device marker can be
		// shown.
		GetData();
	}
	
	
	/**
	 * getMapAsync delivers the map later, so mMap stays null until onMapReady runs setUpMap. On
	 * later calls, with the map present, only the my-location layer is turned back on, and only if
	 * either location permission is held.
	 */
	private void setUpMapIfNeeded() {
		if (mMap == null) {
			((MapFragment)getFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(GoogleMap googleMap) {
					mMap = googleMap;
					if (mMap != null) {
						setUpMap();
					}
				}
			});
		} else if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			mMap.setMyLocationEnabled(true);
		}
	}

	/**
	 * Registers this activity for position and camera callbacks, draws the first ring, centres on
	 * the stored point, then starts location tracking if permission allows.
	 */
	private void setUpMap() {
		mMap.setOnMyLocationChangeListener(this);
		mMap.setOnCameraChangeListener(this);
		mMap.getUiSettings().setMyLocationButtonEnabled(false);
		mMap.getUiSettings().setZoomControlsEnabled(true);
		
		setRadius();
		
		// Centres on the stored geofence point only when both coordinates are non-zero and no
		// earlier camera move has cleared isFirst.
		if(isFirst&&lat!=0&&lng!=0){
			isFirst=false;
			LatLng latLng=new LatLng(lat,lng);
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 13));
		}
		
		// Without either permission it asks for both under request code 1 and stops;
		// onRequestPermissionsResult then finishes the setup.
		if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,android.Manifest.permission.ACCESS_COARSE_LOCATION},
                    1);
            return;
        } else {
            mMap.setMyLocationEnabled(true);
            LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
            String bestProvider = locationManager.getBestProvider(new Criteria(), true);
            // The provider may update every 20 s, with no minimum distance between updates. With
            // every provider off there is none.
            if (bestProvider != null)
                locationManager.requestLocationUpdates(bestProvider, 20000, 0, this);
        }
	
	}

	/**
	 * Reads "New" with a default of false, so the camera only jumps to the device here when the
	 * extra is explicitly true and a device position is known.
	 */
	private void showAll(){
		if(_intent.getBooleanExtra("New", false)){
			if(location_device!=null){
				mMap.moveCamera(CameraUpdateFactory.newLatLng(location_device));
			}
		}
		
	}
	
	/**
	 * Rebuilds the radius label and ring size from the seek bar and the current zoom. It reads
	 * mMap, so before the map is ready it does nothing; setUpMap calls it once the map comes.
	 */
	private void setRadius() {
		if (mMap == null)
			return;
		// The zoom is stored first so that onCameraChange can tell whether a later camera change
		// altered it.
		zoom = mMap.getCameraPosition().zoom;
		int radius=(seekBar_Radius.getProgress()+1)*100;
		textView_Radius.setText(getResources().getString(R.string.radius) +" "+ radius + " m");
		
		// Projects the screen origin and the point (0, map width) into map coordinates; the ground
		// distance between them is used as the metres covered by one map width.
		LatLng leftLatLng = mMap.getProjection().fromScreenLocation(new Point(0, 0));
	    LatLng rightLatLng = mMap.getProjection().fromScreenLocation(new Point(0, relativeLayout_map.getWidth()));
	    double distance =Distance(leftLatLng.latitude, leftLatLng.longitude, rightLatLng.latitude, rightLatLng.longitude);
	    // The radius is converted into pixels: metres ÷ metres-per-width × pixels-per-width. For
	    // example, a 300 m radius with 2000 m across a 1000 px map gives 300 / 2000 × 1000 = 150
	    // px.
	    double convert=radius/distance * relativeLayout_map.getWidth();
		ringView.radius = convert;
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ringView.getLayoutParams();
		// The ring's box is twice the pixel radius; with 150 px that makes a 300 px square.
		params.width = (int) convert * 2;
		params.height = params.width;
		// The margins split the space left on each axis equally. A 1000 × 800 map with a 300 px
		// ring gets 350 px side margins and 250 px top and bottom margins.
		params.setMargins((relativeLayout_map.getWidth() - params.width) / 2, (relativeLayout_map.getHeight() - params.height) / 2,
				(relativeLayout_map.getWidth() - params.width) / 2, (relativeLayout_map.getHeight() - params.height) / 2);
	}
	/**
	 * Great-circle distance in metres between two latitude/longitude points given in degrees.
	 */
	public static double Distance(double lat1, double lng1, double lat2, double lng2){
		double EARTH_RADIUS = 6378137.0d;
		double radLat1 = (lat1 * Math.PI) / 180.0d;
		double radLat2 = (lat2 * Math.PI) / 180.0d;
		double a = radLat1 - radLat2;
		double b = (lng1 * Math.PI) / 180.0d - (lng2 * Math.PI) / 180.0d;
		// Haversine formula: s is the central angle in radians, and multiplying it by 6378137 m
		// turns it into metres. One degree of latitude gives π/180 × 6378137 ≈ 111319 m.
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
		s = s * EARTH_RADIUS;
		return s;
	}

	/**
	 * 获取设备最新位置
	 */
	private void GetData() {
		// Flag 1 routes the reply to the tracking branch of onWebServiceReceive, which fills
		// location and triggers refreshhandler.
		WebService webService=new WebService(DeviceZonePointG.this,1, (String)getResources().getText(R.string.loging),"GetTracking");
		Map<String, Object> paras = new HashMap<String, Object>();
		paras.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		paras.put("Model", 0);
		paras.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		paras.put("MapType", "Google");
		paras.put("Language", getResources().getConfiguration().locale.getLanguage());

		webService.addWebServiceListener(this);
		Log.e("print","---GetData-"+paras);
		webService.SyncGet(paras);
	}


	@Override
	protected void onPause() {
		// Turns the my-location layer off while paused. onResume sets the map up again only if
		// mMap is still null, and otherwise turns the layer back on.
		if (mMap != null) {
			mMap.setMyLocationEnabled(false);
		}
		super.onPause();
	}


	@Override
	protected void onResume() {
		super.onResume();
		setUpMapIfNeeded();
	}

	@Override
	protected void onDestroy() {
		// Stops the LocationManager updates registered with this activity as listener in setUpMap
		// or onRequestPermissionsResult.
		super.onDestroy();
		((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
	}



	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Both permissions were requested, so two results are expected; granting either one is
		// enough to enable the layer and request updates from the best enabled provider.
		if (grantResults.length > 1 && (grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
			mMap.setMyLocationEnabled(true);
			LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
			String bestProvider = locationManager.getBestProvider(new Criteria(), true);
			if (bestProvider != null)
				locationManager.requestLocationUpdates(bestProvider, 20000, 0, this);
		}
	}


	@Override
	public void onWebServiceReceive(String methodName,int flag, String result) {
		try {
			if(flag==0){//保存
				// The save reply is a plain integer; any value above 0 counts as success and
				// returns to DeviceZone with RESULT_OK, while 0 or below keeps the screen open
				// with a failure toast.
				if(Integer.parseInt(result)>0){
					Toast.makeText(DeviceZonePointG.this, R.string.saveSucess, Toast.LENGTH_SHORT).show();
					
					setResult(RESULT_OK);
					Intent intent = new Intent();
					intent.setClass(DeviceZonePointG.this, DeviceZone.class);
					DeviceZonePointG.this.startActivityForResult(intent, 0);
					finish();
				}else{
					Toast.makeText(DeviceZonePointG.this, R.string.savefailed, Toast.LENGTH_SHORT).show();
				}
			}else if(flag==1){
				Log.e("print","-----res---"+result);

				// The tracking reply is used only when state is 0. Even on other states the
				// handler is still signalled, and it then works with whatever location holds.
				JSONObject json = new JSONObject(result);
				if (json.getInt("state") == 0) {
					location = new Location();
					location.deviceid = AppData.GetInstance(this).getSelectedDevice();
					location.name = AppData.GetInstance(this).getSelectedDeviceName();
					location.time = json.getString("positionTime");
					location.lng = Double.parseDouble(json.getString("lng"));
					location.lat = Double.parseDouble(json.getString("lat"));
					location.course = json.getString("course");
					location.speed = Double.parseDouble(json.getString("speed"));
					location.isStop = json.getInt("isStop") == 1;
					location.strStatus = "";
					// A status containing "-" carries a number and a text part: for "3-abc",
					// intStatus becomes 3 and strStatus "abc". Otherwise the whole field is read
					// as an integer.
					if (json.getString("status").indexOf("-") >= 0) {
						String[] status = json.getString("status").split("-");
						location.intStatus = Integer.parseInt(status[0]);
						if (status.length > 1) {
							location.strStatus = status[1];
						}
					} else {
						location.intStatus = json.getInt("status");
					}
				}

				// 更新车子位置
				refreshhandler.sendEmptyMessage(0);
			}else if(flag==2){//获取围栏详情
				Log.e("print","-----GETGEO---"+result);
				JSONObject json=new JSONObject(result);
				// With state 0 the device and geofence points are built from the reply. Once the
				// map exists, the camera is moved to PLatLng, which puts that point under the
				// ring.
				if(json.getInt("state")==0){
					double lat1 = Double.parseDouble(json.getString("deviceLat"));
					double lng1 = Double.parseDouble(json.getString("deviceLng"));
					double lat2 = Double.parseDouble(json.getString("lng"));
					double lng2 = Double.parseDouble(json.getString("lat"));
					deviceLatlng=new LatLng(lng1, lat1);
					PLatLng=new LatLng(lng2, lat2);
					Builder builder = new LatLngBounds.Builder();
					builder.include(deviceLatlng);
					builder.include(PLatLng);
					// Before the map is ready setUpMap centres on the stored point from the extras.
					if (mMap != null)
						mMap.moveCamera(CameraUpdateFactory.newLatLng(PLatLng));
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();

		}

	}

	/**
	 * 刷新车子位置
	 */
	private Handler refreshhandler = new Handler() {
		@SuppressWarnings("deprecation")
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);

				// Runs on the thread that created the handler. It rebuilds the marker icon from
				// the map_item_g layout with the name and a course- and status-dependent drawable.
				// Any exception, such as mMap still being null, is caught and printed.
				location_device = new LatLng(location.lat, location.lng);
				Drawable drawable = DeviceZonePointG.this.getResources().getDrawable(
						CaseData.returnIconInt(Integer.parseInt(location.course), location.intStatus));
				View view = DeviceZonePointG.this.getLayoutInflater().inflate(R.layout.map_item_g, null);
				TextView textView = (TextView) view.findViewById(R.id.textView_map_item);
				ImageView imageView = (ImageView) view.findViewById(R.id.imageView_map_item);
				imageView.setImageDrawable(drawable);
				textView.setText(location.name);
				Bitmap bitmap = convertViewToBitmap(view);
				if (markerCar != null) {
					markerCar.setPosition(location_device);
					markerCar.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
				} else {
					// The horizontal anchor is half the drawable's width as a fraction of the
					// bitmap's width. For example, a 40 px drawable in a 120 px bitmap gives 20 /
					// 120 ≈ 0.17, with the anchor vertically centred at 0.5.
					markerCar = mMap.addMarker(new MarkerOptions().position(location_device).icon(BitmapDescriptorFactory.fromBitmap(bitmap))
							.anchor(((float) drawable.getIntrinsicWidth() / 2) / bitmap.getWidth(), 0.5f)
							.infoWindowAnchor(((float) drawable.getIntrinsicWidth() / 2) / bitmap.getWidth(), 0));
				}

				// The first tracking result clears isFirst, unless setUpMap already cleared it by
				// centring on a stored point.
				if (isFirst) {
					isFirst = false;
					showAll();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		};
	};
	
	
	/**
	 * 将view 转换成bitmap
	 */
	public static Bitmap convertViewToBitmap(View view) {
		// Measures the view with no size limit, lays it out at its natural size, and returns its
		// drawing cache as the bitmap.
		view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.buildDrawingCache();
		return view.getDrawingCache();
	}


	@Override
	public void onCameraChange(CameraPosition position) {

		// Pans keep the same zoom and so leave the ring alone; only a zoom change alters the
		// metres-per-pixel scale that setRadius uses.
		if (position.zoom != zoom) {
			zoom = position.zoom;
			setRadius();
		}

		if (location_type == 1&&location_person!=null) {
			if (Math.abs(position.target.latitude - location_person.latitude) > 0.005
					|| Math.abs(position.target.longitude - location_person.longitude) > 0.005) {
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location_person, position.zoom));
			}
		} else if (location_type == 2&&location_device!=null) {
			if (Math.abs(position.target.latitude - location_device.latitude) > 0.005
					|| Math.abs(position.target.longitude - location_device.longitude) > 0.005) {
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location_device, position.zoom));
			}
		}

	}


	@Override
	public void onMyLocationChange(android.location.Location location) {

		// A map fix triggers showAll only for the first fix, and only when no stored centre came
		// from the intent.
		if(location_person==null&&(lat==0||lng==0)){//仅首次定位时显示
			location_person=new LatLng(location.getLatitude(), location.getLongitude());
			showAll();
		}

		// Each fix replaces location_person, so btn_mlocat always jumps to the newest position.
		location_person=new LatLng(location.getLatitude(), location.getLongitude());
		if(location_type==1){
			mMap.moveCamera(CameraUpdateFactory.newLatLng(location_person));
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// On a press, the soft keyboard is hidden if the focused view is an EditText and the touch
		// falls outside it. The press is then dispatched normally.
		if(ev.getAction() == MotionEvent.ACTION_DOWN){
			View view = getCurrentFocus();
			if (isShouldHideInput(view, ev)) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				if(imm != null){
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
			}
			return super.dispatchTouchEvent(ev);
		}
		// 必不可少，否则所有的组件都不会有TouchEvent了
		if(getWindow().superDispatchTouchEvent(ev)){
			return true;
		}
		// Events the window leaves unhandled fall through to the activity's own onTouchEvent.
		return onTouchEvent(ev);
	}

	public boolean isShouldHideInput(View v, MotionEvent event) {
		// Returns true only when v is an EditText and the touch lies outside its bounds in window
		// coordinates. A null or non-EditText view returns false.
		if (v != null && (v instanceof EditText)) {
			int[] leftTop = { 0, 0 };
			//获取输入框当前的location位置
			v.getLocationInWindow(leftTop);
			int left = leftTop[0];
			int top = leftTop[1];
			int bottom = top + v.getHeight();
			int right = left + v.getWidth();
			// The comparisons are strict, so a touch exactly on the field's edge counts as outside
			// and hides the keyboard.
			if (event.getX() > left && event.getX() < right
					&& event.getY() > top && event.getY() < bottom) {
				// 点击的是输入框区域，保留点击EditText的事件
				return false;
			} else {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onLocationChanged(android.location.Location location) {
		// Unlike onMyLocationChange, the first platform fix triggers showAll even when a stored
		// centre exists.
		if(location_person==null){//仅首次定位时显示
			location_person=new LatLng(location.getLatitude(), location.getLongitude());
			showAll();
		}

		location_person=new LatLng(location.getLatitude(), location.getLongitude());
		Log.e("print","--onLocationChanged--"+location_person);
		if(location_type==1){
			mMap.moveCamera(CameraUpdateFactory.newLatLng(location_person));
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) { }

	@Override
	public void onProviderEnabled(String provider) { }

	@Override
	public void onProviderDisabled(String provider) { }
}
