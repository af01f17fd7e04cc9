/*
 * Hub screen for one SMS-controlled device, received as a serialized "device" extra; that extra
 * must be present, because its fields are read immediately. Buttons open the edit form, two
 * command lists and the send history, each passing the same device. All of them are started with
 * request code 0. When a child returns RESULT_OK with a "device" extra, as the edit form does
 * after saving, that updated copy replaces the held device and the title is refreshed.
 */
package com.fw.mongoose4g.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.fw.mongoose4g.R;
import com.fw.mongoose4g.model.Device;

public class SMSDevice extends Activity {

	/**
	 * Replaced by the returned copy after a successful edit, so later button clicks pass the
	 * edited values on to the next screen.
	 */
	Device device ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.smsdeivce);
		Intent intent = getIntent() ;
		device = (Device)intent.getSerializableExtra("device");
		// Editing is switched off for any device whose deviceId is positive; only devices with
		// deviceId 0 or below can be opened in the edit form.
		if(device.deviceId>0)
			findViewById(R.id.button_Edit).setEnabled(false);
		
		TextView textView_Title = (TextView)findViewById(R.id.textView_Title) ; 
		textView_Title.setText(device.name);
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		findViewById(R.id.button_Edit).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent1 = new Intent() ;
				intent1.setClass(SMSDevice.this, SMSDeviceAdd.class);
				intent1.putExtra("device", device) ;
				startActivityForResult(intent1, 0);
			}
		});
		
		findViewById(R.id.button_Common).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent1 = new Intent() ;
				intent1.setClass(SMSDevice.this, SMSDeviceCommand.class);
				// SMSDeviceCommand is opened from two buttons; the "type" extra, 0 here and 1 for
				// the other button, is the only difference between them.
				intent1.putExtra("type", 0) ;
				intent1.putExtra("device", device) ;
				startActivityForResult(intent1, 0);
			}
		});
		
		findViewById(R.id.button_General).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent1 = new Intent() ;
				intent1.setClass(SMSDevice.this, SMSDeviceCommand.class);
				intent1.putExtra("type", 1) ;
				intent1.putExtra("device", device) ;
				startActivityForResult(intent1, 0);
			}
		});
		
		findViewById(R.id.button_Records).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent1 = new Intent() ;
				intent1.setClass(SMSDevice.this, SMSDeviceRecords.class);
				intent1.putExtra("device", device) ;
				startActivityForResult(intent1, 0);
			}
		});
	}
	/**
	 * Checks both the request code and RESULT_OK, so a child closed with the back button leaves
	 * the current device and title as they are.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if ((requestCode == 0) && (resultCode == RESULT_OK)) {
			device= (Device) data.getSerializableExtra("device");
			((TextView) findViewById(R.id.textView_Title)).setText(device.name);
		}
	};
}
