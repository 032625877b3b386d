package com.mivorio.dev661033.app734710;

/**
 * How the audio screens play their tracks. The screens read it from PodcastPreferences; STREAM
 * (ordinal 0) is the player type that they send to AudioService in the PLAYER_TYPE extra.
 */
public enum PlayerType {
    STREAM
}
