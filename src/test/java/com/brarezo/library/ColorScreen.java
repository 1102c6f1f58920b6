/*
 * Fills the whole canvas with one colour and takes every touch and back press, so tests tell
 * screens apart by pixel.
 */
package com.brarezo.library;

import android.graphics.Canvas;
import android.view.MotionEvent;

/** A screen that fills the canvas with one colour. */
class ColorScreen implements Screen {
	final int mColor;

	ColorScreen(int color) {
		mColor = color;
	}

	public void init() {
	}

	public void load() {
	}

	public void unload() {
	}

	public void doDraw(Canvas canvas) {
		canvas.drawColor(mColor);
	}

	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}

	public boolean back() {
		return true;
	}
}
