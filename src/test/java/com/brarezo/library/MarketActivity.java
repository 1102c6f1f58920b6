package com.brarezo.library;

import android.graphics.Color;
import android.os.Bundle;

/** A game built on the engine for the market in sMarket, on the default curtain layout. */
public class MarketActivity extends MyFirstActivity {
	static String sMarket = "Android";
	Boolean mEntitled;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		mMarket = Market.valueOf(sMarket);
		super.onCreate(savedInstanceState);
		mSwitcher.mScreens = new Screen[] { new ColorScreen(Color.RED), new ColorScreen(Color.GREEN) };
	}

	@Override
	protected void onContentUnlocked(boolean entitled) {
		mEntitled = entitled;
	}
}
