/*
 * Plays the whole game through AppRunner with taps at design coordinates, back keys and activity
 * pauses, reading private state by reflection where no pixel tells it. Screens are picked out by
 * their index in mScreens; index 6 is only read for its mWon flag. Game tests save the unlocked
 * purchase first, and the maze tests route drags with a breadth-first search over the game's wall
 * tables.
 */
package com.brarezo.writealphabet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.brarezo.library.SoundManager;
import com.brarezo.library.node.Node;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppRunner.QUALIFIERS)
public class GamesTest {
	/**
	 * Indexes into the switcher's mScreens; index 0 is the intro, the screen current right after
	 * launch.
	 */
	private static final int MENU = 1, SELECT = 2, WRITE = 3, BUBBLES = 4, MAZE = 5;

	/**
	 * Reads SoundManager's static mCurMusic; no player at all counts as silence.
	 */
	private static boolean musicPlaying() {
		MediaPlayer m = (MediaPlayer) AppRunner.field(SoundManager.class, "mCurMusic");
		return m != null && m.isPlaying();
	}

	private static void back(AppRunner app) {
		app.mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		app.mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	private static int intField(Object o, String name) {
		return (Integer) AppRunner.field(o, name);
	}

	@Test
	public void startRunsTheTransitionToTheMenu() {
		AppRunner app = AppRunner.launch(true);
		// The same tap toMenu makes on the intro; the switch starts at once but the intro stays
		// current until the effect passes its swap point.
		app.tap(526, 520);
		assertTrue(app.mSwitcher.isAnimating());
		assertSame(app.mSwitcher.mScreens[0], app.screen());
		// The stretched transition image covers the screen before the swap and is gone after
		long duration = app.mSwitcher.getTransitionDuration();
		app.advance(duration * 45 / 100);
		assertTrue(AppRunner.near(0xff1976d2, app.frame().getPixel(480, 320)));
		app.advance(duration * 5 / 100);
		// The three steps add up to 95% of the duration, after the swap, where the lower pixel
		// must no longer carry the image's colour.
		app.advance(duration * 45 / 100);
		assertFalse(AppRunner.near(0xff7b1fa2, app.frame().getPixel(480, 400)));
		app.settle();
		assertSame(app.mSwitcher.mScreens[MENU], app.screen());
		app.finish();
	}

	@Test
	public void soundToggleIsSavedAndRestored() {
		AppRunner app = AppRunner.launch(true).toMenu();
		assertTrue(musicPlaying());
		// The tap at (860, 380) on the menu toggles the music; the second launch runs in the same
		// application, sees this setting and starts silent.
		app.tap(860, 380);
		assertFalse(musicPlaying());
		app.finish();

		app = AppRunner.launch(true);
		assertFalse(musicPlaying());
		app.toMenu().tap(860, 380);
		assertTrue(musicPlaying());
		app.finish();
	}

	@Test
	public void caseTabRedrawsTilesAndAFreeTileOpensTheWriteScreen() {
		AppRunner app = AppRunner.launch(true).toSelect();
		// tile(3) lies in the first row: x = 40 + 3 * 130 + 57 = 487, y = 170 + 54 = 224.
		float[] t = AppRunner.tile(3);
		int[] before = new int[100 * 100];
		// Copies the 100 by 100 block centred on the tile, row stride 100, so the whole tile can
		// be compared after the tab is tapped.
		app.frame().getPixels(before, 0, 100, (int) t[0] - 50, (int) t[1] - 50, 100, 100);
		assertTrue(AppRunner.near(0xffbbdefb, app.frame().getPixel(640, 30)));
		app.tap(697, 30);
		app.advance(100);
		int[] after = new int[100 * 100];
		app.frame().getPixels(after, 0, 100, (int) t[0] - 50, (int) t[1] - 50, 100, 100);
		assertFalse(Arrays.equals(before, after));
		assertTrue(AppRunner.near(0xffff80ab, app.frame().getPixel(640, 30)));

		app.tap(t[0], t[1]);
		app.settle();
		assertSame(app.mSwitcher.mScreens[WRITE], app.screen());
		assertEquals(3, intField(app.screen(), "mLetter"));
		assertEquals(0, intField(app.screen(), "mCase"));
		app.finish();
	}

	@Test
	public void aLockedTileAsksToUnlockAndBackReturnsToTheMenu() {
		// No purchase is cached here, and tile 10, at (487, 344) in the second row, is expected to
		// be locked.
		AppRunner app = AppRunner.launch(true).toSelect();
		float[] t = AppRunner.tile(10);
		app.tap(t[0], t[1]);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertSame(app.mSwitcher.mScreens[SELECT], app.screen());
		ShadowDialog.getLatestDialog().dismiss();
		app.tap(60, 30);
		app.settle();
		assertSame(app.mSwitcher.mScreens[MENU], app.screen());
		app.finish();
	}

	/** Taps a bubble that carries (or, with right false, does not carry) the letter to find. */
	private static void tapBubble(AppRunner app, boolean right) {
		Object game = app.mSwitcher.mScreens[BUBBLES];
		for (int tries = 0; tries < 200; tries++) {
			Node[] bubbles = (Node[]) AppRunner.field(game, "mBubbleSprites");
			int[] letters = (int[]) AppRunner.field(game, "mBubbleIdx");
			int current = intField(game, "mCurrentLetter");
			for (int i = 0; i < bubbles.length; i++) {
				RectF b = new RectF(bubbles[i].getBounds());
				if (!bubbles[i].isVisible() || bubbles[i].getAnimation() != null || b.centerY() > 600
						|| b.centerY() < 40 || (letters[i] == current) != right)
					continue;
				boolean clear = true;
				for (int j = 0; j < bubbles.length && !right; j++)
					clear &= !(bubbles[j].isVisible() && letters[j] == current
							&& bubbles[j].getBounds().contains(b.centerX(), b.centerY()));
				if (clear) {
					app.tap(b.centerX(), b.centerY());
					return;
				}
			}
			app.advance(500);
		}
		throw new AssertionError("no bubble to tap");
	}

	/**
	 * Saves the unlocked purchase before launching, so the game's content is open, then taps a
	 * menu entry and waits for the transition.
	 */
	private static AppRunner openGame(int menuX, int menuY) {
		AppRunner.cacheUnlocked();
		AppRunner app = AppRunner.launch(true).toMenu();
		app.tap(menuX, menuY);
		app.settle();
		return app;
	}

	@Test
	public void bubbleGameAdvancesOnTheRightLetterAndIsLostOnTheThirdError() {
		AppRunner app = openGame(400, 240);
		Object game = app.screen();
		assertSame(app.mSwitcher.mScreens[BUBBLES], game);
		tapBubble(app, true);
		assertEquals(1, intField(game, "mCurrentLetter"));
		// Each wrong tap adds one to mErrorCount, and only the third shows the end popup.
		for (int errors = 1; errors <= 3; errors++) {
			tapBubble(app, false);
			assertEquals(errors, intField(game, "mErrorCount"));
			assertEquals(errors == 3, AppRunner.field(game, "mShowPopup"));
		}
		assertEquals(false, AppRunner.field(app.mSwitcher.mScreens[6], "mWon"));
		// After 600 ms, a tap at the centre of the 960 by 640 frame leaves the lost game for the
		// menu.
		app.advance(600);
		app.tap(480, 320);
		app.settle();
		assertSame(app.mSwitcher.mScreens[MENU], app.screen());
		app.finish();
	}

	@Test
	public void bubbleGameIsWonWithTheTwentySixthLetter() {
		AppRunner app = openGame(400, 240);
		Object game = app.screen();
		// mCurrentLetter counts found letters, so after the 26th right tap it reads 26 and the win
		// popup shows.
		for (int letter = 1; letter <= 26; letter++) {
			assertEquals(false, AppRunner.field(game, "mShowPopup"));
			tapBubble(app, true);
			assertEquals(letter, intField(game, "mCurrentLetter"));
		}
		assertEquals(true, AppRunner.field(game, "mShowPopup"));
		assertEquals(true, AppRunner.field(app.mSwitcher.mScreens[6], "mWon"));
		app.finish();
	}

	private static final int[][] STEPS = { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } };

	/**
	 * Drags the octopus along open walls to the target cell, around the sharks and the avoided
	 * cells; false, with no touch, where no such path is open.
	 */
	private static boolean drag(AppRunner app, Point target, Point... avoid) {
		Object game = app.mSwitcher.mScreens[MAZE];
		boolean[][] right = (boolean[][]) AppRunner.field(game, "MAZE_CASE_RIGHT");
		boolean[][] down = (boolean[][]) AppRunner.field(game, "MAZE_CASE_DOWN");
		Point[] sharks = (Point[]) AppRunner.field(game, "mEnemyCases");
		// A copy, so the start stays fixed while the game moves the octopus during the drag.
		Point start = new Point((Point) AppRunner.field(game, "mPlayerCase"));
		// Each reached cell's predecessor, indexed [y][x] over the 12 by 7 grid; the start points
		// at itself to count as reached, and the search stops once the target has one.
		Point[][] from = new Point[7][12];
		ArrayDeque<Point> queue = new ArrayDeque<Point>();
		queue.add(start);
		from[start.y][start.x] = start;
		while (!queue.isEmpty() && from[target.y][target.x] == null) {
			Point p = queue.poll();
			for (int[] s : STEPS) {
				Point n = new Point(p.x + s[0], p.y + s[1]);
				if (n.x < 0 || n.y < 0 || n.x > 11 || n.y > 6 || from[n.y][n.x] != null)
					continue;
				// right[y][x] is the wall between x and x + 1, down[y][x] the one between y and y
				// + 1, so steps left or up read the destination cell.
				boolean open = s[0] == 1 ? right[p.y][p.x] : s[0] == -1 ? right[p.y][n.x]
						: s[1] == 1 ? down[p.y][p.x] : down[n.y][p.x];
				boolean shark = false;
				// A shark's cell blocks the path, except when it is the target itself.
				for (Point e : sharks)
					shark |= e.equals(n) && !n.equals(target);
				shark |= Arrays.asList(avoid).contains(n);
				if (open && !shark) {
					from[n.y][n.x] = p;
					queue.add(n);
				}
			}
		}
		if (from[target.y][target.x] == null)
			return false;
		List<Point> path = new ArrayList<Point>();
		for (Point p = target; !p.equals(start); p = from[p.y][p.x])
			path.add(0, p);
		// Cell centres are at 67 + 74 x, 125 + 74 y, so cell (1, 0) is touched at (141, 125).
		app.touch(MotionEvent.ACTION_DOWN, 67 + start.x * 74, 125 + start.y * 74);
		for (Point p : path)
			app.touch(MotionEvent.ACTION_MOVE, 67 + p.x * 74, 125 + p.y * 74);
		app.touch(MotionEvent.ACTION_UP, 67 + target.x * 74, 125 + target.y * 74);
		return true;
	}

	@Test
	public void octopusMovesOnlyThroughOpenWalls() {
		AppRunner app = openGame(520, 340);
		Object game = app.screen();
		assertSame(app.mSwitcher.mScreens[MAZE], game);
		app.touch(MotionEvent.ACTION_DOWN, 67, 125);
		app.touch(MotionEvent.ACTION_MOVE, 141, 125);
		assertEquals(new Point(1, 0), AppRunner.field(game, "mPlayerCase"));
		// The wall below cell (1, 0) is closed
		app.touch(MotionEvent.ACTION_MOVE, 141, 199);
		assertEquals(new Point(1, 0), AppRunner.field(game, "mPlayerCase"));
		app.finish();
	}

	@Test
	public void threePrizesWinAndANewRoundKeepsTheScore() {
		AppRunner app = openGame(520, 340);
		Object game = app.screen();
		Point[] prizes = (Point[]) AppRunner.field(game, "mPrizeCases");
		// A prize may start under a shark; enter again from the menu for a new draw
		Point[] sharks = (Point[]) AppRunner.field(game, "mEnemyCases");
		while (Arrays.stream(sharks).anyMatch(Arrays.asList(prizes)::contains)) {
			back(app);
			app.settle();
			app.tap(520, 340);
			app.settle();
		}
		for (int i = 0; i < 3; i++) {
			// A path to an earlier prize can cross a later one and collect it, so only prizes not
			// yet found are dragged to.
			if (!((boolean[]) AppRunner.field(game, "mPrizeFound"))[i])
				assertTrue(drag(app, new Point(prizes[i])));
			assertTrue(((boolean[]) AppRunner.field(game, "mPrizeFound"))[i]);
		}
		assertEquals(3, intField(game, "mPrizeCount"));
		assertEquals(true, AppRunner.field(game, "mShowPopup"));
		assertEquals(true, AppRunner.field(app.mSwitcher.mScreens[6], "mWon"));
		// After the win popup, a tap at the centre starts a new round on the same screen: the
		// popup is gone and the prizes reset, while mPrizeCount stays at 3.
		app.advance(600);
		app.tap(480, 320);
		app.advance(600);
		app.advance(100);
		assertEquals(false, AppRunner.field(game, "mShowPopup"));
		assertFalse(((boolean[]) AppRunner.field(game, "mPrizeFound"))[0]);
		assertEquals(3, intField(game, "mPrizeCount"));
		assertSame(game, app.screen());
		app.finish();
	}

	@Test
	public void aSharkOnTheOctopusLoses() {
		AppRunner app = openGame(520, 340);
		Object game = app.screen();
		// Around one of the prizes, so that no win comes first
		Point shark = new Point(((Point[]) AppRunner.field(game, "mEnemyCases"))[1]);
		Point[] prizes = (Point[]) AppRunner.field(game, "mPrizeCases");
		// drag avoids prize 0 first; only when that leaves no path is prize 1 avoided instead.
		assertTrue(drag(app, shark, prizes[0]) || drag(app, shark, prizes[1]));
		assertEquals(true, AppRunner.field(game, "mShowPopup"));
		assertEquals(false, AppRunner.field(app.mSwitcher.mScreens[6], "mWon"));
		app.finish();
	}

	@Test
	public void sharksFreezeWhileThePhoneIsPaused() {
		AppRunner app = openGame(520, 340);
		Object game = app.screen();
		// Pausing the activity must stop the sharks: the same array is read before and after 4 s
		// of clock.
		app.mController.pause();
		Point[] sharks = (Point[]) AppRunner.field(game, "mEnemyCases");
		String before = Arrays.toString(sharks);
		app.advance(4000);
		assertEquals(before, Arrays.toString(sharks));
		app.mController.resume();
		app.advance(400);
		assertNotEquals(before, Arrays.toString(sharks));
		app.finish();
	}

	@Test
	public void backGoesWhereEachScreenSays() {
		AppRunner app = AppRunner.launch(true);
		// Back while the intro's transition to the menu is running must not finish the activity.
		app.tap(526, 520);
		back(app);
		assertFalse(app.mActivity.isFinishing());
		app.settle();
		assertSame(app.mSwitcher.mScreens[MENU], app.screen());

		app.tap(700, 280);
		app.settle();
		float[] t = AppRunner.tile(0);
		// tile(0), at (97, 224), is free, so it opens the write screen.
		app.tap(t[0], t[1]);
		app.settle();
		back(app);
		app.settle();
		assertSame(app.mSwitcher.mScreens[SELECT], app.screen());
		back(app);
		app.settle();
		assertSame(app.mSwitcher.mScreens[MENU], app.screen());
		assertFalse(app.mActivity.isFinishing());
		back(app);
		assertTrue(app.mActivity.isFinishing());
		app.finish();
	}

	@Test
	public void gamesGoBackToTheMenu() {
		AppRunner app = openGame(520, 340);
		back(app);
		app.settle();
		assertSame(app.mSwitcher.mScreens[MENU], app.screen());
		app.tap(400, 240);
		app.settle();
		back(app);
		app.settle();
		assertSame(app.mSwitcher.mScreens[MENU], app.screen());
		app.finish();
	}

	@Test
	public void pauseMutesAndResumeWaitsForTheKeyguard() {
		AppRunner app = AppRunner.launch(true);
		assertTrue(musicPlaying());
		// Pausing stops the music and resuming restarts it while the keyguard is not in restricted
		// input mode.
		app.mController.pause();
		assertFalse(musicPlaying());
		app.mController.resume();
		assertTrue(musicPlaying());

		KeyguardManager km = (KeyguardManager) app.mActivity.getSystemService(Context.KEYGUARD_SERVICE);
		app.mController.pause();
		// In restricted input mode, resume leaves the music off until ACTION_USER_PRESENT is
		// broadcast and the 10 ms advance delivers it.
		shadowOf(km).setinRestrictedInputMode(true);
		app.mController.resume();
		assertFalse(musicPlaying());
		shadowOf(km).setinRestrictedInputMode(false);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		app.advance(10);
		assertTrue(musicPlaying());
		app.finish();
	}
}
