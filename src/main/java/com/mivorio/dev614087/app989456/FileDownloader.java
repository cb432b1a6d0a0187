/*
 * Downloads one URL to a file path for each queued work intent, running on the IntentService
 * worker thread and reporting each stage through local broadcasts: downloading, progress,
 * downloaded, error and cancelled. onHandleIntent reads the extras and calls downloadFile, which
 * resolves the destination, holds a Wi-Fi lock and passes the transfer to DownloadUtils with a
 * progress listener. Cancel intents arrive in onStartCommand on the main thread while a download
 * runs, so the volatile cancelled, sourceUri and timestamp fields are shared between the two
 * threads. The listener returns the flag so that the transfer can stop. Broadcasts carry the
 * request's extras so that receivers can match them to their request.
 */
package com.mivorio.dev614087.app989456;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Acted on in onStartCommand before queueing, so it can reach a download that is already
     * running.
     */
    public final static String ACTION_CANCEL = "com.mivorio.dev614087.app989456.FileDownloader.action.CANCEL";

    public final static String BROADCAST_CANCELLED = "com.mivorio.dev614087.app989456.FileDownloader.broadcast.CANCELLED";
    public final static String BROADCAST_DOWNLOADING = "com.mivorio.dev614087.app989456.FileDownloader.broadcast.DOWNLOADING";
    public final static String BROADCAST_DOWNLOADED = "com.mivorio.dev614087.app989456.FileDownloader.broadcast.DOWNLOADED";
    public final static String BROADCAST_ERROR = "com.mivorio.dev614087.app989456.FileDownloader.broadcast.ERROR";
    public final static String BROADCAST_PROGRESS = "com.mivorio.dev614087.app989456.FileDownloader.broadcast.PROGRESS";

    /**
     * Keys read from work and cancel intents and written into broadcasts; the TIMESTAMP lets a
     * cancel skip a newer request for the same URL.
     */
    public final static String EXTRA_ACCEPT_HEADER = "com.mivorio.dev614087.app989456.extra.ACCEPT_HEADER";
    public final static String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev614087.app989456.extra.UNACCEPTABLE_MIME_TYPES";
    public final static String EXTRA_ERROR_MESSAGE = "com.mivorio.dev614087.app989456.extra.ERROR_MESSAGE";
    public final static String EXTRA_FROM_URI = "com.mivorio.dev614087.app989456.extra.FROM_URI";
    public final static String EXTRA_OVERWRITE = "com.mivorio.dev614087.app989456.extra.OVERWRITE";
    public final static String EXTRA_PROGRESS_BYTES = "com.mivorio.dev614087.app989456.extra.PROGRESS_BYTES";
    public final static String EXTRA_TIMESTAMP = "com.mivorio.dev614087.app989456.extra.TIMESTAMP";
    public final static String EXTRA_TO_PATH = "com.mivorio.dev614087.app989456.extra.TO_PATH";
    public final static String EXTRA_TOTAL_BYTES = "com.mivorio.dev614087.app989456.extra.TOTAL_BYTES";

    /**
     * Set in onCreate, so it exists before any intent is handled or any broadcast is sent.
     */
    LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;
    /**
     * The listener of the current download; onStartCommand and onDestroy copy the cancel flag into
     * it.
     */
    DownloadProgressListener listener;
    /**
     * The current request, written by the worker thread and compared by cancel intents on the main
     * thread.
     */
    private volatile String sourceUri;
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the destination file on success or when an existing file is kept, and null when an
     * argument is null or the transfer throws IOException, after an error broadcast.
     */
    private File downloadFile(String sourceUri, String destinationPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {

        File file = null;

        if (sourceUri != null && destinationPath != null) {

            file = new File(destinationPath);

            // A directory destination gets a file name guessed from the source URL. If no name can
            // be guessed, the call throws instead of returning.
            if (file.isDirectory()) {
                // With no content disposition or MIME type, the name comes from the URL alone; for
                // example, .../docs/report.pdf into /sdcard/Download gives
                // /sdcard/Download/report.pdf.
                String fileName = URLUtil.guessFileName(sourceUri, null, null);
                if (fileName != null) {
                    file = new File(file, fileName);
                }
                else {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }

            // With overwrite off and the file present, nothing is fetched and no DOWNLOADING is
            // sent; the existing file is returned and later reported as downloaded.
            if (overwrite || !file.exists()) {

                // Create Wifi lock
                WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

                try {

                    // Aquire lock if one was created
                    if (wifiLock != null) {
                        // Not reference counted, so one release frees the lock however it was
                        // acquired.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException ex) {
                            ex.printStackTrace();
                        }
                    }

                    // An absolute path makes the broadcasts carry the full location even when a
                    // relative path was given.
                    destinationPath = file.getAbsolutePath();

                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_DOWNLOADING);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    if (intent != null) {
                        localIntent.putExtras(intent.getExtras());
                    }

                    localIntent.putExtra(EXTRA_FROM_URI, sourceUri);
                    localIntent.putExtra(EXTRA_TO_PATH, destinationPath);
                    broadcastManager.sendBroadcast(localIntent);

                    // The copied work intent gives the listener its own extras for its progress
                    // broadcasts.
                    listener = new DownloadProgressListener(sourceUri, new Intent(intent));

                    // Blocks this worker thread until the transfer ends, throws, or the listener
                    // reports a cancel.
                    DownloadUtils.download(sourceUri, file, acceptHeader, unacceptableMimeTypes, listener);

                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(sourceUri, e.getMessage(), intent);
                    return null;
                } finally {

                    // Release lock if one was acquired
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }

            }
        }

        return file;
    }

    private void broadcastCancelled(String sourceUri, Intent intent) {

        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_CANCELLED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) {
            localIntent.putExtras(intent);
        }

        localIntent.putExtra(EXTRA_FROM_URI, sourceUri);
        broadcastManager.sendBroadcast(localIntent);

    }

    private void broadcastError(String sourceUri, String message, Intent intent) {

        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) {
            localIntent.putExtras(intent);
        }

        localIntent.putExtra(EXTRA_FROM_URI, sourceUri);
        localIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(localIntent);

    }

    @Override
    public void onCreate() {

        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {

        // The worker thread may still be inside a download when the service is destroyed, so the
        // flag reaches the listener and its next progress call reports the cancel.
        cancelled = true;

        if (listener != null) {
            listener.cancelled = cancelled;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {

        // A cancel is done in onStartCommand; queued after it, it is no download.
        if (ACTION_CANCEL.equals(workIntent.getAction())) {
            return;
        }

        sourceUri = workIntent.getStringExtra(EXTRA_FROM_URI);
        // A missing timestamp reads as 0, which turns off the age check in onStartCommand.
        timestamp = workIntent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String destinationPath = workIntent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = workIntent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = workIntent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true, so existing files are replaced unless the caller asks
        // otherwise.
        boolean overwrite = workIntent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // The error broadcast may carry a null source URI when that extra was missing.
        if (sourceUri == null || destinationPath == null) {
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters), workIntent);
            return;
        }

        File file = downloadFile(sourceUri, destinationPath, acceptHeader, unacceptableMimeTypes, overwrite, workIntent);

        // Checked before the file result, so a cancelled download never reports DOWNLOADED, even
        // if a file was returned.
        if (cancelled) {
            broadcastCancelled(sourceUri, workIntent);
            return;
        }

        // A null file means the error broadcast has already gone out in downloadFile.
        if (file != null) {

            Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_DOWNLOADED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

            if (workIntent != null) {
                localIntent.putExtras(workIntent.getExtras());
            }

            localIntent.putExtra(EXTRA_FROM_URI, sourceUri);
            localIntent.putExtra(EXTRA_TO_PATH, file.getAbsolutePath());
            broadcastManager.sendBroadcast(localIntent);

        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread, so a cancel takes effect while the worker thread is still busy
        // with the download it targets.
        if (intent != null) {

            String action = intent.getAction();

            if (action != null && action.equals(ACTION_CANCEL)) {

                String cancelSourceUri = intent.getStringExtra(EXTRA_FROM_URI);
                long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

                boolean allow = true;
                // A cancel older than the current request is ignored; for example, a cancel
                // stamped 100 against a request stamped 200 is refused, while 0 on either side
                // skips the check.
                if (cancelTimestamp != 0 && timestamp != 0 && cancelTimestamp < timestamp) {
                    allow = false;
                }

                // A null URI cancels whatever is running, an empty one cancels nothing, and any
                // other URI must equal the current source and pass the age check.
                if (cancelSourceUri == null || (cancelSourceUri.length() > 0 && cancelSourceUri.equals(sourceUri) && allow)) {

                    cancelled = true;

                    if (listener != null) {
                        listener.cancelled = cancelled;
                    }

                    broadcastCancelled(sourceUri, intent);
                    // Stopping the service runs onDestroy, which sets the flag again for the
                    // listener.
                    stopSelf();

                }
            }
        }

        // Cancel intents are queued here too, which is why onHandleIntent drops them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Gets chunk-size and progress calls from DownloadUtils, turns each into a PROGRESS broadcast,
     * and reports back whether to stop.
     */
    final class DownloadProgressListener implements DownloadUtils.ProgressListener {
        volatile boolean cancelled;
        private long totalBytes;
        private String uri;
        private Intent intent;

        DownloadProgressListener(String uri, Intent intent) {
            this.uri = uri;
            this.intent = intent;
        }

        @Override
        public final int getChunkSize() {
            // The chunk size is 5% of the total with a floor of 2 MiB: 100,000,000 bytes gives
            // 5,000,000, while 10,000,000 bytes or an unset total of 0 gives 2,097,152.
            return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long bytes) {
            // A cancel that came before this listener was made is only in the service's flag.
            cancelled |= FileDownloader.this.cancelled;
            // Progress is broadcast only until a cancel is seen; the return value tells
            // DownloadUtils.download whether it was cancelled.
            if (!cancelled) {

                Intent localIntent = new Intent();
                localIntent.setAction(BROADCAST_PROGRESS);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                if (intent != null) {
                    localIntent.putExtras(intent.getExtras());
                }

                localIntent.putExtra(EXTRA_FROM_URI, uri);
                localIntent.putExtra(EXTRA_PROGRESS_BYTES, bytes);
                localIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(localIntent);

            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // The progress broadcasts report a total of 0 until DownloadUtils sets it.
            this.totalBytes = totalBytes;
        }
    }

}
