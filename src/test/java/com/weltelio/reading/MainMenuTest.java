package com.weltelio.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
	private Activity shelf;

	@Before
	public void openBookshelf() throws Exception {
		shelf = AppDriver.bookshelf();
	}

	private void tapMenuItem(int position) {
		shelf.findViewById(R.id.TitleID).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof MainMenuDialog);
		GridView grid = (GridView) dialog.findViewById(R.id.gridview);
		grid.performItemClick(null, position, position);
		// Each tap must close the menu before the next one opens it again.
		assertTrue(!dialog.isShowing());
	}

	@Test
	public void titleMenuOpensFeedbackShareCopyrightAndRating() {
		tapMenuItem(0);
		assertEquals(FeedbackActivity.class.getName(),
				shadowOf(shelf).getNextStartedActivity().getComponent().getClassName());

		tapMenuItem(1);
		Intent chooser = shadowOf(shelf).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real share Intent in EXTRA_INTENT; its text must be share_text.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(shelf.getString(R.string.share_text), share.getStringExtra(Intent.EXTRA_TEXT));

		tapMenuItem(2);
		AlertDialog copyright = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(shelf.getString(R.string.copyrightcontent),
				shadowOf(copyright).getMessage().toString());

		tapMenuItem(3);
		// The rating item opens a details URI keyed by the app's package name.
		assertEquals("market://details?id=com.weltelio.reading",
				shadowOf(shelf).getNextStartedActivity().getDataString());
	}
}
