/*
 * Repeats the task on the main looper: schedule() waits one interval before the first run, then
 * each run posts the next, until cancel() drops the pending tick.
 */
package com.briralin.presley.songsapp;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread until cancelled.
 */
public class BlinkHelper {

	private static final long INTERVAL_MILLIS = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			task.run();
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};

	public BlinkHelper(Runnable task) {
		this.task = task;
	}

	public void schedule() {
		// Drops any pending tick first, so calling schedule() twice keeps a single chain.
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, INTERVAL_MILLIS);
	}

	public void cancel() {
		handler.removeCallbacks(tick);
	}
}
