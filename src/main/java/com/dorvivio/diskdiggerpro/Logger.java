/*
 * Collects log lines in a StringBuilder and also sends each one to Android's log under the tag
 * DiskDigger. log and getText share the object's lock, so a reader never sees a half-appended
 * line.
 */
package com.dorvivio.diskdiggerpro;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/** Keeps the application's log lines in memory, so that they can be shown or sent. */
public class Logger {
	private final StringBuilder text = new StringBuilder();

	public synchronized void log(String line) {
		Log.d("DiskDigger", line);
		text.append(line).append('\n');
	}

	/**
	 * The stack trace is built before taking the lock and then appended by a single log call, as
	 * one entry.
	 */
	public void logError(Throwable ex) {
		StringWriter writer = new StringWriter();
		ex.printStackTrace(new PrintWriter(writer));
		log(writer.toString());
	}

	public synchronized String getText() {
		return text.toString();
	}
}
