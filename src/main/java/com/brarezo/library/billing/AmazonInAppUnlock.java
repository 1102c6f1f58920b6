/*
 * Unlocks content through the Amazon in-app purchasing SDK. start registers an inner observer with
 * PurchasingManager, and every SDK result arrives asynchronously in that observer. It records
 * whether the SDK is available, which isPurchaseSupported reports. When nothing is cached as
 * unlocked, it asks for past purchase updates so an earlier purchase can be restored. Purchase and
 * update responses both go to onEntitlementChanged, which stores the flag.
 */
package com.brarezo.library.billing;

import android.app.Activity;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;

public class AmazonInAppUnlock extends InAppUnlock
{
	private static String TAG = "AmazonBilling";
	
	/**
	 * Receives the SDK callbacks; isPurchaseSupported reads its mBillingSupported field directly.
	 */
	private AmazonPurchaseObserver mObserver;
	
	public AmazonInAppUnlock(Activity parent) 
	{		
		super(parent);
		mObserver = new AmazonPurchaseObserver(parent);		
	}
	
	@Override
	public void start()
	{
		// The SDK can deliver callbacks to mObserver only after it is registered here; stop and
		// destroy do nothing, so it is never unregistered.
		PurchasingManager.registerObserver(mObserver);
	}
	
	@Override
	public void stop() { }
	
	@Override
	public void destroy() { }
	
	@Override
	public void requestPurchase(String productID) 
	{
		Log.d(TAG, "initiate purchase "+productID);
		// Returns at once; the outcome arrives later in onPurchaseResponse.
		PurchasingManager.initiatePurchaseRequest(productID);		
	}
	
	@Override
	public boolean isPurchaseSupported() 
	{
		return mObserver.mBillingSupported;
	}
	
	private class AmazonPurchaseObserver extends BasePurchasingObserver 
	{
		/**
		 * False until onSdkAvailable runs and never reset afterwards.
		 */
		private boolean mBillingSupported;
		
		public AmazonPurchaseObserver(Activity parent) 
		{
			super(parent);
		}

		@Override
		public void onSdkAvailable(boolean isSandboxMode)
		{
			Log.d(TAG, "sdk supported "+isSandboxMode);
			mBillingSupported = true;
			// Restores past purchases only when the cached flag from preferences is false.
			if(!mEntitled)
				PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
		}

		@Override
		public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse resp)
		{
			Log.d(TAG, "purchase updates response");
			// Counts as unlocked only when the request succeeded and returned at least one
			// receipt; otherwise false is stored.
			onEntitlementChanged(resp.getPurchaseUpdatesRequestStatus() == PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL && resp.getReceipts().size() > 0);
		}

		@Override
		public void onPurchaseResponse(PurchaseResponse purchaseResponse) 
		{
			Log.d(TAG, "purchase response");		
			PurchaseResponse.PurchaseRequestStatus status = purchaseResponse.getPurchaseRequestStatus();
			// ALREADY_ENTITLED unlocks just like SUCCESSFUL; any other status stores false.
			onEntitlementChanged(status == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL || status == PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED);
		}
	};
}
