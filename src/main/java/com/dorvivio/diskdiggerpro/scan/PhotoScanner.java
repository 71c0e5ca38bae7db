/*
 * Recognises PNG files and JPEG photos and measures them. A PNG is measured along its chunk chain
 * to IEND. A JPEG is measured by measureJpeg's walk through segments and scan data to the
 * end-of-image marker, after which parseExifDate sets the date from the Exif block through
 * walkTiff. A JPEG counts as a photo only when findFileType, measuring it at once, finds a frame
 * whose longer side is over THUMBNAIL_MAX_SIDE; smaller JPEGs are passed over.
 */
package com.dorvivio.diskdiggerpro.scan;

import com.dorvivio.diskdiggerpro.RecoverableFile;
import com.dorvivio.diskdiggerpro.disk.DiskImage;

import java.io.IOException;

public class PhotoScanner extends Scanner {
	public PhotoScanner() {
		fileTypes.add(new FileType("JPG photos", "jpg", false, 128, true, true));
		fileTypes.add(new FileType("PNG", "png", false, 67, false, true));
	}

	private static final String PNG_SIGNATURE = "\u0089PNG\r\n\u001a\n";

	/** Photos are JPEGs whose frame is over this many pixels on its longer side. */
	static final int THUMBNAIL_MAX_SIDE = 512;

	@Override
	public FileType findFileType(byte[] sector, DiskImage image, long position) throws IOException {
		if (startsWith(sector, 0, PNG_SIGNATURE)) {
			return fileTypes.get(1);
		}
		if (isJpegStart(sector)) {
			// Stays 0 by 0 when measureJpeg finds no frame header, which fails the size test
			// below.
			int[] frame = new int[2];
			measureJpeg(image, position, frame);
			if (Math.max(frame[0], frame[1]) > THUMBNAIL_MAX_SIDE) {
				return fileTypes.get(0);
			}
		}
		return null;
	}

	@Override
	public void parseFile(DiskImage image, RecoverableFile rf, RecoverableFile rf2) throws IOException {
		if (rf.getFileType() == fileTypes.get(1)) {
			parsePng(image, rf);
		} else {
			setJpegResult(image, rf);
			parseExifDate(image, rf);
		}
	}

	/** The date in the Exif segment (APP1, before the scan): DateTimeOriginal, else DateTime. */
	private static void parseExifDate(DiskImage image, RecoverableFile rf) throws IOException {
		byte[] b = new byte[10];
		long pos = rf.getOffset() + 2;
		// Each segment starts with 0xFF and its marker, then a 2-byte big-endian length that
		// counts itself; the walk stops at the start-of-scan marker 0xDA or at a byte that is not
		// a marker.
		while (readAt(image, pos, b, 10) == 10 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) != 0xDA) {
			if ((b[1] & 0xFF) == 0xE1 && startsWith(b, 4, "Exif\0\0")) {
				// The TIFF header starts after the marker, the length and the six bytes of
				// "Exif\0\0", and its offsets count from there; only the date from this walk is
				// used.
				walkTiff(image, pos + 10, rf);
				return;
			}
			pos += 2 + u16be(b, 2);
		}
	}

	static boolean isJpegStart(byte[] sector) {
		return (sector[0] & 0xFF) == 0xFF && (sector[1] & 0xFF) == 0xD8 && (sector[2] & 0xFF) == 0xFF;
	}

	/** Sets the size of the JPEG at rf's offset; one broken off keeps the part before the break. */
	static void setJpegResult(DiskImage image, RecoverableFile rf) throws IOException {
		long length = measureJpeg(image, rf.getOffset(), null);
		// measureJpeg gives a negative length for a JPEG broken off in its scan data, so the sign
		// picks the fragmented case and the absolute value gives the size.
		setResult(rf, Math.abs(length), length < 0);
	}

	/** PNG chunks walked to IEND: each is a 4-byte length, a 4-byte type, the data and a CRC. */
	private static void parsePng(DiskImage image, RecoverableFile rf) throws IOException {
		byte[] header = new byte[8];
		long pos = rf.getOffset() + 8;
		while (readAt(image, pos, header, 8) == 8) {
			long length = u32be(header, 0);
			for (int i = 4; i < 8; i++) {
				// ORing with 0x20 lowercases ASCII letters, so a type byte that is no letter in
				// either case means the chain is broken and the file ends at this chunk.
				int letter = (header[i] & 0xFF) | 0x20;
				if (letter < 'a' || letter > 'z') {
					setResult(rf, pos - rf.getOffset(), true);
					return;
				}
			}
			// The 12 bytes are the length, type and CRC fields around the data.
			pos += 12 + length;
			if (startsWith(header, 4, "IEND")) {
				setResult(rf, pos - rf.getOffset(), false);
				return;
			}
		}
		setResult(rf, pos - rf.getOffset(), true);
	}

	/**
	 * Walks the JPEG that starts at start, segment by segment and through its scan data, to the
	 * end of image. Returns its length when whole; when the walk meets bytes that are no JPEG (or
	 * the image's end) first, returns minus the length up to there, or 0 when that point lies
	 * before the scan data. frame, when given, receives the frame's width and height.
	 */
	public static long measureJpeg(DiskImage image, long start, int[] frame) throws IOException {
		byte[] b = new byte[4];
		if (readAt(image, start, b, 3) < 3 || (b[0] & 0xFF) != 0xFF || (b[1] & 0xFF) != 0xD8 || (b[2] & 0xFF) != 0xFF) {
			return 0;
		}
		long pos = start + 2;
		boolean inScan = false;
		while (true) {
			// A byte that is no marker ends the walk: before the scan data it means no usable
			// JPEG, after it a broken-off one.
			if (readAt(image, pos, b, 2) < 2 || (b[0] & 0xFF) != 0xFF) {
				return inScan ? -(pos - start) : 0;
			}
			int marker = b[1] & 0xFF;
			if (marker == 0xFF) {
				// A run of 0xFF is fill, so the walk steps one byte at a time until the last 0xFF
				// pairs with the real marker.
				pos++;
			} else if (marker == 0xD9) {
				return pos + 2 - start;
			} else if (marker >= 0xD0 && marker <= 0xD7 || marker == 0x01) {
				// Restart markers and TEM carry no length field.
				pos += 2;
			} else if (marker == 0x00 || marker == 0xD8) {
				// A stuffed zero or a second start-of-image cannot appear here in a whole file.
				return inScan ? -(pos - start) : 0;
			} else {
				byte[] header = new byte[9];
				// The length counts its own two bytes, so anything under 2 is corrupt.
				if (readAt(image, pos + 2, header, 2) < 2 || u16be(header, 0) < 2) {
					return inScan ? -(pos - start) : 0;
				}
				int length = u16be(header, 0);
				// Frame headers are the markers C0 to CF, except C4, C8 and CC, which are not
				// frame headers.
				boolean isFrame = marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC;
				if (isFrame && frame != null && readAt(image, pos + 2, header, 9) == 9) {
					// After the 2-byte length come the precision byte, the height at index 3 and
					// the width at index 5.
					frame[0] = u16be(header, 5);
					frame[1] = u16be(header, 3);
				}
				// Example: a segment with length 16 at pos 20 moves pos to 38.
				pos += 2 + length;
				if (marker == 0xDA) {
					inScan = true;
					// Entropy-coded data has no length field, so it is scanned for the next
					// marker.
					pos = skipScanData(image, pos);
				}
			}
		}
	}

	/** The position of the first marker after the entropy-coded data at pos. */
	private static long skipScanData(DiskImage image, long pos) throws IOException {
		byte[] buffer = new byte[4096];
		while (true) {
			int count = readAt(image, pos, buffer, buffer.length);
			// Fewer than two bytes left cannot hold a marker; the end of the bytes read is
			// returned, and measureJpeg then finds no marker there.
			if (count < 2) return pos + Math.max(count, 0);
			for (int i = 0; i < count - 1; i++) {
				// In scan data, 0xFF 0x00 is a stuffed byte and 0xFF D0 to D7 are restart markers;
				// both are stepped over with i++, and any other pair is a marker.
				if ((buffer[i] & 0xFF) != 0xFF) continue;
				int next = buffer[i + 1] & 0xFF;
				if (next != 0x00 && (next < 0xD0 || next > 0xD7)) {
					return pos + i;
				}
				i++;
			}
			// Steps back one byte so that a 0xFF at the end of this buffer is checked together
			// with the byte that follows it.
			pos += count - 1;
		}
	}
}
