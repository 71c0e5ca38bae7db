/*
 * Holds a static count of broken-off files that setResult kept; reset sets it back to 0. Every
 * access is synchronized, so calls from different threads see one count.
 */
package com.dorvivio.diskdiggerpro.scan;

import com.dorvivio.diskdiggerpro.RecoverableFile;
import com.dorvivio.diskdiggerpro.disk.DiskImage;

/** Keeps the scan's counters; it has no file types of its own, so it finds nothing. */
public class ScanStats extends Scanner {
	private static int fragmentedCount = 0;

	public static synchronized void reset() {
		fragmentedCount = 0;
	}

	static synchronized void addFragmented() {
		fragmentedCount++;
	}

	/** The number of files found broken off on the disk since the scan began. */
	public static synchronized int getFragmentedCount() {
		return fragmentedCount;
	}

	@Override
	public FileType findFileType(byte[] sector, DiskImage image, long position) {
		return null;
	}

	@Override
	public void parseFile(DiskImage image, RecoverableFile rf, RecoverableFile rf2) {
	}
}
