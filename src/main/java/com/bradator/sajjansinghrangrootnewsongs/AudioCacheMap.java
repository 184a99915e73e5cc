/*
 * Holds download records keyed by track uri and saves them as JSON in the app's private files. The
 * setters create records lazily through track, while the getters fall back to CacheItem.empty(),
 * so an unknown key never yields null. The loader and updater services call readFile, and the
 * savers call writeFile, which writes a .tmp sibling and renames it over the target. mergeFrom
 * combines two maps, and cachedFile lets the player find a download in the shared map registered
 * with AudioCacheService. Status changes go to statusListener, and deletions started by a merge go
 * to deleteListener.
 */
package com.bradator.sajjansinghrangrootnewsongs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache records of one cache file: track uri to {@link CacheItem}. Downloaded files live in
 * the app's cache directory (java.io.tmpdir on Android). Safe to read from worker threads.
 */
public class AudioCacheMap {

	/**
	 * Told whether a file the map deleted is gone.
	 */
	public interface FileDeleteListener {
		void onDeleteResult(String fromUri, String path, boolean success);
	}

	/**
	 * One shared instance, so a setter called on it adds a record that every holder of EMPTY then
	 * sees.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/** The cache file every screen makes current. */
	static final String SHARED_FILE = "audio_cache.dat";

	/**
	 * Volatile, so a listener set on one thread is seen by setStatus and by delete callbacks that
	 * run on other threads.
	 */
	public volatile StatusListener statusListener;
	public volatile FileDeleteListener deleteListener;

	/**
	 * ConcurrentHashMap rejects null keys, which is why the public lookups check key for null
	 * before calling get.
	 */
	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	public AudioCacheMap(FileDeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	public boolean isTracked(String key) {
		return key != null && items.containsKey(key);
	}

	/**
	 * The record of key, or {@link CacheItem#empty()} when it is not tracked.
	 */
	public CacheItem getItem(String key) {
		CacheItem item = key != null ? items.get(key) : null;
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * Returns the existing record or inserts a new one, so setting any field of an untracked key
	 * starts tracking it.
	 */
	private CacheItem track(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			items.put(key, item = new CacheItem(key));
		}
		return item;
	}

	/**
	 * Whether a downloaded file is kept for key.
	 */
	public boolean hasFile(String key) {
		CacheItem item = key != null ? items.get(key) : null;
		// A file counts only if keep is set and the path is non-empty; setPath stores null as "",
		// so a cleared path reads as no file.
		return item != null && item.keep && item.path.length() > 0;
	}

	/**
	 * The downloaded file of uri in the screens' cache, null when there is none.
	 */
	static String cachedFile(String uri) {
		AudioCacheMap shared = AudioCacheService.getRegisteredCache(SHARED_FILE);
		// The record must keep a file and that file must still exist on disk; if it was removed
		// outside the map, the result is null and the player uses the uri instead.
		return shared != null && shared.hasFile(uri) && new File(shared.getPath(uri)).exists() ? shared.getPath(uri) : null;
	}

	public String getPath(String key) {
		return getItem(key).path;
	}

	public void setPath(String key, String path) {
		track(key).path = path != null ? path : "";
	}

	public CacheItem.Status getStatus(String key) {
		return getItem(key).status;
	}

	public void setStatus(String key, CacheItem.Status status) {
		CacheItem item = track(key);
		if (item.status != status) {
			item.status = status;
			StatusListener listener = statusListener;
			if (listener != null)
				listener.onStatusChanged(key, status);
		}
	}

	public void setFlag(String key, boolean keep) {
		track(key).keep = keep;
	}

	public void setProgress(String key, int progress) {
		track(key).progress = progress;
	}

	public String getCacheDirectory() {
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
	}

	/**
	 * A new file name in the cache directory for key's download, keeping its extension.
	 */
	public String makeTempPath(String key) {
		String name = key.substring(key.lastIndexOf('/') + 1);
		int query = name.indexOf('?');
		if (query >= 0)
			name = name.substring(0, query);
		int dot = name.lastIndexOf('.');
		String extension = dot >= 0 ? name.substring(dot) : "";
		// The hex nanoTime part gives repeated downloads of the same key different names, even
		// though the hash prefix is the same.
		return new File(getCacheDirectory(), Integer.toHexString(key.hashCode()) + '_'
				+ Long.toHexString(System.nanoTime()) + extension).getPath();
	}

	/**
	 * Takes the records of other that this map lacks, or that have a kept file where this map's
	 * have none. Where both keep a file of the same track, other's copy is deleted.
	 */
	public void mergeFrom(AudioCacheMap other) {
		// Records from other are put in by reference, so afterwards both maps share those
		// CacheItem objects.
		for (final CacheItem theirs : other.items.values()) {
			CacheItem mine = items.get(theirs.fileName);
			// Theirs is taken when this map has no record, or when ours keeps no file and theirs
			// does; in every other case our record stays.
			if (mine == null || (!mine.keep && theirs.keep)) {
				items.put(theirs.fileName, theirs);
			} else if (mine.keep && theirs.keep && !mine.path.equals(theirs.path)) {
				new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
					@Override
					public void onDeleteComplete(boolean success) {
						FileDeleteListener listener = deleteListener;
						if (listener != null)
							listener.onDeleteResult(theirs.fileName, theirs.path, success);
					}
				}).execute(theirs.path);
			}
		}
	}

	/**
	 * The map saved in the app's private file filename; FileNotFoundException when there is none.
	 */
	static AudioCacheMap readFile(Context context, String filename) throws IOException {
		InputStream in = context.openFileInput(filename);
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			// read returns -1 at the end of the stream, so the loop collects the whole file.
			while ((count = in.read(buffer)) > 0)
				bytes.write(buffer, 0, count);
			// UTF-8 matches the encoding writeFile uses.
			return fromJson(bytes.toString("UTF-8"));
		} catch (JSONException e) {
			// JSON errors are turned into an IOException that names the file, so callers deal with
			// a single exception type.
			throw new IOException("Not a cache file: " + filename, e);
		} finally {
			in.close();
		}
	}

	void writeFile(Context context, String filename) throws IOException {
		// Writing to a .tmp file and then renaming it leaves the previous cache file intact if
		// writing fails partway.
		File temp = new File(context.getFilesDir(), filename + ".tmp");
		FileOutputStream out = new FileOutputStream(temp);
		try {
			out.write(toJson().getBytes("UTF-8"));
		} catch (JSONException e) {
			throw new IOException(e);
		} finally {
			// Closed before the rename so all bytes are in the file when it takes the final name.
			out.close();
		}
		// renameTo reports failure only by returning false, so that is raised as an IOException;
		// the .tmp file then stays behind.
		if (!temp.renameTo(new File(context.getFilesDir(), filename)))
			throw new IOException("Could not write " + filename);
	}

	/**
	 * The layout is {"items":[{"key","path","status","keep","progress"}]}, and fromJson reads
	 * exactly these fields, so both must change together.
	 */
	private String toJson() throws JSONException {
		JSONArray list = new JSONArray();
		for (CacheItem item : items.values()) {
			list.put(new JSONObject().put("key", item.fileName).put("path", item.path)
					.put("status", item.status.name()).put("keep", item.keep).put("progress", item.progress));
		}
		return new JSONObject().put("items", list).toString();
	}

	private static AudioCacheMap fromJson(String text) throws JSONException {
		AudioCacheMap map = new AudioCacheMap(null);
		JSONArray list = new JSONObject(text).getJSONArray("items");
		for (int i = 0; i < list.length(); i++) {
			JSONObject entry = list.getJSONObject(i);
			// Duplicate keys reuse one record through track, so the later entry's fields overwrite
			// the earlier one's.
			CacheItem item = map.track(entry.getString("key"));
			item.path = entry.getString("path");
			// An unknown status name throws IllegalArgumentException, which is not caught here and
			// reaches the caller as is.
			item.status = CacheItem.Status.valueOf(entry.getString("status"));
			item.keep = entry.getBoolean("keep");
			item.progress = entry.getInt("progress");
		}
		return map;
	}
}
