/*
 * Describes one recoverable file type for the scanners and the results screen. Its fixed traits
 * (title, extension, proOnly, least size, whether dated, whether a picture) are set once in the
 * constructor, next to an enabled switch that starts off. getPreview builds a text summary of a
 * found file and, for picture types, a scaled bitmap from decodeBitmap. decodeBitmap reads the
 * file's whole content into memory through readBytes before decoding it.
 */
package com.dorvivio.diskdiggerpro.scan;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.dorvivio.diskdiggerpro.RecoverableFile;
import com.dorvivio.diskdiggerpro.disk.DiskImage;
import com.dorvivio.diskdiggerpro.disk.DiskUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** One kind of file a scanner finds, with the user's choice whether to look for it. */
public class FileType {
	/** How many found files of this type the results screen keeps; it counts them itself. */
	public int count = 0;

	private final String title;
	private final String extension;
	private final boolean proOnly;
	private final int minSize;
	private final boolean dated;
	private final boolean image;
	/**
	 * Starts false until setEnabled is called.
	 */
	private boolean enabled = false;

	public FileType(String title, String extension, boolean proOnly, int minSize, boolean dated, boolean image) {
		this.title = title;
		this.extension = extension;
		this.proOnly = proOnly;
		this.minSize = minSize;
		this.dated = dated;
		this.image = image;
	}

	public String getTitle() {
		return title;
	}

	public String getExtension() {
		return extension;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isProOnly() {
		return proOnly;
	}

	/** The least size a found file of this type may have; 0 where any size is real. */
	public int getMinSize() {
		return minSize;
	}

	/** True for the types whose files carry a date, which the date filter reads. */
	public boolean usesDateFilter() {
		return dated;
	}

	public boolean isImage() {
		return image;
	}

	/**
	 * The preview of a found file: "info" describes it, and for image types "bitmap" is the
	 * picture, no larger than Scanner.maxBitmapSize on its longer side.
	 */
	public Bundle getPreview(DiskImage disk, RecoverableFile file) {
		Bundle result = new Bundle();
		StringBuilder info = new StringBuilder(title + " (" + extension + "), " + DiskUtils.formatSize(file.getSize()));
		// Files from the raw disk image are placed by offset alone; other files by path, with the
		// offset added only when it is past 0.
		info.append(DiskUtils.isFromDiskImage(file)
				? "\nAt offset " + file.getOffset() + " of the disk"
				: "\n" + file.getPath() + (file.getOffset() > 0 ? " at offset " + file.getOffset() : ""));
		// A date of 0 means none was found, so no date line is shown.
		if (file.getDate() > 0) {
			info.append("\n").append(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(file.getDate())));
		}
		if (image) {
			// A picture that fails to decode adds no bitmap and no dimensions line; the text
			// summary is still returned.
			Bitmap bitmap = decodeBitmap(disk, file, Scanner.maxBitmapSize);
			if (bitmap != null) {
				result.putParcelable("bitmap", bitmap);
				info.append("\n").append(bitmap.getWidth()).append(" x ").append(bitmap.getHeight());
			}
		}
		result.putString("info", info.toString());
		return result;
	}

	/**
	 * Decodes the file's own bytes, down-sampled so that its longer side is at most maxSize; null
	 * when they cannot be read or are no picture.
	 */
	public static Bitmap decodeBitmap(DiskImage disk, RecoverableFile file, int maxSize) {
		try {
			byte[] data = readBytes(disk, file);
			if (data == null) return null;
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the dimensions, so the sample size can be chosen before
			// any pixels are allocated.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			int longer = Math.max(options.outWidth, options.outHeight);
			// Both sides at 0 or less means the decoder did not take the bytes for a picture.
			if (longer <= 0) return null;
			options.inJustDecodeBounds = false;
			options.inSampleSize = 1;
			// Doubles the sample size until the scaled longer side fits. A 4000-pixel side with
			// maxSize 1024 goes 1 (4000), 2 (2000), 4 (1000), so inSampleSize ends at 4.
			while (longer / options.inSampleSize > maxSize) {
				options.inSampleSize *= 2;
			}
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		} catch (Exception | OutOfMemoryError e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Reads the whole file into memory in 64 KiB steps until the stream reports no more bytes.
	 */
	private static byte[] readBytes(DiskImage disk, RecoverableFile file) throws IOException {
		try (InputStream input = DiskUtils.openStream(disk, file)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[65536];
			int count;
			while ((count = input.read(buffer)) > 0) {
				out.write(buffer, 0, count);
			}
			return out.toByteArray();
		}
	}
}
