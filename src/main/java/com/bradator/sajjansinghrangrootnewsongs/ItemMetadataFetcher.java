/*
 * Fetches /7.html from the stream's host in the background through DelayedTask and hands the whole
 * body to StreamMetadata.parse. Failures inside lookUp become a status code and an empty result
 * rather than an exception. Because of that, deliver runs and reports any nonzero status before
 * the metadata.
 */
package com.bradator.sajjansinghrangrootnewsongs;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Asks a live stream's server for its SHOUTcast v1 status page (/7.html). A page it cannot read
 * gives the callback's status method -1 (no answer) or -3 (not a status page), then the empty
 * status.
 */
public class ItemMetadataFetcher extends DelayedTask<String, StreamMetadata> {

	public interface Callback {
		void onMetadata(StreamMetadata info);

		void onStatus(String html, int status);
	}

	static final int NO_ANSWER = -1, NOT_A_STATUS_PAGE = -3;

	private final Callback callback;
	private String uri;
	private int status;

	public ItemMetadataFetcher(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected StreamMetadata lookUp(String streamUri) throws Exception {
		uri = streamUri;
		URL stream = new URL(streamUri);
		// Resolving "/7.html" against the stream url keeps the scheme, host and port but drops the
		// stream's path.
		HttpURLConnection http = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
		// SHOUTcast v1 answers only what it takes for a browser
		http.setRequestProperty("User-Agent", "Mozilla/5.0");
		http.setConnectTimeout(10000);
		http.setReadTimeout(10000);
		String page;
		try {
			InputStream in = http.getInputStream();
			// The \A delimiter makes the first token the whole input; an empty body gives "".
			Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
			page = scanner.hasNext() ? scanner.next() : "";
			in.close();
		} catch (IOException e) {
			status = NO_ANSWER;
			return StreamMetadata.empty();
		} finally {
			http.disconnect();
		}
		StreamMetadata data = StreamMetadata.parse(page);
		if (data == null) {
			status = NOT_A_STATUS_PAGE;
			return StreamMetadata.empty();
		}
		return data;
	}

	@Override
	protected void deliver(StreamMetadata result) {
		// status stays 0, the int default, when the page parsed. onStatus is passed the stream
		// uri.
		if (status != 0)
			callback.onStatus(uri, status);
		callback.onMetadata(result);
	}
}
