/*
 * Exposes the byte range from pos up to pos + size of a DiskImage as an InputStream that keeps its
 * own position, independent of the image's.
 */
package com.dorvivio.diskdiggerpro.disk;

import java.io.IOException;
import java.io.InputStream;

/**
 * The bytes of one file carved from a disk image: size bytes from pos. Each read seeks under the
 * image's lock, so it does not disturb a scan that reads the same image.
 */
public class DiskStream extends InputStream {
	private final DiskImage image;
	private long position;
	private final long end;

	public DiskStream(DiskImage image, long pos, long size) {
		this.image = image;
		this.position = pos;
		this.end = pos + size;
	}

	@Override
	public int read() throws IOException {
		byte[] one = new byte[1];
		// A count of 0 is also reported as end of stream.
		return read(one, 0, 1) == 1 ? one[0] & 0xFF : -1;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (position >= end) return -1;
		len = (int) Math.min(len, end - position);
		int count;
		// The seek and the read happen under one lock on the image, so another thread that
		// synchronizes on the same image cannot move its position between them.
		synchronized (image) {
			image.seek(position);
			count = image.read(b, off, len);
		}
		if (count > 0) position += count;
		return count;
	}
}
