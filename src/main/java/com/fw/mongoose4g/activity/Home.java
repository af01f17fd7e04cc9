/*
 * Home screen for the selected tracking device: a grid of icon buttons that each open another
 * activity, laid out in three-column rows on the pages of a ViewFlipper that horizontal swipes
 * turn. Once created it sends a login check whose reply carries request code 200; while resumed, a
 * background thread asks gethandler every 10 seconds to fetch the device status, whose reply
 * carries code 0. Both replies come back through onWebServiceReceive, which either updates the
 * title and alarm bar or, when the login check answers 0, clears the stored server and returns to
 * the login screen.
 */
package com.fw.mongoose4g.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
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
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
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

public class Home extends Activity implements WebService.WebServiceListener,
		GestureDetector.OnGestureListener {

	/**
	 * The alarm bar starts hidden and is shown by onWebServiceReceive only when a status reply has
	 * non-empty warning text; tapping it opens the device messages.
	 */
	TextView textView_Title, textView_alarm;
	LinearLayout linearlayout_alarm;
	ImageView gif ;

	/**
	 * Receives every touch through onTouchEvent and reports completed swipes to onFling.
	 */
	private GestureDetector detector;
	private ViewFlipper flipper;
	/**
	 * Horizontal travel in pixels that a fling must exceed to turn the page; it is not scaled by
	 * screen density.
	 */
	private static final int FLING_MIN_DISTANCE = 100;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.home);

		// Only the left page is attached here; the right page is added further down only when more
		// than nine cells were built.
		detector = new GestureDetector(this);
		flipper = (ViewFlipper) findViewById(R.id.viewFlipper);

		LinearLayout home_left = (LinearLayout) getLayoutInflater().inflate(
				R.layout.home_left, null);
		LinearLayout home_right = (LinearLayout) getLayoutInflater().inflate(
				R.layout.home_right, null);

		flipper.addView(home_left);

		textView_Title = (TextView) findViewById(R.id.textView_Title);

		linearlayout_alarm = (LinearLayout) findViewById(R.id.linearlayout_alarm);
		linearlayout_alarm.setVisibility(View.GONE);
		textView_alarm = (TextView) findViewById(R.id.textView_alarm);

		gif = (ImageView) findViewById(R.id.gif) ;

		// Must exist before the AddList calls below, which append to it in the order the cells
		// appear.
		listHome = new LinkedList<HomeItem>();

		findViewById(R.id.linearlayout_alarm).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						Intent localIntent = new Intent();
						localIntent.setClass(Home.this, DeviceMessage.class);
						Home.this.startActivity(localIntent);
					}
				});

		// Eight entries are always added and a ninth only for a non-zero user id; each listener
		// just starts its activity, except logout, which asks for confirmation first.
		AddList(R.drawable.ic_real, R.string.Tracking,
				new View.OnClickListener() {
					public void onClick(View v) {
						Intent localIntent = new Intent();
						localIntent.setClass(Home.this, DeviceTrackingG.class);
						Home.this.startActivity(localIntent);
					}
				});
		AddList(R.drawable.ic_historical, R.string.History,
				new View.OnClickListener() {
					public void onClick(View v) {
						Intent localIntent = new Intent();
						localIntent.setClass(Home.this, DeviceHistory.class);
						Home.this.startActivity(localIntent);
					}
				});
		AddList(R.drawable.ic_geo, R.string.Electronic,
				new View.OnClickListener() {
					public void onClick(View v) {
						Intent localIntent = new Intent();
						localIntent.setClass(Home.this, DeviceZone.class);
						Home.this.startActivity(localIntent);
					}
				});
		AddList(R.drawable.ic_commands, R.string.Command,
				new View.OnClickListener() {
					public void onClick(View v) {
						Intent localIntent = new Intent();
						localIntent.setClass(Home.this, Setting.class);
						Home.this.startActivity(localIntent);
					}
				});
		AddList(R.drawable.ic_alarms, R.string.AlarmSetting,
				new View.OnClickListener() {
					public void onClick(View v) {
						Intent localIntent = new Intent();
						localIntent.setClass(Home.this, AlarmSet.class);
						Home.this.startActivity(localIntent);
					}
				});
		AddList(R.drawable.ic_messages, R.string.DeviceMessage,
				new View.OnClickListener() {
					public void onClick(View v) {
						Intent localIntent = new Intent();
						localIntent.setClass(Home.this, DeviceMessage.class);
						Home.this.startActivity(localIntent);
					}
				});
		AddList(R.drawable.ic_logout, R.string.logout,
				new View.OnClickListener() {
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								Home.this);
						builder.setMessage(R.string.sure_to_logout);
						builder.setTitle(R.string.notice);
						builder.setPositiveButton(R.string.confirm,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										Intent localIntent = new Intent();
										localIntent.setClass(Home.this,
												LoginActivity2.class);
										Home.this.startActivity(localIntent);
										Home.this.finish();
									}
								});
						builder.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
						builder.create().show();
					}
				});
		AddList(R.drawable.ic_device, R.string.DeviceInfo,
				new View.OnClickListener() {
					public void onClick(View v) {
						Intent localIntent = new Intent();
						localIntent.setClass(Home.this, DeviceInfo.class);
						Home.this.startActivity(localIntent);
					}
				});
		if (AppData.GetInstance(this).getUserId() != 0) {
			AddList(R.drawable.ic_user, R.string.UserInfo,
					new View.OnClickListener() {
						public void onClick(View v) {
							Intent localIntent = new Intent();
							localIntent.setClass(Home.this, UserInfo.class);
							Home.this.startActivity(localIntent);
						}
					});
		}
		// Pads the list with blank HomeItems so that every table row holds exactly three cells;
		// for example eight entries gain one blank and become nine.
		while (listHome.size() % 3 != 0)
			listHome.add(new HomeItem());

		TableLayout tableLayout = (TableLayout) home_left
				.findViewById(R.id.home_tableLayout_left);
		TableRow tablerow = null;

		// Cells 0 to 8 go into the left page's table and cells from 9 on into the right page's;
		// with the current eight or nine entries, padding yields nine cells, so all of them land
		// on the left page.
		for (int i = 0; i < listHome.size(); i++) {

			if (i == 9)
				tableLayout = (TableLayout) home_right
						.findViewById(R.id.home_tableLayout_right);

			// Each group of three cells starts a new weighted row; every row after the first on a
			// page gets a 10 dip top margin, and the row starting at cell 9 gets none because it
			// opens the right page.
			if (i % 3 == 0) {
				tablerow = new TableRow(this);
				TableLayout.LayoutParams params = new TableLayout.LayoutParams(
						TableLayout.LayoutParams.FILL_PARENT,
						TableLayout.LayoutParams.WRAP_CONTENT);

				params.weight = 1;

				if (i / 3 > 0 && i != 9)
					params.setMargins(0, dip2px(this, 10), 0, 0);

				tablerow.setLayoutParams(params);

				tableLayout.addView(tablerow);
			}

			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);

			TableRow.LayoutParams rowParams = new TableRow.LayoutParams(
					TableRow.LayoutParams.FILL_PARENT,
					TableRow.LayoutParams.WRAP_CONTENT);
			rowParams.weight = 1;
			layout.setLayoutParams(rowParams);

			// A cell whose title is 0 is treated as padding and gets only an empty 70x20 dip text
			// view, so the row still divides its width into three.
			if (listHome.get(i).title != 0) {
				Button button = new Button(this);
				LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
						dip2px(this, 60), dip2px(this, 60));
				params2.gravity = Gravity.CENTER_HORIZONTAL;
				button.setLayoutParams(params2);
				button.setBackgroundResource(listHome.get(i).icon);
				button.setOnClickListener(listHome.get(i).listener);
				layout.addView(button);

				TextView textView = new TextView(this);
				LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						dip2px(this, 20));
				params3.gravity = Gravity.CENTER_HORIZONTAL;
				params3.setMargins(0, dip2px(this, 5), 0, 0);
				textView.setLayoutParams(params3);
				textView.setGravity(Gravity.CENTER_HORIZONTAL);
				textView.setTextColor(Color.BLACK);

				textView.setText(listHome.get(i).title);
				textView.setOnClickListener(listHome.get(i).listener);
				layout.addView(textView);
			} else {
				TextView textView = new TextView(this);
				LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
						dip2px(this, 70), dip2px(this, 20));
				params2.gravity = Gravity.CENTER_HORIZONTAL;
				params2.setMargins(0, dip2px(this, 5), 0, 0);

				textView.setLayoutParams(params2);
				textView.setGravity(Gravity.CENTER_HORIZONTAL);
				layout.addView(textView);
			}
			tablerow.addView(layout);
		}
		if (listHome.size() > 9)
			flipper.addView(home_right);

		// Any running notice is stopped when the home screen is created, and again in onDestroy
		// and on both exit paths.
		Notice.GetInstance(this).stop();
		checkApi();

		mayRequestPermissions();
	}

	//获取权限
	private int REQUEST_PERMISSION = 1;
	/**
	 * Asks for all four permissions in one request when any of them is missing; below API 23
	 * nothing is asked.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private void mayRequestPermissions() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return;// 如果 API level 大于等于23，则执行后续的代码，否则直接跳过
		}
		// 定位精确位置
		if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED
				&& checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
				== PackageManager.PERMISSION_GRANTED
				&& checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED
				&& checkSelfPermission(Manifest.permission.VIBRATE)
				== PackageManager.PERMISSION_GRANTED) {
			return;
		}
		String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.VIBRATE};
		requestPermissions(permissions, REQUEST_PERMISSION);

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (grantResults.length == 1) {
			int grantResult = grantResults[0];
		}
	}


	/**
	 * Sends the server path kept in AppData under the "URL" parameter; the 200 passed to
	 * WebService is the request code that onWebServiceReceive matches for this reply.
	 */
	private void checkApi() {
		WebService ws = new WebService(this,
				"http://api2.tracker.example/ServiceAPP.asmx", 200,
				false, "ValidAppLogin");
		HashMap<String, Object> params = new HashMap<String, Object>();

		params.put("URL", AppData.GetInstance(this).getServerPath());
		ws.addWebServiceListener(this);
		ws.SyncGet(params);
	}

	private List<HomeItem> listHome;

	/**
	 * Appends one menu entry; the resource ids and listener are only read later, when onCreate
	 * builds the grid.
	 */
	private void AddList(int icon, int text, View.OnClickListener listener) {
		HomeItem item = new HomeItem();
		item.icon = icon;
		item.title = text;
		item.listener = listener;
		listHome.add(item);
	}

	/**
	 * Converts dip to pixels and rounds to the nearest pixel; for example at density 1.5, 60 dip
	 * gives 0.5 + 90 = 90.5, which the cast truncates to 90.
	 */
	public static int dip2px(Context context, float dip) {
		return (int) (0.5F + dip * context.getResources()
				.getDisplayMetrics().density);
	}

	/**
	 * Set to a new polling thread on each onResume and interrupted in onPause.
	 */
	private Thread getThread = null;

	/**
	 * The first status request follows at once rather than after the 10 second sleep; nothing is
	 * sent while no device is selected (id 0 or below).
	 */
	protected void onResume() {
		super.onResume();
		textView_Title
				.setText(AppData.GetInstance(this).getSelectedDeviceName());
		getThread = new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						// The status request itself runs on the main thread through gethandler;
						// this thread only keeps time, and the interrupt from onPause ends the
						// loop through the InterruptedException from sleep.
						if (AppData.GetInstance(Home.this).getSelectedDevice() > 0)
							gethandler.sendEmptyMessage(0);
						Thread.sleep(10000);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		getThread.start();
	}

	protected void onDestroy() {
		super.onDestroy();
		Notice.GetInstance(this).stop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (getThread != null)
			getThread.interrupt();
	}

	/**
	 * Request code 0 is a device status reply from gethandler and 200 is the login check reply
	 * from checkApi; other codes are ignored.
	 */
	public void onWebServiceReceive(String methodName, int requestCode,
			String result) {
		if (requestCode == 0) {
			try {
				JSONObject jsObj = new JSONObject(result);
				if (jsObj.getInt("state") == 0) {
					String statusSuffix = "";
					String statusStr = "";
					int status = 0 ;
					// The status may arrive as a plain number or as "number-suffix"; for example
					// "2-xyz" gives status 2 with suffix "xyz", while "3" gives status 3 with no
					// suffix.
					if (jsObj.getString("status").indexOf("-") >= 0) {
						String[] statusAry = jsObj.getString("status").split("-");
						status = Integer.parseInt(statusAry[0]);
						if (statusAry.length > 1)
							statusSuffix = statusAry[1];
					}
					else
						status = jsObj.getInt("status") ;

					// Statuses outside 0 to 4 leave statusStr empty, so the title shows only the
					// device name followed by a space.
					switch (status) {
					case 0:
						statusStr = getResources()
								.getString(R.string.notenabled)
								+ " "
								+ statusSuffix;
						break;
					case 1:
						statusStr = getResources().getString(R.string.movement)
								+ " " + statusSuffix;
						break;
					case 2:
						statusStr = getResources().getString(
								R.string.stationary)
								+ " " + statusSuffix;
						break;
					case 3:
						statusStr = getResources().getString(R.string.offline)
								+ " " + statusSuffix;
						break;
					case 4:
						statusStr = getResources().getString(R.string.arrears)
								+ " " + statusSuffix;
						break;
					}
					
					// The title is set before the warning fields are read, so a missing warning
					// key still leaves the new status in the title while the JSONException skips
					// the alarm bar update.
					textView_Title.setText(AppData.GetInstance(this)
							.getSelectedDeviceName() + " " + statusStr);

					// An empty warning text hides the bar; otherwise it shows the warning time and
					// text separated by a space.
					if (jsObj.getString("warnTxt") == null
							|| jsObj.getString("warnTxt").length() <= 0) {
						linearlayout_alarm.setVisibility(View.GONE);
					} else {
						linearlayout_alarm.setVisibility(View.VISIBLE);
						textView_alarm
								.setText(jsObj.getString("warnTime")
										+ " "
										+ jsObj.getString("warnTxt"));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (requestCode == 200) {
			Log.e("print", "--200--" + result);
			// A reply of 0 clears the saved server and remembered login, stops notices, and
			// replaces this screen with the login screen.
			if (Integer.parseInt(result) == 0) {
				AppData.GetInstance(this).setServer("");
				AppData.GetInstance(this).setServer("");
				AppData.GetInstance(this).setLoginRemember(false);
				Notice.GetInstance(this).stop();

				Intent localIntent = new Intent();
				localIntent.setClass(this, LoginActivity2.class);
				startActivity(localIntent);
				finish();
			}
		}
	}

	/**
	 * Returning true for every key consumes them all, so back never finishes the activity
	 * directly; only the first back press (repeat count 0) opens the exit dialog.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			dialog();
		}
		return true;
	}

	/**
	 * Confirming ends the whole process after stopping notices; cancelling only closes the dialog.
	 */
	protected void dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.sure_to_exit);
		builder.setTitle(R.string.notice);
		builder.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Notice.GetInstance(Home.this).stop();
						android.os.Process.killProcess(android.os.Process
								.myPid());
						System.exit(0);
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return detector.onTouchEvent(event);
	}

	/**
	 * A leftward drag longer than FLING_MIN_DISTANCE shows the next page and a rightward one the
	 * previous; for example a swipe from x 400 to x 250 has a difference of 150, which exceeds
	 * 100, so the next page is shown.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE) {
			flipper.setInAnimation(AnimationUtils.loadAnimation(this,
					R.anim.push_left_in));
			flipper.setOutAnimation(AnimationUtils.loadAnimation(this,
					R.anim.push_left_out));
			flipper.showNext();
			return true;
		} else if (e1.getX() - e2.getX() < -FLING_MIN_DISTANCE) {
			flipper.setInAnimation(AnimationUtils.loadAnimation(this,
					R.anim.push_right_in));
			flipper.setOutAnimation(AnimationUtils.loadAnimation(this,
					R.anim.push_right_out));
			flipper.showPrevious();
			return true;
		}
		return false;
	}

	/**
	 * Returning true on the initial touch makes the detector keep tracking the gesture, without
	 * which onFling would not be reported.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * Created during construction on the main thread, so each message sent by the polling thread
	 * builds and sends the status request on the main thread.
	 */
	private Handler gethandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				// The 0 passed here is the request code that onWebServiceReceive treats as a
				// status reply.
				WebService ws = new WebService(Home.this,
						0, false, "GetDeviceStatus");
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("DeviceID", AppData.GetInstance(Home.this)
						.getSelectedDevice());
				params.put("TimeZones", AppData.GetInstance(Home.this)
						.getTimeZone());
				params.put("FilterWarn", AppData.GetInstance(Home.this)
						.getAlarmSet());
				// Sends the device id, time zone, alarm filter and the current locale's language
				// code with each status request.
				params.put("Language", getResources().getConfiguration().locale.getLanguage());
				ws.addWebServiceListener(Home.this);

				ws.SyncGet(params);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
}
