// Stand-in for the ad service's settings: it loads no ad.
package com.mivorio.dev614087.app989456;

public final class AdConfig {

    private AdConfig() {
    }

    /** Banner sizes. */
    public enum AdSize {
        DEFAULT
    }
}
