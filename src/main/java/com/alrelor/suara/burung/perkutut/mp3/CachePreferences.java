/*
 * Exposes three boolean switches as static getters over fixed keys, each answering true until
 * false is stored under its key. The private constructor keeps the class from being instantiated.
 */
package com.alrelor.suara.burung.perkutut.mp3;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The audio cache settings, read from the app's default shared preferences.
 */
public final class CachePreferences {
	/**
	 * Whether tracks may be downloaded into the cache (and cached files deleted).
	 */
	private static final String KEY_DOWNLOAD_ALLOWED = "audio_cache_download_allowed";
	/**
	 * Whether a cached entry stays marked cached while its file exists. When off, the screens
	 * unmark every cached entry.
	 */
	private static final String KEY_CHECK_ENABLED = "audio_cache_check_enabled";
	/**
	 * Whether the screens restart downloads that are still queued.
	 */
	private static final String KEY_UPDATE_ENABLED = "audio_cache_update_enabled";

	private CachePreferences() {
	}

	/**
	 * Looked up on every call, so each getter sees the value stored most recently. It relies on
	 * AndromoApplication.getAppContext to supply the context.
	 */
	private static SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(AndromoApplication.getAppContext());
	}

	public static boolean isDownloadAllowed() {
		return getPreferences().getBoolean(KEY_DOWNLOAD_ALLOWED, true);
	}

	public static boolean isCheckEnabled() {
		return getPreferences().getBoolean(KEY_CHECK_ENABLED, true);
	}

	public static boolean isUpdateEnabled() {
		return getPreferences().getBoolean(KEY_UPDATE_ENABLED, true);
	}
}
