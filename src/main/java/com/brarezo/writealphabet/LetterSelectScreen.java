/*
 * Alphabet menu with 26 letter buttons, four case tabs, a back button and 30 fish swimming behind
 * a cached foreground. load() allocates the sounds, the foreground bitmap and the fish images.
 * init() lays out the sprites and picks fish sizes, and intro() starts the fish loops and the
 * staggered letter fade-in. onDrawBackground repaints the foreground with the back button and
 * tabs, and pushes the current case and lock state onto the letters. The first seven letters are
 * always playable; the rest need setUnlocked(true), and a touch on a locked one reports -2.
 */
package com.brarezo.writealphabet;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

import com.brarezo.library.ScreenSwitcher;
import com.brarezo.library.SimpleScreen;
import com.brarezo.library.SoundManager;
import com.brarezo.library.node.Node;
import com.brarezo.library.node.Sprite;

/**
 * Letter selection screen.
 */
public class LetterSelectScreen extends SimpleScreen {
    /**
     * Indexed like mLetterSprites, so entry i is the sound played when letter i is touched.
     */
    private static final int[] LETTER_SND = { R.raw.a, R.raw.b, R.raw.c, R.raw.d,
    	R.raw.e, R.raw.f, R.raw.g, R.raw.h,
    	R.raw.i, R.raw.j, R.raw.k, R.raw.l,
    	R.raw.m, R.raw.n, R.raw.o, R.raw.p,
    	R.raw.q, R.raw.r, R.raw.s, R.raw.t,
    	R.raw.u, R.raw.v, R.raw.w, R.raw.x,
    	R.raw.y, R.raw.z };

    /**
     * Row 0 holds the tab images in their normal state and row 1 the selected state, each indexed
     * by case number 0 to 3.
     */
    private static final int[][] LETTER_CASE_RES = { {
    	R.drawable.menu_bouton_choix_alphabet_a1, R.drawable.menu_bouton_choix_alphabet_a2,
    	R.drawable.menu_bouton_choix_alphabet_a3, R.drawable.menu_bouton_choix_alphabet_a4,
    }, {
	    R.drawable.menu_bouton_choix_alphabet_b1, R.drawable.menu_bouton_choix_alphabet_b2,
	    R.drawable.menu_bouton_choix_alphabet_b3, R.drawable.menu_bouton_choix_alphabet_b4,
    }};

    private final CaseSprite[] mLetterSprites;
    private final Sprite[] mCaseSprites;
    private final Sprite mBackSprite;
    private final RectF[] mFishBounds;
    private final Animation[] mFishAnimations;
    /**
     * One Transformation reused for every fish on each frame to avoid allocating per draw.
     */
    private final Transformation mTransformation = new Transformation();
    private int[] mLetterSnd;
    private Bitmap mStaticForeground;
    private Bitmap[] mFishBmp;
    private boolean mUnlocked;
    /**
     * Selected case tab, 0 to 3; it starts on tab 3 and is passed to each letter sprite.
     */
    private int mCase = 3;
    private int mButtonSnd;

    public LetterSelectScreen(final ScreenSwitcher parent) {
        super(parent);
        mBackgroundResId = R.drawable.menu_fond;

        // Letter Sprites
        mLetterSprites = new CaseSprite[26];
        for (int i = 0; i < mLetterSprites.length; i++) {
            mLetterSprites[i] = new CaseSprite(mParent, mCase, i, 76f);
        }

        // Case Sprites
        mCaseSprites = new Sprite[4];
        for (int i = 0; i < mCaseSprites.length; i++) {
            mCaseSprites[i] = new Sprite(mParent, LETTER_CASE_RES[0][i]);
        }

        // Back button
        mBackSprite = new Sprite(mParent, R.drawable.bouton_retour);

        // Fishes
        mFishBounds = new RectF[30];
        // Parallel to mFishBounds: fish i uses bounds i and animation i. The animations stay null
        // until intro() runs.
        mFishAnimations = new Animation[mFishBounds.length];
    }
    
    /**
     * The touch check reads this at once, but the letters' locked look only changes at the next
     * foreground repaint.
     */
    public void setUnlocked(boolean unlocked) {
    	mUnlocked = unlocked;
    }

    @Override
    public void load() {
        super.load();

        // Sounds
        mButtonSnd = SoundManager.load(mParent.getContext(), R.raw.bouton);
        mLetterSnd = new int[LETTER_SND.length];
        for (int i = 0; i < LETTER_SND.length; i++)
            mLetterSnd[i] = SoundManager.load(mParent.getContext(), LETTER_SND[i]);

        // Create the static foreground
        mStaticForeground = Bitmap.createBitmap(
                mParent.getActualWidth(), mParent.getActualHeight(), Bitmap.Config.ARGB_8888);

        // Fish
        mFishBmp = new Bitmap[] {
            mParent.loadBitmap(R.drawable.poisson_01),
            mParent.loadBitmap(R.drawable.poisson_02),
        };
    }

    @Override
    public void unload() {
        super.unload();

        // Unload sound
        SoundManager.unload(mButtonSnd);
        // The null checks let unload run safely when load never ran or already cleaned up.
        if (mLetterSnd != null) {
            for (int i : mLetterSnd) SoundManager.unload(i);
            mLetterSnd = null;
        }

        if (mStaticForeground != null) {
            mStaticForeground.recycle();
            mStaticForeground = null;
        }

        if (mFishBmp != null) {
            for (Bitmap b : mFishBmp) b.recycle();
            mFishBmp = null;
        }

        for (Node s : mLetterSprites) s.unload();
        for (Node s : mCaseSprites) s.unload();
        mBackSprite.unload();
    }

    @Override
    public void init() {
        final float scale = mParent.getScale();
        final float dx = mParent.getDeltaX(), dy = mParent.getDeltaY();

        int i;
        // The first 21 letters form three rows of seven at x = 40 + col*130 and y = 170 + row*120;
        // for example, i = 9 gives col 2, row 1, so (300, 290). The last five share a row at y 530
        // starting from x 170, so i = 25 lands at 690. All are scaled by 0.9.
        for (i = 0; i < 21; i++) {
            mLetterSprites[i].init((40 + (i % 7) * 130) * scale + dx, ((i / 7) * 120 + 170) * scale + dy, 0.9f * scale);
        }
        for (; i < mLetterSprites.length; i++) {
            mLetterSprites[i].init(((i % 7) * 130 + 170) * scale + dx, 530 * scale + dy, 0.9f * scale);
        }

        mBackSprite.init(10 * scale + dx, 0, scale);

        for (i = 0; i < mCaseSprites.length; i++) {
            // Tabs are laid out right to left: tab 3 at design x 200 and tab 0 at 632. Their y is
            // half of dy and is not scaled.
            mCaseSprites[i].init((200 + (3 - i) * 144) * scale + dx, 0.5f * dy, scale);
        }
        
        // Fishes
        final RectF bounds = new RectF();
        // Fish sizes come from the poisson_01 bounds times a random factor from 0.5 to 1.0.
        mParent.decodeBounds(R.drawable.poisson_01, bounds);
        for (i = 0; i < mFishBounds.length; i++) {
        	float factor = 0.5f + (float)Math.random() * 0.5f;
        	mFishBounds[i] = new RectF(0, 0, bounds.right * factor, bounds.bottom * factor);
        }
    }

    public void intro() {
    	// Various const
    	final float scale = mParent.getScale();
    	final float width = mParent.getActualWidth();
    	final float height = mParent.getActualHeight();

        // Fish animations
        for (int i = 0; i < mFishBounds.length; i++) {
        	// The random y keeps each fish's rectangle inside the screen height. Even-index fish
        	// swim right to left and odd-index fish left to right, each looping for 6 to 10 s.
        	// doDraw gives even fish poisson_01 and odd fish poisson_02.
        	float y = (float)Math.random() * (height - mFishBounds[i].bottom);
        	if (i % 2 == 0)
        		mFishAnimations[i] = new TranslateAnimation(width, -100 * scale, y, y);
        	else
        		mFishAnimations[i] = new TranslateAnimation(-100 * scale, width, y, y);
        	mFishAnimations[i].setDuration(6000 + (long)(4000 * Math.random()));
        	mFishAnimations[i].setRepeatCount(Animation.INFINITE);
            mFishAnimations[i].initialize(0, 0, 0, 0);
        }

        // Letter animations
        for (int i = 0; i < mLetterSprites.length; i++) {
            // Animation ALPHA
            Animation anim = new AlphaAnimation(0, 1);
            // Letters fade in one by one after the screen transition, 100 ms apart and 300 ms
            // each; letter 25 starts 2.5 s after the transition.
            anim.setStartOffset(mParent.getTransitionDuration() + i * 100L);
            anim.setDuration(300);
            mLetterSprites[i].setAnimation(anim);
        }

        // Sets the inherited flag that onTouchEvent also sets after a tab change.
        mRedrawNeeded = true;
    }

    public int getCase() {
        return mCase;
    }

    @Override
    public void doDraw(final Canvas canvas) {
        super.doDraw(canvas);
        
        // Draw the fishes
        for (int i = 0; i < mFishAnimations.length; i++) {
        	// Each fish's matrix is applied between save and restore so the transformations don't
        	// build up from one fish to the next.
        	int sc = canvas.save();

        	// Reads mFishAnimations, so intro() must have run before the first draw.
        	mFishAnimations[i].getTransformation(
        			AnimationUtils.currentAnimationTimeMillis(), mTransformation);
        	canvas.concat(mTransformation.getMatrix());
        	canvas.drawBitmap(mFishBmp[i % 2], null, mFishBounds[i], mParent.mPaint);

        	canvas.restoreToCount(sc);
        }

        // Draw static foreground
        canvas.drawBitmap(mStaticForeground, 0, 0, mParent.mPaint);

        // Draw all letters
        for (Node n : mLetterSprites)
            n.draw(canvas);
    }

    @Override
    protected void onDrawBackground(Canvas cv) {
    	final float scale = mParent.getScale();
    	final float dx = mParent.getDeltaX(), dy = mParent.getDeltaY();

    	// Standard background drawing
        super.onDrawBackground(cv);

        // Draw foreground
        RectF bounds = new RectF();
        Bitmap bmp = mParent.loadBitmap(R.drawable.menu_fond_alphabet);
        // Scales the foreground strip to the full width, keeping its aspect ratio, and pins it to
        // the bottom. For example, a 1000×300 image on a 1280×800 screen becomes 384 tall with its
        // top at 416.
        bounds.set(0, 0, mParent.getActualWidth(),
        		((float)mParent.getActualWidth()/bmp.getWidth()) * bmp.getHeight());
        bounds.offsetTo(0, mParent.getActualHeight() - bounds.bottom);
 
        Canvas cv1 = new Canvas(mStaticForeground);
        cv1.drawBitmap(bmp, null, bounds, mParent.mPaint);
        bmp.recycle();
        
        // Back button
        mBackSprite.draw(cv1);
        // The back button lives only in the cached foreground after this; its bounds still serve
        // hit testing in onTouchEvent.
        mBackSprite.unload();
        
        // Labels of the first row
        for (int i = 0; i < 7; i++) mLetterSprites[i].setCase(mCase);
        
        // Only letters 7 and up receive the lock flag, matching the touch rule that always allows
        // the first seven.
        for (int i = 7; i < mLetterSprites.length; i++) {
        	final CaseSprite s = mLetterSprites[i];
            s.setCase(mCase);
        	s.setLocked(!mUnlocked);
        }

        // Case tabs
        for (int i = 0; i < mCaseSprites.length; i++) {
            // The selected tab takes its row 1 image and the others their row 0 image; each is
            // drawn into the cache and then unloaded.
            mCaseSprites[i].setResId(i == mCase ? LETTER_CASE_RES[1][i] : LETTER_CASE_RES[0][i]);
            mCaseSprites[i].draw(cv1);
            mCaseSprites[i].unload();
        }
        bmp.recycle();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float x = event.getX(), y = event.getY();

            // Hit tests run back button first, then tabs, then letters, and the first match
            // consumes the touch.
            if (mBackSprite.hit(x, y)) {
                SoundManager.play(mButtonSnd);
                if (mListener != null) mListener.onBack();
                return true;
            }

            for (int i = 0; i < mCaseSprites.length; i++) {
                if (mCaseSprites[i].hit(x, y)) {
                    SoundManager.play(mButtonSnd);
                    mCase = i;
                    mRedrawNeeded = true;
                    return true;
                }
            }

            for (int i = 0; i < mLetterSprites.length; i++) {
                if (mLetterSprites[i].hit(x, y)) {
                	// Locked letters play no sound and report -2 instead of their index.
                	if (i < 7 || mUnlocked) {
                		SoundManager.play(mLetterSnd[i]);
                		if (mListener != null) mListener.onButtonPressed(i);
                	} else {
                		// Locked letter
                		if (mListener != null) mListener.onButtonPressed(-2);
                	}
                    return true;
                }
            }
        }
        return false;
    }
}
