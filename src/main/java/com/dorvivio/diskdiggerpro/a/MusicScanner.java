package com.dorvivio.diskdiggerpro.a;

import com.dorvivio.diskdiggerpro.RecoverableFile;
import com.dorvivio.diskdiggerpro.b.DiskImage;

import java.io.IOException;

public class MusicScanner extends Scanner {
	public MusicScanner() {
		fileTypes.add(new FileType("MP3", "mp3", true, 128, false, false));
		fileTypes.add(new FileType("OGG", "ogg", true, 58, false, false));
	}

	@Override
	public FileType findFileType(byte[] sector, DiskImage image, long position) throws IOException {
		return null;
	}

	@Override
	public void parseFile(DiskImage image, RecoverableFile rf, RecoverableFile rf2) throws IOException {
	}
}
