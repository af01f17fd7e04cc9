/*
 * Tests the older tabbed login screen. logIn builds the screen, clicks the tab's own view, types
 * the server, name and password, and presses login. Tab 1 with a user account ends on Main with a
 * service path built from the server, and tab 0 with a plate ends on Home. A user on the wrong
 * tab, an empty server, the SMS button and the registration dialog are checked too; the dialog
 * test runs under a zh-rCN configuration.
 */
package com.fw.mongoose4g.activity;

import android.app.AlertDialog;
import android.telephony.SmsManager;
import android.view.ViewGroup;
import android.widget.EditText;

import com.fw.mongoose4g.R;
import com.fw.mongoose4g.StandInTest;
import com.fw.mongoose4g.util.AppData;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The older login screen (Login, a TabActivity): tab 0 is the plate tab, tab 1 the user tab. */
public class LoginTest extends StandInTest {
	/** Opens the screen, picks a tab as the user does, fills it in and taps Login. */
	private static Login logIn(int tab, String server, String name, String pass) {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		// The tab is chosen by clicking its tab view, the way a user picks it.
		login.getTabHost().getTabWidget().getChildTabViewAt(tab).performClick();
		type(login, R.id.editText_Server, server);
		type(login, R.id.editText_UserName, name);
		type(login, R.id.editText_Password, pass);
		click(login, R.id.button_login);
		return login;
	}

	@Test
	public void theUserTabReachesMainThroughTheServersPath() {
		Login login = logIn(1, "www.trackhub.example", USER, USER_PASS);
		waitForScreen(Main.class);
		AppData prefs = AppData.GetInstance(login);
		// The service path is built from the typed server with an http prefix and the service file
		// name; login type 0 marks a user log-in as user 12, with device 34 chosen.
		assertEquals("http://www.trackhub.example/openapiv3.asmx", prefs.getServerPath());
		assertEquals(0, prefs.getLoginType());
		assertEquals(12, prefs.getUserId());
		assertEquals(34, prefs.getSelectedDevice());
	}

	@Test
	public void thePlateTabReachesHome() {
		Login login = logIn(0, "www.trackhub.example", "GD-B12345", "666888");
		waitForScreen(Home.class);
		assertEquals(1, AppData.GetInstance(login).getLoginType());
		assertEquals(34, AppData.GetInstance(login).getSelectedDevice());
	}

	@Test
	public void aUserOnThePlateTabIsRefused() {
		// A user name on the plate tab is refused, and no activity is started.
		Login login = logIn(0, "www.trackhub.example", USER, USER_PASS);
		waitForToast(login, R.string.plate_or_password_error);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
	}

	@Test
	public void anEmptyServerIsRefused() {
		// An empty server is refused before any screen starts.
		Login login = logIn(1, "", USER, USER_PASS);
		waitForToast(login, R.string.server_cannot_be_null);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
	}

	@Test
	public void theSmsButtonOpensTheSmsDevices() {
		click(Robolectric.buildActivity(Login.class).setup().get(), R.id.button_sms);
		waitForScreen(SMSLogin.class);
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void registeringSendsTheDevicePasswordBySms() {
		click(Robolectric.buildActivity(Login.class).setup().get(), R.id.button_reg);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's view holds the two fields in order: the device password, then the phone
		// number.
		ViewGroup fields = (ViewGroup) shadowOf(dialog).getView();
		((EditText) fields.getChildAt(0)).setText("666888");
		((EditText) fields.getChildAt(1)).setText("13912340034");
		confirm(dialog);
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("13912340034", sms.getDestinationAddress());
		// The SMS goes to the device's phone, its text being pw, the password, zx and the phone
		// number, joined by commas.
		assertEquals("pw,666888,zx,13912340034", sms.getText());
	}
}
