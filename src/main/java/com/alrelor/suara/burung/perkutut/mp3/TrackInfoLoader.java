package com.alrelor.suara.burung.perkutut.mp3;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track-info lookups. The lookup runs off the main thread; its result goes to the
 * OnMetadataListener on the main thread, with the location it was looked up for (null for an
 * asset). A cancelled lookup tells nobody.
 */
public abstract class TrackInfoLoader<P> extends AsyncTask<P, Void, TrackInfo> {
	private final OnMetadataListener listener;
	private String location;

	TrackInfoLoader(OnMetadataListener listener) {
		this.listener = listener;
	}

	/**
	 * Sets the retriever's data source for the tag lookups; a lookup with its own load has none.
	 */
	void setSource(MediaMetadataRetriever retriever, P source) {
	}

	/**
	 * Runs off the main thread. Returns null when the source can't be read, and
	 * TrackInfo.empty() when it holds none of the artist, album and year tags.
	 */
	TrackInfo load(P source) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			setSource(retriever, source);
			String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			if (artist == null) {
				artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
			}
			String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			if (artist == null && album == null && year == null) {
				return TrackInfo.empty();
			}
			TrackInfo info = new TrackInfo();
			info.artist = artist != null ? artist : "";
			info.album = album != null ? album : "";
			info.year = year != null ? year : "";
			return info;
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@SafeVarargs
	@Override
	protected final TrackInfo doInBackground(P... sources) {
		if (sources[0] instanceof String) {
			location = (String) sources[0];
		}
		return load(sources[0]);
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onNewMetadata(location, info);
	}
}
