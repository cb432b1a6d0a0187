/*
 * Tests the ten playlist manager services, which answer to actions and send broadcasts under their
 * own prefix but all read extras under one shared prefix. Tests build intents with job, call
 * onHandleIntent directly, and then idle the main looper so LocalBroadcastManager delivers the
 * PLAYLIST_* and ERROR broadcasts to got. last names the newest broadcast together with its
 * STATUS. The current playlist and status are held statically and reached through static methods,
 * so they outlive a test unless cleared. The expand tests put a loopback HTTP server behind every
 * address with LoopbackProxy and restore the default selector afterwards.
 */
package com.mivorio.dev614087.app989456;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Every manager reads its extras under this one name, while its actions and broadcasts use the
     * class's own prefix.
     */
    private static final String EXTRA = "com.mivorio.dev614087.app989456.PlaylistManager.extra.";
    private static final String FEED = "<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Radio</title><link>http://localhost/</link>"
            + "<itunes:author>Ann</itunes:author><image><url>http://localhost/a.png</url></image>"
            + "<item><title>One</title><description>First</description><enclosure url=\"http://localhost/1.mp3\"/></item>"
            + "<item><title>Two</title><enclosure url=\"http://localhost/2.mp3\"/></item></channel></rss>";
    /**
     * Order matters to tenManagersSaveAndLoadTheSamePlaylist: 547816 comes last, so its current
     * playlist holds the final load that the test checks.
     */
    @SuppressWarnings("unchecked")
    private static final Class<? extends Service>[] TEN = new Class[]{Audio547223_PlaylistManager.class,
            Audio547607_PlaylistManager.class, Audio547804_PlaylistManager.class, Audio547837_PlaylistManager.class,
            Audio547940_PlaylistManager.class, Audio547958_PlaylistManager.class, Audio547976_PlaylistManager.class,
            Audio547979_PlaylistManager.class, Audio547982_PlaylistManager.class, Audio547816_PlaylistManager.class};

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> got = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            got.add(intent);
        }
    };
    private HttpServer server;
    private ProxySelector proxySelector = ProxySelector.getDefault();
    private Audio547816_PlaylistManager manager;

    private static String prefix(Class<?> c) {
        // The first 11 characters of the class name, for example "Audio547816", form its prefix.
        return "com.mivorio.dev614087.app989456." + c.getSimpleName().substring(0, 11) + ".PlaylistManager.";
    }

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // One receiver hears all five broadcasts of all ten managers.
        for (Class<?> c : TEN) {
            for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix(c) + "broadcast." + b);
            }
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        manager = Robolectric.buildService(Audio547816_PlaylistManager.class).create().get();
        // The current playlist is static and outlives a test, so it is cleared before each one.
        Audio547816_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        // routeTo changed the JVM-wide proxy selector; putting back the one saved at construction
        // keeps later tests off the loopback server.
        ProxySelector.setDefault(proxySelector);
        if (server != null) {
            server.stop(0);
        }
    }

    private static Intent job(Class<?> c, String action, String file) {
        return new Intent(prefix(c) + "action." + action).putExtra(EXTRA + "FILENAME", file);
    }

    /** Runs one intent through a fresh manager of class c, as its worker thread would. */
    private void handle(Class<? extends Service> c, Intent i) {
        handle(Robolectric.buildService(c).create().get(), i);
    }

    private void handle(Service s, Intent i) {
        if (s instanceof Audio547223_PlaylistManager) ((Audio547223_PlaylistManager) s).onHandleIntent(i);
        if (s instanceof Audio547607_PlaylistManager) ((Audio547607_PlaylistManager) s).onHandleIntent(i);
        if (s instanceof Audio547804_PlaylistManager) ((Audio547804_PlaylistManager) s).onHandleIntent(i);
        if (s instanceof Audio547816_PlaylistManager) ((Audio547816_PlaylistManager) s).onHandleIntent(i);
        if (s instanceof Audio547837_PlaylistManager) ((Audio547837_PlaylistManager) s).onHandleIntent(i);
        if (s instanceof Audio547940_PlaylistManager) ((Audio547940_PlaylistManager) s).onHandleIntent(i);
        if (s instanceof Audio547958_PlaylistManager) ((Audio547958_PlaylistManager) s).onHandleIntent(i);
        if (s instanceof Audio547976_PlaylistManager) ((Audio547976_PlaylistManager) s).onHandleIntent(i);
        if (s instanceof Audio547979_PlaylistManager) ((Audio547979_PlaylistManager) s).onHandleIntent(i);
        if (s instanceof Audio547982_PlaylistManager) ((Audio547982_PlaylistManager) s).onHandleIntent(i);
        // Only the branch whose class matches runs; the idle then delivers the broadcasts
        // LocalBroadcastManager posted to the main looper.
        shadowOf(getMainLooper()).idle();
    }

    /** What class c's readStatus answers. */
    private PlaylistStatus status(Class<?> c) throws Exception {
        // readStatus is static and takes a ContextWrapper, which the application context is.
        return (PlaylistStatus) c.getDeclaredMethod("readStatus", ContextWrapper.class).invoke(null, context);
    }

    private void run816(Intent i) {
        manager.onHandleIntent(i);
        shadowOf(getMainLooper()).idle();
    }

    /** The name of the last broadcast but back, with its STATUS extra, e.g. "ERROR ERROR_LOADING". */
    private String last(int back) {
        Intent i = got.get(got.size() - 1 - back);
        String status = i.getStringExtra(EXTRA + "STATUS");
        // The action's last dot-separated segment, with the STATUS extra appended when there is
        // one.
        return i.getAction().substring(i.getAction().lastIndexOf('.') + 1) + (status != null ? " " + status : "");
    }

    private String last() {
        return last(0);
    }

    private void save(Playlist playlist, String file) {
        Audio547816_PlaylistManager.setCurrentPlaylist(playlist);
        run816(job(Audio547816_PlaylistManager.class, "SAVE", file));
        assertEquals("PLAYLIST_SAVED", last());
    }

    @Test
    public void loadGivesAFreshPlaylistOnly() throws Exception {
        save(PlaylistTest.tracks("Audio547816/playlist_3", 3), "pl.json");
        Audio547816_PlaylistManager.setCurrentPlaylist(null);
        run816(Audio547816_PlaylistManager.createLoadIntent(context, "pl.json"));
        assertEquals("PLAYLIST_LOADED", last());
        assertEquals(3, Audio547816_PlaylistManager.getCurrentPlaylist().size());
        assertEquals(PlaylistStatus.FRESH, Audio547816_PlaylistManager.readStatus(manager));
        assertFalse(Audio547816_PlaylistManager.isLoadingOrExpanding(manager));
        // The sleep makes the saved file older than the 5 ms MAX_AGE_MILLISECS below, so the load
        // reports STALE instead of giving a playlist.
        Thread.sleep(10);
        run816(job(Audio547816_PlaylistManager.class, "LOAD", "pl.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L));
        assertEquals("PLAYLIST_NOT_LOADED STALE", last());
        run816(job(Audio547816_PlaylistManager.class, "LOAD", "none.json"));
        // A missing file is reported as PLAYLIST_NOT_LOADED with NOT_FOUND, not as an ERROR
        // broadcast.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", last());
        run816(job(Audio547816_PlaylistManager.class, "LOAD", ""));
        assertEquals("ERROR ERROR_LOADING", last());
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio547816_PlaylistManager.readStatus(manager));
    }

    /** Each manager loads the file the one before saved and saves it again, under its own prefix. */
    @Test
    public void tenManagersSaveAndLoadTheSamePlaylist() {
        Playlist playlist = PlaylistTest.tracks("Audio547816/playlist_3", 4);
        // Index, shuffle and repeat modes are set so the final checks show that they survive every
        // save and load, not just the tracks.
        playlist.setCurrentIndex(2);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffle();
        save(playlist, "pl.json");
        String file = "pl.json";
        for (Class<? extends Service> c : TEN) {
            // Each class loads the file the previous class wrote and writes its own, so a field
            // lost by any manager fails the final check.
            handle(c, job(c, "LOAD", file));
            assertEquals(prefix(c) + "broadcast.PLAYLIST_LOADED", got.get(got.size() - 1).getAction());
            file = c.getSimpleName() + ".json";
            handle(c, job(c, "SAVE", file));
            assertEquals(prefix(c) + "broadcast.PLAYLIST_SAVED", got.get(got.size() - 1).getAction());
        }
        Playlist loaded = Audio547816_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isIdentical(playlist));
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
    }

    @Test
    public void aFileThatIsNoPlaylistEndsTheLoadAsErrorLoading() throws Exception {
        OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE);
        out.write("{".getBytes());
        out.close();
        for (Class<? extends Service> c : TEN) {
            handle(c, job(c, "LOAD", "bad.json"));
            // An unreadable file gives PLAYLIST_NOT_LOADED with ERROR_LOADING, and readStatus
            // keeps that same status afterwards.
            assertEquals(c.getSimpleName(), "PLAYLIST_NOT_LOADED ERROR_LOADING", last());
            assertEquals(PlaylistStatus.ERROR_LOADING, status(c));
        }
    }

    @Test
    public void anExpandAfterACancelEndsCancelledWithOneError() throws Exception {
        for (Class<? extends Service> c : TEN) {
            c.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, PlaylistTest.tracks("a", 1));
            Service s = Robolectric.buildService(c).create().get();
            // CANCEL goes through onStartCommand, while EXPAND goes through onHandleIntent
            // afterwards, and the earlier cancel still ends that expansion.
            s.onStartCommand(job(c, "CANCEL", null), 0, 1);
            // Clearing here makes the count below cover only the expansion's broadcasts: exactly
            // one, the error.
            got.clear();
            handle(s, job(c, "EXPAND", "pl.json"));
            assertEquals(c.getSimpleName(), 1, got.size());
            assertEquals("ERROR CANCELLED_EXPANDING", last());
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status(c));
        }
    }

    /** Serves the feed through a loopback server that stands in for every address. */
    private void serve(boolean cancel) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/Audio547816/feed.xml", exchange -> {
            // The handler runs while the manager waits for the feed, so it can check the expanding
            // state mid-operation and, when cancel is set, send CANCEL at that moment.
            assertTrue(Audio547816_PlaylistManager.isExpanding(manager));
            assertTrue(Audio547816_PlaylistManager.isSavingOrExpanding(manager));
            if (cancel) {
                manager.onStartCommand(job(Audio547816_PlaylistManager.class, "CANCEL", null), 0, 2);
            }
            byte[] body = FEED.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Every HTTP request now goes to this server, whatever host its URL names, and the server
        // answers only /Audio547816/feed.xml.
        LoopbackProxy.routeTo(server.getAddress());
    }

    /** As the screen's expandPlaylist sends it: the playlist's arrays, then save the result. */
    private void expand(String screen, int files, int titles, int descriptions, int types) {
        Playlist.PlaylistExpander source = new Playlist.PlaylistExpander(context);
        source.path = screen + "/playlist_3";
        // The source playlist names the screen's folder, which the expanded playlist keeps, as the
        // check of p.folder shows.
        Audio547816_PlaylistManager.setCurrentPlaylist(source.build());
        // With SAVE_AFTER_EXPANDING a successful expansion broadcasts PLAYLIST_EXPANDED and then
        // PLAYLIST_SAVED.
        run816(job(Audio547816_PlaylistManager.class, "EXPAND", "pl.json").putExtra(EXTRA + "FILES_RES_ID", files)
                .putExtra(EXTRA + "TITLES_RES_ID", titles).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", types).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    @Test
    public void expandPutsTheFeedsItemsInItsPlaceAndSaves() throws IOException {
        serve(false);
        expand("Audio547816", R.array.Audio547816_track_files, R.array.Audio547816_track_titles,
                R.array.Audio547816_track_descriptions, R.array.Audio547816_track_types);
        assertEquals("PLAYLIST_EXPANDED", last(1));
        assertEquals("PLAYLIST_SAVED", last());
        Playlist p = Audio547816_PlaylistManager.getCurrentPlaylist();
        // Five items: the array tracks, then the feed's two items at indexes 3 and 4, the first
        // taking its uri from the enclosure and its description from the item.
        assertEquals(5, p.size());
        assertEquals("Remote track", p.getItem(2).title);
        assertEquals("http://localhost/1.mp3", p.getItem(3).uri);
        assertEquals("First", p.getItem(3).description);
        assertEquals("Two", p.getItem(4).title);
        assertTrue(p.getItem(4).isRemote());
        // The channel's title, itunes:author, link and image url fill the playlist's own fields.
        assertEquals("Radio Ann http://localhost/ http://localhost/a.png", p.name + " " + p.author + " " + p.link + " " + p.imageUrl);
        assertEquals("Audio547816/playlist_3", p.folder);
    }

    @Test
    public void aFeedThatCannotBeFetchedGivesErrorExpanding() throws IOException {
        serve(false);
        expand("Audio547958", R.array.Audio547958_track_files, R.array.Audio547958_track_titles,
                R.array.Audio547958_track_descriptions, R.array.Audio547958_track_types);
        // With only the 547816 feed path answered, the 547958 arrays end in ERROR_EXPANDING and
        // leave the current playlist empty.
        assertEquals("ERROR ERROR_EXPANDING", last());
        assertEquals(0, Audio547816_PlaylistManager.getCurrentPlaylist().size());
    }

    @Test
    public void cancelStopsAnExpansionOrALoad() throws IOException {
        serve(true);
        expand("Audio547816", R.array.Audio547816_track_files, R.array.Audio547816_track_titles,
                R.array.Audio547816_track_descriptions, R.array.Audio547816_track_types);
        // The CANCEL sent while the feed was being fetched ends the expansion as cancelled, even
        // though the feed then arrived in full.
        assertEquals("ERROR CANCELLED_EXPANDING", last());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio547816_PlaylistManager.readStatus(manager));
        save(PlaylistTest.tracks("a", 1), "pl.json");
        manager = Robolectric.buildService(Audio547816_PlaylistManager.class).create().get();
        // A CANCEL sent before a load also ends that load, reported as CANCELLED_LOADING.
        manager.onStartCommand(job(Audio547816_PlaylistManager.class, "CANCEL", null), 0, 1);
        run816(Audio547816_PlaylistManager.createLoadIntent(context, "pl.json"));
        assertEquals("ERROR CANCELLED_LOADING", last());
    }
}
