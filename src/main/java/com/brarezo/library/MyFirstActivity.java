/*
 * Hosts a game's main screen: it inflates a layout holding a ScreenSwitcher, a WebView and a
 * "more" panel, and wires store links, a parental gate and in-app unlocking around them. onCreate
 * picks a billing helper from mMarket and the inappunlock flag. onStart reports the current
 * entitlement through onContentUnlocked and starts that helper; onStop and onDestroy stop and
 * destroy it. The mMarket field steers each store-specific branch: which intent or URL opens the
 * full version or the games catalogue, and whether a purchase first goes through the parental
 * question. Sound is muted on pause and unmuted on resume only when the keyguard is not locking
 * input.
 */
package com.brarezo.library;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.brarezo.library.billing.AmazonInAppUnlock;
import com.brarezo.library.billing.GoogleInAppUnlock;
import com.brarezo.library.billing.InAppUnlock;
import com.brarezo.library.billing.NullInAppUnlock;

import java.util.List;
import java.util.Locale;

public class MyFirstActivity extends Activity {
	/**
	 * Dialog ids passed to showDialog; onCreateDialog switches on them and returns null for any
	 * other id.
	 */
	private static final int DIALOG_CANNOT_CONNECT_ID = 1;
	private static final int PARENTAL_CONTROL = 3;
	/**
	 * Product id sent to requestPurchase unless a subclass replaces mProductID.
	 */
	private static final String DEFAULT_PRODUCTID = "lvlunlock";

	protected enum Market {
		None, Android, Amazon, Fuhu, Cisco, Blackberry, Samsung, Kurio
	}

	/**
	 * Created once in onCreate and never null afterwards, so the lifecycle methods call it without
	 * checks.
	 */
	private InAppUnlock mInApp;

	/**
	 * Re-runs onResume when the user dismisses the keyguard, so muted sound can come back once
	 * input is no longer restricted.
	 */
	private BroadcastReceiver mUnlockedReceiver;

	protected ScreenSwitcher mSwitcher;

	protected String mProductID = DEFAULT_PRODUCTID;
	/**
	 * Read while onCreate runs, so a subclass must set it before calling onCreate for the billing
	 * helper choice to follow it.
	 */
	protected Market mMarket = Market.Android;

	private WebView mWebView;
	private ProgressBar mLoading;
	/**
	 * Created on the thread that runs onCreate, so the messages sent by hideMoreGames and
	 * showMoreGames change views on that thread.
	 */
	private Handler mMoreHandler;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		onCreate(savedInstanceState, R.layout.main_curtain);
	}

	/**
	 * The overloads default the layout to main_curtain and inappunlock to true, and all end in the
	 * three-argument version.
	 */
	public void onCreate(Bundle savedInstanceState,
			int layout) {
		onCreate(savedInstanceState, layout, true);
	}

	public void onCreate(Bundle savedInstanceState,
			boolean inappunlock) {
		onCreate(savedInstanceState, R.layout.main_curtain, inappunlock);
	}

	public void onCreate(Bundle savedInstanceState,
			int layout, boolean inappunlock) {
		super.onCreate(savedInstanceState);
		setContentView(layout);

		// Registered in onStart and unregistered in onStop, so it only fires while the activity is
		// visible.
		mUnlockedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onResume();
			}
		};

		SoundManager.init(this);

		mSwitcher = findViewById(R.id.switcher);
		mWebView = findViewById(R.id.web);
		mLoading = findViewById(R.id.loading);

		WebViewClient cl = new WebViewClient() {
			/**
			 * Check if the URL is an Android Market URL and load it with an
			 * intent; otherwise load it in the web view
			 */
			@Override
			public boolean shouldOverrideUrlLoading(WebView view,
					String url) {
				// Returning true stops the WebView from loading the URL itself; any host other
				// than the market page returns false and loads normally.
				boolean retval = false;
				Uri uri = Uri.parse(url);
				if ("market.android.com".equals(uri.getHost())) {
					String app = uri.getQueryParameter("id");
					// For this market the app is shown through a broadcast, with no check that
					// anything receives it.
					if (mMarket == Market.Fuhu) {
						Intent i = new Intent("com.fuhu.fkappzone.SHOWAPP")
								.putExtra("id", app);
						sendBroadcast(i);
					} else {
						Intent i = new Intent(Intent.ACTION_VIEW)
								.setData(Uri.parse("market://details?id=" + app));
						PackageManager pm = getPackageManager();
						// MATCH_DEFAULT_ONLY keeps only activities that can take the implicit VIEW
						// intent; an empty list means no store app is installed, and a toast is
						// shown instead of letting startActivity fail.
						List<ResolveInfo> l = pm.queryIntentActivities(i,
								PackageManager.MATCH_DEFAULT_ONLY);
						if (l.size() > 0) {
							if (mMarket == Market.Blackberry) {
								Toast.makeText(MyFirstActivity.this,
										R.string.launchAppWorld,
										Toast.LENGTH_SHORT).show();
							}
							startActivity(i);
						} else {
							Toast.makeText(MyFirstActivity.this,
									R.string.marketNotFound,
									Toast.LENGTH_SHORT).show();
						}
					}
					retval = true;
				}
				return retval;
			}

			/**
			 * When a page starts to load, display the progress bar
			 */
			@Override
			public void onPageStarted(WebView view, String url,
					Bitmap favicon) {
				// The bar stays visible until onPageFinished hides it again.
				mLoading.setVisibility(View.VISIBLE);
			}

			/**
			 * When a page has finished loading, hide the progress bar
			 */
			@Override
			public void onPageFinished(WebView view, String url) {
				mLoading.setVisibility(View.INVISIBLE);
			}
		};

		// Settings are applied before the client is attached and before any page is loaded.
		setupWebView();
		mWebView.setWebViewClient(cl);

		mMoreHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// The bundle key "viz" holds a View visibility constant; only VISIBLE also loads
				// the catalogue page, and GONE just hides the panel while the loaded page stays in
				// the WebView.
				int viz = msg.getData().getInt("viz");
				if (viz == View.VISIBLE) {
					if (mMarket == Market.Fuhu) {
						mWebView.loadUrl("http://games.example/fuhu/");
					} else {
						mWebView.loadUrl("http://games.example/android/");
					}
				}
				findViewById(R.id.more).setVisibility(viz);
			}
		};

		// Connect to the Android Market service for in-app purchasing
		if (mMarket == Market.Android && inappunlock) {
			// Both store-backed helpers forward each entitlement change to onContentUnlocked after
			// their own handling; NullInAppUnlock is used when the market has no helper or
			// unlocking was turned off.
			mInApp = new GoogleInAppUnlock(this) {
				protected void onEntitlementChanged(boolean entitled) {
					super.onEntitlementChanged(entitled);
					onContentUnlocked(entitled);
				}
			};
		} else if (mMarket == Market.Amazon && inappunlock) {
			mInApp = new AmazonInAppUnlock(this) {
				protected void onEntitlementChanged(boolean entitled) {
					super.onEntitlementChanged(entitled);
					onContentUnlocked(entitled);
				}
			};
		} else {
			mInApp = new NullInAppUnlock(this);
		}
	}

	/**
	 * Called from onStart with the current entitlement and again from the billing helpers whenever
	 * it changes, so an override may run several times and must be idempotent.
	 */
	protected void onContentUnlocked(boolean entitled) {
		// OVERRIDE ME
	}

	@TargetApi(Build.VERSION_CODES.ECLAIR_MR1)
	private void setupWebView() {
		WebSettings settings = mWebView.getSettings();
		settings.setBuiltInZoomControls(true);
		// The reflection lookup throws NoSuchMethodException when the running platform lacks the
		// method, so setLoadWithOverviewMode is only called where it exists.
		try {
			WebSettings.class.getMethod("setLoadWithOverviewMode", boolean.class);
			settings.setLoadWithOverviewMode(true);
		} catch (NoSuchMethodException e) {
			Log.w("WebView", "Does not support setLoadWithOverviewMode (API Level < 7");
		}
		settings.setUseWideViewPort(true);
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retval = true;

		// While a screen transition runs, keys are not handled and super.onKeyDown is skipped.
		if (mSwitcher.isAnimating()) {
			retval = false;
		} else {
			// Handle back key
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getRepeatCount() == 0) {
				Screen sc = mSwitcher.getCurrentScreen();
				// An open "more" panel takes the back key first and consumes it.
				if (findViewById(R.id.more).getVisibility() == View.VISIBLE) {
					hideMoreGames();
					return retval;
				} else if (!sc.back()) {
					return retval;
				}

			}

			retval = super.onKeyDown(keyCode, event);
		}
		return retval;
	}

	@Override
	protected void onStart() {
		// ACTION_USER_PRESENT is broadcast after the keyguard is dismissed, which is when
		// onResume's unlock check can first succeed.
		registerReceiver(mUnlockedReceiver, new IntentFilter(
				Intent.ACTION_USER_PRESENT));
		super.onStart();

		// Reports the last known entitlement at once, before the helper starts and may report a
		// newer value.
		onContentUnlocked(mInApp.isEntitled());

		mInApp.start();
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(mUnlockedReceiver);

		mInApp.stop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pausing always mutes, and onResume decides whether to unmute.
		SoundManager.mute();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (SoundManager.isMuted()) {
			KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
			// While the keyguard restricts input, sound stays muted; the receiver calls onResume
			// again after unlock.
			boolean isLocked = km.inKeyguardRestrictedInputMode();
			if (!isLocked) {
				SoundManager.unmute();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Released before the music stops and the switcher's thread and bitmaps are freed.
		mInApp.destroy();

		SoundManager.stopMusic();
		mSwitcher.release();
	}

	protected void hideMoreGames() {
		// Only the two markets that can show the in-app panel post a message; for the others the
		// method does nothing.
		if (mMarket == Market.Fuhu || mMarket == Market.Blackberry) {
			Message msg = mMoreHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("viz", View.GONE);
			msg.setData(b);
			mMoreHandler.sendMessage(msg);
		}
	}

	/**
	 * One market shows the catalogue inside the WebView panel; every other market opens a
	 * per-market catalogue URL in an external viewer, with the default URL for any market not
	 * listed.
	 */
	protected void showMoreGames() {
		if (mMarket == Market.Fuhu) {
			Message msg = mMoreHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("viz", View.VISIBLE);
			msg.setData(b);
			mMoreHandler.sendMessage(msg);
		} else {
			Uri uri;
			if (mMarket == Market.Amazon) {
				uri = Uri.parse("http://games.example/amazon/");
			} else if (mMarket == Market.Cisco) {
				uri = Uri.parse("http://games.example/cisco/");
			} else if (mMarket == Market.Blackberry) {
				uri = Uri.parse("http://games.example/blackberry/");
			} else {
				uri = Uri.parse("http://games.example/android/");
			}
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}
	}

	protected void showFullVersion(String fullapp) {
		if (mMarket == Market.Fuhu) {
			Intent i = new Intent("com.fuhu.fkappzone.SHOWAPP").putExtra("id",
					fullapp);
			sendBroadcast(i);
		} else if (mMarket == Market.Amazon) {
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://www.amazon.com/gp/mas/dl/android?p="
							+ fullapp)));
		} else if (mMarket == Market.Kurio) {
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("kurio://details/" + fullapp)));
		} else if (mMarket == Market.Android || mMarket == Market.Blackberry) {
			Intent i = new Intent(Intent.ACTION_VIEW)
					.setData(Uri.parse("market://details?id=" + fullapp));
			PackageManager pm = getPackageManager();
			List<ResolveInfo> l = pm.queryIntentActivities(i,
					PackageManager.MATCH_DEFAULT_ONLY);
			if (l.size() > 0) {
				startActivity(i);
			} else {
				Toast.makeText(this, R.string.marketNotFound,
						Toast.LENGTH_SHORT).show();
			}
		} else {
			showMoreGames();
		}
	}

	protected void unlock() {
		try {
			// For the default market the parental question must be answered before the purchase
			// request, and the other markets request at once.
			if (mInApp.isPurchaseSupported()) {
				if (mMarket == Market.Android) {
					showDialog(PARENTAL_CONTROL);
				} else {
					mInApp.requestPurchase(mProductID);
				}
			} else {
				showDialog(DIALOG_CANNOT_CONNECT_ID);
			}
		} catch (Throwable e) {
			showDialog(DIALOG_CANNOT_CONNECT_ID);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		switch (id) {
		case DIALOG_CANNOT_CONNECT_ID:
			// Locale placeholders in the help URL are replaced before parsing; the Learn more
			// button opens that URI.
			String helpUrl = replaceLanguageAndRegion(getString(R.string.help_url));
			final Uri helpUri = Uri.parse(helpUrl);
			builder.setTitle(R.string.cannot_connect_title)
					.setIcon(android.R.drawable.stat_sys_warning)
					.setMessage(R.string.cannot_connect_message)
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok, null)
					.setNegativeButton(R.string.learn_more,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent(
											Intent.ACTION_VIEW, helpUri);
									startActivity(intent);
								}
							});
			dialog = builder.create();
			break;

		case PARENTAL_CONTROL:
			// Number-only input, because the answer is compared as a string to the localized
			// answer.
			final EditText input = new EditText(this);
			input.setInputType(InputType.TYPE_CLASS_NUMBER);

			// Retrieve the answer to the parental control question from the
			// current locale
			final String answer = getResources().getText(
					R.string.parental_control_answer).toString();

			builder.setTitle(R.string.parental_control)
					.setIcon(android.R.drawable.stat_sys_warning)
					.setMessage(R.string.parental_control_question)
					.setView(input)
					.setCancelable(true)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								// The comparison is exact and case-sensitive, so any extra space
								// or different digit makes it a wrong answer.
								public void onClick(DialogInterface dialog,
										int which) {
									// Compare the answer from the user to the
									// answer in the current locale
									if (input.getText().toString()
											.equals(answer)) {
										mInApp.requestPurchase(mProductID);
									} else {
										Toast.makeText(
												MyFirstActivity.this,
												R.string.parental_control_wrong,
												Toast.LENGTH_SHORT).show();
									}
								}
							}).setNegativeButton(android.R.string.cancel, null);
			dialog = builder.create();
			break;
		}
		return dialog;
	}

	private String replaceLanguageAndRegion(String str) {
		// Substitute language and country if application requested it
		if (str.contains("%lang%") || str.contains("%region%")) {
			Locale locale = Locale.getDefault();
			str = str.replace("%lang%", locale.getLanguage().toLowerCase());
			str = str.replace("%region%", locale.getCountry().toLowerCase());
		}
		return str;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only GoogleInAppUnlock gets activity results; the other helpers are not called here.
		super.onActivityResult(requestCode, resultCode, data);

		// Pass on the activity result to the helper for handling
		if (mInApp instanceof GoogleInAppUnlock)
			((GoogleInAppUnlock) mInApp).handleActivityResult(requestCode,
					resultCode, data);
	}
}
