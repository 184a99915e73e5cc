/*
 * Runs File.delete on the first path in the background. Success counts either a deletion or a file
 * that is already absent, so deleting a missing file reports true.
 */
package com.bradator.sajjansinghrangrootnewsongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports on the main thread whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {
		void onDeleteComplete(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		File file = new File(paths[0]);
		return file.delete() || !file.exists();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		// With a null callback the result is dropped.
		if (callback != null)
			callback.onDeleteComplete(success);
	}
}
