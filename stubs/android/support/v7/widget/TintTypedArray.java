package android.support.v7.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

/**
 * A small stand-in for the Android support library class android.support.v7.widget.TintTypedArray,
 * built on the framework class android.content.res.TypedArray, which it wraps.
 */
public class TintTypedArray {
	private final TypedArray array;

	private TintTypedArray(TypedArray array) {
		this.array = array;
	}

	public static TintTypedArray obtainStyledAttributes(Context context, AttributeSet set, int[] attrs,
			int defStyleAttr, int defStyleRes) {
		return new TintTypedArray(context.obtainStyledAttributes(set, attrs, defStyleAttr, defStyleRes));
	}

	public int getResourceId(int index, int defValue) {
		return array.getResourceId(index, defValue);
	}

	/**
	 * An inline color, a color resource or a color state list resource; null when the attribute
	 * is not set.
	 */
	public ColorStateList getColorStateList(int index) {
		// The library resolves a resource through AppCompatResources, so themed lists also work
		// below API 23.
		return array.getColorStateList(index);
	}

	public void recycle() {
		array.recycle();
	}
}
