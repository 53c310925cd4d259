/*
 * Shared base for screens that subclasses fill in through abstract hooks. onCreate lays out the
 * screen, finds the toolbar and turns on the Up arrow, and onPostCreate then colours the toolbar
 * from the theme. Both the Up arrow and the home action rely on getParentClass, which walks
 * getParentClassNamesArray in order. The About item of the options menu opens the About screen,
 * and every other item goes to the superclass. ThemeHelper is a separate utility that matches a
 * theme family by the name of its action bar style.
 */
package com.alrelor.suara.burung.perkutut.mp3;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Locale;

/**
 * Base of the app's screens. onCreate sets the screen's layout through the setContentView() hook
 * and, when the screen wants one, installs R.id.toolbar as the action bar. The toolbar colours
 * are handed to onToolbarSwatchReady once the screen's own onCreate has run, so the views that
 * hook colours are already there. The options menu carries About, and home goes Up to the
 * screen's parent.
 */
public abstract class AndromoActivity extends AppCompatActivity {
	/**
	 * Null when isToolbarEnabled is false or the layout has no R.id.toolbar; onPostCreate and
	 * setToolbarTitle both check for that.
	 */
	protected Toolbar toolbar;

	/**
	 * Tells a theme family ("material", "holo", ...) by the action bar style the theme gives, such
	 * as Widget.Material.Light.ActionBar.Solid.
	 */
	public static class ThemeHelper {
		/**
		 * Wrapping both strings in dots matches whole dot-separated segments only: style
		 * "Widget.Material.Light.ActionBar.Solid" with name "Material" gives
		 * ".widget.material.light.actionbar.solid." containing ".material.", so true, while "mat"
		 * gives false. Locale.US keeps the lowercasing the same on every device locale.
		 */
		public boolean isTheme(Context context, String name) {
			TypedValue value = new TypedValue();
			// A theme with no actionBarStyle belongs to no family.
			if (!context.getTheme().resolveAttribute(android.R.attr.actionBarStyle, value, true)) {
				return false;
			}
			// Uses resourceId when the attribute resolved to a resource, and otherwise falls back
			// to the raw data as the style id.
			int styleId = value.resourceId != 0 ? value.resourceId : value.data;
			try {
				String styleName = context.getResources().getResourceEntryName(styleId);
				return ("." + styleName.toLowerCase(Locale.US) + ".").contains("." + name.toLowerCase(Locale.US) + ".");
			} catch (Resources.NotFoundException e) {
				return false;
			}
		}
	}

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	/**
	 * Class names of the screens that Up may lead to, tried in order.
	 */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	/**
	 * Both the Up arrow in onCreate and the home action use the parent only when this returns
	 * true.
	 */
	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/**
	 * Sets the screen's layout; called from onCreate before anything looks a view up.
	 */
	protected abstract void setContentView();

	/**
	 * Called once the toolbar is set, with the toolbar's colour and title colour, each -1 when
	 * unknown.
	 */
	protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before findViewById, because the toolbar exists only once the layout is set.
		setContentView();
		if (isToolbarEnabled()) {
			toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				ActionBar actionBar = getActionBar();
				// The arrow appears only when some listed parent other than this screen can be
				// loaded.
				if (actionBar != null && isParentReachable() && getParentClass() != null) {
					actionBar.setDisplayHomeAsUpEnabled(true);
				}
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (toolbar != null) {
			// A result of -1 leaves the toolbar's background as the layout set it.
			int swatchColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
			int titleTextColor = -1;
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			// A result of 0 means the theme gives no toolbar_theme, so the title colour stays -1.
			if (toolbarTheme != 0) {
				titleTextColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
			}
			if (swatchColor != -1) {
				toolbar.setBackgroundColor(swatchColor);
			}
			if (titleTextColor != -1) {
				toolbar.setTitleTextColor(titleTextColor);
			}
			// Called on every creation that found a toolbar, even when both colours are -1.
			onToolbarSwatchReady(swatchColor, titleTextColor);
		}
	}

	/**
	 * Sets the window title and the toolbar title, because the toolbar shows its own title once it
	 * is the action bar.
	 */
	protected void setToolbarTitle(int titleId) {
		setTitle(titleId);
		if (toolbar != null) {
			toolbar.setTitle(titleId);
		}
	}

	/**
	 * The screens inflate the options menu themselves and pass false; true inflates it here.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflate) {
		if (inflate) {
			inflater.inflate(R.menu.audio_list_options_menu, menu);
		}
		// The result comes from the superclass whether or not the menu was inflated here.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			// With no reachable parent, the home action still finishes the screen, so it acts like
			// Back.
			Class<?> parent = isParentReachable() ? getParentClass() : null;
			if (parent != null) {
				Intent intent = new Intent(this, parent);
				// CLEAR_TOP with SINGLE_TOP brings back a running parent and drops the screens
				// above it, instead of stacking a second copy.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
			finish();
			return true;
		}
		if (itemId == R.id.about) {
			startActivity(new Intent(this, AndromoAboutActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The first parent class that is not this screen and can be loaded, or null.
	 */
	private Class<?> getParentClass() {
		for (String name : getParentClassNamesArray()) {
			// The screen's own class is skipped, so Up never restarts the same screen.
			if (!name.equals(getClass().getName())) {
				try {
					return Class.forName(name);
				} catch (ClassNotFoundException e) {
					/* A class that can't be loaded is passed over. */
				}
			}
		}
		return null;
	}
}
