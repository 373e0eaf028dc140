/*
 * Backs a list activity with plain string rows in the platform's one-line row layout; setListItems
 * swaps the whole list at once.
 */
package uk.org.milero.spectrum;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * One text row per item of a list activity; getItem returns the row's string.
 */
public class FileListAdapter extends ArrayAdapter<String> {

	public FileListAdapter(Context c) {
		super(c, android.R.layout.simple_list_item_1);
	}

	public void setListItems(List<String> items) {
		clear();
		addAll(items);
	}
}
