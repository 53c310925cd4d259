/*
 * Declares the cache operations as methods keyed by a source uri: readers for an entry's snapshot,
 * state, path, source and cached flag, and writers for its progress, state, path and flag. It also
 * offers the cache directory, path creation and a setListener hook for a CacheListener.
 */
package com.alrelor.suara.burung.perkutut.mp3;

/**
 * The operations on the audio cache: one entry per source uri, holding its cache state, the path
 * of its cached file, a stored playback position and a flag that tells whether the file is cached.
 */
public interface CacheSession {
	CacheItem getItem(String srcUri);

	String getCacheDirectory();

	void setListener(CacheListener listener);

	void setItemProgress(String srcUri, int progress);

	void setItemStatusAndProgress(String srcUri, int progress, CacheItem.CacheState state);

	void setItemStatus(String srcUri, CacheItem.CacheState status);

	void setItemPath(String srcUri, String path);

	void setItemFlag(String srcUri, boolean flag);

	boolean hasItem(String srcUri);

	boolean isCached(String srcUri);

	CacheItem.CacheState getItemStatus(String srcUri);

	String getItemPath(String srcUri);

	String getItemSource(String srcUri);

	String createItemPath(String srcUri);
}
