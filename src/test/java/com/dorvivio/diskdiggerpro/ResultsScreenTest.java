/*
 * Robolectric tests of the results screen of DigDeeperActivity, run on real files written to
 * external storage. scan() writes 34 files before each test: a JPEG with a fixed time, 30 small
 * JPEGs, a wide JPEG, a 12-byte HEIC header, and a cache file holding a JPEG after 100 zero bytes.
 * It then opens the activity and waits until the scan lists all 34. Tests drive the grid, tile
 * menus, toolbar menu, options dialog and tips through helpers that idle the main looper, so
 * posted UI work runs before each assertion.
 */
package com.dorvivio.diskdiggerpro;

import android.app.*;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.v7.widget.*;
import android.support.v7.widget.Toolbar;
import android.view.*;
import android.widget.*;

import com.dorvivio.diskdiggerpro.disk.*;
import com.dorvivio.diskdiggerpro.prefs.Prefs;
import com.dorvivio.diskdiggerpro.views.ThumbnailView;
import com.recover.formattedsdcardgk.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import java.io.*;
import java.util.*;
import java.util.concurrent.Callable;

import static android.view.MotionEvent.*;
import static android.view.View.*;
import static java.util.concurrent.TimeUnit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.*;

@RunWith(RobolectricTestRunner.class)
public class ResultsScreenTest {
	DiskDiggerApplication app = DiskDiggerApplication.getInstance();
	ActivityController<DigDeeperActivity> c;
	DigDeeperActivity a;
	RecyclerView grid;
	File dir = Environment.getExternalStorageDirectory();

	/**
	 * Builds a real JPEG of w by h pixels, coloring each pixel from its coordinates so the picture
	 * is not uniform.
	 */
	static byte[] jpeg(int w, int h) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) b.setPixel(x, y, x * y * 7919);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 90, o);
		return o.toByteArray();
	}

	/**
	 * Concatenates parts into dir/name and creates any missing folders. The timestamp is set only
	 * after the stream is closed, because writing the bytes would overwrite an earlier time.
	 */
	void write(String name, long time, byte[]... parts) throws Exception {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		try (FileOutputStream o = new FileOutputStream(f)) {
			for (byte[] p : parts) o.write(p);
		}
		f.setLastModified(time);
	}

	/**
	 * Polls up to 500 times, 20 ms apart (about 10 s), idling the main looper each round so
	 * callbacks from background work reach the UI. done is checked once more for the assertion, so
	 * the test fails if the condition never held.
	 */
	static void await(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 500 && !done.call(); i++) {
			Thread.sleep(20);
			idleMainLooper();
		}
		assertTrue(done.call());
	}

	@Before
	public void scan() throws Exception {
		// With this off, Robolectric's BitmapFactory gives null for bytes that are not a real
		// image, instead of a placeholder bitmap.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		byte[] j = jpeg(40, 30);
		long now = System.currentTimeMillis();
		write("a.jpg", 1580000000000L, j);
		// Each file is 1 ms older than the one before. Together with a.jpg, b.jpg, c.heic and the
		// cache file they make the 34 files the setup waits for.
		for (int i = 0; i < 30; i++) write("s" + i + ".jpg", now - 9000 - i, j);
		write("b.jpg", now, jpeg(1400, 30));
		// 4 zero bytes plus 8 characters make the 12 bytes that gridOfThumbnailsOrExtensions
		// expects to see labelled 12 B.
		write("c.heic", now, "\0\0\0\0ftypheic".getBytes());
		// The 100 leading zero bytes are why preview expects this JPEG at offset 100.
		write("DCIM/.thumbnails/cache", now, new byte[100], j);
		StorageRefresher.refresh(app);
		app.minSizeEnabled = false;
		shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		c = Robolectric.buildActivity(DigDeeperActivity.class,
				new Intent().putExtra("device", "").putExtra("mount", "")).setup();
		a = c.get();
		grid = a.findViewById(R.id.file_list_view);
		// Passes only when the scan has finished and all 34 files are listed.
		await(() -> app.isScanComplete() && a.getFiles().size() == 34);
	}

	@After
	public void destroy() {
		// Snapshot of the threads alive before teardown. Removing those still alive afterwards
		// leaves the threads that ended during teardown, and one of them must be a
		// ThumbnailWorker.
		Set<Thread> gone = Thread.getAllStackTraces().keySet();
		c.pause().stop().destroy();
		gone.removeIf(Thread::isAlive);
		assertTrue(gone.stream().anyMatch(t -> t instanceof ThumbnailWorker));
	}

	ThumbnailView tile(String name) {
		// Lets 100 ms of looper time pass so the grid lays out, then returns the first child whose
		// path ends with name. With no match, getChildAt runs past the last child and returns
		// null, so getFile() throws a NullPointerException.
		idleMainLooper(100, MILLISECONDS);
		for (int i = 0; ; i++) {
			ThumbnailView t = (ThumbnailView) grid.getChildAt(i);
			if (t.getFile().getPath().endsWith(name)) return t;
		}
	}

	static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	int shown(int id) {
		// A full second of looper time lets tasks posted with a delay of up to a second run before
		// the read.
		idleMainLooper(1, SECONDS);
		return a.findViewById(id).getVisibility();
	}

	void yes() {
		ok(ShadowDialog.getLatestDialog());
	}

	static void ok(Dialog d) {
		d.findViewById(android.R.id.button1).performClick();
		idleMainLooper();
	}

	@Test
	public void gridOfThumbnailsOrExtensions() throws Exception {
		ThumbnailView t = tile("b.jpg");
		ImageView image = t.findViewById(R.id.item_file_thumbnail);
		await(() -> image.getDrawable() != null);
		assertEquals(GONE, t.findViewById(R.id.item_file_extension).getVisibility());
		// The thumbnail is expected at a sixteenth of the original width: 1400 / 16 = 87 in
		// integer division.
		assertEquals(1400 / 16, image.getDrawable().getIntrinsicWidth());
		t = tile("heic");
		assertEquals("12 B", text(t.findViewById(R.id.item_file_size)));
		assertEquals("HEIC", text(t.findViewById(R.id.item_file_extension)));
		assertEquals(VISIBLE, t.findViewById(R.id.item_file_extension).getVisibility());
		assertNull(((ImageView) t.findViewById(R.id.item_file_thumbnail)).getDrawable());
	}

	@Test
	public void tapAndMenuSelect() {
		ThumbnailView t = tile("b.jpg");
		t.performClick();
		assertTrue(t.getFile().isSelected());
		assertEquals(VISIBLE, t.findViewById(R.id.item_file_check).getVisibility());
		t.performClick();
		assertFalse(t.getFile().isSelected());
		shadowOf(a).clickMenuItem(R.id.menu_select_all);
		assertEquals(34, a.getSelectedCount());
		shadowOf(a).clickMenuItem(R.id.menu_unselect_all);
		assertEquals(0, a.getSelectedCount());
	}

	ListView popup(String name) {
		tile(name).findViewById(R.id.item_file_overflow).performClick();
		return (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
	}

	@Test
	public void preview() throws Exception {
		tile("b.jpg").performLongClick();
		View info = a.findViewById(R.id.info_text);
		assertEquals(VISIBLE, a.findViewById(R.id.preview_progress_bar).getVisibility());
		await(() -> info.getVisibility() == VISIBLE);
		assertEquals(VISIBLE, shown(R.id.preview_fragment_container));
		assertEquals(INVISIBLE, shown(R.id.preview_progress_bar));
		assertNotNull(((ImageView) a.findViewById(R.id.preview_image)).getDrawable());
		// 350 x 7 is 1400 x 30 divided by 4 in integers, with 7.5 rounded down.
		assertTrue(text(info).endsWith("350 x 7"));
		a.findViewById(R.id.menu_close_preview).performClick();
		assertEquals(GONE, shown(R.id.preview_fragment_container));
		// The third entry of the cache file's menu previews the JPEG that follows its 100 zero
		// bytes.
		popup("cache").performItemClick(null, 2, 0);
		await(() -> text(info).contains("at offset 100"));
		assertEquals(VISIBLE, shown(R.id.preview_fragment_container));
		// The first back press only closes the preview. The second asks for confirmation, which
		// yes() accepts.
		a.onBackPressed();
		assertEquals(GONE, shown(R.id.preview_fragment_container));
		a.onBackPressed();
		yes();
		assertTrue(a.isFinishing());
	}

	@Test
	public void itemMenuDeletes() throws Exception {
		// The cache file, which protectedFiles shows is protected, offers three items and c.heic
		// offers four. Item index 3 deletes after confirmation.
		assertEquals(3, popup("cache").getCount());
		ListView l = popup("c.heic");
		assertEquals(4, l.getCount());
		List<String> status = new ArrayList<>();
		app.addListener(new ScanListener() {
			public void onStatus(String s) {
				status.add(s);
			}
		});
		l.performItemClick(null, 3, 0);
		yes();
		// The list drops from 34 to 33 at once, but the disk delete and its two status messages
		// come later, hence the await.
		assertEquals(33, a.getFiles().size());
		await(() -> status.size() == 2);
		assertEquals(Arrays.asList("Deleting " + dir + "/c.heic", "Finished deleting file(s)."), status);
		assertEquals(status.get(1), text(a.findViewById(R.id.txtScanProgress)));
		assertFalse(new File(dir, "c.heic").exists());
	}

	@Test
	public void protectedFiles() throws Exception {
		// Rewrites s0.jpg as 9 bytes with time 0. After that, exactly the cache file and s0.jpg
		// must count as protected among the listed records.
		write("s0.jpg", 0, new byte[9]);
		for (RecoverableFile f : a.getFiles())
			assertEquals(f.getPath().matches(".*(cache|s0.jpg)"), DiskUtils.isProtected(f));
		// A second scan, run directly on the app object over b.jpg itself; the first file it finds
		// must be protected too.
		app.startScan(dir + "/b.jpg", "b");
		await(() -> app.isScanComplete());
		assertTrue(DiskUtils.isProtected(app.getFoundFiles().get(0)));
	}

	boolean canDelete() {
		// Rebuilding the menu and idling makes the delete item's visibility follow the current
		// selection.
		a.supportInvalidateOptionsMenu();
		idleMainLooper();
		return ((Toolbar) a.findViewById(R.id.main_toolbar)).getMenu().findItem(R.id.menu_delete_selected).isVisible();
	}

	@Test
	public void deleteSelected() throws Exception {
		assertFalse(canDelete());
		tile("cache").performClick();
		tile("s0.jpg").performClick();
		// Any selection that includes the cache file hides delete, and so does an empty one.
		assertFalse(canDelete());
		tile("cache").performClick();
		assertTrue(canDelete());
		// Select all gives 34. Dropping cache leaves 33, which still hides delete. Dropping s0.jpg
		// as well leaves 32, which shows it.
		shadowOf(a).clickMenuItem(R.id.menu_select_all);
		tile("cache").performClick();
		assertFalse(canDelete()); // 33
		tile("s0.jpg").performClick();
		assertTrue(canDelete());
		shadowOf(a).clickMenuItem(R.id.menu_delete_selected);
		yes();
		// Deleting the 32 leaves cache and s0.jpg in the list. The disk deletes finish later, so
		// the check on a.jpg polls.
		assertEquals(2, a.getFiles().size());
		await(() -> !new File(dir, "a.jpg").exists());
	}

	@Test
	public void sortBySize() {
		shadowOf(a).clickMenuItem(R.id.menu_sort_size);
		List<RecoverableFile> files = a.getFiles();
		// Every path ends with the empty string, so tile("") is the first child, which must hold
		// the largest file after sorting.
		assertSame(files.get(0), tile("").getFile());
		// Equal neighbors pass the check, which matters because a.jpg and the 30 small files hold
		// identical bytes.
		for (int i = 1; i < 34; i++) assertTrue(files.get(i - 1).getSize() >= files.get(i).getSize());
	}

	Dialog options() {
		shadowOf(a).clickMenuItem(R.id.menu_settings);
		return ShadowDialog.getLatestDialog();
	}

	static void check(Dialog d, int... ids) {
		for (int id : ids) ((CompoundButton) d.findViewById(id)).setChecked(true);
	}

	static boolean checked(Dialog d, int id) {
		return ((CompoundButton) d.findViewById(id)).isChecked();
	}

	/**
	 * Types the least size, ticks its checkbox and the given thumbnail radio button, then
	 * confirms.
	 */
	static void least(Dialog d, String size, int thumbs) {
		((TextView) d.findViewById(R.id.txtMinFileSize)).setText(size);
		check(d, R.id.chkMinFileSize, thumbs);
		ok(d);
	}

	int columns() {
		return ((GridLayoutManager) grid.getLayoutManager()).getSpanCount();
	}

	@Test
	public void optionsLeastSizeAndThumbnails() {
		Dialog d = options();
		assertTrue(checked(d, R.id.radio_thumb_large));
		// Small thumbnails give 3 columns. With a least size of 2000 only one of the 34 files
		// remains, so 33 are reported as filtered.
		least(d, "2000", R.id.radio_thumb_small);
		assertEquals(3, columns());
		assertEquals(1, a.getFiles().size());
		assertEquals("1 files found (33 filtered)", text(a.findViewById(R.id.txtFilesFound)));
		d = options();
		assertTrue(checked(d, R.id.radio_thumb_small));
		// The checkbox is ticked again but the size is empty, and all 34 files are expected back;
		// medium thumbnails give 2 columns.
		least(d, "", R.id.radio_thumb_medium);
		assertEquals(2, columns());
		assertEquals(34, a.getFiles().size());
		assertTrue(checked(options(), R.id.radio_thumb_medium));
	}

	static void pick(Dialog d, int button, int year) {
		d.findViewById(button).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Month 0 is January, so each bound is the first day of the year. Calling onClick with
		// BUTTON_POSITIVE acts as pressing the picker's OK button.
		picker.updateDate(year, 0, 1);
		picker.onClick(picker, Dialog.BUTTON_POSITIVE);
	}

	@Test
	public void optionsDateRange() {
		Dialog d = options();
		check(d, R.id.min_date_checkbox, R.id.max_date_checkbox);
		pick(d, R.id.min_date_button, 2019);
		pick(d, R.id.max_date_button, 2021);
		ok(d);
		// Only a.jpg passes, because its fixed time lies between the bounds; every other file was
		// stamped from the current clock.
		assertEquals(1, a.getFiles().size());
		assertEquals(1580000000000L, a.getFiles().get(0).getDate());
	}

	com.a.a.c tip() {
		// The tip overlay is expected as the last child of the decor view: a FrameLayout whose
		// first child is the tip. Any other top view means no tip is showing.
		ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
		View top = decor.getChildAt(decor.getChildCount() - 1);
		return top instanceof FrameLayout ? (com.a.a.c) ((FrameLayout) top).getChildAt(0) : null;
	}

	@Test
	public void tips() {
		ViewGroup root = a.findViewById(R.id.root_container_view);
		// No tip appears by 4 s. The next second brings the one titled Tips, and showing it turns
		// the tooltips preference off.
		idleMainLooper(4, SECONDS);
		assertNull(tip());
		idleMainLooper(1, SECONDS);
		assertEquals("Tips", tip().getTitle().toString());
		assertFalse(Prefs.isTooltipsEnabled());
		// no pause step: scan done
		for (String title : new String[] {"Recover", "Options", "More", "This file", "Recover"}) {
			((View) tip().getParent()).dispatchTouchEvent(MotionEvent.obtain(0, 0, ACTION_DOWN, 0, 0, 0));
			// A touch-down on the overlay closes the tip and leaves root with its two usual
			// children.
			assertNull(tip());
			assertEquals(2, root.getChildCount());
			a.findViewById(R.id.help_button).performClick();
			// Each press of help shows the next title in order, wrapping back to Recover after
			// This file.
			assertEquals(title, tip().getTitle().toString());
			// anchor till dismissed
			assertEquals(title.equals("This file") ? 3 : 2, root.getChildCount());
		}
	}

	@Test
	@Config(qualifiers = "fr")
	public void noHelpTipOutsideEnglish() {
		// In English the first tip is up by 5 s (see tips). Under the French locale none appears
		// and the preference stays on.
		idleMainLooper(5, SECONDS);
		assertNull(tip());
		assertTrue(Prefs.isTooltipsEnabled());
	}
}
