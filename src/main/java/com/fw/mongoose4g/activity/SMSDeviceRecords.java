/*
 * Lists the SMS commands already sent to one device, read from SendDBM by the device's IMEI. Each
 * row shows a readable label and the send time. The label comes from dictCommand, which maps each
 * raw command string to a localized name. The list is reloaded in every onResume, so records added
 * while another screen was on top appear when the user comes back.
 */
package com.fw.mongoose4g.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fw.mongoose4g.R;
import com.fw.mongoose4g.db.SendDBM;
import com.fw.mongoose4g.model.Device;
import com.fw.mongoose4g.model.Send;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SMSDeviceRecords extends Activity {
	
	private ListView listView ;
	private MyListAdapter myListAdapter ;
	private Device device ;
	private List<Send> list ;
	/**
	 * The key is the exact command text and the value is the localized label. Lookups are exact
	 * and case-sensitive, so "SOS" and "sos," are different keys. A stored command missing from
	 * the map gives a null label.
	 */
	private HashMap<String, String> dictCommand;
	SendDBM db;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.smsdevicerecords);
		db = new SendDBM(this);
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		
		// Keys must be unique: a second entry with the same command text would overwrite the
		// earlier label.
		dictCommand = new HashMap<String, String>();
		
		addDictCommand(R.string.Set_Master_number, "adm");
		addDictCommand(R.string.Delete_Master_number, "adm%@,");
		addDictCommand(R.string.Set_SOS_number, "sos,");
		addDictCommand(R.string.Delete_SOS_number, "sos,,");
		addDictCommand(R.string.Search_SOS_number, "SOS");
		addDictCommand(R.string.Revise_password, "pwd");
		addDictCommand(R.string.ARM, "111");
		addDictCommand(R.string.DimARM, "000");
		addDictCommand(R.string.Oil_on, "666");
		addDictCommand(R.string.Oil_off, "555");
		addDictCommand(R.string.Set_APN, "apn");
		addDictCommand(R.string.Set_Auto_ARM_after_open_and_rest_10_mins, "auto1");
		addDictCommand(R.string.Auto_DisARM_after_closed_and_rest_10_mins, "auto0");
		addDictCommand(R.string.Start_engine_cut_ARM_by_external_power, "pwr1");
		addDictCommand(R.string.Close_engine_cut_ARM_by_external_power, "pwr0");
		addDictCommand(R.string.Shake_alarm_timespan, "tim");
		addDictCommand(R.string.Shake_alarm, "vib");
		addDictCommand(R.string.SOS_alarm, "sos%@");
		addDictCommand(R.string.Set_Move_Alarm, "move");
		addDictCommand(R.string.Disable_Move_Alarm, "move0");
		addDictCommand(R.string.Set_OverSpeed_alarm, "spd");
		addDictCommand(R.string.Disable_OverSpeed_alarm, "spd0");
		addDictCommand(R.string.SMS_GPRS_mode, "gprs");
		addDictCommand(R.string.Real_time_location_query, "123");
		addDictCommand(R.string.Lat_lon_positioning_and_web_links, "where");
		addDictCommand(R.string.Set_auto_continuous_positioningSMS_mode, "t");
		addDictCommand(R.string.Disable_auto_continuous_positioningSMS_mode, "notn");
		addDictCommand(R.string.Set_GEO_Fence, "stockade");
		addDictCommand(R.string.Delete_GEO_Fence, "nostockade");
		addDictCommand(R.string.Listen_and_talk, "222");
		addDictCommand(R.string.Server_setting, "DOMAIN");
		addDictCommand(R.string.Restart, "RST");
		addDictCommand(R.string.Restore_factory_settings, "format");
		addDictCommand(R.string.Language, "LAG");
		addDictCommand(R.string.Timezone, "time");
		
		addDictCommand(R.string.Set_Sleep_mode, "SLP");
		addDictCommand(R.string.Disable_sleep, "SLP,");
		addDictCommand(R.string.Set_shake_alarm_times, "almcall");
		addDictCommand(R.string.Set_monitor_mode, "201");
		addDictCommand(R.string.Set_positioning_mode, "301");
		addDictCommand(R.string.Check_Current_Status, "STATUS");
		addDictCommand(R.string.Check_network_parameter, "PARAM1");
		addDictCommand(R.string.Check_other_parameter, "PARAM2");

		addDictCommand(R.string.Auto_ARM_time, "acclt");
		addDictCommand(R.string.Auto_DisARM_time, "accrt");
		addDictCommand(R.string.Move_upload_frequency, "run");
		addDictCommand(R.string.Rest_upload_frequency, "stop");
		addDictCommand(R.string.ACC_ON, "accon");
		addDictCommand(R.string.ACC_OFF, "accoff");
		
		
		Intent intent = getIntent() ;
		device = (Device)intent.getSerializableExtra("device");
		
		listView = (ListView)findViewById(R.id.listView);
		// This starts empty so the adapter has a valid list before onResume runs the first query.
		list = new ArrayList<Send>();
		myListAdapter = new MyListAdapter(this);
		listView.setAdapter(myListAdapter);
		listView.setCacheColorHint(0);
		listView.setTextFilterEnabled(true);
	}
	
	/**
	 * The arguments go in the reverse order of the map: the command string becomes the key and the
	 * resolved resource string becomes the value.
	 */
	private void addDictCommand(int resourceId, String key)
	{
		dictCommand.put(key, getResources().getString(resourceId));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The field is replaced, not filled in place. The adapter reads the outer list field each
		// time, so notifying it is enough to show the new rows.
		list = db.query(device.imei);
		myListAdapter.notifyDataSetChanged();

	}
	
	
	private class MyListAdapter extends BaseAdapter {
		private Context mContext;
		
		public MyListAdapter(Context context) {
			mContext = context;
		}
		
	
		public int getCount() {
			return list.size();
		}
		
	
		/**
		 * Returns the position itself rather than the Send record; rows read their data directly
		 * from the list field.
		 */
		public Object getItem(int position) {
			return position;
		}
		
	
		public long getItemId(int position) {
			return position;
		}
		
	
		public View getView(int position, View convertView, ViewGroup parent) {
			
			RelativeLayout layout = null;
			// Recycled row views are reused and only inflated when none is offered, so both
			// TextViews must be set on every call to clear stale values.
			if (convertView == null) {
				layout = (RelativeLayout) LayoutInflater.from(mContext)
						.inflate(R.layout.message_list_item, parent, false);
			} else {
				layout = (RelativeLayout) convertView;
			}
			
			TextView textView_Name = (TextView) layout
					.findViewById(R.id.list_item_textView_Name);
			// For example, a record whose command is "123" shows the Real_time_location_query
			// label.
			textView_Name.setText(dictCommand.get(list.get(position).command));
			

			TextView textView_Status = (TextView) layout
					.findViewById(R.id.list_item_textView_Status);
			textView_Status.setText(list.get(position).time);
			
			return layout;
		}
	
	}
}
