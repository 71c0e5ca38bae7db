/*
 * Checks three parts of the main screen: the settings dialog's tips switch, the license line that
 * disappears once the license is accepted, and the no-device scan button with its help text.
 */
package com.dorvivio.diskdiggerpro;

import static com.dorvivio.diskdiggerpro.DeviceListTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.dorvivio.diskdiggerpro.prefs.Prefs;
import com.recover.formattedsdcardgk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DeviceMenuTest {
	/**
	 * Opens settings from the menu and returns the dialog's list, whose item 0 is the tips option.
	 */
	static ListView settings(DiskDiggerActivity a) {
		shadowOf(a).clickMenuItem(R.id.menu_settings);
		ShadowLooper.idleMainLooper();
		return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
	}

	@Test
	public void settingsKeepTheTipsInPrefs() throws Exception {
		DiskDiggerActivity a = start();
		ListView tips = settings(a);
		assertTrue(tips.isItemChecked(0));
		tips.performItemClick(null, 0, 0);
		assertFalse(Prefs.isTooltipsEnabled());
		// Reopening the dialog reads the stored preference again, so the unticked state lasts
		// beyond the dialog.
		assertFalse(settings(a).isItemChecked(0));
	}

	@Test
	public void licenseAcceptedHidesTheLineForGood() throws Exception {
		DiskDiggerActivity a = start();
		assertEquals(View.VISIBLE, a.findViewById(R.id.txtReadLicense).getVisibility());
		shadowOf(a).clickMenuItem(R.id.menu_license);
		ok();
		assertEquals(View.GONE, a.findViewById(R.id.txtReadLicense).getVisibility());
		// A new screen also hides the line, so the acceptance is stored rather than kept on this
		// screen alone.
		assertEquals(View.GONE, start().findViewById(R.id.txtReadLicense).getVisibility());
	}

	@Test
	public void scanWithoutDevice() throws Exception {
		DiskDiggerActivity a = start();
		a.findViewById(R.id.txtSimpleWhatsThis).performClick();
		assertEquals(a.getString(R.string.str_whats_this_text), message(ShadowDialog.getLatestDialog()));
		a.findViewById(R.id.btnScanNoRoot).performClick();
		Intent scan = shadowOf(a).getNextStartedActivity();
		assertEquals(DigDeeperActivity.class.getName(), scan.getComponent().getClassName());
		// The no-device scan passes empty strings, not missing extras, for device and mount.
		assertEquals("", scan.getStringExtra("device"));
		assertEquals("", scan.getStringExtra("mount"));
	}
}
