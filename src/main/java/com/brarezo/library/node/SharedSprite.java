/*
 * Draws another Sprite's bitmap in its own bounds, so several nodes can show one image without
 * loading copies. It loads nothing itself and needs the shared Sprite to be loaded when it draws.
 */
package com.brarezo.library.node;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.brarezo.library.ScreenSwitcher;

public class SharedSprite extends Node
{
	private Sprite mShared;
	protected Bitmap mSpriteBmp;
	
	public SharedSprite(ScreenSwitcher parent, Sprite shared)
	{
		super(parent);
		mShared = shared;
	}
	
	@Deprecated
	public void init(float x, float y, float scale)
	{
		// Copies the shared bounds' size unscaled; the scale argument is ignored.
		mBounds.set(mShared.getBounds());
		mBounds.offsetTo(x, y);
	}
	
	public void initFromShared(float x, float y, float scale)
	{
		RectF bounds = mShared.getBounds();
		// Scales the shared size; for example, a 40×20 source with scale 2 gives 80×40 at (x, y).
		mBounds.set(0f, 0f, bounds.width()*scale, bounds.height()*scale);
		mBounds.offsetTo(x, y);
	}
	
	
	
	@Override
	protected void onLoad() { }
	
	@Override
	protected void onUnload() { }	
	
	@Override
	protected synchronized void onDraw(Canvas cv)
	{
		cv.drawBitmap(mShared.mSpriteBmp, null, mBounds, mParent.mPaint);
	}		
}
