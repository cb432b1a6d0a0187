/*
 * Drives the audio screen's download cache through each row's context menu, against a track served
 * over HTTP by the base test's server, and checks the row's state text, the cached file, the saved
 * cache file and the player's data source. The handler set up before each test answers in one
 * piece, or, when type is "slow", in two halves held apart by the started and release latches, so
 * a test can act while a download is still running. Tests change type to pick the answer. The
 * inherited open, contextItem, row, idle and run drive the screen and finish pending work.
 */
package com.mivorio.dev614087.app989456;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The download cache as Audio547816 joins it: its track menu, its rows, its binding, sync task and receiver. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheJoinTest extends Audio547816ScreenTest {
    /**
     * The cache key that the tests reach through row 2; download() reads the cached file path for
     * this key.
     */
    private static final String REMOTE = "http://localhost/Audio547816/remote.ogg";
    private static final byte[] TRACK = "OggS not really audio".getBytes();
    /**
     * started is counted down once the first half of a slow answer has been flushed. release lets
     * that answer send its second half, and the handler gives up waiting after 5 seconds if
     * release never comes.
     */
    private final CountDownLatch started = new CountDownLatch(1), release = new CountDownLatch(1);
    /**
     * Volatile because the server's handler thread reads it while the test thread writes it. The
     * value "slow" only switches the handler's behaviour, and it is still sent as the
     * Content-Type.
     */
    private volatile String type = "audio/ogg";

    @Before
    public void serveTheRemoteTrack() {
        // AsyncTask work runs inline on whatever thread starts it, so it has finished by the time
        // the inherited run() or idle() returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server.createContext("/Audio547816/remote.ogg", exchange -> {
            boolean slow = type.equals("slow");
            exchange.getResponseHeaders().set("Content-Type", type);
            // A slow answer declares twice the bytes it sends at first, so the client keeps
            // reading: a track of n bytes is announced as 2n, then n bytes are sent, and the last
            // n follow after release.
            exchange.sendResponseHeaders(200, slow ? 2 * TRACK.length : TRACK.length);
            exchange.getResponseBody().write(TRACK);
            if (slow) {
                // Flushing pushes the first half out before the wait, so the row can show
                // "Downloading…" while the transfer is held open.
                exchange.getResponseBody().flush();
                started.countDown();
                try {
                    release.await(5, SECONDS);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored, and the second half is still written.
                    Thread.currentThread().interrupt();
                }
                exchange.getResponseBody().write(TRACK);
            }
            exchange.close();
        });
    }

    /** The titles of the row's context menu after the entries of the sound and share part. */
    private List<String> menu(int position) {
        // A long click opens the context menu as an AlertDialog; idling lets it appear before it
        // is read.
        row(position).performLongClick();
        idle(10);
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(items.getItemAtPosition(i).toString());
        }
        ShadowDialog.getLatestDialog().dismiss();
        // If "Share track" is absent, indexOf gives -1 and the whole list is returned.
        return titles.subList(titles.indexOf("Share track") + 1, titles.size());
    }

    private String state(int position) {
        return ((TextView) row(position).findViewById(R.id.row_cache_state)).getText().toString();
    }

    private DataSource playing() throws Exception {
        // The player is a private field of AudioService, so reflection reads it and the shadow
        // reports which source was set.
        Field player = AudioService.class.getDeclaredField("player");
        player.setAccessible(true);
        return shadowOf((MediaPlayer) player.get(service)).getDataSource();
    }

    /** Opens the screen and downloads the remote track through its menu; gives the cached file's path. */
    private String download(String entry) {
        open(homeIntent());
        contextItem(2, entry);
        String path = cache.getFilePath(REMOTE);
        // The path is known before the work runs, so its media info (3000 ms long, no preparation
        // delay) is registered before the shadow player is asked to prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
        run();
        return path;
    }

    @Test
    public void downloadAndPlayFetchesTheTrackShowsItInItsRowAndPlaysTheCachedFile() throws Exception {
        String path = download("Download and play");
        assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));
        assertEquals("Downloaded", state(2));
        assertTrue(AudioCacheLoader.read(app, "audio_cache.dat").isFileCached(REMOTE));
        assertTrue(service.isPlaying());
        assertEquals(DataSource.toDataSource(path), playing());
        // A downloaded row offers both play entries and Delete download, while row 0 only offers
        // From the beginning.
        assertEquals(Arrays.asList("Download and play", "Download", "Stream", "Pause", "Stop", "From the beginning", "Delete download"), menu(2));
        assertEquals(Arrays.asList("From the beginning"), menu(0));
        contextItem(2, "Stop");
        run();
        // After Stop, choosing Download and play again starts playback from the same cached path.
        contextItem(2, "Download and play");
        run();
        assertTrue(service.isPlaying());
        assertEquals(DataSource.toDataSource(path), playing());
    }

    @Test
    public void cancelEndsTheDownloadInProgressAndAnHtmlAnswerIsRefusedWithItsMessage() throws Exception {
        type = "slow";
        open(homeIntent());
        contextItem(2, "Download");
        // The downloader is built by hand and its intent is handled on a separate thread, so this
        // thread stays free to cancel while the handler holds the answer open.
        Intent work = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, work).create().get();
        Thread worker = new Thread(() -> downloader.onHandleIntent(work));
        worker.start();
        assertTrue(started.await(5, SECONDS));
        idle(10);
        assertEquals("Downloading…", state(2));
        contextItem(2, "Cancel download");
        // The cancel reaches the running downloader as a second start command, with start id 2.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Releasing the held answer lets the worker finish, so join returns before the five-second
        // limit.
        release.countDown();
        worker.join(5000);
        run();
        assertEquals("Download cancelled", state(2));
        assertFalse(menu(2).contains("Cancel download"));
        // An HTML answer is refused, and the toast names its content type.
        type = "text/html";
        contextItem(2, "Download");
        run();
        assertEquals("Download failed", state(2));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("text/html"));
    }

    @Test
    public void deleteRemovesTheCachedFileAndFromTheBeginningResetsItsPosition() {
        String path = download("Download");
        // The position is set to 42 first, so the reset to 0 can be seen.
        cache.updateItemProgress(REMOTE, 42, CacheItem.Status.PAUSED);
        contextItem(2, "From the beginning");
        assertEquals(0, cache.getItem(REMOTE).progress);
        contextItem(2, "Delete download");
        run();
        assertFalse(new File(path).exists());
        assertEquals("", state(2));
        assertFalse(menu(2).contains("Delete download"));
    }

    @Test
    public void theCacheTakesInTheOldScreenFileAndSurvivesARestart() throws Exception {
        // A cache in the old screen's file, with one entry marked PLAYING. Once the download has
        // run, that file is gone and the entry shows STOPPED.
        AudioCacheMap old = new AudioCacheMap(8, null);
        old.setStatus("track_1.ogg", CacheItem.Status.PLAYING);
        AudioCacheSaver.write(app, "Audio547816_cache.dat", old);
        download("Download");
        assertFalse(app.getFileStreamPath("Audio547816_cache.dat").exists());
        assertEquals(CacheItem.Status.STOPPED, cache.getItem("track_1.ogg").status);
        // The activity and the cache are torn down and the pending save is run before a new cache
        // is bound. The row's state must then come back from the saved file.
        controller.pause().stop().destroy();
        cache.onDestroy();
        run();
        cache = bindCache(app);
        open(homeIntent());
        assertEquals("Downloaded", state(2));
        assertEquals(CacheItem.Status.STOPPED, cache.getItem("track_1.ogg").status);
    }

    @Test
    public void aDownloadEndingAfterTheCacheMovedToAnotherFileIsRecordedInItsOwnAndShown() throws Exception {
        open(homeIntent());
        contextItem(2, "Download");
        // The current cache file changes while the download is still pending. The finished
        // download is written to audio_cache.dat rather than the in-memory map, and the row still
        // shows it.
        cache.setCurrentFile("other.dat");
        run();
        assertFalse(cache.hasItem(REMOTE));
        assertTrue(AudioCacheLoader.read(app, "audio_cache.dat").isFileCached(REMOTE));
        assertEquals("Downloaded", state(2));
    }
}
