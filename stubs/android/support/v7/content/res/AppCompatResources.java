package android.support.v7.content.res;

import android.content.Context;
import android.content.res.ColorStateList;

/**
 * A small stand-in for the Android support library class
 * android.support.v7.content.res.AppCompatResources, built on the framework method
 * android.content.Context.getColorStateList (API 23).
 */
public final class AppCompatResources {

	private AppCompatResources() {
	}

	/**
	 * The color or color state list resource, resolved against the context's theme. Throws
	 * Resources.NotFoundException for an id that names neither.
	 */
	public static ColorStateList getColorStateList(Context context, int resId) {
		// Needs API 23, unlike the library, which also works below it.
		return context.getColorStateList(resId);
	}
}
