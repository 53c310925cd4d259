/*
 * A plain result holder with public fields that a lookup fills, plus one shared sentinel that
 * empty() returns.
 */
package com.alrelor.suara.burung.perkutut.mp3;

/**
 * What a track-info lookup found: a live stream's status (from the stream server's status page)
 * and its current song title. empty() is the one shared instance meaning "nothing found", the
 * result for a file; the screens compare with it by identity.
 */
public class TrackInfo {
	/**
	 * One object serves every empty() call, so a write to its public fields would show wherever
	 * empty() is used.
	 */
	private static final TrackInfo EMPTY = new TrackInfo();
	/**
	 * 1 when the stream server reports its source as up, 0 otherwise.
	 */
	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	/**
	 * In kbit/s.
	 */
	public int bitrate;
	public String artist = "";
	public String album = "";
	public String year = "";
	/**
	 * Package-private: only code in this package can set it, and other code reads it through
	 * getSongTitle.
	 */
	String songTitle = "";

	public static TrackInfo empty() {
		return EMPTY;
	}

	/**
	 * Empty when no song title is known.
	 */
	public String getSongTitle() {
		return songTitle;
	}
}
