/*
 * Renders one alphabet tile. onLoad composes a background square, chosen by whether Preferences
 * records a trophy for this letter and case, plus either the letter image or a padlock, into one
 * cached bitmap. onDraw stretches that bitmap into mBounds. init sizes and places the bounds.
 * setCase, setLetter and setLocked unload the tile, change their field, and reload it only if it
 * was loaded before, so the cached bitmap always matches the current state.
 */
package com.brarezo.writealphabet;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.brarezo.library.ScreenSwitcher;
import com.brarezo.library.node.Node;

public class CaseSprite extends Node {

    /** Alphabet resources */
    protected static final int[][] LETTERS_RES = {
            { R.drawable.lettre_01_a, R.drawable.lettre_01_b, R.drawable.lettre_01_c,
                    R.drawable.lettre_01_d, R.drawable.lettre_01_e, R.drawable.lettre_01_f,
                    R.drawable.lettre_01_g, R.drawable.lettre_01_h, R.drawable.lettre_01_i,
                    R.drawable.lettre_01_j, R.drawable.lettre_01_k, R.drawable.lettre_01_l,
                    R.drawable.lettre_01_m, R.drawable.lettre_01_n, R.drawable.lettre_01_o,
                    R.drawable.lettre_01_p, R.drawable.lettre_01_q, R.drawable.lettre_01_r,
                    R.drawable.lettre_01_s, R.drawable.lettre_01_t, R.drawable.lettre_01_u,
                    R.drawable.lettre_01_v, R.drawable.lettre_01_w, R.drawable.lettre_01_x,
                    R.drawable.lettre_01_y, R.drawable.lettre_01_z },
            { R.drawable.lettre_02_a, R.drawable.lettre_02_b, R.drawable.lettre_02_c,
                    R.drawable.lettre_02_d, R.drawable.lettre_02_e, R.drawable.lettre_02_f,
                    R.drawable.lettre_02_g, R.drawable.lettre_02_h, R.drawable.lettre_02_i,
                    R.drawable.lettre_02_j, R.drawable.lettre_02_k, R.drawable.lettre_02_l,
                    R.drawable.lettre_02_m, R.drawable.lettre_02_n, R.drawable.lettre_02_o,
                    R.drawable.lettre_02_p, R.drawable.lettre_02_q, R.drawable.lettre_02_r,
                    R.drawable.lettre_02_s, R.drawable.lettre_02_t, R.drawable.lettre_02_u,
                    R.drawable.lettre_02_v, R.drawable.lettre_02_w, R.drawable.lettre_02_x,
                    R.drawable.lettre_02_y, R.drawable.lettre_02_z },
            { R.drawable.lettre_03_a, R.drawable.lettre_03_b, R.drawable.lettre_03_c,
                    R.drawable.lettre_03_d, R.drawable.lettre_03_e, R.drawable.lettre_03_f,
                    R.drawable.lettre_03_g, R.drawable.lettre_03_h, R.drawable.lettre_03_i,
                    R.drawable.lettre_03_j, R.drawable.lettre_03_k, R.drawable.lettre_03_l,
                    R.drawable.lettre_03_m, R.drawable.lettre_03_n, R.drawable.lettre_03_o,
                    R.drawable.lettre_03_p, R.drawable.lettre_03_q, R.drawable.lettre_03_r,
                    R.drawable.lettre_03_s, R.drawable.lettre_03_t, R.drawable.lettre_03_u,
                    R.drawable.lettre_03_v, R.drawable.lettre_03_w, R.drawable.lettre_03_x,
                    R.drawable.lettre_03_y, R.drawable.lettre_03_z },
            { R.drawable.lettre_04_a, R.drawable.lettre_04_b, R.drawable.lettre_04_c,
                    R.drawable.lettre_04_d, R.drawable.lettre_04_e, R.drawable.lettre_04_f,
                    R.drawable.lettre_04_g, R.drawable.lettre_04_h, R.drawable.lettre_04_i,
                    R.drawable.lettre_04_j, R.drawable.lettre_04_k, R.drawable.lettre_04_l,
                    R.drawable.lettre_04_m, R.drawable.lettre_04_n, R.drawable.lettre_04_o,
                    R.drawable.lettre_04_p, R.drawable.lettre_04_q, R.drawable.lettre_04_r,
                    R.drawable.lettre_04_s, R.drawable.lettre_04_t, R.drawable.lettre_04_u,
                    R.drawable.lettre_04_v, R.drawable.lettre_04_w, R.drawable.lettre_04_x,
                    R.drawable.lettre_04_y, R.drawable.lettre_04_z } };

    /** Current letter case */
    private int mCase;

    /** Current letter */
    private int mLetter;

    /** Sprite bitmap */
    private Bitmap mSpriteBmp;
    /**
     * Unscaled offset of the trophy icon from the tile's top-left corner; onLoad multiplies it by
     * the parent scale.
     */
    private float mTrophyPos;
    private boolean mLocked;

    public CaseSprite(ScreenSwitcher parent, int lcase, int letter, float trophyPos) {
        super(parent);
        mCase = lcase;
        mLetter = letter;
        mTrophyPos = trophyPos;
    }

    public void setLocked(boolean locked) {
        // The loaded state is captured before unload clears it, so the tile comes back only if it
        // was showing.
        boolean loaded = mLoaded;
        unload();
        mLocked = locked;
        if (loaded)
            load();
    }

    @Override
    public void init(float x, float y, float scale) {
        // The bounds always come from the first letter drawable, whatever the case or letter, and
        // are then moved to (x, y).
        mParent.decodeBounds(LETTERS_RES[0][0], mBounds, scale);
        mBounds.offset(x, y);
    }

    public void setCase(int lcase) {
        boolean loaded = mLoaded;
        unload();
        mCase = lcase;
        if (loaded)
            load();
    }

    public void setLetter(int letter) {
        boolean loaded = mLoaded;
        unload();
        mLetter = letter;
        if (loaded)
            load();
    }

    @Override
    protected void onDraw(Canvas cv) {
        // A null source rectangle draws the whole cached bitmap scaled into mBounds.
        cv.drawBitmap(mSpriteBmp, null, mBounds, mParent.mPaint);
    }

    @Override
    protected void onLoad() {
        // The parent scale converts the fixed offsets used below into tile pixels.
        float corrector = mParent.getScale();

        // The RGB_565 bitmap has no alpha channel; the background square drawn over all of dst
        // fills every pixel.
        mSpriteBmp = Bitmap.createBitmap((int) mBounds.width(), (int) mBounds.height(),
                Bitmap.Config.RGB_565);
        Canvas cv = new Canvas(mSpriteBmp);
        RectF src = new RectF();
        RectF dst = new RectF(mBounds);
        // dst is the tile rectangle moved to the origin, so it covers the whole cached bitmap.
        dst.offsetTo(0.0f, 0.0f);
        Bitmap tmp;

        // background
        if (Preferences.hasTrophy(mLetter, mCase)) {
            tmp = mParent.loadBitmap(R.drawable.alphabet_carre_rose);
            cv.drawBitmap(tmp, null, dst, mParent.mPaint);

            mParent.decodeBounds(R.drawable.menu_picto_trophee, src);
            // The trophy icon keeps its decoded size and is placed at trophyPos times the scale:
            // trophyPos 10 at scale 1.5 puts it at (15, 15).
            src.offsetTo(mTrophyPos*corrector, mTrophyPos*corrector);

            // The background is recycled before the icon is loaded, so only one temporary bitmap
            // is held at a time; the recycle after the branch frees the icon or the blue square.
            tmp.recycle();
            tmp = mParent.loadBitmap(R.drawable.menu_picto_trophee);
            cv.drawBitmap(tmp, null, src, mParent.mPaint);
        } else {
            tmp = mParent.loadBitmap(R.drawable.alphabet_carre_bleu);
            cv.drawBitmap(tmp, null, dst, mParent.mPaint);
        }
        tmp.recycle();

        if (mLocked) {
            mParent.decodeBounds(R.drawable.achat_cadenas, src);
            // The padlock sits at a fixed offset of (35, 30) scaled, and it replaces the letter
            // rather than covering it.
            src.offsetTo(35.0f*corrector, 30.0f*corrector);

            tmp = mParent.loadBitmap(R.drawable.achat_cadenas);
            cv.drawBitmap(tmp, null, src, mParent.mPaint);
        } else {
            // letter
            tmp = mParent.loadBitmap(LETTERS_RES[mCase][mLetter]);
            // The letter drawable is stretched over the full tile.
            cv.drawBitmap(tmp, null, dst, mParent.mPaint);
        }

        tmp.recycle();
    }

    @Override
    protected void onUnload() {
        // onUnload has nothing to free if the tile was never loaded.
        if (mSpriteBmp != null) {
            mSpriteBmp.recycle();
            mSpriteBmp = null;
        }
    }
}
