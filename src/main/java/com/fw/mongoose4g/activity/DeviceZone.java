/*
 * Lists the geofences stored on the server for the selected device and lets the user delete one.
 * GetData requests GetGeofence with call ID 0, and onWebServiceReceive rebuilds list from the
 * returned geofences array. The delete confirmation sends DelGeofence with call ID 1, and a
 * success reply runs GetData again. selectItem carries the row chosen by a tap or long press into
 * the intent extras or the delete request, and GetData resets it to -1 before each reload. The
 * adapter reads list directly, so each change to list is followed by notifyDataSetChanged.
 */
package com.fw.mongoose4g.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.mongoose4g.R;
import com.fw.mongoose4g.model.Zone;
import com.fw.mongoose4g.util.AppData;
import com.fw.mongoose4g.util.WebService;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the geofences of the selected device. A tap opens one in DeviceZonePointG for editing,
 * the add button opens DeviceZonePointG for a new one, and a long press offers deletion.
 */
public class DeviceZone extends Activity implements WebService.WebServiceListener
{
	private ListView listView;
	private MyListAdapter myListAdapter;
	private List<Zone> list;
	/**
	 * Adapter position of the last tapped or long-pressed row, or -1 after a reload; it must still
	 * index list when the delete confirmation is pressed.
	 */
	private int selectItem = -1;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.devicezone);
		
		list = new LinkedList<Zone>();
		
		listView = (ListView) findViewById(R.id.devicezone_listView);
		
		myListAdapter = new MyListAdapter(this);
		
		listView.setAdapter(myListAdapter);
		
		listView.setCacheColorHint(0);
		listView.setTextFilterEnabled(true);
		listView.setClickable(true);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				selectItem = position;
				myListAdapter.notifyDataSetChanged();
				Intent intent = new Intent();
				// Passes the zone's id, name, position and radius as extras with New set to false;
				// the add button sends New true and no zone fields.
				intent.putExtra("id", list.get(selectItem).id);
				intent.putExtra("New", false);
				intent.putExtra("name", list.get(selectItem).name);
				intent.putExtra("lat", list.get(selectItem).lat);
				intent.putExtra("lng", list.get(selectItem).lng);
				intent.putExtra("radius", list.get(selectItem).radius);
				intent.setClass(DeviceZone.this, DeviceZonePointG.class);
				// The activity finishes right after starting DeviceZonePointG, so this list is not
				// kept behind the editor.
				startActivityForResult(intent, 0);
				finish();
			}
		});
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View itemView,
					int position, long id) {
				selectItem = position;
				// getCount is the adapter row count, which can exceed the number of child views;
				// getChildAt returns null past the visible rows, hence the null check below.
				int childNum = parent.getCount();  
				
				// Child views are indexed from the first visible row, not from the adapter start
				for(int i=0;i<childNum; i++){  
		             View  view = parent.getChildAt(i);  
		             if(view != null){  
		                 // For example, with first visible position 4 and a long press on position
		                 // 6, child 2 is tinted and the other visible rows turn white.
		                 if(position - parent.getFirstVisiblePosition() == i){  
		                     view.setBackgroundColor(Color.rgb(225, 145, 74));
		                 }  
		                 else{  
		                     view.setBackgroundColor(Color.WHITE);  
		                 }  
		             }
		         }
				
				// The options dialog holds a single entry, so which is 0 when it is chosen; the
				// deletion itself waits for a second confirm dialog.
				AlertDialog dlg = new AlertDialog.Builder(DeviceZone.this)
				.setTitle(R.string.Options)
				.setItems(new String[] { DeviceZone.this.getResources().getString(R.string.deleteElectronic)}, new DialogInterface.OnClickListener() {
		
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
						switch (which) {	
							case 0:
								AlertDialog confirmDlg = new AlertDialog.Builder(DeviceZone.this)
									.setTitle(R.string.notice).setMessage(R.string.sure_to_delete)
									.setOnCancelListener(new DialogInterface.OnCancelListener() {
										
										@Override
										public void onCancel(DialogInterface dialog) {
											dialog.dismiss();
										}
										
									}).create();
								confirmDlg.setButton(DeviceZone.this.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										
										// Call ID 1 routes the reply to the delete branch of
										// onWebServiceReceive; the geofence id is looked up
										// through selectItem only when confirm is pressed.
										WebService wc = new WebService(DeviceZone.this, 1, true, "DelGeofence");
										
										HashMap<String, Object> param = new HashMap<String, Object>();
										param.put("GeofenceID", list.get(selectItem).id);
										param.put("DeviceID", AppData.GetInstance(DeviceZone.this).getSelectedDevice());
										
										wc.addWebServiceListener(DeviceZone.this);
										wc.SyncGet(param);
										
										dialog.dismiss();
									}
								});
								confirmDlg.setButton2(DeviceZone.this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
								confirmDlg.show();
							
								break;
						
							default:
								break;
						}

					}
				}).setNegativeButton(DeviceZone.this.getResources().getString(R.string.cancel), null)
				.create();
				dlg.show();
				
				// Returning true consumes the long press, so the item click listener does not also
				// fire for it.
				return true;
			}
		});
		
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		findViewById(R.id.button_add).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("New", true);
				intent.setClass(DeviceZone.this, DeviceZonePointG.class);
				startActivityForResult(intent, 0);
				finish();
			}
		});
		
		GetData();
	}
	
	private void GetData()
	{
		// Reset before the request so no position from the old list outlives the rebuild.
		selectItem = -1;
		
		WebService wc = new WebService(this, 0, true, "GetGeofence");
		
		HashMap<String, Object> param = new HashMap<String, Object>();
		param.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		param.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		param.put("MapType", "Baidu");
		
		wc.addWebServiceListener(this);
		wc.SyncGet(param);
	}
	
	@Override
	public void onWebServiceReceive(String methodCalled, int callID, String result) {
		// Call ID 0 is the geofence list from GetData; any other ID is the DelGeofence reply.
		if (callID == 0)
		{
			try {
				JSONObject jObject = new JSONObject(result);
				Zone zone;
				
				JSONArray jArray;
				JSONObject child;
				
				// Cleared before the state check, so a non-zero state leaves the list empty, and a
				// field missing partway through keeps only the zones read before it.
				list.clear();
				
				if (jObject.getInt("state") == 0) {
					jArray = jObject.getJSONArray("geofences");
					
					int length = jArray.length();
					
					for (int i=0;i<length;i++)
					{
						child = jArray.getJSONObject(i);
		
						zone = new Zone();
						// geofenceID is read as an int; the other fields are kept as the strings
						// sent and shown unchanged in the rows.
						zone.id = child.getInt("geofenceID");
						zone.name = child.getString("fenceName");
						zone.lng = child.getString("lng");
						zone.lat = child.getString("lat");
						zone.radius = child.getString("radius");
						zone.createTime = child.getString("createTime");
						
						list.add(zone);
					}
				} else  {
					int errCode = jObject.getInt("state");
				}
				myListAdapter.notifyDataSetChanged();
				
			} catch (JSONException e) {
				e.printStackTrace();
				// The list was cleared above, so the view is told of the change here too.
				myListAdapter.notifyDataSetChanged();
			}
		}
		else
		{
			// The delete reply is a bare number rather than JSON: 1 counts as success and reloads
			// the list from the server, any other number shows the failure toast.
			if (Integer.parseInt(result) == 1)
			{
				GetData();
				Toast.makeText(this, R.string.deleteSuccess, Toast.LENGTH_SHORT).show();
			}
			else
			{
				Toast.makeText(this, R.string.deleteFailed, Toast.LENGTH_SHORT).show();
			}
		}
		
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result code of 1 from the started activity reloads the list; other codes leave it as
		// it is.
		if (1 == resultCode)
		{
			GetData();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Inflates a new row on every call instead of reusing convertView, and fills four text fields
	 * from the zone at that position.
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

			itemView = (RelativeLayout) LayoutInflater.from(mContext)
					.inflate(R.layout.devicezone_list_item, parent, false);

			((TextView)itemView.findViewById(R.id.myzone_list_item_textView_name)).setText(list.get(position).name);
			((TextView)itemView.findViewById(R.id.myzone_list_item_textView_lat)).setText(list.get(position).lat);
			((TextView)itemView.findViewById(R.id.myzone_list_item_textView_lng)).setText(list.get(position).lng);
			((TextView)itemView.findViewById(R.id.myzone_list_item_textView_radius)).setText(list.get(position).radius);
			
			return itemView;
		}
	}
}
