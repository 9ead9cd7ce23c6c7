/*
 * Holds one playlist track's URL, text fields and Type, and decides from the Type alone whether
 * the track is local, cacheable or a live stream. Two tracks count as the same when their type and
 * URL match, with the other fields ignored. The item travels between components as a Parcelable.
 */
package com.briralin.presley.songsapp;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {

	/**
	 * What a track is; the names are those of the track_types arrays.
	 */
	public enum Type {
		ASSET, FILE, STREAM, FEED;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		public static Type fromName(String name) {
			// Trimming and upper-casing with Locale.US turns a name like " stream " into STREAM on
			// any device locale; an unknown name makes valueOf throw IllegalArgumentException.
			return valueOf(name.trim().toUpperCase(Locale.US));
		}
	}

	private static final AudioItem NONE = new AudioItem("", "", "", Type.FILE);

	public String url;
	public String title;
	public String description;
	public String album;
	public String artist;
	public String year;
	public Type type;

	public AudioItem(String url, String title, String description, Type type) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	public static AudioItem none() {
		return NONE;
	}

	public boolean isLocal() {
		return type == Type.ASSET;
	}

	public boolean isCacheable() {
		return type == Type.FILE;
	}

	/** A live stream: the shared text shows its URL instead of a title. */
	public boolean isNowPlaying() {
		return type == Type.STREAM;
	}

	public boolean isSameTrack(AudioItem other) {
		return other != null && type == other.type && TextUtils.equals(url, other.url);
	}

	public static boolean sameTrack(AudioItem a, AudioItem b) {
		// Two nulls match; a null and a non-null never do.
		return a == null ? b == null : a.isSameTrack(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The field order here must match the reads in createFromParcel, and type must be non-null
		// because its name is written.
		out.writeString(url);
		out.writeString(title);
		out.writeString(description);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Type is filled in last because it was written last.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			item.type = Type.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
