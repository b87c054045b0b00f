/*
 * Covers the online books screen opened by the shelf's btnNetbooks. It lists the server's books
 * with titles and covers and downloads a book into the app's files folder. Its result makes the
 * shelf show the new book. A stopped server and the offline case each give their own toast.
 */
package com.weltelio.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NetbooksTest extends ServerStandInTest {

	private static NetbooksActivity netbooks(MainActivity shelf) throws Exception {
		shelf.findViewById(R.id.btnNetbooks).performClick();
		return (NetbooksActivity) AppDriver.next(shelf);
	}

	@Test
	public void downloadAddsTheBookToTheShelf() throws Exception {
		MainActivity shelf = AppDriver.bookshelf();
		NetbooksActivity net = netbooks(shelf);
		ViewGroup list = (ViewGroup) net.findViewById(R.id.layoutMain);
		// Rows are added asynchronously. The test waits for the first one and then requires
		// exactly one.
		AppDriver.waitUntil(() -> list.getChildCount() > 0);
		assertEquals(1, list.getChildCount());
		View row = list.getChildAt(0);
		assertEquals("The Lighthouse", ((TextView) row.findViewById(R.id.entext)).getText().toString());
		assertEquals("灯塔", ((TextView) row.findViewById(R.id.cntext)).getText().toString());
		// The cover must be loaded as a real bitmap, not left empty.
		assertNotNull(((BitmapDrawable) ((ImageView) row.findViewById(R.id.bookthu)).getDrawable()).getBitmap());

		row.findViewById(R.id.btndownload).performClick();
		AppDriver.waitForToast(net, R.string.addedtobookshelf);
		// The download lands in WelteLio/Reading/b1001, with its toc.ncx and a translated chapter.
		File book = new File(net.getFilesDir(), "WelteLio/Reading/b1001");
		assertTrue(new File(book, "toc.ncx").isFile());
		assertTrue(new File(book, "ch01_zh-CN.html").isFile());
		// A second download of the same book is refused with alreadyexistinfo.
		row.findViewById(R.id.btndownload).performClick();
		assertEquals(net.getString(R.string.alreadyexistinfo), ShadowToast.getTextOfLatestToast());

		View books = shelf.findViewById(R.id.LinearLayoutBooks);
		// The shelf is not redrawn until the "NetBooks" result is returned. Only after
		// returnResult does a view tagged b1001 exist.
		assertNull(books.findViewWithTag("b1001"));
		net.findViewById(R.id.btnBack).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(net).getResultCode());
		assertEquals("NetBooks", shadowOf(net).getResultIntent().getStringExtra("ReturnFrom"));
		AppDriver.returnResult(net, shelf);
		assertNotNull(books.findViewWithTag("b1001"));
	}

	@Test
	public void noNetworkAndAFailedFetchAreToasted() throws Exception {
		MainActivity shelf = AppDriver.bookshelf();
		server.stop();
		try {
			netbooks(shelf);
			// A fetch that fails against the stopped server must still end in the getnetdatafailed
			// toast.
			AppDriver.waitForToast(shelf, R.string.getnetdatafailed);
		} finally {
			server.start();
		}
		AppDriver.goOffline(shelf);
		// Clears the earlier toast so that it can't satisfy the offline check.
		ShadowToast.reset();
		netbooks(shelf);
		assertEquals(shelf.getString(R.string.networkissue), ShadowToast.getTextOfLatestToast());
	}
}
