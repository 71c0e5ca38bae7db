/*
 * Recognises GIF87a and GIF89a files and measures one by walking its blocks: the 13-byte header
 * and any global colour table, then extensions and images with their data sub-blocks, up to the
 * 0x3B trailer. Reaching the image's end or an unknown byte first counts the file as broken off,
 * kept up to the last block that began inside the image.
 */
package com.dorvivio.diskdiggerpro.scan;

import com.dorvivio.diskdiggerpro.RecoverableFile;
import com.dorvivio.diskdiggerpro.disk.DiskImage;

import java.io.IOException;

public class GifScanner extends Scanner {
	public GifScanner() {
		fileTypes.add(new FileType("GIF", "gif", true, 26, false, true));
	}

	@Override
	public FileType findFileType(byte[] sector, DiskImage image, long position) throws IOException {
		return startsWith(sector, 0, "GIF87a") || startsWith(sector, 0, "GIF89a") ? fileTypes.get(0) : null;
	}

	/** Blocks walked to the trailer: each extension or image is followed by its data sub-blocks. */
	@Override
	public void parseFile(DiskImage image, RecoverableFile rf, RecoverableFile rf2) throws IOException {
		long off = rf.getOffset(), pos = off + 13, whole = off;
		byte[] b = new byte[13];
		readAt(image, off, b, 13);
		// The packed byte's low three bits n give a table of 2^(n+1) colours of 3 bytes each; n =
		// 7 adds 768 bytes.
		if ((b[10] & 0x80) != 0) pos += 3 << ((b[10] & 7) + 1);
		while (readAt(image, pos, b, 10) > 0) {
			whole = pos;
			if (b[0] == 0x3B) {
				setResult(rf, pos + 1 - off, false);
				return;
			}
			if (b[0] == 0x21) {
				// Skips the introducer and the label; the data sub-blocks follow.
				pos += 2;
			} else if (b[0] == 0x2C) {
				// The descriptor, its local colour table and the LZW code size
				pos += 11 + ((b[9] & 0x80) != 0 ? 3 << ((b[9] & 7) + 1) : 0);
			} else {
				// Any other byte is no GIF block, so the walk stops and the file ends at this
				// block's start as broken off.
				break;
			}
			// Each sub-block is a length byte and that many bytes; a zero length ends the chain,
			// and pos++ below steps over that zero.
			while (readAt(image, pos, b, 1) > 0 && b[0] != 0) {
				pos += 1 + (b[0] & 0xFF);
			}
			pos++;
		}
		setResult(rf, whole - off, true);
	}
}
