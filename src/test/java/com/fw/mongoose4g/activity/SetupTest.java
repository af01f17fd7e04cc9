package com.fw.mongoose4g.activity;

import com.fw.mongoose4g.StandInTest;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertTrue;

public class SetupTest extends StandInTest {
	@Test
	public void setupHandsOnToTheLoginAtOnce() {
		Setup setup = Robolectric.buildActivity(Setup.class).setup().get();
		waitForScreen(LoginActivity2.class);
		assertTrue(setup.isFinishing());
	}
}
