package com.dorvivio.diskdiggerpro.a;

import com.dorvivio.diskdiggerpro.RecoverableFile;
import com.dorvivio.diskdiggerpro.b.DiskImage;

import java.io.IOException;

public class ArchiveScanner extends Scanner {
	public ArchiveScanner() {
		fileTypes.add(new FileType("ZIP", "zip", true, 22, false, false));
	}

	@Override
	public FileType findFileType(byte[] sector, DiskImage image, long position) throws IOException {
		return null;
	}

	@Override
	public void parseFile(DiskImage image, RecoverableFile rf, RecoverableFile rf2) throws IOException {
	}
}
