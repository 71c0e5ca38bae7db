/*
 * Finds SVG files by an opening svg tag at the sector start, or after an XML declaration and
 * whitespace. setTextResult ends each file at the closing tag.
 */
package com.dorvivio.diskdiggerpro.scan;

import com.dorvivio.diskdiggerpro.RecoverableFile;
import com.dorvivio.diskdiggerpro.disk.DiskImage;

import java.io.IOException;

public class VectorScanner extends Scanner {
	public VectorScanner() {
		fileTypes.add(new FileType("SVG", "svg", true, 0, false, false));
	}

	@Override
	public FileType findFileType(byte[] sector, DiskImage image, long position) throws IOException {
		int i = 0;
		if (startsWith(sector, 0, "<?xml")) {
			while (i < sector.length && !startsWith(sector, i, "?>")) i++;
			// Steps over the two characters of "?>". With "?>" at index 20, i becomes 22, and any
			// whitespace is skipped from there before the tag test.
			i += 2;
			while (i < sector.length && Character.isWhitespace(sector[i])) i++;
		}
		return startsWith(sector, i, "<svg") ? fileTypes.get(0) : null;
	}

	@Override
	public void parseFile(DiskImage image, RecoverableFile rf, RecoverableFile rf2) throws IOException {
		setTextResult(image, rf, "</svg>");
	}
}
