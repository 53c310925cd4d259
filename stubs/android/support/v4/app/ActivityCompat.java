package android.support.v4.app;

import android.app.Activity;
import android.support.v4.content.ContextCompat;

/**
 * A small stand-in for the Android support library class android.support.v4.app.ActivityCompat,
 * built on the framework class android.app.Activity (runtime permissions, API 23).
 */
public class ActivityCompat extends ContextCompat {

	protected ActivityCompat() {
	}

	public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
		// Calls API 23 methods directly, unlike the library, which also handles older runtimes.
		return activity.shouldShowRequestPermissionRationale(permission);
	}

	/**
	 * The answer comes to the activity's onRequestPermissionsResult.
	 */
	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		activity.requestPermissions(permissions, requestCode);
	}
}
