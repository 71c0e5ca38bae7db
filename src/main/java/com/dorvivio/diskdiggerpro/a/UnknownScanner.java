package com.dorvivio.diskdiggerpro.a;

import com.dorvivio.diskdiggerpro.RecoverableFile;
import com.dorvivio.diskdiggerpro.b.DiskImage;

import java.io.IOException;

public class UnknownScanner extends Scanner {
	public UnknownScanner() {
		fileTypes.add(new FileType("JPG", "jpg", false, 0, true, true));
		fileTypes.add(new FileType("HEIC", "heic", false, 0, true, true));
	}

	@Override
	public FileType findFileType(byte[] sector, DiskImage image, long position) throws IOException {
		return null;
	}

	@Override
	public void parseFile(DiskImage image, RecoverableFile rf, RecoverableFile rf2) throws IOException {
	}
}
