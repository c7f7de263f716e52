package com.mivorio.dev842139.app993026;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

/**
 * The podcast settings, in the app's default preferences where MivorioPreferencesFragment keeps
 * the user's settings.
 */
public final class PodcastPreferences {

    static final String PLAYER_TYPE_KEY = "podcast_player_type";

    private PodcastPreferences() {
    }

    /**
     * @return the stored player type, STREAM when none is stored or the stored name is not a
     *         PlayerType
     */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_TYPE_KEY, null);
        for (PlayerType type : PlayerType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return PlayerType.STREAM;
    }
}
