package com.briralin.presley.songsapp;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the given files off the main thread; the result is true when every one is gone. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface Callback {
		void onDeleteResult(boolean result);
	}

	private final Callback callback;

	public FileDeleteTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean result = true;
		for (String path : paths) {
			File file = new File(path);
			// A file that is already gone counts as deleted; one failure makes the result false
			// but the rest are still tried.
			result &= file.delete() || !file.exists();
		}
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// The callback may be null.
		if (callback != null) callback.onDeleteResult(result);
	}
}
