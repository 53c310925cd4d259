/*
 * Runs playlist work on the service's background worker thread. A LOAD request reads a playlist
 * file unless it is older than a maximum age. An EXPAND request rebuilds the current playlist from
 * four string-array resources and can save it afterwards. A SAVE request writes the current
 * playlist to a file. Results go into the static current playlist and are announced by broadcasts
 * for success and for each error, and every status change is written to private shared preferences
 * so the static query methods can report progress from outside the service.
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

public class Audio157089_PlaylistManager extends IntentService
{
  /**
   * Shared by every instance and by callers of the static getter and setter. LOAD and EXPAND
   * replace it only on success.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Set by a CANCEL request on the main thread and read by the worker thread, hence volatile.
   * Nothing in this class clears it again.
   */
  private volatile boolean cancelled;
  /**
   * Holds the builder of a running EXPAND so that onStartCommand and onDestroy can cancel it from
   * another thread.
   */
  private volatile Playlist.Builder expander = null;
  /**
   * Holds the loader of the current LOAD or SAVE so that a cancel request can mark it cancelled
   * while it is working.
   */
  private volatile Playlist.PlaylistLoader loader = null;
  /**
   * In-memory copy of the last status passed to setStatus. Broadcasts and onDestroy read it
   * instead of the preferences.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio157089_PlaylistManager()
  {
    super("Audio157089_PlaylistManager");
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Reads the status persisted by setStatus from the same preferences file and key. It returns
   * UNKNOWN when nothing has been stored yet.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.alrelor.suara.burung.perkutut.mp3.Audio157089.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS")))
      playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return playlistStatus;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus playlistStatus = getStatus(context);
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus playlistStatus = getStatus(context);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  /**
   * Opens the file first and reads the entries only if the file is fresh enough. It returns null
   * and sets the reason in the status when the file is stale, missing or unreadable. If the loader
   * reports cancelled or failed without an exception, the status is left as it was.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null)
    {
      try
      {
        long now = System.currentTimeMillis();
        this.loader.open(this, fileName);
        if ((!this.loader.isCancelled()) && (!this.loader.isFailed()))
        {
          // Worked example: with the default maximum of DateUtils.DAY_IN_MILLIS (86,400,000 ms), a
          // file modified 25 hours ago gives an age of 90,000,000 ms and is marked STALE. A
          // modification time in the future gives a negative age and is also treated as STALE.
          long age = now - this.loader.lastModified;
          // a non-positive maximum age accepts a playlist of any age
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            playlist = this.loader.read(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty file name skips writing and ends in ERROR_SAVING with an
   * error broadcast. So does an IOException from write.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.write(this, fileName);
        // SAVED is stored before the broadcast, so receivers that query getStatus already see it.
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.alrelor.suara.burung.perkutut.mp3.Audio157089.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alrelor.suara.burung.perkutut.mp3.PlaylistManager.extra.FILENAME", fileName);
        sendBroadcast(intent);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * Uses commit rather than apply so the value is written before this returns. The next query from
   * another component then sees the new status.
   */
  private void setStatus(PlaylistStatus playlistStatus)
  {
    this.status = playlistStatus;
    SharedPreferences prefs = getSharedPreferences("com.alrelor.suara.burung.perkutut.mp3.Audio157089.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", playlistStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * The broadcast carries the current status name, so every caller sets the specific error status
   * before calling this.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.alrelor.suara.burung.perkutut.mp3.Audio157089.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.alrelor.suara.burung.perkutut.mp3.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra("com.alrelor.suara.burung.perkutut.mp3.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      intent.putExtra("com.alrelor.suara.burung.perkutut.mp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    sendBroadcast(intent);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  @Override
  public void onDestroy()
  {
    // While saving, the loader is left running so that a write in progress is not marked
    // cancelled. Any other running or pending load is marked CANCELLED.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending())))
    {
      this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
    {
      this.expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // IntentService calls this on its worker thread, one intent at a time.
    if (intent == null)
      return;
    String action = intent.getAction();
    if ("com.alrelor.suara.burung.perkutut.mp3.Audio157089.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("com.alrelor.suara.burung.perkutut.mp3.PlaylistManager.extra.FILENAME");
      // Without the extra, the maximum age defaults to one day. A value of zero or less accepts
      // any age.
      long maxAgeMillis = intent.getLongExtra("com.alrelor.suara.burung.perkutut.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
      if ((fileName == null) || ("".equals(fileName)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
      }
      else
      {
        Playlist loaded = loadPlaylist(fileName, maxAgeMillis);
        // Cancellation is checked after loading, so a file read before the cancel arrived is still
        // discarded.
        if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
        }
        else if (loaded != null)
        {
          if (loaded != null)
          {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction("com.alrelor.suara.burung.perkutut.mp3.Audio157089.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static playlist is set before the broadcast so that receivers calling
            // getCurrentPlaylist get the new one.
            currentPlaylist = loaded;
            loadedIntent.putExtra("com.alrelor.suara.burung.perkutut.mp3.PlaylistManager.extra.FILENAME", fileName);
            sendBroadcast(loadedIntent);
          }
        }
        else
        {
          Intent notLoadedIntent = new Intent();
          notLoadedIntent.setAction("com.alrelor.suara.burung.perkutut.mp3.Audio157089.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The status here tells receivers why nothing was loaded: STALE, NOT_FOUND,
          // ERROR_LOADING, or still LOADING if the loader failed without throwing.
          notLoadedIntent.putExtra("com.alrelor.suara.burung.perkutut.mp3.PlaylistManager.extra.STATUS", this.status.name());
          notLoadedIntent.putExtra("com.alrelor.suara.burung.perkutut.mp3.PlaylistManager.extra.FILENAME", fileName);
          sendBroadcast(notLoadedIntent);
        }
      }
    }
    else if ("com.alrelor.suara.burung.perkutut.mp3.Audio157089.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist source = currentPlaylist;
      if (source != null)
      {
        String playlistId = source.id;
        // Each id must name a string-array resource. The default of 0 is passed unchanged to
        // getStringArray.
        int filesResId = intent.getIntExtra("com.alrelor.suara.burung.perkutut.mp3.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.alrelor.suara.burung.perkutut.mp3.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.alrelor.suara.burung.perkutut.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.alrelor.suara.burung.perkutut.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String fileName = intent.getStringExtra("com.alrelor.suara.burung.perkutut.mp3.PlaylistManager.extra.FILENAME");
        boolean saveAfterExpanding = false;
        // A null file name passes the empty check and can still set the flag. savePlaylist then
        // rejects the null name with ERROR_SAVING.
        if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.alrelor.suara.burung.perkutut.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
          saveAfterExpanding = true;
        Playlist expanded = null;
        // A cancel that arrived before this request was handled stops the expansion before any
        // resources are read.
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, source.id);
          return;
        }
        else if (source != null)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            this.expander = new Playlist.Builder(source.id, source.title);
            if (this.expander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              // The builder keeps the source's id and title from its constructor. These fields
              // carry the rest of the source's metadata over, so only the entries change.
              this.expander.timestamp = source.timestamp;
              this.expander.version = source.version;
              this.expander.folder = source.folder;
              this.expander.source = source.source;
              expanded = this.expander.withEntries(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // A cancel that reaches the builder while it works wins over a built result.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        }
        else if (expanded != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          if (expanded != null)
          {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction("com.alrelor.suara.burung.perkutut.mp3.Audio157089.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expanded;
            expandedIntent.putExtra("com.alrelor.suara.burung.perkutut.mp3.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
            sendBroadcast(expandedIntent);
          }
          // The save runs on the same worker thread after the EXPANDED broadcast, so its own SAVED
          // or ERROR_SAVING status replaces EXPANDED.
          if (saveAfterExpanding)
            savePlaylist(expanded, fileName);
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      }
    }
    else if ("com.alrelor.suara.burung.perkutut.mp3.Audio157089.PlaylistManager.action.SAVE".equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      // savePlaylist also sets SAVING itself. A null current playlist ends in ERROR_SAVING.
      savePlaylist(currentPlaylist, intent.getStringExtra("com.alrelor.suara.burung.perkutut.mp3.PlaylistManager.extra.FILENAME"));
    }
    else if ("com.alrelor.suara.burung.perkutut.mp3.Audio157089.PlaylistManager.action.CANCEL".equals(action))
    {
      // cancelling is handled in onStartCommand
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread before the intent is queued. That lets a cancel reach work
    // already running on the worker thread, which a queued intent would only reach after that work
    // finished.
    if ((intent != null) && ("com.alrelor.suara.burung.perkutut.mp3.Audio157089.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
      {
        this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
      }
      if (this.expander != null)
      {
        this.expander.cancel();
      }
      stopSelf();
    }
    // The CANCEL intent is still queued by the superclass, but onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }
}
