package com.brarezo.library.billing;

import android.app.Activity;

/**
 * For markets with no in-app store: purchase is never supported.
 */
public class NullInAppUnlock extends InAppUnlock
{
	public NullInAppUnlock(Activity parent)
	{
		super(parent);
	}
	
	@Override
	public void start() { }
	
	@Override
	public void stop() { }
	
	@Override
	public void destroy() { }
	
	@Override
	public void requestPurchase(String productID) { }
	
	@Override
	public boolean isPurchaseSupported() 
	{
		return false;
	}
}
