/*
 * An ImageView that tints its image with a color filter picked from a ColorStateList by the
 * current drawable state. Both constructors read the tint from XML, and setTint replaces it at
 * runtime. drawableStateChanged reapplies it on state changes, sharing the tintList and tintMode
 * fields, with the mode defaulting to SRC_IN.
 */
package com.alrelor.suara.burung.perkutut.mp3;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

    private ColorStateList tintList;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadTintAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadTintAttributes(context, attrs, defStyle);
    }

    private void applyTint() {
        if (tintList != null) {
            // If no state in the list matches, the default 0 is used, which gives a fully
            // transparent color.
            setColorFilter(tintList.getColorForState(getDrawableState(), 0),
                    tintMode);
        }
    }

    private void loadTintAttributes(Context context, AttributeSet attrs, int defStyle) {
        try {
            // With a null context nothing is read, and the view stays untinted.
            if(context != null) {
                TintTypedArray array = TintTypedArray.obtainStyledAttributes(context, attrs,
                        ViewResources.StyleableAttrs.TintableImageView, defStyle, 0);
                // A referenced color resource is resolved through AppCompatResources. Otherwise
                // the attribute is read as an inline color, which can yield null and leave the
                // view untinted.
                int resourceId = array.getResourceId(0, 0);
                if (resourceId != 0) {
                    tintList = AppCompatResources.getColorStateList(context, resourceId);
                } else {
                    tintList = array.getColorStateList(0);
                }
                array.recycle();
                applyTint();
            }
        } catch (Resources.NotFoundException e) {
            /* Tint resources that can't be found are ignored. */
        }
    }

    /**
     * A null list clears any filter. A non-null list is applied at once and the view is
     * invalidated to redraw.
     */
    public final void setTint(ColorStateList tintList, PorterDuff.Mode mode) {
        this.tintList = tintList;
        this.tintMode = mode;

        if (tintList != null) {
            super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), mode);
            invalidate();
        }
        else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A list that isn't stateful gives the same color in every state, so it needs no
        // reapplying here.
        if ((tintList != null) && tintList.isStateful()) {
            applyTint();
        }
    }
}
