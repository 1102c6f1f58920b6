/*
 * Title screen with a start button that alternates between two images, twenty bubbles that rise in
 * a loop, and an octopus mask cached above the bubbles. The constructor builds the sprites, and
 * init() places the button and calls intro(). intro() slides the button up from the bottom edge
 * and starts every bubble. The mask bitmap is allocated in load() and filled in onDrawBackground.
 * doDraw layers the base drawing, the bubbles, the mask and the button. A touch down on the button
 * plays a sound and calls onButtonPressed(0).
 */
package com.brarezo.writealphabet;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;

import com.brarezo.library.AnimationAdapter;
import com.brarezo.library.ScreenSwitcher;
import com.brarezo.library.SimpleScreen;
import com.brarezo.library.SoundManager;
import com.brarezo.library.node.Node;
import com.brarezo.library.node.SharedSprite;
import com.brarezo.library.node.Sprite;

/**
 * Starting screen with a blinking start button.
 */
public class IntroScreen extends SimpleScreen {
    private final Node mStart;
    private final Node[] mBubbleDecoSprites;
    private Bitmap mStaticForeground;
    private int mButtonSnd;

    public IntroScreen(final ScreenSwitcher parent) {
        super(parent);
        mBackgroundResId = R.drawable.menu_firstscreen;

        // Set text sprite
        mStart = new BlinkSprite(mParent, R.drawable.splashscreen_bouton_start_01, R.drawable.splashscreen_bouton_start_02);
        
        // Share small bubble sprite
        mBubbleDecoSprites = new Node[20];
        // Only this first bubble is built from the resource; the other nineteen slots are
        // SharedSprite objects constructed from it.
        Sprite s = new Sprite(mParent, R.drawable.splashscreen_bulle);
        mBubbleDecoSprites[0] = s;
        for (int j = 1; j < mBubbleDecoSprites.length; j++)
            mBubbleDecoSprites[j] = new SharedSprite(mParent, s);
    }

    @Override
    public void init() {
        final float scale = mParent.getScale();
        final float dx = mParent.getDeltaX();
        final float dy = mParent.getDeltaY();
        
        // Text
        mStart.init((426) * scale + dx, (480) * scale + dy, scale);

        // Calling intro() from init restarts the button slide and every bubble loop each time the
        // screen is laid out.
        intro();
    }

	/**
	 * Gives bubble idx a random size from 0.5 to 1.0 and a random design x from 200 to 680. It
	 * rises from design y 240 by 500 units over 10 to 15 s. The node sits at (0, 0), so the
	 * animation's translation alone sets its position. When the animation ends, the listener calls
	 * this method again with the same index, so each bubble loops forever with fresh random
	 * values.
	 */
	private void createSmallBubble(final int idx) {
        final float scale = mParent.getScale();
        final float dx = mParent.getDeltaX();
        final float dy = mParent.getDeltaY();

        mBubbleDecoSprites[idx].init(0, 0, 0.5f + (float)Math.random() * 0.5f);

        float x = dx + ((float)Math.random() * 480 + 200) * scale;
        float y = dy + (240) * scale;
		Animation anim = new TranslateAnimation(x, x, y, y - 500f * scale);
		anim.setDuration(10000 + (long)(Math.random() * 5000.));
		anim.setAnimationListener(new AnimationAdapter() {
			@Override
			public void onAnimationEnd(Animation animation) {
				createSmallBubble(idx);
			}
		});
		anim.initialize(0, 0, 0, 0);  // Just for getTransformation to work
		mBubbleDecoSprites[idx].setAnimation(anim);
	}

    @Override
    public void load() {
        super.load();

        // Create the static foreground
        mStaticForeground = Bitmap.createBitmap(
                mParent.getActualWidth(), mParent.getActualHeight(), Bitmap.Config.ARGB_8888);

        // Sounds
        mButtonSnd = SoundManager.load(mParent.getContext(), R.raw.bouton);
    }

    @Override
    public void unload() {
        // Unload sound
        SoundManager.unload(mButtonSnd);

        if (mStaticForeground != null) {
            mStaticForeground.recycle();
            mStaticForeground = null;
        }

        super.unload();

        mStart.unload();

        for (Node n : mBubbleDecoSprites) {
        	n.unload();
        }
    }

    /**
     * The start offset is the screen height minus the button's top, so the button begins just
     * below the bottom edge and reaches its place after 1.8 s. For example, with a height of 720
     * and a top of 480, it starts 240 px lower.
     */
    public void intro() {
        // Text animation
        Animation anim = new TranslateAnimation(
                0, 0, mParent.getActualHeight() - mStart.getBounds().top, 0);
        anim.setDuration(1800);
        anim.initialize(0, 0, 0, 0);
        mStart.setAnimation(anim);
        
        for (int i = 0; i < mBubbleDecoSprites.length; i++) {
        	createSmallBubble(i);
        }
    }

    @Override
    public void doDraw(final Canvas canvas) {
        super.doDraw(canvas);

        // Bubbles are drawn before the cached mask so that the mask covers them where it is
        // opaque.
        for (Node n : mBubbleDecoSprites) {
        	n.draw(canvas);
        }

        // Draw static foreground
        canvas.drawBitmap(mStaticForeground, 0, 0, mParent.mPaint);

        // Draw intro text
        mStart.draw(canvas);
    }
    
    /**
     * Beyond the inherited drawing on cv, this paints the mask stretched to the full screen into
     * mStaticForeground rather than onto cv, so load() must already have allocated that bitmap.
     */
    @Override
    protected void onDrawBackground(Canvas cv) {
    	// Draw background
    	super.onDrawBackground(cv);

    	// Draw foreground
        Canvas cv1 = new Canvas(mStaticForeground);
    	Bitmap bmp = mParent.loadBitmap(R.drawable.splashscreen_masque_poulpe);
    	RectF bounds = new RectF(0, 0, mParent.getActualWidth(), mParent.getActualHeight());
    	cv1.drawBitmap(bmp, null, bounds, mParent.mPaint);
    	bmp.recycle();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Check if sprites are hit
            final float x = event.getX(), y = event.getY();

            // Only a touch down on the button's hit area starts the game; any other touch returns
            // false.
            if (mStart.hit(x, y)) {
                // Start the game
                SoundManager.play(mButtonSnd);
                if (mListener != null) mListener.onButtonPressed(0);
                return true;
            }
        }
        return false;
    }

    /**
     * Start button that swaps between two images. onLoad loads the second image scaled to the main
     * sprite's bounds, and onDraw picks an image from the animation clock on a 400 ms cycle. The
     * main image shows when the time mod 400 is above 200, otherwise the alternate one shows; for
     * example, 1250 ms gives 50, which shows the alternate image.
     */
    private static class BlinkSprite extends Sprite {
    	private int mAltResId;
    	private Bitmap mAltSprite;
    	
    	public BlinkSprite(ScreenSwitcher parent, int resId, int altResId) {
			super(parent, resId);
			mAltResId = altResId;
		}
    	
    	@Override
    	protected void onLoad() {
    		super.onLoad();
    		
    		Bitmap bmp = mParent.loadBitmap(mAltResId);
    		// createScaledBitmap can return its source when no scaling is needed, so the source is
    		// recycled only when a new bitmap came back; otherwise the image in use would be
    		// freed.
    		mAltSprite = Bitmap.createScaledBitmap(bmp, (int)mBounds.width(), (int)mBounds.height(), true);
    		if (mAltSprite != bmp)
    			bmp.recycle();
    	}
    	
		@Override
    	protected void onUnload() {
    		super.onUnload();
    		
    		if (mAltSprite != null) {
    			mAltSprite.recycle();
    			mAltSprite = null;
    		}
    	}
		
		@Override
		protected synchronized void onDraw(Canvas cv) {
			cv.drawBitmap(
					(AnimationUtils.currentAnimationTimeMillis() % 400L) > 200L ? mSpriteBmp : mAltSprite,
					null, mBounds, mParent.mPaint);
		}
    }
}
