/*
 * Finds plain-text files as runs of sectors made wholly of text bytes. It reports a hit only at
 * the first sector of each run and leaves finding the file's end to setTextResult.
 */
package com.dorvivio.diskdiggerpro.scan;

import com.dorvivio.diskdiggerpro.RecoverableFile;
import com.dorvivio.diskdiggerpro.disk.DiskImage;

import java.io.IOException;

public class TextScanner extends Scanner {
	public TextScanner() {
		fileTypes.add(new FileType("TXT", "txt", true, 0, false, false));
	}

	/** A sector all of text, after one (or the image's start) that is not. */
	@Override
	public FileType findFileType(byte[] sector, DiskImage image, long position) throws IOException {
		if (!isTextSector(sector)) return null;
		if (position == 0) return fileTypes.get(0);
		byte[] previous = new byte[sector.length];
		// Reads the sector just before this one. With 512-byte sectors, a text sector at 1024 is a
		// start only if the sector at 512 holds a non-text byte. Otherwise it belongs to a run
		// that starts earlier.
		readAt(image, position - sector.length, previous, previous.length);
		return isTextSector(previous) ? null : fileTypes.get(0);
	}

	private static boolean isTextSector(byte[] sector) {
		for (byte b : sector) {
			if (!isText(b)) return false;
		}
		return true;
	}

	@Override
	public void parseFile(DiskImage image, RecoverableFile rf, RecoverableFile rf2) throws IOException {
		setTextResult(image, rf, null);
	}
}
