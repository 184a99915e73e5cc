/*
 * Tests Playlist's navigation, shuffle, lookups, comparisons and the expansion of list files into
 * tracks, with no service involved. Small playlists come from PlaylistExpander's id-and-title
 * constructor, and the remote cases serve a list body from a local HTTP server that stop() shuts
 * down after the test. The expansion tests give expand() four parallel arrays, one entry per
 * track: uris, titles, descriptions and types. build() returns null when the expansion could not
 * finish.
 */
package com.bradator.sajjansinghrangrootnewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * Set only by tests that call serve(), hence the null check in stop().
	 */
	private HttpServer server;

	@After
	public void stop() {
		if (server != null)
			server.stop(0);
	}

	/**
	 * Every request under path gets the same body with status 200; the returned URL includes path,
	 * so tests can append file names below it.
	 */
	private String serve(final String path, final String body) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext(path, exchange -> {
			byte[] bytes = body.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/**
	 * Three file tracks, a.wav to c.wav titled A to C, with no descriptions.
	 */
	private static Playlist threeTracks() {
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander("Audio0/list", "List");
		return builder.expand(new String[] { "a.wav", "b.wav", "c.wav" }, new String[] { "A", "B", "C" }, null,
				new String[] { "file", "file", "file" }).build();
	}

	@Test
	public void nextAndPreviousFollowRepeat() {
		Playlist playlist = threeTracks();
		assertEquals(-1, playlist.getCurrentIndex());
		assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		playlist.setCurrentIndex(2);
		assertFalse(playlist.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, playlist.getCurrentIndex());
		assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));

		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.previous());
		assertEquals(2, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.OFF;
		playlist.setCurrentIndex(0);
		assertFalse(playlist.previous());
	}

	@Test
	public void shuffleVisitsEveryTrackOnceStartingWithTheCurrentOne() {
		Playlist playlist = threeTracks();
		playlist.setCurrentIndex(1);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffle();
		boolean[] seen = new boolean[3];
		seen[1] = true;
		assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
		seen[playlist.getCurrentIndex()] = true;
		assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
		seen[playlist.getCurrentIndex()] = true;
		assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
		assertTrue(seen[0] && seen[1] && seen[2]);
	}

	@Test
	public void lookupsAndComparisons() {
		Playlist playlist = threeTracks();
		Playlist copy = threeTracks();
		assertEquals(1, playlist.indexOfUri("b.wav"));
		// An item from a separately built copy is found at index 2, so lookup does not rely on
		// identity; index 3 of three tracks gives null.
		assertEquals(2, playlist.indexOf(copy.getItem(2)));
		assertEquals(-1, playlist.indexOfUri("z.wav"));
		assertNull(playlist.getItem(3));
		assertEquals("c.wav", playlist.trackIdAt(2));
		assertTrue(playlist.isSamePlaylist(copy));
		assertTrue(playlist.matches(copy));
		copy.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// Shuffling again after moving to index 2 must yield an order different from the
		// unshuffled list; matches is expected to be false once the caches are cleared.
		copy.shuffle();
		copy.setCurrentIndex(2);
		copy.shuffle();
		assertFalse(playlist.hasSameOrder(copy));
		Playlist.clearCaches();
		assertFalse(playlist.matches(copy));
	}

	@Test
	public void expandsRemoteM3uAndPlsWithRelativeEntries() throws Exception {
		// The list is served at "/lists/", so m3u + "x.m3u" resolves to "/lists/x.m3u" and is
		// served too; the relative "one.mp3" becomes m3u + "one.mp3" and takes its EXTINF title
		// "First".
		String m3u = serve("/lists/", "#EXTM3U\n#EXTINF:12,First\none.mp3\nhttp://example.invalid/two.mp3\n");
		Playlist playlist = new Playlist.PlaylistExpander("Audio0/list", "List").expand(
				new String[] { "a.wav", m3u + "x.m3u" }, new String[] { "A", "Radio" }, new String[] { "", "d" },
				new String[] { "file", "file" }).build();
		// a.wav plus the two list entries makes 3; the absolute entry has no EXTINF line, so it
		// keeps the list's own title "Radio" and is typed REMOTE_FILE.
		assertEquals(3, playlist.size());
		assertEquals(m3u + "one.mp3", playlist.getItem(1).uri);
		assertEquals("First", playlist.getItem(1).title);
		assertEquals("Radio", playlist.getItem(2).title);
		assertEquals(AudioItem.Type.REMOTE_FILE, playlist.getItem(2).type);
		server.stop(0);

		// A PLS body: the File1 entry is listed with its Title1 text, and the list's "live" type
		// makes it a live stream.
		String pls = serve("/radio.pls", "[playlist]\nFile1=http://127.0.0.1:1/stream\nTitle1=Live one\nNumberOfEntries=1\n");
		Playlist radio = new Playlist.PlaylistExpander("Audio0/list", "List").expand(
				new String[] { pls }, new String[] { "R" }, null, new String[] { "live" }).build();
		assertEquals(1, radio.size());
		assertEquals("Live one", radio.getItem(0).title);
		assertTrue(radio.getItem(0).type.isLiveStream());
	}

	@Test
	public void anUnreadableOrCancelledExpansionBuildsNothing() {
		// A list URL that cannot be read makes build() return null instead of a partial playlist.
		assertNull(new Playlist.PlaylistExpander("Audio0/list", "List").expand(
				new String[] { "http://127.0.0.1:1/missing.m3u" }, null, null, null).build());
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio0/list", "List");
		// Once cancelled, even a plain file track builds nothing.
		expander.cancel();
		assertTrue(expander.isCancelled());
		assertNull(expander.expand(new String[] { "a.wav" }, null, null, null).build());
	}

	@Test
	public void onlyScreensWithAPlaylistFileAreExpandable() {
		// Only the 284593 and 284657 screens' arrays contain a list file to expand, so only they
		// report true.
		Context context = RuntimeEnvironment.getApplication();
		assertTrue(Playlist.isExpandable(context, R.array.Audio284593_track_types, R.array.Audio284593_track_files));
		assertTrue(Playlist.isExpandable(context, R.array.Audio284657_track_types, R.array.Audio284657_track_files));
		assertFalse(Playlist.isExpandable(context, R.array.Audio284613_track_types, R.array.Audio284613_track_files));
		assertFalse(Playlist.isExpandable(context, R.array.Audio284649_track_types, R.array.Audio284649_track_files));
	}
}
