/*
 * Runs a metadata lookup as an AsyncTask. doInBackground records a String source as the location
 * and calls load, which subclasses may replace or steer through setSource. onPostExecute then
 * passes the location and the result to the listener.
 */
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
	 * Sets the retriever's data source, to check that the source can be read; a lookup with its
	 * own load has none.
	 */
	void setSource(MediaMetadataRetriever retriever, P source) {
	}

	/**
	 * Runs off the main thread. Returns null when the source can't be read, and TrackInfo.empty()
	 * when it can: a file has no stream status to show.
	 */
	TrackInfo load(P source) {
		// Each lookup gets a new retriever, and the finally block releases it whether setSource
		// succeeds or throws.
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			setSource(retriever, source);
			// The base setSource does nothing, so this always returns empty() unless a subclass's
			// setSource throws.
			return TrackInfo.empty();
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
		// Only a String source sets the location; a source of any other type leaves it null for
		// the listener.
		if (sources[0] instanceof String) {
			location = (String) sources[0];
		}
		// Only the first source is looked up, and any further ones are ignored.
		return load(sources[0]);
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onNewMetadata(location, info);
	}
}
