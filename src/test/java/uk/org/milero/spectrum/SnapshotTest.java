/*
 * Loads SNA, Z80 and bad files through the file browser and checks that each one runs, sets the
 * hardware mode and toasts what it should. Each store program paints its value's paper into the
 * first attribute cell, so runs waits on that colour and then checks the mode. Values differ
 * between loads so that a wait cannot pass on the previous program.
 */
package uk.org.milero.spectrum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SnapshotTest extends SpectrumTestBase {

	private int cell() {
		return view.getSpecScreen()[24 * 320 + 36];
	}

	/** The colour of the paper that an attribute value gives. */
	private static int paper(int value) {
		// Attribute bit 3 is blue, bit 4 red and bit 5 green, each at level 0xcd: paper(0x10) is
		// RED and paper(0x20) is 0xff00cd00.
		return 0xff000000 | ((value & 0x10) != 0 ? 0xcd0000 : 0) | ((value & 0x20) != 0 ? 0xcd00 : 0) | ((value & 0x08) != 0 ? 0xcd : 0);
	}

	/** Loads the file; the program in it stores value, whose paper colour shows in its cell. */
	private void runs(String name, byte[] data, int value, int mode) throws Exception {
		pick(write(name, data));
		waitFor(name + " running", () -> cell() == paper(value));
		assertEquals(name, mode, app.getHardwareMode());
	}

	@Test
	public void browserListsFoldersAndSpectrumFilesAndMovesBetweenFolders() throws Exception {
		new File(storage, "games").mkdir();
		new File(storage, ".hidden").mkdir();
		for (String name : new String[] {"b.SNA", "a.z80", "t.tap", "x.TZX", "notes.txt", "games/inner.sna"}) write(name, new byte[1]);
		FileBrowser browser = openBrowser(storage);
		List<String> items = new ArrayList<>();
		for (int i = 0; i < browser.getListAdapter().getCount(); i++) items.add((String)browser.getListAdapter().getItem(i));
		// The parent link comes first, then folders and the four snapshot and tape extensions in
		// any case, sorted by name ignoring case. The dot folder and notes.txt are left out.
		assertEquals(List.of("../", "a.z80", "b.SNA", "games/", "t.tap", "x.TZX"), items);
		click(browser, "games/");
		assertEquals(new File(storage, "games").getPath(), FileBrowser.getCurrentPath().getPath());
		// Inside games: the parent link and inner.sna.
		assertEquals(2, browser.getListAdapter().getCount());
		click(browser, "../");
		assertEquals(storage.getPath(), FileBrowser.getCurrentPath().getPath());
		click(browser, "b.SNA");
		assertTrue(browser.isFinishing());
	}

	@Test
	public void z80VersionsAndMachinesLoadAndRun() throws Exception {
		runs("v1.z80", Files.z80(1, 0, 0, Files.store(0x08)), 0x08, 0);
		runs("v2-128.z80", Files.z80(2, 3, 0, Files.store(0x10)), 0x10, 1);
		runs("v3-48.z80", Files.z80(3, 0, 0, Files.store(0x18)), 0x18, 0);
		runs("v3-128.z80", Files.z80(3, 4, 0, Files.store(0x20)), 0x20, 1);
		// No toast at all means none of these files drew a warning.
		assertEquals(null, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void z80WarningsInvalidFilesAndJoystickTypes() throws Exception {
		String[][] warnings = {{"7", "Z80 file is for unsupported machine type and may not work correctly", "1"},
			{"1", "Z80 file specifies unsupported hardware (Interface 1) and may not work correctly", "0"},
			{"2", "Z80 file specifies unsupported hardware (SAMRAM) and may not work correctly", "0"},
			{"3", "Z80 file specifies unsupported hardware (M.G.T.) and may not work correctly", "0"}};
		int value = 0x08;
		for (String[] w : warnings) {
			// Joystick type 1 in each file leaves the pad at 40 and 44 afterwards, and only hw 7
			// ends in mode 1.
			runs("hw" + w[0] + ".z80", Files.z80(3, Integer.parseInt(w[0]), 1, Files.store(value)), value, Integer.parseInt(w[2]));
			assertEquals(w[1], ShadowToast.getTextOfLatestToast());
			value += 0x08;
		}
		int[] pad = new int[8];
		app.getInput().getPadKeys(pad);
		assertEquals(40, pad[0]);
		assertEquals(44, pad[4]);
		pick(write("bad.z80", new byte[] {1, 2, 3}));
		assertEquals("Z80 file is invalid", ShadowToast.getTextOfLatestToast());
		// After the refused file, the last good program still shows, since the loop's final value
		// was 0x20.
		frames(5);
		assertEquals(paper(0x20), cell());
		runs("sinclair2.z80", Files.z80(1, 0, 2, Files.store(0x08)), 0x08, 0);
		app.getInput().getPadKeys(pad);
		// Joystick type 2 sets the up key to 3.
		assertEquals(3, pad[0]);
	}

	@Test
	public void snaFilesOf48KAnd128KLoadAndBadOnesAreRefused() throws Exception {
		runs("a.sna", Files.sna48(Files.store(0x10)), 0x10, 0);
		runs("b.sna", Files.sna128(Files.store(0x20)), 0x20, 1);
		pick(write("bad.sna", new byte[100]));
		assertEquals("SNA file is invalid", ShadowToast.getTextOfLatestToast());
		// Mode 1 from b.sna stays, so the refused file changed nothing.
		assertEquals(1, app.getHardwareMode());
	}

	@Test
	public void saveSnapshotWritesNumberedFilesThatLoadBackAndRunOn() throws Exception {
		// waits for Kempston fire, then stores a second value
		byte[] program = {0x3e, 0x10, 0x32, 0x00, 0x58, (byte)0xdb, 0x1f, (byte)0xe6, 0x10, 0x28, (byte)0xfa,
			0x3e, 0x20, 0x32, 0x00, 0x58, 0x18, (byte)0xfe};
		app.setSoundOn(true);
		runs("game.sna", Files.sna48(program), 0x10, 0);
		// Two saves give game-1.z80 and game-2.z80, numbered after the last loaded file's name.
		shadowOf(main.get()).clickMenuItem(1001);
		shadowOf(main.get()).clickMenuItem(1001);
		File saved = new File(storage, "game-1.z80");
		assertTrue(saved.exists());
		assertTrue(new File(storage, "game-2.z80").exists());
		runs("other.sna", Files.sna48(Files.store(0x08)), 0x08, 0);
		pick(saved);
		waitFor("the saved screen", () -> cell() == paper(0x10));
		// The fire the program waits for comes through setKeyRow(8, 0xef). Reaching 0x20 shows the
		// loaded save resumed inside its wait loop.
		app.setKeyRow(8, 0xef);
		waitFor("the program running on", () -> cell() == paper(0x20));
	}
}
