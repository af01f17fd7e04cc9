/*
 * Fetches the logged-in user's profile with one GetUserInfo request in onCreate and fills six text
 * views from the reply. onWebServiceReceive is the only reply handler and does not check the
 * request code.
 */
package com.fw.mongoose4g.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.mongoose4g.R;
import com.fw.mongoose4g.util.AppData;
import com.fw.mongoose4g.util.WebService;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo extends Activity implements
		WebService.WebServiceListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.userinfo);

		findViewById(R.id.button_back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}

				});

		// Request code 1 is never read in the reply, because this activity sends only this one
		// request. The user id and time zone come from AppData.
		WebService webservice = new WebService(this, 1, (String) getResources().getText(
				R.string.loading), "GetUserInfo");
		HashMap<String, Object> userInfo = new HashMap<String, Object>();
		userInfo.put("UserID", AppData.GetInstance(UserInfo.this).getUserId());
		userInfo.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		webservice.addWebServiceListener(this);
		webservice.SyncGet(userInfo);
	}

	@Override
	public void onWebServiceReceive(String method, int requestCode, String response) {
		// Any state other than 0 shows a generic error. A missing key throws JSONException,
		// leaving the fields set before it filled and the rest at their layout text, and shows
		// the same error.
		try {
			// A reply that is not JSON throws here and shows the same error message as a non-zero
			// state.
			JSONObject json = new JSONObject(response);
			int state = json.getInt("state");
			if (state == 0) {
				// The views are looked up only on success. They are filled in order, so a missing
				// key partway leaves the later views at their layout text.
				TextView customername = (TextView)findViewById(R.id.textView_customername);
				customername.setText(json.getString("name"));
				TextView userName = (TextView)findViewById(R.id.textView_username);
				userName.setText(json.getString("loginName"));
				TextView contact = (TextView)findViewById(R.id.textView_contact);
				contact.setText(json.getString("contact"));
				TextView contactPhone = (TextView)findViewById(R.id.textView_contactphone);
				contactPhone.setText(json.getString("phone"));
				TextView email = (TextView)findViewById(R.id.textView_email);
				email.setText(json.getString("email"));
				TextView address = (TextView)findViewById(R.id.textView_address);
				address.setText(json.getString("address"));
			} else {
				Toast.makeText(this, R.string.getdataerror,
						Toast.LENGTH_SHORT).show();
			}

		} catch (JSONException e) {
			Toast.makeText(this, R.string.getdataerror,
					Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}
}
