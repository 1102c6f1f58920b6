/*
 * Slides one curtain image in from the left over the current screen, renders the target screen at
 * the midpoint, then slides the curtain back out to the left. onAnimationInit decodes the image
 * named by setTransitionRes and scales it to the view height. onAnimationDraw positions it from
 * the interpolated time. onAnimationDone and release recycle it, so each transition decodes the
 * image again.
 */
package com.brarezo.library.transition;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;

import com.brarezo.library.ScreenSwitcher;

public class SingleCurtainSwitcher extends ScreenSwitcher {

    /** Transition image */
    private Bitmap mTransitionImage;

    private int mResId;

    public SingleCurtainSwitcher(final Context context) throws Exception {
        this(context, null, 0);
    }

    public SingleCurtainSwitcher(final Context context, final AttributeSet attrs) throws Exception {
        this(context, attrs, 0);
    }

    public SingleCurtainSwitcher(final Context context, final AttributeSet attrs,
            final int defStyle) throws Exception {
        super(context, attrs, defStyle);

        // The default duration for this transition is 1500 ms.
        setTransitionDuration(1500L);
    }

    public void setTransitionRes(final int resId) {
        // The id is only read in onAnimationInit, so a change applies from the next transition on.
        mResId = resId;
    }

    @Override
    public void release() {
        super.release();

        if (mTransitionImage != null) {
            mTransitionImage.recycle();
            mTransitionImage = null;
        }
    }

    @Override
    protected void onAnimationInit() {
        // Recycles a bitmap left over from an earlier init before a new one replaces it.
        if (mTransitionImage != null) {
            mTransitionImage.recycle();
        }

        final int cvHeight = getActualHeight();

        mTransitionImage = BitmapFactory.decodeResource(getResources(), mResId);
        int imgWidth = mTransitionImage.getWidth();
        int imgHeight = mTransitionImage.getHeight();

        // The image is scaled to the view height and keeps its aspect: a 400x200 image in an
        // 800-high view gives ratio 4 and a 1600x800 curtain.
        float ratio = ((float) cvHeight / imgHeight);

        Bitmap tmp = mTransitionImage;
        mTransitionImage = Bitmap.createScaledBitmap(tmp, (int) (imgWidth * ratio), cvHeight, true);
        // createScaledBitmap can hand back the source itself when the size is unchanged, so the
        // source is recycled only when a new bitmap was made.
        if (mTransitionImage != tmp) {
            tmp.recycle();
        }
        mTransitionImage.prepareToDraw();
    }

    @Override
    protected void onAnimationDraw(final Canvas canvas, final float interpolatedTime) {
        float dx = 0;

        if (interpolatedTime < 0.5f) { // < 0.5 -> curtain slides in
            // dx runs from -1 to 0, moving the curtain's x from minus its width to 0. At t = 0.25,
            // dx is -0.5, so half the curtain is visible.
            dx = interpolatedTime * 2.0f - 1.0f;

        } else if (mTransitionToScreen != -1) { // = 0.5 -> display new screen
            // The curtain is held at x = 0 while the target screen is rendered once; later frames
            // take the branch below because mTransitionToScreen becomes -1.
            dx = 0.0f;

            mCurrentScreen = mTransitionToScreen;
            final long compensate = AnimationUtils.currentAnimationTimeMillis();

            final Canvas cv = new Canvas(mStaticScreen);
            mScreens[mTransitionToScreen].doDraw(cv);

            mTransitionTime += AnimationUtils.currentAnimationTimeMillis() - compensate;
            mTransitionToScreen = -1;

        } else { // > 0.5 -> curtain slides out
            // dx runs from 0 back to -1, so the curtain leaves to the left: t = 0.75 gives -0.5.
            dx = -(interpolatedTime - 0.5f) * 2.0f;

        }

        // new screen
        canvas.drawBitmap(mStaticScreen, 0.0f, 0.0f, mPaint);
        // curtain
        canvas.drawBitmap(mTransitionImage, (int) (mTransitionImage.getWidth() * dx), 0.0f, mPaint);
    }

    @Override
    protected void onAnimationDone(final Canvas canvas) {
        canvas.drawBitmap(mStaticScreen, 0.0f, 0.0f, mPaint);

        // The next transition decodes a fresh image in onAnimationInit.
        mTransitionImage.recycle();
        mTransitionImage = null;
    }
}
