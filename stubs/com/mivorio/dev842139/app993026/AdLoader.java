package com.mivorio.dev842139.app993026;

import android.content.Context;
import android.view.ViewGroup;

/**
 * Stand-in for the ad SDK's loader, which can't be had here. It shows no ads: the ad layouts the
 * screens pass stay empty.
 */
public final class AdLoader {

    private AdLoader() {
    }

    /** Stands in for starting the ad SDK when the application starts. */
    public static void init() {
    }

    /** Stands in for showing an ad of the given type in the layout. */
    public static void showAd(Context context, ViewGroup adLayout, AdConfig.AdType type, boolean fill) {
    }

    /** Stands in for loading an ad into the layout. */
    public static void load(Context context, ViewGroup adLayout) {
    }

    /** Stands in for dropping the loaded ads so the next load fetches new ones. */
    public static void refresh() {
    }
}
