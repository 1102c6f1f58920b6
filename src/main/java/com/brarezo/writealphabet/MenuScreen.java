/*
 * Runs the main menu: buttons pop in one after another and then bob forever, fish swim across
 * behind a title overlay, and bubbles rise from an octopus that moves up and down in a loop. The
 * constructor only allocates sprites and fixed-size arrays. load() creates the bitmaps and the
 * button sound. init() positions sprites in scaled layout coordinates and sizes the fish and
 * bubbles. intro() builds every animation, so it must run after init because it reads sprite
 * bounds and the fish and bubble rects. Taps become button codes sent to the listener, and the
 * sound button toggles music.
 */
package com.brarezo.writealphabet;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

import com.brarezo.library.AnimationAdapter;
import com.brarezo.library.ScreenSwitcher;
import com.brarezo.library.SimpleScreen;
import com.brarezo.library.SoundManager;
import com.brarezo.library.node.Node;
import com.brarezo.library.node.Sprite;

public class MenuScreen extends SimpleScreen {
	/**
	 * Reused by every fish and bubble in doDraw: each one writes its transformation here and
	 * applies it before the next one overwrites it, so no object is allocated per frame.
	 */
	private final Transformation mTransformation = new Transformation();

	private final Node mGameSprite;
	private final Node mGame2Sprite;
	private final Node mGame3Sprite;
	private final Sprite mSoundSprite;
	private final Node mMoreSprite;
	private final Node mOctoSprite;
	private final Node mBuySprite;
	
	/**
	 * Full-screen bitmap that onDrawBackground paints the title into; doDraw layers it above the
	 * fish and below the buttons.
	 */
	private Bitmap mStaticForeground;
	private Bitmap[] mFishBmp;
	/**
	 * Entries at the same index in the bounds and animation arrays describe the same fish; even
	 * indices use the first fish bitmap and swim right to left, odd ones use the second and swim
	 * left to right.
	 */
	private final RectF[] mFishBounds;
	private final Animation[] mFishAnimations;
	private Bitmap mBubbleBmp;
	private final RectF[] mBubbleBounds;
	private final Animation[] mBubbleAnimations;
	
	private int mButtonSnd;	

	/**
	 * Read only by intro(), so it must be set before intro() to choose between showing the two
	 * extra game buttons or the buy button.
	 */
	private boolean mUnlocked;
	/**
	 * Starts false. True means music is resumed and the sound sprite shows the sound_off image.
	 */
	private boolean mSound;

	public MenuScreen(ScreenSwitcher parent) {
		super(parent);
		
		mBackgroundResId = R.drawable.menu_fond;
		
		mGameSprite = new Sprite(mParent, R.drawable.menu_bouton_alphabet);
		mGame2Sprite = new Sprite(mParent, R.drawable.menu_bouton_jeubulles);
		mGame3Sprite = new Sprite(mParent, R.drawable.menu_bouton_requin);
		mSoundSprite = new Sprite(mParent, R.drawable.sound_on);
		mMoreSprite = new Sprite(mParent, R.drawable.menu_bouton_plusdejeux);
		mOctoSprite = new Sprite(mParent, R.drawable.menu_poulpe);
		mBuySprite = new Sprite(mParent, R.drawable.achat_bouton);
		// Fixed counts of 30 fish and 10 bubbles; init() fills the rects and intro() fills the
		// animations.
		mFishBounds = new RectF[30];
		mFishAnimations = new Animation[mFishBounds.length];
		mBubbleBounds = new RectF[10];
		mBubbleAnimations = new Animation[mBubbleBounds.length];
		
	}
	
	public void setUnlocked(boolean unlocked) {
		mUnlocked = unlocked;
	}
	
	@Override
	public void load() {
		super.load();
		mButtonSnd = SoundManager.load(mParent.getContext(), R.raw.bouton);
		// Sized to the actual screen, and it must exist before onDrawBackground draws into it.
		mStaticForeground = Bitmap.createBitmap(mParent.getActualWidth(), mParent.getActualHeight(), Bitmap.Config.ARGB_8888);
		mFishBmp = new Bitmap[] {
				mParent.loadBitmap(R.drawable.poisson_01),
				mParent.loadBitmap(R.drawable.poisson_02)
		};
		mBubbleBmp = mParent.loadBitmap(R.drawable.splashscreen_bulle);
	}

	@Override
	public void unload() {
		super.unload();		
		SoundManager.unload(mButtonSnd);
		if(mStaticForeground != null) {
			mStaticForeground.recycle();
			mStaticForeground = null;
		}
		if(mFishBmp != null) {
			for(Bitmap b : mFishBmp) {
				b.recycle();
			}
			mFishBmp = null;
		}
		if(mBubbleBmp != null) {
			mBubbleBmp.recycle();
			mBubbleBmp = null;
		}
		// The sprites are final and are only unloaded here, not dropped, so a later load() and
		// init() can reuse them.
		mGameSprite.unload();
		mGame2Sprite.unload();
		mGame3Sprite.unload();
		mMoreSprite.unload();
		mSoundSprite.unload();
		mOctoSprite.unload();
		mBuySprite.unload();
	}
	
	@Override
	public void init() {
		final float scale = mParent.getScale();
		final float dx = mParent.getDeltaX();
		final float dy = mParent.getDeltaY();
		// Layout values are in reference units, scaled and then shifted by the parent's delta
		// offsets; for example, with scale 0.5 and dx 40, x is 820*0.5+40 = 450.
		mSoundSprite.init(820*scale + dx, 340*scale + dy, scale);
		mGameSprite.init(600*scale + dx, 200*scale + dy, scale);
		// Each init() creates a new label sprite at its own absolute position and attaches it as
		// the button's child.
		Sprite gameText = new Sprite(mParent, R.drawable.texte_ecrirealphabet);
		gameText.init(676*scale + dx, 370*scale + dy, scale);
		mGameSprite.setChild(gameText);
		mGame2Sprite.init(340*scale + dx, 200*scale + dy, scale);
		Sprite game2Text = new Sprite(mParent, R.drawable.texte_jeudesbulles);
		game2Text.init(376*scale + dx, 284*scale + dy, scale);
		mGame2Sprite.setChild(game2Text);
		mGame3Sprite.init(460*scale + dx, 300*scale + dy, scale);
		Sprite game3Text = new Sprite(mParent, R.drawable.texte_jeudesrequins);
		game3Text.init(496*scale + dx, 384*scale + dy, scale);
		mGame3Sprite.setChild(game3Text);
		// Anchored to the bottom edge: the actual height minus 106*scale, with no dy offset.
		mMoreSprite.init(600*scale + dx, mParent.getActualHeight() - 106*scale, scale);
		Sprite moreText = new Sprite(mParent, R.drawable.texte_plusdejeux);
		moreText.init(652*scale + dx, mParent.getActualHeight() - 66*scale, scale);
		mMoreSprite.setChild(moreText);
		mOctoSprite.init(100*scale + dx,400*scale + dy, scale);
		mBuySprite.init(380*scale + dx,200*scale + dy, scale);
		
		// init fish and bubble
		final RectF bounds = new RectF();
		// decodeBounds fills bounds with the image size, and each fish gets a random factor in
		// [0.5, 1); for example, 0.75 turns a 100-wide image into a 75-wide rect.
		mParent.decodeBounds(R.drawable.poisson_01, bounds);
		for(int i = 0; i < mFishBounds.length; i++) {
			final float factor = (float)Math.random() * 0.5f + 0.5f;
			mFishBounds[i] = new RectF(0,0,bounds.right*factor,bounds.bottom*factor);
		}
		
		// The same bounds object is reused for the bubble image size.
		mParent.decodeBounds(R.drawable.splashscreen_bulle, bounds);
		for(int i = 0; i < mBubbleBounds.length; i++) {
			final float factor = (float)Math.random() * 0.5f + 0.5f;
			mBubbleBounds[i] = new RectF(0,0,bounds.right*factor,bounds.bottom*factor);
		}
	}

	/**
	 * delay is in ms. With delay 500 while unlocked, the buttons start at 500 (game), 1500 (game
	 * 2), 2500 (game 3), and 3500 (sound and more). While locked: game at 500, buy at 1500, sound
	 * at 2500, more at 3500.
	 */
	public void intro(long delay) {
		final float scale = mParent.getScale();
		Animation anim;
		Animation anim2;
		Animation anim3;
		RectF bounds = mGameSprite.getBounds();
		// Grows from zero around the sprite's own centre so the button appears in place; when it
		// ends, the listener swaps in an endless reversing bob of 25*scale.
		anim = new ScaleAnimation(0, 1, 0, 1, bounds.centerX(), bounds.centerY());
		anim.setStartOffset(delay);
		anim.setDuration(1000);
		// These animations are driven by hand through getTransformation rather than attached to a
		// View, so they need initialize() first; the sizes are unused because all values are
		// absolute.
		anim.initialize(0, 0, 0, 0);
		anim.setAnimationListener(new AnimationAdapter() {
			@Override
			public void onAnimationEnd(Animation animation) {
				Animation anim = new TranslateAnimation(0, 0, 0, -25*scale);
				anim.setDuration(1000);
				anim.setRepeatCount(Animation.INFINITE);
				anim.setRepeatMode(Animation.REVERSE);
				anim.initialize(0, 0, 0, 0);
				mGameSprite.setAnimation(anim);
			}
		});
		mGameSprite.setAnimation(anim);
		if (mUnlocked) {
			bounds = mGame2Sprite.getBounds();
			anim2 = new ScaleAnimation(0, 1, 0, 1, bounds.centerX(), bounds.centerY());
			anim2.setStartOffset(1000 + delay);
			anim2.setDuration(1000);
			anim2.initialize(0, 0, 0, 0);
			anim2.setAnimationListener(new AnimationAdapter() {
				@Override
				public void onAnimationEnd(Animation animation) {
					Animation anim = new TranslateAnimation(0, 0, 0, +20*scale);
					anim.setDuration(2000);
					anim.setRepeatCount(Animation.INFINITE);
					anim.setRepeatMode(Animation.REVERSE);
					anim.initialize(0, 0, 0, 0);
					mGame2Sprite.setAnimation(anim);
				}
			});
			mGame2Sprite.setAnimation(anim2);
			bounds = mGame3Sprite.getBounds();
			anim3 = new ScaleAnimation(0, 1, 0, 1, bounds.centerX(), bounds.centerY());
			anim3.setStartOffset(2000 + delay);
			anim3.setDuration(1000);
			anim3.initialize(0, 0, 0, 0);
			anim3.setAnimationListener(new AnimationAdapter() {
				@Override
				public void onAnimationEnd(Animation animation) {
					Animation anim = new TranslateAnimation(0, 0, 0, +15*scale);
					anim.setDuration(3000);
					anim.setRepeatCount(Animation.INFINITE);
					anim.setRepeatMode(Animation.REVERSE);
					anim.initialize(0, 0, 0, 0);
					mGame3Sprite.setAnimation(anim);
				}
			});
			mGame3Sprite.setAnimation(anim3);
			// The locked layout shows the buy button in place of games 2 and 3; visibility is
			// reset on each intro so toggling mUnlocked takes effect.
			mBuySprite.setVisible(false);
			mGame2Sprite.setVisible(true);
			mGame3Sprite.setVisible(true);
		} else {
			bounds = mBuySprite.getBounds();
			anim = new ScaleAnimation(0, 1, 0, 1, bounds.centerX(), bounds.centerY());
			anim.setStartOffset(1000 + delay);
			anim.setDuration(1000);
			anim.setAnimationListener(new AnimationAdapter() {
				@Override
				public void onAnimationEnd(Animation animation) {
					Animation anim = new TranslateAnimation(0, 0, 0, -18*scale);
					anim.setDuration(4000);
					anim.setRepeatCount(Animation.INFINITE);
					anim.setRepeatMode(Animation.REVERSE);
					anim.initialize(0, 0, 0, 0);
					mBuySprite.setAnimation(anim);
				}
			});
			anim.initialize(0, 0,0,0);
			mBuySprite.setAnimation(anim);
			mBuySprite.setVisible(true);
			mGame2Sprite.setVisible(false);
			mGame3Sprite.setVisible(false);
		}
        bounds = mSoundSprite.getBounds();
        anim = new ScaleAnimation(0, 1, 0, 1, bounds.centerX(), bounds.centerY());
        // The sound button starts after the last game or buy button.
        if(mUnlocked) {
        	anim.setStartOffset(3000 + delay);
        } else {
		    anim.setStartOffset(2000 + delay);
        }
		anim.setDuration(1000);
		anim.setAnimationListener(new AnimationAdapter() {
			@Override
			public void onAnimationEnd(Animation animation) {
				Animation anim = new TranslateAnimation(0, 0, 0, -18*scale);
				anim.setDuration(4000);
				anim.setRepeatCount(Animation.INFINITE);
				anim.setRepeatMode(Animation.REVERSE);
				anim.initialize(0, 0, 0, 0);
				mSoundSprite.setAnimation(anim);
			}
		});
		anim.initialize(0, 0,0,0);
		mSoundSprite.setAnimation(anim);
		// More slides up from one sprite height below its place.
		anim3 = new TranslateAnimation(0, 0, mMoreSprite.getBounds().height(), 0);
		anim3.setStartOffset(3000 + delay);
		anim3.setDuration(1000);
		anim3.initialize(0, 0, 0, 0);
		mMoreSprite.setAnimation(anim3);
		createOctoAnimation(false);
		
		// fish animations
		final float width = mParent.getActualWidth();
		final float height = mParent.getActualHeight();
		for(int i = 0; i < mFishBounds.length; i++) {
			// Random y in [0, height - fishHeight) keeps the whole fish on screen vertically.
			final float y = (float)Math.random() * (height - mFishBounds[i].bottom);
			// right to left
			if(i % 2 == 0) {
				// The fish travels from the right screen edge to 100*scale past the left edge, so
				// it leaves the screen before the cycle restarts.
				mFishAnimations[i] = new TranslateAnimation(width, -100*scale, y, y);
			} else {
				// left to right
				mFishAnimations[i] = new TranslateAnimation(-100*scale, width, y, y);
			}
			// Random durations of 6 to 10 s keep fish out of step; with infinite repeats in the
			// default restart mode, each fish jumps back to its start.
			mFishAnimations[i].setDuration(6000 + (long)(Math.random() * 4000));
			mFishAnimations[i].setRepeatCount(Animation.INFINITE);
			mFishAnimations[i].initialize(0, 0, 0, 0);
		}
		
		// bubble animation
		bounds = mOctoSprite.getBounds();
		for(int i = 0; i < mBubbleAnimations.length; i++) {
			// Random x keeps the bubble fully within the octopus width; each bubble rises
			// 250*scale from the octopus centre over 10 to 15 s.
			final float x = (float)Math.random() * (bounds.width() - mBubbleBounds[i].width()) + bounds.left;
			mBubbleAnimations[i] = new TranslateAnimation(x, x, bounds.centerY(), bounds.centerY()-250*scale);
			mBubbleAnimations[i].setDuration(10000 + (long)(Math.random() * 5000));
			mBubbleAnimations[i].setRepeatCount(Animation.INFINITE);
			mBubbleAnimations[i].initialize(0, 0, 0, 0);
		}
	}
	
	/**
	 * Loops the octopus forever: each leg's end listener creates the opposite leg. The upward leg
	 * waits 3000 ms plus 0 to 3 ms, the downward leg starts at once, and each leg lasts 1000 to
	 * 1499 ms.
	 */
	private void createOctoAnimation(final boolean reverse) {
		final float scale = mParent.getScale();
		Animation anim;
		if(reverse) {
			anim = new TranslateAnimation(0, 0, -100*scale, 0);
		} else {
			anim = new TranslateAnimation(0, 0, 0, -100*scale);
			anim.setStartOffset(3000 + (long)(Math.random() * 4));
		}
		anim.setDuration(1000 + (long)(Math.random() * 500));
		anim.setAnimationListener(new AnimationAdapter() {
			@Override
			public void onAnimationEnd(Animation animation) {
				createOctoAnimation(!reverse);
			}
		});
		anim.initialize(0, 0, 0, 0);
		mOctoSprite.setAnimation(anim);
	}
	
	@Override
	public void doDraw(Canvas canvas) {
		super.doDraw(canvas);
		// draw fish
		for(int i = 0; i < mFishAnimations.length; i++) {
			// Saving and restoring around each fish keeps one fish's matrix from adding onto the
			// next.
			final int sc = canvas.save();
			// The animations keep the default start-on-first-frame start time, so every offset
			// counts from the first frame drawn.
			mFishAnimations[i].getTransformation(AnimationUtils.currentAnimationTimeMillis(), mTransformation);
			canvas.concat(mTransformation.getMatrix());
			// A null source scales the whole bitmap into the rect at the origin, and the
			// concatenated translation then moves it.
			canvas.drawBitmap(mFishBmp[i % 2], null, mFishBounds[i], mParent.mPaint);
			canvas.restoreToCount(sc);
		}

		// draw static foreground
		canvas.drawBitmap(mStaticForeground, 0,0, mParent.mPaint);
		mSoundSprite.draw(canvas);
		mGameSprite.draw(canvas);
		mGame2Sprite.draw(canvas);
		mGame3Sprite.draw(canvas);
		mBuySprite.draw(canvas);
		mMoreSprite.draw(canvas);
		
		// draw bubbles
		for(int i = 0; i < mBubbleAnimations.length; i++) {
			final int sc = canvas.save();
			mBubbleAnimations[i].getTransformation(AnimationUtils.currentAnimationTimeMillis(), mTransformation);
			canvas.concat(mTransformation.getMatrix());
			canvas.drawBitmap(mBubbleBmp, null, mBubbleBounds[i], mParent.mPaint);
			canvas.restoreToCount(sc);
		}
		
		
		mOctoSprite.draw(canvas);
	}
	
	@Override
	protected void onDrawBackground(Canvas cv) {
		final float scale = mParent.getScale();
		final float dx = mParent.getDeltaX();
		final float dy = mParent.getDeltaY();
		super.onDrawBackground(cv);

		final RectF bounds = new RectF();
		// The title is stretched over the full screen into the foreground bitmap, then recycled
		// because only that copy is drawn afterwards.
		Bitmap bmp = mParent.loadBitmap(R.drawable.menu_titre);
		bounds.set(0, 0, mParent.getActualWidth(), mParent.getActualHeight());
		Canvas staticCanvas = new Canvas(mStaticForeground);
		staticCanvas.drawBitmap(bmp, null, bounds, mParent.mPaint);
		bmp.recycle();		
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only ACTION_DOWN is handled. Buttons are tested in order, so the first hit wins. Codes
		// are 0, 1 and 2 for the games, -2 for buy and -1 for more.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			final float x = event.getX();
			final float y = event.getY();
			if(mGameSprite.hit(x, y)) {
				SoundManager.play(mButtonSnd);
				if(mListener != null) {
					mListener.onButtonPressed(0);
				}
				return true;
			} else if(mGame2Sprite.hit(x, y)) {
				SoundManager.play(mButtonSnd);
				if(mListener != null) {
					mListener.onButtonPressed(1);
				}
				return true;
			} else if(mGame3Sprite.hit(x, y)) {
				SoundManager.play(mButtonSnd);
				if(mListener != null) {
					mListener.onButtonPressed(2);
				}
				return true;
			} else if(mBuySprite.hit(x, y)) {
				SoundManager.play(mButtonSnd);
				if(mListener != null) {
					mListener.onButtonPressed(-2);
				}
				return true;
			} else if(mMoreSprite.hit(x, y)) {
				SoundManager.play(mButtonSnd);
				if(mListener != null) {
					mListener.onButtonPressed(-1);
				}
				return true;
			} else if(mSoundSprite.hit(x, y)) {
				SoundManager.play(mButtonSnd);
				// The sound button only toggles music and does not notify the listener.
				setSound(!mSound);
				return true;
			}
		}
		return false;
	}
	
	public boolean getSound() {
		return mSound;
	}
	
	/**
	 * Sets the music state and the icon together, so callers restoring a saved setting get both in
	 * step.
	 */
	public void setSound(boolean sound) {
		mSound = sound;
		if(mSound) {
			mSoundSprite.setResId(R.drawable.sound_off);
			SoundManager.resumeMusic();
		} else {
			mSoundSprite.setResId(R.drawable.sound_on);
			SoundManager.pauseMusic();
		}		
	}

}
