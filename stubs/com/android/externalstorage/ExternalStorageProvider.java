/*
 * Maps document ids directly to file paths, with no separate id scheme.
 */
package com.android.externalstorage;

import android.database.Cursor;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stands in for the system's document storage (Android's ExternalStorageProvider, which serves the
 * folder a user picks with ACTION_OPEN_DOCUMENT_TREE). Document ids are absolute paths; it only
 * names new files and opens them, which is all DocumentFile.fromTreeUri, createFile and the
 * content resolver's openOutputStream need.
 */
public class ExternalStorageProvider extends DocumentsProvider {
	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public boolean isChildDocument(String parentId, String id) {
		return id.startsWith(parentId + "/");
	}

	@Override
	public String createDocument(String parentId, String mimeType, String name) {
		// Unlike Android's provider, this creates no file and does not make a duplicate name
		// unique.
		return new File(parentId, name).getPath();
	}

	@Override
	public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal) throws FileNotFoundException {
		return ParcelFileDescriptor.open(new File(id), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public Cursor queryRoots(String[] projection) {
		return null;
	}

	@Override
	public Cursor queryDocument(String id, String[] projection) {
		return null;
	}

	@Override
	public Cursor queryChildDocuments(String parentId, String[] projection, String sortOrder) {
		return null;
	}
}
