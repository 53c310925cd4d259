/*
 * Holds one audio cache entry: its source uri, cached file path, progress, cached flag and
 * CacheState, with a null source stored as the empty string.
 */
package com.alrelor.suara.burung.perkutut.mp3;

/**
 * One entry of the audio cache. The fields are public so that the screens can read a snapshot
 * returned by CacheSession.getItem.
 */
public class CacheItem {
	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
	}

	public String source = "";
	public String path = "";
	public int progress;
	/**
	 * True once the file has been downloaded into the cache, false again when it is deleted.
	 */
	public boolean cached;
	public CacheState state = CacheState.NONE;

	public CacheItem(String source) {
		this.source = source != null ? source : "";
	}

	/**
	 * Copies field by field. Every field is a String, number, flag or enum, so later changes to
	 * the original do not reach the copy.
	 */
	CacheItem(CacheItem other) {
		source = other.source;
		path = other.path;
		progress = other.progress;
		cached = other.cached;
		state = other.state;
	}

	/**
	 * A new entry that stands for an uri the cache does not know.
	 */
	public static CacheItem empty() {
		return new CacheItem("");
	}
}
