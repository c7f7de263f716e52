package com.mivorio.dev842139.app993026;

import android.app.Application;

/**
 * Stand-in for the AirBop push SDK's base Application class (AirBopApplication), which can't be
 * had here. It adds nothing to Application: push registration is left out.
 */
public class AirBopApplication extends Application {
}
