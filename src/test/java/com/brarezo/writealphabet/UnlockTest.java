/*
 * These tests drive the menu's unlock flow through AppRunner: tap the buy button, answer or
 * dismiss the parental dialog, then check the parental-control toast, the SKUs handed to the
 * billing service, the started intents, the unlock flag in shared preferences and the menu's
 * pixels. Purchase results are injected by calling onActivityResult with request code 648, the
 * code the buy request is checked to use, so result handling is tested without a store replying.
 * Every test launches its own AppRunner and finishes it; aPurchaseResultUnlocksForGood launches a
 * second one to show the flag survives a relaunch.
 */
package com.brarezo.writealphabet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppRunner.QUALIFIERS)
public class UnlockTest {
	/**
	 * Depth-first search of a view tree for the first EditText, returning null if the tree holds
	 * none.
	 */
	private static EditText find(View v) {
		if (v instanceof EditText)
			return (EditText) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				EditText e = find(((ViewGroup) v).getChildAt(i));
				if (e != null)
					return e;
			}
		}
		return null;
	}

	/** Taps the menu's buy button and answers the parental question. */
	private static void buy(AppRunner app, String answer) {
		// The point the tests use for the menu's buy button; the dialog it opens is then taken as
		// the latest one shown.
		app.tap(460, 250);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		find(d.getWindow().getDecorView()).setText(answer);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets posted work run before the caller checks toasts, billing requests or preferences.
		app.advance(10);
	}

	/**
	 * Reads the unlock flag from the ContentDB preference file, defaulting to false so a
	 * never-written flag counts as locked.
	 */
	private static boolean cachedUnlocked() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("ContentDB", 0)
				.getBoolean("ContentUnlocked", false);
	}

	/** Whether the menu shows games 2 and 3 (true) or the buy button (false), once shown. */
	private static boolean menuShowsGames(AppRunner app) {
		// Waits until the menu has finished appearing before sampling a pixel.
		app.advance(4000);
		int game2 = app.frame().getPixel(400, 245);
		// The pixel must match one of two colours, so a menu drawn some other way fails here
		// instead of passing as locked.
		assertTrue(AppRunner.near(0xff4dd0e1, game2) || AppRunner.near(0xffffca28, game2));
		return AppRunner.near(0xff4dd0e1, game2);
	}

	@Test
	public void aWrongAnswerBuysNothing() {
		AppRunner app = AppRunner.launch(true).toMenu();
		buy(app, "7");
		assertEquals(app.mActivity.getString(R.string.parental_control_wrong), ShadowToast.getTextOfLatestToast());
		// An empty list shows no SKU reached the billing service.
		assertEquals(Collections.emptyList(), app.mBilling.requested());
		app.finish();
	}

	@Test
	public void theRightAnswerAsksTheStoreWhichAnswersUnpaid() {
		AppRunner app = AppRunner.launch(true).toMenu();
		buy(app, app.mActivity.getString(R.string.parental_control_answer));
		assertEquals(Arrays.asList("lvlunlock"), app.mBilling.requested());
		// The same request code that the purchase-result tests feed back through onActivityResult.
		assertEquals(648, shadowOf(app.mActivity).getLastIntentSenderRequest().requestCode);
		// Asking the store alone changes nothing: no result comes back, so the flag and menu stay
		// locked.
		assertFalse(cachedUnlocked());
		assertFalse(menuShowsGames(app));
		app.finish();
	}

	@Test
	public void withNoStoreLearnMoreOpensTheLocalHelp() {
		// Launched with false instead of true, unlike every other test here.
		AppRunner app = AppRunner.launch(false).toMenu();
		app.tap(460, 250);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		// The negative button is expected to start a VIEW intent for a help page rather than a
		// purchase.
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		app.advance(10);
		Intent i = shadowOf(app.mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("http://games.example/help/en-us/", i.getDataString());
		app.finish();
	}

	@Test
	public void aPurchaseResultUnlocksForGood() {
		AppRunner app = AppRunner.launch(true).toMenu();
		// Simulates the purchase screen returning RESULT_OK with RESPONSE_CODE 0.
		shadowOf(app.mActivity).callOnActivityResult(648, Activity.RESULT_OK,
				new Intent().putExtra("RESPONSE_CODE", 0));
		assertTrue(cachedUnlocked());
		assertTrue(menuShowsGames(app));
		app.tap(700, 280);
		app.settle();
		app.advance(3000);
		// After opening a game from the unlocked menu, tile 10 must reach switcher slot 3.
		float[] t = AppRunner.tile(10);
		app.tap(t[0], t[1]);
		app.settle();
		assertSame(app.mSwitcher.mScreens[3], app.screen());
		app.finish();

		// A fresh launch still shows the games, so the unlock comes from stored state.
		app = AppRunner.launch(true).toMenu();
		assertTrue(menuShowsGames(app));
		app.finish();
	}

	@Test
	public void aCancelledPurchaseStaysLocked() {
		AppRunner app = AppRunner.launch(true).toMenu();
		shadowOf(app.mActivity).callOnActivityResult(648, Activity.RESULT_CANCELED,
				new Intent().putExtra("RESPONSE_CODE", 1));
		assertFalse(cachedUnlocked());
		assertFalse(menuShowsGames(app));
		app.finish();
	}

	@Test
	public void moreGamesOpensTheAndroidListing() {
		AppRunner app = AppRunner.launch(true).toMenu();
		// The menu point expected to start a VIEW intent for the Android listing.
		app.tap(700, 584);
		Intent i = shadowOf(app.mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("http://games.example/android/", i.getDataString());
		app.finish();
	}
}
