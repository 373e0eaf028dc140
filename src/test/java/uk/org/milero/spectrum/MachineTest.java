/*
 * Drives the emulator through touches, the settings screen, menu items and loaded snapshots, then
 * reads the results off the Spectrum screen. Port reader programs report input by storing port
 * bits in the first attribute cell, which cell reads back as a colour pair. typeBorderRed types a
 * BASIC line whose effect shows in the border pixel.
 */
package uk.org.milero.spectrum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;

public class MachineTest extends SpectrumTestBase {

	/** The value that the port reader program stored, read back from its cell's ink and paper. */
	private int cell() {
		// The first pixel gives the ink index. Only the low two bits of the second pixel's paper
		// index are kept, as bits 3 and 4, so a stored 0x1d reads back as ink 5 with paper 3.
		return index(pixel(32, 24)) | (index(pixel(36, 24)) & 3) << 3;
	}

	private static int index(int argb) {
		// Blue maps to bit 0, red to bit 1 and green to bit 2, and any non-zero channel counts:
		// RED gives 2 and WHITE gives 7.
		return ((argb & 0xff) != 0 ? 1 : 0) | ((argb & 0xff0000) != 0 ? 2 : 0) | ((argb & 0xff00) != 0 ? 4 : 0);
	}

	private void typeBorderRed() {
		waitFor("the start-up screen", this::startupScreen);
		// border 5-3, the minus as Sym with J
		type(35, 18, 13, 22, 12, 13, 39, 4, new int[] {38, 26}, 2, 29);
		waitFor("a red border", () -> pixel(0, 0) == RED);
	}

	@Test
	public void startsOnTheRomStartupScreen() {
		waitFor("the start-up screen", this::startupScreen);
		assertEquals(WHITE, pixel(0, 0));
	}

	@Test
	public void keyboardTypesABasicLineAndShowsHeldKeys() {
		float[] b = find(35);
		touch(MotionEvent.ACTION_DOWN, 35);
		assertEquals(BLACK, draw().getPixel((int)b[0] + 4, (int)b[1] + 4));
		touch(MotionEvent.ACTION_UP, 35);
		assertNotEquals(BLACK, draw().getPixel((int)b[0] + 4, (int)b[1] + 4));
		// fingers 1 and 2, at indices 0 and 1 once finger 0 is up: lifting finger 2 frees its own key
		float[] n = find(36);
		// Pointer ids 1 and 2 sit on keys 35 and 36. POINTER_UP with index 1 in the action's upper
		// bits lifts id 2, so 35 must stay dark and 36 must clear.
		touchFrom(MotionEvent.ACTION_MOVE, 1, 35, 36);
		touchFrom(MotionEvent.ACTION_POINTER_UP | (1 << 8), 1, 35, 36);
		assertEquals(BLACK, draw().getPixel((int)b[0] + 4, (int)b[1] + 4));
		assertNotEquals(BLACK, draw().getPixel((int)n[0] + 4, (int)n[1] + 4));
		touchFrom(MotionEvent.ACTION_UP, 1, 35);
		typeBorderRed();
	}

	private void hold(int key, int expected, int idle) {
		touch(MotionEvent.ACTION_DOWN, key);
		waitFor("key " + key + " held", () -> cell() == expected);
		touch(MotionEvent.ACTION_UP, key);
		waitFor("key " + key + " released", () -> cell() == idle);
	}

	@Test
	public void joypadAndFireButtonsPressTheirMappedKeys() throws Exception {
		main.pause();
		// The landscape activity is built fresh after the old one is paused, and in it the
		// keyboard bitmap is null.
		RuntimeEnvironment.setQualifiers("+land");
		main = Robolectric.buildActivity(GcatSpectrumActivity.class).setup();
		view = main.get().findViewById(R.id.View01);
		draw();
		assertEquals(null, app.getInput().getKeyboardBitmap());
		// default pad: up 9, down 8, left 6, right 7, fire 0, all on the half-row at 0xeffe
		pick(write("pad.sna", Files.sna48(Files.portReader(0xeffe))));
		// Half-row keys read 0 while held, so idle is 0x1f and each hold clears bits: 8 gives
		// 0x1d, and 1000 clears two bits at once, giving 0x0d.
		for (int[] h : new int[][] {{8, 0x1d}, {7, 0x1b}, {5, 0x0f}, {6, 0x17}, {9, 0x1e}, {1000, 0x0d}}) hold(h[0], h[1], 0x1f);
		app.getInput().setPadKeys(new int[] {40, 41, 42, 43, 44, 39, 29, 30});
		pick(write("kempston.sna", Files.sna48(Files.portReader(0x1f))));
		// This port reads 1 for each pressed input, so idle is 0 and 1003 sets two bits, giving 5.
		for (int[] h : new int[][] {{40, 8}, {41, 4}, {42, 2}, {43, 1}, {44, 16}, {1003, 5}}) hold(h[0], h[1], 0);
	}

	private ActivityController<OptionsScreen> openSettings() {
		shadowOf(main.get()).clickMenuItem(1002);
		assertEquals(OptionsScreen.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
		main.pause();
		return Robolectric.buildActivity(OptionsScreen.class).setup();
	}

	@Test
	public void settingsShowTheCurrentValuesAndApplyThemOnLeaving() {
		ActivityController<OptionsScreen> options = openSettings();
		OptionsScreen o = options.get();
		Spinner up = o.findViewById(R.id.Spinner01), fire = o.findViewById(R.id.Spinner05);
		// Spinner positions are pad key codes: after the presets, up sits at 40 and fire at 44,
		// the same values getPadKeys returns.
		assertEquals(8, up.getSelectedItemPosition());
		assertEquals(9, fire.getSelectedItemPosition());
		assertEquals(45, up.getAdapter().getCount());
		assertFalse(((CheckBox)o.findViewById(R.id.CheckBox01)).isChecked());
		assertFalse(((CheckBox)o.findViewById(R.id.CheckBox02)).isChecked());
		assertTrue(((CheckBox)o.findViewById(R.id.CheckBox03)).isChecked());
		int[][] presets = {{R.id.Button02, 6}, {R.id.Button03, 8}, {R.id.Button04, 3}, {R.id.Button05, 10},
			{R.id.Button06, 27}, {R.id.Button01, 40}};
		for (int[] p : presets) {
			o.findViewById(p[0]).performClick();
			assertEquals(p[1], up.getSelectedItemPosition());
		}
		assertEquals(44, fire.getSelectedItemPosition());
		((CheckBox)o.findViewById(R.id.CheckBox02)).setChecked(true);
		((CheckBox)o.findViewById(R.id.CheckBox03)).setChecked(false);
		// Settings apply on pause; the checks after it tie CheckBox02 to sound on and CheckBox03
		// to fast loading off.
		options.pause();
		int[] pad = new int[8];
		app.getInput().getPadKeys(pad);
		assertEquals(40, pad[0]);
		assertEquals(44, pad[4]);
		assertTrue(app.getSoundOn());
		assertFalse(app.isFastLoadingEnabled());
	}

	@Test
	public void the128KBoxSwitchesTheMachineAndLeavingUnchangedKeepsItRunning() throws Exception {
		typeBorderRed();
		ActivityController<OptionsScreen> options = openSettings();
		options.pause();
		main.resume();
		frames(10);
		assertEquals(RED, pixel(0, 0));
		options = openSettings();
		((CheckBox)options.get().findViewById(R.id.CheckBox01)).setChecked(true);
		options.pause();
		main.resume();
		// Ticking CheckBox01 sets hardware mode 1 and restarts into the 128K start-up screen, with
		// a white border rather than the red one.
		assertEquals(1, app.getHardwareMode());
		waitFor("the 128K start-up screen", () -> startupScreen() && pixel(0, 0) == WHITE);
		pick(write("paged.sna", Files.sna128(Files.portReader(0x1f))));
		// Cell 0 means the program paged in from bank 3 is running and the port reads idle.
		waitFor("the program in bank 3", () -> cell() == 0);
		options = openSettings();
		((CheckBox)options.get().findViewById(R.id.CheckBox01)).setChecked(false);
		options.pause();
		main.resume();
		assertEquals(0, app.getHardwareMode());
		waitFor("the 48K start-up screen", this::startupScreen);
	}

	@Test
	public void soundSendsEachFramesBeeperToTheAudioTrack() throws Exception {
		List<byte[]> written = new ArrayList<>();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.add(data.clone()));
		pick(write("beep.sna", Files.sna48(Files.BEEPER)));
		frames(20);
		assertTrue(written.isEmpty());
		main.pause();
		app.setSoundOn(true);
		main.resume();
		waitFor("audio", () -> written.size() > 10);
		main.pause();
		// Frame 5 skips the first buffers. Silence is byte 128, so between 51 and 261 differing
		// bytes means the beeper changed level within the frame.
		byte[] frame = written.get(5);
		assertEquals(312, frame.length);
		int loud = 0;
		for (byte b : frame) if (b != (byte)128) loud++;
		assertTrue(loud > 50 && loud < 262);
	}

	@Test
	public void resetRestartsTheRom() {
		typeBorderRed();
		// Menu item 1004 resets, bringing back the white border and the start-up screen.
		shadowOf(main.get()).clickMenuItem(1004);
		waitFor("the start-up screen after reset", () -> startupScreen() && pixel(0, 0) == WHITE);
	}
}
