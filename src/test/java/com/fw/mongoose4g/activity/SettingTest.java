/*
 * Opens the network command screen (Setting) from Main's Home menu, either for the user's first
 * device or for the van picked in Main's device list. It checks that commands are sent and
 * answered or time out, and that a changed setting is read back from the server. Setting and
 * SettingRecord both load a device detail, and the tests wait for their device field to become
 * non-null before relying on it. SettingRecord shows its command history in pages of thirty, with
 * new commands on top.
 */
package com.fw.mongoose4g.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.fw.mongoose4g.R;
import com.fw.mongoose4g.StandInTest;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Device commands over the network (Setting) and their records (SettingRecord). */
public class SettingTest extends StandInTest {
	/** The Commands entry of Main's Home menu. */
	private static Setting openCommands(Main main) {
		Setting setting = openFromMenu(main, R.string.Command, Setting.class);
		// Rows and dialogs are read only after the device detail has loaded.
		waitUntil("the device detail", () -> setting.device != null);
		return setting;
	}

	/** The user's Commands, for the first device (34 "Car 1", model 123). */
	private Setting openCommandsAsUser() {
		// The tracking screen's back button leads to Main.
		click(logInAsUser(), R.id.button_back);
		return openCommands(waitForScreen(Main.class));
	}

	/** The center number the model-150 dialog shows, read from GetDeviceSetInfo. */
	private static String centerNumberShown(ListView list) {
		// Row 2 opens a dialog whose first child is the number field; it is dismissed at once so
		// the helper can be polled inside waitUntil, each call opening a fresh dialog.
		shadowOf(list).performItemClick(2);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String number = ((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).getText().toString();
		dialog.dismiss();
		return number;
	}

	/** The Commands of "Van 2" (35, model 150, with the set-fence flag), chosen in Main's device list. */
	private Setting openVanCommands() {
		click(logInAsUser(), R.id.button_back);
		Main main = waitForScreen(Main.class);
		// Tab index 2 of Main is the device list; the loop finds the row rendering "Van 2",
		// whatever its position in the list.
		main.getTabHost().getTabWidget().getChildTabViewAt(2).performClick();
		Activity devices = main.getLocalActivityManager().getCurrentActivity();
		ListView deviceList = (ListView) devices.findViewById(R.id.listView);
		waitUntil("the devices", () -> deviceList.getAdapter().getCount() == 3);
		int van = 0;
		while (findText(deviceList.getAdapter().getView(van, null, deviceList), "Van 2") == null)
			van++;
		shadowOf(deviceList).performItemClick(van);
		// Choosing a device sends Main back to its first tab, where the Home menu holds Commands.
		waitUntil("the menu", () -> main.getTabHost().getCurrentTab() == 0);
		return openCommands(main);
	}

	/** Creates the screen the app asked for, and no more: no reply to its requests has landed yet. */
	private static <T extends Activity> ActivityController<T> created(Class<T> type) {
		waitUntil(type.getSimpleName(), () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// Only create runs, so the screen is neither started nor resumed, and the test can tap its
		// buttons while the device detail is still on its way.
		return Robolectric.buildActivity(type, intent).create();
	}

	@Test
	public void aCommandIsAnsweredAndTheSettingItChangedIsReadBack() {
		Setting setting = openVanCommands();

		ListView list = (ListView) setting.findViewById(R.id.listView);
		assertEquals(setting.getString(R.string.setfence), rowText(list, 0, R.id.textView_name));
		assertEquals(setting.getString(R.string.center_number), rowText(list, 2, R.id.textView_name));
		// Polls until the settings have loaded and the dialog shows the stored "13800138000".
		waitUntil("the settings", () -> "13800138000".equals(centerNumberShown(list)));
		shadowOf(list).performItemClick(2);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setText("13912345678");
		confirm(dialog);
		// The sending toast comes first and the success toast after the device answers; the new
		// number is then read back through the same dialog.
		waitForToastText(setting, R.string.commandsending);
		waitForToastText(setting, R.string.commandsendsuccess);
		waitUntil("the new number read back", () -> "13912345678".equals(centerNumberShown(list)));
	}

	@Test
	public void theFenceEntryOfAModel150DeviceSendsItsCommand() {
		Setting setting = openVanCommands();
		// Row 0 is the fence entry, and confirming its dialog must send the command and report
		// success.
		shadowOf((ListView) setting.findViewById(R.id.listView)).performItemClick(0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no dialog for the fence entry", dialog);
		assertEquals(setting.getString(R.string.setfence), shadowOf(dialog).getTitle().toString());
		confirm(dialog);
		waitForToastText(setting, R.string.commandsending);
		waitForToastText(setting, R.string.commandsendsuccess);
	}

	@Test
	public void theOtherCommandButtonsTappedBeforeTheDeviceDetailWaitForIt() {
		click(logInAsUser(), R.id.button_back);
		Activity home = waitForScreen(Main.class).getLocalActivityManager().getCurrentActivity();
		tapText(home.getWindow().getDecorView(), home.getString(R.string.Command));
		Setting setting = created(Setting.class).get();
		// Both other-command buttons are tapped before the device detail exists, here and on
		// SettingRecord; once the detail is loaded, the records screen's network button opens
		// SMSDevice for "Car 1".
		click(setting, R.id.button_other_command_http);
		click(setting, R.id.button_other_command_sms);
		waitUntil("the device detail", () -> setting.device != null);

		click(setting, R.id.button_list);
		SettingRecord records = created(SettingRecord.class).get();
		click(records, R.id.button_other_command_http);
		click(records, R.id.button_other_command_sms);
		waitUntil("the device detail", () -> records.device != null);
		click(records, R.id.button_other_command_http);
		assertEquals("Car 1", text(waitForScreen(SMSDevice.class), R.id.textView_Title));
	}

	@Test
	public void aCommandTheDeviceNeverAnswersTimesOut() {
		// As the device "GD-B34567", the list starts with oil off and has real-time tracking at
		// row 2; confirming oil off must end in a timeout toast.
		Setting setting = openCommandsAsDevice("GD-B34567", "246810");
		ListView list = (ListView) setting.findViewById(R.id.listView);
		assertEquals(setting.getString(R.string.oiloff), rowText(list, 0, R.id.textView_name));
		assertEquals(setting.getString(R.string.real_time_tracking), rowText(list, 2, R.id.textView_name));
		shadowOf(list).performItemClick(0);
		confirm(ShadowAlertDialog.getLatestAlertDialog());
		waitForToastText(setting, R.string.commandsendtimeout);
	}

	private SettingRecord openRecords() {
		Setting setting = openCommandsAsUser();
		click(setting, R.id.button_list);
		SettingRecord records = waitForScreen(SettingRecord.class);
		ListView list = (ListView) records.findViewById(R.id.listView);
		// A full first page holds 30 records.
		waitUntil("the first page", () -> list.getAdapter().getCount() == 30);
		return records;
	}

	@Test
	public void theRecordsTurnToTheNextPageAtTheEnd() {
		SettingRecord records = openRecords();
		ListView list = (ListView) records.findViewById(R.id.listView);
		// The first row of the first page must read "Remove fence".
		assertEquals("Remove fence", rowText(list, 0, R.id.list_item_textView_Name));
		// The looper is idled around selecting the last row so the list has settled before the
		// fling; reaching the end loads two more records, 32 in all, the last being "Locate now".
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		list.setSelection(29);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		list.fling(3000);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitUntil("the second page", () -> list.getAdapter().getCount() == 32);
		assertEquals("Locate now", rowText(list, 31, R.id.list_item_textView_Name));
	}

	@Test
	public void aRecordsButtonSendsItsCommandAndTheListShowsItAnswered() {
		SettingRecord records = openRecords();
		ListView list = (ListView) records.findViewById(R.id.listView);
		click(records, R.id.button_oiloff);
		// After the oil-off button is answered, the list holds one page of 30 again with "Cut off
		// oil" on top and the success text as its status.
		waitForToastText(records, R.string.commandsendsuccess);
		waitUntil("the new command on top", () -> list.getAdapter().getCount() == 30
				&& "Cut off oil".equals(rowText(list, 0, R.id.list_item_textView_Name)));
		assertEquals(records.getString(R.string.commandsendsuccess), rowText(list, 0, R.id.list_item_textView_Status));
	}
}
