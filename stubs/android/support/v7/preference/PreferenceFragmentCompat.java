package android.support.v7.preference;

import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * A small stand-in for the Android support library class
 * android.support.v7.preference.PreferenceFragmentCompat, built on the framework class
 * android.preference.PreferenceFragment.
 */
public abstract class PreferenceFragmentCompat extends PreferenceFragment {

	/**
	 * The shrunk name of onCreatePreferences: a subclass adds its preferences here. It is called
	 * once, from onCreate.
	 */
	public abstract void a();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Passes nothing; the library passes the saved state and a root key.
		a();
	}
}
