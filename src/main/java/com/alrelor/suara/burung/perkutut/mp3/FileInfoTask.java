/*
 * Supplies TrackInfoLoader's setSource step for a remote URL, handing MediaMetadataRetriever the
 * URL with an empty header map.
 */
package com.alrelor.suara.burung.perkutut.mp3;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Checks that a remote file, given by its URL, can be read.
 */
public class FileInfoTask extends TrackInfoLoader<String> {

	public FileInfoTask(OnMetadataListener listener) {
		super(listener);
	}

	@Override
	void setSource(MediaMetadataRetriever retriever, String source) {
		retriever.setDataSource(source, new HashMap<String, String>());
	}
}
