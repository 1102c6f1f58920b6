package com.brarezo.library;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

/**
 * Basic Screen implementation for Arent library that implements a simple
 * background drawing. Just implement onDrawBackground in order to have all
 * redrawing operations cached automatically and used when no changes have been
 * produced to the screen.
 */
public abstract class SimpleScreen extends ScreenAbstract {

	/* The background bitmap */
	protected Bitmap mStaticBackground;
	/* The resource ID of the first background resource */
	protected int mBackgroundResId;
	/* Tells whether we need to redraw the background next round */
	protected boolean mRedrawNeeded;

	public SimpleScreen(ScreenSwitcher parent) {
		super(parent);
	}

	@Override
	public void load() {
		// The background buffer needs the parent size, so the parent must be measured before load.
		// mRedrawNeeded makes the first doDraw fill it.
		mStaticBackground = Bitmap.createBitmap(mParent.getActualWidth(), 
				mParent.getActualHeight(),
				Bitmap.Config.RGB_565);
		super.load();
		mRedrawNeeded = true;
	}

	@Override
	public void unload() {
		super.unload();
		if (mStaticBackground != null) {
			mStaticBackground.recycle();
			mStaticBackground = null;
		}
	}

	/* Utility */

	protected void onDrawBackground(Canvas canvas) {
		Bitmap bg = mParent.loadBitmap(mBackgroundResId);
		RectF bounds = new RectF(0, 0, mParent.getActualWidth(),
				mParent.getActualHeight());
		canvas.drawBitmap(bg, null, bounds, mParent.mPaint);
		// The decoded image is only needed until it is copied into mStaticBackground, and is
		// decoded again on each redraw.
		bg.recycle();
	}

	@Override
	public void doDraw(Canvas canvas) {
		// The background is repainted only when flagged, and the cached buffer is reused
		// otherwise.
		if (mRedrawNeeded) {
			Canvas c = new Canvas(mStaticBackground);
			onDrawBackground(c);
			mRedrawNeeded = false;
		}

		canvas.drawBitmap(mStaticBackground, 0, 0, mParent.mPaint);
	}
}
