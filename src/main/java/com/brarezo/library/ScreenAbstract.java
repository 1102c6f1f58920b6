package com.brarezo.library;

/**
 * Base screen: keeps the parent switcher, the navigation listener and an optional popup that is
 * loaded along with the screen and drawn over it while shown.
 */
public abstract class ScreenAbstract implements Screen {
	protected final ScreenSwitcher mParent;
	protected NavigationListener mListener;
	protected Screen mPopup;
	protected boolean mShowPopup;

	public ScreenAbstract(ScreenSwitcher parent) {
		mParent = parent;
	}

	public void setListener(NavigationListener listener) {
		mListener = listener;
	}

	public void setPopup(Screen popup) {
		mPopup = popup;
	}

	public void showPopup() {
		mShowPopup = true;
	}

	public void hidePopup() {
		mShowPopup = false;
	}

	public void load() {
		if (mPopup != null)
			mPopup.load();
	}

	public void unload() {
		if (mPopup != null)
			mPopup.unload();
	}

	public boolean back() {
		return mListener == null || mListener.onBack();
	}
}
