/*
 * Runs the given task every 500 ms on the main looper; each tick reposts itself until stop()
 * removes it.
 */
package com.bradator.sajjansinghrangrootnewsongs;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread between {@link #start()} and
 * {@link #stop()}, to make a label blink.
 */
public class BlinkController {

	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;

	public BlinkController(final Runnable task) {
		tick = new Runnable() {
			@Override
			public void run() {
				task.run();
				handler.postDelayed(this, INTERVAL_MS);
			}
		};
	}

	public void start() {
		// Clearing any pending tick first keeps repeated start() calls to a single chain of ticks.
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, INTERVAL_MS);
	}

	public void stop() {
		handler.removeCallbacks(tick);
	}
}
