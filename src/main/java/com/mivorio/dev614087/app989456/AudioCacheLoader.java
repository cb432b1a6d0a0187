/*
 * Handles each load request on the IntentService's single worker thread, one at a time: the named
 * file in app-private storage is read into an AudioCacheMap, handed to AudioCacheService, and the
 * outcome is broadcast locally.
 */
package com.mivorio.dev614087.app989456;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME into a map, registers the map with
 * AudioCacheService.putCache and answers LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST = "com.mivorio.dev614087.app989456.AudioCacheLoader.broadcast.";
    static final String EXTRA_FILENAME = "com.mivorio.dev614087.app989456.extra.FILENAME";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String cacheName = intent.getStringExtra(EXTRA_FILENAME);
        String result = "FILE_NOT_FOUND";
        // A missing file is not read at all and answers FILE_NOT_FOUND.
        if (getFileStreamPath(cacheName).exists()) {
            try {
                // The map is registered before the broadcast, so a receiver of LOADED finds it
                // through getCache.
                AudioCacheService.putCache(cacheName, read(this, cacheName));
                result = "LOADED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        broadcast(this, BROADCAST + result, intent);
    }

    static AudioCacheMap read(Context context, String cacheName) throws IOException {
        // The map gets no delete listener, so entries beyond the default capacity are dropped
        // during the read and their files deleted without notice.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(cacheName)));
        try {
            map.read(in);
        } finally {
            in.close();
        }
        return map;
    }

    /** Sends a result of the cache helpers, with the extras of the request it answers. */
    static void broadcast(Context context, String action, Intent request) {
        Intent localIntent = new Intent(action);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets a receiver tell which FILENAME the answer is for.
        localIntent.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
    }
}
