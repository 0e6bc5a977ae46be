/*
 * Tests the rules in the static GameState model by calling it directly, with no MIDlet running.
 * Each test writes the shared static arrays (owner, level, dice, deck, drawPointer, cardHolder)
 * and Player fields to set up a position, then checks the outcome codes, cash, squares and flags
 * the model returns. GameState is global, so setUp must run before every test: it sets every rule
 * and piece again, then calls newGame and beginTurn. Several tests change rules partway through,
 * and saveAndLoadRoundTrip calls setUp itself to wipe the state before reading a save.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.Test;

/**
 * Game rules of the model: three players (0 human, 1 and 2 computer), default rules, player 0 to move.
 */
public class GameStateTest {
	/**
	 * Set again by every setUp, after newGame, so each test starts from fresh references to pieces
	 * 0 to 2.
	 */
	private Player p0, p1, p2;

	@Before
	public void setUp() {
		// Every rule is set on each run because tests such as
		// rentFollowsGroupsLevelsAndSpecialGroups, passingAndLandingOnStart and
		// buildingAndMortgageLimits change rules in the static model.
		GameState.setPlayerCount(3);
		GameState.setAuctionMode(2);
		GameState.setMaxLevel(5);
		GameState.setGoLandingRule(0);
		GameState.setStartCash(1500);
		GameState.setPassGoBonus(200);
		GameState.setFreeParking(false);
		GameState.setStartProperties(0);
		GameState.setBuildingLimit(true);
		// Pieces 0 to 3 are all reset, including one beyond the player count of 3.
		for (int i = 0; i < 4; i++) {
			GameState.getPiece(i).setHuman(i == 0);
			GameState.getPiece(i).setAiLevel(1);
		}
		GameState.setCurrentPlayer(0);
		// beginTurn follows newGame so that player 0's turn is already open when a test begins.
		GameState.newGame();
		GameState.beginTurn();
		p0 = GameState.getPiece(0);
		p1 = GameState.getPiece(1);
		p2 = GameState.getPiece(2);
	}

	/**
	 * Sets ownership directly, with no purchase and no change of cash.
	 */
	private static void own(int p, int... squares) {
		for (int sq : squares) {
			GameState.owner[sq] = p;
		}
	}

	/**
	 * Sets both dice faces without a roll, for dice-based rent and for advanceMove.
	 */
	private static void dice(int a, int b) {
		GameState.dice[0] = a;
		GameState.dice[1] = b;
	}

	// Puts card c on top of deck d, stands the current player on a square of that deck and applies it
	private static int card(int d, int c) {
		// Writing c at the draw pointer makes c the next card drawn from deck d.
		GameState.deck[d][GameState.drawPointer[d]] = c;
		// Square 36 draws from deck 0 and square 33 from deck 1, so the landing outcome is 3 for
		// deck 0 and 4 for deck 1.
		GameState.current().spaceIndex = d == 0 ? 36 : 33;
		assertEquals(3 + d, GameState.landingResult());
		assertEquals(c, GameState.getCardIndex());
		return GameState.applyCard();
	}

	@Test
	public void rentFollowsGroupsLevelsAndSpecialGroups() {
		// Player 1 owns square 1, so player 0 landing there gets outcome 2 and pays a rent of 4:
		// 1500 - 4 = 1496, and player 1 has 1500 + 4 = 1504.
		own(1, 1);
		p0.spaceIndex = 1;
		assertEquals(2, GameState.landingResult());
		assertEquals(1496, p0.money);
		assertEquals(1504, p1.money);
		own(1, 3);
		assertEquals(8, GameState.getRent(1)); // whole group doubles the base rent
		GameState.level[1] = 2;
		assertEquals(60, GameState.getRent(1));
		GameState.level[1] = 5;
		assertEquals(240, GameState.getRent(1)); // hotel row
		// With the top level lowered to 4, level 4 gives the 240 that level 5 gave before.
		GameState.setMaxLevel(4);
		GameState.level[1] = 3;
		assertEquals(160, GameState.getRent(1));
		GameState.level[1] = 4;
		assertEquals(240, GameState.getRent(1));
		// Level -1 marks a mortgaged square, which charges no rent.
		GameState.level[3] = -1;
		assertEquals(0, GameState.getRent(3));
		own(1, 5, 15);
		assertEquals(60, GameState.getRent(5));
		assertEquals(1, GameState.bestLevel(5));
		// The rent at 12 follows the dice total 3 + 4 = 7: 28 is 4 × 7 with 12 alone, and 70 is 10
		// × 7 once player 2 also owns 28.
		dice(3, 4);
		own(2, 12);
		assertEquals(28, GameState.getRent(12));
		own(2, 28);
		assertEquals(70, GameState.getRent(12));
		assertTrue(GameState.ownsWholeGroup(11));
		// A player landing on their own square gets outcome 0, and an unowned square gives outcome
		// 1, the buy offer.
		own(0, 15);
		p0.spaceIndex = 15;
		assertEquals(0, GameState.landingResult());
		p0.spaceIndex = 39;
		assertEquals(1, GameState.landingResult());
		assertEquals(1, GameState.landingResult()); // asked again from the details view
		// The purchase stays pending until setBuying(true); that call moves square 39 to player 0
		// and clears the pending state.
		assertTrue(GameState.isBuyPending());
		p0.setBuying(true);
		assertEquals(0, GameState.getOwner(39));
		assertFalse(GameState.isBuyPending());
	}

	@Test
	public void doublesAndJail() {
		p0.spaceIndex = 1;
		// Each pass rerolls real dice until a double comes up, so the loop always makes three
		// doubles in a row.
		for (int k = 0; k < 3; k++) {
			do {
				GameState.rollDice(true);
			} while (!GameState.rolledDouble());
			GameState.advanceMove();
			if (k == 0) {
				GameState.landingResult();
				assertFalse(p0.canEndTurn); // a double owes another roll
			}
		}
		// The third double sends the player to square 10, and endTurn leaves the going-to-jail
		// flag set until goToJail is called.
		assertTrue(p0.isGoingToJail());
		assertEquals(10, p0.spaceIndex);
		GameState.endTurn();
		assertTrue(p0.isGoingToJail());
		p0.goToJail();
		// Three beginTurn/endTurn cycles with three players bring the turn back to player 0.
		for (int i = 0; i < 3; i++) {
			GameState.beginTurn();
			GameState.endTurn();
		}
		assertEquals(0, GameState.getCurrentPlayer());
		assertEquals(1, p0.turnsInJail);
		// The roll is repeated until it is not a double, so stayInJail follows a failed roll.
		do {
			GameState.rollDice(true);
		} while (GameState.rolledDouble());
		p0.stayInJail();
		assertTrue(p0.canEndTurn);
		int money = p0.money;
		// With turnsInJail at 1, endTurn keeps the player jailed. At 3, endTurn frees the player
		// and takes the fine of 50.
		GameState.endTurn();
		assertTrue(p0.jailed); // not yet the third turn
		p0.turnsInJail = 3;
		GameState.endTurn();
		assertFalse(p0.jailed);
		assertEquals(money - 50, p0.money);
		// a double frees the player, without another roll
		p0.jailed = true;
		p0.spaceIndex = 10;
		p0.newTurn();
		do {
			GameState.rollDice(true);
		} while (!GameState.rolledDouble());
		p0.release();
		GameState.advanceMove();
		GameState.landingResult();
		assertTrue(p0.canEndTurn);
		assertFalse(p0.isInJail());
		// paying after a failed third roll moves by that roll
		p0.jailed = true;
		p0.newTurn();
		p0.turnsInJail = 3;
		do {
			GameState.rollDice(true);
		} while (GameState.rolledDouble());
		assertTrue(p0.mustLeaveJail());
		p0.leaveJail(false);
		assertTrue(p0.released);
	}

	@Test
	public void passingAndLandingOnStart() {
		// 38 + 1 + 3 = 42 wraps round to square 2 and passes the start: 1500 + 200 = 1700.
		p0.spaceIndex = 38;
		dice(1, 3);
		GameState.advanceMove();
		assertEquals(2, p0.spaceIndex);
		assertTrue(p0.hasPassedGo());
		assertEquals(1700, p0.money);
		// 26 + 4 = 30 does not pass the start, so no salary is paid.
		p0.spaceIndex = 30 - 4;
		GameState.advanceMove();
		assertFalse(p0.hasPassedGo());
		assertEquals(0, GameState.getGoSalary());
		// Under rule -1, moving 36 + 4 = 40 lands on square 0 and pays 400, twice the 200 bonus.
		GameState.setGoLandingRule(-1);
		p0.spaceIndex = 36;
		GameState.advanceMove();
		assertEquals(400, GameState.getGoSalary());
		// Under rule 250, the landing bonus is 200 + 250 = 450.
		GameState.setGoLandingRule(250);
		assertEquals(450, GameState.getLandOnGoBonus());
	}

	@Test
	public void cardEffects() {
		// With free parking on, card charges go into the jackpot, which landing on square 20 later
		// pays out.
		GameState.setFreeParking(true);
		own(0, 1, 3);
		GameState.level[1] = 2;
		GameState.level[3] = 5;
		assertEquals(5, card(0, 11));
		assertEquals(1370, p0.money); // 2 houses at 20 and a hotel at 90
		assertEquals(130, GameState.getCardCharge(0));
		// Card 12 costs player 0 80 (1370 - 80 = 1290), of which player 2 gets 40, the amount
		// given to each other player.
		assertEquals(4, card(0, 12));
		assertEquals(1290, p0.money);
		assertEquals(1540, p2.money);
		// Card 6 of deck 1 brings in 30: 1290 + 30 = 1320.
		assertEquals(2, card(1, 6));
		assertEquals(1320, p0.money);
		// Only card 11's 130 went into the jackpot, because card 12 paid the other players.
		// Landing on 20 pays the 130 to player 0 (outcome 5) and empties the jackpot.
		p0.spaceIndex = 20;
		assertEquals(5, GameState.landingResult());
		assertEquals(1320 + 130, p0.money);
		assertEquals(0, GameState.getJackpot());
		// nearest station across Start: salary, then the usual rent
		own(1, 5);
		// After card 4 the player stays on 36 until finishMove. That move passes the start (1450 +
		// 200 = 1650), then pays player 1 a rent of 30 at square 5 (1620).
		assertEquals(7, card(0, 4));
		assertEquals(36, p0.spaceIndex);
		assertFalse(GameState.isDiceMove());
		GameState.finishMove();
		assertEquals(5, p0.spaceIndex);
		assertEquals(1650, p0.money);
		assertEquals(2, GameState.landingResult());
		assertEquals(1620, p0.money);
		// three back from 36 lands on the other deck's square
		GameState.deck[0][GameState.drawPointer[0]] = 1;
		// From square 7 the same card moves the player back three, to 4, and landing there gives
		// outcome 7.
		p0.spaceIndex = 7;
		GameState.landingResult();
		assertEquals(9, GameState.applyCard());
		assertEquals(4, p0.spaceIndex);
		assertEquals(7, GameState.landingResult());
		// a kept release card is skipped until it is used
		int top = GameState.drawPointer[0];
		// Card 7 gives outcome 11 and stays with player 0 as release card 0.
		assertEquals(11, card(0, 7));
		assertTrue(p0.hasCard(0));
		// Drawing again from the same slot does not give card 7 while player 0 holds it. Once
		// useJailCard returns it, that slot gives 7 again.
		GameState.drawPointer[0] = top;
		GameState.landingResult();
		assertFalse(GameState.getCardIndex() == 7);
		p0.jailed = true;
		p0.useJailCard();
		assertFalse(p0.hasJailCard());
		GameState.drawPointer[0] = top;
		GameState.landingResult();
		assertEquals(7, GameState.getCardIndex());
		// Card 5 of deck 1 sends the player to jail (outcome 10). Card 0 gives outcome 6, and
		// finishMove takes the player to square 0, after which isDiceMove is true again.
		assertEquals(10, card(1, 5));
		assertTrue(p0.isGoingToJail());
		assertEquals(6, card(1, 0));
		GameState.finishMove();
		assertEquals(0, p0.spaceIndex);
		assertTrue(GameState.isDiceMove());
	}

	@Test
	public void buildingAndMortgageLimits() {
		// Squares 6 and 8 alone are not the whole group; building becomes possible once 9 is owned
		// too.
		own(0, 6, 8);
		GameState.beginBuilding(0);
		assertFalse(GameState.canAddHouse(6)); // group not whole
		own(0, 9);
		GameState.addHouse(6);
		GameState.addHouse(6); // uneven: refused
		assertEquals(1, GameState.getHouseCount(6));
		assertFalse(GameState.canRemoveHouse(8));
		// Three pending houses cost 150, which is 50 each. Taking one back leaves 100, charged on
		// commit: 1500 - 100 = 1400, over 2 changed squares.
		GameState.addHouse(8);
		GameState.addHouse(9);
		assertEquals(150, GameState.getBuildCost());
		GameState.removeHouse(6);
		assertEquals(100, GameState.getBuildCost());
		GameState.commitBuilding();
		assertEquals(1400, p0.money);
		assertEquals(2, GameState.getChangedCount());
		assertEquals(0, GameState.getHotelLevel(8));
		// 30 houses left after 2 were built means a stock of 32.
		assertEquals(30, GameState.getHousesLeft());
		// Selling a house during a building session refunds half of 50, and cancelBuilding undoes
		// the session.
		GameState.beginBuilding(0);
		GameState.removeHouse(8);
		assertEquals(-25, GameState.getBuildCost()); // selling refunds half
		GameState.cancelBuilding();
		assertEquals(1, GameState.getHouseCount(8));
		assertEquals(2, GameState.buildingsIn(2));
		// the bank's stock
		int[] full = {11, 13, 14, 16, 18, 19, 21, 23};
		for (int i = 0; i < 8; i++) {
			GameState.level[full[i]] = 4;
		}
		GameState.level[8] = GameState.level[9] = 0;
		GameState.beginBuilding(0);
		assertFalse(GameState.canAddHouse(6));
		GameState.setBuildingLimit(false);
		assertTrue(GameState.canAddHouse(6));
		GameState.setBuildingLimit(true);
		// Squares 11, 13, 14, 16, 18, 6, 8 and 9 at level 4 again use all 32 houses. Raising 6 to
		// a hotel still works and leaves 4 houses in stock.
		GameState.level[6] = GameState.level[8] = GameState.level[9] = 4;
		GameState.level[21] = GameState.level[23] = GameState.level[19] = 0;
		GameState.beginBuilding(0);
		assertTrue(GameState.canAddHouse(6)); // a hotel returns its houses
		GameState.addHouse(6);
		assertTrue(GameState.hasHotel(6));
		assertEquals(11, GameState.getHotelsLeft());
		assertEquals(4, GameState.getHousesLeft());
		GameState.level[19] = 1;
		assertFalse(GameState.canRemoveHouse(6)); // 3 houses left, 4 needed
		p0.money = 10;
		assertFalse(GameState.canAddHouse(8));
		// mortgage
		GameState.level[6] = GameState.level[8] = GameState.level[9] = 0;
		p0.mortgage(9);
		assertEquals(70, p0.money);
		assertTrue(GameState.isMortgaged(9));
		p0.money = 1000;
		assertFalse(GameState.canAddHouse(6));
		p0.unmortgage(9);
		assertEquals(934, p0.money);
	}

	@Test
	public void auctionEnds() {
		// A bid of -1 withdraws from an open auction. Player 2 wins at 40 and pays it when the
		// auction closes: 1500 - 40 = 1460.
		GameState.startAuction(1);
		GameState.setBid(1, 30);
		GameState.setBid(2, 40);
		GameState.setBid(1, -1);
		assertEquals(2, GameState.getLeadingBidder());
		assertEquals(40, GameState.getHighestBid());
		GameState.closeAuction();
		assertEquals(2, GameState.getOwner(1));
		assertEquals(1460, p2.money);
		p1.money = 100;
		GameState.startAuction(3);
		assertEquals(15, p1.decideBid()); // below its reserve
		assertEquals(14, p2.decideBid());
		// sealed: hidden until all have bid, ties to the earliest
		GameState.setAuctionMode(1);
		GameState.startAuction(3);
		// The leader and the bid stay hidden (-1 and 0) until all three have bid. The tie at 50
		// goes to player 0, who bid first.
		GameState.setBid(0, 50);
		assertEquals(-1, GameState.getLeadingBidder());
		assertEquals(0, GameState.getHighestBid());
		assertTrue(GameState.hasSealedBids());
		GameState.setBid(1, 50);
		GameState.setBid(2, -1);
		assertEquals(0, GameState.getWinner());
		assertEquals(50, GameState.getHighestBid());
		// When everyone passes, the leader is -2, there is no winner, and closing leaves square 3
		// unowned.
		GameState.startAuction(3);
		for (int i = 0; i < 3; i++) {
			GameState.setBid(i, -1);
		}
		assertEquals(-2, GameState.getLeadingBidder());
		assertEquals(-1, GameState.getWinner());
		GameState.closeAuction();
		assertEquals(-1, GameState.getOwner(3));
	}

	@Test
	public void tradeApplies() {
		// Player 0 offers mortgaged square 1 and card 0. Player 1 gives square 6, whose group (6,
		// 8, 9) has one house on each square.
		own(0, 1);
		GameState.level[1] = -1;
		own(1, 3, 6, 8, 9);
		GameState.level[6] = GameState.level[8] = GameState.level[9] = 1;
		GameState.cardHolder[0] = 0;
		GameState.startTrade(0, 1);
		GameState.setSquareOffered(1, true);
		GameState.setSquareOffered(6, true);
		GameState.setCardOffered(0, true);
		// The trade cash is clamped to -1500, the 1500 each side holds here.
		GameState.setTradeCash(-5000);
		assertEquals(-1500, GameState.getTradeCash());
		GameState.setTradeCash(100);
		assertTrue(GameState.hasTradeWarning(1)); // side 1 would receive a mortgaged square
		assertFalse(GameState.hasTradeWarning(0));
		assertTrue(GameState.hasTradeNotice(1));
		assertFalse(GameState.hasTradeNotice(0));
		GameState.markDone(0, true);
		GameState.finishExchange();
		assertEquals(0, GameState.getOwner(1)); // not agreed by both
		GameState.markDone(1, true);
		GameState.finishExchange();
		assertEquals(1, GameState.getOwner(1));
		assertEquals(0, GameState.getOwner(6));
		// The group's three houses are sold back at 25 each, the 75 credited to player 1. Player 0
		// pays the 100 of trade cash.
		assertEquals(0, GameState.buildingsIn(2));
		assertTrue(p1.hasCard(0));
		assertEquals(1400, p0.money);
		assertEquals(1500 + 100 + 75 - 3, p1.money);
		assertTrue(GameState.isSquareOffered(6)); // shown after the deal
		// computer answers: accept, counter for more cash, refuse
		GameState.startTrade(0, 1);
		GameState.setSquareOffered(8, true);
		GameState.setTradeCash(120);
		assertEquals(8, p1.decide());
		GameState.setTradeCash(50);
		assertEquals(10, p1.decide());
		assertEquals(110, GameState.getTradeCash());
		assertEquals(8, p1.decide());
		GameState.setTradeCash(50);
		for (int i = 0; i < 5; i++) {
			GameState.nextRound();
		}
		assertEquals(9, p1.decide());
	}

	@Test
	public void debtAndBankruptcy() {
		// Player 0 holds mortgaged square 1, unmortgaged square 3 and card 1. Without permission
		// to mortgage, tryPay returns -1 and mortgages nothing.
		own(0, 1, 3);
		GameState.level[1] = -1;
		GameState.cardHolder[1] = 0;
		p0.money = -100;
		assertEquals(-1, p0.tryPay(0, false));
		assertFalse(GameState.isMortgaged(3));
		assertEquals(35, p0.tryPay(0, true));
		assertTrue(GameState.isMortgaged(3));
		// With no cash, the rent of square 39 at level 1 puts player 0 in debt, and endTurn
		// eliminates player 0 in favour of creditor player 1.
		GameState.level[3] = 0;
		p0.money = 0;
		own(1, 39);
		p0.spaceIndex = 39;
		GameState.level[39] = 1;
		GameState.landingResult();
		assertTrue(p0.isInDebt());
		GameState.endTurn();
		assertTrue(p0.eliminated);
		assertEquals(0, p0.money);
		assertEquals(1, GameState.getOwner(1));
		assertEquals(1, GameState.getOwner(3));
		assertTrue(p1.hasCard(1));
		assertEquals(1500 + 190 - 3, p1.money);
		// Every asset went to a player, so no square waits for auction.
		assertEquals(-1, GameState.nextAuctionSquare(0));
		GameState.beginTurn();
		assertEquals(1, GameState.getCurrentPlayer());
		// a computer in debt raises cash first
		p1.money = -20;
		assertEquals(6, p1.getOutcome());
		assertEquals(80, p1.money); // one house sold
		// owing the bank: squares go back for auction, cards to the deck
		GameState.endTurn();
		GameState.beginTurn();
		// Creditor -1 is the bank. Player 2's square 5 is freed and queued for auction, and card 0
		// returns to the deck, leaving player 1 alone and the game over.
		own(2, 5);
		GameState.cardHolder[0] = 2;
		p2.money = -1;
		p2.creditor = -1;
		GameState.endTurn();
		assertEquals(-1, GameState.getOwner(5));
		assertEquals(5, GameState.nextAuctionSquare(0));
		assertEquals(-1, GameState.cardHolder[0]);
		assertTrue(GameState.isOver());
		// Statistics start from zero, so the checks after endGame count this game alone.
		GameState.resetStats();
		GameState.endGame();
		assertEquals(1, GameState.getCurrentPlayer());
		assertFalse(GameState.hasSavedGame());
		assertEquals(1, GameState.getStat(-3));
		assertEquals(0, GameState.getStat(-2));
		assertEquals(1, GameState.getStat(4));
	}

	@Test
	public void saveAndLoadRoundTrip() throws Exception {
		// Every rule and field here differs from setUp's values, so each check after readState
		// proves the value was read back.
		GameState.setAuctionMode(1);
		GameState.setGoLandingRule(-1);
		GameState.setFreeParking(true);
		GameState.setBuildingLimit(false);
		own(2, 6, 8, 9);
		GameState.level[8] = 3;
		GameState.level[6] = -1;
		p2.jailed = true;
		p2.turnsInJail = 2;
		p1.money = -40;
		p1.creditor = 2;
		p1.spriteBase = 6;
		GameState.cardHolder[1] = 1;
		GameState.jackpot = 75;
		dice(2, 5);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		GameState.writeState(new DataOutputStream(b));
		byte[] saved = b.toByteArray();
		// The deck order is copied before setUp, so the order read back can be compared with it.
		int[] order = (int[]) GameState.deck[0].clone();
		setUp();
		GameState.readState(new DataInputStream(new ByteArrayInputStream(saved)));
		assertTrue(GameState.hasSavedGame());
		assertEquals(1, GameState.getAuctionMode());
		assertEquals(-1, GameState.getGoLandingRule());
		assertTrue(GameState.isFreeParking());
		assertFalse(GameState.hasBuildingLimit());
		assertEquals(2, GameState.getOwner(9));
		assertEquals(3, GameState.getHotelLevel(8));
		assertTrue(GameState.isMortgaged(6));
		assertTrue(p2.jailed);
		assertEquals(2, p2.turnsInJail);
		assertEquals(-40, p1.money);
		assertEquals(2, p1.creditor);
		assertEquals(6, p1.spriteBase);
		assertTrue(p1.hasCard(1));
		assertEquals(75, GameState.getJackpot());
		assertEquals(7, GameState.diceTotal());
		assertEquals(order[5], GameState.deck[0][5]);
		// A stream cut to half its length leaves hasSavedGame false after readState.
		byte[] half = new byte[saved.length / 2];
		System.arraycopy(saved, 0, half, 0, half.length);
		GameState.readState(new DataInputStream(new ByteArrayInputStream(half)));
		assertFalse(GameState.hasSavedGame());
	}
}
