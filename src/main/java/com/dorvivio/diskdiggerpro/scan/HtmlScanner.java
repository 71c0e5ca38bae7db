/*
 * Finds HTML text whose first bytes, in any case, are a doctype or an html tag, and measures it
 * with setTextResult up to the end of the closing html tag. Without that tag the file is cut at
 * the first byte that is not text and counted as broken off.
 */
package com.dorvivio.diskdiggerpro.scan;

import com.dorvivio.diskdiggerpro.RecoverableFile;
import com.dorvivio.diskdiggerpro.disk.DiskImage;

import java.io.IOException;

public class HtmlScanner extends Scanner {
	public HtmlScanner() {
		fileTypes.add(new FileType("HTML", "html", true, 0, false, false));
	}

	@Override
	public FileType findFileType(byte[] sector, DiskImage image, long position) throws IOException {
		return matches(sector, 0, "<!DOCTYPE html") || matches(sector, 0, "<html") ? fileTypes.get(0) : null;
	}

	@Override
	public void parseFile(DiskImage image, RecoverableFile rf, RecoverableFile rf2) throws IOException {
		setTextResult(image, rf, "</html>");
	}
}
