package com.obmeren.lsdthunderclouds;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's podcast settings, kept in the default shared preferences.
 */
public final class PodcastPreferences {

    private static final String KEY_PLAYER_TYPE = "player_type";

    /**
     * @return the stored player type (its enum name), STREAM if none is stored
     */
    public static PlayerType getPlayerType(Context c) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(c)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
