package com.brarezo.library;

import android.graphics.Canvas;
import android.view.MotionEvent;

/**
 * One screen of a ScreenSwitcher. init() runs once the virtual canvas is scaled, load() and
 * unload() bracket the time the screen is shown.
 */
public interface Screen {
	void init();

	void load();

	void unload();

	void doDraw(Canvas canvas);

	boolean onTouchEvent(MotionEvent event);

	/** Returns true to let the activity handle the back key itself. */
	boolean back();
}
