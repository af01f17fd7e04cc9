/*
 * Covers devices kept on the phone and commanded by SMS: SMSLogin lists them, SMSDeviceAdd adds or
 * edits one, SMSDevice opens its command lists and records, and SMSPassword sets the password that
 * guards the oil command. Helpers chain screens through the application's started-activity queue
 * and Robolectric controllers. SMSLogin is kept as a controller, so the tests can pause and resume
 * it to see stored changes made on other screens. Outgoing messages are read from the shadow of
 * the default SmsManager, which is cleared before each test. The last test reaches SMSDevice from
 * the network Setting screen, logged in as a device.
 */
package com.fw.mongoose4g.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.fw.mongoose4g.R;
import com.fw.mongoose4g.StandInTest;


import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SMS devices kept on the phone, their commands by SMS or network, records and password. */
public class SMSDeviceTest extends StandInTest {
	/**
	 * Several tests assert that no SMS was sent, so a message left by an earlier test would make
	 * them fail.
	 */
	@Before
	public void freshSms() {
		// the default SmsManager outlives a test
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
	}

	/** Starts the next activity the app asked for and keeps its controller, for its later resumes. */
	private static <T extends Activity> ActivityController<T> start(Class<T> type) {
		// Waits until the app queues a start request, then takes it off the queue; the class check
		// fails fast if another screen was asked for.
		waitUntil(type.getSimpleName(), () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// setup runs create, start and resume, unlike SettingTest's helper, which stops after
		// create.
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** The older login screen's SMS button. */
	private static ActivityController<SMSLogin> openSMSLogin() {
		// A fresh Login screen is built only for its SMS button.
		click(Robolectric.buildActivity(Login.class).setup().get(), R.id.button_sms);
		return start(SMSLogin.class);
	}

	/**
	 * type is a spinner position: 0 is the unselected entry the add screen refuses, 2 is the car,
	 * and 4 is the device the tests name Standby.
	 */
	private static SMSDeviceAdd fillDevice(String name, String imei, String phone, int type) {
		SMSDeviceAdd add = waitForScreen(SMSDeviceAdd.class);
		type(add, R.id.editText_DeviceName, name);
		type(add, R.id.editText_IMEICode, imei);
		type(add, R.id.editText_PhoneNumber, phone);
		((Spinner) add.findViewById(R.id.spinner_DeviceType)).setSelection(type);
		click(add, R.id.button_Confirm);
		return add;
	}

	/** SMSLogin with one car (device type 2) added through SMSDeviceAdd. */
	private static ActivityController<SMSLogin> withACar() {
		ActivityController<SMSLogin> login = openSMSLogin();
		click(login.get(), R.id.button_add);
		// A valid device closes the add screen; SMSLogin shows it only after the pause and resume
		// below.
		assertTrue(fillDevice("Blue car", "356000000000001", "13711112222", 2).isFinishing());
		login.pause().resume();
		return login;
	}

	private static SMSDevice openFirstDevice(SMSLogin login) {
		shadowOf((ListView) login.findViewById(R.id.listView)).performItemClick(0);
		return waitForScreen(SMSDevice.class);
	}

	/**
	 * Walks the rows from the top until a row's name matches the label's text, then taps that row;
	 * the label must be in the list.
	 */
	private static void tapCommand(Activity screen, int label) {
		ListView list = (ListView) screen.findViewById(R.id.listView);
		int i = 0;
		while (!screen.getString(label).equals(rowText(list, i, R.id.list_item_textView_Name)))
			i++;
		shadowOf(list).performItemClick(i);
	}

	/** Oil off from the car's common commands, confirmed with the given password. */
	private static SMSDeviceCommand oilOff(SMSDevice device, String password) {
		click(device, R.id.button_Common);
		SMSDeviceCommand commands = waitForScreen(SMSDeviceCommand.class);
		tapCommand(commands, R.string.Oil_off);
		// The latest dialog is the password prompt, and its whole view is the password field.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(password);
		confirm(dialog);
		return commands;
	}

	@Test
	public void devicesKeptOnThePhoneAreAddedOpenedAndDeleted() {
		ActivityController<SMSLogin> login = withACar();
		ListView list = (ListView) login.get().findViewById(R.id.listView);
		// One row per stored device, with its phone number shown after "SIM: ".
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Blue car", rowText(list, 0, R.id.smslogin_item_textView_name));
		assertEquals("SIM: 13711112222", rowText(list, 0, R.id.smslogin_item_textView_mobile));

		SMSDevice device = openFirstDevice(login.get());
		assertEquals("Blue car", text(device, R.id.textView_Title));

		// A long press offers deletion; once it is confirmed the row is gone at once, and stays
		// gone after the list is rebuilt on resume.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		confirm(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(0, list.getAdapter().getCount());
		login.pause().resume();
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void aDeviceWithoutANameOrATypeIsRefused() {
		ActivityController<SMSLogin> login = openSMSLogin();
		click(login.get(), R.id.button_add);
		// With an empty name the name check fires first; once a name is given, spinner position 0
		// triggers the type check, and nothing is stored.
		SMSDeviceAdd add = fillDevice("", "356000000000001", "13711112222", 2);
		assertEquals(add.getString(R.string.Device_name_cannot_be_empty), ShadowToast.getTextOfLatestToast());
		type(add, R.id.editText_DeviceName, "Blue car");
		((Spinner) add.findViewById(R.id.spinner_DeviceType)).setSelection(0);
		click(add, R.id.button_Confirm);
		assertEquals(add.getString(R.string.Please_select_the_device_type), ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
		login.pause().resume();
		assertEquals(0, ((ListView) login.get().findViewById(R.id.listView)).getAdapter().getCount());
	}

	@Test
	public void theDeviceScreenEditsTheDeviceAndOpensItsCommandsAndRecords() {
		ActivityController<SMSLogin> login = withACar();
		SMSDevice device = openFirstDevice(login.get());

		click(device, R.id.button_Edit);
		// The start request is peeked, not taken, before waitForScreen, so the same intent can be
		// used below to deliver the edit result to SMSDevice.
		Intent editIntent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		SMSDeviceAdd edit = waitForScreen(SMSDeviceAdd.class);
		assertEquals("356000000000001", text(edit, R.id.editText_IMEICode));
		// In edit mode the IMEI is shown but cannot be changed; only the name is edited here.
		assertFalse(edit.findViewById(R.id.editText_IMEICode).isEnabled());
		type(edit, R.id.editText_DeviceName, "Red car");
		click(edit, R.id.button_Confirm);
		// The edit screen's result is handed to the device screen explicitly, after which its
		// title shows the new name; after a resume, the list shows the new name too.
		shadowOf(device).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		assertEquals("Red car", text(device, R.id.textView_Title));
		login.pause().resume();
		assertEquals("Red car", rowText((ListView) login.get().findViewById(R.id.listView), 0, R.id.smslogin_item_textView_name));

		// Common and General open SMSDeviceCommand with different lists: Common begins with
		// setting the master number, General with setting the APN.
		click(device, R.id.button_Common);
		SMSDeviceCommand common = waitForScreen(SMSDeviceCommand.class);
		assertEquals(device.getString(R.string.Common), text(common, R.id.textView_Title));
		assertEquals(device.getString(R.string.Set_Master_number), rowText((ListView) common.findViewById(R.id.listView), 0, R.id.list_item_textView_Name));
		click(device, R.id.button_General);
		SMSDeviceCommand general = waitForScreen(SMSDeviceCommand.class);
		assertEquals(device.getString(R.string.General), text(general, R.id.textView_Title));
		assertEquals(device.getString(R.string.Set_APN), rowText((ListView) general.findViewById(R.id.listView), 0, R.id.list_item_textView_Name));
		click(device, R.id.button_Records);
		waitForScreen(SMSDeviceRecords.class);
	}

	@Test
	public void anSMSCommandIsSentWrittenToTheSendTableAndListedInTheRecords() throws Exception {
		SMSDevice device = openFirstDevice(withACar().get());
		SMSDeviceCommand commands = oilOff(device, "123456");
		// The SMS goes to the device's SIM number with the body "555"; the outcome is known only
		// once its sent intent reports a result.
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("13711112222", sms.getDestinationAddress());
		assertEquals("555", sms.getText());
		// Firing the sent PendingIntent with RESULT_OK takes the place of the radio reporting the
		// message as sent; only after that does the command appear in the records.
		sms.getSentIntent().send(Activity.RESULT_OK);
		waitForToastText(commands, R.string.Command_send_ok);

		click(device, R.id.button_Records);
		ListView records = (ListView) waitForScreen(SMSDeviceRecords.class).findViewById(R.id.listView);
		assertEquals(1, records.getAdapter().getCount());
		assertEquals(device.getString(R.string.Oil_off), rowText(records, 0, R.id.list_item_textView_Name));
	}

	@Test
	public void anSMSThePhoneFailsToSendIsNotRecorded() throws Exception {
		SMSDevice device = openFirstDevice(withACar().get());
		SMSDeviceCommand commands = oilOff(device, "123456");
		// A radio error reported through the same intent gives the failure toast and leaves the
		// records empty.
		shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent().send(SmsManager.RESULT_ERROR_NO_SERVICE);
		waitForToastText(commands, R.string.Command_send_failed);
		click(device, R.id.button_Records);
		assertEquals(0, ((ListView) waitForScreen(SMSDeviceRecords.class).findViewById(R.id.listView)).getAdapter().getCount());
	}

	@Test
	public void theOilCommandIsRefusedWithAWrongPassword() {
		SMSDevice device = openFirstDevice(withACar().get());
		// With a wrong password the dialog is shown again under the Oil off title, and no SMS
		// leaves the phone.
		oilOff(device, "654321");
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(again.isShowing());
		assertEquals(device.getString(R.string.Oil_off), shadowOf(again).getTitle().toString());
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
	}

	@Test
	public void theSMSPasswordSetIsTheOneTheGateChecks() {
		ActivityController<SMSLogin> login = withACar();
		click(login.get(), R.id.button_password);
		SMSPassword password = waitForScreen(SMSPassword.class);
		// "000000" is not the current password and is refused; "123456", the password oilOff uses
		// elsewhere, is accepted.
		type(password, R.id.editText_Password, "000000");
		type(password, R.id.editText_NewPassword, "2468");
		type(password, R.id.editText_ConfirmPassword, "2468");
		click(password, R.id.button_Confirm);
		assertEquals(password.getString(R.string.Password_error), ShadowToast.getTextOfLatestToast());
		type(password, R.id.editText_Password, "123456");
		click(password, R.id.button_Confirm);
		assertTrue(password.isFinishing());

		SMSDevice device = openFirstDevice(login.get());
		// After the change the old password sends nothing, while the new "2468" sends the same
		// "555" message.
		oilOff(device, "123456");
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
		oilOff(device, "2468");
		assertEquals("555", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
	}

	@Test
	public void aSpeedOfFourDigitsIsSentWhole() {
		SMSDevice device = openFirstDevice(withACar().get());
		click(device, R.id.button_General);
		tapCommand(waitForScreen(SMSDeviceCommand.class), R.string.Set_OverSpeed_alarm);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("1200");
		confirm(dialog);
		// All four digits of 1200 follow "spd" in the message.
		assertEquals("spd1200", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
	}

	@Test
	public void hoursThatAreNoNumberAreOutOfRange() {
		ActivityController<SMSLogin> login = openSMSLogin();
		click(login.get(), R.id.button_add);
		// A device at spinner position 4, whose Common list holds the work-hours and
		// upload-interval commands.
		fillDevice("Standby", "356000000000002", "13711113333", 4);
		login.pause().resume();
		click(openFirstDevice(login.get()), R.id.button_Common);
		SMSDeviceCommand commands = waitForScreen(SMSDeviceCommand.class);
		tapCommand(commands, R.string.GPS_work_hours);
		// "+30" and "2h" are both rejected as out of range, so neither sends an SMS.
		answer("+30");
		waitForToastText(commands, R.string.exceed_limit);
		// The toast shadow is reset, so the second wait cannot be satisfied by the first toast.
		ShadowToast.reset();
		tapCommand(commands, R.string.upload_interval);
		answer("2h");
		waitForToastText(commands, R.string.exceed_limit);
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
	}

	@Test
	public void aNetworkCommandTheDeviceNeverAnswersTimesOut() {
		// Logs in as the device "GD-B34567" with its own password; the SMS button stays disabled
		// and the device cannot be edited, so its commands go over the network.
		Setting setting = openCommandsAsDevice("GD-B34567", "246810");
		waitUntil("the device detail", () -> setting.device != null);
		assertFalse(setting.findViewById(R.id.button_other_command_sms).isEnabled());
		click(setting, R.id.button_other_command_http);
		SMSDevice device = waitForScreen(SMSDevice.class);
		assertEquals("Truck 3", text(device, R.id.textView_Title));
		assertFalse(device.findViewById(R.id.button_Edit).isEnabled());
		click(device, R.id.button_Common);
		SMSDeviceCommand commands = waitForScreen(SMSDeviceCommand.class);
		tapCommand(commands, R.string.Set_Master_number);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("13800138000");
		confirm(dialog);
		// The device never answers the master-number command, so the screen must report a timeout.
		waitForToastText(commands, R.string.commandsendtimeout);
	}
}
