/*
 * Lists the commands a tracking device accepts and sends the chosen one, either as an SMS to the
 * device's number or as a web-service request, depending on device.sendtype (0 is SMS, 1 is the
 * HTTP path, as the inline comments mark them). onCreate fills three tables that share the same
 * command keys: dictCommand holds the on-screen labels, httpCommand the HTTP codes, and
 * listCommand the ordered keys shown for this device and list type. A tap opens showAlertDialog,
 * which builds the text or code and calls sendCommand. SMS results arrive through SMSReceiver;
 * HTTP results arrive through onWebServiceReceive, which then polls GetResponse under a 50-second
 * timeout.
 */
package com.fw.mongoose4g.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsManager;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.fw.mongoose4g.R;
import com.fw.mongoose4g.db.SendDBM;
import com.fw.mongoose4g.model.Device;
import com.fw.mongoose4g.model.Send;
import com.fw.mongoose4g.util.AppData;
import com.fw.mongoose4g.util.WebService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements WebService.WebServiceListener so that the SendCommandByAPP request and the
 * GetResponse polls both report to onWebServiceReceive. The two replies are told apart by its type
 * argument. The values 1 and 2 are the numbers this class passes when it builds the WebService in
 * sendCommand and in getResponseHandler, so those constructor arguments and the branches in
 * onWebServiceReceive must change together.
 */
public class SMSDeviceCommand extends Activity implements WebService.WebServiceListener {
    /**
     * Send log store. Only SMSReceiver writes to it, adding one record for each SMS whose sent
     * broadcast reports RESULT_OK. HTTP sends never reach this store, so the log holds SMS
     * commands only.
     */
    private SendDBM logDB;
    /**
     * Device taken from the launching Intent under "device". Its devicetype picks the command
     * lists, its sendtype picks SMS (0) or HTTP (1), and its mobile, imei, deviceId and model
     * fields feed sendCommand and the log records.
     */
    private Device device;
    private ListView listView;
    private MyListAdapter myListAdapter;
    /**
     * Maps each command key to its display label, which is both the row text and the dialog title.
     * Keys are the same strings stored in listCommand. A later addDictCommand with the same key
     * replaces the label, which onCreate does for "run" on device type 1.
     */
    private HashMap<String, String> dictCommand;
    /**
     * Maps each command key to its HTTP command code. A code may carry fixed parameters after "|"
     * separators, and the generic confirm branch of showAlertDialog splits these off. A key with
     * no entry gives null from get.
     */
    private HashMap<String, String> httpCommand;
    /**
     * Ordered command keys for the current screen. An index into this list is the position used by
     * the adapter rows, the click listener, showAlertDialog and TPosition. Entries can repeat, and
     * a repeated key appears as two rows with the same label.
     */
    private List<String> listCommand;
    /**
     * Receivers for the SMS sent and delivered broadcasts. onCreate registers both and onDestroy
     * unregisters both, so any change to one side must be mirrored on the other.
     */
    private SMSReceiver sendReceiver;
    private SMSReceiver deliveryReceiver;
    /**
     * Action strings shared by the IntentFilters in onCreate and the PendingIntents in
     * sendCommand. The receivers only see results while both places use the same value.
     */
    private static String ACTION_SMS_SEND = "lab.example.sms.send";
    private static String ACTION_SMS_DELIVERY = "lab.example.sms.delivery";
    /**
     * The single waiting dialog shared by the SMS path and the HTTP polling path. Every path that
     * dismisses it also sets it to null. SMSReceiver and the timeout task test it for null to
     * decide whether a wait is still running.
     */
    private ProgressDialog loadingProgressDialog;
    /**
     * The 50-second timeout for an HTTP wait. It is replaced on each accepted send, cancelled when
     * a poll reply ends the wait, and set to null by its own task when the task fires.
     */
    private Timer timer;
    /**
     * Command ID returned by SendCommandByAPP, sent back unchanged in each GetResponse poll.
     */
    private int commandId;
    /**
     * Number of GetResponse attempts for the current command. It is set to 1 when a command is
     * accepted and incremented before each poll, so the limit test in onWebServiceReceive allows
     * exactly two polls.
     */
    private int getResponseTimes;
    /**
     * List position of the last tapped row. SMSReceiver reads it to log which key was sent.
     */
    private int TPosition;
    /**
     * SMS text of the most recent SMS send. SMSReceiver logs it as the record description when the
     * send succeeds.
     */
    private String command;
	/**
	 * Start time chosen in the timingup dialog. It is recreated each time that dialog opens, as
	 * now plus one day, and updated by the TimePicker listener. Only its hour and minute are ever
	 * read.
	 */
	private Calendar mDate;
	/**
	 * Timestamp format for the time field of Send log records.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	/**
	 * Choice lists for the time, LAG, sos%@ and gprs dialogs. The chosen index, or for
	 * timeZoneList the string at that index, becomes the command parameter, so the order of the
	 * entries is part of the command format.
	 */
	private String[] timeZoneList;
	private String[] languageList;
	private String[] sosList;
	private String[] modelList;

    /**
     * Builds and shows a new non-cancelable waiting dialog whenever a message arrives. The
     * no-argument Handler binds to the looper of the thread that constructs the activity. That
     * lets onWebServiceReceive request the dialog with a plain empty message instead of building
     * it directly.
     */
    private Handler loadingDialogHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            try {
                super.handleMessage(msg);
                loadingProgressDialog = new ProgressDialog(SMSDeviceCommand.this);
                loadingProgressDialog.setMessage(getResources().getString(R.string.commandsendwaitresponse));
                loadingProgressDialog.setCancelable(false);
                loadingProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                loadingProgressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Dismisses the shared dialog and clears the field. The timeout TimerTask posts here because
     * it runs on the Timer's own thread and must not touch views. The poll-result branches also
     * post here.
     */
    private Handler loadingDialogDismissHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            try {
                super.handleMessage(msg);
                if (loadingProgressDialog != null) {
                    loadingProgressDialog.dismiss();
                    loadingProgressDialog = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Sends one GetResponse request carrying commandId and the app's time zone. The counter is
     * bumped before the request goes out, so the value checked when the reply arrives already
     * includes this attempt.
     */
    private Handler getResponseHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            try {
                getResponseTimes++;
                super.handleMessage(msg);
                WebService ws = new WebService(SMSDeviceCommand.this, 2, false, "GetResponse");
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("CommandID", commandId);
                map.put("TimeZones", AppData.GetInstance(SMSDeviceCommand.this).getTimeZone());
                ws.addWebServiceListener(SMSDeviceCommand.this);
                ws.SyncGet(map);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Everything below relies on the activity being created from an Intent that carries a
        // Device extra.
        super.onCreate(savedInstanceState);
        // Removes the window title because the layout supplies its own title view and back button.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.smsdevicelist);

        // Log database helper, opened once per activity and used only inside SMSReceiver.
        logDB =new SendDBM(this);
        listCommand = new ArrayList<String>();
        dictCommand = new HashMap<String, String>();
        httpCommand = new HashMap<String, String>();

        // Twenty-five offsets from -12 to 12. The time dialog sends the string itself rather than
        // the index, so index 20 sends "8".
        timeZoneList = new String[]{"-12", "-11", "-10", "-9", "-8", "-7", "-6", "-5", "-4", "-3", "-2", "-1", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12"};

        // The LAG dialog sends the index plus one, so the first entry sends 1 and the second sends
        // 2.
        languageList = new String[]{getResources().getString(R.string.English), getResources().getString(R.string.Chinese)};

        // The gprs dialog appends the index, 0 or 1, in the order of this array.
        modelList = new String[]{getResources().getString(R.string.SMS_Mode), getResources().getString(R.string.GPRS_Mode)};

        // The sos%@ dialog appends the index, 0 to 3, in this order. The vib spinner builds the
        // same four labels on its own.
        sosList = new String[]{getResources().getString(R.string.Close), getResources().getString(R.string.SMS), getResources().getString(R.string.Call), getResources().getString(R.string.First_SMS_and_then_call)};

        // The extra must be present, because the println right after it already reads a field of
        // device.
        device = (Device) getIntent().getSerializableExtra("device");
        System.out.println(device.devicetype + "-----");
        //dict
        addDictCommand(R.string.Set_Master_number, "adm");
        // Labels for every key the lists below may use. For keys handled by the generic confirm
        // dialog, the key itself is the SMS text, such as "111" or "RST". Keys such as "adm%@,"
        // have their own dialog, which builds different text.
        addDictCommand(R.string.Delete_Master_number, "adm%@,");
        addDictCommand(R.string.Set_SOS_number, "sos,");
        addDictCommand(R.string.Delete_SOS_number, "sos,,");
        addDictCommand(R.string.Search_SOS_number, "SOS");

        addDictCommand(R.string.Revise_password, "pwd");

        addDictCommand(R.string.reg, "pw,");

        addDictCommand(R.string.close_door, "DC");
        addDictCommand(R.string.open_door, "DO");

        addDictCommand(R.string.ARM, "111");
        addDictCommand(R.string.DimARM, "000");

        addDictCommand(R.string.Oil_on, "666");
        addDictCommand(R.string.Oil_off, "555");

        addDictCommand(R.string.Set_APN, "apn");

        addDictCommand(R.string.Set_Auto_ARM_after_open_and_rest_10_mins, "auto1");
        addDictCommand(R.string.Auto_DisARM_after_closed_and_rest_10_mins, "auto0");

        addDictCommand(R.string.Start_engine_cut_ARM_by_external_power, "pwr1");
        addDictCommand(R.string.Close_engine_cut_ARM_by_external_power, "pwr0");

        addDictCommand(R.string.Shake_alarm_timespan, "tim");
        addDictCommand(R.string.Shake_alarm, "vib");
        addDictCommand(R.string.SOS_alarm, "sos%@");
        addDictCommand(R.string.Set_Move_Alarm, "move");
        addDictCommand(R.string.Disable_Move_Alarm, "move0");
        addDictCommand(R.string.Set_OverSpeed_alarm, "spd");
        addDictCommand(R.string.Disable_OverSpeed_alarm, "spd0");
        addDictCommand(R.string.SMS_GPRS_mode, "gprs");

        addDictCommand(R.string.Real_time_location_query, "123");
        addDictCommand(R.string.Lat_lon_positioning_and_web_links, "where");

        addDictCommand(R.string.Set_auto_continuous_positioningSMS_mode, "t");

        addDictCommand(R.string.Disable_auto_continuous_positioningSMS_mode, "notn");
        addDictCommand(R.string.Set_GEO_Fence, "stockade");
        addDictCommand(R.string.Delete_GEO_Fence, "nostockade");

        addDictCommand(R.string.Listen_and_talk, "222");

        addDictCommand(R.string.Server_setting, "DOMAIN");
        addDictCommand(R.string.Restart, "RST");
        addDictCommand(R.string.Restore_factory_settings, "format");
        addDictCommand(R.string.Language, "LAG");
        addDictCommand(R.string.Timezone, "time");

        addDictCommand(R.string.Set_Sleep_mode, "SLP");
        addDictCommand(R.string.Disable_sleep, "SLP,");

        addDictCommand(R.string.Set_shake_alarm_times, "almcall");

        addDictCommand(R.string.Set_monitor_mode, "201");
        addDictCommand(R.string.Set_positioning_mode, "301");

        addDictCommand(R.string.Check_Current_Status, "STATUS");
        addDictCommand(R.string.Check_network_parameter, "PARAM1");
        addDictCommand(R.string.Check_other_parameter, "PARAM2");
        addDictCommand(R.string.Auto_ARM_time, "acclt");
        addDictCommand(R.string.Auto_DisARM_time, "accrt");
        addDictCommand(R.string.Move_upload_frequency, "run");
        addDictCommand(R.string.Rest_upload_frequency, "stop");
        addDictCommand(R.string.ACC_ON, "accon");
        addDictCommand(R.string.ACC_OFF, "accoff");

        addDictCommand(R.string.GPS_work_hours, "gpswh");
        addDictCommand(R.string.GPS_on, "gpson");
        addDictCommand(R.string.GPS_off, "gpsoff");
        addDictCommand(R.string.upload_interval, "uploadi");
        addDictCommand(R.string.timing_upload, "timingup");

        // Keys ending in _TK appear only in the device type 5 lists. Their dialogs always pass a
        // null HTTP code with SMS-style text, and httpCommand has no entry for them. Several of
        // them reuse labels already given to other keys.
        addDictCommand(R.string.Set_Master_number,"adm_TK");
        addDictCommand(R.string.Delete_Master_number,"admDe_TK");
        addDictCommand(R.string.Set_SOS_number,"sos_TK");
        addDictCommand(R.string.Delete_SOS_number,"sosDe_TK");
        addDictCommand(R.string.SMS_location,"SMS_location");
        addDictCommand(R.string.set_speed_alarm,"spd_TK");
        addDictCommand(R.string.del_speed_alarm,"spd0_TK");
        addDictCommand(R.string.GPRS_open,"GPRS_open_TK");
        addDictCommand(R.string.GPRS_close,"GPRS_close_TK");
        addDictCommand(R.string.set_APN_name,"APN_TK");
        addDictCommand(R.string.set_APN_username,"APN_user_TK");
        addDictCommand(R.string.set_APN_pwd,"APN_pwd_TK");
        addDictCommand(R.string.set_device_timezone,"device_timezone_TK");
        addDictCommand(R.string.set_device_language,"device_language_TK");
        addDictCommand(R.string.Restore_factory_settings,"reboot_TK");
        addDictCommand(R.string.check_parameter,"check_TK");

        //http
        addHttpCommand("S7101", "adm");
        // The part before any "|" becomes CommandType and the rest holds fixed parameters. For
        // example, "S7110|0" sends S7110 with the parameter "0". Both "adm" and "adm%@," map to
        // S7101.
        addHttpCommand("S7101", "adm%@,");

        addHttpCommand("S7102", "sos,");
        // Splitting "S7102||" on "|" drops the trailing empty strings and leaves a single element,
        // so this key sends S7102 with an empty parameter.
        addHttpCommand("S7102||", "sos,,");
        addHttpCommand("S7103", "pwd");

        addHttpCommand("SCF0", "111");
        addHttpCommand("SCF1", "000");

        addHttpCommand("S200", "666");
        addHttpCommand("S201", "555");

        addHttpCommand("S7106111", "auto1");
        addHttpCommand("S7106000", "auto0");

        addHttpCommand("S7107111", "pwr1");
        addHttpCommand("S7107000", "pwr0");

        addHttpCommand("S7108", "tim");
        addHttpCommand("S7109", "vib");
        addHttpCommand("S7109SOS", "sos%@");
        addHttpCommand("S7110", "move");
        addHttpCommand("S7110|0", "move0");
        addHttpCommand("S7111", "spd");
        addHttpCommand("S7111|0", "spd0");
        addHttpCommand("S7112", "gprs");
        addHttpCommand("S21", "stockade");
        // Splits into "S21" and "---", so "nostockade" sends S21 with the parameter "---".
        addHttpCommand("S21|---", "nostockade");
        addHttpCommand("R8", "222");// Listen_and_talk
        addHttpCommand("R1", "RST");
        addHttpCommand("S7113", "format");
        addHttpCommand("S7114", "LAG");
        addHttpCommand("S7115", "time");
        addHttpCommand("S7116", "SLP");
        // Both sleep keys share one code. Their dialogs decide which parameters go with it.
        addHttpCommand("S7116", "SLP,");
        addHttpCommand("S71171", "201");
        addHttpCommand("S71170", "301");

        addHttpCommand("S7118", "PARAM1");
        addHttpCommand("S7119", "PARAM2");
        addHttpCommand("S7120", "acclt");
        addHttpCommand("S7121", "accrt");
        addHttpCommand("S7122", "run");
        addHttpCommand("S7123", "stop");
        addHttpCommand("S7124", "accon");
        addHttpCommand("S7125", "accoff");

        // Codes for the device type 4 commands. gpson and gpsoff are sent with a null parameter,
        // and the rest take their values from the dialogs.
        addHttpCommand("330S711", "gpswh");
        addHttpCommand("330S712", "gpson");
        addHttpCommand("330S713", "gpsoff");
        addHttpCommand("330S714", "uploadi");
        addHttpCommand("330S715", "timingup");
        // The "type" extra picks the list. The value 0, which is also the default when the extra
        // is missing, selects the Common list, and any other value selects the General list.
        if (getIntent().getIntExtra("type", 0) == 0) {
            ((TextView) this.findViewById(R.id.textView_Title)).setText(this.getResources().getString(R.string.Common));
        } else {
            ((TextView) this.findViewById(R.id.textView_Title)).setText(this.getResources().getString(R.string.General));
        }

        // Each branch appends a fixed key list for the device type and send type. A devicetype
        // outside 1 to 5 adds nothing, which leaves an empty list.
        if (getIntent().getIntExtra("type", 0) == 0) {
            if (device.devicetype == 1) {
                if (device.sendtype == 1) {// gprs
                    String[] gpscommonlist = {"adm", "adm%@,", "sos,", "sos,,",
                            "move", "move0",
                            "spd", "spd0",
                            "run"};
                    for (String value : gpscommonlist) {
                        listCommand.add(value);
                    }
                } else {
                    String[] gpscommonlist = {"adm", "adm%@,", "sos,", "sos,,", "SOS", "move", "move0", "spd", "spd0",
                            "123", "where", "SLP", "SLP,", "run"};
                    for (String value : gpscommonlist) {
                        listCommand.add(value);
                    }
                }
                // Replaces the earlier "run" label for this activity. This happens only for device
                // type 1 in the Common list.
                addDictCommand(R.string.upload_frequency, "run");
            } else if (device.devicetype == 2) {
                if (device.sendtype == 1) {// gprs
                    String[] gpscommonlist = {"adm", "adm%@,", "SOS", "sos,", "sos,,",
                            "111", "000",
                            "666", "555",
                            "vib",
                            "move", "move0", "run", "stop"};
                    for (String value : gpscommonlist) {
                        listCommand.add(value);
                    }

                } else {
                    // "SOS" appears twice in this list, so it shows as two identical rows.
                    String[] gpscommonlist = {"adm", "adm%@,", "SOS", "sos,", "sos,,", "SOS", "123", "where", "111", "000", "666", "555", "vib", "move", "move0", "run", "stop", "SLP", "SLP,"};
                    for (String value : gpscommonlist) {
                        listCommand.add(value);
                    }
                }
            } else if (device.devicetype == 3) {
                if (device.sendtype == 1) {// gprs
                    String[] gpscommonlist = {"adm", "adm%@,", "sos,", "sos,,", "SOS", "111", "000", "666", "555",
                            "vib", "move", "move0", "spd", "spd0", "123", "where", "stockade", "nostockade", "run",
                            "stop", "accon", "accoff", "DC", "DO"};
                    for (String value : gpscommonlist) {
                        listCommand.add(value);
                    }

                } else {
                    String[] gpscommonlist = {"adm", "adm%@,", "sos,", "sos,,", "SOS", "111", "000", "666", "555",
                            "vib", "move", "move0", "spd", "spd0", "123", "where", "stockade", "nostockade", "run",
                            "stop", "accon", "accoff", "DC", "DO"};
                    for (String value : gpscommonlist) {
                        listCommand.add(value);
                    }
                }
            } else if (device.devicetype == 4) {
            	// Both sendtype branches add the same keys.
            	if (device.sendtype == 1) {// gprs
                	String[] gpscommonlist = {"adm", "adm%@,", "gpswh", "gpson", "gpsoff", "uploadi", "timingup", "format"};
                    for (String value : gpscommonlist) {
                        listCommand.add(value);
                    }
                }else {
                	String[] gpscommonlist = {"adm", "adm%@,","gpswh", "gpson", "gpsoff", "uploadi", "timingup", "format"};
                    for (String value : gpscommonlist) {
                        listCommand.add(value);
                    }
                }
            } else if(device.devicetype == 5){
				 String[] tkspecialcommand ={"adm_TK","admDe_TK","sos_TK","sosDe_TK","SMS_location","spd_TK","spd0_TK" };
				for(String value:tkspecialcommand){ 
					listCommand.add(value);
				}
			}
        }
        else {
            // The General lists follow. Type 3 uses one list for both send types, and the filter
            // below trims it for HTTP.
            if(device.devicetype == 1){
                if (device.sendtype == 1) {// gprs
                    String[] gpsadvancedlist = {"pwd", "sos%@", "222", "RST", "format", "LAG", "time",
                            "201", "301",};
                    for (String value : gpsadvancedlist) {
                        listCommand.add(value);
                    }
                } else {
                    String[] gpsadvancedlist = {"pwd", "apn", "sos%@", "gprs", "t", "notn", "222",
                            "RST", "format", "LAG", "time", "201", "301", "PARAM1",
                            "PARAM2"};
                    for (String value : gpsadvancedlist) {
                        listCommand.add(value);
                    }
                }
            }
            else if (device.devicetype == 2) {
                if (device.sendtype == 1) {
                    String[]  gpsadvancedlist = {"sos%@", "auto1", "auto0", "pwr1", "pwr0",
                            "spd", "spd0",  "tim", "222", "LAG", "time", "RST",
                            "format"};
                    for (String value : gpsadvancedlist) {
                        listCommand.add(value);
                    }


                } else {
                    String[]  gpsadvancedlist = {"apn", "sos%@", "auto1", "auto0",
                            "pwr1", "pwr0", "spd", "spd0", "tim", "222", "LAG", "time",
                            "RST", "format", "PARAM1", "PARAM2"};

                    for (String value : gpsadvancedlist) {
                        listCommand.add(value);
                    }
                }
            }
            else if(device.devicetype == 3){
                String[] gpsadvancedlist = {"pwd", "auto1", "auto0", "pwr1", "pwr0", "tim",
                        "sos%@", "gprs", "222", "RST", "format", "LAG",
                        "time", "almcall", "201", "301",  "STATUS",
                        "PARAM1", "PARAM2", "acclt", "accrt"};

                for (String value : gpsadvancedlist) {
                    listCommand.add(value);
                }
            }
            else if (device.devicetype == 4) {
                if (device.sendtype == 1) {

                    String[] gpsadvancedlist ={"adm", "adm%@,","gpswh", "gpson", "gpsoff", "uploadi", "timingup","format"};
                    for(String value : gpsadvancedlist){
                        listCommand.add(value);
                    }

                } else{
                    String[] gpsadvancedlist ={"adm", "adm%@,","gpswh", "gpson", "gpsoff", "uploadi", "timingup","format"};
                    for(String value : gpsadvancedlist){
                        listCommand.add(value);
                    }
                }
            }
			else if(device.devicetype == 5){
				 String[] tkspecialcommand2 = {"GPRS_open_TK","GPRS_close_TK","APN_TK","APN_user_TK","APN_pwd_TK","device_timezone_TK","device_language_TK","reboot_TK","check_TK"};
				for(String value:tkspecialcommand2){
					listCommand.add(value);
				}
			}
        }

        // For HTTP devices other than types 1 and 4, these keys are removed from whichever list
        // was built. List.remove(Object) removes only the first match and ignores absent keys, so
        // for type 3 over HTTP "SOS", "123" and "where" disappear while type 5 loses nothing.
        if(device.devicetype != 1 && device.devicetype != 4 && device.sendtype == 1){
            String[] exceptlist = {"SOS","123","where","t","notn","DOMAIN","almcall","STATUS","gprs"};
            for(String value : exceptlist){
                listCommand.remove(value);
            }
        }

        // The back button simply finishes the activity, which leads to onDestroy unregistering the
        // receivers.
        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        listView = (ListView) this.findViewById(R.id.listView);
        myListAdapter = new MyListAdapter(this);
        listView.setAdapter(myListAdapter);
        listView.setCacheColorHint(0); // 设置拖动ListView时背景为透明色
        listView.setTextFilterEnabled(true);
        // The position is stored before the dialog opens, because SMSReceiver later reads
        // TPosition to log which key was sent.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressWarnings("rawtypes")
            public void onItemClick(AdapterView adapterView, View view, int position, long id) {
                TPosition = position;
                showAlertDialog(position);
            }
        });
        // Two instances of the same receiver class, each registered for one action. onReceive
        // branches on the action, so one class handles both outcomes.
        sendReceiver = new SMSReceiver();
        IntentFilter si = new IntentFilter(ACTION_SMS_SEND);
        // From Android O onward, the three-argument registerReceiver is called with
        // RECEIVER_EXPORTED. Older versions use the two-argument form.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            registerReceiver(sendReceiver, si, Context.RECEIVER_EXPORTED);
        }else {
            registerReceiver(sendReceiver, si);
        }


        // Same registration pattern for delivery reports, with its own filter and instance.
        deliveryReceiver = new SMSReceiver();
        IntentFilter di = new IntentFilter(ACTION_SMS_DELIVERY);
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            registerReceiver(deliveryReceiver, di, Context.RECEIVER_EXPORTED);
        }else {
            registerReceiver(deliveryReceiver, di);
        }
    }

    /**
     * Opens the input dialog for the key at position and, on confirm, builds the outgoing command.
     * Branches are tested in order and the first match wins. Several also test sendtype, so "222",
     * "t" and "DOMAIN" fall through to the generic confirm dialog when their condition fails. An
     * empty required field calls this method again for the same position, giving a fresh dialog
     * with cleared fields instead of a send.
     */
    private void showAlertDialog(final int position) {
        // This local shadows the field of the same name. Here it holds the list key, while the
        // field holds SMS text.
        String command = listCommand.get(position);
        if (command.equals("adm")) {
            // HTTP path: only the phone number is asked for, and it goes out as the parameter of
            // the mapped code S7101.
            if (device.sendtype == 1) {
                final EditText alertText = new EditText(this);
                alertText.setHint(R.string.Phone_Number);
                alertText.setFocusable(true);
                AlertDialog.Builder builder = new AlertDialog.Builder(SMSDeviceCommand.this);
                builder.setTitle(dictCommand.get(listCommand.get(position))).setView(alertText)
                        .setNegativeButton(getString(R.string.cancel), null)
                        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String param = alertText.getText().toString();
                                if (param.length() == 0) {
                                    showAlertDialog(position);
                                    return;
                                }
                                String cmd = httpCommand.get(listCommand.get(position));
                                sendCommand(cmd, param);
                            }
                        });
                builder.create();
                builder.show();

            } else{
                // SMS path: password and phone are joined as key plus password, a comma and phone.
                // For example, "adm" with "1111" and "12345" gives "adm1111,12345".
                LinearLayout Layout = new LinearLayout(this);
                Layout.setOrientation(LinearLayout.VERTICAL);
                final EditText alertText1 = new EditText(this);
                final EditText alertText2 = new EditText(this);
                alertText1.setHint(R.string.Device_Password);
                alertText1.setFocusable(true);
                alertText2.setHint(R.string.Phone_Number);
                alertText2.setFocusable(true);
                Layout.addView(alertText1);
                Layout.addView(alertText2);
                AlertDialog.Builder builder2 = new AlertDialog.Builder(SMSDeviceCommand.this);
                builder2.setTitle(dictCommand.get(listCommand.get(position))).setView(Layout)
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String param1 = alertText1.getText().toString();
                                String param2 = alertText2.getText().toString();
                                if (param1.length() == 0) {
                                    showAlertDialog(position);
                                    return;
                                }
                                if (param2.length() == 0) {
                                    showAlertDialog(position);
                                    return;
                                }
                                sendCommand(null, listCommand.get(position) + param1 + "," + param2);
                            }
                        });
                builder2.create();
                builder2.show();
            }
        } else if (command.equals("pw,")) {
            // Same two-field form as the SMS "adm" dialog, but with ",zx," between the password
            // and the device phone, so "1111" and "12345" give "pw,1111,zx,12345". This key is
            // never added to any list in onCreate.
            LinearLayout Layout = new LinearLayout(this);
            Layout.setOrientation(LinearLayout.VERTICAL);
            final EditText alertText1 = new EditText(this);
            final EditText alertText2 = new EditText(this);
            alertText1.setHint(R.string.Device_Password);
            alertText1.setFocusable(true);
            alertText2.setHint(R.string.devicephone);
            alertText2.setFocusable(true);
            Layout.addView(alertText1);
            Layout.addView(alertText2);
            AlertDialog.Builder builder2 = new AlertDialog.Builder(SMSDeviceCommand.this);
            builder2.setTitle(dictCommand.get(listCommand.get(position))).setView(Layout)
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String param1 = alertText1.getText().toString();
                            String param2 = alertText2.getText().toString();
                            if (param1.length() == 0) {
                                showAlertDialog(position);
                                return;
                            }
                            if (param2.length() == 0) {
                                showAlertDialog(position);
                                return;
                            }
                            sendCommand(null, listCommand.get(position) + param1 + ",zx," + param2);
                        }
                    });
            builder2.create();
            builder2.show();
        } else if (command.equals("222") && device.sendtype == 1) {
            // HTTP only: the phone number is sent with R8. Over SMS, "222" reaches the generic
            // confirm dialog and sends the key as the text.
            final EditText alertText = new EditText(this);
            alertText.setHint(R.string.Phone_Number);
            alertText.setFocusable(true);
            AlertDialog.Builder builder = new AlertDialog.Builder(SMSDeviceCommand.this);
            builder.setTitle(dictCommand.get(listCommand.get(position))).setView(alertText)
                    .setNegativeButton(getString(R.string.cancel), null)
                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String param = alertText.getText().toString();
                            if (param.length() == 0) {
                                showAlertDialog(position);
                                return;
                            }
                            String cmd = httpCommand.get(listCommand.get(position));
                            sendCommand(cmd, param);
                        }
                    });
            builder.create();
            builder.show();
        }else if (command.equals("sos,")) {
            // Neither number is checked for emptiness before sending. Over SMS, "111" and "222"
            // give "sos,111,222". Over HTTP, S7102 is sent with "111-222".
            LinearLayout Layout = new LinearLayout(this);
            Layout.setOrientation(LinearLayout.VERTICAL);
            final EditText alertText1 = new EditText(this);
            final EditText alertText2 = new EditText(this);
            alertText1.setHint(R.string.Phone_Number);
            alertText1.setFocusable(true);
            alertText2.setHint(R.string.Phone_Number);
            alertText2.setFocusable(true);
            Layout.addView(alertText1);
            Layout.addView(alertText2);
            AlertDialog.Builder builder2 = new AlertDialog.Builder(SMSDeviceCommand.this);
            builder2.setTitle(dictCommand.get(listCommand.get(position))).setView(Layout)
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String param1 = alertText1.getText().toString();
                            String param2 = alertText2.getText().toString();
                            if (device.sendtype == 0)// sms
                                sendCommand(null, listCommand.get(position) + param1 + "," + param2);
                            else {
                                sendCommand(
                                        httpCommand.get(listCommand.get(position)), param1
                                                + "-" + param2);
                            }
                        }
                    });
            builder2.create();
            builder2.show();
        } else if (command.equals("pwd")) {

            // Both fields are required. Over SMS the text is "pwd" plus the old password, a comma
            // and the new one. Over HTTP, S7103 is sent with "old-new".
            LinearLayout Layout = new LinearLayout(this);
            Layout.setOrientation(LinearLayout.VERTICAL);
            final EditText alertText1 = new EditText(this);
            final EditText alertText2 = new EditText(this);
            alertText1.setHint(R.string.Device_Password);
            alertText1.setFocusable(true);
            alertText2.setHint(R.string.New_Password);
            alertText2.setFocusable(true);
            Layout.addView(alertText1);
            Layout.addView(alertText2);
            AlertDialog.Builder builder2 = new AlertDialog.Builder(SMSDeviceCommand.this);
            builder2.setTitle(dictCommand.get(listCommand.get(position))).setView(Layout)
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String param1 = alertText1.getText().toString();
                            String param2 = alertText2.getText().toString();
                            if (param1.length() == 0) {
                                showAlertDialog(position);
                                return;
                            }
                            if (param2.length() == 0) {
                                showAlertDialog(position);
                                return;
                            }
                            if (device.sendtype == 0)// sms
                                sendCommand(null, listCommand.get(position) + param1 + "," + param2);
                            else {
                                sendCommand(
                                        httpCommand.get(listCommand.get(position)), param1
                                                + "-" + param2);
                            }
                        }
                    });
            builder2.create();
            builder2.show();
        } else if (command.equals("t") && device.sendtype == 0) {
            // SMS only: padLeft zero-pads both the interval and the count to three digits, so 30
            // seconds and 5 times give "t030s005n".
            LinearLayout Layout = new LinearLayout(this);
            Layout.setOrientation(LinearLayout.VERTICAL);
            final EditText alertText1 = new EditText(this);
            final EditText alertText2 = new EditText(this);
            alertText1.setHint(R.string.Positioning_interval_seconds);
            alertText1.setFocusable(true);
            alertText2.setHint(R.string.Positioning_times_times);
            alertText2.setFocusable(true);
            Layout.addView(alertText1);
            Layout.addView(alertText2);
            AlertDialog.Builder builder2 = new AlertDialog.Builder(SMSDeviceCommand.this);
            builder2.setTitle(dictCommand.get(listCommand.get(position))).setView(Layout)
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String param1 = alertText1.getText().toString();
                            String param2 = alertText2.getText().toString();
                            if (param1.length() == 0) {
                                showAlertDialog(position);
                                return;
                            }
                            if (param2.length() == 0) {
                                showAlertDialog(position);
                                return;
                            }
                            sendCommand(null, listCommand.get(position) + padLeft(param1, 3) + "s" + padLeft(param2, 3) + "n");
                        }
                    });
            builder2.create();
            builder2.show();
        } else if (command.equals("DOMAIN") && device.sendtype == 0) {
            // SMS only: the text is "DOMAIN=" plus host, a colon and port. For example, host h and
            // port 9000 give "DOMAIN=h:9000".
            LinearLayout Layout = new LinearLayout(this);
            Layout.setOrientation(LinearLayout.VERTICAL);
            final EditText alertText1 = new EditText(this);
            final EditText alertText2 = new EditText(this);
            alertText1.setHint(R.string.IP_or_Domain);
            alertText1.setFocusable(true);
            alertText2.setHint(R.string.Port);
            alertText2.setFocusable(true);
            Layout.addView(alertText1);
            Layout.addView(alertText2);
            AlertDialog.Builder builder2 = new AlertDialog.Builder(SMSDeviceCommand.this);
            builder2.setTitle(dictCommand.get(listCommand.get(position))).setView(Layout)
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String param1 = alertText1.getText().toString();
                            String param2 = alertText2.getText().toString();
                            if (param1.length() == 0) {
                                showAlertDialog(position);
                                return;
                            }
                            if (param2.length() == 0) {
                                showAlertDialog(position);
                                return;
                            }
                            sendCommand(null, listCommand.get(position) + "=" + param1 + ":" + param2);
                        }
                    });
            builder2.create();
            builder2.show();
        }else if (command.equals("adm%@,") && device.sendtype != 1) {
            // Over SMS, only the password is asked for and the text is "adm" plus the password
            // plus a comma. Over HTTP this key reaches the generic dialog, which sends S7101 with
            // an empty parameter.
            final EditText alertText = new EditText(this);
            alertText.setHint(R.string.Device_Password);
            alertText.setFocusable(true);
            AlertDialog.Builder builder = new AlertDialog.Builder(SMSDeviceCommand.this);
            builder.setTitle(dictCommand.get(listCommand.get(position))).setView(alertText)
                    .setNegativeButton(getString(R.string.cancel), null)
                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String param = alertText.getText().toString();
                            if (param.length() == 0) {
                                showAlertDialog(position);
                                return;
                            }
                            sendCommand(null, "adm" + param + ",");
                        }
                    });
            builder.create();
            builder.show();
        } else if (command.equals("555") || command.equals("666")|| command.equals("format")) {

            // These three keys require the app login password before sending. A stored SMS
            // password is compared when one is set; otherwise a built-in default string is
            // compared. A mismatch simply reopens the dialog without any message.
            final EditText alertText = new EditText(this);
            alertText.setHint(R.string.Login_Password);
            alertText.setFocusable(true);

            AlertDialog.Builder builder = new AlertDialog.Builder(SMSDeviceCommand.this);
            builder.setTitle(dictCommand.get(listCommand.get(position))).setView(alertText)
                    .setNegativeButton(getString(R.string.cancel), null)
                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String param = alertText.getText().toString();
                            if (param.length() == 0) {
                                showAlertDialog(position);
                                return;
                            }
                            String smsPass = AppData.GetInstance(SMSDeviceCommand.this).getSMSPass();
                            boolean passOk = (smsPass != null && smsPass.length() != 0)
                                    ? param.equals(smsPass)
                                    : param.equals("123456");
                            if (passOk) {
                                // Over SMS the key itself is the text. Over HTTP the mapped code
                                // (S201, S200 or S7113) is sent with an empty parameter.
                                if (device.sendtype == 0)// sms
                                    sendCommand(null, listCommand.get(position));
                                else {
                                    sendCommand(httpCommand.get(listCommand.get(position)), "");
                                }
                            } else {
                                showAlertDialog(position);
                            }
                        }
                    });
            builder.create();
            builder.show();
        } else if (command.equals("tim")) {
            // Over SMS the raw value is appended to the key, so 5 gives "tim5". Over HTTP, S7108
            // is sent with "5".
            final EditText alertText = new EditText(this);
            alertText.setHint(R.string.Time_1_30_minute);
            alertText.setFocusable(true);

            AlertDialog.Builder builder = new AlertDialog.Builder(SMSDeviceCommand.this);
            builder.setTitle(dictCommand.get(listCommand.get(position))).setView(alertText)
                    .setNegativeButton(getString(R.string.cancel), null)
                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String param = alertText.getText().toString();
                            if (param.length() == 0) {
                                showAlertDialog(position);
                                return;
                            }

                            if (device.sendtype == 0)// sms
                                sendCommand(null, listCommand.get(position) + param);
                            else {
                                sendCommand(httpCommand.get(listCommand.get(position)), param);
                            }
                        }
                    });
            builder.create();
            builder.show();
        } else if (command.equals("move")) {
            // Over SMS the distance is appended as typed, so 300 gives "move300". Over HTTP, S7110
            // is sent with "300".
            final EditText alertText = new EditText(this);
            alertText.setHint(R.string.Move_Distancem);
            alertText.setFocusable(true);

            AlertDialog.Builder builder = new AlertDialog.Builder(SMSDeviceCommand.this);
            builder.setTitle(dictCommand.get(listCommand.get(position))).setView(alertText)
                    .setNegativeButton(getString(R.string.cancel), null)
                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String param = alertText.getText().toString();
                            if (param.length() == 0) {
                                showAlertDialog(position);
                                return;
                            }

                            if (device.sendtype == 0)// sms
                                sendCommand(null, listCommand.get(position) + param);
                            else {
                                sendCommand(httpCommand.get(listCommand.get(position)), param);
                            }
                        }
                    });
            builder.create();
            builder.show();
        } else if (command.equals("sos%@")) {

            // The list index is the parameter. Choosing the third entry sends "sos2" over SMS, or
            // S7109SOS with "2" over HTTP. No confirm button is involved.
            AlertDialog.Builder builder = new AlertDialog.Builder(SMSDeviceCommand.this);
            builder.setTitle(dictCommand.get(listCommand.get(position))).setItems(sosList, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (device.sendtype == 0)// sms
                        sendCommand(null, "sos" + String.valueOf(which));
                    else {
                        sendCommand(httpCommand.get(listCommand.get(position)), String.valueOf(which));
                    }
                }
            }).setNegativeButton(getString(R.string.cancel), null);
            builder.create();
            builder.show();
        } else if (command.equals("spd")) {
            // Over SMS the speed is padded to three digits, so 80 gives "spd080" while 120 stays
            // "spd120". Over HTTP, S7111 is sent with the unpadded "80".
            final EditText alertText = new EditText(this);
            alertText.setHint(R.string.Speedkmh);
            alertText.setFocusable(true);

            AlertDialog.Builder builder = new AlertDialog.Builder(SMSDeviceCommand.this);
            builder.setTitle(dictCommand.get(listCommand.get(position))).setView(alertText)
                    .setNegativeButton(getString(R.string.cancel), null)
                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String param = alertText.getText().toString();
                            if (param.length() == 0) {
                                showAlertDialog(position);
                                return;
                            }

                            if (device.sendtype == 0)// sms
                                sendCommand(null, listCommand.get(position) + padLeft(param, 3));
                            else {
                                sendCommand(httpCommand.get(listCommand.get(position)), param);
                            }
                        }
                    });
            builder.create();
            builder.show();
        } else if (command.equals("gprs")) {
            // Index 0 or 1 of modelList is the parameter, for example "gprs1" over SMS or S7112
            // with "1" over HTTP.
            AlertDialog.Builder builder = new AlertDialog.Builder(SMSDeviceCommand.this);
            builder.setTitle(dictCommand.get(listCommand.get(position))).setItems(modelList, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (device.sendtype == 0)// sms
                        sendCommand(null, "gprs" + String.valueOf(which));
                    else {
                        sendCommand(httpCommand.get(listCommand.get(position)), String.valueOf(which));
                    }
                }
            }).setNegativeButton(getString(R.string.cancel), null);
            builder.create();
            builder.show();
        } else if (command.equals("LAG")) {
            // The index is shifted up by one before sending, so the first entry sends "LAG1" over
            // SMS or "1" with S7114 over HTTP.
            AlertDialog.Builder builder = new AlertDialog.Builder(SMSDeviceCommand.this);
            builder.setTitle(dictCommand.get(listCommand.get(position))).setItems(languageList, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (device.sendtype == 0)// sms
                        sendCommand(null, "LAG" + String.valueOf(which + 1));
                    else {
                        sendCommand(httpCommand.get(listCommand.get(position)), String.valueOf(which + 1));
                    }
                }
            }).setNegativeButton(getString(R.string.cancel), null);
            builder.create();
            builder.show();
        } else if (command.equals("time")) {
            // Sends the offset string, not its index. Index 0 gives "time,-12" over SMS, or S7115
            // with "-12" over HTTP.
            AlertDialog.Builder builder = new AlertDialog.Builder(SMSDeviceCommand.this);
            builder.setTitle(dictCommand.get(listCommand.get(position))).setItems(timeZoneList, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (device.sendtype == 0)// sms
                        sendCommand(null, "time," + timeZoneList[which]);
                    else {
                        sendCommand(httpCommand.get(listCommand.get(position)), timeZoneList[which]);
                    }
                }
            }).setNegativeButton(getString(R.string.cancel), null);
            builder.create();
            builder.show();
        } else if(command.equals( "almcall"))
        {
            // Over SMS the count follows the key directly, so 3 gives "almcall3". Over HTTP, the
            // code mapped to "almcall" is sent with "3".
            final EditText alertText = new EditText(this);
            alertText.setHint(R.string.Call_Times);
            alertText.setFocusable(true);

            AlertDialog.Builder builder = new AlertDialog.Builder(SMSDeviceCommand.this);
            builder.setTitle(dictCommand.get(listCommand.get(position))).setView(alertText)
                    . setNegativeButton(getString(R.string.cancel), null)
                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String param = alertText.getText().toString();
                            if (param.length() == 0) {
                                showAlertDialog(position);
                                return;
                            }

                            if (device.sendtype == 0)// sms
                                sendCommand(null, listCommand.get(position)+ param);
                            else {
                                sendCommand(httpCommand.get(listCommand.get(position)), param);
                            }
                        }
                    });
            builder.create();
            builder.show();
        }else if (command.equals("acclt")) {
            // Over SMS a comma separates the key and the value, so 60 gives "acclt,60". Over HTTP,
            // S7120 is sent with "60".
            final EditText alertText = new EditText(this);
            alertText.setHint(R.string.Time0_3600seconds);
            alertText.setFocusable(true);

            AlertDialog.Builder builder = new AlertDialog.Builder(SMSDeviceCommand.this);
            builder.setTitle(dictCommand.get(listCommand.get(position))).setView(alertText)
                    .setNegativeButton(getString(R.string.cancel), null)
                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String param = alertText.getText().toString();
                            if (param.length() == 0) {
                                showAlertDialog(position);
                                return;
                            }

                            if (device.sendtype == 0)// sms
                                sendCommand(null, listCommand.get(position)+ "," + param);
                            else {
                                sendCommand(httpCommand.get(listCommand.get(position)), param);
                            }
                        }
                    });
            builder.create();
            builder.show();
        }
        else if (command.equals("accrt")) {
            // Same pattern as acclt: "accrt,60" over SMS, or S7121 with "60" over HTTP.
            final EditText alertText = new EditText(this);
            alertText.setHint(R.string.Time0_3600seconds);
            alertText.setFocusable(true);

            AlertDialog.Builder builder = new AlertDialog.Builder(SMSDeviceCommand.this);
            builder.setTitle(dictCommand.get(listCommand.get(position))).setView(alertText)
                    .setNegativeButton(getString(R.string.cancel), null)
                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String param = alertText.getText().toString();
                            if (param.length() == 0) {
                                showAlertDialog(position);
                                return;
                            }

                            if (device.sendtype == 0)// sms
                                sendCommand(null, listCommand.get(position) + "," + param);
                            else {
                                sendCommand(httpCommand.get(listCommand.get(position)), param);
                            }
                        }
                    });
            builder.create();
            builder.show();
        }
        else if (command.equals("run")) {
            // Over SMS, 30 gives "run,30". Over HTTP, S7122 is sent with "30". For device type 1
            // the dialog title uses the label that onCreate replaced.
            final EditText alertText = new EditText(this);
            alertText.setHint(R.string.Time0_3600seconds);
            alertText.setFocusable(true);

            AlertDialog.Builder builder = new AlertDialog.Builder(SMSDeviceCommand.this);
            builder.setTitle(dictCommand.get(listCommand.get(position))).setView(alertText)
                    .setNegativeButton(getString(R.string.cancel), null)
                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String param = alertText.getText().toString();
                            if (param.length() == 0) {
                                showAlertDialog(position);
                                return;
                            }
                            if (device.sendtype == 0)// sms
                                sendCommand(null, listCommand.get(position) + "," + param);
                            else {
                                sendCommand(httpCommand.get(listCommand.get(position)), param);
                            }
                        }
                    });
            builder.create();
            builder.show();
        }
        else if (command.equals("stop")) {

            // Over SMS, 30 gives "stop,30". Over HTTP, S7123 is sent with "30".
            final EditText alertText = new EditText(this);
            alertText.setHint(R.string.Time0_3600seconds);
            alertText.setFocusable(true);

            AlertDialog.Builder builder = new AlertDialog.Builder(SMSDeviceCommand.this);
            builder.setTitle(dictCommand.get(listCommand.get(position))).setView(alertText)
                    .setNegativeButton(getString(R.string.cancel), null)
                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String param = alertText.getText().toString();
                            if (param.length() == 0) {
                                showAlertDialog(position);
                                return;
                            }
                            if (device.sendtype == 0)// sms
                                sendCommand(null, listCommand.get(position) + "," + param);
                            else {
                                sendCommand(httpCommand.get(listCommand.get(position)), param);
                            }
                        }
                    });
            builder.create();
            builder.show();

        }else if (command.equals("SLP,")) {
            // The SMS text is "sleep" plus the password plus " off", not the key, so "1111" gives
            // "sleep1111 off". Over HTTP, S7116 is sent with just the password.
            final EditText alertText = new EditText(this);
            alertText.setHint(R.string.Device_Password);
            alertText.setFocusable(true);

            AlertDialog.Builder builder = new AlertDialog.Builder(SMSDeviceCommand.this);
            builder.setTitle(dictCommand.get(listCommand.get(position))).setView(alertText)
                    .setNegativeButton(getString(R.string.cancel), null)
                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String param = alertText.getText().toString();
                            if (param.length() == 0) {
                                showAlertDialog(position);
                                return;
                            }

                            if (device.sendtype == 0)// sms
                                sendCommand(null, "sleep" + param + " off");
                            else {
                                sendCommand(httpCommand.get(listCommand.get(position)), param);
                            }
                        }
                    });
            builder.create();
            builder.show();
        }
        else if (command.equals("DC")||command.equals("DO"))
        {
        	// Both keys pass a null HTTP code and build the text from the key followed by the
        	// password, for example "DO1111". sendtype is not tested here.
        	final EditText alertText = new EditText(this);
            alertText.setHint(R.string.Device_Password);
            alertText.setFocusable(true);

            AlertDialog.Builder builder = new AlertDialog.Builder(SMSDeviceCommand.this);
            builder.setTitle(dictCommand.get(listCommand.get(position))).setView(alertText)
                    .setNegativeButton(getString(R.string.cancel), null)
                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String param = alertText.getText().toString();
                            if (param.length() == 0) {
                                showAlertDialog(position);
                                return;
                            }
                            sendCommand(null, listCommand.get(position) + param );
                        }
                    });
            builder.create();
            builder.show();
        }else if (command.equals("apn")) {
            // The APN name is required. When user and password are both empty, only "apn,name" is
            // sent. Otherwise all three values go in order, and a single empty one leaves an empty
            // slot, as in "apn,name,,pw".
            LinearLayout Layout = new LinearLayout(this);
            Layout.setOrientation(LinearLayout.VERTICAL);
            final EditText alertText1 = new EditText(this);
            final EditText alertText2 = new EditText(this);
            final EditText alertText3 = new EditText(this);
            alertText1.setHint(R.string.Apn);
            alertText1.setFocusable(true);
            alertText2.setHint(R.string.Username);
            alertText2.setFocusable(true);
            alertText3.setHint(R.string.password);
            alertText3.setFocusable(true);
            Layout.addView(alertText1);
            Layout.addView(alertText2);
            Layout.addView(alertText3);
            AlertDialog.Builder builder2 = new AlertDialog.Builder(SMSDeviceCommand.this);
            builder2.setTitle(dictCommand.get(listCommand.get(position))).setView(Layout)
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String param1 = alertText1.getText().toString();
                            String param2 = alertText2.getText().toString();
                            String param3= alertText3.getText().toString();
                            if (param1.length() == 0) {
                                showAlertDialog(position);
                                return;
                            }
                            if (param2.length() == 0 && param3.length() == 0) {

                                sendCommand(null, listCommand.get(position) + "," + param1);
                            }else{
                            	sendCommand(null, listCommand.get(position) + "," + param1 + "," + param2 + "," + param3);
                            }
                        }
                    });
            builder2.create();
            builder2.show();
        }
        else if (command.equals("SLP")) {
            // Three inputs: a password, a mode spinner whose index 0 is the unselected prompt, and
            // an interval. The spinner sits between the two text fields.
            LinearLayout Layout = new LinearLayout(this);
            Layout.setOrientation(LinearLayout.VERTICAL);
            final EditText alertText1 = new EditText(this);
            final EditText alertText2 = new EditText(this);
            final Spinner spinner = new Spinner(this);//set mode
            alertText1.setHint(R.string.password);
            alertText1.setFocusable(true);
            alertText2.setHint(R.string.Sleep_interval_minutes_hour);
            alertText2.setFocusable(true);


            ArrayAdapter<String> adapter;
            // Device type 2 offers only the vibration mode, so its spinner has two entries and
            // index 1 means shock. Other types put time at index 1 and shock at index 2.
            if (device.devicetype == 2) {
                String[] mys = {this.getResources().getString(R.string.Sleep_Mode_Select), this.getResources().getString(R.string.Sleep_Model_Vibration)};
                adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mys);
            } else {
                String[] mys = {this.getResources().getString(R.string.Sleep_Mode_Select), this.getResources().getString(R.string.Sleep_Model_Time), this.getResources().getString(R.string.Sleep_Model_Vibration)};
                adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mys);
            }
            spinner.setAdapter(adapter);


            Layout.addView(alertText1);
            Layout.addView(spinner); // add spinner
            Layout.addView(alertText2);

            AlertDialog.Builder builder2 = new AlertDialog.Builder(SMSDeviceCommand.this);
            builder2.setTitle(dictCommand.get(listCommand.get(position))).setView(Layout)
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String param1 = alertText1.getText().toString();
                            String param2 = alertText2.getText().toString();
                            String mystr = "";
                            // A missing password or the prompt entry reopens the dialog. This
                            // check is also what makes the switch default unreachable through
                            // normal selection.
                            if (param1.length() == 0 || spinner.getSelectedItemPosition() == 0) {
                                showAlertDialog(position);
                                return;
                            }
                            // An empty interval falls back to 5.
                            if (param2.length() == 0) param2 = "5";
                            if (device.devicetype != 2) {
                                switch (spinner.getSelectedItemPosition()) {
                                    case 1:
                                        mystr = "time";
                                        break;
                                    case 2:
                                        mystr = "shock";
                                        break;
                                    default:
                                        return;
                                }
                            } else {
                                mystr = "shock";
                            }


                            // With password "1111", time mode and interval 5, SMS sends "sleep1111
                            // time5". HTTP sends S7116 with "1111-time-5".
                            if (device.sendtype == 0)//sms
                                sendCommand(null, "sleep" + param1 + " " + mystr + param2);
                            else {
                                sendCommand(
                                        httpCommand.get(listCommand.get(position)), param1
                                                + "-" + mystr + "-" + param2);
                            }
                        }
                    });
            builder2.create();
            builder2.show();
        }
        else if(command.equals("stockade")) {
            // All four coordinates are required. Over SMS the text is "stockade
            // lat1,lng1;lat2,lng2". Over HTTP, S21 is sent with the four values joined by "-".
            LinearLayout Layout = new LinearLayout(this);
            Layout.setOrientation(LinearLayout.VERTICAL);
            final EditText alertText1 = new EditText(this);
            final EditText alertText2 = new EditText(this);
            final EditText alertText3 = new EditText(this);
            final EditText alertText4 = new EditText(this);
            alertText1.setHint(R.string.Lat_1);
            alertText1.setFocusable(true);
            alertText2.setHint(R.string.Lng_1);
            alertText2.setFocusable(true);
            alertText3.setHint(R.string.Lat_2);
            alertText3.setFocusable(true);
            alertText4.setHint(R.string.Lng_2);
            alertText4.setFocusable(true);
            Layout.addView(alertText1);
            Layout.addView(alertText2);
            Layout.addView(alertText3);
            Layout.addView(alertText4);

            AlertDialog.Builder builder2 = new AlertDialog.Builder(SMSDeviceCommand.this);
            builder2.setTitle(dictCommand.get(listCommand.get(position))).setView(Layout)
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String param1 = alertText1.getText().toString();
                            String param2 = alertText2.getText().toString();
                            String param3 = alertText3.getText().toString();
                            String param4 = alertText4.getText().toString();
                            if (param1.length() == 0 || param2.length() == 0 || param3.length() == 0 || param4.length() == 0) {
                                showAlertDialog(position);
                                return;
                            }
                            if (device.sendtype == 0)//sms
                                sendCommand(null, "stockade " + param1 + "," + param2 + ";" + param3 + "," + param4);
                            else {
                                sendCommand(
                                        httpCommand.get(listCommand.get(position)), param1
                                                + "-" + param2 + "-" + param3 + "-" + param4);
                            }
                        }
                    });
            builder2.create();
            builder2.show();
        }else if(command.equals("vib"))	{
            // Spinner index 0 to 3 is the alarm mode and the text field is the sensitivity. Mode 2
            // with sensitivity 5 gives "vib2,5" over SMS, or S7109 with "2-5" over HTTP.
            LinearLayout Layout = new LinearLayout(this);
            Layout.setOrientation(LinearLayout.VERTICAL);
            final EditText alertText1 = new EditText(this);
            final Spinner spinner1 = new Spinner(this);//set mode
            alertText1.setHint(R.string.Vibration_Sensitivity_1_9_9_the_most_sensitive);
            alertText1.setFocusable(true);
            String[] mys = {this.getResources().getString(R.string.Close), this.getResources().getString(R.string.SMS), this.getResources().getString(R.string.Call), this.getResources().getString(R.string.First_SMS_and_then_call)};
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mys);
            spinner1.setAdapter(adapter);
            Layout.addView(spinner1);
            Layout.addView(alertText1);
            AlertDialog.Builder builder2 = new AlertDialog.Builder(SMSDeviceCommand.this);
            builder2.setTitle(dictCommand.get(listCommand.get(position))).setView(Layout)
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String param1 = alertText1.getText().toString();

                            if ( param1.length() == 0) {
                                showAlertDialog(position);
                                return;
                            }
                            if (device.sendtype == 0)// sms
                                sendCommand(null, "vib" + String.valueOf(spinner1.getSelectedItemPosition()) + "," + param1 );
                            else {
                                sendCommand(
                                        httpCommand.get(listCommand.get(position)), String.valueOf(spinner1.getSelectedItemPosition())
                                                + "-" + param1);
                            }
                        }
                    });
            builder2.create();
            builder2.show();
        } else if (command.equals("gpswh")) {
        	// Asks for minutes in the range 5 to 360, using a phone-style keypad.
        	LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            final EditText alertText = new EditText(this);
            alertText.setHint(R.string.time_5_360_minute);
            alertText.setFocusable(true);
            alertText.setInputType(InputType.TYPE_CLASS_PHONE);
            layout.addView(alertText);
            AlertDialog.Builder builder2 = new AlertDialog.Builder(SMSDeviceCommand.this);
            builder2.setTitle(dictCommand.get(listCommand.get(position))).setView(layout)
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String param = alertText.getText().toString();
                            if (param.length() == 0) {
                                showAlertDialog(position);
                                return;
                            }
                            
                            // The regex allows at most nine digits, so Integer.valueOf cannot
                            // overflow. Any other input becomes 0, fails the range test, shows a
                            // toast and sends nothing.
                            int tmpTime = param.matches("\\d{1,9}") ? Integer.valueOf(param) : 0;
                            if (tmpTime<5 || tmpTime>360) {
                            	Toast.makeText(SMSDeviceCommand.this, R.string.exceed_limit, Toast.LENGTH_SHORT).show();
                                return;
							}
                            if (device.sendtype == 0)// sms
            					{
                            		// SMS pads the typed text by hand: 7 gives "dw007", 45 gives
                            		// "dw045", and 360 stays "dw360". Padding applies to the text
                            		// as typed, so "07" becomes "dw0007". HTTP sends the unpadded
                            		// value.
                            		if (tmpTime<10) {
    									param = "00"+param;
    								}else if (tmpTime<100) {
    									param = "0"+param;
    								}
                            		sendCommand(null, "dw"+param);
            					}
                            else {
                                sendCommand(
                                        httpCommand.get(listCommand.get(position)), param);
                            }
                        }
                    });
            builder2.create();
            builder2.show();
        }else if(command.equals("gpson")) {
        	// No inputs, only confirm. SMS sends a fixed text. HTTP sends 330S712 with a null
        	// parameter.
        	LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            AlertDialog.Builder builder2 = new AlertDialog.Builder(SMSDeviceCommand.this);
            builder2.setTitle(dictCommand.get(listCommand.get(position))).setView(layout)
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
							if (device.sendtype == 0)// sms
								sendCommand(null,"dw999");
							else {
								sendCommand(httpCommand.get(listCommand.get(position)),null);
							}
                        }
                    });
            builder2.create();
            builder2.show();
        }else if(command.equals("gpsoff")) {
        	// Same form as gpson. SMS sends a fixed text that is also the prefix of the uploadi
        	// and timingup texts. HTTP sends 330S713 with a null parameter.
        	LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            AlertDialog.Builder builder2 = new AlertDialog.Builder(SMSDeviceCommand.this);
            builder2.setTitle(dictCommand.get(listCommand.get(position))).setView(layout)
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
							if (device.sendtype == 0)// sms
								sendCommand(null,"dw005");
							else {
								sendCommand(httpCommand.get(listCommand.get(position)),null);
							}
                        }
                    });
            builder2.create();
            builder2.show();
        } else if (command.equals("uploadi")) {
        	// Hours must be 2 to 48, checked the same way as in gpswh.
        	LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            final EditText alertText = new EditText(this);
            alertText.setHint(R.string.time_2_48_hour);
            alertText.setFocusable(true);
            layout.addView(alertText);
            AlertDialog.Builder builder2 = new AlertDialog.Builder(SMSDeviceCommand.this);
            builder2.setTitle(dictCommand.get(listCommand.get(position))).setView(layout)
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String param = alertText.getText().toString();
                            if (param.length() == 0) {
                                showAlertDialog(position);
                                return;
                            }
                            
                            int tmpTime = param.matches("\\d{1,9}") ? Integer.valueOf(param) : 0;
                            if (tmpTime<2 || tmpTime>48) {
                            	Toast.makeText(SMSDeviceCommand.this, R.string.exceed_limit, Toast.LENGTH_SHORT).show();
                                return;
							}
                            if (device.sendtype == 0)// sms
            					{
                            		// Values below 10 get one leading zero after a fixed prefix,
                            		// so 5 gives "dw005,05" and 24 gives "dw005,24". HTTP sends
                            		// 330S714 with "5".
                            		if (tmpTime<10) {
    									param = "0"+param;
    								}
                            		sendCommand(null, "dw005"+","+param);
            					}
                            else {
                                sendCommand(
                                        httpCommand.get(listCommand.get(position)), param);
                            }
                        }
                    });
            builder2.create();
            builder2.show();
        }else if(command.equals("timingup")) {
        	// Builds a form with an hours row (2 to 24) and a row holding a 24-hour TimePicker for
        	// the start time.
        	LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            // upload interval row
            LinearLayout layout1 = new LinearLayout(this);
            layout1.setOrientation(LinearLayout.HORIZONTAL);
            final TextView uploadTv = new TextView(this);
            uploadTv.setText(getResources().getString(R.string.upload_interval)+":");
            uploadTv.setTextColor(Color.rgb(255, 255, 255));
            
            final EditText uploadET = new EditText(this);
            uploadET.setHint(R.string.time_2_24_hour);
            uploadET.setFocusable(true);
            uploadET.setInputType(InputType.TYPE_CLASS_PHONE);
            
            layout1.addView(uploadTv);
            layout1.addView(uploadET);
            // start time row
            LinearLayout layout2 = new LinearLayout(this);
            layout2.setOrientation(LinearLayout.HORIZONTAL);
            TextView beginTv = new TextView(this);
            beginTv.setText(getResources().getString(R.string.begin)+":");
            beginTv.setTextColor(Color.rgb(255, 255, 255));
            final  TimePicker timePicker = new TimePicker(this);
            timePicker.setIs24HourView(true);
            // mDate is reset every time this dialog opens. The listener only overwrites hour and
            // minute, so if the picker is never touched the values sent are the current hour and
            // minute.
            mDate = Calendar.getInstance();
			mDate.add(Calendar.DAY_OF_YEAR, 1);
			timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
				
				@Override
				public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
					mDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
					mDate.set(Calendar.MINUTE, minute);
				}
			});
			layout2.addView(beginTv);
			layout2.addView(timePicker);
			layout2.setGravity(Gravity.CENTER_VERTICAL);
			
            layout.addView(layout1);
            layout.addView(layout2);
            AlertDialog.Builder builder2 = new AlertDialog.Builder(SMSDeviceCommand.this);
            builder2.setTitle(dictCommand.get(listCommand.get(position))).setView(layout)
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String param = uploadET.getText().toString();
                            if (param.length() == 0) {
                                showAlertDialog(position);
                                return;
                            }
                            
                            int tmpTime = param.matches("\\d{1,9}") ? Integer.valueOf(param) : 0;
                            if (tmpTime<2 || tmpTime>24) {
                            	Toast.makeText(SMSDeviceCommand.this, R.string.exceed_limit, Toast.LENGTH_SHORT).show();
                                return;
							}
                            // Hour and minute are zero-padded to two digits, so 7:05 gives "0705".
                            // For 3 hours, SMS sends "dw005,03,0705" and HTTP sends 330S715 with
                            // "3-07:05".
                            String hour = String.valueOf(mDate.get(Calendar.HOUR_OF_DAY));
							String min = String.valueOf(mDate.get(Calendar.MINUTE));
							if (hour.length()==1) {
								hour = "0"+hour;
							}
							if (min.length()==1) {
								min = "0"+min;
							}
                            if (device.sendtype == 0)// sms
            					{
                            		if (tmpTime<10) {
    									param = "0"+param;
    								}
                            		sendCommand(null, "dw005"+","+param+","+hour+min);
            					}
                            else {
                                sendCommand(
                                        httpCommand.get(listCommand.get(position)),param+"-"+hour + ":" + min);
                            }
                        }
                    });
            builder2.create();
            builder2.show();
        }else if(command.equals("adm_TK")){
			// Start of the type 5 dialogs. Each asks for the device password and passes a null
			// HTTP code with SMS-style text. Here the text is "Admin" plus password, a space and
			// phone, for example "Admin1111 12345".
			LinearLayout Layout = new LinearLayout(this);
			Layout.setOrientation(LinearLayout.VERTICAL);
			final EditText alertText1 = new EditText(this);
			final EditText alertText2 = new EditText(this);
			alertText1.setHint(R.string.Device_Password);
			alertText1.setFocusable(true);
			alertText2.setHint(R.string.Phone_Number);
			alertText2.setFocusable(true);
			Layout.addView(alertText1);
			Layout.addView(alertText2);
			AlertDialog.Builder builder2 = new AlertDialog.Builder(SMSDeviceCommand.this);
			builder2.setTitle(dictCommand.get(listCommand.get(position))).setView(Layout)
					.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String param1 = alertText1.getText().toString();
							String param2 = alertText2.getText().toString();
							if (param1.length() == 0) {
								showAlertDialog(position);
								return;
							}
							if (param2.length() == 0) {
								showAlertDialog(position);
								return;
							}
							sendCommand(null, "Admin" + param1 + " " + param2);
						}
					});
			builder2.create();
			builder2.show();
        }
		else if(command.equals("adm_TK")){
			LinearLayout Layout = new LinearLayout(this);
			Layout.setOrientation(LinearLayout.VERTICAL);
			final EditText alertText1 = new EditText(this);
			final EditText alertText2 = new EditText(this);
			alertText1.setHint(R.string.Device_Password);
			alertText1.setFocusable(true);
			alertText2.setHint(R.string.Phone_Number);
			alertText2.setFocusable(true);
			Layout.addView(alertText1);
			Layout.addView(alertText2);
			AlertDialog.Builder builder2 = new AlertDialog.Builder(SMSDeviceCommand.this);
			builder2.setTitle(dictCommand.get(listCommand.get(position))).setView(Layout)
					.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String param1 = alertText1.getText().toString();
							String param2 = alertText2.getText().toString();
							if (param1.length() == 0) {
								showAlertDialog(position);
								return;
							}
							if (param2.length() == 0) {
								showAlertDialog(position);
								return;
							}
							sendCommand(null, "admin" + param1 + " " + param2);
						}
					});
			builder2.create();
			builder2.show();
        }
		else if(command.equals("admDe_TK")){
			// The text is "noadmin" followed by the password.
			LinearLayout Layout = new LinearLayout(this);
			Layout.setOrientation(LinearLayout.VERTICAL);
			final EditText alertText1 = new EditText(this);
			alertText1.setHint(R.string.Device_Password);
			alertText1.setFocusable(true);
			Layout.addView(alertText1);
			AlertDialog.Builder builder2 = new AlertDialog.Builder(SMSDeviceCommand.this);
			builder2.setTitle(dictCommand.get(listCommand.get(position))).setView(Layout)
					.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String param1 = alertText1.getText().toString();
							if (param1.length() == 0) {
								showAlertDialog(position);
								return;
							}
							sendCommand(null, "noadmin" + param1);
						}
					});
			builder2.create();
			builder2.show();
        }
		else if(command.equals("sos_TK")) {
			// The text is "SOS" plus password, a space and phone, for example "SOS1111 12345".
			LinearLayout Layout = new LinearLayout(this);
			Layout.setOrientation(LinearLayout.VERTICAL);
			final EditText alertText1 = new EditText(this);
			final EditText alertText2 = new EditText(this);
			alertText1.setHint(R.string.Device_Password);
			alertText1.setFocusable(true);
			alertText2.setHint(R.string.Phone_Number);
			alertText2.setFocusable(true);
			Layout.addView(alertText1);
			Layout.addView(alertText2);
			AlertDialog.Builder builder2 = new AlertDialog.Builder(SMSDeviceCommand.this);
			builder2.setTitle(dictCommand.get(listCommand.get(position))).setView(Layout)
					.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String param1 = alertText1.getText().toString();
							String param2 = alertText2.getText().toString();
							if (param1.length() == 0) {
								showAlertDialog(position);
								return;
							}
							if (param2.length() == 0) {
								showAlertDialog(position);
								return;
							}
							sendCommand(null, "SOS" + param1 + " " + param2);
						}
					});
			builder2.create();
			builder2.show();
        }
		else if(command.equals("sosDe_TK")) {
			// The text is "nosos" followed by the password.
			LinearLayout Layout = new LinearLayout(this);
			Layout.setOrientation(LinearLayout.VERTICAL);
			final EditText alertText1 = new EditText(this);
			alertText1.setHint(R.string.Device_Password);
			alertText1.setFocusable(true);
			Layout.addView(alertText1);
			AlertDialog.Builder builder2 = new AlertDialog.Builder(SMSDeviceCommand.this);
			builder2.setTitle(dictCommand.get(listCommand.get(position))).setView(Layout)
					.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String param1 = alertText1.getText().toString();
							if (param1.length() == 0) {
								showAlertDialog(position);
								return;
							}
							sendCommand(null, "nosos" + param1);
						}
					});
			builder2.create();
			builder2.show();
        }
		else if(command.equals("SMS_location")) {
			// The password sits between "G" and "#", so "1111" gives "G1111#".
			LinearLayout Layout = new LinearLayout(this);
			Layout.setOrientation(LinearLayout.VERTICAL);
			final EditText alertText1 = new EditText(this);
			alertText1.setHint(R.string.Device_Password);
			alertText1.setFocusable(true);
			Layout.addView(alertText1);
			AlertDialog.Builder builder2 = new AlertDialog.Builder(SMSDeviceCommand.this);
			builder2.setTitle(dictCommand.get(listCommand.get(position))).setView(Layout)
					.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String param1 = alertText1.getText().toString();
							if (param1.length() == 0) {
								showAlertDialog(position);
								return;
							}
							sendCommand(null, "G" + param1 + "#");
						}
					});
			builder2.create();
			builder2.show();
        }
		else if(command.equals("spd_TK")) {
			// The text is "Speed" plus password, a space and the speed, for example "Speed1111
			// 80". Here the speed is not padded.
			LinearLayout Layout = new LinearLayout(this);
			Layout.setOrientation(LinearLayout.VERTICAL);
			final EditText alertText1 = new EditText(this);
			final EditText alertText2 = new EditText(this);
			alertText1.setHint(R.string.Device_Password);
			alertText1.setFocusable(true);
			alertText2.setHint(R.string.Speedkmh);
			alertText2.setFocusable(true);
			Layout.addView(alertText1);
			Layout.addView(alertText2);
			AlertDialog.Builder builder2 = new AlertDialog.Builder(SMSDeviceCommand.this);
			builder2.setTitle(dictCommand.get(listCommand.get(position))).setView(Layout)
					.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String param1 = alertText1.getText().toString();
							String param2 = alertText2.getText().toString();
							if (param1.length() == 0) {
								showAlertDialog(position);
								return;
							}
							if (param2.length() == 0) {
								showAlertDialog(position);
								return;
							}
							sendCommand(null, "Speed" + param1 + " " + param2);
						}
					});
			builder2.create();
			builder2.show();
        }
		else if(command.equals("spd0_TK")) {
			// The text is "nospeed" followed by the password.
			LinearLayout Layout = new LinearLayout(this);
			Layout.setOrientation(LinearLayout.VERTICAL);
			final EditText alertText1 = new EditText(this);
			alertText1.setHint(R.string.Device_Password);
			alertText1.setFocusable(true);
			Layout.addView(alertText1);
			AlertDialog.Builder builder2 = new AlertDialog.Builder(SMSDeviceCommand.this);
			builder2.setTitle(dictCommand.get(listCommand.get(position))).setView(Layout)
					.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String param1 = alertText1.getText().toString();
							if (param1.length() == 0) {
								showAlertDialog(position);
								return;
							}
							sendCommand(null, "nospeed" + param1);
						}
					});
			builder2.create();
			builder2.show();
        }
		else if(command.equals("GPRS_close_TK")) {
			// The text is "nogprs" followed by the password.
			LinearLayout Layout = new LinearLayout(this);
			Layout.setOrientation(LinearLayout.VERTICAL);
			final EditText alertText1 = new EditText(this);
			alertText1.setHint(R.string.Device_Password);
			alertText1.setFocusable(true);
			Layout.addView(alertText1);
			AlertDialog.Builder builder2 = new AlertDialog.Builder(SMSDeviceCommand.this);
			builder2.setTitle(dictCommand.get(listCommand.get(position))).setView(Layout)
					.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String param1 = alertText1.getText().toString();
							if (param1.length() == 0) {
								showAlertDialog(position);
								return;
							}
							sendCommand(null, "nogprs" + param1);
						}
					});
			builder2.create();
			builder2.show();
        }
		else if(command.equals("GPRS_open_TK")) {
			// The text is "GPRS" followed by the password.
			LinearLayout Layout = new LinearLayout(this);
			Layout.setOrientation(LinearLayout.VERTICAL);
			final EditText alertText1 = new EditText(this);
			alertText1.setHint(R.string.Device_Password);
			alertText1.setFocusable(true);
			Layout.addView(alertText1);
			AlertDialog.Builder builder2 = new AlertDialog.Builder(SMSDeviceCommand.this);
			builder2.setTitle(dictCommand.get(listCommand.get(position))).setView(Layout)
					.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String param1 = alertText1.getText().toString();
							if (param1.length() == 0) {
								showAlertDialog(position);
								return;
							}
							sendCommand(null, "GPRS" + param1);
						}
					});
			builder2.create();
			builder2.show();
        }
		else if(command.equals("APN_TK")) {
			// The text is "apn" plus password, a space and the APN name.
			LinearLayout Layout = new LinearLayout(this);
			Layout.setOrientation(LinearLayout.VERTICAL);
			final EditText alertText1 = new EditText(this);
			final EditText alertText2 = new EditText(this);
			alertText1.setHint(R.string.Device_Password);
			alertText1.setFocusable(true);
			alertText2.setHint(R.string.APN_name);
			alertText2.setFocusable(true);
			Layout.addView(alertText1);
			Layout.addView(alertText2);
			AlertDialog.Builder builder2 = new AlertDialog.Builder(SMSDeviceCommand.this);
			builder2.setTitle(dictCommand.get(listCommand.get(position))).setView(Layout)
					.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String param1 = alertText1.getText().toString();
							String param2 = alertText2.getText().toString();
							if (param1.length() == 0) {
								showAlertDialog(position);
								return;
							}
							if (param2.length() == 0) {
								showAlertDialog(position);
								return;
							}
							sendCommand(null, "apn" + param1 + " " + param2);
						}
					});
			builder2.create();
			builder2.show();
        }
		else if(command.equals("APN_user_TK")) {
			// The text is "apnuser" plus password, a space and the user name.
			LinearLayout Layout = new LinearLayout(this);
			Layout.setOrientation(LinearLayout.VERTICAL);
			final EditText alertText1 = new EditText(this);
			final EditText alertText2 = new EditText(this);
			alertText1.setHint(R.string.Device_Password);
			alertText1.setFocusable(true);
			alertText2.setHint(R.string.APN_username);
			alertText2.setFocusable(true);
			Layout.addView(alertText1);
			Layout.addView(alertText2);
			AlertDialog.Builder builder2 = new AlertDialog.Builder(SMSDeviceCommand.this);
			builder2.setTitle(dictCommand.get(listCommand.get(position))).setView(Layout)
					.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String param1 = alertText1.getText().toString();
							String param2 = alertText2.getText().toString();
							if (param1.length() == 0) {
								showAlertDialog(position);
								return;
							}
							if (param2.length() == 0) {
								showAlertDialog(position);
								return;
							}
							sendCommand(null, "apnuser" + param1 + " " + param2);
						}
					});
			builder2.create();
			builder2.show();
        }
		else if(command.equals("APN_pwd_TK")) {
			// The text is "apnpasswd" plus password, a space and the APN password.
			LinearLayout Layout = new LinearLayout(this);
			Layout.setOrientation(LinearLayout.VERTICAL);
			final EditText alertText1 = new EditText(this);
			final EditText alertText2 = new EditText(this);
			alertText1.setHint(R.string.Device_Password);
			alertText1.setFocusable(true);
			alertText2.setHint(R.string.APN_pwd);
			alertText2.setFocusable(true);
			Layout.addView(alertText1);
			Layout.addView(alertText2);
			AlertDialog.Builder builder2 = new AlertDialog.Builder(SMSDeviceCommand.this);
			builder2.setTitle(dictCommand.get(listCommand.get(position))).setView(Layout)
					.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String param1 = alertText1.getText().toString();
							String param2 = alertText2.getText().toString();
							if (param1.length() == 0) {
								showAlertDialog(position);
								return;
							}
							if (param2.length() == 0) {
								showAlertDialog(position);
								return;
							}
							sendCommand(null, "apnpasswd" + param1 + " " + param2);
						}
					});
			builder2.create();
			builder2.show();
        }
		else if(command.equals("device_timezone_TK")) {
			// The zone is free text here, not a choice from timeZoneList. The text is "timezone"
			// plus password, a space and the zone.
			LinearLayout Layout = new LinearLayout(this);
			Layout.setOrientation(LinearLayout.VERTICAL);
			final EditText alertText1 = new EditText(this);
			final EditText alertText2 = new EditText(this);
			alertText1.setHint(R.string.Device_Password);
			alertText1.setFocusable(true);
			alertText2.setHint(R.string.timeZone);
			alertText2.setFocusable(true);
			Layout.addView(alertText1);
			Layout.addView(alertText2);
			AlertDialog.Builder builder2 = new AlertDialog.Builder(SMSDeviceCommand.this);
			builder2.setTitle(dictCommand.get(listCommand.get(position))).setView(Layout)
					.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String param1 = alertText1.getText().toString();
							String param2 = alertText2.getText().toString();
							if (param1.length() == 0) {
								showAlertDialog(position);
								return;
							}
							if (param2.length() == 0) {
								showAlertDialog(position);
								return;
							}
							sendCommand(null, "timezone" + param1 + " " + param2);
						}
					});
			builder2.create();
			builder2.show();
        }
		else if(command.equals("device_language_TK")) {
			// Spinner index plus one is the language number, so the first entry gives "LAG1111 1".
			LinearLayout Layout = new LinearLayout(this);
			Layout.setOrientation(LinearLayout.VERTICAL);
			final EditText alertText1 = new EditText(this);
			alertText1.setHint(R.string.Device_Password);
			alertText1.setFocusable(true);
			Layout.addView(alertText1);
			String[] mys = { this.getResources().getString(R.string.language_en),
					this.getResources().getString(R.string.language_cn) };
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mys);
			final Spinner spinner1 = new Spinner(this);
			spinner1.setAdapter(adapter);
			Layout.addView(spinner1);
			AlertDialog.Builder builder2 = new AlertDialog.Builder(SMSDeviceCommand.this);
			builder2.setTitle(dictCommand.get(listCommand.get(position))).setView(Layout)
					.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String param1 = alertText1.getText().toString();
							if (param1.length() == 0) {
								showAlertDialog(position);
								return;
							}
							sendCommand(null, "LAG" + param1 + " " + (spinner1.getSelectedItemPosition()+1));
						}
					});
			builder2.create();
			builder2.show();
        }
		else if(command.equals("reboot_TK")) {
			// The text is "begin" followed by the password, even though the label is the
			// factory-restore one.
			LinearLayout Layout = new LinearLayout(this);
			Layout.setOrientation(LinearLayout.VERTICAL);
			final EditText alertText1 = new EditText(this);
			alertText1.setHint(R.string.Device_Password);
			alertText1.setFocusable(true);
			Layout.addView(alertText1);
			AlertDialog.Builder builder2 = new AlertDialog.Builder(SMSDeviceCommand.this);
			builder2.setTitle(dictCommand.get(listCommand.get(position))).setView(Layout)
					.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String param1 = alertText1.getText().toString();
							if (param1.length() == 0) {
								showAlertDialog(position);
								return;
							}
							sendCommand(null, "begin" + param1);
						}
					});
			builder2.create();
			builder2.show();
        }
		else if(command.equals("check_TK")) {
			// The text is "check" followed by the password.
			LinearLayout Layout = new LinearLayout(this);
			Layout.setOrientation(LinearLayout.VERTICAL);
			final EditText alertText1 = new EditText(this);
			alertText1.setHint(R.string.Device_Password);
			alertText1.setFocusable(true);
			Layout.addView(alertText1);
			AlertDialog.Builder builder2 = new AlertDialog.Builder(SMSDeviceCommand.this);
			builder2.setTitle(dictCommand.get(listCommand.get(position))).setView(Layout)
					.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String param1 = alertText1.getText().toString();
							if (param1.length() == 0) {
								showAlertDialog(position);
								return;
							}
							sendCommand(null, "check" + param1);
						}
					});
			builder2.create();
			builder2.show();
        }
        else {
            // Generic confirm for keys that need no input. Over SMS the key itself is the text,
            // passed with an empty HTTP code argument.
            AlertDialog.Builder builder = new AlertDialog.Builder(SMSDeviceCommand.this);
            builder.setTitle(dictCommand.get(listCommand.get(position))).setMessage(R.string.Are_you_sure_to_send_the_command).setNegativeButton(getString(R.string.cancel), null)
                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (device.sendtype == 0) {
                                sendCommand("", listCommand.get(position));
                            } else {
                                // The HTTP code is looked up by key. A code without "|" is sent
                                // unchanged with an empty parameter.
                                String httpCommandTemp = httpCommand.get(listCommand.get(position));
                                String commandP = "";
                                // "CODE|a|b" carries the parameters after the command code
                                if (httpCommandTemp.indexOf("|") > -1) {
                                    String[] strArray = httpCommandTemp.split("\\|");
                                    httpCommandTemp = strArray[0];
                                    // split drops trailing empty strings. So "S7102||" yields one
                                    // element and an empty parameter, "S7110|0" yields "0", and a
                                    // three-part code would join its last two parts with "-".
                                    if (strArray.length == 1) {
                                        commandP = "";
                                    } else if (strArray.length == 2) {
                                        commandP = strArray[1];
                                    } else {
                                        commandP = strArray[1] + "-" + strArray[2];
                                    }
                                }
                                sendCommand(httpCommandTemp, commandP);
                            }
                        }
                    });
            builder.create();
            builder.show();
        }

    }

    /**
     * Left-pads src with '0' to len bytes; input already len bytes or longer comes back unchanged.
     * Length is counted in bytes of the default encoding. Example: ("5", 3) fills "000", copies
     * '5' into the last slot and returns "005"; ("1234", 3) returns "1234".
     */
    public static String padLeft(String src, int len) {
        byte[] dest = new byte[len];
        byte[] srcs = src.getBytes();
        if (srcs.length >= len)
            return src;
        Arrays.fill(dest, (byte) '0');
        // Copies the source into the right end so the zeros stay on the left. The offset len minus
        // the source length is always positive here because of the early return.
        System.arraycopy(srcs, 0, dest, len - srcs.length, srcs.length);
        return new String(dest);
    }

    /**
     * Adapter over listCommand that shows each key's label from dictCommand. getItem and getItemId
     * both return the position, since every caller works with positions.
     */
    private class MyListAdapter extends BaseAdapter {

        private Context mContext;

        public MyListAdapter(Context context) {
            mContext = context;
        }

        public int getCount() {
            return listCommand.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView when it is given. The row layout must have a RelativeLayout root for
         * these casts. The label is looked up by key on each bind, so later label changes show on
         * the next bind.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            RelativeLayout layout;
            if (convertView == null) {
                layout = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.smsdevicecommand_list_item, parent, false);
            } else {
                layout = (RelativeLayout) convertView;
            }
            ((TextView) layout.findViewById(R.id.list_item_textView_Name)).setText(dictCommand.get(listCommand.get(position)));
            return layout;
        }
    }

    /**
     * Sends one command according to the device's send type. For HTTP (sendtype 1) it calls
     * SendCommandByAPP with the device identifiers, cmd as CommandType and commandP as the
     * parameter, and the reply arrives in onWebServiceReceive with type 1. For any other sendtype,
     * cmd is ignored, commandP is texted to device.mobile, and a waiting dialog stays up until
     * SMSReceiver gets a broadcast.
     */
    private void sendCommand(String cmd, String commandP) {
        if (device.sendtype == 1) {
            WebService ws = new WebService(this, 1, this.getResources().getString(
					R.string.command_sending), "SendCommandByAPP");
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("SN", device.imei);
            map.put("DeviceID", device.deviceId);
            map.put("CommandType", cmd);
            map.put("Model", device.model);
            map.put("Paramter", commandP);

            ws.addWebServiceListener(this);
            ws.SyncGet(map);
        } else {
            String strNumbers = device.mobile;
            // Kept for the log record that SMSReceiver writes on success.
            this.command = commandP;
            SmsManager smsManager = SmsManager.getDefault();
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent per action across
            // sends. FLAG_IMMUTABLE is added from Android M onward.
            PendingIntent sentPI = PendingIntent.getBroadcast(SMSDeviceCommand.this, 0, new Intent(ACTION_SMS_SEND),Build.VERSION.SDK_INT>=Build.VERSION_CODES.M?PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT:PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent deliveryPI = PendingIntent.getBroadcast(SMSDeviceCommand.this, 0, new Intent(ACTION_SMS_DELIVERY),Build.VERSION.SDK_INT>=Build.VERSION_CODES.M?PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT:PendingIntent.FLAG_UPDATE_CURRENT);
            smsManager.sendTextMessage(strNumbers, null, commandP, sentPI, deliveryPI);
            // Shown after the send call. SMSReceiver dismisses it on either the sent or the
            // delivered broadcast, whichever arrives first.
            loadingProgressDialog = new ProgressDialog(this);
            loadingProgressDialog.setMessage(this.getResources().getString(R.string.command_sending));
            loadingProgressDialog.setCancelable(false);
            loadingProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            loadingProgressDialog.show();
        }

    }

    /**
     * Stores the label under the key, replacing any earlier label for that key.
     */
    private void addDictCommand(int resId, String cmd) {
        dictCommand.put(cmd, this.getResources().getString(resId));
    }

    /**
     * The arguments are code then key, but the map is keyed by the command key. A repeated key
     * keeps the last code added.
     */
    private void addHttpCommand(String httpCmd, String cmd) {
        httpCommand.put(cmd, httpCmd);
    }

    /**
     * Handles both web-service replies. For type 1, the SendCommandByAPP answer, the results -1 to
     * -5 each show a toast and stop there, and any other result is treated as the command ID. For
     * type 2, a GetResponse answer, the result is parsed as JSON with a "state" field and, when
     * state is 0, an "isResponse" field.
     */
    @Override
    public void onWebServiceReceive(String method, int type, String result) {
        if (type == 1) {
            if (result.equals("-1")) {
                Toast.makeText(SMSDeviceCommand.this, R.string.device_notexist, Toast.LENGTH_SHORT).show();
            } else if (result.equals("-2")) {
                Toast.makeText(SMSDeviceCommand.this, R.string.device_offline, Toast.LENGTH_SHORT).show();
            } else if (result.equals("-3")) {
                Toast.makeText(SMSDeviceCommand.this, R.string.command_send_failed, Toast.LENGTH_SHORT).show();
            } else if (result.equals("-4")) {
                Toast.makeText(SMSDeviceCommand.this, R.string.command_invalid, Toast.LENGTH_SHORT).show();
            } else if (result.equals("-5")) {
                Toast.makeText(SMSDeviceCommand.this, R.string.command_saved, Toast.LENGTH_SHORT).show();
            } else {
                // The command was accepted: show the waiting dialog and start a fresh 50-second
                // timeout. Any earlier timer is cancelled first so only one timeout task is
                // pending.
                loadingDialogHandler.sendEmptyMessage(0);
                if (null != timer) {
                    timer.cancel();
                    timer.purge();
                }
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    // Runs on the Timer's own thread after 50 seconds. A non-null dialog means no
                    // poll reply has ended the wait. Looper.prepare is needed because Toast
                    // requires a looper on the calling thread, and the dismissal goes through the
                    // handler to reach the UI thread.
                    public void run() {
                        Looper.prepare();
                        if (loadingProgressDialog != null) {
                            Toast.makeText(SMSDeviceCommand.this, R.string.commandsendtimeout, Toast.LENGTH_SHORT).show();
                            loadingDialogDismissHandler.sendEmptyMessage(0);
                        }
                        timer = null;
                        // runs what the toast queued, then returns, so that the Timer's thread is not held
                        Looper.myLooper().quitSafely();
                        Looper.loop();
                    }
                }, 50 * 1000);
                // Pauses the calling thread for 5 seconds before the first poll.
                try {
                    Thread.sleep(5 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The counter starts at 1, and the poll handler raises it to 2 before sending the
                // first request.
                getResponseTimes = 1;
                // result must be the decimal command ID here, because Integer.parseInt throws
                // NumberFormatException otherwise.
                commandId = Integer.parseInt(result);
                getResponseHandler.sendEmptyMessage(0);
            }
        } else if (type == 2) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                int state = jsonObject.getInt("state");
                // State 0 means the poll itself succeeded, and isResponse then tells whether the
                // device has answered. Any nonzero isResponse counts as answered.
                if (state == 0) {
                    int isResponse = jsonObject.getInt("isResponse");
                    if (isResponse == 0)// 未响应
                    {
                        // Trace: acceptance sets the counter to 1, and the first poll makes it 2.
                        // Since 2 is below 3, a second poll follows after 5 seconds and makes it
                        // 3. Another not-answered reply then gives the timeout toast. That is at
                        // most two polls, well inside the 50-second timer.
                        if (getResponseTimes < 3) {
                            try {
                                Thread.sleep(5 * 1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            getResponseHandler.sendEmptyMessage(0);
                        } else {
                            Toast.makeText(SMSDeviceCommand.this, R.string.commandsendtimeout, Toast.LENGTH_SHORT).show();
                            if (null != timer) {
                                timer.cancel();
                                timer.purge();
                            }
                            loadingDialogDismissHandler.sendEmptyMessage(0);
                        }
                    }else{
                        // The device answered, so the timeout is cancelled and the dialog closed
                        // before the task can fire.
                        Toast.makeText(SMSDeviceCommand.this, R.string.commandsendsuccess, Toast.LENGTH_SHORT).show();
                        if (null != timer) {
                            timer.cancel();
                            timer.purge();
                        }
                        loadingDialogDismissHandler.sendEmptyMessage(0);
                    }
                } else {
                    // State 2002 shows the no-result toast, and any other nonzero state shows the
                    // data-error toast. Both stop the timer and close the dialog.
                    if(state == 2002){
                        if (null != timer) {
                            timer.cancel();
                            timer.purge();
                        }
                        loadingDialogDismissHandler.sendEmptyMessage(0);

                        Toast.makeText(SMSDeviceCommand.this, R.string.no_result, Toast.LENGTH_SHORT).show();
                    }else{
                        if (null != timer) {
                            timer.cancel();
                            timer.purge();
                        }
                        loadingDialogDismissHandler.sendEmptyMessage(0);

                        Toast.makeText(SMSDeviceCommand.this, R.string.getdataerror, Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (JSONException e) {
                // Malformed JSON or a missing key is only printed. The dialog and timer then stay
                // until the 50-second task fires and clears them.
                e.printStackTrace();
            }
        }

    }
	
	/**
	 * Unregisters the two receivers registered in onCreate. super.onDestroy runs first.
	 */
	@Override
    protected void onDestroy() {
            super.onDestroy();
            this.unregisterReceiver(sendReceiver);
            this.unregisterReceiver(deliveryReceiver);
    }
	
	/**
	 * Handles the broadcasts fired by the PendingIntents in sendCommand, and either one closes the
	 * waiting dialog. A sent result of RESULT_OK shows success and logs a Send record with imei,
	 * time, send type, the key at TPosition and the SMS text. The four listed SmsManager errors
	 * show the failure toast, and other codes show nothing. For delivery, only result code 2 shows
	 * a toast.
	 */
	public class SMSReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context arg0, Intent intent) {
            String action = intent.getAction();
            // getResultCode carries the outcome that the SMS system attached when it fired the
            // PendingIntent.
            int code = getResultCode();
            if (loadingProgressDialog != null) {
                loadingProgressDialog.dismiss();
                loadingProgressDialog = null;
            }
            if (action.equals(ACTION_SMS_SEND)) {
                if (code == RESULT_OK) {
                    Toast.makeText(SMSDeviceCommand.this, R.string.Command_send_ok, 3000).show();

                    Send s = new Send();
                    s.imei = device.imei;
                    s.time = sdf.format(new Date());
                    s.sendtype = device.sendtype;
                    // Logs the key of the last tapped row. A dialog reopened after empty input
                    // keeps the same position, so the key matches the command that was sent.
                    s.command = listCommand.get(TPosition);
                    s.description = command;
                    logDB.add(s);

                } else if (code == SmsManager.RESULT_ERROR_GENERIC_FAILURE) {
                    Toast.makeText(SMSDeviceCommand.this, R.string.Command_send_failed, 3000).show();
                } else if (code == SmsManager.RESULT_ERROR_RADIO_OFF) {
                    Toast.makeText(SMSDeviceCommand.this, R.string.Command_send_failed, 3000).show();
                } else if (code == SmsManager.RESULT_ERROR_NULL_PDU) {
                    Toast.makeText(SMSDeviceCommand.this, R.string.Command_send_failed, 3000).show();
                } else if (code == SmsManager.RESULT_ERROR_NO_SERVICE) {
                    Toast.makeText(SMSDeviceCommand.this, R.string.Command_send_failed, 3000).show();
                }
            } else if (action.equals(ACTION_SMS_DELIVERY)) {
                // Delivery reports with any code other than 2 are ignored. The dialog has already
                // been closed above either way.
                if (code == 2) {
                    Toast.makeText(SMSDeviceCommand.this, R.string.Command_send_failed, 3000).show();
                }
            }
        }
    }

}
