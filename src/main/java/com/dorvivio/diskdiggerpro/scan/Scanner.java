/*
 * Base of the format scanners. Subclasses list their types in fileTypes in a fixed order, which
 * their findFileType and parseFile use by index, and they share the helpers here. readAt reads
 * from the image at a position; startsWith, matches and the u16, u32 and uint readers decode
 * headers; find and setTextResult search forward in 4 KiB chunks; walkTiff follows a TIFF
 * structure and its dates. Every measurement ends in setResult, directly or through setSized or
 * setTextResult, which drops files under the type's least size and counts kept broken-off ones in
 * ScanStats.
 */
package com.dorvivio.diskdiggerpro.scan;

import com.dorvivio.diskdiggerpro.RecoverableFile;
import com.dorvivio.diskdiggerpro.disk.DiskImage;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Recognises the files of its types in a disk image: findFileType looks at the first sector of a
 * candidate, parseFile measures the file that starts there.
 */
public abstract class Scanner {
	/** The longest side, in pixels, of any bitmap the app decodes. */
	public static int maxBitmapSize = 1024;

	/**
	 * Order matters: subclasses fetch their types with get(0) and get(1) and compare them by
	 * identity.
	 */
	protected final List<FileType> fileTypes = new ArrayList<>();

	private boolean enabled = true;

	public List<FileType> getFileTypes() {
		return fileTypes;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/** The type whose signature starts this sector, or null. */
	public abstract FileType findFileType(byte[] sector, DiskImage image, long position) throws IOException;

	/**
	 * Sets the size of the file that starts at rf's offset (0 when there is no whole part), and
	 * its date where the format holds one. rf2 is for a second file that some formats carry.
	 */
	public abstract void parseFile(DiskImage image, RecoverableFile rf, RecoverableFile rf2) throws IOException;

	/** Sets the size and date of a file that exists on a volume, at rf's path. */
	public void parseExistingFile(DiskImage image, RecoverableFile rf) throws IOException {
		File file = new File(rf.getPath());
		// The offset is where the found file starts within the existing file, so the size is what
		// lies after it, never below 0.
		rf.setSize(Math.max(0, file.length() - rf.getOffset()));
		rf.setDate(file.lastModified());
	}

	/** Reads up to length bytes at pos; returns how many were read. */
	protected static int readAt(DiskImage image, long pos, byte[] buffer, int length) throws IOException {
		// Loops because one read may return less than asked; it stops early only at the image's
		// end, so callers compare the count with what they asked for.
		image.seek(pos);
		int total = 0;
		while (total < length) {
			int count = image.read(buffer, total, length - total);
			if (count <= 0) break;
			total += count;
		}
		return total;
	}

	/** Like startsWith, in any case. */
	protected static boolean matches(byte[] data, int offset, String pattern) {
		// Compares each byte, taken as a Latin-1 character, in lower case; unlike startsWith it
		// does not check bounds, so callers need offset plus the pattern's length to lie within
		// data.
		for (int i = 0; i < pattern.length(); i++) {
			if (Character.toLowerCase((char) (data[offset + i] & 0xFF)) != Character.toLowerCase(pattern.charAt(i))) return false;
		}
		return true;
	}

	protected static boolean startsWith(byte[] data, int offset, String signature) {
		if (offset + signature.length() > data.length) return false;
		for (int i = 0; i < signature.length(); i++) {
			if (data[offset + i] != (byte) signature.charAt(i)) return false;
		}
		return true;
	}

	protected static int u16le(byte[] b, int i) {
		return (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8;
	}

	protected static int u16be(byte[] b, int i) {
		return (b[i] & 0xFF) << 8 | (b[i + 1] & 0xFF);
	}

	protected static long u32le(byte[] b, int i) {
		// Example: bytes 01 02 03 04 give 0x04030201.
		return (u16le(b, i) | (long) u16le(b, i + 2) << 16) & 0xFFFFFFFFL;
	}

	protected static long u32be(byte[] b, int i) {
		return ((long) u16be(b, i) << 16 | u16be(b, i + 2)) & 0xFFFFFFFFL;
	}

	/**
	 * Sets the measured size, keeping files of at least the type's least size. A file broken off
	 * before the format's end (fragmented) keeps the size of its last whole part and is counted.
	 */
	protected static void setResult(RecoverableFile rf, long size, boolean fragmented) {
		// The floor of 1 means a size of 0 is never kept, even for types whose least size is 0; an
		// MP3 measured at 100 bytes against its 128 gets size 0.
		boolean kept = size >= Math.max(1, rf.getFileType().getMinSize());
		// Only kept files add to the fragmented count.
		if (fragmented && kept) ScanStats.addFragmented();
		rf.setSize(kept ? size : 0);
	}

	/**
	 * Sets a size that the file's header gives: one that runs past the image is broken off and
	 * keeps the whole parts of unit bytes that lie in it.
	 */
	protected static void setSized(DiskImage image, RecoverableFile rf, long size, long unit) {
		long left = image.getSize() - rf.getOffset();
		// Example: size 10000 at an offset that leaves 7000 bytes, with unit 512, keeps 7000 - 344
		// = 6656, thirteen whole units, and counts as broken off.
		setResult(rf, size <= left ? size : left - left % unit, size > left);
	}

	/** Printable ASCII, tab, line feed, carriage return, or a byte that UTF-8 text may hold. */
	protected static boolean isText(byte b) {
		int c = b & 0xFF;
		// Bytes 0x80 to 0xF4 can be UTF-8 lead or continuation bytes; 0xF5 and up, DEL and the
		// other control codes count as no text.
		return c >= 0x20 && c != 0x7F && c < 0xF5 || c == '\t' || c == '\n' || c == '\r';
	}

	/**
	 * Looks for pattern (any case; null for none) from pos. Returns the position just after it, or
	 * minus where the search ended: at the first byte that is not text when text is set, else at
	 * the image's end.
	 */
	protected static long find(DiskImage image, long pos, String pattern, boolean text) throws IOException {
		byte[] buffer = new byte[4096];
		int length = pattern == null ? 1 : pattern.length();
		while (true) {
			// One chunk is read per step; a short chunk means the image ends inside it.
			int count = readAt(image, pos, buffer, buffer.length);
			for (int i = 0; i < count; i++) {
				// With text set, a non-text byte ends the search even when the pattern lies
				// further on.
				if (text && !isText(buffer[i])) return -(pos + i);
				// A match must lie wholly inside this chunk; one that crosses the chunk's end is
				// found in the next chunk.
				if (pattern != null && i + length <= count && matches(buffer, i, pattern)) return pos + i + length;
			}
			if (count < buffer.length) return -(pos + count);
			// The next chunk starts length - 1 bytes back, so a 5-byte pattern split 3 and 2
			// across chunks is seen whole; with no pattern nothing overlaps.
			pos += count - length + 1;
		}
	}

	/**
	 * Sets the size of the text at rf's offset: to the end of endTag, or, without it (or when
	 * endTag is null), to the first byte that is not text.
	 */
	protected static void setTextResult(DiskImage image, RecoverableFile rf, String endTag) throws IOException {
		long end = find(image, rf.getOffset(), endTag, true);
		// A null endTag always gives a negative end at the first non-text byte, which is the
		// file's own end and not a break; a missing endTag makes it a break.
		setResult(rf, Math.abs(end) - rf.getOffset(), endTag != null && end < 0);
	}

	/** An unsigned value of the given number of bytes at i, little-endian when le. */
	protected static long uint(byte[] b, int i, int bytes, boolean le) {
		long value = 0;
		for (int k = 0; k < bytes; k++) {
			// Builds the value most significant byte first, reading backwards when le: bytes 34 12
			// with le give 0x1234.
			value = value << 8 | (b[le ? i + bytes - 1 - k : i + k] & 0xFF);
		}
		return value;
	}

	/**
	 * Bytes per value for TIFF field types 1 to 13; types past the table count as 0 bytes.
	 */
	private static final int[] TIFF_TYPE_SIZES = {0, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8, 4};

	/** Offset tags, each followed by the tag of its lengths: strips, tiles, JPEG thumbnail. */
	private static final int[] TIFF_DATA_TAGS = {0x111, 0x117, 0x144, 0x145, 0x201, 0x202};

	/**
	 * Walks the TIFF structure at base: the chain of IFDs from the first, their SubIFDs and EXIF
	 * IFDs, and the data their entries point to. Returns the furthest end of these, from base (it
	 * stops once past the image), and sets rf's date from DateTimeOriginal, else DateTime.
	 */
	protected static long walkTiff(DiskImage image, long base, RecoverableFile rf) throws IOException {
		byte[] b = new byte[12];
		// The TIFF header holds the byte-order mark, then 42, then the first IFD's offset at 4;
		// all offsets count from base.
		readAt(image, base, b, 8);
		boolean le = b[0] == 'I';
		List<Long> ifds = new ArrayList<>();
		ifds.add(uint(b, 4, 4, le));
		// The header's 8 bytes are the smallest possible end.
		long end = 8;
		// ifds grows during the walk and works as a breadth-first queue; addIfd skips offsets
		// already listed, so a loop of IFDs still ends.
		for (int n = 0; n < ifds.size() && end <= image.getSize() - base; n++) {
			long ifd = ifds.get(n);
			// An IFD whose count lies beyond the image returns just past where the count would be,
			// which the caller sees as running past the image.
			if (readAt(image, base + ifd, b, 2) < 2) return ifd + 2;
			int count = (int) uint(b, 0, 2, le);
			// An IFD is its 2-byte count, 12 bytes per entry and a 4-byte next offset.
			end = Math.max(end, ifd + 6 + 12L * count);
			Map<Integer, byte[]> entries = new HashMap<>();
			for (int i = 0; i < count; i++) {
				readAt(image, base + ifd + 2 + 12L * i, b, 12);
				int tag = (int) uint(b, 0, 2, le), type = (int) uint(b, 2, 2, le);
				// Values longer than 4 bytes are stored elsewhere, at the offset in the entry's
				// last 4 bytes; shorter ones sit in the entry itself.
				long size = type < TIFF_TYPE_SIZES.length ? uint(b, 4, 4, le) * TIFF_TYPE_SIZES[type] : 0;
				// Cloned because b is reused for the next entry.
				entries.put(tag, b.clone());
				if (size > 4) {
					end = Math.max(end, uint(b, 8, 4, le) + size);
					// DateTimeOriginal (0x9003) always sets the date, but DateTime (0x132) only
					// when none is set yet, so the original time wins whichever comes first.
					if (tag == 0x9003 || tag == 0x132 && rf.getDate() == 0) {
						rf.setDate(parseDate(image, base + uint(b, 8, 4, le)));
					}
				}
			}
			// Once the end lies past the image the file is broken off, so the walk stops and the
			// caller gets that end.
			if (end > image.getSize() - base) break;
			for (int p = 0; p < TIFF_DATA_TAGS.length; p += 2) {
				byte[] offsets = entries.get(TIFF_DATA_TAGS[p]), lengths = entries.get(TIFF_DATA_TAGS[p + 1]);
				// Each offset pairs with the length at the same index; the furthest offset plus
				// length marks the end of the data.
				for (int k = 0; offsets != null && lengths != null && k < uint(offsets, 4, 4, le); k++) {
					end = Math.max(end, tiffValue(image, base, offsets, k, le) + tiffValue(image, base, lengths, k, le));
				}
			}
			// SubIFDs (0x14A) and the Exif IFD (0x8769) point to more IFDs to walk.
			for (int tag : new int[] {0x14A, 0x8769}) {
				byte[] entry = entries.get(tag);
				for (int k = 0; entry != null && k < uint(entry, 4, 4, le); k++) {
					addIfd(ifds, tiffValue(image, base, entry, k, le));
				}
			}
			readAt(image, base + ifd + 2 + 12L * count, b, 4);
			// The next IFD in the chain; an offset of 0 ends it.
			addIfd(ifds, uint(b, 0, 4, le));
		}
		return end;
	}

	private static void addIfd(List<Long> ifds, long ifd) {
		if (ifd != 0 && !ifds.contains(ifd)) ifds.add(ifd);
	}

	/** The k-th value (SHORT or LONG) of a TIFF entry: in the entry when it fits, else where it points. */
	private static long tiffValue(DiskImage image, long base, byte[] entry, int k, boolean le) throws IOException {
		// Type 3 (SHORT) values take 2 bytes; every other type is read as a 4-byte LONG.
		int size = uint(entry, 2, 2, le) == 3 ? 2 : 4;
		// Example: two SHORTs fit in the entry's 4 value bytes, so k = 1 reads bytes 10 and 11.
		if (uint(entry, 4, 4, le) * size <= 4) return uint(entry, 8 + k * size, size, le);
		byte[] b = new byte[4];
		readAt(image, base + uint(entry, 8, 4, le) + (long) k * size, b, size);
		return uint(b, 0, size, le);
	}

	/** An EXIF date ("yyyy:MM:dd HH:mm:ss", local time) at pos, or 0 when there is none. */
	private static long parseDate(DiskImage image, long pos) throws IOException {
		byte[] text = new byte[19];
		readAt(image, pos, text, text.length);
		SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
		// Strict parsing, so a malformed date string gives 0 rather than a shifted date.
		format.setLenient(false);
		try {
			return format.parse(new String(text, StandardCharsets.US_ASCII)).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}
}
