/*
 * Lists the states a playlist load, expand or save can pass through; because the names are stored,
 * renaming a constant leaves earlier stored values unmatched.
 */
package com.alrelor.suara.burung.perkutut.mp3;

/**
 * Where a playlist manager's last LOAD, EXPAND or SAVE stands. The managers store the name in
 * their shared preferences and send it with their ERROR and PLAYLIST_NOT_LOADED broadcasts.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
