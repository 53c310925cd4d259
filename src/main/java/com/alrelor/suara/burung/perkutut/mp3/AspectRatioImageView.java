/*
 * ImageView that sizes itself to its drawable's aspect ratio. Attributes choose whether width,
 * height or both are fitted. They can also name an ancestor view whose size, scaled by width and
 * height ratios, caps the space available. onMeasure first shrinks the available content box to
 * that cap. It then derives the free dimension from the drawable's intrinsic size and passes exact
 * measure specs to ImageView.
 */
package com.alrelor.suara.burung.perkutut.mp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
  private final boolean fitToWidth;
  private final boolean fitToHeight;
  private final int ancestorViewId;
  private final double widthRatio;
  private final double heightRatio;

  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    TypedArray typedArray = context.obtainStyledAttributes(attrs, ViewResources.StyleableAttrs.AspectRatioImageView, 
        defStyle, 0);

    // index 0: ratio target flags (1 = width, 2 = height)
    this.fitToWidth = (typedArray.getInt(0, 0) 
        & 1) == 1;
    // Both bits may be set: a flag value of 3 gives 3 & 1 == 1 and 3 & 2 == 2, so both dimensions
    // are fitted.
    this.fitToHeight = (typedArray.getInt(0, 0) 
        & 2) == 2;
    // View.NO_ID means no ancestor cap. Both ratios default to 1.0.
    this.ancestorViewId = typedArray.getResourceId(1, View.NO_ID);
    this.widthRatio = typedArray.getFloat(2, 1.0f);
    this.heightRatio = typedArray.getFloat(3, 1.0f);

    // recycle() returns the TypedArray to the shared pool, so it must come after every read above.
    typedArray.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
    int modeHeight = MeasureSpec.getMode(heightMeasureSpec);

    int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
    int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);

    int paddingWidth = getPaddingLeft() + getPaddingRight();
    int paddingHeight = getPaddingTop() + getPaddingBottom();

    double width = (double) sizeWidth - paddingWidth; 
    double height = (double) sizeHeight - paddingHeight;

    // The ancestor cap applies only when an ancestor ID is set and at least one ratio differs from
    // 1.0; with both ratios at 1.0 the walk is skipped entirely.
    if ((this.ancestorViewId != View.NO_ID) && ((this.widthRatio != 1.0) || (this.heightRatio != 1.0))) {
      View parent = (View) this.getParent();

      // Walks up the parent chain, stopping at the first view whose ID equals the ancestor ID,
      // even if that view has no layout params.
      while (parent != null) {
        if (parent.getId() == this.ancestorViewId) {
          ViewGroup.LayoutParams parentParams = parent.getLayoutParams();
          if (parentParams != null) {

            // A positive layout-param size is used first; MATCH_PARENT (-1) and WRAP_CONTENT (-2)
            // are not positive, so the ancestor's last measured size is used instead. Example:
            // layout width 400, widthRatio 0.5 and padding 20 give a cap of 180.
            double parentWidth = (parentParams.width > 0)
            ? ((parentParams.width * this.widthRatio) - paddingWidth)
            : ((parent.getMeasuredWidth() * this.widthRatio) - paddingWidth);

            double parentHeight = (parentParams.height > 0)
            ? ((parentParams.height * this.heightRatio) - paddingHeight)
            : ((parent.getMeasuredHeight() * this.heightRatio) - paddingHeight);

            // Caps only ever shrink the box, and a cap that is zero or negative is ignored.
            if ((parentHeight > 0.0d) && (height > parentHeight)) {
              height = parentHeight;
            }
            if ((parentWidth > 0.0d) && (width > parentWidth)) {
              width = parentWidth;
            }
          }
          break;
        }
        parent = (View) parent.getParent();
      }
    }

    Drawable d = this.getDrawable();

    if (d != null) {
      if (this.fitToWidth) {
        if (this.fitToHeight) {
          // get the width and height of the drawable
          double dw = d.getIntrinsicWidth();
          double dh = d.getIntrinsicHeight();

          // Drawables with no intrinsic size report -1, so they fall back to ImageView's own
          // measuring.
          if ((dw > 0.0d) && (dh > 0.0d)) {
            // calculate the ratio by which the image must be scaled either 
            //  up or down so that it fits in the space available
            double sx = Math.abs(width / dw);
            double sy = Math.abs(height / dh);

            // The smaller factor keeps the whole image inside the box. Example: box 300x300 and
            // drawable 200x100 give sx 1.5, sy 3.0 and scale 1.5, so the size is 300x150. Adding
            // 0.5 before the int cast rounds to the nearest pixel.
            double scale = Math.min(sx, sy);

            width = (dw * scale) + 0.5d;
            height = (dh * scale) + 0.5d;

            super.onMeasure(MeasureSpec.makeMeasureSpec(((int) width) + paddingWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(((int) height) + paddingHeight, MeasureSpec.EXACTLY));
          } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
          }
        } else {
          // fixed width
          double dw = d.getIntrinsicWidth();
          if (dw > 0.0d) {
            // Height follows width by the drawable's ratio. Example: width 300 with a 200x100
            // drawable gives 150.5, which is cast to 150; the incoming width spec is passed on
            // unchanged.
            height = (width * d.getIntrinsicHeight() / dw) + 0.5d;

            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(((int) height) + paddingHeight, 
                MeasureSpec.EXACTLY));
          } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
          }
        }
      } else if (this.fitToHeight) {
        // fixed height
        double dh = d.getIntrinsicHeight();
        if (dh > 0.0d) {
          // Width follows height. Example: a 200x100 drawable at height 50 gives 100.5, which is
          // cast to 100.
          width = (d.getIntrinsicWidth() * height / dh) + 0.5d;

          super.onMeasure(MeasureSpec.makeMeasureSpec(((int) width) + paddingWidth,
          MeasureSpec.EXACTLY), heightMeasureSpec);
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
          return;
        }
      } else {
        // With neither flag set, plain ImageView measuring is used and any ancestor cap is
        // ignored.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        return;
      }
    } else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}
