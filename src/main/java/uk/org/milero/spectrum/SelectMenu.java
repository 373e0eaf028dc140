/*
 * Shows the app's current menu as a list, reports the tapped item's position to GcatSpectrumApp,
 * then closes. onCreate must fetch the app instance before updateList, which reads the item count
 * and each item's text from it.
 */
package uk.org.milero.spectrum;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

public class SelectMenu extends ListActivity {
	
	private SelectMenuAdapter menuAdapter;
	private GcatSpectrumApp app;

    // fill the list with the items of the current menu
    private void updateList()
    {
    	setTitle("Please select an option:");
    	ArrayList<String> v=new ArrayList<String>();
    	int n=app.getCurrentMenuSize();
    	for (int i=0;i<n;i++) {
    		v.add(app.getMenuItem(i));
    	}
    	menuAdapter=new SelectMenuAdapter(this);
    	menuAdapter.setListItems(v);
    	setListAdapter(menuAdapter);    	
    }
    
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The choice is stored before finish, so it is already set when the activity closes.
		app.setMenuSelection(position);
		finish();
	}

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        app = GcatSpectrumApp.getInstance();
        updateList();
    }
}
