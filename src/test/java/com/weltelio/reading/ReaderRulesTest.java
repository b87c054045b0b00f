/*
 * Checks two rules of Util. First, each bundled translation file of b1000 starts with an encoded,
 * encrypted header that lists the chapter's block ids. Second, unpack writes zip entries only
 * inside its target folder and throws IOException for entries that would land elsewhere.
 */
package com.weltelio.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReaderRulesTest {

	@Test
	public void translationHeadersDecryptToTheirBlockIds() throws Exception {
		for (String name : new String[] { "ch01_zh-CN.html", "ch01_zh-TW.html" }) {
			InputStream in = RuntimeEnvironment.getApplication().getAssets().open("b1000/" + name);
			String text = new String(in.readAllBytes(), "UTF-8");
			in.close();
			// The header is everything before the first "<p". It is decoded, then decrypted with
			// the chapter name and the ASCII key, and must yield "0,1,2,3".
			byte[] ids = Util.decrypt(Util.decode(text.substring(0, text.indexOf("<p"))), "ch01",
					"PB1000A1".getBytes("ASCII"));
			assertEquals(name, "0,1,2,3", new String(ids, "ASCII"));
		}
	}

	/**
	 * Writes a one-entry zip holding the 4 bytes "text", replacing book.zip in dir on each call.
	 */
	private static File zip(File dir, String entry) throws IOException {
		File file = new File(dir, "book.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
		out.putNextEntry(new ZipEntry(entry));
		out.write("text".getBytes());
		out.close();
		return file;
	}

	@Test
	public void unpackWritesEntriesInsideItsFolderOnly() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		File book = new File(dir, "b2000");
		Util.getInstance().unpack(zip(dir, "OPS/ch01.html"), book);
		assertEquals(4, new File(book, "OPS/ch01.html").length());

		// Both entries escape through "..". b2000x shares the target folder's name as a prefix yet
		// lies outside it.
		for (String entry : new String[] { "../outside.txt", "../b2000x/outside.txt" }) {
			try {
				Util.getInstance().unpack(zip(dir, entry), book);
				fail(entry);
			} catch (IOException expected) {
			}
			// The path is resolved against book, so no file may remain where the entry would have
			// gone.
			assertFalse(entry, new File(book, entry).exists());
		}
	}
}
