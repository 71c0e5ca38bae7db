/*
 * Builds one line of text in the constructor, in the form package version, Android release (API
 * level), manufacturer model. getInfo then returns that same text each time.
 */
package com.dorvivio.diskdiggerpro;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

/** The app's and the device's versions, as one text for the log or a support message. */
public class AppInfo {
	private final String info;

	public AppInfo(Context context) {
		// Stays "?" when the package lookup throws, so the text is still built.
		String version = "?";
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = packageInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		info = context.getPackageName() + " " + version + ", Android " + Build.VERSION.RELEASE
				+ " (API " + Build.VERSION.SDK_INT + "), " + Build.MANUFACTURER + " " + Build.MODEL;
	}

	public String getInfo() {
		return info;
	}
}
