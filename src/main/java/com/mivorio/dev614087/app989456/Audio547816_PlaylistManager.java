/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, choosing the work by the intent's action. Each step records its progress through
 * setStatus, which keeps a volatile field and a copy in private SharedPreferences, so the static
 * helpers can read it from any ContextWrapper. Results go out as local broadcasts: a loaded,
 * expanded or saved notice, a not-loaded notice, or an error carrying the status name. The last
 * loaded or expanded playlist is kept in the static currentPlaylist, which EXPAND uses as its
 * source and SAVE writes out. A CANCEL intent acts in onStartCommand by flagging the running
 * loader or expander.
 */
package com.mivorio.dev614087.app989456;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio547816_PlaylistManager extends IntentService {
    /**
     * Shared by every instance in the process. It is set after a successful load or expansion and
     * by setCurrentPlaylist, and read by EXPAND, SAVE and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Holds whichever loader ran last: the reading one from loadPlaylist or the writing one from
     * savePlaylist.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Starts as UNKNOWN for each new service instance, while the persisted copy may still hold an
     * earlier instance's value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio547816_PlaylistManager() {
        super("Audio547816_PlaylistManager");
    }

    /**
     * Builds a LOAD request with a maximum age of 0, which loadPlaylist treats as no age limit.
     * Without that extra, onHandleIntent would fall back to one day.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.mivorio.dev614087.app989456.Audio547816.PlaylistManager.action.LOAD", null, context, Audio547816_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614087.app989456.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.mivorio.dev614087.app989456.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Opens the file, compares the loader's timestamp with the time taken before opening, and
     * reads the playlist only when it is fresh enough. Example: with maxAge 86,400,000 and a
     * timestamp 3,600,000 ms old, age is 3,600,000, so the playlist is read, marked FRESH and
     * passed to AudioService. A 90,000,000 ms old file is STALE, and a timestamp later than now
     * gives a negative age, which is also STALE. Every other path returns null, with the status
     * saying why.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                long now = System.currentTimeMillis();
                this.loader.open(this, filename);
                // If the loader was cancelled during open, no status is set here and null is
                // returned; onHandleIntent then sees the cancelled loader.
                if (!this.loader.isCancelled()) {
                    // A failed open (unreadable contents) ends as ERROR_LOADING.
                    if (this.loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        return null;
                    }
                    long age = now - this.loader.timestamp;
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = this.loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent checks for
                        // cancellation, so a cancel arriving now still reports CANCELLED_LOADING
                        // after the handoff.
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Reads the persisted status rather than the instance field, so it needs no reference to the
     * service. With no stored STATUS key it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        SharedPreferences preferences;
        PlaylistStatus statusVal = PlaylistStatus.UNKNOWN;
        if ((preferences = context.getSharedPreferences("com.mivorio.dev614087.app989456.Audio547816.PlaylistManager", Context.MODE_PRIVATE)) != null && preferences.contains("STATUS")) {
            return PlaylistStatus.valueOf(preferences.getString("STATUS", statusVal.name()));
        }
        return statusVal;
    }

    @Override // android.app.IntentService, android.app.Service
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override // android.app.Service
    public void onDestroy() {
        // A running or pending loader is marked cancelled only when no save is in progress, so a
        // saving loader is left unmarked. A running or pending expander is cancelled whatever the
        // status.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Prefix shared by the action strings handled here; the extras use a different prefix without
     * the Audio547816 part.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev614087.app989456.Audio547816.PlaylistManager.";
    }

    @Override // android.app.IntentService
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev614087.app989456.Audio547816.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true while the file
                // is read.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.mivorio.dev614087.app989456.PlaylistManager.extra.FILENAME");
                long maxAge = intent.getLongExtra("com.mivorio.dev614087.app989456.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A null or empty name fails at once. broadcastError adds FILENAME only for a
                // non-null name, so an empty name is still sent.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAge);
                    // Cancellation is checked before the result, so a cancel reports
                    // CANCELLED_LOADING even when a playlist was read.
                    if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist == null) {
                        Intent bintent = new Intent();
                        bintent.setAction("com.mivorio.dev614087.app989456.Audio547816.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        bintent.addCategory("android.intent.category.DEFAULT");
                        bintent.putExtra("com.mivorio.dev614087.app989456.PlaylistManager.extra.STATUS", this.status.name());
                        bintent.putExtra("com.mivorio.dev614087.app989456.PlaylistManager.extra.FILENAME", fileName);
                        this.broadcastManager.sendBroadcast(bintent);
                    } else if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.mivorio.dev614087.app989456.Audio547816.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // currentPlaylist is replaced only on success, so a failed load leaves the
                        // previous playlist as EXPAND's source.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra("com.mivorio.dev614087.app989456.PlaylistManager.extra.FILENAME", fileName);
                        loadedIntent.putExtra("com.mivorio.dev614087.app989456.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
            } else if ("com.mivorio.dev614087.app989456.Audio547816.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static is read once, so the whole expansion uses the same source even if
                // setCurrentPlaylist runs meanwhile.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;
                    // The four resource ids name string arrays, which are passed to addTracks
                    // together in the order files, titles, descriptions, types.
                    int filesResId = intent.getIntExtra("com.mivorio.dev614087.app989456.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev614087.app989456.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int detailResId = intent.getIntExtra("com.mivorio.dev614087.app989456.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("com.mivorio.dev614087.app989456.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveFileName = intent.getStringExtra("com.mivorio.dev614087.app989456.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // A null file name also passes this check. If saving is requested,
                    // savePlaylist then rejects the name and reports ERROR_SAVING.
                    if (!"".equals(saveFileName)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev614087.app989456.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    Playlist newPlaylist = null;
                    // Only a CANCEL that arrived before this point is caught here; later ones are
                    // seen through the expander's isCancelled below.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] detail = resources.getStringArray(detailResId);
                                String[] types = resources.getStringArray(typesResId);
                                Playlist.PlaylistExpander playlistExpander = this.expander;
                                // Copies playback state so the expanded playlist keeps the owner,
                                // shuffle and repeat settings. The track and position stay with the
                                // player; the screen points the expanded list at the playing track.
                                playlistExpander.ownerClassName = sourcePlaylist.ownerClassName;
                                playlistExpander.shuffleMode = sourcePlaylist.shuffleMode;
                                playlistExpander.repeatMode = sourcePlaylist.repeatMode;
                                newPlaylist = playlistExpander.addTracks(files, titles, detail, types).build();
                            }
                        }
                    }
                    // Checked before newPlaylist, so a cancelled expansion is reported as
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.mivorio.dev614087.app989456.Audio547816.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = newPlaylist;
                            expandedIntent.putExtra("com.mivorio.dev614087.app989456.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Saving runs within the same request, after the EXPANDED broadcast, and
                        // then sets its own status and sends its own broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, saveFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist has been loaded or set, so there is nothing to expand, and the
                    // error broadcast carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev614087.app989456.Audio547816.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; a null playlist or a null or empty name
                // ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev614087.app989456.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev614087.app989456.Audio547816.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev614087.app989456.Audio547816.PlaylistManager.action.CANCEL".equals(action)) {
                // onStartCommand runs on the main thread before the intent is queued, so these
                // flags reach work already running in onHandleIntent instead of waiting behind it.
                // Only this method writes cancelled, and only to true.
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Replaces loader with one built around the playlist and writes it to filename. Success gives
     * SAVED and a PLAYLIST_SAVED broadcast. A null playlist, a null or empty name, or an
     * IOException each end in ERROR_SAVING and an error broadcast that carries the filename when
     * it is non-null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void writeStatus(String key, PlaylistStatus statusVal) {
        SharedPreferences preferences;
        SharedPreferences.Editor editor;
        if ((preferences = getSharedPreferences("com.mivorio.dev614087.app989456.Audio547816.PlaylistManager", Context.MODE_PRIVATE)) != null && (editor = preferences.edit()) != null) {
            editor.putString(key, statusVal.name());
            // commit writes synchronously, so the status is stored before the request moves on.
            // All callers run on the worker thread through onHandleIntent.
            editor.commit();
        }
    }

    /**
     * Every status change goes through here, so the field and the persisted copy match.
     * broadcastError reads the field, so callers set the status before broadcasting.
     */
    private void setStatus(PlaylistStatus statusVal) {
        this.status = statusVal;
        writeStatus("STATUS", statusVal);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent bintent = new Intent();
        bintent.setAction("com.mivorio.dev614087.app989456.Audio547816.PlaylistManager.broadcast.PLAYLIST_SAVED");
        bintent.addCategory("android.intent.category.DEFAULT");
        bintent.putExtra("com.mivorio.dev614087.app989456.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(bintent);
    }

    /**
     * The STATUS extra tells which step failed; FILENAME and PLAYLIST_ID are added only when
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bintent = new Intent();
        bintent.setAction("com.mivorio.dev614087.app989456.Audio547816.PlaylistManager.broadcast.ERROR");
        bintent.addCategory("android.intent.category.DEFAULT");
        bintent.putExtra("com.mivorio.dev614087.app989456.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            bintent.putExtra("com.mivorio.dev614087.app989456.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            bintent.putExtra("com.mivorio.dev614087.app989456.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(bintent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * onDestroy writes no status, so a request cut short keeps reporting its last value to these
     * checks.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus statusVal = readStatus(context);
        return statusVal == PlaylistStatus.LOADING || statusVal == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus statusVal = readStatus(context);
        return statusVal == PlaylistStatus.SAVING || statusVal == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
}
