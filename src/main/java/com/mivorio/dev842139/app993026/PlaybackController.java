package com.mivorio.dev842139.app993026;

import android.content.Context;
import android.content.Intent;

/**
 * Pauses playback when the app goes to the background and resumes it when the app comes back
 * (MivorioApplication.notifyForegroundChanged). Only playback that pause() stopped is resumed:
 * the service's auto-resume flag marks it, and the screens clear that flag whenever the user picks
 * what plays, so a track the user paused or changed is not started again behind their back.
 */
final class PlaybackController {
    private PlaybackController() {
    }

    static void pause(Context context) {
        AudioService service = AudioService.getInstance();
        if (service != null && service.isPlaying()) {
            service.setAutoResume(true);
            context.startService(new Intent(service.getPauseAction(), null, context, AudioService.class));
        }
    }

    static void resume() {
        AudioService service = AudioService.getInstance();
        // The PAUSE that pause() sent may still be queued (an activity recreated), so the PLAY goes
        // after it whatever the state is now.
        if (service != null && service.isAutoResume()) {
            service.setAutoResume(false);
            Context context = MivorioApplication.getAppContext();
            context.startService(new Intent(service.getPlayAction(), null, context, AudioService.class));
        }
    }
}
