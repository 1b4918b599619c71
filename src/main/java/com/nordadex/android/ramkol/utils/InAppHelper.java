/*
 * Wraps the shared IabHelper billing helper for a single in-app product, the "donate" SKU. init
 * builds the helper and starts setup. On success, the setup listener queries the inventory. A
 * donate purchase found there, or one completed by a purchase flow, goes to consume, which shows
 * the donation message and consumes the purchase so it can be bought again. The hosting activity
 * must forward its activity results through handleActivityResult for a purchase flow to finish.
 * dispose clears the static helper, and the async listeners check for null, so callbacks that
 * arrive afterwards do nothing.
 */
package com.nordadex.android.ramkol.utils;

import android.app.Activity;
import android.content.Intent;

import com.nordadex.android.common.logger.Logger;
import com.nordadex.android.ramkol.R;
import com.nordadex.android.utils.Helper;
import com.nordadex.android.utils.billing.IabHelper;
import com.nordadex.android.utils.billing.IabResult;
import com.nordadex.android.utils.billing.Inventory;
import com.nordadex.android.utils.billing.Purchase;

import java.util.LinkedList;
import java.util.List;

public class InAppHelper {
	private static final String DONATE = "donate";
	private static IabHelper iabHelper = null;

	/**
	 * Runs once setup ends; only a successful setup on a helper that is still live goes on to the
	 * inventory query.
	 */
	private static IabHelper.OnIabSetupFinishedListener setupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
		public void onIabSetupFinished(IabResult result) {
			if (!result.isSuccess()) {
				// Oh noes, there was a problem.
				Logger.error("Billing setup failed (%s)!!!", result.getMessage());
			} else if (iabHelper == null) {
				Logger.info("IabHelper disposed before setup finished!");
			} else {
				// IAB is fully set up. Now, let's get an inventory of stuff we
				// own.
				try {
					Logger.info("IabHelper setup succeeded! Check inventory.");
					
					List<String> skus = new LinkedList<>();
					skus.add(DONATE);
					// Passing true also fetches item details for the listed SKUs; the result
					// arrives in queryInventoryFinishedListener.
					iabHelper.queryInventoryAsync(true, skus, queryInventoryFinishedListener);
				} catch (Exception e) {
					Logger.error(e, "Failed to query on donate item");
				}
			}
		}
	};

	private static IabHelper.QueryInventoryFinishedListener queryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inv) {
			Logger.info("Query inventory finished.");

			// Have we been disposed of in the meantime? If so, quit.
			if (iabHelper == null)
				return;

			if (result.isFailure()) {
				Logger.error("Failed to query inventory: %s", result.getMessage());
			} else {
				Logger.info("Query inventory was successful.");
				
				// A donate purchase still owned from an earlier session is consumed here, so it
				// also triggers the donation message.
				Purchase donatePurchase = inv.getPurchase(DONATE);
				Logger.info("donatePurchase: %s", donatePurchase);
				if (donatePurchase != null) {
					consume(donatePurchase);
				}
			}
		}
	};

	private static IabHelper.OnIabPurchaseFinishedListener iabPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase info) {
			Logger.info("Purchase finished: %s, %s", result, info);

			// Consumes only when the result is non-null and successful and verifyDeveloperPayload
			// passes; that check accepts any non-null purchase.
			if (result != null && result.isSuccess() && verifyDeveloperPayload(info)) {
				Logger.info("Purchase succeeded: %s", info.getSku());
				consume(info);
			} else {
				Logger.info("Purchase failed! - %s", result == null ? "NA" : result.getMessage());
			}
		}
	};

	public static void init() {
		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

		// compute your public key and store it in base64EncodedPublicKey
		iabHelper = new IabHelper(Helper.getContext(), base64EncodedPublicKey);

		iabHelper.startSetup(setupFinishedListener);
	}

	public static void dispose() {
		if (iabHelper != null)
			iabHelper.dispose();
		// Set to null even when it already was, because the listeners test this field to ignore
		// callbacks that arrive after dispose.
		iabHelper = null;
	}

	public static void launchPurchaseFlow(Activity act, int requestCode) {
		try {
			// Clears any async operation still marked as running so the new flow can start; if
			// init was never called, the null helper throws and the catch below reports it.
			iabHelper.flagEndAsync();
			iabHelper.launchPurchaseFlow(act, DONATE, requestCode, iabPurchaseFinishedListener);
		} catch (Exception e) {
			Logger.error("Purchase failed: %s", e.getMessage());
			Helper.showMessage(e.getMessage());
		}
	}

	/**
	 * Returns true when the helper recognised the result as its purchase request, and false when
	 * it did not or the helper is gone.
	 */
	public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (iabHelper != null) {
			return iabHelper.handleActivityResult(requestCode, resultCode, data);
		}

		return false;
	}

	private static void consume(Purchase purchase) {
		try {

			if (purchase == null) {
				Logger.error(new RuntimeException("Null purchase"), "Null purchase");
			} else {
				Helper.showMessage(Helper.getContext().getString(R.string.msg_donation_succeeded));
				iabHelper.consumeAsync(purchase, null);
			}
		} catch (Exception e) {
			Logger.error(e, "Consume failed");
		}
	}

	private static boolean verifyDeveloperPayload(Purchase p) {
		if (p == null) {
			Logger.error("Cannot verify null Purchase");
			return false;
		}

		String payload = p.getDeveloperPayload();
		Logger.info("Payload %s", payload);
		return true;
	}
}
