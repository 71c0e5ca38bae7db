/*
 * Recognises SQLite databases by the header string at the sector's start, and sizes each found
 * file from two big-endian header fields read at its offset.
 */
package com.dorvivio.diskdiggerpro.scan;

import com.dorvivio.diskdiggerpro.RecoverableFile;
import com.dorvivio.diskdiggerpro.disk.DiskImage;

import java.io.IOException;

public class SqliteScanner extends Scanner {
	public SqliteScanner() {
		fileTypes.add(new FileType("SQLite", "db", true, 512, false, false));
	}

	@Override
	public FileType findFileType(byte[] sector, DiskImage image, long position) throws IOException {
		return startsWith(sector, 0, "SQLite format 3\0") ? fileTypes.get(0) : null;
	}

	/** The page size (1 for 65536) times the page count, from the header. */
	@Override
	public void parseFile(DiskImage image, RecoverableFile rf, RecoverableFile rf2) throws IOException {
		byte[] header = new byte[32];
		readAt(image, rf.getOffset(), header, 32);
		long page = u16be(header, 16) == 1 ? 65536 : u16be(header, 16);
		// With a page of 4096 and a count of 10 this gives 40960 bytes. Page is a long, so the
		// product is computed in long arithmetic.
		setSized(image, rf, page * u32be(header, 28), page);
	}
}
