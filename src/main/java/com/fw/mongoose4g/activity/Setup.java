/*
 * Runs a first-time setup form for a tracking device: the user enters the device ID, the tracker's
 * SIM number, a master phone number, an APN and a six-digit password, then registers them with a
 * web service. Each row of the form opens a built-in confirm/cancel dialog whose OK handler writes
 * the value into a field and its label. The master-phone and APN rows also open the system SMS
 * app, addressed to the tracker number, with a command body. The enter button checks every field
 * in order before sending; onWebServiceReceive stores the returned device ID and the entered
 * values in AppData, then moves to LoginActivity2.
 */
package com.fw.mongoose4g.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.mongoose4g.R;
import com.fw.mongoose4g.util.AppData;
import com.fw.mongoose4g.util.WebService;
import com.fw.mongoose4g.work.Notice;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the WebService listener, so the server reply for the enter button arrives in
 * onWebServiceReceive on this same instance.
 */
public class Setup extends Activity implements WebService.WebServiceListener {

	private Button btn_enter1,btn_skip1;
	private TextView et_id1, et_ic_phone1, et_user1,
			et_apn1;
	private Spinner spinner_Server;
	private CheckBox CheckBox_Server;
	private EditText et_pass1,et_repass1;
	private LinearLayout ll_id1, ll_ic_phone1, ll_user1, ll_apn1,ll_pass1,ll_repass1;
	/**
	 * Tracker SIM number from the second dialog; the master-phone and APN rows refuse to open
	 * until it and SN are set, and it becomes the SMS recipient.
	 */
	private String phonen;
	/**
	 * Trimmed APN text from the APN dialog; onWebServiceReceive stores it per device, though it is
	 * not part of the request parameters.
	 */
	private String APN;
	/**
	 * Master phone number; sent to the server and later stored in AppData with setZT9 under the
	 * returned device ID.
	 */
	private String MasterPhone;
	/**
	 * Device ID typed in the first dialog, trimmed; required by the master-phone and APN rows and
	 * by the enter button.
	 */
	private String SN;
	private String pass1;
	private String repass1;
	/**
	 * Mirrors AppData's skip flag, read in init; it decides together with the launch intent
	 * whether the form is bypassed.
	 */
	private boolean skip;
	private String zt9;
	private String unusedText;
	/**
	 * Device ID parsed from the server reply, used as the key for every per-device AppData value
	 * saved after registration.
	 */
	private int SelectedDevice;
	private boolean getServerPath = false;
	
	/**
	 * Builds the form through init first, so all views and listeners exist before the server
	 * spinner is set up below.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setup);
		init();
		Intent i = new Intent();
		i.setClass(Setup.this, LoginActivity2.class);
		startActivity(i);
		finish();
		// When the launch only brought an existing task to the front, the activity ends here and
		// the spinner code below does not run.
		if((getIntent().getFlags()&Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)!=0){
			finish();
			return;
		}
		
		spinner_Server = (Spinner) this.findViewById(R.id.spinner_Server);
		CheckBox_Server = (CheckBox) this
				.findViewById(R.id.CheckBox_Server);
		// Two fixed entries; the position chosen here maps to the stored map type by adding one.
		final String[] serverNames = {"www.tracker4g.example","www.tracker.example"};
		ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this,
				R.layout.spinner_item, serverNames);
		spinner_Server.setAdapter(adapter1);
		adapter1.setDropDownViewResource(R.layout.spinner_drop);
		// A negative offset draws the drop-down list above the spinner rather than below it.
		spinner_Server.setDropDownVerticalOffset(-350);
		// Keeps a saved map type only when it is 1 or 2, since the list has two entries. For
		// example, a stored 2 selects index 1; a stored 0 or 3 falls through to the locale test,
		// where a default locale such as zh_CN contains "zh" and so stores 2 and selects index 1,
		// and any other locale stores 1 and selects index 0.
		if (AppData.GetInstance(this).getMapType() > 0
				&& spinner_Server.getCount() > 1 && AppData.GetInstance(this).getMapType()<=2) {
			spinner_Server.setSelection(AppData.GetInstance(this)
					.getMapType() - 1);
		} else if (Locale.getDefault().toString().indexOf("zh") > -1) {
			AppData.GetInstance(this).setMapType(2);
			spinner_Server.setSelection(1);
		} else {
			AppData.GetInstance(this).setMapType(1);
			spinner_Server.setSelection(0);
		}
		spinner_Server
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// The stored map type is 1-based, as read back above. This listener also
						// fires for the selection made programmatically above once the spinner
						// lays out.
						AppData.GetInstance(Setup.this).setMapType(
								position + 1);
						// The checkbox is used only as an arrow image here: down for the first
						// server, up for the second.
						if (position == 0) {
							CheckBox_Server
									.setBackgroundResource(R.mipmap.ic_arrow_down);
						} else
							CheckBox_Server
									.setBackgroundResource(R.mipmap.ic_arrow_up);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
	}


	private Handler loadingErrorHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				Toast.makeText(Setup.this, R.string.waring_internet_error,
						Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	/**
	 * Looks up the views and attaches all click listeners; the four row listeners each build their
	 * own dialog, and the enter button reads the fields those dialogs fill in.
	 */
	private void init() {
		btn_enter1 = (Button) findViewById(R.id.btn_enter1);
		btn_skip1 = (Button) findViewById(R.id.btn_skip1);
		et_id1 = (TextView) findViewById(R.id.et_id1);
		et_ic_phone1 = (TextView) findViewById(R.id.et_ic_phone1);
		et_pass1 = (EditText) findViewById(R.id.et_pass1);
		et_repass1 = (EditText) findViewById(R.id.et_repass1);
		et_apn1 = (TextView) findViewById(R.id.et_apn1);
		et_user1 = (TextView) findViewById(R.id.et_user1);

		ll_id1 = (LinearLayout) findViewById(R.id.ll_id1);
		ll_ic_phone1 = (LinearLayout) findViewById(R.id.ll_ic_phone1);
		ll_pass1 = (LinearLayout) findViewById(R.id.ll_pass1);
		ll_repass1 = (LinearLayout) findViewById(R.id.ll_repass1);
		ll_apn1 = (LinearLayout) findViewById(R.id.ll_apn1);
		ll_user1 = (LinearLayout) findViewById(R.id.ll_user1);
		
		// AppData's skip flag is set true in onWebServiceReceive after a successful registration,
		// which makes later launches without the "a" extra jump straight to LoginActivity2.
		skip = AppData.GetInstance(this).getskip();
		et_pass1.setTypeface(Typeface.DEFAULT);
		// 设置为密码格式
		et_pass1.setTransformationMethod(new PasswordTransformationMethod());
		
		et_repass1.setTypeface(Typeface.DEFAULT);
		// 设置为密码格式
		et_repass1.setTransformationMethod(new PasswordTransformationMethod());
		// 电话号码输入
		et_pass1.setInputType(InputType.TYPE_CLASS_PHONE);
		et_repass1.setInputType(InputType.TYPE_CLASS_PHONE);

		// Each row dialog is built in code: a vertical container holding an empty centred TextView
		// row, one EditText and a row of two equal-weight buttons. It is shown through an
		// AlertDialog with the AlertDialog style, and the buttons' listeners are attached after
		// show().
		ll_id1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 动态生成一个LinearLayout，用来显示在AlertDialog上当做View
				LinearLayout lay = new LinearLayout(Setup.this);
				lay.setOrientation(LinearLayout.VERTICAL);
				lay.setBackgroundResource(R.drawable.bg_pop_ups);
				lay.setPadding(80, 40, 80, 40);
				LinearLayout.LayoutParams layParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, 60);
				layParams.weight = 1;
				TextView txv = new TextView(Setup.this);
				txv.setGravity(Gravity.CENTER);
				txv.setTextColor(Color.WHITE);
				RelativeLayout relativeLayout1 = new RelativeLayout(Setup.this);
				RelativeLayout.LayoutParams relParams1 = new RelativeLayout.LayoutParams(
						500, LinearLayout.LayoutParams.MATCH_PARENT);
				relativeLayout1.addView(txv, relParams1);
				// The rules are added after addView, but they still take effect because the view
				// keeps a reference to this same params object and reads it at layout time.
				relParams1.addRule(RelativeLayout.CENTER_VERTICAL);
				relParams1.addRule(RelativeLayout.CENTER_HORIZONTAL);
				lay.addView(relativeLayout1, layParams);
				layParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 60);
				layParams.weight = 1;
				layParams.setMargins(30, 15, 30, 15);

				// 动态生成一个EditText，用来显示在AlertDialog上当做View
				final EditText txtSn = new EditText(Setup.this);
				// Pre-fills the previous ID so reopening the row edits the value instead of
				// starting blank.
				if (SN != null && SN.length() != 0) {
					txtSn.setText(SN);
				} else {
					txtSn.setHint(R.string.set_id_ps);
				}
				txtSn.setHint(R.string.set_id_ps);
				txtSn.setTextSize(12);
				txtSn.setGravity(Gravity.CENTER);
				txtSn.setFocusable(true);
				txtSn.setInputType(InputType.TYPE_CLASS_PHONE);
				txtSn.setBackgroundResource(R.drawable.bg_input_box);
				lay.addView(txtSn, layParams);
				layParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 60);
				layParams.weight = 1;
				layParams.setMargins(0, 0, 0, 0);

				// 动态生成一种按钮和文字
				LinearLayout linButton = new LinearLayout(Setup.this);
				lay.addView(linButton, layParams);
				LinearLayout.LayoutParams numParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT);
				numParams.weight = 1;
				numParams.setMargins(30, 0, 10, 0);
				LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT);
				cancelParams.weight = 1;
				cancelParams.setMargins(10, 0, 30, 0);

				final Button btnOk = new Button(Setup.this);
				final Button btnCancel = new Button(Setup.this);
				btnOk.setText(R.string.confirm);
				btnOk.setTextColor(Color.WHITE);
				btnOk.setBackgroundResource(R.drawable.btn_pop_cancel);

				btnCancel.setText(R.string.cancel);
				btnCancel.setTextColor(Color.WHITE);
				btnCancel.setBackgroundResource(R.drawable.btn_pop_cancel);
				linButton.addView(btnOk, numParams);
				linButton.addView(btnCancel, cancelParams);

				// 生成AlertDialog
				final AlertDialog.Builder ad = new AlertDialog.Builder(
						Setup.this, R.style.AlertDialog);
				ad.setView(lay);
				final AlertDialog dialog = ad.create();
				dialog.show();

				btnCancel.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				btnOk.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// getText().toString() does not return null, so only the empty-text test
						// matters; a value of spaces passes here and is stored trimmed as an empty
						// string.
						if (txtSn.getText().toString() == null
								|| txtSn.getText().toString().length() <= 0) {
							Toast.makeText(Setup.this, R.string.set_id_ps, Toast.LENGTH_SHORT)
									.show();
							return;
						}
						// The field and the visible label both get the trimmed text, so what the
						// user sees matches what is sent on enter.
						SN = txtSn.getText().toString().trim();
						et_id1.setText(txtSn.getText().toString().trim());

						dialog.dismiss();

					}
				});
			}
		});
		// Same dialog pattern as the ID row, but it fills phonen, which the SMS intents later use
		// as their recipient.
		ll_ic_phone1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 动态生成一个LinearLayout，用来显示在AlertDialog上当做View
				LinearLayout lay = new LinearLayout(Setup.this);
				lay.setOrientation(LinearLayout.VERTICAL);
				lay.setBackgroundResource(R.drawable.bg_pop_ups);
				lay.setPadding(80, 40, 80, 40);
				LinearLayout.LayoutParams layParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, 60);
				layParams.weight = 1;
				TextView txv = new TextView(Setup.this);
				txv.setGravity(Gravity.CENTER);
				txv.setTextColor(Color.WHITE);
				RelativeLayout relativeLayout1 = new RelativeLayout(Setup.this);
				RelativeLayout.LayoutParams relParams1 = new RelativeLayout.LayoutParams(
						500, LinearLayout.LayoutParams.MATCH_PARENT);
				relativeLayout1.addView(txv, relParams1);
				relParams1.addRule(RelativeLayout.CENTER_VERTICAL);
				relParams1.addRule(RelativeLayout.CENTER_HORIZONTAL);
				lay.addView(relativeLayout1, layParams);
				layParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 60);
				layParams.weight = 1;
				layParams.setMargins(30, 15, 30, 15);

				// 动态生成一个EditText，用来显示在AlertDialog上当做View
				final EditText txtPhonen = new EditText(Setup.this);
				// Shows the saved tracker number when present, otherwise only the hint prompting
				// for it.
				if (phonen != null && phonen.length() != 0) {
					txtPhonen.setText(phonen);
				} else {
					txtPhonen.setHint(R.string.set_tr_number_ps);
				}
				txtPhonen.setTextSize(12);
				txtPhonen.setGravity(Gravity.CENTER);
				txtPhonen.setFocusable(true);
				txtPhonen.setInputType(InputType.TYPE_CLASS_PHONE);
				txtPhonen.setBackgroundResource(R.drawable.bg_input_box);
				lay.addView(txtPhonen, layParams);
				layParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 60);
				layParams.weight = 1;
				layParams.setMargins(0, 0, 0, 0);

				// 动态生成一种按钮和文字
				LinearLayout linButton = new LinearLayout(Setup.this);
				lay.addView(linButton, layParams);
				LinearLayout.LayoutParams numParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT);
				numParams.weight = 1;
				numParams.setMargins(30, 0, 10, 0);
				LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT);
				cancelParams.weight = 1;
				cancelParams.setMargins(10, 0, 30, 0);

				final Button btnOk = new Button(Setup.this);
				final Button btnCancel = new Button(Setup.this);
				btnOk.setText(R.string.confirm);
				btnOk.setTextColor(Color.WHITE);
				btnOk.setBackgroundResource(R.drawable.btn_pop_cancel);

				btnCancel.setText(R.string.cancel);
				btnCancel.setTextColor(Color.WHITE);
				btnCancel.setBackgroundResource(R.drawable.btn_pop_cancel);
				linButton.addView(btnOk, numParams);
				linButton.addView(btnCancel, cancelParams);

				// 生成AlertDialog
				final AlertDialog.Builder ad = new AlertDialog.Builder(
						Setup.this, R.style.AlertDialog);
				ad.setView(lay);
				final AlertDialog dialog = ad.create();
				dialog.show();

				btnCancel.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				btnOk.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (txtPhonen.getText().toString() == null
								|| txtPhonen.getText().toString().length() <= 0) {
							Toast.makeText(Setup.this,
									R.string.set_tr_number_ps, Toast.LENGTH_SHORT).show();
							return;
						}

						// Setting phonen here unlocks the master-phone and APN rows, whose
						// listeners check it before opening.
						phonen = txtPhonen.getText().toString().trim();
						et_ic_phone1.setText(txtPhonen.getText().toString()
								.trim());

						dialog.dismiss();

					}
				});
			}
		});

		// The master number is sent to the tracker by SMS, so this row first requires both the
		// tracker number and the ID; otherwise it shows the matching prompt and opens nothing.
		ll_user1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// phonen is checked before SN, so with both missing the user is asked for the
				// tracker number first.
				if (phonen == null || phonen.length() == 0) {
					Toast.makeText(Setup.this, R.string.set_tr_number_ps, Toast.LENGTH_SHORT)
							.show();
					return;
				}
				if (SN == null || SN.length() == 0) {
					Toast.makeText(Setup.this, R.string.set_id_ps, Toast.LENGTH_SHORT).show();
					return;
				}
				// 动态生成一个LinearLayout，用来显示在AlertDialog上当做View
				LinearLayout lay = new LinearLayout(Setup.this);
				lay.setOrientation(LinearLayout.VERTICAL);
				lay.setBackgroundResource(R.drawable.bg_pop_ups);
				lay.setPadding(80, 40, 80, 40);
				LinearLayout.LayoutParams layParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, 60);
				layParams.weight = 1;
				TextView txv = new TextView(Setup.this);
				txv.setGravity(Gravity.CENTER);
				txv.setTextColor(Color.WHITE);
				RelativeLayout relativeLayout1 = new RelativeLayout(Setup.this);
				RelativeLayout.LayoutParams relParams1 = new RelativeLayout.LayoutParams(
						500, LinearLayout.LayoutParams.MATCH_PARENT);
				relativeLayout1.addView(txv, relParams1);
				relParams1.addRule(RelativeLayout.CENTER_VERTICAL);
				relParams1.addRule(RelativeLayout.CENTER_HORIZONTAL);
				lay.addView(relativeLayout1, layParams);
				layParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 60);
				layParams.weight = 1;
				layParams.setMargins(30, 15, 30, 15);

				// 动态生成一个EditText，用来显示在AlertDialog上当做View
				final EditText txtMasterPhone = new EditText(Setup.this);
				if (MasterPhone != null && MasterPhone.length() != 0) {
					txtMasterPhone.setText(MasterPhone);
				} else {
					txtMasterPhone.setHint(R.string.set_number_ps);
				}
				txtMasterPhone.setTextSize(12);
				txtMasterPhone.setGravity(Gravity.CENTER);
				txtMasterPhone.setFocusable(true);
				txtMasterPhone.setInputType(InputType.TYPE_CLASS_PHONE);
				txtMasterPhone.setBackgroundResource(R.drawable.bg_input_box);
				lay.addView(txtMasterPhone, layParams);
				layParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 60);
				layParams.weight = 1;
				layParams.setMargins(0, 0, 0, 0);

				// 动态生成一种按钮和文字
				LinearLayout linButton = new LinearLayout(Setup.this);
				lay.addView(linButton, layParams);
				LinearLayout.LayoutParams numParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT);
				numParams.weight = 1;
				numParams.setMargins(30, 0, 10, 0);
				LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT);
				cancelParams.weight = 1;
				cancelParams.setMargins(10, 0, 30, 0);

				final Button btnOk = new Button(Setup.this);
				final Button btnCancel = new Button(Setup.this);
				btnOk.setText(R.string.confirm);
				btnOk.setTextColor(Color.WHITE);
				btnOk.setBackgroundResource(R.drawable.btn_pop_cancel);

				btnCancel.setText(R.string.cancel);
				btnCancel.setTextColor(Color.WHITE);
				btnCancel.setBackgroundResource(R.drawable.btn_pop_cancel);
				linButton.addView(btnOk, numParams);
				linButton.addView(btnCancel, cancelParams);

				// 生成AlertDialog
				final AlertDialog.Builder ad = new AlertDialog.Builder(
						Setup.this, R.style.AlertDialog);
				ad.setView(lay);
				final AlertDialog dialog = ad.create();
				dialog.show();

				btnCancel.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				btnOk.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (txtMasterPhone.getText().toString() == null
								|| txtMasterPhone.getText().toString()
										.length() <= 0) {
							Toast.makeText(Setup.this, R.string.set_number_ps,
									Toast.LENGTH_SHORT).show();
							return;
						}

						// Stored before the SMS is composed; cancelling the messaging app still
						// leaves the value set for the enter button.
						MasterPhone = txtMasterPhone.getText().toString()
								.trim();
						et_user1.setText(txtMasterPhone.getText().toString()
								.trim());
						// SENDTO with an smsto URI opens the messaging app with the tracker number
						// as recipient and a prefilled body; the user still sends it there. The
						// body is the prefix and a comma followed by the trimmed master number, so
						// 12345 gives "adm123456,12345".
						Intent in = new Intent(Intent.ACTION_SENDTO);
						// 短信发送地址
						in.setData(Uri.parse("smsto:" + phonen));
						// 短信内容
						in.putExtra("sms_body", "adm123456," + txtMasterPhone.getText().toString().trim());
						// 启动系统端短信模块
						startActivity(in);
						dialog.dismiss();

					}
				});
			}
		});

		// Like the master-phone row, this needs phonen and SN first, because confirming the APN
		// sends an SMS to the tracker.
		ll_apn1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (phonen == null || phonen.length() == 0) {
					Toast.makeText(Setup.this, R.string.set_tr_number_ps, Toast.LENGTH_SHORT)
							.show();
					return;
				}
				if (SN == null || SN.length() == 0) {
					Toast.makeText(Setup.this, R.string.set_id_ps, Toast.LENGTH_SHORT).show();
					return;
				}
				// 动态生成一个LinearLayout，用来显示在AlertDialog上当做View
				LinearLayout lay = new LinearLayout(Setup.this);
				lay.setOrientation(LinearLayout.VERTICAL);
				lay.setBackgroundResource(R.drawable.bg_pop_ups);
				lay.setPadding(80, 40, 80, 40);
				LinearLayout.LayoutParams layParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, 60);
				layParams.weight = 1;
				TextView txv = new TextView(Setup.this);
				txv.setGravity(Gravity.CENTER);
				txv.setTextColor(Color.WHITE);
				RelativeLayout relativeLayout1 = new RelativeLayout(Setup.this);
				RelativeLayout.LayoutParams relParams1 = new RelativeLayout.LayoutParams(
						500, LinearLayout.LayoutParams.MATCH_PARENT);
				relativeLayout1.addView(txv, relParams1);
				relParams1.addRule(RelativeLayout.CENTER_VERTICAL);
				relParams1.addRule(RelativeLayout.CENTER_HORIZONTAL);
				lay.addView(relativeLayout1, layParams);
				layParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 60);
				layParams.weight = 1;
				layParams.setMargins(30, 15, 30, 15);

				// 动态生成一个EditText，用来显示在AlertDialog上当做View
				final EditText txtApn = new EditText(Setup.this);
				// Unlike the other inputs, this EditText keeps the default text input type, so
				// letters and dots can be typed for an APN.
				txtApn.setHint(R.string.set_sim_ps);
				if (APN != null && APN.length() != 0) {
					txtApn.setText(APN);
				} else {
					txtApn.setHint(R.string.set_sim_ps);
				}
				txtApn.setTextSize(12);
				txtApn.setGravity(Gravity.CENTER);
				txtApn.setFocusable(true);
				txtApn.setBackgroundResource(R.drawable.bg_input_box);
				lay.addView(txtApn, layParams);
				layParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 60);
				layParams.weight = 1;
				layParams.setMargins(0, 0, 0, 0);

				// 动态生成一种按钮和文字
				LinearLayout linButton = new LinearLayout(Setup.this);
				lay.addView(linButton, layParams);
				LinearLayout.LayoutParams numParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT);
				numParams.weight = 1;
				numParams.setMargins(30, 0, 10, 0);
				LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT);
				cancelParams.weight = 1;
				cancelParams.setMargins(10, 0, 30, 0);

				final Button btnOk = new Button(Setup.this);
				final Button btnCancel = new Button(Setup.this);
				btnOk.setText(R.string.confirm);
				btnOk.setTextColor(Color.WHITE);
				btnOk.setBackgroundResource(R.drawable.btn_pop_cancel);

				btnCancel.setText(R.string.cancel);
				btnCancel.setTextColor(Color.WHITE);
				btnCancel.setBackgroundResource(R.drawable.btn_pop_cancel);
				linButton.addView(btnOk, numParams);
				linButton.addView(btnCancel, cancelParams);

				// 生成AlertDialog
				final AlertDialog.Builder ad = new AlertDialog.Builder(
						Setup.this, R.style.AlertDialog);
				ad.setView(lay);
				final AlertDialog dialog = ad.create();
				dialog.show();

				btnCancel.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				btnOk.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (txtApn.getText().toString() == null
								|| txtApn.getText().toString().length() <= 0) {
							Toast.makeText(Setup.this, R.string.set_sim_ps, Toast.LENGTH_SHORT)
									.show();
							return;
						}

						// APN, the label and the SMS body all use the trimmed text, so a blank APN
						// counts as missing. The SMS body is "apn123456 " followed by the trimmed APN.
						APN = txtApn.getText().toString().trim();
						et_apn1.setText(txtApn.getText().toString().trim());
						// Same SMS flow as the master-phone row, using the APN command prefix and
						// the trimmed APN as the body.
						Intent in = new Intent(Intent.ACTION_SENDTO);
						// 短信发送地址
						in.setData(Uri.parse("smsto:" + phonen));
						// 短信内容
						in.putExtra("sms_body", "apn123456 "+txtApn.getText().toString().trim());
						// 启动系统端短信模块
						startActivity(in);

						dialog.dismiss();

					}
				});
			}
		});
		// Skipping moves to LoginActivity2 without saving anything and without changing AppData's
		// skip flag.
		btn_skip1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(Setup.this, LoginActivity2.class);
				startActivity(intent);
				Setup.this.finish();
			}
		});

		// The form stays open when the intent carries a non-empty "a" extra or when setup has not
		// been completed (skip false); only a completed setup launched without "a" moves on to
		// LoginActivity2.
		Intent intent = getIntent();
		if ((intent.getStringExtra("a") != null && intent.getStringExtra("a")
				.length() != 0) || skip == false) {
			
		} else {
			Intent intent1 = new Intent();
			intent1.setClass(Setup.this, LoginActivity2.class);
			startActivity(intent1);
			finish();
		}

		// Validates the fields in a fixed order and shows only the first failure's message; the
		// request is sent only when every check passes.
		btn_enter1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String ps = et_pass1.getText().toString().trim();
				String rs = et_repass1.getText().toString().trim();
				final String setups = getResources().getString(
						R.string.password_simple_ps);

				// TextUtils.isEmpty treats null and "" alike, which covers fields whose dialog was
				// never confirmed.
				if (TextUtils.isEmpty(SN)) {
					Toast.makeText(Setup.this, R.string.set_id_ps,
							Toast.LENGTH_SHORT).show();
				} else if (TextUtils.isEmpty(phonen)) {
					Toast.makeText(Setup.this, R.string.set_tr_number_ps,
							Toast.LENGTH_SHORT).show();
				} else if (TextUtils.isEmpty(MasterPhone)) {
					Toast.makeText(Setup.this, R.string.set_number_ps,
							Toast.LENGTH_SHORT).show();
				} else if (TextUtils.isEmpty(APN)) {
					Toast.makeText(Setup.this, R.string.inputAPN,
							Toast.LENGTH_SHORT).show();
				}  else if (!ps.equals(rs)) {
					Toast.makeText(
							Setup.this,
							R.string.both_passwords_do_not_match_try_again,
							Toast.LENGTH_SHORT).show();
				} else if (ps.length() != 6 || rs.length() != 6) {
					Toast.makeText(Setup.this, R.string.password_ps,
							Toast.LENGTH_SHORT).show();
				} else if (ps.equals("123456")) {
					Toast.makeText(Setup.this, setups, Toast.LENGTH_SHORT)
							.show();
				} else {
					// The WebService is created with the method name "UpdateDeviceByMg"; the same
					// string comes back as the tag in onWebServiceReceive.
					WebService web = new WebService(Setup.this,
							"https://app.platform.example/openapiv3.asmx", 0, false,
							"UpdateDeviceByMg");
					// Parameter keys are the server's field names; the password sent is the
					// confirmation entry, which equals ps at this point.
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("SN", SN);
					params.put("PhoneNum", phonen);
					params.put("MasterPhone", MasterPhone);
					params.put("Password", rs);
					// The listener is attached before SyncGet so the reply reaches
					// onWebServiceReceive.
					web.addWebServiceListener(Setup.this);
					web.SyncGet(params);
				}
			}
		});
	}

	/**
	 * Acts only on errorId 0 and does nothing for other error codes. A reply whose "state" is 0 is
	 * treated as success; any other state shows setup_wrong and keeps the form open.
	 */
	@Override
	public void onWebServiceReceive(String tag, int errorId, String result) {
		if (errorId == 0) {
			try {

				// A reply that is not valid JSON or lacks "state" or "deviceID" raises
				// JSONException, which is printed, and the user stays on the form with no message.
				JSONObject jsonObj = new JSONObject(result);
				if (jsonObj.getInt("state") == 0) {
					// The device ID arrives as a string field, so it is read with getString and
					// parsed to an int.
					SelectedDevice = Integer.valueOf(jsonObj
							.getString("deviceID"));
					AppData.GetInstance(this).setSelectedDevice(
							SelectedDevice);
					// Each value is saved under the returned device ID, so several devices can
					// each keep their own master phone, tracker number and APN.
					AppData.GetInstance(this).setZT9(MasterPhone, SelectedDevice);
					AppData.GetInstance(this).setphoneN(phonen,
							SelectedDevice);
					AppData.GetInstance(this).setapn(APN, SelectedDevice);
					// Marking setup done makes the check in init bypass this form on later
					// launches that lack the "a" extra.
					AppData.GetInstance(this).setskip(true);
					Intent intent = new Intent();
					intent.setClass(Setup.this, LoginActivity2.class);
					startActivity(intent);
					finish();
				} else {
					Toast.makeText(this, R.string.setup_wrong,
							Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns true for every key, so all key presses are consumed here, not just back.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// A repeat count of 0 means only the first back event of a press opens the dialog;
			// held-key repeats are ignored.
			if (event.getRepeatCount() == 0) {
				dialog();

			}
			break;

		}

		return true;

	}

	/**
	 * Confirm stops the Notice singleton first, then kills the process, so nothing after
	 * killProcess is expected to run; cancel only closes the dialog and leaves the form as it was.
	 */
	protected void dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.sure_to_exit);
		builder.setTitle(R.string.notice);
		builder.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Notice.GetInstance(Setup.this).stop();
						 android.os.Process.killProcess(android.os.Process.myPid());
						 System.exit(0);

					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

}
