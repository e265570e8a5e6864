/*
 * Manages one purchasable SKU through OpenIAB and caches whether it is owned in SharedPreferences.
 * start builds the helper, setup completion queries the inventory, and the inventory listener
 * reports the price, stores the flag and posts a restore result. Results reach native code only
 * through EngineView.postRunnable, so the native callbacks run on the GL thread between frames.
 * setActivity must be called first, since every path uses sActivity.
 */
package com.torririx.engine;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;

/**
 * Manages IAP with the OpenIAB library
 */

public class IAP {
	public static final String PREFS_NAME = "iap";

	public static final String SKU_FULL = "full";
	protected static final String TAG = "IAP";

	/**
	 * Passed to launchPurchaseFlow, so the helper can recognise its own result in
	 * handleActivityResult.
	 */
	static final int RC_REQUEST = 10001;

	private static boolean sIsPurchased = false;
	private static EngineView sActivity = null;
	private static OpenIabHelper sHelper = null;
	protected static Inventory sInventory = null;

	public static void setActivity(EngineView _activity) {
		sActivity = _activity;

		SharedPreferences settings = sActivity.getSharedPreferences(PREFS_NAME, 0);
		// The stored flag defaults to the current value, false on first launch.
		sIsPurchased = settings.getBoolean(SKU_FULL, sIsPurchased);
	}

	private static boolean is_purchased() {
		return sIsPurchased;
	}

	/**
	 * Every call builds a fresh helper through start, replacing any earlier one.
	 */
	public static void acquire_products_information() {
		sActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				start();
			}
		});
	}

	public static void purchase() {
		// Does nothing until start has created the helper.
		if (null != sHelper) {
			sActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					sHelper.launchPurchaseFlow(sActivity, SKU_FULL, RC_REQUEST,
							mPurchaseFinishedListener, "");
				}
			});
		}
	}

	public static void restore() {
		sActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// No helper yet: a full setup runs, and its inventory query reports the restore
				// result.
				if (null == sHelper) {
					start();
				}
				else if (null == sInventory) {
					sHelper.queryInventoryAsync(mGotInventoryListener);
				}
				else {
					// A cached inventory is answered from directly without contacting the store
					// again.
					sIsPurchased = sInventory.hasPurchase(SKU_FULL);
					storeState();
					if (sIsPurchased) {
						onRestoreFinished();
					}
					else {
						onRestoreFailed();
					}
				}
			}
		});
	}

	private static void storeState() {
		SharedPreferences settings = sActivity.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(SKU_FULL, sIsPurchased);
		// commit writes synchronously, so the flag is on disk before the callback is posted.
		editor.commit();
	}

	public static void onProductInfo(final String price) {
		// Wrapping the native call in a Runnable makes it run on the GL thread instead of the
		// billing callback's thread.
		sActivity.postRunnable(new Runnable() {
			@Override
			public void run() {
				on_product_info(price);
			}
		});
	}

	public static void onPurchaseNotAllowed() {
		sActivity.postRunnable(new Runnable() {
			@Override
			public void run() {
				on_purchase_not_allowed();
			}
		});
	}

	public static void onPurchaseFailed() {
		sActivity.postRunnable(new Runnable() {
			@Override
			public void run() {
				on_purchase_failed();
			}
		});
	}

	public static void onPurchaseSucceeded() {
		sActivity.postRunnable(new Runnable() {
			@Override
			public void run() {
				on_purchase_succeeded();
			}
		});
	}

	public static void onRestoreFailed() {
		sActivity.postRunnable(new Runnable() {
			@Override
			public void run() {
				on_restore_failed();
			}
		});
	}

	public static void onRestoreFinished() {
		sActivity.postRunnable(new Runnable() {
			@Override
			public void run() {
				on_restore_finished();
			}
		});
	}

	public static boolean handleActivityResult(int requestCode,
			                                   int resultCode, Intent data) {
		// Returns false while no helper exists, so the activity handles the result itself.
		return (null != sHelper) && sHelper.handleActivityResult(requestCode, resultCode, data);
	}

	// Implemented in the native game library
	private static native void on_restore_finished();
	private static native void on_restore_failed();

	private static native void on_purchase_succeeded();
	private static native void on_purchase_failed();
	private static native void on_purchase_not_allowed();

	private static native void on_product_info(String price);

	protected static void complain(String message) {
		Toast.makeText(sActivity, message, Toast.LENGTH_LONG).show();
	}

	private static void start() {
		OpenIabHelper.Options.Builder oBuilder = new OpenIabHelper.Options.Builder().
				setVerifyMode(OpenIabHelper.Options.VERIFY_EVERYTHING).
				addStoreKeys(Config.STORE_KEYS_MAP);

		sHelper = new OpenIabHelper(sActivity, oBuilder.build());
		// Setup is asynchronous; its outcome arrives in mSetupFinishedListener.
		sHelper.startSetup(mSetupFinishedListener);
	}

	// Listener that's called when we finish querying the items and subscriptions we own
	private static IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			// On failure sInventory stays as it was, so a restore with no inventory stored will
			// query again.
			if (result.isFailure()) {
				complain("Failed to query inventory: " + result);
				onRestoreFailed();
				return;
			}
			sInventory = inventory;

			// The price is reported only when the store returned details for the SKU.
			if (sInventory.hasDetails(SKU_FULL)) {
				String price = sInventory.getSkuDetails(SKU_FULL).getPrice();
				onProductInfo(price);
			}

			// Each successful query ends in exactly one restore callback, posted after any product
			// info, including the query started by acquire_products_information.
			sIsPurchased = sInventory.hasPurchase(SKU_FULL);
			storeState();
			if (sIsPurchased) {
				onRestoreFinished();
			}
			else {
				onRestoreFailed();
			}
		}
	};

	// Callback for when a purchase is finished
	private static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

			// A success for a different SKU changes nothing and posts no callback.
			if (result.isFailure()) {
				complain("Error purchasing: " + result);
				onPurchaseFailed();
			}
			else if (purchase.getSku().equals(SKU_FULL)) {
				// give user access to premium content and update the UI
				sIsPurchased = true;
				storeState();
				onPurchaseSucceeded();
			}

		}
	};

	// team Android: IABs + OpenIAB part
	// Callback for when setup process finishes
    private static IabHelper.OnIabSetupFinishedListener mSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
        public void onIabSetupFinished(IabResult result) {
            // A setup failure only shows a toast. No native callback is posted, and sHelper stays
            // assigned.
            if (!result.isSuccess()) {
                complain("Problem setting up in-app billing: " + result);
                return;
            }

            // Query inventory
            sHelper.queryInventoryAsync(mGotInventoryListener);
        }
    };

    static {
        // Loaded when the class initialises, which happens in EngineView.onCreate through
        // setActivity, before any native method here can run.
        System.loadLibrary("game");
    }
}
