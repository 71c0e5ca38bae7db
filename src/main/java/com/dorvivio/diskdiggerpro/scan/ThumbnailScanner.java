/*
 * Picks out small JPEGs: PhotoScanner spots the start and measures the frame, this class keeps
 * only frames within THUMBNAIL_MAX_SIDE, and PhotoScanner.setJpegResult sizes the file.
 */
package com.dorvivio.diskdiggerpro.scan;

import com.dorvivio.diskdiggerpro.RecoverableFile;
import com.dorvivio.diskdiggerpro.disk.DiskImage;

import java.io.IOException;

/** JPEGs whose frame is at most 512 pixels on its longer side: thumbnails, not photos. */
public class ThumbnailScanner extends Scanner {
	public ThumbnailScanner() {
		fileTypes.add(new FileType("JPG thumbnails", "jpg", true, 128, false, true));
	}

	@Override
	public FileType findFileType(byte[] sector, DiskImage image, long position) throws IOException {
		if (PhotoScanner.isJpegStart(sector)) {
			// Starts as {0, 0}, so if measureJpeg fills nothing in, longer is 0 and the longer > 0
			// test refuses the start. For a 160 by 120 frame, longer is 160.
			int[] frame = new int[2];
			PhotoScanner.measureJpeg(image, position, frame);
			int longer = Math.max(frame[0], frame[1]);
			if (longer > 0 && longer <= PhotoScanner.THUMBNAIL_MAX_SIDE) {
				return fileTypes.get(0);
			}
		}
		return null;
	}

	@Override
	public void parseFile(DiskImage image, RecoverableFile rf, RecoverableFile rf2) throws IOException {
		PhotoScanner.setJpegResult(image, rf);
	}
}
