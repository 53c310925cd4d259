/*
 * Support-library preference fragment that overrides a() with an empty body.
 */
package com.alrelor.suara.burung.perkutut.mp3;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public final void a() {
    }

}
