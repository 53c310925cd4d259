/*
 * Turns a millisecond count into an m:ss or h:mm:ss string, building it piece by piece in a
 * StringBuilder.
 */
package com.alrelor.suara.burung.perkutut.mp3;

/**
 * Formats a time in milliseconds as minutes and seconds, with hours only when there are any:
 * 65000 gives "1:05" and 3723000 gives "1:02:03". A negative time counts as 0.
 */
public final class TimeFormatter {

	private TimeFormatter() {
	}

	public static String format(int ms) {
		int seconds = Math.max(ms, 0) / 1000;
		int hours = seconds / 3600;
		// Wraps at 60 because the hours print apart: 3723 s gives 62 % 60 = 2.
		int minutes = (seconds / 60) % 60;
		StringBuilder text = new StringBuilder();
		if (hours > 0) {
			text.append(hours).append(':');
			if (minutes < 10) {
				text.append('0');
			}
		}
		text.append(minutes).append(':');
		if (seconds % 60 < 10) {
			text.append('0');
		}
		return text.append(seconds % 60).toString();
	}
}
