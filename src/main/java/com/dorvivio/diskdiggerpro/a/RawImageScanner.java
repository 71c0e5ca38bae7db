package com.dorvivio.diskdiggerpro.a;

import com.dorvivio.diskdiggerpro.RecoverableFile;
import com.dorvivio.diskdiggerpro.b.DiskImage;

import java.io.IOException;

public class RawImageScanner extends Scanner {
	public RawImageScanner() {
		fileTypes.add(new FileType("CR2", "cr2", true, 1024, true, false));
		fileTypes.add(new FileType("DNG", "dng", true, 1024, true, false));
	}

	@Override
	public FileType findFileType(byte[] sector, DiskImage image, long position) throws IOException {
		return null;
	}

	@Override
	public void parseFile(DiskImage image, RecoverableFile rf, RecoverableFile rf2) throws IOException {
	}
}
