// Stand-in for the ad service: it loads no ad.
package com.mivorio.dev614087.app989456;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {

    private AdHelper() {
    }

    /** Would load a banner of the given size into the container; the stand-in leaves it empty. */
    public static void loadAd(Activity activity, LinearLayout container, AdConfig.AdSize size) {
    }

    /** Would resume the banners when a screen comes back; the stand-in has none. */
    public static void resumeAds() {
    }
}
