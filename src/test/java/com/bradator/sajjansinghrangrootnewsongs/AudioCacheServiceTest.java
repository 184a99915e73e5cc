/*
 * Tests AudioCacheService against a local HTTP server on a free loopback port and records every
 * cache and downloader broadcast in delivery order. start() brings up the server first, then the
 * receiver, then a bound service whose current file is audio_cache.dat. It then drains that
 * service's work and clears the list, so each test sees only the broadcasts it caused. stop()
 * shuts the server and registers null for the three cache file names the tests use, because that
 * registry is static and would otherwise carry one test's cache into the next.
 */
package com.bradator.sajjansinghrangrootnewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Prefix of every intent extra key the cache and downloader read and write.
	 */
	private static final String EXTRA = "com.bradator.sajjansinghrangrootnewsongs.extra.";
	/**
	 * Prefix of the cache's broadcast actions, completed by names such as SAVED or ERROR.
	 */
	private static final String CACHE = "com.bradator.sajjansinghrangrootnewsongs.AudioCache.broadcast.";

	private Application app;
	private HttpServer server;
	private String base;
	/**
	 * Filled by the receiver in arrival order; last() depends on that order to find the newest
	 * match.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private final ServiceRunner runner = new ServiceRunner();
	private AudioCacheService cache;

	@Before
	public void start() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Runs before the receiver is registered, so nothing left from an earlier test reaches
		// this test's list.
		ServiceRunner.resetBroadcasts();
		// Port 0 lets the system pick a free port, and a backlog of 0 takes the system default;
		// the real port is read back into base below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Declares 1,000,000 bytes and sends them as 100 writes of 10,000 with 50 ms pauses,
			// about five seconds in all, leaving time to cancel mid-transfer; a closed connection
			// just ends the loop.
			if (path.startsWith("/slow")) {
				exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
				exchange.sendResponseHeaders(200, 1000000);
				try (OutputStream out = exchange.getResponseBody()) {
					for (int i = 0; i < 100; i++) {
						out.write(new byte[10000]);
						out.flush();
						Thread.sleep(50);
					}
				} catch (IOException | InterruptedException e) {
					// the client went away
				}
				return;
			}
			// Paths ending in .mp3 get 100,000 zero bytes as audio/mpeg, any other path gets an
			// HTML page; "/page.html" gives 200 text/html, while "/missing.mp3" gives 404 with an
			// audio type.
			byte[] body = path.endsWith(".mp3") ? new byte[100000] : "<html></html>".getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
			exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// Ends in a slash so tests append a file name such as "song.mp3".
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		IntentFilter filter = new IntentFilter();
		// Listens for all seven cache outcomes plus the downloader's progress and cancel
		// broadcasts, which the cancel test checks.
		for (String action : new String[] { "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED" })
			filter.addAction(CACHE + action);
		filter.addAction("com.bradator.sajjansinghrangrootnewsongs.FileDownloader.broadcast.PROGRESS");
		filter.addAction("com.bradator.sajjansinghrangrootnewsongs.FileDownloader.broadcast.CANCELLED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		// setCurrentFile loads the cache file, so the drain and clear that follow keep its LOADED
		// broadcast out of the tests' checks.
		cache = newCacheService();
		cache.setCurrentFile("audio_cache.dat");
		runner.drain();
		broadcasts.clear();
	}

	/**
	 * onBind is called directly because the service is built, not bound; the runner receives it so
	 * drain() can run the work it starts.
	 */
	private AudioCacheService newCacheService() {
		AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
		service.onBind(new Intent(app, AudioCacheService.class));
		runner.put(service);
		return service;
	}

	@After
	public void stop() {
		server.stop(0);
		// Registering null drops each name's shared cache so no entries survive into the next
		// test.
		for (String name : new String[] { "audio_cache.dat", "b.dat", "other.dat" })
			AudioCacheService.registerCache(name, null);
	}

	/**
	 * Returns the newest broadcast whose action ends in "." plus the given name, or null when none
	 * did; matching on the suffix alone also finds the downloader's actions.
	 */
	private Intent last(String action) {
		Intent found = null;
		for (Intent intent : broadcasts) {
			if (intent.getAction().endsWith("." + action))
				found = intent;
		}
		return found;
	}

	/**
	 * A second download of a stored URI must report ALREADY_IN_CACHE with the same path, not fetch
	 * again.
	 */
	@Test
	public void aDownloadedFileIsFoundInTheCache() {
		String uri = base + "song.mp3";
		cache.download(uri);
		runner.drain();
		cache.download(uri);
		runner.drain();
		assertEquals(cache.getCachePath(uri), last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
		// nothing is downloaded, so no download notification stays
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void aDeleteThatEndsAfterTheServiceIsGoneStillForgetsTheFile() throws Exception {
		String uri = base + "song.mp3";
		cache.download(uri);
		runner.drain();
		File file = new File(cache.getCachePath(uri));
		cache.deleteFromCache(uri);
		cache.onDestroy();
		ServiceRunner.await(() -> !AudioCacheService.getRegisteredCache("audio_cache.dat").hasFile(uri));
		assertFalse(file.exists());
	}

	@Test
	public void aPageOrAMissingFileIsAnError() {
		cache.download(base + "page.html");
		runner.drain();
		Intent error = last("ERROR");
		assertEquals(base + "page.html", error.getStringExtra(EXTRA + "FILE"));
		assertEquals("Not an audio file (text/html)", error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
		assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(base + "page.html").status);

		cache.download(base + "missing.mp3");
		runner.drain();
		assertEquals("Download failed (HTTP 404)", last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
		// A failed download must leave no file at its cache path.
		assertFalse(new File(cache.getCachePath(base + "missing.mp3")).exists());
	}

	@Test
	public void aCancelStopsARunningDownloadAndRemovesItsPart() throws Exception {
		String uri = base + "slow.mp3";
		File target = new File(app.getCacheDir(), "slow.mp3");
		FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
		Intent request = new Intent(app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", uri)
				.putExtra(EXTRA + "TO_PATH", target.getPath()).putExtra(EXTRA + "TIMESTAMP", 1L);
		Thread worker = new Thread(() -> ManagerAccess.handle(downloader, request));
		worker.start();
		File part = new File(target.getPath() + ".part");
		ServiceRunner.await(part::exists);
		// The cancel names the same URI and carries a larger TIMESTAMP than the request (2 against
		// 1).
		downloader.onStartCommand(new Intent("com.bradator.sajjansinghrangrootnewsongs.FileDownloader.action.CANCEL")
				.putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "TIMESTAMP", 2L), 0, 1);
		// Bounded at five seconds so a downloader that ignores the cancel fails the assertion
		// instead of hanging the test.
		worker.join(5000);
		// Idles so the CANCELLED broadcast is in the list before the check on its last element.
		ServiceRunner.idle();
		assertFalse(worker.isAlive());
		assertFalse(part.exists());
		assertFalse(target.exists());
		assertEquals("com.bradator.sajjansinghrangrootnewsongs.FileDownloader.broadcast.CANCELLED", broadcasts.get(broadcasts.size() - 1).getAction());
	}

	@Test
	public void aSavedCacheLoadsInANewService() {
		String uri = base + "song.mp3";
		cache.download(uri);
		runner.drain();
		// SAVE_CACHE goes through onStartCommand, as a real start would, and the SAVED broadcast
		// names the file written.
		cache.onStartCommand(new Intent("com.bradator.sajjansinghrangrootnewsongs.AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class), 0, 1);
		runner.drain();
		assertEquals("audio_cache.dat", last("SAVED").getStringExtra(EXTRA + "FILENAME"));

		// Dropping the registration makes the new service read audio_cache.dat from disk rather
		// than reuse the first service's cache.
		AudioCacheService.registerCache("audio_cache.dat", null);
		AudioCacheService fresh = newCacheService();
		fresh.setCurrentFile("audio_cache.dat");
		runner.drain();
		assertTrue(fresh.isTracked(uri));
		assertEquals(CacheItem.Status.DOWNLOADED, fresh.getCacheItem(uri).status);
	}

	@Test
	public void aChangeMadeWhileASaveRunsIsSavedOnDestroy() throws Exception {
		cache.onStartCommand(new Intent("com.bradator.sajjansinghrangrootnewsongs.AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class), 0, 1);
		// the saver writes the file; its answer waits for the main thread
		ManagerAccess.handle(Robolectric.buildService(AudioCacheSaver.class).create().get(), shadowOf(app).getNextStartedService());
		// A short pause so the saver's pending reply and the following download happen in that
		// order.
		Thread.sleep(5);
		String uri = base + "song.mp3";
		cache.download(uri);
		ServiceRunner.idle();
		cache.onDestroy();
		runner.drain();
		// Reads the file straight from disk, bypassing any service, to prove what was written.
		assertTrue(AudioCacheMap.readFile(app, "audio_cache.dat").isTracked(uri));
	}

	@Test
	public void aLoadThatEndsAfterItsFileWasLeftDoesNotBlockTheNextLoad() throws Exception {
		// An empty cache file, so the first load of b.dat has a file to read.
		new AudioCacheMap(null).writeFile(app, "b.dat");
		cache.setCurrentFile("b.dat");
		cache.setCurrentFile("audio_cache.dat");
		runner.drain();
		cache.setCurrentFile("b.dat");
		// Rewrites b.dat after the second switch, so the new URI can only appear if LOAD_CACHE
		// rereads the file.
		AudioCacheMap changed = new AudioCacheMap(null);
		changed.setStatus("http://elsewhere/x.mp3", CacheItem.Status.QUEUED);
		changed.writeFile(app, "b.dat");
		cache.onStartCommand(new Intent("com.bradator.sajjansinghrangrootnewsongs.AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class), 0, 1);
		runner.drain();
		assertTrue(cache.isTracked("http://elsewhere/x.mp3"));
	}

	@Test
	public void loadAndMergeTakesAnotherFilesRecordsAndDeletesIt() throws Exception {
		AudioCacheMap other = new AudioCacheMap(null);
		other.setStatus("http://elsewhere/x.mp3", CacheItem.Status.QUEUED);
		other.writeFile(app, "other.dat");
		cache.loadAndMerge("other.dat");
		runner.drain();
		assertTrue(cache.isTracked("http://elsewhere/x.mp3"));
		ServiceRunner.await(() -> !app.getFileStreamPath("other.dat").exists());
	}

	@Test
	public void aDownloadForAnotherCacheFileIsRecordedByTheUpdater() throws Exception {
		String uri = base + "song.mp3";
		cache.download(uri);
		cache.setCurrentFile("b.dat");
		runner.drain();
		// Dropping the registration first makes the check read what was written, not what is held
		// in memory.
		AudioCacheService.registerCache("audio_cache.dat", null);
		AudioCacheMap recorded = AudioCacheMap.readFile(app, "audio_cache.dat");
		assertTrue(recorded.hasFile(uri));
		assertEquals(CacheItem.Status.DOWNLOADED, recorded.getStatus(uri));
	}
}
