/*
 * Plays the Audio157089 screen's asset tracks through a real AudioService with Robolectric's fake
 * media player. Setup registers each asset with a fixed duration, creates the service and hands
 * its binder to the screen's bind. run() then loops the main looper, passing every startService
 * intent meant for AudioService to it and dropping the rest. Playback time moves only when runFor
 * advances the looper clock, so positions and track ends are exact.
 */
package com.alrelor.suara.burung.perkutut.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alrelor.suara.burung.perkutut.mp3.AudioService.PlaybackState;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Playback: Audio157089 drives a real AudioService through its bind and its startService intents,
 * which Robolectric records and this test hands on. Every asset track lasts DURATION ms.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	private static final String P = "com.alrelor.suara.burung.perkutut.mp3.";
	/**
	 * 3000 ms, which the screen shows as 0:03.
	 */
	private static final int DURATION = 3000;

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication host = shadowOf(app);
	private AudioService service;
	private Audio157089 screen;

	@Before
	public void setUp() throws Exception {
		// A FileDescriptor's DataSource is named after the object, which each openFd makes anew;
		// the asset's offset in the package tells the files apart instead.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// Each track file gets duration DURATION and a preparation delay of 0, so every track is
		// ready at once.
		for (String name : app.getResources().getStringArray(R.array.Audio157089_track_files)) {
			// The descriptor is closed after use; only its offset and length are needed to name
			// the source.
			try (AssetFileDescriptor afd = app.getAssets().openFd(name)) {
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
						new ShadowMediaPlayer.MediaInfo(DURATION, 0));
			}
		}
		service = Robolectric.buildService(AudioService.class).create().get();
		Intent bind = new Intent(P + "audio.action.START", null, app, AudioService.class);
		// Registered for this exact intent, so only a bind with an equal intent receives this
		// service.
		host.setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, AudioService.class), service.onBind(bind));
		// Any other bind (the screen's cache service) reaches a real AudioCacheService.
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		host.setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
	}

	@After
	public void tearDown() {
		// Clears the descriptor naming rule so that it does not leak into other tests.
		DataSource.reset();
	}

	private void launch() {
		screen = Robolectric.buildActivity(Audio157089.class).setup().get();
		run();
	}

	/** Runs the main looper, handing each intent started for the audio service to it. */
	private void run() {
		// Five passes, because handling one intent can post work that starts another.
		for (int round = 0; round < 5; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent started;
			while ((started = host.getNextStartedService()) != null) {
				// Starts meant for other services are taken off the record and ignored.
				if (AudioService.class.getName().equals(started.getComponent().getClassName())) {
					service.onStartCommand(started, 0, 1);
				}
			}
		}
	}

	private void runFor(int ms) {
		// Advances the clock, firing the progress updates and track completions due in that span,
		// then relays any starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		run();
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		run();
	}

	private void tapRow(int row) {
		// Rows are the children of the recycler's first child, so row is an index into that view.
		ViewGroup rows = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
		rows.getChildAt(row).performClick();
		run();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private String title(int index) {
		return app.getResources().getStringArray(R.array.Audio157089_track_titles)[index];
	}

	private String playingTitle() {
		return service.getCurrentItem().title;
	}

	@Test
	public void rowTapPlaysAndTheControlsDriveTheService() {
		launch();
		tapRow(1);
		assertEquals(PlaybackState.Playing, service.getPlaybackState());
		assertEquals(title(1), playingTitle());
		assertEquals(title(1), text(R.id.track_title));
		assertEquals("0:03", text(R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		runFor(1500);
		// 1500 ms of play shows as 0:01, since only whole seconds are shown.
		assertEquals("0:01", text(R.id.time_current));

		// Pause, then play goes on from where it was.
		click(R.id.pause);
		assertEquals(PlaybackState.Paused, service.getPlaybackState());
		assertEquals(PlaybackState.Paused, service.getPlaylist().playbackState);
		int pausedAt = service.getCurrentPosition();
		// At least 1500, because the clock moved 1500 ms while the track played.
		assertTrue(pausedAt >= 1500);
		runFor(500);
		// The position stays put while paused, even as the clock moves 500 ms.
		assertEquals(pausedAt, service.getCurrentPosition());
		click(R.id.play);
		assertEquals(PlaybackState.Playing, service.getPlaybackState());
		assertEquals(title(1), playingTitle());
		assertTrue(service.getCurrentPosition() >= pausedAt);

		// Next from row 1 goes to row 2, and the two prevs then come back to row 0.
		click(R.id.next);
		assertEquals(title(2), playingTitle());
		assertEquals(title(2), text(R.id.track_title));
		click(R.id.prev);
		click(R.id.prev);
		assertEquals(title(0), playingTitle());
		assertEquals(PlaybackState.Playing, service.getPlaybackState());

		// Share sends the now-playing text.
		shadowOf(screen).clickMenuItem(R.id.share);
		Intent sent = host.getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// The shared text is listening_to formatted with the current title.
		assertEquals(app.getString(R.string.listening_to, title(0)), sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aFinishedTrackMovesOnAsRepeatSays() {
		launch();
		// Repeat off: the last track ends and the service stops.
		tapRow(2);
		// 100 ms past the end, so the completion has already fired.
		runFor(DURATION + 100);
		assertEquals(PlaybackState.Stopped, service.getPlaybackState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		// A stopped service reports -1 as its duration.
		assertEquals(-1, service.getDuration());

		// The button goes OFF -> ONE_TRACK: the track plays again.
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		tapRow(2);
		runFor(DURATION + 100);
		assertEquals(PlaybackState.Playing, service.getPlaybackState());
		assertEquals(title(2), playingTitle());
		// A position under 1000 ms shows the track restarted from its start rather than running
		// on.
		assertTrue(service.getCurrentPosition() < 1000);

		// ONE_TRACK -> ALL_TRACKS: past the last track comes the first.
		click(R.id.indicator_repeat);
		// Track 2 had played about 100 ms, so a full DURATION ends it, and ALL_TRACKS wraps to row
		// 0.
		runFor(DURATION);
		assertEquals(PlaybackState.Playing, service.getPlaybackState());
		assertEquals(title(0), playingTitle());
	}

	@Test
	public void shuffleButtonReordersAndPersists() {
		launch();
		tapRow(0);
		// A playlist in the listed order, used only to compare against the service's order.
		Playlist listed = new Playlist.Builder(app).addTracks(app, R.array.Audio157089_track_files, R.array.Audio157089_track_titles,
				R.array.Audio157089_track_descriptions, R.array.Audio157089_track_types).build();
		// The current track leads a new order; the other two come in either order, so shuffle
		// until they swap.
		click(R.id.indicator_shuffle);
		// Each retry clicks twice, off then on, to draw a new order. With two tracks free, each
		// draw keeps the listed order with chance 1/2, so all 40 tries failing has chance 2^-40.
		for (int tries = 0; tries < 40 && service.getPlaylist().sharesOrderWith(listed); tries++) {
			click(R.id.indicator_shuffle);
			click(R.id.indicator_shuffle);
		}
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertFalse(service.getPlaylist().sharesOrderWith(listed));
		// The shuffle mode is kept in shared preferences under PLAYLIST_MODE.
		assertEquals("SHUFFLE", app.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null));
		click(R.id.next);
		// The swapped order is 0, 2, 1, so next from row 0 plays row 2.
		assertEquals(title(2), playingTitle());
	}

	@Test
	public void soundboardPlayRestartsAPlayingSoundAndIgnoresUnknownActions() {
		// Created without a screen or a bind; its playlist is set directly.
		SoundboardService board = Robolectric.buildService(SoundboardService.class).create().get();
		Playlist sounds = new Playlist.Builder(app).addTracks(app, R.array.Audio157089_track_files, R.array.Audio157089_track_titles,
				R.array.Audio157089_track_descriptions, R.array.Audio157089_track_types).build();
		board.setPlaylist(sounds);
		Intent play = new Intent(board.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 1);
		board.onStartCommand(play, 0, 1);
		runFor(1200);
		assertEquals(PlaybackState.Playing, board.getPlaybackState());
		// The clock moved 1200 ms, so the sound is at least that far in.
		assertTrue(board.getCurrentPosition() >= 1200);

		// Sending the same play intent for a sound already playing starts it over.
		board.onStartCommand(play, 0, 2);
		run();
		assertEquals(PlaybackState.Playing, board.getPlaybackState());
		assertEquals(title(1), board.getCurrentItem().title);
		// A position under 100 ms shows it restarted instead of going on from 1200.
		assertTrue(board.getCurrentPosition() < 100);

		runFor(500);
		int position = board.getCurrentPosition();
		// Neither an unknown action nor the audio service's STOP action changes the board's
		// playback.
		board.onStartCommand(new Intent(P + "soundboard.action.UNKNOWN"), 0, 3);
		board.onStartCommand(new Intent(P + "audio.action.STOP"), 0, 4);
		run();
		assertEquals(PlaybackState.Playing, board.getPlaybackState());
		// No clock time passed since the position was read, so an equal position shows nothing
		// restarted.
		assertEquals(position, board.getCurrentPosition());

		board.onStartCommand(new Intent(board.getPauseAction()), 0, 5);
		assertEquals(PlaybackState.Paused, board.getPlaybackState());
		// Pausing keeps the current item.
		assertNotNull(board.getCurrentItem());
	}
}
