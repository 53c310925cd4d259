/*
 * Reads the installed package's version name for the About screen.
 */
package com.alrelor.suara.burung.perkutut.mp3;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Facts about the installed app, as the About screen shows them.
 */
public final class AppUtils {
	private AppUtils() {
	}

	/**
	 * The package's versionName, or "" when the package manager does not know it.
	 */
	public static String getAppVersionNumber(Context context) {
		try {
			String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			// versionName is null when the manifest sets none; returning "" spares callers a null
			// check.
			return versionName != null ? versionName : "";
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
