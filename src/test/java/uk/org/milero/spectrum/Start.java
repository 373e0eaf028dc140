/*
 * Reads its settings from system properties, so it runs from the test task and asserts nothing.
 * The file must be on external storage before FileBrowser lists it, and main is paused before the
 * browser is built and resumed after the pick.
 */
package uk.org.milero.spectrum;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start, not a test: Robolectric plays the phone. Starts the launcher activity from the
 * manifest, loads the file named by -Dload through Load... and FileBrowser (copied onto external
 * storage first), lets the Spectrum run -Dseconds (default 3), then writes what the view draws to
 * -Dpng (default spectrum.png).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() throws Exception {
		ActivityController<GcatSpectrumActivity> main = Robolectric.buildActivity(GcatSpectrumActivity.class).setup();
		String load = System.getProperty("load", "");
		if (!load.isEmpty()) {
			File source = new File(load);
			// Files here is java.nio.file.Files, which the import puts ahead of the tests' own
			// Files class. Its copy refuses a target that already exists.
			Files.copy(source.toPath(), new File(Environment.getExternalStorageDirectory(), source.getName()).toPath());
			shadowOf(main.get()).clickMenuItem(1000);
			Intent intent = shadowOf(main.get()).getNextStartedActivity();
			main.pause();
			FileBrowser browser = Robolectric.buildActivity(FileBrowser.class, intent).setup().get();
			int position = ((FileListAdapter)browser.getListAdapter()).getPosition(source.getName());
			browser.getListView().performItemClick(null, position, position);
			main.resume();
		}
		// A real sleep, since the emulation paces itself by the clock.
		Thread.sleep(1000L * Integer.parseInt(System.getProperty("seconds", "3")));
		main.pause();
		View view = main.get().findViewById(R.id.View01);
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// The PNG is written at quality 100, a value the lossless format ignores.
		try (FileOutputStream out = new FileOutputStream(System.getProperty("png", "spectrum.png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Wrote " + new File(System.getProperty("png", "spectrum.png")).getAbsolutePath());
	}
}
