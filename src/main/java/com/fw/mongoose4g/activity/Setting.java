/*
 * Shows a per-device menu of settings and remote commands and sends the chosen command to the
 * server through WebService. onCreate works out the device model and builds the label list: first
 * the entries turned on by the stored command flags, then the entries for that model. It binds the
 * list to MyListAdapter and starts two requests, one for device detail and one for the current
 * settings. A tap goes to showAlertDialog, which matches the label text and opens a dialog whose
 * confirm button calls sendCommand. Every reply comes back to onWebServiceReceive and is routed by
 * its return type; a numeric command id starts a short GetResponse polling loop driven by
 * Handlers, and a confirmed response reloads the settings the dialogs prefill.
 */
package com.fw.mongoose4g.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.fw.mongoose4g.R;
import com.fw.mongoose4g.model.Device;
import com.fw.mongoose4g.util.AppData;
import com.fw.mongoose4g.util.Application;
import com.fw.mongoose4g.util.WebService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements WebService.WebServiceListener, so every request started here reports back to
 * onWebServiceReceive, polls included. The handlers treat the int given to each WebService as the
 * returnType of its reply: 0 is settings, 1 and 10 are command sends, 2 is a poll and 100 is
 * device detail.
 */
public class Setting extends Activity implements WebService.WebServiceListener {
	private ListView listView;
	/**
	 * Menu labels in display order. The adapter draws them, and showAlertDialog dispatches on the
	 * text at the tapped position. Each label must therefore be unique and equal to a resource
	 * string that the dialog code compares against.
	 */
	private List<String> list;
	/**
	 * Maps label text to a drawable id and is filled by addIcon. The adapter unboxes the looked-up
	 * value, so every label that can enter list needs an entry here.
	 */
	private Map<String, Integer> iconMap;
	private MyListAdapter myListAdapter;
	/**
	 * Device model code, read from the device list or from AppData. It stays 0 when no device
	 * matches, which leaves only the flag entries in the menu. It decides which entries are listed
	 * and which branch of showAlertDialog handles them.
	 */
	private int model = 0;
	
	/**
	 * Current settings from the GetDeviceSetInfo reply (returnType 0), used to prefill the dialogs
	 * for models 150–153. The String fields stay null until that reply arrives. The int fields
	 * keep their defaults whenever the server sends an empty value.
	 */
	private String centerPhone;
	private String overspeed;
	private String lz;
	private int vib;
	/**
	 * 30 is the first of the three values the work-pattern spinner knows (30, 3600, 43200). Until
	 * settings load, that first option is the one preselected.
	 */
	private int uploadTime = 30;
	private int lowbat;
	private int led;
	private int remove;
	private String sos1;
	private String sos2;
	private String sos3;
	
	/**
	 * Values just submitted from a dialog, kept apart from the live fields above. The live fields
	 * change only when loadData runs again after a confirmed response. A command that times out
	 * therefore leaves the dialogs showing the server's last values.
	 */
	private String bakcenterPhone;
	private String bakoverspeed;
	private String baksos1;
	private String baksos2;
	private String baksos3;
	private int bakvib;
	private int bakuploadTime = 30;
	private int baklowbat;
	private int bakled;
	private int bakremove;
	private String baklz;
	
	/**
	 * Scratch calendar shared by the time-picker listeners. Each click resets it from the clicked
	 * field's text before the picker opens, so no value carries over from one field to another.
	 */
	private Calendar calendar = Calendar.getInstance();
	/**
	 * 24-hour pattern used both to parse the text already in a time field and to write the picked
	 * time back; 8:05 pm becomes "20:05".
	 */
	SimpleDateFormat sdftime = new SimpleDateFormat("HH:mm");
	private Calendar mDate;
	/**
	 * Sentinel-tracking window held as "on,off" times. It prefills the two time fields and is
	 * overwritten with the new pair on confirm, before the command is sent.
	 */
	private String timing;
	
	/**
	 * Model parsed from the device-detail reply. It only chooses Device.devicetype there; the menu
	 * is driven by model instead.
	 */
	private int deviceModel;
	/** How many entries at the top of the list come from the device's command flags. */
	private int flagCommands;

	/**
	 * Order matters here. model must be known before the list is built. flagCommands must be taken
	 * after the flag entries and before the model entries. addIcon must run before the adapter
	 * draws rows. The two requests come last, after the UI is wired, so their replies only fill
	 * fields.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window title is removed before setContentView, because a window feature request has
		// to come before content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting);

		// The Application subclass holds the cached device list that is searched when the login
		// type is 0.
		Application app = (Application) getApplication();

		// Login type 0 looks up the selected device by id in the cached JSON list. Any other login
		// type reads the model that AppData stored for the selection.
		if (AppData.GetInstance(Setting.this).getLoginType() == 0) {
			for (int i = 0; i < app.GetDeviceListArray().length(); i++) {
				// A malformed entry is logged and skipped, and the search goes on. The first entry
				// whose id matches sets model and ends the loop. If no entry matches, model stays
				// 0.
				try {
					JSONObject jo = app.GetDeviceListArray().getJSONObject(i);
					if (AppData.GetInstance(Setting.this).getSelectedDevice() == jo.getInt("id")) {
						model = jo.getInt("model");
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			model = AppData.GetInstance(Setting.this).getSelectedDeviceModel();
		}
		
		
		// Back goes to Main for login type 0 and to Home1 otherwise, then finishes this screen.
		// onKeyDown applies the same rule to the hardware back key.
		findViewById(R.id.button_back)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (AppData.GetInstance(Setting.this).getLoginType() == 0) {
							Intent intent = new Intent();
							intent.setClass(Setting.this, Main.class);
							Setting.this.startActivity(intent);
							Setting.this.finish();
						} else {
							Intent intent = new Intent();
							intent.setClass(Setting.this, Home1.class);
							Setting.this.startActivity(intent);
							Setting.this.finish();
						}
					}
				});
		
		// Opens SettingRecord on top of this screen without finishing it, so returning lands back
		// here.
		findViewById(R.id.button_list)
		.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(Setting.this, SettingRecord.class);
				Setting.this.startActivity(intent);
			}
		});

		// LinkedList keeps insertion order, which is the order the entries appear on screen.
		list = new LinkedList<String>();
		
		// The stored command string carries four '-'-separated flags, and each flag equal to 1
		// adds one entry in a fixed order. For example, "1-0-1-0" adds the oil-off and set-fence
		// entries, and flagCommands becomes 2. A string with fewer than four parts adds nothing;
		// parts after the fourth are ignored.
		if(AppData.GetInstance(Setting.this).getCommand().length() > 0){
			String[] cmd = AppData.GetInstance(Setting.this).getCommand().split("-");
			if(cmd.length >= 4){
				if (Integer.parseInt(cmd[0]) == 1) {
					list.add(getResources().getString(R.string.oiloff));
				}
				if (Integer.parseInt(cmd[1]) == 1) {
					list.add(getResources().getString(R.string.oilon));
				}
				
				if (Integer.parseInt(cmd[2]) == 1) {
					list.add(getResources().getString(R.string.setfence));
				}
				
				if (Integer.parseInt(cmd[3]) == 1) {
					list.add(getResources().getString(R.string.removefence));
				}
			}
		}
		// Taken at this point so it counts only the flag entries and none of the model entries
		// added below.
		flagCommands = list.size();
		
		// Model 104 gets tracking and power entries, all handled by the second branch of
		// showAlertDialog. Its SMS button is disabled and given the disabled background.
		if (model == 104) {
			list.add(getResources().getString(R.string.real_time_tracking));
			list.add(getResources().getString(R.string.timing_tracking));
			list.add(getResources().getString(R.string.tracking_once));
			list.add(getResources().getString(R.string.gps_close));
			list.add(getResources().getString(R.string.led));
			list.add(getResources().getString(R.string.shutdown));
			
			// Disabling the button stops its click listener from running. The background swap is
			// the visible sign of that state.
			findViewById(R.id.button_other_command_sms).setEnabled(false);
			findViewById(R.id.button_other_command_sms).setBackgroundResource(R.drawable.command_send_by_sms_disable);
		} else if (model == 123 || model == 126 || model == 127)  {
			list.add(getResources().getString(R.string.Set_Master_number));
			list.add(getResources().getString(R.string.GPS_work_hours));
			list.add(getResources().getString(R.string.upload_interval));
			list.add(getResources().getString(R.string.GPS_on));
			list.add(getResources().getString(R.string.GPS_off));
			list.add(getResources().getString(R.string.sentinel_tracking));
			list.add(getResources().getString(R.string.sentinel_tracking_close));
			list.add(getResources().getString(R.string.timing_tracking));
			list.add(getResources().getString(R.string.timing_GPS_on));
			list.add(getResources().getString(R.string.timing_GPS_off));
			list.add(getResources().getString(R.string.Restore_factory_settings));
			
			findViewById(R.id.linearLayout).setVisibility(View.GONE);
		} else if(model == 150) {
			list.add(getResources().getString(R.string.center_number));
			list.add(getResources().getString(R.string.sosnumber));
			list.add(getResources().getString(R.string.set_overspeed));
			list.add(getResources().getString(R.string.low_battery_alarm));
			list.add(getResources().getString(R.string.vibration_alarm_switch));
			list.add(getResources().getString(R.string.led));
			list.add(getResources().getString(R.string.monitor));
			list.add(getResources().getString(R.string.languageAndTimeZone));
			list.add(getResources().getString(R.string.work_pattern));

			findViewById(R.id.linearLayout).setVisibility(View.GONE);
		} else if(model == 152) {
			list.add(getResources().getString(R.string.center_number));
			list.add(getResources().getString(R.string.sosnumber));
			list.add(getResources().getString(R.string.set_overspeed));
			list.add(getResources().getString(R.string.low_battery_alarm));
			list.add(getResources().getString(R.string.vibration_alarm_switch));
			list.add(getResources().getString(R.string.off_alarm_switch));
			list.add(getResources().getString(R.string.led));
			list.add(getResources().getString(R.string.monitor));
			list.add(getResources().getString(R.string.languageAndTimeZone));
			list.add(getResources().getString(R.string.work_pattern));

			findViewById(R.id.linearLayout).setVisibility(View.GONE);
		} else if(model == 153) {
			list.add(getResources().getString(R.string.center_number));
			list.add(getResources().getString(R.string.sosnumber));
			list.add(getResources().getString(R.string.set_overspeed));
			list.add(getResources().getString(R.string.low_battery_alarm));
			list.add(getResources().getString(R.string.vibration_alarm_switch));
			list.add(getResources().getString(R.string.remove_alarm_switch));
			list.add(getResources().getString(R.string.cut_off_oil));
			list.add(getResources().getString(R.string.restore_oil));
			list.add(getResources().getString(R.string.led));
			list.add(getResources().getString(R.string.monitor));
			list.add(getResources().getString(R.string.languageAndTimeZone));
			list.add(getResources().getString(R.string.work_pattern));

			findViewById(R.id.linearLayout).setVisibility(View.GONE);
		} else if(model == 151) {
			list.add(getResources().getString(R.string.location));
			list.add(getResources().getString(R.string.center_number));
			list.add(getResources().getString(R.string.sosnumber));
			list.add(getResources().getString(R.string.set_overspeed));
			list.add(getResources().getString(R.string.low_battery_alarm));
			list.add(getResources().getString(R.string.vibration_alarm_switch));
			list.add(getResources().getString(R.string.led));
			list.add(getResources().getString(R.string.monitor));
			list.add(getResources().getString(R.string.languageAndTimeZone));
			list.add(getResources().getString(R.string.work_pattern));

			findViewById(R.id.linearLayout).setVisibility(View.GONE);
		}

		// Must run before the adapter is set, because getView reads iconMap for every row.
		addIcon();

		listView = (ListView) findViewById(R.id.listView);
		myListAdapter = new MyListAdapter(this);
		listView.setAdapter(myListAdapter);
		// A cache color hint of 0 (transparent) keeps rows from being drawn over a solid color
		// while scrolling.
		listView.setCacheColorHint(0);
		listView.setTextFilterEnabled(true);
		// Only the position is passed on; showAlertDialog reads the label back from list at that
		// position.
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				showAlertDialog(position);
			}
		});

		// Opens SMSDevice with the Device built from the detail reply, marked with sendtype 1. The
		// same Device object is reused by both buttons, so sendtype holds whichever button was
		// pressed last.
		findViewById(R.id.button_other_command_http)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// the device detail has not arrived, or did not load
						if (device == null)
							return;
						device.sendtype = 1;
						Intent intent = new Intent();
						intent.setClass(Setting.this, SMSDevice.class);
						intent.putExtra("device", device);
						Setting.this.startActivity(intent);
					}
				});

		// SMS sending needs the device phone number from the detail reply. An empty number shows a
		// toast and returns before sendtype 0 is set.
		findViewById(R.id.button_other_command_sms)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (device == null)
							return;
						if(device.mobile.length() == 0){
							Toast.makeText(Setting.this, R.string.Phone_Number_Null, Toast.LENGTH_SHORT).show();
							return;
						}
						
						device.sendtype = 0;
						Intent intent = new Intent();
						intent.setClass(Setting.this, SMSDevice.class);
						intent.putExtra("device", device);
						Setting.this.startActivity(intent);
					}
				});

		// Device-detail request. Its reply (returnType 100) creates device, which both command
		// buttons need before they do anything.
		WebService ws = new WebService(Setting.this, 100,
				(String) getResources().getText(R.string.loading),
				"GetDeviceDetail");
		HashMap<String, Object> argmentMap = new HashMap<String, Object>();
		argmentMap.put("DeviceID", AppData.GetInstance(Setting.this).getSelectedDevice());
		// The time zone travels with the request so the server can shape time values for this
		// user.
		argmentMap.put("TimeZones", AppData.GetInstance(Setting.this).getTimeZone());
		ws.addWebServiceListener(this);
		ws.SyncGet(argmentMap);
		
		// Settings request (returnType 0). It runs again from responseHandler after a command is
		// confirmed, which keeps the dialog prefill current.
		loadData();
	}

	/**
	 * Fetches the stored settings of the selected device. Passing 0 routes the reply to the
	 * settings branch of onWebServiceReceive, which fills the live fields.
	 */
	private void loadData() {
		WebService ws = new WebService(Setting.this, 0,
				(String) getResources().getText(R.string.loading),
				"GetDeviceSetInfo");
		HashMap<String, Object> argmentMap = new HashMap<String, Object>();
		argmentMap.put("DeviceID", AppData.GetInstance(Setting.this).getSelectedDevice());
		ws.addWebServiceListener(this);
		ws.SyncGet(argmentMap);
	}

	/**
	 * Keys are the resolved label text, the same text that goes into list, so lookups work in
	 * whatever locale is active. Several labels share one drawable; for example, gps_close,
	 * GPS_off and timing_GPS_off all use gps_close_icon. Any label added to list later must also
	 * be added here.
	 */
	private void addIcon() {
		iconMap = new HashMap<String, Integer>();
		
		iconMap.put(getResources().getString(R.string.real_time_tracking),
				R.drawable.alarmvibration_icon);// 实时跟踪
		iconMap.put(getResources().getString(R.string.timing_tracking),
				R.drawable.boot_time_icon);// 定时跟踪
		
		iconMap.put(getResources().getString(R.string.sentinel_tracking),
				R.drawable.boot_time_icon);// 守卫跟踪
		iconMap.put(getResources().getString(R.string.sentinel_tracking_close),
				R.drawable.boot_time_icon);// 守卫跟踪关闭
		
		iconMap.put(getResources().getString(R.string.tracking_once),
				R.drawable.center_number_icon);// 单次跟踪
		iconMap.put(getResources().getString(R.string.gps_close),
				R.drawable.gps_close_icon);// GPS关闭
		iconMap.put(getResources().getString(R.string.shutdown),
				R.drawable.shutdown_icon);// 关机
		iconMap.put(getResources().getString(R.string.led),
				R.drawable.alarmdisplacement_icon);// LED
		
		// Icons for the four flag entries, which can appear with any model.
		iconMap.put(getResources().getString(R.string.oiloff),
				R.drawable.oiloff_icon);// 断油电
		iconMap.put(getResources().getString(R.string.oilon),
				R.drawable.oilon_icon);// 恢复油电
		iconMap.put(getResources().getString(R.string.setfence),
				R.drawable.setfence_icon);// 设防
		iconMap.put(getResources().getString(R.string.removefence),
				R.drawable.removefence_icon);// 撤防
		iconMap.put(getResources().getString(R.string.deviceinfo),
				R.drawable.deviceinfo_icon);// 设备信息


		// Icons for the model 123/126/127 set.
		iconMap.put(getResources().getString(R.string.GPS_work_hours),
				R.drawable.languageandtimezone_icon);// GPS工作时间
		iconMap.put(getResources().getString(R.string.GPS_on),
				R.drawable.gps_on_icon);// GPS开启
		iconMap.put(getResources().getString(R.string.GPS_off),
				R.drawable.gps_close_icon);// GPS关闭
		iconMap.put(getResources().getString(R.string.timing_GPS_on),
				R.drawable.gps_on_icon);// 定时GPS开启
		iconMap.put(getResources().getString(R.string.timing_GPS_off),
				R.drawable.gps_close_icon);// 定时GPS关闭
		iconMap.put(getResources().getString(R.string.Set_Master_number),
				R.drawable.centernumber_icon);// 设备主人号码
		iconMap.put(getResources().getString(R.string.upload_interval),
				R.drawable.work_pattern_icon);// 上传间隔
		iconMap.put(getResources().getString(R.string.Restore_factory_settings),
				R.drawable.shutdown_icon);// 恢复出厂值
		
		// Icons for the model 150–153 set. The later entries cover the labels that only 151, 152
		// or 153 add.
		iconMap.put(getResources().getString(R.string.center_number),
				R.drawable.centernumber_icon);// 中心号码
		iconMap.put(getResources().getString(R.string.vibration_alarm_switch),
				R.drawable.alarmvibration_icon);// 震动报警开关
		iconMap.put(getResources().getString(R.string.sosnumber),
				R.drawable.family_number_icon);// 家庭号码
		iconMap.put(getResources().getString(R.string.work_pattern),
				R.drawable.work_pattern_icon);// 上传间隔
		iconMap.put(getResources().getString(R.string.languageAndTimeZone),
				R.drawable.languageandtimezone_icon);// 语言和时区
		iconMap.put(getResources().getString(R.string.monitor),
				R.drawable.monitor_number_icon);// 监听号码
		iconMap.put(getResources().getString(R.string.low_battery_alarm),
				R.drawable.removealert_icon);// 低电报警
		iconMap.put(getResources().getString(R.string.location),
				R.drawable.gps_on_icon);// 位置
		iconMap.put(getResources().getString(R.string.set_overspeed),
				R.drawable.removefence_icon);// 超速设置
		iconMap.put(getResources().getString(R.string.off_alarm_switch),
				R.drawable.off_alarm_icon);
		iconMap.put(getResources().getString(R.string.remove_alarm_switch),
				R.drawable.remove_alarm_icon);
		iconMap.put(getResources().getString(R.string.cut_off_oil),
				R.drawable.cut_off_icon);
		iconMap.put(getResources().getString(R.string.restore_oil),
				R.drawable.restore_oil_icon);
	}

	/**
	 * Each branch builds its view in code and wraps it in an AlertDialog. The negative button only
	 * dismisses; the positive button reads the inputs and calls sendCommand. Branches match on
	 * label text, so the same label can send different commands: LED sends LEDSET for models
	 * 150–153 but S71LED for model 104. Some confirm handlers call showAlertDialog(position)
	 * again, opening a fresh, empty dialog when input is missing or rejected.
	 */
	private void showAlertDialog(final int position) {
		// the oil and fence entries of the command flags are handled in the else branch for every model
		if((model == 150 || model == 151 || model == 152 || model == 153) && position >= flagCommands){
			if (list.get(position).equals(
					getResources().getString(R.string.languageAndTimeZone))) {
				// Language spinner with two entries, above a free-text time-zone field.
				LinearLayout linearLayout = new LinearLayout(Setting.this);
				linearLayout.setOrientation(LinearLayout.VERTICAL);

				String[] languages = new String[2];
				languages[0] = getResources().getString(
						R.string.language_en);
				languages[1] = getResources().getString(
						R.string.language_cn);
				
				ArrayAdapter<String> languageAdapter = new ArrayAdapter<String>(
						Setting.this, android.R.layout.simple_spinner_item,
						languages);

				final Spinner languageSpinner = new Spinner(Setting.this);
				languageSpinner.setAdapter(languageAdapter);
				linearLayout.addView(languageSpinner);
				
				final EditText timezone = new EditText(Setting.this);
				timezone.setHint(getResources().getString(R.string.timeZone));
				timezone.setFocusable(true);
				timezone.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
				
				linearLayout.addView(timezone);

				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						Setting.this);
				alertDialog
						.setTitle(
								getResources().getString(
										R.string.languageAndTimeZone))
						.setView(linearLayout)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})

						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Position 0 gives code 0 and position 1 gives code 1, so
										// the code sent always equals the spinner position.
										int language = languageSpinner.getSelectedItemPosition();
										
										int code = 0;
										switch(language){
										case 0:
											code = 0;
											break;
											
										case 1:
											code = 1;
											break;
											
										}
										
										// An empty time zone reopens a fresh dialog. Otherwise the
										// parameter is "code,zone"; the second language with the
										// text 8 sends "1,8". The zone text itself is not checked.
										String str = timezone.getText().toString();
										if(str.length() == 0){
											showAlertDialog(position);
										}else{
											sendCommand("LZ", code + "," + str,1);
										}
									}
								});
				alertDialog.create();
				alertDialog.show();
			} else if (list.get(position).equals(getResources().getString(R.string.work_pattern))) {
				LinearLayout linearLayout = new LinearLayout(Setting.this);
				linearLayout.setOrientation(LinearLayout.VERTICAL);

				// Three fixed choices whose positions map to the stored values 30, 3600 and 43200.
				String[] communicationFrequency = new String[3];
				communicationFrequency[0] = getResources().getString(
						R.string.gps_location_30);
				communicationFrequency[1] = getResources().getString(
						R.string.gps_location_3600);
				communicationFrequency[2] = getResources().getString(
						R.string.gps_location_43200);
				ArrayAdapter<String> arr_adapter = new ArrayAdapter<String>(
						Setting.this, android.R.layout.simple_spinner_item,
						communicationFrequency);

				final Spinner group = new Spinner(Setting.this);
				group.setAdapter(arr_adapter);
				
				// Preselects the spinner from the loaded uploadTime. Any value outside the three
				// cases leaves the spinner on its first position.
				switch(uploadTime){
				case 30:
					group.setSelection(0);
					break;
				case 3600:
					group.setSelection(1);
					break;
				case 43200:
					group.setSelection(2);
					break;
				}
				
				linearLayout.addView(group);

				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						Setting.this);
				alertDialog
						.setTitle(
								getResources().getString(
										R.string.work_pattern))
						.setView(linearLayout)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})

						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Converts the chosen position back to the stored value
										// (0→30, 1→3600, 2→43200), which goes out as decimal text
										// such as "3600".
										bakuploadTime = group.getSelectedItemPosition();
										switch (bakuploadTime) {
										case 0:
											bakuploadTime = 30;
											break;
										case 1:
											bakuploadTime = 3600;
											break;
										case 2:
											bakuploadTime = 43200;
											break;

										}
										sendCommand("UPLOAD", bakuploadTime + "",1);
									}
								});
				alertDialog.create();
				alertDialog.show();
			} else if (list.get(position).equals(getResources().getString(R.string.center_number))) {
				LinearLayout linearLayout = new LinearLayout(Setting.this);
				linearLayout.setOrientation(LinearLayout.VERTICAL);

				// Prefilled with the loaded center number, or left empty before settings arrive.
				// There is no format check: the text goes out exactly as typed, empty included.
				final EditText centerNumber = new EditText(Setting.this);
				centerNumber.setHint(getResources().getString(R.string.center_number));
				centerNumber.setFocusable(true);
				centerNumber.setInputType(InputType.TYPE_CLASS_PHONE);
				centerNumber.setText(this.centerPhone);
				linearLayout.addView(centerNumber);

				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						Setting.this);
				alertDialog
						.setTitle(
								getResources().getString(
										R.string.center_number))
						.setView(linearLayout)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})

						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										bakcenterPhone =centerNumber.getText().toString();
										sendCommand("CENTER", bakcenterPhone,1);
									}
								});
				alertDialog.create();
				alertDialog.show();
			} else if (list.get(position).equals(
					getResources().getString(R.string.set_overspeed))) {
				LinearLayout linearLayout = new LinearLayout(Setting.this);
				linearLayout.setOrientation(LinearLayout.VERTICAL);

				// The keyboard is numeric, but the value is sent as typed, with no range check; an
				// empty field sends an empty parameter.
				final EditText speed = new EditText(Setting.this);
				speed.setHint(getResources().getString(R.string.set_overspeed_des));
				speed.setFocusable(true);
				speed.setInputType(InputType.TYPE_CLASS_NUMBER);
				speed.setText(this.overspeed);
				linearLayout.addView(speed);

				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						Setting.this);
				alertDialog
						.setTitle(
								getResources().getString(
										R.string.set_overspeed))
						.setView(linearLayout)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})

						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										bakoverspeed = speed.getText().toString();
										sendCommand("OVERSED", bakoverspeed,1);
									}
								});
				alertDialog.create();
				alertDialog.show();
			} else if (list.get(position).equals(getResources().getString(R.string.sosnumber))) {
				LinearLayout linearLayout = new LinearLayout(Setting.this);
				linearLayout.setOrientation(LinearLayout.VERTICAL);

				// Three phone fields, prefilled from sos1, sos2 and sos3.
				final EditText sosnumb1 = new EditText(Setting.this);
				sosnumb1.setHint(getResources().getString(R.string.number) + "1");
				sosnumb1.setFocusable(true);
				sosnumb1.setInputType(InputType.TYPE_CLASS_PHONE);
				sosnumb1.setText(sos1);
				linearLayout.addView(sosnumb1);
				
				final EditText sosnumb2 = new EditText(Setting.this);
				sosnumb2.setHint(getResources().getString(R.string.number) + "2");
				sosnumb2.setFocusable(true);
				sosnumb2.setInputType(InputType.TYPE_CLASS_PHONE);
				sosnumb2.setText(sos2);
				linearLayout.addView(sosnumb2);
				
				final EditText sosnumb3 = new EditText(Setting.this);
				sosnumb3.setHint(getResources().getString(R.string.number) + "3");
				sosnumb3.setFocusable(true);
				sosnumb3.setInputType(InputType.TYPE_CLASS_PHONE);
				sosnumb3.setText(sos3);
				linearLayout.addView(sosnumb3);

				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						Setting.this);
				alertDialog
						.setTitle(
								getResources().getString(
										R.string.sosnumber))
						.setView(linearLayout)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})

						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										baksos1 = sosnumb1.getText().toString();
										baksos2 = sosnumb2.getText().toString();
										baksos3 = sosnumb3.getText().toString();
										// The three numbers are joined with commas in field order.
										// Blank fields leave empty slots; only the first field
										// filled with A gives "A,,".
										sendCommand("SOS", baksos1 + "," + baksos2 + "," + baksos3,1);
									}
								});
				alertDialog.create();
				alertDialog.show();
			} else if (list.get(position).equals(getResources().getString(R.string.monitor))) {
				LinearLayout linearLayout = new LinearLayout(Setting.this);
				linearLayout.setOrientation(LinearLayout.VERTICAL);

				final EditText monitorNumber = new EditText(Setting.this);
				monitorNumber.setHint(getResources().getString(R.string.number));
				monitorNumber.setFocusable(true);
				monitorNumber.setInputType(InputType.TYPE_CLASS_PHONE);
				// Prefilled from AppData rather than from the server settings, because this number
				// is kept on the phone.
				monitorNumber.setText(AppData.GetInstance(Setting.this).getMonitorPhone());
				linearLayout.addView(monitorNumber);

				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						Setting.this);
				alertDialog
						.setTitle(
								getResources().getString(
										R.string.monitor))
						.setView(linearLayout)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})

						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// The number is saved to AppData even when empty, so
										// clearing the field clears the stored number. The call
										// command goes out only for non-empty text. It uses type
										// 10, so no response polling follows.
										AppData.GetInstance(Setting.this).setMonitorPhone(monitorNumber.getText().toString());
										if(monitorNumber.getText().toString().length() > 0){
											sendCommand("CALL", monitorNumber.getText().toString(),10);
										}
										
									}
								});
				alertDialog.create();
				alertDialog.show();
			} else if (list.get(position).equals(getResources().getString(R.string.led))) {
				LinearLayout linearLayout = new LinearLayout(Setting.this);
				linearLayout.setOrientation(LinearLayout.VERTICAL);
				
				// Three LED modes; each position is also the value sent.
				String[] ledModes = new String[3];
				ledModes[0] = getResources().getString(
						R.string.close);
				ledModes[1] = getResources().getString(
						R.string.open);
				ledModes[2] = getResources().getString(
						R.string.flash);
				ArrayAdapter<String> ledAdapter = new ArrayAdapter<String>(
						Setting.this, android.R.layout.simple_spinner_item,
						ledModes);
				
				final Spinner ledSpinner = new Spinner(Setting.this);
				ledSpinner.setAdapter(ledAdapter);
				// Uses led directly as the spinner position. LEDSET sends that same position, so
				// values read back from the server are expected in the range 0–2.
				ledSpinner.setSelection(led);
				linearLayout.addView(ledSpinner);

				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						Setting.this);
				alertDialog
						.setTitle(
								getResources().getString(
										R.string.led))
						.setView(linearLayout)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})

						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// The spinner position is the parameter; the third mode
										// sends "2".
										bakled = ledSpinner.getSelectedItemPosition();
										sendCommand("LEDSET", bakled + "",1);
									}
								});
				alertDialog.create();
				alertDialog.show();
			} else if (list.get(position).equals(getResources().getString(R.string.off_alarm_switch))||
					list.get(position).equals(getResources().getString(R.string.remove_alarm_switch))) {
				LinearLayout linearLayout = new LinearLayout(Setting.this);
				linearLayout.setOrientation(LinearLayout.VERTICAL);
				
				String[] switchStates = new String[2];
				switchStates[0] = getResources().getString(
						R.string.close);
				switchStates[1] = getResources().getString(
						R.string.open);
				ArrayAdapter<String> switchAdapter = new ArrayAdapter<String>(
						Setting.this, android.R.layout.simple_spinner_item,
						switchStates);
				
				final Spinner switchSpinner = new Spinner(Setting.this);
				switchSpinner.setAdapter(switchAdapter);
				// Position 0 is closed and 1 is open, matching the 0/1 value loaded into remove.
				switchSpinner.setSelection(remove);
				linearLayout.addView(switchSpinner);
				
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						Setting.this);
				alertDialog
						.setTitle(list.get(position))
						.setView(linearLayout)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						
						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// The selected position, 0 or 1, is sent as text.
										bakremove = switchSpinner.getSelectedItemPosition();
										sendCommand("REMOVE", bakremove + "",1);
									}
								});
				alertDialog.create();
				alertDialog.show();
			} else if (list.get(position).equals(getResources().getString(R.string.low_battery_alarm))) {
				LinearLayout linearLayout = new LinearLayout(Setting.this);
				linearLayout.setOrientation(LinearLayout.VERTICAL);
				
				String[] switchStates = new String[2];
				switchStates[0] = getResources().getString(
						R.string.close);
				switchStates[1] = getResources().getString(
						R.string.open);
				ArrayAdapter<String> switchAdapter = new ArrayAdapter<String>(
						Setting.this, android.R.layout.simple_spinner_item,
						switchStates);
				
				final Spinner switchSpinner = new Spinner(Setting.this);
				switchSpinner.setAdapter(switchAdapter);
				// Preselects the loaded lowbat value as a 0/1 position.
				switchSpinner.setSelection(lowbat);
				linearLayout.addView(switchSpinner);
				
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						Setting.this);
				alertDialog
						.setTitle(
								getResources().getString(
										R.string.low_battery_alarm))
						.setView(linearLayout)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						
						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Sends 0 or 1 for the low-battery alarm.
										baklowbat = switchSpinner.getSelectedItemPosition();
										sendCommand("LOWBAT", baklowbat + "",1);
									}
								});
				alertDialog.create();
				alertDialog.show();
			} else if (list.get(position).equals(getResources().getString(R.string.vibration_alarm_switch))) {
				LinearLayout linearLayout = new LinearLayout(Setting.this);
				linearLayout.setOrientation(LinearLayout.VERTICAL);
				
				String[] switchStates = new String[2];
				switchStates[0] = getResources().getString(
						R.string.close);
				switchStates[1] = getResources().getString(
						R.string.open);
				ArrayAdapter<String> switchAdapter = new ArrayAdapter<String>(
						Setting.this, android.R.layout.simple_spinner_item,
						switchStates);
				
				final Spinner switchSpinner = new Spinner(Setting.this);
				switchSpinner.setAdapter(switchAdapter);
				// Preselects the loaded vib value as a 0/1 position.
				switchSpinner.setSelection(vib);
				linearLayout.addView(switchSpinner);
				
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						Setting.this);
				alertDialog
						.setTitle(
								getResources().getString(
										R.string.vibration_alarm_switch))
						.setView(linearLayout)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						
						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Sends 0 or 1 for the vibration alarm.
										bakvib = switchSpinner.getSelectedItemPosition();
										sendCommand("BT", bakvib + "",1);
									}
								});
				alertDialog.create();
				alertDialog.show();
			}else if (list.get(position).equals(getResources().getString(R.string.cut_off_oil))) {
				// A confirmation-only dialog: the empty layout gives a title and two buttons, and
				// confirming sends STOP0 with an empty parameter.
				LinearLayout linearLayout = new LinearLayout(Setting.this);
				linearLayout.setOrientation(LinearLayout.VERTICAL);
				
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						Setting.this);
				alertDialog
						.setTitle(
								getResources().getString(
										R.string.cut_off_oil))
						.setView(linearLayout)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						
						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										sendCommand("STOP0", "", 1);
									}
								});
				alertDialog.create();
				alertDialog.show();
			}else if (list.get(position).equals(getResources().getString(R.string.restore_oil))) {
				// Confirmation only; confirming sends STOP1 with an empty parameter.
				LinearLayout linearLayout = new LinearLayout(Setting.this);
				linearLayout.setOrientation(LinearLayout.VERTICAL);
				
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						Setting.this);
				alertDialog
						.setTitle(
								getResources().getString(
										R.string.restore_oil))
						.setView(linearLayout)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						
						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										sendCommand("STOP1", "", 1);
									}
								});
				alertDialog.create();
				alertDialog.show();
			}else if (list.get(position).equals(getResources().getString(R.string.location))) {
				// Confirmation only; confirming sends CR with an empty parameter.
				LinearLayout linearLayout = new LinearLayout(Setting.this);
				linearLayout.setOrientation(LinearLayout.VERTICAL);
				
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						Setting.this);
				alertDialog
						.setTitle(
								getResources().getString(
										R.string.location))
						.setView(linearLayout)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						
						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										sendCommand("CR", "", 1);
									}
								});
				alertDialog.create();
				alertDialog.show();
			}
		}else{
			// Flag entries, and every entry for models other than 150–153, are matched here. Each
			// flag entry is a plain confirmation that sends its command with no parameter.
			if (list.get(position).equals(
					getResources().getString(R.string.oiloff))) {
				LinearLayout linearLayout = new LinearLayout(Setting.this);
				linearLayout.setOrientation(LinearLayout.VERTICAL);

				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						Setting.this);
				alertDialog
						.setTitle(list.get(position))
						.setView(linearLayout)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})

						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Oil-off flag entry: sends DY, and a command id that
										// comes back starts polling.
										sendCommand("DY", "",1);
									}
								});
				alertDialog.create();
				alertDialog.show();
			} else if (list.get(position).equals(
					getResources().getString(R.string.oilon))) {
				LinearLayout linearLayout = new LinearLayout(Setting.this);
				linearLayout.setOrientation(LinearLayout.VERTICAL);

				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						Setting.this);
				alertDialog
						.setTitle(list.get(position))
						.setView(linearLayout)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})

						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Oil-on flag entry: sends HFY.
										sendCommand("HFY", "",1);
									}
								});
				alertDialog.create();
				alertDialog.show();
			} else if (list.get(position).equals(
					getResources().getString(R.string.setfence))) {
				LinearLayout linearLayout = new LinearLayout(Setting.this);
				linearLayout.setOrientation(LinearLayout.VERTICAL);

				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						Setting.this);
				alertDialog
						.setTitle(list.get(position))
						.setView(linearLayout)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})

						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Set-fence flag entry: sends SF.
										sendCommand("SF", "",1);
									}
								});
				alertDialog.create();
				alertDialog.show();
			} else if (list.get(position).equals(
					getResources().getString(R.string.removefence))) {
				LinearLayout linearLayout = new LinearLayout(Setting.this);
				linearLayout.setOrientation(LinearLayout.VERTICAL);

				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						Setting.this);
				alertDialog
						.setTitle(list.get(position))
						.setView(linearLayout)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})

						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Remove-fence flag entry: sends CF.
										sendCommand("CF", "", 1);
									}
								});
				alertDialog.create();
				alertDialog.show();
			} else if (list.get(position).equals(
					getResources().getString(R.string.real_time_tracking))) {
				LinearLayout linearLayout = new LinearLayout(Setting.this);
				linearLayout.setOrientation(LinearLayout.VERTICAL);

				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						Setting.this);
				alertDialog
						.setTitle(list.get(position))
						.setView(linearLayout)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})

						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Real-time tracking for model 104: sends S71S with no
										// parameter.
										sendCommand("S71S", "", 1);
									}
								});
				alertDialog.create();
				alertDialog.show();
			} else if (list.get(position).equals(
					getResources().getString(R.string.GPS_work_hours))) {
				LinearLayout linearLayout = new LinearLayout(Setting.this);
				linearLayout.setOrientation(LinearLayout.VERTICAL);

				// A numeric field, with a hint giving the accepted range of 5–4320.
				final EditText gpshours = new EditText(Setting.this);
				gpshours.setHint(R.string.time_5_4320_minute);
				gpshours.setFocusable(true);
				gpshours.setInputType(InputType.TYPE_CLASS_NUMBER);
				linearLayout.addView(gpshours);

				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						Setting.this);
				alertDialog
						.setTitle(list.get(position))
						.setView(linearLayout)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})

						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// An empty field reopens a fresh dialog instead of
										// sending.
										String str = gpshours.getText().toString();
										if(str.length() == 0){
											showAlertDialog(position);
										}else{
											// The regex admits only 1–9 digits, which always fit
											// in an int, so parsing cannot overflow; any other
											// text becomes 0 and fails the range test. "60" is
											// sent, while "4321" and "abc" show exceed_limit. The
											// raw text is what goes out, so "060" passes as 60 and
											// is sent as "060".
											int time = str.matches("\\d{1,9}") ? Integer.valueOf(str) : 0;
											if(time >= 5 && time <= 4320){
												sendCommand("330S711", gpshours.getText().toString(),1);
											}else{
												Toast.makeText(Setting.this, R.string.exceed_limit, Toast.LENGTH_SHORT).show();
											}
										}
									}
								});
				alertDialog.create();
				alertDialog.show();
			} else if (list.get(position).equals(
					getResources().getString(R.string.upload_interval))) {
				LinearLayout linearLayout = new LinearLayout(Setting.this);
				linearLayout.setOrientation(LinearLayout.VERTICAL);

				final EditText upload_interval = new EditText(Setting.this);
				// The hint depends on the model, because model 127 accepts a different range of
				// hours.
				if(this.model == 127){
					upload_interval.setHint(R.string.time_1_240_hour);
				}else{
					upload_interval.setHint(R.string.time_2_48_hour);
				}
				upload_interval.setFocusable(true);
				upload_interval.setInputType(InputType.TYPE_CLASS_NUMBER);
				linearLayout.addView(upload_interval);

				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						Setting.this);
				alertDialog
						.setTitle(list.get(position))
						.setView(linearLayout)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})

						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										String str = upload_interval.getText().toString();
										if(str.length() == 0){
											showAlertDialog(position);
										}else{
											// The same digit check as above. Model 127 accepts
											// 1–240 and other models accept 2–48; "100" is sent
											// for model 127 but rejected for the others.
											int time = str.matches("\\d{1,9}") ? Integer.valueOf(str) : 0;
											if(model == 127){
												if(time >= 1 && time <= 240){
													sendCommand("330S714", upload_interval.getText().toString(), 1);
												}else{
													Toast.makeText(Setting.this, R.string.exceed_limit, Toast.LENGTH_SHORT).show();
												}
											}else{
												if(time >= 2 && time <= 48){
													sendCommand("330S714", upload_interval.getText().toString(), 1);
												}else{
													Toast.makeText(Setting.this, R.string.exceed_limit, Toast.LENGTH_SHORT).show();
												}
											}
										}
									}
								});
				alertDialog.create();
				alertDialog.show();
			} else if (list.get(position).equals(
					getResources().getString(R.string.Set_Master_number))) {
				LinearLayout linearLayout = new LinearLayout(Setting.this);
				linearLayout.setOrientation(LinearLayout.VERTICAL);

				// A phone field with no prefill and no check; its text is sent as the S7101
				// parameter.
				final EditText master_number = new EditText(Setting.this);
				master_number.setHint(R.string.Phone_Number);
				master_number.setFocusable(true);
				master_number.setInputType(InputType.TYPE_CLASS_PHONE);
				linearLayout.addView(master_number);

				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						Setting.this);
				alertDialog
						.setTitle(list.get(position))
						.setView(linearLayout)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})

						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										sendCommand("S7101", master_number
														.getText().toString(),1);
									}
								});
				alertDialog.create();
				alertDialog.show();
			} else if (list.get(position).equals(
					getResources().getString(R.string.Restore_factory_settings))) {
				LinearLayout linearLayout = new LinearLayout(Setting.this);
				linearLayout.setOrientation(LinearLayout.VERTICAL);

				// Plain text input; no input type is set, so the characters stay visible while
				// typed.
				final EditText password = new EditText(Setting.this);
				password.setHint(R.string.Login_Password);
				password.setFocusable(true);
				linearLayout.addView(password);
				
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						Setting.this);
				alertDialog.setTitle(list.get(position)).setView(linearLayout)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})

						.setPositiveButton(getString(R.string.confirm),new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Empty input and a password that does not match both
										// reopen a fresh dialog, so nothing is sent until the
										// check passes. The condition groups as (no stored
										// password and the default entered) or (input equals the
										// stored password).
										String str = password.getText().toString();
										if(str.length() == 0){
											showAlertDialog(position);
										}else{
											// without a stored SMS password the default one is accepted
											if((AppData.GetInstance(Setting.this).getSMSPass() == null 
													|| AppData.GetInstance(Setting.this).getSMSPass().length() == 0) 
													&& str.equals("123456") || str.equals(AppData.GetInstance(Setting.this).getSMSPass())){
												// The factory reset command carries no parameter;
												// the password is only checked on the phone.
												sendCommand("S7113", "", 1);
											}else{
												showAlertDialog(position);
											}
										}
									}
								});
				alertDialog.create();
				alertDialog.show();
			} else if (list.get(position).equals(
					getResources().getString(R.string.GPS_on))) {
				LinearLayout linearLayout = new LinearLayout(Setting.this);
				linearLayout.setOrientation(LinearLayout.VERTICAL);

				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						Setting.this);
				alertDialog
						.setTitle(list.get(position))
						.setView(linearLayout)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})

						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Sends 330S712 with an empty parameter.
										sendCommand("330S712", "",1);
									}
								});
				alertDialog.create();
				alertDialog.show();
			} else if (list.get(position).equals(
					getResources().getString(R.string.GPS_off))) {
				LinearLayout linearLayout = new LinearLayout(Setting.this);
				linearLayout.setOrientation(LinearLayout.VERTICAL);

				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						Setting.this);
				alertDialog
						.setTitle(list.get(position))
						.setView(linearLayout)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})

						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Sends 330S713 with an empty parameter.
										sendCommand("330S713", "",1);
									}
								});
				alertDialog.create();
				alertDialog.show();
			} else if (list.get(position).equals(
					getResources().getString(R.string.timing_GPS_on))) {
				LinearLayout linearLayout = new LinearLayout(Setting.this);
				linearLayout.setOrientation(LinearLayout.VERTICAL);

				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						Setting.this);
				alertDialog
						.setTitle(list.get(position))
						.setView(linearLayout)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})

						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Sends S71330K with an empty parameter.
										sendCommand("S71330K", "", 1);
									}
								});
				alertDialog.create();
				alertDialog.show();
			} else if (list.get(position).equals(
					getResources().getString(R.string.timing_GPS_off))) {
				LinearLayout linearLayout = new LinearLayout(Setting.this);
				linearLayout.setOrientation(LinearLayout.VERTICAL);

				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						Setting.this);
				alertDialog
						.setTitle(list.get(position))
						.setView(linearLayout)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})

						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Sends S71330G with an empty parameter.
										sendCommand("S71330G", "", 1);
									}
								});
				alertDialog.create();
				alertDialog.show();
			}  else if (list.get(position).equals(
					getResources().getString(R.string.timing_tracking))) {
				// Parses the clicked field's current text into calendar. Empty or malformed text
				// throws ParseException, and the fallback sets calendar to today at 00:00, so the
				// picker opens at midnight. The picker runs in 24-hour mode and writes the chosen
				// time back in HH:mm form.
				OnClickListener showTimeOnClickListener = new OnClickListener() {

					@Override
					public void onClick(View v) {
						final EditText c = (EditText) v;
						try {
							calendar.setTime(sdftime.parse(c.getText().toString()));
						} catch (ParseException e) {
							e.printStackTrace();
							Date date = new Date();
							date.setHours(0);
							date.setMinutes(0);
							date.setSeconds(0);
							calendar.setTime(date);
						}
						new TimePickerDialog(Setting.this, new TimePickerDialog.OnTimeSetListener() {
							@Override
							public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
								calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
								calendar.set(Calendar.MINUTE, minute);
								c.setText(sdftime.format(calendar.getTime()));
							}
						}, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();

					}
				};
				
				LinearLayout linearLayout = new LinearLayout(Setting.this);
				linearLayout.setOrientation(LinearLayout.VERTICAL);
				
				// Hours field with a hint of 2–24; its value is sent without any range check.
				final EditText mS = new EditText(Setting.this);
				mS.setHint(R.string.time_2_24_hour);
				mS.setFocusable(true);
				mS.setInputType(InputType.TYPE_CLASS_NUMBER);
				linearLayout.addView(mS);

				// This field cannot take focus, so a tap opens the time picker through the click
				// listener instead of the keyboard.
				final EditText mT = new EditText(Setting.this);
				mT.setHint(R.string.timing_tracking);
				mT.setCursorVisible(false);
				mT.setFocusable(false);
				mT.setFocusableInTouchMode(false);
				linearLayout.addView(mT);

				mT.setOnClickListener(showTimeOnClickListener);
				
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						Setting.this);
				alertDialog
						.setTitle(list.get(position))
						.setView(linearLayout)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})

						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// The parameter is "hours-time"; 6 and 08:30 give
										// "6-08:30". Either part may be empty, since neither is
										// validated.
										String param = mS.getText().toString() + "-" + mT.getText().toString();
										sendCommand("330S715", param, 1);
									}
								});
				alertDialog.create();
				alertDialog.show();
			} else if (list.get(position).equals(
					getResources().getString(R.string.sentinel_tracking))) {
				// Models in this set get an on/off time window. Any other model sends S71D with no
				// parameter.
				if(model == 63 ||model == 123 || model == 124 || model == 125 || model == 126 || model == 127 || model ==114){
					String[] srr = null;
					// The length > 1 test skips null, empty and one-character values. Splitting
					// "08:00,20:00" gives the on time and the off time, one for each field.
					if(this.timing != null && this.timing.length() > 1){
						srr = this.timing.split(",");
					}
					
					OnClickListener showTimeOnClickListener = new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
							final EditText c = (EditText) v;
							try {
								calendar.setTime(sdftime.parse(c.getText().toString()));
							} catch (ParseException e) {
								e.printStackTrace();
								Date date = new Date();
								date.setHours(0);
								date.setMinutes(0);
								date.setSeconds(0);
								calendar.setTime(date);
							}
							new TimePickerDialog(Setting.this, new TimePickerDialog.OnTimeSetListener() {
								@Override
								public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
									calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
									calendar.set(Calendar.MINUTE, minute);
									c.setText(sdftime.format(calendar.getTime()));
								}
							}, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();

						}
					};
					
					LinearLayout linearLayout = new LinearLayout(Setting.this);
					linearLayout.setOrientation(LinearLayout.VERTICAL);

					final EditText mon = new EditText(Setting.this);
					mon.setCursorVisible(false);
					mon.setFocusable(false);
					mon.setFocusableInTouchMode(false);
					
					// Each field is filled only if its part exists, so a value without a comma
					// fills just the on field.
					if(srr != null && srr.length >= 1){
						mon.setText(srr[0]);
					}
					
					linearLayout.addView(mon);

					final EditText moff = new EditText(Setting.this);
					moff.setCursorVisible(false);
					moff.setFocusable(false);
					moff.setFocusableInTouchMode(false);
					if(srr != null && srr.length >= 2){
						moff.setText(srr[1]);
					}
					linearLayout.addView(moff);

					mon.setOnClickListener(showTimeOnClickListener);
					
					moff.setOnClickListener(showTimeOnClickListener);	
					
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(
							Setting.this);
					alertDialog
							.setTitle(list.get(position))
							.setView(linearLayout)
							.setNegativeButton(getString(R.string.cancel),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									})

							.setPositiveButton(getString(R.string.confirm),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											// timing is updated before the command is sent, so
											// reopening this dialog shows the new window even if
											// the command later times out.
											timing = mon.getText().toString() + "," + moff.getText().toString();
											
											sendCommand("330S7133", timing,1);
										}
									});
					alertDialog.create();
					alertDialog.show();
				}else{
					LinearLayout linearLayout = new LinearLayout(Setting.this);
					linearLayout.setOrientation(LinearLayout.VERTICAL);
					
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(Setting.this);
					alertDialog
							.setTitle(list.get(position))
							.setView(linearLayout)
							.setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,int which) {
											dialog.dismiss();
										}
									})
	
							.setPositiveButton(getString(R.string.confirm),new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											sendCommand("S71D", "", 1);
										}
									});
					alertDialog.create();
					alertDialog.show();
				}
			}else if (list.get(position).equals(
					getResources().getString(R.string.sentinel_tracking_close))) {
				LinearLayout linearLayout = new LinearLayout(Setting.this);
				linearLayout.setOrientation(LinearLayout.VERTICAL);
				
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(Setting.this);
				alertDialog
						.setTitle(list.get(position))
						.setView(linearLayout)
						.setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,int which) {
										dialog.dismiss();
									}
								})

						.setPositiveButton(getString(R.string.confirm),new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Closes sentinel tracking: sends S71330DDG with an empty
										// parameter.
										sendCommand("S71330DDG", "", 1);
									}
								});
				alertDialog.create();
				alertDialog.show();
			}else if (list.get(position).equals(
					getResources().getString(R.string.tracking_once))) {
				LinearLayout linearLayout = new LinearLayout(Setting.this);
				linearLayout.setOrientation(LinearLayout.VERTICAL);
				
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(Setting.this);
				alertDialog
						.setTitle(list.get(position))
						.setView(linearLayout)
						.setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,int which) {
										dialog.dismiss();
									}
								})

						.setPositiveButton(getString(R.string.confirm),new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Single tracking for model 104: sends S71DM with an empty
										// parameter.
										sendCommand("S71DM", "", 1);
									}
								});
				alertDialog.create();
				alertDialog.show();
			}else if (list.get(position).equals(
					getResources().getString(R.string.gps_close))) {
				LinearLayout linearLayout = new LinearLayout(Setting.this);
				linearLayout.setOrientation(LinearLayout.VERTICAL);
				
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(Setting.this);
				alertDialog
						.setTitle(list.get(position))
						.setView(linearLayout)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						
						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Sends S71G with an empty parameter.
										sendCommand("S71G", "", 1);
									}
								});
				alertDialog.create();
				alertDialog.show();
			}else if (list.get(position).equals(
					getResources().getString(R.string.shutdown))) {
				LinearLayout linearLayout = new LinearLayout(Setting.this);
				linearLayout.setOrientation(LinearLayout.VERTICAL);
				
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(Setting.this);
				alertDialog
						.setTitle(list.get(position))
						.setView(linearLayout)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						
						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Shutdown uses type 10, so only the send outcome is shown
										// and no response is polled.
										sendCommand("S71GJ", "", 10);
									}
								});
				alertDialog.create();
				alertDialog.show();
			}else if (list.get(position).equals(
					getResources().getString(R.string.led))) {
				LinearLayout linearLayout = new LinearLayout(Setting.this);
				linearLayout.setOrientation(LinearLayout.VERTICAL);
				
				// This LED dialog uses its own three labels and no preselection, since no LED
				// value is loaded for these models.
				String[] ledModes = new String[3];
				ledModes[0] = getResources().getString(
						R.string.led_close);
				ledModes[1] = getResources().getString(
						R.string.led_open);
				ledModes[2] = getResources().getString(
						R.string.led_flicker);
				ArrayAdapter<String> ledAdapter = new ArrayAdapter<String>(
						Setting.this, android.R.layout.simple_spinner_item,
						ledModes);
				
				final Spinner ledSpinner = new Spinner(Setting.this);
				ledSpinner.setAdapter(ledAdapter);
				linearLayout.addView(ledSpinner);
				
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(Setting.this);
				alertDialog
						.setTitle(list.get(position))
						.setView(linearLayout)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						
						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										int selected = ledSpinner.getSelectedItemPosition();
										// The spinner position is sent as text; the third choice
										// sends "2".
										sendCommand("S71LED", String.valueOf(selected),1);
									}
								});
				alertDialog.create();
				alertDialog.show();
			}else if (list.get(position).equals(
					getResources().getString(R.string.deviceinfo))) {
				// Opens DeviceInfo directly, without a dialog.
				Intent intent = new Intent();
				intent.setClass(this, DeviceInfo.class);
				this.startActivity(intent);
			}
		}
	}

	/**
	 * Command type of the most recent sendCommand call.
	 */
	private String command;

	/**
	 * type chooses how the reply is handled. Type 1 starts response polling when a command id
	 * comes back; type 10 only shows the send outcome. Each call builds a new WebService. The
	 * device is named by its id, while SN is sent empty and Model as 0.
	 */
	private void sendCommand(String sendcommand, String parameter, int type) {
		this.command = sendcommand;
		WebService ws = new WebService(Setting.this, type, true,
				"SendCommandByAPP");
		HashMap<String, Object> argmentMap = new HashMap<String, Object>();
		argmentMap.put("SN", "");
		argmentMap.put("DeviceID", AppData.GetInstance(Setting.this).getSelectedDevice());
		argmentMap.put("CommandType", sendcommand);
		argmentMap.put("Model", 0);
		argmentMap.put("Paramter", parameter);

		ws.addWebServiceListener(this);
		ws.SyncGet(argmentMap);
	}

	/**
	 * Single entry point for every reply, routed on returnType. Types 1 and 10 share the same
	 * negative codes: -1, -2, -3 and -4 each have their own toast, and -5 and -6 share one. Only
	 * type 1 goes on to poll for a response.
	 */
	@Override
	public void onWebServiceReceive(String method, int returnType,
			String returnString) {
		if(returnType == 0){
			try {
				JSONObject jo = new JSONObject(returnString);
				// Fields are read only when state is 0; any other state leaves them all unchanged.
				// A missing key throws JSONException, which is caught below after the earlier
				// fields have already been assigned.
				if(jo.getInt("state") == 0){
					sos1 = jo.getString("sos1");
					sos2 = jo.getString("sos2");
					sos3 = jo.getString("sos3");
					centerPhone = jo.getString("centerPhone");
					overspeed = jo.getString("overspeed");
					lz = jo.getString("lz");
					
					// Numeric settings arrive as strings. An empty string keeps the previous
					// value, so the defaults stay until a real value arrives.
					if(jo.getString("vib").length() > 0){
						vib = Integer.parseInt(jo.getString("vib"));
					}
					
					if(jo.getString("uploadTime").length() > 0){
						uploadTime = Integer.parseInt(jo.getString("uploadTime"));
					}
					
					if(jo.getString("lowbat").length() > 0){
						lowbat = Integer.parseInt(jo.getString("lowbat"));
					}
					
					if(jo.getString("led").length() > 0){
						led = Integer.parseInt(jo.getString("led"));
					}
					
					if(jo.getString("remove").length() > 0){
						remove = Integer.parseInt(jo.getString("remove"));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else if (returnType == 1) {
			if (returnString.equals("-1")) {
				Toast.makeText(Setting.this, R.string.device_notexist,Toast.LENGTH_SHORT).show();
			} else if (returnString.equals("-2")) {
				Toast.makeText(Setting.this, R.string.device_offline,Toast.LENGTH_SHORT).show();
			} else if (returnString.equals("-3")) {
				Toast.makeText(Setting.this, R.string.command_send_failed,Toast.LENGTH_SHORT).show();
			} else if (returnString.equals("-4")) {
				Toast.makeText(Setting.this, R.string.command_invalid,Toast.LENGTH_SHORT).show();
			} else if (returnString.equals("-5") || returnString.equals("-6")) {
				Toast.makeText(Setting.this, R.string.command_save,Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(Setting.this, R.string.commandsending,Toast.LENGTH_SHORT).show();
				// Any other reply is the new command id. getResponseTimes starts at 1 and
				// getResponseHandler raises it before each poll, so the first GetResponse goes out
				// with the count at 2.
				getResponseTimes = 1;
				commandId = Integer.parseInt(returnString);
				getResponseHandler.sendEmptyMessage(0);
			}
		}else if(returnType == 10){
			if (returnString.equals("-1")) {
				Toast.makeText(Setting.this, R.string.device_notexist,Toast.LENGTH_SHORT).show();
			} else if (returnString.equals("-2")) {
				Toast.makeText(Setting.this, R.string.device_offline,Toast.LENGTH_SHORT).show();
			} else if (returnString.equals("-3")) {
				Toast.makeText(Setting.this, R.string.command_send_failed,Toast.LENGTH_SHORT).show();
			} else if (returnString.equals("-4")) {
				Toast.makeText(Setting.this, R.string.command_invalid,Toast.LENGTH_SHORT).show();
			} else if (returnString.equals("-5") || returnString.equals("-6")) {
				Toast.makeText(Setting.this, R.string.command_save,Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(Setting.this, R.string.commandsending,Toast.LENGTH_SHORT).show();
			}
		}else if (returnType == 2) {
			try {
				JSONObject jo = new JSONObject(returnString);
				int state = jo.getInt("state");
				if (state == 0) {
					// Not answered yet. Trace: poll one at count 2, not answered, wait 2000 ms,
					// poll two at count 3, not answered, and 3 < 3 fails, so responseHandler gets
					// 0 and shows the timeout toast. That caps each command at two GetResponse
					// requests.
					if (jo.getInt("isResponse") == 0) {
						if (getResponseTimes < 3) {
							try {
								// The 2000 ms pause blocks the thread delivering this callback
								// before the next poll is queued.
								Thread.sleep(2000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							getResponseHandler.sendEmptyMessage(0);
						} else {
							//发送命令超时
							responseHandler.sendEmptyMessage(0);
						}
					}else{
						// The device answered, so responseHandler gets 1 for the success path.
						responseHandler.sendEmptyMessage(1);
					}
				} else if (state == 2002) {
					if(timer != null){
						timer.cancel();
						timer.purge();
					}
					
					loadingDialogDismissHandler.sendEmptyMessage(0);
					Toast.makeText(Setting.this, R.string.no_result,Toast.LENGTH_SHORT).show();
				} else {
					if(timer != null){
						timer.cancel();
						timer.purge();
					}
					loadingDialogDismissHandler.sendEmptyMessage(0);
					Toast.makeText(Setting.this, R.string.getdataerror,Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else if (returnType == 100) {
			try {
				JSONObject jo = new JSONObject(returnString);
				if(jo.getInt("state") == 0){
					// model and id arrive as strings and are parsed into ints here.
					deviceModel = Integer.parseInt(jo.getString("model"));
					
					// A new Device replaces any earlier one. devicetype follows the model: 71→2,
					// 72→3, 123→4, and anything else, 104 for example, →1.
					device = new Device();
					if (deviceModel == 71) {
						device.devicetype = 2;
					}else if(deviceModel == 72){
						device.devicetype = 3;
					}else if(deviceModel == 123){
						device.devicetype = 4;
					}else{
						device.devicetype = 1;
					}
					device.name = jo.getString("name");
					device.model = jo.getString("model");
					// mobile comes from "phone"; the SMS button checks whether it is empty before
					// opening SMSDevice.
					device.mobile = jo.getString("phone");
					device.imei = jo.getString("sn");
					device.deviceId = Integer.parseInt(jo.getString("id"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Cancelled and purged whenever polling ends, if it has been set.
	 */
	Timer timer;
	/**
	 * Id returned by SendCommandByAPP and passed with every GetResponse poll.
	 */
	private int commandId;
	/**
	 * Poll counter, set to 1 when a command id arrives and raised before each poll.
	 */
	private int getResponseTimes;

	/**
	 * Shows a non-cancelable spinner with the wait message and keeps it in loadingProgressDialog
	 * for the dismiss handler. Any exception is logged rather than thrown.
	 */
	private Handler loadingDialogHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				loadingProgressDialog = new ProgressDialog(Setting.this);
				loadingProgressDialog.setMessage(getResources().getString(R.string.commandsendwaitresponse));
				loadingProgressDialog.setCancelable(false);
				loadingProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				loadingProgressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Dismisses the dialog and clears the field. With no dialog showing it does nothing, so
	 * several paths can send it.
	 */
	private Handler loadingDialogDismissHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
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
	 * msg.what 1 means the device answered: a success toast, then loadData to refresh the fields
	 * the dialogs prefill. Any other value shows the timeout toast. The loading dialog is
	 * dismissed first in both cases.
	 */
	private Handler responseHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				
				loadingDialogDismissHandler.sendEmptyMessage(0);
				if (msg.what == 1) {
					Toast.makeText(Setting.this, R.string.commandsendsuccess,Toast.LENGTH_SHORT).show();

					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
					loadData();
				} else {
					Toast.makeText(Setting.this, R.string.commandsendtimeout,Toast.LENGTH_SHORT).show();

					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Filled by the device-detail reply. It is null until then, which both command buttons check.
	 */
	Device device;

	/**
	 * Current wait dialog, or null when none is showing.
	 */
	private ProgressDialog loadingProgressDialog;

	/**
	 * Raises the poll counter before each request, then asks GetResponse about commandId. Polls
	 * use SyncGetReturnByThread, while every other request here uses SyncGet.
	 */
	private Handler getResponseHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				getResponseTimes++;
				super.handleMessage(msg);
				WebService ws = new WebService(Setting.this, 2,(String) getResources().getText(R.string.commandsendwaitresponse),"GetResponse");
				HashMap<String, Object> argmentMap = new HashMap<String, Object>();
				argmentMap.put("CommandID", commandId);
				argmentMap.put("TimeZones", AppData.GetInstance(Setting.this).getTimeZone());

				ws.addWebServiceListener(Setting.this);
				ws.SyncGetReturnByThread(argmentMap);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Rows mirror list one to one; getItem and getItemId both return the position itself.
	 */
	private class MyListAdapter extends BaseAdapter {
		private Context mContext;

		public MyListAdapter(Context mContext) {
			this.mContext = mContext;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RelativeLayout rl;
			// Reuses the recycled row when one is given; otherwise it inflates setting_item
			// without attaching it to parent.
			if (convertView == null) {
				LayoutInflater factory = LayoutInflater.from(mContext);
				rl = (RelativeLayout) factory.inflate(R.layout.setting_item,
						parent, false);
			} else {
				rl = (RelativeLayout) convertView;
			}
			
			ImageView iv1 = (ImageView) rl.findViewById(R.id.iv1);
			
			// Writes each row's label and icon id to standard output.
			System.out.println(list.get(position) + "     " + iconMap.get(list.get(position)));
			// The Integer from iconMap is unboxed here, which is why every label added in onCreate
			// has an entry in addIcon.
			iv1.setImageResource(iconMap.get(list.get(position)));
			
			TextView textView1 = (TextView) rl.findViewById(R.id.textView_name);
			textView1.setText(list.get(position));
			
			return rl;
		}
	}

	/**
	 * The first back press (repeat count 0) navigates the same way as the on-screen back button.
	 * The method returns true for every back event, so the default back handling does not run,
	 * while other keys go to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (AppData.GetInstance(Setting.this).getLoginType() == 0) {
				Intent intent = new Intent();
				intent.setClass(Setting.this, Main.class);
				this.startActivity(intent);
				this.finish();
			} else {
				Intent intent = new Intent();
				intent.setClass(Setting.this, Home1.class);
				this.startActivity(intent);
				this.finish();
			}
		}

		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
}
