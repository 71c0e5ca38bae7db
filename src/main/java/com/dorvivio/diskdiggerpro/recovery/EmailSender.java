/*
 * Turns the files chosen by RecoveryCheck into content URIs of DiskDiggerContentProvider and
 * offers them through the system chooser. One file is sent with ACTION_SEND, several with
 * ACTION_SEND_MULTIPLE. Any failure is logged and shown as a toast.
 */
package com.dorvivio.diskdiggerpro.recovery;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.dorvivio.diskdiggerpro.DiskDiggerApplication;
import com.dorvivio.diskdiggerpro.DiskDiggerContentProvider;
import com.dorvivio.diskdiggerpro.RecoverableFile;
import com.dorvivio.diskdiggerpro.RecoveryCheck;
import com.recover.formattedsdcardgk.R;

import java.util.ArrayList;
import java.util.List;

/** Hands the files to email or any other app that takes them, as content URIs of this app. */
public class EmailSender {
	public static void send(Activity activity, List<RecoverableFile> files) {
		try {
			ArrayList<Uri> uris = new ArrayList<>();
			for (RecoverableFile file : RecoveryCheck.getFilesToRecover(files)) {
				uris.add(DiskDiggerContentProvider.buildUri(activity, DiskDiggerContentProvider.encodeFileRef(file)));
			}
			// With nothing to send, returns without opening the chooser or telling the user.
			if (uris.isEmpty()) return;

			Intent intent;
			if (uris.size() == 1) {
				intent = new Intent(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
			} else {
				intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			}
			// A generic type, so any app that accepts arbitrary files can be picked.
			intent.setType("application/octet-stream");
			// Lets the chosen app read the URIs without holding its own permission for the
			// provider.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.str_recover_send)));
		} catch (Exception e) {
			DiskDiggerApplication.logError(e);
			DiskDiggerApplication.getInstance().showToast(e.getMessage(), true);
		}
	}
}
