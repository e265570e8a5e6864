// Stand-in for OpenIAB's Purchase (billing is not rebuilt here): the product that was bought.
package org.onepf.oms.appstore.googleUtils;

public class Purchase {
	private final String mSku;

	public Purchase(String sku) {
		mSku = sku;
	}

	public String getSku() {
		return mSku;
	}
}
