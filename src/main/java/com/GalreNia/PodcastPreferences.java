/*
 * Reads one podcast setting.
 */
package com.GalreNia;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's podcast settings, kept in the default shared preferences.
 */
public class PodcastPreferences {
    public static PlayerType getPlayerType(Context context) {
        // A missing setting defaults to STREAM; a stored name that is no PlayerType makes valueOf
        // throw IllegalArgumentException.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
