package com.fw.mongoose4g.activity;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.fw.mongoose4g.R;
import com.fw.mongoose4g.service.Alert;

/**
 * Main screen of a user account: the menu, all devices on the map, the device list and adding a
 * device, each an activity in its own tab.
 */
public class Main extends TabActivity
{
	private static String strTab_Home = "tab_home";
	private static String strTab_Monitoring = "tab_monitoring";
	private static String strTab_DeviceList = "tab_devicelist";
	private static String strTab_Addnew = "tab_addnew";
	private TabHost tabhost;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		tabhost = this.getTabHost();

		Intent homeIntent = new Intent();
		homeIntent.setClass(this, Home.class);
		tabhost.addTab(tabhost.newTabSpec(strTab_Home).setIndicator(createIndicator(R.drawable.login_tab_account, R.string.tab_home)).setContent(homeIntent));

		Intent monitoringIntent = new Intent();
		monitoringIntent.setClass(this, MonitoringG.class);
		tabhost.addTab(tabhost.newTabSpec(strTab_Monitoring).setIndicator(createIndicator(R.drawable.ic_real, R.string.tab_monitoring)).setContent(monitoringIntent));

		// Without the "Main" extra DeviceList broadcasts the chosen device instead of opening Main
		Intent deviceListIntent = new Intent();
		deviceListIntent.setClass(this, DeviceList.class);
		tabhost.addTab(tabhost.newTabSpec(strTab_DeviceList).setIndicator(createIndicator(R.drawable.ic_device, R.string.tab_devicelist)).setContent(deviceListIntent));

		Intent addnewIntent = new Intent();
		addnewIntent.setClass(this, Addnew.class);
		tabhost.addTab(tabhost.newTabSpec(strTab_Addnew).setIndicator(createIndicator(R.drawable.login_tab_car, R.string.tab_addnew)).setContent(addnewIntent));

		tabhost.setCurrentTabByTag(strTab_Home);

		// DeviceList and Addnew send "<package>.device" when a device is chosen or added
		IntentFilter filter = new IntentFilter(getPackageName() + ".device");
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU)
		{
			registerReceiver(deviceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
			registerReceiver(deviceReceiver, filter);

		Intent alertIntent = new Intent();
		alertIntent.setClass(this, Alert.class);
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
		{
			startForegroundService(alertIntent);
		}
		else
			startService(alertIntent);
	}

	private View createIndicator(int icon, int text)
	{
		View item = LayoutInflater.from(this).inflate(R.layout.tab_item_view, null);
		TextView tv = (TextView)item.findViewById(R.id.tab_item_view_textview);
		ImageView iv = (ImageView)item.findViewById(R.id.tab_item_view_imageview);
		iv.setImageResource(icon);
		tv.setText(text);
		return item;
	}

	/**
	 * Shows the menu for the device just chosen or added; the menu reads it from AppData when it
	 * resumes.
	 */
	private BroadcastReceiver deviceReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			tabhost.setCurrentTabByTag(strTab_Home);
		}
	};

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		unregisterReceiver(deviceReceiver);
	}
}
