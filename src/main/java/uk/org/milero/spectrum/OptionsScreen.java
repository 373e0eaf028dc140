/*
 * Lets the user edit the joypad key mapping, hardware mode, sound and fast loading held by
 * GcatSpectrumApp. onCreate copies the current values into eight spinners and three check boxes.
 * The preset handlers only change spinner selections, and onPause writes everything back, so
 * changes take effect when the screen leaves the foreground. Spinner positions are used directly
 * as the key codes Input keeps in padKeys.
 */
package uk.org.milero.spectrum;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

public class OptionsScreen extends Activity {

    private Spinner joypadUp, joypadDown, joypadLeft, joypadRight, button1, button2, button3, button4;
    private CheckBox modeBox, soundBox, tapeBox;
    private GcatSpectrumApp app;

    public void onCreate(Bundle icicle) {
    	super.onCreate(icicle);
    	setContentView(R.layout.optionsmenu);
    	app=GcatSpectrumApp.getInstance();
    	
        joypadUp=findViewById(R.id.Spinner01);
        joypadDown=findViewById(R.id.Spinner02);
        joypadLeft=findViewById(R.id.Spinner03);
        joypadRight=findViewById(R.id.Spinner04);
        button1=findViewById(R.id.Spinner05);
        button2=findViewById(R.id.Spinner06);
        button3=findViewById(R.id.Spinner07);
        button4=findViewById(R.id.Spinner08);
        modeBox=findViewById(R.id.CheckBox01);
        soundBox=findViewById(R.id.CheckBox02);
        tapeBox=findViewById(R.id.CheckBox03);
        
        // Any nonzero mode shows as checked; onPause writes back only 0 or 1.
        int mode=app.getHardwareMode();
        modeBox.setChecked(mode!=0);
        soundBox.setChecked(app.getSoundOn());
        tapeBox.setChecked(app.isFastLoadingEnabled());

        int[] padkeys=new int[8];
        app.getInput().getPadKeys(padkeys);
        joypadUp.setSelection(padkeys[0]);
        joypadDown.setSelection(padkeys[1]);
        joypadLeft.setSelection(padkeys[2]);
        joypadRight.setSelection(padkeys[3]);
        button1.setSelection(padkeys[4]);
        button2.setSelection(padkeys[5]);
        button3.setSelection(padkeys[6]);
        button4.setSelection(padkeys[7]);
    }
    
    public void onDestroy() {
    	super.onDestroy();
    }
    
    public void onPause() {
    	super.onPause();
    	// The array order has to match padKeys (up, down, left, right, then the four buttons),
    	// since setPadKeys copies it by index.
    	int[] padkeys={joypadUp.getSelectedItemPosition(),joypadDown.getSelectedItemPosition(),
    			joypadLeft.getSelectedItemPosition(),joypadRight.getSelectedItemPosition(),
    			button1.getSelectedItemPosition(),button2.getSelectedItemPosition(),
    			button3.getSelectedItemPosition(),button4.getSelectedItemPosition()};
    	app.getInput().setPadKeys(padkeys);
    	int mode=0;
    	if (modeBox.isChecked()) mode=1;
    	app.setHardwareMode(mode);
    	app.setSoundOn(soundBox.isChecked());
    	app.setFastLoadingEnabled(tapeBox.isChecked());
    }
    
    /**
     * Each preset changes only the spinners it names, and nothing reaches Input until onPause.
     * Positions 40 to 44 lie past the 40 onscreen key names but within Input's 45-entry row and
     * mask tables.
     */
    public void kempstonButtonClicked(View v) {
    	joypadUp.setSelection(40);
    	joypadDown.setSelection(41);
    	joypadLeft.setSelection(42);
    	joypadRight.setSelection(43);
    	button1.setSelection(44);
    }
    
    public void cursorButtonClicked(View v) {
    	joypadUp.setSelection(6);
    	joypadDown.setSelection(5);
    	joypadLeft.setSelection(4);
    	joypadRight.setSelection(7);
    }
    
    public void sinclair1ButtonClicked(View v) {
    	joypadUp.setSelection(8);
    	joypadDown.setSelection(7);
    	joypadLeft.setSelection(5);
    	joypadRight.setSelection(6);
    	button1.setSelection(9);
    }

    public void sinclair2ButtonClicked(View v) {
    	joypadUp.setSelection(3);
    	joypadDown.setSelection(2);
    	joypadLeft.setSelection(0);
    	joypadRight.setSelection(1);
    	button1.setSelection(4);
    }

    /**
     * Like the cursor and ZXKM presets, this leaves all four button spinners unchanged.
     */
    public void qaopButtonClicked(View v) {
    	joypadUp.setSelection(10);
    	joypadDown.setSelection(20);
    	joypadLeft.setSelection(18);
    	joypadRight.setSelection(19);
    }
    
    public void zxkmButtonClicked(View v) {
    	joypadUp.setSelection(27);
    	joypadDown.setSelection(37);
    	joypadLeft.setSelection(31);
    	joypadRight.setSelection(32);
    }

}
