/*
 * Plain mutable holder for tag text; fields that are never set stay null.
 */
package com.bradator.sajjansinghrangrootnewsongs;

/**
 * The tags of an audio file.
 */
public class TrackInfo {
	public String artist;
	public String album;
	public String year;
	public String genre;
}
