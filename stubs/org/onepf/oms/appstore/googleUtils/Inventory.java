// Stand-in for OpenIAB's Inventory (billing is not rebuilt here): product details and purchases as
// the store had them when it was queried.
package org.onepf.oms.appstore.googleUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Inventory {
	private final Map<String, SkuDetails> mDetails;
	private final Set<String> mPurchases;

	public Inventory(Map<String, SkuDetails> details, Set<String> purchases) {
		mDetails = new HashMap<String, SkuDetails>(details);
		mPurchases = new HashSet<String>(purchases);
	}

	public boolean hasPurchase(String sku) {
		return mPurchases.contains(sku);
	}

	public boolean hasDetails(String sku) {
		return mDetails.containsKey(sku);
	}

	public SkuDetails getSkuDetails(String sku) {
		return mDetails.get(sku);
	}
}
