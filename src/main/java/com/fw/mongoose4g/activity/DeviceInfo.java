/*
 * Shows the details of the device selected in AppData and lets the user edit five of them: car
 * number, name, phone, contact and contact phone. Each editable field has a read-only TextView and
 * an EditText, and the screen switches between them by visibility. A GetDeviceDetail request fills
 * both sets when the screen is created. The save button does two jobs depending on isEdit: the
 * first press opens the editors, and the next press sends UpdateDevice. Both replies arrive in
 * onWebServiceReceive, which tells them apart by flag. Back, from the button or the key, leaves
 * for Main or Home1 depending on the login type.
 */
package com.fw.mongoose4g.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.mongoose4g.R;
import com.fw.mongoose4g.util.AppData;
import com.fw.mongoose4g.util.WebService;
import com.fw.mongoose4g.util.WebService.WebServiceListener;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo extends Activity implements WebServiceListener{
	/**
	 * False while the TextViews are shown. It becomes true on the first save press and returns to
	 * false only after a 2005 reply, so a failed save stays in edit mode and the next press sends
	 * the request again.
	 */
	private boolean isEdit;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);	
		this.setContentView(R.layout.deviceinfo);
		
		this.findViewById(R.id.button_back).setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// Login type 0 leads to Main and any other value to Home1. onKeyDown repeats this
				// rule, so change both together.
				if (AppData.GetInstance(DeviceInfo.this).getLoginType()==0){
					Intent intent = new Intent();
					intent.setClass(DeviceInfo.this, Main.class);
					DeviceInfo.this.startActivity(intent);
					DeviceInfo.this.finish();
				}else{
					Intent intent = new Intent();
					intent.setClass(DeviceInfo.this, Home1.class);
					DeviceInfo.this.startActivity(intent);
					DeviceInfo.this.finish();
				}
			}
		});
		
		findViewById(R.id.button_save).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// First press: hide the labels, show the editors and turn the button into a save
				// button.
				if (isEdit==false){
					findViewById(R.id.textView_devicecarno).setVisibility(View.GONE);
					findViewById(R.id.textView_devicename).setVisibility(View.GONE);
					findViewById(R.id.textView_devicephone).setVisibility(View.GONE);
					findViewById(R.id.textView_devicecontact).setVisibility(View.GONE);
					findViewById(R.id.textView_devicecontactphone).setVisibility(View.GONE);
					
					findViewById(R.id.editText_devicecarno).setVisibility(View.VISIBLE);
					findViewById(R.id.editText_devicename).setVisibility(View.VISIBLE);
					findViewById(R.id.editText_devicephone).setVisibility(View.VISIBLE);
					findViewById(R.id.editText_devicecontact).setVisibility(View.VISIBLE);
					findViewById(R.id.editText_devicecontactphone).setVisibility(View.VISIBLE);
					
					isEdit=true;
					// The edit image comes back only in onWebServiceReceive after a successful
					// save.
					findViewById(R.id.button_save).setBackgroundResource(R.drawable.save);
				}else{
					// Second press: this is built with 1, so onWebServiceReceive takes the
					// non-zero branch. The detail reply pre-filled the EditTexts, so untouched
					// fields are sent with their loaded values. Each value is trimmed, and an
					// emptied field goes out as an empty string.
					WebService webService = new WebService(DeviceInfo.this, 1, (String) getResources().getText(R.string.loading), "UpdateDevice");
					HashMap<String, Object> par = new HashMap<String, Object>(); 
					par.put("DeviceID", AppData.GetInstance(DeviceInfo.this).getSelectedDevice());
					par.put("DeviceName", ((EditText)findViewById(R.id.editText_devicename)).getText().toString().trim());
					par.put("CarNum", ((EditText)findViewById(R.id.editText_devicecarno)).getText().toString().trim());
					par.put("PhoneNumbe", ((EditText)findViewById(R.id.editText_devicephone)).getText().toString().trim());
					par.put("CarUserName", ((EditText)findViewById(R.id.editText_devicecontact)).getText().toString().trim());
					par.put("CellPhone", ((EditText)findViewById(R.id.editText_devicecontactphone)).getText().toString().trim());
					webService.addWebServiceListener(DeviceInfo.this);
					webService.SyncGet(par);
				}
			}
		});
		
		// Start in view mode with every editor hidden. editText_Master is never made visible, so
		// the master phone can only be viewed.
		findViewById(R.id.editText_devicecarno).setVisibility(View.GONE);
		findViewById(R.id.editText_devicename).setVisibility(View.GONE);
		findViewById(R.id.editText_devicephone).setVisibility(View.GONE);
		findViewById(R.id.editText_devicecontact).setVisibility(View.GONE);
		findViewById(R.id.editText_devicecontactphone).setVisibility(View.GONE);
		findViewById(R.id.editText_Master).setVisibility(View.GONE);
		
		// Built with 0, which onWebServiceReceive reads as the detail reply. The selected device
		// id and the AppData time zone go in the request.
		WebService webService = new WebService(this, 0, (String) this.getResources().getText(R.string.loading), "GetDeviceDetail");
		HashMap<String, Object> par = new HashMap<String, Object>(); 
		par.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		webService.addWebServiceListener(this);
		
		par.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		webService.SyncGet(par);
	}
	
	/**
	 * Returns true for every key, so this screen consumes all keys. A back key with a repeat count
	 * above zero does nothing.
	 */
	public boolean onKeyDown( int keyCode, KeyEvent event ){  
		if (keyCode==KeyEvent.KEYCODE_BACK && event.getRepeatCount()==0){
			if (AppData.GetInstance(this).getLoginType()==0){
				Intent intent = new Intent();
				intent.setClass(DeviceInfo.this, Main.class);
				this.startActivity(intent);
				this.finish();
			}else{
				Intent intent = new Intent();
				intent.setClass(DeviceInfo.this, Home1.class);
				this.startActivity(intent);
				this.finish();
			}
		}
		return true; 
	}
	
	@Override
	public void onWebServiceReceive(String tag, int flag, String result) {
		try {
			// A missing "state" or unparsable text throws JSONException, which is caught below.
			// Nothing on screen changes and no toast appears.
			JSONObject res = new JSONObject(result);
			int state = res.getInt("state");
			if (flag == 0) {
				// State 0 fills the labels and the editors from the same keys, so editing starts
				// from the current values. A missing key throws partway through, and any later
				// fields keep their old text.
				if (state==0){
					((TextView) this.findViewById(R.id.textView_devicename)).setText(res.getString("name"));
					((TextView) this.findViewById(R.id.textView_devicesn)).setText(res.getString("sn"));
					((TextView) this.findViewById(R.id.textView_deviceexpreid)).setText(res.getString("hireExpireTime"));
					((TextView) this.findViewById(R.id.textView_devicecarno)).setText(res.getString("carNum"));
					((TextView) this.findViewById(R.id.textView_devicemodel)).setText(res.getString("type"));
					((TextView) this.findViewById(R.id.textView_devicephone)).setText(res.getString("phone"));
					((TextView) this.findViewById(R.id.textView_devicecontact)).setText(res.getString("userName"));
					((TextView) this.findViewById(R.id.textView_devicecontactphone)).setText(res.getString("cellPhone"));
					((TextView) this.findViewById(R.id.textView_Master)).setText(res.getString("masterPhone"));
					
					((EditText) this.findViewById(R.id.editText_devicename)).setText(res.getString("name"));
					((EditText) this.findViewById(R.id.editText_devicecarno)).setText(res.getString("carNum"));
					((EditText) this.findViewById(R.id.editText_devicephone)).setText(res.getString("phone"));
					((EditText) this.findViewById(R.id.editText_devicecontact)).setText(res.getString("userName"));
					((EditText) this.findViewById(R.id.editText_devicecontactphone)).setText(res.getString("cellPhone"));
				}else{
					Toast.makeText(this, R.string.getdataerror, Toast.LENGTH_SHORT).show();
				}
			} else {
				// Save result codes: 2003 and 2005 each have their own handling, and every other
				// state counts as a failure.
				if (state==2003){//车牌号已经存在
					Toast.makeText(this, R.string.carno_exists, Toast.LENGTH_SHORT).show();
				}else if (state==2005){//修改成功
					((TextView) this.findViewById(R.id.textView_devicecarno)).setText(((EditText) this
							.findViewById(R.id.editText_devicecarno)).getText().toString().trim());
					((TextView) this.findViewById(R.id.textView_devicename)).setText(((EditText) this
							.findViewById(R.id.editText_devicename)).getText().toString().trim());
					((TextView) this.findViewById(R.id.textView_devicephone)).setText(((EditText) this
							.findViewById(R.id.editText_devicephone)).getText().toString().trim());
					((TextView) this.findViewById(R.id.textView_devicecontact)).setText(((EditText) this
							.findViewById(R.id.editText_devicecontact)).getText()
							.toString().trim());
					((TextView) this.findViewById(R.id.textView_devicecontactphone))
							.setText(((EditText) this.findViewById(R.id.editText_devicecontactphone)).getText().toString().trim());
					
					// The edited text is already copied into the labels above, so switching back
					// to view mode shows the saved values.
					findViewById(R.id.textView_devicecarno).setVisibility(View.VISIBLE);
					findViewById(R.id.textView_devicename).setVisibility(View.VISIBLE);
					findViewById(R.id.textView_devicephone).setVisibility(View.VISIBLE);
					findViewById(R.id.textView_devicecontact).setVisibility(View.VISIBLE);
					findViewById(R.id.textView_devicecontactphone).setVisibility(View.VISIBLE);
					
					findViewById(R.id.editText_devicecarno).setVisibility(View.GONE);
					findViewById(R.id.editText_devicename).setVisibility(View.GONE);
					findViewById(R.id.editText_devicephone).setVisibility(View.GONE);
					findViewById(R.id.editText_devicecontact).setVisibility(View.GONE);
					findViewById(R.id.editText_devicecontactphone).setVisibility(View.GONE);
					Toast.makeText(this, R.string.saveSucess, Toast.LENGTH_SHORT).show();
					findViewById(R.id.button_save).setBackgroundResource(R.drawable.edit);
					isEdit=false;
				}else{
					Toast.makeText(this, R.string.savefailed, Toast.LENGTH_SHORT).show();
				}
			}
		} catch (JSONException e) {
			// Parse failures are only logged; the user sees nothing.
			e.printStackTrace();
		}
	}
}
