// Stand-in for the store's billing service (the app store's IInAppBillingService), which is not here.
// It sells subscriptions only. Its answers come from its own static state: no products, nothing owned (so
// "not purchased"), and a buy request answers "user canceled" (no store screen here). Only a test's own call
// (reset, addProduct, addPurchase, setBuyResponse) changes that state; the app never
// calls it and the manifest does not name it. A Robolectric test binds it for IabHelper's intent:
//   Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
//   shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind,
//       new ComponentName("com.android.vending", StoreStandIn.class.getName()), new StoreStandIn(application));
// then idles the main looper (shadowOf(Looper.getMainLooper()).idle()) for onServiceConnected. Without that
// binding Robolectric connects with a null binder and IabHelper reports setup failure, as with no store.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class StoreStandIn extends IInAppBillingService.Stub {
	private static final String TAG = "StoreStandIn";

	// the store's response codes
	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;
	public static final int RESULT_BILLING_UNAVAILABLE = 3;
	public static final int RESULT_ITEM_UNAVAILABLE = 4;

	// every item of this store is a subscription
	private static final String SUBS = "subs";

	private static int buyResponse = RESULT_USER_CANCELED;
	private static LinkedHashMap<String, JSONObject> products = new LinkedHashMap<String, JSONObject>();
	private static ArrayList<String[]> purchases = new ArrayList<String[]>();

	private Context context;

	public StoreStandIn(Context context) {
		this.context = context;
	}

	public static synchronized void reset() {
		buyResponse = RESULT_USER_CANCELED;
		products.clear();
		purchases.clear();
	}

	public static synchronized void addProduct(String sku, String title, String price, String description) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("productId", sku);
		o.put("type", SUBS);
		o.put("title", title);
		o.put("price", price);
		o.put("description", description);
		products.put(sku, o);
	}

	// purchaseData: the purchase JSON (with "productId"); signature: base64 SHA1withRSA over it
	public static synchronized void addPurchase(String purchaseData, String signature) throws JSONException {
		String sku = new JSONObject(purchaseData).getString("productId");
		purchases.add(new String[] {sku, purchaseData, signature});
	}

	// the code getBuyIntent answers; with RESULT_OK it also hands out a buy intent for a known product
	public static synchronized void setBuyResponse(int response) {
		buyResponse = response;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
		// Answers 3 for "inapp" as well, unlike the store, which supports one-time items at API
		// version 3; apiVersion and packageName are ignored here, where the store rejects
		// unsupported versions.
		return SUBS.equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException {
		ArrayList<String> details = new ArrayList<String>();
		ArrayList<String> asked = skusBundle.getStringArrayList("ITEM_ID_LIST");
		synchronized (StoreStandIn.class) {
			if (asked != null && SUBS.equals(type)) {
				for (String sku : asked) {
					if (products.containsKey(sku)) {
						details.add(products.get(sku).toString());
					}
				}
			}
		}
		Log.d(TAG, "getSkuDetails " + asked + " -> " + details.size() + " item(s)");
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException {
		Bundle answer = new Bundle();
		synchronized (StoreStandIn.class) {
			int response = buyResponse;
			// Unlike the store, which answers 7 (item already owned) for a SKU the user already
			// holds, this never looks at the stored purchases, so owning an item does not block
			// buying it again.
			if (response == RESULT_OK && !products.containsKey(sku)) {
				response = RESULT_ITEM_UNAVAILABLE;
			}
			Log.d(TAG, "getBuyIntent " + sku + " -> " + response);
			answer.putInt("RESPONSE_CODE", response);
			if (response == RESULT_OK) {
				Intent buy = new Intent("com.android.vending.billing.PURCHASE");
				buy.putExtra("ITEM_ID", sku);
				buy.putExtra("DEVELOPER_PAYLOAD", developerPayload);
				answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buy, PendingIntent.FLAG_IMMUTABLE));
			}
		}
		return answer;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException {
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		synchronized (StoreStandIn.class) {
			if (SUBS.equals(type)) {
				for (String[] p : purchases) {
					skus.add(p[0]);
					data.add(p[1]);
					signatures.add(p[2]);
				}
			}
		}
		Log.d(TAG, "getPurchases " + type + " -> " + skus);
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}
}
