/*
 * Drives AudioService under Robolectric through the intents and calls a screen would make, and
 * checks the broadcasts it sends through LocalBroadcastManager. Each test binds the service or
 * starts it, sends commands through onStartCommand, and then moves the main looper's clock with
 * idle so that playback and track-end callbacks run. The received and states lists record the
 * broadcasts in the order they arrive. The loading tests give the service a PendingIntent load,
 * run the started playlist manager's onHandleIntent by hand, and read the ERROR broadcast that
 * follows.
 */
package com.mivorio.dev614087.app989456;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Common prefix of the service's action, extra and broadcast names; the code joins it with
     * "audio.action.", "extra." or "broadcast.".
     */
    private static final String P = "com.mivorio.dev614087.app989456.";
    private static final String REMOTE = "http://localhost/Audio547816/remote.ogg";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast the receiver hears, in arrival order; lastExtra scans the whole list, so the
     * latest match wins.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Only the STATE extras, in order, so a test can compare the whole run of transitions as one
     * string such as "[Preparing, Playing]".
     */
    private final List<String> states = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws IOException {
        Audio547816ScreenTest.playable(app, "Audio547816/playlist_3", REMOTE, 100);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Local broadcasts are delivered through the main looper, so this receiver runs only when
        // a test idles it; command does that after each intent.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
                if (intent.hasExtra(P + "extra.STATE")) {
                    states.add(intent.getStringExtra(P + "extra.STATE"));
                }
            }
        }, filter);
        // Each test gets a fresh playlist because tests change its shuffle mode and current index.
        playlist = newPlaylist();
    }

    @After
    public void tearDown() {
        // Clears the data sources and exceptions registered with ShadowMediaPlayer, so the
        // IOException that failedTrackBroadcastsError adds for REMOTE does not reach later tests.
        DataSource.reset();
    }

    private static Playlist newPlaylist() {
        // Three tracks in the folder that setUp prepared: two assets and REMOTE, all with empty
        // descriptions; ownerClassName is the activity the notification reopens.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio547816/playlist_3", "Audio");
        expander.ownerClassName = HomeActivity.class.getName();
        return expander.addTracks(new String[]{"track_1.ogg", "track_2.ogg", REMOTE}, new String[]{"Track 1", "Track 2", "Remote"},
                new String[]{"", "", ""}, new String[]{"ASSET", "ASSET", "REMOTE"}).build();
    }

    /** START binds the screen to the service, which gets the playlist. */
    private void bind() {
        Intent start = new Intent(P + "audio.action.START").putExtra(P + "extra.PLAYER_TYPE", 0);
        service = Robolectric.buildService(AudioService.class, start).create().get();
        // The service built from START is swapped for the instance its binder refers to, so tests
        // work on the object a bound screen would get.
        service = (AudioService) ((ServiceBinder) service.onBind(start)).serviceRef.get();
        // The playlist must be set before any command, because play, next and previous pick tracks
        // from it.
        service.setPlaylist(playlist);
    }

    private void command(String action, int index) {
        // Every command uses flags 0 and startId 1; idle(0) then runs what the command posted to
        // the main looper, broadcasts included, without moving the clock.
        service.onStartCommand(new Intent(action).putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
        idle(0);
    }

    private static void idle(long ms) {
        // Moves the paused main looper's clock forward by ms and runs every task that is due by
        // then; this is how playback time passes in these tests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String lastExtra(String action, String extra) {
        String value = null;
        for (Intent intent : received) {
            if ((P + "broadcast." + action).equals(intent.getAction())) {
                // String.valueOf turns an absent extra into the text "null", while no matching
                // broadcast at all leaves the result null; numbers come back as text, for example
                // "1000".
                value = String.valueOf(intent.getExtras().get(P + "extra." + extra));
            }
        }
        return value;
    }

    @Test
    public void playsTrackOfPlaylist() {
        bind();
        command(service.getPlayAction(), 1);
        // Right after PLAY only Preparing has been broadcast; Playing arrives once looper time
        // passes.
        assertEquals("[Preparing]", states.toString());
        idle(1100);
        assertEquals("[Preparing, Playing]", states.toString());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(3000, service.getDuration());
        assertEquals(1000, service.getCurrentPosition());
        assertEquals("Track 2", service.getNowPlayingText());
        assertEquals("Track 2", lastExtra("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertEquals("1000", lastExtra("POSITION_CHANGED", "SEEK_POSITION"));
    }

    @Test
    public void pausesResumesSeeksAndStops() {
        bind();
        command(service.getPlayAction(), 0);
        idle(100);
        command(service.getPauseAction(), 0);
        assertTrue(service.isPaused());
        command(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        service.seekTo(2000);
        // Lets any work that seekTo posted to the main looper run before the position is read.
        idle(0);
        assertEquals(2000, service.getCurrentPosition());
        command(service.getStopAction(), 0);
        // The second PLAY of the same index resumes the track, so no Preparing appears between
        // Paused and Playing.
        assertEquals("[Preparing, Playing, Paused, Playing, Stopped]", states.toString());
        assertNull(service.getCurrentItem());
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void nextPreviousAndTrackEndFollowModes() {
        bind();
        command(service.getPlayAction(), 0);
        // NEXT and PREVIOUS move from the current track, 0 to 1 and back, whatever TRACK_INDEX
        // they carry.
        command(service.getNextAction(), 0);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        command(service.getPreviousAction(), 0);
        assertSame(playlist.getItem(0), service.getCurrentItem());
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // 3100 ms runs past the end of the 3000 ms track, so the track-end handling fires; under
        // ONE_TRACK it replays track 0.
        idle(3100);
        assertSame(playlist.getItem(0), service.getCurrentItem());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        command(service.getPlayAction(), 2);
        // The end of the last track, index 2, wraps to track 0 under ALL_TRACKS; under OFF below,
        // the same end stops the service.
        idle(3100);
        assertSame(playlist.getItem(0), service.getCurrentItem());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        command(service.getPlayAction(), 2);
        idle(3100);
        assertTrue(service.isStopped());
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        command(service.getPlayAction(), 1);
        // The expected item comes from advancing the shuffled playlist itself from index 1;
        // setting the index back to 1 then shows that the service's NEXT follows the same shuffled
        // order.
        playlist.next(Playlist.AdvanceMode.MANUAL);
        AudioItem expected = playlist.getCurrentItem();
        playlist.setCurrentIndex(1);
        command(service.getNextAction(), 0);
        assertSame(expected, service.getCurrentItem());
    }

    /** A screen's PLAY of track 1 that has the playlist's manager load the playlist first. */
    private Intent playLoading(String managerPrefix, Intent load) {
        // Each PendingIntent gets its own request code from IdGenerator, because load intents that
        // differ only in extras count as equal for PendingIntent, and a shared code would make
        // getService return the earlier one.
        return new Intent(P + "audio.action.PLAY").putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", playlist.id)
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", managerPrefix)
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, IdGenerator.next(), load, PendingIntent.FLAG_IMMUTABLE));
    }

    @Test
    public void playLoadsPlaylistThroughItsManager() throws IOException {
        // The second load reads this saved file; missing.json is tried first, so the ERROR
        // broadcast from its failure stays in received.
        new Playlist.PlaylistLoader(playlist).save(app, "Audio547816_playlist.json");
        for (String file : new String[]{"missing.json", "Audio547816_playlist.json"}) {
            Intent play = playLoading(Audio547816_PlaylistManager.getActionPrefix(), Audio547816_PlaylistManager.createLoadIntent(app, file));
            service = Robolectric.buildService(AudioService.class, play).create().startCommand(0, 1).get();
            // Starting with PLAY makes the service start the manager with the load intent; the
            // test takes that intent and runs onHandleIntent itself, as the manager's worker
            // thread would.
            Intent started = shadowOf(app).getNextStartedService();
            Robolectric.buildService(Audio547816_PlaylistManager.class, started).create().get().onHandleIntent(started);
            // Lets the manager's result reach the service and playback start before the next
            // round.
            idle(100);
        }
        assertEquals(app.getString(R.string.audio_error_playlist_not_loaded), lastExtra("ERROR", "ERROR_MESSAGE"));
        // Only the second, existing file leads to playback, of index 1 from the PLAY intent.
        assertTrue(service.isPlaying());
        assertEquals("Track 2", service.getCurrentItem().title);
        assertEquals(playlist.id, service.getPlaylist().id);
    }

    @Test
    public void aFailedLoadIsReportedWhicheverManagerLoads() {
        service = Robolectric.buildService(AudioService.class).create().get();
        service.onStartCommand(playLoading(Audio547816_PlaylistManager.getActionPrefix(), Audio547816_PlaylistManager.createLoadIntent(app, "a.json")), 0, 1);
        service.onStartCommand(playLoading(Audio547958_PlaylistManager.getActionPrefix(), Audio547958_PlaylistManager.createLoadIntent(app, "b.json")), 0, 1);
        // The first started service, the 547816 load, is dropped unhandled; only the 547958 load
        // of b.json runs, and nothing saved that file in this test.
        shadowOf(app).getNextStartedService();
        Intent load = shadowOf(app).getNextStartedService();
        Robolectric.buildService(Audio547958_PlaylistManager.class, load).create().get().onHandleIntent(load);
        idle(0);
        // The error reaches the service even though the failing manager is not the one the first
        // PLAY named.
        assertEquals(app.getString(R.string.audio_error_playlist_not_loaded), lastExtra("ERROR", "ERROR_MESSAGE"));
    }

    @Test
    public void failedTrackBroadcastsError() {
        // Makes ShadowMediaPlayer throw this IOException when REMOTE is set as a data source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("no route"));
        bind();
        command(service.getPlayAction(), 2);
        // The message joins the track's title with the exception's message, and the failure leaves
        // the service stopped.
        assertEquals("Cannot play Remote (no route)", lastExtra("ERROR", "ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }

    @Test
    public void notificationWhilePlaying() {
        bind();
        command(service.getPlayAction(), 0);
        // While playing, the service runs in the foreground with a notification whose text is the
        // current title.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Track 1", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        // The content intent opens the ownerClassName set in newPlaylist and carries the
        // fromNotification extra.
        assertEquals(HomeActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
        command(service.getStopAction(), 0);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void managerHooksKeepPlaylistInStep() {
        bind();
        command(service.getPlayAction(), 1);
        Playlist loaded = newPlaylist();
        // These static hooks are the ones a playlist manager calls; the service adopts the loaded
        // playlist and keeps the playing index, 1, in it.
        AudioService.onPlaylistLoaded(loaded);
        idle(0);
        assertSame(loaded, service.getPlaylist());
        assertEquals(1, loaded.getCurrentIndex());
        Playlist other = new Playlist.PlaylistExpander("Audio547958/playlist_6", "Other").build();
        // A playlist from another folder is ignored, so the service keeps the loaded one and does
        // not stop.
        AudioService.onPlaylistExpanded(other);
        idle(0);
        assertSame(loaded, service.getPlaylist());
        assertFalse(service.isStopped());
    }
}
