/*
 * Drives the game's screen state machine through a single entry point, changeState, which moves
 * from the current numbered mode to a requested one. Before switching, it may divert the request
 * into mode 39, a timed animation interlude: the real target is parked in highlightRow, and
 * subState and timer say which animation plays, unless the effect settings cancel it. It
 * then records marginX, stores the new mode and runs that mode's setup: building drawList
 * items or a dialog, setting soft keys, preparing trade or sale fields, or recursing into another
 * mode. Other code reads the public fields written here (mode, subState, timer,
 * cellValues, actionDone), and most modes assume GameState already holds a loaded game with a
 * current slot.
 */
package unnamed;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Screen controller that switches between menus, dialogs and board animations.
 */
public final class GameState2 {
	/**
	 * One rectangle per board space; 40 is the same board size the move animation wraps around.
	 */
	public Rect[] slots = new Rect[40];
	public Rect background = new Rect();
	public Rect body = new Rect();


	private boolean needsRedraw;
	/**
	 * Current state id, assigned near the end of changeState; modes 29 and 30 overwrite it with 28
	 * during their own setup.
	 */
	public int mode;
	/**
	 * Mode held just before the latest changeState; after a skipped animation it records 39, not
	 * the mode the call started from.
	 */
	private int marginX;
	/**
	 * While true, changeState never diverts into an animation interlude, and the settings screen
	 * hides its fifth option; entering mode 9 or 10 clears it.
	 */
	public boolean busy;
	private boolean dialogOpen;
	/**
	 * Picks the splash frame shown in mode 1; at 2 the background frame is shown instead, with a
	 * shorter timer.
	 */
	private int fallDelay;
	/**
	 * Set by modes that build a menu and wait for input; modes that continue at once call
	 * dispatchAction(0) instead.
	 */
	public boolean actionDone;
	public boolean awaitingChoice;
	public MenuView drawList;
	public MenuView bottomMenu;
	public BoardRenderer animator;
	/**
	 * Sub-state of mode 39 naming the running animation; the redirect branches set 0 to 4 and 9 to
	 * 14, and the main menu sets 6.
	 */
	public int subState;
	/**
	 * Countdown for the current timed state; a value of -1024 or lower marks an animation that the
	 * effect settings skipped.
	 */
	public int timer;
	/**
	 * Scratch values for the running animation: the dice roll uses eight per die at offsets 0 and
	 * 8, and the move animation uses offsets 0 to 2.
	 */
	public int[] cellValues = new int[16];
	/**
	 * Mode to enter once the mode-39 interlude or loading mode 41 finishes.
	 */
	private int highlightRow;
	/**
	 * Per-player money snapshot refreshed when a game starts or loads; one entry is written per
	 * player, so the player count must not exceed four.
	 */
	private int[] displayedValues = new int[4];


	/**
	 * The two players in a trade: index 0 is the current player, index 1 is the next player still
	 * in the game.
	 */
	public int[] choices = new int[2];
	public int countdown;
	public int lastChoice;
	public int activeSide;
	public boolean altLabels;
	public boolean dropReady;
	public boolean dirty;
	/**
	 * Board space under the cursor in mode 24; it is reset when outside 0 to 39 or not owned by
	 * the current player.
	 */
	public int boardPos;
	public int activeId;
	/**
	 * Player whose property is being sold; -1 when no sale is in progress, which sets it on
	 * entering a game.
	 */
	public int hoverIndex3;
	public int bonusValue;
	/**
	 * Nearest human player found by stepping backwards from the current one, or -1 when there is
	 * none.
	 */
	public int hoverIndex4;
	public int colOffset;
	public int menuIndex;
	public int[][] menuTable = new int[16][5];
	public int count;
	private Image bannerImage;
	private Image icon;
	private AnimatedSprite fontHeading;
	private AnimatedSprite cursorSprite;
	public AnimatedSprite fieldSprite;
	public PackedText label;
	public PackedText priceLabel;
	public PackedText headerText;
	/**
	 * Argument slots passed to PackedText.format; only slots 0 and 1 are filled here.
	 */
	public PackedText[] fonts = new PackedText[3];
	private Rect boundsRect = new Rect();

	public int screenWidth;
	public int screenHeight;
	public int caretPos;

	/**
	 * Strip geometry passed to layoutTiles; modes 32 to 34 size the menu to argC minus
	 * twice argD.
	 */
	private int argA;
	private int argB;
	private int argC;
	private int argD;
	/**
	 * The human player this device acts for; -1 when no human remains in the game.
	 */
	private int fieldTop;
	/**
	 * Set to 0 on entering mode 41 and to 1 on entering mode 40.
	 */
	private int hoverIndex;
	public int flashTimer;
	public int maxCount;
	public int combo;
	public int extraOption;
	/**
	 * Chooses combo 1 instead of 0 when help opens.
	 */
	public boolean inputLocked;

	/**
	 * Changes the UI state machine to a new state.
	 *
	 * @param newMode state to enter
	 */
	private void changeState(int newMode) {
		// Number of enabled effect settings
		int effectCount = 0;
		// effectCount runs from 0 to 2: at 0 every animation is skipped, and at 1 only the dialog
		// states listed in the skip test are skipped.
		if (MonopolyCanvas.unlockedFlags[5]) {
			effectCount++;
		}
		if (MonopolyCanvas.unlockedFlags[6]) {
			effectCount++;
		}
		// flushPending receives the mode as requested, before any redirect below rewrites newMode.
		flushPending(newMode);
		resetCounters();
		if (!busy) {
			// Stays 1 when a branch diverted into mode 39; the final else clears it, so the skip
			// test applies only to real redirects.
			int animated = 1;
			// Leaving mode 35 for 12 while the target differs from the current player plays a 750
			// state-0 interlude; the board pans to the target only if it is human.
			if (mode == 35 && newMode == 12 && GameState.getNextPlayer() != GameState.getCurrentPlayer()) {
				highlightRow = newMode;
				timer = 750;
				subState = 0;
				newMode = 39;
				if (GameState.getPiece(GameState.getNextPlayer()).human) {
					animator.startMoveToCenter(GameState.getPiece(GameState.getNextPlayer()).spaceIndex, 750);
				}
			} else if (mode == 14) {
				highlightRow = newMode;
				timer = 4000;
				subState = 1;
				fieldSprite.setSequence(12);
				for (int die = 0; die < 2; die++) {
					int base = die == 0 ? 0 : 8;
					int sign = die == 0 ? 1 : -1;
					cellValues[base + 0] = GameState.getDieValue(die);
					cellValues[base + 1] = (fieldSprite.getClipX() >> 2) * sign;
					// The shift is die + 1, so the shift depends on the die: with getClipY() 40,
					// die 0 stores -20 and die 1 stores -10.
					cellValues[base + 2] = -(fieldSprite.getClipY() >> die + 1);
					cellValues[base + 3] = caretPos + MonopolyCanvas.randomInt(fieldSprite.getClipX() >> 1) - (fieldSprite.getClipX() >> 3 - die);
					// Shifts bind after subtraction: with screenHeight 200 and getClipY() 40, die 0
					// gives (200-40)>>1 = 80 and die 1 gives (200+40)>>1 = 120, before the random
					// term.
					cellValues[base + 4] = (screenHeight - fieldSprite.getClipY() * sign >> 1) + MonopolyCanvas.randomInt(fieldSprite.getClipY() / 3) - fieldSprite.getClipY() / 6;
					cellValues[base + 5] = MonopolyCanvas.randomInt(fieldSprite.getClipY() >> 1);
					// Offsets 6 and 7 are offsets 3 and 4 plus a random term minus half its bound.
					cellValues[base + 6] = cellValues[base + 3] + MonopolyCanvas.randomInt(fieldSprite.getClipX()) - (fieldSprite.getClipX() >> 1);
					cellValues[base + 7] = cellValues[base + 4] + MonopolyCanvas.randomInt(fieldSprite.getClipY() / 3) - fieldSprite.getClipY() / 6;
				}
				beginCollapse(500);
				animator.startMove(41, -104, 500);
				newMode = 39;
			} else if (mode == 16 && !GameState.current().isInJail()) {
				highlightRow = newMode;
				newMode = 39;
				subState = 3;
				cellValues[0] = GameState.current().previousPosition;
				cellValues[1] = GameState.current().spaceIndex;
				cellValues[2] = 1;
				if (GameState.current().hasPassedGo()) {
					cellValues[2] = 0;
				}
				// Wrapping keeps the step count positive: moving from space 36 to 4 makes the end
				// 44, giving 8 steps.
				if (cellValues[0] > cellValues[1]) {
					cellValues[1] += 40;
				}
				int steps = cellValues[1] - cellValues[0];
				// The duration is two fixed sprite-frame terms plus the index-2 term multiplied by
				// the step count.
				timer = animator.getSpriteFrame(GameState.getCurrentPlayer(), 3) + animator.getSpriteFrame(GameState.getCurrentPlayer(), 1) + animator.getSpriteFrame(GameState.getCurrentPlayer(), 2) * steps;
			} else if (mode == 39 && subState == 3) {
				highlightRow = newMode;
				beginExpand(500);
				newMode = 39;
				subState = 4;
				timer = 250;
			} else if (newMode == 16 && (mode != 39 || subState != 2)) {
				highlightRow = newMode;
				newMode = 39;
				subState = 2;
				timer = 250;
				beginCollapse(250);
				cellValues[0] = GameState.current().spaceIndex;
			} else if (newMode == 43 && mode != 39) {
				highlightRow = newMode;
				newMode = 39;
				subState = 9;
				timer = 1250;
				animator.startMove(41, GameState.getCardDeck() == 0 ? -172 : -36, 500);
				showCard(GameState.getCardIndex() + GameState.getCardDeck() * 16);
			} else if (mode == 39 && subState == 9) {
				highlightRow = newMode;
				newMode = 39;
				subState = 10;
				timer = 1500;
			} else if (mode == 43) {
				highlightRow = newMode;
				newMode = 39;
				subState = 12;
				timer = 500;
			} else if (mode == 22) {
				highlightRow = newMode;
				newMode = 39;
				subState = 11;
				timer = 500;
				if (GameState.current().isInJail()) {
					animator.startMoveToCenter(GameState.current().previousPosition, 500);
				} else {
					animator.startMoveToCenter(GameState.current().spaceIndex, 500);
				}
			} else if (newMode == 37 && GameState.current().isInJail() && GameState.current().turnsInJail == 0 && (mode != 39 || subState != 13)) {
				highlightRow = newMode;
				beginCollapse(250);
				newMode = 39;
				subState = 13;
				timer = 6500;
				playSoundEffect(-1);
			} else if (newMode == 36 && mode != 39) {
				highlightRow = newMode;
				newMode = 39;
				subState = 14;
				beginCollapse(250);
				timer = animator.getSpriteFrame(GameState.getCurrentPlayer(), 1) + animator.getSpriteFrame(GameState.getCurrentPlayer(), 5) + animator.getSpriteFrame(GameState.getCurrentPlayer(), 6);
			} else {
				animated = 0;
			}

			// Skip the animation when the effect settings turn it off
			if (animated != 0 && effectCount == 1 && (subState == 5 || subState == 9 || subState == 3 || subState == 2 || subState == 4 || subState == 9)
					|| animated != 0 && effectCount == 0) {
				setSoftKeys(275, -1);
				// A skipped animation keeps its subState, marks timer with -1024, and
				// goes straight to highlightRow; state 3 instead snaps the board to the destination
				// in 250.
				timer = -1024;
				newMode = highlightRow;
				mode = 39;
				if (subState == 3) {
					animator.startMoveToCenter(GameState.current().spaceIndex, 250);
				}
			}
		}

		// Starting or loading a game passes through the loading state first
		if (mode != 41 && (newMode == 9 || newMode == 10)) {
			// highlightRow is overwritten here, so the loading mode later enters 9 or 10; the mode
			// != 41 guard lets the request through once loading is running.
			highlightRow = newMode;
			newMode = 41;
		}
		marginX = mode;
		mode = newMode;
		// Cases that return skip the trailing sound; only the break in mode 18 (when its menu
		// waits) and in mode 38 reach playSoundEffect.
		switch (mode) {
		case 0:
			drawList.reset();
			drawList.addPlainItemById(103);
			drawList.addItemById(80, 64, 1);
			drawList.addItemById(81, 65, 1);
			drawList.layout();
			drawList.select(1);
			actionDone = true;
			setSoftKeys(274, 271);
			return;
		case 1:
			// Splash frames last 3000; the last step (index 2) switches to the background and
			// lasts 750.
			timer = 3000;
			if (fallDelay == 2) {
				icon = MonopolyCanvas.getFrameImage(3);
				bannerImage = null;
				timer = 750;
			} else {
				bannerImage = MonopolyCanvas.getFrameImage(1 + fallDelay);
			}
			setSoftKeys(-1, -1);
			MonopolyCanvas.setSoundEnabled(MonopolyCanvas.unlockedFlags[0]);
			MonopolyCanvas.setVibrationEnabled(MonopolyCanvas.unlockedFlags[3]);
			return;
		case 2:
			// The main menu's items depend on whether a saved game exists: with one, two items are
			// added, otherwise one item with a different action
			// id.
			icon = MonopolyCanvas.getFrameImage(3);
			bannerImage = null;
			bottomMenu.reset();
			bottomMenu.addItemById(78, -1, 2);
			if (GameState.hasSavedGame()) {
				bottomMenu.addItemById(31, 13, 1);
				bottomMenu.addItemById(32, 14, 1);
			} else {
				bottomMenu.addItemById(32, 39, 1);
			}
			bottomMenu.addItemById(35, 70, 1);
			bottomMenu.addItemById(33, 15, 1);
			if (extraOption != 0) {
				bottomMenu.addItemById(34, 128, 1);
			}
			bottomMenu.addItemById(36, 16, 1);
			bottomMenu.addItemById(37, 17, 1);
			bottomMenu.addItemById(38, 18, 1);
			bottomMenu.select(0);
			bottomMenu.layout();
			timer = 500;
			subState = 6;
			actionDone = false;
			setSoftKeys(274, 271);
			return;
		case 3: {
			clearOptions();
			// The effect option has three levels, counted from the same two settings as
			// effectCount.
			setMenuItem(0, 143, 120, 2, MonopolyCanvas.unlockedFlags[0] ? 1 : 0, false);
			setMenuItem(2, 145, 120, 2, MonopolyCanvas.unlockedFlags[3] ? 1 : 0, false);
			int effectLevel = 0;
			if (MonopolyCanvas.unlockedFlags[5]) {
				effectLevel++;
			}
			if (MonopolyCanvas.unlockedFlags[6]) {
				effectLevel++;
			}
			setMenuItem(3, 146, 147, 3, effectLevel, false);
			if (!busy) {
				setMenuItem(4, -2, 151, 1, 0, false);
			}
			// Sound and vibration are forced on after the options are built, whatever the stored
			// settings say.
			MonopolyCanvas.setVibrationEnabled(true);
			MonopolyCanvas.setSoundEnabled(true);
			MonopolyCanvas.stopSound();
			setSoftKeys(273, -1);
			return;
		}
		case 4:
		case 5: {
			// Mode 4 reserves two text lines below the dialog and mode 5 one; with screenWidth 176
			// the width is 166.
			boundsRect.set(5, 5 + MonopolyCanvas.getTextHeight(), screenWidth - 5 - 5, screenHeight - 8 - 5 - 5 - (mode == 4 ? MonopolyCanvas.getTextHeight() * 2 : MonopolyCanvas.getTextHeight()));
			PackedText text;
			if (mode == 4) {
				text = MonopolyCanvas.loadText(46);
			} else {
				// Mode 5 formats its text with the MIDlet-Version application property.
				text = MonopolyCanvas.loadText(60).formatOne(((MIDlet) MonopolyCanvas.midlet).getAppProperty("MIDlet-Version"));
			}
			initList(1, text, boundsRect, fontHeading, cursorSprite, false);
			if (mode == 4) {
				clearOptions();
				addMenuItem(-2, 39, 7, 0, false);
			}
			setSoftKeys(273, -1);
			return;
		}
		case 7:
			menuIndex = -1;
			changeState2(0);
			return;
		case 8:
			menuIndex = -1;
			changeState2(1);
			count = -1;
			// After changeState2 builds list 1, row 8 is rewritten and row 9 is marked with -1;
			// count starts at -1.
			menuTable[8][0] = -2;
			menuTable[8][1] = 8;
			menuTable[8][3] = 0;
			menuTable[9][0] = -1;
			setSoftKeys(273, -1);
			return;
		case 9:
		case 10: {
			if (mode == 9) {
				GameState.newGame();
			} else {
				GameState.continueGame();
			}
			// First human player still in the game, starting from the current one
			fieldTop = -1;
			int slot;
			if ((slot = GameState.getCurrentPlayer()) < 0) {
				slot = 0;
			}
			for (int i = 0; i < GameState.getPlayerCount(); i++) {
				if (GameState.getPiece(slot).human && !GameState.getPiece(slot).eliminated) {
					fieldTop = slot;
					break;
				}
				slot = (slot + 1) % GameState.getPlayerCount();
			}
			dialogOpen = false;
			busy = false;
			dirty = false;
			icon = null;
			bannerImage = null;
			for (int i = 0; i < GameState.getPlayerCount(); i++) {
				displayedValues[i] = GameState.getPiece(i).money;
			}
			// Before the first turn no current slot exists, so the board snaps to space 0.
			if (GameState.getCurrentPlayer() < 0) {
				animator.snapToSpace(0);
			} else {
				animator.snapToSpace(GameState.current().spaceIndex);
			}
			animator.loadSprites();
			drawList.setBgColor(7153005, 5160309);
			layoutTiles(argA, argB, argC, argC, argD);
			this.hoverIndex3 = -1;
			setSoftKeys(275, 271);
			return;
		}
		case 11:
			return;
		case 12: {
			GameState.beginTurn();
			if (GameState.current().human) {
				fieldTop = GameState.getCurrentPlayer();
			}
			MonopolyCanvas.saveGame();
			return;
		}
		case 13:
			// Computer players are routed to mode 31, which does nothing for them; a human's turn
			// is autosaved before the options menu opens.
			if (!GameState.current().human) {
				changeState(31);
				return;
			}
			MonopolyCanvas.saveGame();
			buildOptionsMenu();
			actionDone = true;
			beginExpand(500);
			setSoftKeys(275, 271);
			return;
		case 14: {
			GameState.rollDice(true);
			headerText = buildPrompt(headerText);
			return;
		}
		case 15:
			// A menu is built only when the skip path left timer at -1024; otherwise the
			// state continues at once through dispatchAction(0).
			if (timer <= -1024) {
				label = buildPrompt(label);
				drawList.reset();
				drawList.addPlainItemById(164);
				drawList.addPlainItemById(266);
				drawList.addPlainItemById(425);
				drawList.addItem(label);
				if (GameState.rolledDouble()) {
					drawList.addPlainItemById(165);
				}
				drawList.addPlainItemById(425);
				drawList.addPlainItemById(8);
				drawList.layout();
				actionDone = true;
				return;
			}
			dispatchAction(0);
			return;
		case 16: {
			// Jail status is read before advanceMove, so a move that lands the player in jail is
			// detected and diverted to mode 37.
			boolean wasInJail = GameState.current().isInJail();
			if (!GameState.isDiceMove()) {
				headerText = MonopolyCanvas.loadText(425);
				GameState.finishMove();
			} else {
				GameState.advanceMove();
				if (GameState.current().isInJail() && !wasInJail) {
					headerText = MonopolyCanvas.loadText(425);
					changeState(37);
					return;
				}
			}
			animator.snapToSpace(GameState.current().previousPosition);
			return;
		}
		case 17:
			// Nothing is built unless the player passed Go; the message differs for landing
			// exactly on space 0.
			if (GameState.current().hasPassedGo()) {
				drawList.reset();
				label = MonopolyCanvas.loadText(282);
				label = label.concat(MonopolyCanvas.loadText(409));
				drawList.insertItem(label, -1, 16);
				drawList.setHighlight(11468544, 4889149);
				label = MonopolyCanvas.concatText(GameState.current().human ? MonopolyCanvas.loadText(259) : MonopolyCanvas.loadText(250 + GameState.current().spriteBase),
						GameState.current().spaceIndex == 0 ? MonopolyCanvas.loadText(280) : MonopolyCanvas.loadText(281));
				drawList.addItem(label);
				priceLabel = formatScore(GameState.getGoSalary(), true);
				label = MonopolyCanvas.concatText(MonopolyCanvas.loadText(168), priceLabel);
				drawList.addItem(label);
				drawList.addPlainItemById(425);
				drawList.addPlainItemById(8);
				drawList.layout();
				// The screen waits only when the move animation flagged a Go pass, the player is
				// human and the matching bonus is positive: the land-on-Go bonus on space 0,
				// otherwise the pass-Go bonus.
				if (cellValues[2] == 0 && GameState.current().human && (GameState.current().spaceIndex == 0 ? GameState.getLandOnGoBonus() > 0 : GameState.getPassGoBonus() > 0)) {
					if (GameState.current().human) {
						MonopolyCanvas.randomInt(5);
						MonopolyCanvas.randomInt(20);
						MonopolyCanvas.randomInt(5);
						playSoundEffect(-1);
					}
					actionDone = true;
					return;
				}
				dispatchAction(0);
				return;
			}
			return;
		case 18: {
			// skip = 1 means nothing to show, so dispatchAction(0) continues; only the jackpot
			// space with a non-zero jackpot and an unowned property for a human build a waiting
			// menu.
			int skip = 0;
			drawList.reset();
			switch (GameState.getGroup(GameState.current().spaceIndex)) {
			case -8:
			case -5:
			case -4:
			case -3:
			case -2:
			case -1:
				skip = 1;
				break;
			case -7:
				skip = 1;
				break;
			case -6:
				if (GameState.getJackpot() != 0) {
					drawList.addItemById(282 + GameState.current().spaceIndex, -1, 16);
					drawList.setHighlight(11468544, 4889149);
					label = MonopolyCanvas.concatText(GameState.current().human ? MonopolyCanvas.loadText(259) : MonopolyCanvas.loadText(250 + GameState.current().spriteBase), MonopolyCanvas.loadText(279));
					drawList.addItem(label);
					drawList.addPlainItemById(282 + GameState.current().spaceIndex);
					priceLabel = formatScore(GameState.getJackpot(), true);
					label = MonopolyCanvas.loadText(168);
					label = label.concat(priceLabel);
					drawList.addItem(label);
					drawList.addPlainItemById(425);
					drawList.addPlainItemById(8);
					break;
				}
				skip = 1;
				break;
			default:
				// A positive space type marks a property; a human landing on one owned by another
				// player gets no menu.
				if (GameState.current().human && GameState.getGroup(GameState.current().spaceIndex) > 0 && GameState.getOwner(GameState.current().spaceIndex) != GameState.getCurrentPlayer()) {
					if (GameState.getOwner(GameState.current().spaceIndex) >= 0) {
						skip = 1;
					} else {
						drawList.addItemById(169, -1, 16);
						drawList.setHighlight(11468544, 4889149);
						buildTileMenu(GameState.current().spaceIndex, false);
						setSoftKeys(273, 272);
					}
					drawList.addPlainItemById(8);
					break;
				}
				skip = 1;
				break;
			}
			drawList.layout();
			// A waiting menu breaks out of the switch and so also reaches the trailing sound.
			if (skip == 0) {
				actionDone = true;
				break;
			}
			dispatchAction(0);
			return;
		}
		case 19:
			drawList.reset();
			drawList.addPlainItemById(260);
			label = MonopolyCanvas.concatText(MonopolyCanvas.loadText(250 + GameState.current().spriteBase), MonopolyCanvas.loadText(228));
			drawList.addItem(label);
			drawList.addPlainItemById(282 + GameState.current().spaceIndex);
			priceLabel = formatScore(GameState.getPrice(GameState.current().spaceIndex), true);
			label = MonopolyCanvas.concatText(MonopolyCanvas.loadText(227), priceLabel);
			drawList.addItem(label);
			drawList.addPlainItemById(425);
			drawList.addPlainItemById(8);
			drawList.layout();
			// For a human the flow dispatches at once; for a computer player the menu waits.
			if (GameState.current().human) {
				dispatchAction(0);
				return;
			}
			actionDone = true;
			return;
		case 20:
			// The rent text is built only when isMortgaged is false, and it names the owner's token;
			// spaces 12 and 28 add an extra line.
			if (GameState.isMortgaged(GameState.current().spaceIndex)) {
				label = MonopolyCanvas.loadText(172);
				priceLabel = MonopolyCanvas.loadText(173);
			} else {
				priceLabel = scoreText(GameState.getRent(GameState.current().spaceIndex), 256);
				if (GameState.current().human) {
					fonts[0] = MonopolyCanvas.loadText(259);
					fonts[1] = priceLabel;
					label = MonopolyCanvas.loadText(170).format(fonts);
				} else {
					fonts[0] = MonopolyCanvas.loadText(250 + GameState.current().spriteBase);
					fonts[1] = priceLabel;
					label = MonopolyCanvas.loadText(170).format(fonts);
				}
				priceLabel = MonopolyCanvas.loadText(171);
				priceLabel = priceLabel.concat(MonopolyCanvas.loadText(250 + GameState.getPiece(GameState.getOwner(GameState.current().spaceIndex)).spriteBase));
			}
			drawList.reset();
			drawList.addItemById(389, -1, 16);
			drawList.addPlainItemById(260);
			if (GameState.current().spaceIndex == 12 || GameState.current().spaceIndex == 28) {
				drawList.addPlainItemById(266);
			}
			drawList.addItem(label);
			drawList.addItem(priceLabel);
			drawList.addPlainItemById(262 + GameState.getOwner(GameState.current().spaceIndex));
			drawList.addPlainItemById(8);
			drawList.setHighlight(15694848, 10110013);
			drawList.layout();
			if (GameState.current().human && !GameState.isMortgaged(GameState.current().spaceIndex)) {
				MonopolyCanvas.vibrate(500);
			}
			actionDone = true;
			return;
		case 21:
			drawList.reset();
			// Space 4 charges the player's income tax; any other tax space charges the luxury tax.
			if (GameState.current().spaceIndex == 4) {
				drawList.addItemById(418, -1, 16);
				priceLabel = formatScore(GameState.current().getIncomeTax(), true);
				fonts[0] = GameState.current().human ? MonopolyCanvas.loadText(259) : MonopolyCanvas.loadText(250 + GameState.current().spriteBase);
				fonts[1] = priceLabel;
				label = MonopolyCanvas.loadText(170).format(fonts);
				drawList.addItem(label);
				drawList.addPlainItemById(419);
			} else {
				drawList.addItemById(420, -1, 16);
				priceLabel = formatScore(GameState.getLuxuryTax(), true);
				fonts[0] = GameState.current().human ? MonopolyCanvas.loadText(259) : MonopolyCanvas.loadText(250 + GameState.current().spriteBase);
				fonts[1] = priceLabel;
				label = MonopolyCanvas.loadText(170).format(fonts);
				drawList.addItem(label);
				drawList.addPlainItemById(421);
			}
			drawList.addPlainItemById(425);
			drawList.addPlainItemById(8);
			drawList.setHighlight(15694848, 10110013);
			drawList.layout();
			if (GameState.current().human) {
				MonopolyCanvas.vibrate(500);
			}
			actionDone = true;
			return;
		case 22:
			drawList.reset();
			drawList.layout();
			setSoftKeys(275, 272);
			timer = 0;
			return;
		case 23:
			// Pair the current player with the next one still in the game
			choices[0] = GameState.getCurrentPlayer();
			choices[1] = (GameState.getCurrentPlayer() + 1) % GameState.getPlayerCount();
			// The loop stops when it returns to the current player, so if all others are bankrupt
			// both trade slots hold the same player; with four players and current 3, the search
			// starts at 0.
			while (GameState.getPiece(choices[1]).eliminated && choices[1] != GameState.getCurrentPlayer()) {
				choices[1] = (choices[1] + 1) % GameState.getPlayerCount();
			}
			countdown = 30;
			lastChoice = 0;
			activeSide = 0;
			altLabels = true;
			dropReady = true;
			// When resuming, activeSide is 1, so other resolves to 0 and the confirmation is built
			// for the stored first trade player; it dispatches at once only when that player is
			// the local player.
			if (dirty) {
				activeSide = 1;
				choices[0] = GameState.getTradePlayer(0);
				choices[1] = GameState.getTradePlayer(1);
				lastChoice = 3;
				dropReady = false;
				int other = activeSide == 0 ? 1 : 0;
				buildConfirmMenu(choices[other]);
				if (choices[other] != fieldTop) {
					actionDone = true;
				} else {
					dispatchAction(0);
				}
			} else {
				GameState.startTrade(choices[0], choices[1]);
				// With two active players the stage starts at 1 instead of 0.
				if (GameState.getActivePlayerCount() == 2) {
					lastChoice = 1;
				}
				drawList.reset();
				drawList.addItemById(425, -1, 2);
				drawList.addPlainItemById(182);
				drawList.addPlainItemById(8);
				drawList.layout();
			}
			layoutCells();
			setSoftKeys(273, 271);
			return;
		case 24:
			if (this.hoverIndex3 != -1) {
				activeId = this.hoverIndex3;
			} else {
				activeId = GameState.getCurrentPlayer();
			}
			// The cursor resets to space 1, moves once by key 5, and the board snaps to wherever
			// it ends.
			if (boardPos < 0 || boardPos >= 40 || GameState.getOwner(boardPos) != GameState.getCurrentPlayer()) {
				boardPos = 1;
				handleBoardKey(5);
				animator.snapToSpace(boardPos);
			}
			drawBoard2();
			beginExpand(500);
			setSoftKeys(273, 271);
			return;
		case 25:
			GameState.beginBuilding(activeId);
			setSoftKeys(273, 272);
			return;
		case 28: {
			// With no properties to sell, the flow returns to the turn options.
			if (GameState.getAuctionMode() == 0) {
				changeState(13);
				return;
			}
			this.hoverIndex3 = GameState.getCurrentPlayer();
			colOffset = -1;
			this.bonusValue = 0;
			drawList.reset();
			drawList.addPlainItemById(193);
			label = MonopolyCanvas.concatText(MonopolyCanvas.loadText(250 + GameState.current().spriteBase), MonopolyCanvas.loadText(192));
			drawList.addItem(label);
			drawList.addPlainItemById(282 + GameState.current().spaceIndex);
			drawList.addPlainItemById(425);
			drawList.addPlainItemById(191);
			drawList.addPlainItemById(8);
			drawList.layout();
			actionDone = true;
			// Nearest human player going backwards from the current one
			hoverIndex4 = -1;
			// The index wraps backwards: with current 0 and four players, i = 1 gives index 3.
			for (int i = 0; i < GameState.getPlayerCount(); i++) {
				int index;
				if ((index = GameState.getCurrentPlayer() - i) < 0) {
					index += GameState.getPlayerCount();
				}
				if (GameState.getPiece(index).human) {
					hoverIndex4 = index;
					break;
				}
			}
			GameState.startAuction(GameState.current().spaceIndex);
			return;
		}
		case 29:
			// The sell step advances to 4 and mode becomes 28 without rebuilding the sale menu.
			this.bonusValue = 4;
			mode = 28;
			return;
		case 30: {
			// Same setup as mode 28, but the pending slot comes from nextAuctionSquare(0); mode 37 routes
			// here whenever nextAuctionSquare(0) finds one.
			this.hoverIndex3 = GameState.getCurrentPlayer();
			colOffset = -1;
			this.bonusValue = 0;
			drawBoard2();
			hoverIndex4 = -1;
			for (int i = 0; i < GameState.getPlayerCount(); i++) {
				int index;
				if ((index = GameState.getCurrentPlayer() - i) < 0) {
					index += GameState.getPlayerCount();
				}
				if (GameState.getPiece(index).human) {
					hoverIndex4 = index;
					break;
				}
			}
			GameState.startAuction(GameState.nextAuctionSquare(0));
			mode = 28;
			return;
		}
		case 31:
			if (GameState.current().human) {
				changeState(13);
				return;
			}
			return;
		case 32:
			drawList.reset();
			// The menu is sized to the strip minus margins on both sides: argC 60 and margin
			// 4 give 52 by 52.
			drawList.setBounds(0, 0, argC - argD * 2, argC - argD * 2);
			drawList.addPlainItemById(260);
			drawList.addPlainItemById(240);
			drawList.layout();
			drawList.updateLimits();
			drawBoard2();
			actionDone = true;
			return;
		case 33:
			drawList.reset();
			drawList.setBounds(0, 0, argC - argD * 2, argC - argD * 2);
			drawList.addPlainItemById(260);
			drawList.addPlainItemById(241);
			drawList.layout();
			drawList.updateLimits();
			drawBoard2();
			actionDone = true;
			return;
		case 34:
			// The absolute balance is shown with opposite signs: a positive balance shows "-" for
			// the first player and "+" for the second, and a zero balance hides both lines.
			priceLabel = formatScore(GameState.getTradeCash() > 0 ? GameState.getTradeCash() : -GameState.getTradeCash(), true);
			drawList.reset();
			drawList.setBounds(0, 0, argC - argD * 2, argC - argD * 2);
			drawList.addPlainItemById(262 + GameState.getTradePlayer(0));
			label = new PackedText(GameState.getTradeCash() > 0 ? "-" : "+");
			label = label.concat(priceLabel);
			if (GameState.getTradeCash() != 0) {
				drawList.addItem(label);
			}
			drawList.addPlainItemById(425);
			drawList.addPlainItemById(242);
			drawList.addPlainItemById(425);
			drawList.addPlainItemById(262 + GameState.getTradePlayer(1));
			label = new PackedText(GameState.getTradeCash() > 0 ? "+" : "-");
			label = label.concat(priceLabel);
			if (GameState.getTradeCash() != 0) {
				drawList.addItem(label);
			}
			drawList.layout();
			drawList.updateLimits();
			drawBoard2();
			actionDone = true;
			return;
		case 35:
			// A confirmation is shown only when another human who is not the local player is
			// targeted; otherwise nothing is built.
			if (GameState.getNextPlayer() != GameState.getCurrentPlayer() && GameState.getPiece(GameState.getNextPlayer()).human && GameState.getNextPlayer() != fieldTop) {
				buildConfirmMenu(GameState.getNextPlayer());
				actionDone = true;
				setSoftKeys(275, 272);
				return;
			}
			return;
		case 36:
			GameState.current().goToJail();
			drawList.reset();
			drawList.addPlainItemById(238);
			drawList.addPlainItemById(260);
			drawList.addPlainItemById(239);
			drawList.addPlainItemById(425);
			drawList.addPlainItemById(8);
			drawList.layout();
			actionDone = true;
			playSoundEffect(-1);
			drawBoard2();
			return;
		case 37: GameState.endTurn();
			if (GameState.nextAuctionSquare(0) != -1) {
				changeState(30);
				return;
			}
			if (GameState.current().human) {
				fieldTop = GameState.getCurrentPlayer();
			}
			beginExpand(500);
			return;
		case 38:
			// The slots are reset before the game and settings are saved, so the saved game holds
			// the reset slots.
			GameState.endGame();
			MonopolyCanvas.saveGame();
			MonopolyCanvas.saveSettings();
			drawList.reset();
			drawList.addPlainItemById(61);
			drawList.addPlainItemById(260);
			drawList.addPlainItemById(62);
			drawList.addPlainItemById(425);
			drawList.addPlainItemById(8);
			drawList.layout();
			actionDone = true;
			if (GameState.current().human) {}
			break;
		case 39:
			setSoftKeys(275, -1);
			return;
		case 40:
			hoverIndex = 1;
			return;
		case 41:
			hoverIndex = 0;
			return;
		case 42:
			maxCount = 0;
			flashTimer = 0;
			combo = inputLocked ? 1 : 0;
			clampFocus();
			// The help dialog keeps 9 plus one text line clear at the top and 8 at the bottom.
			boundsRect.set(5, 9 + MonopolyCanvas.getTextHeight(), screenWidth - 5 - 5, screenHeight - 8);
			initList(0, MonopolyCanvas.loadText(28), boundsRect, null, null, false);
			setSoftKeys(273, 271);
			return;
		case 43:
			setSoftKeys(275, 272);
			timer = 0;
			return;
		case 70: {
			// Statistics page: one labelled line per value
			int textId = 155;
			// Stat indices -3 to 5 pair with text ids 155 to 163, producing nine lines separated
			// by "|".
			int statIndex = -3;
			label = MonopolyCanvas.loadText(155);
			label = label.concatString("|-- ");
			label = label.fromInt(GameState.getStat(-3));
			textId++;
			statIndex++;
			for (; statIndex <= 5; statIndex++) {
				label = label.concatString("|");
				label = label.concat(MonopolyCanvas.loadText(textId));
				label = label.concatString("|-- ");
				label = label.fromInt(GameState.getStat(statIndex));
				textId++;
			}
			boundsRect.set(5, 5 + MonopolyCanvas.getTextHeight(), screenWidth - 5 - 5, screenHeight - 8 - 5 - 5 - MonopolyCanvas.getTextHeight());
			initList(1, label, boundsRect, fontHeading, cursorSprite, false);
			setSoftKeys(273, -1);
			return;
		}
		default:
			return;
		}
		// Reached only by the cases that break rather than return.
		playSoundEffect(-1);
	}
}
