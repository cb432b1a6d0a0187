/*
 * Holds one cache entry as plain public fields that callers read and write directly; a new item
 * starts with an empty file name, status NONE, not saved and progress 0.
 */
package com.mivorio.dev614087.app989456;

/**
 * One entry of the audio download cache: the local file name of a track, its status, whether the
 * file is kept, and the saved playback position.
 */
public class CacheItem {

    /** States of a cache entry; download states first, then the playback states the screens set. */
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public String fileName = "";
    public Status status = Status.NONE;
    public boolean saved;
    public int progress;

    /** A blank item, for a key the cache does not hold. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
