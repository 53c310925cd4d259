/*
 * Runs an Android service that holds an in-memory audio cache map and coordinates three helper
 * services: a file downloader, a cache saver and a cache loader. Requests arrive through
 * onStartCommand actions or through direct calls from bound clients, and the service starts the
 * helpers with intents. Receivers registered in onCreate take the helpers' result broadcasts,
 * update the map and send AudioCache-level broadcasts. The cache field is replaced whole when a
 * load finishes, and the file-name fields track the load or save in flight, so that switching
 * cache files runs as save-then-load. A bridge listener on the current map turns each status
 * change into a STATUS_CHANGE broadcast and a callback to the external listener.
 */
package com.alrelor.suara.burung.perkutut.mp3;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheSession {
	/**
	 * Receivers are registered in onCreate and unregistered and nulled in onDestroy, so a non-null
	 * field means the receiver is registered.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Created in the constructor and replaced by the parcelled map from a finished load. It is set
	 * null in onDestroy, which is why every delegating method checks it first.
	 */
	private CacheSession cache;
	/**
	 * External listener; it is called from the bridge listener rather than set on the map, so it
	 * survives replacement of cache.
	 */
	private CacheListener listener;
	/**
	 * Name of the file whose contents are in cache, set only on a matching LOADED broadcast;
	 * selectCacheFile saves under this name before switching files.
	 */
	private String loadedFileName = "";
	/**
	 * Name of the load in flight; it blocks a repeated request for the same file and must match a
	 * loader broadcast for that broadcast to be acted on. It is cleared on any loader result.
	 */
	private String loadingFileName;
	/**
	 * Set true when a load is started and cleared on the matching loader result or in onDestroy.
	 */
	private boolean loading;
	/**
	 * File to load once the current save ends; empty means none is waiting.
	 */
	private String pendingFileName = "";
	/**
	 * Name of the save in flight, matched against saver broadcasts the same way loadingFileName is
	 * matched against loader ones.
	 */
	private String savingFileName;
	/**
	 * Set true when a save is started and cleared on the matching saver result or in onDestroy.
	 */
	private boolean saving;
	private final Handler handler = new Handler();

	public AudioCacheService() {
		// A map exists before onCreate, so CacheSession calls made then still reach one; onCreate
		// keeps it unless it is null or the EMPTY instance.
		cache = new AudioCacheMap();
	}

	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// The three-argument registerReceiver with RECEIVER_NOT_EXPORTED exists only from API 33;
		// the flag keeps other apps' broadcasts from reaching these receivers.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	private void saveCacheFile(String filename) {
		// The whole map goes to AudioCacheSaver as a parcelable extra, so cache must be an
		// AudioCacheMap or the cast throws. A name already being saved starts nothing, and the
		// outcome comes back through AudioCacheSaverReceiver, matched by savingFileName.
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFileName)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			intent.putExtra("com.alrelor.suara.burung.perkutut.mp3.extra.AUDIO_CACHE", (AudioCacheMap) cache);
			intent.putExtra("com.alrelor.suara.burung.perkutut.mp3.extra.FILENAME", filename);
			saving = true;
			savingFileName = filename;
			startService(intent);
		}
	}

	/**
	 * Each CacheSession method forwards to cache. Once onDestroy has nulled it, they return
	 * neutral values (an empty item, an empty string, false, NONE) or do nothing.
	 */
	@Override
	public final CacheItem getItem(String srcUri) {
		if (cache != null) {
			return cache.getItem(srcUri);
		}
		return CacheItem.empty();
	}

	@Override
	public final String getCacheDirectory() {
		if (cache != null) {
			return cache.getCacheDirectory();
		}
		return "";
	}

	@Override
	public final void setListener(CacheListener listener) {
		// Only stored here; the bridge listener installed in onCreate and after each load reads
		// this field at call time.
		this.listener = listener;
	}

	@Override
	public final void setItemProgress(String srcUri, int progress) {
		if (cache != null) {
			cache.setItemProgress(srcUri, progress);
		}
	}

	@Override
	public final void setItemStatusAndProgress(String srcUri, int progress, CacheItem.CacheState state) {
		if (cache != null) {
			cache.setItemStatusAndProgress(srcUri, progress, state);
		}
	}


	@Override
	public final void setItemStatus(String srcUri, CacheItem.CacheState status) {
		if (cache != null) {
			cache.setItemStatus(srcUri, status);
		}
	}

	@Override
	public final void setItemPath(String srcUri, String path) {
		if (cache != null) {
			cache.setItemPath(srcUri, path);
		}
	}

	@Override
	public final void setItemFlag(String srcUri, boolean flag) {
		if (cache != null) {
			cache.setItemFlag(srcUri, flag);
		}
	}

	@Override
	public final boolean hasItem(String srcUri) {
		if (cache != null) {
			return cache.hasItem(srcUri);
		}
		return false;
	}

	@Override
	public final boolean isCached(String srcUri) {
		if (cache != null) {
			return cache.isCached(srcUri);
		}
		return false;
	}

	@Override
	public final CacheItem.CacheState getItemStatus(String srcUri) {
		if (cache != null) {
			return cache.getItemStatus(srcUri);
		}
		return CacheItem.CacheState.NONE;
	}

	@Override
	public final String getItemPath(String srcUri) {
		if (cache != null) {
			return cache.getItemPath(srcUri);
		}
		return "";
	}

	@Override
	public final String getItemSource(String srcUri) {
		if (cache != null) {
			return cache.getItemSource(srcUri);
		}
		return "";
	}

	@Override
	public final String createItemPath(String srcUri) {
		if (cache != null) {
			return cache.createItemPath(srcUri);
		}
		return "";
	}

	/**
	 * The status travels as the enum's name string, and FILE carries the source URI rather than a
	 * disk path.
	 */
	final void broadcastStatusChange(String srcUri, CacheItem.CacheState status) {
		Intent intent = new Intent();
		intent.setAction("com.alrelor.suara.burung.perkutut.mp3.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.alrelor.suara.burung.perkutut.mp3.extra.STATUS", status.name());
		intent.putExtra("com.alrelor.suara.burung.perkutut.mp3.extra.FILE", srcUri);
		sendBroadcast(intent);
	}

	final void loadCacheFile(final String filename) {
		// Only the filename goes to AudioCacheLoader; the map itself comes back in the LOADED
		// broadcast. Clearing a matching pendingFileName stops the saver receiver from requesting
		// the same load again.
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFileName)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.alrelor.suara.burung.perkutut.mp3.extra.FILENAME", filename);
			loading = true;
			loadingFileName = filename;
			startService(intent);
			if (filename.equals(pendingFileName)) {
				pendingFileName = "";
			}
		}
	}

	// A different cache file is loaded only after the current one has been saved.
	public final void selectCacheFile(String filename) {
		// filename must be non-null, and an empty name is ignored. With nothing loaded the load
		// starts at once. With another file loaded, the new name waits in pendingFileName while
		// the loaded one is saved: with "a.dat" loaded, selecting "b.dat" saves "a.dat", and its
		// SAVED, CANCELLED or ERROR broadcast then loads "b.dat". If a save of the loaded file is
		// already running, saveCacheFile starts nothing, but the pending name is still picked up
		// when that save ends.
		if (filename.length() > 0) {
			if (loadedFileName == null || loadedFileName.length() == 0) {
				loadCacheFile(filename);
			} else if (!filename.equals(loadedFileName)) {
				pendingFileName = filename;
				saveCacheFile(loadedFileName);
			} else {
				pendingFileName = "";
			}
		}
	}

	public final void cancelDownload(String fromUri) {
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			// Only an item in DOWNLOADING state causes an ACTION_CANCEL request; QUEUED and all
			// other states start nothing. The downloader's CANCELLED broadcast later sets the item
			// to CANCELLED in FileDownloaderReceiver.
			CacheItem.CacheState cacheState = cache.getItemStatus(fromUri);
			if (cacheState != CacheItem.CacheState.QUEUED) {
				if (cacheState == CacheItem.CacheState.DOWNLOADING) {
					Intent intent = new Intent(
							FileDownloader.ACTION_CANCEL, null, getApplicationContext(), FileDownloader.class
					);
					intent.putExtra("com.alrelor.suara.burung.perkutut.mp3.extra.FROM_URI", fromUri);
					startService(intent);
				}
			}
		}
	}

	public final boolean deleteItem(String fromUri) {
		// Requires downloads to be allowed and the item to be cached. It returns true once these
		// hold, before the asynchronous deletion has a result, and false otherwise.
		if (cache != null && fromUri != null && fromUri.length() > 0 && CachePreferences.isDownloadAllowed() && cache.isCached(fromUri)) {
			final String toPath = cache.getItemPath(fromUri);
			if (toPath != null && toPath.length() > 0) {
				File file = new File(toPath);
				if (file.exists()) {
					// Deletion runs in FileDeleteTask. Its callback uses the service's
					// null-checked setters, so it leaves the map alone if cache has been nulled by
					// then. On success it clears the flag, sets READY and broadcasts DELETED with
					// both URI and path; on failure it broadcasts ERROR with a localized message.
					new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public final void onDeleteResult(boolean success) {
							if (success) {
								setItemFlag(fromUri, false);
								setItemStatus(fromUri, CacheItem.CacheState.READY);
								Intent intent = new Intent();
								intent.setAction("com.alrelor.suara.burung.perkutut.mp3.AudioCache.broadcast.DELETED");
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								intent.putExtra("com.alrelor.suara.burung.perkutut.mp3.extra.FROM_URI", fromUri);
								intent.putExtra("com.alrelor.suara.burung.perkutut.mp3.extra.TO_PATH", toPath);
								sendBroadcast(intent);
							} else {
								String errorMessage = getString(R.string.unable_to_delete_file, toPath);
								Intent intent = new Intent();
								intent.setAction("com.alrelor.suara.burung.perkutut.mp3.AudioCache.broadcast.ERROR");
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								intent.putExtra("com.alrelor.suara.burung.perkutut.mp3.extra.ERROR_MESSAGE", errorMessage);
								intent.putExtra("com.alrelor.suara.burung.perkutut.mp3.extra.FILE", fromUri);
								sendBroadcast(intent);
							}
						}
					}).execute(toPath);
				} else {
					// When the file is already gone, the entry is reset directly and no DELETED or
					// ERROR broadcast is sent.
					cache.setItemFlag(fromUri, false);
					cache.setItemStatus(fromUri, CacheItem.CacheState.READY);
				}
			}

			return true;
		}

		return false;
	}

	/**
	 * Generic error with an empty FILE and no message, used when no file name or message is to be
	 * reported.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.alrelor.suara.burung.perkutut.mp3.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.alrelor.suara.burung.perkutut.mp3.extra.FILE", "");
		sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.alrelor.suara.burung.perkutut.mp3.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.alrelor.suara.burung.perkutut.mp3.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

	public final boolean download(String fromUri, boolean overwrite, boolean autoplay) {
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			// A cached copy is reused only when overwrite is false and the file still exists on
			// disk. Otherwise, for example after the file was removed outside the app, control
			// falls through to a fresh download.
			if (!overwrite && cache.isCached(fromUri)) {
				String itemPath = cache.getItemPath(fromUri);
				File file = new File(itemPath);
				if (file.exists()) {
					cache.setItemStatus(fromUri, CacheItem.CacheState.READY);
					Intent intent = new Intent();
					intent.setAction("com.alrelor.suara.burung.perkutut.mp3.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.alrelor.suara.burung.perkutut.mp3.extra.FROM_URI", fromUri);
					intent.putExtra("com.alrelor.suara.burung.perkutut.mp3.extra.TO_PATH", itemPath);
					intent.putExtra("com.alrelor.suara.burung.perkutut.mp3.extra.AUTOPLAY", autoplay);
					// The ALREADY_IN_CACHE broadcast carries autoplay, so receivers can start
					// playback just as they would after DOWNLOADED.
					sendBroadcast(intent);
					return true;
				}
			}

			// With downloads disallowed, an uncached item leaves the map untouched and the method
			// returns false.
			if (CachePreferences.isDownloadAllowed()) {
				cache.setItemStatus(fromUri, CacheItem.CacheState.QUEUED);
				// The directory must exist before its new item path goes to the downloader; the
				// mkdirs result is not checked.
				new File(cache.getCacheDirectory()).mkdirs();
				String toPath = cache.createItemPath(fromUri);
				cache.setItemPath(fromUri, toPath);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.alrelor.suara.burung.perkutut.mp3.extra.FROM_URI", fromUri);
				intent.putExtra("com.alrelor.suara.burung.perkutut.mp3.extra.TO_PATH", cache.getItemPath(fromUri));
				intent.putExtra("com.alrelor.suara.burung.perkutut.mp3.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.alrelor.suara.burung.perkutut.mp3.extra.AUTOPLAY", autoplay);
				// The downloader's OVERWRITE extra is always false; the overwrite argument only
				// decides whether an existing cached copy returns early above.
				intent.putExtra("com.alrelor.suara.burung.perkutut.mp3.extra.OVERWRITE", false);
				ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.alrelor.suara.burung.perkutut.mp3.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				startService(intent);
				return true;
			}
		}

		return false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// LocalBinder hands in-process clients this service instance, so they can call its methods
		// directly.
		return new LocalBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		// Keeps a map loaded before onCreate but replaces a missing map or the shared EMPTY one,
		// so that setListener below does not act on the shared instance.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}

		// Bridge listener: each status change on the map becomes a STATUS_CHANGE broadcast and
		// then a call to the external listener, if one is set.
		cache.setListener(new CacheListener() {
			@Override
			public final void onStatusChanged(String srcUri, CacheItem.CacheState status) {
				broadcastStatusChange(srcUri, status);

				if (listener != null) {
					listener.onStatusChanged(srcUri, status);
				}
			}
		});

		if (downloaderReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter("com.alrelor.suara.burung.perkutut.mp3.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.alrelor.suara.burung.perkutut.mp3.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.alrelor.suara.burung.perkutut.mp3.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.alrelor.suara.burung.perkutut.mp3.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, downloaderFilter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("com.alrelor.suara.burung.perkutut.mp3.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.alrelor.suara.burung.perkutut.mp3.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.alrelor.suara.burung.perkutut.mp3.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, saverFilter);
				// In-flight save state is reset when the saver receiver is registered, so no stale
				// name blocks the first save.
				saving = false;
				savingFileName = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("com.alrelor.suara.burung.perkutut.mp3.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.alrelor.suara.burung.perkutut.mp3.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.alrelor.suara.burung.perkutut.mp3.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, loaderFilter);
				// The same reset for loads, so the first loadCacheFile is not blocked by a stale
				// loadingFileName.
				loading = false;
				loadingFileName = "";
			}
		}

	}

	@Override
	public void onDestroy() {
		// Receivers are removed before the final save, so no result broadcast reaches this
		// instance after cache is nulled.
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			// Clearing savingFileName first means the duplicate-name check in saveCacheFile cannot
			// block the final save below.
			savingFileName = "";
		}

		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}

		// The final save must run before cache is nulled, because saveCacheFile skips a null map;
		// with an empty loadedFileName it starts nothing.
		saveCacheFile(loadedFileName);
		if (cache != null) {
			cache.setListener(null);
		}
		cache = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START and SET_ITEM only start the service and call no method here. SAVE_CACHE and
		// LOAD_CACHE fall back to the default cache filename when none is given.
		String action = intent.getAction();
		if (!action.equals("com.alrelor.suara.burung.perkutut.mp3.AudioCache.action.START")) {
			if (action.equals("com.alrelor.suara.burung.perkutut.mp3.AudioCache.action.SAVE_CACHE")) {
				String filename = intent.getStringExtra("com.alrelor.suara.burung.perkutut.mp3.extra.FILENAME");
				if (filename == null || filename.length() == 0) {
					filename = "com.alrelor.suara.burung.perkutut.mp3_cache.dat";
				}
				saveCacheFile(filename);
			} else if (action.equals("com.alrelor.suara.burung.perkutut.mp3.AudioCache.action.LOAD_CACHE")) {
				String filename = intent.getStringExtra("com.alrelor.suara.burung.perkutut.mp3.extra.FILENAME");
				if (filename == null || filename.length() == 0) {
					filename = "com.alrelor.suara.burung.perkutut.mp3_cache.dat";
				}
				loadCacheFile(filename);
			} else if (!action.equals("com.alrelor.suara.burung.perkutut.mp3.AudioCache.action.SET_ITEM")) {
				if (action.equals("com.alrelor.suara.burung.perkutut.mp3.AudioCache.action.DOWNLOAD")) {
					String fromUri = intent.getStringExtra("com.alrelor.suara.burung.perkutut.mp3.extra.FROM_URI");
					boolean overwrite = intent.getBooleanExtra("com.alrelor.suara.burung.perkutut.mp3.extra.OVERWRITE", false);
					boolean autoplay = intent.getBooleanExtra("com.alrelor.suara.burung.perkutut.mp3.extra.AUTOPLAY", false);
					download(fromUri, overwrite, autoplay);
				} else if (action.equals("com.alrelor.suara.burung.perkutut.mp3.AudioCache.action.DELETE")) {
					String fromUri = intent.getStringExtra("com.alrelor.suara.burung.perkutut.mp3.extra.FROM_URI");
					deleteItem(fromUri);
				}
			}
		}

		// START_NOT_STICKY: if the system kills the service, it is not recreated unless new start
		// intents are pending.
		return Service.START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again.
		return true;
	}

	/**
	 * Applies loader results only when FILENAME matches loadingFileName, so a broadcast for a
	 * superseded request is ignored. Every matching outcome clears the in-flight load state.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.alrelor.suara.burung.perkutut.mp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.alrelor.suara.burung.perkutut.mp3.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName)) {
					loadedFileName = filename;
					// The parcelled map replaces the current one whole, and loadedFileName now
					// names its source for later saves.
					cache = (AudioCacheMap) intent.getParcelableExtra("com.alrelor.suara.burung.perkutut.mp3.extra.AUDIO_CACHE");
					if (filename.equals(pendingFileName)) {
						pendingFileName = "";
					}

					// The loaded map is a new object, while the bridge listener from onCreate sits
					// on the old one. It is installed again so status changes on the new map still
					// reach broadcasts and the external listener.
					cache.setListener(new CacheListener() {
						@Override
						public final void onStatusChanged(String srcUri, CacheItem.CacheState status) {
							broadcastStatusChange(srcUri, status);

							if (listener != null) {
								listener.onStatusChanged(srcUri, status);
							}
						}
					});

					Intent loaded = new Intent();
					loaded.setAction("com.alrelor.suara.burung.perkutut.mp3.AudioCache.broadcast.LOADED");
					loaded.addCategory(Intent.CATEGORY_DEFAULT);
					loaded.putExtra("com.alrelor.suara.burung.perkutut.mp3.extra.FILENAME", filename);
					sendBroadcast(loaded);
					loading = false;
					loadingFileName = "";
				}
			} else if ("com.alrelor.suara.burung.perkutut.mp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.alrelor.suara.burung.perkutut.mp3.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName)) {
					broadcastCancelled(filename);
					loading = false;
					loadingFileName = "";
				}
			} else if ("com.alrelor.suara.burung.perkutut.mp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.alrelor.suara.burung.perkutut.mp3.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName)) {
					broadcastError();
					loading = false;
					loadingFileName = "";
				}
			}
		}
	}

	/**
	 * Turns downloader broadcasts into AudioCache broadcasts, but only for URIs present in the
	 * current map; a URI absent from it, for example after a load replaced the map, is ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.alrelor.suara.burung.perkutut.mp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.alrelor.suara.burung.perkutut.mp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					// Status becomes DOWNLOADING before the AudioCache DOWNLOADING broadcast, so
					// receivers that query the service already see the new state.
					if (cache.hasItem(fromUri)) {
						String toPath = intent.getStringExtra("com.alrelor.suara.burung.perkutut.mp3.extra.TO_PATH");
						cache.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
						Intent downloading = new Intent();
						downloading.setAction("com.alrelor.suara.burung.perkutut.mp3.AudioCache.broadcast.DOWNLOADING");
						downloading.addCategory(Intent.CATEGORY_DEFAULT);
						downloading.putExtra("com.alrelor.suara.burung.perkutut.mp3.extra.FROM_URI", fromUri);
						downloading.putExtra("com.alrelor.suara.burung.perkutut.mp3.extra.TO_PATH", toPath);
						sendBroadcast(downloading);
					}
				}
			}

			if ("com.alrelor.suara.burung.perkutut.mp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.alrelor.suara.burung.perkutut.mp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (cache.hasItem(fromUri)) {
						String toPath = intent.getStringExtra("com.alrelor.suara.burung.perkutut.mp3.extra.TO_PATH");
						// The flag is set together with the DOWNLOADED status; deleteItem clears
						// it again and sets READY.
						cache.setItemFlag(fromUri, true);
						cache.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("com.alrelor.suara.burung.perkutut.mp3.extra.AUTOPLAY", false);
						Intent downloaded = new Intent();
						downloaded.setAction("com.alrelor.suara.burung.perkutut.mp3.AudioCache.broadcast.DOWNLOADED");
						downloaded.addCategory(Intent.CATEGORY_DEFAULT);
						downloaded.putExtra("com.alrelor.suara.burung.perkutut.mp3.extra.FROM_URI", fromUri);
						downloaded.putExtra("com.alrelor.suara.burung.perkutut.mp3.extra.TO_PATH", toPath);
						downloaded.putExtra("com.alrelor.suara.burung.perkutut.mp3.extra.AUTOPLAY", autoplay);
						sendBroadcast(downloaded);
					}
				}
			} else if ("com.alrelor.suara.burung.perkutut.mp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.alrelor.suara.burung.perkutut.mp3.extra.FROM_URI");
				// A cancelled download only changes the item's status; no AudioCache-level
				// CANCELLED broadcast is sent for downloads.
				if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
					cache.setItemStatus(fromUri, CacheItem.CacheState.CANCELLED);
				}
			} else if ("com.alrelor.suara.burung.perkutut.mp3.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.alrelor.suara.burung.perkutut.mp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
					cache.setItemStatus(fromUri, CacheItem.CacheState.ERROR);
					// The downloader's message is forwarded when it is non-empty; otherwise the
					// generic broadcastError goes out with an empty FILE.
					String errorMessage = intent.getStringExtra("com.alrelor.suara.burung.perkutut.mp3.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						Intent error = new Intent();
						error.setAction("com.alrelor.suara.burung.perkutut.mp3.AudioCache.broadcast.ERROR");
						error.addCategory(Intent.CATEGORY_DEFAULT);
						error.putExtra("com.alrelor.suara.burung.perkutut.mp3.extra.ERROR_MESSAGE", errorMessage);
						error.putExtra("com.alrelor.suara.burung.perkutut.mp3.extra.FILE", fromUri);
						sendBroadcast(error);
					} else {
						broadcastError();
					}
				}
			}
		}

	}

	/**
	 * The SAVED, CANCELLED and ERROR outcomes each clear the in-flight save state and then start
	 * any pending load, so a file switch goes ahead even when the save failed or was cancelled.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.alrelor.suara.burung.perkutut.mp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.alrelor.suara.burung.perkutut.mp3.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					Intent saved = new Intent();
					saved.setAction("com.alrelor.suara.burung.perkutut.mp3.AudioCache.broadcast.SAVED");
					saved.addCategory(Intent.CATEGORY_DEFAULT);
					saved.putExtra("com.alrelor.suara.burung.perkutut.mp3.extra.FILENAME", filename);
					sendBroadcast(saved);
					saving = false;
					savingFileName = "";
					// The saving state is cleared before loadCacheFile runs, and the pending name
					// is emptied afterwards so that a second saver broadcast cannot start the same
					// load.
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCacheFile(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.alrelor.suara.burung.perkutut.mp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.alrelor.suara.burung.perkutut.mp3.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					broadcastCancelled(filename);
					saving = false;
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCacheFile(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.alrelor.suara.burung.perkutut.mp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.alrelor.suara.burung.perkutut.mp3.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					broadcastError();
					saving = false;
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCacheFile(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}
}
