/*
 * Static ad hooks that the screens call at app start, when a screen sets up its ad container and
 * when a screen comes back; each one returns at once, so nothing is loaded or shown.
 */
package com.alrelor.suara.burung.perkutut.mp3;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network that the screens call. No ad SDK is part of this build: nothing is
 * fetched, no network is used, and the ad container stays empty.
 */
public final class AdHelper {
	/**
	 * Private, so the class is used only through its static methods.
	 */
	private AdHelper() {
	}

	/**
	 * Called once at app start.
	 */
	public static void initialize() {
	}

	/**
	 * Would fill the screen's ad container; it is left as it is (empty).
	 */
	public static void loadAd(Activity activity, LinearLayout container) {
	}

	/**
	 * Called when a screen comes back; there is nothing to refresh.
	 */
	public static void refresh() {
	}
}
