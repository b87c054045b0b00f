/*
 * Supplies the reader screen's grid menu with three entries (contents and bookmarks, vocabulary
 * book, settings), where the menu id, title and icon at each index belong together.
 */
package com.weltelio.reading;

import android.content.Context;

/**
 * The reader's menu: contents and bookmarks, vocabulary and settings.
 */
class ChapterMenuDialog extends GridMenuDialog {
	ChapterMenuDialog(Context context, int theme, MenuDialogListener listener) {
		super(context, theme, listener, new int[] { R.id.contents_tags_menu,
				R.id.scb_menu, R.id.setting_menu }, new int[] {
				R.string.tocandbookmark_menutitle, R.string.scb_menutitle,
				R.string.setting }, new int[] { R.drawable.menu_tocbookmarks,
				R.drawable.menu_scb, R.drawable.ic_menu_preferences });
	}
}
