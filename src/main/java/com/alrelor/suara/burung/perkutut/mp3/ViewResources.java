/*
 * Groups the styleable arrays that the custom views read their XML attributes from. Each field
 * refers to the generated R array itself, so the index comments must follow attrs.xml.
 */
package com.alrelor.suara.burung.perkutut.mp3;

/**
 * Resources of the custom views.
 */
public final class ViewResources {
	/**
	 * Holds constants only, so no instances are made.
	 */
	private ViewResources() {
	}

	/**
	 * Attribute arrays for obtainStyledAttributes, from res/values/attrs.xml. Each array's order is
	 * the index order its view reads.
	 */
	public static final class StyleableAttrs {
		/**
		 * Holds constants only.
		 */
		private StyleableAttrs() {
		}

		/** 0: slideDuration. */
		public static final int[] SlidingPanel = R.styleable.SlidingPanel;
		/** 0: tintColor. */
		public static final int[] TintableImageView = R.styleable.TintableImageView;
		/** 0: fitTo, 1: ancestor, 2: widthRatio, 3: heightRatio. */
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
