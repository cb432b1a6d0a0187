/*
 * Exercises AudioCacheService and the IntentService workers it starts (FileDownloader,
 * AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater) against a loopback HTTP server on a free
 * port. The workers do not run on their own threads. run() takes the next started intent for a
 * class from the application's queue, handles it on the test thread and idles the main looper, so
 * local broadcasts arrive, and listen() collects them. The /slow.mp3 answer is held open between
 * the started and release latches, so cancels can be sent while a download runs. Tests that
 * restart the service reset the static cache slot and the queue of started services first.
 */
package com.mivorio.dev614087.app989456;

import static android.os.Looper.getMainLooper;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Function;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The cache service as the audio screens drive it, with tracks from a loopback HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the broadcast action and extra names that tests build as strings.
     */
    private static final String P = "com.mivorio.dev614087.app989456.";
    private static final String CACHE = "audio_cache.dat";
    private static final byte[] TRACK = "ID3 not really audio".getBytes();
    private final Application app = RuntimeEnvironment.getApplication();
    private final CountDownLatch started = new CountDownLatch(1), release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private AudioCacheService acs;
    private final List<BroadcastReceiver> receivers = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port; base is built from the port it chose.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", ex -> answer(ex, "audio/mpeg", false));
        server.createContext("/page.html", ex -> answer(ex, "text/html; charset=utf-8", false));
        server.createContext("/slow.mp3", ex -> answer(ex, "audio/mpeg", true));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The static slot for CACHE is set to null before the service is built, and setCurrentFile
        // then points the service at CACHE.
        AudioCacheService.putCache(CACHE, null);
        acs = Robolectric.buildService(AudioCacheService.class).create().get();
        acs.setCurrentFile(CACHE);
        // AsyncTask work runs inline on the thread that starts it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // Counting release down first frees a slow handler still waiting, before the server stops.
        release.countDown();
        server.stop(0);
        acs.onDestroy();
        for (BroadcastReceiver r : receivers) LocalBroadcastManager.getInstance(app).unregisterReceiver(r);
    }

    /** Sends TRACK; a slow answer sends it twice, waiting for release in between. */
    private void answer(HttpExchange ex, String type, boolean slow) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // A slow answer declares 2n bytes for a track of n bytes and sends only n until release.
        ex.sendResponseHeaders(200, slow ? 2 * TRACK.length : TRACK.length);
        ex.getResponseBody().write(TRACK);
        if (slow) {
            ex.getResponseBody().flush();
            started.countDown();
            try {
                release.await(5, SECONDS);
            } catch (InterruptedException e) {
                // An interrupt while waiting ends the exchange with an IOException.
                throw new IOException(e);
            }
            ex.getResponseBody().write(TRACK);
        }
        ex.close();
    }

    private Intent next(Class<?> c) {
        // Drains the started-services queue: intents for other classes are popped and lost until
        // one matches, and an empty queue fails the test.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(c.getName())) return i;
        }
        throw new AssertionError(c.getSimpleName() + " not started");
    }

    /** Runs the next intent started for c on this thread, as its worker would. */
    private <T extends IntentService> T run(Class<T> c) throws Exception {
        Intent intent = next(c);
        T service = Robolectric.buildService(c, intent).create().get();
        // onHandleIntent is protected in IntentService, so it is reached by reflection on the
        // concrete class.
        Method handle = c.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
        // Destroying the service and then idling the main looper delivers the broadcasts and
        // posted work that the handler queued.
        service.onDestroy();
        shadowOf(getMainLooper()).idle();
        return service;
    }

    /** Collects take(intent) of each local broadcast of the actions. */
    private <T> List<T> listen(Function<Intent, T> take, String... actions) {
        List<T> got = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // With the default category in the filter, broadcasts that carry that category still
        // match; intents with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(take.apply(intent));
            }
        };
        // Kept so tearDown can unregister it.
        receivers.add(receiver);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        return got;
    }

    private String downloaded() throws Exception {
        String uri = base + "/track.mp3";
        // downloadItem returns true here, and the FileDownloader intent it started is then run.
        assertTrue(acs.downloadItem(uri));
        run(FileDownloader.class);
        return uri;
    }

    @Test
    public void downloadsTrackWithProgressIntoSavedCache() throws Exception {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = listen(i -> shadowOf(nm).getNotification(R.id.audio_download_notification),
                FileDownloader.BROADCAST_PROGRESS);
        String uri = downloaded();
        // The first progress broadcast already shows the whole body, with progress equal to the
        // maximum.
        assertEquals(TRACK.length, shown.get(0).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(TRACK.length, shown.get(0).extras.getInt(Notification.EXTRA_PROGRESS));
        CacheItem item = acs.getItem(uri);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.saved);
        assertArrayEquals(TRACK, Files.readAllBytes(new File(acs.getFilePath(uri)).toPath()));
        // The saver must run before the cache file on disk records the download.
        run(AudioCacheSaver.class);
        assertTrue(AudioCacheLoader.read(app, CACHE).isFileCached(uri));
    }

    @Test
    public void cancelsDownloadInProgress() throws Exception {
        String uri = base + "/slow.mp3";
        acs.downloadItem(uri);
        // The downloader is built without an intent; the queued intent is handled on a separate
        // thread so this thread can cancel while the answer is held open.
        FileDownloader fd = Robolectric.buildService(FileDownloader.class).create().get();
        Intent work = next(FileDownloader.class);
        Thread worker = new Thread(() -> fd.onHandleIntent(work));
        worker.start();
        assertTrue(started.await(5, SECONDS));
        acs.cancelDownload(uri);
        // The cancel from cancelDownload reaches the running downloader as start id 2.
        fd.onStartCommand(next(FileDownloader.class), 0, 2);
        release.countDown();
        worker.join(5000);
        shadowOf(getMainLooper()).idle();
        assertEquals(CacheItem.Status.CANCELLED, acs.getItem(uri).status);
        // Neither the final file nor the temporary file is left behind.
        assertFalse(new File(acs.getFilePath(uri)).exists());
        assertFalse(new File(acs.getTempPath(uri)).exists());
    }

    @Test
    public void cachedOrOfflineRequestLeavesNoForegroundNotification() throws Exception {
        String uri = downloaded();
        // A finished download leaves the service out of the foreground. A request for an already
        // cached track still returns true.
        assertTrue(shadowOf(acs).isForegroundStopped());
        assertTrue(acs.downloadItem(uri));
        // With no active network, an uncached track is refused and no foreground notification
        // stays up.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(acs.downloadItem(base + "/slow.mp3"));
        assertTrue(shadowOf(acs).isForegroundStopped());
    }

    @Test
    public void refusesHtmlAndFailedFetchWithMessage() throws Exception {
        // One error broadcast is collected per failed URI, in order: the HTML page first, then the
        // 404.
        List<String> errors = listen(i -> i.getStringExtra(P + "extra.ERROR_MESSAGE"), P + "AudioCache.broadcast.ERROR");
        String[] uris = {base + "/page.html", base + "/missing.mp3"};
        for (String uri : uris) {
            acs.downloadItem(uri);
            run(FileDownloader.class);
            assertEquals(CacheItem.Status.ERROR, acs.getItem(uri).status);
            assertFalse(new File(acs.getFilePath(uri)).exists());
        }
        assertTrue(errors.get(0).contains("text/html"));
        assertTrue(errors.get(1).contains("404"));
    }

    @Test
    public void deletesCachedFileAndResetsPosition() throws Exception {
        String uri = downloaded();
        // Progress is set to 42 first, so the reset to 0 can be seen.
        acs.updateItemProgress(uri, 42, CacheItem.Status.PAUSED);
        acs.setItemProgress(uri, 0);
        assertEquals(0, acs.getItem(uri).progress);
        String path = acs.getFilePath(uri);
        List<String> deleted = listen(i -> i.getStringExtra(P + "extra.TO_PATH"), P + "AudioCache.broadcast.DELETED");
        // Deleting clears saved, sets the status back to READY and broadcasts the deleted path.
        assertTrue(acs.deleteItem(uri));
        shadowOf(getMainLooper()).idle();
        assertFalse(new File(path).exists());
        assertFalse(acs.getItem(uri).saved);
        assertEquals(CacheItem.Status.READY, acs.getItem(uri).status);
        assertEquals(path, deleted.get(0));
    }

    @Test
    public void cacheSurvivesRestartAndAbsorbsOldScreenCache() throws Exception {
        String uri = base + "/track.mp3", oldUri = base + "/old.mp3", oldFile = "Audio547816_cache.dat";
        acs.updateItemProgress(uri, 42, CacheItem.Status.PAUSED);
        AudioCacheMap old = new AudioCacheMap(8, null);
        old.setStatus(oldUri, CacheItem.Status.QUEUED);
        AudioCacheSaver.write(app, oldFile, old);
        // Destroying the service starts the saver, which writes the paused progress of 42 to
        // CACHE.
        acs.onDestroy();
        run(AudioCacheSaver.class);
        // The static slot is emptied again and the old started intents are cleared, so the new
        // service must load from disk, and next() finds its loader.
        AudioCacheService.putCache(CACHE, null);
        shadowOf(app).clearStartedServices();
        acs = Robolectric.buildService(AudioCacheService.class).create().get();
        acs.setCurrentFile(CACHE);
        run(AudioCacheLoader.class);
        assertEquals(42, acs.getItem(uri).progress);
        // The merge starts another loader. The old file's QUEUED entry is added, the service's own
        // PAUSED entry stays, and the old file is deleted.
        acs.mergeAndDelete(oldFile);
        run(AudioCacheLoader.class);
        assertEquals(CacheItem.Status.QUEUED, acs.getItem(oldUri).status);
        assertEquals(CacheItem.Status.PAUSED, acs.getItem(uri).status);
        assertFalse(app.getFileStreamPath(oldFile).exists());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        String uri = base + "/track.mp3";
        acs.downloadItem(uri);
        acs.setCurrentFile("other.dat");
        run(FileDownloader.class);
        // Registered only after the downloader has run and the looper has idled, so the one
        // broadcast collected is sent during the updater's run.
        List<String> done = listen(i -> i.getStringExtra(P + "extra.FROM_URI"), P + "AudioCache.broadcast.DOWNLOADED");
        run(AudioCacheUpdater.class);
        // The service now points at other.dat and lacks the track, while CACHE on disk records it
        // as downloaded with its file.
        assertFalse(acs.hasItem(uri));
        AudioCacheMap recorded = AudioCacheLoader.read(app, CACHE);
        assertEquals(CacheItem.Status.DOWNLOADED, recorded.getStatus(uri));
        assertTrue(new File(recorded.getFilePath(uri)).exists());
        assertEquals(uri, done.get(0));
    }

    /**
     * Builds a cancel for uri, stamped with stamp so it can be compared with the running
     * download's timestamp of 200.
     */
    private static Intent cancel(String uri, long stamp) {
        return new Intent(FileDownloader.ACTION_CANCEL).putExtra(FileDownloader.EXTRA_FROM_URI, uri)
                .putExtra(FileDownloader.EXTRA_TIMESTAMP, stamp);
    }

    @Test
    public void downloaderCancelsOnlyTheRunningDownload() throws Exception {
        List<String> got = listen(Intent::getAction, FileDownloader.BROADCAST_CANCELLED, FileDownloader.BROADCAST_ERROR);
        String uri = base + "/slow.mp3";
        File file = new File(app.getFilesDir(), "slow.mp3");
        FileDownloader fd = Robolectric.buildService(FileDownloader.class).create().get();
        Intent work = new Intent(app, FileDownloader.class).putExtra(FileDownloader.EXTRA_FROM_URI, uri)
                .putExtra(FileDownloader.EXTRA_TO_PATH, file.getPath()).putExtra(FileDownloader.EXTRA_TIMESTAMP, 200L);
        Thread worker = new Thread(() -> fd.onHandleIntent(work));
        worker.start();
        assertTrue(started.await(5, SECONDS));
        // "" cancels nothing, another URI is not running, and a cancel older than the download is late
        fd.onStartCommand(cancel("", 300L), 0, 2);
        fd.onStartCommand(cancel(base + "/track.mp3", 300L), 0, 3);
        fd.onStartCommand(cancel(uri, 100L), 0, 4);
        // None of the three cancels above produces a cancelled or error broadcast.
        shadowOf(getMainLooper()).idle();
        assertTrue(got.isEmpty());
        // A cancel with no URI ends the running download, even though its stamp of 100 is older
        // than the download's 200.
        fd.onStartCommand(cancel(null, 100L), 0, 5);
        release.countDown();
        worker.join(5000);
        // The handler finishes on the worker thread, so this loop polls for up to about five
        // seconds until stopSelf has reached start id 5.
        for (int n = 0; n < 500 && shadowOf(fd).getStopSelfId() < 5; n++) Thread.sleep(10);
        shadowOf(getMainLooper()).idle();
        assertTrue(got.contains(FileDownloader.BROADCAST_CANCELLED));
        assertFalse(got.contains(FileDownloader.BROADCAST_ERROR));
        assertFalse(file.exists());
    }

    @Test
    public void downloaderAnswersIntentsWithoutExtras() {
        List<String> got = listen(Intent::getAction, FileDownloader.BROADCAST_CANCELLED, FileDownloader.BROADCAST_ERROR);
        FileDownloader fd = Robolectric.buildService(FileDownloader.class).create().get();
        // A cancel with no extras still broadcasts CANCELLED, and handling an intent with no
        // extras broadcasts ERROR, in that order.
        fd.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL), 0, 1);
        fd.onHandleIntent(new Intent(app, FileDownloader.class));
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of(FileDownloader.BROADCAST_CANCELLED, FileDownloader.BROADCAST_ERROR), got);
    }

    @Test
    public void directoryDestinationTakesTheTracksName() {
        List<String> got = listen(i -> i.getStringExtra(FileDownloader.EXTRA_TO_PATH), FileDownloader.BROADCAST_DOWNLOADED);
        FileDownloader fd = Robolectric.buildService(FileDownloader.class).create().get();
        // The destination is a directory, so the file is named after the last segment of the URI's
        // path, giving track.mp3 inside it.
        fd.onHandleIntent(new Intent(app, FileDownloader.class).putExtra(FileDownloader.EXTRA_FROM_URI, base + "/track.mp3")
                .putExtra(FileDownloader.EXTRA_TO_PATH, app.getFilesDir().getPath()));
        shadowOf(getMainLooper()).idle();
        assertEquals(new File(app.getFilesDir(), "track.mp3").getAbsolutePath(), got.get(0));
    }
}
