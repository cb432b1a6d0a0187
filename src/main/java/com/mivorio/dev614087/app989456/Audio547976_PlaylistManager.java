/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reporting each outcome as a local broadcast and saving a status name in private
 * SharedPreferences so other components can poll progress through readStatus and the static
 * is-helpers. A load opens a file through a PlaylistLoader, rejects it if too old, and on success
 * stores it in the static currentPlaylist. An expand builds a bigger playlist from currentPlaylist
 * plus four string-array resources and may then save it. A save writes currentPlaylist to a file.
 * Cancel intents are caught in onStartCommand on the main thread, where they set the cancelled
 * flag and stop whatever loader or expander the worker is using.
 */
package com.mivorio.dev614087.app989456;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio547976_PlaylistManager extends IntentService {
    /**
     * Besides naming the preferences file, this plus "." is what getActionPrefix returns, and
     * every ACTION_ constant below starts with it.
     */
    private static final String PREFS_NAME = "com.mivorio.dev614087.app989456.Audio547976.PlaylistManager";
    /**
     * setStatus stores the enum's name under this key and readStatus turns it back with valueOf.
     */
    private static final String PREFKEY_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.mivorio.dev614087.app989456.Audio547976.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev614087.app989456.Audio547976.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev614087.app989456.Audio547976.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev614087.app989456.Audio547976.PlaylistManager.action.CANCEL";

    /**
     * These go out through LocalBroadcastManager, so only receivers in the same process get them.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev614087.app989456.Audio547976.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev614087.app989456.Audio547976.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev614087.app989456.Audio547976.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev614087.app989456.Audio547976.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev614087.app989456.Audio547976.PlaylistManager.broadcast.ERROR";

    /**
     * The extra keys lack the Audio547976 segment, so unlike the actions they do not start with
     * getActionPrefix().
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev614087.app989456.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev614087.app989456.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev614087.app989456.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev614087.app989456.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev614087.app989456.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev614087.app989456.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev614087.app989456.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev614087.app989456.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614087.app989456.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives any one service instance and is shared with other classes through
     * getCurrentPlaylist and setCurrentPlaylist. It is set here only after a successful load or
     * expand.
     */
    private static Playlist currentPlaylist = null;
    /**
     * In-memory copy of the persisted status; broadcastError reads it for EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * These three are written on the main thread by onStartCommand and read on the worker thread,
     * hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only set to true, in onStartCommand, and never reset here, so once a cancel arrives every
     * later load or expand in this instance is treated as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * The max age of 0 means any file age is accepted; without this extra onHandleIntent would
     * fall back to 24 hours.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio547976_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Loads a music playlist from file.
     *
     * @param filename name of the playlist file
     * @param maxAgeMillis age in milliseconds of file beyond which it will not be loaded: zero means file can be of any age
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field so onStartCommand or onDestroy can cancel this loader while open or
        // readPlaylist is running.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null)
            return playlist;
        try {
            // Taken before open so the file's age is measured from the start of the request.
            long now = System.currentTimeMillis();
            playlistLoader.open(this, filename);
            // If open was cancelled without failing, no branch runs: status stays LOADING, null is
            // returned and the caller sees the cancellation.
            if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                // Check age of file
                final long lastModified = playlistLoader.timestamp;
                long age = now - lastModified;
                // Example: maxAgeMillis 86,400,000 and a file last modified 90,000,000 ms ago
                // gives an age above the limit, so STALE and null. A timestamp in the future gives
                // a negative age, which is also STALE unless maxAgeMillis is zero or less.
                if (maxAgeMillis <= 0l || (age >= 0l && age <= maxAgeMillis)) {
                    playlist = playlistLoader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told of the playlist here, before onHandleIntent checks for
                    // cancellation or broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (playlistLoader.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException ex) {
            // This catch has to come before the IOException one because FileNotFoundException is a
            // subclass of it.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reflects only the last status written, not whether work is running; with no stored key it
     * returns UNKNOWN. valueOf throws IllegalArgumentException if the stored string is not a
     * PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus answer = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREFKEY_STATUS)) {
                answer = PlaylistStatus.valueOf(preferences.getString(PREFKEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return answer;
    }

    public static String getActionPrefix() {
        return PREFS_NAME + ".";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These three helpers read persisted state, so they work even when no service instance exists,
     * and keep reporting an in-progress status if the process ended before a final status was
     * written.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Replaces the source that the next expand or save request will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audio547976_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio547976_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast helper needs it and onHandleIntent always runs
        // after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Not done while SAVING, because the loader field then holds the one savePlaylist created
        // for writing.
        if ((status != PlaylistStatus.SAVING)
                && (playlistLoader != null)
                && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; // stop any loading currently in progress
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename is checked, so an invalid request also passes through
                // LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default (86,400,000 ms) applies only when the extra is absent.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000l);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after the load returns. A playlist that finished loading has already
                    // gone to AudioService inside loadPlaylist, but it is neither stored in
                    // currentPlaylist nor broadcast as loaded.
                    if (cancelled
                            || playlistLoader != null && playlistLoader.isCancelled()
                            || playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent successIntent = new Intent();
                            successIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            successIntent.putExtra(EXTRA_FILENAME, filename);
                            successIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(successIntent);
                        }
                    } else {
                        // The status name lets receivers tell why nothing loaded, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_STATUS, status.name());
                        errorIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                } else {
                    // A null or empty filename ends here with the generic error broadcast, not
                    // PLAYLIST_NOT_LOADED.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy, so the whole expand works on one source even if setCurrentPlaylist
                // runs meanwhile.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    final String playlistId = sourcePlaylist.id;
                    // A missing extra gives 0, which is not a valid resource id, so each of these
                    // four extras must name a string array for getStringArray below to succeed.
                    final int baseFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int baseTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int baseDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int baseTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test. If the save flag is true,
                    // savePlaylist then rejects the null and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(saveFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    // An earlier cancel stops the expand before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field so a cancel can reach the expander while
                            // addTracks and build run.
                            playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (playlistExpander != null) {
                                final String[] files = res.getStringArray(baseFilesResId);
                                final String[] titles = res.getStringArray(baseTitlesResId);
                                final String[] descriptions = res.getStringArray(baseDescriptionsResId);
                                final String[] trackTypes = res.getStringArray(baseTrackTypesResId);
                                // Metadata is copied from the source so the expander has the same
                                // author, image, description and link, owner and modes.
                                playlistExpander.author = sourcePlaylist.author;
                                playlistExpander.imageUrl = sourcePlaylist.imageUrl;
                                playlistExpander.description = sourcePlaylist.description;
                                playlistExpander.link = sourcePlaylist.link;
                                playlistExpander.ownerClassName = sourcePlaylist.ownerClassName;
                                playlistExpander.shuffleMode = sourcePlaylist.shuffleMode;
                                playlistExpander.repeatMode = sourcePlaylist.repeatMode;
                                playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that landed during the build discards the built playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The expanded playlist is passed on. currentPlaylist is replaced by it just
                        // below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent successIntent = new Intent();
                            successIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing currentPlaylist means a later ACTION_SAVE writes the
                            // expanded list.
                            currentPlaylist = playlist;
                            successIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(successIntent);
                        }
                        // Runs after the expanded broadcast, so status moves EXPANDED, SAVING,
                        // then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist to expand, so the error carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // currentPlaylist may be null here, which savePlaylist turns into ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                //Nothing to do here: handled in onStartCommand.
            }

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; // stop any loading currently in progress
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Asks the service to stop; onDestroy then cancels any loader or expander that is
                // still pending or running.
                stopSelf();
            }

        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a cancel from here on targets this saving loader.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Returning here skips the shared error path below.
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
                // Fall through to send error broadcast message
            }
        }
        // Reached on a null playlist, a null or empty filename, or an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    private void broadcastPlaylistSaved(String filename) {
        Intent successIntent = new Intent();
        successIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        successIntent.addCategory(Intent.CATEGORY_DEFAULT);
        successIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(successIntent);
    }

    /**
     * Filename and id extras are added only when non-null. EXTRA_STATUS comes from the status
     * field, so callers set the new status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);

    }

    /**
     * Keeps the field and the persisted value in step; every status change in this class goes
     * through here.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        writeStatus(PREFKEY_STATUS, newStatus);
    }

    private void writeStatus(String prefKey, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(prefKey, status.name());
                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }
}
