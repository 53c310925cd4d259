/*
 * Holds one MediaPlayer, configured once with its listeners and media audio attributes, from
 * construction until release. Every playback call is gated on the prepared flag, which open and
 * release clear and only setPrepared sets. open also records whether the new source is read over
 * the network.
 */
package com.alrelor.suara.burung.perkutut.mp3;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Wraps the MediaPlayer that AudioService plays through. The player is opened with prepareAsync;
 * the service's OnPreparedListener is told first, and it calls setPrepared once it takes over.
 * Until then the position and duration are unknown (-1). The methods are synchronized because
 * the screens read the position from background threads while the service releases the player
 * on the main thread.
 */
public class PlaybackController {

	/**
	 * Actions that only some sources allow. A live stream has no duration and cannot seek.
	 */
	public enum PlayerAction {
		SEEK_TO
	}

	private MediaPlayer player;
	private boolean prepared;
	private boolean streaming;

	public PlaybackController(MediaPlayer.OnPreparedListener preparedListener, MediaPlayer.OnCompletionListener completionListener,
			MediaPlayer.OnErrorListener errorListener) {
		player = new MediaPlayer();
		player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
		player.setOnPreparedListener(preparedListener);
		player.setOnCompletionListener(completionListener);
		player.setOnErrorListener(errorListener);
	}

	/**
	 * Resets the player and starts preparing the item. An asset is read from the app's assets,
	 * from folder + "/" + uri when a folder is given; any other item is played from its URI.
	 */
	public synchronized void open(Context context, String folder, AudioItem item) throws IOException {
		player.reset();
		// Cleared before the new source is set, so the old track's position and duration stop
		// being reported.
		prepared = false;
		if (item.isAsset()) {
			String path = (folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri;
			AssetFileDescriptor afd = context.getAssets().openFd(path);
			try {
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			} finally {
				// Closed whether or not setDataSource succeeds.
				afd.close();
			}
			streaming = false;
		} else {
			player.setDataSource(item.uri);
			// Any http, https or rtsp uri counts as streaming. A file path such as "/sdcard/a.mp3"
			// does not.
			streaming = item.uri.startsWith("http") || item.uri.startsWith("rtsp");
		}
		player.prepareAsync();
	}

	public synchronized void setPrepared() {
		// After release the player is null, so a late call leaves the controller unprepared.
		prepared = (player != null);
	}

	public synchronized boolean isPrepared() {
		return prepared;
	}

	/**
	 * True when the source is read over the network rather than from the app or a local file.
	 */
	public synchronized boolean isStreaming() {
		return streaming;
	}

	public synchronized boolean isActionSupported(PlayerAction action) {
		if (action == PlayerAction.SEEK_TO) {
			// Requires both a prepared player and a positive duration. Before preparation the
			// answer is false.
			return prepared && player.getDuration() > 0;
		}
		return false;
	}

	public synchronized void start() {
		if (prepared) {
			player.start();
		}
	}

	public synchronized void pause() {
		// Pauses only while playing, so calling it when already paused or stopped does nothing.
		if (prepared && player.isPlaying()) {
			player.pause();
		}
	}

	public synchronized void seekTo(int msec) {
		if (prepared) {
			player.seekTo(msec);
		}
	}

	/**
	 * Returns -1 while nothing is prepared.
	 */
	public synchronized int getCurrentPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	/**
	 * Returns -1 while nothing is prepared, and for a source with no known length.
	 */
	public synchronized int getDuration() {
		if (prepared) {
			int duration = player.getDuration();
			if (duration > 0) {
				return duration;
			}
		}
		return -1;
	}

	/**
	 * Frees the player. The controller cannot be used afterwards.
	 */
	public synchronized void release() {
		// Clearing prepared first turns later start, pause, seek and position calls into no-ops
		// instead of calls on a null player.
		prepared = false;
		if (player != null) {
			player.release();
			player = null;
		}
	}
}
