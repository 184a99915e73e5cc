/*
 * Describes one playlist entry, decides what kind of source it is, and passes it through Parcels
 * as a Parcelable. typeOf classifies the entry once from the raw file string and the screen's
 * track type; the later checks read the stored type, except isRemote, which looks at the uri
 * again. Items are compared by uri and title, never by identity, except for the shared empty item.
 */
package com.bradator.sajjansinghrangrootnewsongs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a {@link Playlist}: a bundled asset, a remote file, a live stream or a playlist
 * file (.m3u/.pls) that still has to be expanded into the tracks it lists.
 */
public class AudioItem implements Parcelable {

	/**
	 * What kind of source the uri names.
	 */
	public enum Type {
		ASSET, REMOTE_FILE, LIVE_STREAM, PLAYLIST;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	/**
	 * One instance for every caller of empty(), with "" as uri and title and typed as an asset.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", Type.ASSET);

	public String title;
	public String album = "";
	public String artist = "";
	public String year = "";
	public String uri;
	public String description;
	public Type type;

	public AudioItem(String uri, String title, Type type) {
		this.uri = uri;
		this.title = title;
		this.type = type;
	}

	/**
	 * The type of an entry of a screen's track arrays: a .m3u or .pls file is a playlist, a track
	 * type of "live" a stream, a file with a scheme a remote file and anything else an asset.
	 */
	static Type typeOf(String file, String trackType) {
		// The playlist check comes first, so an http .m3u marked "live" is still PLAYLIST and gets
		// expanded rather than streamed.
		if (isPlaylistFile(file))
			return Type.PLAYLIST;
		if ("live".equalsIgnoreCase(trackType))
			return Type.LIVE_STREAM;
		return isRemoteUri(file) ? Type.REMOTE_FILE : Type.ASSET;
	}

	static boolean isPlaylistFile(String file) {
		if (file == null)
			return false;
		String path = file.toLowerCase();
		int query = path.indexOf('?');
		if (query >= 0)
			path = path.substring(0, query);
		return path.endsWith(".m3u") || path.endsWith(".pls");
	}

	static boolean isRemoteUri(String uri) {
		// Only the http and https prefixes count, so any other form of uri is typed as an asset by
		// typeOf.
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/**
	 * One shared item with no title and no uri; compared by identity.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	public boolean isRemote() {
		return isRemoteUri(uri);
	}

	/**
	 * Only a remote file can be downloaded to the cache; streams never end.
	 */
	public boolean isCacheable() {
		return type == Type.REMOTE_FILE;
	}

	/**
	 * The same track: same uri and title.
	 */
	public boolean matches(AudioItem other) {
		// Two null uris or two null titles count as equal, through equal.
		return other != null && equal(uri, other.uri) && equal(title, other.title);
	}

	public static boolean areEqual(AudioItem a, AudioItem b) {
		// The identity check makes two nulls equal; null against an item is false because matches
		// returns false for null.
		return a == b || (a != null && a.matches(b));
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// createFromParcel reads the values back in this exact order; a field added here must be
		// read at the same place there.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(type.name());
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		out.writeString(description);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates the arguments left to right, so uri, title and type are read in the
			// order they were written; type.name() round-trips through valueOf.
			AudioItem item = new AudioItem(in.readString(), in.readString(), Type.valueOf(in.readString()));
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			item.description = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
