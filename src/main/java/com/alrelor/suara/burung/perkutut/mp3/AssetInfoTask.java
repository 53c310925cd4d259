package com.alrelor.suara.burung.perkutut.mp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a sound shipped in the app's assets. The descriptor is closed when done. An
 * asset has no URI of its own, so the listener is given a null location.
 */
public class AssetInfoTask extends TrackInfoLoader<AssetFileDescriptor> {

	public AssetInfoTask(OnMetadataListener listener) {
		super(listener);
	}

	@Override
	String getLocation(AssetFileDescriptor source) {
		return null;
	}

	@Override
	TrackInfo load(AssetFileDescriptor source) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(source.getFileDescriptor(), source.getStartOffset(), source.getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		} finally {
			release(retriever);
			try {
				source.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
