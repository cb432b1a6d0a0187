/*
 * A service, both bound and started, that keeps one in-memory audio cache map for the currently
 * chosen cache file. It drives the helper services FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater through intents. Their results return as local broadcasts
 * to four inner receivers registered in onCreate. Those receivers update item statuses, the
 * pending-download set and the name fields savingFileName and loadingFileName, then re-broadcast
 * this class's own actions for screens. The static cacheMaps registry holds maps by cache name:
 * startSaving registers a map before starting the saver, and loader replies are answered by
 * reading maps back from it. Status changes stamp lastChangeTime and finished saves copy
 * saveStartTime into lastSaveTime, which saveIfChanged compares; foreground state is counted per
 * started download.
 */
package com.mivorio.dev614087.app989456;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Starting with this action does nothing beyond returning START_NOT_STICKY, because
     * onStartCommand acts only on the SAVE_CACHE, LOAD_CACHE, DOWNLOAD and DELETE actions.
     */
    private static final String ACTION_START = "com.mivorio.dev614087.app989456.AudioCache.action.START";
    /**
     * Actions this service sends through localBroadcastManager, each with the DEFAULT category;
     * screenFilter subscribes only to STATUS_CHANGE, LOADED, DELETED and ERROR, so a listener for
     * the others must build its own filter.
     */
    private static final String BCAST_ALREADY_IN_CACHE = "com.mivorio.dev614087.app989456.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String BCAST_CANCELLED = "com.mivorio.dev614087.app989456.AudioCache.broadcast.CANCELLED";
    private static final String BCAST_DELETED = "com.mivorio.dev614087.app989456.AudioCache.broadcast.DELETED";
    private static final String BCAST_DOWNLOADED = "com.mivorio.dev614087.app989456.AudioCache.broadcast.DOWNLOADED";
    private static final String BCAST_DOWNLOADING = "com.mivorio.dev614087.app989456.AudioCache.broadcast.DOWNLOADING";
    private static final String BCAST_ERROR = "com.mivorio.dev614087.app989456.AudioCache.broadcast.ERROR";
    private static final String BCAST_LOADED = "com.mivorio.dev614087.app989456.AudioCache.broadcast.LOADED";
    private static final String BCAST_SAVED = "com.mivorio.dev614087.app989456.AudioCache.broadcast.SAVED";
    private static final String BCAST_STATUS_CHANGE = "com.mivorio.dev614087.app989456.AudioCache.broadcast.STATUS_CHANGE";
    /**
     * Sent to FileDownloader as the ACCEPT_HEADER extra on every download request this service
     * starts.
     */
    private static final String DEFAULT_ACCEPT_HEADER = "audio/*";
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
    /**
     * SharedPreferences file holding one boolean per cache name, keyed by PREF_PREFIX_NOTFOUND
     * plus the name. markNotFound sets the flag and mergeAndDelete checks it, so a merge source
     * that is gone or already merged is never requested again.
     */
    private static final String PREFS_NAME = "AudioCacheService";
    private static final String PREF_PREFIX_NOTFOUND = "notfound_";
    /**
     * Name of the cache file whose map is held in cache. The empty start value means no file is
     * chosen yet, which setCurrentFile treats as a first switch that merges instead of saving
     * first.
     */
    private String currentFileName = "";
    /**
     * Name of the cache file whose load has been started and not yet answered; loader replies for
     * other names are mostly ignored, and loadFile will not start a second load of a name already
     * here.
     */
    private String loadingFileName;
    /**
     * A cache name waiting to be loaded once the running save ends; the saver receiver loads it
     * after any reply and then clears it, and loadFile and the LOADED handler clear it when that
     * name is loaded another way.
     */
    private String pendingFileName = "";
    /**
     * Name of the cache file whose save is running. startSaving refuses a second save of the same
     * name while it is set, and saver replies for any other name are ignored.
     */
    private String savingFileName;
    /**
     * Number of foreground slots currently taken, one per download started through
     * showForegroundNotification; releaseSlot never lets it stay below zero.
     */
    private int activeDownloads;
    /**
     * Set on every status change in the current map, on a merge and on a current-file LOAD;
     * compared with lastSaveTime by hasUnsavedChanges.
     */
    private long lastChangeTime;
    /**
     * The start time of the last save that finished with SAVED, not its finish time; see the saver
     * receiver for why.
     */
    private long lastSaveTime;
    /**
     * Taken when startSaving launches the saver and copied into lastSaveTime only if that save
     * reports SAVED.
     */
    private long saveStartTime;
    /**
     * Static so that maps outlive a service instance and can be found by name. It is created
     * lazily by putCache, and it is a ConcurrentHashMap, which rejects null values, so putCache
     * removes an entry instead of storing null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Obtained in onCreate and used for every send and receiver registration here, so all of these
     * broadcasts stay inside this app's process.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * URLs whose download this service has started or seen start and that have not yet finished,
     * been cancelled or failed. The value is null rather than an empty set when there are none,
     * which isPending and every removal site rely on.
     */
    private Set<String> pendingDownloads;
    /**
     * Each receiver field is non-null exactly while it is registered: onCreate registers it once
     * and onDestroy unregisters it and sets it back to null.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Obtained in onCreate; used to post progress under the same id as the foreground
     * notification, so the progress update replaces it.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Handles AudioCacheLoader replies. A plain LOADED for the current name switches to the loaded
     * map, and a LOADED with MERGE_AND_DELETE folds the current map into the loaded one and
     * retires the other file. CANCELLED, ERROR and FILE_NOT_FOUND only act when they name
     * loadingFileName or belong to a merge.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The FILENAME extra is required; a LOADED without a name or with an empty one is
            // dropped entirely.
            if ("com.mivorio.dev614087.app989456.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String cacheName = intent.getStringExtra("com.mivorio.dev614087.app989456.extra.FILENAME");
                if (cacheName != null && cacheName.length() > 0) {
                    // MERGE_AND_DELETE replies come from loads started by mergeAndDelete, which
                    // asks for a cache file other than the current one.
                    if (intent.getBooleanExtra("com.mivorio.dev614087.app989456.extra.MERGE_AND_DELETE", false)) {
                        boolean deleted = false;
                        // The current file is never merged into itself; if the name became current
                        // while the load ran, nothing is merged, deleted or broadcast.
                        if (cacheName.length() > 0 && !cacheName.equals(AudioCacheService.this.currentFileName)) {
                            // Reads the map registered under the loaded name; if none is
                            // registered the whole merge is skipped, deleted stays false and no
                            // LOADED is re-broadcast.
                            AudioCacheMap otherCache = AudioCacheService.getCache(cacheName);
                            if (otherCache != null) {
                                if (otherCache != null) {
                                    // The loaded map takes over this service's delete and status
                                    // listeners, because it becomes the current map just below.
                                    otherCache.deleteListener = AudioCacheService.this.deleteListener;
                                    otherCache.statusListener = AudioCacheService.this.cacheStatusListener;
                                    if (!(otherCache == AudioCacheService.this.cache || AudioCacheService.this.cache == null)) {
                                        // The items of the current map are merged into the loaded
                                        // one, so the map that replaces cache holds both sets of
                                        // items.
                                        otherCache.mergeFrom(AudioCacheService.this.cache);
                                    }
                                    AudioCacheService.this.cache = otherCache;
                                    // Registers the merged map under the current name, so the next
                                    // save of currentFileName writes the merged items.
                                    AudioCacheService.putCache(AudioCacheService.this.currentFileName, AudioCacheService.this.cache);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the merged source file is deleted in the
                                // background only if it exists.
                                File file = AudioCacheService.this.getFileStreamPath(cacheName);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask mFileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onDeleteResult(boolean success) {
                                            // the merged cache file is removed without further handling
                                        }
                                    });
                                    mFileDeleteTask.execute(new String[]{path});
                                }
                                // Marking the name not found keeps mergeAndDelete from requesting
                                // it again, and removing its registry entry leaves the merged map
                                // reachable only under the current name.
                                AudioCacheService.markNotFound(AudioCacheService.this, cacheName);
                                if (cacheName.length() > 0 && AudioCacheService.cacheMaps != null) {
                                    AudioCacheService.cacheMaps.remove(cacheName);
                                }
                                deleted = true;
                            }
                        }
                        if (deleted) {
                            // Stamping the change time makes hasUnsavedChanges true, so the merged
                            // map is written on the next saveIfChanged.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(cacheName);
                        }
                    } else if (cacheName.equals(AudioCacheService.this.currentFileName)) {
                        // mergePending is true here, so whatever the in-memory map gathered while
                        // the file was loading is folded into the map from disk before it becomes
                        // current.
                        AudioCacheService.this.switchToFile(cacheName, true);
                        if (cacheName.equals(AudioCacheService.this.pendingFileName)) {
                            AudioCacheService.this.pendingFileName = "";
                        }
                        // The load counts as a change, so the freshly switched map is saved by the
                        // next saveIfChanged even if nothing else changes.
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(cacheName);
                        AudioCacheService.this.loadingFileName = "";
                    } else if (cacheName.equals(AudioCacheService.this.loadingFileName)) {
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev614087.app989456.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cacheName2 = intent.getStringExtra("com.mivorio.dev614087.app989456.extra.FILENAME");
                // Cancellations are reported only for the load this service is waiting on; the
                // marker is cleared so the name can be loaded again.
                if (cacheName2 != null && cacheName2.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(cacheName2);
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.mivorio.dev614087.app989456.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String cacheName3 = intent.getStringExtra("com.mivorio.dev614087.app989456.extra.FILENAME");
                // ERROR replies from merge loads are dropped here; only a failed load of
                // loadingFileName is reported and clears the marker.
                if (!intent.getBooleanExtra("com.mivorio.dev614087.app989456.extra.MERGE_AND_DELETE", false) && cacheName3 != null && cacheName3.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.mivorio.dev614087.app989456.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String cacheName4 = intent.getStringExtra("com.mivorio.dev614087.app989456.extra.FILENAME");
                // A merge source that does not exist is marked not found, so mergeAndDelete will
                // skip that name from now on.
                if (intent.getBooleanExtra("com.mivorio.dev614087.app989456.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, cacheName4);
                } else if (cacheName4 != null && cacheName4.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies, which follow downloads recorded into a cache file other
     * than the current one. A reply whose key is still pending removes it from pendingDownloads
     * and gives back one foreground slot.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev614087.app989456.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev614087.app989456.extra.KEY");
                // Replies without a KEY or with an empty one are ignored.
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev614087.app989456.extra.PATH");
                    // Autoplay is fired when the updater reports the download saved; a
                    // PendingIntent that was already cancelled is skipped without error.
                    if (intent.getBooleanExtra("com.mivorio.dev614087.app989456.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev614087.app989456.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex2) {
                            }
                        }
                    }
                    // A key that is not pending had its slot handled elsewhere, normally when
                    // FileDownloaderReceiver processed the DOWNLOADED, so it is only re-broadcast;
                    // releasing again would end the foreground state while other downloads still
                    // run.
                    if (!AudioCacheService.this.isPending(key)) {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        return;
                    }
                    // An emptied set is replaced by null, the state isPending and
                    // addPendingDownload expect when nothing is pending.
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.broadcastDownloaded(key, path);
                    AudioCacheService.this.releaseSlot();
                }
            } else if ("com.mivorio.dev614087.app989456.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key2 = intent.getStringExtra("com.mivorio.dev614087.app989456.extra.KEY");
                // Cancelled or failed updates send no broadcast of their own; they only drop the
                // pending key and free its foreground slot.
                if (key2 != null && key2.length() > 0 && AudioCacheService.this.isPending(key2)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key2);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.releaseSlot();
                }
            } else if ("com.mivorio.dev614087.app989456.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key3 = intent.getStringExtra("com.mivorio.dev614087.app989456.extra.KEY");
                if (key3 != null && key3.length() > 0 && AudioCacheService.this.isPending(key3)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key3);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.releaseSlot();
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies for the file in savingFileName. Any outcome clears that name
     * and then starts the load waiting in pendingFileName, if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String cacheName;
            String action = intent.getAction();
            if ("com.mivorio.dev614087.app989456.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String cacheName2 = intent.getStringExtra("com.mivorio.dev614087.app989456.extra.FILENAME");
                if (cacheName2 != null && cacheName2.equals(AudioCacheService.this.savingFileName)) {
                    // lastSaveTime takes the time the save started, not the reply time, so a
                    // change made while the saver was writing still counts as unsaved. Example:
                    // save starts at 1000, a status changes at 1500, SAVED arrives at 2000;
                    // lastSaveTime becomes 1000 and 1500 > 1000 keeps hasUnsavedChanges true.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(AudioCacheService.BCAST_SAVED);
                    savedIntent.addCategory("android.intent.category.DEFAULT");
                    savedIntent.putExtra("com.mivorio.dev614087.app989456.extra.FILENAME", cacheName2);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(savedIntent);
                    // Clearing savingFileName lets startSaving accept this name again.
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        // The queued load runs only once the save reply has arrived, and its name
                        // is cleared so it is not loaded twice.
                        AudioCacheService.this.loadFile(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev614087.app989456.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cacheName3 = intent.getStringExtra("com.mivorio.dev614087.app989456.extra.FILENAME");
                if (cacheName3 != null && cacheName3.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(cacheName3);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev614087.app989456.AudioCacheSaver.broadcast.ERROR".equals(action) && (cacheName = intent.getStringExtra("com.mivorio.dev614087.app989456.extra.FILENAME")) != null && cacheName.equals(AudioCacheService.this.savingFileName)) {
                AudioCacheService.this.broadcastError();
                AudioCacheService.this.savingFileName = "";
                if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                    AudioCacheService.this.loadFile(AudioCacheService.this.pendingFileName);
                    AudioCacheService.this.pendingFileName = "";
                }
            }
        }
    }

    /**
     * Handles FileDownloader replies. A reply concerns the current map when it names the current
     * cache file or when its URL already has an item in cache, and replies outside both are
     * ignored. A DOWNLOADED for a named cache file that is not current is also forwarded to
     * AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String fileName;
            String path;
            String action = intent.getAction();
            boolean isCurrent = false;
            // download and cancelDownload put currentFileName into this extra when they start
            // FileDownloader, so isCurrent tells whether the reply belongs to the map that is
            // current now.
            String cacheName = intent.getStringExtra("com.mivorio.dev614087.app989456.extra.AUDIO_CACHE_FILENAME");
            if (cacheName != null && cacheName.equals(AudioCacheService.this.currentFileName)) {
                isCurrent = true;
            }
            if ("com.mivorio.dev614087.app989456.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri2 = intent.getStringExtra("com.mivorio.dev614087.app989456.extra.FROM_URI");
                // DOWNLOADING also adds the URL to pendingDownloads, so a download that reports
                // here is tracked even if another caller started it; adding a URL already present
                // has no effect.
                if (fromUri2 != null && fromUri2.length() > 0 && (isCurrent || AudioCacheService.this.cache.hasItem(fromUri2))) {
                    String toPath = intent.getStringExtra("com.mivorio.dev614087.app989456.extra.TO_PATH");
                    AudioCacheService.this.cache.setStatus(fromUri2, CacheItem.Status.DOWNLOADING);
                    AudioCacheService.this.addPendingDownload(fromUri2);
                    AudioCacheService.this.broadcastDownloading(fromUri2, toPath);
                }
            }
            if ("com.mivorio.dev614087.app989456.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri3 = intent.getStringExtra("com.mivorio.dev614087.app989456.extra.FROM_URI");
                if (fromUri3 != null && fromUri3.length() > 0) {
                    if (isCurrent || AudioCacheService.this.cache.hasItem(fromUri3)) {
                        String path2 = intent.getStringExtra("com.mivorio.dev614087.app989456.extra.TO_PATH");
                        // Both the saved flag and the DOWNLOADED status are written to the current
                        // map whenever isCurrent holds or the map already has the URL.
                        AudioCacheService.this.cache.setSaved(fromUri3, true);
                        AudioCacheService.this.cache.setStatus(fromUri3, CacheItem.Status.DOWNLOADED);
                        boolean isPending = false;
                        if (intent.getBooleanExtra("com.mivorio.dev614087.app989456.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev614087.app989456.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex2) {
                                }
                            }
                        }
                        // isPending is decided before the URL leaves pendingDownloads below. A
                        // reply for the current file releases a slot even when the URL was not in
                        // the set, since download takes a slot for each request it starts with the
                        // current name.
                        if (isCurrent || AudioCacheService.this.isPending(fromUri3)) {
                            isPending = true;
                        }
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri3);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(fromUri3, path2);
                        if (isPending) {
                            AudioCacheService.this.releaseSlot();
                        }
                    }
                    // downloads for another cache file are recorded in that file
                    if (!isCurrent && cacheName != null && !cacheName.isEmpty() && fromUri3 != null && !fromUri3.isEmpty() && (path = intent.getStringExtra("com.mivorio.dev614087.app989456.extra.TO_PATH")) != null && !path.isEmpty()) {
                        Intent startIntent = new Intent("com.mivorio.dev614087.app989456.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            startIntent.putExtras(intent.getExtras());
                        }
                        startIntent.putExtra("com.mivorio.dev614087.app989456.extra.AUDIO_CACHE_FILENAME", cacheName);
                        startIntent.putExtra("com.mivorio.dev614087.app989456.extra.KEY", fromUri3);
                        startIntent.putExtra("com.mivorio.dev614087.app989456.extra.PATH", path);
                        ContextCompat.startForegroundService(AudioCacheService.this, startIntent);
                    }
                }
            } else if ("com.mivorio.dev614087.app989456.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri4 = intent.getStringExtra("com.mivorio.dev614087.app989456.extra.FROM_URI");
                if (fromUri4 != null && fromUri4.length() > 0 && (isCurrent || AudioCacheService.this.cache.hasItem(fromUri4))) {
                    // Missing byte counts default to 0.
                    long progress = intent.getLongExtra("com.mivorio.dev614087.app989456.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev614087.app989456.extra.TOTAL_BYTES", 0);
                    String path3 = intent.getStringExtra("com.mivorio.dev614087.app989456.extra.TO_PATH");
                    if (path3 == null) {
                        fileName = "";
                    } else {
                        // Takes the text after the last '/' (47) or, if there is none, after the
                        // last '\' (92). Example: "/data/files/audio_cache/track.mp3" gives
                        // "track.mp3"; a path with neither separator is shown whole.
                        int i = path3.lastIndexOf(47);
                        if (i < 0) {
                            i = path3.lastIndexOf(92);
                        }
                        fileName = i >= 0 ? path3.substring(i + 1) : path3;
                    }
                    AudioCacheService.this.updateDownloadNotification(fileName, progress, total);
                }
            } else if ("com.mivorio.dev614087.app989456.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri5 = intent.getStringExtra("com.mivorio.dev614087.app989456.extra.FROM_URI");
                if (fromUri5 != null && fromUri5.length() > 0 && (isCurrent || AudioCacheService.this.cache.hasItem(fromUri5))) {
                    // The status is set to CANCELLED for any matching URL, but a slot is released
                    // only when the request was current or still pending.
                    AudioCacheService.this.cache.setStatus(fromUri5, CacheItem.Status.CANCELLED);
                    if (isCurrent || AudioCacheService.this.isPending(fromUri5)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri5);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.releaseSlot();
                    }
                }
            } else if ("com.mivorio.dev614087.app989456.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri6 = intent.getStringExtra("com.mivorio.dev614087.app989456.extra.FROM_URI");
                if (fromUri6 != null && fromUri6.length() > 0 && (isCurrent || AudioCacheService.this.cache.hasItem(fromUri6))) {
                    AudioCacheService.this.cache.setStatus(fromUri6, CacheItem.Status.ERROR);
                    // A failure with a message is reported with the URL and text; without one, a
                    // bare ERROR with an empty FILE extra is sent.
                    String str = intent.getStringExtra("com.mivorio.dev614087.app989456.extra.ERROR_MESSAGE");
                    if (str == null || str.length() <= 0) {
                        AudioCacheService.this.broadcastError();
                    } else {
                        AudioCacheService.this.broadcastErrorMessage(fromUri6, str);
                    }
                    if (isCurrent || AudioCacheService.this.isPending(fromUri6)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri6);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.releaseSlot();
                    }
                }
            }
        }
    }

    /**
     * Gives back one slot taken by showForegroundNotification. When the count reaches zero it is
     * clamped, the current map is saved if it changed since the last save, and
     * stopForeground(true) leaves the foreground and removes the notification. Example:
     * activeDownloads 2 → 1 does nothing more, and 1 → 0 saves and stops.
     */
    private void releaseSlot() {
        this.activeDownloads--;
        if (this.activeDownloads <= 0) {
            this.activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    private void showForegroundNotification(Notification notification) {
        // Every call takes one foreground slot, one for each download that starts; slots are
        // given back through releaseSlot. Example: two downloads started
        // give activeDownloads 2, and the notification stays until both have finished, been
        // cancelled or failed.
        this.activeDownloads++;
        // Every call posts the same notification id, so concurrent downloads share one
        // notification instead of stacking several.
        startForeground(R.id.audio_download_notification, notification);
    }

    final boolean isPending(String url) {
        // A null set or a null URL counts as not pending, so callers need no null checks of their
        // own.
        return this.pendingDownloads != null && url != null && this.pendingDownloads.contains(url);
    }

    /**
     * Null or empty names are ignored. apply writes to disk in the background, but the
     * SharedPreferences object is updated at once, so an isNotFound call right after already sees
     * the flag.
     */
    private static void markNotFound(Context context, String cacheName) {
        if (cacheName != null && cacheName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putBoolean(PREF_PREFIX_NOTFOUND + cacheName, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Returns false for null or empty names and for names never marked, the default passed to
     * getBoolean.
     */
    private static boolean isNotFound(Context context, String cacheName) {
        if (cacheName != null && cacheName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean(PREF_PREFIX_NOTFOUND + cacheName, false);
            }
        }
        return false;
    }

    /**
     * Unsaved means a status changed after the last completed save started. lastSaveTime is set,
     * to that start, only when the saver reports SAVED for the file being saved.
     */
    private boolean hasUnsavedChanges() {
        // Both times start at 0, so a fresh service reports no unsaved changes until the first
        // status change, merge or load.
        return this.lastChangeTime > this.lastSaveTime;
    }

    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            // Saves under currentFileName; while that is still empty startSaving does nothing, so
            // changes made before any file is chosen are not written.
            startSaving(this.currentFileName, this.cache);
        }
    }

    private void saveFile(String cacheName) {
        // Writes the current map under whichever name is given; the SAVE_CACHE action passes its
        // FILENAME extra here, falling back to currentFileName.
        startSaving(cacheName, this.cache);
    }

    private void startSaving(String cacheName, AudioCacheMap outCache) {
        // A request for a name already being saved is dropped, not queued, and null or empty names
        // or a null map are ignored. The map is registered under the name before the saver starts,
        // and saveStartTime is taken for the SAVED handler.
        if (cacheName != null && cacheName.length() > 0 && outCache != null && !cacheName.equals(this.savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCache(cacheName, outCache);
            intent.putExtra("com.mivorio.dev614087.app989456.extra.FILENAME", cacheName);
            this.savingFileName = cacheName;
            this.saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    final void loadFile(String cacheName) {
        // A name already loading is not requested twice; the reply arrives at
        // AudioCacheLoaderReceiver, which matches it against loadingFileName.
        if (cacheName != null && cacheName.length() > 0 && !cacheName.equals(this.loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev614087.app989456.extra.FILENAME", cacheName);
            this.loadingFileName = cacheName;
            startService(intent);
            // Starting the load satisfies a queued request for the same name, so it is cleared
            // here.
            if (cacheName.equals(this.pendingFileName)) {
                this.pendingFileName = "";
            }
        }
    }

    private void switchToFile(String cacheName, boolean mergePending) {
        // When no map is registered for the name, a new empty map with this service's listeners is
        // registered at once and a load is started; the loader's LOADED reply later calls this
        // method again with mergePending true. Otherwise the registered map becomes current,
        // taking this service's listeners and, if asked, the items of the map being left.
        // currentFileName changes last in both cases.
        AudioCacheMap newCache = getCache(cacheName);
        if (newCache == null) {
            this.cache = new AudioCacheMap(defaultCacheSize(), this.deleteListener);
            this.cache.statusListener = this.cacheStatusListener;
            putCache(cacheName, this.cache);
            loadFile(cacheName);
        } else {
            newCache.deleteListener = this.deleteListener;
            newCache.statusListener = this.cacheStatusListener;
            if (mergePending && this.cache != null && newCache != this.cache) {
                newCache.mergeFrom(this.cache);
            }
            this.cache = newCache;
        }
        this.currentFileName = cacheName;
    }

    private void saveCurrent() {
        // Registers the map under its current name before saving, so the registry entry is the map
        // being written.
        putCache(this.currentFileName, this.cache);
        saveFile(this.currentFileName);
    }

    /**
     * The broadcast helpers below all add the DEFAULT category; IntentFilter matching requires
     * every category on an intent to be in the filter, which is why screenFilter and the receiver
     * filters list it too.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BCAST_ALREADY_IN_CACHE);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev614087.app989456.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev614087.app989456.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BCAST_DOWNLOADING);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev614087.app989456.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev614087.app989456.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BCAST_DOWNLOADED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev614087.app989456.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev614087.app989456.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction(BCAST_DELETED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev614087.app989456.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev614087.app989456.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The FILE extra is empty, so listeners cannot tell which item failed; broadcastErrorMessage
     * sends the key and the text instead.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev614087.app989456.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction(BCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev614087.app989456.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev614087.app989456.extra.FILE", key);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BCAST_CANCELLED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev614087.app989456.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BCAST_LOADED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev614087.app989456.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    public static void putCache(String cacheName, AudioCacheMap outCache) {
        // Null or empty names are ignored. A null map removes the entry, since ConcurrentHashMap
        // does not accept null values.
        if (cacheName != null && cacheName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (outCache != null) {
                    cacheMaps.put(cacheName, outCache);
                } else {
                    cacheMaps.remove(cacheName);
                }
            }
        }
    }

    /** The broadcasts an audio screen's cache receiver listens for. */
    public static IntentFilter screenFilter() {
        // DOWNLOADING, DOWNLOADED, ALREADY_IN_CACHE, CANCELLED and SAVED are not included, so a
        // screen that needs them must add those actions itself.
        IntentFilter filter = new IntentFilter(BCAST_STATUS_CHANGE);
        filter.addAction(BCAST_LOADED);
        filter.addAction(BCAST_DELETED);
        filter.addAction(BCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    public static AudioCacheMap getCache(String cacheName) {
        // Returns null until putCache first creates the registry, and for null or empty names.
        if (cacheName == null || cacheName.length() <= 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(cacheName);
    }

    /**
     * Relays the map's file-deletion results as DELETED or as an ERROR carrying a formatted
     * message with the file name.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String key, String filename, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(key, filename);
            } else {
                AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, new Object[]{filename}));
            }
        }
    };

    /**
     * Every status change in the current map stamps lastChangeTime, which hasUnsavedChanges
     * compares, then re-broadcasts STATUS_CHANGE and forwards the change to the optional
     * statusListener.
     */
    private StatusListener cacheStatusListener = new StatusListener() {

        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChanged(key, status);
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Declared after deleteListener on purpose. Field initializers run in source order, so moving
     * this above the deleteListener field would hand the first map a null delete listener.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), this.deleteListener);

    /**
     * Optional extra listener for status changes; cacheStatusListener checks it for null before
     * each call.
     */
    private StatusListener statusListener;


    static int defaultCacheSize() {
        // The capacity passed to every map this service creates, in the field initializer,
        // onCreate and switchToFile.
        return 1024;
    }

    public final boolean hasItem(String key) {
        // This and each accessor below delegate to the current map and fall back to false, an
        // empty item or "" once onDestroy has set cache to null.
        if (this.cache != null) {
            return this.cache.hasItem(key);
        }
        return false;
    }

    public final boolean isFileCached(String key) {
        if (this.cache != null) {
            return this.cache.isFileCached(key);
        }
        return false;
    }

    public final void setItemStatus(String key, CacheItem.Status status) {
        if (this.cache != null) {
            this.cache.setStatus(key, status);
        }
    }

    public final CacheItem getItem(String key) {
        if (this.cache != null) {
            return this.cache.getItem(key);
        }
        return CacheItem.empty();
    }

    public final String getFilePath(String key) {
        if (this.cache != null) {
            return this.cache.getFilePath(key);
        }
        return "";
    }

    public final String getTempPath(String key) {
        if (this.cache != null) {
            return this.cache.getTempPath(key);
        }
        return "";
    }

    public final String getCacheDirectory() {
        if (this.cache != null) {
            return this.cache.getDirectory();
        }
        return "";
    }

    public final void setItemSaved(String key, boolean isSaved) {
        if (this.cache != null) {
            this.cache.setSaved(key, isSaved);
        }
    }

    public final void setItemProgress(String key, int progress) {
        if (this.cache != null) {
            this.cache.setProgress(key, progress);
        }
    }

    public final void updateItemProgress(String key, int progress, CacheItem.Status status) {
        if (this.cache != null) {
            this.cache.setProgress(key, progress, status);
        }
    }

    public final void setCurrentFile(String filename) {
        // filename must not be null, and an empty name is ignored. The same name is a no-op. On
        // the first choice, when currentFileName is empty, the switch merges, so items gathered
        // before any file was chosen join that file's map. Otherwise the current map is saved
        // under its old name before switching without merging.
        if (filename.length() > 0) {
            if (this.cache != null) {
                if (filename.equals(this.currentFileName)) {
                    return;
                }
                if (this.currentFileName == null || this.currentFileName.length() <= 0) {
                    switchToFile(filename, true);
                    return;
                }
                saveCurrent();
            }
            switchToFile(filename, false);
        }
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and then reused, so each use sets only the fields it changes and the rest
        // keep their last values; the channel id literal equals NOTIFICATION_CHANNEL_ID.
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true).setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    private void addPendingDownload(String fromUri) {
        if (this.pendingDownloads == null) {
            // Created on first use, matching the null-when-empty state that the removal sites
            // restore.
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(fromUri);
    }


    private void broadcastStatusChanged(String fileName, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction(BCAST_STATUS_CHANGE);
        intent.addCategory("android.intent.category.DEFAULT");
        // The status travels as its enum name, so listeners can recover it with valueOf.
        intent.putExtra("com.mivorio.dev614087.app989456.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev614087.app989456.extra.FILE", fileName);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    public final boolean downloadItem(String fromUri) {
        // Plain download with no overwrite and no autoplay.
        return download(fromUri, false, false, null);
    }

    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URL already pending returns true at once, without a second request or a second
        // foreground slot.
        if (isPending(fromUri)) {
            return true;
        }
        if (this.cache != null && fromUri != null && fromUri.length() > 0) {
            // overwrite only controls this cached-file check; when it is true a cached file is
            // downloaded again.
            if (!overwrite && this.cache.isFileCached(fromUri)) {
                String outFile = this.cache.getFilePath(fromUri);
                // A cached entry whose file is missing on disk falls through and is downloaded
                // again; one still on disk is marked READY, announced and autoplayed at once.
                if (new File(outFile).exists()) {
                    this.cache.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, outFile);
                    if (autoplay && autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException ex) {
                        }
                    }
                    return true;
                }
            }
            // Without a connection nothing is queued and the method returns false.
            if (ConnectivityHelper.isConnected()) {
                // The foreground notification goes up only for a download that starts, so it is
                // showing before FileDownloader starts.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                this.cache.setStatus(fromUri, CacheItem.Status.QUEUED);
                // The cache directory is created on demand, since the download's target path lies
                // inside it.
                new File(this.cache.getDirectory()).mkdirs();
                // The file name is created and stored in the map before the intent is built,
                // because TO_PATH is read back from the map with getFilePath.
                String fileName = this.cache.createFileName(fromUri);
                this.cache.setFileName(fromUri, fileName);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev614087.app989456.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev614087.app989456.extra.TO_PATH", this.cache.getFilePath(fromUri));
                intent.putExtra("com.mivorio.dev614087.app989456.extra.ACCEPT_HEADER", DEFAULT_ACCEPT_HEADER);
                intent.putExtra("com.mivorio.dev614087.app989456.extra.AUTOPLAY", autoplay);
                // The current cache name goes with the request, so FileDownloaderReceiver can set
                // isCurrent on the replies.
                intent.putExtra("com.mivorio.dev614087.app989456.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                intent.putExtra("com.mivorio.dev614087.app989456.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.mivorio.dev614087.app989456.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.mivorio.dev614087.app989456.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                // text/html is listed as unacceptable, so the request declares HTML responses as
                // not wanted in place of audio.
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev614087.app989456.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                // Marked pending after the service is started; repeat calls for this URL then
                // return true at once.
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    public final void cancelDownload(String fromUri) {
        if (this.cache != null && fromUri != null && fromUri.length() > 0) {
            // Only QUEUED or DOWNLOADING items are cancelled; the slot is released when
            // FileDownloader's CANCELLED reply arrives, not here.
            CacheItem.Status status = this.cache.getStatus(fromUri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev614087.app989456.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev614087.app989456.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev614087.app989456.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev614087.app989456.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                startService(intent);
            }
        }
    }

    public final void mergeAndDelete(String cacheName) {
        // cacheName must not be null. Names marked not found and the current name are skipped; the
        // merge itself finishes in AudioCacheLoaderReceiver on its LOADED reply.
        if (cacheName.length() > 0 && !isNotFound(this, cacheName) && !cacheName.equals(this.currentFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev614087.app989456.extra.FILENAME", cacheName);
            intent.putExtra("com.mivorio.dev614087.app989456.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    public final boolean deleteItem(final String fromUri) {
        // Returns false with no map, an empty or null URL, no connection, or an item whose file is
        // not cached.
        if (this.cache == null || fromUri == null || fromUri.length() <= 0 || !ConnectivityHelper.isConnected() || !this.cache.isFileCached(fromUri)) {
            return false;
        }
        final String outFile = this.cache.getFilePath(fromUri);
        // An item with no file path counts as handled and is left unchanged.
        if (outFile == null || outFile.length() <= 0) {
            return true;
        }
        // An existing file is deleted in the background, and the map is updated and DELETED sent
        // only on success. A file already missing from disk just has its item reset, with no
        // broadcast.
        if (new File(outFile).exists()) {
            FileDeleteTask mFileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public final void onDeleteResult(boolean success) {
                    if (success) {
                        AudioCacheService.this.cache.setSaved(fromUri, false);
                        AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.READY);
                        AudioCacheService.this.broadcastDeleted(fromUri, outFile);
                        return;
                    }
                    AudioCacheService.this.broadcastErrorMessage(fromUri,
                            AudioCacheService.this.getString(R.string.unable_to_delete_file, outFile));
                }
            });
            mFileDeleteTask.execute(new String[]{outFile});
        } else {
            this.cache.setSaved(fromUri, false);
            this.cache.setStatus(fromUri, CacheItem.Status.READY);
        }
        return true;
    }

    private void updateDownloadNotification(String fileName, long loaded, long total) {
        // The byte counts become the progress bar's max and current values, which setProgress
        // takes as ints. Example: 500 of 1000 bytes shows a half bar with the file name as text.
        Notification note = getNotificationBuilder().setContentText(fileName).setProgress((int) total, (int) loaded, false).build();
        this.notificationManager.notify(R.id.audio_download_notification, note);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager is obtained first, because every receiver registration below
        // depends on it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectivityHelper.init(this);
        // Sets the shared cache folder, named audio_cache, inside the app's private files
        // directory, for every AudioCacheMap.
        AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getAbsolutePath();
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; the channel is low importance, hidden
        // on the lock screen and without badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
        // The field initializer normally creates the map; it is replaced only if it is null or the
        // shared EMPTY map.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap(defaultCacheSize(), this.deleteListener);
        }
        this.cache.statusListener = this.cacheStatusListener;
        // Each receiver is registered only if its field is null, so a repeated onCreate on the
        // same instance does not register twice.
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app989456.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev614087.app989456.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev614087.app989456.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev614087.app989456.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev614087.app989456.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter filter2 = new IntentFilter("com.mivorio.dev614087.app989456.AudioCacheSaver.broadcast.SAVED");
            filter2.addAction("com.mivorio.dev614087.app989456.AudioCacheSaver.broadcast.CANCELLED");
            filter2.addAction("com.mivorio.dev614087.app989456.AudioCacheSaver.broadcast.ERROR");
            filter2.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, filter2);
                // Save and load markers are reset as their receivers register, so no stale name
                // blocks the first request.
                this.savingFileName = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter filter3 = new IntentFilter("com.mivorio.dev614087.app989456.AudioCacheLoader.broadcast.LOADED");
            filter3.addAction("com.mivorio.dev614087.app989456.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter3.addAction("com.mivorio.dev614087.app989456.AudioCacheLoader.broadcast.CANCELLED");
            filter3.addAction("com.mivorio.dev614087.app989456.AudioCacheLoader.broadcast.ERROR");
            filter3.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, filter3);
                this.loadingFileName = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter filter4 = new IntentFilter("com.mivorio.dev614087.app989456.AudioCacheUpdater.broadcast.SAVED");
            filter4.addAction("com.mivorio.dev614087.app989456.AudioCacheUpdater.broadcast.CANCELLED");
            filter4.addAction("com.mivorio.dev614087.app989456.AudioCacheUpdater.broadcast.ERROR");
            filter4.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, filter4);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, and the final save then runs under currentFileName.
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        saveIfChanged();
        // The map may still sit in the static registry, so its listeners are detached to stop it
        // calling back into this destroyed service.
        if (this.cache != null) {
            this.cache.statusListener = null;
            this.cache.deleteListener = null;
        }
        this.cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Expects an intent with an action. START_NOT_STICKY means the system does not restart the
        // service to redeliver if it is killed.
        String action = intent.getAction();
        if (!action.equals(ACTION_START)) {
            if (action.equals("com.mivorio.dev614087.app989456.AudioCache.action.SAVE_CACHE")) {
                String cacheName = intent.getStringExtra("com.mivorio.dev614087.app989456.extra.FILENAME");
                // A missing or empty FILENAME falls back to the current file.
                if ((cacheName == null || cacheName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                    cacheName = this.currentFileName;
                }
                // With ONLY_IF_CHANGED set, the save runs only when hasUnsavedChanges is true;
                // without it the save always runs.
                if (!intent.getBooleanExtra("com.mivorio.dev614087.app989456.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                    saveFile(cacheName);
                }
            } else if (action.equals("com.mivorio.dev614087.app989456.AudioCache.action.LOAD_CACHE")) {
                String cacheName2 = intent.getStringExtra("com.mivorio.dev614087.app989456.extra.FILENAME");
                if ((cacheName2 == null || cacheName2.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                    cacheName2 = this.currentFileName;
                }
                // loadFile ignores an empty name, so a request without a FILENAME before any file
                // is chosen does nothing.
                loadFile(cacheName2);
            } else if (!action.equals("com.mivorio.dev614087.app989456.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.mivorio.dev614087.app989456.AudioCache.action.DOWNLOAD")) {
                    download(intent.getStringExtra("com.mivorio.dev614087.app989456.extra.FROM_URI"), intent.getBooleanExtra("com.mivorio.dev614087.app989456.extra.OVERWRITE", false), intent.getBooleanExtra("com.mivorio.dev614087.app989456.extra.AUTOPLAY", false), intent.getParcelableExtra("com.mivorio.dev614087.app989456.extra.AUTOPLAY_INTENT"));
                } else if (action.equals("com.mivorio.dev614087.app989456.AudioCache.action.DELETE")) {
                    deleteItem(intent.getStringExtra("com.mivorio.dev614087.app989456.extra.FROM_URI"));
                }
            }
        }
        return START_NOT_STICKY;
    }
}
