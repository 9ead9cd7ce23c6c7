// Stand-in for the support library's MenuItemCompat, handing on to the framework MenuItem and
// animators. The one-letter method names are the ones the app calls.
package android.support.v4.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RotateDrawable;
import android.view.MenuItem;

import java.util.WeakHashMap;

public class MenuItemCompat {
	private static final WeakHashMap<MenuItem, ObjectAnimator> spinning = new WeakHashMap<>();

	/** Starts the refresh animation: disables the item and spins its icon. */
	public static void b(MenuItem item) {
		item.setEnabled(false);
		Drawable icon = item.getIcon();
		if (icon == null || spinning.containsKey(item)) return;
		RotateDrawable spinner = new RotateDrawable();
		spinner.setDrawable(icon);
		item.setIcon(spinner);
		ObjectAnimator animator = ObjectAnimator.ofInt(spinner, "level", 0, 10000);
		animator.setDuration(1000);
		animator.setRepeatCount(ValueAnimator.INFINITE);
		animator.start();
		spinning.put(item, animator);
	}

	/** Stops the refresh animation: restores the icon and enables the item. */
	public static void a(MenuItem item) {
		ObjectAnimator animator = spinning.remove(item);
		if (animator != null) {
			animator.cancel();
			item.setIcon(((RotateDrawable) animator.getTarget()).getDrawable());
		}
		item.setEnabled(true);
	}
}
