package com.alrelor.suara.burung.perkutut.mp3;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of the audio cache. The fields are public so that the screens can read a snapshot
 * returned by CacheSession.getItem.
 */
public class CacheItem implements Parcelable {
	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
	}

	public String source = "";
	public String path = "";
	public int progress;
	/**
	 * True once the file has been downloaded into the cache, false again when it is deleted.
	 */
	public boolean cached;
	public CacheState state = CacheState.NONE;

	public CacheItem(String source) {
		this.source = source != null ? source : "";
	}

	CacheItem(CacheItem other) {
		source = other.source;
		path = other.path;
		progress = other.progress;
		cached = other.cached;
		state = other.state;
	}

	protected CacheItem(Parcel in) {
		source = in.readString();
		path = in.readString();
		progress = in.readInt();
		cached = in.readInt() != 0;
		state = CacheState.valueOf(in.readString());
	}

	/**
	 * A new entry that stands for an uri the cache does not know.
	 */
	public static CacheItem empty() {
		return new CacheItem("");
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(source);
		dest.writeString(path);
		dest.writeInt(progress);
		dest.writeInt(cached ? 1 : 0);
		dest.writeString(state.name());
	}

	public static final Creator<CacheItem> CREATOR = new Creator<CacheItem>() {
		@Override
		public CacheItem createFromParcel(Parcel in) {
			return new CacheItem(in);
		}

		@Override
		public CacheItem[] newArray(int size) {
			return new CacheItem[size];
		}
	};
}
