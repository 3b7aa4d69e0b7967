/*
 * Maps each owned sku to its details. IabHelper fills it through the package-private
 * addSkuDetails, and callers look items up by sku.
 */
package com.meldarel.support_classes;

import java.util.HashMap;

/**
 * What queryInventoryAsync found: SkuDetails only for the items the user owns (verified purchases).
 */
public class Inventory {
	private static final String TAG = "Inventory";

	private HashMap<String, SkuDetails> ownedSkus = new HashMap<String, SkuDetails>();

	void addSkuDetails(SkuDetails details) {
		// A repeated sku replaces its earlier details.
		ownedSkus.put(details.getSku(), details);
	}

	// null when the item is not owned
	public SkuDetails getSkuDetails(String sku) {
		return ownedSkus.get(sku);
	}
}
