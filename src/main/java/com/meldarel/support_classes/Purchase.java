/*
 * Keeps only productId from the purchase JSON; a missing field or malformed JSON throws
 * JSONException, which IabHelper reports as unreadable.
 */
package com.meldarel.support_classes;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase whose signed data the store returned (INAPP_PURCHASE_DATA); only built after its
 * signature verified.
 */
public class Purchase {
	private static final String TAG = "Purchase";

	private String sku;

	public Purchase(String purchaseData) throws JSONException {
		sku = new JSONObject(purchaseData).getString("productId");
	}

	public String getSku() {
		return sku;
	}
}
