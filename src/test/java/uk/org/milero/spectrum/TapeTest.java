/*
 * Plays TAP and TZX files through the menu items and checks tape position, playing state, speed,
 * toasts and the screens that tape blocks bring up. LOAD is typed on the keyboard where a program
 * must run. A playing tape is watched through isTapePlaying and getCurrentTapeBlock.
 */
package uk.org.milero.spectrum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class TapeTest extends SpectrumTestBase {

	private void typeLoad() {
		waitFor("the start-up screen", this::startupScreen);
		type(28, 18, 20, 22, 39, new int[] {38, 19}, new int[] {38, 19}, 29);
	}

	private Menu menu;

	/** The options menu as the framework prepares it on each opening. */
	private Menu menu() {
		// The menu is created once per test but prepared on every call, so items 1005 and 1003
		// appear or vanish with the tape state.
		if (menu == null) {
			menu = new RoboMenu(main.get());
			main.get().onCreateOptionsMenu(menu);
		}
		main.get().onPrepareOptionsMenu(menu);
		return menu;
	}

	@Test
	public void tapLoadsWithLoadQuotesAtNormalSpeedAndStopsAtItsEnd() throws Exception {
		app.setFastLoadingEnabled(false);
		pick(write("border.tap", Files.tap(Files.program())));
		assertEquals("border.tap", new java.io.File(app.getLastTapeLoaded()).getName());
		// Picking a tape only loads it: it sits at block 0 and is not playing.
		assertEquals(0, app.getCurrentTapeBlock());
		assertFalse(app.isTapePlaying());
		typeLoad();
		assertNotNull(menu().findItem(1005));
		shadowOf(main.get()).clickMenuItem(1005);
		assertTrue(app.isTapePlaying());
		assertNotNull(menu().findItem(1003));
		frames(60);
		// 60 frames is over a second, and at normal speed the two blocks are still loading.
		assertTrue("still loading at 50 Hz", app.isTapePlaying());
		waitFor("the program's red border", () -> pixel(0, 0) == RED);
		waitFor("the tape's end", () -> !app.isTapePlaying());
		// At its end the tape is back at block 0, and 1005 can play it again.
		assertEquals(0, app.getCurrentTapeBlock());
		assertNotNull(menu().findItem(1005));
		shadowOf(main.get()).clickMenuItem(1005);
		assertTrue(app.isTapePlaying());
		shadowOf(main.get()).clickMenuItem(1003);
		assertFalse(app.isTapePlaying());
	}

	@Test
	public void tzxLoadsAtFullSpeedWithFastLoading() throws Exception {
		byte[][] p = Files.program();
		pick(write("border.tzx", Files.tzx(Files.standard(p[0]), Files.standard(p[1]))));
		typeLoad();
		shadowOf(main.get()).clickMenuItem(1005);
		int i = 0;
		// Runs up to 100 frames, about 2 seconds, stopping as soon as playing ends.
		for (; i < 100 && app.isTapePlaying(); i++) frames(1);
		// at 50 frames a second the tape takes 8 seconds
		assertFalse("loaded within 2 seconds", app.isTapePlaying());
		waitFor("the program's red border", () -> pixel(0, 0) == RED);
	}

	@Test
	public void tzxWarningsAndInvalidFiles() throws Exception {
		String[][] cases = {{"154f0000000801000055", "direct recording"}, {"180b000000000044ac0001010000000a", "CSW"},
			{"190e000000" + "0".repeat(28), "generalised data"}};
		for (String[] c : cases) {
			byte[] block = new byte[c[0].length() / 2];
			// Each pair of hex digits becomes one byte, so the repeated zeros add 14 zero bytes.
			for (int i = 0; i < block.length; i++) block[i] = (byte)Integer.parseInt(c[0].substring(2 * i, 2 * i + 2), 16);
			// A standard block comes first, then the unsupported one. The file is still loaded
			// despite the warning.
			pick(write(c[1] + ".tzx", Files.tzx(Files.standard(Files.program()[0]), block)));
			assertEquals("TZX file contains unsupported block type (" + c[1] + "). It may not play properly",
				ShadowToast.getTextOfLatestToast());
			assertTrue(app.getLastTapeLoaded().endsWith(c[1] + ".tzx"));
		}
		pick(write("bad.tzx", new byte[] {'n', 'o', 't', ' ', 'a', ' ', 't', 'a', 'p', 'e'}));
		assertEquals("TZX file is not valid", ShadowToast.getTextOfLatestToast());
		// The invalid file leaves the previous tape in place, with its two blocks and its name.
		assertEquals(2, app.getNumTapeBlocks());
		assertTrue(app.getLastTapeLoaded().endsWith("generalised data.tzx"));
	}

	@Test
	public void tapeStopsAtAPauseOfZeroAndAtAStopIn48KBlock() throws Exception {
		byte[] data = Files.program()[0];
		// The machine starts in 48K mode, so the second stop applies. Each stop leaves the
		// position at the next block, first 1 and then 2.
		pick(write("stops.tzx", Files.tzx(new byte[] {0x20, 0, 0}, new byte[] {0x2a, 0, 0, 0, 0}, Files.standard(data))));
		shadowOf(main.get()).clickMenuItem(1005);
		waitFor("the stop at the pause of 0", () -> !app.isTapePlaying());
		assertEquals(1, app.getCurrentTapeBlock());
		shadowOf(main.get()).clickMenuItem(1005);
		waitFor("the stop in 48K mode", () -> !app.isTapePlaying());
		assertEquals(2, app.getCurrentTapeBlock());
	}

	@Test
	public void browseTapeListsTheBlocksAndSeeks() throws Exception {
		pick(write("border.tap", Files.tap(Files.program())));
		shadowOf(main.get()).clickMenuItem(1006);
		Intent intent = shadowOf(main.get()).getNextStartedActivity();
		main.pause();
		TapeBrowser browser = Robolectric.buildActivity(TapeBrowser.class, intent).setup().get();
		assertEquals("Browsing contents of border.tap", browser.getTitle().toString());
		assertEquals(2, browser.getListAdapter().getCount());
		// The current block is marked with => and <=, and the header's ten-character name, border
		// plus four spaces, follows the block type. The data block has no name.
		assertEquals("=>Standard Speed Data: border    <=", browser.getListAdapter().getItem(0));
		assertEquals("Standard Speed Data", browser.getListAdapter().getItem(1));
		click(browser, "Standard Speed Data");
		assertTrue(browser.isFinishing());
		// Picking the second row seeks to block 1 and closes the browser.
		assertEquals(1, app.getCurrentTapeBlock());
	}

	@Test
	public void messageBlocksShowOverTheScreenOrInADialog() throws Exception {
		waitFor("the start-up screen", this::startupScreen);
		int normal = draw().getPixel(300, 40);
		byte[] data = Files.program()[0];
		app.setFastLoadingEnabled(false);
		pick(write("messages.tzx", Files.tzx(Files.message(2, "Side one"), Files.standard(data),
			Files.message(0, "Turn the tape over"), Files.standard(data))));
		shadowOf(main.get()).clickMenuItem(1005);
		frames(2);
		// The overlay lasts exactly 100 draws for a 2 second message; the bound of 200 keeps the
		// loop finite if it never clears.
		int shown = 0;
		while (shown < 200 && draw().getPixel(300, 40) != normal) shown++;
		assertEquals(100, shown);
		// The wait draws on every check and looks for the dialog after each draw.
		waitFor("the dialog", () -> {
			draw();
			return ShadowAlertDialog.getLatestAlertDialog() != null;
		});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Turn the tape over", shadowOf(dialog).getMessage().toString());
		int block = app.getCurrentTapeBlock();
		frames(20);
		// The tape does not move while the dialog waits; OK lets it finish.
		assertEquals(block, app.getCurrentTapeBlock());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the tape's end", () -> !app.isTapePlaying());
	}

	@Test
	public void selectBlockStopsTheTapeAndItsMenuMovesIt() throws Exception {
		byte[] select = {0x28, 17, 0, 2, 1, 0, 5, 'F', 'i', 'r', 's', 't', 2, 0, 6, 'S', 'e', 'c', 'o', 'n', 'd'};
		byte[] data = Files.program()[0];
		pick(write("menu.tzx", Files.tzx(select, Files.standard(data), Files.standard(data))));
		shadowOf(main.get()).clickMenuItem(1005);
		frames(2);
		// The select block stops the tape by itself.
		assertFalse(app.isTapePlaying());
		draw();
		Intent intent = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(SelectMenu.class.getName(), intent.getComponent().getClassName());
		main.pause();
		SelectMenu menu = Robolectric.buildActivity(SelectMenu.class, intent).setup().get();
		assertEquals(2, menu.getListAdapter().getCount());
		assertEquals("First", menu.getListAdapter().getItem(0));
		click(menu, "Second");
		assertTrue(menu.isFinishing());
		assertTrue(app.isTapePlaying());
		assertEquals(2, app.getCurrentTapeBlock());
	}
}
