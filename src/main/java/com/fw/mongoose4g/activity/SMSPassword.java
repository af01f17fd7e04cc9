/*
 * Changes the SMS password stored locally in AppData, with no network call. The old password must
 * match the stored one, or be the default "123456" while none has been stored yet. The new
 * password and its confirmation must match after trimming. On success the new value is saved and
 * the screen closes; otherwise a toast explains the rejection.
 */
package com.fw.mongoose4g.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.fw.mongoose4g.R;
import com.fw.mongoose4g.util.AppData;

public class SMSPassword extends Activity {
	
	private EditText editText_Password ;
	private EditText editText_NewPassword ;
	private EditText editText_ConfirmPassword ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.smspassword);
		
		editText_Password = (EditText)findViewById(R.id.editText_Password) ;
		editText_NewPassword = (EditText)findViewById(R.id.editText_NewPassword) ;
		editText_ConfirmPassword = (EditText)findViewById(R.id.editText_ConfirmPassword) ;
		
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Back
				finish();
			}
		});
		
		findViewById(R.id.button_Confirm).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				String Password = editText_Password.getText().toString().trim() ;
				String NewPassword = editText_NewPassword.getText().toString().trim() ;
				String ConfirmPassword = editText_ConfirmPassword.getText().toString().trim() ;
				if(Password==null||Password.length()==0)
				{
					Toast.makeText(SMSPassword.this, R.string.password_cannot_be_null, Toast.LENGTH_SHORT).show();
					return ;
				}
				if(NewPassword==null||NewPassword.length()==0)
				{
					Toast.makeText(SMSPassword.this, R.string.New_password_cannot_be_empty, Toast.LENGTH_SHORT).show();
					return ;
				}
				// Compared after trimming and case-sensitively, so "Abc " and "abc" do not match.
				if(!ConfirmPassword.equals(NewPassword))
				{
					Toast.makeText(SMSPassword.this, R.string.Both_passwords_do_not_match_Try_again, Toast.LENGTH_SHORT).show();
					return ;
				}
				// The default "123456" is accepted only while no SMS password has been stored
				if((AppData.GetInstance(SMSPassword.this).getSMSPass()==null||AppData.GetInstance(SMSPassword.this).getSMSPass().length()==0)&&Password.equals("123456")
						||
						Password.equals(AppData.GetInstance(SMSPassword.this).getSMSPass()))
				{
					// Reached when, with && binding before ||, either no password is stored and
					// the old one is "123456", or the old one equals the stored value. For
					// example, with "abc1" stored, entering "123456" fails both tests and shows
					// Password_error, while entering "abc1" saves NewPassword.
					AppData.GetInstance(SMSPassword.this).setSMSPass(NewPassword);
					finish();
				}else
				{
					Toast.makeText(SMSPassword.this, R.string.Password_error, Toast.LENGTH_SHORT).show();
				}
				
			}
		});
	}
}
