/*
 * Recognises ZIP archives by a local file header and measures one by walking its records in order:
 * local file headers with their data, central directory entries, then the end-of-central-directory
 * record with its comment. A file counts as whole only when the end record and its comment fit
 * inside the image. Any other stop keeps the part up to the last record that began inside the
 * image and counts the file as broken off.
 */
package com.dorvivio.diskdiggerpro.scan;

import com.dorvivio.diskdiggerpro.RecoverableFile;
import com.dorvivio.diskdiggerpro.disk.DiskImage;

import java.io.IOException;

public class ArchiveScanner extends Scanner {
	public ArchiveScanner() {
		fileTypes.add(new FileType("ZIP", "zip", true, 98, false, false));
	}

	@Override
	public FileType findFileType(byte[] sector, DiskImage image, long position) throws IOException {
		return startsWith(sector, 0, "PK\3\4") ? fileTypes.get(0) : null;
	}

	/** Local files and central directory entries walked to the end record and its comment. */
	@Override
	public void parseFile(DiskImage image, RecoverableFile rf, RecoverableFile rf2) throws IOException {
		long off = rf.getOffset(), pos = off, whole = off;
		byte[] b = new byte[46];
		while (readAt(image, pos, b, 46) > 0) {
			whole = pos;
			if (startsWith(b, 0, "PK\3\4")) {
				// A local header is 30 bytes plus the name (length at 26) and the extra field
				// (length at 28); the compressed size at 18 then skips the data.
				pos += 30 + u16le(b, 26) + u16le(b, 28);
				// With flag bit 3 the sizes follow the data, in a descriptor.
				if ((u16le(b, 6) & 8) == 0) {
					pos += u32le(b, 18);
				} else if ((pos = find(image, pos, "PK\7\b", false)) < 0) {
					break;
				} else {
					pos += 12;
				}
			} else if (startsWith(b, 0, "PK\1\2")) {
				// 46 fixed bytes plus the name, extra field and comment, whose lengths are at 28,
				// 30 and 32.
				pos += 46 + u16le(b, 28) + u16le(b, 30) + u16le(b, 32);
			} else if (startsWith(b, 0, "PK\5\6")) {
				// 22 fixed bytes plus the comment, whose length is at 20.
				pos += 22 + u16le(b, 20);
				if (pos <= image.getSize()) {
					setResult(rf, pos - off, false);
					return;
				}
			} else {
				break;
			}
		}
		setResult(rf, whole - off, true);
	}
}
