package com.mivorio.dev842139.app993026;

/**
 * Startup work that MivorioApplication.onCreate runs once the app context is set.
 */
final class AppInitializer {

    private AppInitializer() {
    }

    /**
     * Registers the foreground listener, so that the app going to the background pauses playback
     * and coming back resumes it (MivorioApplication.notifyForegroundChanged).
     */
    static void init() {
        MivorioApplication.foregroundListener = MivorioApplication::notifyForegroundChanged;
    }
}
