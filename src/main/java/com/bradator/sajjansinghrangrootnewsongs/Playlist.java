/*
 * Holds a playlist's items, current position, modes and descriptive fields. next and previous move
 * through a play order that is either sequential or a stored shuffled permutation.
 * PlaylistExpander builds it from a screen's string-array resources, replacing .m3u/.pls entries
 * with tracks read from assets or over HTTP. Loader saves and restores the whole state as JSON in
 * private files. Change checks compare cached signatures in a shared weak map, which shuffle() and
 * clearCaches() invalidate.
 */
package com.bradator.sajjansinghrangrootnewsongs;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

/**
 * An ordered list of {@link AudioItem}s with a current index, a shuffled play order and a repeat
 * mode. Its id is the path it was built from ("Audio284593/playlist_..."), whose folder part is
 * the assets folder of its bundled tracks.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/**
	 * MANUAL is a user's next; COMPLETED follows the end of a track, where ONE_TRACK repeats.
	 */
	public enum AdvanceReason { MANUAL, COMPLETED }

	public enum ExpandPolicy { AUTOMATIC }

	// play-order signatures used by matches(); callers clear them before comparing
	private static final Map<Playlist, String> signatures = new WeakHashMap<>();

	// the application context, for reading bundled playlist files while expanding
	private static Context appContext;

	public String id;
	public String title;
	/**
	 * Derived from id by folderOf in build and fromJson; for example, "a/b/list.m3u" gives "a/b",
	 * and a path with no slash gives "".
	 */
	public String folder = "";
	public String ownerId;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	/**
	 * The current index into the items, -1 when there is no current track.
	 */
	public int position = -1;
	public long created;

	// descriptive fields that the playlist managers carry over an expansion
	public String tickerText, tickerUrl, htmlTags, extras, description, artworkUrl, author,
			language, version, revision, image;

	private final List<AudioItem> items = new ArrayList<>();
	/**
	 * The shuffled permutation of item indices, or null until shuffle() runs. playOrder rebuilds
	 * it when its length no longer matches the item count.
	 */
	private int[] order;

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public int getCurrentIndex() {
		// setCurrentIndex stores any value unchecked, so an out-of-range position reads as -1
		// here.
		return isValidIndex(position) ? position : -1;
	}

	public void setCurrentIndex(int index) {
		position = index;
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == position;
	}

	public AudioItem getCurrentItem() {
		return getItem(position);
	}

	/**
	 * The uri that identifies the track at index in the download cache.
	 */
	public String trackIdAt(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).matches(item))
				return i;
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uri != null && items.get(i).uri.equals(uri))
				return i;
		}
		return -1;
	}

	/**
	 * The item indices in play order: the shuffled order while shuffling, else 0..size-1.
	 */
	private int[] playOrder() {
		// The stored order is reused while its length matches, so repeated calls see one fixed
		// permutation.
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			if (order == null || order.length != items.size())
				shuffle();
			return order;
		}
		// Sequential order is rebuilt on every call; for example, 3 items give {0, 1, 2}.
		int[] sequence = new int[items.size()];
		for (int i = 0; i < sequence.length; i++)
			sequence[i] = i;
		return sequence;
	}

	/**
	 * Linear search for the slot that holds index; gives -1 when it is absent, as for position -1.
	 */
	private static int find(int[] order, int index) {
		for (int i = 0; i < order.length; i++) {
			if (order[i] == index)
				return i;
		}
		return -1;
	}

	/**
	 * Moves to the next track in play order. A completed track repeats with ONE_TRACK, and the
	 * end of the list wraps with ALL_TRACKS; otherwise there is no next track and false is
	 * returned with the index unchanged.
	 */
	public boolean next(AdvanceReason reason) {
		if (items.isEmpty())
			return false;
		// Repeating one track leaves position as it is and reports success, so the caller replays
		// it; a MANUAL next still moves on.
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
				&& isValidIndex(position))
			return true;
		int[] order = playOrder();
		// With no current track, find gives -1, so at becomes 0 and the first track in play order
		// is chosen. For order {2, 0, 1} and position 0, the slot is 1, so at = 2 and position
		// becomes 1.
		int at = find(order, position) + 1;
		// For example, order {2, 0, 1} at position 1 wraps to 2 only under ALL_TRACKS.
		if (at >= order.length) {
			if (repeatMode != RepeatMode.ALL_TRACKS)
				return false;
			at = 0;
		}
		position = order[at];
		return true;
	}

	/**
	 * Moves to the previous track in play order, wrapping to the last one only with ALL_TRACKS.
	 */
	public boolean previous() {
		if (items.isEmpty())
			return false;
		int[] order = playOrder();
		// With no current track, find gives -1 and at is -2. The isValidIndex check then lets the
		// branch below pick the last track even without ALL_TRACKS.
		int at = find(order, position) - 1;
		if (at < 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS && isValidIndex(position))
				return false;
			at = order.length - 1;
		}
		position = order[at];
		return true;
	}

	/**
	 * Makes a new random play order that starts with the current track.
	 */
	public void shuffle() {
		// The current track is left out of the pool and put back at slot 0, so shuffling does not
		// move away from it. With no valid position, every index is shuffled.
		List<Integer> indices = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			if (i != position)
				indices.add(i);
		}
		Collections.shuffle(indices, new Random());
		if (isValidIndex(position))
			indices.add(0, position);
		order = new int[indices.size()];
		for (int i = 0; i < order.length; i++)
			order[i] = indices.get(i);
		synchronized (signatures) {
			// The signature includes the play order, so a new order must drop the cached
			// signature.
			signatures.remove(this);
		}
	}

	/**
	 * Another version of the same playlist (the same id), whatever its items.
	 */
	public boolean isSamePlaylist(Playlist other) {
		// A null id never matches, not even another playlist with a null id.
		return other != null && id != null && id.equals(other.id);
	}

	/**
	 * The same tracks in the same play order.
	 */
	public boolean hasSameOrder(Playlist other) {
		if (other == null || other.size() != size())
			return false;
		// Compares item by item along each playlist's own play order, so shuffled copies match
		// only if both permutations pick matching items at every slot. Calling playOrder here may
		// shuffle either playlist if its order is missing.
		int[] mine = playOrder(), theirs = other.playOrder();
		for (int i = 0; i < mine.length; i++) {
			if (!items.get(mine[i]).matches(other.items.get(theirs[i])))
				return false;
		}
		return true;
	}

	/**
	 * Built once per playlist from id and the item uris in play order, one per line, then reused
	 * until shuffle() or clearCaches() removes it. For example, id "p" with items a, b shuffled to
	 * {1, 0} gives "p\nb\na".
	 */
	private String signature() {
		synchronized (signatures) {
			String signature = signatures.get(this);
			if (signature == null) {
				StringBuilder text = new StringBuilder(String.valueOf(id));
				for (int index : playOrder())
					text.append('\n').append(items.get(index).uri);
				signature = text.toString();
				signatures.put(this, signature);
			}
			return signature;
		}
	}

	/**
	 * The same playlist with the same tracks in the same play order, by the signatures
	 * remembered since the last {@link #clearCaches()}.
	 */
	public boolean matches(Object other) {
		// Only id and uris go into a signature, so items that differ in title or type still match.
		return other instanceof Playlist && signature().equals(((Playlist) other).signature());
	}

	/**
	 * Forgets the remembered signatures, so the next comparison sees changed modes and orders.
	 */
	public static void clearCaches() {
		synchronized (signatures) {
			signatures.clear();
		}
	}

	/**
	 * Whether an entry of a screen's track arrays is a playlist file that must be expanded.
	 */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		// Only the files array is scanned; a single playlist-file entry makes the whole screen
		// expandable.
		for (String file : context.getResources().getStringArray(filesResId)) {
			if (AudioItem.isPlaylistFile(file))
				return true;
		}
		return false;
	}

	private static String folderOf(String path) {
		// Everything before the last slash; for example, "a/b/c.m3u" gives "a/b". No slash, a
		// slash only at the start, or null gives "".
		int slash = path != null ? path.lastIndexOf('/') : -1;
		return slash > 0 ? path.substring(0, slash) : "";
	}

	private static void remember(Context context) {
		// Keeps the application context rather than the caller's, so a screen passed in is not
		// held by the static field.
		if (context != null && context.getApplicationContext() != null)
			appContext = context.getApplicationContext();
	}

	/**
	 * Writes every field and item by name, with enums as their names. The shuffled order is
	 * included only when one exists, so fromJson can restore the same play order.
	 */
	JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", id).put("title", title).put("ownerId", ownerId)
				.put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name())
				.put("playerState", playerState.name()).put("position", position)
				.put("created", created).put("tickerText", tickerText)
				.put("tickerUrl", tickerUrl).put("htmlTags", htmlTags).put("extras", extras)
				.put("description", description).put("artworkUrl", artworkUrl)
				.put("author", author).put("language", language).put("version", version)
				.put("revision", revision).put("image", image);
		JSONArray list = new JSONArray();
		for (AudioItem item : items) {
			// Each item is saved with only these seven fields.
			list.put(new JSONObject().put("uri", item.uri).put("title", item.title)
					.put("type", item.type.name()).put("album", item.album)
					.put("artist", item.artist).put("year", item.year)
					.put("description", item.description));
		}
		json.put("items", list);
		if (order != null)
			json.put("order", new JSONArray(order));
		return json;
	}

	/**
	 * Required keys (modes, player state, position, created, items, and each item's uri and type)
	 * throw JSONException when missing. Optional strings fall back to null, or to "" for album,
	 * artist and year. An unknown enum name throws IllegalArgumentException from valueOf.
	 */
	static Playlist fromJson(JSONObject json) throws JSONException {
		Playlist playlist = new Playlist();
		playlist.id = json.optString("id", null);
		// folder is not stored; it is derived again from id.
		playlist.folder = folderOf(playlist.id);
		playlist.title = json.optString("title", null);
		playlist.ownerId = json.optString("ownerId", null);
		playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
		playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
		playlist.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
		playlist.position = json.getInt("position");
		playlist.created = json.getLong("created");
		playlist.tickerText = json.optString("tickerText", null);
		playlist.tickerUrl = json.optString("tickerUrl", null);
		playlist.htmlTags = json.optString("htmlTags", null);
		playlist.extras = json.optString("extras", null);
		playlist.description = json.optString("description", null);
		playlist.artworkUrl = json.optString("artworkUrl", null);
		playlist.author = json.optString("author", null);
		playlist.language = json.optString("language", null);
		playlist.version = json.optString("version", null);
		playlist.revision = json.optString("revision", null);
		playlist.image = json.optString("image", null);
		JSONArray list = json.getJSONArray("items");
		for (int i = 0; i < list.length(); i++) {
			JSONObject entry = list.getJSONObject(i);
			AudioItem item = new AudioItem(entry.getString("uri"), entry.optString("title", null),
					AudioItem.Type.valueOf(entry.getString("type")));
			item.album = entry.optString("album", "");
			item.artist = entry.optString("artist", "");
			item.year = entry.optString("year", "");
			item.description = entry.optString("description", null);
			playlist.items.add(item);
		}
		JSONArray order = json.optJSONArray("order");
		// A saved order whose length differs from the item count is ignored, which leaves order
		// null so playOrder reshuffles on demand.
		if (order != null && order.length() == playlist.items.size()) {
			playlist.order = new int[order.length()];
			for (int i = 0; i < order.length(); i++)
				playlist.order[i] = order.getInt(i);
		}
		return playlist;
	}

	/**
	 * Reads and writes a playlist as JSON in the app's private files, with the time it was
	 * saved. Setting {@link #state} to CANCELLED from another thread stops a read.
	 */
	public static class Loader {

		public enum FileState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		public volatile FileState state = FileState.PENDING;
		/**
		 * When the file was saved, in ms since the epoch; set by {@link #open}.
		 */
		public long lastModified;

		private Playlist playlist;
		/**
		 * Holds what open parsed so that read can convert it; read depends on open having
		 * succeeded first.
		 */
		private JSONObject json;

		public Loader() {
		}

		public Loader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == FileState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == FileState.FAILED;
		}

		public boolean isRunning() {
			return state == FileState.RUNNING;
		}

		public boolean isPending() {
			return state == FileState.PENDING;
		}

		/**
		 * Reads the file; throws FileNotFoundException when there is none.
		 */
		public void open(Context context, String filename) throws IOException {
			remember(context);
			state = FileState.RUNNING;
			try {
				InputStream in = context.openFileInput(filename);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try {
					byte[] buffer = new byte[8192];
					int count;
					while ((count = in.read(buffer)) > 0) {
						// Checked between chunks; a cancel returns with the state left at
						// CANCELLED and json not set from this file.
						if (state == FileState.CANCELLED)
							return;
						bytes.write(buffer, 0, count);
					}
				} finally {
					in.close();
				}
				json = new JSONObject(bytes.toString("UTF-8"));
				lastModified = json.getLong("savedAt");
			} catch (IOException e) {
				state = FileState.FAILED;
				throw e;
			} catch (JSONException e) {
				state = FileState.FAILED;
				throw new IOException("Not a playlist file: " + filename, e);
			}
			// Only a run that was not cancelled meanwhile becomes DONE; a CANCELLED state set by
			// another thread is kept.
			if (state == FileState.RUNNING)
				state = FileState.DONE;
		}

		/**
		 * The playlist of the file that {@link #open} read.
		 */
		public Playlist read(Context context) throws IOException {
			try {
				// Replaces the playlist that a Loader(Playlist) was given, so a later write saves
				// what was read.
				playlist = fromJson(json.getJSONObject("playlist"));
				return playlist;
			} catch (JSONException e) {
				throw new IOException("Not a playlist file", e);
			}
		}

		public void write(Context context, String filename) throws IOException {
			remember(context);
			state = FileState.RUNNING;
			// The text is written to a .tmp sibling and then renamed over the target, so the real
			// name refers only to a fully written file.
			File file = new File(context.getFilesDir(), filename);
			File temp = new File(context.getFilesDir(), filename + ".tmp");
			try {
				String text = new JSONObject().put("savedAt", System.currentTimeMillis())
						.put("playlist", playlist.toJson()).toString();
				FileOutputStream out = new FileOutputStream(temp);
				try {
					out.write(text.getBytes("UTF-8"));
				} finally {
					out.close();
				}
				if (!temp.renameTo(file))
					throw new IOException("Could not write " + file);
			} catch (JSONException e) {
				state = FileState.FAILED;
				throw new IOException(e);
			}
			state = FileState.DONE;
		}
	}

	/**
	 * Builds playlists. A screen gives it a context and the playlist path and adds its tracks
	 * from the four track arrays; a playlist manager gives it the id and title of a loaded
	 * playlist and expands the arrays, reading each playlist file entry (bundled or remote) and
	 * putting the tracks it lists in its place. {@link #cancel()} stops an expansion.
	 */
	public static class PlaylistExpander {

		private enum State { PENDING, RUNNING, DONE, CANCELLED }

		public String playlistPath;
		public ExpandPolicy expandPolicy = ExpandPolicy.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerId;
		public String title;
		public int position = -1;
		public long created = System.currentTimeMillis();
		public String tickerText, tickerUrl, htmlTags, extras, description, artworkUrl, author,
				language, version, revision, image;

		private final List<AudioItem> items = new ArrayList<>();
		private volatile State state = State.PENDING;
		private volatile HttpURLConnection connection;
		/**
		 * Set by any playlist file that fails to read; expansion keeps going, but build then
		 * returns null.
		 */
		private boolean failed;

		public PlaylistExpander(Context context) {
			// This constructor only records the context; playlistPath must be set before build, or
			// the playlist gets a null id and title.
			remember(context);
		}

		public PlaylistExpander(String id, String title) {
			this.playlistPath = id;
			this.title = title;
		}

		/**
		 * Disconnecting a running HTTP read may make it throw, which expand records as a failure;
		 * the loop then stops at its next state check.
		 */
		public void cancel() {
			state = State.CANCELLED;
			HttpURLConnection open = connection;
			if (open != null)
				open.disconnect();
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		/**
		 * Adds the tracks of the four arrays as they are, without expanding playlist files.
		 */
		public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId,
				int descriptionsResId, int typesResId) {
			Resources res = context.getResources();
			String[] files = res.getStringArray(filesResId), titles = res.getStringArray(titlesResId),
					descriptions = res.getStringArray(descriptionsResId), types = res.getStringArray(typesResId);
			// The type comes from AudioItem.typeOf with the matching types entry. Shorter titles,
			// descriptions or types arrays give null for the missing slots.
			for (int i = 0; i < files.length; i++)
				items.add(track(files[i], AudioItem.typeOf(files[i], at(types, i)), at(titles, i), at(descriptions, i)));
			return this;
		}

		/**
		 * Adds the tracks of the arrays, replacing each playlist file by the tracks it lists. A
		 * playlist file that can't be read makes {@link #build()} return null.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			// An expander that is already DONE or CANCELLED skips the loop, so each expander
			// expands only once.
			if (state == State.PENDING)
				state = State.RUNNING;
			for (int i = 0; i < files.length && state == State.RUNNING; i++) {
				AudioItem.Type type = AudioItem.typeOf(files[i], at(types, i));
				if (type != AudioItem.Type.PLAYLIST) {
					items.add(track(files[i], type, at(titles, i), at(descriptions, i)));
					continue;
				}
				try {
					// A "live" type entry marks every track of the playlist file as a live stream;
					// otherwise each track's type comes from its own uri.
					boolean live = "live".equalsIgnoreCase(at(types, i));
					for (String[] entry : readPlaylistFile(files[i])) {
						AudioItem.Type entryType = live ? AudioItem.Type.LIVE_STREAM
								: AudioItem.typeOf(entry[0], null);
						// A track without its own title takes the title of the playlist file's
						// array entry.
						items.add(track(entry[0], entryType, entry[1] != null ? entry[1] : at(titles, i),
								at(descriptions, i)));
					}
				} catch (IOException e) {
					e.printStackTrace();
					failed = true;
				}
			}
			// A cancel during the loop keeps the state CANCELLED, so build returns null.
			if (state == State.RUNNING)
				state = State.DONE;
			return this;
		}

		private static String at(String[] values, int i) {
			return values != null && i < values.length ? values[i] : null;
		}

		private static AudioItem track(String uri, AudioItem.Type type, String title, String description) {
			AudioItem item = new AudioItem(uri, title, type);
			item.description = description;
			return item;
		}

		/**
		 * The entries of a .m3u or .pls file as {uri, title or null}, with relative entries
		 * resolved against the file's own location.
		 */
		private List<String[]> readPlaylistFile(String file) throws IOException {
			String text;
			String base;
			// Remote files are fetched with 10 s timeouts, and their url is the base for relative
			// entries. Bundled files are opened from assets under the playlist's folder, and their
			// entries are resolved by folderOf.
			if (AudioItem.isRemoteUri(file)) {
				connection = (HttpURLConnection) new URL(file).openConnection();
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				try {
					text = readText(connection.getInputStream());
				} finally {
					connection.disconnect();
					connection = null;
				}
				base = file;
			} else {
				if (appContext == null)
					throw new IOException("No context to read " + file);
				String folder = folderOf(playlistPath);
				text = readText(appContext.getAssets().open(folder.length() > 0 ? folder + '/' + file : file));
				base = null;
			}
			// The format is chosen by whether the file name contains .pls anywhere; everything
			// else is parsed as m3u.
			boolean pls = file.toLowerCase().contains(".pls");
			List<String[]> entries = new ArrayList<>();
			List<String> plsTitles = new ArrayList<>();
			String title = null;
			for (String raw : text.split("\r?\n")) {
				String line = raw.trim();
				// In .pls, FileN=uri adds an entry and remembers the suffix N, and TitleN= sets
				// the title of the entry with that same suffix. For example, "File2=b.mp3" then
				// "Title2=B" titles that entry B. Keys are lowercased, and a title whose number
				// has no earlier File line is ignored.
				if (pls) {
					int eq = line.indexOf('=');
					String key = eq > 0 ? line.substring(0, eq).toLowerCase() : "";
					if (key.startsWith("file")) {
						entries.add(new String[] { resolve(base, file, line.substring(eq + 1).trim()), null });
						plsTitles.add(key.substring(4));
					} else if (key.startsWith("title")) {
						int n = plsTitles.indexOf(key.substring(5));
						if (n >= 0)
							entries.get(n)[1] = line.substring(eq + 1).trim();
					}
				} else if (line.startsWith("#EXTINF:")) {
					// In m3u, #EXTINF sets the title for the next uri line only:
					// "#EXTINF:123,Song" followed by "s.mp3" gives the entry the title Song.
					int comma = line.indexOf(',');
					title = comma >= 0 ? line.substring(comma + 1).trim() : null;
				} else if (line.length() > 0 && !line.startsWith("#")) {
					entries.add(new String[] { resolve(base, file, line), title });
					title = null;
				}
			}
			if (entries.isEmpty())
				throw new IOException("No tracks in " + file);
			return entries;
		}

		private static String resolve(String base, String file, String entry) throws IOException {
			// Entries accepted by AudioItem.isRemoteUri pass through. Relative ones resolve
			// against the remote file's url, or against the folder part of a bundled file's name;
			// for example, "sub/x.m3u" and "y.mp3" give "sub/y.mp3".
			if (AudioItem.isRemoteUri(entry))
				return entry;
			if (base != null)
				return new URL(new URL(base), entry).toString();
			String dir = folderOf(file);
			return dir.length() > 0 ? dir + '/' + entry : entry;
		}

		private String readText(InputStream in) throws IOException {
			StringBuilder text = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			try {
				String line;
				// A cancel stops reading between lines and returns what was read so far; expand
				// then stops at its state check.
				while ((line = reader.readLine()) != null && state != State.CANCELLED)
					text.append(line).append('\n');
			} finally {
				reader.close();
			}
			return text.toString();
		}

		/**
		 * The playlist, or null after a cancel or a playlist file that could not be read.
		 */
		public Playlist build() {
			if (state == State.CANCELLED || failed)
				return null;
			Playlist playlist = new Playlist();
			playlist.id = playlistPath;
			playlist.folder = folderOf(playlistPath);
			playlist.title = title != null ? title : playlistPath;
			playlist.ownerId = ownerId;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.position = position;
			playlist.created = created;
			playlist.tickerText = tickerText;
			playlist.tickerUrl = tickerUrl;
			playlist.htmlTags = htmlTags;
			playlist.extras = extras;
			playlist.description = description;
			playlist.artworkUrl = artworkUrl;
			playlist.author = author;
			playlist.language = language;
			playlist.version = version;
			playlist.revision = revision;
			playlist.image = image;
			// The items are copied into the new playlist's own list, so later expansions don't
			// change a built playlist; the AudioItem objects themselves are shared.
			playlist.items.addAll(items);
			return playlist;
		}
	}
}
