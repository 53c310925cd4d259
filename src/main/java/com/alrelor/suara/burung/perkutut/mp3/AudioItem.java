/*
 * One playlist entry, passed between screens and the service as a Parcelable. The Type chosen from
 * a word of the track-type arrays drives isAsset, isCacheable and isShareableUri. isSameAs
 * compares only the fields set by the public constructor, so metadata filled in later does not
 * make two entries differ.
 */
package com.alrelor.suara.burung.perkutut.mp3;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. The type word of the *_track_types arrays decides how the track is
 * played: from the app's assets, as a remote file that can be cached, as a live stream, or as a
 * remote .m3u/.pls playlist that expansion replaces by its entries.
 */
public class AudioItem implements Parcelable {

	public enum Type {
		ASSET, URL, STREAM, PLAYLIST;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/**
		 * The type of a word of the *_track_types arrays, such as "asset".
		 */
		public static Type fromWord(String word) {
			// Locale.US keeps "asset" mapping to ASSET on every device locale; an unknown word
			// throws IllegalArgumentException.
			return valueOf(word.toUpperCase(Locale.US));
		}
	}

	public String uri;
	public String title;
	public String description;
	/**
	 * artist, album and year are not set by the public constructor and stay null until assigned;
	 * they are still parcelled.
	 */
	public String artist;
	public String album;
	public String year;
	public Type type;

	public AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/**
	 * Reads fields in the exact order writeToParcel writes them; a change to one must be made to
	 * both.
	 */
	protected AudioItem(Parcel in) {
		uri = in.readString();
		title = in.readString();
		description = in.readString();
		artist = in.readString();
		album = in.readString();
		year = in.readString();
		// The type is stored by name, so writeToParcel needs a non-null type.
		type = Type.valueOf(in.readString());
	}

	/**
	 * A fresh item that is the same as no track of a playlist.
	 */
	public static AudioItem empty() {
		// With type ASSET, isShareableUri is false for this empty item.
		return new AudioItem("", "", "", Type.ASSET);
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	/**
	 * Only a remote file can be downloaded to the cache; a live stream has no end.
	 */
	public boolean isCacheable() {
		return type == Type.URL;
	}

	/**
	 * An asset's path means nothing outside the app.
	 */
	public boolean isShareableUri() {
		return !isAsset() && uri != null && uri.length() > 0;
	}

	public boolean isSameAs(AudioItem other) {
		// artist, album and year are left out, so an item still matches itself after its metadata
		// is filled in.
		return other != null && equal(uri, other.uri) && equal(title, other.title)
				&& equal(description, other.description) && type == other.type;
	}

	public static boolean areSame(AudioItem first, AudioItem second) {
		// Two nulls count as the same; a null and a non-null never do.
		return first == second || (first != null && first.isSameAs(second));
	}

	static boolean equal(String first, String second) {
		return first == null ? second == null : first.equals(second);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(type.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
