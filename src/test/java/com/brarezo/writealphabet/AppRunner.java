package com.brarezo.writealphabet;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.brarezo.host.ShadowDrawingSurfaceView;
import com.brarezo.host.UnpaidBillingService;
import com.brarezo.library.Screen;
import com.brarezo.library.ScreenSwitcher;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

/**
 * Starts the game the way the phone does, with the stand-ins from stubs/host, and drives it
 * through touches and the clock. Used by the launcher and the tests.
 */
public class AppRunner {
	public static final String QUALIFIERS = "w960dp-h640dp-land-mdpi";

	public final UnpaidBillingService mBilling;
	public final ActivityController<WriteAlphabetActivity> mController;
	public final WriteAlphabetActivity mActivity;
	public final ScreenSwitcher mSwitcher;
	public final ShadowDrawingSurfaceView mSurface;

	/** Launches the game; with billing, the Play billing stand-in answers the bind. */
	public static AppRunner launch(boolean billing) {
		return new AppRunner(billing);
	}

	private AppRunner(boolean billing) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
				+ RuntimeEnvironment.getApplication().getPackageName() + "/" + R.raw.ecrire_alphabet),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		if (billing) {
			mBilling = new UnpaidBillingService(RuntimeEnvironment.getApplication());
			Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND")
					.setPackage("com.android.vending");
			shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
					bind, new ComponentName("com.android.vending", "InAppBillingService"), mBilling);
		} else {
			mBilling = null;
		}
		mController = Robolectric.buildActivity(WriteAlphabetActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		mActivity = mController.get();
		mSwitcher = mActivity.findViewById(R.id.switcher);
		mSurface = Shadow.extract(mSwitcher);
		mSurface.give();
		mSurface.awaitFrames(2);
	}

	/**
	 * Lets the render thread draw what was done so far, then moves the clock on, runs what the
	 * main thread has due and lets it draw again.
	 */
	public void advance(long ms) {
		mSurface.awaitFrames(2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		mSurface.awaitFrames(2);
	}

	/** Lets a running transition finish. */
	public void settle() {
		mSurface.awaitFrames(2);
		for (int i = 0; i < 100 && mSwitcher.isAnimating(); i++) {
			advance(100);
		}
	}

	public Screen screen() {
		return mSwitcher.getCurrentScreen();
	}

	public boolean touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		boolean handled = mSwitcher.dispatchTouchEvent(e);
		e.recycle();
		return handled;
	}

	/** A tap at design coordinates, then a frame drawn. */
	public void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		mSurface.awaitFrames(2);
	}

	public Bitmap frame() {
		return mSurface.snapshot();
	}

	public void save(File png) throws IOException {
		png.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(png);
		try {
			frame().compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}

	/** Taps Start on the intro and waits for the menu. */
	public AppRunner toMenu() {
		tap(526, 520);
		settle();
		return this;
	}

	/** From the intro, opens the letter select screen and lets its tiles fade in. */
	public AppRunner toSelect() {
		toMenu();
		tap(700, 280);
		settle();
		advance(3000);
		return this;
	}

	/** Centre of letter tile i on the select screen. */
	public static float[] tile(int i) {
		return i < 21 ? new float[] { 40 + (i % 7) * 130 + 57, 170 + (i / 7) * 120 + 54 }
				: new float[] { (i % 7) * 130 + 170 + 57, 530 + 54 };
	}

	/** Saves the purchase the store would have cached; only tests do this. */
	public static void cacheUnlocked() {
		RuntimeEnvironment.getApplication().getSharedPreferences("ContentDB", 0).edit()
				.putBoolean("ContentUnlocked", true).commit();
	}

	/** Reads a private field of the game, for what no pixel tells. */
	public static Object field(Object o, String name) {
		try {
			Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
			while (true) {
				try {
					Field f = c.getDeclaredField(name);
					f.setAccessible(true);
					return f.get(o instanceof Class ? null : o);
				} catch (NoSuchFieldException e) {
					c = c.getSuperclass();
					if (c == null)
						throw new AssertionError(name);
				}
			}
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	/** Whether two colours differ by at most 12 in each channel. */
	public static boolean near(int expected, int actual) {
		for (int shift = 0; shift < 32; shift += 8) {
			if (Math.abs(((expected >> shift) & 0xff) - ((actual >> shift) & 0xff)) > 12)
				return false;
		}
		return true;
	}

	/** Stops the activity the way the system does and stops its render thread. */
	public void finish() {
		mController.pause().stop().destroy();
	}
}
