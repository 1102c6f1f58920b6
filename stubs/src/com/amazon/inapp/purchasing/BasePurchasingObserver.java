/*
 * Stand-in for the Amazon in-app purchasing SDK's observer base class (see PurchasingManager).
 */
package com.amazon.inapp.purchasing;

import android.content.Context;

public abstract class BasePurchasingObserver {
	protected final Context mContext;

	public BasePurchasingObserver(Context context) {
		mContext = context;
	}

	public void onSdkAvailable(boolean isSandboxMode) {
	}

	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
	}

	public void onPurchaseResponse(PurchaseResponse response) {
	}
}
