/*
 * Tests warning notifications from two sources: work tagged "notice" on WorkManager that runs
 * after a log-in and again later, and the Alert service driven by an AlarmManager alarm. Each
 * notification is looked up under the one id NEWEST, so helpers tell them apart by title and
 * cancel earlier ones. startAlert logs in, waits for the worker's first notification and cancels
 * it, then builds Alert from the service intent the app started; tick fires the service's next
 * alarm by hand; nextRun reads when the enqueued work is due.
 */
package com.fw.mongoose4g.work;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.fw.mongoose4g.R;
import com.fw.mongoose4g.StandInTest;
import com.fw.mongoose4g.activity.DeviceMessage;
import com.fw.mongoose4g.activity.DeviceTrackingG;
import com.fw.mongoose4g.activity.Main;
import com.fw.mongoose4g.service.Alert;
import com.fw.mongoose4g.util.AppData;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Warning notifications from NoticeWorker on WorkManager and from the Alert service. */
public class WarningNotificationsTest extends StandInTest {
	/** The stand-in's newest warning: 541 of device 34. */
	private static final int NEWEST = 100000 + 541;

	private static NotificationManager manager() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static ShadowNotificationManager notifications() {
		return shadowOf(manager());
	}

	/**
	 * Waits for a notification under NEWEST with exactly this title, so an earlier one under the
	 * same id with another title does not count.
	 */
	private static Notification waitForNotification(String title) {
		waitUntil("the notification " + title, () -> notifications().getNotification(NEWEST) != null
				&& title.equals(String.valueOf(notifications().getNotification(NEWEST).extras.getCharSequence(Notification.EXTRA_TITLE))));
		return notifications().getNotification(NEWEST);
	}

	private static String opens(Notification notification) {
		// The activity class that the notification's content PendingIntent would start when
		// tapped.
		return shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName();
	}

	private static Alert startAlert() {
		click(logInAsUser(), R.id.button_MENUG);
		waitForScreen(Main.class);
		// the worker's notification of the log-in comes first
		waitForNotification("Overspeed alarm");
		// Clearing it makes any later notification under NEWEST come from the service's tick.
		manager().cancel(NEWEST);
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(Alert.class.getName(), start.getComponent().getClassName());
		// Building the service from the intent the app started gives it the same extras;
		// startCommand gets flags 0 and start id 1.
		return Robolectric.buildService(Alert.class, start).create().startCommand(0, 1).get();
	}

	private static void tick() throws Exception {
		AlarmManager alarm = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		// peekNextScheduledAlarm gives null when nothing is scheduled, so this throws if the
		// service set no alarm.
		shadowOf(alarm).peekNextScheduledAlarm().operation.send();
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void theWorkerNotifiesTheNewestWarningAndItOpensMain() {
		logInAsUser();
		Notification warning = waitForNotification("Overspeed alarm");
		assertEquals("Notification_Sound_Vibration", warning.getChannelId());
		assertEquals(Main.class.getName(), opens(warning));
	}

	@Test
	public void forADeviceLogInTheWorkersNotificationOpensItsMessages() {
		// A log-in by IMEI leads to DeviceTrackingG, and the notification then opens DeviceMessage
		// instead of Main.
		logIn(R.id.btn_IMEI, "GD-B12345", "666888");
		waitForScreen(DeviceTrackingG.class);
		assertEquals(DeviceMessage.class.getName(), opens(waitForNotification("Overspeed alarm")));
	}

	/** When the "notice" work runs next; Long.MAX_VALUE while no run waits. */
	private static long nextRun() {
		try {
			long next = Long.MAX_VALUE;
			// Only ENQUEUED work counts; for two runs due at 5000 and 8000 ms the result is 5000.
			for (WorkInfo info : WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosByTag("notice").get())
				if (info.getState() == WorkInfo.State.ENQUEUED)
					next = Math.min(next, info.getNextScheduleTimeMillis());
			return next;
		} catch (Exception e) {
			// Wrapped in an unchecked exception so nextRun can be called inside the waitUntil
			// lambdas.
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void whileAScreenIsShownTheWorkRunsAgainEvery30SecondsAndNotifiesNoWarningTwice() throws Exception {
		logInAsUser();
		waitForNotification("Overspeed alarm");
		// With everything cleared, a notification under NEWEST after this would mean the same
		// warning was notified again.
		manager().cancelAll();
		waitUntil("the next run", () -> nextRun() < Long.MAX_VALUE);
		long next = nextRun();
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
		// A schedule time later than the one kept in next shows that a new run has been enqueued.
		waitUntil("the run after it", () -> nextRun() > next && nextRun() < Long.MAX_VALUE);
		// its reply
		Thread.sleep(1000);
		// Runs main-thread work posted by the reply, so a notification would be posted before the
		// check.
		shadowOf(getMainLooper()).idle();
		assertNull(notifications().getNotification(NEWEST));
	}

	@Test
	public void withNoScreenShownTheNextRunIsStillDueWithin30Seconds() {
		logInAsUser();
		waitForNotification("Overspeed alarm");
		pauseScreens();
		// Compared with the wall clock at each poll, not with the main looper's clock.
		waitUntil("a run due within 30 s", () -> nextRun() <= System.currentTimeMillis() + 30000);
	}

	@Test
	public void stoppingTheAlertServiceEndsItsAlarm() {
		startAlert().onDestroy();
		AlarmManager alarm = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		// Null means no alarm of the service is left scheduled.
		assertNull(shadowOf(alarm).peekNextScheduledAlarm());
	}

	@Test
	public void eachAlarmTickOfTheAlertServiceAsksAndNotifies() throws Exception {
		Alert alert = startAlert();
		assertEquals(R.drawable.ic_logo, shadowOf(alert).getLastForegroundNotification().getSmallIcon().getResId());
		tick();
		// The device name comes straight before the warning, which tells this notification from
		// the worker's plain "Overspeed alarm".
		Notification warning = waitForNotification("Car 1Overspeed alarm");
		assertEquals(Main.class.getName(), opens(warning));
	}

	@Test
	public void withAlertsOffTheTickAsksNothing() throws Exception {
		startAlert();
		// Switched off after the service has started, so only the tick sees it.
		AppData.GetInstance(RuntimeEnvironment.getApplication()).setAlarmAlert(false);
		tick();
		// a request would have its answer in well under a second
		Thread.sleep(1000);
		shadowOf(getMainLooper()).idle();
		// Still null, as startAlert cancelled the worker's notification and the tick posted none.
		assertNull(notifications().getNotification(NEWEST));
	}
}
