package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

/**
 * A small stand-in for the Android support library class android.support.v4.view.MenuItemCompat,
 * built on the framework interface android.view.MenuItem.
 */
public final class MenuItemCompat {

	private MenuItemCompat() {
	}

	/**
	 * Shows the layout, inflated, in place of the item's icon.
	 */
	public static MenuItem setActionView(MenuItem item, int resId) {
		return item.setActionView(resId);
	}

	/**
	 * Shows the view in place of the item's icon; null brings the icon back.
	 */
	public static MenuItem setActionView(MenuItem item, View view) {
		return item.setActionView(view);
	}
}
