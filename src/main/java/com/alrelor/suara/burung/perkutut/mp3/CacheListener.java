/*
 * Callback interface that receives an entry's source uri together with its new cache state.
 */
package com.alrelor.suara.burung.perkutut.mp3;

/**
 * Told by a CacheSession whenever the cache state of an entry changes.
 */
public interface CacheListener {
	void onStatusChanged(String srcUri, CacheItem.CacheState status);
}
