/*
 * Supplies GridMenuDialog with four fixed items, each given as a menu id, a title string and an
 * icon, and overrides nothing else.
 */
package com.weltelio.reading;

import android.content.Context;

/**
 * The bookshelf's menu: feedback, share, copyright and rating.
 */
class MainMenuDialog extends GridMenuDialog {
	MainMenuDialog(Context context, int theme, MenuDialogListener listener) {
		// Keep the three arrays in step: each item takes its id, title and icon from the same
		// position in each array.
		super(context, theme, listener, new int[] { R.id.feedback_menu,
				R.id.share_menu, R.id.copyright_menu, R.id.rating_menu },
				new int[] { R.string.feedback_menutitle,
						R.string.share_menutitle, R.string.copyright_menutitle,
						R.string.rating_menutitle }, new int[] {
						R.drawable.ic_menu_send, R.drawable.ic_menu_share,
						R.drawable.ic_menu_info_details,
						R.drawable.ic_menu_star });
	}
}
