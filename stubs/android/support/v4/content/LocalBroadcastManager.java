// Stand-in for the support library's LocalBroadcastManager: broadcasts stay in this process and are
// delivered, like the real one, later on the main looper to the receivers whose IntentFilter matches.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocalBroadcastManager {
	private static LocalBroadcastManager instance;

	private final Context appContext;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<IntentFilter> filters = new ArrayList<>();
	private final List<BroadcastReceiver> receivers = new ArrayList<>();

	private LocalBroadcastManager(Context appContext) {
		this.appContext = appContext;
	}

	/** One instance per application (a new application, as in each test, gets a fresh one). */
	public static synchronized LocalBroadcastManager getInstance(Context context) {
		Context app = context.getApplicationContext();
		if (instance == null || instance.appContext != app) instance = new LocalBroadcastManager(app);
		return instance;
	}

	public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		receivers.add(receiver);
		filters.add(filter);
	}

	public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
		for (int i = receivers.size() - 1; i >= 0; i--) {
			if (receivers.get(i) == receiver) {
				receivers.remove(i);
				filters.remove(i);
			}
		}
	}

	/** Queues the intent for every matching receiver; true if there was one. */
	public boolean sendBroadcast(final Intent intent) {
		String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
		final List<BroadcastReceiver> targets = new ArrayList<>();
		synchronized (this) {
			for (int i = 0; i < filters.size(); i++) {
				if (filters.get(i).match(intent.getAction(), type, intent.getScheme(), intent.getData(),
						intent.getCategories(), "LocalBroadcastManager") >= 0) {
					targets.add(receivers.get(i));
				}
			}
		}
		if (targets.isEmpty()) return false;
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (BroadcastReceiver receiver : targets) {
					if (isRegistered(receiver)) receiver.onReceive(appContext, intent);
				}
			}
		});
		return true;
	}

	private synchronized boolean isRegistered(BroadcastReceiver receiver) {
		return receivers.contains(receiver);
	}
}
