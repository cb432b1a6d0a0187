/*
 * The calls a bound screen makes on the download cache: start, cancel or delete a download by its
 * URI, look entries up by key, and set an entry's status, saved flag or progress.
 */
package com.mivorio.dev614087.app989456;

import android.app.PendingIntent;

/**
 * What the audio screens ask of the download cache once they are bound to AudioCacheService.
 */
public interface AudioCacheApi {

    void setCurrentFile(String filename);

    void mergeAndDelete(String cacheName);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadItem(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteItem(String fromUri);

    boolean hasItem(String key);

    CacheItem getItem(String key);

    String getFilePath(String key);

    void setItemStatus(String key, CacheItem.Status status);

    void setItemSaved(String key, boolean isSaved);

    void setItemProgress(String key, int progress);
}
