/*
 * Holds a single unlock flag that does not depend on the store. The constructor loads the cached
 * ContentUnlocked boolean from private preferences. Subclasses report store results through
 * onEntitlementChanged, which updates memory and preferences together, and callers read the flag
 * with isEntitled.
 */
package com.brarezo.library.billing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public abstract class InAppUnlock 
{
	protected final Activity mParentActivity;
	
	protected boolean mEntitled;
	
	// constructor
	public InAppUnlock(Activity parent)
	{
		mParentActivity = parent;		
		mEntitled = mParentActivity.getSharedPreferences("ContentDB",Context.MODE_PRIVATE).getBoolean("ContentUnlocked", false);
	}
	
	// implemented by each store
	public abstract void start();
	public abstract void stop();
	public abstract void destroy();
	public abstract void requestPurchase(String productID);
	public abstract boolean isPurchaseSupported();
	
	protected void onEntitlementChanged(final boolean entitled)
	{
		mEntitled = entitled;
		SharedPreferences.Editor edit = mParentActivity.getSharedPreferences("ContentDB",Context.MODE_PRIVATE).edit();					
		edit.putBoolean("ContentUnlocked", mEntitled);
		// commit writes synchronously, so the flag is on disk before this returns.
		edit.commit();		
	}
	
	public boolean isEntitled()
	{
		return mEntitled;
	}
}
