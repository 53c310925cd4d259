package com.alrelor.suara.burung.perkutut.mp3;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alrelor.suara.burung.perkutut.mp3.AudioService.PlaybackState;
import com.alrelor.suara.burung.perkutut.mp3.CacheItem.CacheState;
import com.alrelor.suara.burung.perkutut.mp3.Playlist.ExpandMode;
import com.alrelor.suara.burung.perkutut.mp3.Playlist.RepeatMode;
import com.alrelor.suara.burung.perkutut.mp3.Playlist.ShuffleMode;
import com.alrelor.suara.burung.perkutut.mp3.Playlist.TriggerType;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own button, list-item and context-menu listener; updatePlaylistAdapter passes this
 * instance three times when it builds the adapter.
 */
public class Audio156892 extends AndromoActivity implements View.OnClickListener,
	AudioListAdapter.ItemClickListener,
	AudioListAdapter.ContextMenuListener {

	private static boolean firstRun = true;

	/**
	 * Static, so it is shared by every instance of the screen; only isParentReachable consults it.
	 */
	private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

	/**
	 * True while the info dialog is meant to be visible. onPrepareDialog fills the info views only
	 * while it is set, the dialog's button and cancel listeners clear it, and it is saved under
	 * ShowingTrackInfo so a recreated screen knows the dialog was open.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the info dialog's ScrollView. onSaveInstanceState reads it from the live
	 * view, and onPrepareDialog reapplies it after the description is filled, so a rotation keeps
	 * the reading position; a new track resets it to 0.
	 */
	int trackInfoScrollY;
	/**
	 * Text for each section of the info dialog; a null or empty value hides that section's
	 * heading, divider and text. setTrackInfo always leaves artist, album and year empty, so those
	 * sections appear only when the values are restored from saved state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Inflated once in onCreateDialog for dialog 2 and searched by id on every prepare; null until
	 * that dialog has been created.
	 */
	private View trackInfoView;
	/**
	 * Kept so the static helpers can run onPrepareDialog again on the live dialog instead of
	 * waiting for the next showDialog.
	 */
	private Dialog trackInfoDialog;

	/**
	 * Track whose info is being fetched while the wait dialog is up. It must be set before
	 * showDialog(3), because onPrepareDialog reads it to pick a loader. It is saved as a
	 * Parcelable under GettingTrackInfo and cleared when info arrives, fails or is cancelled.
	 */
	AudioItem pendingTrackItem;

	/**
	 * The running info task, held so cancelling the wait dialog or destroying the activity can
	 * cancel it.
	 */
	TrackInfoLoader trackInfoLoader;

	/**
	 * A live stream whose uri equals this value is not queried; hasChangedHtml returns false and
	 * empty info is shown. Saved under LastBad7Html. Volatile, so a read on any thread sees the
	 * latest write.
	 */
	volatile String lastBadHtml;

	/**
	 * Set when the activity hands over a non-configuration instance and cleared in every onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Records that the refresh spinner was asked for before the options menu existed;
	 * onCreateOptionsMenu shows it once refreshItem is found. Saved as
	 * StartProgressWhenActionReady.
	 */
	private boolean progressPending;	
	/**
	 * -1 until onCreate looks up the app-name resource; used to build fallback share text when a
	 * track gives none.
	 */
	int appNameId = -1;
	/**
	 * Sound type of an in-flight request: 1 ringtone, 2 notification, 3 alarm, or -1 for none. It
	 * also serves as the permission request code. pendingTrackIndex holds the playlist row for the
	 * same request, and both are reset to -1 together on every exit path.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private StreamType streamMode = StreamType.STREAM;
	/**
	 * Reused by showToast so a new message replaces the text of the toast already on screen
	 * instead of queueing another.
	 */
	private Toast toast = null;
	
	/**
	 * True when the track resources must be expanded by the playlist manager. It decides whether
	 * onCreate loads or builds the list, whether onStop saves it and whether onRestart reloads it.
	 * Saved as PlaylistIsExpandable.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to start once both the service and the new playlist are present;
	 * onServiceConnected and updatePlaylistAdapter each clear it after acting. onCreate resets it
	 * to false.
	 */
	private boolean refreshPending;
	private CacheSession cacheSession;
	
	/**
	 * serviceBound is true between onServiceConnected and an unbind or disconnect. serviceStarted
	 * marks a bind already requested, so onStart does not bind a second time before the callback
	 * arrives; onStop resets both.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;	
	private boolean cacheBound;

	/**
	 * Tint for transport buttons and labels; applyToolbarColors, which onCreate calls, replaces
	 * this starting value. iconTint is the tint of the shuffle and repeat indicators when their
	 * mode is off.
	 */
	private int tintColor = -536870913;
	private int iconTint = -536870913;

	/**
	 * Background of the control bar, taken from the toolbar swatch in onToolbarSwatchReady.
	 */
	private int toolbarColor;

	/**
	 * Each switch gates both the context-menu entry and its handler in onContextItemSelected.
	 * shareVisible keeps share in the options bar. actionRefreshNeeded keeps the refresh item and
	 * is saved as NeedRefreshAction.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareVisible = true;
	private boolean actionRefreshNeeded;

	/**
	 * Last text put in the title line. It is saved under StatusText and compared with the no_track
	 * string to decide whether a stop clears it.
	 */
	private String statusText;
	/**
	 * Visibility the blinker applies on its next tick; it flips on every tick, so the elapsed time
	 * flashes while playback is paused.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created while the activity is constructed on the main thread, so tasks posted through it run
	 * on the main thread; the info loaders use it to touch dialogs from their callbacks.
	 */
	private final Handler handler = new Handler();

	/**
	 * Refresh menu item, or null when the menu does not carry it; showRefreshProgress swaps its
	 * action view for a spinner.
	 */
	private MenuItem refreshItem;
	private Playlist playlist;

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	/**
	 * At most one sync runs at a time: startCacheSync cancels the previous task before starting a
	 * new one, and onStop cancels it.
	 */
	private CacheSyncTask cacheCheckTask;
	private ImageButton pauseButton;
	private ImageButton playButton;
	/**
	 * Each receiver is registered in onStart only when null, then unregistered and nulled in
	 * onStop, so none is registered twice.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Found lazily by id. trackTitleView and seekBar are nulled in onStop, and trackTitleView also
	 * in playTrack; a null trackTitleView makes updateSeekBar reset the title from the service.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private TextView trackTitleView;

	private AudioService audioService;
	private AudioCacheService audioCacheService;

	/**
	 * Rotation at creation, or -1 when no default display is returned.
	 */
	private int displayRotation = -1;

	/**
	 * On connect it adopts the service's playlist when both describe the same list, or gives the
	 * local list to a service that has none, then refreshes the seek bar and mode icons.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

			// The binder carries the service instance in serviceRef.
			LocalBinder binder = (LocalBinder) service;
			audioService = (AudioService) binder.serviceRef.get();

			serviceBound = true;

			updateSeekBar();

			// A service found paused resumes the blinking time display, which onStop had stopped.
			if (audioService.getPlaybackState() == PlaybackState.Paused) {

				if (blinker != null) {

					blinker.start();

				}

			}

			if (playlist != null && audioService != null) {

				Playlist servicePlaylist = audioService.getPlaylist();

				// An empty or missing service playlist takes the local one, starting from offset 0
				// with no pending resume.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {

					audioService.setPlaylist(playlist);
					audioService.startOffset = 0;
					audioService.setResumePending(false);

				} else {

					// For the same list the service's copy replaces the local one, so its current
					// index and playback state show in the rows; a service playing a different
					// list is left as it is.
					if (playlist.isSameAs(servicePlaylist)) {

						playlist = servicePlaylist;
						audioService.startOffset = 0;
                        audioService.setResumePending(false);

						AudioListAdapter adapter = (AudioListAdapter) recyclerView
								.getAdapter();

						if (adapter != null) {

							adapter.setPlaylist(servicePlaylist);

						}

					}

				}

				// A refresh requested before the bind completed starts the first track now.
				if (refreshPending) {

					playTrack(0);

					refreshPending = false;

				}

			}

			// Icons come from the stored preferences rather than the service, so the preferences
			// decide what the indicators show.
			updateShuffleIcon(getPlaylistMode());
			updateRepeatIcon(getRepeatMode());

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

			serviceBound = false;

		}

	};

	/**
	 * As soon as the cache service connects, it selects this screen's cache file and reconciles
	 * the list against it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

			LocalBinder binder = (LocalBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();

			cacheBound = true;

			// Must precede startCacheSync so the sync reads this screen's entries.
			audioCacheService.selectCacheFile("Audio156892_cache.dat");

			startCacheSync();

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

			cacheBound = false;
			cacheSession = null;

		}

	};

	/**
	 * Started when playback pauses; stopped, with the label forced visible, when playback plays,
	 * prepares or stops and when the screen stops.
	 */
	private PeriodicBlinker blinker = new PeriodicBlinker(new Runnable() {

		@Override
		public void run() {

			if (currentTimeView != null) {

				if (blinkVisible) {

					currentTimeView.setVisibility(View.VISIBLE);

				} else {

					currentTimeView.setVisibility(View.INVISIBLE);

				}

				blinkVisible = !blinkVisible;

			}

		}

	});

	/**
	 * Polls the service position once a second. It reposts itself only while isPlaying is true, so
	 * a pause ends the loop and a later updateSeekBar starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {

			if (audioService != null) {

				if (seekBar != null) {

					int position = audioService.getCurrentPosition();

					// -1 means the service has no position; the label then shows 0:00.
					if (position != -1) {

						seekBar.setProgress(position);

						setCurrentTimeText(TimeFormatter.format(position));

					} else {

						seekBar.setProgress(position);

						setCurrentTimeText("0:00");

					}

					if (audioService.isPlaying()) {

						seekBar.postDelayed(progressUpdater, 1000L);

					}

				}

			}

		}

	};

	/**
	 * Builds share text from the title plus, in parentheses, whichever of artist, album and year
	 * are present, then the uri when it is shareable. Example: title "Song", artist "A", no album,
	 * year "1999" gives "Song (A, 1999)". With no title the bare uri is used, then an empty
	 * string. The result always passes through the listening_to format string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String s;

		if (item != null && item.title != null && item.title.length() > 0) {
			s = item.title;

			String artist = item.artist;
			String album = item.album;
			String year = item.year;

			boolean haveArtist = artist != null && artist.length() > 0;
			boolean haveAlbum = album != null && album.length() > 0;
			boolean haveYear = year != null && year.length() > 0;

			// Separators go only between present parts: album and year alone give "(Album, 1999)",
			// year alone gives "(1999)".
			if (haveArtist || haveAlbum || haveYear) {
				s = s + " (";

				if (haveArtist) {
					s = s + artist;

					if (haveAlbum) {
						s = s + ", " + album;
					}

					if (haveYear) {
						s = s + ", " + year;
					}
				} else if (haveAlbum) {
					s = s + album;

					if (haveYear) {
						s = s + ", " + year;
					}
				} else if (haveYear) {
					s = s + year;
				}

				s = s + ")";
			}

			if (item.isShareableUri()) {
				if (s.length() > 0) {
					s += " ";
				}

				s += item.uri;
			}
		} else if (item != null && item.uri != null && item.uri.length() > 0) {
			s = item.uri;
		} else {
			s = "";
		}

		return getString(R.string.listening_to, s);
	}

	private void setTrackInfo(AudioItem item, TrackInfo info) {

		// Compared by reference, so only the very object returned by TrackInfo.empty() counts as
		// empty.
		if (info != null && info != TrackInfo.empty()) {

			String lineSeparator = System.getProperty("line.separator");

			if (info.getSongTitle().length() > 0) {

				// The stream's current song title goes below the item title with a blank line
				// between, e.g. "Radio", blank line, "Now Song".
				trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();

			} else {

				trackInfoTitle = item.title;

			}

			// A status of 0 reads as offline and any other value as online; four more lines follow
			// with current and unique listeners, peak, maximum and bitrate.
			trackInfoShoutcast = new StringBuilder()
					.append(info.status != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(info.bitrate)))
					.toString();

		} else {

			trackInfoTitle = item.title;
			trackInfoShoutcast = "";

		}

		// Artist, album and year are cleared here, so the info dialog hides those sections for any
		// track shown through this path.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;

	}

	/**
	 * Called from loader callbacks, possibly off the main thread. It forgets the loader and
	 * pending item at once, then on the handler's thread closes the wait dialog and opens the info
	 * dialog with fresh fields scrolled to the top.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo info) {

		trackInfoLoader = null;
		pendingTrackItem = null;

		if (handler != null) {

			handler.post(new Runnable() {

				@Override
				public void run() {

					// Removes the wait dialog first so it does not remain under the info dialog.
					removeDialog(3);

					setTrackInfo(item, info);

					trackInfoScrollY = 0;
					showingTrackInfo = true;

					// onPrepareDialog fills the views during this call because showingTrackInfo
					// was set just before.
					showDialog(2);


				}

			});

		}

	}

	/**
	 * Clears the fields that dialog 2 shows, before they are filled for another track.
	 */
	static void resetTrackInfo(Audio156892 owner) {

		owner.trackInfoTitle = "";
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = "";
		owner.trackInfoScrollY = 0;

	}

	/**
	 * Pushes the fields into dialog 2's views once the dialog exists. Before that, showDialog(2)
	 * fills them through onPrepareDialog.
	 */
	static void updateTrackInfoViews(Audio156892 owner) {

		if (owner.trackInfoDialog != null) {

			// onPrepareDialog fills the views only while showingTrackInfo is set.
			boolean showing = owner.showingTrackInfo;

			owner.showingTrackInfo = true;
			owner.onPrepareDialog(2, owner.trackInfoDialog);
			// Restoring the caller's flag keeps a closed dialog from being marked as showing,
			// which onSaveInstanceState would otherwise store.
			owner.showingTrackInfo = showing;

		}

	}

	/**
	 * Shows or hides the sections of dialog 2 by their content while the info is showing.
	 */
	static void refreshTrackInfoLayout(Audio156892 owner) {

		if (owner.showingTrackInfo && owner.trackInfoDialog != null) {

			owner.onPrepareDialog(2, owner.trackInfoDialog);

		}

	}

	private boolean hasChangedHtml(String uri) {

		// A null uri gives false, so a live stream without a uri is never queried.
		return uri != null && !uri.equals(lastBadHtml);

	}

	boolean hasCachedFile(String uri) {

		// True only when the cache service is bound, the uri is non-empty and the path the service
		// maps it to exists on disk. CacheSyncTask calls this from its background thread.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getItemPath(uri)).exists();

	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent activities come from the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// The up arrow is offered only under the material theme.
		return themeHelper.isTheme(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Routes the control-bar buttons. Play, pause and stop go to the service as start intents
	 * whenever it is bound. Previous and next do so only while the service holds this screen's
	 * playlist; otherwise they just move the local selection and redraw the rows, or warn when
	 * there is no playlist.
	 */
	@Override
	public void onClick(View view) {

		if (view != null) {

			if (view.getId() == R.id.play) {

				if (audioService != null) {

					// Play first hands this screen's playlist to the service, so pressing play
					// always switches the service to this list, starting at the current index or 0
					// without a playlist.
					audioService.setPlaylist(playlist);
					audioService.startOffset = 0;

					Intent playIntent = new Intent(
							audioService.getPlayAction(), null,
							this, audioService.getClass());

					playIntent.putExtra(
							"com.alrelor.suara.burung.perkutut.mp3.extra.TRACK_INDEX",
							playlist == null ? 0 : playlist
									.getCurrentIndex());

					playIntent.putExtra(
							"com.alrelor.suara.burung.perkutut.mp3.extra.PLAYER_TYPE", 0);

					startService(playIntent);

				}

			} else if (view.getId() == R.id.pause) {

				if (audioService != null) {

					Intent pauseIntent = new Intent(
							audioService.getPauseAction(), null,
							this,
							audioService.getClass());

					startService(pauseIntent);

				}

			} else if (view.getId() == R.id.stop) {

				if (audioService != null) {

					Intent stopIntent = new Intent(
                        audioService.getStopAction(), null,
                        this,
                        audioService.getClass());

					startService(stopIntent);

				}

			} else if (view.getId() == R.id.prev) {

				// Rewind goes to the service only when it holds this list; otherwise only the
				// highlighted row moves.
				if (isServicePlayingPlaylist()) {

					Intent prevIntent = new Intent(
                        audioService.getRewindAction(), null,
                        this,
                        audioService.getClass());

					startService(prevIntent);

				} else {

					if (playlist != null) {

						playlist.moveToPrevious();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {

							adapter.notifyDataSetChanged();

						}

					} else {

						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();

					}

				}

			} else if (view.getId() == R.id.next) {

				if (isServicePlayingPlaylist()) {

					Intent nextIntent = new Intent(
                        audioService.getSkipAction(), null,
                        this,
                        audioService.getClass());

					startService(nextIntent);

				} else {

					if (playlist != null) {

						playlist.moveToNext(TriggerType.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {

							adapter.notifyDataSetChanged();

						}

					} else {

						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();

					}

				}

			} else if (view.getId() == R.id.indicator_shuffle) {

				// Any mode other than SEQUENTIAL counts as shuffle here, so the button always
				// switches between those two.
				if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {

					setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));

				} else {

					setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

				}

			} else if (view.getId() == R.id.indicator_repeat) {

				RepeatMode repeatMode = getRepeatMode();

				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each
				// step.
				switch (repeatMode) {

				case OFF:

					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));

					break;

				case ONE_TRACK:

					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));

					break;

				case ALL_TRACKS:

					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));

					break;

				default:

					break;
				}

			}

		}

	}

	/**
	 * The menu's group id names the action and the item id carries the playlist row, as
	 * onItemContextMenu sets them up. Groups 1 to 3 set a sound, 4 shares, 6 opens track info, and
	 * 11 to 19 handle downloads and playback of the row. Other groups, and items whose id is -1,
	 * go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;
				
		int groupId = item.getGroupId();
		int position = item.getItemId();		

		if (position != -1) {

			result = true;

			switch (groupId) {

			case 1:
								
				if (ringtoneEnabled) {
															
					// Without the system write-settings grant the user is sent to that screen
					// first; with it the storage-permission step follows. Both keep the type and
					// row pending until the last step.
					if (canWriteSettings()) {
						
						requestWriteAndSet(1, position);

					} else {
						
						requestSettingsAndSet(1, position);
					
					}
										
				}

				break;

			case 2:				
				
				if (notificationEnabled) {

					if (canWriteSettings()) {
						
						requestWriteAndSet(2, position);

					} else {
						
						requestSettingsAndSet(2, position);
					
					}
						
				}				

				break;

			case 3:

				if (alarmEnabled) {
					
					if (canWriteSettings()) {
						
						requestWriteAndSet(3, position);

					} else {
						
						requestSettingsAndSet(3, position);
					
					}
										
				}

				break;

			case 4:

				if (shareEnabled) {

					Intent nowPlayingIntent = null;
					
					if (playlist != null) {

						// Share text here comes from the chosen row, not from what the service is
						// playing.
						AudioItem currentItem = playlist.getItem(position);

						if (currentItem != null) {

							String nowPlayingText = buildNowPlayingText(currentItem);
							
							if (nowPlayingText.length() == 0) {
							
								String appName = AppHelper.getAppName(this, appNameId);
								nowPlayingText = getString(R.string.listening_to, appName);
							
							}

							nowPlayingIntent = new Intent(Intent.ACTION_SEND);
							nowPlayingIntent.setType("text/plain");
							nowPlayingIntent.putExtra(Intent.EXTRA_TEXT,
									nowPlayingText);
												
						} else {
							
							Toast.makeText(
									this, 
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();

						}
											
					} else {
						
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						
					}
															
					if (nowPlayingIntent != null) {
													
						startActivity(nowPlayingIntent);
						
					}
					
				}

				break;

				case 6:

					if (playlist != null) {

						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null) {

							audioItem.type.isLiveStream();

							pendingTrackItem = audioItem; // save for rotation
							// onPrepareDialog for dialog 3 reads pendingTrackItem, so it is set
							// before showDialog.
							showDialog(3);
							
						}

					}

				break;

			case 11:

				if (playlist != null) {

					AudioItem audioItem = playlist.getItem(position);

					// Only cacheable items that are not live streams download. A bound cache
					// service is called directly; otherwise a DOWNLOAD intent starts the service
					// with the uri, and AUTOPLAY is true for this group and false for group 12.
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {

						if (audioCacheService != null) {

							audioCacheService.download(audioItem.uri, false, true);
						
						} else {
							
							Intent downloadIntent = new Intent(
									"com.alrelor.suara.burung.perkutut.mp3.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							
							downloadIntent.putExtra(
									"com.alrelor.suara.burung.perkutut.mp3.extra.FROM_URI", 
									audioItem.uri);

							downloadIntent.putExtra(
									"com.alrelor.suara.burung.perkutut.mp3.extra.AUTOPLAY",
									true);
											
							startService(downloadIntent);							
						
						}

					}

				}

				break;

			case 12:

				if (playlist != null) {

					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {

						if (audioCacheService != null) {

							audioCacheService.download(audioItem.uri, false, false);
							
						} else {
							
							Intent downloadIntent = new Intent(
									"com.alrelor.suara.burung.perkutut.mp3.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							
							downloadIntent.putExtra(
									"com.alrelor.suara.burung.perkutut.mp3.extra.FROM_URI", 
									audioItem.uri);

							downloadIntent.putExtra(
									"com.alrelor.suara.burung.perkutut.mp3.extra.AUTOPLAY",
									false);
											
							startService(downloadIntent);							
						
						}

					}

				}

				break;

			case 13:

				if (playlist != null && audioCacheService != null) {

					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null) {

						// Cancelling needs the cache service already bound; no intent is sent
						// otherwise.
						audioCacheService.cancelDownload(audioItem.uri);
												
					}

				}

				break;

			case 14:

				// Groups 14 and 15 both start the chosen row.
				playTrack(position);

				break;

			case 15:

				playTrack(position);

				break;
	
			case 16:

				if (audioService != null) {

					if (playlist != null) {

						boolean samePlaylist = playlist.isSameAs(audioService
								.getPlaylist());

						// Pause applies only when the chosen row is the current track of the list
						// the service holds; other rows are ignored.
						boolean isCurrent = samePlaylist
								&& playlist.isCurrentIndex(position);

						if (isCurrent) {
							
							audioService.startOffset = 0;
                            audioService.setResumePending(false);
										
							Intent pauseIntent = new Intent(
								audioService.getPauseAction(), null,
								this,
								audioService.getClass());
								
							startService(pauseIntent);
							
						}

					}

				}

				break;

			case 17:

				if (audioService != null) {

					if (playlist != null) {

						boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
						boolean isCurrent = samePlaylist && playlist.isCurrentIndex(position);

						if (isCurrent) {
							
							audioService.startOffset = 0;
                            audioService.setResumePending(false);
											
							Intent stopIntent = new Intent(
								audioService.getStopAction(), null,
								this,
								audioService.getClass());
								
							startService(stopIntent);
						}

					}

				}

				break;

			case 18:

				if (audioService != null) {

					if (playlist != null) {

						// Restart: for the current track the service seeks to 0. For any row, the
						// cache entry's stored progress is reset to 0 when the cache service is
						// bound. The rows are redrawn only if something changed.
						boolean refresh = false;
						boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
						boolean isCurrent = samePlaylist && playlist.isCurrentIndex(position);

						if (isCurrent) {
							
							audioService.startOffset = 0;
                            audioService.setResumePending(false);
							audioService.seekTo(0);
							
							if (audioCacheService != null) {
							
								audioCacheService.setItemProgress(playlist.getUri(position), 0);
								
							}

							refresh = true;

						} else if (audioCacheService != null) {

							audioCacheService.setItemProgress(playlist.getUri(position), 0);
							refresh = true;

						}

						if (refresh) {

							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							
							if (adapter != null) {
								
								adapter.notifyDataSetChanged();
							
							}

						}

					}

				}

				break;

			case 19:

				if (playlist != null) {

					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null) {

						if (audioCacheService != null) {

							// Deleting goes to a bound cache service directly, otherwise through a
							// DELETE intent carrying the uri.
							audioCacheService.deleteItem(audioItem.uri);
							
						} else {
							
							Intent deleteIntent = new Intent(
									"com.alrelor.suara.burung.perkutut.mp3.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							
							deleteIntent.putExtra(
									"com.alrelor.suara.burung.perkutut.mp3.extra.FROM_URI", 
									audioItem.uri);
											
							startService(deleteIntent);														
						
						}

					}

				}

				break;

		    default:
			
				result = super.onContextItemSelected(item);
				
				break;
			
			}

		} else {
			
			result = super.onContextItemSelected(item);

		}

		return result;

	}

	/**
	 * Inflates the control bar, wires the buttons and list, restores saved dialog and status
	 * state, then obtains the playlist. If the manager is already busy, its broadcast delivers the
	 * list later; if the resources expand, a load of the saved file is requested; otherwise the
	 * list is built here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio156892_activity_title);

		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

		if (controlsStub != null) {

			controlsStub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated root keeps the id from its own layout.
			controlsStub.setInflatedId(View.NO_ID);

			View controlsView = controlsStub.inflate();

			if (controlsView == null) {
				controlsStub.setVisibility(View.GONE);
			}

		}

		if (playButton == null) {

			playButton = (ImageButton) findViewById(R.id.play);

		}

		if (playButton != null) {

			playButton.setOnClickListener(this);

		}

		if (pauseButton == null) {

			pauseButton = (ImageButton) findViewById(R.id.pause);

		}

		if (pauseButton != null) {

			pauseButton.setOnClickListener(this);

		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

		if (prevButton != null) {

			prevButton.setOnClickListener(this);

		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);

		if (nextButton != null) {

			nextButton.setOnClickListener(this);

		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null) {

			shuffleButton.setOnClickListener(this);

		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

		if (repeatButton != null) {

			repeatButton.setOnClickListener(this);

		}

		// The layout must contain the recycler view; it is used here without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);

		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1) {

			appNameId = AppHelper.getAppNameId(this);

		}

		// True when the screen was recreated while track info was still loading.
		boolean gettingTrackInfo = false;

		if (savedInstanceState != null) {

			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = pendingTrackItem != null;		
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");		
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {

				setTrackTitle(statusText);

			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			actionRefreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

		}

		refreshPending = false;

		// While the manager is loading or expanding, no new request is sent. A fresh start still
		// works out expandability, and an expansion in progress shows the spinner.
		if (Audio156892_PlaylistManager.isLoadingOrExpanding(this)) {

			if (savedInstanceState == null) {

				final int trackTypesResId = R.array.Audio156892_track_types;
				final int mediaFilesResId = R.array.Audio156892_track_files;

				playlistExpandable = Playlist.isExpandable(this, trackTypesResId, mediaFilesResId);
				actionRefreshNeeded = playlistExpandable;

			}

			if (Audio156892_PlaylistManager.isExpanding(this)) {

				showRefreshProgress();

			}

		} else {

			final int trackTypesResId = R.array.Audio156892_track_types;
			final int mediaFilesResId =  R.array.Audio156892_track_files;

			playlistExpandable = Playlist.isExpandable(this, trackTypesResId, mediaFilesResId);

			if (playlistExpandable) {

				actionRefreshNeeded = true;

				// A pending or open info dialog sends 0 as the allowed age; otherwise a saved
				// playlist up to 24 hours old (24 × 60 × 60 × 1000 = 86,400,000 ms) may be used.
				long maxAgeMs = gettingTrackInfo || showingTrackInfo ? 0
						: 24 * 60 * 60 * 1000;

				loadPlaylist(maxAgeMs); // check cache if recent enough

			} else {
				
				Playlist.Builder builder = new Playlist.Builder(this);

				// The same id as refreshPlaylist uses, so both builds describe one playlist.
				builder.id = "Audio156892/playlist_626993_622955_156892";

				builder.addTracks(this, R.array.Audio156892_track_files,
					R.array.Audio156892_track_titles,
					R.array.Audio156892_track_descriptions,
					R.array.Audio156892_track_types);

				builder.expandMode = ExpandMode.AUTOMATIC;
				// Modes come from the stored preferences, so a rebuilt list keeps the user's last
				// choice.
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = getRepeatMode();
				builder.className = getClass().getName();
																						
				playlist = builder.build();
								
				updatePlaylistAdapter();
			
			}

		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout headerAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

		AdHelper.loadAd(this, headerAdLayout);

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		if (display != null) {

			displayRotation = display.getRotation();

		}

		// -1 makes applyToolbarColors take the tint from the toolbar theme; onToolbarSwatchReady
		// later passes a real color.
		applyToolbarColors(-1);

	}

	/**
	 * Creates the two managed dialogs: 2 is an alert around the inflated info layout, 3 is an
	 * indeterminate progress dialog shown while info loads. Their contents are filled in
	 * onPrepareDialog, not here.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder builder;

		final int dialogTrackInfo = 2;
		final int dialogWaitInfo = 3;
				
		switch (id) {
		
		case dialogTrackInfo:

			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			builder = new AlertDialog.Builder(this)
					.a().a(trackInfoView);

			// Both the button and cancelling clear showingTrackInfo, so a closed dialog is not
			// saved as open.
			builder.a(new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					showingTrackInfo = false;

				}

			});

			builder.a(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {

					showingTrackInfo = false;

				}

			});

			dialog = builder.b();
			// Stored so the static helpers can refresh the dialog's views later.
			trackInfoDialog = dialog;
								
			break;

		case dialogWaitInfo:

			dialog = new ProgressDialog(this);

			((ProgressDialog) dialog)
					.setMessage(getString(R.string.getting_track_info));

			((ProgressDialog) dialog).setIndeterminate(true);

			((ProgressDialog) dialog)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {

							// Cancelling stops the task and forgets the item, so no late callback
							// opens the info dialog.
							if (trackInfoLoader != null) {

								trackInfoLoader.cancel(true);
								trackInfoLoader = null;
								pendingTrackItem = null;

								removeDialog(dialogWaitInfo);

							}

						}

					});
						
			break;

		default:

			dialog = super.onCreateDialog(id);
			
			break;
		}

		return dialog;
	}

	/**
	 * Pins share to the bar or removes it, and keeps refresh only while actionRefreshNeeded is
	 * set; a spinner requested earlier is shown now that refreshItem exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareVisible) {

			MenuItem item = menu.findItem(R.id.share);

			if (item != null) {

				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {

					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);

				}

			}

		} else {

			menu.removeItem(R.id.share);

		}

		if (actionRefreshNeeded) {

			refreshItem = menu.findItem(R.id.refresh);
						
			if (progressPending) {				

				showRefreshProgress();
			
			}
			
		} else {
						
			refreshItem = null;
			menu.removeItem(R.id.refresh);			
					
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
		
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

		if (trackInfoLoader != null) {

			trackInfoLoader.cancel(true);

			trackInfoLoader = null;

		}

		pendingTrackItem = null;

		audioService = null;		

	}

	/**
	 * Handled items return true. Shuffle selections set the mode, then return false and reach the
	 * superclass, as do repeat items when there is no playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean result = true;

		final int itemShare = R.id.share;
		final int itemStopPlayer = R.id.stop;
		final int itemRefreshPlaylist = R.id.refresh;
		final int itemShuffleOn = R.id.shuffle_mode_on;
		final int itemShuffleOff = R.id.shuffle_mode_off;
		final int itemRepeatOff = R.id.repeat_mode_off;
		final int itemRepeatSingle = R.id.repeat_mode_single;
		final int itemRepeatAll = R.id.repeat_mode_all;
		final int itemGotoCurrentTrack = R.id.goto_current_track;
		
		switch (item.getItemId()) {

		case itemShare:

			String currentTrack = "";

			// Share text prefers the service's now-playing text when it has a prepared track,
			// skipping the no_track placeholder, and adds the shareable uri. Without a prepared
			// service it uses the local current item, and if all else is empty it uses the app
			// name.
			if (audioService != null && audioService.isPrepared()) {

				String serviceTitle = audioService.getNowPlayingText();

				if (serviceTitle != null && serviceTitle.length() > 0
						&& !serviceTitle.equals(getString(R.string.no_track))) {

					currentTrack = getString(R.string.listening_to,
							serviceTitle);

				}

				AudioItem serviceItem = audioService.getCurrentItem();

				if (serviceItem != null && serviceItem.isShareableUri()) {

					if (currentTrack.length() > 0) {

						currentTrack += " ";

					}

					currentTrack += serviceItem.uri;

				}

			} else if (playlist != null
					&& playlist.getCurrentIndex() != -1) {

				AudioItem currentItem = playlist.getCurrentItem();

				currentTrack = buildNowPlayingText(currentItem);

			}

			if (currentTrack.length() == 0) {

				String appName = AppHelper.getAppName(this, appNameId);

				currentTrack = getString(R.string.listening_to, appName);

			}

			Intent sendIntent = new Intent(Intent.ACTION_SEND);

			sendIntent.setType("text/plain");

			sendIntent.putExtra(Intent.EXTRA_TEXT, currentTrack);

			startActivity(sendIntent);

			break;

		case itemStopPlayer:

			if (audioService != null) {

				Intent stopIntent = new Intent(
                    audioService.getStopAction(), null,
                    this,
                    audioService.getClass());

				startService(stopIntent);

			}
			
			break;

		case itemRefreshPlaylist:

			// Stores the scroll row and track state before the refresh replaces the list.
			savePlaylistState();
			refreshPlaylist();
			
			break;
	
		case itemShuffleOn:

			setPlaylistMode(ShuffleMode.SHUFFLE, null);

			result = false;

			break;

		case itemShuffleOff:

			setPlaylistMode(ShuffleMode.SEQUENTIAL, null);

			result = false;

			break;

		case itemRepeatOff:

			if (playlist != null) {

				setRepeatMode(RepeatMode.OFF, null);

			} else {

				result = false;

			}

			break;

		case itemRepeatSingle:

			if (playlist != null) {

				setRepeatMode(RepeatMode.ONE_TRACK, null);

			} else {

				result = false;

			}

			break;

		case itemRepeatAll:

			if (playlist != null) {

				setRepeatMode(RepeatMode.ALL_TRACKS, null);

			} else {

				result = false;

			}

			break;

		case itemGotoCurrentTrack:

			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();

			break;

		default:

			result = false;

			break;
		
		}

		if (!result) {
			
			result = super.onOptionsItemSelected(item);
			
		}

		return result;

	}

	/**
	 * Saves the scroll row and track state on every pause, so updatePlaylistAdapter can scroll
	 * back later.
	 */
	@Override
	protected void onPause() {
		
		super.onPause();

		savePlaylistState();

		retainingConfig = false;

	}

	/**
	 * For dialog 2 it shows the title, or a placeholder when the title is empty, and shows each of
	 * artist, album, year, stream and description with its heading and divider only when its text
	 * is non-empty. For dialog 3 it starts the loader that suits the pending item: stream metadata
	 * for live streams, asset or file tags otherwise. Each loader ends in showTrackInfo or an
	 * error post.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		final int dialogWaitInfo = 3;
		final int dialogTrackInfo = 2;
				
		super.onPrepareDialog(id, dialog);

		if (id == dialogTrackInfo) {

			// Nothing is filled unless showingTrackInfo is set; updateTrackInfoViews sets it
			// briefly for this reason.
			if (showingTrackInfo && trackInfoView != null) {

				TextView textView = (TextView) trackInfoView
						.findViewById(R.id.title_text);

				if (textView != null) {

					if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {

						textView.setText(getString(R.string.track_has_no_title));

					} else {

						textView.setText(trackInfoTitle);

					}

				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);

				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

					if (artistHeading != null) {

						artistHeading.setVisibility(View.VISIBLE);

					}

					if (artistLine != null) {

						artistLine.setVisibility(View.VISIBLE);

					}

					if (textView != null) {

						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);

					}

				} else {

					if (artistHeading != null) {

						artistHeading.setVisibility(View.GONE);

					}

					if (artistLine != null) {

						artistLine.setVisibility(View.GONE);

					}

					if (textView != null) {

						textView.setVisibility(View.GONE);

					}

				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);

				textView = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

					if (albumHeading != null) {

						albumHeading.setVisibility(View.VISIBLE);

					}

					if (albumLine != null) {

						albumLine.setVisibility(View.VISIBLE);

					}

					if (textView != null) {

						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);

					}

				} else {

					if (albumHeading != null) {

						albumHeading.setVisibility(View.GONE);

					}

					if (albumLine != null) {

						albumLine.setVisibility(View.GONE);

					}

					if (textView != null) {

						textView.setVisibility(View.GONE);

					}

				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);

				textView = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {

					if (yearHeading != null) {

						yearHeading.setVisibility(View.VISIBLE);

					}

					if (yearLine != null) {

						yearLine.setVisibility(View.VISIBLE);

					}

					if (textView != null) {

						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);

					}

				} else {

					if (yearHeading != null) {

						yearHeading.setVisibility(View.GONE);

					}

					if (yearLine != null) {

						yearLine.setVisibility(View.GONE);

					}

					if (textView != null) {

						textView.setVisibility(View.GONE);

					}

				}

				View shoutcastHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);

				View shoutcastLine = trackInfoView
						.findViewById(R.id.shoutcast_line);

				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

					if (shoutcastHeading != null) {

						shoutcastHeading.setVisibility(View.VISIBLE);

					}

					if (shoutcastLine != null) {

						shoutcastLine.setVisibility(View.VISIBLE);

					}

					if (textView != null) {

						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);

					}

				} else {

					if (shoutcastHeading != null) {

						shoutcastHeading.setVisibility(View.GONE);

					}

					if (shoutcastLine != null) {

						shoutcastLine.setVisibility(View.GONE);

					}

					if (textView != null) {

						textView.setVisibility(View.GONE);

					}

				}

				View descHeading = trackInfoView.findViewById(R.id.description_heading);
				View descLine = trackInfoView.findViewById(R.id.description_line);

				textView = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

					if (descHeading != null) {

						descHeading.setVisibility(View.VISIBLE);

					}

					if (descLine != null) {

						descLine.setVisibility(View.VISIBLE);

					}

					if (textView != null) {

						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);

						if (scrollView != null) {

							// Posted so the scroll happens after layout has measured the new text;
							// an immediate scroll would be limited by the old content height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {

									scrollView.scrollTo(0, trackInfoScrollY);

								}

							});

						}

					}

				} else {

					if (descHeading != null) {

						descHeading.setVisibility(View.GONE);

					}

					if (descLine != null) {

						descLine.setVisibility(View.GONE);

					}

					if (textView != null) {

						textView.setVisibility(View.GONE);

					}

				}

			}

		} else if (id == dialogWaitInfo) {
			
			final AudioItem item = pendingTrackItem;

			if (item != null) {

				if (item.type.isLiveStream()) {
					
					// A stream whose uri equals lastBadHtml skips the network query and shows only
					// the item's own details.
					if (hasChangedHtml(item.uri)) {

						MetadataFetchTask metadataTask = new MetadataFetchTask(new OnMetadataListener() {

							public void onNewMetadata(String location, TrackInfo info) {

								if (item != null && info != null) {

									showTrackInfo(item, info);

								} else {

									// No info: the wait dialog gives way to a toast.
									trackInfoLoader = null;
									pendingTrackItem = null;
									handler.post(new TrackInfoErrorRunnable(Audio156892.this));

								}

							}
							
						});

						// Held so cancelling the wait dialog can stop the fetch.
						trackInfoLoader = metadataTask;
						
						metadataTask.execute(new String[]{item.uri});

					} else {

						showTrackInfo(item, TrackInfo.empty());

					}
					
				} else {

					final OnMetadataListener callback = new OnMetadataListener() {

						public void onNewMetadata(String location, TrackInfo info) {

							if (item != null && info != null) {

								showTrackInfo(item, info);

							} else {

								trackInfoLoader = null;
								pendingTrackItem = null;
								handler.post(new TrackInfoErrorRunnable(Audio156892.this));

							}

						}
						
					};

					if (item.isAsset()) {

						AssetInfoTask assetTask = new AssetInfoTask(callback);

						trackInfoLoader = assetTask;
																
						try {
							
							String filename = item.uri;
										
							// Assets in a playlist folder are opened at folder/uri; folder
							// "tracks" and uri "a.mp3" give "tracks/a.mp3".
							if (playlist.folder != null && !"".equals(playlist.folder)) {

								filename = playlist.folder + "/" + item.uri;
								
							}

							// openFd throws an IOException when the asset is missing or cannot be
							// opened as a descriptor; the wait dialog then closes and the uri
							// shows as the title.
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});

						} catch (IOException e) {

							e.printStackTrace();
							
							trackInfoLoader = null;
							pendingTrackItem = null;
							
							if (handler != null) {

								handler.post(new Runnable() {

									@Override
									public void run() {

										removeDialog(dialogWaitInfo);
										
										setTrackTitle(item.uri);

									}

								});
							
							}

						}
						
					} else {
						
						FileInfoTask fileTask = new FileInfoTask(callback);
						trackInfoLoader = fileTask;
						// Plain files and remote tracks are read by uri.
						fileTask.execute(new String[]{item.uri});
					
					}
																														
				}

			} else if (handler != null) {

				// With no pending item there is nothing to load, so the wait dialog removes itself
				// once the current call returns.
				handler.post(new Runnable() {

					@Override
					public void run() {
						
						removeDialog(dialogWaitInfo);

					}

				});

			}

		}

	}

	/**
	 * Each time the menu opens, it checks the submenu entry matching the stored shuffle and repeat
	 * modes; an unknown repeat value checks Off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
				
		final int groupShuffle = R.id.shuffle_mode;
		final int groupRepeat = R.id.repeat_mode;
		
		MenuItem groupItem = menu.findItem(groupShuffle);
		
		if (groupItem != null) {
			
			SubMenu subMenu = groupItem.getSubMenu();
			MenuItem item;
						
			if (subMenu != null) {
							
				ShuffleMode playlistMode = getPlaylistMode();

				if (playlistMode == ShuffleMode.SEQUENTIAL) {

					item = subMenu.findItem(R.id.shuffle_mode_off);

				} else {

					item = subMenu.findItem(R.id.shuffle_mode_on);

				}

				if (item != null) {
					
					item.setChecked(true);
			
				}
				
			}
			
		}

		groupItem = menu.findItem(groupRepeat);

		if (groupItem != null) {

			SubMenu subMenu = groupItem.getSubMenu();
			MenuItem item;

			if (subMenu != null) {

				RepeatMode repeatMode = getRepeatMode();
				int id;

				switch (repeatMode) {

				case OFF:

					id = R.id.repeat_mode_off;

					break;
					
				case ONE_TRACK:

					id = R.id.repeat_mode_single;
					
					break;
				
				case ALL_TRACKS:

					id = R.id.repeat_mode_all;

					break;

				default:
					
					id = R.id.repeat_mode_off;

					break;			
				
				}

				item = subMenu.findItem(id);

				if (item != null) {
					
					item.setChecked(true);
				
				} 

			}

		}

		return super.onPrepareOptionsMenu(menu);

	}

	/**
	 * Request codes 1 to 3 are the sound types stored in pendingRequestType; on a grant the stored
	 * row is set as that sound. The pending pair is cleared afterwards whether or not the
	 * permission was granted, and for other codes too.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
	        int[] grantResults) {

		switch (requestCode) {

		case 1: {

			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);

			}

			break;

		}

		case 2: {

			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);

			}

			break;

		}

		case 3: {

			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);

			}

			break;

		}

		default: {

			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;

		}

		}

		pendingRequestType = -1;
		pendingTrackIndex = -1;

	}

	@Override
	protected void onRestart() {
		
		super.onRestart();

		// Only expandable lists react: an EXPANDED status starts a new expansion, and SAVED loads
		// the file if it is under 24 hours old.
		if (playlistExpandable) {

			AdHelper.refresh();
			
			PlaylistStatus playlistStatus = Audio156892_PlaylistManager.getStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED) {

				refreshPlaylist();

			} else if (playlistStatus == PlaylistStatus.SAVED) {

				loadPlaylist(24 * 60 * 60 * 1000);

			}

		}

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		
		super.onRestoreInstanceState(savedInstanceState);
					
	}

	@Override
	protected void onResume() {
		
		super.onResume();

	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		// Cleared again in onPause.
		retainingConfig = true;
		
		return super.onRetainCustomNonConfigurationInstance();

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		// The pending track is written only when non-null; onCreate treats its absence as no fetch
		// in progress.
		if (pendingTrackItem != null) {

			outState.putParcelable("GettingTrackInfo", pendingTrackItem);

		}		
		
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll position is read from the live view only while the dialog shows; otherwise it
		// is not written and restores as 0.
		if (showingTrackInfo && trackInfoView != null) {

			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {

				trackInfoScrollY = scrollView.getScrollY();

				outState.putInt("TrackInfoScrollY", trackInfoScrollY);

			}

		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", actionRefreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);

	}

	/**
	 * Binds the playback service once per start, binds the cache service, registers the three
	 * receivers and refreshes the seek bar. audioService itself arrives later in
	 * onServiceConnected, so the first updateSeekBar usually finds none.
	 */
	@Override
	protected void onStart() {
		
		super.onStart();

		streamMode = PodcastPreferences.getStreamType(this);

		if (!serviceBound && !serviceStarted) {

            serviceStarted = true;
            Intent intent = new Intent(
                "com.alrelor.suara.burung.perkutut.mp3.audio.action.START", null, this, AudioService.class);

			intent.putExtra("com.alrelor.suara.burung.perkutut.mp3.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

		}

		// Bound beside the audio service so the cache file of this screen is selected; onStop
		// unbinds it.
		bindService(new Intent("com.alrelor.suara.burung.perkutut.mp3.AudioCache.action.START", null, this,
				AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Service broadcasts cover state, now-playing text, position, track change and errors;
		// AudioServiceReceiver handles all except track change.
		if (audioServiceReceiver == null) {

			IntentFilter filter = new IntentFilter(
				"com.alrelor.suara.burung.perkutut.mp3.broadcast.STATE_CHANGED");

			filter.addAction("com.alrelor.suara.burung.perkutut.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.alrelor.suara.burung.perkutut.mp3.broadcast.POSITION_CHANGED");
			filter.addAction("com.alrelor.suara.burung.perkutut.mp3.broadcast.TRACK_CHANGED");
			filter.addAction("com.alrelor.suara.burung.perkutut.mp3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {

				registerReceiver(audioServiceReceiver, filter);

			}

		}

		if (ringtoneReceiver == null) {

			IntentFilter filter = new IntentFilter(
				"com.alrelor.suara.burung.perkutut.mp3.SetRingtoneService.RINGTONE_SET");

			filter.addAction("com.alrelor.suara.burung.perkutut.mp3.SetRingtoneService.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {

				registerReceiver(ringtoneReceiver, filter);

			}

		}

		if (playlistReceiver == null) {

			IntentFilter filter = new IntentFilter(
                "com.alrelor.suara.burung.perkutut.mp3.Audio156892.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.alrelor.suara.burung.perkutut.mp3.Audio156892.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.alrelor.suara.burung.perkutut.mp3.Audio156892.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.alrelor.suara.burung.perkutut.mp3.Audio156892.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

			filter.addAction("com.alrelor.suara.burung.perkutut.mp3.Audio156892.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {

				registerReceiver(playlistReceiver, filter);

			}

		}

		updateSeekBar();

	}

	@Override
	protected void onStop() {
		
		super.onStop();

		// An expandable list is saved unless the manager is already saving or expanding it.
		if (playlistExpandable && !Audio156892_PlaylistManager.isSavingOrExpanding(this)) {

			savePlaylist();

		}

		if (cacheCheckTask != null) {

			cacheCheckTask.cancel(true);

			cacheCheckTask = null;

		}

		if (serviceBound) {

			unbindService(serviceConnection);

			serviceBound = false;
			serviceStarted = false;

		}

		// Unbound every time because onStart binds the cache service on every start.
		unbindService(cacheConnection);

		if (audioServiceReceiver != null) {

			unregisterReceiver(audioServiceReceiver);

			audioServiceReceiver = null;

		}

		if (ringtoneReceiver != null) {

			unregisterReceiver(ringtoneReceiver);

			ringtoneReceiver = null;

		}

		if (playlistReceiver != null) {

			unregisterReceiver(playlistReceiver);

			playlistReceiver = null;

		}

		// The paused time stops blinking while the screen is hidden; the next bind starts it
		// again in onServiceConnected.
		if (blinker != null && currentTimeView != null) {

			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);

		}

		// Nulled so the next updateSeekBar looks the views up again and takes the title from the
		// service.
		trackTitleView = null;
		seekBar = null;

		// Also clears progressPending, so a spinner is not brought back after the screen returns.
		hideRefreshProgress();
		
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {

		// A swatch of -1 leaves the bar background alone; the text color still goes to
		// applyToolbarColors, where -1 means use the theme.
		if (swatchColor != -1) {

			toolbarColor = swatchColor;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

			if (layout != null) {

				layout.setBackgroundColor(toolbarColor);

			}

		}

		applyToolbarColors(titleTextColor);

	}

	@Override
	protected void onUserLeaveHint() {
		
	}

	/**
	 * Only the file name travels as an extra; the playlist itself is passed through the manager's
	 * static slot, so setCurrentPlaylist must run before startService.
	 */
	private void savePlaylist() {

		Intent intent = new Intent(
			"com.alrelor.suara.burung.perkutut.mp3.Audio156892.PlaylistManager.action.SAVE",
			null,
			this,
			Audio156892_PlaylistManager.class);

		intent.putExtra(
			"com.alrelor.suara.burung.perkutut.mp3.PlaylistManager.extra.FILENAME",
			"Audio156892_playlist.json");

        Audio156892_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);

	}

	/**
	 * Creates the adapter on first use or swaps its playlist, scrolls to the saved top row, starts
	 * track 0 when a refresh asked for it, then restarts the cache check.
	 */
	private void updatePlaylistAdapter() {

		if (recyclerView != null) {

			if (recyclerView.getAdapter() == null) {

				recyclerView.setAdapter(new AudioListAdapter(this, this, this,
						playlist, R.layout.audio_list_row_audio156892));

			} else {

				AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

				if (adapter != null) {

					adapter.setPlaylist(playlist);

				}

			}

			SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);

			if (sharedPrefs != null) {

				// listIndex is written by savePlaylistState.
				int topIndex = sharedPrefs.getInt("listIndex", 0);

				if (layoutManager != null) {

					layoutManager.scrollToPosition(topIndex);

				}

			}

			if (refreshPending && playlist != null && audioService != null) {

				Playlist servicePlaylist = audioService.getPlaylist();
															
				boolean samePlaylist = playlist.isSameAs(servicePlaylist);

				// Track 0 starts only if the service is stopped, or paused on a different list; a
				// track playing on this list continues.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
									
					// Start playing first track						
					
					playTrack(0);
					
				}

				refreshPending = false;

			}

		}

		startCacheSync();

	}

	/**
	 * Starts the cache check once both the cache service and the playlist are there. activity is
	 * set before execute.
	 */
	private void startCacheSync() {

		if (audioCacheService != null && playlist != null) {

			// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so only the newest
			// sync can redraw the list.
			if (cacheCheckTask != null) {

				cacheCheckTask.cancel(true);

			}

			cacheCheckTask = new CacheSyncTask();
			cacheCheckTask.activity = this;
			cacheCheckTask.execute();

		}

	}

	/**
	 * Prepares newPlaylist to take over the service. Callers assign playlist before calling, so
	 * the matches test compares the service list with newPlaylist itself. When they differ, the
	 * service list is adopted only if it is the same list; the service's current item is then
	 * located in newPlaylist and made current. The playback state is copied and the service
	 * switches to newPlaylist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {

		if (audioService != null && newPlaylist != null) {

			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {

				Playlist.ensureInitialized();

				if (!servicePlaylist.matches(playlist)) {

					if (!servicePlaylist.isSameAs(newPlaylist)) {

						// A service holding an unrelated list is left alone; the method returns
						// before setPlaylist.
						return;

					}

					int index = servicePlaylist.getCurrentIndex();

					// When the service's index is unset or names an item other than the one it
					// actually plays, the item is searched in newPlaylist, first by item and then
					// by uri. A reordered list thus keeps the playing track highlighted.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {

						AudioItem serviceItem = audioService.getCurrentItem();

						if (serviceItem != null) {

							index = newPlaylist.indexOf(serviceItem);

							if (index == -1) {

								index = newPlaylist.indexOfUri(serviceItem.uri);

							}

						} else {

							index = -1;

						}

					}

					// An index of -1 or out of range leaves newPlaylist's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {

						newPlaylist.setCurrentIndex(index);

					}

				}

				// Update Playlist State

				newPlaylist.playbackState = audioService.getPlaybackState();

			}

			audioService.setPlaylist(newPlaylist);
			audioService.startOffset = 0;

		}

	}

	/**
	 * Writes the top fully visible row to this activity's private preferences, 0 when no row is
	 * fully visible, along with the playback state name and current index. commit writes
	 * synchronously.
	 */
	private void savePlaylistState() {

		if (layoutManager != null) {

			int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (topIndex == -1) {
				
				topIndex = 0;
			
			}

			SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);

			if (sharedPrefs != null) {

				SharedPreferences.Editor editor = sharedPrefs.edit();

				if (editor != null) {

					editor.putInt("listIndex", topIndex);

					if (playlist != null) {

						// playlist.playbackState must be non-null here; its name is stored as text.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
											    
					}

					editor.commit();

				}

			}

		}

	}

	/**
	 * Asks the manager to expand the track resources into a full playlist and save it to the same
	 * JSON file. A playlist with this id and the stored modes, but no tracks added, is first
	 * handed over through the manager's static slot. The result arrives as PLAYLIST_EXPANDED.
	 */
	private void refreshPlaylist() {

		final int trackTypesResId = R.array.Audio156892_track_types;
		final int mediaFilesResId = R.array.Audio156892_track_files;
		final int titleResId = R.array.Audio156892_track_titles;
		final int descriptionResId = R.array.Audio156892_track_descriptions;
		
		Intent expandIntent = new Intent(
			"com.alrelor.suara.burung.perkutut.mp3.Audio156892.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio156892_PlaylistManager.class);

		Playlist.Builder playlistBuilder = new Playlist.Builder(this);

		playlistBuilder.id = "Audio156892/playlist_626993_622955_156892";

		playlistBuilder.expandMode = ExpandMode.AUTOMATIC;
		playlistBuilder.shuffleMode = getPlaylistMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.className = getClass().getName();

		Audio156892_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

		expandIntent.putExtra("com.alrelor.suara.burung.perkutut.mp3.PlaylistManager.extra.FILES_RES_ID", mediaFilesResId);
		expandIntent.putExtra("com.alrelor.suara.burung.perkutut.mp3.PlaylistManager.extra.TITLES_RES_ID", titleResId);
		expandIntent.putExtra("com.alrelor.suara.burung.perkutut.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				descriptionResId);
		expandIntent.putExtra("com.alrelor.suara.burung.perkutut.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesResId);
		expandIntent.putExtra("com.alrelor.suara.burung.perkutut.mp3.PlaylistManager.extra.FILENAME",
				"Audio156892_playlist.json");
		expandIntent.putExtra("com.alrelor.suara.burung.perkutut.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		showRefreshProgress();

	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes
	 * PlaylistManagerReceiver start an expansion.
	 */
	private void loadPlaylist(long maxAgeMillis) {

		Intent loadIntent = new Intent(
            "com.alrelor.suara.burung.perkutut.mp3.Audio156892.PlaylistManager.action.LOAD", null, this, Audio156892_PlaylistManager.class);

		loadIntent.putExtra(
            "com.alrelor.suara.burung.perkutut.mp3.PlaylistManager.extra.FILENAME", "Audio156892_playlist.json");

		loadIntent.putExtra(
            "com.alrelor.suara.burung.perkutut.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(loadIntent);

	}

	/**
	 * Looks the seek bar up again and enables it only while the service holds this screen's list.
	 * With a prepared track it sets the range, position, total time and title, and starts the
	 * once-a-second updater while playing. It also installs the drag listener and updates the play
	 * and pause buttons.
	 */
	private void updateSeekBar() {

		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {

			if (audioService != null && isServicePlayingPlaylist()) {

				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {

					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null) {

						setTrackTitle(audioService.getNowPlayingText());

					}

					int position = audioService.getCurrentPosition();

					if (position != -1) {

						seekBar.setProgress(position);

						setCurrentTimeText(TimeFormatter.format(position));

					} else {

						seekBar.setProgress(0);

						setCurrentTimeText("0:00");

					}

					int duration = audioService.getDuration();

					if (duration != -1) {

						setTotalTimeText(TimeFormatter.format(duration));

					} else {

						setTotalTimeText("0:00");

					}

					if (audioService.isPlaying()) {

						seekBar.postDelayed(progressUpdater, 1000L);

					}

				} else {

					seekBar.setProgress(0);

				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {

						// Only user drags seek; the updater's setProgress calls arrive with
						// fromUser false, so they do not loop back into the service.
						if (fromUser && audioService != null) {

							if (isServicePlayingPlaylist()) {

								audioService.seekTo(progress);

							}

							setCurrentTimeText(TimeFormatter.format(progress));

						}

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}

				});

				updatePlayPauseButtons(audioService.isPlaying());

			} else {

				seekBar.setEnabled(false);

			}

		}

	}

	private void setCurrentTimeText(String timeText) {

		if (currentTimeView == null) {

			currentTimeView = (TextView) findViewById(R.id.time_current);

		}

		if (currentTimeView != null) {

			currentTimeView.setText(timeText);

		}

	}

	private void setTotalTimeText(String timeText) {

		if (totalTimeView == null) {

			totalTimeView = (TextView) findViewById(R.id.time_total);

		}

		if (totalTimeView != null) {

			totalTimeView.setText(timeText);

		}

	}

	private void setTrackTitle(String title) {

		// statusText changes even when the view is absent, so the title survives in saved state.
		this.statusText = title;

		if (trackTitleView == null) {

			trackTitleView = (TextView) findViewById(R.id.track_title);

		}

		if (trackTitleView != null) {

			trackTitleView.setText(title);

		}

	}

	/**
	 * Without a refresh item yet, the request is kept in progressPending for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {

		if (refreshItem != null) {

			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);

			progressPending = false;

		} else {

			progressPending = true;

		}

	}

	private void hideRefreshProgress() {

		if (refreshItem != null) {

			MenuItemCompat.setActionView(refreshItem, (View) null);

		}

		progressPending = false;

	}

	/**
	 * Selects the row, reads the item through the adapter, and when the service is bound hands it
	 * this playlist and a play intent for that index. A dropped connection is bound again with the
	 * same intent; otherwise the seek bar refreshes at once. Nothing starts when the adapter has
	 * no item at that index.
	 */
	private void playTrack(int index) {

		if (playlist != null) {

			playlist.setCurrentIndex(index);

		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

		AudioItem item = adapter != null ? adapter.getItem(index) : null;

		if (item != null) {

			if (audioService != null) {

				audioService.setPlaylist(playlist);
				audioService.startOffset = 0;
				audioService.setResumePending(false);

				Intent playIntent = new Intent(
                    audioService.getPlayAction(), null,
                    this,
                    audioService.getClass());

				playIntent.putExtra(
                    "com.alrelor.suara.burung.perkutut.mp3.extra.TRACK_INDEX", index);

				startService(playIntent);

				// Forces updateSeekBar to take the new title from the service.
				trackTitleView = null;

				if (!serviceBound) {

					serviceStarted = true;

					bindService(playIntent, serviceConnection,
                        Context.BIND_AUTO_CREATE);

				} else {

					updateSeekBar();

				}

			}

		}

	}

	private void updatePlayPauseButtons(boolean isPlaying) {

		// Pause shows only while the service plays this screen's list; in every other case play is
		// visible.
		boolean showPause = isPlaying && isServicePlayingPlaylist();

		if (playButton == null) {

			playButton = (ImageButton) findViewById(R.id.play);

		}

		if (playButton != null) {

			if (showPause) {

				playButton.setVisibility(View.GONE);

			} else {

				playButton.setVisibility(View.VISIBLE);

			}

		}

		if (pauseButton == null) {

			pauseButton = (ImageButton) findViewById(R.id.pause);

		}

		if (pauseButton != null) {

			if (showPause) {

				pauseButton.setVisibility(View.VISIBLE);

			} else {

				pauseButton.setVisibility(View.GONE);

			}

		}

	}

	@Override
	public void onItemClick(int position) {

		// Negative positions are ignored.
		if (position >= 0) {

			playTrack(position);

		}

	}

	/**
	 * Adds entries in groups 6, 1, 2, 3 and 4 with the row position as item id, which
	 * onContextItemSelected reads back. Invalid rows get no entries, and the ringtone entry also
	 * needs a phone radio.
	 */
	@Override
	public void onItemContextMenu(ContextMenu menu, int position) {

		if (playlist != null && playlist.isValidIndex(position)) {

			AudioItem item = playlist.getItem(position);

			if (item != null) {
				
				menu.setHeaderTitle(item.title);
						
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			
			} else {
				
				menu.setHeaderTitle(R.string.audio_context_menu_title);
				
			}

			if (ringtoneEnabled && hasTelephony()) {

				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			
			}

			if (notificationEnabled) {

				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			
			}

			if (alarmEnabled) {

				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			
			}

			if (shareEnabled) {
				
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		
			}
					
		}
			
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
		}		
		
	}	

	/**
	 * Ignores every broadcast unless the service holds this screen's list. State changes update
	 * the buttons, seek bar and blinker, then redraw the rows. Position and now-playing broadcasts
	 * update the bar and title, and errors replace the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (isServicePlayingPlaylist()) {

				if ("com.alrelor.suara.burung.perkutut.mp3.broadcast.STATE_CHANGED".equals(action)) {

					String state = intent.getStringExtra("com.alrelor.suara.burung.perkutut.mp3.extra.STATE");


					// The STATE extra must be an exact PlaybackState name, since valueOf throws on
					// anything else.
					switch (PlaybackState.valueOf(state)) {

					case Playing:
						
						// Note: Update seekbar when service starts playing

						updateSeekBar();

						updatePlayPauseButtons(true);

						if (blinker != null && currentTimeView != null) {

							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);

						}

						break;

					case Paused:

						updatePlayPauseButtons(false);

						if (blinker != null) {

							blinker.start();

						}

						break;
						
					case Preparing:

						if (audioService != null) {

							setTrackTitle(audioService.getNowPlayingText());

						}

						updatePlayPauseButtons(true);

						if (blinker != null && currentTimeView != null) {

							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);

						}

						if (seekBar != null) {

							seekBar.setProgress(0);
						
						}

						setCurrentTimeText("0:00");

						break;
					
					case Stopped:

						if (seekBar == null) {

							seekBar = (SeekBar) findViewById(R.id.seekbar);

						}

						if (seekBar != null) {

							seekBar.setProgress(0);
						
						}

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);

						if (blinker != null && currentTimeView != null) {

							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);

						}

						// Stopping clears the title unless it already shows the no_track text.
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {

							setTrackTitle("");

						}

						break;

					default:

						break;
							
					}

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {

						adapter.notifyDataSetChanged();

					}

				} else if ("com.alrelor.suara.burung.perkutut.mp3.broadcast.POSITION_CHANGED"
						.equals(action)) {

					if (seekBar != null) {

						int seekPosition = intent.getIntExtra(
                                "com.alrelor.suara.burung.perkutut.mp3.extra.SEEK_POSITION", 0);

						seekBar.setProgress(seekPosition);

						setCurrentTimeText(TimeFormatter.format(seekPosition));

					}

				} else if ("com.alrelor.suara.burung.perkutut.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {

					String text = intent
                        .getStringExtra("com.alrelor.suara.burung.perkutut.mp3.extra.NOW_PLAYING_TEXT");

					// An empty text becomes the no_track string; any other text is blanked while
					// the service is stopped and the title does not already read no_track.
					if (text == null || text.length() == 0) {

						text = getString(R.string.no_track);

					} else if (audioService != null
							&& audioService.getPlaybackState() == PlaybackState.Stopped
							&& statusText != null
							&& !statusText
									.equals(getString(R.string.no_track))) {

						// Player has stopped: clear the track title

						text = "";

					}

					setTrackTitle(text);

				} else if ("com.alrelor.suara.burung.perkutut.mp3.broadcast.TRACK_CHANGED".equals(action)) {

				} else if ("com.alrelor.suara.burung.perkutut.mp3.broadcast.ERROR".equals(action)) {

					String error = intent
                        .getStringExtra("com.alrelor.suara.burung.perkutut.mp3.extra.ERROR_MESSAGE");

					if (error != null) {

						setTrackTitle(error);

					}

				}

			}

		}

	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.alrelor.suara.burung.perkutut.mp3.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.alrelor.suara.burung.perkutut.mp3.SetRingtoneService.ERROR".equals(action)) {

			}

		}

	}

	/**
	 * LOADED and EXPANDED both adopt the manager's current playlist with the stored modes, sync it
	 * to the service and redraw. LOADED also saves the list back and resumes blinking for a paused
	 * track; EXPANDED hides the spinner. NOT_LOADED starts an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			boolean playlistsMatch;

			String action = intent.getAction();

			if ("com.alrelor.suara.burung.perkutut.mp3.Audio156892.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {

				// Computed before playlist is replaced: true when the service has no list or holds
				// the old local one.
				playlistsMatch = audioService != null
						&& (audioService.getPlaylist() == null || audioService
								.getPlaylist().isSameAs(playlist));

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getPlaylistMode();

				Playlist newPlaylist = Audio156892_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {

					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					updatePlaylistAdapter();
					updateShuffleIcon(getPlaylistMode());
					updateRepeatIcon(getRepeatMode());
					// Saves the adopted list back to the manager's file.
					savePlaylist();

					if (playlistsMatch) {
						
						audioService.setPlaylist(playlist);
						audioService.startOffset = 0;
											
					}

					updateSeekBar();

					if (audioService != null && isServicePlayingPlaylist()
							&& audioService.getPlaybackState() == PlaybackState.Paused) {

						if (blinker != null) {

							blinker.start();

						}

					}

				}

			} else if ("com.alrelor.suara.burung.perkutut.mp3.Audio156892.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {

				refreshPlaylist();

			} else if ("com.alrelor.suara.burung.perkutut.mp3.Audio156892.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {

				Playlist newPlaylist;

				playlistsMatch = audioService != null
						&& (audioService.getPlaylist() == null || audioService
								.getPlaylist().isSameAs(playlist));

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getPlaylistMode();

				newPlaylist = Audio156892_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {

					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					updatePlaylistAdapter();
					updateShuffleIcon(getPlaylistMode());
					updateRepeatIcon(getRepeatMode());

					if (playlistsMatch) {

						audioService.setPlaylist(playlist);
						audioService.startOffset = 0;
											
					}

				}

				hideRefreshProgress();

			} else if ("com.alrelor.suara.burung.perkutut.mp3.Audio156892.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {

			} else if ("com.alrelor.suara.burung.perkutut.mp3.Audio156892.PlaylistManager.broadcast.ERROR".equals(action)) {

				PlaylistStatus status;

				String statusName = intent
						.getStringExtra("com.alrelor.suara.burung.perkutut.mp3.PlaylistManager.extra.STATUS");

				if (statusName != null) {

					// The STATUS extra must be an exact PlaylistStatus name; only ERROR_EXPANDING
					// gets handled, by hiding the spinner.
					status = PlaylistStatus.valueOf(statusName);

					switch (status) {

					case ERROR_EXPANDING:

						hideRefreshProgress();

						break;

					default:

						break;

					}

				}

			}

		}

	}

	/**
	 * Reads the activity's playlist and services directly from a background thread. For each row
	 * with a cache entry it clears the downloaded flag unless checking is on and the file exists,
	 * starts downloads for QUEUED entries when auto-update is on, and marks stale PLAYING or
	 * STREAMING entries STOPPED. The service's current row gets STREAMING, PLAYING or PAUSED. It
	 * returns whether any entry changed.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio156892 activity;

		@Override
		final protected Object doInBackground(Object[] array) {

			boolean changed = false;

			if (activity.playlist != null
					&& activity.audioCacheService != null) {

				boolean checkEnabled = CachePreferences.isCheckEnabled();

				boolean autoCache = CachePreferences.isUpdateEnabled();

				if (activity.audioService != null) {

					boolean samePlaylist = activity.playlist
							.isSameAs(activity.audioService.getPlaylist());

					// When the service holds another list, current is AudioItem.empty(); the
					// samePlaylist checks below keep it from marking any row.
					AudioItem current = samePlaylist ? activity.audioService
							.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();

					// Cancellation is checked before each row, so onStop can end a long walk
					// early.
					for (int i = 0; i < count && !this.isCancelled(); i++) {

						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {

							String uri = item.uri;

							boolean sameItem = item.isSameAs(current);

							if (activity.audioCacheService.hasItem(uri)) {

								CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								if (cacheItem.cached) {

									// An entry stays marked downloaded only when
									// checkEnabled is on and the cached file exists.
									// Otherwise the flag is cleared.
									boolean isFile = checkEnabled
											&& activity.hasCachedFile(uri);

									if (!isFile) {

										activity.audioCacheService.setItemFlag(uri, false);

										changed = true;

									}

								}

								CacheState cacheState = cacheItem.state;

								// Auto-update downloads only cacheable items that are not live
								// streams, without autoplay.
								if (autoCache && cacheState == CacheState.QUEUED) {

									if (item.isCacheable() && !item.type.isLiveStream()) {

										activity.audioCacheService.download(item.uri,
												false, false);

									}

								} else if (cacheState == CacheState.PLAYING
										|| cacheState == CacheState.STREAMING) {

									// A PLAYING or STREAMING mark stays only on the track the
									// service is playing from this list.
									if (!samePlaylist || !sameItem) {

										activity.audioCacheService.setItemStatus(uri,
												CacheState.STOPPED);

										changed = true;

									}

								}

							}

							// The service's current row is marked STREAMING or PLAYING while it
							// plays and PAUSED while paused; any other state leaves its entry as
							// it is.
							if (samePlaylist && sameItem) {

								if (activity.audioService.isPlaying()) {

									if (activity.audioService.isStreaming()) {

										activity.audioCacheService.setItemStatus(uri, CacheState.STREAMING);

										changed = true;

									} else {

										activity.audioCacheService.setItemStatus(uri, CacheState.PLAYING);

										changed = true;

									}

								} else if (activity.audioService.isPaused()) {

									activity.audioCacheService.setItemStatus(uri, CacheState.PAUSED);

									changed = true;

								}

							}

						}

					}

				} else {

					// Without a bound playback service only the downloaded flags are checked.
					int count = activity.playlist.size();

					for (int i = 0; i < count && !this.isCancelled(); i++) {

						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {

							String uri = item.uri;

							if (activity.audioCacheService.hasItem(uri)) {

								CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								if (cacheItem.cached) {

									boolean isFile = checkEnabled
											&& activity.hasCachedFile(uri);

									if (!isFile) {

										activity.audioCacheService.setItemFlag(uri, false);

										changed = true;

									}

								}

							}

						}

					}

				}

			}

			return new Boolean(changed);

		}

		@Override
		final protected void onCancelled() {
			
		}

		@Override
		final protected void onPostExecute(Object object) {

			boolean changed = ((Boolean) object).booleanValue();

			// A task cancelled after finishing its work still does not redraw.
			if (!this.isCancelled()) {

				if (changed && activity.recyclerView != null) {

					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

					if (adapter != null) {

						adapter.notifyDataSetChanged();

					}

				}

			}

		}

	}

	/**
	 * Maps the three RingtoneManager types to display names; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {

		String typeName;

		switch (ringtoneType) {
		
		case RingtoneManager.TYPE_RINGTONE:

			typeName = getString(R.string.ringtone);
			
			break;
		
		case RingtoneManager.TYPE_NOTIFICATION:

			typeName = getString(R.string.notification_sound);
			
			break;
		
		case RingtoneManager.TYPE_ALARM:

			typeName = getString(R.string.alarm_sound);
			
			break;
		
		default:

			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		
		}

		return typeName;

	}

	/**
	 * Applies the mode to the service and the local playlist, updates the icon, and stores the
	 * mode name under REPEAT_MODE, which getRepeatMode reads back. A null or empty message shows
	 * no toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {

		if (audioService != null) {

			audioService.setRepeatMode(repeatMode);

		}

		if (playlist != null) {

			playlist.repeatMode = repeatMode;

		}

		updateRepeatIcon(repeatMode);

		SharedPreferences settings = getSharedPreferences(
				"com.alrelor.suara.burung.perkutut.mp3.AudioActivity", Context.MODE_PRIVATE);

		if (settings != null) {

			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {

				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();

			}

		}

		if (message != null && message.length() > 0) {

			showToast(message);

		}

	}

	/**
	 * ONE_TRACK and ALL_TRACKS get tintColor, OFF and unknown values get iconTint; only ONE_TRACK
	 * uses the single-track drawable.
	 */
	private void updateRepeatIcon(RepeatMode repeatMode) {

		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatButton != null) {

			switch (repeatMode) {

			case OFF:

				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);

				break;
		
			case ONE_TRACK:

				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

				break;

			case ALL_TRACKS:

				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

				break;

			default:

				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
				
				break;
			}

		}

	}

	/**
	 * True when the bound service holds the same list as this screen, whether or not it is
	 * playing; false when either side is null.
	 */
	private boolean isServicePlayingPlaylist() {

		boolean isSamePlaylist = false;

		if (audioService != null && playlist != null) {

			isSamePlaylist = playlist.isSameAs(audioService
									.getPlaylist());
		
		}

		return isSamePlaylist;

	}

	/**
	 * Reads REPEAT_MODE, defaulting to OFF; valueOf throws on an unknown stored name. The
	 * fallbacks to the playlist, the service and then OFF run only when no preferences object is
	 * returned.
	 */
	private RepeatMode getRepeatMode() {

		RepeatMode repeatMode = null;

		SharedPreferences settings = getSharedPreferences(
				"com.alrelor.suara.burung.perkutut.mp3.AudioActivity", Context.MODE_PRIVATE);

		if (settings != null) {

			repeatMode = RepeatMode.valueOf(
					settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));

		}

		if (repeatMode == null) {

			if (playlist != null) {

				repeatMode = playlist.repeatMode;

			} else if (audioService != null) {

				repeatMode = audioService.getRepeatMode();
			
			} else {

				repeatMode = RepeatMode.OFF;
			
			}

		}

		return repeatMode;

	}

	/**
	 * Switching to shuffle reshuffles the local list, and the service list too unless it already
	 * shares the local order, so both keep one order. The mode name is stored under PLAYLIST_MODE,
	 * and a toast shows only for a non-empty message.
	 */
	private void setPlaylistMode(ShuffleMode shuffleMode, String message) {

		if (playlist != null) {

			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == ShuffleMode.SHUFFLE) {

				playlist.shuffle();

			}

		}

		Playlist servicePlaylist = null;

		if (audioService != null) {

			servicePlaylist = audioService.getPlaylist();

		}

		if (servicePlaylist != null) {

			servicePlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == ShuffleMode.SHUFFLE) {

				boolean isSame;

				if (playlist != null) {

					isSame = servicePlaylist
							.sharesOrderWith(playlist);

				} else {

					isSame = false;

				}

				if (!isSame) {

					servicePlaylist.shuffle();

				}

			}

		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences settings = getSharedPreferences(
				"com.alrelor.suara.burung.perkutut.mp3.AudioActivity", Context.MODE_PRIVATE);

		if (settings != null) {

			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {

				editor.putString("PLAYLIST_MODE", shuffleMode.name());

				editor.commit();

			}

		}

		if (message != null && message.length() > 0) {

			showToast(message);

		}

	}

	/**
	 * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL; the fallbacks run only when no preferences
	 * object is returned.
	 */
	private ShuffleMode getPlaylistMode() {

		ShuffleMode playlistMode = null;

		SharedPreferences settings = getSharedPreferences(
				"com.alrelor.suara.burung.perkutut.mp3.AudioActivity", Context.MODE_PRIVATE);

		if (settings != null) {

			playlistMode = ShuffleMode.valueOf(
					settings.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));

		}

		if (playlistMode == null) {

			if (playlist != null) {

				playlistMode = playlist.shuffleMode;

			} else if (audioService != null) {

				playlistMode = audioService.getShuffleMode();
			
			} else {

				playlistMode = ShuffleMode.SEQUENTIAL;
			
			}

		}

		return playlistMode;

	}

	private void updateShuffleIcon(ShuffleMode shuffleMode) {

		ImageButton shuffleOnOffButton = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleOnOffButton != null) {

			switch (shuffleMode) {

			case SEQUENTIAL:

				shuffleOnOffButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleOnOffButton.setColorFilter(iconTint,
						PorterDuff.Mode.SRC_IN);
				
				break;

			case SHUFFLE:

				// SHUFFLE changes only the tint and keeps the current drawable.
				shuffleOnOffButton.setColorFilter(tintColor,
						PorterDuff.Mode.SRC_IN);

				break;

			default:

				shuffleOnOffButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleOnOffButton.setColorFilter(iconTint,
						PorterDuff.Mode.SRC_IN);
				
				break;
			
			}

		}

	}

	private void showToast(String message) {

		// Null or empty messages show nothing.
		if (message != null && message.length() > 0) {

			if (toast == null) {

				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			}

			if (toast != null) {

				toast.setText(message);

				toast.show();

			}

		}

	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {

		new AlertDialog.Builder(this).b(message).a(listener).b(listener).a(cancelListener).b().show();

	}

	/**
	 * Explains the need, and on the positive button opens the system write-settings screen for
	 * this package with request code 50; onActivityResult resumes from the stored type and row.
	 * The negative button, any other button and cancelling clear the pending pair.
	 */
	private void requestSettingsAndSet(int requestType, int position) {

		pendingRequestType = requestType;
		pendingTrackIndex = position;
		
		String message = getString(R.string.write_settings_permission_request);

		showConfirmDialog(
				message,
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
					
						switch (which) {
		
						case DialogInterface.BUTTON_POSITIVE: {
		
							Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							permissionIntent.setData(Uri.parse("package:com.alrelor.suara.burung.perkutut.mp3"));							
							startActivityForResult(permissionIntent, 50);
					
							break;
						}
		
						case DialogInterface.BUTTON_NEGATIVE:
		
						{
		
							pendingRequestType = -1;
							pendingTrackIndex = -1;
							
							break;
						
						}
		
						default: {
		
							pendingRequestType = -1;
							pendingTrackIndex = -1;
							
							break;
						
						}
					} 
		
				}},
						new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								
								pendingRequestType = -1;
								pendingTrackIndex = -1;

							}

						});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request code 50 returns from the write-settings screen. If the grant now holds, the
		// storage step runs for the stored request; otherwise the request is dropped.
		if (requestCode == 50) {

			if (canWriteSettings()) {

				if (pendingRequestType != -1 && pendingTrackIndex != -1) {

					requestWriteAndSet(pendingRequestType,
							pendingTrackIndex);

				}

			} else {

				pendingRequestType = -1;
				pendingTrackIndex = -1;
			
			}

		}

		super.onActivityResult(requestCode, resultCode, data);

	}

	/**
	 * Before API level 23 (M) there is no runtime write-settings grant, so the answer is true.
	 */
	private boolean canWriteSettings() {
		
		boolean canWriteSettings;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			canWriteSettings = Settings.System.canWrite(this);

		} else {

			canWriteSettings = true;

		}

		return canWriteSettings;

	}

	/**
	 * Stores the type and row, then makes sure of the external-storage write permission: with a
	 * rationale it asks the user first, otherwise it requests directly with the type as request
	 * code, and onRequestPermissionsResult finishes the job. If the permission is already granted
	 * the sound is set at once and the pending pair cleared.
	 */
	private void requestWriteAndSet(final int requestType, int position) {

		pendingRequestType = requestType;
		pendingTrackIndex = position;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
        		!= PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				String message = getString(R.string.file_save_permission_request);

				showConfirmDialog(
						message,
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
							
								switch (which) {
				
								case DialogInterface.BUTTON_POSITIVE: {
				
									// Uses pendingRequestType, not requestType, as the request
									// code. Both hold the same 1–3 value here because it was
									// stored on entry.
									ActivityCompat.requestPermissions(Audio156892.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestType);
		
									break;
								}
				
								case DialogInterface.BUTTON_NEGATIVE:
				
								{
								
									pendingRequestType = -1;
									pendingTrackIndex = -1;
		
									break;
								
								}
				
								default: {
		
									pendingRequestType = -1;
									pendingTrackIndex = -1;
		
									break;
								
								}
							} 
				
						}},
								new DialogInterface.OnCancelListener() {
		
									@Override
									public void onCancel(DialogInterface dialog) {
										
										pendingRequestType = -1;
										pendingTrackIndex = -1;
		
									}
		
								});

			} else {

				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestType);

			}

		} else {

			// Request codes 1-3 map to ringtone, notification and alarm sound types
			switch (requestType) {

			case 1:

				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);

				break;

			case 2:

				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);

				break;

			case 3:

				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);

				break;

			default:

				break;

			}

			pendingRequestType = -1;
			pendingTrackIndex = -1;

		}

	}

	/**
	 * tintColor comes from the caller or, for -1, from the toolbar theme's primary text color; it
	 * is left unchanged when the theme attribute is absent. iconTint becomes the theme's secondary
	 * text color, falling back to tintColor. Transport buttons and time and title labels get
	 * tintColor; shuffle and repeat get iconTint.
	 */
	private void applyToolbarColors(int titleTextColor) {

		if (titleTextColor == -1) {

			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if (toolbarTheme != 0) {

				android.content.res.Resources.Theme foregroundTheme = ThemeUtils.obtainTheme(this, toolbarTheme);

				tintColor = ThemeUtils.getPrimaryTextColor(foregroundTheme);

			}

		} else {

			tintColor = titleTextColor;

		}

		iconTint = tintColor;

		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if (toolbarTheme != 0) {

			android.content.res.Resources.Theme foregroundTheme = ThemeUtils.obtainTheme(this, toolbarTheme);

			iconTint = ThemeUtils.getSecondaryTextColor(foregroundTheme, tintColor);

		}

		ImageView imageView = (ImageView) findViewById(R.id.play);

		if (imageView != null) {

			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		}

		imageView = (ImageView) findViewById(R.id.pause);

		if (imageView != null) {

			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		}

		TextView textView;

		textView = (TextView) findViewById(R.id.track_title);

		if (textView != null) {

			textView.setTextColor(tintColor);

		}

		textView = (TextView) findViewById(R.id.time_current);

		if (textView != null) {

			textView.setTextColor(tintColor);

		}

		imageView = (ImageView) findViewById(R.id.prev);

		if (imageView != null) {

			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		}

		imageView = (ImageView) findViewById(R.id.next);

		if (imageView != null) {

			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);

		if (imageView != null) {

			imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);

		if (imageView != null) {

			imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		
		}

		textView = (TextView) findViewById(R.id.time_total);

		if (textView != null) {

			textView.setTextColor(tintColor);

		}

	}

	private boolean hasTelephony() {

		boolean hasTelephony;
		
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// Reports telephony when any phone type other than NONE is present, and also when no
		// TelephonyManager is returned.
		if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {

			hasTelephony = true;

		} else {

			hasTelephony = false;

		}

		return hasTelephony;

	}

	/**
	 * Needs mounted external storage, a playlist and a valid row. Live streams are refused, as are
	 * ringtones on devices without telephony, each with a toast. Otherwise SetRingtoneService
	 * receives the item, the playlist folder and the sound type.
	 */
	private void setAsSound(int position, int ringtoneType) {
		
		boolean mediaMounted = Environment.MEDIA_MOUNTED
				.equals(Environment.getExternalStorageState());

		if (mediaMounted) {

			if (playlist != null) {

				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

				if (item != null) {
					
					if (item.type.isLiveStream()) {

						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();

					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {

						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

					} else {

						Intent setSoundIntent = new Intent(this,
								SetRingtoneService.class);

						setSoundIntent.putExtra("com.alrelor.suara.burung.perkutut.mp3.SetRingtoneService.AUDIO_ITEM",
								item);

						setSoundIntent.putExtra("com.alrelor.suara.burung.perkutut.mp3.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);

						setSoundIntent.putExtra(
								"com.alrelor.suara.burung.perkutut.mp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

						startService(setSoundIntent);

					}

				} else {					

					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();

				}
								
			} else {
				
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				
			}

		} else {

			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();

		}

	}

	/**
	 * The layout set here must contain the ids onCreate looks up, including recycler, which is
	 * used without a null check.
	 */
	@Override
	protected void setContentView() {
		
		setContentView(R.layout.audio_main);

	}

}
