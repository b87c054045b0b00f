/*
 * Checks the chapter screen of ChapterActivity by opening books from the shelf through AppDriver.
 * The tests cover chapter turning and resuming, downloaded books whose contents come from toc.ncx,
 * the translation footer per language, the dictionary panel with its word links and typed
 * look-ups, saving words to the vocabulary table, and when the ad container shows.
 */
package com.weltelio.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ChapterActivityTest {
	/**
	 * Heading that the dictionary panel always shows first, also when nothing was found.
	 */
	private static final String DICT = "---本地词典---\n";
	/**
	 * The river entry's text as the dictionary holds it, without the word line that getExplanation
	 * puts before it.
	 */
	private static final String RIVER = "/ˈrɪvə/\nn. 河，江";

	/** The view's text without the paragraph indent. */
	private static String text(View view) {
		// Paragraph indents are made of no-break spaces, so removing them lets the assertions
		// compare bare sentences.
		return ((TextView) view).getText().toString().replace("\u00a0", "");
	}

	/**
	 * The last child of the paragraph container is the row of chapter buttons, after all
	 * paragraphs.
	 */
	private static ViewGroup upDown(Activity chapter) {
		ViewGroup paragraphs = AppDriver.paragraphs(chapter);
		return (ViewGroup) paragraphs.getChildAt(paragraphs.getChildCount() - 1);
	}

	/**
	 * Checks the title, the first paragraph and the exact labels of the chapter buttons in order;
	 * a first chapter has only Next, a last only Previous.
	 */
	private static void assertChapter(ChapterActivity chapter, String title, String first,
			String... buttons) {
		assertEquals(title, text(chapter.findViewById(R.id.TextViewChapterTitle)));
		assertEquals(first, text(AppDriver.paragraph(chapter, 0)));
		assertEquals(buttons.length, upDown(chapter).getChildCount());
		for (int i = 0; i < buttons.length; i++)
			assertEquals(buttons[i], text(upDown(chapter).getChildAt(i)));
	}

	/**
	 * Clicks the button at that index in the row, then waits until the new chapter's paragraphs
	 * have replaced the loading view.
	 */
	private static void turn(ChapterActivity chapter, int button) throws Exception {
		upDown(chapter).getChildAt(button).performClick();
		AppDriver.waitForText(chapter);
	}

	/**
	 * Tapping a paragraph shows the footer, whose btnShowDict button opens the dictionary panel.
	 */
	private static ChapterActivity openDict() throws Exception {
		ChapterActivity chapter = AppDriver.openBook(AppDriver.bookshelf(), "b1000");
		AppDriver.paragraph(chapter, 0).performClick();
		chapter.findViewById(R.id.btnShowDict).performClick();
		return chapter;
	}

	private static void type(Activity chapter, String word, int button) {
		((EditText) chapter.findViewById(R.id.searchWord)).setText(word);
		chapter.findViewById(button).performClick();
	}

	/**
	 * Reads one RelativeLayout rule of the footer: 0 when unset, TRUE for a parent alignment, or
	 * the id of the view it sits above.
	 */
	private static int footRule(Activity chapter, int verb) {
		View foot = chapter.findViewById(R.id.RelativeLayoutFoot);
		return ((RelativeLayout.LayoutParams) foot.getLayoutParams()).getRules()[verb];
	}

	@Test
	public void turnsChaptersAndReopensTheLastOneRead() throws Exception {
		MainActivity shelf = AppDriver.bookshelf();
		ChapterActivity chapter = AppDriver.openBook(shelf, "b1000");
		String flood = "One spring it rained for seven days. The river grew fast and brown.";
		assertChapter(chapter, "The Old Bridge",
				"There is a small town by a wide river. An old stone bridge crosses the water.",
				"Next Chapter >>");

		// On the first chapter Next is button 0; in the middle chapter Next moves to index 1.
		turn(chapter, 0);
		assertChapter(chapter, "The Flood", flood, "<< Previous Chapter", "Next Chapter >>");
		turn(chapter, 1);
		assertChapter(chapter, "After the Rain",
				"After a week the rain stopped and the river went down.", "<< Previous Chapter");
		turn(chapter, 0);
		assertChapter(chapter, "The Flood", flood, "<< Previous Chapter", "Next Chapter >>");

		// Pausing saves the current chapter, so reopening the book starts at The Flood rather than
		// the first chapter.
		new Instrumentation().callActivityOnPause(chapter);
		assertChapter(AppDriver.openBook(shelf, "b1000"), "The Flood", flood,
				"<< Previous Chapter", "Next Chapter >>");
	}

	@Test
	public void downloadedBookReadsPastABrokenImageAndTakesItsChaptersFromTheNavMap()
			throws Exception {
		// %1$d reuses the number, so point 1 becomes id np1, playOrder 1 and src ch01.html.
		String point = "<navPoint class=\"chapter\" id=\"np%d\" playOrder=\"%1$d\"><navLabel>"
				+ "<text>%s</text></navLabel><content src=\"ch0%1$d.html\"/></navPoint>";
		// The pageList target also points into ch02, yet the contents list must show only the two
		// navMap points.
		AppDriver.downloadedBook("b2000", "toc.ncx", "<ncx><navMap>"
				+ String.format(point, 1, "One") + String.format(point, 2, "Two")
				+ "</navMap><pageList><pageTarget id=\"p1\" playOrder=\"3\"><navLabel><text>1"
				+ "</text></navLabel><content src=\"ch02.html#p1\"/></pageTarget></pageList></ncx>",
				"ch01.html", "<p>Before.</p><p><img src=\"broken.png\"/></p><p>After.</p><p></p>",
				"ch02.html", "<p>Second.</p>", "broken.png", "not an image");
		// Stored before the book opens, so the chapter starts with this indent setting.
		RuntimeEnvironment.getApplication().getSharedPreferences(ChapterActivity.SETTING_PREFS,
				Context.MODE_PRIVATE).edit().putInt("Textindent", 0).commit();
		ChapterActivity chapter = AppDriver.openBook(AppDriver.bookshelf(), "b2000");
		assertChapter(chapter, "One", "Before.", "Next Chapter >>");
		// The image paragraph still takes index 1, and "After." at index 2 shows reading went on
		// past it.
		assertEquals("After.", text(AppDriver.paragraph(chapter, 2)));

		// The empty last paragraph finds no text before the chapter's button row.
		assertTrue(AppDriver.paragraph(chapter, 3).performLongClick());
		chapter.onContextItemSelected(new RoboMenuItem(0));
		// The bookmark is saved even though the empty paragraph has no text of its own.
		assertEquals(chapter.getString(R.string.bookmark_saved), ShadowToast.getTextOfLatestToast());

		chapter.onOptionsItemSelected(new RoboMenuItem(R.id.contents_tags_menu));
		// The contents entry starts a list screen whose items read "number. title" in navMap
		// order.
		ListView contents = (ListView) AppDriver.next(chapter).findViewById(R.id.listViewMain);
		assertEquals(2, contents.getAdapter().getCount());
		assertEquals("1. One", contents.getAdapter().getItem(0));
		assertEquals("2. Two", contents.getAdapter().getItem(1));
		// The chapter is still One, so Next is button 0 and leads to Two, which as the last
		// chapter has only Previous.
		turn(chapter, 0);
		assertChapter(chapter, "Two", "Second.", "<< Previous Chapter");
	}

	@Test
	public void tapTogglesTheTranslationInTheChosenLanguageButNotInTheGuide() throws Exception {
		MainActivity shelf = AppDriver.bookshelf();
		ChapterActivity chapter = AppDriver.openBook(shelf, "b1000");
		View foot = chapter.findViewById(R.id.RelativeLayoutFoot);
		AppDriver.paragraph(chapter, 0).performClick();
		assertEquals(View.VISIBLE, foot.getVisibility());
		// The first tap shows the footer with the paragraph's translation in the default language;
		// a second tap hides it again.
		assertEquals("宽阔的河边有一座小镇。一座古老的石桥横跨河面。",
				text(chapter.findViewById(R.id.TextViewFoot)));
		AppDriver.paragraph(chapter, 0).performClick();
		assertEquals(View.GONE, foot.getVisibility());

		// The language is read when a chapter opens, so the book is reopened for zh-TW to take
		// effect.
		shelf.getSharedPreferences(ChapterActivity.SETTING_PREFS, Context.MODE_PRIVATE).edit()
				.putString("TranslationLanguage", "zh-TW").commit();
		chapter = AppDriver.openBook(shelf, "b1000");
		AppDriver.paragraph(chapter, 0).performClick();
		assertEquals("寬闊的河邊有一座小鎮。一座古老的石橋橫跨河面。",
				text(chapter.findViewById(R.id.TextViewFoot)));

		chapter = AppDriver.openBook(shelf, "b0999");
		AppDriver.paragraph(chapter, 0).performClick();
		// In b0999 a tap leaves the translation footer hidden.
		assertEquals(View.GONE, chapter.findViewById(R.id.RelativeLayoutFoot).getVisibility());
	}

	@Test
	public void dictLinksTheWordsAndLooksUpTappedOrTypedOnes() throws Exception {
		ChapterActivity chapter = openDict();
		TextView paragraph = AppDriver.paragraph(chapter, 0);
		Spanned text = (Spanned) paragraph.getText();
		ClickableSpan[] words = text.getSpans(0, text.length(), ClickableSpan.class);
		// One span per word of "There is a small town by a wide river. An old stone bridge crosses
		// the water." gives 16; index 8 is "river." with its full stop.
		assertEquals(16, words.length);
		assertEquals("river.", text.subSequence(text.getSpanStart(words[8]),
				text.getSpanEnd(words[8])).toString());
		words[8].onClick(paragraph);
		// The tapped span's text, full stop and all, still finds the entry river.
		assertEquals(DICT + "river\n" + RIVER, text(chapter.findViewById(R.id.CNWordTextView)));

		type(chapter, "Bridge", R.id.btnSearch);
		// The typed "Bridge" is found under its lower-case form.
		assertEquals(DICT + "bridge\n/brɪdʒ/\nn. 桥",
				text(chapter.findViewById(R.id.CNWordTextView)));
		type(chapter, "zebra", R.id.btnSearch);
		// An unknown word leaves only the heading.
		assertEquals(DICT, text(chapter.findViewById(R.id.CNWordTextView)));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// With storage removed the look-up is refused with a toast and the panel keeps just the
		// heading.
		type(chapter, "water", R.id.btnSearch);
		assertEquals(chapter.getString(R.string.sdcardunavailable),
				ShadowToast.getTextOfLatestToast());
		assertEquals(DICT, text(chapter.findViewById(R.id.CNWordTextView)));
	}

	@Test
	public void addStoresTheWordOnceLowerCasedWithItsEntry() throws Exception {
		ChapterActivity chapter = openDict();
		type(chapter, "River", R.id.btnAddScb);
		assertEquals(chapter.getString(R.string.wordsaved), ShadowToast.getTextOfLatestToast());
		// Adding the same word again is refused, so the table keeps one row.
		type(chapter, "River", R.id.btnAddScb);
		assertEquals(chapter.getString(R.string.wordalreadyexist),
				ShadowToast.getTextOfLatestToast());

		SQLiteDatabase db = Util.getInstance().getDatabase(chapter, Util.DBAccessType.Read);
		Cursor words = db.rawQuery("SELECT eword, cntxt FROM SCB", null);
		assertEquals(1, words.getCount());
		words.moveToFirst();
		// The word is stored lower-cased and the entry text without the leading word line.
		assertEquals("river", words.getString(0));
		assertEquals(RIVER, words.getString(1));
		words.close();
		db.close();
	}

	/**
	 * The ad is gone when its container is hidden, the footer drops from above it to the bottom of
	 * the screen, and adTimer is cleared.
	 */
	private static void assertAdGone(ChapterActivity chapter) {
		assertEquals(View.GONE, chapter.findViewById(R.id.adcontainer).getVisibility());
		assertEquals(0, footRule(chapter, RelativeLayout.ABOVE));
		assertEquals(RelativeLayout.TRUE, footRule(chapter, RelativeLayout.ALIGN_PARENT_BOTTOM));
		assertNull(ReflectionHelpers.getField(chapter, "adTimer"));
	}

	@Test
	public void footerSitsAboveTheAdUntilClickedOrOffline() throws Exception {
		MainActivity shelf = AppDriver.bookshelf();
		ChapterActivity chapter = AppDriver.openBook(shelf, "b1000");
		ViewGroup ads = (ViewGroup) chapter.findViewById(R.id.adcontainer);
		chapter.LoadAdView();
		assertEquals(View.VISIBLE, ads.getVisibility());
		assertTrue(ads.getChildAt(0) instanceof AdView);
		// While the ad shows, the footer sits above the ad container instead of at the bottom.
		assertEquals(ads.getId(), footRule(chapter, RelativeLayout.ABOVE));
		assertEquals(0, footRule(chapter, RelativeLayout.ALIGN_PARENT_BOTTOM));
		// After a click on the ad, the next LoadAdView hides it.
		ads.getChildAt(0).performClick();
		chapter.LoadAdView();
		assertAdGone(chapter);

		chapter = AppDriver.openBook(shelf, "b1000");
		// A freshly opened chapter shows the ad again.
		chapter.LoadAdView();
		assertEquals(View.VISIBLE, chapter.findViewById(R.id.adcontainer).getVisibility());
		// With every network down, LoadAdView hides the ad.
		AppDriver.goOffline(chapter);
		chapter.LoadAdView();
		assertAdGone(chapter);
	}
}
