package android.support.v4.content;

import android.content.Context;

/**
 * A small stand-in for the Android support library class android.support.v4.content.ContextCompat,
 * built on the framework class android.content.Context.
 */
public class ContextCompat {

	protected ContextCompat() {
	}

	/**
	 * PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED.
	 */
	public static int checkSelfPermission(Context context, String permission) {
		// Needs API 23; the library works on older runtimes too.
		return context.checkSelfPermission(permission);
	}
}
