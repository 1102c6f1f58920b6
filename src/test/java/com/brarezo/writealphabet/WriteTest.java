/*
 * These tests exercise the letter-writing screen: letter 0 is opened from the select screen, model
 * strokes are read from data_0_3.plist and forbidden points from verif_0_3.plist through
 * PlistParser, and the strokes are replayed as touch events shifted into pad 1. Results are read
 * from the screen's private sprites via AppRunner.field, from Preferences.hasTrophy, and from
 * pixel colours of rendered frames. CASE is the case index the select screen starts in, so the
 * files the tests load match the letter they open.
 */
package com.brarezo.writealphabet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.MotionEvent;

import com.brarezo.library.node.Node;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppRunner.QUALIFIERS)
public class WriteTest {
	/**
	 * Plist coordinates are pad-relative; adding PAD1_X and PAD_Y turns them into screen pixels of
	 * pad 1, whereas pad 0 is sampled at an x offset of 10.
	 */
	private static final int PAD1_X = 330, PAD_Y = 100;
	private static final int CASE = 3;

	/** Opens letter 0 in the select screen's starting case. */
	private static AppRunner openLetter() {
		AppRunner app = AppRunner.launch(true).toSelect();
		float[] t = AppRunner.tile(0);
		app.tap(t[0], t[1]);
		app.settle();
		// Tapping a tile must land in switcher slot 3, the screen the other helpers inspect.
		assertSame(app.mSwitcher.mScreens[3], app.screen());
		return app;
	}

	@SuppressWarnings("unchecked")
	private static List<Object> plist(String name) throws IOException {
		return PlistParser.parseArray(RuntimeEnvironment.getApplication().getAssets().open(name));
	}

	private static int num(List<Object> l, int i) {
		return ((Number) l.get(i)).intValue();
	}

	/** Traces one stroke of the model, as its replay draws it, in pad 1. */
	@SuppressWarnings("unchecked")
	private static void trace(AppRunner app, Object stroke) {
		// A stroke is a flat list of numbers in groups of three, whose first two are x and y; e.g.
		// with 15 numbers, DOWN goes to (s0, s1), the loop sends one MOVE at i = 9, and UP goes to
		// (s12, s13).
		List<Object> s = (List<Object>) stroke;
		app.touch(MotionEvent.ACTION_DOWN, PAD1_X + num(s, 0), PAD_Y + num(s, 1));
		// Moves start at index 9, so the second and third groups are never sent, and they stop
		// before the last group, which the UP event carries.
		for (int i = 9; i < s.size() - 3; i += 3)
			app.touch(MotionEvent.ACTION_MOVE, PAD1_X + num(s, i), PAD_Y + num(s, i + 1));
		app.touch(MotionEvent.ACTION_UP, PAD1_X + num(s, s.size() - 3), PAD_Y + num(s, s.size() - 2));
	}

	private static boolean trophyShown(AppRunner app) {
		return ((Node) AppRunner.field(app.screen(), "mTrophySprite")).isVisible();
	}

	@Test
	public void modelReplaysInPadZero() throws IOException {
		AppRunner app = openLetter();
		@SuppressWarnings("unchecked")
		List<Object> last = (List<Object>) plist("data_0_" + CASE + ".plist").get(1);
		// End point of the model's last stroke, mapped into pad 0.
		int x = 10 + num(last, last.size() - 3), y = PAD_Y + num(last, last.size() - 2);
		assertFalse(AppRunner.near(0xffff008a, app.frame().getPixel(x, y)));
		// Two waits give the replay 8000 ms in all to reach the last stroke's end.
		app.advance(4000);
		app.advance(4000);
		assertTrue(AppRunner.near(0xffff008a, app.frame().getPixel(x, y)));
		app.finish();
	}

	@Test
	public void tracingTheModelEarnsATrophyThatOutlivesARelaunch() throws IOException {
		AppRunner app = openLetter();
		for (Object stroke : plist("data_0_" + CASE + ".plist"))
			trace(app, stroke);
		// Gives the screen time to check the strokes and show the trophy.
		app.advance(400);
		assertTrue(trophyShown(app));
		assertTrue(Preferences.hasTrophy(0, CASE));
		app.finish();

		// A relaunch shows whether the trophy was stored rather than held only in memory.
		app = AppRunner.launch(true).toSelect();
		float[] t = AppRunner.tile(0);
		Bitmap f = app.frame();
		// The corner of the tile shows the pink background, letter 1 the blue one
		assertTrue(AppRunner.near(0xfff48fb1, f.getPixel((int) t[0] - 50, (int) t[1] - 48)));
		t = AppRunner.tile(1);
		assertTrue(AppRunner.near(0xff90caf9, f.getPixel((int) t[0] - 50, (int) t[1] - 48)));
		app.finish();
	}

	@Test
	public void strayOrPartialStrokesEarnNothingAndTrashClears() throws IOException {
		AppRunner app = openLetter();
		// Across a forbidden point: the red cross shows
		@SuppressWarnings("unchecked")
		List<Object> forbidden = (List<Object>) plist("verif_0_" + CASE + ".plist").get(0);
		int fx = PAD1_X + num(forbidden, 0), fy = PAD_Y + num(forbidden, 1);
		// A short horizontal stroke from 5 px left to 5 px right of the forbidden point, so it
		// crosses that point.
		app.touch(MotionEvent.ACTION_DOWN, fx - 5, fy);
		app.touch(MotionEvent.ACTION_UP, fx + 5, fy);
		assertTrue(((Node) AppRunner.field(app.screen(), "mErrorSprite")).isVisible());
		assertFalse(trophyShown(app));

		// Only the first stroke of a two-stroke letter
		app.tap(342 + 30, 108 + 25);
		List<Object> strokes = plist("data_0_" + CASE + ".plist");
		// The partial-stroke check only makes sense if the model has exactly two strokes.
		assertEquals(2, strokes.size());
		trace(app, strokes.get(0));
		app.advance(400);
		assertFalse(trophyShown(app));
		assertFalse(Preferences.hasTrophy(0, CASE));

		// The trash button of pad 1 clears it and hides the trophy
		trace(app, strokes.get(1));
		app.advance(400);
		assertTrue(trophyShown(app));
		@SuppressWarnings("unchecked")
		List<Object> s = (List<Object>) strokes.get(1);
		// Samples 20 px below the second stroke's start, where drawn ink is expected until the
		// trash button clears it.
		int x = PAD1_X + num(s, 0), y = PAD_Y + num(s, 1) + 20;
		assertTrue(AppRunner.near(0xff394249, app.frame().getPixel(x, y)));
		app.tap(342 + 30, 108 + 25);
		assertFalse(trophyShown(app));
		assertFalse(AppRunner.near(0xff394249, app.frame().getPixel(x, y)));
		app.finish();
	}

	@Test(expected = IOException.class)
	public void malformedPlistIsRejected() throws IOException {
		// The integer element is never closed before the array closes, so parseArray must throw
		// IOException.
		PlistParser.parseArray(new ByteArrayInputStream("<plist><array><integer>1</array>".getBytes()));
	}
}
