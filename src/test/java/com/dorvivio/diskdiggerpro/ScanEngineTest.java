/*
 * Scans synthetic disk images with every file type enabled and compares what the engine finds with
 * what was written. Disk places each file at a 512-byte sector boundary and records an expected
 * line title[ date]@offset+size. scan() formats the found files the same way, so both sides
 * compare as one string. The static builders assemble minimal files from byte strings, ByteBuffers
 * and TIFF directories. The tests cover sizes and Exif dates, cut files that are kept in part and
 * counted as fragmented, and an image whose reads fail.
 */
package com.dorvivio.diskdiggerpro;

import com.dorvivio.diskdiggerpro.scan.FileType;
import com.dorvivio.diskdiggerpro.scan.ScanStats;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ScanEngineTest {
	/**
	 * Written into Exif blocks and expected back in the titles, in the same pattern scan() formats
	 * dates with.
	 */
	static final String DATE = "2019:05:06 07:08:09";

	/** A disk image: files at sector boundaries among zeros, and the found files it should give. */
	static class Disk {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final StringBuilder want = new StringBuilder();

		Disk put(String title, byte[] file) {
			return put(title, file.length, file);
		}

		Disk put(String title, int size, byte[] file) {
			while (out.size() % 512 != 0) out.write(0);
			if (title != null) want.append(title).append('@').append(out.size()).append('+').append(size).append('\n');
			out.write(file, 0, file.length);
			return this;
		}

		String file() throws IOException {
			File file = File.createTempFile("disk", ".img");
			file.deleteOnExit();
			Files.write(file.toPath(), out.toByteArray());
			return file.getPath();
		}
	}

	static byte[] s(String text) {
		// ISO-8859-1 maps each char from 0 to 255 to one byte of the same value, so octal escapes
		// become exact bytes.
		return text.getBytes(StandardCharsets.ISO_8859_1);
	}

	static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) out.write(part, 0, part.length);
		return out.toByteArray();
	}

	static ByteBuffer at(ByteBuffer b, int pos, String text) {
		b.position(pos);
		return b.put(s(text));
	}

	/** An IFD at pos of entries {tag, type, count, value}. */
	static ByteBuffer ifd(ByteBuffer b, int pos, int[]... entries) {
		// Writes the count, then 12 bytes per entry in the buffer's byte order. No next-directory
		// offset is written, so those 4 bytes stay zero from allocation.
		b.position(pos);
		b.putShort((short) entries.length);
		for (int[] e : entries) b.putShort((short) e[0]).putShort((short) e[1]).putInt(e[2]).putInt(e[3]);
		return b;
	}

	static ByteBuffer tiff(int size, String at8, int[]... entries) {
		// The little-endian header points its first directory at 16, and at8 goes at byte 8. In
		// photo() the two-entry directory takes 2 + 2 × 12 = 26 bytes, ending at 42.
		return ifd(at(ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN), 0, "II*\0\20\0\0\0" + at8), 16, entries);
	}

	static byte[] jpeg(int width, byte[] app) {
		// The width is written big-endian as width >> 8 then width & 255, so 600 gives 2 and 88.
		// 120 zero bytes of scan data come before the closing marker.
		return cat(s("\377\330"), app, s("\377\300\0\13\10\0\1" + (char) (width >> 8) + (char) (width & 255)
				+ "\1\1\21\0\377\332\0\10\1\1\0\0\77\0"), new byte[120], s("\377\331"));
	}

	/** A photo whose Exif holds DateTime (2000) and, in its EXIF IFD, DateTimeOriginal. */
	static byte[] photo() {
		// After the 4-byte slot at 42, the second directory starts at 46 and its slot ends at 64.
		// DATE fills 64 to 84 and the 2000 date fills 84 to 104. The expected title carries DATE,
		// so the inner date must win.
		ByteBuffer t = tiff(104, "", new int[] {0x132, 2, 20, 84}, new int[] {0x8769, 4, 1, 46});
		at(ifd(t, 46, new int[] {0x9003, 2, 20, 64}), 64, DATE);
		// The segment length covers its own 2 bytes, the 6-byte Exif marker and the 104-byte
		// block.
		return jpeg(600, cat(s("\377\341\0\160Exif\0\0"), at(t, 84, "2000:01:01 00:00:00").array()));
	}

	static byte[] png() {
		// The signature is 8 bytes and each chunk is 12 + data bytes, so the parts are 25, 22 and
		// 12 bytes, 67 in all, with zero checksums.
		return cat(s("\211PNG\r\n\32\n"), chunk("IHDR", 13), chunk("IDAT", 10), chunk("IEND", 0));
	}

	static byte[] chunk(String type, int size) {
		return ByteBuffer.allocate(12 + size).putInt(size).put(s(type)).array();
	}

	static byte[] gif() {
		return s("GIF89a\1\0\1\0\0\0\0,\0\0\0\0\1\0\1\0\0\2\2\0\0\0;");
	}

	static byte[] zip() {
		ByteBuffer b = at(ByteBuffer.allocate(140).order(ByteOrder.LITTLE_ENDIAN), 0, "PK\3\4");
		// The local header declares 40 data bytes and a 1-byte name, so the entry ends at 30 + 1 +
		// 40 = 71, where the central record starts. That record ends at 71 + 46 + 1 = 118, where
		// the 22-byte end record fills up to 140.
		b.putInt(18, 40).putShort(26, (short) 1);
		at(b, 71, "PK\1\2").putShort(99, (short) 1);
		return at(b, 118, "PK\5\6").array();
	}

	static byte[] sqlite(int pages, int size) {
		// Page size 512 goes at offset 16 and the page count at 28, so the header claims pages ×
		// 512 bytes whatever size is.
		return at(ByteBuffer.allocate(size), 0, "SQLite format 3\0").putShort((short) 512).putInt(28, pages).array();
	}

	static byte[] ogg(int flag, int size) {
		// Puts flag at byte 5 and one segment of length size at bytes 26 and 27, so a page is 28 +
		// size bytes. In Ogg, 2 and 4 mark the first and last page.
		return at(ByteBuffer.allocate(28 + size), 0, "OggS\0" + (char) flag).put(26, (byte) 1).put(27, (byte) size).array();
	}

	static String scan(Disk disk) throws Exception {
		DiskDiggerApplication app = DiskDiggerApplication.getInstance();
		for (FileType type : app.getFileTypes()) type.setEnabled(true);
		app.startScan(disk.file(), "disk");
		for (int i = 0; i < 500 && !app.isScanComplete(); i++) Thread.sleep(20);
		StringBuilder found = new StringBuilder();
		for (RecoverableFile rf : app.getFoundFiles()) {
			// A date of zero or less is left out, matching expected titles that carry no date.
			String date = rf.getDate() > 0 ? " " + new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(new Date(rf.getDate())) : "";
			found.append(rf.getFileType().getTitle()).append(date).append('@').append(rf.getOffset()).append('+').append(rf.getSize()).append('\n');
		}
		return found.toString();
	}

	@Test
	public void findsAndMeasuresEveryType() throws Exception {
		byte[] text = new byte[600];
		Arrays.fill(text, (byte) 'x');
		ByteBuffer doc = at(ByteBuffer.allocate(2048).order(ByteOrder.LITTLE_ENDIAN), 0, "\320\317\21\340\241\261\32\341");
		doc.putShort(0x1E, (short) 9).putInt(0x2C, 1).putInt(0x4C, 0);
		// The table in the sector after the 512-byte header sets its first three entries (at 512,
		// 516 and 520) to -2 and the rest to -1. The expected size is the full 2048 bytes.
		for (int i = 512; i < 1024; i += 4) doc.putInt(i, i < 524 ? -2 : -1);
		byte[] frame = cat(s("\377\373\20\0"), new byte[100]);
		// The expected sizes follow from the data. CR2's strip at 1000 of 100 bytes ends at 1100,
		// and DNG's strip at 1024 of 50 ends at 1074. The WAV's 52 plus 8 header bytes give 60,
		// and the MP3 includes its 128-byte TAG trailer. The PDF runs to its last %%EOF and the
		// HTML to its upper-case end tag. The final null entry only pads the image to a sector
		// boundary.
		Disk disk = new Disk().put("JPG photos " + DATE, photo())
				.put("PNG", png())
				.put("JPG thumbnails", jpeg(100, new byte[0]))
				.put("GIF", gif())
				.put("CR2 " + DATE, at(tiff(1100, "CR\2\0", new int[] {0x132, 2, 20, 100}, new int[] {0x111, 4, 1, 1000},
						new int[] {0x117, 4, 1, 100}), 100, DATE).array())
				.put("DNG", ifd(tiff(1074, "", new int[] {0xC612, 1, 4, 0x401}, new int[] {0x14A, 4, 1, 64}), 64,
						new int[] {0x111, 4, 1, 1024}, new int[] {0x117, 3, 1, 50}).array())
				.put("WAV", ByteBuffer.allocate(60).order(ByteOrder.LITTLE_ENDIAN).put(s("RIFF")).putInt(52).put(s("WAVE")).array())
				.put("AMR", cat(s("#!AMR\n<"), new byte[31], s("<"), new byte[31]))
				.put("MP3", cat(s("ID3\3\0\0\0\0\0\12"), new byte[10], frame, frame, s("TAG"), new byte[125]))
				.put("OGG", cat(ogg(2, 30), ogg(4, 10)))
				.put("DOC", doc.array())
				.put("ZIP", zip())
				.put("PDF", s("%PDF-1.4\n1 0 obj<<>>endobj\ntrailer<<>>\n%%EOF\n2 0 obj<<>>endobj\n%%EOF"))
				.put("SQLite", sqlite(2, 1024))
				.put("TXT", text)
				.put("HTML", s("<!DOCTYPE html><html><body>hi</body></HTML>"))
				.put("SVG", s("<?xml version=\"1.0\"?>\n<svg></svg>"))
				.put(null, new byte[0]);
		assertEquals(disk.want.toString(), scan(disk));
	}

	/** Broken off: a JPEG before its EOI, a ZIP without its end record, an SQLite header past the image. */
	@Test
	public void keepsTheWholePartsOfBrokenFiles() throws Exception {
		byte[] photo = photo();
		// The cut photo is 259 bytes and the thumbnail starts at 512, which is the size expected
		// for the photo. The ZIP stops at 118, before its end record. The SQLite header claims 4 ×
		// 512 = 2048 bytes, but the image ends after 1100, and the expected 1024 is two whole
		// pages.
		Disk disk = new Disk().put("JPG photos " + DATE, 512, Arrays.copyOf(photo, photo.length - 2))
				.put("JPG thumbnails", jpeg(100, new byte[0]))
				.put("ZIP", 118, Arrays.copyOf(zip(), 118))
				.put("SQLite", 1024, sqlite(4, 1100));
		assertEquals(disk.want.toString(), scan(disk));
		assertEquals(3, ScanStats.getFragmentedCount());
	}

	/** An image that can no longer be read: every sector fails, and the scan still reaches the end. */
	@Test
	public void passesSectorsThatFail() throws Exception {
		DiskDiggerApplication app = DiskDiggerApplication.getInstance();
		for (FileType type : app.getFileTypes()) type.setEnabled(true);
		String image = new Disk().put(null, gif()).put(null, new byte[1024]).file();
		// The scan waits to add the GIF of sector 0 until the image is closed.
		synchronized (app.getFoundFiles()) {
			app.startScan(image, "disk");
			app.getDiskImage().close();
		}
		for (int i = 0; i < 250 && !app.isScanComplete(); i++) Thread.sleep(20);
		app.stopScan();
		assertTrue(app.isScanComplete());
	}
}
