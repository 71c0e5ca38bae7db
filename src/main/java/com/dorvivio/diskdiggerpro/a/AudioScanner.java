package com.dorvivio.diskdiggerpro.a;

import com.dorvivio.diskdiggerpro.RecoverableFile;
import com.dorvivio.diskdiggerpro.b.DiskImage;

import java.io.IOException;

public class AudioScanner extends Scanner {
	public AudioScanner() {
		fileTypes.add(new FileType("WAV", "wav", true, 44, false, false));
		fileTypes.add(new FileType("AMR", "amr", true, 7, false, false));
	}

	@Override
	public FileType findFileType(byte[] sector, DiskImage image, long position) throws IOException {
		return null;
	}

	@Override
	public void parseFile(DiskImage image, RecoverableFile rf, RecoverableFile rf2) throws IOException {
	}
}
