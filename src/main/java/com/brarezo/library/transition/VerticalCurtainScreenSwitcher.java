/*
 * Closes two curtain images over the current screen, one dropping from the top and one rising from
 * the bottom, renders the target screen at the midpoint, then opens them again.
 * setTransitionImages chooses the drawables, and a negative id leaves that side out.
 * onAnimationInit decodes both images and scales them to the view width. onAnimationDraw offsets
 * them from the interpolated time. onAnimationDone and release recycle them.
 */
package com.brarezo.library.transition;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;

import com.brarezo.library.ScreenSwitcher;

/**
 * This transition switch performs a vertical curtain split with two images.
 *
 */
public class VerticalCurtainScreenSwitcher extends ScreenSwitcher {

    /** Top image bitmap */
    private Bitmap mTransitionImageTop;
    /**
     * Drawable id of the top curtain; any negative value means no top image is decoded or drawn.
     */
    public int mTransTopResId = -1;

    /** Bottom image bitmap */
    private Bitmap mTransitionImageBottom;
    /**
     * Drawable id of the bottom curtain; any negative value means no bottom image is decoded or
     * drawn.
     */
    public int mTransBottomResId = -1;

    public VerticalCurtainScreenSwitcher(final Context context, final AttributeSet attrs, final int defStyle) throws Exception {
        super(context, attrs, defStyle);
        this.mTransTopResId = -1;
        this.mTransBottomResId = -1;
    }

    public VerticalCurtainScreenSwitcher(final Context context) throws Exception {
        this(context, null, 0);
    }

    public VerticalCurtainScreenSwitcher(final Context context, final AttributeSet attrs) throws Exception {
        this(context, attrs, 0);
    }

    /**
     * The ids are read in onAnimationInit and onAnimationDraw, so they should be set before a
     * transition starts.
     */
    public void setTransitionImages(final int top, final int bottom) {
        mTransTopResId = top;
        mTransBottomResId = bottom;
    }

    @Override
    public void release() {
        super.release();

        if (mTransitionImageTop != null) {
            mTransitionImageTop.recycle();
            mTransitionImageTop = null;
        }
        if (mTransitionImageBottom != null) {
            mTransitionImageBottom.recycle();
            mTransitionImageBottom = null;
        }
    }

    @Override
    protected void onAnimationInit() {
        if (mTransitionImageTop != null) {
            mTransitionImageTop.recycle();
        }

        final int width = getActualWidth();

        if (mTransTopResId >= 0) {
            mTransitionImageTop = BitmapFactory.decodeResource(getResources(), mTransTopResId);

            int imgWidth = mTransitionImageTop.getWidth();
            int imgHeight = mTransitionImageTop.getHeight();

            // The image is scaled to the view width and keeps its aspect: a 360x200 image in a
            // 720-wide view gives ratio 2 and 720x400.
            float ratio = ((float) width / imgWidth);

            Bitmap tmp = mTransitionImageTop;
            mTransitionImageTop = Bitmap.createScaledBitmap(tmp, width, (int) (imgHeight * ratio), true);
            // The source is recycled only when createScaledBitmap produced a different bitmap.
            if (mTransitionImageTop != tmp) {
                tmp.recycle();
            }

            mTransitionImageTop.prepareToDraw();
        }

        if (mTransitionImageBottom != null) {
            mTransitionImageBottom.recycle();
        }

        if (mTransBottomResId >= 0) {
            mTransitionImageBottom = BitmapFactory.decodeResource(getResources(), mTransBottomResId);

            int imgWidth = mTransitionImageBottom.getWidth();
            int imgHeight = mTransitionImageBottom.getHeight();

            float ratio = ((float) width / imgWidth);

            Bitmap tmp = mTransitionImageBottom;
            mTransitionImageBottom = Bitmap.createScaledBitmap(tmp, width, (int) (imgHeight * ratio),
                true);

            if (mTransitionImageBottom != tmp) {
                tmp.recycle();
            }

            mTransitionImageBottom.prepareToDraw();
        }
    }

    @Override
    protected void onAnimationDraw(final Canvas canvas, final float interpolatedTime) {
        float top = 0.0f;
        float bottom = 0.0f;

        if (interpolatedTime < 0.5f) { // < 0.5 -> curtains close
            // top goes from -1 to 0, so the top image moves from fully above the view down to y =
            // 0. bottom goes from 0 to -1, so the bottom image rises from just below the view. At
            // t = 0.25 both are -0.5, so half of each image is showing.
            top = interpolatedTime * 2.0f - 1.0f;
            bottom = -(interpolatedTime * 2.0f);

        } else if (mTransitionToScreen != -1) { // = 0.5 -> display new screen
            // These are the fully closed positions. The target screen is rendered once here, and
            // mTransitionToScreen is then reset so later frames open the curtains.
            bottom = -1f;
            top = 0.0f;

            mCurrentScreen = mTransitionToScreen;
            final long compensate = AnimationUtils.currentAnimationTimeMillis();

            final Canvas cv = new Canvas(mStaticScreen);
            mScreens[mTransitionToScreen].doDraw(cv);

            mTransitionTime += AnimationUtils.currentAnimationTimeMillis() - compensate;
            mTransitionToScreen = -1;

        } else { // > 0.5 -> curtains open

            // This reverses the closing motion: bottom goes from -1 to 0 and top from 0 to -1. At
            // t = 0.75 both are -0.5.
            bottom = (interpolatedTime - 0.5f) * 2.0f - 1.0f;
            top = -(interpolatedTime - 0.5f) * 2.0f;
        }

        // new screen
        canvas.drawBitmap(mStaticScreen, 0.0f, 0.0f, mPaint);

        // bottom image
        if (mTransBottomResId >= 0) {
            // The bottom image's top edge is placed at the view height plus its own height times
            // bottom. For an 800-high view and a 400-high image with bottom = -0.5, it is drawn at
            // y = 600.
            canvas.drawBitmap(
                mTransitionImageBottom,
                0.0f,
                (getActualHeight() + (int) (mTransitionImageBottom.getHeight() * bottom)),
                mPaint);
        }

        // top image
        if (mTransTopResId >= 0) {
            // The top image is drawn last, so where the two curtains overlap it covers the bottom
            // one.
            canvas.drawBitmap(mTransitionImageTop, 0.0f,
                (int) (mTransitionImageTop.getHeight() * top), mPaint);
        }
    }

    @Override
    protected void onAnimationDone(final Canvas canvas) {
        // Only the new screen remains once both curtain bitmaps are released.
        canvas.drawBitmap(mStaticScreen, 0.0f, 0.0f, mPaint);

        if (mTransitionImageTop != null) {
            mTransitionImageTop.recycle();
            mTransitionImageTop = null;
        }
        if (mTransitionImageBottom != null) {
            mTransitionImageBottom.recycle();
            mTransitionImageBottom = null;
        }
    }
}
