/*
 * Lets the user pick the start and end of a history period and opens DeviceHistoryViewG for it.
 * The start and end calendars are shared state: onCreate trims them to today 00:00 and the current
 * minute, and pickTime's dialogs change one of them in place along with its label. Query checks
 * that the start is strictly earlier, then sends both times as minute-precision strings, never as
 * the calendars.
 */
package com.fw.mongoose4g.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.fw.mongoose4g.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Chooses the period of the selected device's history, from today 00:00 until now by default,
 * and shows it in DeviceHistoryViewG.
 */
public class DeviceHistory extends Activity {

	private TextView textView_start;
	private TextView textView_end;
	private Button button_back;
	private Button button_query;
	/**
	 * Both calendars start at the moment the activity is created; onCreate trims them before they
	 * are shown.
	 */
	private Calendar startCalendar = Calendar.getInstance();
	private Calendar endCalendar = Calendar.getInstance();
	/**
	 * The form of the "start" and "end" extras, sent unchanged as StartTime and EndTime.
	 */
	private SimpleDateFormat sdfdate = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.devicehistory);

		// If the screen opens at 14:37:52, the start becomes 00:00 and the end 14:37 of today.
		startCalendar.set(Calendar.HOUR_OF_DAY, 0);
		startCalendar.set(Calendar.MINUTE, 0);
		startCalendar.set(Calendar.SECOND, 0);
		startCalendar.set(Calendar.MILLISECOND, 0);
		// Dropping the seconds and milliseconds makes the calendars equal to what their labels
		// show, so the before() test compares the same values the user sees.
		endCalendar.set(Calendar.SECOND, 0);
		endCalendar.set(Calendar.MILLISECOND, 0);

		textView_start = (TextView) findViewById(R.id.textView_start);
		textView_end = (TextView) findViewById(R.id.textView_end);
		textView_start.setText(sdfdate.format(startCalendar.getTime()));
		textView_end.setText(sdfdate.format(endCalendar.getTime()));

		textView_start.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pickTime(startCalendar, textView_start);
			}
		});
		textView_end.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pickTime(endCalendar, textView_end);
			}
		});

		button_back = (Button) findViewById(R.id.button_back);
		button_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		button_query = (Button) findViewById(R.id.button_query);
		button_query.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The test is strict, so a start equal to the end is rejected along with a later
				// one: 10:00 to 10:00 shows the error.
				if (!startCalendar.before(endCalendar)) {
					Toast.makeText(DeviceHistory.this, R.string.history_time_error, Toast.LENGTH_SHORT).show();
					return;
				}
				Intent intent = new Intent();
				intent.setClass(DeviceHistory.this, DeviceHistoryViewG.class);
				intent.putExtra("start", sdfdate.format(startCalendar.getTime()));
				intent.putExtra("end", sdfdate.format(endCalendar.getTime()));
				startActivity(intent);
			}
		});
	}

	/**
	 * Asks for the date, then the time, of one end of the period.
	 */
	private void pickTime(final Calendar calendar, final TextView textView) {
		// The date dialog comes first, and only its OK opens the time dialog; each dialog starts
		// from the calendar's current values. Cancelling the time dialog keeps the new date with
		// the old time.
		new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// DatePicker gives the month counted from zero, the same as Calendar.MONTH, so no
				// conversion is needed.
				calendar.set(Calendar.YEAR, year);
				calendar.set(Calendar.MONTH, monthOfYear);
				calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				// The label is updated after the date alone, so it still matches the calendar if
				// the time dialog is then dismissed.
				textView.setText(sdfdate.format(calendar.getTime()));
				new TimePickerDialog(DeviceHistory.this, new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
						calendar.set(Calendar.MINUTE, minute);
						calendar.set(Calendar.SECOND, 0);
						calendar.set(Calendar.MILLISECOND, 0);
						textView.setText(sdfdate.format(calendar.getTime()));
					}
				}, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
	}
}
