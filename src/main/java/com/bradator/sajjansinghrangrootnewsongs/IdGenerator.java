/*
 * Starts at the low 16 bits of the clock shifted left by 8 and counts up atomically, so calls from
 * any thread get distinct ints.
 */
package com.bradator.sajjansinghrangrootnewsongs;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that differ from each other, so PendingIntents made with them are not merged.
 */
public final class IdGenerator {

	private static final AtomicInteger last = new AtomicInteger((int) (System.currentTimeMillis() & 0xffff) << 8);

	private IdGenerator() {
	}

	public static int next() {
		return last.incrementAndGet();
	}
}
