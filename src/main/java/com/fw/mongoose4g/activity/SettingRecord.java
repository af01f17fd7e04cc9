/*
 * Shows a paged list of commands sent to the selected device, and sends one of four fixed commands
 * to it, then polls until the device answers. onCreate asks for the device detail (request code
 * 100) and the first page of the list (code 0). Every WebService reply arrives in
 * onWebServiceReceive, which branches on the request code. A send (code 1) returns a command id,
 * opens a progress dialog, starts a 50-second timeout timer and starts GetResponse polls (code 2)
 * through getResponseHandler. The fields list, pageIndex, pageCount and load link the scroll
 * listener, the refresh paths and the adapter, while timer and loadingProgressDialog are shared by
 * the poll path and the timeout task.
 */
package com.fw.mongoose4g.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.mongoose4g.R;
import com.fw.mongoose4g.model.Device;
import com.fw.mongoose4g.util.AppData;
import com.fw.mongoose4g.util.WebService;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingRecord extends Activity implements WebService.WebServiceListener {
	private Button button_setfence,button_removefence,button_oilon,button_oiloff;
	private ProgressDialog loadingProgressDialog;
	private ListView listView;
	/**
	 * One past the index of the last visible row, updated on each scroll. It equals the adapter
	 * count only when the bottom row is on screen.
	 */
	private int lastVisibleIndex;
	private List<JSONObject> list;
	/**
	 * 1-based page asked for by GetData. Loading more pages by scrolling moves it up by one, and
	 * both refresh paths reset it to 1.
	 */
	private int pageIndex = 1;
	/**
	 * Number of pages the server reports. It stays 0 until the first list reply, so until then
	 * scrolling loads nothing more.
	 */
	private int pageCount;
	private int selectItem = -1;
	private MyListAdapter myListAdapter;
	/**
	 * Id returned by SendCommandByAPP. getResponseHandler polls for the command with this id.
	 */
	private int commandId;
	/**
	 * Polls sent so far for the current command, counting from 1 to 3.
	 */
	private int getResponseTimes;
	/**
	 * Set by GetData and cleared by any reply, not only the list reply. It stops the scroll
	 * listener from asking for a page while one is in flight.
	 */
	private boolean load = false;
	/**
	 * Timeout for the current command. It is replaced on each send and cancelled when a poll ends
	 * the wait.
	 */
	Timer timer;
	private int deviceModel;
	/**
	 * Stays null until the device detail reply has state 0. Both other-command buttons do nothing
	 * while it is null.
	 */
	Device device;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.settingrecord);
		list = new LinkedList<JSONObject>();
		listView = (ListView) findViewById(R.id.listView);
		myListAdapter = new MyListAdapter(SettingRecord.this);
		listView.setAdapter(myListAdapter);
		listView.setCacheColorHint(0);
		listView.setTextFilterEnabled(true);
		listView.setOnScrollListener(new OnScrollListener() {

			// 当列表滚动改变时调用方法
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// For example, first row 20 with 10 rows visible gives 30, which matches a
				// getCount of 30 when the bottom is reached.
				lastVisibleIndex = firstVisibleItem + visibleItemCount;
			}

			// 当滑动状态改变时调用方法
			@Override
			public void onScrollStateChanged(AbsListView arg0, int scrollState) {
				// 当滑到底部，并且空闲时调用
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
						&& lastVisibleIndex == myListAdapter.getCount()) {
					// pageIndex is raised before GetData, so the request asks for the next page
					// and the reply appends to the list.
					if (pageIndex < pageCount && !load) {
						pageIndex++;
						GetData();
					}
				}
			}

		});
		findViewById(R.id.button_refresh).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The list is emptied but the adapter is not notified here. The view
						// redraws when the new page arrives and calls notifyDataSetChanged.
						list.clear();
						pageIndex = 1;
						GetData();
					}

				});
		findViewById(R.id.button_back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}

				});

		button_setfence = (Button)findViewById(R.id.button_setfence);
		button_removefence = (Button)findViewById(R.id.button_removefence);
		button_oilon = (Button)findViewById(R.id.button_oilon);
		button_oiloff = (Button)findViewById(R.id.button_oiloff);
		// All four send buttons start disabled. Only the command flags below can enable them.
		button_setfence.setEnabled(false);
		button_removefence.setEnabled(false);		
		button_oilon.setEnabled(false);
		button_oiloff.setEnabled(false);		
		// getCommand holds dash-separated 0/1 flags in the order oil-off, oil-on, set fence,
		// remove fence. For example "1-0-1-0" enables oil-off and set fence. Fewer than four parts
		// leave every button off, and a part that isn't an integer throws NumberFormatException.
		if (AppData.GetInstance(SettingRecord.this).getCommand().length()>0)
		{
	    	String[] command = AppData.GetInstance(SettingRecord.this).getCommand().split("-");
	    	if (command.length>=4)
	    	{
	    		if (Integer.parseInt(command[0])==1)
	    			button_oiloff.setEnabled(true);
	    		if (Integer.parseInt(command[1])==1)
	    			button_oilon.setEnabled(true);
	    		if (Integer.parseInt(command[2])==1)
	    			button_setfence.setEnabled(true);
	    		if (Integer.parseInt(command[3])==1)
	    			button_removefence.setEnabled(true);
	    	}
		}
		button_setfence.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each of the four buttons sends with request code 1, so the reply goes to the
				// send branch. Only CommandType differs between them.
				WebService webservice = new WebService(SettingRecord.this, 1, getResources().getString(R.string.command_sending), "SendCommandByAPP");
				HashMap<String, Object> commands = new HashMap<String, Object>();	
				commands.put("SN", "");
				commands.put("Paramter", "");	
				commands.put("DeviceID", AppData.GetInstance(SettingRecord.this).getSelectedDevice());
				commands.put("Model", 0);
				commands.put("CommandType", "SF");
				webservice.addWebServiceListener(SettingRecord.this);
				webservice.SyncGetReturnByThread(commands);
			}
		});		
		button_removefence.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				WebService webservice = new WebService(SettingRecord.this, 1, getResources().getString(R.string.command_sending), "SendCommandByAPP");
				HashMap<String, Object> commands = new HashMap<String, Object>();	
				commands.put("SN", "");
				commands.put("Paramter", "");	
				commands.put("DeviceID", AppData.GetInstance(SettingRecord.this).getSelectedDevice());
				commands.put("CommandType", "CF");
				commands.put("Model", 0);
				webservice.addWebServiceListener(SettingRecord.this);
				webservice.SyncGetReturnByThread(commands);
			}
		});		
		button_oilon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				WebService webservice = new WebService(SettingRecord.this, 1, getResources().getString(R.string.command_sending), "SendCommandByAPP");
				HashMap<String, Object> commands = new HashMap<String, Object>();	
				commands.put("SN", "");
				commands.put("Paramter", "");	
				commands.put("DeviceID", AppData.GetInstance(SettingRecord.this).getSelectedDevice());
				commands.put("CommandType", "HFY");
				commands.put("Model", 0);
				webservice.addWebServiceListener(SettingRecord.this);
				webservice.SyncGetReturnByThread(commands);
			}
		});	
		button_oiloff.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				WebService webservice = new WebService(SettingRecord.this, 1, getResources().getString(R.string.command_sending), "SendCommandByAPP");
				HashMap<String, Object> commands = new HashMap<String, Object>();	
				commands.put("SN", "");
				commands.put("Paramter", "");	
				commands.put("DeviceID", AppData.GetInstance(SettingRecord.this).getSelectedDevice());
				commands.put("CommandType", "DY");
				commands.put("Model", 0);
				webservice.addWebServiceListener(SettingRecord.this);
				webservice.SyncGetReturnByThread(commands);
			}
		});	
		
		// Request code 100 fetches the detail that builds the device object.
		WebService webservice = new WebService(this, 100, (String) getResources().getText(
				R.string.loading), "GetDeviceDetail");
		HashMap<String, Object> userInfo = new HashMap<String, Object>();		
		userInfo.put("DeviceID", AppData.GetInstance(SettingRecord.this).getSelectedDevice());
		userInfo.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		webservice.addWebServiceListener(this);
		webservice.SyncGet(userInfo);
		GetData();
		findViewById(R.id.button_other_command_http).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// sendtype 1 picks the HTTP path and 0 the SMS path. Both pass the same Device
				// object to SMSDevice, once the device detail has loaded.
				if (device == null)
					return;
				device.sendtype = 1;
				Intent intent = new Intent();
				intent.setClass(SettingRecord.this, SMSDevice.class);
				intent.putExtra("device", device);
				SettingRecord.this.startActivity(intent);
			}
		});		
		findViewById(R.id.button_other_command_sms).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (device == null)
					return;
				if (device.mobile.length()==0)
				{
					Toast.makeText(SettingRecord.this, R.string.Phone_Number_Null, Toast.LENGTH_SHORT).show();
				}
				else
				{
					device.sendtype = 0;
					Intent intent = new Intent();
					intent.setClass(SettingRecord.this, SMSDevice.class);
					intent.putExtra("device", device);
					SettingRecord.this.startActivity(intent);
				}
			}
		});		
	}	
	/**
	 * Requests page pageIndex with 30 commands per page. The 30 must match the divisor used for
	 * pageCount in the reply.
	 */
	private void GetData()
	{	
		load = true;
		WebService webservice = new WebService(this, 0, true, "GetCommandList");
		HashMap<String, Object> commands = new HashMap<String, Object>();		
		commands.put("SN", "");
		commands.put("DeviceID", AppData.GetInstance(SettingRecord.this).getSelectedDevice());
		commands.put("PageNo", pageIndex);
		commands.put("PageCount", 30);
		commands.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		commands.put("Language", getResources().getConfiguration().locale.getLanguage());
		webservice.addWebServiceListener(this);
		webservice.SyncGet(commands);		
	}
	
	@Override
	public void onWebServiceReceive(String method, int requestCode, String response) {
		load = false;
		if (requestCode == 0) {
			try {
				JSONObject json = new JSONObject(response);
				int state = json.getInt("state");
				if (state == 0) {
					JSONArray jsArr = json.getJSONArray("commandArr");
					int pSize = json.getInt("resSize");
					// Ceiling division: a resSize of 61 gives (61+29)/30 = 3 pages, and a resSize
					// of 0 gives 0 pages.
					pageCount = (pSize + 29) / 30;
					for (int i = 0; i < jsArr.length(); i++) {
						JSONObject obj = jsArr.getJSONObject(i);
						// Rows are appended, so pages build up. Only the refresh paths clear the
						// list.
						list.add(obj);
					}
					myListAdapter.notifyDataSetChanged();
				}
				else if (state==2002)
				{
					Toast.makeText(this, R.string.no_result,
							Toast.LENGTH_SHORT).show();
				}
				else {
					Toast.makeText(this, R.string.getdataerror,
							Toast.LENGTH_SHORT).show();
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else if (requestCode == 1) {
			
			// Each negative reply from -1 to -5 shows its own message and starts no polling. Any
			// other reply is taken as the new command's id.
			if (response.equals("-1"))
			{
				Toast.makeText(this, R.string.device_notexist,
						Toast.LENGTH_SHORT).show();
			}
			else if (response.equals("-2"))
			{ 
				Toast.makeText(this, R.string.device_offline,
						Toast.LENGTH_SHORT).show();				
			}
			else if (response.equals("-3"))
			{
				Toast.makeText(this, R.string.command_send_failed,
						Toast.LENGTH_SHORT).show();
			}
			else if (response.equals("-4"))
			{
				Toast.makeText(this, R.string.command_invalid,
						Toast.LENGTH_SHORT).show();
			}
			else if (response.equals("-5"))
			{
				Toast.makeText(this, R.string.command_save,
						Toast.LENGTH_SHORT).show();
			}
			else
			{
				// The dialog is raised through a handler message. Later, the timeout task and the
				// dismiss handler check the field it sets.
				loadingDialogHandler.sendEmptyMessage(0);	
				// Cancelling the old timer leaves only one timeout task pending when commands are
				// sent back to back.
				if (timer != null) {
					timer.cancel();
			        timer.purge();
				}	
				timer = new Timer();
				// After 50000 ms a dialog that is still open means no poll ended the wait. The
				// task then shows the timeout message and closes the dialog.
				timer.schedule(new TimerTask() {
					public void run() {
						// The Timer thread has no Looper, and Toast needs one on the calling
						// thread.
						Looper.prepare();
						if(loadingProgressDialog!=null)
						{
							Toast.makeText(SettingRecord.this, R.string.commandsendtimeout,
									Toast.LENGTH_SHORT).show();
							loadingDialogDismissHandler.sendEmptyMessage(0);
						}
						// Clearing the field marks that no timeout is pending.
						timer = null;
						// runs what the toast queued, then returns, so that the Timer's thread is not held
						Looper.myLooper().quitSafely();
						Looper.loop();
					}
				}, 50000);
				try
				{
					// Waits 5 s before the first poll. This blocks whichever thread delivers the
					// reply.
					Thread.sleep(5000);
				}catch (InterruptedException e2) {
					e2.printStackTrace();
				}
				getResponseTimes = 1;
				// A reply that is none of the handled codes and is not an integer throws
				// NumberFormatException here.
				commandId = Integer.parseInt(response);
				getResponseHandler.sendEmptyMessage(0);		
			}				
		}
		else if (requestCode == 2)
		{
			try {
				JSONObject json = new JSONObject(response);
				int state = json.getInt("state");
				if (state == 0) {
					int isResponse = json.getInt("isResponse");
					if (isResponse == 0) {
						// An unanswered poll is retried 5 s later while fewer than three have been
						// sent. The counter goes 1, 2, 3, so the third unanswered poll ends with
						// the timeout message, about 15 s in and well before the 50 s timer.
						if (getResponseTimes < 3)
						{
							try
							{
								Thread.sleep(5000);
							}catch (InterruptedException e2) {
								e2.printStackTrace();
							}
							getResponseTimes++;
							getResponseHandler.sendEmptyMessage(0);
						}
						else {
							Toast.makeText(this, R.string.commandsendtimeout,
									Toast.LENGTH_SHORT).show();
							if (timer != null) {
								timer.cancel();
						        timer.purge();
							}
							loadingDialogDismissHandler.sendEmptyMessage(0);
						}
					} else {		
						// Once the device has answered, the timer is cancelled, the dialog is
						// closed and the list reloads from page 1 to show the new status.
						Toast.makeText(this, R.string.commandsendsuccess,
								Toast.LENGTH_SHORT).show();
						if (timer != null) {
							timer.cancel();
					        timer.purge();
						}
						loadingDialogDismissHandler.sendEmptyMessage(0);
						getListHandler.sendEmptyMessage(0);						
					}
				}
				else if (state==2002)
				{
					// Any state other than 0 also ends the wait: it cancels the timer and closes
					// the dialog before showing its message.
					if (timer != null) {
						timer.cancel();
				        timer.purge();
					}
					loadingDialogDismissHandler.sendEmptyMessage(0);
					Toast.makeText(this, R.string.no_result,
							Toast.LENGTH_SHORT).show();
				}
				else {
					if (timer != null) {
						timer.cancel();
				        timer.purge();
					}
					loadingDialogDismissHandler.sendEmptyMessage(0);
					Toast.makeText(this, R.string.getdataerror,
							Toast.LENGTH_SHORT).show();
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else if (requestCode == 100) {
			try {
				JSONObject json = new JSONObject(response);
				int state = json.getInt("state");
				if (state == 0) {
					// The model arrives as a string and is parsed. Models 70 and 71 give
					// devicetype 2, 72 gives 3, 123 gives 4, and any other gives 1.
					deviceModel = Integer.parseInt(json.getString("model"));
					device = new Device();
					if (deviceModel == 71 || deviceModel == 70) {
						device.devicetype = 2;
					} 
					else if(deviceModel==72){
						device.devicetype = 3;
					} 
					else if (deviceModel==123)
					{
						device.devicetype = 4;
					}
					else {
						device.devicetype = 1;
					}
					device.name = json.getString("name");
					device.model = json.getString("model");
					device.mobile = json.getString("phone");
					device.imei = json.getString("sn");
					device.deviceId = Integer.parseInt(json
							.getString("id"));
				} 
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}	
	/**
	 * Draws one row per JSONObject in the activity's list. getItem returns the position, not the
	 * row object.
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

		public View getView(int position, View convertView, ViewGroup parent) {
			final RelativeLayout sView;
			if (convertView == null) {
				sView = (RelativeLayout) LayoutInflater.from(mContext).inflate(
						R.layout.settingrecord_list_item, parent, false);
			} else {
				sView = (RelativeLayout) convertView;
			}
			TextView  name = (TextView) sView
					.findViewById(R.id.list_item_textView_Name);	
			TextView textStatus = (TextView) sView
					.findViewById(R.id.list_item_textView_Status);	
			TextView textSendTime = (TextView) sView
					.findViewById(R.id.list_item_textView_SendTime);	
			TextView textReTime = (TextView) sView
					.findViewById(R.id.list_item_textView_ReTime);				
			TextView command = (TextView) sView
					.findViewById(R.id.list_item_textView_Command);	
			try {				
				name.setText(list.get(position).getString(
						"commandName"));
				textSendTime.setText(getResources().getString(R.string.sendtime) + ":"
						+ list.get(position).getString("sendDate"));
				// An empty responseDate leaves the response-time line blank.
				if (list.get(position).getString("responseDate").length()>0)
				{
					textReTime.setText(getResources().getString(R.string.responsetime) + ":"
							+ list.get(position).getString("responseDate"));
				}
				else
				{
					textReTime.setText("");
				}
				// isResponse takes priority over isSend. isResponse 0 with isSend 1 shows sending,
				// and both 0 shows waiting.
				if (list.get(position).getInt("isResponse")==1)
				{
					textStatus.setText(R.string.commandsendsuccess);
				}
				else
				{
					if (list.get(position).getInt("isSend")==1)
					{
						textStatus.setText(R.string.commandsending);
					}
					else
					{
						textStatus.setText(R.string.commandwaitsend);
					}
				}
				// The response text view is hidden when the text is empty, so rows without a reply
				// are shorter.
				if (list.get(position).getString("responseText").length()>0)
				{
					command.setVisibility(View.VISIBLE);
					command.setText(list.get(position).
								getString("responseText"));
				}
				else
				{
					command.setVisibility(View.GONE);
				}				
			} catch (JSONException e) {
				// A missing key stops filling partway through. The remaining views in a recycled
				// row keep the previous row's text.
				e.printStackTrace();
			}

			return sView;
		}
	}
	/**
	 * Builds a new spinner dialog that can't be cancelled. The dialog can only close through
	 * loadingDialogDismissHandler.
	 */
	private Handler loadingDialogHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);	
				loadingProgressDialog = new ProgressDialog(SettingRecord.this);
				loadingProgressDialog.setMessage(SettingRecord.this.getResources().getString(R.string.commandsendwaitresponse));
				loadingProgressDialog.setCancelable(false);
				loadingProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				loadingProgressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};	
	private Handler loadingDialogDismissHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);

				// Setting the field to null afterwards is what the timeout task checks. A timeout
				// after a finished poll therefore shows nothing.
				if (loadingProgressDialog != null) {
					loadingProgressDialog.dismiss();
					loadingProgressDialog = null;	
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Sends one GetResponse poll for commandId with request code 2, so its reply goes to the poll
	 * branch.
	 */
	private Handler getResponseHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				WebService webservice = new WebService(SettingRecord.this, 2, false, "GetResponse");
				HashMap<String, Object> commands = new HashMap<String, Object>();
				commands.put("CommandID", commandId);
				commands.put("TimeZones", AppData.GetInstance(SettingRecord.this).getTimeZone());
				webservice.addWebServiceListener(SettingRecord.this);
				webservice.SyncGetReturnByThread(commands);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Reloads the list from page 1, the same steps as the refresh button.
	 */
	private Handler getListHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				list.clear();
				pageIndex = 1;
				GetData();				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
}
