/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one request at a
 * time. Each step records a status both in a volatile field and in SharedPreferences, and results
 * go out as local broadcasts. A load reads a file, checks its age and stores the result in the
 * static currentPlaylist. An expand builds a full playlist from that current playlist plus four
 * resource string arrays, and can then save it. A save writes currentPlaylist. Cancel requests are
 * handled in onStartCommand on the main thread, which marks the running loader or expander. Static
 * helpers read the persisted status so other components can query progress.
 */
package com.mivorio.dev614087.app989456;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio547223_PlaylistManager extends IntentService {

    /**
     * Created in onCreate. Every result and error goes through it, so the broadcasts stay inside
     * the app process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * These are volatile because the worker thread assigns them while onStartCommand and onDestroy
     * read them on the main thread to cancel work.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value that setStatus persisted; broadcastError sends this field's name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by ACTION_CANCEL and never reset within this instance, so any load or expand it
     * handles afterwards reports cancelled.
     */
    private volatile boolean cancelled;

    /** Playlist currently loaded.
     * This may be a full playlist or still just the master version before any tracks are loaded.
     * **/
    private static Playlist currentPlaylist;


    /**
     * The prefix ends with a dot. readStatus and storeStatus strip that last character to build
     * the preferences file name.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev614087.app989456.Audio547223.PlaylistManager.";
    }

    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Extras use a different prefix from getActionPrefix(), so callers must use these constants.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev614087.app989456.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev614087.app989456.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614087.app989456.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev614087.app989456.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev614087.app989456.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev614087.app989456.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev614087.app989456.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev614087.app989456.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev614087.app989456.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Receivers filter on these actions. Every broadcast also carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /** Preferences key under which the last status is stored. */
    private static final String KEY_STATUS = "STATUS";

    /**
     * The name is passed to IntentService, which uses it for the worker thread.
     */
    public Audio547223_PlaylistManager() {
        super("Audio547223_PlaylistManager");
    }

    /**
     * Creates an intent to load a playlist from a playlist file on the device file system.
     * @param context
     * @param fileName The path to a playlist file.
     * @return intent
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // An explicit component intent, so only this service receives it.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio547223_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // Here we are overriding the default max age of 24 hours with 0, which disables the age check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on any failure and leaves the reason in status. On success it sets FRESH,
     * notifies AudioService and returns the playlist. It does not broadcast; onHandleIntent does
     * that.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        // Kept in a field so that onStartCommand and onDestroy can mark it CANCELLED while open is
        // running.
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            try {
                long start = System.currentTimeMillis();
                fileLoader.open(this, fileName);
                // A cancel returns null without setting a status, so the caller can report it; a
                // failure to read the file is ERROR_LOADING.
                if (fileLoader.isCancelled() || fileLoader.isFailed()) {
                    // cancelled or failed while loading
                    if (fileLoader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // Example: a start of 10000 and a timestamp of 4000 give an age of 6000 ms. A
                // negative age, meaning the timestamp is after the start, is treated as stale. A
                // maxAgeMillis of 0 skips the check.
                long age = start - fileLoader.timestamp;
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = fileLoader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored. valueOf throws IllegalArgumentException if the
     * stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The substring drops the trailing dot, so "...Audio547223.PlaylistManager." becomes
        // "...Audio547223.PlaylistManager", which is the same file that storeStatus writes.
        SharedPreferences preferences = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (preferences != null && preferences.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The field is static, so the value is shared with every instance of the service and with any
     * caller in the process.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name fails at once with ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Stored in fileLoader like a load; onDestroy leaves it alone while the status is SAVING.
        fileLoader = new Playlist.PlaylistLoader(playlist);
        if (fileLoader == null) {
            return;
        }

        try {
            fileLoader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent msgIntent = new Intent();
        msgIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra(EXTRA_FILENAME, fileName);

        broadcastManager.sendBroadcast(msgIntent);
    }

    /**
     * Every status change goes through here, so the field and the persisted copy stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(KEY_STATUS, status);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously before it returns, which blocks only the worker
                // thread that calls setStatus.
                editor.commit();
            }
        }
    }

    /**
     * The error broadcast carries the current status, so receivers can tell which operation
     * failed. The file name and playlist id are added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {

        Intent msgIntent = new Intent();
        msgIntent.setAction(BROADCAST_ERROR);
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);

        msgIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            msgIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(msgIntent);

    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is allowed to finish. A pending or running load is marked CANCELLED
        // so that loadPlaylist and onHandleIntent see isCancelled.
        if (status != PlaylistStatus.SAVING && fileLoader != null) {
            if (fileLoader.isPending() || fileLoader.isRunning()) {
                fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    protected void onHandleIntent(Intent intent) {
        // IntentService can pass a null intent when the service is restarted, and that case is
        // ignored.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {

            // LOADING is persisted before any work starts, so isLoadingOrExpanding reports true
            // for the whole load.
            setStatus(PlaylistStatus.LOADING);

            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // default to 1 day
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);

            Playlist playlist = null;
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
            } else {

                playlist = loadPlaylist(fileName, maxAge);

                // Cancellation is checked before the result, so a cancelled request reports
                // CANCELLED_LOADING even if a playlist was read.
                if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent msgIntent = new Intent();
                        msgIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist becomes the template for a later EXPAND and the
                        // source for SAVE.
                        currentPlaylist = playlist;
                        msgIntent.putExtra(EXTRA_FILENAME, fileName);
                        msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(msgIntent);
                    }
                    return;
                } else {
                    Intent msgIntent = new Intent();
                    msgIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is the one loadPlaylist left behind: STALE, NOT_FOUND,
                    // or ERROR_LOADING.
                    msgIntent.putExtra(EXTRA_STATUS, status.name());
                    msgIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(msgIntent);
                    return;
                }
            }

        } else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            // EXPAND depends on an earlier successful load or on a call to setCurrentPlaylist.
            Playlist template = currentPlaylist;
            if (template == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String templateId = template.id;
            // Missing ids default to 0. Resources.getStringArray throws NotFoundException for an
            // id that does not exist, so callers must supply all four ids.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // A save needs a file name that is not empty and the flag. A null file name passes
            // this check, and savePlaylist then rejects it with ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist thePlaylist = null;

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, template.id);
                return;
            } else if (template != null) {

                Resources res = getResources();
                if (res != null) {
                    // The expander is assigned to the field before it is built so that a cancel
                    // can reach it. It copies all of the template's metadata, but not its tracks.
                    expander = new Playlist.PlaylistExpander(template.id, template.name);
                    if (expander != null) {
                        String[] fileNames = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);

                        expander.author = template.author;
                        expander.link = template.link;
                        expander.ownerClassName = template.ownerClassName;
                        expander.shuffleMode = template.shuffleMode;
                        expander.repeatMode = template.repeatMode;
                        expander.description = template.description;
                        expander.imageUrl = template.imageUrl;

                        thePlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                    }
                }
            }

            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, templateId);
            } else if (thePlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is notified before the broadcast goes out and before any save.
                AudioService.onPlaylistExpanded(thePlaylist);

                if (thePlaylist != null) {
                    Intent msgIntent = new Intent();
                    msgIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = thePlaylist;
                    msgIntent.putExtra(EXTRA_PLAYLIST_ID, thePlaylist.id);
                    broadcastManager.sendBroadcast(msgIntent);
                }

                // The save runs in the same worker call, so the status moves from EXPANDED to
                // SAVING and then to SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(thePlaylist, fileName);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, templateId);
            }

        } else if (ACTION_SAVE.equals(action)) {

            // SAVING is set here and again inside savePlaylist, except when the arguments are
            // rejected.
            setStatus(PlaylistStatus.SAVING);

            Playlist playlist = currentPlaylist;
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(playlist, fileName);

        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * This runs on the main thread before the intent is queued for the worker. A cancel therefore
     * reaches the running task at once and does not wait behind it. The CANCEL intent is still
     * queued, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which repeats the cancellation on the loader and
                // the expander.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so any component with a context can use them, and
     * they show the last write even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return PlaylistStatus.EXPANDING == readStatus(contextWrapper);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status);
    }

}
