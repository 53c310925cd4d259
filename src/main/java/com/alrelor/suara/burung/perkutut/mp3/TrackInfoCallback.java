/*
 * Declares a single callback that hands a found TrackInfo, or null, to its caller.
 */
package com.alrelor.suara.burung.perkutut.mp3;

/**
 * Receives a track's details; null when none could be had.
 */
interface TrackInfoCallback {
	void onTrackInfo(TrackInfo info);
}
