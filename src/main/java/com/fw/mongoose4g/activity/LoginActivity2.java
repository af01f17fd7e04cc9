/*
 * Drives the login screen for a tracking client: it restores remembered credentials, lets the user
 * pick a spinner entry and a login mode, and sends a LoginByMg request through WebService. When
 * AppData's stored server differs from the server field, a worker thread first probes that server
 * over HTTP, records it in AppData and then sends the same login. Handlers bound to the main
 * thread show and dismiss the progress dialog and report probe failures. Replies return to
 * onWebServiceReceive, where method ID 0 is the login reply and ID 1 is the device list fetched
 * afterwards for account logins. Successful paths end by opening DeviceTrackingG, and AppData is
 * the shared store read and written throughout.
 */
package com.fw.mongoose4g.activity;

import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.fw.mongoose4g.R;
import com.fw.mongoose4g.util.AppData;
import com.fw.mongoose4g.util.Application;
import com.fw.mongoose4g.util.WebService;
import com.fw.mongoose4g.util.WebService.WebServiceListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity2 extends Activity implements OnClickListener, WebServiceListener{
	private ImageButton btnIMEI, btnUser;
	private Button btnLogin;
	private ProgressDialog loadingProgressDialog;
	private CheckBox cbRemember;
	
	/**
	 * Set to 1 by the IMEI button and 0 by the user button; init restores it from the saved login
	 * type.
	 */
	private int loginType = 0;
	private EditText etUser, etPwd;
	/**
	 * Host probed by getServerPath; the login button takes the direct request path only when
	 * AppData's stored server already equals it.
	 */
	private String server = "www.trackhub.example";
	private Spinner spinner_Server;
	private CheckBox CheckBox_Server;
	/**
	 * Tells getServerPath whether the login button started it, so that it shows the progress
	 * dialog and sends the login itself once the probe succeeds.
	 */
	private boolean getServerPath;
	
	
	/**
	 * Created on the main thread with no looper argument, so messages sent from the worker thread
	 * run here on the UI thread; each message builds and shows a new non-cancelable spinner
	 * dialog, replacing the reference in loadingProgressDialog.
	 */
	private Handler loadingDialogHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			try {
				super.handleMessage(msg);

				loadingProgressDialog = new ProgressDialog(LoginActivity2.this);
				loadingProgressDialog.setMessage(getResources().getString(
						R.string.loading));

				loadingProgressDialog.setCancelable(false);
				loadingProgressDialog
						.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				loadingProgressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	/**
	 * Dismisses only the dialog most recently stored in loadingProgressDialog, and does nothing if
	 * none was ever shown.
	 */
	private Handler loadingDialogDismissHandler = new Handler() {

		public void handleMessage(Message msg) {

			try {
				super.handleMessage(msg);

				if (loadingProgressDialog != null) {

					loadingProgressDialog.dismiss();

				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	/**
	 * Shows the network-error toast on the UI thread when the probe in getServerPath fails.
	 */
	private Handler loadingErrorHandler = new Handler() {

		public void handleMessage(Message msg) {

			try {
				super.handleMessage(msg);

				Toast.makeText(LoginActivity2.this,
						R.string.waring_internet_error, Toast.LENGTH_SHORT)
						.show();

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};



	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.login2);
		// Stores the API endpoint in AppData up front; getServerPath writes the same value again
		// after a successful probe.
		AppData.GetInstance(LoginActivity2.this).setServerPath("https://api.trackhub.example/openapiv3.asmx");
	
		TextView textDownall = (TextView)this.findViewById(R.id.TV_download2);
		// The string resources hold HTML, and LinkMovementMethod makes the links inside them
		// clickable.
		textDownall.setText(Html.fromHtml(getResources().getString(R.string.download2)));
		textDownall.setMovementMethod(LinkMovementMethod.getInstance());
		
		
		TextView textDownall3 = (TextView)this.findViewById(R.id.TV_download3);
		textDownall3.setText(Html.fromHtml(getResources().getString(R.string.download3)));
		textDownall3.setMovementMethod(LinkMovementMethod.getInstance());	
		
		
		
		spinner_Server = (Spinner) findViewById(R.id.spinner_Server);
		CheckBox_Server = (CheckBox)findViewById(R.id.CheckBox_Server);
		String[] serverNames = new String[] { "www.trackhub-lte.example", "www.trackhub.example" };
		ArrayAdapter<String> pArrAdapter = new ArrayAdapter<String>(LoginActivity2.this, R.layout.spinner_item, serverNames);       
		spinner_Server.setAdapter(pArrAdapter);
		pArrAdapter.setDropDownViewResource(R.layout.spinner_drop);
		spinner_Server.setDropDownVerticalOffset(-350);
		
		// Restores the spinner from the saved map type, accepted only as 1 or 2 and mapped to
		// index type-1 (type 2 selects index 1). Otherwise a default locale containing "zh" picks
		// type 2 and index 1, and any other locale picks type 1 and index 0.
		if(AppData.GetInstance(LoginActivity2.this).getMapType() > 0 && spinner_Server.getCount()>1 && AppData.GetInstance(LoginActivity2.this).getMapType() <= 2){
			spinner_Server.setSelection(AppData.GetInstance(LoginActivity2.this).getMapType()-1);
		}else if(Locale.getDefault().toString().indexOf("zh")>-1){
			AppData.GetInstance(LoginActivity2.this).setMapType(2);
			spinner_Server.setSelection(1);
		}else{
			AppData.GetInstance(LoginActivity2.this).setMapType(1);
			spinner_Server.setSelection(0);
		}
		
		
		// Stores position+1 as the map type, the inverse of the index mapping above. It also swaps
		// the arrow on CheckBox_Server: down for the first entry, up for the other.
		spinner_Server.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				
				AppData.GetInstance(LoginActivity2.this).setMapType(position + 1);
				if(position==0)
					CheckBox_Server.setBackgroundResource(R.mipmap.ic_arrow_down);
				else
					CheckBox_Server.setBackgroundResource(R.mipmap.ic_arrow_up);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		
		
		// init runs after the spinner setup, and its final step writes map type 1 to AppData.
		init();

	}
	
	private void init() {
		btnIMEI = (ImageButton) findViewById(R.id.btn_IMEI);
		btnUser = (ImageButton) findViewById(R.id.btn_USER);
		btnLogin = (Button) findViewById(R.id.btn_login);
		cbRemember = (CheckBox) findViewById(R.id.cb_remember);
		etUser = (EditText) findViewById(R.id.et_user);
		etPwd = (EditText) findViewById(R.id.et_pwd);
		etPwd.setTypeface(Typeface.DEFAULT);  
		etPwd.setTransformationMethod(new PasswordTransformationMethod());  
		
		btnIMEI.setImageResource(R.drawable.btn_imei_pressed);
		btnUser.setImageResource(R.drawable.btn_usre);
		
		cbRemember.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
			}
		});
		
		btnIMEI.setOnClickListener(this);
		btnLogin.setOnClickListener(this);
		btnUser.setOnClickListener(this);
		
		//#########################################LOGO GIF 
		ImageView libraryGif = (ImageView)findViewById(R.id.logo);
		Glide.with(this).asGif().load(R.drawable.gifworld).into(libraryGif);
		
		// Saved credentials are restored only when remember was ticked. A saved login type of 0
		// highlights the user button and sets loginType 0; any other value highlights the IMEI
		// button and sets 1.
		cbRemember.setChecked(AppData.GetInstance(this).getLoginRemember());
		if (AppData.GetInstance(this).getLoginRemember()) {
			if (AppData.GetInstance(this).getLoginType() == 0) {
				btnIMEI.setImageResource(R.drawable.btn_imei);
				btnUser.setImageResource(R.drawable.btn_usre_pressed);
				loginType = 0;
			} else {
				btnIMEI.setImageResource(R.drawable.btn_imei_pressed);
				btnUser.setImageResource(R.drawable.btn_usre);
				loginType = 1;
			}
			
			etUser.setText(AppData.GetInstance(this).getUserName());
			// Places the cursor after the restored text in both fields.
			etUser.setSelection(AppData.GetInstance(this).getUserName().length());	
			etPwd.setText(AppData.GetInstance(this).getUserPass());
			etPwd.setSelection(AppData.GetInstance(this).getUserPass().length());			
			
		} else {
			btnIMEI.setImageResource(R.drawable.btn_imei_pressed);
			btnUser.setImageResource(R.drawable.btn_usre);
		}
		
		
		AppData.GetInstance(LoginActivity2.this).setMapType(1);
	}


	/**
	 * Runs getServerPath on a worker thread after preparing a Looper for it, then enters
	 * Looper.loop, which keeps the thread processing messages after the probe returns.
	 */
	private Runnable getServerPathRunnable = new Runnable() {

		@Override
		public void run() {
			Looper.prepare();
			getServerPath();
			Looper.loop();
		}

	};

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_IMEI:
			btnIMEI.setImageResource(R.drawable.btn_imei_pressed);
			btnUser.setImageResource(R.drawable.btn_usre);
			// Switching mode sets loginType and empties both fields.
			loginType = 1;
			clearLogin();
			break;
		case R.id.btn_USER:
			btnIMEI.setImageResource(R.drawable.btn_imei);
			btnUser.setImageResource(R.drawable.btn_usre_pressed);
			loginType = 0;
			clearLogin();
			break;

		case R.id.btn_login:
			String user = etUser.getText().toString().trim();
			String pwd = etPwd.getText().toString().trim();
			
			// The empty checks run on trimmed text, so input of only spaces is rejected; the user
			// name is checked first and only one toast is shown.
			if(TextUtils.isEmpty(user)){
				Toast.makeText(LoginActivity2.this,
						R.string.login_user_empty, Toast.LENGTH_SHORT).show();
				return ;
			}else if(TextUtils.isEmpty(pwd)){
				Toast.makeText(LoginActivity2.this,
						R.string.password_cannot_be_null, Toast.LENGTH_SHORT).show();				
				return ;
			}
			
			
			// If AppData has not recorded this server yet, the probe thread is started and
			// performs the login itself. Once a probe succeeds the stored server matches, and
			// later taps go straight to the request below.
			if (!server.equals(AppData.GetInstance(LoginActivity2.this).getServer())) {
				getServerPath = true;
				new Thread(getServerPathRunnable).start();
			} else {
				getServerPath = false;
				// Sums the DST and zone offsets in milliseconds and truncates to whole hours: for
				// UTC+5:30 without DST, 19,800,000 ms becomes 19,800 s, then 330 min, then 5.
				int timeZone = (Calendar.getInstance().get(Calendar.DST_OFFSET) + Calendar.getInstance().get(Calendar.ZONE_OFFSET))/1000/60/60;
				// Method ID 0 marks the reply as a login result in onWebServiceReceive; the
				// activity registers itself as listener before SyncGet sends the request.
				WebService webService = new WebService(LoginActivity2.this, 0,
						(String) getResources().getText(R.string.loging),
						"LoginByMg");
				HashMap<String, Object> param = new HashMap<String, Object>();
				param.put("Name", user);
				param.put("Pass", pwd);
				param.put("AppID", null);
				param.put("Project", "MONGOOSE");
				webService.addWebServiceListener(this);
				webService.SyncGet(param);
			}

			break;

		default:
			break;
		}
	}
	private void clearLogin(){
		etUser.setText("");
		etPwd.setText("");
	}
	
	
	
	
	
	/**
	 * Runs on the probe thread, so the dialogs and toasts go through the three Handlers rather
	 * than being shown directly.
	 */
	public void getServerPath(){
		
		if(getServerPath){
			loadingDialogHandler.sendEmptyMessage(0);
		}
	
		
		// Plain HTTP GET to the chosen host; any IOException while connecting or opening the
		// stream lands in the catch below.
		String url = "http://" + server + "/getapp.aspx";
		HttpURLConnection conn = null; 
		BufferedReader bufferedReader;
		
		try {
			// The response body is not used; reaching the server is enough
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.connect();
			bufferedReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			
			Log.i("ServerPath", "https://api.trackhub.example/openapiv3.asmx");
			
			bufferedReader.close();
			conn.disconnect();
			
			// Recording the server makes the next login button tap take the direct branch in
			// onClick.
			AppData.GetInstance(LoginActivity2.this).setServer(server);
			AppData.GetInstance(LoginActivity2.this).setServerPath("https://api.trackhub.example/openapiv3.asmx");
			
			// When started from the login button, the dialog is dismissed and the same LoginByMg
			// request is sent with method ID 0, reading the credentials again from the text
			// fields.
			if(getServerPath){
				loadingDialogDismissHandler.sendEmptyMessage(0);
				
				WebService webService = new WebService(LoginActivity2.this, 0,
						(String) getResources().getText(R.string.loging),
						"LoginByMg");
				HashMap<String, Object> param = new HashMap<String, Object>();
				param.put("Name", etUser.getText().toString().trim());
				param.put("Pass", etPwd.getText().toString().trim());
				param.put("Project", "MONGOOSE");
				webService.addWebServiceListener(this);
				webService.SyncGet(param);
				
			}
	
		} catch (IOException e) {
			if (conn != null)
				conn.disconnect();
			// The dismiss message is sent even when no dialog was requested; the dismiss Handler
			// tolerates a null dialog.
			loadingDialogDismissHandler.sendEmptyMessage(0);
			loadingErrorHandler.sendEmptyMessage(0);
			e.printStackTrace();
		}

	}


	@Override
	public void onWebServiceReceive(String currentMethod, int methodID, String response) {
		// Method ID 0 is the login reply; any nonzero state is reported as a wrong plate or
		// password, and nothing is stored.
		if(methodID == 0){
			try {
				JSONObject jsonobject = new JSONObject(response);
				int state = jsonobject.getInt("state");
				if (state != 0) {
					Toast.makeText(LoginActivity2.this,
							R.string.plate_or_password_error, Toast.LENGTH_SHORT)
							.show();
					return;
				}
				// This local loginType comes from the server and shadows the field set by the mode
				// buttons. A value of 0 selects the account branch using userInfo; any other value
				// selects the device branch using deviceInfo.
				int loginType = jsonobject.getInt("loginType");
	
				// With remember off, empty strings overwrite any saved name and password.
				AppData.GetInstance(LoginActivity2.this).setLoginRemember(cbRemember.isChecked());
				AppData.GetInstance(LoginActivity2.this).setUserName(cbRemember.isChecked()?etUser.getText().toString().trim():"");
				AppData.GetInstance(LoginActivity2.this).setUserPass(cbRemember.isChecked()?etPwd.getText().toString().trim():"");
				
				AppData.GetInstance(LoginActivity2.this).setLoginType(loginType);
				if (loginType == 0) {
					JSONObject userInfo = jsonobject.getJSONObject("userInfo");
					String warnStr = userInfo.getString("warnStr");
					// An empty warnStr falls back to eleven fields. Indexing reaches field 10, so
					// the string must hold at least eleven dash-separated integers.
					if(TextUtils.isEmpty(warnStr))
						warnStr = "0-0-0-1-1-1-1-1-1-1-1";
					
					if(userInfo.has("key2018"))
						AppData.GetInstance(LoginActivity2.this).setkey2018(userInfo.getString("key2018"));
					else AppData.GetInstance(LoginActivity2.this).setkey2018("");
					
					// Fields 0 to 2 become the alarm, sound and vibration flags, where 1 means on.
					// alarmSet is field 10 then field 4, each inverted, plus "11": with the
					// default string both are 1, giving "0011".
					String[] warnStr_Ary = warnStr.split("-");
					AppData.GetInstance(LoginActivity2.this).setAlarmAlert(Integer.parseInt(warnStr_Ary[0])==1?true:false);
					AppData.GetInstance(LoginActivity2.this).setAlertSound(Integer.parseInt(warnStr_Ary[1])==1?true:false);
					AppData.GetInstance(LoginActivity2.this).setAlertVibration(Integer.parseInt(warnStr_Ary[2])==1?true:false);
	
					
					String alarmSet = "";
					alarmSet += Integer.parseInt(warnStr_Ary[10])==1?"0":"1";
					alarmSet += Integer.parseInt(warnStr_Ary[4])==1?"0":"1";
					AppData.GetInstance(LoginActivity2.this).setAlarmSet(alarmSet+"11");
					AppData.GetInstance(LoginActivity2.this).setAlarmSet2(warnStr);
					AppData.GetInstance(LoginActivity2.this).setTimeZone(userInfo.getString("timeZone"));
					
					int tempUserId = userInfo.getInt("userID");
					// A different account clears the selected device, so the device-list step
					// falls back to the first device unless the list holds a device with id 0.
					if(AppData.GetInstance(LoginActivity2.this).getUserId() != tempUserId){
						AppData.GetInstance(LoginActivity2.this).setSelectedDevice(0);
						AppData.GetInstance(LoginActivity2.this).setSelectedDeviceName(null);
					}
					AppData.GetInstance(LoginActivity2.this).setUserId(tempUserId);
					
					
				    String password = etPwd.getText().toString().trim(); 
				    // If the entered password equals this literal, a notice offers to open the
				    // Password screen and the method returns, so the device list is never
				    // requested on this path.
				    if(password.equals("123456")){
				    	Builder alert = new Builder(LoginActivity2.this);
						alert.setMessage(R.string.password_simple_ps);
						alert.setTitle(R.string.notice);
						alert.setPositiveButton(R.string.Password_change, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {    
								Intent intent = new Intent();
				        		intent.setClass(LoginActivity2.this, Password.class);
				        		startActivity(intent);
							}
						});
						Dialog dialog = alert.create();
						dialog.show();
						return;
				    }
				    
					// Method ID 1 routes the reply to the device-list branch; PageNo 1 with
					// PageCount 10000 requests one page of up to 10000 entries.
					WebService webService = new WebService(LoginActivity2.this, 1,
							(String) getResources().getText(R.string.loading),
							"GetDeviceList");
					HashMap<String, Object> param = new HashMap<String, Object>();
					param.put("ID", AppData.GetInstance(LoginActivity2.this).getUserId());
					param.put("PageNo", 1);
					param.put("PageCount", 10000);
					param.put("TypeID", 0);
					param.put("IsAll",true);
					param.put("Language", getResources().getConfiguration().locale.getLanguage());
					webService.addWebServiceListener(this);
					webService.SyncGetReturnByThread(param);
				} else {
					
					try{
						
						// Parse failures in this block are only logged, so the device fields below
						// are still read from deviceInfo.
						JSONObject userInfo2 = new JSONObject(jsonobject.getString("deviceInfo"));
						String warnStr = userInfo2.optString("warnStr");
						
						if(warnStr == null || warnStr.length() == 0)
							warnStr = "0-0-0-1-1-1-1-1-1-1-1";
						
						String key2018 = new JSONObject(jsonobject.getString("deviceInfo")).optString("key2018");
						
						if(key2018 == null || key2018.length()<=0)
							AppData.GetInstance(LoginActivity2.this).setkey2018("");
						else
							AppData.GetInstance(LoginActivity2.this).setkey2018(key2018);
						
						
						String[] warnStr_Ary = warnStr.split("-");
						AppData.GetInstance(LoginActivity2.this).setAlarmAlert(Integer.parseInt(warnStr_Ary[0])==1?true:false);
						AppData.GetInstance(LoginActivity2.this).setAlertSound(Integer.parseInt(warnStr_Ary[1])==1?true:false);
						AppData.GetInstance(LoginActivity2.this).setAlertVibration(Integer.parseInt(warnStr_Ary[2])==1?true:false);
	
						
						String alarmSet = "";
						alarmSet += Integer.parseInt(warnStr_Ary[10])==1?"0":"1";
						alarmSet += Integer.parseInt(warnStr_Ary[4])==1?"0":"1";
						AppData.GetInstance(LoginActivity2.this).setAlarmSet(alarmSet+"11");
						AppData.GetInstance(LoginActivity2.this).setAlarmSet2(warnStr);
					}catch(JSONException e){
						e.printStackTrace();
					}
					
					try{
						// deviceInfo is parsed again for each field; a missing deviceID,
						// deviceName, sendCommand or timeZone ends the block with the data-error
						// toast.
						int tempDeviceId = new JSONObject(jsonobject.getString("deviceInfo")).getInt("deviceID");
						AppData.GetInstance(LoginActivity2.this).setSelectedDevice(tempDeviceId);
						AppData.GetInstance(LoginActivity2.this).setSelectedDeviceName(new JSONObject(jsonobject.getString("deviceInfo")).getString("deviceName"));
						AppData.GetInstance(LoginActivity2.this).setCommand(new JSONObject(jsonobject.getString("deviceInfo")).getString("sendCommand"));
						// Device logins store user ID 0. A later account login therefore sees a
						// changed user ID, unless its ID is 0, and resets the selected device.
						AppData.GetInstance(LoginActivity2.this).setUserId(0);
						AppData.GetInstance(LoginActivity2.this).setTimeZone(new JSONObject(jsonobject.getString("deviceInfo")).getString("timeZone"));
						
						try{
							// Any failure reading model, including a missing key, stores model 0
							// instead of aborting the login.
							AppData.GetInstance(LoginActivity2.this).setSelectedDeviceModel(new JSONObject(jsonobject.getString("deviceInfo")).getInt("model"));
						}catch(Exception e){
							AppData.GetInstance(LoginActivity2.this).setSelectedDeviceModel(0);
						}

						
						
					    String password = etPwd.getText().toString().trim(); 
					    if(password.equals("123456")){
					    	Builder alert = new Builder(LoginActivity2.this);
							alert.setMessage(R.string.password_simple_ps);
							alert.setTitle(R.string.notice);
							alert.setPositiveButton(R.string.Password_change, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {    
									Intent intent = new Intent();
					        		intent.setClass(LoginActivity2.this, Password.class);
					        		startActivity(intent);
								}
							});
							Dialog dialog = alert.create();
							dialog.show();
							return;
					    }
					    
					    
					    // Device logins skip the device list and open DeviceTrackingG directly,
					    // finishing this screen so that back does not return to it.
					    Intent intent = new Intent();
					    intent.setClass(LoginActivity2.this, DeviceTrackingG.class);
						startActivity(intent);
						finish();
					    
					}catch (JSONException e) {
						Toast.makeText(LoginActivity2.this, R.string.getdataerror, Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
					
				}
	
	
			} catch (JSONException e) {
				Toast.makeText(LoginActivity2.this, R.string.getdataerror, Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
		}else if(methodID == 1){
			try {
				JSONObject jsonobject = new JSONObject(response);
				int state = jsonobject.getInt("state");
				if (state == 0) {
					AppData.GetInstance(LoginActivity2.this).setLoginRemember(cbRemember.isChecked());
					
					((Application) getApplication()).SetDeviceListArray(jsonobject.getJSONArray("arr"), response);
					// The previous selection is kept only if its id is still in the list: the
					// selection is reset to 0, and a matching id restores the id, name and
					// command.
					int deviceId = AppData.GetInstance(LoginActivity2.this).getSelectedDevice();
		
					AppData.GetInstance(LoginActivity2.this).setSelectedDevice(0);
					for(int i=0; i<Application.GetDeviceListArray().length(); i++){
						JSONObject deviceItem = Application.GetDeviceListArray().getJSONObject(i);
						if(deviceId == deviceItem.getInt("id")){
							AppData.GetInstance(LoginActivity2.this).setSelectedDevice(deviceItem.getInt("id"));
							AppData.GetInstance(LoginActivity2.this).setSelectedDeviceName(deviceItem.getString("name"));
							AppData.GetInstance(LoginActivity2.this).setCommand(deviceItem.getString("sendCommand"));			
							break;
						}			
					}
					
					// With no match the first device is chosen; an empty list leaves the selection
					// at 0 and still opens the tracking screen.
					if(AppData.GetInstance(LoginActivity2.this).getSelectedDevice() == 0 && Application.GetDeviceListArray().length() >0){
						JSONObject deviceItem = Application.GetDeviceListArray().getJSONObject(0);
						AppData.GetInstance(LoginActivity2.this).setSelectedDevice(deviceItem.getInt("id"));
						AppData.GetInstance(LoginActivity2.this).setSelectedDeviceName(deviceItem.getString("name"));
						AppData.GetInstance(LoginActivity2.this).setCommand(deviceItem.getString("sendCommand"));		
					}
		
					
					Intent intent = new Intent();
					intent.setClass(LoginActivity2.this, DeviceTrackingG.class);
					startActivity(intent);
					finish();
				} else{
					// State 2002 gets the no-device message; every other nonzero state gets the
					// generic data error.
					if(state == 2002 ){
						Toast.makeText(LoginActivity2.this, R.string.nodevice, Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(LoginActivity2.this, R.string.getdataerror, Toast.LENGTH_SHORT).show();
					}
				}
				
			} catch (JSONException e) {
				// Parse errors on this reply are only logged, leaving the user on the login
				// screen.
				e.printStackTrace();
			}	
		}		
	}


}
