/*
 * Gives cache watchers a single callback that carries the entry's key and its status after each
 * change.
 */
package com.mivorio.dev614087.app989456;

/**
 * Told of every change to a cache entry, with the entry's status after the change.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
