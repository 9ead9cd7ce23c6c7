// Stand-in for the support library's ActivityCompat, handing on to the framework Activity.
// Below API 23 permissions are granted at install, so the app never asks for them there.
package android.support.v4.app;

import android.app.Activity;
import android.os.Build;

public class ActivityCompat {
	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		// Below API 23 no result callback arrives, unlike the library.
		if (Build.VERSION.SDK_INT >= 23) activity.requestPermissions(permissions, requestCode);
	}

	public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
		return Build.VERSION.SDK_INT >= 23 && activity.shouldShowRequestPermissionRationale(permission);
	}
}
