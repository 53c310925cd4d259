/*
 * Plays one playlist through a PlaybackController, moving among Preparing, Playing, Paused and
 * Stopped. onStartCommand maps the play, pause, skip, stop and rewind actions to methods. playItem
 * opens a track, onPrepared and notifyPrepared start it, and the completion listener moves through
 * the Playlist until it has no next track. Every state change goes through setPlaybackState, which
 * copies the state into the playlist, broadcasts it and cancels the notification unless playing.
 * halt and releasePlayer free the player, the audio focus and the notification together. The
 * action names and the onTrack hooks can be overridden, so a subclass can reuse the same flow.
 */
package com.alrelor.suara.burung.perkutut.mp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import java.io.IOException;

/**
 * Bound and started service that plays the tracks of one playlist. The screens bind it to read
 * its state and hand it their playlist, and send it the actions below with startService. Every
 * change is reported by broadcasts limited to this app. The getters may be called from the
 * screens' background tasks, so the state they read is kept in volatile fields.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {

	public enum PlaybackState {
		Playing, Paused, Preparing, Stopped
	}

	public enum FocusState {
		Focused, Unfocused
	}

	private static final String PREFIX = "com.alrelor.suara.burung.perkutut.mp3.";
	private static final String CHANNEL_ID = "playback";

	/**
	 * Starts at Stopped and is written only by setPlaybackState, which keeps the playlist and the
	 * broadcasts in step with it.
	 */
	volatile PlaybackState playbackState = PlaybackState.Stopped;
	/**
	 * The offset in milliseconds the next play starts from; 0 = from the start.
	 */
	public volatile int startOffset;
	/**
	 * Null while nothing is loaded. playItem creates it, and releasePlayer clears it. Methods copy
	 * it to a local first, so a release on another thread cannot null it between the check and the
	 * use.
	 */
	volatile PlaybackController controller;
	/**
	 * Built in onCreate, because its AudioManager comes from the service's context.
	 */
	FocusHelper focusHelper;
	FocusState focusState = FocusState.Unfocused;
	/**
	 * Set by the screens through setPlaylist; it may be null, and every use copies it to a local
	 * first.
	 */
	private volatile Playlist playlist;
	/**
	 * May be a track outside the playlist, from playUrl.
	 */
	private volatile AudioItem currentItem;
	/**
	 * Set by a pause that a later play of the same track resumes. When it is cleared, that play
	 * starts the track again from startOffset.
	 */
	private volatile boolean resumePending;

	/**
	 * Requests and gives up the audio focus through AudioManager. Losing the focus pauses the
	 * player so that a later play resumes.
	 */
	class FocusHelper implements AudioManager.OnAudioFocusChangeListener {
		private final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		boolean requestFocus(int durationHint) {
			return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		void abandonFocus() {
			audioManager.abandonAudioFocus(this);
		}

		@Override
		public void onAudioFocusChange(int focusChange) {
			// Any loss, even a brief one, pauses with a resume pending. Getting the focus back
			// only marks it as held and does not restart playback.
			if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
				focusState = FocusState.Focused;
			} else {
				focusState = FocusState.Unfocused;
				pausePlayback(true);
			}
		}
	}

	private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			// The hook runs before the playlist moves on, while currentItem is still the finished
			// track.
			onTrackComplete();
			// A track from outside the playlist (playUrl) ends the playback.
			Playlist list = playlist;
			// Moves on only when the finished track is still the playlist's current one and
			// moveToNext accepts a COMPLETED move; otherwise playback stops.
			if (list != null && AudioItem.areSame(list.getCurrentItem(), currentItem) && list.moveToNext(Playlist.TriggerType.COMPLETED)) {
				startOffset = 0;
				playItem(list.getCurrentItem());
			} else {
				stopPlayback();
			}
		}
	};

	private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			AudioItem item = currentItem;
			reportError(item, "Playback error (" + what + ", " + extra + ")");
			// Under MediaPlayer's contract, returning true marks the error as handled, so the
			// completion callback does not follow it.
			return true;
		}
	};

	// ------------------------------------------------------------------------
	// Overridden by SoundboardService.
	// ------------------------------------------------------------------------

	/**
	 * The player type sent with STATE_CHANGED; the screens' bind asks for type 0.
	 */
	int getPlayerType() {
		return 0;
	}

	/**
	 * Tells the services apart; it is also the id of the service's notification.
	 */
	int getServiceKind() {
		return 1;
	}

	public String getPlayAction() {
		return PREFIX + "audio.action.PLAY";
	}

	public String getPauseAction() {
		return PREFIX + "audio.action.PAUSE";
	}

	public String getStopAction() {
		return PREFIX + "audio.action.STOP";
	}

	public String getSkipAction() {
		return PREFIX + "audio.action.SKIP";
	}

	public String getRewindAction() {
		return PREFIX + "audio.action.REWIND";
	}

	protected void onTrackStart() {
	}

	protected void onTrackProgress(String url, long position) {
	}

	protected void onTrackComplete() {
	}

	protected void onTrackError(String url) {
	}

	protected void onTrackPause() {
	}

	protected void onTrackStop() {
	}

	@Override
	public void onCreate() {
		super.onCreate();
		focusHelper = new FocusHelper();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new LocalBinder holding this service, through which the screens reach
		// the public getters and setters.
		return new LocalBinder<>(this);
	}

	/**
	 * A track paused or stopped while it was preparing stays prepared and does not start.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		if (playbackState != PlaybackState.Preparing) {
			PlaybackController player = controller;
			if (player != null) {
				// Marked prepared so a later resumePlayback finds isPrepared true and starts the
				// player at once.
				player.setPrepared();
			}
			return;
		}
		// The state becomes Playing first, because notifyPrepared starts the player only when the
		// state is Playing.
		setPlaybackState(PlaybackState.Playing);
		updateNotification(getTrackName() + " (" + getString(R.string.audio_notification_playing) + ")");
		notifyPrepared();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unknown action is ignored.
		if (intent != null) {
			final String action = intent.getAction();
			if (getPlayAction().equals(action)) {
				playFromIntent(intent);
			} else if (getPauseAction().equals(action)) {
				pausePlayback(true);
			} else if (getSkipAction().equals(action)) {
				skipTrack();
			} else if (getStopAction().equals(action)) {
				stopPlayback();
			} else if (getRewindAction().equals(action)) {
				rewindTrack();
			}
		}
		// After the process is killed, the service is not restarted with an empty intent.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Frees the player, the audio focus and the notification even when stop was never called.
		releasePlayer();
		super.onDestroy();
	}

	// ------------------------------------------------------------------------
	// Playback.
	// ------------------------------------------------------------------------

	/**
	 * Plays the track at TRACK_INDEX of the current playlist; a missing or bad index means the
	 * playlist's current track, or the first. The track already playing or preparing goes on, and
	 * a paused one resumes when a resume is pending; otherwise the track starts again.
	 */
	void playFromIntent(Intent intent) {
		Playlist list = playlist;
		if (list == null || list.size() == 0) {
			return;
		}
		// With no TRACK_INDEX extra, the default is the playlist's current index.
		int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", list.getCurrentIndex());
		if (!list.isValidIndex(index)) {
			// If neither the given index nor the current one is valid, play starts at track 0.
			index = list.isValidIndex(list.getCurrentIndex()) ? list.getCurrentIndex() : 0;
		}
		AudioItem item = list.getItem(index);
		if (list.isCurrentIndex(index) && currentItem != null && AudioItem.areSame(item, currentItem)) {
			if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing) {
				return;
			}
			// A paused track without a pending resume falls through and is opened again from
			// startOffset.
			if (playbackState == PlaybackState.Paused && resumePending && controller != null) {
				resumePlayback();
				return;
			}
		}
		// The current index is set before playItem, so the completion listener's areSame check
		// later matches this track.
		list.setCurrentIndex(index);
		playItem(item);
	}

	/**
	 * Plays the URI in the intent's data on its own, outside the playlist.
	 */
	void playUrl(Intent intent) {
		String url = intent.getDataString();
		if (url != null && url.length() > 0) {
			// The url serves as both uri and title. Since the item is not in the playlist, its
			// completion stops playback instead of moving on.
			playItem(new AudioItem(url, url, "", AudioItem.Type.URL));
		}
	}

	void pauseIfPlaying() {
		if (playbackState == PlaybackState.Playing) {
			pausePlayback(true);
		}
	}

	void resumeFromIntent(Intent intent) {
		if (playbackState == PlaybackState.Paused && controller != null) {
			resumePlayback();
		}
	}

	/**
	 * Pauses a playing or preparing track. With resume set, the next play of the same track goes
	 * on from here.
	 */
	void pausePlayback(boolean resume) {
		PlaybackController player = controller;
		// Does nothing when Stopped or already Paused, so a repeated pause keeps the earlier
		// resumePending.
		if (player != null && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing)) {
			player.pause();
			resumePending = resume;
			AudioItem item = currentItem;
			if (item != null) {
				// Math.max keeps a negative position out of onTrackProgress.
				onTrackProgress(item.uri, Math.max(player.getCurrentPosition(), 0));
			}
			onTrackPause();
			setPlaybackState(PlaybackState.Paused);
		}
	}

	void skipTrack() {
		Playlist list = playlist;
		// MANUAL, unlike the COMPLETED of the completion listener, lets the Playlist tell a skip
		// from a natural end.
		if (list != null && list.moveToNext(Playlist.TriggerType.MANUAL)) {
			startOffset = 0;
			playItem(list.getCurrentItem());
		}
	}

	void rewindTrack() {
		Playlist list = playlist;
		// At the start, when moveToPrevious refuses, the current track keeps playing.
		if (list != null && list.moveToPrevious()) {
			startOffset = 0;
			playItem(list.getCurrentItem());
		}
	}

	void stopPlayback() {
		AudioItem item = currentItem;
		PlaybackController player = controller;
		if (item != null && player != null) {
			// The position is reported before halt releases the player and loses it.
			onTrackProgress(item.uri, Math.max(player.getCurrentPosition(), 0));
		}
		onTrackStop();
		halt();
		// This ends the started service; while screens stay bound, Android keeps it until they
		// unbind.
		stopSelf();
	}

	/**
	 * Asks for the audio focus unless the service holds it already.
	 */
	void resetFocus() {
		if (focusState != FocusState.Focused) {
			// When the request is refused, playback goes on without the focus, and the next play
			// asks again.
			if ((focusHelper != null) && focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
				focusState = FocusState.Focused;
			}
		}
	}

	/**
	 * Called once the prepared player is taken over: it starts at startOffset when the state says
	 * Playing.
	 */
	void notifyPrepared() {
		PlaybackController player = controller;
		if (player == null) {
			return;
		}
		// Marked prepared before the seek, so the seek, and the screens' getters, see a prepared
		// player.
		player.setPrepared();
		// The seek happens only for a positive offset on a player that supports SEEK_TO; e.g.
		// 30000 on a player without SEEK_TO starts from where the player is, and the offset is
		// still cleared.
		if (startOffset > 0 && player.isActionSupported(PlaybackController.PlayerAction.SEEK_TO)) {
			player.seekTo(startOffset);
		}
		startOffset = 0;
		if (playbackState == PlaybackState.Playing) {
			player.start();
		}
		onTrackStart();
	}

	private void resumePlayback() {
		// Cleared at once, so a second play does not take this resume path again.
		resumePending = false;
		resetFocus();
		PlaybackController player = controller;
		// Callers check that controller is non-null before calling, so no null check is made here.
		if (player.isPrepared()) {
			setPlaybackState(PlaybackState.Playing);
			player.start();
			updateNotification(getTrackName() + " (" + getString(R.string.audio_notification_playing) + ")");
		} else {
			// Still preparing: onPrepared starts it.
			setPlaybackState(PlaybackState.Preparing);
		}
	}

	private void playItem(AudioItem item) {
		if (item == null) {
			stopPlayback();
			return;
		}
		currentItem = item;
		// A new open always starts fresh, so a pending resume from an earlier track is dropped.
		resumePending = false;
		resetFocus();
		// The controller is kept across tracks; open loads each new item into it.
		if (controller == null) {
			controller = new PlaybackController(this, completionListener, errorListener);
		}
		// The state becomes Preparing before open, so onPrepared starts the track even when
		// preparation finishes quickly.
		setPlaybackState(PlaybackState.Preparing);
		// Both broadcasts go before open, so the screens show the new track even when opening
		// fails.
		sendAppBroadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
		sendAppBroadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
		Playlist list = playlist;
		try {
			// folder is null for a track played without a playlist.
			controller.open(this, list != null ? list.folder : null, item);
		} catch (IOException | RuntimeException e) {
			// When the exception has no message, its toString() still gives the screens some text.
			reportError(item, e.getMessage() != null ? e.getMessage() : e.toString());
		}
	}

	/**
	 * Stops on a failed track, then tells the screens why. The STATE_CHANGED broadcast goes first
	 * because the screens clear the title on Stopped and show the message in its place.
	 */
	private void reportError(AudioItem item, String message) {
		// A null item reaches onTrackError as a null url.
		onTrackError(item != null ? item.uri : null);
		halt();
		sendAppBroadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
	}

	private void halt() {
		// resumePending is cleared, then the player is released, and only then is the Stopped
		// state broadcast, so receivers never see Stopped while a player is still held.
		resumePending = false;
		releasePlayer();
		setPlaybackState(PlaybackState.Stopped);
	}

	private void releasePlayer() {
		PlaybackController player = controller;
		// The field is cleared before the release, so getters that read it afterwards get null
		// instead of a released player.
		controller = null;
		if (player != null) {
			player.release();
		}
		// Focus is given up only when it is marked as held, and the state is then marked Unfocused
		// either way.
		if (focusHelper != null && focusState != FocusState.Unfocused) {
			focusHelper.abandonFocus();
		}
		focusState = FocusState.Unfocused;
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(getServiceKind());
	}

	/**
	 * Stores the state, copies it to the playlist and broadcasts it. The notification is shown
	 * only while playing.
	 */
	void setPlaybackState(PlaybackState state) {
		playbackState = state;
		Playlist list = playlist;
		if (list != null) {
			list.playbackState = state;
		}
		if (state != PlaybackState.Playing) {
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(getServiceKind());
		}
		Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
		intent.putExtra(PREFIX + "extra.STATE", state.name());
		// PLAYER_TYPE lets receivers ignore state changes from a service of another type.
		intent.putExtra(PREFIX + "extra.PLAYER_TYPE", getPlayerType());
		sendAppBroadcast(intent);
	}

	/**
	 * Shows the ongoing notification with the text; a tap opens the playlist's screen.
	 */
	void updateNotification(String text) {
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Android 8 and later need a channel; creating one with an existing id changes
			// nothing, so this runs on every update. IMPORTANCE_LOW keeps updates silent.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		builder.setSmallIcon(R.drawable.ic_play_black_24dp).setContentTitle(getString(R.string.app_name)).setContentText(text).setOngoing(true);
		Playlist list = playlist;
		if (list != null && list.className != null) {
			Intent intent = new Intent().setClassName(this, list.className);
			// FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
			builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE));
		}
		// Uses getServiceKind as the id, the same id that the cancels in releasePlayer and
		// setPlaybackState use.
		manager.notify(getServiceKind(), builder.build());
	}

	private void sendAppBroadcast(Intent intent) {
		// CATEGORY_DEFAULT lets receivers match by category, and setPackage keeps every broadcast
		// within this app.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	// ------------------------------------------------------------------------
	// What the screens read and set.
	// ------------------------------------------------------------------------

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		// Changing the playlist neither stops nor changes the current track; the new list takes
		// the current state below.
		this.playlist = playlist;
		if (playlist != null) {
			playlist.playbackState = playbackState;
		}
	}

	public void setResumePending(boolean resumePending) {
		this.resumePending = resumePending;
	}

	public PlaybackState getPlaybackState() {
		return playbackState;
	}

	/**
	 * True when a track is prepared, so its position and duration are known.
	 */
	public boolean isPrepared() {
		PlaybackController player = controller;
		return player != null && player.isPrepared();
	}

	public boolean isPlaying() {
		return playbackState == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return playbackState == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return playbackState == PlaybackState.Stopped;
	}

	/**
	 * True when the current track is read over the network.
	 */
	public boolean isStreaming() {
		PlaybackController player = controller;
		return player != null && player.isStreaming();
	}

	String getTrackName() {
		AudioItem item = currentItem;
		return (item != null && item.title != null) ? item.title : "";
	}

	public String getNowPlayingText() {
		AudioItem item = currentItem;
		if (item != null && item.title != null && item.title.length() > 0) {
			return item.title;
		}
		return getString(R.string.no_track);
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public int getCurrentPosition() {
		PlaybackController player = controller;
		// -1 when no player is loaded, the same value getDuration uses.
		return player != null ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		PlaybackController player = controller;
		return player != null ? player.getDuration() : -1;
	}

	/**
	 * Seeks the prepared track and tells the screens the new position.
	 */
	public void seekTo(int msec) {
		PlaybackController player = controller;
		// The broadcast goes out only when the seek was actually made.
		if (player != null && player.isActionSupported(PlaybackController.PlayerAction.SEEK_TO)) {
			player.seekTo(msec);
			sendAppBroadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", msec));
		}
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		Playlist list = playlist;
		if (list != null) {
			// The mode lives on the playlist, so it is dropped when there is none.
			list.repeatMode = repeatMode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		Playlist list = playlist;
		// Both a missing playlist and an unset mode read as OFF.
		return (list != null && list.repeatMode != null) ? list.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		Playlist list = playlist;
		return (list != null && list.shuffleMode != null) ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}
}
