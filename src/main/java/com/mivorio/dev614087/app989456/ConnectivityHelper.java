/*
 * Answers whether the device is online and whether its current network is unmetered, through a
 * static application context that init() must set first; until then both checks report false.
 */
package com.mivorio.dev614087.app989456;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.net.ConnectivityManagerCompat;

/**
 * Network state for the download cache. Its callers pass no Context (some run on worker threads),
 * so AudioCacheService hands it the application context when it is created.
 */
public final class ConnectivityHelper {

    private static Context appContext;

    private ConnectivityHelper() {
    }

    static void init(Context context) {
        // The application context is kept rather than the caller's, so the static field holds no
        // screen.
        appContext = context.getApplicationContext();
    }

    /** True while a network is connected, so tracks can be fetched. */
    public static boolean isConnected() {
        ConnectivityManager manager = manager();
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /** True while a connected network is not metered, so queued tracks may be downloaded. */
    public static boolean canDownload() {
        ConnectivityManager manager = manager();
        // When init has not run, isConnected() is false, so the metered check never gets a null
        // manager.
        return isConnected() && !ConnectivityManagerCompat.isActiveNetworkMetered(manager);
    }

    private static ConnectivityManager manager() {
        return appContext == null ? null : (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
