/*
 * Builds a new list of volume roots, each path once with the primary external storage first, and
 * stores it in DiskUtils.volumePaths.
 */
package com.dorvivio.diskdiggerpro.disk;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the storage volumes the app can read: the primary external storage, then the root of
 * every other external volume. DiskUtils.getVolumePaths reports what the last refresh found.
 */
public class StorageRefresher {
	public static void refresh(Context context) {
		List<String> paths = new ArrayList<>();
		add(paths, Environment.getExternalStorageDirectory());
		File[] dirs = context.getExternalFilesDirs(null);
		if (dirs != null) {
			for (File dir : dirs) {
				if (dir == null) continue;
				String path = dir.getAbsolutePath();
				// Cuts an app folder such as /storage/X/Android/data/.../files back to the volume
				// root /storage/X. A path without that part is kept whole.
				int cut = path.indexOf("/Android/");
				add(paths, new File(cut > 0 ? path.substring(0, cut) : path));
			}
		}
		DiskUtils.volumePaths = paths;
	}

	private static void add(List<String> paths, File dir) {
		// Skips null and any path already in the list.
		if (dir == null) return;
		String path = dir.getAbsolutePath();
		if (!paths.contains(path)) paths.add(path);
	}
}
