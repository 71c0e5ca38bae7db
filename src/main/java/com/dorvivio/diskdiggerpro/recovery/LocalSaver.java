/*
 * Copies recovered files into a folder the user picks, in two steps. save only opens the system
 * folder picker under REQUEST_FOLDER. Once the activity has the chosen folder, saveToDocument
 * filters the list through RecoveryCheck and copies each file's bytes from the disk image on a
 * worker thread. getDisplayName asks the app's own content provider for each file's name, so saved
 * files carry the names the provider shows.
 */
package com.dorvivio.diskdiggerpro.recovery;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.provider.DocumentFile;

import com.dorvivio.diskdiggerpro.DiskDiggerApplication;
import com.dorvivio.diskdiggerpro.DiskDiggerContentProvider;
import com.dorvivio.diskdiggerpro.RecoverableFile;
import com.dorvivio.diskdiggerpro.RecoveryCheck;
import com.dorvivio.diskdiggerpro.disk.DiskUtils;
import com.recover.formattedsdcardgk.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/** Saves files into a folder the user picks through the system's document storage. */
public class LocalSaver {
	/** Request code of the folder choice, which DigDeeperActivity.onActivityResult takes. */
	public static final int REQUEST_FOLDER = 51;

	public static void save(Activity activity, List<RecoverableFile> files) {
		activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_FOLDER);
	}

	/**
	 * Writes each file to recover as a new document in the folder, named as the content provider
	 * names it, on a background thread; a toast says how many were saved, then onFinished runs
	 * (when given) on the main thread.
	 */
	public static void saveToDocument(List<RecoverableFile> files, DocumentFile folder, Runnable onFinished) {
		DiskDiggerApplication app = DiskDiggerApplication.getInstance();
		// The filter runs on the calling thread, before the worker thread starts.
		List<RecoverableFile> toSave = RecoveryCheck.getFilesToRecover(files);
		new Thread(() -> {
			int saved = 0;
			ContentResolver resolver = app.getContentResolver();
			for (RecoverableFile file : toSave) {
				try {
					// Any failure from here on, including getDisplayName's IOException when the
					// provider has no name, is logged by the catch below, and the loop goes on to
					// the next file.
					DocumentFile document = folder.createFile("application/octet-stream", getDisplayName(app, file));
					// A document the folder could not create is skipped and not counted.
					if (document == null) continue;
					try (InputStream in = DiskUtils.openStream(app.getDiskImage(), file);
						 OutputStream out = resolver.openOutputStream(document.getUri())) {
						byte[] buffer = new byte[65536];
						int count;
						while ((count = in.read(buffer)) > 0) {
							out.write(buffer, 0, count);
						}
					}
					// This is reached only after both streams have closed without error, so the
					// toast counts only files written in full.
					saved++;
				} catch (Exception e) {
					DiskDiggerApplication.logError(e);
				}
			}
			app.showToast(String.format(app.getString(R.string.str_files_saved), Integer.toString(saved)), false);
			if (onFinished != null) app.runOnMainThread(onFinished);
		}).start();
	}

	/** The name the content provider gives the file. */
	static String getDisplayName(DiskDiggerApplication app, RecoverableFile file) throws IOException {
		Uri uri = DiskDiggerContentProvider.buildUri(app, DiskDiggerContentProvider.encodeFileRef(file));
		try (Cursor cursor = app.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DISPLAY_NAME }, null, null, null)) {
			// No row means no name; the IOException makes saveToDocument skip this file.
			if (cursor == null || !cursor.moveToFirst()) throw new IOException("No name for " + uri);
			return cursor.getString(0);
		}
	}
}
