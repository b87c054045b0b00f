/*
 * Drives the chapter screen of book b1000, opened fresh before each test, through its top-strip
 * menu into the contents and bookmarks, vocabulary and settings screens. Each flow taps an item in
 * a grid menu dialog, takes the screen started from the chapter, and checks the result Intent that
 * screen sets: its "ReturnFrom" tag and extras. That result is then handed back to the chapter,
 * and the test waits for the text to reload. All helpers share the chapter field, so the chapter's
 * title and paragraph styling only reflect a choice after returnResult and waitForText have run.
 */
package com.weltelio.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChapterScreensTest {
	private ChapterActivity chapter;

	@Before
	public void openBook() throws Exception {
		chapter = AppDriver.openBook(AppDriver.bookshelf(), "b1000");
	}

	/**
	 * Converts a dp offset to pixels with the display density, so the touch lands the same
	 * distance from the top on any screen. It then sends an ACTION_DOWN at x=10 to the first
	 * paragraph's touch handler and returns whether the chapter consumed it. For example, at
	 * density 1.5, 49 dp becomes y=73.5 px.
	 */
	private boolean touch(float dp) {
		float y = dp * chapter.getResources().getDisplayMetrics().density;
		return chapter.onTouch(AppDriver.paragraph(chapter, 0),
				MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
	}

	/** Taps an item of a grid menu dialog, returning the dialog's first item's title. */
	private static String tapMenuItem(Dialog dialog, int position) {
		GridView grid = (GridView) dialog.findViewById(R.id.gridview);
		// Adapter items are maps whose "itemText" key holds the label. Item 0 is read whatever
		// position is tapped, so callers can tell which variant of a menu was showing.
		String title = (String) ((Map<?, ?>) grid.getAdapter().getItem(0)).get("itemText");
		grid.performItemClick(null, position, position);
		// A tap must dismiss the dialog; a menu that stays open fails the test here.
		assertFalse(dialog.isShowing());
		return title;
	}

	/** Touches the chapter's top strip and brings up the screen the menu item starts. */
	private Activity menu(int position) throws Exception {
		// 49 dp falls inside the strip that opens the menu; the first test shows that 51 dp does
		// not.
		assertTrue(touch(49));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ChapterMenuDialog && dialog.isShowing());
		tapMenuItem(dialog, position);
		return AppDriver.next(chapter);
	}

	private static TextView row(ListView list, int position) {
		return (TextView) list.getAdapter().getView(position, null, list);
	}

	/**
	 * Requires RESULT_OK and the given "ReturnFrom" tag, which names the screen that answered,
	 * then returns the Intent so the caller can check further extras.
	 */
	private static Intent result(Activity screen, String returnFrom) {
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		Intent result = shadowOf(screen).getResultIntent();
		assertEquals(returnFrom, result.getStringExtra("ReturnFrom"));
		return result;
	}

	private String title() {
		return ((TextView) chapter.findViewById(R.id.TextViewChapterTitle)).getText().toString();
	}

	@Test
	public void topStripOpensTheMenuOfContentsVocabularyAndSettings() throws Exception {
		// Just below the strip the touch is not consumed, so no menu should open.
		assertFalse(touch(51));
		Activity tocbm = menu(0);
		assertTrue(tocbm instanceof TocBmActivity);
		assertEquals("b1000", tocbm.getIntent().getStringExtra("BookFolder"));
		assertEquals("ch01.html", tocbm.getIntent().getStringExtra("CurrChapter"));
		assertTrue(menu(1) instanceof ScbActivity);
		assertTrue(menu(2) instanceof SettingActivity);
	}

	@Test
	public void contentsAndBookmarksOpenTheirChapterAndBookmarksDelete() throws Exception {
		// Bookmarks blocks 2 and then 0, each through a long click and context item 0, and each
		// save is confirmed by its toast. The bookmark list checked later expects block 2's row
		// first.
		for (int block : new int[] { 2, 0 }) {
			assertTrue(AppDriver.paragraph(chapter, block).performLongClick());
			chapter.onContextItemSelected(new RoboMenuItem(0));
			assertEquals(chapter.getString(R.string.bookmark_saved), ShadowToast.getTextOfLatestToast());
		}

		Activity tocbm = menu(0);
		ListView list = (ListView) tocbm.findViewById(R.id.listViewMain);
		// b1000 has three contents rows. Row 0 is the open chapter, ch01, and is drawn white,
		// while other rows are black.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("1. The Old Bridge", row(list, 0).getText().toString());
		assertEquals(Color.WHITE, row(list, 0).getCurrentTextColor());
		assertEquals("2. The Flood", row(list, 1).getText().toString());
		assertEquals(Color.BLACK, row(list, 1).getCurrentTextColor());
		// Picking a contents row sets a "TOC" result carrying that chapter's file, so after the
		// result is returned the chapter shows ch02's title.
		list.performItemClick(row(list, 1), 1, 1);
		assertEquals("ch02.html", result(tocbm, "TOC").getStringExtra("ChapterSrc"));
		AppDriver.returnResult(tocbm, chapter);
		AppDriver.waitForText(chapter);
		assertEquals("The Flood", title());

		tocbm = menu(0);
		list = (ListView) tocbm.findViewById(R.id.listViewMain);
		// btnBookmark switches the same list to bookmarks, which holds two rows for the two saved
		// blocks.
		tocbm.findViewById(R.id.btnBookmark).performClick();
		assertEquals(2, list.getAdapter().getCount());
		String text = row(list, 0).getText().toString();
		// A bookmark row begins with today's date as yyyy-MM-dd and ends with the bookmarked
		// paragraph's text.
		assertTrue(text, text.startsWith(new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
		assertTrue(text, text.endsWith("Anna lives in a red house near the bridge. Her father is a boatman."));
		list.performItemClick(row(list, 0), 0, 0);
		Intent result = result(tocbm, "Bookmark");
		assertEquals("ch01.html", result.getStringExtra("ChapterSrc"));
		// BlockID carries the paragraph index. The -1 default would only appear if the extra were
		// missing.
		assertEquals(2, result.getIntExtra("BlockID", -1));
		AppDriver.returnResult(tocbm, chapter);
		AppDriver.waitForText(chapter);
		assertEquals("The Old Bridge", title());

		tocbm = menu(0);
		list = (ListView) tocbm.findViewById(R.id.listViewMain);
		tocbm.findViewById(R.id.btnBookmark).performClick();
		final View first = row(list, 0);
		// No real long press built menu info here, so the anonymous item supplies an
		// AdapterContextMenuInfo for position 0, and item 0 deletes that bookmark.
		tocbm.onContextItemSelected(new RoboMenuItem(0) {
			@Override
			public ContextMenuInfo getMenuInfo() {
				return new AdapterContextMenuInfo(first, 0, 0);
			}
		});
		// Deleting row 0, block 2's bookmark, leaves only block 0's.
		assertEquals(1, list.getAdapter().getCount());
		text = row(list, 0).getText().toString();
		assertTrue(text, text.endsWith("There is a small town by a wide river. An old stone bridge crosses the water."));
	}

	/**
	 * Reads only the child views currently laid out, so it sees the rows on screen rather than the
	 * whole adapter.
	 */
	private static List<String> words(ListView list) {
		List<String> words = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			words.add(((TextView) list.getChildAt(i).findViewById(R.id.ewordcolumn)).getText().toString());
		return words;
	}

	@Test
	public void vocabularyListsWordsAToZAndDeletesTheCheckedOnes() throws Exception {
		// The words go in with mixed case and in no order; the list is expected to show them
		// lowercased and sorted A to Z.
		for (String word : new String[] { "river", "Bridge", "anna" }) {
			((EditText) chapter.findViewById(R.id.searchWord)).setText(word);
			chapter.findViewById(R.id.btnAddScb).performClick();
		}
		ScbActivity scb = (ScbActivity) menu(1);
		ListView list = (ListView) scb.findViewById(R.id.listViewMain);
		// The list fills asynchronously, so the test waits until it is shown with three rows.
		AppDriver.waitUntil(() -> list.isShown() && list.getChildCount() == 3);
		assertEquals(Arrays.asList("anna", "bridge", "river"), words(list));

		scb.findViewById(R.id.TitleID).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ScbMenuDialog);
		// Item 0 of the title menu turns on check boxes, and the menu's first title then reads
		// multimenutitle.
		assertEquals(scb.getString(R.string.multimenutitle), tapMenuItem(dialog, 0));
		View bridge = list.getChildAt(1).findViewById(R.id.cbcolumn);
		assertTrue(bridge.isShown());
		// Row 1 is "bridge" after sorting, so its box is the one checked.
		bridge.performClick();

		scb.findViewById(R.id.TitleID).performClick();
		// With checking on, the first item's title becomes cancelmultimenutitle. Tapping item 1
		// deletes the checked rows.
		assertEquals(scb.getString(R.string.cancelmultimenutitle),
				tapMenuItem(ShadowDialog.getLatestDialog(), 1));
		AppDriver.waitUntil(() -> list.isShown() && list.getChildCount() == 2);
		assertEquals(Arrays.asList("anna", "river"), words(list));

		// A checked row that scrolling hands to another word comes without the check.
		View anna = list.getChildAt(0);
		anna.findViewById(R.id.cbcolumn).performClick();
		// Passing anna's checked row as convertView for position 1 mimics list recycling. The
		// adapter must clear the box for the new word.
		View reused = list.getAdapter().getView(1, anna, list);
		assertFalse(((CheckBox) reused.findViewById(R.id.cbcolumn)).isChecked());
	}

	@Test
	public void settingsAreSavedAtOnceAndTheChapterReloadsWithThem() throws Exception {
		SettingActivity setting = (SettingActivity) menu(2);
		setting.findViewById(R.id.btnBack).performClick();
		// The on-screen back button leaves without a result, giving RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(setting).getResultCode());

		setting = (SettingActivity) menu(2);
		// One font-size step and style 7 are written to SETTING_PREFS immediately, before the
		// screen is left.
		setting.findViewById(R.id.btnFontsizePlus).performClick();
		setting.findViewById(R.id.ReadStyle7).performClick();
		SharedPreferences prefs = setting.getSharedPreferences("SETTING_PREFS", 0);
		assertEquals(18.5f, prefs.getFloat("Textsize", 0), 0);
		assertEquals(7, prefs.getInt("Stylenum", 0));
		// The back key, unlike btnBack, ends with RESULT_OK tagged "Setting".
		setting.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		result(setting, "Setting");
		AppDriver.returnResult(setting, chapter);
		AppDriver.waitForText(chapter);

		TextView text = AppDriver.paragraph(chapter, 0);
		// Pixel size equals sp times scaledDensity; for example, 18.5 sp at scaledDensity 2 gives
		// 37 px.
		assertEquals(18.5f * chapter.getResources().getDisplayMetrics().scaledDensity,
				text.getTextSize(), 0.01f);
		assertEquals(Color.parseColor(SettingActivity.getTextColorByStylenum(7)),
				text.getCurrentTextColor());
	}
}
