/*
 * Recognises MP3 files that start with an ID3 tag and Ogg streams that start with a
 * beginning-of-stream page, then measures them in parseFile. An MP3 is measured by skipping the
 * ID3 tag and stepping frame by frame, with sizes from frameSize. An Ogg stream is measured page
 * by page until its end-of-stream page. Running into the image's end counts the file as broken off
 * at the last frame or page that began inside the image.
 */
package com.dorvivio.diskdiggerpro.scan;

import com.dorvivio.diskdiggerpro.RecoverableFile;
import com.dorvivio.diskdiggerpro.disk.DiskImage;

import java.io.IOException;

public class MusicScanner extends Scanner {
	public MusicScanner() {
		fileTypes.add(new FileType("MP3", "mp3", true, 128, false, false));
		fileTypes.add(new FileType("OGG", "ogg", true, 58, false, false));
	}

	private static final int[] BITRATES_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
	private static final int[] BITRATES_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
	private static final int[] SAMPLE_RATES = {44100, 48000, 32000};

	@Override
	public FileType findFileType(byte[] sector, DiskImage image, long position) throws IOException {
		// The four size bytes are syncsafe, seven bits each, so a set high bit means this is no
		// real ID3 header.
		if (startsWith(sector, 0, "ID3") && ((sector[6] | sector[7] | sector[8] | sector[9]) & 0x80) == 0) {
			return fileTypes.get(0);
		}
		// The first page of a stream has the beginning-of-stream flag.
		if (startsWith(sector, 0, "OggS\0") && (sector[5] & 2) != 0) return fileTypes.get(1);
		return null;
	}

	/** MP3: the ID3 tag, then MPEG frames while they follow, and an ID3v1 tag after them. OGG: pages to the end-of-stream one. */
	@Override
	public void parseFile(DiskImage image, RecoverableFile rf, RecoverableFile rf2) throws IOException {
		long off = rf.getOffset(), pos = off, whole = off;
		byte[] b = new byte[27];
		boolean mp3 = rf.getFileType() == fileTypes.get(0);
		if (mp3) {
			readAt(image, off, b, 10);
			// The syncsafe size leaves out the 10-byte header and any footer (flag 0x10). Since
			// findFileType rejected set high bits, the shifted bytes are never negative: 00 00 02
			// 01 gives 2 << 7 | 1 = 257.
			pos += 10 + ((b[5] & 0x10) != 0 ? 10 : 0) + (b[6] << 21 | b[7] << 14 | b[8] << 7 | b[9]);
		}
		while (readAt(image, pos, b, 27) > 0) {
			whole = pos;
			if (mp3) {
				int size = frameSize(b);
				if (size == 0) {
					// The ID3v1 tag, 128 bytes from "TAG", closes the file when it follows the frames.
					setResult(rf, pos - off + (startsWith(b, 0, "TAG") && pos + 128 <= image.getSize() ? 128 : 0), false);
					return;
				}
				pos += size;
			} else {
				if (!startsWith(b, 0, "OggS")) break;
				// Byte 26 is the number of segments, and the page body is the sum of the segment
				// table's entries.
				byte[] segments = new byte[b[26] & 0xFF];
				readAt(image, pos + 27, segments, segments.length);
				pos += 27 + segments.length;
				for (byte size : segments) {
					pos += size & 0xFF;
				}
				// Flag 4 marks the end-of-stream page; that page must end inside the image for the
				// file to count as whole.
				if ((b[5] & 4) != 0 && pos <= image.getSize()) {
					setResult(rf, pos - off, false);
					return;
				}
			}
		}
		setResult(rf, whole - off, true);
	}

	/** The size of the MPEG audio layer III frame whose header is at b[0], or 0 when there is none. */
	private static int frameSize(byte[] b) {
		int version = b[1] >> 3 & 3, bitrate = b[2] >> 4 & 15, rate = b[2] >> 2 & 3;
		// A header needs 0xFF, then the sync bits and layer III (b[1] & 0xE6 == 0xE2). Version 1
		// is reserved; bitrate indexes 0 and 15 and sample-rate index 3 are not used.
		if ((b[0] & 0xFF) != 0xFF || (b[1] & 0xE6) != 0xE2 || version == 1 || bitrate == 0 || bitrate == 15 || rate == 3) {
			return 0;
		}
		// Version 3 is MPEG 1, 2 is MPEG 2 (half the sample rates), 0 is MPEG 2.5 (a quarter).
		int sampleRate = SAMPLE_RATES[rate] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
		// Example: MPEG 1 at 128 kbps and 44100 Hz gives 144000 * 128 / 44100 = 417 bytes, plus 1
		// when the padding bit is set.
		return (version == 3 ? 144000 * BITRATES_V1[bitrate] : 72000 * BITRATES_V2[bitrate]) / sampleRate + (b[2] >> 1 & 1);
	}
}
