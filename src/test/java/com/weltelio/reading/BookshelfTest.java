/*
 * Checks the bookshelf screen by driving the app through AppDriver under Robolectric. The tests
 * cover the order of books by last reading, the cover outline, which books long-press deletion
 * removes along with their bookmarks, the timed double back press that logs out, and the update
 * message MainActivity.MyHandler turns into a dialog.
 */
package com.weltelio.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BookshelfTest {

	private static ViewGroup books(MainActivity shelf) {
		return (ViewGroup) shelf.findViewById(R.id.LinearLayoutBooks);
	}

	/**
	 * Joins the tags of the first row's covers with spaces, e.g. "b0999 b1000", so the order can
	 * be compared as one string.
	 */
	private static String firstRow(MainActivity shelf) {
		ViewGroup row = (ViewGroup) books(shelf).getChildAt(0);
		String tags = "";
		for (int i = 0; i < row.getChildCount(); i++)
			tags += row.getChildAt(i).getTag() + " ";
		return tags.trim();
	}

	/**
	 * Long press opens the book's context menu; menu item 0 is then passed to
	 * onContextItemSelected as the delete choice.
	 */
	private static void delete(MainActivity shelf, String code) {
		assertTrue(books(shelf).findViewWithTag(code).performLongClick());
		shelf.onContextItemSelected(new RoboMenuItem(0));
	}

	@Test
	public void shelfShowsBuiltInBooksMostRecentlyReadFirst() throws Exception {
		MainActivity shelf = AppDriver.bookshelf();
		assertEquals("b0999 b1000", firstRow(shelf));
		// The cover's blurred outline makes it wider than the scaled cover and its 5-pixel shadow.
		ImageView cover = (ImageView) books(shelf).findViewWithTag("b1000");
		assertTrue(((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth()
				> Util.getInstance().widthPixels * 66 / 320 + 5);

		ChapterActivity chapter = AppDriver.openBook(shelf, "b1000");
		chapter.onBackPressed();
		// The shelf sees the chapter's result only through returnResult, and it reorders the books
		// on that result.
		AppDriver.returnResult(chapter, shelf);

		assertEquals("b1000 b0999", firstRow(shelf));
	}

	@Test
	public void longPressDeletesDownloadedBookAndItsBookmarksButNotBuiltIn() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		File book = AppDriver.downloadedBook("b2000");
		SharedPreferences marks = app.getSharedPreferences("BOOKMARK_PREFS", 0);
		// Bookmarks are '@'-separated records whose first '|' field is the book code; deleting
		// b2000 must leave only the b1000 record.
		marks.edit().putString("BookMarks", "b2000|ch01.html|0|1|A@b1000|ch01.html|2|3|B").commit();
		MainActivity shelf = AppDriver.bookshelf();
		assertEquals("b0999 b1000 b2000", firstRow(shelf));

		delete(shelf, "b1000");
		// b1000 is built in, so deletion is refused with a toast and the book stays.
		assertEquals(shelf.getString(R.string.b1000cannotdelete), ShadowToast.getTextOfLatestToast());
		delete(shelf, "b2000");

		assertFalse(book.exists());
		assertEquals("b0999 b1000", firstRow(shelf));
		assertEquals("b1000|ch01.html|2|3|B", marks.getString("BookMarks", null));
	}

	@Test
	public void backShowsHintAndASecondBackWithinTwoSecondsLogsOut() throws Exception {
		MainActivity shelf = AppDriver.bookshelf();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		assertTrue(shelf.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		final long first = System.currentTimeMillis();
		// Waiting two seconds puts the next press outside the window, so it counts as a new first
		// press and shows the hint again: two toasts, screen still open.
		AppDriver.waitUntil(() -> System.currentTimeMillis() - first >= 2000);
		shelf.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(shelf.getString(R.string.PressAgainMsg), ShadowToast.getTextOfLatestToast());
		assertFalse(shelf.isFinishing());
		assertEquals(2, ShadowToast.shownToastCount());

		// A press soon after the hint ends the session and finishes the shelf.
		shelf.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertFalse(Util.getInstance().isSessionValid());
		assertTrue(shelf.isFinishing());
	}

	@Test
	public void updateMessageShowsDialogWhoseOkOpensTheUrl() throws Exception {
		MainActivity shelf = AppDriver.bookshelf();
		Message message = Message.obtain(new MainActivity.MyHandler(shelf), 0);
		Bundle data = new Bundle();
		// notifyText is "url|message"; the "_n" in the message becomes a line break in the dialog.
		data.putString("notifyText", "http://weltelio.com/app|New version_nready");
		message.setData(data);
		message.sendToTarget();
		StartApp.idle();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("New version\nready", shadowOf(dialog).getMessage().toString());
		// The positive button opens the URL part with an ACTION_VIEW intent.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StartApp.idle();
		Intent view = shadowOf(shelf).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://weltelio.com/app", view.getDataString());
	}
}
