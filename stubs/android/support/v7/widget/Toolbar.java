package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A small stand-in for the Android support library class android.support.v7.widget.Toolbar, built
 * on the framework class android.widget.Toolbar (API 21), which does all the work. It can be
 * inflated from XML under the support name.
 */
public class Toolbar extends android.widget.Toolbar {

	public Toolbar(Context context) {
		super(context);
	}

	/**
	 * Reads android: attributes only; the library's app: ones are ignored here.
	 */
	public Toolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Toolbar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
}
