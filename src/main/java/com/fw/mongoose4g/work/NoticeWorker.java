/*
 * One run polls the "GetNewWarn" service for an alarm newer than the last one seen, shows it as a
 * notification, and queues the next run 30 s later. doWork calls getMessage and then always
 * appends the next request to the unique "notice" chain. getMessage returns early when alarm
 * alerts are off. Otherwise it sends the id, login type, last alarm id, time zone and language.
 * The listener parses the JSON reply, stores the reply's id in the static alarmId, and, when state
 * is 0, builds the notification.
 */
package com.fw.mongoose4g.work;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.fw.mongoose4g.R;
import com.fw.mongoose4g.activity.DeviceMessage;
import com.fw.mongoose4g.activity.Main;
import com.fw.mongoose4g.util.AppData;
import com.fw.mongoose4g.util.SoundPlay;
import com.fw.mongoose4g.util.WebService;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class NoticeWorker extends Worker {
	Context context;
	private NotificationManager notificationManager;
	// Kept for the process: each run gets a new worker, and the next run asks only for newer alarms.
	private static volatile int alarmId;
	/**
	 * As an instance field it starts at 0 in every worker, so a run's first notification uses
	 * request code 1.
	 */
	private int alertIndex;

	public NoticeWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
		super(context, workerParams);
		this.context = context;
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@NonNull
	@Override
	public Result doWork() {
		// getMessage catches any Exception itself, so a failed poll still reaches the chaining
		// step below.
		getMessage();
		// Periodic work runs at most every 15 minutes, so each run queues the next one 30 s on.
		WorkManager.getInstance(context).enqueueUniqueWork("notice", ExistingWorkPolicy.APPEND_OR_REPLACE,
				new OneTimeWorkRequest.Builder(NoticeWorker.class).setInitialDelay(30, TimeUnit.SECONDS).addTag("notice").build());
		// Success is returned whatever the poll did. APPEND_OR_REPLACE adds the new request behind
		// the existing "notice" chain, or replaces that chain if it was cancelled or failed.
		return Result.success();
	}

	private void getMessage() {
		try {
			// With alarm alerts off nothing is fetched, but doWork still queues the next run, so
			// polling keeps going.
			if (!AppData.GetInstance(context).getAlarmAlert()) {
				return;
			}
			WebService webService = new WebService(context, 0, false, "GetNewWarn");
			HashMap<String, Object> properties = new HashMap<>();
			// Login type 0 sends the user id, and any other type sends the selected device. TypeID
			// tells the service which of the two it got.
			if (AppData.GetInstance(context).getLoginType() == 0) {
				properties.put("ID", AppData.GetInstance(context).getUserId());
			} else {
				properties.put("ID", AppData.GetInstance(context).getSelectedDevice());
			}
			properties.put("TypeID", AppData.GetInstance(context).getLoginType());
			// This is 0 on the first run in a process, and the reply's id after that.
			properties.put("LastID", alarmId);
			properties.put("TimeZones", AppData.GetInstance(context).getTimeZone());
			properties.put("Language", context.getResources().getConfiguration().locale.getLanguage());
			webService.addWebServiceListener(new WebService.WebServiceListener() {
				@Override
				public void onWebServiceReceive(String tag, int returnCode, String returnInfo) {
					JSONObject obj = null;
					try {
						obj = new JSONObject(returnInfo);
						// State 0 means there is an alarm to show. Any other state falls through
						// to the code at the end, which only stores the id.
						if (obj.getInt("state") == 0) {
							alarmId = obj.getInt("id");
							Notification.Builder builder = new Notification.Builder(context);
							builder.setSmallIcon(R.drawable.ic_logo)
									.setWhen(System.currentTimeMillis())
									.setAutoCancel(true);
							if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
								// For example, with sound and vibration both on this gives
								// "Notification_Sound_Vibration", and with vibration only
								// "Notification_Vibration". These are the channels Notice creates.
								String channelId = "Notification";
								if (AppData.GetInstance(context).getAlertSound()) {
									channelId += "_Sound";
								}
								if (AppData.GetInstance(context).getAlertVibration()) {
									channelId += "_Vibration";
								}
								builder.setChannelId(channelId);
							}
							Intent intent = new Intent();
							if (AppData.GetInstance(context).getLoginType() == 0) {
								intent.setClass(context, Main.class);
							} else {
								intent.setClass(context, DeviceMessage.class);
							}
							alertIndex++;
							// The rising request code keeps each pending intent distinct.
							// FLAG_UPDATE_CURRENT refreshes a matching one, and FLAG_IMMUTABLE is
							// added from API 23.
							builder.setContentIntent(PendingIntent.getActivity(context, alertIndex, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT));
							builder.setContentTitle("" + obj.getString("warnTxt"));
							builder.setContentText(obj.getString("warnTime"));
							Notification notification = builder.getNotification();
							// Before API 26 there are no channels, so vibration and sound come
							// from the notification's own defaults.
							if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
								if (AppData.GetInstance(context).getAlertVibration()) {
									notification.defaults |= Notification.DEFAULT_VIBRATE;
								}
								if (AppData.GetInstance(context).getAlertSound()) {
									String sound = "";
									try {
										sound = obj.getString("warnSound");
										sound = sound.toLowerCase();
									} catch (Exception e) {
										e.printStackTrace();
									}
									// A missing or empty warnSound uses the default sound.
									// Otherwise the lowercased name is looked up as a raw
									// resource, so "Alarm" finds raw/alarm. A found resource is
									// played through SoundPlay, and an unknown name falls back to
									// the default sound.
									if (sound == null || sound.length() == 0) {
										notification.defaults |= Notification.DEFAULT_SOUND;
									} else {
										try {
											int resId = context.getResources().getIdentifier(sound, "raw", "com.fw.mongoose4g");
											if (resId != 0) {
												SoundPlay.GetInstance(context).Play(resId);
											} else {
												notification.defaults |= Notification.DEFAULT_SOUND;
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}
							}
							// Each alarm id gets its own notification, for example id 42 becomes
							// 100042, and a repeated id replaces the earlier one.
							notificationManager.notify(100000 + alarmId, notification);
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// A reply that is not valid JSON leaves alarmId unchanged.
						return;
					}
					try {
						// A reply without an id is ignored here, so alarmId keeps its previous
						// value.
						alarmId = obj.getInt("id");
					} catch (JSONException e) {
					}
				}
			});
			// The reply is handled by the listener above.
			webService.SyncGetReturnByThread(properties);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
