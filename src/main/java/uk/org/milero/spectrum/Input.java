/*
 * Turns touches on a drawn onscreen keyboard, a joypad and a column of four buttons into key
 * presses, which it reports to GcatSpectrumApp one whole key row at a time. The constructor paints
 * the pad and button bitmaps, remakeKeyboardBitmap paints the keyboard, and setJoypadPositions
 * places the pad and buttons on screen. onTouch maps each pointer through pointToKey.
 * setNewPointerKey, pressKey and releaseKey keep two arrays in step: pointerKeys, the key each
 * pointer id holds, and keyStatus, one active-low bit mask per row.
 */
package uk.org.milero.spectrum;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

public class Input implements View.OnTouchListener {
	
	public int getJoypadSize() {
		return joypadSize;
	}
	public int getButtonSize() {
		return buttonSize;
	}
	/**
	 * joypadSize is the side of the square pad in pixels; buttonSize is the width of the button
	 * strip, which is six buttonSize tall.
	 */
	private int joypadSize,buttonSize;
	private Bitmap keyboardBitmap,joypadBitmap,buttonsBitmap;
	
	// onscreen keyboard
	private Canvas kbdCanvas;
	protected static String keyNames[]={"1","2","3","4","5","6","7","8","9","0","Q","W","E","R","T","Y","U","I","O","P","A","S","D","F","G","H","J","K","L","Ent","Cap","Z","X","C","V","B","N","M","Sym","Spc"};
	/**
	 * A kbdH below 40 means there is no keyboard. It starts at 0, so redrawKey does nothing until
	 * remakeKeyboardBitmap has made a keyboard at least 40 pixels high.
	 */
	private int kbdH,kbdY,keyW,keyH;
	private Paint whitePaint,bluePaint,whiteTransPaint,blackTransPaint,blackPaint;
	
	/**
	 * Top-left screen corners of the pad and the button strip; a negative joypadX turns off both
	 * hit tests in pointToKey.
	 */
	protected int joypadX,joypadY,buttonsX,buttonsY; // for pointToKey()
	
	// onscreen keyboard input handling
	protected int pointerKeys[];
	protected int keyStatus[]; // some inputs are active low
	/**
	 * A key code indexes both tables: keyToRow picks the keyStatus entry and keyToMask the bit in
	 * it that pressKey clears and releaseKey sets.
	 */
	private static int keyToRow[] = {3,3,3,3,3,4,4,4,4,4,2,2,2,2,2,5,5,5,5,5,1,1,1,1,1,6,6,6,6,6,
		0,0,0,0,0,7,7,7,7,7,8,8,8,8,8};
	private static int keyToMask[] = {1,2,4,8,16,16,8,4,2,1,1,2,4,8,16,16,8,4,2,1,1,2,4,8,16,16,8,4,2,1,
		1,2,4,8,16,16,8,4,2,1,8,4,2,1,16};
	protected int[] padKeys; // indexed by up, down, left, right, then the four buttons
	
	// constructor & constants
	public Input(int sz)
	{
		joypadSize=sz;
		// Integer division happens before the multiply, so sz=80 gives 30 but sz=100 gives 36,
		// because 100/8 is 12.
		buttonSize=sz/8*3;
		keyboardBitmap=null;
		whitePaint=new Paint();
		whitePaint.setColor(0xffffffff);
		bluePaint=new Paint();
		bluePaint.setColor(0xff6699cc);
		blackPaint=new Paint();
		blackPaint.setColor(0xff000000);
		// Font height rises in steps of 10 per whole 80 pixels of pad: sz=160 gives 20, and any sz
		// below 80 gives 0.
		int fontH=10*(sz/80);
		whitePaint.setTextSize(fontH);

		whiteTransPaint=new Paint();
		whiteTransPaint.setColor(0x80c0c0c0);
		blackTransPaint=new Paint();
		blackTransPaint.setColor(0x80000000);
		
		// Indexed by pointer id; holds the key code or the diagonal code that pointer holds, or -1
		// for none.
		pointerKeys=new int[256];
		for (int i=0;i<256;i++)
			pointerKeys[i]=-1;
		// Every row starts at 0xff, all bits set, meaning no key is down.
		keyStatus=new int[9];
		for (int i=0;i<9;i++)
			keyStatus[i]=0xff;
		
		joypadBitmap=Bitmap.createBitmap(joypadSize, joypadSize, Bitmap.Config.ARGB_8888);
		buttonsBitmap=Bitmap.createBitmap(buttonSize, buttonSize*6, Bitmap.Config.ARGB_8888);
		
		Canvas padCanvas=new Canvas(joypadBitmap);
		padCanvas.drawARGB(0, 0, 0, 0);
		padCanvas.drawCircle(joypadSize/2, joypadSize/2, joypadSize/2, whiteTransPaint);
		float r=joypadSize/8f;
		// The lines outline a cross whose arms span 3/8 to 5/8 of the pad and reach from 1/8 to
		// 7/8. The twelve lines trace it clockwise from the top arm.
		float a=joypadSize/8f*3f,b=joypadSize/8f*5f,c=joypadSize/8f*7f;
		padCanvas.drawLine(a,r,b,r,blackTransPaint);
		padCanvas.drawLine(b,r,b,a,blackTransPaint);
		padCanvas.drawLine(b,a,c,a,blackTransPaint);
		padCanvas.drawLine(c,a,c,b,blackTransPaint);
		padCanvas.drawLine(c,b,b,b,blackTransPaint);
		padCanvas.drawLine(b,b,b,c,blackTransPaint);
		padCanvas.drawLine(b,c,a,c,blackTransPaint);
		padCanvas.drawLine(a,c,a,b,blackTransPaint);
		padCanvas.drawLine(a,b,r,b,blackTransPaint);
		padCanvas.drawLine(r,b,r,a,blackTransPaint);
		padCanvas.drawLine(r,a,a,a,blackTransPaint);
		padCanvas.drawLine(a,a,a,r,blackTransPaint);
		
		// Four circles of radius r1 stacked b1 apart: buttonSize 30 gives radius 15 and centres at
		// y 15, 65, 115 and 165 inside the 180-pixel strip.
		int r1=buttonSize/2,b1=buttonSize/3*5;
		Canvas tmpButtonCanvas=new Canvas(buttonsBitmap);
		tmpButtonCanvas.drawARGB(0, 0, 0, 0);
		tmpButtonCanvas.drawCircle(r1, r1, r1, whiteTransPaint);
		tmpButtonCanvas.drawCircle(r1, b1+r1, r1, whiteTransPaint);
		tmpButtonCanvas.drawCircle(r1, b1*2+r1, r1, whiteTransPaint);
		tmpButtonCanvas.drawCircle(r1, b1*3+r1, r1, whiteTransPaint);
		
		padKeys=new int[8];
		// Default codes for up, down, left, right and the four buttons; they index keyToRow and
		// keyToMask.
		padKeys[0]=8; padKeys[1]=7; padKeys[2]=5; padKeys[3]=6;
		padKeys[4]=9; padKeys[5]=39; padKeys[6]=29; padKeys[7]=30;
	}
	
	/**
	 * pk must hold at least eight entries; both methods copy the values one by one rather than
	 * sharing the array.
	 */
	public void getPadKeys(int[] pk) {
		for (int i=0;i<8;i++)
			pk[i]=padKeys[i];
	}
	
	public void setPadKeys(int[] pk) {
		for (int i=0;i<8;i++)
			padKeys[i]=pk[i];
	}
		
	// draw onscreen keyboard on touch
	protected void redrawKey(int k,boolean hilite)
	{
		if (kbdH<40)
			return;
		// Keys run ten to a row, so k=23 is column 3 of row 2. The fill leaves a one-pixel border
		// for the grid lines and is black while the key is held.
		int x=k%10,y=k/10;
		Paint p=hilite?blackPaint:bluePaint;
		kbdCanvas.drawRect(keyW*x+1,keyH*y+1,keyW*(x+1)-1,keyH*(y+1)-1,p);
		kbdCanvas.drawText(keyNames[k],keyW*x+2,keyH*(y+1)-2,whitePaint);
	}
	
	// draw keyboard of size w x h placed at screen position y
	public void remakeKeyboardBitmap(int w,int h,int y)
	{
		kbdH=h;kbdY=y;
		// w=485 gives keyW 48 and leaves 5 pixels on the right, which pointToKey folds into column
		// 9.
		keyW=w/10;keyH=h/4;
		if (h<40)
		{
			keyboardBitmap=null; // no keyboard possible
			return;
		}
		keyboardBitmap=Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		kbdCanvas=new Canvas(keyboardBitmap);
		kbdCanvas.drawColor(0xff6699cc);
		for (int i=1;i<10;i++)
			kbdCanvas.drawLine(keyW*i,0,keyW*i,h,whitePaint);
		for (int i=1;i<4;i++)
			kbdCanvas.drawLine(0,keyH*i,w,keyH*i,whitePaint);
		int k=0,x;
		// The parameter y is reused as a row counter from 1 to 4, after kbdY has already saved it,
		// so each label's baseline sits 2 pixels above its row's bottom edge.
		for (y=1;y<=4;y++)
			for (x=0;x<10;x++)
			{
				kbdCanvas.drawText(keyNames[k],2+keyW*x,keyH*y-2,whitePaint);
				k++;
			}
	}
	
	public void setJoypadPositions(int jx, int jy, int bx, int by) {
		joypadX=jx;joypadY=jy;
		buttonsX=bx;buttonsY=by;
	}
	
	// pointToKey is used by touch event
	protected int pointToKey(float x,float y)
	{
		// Touches above kbdY go to the pad and buttons, and so does every touch when there is no
		// keyboard; everything else is a keyboard key.
		if ((kbdH<40)||(y<kbdY))
		{
			if (joypadX<0)
				return -1;
			if ((x>=joypadX)&&(x<joypadX+joypadSize)&&
					(y>=joypadY)&&(y<joypadY+joypadSize)) {
				// With joypadSize 80, a=30 and b=50. A touch at (10,10) inside the pad returns
				// 1000, up plus left, while the centre (40,40) falls through to -1.
				int a=joypadSize/8*3,b=joypadSize/8*5;
				int px=(int) x-joypadX,py=(int) y-joypadY;
				if (py<a) {
					if (px<a)
						return 1000;
					if (px<b)
						return padKeys[0]; // up
					return 1001;
				}
				if (py>=b) {
					if (px<a)
						return 1002;
					if (px<b)
						return padKeys[1]; // down
					return 1003;
				}
				if (px<a)
					return padKeys[2]; // left
				if (px>=b)
					return padKeys[3]; // right
			} else if ((x>=buttonsX)&&(x<buttonsX+buttonSize)&&
					(y>=buttonsY)&&(y<buttonsY+buttonSize*6)) {
				int b=buttonSize/3*5;
				// The offset of a third of buttonSize lines each band of height b up with its
				// circle. With buttonSize 30, b=50: the top circle gives i=0 and padKeys[7], and
				// the bottom, with py up to 189, gives i=3 and padKeys[4].
				int py=(int) y+buttonSize/3-buttonsY;
				int i=py/b;
				return padKeys[7-i]; // A-D
			}
			return -1;
		}
		// Row and column are clamped to 3 and 9 so leftover pixels map to the last key. For
		// example, with w=480 and h=160, x=470 and y=kbdY+130 give 39.
		int i=((int) y-kbdY)/keyH;if (i>3) i=3;
		int j=(int) x/keyW;if (j>9) j=9;
		return 10*i+j;
	}
	
	// onscreen keyboard bitmap
	public Bitmap getKeyboardBitmap()
	{
		return keyboardBitmap;
	}
	
	public Bitmap getJoypadBitmap()
	{
		return joypadBitmap;
	}
	
	public Bitmap getButtonsBitmap()
	{
		return buttonsBitmap;
	}
	
	// main touch handling
	protected void pressKey(int k, int ptr)
	{
		// Codes 1000 to 1003 are diagonals: they press two directions, then store the diagonal
		// code over the single code the nested calls left, so a later release frees both.
		if (k>=1000)
		{
			switch (k)
			{
			case 1000: pressKey(padKeys[0],ptr); pressKey(padKeys[2],ptr); break;
			case 1001: pressKey(padKeys[0],ptr); pressKey(padKeys[3],ptr); break;
			case 1002: pressKey(padKeys[1],ptr); pressKey(padKeys[2],ptr); break;
			case 1003: pressKey(padKeys[1],ptr); pressKey(padKeys[3],ptr); break;
			}
			pointerKeys[ptr]=k;
			return;
		}
		// Clearing the key's bit marks it down, and the whole updated row is passed to the app.
		pointerKeys[ptr]=k;
		int row=keyToRow[k];
		keyStatus[row]&=~keyToMask[k];
		GcatSpectrumApp.getInstance().setKeyRow(row,keyStatus[row]);
		redrawKey(k,true);
	}
	protected void releaseKey(int k, int ptr)
	{
		// repeat of the above
		if (k>=1000)
		{
			switch (k)
			{
			case 1000: releaseKey(padKeys[0],ptr); releaseKey(padKeys[2],ptr); break;
			case 1001: releaseKey(padKeys[0],ptr); releaseKey(padKeys[3],ptr); break;
			case 1002: releaseKey(padKeys[1],ptr); releaseKey(padKeys[2],ptr); break;
			case 1003: releaseKey(padKeys[1],ptr); releaseKey(padKeys[3],ptr); break;
			}
			// The nested releases have already set pointerKeys[ptr] to -1.
			return;
		}
		pointerKeys[ptr]=-1;
		int row=keyToRow[k];
		keyStatus[row]|=keyToMask[k];
		GcatSpectrumApp.getInstance().setKeyRow(row,keyStatus[row]);
		redrawKey(k,false);
	}
	protected int pointerIdToIdx(MotionEvent evt, int ptr)
	{
		for (int i=0;i<evt.getPointerCount();i++)
			if (evt.getPointerId(i)==ptr)
				return i;
		return 0; // shouldn't happen
	}
	// pointer ptr is now over key k: release its old key and press the new one
	protected void setNewPointerKey(int ptr,int k)
	{
		// This runs for every pointer on each down or move, so a held key is released and pressed
		// again even when unchanged. Sliding a finger moves the press to the new key, and a k of
		// -1 only releases.
		if (pointerKeys[ptr]>=0)
			releaseKey(pointerKeys[ptr],ptr);
		if (k>=0)
			pressKey(k,ptr);
	}
	
	// called on touch event
	public boolean onTouch(View view, MotionEvent event)
	{
		boolean handled=false;
		// Masking drops the pointer index bits, so the POINTER_DOWN and POINTER_UP cases match for
		// any finger.
		switch (event.getAction() & MotionEvent.ACTION_MASK)
		{
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_MOVE:
			// figure out which pointer(s) we're dealing with
			for (int i=0;i<event.getPointerCount();i++)
			{
				int ptr=event.getPointerId(i);
				float x=event.getX(i),y=event.getY(i);
				int k=pointToKey(x,y);
				setNewPointerKey(ptr,k);
			}
			handled=true;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			{ // all fingers off the screen
				// Every pointer still in the event is released, so a cancel frees all held keys.
				for (int i=0;i<event.getPointerCount();i++)
				{
					int ptr=event.getPointerId(i);
					if (pointerKeys[ptr]>=0)
						releaseKey(pointerKeys[ptr],ptr);
				}
				handled=true;
			}
			break;
		case MotionEvent.ACTION_POINTER_UP: // not quite the same as up
			// Release only the finger that's just raised
			{
				// Takes the pointer index from the action's upper bits and looks up its id.
				int ptr=event.getPointerId(event.getAction()>>MotionEvent.ACTION_POINTER_INDEX_SHIFT);
				if (pointerKeys[ptr]>=0)
					releaseKey(pointerKeys[ptr],ptr);
				handled=true;
			}
			break;
		}
		// Other actions return false.
		return handled;
	}
}
