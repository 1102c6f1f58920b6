/*
 * Runs each screen switcher kind on a 960 by 640 landscape display with red at index 0 and green
 * at index 1, checking over time which screen is current, whether it animates, whether it takes
 * touches and what the centre pixel shows. Time moves by idling the main looper between waits for
 * frames. A last test times KeyFrameSprite's frames.
 */
package com.brarezo.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.brarezo.host.ShadowDrawingSurfaceView;
import com.brarezo.library.node.KeyFrameSprite;
import com.brarezo.library.transition.FadeSwitcher;
import com.brarezo.library.transition.SingleCurtainSwitcher;
import com.brarezo.library.transition.VerticalCurtainScreenSwitcher;
import com.brarezo.writealphabet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h640dp-land-mdpi")
public class EngineTest {
	private final Screen mRed = new ColorScreen(Color.RED);
	private final Screen mGreen = new ColorScreen(Color.GREEN);

	/** Gives a switcher that is in a layout its surface. */
	private static ShadowDrawingSurfaceView surfaceOf(View sw) {
		// Runs the pending layout first, then gives the surface and waits for two frames, so the
		// first screen is drawn before any snapshot.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowDrawingSurfaceView surface = Shadow.extract(sw);
		surface.give();
		surface.awaitFrames(2);
		return surface;
	}

	/** Shows a switcher as an activity's only view and gives it its surface. */
	private static ShadowDrawingSurfaceView host(View sw) {
		((Activity) sw.getContext()).setContentView(sw);
		return surfaceOf(sw);
	}

	private static Activity activity() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Two frames flush what is already due, idling moves the main looper's clock by ms and runs
	 * what falls due, and three more frames draw the new state.
	 */
	private static void advance(ShadowDrawingSurfaceView surface, long ms) {
		surface.awaitFrames(2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		surface.awaitFrames(3);
	}

	private static boolean touch(View sw) {
		// A down event at (10, 10) sent straight to onTouchEvent; the result is whether the
		// switcher took it, false while a transition runs.
		MotionEvent e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
		return sw.onTouchEvent(e);
	}

	/**
	 * Switches from red to green: the target is current from the halfway point (or, with atEnd,
	 * only once the effect is over), and touches are refused meanwhile. midway checks the frame
	 * at 60%.
	 */
	private void check(View sw, ShadowDrawingSurfaceView surface, Supplier<Screen> current,
			BooleanSupplier animating, Runnable switchToGreen, long duration, boolean atEnd,
			Consumer<Bitmap> midway) {
		assertSame(mRed, current.get());
		assertEquals(Color.RED, surface.snapshot().getPixel(480, 320));
		assertTrue(touch(sw));
		switchToGreen.run();
		// With a 1000 ms duration this reaches 400 ms, before the halfway point, so red is still
		// current.
		advance(surface, duration * 4 / 10);
		assertTrue(animating.getAsBoolean());
		assertSame(mRed, current.get());
		assertFalse(touch(sw));
		advance(surface, duration * 2 / 10);
		assertTrue(animating.getAsBoolean());
		// Now at 600 ms, past halfway: switchers that swap midway already report green, those that
		// swap at the end still red.
		assertSame(atEnd ? mRed : mGreen, current.get());
		midway.accept(surface.snapshot());
		advance(surface, duration * 5 / 10);
		assertFalse(animating.getAsBoolean());
		assertSame(mGreen, current.get());
		advance(surface, 10);
		assertEquals(Color.GREEN, surface.snapshot().getPixel(480, 320));
		assertTrue(touch(sw));
	}

	private void check(ScreenSwitcher sw, ShadowDrawingSurfaceView surface) {
		// ScreenSwitcher subclasses swap at the halfway point with their own duration, and get no
		// midway pixel check.
		check(sw, surface, sw::getCurrentScreen, sw::isAnimating, () -> sw.switchScreen(1),
				sw.getTransitionDuration(), false, frame -> { });
		sw.release();
	}

	private ScreenSwitcher withScreens(ScreenSwitcher sw) {
		// Replaces the screens in place so switchScreen(1) goes from red to green.
		sw.mScreens = new Screen[] { mRed, mGreen };
		return sw;
	}

	@Test
	public void eachSwitcherSwapsScreensWithItsEffect() throws Exception {
		// The engine's default layout holds the two-curtain switcher
		MarketActivity.sMarket = "Android";
		// sMarket is static and read in onCreate, so it is set before the activity is built; the
		// layout's switcher must be a ScreenSwitcherCurtain or the cast fails.
		MarketActivity a = Robolectric.buildActivity(MarketActivity.class).setup().get();
		ScreenSwitcherCurtain curtain = (ScreenSwitcherCurtain) withScreens(a.mSwitcher);
		curtain.setTransitionImages(R.drawable.transition_01, R.drawable.transition_02);
		// surfaceOf rather than host, since the activity already shows this switcher's layout.
		check(curtain, surfaceOf(curtain));

		FadeSwitcher fade = new FadeSwitcher(activity());
		check(fade, host(withScreens(fade)));

		SingleCurtainSwitcher single = new SingleCurtainSwitcher(activity());
		single.setTransitionRes(R.drawable.transition_01);
		check(single, host(withScreens(single)));

		VerticalCurtainScreenSwitcher vertical = new VerticalCurtainScreenSwitcher(activity());
		vertical.setTransitionImages(R.drawable.transition_01, R.drawable.transition_02);
		check(vertical, host(withScreens(vertical)));
	}

	@Test
	public void curtainSwitchersWithoutImagesSwapPlainly() throws Exception {
		ScreenSwitcherCurtain curtain = new ScreenSwitcherCurtain(activity());
		check(curtain, host(withScreens(curtain)));

		VerticalCurtainScreenSwitcher vertical = new VerticalCurtainScreenSwitcher(activity());
		check(vertical, host(withScreens(vertical)));
	}

	@Test
	public void oldSlideSwitcherSlidesEitherWay() throws Exception {
		for (final int type : new int[] { ScreenSwitcherSlideOld.SLIDE_LEFT, ScreenSwitcherSlideOld.SLIDE_RIGHT }) {
			final ScreenSwitcherSlideOld slide = new ScreenSwitcherSlideOld(activity());
			slide.mScreens = new Screen[] { mRed, mGreen };
			// The outgoing screen leaves on the side it slides to
			final int left = type == ScreenSwitcherSlideOld.SLIDE_LEFT ? Color.RED : Color.GREEN;
			// This switcher keeps red current until the effect ends, hence atEnd true; at 60% the
			// pixel at (100, 100) shows which screen is on the left side.
			check(slide, host(slide), slide::getCurrentScreen, slide::isAnimating,
					() -> slide.switchScreen(1, type), ScreenSwitcherSlideOld.TRANSITION_ANIM_DURATION, true,
					frame -> assertEquals(left, frame.getPixel(100, 100)));
			slide.release();
		}
	}

	@Test
	public void keyFrameSpriteShowsEachFrameForItsDelay() throws Exception {
		FadeSwitcher sw = new FadeSwitcher(activity());
		host(withScreens(sw));
		KeyFrameSprite sprite = new KeyFrameSprite(sw, new int[] { R.drawable.alphabet_carre_bleu,
				R.drawable.alphabet_carre_rose, R.drawable.menu_fond });
		sprite.init(0, 0, 1);
		sprite.setDelay(100);
		sprite.reset();
		// Each frame lasts 100 ms and the clock moves 50 ms per draw, so each colour appears
		// twice; the seventh entry matches the first, as the sprite starts over after its third
		// frame.
		int[] expected = { 0xff90caf9, 0xff90caf9, 0xfff48fb1, 0xfff48fb1, 0xff4fc3f7, 0xff4fc3f7, 0xff90caf9 };
		for (int colour : expected) {
			Bitmap b = Bitmap.createBitmap(32, 30, Bitmap.Config.ARGB_8888);
			sprite.draw(new Canvas(b));
			assertEquals(colour, b.getPixel(16, 15));
			ShadowSystemClock.advanceBy(Duration.ofMillis(50));
		}
		sw.release();
	}
}
