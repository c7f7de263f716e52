package com.mivorio.dev842139.app993026;

/**
 * How podcast tracks are played, the setting PodcastPreferences keeps. The screens only stream:
 * they send it as PLAYER_TYPE 0, the ordinal of STREAM.
 */
public enum PlayerType {
    STREAM
}
