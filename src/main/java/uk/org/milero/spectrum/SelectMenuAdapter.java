/*
 * A FileListAdapter under its own type, adding no behaviour of its own.
 */
package uk.org.milero.spectrum;

import android.content.Context;

/**
 * The entries of the menu that the core asks for, one line each, for SelectMenu.
 */
public class SelectMenuAdapter extends FileListAdapter {

	public SelectMenuAdapter(Context c) {
		super(c);
	}
}
