/*
 * Shows the selected device's driving summary and a list of trips for one chosen day, each filled
 * by its own web request. loadData calls "GetCarTodayOBD" (code 1) to fill the distance and fuel
 * fields and start a thread that counts the score up on screen through fractionHandler;
 * loadTravelData calls "GetTrip" (code 2) with the chosen day plus the current hour and minute,
 * and the reply replaces the trip list. Both run once from onCreate; the score button repeats the
 * first, and choosing a date repeats the second. Three buttons open DeviceOBDCheck with viewtype
 * 1, 2 or 3, and tapping a trip opens DeviceHistoryViewG with that trip's start and end times.
 */
package com.fw.mongoose4g.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.mongoose4g.R;
import com.fw.mongoose4g.util.AppData;
import com.fw.mongoose4g.util.WebService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceOBD extends Activity implements WebService.WebServiceListener{

	private ListView listView;
	private MyListAdapter myListAdapter;
	/**
	 * Trip objects from the last GetTrip reply, replaced whole on state 0 and emptied on state
	 * 2002.
	 */
	private List<JSONObject> list;
	private TextView textView_total_mileage;
	private TextView textView_today_mileage;
	private TextView textView_total_oil;
	private TextView textView_today_fuel;
	private TextView textView_hunderd_fuel;
	private TextView textView_current_fault;
	private TextView textView_Fraction;
	/**
	 * Score shown so far; the counting thread raises it by 10 while the main thread reads it in
	 * fractionHandler, and fraction is the target it counts toward.
	 */
	private int fractionIndex;
	private int fraction;
	private TextView textView_Data;
	/**
	 * The latest counting thread; it is interrupted before a new one starts and in onPause.
	 */
	private Thread fractionThread = null;
	
	/**
	 * The chosen day, starting at today's 00:00:00; loadTravelData writes the current hour and
	 * minute into it before each request.
	 */
	private Date startTime;
	/**
	 * Holds the day picked in the dialog; only its year, month and day are ever set, so getTime
	 * gives the chosen day at the time of day first copied in from startTime.
	 */
	private Calendar startCalendar = Calendar.getInstance();
	/**
	 * sdfdate formats the on-screen date label; sdfdate2 formats the Time parameter sent to
	 * GetTrip.
	 */
	private SimpleDateFormat sdfdate = new SimpleDateFormat("yyyy/MM/dd" );
	private SimpleDateFormat sdfdate2 = new SimpleDateFormat("yyyy-MM-dd HH:mm" );
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.obd);
		
		list = new LinkedList<JSONObject>();
		
		listView = (ListView) findViewById(R.id.listView_OBD);
		myListAdapter = new MyListAdapter(this);
		listView.setAdapter(myListAdapter);
		listView.setCacheColorHint(0);
		listView.setTextFilterEnabled(true);
		
		View button = findViewById(R.id.button_back);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DeviceOBD.this.finish();
			}
		});	
		textView_total_mileage = (TextView) findViewById(R.id.textView_total_mileage);
		textView_today_mileage = (TextView) findViewById(R.id.textView_today_mileage);
		textView_total_oil = (TextView) findViewById(R.id.textView_total_oil);
		textView_today_fuel = (TextView) findViewById(R.id.textView_today_fuel);
		textView_hunderd_fuel = (TextView) findViewById(R.id.textView_hunderd_fuel);
		textView_current_fault = (TextView) findViewById(R.id.textView_current_fault);
		textView_Fraction = (TextView) findViewById(R.id.textView_Fraction);
		textView_current_fault.setVisibility(View.GONE);
		
		textView_Data = (TextView) findViewById(R.id.textView_data);
		startTime = new Date();
		startTime.setHours(0);
		startTime.setMinutes(0);
		startTime.setSeconds(0);
		startCalendar.setTime(startTime);
		// The label shows only the date, so the hour and minute later written into startTime never
		// appear there.
		textView_Data.setText(sdfdate.format(startTime));
		textView_Data.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The picker opens on startCalendar's date; setting a date rebuilds startTime from
				// the calendar, updates the label and reloads trips, and the date row below does
				// the same.
				new DatePickerDialog(DeviceOBD.this, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						startCalendar.set(Calendar.YEAR, year);
						startCalendar.set(Calendar.MONTH, monthOfYear);					
						startCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);					
						startTime = startCalendar.getTime();
						textView_Data.setText(sdfdate.format(startTime));
						loadTravelData();
					}
				} , startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH), startCalendar.get(Calendar.DAY_OF_MONTH)).show();
			}
		});
		
		View relativeLayout_data = findViewById(R.id.relativeLayout_data);
		relativeLayout_data.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new DatePickerDialog(DeviceOBD.this, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						startCalendar.set(Calendar.YEAR, year);
						startCalendar.set(Calendar.MONTH, monthOfYear);					
						startCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);					
						startTime = startCalendar.getTime();
						textView_Data.setText(sdfdate.format(startTime));
						loadTravelData();

					}
				} , startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH), startCalendar.get(Calendar.DAY_OF_MONTH)).show();
			}
		});
		
		// The button variable is reused for each further button.
		button = findViewById(R.id.button_Fraction);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadData();
			}
		});
		
		button = findViewById(R.id.button_oil);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intentDetail = new Intent();
				// The three launches differ only in viewtype: 1 here, 2 for mileage and 3 for
				// driving.
				intentDetail.putExtra("viewtype", 1);
				intentDetail.setClass(DeviceOBD.this, DeviceOBDCheck.class);
				startActivity(intentDetail);
			}
		});
		
		button = findViewById(R.id.button_mileage);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intentDetail = new Intent();
				intentDetail.putExtra("viewtype", 2);
				intentDetail.setClass(DeviceOBD.this, DeviceOBDCheck.class);
				startActivity(intentDetail);
			}
		});
		
		button = findViewById(R.id.button_driving);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intentDetail = new Intent();
				intentDetail.putExtra("viewtype", 3);
				intentDetail.setClass(DeviceOBD.this, DeviceOBDCheck.class);
				startActivity(intentDetail);
			}
		});
		
		// Both requests go out together; their replies can arrive in either order and are told
		// apart by `what`.
		loadData();
		loadTravelData();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The only row of an empty list is the "no result" placeholder
				if (list.size() == 0) {
					return;
				}
				Intent intent = new Intent();
				intent.setClass(DeviceOBD.this, DeviceHistoryViewG.class);
				try {
					// If either field is missing the error is only logged and the screen still
					// opens with whatever extras were set.
					intent.putExtra("start", list.get(position).getString("startTime"));
					intent.putExtra("end", list.get(position).getString("endTime"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				startActivity(intent);
			}
		});	
	}
	
	private void loadData(){
		// This WebService constructor is given the loading text as a string instead of a boolean.
		WebService webService = new WebService(this, 1, (String)getResources().getText(R.string.loading), "GetCarTodayOBD");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());		
		webService.addWebServiceListener(this);
		webService.SyncGet(params);			
	}	
	
	private void loadTravelData(){
		WebService webService = new WebService(this, 2, (String)getResources().getText(R.string.loading), "GetTrip");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());	
		// Example: a chosen day with the clock at 14:05 sends that day followed by "14:05" in
		// yyyy-MM-dd HH:mm form.
		startTime.setHours(new Date().getHours());
		startTime.setMinutes(new Date().getMinutes());
		params.put("Time", sdfdate2.format(startTime));
		params.put("TimeZones", AppData.GetInstance(this).getTimeZone());	
		webService.addWebServiceListener(this);
		webService.SyncGet(params);			
	}
	
	@Override
	public void onWebServiceReceive(String methodName, int what, String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			int state = jsonObject.getInt("state");
			if(state == 0){
				if(what == 1){
					textView_total_mileage.setText(jsonObject.getString("allDistance"));
					textView_today_mileage.setText(jsonObject.getString("todayDistance"));
					textView_total_oil.setText(jsonObject.getString("allOIL"));
					textView_today_fuel.setText(jsonObject.getString("todayOil"));
					textView_hunderd_fuel.setText(jsonObject.getString("Oil100"));
					
					// The shown score and the counter go back to 0 before the new target is set,
					// so each reply counts up again from zero.
					textView_Fraction.setText("0");
					fractionIndex = 0;
					fraction = Integer.parseInt(jsonObject.getString("score"));
					// The old thread is interrupted so it stops adding to the counter that was
					// just reset.
					if(fractionThread != null){
						fractionThread.interrupt();
					}					
					// Counts the shown score up to its final value
					fractionThread = new Thread(new Runnable() {						
						@Override
						public void run() {
							// Example: score 85 gives 10, 20, …, 90 over nine steps of 75 ms, and
							// the handler caps the last value shown at 85; a score of 0 or below
							// shows no steps.
							while(fractionIndex < fraction) {
								try {
									fractionIndex += 10;
									fractionHandler.sendEmptyMessage(0);
									Thread.sleep(75);
								} catch (InterruptedException e) {
									e.printStackTrace();
									break;
								}
							}
						}
					});
					fractionThread.start();			

					// The fault text is shown only when pid is non-empty, and hidden again when a
					// later reply has none.
					if(jsonObject.getString("pid").length() > 0){
						textView_current_fault.setText(jsonObject.getString("pid"));
						textView_current_fault.setVisibility(View.VISIBLE);
					}else{
						textView_current_fault.setVisibility(View.GONE);
					}
				}else if(what == 2){
					JSONArray jsonArray = jsonObject.getJSONArray("arr");
					list.clear();
					for (int i = 0; i < jsonArray.length(); i++) {
						list.add(jsonArray.getJSONObject(i));					
					}					
					myListAdapter.notifyDataSetChanged();
				}
			}else if (state == 2002) {
				// For the score, 2002 only shows a notice; for trips, the old day's trips are
				// cleared so the placeholder row appears.
				if(what == 1){
					Toast.makeText(this, R.string.no_result, Toast.LENGTH_SHORT).show();	
				}else{
					list.clear();
					myListAdapter.notifyDataSetChanged();
				}
			}else{
				// Any other state shows an error and leaves the fields and list as they were.
				Toast.makeText(this, R.string.getdataerror, Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			// JSON faults are only logged; fields already set before the fault keep their new
			// values.
			e.printStackTrace();
		}
	}

	private class MyListAdapter extends BaseAdapter {

		private Context mContext;

		public MyListAdapter(Context c) {
			mContext = c;
		}

		/**
		 * An empty list still reports one row so the placeholder can be drawn.
		 */
		public int getCount() {
			if(list.size()>0){
				return list.size();
			}else{
				return 1;
			}
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			RelativeLayout relativeLayout;
			if (convertView == null) {
				relativeLayout = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.obd_list_item, parent, false);
			} else {
				relativeLayout = (RelativeLayout) convertView;
			}
			TextView textView_StartTime = (TextView) relativeLayout.findViewById(R.id.list_item_textView_StartTime);
			TextView textView_EndTime = (TextView) relativeLayout.findViewById(R.id.list_item_textView_EndTime);
			// With no trips, the single row shows the "no result" text in the start field and
			// hides the end field.
			if(list.size()>0){
				textView_EndTime.setVisibility(View.VISIBLE);
				try {
					textView_StartTime.setText(list.get(position).getString("startTime"));
					textView_EndTime.setText(list.get(position).getString("endTime"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				textView_StartTime.setText(R.string.no_result);
				textView_EndTime.setVisibility(View.GONE);
			}
			return relativeLayout;
		}
	}
	/**
	 * Created as a field while the activity is constructed on the main thread, so handleMessage
	 * updates the views on that thread while the counting runs on its own.
	 */
	private Handler fractionHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);			
				// Caps the shown value at the score, since the counter rises in steps of 10 and
				// can pass it.
				if(fractionIndex <= fraction) {
					textView_Fraction.setText(String.valueOf(fractionIndex));
				}else{
					textView_Fraction.setText(String.valueOf(fraction));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	@Override
	protected void onPause() {
		// Stops the counting when the screen leaves the front; the number shown stays where it
		// stopped.
		if(fractionThread != null){
			fractionThread.interrupt();
		}
		super.onPause();
	}
}
