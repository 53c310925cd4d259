/*
 * Lets TrackInfoLoader point a MediaMetadataRetriever at a sound in the app's assets, passing the
 * listener straight to the superclass.
 */
package com.alrelor.suara.burung.perkutut.mp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Checks that a sound shipped in the app's assets can be read. The descriptor is closed once
 * the retriever has it.
 */
public class AssetInfoTask extends TrackInfoLoader<AssetFileDescriptor> {

	public AssetInfoTask(OnMetadataListener listener) {
		super(listener);
	}

	@Override
	void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor source) {
		try {
			// The offset and length are needed because an asset may sit inside a larger file at an
			// offset.
			retriever.setDataSource(source.getFileDescriptor(), source.getStartOffset(), source.getLength());
		} finally {
			try {
				// Closed in finally, so the descriptor is released even when setDataSource throws;
				// a failed close is only logged.
				source.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
