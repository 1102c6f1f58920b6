package com.brarezo.library;

/**
 * Receives a screen's button presses and its back key.
 */
public interface NavigationListener {
	void onButtonPressed(int id);

	/** Returns true to let the activity handle the back key itself. */
	boolean onBack();
}
