/*
 * Background IntentService that loads, expands and saves a playlist and reports each outcome by
 * broadcast. Intents are handled one at a time on the worker thread. LOAD reads a playlist file if
 * it is not older than a maximum age. EXPAND rebuilds the current playlist from string-array
 * resources and can save it afterwards, and SAVE writes the current playlist to a file. The
 * resulting playlist is kept in a static field that other components read directly, while
 * broadcasts carry only a filename or playlist ID. Every status change is persisted to private
 * shared preferences for the static query methods, and CANCEL is intercepted in onStartCommand on
 * the main thread.
 */
package com.alrelor.suara.burung.perkutut.mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio156892_PlaylistManager extends IntentService {
  /**
   * Static, so it outlives this service instance, which stops once its intent queue is empty; LOAD
   * and EXPAND replace it and SAVE reads it.
   */
  private static Playlist currentPlaylist = null;

  /**
   * These fields are volatile because onStartCommand and onDestroy run on the main thread while
   * onHandleIntent runs on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader playlistStore;
  private volatile Playlist.Builder playlistExpander;
  /**
   * Set only by a CANCEL intent and never reset, so it stays true for the rest of this service
   * instance.
   */
  private volatile boolean cancelled;

  public Audio156892_PlaylistManager() {
    super("Audio156892_PlaylistManager");
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Returns the playlist only when the file opens and is fresh, otherwise null. The reason is left
   * in status: STALE, NOT_FOUND, ERROR_LOADING, or LOADING unchanged when the loader reports
   * cancelled or failed.
   */
  private Playlist loadPlaylist(String playlistFilename, long maxAge) {
    Playlist result = null;

    playlistStore = new Playlist.PlaylistLoader();
    if (playlistStore != null) {
      try {
        // The time is captured before open(), so the time spent opening is not counted in the
        // computed age.
        long now = System.currentTimeMillis();
        playlistStore.open(this, playlistFilename);
        if (playlistStore.isCancelled() || playlistStore.isFailed()) {
          // do nothing
        } else {
          long age = now - playlistStore.lastModified;
          // A maxAge of zero or less disables the check, and a negative age (file time in the
          // future) counts as stale. Example: with maxAge of one day (86,400,000 ms), a
          // 30-hour-old file is STALE and nothing is read.
          if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
            setStatus(PlaylistStatus.STALE);
          } else {
            result = playlistStore.read(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return result;
  }

  /**
   * Reads the persisted value, so it reflects the last status any instance wrote, even after the
   * service has stopped; returns UNKNOWN if nothing was stored, and valueOf throws if the stored
   * text is not a PlaylistStatus name.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;

    SharedPreferences prefs = context.getSharedPreferences("com.alrelor.suara.burung.perkutut.mp3.Audio156892.PlaylistManager",
    Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      result = PlaylistStatus.valueOf(prefs.getString("STATUS",
      PlaylistStatus.UNKNOWN.name()));
    }

    return result;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty filename fails at once with ERROR_SAVING. On success, SAVED
   * is stored and PLAYLIST_SAVED is broadcast with the filename; an IOException stores
   * ERROR_SAVING and broadcasts ERROR.
   */
  private void savePlaylist(Playlist playlist, String playlistFilename) {
    if ((playlist == null) || (playlistFilename == null) || ("".equals(playlistFilename))) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(playlistFilename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);

      // playlistStore now holds this writer, so a later CANCEL targets the save; onDestroy leaves
      // it alone while status is SAVING.
      playlistStore = new Playlist.PlaylistLoader(playlist);
      if (playlistStore == null) {
        return;
      }
      try {
        playlistStore.write(this, playlistFilename);
        setStatus(PlaylistStatus.SAVED);

        Intent resultIntent = new Intent();
        resultIntent.setAction("com.alrelor.suara.burung.perkutut.mp3.Audio156892.PlaylistManager.broadcast.PLAYLIST_SAVED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.alrelor.suara.burung.perkutut.mp3.PlaylistManager.extra.FILENAME", playlistFilename);
        this.sendBroadcast(resultIntent);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
      }
    }
  }

  /**
   * Updates the field and persists the name with commit(), which writes synchronously, so the
   * static getters see the new value as soon as this returns.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    SharedPreferences prefs = getSharedPreferences("com.alrelor.suara.burung.perkutut.mp3.Audio156892.PlaylistManager",
    Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * The ERROR broadcast always carries the current status name; the filename and playlist ID are
   * added only when non-null.
   */
  private void broadcastError(String requestedPlaylistFilename, String requestedPlaylistId) {
    Intent resultIntent = new Intent();
    resultIntent.setAction("com.alrelor.suara.burung.perkutut.mp3.Audio156892.PlaylistManager.broadcast.ERROR");
    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
    resultIntent.putExtra("com.alrelor.suara.burung.perkutut.mp3.PlaylistManager.extra.STATUS", status.name());
    if (requestedPlaylistFilename != null) {
      resultIntent.putExtra("com.alrelor.suara.burung.perkutut.mp3.PlaylistManager.extra.FILENAME", requestedPlaylistFilename);
    }
    if (requestedPlaylistId != null) {
      resultIntent.putExtra("com.alrelor.suara.burung.perkutut.mp3.PlaylistManager.extra.PLAYLIST_ID", requestedPlaylistId);
    }
    this.sendBroadcast(resultIntent);
  }

  /**
   * These checks read the persisted status rather than an instance field, so any component can
   * call them with just a context.
   */
  static boolean isExpanding(ContextWrapper context) {
    return (getStatus(context) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);

    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);

    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  /**
   * A pending or running loader is marked cancelled unless the status is SAVING; a pending or
   * running builder is always cancelled.
   */
  @Override
  public void onDestroy() {
    if ((status != PlaylistStatus.SAVING) && (playlistStore != null) && (playlistStore.isPending() || playlistStore.isRunning())) {
      playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
    }
    if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
      playlistExpander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.alrelor.suara.burung.perkutut.mp3.Audio156892.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);

        String playlistFilename = intent.getStringExtra("com.alrelor.suara.burung.perkutut.mp3.PlaylistManager.extra.FILENAME");
        // Default max age is one day.
        long maxAge = intent.getLongExtra("com.alrelor.suara.burung.perkutut.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
        DateUtils.DAY_IN_MILLIS);
        // An absent or empty filename fails before the file system is touched.
        if ((playlistFilename == null) || ("".equals(playlistFilename))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(playlistFilename, null);
        } else {
          Playlist playlist = loadPlaylist(playlistFilename, maxAge);

          // Cancellation wins over a loaded result: the flag, a cancelled loader, or a cancelled
          // builder left from an earlier EXPAND all report CANCELLED_LOADING.
          if ((cancelled) || ((playlistStore != null) && (playlistStore.isCancelled())) || ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(playlistFilename, null);
          } else if (playlist != null) {
            if (playlist != null) {
              Intent resultIntent = new Intent();
              resultIntent.setAction("com.alrelor.suara.burung.perkutut.mp3.Audio156892.PlaylistManager.broadcast.PLAYLIST_LOADED");
              resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The static field is set before the broadcast, so receivers can read the playlist
              // at once.
              currentPlaylist = playlist;
              // Put only the file ID in the extras - not the whole playlist
              resultIntent.putExtra("com.alrelor.suara.burung.perkutut.mp3.PlaylistManager.extra.FILENAME", playlistFilename);
              this.sendBroadcast(resultIntent);
            }
          } else {
            // A null result without cancellation is reported with the status that loadPlaylist
            // left, such as STALE or NOT_FOUND.
            Intent resultIntent = new Intent();
            resultIntent.setAction("com.alrelor.suara.burung.perkutut.mp3.Audio156892.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            resultIntent.putExtra("com.alrelor.suara.burung.perkutut.mp3.PlaylistManager.extra.STATUS", status.name());
            resultIntent.putExtra("com.alrelor.suara.burung.perkutut.mp3.PlaylistManager.extra.FILENAME", playlistFilename);
            this.sendBroadcast(resultIntent);
          }
        }
      } else if ("com.alrelor.suara.burung.perkutut.mp3.Audio156892.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        Playlist playlist = null;
        String playlistId = null;

        // Expansion needs a current playlist, loaded earlier or set through setCurrentPlaylist;
        // without one it fails with ERROR_EXPANDING and no ID.
        Playlist skeletalPlaylist = getCurrentPlaylist();
        if (skeletalPlaylist != null) {
          playlistId = skeletalPlaylist.id;

          // Missing extras default to 0, which is not a valid resource ID, so all four array IDs
          // must be supplied.
          int filesResId = intent.getIntExtra("com.alrelor.suara.burung.perkutut.mp3.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.alrelor.suara.burung.perkutut.mp3.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.alrelor.suara.burung.perkutut.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.alrelor.suara.burung.perkutut.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.alrelor.suara.burung.perkutut.mp3.PlaylistManager.extra.FILENAME");
          // Saving needs the SAVE_AFTER_EXPANDING flag and a non-empty filename. A missing
          // filename is null, which passes this test, and savePlaylist then reports ERROR_SAVING.
          boolean saveIt = (!"".equals(filename) && intent.getBooleanExtra("com.alrelor.suara.burung.perkutut.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

          // The flag is checked once before building; a CANCEL that arrives during the build is
          // detected through the builder's own cancelled state below.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, skeletalPlaylist.id);
            return;
          } else if (skeletalPlaylist != null) {
            Resources resources = getResources();
            if (resources != null) {
              playlistExpander = new Playlist.Builder(skeletalPlaylist.id,
              skeletalPlaylist.title);

              if (playlistExpander != null) {
                String[] trackUrls = resources.getStringArray(filesResId);
                String[] trackTitles = resources.getStringArray(titlesResId);
                String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);

                // The builder was seeded with the current playlist's ID and title; the other
                // metadata is copied here, and the four arrays become the track entries.
                Playlist.Builder expander = playlistExpander;
                expander.artist = skeletalPlaylist.artist;
                expander.imageUrl = skeletalPlaylist.imageUrl;
                expander.album = skeletalPlaylist.album;
                expander.genre = skeletalPlaylist.genre;
                playlist = expander.withEntries(trackUrls,
                trackTitles,
                trackDescriptions,
                trackTypes).build();
              }
            }
          }

          if ((playlistExpander != null) && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);

            if (playlist != null) {
              Intent resultIntent = new Intent();
              resultIntent.setAction("com.alrelor.suara.burung.perkutut.mp3.Audio156892.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The skeletal playlist is replaced by the expanded one before the broadcast goes
              // out.
              currentPlaylist = playlist;
              // Put only the playlist ID in the extras - not the whole playlist
              resultIntent.putExtra("com.alrelor.suara.burung.perkutut.mp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              this.sendBroadcast(resultIntent);
            }

            // Saving happens after EXPANDED is broadcast, so the status moves on to SAVING and
            // then to SAVED or ERROR_SAVING.
            if (saveIt) {
              savePlaylist(playlist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("com.alrelor.suara.burung.perkutut.mp3.Audio156892.PlaylistManager.action.SAVE".equals(action)) {
        // SAVE writes whatever playlist is current; if none has been loaded or expanded,
        // savePlaylist reports ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);

        Playlist playlist = getCurrentPlaylist();
        String playlistFilename = intent.getStringExtra("com.alrelor.suara.burung.perkutut.mp3.PlaylistManager.extra.FILENAME");
        savePlaylist(playlist, playlistFilename);
      } else if ("com.alrelor.suara.burung.perkutut.mp3.Audio156892.PlaylistManager.action.CANCEL".equals(action)) {
        // Cancellation is handled in onStartCommand
      }
    }
  }

  /**
   * Runs on the main thread before the intent reaches the worker queue, so CANCEL can flag a load,
   * expansion or save that is already running.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.alrelor.suara.burung.perkutut.mp3.Audio156892.PlaylistManager.action.CANCEL".equals(action)) {
        cancelled = true;
        if (playlistStore != null) {
          playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }

        // Stopping the service triggers onDestroy, which applies its own cancellation checks to
        // work that is still pending or running.
        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }
}
