/*
 * Runs download requests one at a time on the IntentService worker. Each stage is reported as a
 * local broadcast whose action ends in the stage name and whose extras copy the request. Cancels
 * bypass the queue: onStartCommand, on the main thread, records a cancel time per uri and
 * disconnects the running connection, and the worker checks that record before, during and after
 * each download. Data goes to a .part file, which is renamed onto TO_PATH only when complete.
 */
package com.bradator.sajjansinghrangrootnewsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time. Each request is answered by
 * DOWNLOADING and PROGRESS, then exactly one of DOWNLOADED, CANCELLED or ERROR, each echoing the
 * request's extras. A CANCEL stops a queued or running download of FROM_URI at once and removes
 * its partial file.
 */
public class FileDownloader extends IntentService {

	private static final String EXTRA = AudioCacheSaver.EXTRA;
	private static final String CANCEL = "com.bradator.sajjansinghrangrootnewsongs.FileDownloader.action.CANCEL";
	/**
	 * Progress goes out about every 64 KiB, and once more when the byte count reaches the content
	 * length.
	 */
	private static final long PROGRESS_STEP = 64 * 1024;

	// uri -> time of its latest cancel; requests made before then are cancelled
	private final Map<String, Long> cancelledAt = new ConcurrentHashMap<>();
	private volatile String runningUri;
	private volatile HttpURLConnection connection;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && CANCEL.equals(intent.getAction())) {
			String uri = intent.getStringExtra(EXTRA + "FROM_URI");
			if (uri != null) {
				// Without a TIMESTAMP the current time is used, which covers every earlier request
				// for that uri.
				cancelledAt.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
				HttpURLConnection open = connection;
				// Disconnecting from this thread ends the worker's connection; any IOException
				// that follows is reported as CANCELLED.
				if (uri.equals(runningUri) && open != null)
					open.disconnect();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private boolean isCancelled(Intent request) {
		Long cancelTime = cancelledAt.get(request.getStringExtra(EXTRA + "FROM_URI"));
		// A request without TIMESTAMP counts as 0, so any cancel of its uri covers it.
		return cancelTime != null && request.getLongExtra(EXTRA + "TIMESTAMP", 0) <= cancelTime;
	}

	@Override
	protected void onHandleIntent(Intent request) {
		if (request == null || CANCEL.equals(request.getAction()))
			return;
		if (isCancelled(request)) {
			reply(request, "CANCELLED");
			return;
		}
		String uri = request.getStringExtra(EXTRA + "FROM_URI");
		File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
		// An existing file is reported DOWNLOADED without network access unless OVERWRITE is set.
		if (target.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
			reply(request, "DOWNLOADED");
			return;
		}
		File part = new File(target.getPath() + ".part");
		runningUri = uri;
		reply(request, "DOWNLOADING");
		try {
			download(request, uri, part);
			// A cancel seen by the read loop ends it without an exception and leaves a short .part
			// file.
			if (isCancelled(request)) {
				part.delete();
				reply(request, "CANCELLED");
			} else if (part.renameTo(target)) {
				reply(request, "DOWNLOADED");
			} else {
				// A failed rename becomes an IOException, so the catch deletes the part file and
				// sends ERROR.
				throw new IOException(getString(R.string.download_failed, target.getPath()));
			}
		} catch (IOException e) {
			part.delete();
			// A cancel's disconnect surfaces as an IOException; the cancel record tells it apart
			// from a real failure.
			if (isCancelled(request)) {
				reply(request, "CANCELLED");
			} else {
				Intent error = new Intent().putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage());
				reply(request.putExtras(error), "ERROR");
			}
		} finally {
			// Cleared so that a later cancel of this uri can't disconnect the connection of a
			// finished request.
			runningUri = null;
			connection = null;
		}
	}

	private void download(Intent request, String uri, File part) throws IOException {
		HttpURLConnection http = (HttpURLConnection) new URL(uri).openConnection();
		connection = http;
		// a cancel that came before the connection was known stops it here, before it connects
		if (isCancelled(request))
			throw new IOException("cancelled");
		try {
			http.setConnectTimeout(15000);
			http.setReadTimeout(15000);
			String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null)
				http.setRequestProperty("Accept", accept);
			int code = http.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
				throw new IOException(getString(R.string.download_failed_http, code));
			String type = http.getContentType();
			// Parameters and case are dropped, so "Text/HTML; charset=UTF-8" is checked as
			// "text/html".
			String baseType = type != null ? type.split(";")[0].trim().toLowerCase() : "";
			ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if (unacceptable != null && unacceptable.contains(baseType))
				throw new IOException(getString(R.string.download_not_audio, baseType));
			// This is -1 when no length is sent; then done never equals total, and only the 64 KiB
			// steps report progress.
			long total = http.getContentLength();
			part.getParentFile().mkdirs();
			InputStream in = http.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[16384];
				long done = 0, reported = 0;
				int count;
				while (!isCancelled(request) && (count = in.read(buffer)) > 0) {
					out.write(buffer, 0, count);
					done += count;
					if (done - reported >= PROGRESS_STEP || done == total) {
						reported = done;
						Intent progress = new Intent().putExtra(EXTRA + "PROGRESS_BYTES", done)
								.putExtra(EXTRA + "TOTAL_BYTES", total);
						reply(new Intent(request).putExtras(progress), "PROGRESS");
					}
				}
			} finally {
				out.close();
				in.close();
			}
		} finally {
			http.disconnect();
		}
	}

	private void reply(Intent request, String result) {
		Intent reply = new Intent("com.bradator.sajjansinghrangrootnewsongs.FileDownloader.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// Copies all request extras, including any progress or error extras added to it.
		reply.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
