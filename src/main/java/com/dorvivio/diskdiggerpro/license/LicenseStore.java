/*
 * Stores one boolean in a private preferences file of its own, separate from the settings file
 * used by Prefs. Until it is written, the agreement counts as not accepted.
 */
package com.dorvivio.diskdiggerpro.license;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorvivio.diskdiggerpro.DiskDiggerApplication;

/** Remembers, in the app's SharedPreferences, whether the user accepted the license agreement. */
public class LicenseStore {
	private static final String KEY = "license_accepted";

	private static SharedPreferences prefs() {
		return DiskDiggerApplication.getInstance().getSharedPreferences("license", Context.MODE_PRIVATE);
	}

	public static boolean isLicenseAccepted() {
		return prefs().getBoolean(KEY, false);
	}

	public static void setLicenseAccepted(boolean accepted) {
		// apply saves in the background, so the call returns at once.
		prefs().edit().putBoolean(KEY, accepted).apply();
	}
}
