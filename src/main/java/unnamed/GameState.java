/*
 * Keeps the whole game model in static fields: the board tables, per-square owner and building
 * level, the four seats, the card decks, and the building-editor, auction and trade state. A turn
 * runs through beginTurn, rollDice, advanceMove and landingResult, then applyCard and finishMove
 * when a card moves the piece, and ends with endTurn, which settles jail and bankruptcy. The
 * building editor snapshots levels in beginBuilding, edits level directly, and prices the
 * difference until commitBuilding or cancelBuilding. The save record is one routine, exchange,
 * that both writes and reads, chosen by which stream is set.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The game model: board tables, rules, players and turn, cards, building editor, auction, trade
 * and the save record. All state is static; the instance is only passed around.
 */
public class GameState {
	// Square types: 1-8 colour sets, 10 stations, 11 utilities, negative = special squares
	static final int[] TYPE = {-1, 1, -2, 1, -4, 10, 2, -3, 2, 2, -5, 3, 11, 3, 3, 10, 4, -2, 4, 4,
		-6, 5, -3, 5, 5, 10, 6, 6, 11, 6, -7, 7, 7, -2, 7, 10, -3, 8, -8, 8};
	/**
	 * A price of 0 marks a square that cannot be owned; newGame relies on this when handing out
	 * starting properties. Mortgage value is half the price.
	 */
	static final int[] PRICE = {0, 60, 0, 70, 0, 200, 100, 0, 100, 120, 0, 140, 150, 150, 160, 200, 180, 0, 190, 200,
		0, 220, 0, 230, 240, 200, 260, 270, 150, 280, 0, 300, 310, 0, 320, 200, 0, 350, 0, 400};
	// Cost of one level per group, and the rent multiplier per row (0 base, 1-4 houses, 5 hotel)
	static final int[] HOUSE = {0, 50, 50, 100, 100, 150, 150, 200, 200, 0, 0, 0};
	/**
	 * Street rent is (price / 10 - 2) times this multiplier. For example, price 60 gives 4 as base
	 * rent, 8 unbuilt with the whole group, and 240 with a hotel.
	 */
	static final int[] ROW = {1, 5, 15, 40, 50, 60};
	// Card effect code and value, deck 0 cards 0-15 then deck 1 (texts 325-388). Repairs: house * 1000 + hotel
	static final int[] CARD = {6, 9, 6, 6, 7, 8, 10, 11, 1, 1, 3, 5, 4, 1, 6, 1, 6, 1, 3, 1, 11, 10, 2, 1, 1, 3, 1, 5, 1, 1, 1, 3};
	/**
	 * For code 5, 20090 charges 20 per house and 90 per hotel. Code 9 moves by the value, so -3
	 * moves back three squares. Code 6 moves to the square given by the value.
	 */
	static final int[] VALUE = {0, -3, 39, 11, 0, 0, 0, 0, 60, 120, 20, 20090, 40, 140, 16, 30,
		0, 180, 60, 40, 0, 0, 15, 25, 110, 70, 35, 30100, 15, 90, 55, 80};

	public static int[] labels = {0, 1, 2, 3};
	public static int[] playerColors = {0xD03030, 0x3050D0, 0x30A050, 0xE0B020};
	public static int[] colors = {0xFFFFFF, 0x8A5A3C, 0x8CCCF0, 0xC83C96, 0xF0963C, 0xDC3232, 0xF0DC32, 0x32A050, 0x3250B4,
		0xFFFFFF, 0x808080, 0xC0C0C0};

	/**
	 * There are always four seats; only the first playerCount take part. current is -1 until a
	 * player is chosen, and current() then returns null.
	 */
	static Player[] players = {new Player(0), new Player(1), new Player(2), new Player(3)};
	static int playerCount = 4, current = -1;
	static boolean inProgress, turnEnded;
	/**
	 * auctionMode 0 turns auctions off, 1 is sealed bids, and any other value is open bidding. A
	 * goLandingRule of -1 doubles the pass bonus on landing.
	 */
	static int auctionMode = 2, maxLevel = 5, goLandingRule, startCash = 1500, passGoBonus = 200, startProperties;
	static boolean freeParking, buildingLimit = true;
	/**
	 * owner -1 is the bank. level -1 is mortgaged, 1 to maxLevel-1 counts houses, and maxLevel is
	 * a hotel. snapshot holds the levels when editing began; prevLevel holds the levels at turn
	 * start or before the last commit.
	 */
	static int[] owner = new int[40], level = new int[40], prevLevel = new int[40], snapshot = new int[40];
	/**
	 * Marks squares returned to the bank by a bankruptcy that are still waiting for auction.
	 */
	static boolean[] awaiting = new boolean[40];
	static int jackpot;
	static int[] dice = {1, 1};
	static int[][] deck = new int[2][16];
	/**
	 * cardHolder -1 means nobody keeps that deck's card. cardCharge sums what pay took from each
	 * player since applyCard last cleared it.
	 */
	static int[] drawPointer = new int[2], cardHolder = {-1, -1}, cardCharge = new int[4];
	/**
	 * moveTarget -1 means the pending move comes from the dice.
	 */
	static int cardDeck, cardIndex, moveTarget = -1;
	static int buildPlayer, changedCount;
	static int auctionSquare, leader = -1, highest;
	static int[] bid = new int[4];
	static int[] tradePlayer = {-1, -1};
	static int tradeCash, round;
	static boolean[] offered = new boolean[40], cardOffered = new boolean[2], agreed = new boolean[2];
	private static DataOutputStream out;
	private static DataInputStream in;

	public GameState() {
	}

	public static void attach(MonopolyCanvas c, GameState2 s) {
		// The board is cleared first, so squares missing from a loaded record stay unowned.
		clearBoard();
		MonopolyCanvas.loadGame();
	}

	static void clearBoard() {
		for (int i = 0; i < 40; i++) {
			owner[i] = -1;
			level[i] = prevLevel[i] = snapshot[i] = 0;
			awaiting[i] = false;
		}
	}

	public static void writeState(DataOutputStream o) {
		out = o;
		try {
			exchange();
		} catch (IOException e) {
		}
		// Clearing out is required, because io takes the read branch only when out is null.
		out = null;
	}

	public static void readState(DataInputStream i) {
		in = i;
		try {
			exchange();
		} catch (Exception e) {
			// A failed or foreign record leaves inProgress false, but fields read before the
			// failure keep their new values.
			inProgress = false;
		}
		in = null;
		// None of these fields are in the record, so they are rebuilt. Both level copies equal the
		// loaded levels, no piece is moving, and any trade or auction state is dropped.
		for (int sq = 0; sq < 40; sq++) {
			prevLevel[sq] = snapshot[sq] = level[sq];
		}
		for (int p = 0; p < 4; p++) {
			players[p].inTransit = false;
		}
		moveTarget = tradePlayer[0] = tradePlayer[1] = leader = -1;
		clearTrade();
	}

	// Writes (out set) or reads (in set) one value of n bytes
	private static int io(int n, int v) throws IOException {
		// On a read, v is ignored. Bytes and shorts come back signed, so a saved -1 such as
		// current or owner survives one byte, and one-byte values above 127 would not.
		if (out == null) {
			return n == 1 ? in.readByte() : n == 2 ? in.readShort() : in.readInt();
		}
		if (n == 1) {
			out.writeByte(v);
		} else if (n == 2) {
			out.writeShort(v);
		} else {
			out.writeInt(v);
		}
		return v;
	}

	private static boolean io(boolean b) throws IOException {
		return io(1, b ? 1 : 0) != 0;
	}

	// The save record
	private static void exchange() throws IOException {
		// Tag 1 is written first; reading any other tag throws, and readState then treats the game
		// as not in progress.
		if (io(4, 1) != 1) {
			throw new IOException();
		}
		// Reads and writes share this single sequence, so the field order is the file format.
		// Reordering or inserting fields makes existing records load into the wrong fields.
		inProgress = io(inProgress);
		auctionMode = io(1, auctionMode);
		maxLevel = io(1, maxLevel);
		goLandingRule = io(2, goLandingRule);
		startCash = io(2, startCash);
		passGoBonus = io(2, passGoBonus);
		freeParking = io(freeParking);
		startProperties = io(1, startProperties);
		buildingLimit = io(buildingLimit);
		playerCount = io(1, playerCount);
		current = io(1, current);
		turnEnded = io(turnEnded);
		// All four seats are stored, whatever playerCount is.
		for (int i = 0; i < 4; i++) {
			Player p = players[i];
			p.human = io(p.human);
			p.aiLevel = io(1, p.aiLevel);
			p.spriteBase = io(1, p.spriteBase);
			p.money = io(4, p.money);
			p.spaceIndex = io(1, p.spaceIndex);
			p.previousPosition = io(1, p.previousPosition);
			p.jailed = io(p.jailed);
			p.jailPending = io(p.jailPending);
			p.turnsInJail = io(1, p.turnsInJail);
			p.eliminated = io(p.eliminated);
			p.rolled = io(p.rolled);
			p.canEndTurn = io(p.canEndTurn);
			p.released = io(p.released);
			p.passedGo = io(p.passedGo);
			p.lastDouble = io(p.lastDouble);
			p.noExtraRoll = io(p.noExtraRoll);
			p.doubles = io(1, p.doubles);
			p.buyPending = io(p.buyPending);
			p.creditor = io(1, p.creditor);
			p.goSalary = io(2, p.goSalary);
			p.incomeTax = io(2, p.incomeTax);
		}
		for (int sq = 0; sq < 40; sq++) {
			owner[sq] = io(1, owner[sq]);
			level[sq] = io(1, level[sq]);
			awaiting[sq] = io(awaiting[sq]);
		}
		jackpot = io(4, jackpot);
		dice[0] = io(1, dice[0]);
		dice[1] = io(1, dice[1]);
		for (int d = 0; d < 2; d++) {
			for (int c = 0; c < 16; c++) {
				deck[d][c] = io(1, deck[d][c]);
			}
			drawPointer[d] = io(1, drawPointer[d]);
			cardHolder[d] = io(1, cardHolder[d]);
		}
	}

	public static boolean hasSavedGame() {
		return inProgress;
	}

	// Starts the configured game; players, rules and the current player come from the setup
	public static void newGame() {
		clearBoard();
		for (int d = 0; d < 2; d++) {
			for (int c = 0; c < 16; c++) {
				deck[d][c] = c;
			}
			// A Fisher–Yates shuffle: each position c from 15 down to 1 swaps with a position
			// drawn by randomInt(c + 1).
			for (int c = 15; c > 0; c--) {
				int j = MonopolyCanvas.randomInt(c + 1), t = deck[d][c];
				deck[d][c] = deck[d][j];
				deck[d][j] = t;
			}
			drawPointer[d] = 0;
			cardHolder[d] = -1;
		}
		jackpot = 0;
		for (int i = 0; i < 4; i++) {
			players[i].reset(startCash);
		}
		// Each player gets startProperties random unowned priced squares, and each price is taken
		// off the starting cash. There are 28 priced squares, so playerCount * startProperties
		// must not exceed 28 or the search never ends.
		for (int i = 0; i < playerCount; i++) {
			for (int k = 0; k < startProperties; k++) {
				int sq;
				do {
					sq = MonopolyCanvas.randomInt(40);
				} while (PRICE[sq] == 0 || owner[sq] >= 0);
				owner[sq] = i;
				players[i].money -= PRICE[sq];
			}
		}
		inProgress = true;
		turnEnded = false;
	}

	public static void continueGame() {
		MonopolyCanvas.loadGame();
	}

	// Game over: the winner becomes the current player; statistics live in MonopolyCanvas
	public static void endGame() {
		// best starts at seat 0 and is replaced by any surviving player when the holder is
		// eliminated or poorer, so ties keep the lower seat. ai becomes the highest computer level
		// and cash the richest human's money.
		int best = 0, ai = -1, cash = 0;
		for (int i = 0; i < playerCount; i++) {
			Player p = players[i];
			if (!p.eliminated && (players[best].eliminated || p.money > players[best].money)) {
				best = i;
			}
			if (!p.human && p.aiLevel > ai) {
				ai = p.aiLevel;
			}
			if (p.human && p.money > cash) {
				cash = p.money;
			}
		}
		current = best;
		MonopolyCanvas.gamesPlayed++;
		if (cash > MonopolyCanvas.bestCash) {
			MonopolyCanvas.bestCash = cash;
		}
		// A game counts under the strongest computer level present. For example, a human against
		// computers at levels 1 and 2 adds to gamesByLevel[2], and to winsByLevel[2] too if a
		// human wins.
		if (ai >= 0) {
			MonopolyCanvas.gamesByLevel[ai]++;
			if (players[best].human) {
				MonopolyCanvas.winsByLevel[ai]++;
			}
		}
		inProgress = false;
	}

	public static boolean isOver() {
		return getActivePlayerCount() <= 1;
	}

	public static int getPlayerCount() {
		return playerCount;
	}

	public static void setPlayerCount(int n) {
		playerCount = n;
	}

	public static int getActivePlayerCount() {
		int n = 0;
		for (int i = 0; i < playerCount; i++) {
			if (!players[i].eliminated) {
				n++;
			}
		}
		return n;
	}

	public static int getCurrentPlayer() {
		return current;
	}

	public static void setCurrentPlayer(int i) {
		current = i;
	}

	public static Player current() {
		return current < 0 ? null : players[current];
	}

	public static Player getPiece(int i) {
		return players[i];
	}

	public static int getNextPlayer() {
		int n = current;
		// While the turn has not ended, such as after a double, the same player goes again. The
		// loop stops back at current when everyone else is eliminated.
		if (turnEnded) {
			do {
				n = (n + 1) % playerCount;
			} while (players[n].eliminated && n != current);
		}
		return n;
	}

	public static void beginTurn() {
		current = getNextPlayer();
		turnEnded = false;
		current().newTurn();
		// turnsInJail counts jail turns as they begin; Player.mustLeaveJail forces the fine at 3.
		if (current().jailed) {
			current().turnsInJail++;
		}
		for (int sq = 0; sq < 40; sq++) {
			prevLevel[sq] = level[sq];
		}
	}

	// Settles the turn (first thing in mode 37): the forced jail fine, then bankruptcy
	public static void endTurn() {
		Player p = current();
		// leaveJail(true) only acts when the player has rolled out the third jail turn, and the
		// fine may push money below zero.
		p.leaveJail(true);
		if (p.money < 0) {
			int c = p.creditor;
			// Bankruptcy sells buildings at half the house cost, then hands each square to the
			// creditor, or to the bank (c < 0) marked for auction and unmortgaged. A creditor
			// taking a mortgaged square pays the 10% difference: price 200 means 110 - 100 = 10.
			for (int sq = 0; sq < 40; sq++) {
				if (owner[sq] == p.index) {
					if (level[sq] > 0) {
						p.money += level[sq] * getHouseCost(sq) / 2;
						level[sq] = 0;
					}
					owner[sq] = c;
					awaiting[sq] = c < 0;
					if (c < 0) {
						level[sq] = 0;
					} else if (level[sq] < 0) {
						players[c].money -= unmortgageCost(sq) - mortgageValue(sq);
					}
				}
			}
			for (int k = 0; k < 2; k++) {
				if (cardHolder[k] == p.index) {
					cardHolder[k] = c;
				}
			}
			// Any cash left after selling goes to a player creditor; the bank gets nothing more.
			if (c >= 0 && p.money > 0) {
				players[c].money += p.money;
			}
			p.money = 0;
			p.eliminated = true;
			p.jailed = p.jailPending = false;
		}
		turnEnded = true;
	}

	public static int otherIndex() {
		// Outside a trade, side 1 is -1, so this falls back to the current player.
		return tradePlayer[1] >= 0 ? tradePlayer[1] : current;
	}

	public static Player other() {
		return players[otherIndex()];
	}

	public static int getGroup(int sq) {
		return TYPE[sq];
	}

	public static int getGroupSize(int g) {
		return count(g, -2);
	}

	// Squares of group g owned by p, or all of them for p == -2
	static int count(int g, int p) {
		int n = 0;
		for (int sq = 0; sq < 40; sq++) {
			if (TYPE[sq] == g && (p == -2 || owner[sq] == p)) {
				n++;
			}
		}
		return n;
	}

	// p owns every other square of sq's group
	static boolean completes(int p, int sq) {
		// For example, group 1 is squares 1 and 3; a player who owns 3 gets 1 + 1 == 2 for square
		// 1, which is true.
		return count(TYPE[sq], p) + (owner[sq] == p ? 0 : 1) == getGroupSize(TYPE[sq]);
	}

	public static int nextInGroup(int g, int sq) {
		// g must occur in TYPE or this never ends. For a group of one, the search returns sq
		// itself.
		do {
			sq = (sq + 1) % 40;
		} while (TYPE[sq] != g);
		return sq;
	}

	public static int previousInGroup(int g, int sq) {
		do {
			sq = (sq + 39) % 40;
		} while (TYPE[sq] != g);
		return sq;
	}

	public static boolean ownsWholeGroup(int g) {
		// The owner of the group's first square after square 0 must own the whole group.
		int o = owner[nextInGroup(g, 0)];
		return o >= 0 && count(g, o) == getGroupSize(g);
	}

	public static int getOwner(int sq) {
		return owner[sq];
	}

	public static int getPrice(int sq) {
		return PRICE[sq];
	}

	public static int getHouseCost(int sq) {
		return TYPE[sq] > 0 ? HOUSE[TYPE[sq]] : 0;
	}

	public static int getRentAt(int sq, int row) {
		// Stations double per station owned: rows 0 to 3 give 30, 60, 120 and 240.
		return TYPE[sq] == 10 ? 30 << row : (PRICE[sq] / 10 - 2) * ROW[row];
	}

	public static int getRent(int sq) {
		// n counts the owner's squares in the group, mortgaged ones included. An unowned or
		// mortgaged square pays 0.
		int g = TYPE[sq], n = count(g, owner[sq]);
		if (owner[sq] < 0 || level[sq] < 0) {
			return 0;
		}
		if (g == 11) {
			// Utilities pay the dice total times 10 when the owner has both, else times 4; a roll
			// of 7 with both gives 70.
			return diceTotal() * (n == 2 ? 10 : 4);
		}
		if (g == 10) {
			return getRentAt(sq, n - 1);
		}
		if (level[sq] == 0) {
			return getRentAt(sq, 0) * (n == getGroupSize(g) ? 2 : 1);
		}
		// A square at maxLevel always uses the hotel row 5, even when maxLevel is below 5.
		return getRentAt(sq, level[sq] == maxLevel ? 5 : level[sq]);
	}

	public static int bestLevel(int sq) {
		// The owner's square count in the group minus one, which is the station rent row; -1 when
		// the bank owns it.
		return owner[sq] < 0 ? -1 : count(TYPE[sq], owner[sq]) - 1;
	}

	public static int getLuxuryTax() {
		return 100;
	}

	public static int getJackpot() {
		return jackpot;
	}

	public static int getHouseCount(int sq) {
		return level[sq];
	}

	public static int getHotelLevel(int sq) {
		// Returns the level saved in prevLevel, not the current one.
		return prevLevel[sq];
	}

	public static boolean hasHotel(int sq) {
		return level[sq] == maxLevel;
	}

	public static int getMaxLevel() {
		return maxLevel;
	}

	public static int buildingsIn(int g) {
		int n = 0;
		for (int sq = 0; sq < 40; sq++) {
			if (TYPE[sq] == g && level[sq] > 0) {
				n += level[sq];
			}
		}
		return n;
	}

	public static int getHousesLeft() {
		// There are 32 houses and 12 hotels. A square at maxLevel counts as a hotel and holds no
		// houses, so upgrading it returns its houses to the pool.
		int n = 32;
		for (int sq = 0; sq < 40; sq++) {
			if (level[sq] > 0 && level[sq] < maxLevel) {
				n -= level[sq];
			}
		}
		return n;
	}

	public static int getHotelsLeft() {
		int n = 12;
		for (int sq = 0; sq < 40; sq++) {
			if (level[sq] == maxLevel) {
				n--;
			}
		}
		return n;
	}

	public static void beginBuilding(int p) {
		buildPlayer = p;
		for (int sq = 0; sq < 40; sq++) {
			prevLevel[sq] = snapshot[sq] = level[sq];
		}
	}

	public static int getBuildPlayer() {
		return buildPlayer;
	}

	public static void addHouse(int sq) {
		if (canAddHouse(sq)) {
			level[sq]++;
		}
	}

	public static void removeHouse(int sq) {
		if (canRemoveHouse(sq)) {
			level[sq]--;
		}
	}

	public static boolean canAddHouse(int sq) {
		int g = TYPE[sq];
		// The next level draws from the hotel pool when it reaches maxLevel, and from the house
		// pool otherwise.
		if (g < 1 || g > 8 || level[sq] >= maxLevel
				|| buildingLimit && (level[sq] + 1 == maxLevel ? getHotelsLeft() : getHousesLeft()) < 1) {
			return false;
		}
		// Even building: every square of the group must belong to the editing player, none may be
		// mortgaged, and none may sit below sq.
		for (int s = 0; s < 40; s++) {
			if (TYPE[s] == g && (owner[s] != buildPlayer || level[s] < 0 || level[s] < level[sq])) {
				return false;
			}
		}
		// The raise is tried and undone so that getBuildCost prices every pending change together
		// against the player's cash.
		level[sq]++;
		boolean ok = getBuildCost() <= players[buildPlayer].money;
		level[sq]--;
		return ok;
	}

	public static boolean canRemoveHouse(int sq) {
		// Breaking a hotel back to maxLevel-1 houses needs that many houses still in the pool.
		if (level[sq] < 1 || buildingLimit && level[sq] == maxLevel && getHousesLeft() < maxLevel - 1) {
			return false;
		}
		for (int s = 0; s < 40; s++) {
			if (TYPE[s] == TYPE[sq] && level[s] > level[sq]) {
				return false;
			}
		}
		return true;
	}

	// Pending editor cost: levels added cost the house cost, levels removed refund half
	public static int getBuildCost() {
		int c = 0;
		for (int sq = 0; sq < 40; sq++) {
			int d = (level[sq] - snapshot[sq]) * getHouseCost(sq);
			// Integer division truncates toward zero on refunds. For example, adding two 50 houses
			// and removing one 100 house gives 100 - 50 = 50. A negative total is a refund.
			c += d > 0 ? d : d / 2;
		}
		return c;
	}

	public static void commitBuilding() {
		players[buildPlayer].money -= getBuildCost();
		changedCount = 0;
		for (int sq = 0; sq < 40; sq++) {
			if (level[sq] != snapshot[sq]) {
				changedCount++;
			}
			// After committing, snapshot matches level, so getBuildCost returns 0 until more edits
			// are made.
			prevLevel[sq] = snapshot[sq];
			snapshot[sq] = level[sq];
		}
	}

	public static int getChangedCount() {
		return changedCount;
	}

	public static void cancelBuilding() {
		for (int sq = 0; sq < 40; sq++) {
			prevLevel[sq] = level[sq] = snapshot[sq];
		}
	}

	public static boolean isMortgaged(int sq) {
		return level[sq] == -1;
	}

	public static int mortgageValue(int sq) {
		return PRICE[sq] / 2;
	}

	public static int unmortgageCost(int sq) {
		// Half the price plus 10%, with both divisions truncating: price 60 gives 30 * 11 / 10 =
		// 33.
		return PRICE[sq] / 2 * 11 / 10;
	}

	public static void rollDice(boolean turn) {
		dice[0] = MonopolyCanvas.randomInt(6) + 1;
		dice[1] = MonopolyCanvas.randomInt(6) + 1;
		if (turn) {
			Player p = current();
			p.rolled = true;
			p.canEndTurn = false;
			p.lastDouble = rolledDouble();
			// Doubles rolled in jail do not count toward the third-double rule.
			if (!p.jailed && p.lastDouble) {
				p.doubles++;
			}
			moveTarget = -1;
		}
	}

	public static int getDieValue(int i) {
		return dice[i];
	}

	public static int diceTotal() {
		return dice[0] + dice[1];
	}

	public static boolean rolledDouble() {
		return dice[0] == dice[1];
	}

	public static boolean isDiceMove() {
		return moveTarget < 0;
	}

	// The dice move, or the cell on the third double
	public static void advanceMove() {
		Player p = current();
		// The third double goes to jail instead of moving. Otherwise the move wraps: from 38, a
		// roll of 5 reaches 3 and pays for passing Start.
		if (p.doubles == 3) {
			sendToJail(p);
		} else {
			move(p, (p.spaceIndex + diceTotal()) % 40);
		}
	}

	public static void finishMove() {
		move(current(), moveTarget);
		finishCard();
	}

	// Forward move; passing or landing on Start pays at once
	static void move(Player p, int to) {
		p.previousPosition = p.spaceIndex;
		// Passing is detected only as a lower target square, so moving to the square already
		// occupied pays nothing.
		p.passedGo = to < p.spaceIndex;
		p.goSalary = p.passedGo ? (to == 0 ? getLandOnGoBonus() : passGoBonus) : 0;
		p.money += p.goSalary;
		p.spaceIndex = to;
		p.inTransit = true;
	}

	static void sendToJail(Player p) {
		p.previousPosition = p.spaceIndex;
		p.spaceIndex = 10;
		// jailPending stays set until Player.goToJail runs. Clearing doubles prevents a
		// fourth-double count.
		p.jailPending = p.inTransit = p.canEndTurn = true;
		p.passedGo = false;
		p.turnsInJail = p.doubles = p.goSalary = 0;
	}

	public static int getGoSalary() {
		return current().goSalary;
	}

	public static int getLandOnGoBonus() {
		// With a pass bonus of 200, rule -1 pays 400 on landing, rule 0 pays 200 and rule 100 pays
		// 300.
		return passGoBonus + (goLandingRule == -1 ? passGoBonus : goLandingRule);
	}

	public static int getPassGoBonus() {
		return passGoBonus;
	}

	// Money moves at once and may leave the payer in debt; the bank's share feeds the jackpot
	static void pay(Player p, int n, int to) {
		// Debt records the creditor that endTurn pays out on bankruptcy. Bank payments without
		// free parking leave the game.
		if ((p.money -= n) < 0) {
			p.creditor = to;
		}
		if (to >= 0) {
			players[to].money += n;
		} else if (freeParking) {
			jackpot += n;
		}
		cardCharge[p.index] += n;
	}

	/**
	 * Results: 0 nothing, 1 purchase offered, 2 rent paid, 3 or 4 card from deck 0 or 1, 5 jackpot
	 * won, 6 sent to jail, 7 income tax, 8 luxury tax.
	 */
	public static int landingResult() {
		Player p = current();
		int sq = p.spaceIndex, t = TYPE[sq];
		p.inTransit = false;
		// After a double the player must roll again, unless the jail release ruled out an extra
		// roll.
		p.canEndTurn = !p.lastDouble || p.noExtraRoll;
		if (t > 0) {
			if (owner[sq] < 0) {
				p.buyPending = true;
				return 1;
			}
			if (owner[sq] == current) {
				return 0;
			}
			pay(p, getRent(sq), owner[sq]);
			return 2;
		}
		if (t == -2 || t == -3) {
			cardDeck = t == -3 ? 0 : 1;
			// Cards are never removed; the pointer cycles through all 16. Each deck has one keep
			// card (code 11), which is skipped while someone holds it.
			do {
				cardIndex = deck[cardDeck][drawPointer[cardDeck]];
				drawPointer[cardDeck] = (drawPointer[cardDeck] + 1) % 16;
			} while (CARD[cardDeck * 16 + cardIndex] == 11 && cardHolder[cardDeck] >= 0);
			return 3 + cardDeck;
		}
		if (t == -4) {
			// the lesser of 200 and a tenth of the net worth
			int w = p.money;
			for (int s = 0; s < 40; s++) {
				if (owner[s] == current) {
					w += level[s] < 0 ? mortgageValue(s) : PRICE[s] + level[s] * getHouseCost(s);
				}
			}
			p.incomeTax = Math.min(200, w / 10);
			pay(p, p.incomeTax, -1);
			return 7;
		}
		if (t == -8) {
			pay(p, getLuxuryTax(), -1);
			return 8;
		}
		// An empty jackpot falls through to result 0.
		if (t == -6 && jackpot > 0) {
			p.money += jackpot;
			jackpot = 0;
			return 5;
		}
		if (t == -7) {
			sendToJail(p);
			return 6;
		}
		return 0;
	}

	public static int getCardDeck() {
		return cardDeck;
	}

	public static int getCardIndex() {
		return cardIndex;
	}

	public static int applyCard() {
		Player p = current();
		int c = cardDeck * 16 + cardIndex, code = CARD[c], v = VALUE[c], n = 0;
		// Charges are cleared so that getCardCharge reports only this card's payments.
		for (int i = 0; i < 4; i++) {
			cardCharge[i] = 0;
		}
		for (int i = 0; i < playerCount; i++) {
			if (code == 2 && i != current && !players[i].eliminated) {
				pay(players[i], v, current);
			} else if (code == 4 && i != current && !players[i].eliminated) {
				pay(p, v, i);
			}
		}
		// n is used only by code 5. For example, v 20090 with two houses on one square and a hotel
		// on another gives 2 * 20 + 90 = 130.
		for (int sq = 0; sq < 40; sq++) {
			if (owner[sq] == current && level[sq] > 0) {
				n += level[sq] == maxLevel ? v % 1000 : level[sq] * (v / 1000);
			}
		}
		if (code == 1) {
			p.money += v;
		} else if (code == 3 || code == 5) {
			pay(p, code == 3 ? v : n, -1);
		} else if (code == 6) {
			moveTarget = v;
		} else if (code == 7 || code == 8) {
			// Code 7 finds the next station (type 10) and code 8 the next utility (type 11), both
			// searching strictly ahead of the current square.
			moveTarget = p.spaceIndex;
			do {
				moveTarget = (moveTarget + 1) % 40;
			} while (TYPE[moveTarget] != code + 3);
		} else if (code == 9) {
			p.previousPosition = p.spaceIndex;
			// Adding 40 keeps the result non-negative for backward moves; a relative move never
			// pays a Start salary.
			p.spaceIndex = (p.spaceIndex + 40 + v) % 40;
			p.inTransit = true;
			p.passedGo = false;
			p.goSalary = 0;
		} else if (code == 10) {
			sendToJail(p);
		} else if (code == 11) {
			cardHolder[cardDeck] = current;
		}
		return code;
	}

	// The card goes back under its deck by the draw pointer; a kept card is skipped while held
	public static void finishCard() {
		// Clearing the target makes isDiceMove true again.
		moveTarget = -1;
	}

	public static boolean isBuyPending() {
		return current().buyPending;
	}

	public static int getCardCharge(int p) {
		return cardCharge[p];
	}

	public static void startAuction(int sq) {
		auctionSquare = sq;
		leader = -1;
		highest = 0;
		for (int i = 0; i < playerCount; i++) {
			// Eliminated players count as passed (-1), so sealed() never waits on them; 0 means
			// not yet bid.
			bid[i] = players[i].eliminated ? -1 : 0;
		}
	}

	public static int getAuctionSquare() {
		return auctionSquare;
	}

	public static int getBid(int p) {
		return bid[p];
	}

	// Ties in the sealed round go to the earliest bid
	public static void setBid(int p, int v) {
		bid[p] = v;
		// Only a strictly higher bid takes the lead, so equal bids leave the earlier leader.
		if (v > highest) {
			highest = v;
			leader = p;
		}
	}

	// Sealed bids are open until every bidder has bid or passed
	static boolean sealed() {
		for (int i = 0; auctionMode == 1 && i < playerCount; i++) {
			if (bid[i] == 0) {
				return true;
			}
		}
		return false;
	}

	public static int getLeadingBidder() {
		// In sealed mode, -2 means every bidder passed. In open mode, -1 means no bid has been
		// made yet.
		return sealed() ? -1 : auctionMode == 1 && leader < 0 ? -2 : leader;
	}

	public static int getHighestBid() {
		return sealed() ? 0 : highest;
	}

	public static int getWinner() {
		return Math.max(getLeadingBidder(), -1);
	}

	public static boolean hasSealedBids() {
		return auctionMode == 1 && leader >= 0;
	}

	public static void closeAuction() {
		int w = getWinner();
		// Without a winner the square stays with the bank, but it is no longer queued for auction.
		if (w >= 0) {
			players[w].money -= highest;
			owner[auctionSquare] = w;
		}
		awaiting[auctionSquare] = false;
	}

	public static int nextAuctionSquare(int from) {
		// With auctions off this always returns -1, so bankrupt squares stay with the bank.
		for (int sq = from; auctionMode != 0 && sq < 40; sq++) {
			if (awaiting[sq]) {
				return sq;
			}
		}
		return -1;
	}

	public static void startTrade(int a, int b) {
		tradePlayer[0] = a;
		tradePlayer[1] = b;
		round = 0;
		clearTrade();
	}

	public static void setTradePlayer(int p, int side) {
		// Offers belonging to the player leaving this side are withdrawn, and the cash is clamped
		// again to the new pair's money.
		for (int sq = 0; sq < 40; sq++) {
			offered[sq] &= owner[sq] != tradePlayer[side];
		}
		for (int k = 0; k < 2; k++) {
			cardOffered[k] &= cardHolder[k] != tradePlayer[side];
		}
		tradePlayer[side] = p;
		setTradeCash(tradeCash);
	}

	public static int getTradePlayer(int side) {
		return tradePlayer[side];
	}

	public static int getTradeCash() {
		return tradeCash;
	}

	public static void setTradeCash(int v) {
		// Positive cash flows from side 0 to side 1. For example, if side 0 has 300 and side 1 has
		// 100, 500 becomes 300 and -200 becomes -100.
		tradeCash = Math.max(-players[tradePlayer[1]].money, Math.min(v, players[tradePlayer[0]].money));
	}

	public static boolean isSquareOffered(int sq) {
		return offered[sq];
	}

	public static void setSquareOffered(int sq, boolean b) {
		offered[sq] = b;
	}

	public static boolean isCardOffered(int k) {
		return cardOffered[k];
	}

	public static void setCardOffered(int k, boolean b) {
		cardOffered[k] = b;
	}

	public static void clearTrade() {
		for (int sq = 0; sq < 40; sq++) {
			offered[sq] = false;
		}
		cardOffered[0] = cardOffered[1] = agreed[0] = agreed[1] = false;
		tradeCash = 0;
	}

	// The other side of side would receive mortgaged squares
	public static boolean hasTradeWarning(int side) {
		for (int sq = 0; sq < 40; sq++) {
			// Checks mortgaged offered squares owned by the opposite side, which finishExchange
			// would hand to side.
			if (offered[sq] && owner[sq] == tradePlayer[1 - side] && level[sq] < 0) {
				return true;
			}
		}
		return false;
	}

	// Squares side offers lie in groups with buildings
	public static boolean hasTradeNotice(int side) {
		for (int sq = 0; sq < 40; sq++) {
			if (offered[sq] && owner[sq] == tradePlayer[side] && buildingsIn(TYPE[sq]) > 0) {
				return true;
			}
		}
		return false;
	}

	public static void markDone(int side, boolean agreed) {
		GameState.agreed[side] = agreed;
	}

	public static void finishExchange() {
		if (!agreed[0] || !agreed[1]) {
			return;
		}
		Player a = players[tradePlayer[0]], b = players[tradePlayer[1]];
		for (int sq = 0; sq < 40; sq++) {
			if (offered[sq]) {
				// Each offered square goes to the party that does not own it.
				Player to = owner[sq] == a.index ? b : a;
				// Every building in the square's group is first sold back to its owner at half the
				// house cost.
				for (int s = 0; s < 40; s++) {
					if (TYPE[s] == TYPE[sq] && level[s] > 0) {
						players[owner[s]].money += level[s] * getHouseCost(s) / 2;
						level[s] = 0;
					}
				}
				owner[sq] = to.index;
				if (level[sq] < 0) {
					to.money -= unmortgageCost(sq) - mortgageValue(sq);
				}
			}
		}
		for (int k = 0; k < 2; k++) {
			if (cardOffered[k]) {
				cardHolder[k] = cardHolder[k] == a.index ? b.index : a.index;
			}
		}
		// Cash is settled last; the offers stay set until clearTrade runs.
		a.money -= tradeCash;
		b.money += tradeCash;
	}

	public static void abortExchange() {
		clearTrade();
	}

	public static void nextRound() {
		// Player.decide refuses once the round passes 4.
		round++;
	}

	public static boolean isOut(int side) {
		return players[tradePlayer[side]].eliminated;
	}

	public static void setAuctionMode(int v) {
		auctionMode = v;
	}

	public static int getAuctionMode() {
		return auctionMode;
	}

	public static void setMaxLevel(int v) {
		maxLevel = v;
	}

	public static void setGoLandingRule(int v) {
		goLandingRule = v;
	}

	public static int getGoLandingRule() {
		return goLandingRule;
	}

	public static void setStartCash(int v) {
		startCash = v;
	}

	public static int getStartCash() {
		return startCash;
	}

	public static void setPassGoBonus(int v) {
		passGoBonus = v;
	}

	public static void setFreeParking(boolean b) {
		freeParking = b;
	}

	public static boolean isFreeParking() {
		return freeParking;
	}

	public static void setStartProperties(int v) {
		startProperties = v;
	}

	public static int getStartProperties() {
		return startProperties;
	}

	public static void setBuildingLimit(boolean b) {
		buildingLimit = b;
	}

	public static boolean hasBuildingLimit() {
		return buildingLimit;
	}

	// -3 games, -2 wins, -1 best final cash, 0-2 wins and 3-5 games against AI level 0-2
	public static int getStat(int i) {
		// Total wins (-2) is the sum of wins at the three computer levels.
		return i == -3 ? MonopolyCanvas.gamesPlayed : i == -1 ? MonopolyCanvas.bestCash
				: i == -2 ? getStat(0) + getStat(1) + getStat(2) : i < 3 ? MonopolyCanvas.winsByLevel[i] : MonopolyCanvas.gamesByLevel[i - 3];
	}

	public static void resetStats() {
		MonopolyCanvas.gamesPlayed = MonopolyCanvas.bestCash = 0;
		for (int i = 0; i < 3; i++) {
			MonopolyCanvas.winsByLevel[i] = MonopolyCanvas.gamesByLevel[i] = 0;
		}
	}
}
