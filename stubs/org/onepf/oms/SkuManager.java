// Stand-in for OpenIAB's SkuManager (billing is not rebuilt here): the stand-in store sells each
// product under the app's own SKU, so a store SKU mapping is accepted and not needed.
package org.onepf.oms;

public class SkuManager {
	private static final SkuManager sInstance = new SkuManager();

	public static SkuManager getInstance() {
		return sInstance;
	}

	/**
	 * Ignored in this stub, whereas OpenIAB records the mapping.
	 */
	public void mapSku(String sku, String storeName, String storeSku) {
	}
}
