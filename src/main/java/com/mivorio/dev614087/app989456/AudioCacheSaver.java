/*
 * Writes a registered cache map back to its file: each request on the worker thread looks the map
 * up by FILENAME in AudioCacheService, streams it through AudioCacheMap.write into app-private
 * storage and broadcasts the outcome with the request's extras. AudioCacheUpdater shares write and
 * foregroundNotification.
 */
package com.mivorio.dev614087.app989456;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file, in the
 * foreground, and answers SAVED, CANCELLED (no map registered) or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST = "com.mivorio.dev614087.app989456.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service goes foreground on creation, before any request is handled, so it stays
        // foreground for all of its work.
        startForeground(R.id.audio_cache_notification, foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String cacheName = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
        // A name with no registered map writes nothing and answers CANCELLED.
        AudioCacheMap map = AudioCacheService.getCache(cacheName);
        String result = "CANCELLED";
        if (map != null) {
            try {
                write(this, cacheName, map);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        AudioCacheLoader.broadcast(this, BROADCAST + result, intent);
    }

    static void write(Context context, String cacheName, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces the file's contents, and the stream is closed even when write
        // throws.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(cacheName, MODE_PRIVATE)));
        try {
            // map.write holds the map's lock, so setters on other threads wait until all entries
            // are written.
            map.write(out);
        } finally {
            out.close();
        }
    }

    /** Shown while the saver or the updater writes a cache file, on AudioCacheService's channel. */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setShowWhen(false)
                .build();
    }
}
