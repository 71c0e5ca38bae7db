/*
 * Recognises OLE2 compound files by their 8-byte signature and sizes one from its FAT. The sector
 * size comes from the header's shift, and the FAT sectors from the first 109 entries of the
 * header's list. The size reaches the highest sector that any of those FAT sectors marks as used.
 */
package com.dorvivio.diskdiggerpro.scan;

import com.dorvivio.diskdiggerpro.RecoverableFile;
import com.dorvivio.diskdiggerpro.disk.DiskImage;

import java.io.IOException;

public class DocumentScanner extends Scanner {
	public DocumentScanner() {
		fileTypes.add(new FileType("DOC", "doc", true, 1536, false, false));
	}

	private static final String OLE2_SIGNATURE = "\u00d0\u00cf\u0011\u00e0\u00a1\u00b1\u001a\u00e1";

	@Override
	public FileType findFileType(byte[] sector, DiskImage image, long position) throws IOException {
		return startsWith(sector, 0, OLE2_SIGNATURE) ? fileTypes.get(0) : null;
	}

	/** The header, then the sectors up to the highest one that the FAT (in the header's list) uses. */
	@Override
	public void parseFile(DiskImage image, RecoverableFile rf, RecoverableFile rf2) throws IOException {
		byte[] header = new byte[512];
		readAt(image, rf.getOffset(), header, 512);
		int shift = u16le(header, 0x1E);
		// Only 512- and 4096-byte sectors are accepted; for any other shift rf's size is left as
		// it is.
		if (shift != 9 && shift != 12) return;
		long sector = 1L << shift, highest = 0;
		byte[] fat = new byte[(int) sector];
		for (int i = 0; i < Math.min(u32le(header, 0x2C), 109); i++) {
			long id = u32le(header, 0x4C + 4 * i);
			highest = Math.max(highest, id);
			// Sector id sits (id + 1) sectors from the start, because the header takes the first
			// sector slot.
			readAt(image, rf.getOffset() + (id + 1) * sector, fat, fat.length);
			for (int j = 0; j < fat.length; j += 4) {
				// 0xFFFFFFFF marks a free sector; entry j / 4 of FAT sector i describes sector i *
				// sector / 4 + j / 4.
				if (u32le(fat, j) != 0xFFFFFFFFL) highest = Math.max(highest, i * sector / 4 + j / 4);
			}
		}
		// One is added for the header and one so the highest sector itself is included: with
		// 512-byte sectors and highest 10 the size is 12 * 512 = 6144.
		setSized(image, rf, (highest + 2) * sector, sector);
	}
}
