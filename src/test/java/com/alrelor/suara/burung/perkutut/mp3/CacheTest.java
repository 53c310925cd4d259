/*
 * Drives AudioCacheService against a local HTTP server that answers with audio, with an HTML page,
 * or with half a body held back on a latch. Robolectric only records started services, so the
 * helpers pull each recorded intent and run it: runNext builds a fresh service per intent, while
 * runApp keeps one instance per class. waitFor idles the main looper between short sleeps, so
 * callbacks posted by background work arrive before item state is checked.
 */
package com.alrelor.suara.burung.perkutut.mp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.alrelor.suara.burung.perkutut.mp3.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/**
 * The audio cache: AudioCacheService with the downloader, saver, loader and delete task it starts.
 * Robolectric does not start services by itself, so each intent the service starts is handed on here.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	/**
	 * Prefix of every action and extra name; the strings built from it must match the service's
	 * exactly.
	 */
	private static final String P = "com.alrelor.suara.burung.perkutut.mp3.";
	private static final byte[] SOUND = "ID3 not really a bird call, but bytes to keep".getBytes();

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication host = shadowOf(app);
	/**
	 * Holds the /slow.mp3 handler after its first half; the cancel test or tearDown counts it
	 * down.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	private AudioCacheService cache;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which url() reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/bird.mp3", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, SOUND.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(SOUND);
			}
		});
		// Answers 200 with an HTML type under an .mp3 path, so only the content type marks the
		// answer as wrong.
		server.createContext("/login.mp3", exchange -> {
			byte[] page = "<html><body>Sign in</body></html>".getBytes();
			exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
			exchange.sendResponseHeaders(200, page.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(page);
			}
		});
		server.createContext("/slow.mp3", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			// Announces twice the length but sends only one copy and then waits, so the download
			// stays open mid-body.
			exchange.sendResponseHeaders(200, SOUND.length * 2);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(SOUND);
				out.flush();
				// Bounded at 10 s, so the server thread ends even if the latch is never released.
				release.await(10, TimeUnit.SECONDS);
				out.write(SOUND);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		server.start();
		// Built with create() only; each test starts its work by calling onStartCommand itself.
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
	}

	@After
	public void tearDown() {
		// Released before stop, so a handler still blocked on the latch returns; stop(0) waits no
		// longer.
		release.countDown();
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private void send(String action, String uri) {
		// Every request carries AUTOPLAY true and start id 1; the download test checks that the
		// flag reaches the DOWNLOADED broadcast.
		cache.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", uri)
				.putExtra(P + "extra.AUTOPLAY", true), 0, 1);
	}

	/** Runs the next service the app started (which must be of the given class) with its intent. */
	private Intent runNext(Class<? extends Service> type) {
		// Idles first, so work the service posted to the main thread has already made its
		// startService calls.
		shadowOf(Looper.getMainLooper()).idle();
		// Takes the oldest recorded start off the list, so the next call sees the one after it.
		Intent intent = host.getNextStartedService();
		assertNotNull("no service started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		Robolectric.buildService(type, intent).create().startCommand(0, 1);
		return intent;
	}

	private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		// At most 500 rounds with a 20 ms sleep each, about 10 s, before the test fails.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}

	private Intent lastBroadcast(String action) {
		Intent found = null;
		// Every broadcast sent stays recorded; the loop keeps the last one with this action, and
		// returns null when none match.
		for (Intent intent : host.getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				found = intent;
			}
		}
		return found;
	}

	@Test
	public void downloadEndsWithTheFileInTheCache() throws Exception {
		String uri = url("/bird.mp3");
		send("DOWNLOAD", uri);
		assertEquals(CacheState.QUEUED, cache.getItemStatus(uri));
		Intent request = runNext(FileDownloader.class);
		assertEquals("audio/*", request.getStringExtra(P + "extra.ACCEPT_HEADER"));

		waitFor("DOWNLOADED", () -> cache.getItemStatus(uri) == CacheState.DOWNLOADED);
		CacheItem item = cache.getItem(uri);
		assertTrue(item.cached);
		File file = new File(cache.getItemPath(uri));
		assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
		assertArrayEquals(SOUND, Files.readAllBytes(file.toPath()));
		Intent downloaded = lastBroadcast(P + "AudioCache.broadcast.DOWNLOADED");
		assertEquals(file.getPath(), downloaded.getStringExtra(P + "extra.TO_PATH"));
		assertTrue(downloaded.getBooleanExtra(P + "extra.AUTOPLAY", false));

		// Asked again, a cached item whose file is there is not fetched a second time.
		send("DOWNLOAD", uri);
		// Idled so that any service the repeat request would start gets recorded before the null
		// check.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(host.getNextStartedService());
		assertNotNull(lastBroadcast(P + "AudioCache.broadcast.ALREADY_IN_CACHE"));
	}

	@Test
	public void anHtmlAnswerEndsInError() throws Exception {
		String uri = url("/login.mp3");
		send("DOWNLOAD", uri);
		runNext(FileDownloader.class);

		// Ends in ERROR, with no file left behind, not even a partial one.
		waitFor("ERROR", () -> cache.getItemStatus(uri) == CacheState.ERROR);
		assertFalse(cache.isCached(uri));
		assertFalse(new File(cache.getItemPath(uri)).exists());
		Intent error = lastBroadcast(P + "AudioCache.broadcast.ERROR");
		assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
		assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		String uri = url("/slow.mp3");
		send("DOWNLOAD", uri);
		shadowOf(Looper.getMainLooper()).idle();
		Intent request = host.getNextStartedService();
		// Built by hand rather than through runNext, because the cancel intent must reach this
		// same running instance.
		FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().startCommand(0, 1).get();
		// Here DOWNLOADING means the transfer is open and the server is blocked on the latch.
		waitFor("DOWNLOADING", () -> cache.getItemStatus(uri) == CacheState.DOWNLOADING);

		cache.cancelDownload(uri);
		// cancelDownload starts FileDownloader again with a cancel intent, which is taken here and
		// delivered below.
		Intent cancel = host.getNextStartedService();
		assertEquals(FileDownloader.class.getName(), cancel.getComponent().getClassName());
		// Start id 2 goes to the instance whose download is running.
		downloader.onStartCommand(cancel, 0, 2);
		// The rest of the body is released only after the cancel is delivered, so the download is
		// still open when the cancel arrives.
		release.countDown();
		waitFor("CANCELLED", () -> cache.getItemStatus(uri) == CacheState.CANCELLED);
		assertFalse(cache.isCached(uri));
		assertFalse(new File(cache.getItemPath(uri)).exists());
	}

	@Test
	public void deleteRemovesTheFileAndResetsTheItem() throws Exception {
		String uri = url("/bird.mp3");
		// The cache directory may not exist yet in a fresh test, so mkdirs creates it before the
		// file is written.
		new File(cache.getCacheDirectory()).mkdirs();
		File file = new File(cache.createItemPath(uri));
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(SOUND);
		}
		// The item is put into the DOWNLOADED state by hand, without any download.
		cache.setItemPath(uri, file.getPath());
		cache.setItemFlag(uri, true);
		cache.setItemStatus(uri, CacheState.DOWNLOADED);

		send("DELETE", uri);
		// The delete runs as a separate task, so the test waits for its DELETED broadcast.
		waitFor("DELETED", () -> lastBroadcast(P + "AudioCache.broadcast.DELETED") != null);
		assertFalse(file.exists());
		assertFalse(cache.isCached(uri));
		// The item's state goes back to READY.
		assertEquals(CacheState.READY, cache.getItemStatus(uri));
	}

	@Test
	public void selectingAnotherFileSavesTheCurrentOneFirstAndLoadsItBack() throws Exception {
		String uri = url("/bird.mp3");
		// With no cache file selected before, only a loader is started and no saver.
		cache.selectCacheFile("first_cache.dat");
		// No file yet: it loads as an empty map.
		assertEquals("first_cache.dat", runNext(AudioCacheLoader.class).getStringExtra(P + "extra.FILENAME"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("first_cache.dat", lastBroadcast(P + "AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
		cache.setItemPath(uri, "/data/bird.mp3");
		cache.setItemFlag(uri, true);
		// Progress 1500 and the PAUSED state are both checked again after the file is loaded back.
		cache.setItemStatusAndProgress(uri, 1500, CacheState.PAUSED);

		// Switching files starts a saver for the current file and then a loader for the new one,
		// in that order.
		cache.selectCacheFile("second_cache.dat");
		assertEquals("first_cache.dat", runNext(AudioCacheSaver.class).getStringExtra(P + "extra.FILENAME"));
		assertEquals("second_cache.dat", runNext(AudioCacheLoader.class).getStringExtra(P + "extra.FILENAME"));
		shadowOf(Looper.getMainLooper()).idle();
		// The second file starts empty, so the item is no longer in the service.
		assertFalse(cache.hasItem(uri));

		// Switching back saves second_cache.dat and then loads first_cache.dat.
		cache.selectCacheFile("first_cache.dat");
		runNext(AudioCacheSaver.class);
		runNext(AudioCacheLoader.class);
		shadowOf(Looper.getMainLooper()).idle();
		// Path, flag, progress and state all survived the round trip through save and load.
		CacheItem item = cache.getItem(uri);
		assertTrue(item.cached);
		assertEquals("/data/bird.mp3", item.path);
		assertEquals(1500, item.progress);
		assertEquals(CacheState.PAUSED, item.state);
	}

	/** Runs the main looper and hands each started service its intent, until the app is idle. */
	private void runApp(Map<String, Service> services) throws Exception {
		// Twenty rounds with a 20 ms pause each give background work time to post its results.
		for (int round = 0; round < 20; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent started;
			while ((started = host.getNextStartedService()) != null) {
				String name = started.getComponent().getClassName();
				// One instance per service class, made when its first intent arrives and reused
				// afterwards.
				if (!services.containsKey(name)) {
					services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get());
				}
				services.get(name).onStartCommand(started, 0, 1);
			}
			Thread.sleep(20);
		}
	}

	@Test
	public void theScreenResetsAStalePlayingMarkWhenItStarts() throws Exception {
		Map<String, Service> services = new HashMap<>();
		services.put(AudioCacheService.class.getName(), cache);
		services.put(AudioService.class.getName(), Robolectric.buildService(AudioService.class).create().get());
		ComponentName component = new ComponentName(app, AudioService.class);
		Intent bind = new Intent(P + "audio.action.START", null, app, AudioService.class);
		// AudioService answers the screen's bind only for this exact intent.
		host.setComponentNameAndServiceForBindServiceForIntent(bind, component, services.get(component.getClassName()).onBind(bind));
		component = new ComponentName(app, AudioCacheService.class);
		// AudioCacheService answers any bind that no exact intent matched.
		host.setComponentNameAndServiceForBindService(component, cache.onBind(new Intent().setComponent(component)));
		// setup() creates and resumes the screen, and runApp then lets its binds and starts
		// settle.
		ActivityController<Audio156892> screen = Robolectric.buildActivity(Audio156892.class).setup();
		runApp(services);
		String[] tracks = app.getResources().getStringArray(R.array.Audio156892_track_files);
		String uri = tracks[tracks.length - 1];
		// A mark left behind by an earlier session: the service is not playing this track.
		cache.setItemStatus(uri, CacheState.PLAYING);

		// Pausing and stopping the screen leaves the stale mark alone.
		screen.pause().stop();
		runApp(services);
		assertEquals(CacheState.PLAYING, cache.getItemStatus(uri));
		// Only on coming back does the screen check the mark and reset it to STOPPED.
		screen.restart().resume();
		runApp(services);
		assertEquals(CacheState.STOPPED, cache.getItemStatus(uri));
	}
}
