/*
 * Declares the events a scan reports through. Every method has an empty default body, so adding an
 * event here needs no change in any screen that already implements the interface.
 */
package com.dorvivio.diskdiggerpro;

/**
 * Receives the application's scan events on the main thread. Each screen implements the events it
 * shows; the others do nothing.
 */
public interface ScanListener {
	default void onProgress(float progress) {}

	default void onScanComplete() {}

	default void onStatus(String status) {}

	/** The device list's scan has ended. */
	default void onScanDone() {}

	default void onError(String message) {}

	default void onNotRooted(String message) {}

	default void showToast(String message) {}

	default void showNotRootedDialog(String message) {}

	default void onScanReset() {}

	default void onScanDeviceFound(String deviceName) {}

	default void onScanProgress(float percentage) {}
}
