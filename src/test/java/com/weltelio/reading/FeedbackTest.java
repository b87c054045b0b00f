/*
 * Checks feedback submission against the server that the base class runs. That server is built
 * with SENT, and the test reads SENT to see what arrived. The submit helper opens Feedback from
 * the shelf's title menu only on its first call, so later submits in the same test reuse that
 * screen and its text field.
 */
package com.weltelio.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.ProgressDialog;
import android.widget.EditText;
import android.widget.GridView;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest extends ServerStandInTest {
	private FeedbackActivity feedback;
	private EditText text;

	/** Opens Feedback from the shelf's menu, types the text and taps Submit. */
	private void submit(String s) throws Exception {
		// Opens the screen only once per test, so several submissions share one Feedback screen.
		if (feedback == null) {
			MainActivity shelf = AppDriver.bookshelf();
			shelf.findViewById(R.id.TitleID).performClick();
			((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gridview))
					.performItemClick(null, 0, 0);
			feedback = (FeedbackActivity) AppDriver.next(shelf);
			text = (EditText) feedback.findViewById(R.id.feedbackedittext);
		}
		text.setText(s);
		feedback.findViewById(R.id.btnSubmit).performClick();
	}

	@Test
	public void submittedTextReachesTheServerAndTheFieldClears() throws Exception {
		submit("Nice app, 谢谢");
		AppDriver.waitForToast(feedback, R.string.feedbacksubmitsuccess);
		assertEquals("", text.getText().toString());
		// The text arrives with a trailing newline, and the non-ASCII characters survive;
		// Files.readString reads UTF-8.
		assertEquals("Nice app, 谢谢\n", Files.readString(SENT.toPath()));
	}

	@Test
	public void emptyTextIsIgnoredAndFailuresAreToasted() throws Exception {
		// Text that is only whitespace must send nothing: no toast, no progress dialog, and SENT
		// keeps its size.
		long sent = SENT.length();
		submit("  \n ");
		StartApp.idle();
		assertNull(ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertEquals(sent, SENT.length());

		// While the server is down a failure toast appears and the text stays for another try. The
		// finally block restarts the server so the class's teardown can stop it.
		server.stop();
		try {
			submit("Lost");
			AppDriver.waitForToast(feedback, R.string.feedbacksubmitfailed);
			assertEquals("Lost", text.getText().toString());
		} finally {
			server.start();
		}

		// When offline, the networkissue toast appears for the submit.
		AppDriver.goOffline(feedback);
		submit("Offline");
		assertEquals(feedback.getString(R.string.networkissue), ShadowToast.getTextOfLatestToast());
	}
}
