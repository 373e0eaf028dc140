/*
 * Lists one directory's subfolders and emulator files (.z80, .sna, .tap and .tzx, matched
 * case-insensitively), lets the user move up and down folders, and passes a chosen file's full
 * path to the matching load or attach method of the application singleton before closing.
 * currentPath and lastFileOpened are static, so they outlive each browser instance. A reopened
 * browser starts where the last one stopped, and GcatSpectrumApp reads lastFileOpened to name
 * snapshot saves.
 */
package uk.org.milero.spectrum;

import android.app.ListActivity;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class FileBrowser extends ListActivity {
	
	private static File currentPath = null;
	/**
	 * Set whenever a file is picked, before loading, so it changes even if the load then fails.
	 */
	private static String lastFileOpened = null;
	
	public static File getCurrentPath() {
		return currentPath;
	}
	
	public static String getLastFileOpened() {
		return lastFileOpened;
	}
	
	private FileListAdapter fla;
	
	/**
	 * Builds a fresh adapter on every call rather than updating the old one, so fla always matches
	 * the current listing.
	 */
	private void updateList() {
		setTitle(currentPath.getPath() + " - Load Spectrum File");
		ArrayList<String> items = new ArrayList<String>();
		// Sorting uses plain String order, so "../" lands ahead of names starting with letters or
		// digits.
		items.add("../");
		File[] files = currentPath.listFiles();
		// listFiles() returns null for directories that cannot be listed
		if (files != null) {
			for (int i=0; i<files.length; i++) {
				if (files[i].isDirectory()) {
					String dirName = files[i].getName();
					// Hidden folders are skipped; the trailing "/" is what onListItemClick uses to
					// tell folders from files.
					if (!dirName.startsWith(".")) items.add(dirName+"/");
				} else {
					// Lowercased only for the suffix test, so "GAME.Z80" is listed, under its
					// original name.
					String fileName = files[i].getName().toLowerCase();
					if (fileName.endsWith(".z80") || fileName.endsWith(".sna") || fileName.endsWith(".tap") || fileName.endsWith(".tzx")) {
						items.add(files[i].getName());
					}
				}
			}
		}
		// Case-sensitive order: "Zeta.tap" sorts before "abc.tap".
		Collections.sort(items);
		fla = new FileListAdapter(this);
		fla.setListItems(items);
		setListAdapter(fla);		
	}
	
    @Override
    protected void onListItemClick(ListView l, View view, int position, long id) {
        super.onListItemClick(l, view, position, id);
        GcatSpectrumApp app = GcatSpectrumApp.getInstance();
        String item = fla.getItem(position);
        if (item.equals("../")) {
        	// At the root the "../" entry does nothing.
        	if (!currentPath.getPath().equals("/")) {
        		currentPath = currentPath.getParentFile();
        		updateList();
        	}
        } else if (item.endsWith("/")) {
        	// It's a directory
        	File newDir = new File(currentPath.getPath() + "/" + item);
        	// Unreadable folders leave the current listing unchanged.
        	if (newDir.canRead()) {
        		currentPath = newDir;
        		updateList();
        	}
        } else {
        	String lowerItem = item.toLowerCase();
        	lastFileOpened = currentPath.getPath() + "/" + item;
        	if (lowerItem.endsWith(".z80")) {
        		app.loadZ80File(lastFileOpened);
        	} else if (lowerItem.endsWith(".sna")) {
        		app.loadSNAFile(lastFileOpened);
        	} else if (lowerItem.endsWith(".tap")) {
        		app.attachTAPFile(lastFileOpened);
        	} else if (lowerItem.endsWith(".tzx")) {
        		app.attachTZXFile(lastFileOpened);
        	}
        	// Only a file choice closes the browser; folder moves keep it open.
        	finish();
        }
    }
	
	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		// External storage is the start folder only on first use; later opens reuse the static
		// path.
		if (currentPath == null) currentPath = Environment.getExternalStorageDirectory();
		updateList();
	}
}
