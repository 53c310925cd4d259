/*
 * Turns the stored stream type preference into a StreamType through one static lookup; the class
 * has no instances.
 */
package com.alrelor.suara.burung.perkutut.mp3;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The user's playback choices, read from the app's default shared preferences.
 */
public final class PodcastPreferences {
	private static final String STREAM_TYPE = "stream_type";

	private PodcastPreferences() {
	}

	/**
	 * STREAM unless the preference names another StreamType.
	 */
	public static StreamType getStreamType(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// valueOf throws IllegalArgumentException when the stored string is not exactly a constant
		// name, for example a lower-case value.
		return StreamType.valueOf(prefs.getString(STREAM_TYPE, StreamType.STREAM.name()));
	}
}
