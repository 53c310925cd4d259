/*
 * Holds a list of AudioItems with a current index and, for shuffle, a permutation that maps play
 * positions to list indexes. moveToNext and moveToPrevious step along that permutation through
 * positionOf and trackAt. Builder collects entries from resource arrays, downloads and parses each
 * .m3u or .pls entry, and produces a Playlist, with a state that cancel can freeze. PlaylistLoader
 * saves a Playlist as JSON and reads it back, using the same kind of cancellable state. The
 * shuffle order and playback state are not saved, so a reloaded shuffled list gets a new order the
 * first time it moves.
 */
package com.alrelor.suara.burung.perkutut.mp3;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TreeMap;

/**
 * The tracks of one screen in their listed order, the current track, and the play order that
 * shuffle and repeat give to moveToNext and moveToPrevious. A Builder makes one from the screen's
 * resource arrays, expanding each remote .m3u or .pls entry into the tracks it lists; a
 * PlaylistLoader keeps one as JSON in the app's files.
 */
public class Playlist {

	public enum ExpandMode {
		AUTOMATIC
	}

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	/**
	 * MANUAL is a user's skip; COMPLETED is the player's own move when a track ends.
	 */
	public enum TriggerType {
		MANUAL, COMPLETED
	}

	/**
	 * Shared by all playlists. shuffle calls ensureInitialized first, so it never uses this while
	 * it is null.
	 */
	private static Random random;

	public String id;
	public String title;
	public String folder = "";
	public String className;
	public String artist;
	public String imageUrl;
	public String album;
	public String genre;
	public String source;
	public long timestamp;
	public int version;
	public ExpandMode expandMode = ExpandMode.AUTOMATIC;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final ArrayList<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * Holds -1 or an index of items; the moves and setCurrentIndex store only valid indexes.
	 */
	private int currentIndex = -1;
	/**
	 * Shuffled play order: every index of items once. Null until the first shuffle.
	 */
	private int[] order;

	private Playlist() {
	}

	private Playlist(Builder builder) {
		id = builder.id;
		title = builder.title;
		folder = builder.folder;
		className = builder.className;
		artist = builder.artist;
		imageUrl = builder.imageUrl;
		album = builder.album;
		genre = builder.genre;
		source = builder.source;
		timestamp = builder.timestamp;
		version = builder.version;
		expandMode = builder.expandMode;
		repeatMode = builder.repeatMode;
		shuffleMode = builder.shuffleMode;
	}

	/**
	 * Sets up what the playlists share (the random source of shuffle).
	 */
	public static synchronized void ensureInitialized() {
		if (random == null) {
			random = new Random();
		}
	}

	/**
	 * True when some track type is "playlist", so the list must be expanded (and is kept in a
	 * file) rather than built straight from the arrays.
	 */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		for (String type : context.getResources().getStringArray(typesRes)) {
			if (AudioItem.Type.fromWord(type) == AudioItem.Type.PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * An index outside the list leaves no current track (-1).
	 */
	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index) {
		// Rejects -1 even when there is no current track, so "no current track" never matches.
		return index != -1 && index == currentIndex;
	}

	public int indexOf(AudioItem item) {
		if (item != null) {
			for (int i = 0; i < items.size(); i++) {
				// Uses AudioItem.isSameAs, so the match rule is AudioItem's rather than the plain
				// uri equality of indexOfUri.
				if (item.isSameAs(items.get(i))) {
					return i;
				}
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		if (uri != null) {
			for (int i = 0; i < items.size(); i++) {
				if (uri.equals(items.get(i).uri)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Same playlist (see isSameAs), whatever its tracks.
	 */
	public boolean isSameAs(Playlist other) {
		// Compares ids only. A playlist with a null id is never the same as any other, not even
		// itself.
		return other != null && id != null && id.equals(other.id);
	}

	/**
	 * Same playlist with the same tracks in the same listed order.
	 */
	public boolean matches(Playlist other) {
		if (!isSameAs(other) || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			// Compares the two uris position by position in listed order, not in play order.
			if (!AudioItem.equal(getUri(i), other.getUri(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True when both play their tracks in the same order (shuffled or listed).
	 */
	public boolean sharesOrderWith(Playlist other) {
		if (other == null || other.size() != size()) {
			return false;
		}
		for (int position = 0; position < items.size(); position++) {
			// Compares the uri at each play position, so two lists with the same tracks in
			// different shuffle orders do not share an order.
			if (!AudioItem.equal(getUri(trackAt(position)), other.getUri(other.trackAt(position)))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Makes a new random play order with every track once. The current track leads it, so play
	 * goes on from there through the others. The listed order stays as it is.
	 */
	public void shuffle() {
		ensureInitialized();
		int count = items.size();
		int[] newOrder = new int[count];
		for (int i = 0; i < count; i++) {
			newOrder[i] = i;
		}
		// Fisher–Yates shuffle: going from the end down, each position i swaps with a random j in
		// 0..i, which gives every permutation an equal chance.
		for (int i = count - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			int swap = newOrder[i];
			newOrder[i] = newOrder[j];
			newOrder[j] = swap;
		}
		// Moves the current track to position 0 by a swap, so order [3,2,0,1] with current 2
		// becomes [2,3,0,1]. With no current track (-1) the random order stays as it is.
		for (int i = 0; i < count; i++) {
			if (newOrder[i] == currentIndex) {
				newOrder[i] = newOrder[0];
				newOrder[0] = currentIndex;
				break;
			}
		}
		order = newOrder;
	}

	/**
	 * Steps to the next track of the play order. At the end of the list it wraps with
	 * ALL_TRACKS, and with ONE_TRACK for a MANUAL move; a COMPLETED track under ONE_TRACK stays
	 * current. False when there is no track to move to.
	 */
	public boolean moveToNext(TriggerType trigger) {
		if (items.isEmpty()) {
			return false;
		}
		// trackAt(0) only reads an existing order, so a shuffled list that has no order yet starts
		// at listed index 0.
		if (!isValidIndex(currentIndex)) {
			currentIndex = trackAt(0);
			return true;
		}
		// Returning true with the index unchanged lets the same track be chosen again.
		if (repeatMode == RepeatMode.ONE_TRACK && trigger == TriggerType.COMPLETED) {
			return true;
		}
		// positionOf runs before trackAt so that a missing shuffle order is made first, with the
		// current track at position 0. With order [2,3,0,1] and current 0, position 2 + 1 = 3
		// gives track 1. From track 1, position 4 wraps to 0 under repeat and gives track 2.
		int position = positionOf(currentIndex) + 1;
		if (position >= items.size()) {
			if (!isRepeating()) {
				return false;
			}
			position = 0;
		}
		currentIndex = trackAt(position);
		return true;
	}

	/**
	 * Steps back in the play order; at the start it wraps unless repeat is OFF.
	 */
	public boolean moveToPrevious() {
		if (items.isEmpty()) {
			return false;
		}
		if (!isValidIndex(currentIndex)) {
			currentIndex = trackAt(0);
			return true;
		}
		// With order [2,3,0,1], track 2 sits at position 0, so the previous position is -1. It
		// wraps to 3 and gives track 1 when repeating.
		int position = positionOf(currentIndex) - 1;
		if (position < 0) {
			if (!isRepeating()) {
				return false;
			}
			position = items.size() - 1;
		}
		currentIndex = trackAt(position);
		return true;
	}

	private boolean isRepeating() {
		// ONE_TRACK counts as repeating for wrapping, so manual skips cycle through the whole
		// list.
		return repeatMode == RepeatMode.ALL_TRACKS || repeatMode == RepeatMode.ONE_TRACK;
	}

	private boolean isShuffled() {
		// The length check treats an order made before the items changed as no order at all.
		return shuffleMode == ShuffleMode.SHUFFLE && order != null && order.length == items.size();
	}

	/**
	 * The track index at a position of the play order. A list set to shuffle without an order of
	 * its size yet gets one when it moves.
	 */
	private int trackAt(int position) {
		return isShuffled() ? order[position] : position;
	}

	private int positionOf(int index) {
		if (shuffleMode == ShuffleMode.SHUFFLE && !isShuffled()) {
			shuffle();
		}
		if (isShuffled()) {
			for (int position = 0; position < order.length; position++) {
				if (order[position] == index) {
					return position;
				}
			}
		}
		// Without shuffle, position and index are the same number.
		return index;
	}

	/**
	 * Collects the fields and entries of a playlist. build() puts the tracks of each "playlist"
	 * entry (a remote .m3u or .pls file) in its place and passes the other entries through; the
	 * playlist managers run it on their worker thread, where cancel() may stop it.
	 */
	public static class Builder {
		private static final int TIMEOUT_MS = 15000;

		public String id;
		public String title;
		public String folder = "";
		public String className;
		public String artist;
		public String imageUrl;
		public String album;
		public String genre;
		public String source;
		public long timestamp;
		public int version;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final ArrayList<AudioItem> entries = new ArrayList<AudioItem>();
		/**
		 * Moves from PENDING to RUNNING, then to DONE or FAILED. cancel() may switch it to
		 * CANCELLED before it ends, and changeState refuses to leave CANCELLED.
		 */
		private PlaylistLoader.State state = PlaylistLoader.State.PENDING;

		/**
		 * A new playlist of this app, titled with the app's name and stamped now.
		 */
		public Builder(Context context) {
			// The id is left null here, so such a playlist is not isSameAs any other until an id
			// is set.
			title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
			timestamp = System.currentTimeMillis();
		}

		public Builder(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public Builder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources resources = context.getResources();
			return withEntries(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
					resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
		}

		/**
		 * One entry per file.
		 */
		public Builder withEntries(String[] files, String[] titles, String[] descriptions, String[] types) {
			// titles, descriptions and types must each be at least as long as files, or an
			// ArrayIndexOutOfBoundsException is thrown.
			for (int i = 0; i < files.length; i++) {
				entries.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.fromWord(types[i])));
			}
			return this;
		}

		/**
		 * Null when cancelled, or when a playlist entry cannot be read.
		 */
		public Playlist build() {
			// Fails when the builder was cancelled before it started.
			if (!changeState(PlaylistLoader.State.RUNNING)) {
				return null;
			}
			Playlist playlist = new Playlist(this);
			try {
				for (AudioItem entry : entries) {
					// Checked before each entry. A cancel during the last entry's expand is caught
					// by the DONE transition below.
					if (isCancelled()) {
						return null;
					}
					if (entry.type == AudioItem.Type.PLAYLIST) {
						// The expanded tracks take the playlist entry's place in the order, and
						// the entry itself is not kept.
						playlist.items.addAll(expand(entry));
					} else {
						playlist.items.add(entry);
					}
				}
			} catch (IOException e) {
				// Prints the error only when the build was not cancelled meanwhile. Either way the
				// whole build yields null, even if the other entries were fine.
				if (changeState(PlaylistLoader.State.FAILED)) {
					e.printStackTrace();
				}
				return null;
			}
			if (!changeState(PlaylistLoader.State.DONE)) {
				return null;
			}
			// currentIndex is still -1 here, so the new random order is kept exactly as shuffled.
			if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}

		/**
		 * Stops a pending or running build; a running one gives up once its current read ends.
		 */
		public synchronized void cancel() {
			if (state == PlaylistLoader.State.PENDING || state == PlaylistLoader.State.RUNNING) {
				state = PlaylistLoader.State.CANCELLED;
			}
		}

		public synchronized boolean isCancelled() {
			return state == PlaylistLoader.State.CANCELLED;
		}

		public synchronized boolean isPending() {
			return state == PlaylistLoader.State.PENDING;
		}

		public synchronized boolean isRunning() {
			return state == PlaylistLoader.State.RUNNING;
		}

		/**
		 * A cancelled build stays cancelled.
		 */
		private synchronized boolean changeState(PlaylistLoader.State next) {
			if (state == PlaylistLoader.State.CANCELLED) {
				return false;
			}
			state = next;
			return true;
		}

		private List<AudioItem> expand(AudioItem entry) throws IOException {
			// A malformed entry uri throws MalformedURLException, which is an IOException, and so
			// fails the whole build.
			URL url = new URL(entry.uri);
			URLConnection urlConnection = url.openConnection();
			urlConnection.setConnectTimeout(TIMEOUT_MS);
			urlConnection.setReadTimeout(TIMEOUT_MS);
			// Non-HTTP connections, such as file: URLs, skip the status check and are read
			// directly.
			HttpURLConnection http = urlConnection instanceof HttpURLConnection ? (HttpURLConnection) urlConnection : null;
			ArrayList<String> lines = new ArrayList<String>();
			try {
				if (http != null && http.getResponseCode() != HttpURLConnection.HTTP_OK) {
					// Any status other than 200 fails the expansion, and with it the build.
					throw new IOException("HTTP " + http.getResponseCode() + " for " + entry.uri);
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(),
						StandardCharsets.UTF_8));
				try {
					String line;
					while ((line = reader.readLine()) != null) {
						// Lines are trimmed here, so parseEntries can match keys and markers at
						// the start of each line.
						lines.add(line.trim());
					}
				} finally {
					reader.close();
				}
			} finally {
				if (http != null) {
					http.disconnect();
				}
			}
			return parseEntries(lines, url, entry);
		}

		/**
		 * Reads the tracks of a .pls ("[playlist]" with FileN, TitleN, LengthN) or .m3u file
		 * (locations, with optional "#EXTINF:seconds,title" lines). Relative locations are taken
		 * from the playlist's address. A track with a positive length is a file; one of unknown
		 * or negative length is a live stream. Untitled tracks take the entry's title.
		 */
		static List<AudioItem> parseEntries(List<String> lines, URL base, AudioItem entry) {
			ArrayList<AudioItem> tracks = new ArrayList<AudioItem>();
			boolean pls = false;
			for (String line : lines) {
				// The first non-empty line decides the format: "[playlist]" in any case means
				// .pls, anything else means .m3u.
				if (line.length() > 0) {
					pls = line.equalsIgnoreCase("[playlist]");
					break;
				}
			}
			if (pls) {
				TreeMap<Integer, String[]> found = new TreeMap<Integer, String[]>();
				for (String line : lines) {
					int equals = line.indexOf('=');
					// Skips lines that have no "=" or start with it, which includes the
					// "[playlist]" header.
					if (equals <= 0) {
						continue;
					}
					String key = line.substring(0, equals).trim().toLowerCase(Locale.US);
					String value = line.substring(equals + 1).trim();
					// Picks the slot in the three-element array: 0 for FileN, 1 for TitleN, 2 for
					// LengthN. Other keys, such as NumberOfEntries or Version, are skipped.
					int field = key.startsWith("file") ? 0 : key.startsWith("title") ? 1 : key.startsWith("length") ? 2 : -1;
					if (field < 0) {
						continue;
					}
					try {
						// The digits after the prefix give the track number, so "title12" gives
						// 12. A key like "filename" fails to parse and is skipped.
						int number = Integer.parseInt(key.substring(field == 0 ? 4 : field == 1 ? 5 : 6));
						if (!found.containsKey(number)) {
							found.put(number, new String[3]);
						}
						found.get(number)[field] = value;
					} catch (NumberFormatException e) {
						// not a numbered key
					}
				}
				// TreeMap returns tracks in numeric order, so File2 comes before File10 and the
				// numbers need not be contiguous. A number with only a Title or Length is dropped.
				for (String[] track : found.values()) {
					if (track[0] != null && track[0].length() > 0) {
						tracks.add(track(base, track[0], track[1], parseSeconds(track[2]), entry));
					}
				}
			} else {
				String extTitle = null;
				long extSeconds = -1;
				for (String line : lines) {
					if (line.length() == 0) {
						continue;
					}
					// Matches the marker case-insensitively. For "#EXTINF:123,Song" the comma is
					// at 11, giving 123 seconds and the title "Song". "#EXTINF:-1,Radio" gives -1,
					// so the next location becomes a stream.
					if (line.regionMatches(true, 0, "#EXTINF:", 0, 8)) {
						int comma = line.indexOf(',');
						extSeconds = parseSeconds(comma > 8 ? line.substring(8, comma) : line.substring(8));
						extTitle = comma > 0 ? line.substring(comma + 1).trim() : null;
					} else if (!line.startsWith("#")) {
						// The #EXTINF values apply only to the next location and are reset after
						// it. Other "#" lines, such as "#EXTM3U", are ignored.
						tracks.add(track(base, line, extTitle, extSeconds, entry));
						extTitle = null;
						extSeconds = -1;
					}
				}
			}
			return tracks;
		}

		private static long parseSeconds(String value) {
			try {
				// A missing or non-numeric value becomes -1, the same as an unknown length.
				return value != null ? Long.parseLong(value.trim()) : -1;
			} catch (NumberFormatException e) {
				return -1;
			}
		}

		private static AudioItem track(URL base, String location, String title, long seconds, AudioItem entry) {
			String uri;
			try {
				uri = new URL(base, location).toString();
			} catch (MalformedURLException e) {
				uri = location;
			}
			// A length of 0 also counts as a stream, since only a positive length makes a URL
			// track.
			AudioItem.Type type = seconds > 0 ? AudioItem.Type.URL : AudioItem.Type.STREAM;
			return new AudioItem(uri, title != null && title.length() > 0 ? title : entry.title, entry.description, type);
		}
	}

	/**
	 * Reads and writes a playlist as JSON in a file of the app's files directory. open() takes
	 * the file's time (lastModified) and parses it; read() then makes the playlist. A file that
	 * is not a playlist leaves the loader failed; a cancelled loader does no more work.
	 */
	public static class PlaylistLoader {
		public enum State {
			PENDING, RUNNING, DONE, FAILED, CANCELLED
		}

		/**
		 * Volatile so the getters see changes made from another thread. Transitions go through the
		 * synchronized changeState.
		 */
		public volatile State state = State.PENDING;
		/**
		 * The file's modification time in milliseconds as open() read it, or 0 before open.
		 */
		public long lastModified;

		private final Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
			this(null);
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * @throws FileNotFoundException when there is no such file
		 */
		public void open(Context context, String name) throws IOException {
			// A cancelled loader returns without reading and without throwing.
			if (!changeState(State.RUNNING)) {
				return;
			}
			File file = context.getFileStreamPath(name);
			if (!file.isFile()) {
				changeState(State.FAILED);
				throw new FileNotFoundException(file.getPath());
			}
			lastModified = file.lastModified();
			InputStream in = context.openFileInput(name);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[8192];
				int count;
				// Checked after each 8 KB read. A cancel stops the copy, and open returns without
				// parsing.
				while ((count = in.read(buffer)) != -1 && !isCancelled()) {
					bytes.write(buffer, 0, count);
				}
			} finally {
				in.close();
			}
			if (isCancelled()) {
				return;
			}
			try {
				json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
			} catch (JSONException e) {
				// Unparseable text leaves json unset, so a following read throws "No playlist file
				// open".
				changeState(State.FAILED);
			}
		}

		public Playlist read(Context context) throws IOException {
			if (json == null) {
				throw new IOException("No playlist file open");
			}
			try {
				Playlist result = fromJson(json);
				// Once cancelled, changeState(DONE) is refused, but the playlist is still
				// returned.
				changeState(State.DONE);
				return result;
			} catch (JSONException | IllegalArgumentException e) {
				changeState(State.FAILED);
				throw new IOException(e);
			}
		}

		public void write(Context context, String name) throws IOException {
			changeState(State.RUNNING);
			try {
				if (playlist == null) {
					throw new IOException("No playlist to write");
				}
				byte[] text;
				try {
					text = toJson(playlist).toString().getBytes(StandardCharsets.UTF_8);
				} catch (JSONException e) {
					throw new IOException(e);
				}
				// MODE_PRIVATE replaces any existing file of that name. The JSON is built in full
				// before the file is opened, so a serialization error leaves the old file
				// untouched.
				OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
				try {
					out.write(text);
				} finally {
					out.close();
				}
			} catch (IOException e) {
				changeState(State.FAILED);
				throw e;
			}
			changeState(State.DONE);
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean isFailed() {
			return state == State.FAILED;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		private synchronized boolean changeState(State next) {
			if (state == State.CANCELLED) {
				return false;
			}
			state = next;
			return true;
		}

		static JSONObject toJson(Playlist playlist) throws JSONException {
			JSONObject json = new JSONObject();
			// JSONObject.put with a null value removes the key, so null fields are left out of the
			// file and text() reads them back as null.
			json.put("id", playlist.id);
			json.put("title", playlist.title);
			json.put("folder", playlist.folder);
			json.put("className", playlist.className);
			json.put("artist", playlist.artist);
			json.put("imageUrl", playlist.imageUrl);
			json.put("album", playlist.album);
			json.put("genre", playlist.genre);
			json.put("source", playlist.source);
			json.put("timestamp", playlist.timestamp);
			json.put("version", playlist.version);
			json.put("expandMode", playlist.expandMode.name());
			json.put("repeatMode", playlist.repeatMode.name());
			json.put("shuffleMode", playlist.shuffleMode.name());
			json.put("currentIndex", playlist.currentIndex);
			JSONArray tracks = new JSONArray();
			for (AudioItem item : playlist.items) {
				JSONObject track = new JSONObject();
				track.put("uri", item.uri);
				track.put("title", item.title);
				track.put("description", item.description);
				track.put("type", item.type.name());
				track.put("artist", item.artist);
				track.put("album", item.album);
				track.put("year", item.year);
				tracks.put(track);
			}
			json.put("tracks", tracks);
			return json;
		}

		static Playlist fromJson(JSONObject json) throws JSONException {
			Playlist playlist = new Playlist();
			// id is required: a missing id throws JSONException, so the load fails.
			playlist.id = json.getString("id");
			playlist.title = text(json, "title");
			playlist.folder = json.optString("folder", "");
			playlist.className = text(json, "className");
			playlist.artist = text(json, "artist");
			playlist.imageUrl = text(json, "imageUrl");
			playlist.album = text(json, "album");
			playlist.genre = text(json, "genre");
			playlist.source = text(json, "source");
			playlist.timestamp = json.optLong("timestamp");
			playlist.version = json.optInt("version");
			// Missing modes fall back to their defaults. An unknown name throws
			// IllegalArgumentException.
			playlist.expandMode = ExpandMode.valueOf(json.optString("expandMode", ExpandMode.AUTOMATIC.name()));
			playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
			playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
			JSONArray tracks = json.getJSONArray("tracks");
			for (int i = 0; i < tracks.length(); i++) {
				JSONObject track = tracks.getJSONObject(i);
				AudioItem item = new AudioItem(track.getString("uri"), text(track, "title"), text(track, "description"),
						AudioItem.Type.valueOf(track.getString("type")));
				item.artist = text(track, "artist");
				item.album = text(track, "album");
				item.year = text(track, "year");
				playlist.items.add(item);
			}
			// setCurrentIndex turns a saved index outside the loaded tracks into -1.
			playlist.setCurrentIndex(json.optInt("currentIndex", -1));
			return playlist;
		}

		private static String text(JSONObject json, String name) {
			// Both a missing key and an explicit JSON null give null here.
			return json.isNull(name) ? null : json.optString(name);
		}
	}
}
