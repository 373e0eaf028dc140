/*
 * Main emulator screen: it hosts the SpectrumView and keeps the app's emulation thread running
 * only while the screen is in the foreground, starting it in onResume and stopping it in onPause.
 * The options menu uses fixed numeric ids 1000 to 1006, added in onCreateOptionsMenu and
 * dispatched in onOptionsItemSelected. Actions that change emulator state stop emulation, call
 * into the core, then restart it on the same view, so the core is not changed while the emulation
 * thread runs. One slot toggles between Play Tape (1005) and Stop Tape (1003) according to the
 * tape state.
 */
package uk.org.milero.spectrum;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

public class GcatSpectrumActivity extends Activity {
	
	private GcatSpectrumApp app;
	private SpectrumView sv;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = GcatSpectrumApp.getInstance();
        setContentView(R.layout.main);
        sv = findViewById(R.id.View01);
        // Gives the view a reference back to this activity.
        sv.setActivity(this);
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// Each resume starts a new emulation thread; the pause below ends it, so the two calls
    	// must stay paired.
    	app.startEmulation(sv);
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	// Blocks until the emulation thread has left its loop, before another screen such as the
    	// file browser takes over.
    	app.stopEmulation();
    }
    
    /**
     * Runs before every menu display, since the tape may have started or stopped since the menu
     * was built.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	super.onPrepareOptionsMenu(menu);
    	if (app.isTapePlaying()) {
	    	MenuItem playItem = menu.findItem(1005);
	    	if (playItem != null) {
	    		// Removing and re-adding moves the toggled item to the end of the menu.
	    		menu.removeItem(1005);
	    		menu.add(Menu.NONE, 1003, Menu.NONE, "Stop Tape");
	    	}
    	} else {
	    	MenuItem stopItem = menu.findItem(1003);
	    	if (stopItem != null) {
	    		menu.removeItem(1003);
	    		menu.add(Menu.NONE, 1005, Menu.NONE, "Play Tape");
	    	}    		
    	}
    	return true;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// These ids must match the cases in onOptionsItemSelected.
    	menu.add(Menu.NONE, 1000, Menu.NONE, "Load...");
    	menu.add(Menu.NONE, 1001, Menu.NONE, "Save Snapshot");
    	menu.add(Menu.NONE, 1002, Menu.NONE, "Settings...");
    	menu.add(Menu.NONE, 1004, Menu.NONE, "Reset Spectrum");
    	menu.add(Menu.NONE, 1006, Menu.NONE, "Browse Tape...");
    	if (app.isTapePlaying()) {
    		menu.add(Menu.NONE, 1003, Menu.NONE, "Stop Tape");
    	} else {
    		menu.add(Menu.NONE, 1005, Menu.NONE, "Play Tape");
    	}
    	return true;
    }
    
    public void doSelectMenu() {
		Intent intent = new Intent(this, SelectMenu.class);
		startActivity(intent);    	
    }
    
    /**
     * show() returns at once; emulation stays stopped until OK is pressed, which restarts it on
     * the same view.
     */
    public void messageBoxBlocking(String msg) {
		app.stopEmulation();
    	new AlertDialog.Builder(this)
    	.setMessage(msg)
    	.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				app.startEmulation(sv);
			}
		}).show();    		
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch(item.getItemId()) {
    		case 1000 :
    			// Emulation is not stopped here; onPause stops it when the browser covers this
    			// screen, and onResume restarts it, picking up any newly loaded file.
    			Intent intent = new Intent(this, FileBrowser.class);
        		startActivity(intent);
    			return true;
    		case 1001 :
    			// Emulation is left running because saveSnapshot hands the save to the emulation
    			// thread and waits for it.
    			app.saveSnapshot();
    			return true;
    		case 1002 :
    			Intent intent2 = new Intent(this, OptionsScreen.class);
    			startActivity(intent2);
    			return true;
    		case 1003 :
    			app.stopEmulation();
    			app.stopTape();
    			app.startEmulation(sv);
    			return true;
    		case 1004 :
    			app.stopEmulation();
    			app.reset();
    			app.startEmulation(sv);
    			return true;
    		case 1005 :
    			app.stopEmulation();
    			// Restarting after play lets startEmulation see the tape running and, with fast
    			// loading on, enter speed loading.
    			app.playTape();
    			app.startEmulation(sv);
    			return true;
    		case 1006 :
    			Intent intent3 = new Intent(this, TapeBrowser.class);
        		startActivity(intent3);
    			return true;
    	}
    	// Ids not handled above go to the default handling.
    	return super.onOptionsItemSelected(item);
    }
}
