/*
 * A LinearLayout that reads an animation duration from its XML attributes and loads a fade
 * animation when built. It keeps a listener that sets the panel GONE when an animation ends. A
 * nested saved state carries one int through a Parcel.
 */
package com.alrelor.suara.burung.perkutut.mp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    private int duration = 300;
    private boolean hidden = false;
    private Animation fadeAnimation = null;

    /**
     * Only onAnimationEnd acts. GONE removes the panel from layout, not just from view, once the
     * animation this listener is attached to finishes.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationStart(Animation animation) {

        }

        @Override
        public final void onAnimationRepeat(Animation animation) {

        }

        @Override
        public final void onAnimationEnd(Animation animation) {
            setVisibility(GONE);
        }
    };

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray array = context.obtainStyledAttributes(attrs,
                ViewResources.StyleableAttrs.SlidingPanel, 0, 0);

        // Index 0 is the first entry of the SlidingPanel styleable array. 300 is used when the
        // attribute is absent.
        duration = array.getInt(0, 300);
        array.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    static class SavedState extends BaseSavedState {

        int value;

        private SavedState(Parcel in) {
            super(in);
            // Reads must mirror writeToParcel: superclass state first, then the int.
            this.value = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(value);
        }

        /**
         * Parcelable needs this static CREATOR to rebuild SavedState instances from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
