package android.support.v7.app;

/**
 * A small stand-in for the Android support library class android.support.v7.app.ActionBar, built
 * on the framework class android.app.ActionBar, which it wraps. It has the shrunk one-letter
 * members that the about screen calls.
 */
public class ActionBar {
	private final android.app.ActionBar actionBar;

	ActionBar(android.app.ActionBar actionBar) {
		this.actionBar = actionBar;
	}

	/**
	 * Shows the action bar.
	 */
	public void a() {
		actionBar.show();
	}

	/**
	 * The shrunk name of a member whose meaning the callers do not tell; nothing depends on it, so
	 * it changes nothing.
	 */
	public void b() {
	}

	/**
	 * Up (back) arrow on the home area.
	 */
	public void a(boolean showHomeAsUp) {
		actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
	}

	/**
	 * Whether the home area can be tapped.
	 */
	public void b(boolean enabled) {
		actionBar.setHomeButtonEnabled(enabled);
	}

	/**
	 * Whether the home icon (logo) shows.
	 */
	public void c(boolean showHome) {
		actionBar.setDisplayShowHomeEnabled(showHome);
	}

	public void a(CharSequence title) {
		actionBar.setTitle(title);
	}
}
