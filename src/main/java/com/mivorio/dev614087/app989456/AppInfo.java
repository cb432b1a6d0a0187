package com.mivorio.dev614087.app989456;

import android.content.Context;

/**
 * Facts about the app itself.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /** The id that names the app: its label's string resource. */
    public static int getNavigationId(Context context) {
        return context.getApplicationInfo().labelRes;
    }
}
