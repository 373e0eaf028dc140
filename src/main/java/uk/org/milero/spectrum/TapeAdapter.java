/*
 * Another FileListAdapter under its own type, with no added behaviour.
 */
package uk.org.milero.spectrum;

import android.content.Context;

/**
 * The tape's blocks, one line each, for TapeBrowser.
 */
public class TapeAdapter extends FileListAdapter {

	public TapeAdapter(Context c) {
		super(c);
	}
}
