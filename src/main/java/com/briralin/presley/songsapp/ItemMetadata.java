package com.briralin.presley.songsapp;

/**
 * Tags read from a track's file; a tag the file does not have is null.
 */
public class ItemMetadata {
	public String title;
	public String album;
	public String artist;
	/**
	 * The tag text as read, not parsed.
	 */
	public String year;
}
