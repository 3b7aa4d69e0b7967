/*
 * Runs an in-app subscription purchase and status check through one shared IabHelper. getInstance
 * builds and starts the helper if none exists, and its setup callback either launches the purchase
 * flow, when a purchase was asked for before setup ended, or queries the inventory. The dialog's
 * confirm text starts a purchase, and a finished purchase closes the dialog and queries the
 * inventory again. The inventory callback disposes of the helper, then sends "1" or "0" to
 * JoChatUtils depending on whether details for the monthly SKU came back. Every field is static,
 * so all callers share one helper, activity, dialog and pending-purchase flag.
 */
package com.meldarel.support_classes;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.ServiceConnection;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.meldarel.iraqchat.R;

public class ProcessBilling implements IabHelper.QueryInventoryFinishedListener, IabHelper.OnIabSetupFinishedListener, IabHelper.OnIabPurchaseFinishedListener {
	
	private final static String TAG = "ProcessBilling";
	
	private static String base64EncodedprivateKey ;
	private static IabHelper mHelper;
	private static Activity activity;
	private static Dialog dialog ;
	/**
	 * Created eagerly and passed as the listener to every helper call, so all three callbacks
	 * arrive on this one object.
	 */
	private static ProcessBilling billing = new ProcessBilling() ;
	private static IInAppBillingService mService;
	private static ServiceConnection mServiceConn;
	private static final String SKU_IRAQ_CHAT_MONTHLY_SUB = "iraqchat_monthly_sub" ;
	private static boolean queryItems = false ;
	/**
	 * Set when a purchase is asked for while no helper exists, so onIabSetupFinished launches the
	 * flow instead of querying once setup ends.
	 */
	private static boolean purchaseItems = false ;
	/**
	 * Request code for the purchase flow; the activity's onActivityResult must pass results
	 * through isItInAppBillingRelatedResult so the helper sees this code.
	 */
	public static final int LUNCH_PURCHASE_FLOW = 10001 ;
	
	private ProcessBilling () {
		
	}
	
	/**
	 * Each call re-reads the license string but builds a helper only when none exists; that setup
	 * then goes on to a query or a purchase by itself.
	 */
	public static ProcessBilling getInstance(boolean query) {
		queryItems = query ;
		if (billing == null) {
			billing = new ProcessBilling() ;
		}
		initConnToGooglePlay(queryItems);
		return billing ;
	}
	
	private static void initConnToGooglePlay(boolean q) {
		base64EncodedprivateKey = JoChatUtils.appContext.getString(R.string.app_license);
		if (mHelper == null) {
			initmHelper();
		}
	}
	
	public static void initmHelper() {
		mHelper = new IabHelper(JoChatUtils.appContext, base64EncodedprivateKey);
        mHelper.enableDebugLogging(true);
        // The billing singleton is the setup listener, so onIabSetupFinished continues the chain
        // after setup.
        mHelper.startSetup(billing);
	}
	
	private static void disposeIapInstance() {
		if (mHelper != null) {
			mHelper.dispose();
		}
		// Cleared even when already null, so the next query or purchase always builds and sets up
		// a fresh helper.
		mHelper = null ;
	}
	
	public static boolean isItInAppBillingRelatedResult(int requestCode, int resultCode, Intent data) {
	    // Returns false when no helper exists, which leaves the result for the caller to handle.
	    return mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data);
	}
	
	public void queryPurchasedItems() {
		if (mHelper == null) {
			initmHelper();
		}
		mHelper.queryInventoryAsync(billing);
	}
	
	private static void purchaseItem() {
		// Set before the null check: if setup has to run first, the setup callback sees true and
		// launches the flow; otherwise it is cleared and the flow starts right away.
		purchaseItems = true ;
		if (mHelper == null) {
			initmHelper();
		}else {
			purchaseItems = false ;
			mHelper.launchPurchaseFlow(activity, SKU_IRAQ_CHAT_MONTHLY_SUB, LUNCH_PURCHASE_FLOW, billing, "");
		}
	}
	
	public void showSuperUserSubDialog(Activity act) {
		
		// Kept statically because the purchase flow may start later from the setup callback, which
		// has no activity of its own.
		activity = act ;
		dialog = new Dialog(JoChatUtils.currentContext);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.super_user_pop_up_layout);
		ImageView closeImage =(ImageView)dialog.findViewById(R.id.close_image);
		TextView tv = (TextView)dialog.findViewById(R.id.confirm_text);
		tv.setOnClickListener(new View.OnClickListener() {
		     @Override
		     public void onClick(View v) {
		    	 if (mHelper != null) {
		    		 mHelper.flagEndAsync();
		    	 }
		    	 purchaseItem();
		     }
		 });
		closeImage.setOnClickListener(new View.OnClickListener() {
		     @Override
		     public void onClick(View v) {
		    	 dialog.dismiss();
		    	 // Closing also disposes of the helper, so a later purchase or query starts with a
		    	 // new setup.
		    	 disposeIapInstance();
		     }
		 });
		dialog.show();
	}
	
	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase info) {
		 // The result is not checked, so the dialog closes and the inventory is queried again on
		 // success and on failure alike.
		 dialog.dismiss();
		 queryPurchasedItems();
	}

	@Override
	public void onIabSetupFinished(IabResult result) {

		if (!result.isSuccess()) {
			  Log.e(TAG, "Problem setting up In-app Billing: " + result);
		}else {
			  Log.e(TAG, "success " + result);
			  if (purchaseItems) {
				  purchaseItems = false ;
				  mHelper.launchPurchaseFlow(activity, SKU_IRAQ_CHAT_MONTHLY_SUB, LUNCH_PURCHASE_FLOW, billing, "");
			  }else {
				  queryPurchasedItems();
			  }
		}
	}

	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inv) {
		// Disposed first, so every query ends the helper's session and the next call sets up a new
		// one.
		disposeIapInstance();
		Log.e(TAG, "onQueryInventoryFinished") ;
		if (result.isFailure()) {
			JoChatUtils.callSURegistLink(SettingsVO.getInstance(JoChatUtils.appContext).getUsername(), "0");
			JoChatUtils.suState = "0" ;
		}else {
			// The subscription counts as active only when details for the SKU are present, giving
			// "1"; missing details or a failed query give "0".
			SkuDetails details = inv.getSkuDetails(SKU_IRAQ_CHAT_MONTHLY_SUB) ;
			if (details != null) {
				JoChatUtils.callSURegistLink(SettingsVO.getInstance(JoChatUtils.appContext).getUsername(), "1");
				JoChatUtils.suState = "1" ;
				Log.e(TAG, details.getDescription() + " " + details.getPrice() + " " + details.getSku() + " " + details.getTitle() + " " + details.getType());
			}else {
				JoChatUtils.callSURegistLink(SettingsVO.getInstance(JoChatUtils.appContext).getUsername(), "0");
				JoChatUtils.suState = "0" ;
			}
		}
	}
}
