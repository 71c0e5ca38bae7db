package com.dorvivio.diskdiggerpro.a;

import com.dorvivio.diskdiggerpro.RecoverableFile;
import com.dorvivio.diskdiggerpro.b.DiskImage;

import java.io.IOException;

public class GifScanner extends Scanner {
	public GifScanner() {
		fileTypes.add(new FileType("GIF", "gif", true, 35, false, true));
	}

	@Override
	public FileType findFileType(byte[] sector, DiskImage image, long position) throws IOException {
		return null;
	}

	@Override
	public void parseFile(DiskImage image, RecoverableFile rf, RecoverableFile rf2) throws IOException {
	}
}
