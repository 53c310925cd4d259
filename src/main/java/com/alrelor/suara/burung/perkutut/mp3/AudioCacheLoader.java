/*
 * Turns each load request into exactly one broadcast. onStartCommand reads FILENAME, load parses
 * the file with AudioCacheMap.read, and the reply is limited to this package. The work runs inside
 * onStartCommand, and each request stops the service by its own start id.
 */
package com.alrelor.suara.burung.perkutut.mp3;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Started service that reads an AudioCacheMap from a file of the app's files (extra FILENAME), as
 * each request arrives (see AudioCacheSaver). Each request gets exactly one reply carrying its
 * FILENAME: LOADED with the map as AUDIO_CACHE (a new empty map while the file does not exist
 * yet), or ERROR.
 */
public class AudioCacheLoader extends Service {
	/**
	 * The same prefix names the extras of AudioCacheSaver, so both services and their callers
	 * share the FILENAME and AUDIO_CACHE keys.
	 */
	private static final String EXTRA = "com.alrelor.suara.burung.perkutut.mp3.extra.";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String filename = intent.getStringExtra(EXTRA + "FILENAME");
			AudioCacheMap cache = load(filename);
			Intent reply = new Intent("com.alrelor.suara.burung.perkutut.mp3.AudioCacheLoader.broadcast."
					+ (cache != null ? "LOADED" : "ERROR"));
			reply.addCategory(Intent.CATEGORY_DEFAULT);
			reply.putExtra(EXTRA + "FILENAME", filename);
			if (cache != null) {
				reply.putExtra(EXTRA + "AUDIO_CACHE", cache);
			}
			// setPackage keeps the reply within this app's own receivers.
			reply.setPackage(getPackageName());
			sendBroadcast(reply);
		}
		// stopSelf(startId) stops the service only if no later request has started it since, so a
		// request that arrives meanwhile is still handled.
		stopSelf(startId);
		// If the process is killed, the service is not restarted and no request is redelivered.
		return START_NOT_STICKY;
	}

	private AudioCacheMap load(String filename) {
		// A null or empty FILENAME produces an ERROR reply.
		if (filename == null || filename.length() == 0) {
			return null;
		}
		try {
			// A missing file is not an error: it is the state before the first save, so it loads
			// as an empty map.
			if (!getFileStreamPath(filename).exists()) {
				return new AudioCacheMap();
			}
			DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
			try {
				return AudioCacheMap.read(in);
			} finally {
				// Closed in finally, so the stream is released even when read throws.
				in.close();
			}
		} catch (IOException | IllegalArgumentException e) {
			return null;
		}
	}
}
