package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.Test;

/**
 * A human turn, jail and the in-game menu, driven by keys from the main menu: player 0 human, player 1 computer,
 * animations off. Dice come from DICE; squares, cards and jail turns are arranged in the model.
 */
public class TurnTest {
	static final ConcurrentLinkedQueue<Integer> DICE = new ConcurrentLinkedQueue<Integer>();

	// Values queued in DICE go to GameState.rollDice; every other draw stays random
	static class Dice extends Random {
		public int nextInt() {
			for (StackTraceElement e : new Throwable().getStackTrace()) {
				if (e.getMethodName().equals("rollDice") && !DICE.isEmpty()) return DICE.poll() - 1;
			}
			return super.nextInt();
		}
	}

	static Object gs(String f) throws Exception {
		return Emulator.get("unnamed.GameState", f, null);
	}

	static int[] arr(String f) throws Exception {
		return (int[]) gs(f);
	}

	static Object p(int i) throws Exception {
		return ((Object[]) gs("players"))[i];
	}

	static Object pf(int i, String f) throws Exception {
		return Emulator.get("unnamed.Player", f, p(i));
	}

	static int money(int i) throws Exception {
		return (Integer) pf(i, "money");
	}

	static void place(int sq) throws Exception {
		Emulator.set("unnamed.Player", "spaceIndex", p(0), sq);
	}

	static Object screen(String f) throws Exception {
		return Emulator.get("unnamed.GameState2", f, Emulator.screens());
	}

	static int menuInt(Object l, String f) throws Exception {
		return (Integer) Emulator.get("unnamed.MenuView", f, l);
	}

	static void waitMode(int m) throws Exception {
		Emulator.waitMode(m, 10000);
	}

	// Main menu -> New game -> seats 3 and 4 emptied -> Play; player 0 throws 6 + 6 and starts
	static void newGame() throws Exception {
		Emulator.startGame();
		boolean[] f = (boolean[]) Emulator.get("unnamed.MonopolyCanvas", "settingFlags", null);
		f[5] = f[6] = false;
		Emulator.set("unnamed.MonopolyCanvas", "random", null, new Dice());
		DICE.clear();
		DICE.add(6);
		DICE.add(6);
		Emulator.key(Emulator.DOWN, 600);
		Emulator.key(Emulator.FIRE, 600);
		waitMode(7);
		for (int k : new int[] {5, -3, 2, -3, -7}) {
			for (int i = 0; i < Math.abs(k); i++) Emulator.key(k == -3 ? Emulator.LEFT : k > 0 ? Emulator.DOWN : Emulator.UP, 60);
		}
		for (int i = 0; i < 10 && Emulator.mode() != 13; i++) Emulator.key(Emulator.FIRE, 500);
		assertEquals(2, gs("playerCount"));
		waitMode(13);
		assertEquals(0, gs("current"));
	}

	// Waits until the popup takes keys
	static Object ready() throws Exception {
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Emulator.sleep(20)) {
			Object l = screen("drawList");
			if ((Boolean) screen("actionDone") && (Boolean) Emulator.get("unnamed.MenuView", "laidOut", l) && menuInt(l, "animTimer") == 0) return l;
		}
		throw new AssertionError("no popup in mode " + Emulator.mode());
	}

	static void fire() throws Exception {
		ready();
		Emulator.key(Emulator.FIRE, 100);
	}

	// Moves the cursor of list l to the item of action and selects it
	static void select(Object l, int action) throws Exception {
		for (int i = 0; i < 12; i++) {
			int s = menuInt(l, "selected");
			if (s >= 0 && ((int[]) Emulator.get("unnamed.MenuView", "rowValues", l))[s] == action) {
				Emulator.key(Emulator.FIRE, 150);
				return;
			}
			Emulator.key(Emulator.DOWN, 100);
		}
		throw new AssertionError("no action " + action + " in mode " + Emulator.mode());
	}

	static void pick(int action) throws Exception {
		select(ready(), action);
	}

	// From the turn menu: throws a and b (confirming the roll in the cell) up to the dice screen
	static void throwDice(int a, int b) throws Exception {
		DICE.add(a);
		DICE.add(b);
		boolean jailed = (Boolean) pf(0, "jailed");
		pick(0);
		if (jailed) pick(37);
		waitMode(15);
	}

	// Throws a and b and closes the dice
	static void roll(int a, int b) throws Exception {
		throwDice(a, b);
		fire();
	}

	// Rolls a and b, waits for the landing screen m and closes it
	static void land(int a, int b, int m) throws Exception {
		roll(a, b);
		waitMode(m);
		fire();
		waitMode(13);
	}

	// Presses fire through the computer's turn until player 0's turn menu
	static void myTurn() throws Exception {
		for (int i = 0; i < 300 && !(Emulator.mode() == 13 && (Integer) gs("current") == 0); i++) {
			if (menuInt(screen("drawList"), "animTimer") == 0) Emulator.key(Emulator.FIRE, 50);
			Emulator.sleep(50);
		}
		ready();
	}

	static void waitOthers() throws Exception {
		for (int i = 0; i < 100 && (Integer) gs("current") == 0; i++) Emulator.sleep(20);
		assertEquals(1, gs("current"));
	}

	// Ends player 0's turn; if t >= 0, jails player 0 after t turns in the cell while the computer plays
	static void endTurn(int t) throws Exception {
		pick(1);
		waitOthers();
		if (t >= 0) {
			Emulator.set("unnamed.Player", "jailed", p(0), true);
			Emulator.set("unnamed.Player", "turnsInJail", p(0), t);
			place(10);
		}
		myTurn();
	}

	static void assertJailed(boolean b, int money, int sq) throws Exception {
		assertEquals(b, pf(0, "jailed"));
		assertEquals(money, money(0));
		assertEquals(sq, pf(0, "spaceIndex"));
	}

	@Test
	public void humanTurn() throws Exception {
		newGame();
		try {
			int[] owner = arr("owner");
			int m = money(0), m1 = money(1);
			// rent: 14 + 2 = 16, owned by player 1
			owner[16] = 1;
			place(14);
			land(1, 1, 20);
			assertEquals(16, pf(0, "spaceIndex"));
			assertEquals(m -= 16, money(0));
			assertEquals(m1 + 16, money(1));
			// buy: 16 + 2 = 18
			land(1, 1, 18);
			pick(19);
			pick(20);
			waitMode(13);
			assertEquals(0, owner[18]);
			assertEquals(m -= 190, money(0));
			// jackpot: 17 + 3 = 20
			Emulator.set("unnamed.GameState", "freeParking", null, true);
			Emulator.set("unnamed.GameState", "jackpot", null, 100);
			place(17);
			land(1, 2, 18);
			assertEquals(m += 100, money(0));
			assertEquals(0, gs("jackpot"));
			endTurn(-1);
			m = money(0);
			m1 = money(1);
			// passing the start: 38 + 4 = 2, a card: collect 15 from each player
			int[][] deck = (int[][]) gs("deck");
			deck[1][arr("drawPointer")[1]] = 6;
			place(38);
			throwDice(2, 2);
			ready();
			Emulator.press(Emulator.FIRE);
			Emulator.release(Emulator.FIRE);
			// while player 0 moves past the start and is paid for it, player 1's shown cash stays put
			for (int i = 0; i < 300; i++, Emulator.sleep(1)) {
				assertEquals(m1, ((int[]) screen("displayedValues"))[1]);
			}
			waitMode(17);
			fire();
			waitMode(43);
			Emulator.key(Emulator.FIRE, 100);
			waitMode(22);
			Emulator.key(Emulator.FIRE, 100);
			waitMode(13);
			assertEquals(m += 200 + 15, money(0));
			assertEquals(m1 - 15, money(1));
			// tax: 2 + 2 = 4
			land(1, 1, 21);
			assertEquals(m -= (Integer) pf(0, "incomeTax"), money(0));
			// go to jail: 25 + 5 = 30
			place(25);
			roll(2, 3);
			waitMode(36);
			fire();
			waitOthers();
			assertEquals(true, pf(0, "jailed"));
			assertEquals(10, pf(0, "spaceIndex"));
			Emulator.set("unnamed.Player", "jailed", p(0), false);
			myTurn();
			// decline: 4 + 5 = 9, the auction opens
			owner[9] = -1;
			place(4);
			land(2, 3, 18);
			pick(21);
			pick(71);
			waitMode(28);
			assertEquals(9, gs("auctionSquare"));
			assertEquals(-1, owner[9]);
		} finally {
			Emulator.stopGame();
		}
	}

	@Test
	public void jail() throws Exception {
		newGame();
		try {
			place(25);
			roll(2, 3);
			waitMode(36);
			fire();
			waitOthers();
			myTurn();
			int m = money(0);
			assertJailed(true, m, 10);
			// pay the fine, then roll: 10 + 10 = 20
			pick(2);
			pick(35);
			waitMode(13);
			assertJailed(false, m -= 50, 10);
			roll(4, 6);
			waitMode(13);
			assertEquals(20, pf(0, "spaceIndex"));
			// use a card
			arr("cardHolder")[1] = 0;
			endTurn(0);
			pick(3);
			pick(36);
			waitMode(13);
			assertJailed(false, m = money(0), 10);
			assertEquals(-1, arr("cardHolder")[1]);
			roll(4, 6);
			waitMode(13);
			// a double frees and moves, without another roll: 10 + 10 = 20
			endTurn(0);
			m = money(0);
			roll(5, 5);
			waitMode(13);
			assertJailed(false, m, 20);
			// a failed roll: the turn ends without a question
			endTurn(0);
			m = money(0);
			roll(1, 2);
			waitMode(13);
			assertJailed(true, m, 10);
			// third failed roll: the fine is forced, then the move: 10 + 3 = 13
			endTurn(2);
			m = money(0);
			arr("owner")[13] = -1;
			roll(1, 2);
			waitMode(13);
			assertJailed(true, m, 10);
			pick(2);
			pick(35);
			waitMode(15);
			fire();
			waitMode(18);
			assertJailed(false, m - 50, 13);
		} finally {
			Emulator.stopGame();
		}
	}

	// Opens the in-game menu (soft key) unless open, and selects the item of action
	static void menu(int action) throws Exception {
		if (!(Boolean) screen("dialogOpen")) Emulator.key(Emulator.SOFT_RIGHT, 100);
		Object l = screen("bottomMenu");
		for (int i = 0; i < 100 && menuInt(l, "animTimer") > 0; i++) Emulator.sleep(20);
		select(l, action);
	}

	// Leaves a screen opened from the in-game menu by key: back to the menu over the turn menu
	static void back(int key) throws Exception {
		Emulator.key(key, 150);
		waitMode(13);
		assertEquals(true, screen("dialogOpen"));
	}

	@Test
	public void gameMenu() throws Exception {
		newGame();
		try {
			menu(15);
			waitMode(3);
			back(Emulator.SOFT_RIGHT);
			menu(22);
			assertEquals(false, screen("dialogOpen"));
			assertEquals(13, Emulator.mode());
			// the board ring is painted again over the settings screen
			for (int i = 0; i < 100 && (Integer) screen("animTotal") > 0; i++) Emulator.sleep(20);
			Emulator.sleep(200);
			Object s = ((Object[]) screen("slots"))[37];
			int x = (Integer) Emulator.get("unnamed.Rect", "x", s) + (Integer) Emulator.get("unnamed.Rect", "width", s) / 2;
			int y = (Integer) Emulator.get("unnamed.Rect", "y", s) + (Integer) Emulator.get("unnamed.Rect", "height", s) / 2;
			assertEquals(0xDAF0E0, Emulator.screen().getRGB(x, y) & 0xFFFFFF);
			menu(16);
			waitMode(4);
			back(Emulator.SOFT_RIGHT);
			menu(17);
			waitMode(5);
			back(Emulator.SOFT_RIGHT);
			menu(24);
			waitMode(8);
			back(Emulator.FIRE);
			menu(23);
			menu(65);
			assertEquals(true, screen("dialogOpen"));
			menu(23);
			menu(38);
			waitMode(2);
			assertEquals(false, screen("dialogOpen"));
			assertEquals(true, gs("inProgress"));
		} finally {
			Emulator.stopGame();
		}
	}
}
