/*
 * Drives the SU subscription against the live server, with the billing service bound to
 * StoreStandIn. Each test starts from a reset store that holds one monthly product and one
 * purchase, a newly registered user, and that user marked SU active on the server. registeredSu
 * then waits for the app to report to the SU registration page and reads back the server's SU
 * state over a peer XMPP connection. The login test shows the inventory query setting the server's
 * SU to zero. The profile test takes the confirm dialog through a refused buy and then an accepted
 * one.
 */
package com.meldarel.support_classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.StoreStandIn;
import com.meldarel.LiveServerTest;
import com.meldarel.http_async_tasks.InAppPurchaseRegisterAsyncTask;
import com.meldarel.iqchat.custom_provider.SuState;
import com.meldarel.iraqchat.OthersProfileActivity;
import com.meldarel.iraqchat.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The SU subscription through IabHelper and the store stand-in; no key ships, so nothing verifies. */
public class SubscriptionTest extends LiveServerTest {

	private static final String SKU = "iraqchat_monthly_sub";
	/**
	 * The same JSON is stored in the store as an owned purchase and later returned by the buy
	 * screen, so both paths carry identical purchase data.
	 */
	private static final String PURCHASE = "{\"productId\":\"" + SKU + "\",\"purchaseToken\":\"t1\"}";
	private User me;

	@Before
	public void bindTheStoreAndLogIn() throws Exception {
		// Clears products, purchases and the buy response left by an earlier test; until
		// setBuyResponse is called, the store refuses to sell, as the second test relies on.
		StoreStandIn.reset();
		StoreStandIn.addProduct(SKU, "SU", "1.00", "monthly");
		StoreStandIn.addPurchase(PURCHASE, "c2lnbmF0dXJl");
		// Cleared so that registeredSu waits only for a report made during this test.
		InAppPurchaseRegisterAsyncTask.requestResult = null;
		// Robolectric maps this bind intent to StoreStandIn, so the app's bindService connects to
		// it.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", StoreStandIn.class.getName()), new StoreStandIn(app));
		me = register("subs");
		// The server starts at "1", so a later "0" proves the app itself changed it.
		suOnServer("1");
	}

	/**
	 * Sets the server-side SU flag directly through the backend page; the two date fields are sent
	 * as a pair of quote characters.
	 */
	private void suOnServer(String active) throws Exception {
		get("regist_su?username=" + me.number + "&type=AndroidIAP&date=''&exp_date=''&active=" + active);
	}

	/** Waits until the app told the SU registration page, then asks the server's SU IQ. */
	private String registeredSu() throws Exception {
		waitFor("the SU registration page", () -> InAppPurchaseRegisterAsyncTask.requestResult != null);
		// Reset so the next call waits for a fresh report; without it, a second call would return
		// at once on the old result.
		InAppPurchaseRegisterAsyncTask.requestResult = null;
		return ((SuState) peer(me).createPacketCollectorAndSend(new SuState()).nextResultOrThrow()).getSuState();
	}

	@Test
	public void loginsInventoryQueryTurnsTheServersSuBackToZero() throws Exception {
		Thread login = startLogIn(me);
		login.join(15000);
		// the main looper has not run yet: the billing answer waits for it
		for (int n = 0; n < 200 && !"1".equals(JoChatUtils.suState); n++) {
			Thread.sleep(50);
		}
		assertEquals("1", JoChatUtils.suState);
		assertEquals("0", registeredSu());
		assertEquals("0", JoChatUtils.suState);
	}

	@Test
	public void confirmStartsThePurchaseFlowAndAnUnverifiedPurchaseLeavesSuZero() throws Exception {
		logIn(me);
		// Consumes the report from login's inventory query, so later waits only see reports made
		// by the dialog.
		registeredSu();
		User other = register("subs");
		Intent i = new Intent(app, OthersProfileActivity.class).putExtra("nickname", other.nickname).putExtra("jid", other.jid());
		OthersProfileActivity profile = Robolectric.buildActivity(OthersProfileActivity.class, i).setup().get();
		ShadowActivity shadow = shadowOf(profile);

		// the store refuses: the dialog closes, no buy screen
		profile.findViewById(R.id.chat_btn).performClick();
		Dialog su = ShadowDialog.getLatestDialog();
		// Opening the SU dialog makes its own report, which has to be drained before the confirm
		// click.
		registeredSu();
		su.findViewById(R.id.confirm_text).performClick();
		waitFor("the refusal", () -> !su.isShowing());
		assertNull(shadow.getLastIntentSenderRequest());
		// The refusal also reports to the server.
		registeredSu();

		// the store sells: its buy screen answers with a purchase that does not verify
		StoreStandIn.setBuyResponse(StoreStandIn.RESULT_OK);
		profile.findViewById(R.id.chat_btn).performClick();
		Dialog again = ShadowDialog.getLatestDialog();
		registeredSu();
		// The earlier reports left the server at "0", so it is set back to "1"; the final "0" then
		// comes from the purchase result alone.
		suOnServer("1");
		again.findViewById(R.id.confirm_text).performClick();
		waitFor("the buy screen", () -> shadow.getLastIntentSenderRequest() != null);
		// The activity result below has to carry this request code for ProcessBilling to treat it
		// as the purchase answer.
		assertEquals(ProcessBilling.LUNCH_PURCHASE_FLOW, shadow.getLastIntentSenderRequest().requestCode);
		assertTrue(again.isShowing());
		// A RESPONSE_CODE of 0 is the billing result for success.
		Intent bought = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", PURCHASE)
				.putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
		shadow.callOnActivityResult(ProcessBilling.LUNCH_PURCHASE_FLOW, Activity.RESULT_OK, bought);
		assertFalse(again.isShowing());
		// The purchase does not verify, so the app reports SU as "0" and clears its own state.
		assertEquals("0", registeredSu());
		assertEquals("0", JoChatUtils.suState);
	}
}
