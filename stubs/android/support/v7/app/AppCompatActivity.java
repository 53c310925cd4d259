package android.support.v7.app;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

/**
 * A small stand-in for the Android support library class android.support.v7.app.AppCompatActivity,
 * built on the framework class android.app.Activity. The support action bar is the framework one
 * (a Toolbar is installed with setActionBar), and the object kept across a configuration change
 * is the framework's non-configuration instance.
 */
public class AppCompatActivity extends Activity {

	/**
	 * The window must have no action bar of its own (a NoActionBar theme), as with the support
	 * library.
	 */
	public void setSupportActionBar(Toolbar toolbar) {
		setActionBar(toolbar);
	}

	/**
	 * Null when the window has no action bar.
	 */
	public ActionBar getSupportActionBar() {
		android.app.ActionBar actionBar = getActionBar();
		// Wraps anew on each call, so two calls give different objects; the library returns the
		// same one.
		return actionBar != null ? new ActionBar(actionBar) : null;
	}

	/**
	 * The object to keep for the next instance of this activity across a configuration change;
	 * none by default.
	 */
	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return onRetainCustomNonConfigurationInstance();
	}
}
