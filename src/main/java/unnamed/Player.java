package unnamed;

/**
 * One seat: token, cash, square, jail and per-turn state, and the computer player's choices.
 */
public class Player {
	public int spriteBase, spaceIndex, previousPosition, money, aiLevel = 1, turnsInJail;
	public boolean human, eliminated, jailed, released, canEndTurn;
	final int index;
	boolean jailPending, rolled, passedGo, lastDouble, noExtraRoll, buyPending, inTransit, built, traded;
	int doubles, creditor = -1, goSalary, incomeTax;

	Player(int i) {
		index = spriteBase = i;
		human = i == 0;
	}

	void reset(int cash) {
		money = cash;
		spaceIndex = previousPosition = turnsInJail = incomeTax = 0;
		jailed = jailPending = eliminated = buyPending = false;
		creditor = -1;
		newTurn();
	}

	void newTurn() {
		rolled = canEndTurn = released = passedGo = inTransit = lastDouble = noExtraRoll = built = traded = false;
		doubles = goSalary = 0;
	}

	public void setHuman(boolean b) {
		human = b;
	}

	public void setAiLevel(int l) {
		aiLevel = l;
	}

	public boolean isActive() {
		return inTransit;
	}

	public boolean isInJail() {
		return jailed || jailPending;
	}

	public boolean isGoingToJail() {
		return jailPending;
	}

	public void goToJail() {
		jailed = true;
		jailPending = inTransit = false;
		doubles = 0;
	}

	public boolean mustLeaveJail() {
		return jailed && rolled && turnsInJail >= 3;
	}

	public boolean hasJailCard() {
		return hasCard(0) || hasCard(1);
	}

	public boolean hasCard(int k) {
		return GameState.cardHolder[k] == index;
	}

	// Pays the fine of 50; forced only after the third failed roll, then even into debt and without a move
	public void leaveJail(boolean forced) {
		if (forced && !mustLeaveJail()) {
			return;
		}
		GameState.pay(this, 50, -1);
		unjail(!forced);
	}

	public void useJailCard() {
		GameState.cardHolder[hasCard(0) ? 0 : 1] = -1;
		unjail(true);
	}

	// After a roll the player moves by it; a forced leave ends the turn
	private void unjail(boolean move) {
		jailed = false;
		released = move && rolled;
		canEndTurn |= !move;
	}

	public void release() {
		jailed = false;
		noExtraRoll = true;
	}

	public void stayInJail() {
		canEndTurn = true;
	}

	public boolean hasRolled() {
		return rolled;
	}

	public boolean hasPassedGo() {
		return passedGo;
	}

	public boolean isInDebt() {
		return money < 0;
	}

	public boolean canBuy(int sq) {
		return money >= GameState.getPrice(sq);
	}

	public void setBuying(boolean buy) {
		buyPending = false;
		if (buy) {
			money -= GameState.getPrice(spaceIndex);
			GameState.owner[spaceIndex] = index;
		}
	}

	// Sells buildings evenly at half price, then mortgages, until money reaches target
	public int tryPay(int target, boolean partial) {
		int[] level = GameState.level;
		int start = money, most = money;
		for (int sq = 0; sq < 40; sq++) {
			GameState.prevLevel[sq] = level[sq];
			if (GameState.owner[sq] == index && level[sq] >= 0) {
				most += GameState.mortgageValue(sq) + level[sq] * GameState.getHouseCost(sq) / 2;
			}
		}
		if (!partial && most < target) {
			return -1;
		}
		while (money < target) {
			int best = -1;
			for (int sq = 0; sq < 40; sq++) {
				if (GameState.owner[sq] == index && level[sq] >= 0 && (best < 0 || level[sq] > level[best])) {
					best = sq;
				}
			}
			if (best < 0) {
				break;
			}
			if (level[best] > 0) {
				// a hotel the bank cannot break into houses is sold whole
				int n = GameState.hasBuildingLimit() && GameState.hasHotel(best) && GameState.getHousesLeft() < level[best] - 1 ? level[best] : 1;
				level[best] -= n;
				money += n * GameState.getHouseCost(best) / 2;
			} else {
				mortgage(best);
			}
		}
		return money - start;
	}

	public int getIncomeTax() {
		return incomeTax;
	}

	public void mortgage(int sq) {
		GameState.level[sq] = -1;
		money += GameState.mortgageValue(sq);
	}

	public void unmortgage(int sq) {
		GameState.level[sq] = 0;
		money -= GameState.unmortgageCost(sq);
	}

	// Cash a computer player keeps back
	private int reserve() {
		return 50 + aiLevel * 100;
	}

	// What a square is worth to this player: double when it makes or breaks a whole group
	private int worth(int sq) {
		return (GameState.isMortgaged(sq) ? GameState.mortgageValue(sq) : GameState.getPrice(sq)) * (GameState.completes(index, sq) ? 2 : 1);
	}

	// One computer step, done before returning its code
	public int getOutcome() {
		int r = reserve(), sq = spaceIndex;
		leaveJail(true);
		if (buyPending) {
			boolean buy = canBuy(sq) && (GameState.getPrice(sq) <= money - r || GameState.completes(index, sq));
			setBuying(buy);
			return buy ? 11 : 12;
		}
		if (money < 0) {
			return tryPay(0, false) != -1 ? 6 : 7;
		}
		if (jailed && !rolled) {
			if (hasJailCard()) {
				useJailCard();
				return 2;
			}
			if (money >= 50 + r || turnsInJail >= 3 && money >= 50) {
				leaveJail(false);
				return 1;
			}
			return 0;
		}
		if (!rolled || !canEndTurn) {
			return 0;
		}
		// now and then ask for the square that completes a group
		boolean ask = !traded && MonopolyCanvas.randomInt(3) == 0;
		traded = true;
		for (sq = 0; ask && sq < 40; sq++) {
			int o = GameState.owner[sq], cash = GameState.getPrice(sq) * 3 / 10 * 5;
			if (o >= 0 && o != index && GameState.getHouseCount(sq) == 0 && GameState.completes(index, sq) && money - cash >= r) {
				if (GameState.players[o].human) {
					GameState.startTrade(o, index);
					GameState.setSquareOffered(sq, true);
					GameState.setTradeCash(-cash);
					return 3;
				}
				GameState.startTrade(index, o);
				GameState.setSquareOffered(sq, true);
				GameState.setTradeCash(cash);
				if (GameState.players[o].decide() == 8) {
					GameState.markDone(0, true);
					GameState.markDone(1, true);
					GameState.finishExchange();
					return 4;
				}
				GameState.clearTrade();
			}
		}
		if (!built) {
			built = true;
			GameState.beginBuilding(index);
			for (boolean more = true; more;) {
				more = false;
				for (sq = 0; sq < 40; sq++) {
					if (GameState.owner[sq] == index && GameState.getBuildCost() + GameState.getHouseCost(sq) <= money - r && GameState.canAddHouse(sq)) {
						GameState.addHouse(sq);
						more = true;
					}
				}
			}
			GameState.commitBuilding();
			if (GameState.getChangedCount() > 0) {
				return 5;
			}
		}
		return 7;
	}

	// Answer as side 1 of the trade: accept, ask for more cash, or refuse
	public int decide() {
		int get = Math.max(GameState.tradeCash, 0), give = Math.max(-GameState.tradeCash, 0);
		for (int sq = 0; sq < 40; sq++) {
			if (GameState.offered[sq]) {
				if (GameState.owner[sq] == index) {
					give += worth(sq);
				} else {
					get += worth(sq);
				}
			}
		}
		for (int k = 0; k < 2; k++) {
			if (GameState.cardOffered[k]) {
				if (hasCard(k)) {
					give += 50;
				} else {
					get += 50;
				}
			}
		}
		// the cash still missing, rounded up to 5
		int need = (give * (10 + aiLevel) - get * 10 + 49) / 50 * 5;
		if (need <= 0) {
			return 8;
		}
		if (GameState.round > 4 || GameState.tradeCash + need > GameState.players[GameState.tradePlayer[0]].money) {
			return 9;
		}
		GameState.setTradeCash(GameState.tradeCash + need);
		return 10;
	}

	// Open auction: the highest bid plus 10 up to its limit; sealed: one bid just under the limit
	public int decideBid() {
		int limit = Math.min(money - reserve(), GameState.getPrice(GameState.auctionSquare) * (4 + aiLevel) / 4);
		int v = GameState.highest + 10, r = 14;
		if (GameState.auctionMode == 1) {
			v = limit * 9 / 10;
		} else if (v > limit) {
			v = limit;
			r = 13;
		}
		if (v <= GameState.getHighestBid()) {
			GameState.setBid(index, -1);
			return 15;
		}
		GameState.setBid(index, v);
		return r;
	}
}
