/*
 * Launches MarketActivity for one market name at a time and checks where each store request goes:
 * an ACTION_VIEW intent, a broadcast, a toast when no store app resolves, or the activity's
 * WebView panel. It also checks that a purchase on one market ends as not entitled.
 */
package com.brarezo.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h640dp-land-mdpi")
public class MarketTest {
	/**
	 * sMarket is read in onCreate, so it is set first; idling runs what the start-up posted.
	 */
	private static MarketActivity launch(String market) {
		MarketActivity.sMarket = market;
		MarketActivity a = Robolectric.buildActivity(MarketActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	private static String opened(MarketActivity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		return i.getDataString();
	}

	@Test
	public void storeLinksOpenTheStoreAndOtherLinksLoadInPlace() {
		MarketActivity a = launch("Android");
		WebView web = a.findViewById(R.id.web);
		WebViewClient client = shadowOf(web).getWebViewClient();
		String link = "http://market.android.com/details?id=com.example.game";
		assertTrue(client.shouldOverrideUrlLoading(web, link));
		assertEquals(a.getString(R.string.marketNotFound), ShadowToast.getTextOfLatestToast());

		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new ActivityInfo();
		store.activityInfo.packageName = "com.android.vending";
		store.activityInfo.name = "Store";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.game")), store);
		assertTrue(client.shouldOverrideUrlLoading(web, link));
		assertEquals("market://details?id=com.example.game", opened(a));

		// Any other link returns false, so the WebView loads it itself.
		assertFalse(client.shouldOverrideUrlLoading(web, "http://games.example/android/"));
	}

	@Test
	public void moreGamesGoesToEachMarketsListing() {
		MarketActivity a = launch("Amazon");
		a.showMoreGames();
		assertEquals("http://games.example/amazon/", opened(a));

		// Fuhu shows the listing in the panel, and back closes it
		a = launch("Fuhu");
		a.showMoreGames();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, a.findViewById(R.id.more).getVisibility());
		assertEquals("http://games.example/fuhu/", shadowOf((WebView) a.findViewById(R.id.web)).getLastLoadedUrl());
		// While the panel shows, back is consumed and hides it instead of finishing the activity.
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, a.findViewById(R.id.more).getVisibility());
		assertFalse(a.isFinishing());
	}

	@Test
	public void fullVersionGoesToEachMarketsPage() {
		MarketActivity a = launch("Amazon");
		a.showFullVersion("com.example.full");
		assertEquals("http://www.amazon.com/gp/mas/dl/android?p=com.example.full", opened(a));

		a = launch("Kurio");
		a.showFullVersion("com.example.full");
		assertEquals("kurio://details/com.example.full", opened(a));

		a = launch("Fuhu");
		a.showFullVersion("com.example.full");
		// get(0) is the first broadcast the application has sent in this test.
		Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals("com.fuhu.fkappzone.SHOWAPP", sent.getAction());
		assertEquals("com.example.full", sent.getStringExtra("id"));

		a = launch("Android");
		a.showFullVersion("com.example.full");
		// On this market with no store app registered, only a toast is shown.
		assertEquals(a.getString(R.string.marketNotFound), ShadowToast.getTextOfLatestToast());

		a = launch("Cisco");
		a.showFullVersion("com.example.full");
		// The last market falls back to its own games listing page.
		assertEquals("http://games.example/cisco/", opened(a));
	}

	@Test
	public void amazonStoreAnswersUnpaid() {
		MarketActivity a = launch("Amazon");
		// Cleared so the assertion below proves the unlock callback ran.
		a.mEntitled = null;
		a.unlock();
		shadowOf(Looper.getMainLooper()).idle();
		// The purchase was asked for, with no dialog, and failed
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(Boolean.FALSE, a.mEntitled);
		// The default is true, so this passes only if false was stored under the key.
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("ContentDB", 0)
				.getBoolean("ContentUnlocked", true));
	}
}
