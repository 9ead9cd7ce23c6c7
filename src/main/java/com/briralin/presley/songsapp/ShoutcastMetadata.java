package com.briralin.presley.songsapp;

/**
 * A stream server's statistics, from its shoutcast "7.html" page:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
public class ShoutcastMetadata {

	/**
	 * Shared, and returned by parse on failure; its fields stay zero and its title "", so it must
	 * never be changed.
	 */
	private static final ShoutcastMetadata NONE = new ShoutcastMetadata();

	public int currentListeners;
	/** STREAMSTATUS: 0 when the source is offline. */
	public int online;
	public int peakListeners;
	public int maxListeners;
	/** UNIQUELISTENERS */
	public int totalListeners;
	public int bitrate;
	private String songTitle = "";

	/** The shared "no statistics" value; compare with ==. */
	public static ShoutcastMetadata none() {
		return NONE;
	}

	/** The song now playing, "" if the server names none. */
	public String getDescription() {
		return songTitle;
	}

	/**
	 * Reads the comma-separated line inside the page's body. The song title is the rest of the
	 * line, commas included. Returns none() when the line does not hold the six numbers.
	 */
	static ShoutcastMetadata parse(String page) {
		String text = page;
		// Tags are matched case-insensitively; a page without <body> is parsed whole.
		int start = page.toLowerCase().indexOf("<body>");
		if (start >= 0) {
			text = page.substring(start + "<body>".length());
			int end = text.toLowerCase().indexOf("</body>");
			if (end >= 0) {
				text = text.substring(0, end);
			}
		}
		// A limit of 7 keeps commas in the title: "5,1,9,100,42,128,Artist, Song" gives the title
		// "Artist, Song".
		String[] fields = text.trim().split(",", 7);
		// Exactly six fields parse with an empty title.
		if (fields.length < 6) {
			return NONE;
		}
		ShoutcastMetadata metadata = new ShoutcastMetadata();
		try {
			metadata.currentListeners = Integer.parseInt(fields[0].trim());
			metadata.online = Integer.parseInt(fields[1].trim());
			metadata.peakListeners = Integer.parseInt(fields[2].trim());
			metadata.maxListeners = Integer.parseInt(fields[3].trim());
			metadata.totalListeners = Integer.parseInt(fields[4].trim());
			metadata.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return NONE;
		}
		if (fields.length > 6) {
			metadata.songTitle = fields[6].trim();
		}
		return metadata;
	}
}
