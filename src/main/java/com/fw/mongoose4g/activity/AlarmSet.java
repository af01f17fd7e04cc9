/*
 * Lets the user switch alarm alerts, alert sound and alert vibration, each one a checkbox tied to
 * its own flag in the AppData singleton. onCreate loads the three stored flags into the boxes,
 * then attaches one listener per box that writes that box's flag back on every change.
 */
package com.fw.mongoose4g.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.fw.mongoose4g.R;
import com.fw.mongoose4g.util.AppData;

/**
 * Alarm alerts on or off, with sound and vibration. Each change is saved at once; NoticeWorker and
 * the Alert service read them on every poll.
 */
public class AlarmSet extends Activity {

	private CheckBox checkBox_alert;
	private CheckBox checkBox_sound;
	private CheckBox checkBox_vibration;
	private Button button_back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or Android throws when the window feature is requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alarmset);

		button_back = (Button) findViewById(R.id.button_back);
		button_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		checkBox_alert = (CheckBox) findViewById(R.id.checkBox_alert);
		checkBox_sound = (CheckBox) findViewById(R.id.checkBox_sound);
		checkBox_vibration = (CheckBox) findViewById(R.id.checkBox_vibration);

		// The boxes are filled before any listener is attached, so loading the stored values
		// writes nothing back to AppData.
		checkBox_alert.setChecked(AppData.GetInstance(this).getAlarmAlert());
		checkBox_sound.setChecked(AppData.GetInstance(this).getAlertSound());
		checkBox_vibration.setChecked(AppData.GetInstance(this).getAlertVibration());

		// No Apply button exists: each toggle is stored right away, so leaving through Back or
		// finish keeps every change.
		checkBox_alert.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppData.GetInstance(AlarmSet.this).setAlarmAlert(isChecked);
			}
		});
		checkBox_sound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppData.GetInstance(AlarmSet.this).setAlertSound(isChecked);
			}
		});
		checkBox_vibration.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppData.GetInstance(AlarmSet.this).setAlertVibration(isChecked);
			}
		});
	}
}
