/*
 * Stand-in for the anjlab in-app billing library's BillingProcessor. There is no store: it reports
 * itself available and initialized, nothing is bought, and every purchase ends in onBillingError.
 * Only a test's own call to markPurchased records a product as bought.
 */
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class BillingProcessor {
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	public interface IBillingHandler {
		void onProductPurchased(String productId, TransactionDetails details);

		void onPurchaseHistoryRestored();

		void onBillingError(int errorCode, Throwable error);

		void onBillingInitialized();
	}

	private IBillingHandler mHandler;
	private final Set<String> mPurchased = new HashSet<String>();

	public BillingProcessor(Context context, String licenseKey, IBillingHandler handler) {
		mHandler = handler;
		// Initialization is reported later, as the real service connection is.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mHandler != null)
					mHandler.onBillingInitialized();
			}
		});
	}

	/**
	 * This is fixed to true here, while the real method checks that the billing service can be
	 * found.
	 */
	public static boolean isIabServiceAvailable(Context context) {
		return true;
	}

	public boolean isPurchased(String productId) {
		return mPurchased.contains(productId);
	}

	public boolean purchase(Activity activity, String productId) {
		if (mHandler != null)
			mHandler.onBillingError(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null);
		return false;
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void release() {
		mHandler = null;
	}

	/** For tests only: records productId as bought and tells the handler, as a completed purchase would. */
	public void markPurchased(String productId) {
		mPurchased.add(productId);
		if (mHandler != null)
			mHandler.onProductPurchased(productId, new TransactionDetails(productId));
	}
}
