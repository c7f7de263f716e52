package com.mivorio.dev842139.app993026;

/**
 * Stand-in for the ad SDK's configuration, which can't be had here: the kinds of ad the screens
 * ask for.
 */
public final class AdConfig {

    private AdConfig() {
    }

    /** Ad types; the screens show content ads. */
    public enum AdType {
        CONTENT
    }

    /** Ad placements; the screens place ads with their content. */
    public enum AdPlacement {
        CONTENT
    }
}
