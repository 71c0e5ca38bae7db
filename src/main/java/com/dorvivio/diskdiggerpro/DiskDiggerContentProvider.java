/*
 * Serves recovered files to other apps through content URIs whose path holds a URL-encoded
 * reference of the form path:offset:size:source[:extension]. encodeFileRef builds that reference
 * from a RecoverableFile, and buildUri wraps it in a content URI for this package. query decodes
 * the reference to report name, size and type columns, and openFile decodes it to stream the bytes
 * through a pipe. Source 0 reads a byte range of the disk image currently held by
 * DiskDiggerApplication, so it works only while that image is open; source 1 reads a file on a
 * storage volume from the given offset.
 */
package com.dorvivio.diskdiggerpro;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.dorvivio.diskdiggerpro.disk.DiskImage;
import com.dorvivio.diskdiggerpro.disk.DiskStream;
import com.dorvivio.diskdiggerpro.disk.DiskUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Locale;

public class DiskDiggerContentProvider extends ContentProvider {
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Rejects any URI whose text lacks this authority prefix before parsing it.
        if (!uri.toString().startsWith("content://com.dorvivio.diskdigger")) {
            throw new RuntimeException("Unsupported URI...");
        }

        Log.d("ContentProvider", "Content provider received query...");
        // With no projection given, it returns the data path, MIME type, display name and size
        // columns.
        if (projection == null || projection.length == 0) {
            projection = new String[] { MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE };
        }

        MatrixCursor mc = new MatrixCursor(projection);
        MatrixCursor.RowBuilder rb = mc.newRow();

        String fullPath = uri.getEncodedPath();
        // buildUri encodes the whole reference, so its slashes become %2F and the last segment is
        // normally the entire reference.
        int pos = fullPath.lastIndexOf(File.separatorChar) + 1;
        String fileRef = (pos > 0) ? fullPath.substring(pos) : fullPath;

        long fileSize = 0;

        // file reference format: path:offset:size:source[:extension]
        try {
            fileRef = URLDecoder.decode(fileRef, "utf-8");
            String[] fileRefParts = fileRef.split(":");
            fileRef = fileRefParts[0];

            long filePos = Long.parseLong(fileRefParts[1]);

            boolean isFileOnDisk = Integer.parseInt(fileRefParts[3]) == 1;
            // For a file on disk the display name is built from the base name with its dots
            // removed: "/sdcard/a.jpg:0:2048:1:jpg" gives "ajpg.0.jpg".
            if (isFileOnDisk) {
                String inputFileName = new File(fileRefParts[0]).getName().replace(".",  "");

                if (!TextUtils.isEmpty(inputFileName)) {
                    inputFileName += ".";
                }

                inputFileName += Long.toString(filePos);
                inputFileName += "." + fileRefParts[4];

                fileRef = inputFileName;
            }

            fileSize = Long.parseLong(fileRefParts[2]);

        } catch (UnsupportedEncodingException e) { }

        // Adds one value per requested column in projection order; unknown columns get null so the
        // row still matches the cursor's width.
        for (String col : projection) {
            if (col.equals(MediaStore.MediaColumns.DATA)) {
                rb.add(fullPath);
            } else if (col.equals(MediaStore.MediaColumns.MIME_TYPE)) {
                rb.add("application/octet-stream");
            } else if (col.equals(MediaStore.MediaColumns.DISPLAY_NAME)) {
                rb.add(fileRef);
            } else if (col.equals(MediaStore.MediaColumns.SIZE)) {
                if (fileSize >= 0) {
                    rb.add(fileSize);
                } else {
                    rb.add(null);
                }
            } else {
                rb.add(null);
            }
        }

        return mc;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {

        if (!uri.toString().startsWith("content://com.dorvivio.diskdigger")) {
            throw new FileNotFoundException("Unsupported URI: " + uri.toString());
        }

        Log.d("ContentProvider", "Content provider request to open file: " + uri.getPath() + " with mode \"" + mode + "\"");
        String fileRef = "";
        try {
            // The whole encoded path is decoded here, not only its last segment as in query.
            fileRef = URLDecoder.decode(uri.getEncodedPath(), "utf-8");
        } catch (UnsupportedEncodingException e) { }

        String[] fileRefParts = fileRef.split(":");

        int fileSource = Integer.parseInt(fileRefParts[3]);

        long filePos = Long.parseLong(fileRefParts[1]);
        long fileSize = Long.parseLong(fileRefParts[2]);

        try {
            if (fileSource == 0) {
                DiskImage diskImage = DiskDiggerApplication.getInstance().getDiskImage();

                if (diskImage == null) throw new IOException("Disk was not initialized.");

                // The range starts at the recorded offset and spans the recorded size within the
                // open image; without an image the IOException is turned into
                // FileNotFoundException below.
                return DiskUtils.createPipe(new DiskStream(diskImage, filePos, fileSize), 0L);
            } else if (fileSource == 1) {
                File file = new File(fileRefParts[0]);
                // Only files whose canonical path lies under a storage volume are opened; others
                // are refused as unsupported.
                if (!isOnVolume(file)) {
                    throw new FileNotFoundException("Unsupported URI: " + uri.toString());
                }
                BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
                if (filePos > 0) {
                    bis.skip(filePos);
                }

                return DiskUtils.createPipe(bis, fileSize);
            }
        } catch (IOException e) {
            DiskDiggerApplication.logError(e);
            Log.d("ContentProvider", "create pipe failed.", e);
            throw new FileNotFoundException(e.getMessage());
        }

        // Reached for any source value other than 0 or 1.
        throw new FileNotFoundException("Unsupported file source: " + fileSource);
    }

    /**
     * Compares canonical paths so ".." and symbolic links cannot escape a volume; the prefix ends
     * in a separator, so "/storage/emulated0/x" does not match the volume "/storage/emulated".
     */
    private boolean isOnVolume(File file) {
        try {
            String filePath = file.getCanonicalPath();
            for (String volume : DiskUtils.getVolumePaths(getContext())) {
                String volumePath = new File(volume).getCanonicalPath();
                String prefix = volumePath.endsWith(File.separator) ? volumePath : volumePath + File.separator;
                if (filePath.equals(volumePath) || filePath.startsWith(prefix)) {
                    return true;
                }
            }
        } catch (Exception e) {
            DiskDiggerApplication.logError(e);
        }
        return false;
    }

    /**
     * Existing files keep their path and extension with source 1. Disk-image files get a display
     * name in place of a path and source 0, with no extension part, since the extension is already
     * in the name.
     */
    public static String encodeFileRef(RecoverableFile file) {
        boolean contentUri = DiskUtils.isFromDiskImage(file);

        String fileRef;

        if (!contentUri) {
            fileRef = file.getPath() + ":" + file.getOffset() + ":" + file.getSize() + ":1:" + file.getFileType().getExtension().toLowerCase(Locale.ENGLISH);
        } else {
            String origName = DiskUtils.getBaseName(file.getPath());
            // A base name of 1 to 99 characters gives "name (offset)", for example "photo (4096)";
            // an empty or longer name falls back to the bare offset "4096".
            String fullFileName = (origName.length() > 0 && origName.length() < 100) ? origName + " (" + Long.toString(file.getOffset()) + ")" : Long.toString(file.getOffset());
            fullFileName += "." + file.getFileType().getExtension().toLowerCase(Locale.ENGLISH);

            fileRef = fullFileName + ":" + file.getOffset() + ":" + file.getSize() + ":0";
        }

        return fileRef;
    }

    public static Uri buildUri(Context context, String encodedFileRef) throws UnsupportedEncodingException {
        // The whole reference, colons and slashes included, is URL-encoded into a single path
        // segment under this package's authority.
        return Uri.parse("content://" + context.getPackageName() + "/" + URLEncoder.encode(encodedFileRef, "utf-8"));
    }

    @Override
    public boolean onCreate() {
        // No setup is needed; each request is decoded from its URI alone.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // A single generic type is reported for every URI, matching the MIME column of query.
        return "application/octet-stream";
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The provider is read-only: delete, update and insert change nothing and return 0 or
        // null.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }
}
