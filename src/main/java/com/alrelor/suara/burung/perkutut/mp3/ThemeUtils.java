/*
 * Static helpers that turn theme attributes into colours, resource ids and derived themes.
 * resolveColor and resolveResourceId look up an attribute in the context's theme and follow
 * references. obtainTheme builds a separate theme, and the text colour helpers read from whatever
 * theme they are given, such as one returned by obtainTheme.
 */
package com.alrelor.suara.burung.perkutut.mp3;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and styles from the current theme. -1 stands for a colour the theme does not
 * give, 0 for a missing resource id.
 */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	public static int resolveColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return -1;
		}
		// A literal colour comes back directly in data; otherwise the attribute may point to a
		// colour resource, which is looked up by id.
		if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
			return value.data;
		}
		try {
			return value.resourceId != 0 ? context.getColor(value.resourceId) : -1;
		} catch (Resources.NotFoundException e) {
			return -1;
		}
	}

	public static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return 0;
		}
		if (value.resourceId != 0) {
			return value.resourceId;
		}
		// With references resolved, the id is normally in resourceId; a value still typed as a
		// reference carries its id in data.
		return value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
	}

	/**
	 * The context's theme with the given style (such as a toolbar overlay) applied on top.
	 */
	public static Resources.Theme obtainTheme(Context context, int themeRes) {
		Resources.Theme theme = context.getResources().newTheme();
		theme.setTo(context.getTheme());
		// With force set to true, the style's values replace any the copied theme already sets.
		theme.applyStyle(themeRes, true);
		return theme;
	}

	public static int getPrimaryTextColor(Resources.Theme theme) {
		TypedArray array = theme.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
		int color = array.getColor(0, -1);
		// The colour is read before recycle hands the array back for reuse.
		array.recycle();
		return color;
	}

	/**
	 * The given colour dimmed as the theme dims its secondary text (its alpha is multiplied by the
	 * alpha of textColorSecondary).
	 */
	public static int getSecondaryTextColor(Resources.Theme theme, int color) {
		TypedArray array = theme.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
		int secondary = array.getColor(0, color);
		array.recycle();
		// For example, a colour alpha of 255 with a secondary alpha of 138 gives 255*138/255 =
		// 138, and a colour alpha of 128 gives 128*138/255 = 69.
		int alpha = Color.alpha(color) * Color.alpha(secondary) / 255;
		// The RGB bits of the given colour are kept and only the top byte is replaced.
		return (color & 0x00ffffff) | (alpha << 24);
	}
}
