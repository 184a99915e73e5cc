/*
 * Wraps AsyncTask so that a subclass supplies only lookUp, run in the background, and deliver, run
 * on the main thread. onPreExecute arms a main-thread timer, and onPostExecute or onCancelled
 * disarms it. The failed flag, set by an exception in the background, sends the result to the
 * failure action instead of deliver. A timer that fires first cancels the task, so only the
 * failure action runs.
 */
package com.bradator.sajjansinghrangrootnewsongs;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

/**
 * A lookup run off the main thread that its caller can cancel. It gives up after a time limit;
 * a lookup that gives up or fails runs the failure action, if one is set, instead of delivering
 * a result.
 */
public abstract class DelayedTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	public interface DelayedTaskCallback<T> {
		void onPostExecute(T result);
	}

	static final long TIME_LIMIT_MS = 15000;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private volatile boolean failed;
	private Runnable failureAction;

	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			// cancel(true) returns false once the task has completed, so a timer racing a
			// finishing task does not also report failure.
			if (getStatus() != Status.FINISHED && cancel(true))
				fail();
		}
	};

	/** What to do on the main thread when the lookup fails or runs out of time. */
	public void setFailureAction(Runnable action) {
		failureAction = action;
	}

	/** Looks the result up; an exception makes the lookup fail. */
	protected abstract Result lookUp(Params param) throws Exception;

	/** Hands the result on, on the main thread. */
	protected abstract void deliver(Result result);

	@Override
	protected void onPreExecute() {
		handler.postDelayed(timeout, TIME_LIMIT_MS);
	}

	@SafeVarargs
	@Override
	protected final Result doInBackground(Params... params) {
		try {
			return lookUp(params[0]);
		} catch (Exception e) {
			e.printStackTrace();
			failed = true;
			return null;
		}
	}

	@Override
	protected final void onPostExecute(Result result) {
		handler.removeCallbacks(timeout);
		if (failed)
			fail();
		else
			deliver(result);
	}

	@Override
	protected void onCancelled() {
		handler.removeCallbacks(timeout);
	}

	private void fail() {
		if (failureAction != null)
			failureAction.run();
	}
}
