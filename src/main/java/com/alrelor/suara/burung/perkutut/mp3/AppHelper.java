/*
 * Looks up the app's display name for share texts. It prefers the manifest label resource, falls
 * back to R.string.app_name, and loads the label itself when an id is not a string.
 */
package com.alrelor.suara.burung.perkutut.mp3;

import android.content.Context;
import android.content.res.Resources;

/**
 * The app's name, as the share texts use it.
 */
public final class AppHelper {
	private AppHelper() {
	}

	/**
	 * The string id of the app's label, R.string.app_name when the label is not a resource.
	 */
	public static int getAppNameId(Context context) {
		int labelId = context.getApplicationInfo().labelRes;
		// labelRes is 0 when the manifest gives the label as a literal rather than a resource.
		return labelId != 0 ? labelId : R.string.app_name;
	}

	/**
	 * The string of the given id; the app's label when the id is not a string (such as -1).
	 */
	public static String getAppName(Context context, int nameId) {
		try {
			return context.getString(nameId);
		} catch (Resources.NotFoundException e) {
			// loadLabel returns the label whether it is a resource or a literal.
			return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
		}
	}
}
