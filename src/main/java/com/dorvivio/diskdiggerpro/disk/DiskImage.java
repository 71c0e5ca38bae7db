/*
 * Reads a device or image file at any position through seek and read. The constructor reads the
 * size once, and that size clamps every later read. open must be called before read, and close
 * releases the file so that open can be called again. In buffered mode, reads that fit in 64 KB
 * are served from a read-ahead block, which the scan's many small sequential reads mostly hit.
 */
package com.dorvivio.diskdiggerpro.disk;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A device or image file read as raw bytes, read-only. The size is known as soon as the image is
 * made: for a block device it is the size the JDK reports for it. A buffered image reads ahead in
 * blocks, which suits the scan's sector-by-sector walk; an unbuffered one reads each call
 * directly.
 */
public class DiskImage {
	private static final int BUFFER_SIZE = 64 * 1024;

	private final String path;
	private final String label;
	private final long size;
	/**
	 * Null when unbuffered. bufferStart and bufferLength describe the range of the image currently
	 * held.
	 */
	private final byte[] buffer;
	private long bufferStart = 0;
	private int bufferLength = 0;

	private RandomAccessFile file;
	private long position = 0;

	public DiskImage(String path, String label, boolean buffered) throws IOException {
		this.path = path;
		this.label = label;
		this.buffer = buffered ? new byte[BUFFER_SIZE] : null;
		try (RandomAccessFile probe = new RandomAccessFile(path, "r")) {
			size = probe.length();
		}
	}

	public long getSize() {
		return size;
	}

	public void open() throws IOException {
		file = new RandomAccessFile(path, "r");
		position = 0;
		bufferLength = 0;
	}

	public void close() throws IOException {
		if (file != null) {
			file.close();
			file = null;
		}
	}

	public void seek(long position) {
		this.position = position;
	}

	/** Reads up to length bytes at the current position; returns how many, or -1 at the end. */
	public int read(byte[] dest, int offset, int length) throws IOException {
		if (file == null) throw new IOException("Disk image is not open: " + label);
		// Clamped to the size taken at construction, so a read never goes past it.
		if (position >= size) return -1;
		length = (int) Math.min(length, size - position);
		int count;
		// Requests larger than the block skip the buffer and read straight into dest.
		if (buffer == null || length > buffer.length) {
			file.seek(position);
			count = file.read(dest, offset, length);
		} else {
			// Refills only when the requested range is not wholly inside the held block. For
			// example, with [0, 65536) held, 512 bytes at 1000 are copied from index 1000, while
			// 512 bytes at 65400 refill from 65400.
			if (position < bufferStart || position + length > bufferStart + bufferLength) {
				bufferStart = position;
				file.seek(position);
				bufferLength = Math.max(0, file.read(buffer, 0, buffer.length));
			}
			// Can be less than length when the refill returned fewer bytes.
			count = (int) Math.min(length, bufferStart + bufferLength - position);
			System.arraycopy(buffer, (int) (position - bufferStart), dest, offset, count);
		}
		// A zero or negative count leaves the position where it was.
		if (count > 0) position += count;
		return count;
	}
}
