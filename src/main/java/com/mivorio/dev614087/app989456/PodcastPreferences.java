/*
 * Reads the stored player type from the default shared preferences, falling back to STREAM when
 * nothing is stored under the key.
 */
package com.mivorio.dev614087.app989456;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's playback settings, kept in the default shared preferences.
 */
public class PodcastPreferences {

    private static final String KEY_PLAYER_TYPE = "player_type";

    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored text names no PlayerType
        // constant, so anything written under this key must be a constant's exact name.
        return PlayerType.valueOf(name);
    }
}
