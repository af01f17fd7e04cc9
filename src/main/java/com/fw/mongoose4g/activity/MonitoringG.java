/*
 * Shows the user's tracked devices as markers on a Google map and reloads their positions from a
 * web service on a countdown. After the map arrives, onMapRead starts a thread that posts a tick
 * to mhandler every second. When the countdown runs out, GetData sends a request, and
 * onWebServiceReceive parses the reply into listDevice. refreshhandler then adds or moves one
 * marker per device, keyed by its id string. location_type is shared by the button, marker and
 * camera callbacks: 0 shows all devices, 1 follows the phone, 2 follows one device. showDevice
 * records the chosen device in AppData and starts a Geocoder lookup for its address.
 */
package com.fw.mongoose4g.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.fw.mongoose4g.R;
import com.fw.mongoose4g.model.Location;
import com.fw.mongoose4g.util.AppData;
import com.fw.mongoose4g.util.Application;
import com.fw.mongoose4g.util.CaseData;
import com.fw.mongoose4g.util.WebService;
import com.fw.mongoose4g.work.Notice;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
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

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles web service replies, marker and info-window taps, phone positions from both the map
 * layer and LocationManager, and camera moves, all through this one activity.
 */
public class MonitoringG extends Activity implements WebService.WebServiceListener,
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMyLocationChangeListener, GoogleMap.OnCameraChangeListener, LocationListener {

    /**
     * Cleared by the first refreshhandler pass that is not following a device, so the map is
     * fitted to all markers only once.
     */
    boolean isFirst = true;
    /**
     * Number of one-second ticks between reloads; mhandler resets cutdown to this value after each
     * GetData.
     */
    private int cutdowntime = 15;// 默认15秒自动刷新
    /**
     * Ticks left before the next reload. Setting it to 1 and posting a tick makes the handler
     * count down to 0 and reload at once.
     */
    private int cutdown = 15;
    /**
     * Ticker thread from onMapRead; it is interrupted in onPause and before a new one starts.
     */
    private Thread getThread = null;
    private GoogleMap mMap;
    /**
     * Rebuilt from scratch on each reply, in server order; selectedDeviceIndex points into it.
     */
    private List<Location> listDevice;
    /**
     * Markers keyed by String.valueOf(deviceid). refreshhandler adds new keys and updates existing
     * markers in place.
     */
    private HashMap<String, Marker> dictMarker;
    /**
     * Latest parsed Location for each marker key; showDevice reads position and name from here.
     */
    private HashMap<String, Location> dictDevice;
    /**
     * Position in listDevice of the device picked by the location button, or -1 for none. Marker
     * taps and resumes set it to listDevice.size(), so the next button press falls to the show-all
     * branch.
     */
    private int selectedDeviceIndex = -1;
    /**
     * Latest phone position; null until the first fix arrives.
     */
    private LatLng location_person;
    /**
     * Position that device-follow mode keeps the camera on.
     */
    private LatLng location_device;
    /**
     * 0 = all devices, 1 = follow phone, 2 = follow one device; the button icon mirrors this
     * value.
     */
    private int location_type = 0;
    Button button_location;
    private TextView textView_timeout;
    private LinearLayout linearLayout_address;
    private TextView textview_address;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or the window feature cannot be changed.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        listDevice = new LinkedList<Location>();
        dictDevice = new HashMap<String, Location>();
        dictMarker = new HashMap<String, Marker>();
        setContentView(R.layout.monitoringg);

        View button_refresh = findViewById(R.id.button_refresh);
        button_refresh.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // Forces the next request to be sent with firstLoad true and the next address
                // lookup to run even for an unchanged position.
                firstLoad = true;
                getAddressFistLoad = true;
                cutdown = 1;
                // The handler decrements cutdown from 1 to 0, so GetData runs on this tick instead
                // of waiting out the countdown.
                mhandler.sendEmptyMessage(0);// 刷新页面
            }
        });

        textView_timeout = (TextView) findViewById(R.id.textView_timeout);
        // 地址
        linearLayout_address = (LinearLayout) findViewById(R.id.linearLayout_address);
        // Stays hidden until showDevice selects a device.
        linearLayout_address.setVisibility(View.GONE);
        textview_address = (TextView) findViewById(R.id.textView_address);
        textview_address.setText("");

        CheckBox checkBox_maptype = (CheckBox) findViewById(R.id.checkBox_maptype);
        checkBox_maptype
                .setOnCheckedChangeListener(new OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        // Reads the checkbox state again instead of using isChecked; both give the
                        // same value.
                        if (((CheckBox) findViewById(R.id.checkBox_maptype))
                                .isChecked()) {
                            mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                        } else {
                            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        }
                    }
                });

        button_location = (Button) findViewById(R.id.button_location);
        button_location.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Each press moves to the next mode. 0 goes to 1; 1 with devices goes to 2 on
                // device 0; 2 goes on to the next device until the last; at the last it goes back
                // to 0. In mode 1 with an empty list, no branch matches and the mode stays 1.
                if (location_type == 0) {
                    // 跟随手机
                    location_type = 1;
                    // 改变图标
                    button_location
                            .setBackgroundResource(R.drawable.location_person);
                    if (selectedMarker != null) {
                        selectedMarker.hideInfoWindow();
                        selectedMarker = null;
                    }
                    selectedDeviceIndex = -1;
                    // 锁定地图
                    mMap.getUiSettings().setScrollGesturesEnabled(false);
                    if (location_person != null) {
                        mMap.moveCamera(CameraUpdateFactory
                                .newLatLng(location_person));
                    }
                }

                else if ((location_type == 1 && listDevice.size() > 0)
                        || (location_type == 2 && selectedDeviceIndex < listDevice
                        .size() - 1)) {
                    // 跟随设备
                    selectedDeviceIndex++;
                    // Index -1 becomes 0 on the first press after following the phone, so devices
                    // are visited from the start of listDevice.
                    showDevice(String.valueOf(listDevice
                            .get(selectedDeviceIndex).deviceid));

                    if (location_device != null) {
                        mMap.moveCamera(CameraUpdateFactory
                                .newLatLng(location_device));
                    }

                    // 锁定地图
                    mMap.getUiSettings().setScrollGesturesEnabled(false);
                    // 显示气泡
                    selectedMarker = dictMarker.get(String
                            .valueOf(listDevice.get(selectedDeviceIndex).deviceid));
                    selectedMarker.showInfoWindow();
                    // Set only after showDevice and the camera move, so onCameraChange already has
                    // the new location_device.
                    location_type = 2;
                    button_location
                            .setBackgroundResource(R.drawable.location_car);

                } else if (location_type == 2 || listDevice.size() < 0) {
                    // 跟随所有设备
                    selectedDeviceIndex = -1;
                    if (selectedMarker != null) {
                        selectedMarker.hideInfoWindow();
                        selectedMarker = null;
                    }
                    location_type = 0;
                    button_location
                            .setBackgroundResource(R.drawable.location_normal);
                    // Dragging is allowed again because nothing is followed in mode 0.
                    mMap.getUiSettings().setScrollGesturesEnabled(true);
                    showAll();
                }
            }
        });

    }

    /**
     * The map is obtained asynchronously until it has come. Later resumes reuse it, turn the
     * my-location layer back on and restart the ticks.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the
        // map.
        if (mMap == null) {
            // Try to obtain the map from the MapFragment.
            MapFragment mapFragmet = (MapFragment) getFragmentManager()
                    .findFragmentById(R.id.map);
            // The callback runs once the fragment's map is ready. setUpMap registers the listeners
            // before onMapRead starts the ticks that place markers.
            mapFragmet.getMapAsync(new OnMapReadyCallback() {

                @Override
                public void onMapReady(GoogleMap googlemap) {
                    mMap = googlemap;
                    // Check if we were successful in obtaining the map.
                    if (mMap != null) {
                        setUpMap();
                        onMapRead();
                    }
                }
            });

        } else {
            // onPause turned the my-location layer off.
            if (ActivityCompat.checkSelfPermission(MonitoringG.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(MonitoringG.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                mMap.setMyLocationEnabled(true);
            // Restarts the ticker that onPause interrupted; onResume has already set cutdown to 1,
            // so data reloads on the first tick.
            onMapRead();
        }
    }

    private void onMapRead() {
        // Immediate tick, so the countdown text and a pending forced reload do not wait one
        // second.
        mhandler.sendEmptyMessage(0);
        // A map asked for again on a resume before it came is handed over twice; one ticker runs.
        if (getThread != null)
            getThread.interrupt();
        getThread = new Thread(new Runnable() {

            @Override
            public void run() {
                // ticks the countdown every second until interrupted
                try {
                    // The loop ends only when onPause or the next onMapRead interrupts the thread;
                    // onResume starts a new one through onMapRead.
                    while (true) {
                        mhandler.sendEmptyMessage(0);
                        Thread.sleep(1000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        getThread.start();

        // On resume in device mode, switches to the device held in AppData when it differs from
        // the open marker and is on the map. The snippet holds the device key set in
        // refreshhandler.
        if (location_type == 2 && selectedMarker != null
                && !selectedMarker.getSnippet().equals(String.valueOf(AppData.GetInstance(MonitoringG.this).getSelectedDevice()))
                && dictDevice.containsKey(String.valueOf(AppData.GetInstance(MonitoringG.this).getSelectedDevice()))) {
            // Same value as a marker tap, so the next button press returns to showing all devices.
            selectedDeviceIndex = listDevice.size();
            showDevice(String.valueOf(AppData.GetInstance(MonitoringG.this).getSelectedDevice()));
            if (location_device != null) {
                mMap.moveCamera(CameraUpdateFactory
                        .newLatLng(location_device));
            }
            selectedMarker = dictMarker.get(String.valueOf(AppData.GetInstance(MonitoringG.this).getSelectedDevice()));
        }
    }

    /**
     * One inflated view is reused for every marker, and only the marker title is drawn into it.
     * Because getInfoWindow returns a view, the map uses it as the whole bubble instead of asking
     * getInfoContents.
     */
    class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        private final View mWindow;

        public CustomInfoWindowAdapter() {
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

        private void render(Marker marker, View view) {
            TextView textView_cache = (TextView) view
                    .findViewById(R.id.textcache);
            textView_cache.setText(marker.getTitle());
        }
    }

    /**
     * Installs the bubble adapter and all listeners. It then turns on the my-location layer and
     * LocationManager updates if a location permission is held, or requests permissions otherwise.
     */
    private void setUpMap() {
        mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
        mMap.setOnMarkerClickListener(this);
        mMap.setOnInfoWindowClickListener(this);
        mMap.setOnMyLocationChangeListener(this);
        mMap.setOnCameraChangeListener(this);
        // The built-in button is hidden because button_location handles following the phone.
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.getUiSettings().setZoomControlsEnabled(true);

        if (ActivityCompat.checkSelfPermission(MonitoringG.this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(MonitoringG.this,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Request code 1; the result arrives in onRequestPermissionsResult, which turns on the
            // layer and updates.
            ActivityCompat.requestPermissions(
                    MonitoringG.this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        } else {
            mMap.setMyLocationEnabled(true);
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            boolean gpsEnabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean networkEnabled = locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            // Updates come at most every 20000 ms with no minimum distance, from the best provider
            // that is currently enabled.
            if (gpsEnabled || networkEnabled)
                locationManager.requestLocationUpdates(
                        locationManager.getBestProvider(new Criteria(), true),
                        20000, 0, this);
        }
    }

    /**
     * Created on the main thread, so ticks from the worker thread change views safely. Example:
     * with cutdown 15, the fifteenth tick reaches 0, calls GetData, resets to 15, and the text
     * shows 15.
     */
    private Handler mhandler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                cutdown--;
                if (cutdown <= 0) {
                    GetData();
                    cutdown = cutdowntime;
                }
                // The resource string carries a #n placeholder that is replaced by the seconds
                // left.
                textView_timeout.setText(getResources()
                        .getString(R.string.refresh_timeout)
                        .replace("#n", String.valueOf(cutdown)));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Passed to each new WebService; true for the first request and after a refresh-button press,
     * false afterwards.
     */
    private boolean firstLoad = true;

    private void GetData() {
        // Method type 0 routes the reply to the device-list branch of onWebServiceReceive.
        WebService ws = new WebService(MonitoringG.this, 0, firstLoad,
                "GetMonitorByUserID");

        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("UserID", AppData.GetInstance(MonitoringG.this).getUserId());
        map.put("TimeZones", AppData.GetInstance(MonitoringG.this)
                .getTimeZone());
        map.put("MapType", "Google");
        // Two-letter language code of the current locale, for example "en".
        map.put("Language", getResources().getConfiguration().locale
                .getLanguage());

        ws.addWebServiceListener(this);
        ws.SyncGetReturnByThread(map);
        // Cleared right after the request is handed off, not when the reply arrives.
        firstLoad = false;
    }

    /**
     * Last coordinates sent to the Geocoder, compared by exact double equality in GetAddress.
     */
    private double alat;
    private double alng;

    /**
     * When true, the next GetAddress always looks up, and first shows a loading text.
     */
    private boolean getAddressFistLoad = true;

    private void GetAddress(final double lat, final double lng) {
        // Skips the geocoder when the position matches the last one looked up, unless showDevice
        // has just cleared the address.
        if (getAddressFistLoad || alat != lat || alng != lng) {
            alat = lat;
            alng = lng;

            if (getAddressFistLoad) {
                textview_address.setText(AppData
                        .GetInstance(MonitoringG.this).getSelectedDeviceName()
                        + ":"
                        + getResources().getString(R.string.loading));
            }
            // Geocoder lookups block, so they run on a new thread and the first address line is
            // posted to addressHandler.
            new Thread(new Runnable() {

                public void run() {
                    Geocoder geoCoder = new Geocoder(MonitoringG.this);
                    try {
                        // Up to five matches are asked for, but only the first line of the first
                        // match is used; an empty result leaves the text unchanged.
                        List<Address> list = geoCoder.getFromLocation(lat, lng,
                                5);
                        if (list != null && list.size() > 0) {
                            Message msg = new Message();
                            msg.obj = list.get(0).getAddressLine(0);
                            addressHandler.sendMessage(msg);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
            // Cleared as soon as the lookup thread starts, not when it finishes.
            getAddressFistLoad = false;
        }
    }

    private Handler addressHandler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                // The device name is read from AppData when the message arrives, not when the
                // lookup began.
                textview_address.setText(AppData
                        .GetInstance(MonitoringG.this).getSelectedDeviceName()
                        + ":" + msg.obj);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Runs on the main thread after each parsed reply. For every device it builds a labelled icon
     * bitmap and a multi-line title, then moves the existing marker or adds a new one. Any
     * exception, such as a non-numeric course, ends the whole pass.
     */
    private Handler refreshhandler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                for (int i = 0; i < listDevice.size(); i++) {
                    String key = String.valueOf(listDevice.get(i).deviceid);
                    LatLng latlng = new LatLng(listDevice.get(i).lat,
                            listDevice.get(i).lng);
                    Drawable draw = getResources().getDrawable(
                            CaseData.returnIconInt(
                                    Integer.parseInt(listDevice.get(i).course),
                                    listDevice.get(i).intStatus));

                    // 手动跟踪
                    if (AppData.GetInstance(MonitoringG.this)
                            .getSelectedDevice() == listDevice.get(i).deviceid) {
                        location_device = latlng;
                    }

                    View view = getLayoutInflater().inflate(
                            R.layout.map_item_g,
                            null);
                    TextView textView_item = (TextView) view
                            .findViewById(R.id.textView_map_item);
                    ImageView imageView_item = (ImageView) view
                            .findViewById(R.id.imageView_map_item);
                    imageView_item.setImageDrawable(draw);
                    textView_item.setText(listDevice.get(i).name);
                    view.setTag(i);

                    dictDevice.put(key, listDevice.get(i));
                    String strStatus = "";
                    // Status codes 0 to 4 choose a label followed by the server's extra status
                    // text; any other code leaves the status empty.
                    switch (listDevice.get(i).intStatus) {
                        case 0:
                            strStatus = getResources().getString(
                                    R.string.notenabled)
                                    + " " + listDevice.get(i).strStatus;
                            break;
                        case 1:
                            strStatus = getResources().getString(
                                    R.string.movement)
                                    + " " + listDevice.get(i).strStatus;
                            break;
                        case 2:
                            strStatus = getResources().getString(
                                    R.string.stationary)
                                    + " " + listDevice.get(i).strStatus;
                            break;
                        case 3:
                            strStatus = getResources().getString(R.string.offline)
                                    + " " + listDevice.get(i).strStatus;
                            break;
                        case 4:
                            strStatus = getResources().getString(
                                    R.string.arrears)
                                    + " " + listDevice.get(i).strStatus;
                            break;
                    }
                    String strGPS = "";
                    // Position source: 0 LBS, 1 GPS, 2 WIFI; other values print nothing.
                    switch (listDevice.get(i).isGPS) {
                        case 0:
                            strGPS = "LBS";
                            break;
                        case 1:
                            strGPS = "GPS";
                            break;
                        case 2:
                            strGPS = "WIFI";
                            break;
                    }

                    // First line: name, source and status. Second line: fix time. Third line:
                    // speed and a course word chosen by CaseData from the numeric course.
                    String strTitle = listDevice.get(i).name + " " + strGPS + " "
                            + strStatus + "\n" + listDevice.get(i).time + "\n"
                            + getResources().getString(R.string.speed) + ":"
                            + listDevice.get(i).speed + "Km/h  "
                            + getResources().getString(R.string.course)
                            + ":"
                            + getResources().getString(
                            CaseData.returnCourse(Integer
                                    .parseInt(listDevice.get(i).course)));
                    if (listDevice.get(i).isStop) {
                        // StopTime is in minutes. Example: 1565 gives days 1, hours (1565-1440)/60
                        // = 2, mins 1565-1440-120 = 5. Hours are shown whenever days are, so 1445
                        // reads 1 day 0 hour 5 minute.
                        int days = Integer.parseInt(listDevice.get(i).StopTime)
                                / 1440;
                        int hours = (Integer.parseInt(listDevice.get(i).StopTime) - days * 1440) / 60;
                        int mins = Integer
                                .parseInt(listDevice.get(i).StopTime)
                                - days
                                * 24
                                * 60
                                - hours
                                * 60;
                        String strDay = days > 0 ? days
                                + getResources().getString(R.string.day) : "";
                        String strHour = (hours > 0 || days > 0) ? hours
                                + getResources().getString(R.string.hour) : "";
                        String strMin = mins
                                + getResources().getString(R.string.minute);

                        strTitle = strTitle
                                + "\n"
                                + getResources().getString(
                                R.string.parkingTime) + ":"
                                + strDay + strHour + strMin;
                    }

                    // The inflated item view is rendered off screen because map markers take
                    // bitmaps, not views.
                    Bitmap bitmap = convertViewToBitmap(view);

                    // An existing marker is updated in place, so its snippet and any open bubble
                    // stay attached.
                    if (dictMarker.containsKey(key)) {
                        dictMarker.get(key).setPosition(latlng);

                        dictMarker.get(key).setIcon(
                                BitmapDescriptorFactory
                                        .fromBitmap(bitmap));

                        dictMarker.get(key).setTitle(strTitle);
                    } else {
                        // Anchor x is half the icon drawable's width as a fraction of the bitmap
                        // width: a 40 px icon in a 200 px bitmap gives 0.1. The bubble anchors at
                        // the top edge above the same point.
                        Marker marker = mMap
                                .addMarker(new MarkerOptions()
                                        .position(latlng)
                                        .title(strTitle)
                                        .anchor(
                                                ((float) draw
                                                        .getIntrinsicWidth()
                                                        / 2 / bitmap.getWidth()),
                                                0.5f)
                                        .icon(BitmapDescriptorFactory
                                                .fromBitmap(bitmap))
                                        .infoWindowAnchor(
                                                ((float) draw
                                                        .getIntrinsicWidth()
                                                        / 2 / bitmap.getWidth()),
                                                 0));
                        // The snippet carries the device key for onMarkerClick and onMapRead; the
                        // adapter never displays it.
                        marker.setSnippet(key);
                        dictMarker.put(key, marker);
                    }
                    // Reopens the bubble so it shows the title just updated.
                    if (selectedMarker != null) {
                        selectedMarker.showInfoWindow();
                    }
                }

                // Device mode recentres on the selected device's new position each pass.
                if (location_type == 2) {
                    mMap.moveCamera(CameraUpdateFactory
                            .newLatLng(location_device));

                } else {
                    if (isFirst) {
                        isFirst = false;
                        showAll();
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    @Override
    protected void onPause() {
        // Play services must be available before the map layer is touched.
        int state = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(MonitoringG.this);
        // SUCCESS means Play services are available.
        if (state == ConnectionResult.SUCCESS && mMap != null) {
            mMap.setMyLocationEnabled(false);
        }
        // Stops the ticks while paused. LocationManager updates keep running until onDestroy.
        if (getThread != null)
            getThread.interrupt();
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Makes the first tick after the map is ready reload the data.
        cutdown = 1;
        setUpMapIfNeeded();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Either fine or coarse location is enough to start updates. A cancelled request gives
        // empty arrays.
        if (grantResults.length > 1 && (grantResults[0] == PackageManager.PERMISSION_GRANTED
                || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
            int state = GooglePlayServicesUtil
                    .isGooglePlayServicesAvailable(MonitoringG.this);
            if (state == ConnectionResult.SUCCESS) {
                // The request is only issued from setUpMap, after mMap was assigned.
                mMap.setMyLocationEnabled(true);
            }
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // With every provider off there is no best provider.
            String provider = locationManager.getBestProvider(new Criteria(), true);
            if (provider != null)
                locationManager.requestLocationUpdates(provider, 20000, 0, MonitoringG.this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
    }

    @Override
    public void onLocationChanged(android.location.Location location) {

        // The first fix fits the camera to the phone and all markers. Later fixes only update
        // location_person and, in phone mode, recentre.
        if (location_person == null) {
            location_person = new LatLng(location.getLatitude(),
                    location.getLongitude());
            showAll();
        }
        location_person = new LatLng(location.getLatitude(),
                location.getLongitude());
        if (location_type == 1) {
            mMap.moveCamera(CameraUpdateFactory.newLatLng(location_person));
        }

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
     * Type 0 is the device list. Each entry's status may be "code-text": "3-abc" gives code 3 and
     * text "abc", "5-" splits to one part and gives 5 with empty text, and "2" without a dash
     * gives 2.
     */
    @Override
    public void onWebServiceReceive(String webServiceName, int methodType,
                                    String ret) {
        if (methodType == 0) {
            try {
                JSONObject jobj = new JSONObject(ret);
                // Cleared before parsing, so a JSONException partway leaves a partial list and
                // skips the marker refresh.
                listDevice.clear();
                JSONArray ja = jobj.getJSONArray("devices");
                int length = ja.length();

                for (int i = 0; i < length; i++) {
                    JSONObject obj = ja.getJSONObject(i);

                    Location loc = new Location();
                    loc.deviceid = obj.getInt("id");
                    loc.name = obj.getString("name");
                    loc.time = obj.getString("positionTime");
                    loc.lng = Double.parseDouble(obj.getString("lng"));
                    loc.lat = Double.parseDouble(obj.getString("lat"));
                    loc.course = obj.getString("course");
                    loc.speed = Double.parseDouble(obj.getString("speed"));
                    loc.isGPS = obj.getInt("isGPS");
                    // Only 1 counts as stopped; any other value gives false.
                    loc.isStop = (obj.getInt("isStop") == 1) ? true : false;
                    loc.StopTime = obj.getString("stm");
                    loc.strStatus = "";
                    if (obj.getString("status").indexOf("-") >= 0) {
                        String[] newStatus = obj.getString("status").split("-");
                        loc.intStatus = Integer.parseInt(newStatus[0]);
                        if (newStatus.length > 1)
                            loc.strStatus = newStatus[1];
                    } else
                        loc.intStatus = obj.getInt("status");

                    listDevice.add(loc);
                }

                // Marker work is posted to refreshhandler so it runs on the main thread.
                refreshhandler.sendEmptyMessage(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            // Any other method type is treated as an address reply: non-empty text is shown with
            // the device name, and an empty reply hides the text view.
            if (ret.length() > 0) {
                textview_address.setVisibility(View.VISIBLE);
                textview_address.setText(AppData
                        .GetInstance(MonitoringG.this).getSelectedDeviceName()
                        + ":" + ret);
            } else {
                textview_address.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Fits the camera around the phone position, if known, and every marker, with 50 px padding.
     * Markers of devices missing from the last reply are still included.
     */
    private void showAll() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        if (location_person != null) {
            builder.include(location_person);
        }
        for (String key : dictMarker.keySet()) {
            builder.include(dictMarker.get(key).getPosition());
        }
        LatLngBounds bounds = builder.build();
        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
    }

    public static Bitmap convertViewToBitmap(View view) {
        // An UNSPECIFIED spec lets the view take its natural size, which is then used for layout
        // so the cache has content.
        view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.buildDrawingCache();
        // The bitmap is the view's drawing cache.
        return view.getDrawingCache();
    }

    /**
     * Marker whose bubble should stay open; refreshhandler and onCameraChange reopen it after
     * changes.
     */
    private Marker selectedMarker;

    @Override
    public boolean onMarkerClick(Marker marker) {
        // A tap always switches to following the tapped device.
        location_type = 2;
        button_location.setBackgroundResource(R.drawable.location_car);
        selectedDeviceIndex = listDevice.size();
        showDevice(marker.getSnippet());
        selectedMarker = marker;

        // Returning false keeps the map's default tap behaviour of centring on the marker and
        // opening its bubble.
        return false;
    }

    /**
     * Makes the device under key the selected one: it stores its id and name in AppData and its
     * command string from the application's device list. It then starts an address lookup and
     * locks dragging. The key must exist in dictDevice.
     */
    private void showDevice(String key) {
        // 选择设备
        AppData.GetInstance(MonitoringG.this).setSelectedDevice(
                dictDevice.get(key).deviceid);
        AppData.GetInstance(MonitoringG.this).setSelectedDeviceName(
                dictDevice.get(key).name);
        JSONArray jsonArray = Application.GetDeviceListArray();
        boolean isHasSelected = false;
        // The first entry whose id matches supplies sendCommand; an entry that fails to parse is
        // skipped.
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject obj = jsonArray.getJSONObject(i);
                if (AppData.GetInstance(MonitoringG.this).getSelectedDevice() == obj
                        .getInt("id")) {
                    AppData.GetInstance(MonitoringG.this).setCommand(
                            obj.getString("sendCommand"));
                    isHasSelected = true;
                    break;
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

        }
        if (!isHasSelected)
            AppData.GetInstance(MonitoringG.this).setCommand(
                    "0-0-0-0-0");

        // Forces the lookup and the loading text even when this device was looked up last.
        getAddressFistLoad = true;
        textview_address.setText("");
        linearLayout_address.setVisibility(View.VISIBLE);
        GetAddress(dictDevice.get(key).lat, dictDevice.get(key).lng);
        location_device = new LatLng(dictDevice.get(key).lat,
                dictDevice.get(key).lng);

        mMap.getUiSettings().setScrollGesturesEnabled(false);
    }

    /**
     * Tapping the bubble leaves follow mode for mode 0 and hides the address. The camera stays
     * where it is, because showAll is not called.
     */
    @Override
    public void onInfoWindowClick(Marker marker) {
        selectedDeviceIndex = -1;
        marker.hideInfoWindow();
        selectedMarker = null;
        location_type = 0;
        button_location.setBackgroundResource(R.drawable.location_normal);
        linearLayout_address.setVisibility(View.GONE);
        mMap.getUiSettings().setScrollGesturesEnabled(true);
    }

    @Override
    public void onMyLocationChange(android.location.Location location) {

        // Same handling as onLocationChanged; the map's layer and LocationManager both feed
        // location_person.
        if (location_person == null) {
            location_person = new LatLng(location.getLatitude(),
                    location.getLongitude());
            showAll();
        }
        location_person = new LatLng(location.getLatitude(),
                location.getLongitude());
        if (location_type == 1) {
            mMap.moveCamera(CameraUpdateFactory.newLatLng(location_person));
        }
    }

    @Override
    public void onCameraChange(CameraPosition cp) {
        // In a follow mode, any camera move whose centre differs from the followed point is
        // undone. newLatLng keeps the zoom, so zooming still works while panning does not.
        if (location_type == 1 && location_person != null) {
            if (cp.target.latitude != location_person.latitude
                    || cp.target.longitude != location_person.longitude) {
                mMap.moveCamera(CameraUpdateFactory
                        .newLatLng(location_person));
            }
        } else if (location_type == 2 && location_device != null) {
            if (cp.target.latitude != location_device.latitude
                    || cp.target.longitude != location_device.longitude) {
                mMap.moveCamera(CameraUpdateFactory
                        .newLatLng(location_device));
            }
            // Reopens the bubble, which the camera move may have closed.
            if (selectedMarker != null) {
                selectedMarker.showInfoWindow();
            }
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Key repeats from holding back are ignored, so only one exit dialog opens.
                if (event.getRepeatCount() == 0) {
                    dialog();
                }
                break;
        }
        // Back is reported as handled; other keys go on to the system. Only the first back press
        // (repeat count 0) opens the exit dialog.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    protected void dialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MonitoringG.this);
        builder.setMessage(R.string.sure_to_exit);
        builder.setTitle(R.string.notice);
        builder.setPositiveButton(R.string.confirm,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Stops the Notice service, then ends the whole process rather than only
                        // this activity.
                        Notice.GetInstance(MonitoringG.this).stop();
                        android.os.Process.killProcess(android.os.Process
                                .myPid());
                        System.exit(0);
                    }
                });
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builder.create().show();
    }

}
