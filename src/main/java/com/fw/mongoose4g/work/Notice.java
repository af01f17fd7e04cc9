/*
 * Creates the notification channels once, and controls the chain of NoticeWorker runs tagged
 * "notice". GetInstance lazily builds one shared instance, whose constructor creates the channels
 * on Android O and later. start() queues a first worker only while no request is held. reset()
 * always cancels the tagged work and queues a fresh worker. stop() cancels it and clears the held
 * request, so a later start() can queue again. The first request has no delay, so a worker runs as
 * soon as WorkManager allows; later runs come from the worker's own 30 s chaining.
 */
package com.fw.mongoose4g.work;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Process-wide holder of the four notification channels and the "notice" work request, whose
 * run queues the next one 30 s later (NoticeWorker).
 */
public class Notice {
	Context context;
	private static Notice _object = null;
	private static Lock lockHelper = new ReentrantLock();

	/**
	 * These IDs must match the names NoticeWorker builds by appending "_Sound" and then
	 * "_Vibration" to "Notification".
	 */
	private String channel_Id = "Notification";
	private String channel_Sound_Id = "Notification_Sound";
	private String channel_Vibration_Id = "Notification_Vibration";
	private String channel_Sound_Vibration_Id = "Notification_Sound_Vibration";

	private NotificationManager notificationManager;
	private OneTimeWorkRequest workRequest;


	public Notice(Context context) {
		this.context = context;
		init();
	}

	/**
	 * The lock stops two threads from each building an instance. Only the context of the first
	 * call is kept; contexts passed later are ignored.
	 */
	public static Notice GetInstance(Context context) {
		lockHelper.lock();
		if (_object == null) {
			_object = new Notice(context);
		}
		lockHelper.unlock();
		return _object;
	}

	private void init() {
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Channels exist only from API 26. On older versions only the manager is fetched, and
		// NoticeWorker sets sound and vibration on each notification instead.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

			NotificationChannel channel = null;

			//无声音无振动
			channel = new NotificationChannel(channel_Id, channel_Id, NotificationManager.IMPORTANCE_DEFAULT);
			channel.enableLights(false);
			channel.setShowBadge(false);
			channel.enableVibration(false);
			// A null sound makes this channel silent. The "_Sound" channels skip this call and
			// keep the default channel sound.
			channel.setSound(null, null);
			if (notificationManager != null) {
				notificationManager.createNotificationChannel(channel);
			}

			//有声音无振动
			channel = new NotificationChannel(channel_Sound_Id, channel_Sound_Id, NotificationManager.IMPORTANCE_DEFAULT);
			channel.enableLights(false);
			channel.setShowBadge(false);
			channel.enableVibration(false);
			if (notificationManager != null) {
				notificationManager.createNotificationChannel(channel);
			}

			//无声音有振动
			channel = new NotificationChannel(channel_Vibration_Id, channel_Vibration_Id, NotificationManager.IMPORTANCE_DEFAULT);
			channel.enableLights(false);
			channel.setShowBadge(false);
			channel.enableVibration(true);
			channel.setSound(null, null);
			if (notificationManager != null) {
				notificationManager.createNotificationChannel(channel);
			}

			//有声音有振动
			channel = new NotificationChannel(channel_Sound_Vibration_Id, channel_Sound_Vibration_Id, NotificationManager.IMPORTANCE_DEFAULT);
			channel.enableLights(false);
			channel.setShowBadge(false);
			channel.enableVibration(true);
			if (notificationManager != null) {
				notificationManager.createNotificationChannel(channel);
			}
		}
	}

	public void start() {
		if(workRequest == null){
			// Cancelling first removes any tagged runs, including chained ones, so that two
			// polling loops cannot run side by side.
			WorkManager.getInstance(context).cancelAllWorkByTag("notice");
			workRequest = new OneTimeWorkRequest.Builder(NoticeWorker.class)
					.addTag("notice")
					.build();
			WorkManager.getInstance(context).enqueue(workRequest);
			Log.i("Notice", "start:" + workRequest.getId().toString());
		}
	}

	/**
	 * Unlike start(), this replaces the chain even when a request is already held, so the next
	 * poll happens at once instead of waiting for the chained delay.
	 */
	public void reset() {
		WorkManager.getInstance(context).cancelAllWorkByTag("notice");
		workRequest = new OneTimeWorkRequest.Builder(NoticeWorker.class)
				.addTag("notice")
				.build();
		WorkManager.getInstance(context).enqueue(workRequest);
		Log.i("Notice", "reset:" + workRequest.getId().toString());
	}

	/**
	 * Cancels the request held here and the runs it queued after it.
	 */
	public void stop() {
		if(workRequest != null){
			Log.i("Notice", "stop:" + workRequest.getId().toString());
			// Cancelling by tag also removes the delayed runs that earlier workers appended, not
			// just the request held here.
			WorkManager.getInstance(context).cancelAllWorkByTag("notice");
			workRequest = null;
		}
	}
}
