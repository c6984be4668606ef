package com.teltevik.service.task;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts the files, and their bytes, that the DownloadFileTasks of one assets update downloaded and verified.
 */
public class FileDownloadCounter {
	/**
	 * Atomic because several pool threads update the counts at once.
	 */
	private final AtomicInteger mDownloadCount = new AtomicInteger();
	private final AtomicLong mByteCount = new AtomicLong();

	public void incrementDownloadCount() {
		mDownloadCount.incrementAndGet();
	}

	/**
	 * Each call adds an int, but the total is a long.
	 */
	public void incrementByteCount(int bytes) {
		mByteCount.addAndGet(bytes);
	}

	public int getDownloadCount() {
		return mDownloadCount.get();
	}

	public long getByteCount() {
		return mByteCount.get();
	}
}
