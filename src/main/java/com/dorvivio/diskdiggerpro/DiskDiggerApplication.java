/*
 * Holds the process-wide state of a recovery scan and runs that scan on a background thread.
 * startScan picks one of two Runnable tasks. DiskScanner reads an opened DiskImage in 512-byte
 * sectors and asks each enabled Scanner whether a file starts there. FileScanner walks the storage
 * volumes and hands existing images to the file-system scanner and ImageExtractor. Both tasks
 * append to the shared foundFiles list under its own lock and report through the notify methods,
 * which post to the main thread and fan out to every registered ScanListener. stopScan joins the
 * running thread before a new scan replaces scanTask or the disk image is closed.
 */
package com.dorvivio.diskdiggerpro;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.dorvivio.diskdiggerpro.disk.DiskImage;
import com.dorvivio.diskdiggerpro.disk.DiskUtils;
import com.dorvivio.diskdiggerpro.scan.ArchiveScanner;
import com.dorvivio.diskdiggerpro.scan.AudioScanner;
import com.dorvivio.diskdiggerpro.scan.DocumentScanner;
import com.dorvivio.diskdiggerpro.scan.FileType;
import com.dorvivio.diskdiggerpro.scan.GifScanner;
import com.dorvivio.diskdiggerpro.scan.HtmlScanner;
import com.dorvivio.diskdiggerpro.scan.MusicScanner;
import com.dorvivio.diskdiggerpro.scan.PdfScanner;
import com.dorvivio.diskdiggerpro.scan.PhotoScanner;
import com.dorvivio.diskdiggerpro.scan.RawImageScanner;
import com.dorvivio.diskdiggerpro.scan.ScanStats;
import com.dorvivio.diskdiggerpro.scan.Scanner;
import com.dorvivio.diskdiggerpro.scan.SqliteScanner;
import com.dorvivio.diskdiggerpro.scan.TextScanner;
import com.dorvivio.diskdiggerpro.scan.ThumbnailScanner;
import com.dorvivio.diskdiggerpro.scan.UnknownScanner;
import com.dorvivio.diskdiggerpro.scan.VectorScanner;
import com.recover.formattedsdcardgk.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DiskDiggerApplication extends Application {

	/**
	 * Set in onCreate, so getInstance returns null until the platform has created the application.
	 */
	private static DiskDiggerApplication instance;
	public static DiskDiggerApplication getInstance() {
		return instance;
	}

	/**
	 * The notify methods iterate this list on the main thread, and getTopActivity treats its first
	 * entry as the visible activity.
	 */
	private List<ScanListener> listeners = new ArrayList<>();

	private AppInfo appInfo;

	public boolean isProVersion() {
		return proBuild;
	}

	/**
	 * Set to true in onCreate when the package name contains "pro"; otherwise it stays false.
	 */
	private boolean proBuild = false;

	private boolean loggingEnabled = false;
	public void setLoggingEnabled(boolean loggingEnabled) {
		this.loggingEnabled = loggingEnabled;
	}

	private boolean initialized = false;
	public void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}

	private boolean thumbsEnabled = true;
	public boolean isThumbsEnabled() {
		return thumbsEnabled;
	}

	public void setThumbsEnabled(boolean value) {
		thumbsEnabled = value;
	}

	public void addListener(ScanListener listener) {
		listeners.add(listener);
	}

	public void removeListener(ScanListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Created in onCreate on the main looper, so runOnMainThread and everything that posts through
	 * it (toasts, notifications) works only after onCreate has run.
	 */
	private Handler mainHandler;
	public void runOnMainThread(Runnable runnable) {
		mainHandler.post(runnable);
	}

	/**
	 * Order matters: fileTypes is concatenated in this order, and DiskScanner asks the scanners in
	 * this order at every sector.
	 */
	private List<Scanner> scanners;
	private Scanner fileSystem;

	/** The scanner of existing files, whose types the scan that needs no device gives them. */
	public Scanner getFileSystemScanner() {
		return fileSystem;
	}

	private DiskImage diskImage = null;
	public DiskImage getDiskImage() {
		return diskImage;
	}

	/**
	 * Kept within 0 to 100 by updateScanPercent and used by startScan as the starting point of the
	 * next disk scan.
	 */
	private float scanPercent = 0f;
	public float getScanPercent() {
		return scanPercent;
	}

	private boolean scanComplete = false;

	public boolean isScanComplete() {
		return scanComplete;
	}

	public void setScanComplete(boolean scanComplete) {
		this.scanComplete = scanComplete;
	}

	/**
	 * Flat list of every scanner's file types, filled once in onCreate; enabling a type here is
	 * what turns its scanner on in DiskScanner.
	 */
	private final List<FileType> fileTypes = new ArrayList<>();

	public List<FileType> getFileTypes() {
		return fileTypes;
	}

	/**
	 * Shared by the scan threads and the UI; every write in this class holds the lock of this list
	 * itself.
	 */
	private final List<RecoverableFile> foundFiles = new ArrayList<>();

	public List<RecoverableFile> getFoundFiles() {
		return foundFiles;
	}

	private RecoverableFile currentFile;

	public void setCurrentFile(RecoverableFile currentFile) {
		this.currentFile = currentFile;
	}

	public RecoverableFile getCurrentFile() {
		return currentFile;
	}

	public boolean minSizeEnabled = true;

	/**
	 * Defaults: a minimum size of 100000 bytes is on, and both date bounds start at the time the
	 * application object was created.
	 */
	public long minSize = 100000;
	public boolean minDateEnabled = false;

	private long minDate = new Date().getTime();

	public long getMinDate() {
		return minDate;
	}

	public void setMinDate(long minDate) {
		this.minDate = minDate;
	}

	public boolean maxDateEnabled = false;

	private long maxDate = new Date().getTime();

	public long getMaxDate() {
		return maxDate;
	}

	public void setMaxDate(long maxDate) {
		this.maxDate = maxDate;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		instance = this;

		Log.d("DiskDiggerApplication", "initializing...");

		mainHandler = new Handler(getMainLooper());

		log("Package name: " + getPackageName());
		if (getPackageName().contains("pro")) {
			proBuild = true;
		}

		appInfo = new AppInfo(this);

		scanners = new ArrayList<>();
		scanners.add(new PhotoScanner());
		scanners.add(new ScanStats());
		scanners.add(new AudioScanner());
		scanners.add(new DocumentScanner());
		scanners.add(new ArchiveScanner());
		scanners.add(new RawImageScanner());
		scanners.add(new GifScanner());
		scanners.add(new PdfScanner());
		scanners.add(new ThumbnailScanner());
		scanners.add(new TextScanner());
		scanners.add(new SqliteScanner());
		scanners.add(new MusicScanner());
		scanners.add(new VectorScanner());
		scanners.add(new HtmlScanner());

		fileSystem = new UnknownScanner();

		// Concatenates each scanner's types, so a type's index depends on how many types the
		// scanners before it report.
		for (int i = 0; i<scanners.size(); i++) {
			fileTypes.addAll(scanners.get(i).getFileTypes());
		}

		// enable first file type by default
		fileTypes.get(0).setEnabled(true);
	}

	private static Logger logger = new Logger();

	public static String getLog() {
		return logger.getText();
	}

	public static void log(String text) {
		logger.log(text);
	}

	public static void logError(Throwable ex) {
		logger.logError(ex);
	}

	public Activity getTopActivity() {
		if (listeners.size() == 0) return null;

		// Casts without checking, so this relies on the first registered listener being an
		// Activity; any other listener type throws ClassCastException.
		return (Activity) listeners.get(0);
	}

	public String getAppInfoText() {
		return appInfo.getInfo();
	}

	public void updateScanPercent(float newValue, boolean showMessage) {
		if (newValue < 0) newValue = 0;

		// Clamps the value: -5 becomes 0, 150 becomes 100, and 42.5 stays 42.5.
		scanPercent = newValue > 100 ? 100 : newValue;

		if (showMessage) {
			showToast(String.format(getString(R.string.str_scan_start_percent), Float.toString(scanPercent)), false);
		}
	}

	private Thread scanThread;
	private ScanTask scanTask;

	/**
	 * A null or empty imagePath selects the file-system walk; otherwise the image is opened and
	 * the scan resumes at the byte matching scanPercent.
	 */
	public void startScan(String imagePath, String selectedDisk) {
		try {
			// Stops any running task first, which joins its thread and closes the previous image,
			// so two tasks never share scanTask or diskImage.
			stopScan();

			foundFiles.clear();

			scanComplete = false;

			if (!TextUtils.isEmpty(imagePath)) {
				diskImage = new DiskImage(imagePath, selectedDisk, true);
				diskImage.open();

				// Example: a 1,000,000,000-byte image at 25 percent seeks to 250,000,000;
				// DiskScanner then rounds this down to a sector boundary.
				long seekPosition = (long)((diskImage.getSize() / 100.0) * scanPercent);

				if (seekPosition < 0) seekPosition = 0;
				// Clamped to the last byte so an offset of 100 percent still lies inside the
				// image.
				if (seekPosition >= diskImage.getSize())
					seekPosition = diskImage.getSize() - 1;

				scanTask = new DiskScanner(seekPosition);
			} else {
				scanTask = new FileScanner();
			}

			scanThread = new Thread(scanTask);
			scanThread.setPriority(Thread.MIN_PRIORITY);
			scanThread.start();
		} catch (Exception e) {
			e.printStackTrace();
			logError(e);

			notifyError(e.getMessage());
		}
	}

	/**
	 * Sets the stop flag and waits for the scan thread; an interrupted join is swallowed, so
	 * scanTask is cleared even if the thread has not ended.
	 */
	public void stopScan() {
		try {
			if (scanTask != null) {
				scanTask.stop();
				try {
					scanThread.join();
				} catch (InterruptedException e) { }
				scanTask = null;
			}
			if (diskImage != null) {
				diskImage.close();
				diskImage = null;
			}
		} catch (Exception e) {
			logError(e);
			e.printStackTrace();
		}
	}

	/**
	 * True from startScan until the task's scan returns or stopScan clears the task.
	 */
	public boolean isScanning() {
		return scanTask != null;
	}

	public void pauseScan() {
		if (scanTask != null) {
			scanTask.setPaused(true);
		}
	}

	public void resumeScan() {
		if (scanTask != null) {
			scanTask.setPaused(false);
		}
	}

	public boolean isScanPaused() {
		return scanTask != null && scanTask.isPaused();
	}

	/**
	 * The paused and stopped flags are volatile because the UI thread sets them while the scan
	 * thread polls them in its loops.
	 */
	public abstract class ScanTask implements Runnable {
		protected long position = 0;

		volatile boolean paused = false;

		boolean isPaused() {
			return paused;
		}

		void setPaused(boolean value) {
			paused = value;
		}

		volatile boolean stopped = false;

		void stop() {
			stopped = true;
		}

		boolean isStopped() {
			return stopped;
		}

		@Override
		public void run() {
			// A partial wake lock keeps the CPU running during the scan while the screen is off;
			// it is released once scan returns.
			PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wakeLock = null;
			if (powerManager != null) {
				wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wakeLockTag");
				wakeLock.acquire();
			}

			scan();

			if (wakeLock != null) {
				wakeLock.release();
			}
		}

		public abstract void scan();

		/**
		 * Time of the last progress or status message; both tasks use it to send at most one
		 * message per 500 ms.
		 */
		long lastUpdate;
	}

	public class DiskScanner extends ScanTask {
		DiskScanner(long position) {
			// Aligns the start down to a 512-byte sector: 250,000,000 becomes 488281 × 512 =
			// 249,999,872.
			this.position = (position / 512) * 512;
		}

		public void scan() {
			try {
				byte[] buffer = new byte[512];

				scanComplete = false;

				lastUpdate = System.currentTimeMillis();

				// A scanner runs only if at least one of its file types is enabled, which spares
				// per-sector work for scanners with nothing selected.
				for (Scanner scanner : scanners) {
					boolean isEnabled = false;
					for (FileType ft : scanner.getFileTypes()) {
						if (ft.isEnabled()) {
							isEnabled = true;
							break;
						}
					}

					scanner.setEnabled(isEnabled);
				}

				ScanStats.reset();

				while (!stopped) {
					if (paused) {
						Thread.sleep(250);
						continue;
					}

					try {
						// Holding the image lock keeps the seek, the read and the scanners' own
						// access to the image together as one step against other code that locks
						// the same image.
						synchronized (diskImage) {
							diskImage.seek(position);
							diskImage.read(buffer, 0, 512);

							for (Scanner scanner : scanners) {
								if (!scanner.isEnabled()) continue;

								FileType type = scanner.findFileType(buffer, diskImage, position);

								if (type != null && type.isEnabled()) {
									// parseFile may fill a second file at the same offset; rf2 is
									// kept only when rf has a size and rf2 also has one.
									RecoverableFile rf = new RecoverableFile(scanner, type, position);
									RecoverableFile rf2 = new RecoverableFile(scanner, type, position);

									scanner.parseFile(diskImage, rf, rf2);

									if (rf.getSize() > 0) {
										synchronized (foundFiles) {
											foundFiles.add(rf);
											if (rf2.getSize() > 0) {
												foundFiles.add(rf2);
											}
										}
									}
								}
							}
						}

						position += 512;

						// Stops when the next full sector would run past the end: for a 1024-byte
						// image, position 512 is read, then position 1024 gives 1536 > 1024 and
						// ends the loop.
						if (position + 512 > diskImage.getSize()) break;

						if (System.currentTimeMillis() - lastUpdate > 500) {
							lastUpdate = System.currentTimeMillis();

							// Progress is a byte fraction: position 500,000,000 of 1,000,000,000
							// reports 50.
							notifyProgress(100.0f * position / diskImage.getSize());

							Thread.sleep(10);
						}
					} catch (Exception e) {
						logError(e);

						e.printStackTrace();

						// The pause before reporting keeps a run of failing sectors from flooding
						// the log and the listeners.
						Thread.sleep(400);

						notifyStatus(e.getMessage());

						// A sector that fails is passed over, so one that keeps failing does not hold the scan.
						position += 512;
						if (position + 512 > diskImage.getSize()) break;
					}
				}
			} catch (Exception e) {
				logError(e);
				e.printStackTrace();
			}

			// Completion is announced only when the loop ended by itself; a stopped scan leaves
			// scanComplete false.
			if (!stopped) {
				scanComplete = true;
				notifyScanComplete();
			}

			// Clearing the task here makes isScanning false as soon as the thread finishes, even
			// without stopScan.
			scanTask = null;
		}
	}

	/**
	 * Walks the storage volumes in two passes. The first pass only finds thumbnail-cache files
	 * that yield images and records up to 100 of their paths. The second pass skips those files
	 * and handles everything else.
	 */
	public class FileScanner extends ScanTask {
		@Override
		public void scan() {
			try {
				scanComplete = false;
				lastUpdate = System.currentTimeMillis();
				ScanStats.reset();

				List<String> volumes = DiskUtils.getVolumePaths(DiskDiggerApplication.this);

				List<String> thumbDBs = new ArrayList<>();

				for (String volume : volumes) {
					Log.d("DiskDiggerApplication", ">>> Volume detected: " + volume);
				}

				Log.d("DiskDiggerApplication", ">>> Starting pass 1");

				for (String volume : volumes) {
					scanDirectory(new File(volume), 0, thumbDBs, true);
				}

				Log.d("DiskDiggerApplication", ">>> Thumb DBs found: " + thumbDBs.size());

				Log.d("DiskDiggerApplication", ">>> Starting pass 2");

				for (String volume : volumes) {
					scanDirectory(new File(volume), 0, thumbDBs,false);
				}
			} catch (Exception e) {
				logError(e);
				e.printStackTrace();
			}

			if (!stopped) {
				scanComplete = true;
				notifyScanComplete();
			}

			scanTask = null;
		}

		/**
		 * Files with these endings are skipped in the second pass before ImageExtractor sees them.
		 */
		private String[] mediaExtensions = {
			".png",
			".tif", ".tiff",
			".3gp", ".mp3", ".wma",
			".mp4", ".m4v", ".mov", ".avi",
			".wav", ".flv", ".f4v", ".m4v", ".ogg", ".ogv", ".mkv",
			".zip"
		};

		private boolean hasMediaExtension(String filePathLower) {
			for (String ext : mediaExtensions) {
				if (filePathLower.endsWith(ext)) return true;
			}

			return false;
		}

		/**
		 * Directories whose lowercase path contains both marker substrings are skipped entirely,
		 * with no descent into them.
		 */
		private boolean isMapsCache(File dir) {
			String s = dir.getAbsolutePath().toLowerCase(Locale.ROOT);
			return s.contains("com.google") && s.contains("maps");
		}

		private void scanDirectory(File dir, int level, List<String> thumbDBs, boolean collectThumbDBs) {
			// The depth limit means a volume root is level 0 and the deepest directory listed is
			// level 12.
			if (level > 12 || stopped) return;
			try {
				File[] files = dir.listFiles();
				// listFiles returns null for unreadable or non-directory paths, which ends this
				// branch quietly.
				if (files == null) return;

				// The comparator reads file2's time into file1time, so the sort is reversed and
				// the newest entries are visited first.
				Arrays.sort(files, (file1, file2) -> {
					long file1time = file2.lastModified();
					long file2time = file1.lastModified();

					if (file1time < file2time) {
						return -1;
					} else if (file1time == file2time) {
						return 0;
					} else {
						return 1;
					}
				});

				for (File file : files) {
					if (stopped) return;

					// Pausing blocks on the current entry; a stop request also breaks the wait.
					while (paused && !stopped) {
						Thread.sleep(250);
					}

					if (System.currentTimeMillis() - lastUpdate > 500) {
						lastUpdate = System.currentTimeMillis();

						notifyMessage("Scanning " + dir.getPath());
						Thread.sleep(10);
					}

					if (file.isDirectory()) {
						if (isMapsCache(file)) continue;
						scanDirectory(file, level + 1, thumbDBs, collectThumbDBs);
					} else {
						String filePath = file.getAbsolutePath();
						String filePathLower = filePath.toLowerCase(Locale.ROOT);

						if (collectThumbDBs) {
							// A path counts as a thumbnail database only if it matches one of the
							// markers and ImageExtractor finds at least one image in it; the
							// 100-entry cap bounds the contains checks of the second pass.
							if ((filePathLower.contains(".thumb") || filePathLower.contains("imgcache") || filePathLower.contains("gallery3d")) && ImageExtractor.extractImages(file, DiskDiggerApplication.this, this) > 0) {
								if (thumbDBs.size() < 100) {
									thumbDBs.add(filePath);
								}
							}
							continue;
						}

						if (thumbDBs.contains(filePath)) continue;

						if (filePathLower.endsWith(".jpg") || filePathLower.endsWith(".jpeg") || filePathLower.endsWith(".heic")) {
							// The file-system scanner's type index is 1 for .heic and 0 for .jpg
							// and .jpeg; the offset is 0 because the whole existing file is used.
							RecoverableFile rf = new RecoverableFile(fileSystem, fileSystem.getFileTypes().get(filePathLower.endsWith(".heic") ? 1 : 0), 0);
							rf.setPath(filePath);

							fileSystem.parseExistingFile(null, rf);

							if (rf.getSize() > 0) {
								synchronized (foundFiles) {
									foundFiles.add(rf);
								}
							}

							continue;
						}

						// Any file that is not a known image or media type is handed to
						// ImageExtractor to search for images inside it.
						if (hasMediaExtension(filePathLower)) continue;

						ImageExtractor.extractImages(file, DiskDiggerApplication.this, this);
					}
				}
			} catch (Exception e) {
				// An exception abandons the remaining entries of this directory only; the caller's
				// loop goes on with its next sibling.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Removes the entries from the found list at once under its lock, then deletes the files on a
	 * new thread and reports each one by status message.
	 */
	public void deleteFiles(List<RecoverableFile> files) {
		synchronized (foundFiles) {
			for (RecoverableFile f : files) {
				foundFiles.remove(f);
			}
		}

		new Thread(() -> {
			for (RecoverableFile rf : files) {
				notifyMessage("Deleting " + rf.getPath());
				DiskUtils.deleteFile(rf);
			}

			notifyMessage("Finished deleting file(s).");
		}).start();
	}

	/**
	 * Posted to the main thread because Toast must be shown from a looper thread, which scan
	 * threads are not.
	 */
	public void showToast(String text, boolean longDuration) {
		runOnMainThread(() -> Toast.makeText(this, text, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show());
	}

	public void notifyProgress(final float overallProgress) {
		runOnMainThread(() -> {
			for (ScanListener listener : listeners) {
				listener.onProgress(overallProgress);
			}
		});
	}

	public void notifyScanComplete() {
		runOnMainThread(() -> {
			for (ScanListener listener : listeners) {
				listener.onScanComplete();
			}
		});
	}

	public void notifyStatus(final String status) {
		runOnMainThread(() -> {
			for (ScanListener listener : listeners) {
				listener.onStatus(status);
			}
		});
	}

	public void notifyError(final String errorMessage) {
		runOnMainThread(() -> {
			for (ScanListener listener : listeners) {
				listener.onError(errorMessage);
			}
		});
	}

	/**
	 * Goes out through the same onStatus callback as notifyStatus, so listeners cannot tell the
	 * two apart.
	 */
	public void notifyMessage(final String message) {
		runOnMainThread(() -> {
			for (ScanListener listener : listeners) {
				listener.onStatus(message);
			}
		});
	}

	public void notifyScanDone() {
		runOnMainThread(() -> {
			for (ScanListener listener : listeners) {
				listener.onScanDone();
			}
		});
	}

}
