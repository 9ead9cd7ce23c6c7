package com.briralin.presley.songsapp;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, unique within the process.
 */
public final class RequestCodes {

	private static final AtomicInteger last = new AtomicInteger();

	private RequestCodes() {
	}

	/**
	 * The first call returns 1; the atomic counter gives concurrent callers distinct codes.
	 */
	public static int next() {
		return last.incrementAndGet();
	}
}
