package com.weltelio.reading;

import android.content.Context;

/**
 * The vocabulary book's menu: multi-select on or off, and delete. The first item's title names
 * the action that switches the listener's current mode.
 */
class ScbMenuDialog extends GridMenuDialog {
	ScbMenuDialog(Context context, int theme, MenuDialogListener listener) {
		super(context, theme, listener, new int[] { R.id.multi_menu,
				R.id.delete_menu }, new int[] { R.string.multimenutitle,
				R.string.deletemenutitle }, new int[] {
				R.drawable.btn_check_on, R.drawable.closecn_normal });
	}

	@Override
	protected int getTitleId(int index) {
		if (index == 0 && listener.getIsCBMode())
			return R.string.cancelmultimenutitle;
		return super.getTitleId(index);
	}
}
