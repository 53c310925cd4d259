package android.support.multidex;

import android.content.Context;

/**
 * A small stand-in for the Android support library class android.support.multidex.MultiDex. Since
 * API 21 the framework's runtime (ART) loads every dex file of the app itself, so, as the library
 * does on such a runtime, install has nothing to do.
 */
public final class MultiDex {

	private MultiDex() {
	}

	/**
	 * Does nothing below API 21 too, where the library loads the extra dex files.
	 */
	public static void install(Context context) {
	}
}
