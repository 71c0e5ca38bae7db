/*
 * Reads and writes the tooltip setting in a private preferences file named settings. Each call
 * fetches the preferences through the application instance, which must already exist.
 */
package com.dorvivio.diskdiggerpro.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorvivio.diskdiggerpro.DiskDiggerApplication;

/** The user's settings, kept in the app's SharedPreferences. */
public class Prefs {
	private static final String KEY_TOOLTIPS = "tooltips_enabled";

	private static SharedPreferences prefs() {
		return DiskDiggerApplication.getInstance().getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	/** Whether the results screen shows its help tooltip by itself; on until turned off. */
	public static boolean isTooltipsEnabled() {
		return prefs().getBoolean(KEY_TOOLTIPS, true);
	}

	public static void setTooltipsEnabled(boolean enabled) {
		// apply returns at once and saves in the background. DialogHelper's settings dialog calls
		// this on every toggle.
		prefs().edit().putBoolean(KEY_TOOLTIPS, enabled).apply();
	}
}
