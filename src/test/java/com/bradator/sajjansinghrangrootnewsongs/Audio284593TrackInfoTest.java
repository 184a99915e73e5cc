package com.bradator.sajjansinghrangrootnewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Track info from a row's menu: a bundled track's, a remote file's tags, a live stream's status.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class Audio284593TrackInfoTest extends ScreenTest {

	static final int TRACK_INFO = 6;

	private HttpServer server;
	final AtomicInteger statusRequests = new AtomicInteger();

	@After
	public void stopServer() {
		if (server != null)
			server.stop(0);
	}

	/** Serves the 7.html status page of a stream at the returned base address. */
	String serve(final String statusPage, final long delayMs) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			statusRequests.incrementAndGet();
			try {
				Thread.sleep(delayMs);
			} catch (InterruptedException e) {
				return;
			}
			byte[] body = statusPage.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** The screen's saved playlist, which it loads on start, with the given items. */
	static void savePlaylist(String id, String file, String[] uris, String[] titles, String[] types) throws Exception {
		Playlist saved = new Playlist.PlaylistExpander(id, "Saved").expand(uris, titles,
				new String[] { "About one", "About two", "About three" }, types).build();
		new Playlist.Loader(saved).write(RuntimeEnvironment.getApplication(), file);
	}

	void savePlaylist(String[] uris, String[] types) throws Exception {
		savePlaylist("Audio284593/playlist_771104_679314_284593", "Audio284593_playlist.json", uris,
				new String[] { "One", "Two", "Three" }, types);
	}

	/** Asks for a row's track info and waits for the lookup to end. */
	Dialog trackInfo(int row) throws Exception {
		choose(rowMenu(row), TRACK_INFO);
		ServiceRunner.await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
				|| !ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	static String shownText(Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void aBundledTrackShowsItsTitleAndDescription() throws Exception {
		start(null, null);
		Dialog info = trackInfo(0);
		assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
		assertEquals("Placeholder tone 1", shownText(info, R.id.title_text));
		assertEquals("A short placeholder sound.", shownText(info, R.id.description_text));
		assertEquals(null, shownText(info, R.id.artist_text));

		controller.recreate();
		screen = controller.get();
		host.settle();
		Dialog restored = ShadowDialog.getLatestDialog();
		assertTrue(restored.isShowing());
		assertEquals("Placeholder tone 1", shownText(restored, R.id.title_text));
	}

	@Test
	public void aRemoteFileShowsItsTags() throws Exception {
		String file = "http://127.0.0.1:9/tagged.mp3";
		DataSource source = DataSource.toDataSource(file, new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sajjan");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
		savePlaylist(new String[] { file }, new String[] { "file" });
		start(null, null);
		Dialog info = trackInfo(0);
		assertEquals("Sajjan", shownText(info, R.id.artist_text));
		assertEquals("2018", shownText(info, R.id.year_text));
		assertEquals(null, shownText(info, R.id.album_text));
	}

	@Test
	public void aLiveStreamShowsItsStatus() throws Exception {
		String stream = serve("<html><body>12,1,40,100,30,128,Song Title</body></html>", 0);
		savePlaylist(new String[] { stream + "/stream" }, new String[] { "live" });
		start(null, null);
		Dialog info = trackInfo(0);
		assertEquals("One\n\nSong Title", shownText(info, R.id.title_text));
		assertEquals("The stream is on the air\nListeners: 12 (30 unique)\nMost listeners: 40\nRoom for 100 listeners\nBitrate: 128 kbps",
				shownText(info, R.id.shoutcast_text));
	}

	@Test
	public void aBadStatusPageShowsTheItemAndIsNotAskedAgain() throws Exception {
		String stream = serve("<html><body>Welcome</body></html>", 0);
		savePlaylist(new String[] { stream + "/stream" }, new String[] { "live" });
		start(null, null);
		Dialog info = trackInfo(0);
		assertEquals("One", shownText(info, R.id.title_text));
		assertEquals(null, shownText(info, R.id.shoutcast_text));
		info.dismiss();
		trackInfo(0);
		assertEquals(1, statusRequests.get());
	}

	@Test
	public void aFailedOrLateLookupSaysSo() throws Exception {
		String file = "http://127.0.0.1:9/broken.mp3";
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(file, new HashMap<String, String>()),
				new IllegalArgumentException("not audio"));
		String stream = serve("<html><body>1,1,1,1,1,1,x</body></html>", 3000);
		savePlaylist(new String[] { file, stream + "/stream" }, new String[] { "file", "live" });
		start(null, null);
		choose(rowMenu(0), TRACK_INFO);
		ServiceRunner.await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());

		ShadowToast.reset();
		choose(rowMenu(1), TRACK_INFO);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cancellingTheProgressCancelsTheLookup() throws Exception {
		String stream = serve("<html><body>1,1,1,1,1,1,x</body></html>", 300);
		savePlaylist(new String[] { stream + "/stream" }, new String[] { "live" });
		start(null, null);
		choose(rowMenu(0), TRACK_INFO);
		Dialog progress = ShadowDialog.getLatestDialog();
		progress.cancel();
		Thread.sleep(600);
		host.settle();
		assertTrue(ShadowDialog.getLatestDialog() == progress);
		assertFalse(progress.isShowing());
	}
}
