package com.fw.mongoose4g.util;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.fw.mongoose4g.BuildConfig;

/**
 * Default handler for uncaught exceptions: logs the crash, then hands it on to the handler that
 * was installed before, so the process still ends the usual way.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "CrashHandler";

	private static CrashHandler mInstance = new CrashHandler();

	private Context mContext;
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return mInstance;
	}

	public void init(Context context) {
		mContext = context;
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// A second init (a new Application in the same process) must not keep itself as the
		// previous handler, or a crash would loop back here.
		if (current != this) {
			mDefaultHandler = current;
		}
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			Log.e(TAG, "Uncaught exception in thread " + thread.getName()
					+ ", " + (mContext != null ? mContext.getPackageName() : BuildConfig.APPLICATION_ID)
					+ " " + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")"
					+ ", Android " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")"
					+ ", " + Build.MANUFACTURER + " " + Build.MODEL, ex);
		} catch (Throwable e) {
			e.printStackTrace();
		}

		// Android always has a previous handler (it ends the process); without one only the
		// crashing thread ends, as on a plain JVM.
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		} else {
			ex.printStackTrace();
		}
	}
}
