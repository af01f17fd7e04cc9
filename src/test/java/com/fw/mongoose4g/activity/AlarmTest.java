package com.fw.mongoose4g.activity;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.fw.mongoose4g.R;
import com.fw.mongoose4g.StandInTest;
import com.fw.mongoose4g.work.Notice;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Alarm messages and alarm settings, opened from the Home menu of a user account. */
public class AlarmTest extends StandInTest {
	/** The texts of a message row as the list draws it: device, alarm, time. */
	private static String row(ListView list, int position) {
		// getView with no recycled row builds a fresh one, so the text is what the adapter would
		// draw, whichever rows happen to be on screen.
		View row = list.getAdapter().getView(position, null, list);
		return text(row, R.id.list_item_textView_Name) + "|" + text(row, R.id.list_item_textView_Status) + "|"
				+ text(row, R.id.list_item_textView_SendTime);
	}

	@Test
	public void messagesPageOnAndOneIsDeleted() {
		DeviceMessage messages = openFromHome(R.string.DeviceMessage, DeviceMessage.class);
		ListView list = (ListView) messages.findViewById(R.id.listView);
		waitUntil("the first page", () -> list.getAdapter().getCount() == 30);
		assertTrue(row(list, 0).startsWith("Car 1|"));

		// Flinging far past the end reaches the last row, which triggers the next page. idleFor
		// then gives the fling's animation three seconds on the paused looper.
		list.fling(100000);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
		waitUntil("the second page", () -> list.getAdapter().getCount() == 36);

		String deleted = row(list, 0), next = row(list, 1);
		// The listener is called directly for position 0, standing in for a long-press gesture.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(messages.getString(R.string.message_del_sure), shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The count drops only after the delete reply arrives, so the wait covers the request.
		waitUntil("the row to go", () -> list.getAdapter().getCount() == 35);
		assertEquals(next, row(list, 0));

		click(messages, R.id.button_refresh);
		// The first page reloaded from the server must begin with the row that followed the
		// deleted one, and none of its 30 rows may be the deleted one.
		waitUntil("the first page again", () -> list.getAdapter().getCount() == 30 && row(list, 0).equals(next));
		for (int i = 0; i < 30; i++)
			assertNotEquals(deleted, row(list, i));
	}

	@Test
	public void theListScrolledBeforeTheRefreshedPageArrivesShowsItThen() {
		DeviceMessage messages = openFromHome(R.string.DeviceMessage, DeviceMessage.class);
		ListView list = (ListView) messages.findViewById(R.id.listView);
		waitUntil("the first page", () -> list.getAdapter().getCount() == 30);
		// The extra 100 ms let the first page settle before the refresh is started.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		click(messages, R.id.button_refresh);
		// The scroll happens while the refreshed page is still on its way.
		list.scrollListBy(list.getHeight());
		waitUntil("the first page again", () -> list.getAdapter().getCount() == 30);
		assertTrue(row(list, 0).startsWith("Car 1|"));
	}

	@Test
	public void theSwitchesDecideWhatTheNoticeWorkerPosts() throws Exception {
		AlarmSet settings = openFromHome(R.string.AlarmSetting, AlarmSet.class);
		CheckBox alert = (CheckBox) settings.findViewById(R.id.checkBox_alert);
		CheckBox sound = (CheckBox) settings.findViewById(R.id.checkBox_sound);
		CheckBox vibration = (CheckBox) settings.findViewById(R.id.checkBox_vibration);
		// All three switches must be on before this test changes any of them.
		assertTrue(alert.isChecked() && sound.isChecked() && vibration.isChecked());
		Context app = RuntimeEnvironment.getApplication();
		NotificationManager manager = app.getSystemService(NotificationManager.class);

		// alerts off: the worker runs and asks for nothing
		alert.performClick();
		// Notifications left from earlier steps are cleared, so the emptiness check below judges
		// only this run.
		manager.cancelAll();
		Notice.GetInstance(app).start();
		waitUntil("a run of the notice worker", () -> ranOnce(app));
		// A successful run is not enough on its own: the extra 1.5 s let any late request and
		// notification land before the check.
		long quiet = System.currentTimeMillis() + 1500;
		waitUntil("a reply it might have asked for", () -> System.currentTimeMillis() > quiet);
		assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

		// alerts on with sound and without vibration: the sound-only channel (for an alarm the
		// worker has not seen, as in a new process)
		alert.performClick();
		vibration.performClick();
		// Clearing the last alarm id makes the worker treat the current alarm as unseen, so it has
		// something to post.
		forgetLastAlarm();
		Notice.GetInstance(app).reset();
		waitUntil("the notification", () -> !shadowOf(manager).getAllNotifications().isEmpty());
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		// Alerts are on with sound and without vibration at this point, and this is the channel
		// the worker must choose for that case.
		assertEquals("Notification_Sound", notification.getChannelId());
	}

	/** A "notice" request has finished a run. */
	private static boolean ranOnce(Context app) {
		try {
			// get() blocks until WorkManager returns the work infos for the tag.
			List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosByTag("notice").get();
			for (WorkInfo info : infos)
				if (info.getState() == WorkInfo.State.SUCCEEDED)
					return true;
			return false;
		} catch (Exception e) {
			// BooleanSupplier cannot throw checked exceptions, so they are rethrown unchecked and
			// fail the test.
			throw new IllegalStateException(e);
		}
	}
}
