/*
 * Holds one search result. The scanner, type and offset are fixed when it is created, while size,
 * path, date and the selection flag are filled in afterwards. A null path is what
 * DiskUtils.isFromDiskImage uses to tell a carved file from one read out of an existing file.
 */
package com.dorvivio.diskdiggerpro;

import com.dorvivio.diskdiggerpro.scan.FileType;
import com.dorvivio.diskdiggerpro.scan.Scanner;

/**
 * A found file: the scanner and type that recognised it, where it starts and how long it is. A
 * file carved from a disk image has no path; an existing file, or one stored inside another file,
 * has the path of the file that holds it.
 */
public class RecoverableFile {
	private final Scanner scanner;
	private final FileType fileType;
	/**
	 * Byte position in the disk image, or in the file at path when a path is set.
	 */
	private final long offset;
	/**
	 * Stays 0 until setSize is called.
	 */
	private long size = 0;
	private String path;
	private long date = 0;
	/**
	 * Read by RecoveryCheck.getFilesToRecover to pick the files a recovery acts on.
	 */
	private boolean selected = false;

	public RecoverableFile(Scanner scanner, FileType fileType, long offset) {
		this.scanner = scanner;
		this.fileType = fileType;
		this.offset = offset;
	}

	public Scanner getScanner() {
		return scanner;
	}

	public FileType getFileType() {
		return fileType;
	}

	public long getOffset() {
		return offset;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	/** Milliseconds since the epoch, or 0 when the file holds no date. */
	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
