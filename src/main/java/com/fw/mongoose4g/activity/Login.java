/*
 * Runs the sign-in screen of an Android app. It has two tabs, a plate tab at index 0 and a
 * username tab at index 1, which share one name field and one password field. The login button
 * checks the input and sends the "Login" web service call. If the typed server differs from the
 * stored one, it first probes that server on a worker thread and saves the result. The Login reply
 * (index 0) saves credentials and alarm settings. A plate login then opens Home directly, while a
 * username login first sends "GetDeviceList" (index 1), whose reply picks a device and opens Main.
 * A separate dialog sends a registration SMS, and two receivers report its send and delivery
 * outcome.
 */
package com.fw.mongoose4g.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.mongoose4g.R;
import com.fw.mongoose4g.util.AppData;
import com.fw.mongoose4g.util.Application;
import com.fw.mongoose4g.util.WebService;
import com.fw.mongoose4g.util.WebService.WebServiceListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives both button clicks and web service replies. The reply's index tells a Login reply (0)
 * from a GetDeviceList reply (1).
 */
public class Login extends TabActivity implements OnClickListener, WebServiceListener
{
	private EditText editText_Server;
	private EditText editText_UserName;
	private EditText editText_Password;
	private Button button_login;
	private CheckBox checkBox_Remember;
	private Spinner spinner_mapType;
	/**
	 * The tab tags are passed to newTabSpec and later compared by reference with ==, so these same
	 * String objects must be used.
	 */
	private static String strTab_User = "tab_username";
	private static String strTab_Plate = "tab_plate";
	private TabHost tabhost;
	/**
	 * The "1" pair holds what was typed on the username tab, and the "2" pair what was typed on
	 * the plate tab, while the other tab is showing.
	 */
	private String tempUsername1;
	private String tempPassword1;
	private String tempUsername2;
	private String tempPassword2;
	/**
	 * One progress dialog shared by the registration SMS, the server probe and the SMS receiver;
	 * whichever shows it last is the one dismissed.
	 */
	private ProgressDialog loadingProgressDialog;
	/**
	 * True when a login must follow a server probe. getServerPath shows the loading dialog and
	 * logs in only while this is set.
	 */
	private boolean getServerPath;
	
	/**
	 * Custom broadcast actions attached to the outgoing registration SMS, so SMSReceiver can tell
	 * send reports from delivery reports.
	 */
	private static String ACTION_SMS_SEND = "lab.demo.sms.send";
	private static String ACTION_SMS_DELIVERY = "lab.demo.sms.delivery";
	private SMSReceiver sendReceiver,deliveryReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);
		
		tabhost = this.getTabHost(); 
		
		LayoutInflater inflaterUser = LayoutInflater.from(this); 
		View itemUser = inflaterUser.inflate(R.layout.tab_item_view, null);
		TextView tv1 = (TextView)itemUser.findViewById(R.id.tab_item_view_textview);
		ImageView iv1 = (ImageView)itemUser.findViewById(R.id.tab_item_view_imageview);
		iv1.setImageResource(R.drawable.login_tab_account);
		tv1.setText(R.string.loginbyUserName);
		
		LayoutInflater inflaterPlate = LayoutInflater.from(this); 
		View itemPlate = inflaterPlate.inflate(R.layout.tab_item_view, null);
		TextView tv2 = (TextView)itemPlate.findViewById(R.id.tab_item_view_textview);
		ImageView iv2 = (ImageView)itemPlate.findViewById(R.id.tab_item_view_imageview);
		iv2.setImageResource(R.drawable.login_tab_car);
		tv2.setText(R.string.loginbyPlate);
		
		// The plate tab is added first, so it is index 0 and the username tab is index 1.
		// LoginType and the stored login type both depend on this order.
		tabhost.addTab(tabhost.newTabSpec(strTab_Plate).setIndicator(itemPlate).setContent(R.id.login_layout_plate));
		tabhost.addTab(tabhost.newTabSpec(strTab_User).setIndicator(itemUser).setContent(R.id.login_layout_user));
		tabhost.setOnTabChangedListener(new OnTabChangeListener() 
		{
			@Override
			public void onTabChanged(String tabId)
			{
				// Each tab keeps its own entered name and password
				if(tabId==strTab_User)
				{
					// Entering the username tab: the plate tab's text is saved into the "2" pair,
					// then the earlier username-tab text is restored from the "1" pair. The else
					// branch does the reverse.
					editText_UserName.setHint(R.string.username);
					tempUsername2 = editText_UserName.getText().toString().trim();
					tempPassword2 = editText_Password.getText().toString().trim();
					editText_UserName.setText(tempUsername1);
					editText_Password.setText(tempPassword1);
				}
				else
				{
					editText_UserName.setHint(R.string.plate);
					tempUsername1 = editText_UserName.getText().toString().trim();
					tempPassword1 = editText_Password.getText().toString().trim();
					editText_UserName.setText(tempUsername2);
					editText_Password.setText(tempPassword2);
				}
			}  
		   });

		spinner_mapType = (Spinner) findViewById(R.id.spinner_mapType);
		String[] maptype = new String[] 
		{ 
			getResources().getString(R.string.googleMap)
		}; 

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, maptype);
		spinner_mapType.setAdapter(adapter);
		spinner_mapType.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() 
		{

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// Only one map entry exists, so position 0 stores map type 1, which onClick treats
				// as needing Google Play services.
				AppData.GetInstance(Login.this).setMapType(position+1);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
				
			}
		});
		
		editText_Server = (EditText)findViewById(R.id.editText_Server);
		editText_UserName = (EditText)findViewById(R.id.editText_UserName);
		editText_Password = (EditText)findViewById(R.id.editText_Password);
		checkBox_Remember = (CheckBox) findViewById(R.id.checkBox_Remember);
		// The fields must be looked up before setCurrentTab below, because switching tabs runs the
		// listener, which reads and writes them.
		checkBox_Remember.setChecked(AppData.GetInstance(this).getLoginRemember());

		button_login = (Button)findViewById(R.id.button_login);
		button_login.setOnClickListener(this);
		
		if(AppData.GetInstance(this).getServer()!=null&&AppData.GetInstance(this).getServer().length()>0)
		{
			editText_Server.setText(AppData.GetInstance(this).getServer());
		}
		
		// A stored login type of 1 means plate login (see onWebServiceReceive, which stores 1
		// minus the tab index), so it reopens tab 0.
		if (AppData.GetInstance(this).getLoginRemember())
		{
			if (AppData.GetInstance(this).getLoginType()==1)
			{
				tabhost.setCurrentTab(0);
			}
			else
			{
				tabhost.setCurrentTab(1);
			}
			
			editText_UserName.setText(AppData.GetInstance(this).getUserName());
			editText_Password.setText(AppData.GetInstance(this).getUserPass());
		}
		else
		{
			tabhost.setCurrentTab(0);
		}
		
		findViewById(R.id.button_sms).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v)
			{
				Intent i = new Intent();
				i.setClass(Login.this, SMSLogin.class);
				startActivity(i);
			}
		});
		
		findViewById(R.id.button_reg).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v)
			{
				showRegDialog();
			}
		});
		
		// The register button is hidden unless the locale language contains "zh", and the SMS
		// button takes the login button's width to fill the row.
		if(getResources().getConfiguration().locale.getLanguage().indexOf("zh")==-1)
		{
			findViewById(R.id.button_reg).setVisibility(View.GONE);
			findViewById(R.id.button_sms).getLayoutParams().width = button_login.getLayoutParams().width;
		}
		
		// Both receivers stay registered for the activity's whole life and are unregistered in
		// onDestroy; each handles one action.
		sendReceiver = new SMSReceiver();
		IntentFilter sendFilter = new IntentFilter(ACTION_SMS_SEND);
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
		{ 
			registerReceiver(sendReceiver, sendFilter, Context.RECEIVER_EXPORTED); 
		}
		else
			registerReceiver(sendReceiver, sendFilter);
		
		deliveryReceiver = new SMSReceiver();
		IntentFilter deliveryFilter = new IntentFilter(ACTION_SMS_DELIVERY); 
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
		{ 
			registerReceiver(deliveryReceiver, deliveryFilter, Context.RECEIVER_EXPORTED); 
		}
		else
			registerReceiver(deliveryReceiver, deliveryFilter);
	}

	/**
	 * Builds a two-field dialog that texts a registration command to the device's phone. The
	 * result arrives later through SMSReceiver.
	 */
	private void showRegDialog()
	{
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		final EditText et_devicePassword = new EditText(this);
		final EditText et_devicePhone = new EditText(this); 
		et_devicePassword.setHint(R.string.Device_Password);
		et_devicePassword.setFocusable(true);
		et_devicePhone.setHint(R.string.devicephone); 
		et_devicePhone.setFocusable(true);
		layout.addView(et_devicePassword);
		layout.addView(et_devicePhone);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.reg)
						 .setView(layout)
						 .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
						 {
							 public void onClick(DialogInterface dialog, int whichButton)
							 {
								 dialog.dismiss();
							 }
						 })
						 .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener()
						 {
							 public void onClick(DialogInterface dialog, int whichButton)
							 {
								 String strdevicePassword = et_devicePassword.getText().toString();
								 String strdevicePhone = et_devicePhone.getText().toString();
				
								 // An empty field reopens a fresh dialog with new, empty inputs,
								 // so anything already typed in the other field is lost.
								 if(strdevicePassword.length()==0)
								 {
								 	showRegDialog();
								 	return;
								}
								 
								 if(strdevicePhone.length()==0)
								 {
									 showRegDialog();
									 return;
								}
								 
								
								// For example, password 123456 and phone 5550100 give the text
								// "pw,123456,zx,5550100", sent to 5550100.
								String strSMSText = "pw,"+strdevicePassword+",zx,"+strdevicePhone;
								SmsManager smsManager = SmsManager.getDefault();
								Intent sendIntent = new Intent(ACTION_SMS_SEND); 
								// Both PendingIntents use request code 0, but their actions
								// differ, so they stay separate broadcasts.
								PendingIntent sendPI = PendingIntent.getBroadcast(Login.this, 0, sendIntent, PendingIntent.FLAG_IMMUTABLE);

								Intent deliveryIntent = new Intent(ACTION_SMS_DELIVERY); 
								PendingIntent deliverPI = PendingIntent.getBroadcast(Login.this, 0, deliveryIntent, PendingIntent.FLAG_IMMUTABLE);

								smsManager.sendTextMessage(strdevicePhone, null, strSMSText, sendPI, deliverPI);
								
								// This dialog cannot be cancelled. It is closed only when
								// SMSReceiver gets the send or delivery broadcast.
								loadingProgressDialog = new ProgressDialog(Login.this);
								loadingProgressDialog.setMessage(Login.this.getResources().getString(R.string.command_sending));
								loadingProgressDialog.setCancelable(false);
								loadingProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
								loadingProgressDialog.show();
							 }
						 }).create();
		
		builder.show();
	}
	
	@Override
	public void onClick(View v)
	{
		// Map type 1 comes from the single spinner entry, so login is blocked whenever Play
		// services are not available.
		if(AppData.GetInstance(this).getMapType()==1&&!isGoogleMapsInstalled())
		{
			Toast.makeText(this,R.string.not_support_google_map,3000).show();
			return;
		}
		
		// The checkbox is saved before validation, so it is stored even when the input is then
		// rejected.
		AppData.GetInstance(this).setLoginRemember(checkBox_Remember.isChecked());
		
		String strServer =editText_Server.getText().toString().trim().replace("http://", "");
		String strUserName = editText_UserName.getText().toString().trim();
		String strPassword = editText_Password.getText().toString().trim();
		
		if(strServer==null||strServer.length()==0)
		{
			Toast.makeText(this, R.string.server_cannot_be_null, 3000).show();
			return;
		}
		
		if(strUserName==null||strUserName.length()==0)
		{
			if (tabhost.getCurrentTabTag()==strTab_User)
			{
				Toast.makeText(this, R.string.username_cannot_be_null, 3000).show();
			}
			else
			{
				Toast.makeText(this, R.string.plate_cannot_be_null, 3000).show();
			}
			
			return;
		}

		if(strPassword==null||strPassword.length()==0)
		{
			Toast.makeText(this, R.string.password_cannot_be_null, 3000).show();
			return;
		}

		// When the server matches the saved one, its server path is already stored, so login goes
		// straight to the web service. Otherwise the server is probed first.
		if(strServer.equals(AppData.GetInstance(this).getServer()))
		{
			getServerPath=false;
			// Local offset from UTC in minutes, sent as "H:MM"
			int offset  = (Calendar.getInstance().get(Calendar.DST_OFFSET) + Calendar.getInstance().get(Calendar.ZONE_OFFSET))/60000;
			
			// The offset is in minutes; for example, UTC-3:30 gives -210, and -210/60 truncates to
			// -3, with the remainder -30 shown as "30", so the result is "-3:30".
			String str=offset/60+":"+String.format("%02d", Math.abs(offset-(offset/60)*60));
			
			// Index 0 marks this as the Login call for onWebServiceReceive.
			WebService ws = new WebService(this, 0,(String)getResources().getText(R.string.loging),"Login");
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("Name", strUserName);
			params.put("Pass", strPassword);
			// Tab 0 (plate) sends LoginType "1", and tab 1 (username) sends "0".
			params.put("LoginType",tabhost.getCurrentTab()==0?"1":"0");
			params.put("GMT", str);
			params.put("LoginAPP", "TKSTAT");
			ws.addWebServiceListener(Login.this);
			ws.SyncGet(params);
		}
		else
		{
			// The network read below cannot run on the UI thread, so the probe runs on a worker
			// thread, and the login follows from there.
			getServerPath=true;
			new Thread(getServerPathRunnable).start();
		}
	}
	
	/**
	 * Prepares a message loop on the worker thread before the probe, then keeps that loop running
	 * after it.
	 */
	private Runnable getServerPathRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			Looper.prepare();
			getServerPath();
			Looper.loop();
		}
	};
	
	/**
	 * Reads the first line of getapp.aspx on the typed server. A line of at least five characters
	 * is treated as the server path, and both server and path are saved. Called from the worker
	 * thread, it reaches the UI only through the three Handlers below.
	 */
	public void getServerPath()
	{
		if(getServerPath)
		{
			loadingDialogHandler.sendEmptyMessage(0);
		}
		
		HttpURLConnection urlConnection = null;
		try
		{
			String server = editText_Server.getText().toString().trim().replace("http://", "");
			
			// The typed host is read again here, so edits made after the click are the ones
			// probed.
			urlConnection = (HttpURLConnection)new URL("http://"+server+"/getapp.aspx").openConnection();
		    urlConnection.connect();
		    BufferedReader rd = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
		    String serverPath=rd.readLine();
		    Log.i("ServerPath",String.valueOf(serverPath));
		    rd.close();
	    
	        urlConnection.disconnect();
		    // A missing or too-short first line counts as failure, just like a network error: the
		    // dialog is closed and the internet error toast is shown.
		    if(serverPath != null && serverPath.length()>=5)
		    {
		    	AppData.GetInstance(this).setServer(server);
		    	AppData.GetInstance(this).setServerPath(serverPath);
		    	// Dismissing before SyncGet lets the web service call show its own "logging in"
		    	// message.
		    	if(getServerPath)
		    	{
					loadingDialogDismissHandler.sendEmptyMessage(0);
					
		    		String strUserName = editText_UserName.getText().toString().trim();
		    		String strPassword = editText_Password.getText().toString().trim();
		    		
		    		int offset  = (Calendar.getInstance().get(Calendar.DST_OFFSET) + Calendar.getInstance().get(Calendar.ZONE_OFFSET))/60000;
					String str=offset/60+":"+String.format("%02d", Math.abs(offset-(offset/60)*60));

					WebService ws = new WebService(this, 0,(String)getResources().getText(R.string.loging),"Login");
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("Name", strUserName);
					params.put("Pass", strPassword);
					params.put("LoginType",tabhost.getCurrentTab()==0?"1":"0");
					params.put("GMT", str);
					params.put("LoginAPP", "TKSTAT");
					ws.addWebServiceListener(Login.this);
					ws.SyncGet(params);
		    	}
		    }
		    else
		    {
				loadingDialogDismissHandler.sendEmptyMessage(0);
				loadingErrorHandler.sendEmptyMessage(0);
		    }
		}
		catch (IOException e)
		{
			if(urlConnection!=null)
				urlConnection.disconnect();
			loadingDialogDismissHandler.sendEmptyMessage(0);
			loadingErrorHandler.sendEmptyMessage(0);
			e.printStackTrace();
		}
	}
	
	
	/**
	 * These three Handlers are created during field setup, which happens on the main thread, so
	 * messages sent from the worker thread run on the UI thread.
	 */
	private Handler loadingDialogHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			try
			{
				super.handleMessage(msg);
				loadingProgressDialog = new ProgressDialog(Login.this);
				loadingProgressDialog.setMessage(getResources().getString(R.string.loading));
				loadingProgressDialog.setCancelable(false);
				loadingProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				loadingProgressDialog.show();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Checks for null because the error path can dismiss before any dialog was ever shown.
	 */
	private Handler loadingDialogDismissHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			try
			{
				super.handleMessage(msg);
				if(loadingProgressDialog!=null)
					loadingProgressDialog.dismiss();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};
	
	private Handler loadingErrorHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			try
			{
				super.handleMessage(msg);
				Toast.makeText(Login.this, R.string.waring_internet_error, 3000).show();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Back (not a key repeat) asks before exiting. Every key, Back included, is reported as
	 * handled, so the default Back behaviour never runs.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			dialog();
		}
		return true;
	}

	protected void dialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.sure_to_exit);
		builder.setTitle(R.string.notice);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				// Kills the whole app process, not just this activity.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Handles both replies. Index 0 is Login and index 1 is GetDeviceList, and state 0 means
	 * success in both. Bad JSON anywhere shows the get-data-error toast.
	 */
	public void onWebServiceReceive(String methodName, int index, String data)
	{
		try
		{
			JSONObject jsonObject = new JSONObject(data);
			int state = jsonObject.getInt("state");
			if(index==0)
			{
				if (state == 0)
				{
					if (checkBox_Remember.isChecked())
					{
						AppData.GetInstance(this).setUserName(editText_UserName.getText().toString());
						AppData.GetInstance(this).setUserPass(editText_Password.getText().toString());
					} else
					{
						AppData.GetInstance(this).setUserName("");
						AppData.GetInstance(this).setUserPass("");
					}
					// Tab 0 stores type 1 and tab 1 stores type 0, which onCreate reads back to
					// pick the tab.
					AppData.GetInstance(this).setLoginType(1 - tabhost.getCurrentTab());

					if (tabhost.getCurrentTab() == 1)
					{
						// The default has eleven dash-separated flags and is used when the account
						// has no warnStr.
						String alarmSettings = "0-0-0-1-1-1-1-1-1-1-1";
						try
						{
							String strWarnStr = new JSONObject(jsonObject.getString("userInfo")).getString("warnStr");
							if (strWarnStr != null && strWarnStr.length() != 0)
								alarmSettings = strWarnStr;
							
							String[] settings = alarmSettings.split("-");
							AppData.GetInstance(Login.this).setAlarmAlert(Integer.parseInt(settings[0]) == 1);
							AppData.GetInstance(Login.this).setAlertSound(Integer.parseInt(settings[1]) == 1);
							AppData.GetInstance(Login.this).setAlertVibration(Integer.parseInt(settings[2]) == 1);
							// Builds a four-character flag string: "0" if flag 10 is 1, else "1";
							// then "0" if flag 4 is 1, else "1"; then "11". The default gives
							// "0011".
							AppData.GetInstance(Login.this).setAlarmSet((Integer.parseInt(settings[10]) == 1 ? "0" : "1")+ (Integer.parseInt(settings[4]) == 1 ? "0" : "1")+ "11");
							AppData.GetInstance(Login.this).setAlarmSet2(alarmSettings);
						} catch (JSONException e)
						{
							e.printStackTrace();
						}
						
						try
						{
							int userId = new JSONObject(jsonObject.getString("userInfo")).getInt("userID");
							// A different account than last time clears the saved device, so the
							// device-list step below does not reuse another user's device.
							if(AppData.GetInstance(this).getUserId()!=userId)
							{
								AppData.GetInstance(this).setSelectedDevice(0);
								AppData.GetInstance(this).setSelectedDeviceName(null);
							}
							AppData.GetInstance(this).setUserId(userId);
							AppData.GetInstance(this).setTimeZone(new JSONObject(jsonObject.getString("userInfo")).getString("timeZone"));
							
							// Index 1 sends the GetDeviceList reply back into this method's else
							// branch. PageCount 10000 asks for the whole list in one page.
							WebService ws = new WebService(this, 1,(String)getResources().getText(R.string.loading),"GetDeviceList");
							HashMap<String, Object> params = new HashMap<String, Object>();
							params.put("ID", AppData.GetInstance(this).getUserId());
							params.put("PageNo", 1);
							params.put("PageCount", 10000);
							params.put("TypeID", 0);
							params.put("IsAll", true);
							params.put("Language", getResources().getConfiguration().locale.getLanguage());
							ws.addWebServiceListener(Login.this);
							ws.SyncGetReturnByThread(params);
						} 
						catch (JSONException e)
						{
							Toast.makeText(this, R.string.getdataerror, Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
					}
					 else 
					{
						try 
						{
							// The plate login reads the same alarm layout, but from deviceInfo
							// instead of userInfo.
							String alarmSettings = "0-0-0-1-1-1-1-1-1-1-1";
							try
							{
								String strWarnStr = new JSONObject(jsonObject.getString("deviceInfo")).getString("warnStr");
								if (strWarnStr != null && strWarnStr.length() != 0)
									alarmSettings = strWarnStr;
								
								String[] settings = alarmSettings.split("-");
								AppData.GetInstance(Login.this).setAlarmAlert(Integer.parseInt(settings[0]) == 1);
								AppData.GetInstance(Login.this).setAlertSound(Integer.parseInt(settings[1]) == 1);
								AppData.GetInstance(Login.this).setAlertVibration(Integer.parseInt(settings[2]) == 1);
								AppData.GetInstance(Login.this).setAlarmSet((Integer.parseInt(settings[10]) == 1 ? "0" : "1")
										+ (Integer.parseInt(settings[4]) == 1 ? "0" : "1")
										+ "11");
								AppData.GetInstance(Login.this).setAlarmSet2(alarmSettings);
							} catch (JSONException e)
							{
								e.printStackTrace();
							}
							
							// A plate login is tied to one device, so it is selected directly and
							// the user id is set to 0, with no device list fetched.
							int deviceId = new JSONObject(jsonObject.getString("deviceInfo")).getInt("deviceID");
							AppData.GetInstance(Login.this).setSelectedDevice(deviceId);
							AppData.GetInstance(Login.this).setSelectedDeviceName(new JSONObject(
								jsonObject.getString("deviceInfo")).getString("deviceName"));
							AppData.GetInstance(Login.this).setCommand(new JSONObject(
									jsonObject.getString("deviceInfo")).getString("sendCommand"));
							AppData.GetInstance(Login.this).setUserId(0);
							AppData.GetInstance(Login.this).setTimeZone(new JSONObject(
									jsonObject.getString("deviceInfo")).getString("timeZone"));
							try
							{
								// The model field may be missing, and any failure to read it
								// stores model 0.
								AppData.GetInstance(Login.this).setSelectedDeviceModel(new JSONObject(jsonObject.getString("deviceInfo")).getInt("model"));
							}
							catch (Exception e)
							{
								AppData.GetInstance(Login.this).setSelectedDeviceModel(0);
							}
							Intent intent = new Intent();
							intent.setClass(Login.this, Home.class);
							startActivity(intent);
							finish();
						} 
						catch (JSONException e) 
						{
							e.printStackTrace();
						}
					}
				}
				else
				{
					// Tab 1 is the username tab, so its failure message names the username, and
					// tab 0's names the plate.
					if (tabhost.getCurrentTab() == 1)
					{
						Toast.makeText(this, R.string.username_or_password_error, Toast.LENGTH_SHORT).show();
					} else
					{
						Toast.makeText(this, R.string.plate_or_password_error, Toast.LENGTH_SHORT).show();
					}
				}
			}
			else
			{
				if(state==0)
				{
					// The whole reply is kept in Application so later screens can read the device
					// list without fetching it again.
					JSONArray array = jsonObject.getJSONArray("arr");
					((Application)this.getApplication()).SetDeviceListArray(array,data);
					
					// The previous selection is remembered, then cleared, so it is restored only
					// if that device is still in the new list.
					int selectedDeviceId = AppData.GetInstance(this).getSelectedDevice();
					AppData.GetInstance(this).setSelectedDevice(0);

					for(int i=0;i<Application.GetDeviceListArray().length();i++)
					{
						JSONObject device=Application.GetDeviceListArray().getJSONObject(i);
						if(selectedDeviceId==device.getInt("id"))
						{
							AppData.GetInstance(this).setSelectedDevice(device.getInt("id"));
							AppData.GetInstance(this).setSelectedDeviceName(device.getString("name"));
							AppData.GetInstance(this).setCommand(device.getString("sendCommand"));
							break;
						}
					}
					
					// If no match is found, the first device is chosen. With an empty list the
					// selection stays 0 and Main still opens.
					if(AppData.GetInstance(this).getSelectedDevice()==0)
					{
						if(Application.GetDeviceListArray().length()>0)
						{
							JSONObject device=Application.GetDeviceListArray().getJSONObject(0);
							AppData.GetInstance(this).setSelectedDevice(device.getInt("id"));
							AppData.GetInstance(this).setSelectedDeviceName(device.getString("name"));
							AppData.GetInstance(this).setCommand(device.getString("sendCommand"));
						}
					}

					Intent intent = new Intent();
					intent.setClass(this, Main.class);
					startActivity(intent);
					finish();
				}
				else if(state==2002)
				{
					// State 2002 gets its own no-device message, and any other nonzero state shows
					// the generic error.
					Toast.makeText(this, R.string.nodevice, Toast.LENGTH_SHORT).show();
				}
				else
				{
					Toast.makeText(this, R.string.getdataerror, Toast.LENGTH_SHORT).show();
				}
			}
		} 
		catch (JSONException e) 
		{
			Toast.makeText(this, R.string.getdataerror, Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}
	
	/**
	 * Despite its name, this checks only that Google Play services report SUCCESS.
	 */
	public boolean isGoogleMapsInstalled()
    {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
    }
	
	/**
	 * Handles both registration SMS broadcasts. Either one closes the sending dialog, and each
	 * action is then reported on its own.
	 */
	public class SMSReceiver extends BroadcastReceiver 
	{
		@Override 
		public void onReceive(Context context, Intent intent) 
		{ 
			String action = intent.getAction(); 
			int resultCode = getResultCode();
			// The first broadcast to arrive dismisses the dialog and clears the field, so the
			// second one finds null and skips this.
			if(loadingProgressDialog!=null)
			{
				loadingProgressDialog.dismiss();
				loadingProgressDialog  = null;
			}
			
			if(action.equals(ACTION_SMS_SEND))
			{
				// Only OK and the four listed error codes show a toast. Any other result code
				// closes the dialog silently.
				switch(resultCode) 
				{
					case Activity.RESULT_OK: 
						Toast.makeText(Login.this, R.string.Command_send_ok, 3000).show();
						break; 
					case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					case SmsManager.RESULT_ERROR_RADIO_OFF:
					case SmsManager.RESULT_ERROR_NULL_PDU:
					case SmsManager.RESULT_ERROR_NO_SERVICE:
						Toast.makeText(Login.this, R.string.Command_send_failed, Toast.LENGTH_SHORT).show();
						break; 
				} 
			}
			else if(action.equals(ACTION_SMS_DELIVERY) && resultCode == SmsManager.RESULT_ERROR_RADIO_OFF)
			{
				// A delivery report shows a toast only for radio-off; every other delivery result
				// code is ignored.
				Toast.makeText(Login.this, R.string.Command_send_failed, Toast.LENGTH_SHORT).show();
			}
		} 
	} 
	
	@SuppressWarnings("deprecation") @Override protected void onDestroy() 
	{
		super.onDestroy();
	
		// Pairs with the two registerReceiver calls in onCreate, so each receiver is unregistered
		// exactly once.
		unregisterReceiver(sendReceiver);
		unregisterReceiver(deliveryReceiver);
	}
}
