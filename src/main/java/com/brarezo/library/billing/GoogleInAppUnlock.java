/*
 * Unlocks content through the Play Store in-app billing service, reached over a bound AIDL
 * interface. The constructor starts the binding, and the connection callback fills mService
 * asynchronously, so the billing calls need a connected service. A purchase fetches a buy intent
 * and starts it with request code 648. The host activity must pass its activity results to
 * handleActivityResult, which stores the outcome through onEntitlementChanged. destroy releases
 * the binding.
 */
package com.brarezo.library.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

public class GoogleInAppUnlock extends InAppUnlock
{
	/**
	 * Null until onServiceConnected runs, and null again after a disconnect.
	 */
	private IInAppBillingService mService;
	
	private static String TAG = "BillingTransactions";
	
	 private final ServiceConnection mServiceConnection = new ServiceConnection() {
		  @Override
		  public void onServiceConnected(ComponentName name, 
		  IBinder service) {
		  // Wraps the raw binder in the typed proxy that the billing calls use.
		  mService = IInAppBillingService.Stub.asInterface(service);
		  }

		  @Override
		  public void onServiceDisconnected(ComponentName name) {
		  	mService = null;
		  }
	};
	
	public GoogleInAppUnlock(Activity parent)
	{
		super(parent);		
		
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// An explicit package makes the intent bind only to the Play Store's billing service.
		serviceIntent.setPackage("com.android.vending");
		// Binding completes later in onServiceConnected, not before the constructor returns.
		mParentActivity.bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);		
	}
	
	@Override
	public void start() { }
	
	@Override
	public void stop() { }
	
	@Override
	public void destroy()
	{
		// Unbinds only while a connection is held.
		if(mService != null)
			mParentActivity.unbindService(mServiceConnection);
	}
	
	@Override
	public void requestPurchase(String productID)
	{		
		try 
		{
			// "inapp" requests a one-time product, and the last argument is an empty developer
			// payload.
			Bundle response = mService.getBuyIntent(3, mParentActivity.getPackageName(), productID, "inapp", "");  
			int r = getResponseCodeFromBundle(response);
			// 0 = OK, 7 = item already owned
			if (r == 0) 
			{
			    PendingIntent pendingIntent = response.getParcelable("BUY_INTENT");
			    // The result comes back to the activity's onActivityResult with request code 648.
			    mParentActivity.startIntentSenderForResult(pendingIntent.getIntentSender(), 648, new Intent(), 0, 0, 0);
			}
			else if(r == 7)
			{
				onEntitlementChanged(true);
			}
		} 
		catch (RemoteException e) { Log.w(TAG,e); }
		catch (IntentSender.SendIntentException e) { e.printStackTrace(); }
	}
	
	@Override
	public boolean isPurchaseSupported() 
	{
		try 
		{
			// Only code 0 means supported; any other code or a RemoteException gives false.
			int r = mService.isBillingSupported(3, mParentActivity.getPackageName(), "inapp");
			if(r == 0) { return true; }
		}
		catch (RemoteException e) { Log.w(TAG,e); }
		
		return false;
	}
	
	public void handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 648 is the request code used when starting the purchase flow
		if(requestCode == 648)
		{
			// A missing extra defaults to 0, which counts as success below.
			int responseCode = data.getIntExtra("RESPONSE_CODE", 0);  
			data.getStringExtra("INAPP_PURCHASE_DATA");  
			data.getStringExtra("INAPP_DATA_SIGNATURE");  
			
			// Any other code, such as a cancelled purchase, stores false and overwrites the saved
			// flag.
			if(responseCode == 0 || responseCode == 7) 
			{
				onEntitlementChanged(true);
			}
			else
			{
				onEntitlementChanged(false);
			}
		}		
	}
	
	/**
	 * Normalises RESPONSE_CODE, which may arrive as an Integer or a Long (a Long 7 becomes 7). A
	 * missing value is treated as 0, and any other type returns -1, which matches neither handled
	 * case in requestPurchase.
	 */
	private int getResponseCodeFromBundle(Bundle b)
	{
		Object responseCode = b.get("RESPONSE_CODE");
        if(responseCode == null) 
        {
            Log.d(TAG,"Bundle with null response code, assuming OK (known issue)");
            return 0;
        } 
        else if(responseCode instanceof Integer) 
        {
            return (Integer)responseCode;
        } 
        else if(responseCode instanceof Long) 
        {
            return (int)((Long)responseCode).longValue();
        }
        else
        {
            Log.w(TAG, "Unexpected type for bundle response code.");
            Log.w(TAG, responseCode.getClass().getName());            
        }
        return -1;
    }
}
