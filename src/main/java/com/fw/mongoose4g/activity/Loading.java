/*
 * Full-screen splash screen that opens the login screen one second after it is created and then
 * finishes itself.
 */
package com.fw.mongoose4g.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;

import com.fw.mongoose4g.R;

public class Loading extends Activity {

	protected static final int MSG_INIT_OK = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.loading);

		// The delay runs on the main thread's handler, which both starts the task and receives its
		// message.
		mHandler.postDelayed(timeOutTask, 1000);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A splash closed before its second is up opens nothing.
		mHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Posts a single MSG_INIT_OK message when the delay ends.
	 */
	Runnable timeOutTask = new Runnable() {
		public void run() {
			Message message = Message.obtain();
			message.what = MSG_INIT_OK;
			mHandler.sendMessage(message);
		}
	};

	/**
	 * Opens the login screen for any message it receives, without checking what, then finishes the
	 * splash.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Intent intent = new Intent();
			intent.setClass(Loading.this, LoginActivity2.class);
			Loading.this.startActivity(intent);
			Loading.this.finish();
		}
	};

}
