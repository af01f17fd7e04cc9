/*
 * Covers the launch splash and the current login screen. After one second of looper time the
 * splash finishes and opens the login. A user or device log-in reaches live tracking with the
 * session values stored in AppData. Bad input is refused with toasts, and the server spinner's
 * choice is kept for the next launch.
 */
package com.fw.mongoose4g.activity;

import android.content.Intent;
import android.widget.Spinner;

import com.fw.mongoose4g.R;
import com.fw.mongoose4g.StandInTest;
import com.fw.mongoose4g.util.AppData;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivity2Test extends StandInTest {
	@Test
	public void theSplashOpensTheLoginAfterASecond() {
		Loading loading = Robolectric.buildActivity(Loading.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		assertFalse(loading.isFinishing());
		// Idling the main looper for one second runs the splash's delayed step; before that the
		// splash must not be finishing.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(loading.isFinishing());
		waitForScreen(LoginActivity2.class);
	}

	@Test
	public void aUserLogInReachesLiveTracking() {
		DeviceTrackingG tracking = logInAsUser();
		assertEquals(12, AppData.GetInstance(tracking).getUserId());
		assertEquals("www.trackhub.example", AppData.GetInstance(tracking).getServer());
	}

	@Test
	public void anEmptyPasswordIsRefused() {
		LoginActivity2 login = logIn(R.id.btn_USER, USER, "");
		waitForToast(login, R.string.password_cannot_be_null);
	}

	@Test
	public void aWrongPasswordIsRefused() {
		LoginActivity2 login = logIn(R.id.btn_USER, USER, "wrong");
		waitForToast(login, R.string.plate_or_password_error);
		assertNull(shadowOf(login).peekNextStartedActivity());
	}

	@Test
	public void aDeviceLogInReachesLiveTracking() {
		// The device button logs in with the plate and the device password; login type 1 marks a
		// device log-in, with device 34 chosen.
		logIn(R.id.btn_IMEI, "GD-B12345", "666888");
		DeviceTrackingG tracking = waitForScreen(DeviceTrackingG.class);
		assertEquals(1, AppData.GetInstance(tracking).getLoginType());
		assertEquals(34, AppData.GetInstance(tracking).getSelectedDevice());
	}

	@Test
	public void theChosenServerIsShownAgainAtTheNextLaunch() {
		LoginActivity2 login = Robolectric.buildActivity(LoginActivity2.class).setup().get();
		((Spinner) login.findViewById(R.id.spinner_Server)).setSelection(1);
		// Idling lets the spinner's selection handler store the choice before a second screen is
		// built.
		shadowOf(getMainLooper()).idle();
		// A new activity reads the stored choice back, so position 1 must be selected again.
		LoginActivity2 again = Robolectric.buildActivity(LoginActivity2.class).setup().get();
		shadowOf(getMainLooper()).idle();
		assertEquals(1, ((Spinner) again.findViewById(R.id.spinner_Server)).getSelectedItemPosition());
	}
}
