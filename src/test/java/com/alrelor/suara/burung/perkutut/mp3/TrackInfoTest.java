/*
 * Each test builds a screen, rewrites one playlist row through reflection to point at this server,
 * selects Track info for that row, and waits for the outcome by idling the main looper and
 * sleeping in turns. The server answers its status page from statusPage; a null there holds the
 * response on release, so a lookup can be cancelled mid-request. setUp also makes both services
 * bindable, and RingtoneTest reuses bindable.
 */
package com.alrelor.suara.burung.perkutut.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The context menu's Track info: the wait dialog (3) while the lookup runs, then the info dialog (2).
 * Live streams are looked up on a status page served here on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	/**
	 * Read on the server's handler thread, so writes from the test thread must be visible there;
	 * null means hold the answer.
	 */
	private volatile String statusPage = "";
	/** Held here: the binders keep only weak references. */
	private Service[] services;

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only /7.html has a handler; it is where the stream lookup in these tests is expected to
		// ask.
		server.createContext("/7.html", exchange -> {
			if (statusPage == null) {
				try {
					// Waits at most 5 s, so a test that never releases still gets an answer.
					release.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			// String.valueOf turns a null still left after the wait into the text "null"; the page
			// is sent as ISO-8859-1 bytes.
			byte[] page = String.valueOf(statusPage).getBytes("ISO-8859-1");
			exchange.sendResponseHeaders(200, page.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(page);
			}
		});
		server.start();
		services = new Service[] { bindable(AudioService.class, "audio.action.START"),
				bindable(AudioCacheService.class, "AudioCache.action.START") };
	}

	/** Robolectric binds only the services it is given, one binder for each of the screens' bind intents. */
	static Service bindable(Class<? extends Service> type, String action) {
		Application app = RuntimeEnvironment.getApplication();
		// The action gets the package prefix and the intent names the service class, matching the
		// intent the screens bind with.
		Intent intent = new Intent("com.alrelor.suara.burung.perkutut.mp3." + action, null, app, type);
		Service service = Robolectric.buildService(type).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
		return service;
	}

	@After
	public void tearDown() {
		// Releasing first lets a handler still blocked on the latch return before the server
		// stops.
		release.countDown();
		server.stop(0);
	}

	/** An asset, and a remote file whose tags name an artist, album and year: no stream section. */
	@Test
	public void fileTracksShowTitleAndDescriptionOnly() {
		Activity screen = Robolectric.buildActivity(Audio156892.class).setup().get();
		assertTitleAndDescriptionOnly(screen, 0, "Morning Call", "A placeholder tone at 392 Hz.");

		String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/tagged.mp3";
		ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
		for (Class<? extends Activity> type : Arrays.asList(Audio156892.class, Audio157089.class)) {
			screen = Robolectric.buildActivity(type).setup().get();
			Playlist playlist = ReflectionHelpers.getField(screen, "playlist");
			AudioItem item = playlist.getItem(1);
			// Row 1 becomes a URL track whose tags exist in the shadow retriever, yet the dialog
			// still shows no artist, album or year section.
			item.type = AudioItem.Type.URL;
			item.uri = uri;
			assertTitleAndDescriptionOnly(screen, 1, item.title, item.description);
		}
	}

	private static void assertTitleAndDescriptionOnly(Activity screen, int row, String title, String description) {
		screen.onContextItemSelected(trackInfoItem(row));
		Dialog info = awaitDialog(screen, 2);

		assertEquals(title, text(info, R.id.title_text));
		assertEquals(description, text(info, R.id.description_text));
		for (int id : new int[] { R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text }) {
			assertEquals(View.GONE, info.findViewById(id).getVisibility());
		}
		// The wait dialog must be gone once the info dialog shows.
		assertNull(shadowOf(screen).getDialogById(3));
	}

	@Test
	public void streamStatusPageFillsStreamSection() {
		// The body's numbers trace into the expected lines below: 12 current listeners of 20, peak
		// 30, max 100, bitrate 128, and the last field is the song title with &amp; decoded.
		statusPage = "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
				+ "<body>12,1,30,100,20,128,Dawn Chorus &amp; Friends</body></html>";
		Audio157089 screen = Robolectric.buildActivity(Audio157089.class).setup().get();
		streamRow(screen);
		screen.onContextItemSelected(trackInfoItem(0));
		Dialog info = awaitDialog(screen, 2);

		String nl = System.getProperty("line.separator");
		// The row's title, a blank line, then the stream's current song.
		assertEquals("Garden Song" + nl + nl + "Dawn Chorus & Friends", text(info, R.id.title_text));
		assertEquals(screen.getString(R.string.metadata_status_online) + nl
				+ screen.getString(R.string.metadata_current_listeners, 12, 20) + nl
				+ screen.getString(R.string.metadata_peak_listeners, 30) + nl
				+ screen.getString(R.string.metadata_max_listeners, 100) + nl
				+ screen.getString(R.string.metadata_bitrate, 128), text(info, R.id.shoutcast_text));
	}

	@Test
	public void unreadableStatusPageEndsTheWait() {
		statusPage = "<html><body>Stream is up, listeners: 12</body></html>";
		Audio156892 screen = Robolectric.buildActivity(Audio156892.class).setup().get();
		streamRow(screen);
		screen.onContextItemSelected(trackInfoItem(0));
		assertTrue(shadowOf(screen).getDialogById(3).isShowing());

		// An unreadable page removes the wait dialog, shows no info dialog and reports through a
		// toast.
		await(() -> shadowOf(screen).getDialogById(3) == null);
		assertNull(shadowOf(screen).getDialogById(2));
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cancellingTheWaitCancelsTheLookup() throws Exception {
		// Null holds the server's answer until release, so the lookup is still running when the
		// wait dialog is cancelled.
		statusPage = null;
		Audio157089 screen = Robolectric.buildActivity(Audio157089.class).setup().get();
		streamRow(screen);
		screen.onContextItemSelected(trackInfoItem(0));
		// The screen's running lookup, read straight from its field.
		TrackInfoLoader<?> lookup = screen.trackInfoTask;
		assertNotNull(lookup);

		shadowOf(screen).getDialogById(3).cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(lookup.isCancelled());
		assertNull(shadowOf(screen).getDialogById(3));
		// A valid page then arrives late; about half a second of idling gives it time, and still
		// no info dialog may follow the cancel.
		statusPage = "1,1,1,1,1,1,Late";
		release.countDown();
		for (int i = 0; i < 20; i++) {
			idle(25);
		}
		assertNull(shadowOf(screen).getDialogById(2));
	}

	/** Turns the screen's first row into a live stream served here. */
	private void streamRow(Activity screen) {
		Playlist playlist = ReflectionHelpers.getField(screen, "playlist");
		AudioItem item = playlist.getItem(0);
		item.type = AudioItem.Type.STREAM;
		item.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
	}

	private static RoboMenuItem trackInfoItem(int position) {
		RoboMenuItem item = new RoboMenuItem(position);
		// Group 6 is the one these tests see opening Track info; the row position is the item id.
		item.setGroupId(6);
		return item;
	}

	private static Dialog awaitDialog(Activity screen, int id) {
		// Waits until the dialog both exists and is showing, not only until it is created.
		await(() -> shadowOf(screen).getDialogById(id) != null && shadowOf(screen).getDialogById(id).isShowing());
		return shadowOf(screen).getDialogById(id);
	}

	private static void await(BooleanSupplier done) {
		// 200 tries with about 25 ms of sleep each bound the wait near 5 s before failing.
		for (int i = 0; i < 200; i++) {
			if (done.getAsBoolean()) {
				return;
			}
			idle(25);
		}
		fail("timed out");
	}

	/**
	 * Idling before and after the sleep runs both what was already posted and what background work
	 * posted during it.
	 */
	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idle();
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		// Reading a text also asserts that its view is shown.
		assertEquals(View.VISIBLE, view.getVisibility());
		return view.getText().toString();
	}
}
