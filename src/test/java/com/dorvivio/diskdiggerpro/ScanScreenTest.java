/*
 * Robolectric tests of DigDeeperActivity while it scans a disk image, built with ScanEngineTest's
 * Disk and file builders. start() enables only the named types and opens the screen on the given
 * device path. The tests watch the tabs, status line, menus and dialogs.
 */
package com.dorvivio.diskdiggerpro;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dorvivio.diskdiggerpro.scan.FileType;
import com.recover.formattedsdcardgk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;

import static com.dorvivio.diskdiggerpro.ScanEngineTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScanScreenTest {
	private DiskDiggerApplication app = DiskDiggerApplication.getInstance();

	/** The results screen scanning a device for the given types, with no least-size filter. */
	private ActivityController<DigDeeperActivity> start(String device, String... types) {
		// Every type not named is disabled, so only the listed titles can be reported.
		for (FileType type : app.getFileTypes()) type.setEnabled(Arrays.asList(types).contains(type.getTitle()));
		app.minSizeEnabled = false;
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Intent intent = new Intent(app, DigDeeperActivity.class).putExtra("device", device).putExtra("mount", "disk");
		return Robolectric.buildActivity(DigDeeperActivity.class, intent).setup();
	}

	private static String status(DigDeeperActivity activity) {
		return ((TextView) activity.findViewById(R.id.txtScanProgress)).getText().toString();
	}

	@Test
	public void tabsCountTheFilesOfEachType() throws Exception {
		// Holds two PNGs, a GIF, and a ZIP cut before its end record, which accounts for the one
		// fragmented file the closing dialog reports.
		Disk disk = new Disk().put("PNG", png()).put("GIF", gif()).put("PNG", png())
				.put("ZIP", 118, Arrays.copyOf(zip(), 118)).put(null, new byte[1024]);
		ActivityController<DigDeeperActivity> controller = start(disk.file(), "PNG", "GIF", "ZIP");
		DigDeeperActivity activity = controller.get();
		TabLayout tabs = activity.findViewById(R.id.tab_layout);
		String titles = "";
		// Rebuilds the tab titles up to 300 times, 20 ms apart, idling the looper so counts from
		// the scan reach the tabs. ZIP is expected before GIF even though the GIF lies earlier on
		// the disk.
		for (int i = 0; i < 300 && !titles.equals("PNG (2) ZIP (1) GIF (1) "); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
			titles = "";
			for (int t = 0; t < tabs.getTabCount(); t++) titles += tabs.getTabAt(t).getText() + " ";
		}
		assertEquals("PNG (2) ZIP (1) GIF (1) ", titles);
		assertEquals(View.VISIBLE, tabs.getVisibility());
		// Index 2 is the GIF tab, so the list shows its one file.
		tabs.getTabAt(2).select();
		assertEquals(1, ((RecyclerView) activity.findViewById(R.id.file_list_view)).getAdapter().getItemCount());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("4 files were found.\n\n1 of them were broken off on the disk (fragmented) and may be incomplete.",
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		// Back on the screen, the found count still holds every tab's files.
		controller.pause().resume();
		assertEquals("4 files found", ((TextView) activity.findViewById(R.id.txtFilesFound)).getText().toString());
	}

	@Test
	public void pauseResumeAndExitStopTheScan() throws Exception {
		File big = File.createTempFile("big", ".img");
		big.deleteOnExit();
		try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
			// setLength to 1L << 36 makes a 68,719,476,736-byte file without writing its bytes, so
			// the scan is still running when pause and exit are tried.
			file.setLength(1L << 36);
		}
		DigDeeperActivity activity = start(big.getPath(), "PNG").get();
		// One menu item toggles: the first press pauses and sets the status to Paused, the second
		// resumes.
		shadowOf(activity).clickMenuItem(R.id.menu_pause);
		assertTrue(app.isScanPaused());
		assertEquals("Paused", status(activity));
		shadowOf(activity).clickMenuItem(R.id.menu_pause);
		assertFalse(app.isScanPaused());
		// Back asks for confirmation. Its positive button stops the scan, drops the disk image and
		// finishes the activity once the looper runs.
		activity.onBackPressed();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(app.isScanning());
		assertNull(app.getDiskImage());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void anUnopenablePathShowsTheError() {
		DigDeeperActivity activity = start("/no/such/disk", "PNG").get();
		ShadowLooper.idleMainLooper();
		// The status text doubles as the assertion message, so a failure shows what the screen
		// said.
		assertTrue(status(activity), status(activity).startsWith("Error during scan: /no/such/disk"));
	}
}
