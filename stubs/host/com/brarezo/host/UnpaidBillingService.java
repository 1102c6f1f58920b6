/*
 * Stand-in for the Play Store's billing service, bound in place of the store app. It answers
 * unpaid: billing version 3 in-app items are supported, and a buy request hands back a purchase
 * screen intent that nothing answers, so nothing is ever bought. Requested products are kept in
 * order.
 */
package com.brarezo.host;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnpaidBillingService extends IInAppBillingService.Stub {
	public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";

	private final Context mContext;
	private final List<String> mRequested = new CopyOnWriteArrayList<String>();

	public UnpaidBillingService(Context context) {
		mContext = context;
	}

	public List<String> requested() {
		return mRequested;
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// 0 = OK, 3 = billing unavailable for this version or type
		return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) {
		mRequested.add(sku);
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", 0);
		Intent purchase = new Intent(ACTION_PURCHASE).putExtra("sku", sku);
		b.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, purchase,
				PendingIntent.FLAG_IMMUTABLE));
		return b;
	}
}
