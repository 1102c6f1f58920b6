/*
 * Shows an end-of-game overlay that slides in from the left and, after hide(), slides back out to
 * the left. won() or lost() picks the artwork and marks the cache dirty. The next doDraw paints
 * the overlay and message into the offscreen bitmap allocated by load(), restarts the 500 ms clock
 * and then shifts that cache by the elapsed time. When the slide-out ends, each later draw calls
 * the listener's onBack. A touch down more than 500 ms after the last clock reset calls
 * onButtonPressed(0).
 */
package com.brarezo.writealphabet;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.animation.AnimationUtils;

import com.brarezo.library.ScreenAbstract;
import com.brarezo.library.ScreenSwitcher;

/**
 * Class to display a popup at the end of the game.
 */
public class GamePopup extends ScreenAbstract {
    private Bitmap mStaticBackground;
    /**
     * Start time of the current slide, reset when the cache is rebuilt and by hide(); doDraw and
     * onTouchEvent both measure their 500 ms window from it.
     */
    private long mAnimTime;
    private boolean mWon;
    /**
     * True while sliding out; chooses the translation direction and makes the end of the slide
     * call onBack instead of drawing.
     */
    private boolean mReverse;
    /**
     * Set by won() and lost() so the next doDraw repaints the cache with the matching artwork
     * before showing it.
     */
    private boolean mRedrawNeeded;

    public GamePopup(final ScreenSwitcher parent) {
        super(parent);
    }

    @Override
    public void init() {
    }

    @Override
    public void load() {
        super.load();

        // Create the static background
        mStaticBackground = Bitmap.createBitmap(
                mParent.getActualWidth(), mParent.getActualHeight(), Bitmap.Config.ARGB_8888);
    }

    @Override
    public void unload() {
        super.unload();

        // The null check lets unload run without a prior load, or twice.
        if (mStaticBackground != null) {
            mStaticBackground.recycle();
            mStaticBackground = null;
        }
    }

    public void won() {
        mReverse = false;
        mWon = true;
        mRedrawNeeded = true;
    }

    public void lost() {
        mReverse = false;
        mWon = false;
        mRedrawNeeded = true;
    }

    /**
     * Restarts the clock so the slide-out begins from the fully shown position.
     */
    public void hide() {
        mAnimTime = AnimationUtils.currentAnimationTimeMillis();
        mReverse = true;
    }

    @Override
    public void doDraw(final Canvas canvas) {
        // Redraw cache if needed
        if (mRedrawNeeded) {
            // Reset background
            mStaticBackground.eraseColor(Color.TRANSPARENT);

            final RectF bounds = new RectF();
            final Canvas cv = new Canvas(mStaticBackground);

            // Draw the overlay
            Bitmap bmp = mParent.loadBitmap(mWon ? R.drawable.ecran_gagne : R.drawable.ecran_perdu);
            float cvHeight = mParent.getActualHeight();
            // Scales the overlay to the full canvas height while keeping its aspect ratio; for
            // example, a 400 px tall image on an 800 px canvas gives 2, so its width doubles too.
            // The message below reuses this factor.
            float scale = cvHeight / bmp.getHeight();
            bounds.set(0, 0, bmp.getWidth() * scale, cvHeight);
            cv.drawBitmap(bmp, null, bounds, mParent.mPaint);
           bmp.recycle();

            // Draw the message
            mParent.decodeBounds(mWon ? R.drawable.texte_gagne : R.drawable.texte_perdu, bounds, scale);
            // Hard-coded position of the message
            bounds.offset(560 * scale, 266 * scale);
            // decodeBounds sized the message with the same scale, and the design offset (560, 266)
            // is scaled too, so the text keeps its place on the overlay; at scale 0.5 it lands at
            // (280, 133).
            bmp = mParent.loadBitmap(mWon ? R.drawable.texte_gagne : R.drawable.texte_perdu);
            cv.drawBitmap(bmp, null, bounds, mParent.mPaint);
            bmp.recycle();

            // The clock restarts here rather than in won()/lost(), so the slide begins on the
            // first frame that shows the new cache.
            mAnimTime = AnimationUtils.currentAnimationTimeMillis();
            mRedrawNeeded = false;
        }

        // Draw the cache with a transition
        long time = AnimationUtils.currentAnimationTimeMillis() - mAnimTime;
        // Slide in: the x offset is -w + time*w/500, so it is -w at 0 ms, -w/2 at 250 ms and 0 at
        // 500 ms. Slide out runs from 0 to -w over the same span.
        if (time < 500) {
            final int sc = canvas.save();

            float w = mParent.getActualWidth();
            if (mReverse)
                canvas.translate(-time * w / 500, 0);
            else
                canvas.translate(-w + time * w / 500, 0);

            // Draw cache
            canvas.drawBitmap(mStaticBackground, 0, 0, mParent.mPaint);

            // Restore canvas
            canvas.restoreToCount(sc);

        } else if (mReverse) {
            // End animation
            if (mListener != null) mListener.onBack();

        } else {
            // Draw the cache
            canvas.drawBitmap(mStaticBackground, 0, 0, mParent.mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Once the transition is over, any touch validates the popup
        if (AnimationUtils.currentAnimationTimeMillis() - mAnimTime > 500 && event.getAction() == MotionEvent.ACTION_DOWN && mListener != null) {
            mListener.onButtonPressed(0);
        }
        return false;
    }
}
