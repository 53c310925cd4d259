/*
 * Single-method callback that FileInfoTask and MetadataFetchTask take in their constructors and
 * hand on to TrackInfoLoader.
 */
package com.alrelor.suara.burung.perkutut.mp3;

/**
 * Told on the main thread when a track-info lookup ends. location is the URI or path the lookup
 * was given; info is null when nothing could be read.
 */
public interface OnMetadataListener {
	void onNewMetadata(String location, TrackInfo info);
}
