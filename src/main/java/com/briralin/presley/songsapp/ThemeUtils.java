package com.briralin.presley.songsapp;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from a context's theme.
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The colour an attribute of the context's theme gives, or 0 if it gives none. */
	public static int getColor(Context context, int attr) {
		// The TypedArray must be recycled, hence the finally.
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		try {
			// A theme colour that is itself 0 (transparent) cannot be told apart from a missing
			// one.
			return a.getColor(0, 0);
		} finally {
			a.recycle();
		}
	}

	/** The resource an attribute of the context's theme names, or 0 if absent. */
	public static int resolveAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return 0;
		}
		// With references resolved, resourceId names the resource; data is used only for an
		// unresolved reference, and any other inline value gives 0.
		return value.resourceId != 0 ? value.resourceId : value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
	}

	/** The context seen through the given theme. */
	public static Context getTheme(Context context, int themeRes) {
		return new ContextThemeWrapper(context, themeRes);
	}

	/** The theme's primary text colour: the colour that contrasts with its background. */
	public static int getContrastColor(Context theme) {
		return getColor(theme, android.R.attr.textColorPrimary);
	}

	/** The colour mixed half and half with the theme's primary colour, keeping its alpha. */
	public static int blendColor(Context theme, int color) {
		int base = getColor(theme, android.R.attr.colorPrimary);
		// Integer halves truncate: red 255 with 0 gives 127. The base colour's alpha is ignored.
		return Color.argb(Color.alpha(color),
				(Color.red(color) + Color.red(base)) / 2,
				(Color.green(color) + Color.green(base)) / 2,
				(Color.blue(color) + Color.blue(base)) / 2);
	}
}
