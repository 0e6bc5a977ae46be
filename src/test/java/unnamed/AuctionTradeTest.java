package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;

/**
 * Auction (mode 28) and trade (mode 23) driven by keys through the real MIDlet: player 0 human, 1-3 computers.
 */
public class AuctionTradeTest {
	private static final int F = Emulator.FIRE, U = Emulator.UP, D = Emulator.DOWN, L = Emulator.LEFT, R = Emulator.RIGHT;

	private static Object gs(String field) throws Exception {
		return Emulator.get("unnamed.GameState", field, null);
	}

	private static int screen(String field) throws Exception {
		return ((Integer) Emulator.get("unnamed.GameState2", field, Emulator.screens())).intValue();
	}

	private static int money(int p) throws Exception {
		return ((Integer) Emulator.get("unnamed.Player", "money", ((Object[]) gs("players"))[p])).intValue();
	}

	private static void keys(int... codes) throws Exception {
		for (int k : codes) {
			Emulator.key(k, 450);
		}
	}

	// Presses key until the trade cursor is on pos
	private static void to(int pos, int key) throws Exception {
		for (int i = 0; i < 12 && screen("highlightCell") != pos; i++) {
			Emulator.key(key, 400);
		}
		assertEquals(pos, screen("highlightCell"));
	}

	// Main menu, new game with the default setup, player first to move, until the game is dealt; random takes over once the start order is rolled
	private static void newGame(int first, Random random) throws Exception {
		Emulator.startGame();
		for (int i = 0; i < 10 && (Emulator.mode() == 2 || Emulator.mode() == 7); i++) {
			Emulator.key(F, 600);
			Emulator.set("unnamed.GameState", "current", null, first);
			if (screen("setupPage") >= 2) Emulator.set("unnamed.MonopolyCanvas", "random", null, random);
		}
		for (int i = 0; i < 500 && (Emulator.mode() == 7 || Emulator.mode() == 41 || Emulator.mode() == 9); i++) Emulator.sleep(20);
	}

	// Every draw gives r: both dice show r % 6 + 1
	private static Random fixed(final int r) {
		return new Random() {
			public int nextInt() {
				return r;
			}
		};
	}

	// With the given auction rule, the human rolls 3+3 to square 6 and declines it: Auction, Yes
	private static void declineSquareSix(int auctionMode) throws Exception {
		Emulator.waitMode(13, 20000);
		Emulator.set("unnamed.GameState", "auctionMode", null, auctionMode);
		Emulator.key(F, 600);
		for (int i = 0; i < 20 && !(Emulator.mode() == 13 && ((int[]) gs("dice"))[0] == 3); i++) Emulator.key(F, 800);
		keys(D, F, U, F);
	}

	@Test
	public void auctionAfterDecline() throws Exception {
		newGame(0, fixed(2));
		try {
			declineSquareSix(2);
			assertEquals(28, Emulator.mode());
			for (int i = 0; i < 20 && screen("auctionState") != 5; i++) Emulator.key(F, 600); // computers bid 10, 20, 30
			assertEquals(30, gs("highest"));
			keys(D, D, F); // view the lot
			assertEquals(7, screen("auctionState"));
			keys(F, F, D, '1', '5', '0', F); // bid, type 150
			for (int i = 0; i < 20 && Emulator.mode() == 28; i++) Emulator.key(F, 600);
			assertEquals(0, ((int[]) gs("owner"))[6]);
			assertEquals(1350, money(0));
		} finally {
			Emulator.stopGame();
		}
	}

	@Test
	public void declineWithAuctionsOffLeavesTheLotToTheBank() throws Exception {
		newGame(0, fixed(2));
		try {
			declineSquareSix(0);
			assertEquals(13, Emulator.mode());
			assertEquals(false, Emulator.get("unnamed.Player", "buyPending", ((Object[]) gs("players"))[0]));
			assertEquals(-1, ((int[]) gs("owner"))[6]);
			assertEquals(1500, money(0));
		} finally {
			Emulator.stopGame();
		}
	}

	@Test
	public void tradeOfferedToComputer() throws Exception {
		newGame(0, fixed(2));
		try {
			Emulator.waitMode(13, 20000);
			int[] owner = (int[]) gs("owner");
			owner[1] = owner[3] = 0;
			owner[6] = owner[8] = 1;
			((int[]) gs("cardHolder"))[0] = 0;
			keys(D, F); // trade
			assertEquals(23, Emulator.mode());
			keys(Emulator.SOFT_RIGHT); // cancel
			Emulator.waitMode(13, 3000);
			keys(D, F, R, L); // trade, partner 2, back to 1
			assertEquals(1, ((int[]) gs("tradePlayer"))[1]);
			keys(F, R, F); // cash: we pay 5
			to(46, R);
			keys(F); // ask for square 6
			to(0, D);
			to(22, U);
			to(7, L);
			keys(F); // give jail card 0
			to(0, D);
			keys(F, U, F); // offer: a counter offer of 60 comes back
			assertEquals(60, gs("tradeCash"));
			keys(F, F, U, F); // offer that again: accepted
			for (int i = 0; i < 5 && Emulator.mode() == 23; i++) Emulator.key(F, 500);
			assertEquals(0, ((int[]) gs("owner"))[6]);
			assertEquals(1, ((int[]) gs("cardHolder"))[0]);
			assertEquals(1440, money(0));
			assertEquals(1560, money(1));
		} finally {
			Emulator.stopGame();
		}
	}

	@Test
	public void tradeOfferedByComputer() throws Exception {
		// draws 0, 3, 6, ...: dice 1+4 or 4+1, and computers always look for a trade
		newGame(1, new Random() {
			int k;

			public int nextInt() {
				return 3 * k++;
			}
		});
		try {
			int[] owner = (int[]) gs("owner");
			owner[9] = 0;
			owner[6] = owner[8] = 1;
			((int[]) gs("cardHolder"))[1] = 1;
			for (int i = 0; i < 20 && Emulator.mode() != 23; i++) Emulator.key(F, 800); // player 1 buys square 5, then asks for 9
			assertEquals(-180, gs("tradeCash"));
			assertEquals(10, screen("highlightCell"));
			to(22, U);
			to(7, L);
			to(62, R);
			keys(F); // ask for its jail card 1 too
			to(0, D);
			keys(F, U, F); // a counter offer: 15 less
			assertEquals(-165, gs("tradeCash"));
			keys(F, U, F, U, F); // accept
			assertEquals(1, owner[9]);
			assertEquals(0, ((int[]) gs("cardHolder"))[1]);
			assertEquals(1665, money(0));
			assertEquals(1135, money(1));
			for (int i = 0; i < 5 && Emulator.mode() == 23; i++) Emulator.key(F, 500);
			assertEquals(1, gs("current"));
		} finally {
			Emulator.stopGame();
		}
	}
}
