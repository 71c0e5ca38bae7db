/*
 * Recognises WAV files by their RIFF/WAVE header and AMR files by their #!AMR line. A WAV is sized
 * from its RIFF length. An AMR is walked frame by frame from just after its 6-byte header, looking
 * up each frame's size, header byte included, by its mode, until a byte turns up that is no frame
 * header.
 */
package com.dorvivio.diskdiggerpro.scan;

import com.dorvivio.diskdiggerpro.RecoverableFile;
import com.dorvivio.diskdiggerpro.disk.DiskImage;

import java.io.IOException;

public class AudioScanner extends Scanner {
	public AudioScanner() {
		fileTypes.add(new FileType("WAV", "wav", true, 44, false, false));
		fileTypes.add(new FileType("AMR", "amr", true, 7, false, false));
	}

	/** The size of an AMR frame by the mode in its header; 0 for the unused modes. */
	private static final int[] AMR_FRAME_SIZES = {13, 14, 16, 18, 20, 21, 27, 32, 6, 0, 0, 0, 0, 0, 0, 1};

	@Override
	public FileType findFileType(byte[] sector, DiskImage image, long position) throws IOException {
		if (startsWith(sector, 0, "RIFF") && startsWith(sector, 8, "WAVE")) return fileTypes.get(0);
		if (startsWith(sector, 0, "#!AMR\n")) return fileTypes.get(1);
		return null;
	}

	@Override
	public void parseFile(DiskImage image, RecoverableFile rf, RecoverableFile rf2) throws IOException {
		long off = rf.getOffset(), pos = off + 6, whole = off;
		byte[] b = new byte[8];
		if (rf.getFileType() == fileTypes.get(0)) {
			readAt(image, off, b, 8);
			// The RIFF length counts the bytes after its 8-byte header, so a length of 36 gives a
			// 44-byte file.
			setSized(image, rf, 8 + u32le(b, 4), 1);
			return;
		}
		// A frame header has its padding bits clear and its quality bit set.
		while (readAt(image, pos, b, 1) > 0) {
			whole = pos;
			// Bits 3 to 6 hold the mode: header byte 0x3C is mode 7, a 32-byte frame, and 0x3C &
			// 0x87 is 4, so it passes.
			int size = AMR_FRAME_SIZES[b[0] >> 3 & 15];
			if ((b[0] & 0x87) != 4 || size == 0) {
				// A byte that is no frame header ends the file, whole, at that point.
				setResult(rf, pos - off, false);
				return;
			}
			pos += size;
		}
		setResult(rf, whole - off, true);
	}
}
