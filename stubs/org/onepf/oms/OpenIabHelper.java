// Stand-in for OpenIAB's OpenIabHelper (billing is not rebuilt here): one store whose records
// start with no purchase and no product details. The purchase screen is started as an activity
// for result; only RESULT_OK for that request code buys the SKU.
package org.onepf.oms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.onepf.oms.appstore.googleUtils.SkuDetails;

public class OpenIabHelper {
	public static final String NAME_GOOGLE = "google";
	public static final String NAME_AMAZON = "amazon";

	/** Action of the store's purchase screen; its extra "sku" names the product. */
	private static final String ACTION_PURCHASE = "org.onepf.oms.PURCHASE";

	// The store's records, shared by every helper.
	private static final Map<String, SkuDetails> sDetails = new HashMap<String, SkuDetails>();
	private static final Set<String> sPurchases = new HashSet<String>();

	/** The test's own call: puts product details for sku in the store's records. */
	public static void putSkuDetails(String sku, String price) {
		sDetails.put(sku, new SkuDetails(price));
	}

	public static class Options {
		public static final int VERIFY_EVERYTHING = 0;

		public static class Builder {
			/**
			 * The mode is ignored in this stub, while OpenIAB uses it to decide which purchases to
			 * verify.
			 */
			public Builder setVerifyMode(int verifyMode) {
				return this;
			}

			public Builder addStoreKeys(Map<String, String> keys) {
				return this;
			}

			public Options build() {
				return new Options();
			}
		}
	}

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private int mRequestCode = -1;
	private String mSku;
	private IabHelper.OnIabPurchaseFinishedListener mPurchaseListener;

	/**
	 * Context and options are ignored here.
	 */
	public OpenIabHelper(Context context, Options options) {
	}

	/** Answers on the main thread, after the caller has returned. */
	public void startSetup(final IabHelper.OnIabSetupFinishedListener listener) {
		// Setup always succeeds in this stub without reaching any store, unlike OpenIAB, which can
		// fail to find one.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onIabSetupFinished(new IabResult(IabResult.OK, "Setup successful."));
			}
		});
	}

	/** Answers on the main thread with a snapshot of the store's records. */
	public void queryInventoryAsync(final IabHelper.QueryInventoryFinishedListener listener) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(IabResult.OK, "Inventory refreshed."),
						new Inventory(sDetails, sPurchases));
			}
		});
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			IabHelper.OnIabPurchaseFinishedListener listener, String extraData) {
		mRequestCode = requestCode;
		mSku = sku;
		mPurchaseListener = listener;
		act.startActivityForResult(new Intent(ACTION_PURCHASE).putExtra("sku", sku), requestCode);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		IabHelper.OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		if (resultCode == Activity.RESULT_OK) {
			sPurchases.add(mSku);
			listener.onIabPurchaseFinished(new IabResult(IabResult.OK, "Success"), new Purchase(mSku));
		} else {
			listener.onIabPurchaseFinished(new IabResult(IabResult.USER_CANCELED, "User canceled."), null);
		}
		return true;
	}
}
