/*
 * One form that both adds a new SMS device and edits an existing one, chosen by whether a "device"
 * extra was passed. In add mode it rejects an IMEI already in the local DeviceDBM and inserts a
 * new row. In edit mode the IMEI is locked and the other fields are written back to the same
 * record. The edited object is then returned to the caller with RESULT_OK.
 */
package com.fw.mongoose4g.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.mongoose4g.R;
import com.fw.mongoose4g.db.DeviceDBM;
import com.fw.mongoose4g.model.Device;

import java.util.ArrayList;

public class SMSDeviceAdd extends Activity {
	
	EditText editText_DeviceName ;
	EditText editText_IMEICode ;
	EditText editText_PhoneNumber ;
	Spinner spinner_DeviceType ;
	
	/**
	 * Null means add mode; non-null means edit mode. It is set from the intent at the end of
	 * onCreate and is never reassigned by the add path.
	 */
	Device device ;
	DeviceDBM db ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.smsdevicenew);
		db = new DeviceDBM(this) ;
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		findViewById(R.id.button_Confirm).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(editText_DeviceName.getText().toString().trim().length()==0)
				{
					Toast.makeText(SMSDeviceAdd.this, R.string.Device_name_cannot_be_empty, Toast.LENGTH_SHORT).show();
					return ;
				}
				if(editText_IMEICode.getText().toString().trim().length()==0)
				{
					Toast.makeText(SMSDeviceAdd.this, R.string.IMEI_code_cannot_be_empty, Toast.LENGTH_SHORT).show();
					return ;
				}
				if(editText_PhoneNumber.getText().toString().trim().length()==0)
				{
					Toast.makeText(SMSDeviceAdd.this, R.string.SIM_No_cannot_be_empty, Toast.LENGTH_SHORT).show();
					return ;
				}
				// Position 0 holds the "Device Type" prompt, not a real type, so it must be
				// rejected; the chosen position itself is stored as devicetype.
				if(spinner_DeviceType.getSelectedItemPosition() == 0)
				{
					Toast.makeText(SMSDeviceAdd.this, R.string.Please_select_the_device_type, Toast.LENGTH_SHORT).show();
					return ;
				}
				if(device==null)
				{
					if(db.exists(editText_IMEICode.getText().toString().trim()))
					{
						Toast.makeText(SMSDeviceAdd.this, R.string.The_device_is_exists, Toast.LENGTH_SHORT).show();
						return ;
					}
					// This local variable shadows the field, so the field stays null and add mode
					// returns no result. The caller therefore sees the default RESULT_CANCELED.
					Device device = new Device(editText_DeviceName.getText().toString().trim(), 
							editText_IMEICode.getText().toString().trim(), editText_PhoneNumber.getText().toString().trim(), spinner_DeviceType.getSelectedItemPosition());
					ArrayList<Device> list = new ArrayList<Device>() ;
					list.add(device) ;
					db.add(list) ;
				}else{
					SMSDeviceAdd.this.device.name = editText_DeviceName.getText().toString().trim() ;
					SMSDeviceAdd.this.device.mobile = editText_PhoneNumber.getText().toString().trim() ;
					SMSDeviceAdd.this.device.devicetype = spinner_DeviceType.getSelectedItemPosition() ;
					db.update(device) ;
					// The returned extra is what SMSDevice reads back in onActivityResult to
					// refresh its copy and title.
					Intent intent = new Intent() ;
					intent.putExtra("device", SMSDeviceAdd.this.device) ;
					setResult(RESULT_OK,intent) ;
				}
				SMSDeviceAdd.this.finish();
			}
		});
		
		// The fields are assigned after the listeners are attached, which works because a click
		// can only arrive once onCreate has returned.
		editText_DeviceName = (EditText)findViewById(R.id.editText_DeviceName) ;
		editText_IMEICode = (EditText)findViewById(R.id.editText_IMEICode) ;
		editText_PhoneNumber = (EditText)findViewById(R.id.editText_PhoneNumber) ;
		spinner_DeviceType = (Spinner)findViewById(R.id.spinner_DeviceType) ;
		// The array index is the stored devicetype value and is also used with setSelection on
		// edit. Reordering or inserting entries would change the meaning of device types already
		// saved in the database.
		String[] deviceType ={getResources().getString(R.string.Device_Type),
				getResources().getString(R.string.Person),
				getResources().getString(R.string.Car),"OBD",
				getResources().getString(R.string.long_standby_time),
				"TKSTAR"
				};
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,  android.R.layout.simple_spinner_item, deviceType);
		spinner_DeviceType.setAdapter(adapter);
		
		device = (Device)getIntent().getSerializableExtra("device");
		if(device!=null)
		{
			((TextView) findViewById(R.id.textView_Title)).setText(getResources().getString(R.string.Edit_Device));
			editText_DeviceName.setText(device.name);
			editText_IMEICode.setText(device.imei);
			editText_IMEICode.setEnabled(false);
			editText_PhoneNumber.setText(device.mobile);
			spinner_DeviceType.setSelection(device.devicetype);
		}
	}
}
