/*
 * Keeps playback in one service that is both started and bound. onStartCommand maps action strings
 * onto onPlay, pause, stop and the playlist's previous and next. Each track gets a new MediaPlayer
 * whose prepare, completion and error callbacks move the state through Preparing, Playing, Paused
 * and Stopped. A PLAY for a playlist the service lacks stores the index, sends the load intent and
 * waits; the static hooks, called from the managers' threads, post the loaded playlist to the main
 * handler, which plays it or swaps it in. Every state and text change is broadcast locally with
 * CATEGORY_DEFAULT.
 */
package com.mivorio.dev614087.app989456;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * The playback service both audio screens bind to (START) and command by intents (PLAY, PAUSE,
 * STOP, PREVIOUS, NEXT). It plays the tracks of the playlist it is given with a MediaPlayer: asset
 * tracks from the playlist's asset folder, the others by URL. State, now-playing text, position
 * and errors go out as local broadcasts. While a track is on, a foreground notification shows the
 * now-playing text and opens the playlist's screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** Sent by name in the STATE extra. */
    public enum State { Preparing, Playing, Paused, Stopped }

    /**
     * Actions, extras and broadcasts are these prefixes plus a name, for example ACTION + "PLAY".
     */
    private static final String ACTION = "com.mivorio.dev614087.app989456.audio.action.";
    private static final String EXTRA = "com.mivorio.dev614087.app989456.extra.";
    private static final String BROADCAST = "com.mivorio.dev614087.app989456.broadcast.";
    private static final String CHANNEL_ID = "playback";
    /**
     * startForeground reuses this id, so each new track replaces the one notification.
     */
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the playlist managers' hooks. */
    private static volatile AudioService instance;

    /** The track that autoplay plays once its playlist is loaded. */
    public int playMode;
    /** A PLAY waits for its playlist: the playlist manager loads it, then the hooks play it. */
    private boolean autoPlay;
    /**
     * Null accepts whichever playlist loads next; otherwise only a playlist with this id ends the
     * wait.
     */
    private String autoPlayPlaylistId;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private volatile State state = State.Stopped;
    private String nowPlayingText = "";
    /**
     * This value is only echoed back in STATE_CHANGED; bind and PLAY replace it when their intent
     * carries the extra.
     */
    private int playerType;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    /** Hears that a waiting PLAY's playlist could not be loaded. */
    private final BroadcastReceiver loadFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A failure while no PLAY is waiting is ignored; one receiver serves the filters of
            // every manager.
            if (autoPlay) {
                setAutoPlay(false);
                sendError(getString(R.string.audio_error_playlist_not_loaded));
            }
        }
    };
    /** The playlist managers whose load failures it hears. */
    private final Set<String> loadFailedPrefixes = new HashSet<String>();

    /** Broadcasts the position once a second while playing. */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // Once the state leaves Playing, the runnable stops re-posting itself and the loop
            // ends; a later call to run starts it again.
            if (isPlaying()) {
                broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", getCurrentPosition()));
                handler.postDelayed(this, 1000L);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The handler is created on the main thread in onCreate, so runnables posted by the hooks
        // run there along with everything else.
        handler = new Handler();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Without the extra, the previous value is kept.
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            onPlay(intent);
        } else if (getPauseAction().equals(action)) {
            // Pause is ignored unless the state is Playing, so a track that is still preparing
            // keeps preparing.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            // A false result from next leaves the current track as it is.
            if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        instance = null;
        // Callbacks are removed before the player is released, so no queued position update
        // reaches a released player.
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        broadcastManager.unregisterReceiver(loadFailedReceiver);
        super.onDestroy();
    }

    /**
     * Plays TRACK_INDEX of the service's playlist; a paused current track resumes. With a
     * PLAYLIST_LOAD_INTENT for a playlist the service does not hold, the playlist is loaded first.
     */
    private void onPlay(Intent intent) {
        // A missing index means the first track.
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", 0);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        // For example, the service holds playlist "a" and the intent names "b" with a load intent,
        // so "b" is loaded and its index is played once it arrives; without a load intent, the
        // service's own playlist is used.
        if (loadIntent != null && (playlist == null || playlist.id == null || !playlist.id.equals(playlistId))) {
            loadPlaylist(loadIntent, intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX"), playlistId, index, intent.getStringExtra(EXTRA + "TITLE"));
        } else if (playlist != null && state != State.Stopped && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            if (state == State.Paused) {
                player.start();
                setState(State.Playing);
                // Running the updater restarts the once-a-second position broadcasts.
                positionUpdater.run();
            }
        } else if (playlist != null) {
            play(index);
        }
    }

    private void loadPlaylist(PendingIntent loadIntent, String managerPrefix, String playlistId, int index, String title) {
        // The index waits in playMode until playlistChanged plays it.
        playMode = index;
        autoPlayPlaylistId = playlistId;
        setAutoPlay(true);
        if (title != null) {
            // The title shows as the now-playing text while the playlist loads.
            setNowPlayingText(title);
        }
        // Set.add returns false for a known prefix, so each manager's filter is registered only
        // once; the same receiver holds all the filters.
        if (managerPrefix != null && loadFailedPrefixes.add(managerPrefix)) {
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(loadFailedReceiver, filter);
        }
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled load intent ends the wait at once with an error.
            setAutoPlay(false);
            sendError(getString(R.string.audio_error_playlist_not_loaded));
        }
    }

    private void play(int index) {
        // The old player is released before a new one is made, so two tracks are not played at
        // once.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // With no item at the index, playback stops and stopSelf is called.
        if (currentItem == null) {
            stop();
            return;
        }
        setNowPlayingText(currentItem.title);
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // A partial wake lock keeps the CPU running during playback while the screen is off.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // For example, folder "music" and uri "a.mp3" open "music/a.mp3"; a null or empty
                // folder opens "a.mp3" from the assets root.
                AssetFileDescriptor fd = getAssets().openFd(folder != null && !"".equals(folder) ? folder + "/" + currentItem.uri : currentItem.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                // A track kept in the download cache plays from its file.
                AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
                // Only an entry marked saved with a file name counts, and its path must also exist
                // on disk; otherwise the URI is streamed.
                String cached = cache != null && cache.isFileCached(currentItem.uri) ? cache.getFilePath(currentItem.uri) : "";
                player.setDataSource(new File(cached).exists() ? cached : currentItem.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            onFailure(String.valueOf(e.getMessage()));
            return;
        }
        // Preparing is set only after prepareAsync is accepted; onPrepared later moves the state
        // to Playing.
        setState(State.Preparing);
        showNotification();
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(State.Stopped);
        setNowPlayingText("");
        // The notification is removed along with the foreground state; stopSelf ends the service
        // once no client is bound.
        stopForeground(true);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(State.Playing);
        positionUpdater.run();
    }

    /** The repeat mode decides: the same track again, the next one, or a stop at the end. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // AUTOMATIC asks the playlist for the track after a natural end; true means its current
        // index now names that track.
        if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        onFailure(what + "/" + extra);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void onFailure(String detail) {
        // The message is built before stop, because stop clears currentItem.
        String message = getString(R.string.audio_error_playing, currentItem != null ? currentItem.title : "", detail);
        stop();
        sendError(message);
    }

    private void sendError(String message) {
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The playlist keeps the state too, so the list adapter can colour the current row by
            // it.
            playlist.playerState = newState;
        }
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name()).putExtra(EXTRA + "PLAYER_TYPE", playerType));
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", text));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /** The notification opens the playlist's screen, which reads the fromNotification extra. */
    private void showNotification() {
        // Channels exist from Android O onward; creating one again with an existing id does not
        // make a duplicate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.audio_playback_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // Without an owner class, the notification opens HomeActivity.
        Intent intent = new Intent().setClassName(this, playlist.ownerClassName != null ? playlist.ownerClassName : HomeActivity.class.getName());
        intent.putExtra("fromNotification", true);
        // Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent and refreshes its
        // extras; FLAG_IMMUTABLE is added from Android M onward.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(nowPlayingText)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build());
    }

    /**
     * A playlist manager loaded a playlist: a waiting PLAY plays it; a playlist the service plays
     * is replaced by it, pointed at the playing track. Called on the manager's worker thread.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        keepInStep(playlist);
    }

    /**
     * A playlist manager expanded a playlist into this one: as after a load, a waiting PLAY plays
     * it and a playlist the service plays is replaced by it, pointed at the playing track. Called
     * on the manager's worker thread.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        keepInStep(playlist);
    }

    private static void keepInStep(final Playlist loaded) {
        // The field is read once because onDestroy can set it to null in the meantime; with no
        // running service or a null playlist, nothing happens.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            // Posting moves the change onto the main thread, where play and the other state
            // changes happen.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playlistChanged(loaded);
                }
            });
        }
    }

    private void playlistChanged(Playlist loaded) {
        // For example, while a PLAY for id "b" waits, a load of "a" passes this test only if the
        // waiting id is null; a load of "b" becomes the playlist and plays playMode.
        if (autoPlay && (autoPlayPlaylistId == null || autoPlayPlaylistId.equals(loaded.id))) {
            setAutoPlay(false);
            playlist = loaded;
            play(playMode);
        } else if (loaded.isSamePlaylist(playlist)) {
            // The playing track keeps its place: if the new list holds it, that index becomes
            // current; at -1, the loaded playlist's own index is kept.
            int index = loaded.indexOf(currentItem);
            if (index != -1) {
                loaded.setCurrentIndex(index);
            }
            playlist = loaded;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** A track is ready: its position and duration are known. */
    public boolean isPrepared() {
        // Only these states follow a successful prepare; Preparing and Stopped make the getters
        // below return -1.
        return state == State.Playing || state == State.Paused;
    }

    /** The current track plays from the network. */
    public boolean isStreaming() {
        AudioItem item = currentItem;
        return item != null && item.isRemote();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** In ms; -1 while no track is prepared. */
    public int getCurrentPosition() {
        // The -1 also keeps the player from being queried before prepare or after release.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** In ms; -1 while no track is prepared. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (isPrepared()) {
            player.seekTo(ms);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist, the modes read OFF and SEQUENTIAL, and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * onStartCommand compares incoming actions against these same strings, built from the shared
     * prefix.
     */
    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }
}
