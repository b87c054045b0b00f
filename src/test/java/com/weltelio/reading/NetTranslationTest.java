/*
 * Tests the More button of the chapter's dictionary panel, which fetches a web translation from
 * the base class's server. The result is shown after the fixed SOURCE header line. The more helper
 * opens b1000 and the dictionary only on its first call; later calls reuse the chapter and just
 * retype the word.
 */
package com.weltelio.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NetTranslationTest extends ServerStandInTest {
	private static final String SOURCE = "---网络释义由有道词典提供---\n";
	private ChapterActivity chapter;

	/** Types the word in the dictionary of b1000's first paragraph, taps More, waits for the answer. */
	private String more(String word) throws Exception {
		if (chapter == null) {
			chapter = AppDriver.openBook(AppDriver.bookshelf(), "b1000");
			AppDriver.paragraph(chapter, 0).performClick();
			chapter.findViewById(R.id.btnShowDict).performClick();
		}
		((EditText) chapter.findViewById(R.id.searchWord)).setText(word);
		chapter.findViewById(R.id.btnMoreNetTran).performClick();
		TextView more = (TextView) chapter.findViewById(R.id.MoreTranTextView);
		// The panel shows "Loading..." until the answer arrives, so the test waits for that text
		// to change.
		AppDriver.waitUntil(() -> !more.getText().toString().equals("Loading..."));
		return more.getText().toString();
	}

	@Test
	public void moreShowsTheWebTranslation() throws Exception {
		String text = more("river");
		// The body is laid out as word and translation, phonetic, explanations, and then numbered
		// web entries such as <1> and <2>, with tabs for indentation.
		assertTrue(text, text.startsWith(SOURCE + "river\t[\"河\"]\n\t'rɪvə\n\t[\"n. 河；江；河流；巨流\"]"));
		assertTrue(text, text.contains("网络释义：\n\t<1>river\n\t   [\"河\",\"江\",\"河流\",\"巨流\"]"));
		assertTrue(text, text.contains("\n\t<2>river bank\n\t   [\"河岸\",\"河堤\"]"));
	}

	@Test
	public void errorsShowTheirMessages() throws Exception {
		// Each word makes the server answer with a different error, and that error's message takes
		// the place of the body. The last word is 240 characters long.
		assertEquals(SOURCE + "无法进行有效的翻译", more("zebra"));
		assertEquals(SOURCE + "不支持的语言类型", more("café"));
		assertEquals(SOURCE + "要翻译的文本过长", more("river ".repeat(40)));
		server.stop();
		try {
			// When the server is down, the panel shows getnetdatafailed after the header.
			assertEquals(SOURCE + chapter.getString(R.string.getnetdatafailed), more("river"));
		} finally {
			server.start();
		}
		// When offline, only the networkissue toast is expected.
		AppDriver.goOffline(chapter);
		more("boat");
		assertEquals(chapter.getString(R.string.networkissue), ShadowToast.getTextOfLatestToast());
	}
}
