/*
 * Launches one activity of this package under Robolectric with native graphics, draws its decor
 * view into target/<screen>.png and prints its title and visible texts. Host.install runs before
 * the activity is built. Host.idleUntil is then given a condition that never holds, with its time
 * limit taken from the system property wait (default 1500).
 */
package com.briralin.presley.songsapp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the screen named by -Dscreen (default Audio499983) as the host would, writes
 * target/<screen>.png of its window and prints the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		String screen = System.getProperty("screen", "Audio499983");
		Host.install();
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(getClass().getPackage().getName() + "." + screen);
		Activity activity = Robolectric.buildActivity(type).setup().visible().get();
		Host.idleUntil(() -> false, Long.getLong("wait", 1500L));
		View root = activity.getWindow().getDecorView();
		// createBitmap throws IllegalArgumentException when the decor view has zero width or
		// height.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/" + screen + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("title: " + activity.getTitle());
		print(root);
	}

	private static void print(View view) {
		// A view that is not visible ends the walk for its whole subtree, and empty texts are
		// never printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("text: " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
