/*
 * Parses one details JSON string. productId is required and throws JSONException when missing,
 * while the other fields use optString and default to an empty string.
 */
package com.meldarel.support_classes;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One item of the store's DETAILS_LIST answer.
 */
public class SkuDetails {
	private static final String TAG = "SkuDetails";

	private String sku;
	private String type;
	private String price;
	private String title;
	private String description;

	public SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		// Inventory keys its entries by this value.
		sku = o.getString("productId");
		type = o.optString("type");
		price = o.optString("price");
		title = o.optString("title");
		description = o.optString("description");
	}

	public String getSku() {
		return sku;
	}

	public String getType() {
		return type;
	}

	public String getPrice() {
		return price;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}
}
