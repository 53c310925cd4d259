/*
 * Two delivery modes; PodcastPreferences maps the stored preference string onto these constant
 * names.
 */
package com.alrelor.suara.burung.perkutut.mp3;

/**
 * How remote tracks reach the player: streamed while they play, or downloaded first.
 */
public enum StreamType {
	STREAM,
	DOWNLOAD
}
