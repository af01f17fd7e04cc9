/*
 * Shows the home menu for the selected tracking device. The menu is a grid of icon cells placed on
 * ViewFlipper pages that a horizontal fling switches, plus a set of rows wired in onCreate. The
 * stored skip flag decides whether most rows open their screens or only show a toast. Each
 * GetDeviceDetail reply fills the phone, model and id fields that the command row and the APN SMS
 * dialog read later. While the activity is resumed, a background thread triggers a status request
 * every 10 seconds, and every reply lands in onWebServiceReceive, which updates the title and the
 * alarm bar.
 */
package com.fw.mongoose4g.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.fw.mongoose4g.R;
import com.fw.mongoose4g.model.HomeItem;
import com.fw.mongoose4g.util.AppData;
import com.fw.mongoose4g.util.WebService;
import com.fw.mongoose4g.work.Notice;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener twice: each WebService built here reports back to onWebServiceReceive,
 * and the GestureDetector created in onCreate calls onFling on this instance.
 */
public class Home1 extends Activity implements WebService.WebServiceListener, GestureDetector.OnGestureListener {
	/**
	 * Grid entries in display order; after padding its size is a multiple of three, and entries
	 * from index 9 onward go on the right page.
	 */
	private List<HomeItem> listHome;
	private ViewFlipper flipper;
	LinearLayout linearlayout_alarm;
	RelativeLayout rl_stup,rl_Tracking,rl_Command,rl_DeviceInfo,rl_UserInfo,rl_History,rl_DeviceMessage,rl_Electronic,rl_setAPN,rl_logout;
	private GestureDetector detector;
	/**
	 * Minimum horizontal travel in pixels between the down and up events of a fling, used for both
	 * directions.
	 */
	private static final int FLING_MIN_DISTANCE = 100;
	/**
	 * A new thread is created in each onResume and interrupted in onPause; the field only ever
	 * holds the latest one.
	 */
	private Thread getThread = null;
	/**
	 * Filled from the GetDeviceDetail reply and null until one succeeds; model holds the numeric
	 * parse of the same model string.
	 */
	private String phonen, Model, sn;
	private int model;
	TextView textView_Title, textView_alarm;
	/**
	 * Device id taken from the detail reply; used as the key for the AppData setters and getZT11,
	 * and sent to Setting as an extra.
	 */
	private int SelectedDevice;
	/**
	 * Last APN confirmed in the dialog, kept only in this instance and used to prefill the field
	 * the next time the dialog opens.
	 */
	private String APN;
	private String protocolCode;
	/**
	 * Read once in onCreate; it picks the real or toast-only row handlers and the screen that
	 * logout opens.
	 */
	private boolean skip;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.home1);
		// The activity is its own gesture listener; onTouchEvent forwards touches to this
		// detector, which calls onFling.
		detector = new GestureDetector(this);
		flipper = (ViewFlipper) findViewById(R.id.viewFlipper);
		// Both pages are inflated here, but only the left one is added now; the right one is added
		// at the end of onCreate only when more than nine grid entries exist.
		LinearLayout home_left = (LinearLayout) getLayoutInflater().inflate(R.layout.home_left, null);
		LinearLayout home_right = (LinearLayout) getLayoutInflater().inflate(R.layout.home_right, null);
		flipper.addView(home_left);
		textView_Title = (TextView) findViewById(R.id.textView_Title);
		linearlayout_alarm = (LinearLayout) findViewById(R.id.linearlayout_alarm);
		// Stays hidden until a status reply carries a non-empty warnTxt.
		linearlayout_alarm.setVisibility(View.GONE);
		textView_alarm = (TextView) findViewById(R.id.textView_alarm);
		skip = AppData.GetInstance(this).getskip();
		rl_stup =(RelativeLayout)findViewById(R.id.rl_stup);
		rl_Tracking = (RelativeLayout)findViewById(R.id.rl_Tracking);
		rl_Command =(RelativeLayout)findViewById(R.id.rl_Command);
		rl_DeviceInfo =(RelativeLayout)findViewById(R.id.rl_DeviceInfo);
		rl_UserInfo=(RelativeLayout)findViewById(R.id.rl_UserInfo);
		// The same nonzero user id check decides whether the grid gets a UserInfo cell further
		// down.
		if(AppData.GetInstance(Home1.this).getUserId()!=0)
		{rl_UserInfo.setVisibility(View.VISIBLE);}
		rl_History= (RelativeLayout)findViewById(R.id.rl_History);
		rl_DeviceMessage=(RelativeLayout)findViewById(R.id.rl_DeviceMessage);
		rl_Electronic=(RelativeLayout)findViewById(R.id.rl_Electronic);
		rl_setAPN=(RelativeLayout)findViewById(R.id.rl_setAPN);
		rl_logout=(RelativeLayout)findViewById(R.id.rl_logout);
		// This row opens Password in both skip modes and keeps Home1 open underneath, since it
		// does not call finish.
		findViewById(R.id.rl_stup).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.setClass(Home1.this, Password.class);
				startActivity(intent);
			}
		});
		findViewById(R.id.rl_Tracking).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.setClass(Home1.this, DeviceTrackingG.class);
				startActivity(intent);
				// Unlike the Password row, this one finishes Home1 after starting the tracking
				// screen.
				finish();
			}
		});
		// When skip is true, these six rows open their screens. When it is false, each one only
		// shows the Setup3 toast. The setup, tracking, APN and logout rows act the same in both
		// modes.
		if(skip)
	     {
		findViewById(R.id.rl_Command).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Models 71, 102, 70 and 202 go to Setting only with a phone number (passed as
				// extras). Without one, the user is sent to DeviceInfo to enter it. All other models
				// go to Setting directly.
				if (model == 71 || model == 102 || model == 70 || model == 202) {
					// phonen is still null if the detail reply has not arrived yet, so an early
					// tap also ends up in this dialog.
					if (phonen == null || phonen.length() == 0) {
						AlertDialog.Builder builder = new AlertDialog.Builder(Home1.this);
						builder.setMessage(R.string.phonen_null);
						builder.setTitle(R.string.notice);
						builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent();
								intent.setClass(Home1.this, DeviceInfo.class);
								startActivity(intent);
								finish();
							}
						});
						builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						builder.create().show();
					} else {
						Intent intent = new Intent();
						// Extras are added only on this path; the else branch below and the grid's
						// Command cell start Setting with none.
						intent.putExtra("phonen", phonen);
						intent.putExtra("SelectedDevice", SelectedDevice);
						intent.setClass(Home1.this, Setting.class);
						startActivity(intent);
						finish();
					}
				} else {
					Intent intent = new Intent();
					intent.setClass(Home1.this, Setting.class);
					startActivity(intent);
					finish();
				}
			}
		});
		findViewById(R.id.rl_DeviceInfo).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(Home1.this, DeviceInfo.class);
				startActivity(intent);
				finish();
			}
		});
		findViewById(R.id.rl_UserInfo).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.setClass(Home1.this, UserInfo.class);
				startActivity(intent);
			}
		});
		findViewById(R.id.rl_History).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.setClass(Home1.this, DeviceHistory.class);
				startActivity(intent);
			}
		});
		findViewById(R.id.rl_DeviceMessage).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.setClass(Home1.this, DeviceMessage.class);
				startActivity(intent);
			} 
		});
		findViewById(R.id.rl_Electronic).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.setClass(Home1.this, DeviceZone.class);
				startActivity(intent);
			} 
		});
	     }else
	     {
	    	 // With skip false, each of these rows only shows the Setup3 toast and opens nothing.
	    	 findViewById(R.id.rl_Electronic).setOnClickListener(new OnClickListener() {
	    			
	    			@Override
	    			public void onClick(View v) {
	    				Toast.makeText(Home1.this, R.string.Setup3, Toast.LENGTH_SHORT).show();
	    			} 
	    		});
	    	 findViewById(R.id.rl_DeviceMessage).setOnClickListener(new OnClickListener() {
	 			
	 			@Override
	 			public void onClick(View v) {
	 				Toast.makeText(Home1.this, R.string.Setup3, Toast.LENGTH_SHORT).show();
	 			} 
	 		});
	    	 findViewById(R.id.rl_History).setOnClickListener(new OnClickListener() {
	 			
	 			@Override
	 			public void onClick(View v) {
	 				Toast.makeText(Home1.this, R.string.Setup3, Toast.LENGTH_SHORT).show();
	 			} 
	 		});
	    	 findViewById(R.id.rl_UserInfo).setOnClickListener(new OnClickListener() {
	 			
	 			@Override
	 			public void onClick(View v) {
	 				Toast.makeText(Home1.this, R.string.Setup3, Toast.LENGTH_SHORT).show();
	 			} 
	 		});
	    	 findViewById(R.id.rl_DeviceInfo).setOnClickListener(new OnClickListener() {
	 			
	 			@Override
	 			public void onClick(View v) {
	 				Toast.makeText(Home1.this, R.string.Setup3, Toast.LENGTH_SHORT).show();
	 			} 
	 		});
	    	 findViewById(R.id.rl_Command).setOnClickListener(new OnClickListener() {
	 			
	 			@Override
	 			public void onClick(View v) {
	 				Toast.makeText(Home1.this, R.string.Setup3, Toast.LENGTH_SHORT).show();
	 			} 
	 		});
	    	
	     }
		findViewById(R.id.rl_setAPN).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The dialog view is built in code, and its padding, margins and heights are raw
				// pixel values, not converted with dip2px.
				LinearLayout content = new LinearLayout(Home1.this);
				content.setOrientation(LinearLayout.VERTICAL);
				content.setBackgroundResource(R.drawable.bg_pop_ups);
				content.setPadding(80, 40, 80, 40);
				LinearLayout.LayoutParams lpTitle = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 60, 1);
				TextView title = new TextView(Home1.this);
				title.setGravity(Gravity.CENTER);
				title.setTextColor(Color.WHITE);
				RelativeLayout titleLayout = new RelativeLayout(Home1.this);
				RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(500, RelativeLayout.LayoutParams.FILL_PARENT);
				titleLayout.addView(title, rl);
				rl.addRule(RelativeLayout.CENTER_VERTICAL);
				rl.addRule(RelativeLayout.CENTER_HORIZONTAL);
				content.addView(titleLayout, lpTitle);
				LinearLayout.LayoutParams lpMsg = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 60, 1);
				lpMsg.setMargins(30, 15, 30, 15);
				final EditText et_apn = new EditText(Home1.this);
				et_apn.setHint(R.string.set_sim_ps);
				et_apn.setTextSize(12);
				et_apn.setGravity(Gravity.CENTER);
				et_apn.setFocusable(true);
				et_apn.setBackgroundResource(R.drawable.bg_input_box);
				content.addView(et_apn, lpMsg);
				// Prefills the field with the APN confirmed last time in this instance; otherwise
				// only the hint shows.
				if (APN != null && APN.length() != 0) {
					et_apn.setText(APN);
				} else {
					et_apn.setHint(R.string.set_sim_ps);
				}

				LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 60, 1);
				llParams.setMargins(0, 0, 0, 0);
				LinearLayout buttonRow = new LinearLayout(Home1.this);
				content.addView(buttonRow, llParams);

				LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
				leftParams.weight = 1;
				leftParams.setMargins(30, 0, 10, 0);
				LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
				rightParams.weight = 1;
				rightParams.setMargins(10, 0, 30, 0);
				final Button bt_confirm = new Button(Home1.this);
				final Button bt_cancel = new Button(Home1.this);
				bt_confirm.setText(R.string.confirm);
				bt_confirm.setTextColor(Color.WHITE);
				bt_confirm.setBackgroundResource(R.drawable.btn_pop_cancel);
				bt_cancel.setText(R.string.cancel);
				bt_cancel.setTextColor(Color.WHITE);
				bt_cancel.setBackgroundResource(R.drawable.btn_pop_cancel);
				buttonRow.addView(bt_confirm, leftParams);
				buttonRow.addView(bt_cancel, rightParams);

				// The buttons are part of the custom content, not the dialog's own buttons, so
				// each needs its own listener and a final reference to the dialog in order to
				// dismiss it.
				AlertDialog.Builder builder = new AlertDialog.Builder(Home1.this, R.style.AlertDialog);
				builder.setView(content);
				final AlertDialog dialog = builder.create();
				dialog.show();

				bt_cancel.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				// bt_confirm, on the left, sends the SMS. bt_cancel, on the right, only closes the
				// dialog.
				bt_confirm.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// toString never returns null, so only the length check matters here;
						// input made only of spaces passes it and trims to an empty value.
						if (et_apn.getText().toString() != null && et_apn.getText().toString().length() > 0) {
							APN = et_apn.getText().toString().trim();
							// Looks up the protocol code stored for the device id taken from the
							// latest detail reply.
							protocolCode=AppData.GetInstance(Home1.this).getZT11(SelectedDevice);
							// Sends the APN setting to the device by SMS
							Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
							Uri data = Uri.parse("smsto:" + phonen);
							sendIntent.setData(data);
							// The body is "apn", then the protocol code, a space and the trimmed
							// input; for example code X and input internet give "apnX internet".
							sendIntent.putExtra("sms_body", "apn"+protocolCode+" " + et_apn.getText().toString().trim());
							// ACTION_SENDTO with an smsto: URI opens a messaging app with the
							// recipient and body already filled in, and the user sends the message
							// from there.
							startActivity(sendIntent);
							dialog.dismiss();

						} else {
							Toast.makeText(Home1.this, R.string.set_sim_ps, Toast.LENGTH_SHORT).show();
						}

					}
				});
			}
		});
		// Confirming logout opens LoginActivity2 when skip is true and Setup otherwise, then
		// finishes Home1.
		findViewById(R.id.rl_logout).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(Home1.this);
				builder.setMessage(R.string.sure_to_logout);
				builder.setTitle(R.string.notice);
				builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						if(skip)
						{
							intent.setClass(Home1.this, LoginActivity2.class);	
						}
						else
						{
							intent.setClass(Home1.this, Setup.class);
						}
						startActivity(intent);
						finish();
					}
				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		});

		// The list must exist before the AddList calls below, which append to it.
		listHome = new LinkedList<HomeItem>();
		
		// The alarm bar opens DeviceMessage in both skip modes.
		findViewById(R.id.linearlayout_alarm).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(Home1.this, DeviceMessage.class);
				startActivity(intent);
			}
		});

		// Grid cells ignore skip and, apart from logout, leave Home1 open. Eight entries are
		// always added, plus UserInfo when a user id is set, so padding brings the list to nine
		// either way.
		AddList(R.drawable.ic_real, R.string.Tracking, new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(Home1.this, DeviceTrackingG.class);
				startActivity(intent);
			}
		});
		AddList(R.drawable.ic_historical, R.string.History, new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(Home1.this, DeviceHistory.class);
				startActivity(intent);
			}
		});
		AddList(R.drawable.ic_geo, R.string.Electronic, new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(Home1.this, DeviceZone.class);
				startActivity(intent);
			}
		});
		// Unlike the Command row, this cell starts Setting without the phone or device extras.
		AddList(R.drawable.ic_commands, R.string.Command, new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(Home1.this, Setting.class);
				startActivity(intent);
			}
		});
		AddList(R.drawable.ic_alarms, R.string.AlarmSetting, new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(Home1.this, AlarmSet.class);
				startActivity(intent);
			}
		});
		AddList(R.drawable.ic_messages, R.string.DeviceMessage, new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(Home1.this, DeviceMessage.class);
				startActivity(intent);
			}
		});
		AddList(R.drawable.ic_logout, R.string.logout, new OnClickListener() {
			@Override
			public void onClick(View view) {
				AlertDialog.Builder builder = new AlertDialog.Builder(Home1.this);
				builder.setMessage(R.string.sure_to_logout);
				builder.setTitle(R.string.notice);
				builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						if(skip)
						{
							intent.setClass(Home1.this, LoginActivity2.class);	
						}
						else
						{
							intent.setClass(Home1.this, Setup.class);
						}
						startActivity(intent);
						finish();
					}
				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		});
		AddList(R.drawable.ic_device, R.string.DeviceInfo, new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(Home1.this, DeviceInfo.class);
				startActivity(intent);
			}
		});
		// Uses the same condition as the UserInfo row visibility set near the top of onCreate.
		if(AppData.GetInstance(Home1.this).getUserId()!=0)
		{
		AddList(R.drawable.ic_user, R.string.UserInfo, new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(Home1.this, UserInfo.class);
				startActivity(intent);
			}
		});
		}
		
		// Pad the grid so every row holds three cells
		while (listHome.size() % 3 != 0) {
			listHome.add(new HomeItem());
		}

		// Indices 0 to 8 fill three rows on the left page; reaching index 9 switches to the right
		// page's table, where a new row 0 starts.
		TableLayout table = (TableLayout) home_left.findViewById(R.id.home_tableLayout_left);
		TableRow row = null;
		for (int i = 0; i < listHome.size(); i++) {
			if (i == 9) {
				table = (TableLayout) home_right.findViewById(R.id.home_tableLayout_right);
			}
			// A new row starts at every third index, and i = 0 always starts one, so row is never
			// null when a cell is added.
			if (i % 3 == 0) {
				row = new TableRow(this);
				TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				layoutParams.weight = 1;
				// Top margin goes on every row except the first of each page: i / 3 > 0 skips
				// index 0, and i != 9 skips the right page's first row. For example, i = 3 gets a
				// 10 dp gap.
				if (i / 3 > 0 && i != 9)
					layoutParams.setMargins(0, dip2px(Home1.this, 10), 0, 0);
				row.setLayoutParams(layoutParams);
				table.addView(row);
			}
			LinearLayout linear = new LinearLayout(this);
			linear.setOrientation(LinearLayout.VERTICAL);
			TableRow.LayoutParams rowParams = new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			rowParams.weight = 1;
			linear.setLayoutParams(rowParams);
			// A title of 0 marks a padding entry; it gets only an empty 70 dp TextView so the
			// weighted columns stay even.
			if (listHome.get(i).title != 0) {
				Button button = new Button(this);
				LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(dip2px(Home1.this, 60), dip2px(Home1.this, 60));
				buttonParams.gravity = Gravity.CENTER_HORIZONTAL;
				button.setLayoutParams(buttonParams);
				button.setBackgroundResource(listHome.get(i).icon);
				// The icon and its label share the entry's listener, so tapping either one has the
				// same effect.
				button.setOnClickListener(listHome.get(i).listener);
				linear.addView(button);
				TextView text = new TextView(this);
				LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dip2px(Home1.this, 20));
				textParams.gravity = Gravity.CENTER_HORIZONTAL;
				textParams.setMargins(0, dip2px(Home1.this, 5), 0, 0);
				text.setLayoutParams(textParams);
				text.setGravity(Gravity.CENTER_HORIZONTAL);
				text.setTextColor(Color.BLACK);
				text.setText(listHome.get(i).title);
				text.setOnClickListener(listHome.get(i).listener);
				linear.addView(text);
			} else {
				TextView text = new TextView(this);
				LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(dip2px(Home1.this, 70), dip2px(Home1.this, 20));
				textParams.gravity = Gravity.CENTER_HORIZONTAL;
				textParams.setMargins(0, dip2px(Home1.this, 5), 0, 0);
				text.setLayoutParams(textParams);
				text.setGravity(Gravity.CENTER_HORIZONTAL);
				linear.addView(text);
			}
			row.addView(linear);
		}

		// The right page exists in the flipper only when there are more than nine entries;
		// otherwise the fling has a single page to cycle through.
		if (listHome.size() > 9) {
			flipper.addView(home_right);
		}
		// The Notice singleton started here is stopped in onDestroy, in the exit dialog and on an
		// invalid-login reply.
		Notice.GetInstance(Home1.this).start();

		
		checkApi();
		mayRequestPermissions();
		WebService webService = new WebService(Home1.this, 100, (String)getResources().getText(R.string.loading), "GetDeviceDetail");
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("DeviceID", AppData.GetInstance(Home1.this).getSelectedDevice());
		map.put("TimeZones", AppData.GetInstance(Home1.this).getTimeZone());
		webService.addWebServiceListener(this);
		webService.SyncGet(map);

	}
	
	/**
	 * Request code handed to requestPermissions below.
	 */
	private int REQUEST_PERMISSION = 1;
	
	/**
	 * Returns early below API 23, where runtime permission checks do not exist. Otherwise, if any
	 * one of the four permissions is missing, all four are requested together.
	 */
	private void mayRequestPermissions() {
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
    	if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
    			== PackageManager.PERMISSION_GRANTED
    		&& checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
    				== PackageManager.PERMISSION_GRANTED
    		&& checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
    				== PackageManager.PERMISSION_GRANTED
    		&& checkSelfPermission(Manifest.permission.VIBRATE)
    			== PackageManager.PERMISSION_GRANTED
    		) {
    		return;
    	}
    	requestPermissions(new String[] {
    			android.Manifest.permission.ACCESS_FINE_LOCATION,
    			android.Manifest.permission.ACCESS_COARSE_LOCATION,
    			android.Manifest.permission.POST_NOTIFICATIONS,
    			Manifest.permission.VIBRATE
    			
    		}, REQUEST_PERMISSION);
    }
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			
		}
	}

	/**
	 * Sends the stored server path to a fixed ValidAppLogin endpoint; its reply arrives with
	 * request code 200 and is read as a bare integer.
	 */
	private void checkApi() {
		WebService webService = new WebService(Home1.this, "http://api.tracking.example/AppService.asmx", 200, false, "ValidAppLogin");
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("URL", AppData.GetInstance(Home1.this).getServerPath());
		webService.addWebServiceListener(this);
		webService.SyncGet(map);
	}

	/**
	 * Converts dp to pixels, adding 0.5 before the cast to round to nearest. For example, density
	 * 2.0 and 60 dp give 120.5, stored as 120; density 1.5 and 10 dp give 15.5, stored as 15.
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * Appends in call order, which becomes the grid order.
	 */
	private void AddList(int icon, int title, OnClickListener listener) {
		HomeItem item = new HomeItem();
		item.icon = icon;
		item.title = title;
		item.listener = listener;
		listHome.add(item);
	}
	// Requests the current device status
	private Handler gethandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				WebService webService = new WebService(Home1.this, 0, false, "GetDeviceStatus");
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("DeviceID", AppData.GetInstance(Home1.this).getSelectedDevice());
				map.put("TimeZones", AppData.GetInstance(Home1.this).getTimeZone());
				map.put("FilterWarn", AppData.GetInstance(Home1.this).getAlarmSet());
				// Sends the locale's language code, for example "en", along with the alarm filter
				// read from AppData.
				map.put("Language", Home1.this.getResources().getConfiguration().locale.getLanguage());
				webService.addWebServiceListener(Home1.this);
				webService.SyncGet(map);
			} catch (Exception Ex) {
				Ex.printStackTrace();
			}
		}
	};
	@Override
	protected void onResume() {
		super.onResume();
		// Resets the title to the device name alone; status text is added when the next status
		// reply arrives.
		textView_Title.setText(AppData.GetInstance(Home1.this).getSelectedDeviceName());
		WebService webService = new WebService(Home1.this, 100, (String)getResources().getText(R.string.loading), "GetDeviceDetail");
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("DeviceID", AppData.GetInstance(Home1.this).getSelectedDevice());
		map.put("TimeZones", AppData.GetInstance(Home1.this).getTimeZone());
		webService.addWebServiceListener(this);
		webService.SyncGet(map);
		// Polls the device status every 10 seconds until interrupted in onPause
		getThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						// Posts only while a device id above 0 is selected, but it still sleeps
						// between checks; the first check happens at once.
						if (AppData.GetInstance(Home1.this).getSelectedDevice() > 0) {
							gethandler.sendEmptyMessage(0);
						}
						// sleep throws as soon as the thread is interrupted, or at once if the
						// flag is already set, so onPause's interrupt ends the loop.
						Thread.sleep(10000);
					}
				} catch (InterruptedException Ex) {
					Ex.printStackTrace();
				}
			}
		});
		getThread.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Notice.GetInstance(Home1.this).stop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// getThread is null only if onPause runs before any onResume.
		if (getThread != null)
			getThread.interrupt();
	}

	/**
	 * Results arrive keyed by the request code given to each WebService: 0 is the periodic
	 * GetDeviceStatus poll, 100 is GetDeviceDetail and 200 is ValidAppLogin. The "state" field is
	 * read before branching from every reply but ValidAppLogin's, which is a bare integer.
	 */
	@Override
	public void onWebServiceReceive(String action, int requestCode, String result) {
		try {
			// For code 200, json stays null and code is forced to 0; that branch reads result
			// directly instead.
			JSONObject json = requestCode == 200 ? null : new JSONObject(result);
			int code = requestCode == 200 ? 0 : json.getInt("state");
			if (requestCode == 0) {
				if (code == 0) {
					String statusText = "";
					int status = 0;
					// Status is either a plain integer or "N-text". For example, "2-12km/h" gives
					// status 2 and the text "12km/h", shown after the stationary label. Because
					// the split limit is 2, "1-a-b" keeps "a-b" as the text.
					if (json.getString("status").indexOf("-") >= 0) {
						String[] statusAry = json.getString("status").split("-", 2);
						status = Integer.parseInt(statusAry[0]);
						if (statusAry.length > 1) {
							statusText = statusAry[1];
						}
					} else {
						status = json.getInt("status");
					}
					switch (status) {
						case 0:
							statusText = getResources().getString(R.string.notenabled) + " " + statusText;
							break;
						case 1:
							statusText = getResources().getString(R.string.movement) + " " + statusText;
							break;
						case 2:
							statusText = getResources().getString(R.string.stationary) + " " + statusText;
							break;
						case 3:
							statusText = getResources().getString(R.string.offline) + " " + statusText;
							break;
						case 4:
							statusText = getResources().getString(R.string.arrears) + " " + statusText;
							break;
						// Unknown status values drop the text, so the title shows only the device
						// name.
						default:
							statusText = "";
							break;
					}
					
					textView_Title.setText(AppData.GetInstance(Home1.this).getSelectedDeviceName() + " " + statusText);
					// getString throws JSONException when warnTxt is missing; the catch at the end
					// then leaves the alarm bar as it was.
					if (json.getString("warnTxt") != null && json.getString("warnTxt").length() > 0) {
						linearlayout_alarm.setVisibility(View.VISIBLE);

						textView_alarm.setText(json.getString("warnTime") + " " + json.getString("warnTxt"));
					} else {
						linearlayout_alarm.setVisibility(View.GONE);
					}
				}
				
			} else if (requestCode == 200) {
			 Log.e("print", "--200--" + result);
				// A reply of 0 clears the stored server, turns off remembered login, stops Notice
				// and returns to LoginActivity2; any other integer leaves the app as it is.
				if (Integer.parseInt(result) == 0) {
					AppData.GetInstance(Home1.this).setServer("");
					AppData.GetInstance(Home1.this).setServer("");
					AppData.GetInstance(Home1.this).setLoginRemember(false);
					Notice.GetInstance(Home1.this).stop();
					Intent intent = new Intent();
					intent.setClass(Home1.this, LoginActivity2.class);
					startActivity(intent);
					finish();
				}
			} else if (requestCode == 100) {
				if (code == 0) {
					// These values are kept in fields for the click handlers and also saved in
					// AppData under the device id from the same reply.
					phonen = json.getString("phone");
					Model = json.getString("model");
					sn = json.getString("sn");
					model = Integer.valueOf(json.getString("model"));
					SelectedDevice = Integer.valueOf(json.getString("id"));
					AppData.GetInstance(Home1.this).setModel(Model, SelectedDevice);
					AppData.GetInstance(Home1.this).setSN(sn, SelectedDevice);
					AppData.GetInstance(Home1.this).setphoneN(phonen, SelectedDevice);
				} else {
					Toast.makeText(Home1.this, R.string.getdataerror, Toast.LENGTH_SHORT).show();
				}
				
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press, not key repeats, opens the exit dialog; returning true for
		// every key stops back from finishing the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			dialog();
		}
		return true;
	}

	protected void dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(Home1.this);
		builder.setMessage(R.string.sure_to_exit);
		builder.setTitle(R.string.notice);
		builder.setPositiveButton(R.string.confirm, new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Notice.GetInstance(Home1.this).stop();
				// Confirming stops Notice and then ends the whole process, not just this activity.
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(0);
			}
		});
		builder.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		// Touches that child views do not consume reach here and are passed to the detector, which
		// calls onFling.
		return detector.onTouchEvent(me);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Only horizontal distance is checked, and velocity is ignored. For example, a fling from
		// x 400 to 250 moves 150 pixels, more than 100, so the next page shows; from 250 to 400
		// the difference is -150, so the previous page shows.
		if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE) {
			flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
			flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
			flipper.showNext();
			return true;
		} else if (e1.getX() - e2.getX() < -FLING_MIN_DISTANCE) {
			flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_in));
			flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_out));
			flipper.showPrevious();
			return true;
		}

		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
}
