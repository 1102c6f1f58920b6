/*
 * Runs a transition in which an image scaled to the view width slides up from the bottom to cover
 * the screen. At the midpoint the target screen is rendered, a second image takes over and slides
 * off the top, and 20 bubble sprites rise along random vertical paths. onAnimationInit loads the
 * first image and the bubble bitmap and builds the bubble animations. The midpoint branch of
 * onAnimationDraw swaps in the second image and rebuilds the animations for the second half.
 * onAnimationDone and release recycle the bitmaps.
 */
package com.brarezo.writealphabet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

import com.brarezo.library.ScreenSwitcher;

public class CustomScreenSwitcher extends ScreenSwitcher {

    /**
     * A single Transformation is reused for every bubble on every frame.
     */
    private final Transformation mTransformation = new Transformation();

    private Bitmap mBubbleBmp;
    private final RectF mBubbleBounds = new RectF();
    /**
     * Each slot holds one bubble's TranslateAnimation; the array length sets the bubble count.
     */
    private final Animation[] mBubbleAnimation = new Animation[20];

    /** Transition image */
    private Bitmap mTransitionImage;
    private final RectF mTransitionBounds = new RectF();

    public CustomScreenSwitcher(Context context, AttributeSet attrs, int defStyle) throws Exception {
        super(context, attrs, defStyle);
    }

    public CustomScreenSwitcher(final Context context) throws Exception {
        this(context, null, 0);
    }

    public CustomScreenSwitcher(final Context context, final AttributeSet attrs) throws Exception {
        this(context, attrs, 0);
    }

    @Override
    public void release() {
        super.release();

        if (mTransitionImage != null) {
            mTransitionImage.recycle();
            mTransitionImage = null;
        }
        if (mBubbleBmp != null) {
            mBubbleBmp.recycle();
            mBubbleBmp = null;
        }
    }

    @Override
    protected void onAnimationInit() {
        if (mTransitionImage != null) {
            mTransitionImage.recycle();
        }

        final int cvWidth = getActualWidth();
        System.gc();
        mTransitionImage = loadBitmap(R.drawable.transition_01);

        int imgWidth = mTransitionImage.getWidth();
        int imgHeight = mTransitionImage.getHeight();

        float ratio = ((float) cvWidth / imgWidth);

        // The bounds are computed from the width ratio whether or not the bitmap is rescaled. A
        // 960x1600 image in a 480-wide view gives ratio 0.5 and bounds of 480x800.
        mTransitionBounds.set(0.0f, 0.0f, cvWidth, (int) (imgHeight * ratio));

        // The bitmap is only ever shrunk. A smaller image keeps its size and is stretched into
        // mTransitionBounds when drawn.
        if (ratio < 1.0f) {
            Bitmap tmp = mTransitionImage;
            mTransitionImage = Bitmap.createScaledBitmap(tmp, cvWidth,
                (int) mTransitionBounds.bottom, true);
            // With ratio below 1 the target width is strictly smaller than the source, so
            // createScaledBitmap returns a new bitmap and recycling tmp here leaves the result
            // intact.
            tmp.recycle();
        }

        mTransitionImage.prepareToDraw();

        decodeBounds(R.drawable.splashscreen_bulle, mBubbleBounds);
        mBubbleBmp = loadBitmap(R.drawable.splashscreen_bulle);

        final float cvHeight = getActualHeight();
        for (int i = 0; i < mBubbleAnimation.length; i++) {
            final float startx = (float) Math.random() * cvWidth;
            // Bubbles start at a random x and up to a quarter of the height below the view, then
            // rise straight up by two heights. In an 800-high view with a random value of 0.5, a
            // bubble goes from y = 900 to y = -700.
            final float starty = (cvHeight + (float) Math.random() * 0.5f * cvHeight / 2.0f);
            final float endx = startx;
            final float endy = starty - 2.0f * cvHeight;

            mBubbleAnimation[i] = new TranslateAnimation(startx, endx, starty, endy);
            // Each bubble runs for half the transition. No start time is set, so it begins on its
            // first getTransformation call.
            mBubbleAnimation[i].setDuration(getTransitionDuration() / 2L);
            // A TranslateAnimation built from float values uses absolute coordinates, so zero
            // sizes are enough to initialize it.
            mBubbleAnimation[i].initialize(0, 0, 0, 0);
        }
    }

    @Override
    protected void onAnimationDraw(final Canvas canvas, final float interpolatedTime) {
        float dy = 0;

        if (interpolatedTime < 0.5f) { // < 0.5 -> transition image slides up over the screen
            // dy goes from the view height down to height minus the drawn image height at t = 0.5;
            // at height 800 with a 1000 px image, t = 0.25 gives 300.
            dy = getActualHeight() - mTransitionBounds.height() * interpolatedTime * 2.0f;

        } else if (mTransitionToScreen != -1) { // = 0.5 -> display new screen
            dy = 0.0f;

            mCurrentScreen = mTransitionToScreen;
            final long compensate = AnimationUtils.currentAnimationTimeMillis();

            // draw static screen
            final Canvas cv = new Canvas(mStaticScreen);
            mScreens[mTransitionToScreen].doDraw(cv);

            if (mTransitionImage != null) {
                mTransitionImage.recycle();
            }

            final int cvWidth = getActualWidth();
            System.gc();
            // next transition image
            mTransitionImage = loadBitmap(R.drawable.transition_02);

            int imgWidth = mTransitionImage.getWidth();
            int imgHeight = mTransitionImage.getHeight();

            float ratio = ((float) cvWidth / imgWidth);

            if (ratio < 1.0f) {
                Bitmap tmp = mTransitionImage;
                mTransitionImage = Bitmap.createScaledBitmap(tmp, cvWidth,
                    (int) (imgHeight * ratio), true);
                tmp.recycle();
            }

            mTransitionImage.prepareToDraw();

            final float cvHeight = getActualHeight();
            for (int i = 0; i < mBubbleAnimation.length; i++) {
                final float startx = (float) Math.random() * cvWidth;
                // This batch starts up to half a height below the view: in an 800-high view,
                // starty falls between 800 and 1200.
                final float starty = (cvHeight + (float) Math.random() * 0.5f * cvHeight);
                final float endx = startx;
                final float endy = starty - 2.0f * cvHeight;

                mBubbleAnimation[i] = new TranslateAnimation(startx, endx, starty, endy);
                mBubbleAnimation[i].setDuration(getTransitionDuration() / 2L);
                mBubbleAnimation[i].initialize(0, 0, 0, 0);
            }

            mTransitionTime += AnimationUtils.currentAnimationTimeMillis() - compensate;
            // The midpoint work runs once; later frames take the final branch.
            mTransitionToScreen = -1;

        } else { // > 0.5 -> transition image slides up off the screen
            // dy goes from 0 at t = 0.5 to minus the drawn image height at t = 1, so the image
            // leaves through the top.
            dy = mTransitionBounds.height() * (1.0f - 2.0f * interpolatedTime);
        }

        // static screen
        canvas.drawBitmap(mStaticScreen, 0.0f, 0.0f, mPaint);

        // transition image
        mTransitionBounds.offsetTo(0.0f, dy);
        // Drawing into mTransitionBounds scales the image to the precomputed rectangle.
        canvas.drawBitmap(mTransitionImage, null, mTransitionBounds, mPaint);

        for (int i = 0; i < mBubbleAnimation.length; i++) {
            // Saving and restoring the canvas keeps each bubble's translation from adding to the
            // next one's.
            final int sc = canvas.save();
            mBubbleAnimation[i].getTransformation(AnimationUtils.currentAnimationTimeMillis(),
                mTransformation);
            canvas.concat(mTransformation.getMatrix());

            // mBubbleBounds sits at the origin after decodeBounds, so the animation matrix alone
            // places each bubble.
            canvas.drawBitmap(mBubbleBmp, null, mBubbleBounds, mPaint);
            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected void onAnimationDone(final Canvas canvas) {
        canvas.drawBitmap(mStaticScreen, 0.0f, 0.0f, mPaint);

        // Both bitmaps are released here, and onAnimationInit loads them again for the next
        // transition.
        mTransitionImage.recycle();
        mTransitionImage = null;

        mBubbleBmp.recycle();
        mBubbleBmp = null;

        System.gc();
    }

}
