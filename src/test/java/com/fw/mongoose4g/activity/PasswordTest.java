/*
 * Logs in with the default password "123456" and accepts the prompt that offers a change, then
 * drives the Password screen through a successful change, a mismatched confirmation and a wrong
 * old password. A successful change is proven by logging in again with the new password, for a
 * user and for a device. Each refusal must show its own toast and keep the screen open.
 */
package com.fw.mongoose4g.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.fw.mongoose4g.R;
import com.fw.mongoose4g.StandInTest;


import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PasswordTest extends StandInTest {
	/** Logs in with the default password and takes the offered way to change it. */
	private static Password openWithDefaultPassword(int loginType, String name) {
		LoginActivity2 login = logIn(loginType, name, "123456");
		String prompt = login.getString(R.string.password_simple_ps);
		// A one-element array lets the polling lambda hand the found dialog out, since a captured
		// local must be effectively final.
		AlertDialog[] dialog = new AlertDialog[1];
		waitUntil("the change-password prompt", () -> {
			// Every dialog shown so far is searched for the one whose message is the
			// change-password prompt; the click waits until that dialog is showing and its
			// positive button exists.
			for (Dialog shown : ShadowDialog.getShownDialogs())
				if (shown instanceof AlertDialog && prompt.equals(String.valueOf(shadowOf((AlertDialog) shown).getMessage())))
					dialog[0] = (AlertDialog) shown;
			return dialog[0] != null && dialog[0].isShowing() && dialog[0].getButton(DialogInterface.BUTTON_POSITIVE) != null;
		});
		dialog[0].getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return waitForScreen(Password.class);
	}

	/**
	 * Fills the old password, the new one and its confirmation, then presses save last.
	 */
	private static void change(Password screen, String old, String pass, String again) {
		type(screen, R.id.editText_password, old);
		type(screen, R.id.editText_newpassword, pass);
		type(screen, R.id.editText_newpassword2, again);
		click(screen, R.id.button_save);
	}

	@Test
	public void aUserChangesTheAccountPassword() {
		Password screen = openWithDefaultPassword(R.id.btn_USER, "demo2");
		change(screen, "123456", "new2026", "new2026");
		waitForToast(screen, R.string.change_password_success);
		assertTrue(screen.isFinishing());
		logIn(R.id.btn_USER, "demo2", "new2026");
		waitForScreen(DeviceTrackingG.class);
	}

	@Test
	public void aDeviceChangesItsOwnPassword() {
		Password screen = openWithDefaultPassword(R.id.btn_IMEI, "GD-B23456");
		change(screen, "123456", "van2026", "van2026");
		waitForToast(screen, R.string.change_password_success);
		logIn(R.id.btn_IMEI, "GD-B23456", "van2026");
		waitForScreen(DeviceTrackingG.class);
	}

	@Test
	public void aConfirmationThatDoesNotMatchIsRefused() {
		Password screen = openWithDefaultPassword(R.id.btn_USER, "demo2");
		// Only the confirmation differs ("new2025" against "new2026"), which must give the
		// confirmation error and keep the screen open.
		change(screen, "123456", "new2026", "new2025");
		waitForToast(screen, R.string.confirm_password_error);
		assertFalse(screen.isFinishing());
	}

	@Test
	public void aWrongOldPasswordIsRefusedByTheServer() {
		Password screen = openWithDefaultPassword(R.id.btn_USER, "demo2");
		change(screen, "654321", "new2026", "new2026");
		waitForToast(screen, R.string.change_password_fail);
		assertFalse(screen.isFinishing());
	}
}
