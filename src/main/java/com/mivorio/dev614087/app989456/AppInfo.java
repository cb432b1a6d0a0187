/*
 * Looks up the app's label as a string resource id in its ApplicationInfo and resolves that id to
 * text; both calls need a Context.
 */
package com.mivorio.dev614087.app989456;

import android.content.Context;

/**
 * Facts about the app itself.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /** The id that names the app: its label's string resource. */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The app's name, from the id {@link #getAppNameResId} gave. */
    public static String getAppName(Context context, int appNameResId) {
        return context.getString(appNameResId);
    }
}
