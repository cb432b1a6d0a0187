/*
 * Drives the Audio547958 screen as a user would: it is opened from the home list, its feed is
 * expanded, its tracks are played through the bound AudioService, and its track info and cache
 * state are read. A loopback HTTP server answers from the test's fields: the feed, the live status
 * page, and ID3v1-tagged audio for every other path. setUp also registers playable tracks with a
 * 100 ms prepare delay and binds the player and cache services. Every interaction then ends in
 * run(), which drains started services on the test thread. tearDown destroys the screen and
 * services and clears the playlist manager's static current playlist, so tests don't share state.
 */
package com.mivorio.dev614087.app989456;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The second audio screen, opened from the home as a user would; its feed and tracks come from a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class Audio547958Test {
    /**
     * The remote track's URL as registered in setUp; the cache test also uses it as a cache key
     * and download source.
     */
    private static final String REMOTE = "http://localhost/Audio547958/remote.ogg";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ProxySelector proxies = ProxySelector.getDefault();
    /**
     * Intents handled for SetRingtoneService, so the sound test can count and inspect them.
     */
    private final List<Intent> started = new ArrayList<>();
    /**
     * Read on every feed request, so assigning it before a refresh changes what the next expansion
     * sees.
     */
    private String feed = "<rss><channel><title>Radio</title>" + episode("One") + episode("Two") + "</channel></rss>";
    /**
     * The live stream's status page; replacing it with text lacking the comma line makes the
     * stream's status unreadable.
     */
    private String status = "<html><body>3,1,9,100,2,128,Song</body></html>";
    /**
     * Counts status page fetches; it is written on the server's thread and read by the test
     * thread, hence volatile.
     */
    private volatile int statusReads;
    private HttpServer server;
    private AudioService service;
    private AudioCacheService cache;
    private ActivityController<Audio547958> controller;
    private Audio547958 screen;
    /**
     * The last track-info dialog trackInfo closed, kept so tests can inspect its views afterwards.
     */
    private android.support.v7.app.AlertDialog dialog;

    private static String episode(String title) {
        // The enclosure URL reuses the title, so episode "One" is fetched as /Audio547958/One.mp3
        // and answered with tagged audio.
        return "<item><title>" + title + "</title><enclosure url=\"http://localhost/Audio547958/" + title + ".mp3\"/></item>";
    }

    /** 200 bytes of audio with an ID3v1 tag at the end. */
    private static byte[] tagged() {
        // Fields of 3 + 30 + 30 + 30 + 4 + 31 characters make the 128-byte ID3v1 block: empty
        // title, artist, album, year 1999, blank comment and genre.
        String tag = String.format("TAG%-30s%-30s%-30s1999%31s", "", "Web Artist", "Web Album", "");
        byte[] body = new byte[328];
        // Copied to offset 200, the tag fills the last 128 of 328 bytes, where ID3v1 readers look.
        System.arraycopy(tag.getBytes(), 0, body, 200, 128);
        return body;
    }

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            statusReads += path.equals("/7.html") ? 1 : 0;
            // Every path other than the feed and the status page gets the tagged audio, including
            // both remote tracks and all episodes.
            byte[] body = path.endsWith("feed.xml") ? feed.getBytes() : path.equals("/7.html") ? status.getBytes() : tagged();
            // Only .ogg paths are labelled audio; episodes and the rest are served as text/html.
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".ogg") ? "audio/ogg" : "text/html");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        LoopbackProxy.routeTo(server.getAddress());
        // Prepare takes 100 ms, so the 200 ms idle() in run() is long enough for a track to become
        // ready.
        Audio547816ScreenTest.playable(app, "Audio547958/playlist_6", REMOTE, 100);
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(new Intent()));
        cache = Audio547816ScreenTest.bindCache(app);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        service.onDestroy();
        cache.onDestroy();
        server.stop(0);
        ProxySelector.setDefault(proxies);
        DataSource.reset();
        // The playlist manager keeps its current playlist in static state, which would otherwise
        // leak into the next test.
        Audio547958_PlaylistManager.setCurrentPlaylist(null);
    }

    private static void idle() {
        // 200 ms of looper time, long enough for the 100 ms prepare delay and posted callbacks.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** Runs what the screen started: its playlist manager's jobs, the player's commands, the sound setter. */
    private void run() {
        idle();
        // Services started while handling one are queued and handled in the same loop; a started
        // service that is not matched is dropped.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; idle()) {
            String name = i.getComponent().getClassName();
            if (name.equals(Audio547958_PlaylistManager.class.getName())) {
                Robolectric.buildService(Audio547958_PlaylistManager.class, i).create().get().onHandleIntent(i);
            } else if (name.equals(AudioService.class.getName())) {
                // The player is matched by component, so all its commands, including start, go to
                // the bound instance.
                service.onStartCommand(i, 0, 1);
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                Robolectric.buildService(AudioCacheLoader.class, i).create().get().onHandleIntent(i);
            } else if (name.equals(SetRingtoneService.class.getName())) {
                Robolectric.buildService(SetRingtoneService.class, i).create().get().onHandleIntent(i);
                // Recorded after it has run, so the ringtone test sees each set request that
                // completed.
                started.add(i);
            }
        }
    }

    /** Taps the screen's entry in the home list and opens the screen with the intent the home sends. */
    private void open(int autoPlayTrack) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = (ListView) home.findViewById(R.id.home_list);
        // Finds the screen by its class name in the home's class array; the row index is both
        // click position and id.
        int i = Arrays.asList(home.getResources().getStringArray(R.array.home_screen_classes)).indexOf(Audio547958.class.getName());
        list.performItemClick(null, i, i);
        Intent intent = shadowOf(home).getNextStartedActivity();
        // A negative index means the screen is opened without the auto-play extra.
        if (autoPlayTrack >= 0) {
            intent.putExtra("AutoPlayTrack", autoPlayTrack);
        }
        controller = Robolectric.buildActivity(Audio547958.class, intent).setup();
        screen = controller.get();
        run();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        run();
    }

    private void tapRow(int row) {
        list().findViewHolderForAdapterPosition(row).itemView.performClick();
        run();
    }

    /** Long-presses the row and picks the entry of its context menu with the given title. */
    private void rowMenu(int row, int title) {
        // Context menu items here are MenuItems, so titles are compared with the localised string
        // for the given resource.
        list().findViewHolderForAdapterPosition(row).itemView.performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (screen.getString(title).equals(((MenuItem) items.getItem(i)).getTitle().toString())) {
                // Every entry with that title is clicked; none matching leaves the menu open with
                // nothing picked.
                shadowOf(menu).clickOnItem(i);
            }
        }
    }

    /** Looks up the row's track info; gives what the info dialog shows (its non-empty fields), then closes it. */
    private String trackInfo(int row) throws Exception {
        rowMenu(row, R.string.audio_context_menu_track_info);
        if (screen.currentTask != null) {
            // Waits for the background lookup; the idle after it delivers its result and shows the
            // dialog.
            screen.currentTask.get();
        }
        idle();
        String shown = "";
        for (String field : new String[]{screen.trackInfoTitle, screen.trackInfoArtist, screen.trackInfoAlbum, screen.trackInfoYear,
                screen.trackInfoShoutcast, screen.trackInfoDescription}) {
            // Empty fields are skipped, e.g. an asset track without stream status gives five
            // fields.
            shown += field.isEmpty() ? "" : field + "|";
        }
        dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Android prepares a managed dialog on every show; Robolectric only when it makes it.
        screen.onPrepareDialog(2, dialog);
        // OK closes the dialog so the next lookup starts from the row menu again.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return shown;
    }

    private String title(int row) {
        return ((AudioItem) ((AudioListAdapter) list().getAdapter()).getItem(row)).title;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void listsItsTracksWithTheFeedExpandedAndGoesUp() {
        open(-1);
        assertEquals("Audio Playlist 2", screen.getSupportActionBar().getTitle().toString());
        // Five rows: the three folder tracks, then episodes One and Two at 3 and 4.
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals("Track 1 Remote track One Two", title(0) + " " + title(2) + " " + title(3) + " " + title(4));
        // After the expansion the playlist has been saved, as its status records.
        assertEquals(PlaylistStatus.SAVED, Audio547958_PlaylistManager.readStatus(screen));
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refreshExpandsTheFeedAgainUnderTheSpinner() {
        open(-1);
        // The refresh item is looked up on the toolbar's own menu, where its action view lives.
        MenuItem refresh = ((Toolbar) screen.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu().findItem(R.id.refresh);
        feed = feed.replace("</channel>", episode("Three") + "</channel>");
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        run();
        assertFalse(refresh.isActionViewExpanded());
        // The new episode lands after the five existing rows, at position 5.
        assertEquals("Three", title(5));
    }

    @Test
    public void rowTapAndTheControlsPlayThroughTheService() {
        open(-1);
        tapRow(1);
        assertEquals("Track 2", text(R.id.track_title));
        assertTrue(service.isPlaying());
        // While playing, only the pause control is visible.
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        click(R.id.next);
        assertEquals("Remote track", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Track 2", service.getCurrentItem().title);
    }

    @Test
    public void theNotificationOpensThisScreen() {
        open(-1);
        tapRow(0);
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio547958.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void shuffleAndRepeatChangeWithAToastAndAreKept() {
        open(-1);
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        // Each press moves repeat one step: one track, all tracks, then off.
        for (String toast : toasts) {
            click(R.id.indicator_repeat);
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // Both modes are kept in the shared preferences that all audio screens read, as SHUFFLE
        // and ONE_TRACK after the menu pick.
        assertEquals("SHUFFLE ONE_TRACK", app.getSharedPreferences("com.mivorio.dev614087.app989456.AudioActivity", 0).getString("PLAYLIST_MODE", "")
                + " " + app.getSharedPreferences("com.mivorio.dev614087.app989456.AudioActivity", 0).getString("REPEAT_MODE", ""));
    }

    @Test
    public void sharesTheAppTheTrackPlayingOrARow() {
        open(-1);
        shadowOf(screen).clickMenuItem(R.id.share);
        // With nothing playing, share falls back to the app's name.
        assertEquals("Listening to " + screen.getString(R.string.app_name), shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        tapRow(2);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Remote track", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        rowMenu(0, R.string.audio_context_menu_share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Track 1", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rotationKeepsTheTrackInfoAndLoadsTheSavedPlaylist() throws Exception {
        open(-1);
        rowMenu(0, R.string.audio_context_menu_track_info);
        // The lookup is awaited before recreating, so the rotation carries a finished dialog.
        screen.currentTask.get();
        idle();
        controller.recreate();
        screen = controller.get();
        run();
        TextView artist = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.artist_text);
        // The artist comes from the asset track's own tags and is still shown after the recreate.
        assertEquals("Test Tones", artist.getText().toString());
        assertEquals(PlaylistStatus.SAVED, Audio547958_PlaylistManager.readStatus(screen));
        assertEquals("Two", title(4));
    }

    @Test
    public void rotationDuringAnAssetLookupShowsTheTrackInfoOnceTheSavedPlaylistLoads() {
        open(-1);
        // A no-op executor means the lookup started by the menu pick never runs.
        ShadowPausedAsyncTask.overrideExecutor(lookup -> { });
        rowMenu(0, R.string.audio_context_menu_track_info);
        controller.recreate();
        screen = controller.get();
        // Android restores the progress dialog and prepares it again; Robolectric's recreate does not.
        screen.onPrepareDialog(3, new android.app.Dialog(screen));
        run();
        // The title is filled in after run() loads the saved playlist, though the first lookup
        // never ran.
        assertEquals("Track 1", screen.trackInfoTitle);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void takesInItsOldCacheFileAndCancelsAQueuedDownloadThroughTheService() throws Exception {
        // Runs AsyncTasks inline, so the cache load finishes during open().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AudioCacheMap old = new AudioCacheMap(8, null);
        old.setStatus(REMOTE, CacheItem.Status.QUEUED);
        // Writes a cache file under the screen's own name holding the remote track as queued.
        AudioCacheSaver.write(app, "Audio547958_cache.dat", old);
        open(-1);
        // Opening takes the file's entries into the cache service and deletes the file.
        assertFalse(app.getFileStreamPath("Audio547958_cache.dat").exists());
        assertEquals("Queued", ((TextView) list().findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.row_cache_state)).getText().toString());
        // Clears earlier starts so the next started service is the one the cancel entry sends.
        shadowOf(app).clearStartedServices();
        rowMenu(2, R.string.audio_context_menu_cancel_download);
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
        assertEquals(REMOTE, cancel.getStringExtra(FileDownloader.EXTRA_FROM_URI));
    }

    @Test
    public void autoPlayTrackPlaysOnceThePlaylistIsThere() {
        // Index 1 is Track 2; the track plays only once the expanded playlist is ready.
        open(1);
        assertTrue(service.isPlaying());
        assertEquals("Track 2", text(R.id.track_title));
    }

    @Test
    public void trackInfoShowsTheId3TagsOfAssetAndUrlTracks() throws Exception {
        open(-1);
        // The asset's embedded tags and playlist description give every field except stream
        // status.
        assertEquals("Track 1|Test Tones|Two Tones|2024|A tone of 523 Hz|", trackInfo(0));
        // The remote track's fields come from tagged(), which supplies artist, album and year
        // 1999.
        assertEquals("Remote track|Web Artist|Web Album|1999|A track on the web|", trackInfo(2));
        assertEquals("Web Album", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void aLiveStreamShowsItsStatusUntilItsPageGoesBad() throws Exception {
        Playlist.PlaylistExpander live = new Playlist.PlaylistExpander("Audio547958/playlist_6", "Live");
        live.addTracks(new String[]{"http://localhost/live"}, new String[]{"Live"}, new String[]{"On air"}, new String[]{"LIVE_STREAM"});
        // Saving a one-track playlist first makes the screen load it instead of expanding the
        // feed.
        new Playlist.PlaylistLoader(live.build()).save(app, "Audio547958_playlist.json");
        open(-1);
        String online = trackInfo(0);
        // The status page's song is appended to the title after a blank line.
        assertTrue(online, online.startsWith("Live\n\nSong|Stream is online\nListeners: 3 (2 unique)"));
        status = "<html>busy</html>";
        // The bad page leaves only the title and description.
        assertEquals("Live|On air|", trackInfo(0));
        assertEquals("Live|On air|", trackInfo(0));
        // Only two status reads happen over three lookups: after the bad page, the stream is not
        // asked again.
        assertEquals(2, statusReads);
    }

    @Test
    public void setsATrackAsRingtoneNotificationOrAlarmSound() {
        open(-1);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        rowMenu(0, R.string.audio_context_menu_ringtone);
        // The first set-as-sound request asks for storage with request code 1 and waits for the
        // grant.
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // With storage granted, both later picks start the sound setter directly.
        rowMenu(1, R.string.audio_context_menu_notification_sound);
        rowMenu(1, R.string.audio_context_menu_alarm_sound);
        run();
        assertEquals(3, started.size());
        // The setter is told the playlist's asset folder so it can copy the track from there.
        assertEquals("Audio547958/playlist_6", started.get(0).getStringExtra("com.mivorio.dev614087.app989456.SetRingtoneService.AUDIO_FOLDER"));
        for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, type) != null);
        }
    }
}
