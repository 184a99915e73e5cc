/*
 * parse turns the text of a SHOUTcast status page into listener counts, an on-air flag, a bitrate
 * and a song title. empty() returns one shared instance for no status.
 */
package com.bradator.sajjansinghrangrootnewsongs;

/**
 * A live stream's status as its SHOUTcast server reports it.
 */
public class StreamMetadata {

	private static final StreamMetadata EMPTY = new StreamMetadata();

	public int currentListeners;
	/** 1 while the stream is on the air, 0 when it is not. */
	public int online;
	public int peakListeners;
	public int maxListeners;
	public int totalListeners;
	public int bitrate;
	private String songTitle = "";

	/** The one shared status of nothing, compared by identity. */
	public static StreamMetadata empty() {
		return EMPTY;
	}

	/** What the stream is playing. */
	public String getDescription() {
		return songTitle;
	}

	/**
	 * Reads a SHOUTcast v1 status page (7.html): "current,status,peak,max,unique,bitrate,song"
	 * inside the body; null when text is not such a page.
	 */
	static StreamMetadata parse(String text) {
		// Removes everything up to the opening body tag and everything from the closing tag on,
		// ignoring case and across lines. Text with no body tag is kept whole.
		String body = text.replaceAll("(?is).*<body[^>]*>", "").replaceAll("(?is)</body>.*", "").trim();
		// The limit of 7 keeps commas inside the song title: "3,1,5,100,42,128,A, B" gives the
		// title "A, B". Exactly six fields still parse, with an empty title.
		String[] fields = body.split(",", 7);
		if (fields.length < 6)
			return null;
		try {
			StreamMetadata data = new StreamMetadata();
			data.currentListeners = Integer.parseInt(fields[0].trim());
			data.online = Integer.parseInt(fields[1].trim());
			data.peakListeners = Integer.parseInt(fields[2].trim());
			data.maxListeners = Integer.parseInt(fields[3].trim());
			data.totalListeners = Integer.parseInt(fields[4].trim());
			data.bitrate = Integer.parseInt(fields[5].trim());
			data.songTitle = fields.length > 6 ? fields[6].trim() : "";
			return data;
		} catch (NumberFormatException e) {
			// Any non-integer among the first six fields means the text is not a status page.
			return null;
		}
	}
}
