/*
 * Lists the user's devices from a JSON array cached in Application, filtered by a tab into all,
 * online (status 1 or 2) or offline (any other status). Choosing a row stores that device's id,
 * name, sn and command in AppData. setViewType rebuilds the list from the cache. When the cache is
 * empty, it calls loadData, whose GetDeviceList reply is stored in Application and re-applied
 * through refreshHandler. A reload also runs on the refresh button and on every broadcast with the
 * action package name + ".device". In Main mode this screen sends that broadcast itself when a row
 * is chosen, so a choice also causes a reload. The "Main" intent extra, true when absent, decides
 * between staying here and opening Main.
 */
package com.fw.mongoose4g.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.mongoose4g.R;
import com.fw.mongoose4g.util.AppData;
import com.fw.mongoose4g.util.Application;
import com.fw.mongoose4g.util.WebService;
import com.fw.mongoose4g.util.WebService.WebServiceListener;
import com.fw.mongoose4g.work.Notice;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceList extends Activity implements OnClickListener,
		WebServiceListener {
	private int viewType = 0;// 0 All, 1 Online, 2 Offline
	private MyListAdapter myListAdapter;
	private ListView listView;
	private Button button_all;
	private Button button_online;
	private Button button_offline;
	private Button button_refresh;
	private Button button_back;
	/**
	 * Holds only the devices that pass the current tab filter. The adapter and the item click
	 * index this list by position, so a click position refers to this list and not to the cached
	 * array.
	 */
	private List<JSONObject> list;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.devicelist);
		
		button_back = (Button) this.findViewById(R.id.DeviceList_button_back);
		// The extra defaults to true, so only an explicit false shows the back button and makes a
		// choice open Main.
		if (!this.getIntent().getBooleanExtra("Main", true)){
			button_back.setVisibility(View.VISIBLE);
			MAIN = false;
		}
		else{
			button_back.setVisibility(View.GONE);
			MAIN = true;
		}
		
		button_back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				// Reachable only when MAIN is false, since the button is hidden otherwise.
				intent.setClass(DeviceList.this, DeviceTrackingG.class);
				DeviceList.this.startActivity(intent);
				DeviceList.this.finish();
			}
		});
			
		button_all = (Button) this.findViewById(R.id.button_all);
		button_online = (Button) this.findViewById(R.id.button_online);
		button_offline = (Button) this.findViewById(R.id.button_offline);
		button_refresh = (Button) this.findViewById(R.id.button_refresh);
		button_refresh.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				loadData();
			}
		});
		button_all.setOnClickListener(this);
		button_online.setOnClickListener(this);
		button_offline.setOnClickListener(this);
		list = new LinkedList<JSONObject>();

		listView = (ListView) findViewById(R.id.listView);
		// From Android O on, the flags overload of registerReceiver is used with
		// RECEIVER_EXPORTED; older versions use the two-argument form. onDestroy unregisters the
		// receiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			registerReceiver(myReceiver, new IntentFilter(getPackageName() + ".device"), Context.RECEIVER_EXPORTED);
		else
			registerReceiver(myReceiver, new IntentFilter(getPackageName() + ".device"));
		myListAdapter = new MyListAdapter(this);
		listView.setAdapter(myListAdapter);
		listView.setCacheColorHint(0);
		listView.setTextFilterEnabled(true);
		listView.setCacheColorHint(0);
		listView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view,
					int pos, long id) {
				// Main mode: store the choice and broadcast it. myReceiver listens for the same
				// action and calls loadData. notifyDataSetChanged repaints the highlighted row.
				if (MAIN){
					try {
						AppData.GetInstance(DeviceList.this).setSelectedDevice(
								list.get(pos).getInt("id"));
						AppData.GetInstance(DeviceList.this)
								.setSelectedDeviceName(
										list.get(pos).getString("name"));
						AppData.GetInstance(DeviceList.this).setSN(list.get(pos).getString("sn"),list.get(pos).getInt("id"));
						AppData.GetInstance(DeviceList.this).setCommand(list.get(pos).getString("sendCommand"));
						
						Intent intent = new Intent();
						intent.setAction(getPackageName() + ".device");
						intent.putExtra("deviceId", list.get(pos).getInt("id"));
						sendBroadcast(intent);
						myListAdapter.notifyDataSetChanged();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					try {
						AppData.GetInstance(DeviceList.this).setSelectedDevice(
								list.get(pos).getInt("id"));
						AppData.GetInstance(DeviceList.this)
								.setSelectedDeviceName(
										list.get(pos).getString("name"));
						AppData.GetInstance(DeviceList.this).setSN(list.get(pos).getString("sn"),list.get(pos).getInt("id"));
						AppData.GetInstance(DeviceList.this).setCommand(list.get(pos).getString("sendCommand"));
						
						Intent intent = new Intent();
						intent.setClass(DeviceList.this, Main.class);
						startActivity(intent);
						finish();
						myListAdapter.notifyDataSetChanged();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
		// onResume also calls setViewType(0), so the list goes back to the All tab each time the
		// screen returns to the front.
		setViewType(0);
	}

	@Override
	public void onClick(View v) {
		if (v == button_all) {
			setViewType(0);
		} else if (v == button_online) {
			setViewType(1);
		} else if (v == button_offline) {
			setViewType(2);
		}
	}

	/**
	 * Clears the list, marks the chosen tab (list_tab2, white text), then copies the matching
	 * cached devices. A null cache starts loadData and leaves the list empty until refreshHandler
	 * runs this again. A JSONException partway through stops the loop and keeps the devices
	 * already added.
	 */
	private void setViewType(int viewType) {
		list.clear();
		this.viewType = viewType;
		button_all.setBackgroundResource(R.drawable.list_tab);
		button_online.setBackgroundResource(R.drawable.list_tab);
		button_offline.setBackgroundResource(R.drawable.list_tab);
		button_all.setTextColor(Color.rgb(0, 0, 0));
		button_online.setTextColor(Color.rgb(0, 0, 0));
		button_offline.setTextColor(Color.rgb(0, 0, 0));
		switch (this.viewType) {
		case 0:
			button_all.setBackgroundResource(R.drawable.list_tab2);
			button_all.setTextColor(Color.rgb(255, 255, 255));
			break;
		case 1:
			button_online.setBackgroundResource(R.drawable.list_tab2);
			button_online.setTextColor(Color.rgb(255, 255, 255));
			break;
		case 2:
			button_offline.setBackgroundResource(R.drawable.list_tab2);
			button_offline.setTextColor(Color.rgb(255, 255, 255));
			break;
		default:
			break;
		}
		try {
			Application application = ((Application) getApplication());
			if (application.GetDeviceListArray() != null) {
				for (int i = 0; i < application.GetDeviceListArray().length(); i++) {
					
					JSONObject device = application.GetDeviceListArray()
							.getJSONObject(i);
					int status=0;
					// A status can be "code-text" or a plain number. For example, "2-abc" gives
					// code 2, which goes to both the All and Online tabs, while plain 3 goes to
					// All and Offline.
					if (device.getString("status").indexOf("-")>=0){
						status = Integer.parseInt(device.getString("status").split("-")[0]);
					}else{
						status = device.getInt("status");
					}
					switch (viewType) {
					case 0:
						list.add(device);
						break;
					case 1:
						if (status == 1 || status == 2) {
							list.add(device);
						}
						break;
					case 2:
						if (status != 1 && status != 2) {
							list.add(device);
						}
						break;
					default:
						break;
					}
				}
			} else {
				loadData();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		myListAdapter.notifyDataSetChanged();
	}

	/**
	 * Asks for page 1 with a page size of 10000 to fetch the whole list at once. The reply goes to
	 * onWebServiceReceive.
	 */
	private void loadData() {
		WebService webService = new WebService(this, 1,
				(String) this.getResources().getText(R.string.loading),
				"GetDeviceList");
		HashMap<String, Object> par = new HashMap<String, Object>();
		par.put("ID", AppData.GetInstance(this).getUserId());
		par.put("PageNo", 1);
		par.put("PageCount", 10000);
		par.put("TypeID", 0);
		par.put("IsAll", true);
		par.put("Language", this.getResources().getConfiguration().locale.getLanguage());
		webService.addWebServiceListener(this);
		webService.SyncGetReturnByThread(par);
	}
	
	/**
	 * Every key is consumed. A first press of back opens the exit dialog.
	 */
	public boolean onKeyDown( int keyCode, KeyEvent event ){  
		if (keyCode==KeyEvent.KEYCODE_BACK && event.getRepeatCount()==0){
			dialog();
		}
		return true; 
	}
	
	protected void dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.sure_to_exit);
		builder.setTitle(R.string.notice);
		builder.setPositiveButton(R.string.confirm,new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Confirming stops Notice and then kills the process, which ends the whole
						// app and not just this screen.
						Notice.GetInstance(DeviceList.this).stop();
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				});
		builder.setNegativeButton(R.string.cancel,new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	@Override
	public void onWebServiceReceive(String tag, int flag, String result) {
		try {
			JSONObject res = new JSONObject(result);
			// On state 0, the array and the raw reply text go into Application. The rebuild goes
			// through refreshHandler and keeps the current tab. Any other state shows an error
			// toast.
			if (res.getInt("state") == 0) {
				((Application) this.getApplication()).SetDeviceListArray(res.getJSONArray("arr"),result);
				refreshHandler.sendEmptyMessage(0);
			} else {
				Toast.makeText(this, R.string.getdataerror, Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Created with no Looper argument during field setup, so it is bound to the thread that builds
	 * the activity. The list rebuild therefore runs there. Exceptions in the rebuild are logged
	 * and swallowed.
	 */
	private Handler refreshHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				setViewType(viewType);
			} catch (Exception e) {
				e.printStackTrace();
			}
		};
	};

	private class MyListAdapter extends BaseAdapter {
		private Context mContext;

		public MyListAdapter(Context context) {
			mContext = context;
		}

		public int getCount() {
			return list.size();
		}

		/**
		 * Returns the position rather than the device JSON. Callers read devices from list
		 * directly.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			RelativeLayout mRelativeLayout;
			if (convertView == null) {
				mRelativeLayout = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.devicelist_item, parent, false);
			} else {
				mRelativeLayout = (RelativeLayout) convertView;
			}
			try {
				// The row whose id matches the AppData selection is painted orange, and every
				// other row white. Recycled rows are repainted each time, so no highlight is left
				// over.
				if (list.get(position).getInt("id") == AppData.GetInstance(DeviceList.this).getSelectedDevice()) {
					mRelativeLayout.setBackgroundColor(Color.rgb(225, 145, 74));
				} else {
					mRelativeLayout.setBackgroundColor(Color.WHITE);
				}
				String text;
				TextView name=((TextView) mRelativeLayout.findViewById(R.id.devicelist_item_textView_name));
				name.setText(list.get(position).getString("name"));
				TextView status=((TextView) mRelativeLayout.findViewById(R.id.devicelist_item_textView_status));
				text = "";
				int statusCode=0;
				// For "code-text", the part after the first dash follows the state label. "2-abc"
				// shows the stationary label plus " abc". A plain 3 shows the offline label with a
				// trailing space. Codes outside 0 to 4 show only the suffix.
				if (list.get(position).getString("status").indexOf("-")>=0){
					String []arr=list.get(position).getString("status").split("-");
					statusCode = Integer.parseInt(arr[0]);
					if (arr.length>1){
						text = arr[1];
					}
				}else{
					statusCode = list.get(position).getInt("status");
				}
				switch (statusCode) {
				case 0:
					text = getResources().getString(R.string.notenabled) + " " + text;
					break;
				case 1:
					text = getResources().getString(R.string.movement) + " " + text;
					break;
				case 2:
					text = getResources().getString(R.string.stationary) + " " + text;
					break;
				case 3:
					text = getResources().getString(R.string.offline) + " " + text;
					break;
				case 4:
					text = getResources().getString(R.string.arrears) + " " + text;
					break;
				}
				status.setText(text);
				
				// Green uses the same 1-or-2 rule as the Online filter, so the colour and the tab
				// agree.
				if (statusCode==1 || statusCode==2){
					name.setTextColor(Color.GREEN);
					status.setTextColor(Color.GREEN);
				}else{
					name.setTextColor(Color.GRAY);
					status.setTextColor(Color.GRAY);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return mRelativeLayout;
		}
	}

	/**
	 * Set in onCreate before any row can be clicked. The click handler reads it to choose the
	 * branch.
	 */
	private Boolean MAIN;
	/**
	 * Ignores the intent contents and reloads on any broadcast that matches the registered action.
	 */
	private BroadcastReceiver myReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			loadData();
		}
	};
	
	/**
	 * Matches the registration in onCreate.
	 */
	protected void onDestroy() {
		unregisterReceiver(myReceiver);
		super.onDestroy();
	}

    protected void onResume() {
    	super.onResume();
    	setViewType(0);
		myListAdapter.notifyDataSetChanged();
    }
}
