package com.dorvivio.diskdiggerpro.a;

import com.dorvivio.diskdiggerpro.RecoverableFile;
import com.dorvivio.diskdiggerpro.b.DiskImage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Recognises the files of its types in a disk image: findFileType looks at the first sector of a
 * candidate, parseFile measures the file that starts there.
 */
public abstract class Scanner {
	/** The longest side, in pixels, of any bitmap the app decodes. */
	public static int maxBitmapSize = 1024;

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
		rf.setSize(Math.max(0, file.length() - rf.getOffset()));
		rf.setDate(file.lastModified());
	}

	/** Reads up to length bytes at pos; returns how many were read. */
	protected static int readAt(DiskImage image, long pos, byte[] buffer, int length) throws IOException {
		image.seek(pos);
		int total = 0;
		while (total < length) {
			int count = image.read(buffer, total, length - total);
			if (count <= 0) break;
			total += count;
		}
		return total;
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
		boolean kept = size >= Math.max(1, rf.getFileType().getMinSize());
		if (fragmented && kept) ScanStats.addFragmented();
		rf.setSize(kept ? size : 0);
	}
}
