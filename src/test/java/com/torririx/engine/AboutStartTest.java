package com.torririx.engine;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The About dialog before any activity is set: needs its own JVM. */
@RunWith(RobolectricTestRunner.class)
public class AboutStartTest {
	/**
	 * No activity has been built in this class, so showAbout must neither throw nor open any
	 * dialog.
	 */
	@Test
	public void aboutDoesNothingBeforeAnActivityIsSet() {
		Extensions.showAbout();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
