package com.mivorio.dev842139.app993026;

import android.content.Context;
import android.view.ViewGroup;

/**
 * Stand-in for the ad SDK's banner helper, which can't be had here. It shows no banner: the ad
 * layout stays empty.
 */
public final class AdHelper {

    private AdHelper() {
    }

    /** Stands in for showing a banner for the placement in the layout. */
    public static void showBanner(Context context, ViewGroup adLayout, AdConfig.AdPlacement placement, boolean fill) {
    }
}
