/*
 * Opens the About screen from the main menu, checks its action bar, accepts the license from its
 * button, and leaves by the Up arrow.
 */
package com.dorvivio.diskdiggerpro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.dorvivio.diskdiggerpro.license.LicenseStore;
import com.recover.formattedsdcardgk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
	@Test
	public void aboutFromTheMenu() throws Exception {
		DiskDiggerActivity a = DeviceListTest.start();
		shadowOf(a).clickMenuItem(R.id.menu_about);
		// The activity that the menu click started is built by hand from the recorded intent,
		// since Robolectric only records the start.
		AppCompatActivity about = Robolectric.buildActivity(AboutActivity.class,
				shadowOf(a).getNextStartedActivity()).setup().get();
		ActionBar bar = about.getSupportActionBar();
		assertEquals(about.getString(R.string.str_about), bar.getTitle());
		assertNotEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
		about.findViewById(R.id.btnLicenseAgreement).performClick();
		// The license button shows a dialog, and pressing its OK is what stores the acceptance
		// checked next.
		DeviceListTest.ok();
		assertTrue(LicenseStore.isLicenseAccepted());
		shadowOf(about).clickMenuItem(android.R.id.home);
		assertTrue(about.isFinishing());
	}
}
