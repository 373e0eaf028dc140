/*
 * Lists the blocks of the last loaded tape with the current block bracketed by arrows, and a tap
 * on a row seeks the tape to that block and closes the screen.
 */
package uk.org.milero.spectrum;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

public class TapeBrowser extends ListActivity
{
	private TapeAdapter tapeAdapter;
	private GcatSpectrumApp app;
	
	private void updateList()
	{
		String tapename = GcatSpectrumApp.getInstance().getLastTapeLoaded();
		
		// Keeps only the file name after the last slash; a name without a slash is shown whole.
		int lastSlash = tapename.lastIndexOf('/');
		
		if ( lastSlash >=0 )
		{
			tapename = tapename.substring(lastSlash+1);
		}
		
		setTitle("Browsing contents of "+tapename);
		
		ArrayList<String> texts = new ArrayList<String>();
		
		int blocks = app.getNumTapeBlocks();
		int selected = app.getCurrentTapeBlock();
		
		for (int lp=0;lp<blocks;lp++)
		{
			String s = app.getTapeBlockInfo(lp);
			
			// Marks the current block, for example "=>" + info + "<=".
			if (lp == selected)
			{
				s = "=>"+s+"<=";
			}
			texts.add(s);
		}
		
		tapeAdapter = new TapeAdapter(this);
		tapeAdapter.setListItems(texts);
		setListAdapter(tapeAdapter);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		super.onListItemClick(l, v, position, id);
		// The row position equals the block index because rows are added in block order.
		app.seekToTapeBlock(position);
		finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);	
		app = GcatSpectrumApp.getInstance();
		updateList();		
	}
}
