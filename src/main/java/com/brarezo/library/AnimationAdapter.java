package com.brarezo.library;

import android.view.animation.Animation;

/**
 * An AnimationListener with empty methods, so callers override only the ones they need.
 */
public abstract class AnimationAdapter implements Animation.AnimationListener {
	public void onAnimationStart(Animation animation) {
	}

	public void onAnimationEnd(Animation animation) {
	}

	public void onAnimationRepeat(Animation animation) {
	}
}
