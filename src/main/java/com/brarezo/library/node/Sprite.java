/*
 * Draws one bitmap resource, decoded and scaled to its bounds when loaded. init takes the bounds
 * from the resource's size. setResId queues a new resource, and the next onDraw applies it by
 * unloading and reloading.
 */
package com.brarezo.library.node;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.brarezo.library.ScreenSwitcher;

public class Sprite extends Node 
{
	protected Bitmap mSpriteBmp;
	
	private int mResId;
	/**
	 * -1 means no change is pending.
	 */
	private int mNextResId = -1;
	
	public Sprite(ScreenSwitcher parent, int resId)
	{
		super(parent);
		
		mResId = resId;
	}
	
	public void init(float x, float y, float scale)
	{				
		mParent.decodeBounds(mResId, mBounds, scale);
		mBounds.offset(x, y);
	}
	
	public int getResId() { return mResId; }	
	public void setResId(int resId)
	{
		if(mResId != resId)
			mNextResId = resId;
	}
	
	@Override
	protected void onLoad()
	{
		// Picks up a queued id; the bounds are kept, so the new image is scaled to the old size.
		if(mNextResId != -1)
			mResId = mNextResId;
		
		Bitmap lb = mParent.loadBitmap(mResId);
		mSpriteBmp = Bitmap.createScaledBitmap(lb, (int)mBounds.width(), (int)mBounds.height(), true);
		
		if(mSpriteBmp != lb)
			lb.recycle();
	}
	
	@Override
	protected void onUnload()
	{
		if(mSpriteBmp != null)
		{
			mSpriteBmp.recycle();
			mSpriteBmp = null;
		}
	}
	
	@Override
	protected void onDraw(Canvas cv)
	{
		if(mNextResId != -1)
		{
			unload();
			load();
			// Cleared after the reload so the next draw does not reload again.
			mNextResId = -1;						
		}
		cv.drawBitmap(mSpriteBmp, null, mBounds, mParent.mPaint);
	}		
}
