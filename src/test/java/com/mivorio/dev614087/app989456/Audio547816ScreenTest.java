/*
 * Drives the Audio547816 screen end to end under Robolectric, as a base that concrete test classes
 * extend. setUpScreen starts an HTTP server on an ephemeral loopback port that answers from the
 * mutable served map, and registers the asset and remote tracks with the shadow media player. It
 * also builds the AudioService and the cache service and wires them up as the bound services the
 * screen will get. open, click and contextItem each end in run(), which executes every service the
 * screen started, synchronously and in order, so assertions see the settled state. tearDownScreen
 * undoes everything setUpScreen and open created.
 */
package com.mivorio.dev614087.app989456;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** Opens Audio547816 as the home does; its services run as the test asks, its addresses lead to a loopback server. */
abstract class Audio547816ScreenTest {
    /**
     * One-channel feed with a single item "One"; tests replace its closing channel tag to append
     * items before a refresh.
     */
    static final String FEED = "<rss><channel><title>Radio</title><item><title>One</title><description>First</description>"
            + "<enclosure url=\"http://localhost/1.ogg\"/></item></channel></rss>";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Request path to response body; the server reads it on every request, so tests may change or
     * clear it mid-test to alter what the next fetch sees.
     */
    final Map<String, byte[]> served = new HashMap<>();
    /**
     * Captured when the test object is built, so tearDownScreen can put the default selector back
     * after setup has rerouted traffic.
     */
    private final ProxySelector proxySelector = ProxySelector.getDefault();
    HttpServer server;
    AudioService service;
    AudioCacheService cache;
    ActivityController<Audio547816> controller;
    Audio547816 screen;

    @Before
    public void setUpScreen() throws IOException {
        served.put("/Audio547816/feed.xml", FEED.getBytes());
        // Port 0 lets the OS pick a free port, and the routing call below is told the real
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = served.get(exchange.getRequestURI().getPath());
            // A missing path answers 404 with length -1, meaning no body; clearing served
            // therefore makes every fetch fail.
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        LoopbackProxy.routeTo(server.getAddress());
        // Prepare time 0, so tracks become ready on the next looper idle.
        playable(app, "Audio547816/playlist_3", "http://localhost/Audio547816/remote.ogg", 0);
        service = Robolectric.buildService(AudioService.class).create().get();
        // Any bindService to AudioService receives this already-created instance's binder, so
        // assertions on service see what the screen commanded.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(new Intent()));
        cache = bindCache(app);
    }

    /** Lets the player play the folder's two asset tracks and the remote track: 3 s each, ready after prepareMs. */
    static void playable(Application app, String folder, String remote, int prepareMs) throws IOException {
        // Keys asset data sources by their start offset, so the key registered here matches the
        // one the player builds when it later opens the same asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset" + offset);
        for (String track : new String[]{"track_1.ogg", "track_2.ogg"}) {
            AssetFileDescriptor fd = app.getAssets().openFd(folder + "/" + track);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
                    new ShadowMediaPlayer.MediaInfo(3000, prepareMs));
            // The media info is already registered under the descriptor's key; only the descriptor
            // is released.
            fd.close();
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(remote), new ShadowMediaPlayer.MediaInfo(3000, prepareMs));
    }

    /** Builds the cache service the screens bind, over an empty registry of cache files. */
    static AudioCacheService bindCache(Application app) {
        // Clears any cache registry entry left by an earlier test, so each test begins with no
        // cache files.
        AudioCacheService.putCache("audio_cache.dat", null);
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Binding by this exact start action and class is what resolves to the returned instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.mivorio.dev614087.app989456.AudioCache.action.START", null, app,
                AudioCacheService.class), new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
        return cache;
    }

    @After
    public void tearDownScreen() {
        if (controller != null) {
            // Walks the activity through its normal teardown so it unbinds and stops its services
            // before those services are destroyed below.
            controller.pause().stop().destroy();
        }
        service.onDestroy();
        cache.onDestroy();
        ProxySelector.setDefault(proxySelector);
        server.stop(0);
        // Undoes the descriptor transform and the registered media infos, so nothing leaks into
        // the next test.
        DataSource.reset();
    }

    /** Taps the screen's entry in the home list and opens the screen with the intent the home sends. */
    Intent homeIntent() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = (ListView) home.findViewById(R.id.home_list);
        // The row index is the position of this screen's title in the home's title array; the item
        // click's position and id are both that index.
        int i = Arrays.asList(home.getResources().getStringArray(R.array.home_screen_titles)).indexOf(home.getString(R.string.Audio547816_activity_title));
        list.performItemClick(null, i, i);
        return shadowOf(home).getNextStartedActivity();
    }

    void open(Intent intent) {
        controller = Robolectric.buildActivity(Audio547816.class, intent).setup();
        screen = controller.get();
        // setup() only creates and resumes the activity; run() then executes whatever services it
        // started during that.
        run();
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the services the screen started, as Android would, until none is left. */
    void run() {
        idle(10);
        // Handling one service can start others; they join the same queue, so the loop ends only
        // when nothing is pending. The 10 ms idle after each lets posted callbacks and local
        // broadcasts land first.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; idle(10)) {
            String name = i.getComponent().getClassName();
            if (name.equals(Audio547816_PlaylistManager.class.getName())) {
                // IntentServices are built fresh and their onHandleIntent runs on the test thread,
                // so their whole job is done before the next intent is taken.
                Robolectric.buildService(Audio547816_PlaylistManager.class, i).create().get().onHandleIntent(i);
            } else if (name.equals(SetRingtoneService.class.getName())) {
                Robolectric.buildService(SetRingtoneService.class, i).create().get().onHandleIntent(i);
            } else if (name.equals(FileDownloader.class.getName())) {
                Robolectric.buildService(FileDownloader.class, i).create().get().onHandleIntent(i);
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                Robolectric.buildService(AudioCacheLoader.class, i).create().get().onHandleIntent(i);
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                Robolectric.buildService(AudioCacheSaver.class, i).create().get().onHandleIntent(i);
            } else if (name.equals(AudioCacheUpdater.class.getName())) {
                Robolectric.buildService(AudioCacheUpdater.class, i).create().get().onHandleIntent(i);
            } else if (name.equals(AudioCacheService.class.getName())) {
                // The cache service is the bound singleton, so commands reach the same instance
                // the screen is bound to.
                cache.onStartCommand(i, 0, 1);
            } else if (!i.getAction().endsWith(".START")) {
                service.onStartCommand(i, 0, 1);
            }
        }
    }

    View row(int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The holder exists only once the RecyclerView has laid out that position; the 20 ms idle
        // gives it a layout pass, otherwise the lookup returns null.
        list.scrollToPosition(position);
        idle(20);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        run();
    }

    /** Long-presses the row and picks the context menu's item of that title. */
    void contextItem(int position, String title) {
        row(position).performLongClick();
        idle(10);
        // The long press shows the row's context menu as an AlertDialog; its list holds the item
        // titles.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(items.getItemAtPosition(i).toString())) {
                // Every item whose title matches is clicked; if none matches, nothing is clicked
                // and no error is raised.
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
            }
        }
    }
}
