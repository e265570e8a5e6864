/*
 * Checks the store before billing setup has answered: a "full" flag cached in IAP's preferences is
 * read at launch, a purchase made then starts no purchase screen and sends the engine nothing, and
 * restores wait until the main looper delivers setup's answer. Once setup is done, restores and
 * product queries answer at the next frame.
 */
package com.torririx.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.onepf.oms.OpenIabHelper;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The store at start and before billing is set up: needs its own JVM (no helper yet, unpaid). */
@RunWith(RobolectricTestRunner.class)
public class IAPStartTest {
	@Test
	public void startReadsTheCachedFlagDropsAnEarlyPurchaseAndRestoreSetsUp() throws Exception {
		// The flag is cached before launch so start-up reads it as true.
		RuntimeEnvironment.getApplication().getSharedPreferences(IAP.PREFS_NAME, 0).edit().putBoolean("full", true).commit();
		EngineView activity = Host.launch().get();
		// is_purchased is private, so it is called by reflection.
		Method isPurchased = IAP.class.getDeclaredMethod("is_purchased");
		isPurchased.setAccessible(true);
		assertTrue((Boolean) isPurchased.invoke(null));

		IAP.purchase();
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertEquals(Arrays.asList("Render"), Host.frame(activity));

		IAP.restore();
		IAP.restore();
		assertEquals(Arrays.asList("Render"), Host.frame(activity));
		shadowOf(Looper.getMainLooper()).idle();
		// Both early restores fail once setup runs, because the store's records hold no purchase,
		// and the cached flag is cleared.
		assertEquals(Arrays.asList("on_restore_failed", "on_restore_failed", "Render"), Host.frame(activity));
		SharedPreferences iap = activity.getSharedPreferences(IAP.PREFS_NAME, 0);
		assertFalse(iap.getBoolean("full", true));

		IAP.restore();
		// After setup a restore answers without idling the looper.
		assertEquals(Arrays.asList("on_restore_failed", "Render"), Host.frame(activity));

		OpenIabHelper.putSkuDetails("full", "1.99 EUR");
		IAP.acquire_products_information();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("on_product_info 1.99 EUR", "on_restore_failed", "Render"), Host.frame(activity));
	}
}
