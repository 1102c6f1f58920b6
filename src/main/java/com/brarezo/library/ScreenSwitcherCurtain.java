package com.brarezo.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;

/**
 * A ScreenSwitcher with extra image transition effect. uses two additional images (put at the right
 * and left of the screen at transition start, dragged to the left/center and left/center to right until
 * they reach point to center/right to overlay the screen before the transition starts)
 */
public class ScreenSwitcherCurtain extends ScreenSwitcher {

	/* Drawn animation elements */

	private Bitmap mTransitionImageLeft;
	private Bitmap mTransitionImageRight;
	
	/* Scales elements */
	private final RectF mTransitionBounds;
	private final RectF mTransitionBoundsRight;

	/* Resource id for transition images */
	public int mTransLeftResId = -1;
	public int mTransRightResId = -1;
	
	/*
	 * To scroll enough for slide to finish cleanly, change screen after
	 * scroll is half way done
	 */
	private transient boolean mLastAnimationFrameDrawn;
	
	/* Initialization */
	public ScreenSwitcherCurtain(Context context) throws Exception {
		this(context, null);
	}

	public ScreenSwitcherCurtain(Context context, AttributeSet attrs)
			throws Exception {
		this(context, attrs, 0);
	}

	public ScreenSwitcherCurtain(Context context, AttributeSet attrs,
			int defStyle) throws Exception {
		super(context, attrs, defStyle);
		mTransitionBounds = new RectF();
		mTransitionBoundsRight = new RectF();
	}
	
	/*
	 * Assets and animation
	 */
	public void setTransitionImages(int imageLeft, int imageRight) {
		mTransLeftResId = imageLeft;
		mTransRightResId = imageRight;
	}
	
	@Override
	public void release() {
		super.release();
		
		// Nulling the bitmaps makes the next onAnimationInit decode them again.
		if (mTransitionImageLeft != null) {
			mTransitionImageLeft.recycle();
			mTransitionImageLeft = null;
		}
		
		if (mTransitionImageRight != null) {
			mTransitionImageRight.recycle();
			mTransitionImageRight = null;
		}
		
	}
	
	@Override
	protected void onAnimationInit() {
		int cvHeight = getActualHeight();
		/* Transition image left/center */
		if (mTransitionImageLeft == null && mTransLeftResId >= 0) {
			mTransitionImageLeft = BitmapFactory.decodeResource(
					getResources(), mTransLeftResId);
			int width = mTransitionImageLeft.getWidth();
			int height = mTransitionImageLeft.getHeight();
			// For example, an image 600x2048 on a 1024-high view gives 0.5, so the bounds are
			// 300x1024. Images shorter than the view keep their pixels and are stretched up
			// through the rect when drawn.
			float downscale = cvHeight / (float)height;
			
			mTransitionBounds.set(0,0, width * downscale, cvHeight);
			
			if (downscale < 1) {
				Bitmap old = mTransitionImageLeft;
				mTransitionImageLeft = Bitmap.createScaledBitmap(old, (int)mTransitionBounds.right, cvHeight, true);
				// createScaledBitmap may return the same instance, which must not be recycled.
				if (mTransitionImageLeft != old) {
					old.recycle();
				}
			}
			
			mTransitionImageLeft.prepareToDraw();
		}
		
		/* Transition image center/right */
		if (mTransitionImageRight == null && mTransRightResId >= 0) {
			mTransitionImageRight = BitmapFactory.decodeResource(
					getResources(), mTransRightResId);
			int width = mTransitionImageRight.getWidth();
			int height = mTransitionImageRight.getHeight();
			float downscale = cvHeight / (float)height;
			
			mTransitionBoundsRight.set(0,0, width * downscale, cvHeight);
			
			if (downscale < 1) {
				Bitmap old = mTransitionImageRight;
				mTransitionImageRight = Bitmap.createScaledBitmap(old, (int)mTransitionBoundsRight.right, cvHeight, true);
				if (mTransitionImageRight != old) {
					old.recycle();
				}
			}
			
			mTransitionImageRight.prepareToDraw();
		}

		mLastAnimationFrameDrawn = false;
	}

	@Override
	protected void onAnimationDraw(Canvas canvas, float transitionAmount) {
		/* Compute curtain positions */
		float left;
		float right;
		// Offsets are in curtain widths. At 0.25, flatAmount is 0.5, so left is -0.5 (half shown)
		// and the right curtain sits half a width in from the right edge.
		if (transitionAmount < 0.5f) {
			/* Curtains closing */
			float flatAmount = transitionAmount * 2f;
			left = flatAmount - 1f;
			right = -flatAmount;
		} else if (mTransitionToScreen != -1) {
			/* Curtains closed, switch to the target screen */
			left = 0;
			right = -1;
			// The first frame past the midpoint only sets this flag and draws the fully closed
			// curtains. The screen swap happens on the next frame, behind a frame that is already
			// on screen.
			if (mLastAnimationFrameDrawn) {
				mCurrentScreen = mTransitionToScreen;
				long compensate = AnimationUtils.currentAnimationTimeMillis();
				
				Canvas staticCanvas = new Canvas(mStaticScreen);
				mScreens[mTransitionToScreen].doDraw(staticCanvas);
				
				// Time spent drawing the target screen is added to the start time, so the opening
				// half is not shortened by it.
				mTransitionTime += AnimationUtils.currentAnimationTimeMillis()
						- compensate;
				// Reset to -1 so that later frames take the opening branch.
				mTransitionToScreen = -1;
			} else {
				mLastAnimationFrameDrawn = true;
			}
		} else {
			/* Curtains opening */
			float flatAmount = (transitionAmount - 0.5f) * 2f;
			left = -flatAmount;
			right = flatAmount - 1f;
		}
		
		/* Draw screen */
		canvas.drawBitmap(mStaticScreen, 0, 0, mPaint);
		/* Draw curtains */
		if (mTransRightResId >= 0) {
			mTransitionBoundsRight.offsetTo(getActualWidth() + mTransitionBoundsRight.width()
					* right, 0);
			canvas.drawBitmap(mTransitionImageRight, null, mTransitionBoundsRight, mPaint);
		}
		if (mTransLeftResId >= 0) {
			mTransitionBounds.offsetTo(mTransitionBounds.width() * left, 0);
			canvas.drawBitmap(mTransitionImageLeft, null, mTransitionBounds, mPaint);
		}
	}
	
	@Override
	protected void onAnimationDone(Canvas canvas) {
		canvas.drawBitmap(mStaticScreen, 0, 0, mPaint);
	}
}
