/*
 * Persists a map for AudioCacheLoader. save opens the file in MODE_PRIVATE, which replaces any
 * older content, writes the map with AudioCacheMap.write and closes the file. The FILENAME in the
 * reply lets a receiver match the reply to its request.
 */
package com.alrelor.suara.burung.perkutut.mp3;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Started service that writes an AudioCacheMap (extra AUDIO_CACHE) to a file of the app's files
 * (extra FILENAME). The file is small, and the requests are handled as they arrive, so a save and
 * a later load of the same file, both started from the main thread, always run in that order.
 * Each request gets exactly one reply carrying its FILENAME: SAVED or ERROR.
 */
public class AudioCacheSaver extends Service {
	private static final String EXTRA = "com.alrelor.suara.burung.perkutut.mp3.extra.";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String filename = intent.getStringExtra(EXTRA + "FILENAME");
			AudioCacheMap cache = intent.getParcelableExtra(EXTRA + "AUDIO_CACHE");
			Intent reply = new Intent("com.alrelor.suara.burung.perkutut.mp3.AudioCacheSaver.broadcast."
					+ (save(filename, cache) ? "SAVED" : "ERROR"));
			reply.addCategory(Intent.CATEGORY_DEFAULT);
			reply.putExtra(EXTRA + "FILENAME", filename);
			reply.setPackage(getPackageName());
			sendBroadcast(reply);
		}
		// As in AudioCacheLoader, stopping by startId keeps a request that arrived meanwhile
		// alive.
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	private boolean save(String filename, AudioCacheMap cache) {
		// A missing file name or a missing map fails without touching any file.
		if (filename == null || filename.length() == 0 || cache == null) {
			return false;
		}
		try {
			// openFileOutput truncates an existing file, so the file always holds only the latest
			// map.
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
			try {
				cache.write(out);
			} finally {
				// Closing flushes the buffer; a failure there reaches the IOException handler and
				// gives ERROR.
				out.close();
			}
			// true only once the close has succeeded, so SAVED means every byte was written.
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
