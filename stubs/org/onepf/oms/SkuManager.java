// Stand-in for OpenIAB's SkuManager (billing is not rebuilt here): keeps each store's SKU for an
// app SKU.
package org.onepf.oms;

import java.util.HashMap;
import java.util.Map;

public class SkuManager {
	private static final SkuManager sInstance = new SkuManager();

	private final Map<String, String> mStoreSkus = new HashMap<String, String>();

	public static SkuManager getInstance() {
		return sInstance;
	}

	public void mapSku(String sku, String storeName, String storeSku) {
		mStoreSkus.put(storeName + "/" + sku, storeSku);
	}
}
