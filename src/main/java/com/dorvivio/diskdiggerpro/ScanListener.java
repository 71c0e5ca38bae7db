package com.dorvivio.diskdiggerpro;

/**
 * Receives the application's scan events on the main thread. Each screen implements the events it
 * shows; the others do nothing.
 */
public interface ScanListener {
	default void onProgress(float progress) {}

	default void onScanComplete() {}

	default void onStatus(String status) {}

	/** The device list's scan has ended; DiskDiggerActivity shows it in onScanFinished. */
	default void onScanDone() {
		onScanFinished();
	}

	default void onScanFinished() {}

	/** A scan error; DigDeeperActivity shows it in onScanError. */
	default void onError(String message) {
		onScanError(message);
	}

	default void onScanError(String message) {}

	/** A status line such as "Scanning <folder>"; shown through onStatus. */
	default void onMessage(String message) {
		onStatus(message);
	}

	default void onNotRooted(String message) {}

	default void showToast(String message) {}

	default void showNotRootedDialog(String message) {}

	default void onScanReset() {}

	default void onScanDeviceFound(String deviceName) {}

	default void onScanProgress(float percentage) {}
}
