/*
 * Runs a polling loop on a low-priority thread. Every 250 ms it asks the activity which grid
 * positions are visible and decodes the image files there that have no cached thumbnail. It stores
 * the results in the activity's cache, keyed by position, and asks the UI thread to refresh when
 * anything was added. requestStop ends the loop after the current pass.
 */
package com.dorvivio.diskdiggerpro;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.dorvivio.diskdiggerpro.scan.FileType;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Makes the thumbnails of the grid's visible positions in the background: image types are
 * decoded, down-sampled to the largest thumbnail size, and put in the activity's cache.
 */
public class ThumbnailWorker extends Thread {
	private static final int LARGEST_THUMB_DP = 140;

	private final DigDeeperActivity activity;
	/**
	 * Volatile because requestStop is called from a thread other than the one running the loop.
	 */
	private volatile boolean stopRequest = false;
	/**
	 * Files that failed once are not decoded again on later passes. Only this thread touches the
	 * set.
	 */
	private final Set<RecoverableFile> undecodable = new HashSet<>();

	public ThumbnailWorker(DigDeeperActivity activity) {
		this.activity = activity;
		setPriority(Thread.MIN_PRIORITY);
	}

	public void requestStop() {
		stopRequest = true;
	}

	@Override
	public void run() {
		// Computed once. For example, a density of 2.0 gives 280 pixels.
		int thumbPixels = (int) (LARGEST_THUMB_DP * activity.getResources().getDisplayMetrics().density);
		while (!stopRequest) {
			try {
				Thread.sleep(250);
				if (!activity.getApp().isThumbsEnabled()) continue;
				int first = activity.getFirstVisiblePosition();
				int last = activity.getLastVisiblePosition();
				List<RecoverableFile> files = activity.getFiles();
				boolean added = false;
				// A negative first position is clamped to 0.
				for (int position = Math.max(first, 0); position <= last && !stopRequest; position++) {
					if (activity.getThumbnailCache().containsKey(position)) continue;
					RecoverableFile file;
					try {
						file = files.get(position);
					} catch (IndexOutOfBoundsException e) {
						// The list shrank below the visible range, so the rest of this pass is
						// skipped.
						break;
					}
					FileType type = file.getFileType();
					if (!type.isImage() || undecodable.contains(file)) continue;
					Bitmap bitmap = FileType.decodeBitmap(activity.getApp().getDiskImage(), file, thumbPixels);
					if (bitmap == null) {
						undecodable.add(file);
						continue;
					}
					// The list may have changed while decoding; the entry is kept only for the
					// same file at the same position.
					if (position < files.size() && files.get(position) == file) {
						activity.getThumbnailCache().put(position, new BitmapDrawable(activity.getResources(), bitmap));
						added = true;
					}
				}
				if (added) {
					// The cache is filled on this thread, but the grid is redrawn on the UI
					// thread, once per pass.
					activity.runOnUi(activity::refreshThumbnails);
				}
			} catch (InterruptedException e) {
				// An interrupt ends the thread. Any other failure is printed, and the loop goes
				// on.
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
