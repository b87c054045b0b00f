/*
 * Callbacks a menu host supplies: a mode flag and item clicks.
 */
package com.weltelio.reading;

interface MenuDialogListener {
	boolean getIsCBMode();

	void onMenuClick(int menuIndex);
}
