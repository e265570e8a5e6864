// Stand-in for OpenIAB's SkuDetails (billing is not rebuilt here): a product's price as the store
// shows it.
package org.onepf.oms.appstore.googleUtils;

public class SkuDetails {
	private final String mPrice;

	public SkuDetails(String price) {
		mPrice = price;
	}

	public String getPrice() {
		return mPrice;
	}
}
