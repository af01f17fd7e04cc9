/*
 * Lists the SMS devices stored through DeviceDBM. The inner adapter, both click handlers and
 * loadData all share the activity's list field. loadData refills that list from db.query() and
 * tells the adapter; it runs on every resume and after each delete. A tap sends the pressed Device
 * to SMSDevice as the "device" extra, and a long press asks for confirmation, then deletes that
 * device and reloads the list. The database helper lives from onCreate to onDestroy.
 */
package com.fw.mongoose4g.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

import com.fw.mongoose4g.R;
import com.fw.mongoose4g.db.DeviceDBM;
import com.fw.mongoose4g.model.Device;

import java.util.LinkedList;
import java.util.List;

/**
 * The SMS devices kept on the phone. A tap opens the device, a long press deletes it; devices are
 * added in SMSDeviceAdd, and the list is read again on every resume.
 */
public class SMSLogin extends Activity {

	private ListView listView;
	private MyListAdapter myListAdapter;
	/**
	 * Row positions index this list directly, so it must only change together with
	 * notifyDataSetChanged.
	 */
	private List<Device> list;
	private DeviceDBM db;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.smslogin);
		// Opened once here and closed in onDestroy; every query and delete in between goes through
		// it.
		db = new DeviceDBM(this);
		list = new LinkedList<Device>();

		listView = (ListView) findViewById(R.id.listView);
		myListAdapter = new MyListAdapter(this);
		listView.setAdapter(myListAdapter);
		// A transparent cache colour hint keeps the list from drawing a solid background while it
		// scrolls.
		listView.setCacheColorHint(0);
		// The textView_empty view is shown in place of the list whenever the adapter reports zero
		// rows.
		listView.setEmptyView(findViewById(R.id.textView_empty));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				intent.setClass(SMSLogin.this, SMSDevice.class);
				// The Device object itself is the extra, so Device must be Serializable or
				// Parcelable for this putExtra overload to compile.
				intent.putExtra("device", list.get(position));
				startActivity(intent);
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The pressed device is captured before the dialog opens, so the delete acts on
				// that row even though loadData later refills the list.
				final Device device = list.get(position);
				AlertDialog.Builder builder = new AlertDialog.Builder(SMSLogin.this);
				builder.setTitle(device.name);
				builder.setMessage(R.string.sure_to_delete);
				builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						db.delete(device);
						// The list is reloaded from the database instead of dropping the row
						// locally, so it always shows what is stored.
						loadData();
					}
				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
				// Returning true consumes the long press, so no item click follows it.
				return true;
			}
		});

		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.button_add).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(SMSLogin.this, SMSDeviceAdd.class);
				startActivity(intent);
			}
		});
		findViewById(R.id.button_password).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(SMSLogin.this, SMSPassword.class);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading here also picks up devices added in SMSDeviceAdd when the user returns from
		// it.
		loadData();
	}

	private void loadData() {
		// The list is cleared and refilled in place rather than replaced, because the adapter and
		// click handlers hold this same instance.
		list.clear();
		list.addAll(db.query());
		myListAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		db.closeDB();
	}

	private class MyListAdapter extends BaseAdapter {
		private Context mContext;

		public MyListAdapter(Context context) {
			mContext = context;
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			// The row id is just its position; it carries no database key.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			RelativeLayout mRelativeLayout;
			// A recycled row is reused and only its three texts are overwritten.
			if (convertView == null) {
				mRelativeLayout = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.smslogin_item, parent, false);
			} else {
				mRelativeLayout = (RelativeLayout) convertView;
			}
			Device device = list.get(position);
			((TextView) mRelativeLayout.findViewById(R.id.smslogin_item_textView_name)).setText(device.name);
			((TextView) mRelativeLayout.findViewById(R.id.smslogin_item_textView_imei)).setText("IMEI: " + device.imei);
			((TextView) mRelativeLayout.findViewById(R.id.smslogin_item_textView_mobile)).setText("SIM: " + device.mobile);
			return mRelativeLayout;
		}
	}
}
