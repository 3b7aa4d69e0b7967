// Stand-in for the store's in-app billing v3 AIDL contract (com.android.vending.billing.IInAppBillingService):
// only the calls IabHelper makes, as a plain Java interface; the Stub works within one process (no Parcel marshalling).
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

	// 0 when the item type (e.g. "subs") is supported for this API version and package
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	// skusBundle: "ITEM_ID_LIST"; answers "RESPONSE_CODE" and "DETAILS_LIST" (JSON strings)
	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	// answers "RESPONSE_CODE" and, when 0, "BUY_INTENT" (a PendingIntent)
	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	// answers "RESPONSE_CODE", "INAPP_PURCHASE_ITEM_LIST", "INAPP_PURCHASE_DATA_LIST", "INAPP_DATA_SIGNATURE_LIST"
	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		// the service object itself when it lives in this process; null otherwise
		public static IInAppBillingService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			if (local instanceof IInAppBillingService) {
				return (IInAppBillingService) local;
			}
			// Returns null for a binder from another process, unlike the AIDL-generated Stub,
			// which wraps it in a Proxy that marshals each call through transact.
			return null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
