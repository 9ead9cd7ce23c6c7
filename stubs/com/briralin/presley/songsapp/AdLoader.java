// Stand-in for the ad service: it loads and shows no ad, so the ad container stays empty.
package com.briralin.presley.songsapp;

import android.app.Activity;
import android.widget.LinearLayout;

class AdLoader {
	static void load(Activity activity, LinearLayout container) {
	}

	static void resume() {
	}
}
