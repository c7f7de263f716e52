/*
 * Robolectric tests of the application class's start-up work. The first checks that each onCreate
 * raises the launch counter that AppRate keeps in shared preferences, and that it keeps the
 * install date from the first launch. The second starts an AudioService through a service
 * controller and moves an activity through its lifecycle. It checks that going to the background
 * sends a pause and coming back sends a resume, but only while auto-resume is on. The shadow
 * application captures the intents the app starts, and the test feeds them to the service by hand
 * in the order they were sent.
 */
package com.mivorio.dev842139.app993026;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import hotchemi.android.rate.AppRate;

import java.lang.reflect.Field;
import java.time.Duration;

/** The app's start: the rate prompt's launch count, and playback following the app to the background and back. */
@RunWith(RobolectricTestRunner.class)
public class MivorioApplicationTest {
    private final MivorioApplication app = (MivorioApplication) RuntimeEnvironment.getApplication();

    @Test
    public void eachLaunchIsCountedForTheRatePrompt() throws Exception {
        // AppRate keeps the first context it is given, and each test has an app of its own.
        Field singleton = AppRate.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        // Nulling the static field makes the next onCreate build a new AppRate, which counts
        // launches in this test's preferences.
        singleton.set(null, null);
        SharedPreferences prefs = app.getSharedPreferences("android_rate_pref_file", 0);
        // commit, not apply, so the preferences are empty before onCreate reads the counter.
        prefs.edit().clear().commit();
        app.onCreate();
        assertEquals(1, prefs.getInt("android_rate_launch_times", 0));
        // Kept so the second launch can be checked to leave the install date unchanged.
        long installDate = prefs.getLong("android_rate_install_date", 0);
        assertTrue(installDate > 0);
        app.onCreate();
        assertEquals(2, prefs.getInt("android_rate_launch_times", 0));
        assertEquals(installDate, prefs.getLong("android_rate_install_date", 0));
    }

    @Test
    public void theBackgroundPausesAndTheForegroundResumesWhatItPaused() throws Exception {
        AudioServiceTest.addMedia(app);
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        AudioService service = controller.get();
        AudioService.setPlaylist(AudioServiceTest.playlist(app, "one"));
        controller.withIntent(new Intent(service.getPlayAction(), null, app, AudioService.class)).startCommand(0, 1);
        // Advances the main looper by 100 ms so the preparing and starting posted by the play
        // command finish before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(service.isPlaying());
        ShadowApplication shadowApp = shadowOf(app);
        // Drops the play start recorded above, so the next started service seen is one the
        // lifecycle sent.
        shadowApp.clearStartedServices();

        // The controller sends the service the intents a screen would; they are handed on here.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // Setting the activity up and showing it sends nothing to the service.
        assertNull(shadowApp.peekNextStartedService());
        activity.pause().stop();
        // getNextStartedService takes the pause intent off the queue, and startCommand delivers it
        // with start id 2.
        controller.withIntent(shadowApp.getNextStartedService()).startCommand(0, 2);
        assertTrue(service.isPaused());
        activity.start();
        controller.withIntent(shadowApp.getNextStartedService()).startCommand(0, 3);
        assertTrue(service.isPlaying());

        // A pause of the user's is left alone.
        service.setAutoResume(false);
        // This pause comes from the user, so turning auto-resume off beforehand means the later
        // start must not resume it.
        controller.withIntent(new Intent(service.getPauseAction(), null, app, AudioService.class)).startCommand(0, 4);
        activity.stop();
        activity.start();
        // Neither the stop nor the start queued an intent, so the service is still paused.
        assertNull(shadowApp.peekNextStartedService());
        assertTrue(service.isPaused());
        // Destroys the service so its player is released at the end of the test.
        controller.destroy();
    }
}
