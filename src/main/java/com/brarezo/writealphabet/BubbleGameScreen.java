/*
 * Runs an alphabet bubble game in which bubbles carrying random letters rise from the bottom of
 * the screen, and the player must tap them in alphabetical order, with three wrong taps ending the
 * game. doDraw spawns a bubble each second and moves or expires bubbles by elapsed time. Each
 * frame it draws swimming fish, the octopus's rising bubbles, a cached foreground bitmap and a
 * blinking current letter. onDrawBackground rebuilds that foreground with the decor, back button,
 * error markers and progress strip, and onTouchEvent advances mCurrentLetter or mErrorCount and
 * raises mRedrawNeeded after each change. init must run before startGame, which reads the fish
 * sizes init creates, and load must run before drawing.
 */
package com.brarezo.writealphabet;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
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
import com.brarezo.library.node.SharedSprite;
import com.brarezo.library.node.Sprite;

public class BubbleGameScreen extends SimpleScreen {
	/**
	 * Scratch transformation that each fish animation writes into in turn inside doDraw, just
	 * before its matrix is concatenated onto the canvas.
	 */
	private final Transformation mTransformation = new Transformation();
	/**
	 * Fish rectangles sized in init from the first fish bitmap scaled by a random 0.5 to 1.0;
	 * startGame reads their bottom to keep each fish vertically on screen.
	 */
	private final RectF[] mFishBounds = new RectF[30];
	private final Animation[] mFishAnimations = new Animation[mFishBounds.length];
	private final Node mBackSprite = new Sprite(mParent, R.drawable.bouton_retour);
	/**
	 * Pool of rising letter bubbles; a hidden entry is a free slot that generateBubble may reuse.
	 */
	private final Node[] mBubbleSprites = new Node[30];
	private final Node mBubbleTemplate = new Sprite(mParent, R.drawable.jeu_bulle_grossebulle);
	/**
	 * mBubbleDuration, mBubbleLaunchTime and mBubbleIdx run parallel to mBubbleSprites and hold
	 * the travel time in ms, the launch timestamp, and the letter index 0 to 25 the bubble shows.
	 */
	private int[] mBubbleDuration;
	private long[] mBubbleLaunchTime;
	private int[] mBubbleIdx;
	/**
	 * The first mErrorCount slots are shown, and filling all three loses the game.
	 */
	private final Sprite[] mErrorSprites = new Sprite[3];
	private final Sprite mLetterSprite;
	private final Node[] mBubbleDecoSprites = new Node[10];
	private final Sprite mOctoSprite = new Sprite(mParent, R.drawable.jeu_bulle_poulpe);
	private Bitmap mStaticForeground;
	private Bitmap[] mFishBmp;
	/**
	 * Time of the last bubble spawn; doDraw spawns again once 1000 ms have passed since it.
	 */
	private long mBubbleGenTime;
	/**
	 * Timestamp of the previous frame, used both for per-frame bubble movement and for the letter
	 * blink.
	 */
	private long mDrawTime;
	/**
	 * Index of the next letter to tap; it reaches 26 once the whole alphabet is done.
	 */
	private int mCurrentLetter;
	private int mErrorCount;
	private int mButtonSnd, mTingSnd, mApplaudSnd, mBadSnd, mLostSnd;

	/**
	 * Rows 0 to 3 are bubble styles picked at random, row 4 is the blinking current letter, row 5
	 * holds letters not yet reached, and row 6 (from CaseSprite) holds letters shown in error
	 * slots. Row 0 also draws completed letters and sets the strip cell size.
	 */
	private final static int[][] ALPHABET_RES = {
		{
			R.drawable.lettre_rose_01_a,
			R.drawable.lettre_rose_01_b,
			R.drawable.lettre_rose_01_c,
			R.drawable.lettre_rose_01_d,
			R.drawable.lettre_rose_01_e,
			R.drawable.lettre_rose_01_f,
			R.drawable.lettre_rose_01_g,
			R.drawable.lettre_rose_01_h,
			R.drawable.lettre_rose_01_i,
			R.drawable.lettre_rose_01_j,
			R.drawable.lettre_rose_01_k,
			R.drawable.lettre_rose_01_l,
			R.drawable.lettre_rose_01_m,
			R.drawable.lettre_rose_01_n,
			R.drawable.lettre_rose_01_o,
			R.drawable.lettre_rose_01_p,
			R.drawable.lettre_rose_01_q,
			R.drawable.lettre_rose_01_r,
			R.drawable.lettre_rose_01_s,
			R.drawable.lettre_rose_01_t,
			R.drawable.lettre_rose_01_u,
			R.drawable.lettre_rose_01_v,
			R.drawable.lettre_rose_01_w,
			R.drawable.lettre_rose_01_x,
			R.drawable.lettre_rose_01_y,
			R.drawable.lettre_rose_01_z,
		},
		{
			R.drawable.lettre_rose_02_a,
			R.drawable.lettre_rose_02_b,
			R.drawable.lettre_rose_02_c,
			R.drawable.lettre_rose_02_d,
			R.drawable.lettre_rose_02_e,
			R.drawable.lettre_rose_02_f,
			R.drawable.lettre_rose_02_g,
			R.drawable.lettre_rose_02_h,
			R.drawable.lettre_rose_02_i,
			R.drawable.lettre_rose_02_j,
			R.drawable.lettre_rose_02_k,
			R.drawable.lettre_rose_02_l,
			R.drawable.lettre_rose_02_m,
			R.drawable.lettre_rose_02_n,
			R.drawable.lettre_rose_02_o,
			R.drawable.lettre_rose_02_p,
			R.drawable.lettre_rose_02_q,
			R.drawable.lettre_rose_02_r,
			R.drawable.lettre_rose_02_s,
			R.drawable.lettre_rose_02_t,
			R.drawable.lettre_rose_02_u,
			R.drawable.lettre_rose_02_v,
			R.drawable.lettre_rose_02_w,
			R.drawable.lettre_rose_02_x,
			R.drawable.lettre_rose_02_y,
			R.drawable.lettre_rose_02_z,
		},
		{
			R.drawable.lettre_rose_03_a,
			R.drawable.lettre_rose_03_b,
			R.drawable.lettre_rose_03_c,
			R.drawable.lettre_rose_03_d,
			R.drawable.lettre_rose_03_e,
			R.drawable.lettre_rose_03_f,
			R.drawable.lettre_rose_03_g,
			R.drawable.lettre_rose_03_h,
			R.drawable.lettre_rose_03_i,
			R.drawable.lettre_rose_03_j,
			R.drawable.lettre_rose_03_k,
			R.drawable.lettre_rose_03_l,
			R.drawable.lettre_rose_03_m,
			R.drawable.lettre_rose_03_n,
			R.drawable.lettre_rose_03_o,
			R.drawable.lettre_rose_03_p,
			R.drawable.lettre_rose_03_q,
			R.drawable.lettre_rose_03_r,
			R.drawable.lettre_rose_03_s,
			R.drawable.lettre_rose_03_t,
			R.drawable.lettre_rose_03_u,
			R.drawable.lettre_rose_03_v,
			R.drawable.lettre_rose_03_w,
			R.drawable.lettre_rose_03_x,
			R.drawable.lettre_rose_03_y,
			R.drawable.lettre_rose_03_z,
		},
		{
			R.drawable.lettre_rose_04_a,
			R.drawable.lettre_rose_04_b,
			R.drawable.lettre_rose_04_c,
			R.drawable.lettre_rose_04_d,
			R.drawable.lettre_rose_04_e,
			R.drawable.lettre_rose_04_f,
			R.drawable.lettre_rose_04_g,
			R.drawable.lettre_rose_04_h,
			R.drawable.lettre_rose_04_i,
			R.drawable.lettre_rose_04_j,
			R.drawable.lettre_rose_04_k,
			R.drawable.lettre_rose_04_l,
			R.drawable.lettre_rose_04_m,
			R.drawable.lettre_rose_04_n,
			R.drawable.lettre_rose_04_o,
			R.drawable.lettre_rose_04_p,
			R.drawable.lettre_rose_04_q,
			R.drawable.lettre_rose_04_r,
			R.drawable.lettre_rose_04_s,
			R.drawable.lettre_rose_04_t,
			R.drawable.lettre_rose_04_u,
			R.drawable.lettre_rose_04_v,
			R.drawable.lettre_rose_04_w,
			R.drawable.lettre_rose_04_x,
			R.drawable.lettre_rose_04_y,
			R.drawable.lettre_rose_04_z,
		},
		{
			R.drawable.lettre_blanc_01_a,
			R.drawable.lettre_blanc_01_b,
			R.drawable.lettre_blanc_01_c,
			R.drawable.lettre_blanc_01_d,
			R.drawable.lettre_blanc_01_e,
			R.drawable.lettre_blanc_01_f,
			R.drawable.lettre_blanc_01_g,
			R.drawable.lettre_blanc_01_h,
			R.drawable.lettre_blanc_01_i,
			R.drawable.lettre_blanc_01_j,
			R.drawable.lettre_blanc_01_k,
			R.drawable.lettre_blanc_01_l,
			R.drawable.lettre_blanc_01_m,
			R.drawable.lettre_blanc_01_n,
			R.drawable.lettre_blanc_01_o,
			R.drawable.lettre_blanc_01_p,
			R.drawable.lettre_blanc_01_q,
			R.drawable.lettre_blanc_01_r,
			R.drawable.lettre_blanc_01_s,
			R.drawable.lettre_blanc_01_t,
			R.drawable.lettre_blanc_01_u,
			R.drawable.lettre_blanc_01_v,
			R.drawable.lettre_blanc_01_w,
			R.drawable.lettre_blanc_01_x,
			R.drawable.lettre_blanc_01_y,
			R.drawable.lettre_blanc_01_z,
		},
		{
			R.drawable.lettre_bleu_01_a,
			R.drawable.lettre_bleu_01_b,
			R.drawable.lettre_bleu_01_c,
			R.drawable.lettre_bleu_01_d,
			R.drawable.lettre_bleu_01_e,
			R.drawable.lettre_bleu_01_f,
			R.drawable.lettre_bleu_01_g,
			R.drawable.lettre_bleu_01_h,
			R.drawable.lettre_bleu_01_i,
			R.drawable.lettre_bleu_01_j,
			R.drawable.lettre_bleu_01_k,
			R.drawable.lettre_bleu_01_l,
			R.drawable.lettre_bleu_01_m,
			R.drawable.lettre_bleu_01_n,
			R.drawable.lettre_bleu_01_o,
			R.drawable.lettre_bleu_01_p,
			R.drawable.lettre_bleu_01_q,
			R.drawable.lettre_bleu_01_r,
			R.drawable.lettre_bleu_01_s,
			R.drawable.lettre_bleu_01_t,
			R.drawable.lettre_bleu_01_u,
			R.drawable.lettre_bleu_01_v,
			R.drawable.lettre_bleu_01_w,
			R.drawable.lettre_bleu_01_x,
			R.drawable.lettre_bleu_01_y,
			R.drawable.lettre_bleu_01_z,
		},
		CaseSprite.LETTERS_RES[0],
	};

	/**
	 * Builds every node once: each bubble is a SharedSprite over mBubbleTemplate with its own
	 * letter child, whose image generateBubble replaces, and all bubbles start hidden so the whole
	 * pool is free.
	 */
	public BubbleGameScreen(ScreenSwitcher parent) {
		super(parent);
		mBackgroundResId = R.drawable.menu_fond;
		for(int i=0; i<mBubbleSprites.length; i++) {
			mBubbleSprites[i] = new SharedSprite(mParent, (Sprite)mBubbleTemplate);
			mBubbleSprites[i].setChild(new Sprite(mParent, ALPHABET_RES[0][0]));
			mBubbleSprites[i].setVisible(false);
		}
		mBubbleDuration = new int[mBubbleSprites.length];
		mBubbleLaunchTime = new long[mBubbleSprites.length];
		mBubbleIdx = new int[mBubbleSprites.length];
		for(int i=0; i<mErrorSprites.length; i++)
			mErrorSprites[i] = new Sprite(mParent, ALPHABET_RES[0][0]);
		mLetterSprite = new Sprite(mParent, ALPHABET_RES[0][0]);
		mLetterSprite.setVisible(false);
		Sprite s = new Sprite(mParent, R.drawable.jeu_requin_bulle);
		mBubbleDecoSprites[0] = s;
		// Decor bubbles 1 to 9 are SharedSprites built on the first one.
		for(int i=1; i<mBubbleDecoSprites.length; i++)
			mBubbleDecoSprites[i] = new SharedSprite(mParent, s);
	}

	/**
	 * Resets progress and errors, gives each fish a new random lane and speed, restarts the
	 * octopus bubbles and sets the time of the first spawn.
	 */
	public void startGame() {
		hidePopup();
		mCurrentLetter = 0;
		mErrorCount = 0;
		for(Node n : mErrorSprites)
			n.setVisible(false);
		float scale = mParent.getScale();
		float screenWidth = mParent.getActualWidth();
		float screenHeight = mParent.getActualHeight();
		for(int i=0; i<mFishBounds.length; i++) {
			// A y in [0, screenHeight - fish height) keeps the whole fish on screen.
			float y = (float)Math.random() * (screenHeight - mFishBounds[i].bottom);
			// Even fish swim from the right edge to 100 scaled px past the left edge, and odd fish
			// swim the other way.
			if(i % 2 == 0)
				mFishAnimations[i] = new TranslateAnimation(screenWidth, -100 * scale, y, y);
			else
				mFishAnimations[i] = new TranslateAnimation(-100 * scale, screenWidth, y, y);
			// Each crossing takes 6000 to 10000 ms and repeats forever.
			mFishAnimations[i].setDuration((long)(4 * 1000 * Math.random()) + 6 * 1000);
			mFishAnimations[i].setRepeatCount(Animation.INFINITE);
			// These animations are not attached to any view, so initialize is called directly;
			// their absolute pixel values do not depend on the zero sizes.
			mFishAnimations[i].initialize(0, 0, 0, 0);
		}
		for(int i=0; i<mBubbleDecoSprites.length; i++)
			createSmallBubble(i);
		// Since doDraw spawns once 1000 ms have passed since this time, the first bubble appears
		// one second after the transition duration has elapsed.
		mBubbleGenTime = AnimationUtils.currentAnimationTimeMillis() + mParent.getTransitionDuration();
		mRedrawNeeded = true;
	}

	@Override
	public void init() {
		float scale = mParent.getScale();
		float deltaX = mParent.getDeltaX();
		float deltaY = mParent.getDeltaY();
		RectF bounds = new RectF();
		mBackSprite.init(deltaX + 10 * scale, 0, scale);
		mParent.decodeBounds(R.drawable.poisson_01, bounds);
		for(int i=0; i<mFishBounds.length; i++) {
			float fScale = 0.5f+ (float)Math.random() * 0.5f;
			mFishBounds[i] = new RectF(0, 0, bounds.right * fScale, bounds.bottom * fScale);
		}
		for(int i=0; i<mErrorSprites.length; i++)
			mErrorSprites[i].init(deltaX + (606 + 80*i) * scale, deltaY + (492 * scale), 0.5f*scale);
		mLetterSprite.init(0, 0, 0.5f*scale);
		mOctoSprite.init(deltaX + 200*scale, deltaY + 400*scale, scale);
		mBubbleTemplate.init(0, 0, scale);
	}

	@Override
	public void load() {
		super.load();
		mButtonSnd = SoundManager.load(mParent.getContext(), R.raw.bouton);
		mTingSnd = SoundManager.load(mParent.getContext(), R.raw.ting);
		mApplaudSnd = SoundManager.load(mParent.getContext(), R.raw.applaudissement);
		mBadSnd = SoundManager.load(mParent.getContext(), R.raw.mauvais);
		mLostSnd = SoundManager.load(mParent.getContext(), R.raw.perdu);
		// Sized to the actual screen, with ARGB so areas left undrawn stay transparent over the
		// background.
		mStaticForeground = Bitmap.createBitmap(mParent.getActualWidth(), mParent.getActualHeight(), Bitmap.Config.ARGB_8888);
		mFishBmp = new Bitmap[] { mParent.loadBitmap(R.drawable.poisson_01), mParent.loadBitmap(R.drawable.poisson_02) };
		mBubbleTemplate.load();
	}

	@Override
	public void unload() {
		// Releases what load acquired plus every node; the null checks let a repeated unload skip
		// bitmaps already recycled.
		super.unload();
		SoundManager.unload(mButtonSnd);
		SoundManager.unload(mTingSnd);
		SoundManager.unload(mApplaudSnd);
		SoundManager.unload(mBadSnd);
		SoundManager.unload(mLostSnd);
		if(mStaticForeground != null) {
			mStaticForeground.recycle();
			mStaticForeground = null;
		}
		if(mFishBmp != null) {
			for(Bitmap b: mFishBmp)
				b.recycle();
			mFishBmp = null;
		}
		for(Node n : mBubbleSprites)
			n.unload();
		for(Node n : mErrorSprites)
			n.unload();
		for(Node n : mBubbleDecoSprites)
			n.unload();
		mLetterSprite.unload();
		mOctoSprite.unload();
		mBackSprite.unload();
		mBubbleTemplate.unload();
	}

	/**
	 * Restarts decor bubble idx at the octopus centre with a random scale of 0.5 to 1.0 and a 5 to
	 * 8 s upward drift; its end listener calls this method again, so every decor bubble loops
	 * forever with new random values.
	 */
	private void createSmallBubble(final int idx) {
		float scale = mParent.getScale();
		RectF bounds = mOctoSprite.getBounds();
		long duration = (long)(3 * 1000 * Math.random()) + 5 * 1000;
		mBubbleDecoSprites[idx].init(bounds.centerX(), bounds.centerY(), 0.5f+(float)Math.random() * 0.5f);
		// Horizontal offset in [-0.33, 0.33) of the octopus width (for a width of 300, x is in
		// [-99, 99)); the start is up to half the octopus height above the centre, and the bubble
		// then rises another 160 to 300 scaled px.
		float x = (float)Math.random() * bounds.width() * 0.66f - bounds.width() * 0.33f;
		float y = -(float)Math.random() * bounds.height() * 0.5f;
		Animation anim = new TranslateAnimation(x, x, y, y - (160 + (float)Math.random() * 140) * scale);
		anim.setDuration(duration);
		anim.setAnimationListener(new AnimationAdapter() {
			@Override
			public void onAnimationEnd(Animation animation) { createSmallBubble(idx); }
		});
		anim.initialize(0, 0, 0, 0);
		mBubbleDecoSprites[idx].setAnimation(anim);
	}

	/**
	 * Launches the first hidden bubble, and does nothing once the alphabet is finished or while
	 * all 30 bubbles are in flight.
	 */
	private void generateBubble() {
		if(mCurrentLetter >= ALPHABET_RES[0].length)
			return;
		int idx = -1;
		for(int i=0; i<mBubbleSprites.length; i++)
			if(!mBubbleSprites[i].isVisible()) {
				idx = i;
				break;
			}
		if(idx >= 0) {
			float scale = mParent.getScale();
			mBubbleSprites[idx].setVisible(true);
			// x in [0, width - 128 * scale) keeps the bubble horizontally on screen, and y equal
			// to the screen height starts it just below the bottom edge.
			mBubbleSprites[idx].init((float)Math.random() * (mParent.getActualWidth() - 128 * scale), mParent.getActualHeight(), scale);
			long time = AnimationUtils.currentAnimationTimeMillis();
			mBubbleLaunchTime[idx] = time;
			// Crossing time of 6000 to 12000 ms.
			mBubbleDuration[idx] = (int)(6000 * Math.random()) + 6000;
			Sprite n = (Sprite)mBubbleSprites[idx].getChild();
			n.init(0, 0, 0.7f * scale);
			RectF bubbleBounds = mBubbleSprites[idx].getBounds();
			RectF childBounds = n.getBounds();
			// Centres the letter in its bubble; both are later moved by the same dy, so they stay
			// aligned.
			childBounds.offsetTo(
				bubbleBounds.centerX() - childBounds.width() / 2,
				bubbleBounds.centerY() - childBounds.height() / 2);
			// A 20% chance forces the needed letter, and the other 80% is uniform over 26 letters,
			// which can also hit it, so about 0.2 + 0.8/26 ≈ 23% of bubbles carry it.
			if(Math.random() < 0.2)
				mBubbleIdx[idx] = mCurrentLetter;
			else
				mBubbleIdx[idx] = (int)(Math.random() * ALPHABET_RES[0].length);
			// Random style row 0 to 3.
			n.setResId(ALPHABET_RES[(int)(Math.random()*4)][mBubbleIdx[idx]]);
		}
	}

	@Override
	public void doDraw(Canvas canvas) {
		long time = AnimationUtils.currentAnimationTimeMillis();
		if(time - mBubbleGenTime >= 1000) {
			generateBubble();
			mBubbleGenTime = time;
		}
		super.doDraw(canvas);
		for(int idx=0; idx<mFishAnimations.length; idx++) {
			int sc = canvas.save();
			mFishAnimations[idx].getTransformation(
				AnimationUtils.currentAnimationTimeMillis(),
				mTransformation);
			canvas.concat(mTransformation.getMatrix());
			canvas.drawBitmap(mFishBmp[idx % 2], null, mFishBounds[idx], mParent.mPaint);
			canvas.restoreToCount(sc);
		}
		for(Node n : mBubbleDecoSprites)
			n.draw(canvas);
		for(int idx=0; idx<mBubbleSprites.length; idx++) {
			if(!mBubbleSprites[idx].isVisible())
				continue;
			// An expired bubble is hidden and its animation dropped, which frees its slot for
			// generateBubble.
			if(time - mBubbleLaunchTime[idx] >= mBubbleDuration[idx]) {
				mBubbleSprites[idx].setVisible(false);
				mBubbleSprites[idx].setAnimation(null);
				continue;
			}
			// Movement is proportional to the frame's elapsed time, so over its duration a bubble
			// travels the screen height plus 150 scaled px and clears the top. For example, a
			// height of 720 at scale 1 over 8700 ms gives 0.1 px/ms, or 1.6 px in a 16 ms frame.
			float dy = -(time - mDrawTime) * (mParent.getActualHeight() + 150 * mParent.getScale()) / mBubbleDuration[idx];
			mBubbleSprites[idx].getBounds().offset(0, dy);
			// The child's bounds are moved separately by the same dy so the letter stays inside
			// its bubble.
			mBubbleSprites[idx].getChild().getBounds().offset(0, dy);
			mBubbleSprites[idx].draw(canvas);
		}
		// The foreground covers the fish and bubbles but sits under the error slots and the
		// blinking letter.
		canvas.drawBitmap(mStaticForeground, 0, 0, mParent.mPaint);
		for(Node n : mErrorSprites)
			n.draw(canvas);
		mDrawTime = time;
		// The current letter is drawn only while the time mod 400 is 201 to 399, so it shows for
		// about half of each 400 ms cycle.
		if(mDrawTime % 400 > 200)
			mLetterSprite.draw(canvas);
		if(mShowPopup)
			mPopup.doDraw(canvas);
	}

	@Override
	protected void onDrawBackground(Canvas cv) {
		float scale = mParent.getScale();
		float deltaX = mParent.getDeltaX();
		float deltaY = mParent.getDeltaY();
		super.onDrawBackground(cv);
		RectF bounds = new RectF();
		mStaticForeground.eraseColor(Color.TRANSPARENT);
		Canvas foregroundCanvas = new Canvas(mStaticForeground);
		Bitmap bmp = mParent.loadBitmap(R.drawable.jeu_bulle_decors);
		// The decor is scaled to the screen width, keeping its aspect ratio, then bottom-aligned;
		// an 800x200 bitmap on a 1280-wide screen becomes 320 px high at y = height - 320.
		bounds.set(0, 0, mParent.getActualWidth(), bmp.getHeight() * ((float)mParent.getActualWidth() / bmp.getWidth()));
		bounds.offsetTo(0, mParent.getActualHeight() - bounds.bottom);
		foregroundCanvas.drawBitmap(bmp, null, bounds, mParent.mPaint);
		bmp.recycle();

		mBackSprite.draw(foregroundCanvas);
		// The back button and octopus are only needed as pixels in the foreground, so their images
		// are unloaded after drawing, while onTouchEvent and createSmallBubble still read their
		// bounds.
		mBackSprite.unload();

		mParent.decodeBounds(R.drawable.jeu_bulle_mauvais_on, bounds);
		bmp = mParent.loadBitmap(R.drawable.jeu_bulle_mauvais_on);
		// "On" markers for the errors made so far, then "off" markers for the remaining slots.
		for(int i=0; i<mErrorCount; i++) {
			bounds.offsetTo(deltaX + (600 + 80*i) * scale, deltaY + (490 * scale));
			foregroundCanvas.drawBitmap(bmp, null, bounds, mParent.mPaint);
		}
		bmp.recycle();

		bmp = mParent.loadBitmap(R.drawable.jeu_bulle_mauvais_off);
		for(int i=mErrorCount; i<mErrorSprites.length; i++) {
			bounds.offsetTo(deltaX + (600 + 80*i) * scale, deltaY + (490 * scale));
			foregroundCanvas.drawBitmap(bmp, null, bounds, mParent.mPaint);
		}
		bmp.recycle();

		// The half-scale size of row 0's first letter is used for every strip cell, placed at x =
		// 20 + 34i scaled px.
		mParent.decodeBounds(ALPHABET_RES[0][0], bounds, 0.5f*scale);
		float y = deltaY + (556 * scale);
		for(int i=0; i<mCurrentLetter; i++) {
			bounds.offsetTo(deltaX + (20 + i*34) * scale, y);
			bmp = mParent.loadBitmap(ALPHABET_RES[0][i]);
			foregroundCanvas.drawBitmap(bmp, null, bounds, mParent.mPaint);
			bmp.recycle();
		}
		// The current letter goes to mLetterSprite so doDraw can blink it, and it is hidden once
		// the alphabet is complete.
		if(mCurrentLetter < ALPHABET_RES[0].length) {
			mLetterSprite.setResId(ALPHABET_RES[4][mCurrentLetter]);
			mLetterSprite.getBounds().offsetTo(deltaX + (20 + mCurrentLetter*34) * scale, y);
			mLetterSprite.setVisible(true);
		} else
			mLetterSprite.setVisible(false);
		for(int i=mCurrentLetter+1; i<ALPHABET_RES[0].length; i++) {
			bounds.offsetTo(deltaX + (20 + i*34) * scale, y);
			bmp = mParent.loadBitmap(ALPHABET_RES[5][i]);
			foregroundCanvas.drawBitmap(bmp, null, bounds, mParent.mPaint);
			bmp.recycle();
		}

		mOctoSprite.draw(foregroundCanvas);
		mOctoSprite.unload();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(mShowPopup)
			mPopup.onTouchEvent(event);
		else if(event.getAction() == MotionEvent.ACTION_DOWN) {
			float x = event.getX(), y = event.getY();
			if(mBackSprite.hit(x, y)) {
				SoundManager.play(mButtonSnd);
				if(mListener != null)
					mListener.onBack();
				return true;
			}
			int matched = -1;
			// Every bubble is tested, and a hit on the needed letter returns at once, so it wins
			// over overlapping wrong bubbles, while matched keeps the last wrong letter hit.
			for(int i=0; i<mBubbleSprites.length; i++) {
				if(mBubbleSprites[i].hit(x, y)) {
					matched = mBubbleIdx[i];
					if(matched == mCurrentLetter) {
						mCurrentLetter++;
						SoundManager.play(mTingSnd);
						final Node n = mBubbleSprites[i];
						RectF bounds = n.getBounds();
						// The popped bubble doubles in size about its centre over 200 ms, then is
						// hidden, freeing its slot.
						Animation anim = new ScaleAnimation(
							1, 2, 1, 2, bounds.centerX(), bounds.centerY());
						anim.setDuration(200);
						anim.setAnimationListener(new AnimationAdapter() {
							@Override
							public void onAnimationEnd(Animation animation) {
								n.setVisible(false);
								n.setAnimation(null);
							}
						});
						anim.initialize(0, 0, 0, 0);
						n.setAnimation(anim);
						// On completion the listener receives the number of errors made.
						if(mCurrentLetter == ALPHABET_RES[0].length) {
							SoundManager.play(mApplaudSnd);
							if(mListener != null)
								mListener.onButtonPressed(mErrorCount);
						}
						mRedrawNeeded = true;
						return true;
					}
				}
			}
			// Only a hit on a wrong letter lands here; a tap on empty space leaves matched at -1.
			if(matched != -1) {
				SoundManager.play(mBadSnd);
				// The next error slot shows the tapped letter from row 6, growing from 0 to 4
				// times its size over 300 ms and then shrinking back to 1.
				final Sprite sp = mErrorSprites[mErrorCount++];
				final RectF bounds = sp.getBounds();
				sp.setResId(ALPHABET_RES[6][matched]);
				Animation anim = new ScaleAnimation(
					0, 4, 0, 4, bounds.centerX(), bounds.centerY());
				anim.setDuration(300);
				anim.setAnimationListener(new AnimationAdapter() {
					@Override
					public void onAnimationEnd(Animation animation) {
						Animation anim = new ScaleAnimation(
							4, 1, 4, 1, bounds.centerX(), bounds.centerY());
						anim.setDuration(300);
						anim.initialize(0, 0, 0, 0);
						sp.setAnimation(anim);
					}
				});
				anim.initialize(0, 0, 0, 0);
				sp.setAnimation(anim);
				for(int i=0; i<mErrorCount; i++)
					mErrorSprites[i].setVisible(true);
				// A loss reports the negated error count, so the listener can tell it apart from
				// the non-negative count sent on completion.
				if(mErrorCount == mErrorSprites.length) {
					SoundManager.play(mLostSnd);
					if(mListener != null)
						mListener.onButtonPressed(- mErrorCount);
				}
				mRedrawNeeded = true;
				return true;
			}
		}
		// Reports unhandled for popup events, releases, and taps that hit nothing.
		return false;
	}
}
