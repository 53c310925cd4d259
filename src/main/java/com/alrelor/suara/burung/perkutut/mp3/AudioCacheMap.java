/*
 * Keeps one CacheItem per source uri, plus one listener. The setters create an entry on first use
 * through obtain and report state changes through notifyStatus outside the lock. write and read
 * give one binary form that both the file services and the Parcel path use. Because the listener
 * is not written, a map that comes back from a file or a parcel starts without one.
 */
package com.alrelor.suara.burung.perkutut.mp3;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The in-memory audio cache: entries by source uri. All access is synchronized, because the
 * screens' background tasks read and change it while the main thread does too. Cached files live
 * in one directory of the app's cache storage. The listener is told of every status change; it is
 * not parcelled.
 */
public class AudioCacheMap implements CacheSession, Parcelable {
	static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * A LinkedHashMap keeps insertion order, so write, and read after it, keep the entries in the
	 * same order.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	private CacheListener listener;

	/**
	 * Callers must hold this map's lock. Creating the entry on demand means no setter fails on an
	 * unknown uri.
	 */
	private CacheItem obtain(String srcUri) {
		CacheItem item = items.get(srcUri);
		if (item == null) {
			item = new CacheItem(srcUri);
			items.put(srcUri, item);
		}
		return item;
	}

	/**
	 * The listener is copied under the lock and called outside it, so a listener that calls back
	 * into the map, or a slow one, never runs while the lock is held.
	 */
	private void notifyStatus(String srcUri, CacheItem.CacheState status) {
		CacheListener l;
		synchronized (this) {
			l = listener;
		}
		if (l != null) {
			l.onStatusChanged(srcUri, status);
		}
	}

	@Override
	public synchronized CacheItem getItem(String srcUri) {
		CacheItem item = items.get(srcUri);
		return item != null ? new CacheItem(item) : CacheItem.empty();
	}

	@Override
	public String getCacheDirectory() {
		// Reads no state of the map and so needs no lock; the directory is not created here.
		return new File(AndromoApplication.getAppContext().getCacheDir(), "audio_cache").getAbsolutePath();
	}

	@Override
	public synchronized void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public synchronized void setItemProgress(String srcUri, int progress) {
		obtain(srcUri).progress = progress;
	}

	/**
	 * Progress is always stored, but the listener is called only when the state actually changes,
	 * so repeated progress updates in one state send no notice.
	 */
	@Override
	public void setItemStatusAndProgress(String srcUri, int progress, CacheItem.CacheState state) {
		boolean changed;
		synchronized (this) {
			CacheItem item = obtain(srcUri);
			item.progress = progress;
			changed = item.state != state;
			item.state = state;
		}
		if (changed) {
			notifyStatus(srcUri, state);
		}
	}

	@Override
	public void setItemStatus(String srcUri, CacheItem.CacheState status) {
		boolean changed;
		synchronized (this) {
			CacheItem item = obtain(srcUri);
			changed = item.state != status;
			item.state = status;
		}
		if (changed) {
			notifyStatus(srcUri, status);
		}
	}

	@Override
	public synchronized void setItemPath(String srcUri, String path) {
		obtain(srcUri).path = path;
	}

	@Override
	public synchronized void setItemFlag(String srcUri, boolean flag) {
		obtain(srcUri).cached = flag;
	}

	@Override
	public synchronized boolean hasItem(String srcUri) {
		return items.containsKey(srcUri);
	}

	@Override
	public synchronized boolean isCached(String srcUri) {
		CacheItem item = items.get(srcUri);
		return item != null && item.cached;
	}

	@Override
	public synchronized CacheItem.CacheState getItemStatus(String srcUri) {
		CacheItem item = items.get(srcUri);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	@Override
	public synchronized String getItemPath(String srcUri) {
		CacheItem item = items.get(srcUri);
		// A missing entry and a null path both give "".
		return item != null && item.path != null ? item.path : "";
	}

	@Override
	public synchronized String getItemSource(String srcUri) {
		CacheItem item = items.get(srcUri);
		return item != null ? item.source : "";
	}

	/**
	 * A new file name in the cache directory, keeping the extension of the uri's last segment.
	 */
	@Override
	public String createItemPath(String srcUri) {
		String extension = "";
		String segment = Uri.parse(srcUri).getLastPathSegment();
		if (segment != null) {
			int dot = segment.lastIndexOf('.');
			// An extension is kept only when the dot is within the last six characters. For
			// "song.mp3", length 8 with the dot at 4 gives 4, so ".mp3" is kept. For
			// "archive.backup1", length 15 with the dot at 7 gives 8, so there is no extension.
			if (dot >= 0 && segment.length() - dot <= 6) {
				// Only dots, letters and digits are kept, so an extension such as ".mp3?" becomes
				// ".mp3".
				extension = segment.substring(dot).replaceAll("[^.A-Za-z0-9]", "");
			}
		}
		// A random UUID keeps every new path unique; no file is created here.
		return new File(getCacheDirectory(), UUID.randomUUID().toString() + extension).getAbsolutePath();
	}

	/**
	 * Writes the entries in this map's own file format (read back by read).
	 */
	synchronized void write(DataOutputStream out) throws IOException {
		// Format: an entry count, then for each entry its source, its path ("" for null), its
		// progress, its cached flag and the name of its state.
		out.writeInt(items.size());
		for (CacheItem item : items.values()) {
			out.writeUTF(item.source);
			out.writeUTF(item.path != null ? item.path : "");
			out.writeInt(item.progress);
			out.writeBoolean(item.cached);
			out.writeUTF(item.state.name());
		}
	}

	/**
	 * The new map is local to this method until it returns, so it is filled without taking its
	 * lock. A repeated source replaces the earlier entry, and an unknown state name throws
	 * IllegalArgumentException.
	 */
	static AudioCacheMap read(DataInputStream in) throws IOException {
		AudioCacheMap map = new AudioCacheMap();
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			CacheItem item = new CacheItem(in.readUTF());
			item.path = in.readUTF();
			item.progress = in.readInt();
			item.cached = in.readBoolean();
			item.state = CacheItem.CacheState.valueOf(in.readUTF());
			map.items.put(item.source, item);
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Parcelled in the format of write(DataOutputStream).
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writing to a ByteArrayOutputStream does not do I/O, so an IOException here is rethrown
		// unchecked rather than declared.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			write(new DataOutputStream(bytes));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		dest.writeByteArray(bytes.toByteArray());
	}

	public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			try {
				// Parcel data that cannot be read is likewise rethrown as IllegalStateException.
				return read(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
