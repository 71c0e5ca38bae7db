/*
 * Collects helpers around found files. They tell a file carved from the disk image from one inside
 * an existing file, open just its bytes as a stream, delete it, stream it through a pipe, and
 * format names and sizes. Most go by the path, offset and size of a RecoverableFile, where a null
 * path means the bytes come from the DiskImage. StorageRefresher fills the volume list, and the
 * view helpers handle tooltips and tapped links.
 */
package com.dorvivio.diskdiggerpro.disk;

import android.app.Activity;
import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dorvivio.diskdiggerpro.DiskDiggerApplication;
import com.dorvivio.diskdiggerpro.RecoverableFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

public class DiskUtils {
	/**
	 * Null until the first StorageRefresher.refresh, which replaces it with a new list each time.
	 */
	static List<String> volumePaths;

	/** The storage volumes found by the last StorageRefresher.refresh, which runs on first use. */
	public static List<String> getVolumePaths(Context context) {
		if (volumePaths == null) {
			StorageRefresher.refresh(context);
		}
		return volumePaths;
	}

	/** A file carved from a disk image has no path of its own. */
	public static boolean isFromDiskImage(RecoverableFile file) {
		return file.getPath() == null;
	}

	/**
	 * Only a whole existing file can be deleted: files carved from a device, or stored inside
	 * another file, are protected.
	 */
	public static boolean isProtected(RecoverableFile file) {
		// The null check runs first, so a File is never built from a null path. For example, a
		// JPEG found at offset 4096 inside a cache file is protected. A file with offset 0 and a
		// size equal to its length on disk can be deleted.
		return isFromDiskImage(file) || file.getOffset() != 0 || file.getSize() != new File(file.getPath()).length();
	}

	public static void deleteFile(RecoverableFile file) {
		// Protected files are skipped without any message.
		if (isProtected(file)) return;
		if (!new File(file.getPath()).delete()) {
			DiskDiggerApplication.log("Could not delete " + file.getPath());
		}
	}

	/**
	 * The found file's own bytes: from the disk image for a carved file, else from its path at its
	 * offset; size bytes at most.
	 */
	public static InputStream openStream(DiskImage image, RecoverableFile file) throws IOException {
		if (isFromDiskImage(file)) {
			if (image == null) throw new IOException("Disk was not initialized.");
			return new DiskStream(image, file.getOffset(), file.getSize());
		}
		InputStream in = new FileInputStream(file.getPath());
		long skip = file.getOffset();
		// skip may skip fewer bytes than asked, so it is repeated. The loop also stops when a call
		// skips nothing.
		while (skip > 0) {
			long skipped = in.skip(skip);
			if (skipped <= 0) break;
			skip -= skipped;
		}
		return new FilterInputStream(in) {
			// Counts the bytes still allowed. For example, with size 100, a read asking for 4096
			// bytes is cut to 100, and every later read returns -1.
			long left = file.getSize();

			@Override
			public int read() throws IOException {
				if (left <= 0) return -1;
				int value = super.read();
				if (value >= 0) left--;
				return value;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				if (left <= 0) return -1;
				int count = super.read(b, off, (int) Math.min(len, left));
				if (count > 0) left -= count;
				return count;
			}
		};
	}

	/** The file name without its folder and extension; "" for no path. */
	public static String getBaseName(String path) {
		if (path == null) return "";
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		// dot > 0 keeps a name whose only dot is its first character, such as ".nomedia", whole.
		// "a.b.jpg" gives "a.b".
		return dot > 0 ? name.substring(0, dot) : name;
	}

	/** For example 512 B, 1.5 KB, 2 GB. */
	public static String formatSize(long size) {
		String[] units = { "B", "KB", "MB", "GB", "TB" };
		double value = size;
		int unit = 0;
		// Divides by 1024 while the value is at least 1024 and a larger unit exists. For example,
		// 1536 gives 1.5 KB, and anything beyond TB stays in TB.
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		// Shows at most one decimal, with a dot as the separator whatever the device locale.
		return new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.US)).format(value) + " " + units[unit];
	}

	/**
	 * Hands the stream's bytes to a pipe on a background thread: at most size bytes, or all of
	 * them when size is 0.
	 */
	public static ParcelFileDescriptor createPipe(InputStream in, long size) throws IOException {
		ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
		// The thread owns both the input stream and the write end, and closes them when done so
		// that the reader sees end of stream. A failure is only logged.
		new Thread(() -> {
			try (InputStream input = in;
				 OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(pipe[1])) {
				byte[] buffer = new byte[65536];
				// A size of 0 means no limit.
				long left = size > 0 ? size : Long.MAX_VALUE;
				int count;
				while (left > 0 && (count = input.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0) {
					out.write(buffer, 0, count);
					left -= count;
				}
			} catch (IOException e) {
				DiskDiggerApplication.logError(e);
			}
		}).start();
		// The caller gets the read end while the thread is still writing.
		return pipe[0];
	}

	/** Shows a tooltip with a title and a body beside the anchor; it closes on the next touch. */
	public static void showTooltip(Activity activity, View anchor, int title, int body, TooltipCallback callback) {
		com.a.a.c tooltip = new com.a.a.c(activity);
		tooltip.setText(activity.getString(title), activity.getString(body));
		// A null callback is replaced with a TooltipCallback, whose handler does nothing.
		tooltip.show(anchor, callback != null ? callback : new TooltipCallback());
	}

	public static class TooltipCallback implements com.a.a.c.OnDismissListener {
		@Override
		public void onDismissed(com.a.a.c tooltipView, boolean containedTouch) {
		}
	}

	public interface OnLinkClickListener {
		void onLinkClick(String url);
	}

	/** A link movement that hands a tapped link to a listener instead of opening it. */
	public static class LinkMovement extends LinkMovementMethod {
		private final OnLinkClickListener listener;

		public LinkMovement(OnLinkClickListener listener) {
			this.listener = listener;
		}

		@Override
		public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
			// Only a finger lifting can open a link; every other event keeps the default handling.
			if (event.getAction() != MotionEvent.ACTION_UP) {
				return super.onTouchEvent(widget, buffer, event);
			}
			Layout layout = widget.getLayout();
			// Turns the touch point into text coordinates by removing padding and adding scroll,
			// then finds the line and the character offset under it.
			int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
			int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
			int line = layout.getLineForVertical(y);
			int offset = layout.getOffsetForHorizontal(line, x);
			URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
			if (links.length == 0) {
				return super.onTouchEvent(widget, buffer, event);
			}
			// The first link at that offset goes to the listener. Returning true keeps the default
			// handling from opening it.
			listener.onLinkClick(links[0].getURL());
			return true;
		}
	}
}
