/*
 * Handles each request on the IntentService worker thread. It reads the item, folder and sound
 * type from the intent and copies the track into that type's public directory. It then inserts the
 * copy into MediaStore, flagged for the chosen type, and sets the returned content URI as that
 * type's default. Any IOException or RuntimeException along the way becomes an ERROR broadcast
 * carrying the exception's text instead of RINGTONE_SET.
 */
package com.briralin.presley.songsapp;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it (a bundled
 * asset from the playlist's folder, or an http file) into the public folder of that sound type,
 * registers the copy with MediaStore and sets it with RingtoneManager. Reports RINGTONE_SET, or
 * ERROR with a MESSAGE, by local broadcast.
 */
public class SetRingtoneService extends IntentService {

	static final String PREFIX = "com.briralin.presley.songsapp.SetRingtoneService.";
	static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	static final String EXTRA_MESSAGE = PREFIX + "MESSAGE";
	static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	static final String ACTION_ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type extra means a ringtone.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		Intent result;
		try {
			File dir = Environment.getExternalStoragePublicDirectory(directoryFor(type));
			// The result of mkdirs is ignored. If the directory cannot be made, creating the
			// output file fails and the error broadcast reports it.
			dir.mkdirs();
			// The copy is named after the URL's last path segment, e.g. "songs/bell.mp3" becomes
			// "bell.mp3", so an earlier copy with the same name is overwritten.
			File file = new File(dir, Uri.parse(item.url).getLastPathSegment());
			copy(item, folder, file);

			String path = file.getAbsolutePath();
			String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, path);
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
			// Exactly one of these three flags is true for the three known types. Any other type
			// value sets none of them while still using the ringtones directory.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			Uri content = MediaStore.Audio.Media.getContentUriForPath(path);
			Uri uri = getContentResolver().insert(content, values);
			// A refused insert is turned into an IOException so it takes the same error path as a
			// failed copy.
			if (uri == null) {
				throw new IOException("MediaStore refused " + path);
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result = new Intent(ACTION_RINGTONE_SET);
		} catch (IOException | RuntimeException e) {
			result = new Intent(ACTION_ERROR);
			result.putExtra(EXTRA_MESSAGE, String.valueOf(e));
		}
		// A receiver's filter must list CATEGORY_DEFAULT to match these broadcasts.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	private static String directoryFor(int type) {
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				return Environment.DIRECTORY_RINGTONES;
		}
	}

	/**
	 * Assets are opened under the folder when one is given, e.g. folder "tones" and URL "bell.mp3"
	 * open "tones/bell.mp3". Other items are fetched over HTTP, and a status other than 200 fails
	 * before anything is written.
	 */
	private void copy(AudioItem item, String folder, File file) throws IOException {
		HttpURLConnection connection = null;
		InputStream in;
		if (item.isLocal()) {
			in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
		} else {
			connection = (HttpURLConnection) new URL(item.url).openConnection();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.url);
			}
			in = connection.getInputStream();
		}
		// The outer finally closes the input and disconnects even when creating or writing the
		// output file fails.
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
