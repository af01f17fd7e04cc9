/*
 * Replays one device's recorded track on a Google map. In onResume, a background ticker thread
 * starts and the map is requested asynchronously. Once the map is ready, setUpMap installs the
 * info-window adapter and sends the history request. onWebServiceReceive then parses the reply
 * into list, draws the route and the start, stop and end markers, and sizes seekBar_play to the
 * number of points. Every change to seekBar_play, whether from dragging or from ticker messages
 * handled by mhandler while checkBox_play is checked, calls moveToPoint, which replaces the single
 * car marker and moves the camera. onPause interrupts the ticker and the next onResume starts a
 * new one.
 */
package com.fw.mongoose4g.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.mongoose4g.R;
import com.fw.mongoose4g.model.Location;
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
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for the history reply and for camera changes, which re-open the car marker's info
 * window.
 */
public class DeviceHistoryViewG extends Activity implements WebService.WebServiceListener, GoogleMap.OnCameraChangeListener {

	private SeekBar seekBar_play;
	private SeekBar seekBar_speed;
	private CheckBox checkBox_play;
	private Button button_back;
	/**
	 * Points in the order the server returned them; seekBar_play's progress is used directly as an
	 * index into this list.
	 */
	private List<Location> list;
	private GoogleMap mMap;
	/**
	 * Static markers for the start point, the end point and, when showStay is set, stop points.
	 */
	private List<Marker> listMarker;
	/**
	 * The one moving marker; moveToPoint removes it and adds a fresh one on every step.
	 */
	private Marker markerCar;
	private View markerView;
	/**
	 * Makes only the first moveToPoint zoom to level 15; later moves only pan, keeping the user's
	 * zoom.
	 */
	private boolean isFirst = true;
	private Polyline thePolyline;
	/**
	 * Ticker created in onResume and interrupted in onPause.
	 */
	private Thread playThread = null;
	/**
	 * start and end are passed through unchanged as StartTime and EndTime of the request.
	 */
	private String start;
	private String end;
	/**
	 * When true, addPoints marks every stop point with its own marker.
	 */
	private boolean showStay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		showStay = getIntent().getBooleanExtra("showStay", false);

		start = getIntent().getStringExtra("start");
		end = getIntent().getStringExtra("end");

		list = new LinkedList<Location>();
		setContentView(R.layout.devicehistoryviewg);
		button_back = (Button) findViewById(R.id.mylocation_button_back);
		button_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		checkBox_play = (CheckBox) findViewById(R.id.checkBox_play);
		// seekBar_play is assigned further down; this listener only reads it later, when the box
		// is toggled.
		checkBox_play.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Starting playback at the end rewinds to point 0. The bar is disabled while
				// playing so dragging cannot fight the ticker.
				if (checkBox_play.isChecked()) {
					if (seekBar_play.getProgress() >= seekBar_play.getMax()) {
						seekBar_play.setProgress(0);
					}
					seekBar_play.setEnabled(false);
				} else {
					seekBar_play.setEnabled(true);
				}
			}
		});
		seekBar_play = (SeekBar) findViewById(R.id.seekBar_play);
		seekBar_speed = (SeekBar) findViewById(R.id.seekBar_Speed);
		seekBar_play.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Programmatic progress changes from mhandler also arrive here, so this single
				// path drives both manual and automatic movement.
				moveToPoint(progress);
			}
		});
		CheckBox checkBox_maptype = (CheckBox) findViewById(R.id.checkBox_maptype);
		checkBox_maptype.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				CheckBox checkBox_maptype = (CheckBox) findViewById(R.id.checkBox_maptype);
				if (checkBox_maptype.isChecked()) {
					mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				} else {
					mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				}
			}
		});
	}

	/**
	 * The map is fetched only once. Its callback stores it and runs setUpMap, so the data request
	 * waits until drawing is possible.
	 */
	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the
		// map.
		if (mMap == null) {

			// Try to obtain the map from the MapFragment.
			((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {

				@Override
				public void onMapReady(GoogleMap map) {
					mMap = map;
					// Check if we were successful in obtaining the map.
					if (mMap != null) {
						setUpMap();
					}
				}
			});
		}
	}

	private void setUpMap() {
		 mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
		mMap.getUiSettings().setMyLocationButtonEnabled(false);
		mMap.setOnCameraChangeListener(this);// 视图改变事件
		mMap.getUiSettings().setZoomControlsEnabled(true);
		GetData();
	}

	/**
	 * Builds the history request; the reply comes back to onWebServiceReceive because this
	 * activity registers as the listener before SyncGet.
	 */
	private void GetData() {
		list.clear();
		// 发送请求

		WebService ws = new WebService(this, 0, true, "GetDevicesHistory");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		params.put("StartTime", start);
		params.put("EndTime", end);
		params.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		// The "showlbs" extra is sent as the string "1" or "0".
		params.put("ShowLBS", getIntent().getBooleanExtra("showlbs", false) == true ? "1" : "0");
		params.put("MapType", "Google");
		params.put("SelectCount", 10000);
		ws.addWebServiceListener(this);
		ws.SyncGet(params);
	}

	protected void onPause() {
		super.onPause();

		// Unchecking stops mhandler from advancing. The interrupt makes the ticker's sleep throw,
		// which ends its loop.
		checkBox_play.setChecked(false);
		if (playThread != null) {
			playThread.interrupt();
		}
	}

	protected void onResume() {
		super.onResume();
		// Each pass posts message 0, then sleeps 20 * 2^(5 * (100 - speed) / 100) ms. A speed
		// progress of 100 gives 20 ms, 50 gives about 113 ms, and 0 gives 640 ms.
		playThread = new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						// The Handler was created with the activity on the main thread, so the UI
						// work in handleMessage runs there, not on this thread.
						mhandler.sendEmptyMessage(0);
						double percent = (double) (100 - seekBar_speed.getProgress()) / 100;// 转化为百分比率来表示速度节点
						double speedPercent = 5 * percent;
						Thread.sleep((long) (20 * Math.pow(2, speedPercent)));
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		playThread.start();
		setUpMapIfNeeded();
	}

	/**
	 * On each tick while playing, this advances one point; reaching the maximum unchecks
	 * checkBox_play, which stops playback.
	 */
	private Handler mhandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			try {
				if (checkBox_play.isChecked()) {
					if (seekBar_play.getProgress() < seekBar_play.getMax()) {
						seekBar_play.setProgress(seekBar_play.getProgress() + 1);
					} else {
						checkBox_play.setChecked(false);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	@Override
	public void onWebServiceReceive(String method, int what, String data) {
		try {
			JSONObject jo = new JSONObject(data);
			// Cleared even when state is nonzero, so a failed reply leaves an empty list and
			// closes the screen below.
			list.clear();
			if (jo.getInt("state") == 0) {
				JSONArray jsonArray = jo.getJSONArray("devices");
				Location location = null;
				JSONObject point = null;
				for (int i = 0, j = jsonArray.length(); i < j; i++) {
					point = jsonArray.getJSONObject(i);
					location = new Location();
					location.deviceid = AppData.GetInstance(this).getSelectedDevice();
					location.name = AppData.GetInstance(this).getSelectedDeviceName();
					location.time = point.getString("pt");
					location.lng = Double.parseDouble(point.getString("lng"));
					location.lat = Double.parseDouble(point.getString("lat"));
					location.course = point.getString("c");
					location.speed = Double.parseDouble(point.getString("s"));
					// intStatus 2 marks a stop and 1 a moving point; moveToPoint passes it with
					// the course to CaseData.returnIconInt to pick the car icon.
					location.isStop = point.getInt("stop") == 1 ? true : false;
					location.isGPS = point.getInt("g");
					location.StopTime = point.getString("stm");
					if (location.isStop) {
						location.intStatus = 2;
					} else {
						location.intStatus = 1;
					}
					list.add(location);
				}
				System.out.println("jsonArray:" + jsonArray.length() + "   jsonArray" + jsonArray.length() + "   list:"
						+ list.size());
			}
			// An empty result, or any state other than 0, shows a toast and closes the activity.
			if (list.size() == 0) {
				Toast.makeText(this, R.string.no_result, Toast.LENGTH_SHORT).show();
				finish();
			} else {
				drawLine();
				addPoints();
				seekBar_play.setProgress(0);
				// With the maximum at size - 1, every progress value is a valid index; a
				// single-point track gives a maximum of 0.
				seekBar_play.setMax(list.size() - 1);
				// A bar already at 0 reports no change, nor does setMax when the max stays the same
				// (a track of 101 points), so the first point is shown here.
				moveToPoint(0);
			}
		} catch (JSONException e) {
			// A malformed reply is reported and closes the screen.
			e.printStackTrace();
			Toast.makeText(this, R.string.getdataerror, Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	/**
	 * 添加标注
	 */
	private void addPoints() {
		// Point 0 always gets the start icon. A later stop point gets the middle icon only when
		// showStay is set. The last point gets the end icon only if it did not already take the
		// stop branch; for example, in a 3-point track ending on a stop with showStay set, point 2
		// shows the middle icon.
		listMarker = new ArrayList<Marker>();
		MarkerOptions markerOptions;
		for (int i = 0; i < list.size(); i++) {
			if (i == 0) {
				markerOptions = new MarkerOptions()
						.position(new LatLng(list.get(0).lat, list.get(0).lng))
						.flat(true)
						.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.start_point));
				listMarker.add(mMap.addMarker(markerOptions));
				// Titles "Point:i" are what CustomInfoWindowAdapter displays for these markers.
				listMarker.get(0).setTitle("Point:" + i);
			} else {
				if (list.get(i).isStop && showStay) {
					markerOptions = new MarkerOptions()
							.position(
									new LatLng(list.get(i).lat, list.get(i).lng))
							.flat(true).title("Point:" + i)
							.icon(BitmapDescriptorFactory
									.fromResource(R.drawable.midd_point));
					listMarker.add(mMap.addMarker(markerOptions));
				} else if (i == list.size() - 1) {
					markerOptions = new MarkerOptions().position(
							new LatLng(list.get(list.size() - 1).lat, list
									.get(list.size() - 1).lng)).flat(true)
							.icon(BitmapDescriptorFactory
									.fromResource(R.drawable.end_point));
					listMarker.add(mMap.addMarker(markerOptions));
					listMarker.get(listMarker.size() - 1).setTitle("Point:" + i);
				}
			}
		}
		System.out.println("listMarker:" + listMarker.size());
	}

	/**
	 * Guards against an empty list. Otherwise pointNum must lie in 0..size-1, which the seek bar's
	 * maximum ensures.
	 */
	private void moveToPoint(int pointNum) {
		if (list.size() > 0) {
			LatLng ll = new LatLng(list.get(pointNum).lat, list.get(pointNum).lng);
			// The icon depends on the course, parsed as an integer, and on intStatus from
			// onWebServiceReceive.
			Drawable icon = getResources().getDrawable(
					CaseData.returnIconInt(Integer.parseInt(list.get(pointNum).course), list.get(pointNum).intStatus));
			markerView = this.getLayoutInflater().inflate(R.layout.map_item_g, null);
			TextView textview = (TextView) markerView.findViewById(R.id.textView_map_item);
			ImageView iv = (ImageView) markerView.findViewById(R.id.imageView_map_item);
			iv.setImageDrawable(icon);
			textview.setText(list.get(pointNum).name);
			markerView.setTag(pointNum);
			String label = "";
			// isGPS values 0, 1 and 2 are labelled LBS, GPS and WIFI; any other value leaves the
			// label empty.
			switch (list.get(pointNum).isGPS) {
			case 0:
				label = "LBS";
				break;
			case 1:
				label = "GPS";
				break;
			case 2:
				label = "WIFI";
				break;
			default:
				break;
			}
			// The whole popup text goes into the marker title because the info-window adapter
			// renders only the title.
			String snippet = list.get(pointNum).name + " " + label + "\n" + list.get(pointNum).time + "\n"
					+ getResources().getString(R.string.speed) + ":" + list.get(pointNum).speed + "Km/h  "
					+ getResources().getString(R.string.course) + ":" + getResources().getString(
							CaseData.returnCourse(Integer.parseInt(list.get(pointNum).course)));
			if (list.get(pointNum).isStop) {
				// StopTime is in minutes: split into days, hours and minutes
				int d = Integer.parseInt(list.get(pointNum).StopTime) / (24 * 60);
				int h = (Integer.parseInt(list.get(pointNum).StopTime) - d * 24 * 60) / 60;
				int m = Integer.parseInt(list.get(pointNum).StopTime) - d * 24 * 60 - h * 60;
				// Days appear only when above 0, hours when hours or days are above 0, and minutes
				// always. For example, 1505 gives d=1, h=1, m=5; 65 gives 1 hour 5 minutes; 5
				// gives 5 minutes.
				snippet = snippet + "\n" + getResources().getString(R.string.parkingTime) + ":"
						+ (d > 0 ? d + getResources().getString(R.string.day) : "")
						+ ((h > 0 || d > 0) ? h + getResources().getString(R.string.hour) : "") + m
						+ getResources().getString(R.string.minute);
			}
			// The inflated icon-plus-name view is rendered to a bitmap so it can serve as the
			// marker image.
			Bitmap bmp = convertViewToBitmap(markerView);
			if (markerCar != null) {
				// The previous car marker is removed before a new one is added.
				markerCar.remove();
			}
			// The horizontal anchor is half the icon width divided by the bitmap width, so the
			// icon's centre, not the centre of the whole name-and-icon view, sits on the point.
			// For example, a 40 px icon in a 200 px bitmap gives 0.1.
			markerCar = mMap.addMarker(new MarkerOptions()
					.position(ll)
					.title(snippet)
					.icon(BitmapDescriptorFactory.fromBitmap(bmp))
					.anchor((float) (icon.getIntrinsicWidth() / 2D / bmp.getWidth()),
							0.5f)
							.infoWindowAnchor(
									(float) (icon.getIntrinsicWidth() / 2D / bmp.getWidth()),
									0));
			if (isFirst) {
				isFirst = false;
				// 移动地图
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ll, 15));
			} else {
				mMap.moveCamera(CameraUpdateFactory.newLatLng(ll));
			}
			// Keeps the current point's details visible at every step.
			markerCar.showInfoWindow();// 显示气泡
		}
	}

	// 画线
	public void drawLine() {
		// The previous route is hidden, not removed, before the new one is drawn over the same
		// map.
		if (thePolyline != null) {
			thePolyline.setVisible(false);
		}
		PolylineOptions options = new PolylineOptions();
		int color = Color.rgb(0, 255, 0x33);
		for (int i = 0; i < list.size(); i++) {
			options.add(new LatLng(list.get(i).lat, list.get(i).lng));
		}
		thePolyline = mMap.addPolyline(options.color(color).width(5));
	}

	/**
	 * Measuring with UNSPECIFIED lets the detached view take its natural size. Laying it out at
	 * that size gives it non-zero bounds before the drawing cache is built and returned.
	 */
	public static Bitmap convertViewToBitmap(View view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.buildDrawingCache();
		return view.getDrawingCache();
	}

	/**
	 * Each camera move re-opens the car's info window so it stays shown while the map pans or
	 * zooms.
	 */
	@Override
	public void onCameraChange(CameraPosition position) {
		if (markerCar != null) {
			markerCar.showInfoWindow();
		}
	}

	/**
	 * A single inflated pop_view is reused for every marker. Because getInfoWindow returns it, the
	 * map uses it as the entire window, and getInfoContents fills the same view the same way.
	 */
	class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

		private final View mWindow;

		CustomInfoWindowAdapter() {
			mWindow = getLayoutInflater().inflate(R.layout.pop_view, null);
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
		/**
		 * Shows only the marker title, which holds either the "Point:i" label or the snippet built
		 * in moveToPoint.
		 */
		private void render(Marker marker, View view){
			TextView textCache = ((TextView) view.findViewById(R.id.textcache));
			textCache.setText(marker.getTitle());
		}
	}
}
