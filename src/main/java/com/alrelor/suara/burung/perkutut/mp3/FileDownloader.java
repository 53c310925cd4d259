/*
 * Runs download requests one at a time on a single-thread executor, while onStartCommand and every
 * reply run on the main thread. Each request is counted in pending and its uri recorded in
 * requested, and a cancel only marks a uri found there. The worker checks the cancelled set before
 * and during the copy, and writes into a .part file that it renames on success. Every final reply
 * is posted back to the main thread, where it clears the uri's marks, broadcasts and stops the
 * service once pending reaches zero.
 */
package com.alrelor.suara.burung.perkutut.mp3;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Started service that downloads one file per request, in order, on a worker thread. A request has
 * no action; the CANCEL action stops the download of its FROM_URI, whether it runs or waits. Each
 * request is answered by broadcasts: DOWNLOADING when the transfer starts, then one of DOWNLOADED,
 * CANCELLED or ERROR. The service stops itself when no request is left.
 */
public class FileDownloader extends Service {
	static final String ACTION_CANCEL = "com.alrelor.suara.burung.perkutut.mp3.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.alrelor.suara.burung.perkutut.mp3.FileDownloader.broadcast.";
	private static final String EXTRA = "com.alrelor.suara.burung.perkutut.mp3.extra.";

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Synchronized because the worker thread reads these sets while the main thread adds to and
	 * removes from them.
	 */
	private final Set<String> requested = Collections.synchronizedSet(new HashSet<String>());
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());
	private ExecutorService executor;
	/**
	 * Requests not yet answered. Changed on the main thread only.
	 */
	private int pending;
	/**
	 * The newest start id. stopSelf(lastStartId) stops the service only if no later start has
	 * arrived since.
	 */
	private int lastStartId;

	@Override
	public void onCreate() {
		super.onCreate();
		executor = Executors.newSingleThreadExecutor();
	}

	@Override
	public void onDestroy() {
		executor.shutdownNow();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		lastStartId = startId;
		String fromUri = intent != null ? intent.getStringExtra(EXTRA + "FROM_URI") : null;
		// A download request needs no action and a FROM_URI extra. Any other intent that is not a
		// matching cancel is ignored, but it still reaches the stop check below.
		if (intent != null && intent.getAction() == null && fromUri != null) {
			pending++;
			requested.add(fromUri);
			executor.execute(new Runnable() {
				@Override
				public void run() {
					download(intent);
				}
			});
		} else if (intent != null && ACTION_CANCEL.equals(intent.getAction()) && fromUri != null && requested.contains(fromUri)) {
			// Marking only uris that have a request in flight keeps a stray cancel from cancelling
			// a later request for the same uri.
			cancelled.add(fromUri);
		}
		// With nothing pending, as after a lone cancel or an ignored intent, the service stops
		// right away.
		if (pending == 0) {
			stopSelf(lastStartId);
		}
		return START_NOT_STICKY;
	}

	final void download(Intent request) {
		String fromUri = request.getStringExtra(EXTRA + "FROM_URI");
		String toPath = request.getStringExtra(EXTRA + "TO_PATH");
		String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
		ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
		Intent reply;
		// A request cancelled while it waited gets CANCELLED with no DOWNLOADING broadcast before
		// it.
		if (cancelled.contains(fromUri)) {
			reply = reply("CANCELLED", fromUri);
		} else {
			reply(reply("DOWNLOADING", fromUri).putExtra(EXTRA + "TO_PATH", toPath), false);
			// Bytes go to toPath + ".part", and only a complete copy is renamed to toPath, so a
			// partial download is never left at toPath.
			File part = new File(toPath + ".part");
			HttpURLConnection connection = null;
			try {
				// A URL that does not open an HttpURLConnection, such as a file: URL, throws
				// ClassCastException, which the catch below turns into ERROR.
				connection = (HttpURLConnection) new URL(fromUri).openConnection();
				connection.setConnectTimeout(20000);
				connection.setReadTimeout(30000);
				if (accept != null && accept.length() > 0) {
					connection.setRequestProperty("Accept", accept);
				}
				int code = connection.getResponseCode();
				String type = connection.getContentType();
				// Keeps only the lower-cased media type, so "Audio/MPEG; charset=x" becomes
				// "audio/mpeg" for the unacceptable check.
				String mimeType = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
				// Only 2xx responses are copied. A 404, for example, ends in ERROR with "HTTP 404"
				// and the uri as its message.
				if (code < 200 || code >= 300) {
					reply = reply("ERROR", fromUri).putExtra(EXTRA + "ERROR_MESSAGE", "HTTP " + code + " " + fromUri);
				} else if (unacceptable != null && unacceptable.contains(mimeType)) {
					reply = reply("ERROR", fromUri).putExtra(EXTRA + "ERROR_MESSAGE", "Unacceptable content type " + mimeType + ": " + fromUri);
				} else if (copy(connection.getInputStream(), part, fromUri)) {
					File file = new File(toPath);
					if (part.renameTo(file)) {
						reply = reply("DOWNLOADED", fromUri).putExtra(EXTRA + "TO_PATH", toPath)
								.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
					} else {
						reply = reply("ERROR", fromUri).putExtra(EXTRA + "ERROR_MESSAGE", "Unable to write " + toPath);
					}
				} else {
					reply = reply("CANCELLED", fromUri);
				}
			} catch (IOException | RuntimeException e) {
				reply = reply("ERROR", fromUri).putExtra(EXTRA + "ERROR_MESSAGE", e.toString());
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
				// Runs on every outcome. It removes a partial or cancelled copy, and after a
				// successful rename nothing is left at this path.
				part.delete();
			}
		}
		reply(reply, true);
	}

	/**
	 * Copies the body to the file, and returns false when the download was cancelled meanwhile.
	 */
	private boolean copy(InputStream in, File file, String fromUri) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[16384];
			int count;
			while ((count = in.read(buffer)) != -1) {
				// Cancellation is checked once per 16 KB chunk, so a cancel takes effect within
				// one read.
				if (cancelled.contains(fromUri)) {
					return false;
				}
				out.write(buffer, 0, count);
			}
			// Catches a cancel that arrived during the last read.
			return !cancelled.contains(fromUri);
		} finally {
			out.close();
			in.close();
		}
	}

	private Intent reply(String name, String fromUri) {
		Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA + "FROM_URI", fromUri);
		intent.setPackage(getPackageName());
		return intent;
	}

	/**
	 * Sends the broadcast from the main thread; a final reply also ends its request.
	 */
	private void reply(final Intent intent, final boolean last) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (last) {
					String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
					requested.remove(fromUri);
					cancelled.remove(fromUri);
				}
				sendBroadcast(intent);
				// pending changes only here and in onStartCommand, both on the main thread, so it
				// needs no lock.
				if (last && --pending == 0) {
					stopSelf(lastStartId);
				}
			}
		});
	}
}
