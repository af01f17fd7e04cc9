/*
 * Shows a paged list of alarm messages for the selected device, fetched from the "GetWarnList" web
 * method 30 rows at a time and appended to one shared list that the inner adapter reads directly.
 * onCreate, the refresh button and scrolling to the end all go through GetData, which sets the
 * load flag; onWebServiceReceive clears it and, for a list reply, adds the rows and recomputes
 * pageCount from the server's total. A long press stores the row position in selectItem, and on
 * confirm a "ClearExceptionMessageByID" request is sent; a reply with state 0 removes that row.
 * Replies are told apart by `what`: 0 for the list and 2 for the delete, the same numbers given to
 * the two WebService constructors.
 */
package com.fw.mongoose4g.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.mongoose4g.R;
import com.fw.mongoose4g.model.Alarm;
import com.fw.mongoose4g.util.AppData;
import com.fw.mongoose4g.util.SoundPlay;
import com.fw.mongoose4g.util.WebService;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceMessage extends Activity implements WebService.WebServiceListener {

	/**
	 * One-based page number sent as PageNo; it goes back to 1 on refresh and rises by one before
	 * each further page.
	 */
	private int pageIndex = 1;
	private ListView listView;
	/**
	 * One past the last row on screen, kept by onScroll; it equals the adapter count exactly when
	 * the last row is visible.
	 */
	private int lastVisibleIndex;
	private MyListAdapter myListAdapter;
	/**
	 * Number of server pages, derived from resSize in each list reply; it is 0 until the first
	 * reply, so no scroll loading can start before then.
	 */
	private int pageCount;
	/**
	 * Position of the long-pressed row, read again when the delete reply arrives; -1 when no
	 * delete is pending.
	 */
	private int selectItem = -1;
	/**
	 * Rows of every page loaded so far, in arrival order; the adapter reads it directly, so each
	 * change is followed by notifyDataSetChanged.
	 */
	private List<Alarm> list;
	/**
	 * True from GetData until the next reply of either kind; while set, neither scroll loading nor
	 * refresh starts a request.
	 */
	private boolean load = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
			
		setContentView(R.layout.devicemessage);

		list = new LinkedList<Alarm>();

		listView = (ListView) findViewById(R.id.listView);
		myListAdapter = new MyListAdapter(this);

		View button = findViewById(R.id.button_back);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DeviceMessage.this.finish();
			}
		});

		listView.setAdapter(myListAdapter);
		listView.setCacheColorHint(0);
		listView.setTextFilterEnabled(true);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Example: first visible row 25 with 6 rows on screen gives 31, which matches a
				// 31-row list when its last row shows.
				lastVisibleIndex = firstVisibleItem + visibleItemCount;
			}

			// Loads the next page once the list comes to rest at its last item
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && lastVisibleIndex == myListAdapter.getCount() && pageIndex < pageCount && !load) {
					// With pageCount 3, pages 2 and 3 load in turn, and once pageIndex reaches 3
					// the check above stops further requests.
					pageIndex++;
					GetData();
				}
			}

		});

		View button_refresh = findViewById(R.id.button_refresh);
		button_refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A page still on its way would be appended after the fresh page 1.
				if (load)
					return;
				// The old rows are dropped and the view redrawn before page 1 is asked for, so
				// they never mix with the new page.
				list.clear();
				myListAdapter.notifyDataSetChanged();
				pageIndex = 1;
				GetData();
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The position is kept in a field because both the confirm button and the later
				// reply need it.
				selectItem = position;
				AlertDialog alertDialog = new AlertDialog.Builder(DeviceMessage.this).setTitle(R.string.notice).setMessage(R.string.message_del_sure)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								dialog.dismiss();
							}
						}).create();
				alertDialog.setButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						WebService webService = new WebService(DeviceMessage.this, 2, true, "ClearExceptionMessageByID");
						HashMap<String, Object> params = new HashMap<String, Object>();
						// Login type 0 sends the user id as ID, any other type the selected
						// device; TypeID then carries the login type itself.
						if(AppData.GetInstance(DeviceMessage.this).getLoginType() == 0){
							params.put("ID", AppData.GetInstance(DeviceMessage.this).getUserId());
						}else{
							params.put("ID", AppData.GetInstance(DeviceMessage.this).getSelectedDevice());
						}
						params.put("TypeID", AppData.GetInstance(DeviceMessage.this).getLoginType());
						// ExceptionID is the server id of the alarm at the pressed position, not
						// the position.
						params.put("ExceptionID", list.get(selectItem).id);
						webService.addWebServiceListener(DeviceMessage.this);
						webService.SyncGet(params);
						dialog.dismiss();
					}
				});
				alertDialog.setButton2(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				alertDialog.show();
				return false;
			}
		});

		GetData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Any sound from SoundPlay is stopped whenever this screen comes to the front, also on
		// return from another screen.
		SoundPlay.GetInstance(DeviceMessage.this).Stop();
	}
	
	/**
	 * Reads the activity's list directly; getItem and getItemId both return the position rather
	 * than an Alarm.
	 */
	private class MyListAdapter extends BaseAdapter {

		private Context mContext;

		public MyListAdapter(Context c) {
			mContext = c;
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

		/**
		 * Each text view gets its color set in both branches because a recycled row keeps the
		 * color of the row it showed before; read alarms are grey (96,96,96), unread black.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			RelativeLayout relativeLayout;
			if (convertView == null) {
				relativeLayout = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.message_list_item, parent, false);
			} else {
				relativeLayout = (RelativeLayout) convertView;
			}
			TextView textView_Name = (TextView) relativeLayout.findViewById(R.id.list_item_textView_Name);
			textView_Name.setText(list.get(position).deviceName);
			if(list.get(position).read){
				textView_Name.setTextColor(Color.rgb(96,96,96));
			}else{
				textView_Name.setTextColor(Color.rgb(0,0,0));
			}

			TextView textView_Status = (TextView) relativeLayout.findViewById(R.id.list_item_textView_Status);
			textView_Status.setText(list.get(position).alarmType);
			if(list.get(position).read){
				textView_Status.setTextColor(Color.rgb(96,96,96));
			}else{
				textView_Status.setTextColor(Color.rgb(0,0,0));
			}

			TextView textView_SendTime = (TextView) relativeLayout.findViewById(R.id.list_item_textView_SendTime);
			textView_SendTime.setText(list.get(position).time);
			if(list.get(position).read){
				textView_SendTime.setTextColor(Color.rgb(96,96,96));
			}else{
				textView_SendTime.setTextColor(Color.rgb(0,0,0));
			}

			return relativeLayout;
		}
	}

	/**
	 * ID is always the selected device here and TypeID is fixed at 1, unlike the delete request,
	 * which depends on login type.
	 */
	private void GetData() {
		load = true;
		WebService webService = new WebService(this, 0, true, "GetWarnList");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("ID", AppData.GetInstance(this).getSelectedDevice() );		
		params.put("PageNo", pageIndex);
		// PageCount is the page size; the same 30 is used when pageCount is computed from resSize,
		// so both must change together.
		params.put("PageCount", 30);
		params.put("TypeID",1);
		params.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		params.put("Language", this.getResources().getConfiguration().locale.getLanguage());
		webService.addWebServiceListener(this);
		webService.SyncGet(params);			
	}

	@Override
	public void onWebServiceReceive(String methodName, int what, String result) {
		// Cleared for any reply, so a delete reply also lets the next page or refresh go ahead.
		load = false;
		if (what == 0) {
			try {
				JSONObject jsonObject = new JSONObject(result);
				int state = jsonObject.getInt("state");
				if (state == 0) {
					JSONArray jsonArray = jsonObject.getJSONArray("arr");
					int resSize = jsonObject.getInt("resSize");
					// Rounds up: resSize 61 gives (61+29)/30 = 3 pages, resSize 60 gives 89/30 =
					// 2, and resSize 0 gives 0.
					pageCount = (resSize + 30 - 1) / 30;
					int count = jsonArray.length();
					for (int i = 0; i < count; i++) {
						JSONObject jsonObject_line = jsonArray.getJSONObject(i);
						Alarm alarm = new Alarm();
						alarm.id = jsonObject_line.getInt("id");						
						alarm.time = jsonObject_line.getString("createDate");
						alarm.reTime = jsonObject_line.getString("deviceDate");
						alarm.deviceName = jsonObject_line.getString("name");
						alarm.alarmType = jsonObject_line.getString("warn");
						// Rows are appended, so each page adds to the pages already shown.
						list.add(alarm);
					}
					myListAdapter.notifyDataSetChanged();
				} else if (state == 2002) {
					// State 2002 leaves the list as it was and only shows a notice.
					Toast.makeText(this, R.string.no_result, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this, R.string.getdataerror, Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// The rows read before the fault are shown.
				myListAdapter.notifyDataSetChanged();
				Toast.makeText(this, R.string.getdataerror, Toast.LENGTH_SHORT).show();
			}
		} else if (what == 2) {
			// The row is removed only after the server answers that it deleted it, at the
			// position stored on long press.
			try {
				if (new JSONObject(result).getInt("state") == 0)
					list.remove(selectItem);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Reset after any delete reply, whether or not the row was removed.
			selectItem = -1;
			myListAdapter.notifyDataSetChanged();
		}
	}
}
