/*
 * Scans a file in 64 KB chunks for the JPEG start bytes FF D8 FF, and lets
 * PhotoScanner.measureJpeg decide whether a whole image starts there. Each image found becomes a
 * RecoverableFile that keeps the file's path, so it is read back from that file at its offset
 * rather than from the disk image.
 */
package com.dorvivio.diskdiggerpro;

import com.dorvivio.diskdiggerpro.disk.DiskImage;
import com.dorvivio.diskdiggerpro.scan.PhotoScanner;
import com.dorvivio.diskdiggerpro.scan.Scanner;

import java.io.File;
import java.io.IOException;

/** Finds the JPEG images stored inside other files, such as thumbnail and gallery caches. */
public class ImageExtractor {
	private static final int CHUNK = 64 * 1024;

	/**
	 * Adds every whole JPEG inside the file to the found files, with the file's path, its offset
	 * in the file and its exact size; returns how many. Stops when the task is stopped.
	 */
	public static int extractImages(File file, DiskDiggerApplication app, DiskDiggerApplication.ScanTask task) {
		Scanner fileSystem = app.getFileSystemScanner();
		int found = 0;
		DiskImage image = null;
		try {
			image = new DiskImage(file.getAbsolutePath(), file.getName(), true);
			image.open();
			byte[] buffer = new byte[CHUNK];
			long pos = 0;
			while (pos < image.getSize() - 2 && !task.isStopped()) {
				image.seek(pos);
				int count = image.read(buffer, 0, buffer.length);
				if (count < 3) break;
				// The next chunk starts two bytes before the end of this one, so a signature split
				// across the boundary is still seen. For example, pos 0 with count 65536 gives
				// next 65534. Since count is at least 3, pos always moves forward.
				long next = pos + count - 2;
				for (int i = 0; i < count - 2; i++) {
					if ((buffer[i] & 0xFF) != 0xFF || (buffer[i + 1] & 0xFF) != 0xD8 || (buffer[i + 2] & 0xFF) != 0xFF) {
						continue;
					}
					// A length of 0 or less means no whole image starts here, and the search goes
					// on at the next byte.
					long length = PhotoScanner.measureJpeg(image, pos + i, null);
					if (length > 0) {
						// The type recorded is the file-system scanner's first file type.
						RecoverableFile rf = new RecoverableFile(fileSystem, fileSystem.getFileTypes().get(0), pos + i);
						rf.setPath(file.getAbsolutePath());
						rf.setSize(length);
						rf.setDate(file.lastModified());
						// Additions take the list's own lock, so other code that synchronizes on
						// it sees whole updates.
						synchronized (app.getFoundFiles()) {
							app.getFoundFiles().add(rf);
						}
						found++;
						// Jumps past the image and ends this chunk, so a thumbnail embedded inside
						// it is not found again. The next pass seeks afresh, which also undoes any
						// move of the read position made by measureJpeg.
						next = pos + i + length;
						break;
					}
				}
				pos = next;
			}
		} catch (IOException e) {
			DiskDiggerApplication.logError(e);
		} finally {
			try {
				if (image != null) image.close();
			} catch (IOException ignored) {
			}
		}
		return found;
	}
}
