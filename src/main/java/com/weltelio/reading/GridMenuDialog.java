/*
 * Shows a screen's menu as a dialog holding a grid, built from three parallel arrays of menu ids,
 * title strings and icons given at construction. onCreate turns each index into a map for a
 * SimpleAdapter. A tap dismisses the dialog, then hands the tapped position's menu id to the
 * listener. Subclasses only pass the arrays and may override getTitleId to vary a title.
 */
package com.weltelio.reading;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A screen's menu shown as a grid of icons and titles. A tap closes the dialog and reports the
 * item's R.id menu value to the listener, the same ids the options menu gives.
 */
class GridMenuDialog extends Dialog {
	protected MenuDialogListener listener;
	private int[] menuIds;
	private int[] titleIds;
	private int[] iconIds;

	GridMenuDialog(Context context, int theme, MenuDialogListener listener,
			int[] menuIds, int[] titleIds, int[] iconIds) {
		super(context, theme);
		this.listener = listener;
		this.menuIds = menuIds;
		this.titleIds = titleIds;
		this.iconIds = iconIds;
	}

	/**
	 * Read once per entry while onCreate builds the grid, so an overriding title takes effect when
	 * the dialog is created.
	 */
	protected int getTitleId(int index) {
		return titleIds[index];
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gridview_menu);

		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		// The loop runs to menuIds.length, so iconIds and titleIds must be at least as long or
		// indexing throws.
		for (int i = 0; i < menuIds.length; i++) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("itemImage", iconIds[i]);
			item.put("itemText", getContext().getString(getTitleId(i)));
			items.add(item);
		}
		GridView gridView = (GridView) findViewById(R.id.gridview);
		gridView.setAdapter(new SimpleAdapter(getContext(), items,
				R.layout.item_menu, new String[] { "itemImage", "itemText" },
				new int[] { R.id.item_image, R.id.item_text }));
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Dismissed before the callback, so a listener that opens another dialog or screen
				// does not have this one on top.
				dismiss();
				listener.onMenuClick(menuIds[position]);
			}
		});
	}
}
