/*
 * Shows each of the app's simple dialogs with one call. Every method builds an AlertDialog on the
 * given activity and shows it at once, returning before the user answers. Buttons given a null
 * listener only close the dialog. The settings dialog writes its choice through Prefs the moment a
 * box is toggled.
 */
package com.dorvivio.diskdiggerpro;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.dorvivio.diskdiggerpro.prefs.Prefs;
import com.recover.formattedsdcardgk.R;

/** The app's small dialogs. */
public class DialogHelper {
	/** The license agreement; Accept runs onAccept. */
	public static void showLicenseAgreement(Activity activity, DialogInterface.OnClickListener onAccept) {
		// Cancel only closes the dialog. Nothing here records the refusal, and acceptance is left
		// to onAccept.
		new AlertDialog.Builder(activity)
				.setTitle(R.string.str_license_title)
				.setMessage(R.string.str_license_text)
				.setPositiveButton(R.string.str_accept, onAccept)
				.setNegativeButton(R.string.str_cancel, null)
				.show();
	}

	/** Explains the scan that needs no device. */
	public static void showWhatsThis(Activity activity) {
		new AlertDialog.Builder(activity)
				.setTitle(R.string.str_whats_this)
				.setMessage(R.string.str_whats_this_text)
				.setPositiveButton(R.string.str_ok, null)
				.show();
	}

	/** Explains which device to choose. */
	public static void showDeviceSelectHelp(Activity activity) {
		new AlertDialog.Builder(activity)
				.setTitle(R.string.str_device_help_title)
				.setMessage(R.string.str_device_help_text)
				.setPositiveButton(R.string.str_ok, null)
				.show();
	}

	/** The app's settings: whether the results screen shows its tips. */
	public static void showSettings(Activity activity) {
		// Shows a single check box whose starting state is read from Prefs. Each toggle is saved
		// at once, and the OK button only closes the dialog.
		new AlertDialog.Builder(activity)
				.setTitle(R.string.str_settings)
				.setMultiChoiceItems(new CharSequence[] { activity.getString(R.string.str_tips_setting) },
						new boolean[] { Prefs.isTooltipsEnabled() },
						(dialog, which, isChecked) -> Prefs.setTooltipsEnabled(isChecked))
				.setPositiveButton(R.string.str_ok, null)
				.show();
	}

	/** The message, with a button that opens the pro version's store page. */
	public static void showGetProDialog(Activity activity, int messageId) {
		new AlertDialog.Builder(activity)
				.setMessage(messageId)
				.setPositiveButton(R.string.str_get_pro_button, (dialog, which) -> {
					// The store page id is this app's package name with "pro" appended, so a
					// package x.y opens details?id=x.ypro.
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id=" + activity.getPackageName() + "pro"));
					try {
						activity.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						// Thrown when no installed app handles the market URI; a toast is shown
						// instead of the page.
						Toast.makeText(activity, R.string.no_browser_app, Toast.LENGTH_LONG).show();
					}
				})
				.setNegativeButton(R.string.str_cancel, null)
				.show();
	}
}
