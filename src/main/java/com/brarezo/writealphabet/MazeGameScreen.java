/*
 * Runs a maze game screen: the player drags an octopus sprite through a grid maze to collect three
 * medals while three sharks wander the corridors, with swimming fish and rising bubbles as
 * decoration. The constructor builds sprites and grid storage, init() lays the grid out for the
 * screen scale, load() fetches sounds and bitmaps, and startGame() places every piece and
 * schedules the first shark move. After that, doDraw() advances the sharks one cell every 300 ms
 * and onTouchEvent() moves the player, so both can report a capture (-1) or a win (0) to the
 * listener.
 */
package com.brarezo.writealphabet;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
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

public class MazeGameScreen extends SimpleScreen {

	/**
	 * Shark headings; moveEnemies() stores one per shark in mEnemyDir and uses them to order its
	 * direction choices.
	 */
	private static final int DIR_RIGHT = 0;
	private static final int DIR_LEFT = 1;
	private static final int DIR_UP = 2;
	private static final int DIR_DOWN = 3;

	/**
	 * Reused for every fish on each frame, so drawing allocates no new transformation objects.
	 */
	private final Transformation mTransformation = new Transformation();
	private final Interpolator mLinearInterpolator = new LinearInterpolator();

	/**
	 * Full-screen layer holding the maze image, the cup and the back button, drawn once in
	 * onDrawBackground() and then blitted over the fish each frame.
	 */
	private Bitmap mStaticForeground;

	private Bitmap[] mFishBmp;

	/**
	 * One random-sized rectangle per fish; element i is drawn with bitmap i % 2 and moved by
	 * animation i.
	 */
	private final RectF[] mFishBounds;
	private final Animation[] mFishAnimations;
	private final Node mBackSprite;
	/**
	 * Screen centre of each maze cell, indexed [row][column], filled by init().
	 */
	private final PointF[][] mMazeCasePos;
	private final Node mPlayerSprite;
	/**
	 * Player cell as x = column, y = row; the same convention holds for prize and shark cells.
	 */
	private final Point mPlayerCase;
	private final Node[] mPrizeSprites;
	private final Point[] mPrizeCases;
	private final boolean[] mPrizeFound;
	private final Sprite[] mEnemySprites;
	private final Point[] mEnemyCases;
	private final int[] mEnemyDir;
	/**
	 * Top-left corner each shark is currently animating towards; the next move starts its slide
	 * from here.
	 */
	private final PointF[] mEnemyNextPos;
	private final TextPaint mTextPaint;
	private final PointF mScorePos;

	/**
	 * Row 0 of bubbles rises from the player and rows 1 to 3 from prizes 0 to 2; every entry draws
	 * the one shared bubble bitmap.
	 */
	private final Node[][] mBubbleDecoSprites;

	/**
	 * Prizes collected; load() and initScore() reset it but startGame() does not, so it adds up
	 * across rounds.
	 */
	private int mPrizeCount;

	private boolean mPaused;

	/**
	 * Time reference for shark moves: doDraw() moves them once more than 300 ms have passed since
	 * this value.
	 */
	private long mAnimTime;

	private int mButtonSnd;
	private int mTingSnd;
	private int mApplaudSnd;
	private int mLostSnd;

	/**
	 * True at [row][col] when the player or a shark may pass between that cell and the cell to its
	 * right; a move to the left checks the flag of the destination cell.
	 */
	private final static boolean[][] MAZE_CASE_RIGHT = { { true, true, false, true, false, true, true, true, false, true, true, false, },

	{ false, true, true, false, true, false, false, true, true, false, true, false, },

	{ true, true, false, true, true, true, false, false, true, true, false, false, },

	{ true, false, true, true, true, false, true, true, true, false, false, false, },

	{ true, true, false, true, true, false, true, false, false, false, true, false, },

	{ true, true, true, false, true, false, true, true, false, false, true, false, },

	{ true, true, false, true, true, true, false, true, true, true, true, false, },

	};

	/**
	 * True at [row][col] when passage is open between that cell and the cell below it; a move
	 * upward checks the flag of the cell above.
	 */
	private final static boolean[][] MAZE_CASE_DOWN = { { true, false, false, true, true, true, false, true, false, true, true, false, },

	{ true, false, true, false, true, false, true, true, false, true, false, true, },

	{ false, true, true, false, false, true, true, false, true, false, true, true, },

	{ true, false, true, false, false, true, false, true, false, true, false, true, },

	{ false, false, true, false, true, false, true, false, true, true, true, false, },

	{ true, false, false, true, false, true, true, false, true, true, false, true, },

	{ false, false, false, false, false, false, false, false, false, false, false, },

	};

	public MazeGameScreen(ScreenSwitcher parent) {
		super(parent);
		mBackgroundResId = R.drawable.jeu_requin_fond;

		mFishBounds = new RectF[30];
		mFishAnimations = new Animation[mFishBounds.length];
		mBackSprite = new Sprite(mParent, R.drawable.bouton_retour);
		// Cell-position storage takes its shape from the right-wall table: 7 rows of 12 entries.
		mMazeCasePos = new PointF[MAZE_CASE_RIGHT.length][MAZE_CASE_RIGHT[0].length];
		for (int j = 0; j < mMazeCasePos.length; j++) {
			for (int i = 0; i < mMazeCasePos[j].length; i++) {
				mMazeCasePos[j][i] = new PointF();
			}
		}
		mPlayerSprite = new Sprite(mParent, R.drawable.jeu_requin_poulpe);
		mPlayerCase = new Point();
		mPrizeSprites = new Node[3];
		for (int i = 0; i < mPrizeSprites.length; i++) {
			mPrizeSprites[i] = new Sprite(mParent, R.drawable.ecrire_medaille);
		}
		mPrizeCases = new Point[mPrizeSprites.length];
		for (int i = 0; i < mPrizeCases.length; i++) {
			mPrizeCases[i] = new Point();
		}
		mPrizeFound = new boolean[mPrizeSprites.length];

		mEnemySprites = new Sprite[3];
		for (int i = 0; i < mEnemySprites.length; i++) {
			mEnemySprites[i] = new Sprite(mParent, R.drawable.jeu_requin_requin_01);
		}
		mEnemyCases = new Point[mEnemySprites.length];
		for (int i = 0; i < mEnemyCases.length; i++) {
			mEnemyCases[i] = new Point();
		}
		mEnemyDir = new int[mEnemySprites.length];
		mEnemyNextPos = new PointF[mEnemySprites.length];
		for (int i = 0; i < mEnemyNextPos.length; i++) {
			mEnemyNextPos[i] = new PointF();
		}
		mTextPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
		mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setTextAlign(Paint.Align.RIGHT);
		mScorePos = new PointF();
		mBubbleDecoSprites = new Node[4][10];
		// Only this sprite owns the bubble bitmap; the other 39 bubbles are SharedSprite views of
		// it.
		Sprite bubble = new Sprite(mParent, R.drawable.jeu_requin_bulle);
		mBubbleDecoSprites[0][0] = bubble;
		for (int k = 1; k < mBubbleDecoSprites.length; k++) {
			for (int j = 0; j < mBubbleDecoSprites[0].length; j++) {
				mBubbleDecoSprites[k][j] = new SharedSprite(mParent, bubble);
			}
		}
		for (int j = 1; j < mBubbleDecoSprites[0].length; j++) {
			mBubbleDecoSprites[0][j] = new SharedSprite(mParent, bubble);
		}
	}

	/**
	 * Starts one bubble at the centre of node s, using its bounds at that moment, at a random
	 * scale of 0.5 to 1. It sets a random horizontal offset within about a third of the sprite
	 * width and a start up to half its height above the centre. The bubble then rises 160 to 300
	 * scaled units over 5 to 8 seconds. When the animation ends the method calls itself for the
	 * same slot, so the bubble keeps looping and each new rise starts from wherever the sprite
	 * then is.
	 */
	private void createSmallBubble(final int idx, final int bidx, final Node s) {
		float scale = mParent.getScale();
		RectF bounds = s.getBounds();
		mBubbleDecoSprites[idx][bidx].init(bounds.centerX(), bounds.centerY(), (float) Math.random() * 0.5f + 0.5f);
		float x = (float) Math.random() * bounds.width() * 0.66f - bounds.width() * 0.33f;
		float y = -(float) Math.random() * bounds.height() * 0.5f;
		Animation anim = new TranslateAnimation(x, x, y, y - ((float) Math.random() * 140f + 160f) * scale);
		anim.setDuration((long) (Math.random() * 3000) + 5000L);
		anim.setAnimationListener(new AnimationAdapter() {
			@Override
			public void onAnimationEnd(Animation animation) {
				createSmallBubble(idx, bidx, s);
			}
		});
		anim.initialize(0, 0, 0, 0);
		mBubbleDecoSprites[idx][bidx].setAnimation(anim);
	}

	/**
	 * Advances each shark by one cell. The first entry of nextDirs is the preferred heading, the
	 * next two are the perpendicular turns and the last is a reversal. With even odds, a shark
	 * that can keep going straight and can also turn swaps the turn in as its first choice. The
	 * first open direction in that list wins, so a shark only turns back at a dead end.
	 */
	private void moveEnemies() {
		int[] nextDirs = new int[4];
		for (int i = 0; i < mEnemySprites.length; i++) {
			Point caseIdx = mEnemyCases[i];
			nextDirs[0] = mEnemyDir[i];
			switch (nextDirs[0]) {
			case DIR_RIGHT:
				nextDirs[1] = DIR_UP;
				nextDirs[2] = DIR_DOWN;
				nextDirs[3] = DIR_LEFT;
				if (Math.random() < 0.5) {
					if (Math.random() < 0.5 && caseIdx.x < 9 && MAZE_CASE_RIGHT[caseIdx.y][caseIdx.x] && caseIdx.y > 0
							&& MAZE_CASE_DOWN[caseIdx.y - 1][caseIdx.x]) {
						nextDirs[0] = DIR_UP;
					} else if (caseIdx.x < 9 && MAZE_CASE_RIGHT[caseIdx.y][caseIdx.x] && caseIdx.y < 9
							&& MAZE_CASE_DOWN[caseIdx.y][caseIdx.x]) {
						nextDirs[0] = DIR_DOWN;
					}
				}
				break;
			case DIR_LEFT:
				nextDirs[1] = DIR_UP;
				nextDirs[2] = DIR_DOWN;
				nextDirs[3] = DIR_RIGHT;
				if (Math.random() < 0.5) {
					if (Math.random() < 0.5 && caseIdx.x > 0 && MAZE_CASE_RIGHT[caseIdx.y][caseIdx.x - 1] && caseIdx.y > 0
							&& MAZE_CASE_DOWN[caseIdx.y - 1][caseIdx.x]) {
						nextDirs[0] = DIR_UP;
					} else if (caseIdx.x > 0 && MAZE_CASE_RIGHT[caseIdx.y][caseIdx.x - 1] && caseIdx.y < 9
							&& MAZE_CASE_DOWN[caseIdx.y][caseIdx.x]) {
						nextDirs[0] = DIR_DOWN;
					}
				}
				break;
			case DIR_UP:
				nextDirs[1] = DIR_RIGHT;
				nextDirs[2] = DIR_LEFT;
				nextDirs[3] = DIR_DOWN;
				if (Math.random() < 0.5) {
					if (Math.random() < 0.5 && caseIdx.y > 0 && MAZE_CASE_DOWN[caseIdx.y - 1][caseIdx.x] && caseIdx.x < 9
							&& MAZE_CASE_RIGHT[caseIdx.y][caseIdx.x]) {
						nextDirs[0] = DIR_RIGHT;
					} else if (caseIdx.y > 0 && MAZE_CASE_DOWN[caseIdx.y - 1][caseIdx.x] && caseIdx.x > 0
							&& MAZE_CASE_RIGHT[caseIdx.y][caseIdx.x - 1]) {
						nextDirs[0] = DIR_LEFT;
					}
				}
				break;
			case DIR_DOWN:
				nextDirs[1] = DIR_RIGHT;
				nextDirs[2] = DIR_LEFT;
				nextDirs[3] = DIR_UP;
				if (Math.random() < 0.5) {
					if (Math.random() < 0.5 && caseIdx.y < 9 && MAZE_CASE_DOWN[caseIdx.y][caseIdx.x] && caseIdx.x < 9
							&& MAZE_CASE_RIGHT[caseIdx.y][caseIdx.x]) {
						nextDirs[0] = DIR_RIGHT;
					} else if (caseIdx.y < 9 && MAZE_CASE_DOWN[caseIdx.y][caseIdx.x] && caseIdx.x > 0
							&& MAZE_CASE_RIGHT[caseIdx.y][caseIdx.x - 1]) {
						nextDirs[0] = DIR_LEFT;
					}
				}
				break;
			default:
				break;
			}

			// Tries the four directions in order; the default branch handles DIR_DOWN.
			boolean moved = false;
			int k = 0;
			while (!moved) {
				switch (nextDirs[k]) {
				case DIR_RIGHT:
					if (caseIdx.x < 9 && MAZE_CASE_RIGHT[caseIdx.y][caseIdx.x]) {
						caseIdx.x++;
						// Horizontal moves swap the shark image so it faces the direction of
						// travel.
						mEnemySprites[i].setResId(R.drawable.jeu_requin_requin_02);
						moved = true;
						mEnemyDir[i] = DIR_RIGHT;
					}
					break;
				case DIR_LEFT:
					if (caseIdx.x > 0 && MAZE_CASE_RIGHT[caseIdx.y][caseIdx.x - 1]) {
						caseIdx.x--;
						mEnemySprites[i].setResId(R.drawable.jeu_requin_requin_01);
						moved = true;
						mEnemyDir[i] = DIR_LEFT;
					}
					break;
				case DIR_UP:
					if (caseIdx.y > 0 && MAZE_CASE_DOWN[caseIdx.y - 1][caseIdx.x]) {
						caseIdx.y--;
						moved = true;
						mEnemyDir[i] = DIR_UP;
					}
					break;
				default:
					if (caseIdx.y < 9 && MAZE_CASE_DOWN[caseIdx.y][caseIdx.x]) {
						caseIdx.y++;
						moved = true;
						mEnemyDir[i] = DIR_DOWN;
					}
					break;
				}
				k++;
			}

			if (moved) {
				// Starts the slide from the previous target, not from the sprite's animated
				// position, so consecutive 300 ms moves chain without jumps. Example: previous
				// target (100, 50) and a new cell-centred target of (174, 50) give a translation
				// of 74 pixels to the right.
				PointF casePos = mMazeCasePos[caseIdx.y][caseIdx.x];
				RectF bounds = mEnemySprites[i].getBounds();
				bounds.offsetTo(mEnemyNextPos[i].x, mEnemyNextPos[i].y);
				mEnemyNextPos[i].set(casePos.x - bounds.width() * 0.5f, casePos.y - bounds.height() * 0.5f);
				Animation anim = new TranslateAnimation(0, mEnemyNextPos[i].x - bounds.left, 0, mEnemyNextPos[i].y - bounds.top);
				anim.setInterpolator(mLinearInterpolator);
				anim.setDuration(300L);
				anim.initialize(0, 0, 0, 0);
				mEnemySprites[i].setAnimation(anim);

				// A shark landing on the player's cell ends the round as a loss.
				if (mPlayerCase.y == caseIdx.y && mPlayerCase.x == caseIdx.x) {
					SoundManager.play(mLostSnd);
					if (mListener != null) {
						mListener.onButtonPressed(-1);
					}
				}
			}
		}
	}

	@Override
	public void init() {
		// Cell centres are spaced 74 scaled units apart, starting 30 by 88 units in from the left
		// edge of the play area (shifted by dx). Example at scale 1 and dx 0: row 1, column 2 lies
		// at (30 + 2.5 × 74, 88 + 1.5 × 74) = (215, 199).
		float scale = mParent.getScale();
		float dx = mParent.getDeltaX();
		float dy = mParent.getDeltaY();
		RectF bounds = new RectF();
		mParent.decodeBounds(R.drawable.poisson_01, bounds);
		for (int i = 0; i < mFishBounds.length; i++) {
			// Each fish gets a size factor between 0.5 and 1 of the first fish bitmap's size.
			float factor = (float) Math.random() * 0.5f + 0.5f;
			mFishBounds[i] = new RectF(0, 0, bounds.right * factor, bounds.bottom * factor);
		}
		mBackSprite.init(10f * scale + dx, 0, scale);
		float x = 30f * scale;
		float y = 88f * scale;
		float size = 74f * scale;
		for (int i = 0; i < mMazeCasePos.length; i++) {
			for (int j = 0; j < mMazeCasePos[i].length; j++) {
				mMazeCasePos[i][j].set(dx + x + (j + 0.5f) * size, y + (i + 0.5f) * size);
			}
		}
		mPlayerSprite.init(0, 0, 0.7f * scale);
		// Bubble loops start here and restart themselves, so init() must come before bubbles are
		// drawn.
		for (int j = 0; j < mBubbleDecoSprites[0].length; j++) {
			createSmallBubble(0, j, mPlayerSprite);
		}
		for (int i = 0; i < mPrizeSprites.length; i++) {
			mPrizeSprites[i].init(0, 0, 0.8f * scale);
			for (int j = 0; j < mBubbleDecoSprites[0].length; j++) {
				createSmallBubble(i + 1, j, mPrizeSprites[i]);
			}
		}
		for (int i = 0; i < mEnemySprites.length; i++) {
			mEnemySprites[i].init(0, 0, 0.8f * scale);
		}
		mTextPaint.setTextSize(32f * scale);
		// Score text is right-aligned, so this point marks the right end of the number.
		mScorePos.set(dx + 740f * scale, 82f * scale);
	}

	public void initScore() {
		mPrizeCount = 0;
	}

	/**
	 * Resets positions for a new round; delay postpones the appear animations and the first shark
	 * move.
	 */
	public void startGame(long delay) {
		hidePopup();
		float scale = mParent.getScale();
		float width = mParent.getActualWidth();
		float height = mParent.getActualHeight();
		// Even-numbered fish swim right to left and odd ones left to right, each on a random row
		// that keeps the fish on screen. Each repeats forever with a period of 6 to 10 seconds.
		for (int i = 0; i < mFishBounds.length; i++) {
			float y = (float) Math.random() * (height - mFishBounds[i].bottom);
			if (i % 2 == 0) {
				mFishAnimations[i] = new TranslateAnimation(width, -100f * scale, y, y);
			} else {
				mFishAnimations[i] = new TranslateAnimation(-100f * scale, width, y, y);
			}
			mFishAnimations[i].setDuration((long) (Math.random() * 4000) + 6000L);
			mFishAnimations[i].setRepeatCount(Animation.INFINITE);
			mFishAnimations[i].initialize(0, 0, 0, 0);
		}
		mPlayerCase.set(0, 0);
		PointF p = mMazeCasePos[mPlayerCase.y][mPlayerCase.x];
		RectF bounds = mPlayerSprite.getBounds();
		bounds.offsetTo(p.x - bounds.width() * 0.5f, p.y - bounds.height() * 0.5f);
		// The player zooms from three times its size down to normal, centred on cell (0, 0).
		Animation anim = new ScaleAnimation(3f, 1f, 3f, 1f, bounds.centerX(), bounds.centerY());
		anim.setDuration(800);
		anim.setStartOffset(delay);
		anim.initialize(0, 0, 0, 0);
		mPlayerSprite.setAnimation(anim);
		for (int i = 0; i < mPrizeCases.length; i++) {
			// Draws random cells in columns 0 to 8 and rows 0 to 4 until one is neither the
			// player's cell nor an earlier prize's cell.
			boolean ok = false;
			while (!ok) {
				mPrizeCases[i].set((int) (Math.random() * 9.0), (int) (Math.random() * 5.0));
				ok = true;
				if (mPlayerCase.equals(mPrizeCases[i])) {
					ok = false;
				} else {
					for (int j = 0; j < i; j++) {
						if (mPrizeCases[i].equals(mPrizeCases[j])) {
							ok = false;
							break;
						}
					}
				}
			}
			p = mMazeCasePos[mPrizeCases[i].y][mPrizeCases[i].x];
			bounds = mPrizeSprites[i].getBounds();
			bounds.offsetTo(p.x - bounds.width() * 0.5f, p.y - bounds.height() * 0.5f);
			anim = new AlphaAnimation(0, 1f);
			anim.setDuration(800);
			anim.setStartOffset(delay);
			mPrizeSprites[i].setAnimation(anim);
			mPrizeSprites[i].setVisible(true);
			mPrizeFound[i] = false;
		}
		// Sharks start at fixed cells, given as (column, row).
		mEnemyCases[0].set(8, 4);
		mEnemyCases[1].set(8, 0);
		mEnemyCases[2].set(0, 4);
		for (int i = 0; i < mEnemyCases.length; i++) {
			p = mMazeCasePos[mEnemyCases[i].y][mEnemyCases[i].x];
			bounds = mEnemySprites[i].getBounds();
			bounds.offsetTo(p.x - bounds.width() * 0.5f, p.y - bounds.height() * 0.5f);
			// Seeds the slide origin that moveEnemies() reads on its first move.
			mEnemyNextPos[i].set(bounds.left, bounds.top);
			anim = new AlphaAnimation(0, 1f);
			anim.setDuration(800);
			anim.setStartOffset(delay);
			mEnemySprites[i].setAnimation(anim);
		}

		// The first shark move comes more than 300 ms after this time. Example: delay 500 gives 2
		// × 500 + 800 + 300 = 2100 ms after the call.
		mAnimTime = AnimationUtils.currentAnimationTimeMillis() + 2 * delay + 800;
	}

	@Override
	public void load() {
		mPrizeCount = 0;
		super.load();
		mButtonSnd = SoundManager.load(mParent.getContext(), R.raw.bouton);
		mTingSnd = SoundManager.load(mParent.getContext(), R.raw.ting);
		mApplaudSnd = SoundManager.load(mParent.getContext(), R.raw.applaudissement);
		mLostSnd = SoundManager.load(mParent.getContext(), R.raw.perdu);
		// Sized to the whole screen so it can be drawn at (0, 0) over the fish.
		mStaticForeground = Bitmap.createBitmap(mParent.getActualWidth(), mParent.getActualHeight(), Bitmap.Config.ARGB_8888);
		mFishBmp = new Bitmap[] { mParent.loadBitmap(R.drawable.poisson_01), mParent.loadBitmap(R.drawable.poisson_02) };
	}

	@Override
	public void unload() {
		super.unload();
		SoundManager.unload(mButtonSnd);
		SoundManager.unload(mTingSnd);
		SoundManager.unload(mApplaudSnd);
		SoundManager.unload(mLostSnd);
		if (mStaticForeground != null) {
			mStaticForeground.recycle();
			mStaticForeground = null;
		}
		if (mFishBmp != null) {
			for (Bitmap b : mFishBmp) {
				b.recycle();
			}
			mFishBmp = null;
		}
		mPlayerSprite.unload();
		mBackSprite.unload();
		for (Node[] bubbleRow : mBubbleDecoSprites) {
			for (Node n : bubbleRow) {
				n.unload();
			}
		}
		for (Node n : mPrizeSprites) {
			n.unload();
		}
		for (Node n : mEnemySprites) {
			n.unload();
		}
	}

	@Override
	public void doDraw(Canvas canvas) {
		// Sharks move only while the game is running and no popup is shown, at most once per frame
		// and only after more than 300 ms, matching the 300 ms slide.
		long time = AnimationUtils.currentAnimationTimeMillis();
		if (!mPaused && !mShowPopup && time - mAnimTime > 300) {
			moveEnemies();
			mAnimTime = time;
		}
		super.doDraw(canvas);
		// Each fish is drawn under its own translation, with the canvas restored afterwards so the
		// next fish starts untransformed.
		for (int i = 0; i < mFishAnimations.length; i++) {
			int saveCount = canvas.save();
			mFishAnimations[i].getTransformation(AnimationUtils.currentAnimationTimeMillis(), mTransformation);
			canvas.concat(mTransformation.getMatrix());
			canvas.drawBitmap(mFishBmp[i % 2], null, mFishBounds[i], mParent.mPaint);
			canvas.restoreToCount(saveCount);
		}
		// Fish swim beneath the maze layer; everything drawn after this sits on top of it.
		canvas.drawBitmap(mStaticForeground, 0, 0, mParent.mPaint);
		canvas.drawText(Integer.toString(mPrizeCount), mScorePos.x, mScorePos.y, mTextPaint);
		for (Node n : mBubbleDecoSprites[0]) {
			n.draw(canvas);
		}
		// Bubbles stop showing for a prize once it is found.
		for (int i = 0; i < mPrizeFound.length; i++) {
			if (!mPrizeFound[i]) {
				for (Node n : mBubbleDecoSprites[i + 1]) {
					n.draw(canvas);
				}
			}
		}
		for (Node n : mPrizeSprites) {
			n.draw(canvas);
		}
		mPlayerSprite.draw(canvas);
		for (Node n : mEnemySprites) {
			n.draw(canvas);
		}
		// The popup is drawn last so it covers the game.
		if (mShowPopup) {
			mPopup.doDraw(canvas);
		}
	}

	@Override
	protected void onDrawBackground(Canvas canvas) {
		float scale = mParent.getScale();
		float dx = mParent.getDeltaX();
		float dy = mParent.getDeltaY();
		super.onDrawBackground(canvas);
		RectF bounds = new RectF();
		Canvas staticCanvas = new Canvas(mStaticForeground);
		mParent.decodeBounds(R.drawable.jeu_requin_labyrinthe, bounds);
		bounds.offset(dx, 0);
		Bitmap bmp = mParent.loadBitmap(R.drawable.jeu_requin_labyrinthe);
		staticCanvas.drawBitmap(bmp, null, bounds, mParent.mPaint);
		bmp.recycle();
		mParent.decodeBounds(R.drawable.jeu_requin_coupe, bounds);
		bounds.offset(750f * scale + dx, 54f * scale);
		bmp = mParent.loadBitmap(R.drawable.jeu_requin_coupe);
		staticCanvas.drawBitmap(bmp, null, bounds, mParent.mPaint);
		bmp.recycle();
		mBackSprite.draw(staticCanvas);
		mBackSprite.unload();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While a popup is shown it receives every touch and this method returns false.
		if (mShowPopup) {
			mPopup.onTouchEvent(event);
		} else {
			float x = event.getX();
			float y = event.getY();
			int action = event.getAction();
			if (action == MotionEvent.ACTION_DOWN && mBackSprite.hit(x, y)) {
				SoundManager.play(mButtonSnd);
				if (mListener != null) {
					mListener.onBack();
				}
				return true;
			} else {
				if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
					int col = -1;
					int row = -1;
					// Half a cell (74 / 2 scaled units); a touch is first checked against the
					// top-left corner of cell (0, 0).
					float halfsize = 37f * mParent.getScale();
					if (x > mMazeCasePos[0][0].x - halfsize && y > mMazeCasePos[0][0].y - halfsize) {
						// Column and row are the first ones whose far edge lies past the touch; a
						// touch beyond the last column or row leaves -1 and is ignored.
						for (int i = 0; i < mMazeCasePos[0].length; i++) {
							if (x < mMazeCasePos[0][i].x + halfsize) {
								col = i;
								break;
							}
						}
						for (int i = 0; i < mMazeCasePos.length; i++) {
							if (y < mMazeCasePos[i][0].y + halfsize) {
								row = i;
								break;
							}
						}
					}
					if (row != -1 && col != -1) {
						// Only the current cell or a cell sharing an edge is accepted, so dragging
						// across a wall or skipping cells does nothing.
						if (Math.abs(mPlayerCase.y - row) + Math.abs(mPlayerCase.x - col) <= 1) {
							boolean move = false;
							if (mPlayerCase.x < col) {
								// Moving right checks the current cell's right flag, while moving
								// left checks the destination's, since both name the same wall. Up
								// and down follow the same rule.
								if (MAZE_CASE_RIGHT[mPlayerCase.y][mPlayerCase.x]) {
									mPlayerCase.set(col, row);
									move = true;
								}
							} else if (mPlayerCase.x > col) {
								if (MAZE_CASE_RIGHT[row][col]) {
									mPlayerCase.set(col, row);
									move = true;
								}
							} else if (mPlayerCase.y < row) {
								if (MAZE_CASE_DOWN[mPlayerCase.y][mPlayerCase.x]) {
									mPlayerCase.set(col, row);
									move = true;
								}
							} else if (mPlayerCase.y > row) {
								if (MAZE_CASE_DOWN[row][col]) {
									mPlayerCase.set(col, row);
									move = true;
								}
							} else if (mPlayerCase.y == row && mPlayerCase.x == col) {
								move = true;
							}
							if (move) {
								RectF bounds = mPlayerSprite.getBounds();
								// The player sprite is centred on the finger rather than snapped
								// to the cell centre.
								bounds.offsetTo(x - bounds.width() * 0.5f, y - bounds.height() * 0.5f);
								for (int i = 0; i < mPrizeCases.length; i++) {
									// Each prize is counted only once, because its found flag is
									// set before scoring.
									if (!mPrizeFound[i] && mPrizeCases[i].equals(mPlayerCase)) {
										mPrizeFound[i] = true;
										final Node n = mPrizeSprites[i];
										bounds = n.getBounds();
										// A found prize grows to twice its size and is hidden when
										// the animation ends.
										Animation anim = new ScaleAnimation(1f, 2f, 1f, 2f, bounds.centerX(), bounds.centerY());
										anim.setDuration(800);
										anim.setAnimationListener(new AnimationAdapter() {
											@Override
											public void onAnimationEnd(Animation animation) {
												n.setVisible(false);
											}
										});
										anim.initialize(0, 0, 0, 0);
										n.setAnimation(anim);
										SoundManager.play(mTingSnd);
										mPrizeCount++;
										boolean won = true;
										for (boolean b : mPrizeFound) {
											if (!b) {
												won = false;
												break;
											}
										}
										// All three prizes found ends the round as a win.
										if (won) {
											SoundManager.play(mApplaudSnd);
											if (mListener != null) {
												mListener.onButtonPressed(0);
											}
										}
									}
								}
								// Stepping onto a shark's cell is a loss, just as a shark moving
								// onto the player is in moveEnemies().
								for (Point p : mEnemyCases) {
									if (mPlayerCase.y == p.y && mPlayerCase.x == p.x) {
										SoundManager.play(mLostSnd);
										if (mListener != null) {
											mListener.onButtonPressed(-1);
										}
									}
								}
							}
						}
						// Any touch inside the grid is consumed, even when the move is refused.
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Only stops shark movement; the fish and bubble animations keep running.
	 */
	public void pause() {
		mPaused = true;
	}

	public void resume() {
		mPaused = false;
	}
}
