package com.alrelor.suara.burung.perkutut.mp3;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track-info lookups. The lookup runs off the main thread; its result goes to the
 * OnMetadataListener on the main thread, with the location it was looked up for. A cancelled
 * lookup tells nobody.
 */
public abstract class TrackInfoLoader<P> extends AsyncTask<P, Void, TrackInfo> {
	private final OnMetadataListener listener;
	private String location;

	TrackInfoLoader(OnMetadataListener listener) {
		this.listener = listener;
	}

	/**
	 * Runs off the main thread. Returns null when the source can't be read, and
	 * TrackInfo.empty() when it holds nothing to show.
	 */
	abstract TrackInfo load(P source);

	/**
	 * The URI or path handed to the listener with the result.
	 */
	abstract String getLocation(P source);

	@SafeVarargs
	@Override
	protected final TrackInfo doInBackground(P... sources) {
		if (sources == null || sources.length == 0 || sources[0] == null) {
			return null;
		}
		location = getLocation(sources[0]);
		return load(sources[0]);
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		if (listener != null) {
			listener.onNewMetadata(location, info);
		}
	}

	/**
	 * Reads the artist, album and year tags from a retriever whose data source is set. A source
	 * with none of them gives TrackInfo.empty().
	 */
	static TrackInfo readTags(MediaMetadataRetriever retriever) {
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
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
