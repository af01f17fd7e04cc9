/*
 * Shows one group of OBD readings for the selected device as a list of title and value rows.
 * onCreate reads the viewtype extra (0 when absent), binds the adapter to the empty list and sends
 * one GetCarNewOBDDetail request with the DeviceID. The reply arrives in onWebServiceReceive,
 * which offers each known key to AddList in a fixed order. AddList drops keys outside the group
 * chosen by viewtype, formats the rest and appends them to list. The adapter reads list directly,
 * so a single notifyDataSetChanged afterwards shows all appended rows.
 */
package com.fw.mongoose4g.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.mongoose4g.R;
import com.fw.mongoose4g.model.OBDP;
import com.fw.mongoose4g.util.AppData;
import com.fw.mongoose4g.util.WebService;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceOBDCheck extends Activity implements WebService.WebServiceListener
{
	private ListView listView;
	private MyListAdapter myListAdapter;
	private List<OBDP> list;
	/**
	 * Key groups for viewtype 0 to 3 in turn; AddList checks only the group matching viewtype.
	 * isNormal and pidInfo are in none of them, so they appear only when viewtype is outside 0 to
	 * 3, where every offered key is added.
	 */
	private String[] listOnkey = new String[]{"dpdy","sw","zs","gzdjl","dy","yjjgz","wjjgz","ryyw"};
	private String[] listOil = new String[]{"dshyl","pjyh","zhyl","dchyl","bglyh"};
	private String[] listMileage = new String[]{"zlc","dclc","xslc"};
	private String[] listDriving = new String[]{"rqdsj","dcjssj","dcdssj","cs","zdcs","jscs","fdjqd"};
	
	/**
	 * Chooses the key group; it is set once in onCreate before the request is sent, so it is fixed
	 * by the time the reply is filtered.
	 */
	int viewtype;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.obd_check);
		
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		viewtype = getIntent().getIntExtra("viewtype", 0);
		
		list = new LinkedList<OBDP>();
		
		listView = (ListView) findViewById(R.id.listView);
		
		myListAdapter = new MyListAdapter(this);
		
		listView.setAdapter(myListAdapter);
		
		listView.setCacheColorHint(0);
		listView.setTextFilterEnabled(true);
		
		WebService wb = new WebService(this, 1,(String) this.getResources().getText(R.string.loading),"GetCarNewOBDDetail");
		
		HashMap<String, Object> param = new HashMap<String, Object>();
		param.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		
		wb.addWebServiceListener(this);
		
		wb.SyncGet(param);
	}
	
	@Override
	public void onWebServiceReceive(String methodCalled, int callID, String result) {
		try {
			JSONObject jObject = new JSONObject(result);
			
			int state = jObject.getInt("state");
			// State 0 marks a usable reply; any other state leaves the list empty and only shows a
			// toast.
			if (state == 0) {
				
				AddList(jObject, "isNormal", R.string.obd_isnormal, "");
				AddList(jObject, "pidInfo", R.string.obd_fault_information, "");
				
				// The order of these calls sets the row order, not the order in the key arrays:
				// for viewtype 3 the rows come out as cs, zdcs, jscs, fdjqd, rqdsj, dcjssj,
				// dcdssj.
				AddList(jObject, "dpdy", R.string.obd_battery_voltage, "V");
				AddList(jObject, "sw", R.string.obd_water, "\u00b0C");
				AddList(jObject, "zs", R.string.obd_engine_speed, "");
				AddList(jObject, "cs", R.string.obd_speed, "km/h");
				
				AddList(jObject, "zdcs", R.string.obd_max_speed, "km/h");
				AddList(jObject, "jscs", R.string.obd_hard_acceleration_times, "");
				AddList(jObject, "fdjqd", R.string.obd_engine_running_time, "s");
				
				AddList(jObject, "gzdjl", R.string.obd_driving_distance_after_fault_lights, "");
				AddList(jObject, "ryyw", R.string.obd_fuel_level, "%");
				AddList(jObject, "dy", R.string.obd_control_module_voltage, "V");
				
				AddList(jObject, "dshyl", R.string.obd_single_idle_fuel_consumption, "ML");
				AddList(jObject, "pjyh", R.string.obd_average_fuel_consumption, "L");
				AddList(jObject, "zhyl", R.string.obd_total_fuel_consumption, "L");
				AddList(jObject, "dchyl", R.string.obd_one_way_fuel_consumption, "ML");
				
				AddList(jObject, "zlc", R.string.obd_total_mileage, "km");
				AddList(jObject, "dclc", R.string.obd_single_mileage, "km");
				AddList(jObject, "xslc", R.string.obd_mileage_after_install, "km");
				AddList(jObject, "rqdsj", R.string.obd_hot_start_time, "s");
				AddList(jObject, "bglyh", R.string.obd_hunderd_fuel_under_the_current_speed, "(l/100km)");
				AddList(jObject, "dcjssj", R.string.obd_singel_driving_time, "s");
				AddList(jObject, "dcdssj", R.string.obd_singel_idle_time, "s");
				
				AddList(jObject, "yjjgz", R.string.obd_resolved_failure_code, "");
				AddList(jObject, "wjjgz", R.string.obd_Unresolved_failure_code, "");
				
				// Needed because AddList only appends to list and never tells the adapter.
				myListAdapter.notifyDataSetChanged();
				
			} else  {
				Toast.makeText(this, R.string.getdataerror, Toast.LENGTH_SHORT).show();
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			myListAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Linear scan using equals, so matching is case-sensitive.
	 */
	private boolean isExists(String[] arr, String key)
	{
		for (int i=0;i<arr.length;i++)
		{
			if (arr[i].equals(key))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Adds one row only if key belongs to the current view type. The key must exist in jObject. If
	 * it does not, JSONException propagates, and the remaining calls are skipped, while rows
	 * already added stay in list and are shown.
	 */
	private void AddList(JSONObject jObject, String key, int title, String unit) throws JSONException
	{
		// Each view type only shows the keys of its own group
		switch (viewtype) {
		case 0:
			if (!isExists(listOnkey, key))
			{
				return;
			}
			break;
		case 1:
			if (!isExists(listOil, key))
			{
				return;
			}
			break;
		case 2:
			if (!isExists(listMileage, key))
			{
				return;
			}
			break;
		case 3:
			if (!isExists(listDriving, key))
			{
				return;
			}
			break;
		default:
			break;
		}
		
		OBDP item = new OBDP();
		item.key = key;
		item.title = this.getResources().getString(title);
		// isNormal is shown as a localized word rather than its raw value: the string "1" gives
		// the normal text and any other value gives the abnormal text.
		if (key.equals("isNormal"))
		{
			String isNormal = jObject.getString(key);
			if (isNormal.equals("1"))
			{
				item.value = this.getResources().getString(R.string.obd_normal);
			}
			else
			{
				item.value = this.getResources().getString(R.string.obd_abnormal);
			}
		} 
		else
		{
			// Other keys get the server text with the unit appended without a space, e.g. "12.6"
			// for dpdy becomes "12.6V"; an empty unit leaves the text unchanged.
			item.value = jObject.getString(key) + unit;
		}
		
		list.add(item);
	}

	/**
	 * Reads the activity's list field directly, so it always reflects its current contents;
	 * getItem and getItemId both return the position itself.
	 */
	private class MyListAdapter extends BaseAdapter {


		private Context mContext;

		public MyListAdapter(Context context) {
			mContext = context;
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			RelativeLayout itemView;

			// A recycled row is reused and only its two texts are rewritten.
			if (convertView == null) {
				itemView = (RelativeLayout) LayoutInflater.from(mContext)
						.inflate(R.layout.obd_check_list_item, parent, false);
			} else {
				itemView = (RelativeLayout) convertView;
			}
			((TextView)itemView.findViewById(R.id.list_item_textView_Name)).setText(list.get(position).title);
			((TextView)itemView.findViewById(R.id.list_item_textView_Value)).setText(list.get(position).value);

			return itemView;
		}
	}

}
