/*
 * Runs as a foreground service that polls a web service for new warnings and shows each one as a
 * notification. A repeating AlarmManager alarm sends a broadcast to this service's own receiver,
 * which posts to a handler; when alarm alerts are enabled, the handler calls GetNewWarn with the
 * last seen warning id. Replies arrive in onWebServiceReceive, which stores the returned id for
 * the next poll and builds a notification whose channel, target screen and sound follow stored
 * settings and login type.
 */
package com.fw.mongoose4g.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.fw.mongoose4g.R;
import com.fw.mongoose4g.activity.DeviceMessage;
import com.fw.mongoose4g.activity.Main;
import com.fw.mongoose4g.util.AppData;
import com.fw.mongoose4g.util.Application;
import com.fw.mongoose4g.util.SoundPlay;
import com.fw.mongoose4g.util.WebService;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Alert extends Service implements WebService.WebServiceListener {
	AlarmManager alarm;
	PendingIntent pi;
	/**
	 * Last warning id from the server, 0 at start; each poll sends it as LastID, and any id a
	 * reply carries replaces it.
	 */
	private int alarmId;
	/**
	 * Incremented for each warning so every PendingIntent has its own request code and
	 * FLAG_UPDATE_CURRENT does not rewrite earlier ones.
	 */
	private int alertIndex;
	private Thread getThread = null;
	private Notification.Builder builder = null;
	private NotificationManager notificationManager;
	/**
	 * The four ids follow base, _Sound, _Vibration and _Sound_Vibration; onWebServiceReceive
	 * rebuilds these names by adding suffixes, so they must keep this pattern.
	 */
	private String channel_Id = "Notification";
	private String channel_Sound_Id = "Notification" + "_Sound";
	private String channel_Vibration_Id = "Notification" + "_Vibration";
	private String channel_Sound_Vibration_Id = channel_Sound_Id
			+ "_Vibration";

	@Override
	public void onCreate() {
		super.onCreate();

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		alarm = (AlarmManager) getSystemService(ALARM_SERVICE);

		// The alarm's intent and the receiver's filter share this action, which is how each alarm
		// tick reaches serverBroadcastReceive.
		String action = getPackageName() + ".MService";
		Intent localIntent = new Intent();
		localIntent.setAction(action);
		pi = PendingIntent.getBroadcast(
				Alert.this,
				0,
				localIntent,
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);

		IntentFilter filter = new IntentFilter();
		filter.addAction(action);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			registerReceiver(serverBroadcastReceive, filter,
					Context.RECEIVER_EXPORTED);
		} else {
			registerReceiver(serverBroadcastReceive, filter);
		}
	}

	/**
	 * Puts the service in the foreground as notification 1, which opens Main when tapped, then
	 * starts the poll alarm; from API 34 the data sync type must be given.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		PendingIntent contentIntent = PendingIntent.getActivity(
				Alert.this,
				0,
				new Intent(this, Main.class),
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notification;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notification = new Notification.Builder(this)
					.setChannelId(channel_Id).setAutoCancel(true)
					.setSmallIcon(R.drawable.ic_logo)
					.setContentIntent(contentIntent)
					.setWhen(System.currentTimeMillis()).build();
		} else {
			notification = new Notification.Builder(this).setAutoCancel(true)
					.setSmallIcon(R.drawable.ic_logo)
					.setContentIntent(contentIntent)
					.setWhen(System.currentTimeMillis()).build();
		}
		notification.defaults = Notification.DEFAULT_VIBRATE;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			startForeground(1, notification,
					ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
		} else {
			startForeground(1, notification);
		}

		if (getThread != null) {
			try {
				// Wrapped because a Thread can be started only once; a second start throws
				// IllegalThreadStateException.
				getThread.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (alarm != null) {
			// The first tick fires now, then every 20 000 ms; a new schedule with the same pi
			// replaces the old one.
			alarm.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 20*1000, pi);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// The default onStartCommand, called at the end of the override above, calls this method,
		// so this 10 000 ms schedule replaces the 20 000 ms one.
		alarm.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 10*1000, pi);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.cancelAll();
		if (getThread != null) {
			getThread.interrupt();
		}
		// The repeating alarm set in onStartCommand would go on waking the device.
		alarm.cancel(pi);
		unregisterReceiver(serverBroadcastReceive);
		super.onDestroy();
	}

	private BroadcastReceiver serverBroadcastReceive = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mhandler.sendEmptyMessage(0);
		}
	};

	/**
	 * Created with no Looper during service construction, so it runs on the main thread.
	 */
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);

				// With alarm alerts off, the tick is dropped and no request is made, while the
				// alarm keeps firing.
				if (!AppData.GetInstance(Alert.this).getAlarmAlert()) {
					return;
				}

				WebService ws = new WebService(Alert.this,
						0, true, "GetNewWarn");

				HashMap<String, Object> properties = new HashMap<String, Object>();
				// Login type 0 queries by user id, and any other type queries by the selected
				// device.
				if (AppData.GetInstance(Alert.this).getLoginType() == 0) {
					properties.put("ID", AppData.GetInstance(Alert.this).getUserId());
				} else {
					properties.put("ID", AppData.GetInstance(Alert.this).getSelectedDevice());
				}
				properties.put("TypeID", AppData.GetInstance(Alert.this).getLoginType());
				properties.put("LastID", alarmId);
				properties.put("TimeZones", AppData.GetInstance(Alert.this).getTimeZone());
				properties.put("Language", getResources().getConfiguration().locale.getLanguage());

				Log.e("print","---getWarn--"+properties);

				ws.addWebServiceListener(Alert.this);
				ws.SyncGet(properties);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Handles a GetNewWarn reply: state 0 means a new warning to show, and any other state only
	 * takes the id if one is present.
	 */
	@Override
	public void onWebServiceReceive(String method, int cmd, String result) {
		try {
			Log.e("print","---result--"+result);
			JSONObject jObj = new JSONObject(result);
			int state = jObj.getInt("state");
			if (state == 0) {
				// Saved first, so if reading warnTxt or warnTime later throws, the next poll still
				// moves past this warning.
				alarmId = jObj.getInt("id");

				builder = new Notification.Builder(this);
				builder.setSmallIcon(R.drawable.ic_logo)
						.setWhen(System.currentTimeMillis()).setAutoCancel(true);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					String channel_id = channel_Id;
					// For example, sound and vibration both on gives Notification_Sound_Vibration,
					// and vibration alone gives Notification_Vibration.
					if (AppData.GetInstance(Alert.this).getAlertSound()) {
						channel_id = channel_Sound_Id;
					}
					if (AppData.GetInstance(Alert.this).getAlertVibration()) {
						channel_id+="_Vibration";
					}
					builder.setChannelId(channel_id);
				}

				Intent intent = new Intent();
				String deviceName = "";

				if (AppData.GetInstance(Alert.this).getLoginType() == 0) {
					intent.setClass(Alert.this, Main.class);

					// Prefixes the title with the name of the cached device whose id equals
					// deviceID; entries that fail to parse are skipped, and no match leaves no
					// prefix.
					for (int i = 0; i < Application.GetDeviceListArray()
							.length(); i++) {
						try {
							JSONObject jobject = Application
									.GetDeviceListArray().getJSONObject(i);
							if (jObj.getInt("deviceID") == jobject.getInt("id")) {
								deviceName = jobject.getString("name");
								break;
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				} else {
					intent.setClass(Alert.this, DeviceMessage.class);
				}

				PendingIntent contentIntent = PendingIntent.getActivity(
						Alert.this,
						++alertIndex,
						intent,
						Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
				builder.setContentIntent(contentIntent);

				builder.setContentTitle(deviceName + jObj.getString("warnTxt"));
				builder.setContentText(jObj.getString("warnTime"));

				Notification notification = builder.getNotification();
				// From API 26 sound and vibration come from the channel, so defaults are only set
				// below that.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
					if (AppData.GetInstance(Alert.this).getAlertVibration()) {
						notification.defaults |= Notification.DEFAULT_VIBRATE;
					}
					if (AppData.GetInstance(Alert.this).getAlertSound()) {
						String sound = "";
						try {
							sound = jObj.getString("warnSound").toLowerCase();
						} catch (Exception e2) {
							e2.printStackTrace();
						}
						if (sound != null && sound.length() != 0) {
							try {
								// warnSound names a raw resource played through SoundPlay; when
								// none exists, getIdentifier returns 0 and the default sound is
								// used.
								int sound_id = getResources().getIdentifier(sound,
										"raw", "com.fw.mongoose4g");
								if (sound_id != 0) {
									SoundPlay.GetInstance(Alert.this).Play(
											sound_id);
								} else {
									notification.defaults |= Notification.DEFAULT_SOUND;
								}

							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							notification.defaults |= Notification.DEFAULT_SOUND;
						}

					}
				}
				if (notificationManager != null) {
					// The 100000 offset keeps warnings with ids of 0 and up off id 1 of the
					// foreground notification; a repeated warning id replaces its earlier
					// notification.
					notificationManager.notify(alarmId + 100000, notification);
				}
			} else {
				try {
					// A missing id here leaves alarmId unchanged.
					alarmId = jObj.getInt("id");
				} catch (JSONException e) {
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
}
