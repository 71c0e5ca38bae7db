/*
 * Stand-in for an outside library's activity hook, which DiskDiggerActivity attaches before its
 * own setup. Nothing of it is known beyond that call, so the stand-in attaches nothing.
 */
package org.gd.bl;

import android.app.Activity;

public class ActivityHook {
	public static void attach(Activity activity) {
	}
}
