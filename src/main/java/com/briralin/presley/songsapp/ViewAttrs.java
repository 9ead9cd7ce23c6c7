package com.briralin.presley.songsapp;

/** Attribute sets the app's custom views read. */
final class ViewAttrs {
	static final class Styleable {
		/** Indexes: 0 ratio_basis, 1 ratio_height, 2 ratio_reference, 3 ratio_width. */
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
