package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A whole game through the screens: setup pages, computer turns, game over, save and continue.
 * Keys go in as a user would press them; the model is read by reflection.
 */
public class GameFlowTest {
	private static final String GS = "unnamed.GameState", G2 = "unnamed.GameState2", MV = "unnamed.MenuView", P = "unnamed.Player";

	private static Object screen(String f) throws Exception {
		return Emulator.get(G2, f, Emulator.screens());
	}

	private static int gs(String f) throws Exception {
		return (Integer) Emulator.get(GS, f, null);
	}

	private static Object piece(int i) throws Exception {
		return ((Object[]) Emulator.get(GS, "players", null))[i];
	}

	private static Object pv(int i, String f) throws Exception {
		return Emulator.get(P, f, piece(i));
	}

	private static int[] owners() throws Exception {
		return (int[]) Emulator.get(GS, "owner", null);
	}

	private static int[] row(int r) throws Exception {
		return ((int[][]) screen("menuTable"))[r];
	}

	// Presses a key once the menus' opening animations, which ignore keys, are over
	private static void key(int k) throws Exception {
		for (int i = 0; i < 50 && (Integer) Emulator.get(MV, "animTimer", screen("drawList")) + (Integer) Emulator.get(MV, "animTimer", screen("bottomMenu")) > 0; i++)
			Emulator.sleep(20);
		Emulator.key(k, 60);
	}

	// Moves the setup cursor to row r, then steps its option to v (RIGHT), or for v < 0 selects the row
	private static void pick(int r, int v) throws Exception {
		for (int i = 0; i < 16 && (Integer) screen("tableRow") != r; i++) key(Emulator.DOWN);
		for (int i = 0; i < 8 && v >= 0 && row(r)[3] != v; i++) key(Emulator.RIGHT);
		assertEquals(r + " " + v, screen("tableRow") + " " + (v < 0 ? v : row(r)[3]));
		if (v < 0) key(Emulator.FIRE);
		Emulator.sleep(200);
	}

	private static int selected(Object menu) throws Exception {
		int s = (Integer) Emulator.get(MV, "selected", menu);
		return s < 0 ? -1 : ((int[]) Emulator.get(MV, "rowValues", menu))[s];
	}

	private static boolean has(Object menu, int value) throws Exception {
		for (int v : (int[]) Emulator.get(MV, "rowValues", menu)) if (v == value) return true;
		return false;
	}

	// Main menu: moves to the entry of action a and selects it
	private static void menu(int a) throws Exception {
		for (int i = 0; i < 12 && selected(screen("bottomMenu")) != a; i++) key(Emulator.RIGHT);
		key(Emulator.FIRE);
		Emulator.sleep(200);
	}

	private static boolean popupOpen() throws Exception {
		return (Boolean) Emulator.get(MV, "laidOut", screen("drawList")) && ((Boolean) screen("actionDone") || Emulator.mode() == 28);
	}

	// The open popup's lines as one text
	private static String popup() throws Exception {
		Object dl = screen("drawList");
		StringBuilder b = new StringBuilder();
		Object[] rows = (Object[]) Emulator.get(MV, "rowText", dl);
		for (int i = -1; i < (Integer) Emulator.get(MV, "lastIndex", dl); i++) {
			Object t = i < 0 ? Emulator.get(MV, "title", dl) : rows[i];
			if (t != null) b.append(new String((byte[]) Emulator.get("unnamed.PackedText", "data", t), (Integer) Emulator.get("unnamed.PackedText", "offset", t),
					(Short) Emulator.get("unnamed.PackedText", "length", t), "ISO-8859-1")).append(' ');
		}
		return b.toString();
	}

	/**
	 * Settings: effects off; then a new game with the given seat types (0 empty, 1 human, 2-4 computer),
	 * default rules; the human (seat 0) starts if humanFirst. Returns once the game runs.
	 */
	private static void newGame(boolean humanFirst, int... types) throws Exception {
		menu(15);
		Emulator.waitMode(3, 2000);
		pick(3, 0);
		Emulator.key(Emulator.SOFT_RIGHT, 300);
		Emulator.waitMode(2, 2000);
		menu(39);
		Emulator.waitMode(7, 2000);
		for (int i = 0; i < 4; i++) pick(1 + 2 * i, types[i]);
		pick(0, -1);
		while ((Integer) screen("setupPage") != 3) Emulator.sleep(20);
		if (humanFirst) Emulator.set(GS, "current", null, 0);
		Emulator.key(Emulator.FIRE, 100);
		while (Emulator.mode() == 7 || Emulator.mode() == 9) Emulator.sleep(10);
	}

	// One user step: where a menu offers no (65), answers yes; then presses 5
	private static void step() throws Exception {
		if (popupOpen() && selected(screen("drawList")) == 65) key(Emulator.UP);
		key(Emulator.FIRE);
	}

	@Test
	public void setupPagesValidatePlayersApplyRulesAndStartTheGame() throws Exception {
		Emulator.startGame();
		try {
			menu(39);
			Emulator.waitMode(7, 2000);
			pick(1, 3); // four computers
			pick(0, -1);
			assertTrue(popup(), popup().contains("must be human"));
			key(Emulator.FIRE);
			for (int i = 0; i < 4; i++) pick(1 + 2 * i, i == 0 ? 1 : 0); // one human alone
			pick(0, -1);
			assertTrue(popup(), popup().contains("two players are needed"));
			key(Emulator.FIRE);
			// {human, empty, computer}: the computer takes the human's colour
			pick(5, 2);
			pick(6, 0);
			pick(0, -1);
			assertTrue(popup(), popup().contains("same token"));
			key(Emulator.FIRE);
			// the page now holds {human 0, computer 0}: emptying seat 1 leaves its colour 0 unused
			pick(3, 0);
			pick(5, 2);
			pick(6, 2);
			pick(9, -1);
			assertEquals(1, screen("setupPage"));
			int[] rules = {1, 0, 2, 3, 1, 1, 1, 0}; // sealed, 3 houses, +250, $2000, $100, jackpot, 2 lots, no limit
			for (int r = 0; r < 8; r++) pick(r, rules[r]);
			pick(8, -1);
			assertEquals("1 4 250 2000 100 true 2 false", gs("auctionMode") + " " + gs("maxLevel") + " " + gs("goLandingRule") + " " + gs("startCash") + " "
					+ gs("passGoBonus") + " " + Emulator.get(GS, "freeParking", null) + " " + gs("startProperties") + " " + Emulator.get(GS, "buildingLimit", null));
			pick(0, -1);
			assertEquals(2, screen("setupPage")); // dice page, no false "same token"
			int starter = row(14)[1];
			assertEquals(starter, gs("current"));
			assertTrue(row(10)[0] + row(10)[1] != row(11)[0] + row(11)[1]);
			assertEquals(row(14)[0], row(10 + starter)[0] + row(10 + starter)[1]);
			while ((Integer) screen("setupPage") != 3) Emulator.sleep(20);
			Emulator.key(Emulator.FIRE, 100);
			while (Emulator.mode() == 7 || Emulator.mode() == 9) Emulator.sleep(10);
			assertEquals(2, gs("playerCount"));
			assertEquals("true 0 false 0 2", pv(0, "human") + " " + pv(0, "spriteBase") + " " + pv(1, "human") + " " + pv(1, "aiLevel") + " " + pv(1, "spriteBase"));
			int[] lots = new int[2];
			for (int o : owners()) if (o >= 0) lots[o]++;
			assertTrue(lots[0] >= 2 && lots[1] >= 2);
		} finally {
			Emulator.stopGame();
		}
	}

	@Test
	public void computerTurnsRunWithoutChoices() throws Exception {
		Emulator.startGame();
		try {
			newGame(true, 1, 3, 0, 0);
			int turns = 0;
			boolean cpu = false, moved = false;
			for (long end = System.currentTimeMillis() + 40000; turns < 2 && System.currentTimeMillis() < end;) {
				if (gs("current") == 1) {
					cpu = true;
					moved |= (Integer) pv(1, "spaceIndex") != 0;
					if (popupOpen()) for (int f : (int[]) Emulator.get(MV, "rowFlags", screen("drawList"))) assertEquals(popup(), 0, f & 1);
					if (popupOpen() || Emulator.mode() == 43 || Emulator.mode() == 22) key(Emulator.FIRE); // read the message or card
					else Emulator.sleep(20);
				} else {
					if (cpu) turns++;
					cpu = false;
					step();
				}
			}
			assertEquals(2, turns);
			assertTrue(moved);
		} finally {
			Emulator.stopGame();
		}
	}

	@Test
	public void debtsSellThenBankruptTheComputersAndTheHumanWins() throws Exception {
		Emulator.startGame();
		try {
			newGame(true, 1, 3, 3, 0);
			Emulator.waitMode(13, 5000);
			// near the end: the human owns all lots but one per computer, with three houses on each colour lot; everyone owes
			int[] o = owners(), level = (int[]) Emulator.get(GS, "level", null);
			for (int sq = 0; sq < 40; sq++) {
				if (((int[]) Emulator.get(GS, "PRICE", null))[sq] > 0) o[sq] = sq == 39 ? 1 : sq == 37 ? 2 : 0;
				if (o[sq] == 0 && ((int[]) Emulator.get(GS, "TYPE", null))[sq] < 9) level[sq] = 3;
			}
			Emulator.set(P, "money", piece(0), -1000);
			Emulator.set(P, "money", piece(1), -50);
			Emulator.set(P, "money", piece(2), -50);
			int raised = 0;
			for (long end = System.currentTimeMillis() + 50000; Emulator.mode() != 38 && System.currentTimeMillis() < end; step())
				if (Emulator.mode() == 33) raised |= 1 << gs("current");
			Emulator.waitMode(38, 100);
			assertEquals("everyone sold to pay", 7, raised);
			assertEquals("false true true 0 0", pv(0, "eliminated") + " " + pv(1, "eliminated") + " " + pv(2, "eliminated") + " " + pv(1, "money") + " " + pv(2, "money"));
			for (int sq = 0; sq < 40; sq++) assertTrue(owners()[sq] <= 0);
			assertEquals(0, gs("current")); // the winner
			assertTrue(popup(), popup().contains("winner"));
			key(Emulator.FIRE);
			Emulator.waitMode(2, 3000);
			assertFalse(has(screen("bottomMenu"), 13)); // no game to continue
		} finally {
			Emulator.stopGame();
		}
	}

	@Test
	public void humanTurnIsSavedAndContinuedFromTheMainMenu() throws Exception {
		Emulator.startGame();
		try {
			assertFalse(has(screen("bottomMenu"), 13)); // nothing to continue yet
			newGame(true, 1, 3, 0, 0);
			Emulator.waitMode(13, 5000);
			// play until the human's second turn
			for (long end = System.currentTimeMillis() + 30000; !(Emulator.mode() == 13 && gs("current") == 0 && (Integer) pv(1, "spaceIndex") != 0)
					&& System.currentTimeMillis() < end;) step();
			Emulator.sleep(300);
			String saved = pv(0, "money") + " " + pv(1, "money") + " " + pv(0, "spaceIndex") + " " + pv(1, "spaceIndex");
			int[] own = owners().clone();
			key(Emulator.SOFT_RIGHT); // menu, quit, yes
			key(Emulator.UP);
			key(Emulator.FIRE);
			key(Emulator.UP);
			key(Emulator.FIRE);
			Emulator.waitMode(2, 3000);
			Emulator.set(P, "money", piece(0), 7);
			Emulator.set(P, "spaceIndex", piece(1), 3);
			java.util.Arrays.fill(owners(), -1);
			Emulator.set(GS, "current", null, 1);
			menu(13);
			Emulator.waitMode(13, 5000);
			assertEquals(saved, pv(0, "money") + " " + pv(1, "money") + " " + pv(0, "spaceIndex") + " " + pv(1, "spaceIndex"));
			assertArrayEquals(own, owners());
			assertEquals(0, gs("current"));
		} finally {
			Emulator.stopGame();
		}
	}
}
