/*
 * Asks for server, port, user, password and folder in a dialog, then uploads on a new thread so
 * the network work stays off the main thread. The upload connects, logs in, switches to passive
 * binary mode and changes to the target folder. It then stores each file's own bytes under its
 * display name, and the first failure ends it. The result, a count or an error message, is shown
 * as a toast through the application.
 */
package com.dorvivio.diskdiggerpro.recovery;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.dorvivio.diskdiggerpro.DiskDiggerApplication;
import com.dorvivio.diskdiggerpro.RecoverableFile;
import com.dorvivio.diskdiggerpro.RecoveryCheck;
import com.dorvivio.diskdiggerpro.disk.DiskUtils;
import com.recover.formattedsdcardgk.R;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/** Uploads files to an FTP server that the user names. */
public class FtpUploader {
	public static void upload(Activity activity, List<RecoverableFile> files) {
		// The files are fixed when the dialog opens, not when OK is pressed.
		List<RecoverableFile> toUpload = RecoveryCheck.getFilesToRecover(files);
		View view = activity.getLayoutInflater().inflate(R.layout.dialog_ftp, null);
		EditText server = view.findViewById(R.id.ftp_server);
		EditText port = view.findViewById(R.id.ftp_port);
		EditText user = view.findViewById(R.id.ftp_user);
		EditText password = view.findViewById(R.id.ftp_password);
		EditText folder = view.findViewById(R.id.ftp_folder);

		new AlertDialog.Builder(activity)
				.setTitle(R.string.str_ftp_title)
				.setView(view)
				.setNegativeButton(R.string.str_cancel, null)
				.setPositiveButton(R.string.str_ok, (dialog, which) -> {
					int portNumber;
					try {
						portNumber = Integer.parseInt(port.getText().toString().trim());
					} catch (NumberFormatException e) {
						// An empty or non-numeric port falls back to the standard FTP port.
						portNumber = FTPClient.DEFAULT_PORT;
					}
					final int serverPort = portNumber;
					// User and password are passed untrimmed, so leading or trailing spaces count.
					new Thread(() -> uploadFiles(toUpload, server.getText().toString().trim(), serverPort,
							user.getText().toString(), password.getText().toString(), folder.getText().toString().trim())).start();
				})
				.show();
	}

	private static void uploadFiles(List<RecoverableFile> files, String server, int port, String user, String password, String folder) {
		DiskDiggerApplication app = DiskDiggerApplication.getInstance();
		FTPClient ftp = new FTPClient();
		int sent = 0;
		try {
			ftp.connect(server, port);
			// connect returns even when the server refuses the connection, so the greeting's reply
			// code is checked here.
			if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
				throw new IOException(ftp.getReplyString());
			}
			if (!ftp.login(user, password)) {
				throw new IOException(ftp.getReplyString());
			}
			// Passive mode lets the client open the data connections. Binary mode stops
			// line-ending translation from changing the bytes.
			ftp.enterLocalPassiveMode();
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
			// An empty folder keeps the login directory.
			if (!TextUtils.isEmpty(folder) && !ftp.changeWorkingDirectory(folder)) {
				throw new IOException(ftp.getReplyString());
			}
			for (RecoverableFile file : files) {
				// openStream gives only the file's own bytes, whether it is carved from the disk
				// image or stored inside another file.
				try (InputStream in = DiskUtils.openStream(app.getDiskImage(), file)) {
					if (!ftp.storeFile(LocalSaver.getDisplayName(app, file), in)) {
						throw new IOException(ftp.getReplyString());
					}
				}
				// Counted only after storeFile succeeds. A failure skips the remaining files and
				// the done toast.
				sent++;
			}
			ftp.logout();
			app.showToast(String.format(app.getString(R.string.str_ftp_done), Integer.toString(sent)), true);
		} catch (Exception e) {
			DiskDiggerApplication.logError(e);
			// String.valueOf turns a null message into the text "null" before trimming.
			app.showToast(String.format(app.getString(R.string.str_ftp_failed), String.valueOf(e.getMessage()).trim()), true);
		} finally {
			try {
				// Runs on success and failure alike, after logout on the success path.
				if (ftp.isConnected()) ftp.disconnect();
			} catch (IOException ignored) {
			}
		}
	}
}
