package com.mivorio.dev842139.app993026;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * A preference fragment whose only override, onCreatePreferences(), does nothing.
 */
public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
    /**
     * Intentionally empty.
     */
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }

}
