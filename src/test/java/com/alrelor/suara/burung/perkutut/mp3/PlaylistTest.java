/*
 * Exercises the two screen-specific playlist managers, the playlist builder and the playlist's
 * stepping rules. Most tests call a manager's onHandleIntent directly and read the outcome from
 * the broadcasts Robolectric records. Both managers keep their current playlist in static state,
 * so tests set it before sending an intent and tearDown clears it. Tests that need remote playlist
 * files start a local HttpServer through serve and register bodies with answer, and the builder
 * fetches those files while build runs.
 */
package com.alrelor.suara.burung.perkutut.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private static final String P = "com.alrelor.suara.burung.perkutut.mp3.";
	private static final String M1 = P + "Audio156892.PlaylistManager.";
	private static final String M2 = P + "Audio157089.PlaylistManager.";
	private static final String EXTRA = P + "PlaylistManager.extra.";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Service> services = new ArrayList<Service>();
	private HttpServer server;

	/**
	 * The current playlists are static and would otherwise carry over from one test into the next;
	 * the server exists only in tests that called serve.
	 */
	@After
	public void tearDown() {
		Audio156892_PlaylistManager.setCurrentPlaylist(null);
		Audio157089_PlaylistManager.setCurrentPlaylist(null);
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void screenListsItsTracksAndRowsReachIt() throws Exception {
		// The screen binds each service with its START action.
		bind(AudioService.class, P + "audio.action.START");
		bind(AudioCacheService.class, P + "AudioCache.action.START");
		Audio156892 screen = Robolectric.buildActivity(Audio156892.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		Resources res = app.getResources();
		String[] titles = res.getStringArray(R.array.Audio156892_track_titles);
		String[] descriptions = res.getStringArray(R.array.Audio156892_track_descriptions);
		// The recycler's only child is the row container, so each of its children is one row, in
		// the order of the resource arrays.
		ViewGroup rows = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
		assertEquals(titles.length, rows.getChildCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], text(rows.getChildAt(i), R.id.title));
			assertEquals(descriptions[i], text(rows.getChildAt(i), R.id.description));
		}

		// A tap plays that row's track.
		while (shadowOf(app).getNextStartedService() != null) {
		}
		// The empty loop above drains the starts queued during setup, so the next started service
		// read is the one this tap caused.
		rows.getChildAt(1).performClick();
		Intent play = shadowOf(app).getNextStartedService();
		assertEquals(P + "audio.action.PLAY", play.getAction());
		assertEquals(1, play.getIntExtra(P + "extra.TRACK_INDEX", -1));

		// A long press opens the screen's menu for that row.
		assertTrue(rows.getChildAt(2).performLongClick());
		shadowOf(Looper.getMainLooper()).idle();
		// The context menu appears as an AlertDialog whose list adapter holds the MenuItems; the
		// first is Track info, and its item id carries the long-pressed row's position, 2.
		ListAdapter menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
		MenuItem info = (MenuItem) menu.getItem(0);
		assertEquals(app.getString(R.string.audio_context_menu_track_info), info.getTitle().toString());
		assertEquals(2, info.getItemId());
	}

	@Test
	public void loadGivesAFreshSavedPlaylistAndNotLoadedOtherwise() throws Exception {
		Audio157089_PlaylistManager manager = Robolectric.buildIntentService(Audio157089_PlaylistManager.class).create()
				.get();
		// tracks makes entry 2 a stream, so the type check after loading shows that the type
		// survives a save and a load.
		Playlist saved = tracks("saved", 3);
		saved.folder = "birds";
		saved.setCurrentIndex(1);
		Audio157089_PlaylistManager.setCurrentPlaylist(saved);
		manager.onHandleIntent(new Intent(M2 + "action.SAVE").putExtra(EXTRA + "FILENAME", "list.json"));
		assertNotNull(broadcast(M2 + "broadcast.PLAYLIST_SAVED"));

		// Clearing the current playlist makes the load build a new object, which assertNotSame
		// then checks.
		Audio157089_PlaylistManager.setCurrentPlaylist(null);
		manager.onHandleIntent(load("list.json"));
		assertEquals("list.json", broadcast(M2 + "broadcast.PLAYLIST_LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertEquals(PlaylistStatus.FRESH, Audio157089_PlaylistManager.getStatus(app));
		Playlist loaded = Audio157089_PlaylistManager.getCurrentPlaylist();
		assertNotSame(saved, loaded);
		// matches compares content, so the loaded copy equals the saved one though it is another
		// instance; folder and current index come back too.
		assertTrue(loaded.matches(saved));
		assertEquals("birds", loaded.folder);
		assertEquals(1, loaded.getCurrentIndex());
		assertEquals(AudioItem.Type.STREAM, loaded.getItem(2).type);
		assertEquals("Track 2", loaded.getItem(2).title);

		File file = app.getFileStreamPath("list.json");
		// Two days is 2 × 86,400,000 ms = 172,800,000 ms before now, old enough that the manager
		// reports the file STALE instead of loading it.
		assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
		assertEquals("STALE", notLoaded(manager, "list.json"));
		assertTrue(file.delete());
		assertEquals("NOT_FOUND", notLoaded(manager, "list.json"));
		// A file that is no playlist leaves the loader failed, which sets no status.
		OutputStream out = new FileOutputStream(file);
		out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
		out.close();
		assertEquals("LOADING", notLoaded(manager, "list.json"));
	}

	@Test
	public void expandBuildsTheScreensTracksAndSavesThem() {
		Audio156892_PlaylistManager manager = Robolectric.buildIntentService(Audio156892_PlaylistManager.class).create()
				.get();
		// The skeleton holds identity and metadata but no entries; the EXPAND intent supplies the
		// entries from the four resource arrays.
		Audio156892_PlaylistManager.setCurrentPlaylist(skeleton());
		manager.onHandleIntent(expand("expanded.json"));

		assertEquals("Audio156892/list", broadcast(M1 + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist expanded = Audio156892_PlaylistManager.getCurrentPlaylist();
		String[] files = app.getResources().getStringArray(R.array.Audio156892_track_files);
		String[] titles = app.getResources().getStringArray(R.array.Audio156892_track_titles);
		assertEquals(files.length, expanded.size());
		for (int i = 0; i < files.length; i++) {
			assertEquals(files[i], expanded.getUri(i));
			assertEquals(titles[i], expanded.getItem(i).title);
			assertTrue(expanded.getItem(i).isAsset());
		}
		assertEquals("Someone", expanded.artist);
		// SAVE_AFTER_EXPANDING makes the manager save right after expanding, so a save broadcast,
		// a file and the SAVED status all follow from the one intent.
		assertEquals("expanded.json", broadcast(M1 + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(app.getFileStreamPath("expanded.json").isFile());
		assertEquals(PlaylistStatus.SAVED, Audio156892_PlaylistManager.getStatus(app));
	}

	@Test
	public void saveWithoutAPlaylistReportsErrorSaving() {
		Audio156892_PlaylistManager manager = Robolectric.buildIntentService(Audio156892_PlaylistManager.class).create()
				.get();
		// tearDown left no current playlist, so the save has nothing to write and ends in the
		// error broadcast without creating the file.
		manager.onHandleIntent(new Intent(M1 + "action.SAVE").putExtra(EXTRA + "FILENAME", "none.json"));
		assertEquals("ERROR_SAVING", broadcast(M1 + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
		assertFalse(app.getFileStreamPath("none.json").exists());
	}

	@Test
	public void cancelStopsTheWork() throws Exception {
		Audio157089_PlaylistManager manager = Robolectric.buildIntentService(Audio157089_PlaylistManager.class).create()
				.get();
		Audio157089_PlaylistManager.setCurrentPlaylist(tracks("kept", 2));
		manager.onHandleIntent(new Intent(M2 + "action.SAVE").putExtra(EXTRA + "FILENAME", "kept.json"));
		// CANCEL goes through onStartCommand, not onHandleIntent, and the test expects it to make
		// the next handled load end as CANCELLED_LOADING with no PLAYLIST_LOADED.
		manager.onStartCommand(new Intent(M2 + "action.CANCEL"), 0, 1);
		manager.onHandleIntent(load("kept.json"));
		assertEquals("CANCELLED_LOADING", broadcast(M2 + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
		assertNull(broadcast(M2 + "broadcast.PLAYLIST_LOADED"));

		// A cancel while a playlist file is still being read gives no playlist once the read ends.
		final CountDownLatch requested = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		// From here the builder is cancelled in the middle of an HTTP read: the handler signals
		// requested when the request arrives, then holds its answer until release.
		String base = serve();
		server.createContext("/slow.m3u", exchange -> {
			requested.countDown();
			try {
				release.await(20, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// answers at once
			}
			byte[] bytes = "#EXTM3U\nslow.mp3\n".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		// withEntries takes four parallel arrays, one element per entry: URIs, titles,
		// descriptions and types.
		final Playlist.Builder builder = new Playlist.Builder("slow", "Slow").withEntries(new String[] { base + "/slow.m3u" },
				new String[] { "Slow" }, new String[] { "" }, new String[] { "playlist" });
		FutureTask<Playlist> build = new FutureTask<Playlist>(builder::build);
		new Thread(build).start();
		assertTrue(requested.await(10, TimeUnit.SECONDS));
		// Cancelling after the request is seen and before the server answers lands the cancel
		// while the read is still blocked; the 20 s get gives the build time to end once released.
		builder.cancel();
		release.countDown();
		assertNull(build.get(20, TimeUnit.SECONDS));
		assertTrue(builder.isCancelled());
	}

	@Test
	public void expansionPutsTheServedTracksInPlaceOfTheEntry() throws Exception {
		String base = serve();
		// The M3U body has a live entry with length -1 and a relative path with length 95, and a
		// blank line between them.
		answer("/radio.m3u", "#EXTM3U\n#EXTINF:-1,Live Coo\n" + base + "/live\n\n#EXTINF:95,Dawn Song\nsongs/dawn.mp3\n");
		answer("/more.pls", "[playlist]\nFile1=" + base + "/one.mp3\nTitle1=One\nLength1=30\nFile2=" + base
				+ "/two\nNumberOfEntries=2\n");
		Playlist playlist = new Playlist.Builder("id", "Birds").withEntries(
				new String[] { "a.wav", base + "/radio.m3u", base + "/more.pls", base + "/stream" },
				new String[] { "Asset", "Radio", "More", "Stream" }, new String[] { "", "On air", "", "" },
				new String[] { "asset", "playlist", "playlist", "stream" }).build();

		// Four entries become six items: the asset stays; the M3U's two tracks replace Radio,
		// songs/dawn.mp3 resolved against the server base, the -1 track as STREAM and the 95 one
		// as URL; the PLS gives One as URL and the untitled two as a STREAM titled after its
		// entry, More; the last entry stays a stream.
		String[][] expected = { { "a.wav", "Asset", "ASSET" }, { base + "/live", "Live Coo", "STREAM" },
				{ base + "/songs/dawn.mp3", "Dawn Song", "URL" }, { base + "/one.mp3", "One", "URL" },
				{ base + "/two", "More", "STREAM" }, { base + "/stream", "Stream", "STREAM" } };
		assertEquals(expected.length, playlist.size());
		for (int i = 0; i < expected.length; i++) {
			AudioItem item = playlist.getItem(i);
			assertEquals(expected[i][0], item.uri);
			assertEquals(expected[i][1], item.title);
			assertEquals(expected[i][2], item.type.name());
		}
		assertEquals("On air", playlist.getItem(1).description);

		// A playlist file that cannot be read fails the whole build.
		Playlist.Builder failing = new Playlist.Builder("id", "Birds").withEntries(new String[] { base + "/gone.m3u" },
				new String[] { "Gone" }, new String[] { "" }, new String[] { "playlist" });
		// No context is registered for /gone.m3u, so the server answers 404; build returns null
		// while isCancelled stays false, which tells a failure apart from a cancel.
		assertNull(failing.build());
		assertFalse(failing.isCancelled());
	}

	@Test
	public void stepsFollowRepeatAndShuffleVisitsEveryTrackOnce() {
		// Five entries at indices 0 to 4, under the repeat mode the builder leaves: stepping past
		// either end fails and keeps the index.
		Playlist playlist = tracks("steps", 5);
		playlist.setCurrentIndex(4);
		assertFalse(playlist.moveToNext(Playlist.TriggerType.MANUAL));
		assertEquals(4, playlist.getCurrentIndex());
		playlist.setCurrentIndex(0);
		assertFalse(playlist.moveToPrevious());
		assertEquals(0, playlist.getCurrentIndex());

		// ALL_TRACKS wraps both ways: previous from 0 goes to 4, and a completed next from 4 goes
		// to 0.
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(playlist.moveToPrevious());
		assertEquals(4, playlist.getCurrentIndex());
		assertTrue(playlist.moveToNext(Playlist.TriggerType.COMPLETED));
		assertEquals(0, playlist.getCurrentIndex());

		// ONE_TRACK replays the same index when a track completes, but a manual next still
		// advances, here wrapping from 4 to 0.
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		playlist.setCurrentIndex(4);
		assertTrue(playlist.moveToNext(Playlist.TriggerType.COMPLETED));
		assertEquals(4, playlist.getCurrentIndex());
		assertTrue(playlist.moveToNext(Playlist.TriggerType.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.OFF;
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.setCurrentIndex(2);
		// Shuffling from index 2 with repeat off: each manual next must reach an index not yet
		// visited, until moveToNext returns false after all five have played once.
		playlist.shuffle();
		Set<Integer> played = new HashSet<Integer>();
		played.add(2);
		while (playlist.moveToNext(Playlist.TriggerType.MANUAL)) {
			assertTrue(played.add(playlist.getCurrentIndex()));
		}
		assertEquals(5, played.size());
		// Shuffling changes only the play order; getUri still returns the entries in their listed
		// order.
		for (int i = 0; i < 5; i++) {
			assertEquals("track" + i + ".wav", playlist.getUri(i));
		}
		Playlist listed = tracks("steps", 5);
		// sharesOrderWith compares play order, so the shuffled list differs from a fresh
		// unshuffled one with the same entries.
		assertFalse(playlist.sharesOrderWith(listed));
		assertTrue(playlist.sharesOrderWith(playlist));
	}

	/**
	 * Entry i is trackI.wav titled "Track i", with the title reused as its description; only index
	 * 2 is a stream, so lists shorter than three have none.
	 */
	private static Playlist tracks(String id, int count) {
		String[] files = new String[count];
		String[] titles = new String[count];
		String[] types = new String[count];
		for (int i = 0; i < count; i++) {
			files[i] = "track" + i + ".wav";
			titles[i] = "Track " + i;
			types[i] = i == 2 ? "stream" : "asset";
		}
		return new Playlist.Builder(id, id).withEntries(files, titles, titles, types).build();
	}

	private Playlist skeleton() {
		Playlist.Builder builder = new Playlist.Builder(app);
		builder.id = "Audio156892/list";
		builder.className = Audio156892.class.getName();
		builder.folder = "birds";
		builder.artist = "Someone";
		builder.version = 3;
		return builder.build();
	}

	private static Intent expand(String filename) {
		return new Intent(M1 + "action.EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio156892_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio156892_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio156892_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio156892_track_types)
				.putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	private static Intent load(String filename) {
		return new Intent(M2 + "action.LOAD").putExtra(EXTRA + "FILENAME", filename);
	}

	/**
	 * Clearing earlier broadcasts keeps a result from a previous load from being found again; the
	 * returned STATUS extra says why this load failed.
	 */
	private String notLoaded(Audio157089_PlaylistManager manager, String filename) {
		shadowOf(app).clearBroadcastIntents();
		manager.onHandleIntent(load(filename));
		assertNull(broadcast(M2 + "broadcast.PLAYLIST_LOADED"));
		return broadcast(M2 + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS");
	}

	/**
	 * Robolectric hands bindService the binder registered for this exact intent, so the action and
	 * component here must equal what the screen binds with.
	 */
	private void bind(Class<? extends Service> type, String action) {
		Intent intent = new Intent(action, null, app, type);
		Service service = Robolectric.buildService(type, intent).create().get();
		services.add(service); // the binder holds it weakly
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
				service.onBind(intent));
	}

	/**
	 * Searches from the newest broadcast back, so a test that sends the same action twice sees the
	 * latest one; null when none was sent.
	 */
	private Intent broadcast(String action) {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (action.equals(sent.get(i).getAction())) {
				return sent.get(i);
			}
		}
		return null;
	}

	private String serve() throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// A cached pool keeps other requests served while a handler blocks, as the slow one in the
		// cancel test does.
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private void answer(String path, String body) {
		server.createContext(path, exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
