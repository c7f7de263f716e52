/*
 * Application class that installs MultiDex, keeps static handles to the app's resources and
 * context, and counts started activities. Each activity start and stop updates
 * startedActivityCount. The foreground listener hears true when the count goes from 0 to 1, and
 * false when it drops back to 0. onCreate also runs the app and ad initializers and configures the
 * rating prompt. notifyForegroundChanged resumes playback on true and pauses it on false, passing
 * the stored context.
 */
package com.mivorio.dev842139.app993026;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import hotchemi.android.rate.AppRate;

public class MivorioApplication extends AirBopApplication {
    private static Resources resources;
    /**
     * Set in onCreate, so getAppContext returns null before then.
     */
    private static Context appContext;

    /**
     * The number of Activities that are currently started.
     */
    public int startedActivityCount = 0;
    /**
     * Notified when the app moves between the foreground and the background.
     */
    public static ForegroundListener foregroundListener;

    /**
     * Listener interface
     */
    public interface ForegroundListener {
        void onForegroundChanged(boolean isInForeground);
    }

    public static Context getAppContext() {
        return appContext;
    }

    static void notifyForegroundChanged(boolean isInForeground) {
        if (isInForeground) {
            PlaybackController.resume();
        } else {
            PlaybackController.pause(appContext
            );
        }

    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs here, before onCreate, so that code in secondary dex files can be loaded during
        // startup.
        MultiDex.install(this);
    }
    @Override
    public void onCreate() {
        super.onCreate();

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                startedActivityCount++;
                // Moving from one activity to another starts the new one before the old one stops,
                // so the count goes 1, 2, 1 and no change is reported.
                if (startedActivityCount == 1 && foregroundListener != null) {
                    foregroundListener.onForegroundChanged(true);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivityCount--;
                // Only the last stop reports background; a listener set while activities are
                // already started misses the earlier foreground change.
                if (startedActivityCount == 0 && foregroundListener != null) {
                    foregroundListener.onForegroundChanged(false);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });

        // Both statics are set before the initializers run.
        resources = getResources();
        appContext = getApplicationContext();
        AppInitializer.init();
        AdLoader.init();

        // Configure the rating prompt and count this launch
        AppRate.with(this).setInstallDays(1).setLaunchTimes(0).setRemindInterval(2)
                .setMessage(R.string.rate_popup_text).monitor();
    }
}
