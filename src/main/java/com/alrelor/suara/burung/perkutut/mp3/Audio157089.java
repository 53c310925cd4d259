/*
 * Shows a list of tracks defined by resource arrays and controls their playback through a bound
 * audio service, with a second bound cache service that tracks downloads. In onCreate the playlist
 * is built in one of two ways. A plain playlist is built at once from the arrays. An expandable
 * one is loaded or expanded by a separate playlist manager service, which returns the result
 * through broadcasts and a static current playlist. onStart binds both services and registers
 * three broadcast receivers, and onStop undoes every one of those steps. The playlist field,
 * audioService and cacheService are shared by the lifecycle callbacks, the receivers, the context
 * menu actions and the background cache task. Setting a sound as ringtone, notification or alarm
 * passes through a write-settings check and a storage permission request first.
 */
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
import android.text.format.DateUtils;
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

import java.io.File;
import java.io.IOException;

/**
 * The activity listens to clicks on the transport buttons wired in onCreate. It also receives the
 * adapter's row taps in onItemClick and builds the adapter's long-press menus in
 * onItemContextMenu.
 */
public class Audio157089 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    // Members
    private int swatchColor;
    /**
     * -1 means the app name resource has not been looked up yet. onCreate fills it once, and the
     * share actions use it for the fallback text.
     */
    int appNameId = -1;
    /**
     * Set when refresh progress is requested before the refresh menu item exists.
     * onCreateOptionsMenu then shows the progress. The flag is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only when the
     * playlist is expandable.
     */
    private boolean needsRefresh;
    /**
     * Starts true and is not reassigned in this class, so onCreateOptionsMenu keeps the share item
     * and shows it as an action.
     */
    private boolean shareEnabled = true;
    /**
     * The playlist this screen lists. It is replaced by the loaded or expanded playlist from the
     * manager, and by the service's own instance when onServiceConnected finds that both are the
     * same playlist.
     */
    private Playlist playlist;
    /**
     * When true, updateTrackList and onServiceConnected start track 0 and then clear it. onCreate
     * resets it to false.
     */
    private boolean pendingRefresh;
    /**
     * Null until the options menu is built, and also null when the refresh item was removed.
     * showRefreshProgress and hideRefreshProgress check it before touching the action view.
     */
    private MenuItem refreshItem;
    /**
     * The play and pause buttons are looked up lazily. updatePlayPauseButtons keeps exactly one of
     * the two visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * onStop and playTrackAt set trackTitleView to null. setupSeekBar treats null as a sign to
     * refill the title from the service.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Set to null in onStop, which also stops progressUpdater from rescheduling itself after the
     * screen is hidden.
     */
    private SeekBar seekBar;
    /**
     * True when the track arrays need the playlist manager to build the list. It is saved across
     * recreation, and onStop and onRestart check it.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Vertical scroll of the track info dialog. onSaveInstanceState saves it, and onPrepareDialog
     * applies it again after a posted layout pass.
     */
    int trackInfoScrollY;
    /**
     * These strings are the content of dialog 2. setTrackInfo fills them, onSaveInstanceState
     * saves them, and onCreate restores them.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while dialog 3 shows. When it is non-null it is saved
     * as a parcelable, and onCreate uses its presence to request a fresh playlist load.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch. It is kept so that cancelling dialog 3 or destroying the activity
     * can cancel it, and showTrackInfoRequest clears it when results arrive.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * isNewHtml compares stream uris against this value. A live stream whose uri equals it gets
     * empty info and no metadata fetch.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is meant to be visible. onPrepareDialog fills the views only when it is
     * set, and onCreate uses it to force a fresh playlist load.
     */
    boolean showingTrackInfo;
    /**
     * The inflated content of dialog 2, kept so that onPrepareDialog and onSaveInstanceState can
     * reach its child views.
     */
    private View trackInfoView;
    private Dialog trackInfoDialog;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in the next onPause, so it is true
     * only between those two calls during a configuration change.
     */
    private boolean configChanging;
    /**
     * The last text given to setTrackTitleText, recorded even when the view is absent. It is saved
     * so that onCreate can show it again after recreation.
     */
    private String statusText;

    /**
     * Carries a sound request across the permission dialogs and the system settings screen. The
     * values 1, 2 and 3 mean ringtone, notification and alarm, and they match the context menu
     * groups and the permission request codes. -1 means no request is pending.
     */
    private int pendingRequestType = -1;
    private int pendingItemId = -1;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource instead of being hard-coded.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Navigation to the parent is offered only when the current theme is "material".
        return themeHelper.isTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // Streaming
    private StreamType streamMode = StreamType.STREAM;
    /**
     * serviceBound and serviceStarting together keep the audio service from being bound twice.
     * onStart binds only when both are false, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy. Most callers check
     * it for null because it stays null until the first connection arrives.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService cacheService;
    private CacheSession cacheSession;
    /**
     * At most one cache update runs at a time, because startCacheUpdate cancels the previous task
     * before starting a new one. onStop also cancels it.
     */
    private CacheUpdateTask cacheTask;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * These flags decide which sound and share entries onItemContextMenu adds and which ones
     * onContextItemSelected acts on.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private PlaylistManagerReceiver playlistReceiver;

    // General
    private boolean cacheServiceBound;
    /**
     * One Toast is reused, so quick repeated mode toggles replace its text instead of queueing
     * several toasts.
     */
    private Toast toast = null;
    /**
     * normalColor is a default until applyThemeColor replaces it from the toolbar theme or from
     * the swatch text color.
     */
    private int normalColor = 0xdfffffff;

    private int accentColor = 0xdfffffff;

    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    private static boolean defaultEnabled = true;

    /**
     * Returns false, without touching the file system, when the cache service is unbound or the
     * uri is null or empty. Otherwise it checks whether a file exists at the path the cache
     * service gives for that uri.
     */
    private boolean hasCachedFile(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getItemPath(uri)).exists();
    }

    @Override
    protected void onStart() {

        super.onStart();

        // The stream mode preference is read again on every start, so changes made elsewhere take
        // effect when the screen returns.
        streamMode = PodcastPreferences.getStreamType(this);

        // serviceStarting stops a second bind while the first connection is still pending.
        // onServiceConnected sets serviceBound once the binder arrives.
        if (!serviceBound) {
            if (!serviceStarting) {
                serviceStarting = true;
                Intent intent = new Intent("com.alrelor.suara.burung.perkutut.mp3.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.alrelor.suara.burung.perkutut.mp3.extra.PLAYER_TYPE", 0);
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Bound beside the audio service so the cache file of this screen is selected; onStop
        // unbinds it.
        bindService(new Intent("com.alrelor.suara.burung.perkutut.mp3.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only while its field is null. onStop unregisters it and sets
        // it to null, so start and stop stay paired.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.alrelor.suara.burung.perkutut.mp3.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.alrelor.suara.burung.perkutut.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.alrelor.suara.burung.perkutut.mp3.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.alrelor.suara.burung.perkutut.mp3.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.alrelor.suara.burung.perkutut.mp3.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, audioFilter);
            }
        }

        // Listens for the two results of SetRingtoneService. The receiver's handler takes no
        // action on either result.
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.alrelor.suara.burung.perkutut.mp3.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.alrelor.suara.burung.perkutut.mp3.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // Receives the five playlist manager outcomes: loaded, not loaded, saved, expanded and
        // error.
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.alrelor.suara.burung.perkutut.mp3.Audio157089.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.alrelor.suara.burung.perkutut.mp3.Audio157089.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.alrelor.suara.burung.perkutut.mp3.Audio157089.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.alrelor.suara.burung.perkutut.mp3.Audio157089.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.alrelor.suara.burung.perkutut.mp3.Audio157089.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Before the service connects, audioService is null and the seek bar is disabled.
        // onServiceConnected calls setupSeekBar again once the binder arrives.
        setupSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding, which avoids starting a second save or expansion on top of it.
        if (playlistExpandable) {
            if (!Audio157089_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The cache task reads cacheService and audioService from the activity, so it is cancelled
        // before both services are unbound below.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        // The cache service is unbound without a check because onStart binds it on every start.
        unbindService(cacheServiceConnection);

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The paused time stops blinking while the screen is hidden; the next bind starts it again
        // in onServiceConnected.
        stopBlinking();

        // Dropping these references makes the next setupSeekBar look them up again, and it also
        // makes setupSeekBar refill the title from the service.
        trackTitleView = null;
        seekBar = null;

        // Also clears progressPending, so a hidden screen does not show refresh progress again
        // when the menu is rebuilt.
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch color is available, so the controls keep their background. The text
        // color is applied in either case.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }
        }

        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Call base
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio157089_activity_title);

        // The transport controls are inflated into the stub. With NO_ID as the inflated id, the
        // inflated view keeps the id its own layout gives it.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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

        ImageButton button = null;

        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain the recycler, because its result is used without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppHelper.getAppNameId(this);
        }

        // True when a track info fetch was running when the state was saved. It forces the
        // playlist load below to ignore the saved copy.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            // The keys here match those written in onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (pendingTrackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, so the controls do not stay blank until the
            // service sends text.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingRefresh = false;
        // A load or expansion already running in the manager will report through playlistReceiver,
        // so the playlist is decided here only when the manager is idle.
        if (!Audio157089_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio157089_track_types, R.array.Audio157089_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // Passed to the manager as the maximum age of the saved playlist in milliseconds.
                // It is 0 while a track info dialog is open or being fetched, otherwise one day.
                long maxAgeMillis = (showingTrackInfo || gettingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
                // The reply arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED on
                // playlistReceiver. Until then the playlist stays null and the list has no
                // adapter. With the usual age limit of one day, DAY_IN_MILLIS is 86,400,000 ms.
                loadPlaylist(maxAgeMillis);
            } else {
                // A plain playlist is built at once from the four resource arrays. It uses the
                // same id that expandPlaylist uses, and its modes are read from the stored
                // preferences.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio157089/playlist_626993_622955_157089";
                builder.addTracks(this, R.array.Audio157089_track_files, R.array.Audio157089_track_titles, R.array.Audio157089_track_descriptions, R.array.Audio157089_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                updateTrackList();
            }
        } else {
            // On a fresh create the flags are worked out here. After recreation they were already
            // restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio157089_track_types, R.array.Audio157089_track_files);
                needsRefresh = playlistExpandable;
            }

            // The options menu may not exist yet. In that case showRefreshProgress only sets
            // progressPending, and onCreateOptionsMenu shows the progress later.
            if (Audio157089_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys control music volume while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Passing -1 makes applyThemeColor take the primary text color from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Builds the "listening to" share text for one track. For example, title "Song" with album
     * "A", no artist and year "2001" gives "Song (A, 2001)", and a shareable uri is then added
     * after a space. An item without a title uses its uri, or an empty string, and skips the
     * details and the appended uri. A null item formats an empty string.
     */
    private String describeTrack(AudioItem item) {

        String text = "";

        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    title = item.uri;
                } else {
                    title = "";
                }
                text = title;
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasArtist) {
                        title = title + artist;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                if (item.isShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                text = title;
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * The pending fields are stored first because the rationale dialog and
     * onRequestPermissionsResult read them later. The request code equals the request type, so
     * onRequestPermissionsResult can tell the sound type from the code alone.
     */
    private void requestSoundPermission(int requestType, int itemId) {
        pendingRequestType = requestType;
        pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The anonymous listener reads the field rather than the
                                // parameter. The field holds the same value stored a few lines
                                // above.
                                ActivityCompat.requestPermissions(Audio157089.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingItemId = -1;
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemId = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
            }
        } else {
            // When permission is already granted, the sound is set at once. Types 1, 2 and 3 map
            // to ringtone, notification and alarm, and any other value does nothing but still
            // clears the pending request.
            switch (requestType) {
                case 1:
                    setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestType = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Id 2 is the track info dialog and id 3 is the "getting track info" progress dialog. Managed
     * dialogs are created once here, and onPrepareDialog runs before every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        switch (id) {
            case 2: {
                // The inflated view is kept in a field so that onPrepareDialog and
                // onSaveInstanceState can reach its child views later.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).a().a(trackInfoView).a(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing the flag when the dialog is dismissed means a later recreation
                        // does not save it as open or reopen it.
                        showingTrackInfo = false;
                    }
                }).a(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).b();
                trackInfoDialog = dialog;
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch. removeDialog(3) makes the next
                // showDialog(3) build a fresh dialog, and its onPrepareDialog then starts a new
                // fetch. Nothing happens if no task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    /**
     * For dialog 2, the stored fields are copied into the views. For dialog 3, the fetch for
     * pendingTrackInfoItem is started, so each time the progress dialog shows it begins one fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // When showingTrackInfo is false the views are left as they are. updateTrackInfoViews
            // relies on this and sets the flag temporarily.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each section has a heading, a divider line and a text view. All three are shown
                // only when the field is non-empty and are hidden otherwise. Album, year,
                // shoutcast and description follow the same pattern.
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The scroll is posted so that it runs after the new description has been
                        // laid out. ScrollView limits scrollTo to the current content size, so
                        // scrolling earlier could clamp the offset.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // The fetch path depends on the item: live streams get stream metadata, assets are
            // read through a file descriptor, and other items are read by uri. Every path ends in
            // showTrackInfoRequest.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // A live stream whose uri is null, or equals lastBadHtml, gets empty info without
                // a network fetch.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        OnMetadataListener listener = new OnMetadataListener() {
                            @Override
                            public void onNewMetadata(String location, TrackInfo trackInfo) {
                                showTrackInfoRequest(item, trackInfo);
                            }
                        };

                        // The task is stored before execute so that the cancel listener and
                        // onDestroy can cancel it.
                        MetadataFetchTask streamInfoTask = new MetadataFetchTask(listener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    } else {
                        showTrackInfoRequest(item, TrackInfo.empty());
                    }
                } else {
                    final OnMetadataListener listener = new OnMetadataListener() {
                        @Override
                        public void onNewMetadata(String location, TrackInfo trackInfo) {
                            showTrackInfoRequest(item, trackInfo);
                        }
                    };

                    // The asset path is the playlist folder joined to the item uri. For example,
                    // folder "sounds" and uri "a.mp3" give "sounds/a.mp3", while a null or empty
                    // folder leaves "a.mp3". The file descriptor is opened here, on the calling
                    // thread.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String fileName = item.uri;
                            String folderName = playlist.folder;
                            String fullPath = (folderName != null && !"".equals(folderName)) ? folderName + "/" + fileName : fileName;
                            AssetFileDescriptor afd = getAssets().openFd(fullPath);
                            assetInfoTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Audio157089.this.removeDialog(3);
                                        showTrackInfoRequest(item, TrackInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask fileInfoTask = new FileInfoTask(listener);
                        trackInfoTask = fileInfoTask;
                        fileInfoTask.execute(item.uri);
                    }
                }
            } else {
                // Without an item there is nothing to fetch. The removal is posted so that it runs
                // after the current showDialog call has returned.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Audio157089.this.removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * The share item is shown as an action with the share icon. The refresh item is kept only for
     * expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareEnabled) {

            MenuItem item;
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // Set the correct icon for the menu item
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {
            // Don't show the share button
            menu.removeItem(R.id.share);
        }

        // Now that the refresh item exists, a progress request that arrived earlier and set
        // progressPending is shown.
        if (needsRefresh) {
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

    /**
     * Request codes 1 to 3 are the sound types passed by requestSoundPermission. An empty
     * grantResults array means the request was cancelled. The pending fields are cleared after
     * every request code, including codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingItemId = -1;
    }

    /**
     * The positive button opens the system screen for this package's write-settings access with
     * request code 50. onActivityResult then continues the request, and any other button or a
     * cancel drops it.
     */
    private void requestWriteSettingsPermission(int requestType, int itemId) {
        pendingRequestType = requestType;
        pendingItemId = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.alrelor.suara.burung.perkutut.mp3"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingItemId = -1;
                        break;
                    default:
                        pendingRequestType = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingItemId = -1;
            }
        });
    }

    /**
     * Before API 23 there is no separate write-settings grant, so access is treated as granted.
     */
    private boolean canWriteSettings() {
        boolean granted = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = Settings.System.canWrite(this);
        } else {
            granted = true;
        }
        return granted;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When the user comes back from the settings screen with access granted, the stored
        // request moves on to the storage permission step. Without access it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingItemId != -1) {
                    requestSoundPermission(pendingRequestType, pendingItemId);
                }
            } else {
                pendingRequestType = -1;
                pendingItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The menu item id is the list index that onItemContextMenu gave it, and the group id selects
     * the action. An item id of -1, or an unknown group, goes to super, and an unknown group
     * returns super's result directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean handled = false;
        int itemId = item.getItemId();
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Groups 1 to 3 run as a chain: write-settings access, then onActivityResult,
                    // then requestSoundPermission, then onRequestPermissionsResult, and finally
                    // setAsSound.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestSoundPermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestSoundPermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestSoundPermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                case 4:
                    // The share text describes the selected item. A missing playlist or item shows
                    // an error toast and sends nothing.
                    if (shareAllowed) {
                        // Share this sound
                        Intent sendIntent = null;
                        String text = "";
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(itemId);
                            if (selectedItem != null) {
                                text = describeTrack(selectedItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppHelper.getAppName(this, appNameId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case 6:

                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();

                            // The item must be stored before showDialog(3), because
                            // onPrepareDialog for id 3 reads pendingTrackInfoItem to start the
                            // fetch.
                            pendingTrackInfoItem = selectedItem;
                            showDialog(3);
                        }
                    }

                    break;
                case 11:

                    // Download this item to the cache and play it afterwards

                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        // Only cacheable items that are not live streams are downloaded. The last
                        // argument of download, and the AUTOPLAY extra on the fallback intent, are
                        // true here. If the cache service is not bound, the request goes out as a
                        // DOWNLOAD intent to start the service.
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                            // Kick off the download in the background
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.alrelor.suara.burung.perkutut.mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.alrelor.suara.burung.perkutut.mp3.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.alrelor.suara.burung.perkutut.mp3.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }

                    break;

                case 12:

                    // Download this item to the cache as a background task
                    // and don't start playing afterwards

                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        // This is the same download as group 11, except that the last download
                        // argument and the AUTOPLAY extra are false.
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                            // Kick off the download in the background
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.alrelor.suara.burung.perkutut.mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.alrelor.suara.burung.perkutut.mp3.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.alrelor.suara.burung.perkutut.mp3.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }

                    break;

                case 13:

                    // Cancel caching

                    if (playlist != null) {
                        // Cancelling needs the bound cache service. When it is unbound the action
                        // does nothing, because there is no fallback intent.
                        if (cacheService != null) {
                            AudioItem selectedItem = playlist.getItem(itemId);
                            if (selectedItem != null) {
                                cacheService.cancelDownload(selectedItem.uri);
                            }
                        }
                    }

                    break;

                case 14:

                    // Groups 14 and 15 both play the chosen index through playTrackAt.
                    playTrackAt(itemId);
                    break;

                case 15:

                    playTrackAt(itemId);
                    break;

                case 16:

                    if (audioService != null && playlist != null) {
                        // Pause is sent only when the service holds this playlist and the chosen
                        // row is its current track. For any other row the action does nothing.
                        boolean shouldPause = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));
                        if (shouldPause) {
                            audioService.startOffset = 0;
                            audioService.setResumePending(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:

                    if (audioService != null && playlist != null) {
                        boolean shouldStop = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));
                        if (shouldStop) {
                            audioService.startOffset = 0;
                            audioService.setResumePending(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 18:

                    if (audioService != null && playlist != null) {
                        boolean changed = false;

                        // For the current track, playback seeks to 0 and the cached progress is
                        // reset. For another row only the cached progress is reset, and that needs
                        // the cache service. The list is redrawn only when something was reset.
                        boolean shouldReset = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));
                        if (shouldReset) {
                            audioService.startOffset = 0;
                            audioService.setResumePending(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                String url = playlist.getUri(itemId);
                                cacheService.setItemProgress(url, 0);
                            }

                            changed = true;
                        } else if (cacheService != null) {
                            String url = playlist.getUri(itemId);
                            cacheService.setItemProgress(url, 0);

                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;

                case 19:

                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            // Remove it from the cache
                            if (cacheService != null) {
                                // If the cache service is not bound, the delete goes out as a
                                // DELETE intent instead.
                                cacheService.deleteItem(selectedItem.uri);
                            } else {
                                Intent intent = new Intent("com.alrelor.suara.burung.perkutut.mp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.alrelor.suara.burung.perkutut.mp3.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }

                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share: {
                String text = "";

                // A prepared service supplies the now-playing text and the current item's
                // shareable uri. Otherwise the playlist's current item is described. A playlist
                // index of -1 leaves the text empty.
                if (audioService != null && audioService.isPrepared()) {
                    // Use the current track information
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not a track title, so it is left out of the
                    // share text.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else {
                    // Check the playlist playback position
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        text = describeTrack(currentItem);
                    }
                }

                // When nothing describes a track, the share text names the app instead.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppHelper.getAppName(this, appNameId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);

                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The list scroll and playback state are saved before expanding. When the expanded
                // playlist arrives, updateTrackList scrolls back to the saved listIndex.
                savePlaybackState();
                expandPlaylist();
                handled = true;
                break;
            // The shuffle entries leave handled false, so super.onOptionsItemSelected also runs
            // for them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat entries act only when a playlist exists. Otherwise the selection
                // falls through to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * Before the menu shows, the entries of the shuffle and repeat submenus are checked to match
     * the stored modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem subItem;
        SubMenu submenu;

        subItem = menu.findItem(R.id.shuffle_mode);
        if (subItem != null) {
            submenu = subItem.getSubMenu();
            if (submenu != null) {
                subItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        subItem = menu.findItem(R.id.repeat_mode);
        if (subItem != null) {
            submenu = subItem.getSubMenu();
            if (submenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                }

                subItem = submenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The first fully visible row is stored as listIndex, with -1 (no row fully visible) stored as
     * 0. When a playlist exists, its playback state name and current index are stored too. These
     * go into the activity's private preferences, and updateTrackList reads listIndex back.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {

            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and its playlist counts as the same as this screen's.
     * Controls and broadcasts are gated on this.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * With -1, normalColor comes from the toolbar theme's primary text color, or keeps its
     * previous value when the theme does not resolve. accentColor is the theme's secondary text
     * color for that color, or equals normalColor without a theme. The shuffle and repeat
     * indicators use accentColor, and every other control uses normalColor.
     */
    private void applyThemeColor(int specifiedColor) {
        int theColor = -1;
        if (specifiedColor == -1) {
            int theme = 0;

            theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                normalColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainTheme(this, theme));
            }
        } else {
            normalColor = specifiedColor;
        }

        theColor = normalColor;
        accentColor = theColor;

        int theme = 0;

        theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, theme), theColor);
        }

        ImageView view = null;

        view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(theColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(theColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(theColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(theColor);
        }

        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(theColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(theColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(theColor);
        }
    }

    /**
     * Clears the fields that dialog 2 shows, before they are filled for another track.
     */
    static void resetTrackInfo(Audio157089 activity) {
        // Empty strings, rather than null, make onPrepareDialog hide every section and show
        // track_has_no_title for the title.
        activity.trackInfoTitle = "";
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = "";
        activity.trackInfoScrollY = 0;
    }

    /**
     * Pushes the fields into dialog 2's views once the dialog exists. Before that, showDialog(2)
     * fills them through onPrepareDialog.
     */
    static void updateTrackInfoViews(Audio157089 activity) {
        if (activity.trackInfoDialog != null) {
            // onPrepareDialog fills the views only while showingTrackInfo is set.
            boolean showing = activity.showingTrackInfo;
            activity.showingTrackInfo = true;
            activity.onPrepareDialog(2, activity.trackInfoDialog);
            // The flag is put back afterwards, so pushing the views does not mark the dialog as
            // showing.
            activity.showingTrackInfo = showing;
        }
    }

    /**
     * Shows or hides the sections of dialog 2 by their content while the info is showing.
     */
    static void refreshTrackInfoLayout(Audio157089 activity) {
        if (activity.showingTrackInfo && activity.trackInfoDialog != null) {
            activity.onPrepareDialog(2, activity.trackInfoDialog);
        }
    }

    /**
     * A null uri returns false, so a live stream without a uri gets empty info.
     */
    private boolean isNewHtml(String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * The task and item are cleared at once, so a later cancel or save does not act on a finished
     * fetch. The rest is posted to handler. The fields are set and showingTrackInfo is raised
     * before showDialog(2), so that onPrepareDialog fills the views.
     */
    void showTrackInfoRequest(final AudioItem item, final TrackInfo trackInfo) {

        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio157089.this.removeDialog(3);
                    setTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Callers pass a click listener that acts on BUTTON_POSITIVE and clears the pending request
     * for any other button, and a cancel listener that also clears it.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
                .b(message)
                .a(listener)
                .b(listener)
                .a(cancelListener)
                .b().show();
    }

    /**
     * Null or empty text is ignored. Otherwise the single reused toast is created when first
     * needed, given the new text and shown.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with normalColor. Every other mode sets the
     * shuffle icon and tints it with the dimmer accentColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon, and ALL_TRACKS and OFF use the plain repeat icon. Only
     * OFF is tinted with accentColor, while both active modes end up tinted with normalColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imView != null) {
            switch (repeatMode) {
                case OFF:
                    imView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button is only shown while this playlist is playing
        boolean showPause = playing && isPlayingCurrentPlaylist();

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

    /**
     * The seek bar is enabled only while the service plays this playlist. Its maximum is the track
     * duration, and a position or duration of -1 shows "0:00". While playing, progressUpdater is
     * scheduled after 1000 ms and then reschedules itself.
     */
    private void setupSeekBar() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            if (audioService != null && isPlayingCurrentPlaylist()) {

                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {

                    seekBar.setMax(audioService.getDuration());
                    int cur = -1;

                    // A null trackTitleView marks a reference dropped by onStop or playTrackAt, so
                    // the title is refilled from the service.
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    cur = audioService.getCurrentPosition();
                    if (cur != -1) {
                        seekBar.setProgress(cur);
                        setCurrentTimeText(TimeFormatter.format(cur));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    cur = audioService.getDuration();
                    if (cur != -1) {
                        setTotalTimeText(TimeFormatter.format(cur));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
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

    /**
     * When the service already has a playlist that is not matched by this screen's playlist but is
     * the same playlist as newPlaylist, the service's current track is carried over to
     * newPlaylist. The match is tried first by the stored index, then by item, then by uri. The
     * playback state is copied, and newPlaylist is then handed to the service. If the service's
     * playlist is a different one, the method returns and the service keeps its own playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when the item at that index is the item
                    // actually playing. Otherwise the index is searched for in the new playlist.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // It is not the same item so find it in the new playlist
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                // Find first match by URI
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1, or one beyond the new playlist, leaves the new playlist's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startOffset = 0;
        }
    }

    /**
     * Asks the manager service to read the playlist JSON file, with the given age limit. The
     * result comes back through playlistReceiver, not as a return value.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.alrelor.suara.burung.perkutut.mp3.Audio157089.PlaylistManager.action.LOAD", null, this, Audio157089_PlaylistManager.class);
        intent.putExtra("com.alrelor.suara.burung.perkutut.mp3.PlaylistManager.extra.FILENAME", "Audio157089_playlist.json");
        intent.putExtra("com.alrelor.suara.burung.perkutut.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist is handed over through the manager's static setter before startService, so it
     * is already in place when the save request runs.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.alrelor.suara.burung.perkutut.mp3.Audio157089.PlaylistManager.action.SAVE", null, this, Audio157089_PlaylistManager.class);
        intent.putExtra("com.alrelor.suara.burung.perkutut.mp3.PlaylistManager.extra.FILENAME", "Audio157089_playlist.json");
        Audio157089_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * An empty playlist with this screen's id and modes is handed to the manager, which fills it
     * from the four resource arrays and saves it afterwards. Progress stays visible until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.alrelor.suara.burung.perkutut.mp3.Audio157089.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio157089_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio157089/playlist_626993_622955_157089";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio157089_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.alrelor.suara.burung.perkutut.mp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio157089_track_files);
        intent.putExtra("com.alrelor.suara.burung.perkutut.mp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio157089_track_titles);
        intent.putExtra("com.alrelor.suara.burung.perkutut.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio157089_track_descriptions);
        intent.putExtra("com.alrelor.suara.burung.perkutut.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio157089_track_types);
        intent.putExtra("com.alrelor.suara.burung.perkutut.mp3.PlaylistManager.extra.FILENAME", "Audio157089_playlist.json");
        intent.putExtra("com.alrelor.suara.burung.perkutut.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }

    /**
     * Applies the mode to the service, the playlist and the indicator, and stores its name under
     * REPEAT_MODE, where getRepeatMode reads it. The menu passes null text, so it shows no toast,
     * while the indicator button passes text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences sharedPrefs = getSharedPreferences("com.alrelor.suara.burung.perkutut.mp3.AudioActivity", MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor e = sharedPrefs.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", repeatMode.name());
                e.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Switching to SHUFFLE shuffles this playlist. The service's playlist is shuffled as well
     * unless it already shares order with this one, and it is always shuffled when this screen has
     * no playlist. The mode name is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist playingPlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (playingPlaylist != null) {
            playingPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !playingPlaylist.sharesOrderWith(playlist) : true)) {
                playingPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences sharedPrefs = getSharedPreferences("com.alrelor.suara.burung.perkutut.mp3.AudioActivity", MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor e = sharedPrefs.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", shuffleMode.name());
                e.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The stored name defaults to SEQUENTIAL. A stored name that is not a constant of the enum
     * makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences sharedPrefs = getSharedPreferences("com.alrelor.suara.burung.perkutut.mp3.AudioActivity", MODE_PRIVATE);
        if (sharedPrefs != null) {
            shuffleMode 
                    = Playlist.ShuffleMode.valueOf(sharedPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * The stored name defaults to OFF and is parsed the same way as the shuffle mode.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode repeatMode = null;

        SharedPreferences sharedPrefs = getSharedPreferences("com.alrelor.suara.burung.perkutut.mp3.AudioActivity", MODE_PRIVATE);
        if (sharedPrefs != null) {
            repeatMode 
                    = Playlist.RepeatMode.valueOf(sharedPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Checks, in order: mounted external storage, a playlist, a valid index and an item that is
     * not a live stream. A ringtone additionally needs a phone radio. When all pass, the item, the
     * playlist folder and the type go to SetRingtoneService, whose result arrives at
     * SetRingtoneReceiver.
     */
    private void setAsSound(int itemId, int type) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // For example, on a device whose phone type is PHONE_TYPE_NONE, a ringtone
                        // request is refused, while notification and alarm requests go ahead.
                        boolean permitted = (type == RingtoneManager.TYPE_RINGTONE ? isPhone() : true);
                        if (!permitted) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.alrelor.suara.burung.perkutut.mp3.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.alrelor.suara.burung.perkutut.mp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.alrelor.suara.burung.perkutut.mp3.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The callers pass only the three RingtoneManager types. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {

        String typeName = null;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    /**
     * The current index is set even when the service is unbound. Playback starts only when the
     * adapter has an item at the index and the service is bound. If the connection has dropped,
     * the play intent is used to bind again; otherwise the seek bar is refreshed at once.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            AudioItem item = ((AudioListAdapter) adapter).getItem(index);
            if (item != null) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startOffset = 0;
                    audioService.setResumePending(false);
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio157089.this, audioService.getClass());
                    intent.putExtra("com.alrelor.suara.burung.perkutut.mp3.extra.TRACK_INDEX", index);
                    startService(intent);
                    // Dropping the title reference makes setupSeekBar take the new track's title
                    // from the service.
                    trackTitleView = null;

                    // Bind if necessary
                    if (!serviceBound) {
                        serviceStarting = true;
                        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                    } else {
                        setupSeekBar();
                    }
                }
            }
        }
    }

    /**
     * The view is looked up only when needed and cached. A layout without it makes the call do
     * nothing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded before the view lookup, so the text is saved and restored even when
     * the view is absent.
     */
    private void setTrackTitleText(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Without the menu item, the request is only remembered in progressPending, and
     * onCreateOptionsMenu applies it later.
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
     * When no telephony service is available, the device is assumed to be a phone. Only
     * PHONE_TYPE_NONE counts as no phone.
     */
    private boolean isPhone() {

        boolean isPhone = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            isPhone = false;
        }

        return isPhone;
    }

    // Blinks the current time while playback is paused
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread. Dialog work from fetch callbacks is posted to
     * it.
     */
    private final Handler handler = new Handler();

    /**
     * Each tick shows or hides the current time and then flips blinkOn. Starting from false, the
     * first tick hides the time and the next one shows it again. Ticks do nothing until the time
     * view has been looked up.
     */
    private PeriodicBlinker blinker = new PeriodicBlinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Stopping also forces the time visible, so it is not left hidden mid-blink. When the view has
     * not been looked up, nothing is stopped.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The dialog scroll is read live from the view only while the info dialog shows. Otherwise the
     * last stored offset is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Saved fields are read back in onCreate, so this only calls super.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * For an expandable playlist, an EXPANDED status starts a fresh expansion and SAVED reloads
     * the file with a one-day limit. Any other status changes nothing.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio157089_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // A fetch still running is cancelled so that it does not post to a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;
    }

    /**
     * Saving here records the list scroll each time the screen loses focus. configChanging is
     * reset, so it marks only the retain step of a configuration change.
     */
    @Override
    protected void onPause() {

        super.onPause();

        savePlaybackState();

        configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Flag that this is going to be a configuration change
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private int lastRotation = -1;

    /**
     * Play hands this playlist to the service and plays its current index, or index 0 when there
     * is no playlist. Prev and next go to the service only when it plays this playlist. Otherwise
     * they move this playlist's cursor and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int nId = view.getId();
            if (nId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startOffset = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio157089.this, audioService.getClass());
                    intent.putExtra("com.alrelor.suara.burung.perkutut.mp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.alrelor.suara.burung.perkutut.mp3.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (nId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio157089.this, audioService.getClass());
                    startService(intent);
                }
            } else if (nId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio157089.this, audioService.getClass());
                    startService(intent);
                }
            } else if (nId == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getRewindAction(), null, Audio157089.this, audioService.getClass());
                    startService(intent);
                } else {
                    // Move to the previous position in the current playlist
                    if (playlist != null) {
                        playlist.moveToPrevious();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (nId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getSkipAction(), null, Audio157089.this, audioService.getClass());
                    startService(intent);
                } else {
                    // Move to the next position in the current playlist
                    if (playlist != null) {
                        playlist.moveToNext(Playlist.TriggerType.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (nId == R.id.indicator_shuffle) {
                // Get the current mode and swap it
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (nId == R.id.indicator_repeat) {
                // Get the current mode and increment it
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * With null or empty info, the title is the item's own title and the stream section is
     * cleared. Otherwise a song title is added after two line separators, so "Radio" and "X" give
     * "Radio", a blank line, then "X". The stream section lists status, current and unique
     * listeners, peak, maximum and bitrate, one per line. Artist, album and year are always
     * cleared.
     */
    private void setTrackInfo(AudioItem item, TrackInfo trackInfo) {

        // The empty case is recognised by reference equality with TrackInfo.empty().
        if (trackInfo == null || trackInfo == TrackInfo.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            String newline = System.getProperty("line.separator");
            if (trackInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + trackInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            trackInfoShoutcast = (trackInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newline + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newline + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newline + getString(R.string.metadata_bitrate, trackInfo.bitrate);
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Negative indexes are ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index >= 0) {
            playTrackAt(index);
        }
    }

    /**
     * Each entry's item id is the row index and its group id is the action that
     * onContextItemSelected switches on. An invalid index leaves the menu empty. The info entry
     * needs a non-null item, and the ringtone entry needs a phone radio.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isPhone()) {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Runs in the background and reconciles the cache entries with the playlist and the player. A
     * cached entry is unflagged unless lifetime checking is on and its file exists, so with
     * checking off every cached entry is unflagged. Entries still marked PLAYING or STREAMING that
     * are not the active item become STOPPED. The active item gets STREAMING, PLAYING or PAUSED.
     */
    final class CacheUpdateTask extends AsyncTask {

        /**
         * Set by startCacheUpdate before execute. The task reads the activity's fields from its
         * worker thread.
         */
        Audio157089 activity;

        @Override
        protected final Object doInBackground(Object[] args) {

            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean checkLifetime = CachePreferences.isCheckEnabled();
                boolean updateDownloads = CachePreferences.isUpdateEnabled();

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in as the
                    // active item.
                    AudioItem activeItem = (samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    int max = activity.playlist.size();
                    // The loop checks isCancelled on each pass, so a cancel from startCacheUpdate
                    // or onStop ends the scan early.
                    for (int i = 0; i < max && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isActiveItem = item.isSameAs(activeItem);

                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // Entries whose cached file is not usable are marked as not cached
                                if (cacheItem.cached && !(checkLifetime && activity.hasCachedFile(uri))) {
                                    activity.cacheService.setItemFlag(uri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are downloaded again only when the update
                                // preference is on, and only for cacheable items that are not live
                                // streams.
                                if (updateDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !isActiveItem) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            if (samePlaylist && isActiveItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // When the service is unbound, only the cached flags are checked and no
                    // playing states are changed.
                    int max = activity.playlist.size();
                    for (int i = 0; i < max && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached && !(checkLifetime && activity.hasCachedFile(uri))) {
                                    activity.cacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when an entry changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object output) {
            Boolean changed = (Boolean) output;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for both SetRingtoneService actions. Its handler takes no action for
     * either one.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.alrelor.suara.burung.perkutut.mp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.alrelor.suara.burung.perkutut.mp3.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;

            // Refresh onscreen information
            setupSeekBar();

            // audioService is used without a null check, so the binder must return a live service.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist playingPlaylist = audioService.getPlaylist();
                if (playingPlaylist != null && playingPlaylist.size() != 0) {
                    // The Audio Service has a valid Playlist
                    if (playlist.isSameAs(playingPlaylist)) {
                        // Same playlist
                        playlist = playingPlaylist;

                        audioService.startOffset = 0;
                        audioService.setResumePending(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playingPlaylist);
                        }
                    }
                } else {
                    // The Audio Service does NOT have a valid Playlist
                    // and we need to push our information onto it
                    audioService.setPlaylist(playlist);
                    audioService.startOffset = 0;
                    audioService.setResumePending(false);
                }

                // pendingRefresh starts track 0 once both the service and the playlist exist.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared. audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // This screen's cache file is selected before the first cache update reads any entry.
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheServiceBound = true;
            cacheService.selectCacheFile("Audio157089_cache.dat");
            startCacheUpdate();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The reference in cacheService is kept. Only the flag and the session are cleared.
            cacheServiceBound = false;
            cacheSession = null;
        }
    };

    /**
     * Reschedules itself every 1000 ms while the service plays. It stops when playback is not
     * running or seekBar was set to null in onStop. A position of -1 is passed to the seek bar
     * unchanged, and ProgressBar clamps it into its range.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            if (audioService != null) {
                if (seekBar != null) {
                    final int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * LOADED and EXPANDED both replace the playlist, apply the stored modes, sync the service and
     * refresh the list. NOT_LOADED falls back to expanding. ERROR hides the progress only for
     * ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.alrelor.suara.burung.perkutut.mp3.Audio157089.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The playlist has been loaded
                boolean playlistsMatch = (audioService != null ? (audioService.getPlaylist() != null ? audioService.getPlaylist().isSameAs(playlist) : true) : false);
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio157089_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the loaded playlist
                    savePlaylist();

                    if (playlistsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }

                    setupSeekBar();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.alrelor.suara.burung.perkutut.mp3.Audio157089.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The activity needs to expand the playlist
                expandPlaylist();
            } else if ("com.alrelor.suara.burung.perkutut.mp3.Audio157089.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The playlist has been expanded
                boolean playlistsMatch = (audioService != null ? (audioService.getPlaylist() != null ? audioService.getPlaylist().isSameAs(playlist) : true) : false);
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio157089_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                }

                hideRefreshProgress();
            } else if ("com.alrelor.suara.burung.perkutut.mp3.Audio157089.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.alrelor.suara.burung.perkutut.mp3.Audio157089.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Hide any existing progress indicators
                String statusName = intent.getStringExtra("com.alrelor.suara.burung.perkutut.mp3.PlaylistManager.extra.STATUS");

                // A status name that is not a constant of PlaylistStatus makes valueOf throw
                // IllegalArgumentException.
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
     * The adapter is created once and afterwards only given the new playlist. The list then
     * scrolls to the saved listIndex, which is 0 when none is stored. A pending refresh starts
     * track 0 when the service is stopped, or when it is paused on another playlist. Each call
     * ends by starting a cache update.
     */
    private void updateTrackList() {

        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio157089));
            } else {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    ((AudioListAdapter) adapter).setPlaylist(playlist);
                }
            }

            SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
            if (sharedPrefs != null) {
                int listIndex = sharedPrefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (pendingRefresh && playlist != null && audioService != null) {
                boolean samePlaylist = (playlist.isSameAs(audioService.getPlaylist()));
                if (audioService.isStopped()) {
                    // Play first track
                    playTrackAt(0);
                } else if (audioService.isPaused()) {
                    if (!samePlaylist) {
                        // Play first track
                        playTrackAt(0);
                    }
                }

                pendingRefresh = false;
            }
        }

        startCacheUpdate();
    }

    /**
     * Starts the cache update once both the cache service and the playlist are there. activity is
     * set before execute.
     */
    private void startCacheUpdate() {
        // Called from both cacheServiceConnection and updateTrackList, so the update runs once the
        // cache service and the playlist both exist, whichever arrives second. A call that finds
        // either one missing does nothing.
        if (cacheService != null && playlist != null) {
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheUpdateTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * Broadcasts are ignored unless the service is bound and plays this screen's playlist, so
     * another screen's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                // Only update the controls while the service is playing this playlist
                if ("com.alrelor.suara.burung.perkutut.mp3.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = intent.getStringExtra("com.alrelor.suara.burung.perkutut.mp3.extra.STATE");
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                    switch (state) {
                        // Paused shows the play button and blinks the current time.
                        case Paused:
                            // The player has been paused
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        case Playing:
                            // The player has started playing
                            setupSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // Stopped resets the seek bar and the time, shows play, stops the blink
                        // and clears any real title.
                        case Stopped:
                            // The player has stopped playing so indicate this to the user

                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);

                            stopBlinking();

                            // If the track title view is still showing actual content...
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                // ...then it will need to be cleared as we are no longer
                                // playing this track
                                setTrackTitleText("");
                            }
                            break;
                        // While preparing, the pause button already shows and the position is
                        // reset to 0.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            stopBlinking();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;
                        default:
                            break;
                    }

                    // Every state change redraws the list, so row indicators follow the player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.alrelor.suara.burung.perkutut.mp3.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position of the stream has changed so update the seekbar (if we have one onscreen)
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.alrelor.suara.burung.perkutut.mp3.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.alrelor.suara.burung.perkutut.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // The title text has changed so update the display
                    String nowPlayingText = intent.getStringExtra("com.alrelor.suara.burung.perkutut.mp3.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the no_track placeholder. A non-empty text that arrives
                    // while the service is stopped clears a title that still shows real content.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        // Is the service currently stopped?
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            // If the track title view is still showing actual content
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                // ...then it will need to be cleared as we are no longer
                                // playing this track
                                nowPlayingText = "";
                            }
                        }
                    }
                    setTrackTitleText(nowPlayingText);
                } else if ("com.alrelor.suara.burung.perkutut.mp3.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.alrelor.suara.burung.perkutut.mp3.broadcast.ERROR".equals(action)) {
                    // The error message replaces the title, and a null message leaves the title as
                    // it is.
                    String text = intent.getStringExtra("com.alrelor.suara.burung.perkutut.mp3.extra.ERROR_MESSAGE");
                    if (text != null) {
                        setTrackTitleText(text);
                    }
                }
            }
        }
    }

    /**
     * Its handler takes no action on any broadcast it receives.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
