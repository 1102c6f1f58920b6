/*
 * Stand-in for the Amazon Appstore's in-app purchasing SDK, holding only what AmazonInAppUnlock
 * calls. There is no Amazon store here, so it answers unpaid: the SDK reports itself available in
 * sandbox mode, no purchase is ever found, and every purchase request fails. Answers arrive later
 * on the main thread, as the SDK's do.
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;

public final class PurchasingManager {
	private static BasePurchasingObserver sObserver;

	private PurchasingManager() {
	}

	public static void registerObserver(final BasePurchasingObserver observer) {
		sObserver = observer;
		post(new Runnable() {
			public void run() {
				observer.onSdkAvailable(true);
			}
		});
	}

	public static void initiatePurchaseUpdatesRequest(Offset offset) {
		final PurchaseUpdatesResponse resp = new PurchaseUpdatesResponse(
				PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL,
				Collections.<String>emptySet());
		final BasePurchasingObserver observer = sObserver;
		post(new Runnable() {
			public void run() {
				observer.onPurchaseUpdatesResponse(resp);
			}
		});
	}

	public static void initiatePurchaseRequest(String sku) {
		final PurchaseResponse resp = new PurchaseResponse(
				PurchaseResponse.PurchaseRequestStatus.FAILED);
		final BasePurchasingObserver observer = sObserver;
		post(new Runnable() {
			public void run() {
				observer.onPurchaseResponse(resp);
			}
		});
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
