package com.alrelor.suara.burung.perkutut.mp3;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

  // ------------------------------------------------------------------------
  // Inherited from AudioService class.
  // ------------------------------------------------------------------------

  @Override
  final int getPlayerType() {
    return 1;
  }

  @Override
  final int getServiceKind() {
    return 2;
  }

  @Override
  public final String getPlayAction() {
    // onStartCommand matches incoming intent actions against these strings, so any intent sent to
    // this service must use the exact same text.
    return "com.alrelor.suara.burung.perkutut.mp3.soundboard.action.PLAY";
  }

  @Override
  public final String getPauseAction() {
    return "com.alrelor.suara.burung.perkutut.mp3.soundboard.action.PAUSE";
  }

  @Override
  public final String getStopAction() {
    return "com.alrelor.suara.burung.perkutut.mp3.soundboard.action.STOP";
  }

  @Override
  public final String getSkipAction() {
    return "com.alrelor.suara.burung.perkutut.mp3.soundboard.action.SKIP";
  }

  @Override
  public final String getRewindAction() {
    return "com.alrelor.suara.burung.perkutut.mp3.soundboard.action.REWIND";
  }

  @Override
  protected final void onTrackStart() {
  }

  @Override
  protected final void onTrackProgress(String url, long position) {
  }

  @Override
  protected final void onTrackComplete() {
  }

  @Override
  protected final void onTrackError(String url) {
  }

  @Override
  protected final void onTrackPause() {
  }

  @Override
  protected final void onTrackStop() {
  }

  @Override
  public IBinder onBind(Intent intent) {
    return new LocalBinder<>(this);
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    setPlaybackState(PlaybackState.Playing);
    updateNotification(getTrackName() + " (" + getString(R.string.audio_notification_playing) + ")");
    notifyPrepared();
  }

  /**
   * Called when we receive an Intent. When we receive an intent sent to us via startService(),
   * this is the method that gets called. So here we react appropriately depending on the
   * Intent's action, which specifies what is being requested of us.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent, or an action that matches none of the branches, is ignored and only returns
    // START_NOT_STICKY.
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
      } else if ("com.alrelor.suara.burung.perkutut.mp3.soundboard.action.URL".equals(action)) {
        playUrl(intent);
      } else if ("com.alrelor.suara.burung.perkutut.mp3.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
        pauseIfPlaying();
      } else if ("com.alrelor.suara.burung.perkutut.mp3.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
        resumeFromIntent(intent);
      }
    }

    return START_NOT_STICKY; // Means we started the service, but don't want it to
    // restart in case it's killed.
  }

  @Override
  final void playFromIntent(Intent intent) {
    // Replaying while already playing starts the sound from the beginning.
    if ((playbackState == PlaybackState.Playing) && (controller != null) &&
        controller.isActionSupported(PlaybackController.PlayerAction.SEEK_TO)) {
      controller.seekTo(0);
    }

    super.playFromIntent(intent);
  }

  @Override
  final void resetFocus() {
    // Focus is requested only when it is not already held. The state changes only when the request
    // succeeds, so a refused request leaves it as it was and a later call tries again.
    if (focusState != FocusState.Focused) {
      if ((focusHelper != null) && focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
        focusState = FocusState.Focused;
      }
    }
  }
}
