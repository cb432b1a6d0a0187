/*
 * Marks one downloaded track in a named cache file. The map comes from AudioCacheService's
 * registry, from the file or as a new empty map; it gets the file name, saved flag and DOWNLOADED
 * status for KEY and is written back through AudioCacheSaver.write.
 */
package com.mivorio.dev614087.app989456;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Records a download finished for a cache file that is not the current one (SET_DOWNLOADED:
 * AUDIO_CACHE_FILENAME, KEY, PATH) in that file, in the foreground, and answers SAVED or ERROR
 * with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String BROADCAST = "com.mivorio.dev614087.app989456.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String cacheName = intent.getStringExtra("com.mivorio.dev614087.app989456.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev614087.app989456.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev614087.app989456.extra.PATH");
        String result = "SAVED";
        try {
            // The file's map is used where it is registered, else read from the file, or begun anew.
            AudioCacheMap map = AudioCacheService.getCache(cacheName);
            if (map == null) {
                map = getFileStreamPath(cacheName).exists() ? AudioCacheLoader.read(this, cacheName)
                        : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            // Only the file's name is stored, since getFilePath joins it with the cache folder.
            map.setFileName(key, new File(path).getName());
            map.setSaved(key, true);
            // Status is set last, so a status listener told DOWNLOADED finds the file name and
            // saved flag already in place.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.write(this, cacheName, map);
        } catch (IOException e) {
            // An IOException from reading or writing the file answers ERROR; other exceptions are
            // not caught here.
            result = "ERROR";
        }
        AudioCacheLoader.broadcast(this, BROADCAST + result, intent);
    }
}
