/*
 * Drives the main screen's device list. start waits for the list to fill or for the not-rooted
 * view, and the tests check either branch, the status line's help link, and how the file-type
 * dialog chooses between a store prompt and a scan. message and ok are shared helpers that other
 * tests import, to read a dialog's text and press its positive button.
 */
package com.dorvivio.diskdiggerpro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.recover.formattedsdcardgk.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
	/** Starts the screen and waits for its device list, which reads this machine's own mount. */
	static DiskDiggerActivity start() throws Exception {
		DiskDiggerActivity a = Robolectric.buildActivity(DiskDiggerActivity.class).setup().get();
		// Polls up to 300 rounds of 20 ms, running queued main-thread work each round, until
		// either outcome is visible.
		for (int i = 0; i < 300 && ((ViewGroup) a.findViewById(R.id.lstDevices)).getChildCount() == 0
				&& a.findViewById(R.id.viewNotRooted).getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		return a;
	}

	static String message(Dialog d) {
		return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	/**
	 * Presses OK on the newest dialog, then runs what that click posted to the main thread.
	 */
	static void ok() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void listsDevicesOrExplainsRooting() throws Exception {
		DiskDiggerActivity a = start();
		ViewGroup list = a.findViewById(R.id.lstDevices);
		if (list.getChildCount() > 0) {
			for (int i = 0; i < list.getChildCount(); i++) {
				TextView item = list.getChildAt(i).findViewById(R.id.txtDevListItem);
				// For example "/storage/sdcard1, 3 MB": a name, a comma, a number, and an optional
				// size letter before B.
				assertTrue(item.getText().toString().matches(".+, [0-9.]+ [KMGT]?B"));
			}
			assertEquals(a.getString(R.string.str_getpro), message(ShadowDialog.getLatestDialog()));
		} else {
			assertNull(ShadowDialog.getLatestDialog());
			TextView why = a.findViewById(R.id.txtWhatIsRooted);
			assertEquals(View.VISIBLE, why.getVisibility());
			why.performClick();
			assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
			// With activity checking on, the view intent resolves to no app, so the second tap
			// shows the no-browser toast.
			shadowOf(a.getApplication()).checkActivities(true);
			why.performClick();
			assertEquals(a.getString(R.string.no_browser_app), ShadowToast.getTextOfLatestToast());
		}
		// a tap on the link of the status line the list shows
		TextView status = a.findViewById(R.id.txtScanDevice);
		status.setText(Html.fromHtml(a.getString(R.string.str_selectdevice)));
		// Measuring and laying out the view creates the Layout used below to place the tap.
		status.measure(0, 0);
		status.layout(0, 0, status.getMeasuredWidth(), status.getMeasuredHeight());
		Spanned text = (Spanned) status.getText();
		// One character into the first link, with y one pixel above that line's baseline, so the
		// tap lands on the link.
		int at = text.getSpanStart(text.getSpans(0, text.length(), URLSpan.class)[0]) + 1;
		Layout layout = status.getLayout();
		status.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP,
				status.getTotalPaddingLeft() + layout.getPrimaryHorizontal(at),
				status.getTotalPaddingTop() + layout.getLineBaseline(layout.getLineForOffset(at)) - 1, 0));
		ShadowLooper.idleMainLooper();
		assertEquals(a.getString(R.string.str_device_help_text), message(ShadowDialog.getLatestDialog()));
	}

	static RecyclerView openTypes(View device) {
		device.performClick();
		ShadowLooper.idleMainLooper();
		return ShadowDialog.getLatestDialog().findViewById(R.id.file_types_list);
	}

	@Test
	public void fileTypesDialogDecidesTheScan() throws Exception {
		// The host's mount table gets a device: an image file mounted as an SD card.
		File image = File.createTempFile("card", ".img");
		// 3 << 20 is 3145728 bytes, which the row shows as 3 MB.
		Files.write(image.toPath(), new byte[3 << 20]);
		File mounts = new File("target/test-mounts");
		Files.write(mounts.toPath(), (image + " on /storage/sdcard1 type vfat (rw)\n").getBytes());
		DiskDiggerActivity a;
		try {
			a = start();
		} finally {
			// Removed once the screen has started, so later tests do not pick up the device.
			mounts.delete();
		}
		View device = ((ViewGroup) a.findViewById(R.id.lstDevices)).getChildAt(0);
		assertEquals("/storage/sdcard1, 3 MB", ((TextView) device.findViewById(R.id.txtDevListItem)).getText().toString());
		// Dismisses the dialog the list shows on start, so the next dialog found is the types
		// dialog.
		ShadowDialog.getLatestDialog().dismiss();
		RecyclerView types = openTypes(device);
		// Row 0 is a free type, ticked by default. Row 2 carries the pro-only mark.
		CheckBox first = (CheckBox) types.getChildAt(0), pro = (CheckBox) types.getChildAt(2);
		String proMark = a.getString(R.string.str_pro_only);
		assertTrue(first.isChecked());
		assertFalse(first.getText().toString().endsWith(proMark));
		assertTrue(pro.getText().toString().endsWith(proMark));
		first.performClick();
		ok();
		assertEquals(a.getString(R.string.str_select_file_types), ShadowToast.getTextOfLatestToast());

		// Ticking the pro type brings the pro prompt instead of a scan. Only that prompt's OK
		// starts the store intent.
		openTypes(device).getChildAt(2).performClick();
		ok();
		assertEquals(a.getString(R.string.str_getpro2), message(ShadowDialog.getLatestDialog()));
		assertNull(shadowOf(a).getNextStartedActivity());
		ok();
		Intent store = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market", store.getData().getScheme());
		// The pro tick is still set, so OK again gives the pro prompt, and its OK now finds no app
		// for the market link.
		openTypes(device);
		ok();
		shadowOf(a.getApplication()).checkActivities(true);
		ok();
		assertEquals(a.getString(R.string.no_browser_app), ShadowToast.getTextOfLatestToast());

		types = openTypes(device);
		// Unticking pro and ticking row 1 leaves a choice with no pro type. OK then starts the
		// scan, with the image's path as device and the mount point as mount.
		types.getChildAt(2).performClick();
		types.getChildAt(1).performClick();
		ok();
		Intent scan = shadowOf(a).getNextStartedActivity();
		assertEquals(DigDeeperActivity.class.getName(), scan.getComponent().getClassName());
		assertEquals(image.getPath(), scan.getStringExtra("device"));
		assertEquals("/storage/sdcard1", scan.getStringExtra("mount"));
	}
}
