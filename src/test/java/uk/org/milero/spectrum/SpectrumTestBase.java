/*
 * Gives every test a fresh app and main activity, then acts as the user: touches on key places
 * found through Input, menu picks, files written to external storage and chosen in FileBrowser,
 * and reads of the Spectrum screen. Timing is real time, and waitFor repeats single frames until a
 * condition holds. Activities are switched by hand: main is paused before a new one is built and
 * resumed after.
 */
package uk.org.milero.spectrum;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app through its manifest with sound off, so frames run at 50 Hz, and plays the
 * user: touches, menu picks, files on external storage, reading the screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SpectrumTestBase {
	static final int WHITE = 0xffcdcdcd, BLACK = 0xff000000, RED = 0xffcd0000;
	protected GcatSpectrumApp app;
	protected ActivityController<GcatSpectrumActivity> main;
	protected SpectrumView view;
	protected File storage;

	@Before
	public void startApp() {
		app = GcatSpectrumApp.getInstance();
		// Sound must be off before the activity starts, to get the 50 Hz pacing the class comment
		// gives.
		app.setSoundOn(false);
		storage = Environment.getExternalStorageDirectory();
		storage.mkdirs();
		main = Robolectric.buildActivity(GcatSpectrumActivity.class).setup();
		view = main.get().findViewById(R.id.View01);
		draw();
	}

	@After
	public void stopApp() {
		main.pause();
	}

	/** What the device does when the view is invalidated. */
	protected Bitmap draw() {
		Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(b));
		return b;
	}

	protected int pixel(int x, int y) {
		// The screen is 320 ARGB pixels wide, with the 256-wide picture starting at x 32, y 24, as
		// startupScreen scans it.
		return view.getSpecScreen()[y * 320 + x];
	}

	/** Lets about n frames run: the emulation thread paces itself at 50 a second of real time. */
	protected void frames(int n) {
		for (int i = 0; i < n; i++) {
			// Idling runs posted work such as toasts, dialogs and started activities; 20 ms is one
			// frame at 50 Hz.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected void waitFor(String what, BooleanSupplier condition) {
		for (int i = 0; !condition.getAsBoolean(); i++) {
			// Allows up to about 1500 frames, near 30 seconds, checking the condition before each
			// frame.
			if (i > 1500) fail("timed out waiting for " + what);
			frames(1);
		}
	}

	/** The ROM's start-up screen: white paper with the copyright line alone in the bottom row. */
	protected boolean startupScreen() {
		int top = 0, bottom = 0;
		for (int x = 32; x < 288; x++)
			for (int y = 0; y < 8; y++) {
				if (pixel(x, 24 + y) != WHITE) top++;
				// 24 + 184 is the top of the last text row, so y 208 to 215 is scanned across the
				// picture's 256 columns.
				if (pixel(x, 24 + 184 + y) == BLACK) bottom++;
			}
		// The top row must be pure white paper, and the bottom row needs over 100 black pixels out
		// of 2048.
		return top == 0 && bottom > 100;
	}

	/** A point on the view where Input finds the key code (or pad direction) k. */
	protected float[] find(int k) {
		// Scans in steps of 2 pixels; the point returned is the first hit plus 3 on each axis.
		for (int y = 0; y < view.getHeight(); y += 2)
			for (int x = 0; x < view.getWidth(); x += 2)
				if (app.getInput().pointToKey(x, y) == k) return new float[] {x + 3, y + 3};
		throw new AssertionError("no place for key " + k);
	}

	/** One touch event with a finger on each of the keys given, pointer ids counting from 0. */
	protected void touch(int action, int... keys) {
		touchFrom(action, 0, keys);
	}

	/** As touch, with pointer ids counting from firstId. */
	protected void touchFrom(int action, int firstId, int... keys) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[keys.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[keys.length];
		for (int i = 0; i < keys.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = firstId + i;
			coords[i] = new MotionEvent.PointerCoords();
			float[] p = find(keys[i]);
			coords[i].x = p[0];
			coords[i].y = p[1];
		}
		long now = SystemClock.uptimeMillis();
		// Down time and event time are the same. The trailing zeros and ones are meta state,
		// button state, the two precisions, device, edge flags, source and flags.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, keys.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/** Types each key in turn; an int[] pair is the first key held while the second is tapped. */
	protected void type(Object... keys) {
		for (Object k : keys) {
			if (k instanceof int[]) {
				int[] pair = (int[])k;
				touch(MotionEvent.ACTION_DOWN, pair[0]);
				// The second finger goes down as pointer index 1, shifted into the action's upper
				// bits. It is lifted first and the held key last.
				touch(MotionEvent.ACTION_POINTER_DOWN | (1 << 8), pair);
				frames(5);
				touch(MotionEvent.ACTION_POINTER_UP | (1 << 8), pair);
				touch(MotionEvent.ACTION_UP, pair[0]);
			} else {
				touch(MotionEvent.ACTION_DOWN, (Integer)k);
				frames(5);
				touch(MotionEvent.ACTION_UP, (Integer)k);
			}
			// A gap of 8 frames after each key lets the release be seen before the next press.
			frames(8);
		}
	}

	protected File write(String name, byte[] data) throws Exception {
		File f = new File(storage, name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(data);
		}
		return f;
	}

	/** Load... then, in FileBrowser, up with "../" and down through folders to dir. */
	protected FileBrowser openBrowser(File dir) {
		shadowOf(main.get()).clickMenuItem(1000);
		Intent intent = shadowOf(main.get()).getNextStartedActivity();
		main.pause();
		FileBrowser browser = Robolectric.buildActivity(FileBrowser.class, intent).setup().get();
		// Climbs while dir is not under the current folder. Adding a trailing slash to both paths
		// stops /a/b from matching /a/bc.
		String path = dir.getPath() + "/";
		while (!path.startsWith(FileBrowser.getCurrentPath().getPath().replaceAll("/$", "") + "/")) click(browser, "../");
		for (String part : path.substring(FileBrowser.getCurrentPath().getPath().length()).split("/"))
			if (!part.isEmpty()) click(browser, part + "/");
		return browser;
	}

	/** Picks the file in FileBrowser and returns to the emulator screen. */
	protected FileBrowser pick(File f) {
		FileBrowser browser = openBrowser(f.getParentFile());
		click(browser, f.getName());
		main.resume();
		return browser;
	}

	protected void click(android.app.ListActivity list, String item) {
		int position = ((FileListAdapter)list.getListAdapter()).getPosition(item);
		// getPosition gives -1 for an item that is not in the adapter.
		if (position < 0) throw new AssertionError(item + " is not listed");
		list.getListView().performItemClick(null, position, position);
	}
}
