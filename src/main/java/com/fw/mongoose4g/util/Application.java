/*
 * Application subclass that records itself as a static instance in onCreate, installs a crash
 * handler and an activity lifecycle monitor, and caches the device list parsed from the text
 * AppData stores.
 */
package com.fw.mongoose4g.util;

import com.fw.mongoose4g.work.AppLifecycleMonitor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Application extends android.app.Application {
	private static JSONArray _deviceListArray=null;
	private static Application mInstance;

	public static JSONArray GetDeviceListArray() {

		// Parses lazily. If the stored text is not a JSON object holding an "arr" array, the
		// method returns null and the cache stays null, so the next call parses again.
		if (_deviceListArray == null) {
			//获取设备列表
			try {
				JSONObject obj = new JSONObject(AppData
						.GetInstance(mInstance).getDeviceListArray());

				_deviceListArray = obj.getJSONArray("arr");

			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		}

		return _deviceListArray;
	}
	public void SetDeviceListArray(JSONArray arr, String jsonstr) {
		_deviceListArray = arr;

		AppData.GetInstance(mInstance).setDeviceListArray(jsonstr);
	}
	@Override
	public void onCreate() {
		super.onCreate();
		mInstance=this;

		//异常处理器，在发生异常的时候回调
		CrashHandler.getInstance().init(getApplicationContext());
		//提供前后台监控方式
		registerActivityLifecycleCallbacks(new AppLifecycleMonitor(this));


	}
	public static Application getInstance(){
		return mInstance;
	}

	public boolean m_bKeyRight = true;

}
