/*
 * Keeps existing files on the volumes whose first twelve bytes match their type, and passes them
 * to the base class's parseExistingFile.
 */
package com.dorvivio.diskdiggerpro.scan;

import com.dorvivio.diskdiggerpro.RecoverableFile;
import com.dorvivio.diskdiggerpro.disk.DiskImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The scanner of existing files on the volumes, for the scan that needs no device: its types are
 * JPG (index 0) and HEIC (index 1). It finds nothing in a disk image.
 */
public class UnknownScanner extends Scanner {
	public UnknownScanner() {
		fileTypes.add(new FileType("JPG", "jpg", false, 0, true, true));
		fileTypes.add(new FileType("HEIC", "heic", false, 0, true, true));
	}

	@Override
	public FileType findFileType(byte[] sector, DiskImage image, long position) {
		return null;
	}

	@Override
	public void parseFile(DiskImage image, RecoverableFile rf, RecoverableFile rf2) {
	}

	/** The whole file, when its first bytes are those of its type; else its size stays 0. */
	@Override
	public void parseExistingFile(DiskImage image, RecoverableFile rf) throws IOException {
		byte[] header = new byte[12];
		int count;
		try (InputStream in = new FileInputStream(rf.getPath())) {
			// One read of up to 12 bytes. An empty file gives -1, which fails both checks below.
			count = in.read(header);
		}
		// The type is compared by reference, so only this scanner's own JPG instance takes the
		// JPEG test. Every other type, HEIC included, must have read all 12 bytes and hold "ftyp"
		// at bytes 4 to 7.
		boolean valid = rf.getFileType() == fileTypes.get(0)
				? count >= 3 && (header[0] & 0xFF) == 0xFF && (header[1] & 0xFF) == 0xD8 && (header[2] & 0xFF) == 0xFF
				: count == 12 && startsWith(header, 4, "ftyp");
		if (valid) {
			super.parseExistingFile(image, rf);
		}
	}
}
