package com.bradator.sajjansinghrangrootnewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * The download cache from a row's menu, with the remote track served here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class Audio284593CacheTest extends ScreenTest {

	static final int DOWNLOAD_AND_PLAY = 11, DOWNLOAD = 12, CANCEL = 13, PLAY_DOWNLOADED = 14, PLAY = 15,
			PAUSE = 16, STOP = 17, REWIND = 18, DELETE = 19;

	static final String EXTRA = "com.bradator.sajjansinghrangrootnewsongs.extra.";

	private HttpServer server;
	String song;

	@Before
	public void serveASong() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = new byte[50000];
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		song = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
		Audio284593TrackInfoTest.savePlaylist("Audio284593/playlist_771104_679314_284593", "Audio284593_playlist.json",
				new String[] { "track_1.wav", song }, new String[] { "One", "Song" }, new String[] { "file", "file" });
	}

	@After
	public void stopServer() {
		server.stop(0);
		AudioCacheService.registerCache("audio_cache.dat", null);
	}

	String state(int row) {
		return ((TextView) row(row).findViewById(R.id.state)).getText().toString();
	}

	File cachedFile() {
		return new File(host.cacheService.getCachePath(song));
	}

	@Test
	public void aDownloadIsKeptAndPlaysFromItsFile() throws Exception {
		start(null, null);
		choose(rowMenu(1), DOWNLOAD);
		assertEquals("Downloaded", state(1));
		assertEquals(50000, cachedFile().length());

		choose(rowMenu(1), PLAY_DOWNLOADED);
		assertTrue(host.audioService.isPlaying());
		assertEquals(DataSource.toDataSource(cachedFile().getPath()), lastPlayer().getDataSource());
	}

	ShadowMediaPlayer lastPlayer() throws Exception {
		java.lang.reflect.Field field = AudioService.class.getDeclaredField("player");
		field.setAccessible(true);
		return shadowOf((MediaPlayer) field.get(host.audioService));
	}

	@Test
	public void downloadAndPlayPlaysWhenDone() throws Exception {
		start(null, null);
		choose(rowMenu(1), DOWNLOAD_AND_PLAY);
		assertTrue(host.audioService.isPlaying());
		assertEquals("Song", host.audioService.getNowPlayingText());
		assertTrue(cachedFile().exists());
	}

	@Test
	public void cancelAndDeleteLeaveNoFile() throws Exception {
		start(null, null);
		host.cacheService.download(song);
		ServiceRunner.idle();
		assertEquals("Waiting to download", state(1));
		host.cacheService.setStatus(song, CacheItem.Status.DOWNLOADING);
		LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent("com.bradator.sajjansinghrangrootnewsongs.FileDownloader.broadcast.PROGRESS")
				.addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "FROM_URI", song)
				.putExtra(EXTRA + "PROGRESS_BYTES", 25000L).putExtra(EXTRA + "TOTAL_BYTES", 50000L));
		ServiceRunner.idle();
		assertEquals("Downloading 50%", state(1));
		choose(rowMenu(1), CANCEL);
		assertEquals("", state(1));
		assertFalse(cachedFile().exists());

		choose(rowMenu(1), DOWNLOAD);
		File file = cachedFile();
		choose(rowMenu(1), DELETE);
		ServiceRunner.await(() -> !file.exists());
		host.settle();
		assertEquals("", state(1));
	}

	@Test
	public void pauseRewindAndStopActOnTheCurrentTrack() throws Exception {
		start(null, null);
		tap(row(0));
		host.audioService.seekTo(20000);
		choose(rowMenu(0), PAUSE);
		assertTrue(host.audioService.isPaused());
		choose(rowMenu(0), REWIND);
		assertEquals(0, host.audioService.getPosition() / 1000);
		choose(rowMenu(0), STOP);
		assertTrue(host.audioService.isStopped());
	}
}
