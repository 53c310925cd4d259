package com.alrelor.suara.burung.perkutut.mp3;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/**
 * Reads the tags of a file, given as a path, a file: URI or a remote http(s) URL.
 */
public class FileInfoTask extends TrackInfoLoader<String> {

	public FileInfoTask(OnMetadataListener listener) {
		super(listener);
	}

	@Override
	String getLocation(String source) {
		return source;
	}

	@Override
	TrackInfo load(String source) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			String scheme = Uri.parse(source).getScheme();
			if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
				retriever.setDataSource(source, new HashMap<String, String>());
			} else if ("file".equalsIgnoreCase(scheme)) {
				retriever.setDataSource(Uri.parse(source).getPath());
			} else {
				retriever.setDataSource(source);
			}
			return readTags(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		} finally {
			release(retriever);
		}
	}
}
