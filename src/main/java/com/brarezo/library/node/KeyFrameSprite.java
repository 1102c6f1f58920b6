/*
 * Loops a sprite through several bitmap frames on a timer. init sizes the bounds from the first
 * resource. onLoad scales every frame to those bounds, so init must come first. onDraw picks a
 * frame from the time elapsed since reset.
 */
package com.brarezo.library.node;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.animation.AnimationUtils;

import com.brarezo.library.ScreenSwitcher;

public class KeyFrameSprite extends Node 
{
	private Bitmap[] mSpriteBmps;
	private int[] mResIds;
	/**
	 * Stays 0 until reset is called, and then elapsed time is measured from the animation clock's
	 * zero.
	 */
	private long mStart;
	private long mDelay;
	
	public KeyFrameSprite(ScreenSwitcher parent, int[] resIds)
	{
		super(parent);		
		mResIds = resIds;		
	}
	
	public void setDelay(long delay)
	{
		mDelay = delay;		
	}
	
	public void reset()
	{
		mStart = AnimationUtils.currentAnimationTimeMillis();
	}
	
	@Override
	public void init(float x, float y, float scale)
	{
		mParent.decodeBounds(mResIds[0], mBounds, scale);
		mBounds.offset(x, y);
	}
	
	@Override
	protected void onDraw(Canvas cv) 
	{
		long delta = AnimationUtils.currentAnimationTimeMillis() - mStart;
		// The frame index divides by mDelay, so mDelay must be positive. For example, with mDelay
		// 100, three frames and 750 ms elapsed, 750/100 = 7 and 7 % 3 = 1, which gives the second
		// frame.
		int i = (int)((delta / mDelay) % mSpriteBmps.length);
		cv.drawBitmap(mSpriteBmps[i], null, mBounds, mParent.mPaint);
	}
	
	@Override
	protected void onLoad()
	{	
		mSpriteBmps = new Bitmap[mResIds.length];
		
		for(int i = 0; i < mSpriteBmps.length; i++)
		{
			// scale bitmaps to fill new bounds
			Bitmap tmp = mParent.loadBitmap(mResIds[i]);
			mSpriteBmps[i] = Bitmap.createScaledBitmap(tmp, (int)mBounds.width(), (int)mBounds.height(), true);
			// createScaledBitmap can return its source when the size already matches, so the
			// source is recycled only when it is a separate bitmap.
			if(mSpriteBmps[i] != tmp)
				tmp.recycle();
		}				
	}
	
	@Override
	protected void onUnload() 
	{
		if(mSpriteBmps != null)
		{
			for(Bitmap bmp : mSpriteBmps)
				bmp.recycle();			
			
			mSpriteBmps = null;
		}
	}	
}
