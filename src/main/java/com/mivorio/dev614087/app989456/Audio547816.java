/*
 * Drives an audio playlist screen: a RecyclerView of tracks with play, pause, previous, next,
 * shuffle and repeat controls, a seek bar and per-track context actions. Playback is delegated to
 * a bound AudioService and downloads to a bound AudioCacheService. The playlist is either built
 * directly from resource arrays or loaded and expanded by Audio547816_PlaylistManager, which
 * answers through local broadcasts. onStart binds both services and registers the receivers, and
 * onStop saves an expandable playlist, cancels the cache sync task, unbinds and unregisters, so
 * the receivers only hear broadcasts while the screen is started. The playlist field is the shared
 * state: the service connection, the receivers and the menu handlers replace or adopt it, then
 * redraw the list, the mode icons and the playback controls.
 */
package com.mivorio.dev614087.app989456;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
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
import android.support.v4.content.LocalBroadcastManager;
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

import java.io.File;
import java.io.IOException;

/**
 * Screen for one playlist. It listens to its own transport buttons and to the row clicks and
 * context-menu requests raised by AudioListAdapter, which refreshList creates with this activity
 * passed as each listener.
 */
public class Audio547816 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextMenuListener {

    // Request codes for permission requests
    private static final int REQUEST_RINGTONE_PERMISSIONS = 1;
    /**
     * The three request codes also serve as the value kept in pendingType and as the request code
     * handed to requestPermissions. This lets onRequestPermissionsResult and
     * setSoundWithPermission turn 1, 2 or 3 back into the ringtone, notification or alarm type of
     * RingtoneManager.
     */
    private static final int REQUEST_NOTIFICATION_PERMISSIONS = 2;
    private static final int REQUEST_ALARM_PERMISSIONS = 3;

    // Settings activity request code
    private static final int REQ_SETTING_WRITE = 50;

    private static boolean ready = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent can
     * be reached, passing this activity and the fixed string shown there.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Swatch color received in onToolbarSwatchReady and painted behind the music controls; it is
     * only overwritten when the callback supplies something other than -1.
     */
    private int toolbarColor;
    /**
     * Last text written through setTrackTitle. It is kept even when the title view is missing, so
     * it survives in the saved state. Several checks compare it with the no_track string to tell
     * whether a real title is showing.
     */
    private String statusText;

    /**
     * Bound playback service, taken from the binder in audioConnection. It is null until the first
     * connection and again after onDestroy, so every use checks it first. onServiceDisconnected
     * does not clear it; that callback only resets serviceBound.
     */
    private AudioService audioService;
    /**
     * Each receiver field is null while its receiver is not registered. onStart creates and
     * registers a receiver only when its field is null, and onStop unregisters it and sets the
     * field back to null, so a second onStart cannot register a duplicate.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True only between the cache connection callback and onStop or a disconnect, so onStart binds
     * the cache service again whenever this is false.
     */
    private boolean cacheBound;
    /**
     * Bound cache service. The download, queue and delete menu actions fall back to starting
     * AudioCacheService with an intent when this is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Delivers the in-process broadcasts from the audio, cache, ringtone and playlist services to
     * the receivers registered in onStart.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * At most one sync task is tracked: startCacheSync cancels the previous one before starting a
     * new one, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog for id 2. onPrepareDialog
     * fills it, and onSaveInstanceState reads its scroll offset while the dialog is showing.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's description. It is saved with the instance state and
     * reapplied after layout in onPrepareDialog; resetTrackInfoScroll sets it to 0 before new info
     * is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold what the info dialog shows. setTrackInfo fills them, and an empty
     * or null value hides that section. They are saved and restored, so a rotated dialog shows the
     * same text without a new fetch.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up. It is saved as a
     * parcelable, and when restored it makes onCreate treat the info as still showing.
     * clearPendingRequest and onDestroy set it back to null.
     */
    AudioItem infoItem;
    /**
     * Background fetch of the item's metadata, kept so the progress dialog's cancel listener,
     * cancelInfoTask and onDestroy can cancel it.
     */
    MetadataTask infoTask;
    /**
     * Compared against a live stream's URI by differsFromLastBad before a stream metadata fetch;
     * an equal value skips the fetch and shows the dialog with empty metadata. Being volatile, a
     * write on one thread is seen by reads on another.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist comes from Audio547816_PlaylistManager rather than being built in
     * place. It decides whether onStop saves the list and whether onRestart reloads or re-expands
     * it.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the service and the list are ready; onServiceConnected
     * and refreshList consume it and reset it to false.
     */
    private boolean playFirstWhenReady;
    private boolean retainedOnConfigChange;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu entry whose action view is expanded to show progress. It is null while the
     * options menu has not been created, or when needRefresh caused the entry to be removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a progress request made while refreshItem was null. onCreateOptionsMenu replays it
     * once the item exists, and it is saved across rotation.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh entry in the options menu; it is set for expandable playlists and saved
     * with the instance state.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog (id 2) is meant to be showing; the dialog's OK and cancel
     * handlers clear it.
     */
    boolean showingTrackInfo;

    /**
     * Playlist shown in the list. After onServiceConnected it can be the object returned by
     * audioService.getPlaylist(), and audioService.setPlaylist(playlist) is called in several
     * places, so the activity and the service may hold the same object.
     */
    private Playlist playlist;
    private AudioCacheApi cacheApi;

    /**
     * View references are looked up lazily and cached. onStop sets seekBar and titleView to null,
     * so they are found again later and so that progressUpdater stops reposting itself.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Resource id of the app name, resolved once in onCreate; -1 means not yet resolved. The share
     * actions pass it to AppInfo.getAppName for their fallback text.
     */
    int appNameResId = -1;

    /**
     * The ringtone, notification or alarm request (1, 2 or 3) and the list position waiting for a
     * permission; -1 in both means nothing is pending. They survive the trip to the system
     * settings screen and the permission dialog, and are cleared when the request ends either way.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast is reused by showToast, so a new mode message replaces the text of the previous
     * one instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Tint for active controls and for inactive ones. applyThemeColors replaces both initial
     * values during onCreate and again when the toolbar swatch arrives.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * serviceBound turns true when audioConnection connects. bindRequested is set as soon as
     * bindService is called, so onStart does not bind a second time while the first connection is
     * still pending. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Gates for the ringtone, notification, alarm and share entries in the context menu and for
     * their handlers.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When true, the share entry is pinned to the toolbar with its icon; otherwise
     * onCreateOptionsMenu removes it.
     */
    private boolean showShareAction = true;
    /**
     * Toggled on every blink tick; the tick shows the current time when this is true and hides it
     * when false.
     */
    private boolean blinkOn = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted here, such as the
     * dialog work in showTrackInfo, run on that thread's looper.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * Track index passed in the launching intent under AutoPlayTrack, or -1. The first place that
     * has both a playlist and a service, onServiceConnected or refreshList, plays it and resets it
     * to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Reconciles the activity's playlist with the service on connect. The service's list is
     * adopted when it is the same playlist, or the activity's list is given to a service that has
     * none, and then any pending autoplay request is honoured.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is expected to be a ServiceBinder, and the service comes from its
            // serviceRef; later steps check for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Seek bar, times, title and buttons are refreshed first, before the playlist is
            // reconciled.
            updatePlaybackUi();
            // A service paused on this playlist makes the elapsed time blink, matching the Paused
            // branch of AudioServiceReceiver.
            if (audioService != null && isServiceOnThisPlaylist() && audioService.getState() == AudioService.State.Paused)
            {
                startBlink();
            }
            // Update playlist from current service media
            if (playlist != null && audioService != null)
            {
                Playlist list = audioService.getPlaylist();
                // A non-empty service list for the same playlist wins, so its current index and
                // player state replace the activity's copy. An empty or missing service list is
                // instead replaced by the activity's list. A non-empty list for another playlist
                // is left alone.
                if (list != null && list.size() != 0)
                {
                    if (playlist.isSamePlaylist(list))
                    {
                        playlist = list;
                        audioService.playMode = 0;
                        audioService.setAutoPlay(false);
                        // The adapter is re-pointed at the adopted list so the rows show the
                        // service's current track.
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(list);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playMode = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit track from the launching intent takes precedence over playing the
                // first track. Both requests are cleared afterwards, so each fires once.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstWhenReady = false;
                }
                else if (playFirstWhenReady)
                {
                    playTrack(0);
                    playFirstWhenReady = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is reset; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The cache service is given its working file name and a second file named after this
            // screen, then the list's cache states are synchronised now that the service is
            // available.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio547816_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // cacheService is left as it was; only the bound flag is reset, so the next onStart
            // binds again.
            cacheBound = false;
            cacheApi = null;
        }
    };

    /**
     * Each run of this runnable flips the elapsed-time view between visible and invisible.
     * BlinkController decides when it runs, and startBlink and stopBlink start and stop it.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                // Visibility is set from the old flag before the flag is flipped, so successive
                // runs alternate between visible and invisible.
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. Each run copies the position to the seek bar
     * and the elapsed-time label, then reposts itself only if the service is still playing. A
     * pause or stop ends the chain, as does onStop setting seekBar to null.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    final int currentTime = audioService.getCurrentPosition();
                    // A position of -1 means the service has none yet; the label then shows 0:00.
                    if (currentTime != -1)
                    {
                        seekBar.setProgress(currentTime);
                        setCurrentTime(TimeFormatter.format(currentTime));
                    }
                    else
                    {
                        seekBar.setProgress(currentTime);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        // Call this method again in 1000ms
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // Handles the transport and mode button clicks
    @Override // View.OnClickListener
    public void onClick(View view)
    {
        // A null view is ignored; otherwise the view id picks the action.
        if (view == null)
        {
            return;
        }

        int viewId = view.getId();
        if (viewId == com.mivorio.dev614087.app989456.R.id.play)
        {
            // Start audio
            if (audioService != null)
            {
                // Play first re-sends the activity's list to the service, so a list the service
                // was not playing becomes current. It then starts at the list's current index, or
                // at 0 when there is no list.
                audioService.setPlaylist(playlist);
                audioService.playMode = 0;
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev614087.app989456.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev614087.app989456.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == com.mivorio.dev614087.app989456.R.id.pause)
        {
            // Pause audio
            if (audioService != null)
            {
                final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == com.mivorio.dev614087.app989456.R.id.stop)
        {
            // Stop audio
            if (audioService != null)
            {
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == com.mivorio.dev614087.app989456.R.id.prev)
        {
            // Previous track
            if (isServiceOnThisPlaylist())
            {
                // When the service is on this playlist, the move is left to the service. Otherwise
                // only the selection in the activity's list moves and the rows are redrawn. With
                // no list at all, the user gets an error toast.
                final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                // Select previous track
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                int message = com.mivorio.dev614087.app989456.R.string.error_no_playlist;
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == com.mivorio.dev614087.app989456.R.id.next)
        {
            // Next track
            if (isServiceOnThisPlaylist())
            {
                // Same split as for previous: the service advances its own list, otherwise the
                // local list advances in MANUAL mode and only the rows are redrawn, without
                // starting playback.
                final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                // Select next track
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                int message = com.mivorio.dev614087.app989456.R.string.error_no_playlist;
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == com.mivorio.dev614087.app989456.R.id.indicator_shuffle)
        {
            // Any mode other than SEQUENTIAL counts as on, so a click from SHUFFLE, or from any
            // other mode, switches back to SEQUENTIAL.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                String message = getString(com.mivorio.dev614087.app989456.R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
            }
            else
            {
                String message = getString(com.mivorio.dev614087.app989456.R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
            }
        }
        else if (viewId == com.mivorio.dev614087.app989456.R.id.indicator_repeat)
        {
            String message;
            // Each click moves one step around OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
            // with a toast naming the new mode.
            final Playlist.RepeatMode mode = getRepeatMode();
            switch (mode)
            {
                case OFF: // Set to repeat current song
                    message = getString(com.mivorio.dev614087.app989456.R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                    break;
                case ONE_TRACK: // Set to repeat all songs
                    message = getString(com.mivorio.dev614087.app989456.R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                    break;
                case ALL_TRACKS: // Turn repeat off
                    message = getString(com.mivorio.dev614087.app989456.R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, message);
                default:
                    break;
            }
        }
    }

    @Override // AudioListAdapter.OnTrackClickListener
    public final void onTrackClick(int position)
    {
        // A negative position, such as -1, is ignored; any other position is played through
        // playTrack.
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Every entry carries the row position as its item id
     * and an action code as its group id (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share, 11
     * download and play, 12 download, 13 cancel download, 15 stream, 16 pause, 17 stop, 18 from
     * beginning, 19 delete), which onContextItemSelected decodes.
     */
    @Override // AudioListAdapter.OnTrackContextMenuListener
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        // Without a list, or for a position outside it, nothing is added and the menu stays empty.
        if (playlist == null)
        {
            return;
        }
        if (!playlist.isValidIndex(position))
        {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            // The info entry is only offered when an item exists at the position.
            int groupId = 6;
            menu.add(groupId, position, 0, com.mivorio.dev614087.app989456.R.string.audio_context_menu_track_info);
        }
        else
        {
            // With no item, the header falls back to a generic title, and the ringtone,
            // notification, alarm and share entries below are still added.
            menu.setHeaderTitle(com.mivorio.dev614087.app989456.R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed)
        {
            // Items in the 'ringtone' group will only be shown if we have access to the phone.
            if (hasPhone())
            {
                int groupId = 1;
                menu.add(groupId, position, 0, com.mivorio.dev614087.app989456.R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationAllowed)
        {
            int groupId = 2;
            menu.add(groupId, position, 0, com.mivorio.dev614087.app989456.R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed)
        {
            int groupId = 3;
            menu.add(groupId, position, 0, com.mivorio.dev614087.app989456.R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed)
        {
            int groupId = 4;
            menu.add(groupId, position, 0, com.mivorio.dev614087.app989456.R.string.audio_context_menu_share);
        }
        // The cache and player entries (groups 11 to 19), each where its handler would act.
        if (item != null && item.isRemote())
        {
            if (!item.type.isLiveStream())
            {
                menu.add(11, position, 0, com.mivorio.dev614087.app989456.R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, com.mivorio.dev614087.app989456.R.string.audio_context_menu_download);
            }
            menu.add(15, position, 0, com.mivorio.dev614087.app989456.R.string.audio_context_menu_stream);
        }
        // The cancel entry appears only for items the cache service reports as QUEUED or
        // DOWNLOADING; without a bound cache service, the status counts as NONE.
        CacheItem.Status cacheStatus = cacheService != null ? cacheService.getItem(playlist.getItemUri(position)).status : CacheItem.Status.NONE;
        if (cacheStatus == CacheItem.Status.QUEUED || cacheStatus == CacheItem.Status.DOWNLOADING)
        {
            menu.add(13, position, 0, com.mivorio.dev614087.app989456.R.string.audio_context_menu_cancel_download);
        }
        // The row is current when the service is on this same playlist and the row is its current
        // index; only then are pause and stop offered.
        boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
        if (current)
        {
            menu.add(16, position, 0, com.mivorio.dev614087.app989456.R.string.audio_context_menu_pause);
            menu.add(17, position, 0, com.mivorio.dev614087.app989456.R.string.audio_context_menu_stop);
        }
        // Because && binds tighter than ||, the from-beginning entry appears for the current row,
        // or for any row while both services are bound.
        if (current || audioService != null && cacheService != null)
        {
            menu.add(18, position, 0, com.mivorio.dev614087.app989456.R.string.audio_context_menu_from_beginning);
        }
        // Delete is offered only when the cache service reports a cached file for the row's URI.
        if (cacheService != null && cacheService.isFileCached(playlist.getItemUri(position)))
        {
            menu.add(19, position, 0, com.mivorio.dev614087.app989456.R.string.audio_context_menu_delete);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Screen title sent along with analytics; the type reported below is the fixed text Audio.
        return getString(com.mivorio.dev614087.app989456.R.string.Audio547816_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override // MivorioActivity
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent class names come from the activity_000_classes array resource.
        return getResources().getStringArray(com.mivorio.dev614087.app989456.R.array.activity_000_classes);
    }

    @Override // MivorioActivity
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override // MivorioActivity
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override // MivorioActivity
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Return point from the system write-settings screen opened by requestWriteSettings. If the
     * permission is now granted, the pending ringtone, notification or alarm request is retried
     * through setSoundWithPermission; otherwise it is dropped. Every result is still passed on to
     * the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQ_SETTING_WRITE:
                if (canWriteSettings())
                {
                    // Retry if we have a pending request
                    if (pendingType != -1 && pendingIndex != -1)
                    {
                        setSoundWithPermission(pendingType, pendingIndex);
                    }
                }
                else
                {
                    // Cancel the request
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Decodes entries built by onCreateTrackContextMenu: the item id is the row position and the
     * group id is the action. For example, choosing Download on row 4 arrives as group 12 with id
     * 4. An id of -1 and unknown groups go to the base class, and every handled group returns true
     * even when its preconditions fail.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) // MivorioActivity
    {
        Intent intent = null;
        int message;
        int position = item.getItemId();
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }
        int groupId;
        groupId = item.getGroupId();
        switch (groupId)
        {
            // System sounds first need permission to modify system settings. Without it, the user
            // is sent to the settings screen, and onActivityResult resumes the same request on
            // return. With it, setSoundWithPermission goes on to the storage permission.
            case  1: // Ringtone
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(REQUEST_RINGTONE_PERMISSIONS, position);
                    } else
                    {
                        requestWriteSettings(REQUEST_RINGTONE_PERMISSIONS, position);
                    }
                }
                return true;
            case  2: // Notification
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(REQUEST_NOTIFICATION_PERMISSIONS, position);
                    }
                    else
                    {
                        requestWriteSettings(REQUEST_NOTIFICATION_PERMISSIONS, position);
                    }
                }
                return true;
            case  3: // Alarm
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(REQUEST_ALARM_PERMISSIONS, position);
                    } else
                    {
                        requestWriteSettings(REQUEST_ALARM_PERMISSIONS, position);
                    }
                }
                return true;
            // Shares text for the chosen row built by describeItem, falling back to a listening_to
            // text naming the app when that comes out empty. A missing list or item shows an error
            // toast, and nothing is sent.
            case  4: // Share
                if (shareAllowed)
                {
                    String listeningTo = "";
                    if (playlist != null)
                    {
                        AudioItem currentItem = playlist.getItem(position);
                        if (currentItem != null)
                        {
                            listeningTo = describeItem(currentItem);
                            if (listeningTo.length() == 0)
                            {
                                listeningTo = getString(com.mivorio.dev614087.app989456.R.string.listening_to, com.mivorio.dev614087.app989456.AppInfo.getAppName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        }
                        else
                        {
                            message = com.mivorio.dev614087.app989456.R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        message = com.mivorio.dev614087.app989456.R.string.error_no_playlist;
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                return true;
            // Records the item and opens the progress dialog; onPrepareDialog for id 3 then starts
            // the metadata fetch for infoItem.
            case  6: // Track info
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) // There is a valid item at this index
                    {
                        infoItem = item2;
                        showDialog(3);
                    }
                }
                return true;
            // Download and play builds a PLAY intent for AudioService. It carries the position,
            // player type 0, the playlist id, the playlist manager's action prefix, the title, and
            // a PendingIntent that reloads the saved playlist file. That PLAY intent is wrapped in
            // its own PendingIntent and handed to the cache service, directly when bound or
            // through a DOWNLOAD intent with AUTOPLAY true.
            case  11: // Play in background using cache file
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null && item2.isRemote() && !item2.type.isLiveStream())
                    {
                        // Request codes come from IdGenerator.next(). Two PendingIntents whose
                        // intents differ only in extras count as the same one when their codes
                        // also match, and with flags 0 the existing one would be reused with its
                        // old extras.
                        int playRequestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String itemTitle = item2.title;

                        Intent autoPlayIntent = new Intent("com.mivorio.dev614087.app989456.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.mivorio.dev614087.app989456.extra.TRACK_INDEX", position);
                        autoPlayIntent.putExtra("com.mivorio.dev614087.app989456.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            autoPlayIntent.putExtra("com.mivorio.dev614087.app989456.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        autoPlayIntent.putExtra("com.mivorio.dev614087.app989456.extra.PLAYLIST_MANAGER_PREFIX", Audio547816_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty())
                        {
                            autoPlayIntent.putExtra("com.mivorio.dev614087.app989456.extra.TITLE", itemTitle);
                        }
                        intent = Audio547816_PlaylistManager.createLoadIntent(this, "Audio547816_playlist.json");
                        int loadRequestCode = IdGenerator.next();
                        PendingIntent pi = PendingIntent.getService(this, loadRequestCode, intent, 0);
                        autoPlayIntent.putExtra("com.mivorio.dev614087.app989456.extra.PLAYLIST_LOAD_INTENT", pi);
                        pi = PendingIntent.getService(this, playRequestCode, autoPlayIntent, 0);
                        if (pi != null)
                        {
                            // Launch caching service to do the work
                            String uri = item2.uri;
                            if (cacheService != null)
                            {
                                cacheService.download(uri, false, true, pi);
                            }
                            else
                            {
                                intent = new Intent("com.mivorio.dev614087.app989456.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev614087.app989456.extra.FROM_URI", uri);
                                intent.putExtra("com.mivorio.dev614087.app989456.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev614087.app989456.extra.AUTOPLAY_INTENT", pi);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            message = com.mivorio.dev614087.app989456.R.string.error_unable_to_start_audio_service;
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            // Queue only: a bound cache service downloads directly, otherwise AudioCacheService is
            // started with AUTOPLAY false. Live streams and items that are not remote are skipped.
            case  12: // Add to download queue
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null && item2.isRemote() && !item2.type.isLiveStream())
                    {
                        // Launch caching service to do the work
                        String path = item2.uri;
                        if (cacheService != null)
                        {
                            cacheService.downloadItem(path);
                            return true;
                        }
                        intent = new Intent("com.mivorio.dev614087.app989456.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev614087.app989456.extra.FROM_URI", path);
                        intent.putExtra("com.mivorio.dev614087.app989456.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            // Cancelling needs the bound cache service; without it, the choice does nothing.
            case  13: // Cancel a download
                if (playlist != null && cacheService != null)
                {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null)
                    {
                        cacheService.cancelDownload(item2.uri);
                    }
                }
                return true;
            // Groups 14 and 15 both play the row through playTrack, the same path as a row click.
            case  14:
            case  15: // Stream
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // The menu may have been built while another track was current, so the service's
            // playlist and current index are checked again before pausing or stopping. playMode 0
            // and autoplay off are set before each intent is sent.
            case  16: // Pause the selected track
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.playMode = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case  17: // Stop the selected track
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.playMode = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            // From beginning: for the service's current track, the player seeks to 0 and the
            // cached progress is reset. For any other row, only the cache service's stored
            // progress is reset. The list is redrawn only when one of these happened.
            case  18: // Set the selected track to beginning
                if (audioService != null && playlist != null)
                {
                    boolean rewound = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.playMode = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.getItemUri(position), 0);
                        }
                        rewound = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setItemProgress(playlist.getItemUri(position), 0);
                        rewound = true;
                    }
                    if (rewound)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the row's cached copy, through the bound cache service, or through a DELETE
            // intent when it is not bound.
            case  19: // Delete the selected track
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null)
                    {
                        String uri = item2.uri;
                        if (cacheService == null)
                        {
                            intent = new Intent("com.mivorio.dev614087.app989456.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev614087.app989456.extra.FROM_URI", uri);
                            startService(intent);
                        }
                        else
                        {
                            cacheService.deleteItem(uri);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Builds the screen in this order: controls and their listeners, the list, restored state, the
     * autoplay request, then the playlist source, volume stream, ad, display rotation and theme
     * colors. The playlist is built in place when it is not expandable and loaded through the
     * manager when it is. It is left to the manager when the manager is already loading or
     * expanding it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        boolean showingInfo;

        // Set up our local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.mivorio.dev614087.app989456.R.string.Audio547816_activity_title);

        // Inflate the music controls
        ViewStub viewStub = findViewById(com.mivorio.dev614087.app989456.R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(com.mivorio.dev614087.app989456.R.layout.music_controls);
            // With NO_ID, the inflated controls keep whatever id their own layout gives them
            // instead of taking one from the stub.
            viewStub.setInflatedId(View.NO_ID);
            View controls = viewStub.inflate();
            // If inflation yields nothing, the stub itself is hidden so it takes no space.
            if (controls == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Set up play button
        if (playButton == null)
        {
            playButton = findViewById(com.mivorio.dev614087.app989456.R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        // Set up pause button
        if (pauseButton == null)
        {
            pauseButton = findViewById(com.mivorio.dev614087.app989456.R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        // Set up transport prev button
        ImageButton imageButton = findViewById(com.mivorio.dev614087.app989456.R.id.prev);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }
        // Set up transport next button
        imageButton = findViewById(com.mivorio.dev614087.app989456.R.id.next);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }
        // Set up shuffle indicator button
        imageButton = findViewById(com.mivorio.dev614087.app989456.R.id.indicator_shuffle);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }
        // Set up repeat indicator button
        imageButton = findViewById(com.mivorio.dev614087.app989456.R.id.indicator_repeat);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }
        // Set up list view
        recyclerView = findViewById(com.mivorio.dev614087.app989456.R.id.recycler);
        // Declares that adapter changes do not change the RecyclerView's own size, so it can skip
        // measuring itself again when the data changes.
        recyclerView.setHasFixedSize(true);
        // Set the layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1)
        {
            appNameResId = com.mivorio.dev614087.app989456.AppInfo.getAppNameResId(this);
        }
        // Restores the dialog and refresh state saved by onSaveInstanceState, so the keys must
        // match those written there. A restored infoItem means a fetch was interrupted, which
        // counts as info showing for the load below.
        if (savedInstanceState != null)
        {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            infoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (infoItem != null)
            {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // The last title is shown again before the service reconnects.
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            showingInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // See if we should autoplay a track
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        playFirstWhenReady = false;
        if (!Audio547816_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev614087.app989456.R.array.Audio547816_track_types, com.mivorio.dev614087.app989456.R.array.Audio547816_track_files);
            // An expandable list keeps the refresh entry, and the manager loads the saved file.
            // The max age passed is 1 × 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, unless track
            // info was showing or being fetched, in which case it is 0.
            if (playlistExpandable)
            {
                // Set the needRefresh flag so the refresh button is displayed
                needRefresh = true;
                // Start loading it asynchronously
                loadPlaylist(!showingTrackInfo && !showingInfo ? 1L * 24L * 60L * 60L * 1000L : 0L);
            }
            else
            {
                // Expand the playlist directly
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // A list that cannot be expanded is built right away from the four resource
                // arrays, with the stored shuffle and repeat modes and this class as owner, and
                // shown at once.
                expander.path = "Audio547816/playlist_3";
                Playlist.PlaylistExpander resourceExpander = expander.addResources(this, com.mivorio.dev614087.app989456.R.array.Audio547816_track_files, com.mivorio.dev614087.app989456.R.array.Audio547816_track_titles, com.mivorio.dev614087.app989456.R.array.Audio547816_track_descriptions, com.mivorio.dev614087.app989456.R.array.Audio547816_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        }
        else
        {
            // The manager is already busy with this list. A fresh start recomputes the expandable
            // flag, which also keeps the refresh entry, while a restored start keeps the saved
            // flags.
            if (savedInstanceState == null)
            {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev614087.app989456.R.array.Audio547816_track_types, com.mivorio.dev614087.app989456.R.array.Audio547816_track_files);
            }

            if (Audio547816_PlaylistManager.isExpanding(this))
            {
                // Progress is requested now; with no menu yet, it is only marked pending and shown
                // later by onCreateOptionsMenu.
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, findViewById(com.mivorio.dev614087.app989456.R.id.contentAdLayout), AdConfig.AdSize.DEFAULT);

        // Track display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            // The display rotation is recorded once here.
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the active color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: id 2 shows the gathered track info, and id 3 is an indeterminate progress
     * dialog shown while the info is fetched. Both are prepared in onPrepareDialog each time they
     * are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2: // Track info
                // The view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll.
                trackInfoView = LayoutInflater.from(this).inflate(com.mivorio.dev614087.app989456.R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(com.mivorio.dev614087.app989456.R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
            case 3: // Get track info
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(com.mivorio.dev614087.app989456.R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops the fetch, forgets the item and
                        // removes the dialog so it is built fresh next time. When no task is
                        // running, nothing is done.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            infoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return pd;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share entry is pinned with its icon or removed, and the refresh entry is kept only when
     * needRefresh is set. A progress request made before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.mivorio.dev614087.app989456.R.menu.audio_list_options_menu, menu);
        if (showShareAction)
        {
            // Set share item as an action
            MenuItem shareItem = menu.findItem(com.mivorio.dev614087.app989456.R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    // Set the icon
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.mivorio.dev614087.app989456.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(com.mivorio.dev614087.app989456.R.id.share);
        }
        if (needRefresh)
        {
            refreshItem = menu.findItem(com.mivorio.dev614087.app989456.R.id.refresh);
            if (progressPending)
            {
                startRefreshProgress();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(com.mivorio.dev614087.app989456.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // A delayed ad load repeats onCreate's ad request into the same layout.
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, findViewById(com.mivorio.dev614087.app989456.R.id.contentAdLayout), AdConfig.AdSize.DEFAULT);
    }

    @Override
    public void onDestroy()
    {
        // Stops a running metadata fetch and drops the service reference; unbinding has already
        // happened in onStop.
        cancelInfoTask();
        infoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // handled is set for the actions that acted, and items not marked handled reach the base
        // class.
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                // No track lookup happens for this entry; it only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt, so refreshList can
                // restore it.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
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
            case R.id.share:
                // Get currently playing item
                String listeningTo = "";
                // Prefers what the service is playing: its now-playing text unless it is empty or
                // the no_track placeholder, followed by the stream's URI for stream items. Without
                // a prepared service, the list's current item is described instead. An empty
                // result falls back to a listening_to text naming the app.
                if (audioService != null && audioService.isPrepared())
                {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0)
                    {
                        if (!trackName.equals(getString(com.mivorio.dev614087.app989456.R.string.no_track)))
                        {
                            listeningTo = getString(com.mivorio.dev614087.app989456.R.string.listening_to, trackName);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        if (currentItem.isStream())
                        {
                            if (listeningTo.length() > 0)
                            {
                                listeningTo += " ";
                            }
                            listeningTo += currentItem.uri;
                        }
                    }
                }
                else if (playlist != null)
                {
                    int index = playlist.getCurrentIndex();
                    if (index != -1)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        listeningTo = describeItem(currentItem);
                    }
                }
                if (listeningTo.length() == 0)
                {
                    listeningTo = getString(com.mivorio.dev614087.app989456.R.string.listening_to, com.mivorio.dev614087.app989456.AppInfo.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent2);
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saves the first fully visible row and the player state each time the screen leaves the
        // foreground.
        saveScrollPosition();

        retainedOnConfigChange = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Id 2 fills the info view from the trackInfo fields; id 3 starts the fetch for infoItem.
        super.onPrepareDialog(id, dialog);

        if (id == 2) // Track info dialog
        {
            // Every section below follows one pattern: heading, divider line and text are shown
            // when the value is non-empty, and all three are gone otherwise. The title instead
            // falls back to track_has_no_title.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView = trackInfoView.findViewById(com.mivorio.dev614087.app989456.R.id.title_text);
                if (textView != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        textView.setText(trackInfoTitle);
                    } else
                    {
                        textView.setText(com.mivorio.dev614087.app989456.R.string.track_has_no_title);
                    }
                }
                View heading = trackInfoView.findViewById(com.mivorio.dev614087.app989456.R.id.artist_heading);
                View line = trackInfoView.findViewById(com.mivorio.dev614087.app989456.R.id.artist_line);
                textView = trackInfoView.findViewById(com.mivorio.dev614087.app989456.R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(com.mivorio.dev614087.app989456.R.id.album_heading);
                line = trackInfoView.findViewById(com.mivorio.dev614087.app989456.R.id.album_line);
                textView = trackInfoView.findViewById(com.mivorio.dev614087.app989456.R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(com.mivorio.dev614087.app989456.R.id.year_heading);
                line = trackInfoView.findViewById(com.mivorio.dev614087.app989456.R.id.year_line);
                textView = trackInfoView.findViewById(com.mivorio.dev614087.app989456.R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(com.mivorio.dev614087.app989456.R.id.shoutcast_heading);
                line = trackInfoView.findViewById(com.mivorio.dev614087.app989456.R.id.shoutcast_line);
                textView = trackInfoView.findViewById(com.mivorio.dev614087.app989456.R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(com.mivorio.dev614087.app989456.R.id.description_heading);
                line = trackInfoView.findViewById(com.mivorio.dev614087.app989456.R.id.description_line);
                textView = trackInfoView.findViewById(com.mivorio.dev614087.app989456.R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(com.mivorio.dev614087.app989456.R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the new description has been
                            // laid out, when the content has a height to scroll within.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
            return;
        }

        // Track info gathering dialog
        if (id == 3)
        {
            // For dialog 3 the fetch depends on the item. Live streams fetch stream metadata,
            // assets open a descriptor from the assets folder, and everything else fetches by URL.
            // Non-stream items show their own title and description with the tags read.
            final AudioItem info = infoItem;
            if (info != null)
            {
                // A stream whose URI equals lastBadHtml is not fetched again; the dialog is shown
                // at once with empty metadata.
                if (info.type.isLiveStream())
                {
                    if (differsFromLastBad(info.uri))
                    {
                        infoItem = info;
                        // Each fetch reports through a listener built for this item, and the task
                        // is stored in infoTask so it can be cancelled.
                        MetadataTask.Listener listener = new Audio547816$16(this, info);
                        StreamMetadataTask newMetadataTask = new StreamMetadataTask(listener);
                        infoTask = newMetadataTask;
                        newMetadataTask.execute(new String[]{info.uri});
                        return;
                    }
                    showTrackInfo(info, StreamMetadata.empty());
                    return;
                }
                infoItem = info;
                MetadataTask.Listener listener = new Audio547816$17(this, info);
                if (info.isAsset())
                {
                    AssetMetadataTask newMetadataTask = new AssetMetadataTask(listener);
                    infoTask = newMetadataTask;
                    try
                    {
                        String assetPath = info.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // A non-empty playlist folder is prefixed to the asset path. For a folder
                        // music and a URI a.mp3, the descriptor is opened for music/a.mp3.
                        String fullFileName = folder != null && !"".equals(folder) ? folder + "/" + assetPath : assetPath;
                        newMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullFileName)});
                        return;
                    }
                    catch (IOException e1)
                    {
                        // If the asset cannot be opened, the request is cleared, and a runnable
                        // for this item is posted instead of running a task.
                        e1.printStackTrace();
                        infoTask = null;
                        infoItem = null;
                        if (handler != null)
                        {
                            handler.post(new Audio547816$18(this, info));
                        }
                        return;
                    }
                }
                UrlMetadataTask newMetadataTask = new UrlMetadataTask(listener);
                infoTask = newMetadataTask;
                newMetadataTask.execute(new String[]{info.uri});
                return;
            }
            // With no item to fetch, a runnable is posted to the handler instead.
            if (handler != null)
            {
                handler.post(new Audio547816$19(this));
            }
        }
    }

    /**
     * Checks the radio entry for the current modes: shuffle is on unless the mode is SEQUENTIAL,
     * and repeat is off unless the mode is ONE_TRACK or ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Select the current mode
        MenuItem modeMenuItem = menu.findItem(com.mivorio.dev614087.app989456.R.id.shuffle_mode);
        if (modeMenuItem != null)
        {
            SubMenu submenu = modeMenuItem.getSubMenu();
            if (submenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                int itemId = com.mivorio.dev614087.app989456.R.id.shuffle_mode_on;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    itemId = com.mivorio.dev614087.app989456.R.id.shuffle_mode_off;
                }
                MenuItem radioButton = submenu.findItem(itemId);
                if (radioButton != null)
                {
                    radioButton.setChecked(true);
                }
            }
        }
        modeMenuItem = menu.findItem(com.mivorio.dev614087.app989456.R.id.repeat_mode);
        if (modeMenuItem != null)
        {
            SubMenu submenu = modeMenuItem.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = com.mivorio.dev614087.app989456.R.id.repeat_mode_off;
                switch (mode)
                {
                    case ONE_TRACK:
                        itemId = com.mivorio.dev614087.app989456.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = com.mivorio.dev614087.app989456.R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem radioButton = submenu.findItem(itemId);
                if (radioButton != null)
                {
                    radioButton.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // Handle the results from permission requests
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is the pendingType value from setSoundWithPermission. Only the first
        // grant result is read, because a single permission is requested. A grant applies the
        // sound to pendingIndex, and a denial does nothing.
        switch (requestCode)
        {
            case REQUEST_RINGTONE_PERMISSIONS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSystemSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_PERMISSIONS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSystemSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_PERMISSIONS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSystemSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Clear the request regardless of what happens
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        // Only expandable lists react on return to the screen, which also resumes ads. A list the
        // manager reports as EXPANDED is expanded again, and a SAVED one is loaded with a one-day
        // max age of 86,400,000 ms.
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.resumeAds();
            PlaylistStatus status = Audio547816_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                // Have it reloaded within a day, asynchronously
                loadPlaylist(1L * 24L * 60L * 60L * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // mark again.
        retainedOnConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Writes the keys that onCreate reads back. The dialog scroll offset is taken from the
        // live view only while the info dialog shows; otherwise that key is left out and onCreate
        // falls back to 0.
        super.onSaveInstanceState(outState);
        // Save the activity's state
        if (infoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", infoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(com.mivorio.dev614087.app989456.R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("NeedRefreshAction", needRefresh);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        // Binds AudioService with a START intent and binds AudioCacheService, then registers the
        // four receivers with the local broadcast manager and refreshes the controls. Each step is
        // skipped when its flag or field shows it is already done.
        super.onStart();
        // Determine what kind of player we're running
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            // Bind the audio service
            final Intent intent = new Intent("com.mivorio.dev614087.app989456.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev614087.app989456.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running, and audioConnection
            // receives it when ready.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            bindService(new Intent("com.mivorio.dev614087.app989456.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null)
        {
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, AudioCacheService.screenFilter());
        }
        // Create the audio service receiver
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app989456.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev614087.app989456.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev614087.app989456.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev614087.app989456.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev614087.app989456.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        // Create the set ringtone service receiver
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app989456.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev614087.app989456.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Create the playlist manager receiver
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app989456.Audio547816.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev614087.app989456.Audio547816.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev614087.app989456.Audio547816.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev614087.app989456.Audio547816.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev614087.app989456.Audio547816.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    @Override
    public void onStop()
    {
        // Undoes onStart. It saves an expandable playlist if the manager is not already saving or
        // expanding it, cancels the sync task, unbinds the bound or requested services,
        // unregisters the receivers and stops the refresh progress.
        super.onStop();

        if (playlistExpandable && !Audio547816_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistFile();
        }

        // Cancel the cache synchronization task
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbind the service, also when its connection is still pending
        if (serviceBound || bindRequested)
        {
            // Both flags are cleared so the next onStart binds afresh.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (cacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Unregister the audio service receiver
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        // Unregister the set ringtone service receiver
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        // Unregister the playlist manager receiver
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping these views ends progressUpdater's reposting, since it only runs while seekBar
        // is set, and forces a fresh lookup later.
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int immersiveColor)
    {
        // -1 means no swatch color, which leaves the controls background unchanged. The immersive
        // color is passed on as the active tint, where -1 again means the toolbar theme is used.
        if (color != -1)
        {
            toolbarColor = color;
            LinearLayout musicControls = findViewById(com.mivorio.dev614087.app989456.R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(immersiveColor);
    }

    @Override // MivorioActivity
    protected void onUserLeaveHint()
    {
    }

    @Override // MivorioActivity
    protected void setContentView()
    {
        // Layout used for this screen.
        setContentView(com.mivorio.dev614087.app989456.R.layout.audio_main);
    }

    /**
     * Builds share text for one item. With a title and any tag, the title is followed by the
     * present tags in parentheses, in the order track, song title, artist. Title Song with track
     * 3, song title Blue and artist X gives Song (3, Blue, X), and artist alone gives Song (X).
     * Without tags the title stands alone, and streams add a space and their URI. An item without
     * a title is described by its URI. The result is wrapped in listening_to.
     */
    private String describeItem(AudioItem item)
    {
        String descr = "";
        if (item != null)
        {
            String name = item.title;
            if (name != null && name.length() > 0)
            {
                // Item is a track in a playlist, show extra details if available
                String id3Track = item.trackNumber;
                String id3Title = item.songTitle;
                String id3Artist = item.artist;
                boolean hasTrack = id3Track != null && id3Track.length() > 0;
                boolean hasTitle = id3Title != null && id3Title.length() > 0;
                boolean hasArtist = id3Artist != null && id3Artist.length() > 0;
                if (hasTrack || hasTitle || hasArtist)
                {
                    descr = name + " (";
                    if (hasTrack)
                    {
                        descr = descr + id3Track;
                        if (hasTitle)
                        {
                            descr = descr + ", " + id3Title;
                        }
                        if (hasArtist)
                        {
                            descr = descr + ", " + id3Artist;
                        }
                    }
                    else if (hasTitle)
                    {
                        descr = descr + id3Title;
                        if (hasArtist)
                        {
                            descr = descr + ", " + id3Artist;
                        }
                    }
                    else if (hasArtist)
                    {
                        descr = descr + id3Artist;
                    }
                    descr = descr + ")";
                } else
                {
                    descr = name;
                }
                // Streams also share their address
                if (item.isStream())
                {
                    if (descr.length() > 0)
                    {
                        descr += " ";
                    }
                    descr += item.uri;
                }
            }
            else
            {
                // Only have stream path, we list that, though it may not be very friendly
                String path = item.uri;
                if (path != null)
                {
                    if (path.length() > 0)
                    {
                        descr = item.uri;
                    }
                }
            }
        }
        return getString(R.string.listening_to, descr);
    }

    // Arrange to set a system sound after we confirm we have permission to write to storage
    private void setSoundWithPermission(int type, int position)
    {
        // Records the request in pendingType and pendingIndex first. When storage permission is
        // missing, the method returns with them still set, after either a rationale dialog or a
        // direct request with the type as request code, and onRequestPermissionsResult finishes
        // the job. With permission, the sound is set now and the request is cleared.
        pendingType = type;
        pendingIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Do request the permission
                                ActivityCompat.requestPermissions(Audio547816.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel the request
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancel the request
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
                return;
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
                return;
            }
        }
        else
        {
            // Can do it now
            switch (type)
            {
                case REQUEST_RINGTONE_PERMISSIONS:
                    setSystemSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_PERMISSIONS:
                    setSystemSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_PERMISSIONS:
                    setSystemSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    // Ask the user to allow modifying system settings
    private void requestWriteSettings(int type, int position)
    {
        // Records the pending request and asks for the write-settings permission. OK opens the
        // system screen for this package with REQ_SETTING_WRITE so that onActivityResult can
        // resume. Cancel or dismissing the dialog clears the request.
        pendingType = type;
        pendingIndex = position;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev614087.app989456"));
                        startActivityForResult(intent, REQ_SETTING_WRITE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Cancel the request
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                // Cancel the request
                pendingType = -1;
                pendingIndex = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    private void setSystemSound(int position, int type)
    {
        // Checks run in order: external storage mounted, a list, a valid item, not a live stream,
        // and for ringtones a phone. Each failure shows its own toast. When all pass,
        // SetRingtoneService receives the item, the list's folder and the RingtoneManager type and
        // does the work.
        if (isStorageMounted())
        {
            // Playlist may have been cleared in the process of asking for permissions
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // Live streams can't be used as system sounds
                        String message = getString(R.string.unable_to_set_live_stream, getTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Check for phone only if we're setting a ringtone
                    if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        int messageId = R.string.unable_to_set_ringtone_on_wifi;
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Launch ringtone service to do the work
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev614087.app989456.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev614087.app989456.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev614087.app989456.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                // Can't get an item
                int messageId = R.string.error_could_not_get_selected_item;
                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                return;
            }
            // Can't get a playlist
            int messageId = R.string.error_no_playlist;
            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
            return;
        }
        String message = getString(R.string.unable_to_set_no_external_storage, getTypeName(type));
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private void loadPlaylist(long maxAgeMillis)
    {
        // Asks the playlist manager to load the saved list file, passing the max age in
        // milliseconds. The outcome arrives as one of the manager broadcasts registered in onStart
        // and is handled by PlaylistManagerReceiver.
        Intent intent = new Intent("com.mivorio.dev614087.app989456.Audio547816.PlaylistManager.action.LOAD", null, this, Audio547816_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614087.app989456.PlaylistManager.extra.FILENAME", "Audio547816_playlist.json");
        intent.putExtra("com.mivorio.dev614087.app989456.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist()
    {
        // Asks the playlist manager to rebuild the list from the four resource arrays and save it
        // afterwards. A playlist with the same path, modes and owner, but without resources added,
        // is set as the manager's current list first. Progress shows until PlaylistManagerReceiver
        // sees the EXPANDED broadcast or an ERROR_EXPANDING status.
        Intent intent = new Intent("com.mivorio.dev614087.app989456.Audio547816.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio547816_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio547816/playlist_3";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // Set this as the current playlist in the playlist manager
        Audio547816_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev614087.app989456.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev614087.app989456.R.array.Audio547816_track_files);
        intent.putExtra("com.mivorio.dev614087.app989456.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev614087.app989456.R.array.Audio547816_track_titles);
        intent.putExtra("com.mivorio.dev614087.app989456.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev614087.app989456.R.array.Audio547816_track_descriptions);
        intent.putExtra("com.mivorio.dev614087.app989456.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev614087.app989456.R.array.Audio547816_track_types);
        intent.putExtra("com.mivorio.dev614087.app989456.PlaylistManager.extra.FILENAME", "Audio547816_playlist.json");
        intent.putExtra("com.mivorio.dev614087.app989456.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    private void refreshList()
    {
        // Shows the current playlist. The adapter is created on first use and re-pointed
        // afterwards, the saved scroll is restored and cache states are re-synced. A pending
        // autoplay request is handled once both list and service exist.
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            // Create an adapter for the list view
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio547816);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        startCacheSync();
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                // Start playing unless current track is the same and already playing
                boolean bPlaylistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on a different
                // playlist. A track already playing or paused on this list is left alone, and the
                // request is cleared in both cases.
                if (audioService.isStopped() || (audioService.isPaused() && !bPlaylistIsCurrent))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstWhenReady = false;
            } else if (playFirstWhenReady)
            {
                // Start playing unless current track is the same and already playing
                boolean bPlaylistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !bPlaylistIsCurrent))
                {
                    playTrack(0);
                }
                playFirstWhenReady = false;
            }
        }
    }

    private SharedPreferences getPrefs()
    {
        // Repeat and shuffle modes live in this named preferences file, while the list scroll and
        // player state go to the activity's own getPreferences file.
        return getSharedPreferences("com.mivorio.dev614087.app989456.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // The stored mode wins. readRepeatMode only returns null when no preferences object is
        // available, and then the list's mode, the service's mode or OFF is used, in that order.
        Playlist.RepeatMode mode = readRepeatMode();
        if (mode == null)
        {
            // If there's no preference yet, see if one of the loaded playlists had a setting
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = readShuffleMode();
        if (mode == null)
        {
            // If there's no preference yet, see if one of the loaded playlists had a setting
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode readRepeatMode()
    {
        // Returns the stored REPEAT_MODE name, or OFF when none is stored. A stored name that is
        // not a RepeatMode constant makes valueOf throw IllegalArgumentException.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(modeName);
        }
        return null;
    }

    private Playlist.ShuffleMode readShuffleMode()
    {
        // Same as readRepeatMode, with PLAYLIST_MODE as the key and SEQUENTIAL as the default.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(modeName);
        }
        return null;
    }

    private void restoreScrollPosition()
    {
        // Scrolls to the row saved as listIndex, or to row 0 when none was saved.
        int firstVisible = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            firstVisible = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(firstVisible);
            }
        }
    }

    private void saveScrollPosition()
    {
        // Stores the first completely visible row (0 when there is none) together with the list's
        // player state name and current index. commit writes synchronously before returning.
        if (layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION)
            {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);
                    // Also save the player state and current track
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void resetProgress()
    {
        // Zeroes the seek bar and shows 0:00, looking the bar up first if needed.
        if (seekBar == null)
        {
            seekBar = findViewById(com.mivorio.dev614087.app989456.R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private boolean isServiceOnThisPlaylist()
    {
        // Gate for every control that should act only when the service is working on the list
        // shown here.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener serves both buttons and tells them apart by its which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private boolean canWriteSettings()
    {
        // Below API 23 (M) there is no runtime check, so this returns true; from M on,
        // Settings.System.canWrite decides.
        boolean canSet = true;
        // Check if the application may modify system settings
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canSet = Settings.System.canWrite(this);
        }
        return canSet;
    }

    private boolean hasPhone()
    {
        // Assumes a phone when no telephony service is available; otherwise a phone type of
        // PHONE_TYPE_NONE means there is none.
        boolean hasPhone = true;
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // If there is a service, check whether the phone type is none
        if (telephonyManager != null)
        {
            hasPhone = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhone;
    }

    private void startBlink()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    private static boolean isStorageMounted()
    {
        // True only when external storage reports MEDIA_MOUNTED; read-only media do not count.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void showToast(String text)
    {
        // Null or empty text shows nothing; otherwise the single cached toast gets the new text
        // and is shown again.
        if (text == null)
        {
            return;
        }
        if (text.length() <= 0)
        {
            return;
        }
        if (toast == null)
        {
            // Create one
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null)
        {
            toast.setText(text);
            toast.show();
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // Applies a repeat mode everywhere it is kept: the service, the shown list, the icon and
        // the REPEAT_MODE preference. It then toasts the message if it is non-empty; menu choices
        // pass null and get no toast.
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null)
        {
            if (message.length() > 0)
            {
                showToast(message);
            }
        }
    }

    private void startRefreshProgress()
    {
        // Expanding the refresh entry's action view shows the progress; without the entry, the
        // request is stored in progressPending.
        boolean startPending = true;
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startPending = false;
        }
        progressPending = startPending;
    }

    private void stopRefreshProgress()
    {
        // Collapses the progress view if present and clears any pending request.
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        // Applies a shuffle mode to the shown list and to the service's list, reshuffling each
        // when the mode is SHUFFLE. It then updates the icon, the PLAYLIST_MODE preference and the
        // toast.
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        // Pass the value to the audio service's playlist
        Playlist serviceList = null;
        if (audioService != null)
        {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null)
        {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist != null)
                {
                    boolean bReshuffle = true;
                    // The service's list is reshuffled only when its order differs from the
                    // just-shuffled shown list; with no shown list, it is always reshuffled.
                    if (serviceList.hasSameOrder(playlist))
                    {
                        bReshuffle = false;
                    }
                    if (bReshuffle)
                    {
                        serviceList.shuffle();
                    }
                } else
                {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null)
        {
            if (message.length() > 0)
            {
                showToast(message);
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        // OFF uses the plain repeat icon in the inactive color, ONE_TRACK uses the repeat-one icon
        // in the active color, and ALL_TRACKS uses the plain icon in the active color.
        ImageView imageView = findViewById(com.mivorio.dev614087.app989456.R.id.indicator_repeat);
        if (imageView == null)
        {
            return;
        }
        int color;
        switch (mode)
        {
            case OFF:
                imageView.setImageDrawable(this.getResources().getDrawable(com.mivorio.dev614087.app989456.R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(this.getResources().getDrawable(com.mivorio.dev614087.app989456.R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(this.getResources().getDrawable(com.mivorio.dev614087.app989456.R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;
            default:
                imageView.setImageDrawable(this.getResources().getDrawable(com.mivorio.dev614087.app989456.R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Exactly one of play and pause is visible: pause only while playing on this playlist,
        // play in every other case.
        boolean showPause = false;
        if (playing && isServiceOnThisPlaylist())
        {
            showPause = true;
        }
        if (playButton == null)
        {
            playButton = findViewById(com.mivorio.dev614087.app989456.R.id.play);
        }
        if (playButton != null)
        {
            int visibility;
            if (showPause)
            {
                visibility = View.GONE;
            }
            else
            {
                visibility = View.VISIBLE;
            }
            playButton.setVisibility(visibility);
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(com.mivorio.dev614087.app989456.R.id.pause);
        }
        if (pauseButton != null)
        {
            int visibility;
            if (showPause)
            {
                visibility = View.VISIBLE;
            }
            else
            {
                visibility = View.GONE;
            }
            pauseButton.setVisibility(visibility);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        // SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL and any other mode
        // reset the shuffle icon and tint it inactive.
        ImageButton imageButton = findViewById(com.mivorio.dev614087.app989456.R.id.indicator_shuffle);
        if (imageButton != null)
        {
            int color;
            switch (mode)
            {
                case SEQUENTIAL:
                    color = inactiveColor;
                    imageButton.setImageDrawable(this.getResources().getDrawable(com.mivorio.dev614087.app989456.R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    color = inactiveColor;
                    imageButton.setImageDrawable(this.getResources().getDrawable(com.mivorio.dev614087.app989456.R.drawable.ic_shuffle_black_24dp));
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIcons()
    {
        // Redraws both mode indicators from the current effective modes.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private boolean differsFromLastBad(String currentHtml)
    {
        // Null input counts as not different, and a null lastBadHtml makes any non-null URI
        // different.
        if (currentHtml != null)
        {
            return !currentHtml.equals(lastBadHtml);
        }
        return false;
    }

    private boolean cachedFileExists(String fileName)
    {
        // True when the cache service is bound and maps a non-empty file name to a path that
        // exists on disk.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private void stopBlink()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private static String getEventName()
    {
        // Lower-cases the type, giving audio_event.
        String type = "Audio";
        type = type.toLowerCase();
        return type + "_event";
    }

    private String getTypeName(int type)
    {
        // Maps a RingtoneManager type to its display name for toasts. Any other value throws
        // IllegalArgumentException; its callers pass only the alarm, notification and ringtone
        // types.
        int id = 0;
        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    private void setCurrentTime(String currentTimeText)
    {
        // The text setters cache their view on first success and do nothing while the view is
        // missing.
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(com.mivorio.dev614087.app989456.R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(currentTimeText);
        }
    }

    private void setTotalTime(String totalTimeText)
    {
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(com.mivorio.dev614087.app989456.R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(totalTimeText);
        }
    }

    private void setTrackTitle(String statusText)
    {
        // statusText is stored even when no title view exists, so it can be restored and compared
        // later.
        this.statusText = statusText;
        if (titleView == null)
        {
            titleView = findViewById(com.mivorio.dev614087.app989456.R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(statusText);
        }
    }

    private void playTrack(int position)
    {
        // Makes the position current in the list. If the adapter has an item there and the service
        // exists, it hands the list to the service and starts PLAY at that index; without a
        // service, only the index changes.
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playMode = 0;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev614087.app989456.extra.TRACK_INDEX", position);
            // Start playback
            startService(intent);
            // Clearing titleView makes updatePlaybackUi rewrite the title from the service's
            // now-playing text.
            titleView = null;
            // If not yet bound, the same intent is used to bind, and onServiceConnected refreshes
            // the controls; otherwise they are refreshed now.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void updatePlaybackUi()
    {
        // Two states. With the service on this playlist, the bar is enabled and, once prepared,
        // set to the duration and position, with times, title and a one-second poll while playing.
        // Otherwise the bar is disabled and zeroed, the times show 0:00, the title shows no_track
        // and blinking stops.
        seekBar = findViewById(com.mivorio.dev614087.app989456.R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isServiceOnThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten when there is no view yet, no text, or only the
                    // no_track placeholder, so a title already shown is not replaced on each
                    // refresh.
                    if (titleView == null || statusText == null || statusText.equals(getString(com.mivorio.dev614087.app989456.R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentTime = audioService.getCurrentPosition();
                    String currentTimeText;
                    if (currentTime != -1)
                    {
                        seekBar.setProgress(currentTime);
                        currentTimeText = TimeFormatter.format(currentTime);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTime(currentTimeText);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // Only drags by the user seek, and only a service on this playlist is moved; the
                // label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isServiceOnThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(com.mivorio.dev614087.app989456.R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void savePlaylistFile()
    {
        // The manager saves whatever list is its current one, so the shown list is set as current
        // before SAVE is sent.
        Intent intent = new Intent("com.mivorio.dev614087.app989456.Audio547816.PlaylistManager.action.SAVE", null, this, Audio547816_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614087.app989456.PlaylistManager.extra.FILENAME", "Audio547816_playlist.json");
        Audio547816_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Copy the current position and player state from the service's playlist and hand the list to the service
    private void syncServicePlaylist(Playlist newList)
    {
        // When isIdentical reports that the service's list differs from the shown one, newList is
        // only handed over if it is the same playlist. Its current index is then moved to the
        // service's playing item: first the service's own index if newList holds the same item
        // there, then a search by item, then by URI. A service without a list simply receives
        // newList.
        if (audioService != null && newList != null)
        {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.initialize();
                if (!servicePlaylist.isIdentical(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newList))
                    {
                        return;
                    }
                    // Search for position of currently playing item
                    int positionIndex = servicePlaylist.getCurrentIndex();
                    if (positionIndex == -1 || !AudioItem.areSame(newList.getItem(positionIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            positionIndex = newList.indexOf(currentItem);
                            if (positionIndex == -1)
                            {
                                positionIndex = newList.indexOf(currentItem.uri);
                            }
                        }
                        else
                        {
                            positionIndex = -1;
                        }
                    }
                    if (newList.isValidIndex(positionIndex))
                    {
                        newList.setCurrentIndex(positionIndex);
                    }
                }
                // Copy the player state
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.playMode = 0;
        }
    }

    private void setTrackInfo(AudioItem item, StreamMetadata metadata)
    {
        // Real metadata appends two line separators and the song title to the item title when
        // there is a song title. The stream section lists online or offline status, current and
        // unique listeners, peak, maximum and bitrate, one per line. Without metadata, only the
        // item's title is used. Artist, album and year are always cleared, and the description
        // comes from the item.
        String shoutcast;
        if (metadata != null && metadata != StreamMetadata.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(metadata.status != 0
                            ? com.mivorio.dev614087.app989456.R.string.metadata_status_online
                            : com.mivorio.dev614087.app989456.R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(com.mivorio.dev614087.app989456.R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
                    .append(getString(com.mivorio.dev614087.app989456.R.string.metadata_peak_listeners,
                            metadata.peakListeners)).append(lineSeparator)
                    .append(getString(com.mivorio.dev614087.app989456.R.string.metadata_max_listeners,
                            metadata.maxListeners)).append(lineSeparator)
                    .append(getString(com.mivorio.dev614087.app989456.R.string.metadata_bitrate,
                            metadata.bitrate)).toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        // Called when a fetch has ended. The pending request is cleared now, and the dialog switch
        // is posted to the handler: the progress dialog is removed, the fields are filled, the
        // scroll is reset and the info dialog is shown, whose onPrepareDialog fills the view.
        clearPendingRequest();
        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    resetTrackInfoScroll();
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    // The track-info request has ended: no task or item is pending any more
    void clearPendingRequest()
    {
        infoTask = null;
        infoItem = null;
    }

    // The scroll is reset so a new description starts at the top
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    void cancelInfoTask()
    {
        // cancel(true) also interrupts the background thread if it is running; the reference is
        // then dropped.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
    }

    private void applyThemeColors(int optionalColor)
    {
        // An argument of -1 takes the active color from the toolbar theme's foreground, keeping
        // the previous one when the theme attribute is missing; any other value is used directly.
        // The inactive color starts equal to it and is then derived from the toolbar theme.
        // Transport buttons and times get the active tint, and the shuffle and repeat indicators
        // get the inactive one.
        if (optionalColor == -1)
        {
            int toolbarTheme = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                optionalColor = ThemeAttributes.getForegroundColor(ThemeAttributes.createTheme(this, toolbarTheme));
                activeColor = optionalColor;
            }
        }
        else
        {
            activeColor = optionalColor;
        }
        inactiveColor = activeColor;
        // Set inactive color from the toolbar theme
        int toolbarTheme = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            inactiveColor = ThemeAttributes.getInactiveColor(ThemeAttributes.createTheme(this, toolbarTheme), activeColor);
        }
        ImageView imageView = findViewById(com.mivorio.dev614087.app989456.R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView2 = findViewById(com.mivorio.dev614087.app989456.R.id.pause);
        if (imageView2 != null)
        {
            imageView2.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(com.mivorio.dev614087.app989456.R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        textView = findViewById(com.mivorio.dev614087.app989456.R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        ImageView imageView3 = findViewById(com.mivorio.dev614087.app989456.R.id.prev);
        if (imageView3 != null)
        {
            imageView3.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView4 = findViewById(com.mivorio.dev614087.app989456.R.id.next);
        if (imageView4 != null)
        {
            imageView4.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView imageView5 = findViewById(com.mivorio.dev614087.app989456.R.id.indicator_shuffle);
        if (imageView5 != null)
        {
            imageView5.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView6 = findViewById(com.mivorio.dev614087.app989456.R.id.indicator_repeat);
        if (imageView6 != null)
        {
            imageView6.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(com.mivorio.dev614087.app989456.R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Registered in onStart for the ringtone service's set and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev614087.app989456.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev614087.app989456.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED adopt the manager's current list,
     * keeping the modes in effect before, NOT_LOADED starts an expansion, and an ERROR carrying
     * ERROR_EXPANDING stops the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            boolean updateServicePlaylist = true;
            if ("com.mivorio.dev614087.app989456.Audio547816.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Because && binds tighter than ||, the service only receives the new list when it
                // is bound and either has no list or is on this same playlist; a service playing
                // something else keeps its list.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    updateServicePlaylist = false;
                }
                // Returned from loading the playlist
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                // Modes are read before the shown list is replaced, so the new list takes the
                // current repeat and shuffle modes rather than its own.
                Playlist currentList = Audio547816_PlaylistManager.getCurrentPlaylist();
                if (currentList != null)
                {
                    playlist = currentList;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // Save the prepared playlist
                    savePlaylistFile();
                    if (updateServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playMode = 0;
                    }
                    // The controls are refreshed, and blinking resumes for a paused service, now
                    // that the list is in place.
                    updatePlaybackUi();
                    if (audioService != null && isServiceOnThisPlaylist() && audioService.getState() == AudioService.State.Paused)
                    {
                        startBlink();
                    }
                }
                return;
            }
            if ("com.mivorio.dev614087.app989456.Audio547816.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Start expanding it from the files specified in resources
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev614087.app989456.Audio547816.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    updateServicePlaylist = false;
                }
                // Returned from expanding the list
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist currentList = Audio547816_PlaylistManager.getCurrentPlaylist();
                if (currentList != null)
                {
                    playlist = currentList;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (updateServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playMode = 0;
                    }
                }
                // Expansion is over either way, so the progress stops even when no list came back.
                stopRefreshProgress();
                return;
            }
            // An ERROR broadcast carries a PlaylistStatus name, and only ERROR_EXPANDING has an
            // effect. A name that is not a constant makes valueOf throw.
            if (!"com.mivorio.dev614087.app989456.Audio547816.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev614087.app989456.Audio547816.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Get the status and act on it
                String statusString = intent.getStringExtra("com.mivorio.dev614087.app989456.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            // Stop indicating expansion in progress
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The list follows the cache: each change redraws the rows, a loaded cache file is brought in
     * line with the files and the player, and a download's error message is shown.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if ("com.mivorio.dev614087.app989456.AudioCache.broadcast.LOADED".equals(intent.getAction()))
            {
                startCacheSync();
            }
            else if ("com.mivorio.dev614087.app989456.AudioCache.broadcast.ERROR".equals(intent.getAction()))
            {
                String message = intent.getStringExtra("com.mivorio.dev614087.app989456.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0)
                {
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                }
            }
            if (recyclerView != null && recyclerView.getAdapter() != null)
            {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    private void startCacheSync()
    {
        // A cancelled task stops at its next loop check. The new task holds this activity and
        // reads its fields from the background thread.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Follows the service's broadcasts, but only while the service is on the shown playlist;
     * otherwise every broadcast is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // If the user has switched to another playlist, ignore it
            if (!isServiceOnThisPlaylist())
            {
                return;
            }
            if ("com.mivorio.dev614087.app989456.broadcast.STATE_CHANGED".equals(action))
            {
                // The state name must be present and match an AudioService.State constant; a
                // missing name makes valueOf throw NullPointerException and an unknown one
                // IllegalArgumentException.
                final String stateName = intent.getStringExtra("com.mivorio.dev614087.app989456.extra.STATE");
                switch (AudioService.State.valueOf(stateName))
                {
                    case Preparing: // now playing something new
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped blanks the title unless it already shows no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null)
                        {
                            if (!statusText.equals(getString(com.mivorio.dev614087.app989456.R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                        }
                        break;
                    // Playing redraws the whole bar, which also restarts the one-second poll.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so their status follows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev614087.app989456.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing position counts as 0.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev614087.app989456.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                return;
            }
            if ("com.mivorio.dev614087.app989456.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev614087.app989456.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder. A text arriving while the
                // service is stopped and a real title is shown blanks the title instead.
                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = getString(com.mivorio.dev614087.app989456.R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.State.Stopped
                        && statusText != null
                        && !statusText.equals(getString(com.mivorio.dev614087.app989456.R.string.no_track)))
                {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
                return;
            }
            // Of the remaining actions, only ERROR shows anything: its message, when present,
            // replaces the title.
            if (!"com.mivorio.dev614087.app989456.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev614087.app989456.broadcast.ERROR".equals(action))
            {
                String msg = intent.getStringExtra("com.mivorio.dev614087.app989456.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    // Task for synchronizing local file cache status
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by startCacheSync before execute; every field read in the background goes through
         * it.
         */
        Audio547816 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist list = activity.playlist;
            boolean modified = false;
            if (list != null && activity.cacheService != null)
            {
                // Connectivity is sampled once for the whole pass.
                boolean networkConnected = ConnectivityHelper.isConnected();
                boolean networkCanDownload = ConnectivityHelper.canDownload();
                if (activity.audioService != null)
                {
                    // The current item is only matched when the service is on this playlist;
                    // otherwise an empty item is used.
                    boolean bPlaylistIsCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem current = bPlaylistIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String id = item.uri;
                            boolean bIsCurrent = item.isSameItem(current);
                            if (activity.cacheService.hasItem(id))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(id);
                                // A saved item stays saved only while networkConnected is true
                                // and its file exists. A DOWNLOADED item becomes saved under the
                                // same conditions, or is reset to NONE.
                                if (cacheItem.saved)
                                {
                                    if (!(networkConnected && activity.cachedFileExists(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setItemSaved(id, false);
                                        modified = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                                {
                                    if (networkConnected && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.cacheService.setItemSaved(id, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(id, CacheItem.Status.NONE);
                                    }
                                    modified = true;
                                }
                                // A queued item starts downloading when the network allows it and
                                // the item is remote and not a live stream. A row marked PLAYING
                                // or STREAMING that is not the service's current item on this list
                                // becomes STOPPED.
                                CacheItem.Status newStatus = cacheItem.status;
                                // If it's queued, see if we can start
                                if (networkCanDownload && newStatus == CacheItem.Status.QUEUED)
                                {
                                    if (item.isRemote() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.downloadItem(item.uri);
                                    }
                                }
                                else if ((newStatus == CacheItem.Status.PLAYING || newStatus == CacheItem.Status.STREAMING) &&
                                         (!bPlaylistIsCurrent || !bIsCurrent))
                                {
                                    // Fix up playlist item, if it shows 'playing' but isn't
                                    activity.cacheService.setItemStatus(id, CacheItem.Status.STOPPED);
                                    modified = true;
                                }
                            }
                            // The service's current item on this list is marked STREAMING or
                            // PLAYING while playing, PAUSED while paused, and is left as it was
                            // otherwise.
                            if (bPlaylistIsCurrent && bIsCurrent)
                            {
                                // Update current playing item, but only if playing or paused
                                CacheItem.Status newStatus;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        newStatus = CacheItem.Status.STREAMING;
                                    }
                                    else
                                    {
                                        newStatus = CacheItem.Status.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    newStatus = CacheItem.Status.PAUSED;
                                }
                                activity.cacheService.setItemStatus(id, newStatus);
                                modified = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the saved and downloaded reconciliation runs, and
                    // entries in any other state are skipped.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String id = item.uri;
                            if (activity.cacheService.hasItem(id))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(id);
                                if (cacheItem.saved)
                                {
                                    if (networkConnected && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.cacheService.setItemSaved(id, false);
                                }
                                else
                                {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (networkConnected && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.cacheService.setItemSaved(id, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(id, CacheItem.Status.NONE);
                                    }
                                }
                                modified = true;
                            }
                        }
                    }
                }
            }
            // Boxed to Boolean, because the task's result type is Object.
            return modified;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean modified = (Boolean) result;
            // onPostExecute runs on the main thread, so the adapter can be notified here. Nothing
            // happens after a cancel or when no entry changed.
            if (!isCancelled() && modified && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
