/*
 * Runs a letter-tracing exercise on three side-by-side drawing pads. replay loads a timed list of
 * segments from a data plist and doDraw plays them onto pad 0, moving a hand sprite along them.
 * Touches draw strokes into pads 1 and 2. On release, pad 1 is scored by checkCorrect against a
 * verif plist, which can show an error cross or award an animated trophy. The screen's parent
 * calls init, then load (which reads the bounds that init builds), then setLevel; onDrawBackground
 * repaints the static page and clears every pad whenever mRedrawNeeded is set.
 */
package com.brarezo.writealphabet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;

import com.brarezo.library.AnimationAdapter;
import com.brarezo.library.ScreenSwitcher;
import com.brarezo.library.SimpleScreen;
import com.brarezo.library.SoundManager;
import com.brarezo.library.node.Node;
import com.brarezo.library.node.Sprite;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;

public class WriteScreen extends SimpleScreen {
	private static final boolean DEBUG = false;
	/**
	 * mLetter selects a column (0–25) and mCase a row (0–3) of LETTER_BACKGROUND_RES; both also
	 * pick the plist assets and the highlighted case sprite.
	 */
	private int mLetter,mCase;
	/**
	 * Index 0 holds the replayed model, index 1 the pad that checkCorrect scores, and index 2 a
	 * pad that is never checked; all are transparent when empty.
	 */
	private Bitmap[] mDrawPad;
	/**
	 * mDrawPadCanvas is non-null only while a touch stroke is in progress; mReplayCanvas stays
	 * bound to mDrawPad[0] from load onward.
	 */
	private Canvas mDrawPadCanvas,mReplayCanvas;
	private Paint[] mDrawPadPaint;
	private int mDrawPadIdx;
	private RectF[] mDrawPadBounds;
	private final Sprite[] mDrawPadButtons;
	private final Sprite mDrawHandSprite,mErrorSprite;
	/**
	 * Last touch point, in the active pad's own coordinates, not screen coordinates.
	 */
	private float mLastX,mLastY;
	private static final int ACCURACY = 20;
	private int mBadSnd,mButtonSnd,mTingSnd,mApplaudSnd;
	private LineList mReplayQueue;
	/**
	 * Scratch buffer of accuracy × accuracy pixels, sized in init and reused by checkCorrect's
	 * neighbourhood search.
	 */
	private transient int[] mPixels;
	private final CaseSprite[] mCaseSprites;
	private final Sprite mTrophySprite,mBackSprite;
	/**
	 * One row per case and one drawable per letter; onDrawBackground indexes it as
	 * [mCase][mLetter].
	 */
	private static final int[][] LETTER_BACKGROUND_RES = {
		{ R.drawable.alphabet_01_a,R.drawable.alphabet_01_b,R.drawable.alphabet_01_c,R.drawable.alphabet_01_d,R.drawable.alphabet_01_e,R.drawable.alphabet_01_f,R.drawable.alphabet_01_g,R.drawable.alphabet_01_h,R.drawable.alphabet_01_i,R.drawable.alphabet_01_j,R.drawable.alphabet_01_k,R.drawable.alphabet_01_l,R.drawable.alphabet_01_m,R.drawable.alphabet_01_n,R.drawable.alphabet_01_o,R.drawable.alphabet_01_p,R.drawable.alphabet_01_q,R.drawable.alphabet_01_r,R.drawable.alphabet_01_s,R.drawable.alphabet_01_t,R.drawable.alphabet_01_u,R.drawable.alphabet_01_v,R.drawable.alphabet_01_w,R.drawable.alphabet_01_x,R.drawable.alphabet_01_y,R.drawable.alphabet_01_z },
		{ R.drawable.alphabet_02_a,R.drawable.alphabet_02_b,R.drawable.alphabet_02_c,R.drawable.alphabet_02_d,R.drawable.alphabet_02_e,R.drawable.alphabet_02_f,R.drawable.alphabet_02_g,R.drawable.alphabet_02_h,R.drawable.alphabet_02_i,R.drawable.alphabet_02_j,R.drawable.alphabet_02_k,R.drawable.alphabet_02_l,R.drawable.alphabet_02_m,R.drawable.alphabet_02_n,R.drawable.alphabet_02_o,R.drawable.alphabet_02_p,R.drawable.alphabet_02_q,R.drawable.alphabet_02_r,R.drawable.alphabet_02_s,R.drawable.alphabet_02_t,R.drawable.alphabet_02_u,R.drawable.alphabet_02_v,R.drawable.alphabet_02_w,R.drawable.alphabet_02_x,R.drawable.alphabet_02_y,R.drawable.alphabet_02_z },
		{ R.drawable.alphabet_03_a,R.drawable.alphabet_03_b,R.drawable.alphabet_03_c,R.drawable.alphabet_03_d,R.drawable.alphabet_03_e,R.drawable.alphabet_03_f,R.drawable.alphabet_03_g,R.drawable.alphabet_03_h,R.drawable.alphabet_03_i,R.drawable.alphabet_03_j,R.drawable.alphabet_03_k,R.drawable.alphabet_03_l,R.drawable.alphabet_03_m,R.drawable.alphabet_03_n,R.drawable.alphabet_03_o,R.drawable.alphabet_03_p,R.drawable.alphabet_03_q,R.drawable.alphabet_03_r,R.drawable.alphabet_03_s,R.drawable.alphabet_03_t,R.drawable.alphabet_03_u,R.drawable.alphabet_03_v,R.drawable.alphabet_03_w,R.drawable.alphabet_03_x,R.drawable.alphabet_03_y,R.drawable.alphabet_03_z },
		{ R.drawable.alphabet_04_a,R.drawable.alphabet_04_b,R.drawable.alphabet_04_c,R.drawable.alphabet_04_d,R.drawable.alphabet_04_e,R.drawable.alphabet_04_f,R.drawable.alphabet_04_g,R.drawable.alphabet_04_h,R.drawable.alphabet_04_i,R.drawable.alphabet_04_j,R.drawable.alphabet_04_k,R.drawable.alphabet_04_l,R.drawable.alphabet_04_m,R.drawable.alphabet_04_n,R.drawable.alphabet_04_o,R.drawable.alphabet_04_p,R.drawable.alphabet_04_q,R.drawable.alphabet_04_r,R.drawable.alphabet_04_s,R.drawable.alphabet_04_t,R.drawable.alphabet_04_u,R.drawable.alphabet_04_v,R.drawable.alphabet_04_w,R.drawable.alphabet_04_x,R.drawable.alphabet_04_y,R.drawable.alphabet_04_z }
	};

	/**
	 * Queue of replay segments; first marks a freshly built queue so doDraw erases pad 0 once
	 * before drawing from it.
	 */
	private static class LineList extends LinkedList<Line> {
		boolean first;

		@Override
		public Line peek() {
			// Any peek clears the flag, so the erase in doDraw's loop runs at most once per new
			// queue.
			first = false;
			return super.peek();
		}
	}
	private static class Line {
		float x1,y1,x2,y2;
		/**
		 * Absolute animation-clock time at which the segment becomes due.
		 */
		long time;
	}

	public WriteScreen(ScreenSwitcher parent) {
		super(parent);
		mBackgroundResId = R.drawable.menu_fond;
		// Paint 0 draws the pink replayed model and paint 1 the dark user strokes; their stroke
		// widths are set per case in onDrawBackground.
		mDrawPadPaint = new Paint[2];
		mDrawPadPaint[0] = new Paint();
		mDrawPadPaint[0].setStyle(Style.STROKE);
		mDrawPadPaint[0].setStrokeCap(Cap.ROUND);
		mDrawPadPaint[0].setColor(Color.rgb(255,0,138));
		mDrawPadPaint[1] = new Paint(mDrawPadPaint[0]);
		mDrawPadPaint[1].setColor(Color.rgb(57,66,73));
		// Button 0 restarts the replay on pad 0; buttons 1 and 2 erase pads 1 and 2, matching
		// mDrawPadBounds by index.
		mDrawPadButtons = new Sprite[] {
				new Sprite(mParent,R.drawable.redessiner_model_icon),
				new Sprite(mParent,R.drawable.ecrire_poubelle),
				new Sprite(mParent,R.drawable.ecrire_poubelle)
		};
		mDrawHandSprite = new Sprite(mParent,R.drawable.main);
		mErrorSprite = new Sprite(mParent,R.drawable.croix_faute);
		mReplayQueue = new LineList();
		mCaseSprites = new CaseSprite[4];
		mCaseSprites[0] = new CaseSprite(mParent,0,0,64);
		mCaseSprites[1] = new CaseSprite(mParent,1,0,64);
		mCaseSprites[2] = new CaseSprite(mParent,2,0,64);
		mCaseSprites[3] = new CaseSprite(mParent,3,0,64);
		mTrophySprite = new Sprite(mParent,R.drawable.ecrire_medaille);
		mBackSprite = new Sprite(mParent,R.drawable.bouton_retour);
	}

	@Override
	public void init() {
		final float scale = mParent.getScale(),
		    dx = mParent.getDeltaX(),dy = mParent.getDeltaY();
		final int accuracy = Math.round(ACCURACY * scale);
		mPixels = new int[accuracy * accuracy];

		mDrawPadBounds = new RectF[3];
		// Pads are 300×524 design units at x = 10, 330 and 648, y = 100, scaled and shifted by the
		// letterbox offset; with scale 2 and dx 0, pad 1 spans x 660 to 1260.
		mDrawPadBounds[0] = new RectF(0,0,300 * scale,524 * scale);
		mDrawPadBounds[1] = new RectF(mDrawPadBounds[0]);
		mDrawPadBounds[2] = new RectF(mDrawPadBounds[0]);
		mDrawPadBounds[0].offset(10 * scale + dx,100 * scale + dy);
		mDrawPadBounds[1].offset(330 * scale + dx,100 * scale + dy);
		mDrawPadBounds[2].offset(648 * scale + dx,100 * scale + dy);
		mDrawPadButtons[0].init(22 * scale + dx,112 * scale + dy,scale);
		mDrawPadButtons[1].init(342 * scale + dx,108 * scale + dy,scale);
		mDrawPadButtons[2].init(652 * scale + dx,108 * scale + dy,scale);
		mDrawHandSprite.init(0,0,scale);
		mDrawHandSprite.setVisible(false);
		mErrorSprite.init(0,0,scale);
		mErrorSprite.setVisible(false);

		mBackSprite.init(10 * scale + dx,0,scale);
		mTrophySprite.init(550 * scale + dx,540 * scale + dy,scale);
		for(int i=0;i<mCaseSprites.length;++i)
			mCaseSprites[i].init((470 + (3 - i) * 100) * scale + dx,10 * scale + dy,.7f * scale);
	}
	@Override
	public void load() {
		super.load();
		final Context ctx = mParent.getContext();
		mBadSnd = SoundManager.load(ctx,R.raw.mauvais);
		mButtonSnd = SoundManager.load(ctx,R.raw.bouton);
		mTingSnd = SoundManager.load(ctx,R.raw.ting);
		mApplaudSnd = SoundManager.load(ctx,R.raw.applaudissement);
		// All three bitmaps share pad 0's size, truncated to whole pixels, so the same pad-local
		// coordinates are valid in each.
		final int w = (int)mDrawPadBounds[0].width(),h = (int)mDrawPadBounds[0].height();
		mDrawPad = new Bitmap[] {
				Bitmap.createBitmap(w,h,Config.ARGB_8888),
				Bitmap.createBitmap(w,h,Config.ARGB_8888),
				Bitmap.createBitmap(w,h,Config.ARGB_8888)
		};
		// The replay canvas is created once here, so doDraw must not run before load.
		mReplayCanvas = new Canvas(mDrawPad[0]);
	}
	@Override
	public void unload() {
		super.unload();
		SoundManager.unload(mBadSnd);
		SoundManager.unload(mButtonSnd);
		SoundManager.unload(mTingSnd);
		SoundManager.unload(mApplaudSnd);
		if(mDrawPad != null) {
			for(Bitmap b : mDrawPad)
				b.recycle();
			// Nulling the array after recycling keeps a second unload from recycling the same
			// bitmaps again.
			mDrawPad = null;
		}
		mErrorSprite.unload();
		mDrawHandSprite.unload();
		for(Sprite s : mDrawPadButtons)
			s.unload();
		for(CaseSprite s : mCaseSprites)
			s.unload();
		mTrophySprite.unload();
		mBackSprite.unload();
	}

	public void setLevel(int letter,int letterCase) {
		mLetter = letter;
		mCase = letterCase;
		mTrophySprite.setVisible(false);
		mTrophySprite.setAnimation(null);
		for(int i=0;i<mCaseSprites.length;++i)
			mCaseSprites[i].setLetter(mLetter);
        mDrawHandSprite.setVisible(false);
        mErrorSprite.setVisible(false);
		mRedrawNeeded = true;
		// The replay is pushed back by two transition lengths so the model does not start drawing
		// while the screen is still sliding in.
		replay(2L * mParent.getTransitionDuration());
	}

	/**
	 * Each top-level array in the data plist is one stroke, stored as flat (x, y, time offset)
	 * triples. The stroke becomes a chain of segments timed from now plus delay. The finished
	 * queue replaces mReplayQueue only once parsing succeeds; on IOException the old queue stays
	 * in place.
	 */
	private void replay(long delay) {
		final float scale = mParent.getScale();
		try {
			final ArrayList<Object> list = PlistParser.parseArray(mParent.getContext().getAssets().open(String.format("data_%d_%d.plist",mLetter,mCase)));

			LineList queue = new LineList();
			float startx,y;
			int nbp;
			Line l;
			long curTime = AnimationUtils.currentAnimationTimeMillis() + delay;
			for(Object o : list) {
				@SuppressWarnings("unchecked")
				final ArrayList<Object> stroke = (ArrayList<Object>)o;
				// The loop starts at the fourth triple, so the first segment joins triple 0
				// directly to triple 3. For example, 15 numbers give nbp = 5 and two segments, 0→3
				// and 3→4.
				nbp = stroke.size() / 3;
				startx = (float)((Number)stroke.get(0)).doubleValue() * scale;
				y = (float)((Number)stroke.get(1)).doubleValue() * scale;
				for(int i=3,j;i<nbp;++i) {
					j = i * 3;
					l = new Line();
					l.x1 = startx;
					startx = (float)((Number)stroke.get(j + 0)).doubleValue() * scale;
					l.x2 = startx;
					l.y1 = y;
					y = (float)((Number)stroke.get(j + 1)).doubleValue() * scale;
					l.y2 = y;
					// The plist time is an offset in milliseconds; adding curTime turns it into an
					// absolute due time on the animation clock.
					l.time = ((Number)stroke.get(j + 2)).longValue() + curTime;
					queue.offer(l);
				}
			}
			mReplayQueue.clear();
			queue.first = true;
			mReplayQueue = queue;
		}
		catch(IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Paints the verif points onto cv, red for the first list and green for the second, to show
	 * where checkCorrect samples.
	 */
	private void debugDisplayVerif(final Canvas cv) {
		final float scale = mParent.getScale();
		try {
			final ArrayList<Object> list = PlistParser.parseArray(mParent.getContext().getAssets().open(String.format("verif_%d_%d.plist",mLetter,mCase)));
			float x,y;
			@SuppressWarnings("unchecked")
			ArrayList<Object> points = (ArrayList<Object>)list.get(0);
			int nbp = points.size() / 2;
			for(int i=0,j;i<nbp;++i) {
				j = i * 2;
				x = (float)((Number)points.get(j)).doubleValue() * scale;
				y = (float)((Number)points.get(j + 1)).doubleValue() * scale;
				Paint p = new Paint();
				p.setColor(Color.RED);
				p.setStrokeWidth(2);
				cv.drawPoint(x,y,p);
			}
			points = (ArrayList<Object>)list.get(1);
			nbp = points.size() / 2;
			for(int i=0,j;i<nbp;++i) {
				j = i * 2;
				x = (float)((Number)points.get(j)).doubleValue() * scale;
				y = (float)((Number)points.get(j + 1)).doubleValue() * scale;
				Paint p = new Paint();
				p.setColor(Color.GREEN);
				p.setStrokeWidth(2);
				cv.drawPoint(x,y,p);
			}
		}
		catch(IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The verif plist holds two flat (x, y) lists in pad-local design units. Every point in the
	 * first list must still be transparent in the active pad. Every point in the second list must
	 * have ink at the point or within an accuracy-sized square around it. The first failure
	 * returns false; a missing or unreadable asset also returns false.
	 */
	private boolean checkCorrect() {
		final float scale = mParent.getScale();
		try {
			final ArrayList<Object> list = PlistParser.parseArray(mParent.getContext().getAssets().open(String.format("verif_%d_%d.plist",mLetter,mCase)));
			float x,y;
			@SuppressWarnings("unchecked")
			ArrayList<Object> points = (ArrayList<Object>)list.get(0);
			int nbp = points.size() / 2;
			final Bitmap bmp = mDrawPad[mDrawPadIdx];
			int pixel;
			int j;
			for(int i=0;i<nbp;++i) {
				j = i * 2;
				x = (float)((Number)points.get(j)).doubleValue() * scale;
				y = (float)((Number)points.get(j + 1)).doubleValue() * scale;
				// getPixel throws when the point falls outside the bitmap, so verif coordinates
				// must lie inside the 300×524 pad.
				pixel = bmp.getPixel((int)x,(int)y);
				if(pixel != Color.TRANSPARENT) {
					Log.d("ERROR","Coords " + x + "," + y);
					SoundManager.play(mBadSnd);

					RectF bounds = mErrorSprite.getBounds();
					// Centres the cross on the offending point, converted from pad-local to screen
					// coordinates by adding the pad origin.
					bounds.offsetTo(mDrawPadBounds[mDrawPadIdx].left + x - bounds.width() / 2,
					    mDrawPadBounds[mDrawPadIdx].top + y - bounds.height() / 2);
					Animation a = new AlphaAnimation(0,1);
					a.setDuration(500);
					// Fades in over 500 ms, then reverses once, so the cross stays up about a
					// second before the listener hides it.
					a.setRepeatMode(Animation.REVERSE);
					a.setRepeatCount(1);
					a.setAnimationListener(new AnimationAdapter() {
						@Override
						public void onAnimationEnd(Animation animation) {
							mErrorSprite.setVisible(false);
						}
					});
					mErrorSprite.setAnimation(a);
					mErrorSprite.setVisible(true);
					return false;
				}
			}
			points = (ArrayList<Object>)list.get(1);
			nbp = points.size() / 2;
			final int accuracy = Math.round(ACCURACY * scale);
			for(int i=0;i<nbp;++i) {
				j = i * 2;
				x = (float)((Number)points.get(j)).doubleValue() * scale;
				y = (float)((Number)points.get(j + 1)).doubleValue() * scale;
				pixel = bmp.getPixel((int)x,(int)y);
				if(pixel == Color.TRANSPARENT) {
					// With scale 1.5, accuracy is 30 and this reads a 30×30 block from (x−15,
					// y−15); points must lie at least that far inside the pad, since getPixels
					// throws when the block leaves the bitmap.
					bmp.getPixels(mPixels,0,accuracy,(int)x - accuracy/2,(int)y - accuracy/2,accuracy,accuracy);
					boolean found = false;
					for(j=0;j<mPixels.length;++j) {
						if(mPixels[j] != Color.TRANSPARENT) {
							found = true;
							Log.d("FOUND with accuracy","Coords " + x + "," + y + " pixel:" + j);
							break;
						}
					}
					if(!found) {
						Log.d("MISSING","Coords " + x + "," + y);
						return false;
					}
				}
			}
		}
		catch(IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	public void doDraw(Canvas canvas) {
		super.doDraw(canvas);

		{
			/* Handle replay queue */
			LineList queue = mReplayQueue;
			Line l;
			do {
				// True only on the first pass after a new queue is installed, because the peek
				// that follows clears it.
				if(queue.first)
					mDrawPad[0].eraseColor(Color.TRANSPARENT);
				l = queue.peek();
				if(l != null) {
					// Draws every segment that is already due in this frame, so a slow frame
					// catches up instead of lagging behind the clock.
					if(l.time - AnimationUtils.currentAnimationTimeMillis() <= 0) {
						queue.poll();
						mReplayCanvas.drawLine(l.x1,l.y1,l.x2,l.y2,mDrawPadPaint[0]);
						RectF bounds = mDrawPadBounds[0];
						// The hand follows each segment's start point, moved from pad 0's local
						// coordinates into screen space.
						mDrawHandSprite.getBounds().offsetTo(l.x1 + bounds.left,l.y1 + bounds.top);
						mDrawHandSprite.setVisible(true);
						if(queue.isEmpty()) {
							// After the final segment the hand fades out over 300 ms and is then
							// hidden by the listener.
							Animation a = new AlphaAnimation(1,0);
							a.setDuration(300);
							a.setAnimationListener(new AnimationAdapter() {
								@Override
								public void onAnimationEnd(Animation animation) {
									mDrawHandSprite.setVisible(false);
								}
							});
							mDrawHandSprite.setAnimation(a);
						}
						else {
							mDrawHandSprite.setAnimation(null);
							mDrawHandSprite.setVisible(true);
						}
					}
					else
						l = null; // Next line isn't due yet, stop here
				}
			}
			while(l != null);
		}

		// The case sprites are drawn both first and last; the last pass keeps them on top of the
		// pads and the trophy.
		for(Node n : mCaseSprites)
			n.draw(canvas);

		for(int i=0;i<mDrawPad.length;++i)
			canvas.drawBitmap(mDrawPad[i],null,mDrawPadBounds[i],mParent.mPaint);
		mDrawHandSprite.draw(canvas);

		for(Sprite s : mDrawPadButtons)
			s.draw(canvas);

		mErrorSprite.draw(canvas);

		mTrophySprite.draw(canvas);
		for(CaseSprite s : mCaseSprites)
			s.draw(canvas);
	}
	
	@Override
	protected void onDrawBackground(Canvas cv) {
		super.onDrawBackground(cv);

		final float scale = mParent.getScale(),dx = mParent.getDeltaX(),dy = mParent.getDeltaY();
		// Cases 0 and 1 use 20-unit strokes and cases 2 and 3 use 10-unit strokes, for both the
		// model and the user pen.
		if(mCase == 0 || mCase == 1) {
			mDrawPadPaint[0].setStrokeWidth(20 * scale);
			mDrawPadPaint[1].setStrokeWidth(20 * scale);
		}
		else {
			mDrawPadPaint[0].setStrokeWidth(10 * scale);
			mDrawPadPaint[1].setStrokeWidth(10 * scale);
		}

		RectF bounds = new RectF();
		Bitmap bmp = null;
		mParent.decodeBounds(R.drawable.ecrire_fondpage_3,bounds);
		bounds.offset(dx,dy);
		// mCase must be 0–3; any other value leaves bmp null for the drawBitmap below.
		switch(mCase) {
			case 0:
				bmp = mParent.loadBitmap(R.drawable.ecrire_fondpage_3);
				break;
			case 1:
				bmp = mParent.loadBitmap(R.drawable.ecrire_fondpage_2);
				break;
			case 2:
			case 3:
				bmp = mParent.loadBitmap(R.drawable.ecrire_fondpage);
				break;
		}
		// Each background bitmap is loaded only for this draw and recycled straight after, so
		// nothing keeps it.
		cv.drawBitmap(bmp,null,bounds,mParent.mPaint);
		bmp.recycle();

		mBackSprite.draw(cv);
		// Draw the Octopus :)
		mParent.decodeBounds(R.drawable.ecrire_poulpe,bounds,.75f * scale);
		bounds.offset(140 * scale + dx,.5f * dy);
		bmp = mParent.loadBitmap(R.drawable.ecrire_poulpe);
		cv.drawBitmap(bmp,null,bounds,mParent.mPaint);
		bmp.recycle();

		mParent.decodeBounds(R.drawable.texte_zonedessinlibre,bounds);
		bounds.offset(686 * scale + dx,600 * scale + dy);
		bmp = mParent.loadBitmap(R.drawable.texte_zonedessinlibre);
		cv.drawBitmap(bmp,null,bounds,mParent.mPaint);
		bmp.recycle();

		// A background redraw follows every level or case change, so it also wipes all pads and
		// withdraws any trophy.
		for(Bitmap b : mDrawPad)
			b.eraseColor(Color.TRANSPARENT);
		mTrophySprite.setVisible(false);
		mTrophySprite.setAnimation(null);

		// Bounds come from the first letter image, so every letter drawable is placed in that same
		// rectangle.
		mParent.decodeBounds(LETTER_BACKGROUND_RES[0][0],bounds);
		bounds.offset(dx,dy);
		bmp = mParent.loadBitmap(LETTER_BACKGROUND_RES[mCase][mLetter]);
		cv.drawBitmap(bmp,null,bounds,mParent.mPaint);
		bmp.recycle();

		{
			CaseSprite s = mCaseSprites[mCase];
			bounds = s.getBounds();
			// Pulses the active case sprite to 1.5× and back, 300 ms each way, around its own
			// centre.
			Animation a = new ScaleAnimation(1,1.5f,1,1.5f,bounds.centerX(),bounds.centerY());
			a.setRepeatMode(Animation.REVERSE);
			a.setRepeatCount(1);
			a.setDuration(300);
			// Initializing with zero sizes is enough here, because the pivot is given in absolute
			// coordinates.
			a.initialize(0,0,0,0);
			s.setAnimation(a);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX(),y = event.getY();
		switch(event.getAction()) {
			// Hits are tested in order: back button, case sprites, replay button, then pads 1 and
			// 2. Pad 0 only accepts its replay button.
			case MotionEvent.ACTION_DOWN:
				if(mBackSprite.hit(x,y)) {
					SoundManager.play(mButtonSnd);
					if(mListener != null)
						mListener.onBack();
					return true;
				}

				for(int i=0;i<mCaseSprites.length;++i) {
					if(mCaseSprites[i].hit(x,y)) {
						SoundManager.play(mButtonSnd);
						// Changing case redraws the background, which clears the pads, and
						// restarts the model at once; nulling the canvas ends any stroke in
						// progress.
						mCase = i;
						mRedrawNeeded = true;
						replay(0);
						mDrawPadCanvas = null;
                        return true;
                    }
				}
				if(mDrawPadButtons[0].hit(x,y)) {
					SoundManager.play(mButtonSnd);
					replay(0);
					mDrawPadCanvas = null;
					return true;
				}
				for(int i=1;i<mDrawPadBounds.length;++i) {
					if(mDrawPadBounds[i].contains(x,y)) {
						// A pad's erase button lies inside its bounds, so it is tested first; only
						// erasing pad 1 takes back the trophy.
						if(mDrawPadButtons[i].hit(x,y)) {
							SoundManager.play(mButtonSnd);
							mDrawPad[i].eraseColor(Color.TRANSPARENT);
							mDrawPadCanvas = null;
							if(i == 1) {
								mTrophySprite.setVisible(false);
								mTrophySprite.setAnimation(null);
							}
						}
						else {
							// Starts a stroke: records the pad-local start, binds a canvas to that
							// pad, and draws a dot so a tap alone leaves a mark.
							mDrawPadIdx = i;
							mLastX = x - mDrawPadBounds[mDrawPadIdx].left;
							mLastY = y - mDrawPadBounds[mDrawPadIdx].top;
							mDrawPadCanvas = new Canvas(mDrawPad[i]);
							mDrawPadCanvas.drawPoint(mLastX,mLastY,mDrawPadPaint[1]);
						}
						return true;
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if(mDrawPadCanvas != null) {
					final RectF bounds = mDrawPadBounds[mDrawPadIdx];
					// Java evaluates arguments left to right, so the old mLastX and mLastY are
					// read before the assignments store the new point.
					mDrawPadCanvas.drawLine(mLastX,mLastY,mLastX = x - bounds.left,mLastY = y - bounds.top,mDrawPadPaint[1]);
					// The stroke is cut when the finger passes the pad's right or bottom edge;
					// left and top are not tested.
					if(x > bounds.right || y > bounds.bottom)
						mDrawPadCanvas = null;
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
				if(mDrawPadCanvas != null) {
					final RectF bounds = mDrawPadBounds[mDrawPadIdx];
					mDrawPadCanvas.drawLine(mLastX,mLastY,mLastX = x - bounds.left,mLastY = y - bounds.top,mDrawPadPaint[1]);
					if(x > bounds.right || y > bounds.bottom)
						mDrawPadCanvas = null;
					// Only pad 1 is scored; pad 2 drawings are never checked.
					if(mDrawPadIdx == 1) {
						if(checkCorrect()) {
							// An already visible trophy is not animated again, so repeated correct
							// strokes do not replay the sound or store the trophy twice.
							if(!mTrophySprite.isVisible()) {
								Log.d("MEDAL","YAY!");
								final RectF rect = mTrophySprite.getBounds();
								// The trophy grows from 0 to 2× in 300 ms. Its end listener plays
								// the sounds, shrinks it back to 1×, saves the trophy and
								// refreshes the case sprite's letter.
								Animation a = new ScaleAnimation(0,2,0,2,rect.centerX(),rect.centerY());
								a.setDuration(300);
								a.setAnimationListener(new AnimationAdapter() {
									@Override
									public void onAnimationEnd(Animation animation) {
										SoundManager.play(mTingSnd);
										SoundManager.play(mApplaudSnd); // clap clap clap!
										final RectF r = mTrophySprite.getBounds();
										Animation a = new ScaleAnimation(2,1,2,1,r.centerX(),r.centerY());
										a.setDuration(300);
										a.initialize(0,0,0,0);
										mTrophySprite.setAnimation(a);
										Preferences.setTrophy(mLetter,mCase);
										mCaseSprites[mCase].setLetter(mLetter);
									}
								});
								a.initialize(0,0,0,0);
								mTrophySprite.setAnimation(a);
								mTrophySprite.setVisible(true);
							}
						}
						else {
							// Any failed check removes a trophy shown earlier for this pad.
							mTrophySprite.setVisible(false);
							mTrophySprite.setAnimation(null);
						}
					}
					return true;
				}
				break;
		}
		return false;
	}
}
