/*
 * onHandleIntent reads the item, folder and type extras and stops with an ERROR broadcast if
 * external storage is not mounted. It then picks a save path by API level: saveToMediaStore on
 * Android 10 and later, saveToFile before that. Both paths read the source through open, stream it
 * with copy, and build the media store row with describe, which gets its MIME type from
 * getMimeType. The returned content Uri becomes the default for the type and a RINGTONE_SET
 * broadcast follows. Any IOException or RuntimeException goes out through sendError, and
 * IntentService handles one request at a time on its worker thread.
 */
package com.alrelor.suara.burung.perkutut.mp3;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification or alarm sound (RingtoneManager type 1, 2 or
 * 4): copies the sound, from the assets (under the playlist folder when one is given) or from its
 * URL, into the shared Ringtones, Notifications or Alarms folder, registers the copy with
 * the media store and sets it as that default. Broadcasts RINGTONE_SET when done, or ERROR with a
 * message.
 */
public class SetRingtoneService extends IntentService {
	static final String AUDIO_ITEM = "com.alrelor.suara.burung.perkutut.mp3.SetRingtoneService.AUDIO_ITEM";
	static final String AUDIO_FOLDER = "com.alrelor.suara.burung.perkutut.mp3.SetRingtoneService.AUDIO_FOLDER";
	static final String RINGTONE_TYPE = "com.alrelor.suara.burung.perkutut.mp3.SetRingtoneService.RINGTONE_TYPE";
	static final String RINGTONE_SET = "com.alrelor.suara.burung.perkutut.mp3.SetRingtoneService.RINGTONE_SET";
	static final String ERROR = "com.alrelor.suara.burung.perkutut.mp3.SetRingtoneService.ERROR";
	private static final String ERROR_MESSAGE = "com.alrelor.suara.burung.perkutut.mp3.extra.ERROR_MESSAGE";
	/**
	 * This limit applies both to connecting and to each read from a remote source, so a stalled
	 * download fails after 15 seconds without data.
	 */
	private static final int TIMEOUT_MS = 15000;

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		String folder = intent.getStringExtra(AUDIO_FOLDER);
		// A missing type defaults to 0, which getDirectory and getTypeName send to their alarm
		// branch, while describe sets none of the three sound flags for it.
		int type = intent.getIntExtra(RINGTONE_TYPE, 0);
		String directory = getDirectory(type);
		// The check runs before any copying, and the message names the sound type that was asked
		// for.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			sendError(getString(R.string.unable_to_set_no_external_storage, getTypeName(type)));
			return;
		}
		try {
			Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
					? saveToMediaStore(item, folder, directory, type)
					: saveToFile(item, folder, directory, type);
			// The type is passed through unchanged, so it must be one of the RingtoneManager type
			// constants.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			Intent done = new Intent(RINGTONE_SET);
			done.addCategory(Intent.CATEGORY_DEFAULT);
			// setPackage limits delivery to receivers in this app.
			done.setPackage(getPackageName());
			sendBroadcast(done);
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			// Some exceptions carry no message, so their toString is sent in its place.
			sendError(e.getMessage() != null ? e.getMessage() : e.toString());
		}
	}

	private void sendError(String message) {
		Intent error = new Intent(ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// The key is private, so a receiver has to use the same literal string to read the
		// message.
		error.putExtra(ERROR_MESSAGE, message);
		error.setPackage(getPackageName());
		sendBroadcast(error);
	}

	/**
	 * Unknown types fall through to the Alarms folder, matching getTypeName.
	 */
	private static String getDirectory(int type) {
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return Environment.DIRECTORY_RINGTONES;
		case RingtoneManager.TYPE_NOTIFICATION:
			return Environment.DIRECTORY_NOTIFICATIONS;
		default:
			return Environment.DIRECTORY_ALARMS;
		}
	}

	private String getTypeName(int type) {
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		default:
			return getString(R.string.alarm_sound);
		}
	}

	private static String getFileName(String uri) {
		// For example, a uri ending in sounds/dove.mp3 gives dove.mp3, and a uri with no path
		// gives sound.
		String name = Uri.parse(uri).getLastPathSegment();
		return name != null && name.length() > 0 ? name : "sound";
	}

	private InputStream open(AudioItem item, String folder) throws IOException {
		// An asset path gets the folder as a prefix when the folder is non-empty, so folder birds
		// and uri dove.mp3 open birds/dove.mp3.
		if (item.isAsset()) {
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
		}
		// Other items are fetched from their URL, and the caller closes the returned stream.
		URLConnection connection = new URL(item.uri).openConnection();
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		return connection.getInputStream();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int count;
		// The loop runs until end of stream, and both streams are owned and closed by the caller.
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
	}

	/**
	 * The media store's values for the copy: its title, type and the flag of its sound type.
	 */
	private static ContentValues describe(AudioItem item, String name, int type) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(name));
		if (item.artist != null && item.artist.length() > 0) {
			values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
		}
		// For types 1, 2 or 4 exactly one of these flags is true, so the entry is marked for that
		// one sound use.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		return values;
	}

	/**
	 * From Android 10 the media store creates the file in the shared folder, and the sound is
	 * written through it; the entry stays pending until the copy is complete.
	 */
	private Uri saveToMediaStore(AudioItem item, String folder, String directory, int type) throws IOException {
		String name = getFileName(item.uri);
		ContentValues values = describe(item, name, type);
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
		// IS_PENDING 1 keeps the row hidden from other apps while the file is still being written.
		values.put(MediaStore.MediaColumns.IS_PENDING, 1);
		Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		// insert returns null when the row cannot be created, and nothing has been written at that
		// point.
		if (uri == null) {
			throw new IOException("The media store did not take " + name);
		}
		try (InputStream in = open(item, folder); OutputStream out = getContentResolver().openOutputStream(uri)) {
			if (out == null) {
				throw new IOException("Cannot write " + uri);
			}
			copy(in, out);
		} catch (IOException | RuntimeException e) {
			// This removes the half-written pending row so no broken file stays in the folder,
			// then rethrows the exception for the ERROR broadcast.
			getContentResolver().delete(uri, null, null);
			throw e;
		}
		ContentValues done = new ContentValues();
		// Clearing the flag publishes the finished file, so it must come after the streams have
		// closed.
		done.put(MediaStore.MediaColumns.IS_PENDING, 0);
		getContentResolver().update(uri, done, null, null);
		return uri;
	}

	/**
	 * Before Android 10 the sound is copied into the shared folder, and any media store entry for
	 * that file is replaced by a new one.
	 */
	private Uri saveToFile(AudioItem item, String folder, String directory, int type) throws IOException {
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		// mkdirs runs only when the folder is missing.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create " + dir);
		}
		// A file with the same name in the folder is overwritten.
		File file = new File(dir, getFileName(item.uri));
		try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file)) {
			copy(in, out);
		}
		String path = file.getAbsolutePath();
		Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
		// Deleting any earlier row for this path keeps a sound that is set twice from getting a
		// second entry.
		getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
		ContentValues values = describe(item, file.getName(), type);
		values.put(MediaStore.MediaColumns.DATA, path);
		// The size is read after the streams close, so it counts the whole copy.
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		Uri uri = getContentResolver().insert(table, values);
		if (uri == null) {
			throw new IOException("The media store did not take " + path);
		}
		return uri;
	}

	private static String getMimeType(String name) {
		int dot = name.lastIndexOf('.');
		String mimeType = dot >= 0
				? MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.US))
				: null;
		if (mimeType == null) {
			mimeType = URLConnection.guessContentTypeFromName(name);
		}
		return mimeType != null ? mimeType : "audio/*";
	}
}
