/*
 * Runs a 30-second loop while an activity is resumed, calling Notice.reset() on each tick, and
 * stops the loop when an activity pauses. The handler field is both the loop's timer and its
 * on/off flag: a non-null handler means a loop is pending.
 */
package com.fw.mongoose4g.work;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

public class AppLifecycleMonitor implements Application.ActivityLifecycleCallbacks {
	Context context;
	public AppLifecycleMonitor(Context context){
		this.context = context;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

	}

	Handler handler;

	@Override
	public void onActivityStarted(Activity activity) {

	}

	/**
	 * Reposts itself after each reset, so one resume yields a reset every 30 s until the next
	 * pause removes it.
	 */
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			Notice.GetInstance(context).reset();
			handler.postDelayed(this, 30 * 1000);
		}
	};

	@Override
	public void onActivityResumed(Activity activity) {
		Log.i("Notice", "Resumed");
		// The null check keeps a single loop even if resume is reported twice without a pause
		// between.
		if(handler == null){
			handler = new Handler();
			handler.postDelayed(runnable, 30 * 1000);
		}
	}

	@Override
	public void onActivityPaused(Activity activity) {
		Log.i("Notice", "Paused");
		if(handler != null){
			handler.removeCallbacks(runnable);
			// Clearing the field lets the next resume build a new handler and start over with a
			// full 30 s wait.
			handler = null;
		}
	}

	@Override
	public void onActivityStopped(Activity activity) {

	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

	}

	@Override
	public void onActivityDestroyed(Activity activity) {

	}
}
