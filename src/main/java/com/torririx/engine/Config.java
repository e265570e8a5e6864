/*
 * Holds the in-app purchase constants: the SKU id, and the store-name-to-public-key map that
 * IAP.start passes into the OpenIAB helper options.
 */
package com.torririx.engine;

import java.util.HashMap;
import java.util.Map;

import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.SkuManager;

public final class Config {
	private Config() {}

	public static final String SKU_FULL = "full";
	public static final String GOOGLE_PLAY_KEY = "YOUR_GOOGLE_PLAY_PUBLIC_KEY";

	public static final Map<String, String> STORE_KEYS_MAP = new HashMap<String, String>();
	static {
		STORE_KEYS_MAP.put(OpenIabHelper.NAME_GOOGLE, GOOGLE_PLAY_KEY);
		// Runs once at class load, so this store-specific SKU mapping is registered with the
		// SkuManager singleton before IAP.start builds a helper from STORE_KEYS_MAP.
		SkuManager.getInstance().mapSku(SKU_FULL, OpenIabHelper.NAME_AMAZON, "com.norverel.home.full");
	}
}
