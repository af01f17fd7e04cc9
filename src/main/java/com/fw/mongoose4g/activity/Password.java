/*
 * Lets the signed-in user change a password on the server, after checking the three text fields
 * locally. Depending on the login type kept in AppData, the save button builds either an
 * UpdateUserPass request keyed by user ID or an UpdateDevicePass request keyed by the selected
 * device. The server's reply comes back through onWebServiceReceive. That method reads the
 * new-password field again, so the field must not be changed between sending and receiving. On
 * success it closes the screen; on failure it stays open so the user can try again.
 */
package com.fw.mongoose4g.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.mongoose4g.R;
import com.fw.mongoose4g.util.AppData;
import com.fw.mongoose4g.util.WebService;

import java.util.HashMap;

public class Password extends Activity implements WebService.WebServiceListener {

    TextView textView_Title ;

    private EditText editText_password ;
    private EditText editText_newpassword ;
    private EditText editText_newpassword2 ;
    /**
     * Read once in onCreate from AppData; 0 picks the user-account request and any other value
     * picks the device request.
     */
    int loginType ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.password);
        textView_Title = (TextView)findViewById(R.id.textView_Title);
        getIntent() ;
        loginType = AppData.GetInstance(this).getLoginType() ;
        editText_password = (EditText)findViewById(R.id.editText_password);
        editText_newpassword = (EditText)findViewById(R.id.editText_newpassword);
        editText_newpassword2 = (EditText)findViewById(R.id.editText_newpassword2);
        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The checks run in a fixed order and stop at the first failure, so each click
                // shows at most one toast: old present, new present, new at least 6 characters,
                // new not the default, confirmation matches.
                if(editText_password.getText().toString().trim().length()==0){

                    Toast.makeText(Password.this, R.string.old_password_cannot_be_empty, 3000).show();
                    return ;
                }
                if(editText_newpassword.getText().toString().trim().length()==0){

                    Toast.makeText(Password.this, R.string.new_password_cannot_be_empty, 3000).show();
                    return ;
                }
                // Length is measured after trimming, so "  abc12 " becomes "abc12", which is 5
                // characters and is rejected even though the raw text is 8.
                if(editText_newpassword.getText().toString().trim().length()<6){

                    Toast.makeText(Password.this, R.string.new_password_length_error, 3000).show();
                    return ;
                }
                // Compared after trimming, as the new password is sent trimmed.
                if(editText_newpassword.getText().toString().trim().equals("123456")){

                    Toast.makeText(Password.this, R.string.password_simple_ps, 3000).show();
                    return ;
                }
                if(!editText_newpassword2.getText().toString().trim().equals(editText_newpassword.getText().toString().trim())){

                    Toast.makeText(Password.this, R.string.confirm_password_error, 3000).show();
                    return ;
                }
                // Both branches send the same OldPass/NewPass pair and differ only in the web
                // method name and the ID key, UserID versus DeviceID.
                if(loginType==0){
                    WebService webService_UPDATEUSERPASS = new WebService(Password.this, 0, true, "UpdateUserPass");
                    HashMap<String, Object> properties_UPDATEUSERPASS = new HashMap<String, Object>();
                    properties_UPDATEUSERPASS.put("UserID", AppData.GetInstance(Password.this).getUserId());
                    properties_UPDATEUSERPASS.put("OldPass", editText_password.getText().toString().trim());
                    properties_UPDATEUSERPASS.put("NewPass", editText_newpassword.getText().toString().trim());

                    // The listener is registered before the request goes out, so the reply is
                    // routed to this activity's onWebServiceReceive.
                    webService_UPDATEUSERPASS.addWebServiceListener(Password.this);
                    webService_UPDATEUSERPASS.SyncGet(properties_UPDATEUSERPASS);
                } else {
                   WebService webService_UPDATEDEVICEPASS = new WebService(Password.this, 0, true, "UpdateDevicePass");
                    HashMap<String, Object> properties_UPDATEDEVICEPASS = new HashMap<String, Object>();
                    properties_UPDATEDEVICEPASS.put("DeviceID", AppData.GetInstance(Password.this).getSelectedDevice());
                    properties_UPDATEDEVICEPASS.put("OldPass", editText_password.getText().toString().trim());
                    properties_UPDATEDEVICEPASS.put("NewPass", editText_newpassword.getText().toString().trim());
                    webService_UPDATEDEVICEPASS.addWebServiceListener(Password.this);
                    webService_UPDATEDEVICEPASS.SyncGet(properties_UPDATEDEVICEPASS);
                }
            }
        });
    }


    /**
     * The result string is parsed as an integer and only 1 counts as success; 0, 2 or any other
     * number shows the failure toast. The same handler serves both request kinds, so methodName
     * and CommandID are not consulted.
     */
    @Override
    public void onWebServiceReceive(String methodName, int CommandID, String result) {

        int responseCode = 0 ;

        responseCode = Integer.parseInt(result) ;
        if(responseCode==1){

            // The saved password is overwritten only when login is remembered, which keeps stored
            // credentials matching the server after the change. The value is the trimmed text that
            // was sent.
            if(AppData.GetInstance(Password.this).getLoginRemember()){

                AppData.GetInstance(Password.this).setUserPass(editText_newpassword.getText().toString().trim());
            }
            Toast.makeText(Password.this,R.string.change_password_success, 3000).show();
            finish();
        }else {

            Toast.makeText(Password.this,R.string.change_password_fail, 3000).show();
        }
    }


}
