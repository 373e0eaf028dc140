/*
 * Draws the emulated screen and the on-screen controls. External code writes pixels into a 320x240
 * int buffer obtained from getSpecScreen, and each onDraw copies the central 272x208 window of it
 * into a bitmap, scales it into a rectangle fitted to the view and uses the space left below for
 * the keyboard. It then draws the keyboard if Input supplies one, otherwise the joypad and
 * buttons, and handles the app's pending notification before painting any timed text overlay.
 */
package uk.org.milero.spectrum;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class SpectrumView extends View
{
	/**
	 * Starting at -1 makes the first onDraw take the layout path.
	 */
	private int viewWidth  = -1;
	private int viewHeight = -1;
	private Rect destrect;
	/**
	 * Row-major ARGB pixels with a row stride of 320.
	 */
	private int[] specScreen = new int[320*240];
	private Bitmap bitmap;
	private   Input  input;
	
	private int kbdY = 0;
	private int kbdW = 0;
	private int kbdH = 0;
	
	private GcatSpectrumApp app;
	private GcatSpectrumActivity activity;
	
	public void setActivity(GcatSpectrumActivity a)
	{
		activity = a;
	}
	
	private String overlayMessage = "";
	/**
	 * Number of remaining onDraw calls that still paint the overlay.
	 */
	private int    overlayFrames  = 0;
	private Paint  overlayTextPaint;
	private Paint  overlayBackgroundPaint;
	
	public SpectrumView(Context c, AttributeSet a)
	{
		super(c,a);
		
		overlayTextPaint = new Paint();
		overlayTextPaint.setColor(0xFFFFFFFF);
		
		overlayBackgroundPaint = new Paint();
		overlayBackgroundPaint.setColor(0xC0000000);
		
		// smooth the scaled-up screen bitmap
		scaleyPaint = new Paint();
		scaleyPaint.setFilterBitmap(true);

		destrect = new Rect();
		bitmap = Bitmap.createBitmap(272,208,Bitmap.Config.ARGB_8888);
		
		app = GcatSpectrumApp.getInstance();
		input = app.getInput();
		setOnTouchListener(input);
	}
	
	public boolean scaleDown()
	{
		return false;
	}
	
	private Paint scaleyPaint;
	
	@Override
	protected void onDraw(Canvas c)
	{	
		super.onDraw(c);
		
		if (viewWidth != getWidth() || viewHeight != getHeight())
		{
			viewWidth = getWidth();
			viewHeight= getHeight();
			
			kbdW = viewWidth;
			
			// Compares aspect ratios: a 1280x720 view (1.78 > 1.31) is fit to height, so factor is
			// about 3.46, nw is 941 and left is (1280-941)/2 = 169.
			if ((float)viewWidth / viewHeight > 272.0f / 208.0f)	
			{
				// if the screen is wider than 272x208, make sure the height maps 208 pixels
				
				float factor = (float)viewHeight / 208.0f;
				
				int nw = (int)(272.0f * factor);
				
				destrect.left   = (viewWidth-nw)/2;
				destrect.right  = destrect.left+nw;
				destrect.top    = 0;
				destrect.bottom = viewHeight;
				
				// no room for the keyboard below the screen
				kbdH = 0;
				
				kbdY = viewHeight;
			}
			else
			{
				// if the screen is taller than 272x208, make sure the width maps 272 pixels
				float factor = (float)viewWidth / 272.0f;
			
				destrect.left   = 0;
				destrect.right  = viewWidth;
				destrect.top    = 0;
				destrect.bottom = (int)(208.0f * factor);
			
				kbdH = viewHeight - destrect.bottom;
				kbdY = destrect.bottom;
			}		
			
			// Runs only when the view size changes, so the keyboard bitmap is rebuilt at most once
			// per size.
			input.remakeKeyboardBitmap(kbdW,kbdH,kbdY);
		}
		
		// copy the centred 272x208 area out of the 320x240 screen buffer
		bitmap.setPixels(specScreen,320*16+24,320,0,0,272,208);

		c.drawBitmap( bitmap, null, destrect, scaleyPaint); 				
		
		Bitmap kbd = input.getKeyboardBitmap();
		
		if (kbd!=null)
		{
			// draw the keyboard (if it's active)
			c.drawBitmap(kbd, 0, kbdY, null);
			// Reports -1 for every control position to Input while the keyboard is drawn instead
			// of the pad.
			input.setJoypadPositions(-1,-1,-1,-1);
		}
		else
		{
			// draw the joypad 
			final Bitmap joypad = input.getJoypadBitmap();
			final Bitmap buttons = input.getButtonsBitmap();

			final int jpy = viewHeight - input.getJoypadSize();
			final int btx = viewWidth  - input.getButtonSize();
			// The buttons image sits at the right edge, its top six button sizes above the bottom.
			final int bty = viewHeight - input.getButtonSize()*6;
			
			c.drawBitmap(joypad  ,       0, jpy, null);
			c.drawBitmap(buttons , btx, bty, null);
			input.setJoypadPositions(0,jpy,btx,bty);
		}
				
		// handle any pending notification from the app
		switch (app.getCurrentNotification())
		{
			case 1:
				// overlay message
				overlayMessage = app.getCurrentMessageString();
				overlayFrames  = app.getCurrentMessageDelay();
				break;
			case 2:
				// blocking message box
				activity.messageBoxBlocking(app.getCurrentMessageString());
				break;
			case 3:
				// menu requested
				activity.doSelectMenu();
				break;
			default:
				break;
		}
		// The overlay lasts the given number of frames because the count drops once per draw.
		if (overlayFrames>0)
		{
		    c.drawRect(0,0,viewWidth,64,overlayBackgroundPaint);
		    c.drawText(overlayMessage,8,16,overlayTextPaint);
			overlayFrames--;
		}
	}
	
	public int[] getSpecScreen()
	{
		return specScreen;
	}

}
