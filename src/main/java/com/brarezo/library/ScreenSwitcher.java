/*
 * An abstract SurfaceView that draws an array of Screen objects on a background thread, scaled
 * from a fixed virtual canvas onto the real surface. The surface callbacks start and stop a
 * SurfaceThread. Its run method first calls initScale, which computes the scale and centring
 * offsets and loads the current screen. It then repeatedly locks the canvas and draws either the
 * current screen or a transition. switchScreen only records the target and sets flags; the drawing
 * thread then snapshots the outgoing screen into mStaticScreen, swaps loaded screens and drives
 * the subclass's onAnimationInit, onAnimationDraw and onAnimationDone hooks over mTransDuration
 * milliseconds. Touch events reach the current screen only when no transition runs.
 */
package com.brarezo.library;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.animation.AnimationUtils;

public abstract class ScreenSwitcher extends SurfaceView implements
		SurfaceHolder.Callback {

	/**
	 * Static virtual canvas size that initScale swaps to match the orientation, so the swap is
	 * shared by every instance in the process.
	 */
	public static int VWIDTH = 768;
	public static int VHEIGHT = 1024;

	/**
	 * Built in initScale; loadBitmap subsamples with it and decodeBounds reads only image sizes
	 * with the bounds options.
	 */
	private BitmapFactory.Options mScaledOptions;
	private BitmapFactory.Options mBoundsOptions;
	private SurfaceThread mThread;
	private int mDeltaX, mDeltaY;
	private float mScale;

	@SuppressWarnings("javadoc")
	public Screen[] mScreens;
	@SuppressWarnings("javadoc")
	protected boolean mHasBeenInitialized;
	@SuppressWarnings("javadoc")
	public boolean mIntroMusic;
	@SuppressWarnings("javadoc")
	public boolean mIntroMusicLoop;
	@SuppressWarnings("javadoc")
	public int mIntroMusicRes;

	/**
	 * Only mTransitionToScreen gets -1; mCurrentScreen starts at 0.
	 */
	@SuppressWarnings("javadoc")
	protected int mCurrentScreen, mTransitionToScreen = -1;

	@SuppressWarnings("javadoc")
	protected long mTransitionTime;

	/**
	 * Kept as a float so animationTime divided by it yields a fractional progress value.
	 */
	private float mTransDuration = 1000;

	private boolean mInitialize = false;

	@SuppressWarnings("javadoc")
	public final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG
			| Paint.FILTER_BITMAP_FLAG);

	private final SurfaceHolder mHolder = getHolder();

	private int mWidth, mHeight;
	/**
	 * Volatile because the UI thread sets it in switchScreen and reads it in touch and key
	 * handling, while the drawing thread clears it.
	 */
	private volatile boolean mIsAnimating;
	@SuppressWarnings("javadoc")
	protected Bitmap mStaticScreen;

	@SuppressWarnings("javadoc")
	public ScreenSwitcher(Context context, AttributeSet attrs, int defStyle)
			throws Exception {
		super(context, attrs, defStyle);

		mHolder.addCallback(this);

		// -1 marks that no intro music resource has been set.
		mIntroMusicRes = -1;
	}

	public ScreenSwitcher(Context context) throws Exception {
		this(context, null);
	}

	public ScreenSwitcher(Context context, AttributeSet attrs)
			throws Exception {
		this(context, attrs, 0);
	}

	@SuppressWarnings("javadoc")
	public Bitmap loadBitmap(int res) {
		return BitmapFactory.decodeResource(getResources(), res, mScaledOptions);
	}

	@SuppressWarnings("javadoc")
	public void decodeBounds(int res, RectF bounds, float scale) {
		// With inJustDecodeBounds only the size is read; the bounds are scaled, so a 200x100 image
		// at scale 0.625 gives a 125 by 62.5 rectangle.
		BitmapFactory.decodeResource(getResources(), res, mBoundsOptions);
		bounds.set(0, 0, mBoundsOptions.outWidth * scale,
				mBoundsOptions.outHeight * scale);
	}

	@SuppressWarnings("javadoc")
	public void decodeBounds(int res, RectF bounds) {
		decodeBounds(res, bounds, mScale);
	}

	/**
	 * Set the time in milliseconds that it will take to transition between two
	 * screens.
	 */
	public final void setTransitionDuration(long transitionDuration) {
		mTransDuration = transitionDuration;
	}

	/**
	 * Get the actual time in milliseconds that it will take to transition
	 * between two screens.
	 */
	public final long getTransitionDuration() {
		return (long) mTransDuration;
	}

	/** Get the real screen width */
	public final int getActualWidth() {
		return mWidth;
	}

	/** Get the real screen height */
	public final int getActualHeight() {
		return mHeight;
	}

	/** Get the scaling factor */
	public final float getScale() {
		return mScale;
	}

	/**
	 * Get the horizontal translation necessary to center the virtual canvas on
	 * the physical canvas
	 */
	public final int getDeltaX() {
		return mDeltaX;
	}

	/**
	 * Get the vertical translation necessary to center the virtual canvas on
	 * the physical canvas
	 */
	public final int getDeltaY() {
		return mDeltaY;
	}

	/**
	 * Initialization function: computes the scaling of the virtual canvas and
	 * loads the current screen
	 */
	protected void initScale() {
		// Runs once per initialization; surfaceChanged clears the flag only while screen 0 is
		// current, so scale and loading are redone then.
		if (!mHasBeenInitialized) {
			int orientation = getResources().getConfiguration().orientation;
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				// The real width is taken as the shorter side in portrait and the longer side in
				// landscape, whatever order getWidth and getHeight report them in.
				mWidth = Math.min(getWidth(), getHeight());
				mHeight = Math.max(getWidth(), getHeight());
				if (VWIDTH > VHEIGHT) {
					int tmp = VHEIGHT;
					VHEIGHT = VWIDTH;
					VWIDTH = tmp;
				}
			} else {
				mWidth = Math.max(getWidth(), getHeight());
				mHeight = Math.min(getWidth(), getHeight());
				if (VWIDTH < VHEIGHT) {
					int tmp = VHEIGHT;
					VHEIGHT = VWIDTH;
					VWIDTH = tmp;
				}
			}

			float scaleX = (float) mWidth / VWIDTH;
			float scaleY = (float) mHeight / VHEIGHT;
			// The smaller factor keeps the whole virtual canvas visible. For example 720x1280
			// portrait against 768x1024 gives scaleX 0.9375 and scaleY 1.25, so mScale is 0.9375,
			// mDeltaX is 0 and mDeltaY is round(1280 - 960) / 2 = 160.
			mScale = Math.min(scaleX, scaleY);
			mDeltaX = Math.round(mWidth - VWIDTH * mScale) / 2;
			mDeltaY = Math.round(mHeight - VHEIGHT * mScale) / 2;

			mScaledOptions = new BitmapFactory.Options();
			// Truncates 1/mScale, so 0.625 gives 1 and 0.4 gives 2; a scale above 1 gives 0, which
			// BitmapFactory treats as no subsampling.
			mScaledOptions.inSampleSize = (int) (1 / mScale);

			mBoundsOptions = new BitmapFactory.Options();
			mBoundsOptions.inJustDecodeBounds = true;

			for (int i = 0; i < mScreens.length; i++) {
				mScreens[i].init();
			}
			// Unloading first lets load start from a clean state if the screen was already loaded
			// from an earlier initialization.
			mScreens[mCurrentScreen].unload();
			mScreens[mCurrentScreen].load();
			mHasBeenInitialized = true;
		}
	}

	@SuppressWarnings("javadoc")
	public final Screen getCurrentScreen() {
		return mScreens[mCurrentScreen];
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean retval = true;
		// Touches are refused during a transition and before initScale has finished on the drawing
		// thread.
		if (mIsAnimating || !mHasBeenInitialized) {
			retval = false;
		} else {
			retval = mScreens[mCurrentScreen].onTouchEvent(event);
		}
		return retval;
	}


	@SuppressWarnings("javadoc")
	public boolean isAnimating() {
		return mIsAnimating;
	}

	@SuppressWarnings("javadoc")
	public void release() {
		// Stops and joins the drawing thread first, so no frame draws from screens or the bitmap
		// while they are freed.
		surfaceDestroyed(null);
		for (int i = 0; i < mScreens.length; i++) {
			mScreens[i].unload();
		}
		if (mStaticScreen != null) {
			mStaticScreen.recycle();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.d(getClass().getName(), "surface changed " + format + ":"
					+ width + ":" + height);
		// The old thread is joined before a new one starts, so there is never more than one
		// drawing thread; an interrupt just retries the join.
		if (mThread != null) {
			boolean retry = true;
			mThread.setRunning(false);
			while (retry) {
				try {
					mThread.join();
					retry = false;
				} catch (InterruptedException e) {
				}
			}
		}
		mThread = new SurfaceThread();
		mThread.setRunning(true);
		// Clearing the flag makes the new thread's initScale recompute sizes for the changed
		// surface, but only while the first screen is shown.
		if (mCurrentScreen == 0) {
			mHasBeenInitialized = false;
		}
		mThread.start();
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// The intro music is only prepared before initialization, so a surface recreated later
		// does not restart it.
		if (!mHasBeenInitialized) {
			SoundManager.prepareMusic(getContext(), mIntroMusicRes,
					mIntroMusicLoop);
			if (mIntroMusic)
				SoundManager.resumeMusic();

		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// Nothing to stop before the first surfaceChanged; after a stop mThread keeps its finished
		// thread, and a second join returns at once.
		if (mThread == null)
			return;
		boolean retry = true;
		mThread.setRunning(false);
		while (retry) {
			try {
				mThread.join();
				retry = false;
			} catch (InterruptedException e) {
			}
		}
	}

	@SuppressWarnings("javadoc")
	public void switchScreen(int screenIdx) {
		if (mStaticScreen != null) {
			mStaticScreen.recycle();
		}
		// The snapshot bitmap is sized to the real surface and filled by the drawing thread.
		mStaticScreen = Bitmap.createBitmap(mWidth, mHeight,
				Bitmap.Config.RGB_565);
		mTransitionToScreen = screenIdx;
		// mInitialize is written before the volatile mIsAnimating, so a drawing thread that sees
		// the animation flag also sees the setup request.
		mInitialize = true;
		mIsAnimating = true;
	}

	@SuppressWarnings("javadoc")
	protected abstract void onAnimationInit();

	@SuppressWarnings("javadoc")
	protected abstract void onAnimationDone(Canvas canvas);

	@SuppressWarnings("javadoc")
	protected abstract void onAnimationDraw(Canvas canvas, float pct);

	private class SurfaceThread extends Thread {
		private volatile boolean mRun = false;
		private long mTimePrevFrame;

		public void setRunning(boolean run) {
			mRun = run;
		}

		public void run() {
			Canvas c = null;
			initScale();
			// mRun is volatile, so setRunning(false) from the UI thread ends the loop after the
			// current frame.
			while (mRun) {
				try {
					// lockCanvas can return null when the surface is not ready, in which case the
					// frame is skipped; finally posts any locked canvas even if drawing throws.
					c = mHolder.lockCanvas(null);
					if (c != null) {
						doDraw(c);
					}

				} finally {
					if (c != null) {
						mHolder.unlockCanvasAndPost(c);
					}
				}
			}
		}

		/**
		 * Renders the current screen, or the transition animation while
		 * switching screens.
		 * 
		 * @param canvas
		 */
		private void doDraw(Canvas canvas) {
			mTimePrevFrame = System.currentTimeMillis();

			if (mIsAnimating) {
				// Setup runs once per switch on this thread: snapshot the outgoing screen, unload
				// it, let the subclass prepare, load the target, then start the clock.
				// mCurrentScreen is not changed here.
				if (mInitialize) {
					Canvas cv = new Canvas(mStaticScreen);
					mScreens[mCurrentScreen].doDraw(cv);
					mScreens[mCurrentScreen].unload();
					onAnimationInit();
					mScreens[mTransitionToScreen].load();
					mTransitionTime = AnimationUtils.currentAnimationTimeMillis();
					mInitialize = false;
				}

				long animationTime = AnimationUtils.currentAnimationTimeMillis()
						- mTransitionTime;
				if (animationTime < mTransDuration) {
					// Progress is elapsed time over duration, so 250 ms into a 1000 ms transition
					// passes 0.25.
					onAnimationDraw(canvas, animationTime / mTransDuration);
				} else {
					// The flag is cleared before onAnimationDone so touches and keys are accepted
					// again, and the snapshot bitmap is freed after the final frame.
					mIsAnimating = false;
					onAnimationDone(canvas);
					if (mStaticScreen != null) {
						mStaticScreen.recycle();
						mStaticScreen = null;
					}
				}
			} else {
				mScreens[mCurrentScreen].doDraw(canvas);
			}
		}
	}
}
