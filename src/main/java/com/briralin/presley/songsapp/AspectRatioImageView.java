package com.briralin.presley.songsapp;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that can be sized according to an aspect ratio.
 */
public class AspectRatioImageView extends ImageView {
	
	/**
	 * -1 means no reference ancestor was configured; the ratios then apply only against the
	 * measure spec.
	 */
	private final int referenceViewId;
	private final double heightRatio, widthRatio;
	private final boolean useHeightRatio, useWidthRatio;
	
	/**
	 * Create an instance of AspectRatioImageView
	 * 
	 * @param context the context within which the view is created.
	 * @param attrs the parsed attributes into AspectRatioImageView program resources.
	 */
	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	/**
	 * Create an instance of AspectRatioImageView
	 * 
	 * @param context the context within which the view is created.
	 * @param attrs the parsed attributes into AspectRatioImageView program resources.
	 * @param defStyle An attribute in the current theme that contains a reference to a style resource that supplies
	 *            defaults values for the ImageView. pass 0 if no default style is to be applied.
	 */
	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Ratio basis flags: 1 = width, 2 = height
		useWidthRatio = (a.getInt(R.styleable.AspectRatioImageView_ratio_basis, 0) & 0x01) == 0x01;
		useHeightRatio = (a.getInt(R.styleable.AspectRatioImageView_ratio_basis, 0) & 0x02) == 0x02;
		referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_ratio_reference, -1);
		// Defaults of 1.0 also disable the ancestor lookup in onMeasure, so a reference view id
		// alone has no effect.
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_ratio_width, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_ratio_height, 1.0f);
		a.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		final int hPadding = getPaddingLeft() + getPaddingRight();
		final int vPadding = getPaddingTop() + getPaddingBottom();
		
		// Padding is removed here so ratios act on the content box; it is added back when the
		// final size is built.
		double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
		double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;
		
		// The ancestor bound is only consulted when a reference id is set and at least one ratio
		// differs from 1.0.
		if (referenceViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			
			View ancestor = null;
			for (ViewParent viewParent = this.getParent(); viewParent != null; viewParent = viewParent.getParent()) {
				
				// Assumes every parent up to the root is a View; a non-View parent, such as the
				// view root, would throw ClassCastException if the id is not found first.
				ancestor = (View) viewParent;
				
				if (ancestor.getId() == referenceViewId) {
					final ViewGroup.LayoutParams params = ancestor.getLayoutParams();
					if (params != null) {
						double otherWidth, otherHeight;
						// A fixed layout size wins; MATCH_PARENT and WRAP_CONTENT are negative, so
						// those fall back to the measured size, which may still be zero early in a
						// layout pass.
						if (params.width > 0) {
							otherWidth = params.width;
						}
						else {
							otherWidth = ancestor.getMeasuredWidth();
						}
						// For example, an ancestor 400 wide with widthRatio 0.5 and 20 of padding
						// bounds the content width to 180.
						otherWidth = (otherWidth * widthRatio) - hPadding;
						if (params.height > 0) {
							otherHeight = params.height;
						}
						else {
							otherHeight = ancestor.getMeasuredHeight();
						}
						otherHeight = (otherHeight * heightRatio) - vPadding;
						// The bound only shrinks the available space, never grows it, and a
						// non-positive bound is ignored.
						availableWidth = (otherWidth > 0 && (availableWidth > otherWidth)) ? otherWidth : availableWidth;
						availableHeight = (otherHeight > 0 && (availableHeight > otherHeight)) ? otherHeight
								: availableHeight;
					}
					break;
				}
			}
		}
		
		final Drawable d = getDrawable();
		if (d != null) {
			if (useWidthRatio && useHeightRatio) {
				
				double intrinsicWidth = d.getIntrinsicWidth(), intrinsicHeight = d.getIntrinsicHeight();
				// Drawables without an intrinsic size report -1, and a view with neither side
				// bounded has nothing to fit, so scaling is skipped and the incoming specs are kept.
				if (intrinsicWidth > 0 && intrinsicHeight > 0
						&& (widthMode != MeasureSpec.UNSPECIFIED || heightMode != MeasureSpec.UNSPECIFIED)) {
					
					// An unspecified side, as in a scrolling list, does not limit the scale.
					final double wRatio = widthMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE
							: Math.abs(availableWidth / intrinsicWidth);
					final double hRatio = heightMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE
							: Math.abs(availableHeight / intrinsicHeight);
					// The smaller scale keeps the whole image inside both limits; e.g. a 200x100
					// image in 300x300 scales by 1.5 to 300x150.
					final double minRatio = Math.min(wRatio, hRatio);
					
					// Adding 0.5 before the int cast rounds to nearest instead of truncating.
					intrinsicWidth *= minRatio;intrinsicWidth += 0.5;
					widthSize = (int) intrinsicWidth + hPadding;
					intrinsicHeight *= minRatio;intrinsicHeight += 0.5;
					heightSize = (int) intrinsicHeight + vPadding;
					
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);
				}
			}
			else if (useWidthRatio) {
				final double intrinsicWidth = d.getIntrinsicWidth();
				double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicWidth > 0) {
					// Height follows width with the image proportions; e.g. width 300 with a
					// 200x100 image gives height 150.
					intrinsicHeight = availableWidth * intrinsicHeight / intrinsicWidth;
					intrinsicHeight += 0.5;
					heightSize = (int) intrinsicHeight + vPadding;
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);
				}
			}
			else if (useHeightRatio) {
				final double intrinsicHeight = d.getIntrinsicHeight();
				double intrinsicWidth = d.getIntrinsicWidth();
				if (intrinsicHeight > 0) {
					intrinsicWidth = availableHeight * intrinsicWidth / intrinsicHeight;
					intrinsicWidth += 0.5;
					widthSize = (int) intrinsicWidth + hPadding;
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
				}
			}
		}
		// The forced EXACTLY specs make ImageView take exactly the computed size.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
}
