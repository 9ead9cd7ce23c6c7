/*
 * Builds the view from an attribute set (a ratio basis, the content view as reference and a width
 * ratio of 0.5) with a 200x100 drawable, so the image is 2:1. Each view is measured with an exact
 * width of 300 and a height of at most 300, and the measured size is checked for each basis, with
 * and without a reference ancestor.
 */
package com.briralin.presley.songsapp;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The README example's attributes, on a 200x100 image. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private AspectRatioImageView inflate(String basis) {
		AspectRatioImageView view = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.ratio_basis, basis)
				.addAttribute(R.attr.ratio_reference, "@android:id/content")
				.addAttribute(R.attr.ratio_width, "0.5")
				.build());
		ShapeDrawable image = new ShapeDrawable();
		image.setIntrinsicWidth(200);
		image.setIntrinsicHeight(100);
		view.setImageDrawable(image);
		return view;
	}

	private static void measure(AspectRatioImageView view) {
		view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
	}

	@Test
	public void widthBasisGivesTheHeightFromTheImageProportions() {
		AspectRatioImageView view = inflate("width");
		measure(view);
		assertEquals(300, view.getMeasuredWidth());
		// With the width basis the 300 width is kept and the height follows the 2:1 image: 300 / 2
		// = 150.
		assertEquals(150, view.getMeasuredHeight());
	}

	@Test
	public void bothBasesInAScrollingListFitTheBoundedSide() {
		AspectRatioImageView view = inflate("width|height");
		// An unspecified height, as a scrolling list gives, leaves only the width bounded. So both
		// bases give the same 300 by 150 as the width basis alone.
		view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());
	}

	@Test
	public void referenceAncestorBoundsTheWidthByTheWidthRatio() {
		FrameLayout content = new FrameLayout(context);
		content.setId(android.R.id.content);
		content.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		AspectRatioImageView view = inflate("width");
		content.addView(view);
		measure(view);
		// Half of the 400 wide ancestor bounds the width the height follows: 200 wide gives 100 high.
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(100, view.getMeasuredHeight());

		// With both bases the reference bound applies to the width itself: it shrinks from 300 to
		// 200, and the height follows at 100.
		view = inflate("width|height");
		content.removeAllViews();
		content.addView(view);
		measure(view);
		assertEquals(200, view.getMeasuredWidth());
		assertEquals(100, view.getMeasuredHeight());
	}
}
