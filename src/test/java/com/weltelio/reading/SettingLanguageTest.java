/*
 * Opens settings from the chapter's menu and checks that each translation language chosen in the
 * spinner is written to SETTING_PREFS at once. This includes switching back to the first choice in
 * the same visit.
 */
package com.weltelio.reading;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingLanguageTest {

	private static void choose(Spinner spinner, int position) {
		spinner.setSelection(position);
		// The spinner reports a selection only after layout and a pass of the main looper, so
		// choose measures it, lays it out and idles.
		spinner.measure(0, 0);
		spinner.layout(0, 0, 300, 50);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void languageChosenBackInTheSameVisitIsSaved() throws Exception {
		ChapterActivity chapter = AppDriver.openBook(AppDriver.bookshelf(), "b1000");
		chapter.onMenuClick(R.id.setting_menu);
		Activity setting = AppDriver.next(chapter);
		Spinner language = (Spinner) setting.findViewById(R.id.spinnerTranslationLanguage);

		choose(language, 1);
		assertEquals("zh-TW", setting.getSharedPreferences("SETTING_PREFS", 0)
				.getString("TranslationLanguage", ""));
		// Going back to position 0 in the same visit must still save zh-CN rather than keep zh-TW.
		choose(language, 0);
		assertEquals("zh-CN", setting.getSharedPreferences("SETTING_PREFS", 0)
				.getString("TranslationLanguage", ""));
	}
}
