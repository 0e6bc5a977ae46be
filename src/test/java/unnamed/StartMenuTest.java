/*
 * Drives the running MIDlet with key presses through the Emulator helper and reads its internal
 * fields by reflection to check the start sequence, the main menu, its screens, persistence and
 * the game picker. Screens are identified by Emulator.mode: 0 is the sound question, 1 the splash
 * and 2 the main menu. Most tests reach the menu through menu(); the first starts the MIDlet class
 * directly. The helpers g, flag, selected and entries read fields of the GameState2 object
 * returned by Emulator.screens() and of MonopolyCanvas. restart relaunches the MIDlet in the same
 * emulator, whose RMS stays in memory, so a save or an exit can be checked after a new start.
 * tearDown stops the game after every test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** Start, main menu, statistics, settings and game picker, driven by keys in the running MIDlet. */
public class StartMenuTest {
	/**
	 * Class names used for reflective access.
	 */
	private static final String G2 = "unnamed.GameState2", MC = "unnamed.MonopolyCanvas";

	@After
	public void tearDown() throws Throwable {
		Emulator.stopGame();
	}

	@Test
	public void startRunsLoadingSoundQuestionSplashToMenuAndKeysMoveTheMenu() throws Throwable {
		// Starting from the MIDlet class, rather than through startGame, makes the loading screen
		// and the sound question observable.
		Emulator.start("com.ea.monopoly.MonopolyMIDlet");
		Emulator.waitMode(0, 10000);
		Emulator.sleep(300);
		assertEquals("Play with sound?", Emulator.get("unnamed.MenuView", "title", g("drawList")).toString());
		// UP then FIRE picks the answer that turns sound on, as flag 0 and soundEnabled then show.
		Emulator.key(Emulator.UP, 300);
		Emulator.key(Emulator.FIRE, 0);
		Emulator.waitMode(1, 3000);
		assertTrue(flag(0) && (Boolean) Emulator.get(MC, "soundEnabled", null));
		// Waits for splashStep to reach 0, 1 and 2 in turn, each within 5 s and while still in
		// mode 1.
		for (int phase = 0; phase < 3; phase++) {
			for (long end = System.currentTimeMillis() + 5000; (Integer) g("splashStep") < phase; Emulator.sleep(20)) {
				assertTrue(System.currentTimeMillis() < end && Emulator.mode() == 1);
			}
		}
		Emulator.waitMode(2, 3000);
		Emulator.sleep(300);
		// MonopolyCanvas.keyPressed maps RIGHT/LEFT to action 5/4, which move the main menu
		assertEquals("New game", selected());
		Emulator.key(Emulator.RIGHT, 400);
		assertEquals("Statistics", selected());
		Emulator.key(Emulator.LEFT, 400);
		// The menu wraps: LEFT from the first entry, New game, selects the last entry, Exit.
		Emulator.key(Emulator.LEFT, 400);
		assertEquals("Exit", selected());
	}

	@Test
	public void mainMenuOpensEachScreen() throws Throwable {
		menu();
		assertEquals("New game,Statistics,Settings,More games,Help,About,Exit,", entries());
		// modes[i] is the screen reached after pressing RIGHT i times from New game, so each
		// SOFT_RIGHT must return to the menu with New game selected again.
		int[] modes = {7, 70, 3, 42, 4, 5};
		for (int i = 0; i < modes.length; i++) {
			for (int k = 0; k < i; k++) Emulator.key(Emulator.RIGHT, 400);
			Emulator.key(Emulator.FIRE, 0);
			Emulator.waitMode(modes[i], 3000);
			if (modes[i] == 5) {
				String version = Emulator.midlet.getAppProperty("MIDlet-Version");
				assertTrue(version != null && g("listText").toString().endsWith("Version " + version));
			}
			Emulator.sleep(300);
			Emulator.key(Emulator.SOFT_RIGHT, 0);
			Emulator.waitMode(2, 3000);
			Emulator.sleep(300);
		}
	}

	@Test
	public void continueIsOfferedWithASavedGameAndResumesIt() throws Throwable {
		menu();
		// The MIDlet is stopped before GameState is changed from the test thread.
		Emulator.set(MC, "stopRequested", null, Boolean.TRUE);
		Emulator.stop(3000);
		// a saved game: player 0 (human) against one computer player, player 0 to move
		Emulator.call(null, "unnamed.GameState", "setPlayerCount", 2);
		Emulator.call(Emulator.call(null, "unnamed.GameState", "getPiece", 0), "unnamed.Player", "setHuman", true);
		Emulator.call(Emulator.call(null, "unnamed.GameState", "getPiece", 1), "unnamed.Player", "setHuman", false);
		Emulator.call(null, "unnamed.GameState", "setCurrentPlayer", 0);
		Emulator.call(null, "unnamed.GameState", "newGame");
		Emulator.call(null, MC, "saveGame");
		restart();
		// 29 is the length of "Continue,New game,Statistics,".
		assertEquals("Continue,New game,Statistics,", entries().substring(0, 29));
		// RIGHT moves to New game. FIRE asks whether to overwrite the save, and the second FIRE
		// takes the default No, leaving the menu on Continue.
		Emulator.key(Emulator.RIGHT, 400);
		Emulator.key(Emulator.FIRE, 400);
		assertTrue(((Object[]) Emulator.get("unnamed.MenuView", "rowText", g("drawList")))[0].toString().startsWith("The saved game will"));
		Emulator.key(Emulator.FIRE, 400); // the default answer is No
		assertEquals(2, Emulator.mode());
		assertEquals("Continue", selected());
		Emulator.key(Emulator.FIRE, 0);
		Emulator.waitMode(13, 5000);
		assertEquals(2, Emulator.call(null, "unnamed.GameState", "getPlayerCount"));
	}

	@Test
	public void exitSavesSettingsAndStatisticsAndSettingsPersistAcrossStarts() throws Throwable {
		menu();
		Emulator.set(MC, "gamesPlayed", null, 5);
		Emulator.set(MC, "bestCash", null, 2300);
		((int[]) Emulator.get(MC, "winsByLevel", null))[1] = 2;
		((int[]) Emulator.get(MC, "gamesByLevel", null))[1] = 3;
		// LEFT from New game selects Exit, and UP moves the confirmation to Yes.
		Emulator.key(Emulator.LEFT, 400);
		Emulator.key(Emulator.FIRE, 400);
		Emulator.key(Emulator.UP, 300);
		Emulator.press(Emulator.FIRE); // Yes: the MIDlet ends before the key's release
		// Waits up to 3 s for the MIDlet to leave the bridge.
		for (long end = System.currentTimeMillis() + 3000; MIDletBridge.getCurrentMIDlet() == Emulator.midlet; Emulator.sleep(20)) {
			assertTrue(System.currentTimeMillis() < end);
		}
		restart();
		Emulator.key(Emulator.RIGHT, 400);
		Emulator.key(Emulator.FIRE, 0);
		Emulator.waitMode(70, 3000);
		// Games won shows 2, the sum of winsByLevel after only index 1 was set.
		assertEquals("Games played|-- 5|Games won|-- 2|Richest finish|-- 2300|Wins vs easy|-- 0|Wins vs normal|-- 2|Wins vs hard|-- 0"
				+ "|Games vs easy|-- 0|Games vs normal|-- 3|Games vs hard|-- 0", g("listText").toString());
		Emulator.key(Emulator.SOFT_RIGHT, 0);
		Emulator.waitMode(2, 3000);
		// settings: vibration off, animations "Some", statistics reset after the confirmation
		Emulator.sleep(300);
		Emulator.key(Emulator.RIGHT, 400);
		Emulator.key(Emulator.RIGHT, 400);
		Emulator.key(Emulator.FIRE, 0);
		Emulator.waitMode(3, 3000);
		for (int k : new int[] {Emulator.DOWN, Emulator.RIGHT, Emulator.DOWN, Emulator.LEFT, Emulator.DOWN, Emulator.FIRE, Emulator.UP, Emulator.FIRE}) {
			Emulator.key(k, 300);
		}
		// The reset sets stat -3 to 0.
		assertEquals(0, Emulator.call(null, "unnamed.GameState", "getStat", -3));
		Emulator.key(Emulator.SOFT_RIGHT, 0);
		Emulator.waitMode(2, 3000);
		restart();
		// After restart the flags and the cleared bestCash come back from the store.
		assertFalse(flag(3));
		assertTrue(flag(5) && !flag(6));
		assertEquals(0, Emulator.get(MC, "bestCash", null));
	}

	@Test
	public void gamePickerBrowsesConfirmsAndHandsTheAddressToThePlatform() throws Throwable {
		// Collects MicroEmulator's messages, where the platform request shows up.
		final Vector<String> messages = new Vector<String>();
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable t) {
				messages.add(text);
			}
		});
		menu();
		for (int k = 0; k < 3; k++) Emulator.key(Emulator.RIGHT, 400);
		Emulator.key(Emulator.FIRE, 0);
		Emulator.waitMode(42, 3000);
		// RIGHT changes the game and DOWN moves the focus. The first FIRE opens the confirmation
		// (state 4), and the second requests the address stored in the MG_CATURI_ property of the
		// chosen game.
		assertEquals(0, g("pickerFocus"));
		Emulator.key(Emulator.RIGHT, 600);
		assertEquals(1, g("pickerGame"));
		Emulator.key(Emulator.DOWN, 300);
		assertEquals(1, g("pickerFocus"));
		Emulator.key(Emulator.FIRE, 300);
		assertEquals(4, g("pickerState"));
		Emulator.key(Emulator.FIRE, 300);
		String url = Emulator.midlet.getAppProperty("MG_CATURI_" + ((String[]) g("gameNames"))[((int[]) g("gameIndexes"))[1]]);
		for (long end = System.currentTimeMillis() + 3000; !messages.toString().contains(url); Emulator.sleep(20)) {
			assertTrue(System.currentTimeMillis() < end);
		}
		// MicroEmulator only reports the address and returns false: the game goes on
		assertTrue(url.startsWith("http://localhost"));
		// The picker goes back to state 0 and no stop is requested, so the MIDlet keeps running.
		assertEquals(0, g("pickerState"));
		assertFalse((Boolean) Emulator.get(MC, "stopRequested", null));
		Emulator.key(Emulator.SOFT_RIGHT, 0);
		Emulator.waitMode(2, 3000);
	}

	private static void menu() throws Throwable {
		Emulator.startGame();
		Emulator.sleep(300);
	}

	/**
	 * Reads a field of the GameState2 instance returned by Emulator.screens().
	 */
	private static Object g(String field) throws Throwable {
		return Emulator.get(G2, field, Emulator.screens());
	}

	private static boolean flag(int i) throws Throwable {
		return ((boolean[]) Emulator.get(MC, "settingFlags", null))[i];
	}

	private static String selected() throws Throwable {
		return Emulator.call(g("bottomMenu"), "unnamed.MenuView", "getSelectedText").toString();
	}

	// The main menu's selectable entries
	private static String entries() throws Throwable {
		// Only non-null rows whose rowFlags have bit 0 set are listed.
		Object menu = g("bottomMenu");
		Object[] text = (Object[]) Emulator.get("unnamed.MenuView", "rowText", menu);
		int[] flags = (int[]) Emulator.get("unnamed.MenuView", "rowFlags", menu);
		String s = "";
		for (int i = 0; i < text.length; i++) {
			if (text[i] != null && (flags[i] & 1) != 0) s += text[i] + ",";
		}
		return s;
	}

	// Ends the game and starts the MIDlet again in the same emulator (same in-memory RMS), to the main menu
	private static void restart() throws Throwable {
		Emulator.stopGame();
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		Emulator.midlet = MIDletBridge.getCurrentMIDlet();
		Emulator.waitFor(Displayable.class, 5000);
		Emulator.waitMode(0, 10000);
		// FIRE is pressed up to 20 times while on the sound question, then the test waits for the
		// main menu.
		for (int i = 0; i < 20 && Emulator.mode() == 0; i++) Emulator.key(Emulator.FIRE, 300);
		Emulator.waitMode(2, 20000);
		Emulator.sleep(300);
	}
}
