/*
 * Runs the no-device scan end to end on files written into emulated external storage. It then
 * checks which images the scan reports, with what offset and size, and how the results screen
 * filters them. Helpers build JPEG bytes of a known length, write and wipe the storage tree, poll
 * the main looper until the scan ends, and reduce found files to sorted text keys.
 */
package com.dorvivio.diskdiggerpro;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dorvivio.diskdiggerpro.scan.ScanStats;
import com.recover.formattedsdcardgk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The scan that needs no device, from the device list's button to the results grid. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BasicScanTest {
	private File storage;

	/** A minimal whole JPEG: SOI, a frame, a scan of length bytes of data, EOI. */
	static byte[] jpeg(int dataLength) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int[] head = { 0xFF, 0xD8, 0xFF, 0xC0, 0, 11, 8, 0, 16, 0, 16, 1, 1, 0x11, 0, 0xFF, 0xDA, 0, 8, 1, 1, 0, 0, 63, 0 };
		for (int b : head) out.write(b);
		for (int i = 0; i < dataLength; i++) out.write(0x55);
		out.write(0xFF);
		out.write(0xD9);
		// The result is dataLength + 27 bytes: 25 head bytes, the data, and two closing bytes. So
		// jpeg(20000) is the 20027 bytes expected for a.jpg below.
		return out.toByteArray();
	}

	static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) out.write(part, 0, part.length);
		return out.toByteArray();
	}

	private File write(String path, byte[] data) throws IOException {
		File file = new File(storage, path);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
		return file;
	}

	/**
	 * Removes depth first. A symbolic link is deleted as an entry, without descending into its
	 * target, and a plain file has no children and is just deleted.
	 */
	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null && !Files.isSymbolicLink(file.toPath())) {
			for (File child : children) delete(child);
		}
		file.delete();
	}

	@Before
	public void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		storage = Environment.getExternalStorageDirectory();
		// Wipes whatever an earlier test left in storage, so each test sees only its own files.
		delete(storage);
	}

	private DigDeeperActivity startBasicScan() throws Exception {
		// The device list refreshes the storage volumes; the button is pressed once it is done.
		DiskDiggerActivity main = DeviceListTest.start();
		main.findViewById(R.id.btnScanNoRoot).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		DigDeeperActivity screen = Robolectric.buildActivity(DigDeeperActivity.class, intent).setup().get();
		// Polls up to 300 rounds of 20 ms, about six seconds, running queued main-thread work each
		// round until the application reports the scan complete.
		for (int i = 0; i < 300 && !DiskDiggerApplication.getInstance().isScanComplete(); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		// The results screen polls the found files once a second.
		for (int i = 0; i < 30 && screen.getFiles().isEmpty(); i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		return screen;
	}

	/**
	 * Builds keys of the form name:offset:size:extension, sorted so that the comparison does not
	 * depend on the order in which files were found.
	 */
	private static List<String> describe(List<RecoverableFile> files) {
		List<String> result = new ArrayList<>();
		for (RecoverableFile f : files) {
			result.add(new File(f.getPath()).getName() + ":" + f.getOffset() + ":" + f.getSize() + ":" + f.getFileType().getExtension());
		}
		Collections.sort(result);
		return result;
	}

	@Test
	public void findsPhotosAndStoredImagesOnce() throws Exception {
		// Offsets and sizes to expect: photo is 20027 bytes. thumb1 (11027 bytes) follows 100 junk
		// bytes, so thumb2 starts at 100 + 11027 + 100 = 11227. The photo in blob.bin follows two
		// junk blocks and so sits at 200.
		byte[] photo = jpeg(20000);
		byte[] thumb1 = jpeg(11000);
		byte[] thumb2 = jpeg(12000);
		byte[] junk = new byte[100];
		write("DCIM/a.jpg", photo);
		write("DCIM/b.jpeg", jpeg(15000));
		write("DCIM/c.heic", concat(new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'h', 'e', 'i', 'c' }, new byte[12000]));
		write("DCIM/.thumbnails/thumbdata", concat(junk, thumb1, junk, thumb2, junk));
		write("Download/blob.bin", concat(junk, junk, photo));
		write("Movies/clip.mp4", concat(junk, photo));
		write("Android/data/com.google.android.apps.maps/cache/tile.jpg", photo);
		write("DCIM/small.jpg", jpeg(500));
		// A device scan before it leaves one broken-off file, which is not the basic scan's.
		byte[] cut = ScanEngineTest.photo();
		ScanEngineTest.scan(new ScanEngineTest.Disk().put(null, java.util.Arrays.copyOf(cut, cut.length - 2)));
		assertEquals(1, ScanStats.getFragmentedCount());

		DigDeeperActivity screen = startBasicScan();
		TextView done = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		assertEquals("7 files were found.", done.getText().toString());

		// clip.mp4 and tile.jpg both hold the same bytes as a.jpg, yet neither is listed, while
		// blob.bin's copy is listed at offset 200.
		assertEquals(List.of("a.jpg:0:20027:jpg", "b.jpeg:0:15027:jpg", "blob.bin:200:20027:jpg",
						"c.heic:0:12012:heic", "small.jpg:0:527:jpg", "thumbdata:100:11027:jpg", "thumbdata:11227:12027:jpg"),
				describe(DiskDiggerApplication.getInstance().getFoundFiles()));

		// The button's size filter hides files of 10000 bytes or less, and the found text says so.
		assertEquals(6, screen.getFiles().size());
		// Of the seven files, only small.jpg, at 527 bytes, is under the size limit, hence one
		// filtered.
		TextView found = screen.findViewById(R.id.txtFilesFound);
		assertEquals("6 files found (1 filtered)", found.getText().toString());

		// Its link opens the options dialog, where unticking the size box shows them all.
		Spannable text = (Spannable) found.getText();
		URLSpan link = text.getSpans(0, text.length(), URLSpan.class)[0];
		Layout layout = found.getLayout();
		// One character past the link's start, so the point falls inside the link rather than on
		// its edge.
		int offset = text.getSpanStart(link) + 1;
		float x = layout.getPrimaryHorizontal(offset) + found.getTotalPaddingLeft();
		// One pixel below the line's top keeps y inside that line.
		float y = layout.getLineTop(layout.getLineForOffset(offset)) + found.getTotalPaddingTop() + 1;
		long now = SystemClock.uptimeMillis();
		// The ACTION_UP goes straight to the movement method, which is what acts on a link tap.
		found.getMovementMethod().onTouchEvent(found, text, MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
		android.app.Dialog options = ShadowDialog.getLatestDialog();
		((CheckBox) options.findViewById(R.id.chkMinFileSize)).setChecked(false);
		((android.support.v7.app.AlertDialog) options).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the dialog's handler run, so the list is refiltered before the count is read.
		ShadowLooper.idleMainLooper();
		assertEquals(7, screen.getFiles().size());
	}

	@Test
	public void skipsWhatIsNoWholeImage() throws Exception {
		byte[] whole = jpeg(11000);
		byte[] cut = jpeg(11000);
		// A cache whose second JPEG is cut off before its end, a .jpg that is no JPEG, and an
		// entry that cannot be read.
		write("DCIM/.thumbnails/cache", concat(whole, java.util.Arrays.copyOf(cut, cut.length - 100)));
		// 20000 zero bytes: a .jpg name with no JPEG start.
		write("DCIM/fake.jpg", new byte[20000]);
		new File(storage, "Pictures").mkdirs();
		// A dangling link: its target does not exist, so reading it fails during the walk.
		Files.createSymbolicLink(new File(storage, "Pictures/gone").toPath(), new File(storage, "nowhere").toPath());

		startBasicScan();

		// Only the whole JPEG at offset 0 is kept. The truncated second one, which lacks its last
		// 100 bytes, is not reported.
		assertEquals(List.of("cache:0:11027:jpg"), describe(DiskDiggerApplication.getInstance().getFoundFiles()));
		// The unreadable link does not stop the scan from finishing.
		assertTrue(DiskDiggerApplication.getInstance().isScanComplete());
	}
}
