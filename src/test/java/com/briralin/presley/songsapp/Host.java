package com.briralin.presley.songsapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * The host's part that Robolectric leaves out: bindService hands over the real AudioService and
 * AudioCacheService, and every started service intent is delivered to the service it names, one
 * instance per service class.
 */
final class Host {

	/**
	 * One instance per class name. Binding and started intents both reach that instance.
	 */
	private static final Map<String, Service> services = new HashMap<>();
	/**
	 * Never reset, so start ids keep rising across tests, starting at 1.
	 */
	private static int startId;

	private Host() {
	}

	/** Call before building an activity. */
	static void install() {
		// Each test gets new service instances.
		services.clear();
		Application app = RuntimeEnvironment.getApplication();
		ShadowApplication shadow = shadowOf(app);
		// The binder comes from the same instance service() returns, so the screen and the test
		// talk to one service.
		shadow.setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				service(AudioService.class.getName()).onBind(new Intent()));
		Intent cache = new Intent(app, AudioCacheService.class);
		shadow.setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
				service(AudioCacheService.class.getName()).onBind(cache));
	}

	@SuppressWarnings("unchecked")
	static <T extends Service> T service(String className) {
		Service s = services.get(className);
		if (s == null) {
			try {
				// Only created, never started; onStartCommand comes through deliverStarted.
				s = Robolectric.buildService((Class<T>) Class.forName(className)).create().get();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			services.put(className, s);
		}
		return (T) s;
	}

	/** Delivers the started service intents; returns true if there were any. */
	static boolean deliverStarted() {
		Application app = RuntimeEnvironment.getApplication();
		boolean any = false;
		Intent intent;
		// Drains the queue. The result is true even when every intent was skipped.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			any = true;
			// Robolectric records each bindService intent as started too: the screens bind
			// AudioCacheService with an intent without action, which is no start.
			if (intent.getComponent() != null && (intent.getAction() != null
					|| !intent.getComponent().getClassName().equals(AudioCacheService.class.getName()))) {
				service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
			}
		}
		return any;
	}

	/** Runs the main looper and the started services until the condition holds or time runs out. */
	static boolean idleUntil(BooleanSupplier condition, long timeoutMillis) {
		// The condition is checked before the deadline, so it is always tried at least once.
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			deliverStarted();
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				// Gives the download and server threads time to run between rounds.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
	}

	/** Runs the main looper and the started services for a short while. */
	static void idle() {
		// The condition is never true, so this always runs the whole 500 ms.
		idleUntil(() -> false, 500);
	}
}
