/*
 * Registers a new tracker device through a screen of four tappable rows, each of which opens a
 * dialog built in code to collect one value: device ID, tracker number, master phone or APN.
 * Confirmed values live in the four String fields, which every handler reads and only the dialogs'
 * confirm buttons write. The master phone and APN dialogs open only after the tracker number and
 * ID are set, and on confirm they open the SMS composer addressed to the tracker number with a
 * command body. The enter button checks all four values, then calls the AddDeviceByMg service with
 * type 0. onWebServiceReceive handles that reply by storing the per-device settings and requesting
 * GetDeviceList with type 1, and handles the list reply by picking the selected device and
 * broadcasting it.
 */
package com.fw.mongoose4g.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.mongoose4g.R;
import com.fw.mongoose4g.util.AppData;
import com.fw.mongoose4g.util.Application;
import com.fw.mongoose4g.util.WebService;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Addnew extends Activity implements WebService.WebServiceListener {

	/**
	 * Display-only summaries of confirmed values; handlers never read them back and use the String
	 * fields instead.
	 */
	private TextView et_id;
	private TextView et_ic_phone;
	private TextView et_apn;
	private TextView et_user;
	private LinearLayout ll_id;
	private LinearLayout ll_ic_phone;
	private LinearLayout ll_apn;
	private LinearLayout ll_user;
	private Button btn_enter;
	/**
	 * Device id parsed from the AddDeviceByMg reply; later sent as the "deviceId" broadcast extra
	 * after the list reply.
	 */
	private int SelectedDevice;

	/**
	 * SN and PhoneNum stay null until their dialog is confirmed; every check treats null and empty
	 * the same as unset.
	 */
	private String SN;
	private String PhoneNum;
	/**
	 * 主号SIM卡号
	 */
	private String MasterPhone;
	/**
	 * APN
	 */
	private String APN;
	private int phonen;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android only accepts window features requested before setContentView, so this call must
		// stay first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.addnew);
		// init looks views up with findViewById, so it must run after the layout is set.
		init();
	}

	/**
	 * Binds the summary views and rows, then attaches a listener to each row and to the enter
	 * button; every click builds a fresh dialog, so no dialog state carries between clicks.
	 */
	private void init() {
		btn_enter = (Button) findViewById(R.id.btn_enter);
		et_id = (TextView) findViewById(R.id.et_id);
		et_ic_phone = (TextView) findViewById(R.id.et_ic_phone);
		et_apn = (TextView) findViewById(R.id.et_apn);
		et_user = (TextView) findViewById(R.id.et_user);

		ll_user = (LinearLayout) findViewById(R.id.ll_user);
		ll_apn = (LinearLayout) findViewById(R.id.ll_apn);
		ll_id = (LinearLayout) findViewById(R.id.ll_id);
		ll_ic_phone = (LinearLayout) findViewById(R.id.ll_ic_phone);

		// ID dialog: a vertical layout holding an empty centred title area, a numeric input and a
		// row of confirm and cancel buttons.
		ll_id.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				LinearLayout ll = new LinearLayout(Addnew.this);
			
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.setBackgroundResource(R.drawable.bg_pop_ups);
			ll.setPadding(80, 40, 80, 40);
			
			// Fixed 60 px height with weight 1 inside the vertical layout; the same pattern sizes
			// the input and button rows.
			LayoutParams params1=new LayoutParams(LayoutParams.WRAP_CONTENT, 60, 1.0F);		
			TextView tvtitle = new 	TextView(Addnew.this);
			tvtitle.setGravity(Gravity.CENTER);
			tvtitle.setTextColor(Color.WHITE);
			RelativeLayout rll = new RelativeLayout(Addnew.this);
			// The rules are added after addView, but they still apply because the view keeps this
			// same params object and RelativeLayout reads the rules at the next layout pass.
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(500, RelativeLayout.LayoutParams.MATCH_PARENT);
			rll.addView(tvtitle , lp);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);			
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);			
			ll.addView(rll, 	params1);
			
			
			LayoutParams params2 = new LayoutParams( LayoutParams.MATCH_PARENT, 60, 1.0F);
			params2.setMargins(30, 15, 30, 15);
			final EditText bt2 = new EditText(
			Addnew.this);
			bt2.setTextSize(12);
			bt2.setGravity(Gravity.CENTER);
			bt2.setFocusable(true);
			// Numeric input class, so the soft keyboard offers digits for the ID.
			bt2.setInputType(InputType.TYPE_CLASS_NUMBER);
			bt2.setBackgroundResource(R.drawable.bg_input_box);
			
			ll.addView(
					bt2,
					params2);
			// Prefills the last confirmed ID so reopening edits it; otherwise only the hint is
			// shown.
			if (SN!=null&&SN.length()!=0) {
				bt2.setText(SN);
			} else {
				bt2.setHint(R.string.set_id_ps);
			}
			
			LayoutParams params3 = new LayoutParams( LayoutParams.MATCH_PARENT, 60, 1.0F);
			params3.setMargins(0, 0, 0, 0);
			RelativeLayout rl = new RelativeLayout(Addnew.this);
			
			ll.addView(rl, 	params3);
			
		
			// Both buttons are 220 px wide and vertically centred; confirm sits on the left with a
			// 30 px inset, and cancel on the right with a 30 px inset.
			RelativeLayout.LayoutParams rl1 = new RelativeLayout.LayoutParams(220, RelativeLayout.LayoutParams.MATCH_PARENT);
			rl1.addRule(RelativeLayout.CENTER_VERTICAL,1);//父元素垂直居中
			rl1.addRule(RelativeLayout.ALIGN_PARENT_LEFT,1);//父元素的左侧
			rl1.setMargins(30, 0, 0, 0);
			
			RelativeLayout.LayoutParams rl2 = new RelativeLayout.LayoutParams(220, RelativeLayout.LayoutParams.MATCH_PARENT);
			rl2.addRule(RelativeLayout.CENTER_VERTICAL,1);//父元素垂直居中
			rl2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,1);//父元素的右侧
			rl2.setMargins(0, 0, 30, 0);
			final Button btnyes = new Button(Addnew.this);
			final Button btncancel = new Button(Addnew.this);
			btnyes.setText(R.string.confirm);
			btnyes.setTextColor(Color.WHITE);
			btnyes.setBackgroundResource(R.drawable.btn_pop_cancel);
			btncancel.setText(R.string.cancel);
			btncancel.setTextColor(Color.WHITE);
			btncancel.setBackgroundResource(R.drawable.btn_pop_cancel);
			rl.addView(btnyes, rl1);
			rl.addView(btncancel, rl2);	
			
							// The dialog is shown before the listeners are set. This works because
							// clicks are handled on the UI thread only after this handler returns.
							Builder builder = new AlertDialog.Builder(Addnew.this, R.style.AlertDialog);
							builder.setView(ll);
							final AlertDialog alert = builder.create();
							alert.show();
							
							btncancel.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									alert.dismiss();
								}
							});
							btnyes.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									// Empty text keeps the dialog open and shows the hint as a
									// toast; otherwise the trimmed text becomes SN and its
									// summary, and the dialog closes.
									if (bt2.getText().toString()!=null&&bt2.getText().toString().length()>0) {
										SN = bt2.getText().toString().trim();
										et_id.setText(bt2.getText().toString().trim());
										alert.dismiss();
									}else {
										Toast.makeText(Addnew.this, R.string.set_id_ps, Toast.LENGTH_SHORT).show();
									}
								}
							});
			}
		});
		
		// Tracker-number dialog: the same structure as the ID dialog, but it uses phone input and
		// writes PhoneNum, which later serves as the SMS recipient.
		ll_ic_phone.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				LinearLayout ll = new LinearLayout(Addnew.this);
				
				ll.setOrientation(LinearLayout.VERTICAL);
				ll.setBackgroundResource(R.drawable.bg_pop_ups);
				ll.setPadding(80, 40, 80, 40);
				
				LayoutParams params1=new LayoutParams(LayoutParams.WRAP_CONTENT, 60, 1.0F);		
				TextView tvtitle = new 	TextView(Addnew.this);
				tvtitle.setGravity(Gravity.CENTER);
				tvtitle.setTextColor(Color.WHITE);
				RelativeLayout rll = new RelativeLayout(Addnew.this);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(500, RelativeLayout.LayoutParams.MATCH_PARENT);
				rll.addView(tvtitle , lp);
				lp.addRule(RelativeLayout.CENTER_VERTICAL);			
				lp.addRule(RelativeLayout.CENTER_HORIZONTAL);			
				ll.addView(rll, 	params1);
				
				LayoutParams params2 = new LayoutParams( LayoutParams.MATCH_PARENT, 60, 1.0F);
				params2.setMargins(30, 15, 30, 15);
				final EditText bt2 = new EditText(
				Addnew.this);
				bt2.setTextSize(12);
				bt2.setGravity(Gravity.CENTER);
				bt2.setFocusable(true);
				bt2.setInputType(InputType.TYPE_CLASS_PHONE);
				bt2.setBackgroundResource(R.drawable.bg_input_box);
				
				ll.addView(
						bt2,
						params2);
				if (PhoneNum!=null&&PhoneNum.length()!=0) {
					bt2.setText(PhoneNum);
				} else {
					bt2.setHint(R.string.set_tr_number_ps);
				}
				LayoutParams params3 = new LayoutParams( LayoutParams.MATCH_PARENT, 60, 1.0F);
				params3.setMargins(0, 0, 0, 0);
				RelativeLayout rl = new RelativeLayout(Addnew.this);
				
				ll.addView(rl, 	params3);
				
			
				RelativeLayout.LayoutParams rl1 = new RelativeLayout.LayoutParams(220, RelativeLayout.LayoutParams.MATCH_PARENT);
				rl1.addRule(RelativeLayout.CENTER_VERTICAL,1);//父元素垂直居中
				rl1.addRule(RelativeLayout.ALIGN_PARENT_LEFT,1);//父元素的左侧
				rl1.setMargins(30, 0, 0, 0);
				
				RelativeLayout.LayoutParams rl2 = new RelativeLayout.LayoutParams(220, RelativeLayout.LayoutParams.MATCH_PARENT);
				rl2.addRule(RelativeLayout.CENTER_VERTICAL,1);//父元素垂直居中
				rl2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,1);//父元素的右侧
				rl2.setMargins(0, 0, 30, 0);
				final Button btnyes = new Button(Addnew.this);
				final Button btncancel = new Button(Addnew.this);
				btnyes.setText(R.string.confirm);
				btnyes.setTextColor(Color.WHITE);
				btnyes.setBackgroundResource(R.drawable.btn_pop_cancel);
				btncancel.setText(R.string.cancel);
				btncancel.setTextColor(Color.WHITE);
				btncancel.setBackgroundResource(R.drawable.btn_pop_cancel);
				rl.addView(btnyes, rl1);
				rl.addView(btncancel, rl2);	
				
								Builder builder = new AlertDialog.Builder(Addnew.this, R.style.AlertDialog);
								builder.setView(ll);
								final AlertDialog alert = builder.create();
								alert.show();
								
								btncancel.setOnClickListener(new OnClickListener() {
									
									@Override
									public void onClick(View v) {
										alert.dismiss();
									}
								});
								btnyes.setOnClickListener(new OnClickListener() {
									
									@Override
									public void onClick(View v) {
										if (bt2.getText().toString()!=null&&bt2.getText().toString().length()>0) {
											PhoneNum = bt2.getText().toString().trim();
											et_ic_phone.setText(bt2.getText().toString().trim());
											alert.dismiss();
										}else {
											Toast.makeText(Addnew.this, R.string.set_tr_number_ps, Toast.LENGTH_SHORT).show();
										}
									}
								});
			}
		});
		
		ll_user.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// PhoneNum is checked before SN, so when both are unset only the tracker-number
				// toast appears and no dialog opens.
				if (PhoneNum!=null&&PhoneNum.length()!=0) {
				
				
				if (SN!=null&&SN.length()!=0) {
					LinearLayout ll = new LinearLayout(Addnew.this);
					
					ll.setOrientation(LinearLayout.VERTICAL);
					ll.setBackgroundResource(R.drawable.bg_pop_ups);
					ll.setPadding(80, 40, 80, 40);
					
					LayoutParams params1=new LayoutParams(LayoutParams.WRAP_CONTENT, 60, 1.0F);		
					TextView tvtitle = new 	TextView(Addnew.this);
					tvtitle.setGravity(Gravity.CENTER);
					tvtitle.setTextColor(Color.WHITE);
					RelativeLayout rll = new RelativeLayout(Addnew.this);
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(500, RelativeLayout.LayoutParams.MATCH_PARENT);
					rll.addView(tvtitle , lp);
					lp.addRule(RelativeLayout.CENTER_VERTICAL);			
					lp.addRule(RelativeLayout.CENTER_HORIZONTAL);			
					ll.addView(rll, 	params1);
	
					
					LayoutParams params2 = new LayoutParams( LayoutParams.MATCH_PARENT, 60, 1.0F);
					params2.setMargins(30, 15, 30, 15);
					final EditText bt2 = new EditText(
					Addnew.this);
					bt2.setHint(R.string.set_number_ps);
					bt2.setTextSize(12);
					bt2.setGravity(Gravity.CENTER);
					bt2.setFocusable(true);
					bt2.setInputType(InputType.TYPE_CLASS_PHONE);
					bt2.setBackgroundResource(R.drawable.bg_input_box);
					
					ll.addView(
							bt2,
							params2);
					// Prefills the previous master phone when one exists, matching the other
					// dialogs.
					if (MasterPhone!=null&&MasterPhone.length()!=0) {
						bt2.setText(MasterPhone);
					} else {
						bt2.setHint(R.string.set_number_ps);
					}
					LayoutParams params3 = new LayoutParams( LayoutParams.MATCH_PARENT, 60, 1.0F);
					params3.setMargins(0, 0, 0, 0);
					RelativeLayout rl = new RelativeLayout(Addnew.this);
					
					ll.addView(rl, 	params3);
					
				
					RelativeLayout.LayoutParams rl1 = new RelativeLayout.LayoutParams(220, RelativeLayout.LayoutParams.MATCH_PARENT);
					rl1.addRule(RelativeLayout.CENTER_VERTICAL,1);//父元素垂直居中
					rl1.addRule(RelativeLayout.ALIGN_PARENT_LEFT,1);//父元素的左侧
					rl1.setMargins(30, 0, 0, 0);
					
					RelativeLayout.LayoutParams rl2 = new RelativeLayout.LayoutParams(220, RelativeLayout.LayoutParams.MATCH_PARENT);
					rl2.addRule(RelativeLayout.CENTER_VERTICAL,1);//父元素垂直居中
					rl2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,1);//父元素的右侧
					rl2.setMargins(0, 0, 30, 0);
					final Button btnyes = new Button(Addnew.this);
					final Button btncancel = new Button(Addnew.this);
					btnyes.setText(R.string.confirm);
					btnyes.setTextColor(Color.WHITE);
					btnyes.setBackgroundResource(R.drawable.btn_pop_cancel);
					btncancel.setText(R.string.cancel);
					btncancel.setTextColor(Color.WHITE);
					btncancel.setBackgroundResource(R.drawable.btn_pop_cancel);
					rl.addView(btnyes, rl1);
					rl.addView(btncancel, rl2);	
					
									Builder builder = new AlertDialog.Builder(Addnew.this, R.style.AlertDialog);
									builder.setView(ll);
									final AlertDialog alert = builder.create();
									alert.show();
									
								btncancel.setOnClickListener(new OnClickListener() {
									
									@Override
									public void onClick(View v) {
										alert.dismiss();
									}
								});
								btnyes.setOnClickListener(new OnClickListener() {
									
									@Override
									public void onClick(View v) {
										// On confirm, the master phone is stored and shown, then
										// the SMS composer opens to the tracker number. The body
										// is the fixed command prefix in the code, a comma, and
										// the number; for master phone 5551234 the body ends
										// ",5551234".
										if (bt2.getText().toString()!=null&&bt2.getText().toString().length()>0) {
											MasterPhone = bt2.getText().toString().trim();
											et_user.setText(MasterPhone);
								
											Intent intent = new Intent(Intent.ACTION_SENDTO);     
										
								            intent.setData(Uri.parse("smsto:"+PhoneNum));  
								           
								             intent.putExtra("sms_body", "adm123456,"+MasterPhone);
								             
								           	// ACTION_SENDTO with an smsto: URI only opens a
								           	// messaging app with the recipient and body filled in;
								           	// the user still sends the message there.
								           	startActivity(intent);

											// The dialog is dismissed after the composer is
											// started, so it is already gone when the user
											// returns.
											alert.dismiss();
										}else {
											Toast.makeText(Addnew.this, R.string.set_number_ps, Toast.LENGTH_SHORT).show();
										}
									}
								});
									

				}else {

					Toast.makeText(Addnew.this, R.string.set_id_ps, Toast.LENGTH_SHORT).show();
					
				}
				
				
				} else {
					Toast.makeText(Addnew.this, R.string.set_tr_number_ps , Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		// APN dialog: it has the same tracker-number-then-ID precondition and the same toasts as
		// the master phone row.
		ll_apn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (PhoneNum!=null&&PhoneNum.length()!=0) {
					if (SN!=null&&SN.length()!=0) {
						LinearLayout ll = new LinearLayout(Addnew.this);
						
						ll.setOrientation(LinearLayout.VERTICAL);
						ll.setBackgroundResource(R.drawable.bg_pop_ups);
						ll.setPadding(80, 40, 80, 40);
						
						LayoutParams params1=new LayoutParams(LayoutParams.WRAP_CONTENT, 60, 1.0F);		
						 
						TextView tvtitle = new 	TextView(Addnew.this);
						tvtitle.setGravity(Gravity.CENTER);
						tvtitle.setTextColor(Color.WHITE);
						RelativeLayout rll = new RelativeLayout(Addnew.this);
						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(500, RelativeLayout.LayoutParams.MATCH_PARENT);
						rll.addView(tvtitle , lp);
						lp.addRule(RelativeLayout.CENTER_VERTICAL);			
						lp.addRule(RelativeLayout.CENTER_HORIZONTAL);			
						ll.addView(rll, 	params1);
						
						
						LayoutParams params2 = new LayoutParams( LayoutParams.MATCH_PARENT, 60, 1.0F);
						params2.setMargins(30, 15, 30, 15);
						final EditText bt2 = new EditText(
						Addnew.this);
						bt2.setHint(R.string.set_sim_ps);
						bt2.setTextSize(12);
						bt2.setGravity(Gravity.CENTER);
						bt2.setFocusable(true);
						// No input type is set, so free text with letters is accepted, unlike the
						// numeric and phone inputs of the other dialogs.
						bt2.setBackgroundResource(R.drawable.bg_input_box);
						
						ll.addView(
								bt2,
								params2);
						if (APN!=null&&APN.length()!=0) {
							bt2.setText(APN);
						} else {
							bt2.setHint(R.string.set_sim_ps);
						}
						LayoutParams params3 = new LayoutParams( LayoutParams.MATCH_PARENT, 60, 1.0F);
						params3.setMargins(0, 0, 0, 0);
						RelativeLayout rl = new RelativeLayout(Addnew.this);
						
						ll.addView(rl, 	params3);
						
					
						RelativeLayout.LayoutParams rl1 = new RelativeLayout.LayoutParams(220, RelativeLayout.LayoutParams.MATCH_PARENT);
						rl1.addRule(RelativeLayout.CENTER_VERTICAL,1);//父元素垂直居中
						rl1.addRule(RelativeLayout.ALIGN_PARENT_LEFT,1);//父元素的左侧
						rl1.setMargins(30, 0, 0, 0);
						
						RelativeLayout.LayoutParams rl2 = new RelativeLayout.LayoutParams(220, RelativeLayout.LayoutParams.MATCH_PARENT);
						rl2.addRule(RelativeLayout.CENTER_VERTICAL,1);//父元素垂直居中
						rl2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,1);//父元素的右侧
						rl2.setMargins(0, 0, 30, 0);
						final Button btnyes = new Button(Addnew.this);
						final Button btncancel = new Button(Addnew.this);
						btnyes.setText(R.string.confirm);
						btnyes.setTextColor(Color.WHITE);
						btnyes.setBackgroundResource(R.drawable.btn_pop_cancel);
						btncancel.setText(R.string.cancel);
						btncancel.setTextColor(Color.WHITE);
						btncancel.setBackgroundResource(R.drawable.btn_pop_cancel);
						rl.addView(btnyes, rl1);
						rl.addView(btncancel, rl2);	
						
										Builder builder = new AlertDialog.Builder(Addnew.this, R.style.AlertDialog);
										builder.setView(ll);
										final AlertDialog alert = builder.create();
										alert.show();
										
									btncancel.setOnClickListener(new OnClickListener() {
										
										@Override
										public void onClick(View v) {
											alert.dismiss();
										}
									});
									btnyes.setOnClickListener(new OnClickListener() {
										
										@Override
										public void onClick(View v) {
											if (bt2.getText().toString()!=null&&bt2.getText().toString().length()>0) {
												APN = bt2.getText().toString().trim();
												et_apn.setText(APN);
							
												Intent intent = new Intent(Intent.ACTION_SENDTO);     
												
									            intent.setData(Uri.parse("smsto:"+PhoneNum));  
									           
									             // The body is the APN command prefix, a space, and
									             // the trimmed input; typing " net " gives a body
									             // ending " net". This re-read equals the APN field
									             // just set.
									             intent.putExtra("sms_body", "apn123456"+ " "+bt2.getText().toString().trim());
									             
									           	startActivity(intent);
												
												alert.dismiss();
											}else {
												Toast.makeText(Addnew.this, R.string.set_sim_ps, Toast.LENGTH_SHORT).show();
											}
										}
									});
										
						
					}else {

						Toast.makeText(Addnew.this, R.string.set_id_ps, Toast.LENGTH_SHORT).show();
						
					}
					
				
				} else {
					Toast.makeText(Addnew.this, R.string.set_tr_number_ps , Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		// Validates in the order ID, tracker number, master phone, returning after the first
		// toast, so only one message shows per tap; the APN is checked last.
		btn_enter.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (SN!=null&&SN.length()!=0) {
					if (PhoneNum!=null&&PhoneNum.length()!=0) {
						// The empty branch means all three values are set and execution falls
						// through to the APN check.
						if (MasterPhone!=null&&MasterPhone.length()!=0) {
							
						}else {
							Toast.makeText(Addnew.this, R.string.set_number_ps, Toast.LENGTH_SHORT).show();
							return;
						}
					}else {
						Toast.makeText(Addnew.this, R.string.set_tr_number_ps, Toast.LENGTH_SHORT).show();
						return;
					}
				}else {
					Toast.makeText(Addnew.this, R.string.set_id_ps, Toast.LENGTH_SHORT).show();
					return;
				}
				if (APN!=null&&APN.length()!=0) {
					
				
				
			// Type 0 tags this request so its reply reaches the first branch of
			// onWebServiceReceive. The APN is not sent; it is saved locally only after success.
			WebService service = new WebService(Addnew.this,
					0,false,
					"AddDeviceByMg");
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("SN", SN);
			params.put("PhoneNum", PhoneNum);
			params.put("MasterPhone", MasterPhone);
			// The logged-in user id comes from AppData and ties the new device to that account.
			params.put("UserID", AppData.GetInstance(Addnew.this).getUserId());
			service.addWebServiceListener(Addnew.this);
			service.SyncGet(params);
			}else{
				Toast.makeText(Addnew.this, R.string.inputAPN, Toast.LENGTH_SHORT).show();
			}
			}
		});
	}

	@Override
	public void onWebServiceReceive(String name, int tpye, String response) {
		if (tpye == 0) {
			try {
				JSONObject jsonobject = new JSONObject(response);
				int ResultData = jsonobject.getInt("state");
				if (ResultData == 0) {
					// deviceID arrives as a string and is parsed with Integer.valueOf; a
					// non-numeric value throws NumberFormatException, which the JSONException
					// catch does not handle.
					this.SelectedDevice = Integer
							.valueOf(jsonobject.getString("deviceID"));
					// Stores the new id as the selection, then stores master phone, tracker number
					// and APN keyed by that id.
					AppData.GetInstance(this).setSelectedDevice(
							this.SelectedDevice);
					AppData.GetInstance(this).setZT9(this.MasterPhone,
							SelectedDevice);
					AppData.GetInstance(this).setphoneN(
							this.PhoneNum,
							SelectedDevice);
					AppData.GetInstance(this).setapn(
							this.APN,
							SelectedDevice);
						
						Toast.makeText(Addnew.this, R.string.addok, Toast.LENGTH_SHORT).show();
						// Loads the whole device list in one page (page 1, page size 10000, TypeID
						// 0, IsAll true) in the device locale's language; type 1 routes the reply
						// to the second branch.
						WebService service = new WebService(Addnew.this,
								1, (String) getResources().
								getText(R.string.loading),
								"GetDeviceList");
						HashMap<String, Object> params = new HashMap<String, Object>();
						params.put("ID", AppData.GetInstance(this).getUserId());
						params.put("PageNo", 1);
						params.put("PageCount", 10000);
						params.put("TypeID", 0);
						params.put("IsAll", true);
						String lang = 	getResources().getConfiguration().locale
								.getLanguage();
						params.put("Language",lang); 
						service.addWebServiceListener(this);
						service.SyncGetReturnByThread(params);
					
					
				} else {
					// A non-zero state shows setup_wrong, and the device list is not requested.
					Toast.makeText(
							this,
							R.string.setup_wrong,
							Toast.LENGTH_SHORT).show();
				}

			} catch (JSONException e) {
				// Malformed JSON is only printed, so the user sees no toast.
				e.printStackTrace();
			}
		} else if (tpye == 1) {
			try {
				JSONObject jsonobject = new JSONObject(response);
				int ResultData = jsonobject.getInt("state");
				if (ResultData == 0) {
					// Replaces the application's device list with the reply's "arr"; the static
					// GetDeviceListArray calls below read that stored list.
					Application app = (Application) getApplication();
					app.SetDeviceListArray(
									jsonobject.getJSONArray("arr"),response);
					// This local shadows the field and holds the id saved by the add reply. The
					// stored selection is then reset to 0 so that it stays 0 when no entry
					// matches.
					int SelectedDevice = AppData.GetInstance(this).getSelectedDevice();

					AppData.GetInstance(this).setSelectedDevice(0);
					for (int i = 0; i < Application.GetDeviceListArray().length(); ++i) {
						JSONObject tempdevice = Application.GetDeviceListArray()
								.getJSONObject(i);
						
						
						// The first entry whose id equals the saved id supplies the id, name and
						// sendCommand. For saved id 42 and list ids 17 and 42, the second entry is
						// chosen.
						if (SelectedDevice == tempdevice.getInt("id")) {
							AppData.GetInstance(this).setSelectedDevice(
									tempdevice.getInt("id"));
							AppData.GetInstance(this).setSelectedDeviceName(
									tempdevice.getString("name"));
							AppData.GetInstance(this).setCommand(
									tempdevice.getString("sendCommand"));
							break;
						}

						
				}
					// A selection of 0 here means no list entry matched the saved id.
					if (AppData.GetInstance(this).getSelectedDevice() == 0) {
						if (Application.GetDeviceListArray().length() > 1) {

						}
					// With no match, selection, name, SN and command are taken from the first list
					// entry. An empty "arr" makes getJSONObject(0) throw JSONException, which is
					// caught below, so no broadcast is sent.
					JSONObject tempdevice = Application
							.GetDeviceListArray().getJSONObject(0);
					AppData.GetInstance(this).setSelectedDevice(
							tempdevice.getInt("id"));
					AppData.GetInstance(this).setSelectedDeviceName(
							tempdevice.getString("name"));
					AppData.GetInstance(this).setSN(
							tempdevice.getString("sn"),
							tempdevice.getInt("id"));
					AppData.GetInstance(this).setCommand(
							tempdevice.getString("sendCommand"));
					}
					
					
					// Broadcasts on the action formed by the package name plus ".device". The
					// extra is the field SelectedDevice, meaning the id from the add reply, not
					// the fallback entry's id.
					Intent mainIntent = new Intent();
					mainIntent.setAction(this.getPackageName()+".device");
					mainIntent.putExtra("deviceId", this.SelectedDevice);
					this.sendBroadcast(mainIntent);
					
				} else if (ResultData == 2002) {
					Toast.makeText(this,
							R.string.nodevice, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this,
							R.string.getdataerror, Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

	}

}
