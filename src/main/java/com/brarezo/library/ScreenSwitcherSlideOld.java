/*
 * Hosts an array of Screen objects on a SurfaceView and renders them from a background thread.
 * Each frame draws the current screen directly, unless switchScreen has requested a change. In
 * that case the current and target screens are snapshotted into two bitmaps, which then slide
 * across the view for a fixed duration before the target becomes current. Each surfaceChanged call
 * starts a new render thread that recomputes the scale, and surfaceDestroyed or release stops it.
 * Touches go to the current screen only when no slide is running and setup is done.
 */
package com.brarezo.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.animation.AnimationUtils;

public class ScreenSwitcherSlideOld extends SurfaceView implements
		SurfaceHolder.Callback {

	/**
	 * Virtual layout size in pixels; initScale fits this 768 by 1024 area into the view.
	 */
	protected final static int VWIDTH = 768;
	protected final static int VHEIGHT = 1024;

	public final static int SLIDE_RIGHT = 0;
	public final static int SLIDE_LEFT = 1;

	/**
	 * Slide length in milliseconds, compared against the time elapsed since the snapshots were
	 * taken.
	 */
	public final static long TRANSITION_ANIM_DURATION = 1000;

	private SurfaceThread mThread;

	/* Real rendering elements */
	private float mScale;
	private int mDeltaX;
	private int mDeltaY;
	private int mWidth;
	private int mHeight;
	private boolean mHasBeenInitialized;
	private final SurfaceHolder mHolder;
	public Screen[] mScreens;
	private int mCurrentScreen;
	/**
	 * Stays -1 until switchScreen names a target.
	 */
	private int mTransitionToScreen;
	private int mTransitionType;
	private long mTransitionTime;
	/**
	 * Tells the next animated frame to take the snapshots first; that frame clears it.
	 */
	private boolean mInitialize;

	protected final Paint mPaint;

	private Bitmap mStaticScreen;
	private Bitmap mStaticScreenNext;
	
	/* Mobile-only elements */
	private volatile boolean mIsAnimating;

	/* Intro music and various sound fx */
	public int mIntroMusic;

	/**
	 * Render loop: the thread runs initScale once, then locks, draws and posts a canvas on each
	 * pass until setRunning(false) clears mRun.
	 */
	private class SurfaceThread extends Thread {
		private volatile boolean mRun = false;

		public void setRunning(boolean run) {
			mRun = run;
		}

		@Override
		public void run() {
			Canvas canvas = null;
			initScale();
			while (mRun) {
				try {
					canvas = mHolder.lockCanvas(null);
					if (canvas != null) {
						doDraw(canvas);
					}
				} finally {
					// Posting in finally releases the canvas lock even when drawing throws.
					if (canvas != null) {
						mHolder.unlockCanvasAndPost(canvas);
					}
				}
			}
		}

		private void doDraw(Canvas canvas) {
			if (mIsAnimating) {
				// The current screen is drawn into mStaticScreen before it is unloaded, and then
				// the target is drawn into mStaticScreenNext. The clock starts only after this, so
				// the time spent drawing the snapshots is not counted as slide time.
				if (mInitialize) {
					Canvas c = new Canvas(mStaticScreen);
					mScreens[mCurrentScreen].doDraw(c);
					
					mScreens[mCurrentScreen].unload();
					mScreens[mTransitionToScreen].load();
					
					c = new Canvas(mStaticScreenNext);
					mScreens[mTransitionToScreen].load();
					mScreens[mTransitionToScreen].doDraw(c);
					
					mTransitionTime = AnimationUtils.currentAnimationTimeMillis();
					mInitialize = false;
				}

				// Milliseconds elapsed since the snapshots were taken.
				float transitionAmount = AnimationUtils
						.currentAnimationTimeMillis() - mTransitionTime;

				if (transitionAmount < TRANSITION_ANIM_DURATION) {
					/* Horizontal offsets of the current and next screen, in screen widths */
					float offsetLeft;
					float offsetRight;

					switch (mTransitionType) {
					case SLIDE_RIGHT:
						// At 250 ms, SLIDE_RIGHT gives offsetLeft 0.25 and offsetRight -0.75, so
						// the old screen moves a quarter width to the right while the new one
						// enters from the left. SLIDE_LEFT mirrors this, giving -0.25 and 0.75.
						offsetLeft = transitionAmount / TRANSITION_ANIM_DURATION;
						offsetRight = offsetLeft - 1;
						break;
					case SLIDE_LEFT:
						offsetLeft = -transitionAmount / TRANSITION_ANIM_DURATION;
						offsetRight = offsetLeft + 1;
						break;
					default:
						offsetLeft = offsetRight = 0;
					}
					
					canvas.drawBitmap(mStaticScreen,
							mStaticScreen.getWidth() * offsetLeft, 0, null);
					canvas.drawBitmap(mStaticScreenNext,
							mStaticScreenNext.getWidth() * offsetRight, 0, null);
				} else {
					// Once the duration has passed, the target becomes current, the final frame is
					// drawn and both snapshots are freed. Later frames draw the live screen.
					mCurrentScreen = mTransitionToScreen;
					mIsAnimating = false;
					
					canvas.drawBitmap(mStaticScreenNext, 0, 0, mPaint);
					
					if (mStaticScreen != null) {
						mStaticScreen.recycle();
						mStaticScreen = null;
					}
					if (mStaticScreenNext != null) {
						mStaticScreenNext.recycle();
						mStaticScreenNext = null;
					}
				}
				
			} else {
				mScreens[mCurrentScreen].doDraw(canvas);
			}
		}
	}

	public int getActualWidth() {
		return mWidth;
	}

	public int getActualHeight() {
		return mHeight;
	}

	public float getScale() {
		return mScale;
	}

	public int getDeltaX() {
		return mDeltaX;
	}

	public int getDeltaY() {
		return mDeltaY;
	}

	private void initScale() {
		if (!mHasBeenInitialized) {
			// Width is the shorter view side and height the longer one, so the layout stays
			// portrait in either orientation.
			mWidth = Math.min(getWidth(), getHeight());
			mHeight = Math.max(getWidth(), getHeight());

			float sW = (float) mWidth / VWIDTH;
			float sH = (float) mHeight / VHEIGHT;

			// Uniform fit, centred. For example, with a 720x1280 view, sW is 0.9375 and sH is
			// 1.25, so the scale is 0.9375. That gives mDeltaX (720-720)/2 = 0 and mDeltaY
			// (1280-960)/2 = 160.
			mScale = Math.min(sW, sH);

			mDeltaX = Math.round(mWidth - VWIDTH * mScale) / 2;
			mDeltaY = Math.round(mHeight - VHEIGHT * mScale) / 2;

			for (int i = 0; i < mScreens.length; i++) {
				mScreens[i].init();
			}
			// Only the first screen is loaded at startup; other screens are loaded when a switch
			// reaches them.
			mScreens[0].unload();
			mScreens[0].load();
			mHasBeenInitialized = true;
		}
	}

	public Screen getCurrentScreen() {
		return mScreens[mCurrentScreen];
	}

	@Override
	/* Send touches to current screen */
	public boolean onTouchEvent(MotionEvent ev) {
		// Touches are refused during a slide and before the render thread has set up the scale and
		// screens.
		if (mIsAnimating || !mHasBeenInitialized) {
			return false;
		}
		return mScreens[mCurrentScreen].onTouchEvent(ev);
	}

	public boolean isAnimating() {
		return mIsAnimating;
	}

	public void release() {
		// The render thread is stopped and joined first, so it cannot draw screens while they are
		// being unloaded.
		surfaceDestroyed(null);
		for (int i = 0; i < mScreens.length; i++) {
			mScreens[i].unload();
		}
		if (mStaticScreen != null) {
			mStaticScreen.recycle();
		}
		if (mStaticScreenNext != null) {
			mStaticScreenNext.recycle();
		}
	}

	/* Initialization */
	public ScreenSwitcherSlideOld(Context context) throws Exception {
		this(context, null);
	}

	public ScreenSwitcherSlideOld(Context context, AttributeSet attrs)
			throws Exception {
		this(context, attrs, 0);
	}

	public ScreenSwitcherSlideOld(Context context, AttributeSet attrs,
			int defStyle) throws Exception {
		super(context, attrs, defStyle);
		
		mTransitionToScreen = -1;
		
		mInitialize = false;

		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		mHolder = getHolder();
		mHolder.addCallback(this);

		mIntroMusic = -1;
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.d(getClass().getName(), "surface changed " + format + ":" + width
				+ ":" + height);
		// Any running thread is stopped and joined before its replacement starts. Clearing
		// mHasBeenInitialized makes the new thread recompute the scale for the new size and init
		// every screen again.
		if (mThread != null) {
			mThread.setRunning(false);
			boolean retry = true;
			while (retry) {
				try {
					mThread.join();
					retry = false;
				} catch (InterruptedException ie) {
				}
			}
		}
		mThread = new SurfaceThread();
		mThread.setRunning(true);
		mHasBeenInitialized = false;
		mThread.start();
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// Intro music is prepared and started only while setup has not yet run.
		if (!mHasBeenInitialized) {
			SoundManager.prepareMusic(getContext(), mIntroMusic, false);
			SoundManager.resumeMusic();
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mThread == null)
			return;
		boolean retry = true;
		mThread.setRunning(false);
		while (retry) {
			try {
				mThread.join();
				retry = false;
			} catch (InterruptedException ie) {
			}
		}
	}

	public void switchScreen(int screen) {
		switchScreen(screen, SLIDE_LEFT);
	}

	public void switchScreen(int screen, int type) {
		if (mStaticScreen != null) {
			mStaticScreen.recycle();
		}
		// Both snapshots take the mWidth by mHeight size computed by initScale and use RGB_565,
		// which has no alpha.
		mStaticScreen = Bitmap.createBitmap(mWidth, mHeight,
				Bitmap.Config.RGB_565);

		if (mStaticScreenNext != null) {
			mStaticScreenNext.recycle();
		}
		mStaticScreenNext = Bitmap.createBitmap(mWidth, mHeight,
				Bitmap.Config.RGB_565);

		this.mTransitionToScreen = screen;
		this.mTransitionType = type;
		// The render thread acts on these flags on its next frame: it takes the snapshots and
		// starts the slide clock.
		mInitialize = true;
		mIsAnimating = true;
	}
}
