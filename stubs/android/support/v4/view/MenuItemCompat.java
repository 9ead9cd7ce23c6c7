// Stand-in for the support library's MenuItemCompat, handing on to the framework MenuItem.
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

public class MenuItemCompat {
	public static MenuItem setActionView(MenuItem item, View view) {
		return item.setActionView(view);
	}

	public static MenuItem setActionView(MenuItem item, int resId) {
		return item.setActionView(resId);
	}
}
