/*
 * Checks that launching Setup finishes it and hands straight on to LoginActivity2, and that a
 * server picked on the login's spinner is still selected on the login screen that Setup opens
 * after it.
 */
package com.fw.mongoose4g.activity;

import android.widget.Spinner;

import com.fw.mongoose4g.R;
import com.fw.mongoose4g.StandInTest;

import org.junit.Test;
import org.robolectric.Robolectric;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SetupTest extends StandInTest {
	@Test
	public void setupHandsOnToTheLoginAtOnce() {
		Setup setup = Robolectric.buildActivity(Setup.class).setup().get();
		waitForScreen(LoginActivity2.class);
		assertTrue(setup.isFinishing());
	}

	@Test
	public void theServerChosenAtTheLoginStaysChosenThroughSetup() {
		LoginActivity2 login = Robolectric.buildActivity(LoginActivity2.class).setup().get();
		((Spinner) login.findViewById(R.id.spinner_Server)).setSelection(1);
		// Runs the main-thread work the selection posts, so it is done before Setup is built.
		shadowOf(getMainLooper()).idle();
		Robolectric.buildActivity(Setup.class).setup();
		LoginActivity2 next = waitForScreen(LoginActivity2.class);
		// Lets the new login screen's posted main-thread work run before its spinner is read.
		shadowOf(getMainLooper()).idle();
		assertEquals(1, ((Spinner) next.findViewById(R.id.spinner_Server)).getSelectedItemPosition());
	}
}
