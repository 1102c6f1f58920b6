/*
 * Darkens the outgoing screen to black during the first half of the animation, swaps in the target
 * screen at the midpoint, then lightens it back during the second half. ScreenSwitcher calls
 * onAnimationDraw with an interpolated time on each frame and onAnimationDone at the end. The
 * three branches share the base-class fields mStaticScreen, mTransitionToScreen, mCurrentScreen
 * and mTransitionTime.
 */
package com.brarezo.library.transition;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;

import com.brarezo.library.ScreenSwitcher;

/**
 * This transition switch performs a progressive blackout/fade in to the next screen.
 *
 */
public class FadeSwitcher extends ScreenSwitcher {

    public FadeSwitcher(final Context context) throws Exception {
        this(context, null, 0);
    }

    public FadeSwitcher(final Context context, final AttributeSet attrs) throws Exception {
        this(context, attrs, 0);
    }

    public FadeSwitcher(final Context context, final AttributeSet attrs, final int defStyle) throws Exception {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onAnimationInit() {

    }

    @Override
    protected void onAnimationDraw(final Canvas canvas, final float interpolatedTime) {
        // Despite its name, this ends up holding a packed ARGB colour for the black overlay, not
        // only an alpha.
        int alpha = 0;

        if (interpolatedTime < 0.5f) { // < 0.5 -> fade to black
            // The overlay opacity grows with time: t = 0.25 gives 255 * 0.25 * 2 = 127, a
            // half-dark overlay.
            alpha = (int) (255 * interpolatedTime * 2.0f);
            alpha = Color.argb(alpha, 0, 0, 0);

        } else if (mTransitionToScreen != -1) { // = 0.5 -> display new screen
            // This branch runs only once, because mTransitionToScreen is reset to -1 below. It
            // renders the target screen into mStaticScreen and adds the milliseconds the render
            // took to mTransitionTime.
            mCurrentScreen = mTransitionToScreen;
            final long compensate = AnimationUtils.currentAnimationTimeMillis();

            final Canvas cv = new Canvas(mStaticScreen);
            mScreens[mTransitionToScreen].doDraw(cv);

            mTransitionTime += AnimationUtils.currentAnimationTimeMillis() - compensate;
            mTransitionToScreen = -1;

            alpha = Color.argb(255, 0, 0, 0);

        } else { // > 0.5 -> fade from black
            // The overlay opacity shrinks from 255 at t = 0.5: t = 0.75 gives 127, so the overlay
            // alpha is 255 - 127 = 128.
            alpha = (int) (255 * (interpolatedTime - 0.5f) * 2.0f);
            alpha = Color.argb(255 - alpha, 0, 0, 0);

        }

        // black
        canvas.drawBitmap(mStaticScreen, 0.0f, 0.0f, mPaint);
        // The overlay is drawn after the screen bitmap so that it tints that bitmap.
        canvas.drawColor(alpha);
    }

    @Override
    protected void onAnimationDone(final Canvas canvas) {
        canvas.drawBitmap(mStaticScreen, 0.0f, 0.0f, mPaint);
    }
}
