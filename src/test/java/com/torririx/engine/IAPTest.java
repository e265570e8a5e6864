/*
 * Drives the store through EngineView after setup: every IAP result reaches the engine log only at
 * the next frame, and the "full" flag in IAP's preferences follows the outcome of each purchase.
 */
package com.torririx.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The store after setup, through EngineView and the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class IAPTest {
	@Test
	public void purchaseScreenDecidesAndTheStoreRestoresIt() {
		EngineView activity = Host.launch().get();
		SharedPreferences iap = activity.getSharedPreferences(IAP.PREFS_NAME, 0);
		// Before anything is bought, querying the store reports a failed restore.
		IAP.acquire_products_information();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("on_restore_failed", "Render"), Host.frame(activity));

		IAP.purchase();
		ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
		// IAP starts the purchase screen with request code 10001; the billing helper handles
		// results only for that code.
		assertEquals(10001, screen.requestCode);
		// A cancelled screen shows an error toast, tells the engine the purchase failed and caches
		// the flag as false.
		shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error purchasing: "));
		assertEquals(Arrays.asList("on_purchase_failed", "Render"), Host.frame(activity));
		assertFalse(iap.getBoolean("full", true));

		// A result for any other request code is left unhandled.
		assertFalse(IAP.handleActivityResult(10002, Activity.RESULT_OK, null));
		IAP.purchase();
		screen = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, null);
		assertEquals(Arrays.asList("on_purchase_succeeded", "Render"), Host.frame(activity));
		// A successful purchase caches the flag as true.
		assertTrue(iap.getBoolean("full", false));

		IAP.acquire_products_information();
		shadowOf(Looper.getMainLooper()).idle();
		IAP.restore();
		// With the purchase now in the store's records, both the query and the restore report
		// success.
		assertEquals(Arrays.asList("on_restore_finished", "on_restore_finished", "Render"), Host.frame(activity));
	}

	@Test
	public void notAllowedReachesTheEngineAtTheNextFrame() {
		EngineView activity = Host.launch().get();
		// Called directly, with no store involved, and still delivered only at the next frame.
		IAP.onPurchaseNotAllowed();
		assertEquals(Arrays.asList("on_purchase_not_allowed", "Render"), Host.frame(activity));
	}
}
