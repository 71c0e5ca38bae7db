/*
 * Recognises PDF files by their header and measures each to a %%EOF marker, going on to the next
 * marker whenever an incremental update follows directly. The size ends just after the last marker
 * accepted. When a further search finds no marker, the file counts as broken off at that point.
 */
package com.dorvivio.diskdiggerpro.scan;

import com.dorvivio.diskdiggerpro.RecoverableFile;
import com.dorvivio.diskdiggerpro.disk.DiskImage;

import java.io.IOException;

public class PdfScanner extends Scanner {
	public PdfScanner() {
		fileTypes.add(new FileType("PDF", "pdf", true, 64, false, false));
	}

	@Override
	public FileType findFileType(byte[] sector, DiskImage image, long position) throws IOException {
		return startsWith(sector, 0, "%PDF-") ? fileTypes.get(0) : null;
	}

	/**
	 * To the first %%EOF; an update that follows it directly (its first object's number after the
	 * line end) goes on to the next one.
	 */
	@Override
	public void parseFile(DiskImage image, RecoverableFile rf, RecoverableFile rf2) throws IOException {
		long end = find(image, rf.getOffset(), "%%EOF", false), last = rf.getOffset();
		byte[] b = new byte[3];
		// find returns a negative value when no marker is left, which ends the loop; with no
		// marker at all, last stays at the offset and the size of 0 is not kept.
		while (end > 0) {
			last = end;
			readAt(image, end, b, 3);
			int i = 0;
			while (i < 2 && (b[i] == '\r' || b[i] == '\n')) i++;
			if (b[i] < '0' || b[i] > '9') {
				setResult(rf, last - rf.getOffset(), false);
				return;
			}
			end = find(image, end + i, "%%EOF", false);
		}
		setResult(rf, last - rf.getOffset(), true);
	}
}
