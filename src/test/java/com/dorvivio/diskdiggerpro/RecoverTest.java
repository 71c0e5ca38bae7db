/*
 * Runs the recovery paths end to end. A carved JPEG at offset 1024 of a small disk image, and an
 * existing photo found by the no-device scan, are sent through the share chooser, saved into a
 * documents tree, and uploaded to a local FTP server, each checked byte for byte. It also checks
 * the toast shown when nothing is selected and the content provider's refusals. The helpers drive
 * dialogs and popups, wait on the main looper, and build the provider URIs and the server.
 */
package com.dorvivio.diskdiggerpro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;

import com.android.externalstorage.ExternalStorageProvider;
import com.dorvivio.diskdiggerpro.disk.StorageRefresher;
import com.recover.formattedsdcardgk.R;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class RecoverTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	DiskDiggerApplication app;
	/**
	 * JPEGs 600 and 700 pixels wide, so the two files differ in their bytes.
	 */
	byte[] carved = jpeg(600), photo = jpeg(700);
	String image;

	@Before
	public void setUp() throws Exception {
		app = DiskDiggerApplication.getInstance();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Turns off the size filter, so these small JPEGs are not hidden from the grid.
		app.minSizeEnabled = false;
		StorageRefresher.refresh(app);
		byte[] disk = new byte[3072];
		// The JPEG sits at byte 1024 of 3072 zero bytes. So the image scan reports it at offset
		// 1024, and the saved copy is named 1024.jpg.
		System.arraycopy(carved, 0, disk, 1024, carved.length);
		image = write(tmp.newFile(), disk);
		write(new File(Environment.getExternalStorageDirectory(), "photo.jpg"), photo);
	}

	@Test
	public void sendsCarvedFileAndPhoto() throws Exception {
		DigDeeperActivity a = scan(image);
		shadowOf(a).clickMenuItem(R.id.menu_select_all);
		a.findViewById(R.id.recover_button_container).performClick();
		choose(R.id.recover_choice_send);
		assertSent(a, carved);
		// An empty device starts the no-device scan, which finds photo.jpg in storage. Popup item
		// 0 sends that file.
		a = scan("");
		popup(a, 0);
		assertSent(a, photo);
	}

	@Test
	public void savesToFolder() throws Exception {
		ProviderInfo info = new ProviderInfo();
		info.authority = "com.android.externalstorage.documents";
		info.grantUriPermissions = info.exported = true;
		info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
		Robolectric.buildContentProvider(ExternalStorageProvider.class).create(info);
		File dir = tmp.newFolder();
		// A tree URI over the temporary folder, served by the external-storage provider registered
		// just above with the documents permission.
		Uri tree = DocumentsContract.buildTreeDocumentUri(info.authority, dir.getPath());
		DigDeeperActivity a = scan(image);
		shadowOf(a).clickMenuItem(R.id.menu_select_all);
		shadowOf(a).clickMenuItem(R.id.menu_save_as);
		choose(R.id.recover_choice_local);
		pick(a, tree);
		a = scan("");
		// Popup item 1 saves the single file through the same folder picker.
		popup(a, 1);
		pick(a, tree);
		assertArrayEquals(carved, Files.readAllBytes(new File(dir, "1024.jpg").toPath()));
		assertArrayEquals(photo, Files.readAllBytes(new File(dir, "photojpg.0.jpg").toPath()));
	}

	@Test
	public void uploadsByFtp() throws Exception {
		File home = tmp.newFolder();
		FtpServer server = ftp(home);
		try {
			upload(scan(image), "p", "1 file(s) uploaded.");
			upload(scan(""), "p", "1 file(s) uploaded.");
		} finally {
			server.stop();
		}
		assertArrayEquals(carved, Files.readAllBytes(new File(home, "1024.jpg").toPath()));
		assertArrayEquals(photo, Files.readAllBytes(new File(home, "photojpg.0.jpg").toPath()));
	}

	@Test
	public void wrongFtpPasswordGivesErrorToast() throws Exception {
		FtpServer server = ftp(tmp.newFolder());
		try {
			// A wrong password makes the server reject the login with FTP code 530, which the
			// toast carries.
			upload(scan(image), "x", "Upload failed: 530");
		} finally {
			server.stop();
		}
	}

	@Test
	public void nothingSelectedGivesToastAndNoDialog() throws Exception {
		DigDeeperActivity a = scan(image);
		int shown = ShadowDialog.getShownDialogs().size();
		a.findViewById(R.id.recover_button_container).performClick();
		shadowOf(a).clickMenuItem(R.id.menu_save_as);
		assertEquals(a.getString(R.string.str_select_files_first), ShadowToast.getTextOfLatestToast());
		// No dialog was added: both the recover button and Save as stop at the toast.
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void providerRefusals() throws Exception {
		DiskDiggerContentProvider provider = Robolectric.setupContentProvider(DiskDiggerContentProvider.class);
		// A file beside the volume, its path starting with the volume's
		File volume = Environment.getExternalStorageDirectory();
		// For a volume at /sd this gives /sdX/a.jpg, a path that starts with the volume's text but
		// lies outside it.
		File outside = new File(volume, "../" + volume.getName() + "X/a.jpg");
		outside.getParentFile().mkdirs();
		Uri onDisk = uri(write(outside, photo));
		// Only the authority differs from a URI the provider itself would build.
		Uri other = Uri.parse(onDisk.toString().replace("dorvivio.diskdigger", "example"));
		assertThrows(RuntimeException.class, () -> provider.query(other, null, null, null, null));
		assertThrows(FileNotFoundException.class, () -> provider.openFile(other, "r"));
		// Refused: the on-disk file lies on no volume; the carved one has no image open
		assertThrows(FileNotFoundException.class, () -> provider.openFile(onDisk, "r"));
		assertThrows(FileNotFoundException.class, () -> provider.openFile(uri(null), "r"));
		// Served: a name with + and % on the volume
		assertNotNull(provider.openFile(uri(write(new File(volume, "a+%.jpg"), photo)), "r"));
	}

	Uri uri(String path) throws Exception {
		// Builds a file ref with type 0, the given path and size 10. A null path makes it a carved
		// file, which needs an open image.
		RecoverableFile file = new RecoverableFile(null, app.getFileTypes().get(0), 0);
		file.setPath(path);
		file.setSize(10);
		return DiskDiggerContentProvider.buildUri(app, DiskDiggerContentProvider.encodeFileRef(file));
	}

	int port;

	FtpServer ftp(File home) throws Exception {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		// Port 0 lets the system pick a free port, which is read back after start.
		listener.setPort(0);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("u");
		user.setPassword("p");
		user.setHomeDirectory(home.getPath());
		// WritePermission lets user u store uploads in the home folder.
		user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
		factory.getUserManager().save(user);
		FtpServer server = factory.createServer();
		server.start();
		port = factory.getListener("default").getPort();
		return server;
	}

	void upload(DigDeeperActivity a, String password, String toast) throws Exception {
		// Clears old toasts, so waitFor can only match this upload's result.
		ShadowToast.reset();
		shadowOf(a).clickMenuItem(R.id.menu_select_all);
		shadowOf(a).clickMenuItem(R.id.menu_save_as);
		choose(R.id.recover_choice_ftp);
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.ftp_server)).setText("127.0.0.1");
		((EditText) d.findViewById(R.id.ftp_port)).setText("" + port);
		((EditText) d.findViewById(R.id.ftp_user)).setText("u");
		((EditText) d.findViewById(R.id.ftp_password)).setText(password);
		((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// String.valueOf turns a missing toast into "null", so the check keeps waiting instead of
		// throwing.
		waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(toast));
	}

	DigDeeperActivity scan(String device) throws Exception {
		Intent intent = new Intent(app, DigDeeperActivity.class).putExtra("device", device).putExtra("mount", device);
		// Clears the flag first, so waitFor cannot pass on a previous scan's completion.
		app.setScanComplete(false);
		DigDeeperActivity a = Robolectric.buildActivity(DigDeeperActivity.class, intent).setup().get();
		// Waits until the scan is complete and the grid holds exactly the one file that each scan
		// here finds.
		waitFor(() -> app.isScanComplete() && a.getFiles().size() == 1);
		return a;
	}

	static void choose(int id) {
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
	}

	/** Picks an item of the popup menu of the grid's first file. */
	static void popup(DigDeeperActivity a, int item) {
		a.findViewById(R.id.item_file_overflow).performClick();
		// The popup opens as a new window, the last in the global list, and its ListView holds the
		// menu items.
		ArrayList<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
		ListView list = find(windows.get(windows.size() - 1));
		list.performItemClick(null, item, 0);
	}

	/**
	 * Searches depth first for the first ListView, returning null if the tree has none.
	 */
	static ListView find(View view) {
		if (view instanceof ListView) return (ListView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ListView list = find(((ViewGroup) view).getChildAt(i));
			if (list != null) return list;
		}
		return null;
	}

	void pick(DigDeeperActivity a, Uri tree) throws Exception {
		ShadowToast.reset();
		ShadowActivity s = shadowOf(a);
		// Answers the folder picker that the activity started with the tree URI, as if the user
		// had chosen it.
		s.receiveResult(s.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(tree));
		waitFor(() -> ShadowToast.showedToast("1 file(s) saved."));
	}

	/** The chooser's file read back through the content resolver; the pipe fills as it is read. */
	void assertSent(Activity a, byte[] expected) throws Exception {
		Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = app.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM))) {
			byte[] buffer = new byte[4096];
			// Tries up to 500 reads. A read that yields nothing waits 20 ms for the writing side
			// of the pipe.
			for (int i = 0; i < 500 && out.size() < expected.length; i++) {
				int count = in.read(buffer);
				if (count > 0) out.write(buffer, 0, count);
				else Thread.sleep(20);
			}
		}
		assertArrayEquals(expected, out.toByteArray());
	}

	/**
	 * Polls up to 1000 rounds of 20 ms, about 20 seconds, running main-thread work each round. The
	 * final assert fails the test if the condition never held.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(condition.getAsBoolean());
	}

	static String write(File file, byte[] data) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
		return file.getPath();
	}

	/**
	 * A bitmap of width by 4 pixels, compressed at quality 90, so different widths give different
	 * bytes.
	 */
	static byte[] jpeg(int width) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(width, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}
}
