package com.mivorio.dev661033.app734710;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback preferences, kept in the app's default shared preferences.
 */
public class PodcastPreferences {
    static final String PLAYER_TYPE = "PLAYER_TYPE";

    /**
     * @return The saved player type, or PlayerType.STREAM when none was saved.
     */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_TYPE, PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
