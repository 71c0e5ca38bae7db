/*
 * Recognises Canon CR2 and DNG raw photos by their TIFF headers and measures either with walkTiff,
 * which also sets the photo's date. CR2 is a little-endian TIFF with "CR" at byte 8. Any other
 * TIFF counts as DNG only when its first IFD holds tag 0xC612; otherwise nothing is found.
 */
package com.dorvivio.diskdiggerpro.scan;

import com.dorvivio.diskdiggerpro.RecoverableFile;
import com.dorvivio.diskdiggerpro.disk.DiskImage;

import java.io.IOException;

public class RawImageScanner extends Scanner {
	public RawImageScanner() {
		fileTypes.add(new FileType("CR2", "cr2", true, 1024, true, false));
		fileTypes.add(new FileType("DNG", "dng", true, 1024, true, false));
	}

	@Override
	public FileType findFileType(byte[] sector, DiskImage image, long position) throws IOException {
		boolean le = startsWith(sector, 0, "II*\0");
		if (!le && !startsWith(sector, 0, "MM\0*")) return null;
		if (le && startsWith(sector, 8, "CR")) return fileTypes.get(0);
		// IFD offsets count from the TIFF header, which here is the candidate's own position.
		long ifd = position + uint(sector, 4, 4, le);
		byte[] b = new byte[2];
		readAt(image, ifd, b, 2);
		for (int i = 0, count = (int) uint(b, 0, 2, le); i < count; i++) {
			// Reads only the tag of each 12-byte entry.
			if (readAt(image, ifd + 2 + 12L * i, b, 2) == 2 && uint(b, 0, 2, le) == 0xC612) {
				return fileTypes.get(1);
			}
		}
		return null;
	}

	/**
	 * With unit Long.MAX_VALUE, left - left % unit is 0 for any smaller left, so a TIFF that runs
	 * past the image gets size 0 and is dropped.
	 */
	@Override
	public void parseFile(DiskImage image, RecoverableFile rf, RecoverableFile rf2) throws IOException {
		// A TIFF broken off has no whole part of its own.
		setSized(image, rf, walkTiff(image, rf.getOffset(), rf), Long.MAX_VALUE);
	}
}
