package com.briralin.presley.songsapp;

import android.app.Activity;
import android.content.Context;

/**
 * The title shared when no track is known: the screen's title.
 */
public final class DefaultTitleProvider {

	private DefaultTitleProvider() {
	}

	/** The theme's accent colour, the screen's default accent. */
	public static int getDefaultColor(Context context) {
		return ThemeUtils.getColor(context, android.R.attr.colorAccent);
	}

	/** The screen's title, or the app's name outside a screen. The accent colour does not change the text. */
	public static String getTitle(Context context, int color) {
		// An activity with a null title falls back to the application label.
		if (context instanceof Activity && ((Activity)context).getTitle() != null) {
			return ((Activity)context).getTitle().toString();
		}
		// Used outside an activity.
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
