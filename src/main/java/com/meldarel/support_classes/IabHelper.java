/*
 * Billing runs in stages. startSetup binds the store service, and onServiceConnected checks
 * subscription support before setting setupDone. Queries and purchases are refused until setupDone
 * is set. queryInventoryAsync runs queryOwned on a worker thread and posts its outcome to the main
 * thread through postInventory. launchPurchaseFlow opens the buy screen and saves the request code
 * and listener. The activity's onActivityResult must pass its result to handleActivityResult,
 * which finishes the purchase. asyncInProgress allows one such operation at a time. dispose
 * unbinds the service and makes late results be dropped.
 */
package com.meldarel.support_classes;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * In-app billing (v3) over the store's IInAppBillingService, for the subscription items ("subs").
 * Setup and inventory results reach their listeners on the main thread. A purchase counts only when
 * its signature verifies against the licence key given here; with no key, none does.
 */
public class IabHelper {
	private static final String TAG = "IabHelper";

	// the store's response codes
	public static final int BILLING_RESPONSE_OK = 0;
	/**
	 * handleActivityResult reports a canceled buy screen with this code.
	 */
	public static final int BILLING_RESPONSE_USER_CANCELED = 1;
	// this helper's own failure codes
	public static final int HELPER_NO_STORE = -1;
	/**
	 * The helper's own codes are negative, so they stay apart from the store's codes, which are
	 * zero or above.
	 */
	public static final int HELPER_REMOTE_ERROR = -2;
	public static final int HELPER_BAD_RESPONSE = -3;
	public static final int HELPER_VERIFICATION_FAILED = -4;
	public static final int HELPER_NOT_SET_UP = -5;
	public static final int HELPER_BUSY = -6;

	/**
	 * Passed as the API version in every service call.
	 */
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_SUBS = "subs";
	/**
	 * Key of the status in each response Bundle; when it is missing, the code reads it as
	 * HELPER_BAD_RESPONSE.
	 */
	private static final String RESPONSE_CODE = "RESPONSE_CODE";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	private Context context;
	private String base64PublicKey;
	private boolean debugLogging = false;
	/**
	 * Delivers the bind failure and inventory results on the main thread.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Null until the service connects, and again after a disconnect or dispose.
	 */
	private IInAppBillingService service;
	private ServiceConnection serviceConn;
	/**
	 * True only when bindService succeeded, so dispose unbinds only a real binding.
	 */
	private boolean bound = false;
	/**
	 * Set only after isBillingSupported answered OK for subscriptions; cleared by a disconnect or
	 * by dispose.
	 */
	private boolean setupDone = false;
	/**
	 * Once set it is never cleared; a late connection or inventory result is then ignored.
	 */
	private boolean disposed = false;
	/**
	 * Set when a query starts or a buy screen opens. Cleared by postInventory,
	 * handleActivityResult or flagEndAsync.
	 */
	private boolean asyncInProgress = false;
	private int purchaseRequestCode;
	/**
	 * Non-null exactly while a launched purchase waits for its result; handleActivityResult uses
	 * it as the pending marker.
	 */
	private OnIabPurchaseFinishedListener purchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		context = ctx;
		this.base64PublicKey = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		debugLogging = enable;
	}

	private void logDebug(String msg) {
		if (debugLogging) {
			Log.d(TAG, msg);
		}
	}

	// Binds the store's billing service; the listener hears whether subscriptions can be bought.
	public void startSetup(final OnIabSetupFinishedListener listener) {
		serviceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// A connection that arrives after dispose is ignored, and the setup listener is
				// never called.
				if (disposed) {
					return;
				}
				service = IInAppBillingService.Stub.asInterface(binder);
				if (service == null) {
					listener.onIabSetupFinished(new IabResult(HELPER_NO_STORE, "No billing service answered"));
					return;
				}
				try {
					int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_SUBS);
					if (response != BILLING_RESPONSE_OK) {
						listener.onIabSetupFinished(new IabResult(response, "Subscriptions are not supported"));
						return;
					}
					// Set before the listener runs, so the listener can query or buy right away.
					setupDone = true;
					logDebug("setup done");
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_OK, "Setup successful"));
				} catch (RemoteException e) {
					e.printStackTrace();
					listener.onIabSetupFinished(new IabResult(HELPER_REMOTE_ERROR, "Billing service failed"));
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				logDebug("billing service disconnected");
				service = null;
				// After a disconnect, queries and purchases report HELPER_NOT_SET_UP.
				setupDone = false;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Restricts the bind to the store's package, so no other app's service with this action
		// can answer.
		intent.setPackage("com.android.vending");
		bound = context.bindService(intent, serviceConn, Context.BIND_AUTO_CREATE);
		if (!bound) {
			// Posted rather than called directly, so the failure, like a connection, reaches the
			// listener on the main thread after startSetup returns.
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onIabSetupFinished(new IabResult(HELPER_NO_STORE, "No billing service on this device"));
				}
			});
		}
	}

	public void dispose() {
		logDebug("dispose");
		// Set first, so any callback still queued sees the helper as gone.
		disposed = true;
		setupDone = false;
		purchaseListener = null;
		if (bound) {
			context.unbindService(serviceConn);
			bound = false;
		}
		service = null;
	}

	/**
	 * Clears the busy flag. The helper itself calls this when an inventory result is posted and
	 * when a purchase ends or fails to launch.
	 */
	public void flagEndAsync() {
		asyncInProgress = false;
	}

	// Owned subscriptions whose purchase signature verifies, with their details, found off the main thread.
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		// Copied to a local, so the worker keeps the service it started with even if dispose or a
		// disconnect clears the field.
		final IInAppBillingService svc = service;
		if (!setupDone || svc == null) {
			// Passes endAsync false because this call never set the flag. A rejected call
			// therefore cannot clear the flag of an operation that is still running.
			postInventory(listener, new IabResult(HELPER_NOT_SET_UP, "Billing is not set up"), null, false);
			return;
		}
		if (asyncInProgress) {
			postInventory(listener, new IabResult(HELPER_BUSY, "Another billing operation is running"), null, false);
			return;
		}
		// Set on the calling thread before the worker starts, so a second call made right away is
		// turned away as busy.
		asyncInProgress = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				Inventory inv = new Inventory();
				IabResult result;
				try {
					result = queryOwned(svc, inv);
				} catch (RemoteException e) {
					e.printStackTrace();
					result = new IabResult(HELPER_REMOTE_ERROR, "Billing service failed");
				} catch (JSONException e) {
					e.printStackTrace();
					result = new IabResult(HELPER_BAD_RESPONSE, "Unreadable answer from the billing service");
				}
				// On failure the partly filled inventory is dropped and the listener gets null.
				postInventory(listener, result, result.isSuccess() ? inv : null, true);
			}
		}).start();
	}

	private void postInventory(final QueryInventoryFinishedListener listener, final IabResult result, final Inventory inv, final boolean endAsync) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (endAsync) {
					// Cleared before the disposed check, so a disposed helper is not left busy.
					flagEndAsync();
				}
				if (disposed) {
					logDebug("inventory result dropped, helper disposed: " + result);
					return;
				}
				listener.onQueryInventoryFinished(result, inv);
			}
		});
	}

	private IabResult queryOwned(IInAppBillingService svc, Inventory inv) throws RemoteException, JSONException {
		String packageName = context.getPackageName();
		Bundle owned = svc.getPurchases(API_VERSION, packageName, ITEM_TYPE_SUBS, null);
		int response = owned.getInt(RESPONSE_CODE, HELPER_BAD_RESPONSE);
		if (response != BILLING_RESPONSE_OK) {
			return new IabResult(response, "Owned items query failed");
		}
		ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		// Purchase data and signatures pair by index, so lists of different lengths cannot be
		// matched and the whole answer is rejected.
		if (dataList == null || signatureList == null || dataList.size() != signatureList.size()) {
			return new IabResult(HELPER_BAD_RESPONSE, "Owned items answer is incomplete");
		}
		ArrayList<String> ownedSkus = new ArrayList<String>();
		for (int i = 0; i < dataList.size(); i++) {
			// Each purchase is checked on its own. With three purchases where the second signature
			// fails, ownedSkus gets two skus.
			if (verifyPurchase(dataList.get(i), signatureList.get(i))) {
				// Malformed purchase JSON throws JSONException, which fails the whole query with
				// HELPER_BAD_RESPONSE.
				ownedSkus.add(new Purchase(dataList.get(i)).getSku());
			} else {
				Log.w(TAG, "Purchase signature does not verify, item not counted");
			}
		}
		logDebug("verified owned items: " + ownedSkus);
		if (ownedSkus.isEmpty()) {
			// Owning nothing is a success: the inventory stays empty and getSkuDetails is not
			// called.
			return new IabResult(BILLING_RESPONSE_OK, "No owned items");
		}
		Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", ownedSkus);
		// Details are asked for verified skus only, so Inventory never lists an item whose
		// signature failed.
		Bundle details = svc.getSkuDetails(API_VERSION, packageName, ITEM_TYPE_SUBS, query);
		response = details.getInt(RESPONSE_CODE, HELPER_BAD_RESPONSE);
		if (response != BILLING_RESPONSE_OK) {
			return new IabResult(response, "Item details query failed");
		}
		ArrayList<String> detailsList = details.getStringArrayList("DETAILS_LIST");
		if (detailsList == null) {
			return new IabResult(HELPER_BAD_RESPONSE, "Item details answer is incomplete");
		}
		for (String json : detailsList) {
			// One unreadable details entry fails the whole query through JSONException.
			inv.addSkuDetails(new SkuDetails(json));
		}
		return new IabResult(BILLING_RESPONSE_OK, "Inventory refreshed");
	}

	// Starts the store's buy screen for sku; its result comes back through handleActivityResult.
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		if (!setupDone || service == null) {
			// Unlike the inventory query, every early failure here calls the listener at once on
			// the caller's thread.
			listener.onIabPurchaseFinished(new IabResult(HELPER_NOT_SET_UP, "Billing is not set up"), null);
			return;
		}
		if (asyncInProgress) {
			listener.onIabPurchaseFinished(new IabResult(HELPER_BUSY, "Another billing operation is running"), null);
			return;
		}
		try {
			Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_SUBS, extraData);
			int response = buy.getInt(RESPONSE_CODE, HELPER_BAD_RESPONSE);
			PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
			if (response != BILLING_RESPONSE_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Store refused to sell " + sku), null);
				return;
			}
			if (buyIntent == null) {
				listener.onIabPurchaseFinished(new IabResult(HELPER_BAD_RESPONSE, "Store gave no buy intent for " + sku), null);
				return;
			}
			// Purchase state is set only after both checks pass, right before the buy screen
			// starts.
			asyncInProgress = true;
			purchaseRequestCode = requestCode;
			purchaseListener = listener;
			logDebug("launching buy intent for " + sku + ", request " + requestCode);
			act.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (RemoteException e) {
			e.printStackTrace();
			listener.onIabPurchaseFinished(new IabResult(HELPER_REMOTE_ERROR, "Billing service failed"), null);
		} catch (IntentSender.SendIntentException e) {
			e.printStackTrace();
			flagEndAsync();
			purchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(HELPER_REMOTE_ERROR, "Could not start the buy screen"), null);
		}
	}

	// True when the result answers the pending purchase; the purchase listener then hears the outcome.
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false for any other request code, or when no purchase is waiting, so the
		// activity handles that result itself.
		if (purchaseListener == null || requestCode != purchaseRequestCode) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = purchaseListener;
		purchaseListener = null;
		// The pending state is cleared before the listener runs, so the listener can start another
		// purchase.
		flagEndAsync();
		IabResult result;
		Purchase purchase = null;
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(BILLING_RESPONSE_USER_CANCELED, "Purchase canceled");
		} else if (resultCode != Activity.RESULT_OK || data == null) {
			result = new IabResult(HELPER_BAD_RESPONSE, "Unknown purchase result " + resultCode);
		} else {
			int response = data.getIntExtra(RESPONSE_CODE, HELPER_BAD_RESPONSE);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			if (response != BILLING_RESPONSE_OK) {
				result = new IabResult(response, "Purchase failed");
			} else if (purchaseData == null || signature == null) {
				result = new IabResult(HELPER_BAD_RESPONSE, "Purchase result without data or signature");
			} else if (!verifyPurchase(purchaseData, signature)) {
				result = new IabResult(HELPER_VERIFICATION_FAILED, "Purchase signature does not verify");
			} else {
				try {
					purchase = new Purchase(purchaseData);
					result = new IabResult(BILLING_RESPONSE_OK, "Purchase successful");
				} catch (JSONException e) {
					e.printStackTrace();
					result = new IabResult(HELPER_BAD_RESPONSE, "Unreadable purchase data");
				}
			}
		}
		logDebug("purchase finished: " + result);
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	// SHA1withRSA over the purchase data, against the base64 X.509 licence key; no key, no purchase.
	private boolean verifyPurchase(String purchaseData, String base64Signature) {
		// With no key, every purchase fails here, so queries find nothing owned and purchases end
		// as HELPER_VERIFICATION_FAILED.
		if (TextUtils.isEmpty(base64PublicKey)) {
			Log.w(TAG, "No licence key: purchase not verified");
			return false;
		}
		try {
			// The key is decoded and parsed again on every check.
			byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			verifier.update(purchaseData.getBytes(StandardCharsets.UTF_8));
			return verifier.verify(Base64.decode(base64Signature, Base64.DEFAULT));
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		}
		return false;
	}
}
