package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Board view (mode 24) and building editor (mode 25), driven by keys from player 0's turn menu.
 */
public class BoardViewTest {
	// Main menu, new game with the default players, then Fire until player 0's turn menu (mode 13)
	private static void toTurnMenu() throws Exception {
		for (int i = 0; i < 300 && !(Emulator.mode() == 13 && ((Integer) Emulator.get("unnamed.GameState", "current", null)).intValue() == 0); i++) Emulator.key(Emulator.FIRE, 200);
		Emulator.waitMode(13, 1000);
		Emulator.sleep(600);
	}

	private static int[] board(String field) throws Exception {
		return (int[]) Emulator.get("unnamed.GameState", field, null);
	}

	private static Object player0() throws Exception {
		return ((Object[]) Emulator.get("unnamed.GameState", "players", null))[0];
	}

	private static int cash() throws Exception {
		return ((Integer) Emulator.get("unnamed.Player", "money", player0())).intValue();
	}

	// A GameState method of no argument (sq < 0) or of a square
	private static int call(String method, int sq) throws Exception {
		Object r = Emulator.type("unnamed.GameState").getMethod(method, sq < 0 ? new Class[0] : new Class[] {int.class}).invoke(null, sq < 0 ? new Object[0] : new Object[] {sq});
		return r instanceof Boolean ? ((Boolean) r).booleanValue() ? 1 : 0 : ((Integer) r).intValue();
	}

	// Keys: U D L R F(ire)
	private static void keys(String ks) {
		for (char c : ks.toCharArray()) Emulator.key(c == 'F' ? Emulator.FIRE : -1 - "UDLR".indexOf(c), 500);
	}

	// Waits for a screen pixel (frames may be caught mid-paint)
	private static int pixel(int x, int y, int rgb) {
		for (int i = 0; i < 20 && (Emulator.screen().getRGB(x, y) & 0xFFFFFF) != rgb; i++) Emulator.sleep(50);
		return Emulator.screen().getRGB(x, y) & 0xFFFFFF;
	}

	@Test
	public void buildSellMortgageFromBoardView() throws Exception {
		Emulator.startGame();
		try {
			toTurnMenu();
			int[] owner = board("owner"), level = board("level");
			owner[6] = owner[8] = owner[9] = 0;
			Emulator.set("unnamed.Player", "money", player0(), 2000);
			keys("DDF"); // Property
			assertEquals(24, Emulator.mode());
			keys("LLLLLLFF"); // square 6, Build
			assertEquals(25, Emulator.mode());
			keys("UURURUFF"); // a second house on 6 waits for 8 and 9; Yes
			assertEquals(24, Emulator.mode());
			assertEquals(1850, cash());
			assertEquals(1, level[6]);
			assertEquals(1, level[8]);
			assertEquals(1, level[9]);
			assertEquals(29, call("getHousesLeft", -1));
			keys("DFUF"); // Mortgage refused while the group has houses
			keys("FDLDLDFF"); // Build, sell all three, Yes
			assertEquals(0, call("isMortgaged", 9));
			assertEquals(1925, cash());
			assertEquals(0, level[6] + level[8] + level[9]);
			assertEquals(32, call("getHousesLeft", -1));
			keys("DFUF"); // Mortgage 6, Yes (the offer selects No)
			assertEquals(1, call("isMortgaged", 6));
			assertEquals(1975, cash());
			assertEquals(0xA0A0A0, pixel(54, 132, 0xA0A0A0)); // square 6 on the ring greys
			keys("FDFUF"); // Lift mortgage, Yes
			assertEquals(0, call("isMortgaged", 6));
			assertEquals(1920, cash());
		} finally {
			Emulator.stopGame();
		}
	}
}
