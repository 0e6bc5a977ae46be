/*
 * Drives the game's screen state machine through a single entry point, changeState, which moves
 * from the current numbered mode to a requested one. Before switching, it may divert the request
 * into mode 39, a timed animation interlude: the real target is parked in resumeMode, and
 * dialogState and dialogTimer say which animation plays, unless the effect settings cancel it. It
 * then records previousMode, stores the new mode and runs that mode's setup: building menuView
 * items or a dialog, setting soft keys, preparing trade or sale fields, or recursing into another
 * mode. Other code reads the public fields written here (mode, dialogState, dialogTimer,
 * interactArgs, actionDone), and most modes assume GameState already holds a loaded game with a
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
	public Rect[] spaceRects = new Rect[40];
	public Rect boardRect = new Rect();
	public Rect viewRect = new Rect();
	private Rect clipRect = new Rect();
	private PackedText titleText;
	private boolean needsLayout;
	/**
	 * Current state id, assigned near the end of changeState; modes 29 and 30 overwrite it with 28
	 * during their own setup.
	 */
	public int mode;
	/**
	 * Mode held just before the latest changeState; after a skipped animation it records 39, not
	 * the mode the call started from.
	 */
	private int previousMode;
	/**
	 * While true, changeState never diverts into an animation interlude, and the settings screen
	 * hides its fifth option; entering mode 9 or 10 clears it.
	 */
	public boolean busy;
	private boolean waiting;
	/**
	 * Picks the splash frame shown in mode 1; at 2 the background frame is shown instead, with a
	 * shorter timer.
	 */
	private int splashIndex;
	/**
	 * Set by modes that build a menu and wait for input; modes that continue at once call
	 * dispatchAction(0) instead.
	 */
	public boolean actionDone;
	public boolean transitionPending;
	public MenuView menuView;
	public MenuView mainMenuView;
	public BoardRenderer boardRenderer;
	/**
	 * Sub-state of mode 39 naming the running animation; the redirect branches set 0 to 4 and 9 to
	 * 14, and the main menu sets 6.
	 */
	public int dialogState;
	/**
	 * Countdown for the current timed state; a value of -1024 or lower marks an animation that the
	 * effect settings skipped.
	 */
	public int dialogTimer;
	/**
	 * Scratch values for the running animation: the dice roll uses eight per die at offsets 0 and
	 * 8, and the move animation uses offsets 0 to 2.
	 */
	public int[] interactArgs = new int[16];
	/**
	 * Mode to enter once the mode-39 interlude or loading mode 41 finishes.
	 */
	private int resumeMode;
	/**
	 * Per-player money snapshot refreshed when a game starts or loads; one entry is written per
	 * player, so the player count must not exceed four.
	 */
	private int[] displayedMoney = new int[4];
	public int selectedRow;
	public int selectedColumn;
	/**
	 * The two players in a trade: index 0 is the current player, index 1 is the next player still
	 * in the game.
	 */
	public int[] tradePlayers = new int[2];
	public int tradeCountdown;
	public int tradeStage;
	public int tradeSide;
	public boolean tradeOpen;
	public boolean awaitingChoice;
	public boolean resumingTrade;
	/**
	 * Board space under the cursor in mode 24; it is reset when outside 0 to 39 or not owned by
	 * the current player.
	 */
	public int cursorSpace;
	public int viewedPlayer;
	/**
	 * Player whose property is being sold; -1 when no sale is in progress, which sets it on
	 * entering a game.
	 */
	public int sellingPlayer;
	public int sellStep;
	/**
	 * Nearest human player found by stepping backwards from the current one, or -1 when there is
	 * none.
	 */
	public int lastHumanPlayer;
	public int sellSelection;
	public int listSelection;
	public int[][] listItems = new int[16][5];
	public int listTop;
	private Image splashImage;
	private Image backgroundImage;
	private AnimatedSprite upArrow;
	private AnimatedSprite downArrow;
	public AnimatedSprite diceSprite;
	public PackedText headerText;
	public PackedText detailText;
	public PackedText promptText;
	/**
	 * Argument slots passed to PackedText.format; only slots 0 and 1 are filled here.
	 */
	public PackedText[] formatArgs = new PackedText[3];
	private Rect dialogRect = new Rect();
	public int originX;
	public int screenWidth;
	public int screenHeight;
	public int centerX;
	public int originY;
	/**
	 * Strip geometry passed to buildSlotStrip; modes 32 to 34 size the menu to stripSize minus
	 * twice stripMargin.
	 */
	private int stripX;
	private int stripY;
	private int stripSize;
	private int stripMargin;
	/**
	 * The human player this device acts for; -1 when no human remains in the game.
	 */
	private int localPlayer;
	/**
	 * Set to 0 on entering mode 41 and to 1 on entering mode 40.
	 */
	private int loadingStage;
	public int helpPage;
	public int helpScroll;
	public int helpMode;
	public int extraOption;
	/**
	 * Chooses helpMode 1 instead of 0 when help opens.
	 */
	public boolean helpAlternate;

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
		if (MonopolyCanvas.settings[5]) {
			effectCount++;
		}
		if (MonopolyCanvas.settings[6]) {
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
			if (mode == 35 && newMode == 12 && GameState.getTargetIndex() != GameState.getCurrentIndex()) {
				resumeMode = newMode;
				dialogTimer = 750;
				dialogState = 0;
				newMode = 39;
				if (GameState.getTargetSlot().human) {
					boardRenderer.startMoveToCenter(GameState.getTargetSlot().position, 750);
				}
			} else if (mode == 14) {
				resumeMode = newMode;
				dialogTimer = 4000;
				dialogState = 1;
				diceSprite.startSequence(12);
				for (int die = 0; die < 2; die++) {
					int base = die == 0 ? 0 : 8;
					int sign = die == 0 ? 1 : -1;
					interactArgs[base + 0] = GameState.getPlayerValue(die);
					interactArgs[base + 1] = (diceSprite.getPosX() >> 2) * sign;
					// The shift is die + 1, so the shift depends on the die: with getPosY() 40,
					// die 0 stores -20 and die 1 stores -10.
					interactArgs[base + 2] = -(diceSprite.getPosY() >> die + 1);
					interactArgs[base + 3] = centerX + MonopolyCanvas.randomInt(diceSprite.getPosX() >> 1) - (diceSprite.getPosX() >> 3 - die);
					// Shifts bind after subtraction: with screenHeight 200 and getPosY() 40, die 0
					// gives (200-40)>>1 = 80 and die 1 gives (200+40)>>1 = 120, before the random
					// term.
					interactArgs[base + 4] = (screenHeight - diceSprite.getPosY() * sign >> 1) + MonopolyCanvas.randomInt(diceSprite.getPosY() / 3) - diceSprite.getPosY() / 6;
					interactArgs[base + 5] = MonopolyCanvas.randomInt(diceSprite.getPosY() >> 1);
					// Offsets 6 and 7 are offsets 3 and 4 plus a random term minus half its bound.
					interactArgs[base + 6] = interactArgs[base + 3] + MonopolyCanvas.randomInt(diceSprite.getPosX()) - (diceSprite.getPosX() >> 1);
					interactArgs[base + 7] = interactArgs[base + 4] + MonopolyCanvas.randomInt(diceSprite.getPosY() / 3) - diceSprite.getPosY() / 6;
				}
				setBounceSpeed(500);
				boardRenderer.startMove(41, -104, 500);
				newMode = 39;
			} else if (mode == 16 && !GameState.getCurrentSlot().isInJail()) {
				resumeMode = newMode;
				newMode = 39;
				dialogState = 3;
				interactArgs[0] = GameState.getCurrentSlot().previousPosition;
				interactArgs[1] = GameState.getCurrentSlot().position;
				interactArgs[2] = 1;
				if (GameState.getCurrentSlot().hasPassedGo()) {
					interactArgs[2] = 0;
				}
				// Wrapping keeps the step count positive: moving from space 36 to 4 makes the end
				// 44, giving 8 steps.
				if (interactArgs[0] > interactArgs[1]) {
					interactArgs[1] += 40;
				}
				int steps = interactArgs[1] - interactArgs[0];
				// The duration is two fixed sprite-frame terms plus the index-2 term multiplied by
				// the step count.
				dialogTimer = boardRenderer.getSpriteFrame(GameState.getCurrentIndex(), 3) + boardRenderer.getSpriteFrame(GameState.getCurrentIndex(), 1) + boardRenderer.getSpriteFrame(GameState.getCurrentIndex(), 2) * steps;
			} else if (mode == 39 && dialogState == 3) {
				resumeMode = newMode;
				beginExpand(500);
				newMode = 39;
				dialogState = 4;
				dialogTimer = 250;
			} else if (newMode == 16 && (mode != 39 || dialogState != 2)) {
				resumeMode = newMode;
				newMode = 39;
				dialogState = 2;
				dialogTimer = 250;
				setBounceSpeed(250);
				interactArgs[0] = GameState.getCurrentSlot().position;
			} else if (newMode == 43 && mode != 39) {
				resumeMode = newMode;
				newMode = 39;
				dialogState = 9;
				dialogTimer = 1250;
				boardRenderer.startMove(41, GameState.getCardDeck() == 0 ? -172 : -36, 500);
				showCard(GameState.getCardIndex() + GameState.getCardDeck() * 16);
			} else if (mode == 39 && dialogState == 9) {
				resumeMode = newMode;
				newMode = 39;
				dialogState = 10;
				dialogTimer = 1500;
			} else if (mode == 43) {
				resumeMode = newMode;
				newMode = 39;
				dialogState = 12;
				dialogTimer = 500;
			} else if (mode == 22) {
				resumeMode = newMode;
				newMode = 39;
				dialogState = 11;
				dialogTimer = 500;
				if (GameState.getCurrentSlot().isInJail()) {
					boardRenderer.startMoveToCenter(GameState.getCurrentSlot().previousPosition, 500);
				} else {
					boardRenderer.startMoveToCenter(GameState.getCurrentSlot().position, 500);
				}
			} else if (newMode == 37 && GameState.getCurrentSlot().isInJail() && GameState.getCurrentSlot().turnsInJail == 0 && (mode != 39 || dialogState != 13)) {
				resumeMode = newMode;
				setBounceSpeed(250);
				newMode = 39;
				dialogState = 13;
				dialogTimer = 6500;
				playSoundEffect(-1);
			} else if (newMode == 36 && mode != 39) {
				resumeMode = newMode;
				newMode = 39;
				dialogState = 14;
				setBounceSpeed(250);
				dialogTimer = boardRenderer.getSpriteFrame(GameState.getCurrentIndex(), 1) + boardRenderer.getSpriteFrame(GameState.getCurrentIndex(), 5) + boardRenderer.getSpriteFrame(GameState.getCurrentIndex(), 6);
			} else {
				animated = 0;
			}

			// Skip the animation when the effect settings turn it off
			if (animated != 0 && effectCount == 1 && (dialogState == 5 || dialogState == 9 || dialogState == 3 || dialogState == 2 || dialogState == 4 || dialogState == 9)
					|| animated != 0 && effectCount == 0) {
				setSoftKeys(275, -1);
				// A skipped animation keeps its dialogState, marks dialogTimer with -1024, and
				// goes straight to resumeMode; state 3 instead snaps the board to the destination
				// in 250.
				dialogTimer = -1024;
				newMode = resumeMode;
				mode = 39;
				if (dialogState == 3) {
					boardRenderer.startMoveToCenter(GameState.getCurrentSlot().position, 250);
				}
			}
		}

		// Starting or loading a game passes through the loading state first
		if (mode != 41 && (newMode == 9 || newMode == 10)) {
			// resumeMode is overwritten here, so the loading mode later enters 9 or 10; the mode
			// != 41 guard lets the request through once loading is running.
			resumeMode = newMode;
			newMode = 41;
		}
		previousMode = mode;
		mode = newMode;
		// Cases that return skip the trailing sound; only the break in mode 18 (when its menu
		// waits) and in mode 38 reach playSoundEffect.
		switch (mode) {
		case 0:
			menuView.reset();
			menuView.addPlainItemById(103);
			menuView.addItemById(80, 64, 1);
			menuView.addItemById(81, 65, 1);
			menuView.layout();
			menuView.select(1);
			actionDone = true;
			setSoftKeys(274, 271);
			return;
		case 1:
			// Splash frames last 3000; the last step (index 2) switches to the background and
			// lasts 750.
			dialogTimer = 3000;
			if (splashIndex == 2) {
				backgroundImage = MonopolyCanvas.getFrameImage(3);
				splashImage = null;
				dialogTimer = 750;
			} else {
				splashImage = MonopolyCanvas.getFrameImage(1 + splashIndex);
			}
			setSoftKeys(-1, -1);
			MonopolyCanvas.setSoundEnabled(MonopolyCanvas.settings[0]);
			MonopolyCanvas.setVibrationEnabled(MonopolyCanvas.settings[3]);
			return;
		case 2:
			// The main menu's items depend on GameState's flag, which mode 14 sets when play
			// begins: with it set two items are added, otherwise one item with a different action
			// id.
			backgroundImage = MonopolyCanvas.getFrameImage(3);
			splashImage = null;
			mainMenuView.reset();
			mainMenuView.addItemById(78, -1, 2);
			if (GameState.isFlagSet()) {
				mainMenuView.addItemById(31, 13, 1);
				mainMenuView.addItemById(32, 14, 1);
			} else {
				mainMenuView.addItemById(32, 39, 1);
			}
			mainMenuView.addItemById(35, 70, 1);
			mainMenuView.addItemById(33, 15, 1);
			if (extraOption != 0) {
				mainMenuView.addItemById(34, 128, 1);
			}
			mainMenuView.addItemById(36, 16, 1);
			mainMenuView.addItemById(37, 17, 1);
			mainMenuView.addItemById(38, 18, 1);
			mainMenuView.select(0);
			mainMenuView.layout();
			dialogTimer = 500;
			dialogState = 6;
			actionDone = false;
			setSoftKeys(274, 271);
			return;
		case 3: {
			clearOptions();
			// The effect option has three levels, counted from the same two settings as
			// effectCount.
			setupOption(0, 143, 120, 2, MonopolyCanvas.settings[0] ? 1 : 0, false);
			setupOption(2, 145, 120, 2, MonopolyCanvas.settings[3] ? 1 : 0, false);
			int effectLevel = 0;
			if (MonopolyCanvas.settings[5]) {
				effectLevel++;
			}
			if (MonopolyCanvas.settings[6]) {
				effectLevel++;
			}
			setupOption(3, 146, 147, 3, effectLevel, false);
			if (!busy) {
				setupOption(4, -2, 151, 1, 0, false);
			}
			// Sound and vibration are forced on after the options are built, whatever the stored
			// settings say.
			MonopolyCanvas.setVibrationEnabled(true);
			MonopolyCanvas.setSoundEnabled(true);
			MonopolyCanvas.applySettings();
			setSoftKeys(273, -1);
			return;
		}
		case 4:
		case 5: {
			// Mode 4 reserves two text lines below the dialog and mode 5 one; with screenWidth 176
			// the width is 166.
			dialogRect.set(5, 5 + MonopolyCanvas.getTextHeight(), screenWidth - 5 - 5, screenHeight - 8 - 5 - 5 - (mode == 4 ? MonopolyCanvas.getTextHeight() * 2 : MonopolyCanvas.getTextHeight()));
			PackedText text;
			if (mode == 4) {
				text = MonopolyCanvas.loadText(46);
			} else {
				// Mode 5 formats its text with the MIDlet-Version application property.
				text = MonopolyCanvas.loadText(60).formatWith(((MIDlet) MonopolyCanvas.midlet).getAppProperty("MIDlet-Version"));
			}
			initDialog(1, text, dialogRect, upArrow, downArrow, false);
			if (mode == 4) {
				clearOptions();
				setupButton(-2, 39, 7, 0, false);
			}
			setSoftKeys(273, -1);
			return;
		}
		case 7:
			listSelection = -1;
			openList(0);
			return;
		case 8:
			listSelection = -1;
			openList(1);
			listTop = -1;
			// After openList builds list 1, row 8 is rewritten and row 9 is marked with -1;
			// listTop starts at -1.
			listItems[8][0] = -2;
			listItems[8][1] = 8;
			listItems[8][3] = 0;
			listItems[9][0] = -1;
			setSoftKeys(273, -1);
			return;
		case 9:
		case 10: {
			if (mode == 9) {
				GameState.nextPage();
			} else {
				GameState.prevPage();
			}
			// First human player still in the game, starting from the current one
			localPlayer = -1;
			int slot;
			if ((slot = GameState.getCurrentIndex()) < 0) {
				slot = 0;
			}
			for (int i = 0; i < GameState.getCount(); i++) {
				if (GameState.getSlotAt(slot).human && !GameState.getSlotAt(slot).bankrupt) {
					localPlayer = slot;
					break;
				}
				slot = (slot + 1) % GameState.getCount();
			}
			waiting = false;
			busy = false;
			resumingTrade = false;
			backgroundImage = null;
			splashImage = null;
			for (int i = 0; i < GameState.getCount(); i++) {
				displayedMoney[i] = GameState.getSlotAt(i).money;
			}
			// Before the first turn no current slot exists, so the board snaps to space 0.
			if (GameState.getCurrentIndex() < 0) {
				boardRenderer.snapToSpace(0);
			} else {
				boardRenderer.snapToSpace(GameState.getCurrentSlot().position);
			}
			boardRenderer.loadSprites();
			menuView.setColors(7153005, 5160309);
			buildSlotStrip(stripX, stripY, stripSize, stripSize, stripMargin);
			this.sellingPlayer = -1;
			setSoftKeys(275, 271);
			return;
		}
		case 11:
			return;
		case 12: {
			GameState.resetAll();
			if (GameState.getCurrentSlot().human) {
				localPlayer = GameState.getCurrentIndex();
			}
			MonopolyCanvas.saveGame();
			return;
		}
		case 13:
			// Computer players are routed to mode 31, which does nothing for them; a human's turn
			// is autosaved before the options menu opens.
			if (!GameState.getCurrentSlot().human) {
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
			GameState.setFlag(true);
			promptText = buildPrompt(promptText);
			return;
		}
		case 15:
			// A menu is built only when the skip path left dialogTimer at -1024; otherwise the
			// state continues at once through dispatchAction(0).
			if (dialogTimer <= -1024) {
				headerText = buildPrompt(headerText);
				menuView.reset();
				menuView.addPlainItemById(164);
				menuView.addPlainItemById(266);
				menuView.addPlainItemById(425);
				menuView.addItem(headerText);
				if (GameState.hasExtraLine()) {
					menuView.addPlainItemById(165);
				}
				menuView.addPlainItemById(425);
				menuView.addPlainItemById(8);
				menuView.layout();
				actionDone = true;
				return;
			}
			dispatchAction(0);
			return;
		case 16: {
			// Jail status is read before advanceMove, so a move that lands the player in jail is
			// detected and diverted to mode 37.
			boolean wasInJail = GameState.getCurrentSlot().isInJail();
			if (!GameState.isMoving()) {
				promptText = MonopolyCanvas.loadText(425);
				GameState.finishMove();
			} else {
				GameState.advanceMove();
				if (GameState.getCurrentSlot().isInJail() && !wasInJail) {
					promptText = MonopolyCanvas.loadText(425);
					changeState(37);
					return;
				}
			}
			boardRenderer.snapToSpace(GameState.getCurrentSlot().previousPosition);
			return;
		}
		case 17:
			// Nothing is built unless the player passed Go; the message differs for landing
			// exactly on space 0.
			if (GameState.getCurrentSlot().hasPassedGo()) {
				menuView.reset();
				headerText = MonopolyCanvas.loadText(282);
				headerText = headerText.concat(MonopolyCanvas.loadText(409));
				menuView.insertItem(headerText, -1, 16);
				menuView.setHighlight(11468544, 4889149);
				headerText = MonopolyCanvas.concatText(GameState.getCurrentSlot().human ? MonopolyCanvas.loadText(259) : MonopolyCanvas.loadText(250 + GameState.getCurrentSlot().token),
						GameState.getCurrentSlot().position == 0 ? MonopolyCanvas.loadText(280) : MonopolyCanvas.loadText(281));
				menuView.addItem(headerText);
				detailText = formatScore(GameState.getGoSalary(), true);
				headerText = MonopolyCanvas.concatText(MonopolyCanvas.loadText(168), detailText);
				menuView.addItem(headerText);
				menuView.addPlainItemById(425);
				menuView.addPlainItemById(8);
				menuView.layout();
				// The screen waits only when the move animation flagged a Go pass, the player is
				// human and the matching bonus is positive: the land-on-Go bonus on space 0,
				// otherwise the pass-Go bonus.
				if (interactArgs[2] == 0 && GameState.getCurrentSlot().human && (GameState.getCurrentSlot().position == 0 ? GameState.getLandOnGoBonus() > 0 : GameState.getPassGoBonus() > 0)) {
					if (GameState.getCurrentSlot().human) {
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
			menuView.reset();
			switch (GameState.getSpaceType(GameState.getCurrentSlot().position)) {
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
					menuView.addItemById(282 + GameState.getCurrentSlot().position, -1, 16);
					menuView.setHighlight(11468544, 4889149);
					headerText = MonopolyCanvas.concatText(GameState.getCurrentSlot().human ? MonopolyCanvas.loadText(259) : MonopolyCanvas.loadText(250 + GameState.getCurrentSlot().token), MonopolyCanvas.loadText(279));
					menuView.addItem(headerText);
					menuView.addPlainItemById(282 + GameState.getCurrentSlot().position);
					detailText = formatScore(GameState.getJackpot(), true);
					headerText = MonopolyCanvas.loadText(168);
					headerText = headerText.concat(detailText);
					menuView.addItem(headerText);
					menuView.addPlainItemById(425);
					menuView.addPlainItemById(8);
					break;
				}
				skip = 1;
				break;
			default:
				// A positive space type marks a property; a human landing on one owned by another
				// player gets no menu.
				if (GameState.getCurrentSlot().human && GameState.getSpaceType(GameState.getCurrentSlot().position) > 0 && GameState.getOwner(GameState.getCurrentSlot().position) != GameState.getCurrentIndex()) {
					if (GameState.getOwner(GameState.getCurrentSlot().position) >= 0) {
						skip = 1;
					} else {
						menuView.addItemById(169, -1, 16);
						menuView.setHighlight(11468544, 4889149);
						buildTileMenu(GameState.getCurrentSlot().position, false);
						setSoftKeys(273, 272);
					}
					menuView.addPlainItemById(8);
					break;
				}
				skip = 1;
				break;
			}
			menuView.layout();
			// A waiting menu breaks out of the switch and so also reaches the trailing sound.
			if (skip == 0) {
				actionDone = true;
				break;
			}
			dispatchAction(0);
			return;
		}
		case 19:
			menuView.reset();
			menuView.addPlainItemById(260);
			headerText = MonopolyCanvas.concatText(MonopolyCanvas.loadText(250 + GameState.getCurrentSlot().token), MonopolyCanvas.loadText(228));
			menuView.addItem(headerText);
			menuView.addPlainItemById(282 + GameState.getCurrentSlot().position);
			detailText = formatScore(GameState.getPrice(GameState.getCurrentSlot().position), true);
			headerText = MonopolyCanvas.concatText(MonopolyCanvas.loadText(227), detailText);
			menuView.addItem(headerText);
			menuView.addPlainItemById(425);
			menuView.addPlainItemById(8);
			menuView.layout();
			// For a human the flow dispatches at once; for a computer player the menu waits.
			if (GameState.getCurrentSlot().human) {
				dispatchAction(0);
				return;
			}
			actionDone = true;
			return;
		case 20:
			// The rent text is built only when isOwned is false, and it names the owner's token;
			// spaces 12 and 28 add an extra line.
			if (GameState.isOwned(GameState.getCurrentSlot().position)) {
				headerText = MonopolyCanvas.loadText(172);
				detailText = MonopolyCanvas.loadText(173);
			} else {
				detailText = scoreText(GameState.getRent(GameState.getCurrentSlot().position), 256);
				if (GameState.getCurrentSlot().human) {
					formatArgs[0] = MonopolyCanvas.loadText(259);
					formatArgs[1] = detailText;
					headerText = MonopolyCanvas.loadText(170).format(formatArgs);
				} else {
					formatArgs[0] = MonopolyCanvas.loadText(250 + GameState.getCurrentSlot().token);
					formatArgs[1] = detailText;
					headerText = MonopolyCanvas.loadText(170).format(formatArgs);
				}
				detailText = MonopolyCanvas.loadText(171);
				detailText = detailText.concat(MonopolyCanvas.loadText(250 + GameState.getSlotAt(GameState.getOwner(GameState.getCurrentSlot().position)).token));
			}
			menuView.reset();
			menuView.addItemById(389, -1, 16);
			menuView.addPlainItemById(260);
			if (GameState.getCurrentSlot().position == 12 || GameState.getCurrentSlot().position == 28) {
				menuView.addPlainItemById(266);
			}
			menuView.addItem(headerText);
			menuView.addItem(detailText);
			menuView.addPlainItemById(262 + GameState.getOwner(GameState.getCurrentSlot().position));
			menuView.addPlainItemById(8);
			menuView.setHighlight(15694848, 10110013);
			menuView.layout();
			if (GameState.getCurrentSlot().human && !GameState.isOwned(GameState.getCurrentSlot().position)) {
				MonopolyCanvas.vibrate(500);
			}
			actionDone = true;
			return;
		case 21:
			menuView.reset();
			// Space 4 charges the player's income tax; any other tax space charges the luxury tax.
			if (GameState.getCurrentSlot().position == 4) {
				menuView.addItemById(418, -1, 16);
				detailText = formatScore(GameState.getCurrentSlot().getIncomeTax(), true);
				formatArgs[0] = GameState.getCurrentSlot().human ? MonopolyCanvas.loadText(259) : MonopolyCanvas.loadText(250 + GameState.getCurrentSlot().token);
				formatArgs[1] = detailText;
				headerText = MonopolyCanvas.loadText(170).format(formatArgs);
				menuView.addItem(headerText);
				menuView.addPlainItemById(419);
			} else {
				menuView.addItemById(420, -1, 16);
				detailText = formatScore(GameState.getLuxuryTax(), true);
				formatArgs[0] = GameState.getCurrentSlot().human ? MonopolyCanvas.loadText(259) : MonopolyCanvas.loadText(250 + GameState.getCurrentSlot().token);
				formatArgs[1] = detailText;
				headerText = MonopolyCanvas.loadText(170).format(formatArgs);
				menuView.addItem(headerText);
				menuView.addPlainItemById(421);
			}
			menuView.addPlainItemById(425);
			menuView.addPlainItemById(8);
			menuView.setHighlight(15694848, 10110013);
			menuView.layout();
			if (GameState.getCurrentSlot().human) {
				MonopolyCanvas.vibrate(500);
			}
			actionDone = true;
			return;
		case 22:
			menuView.reset();
			menuView.layout();
			setSoftKeys(275, 272);
			dialogTimer = 0;
			return;
		case 23:
			// Pair the current player with the next one still in the game
			tradePlayers[0] = GameState.getCurrentIndex();
			tradePlayers[1] = (GameState.getCurrentIndex() + 1) % GameState.getCount();
			// The loop stops when it returns to the current player, so if all others are bankrupt
			// both trade slots hold the same player; with four players and current 3, the search
			// starts at 0.
			while (GameState.getSlotAt(tradePlayers[1]).bankrupt && tradePlayers[1] != GameState.getCurrentIndex()) {
				tradePlayers[1] = (tradePlayers[1] + 1) % GameState.getCount();
			}
			tradeCountdown = 30;
			tradeStage = 0;
			tradeSide = 0;
			tradeOpen = true;
			awaitingChoice = true;
			// When resuming, tradeSide is 1, so other resolves to 0 and the confirmation is built
			// for the stored first trade player; it dispatches at once only when that player is
			// the local player.
			if (resumingTrade) {
				tradeSide = 1;
				tradePlayers[0] = GameState.getTradePlayer(0);
				tradePlayers[1] = GameState.getTradePlayer(1);
				tradeStage = 3;
				awaitingChoice = false;
				int other = tradeSide == 0 ? 1 : 0;
				buildConfirmMenu(tradePlayers[other]);
				if (tradePlayers[other] != localPlayer) {
					actionDone = true;
				} else {
					dispatchAction(0);
				}
			} else {
				GameState.setRange(tradePlayers[0], tradePlayers[1]);
				// With two active players the stage starts at 1 instead of 0.
				if (GameState.getActivePlayerCount() == 2) {
					tradeStage = 1;
				}
				menuView.reset();
				menuView.addItemById(425, -1, 2);
				menuView.addPlainItemById(182);
				menuView.addPlainItemById(8);
				menuView.layout();
			}
			buildPropertyList();
			setSoftKeys(273, 271);
			return;
		case 24:
			if (this.sellingPlayer != -1) {
				viewedPlayer = this.sellingPlayer;
			} else {
				viewedPlayer = GameState.getCurrentIndex();
			}
			// The cursor resets to space 1, moves once by key 5, and the board snaps to wherever
			// it ends.
			if (cursorSpace < 0 || cursorSpace >= 40 || GameState.getOwner(cursorSpace) != GameState.getCurrentIndex()) {
				cursorSpace = 1;
				handleBoardKey(5);
				boardRenderer.snapToSpace(cursorSpace);
			}
			refreshBoard();
			beginExpand(500);
			setSoftKeys(273, 271);
			return;
		case 25:
			GameState.setTarget(viewedPlayer);
			setSoftKeys(273, 272);
			return;
		case 28: {
			// With no properties to sell, the flow returns to the turn options.
			if (GameState.getPropertyCount() == 0) {
				changeState(13);
				return;
			}
			this.sellingPlayer = GameState.getCurrentIndex();
			sellSelection = -1;
			this.sellStep = 0;
			menuView.reset();
			menuView.addPlainItemById(193);
			headerText = MonopolyCanvas.concatText(MonopolyCanvas.loadText(250 + GameState.getCurrentSlot().token), MonopolyCanvas.loadText(192));
			menuView.addItem(headerText);
			menuView.addPlainItemById(282 + GameState.getCurrentSlot().position);
			menuView.addPlainItemById(425);
			menuView.addPlainItemById(191);
			menuView.addPlainItemById(8);
			menuView.layout();
			actionDone = true;
			// Nearest human player going backwards from the current one
			lastHumanPlayer = -1;
			// The index wraps backwards: with current 0 and four players, i = 1 gives index 3.
			for (int i = 0; i < GameState.getCount(); i++) {
				int index;
				if ((index = GameState.getCurrentIndex() - i) < 0) {
					index += GameState.getCount();
				}
				if (GameState.getSlotAt(index).human) {
					lastHumanPlayer = index;
					break;
				}
			}
			GameState.setPendingSlot(GameState.getCurrentSlot().position);
			return;
		}
		case 29:
			// The sell step advances to 4 and mode becomes 28 without rebuilding the sale menu.
			this.sellStep = 4;
			mode = 28;
			return;
		case 30: {
			// Same setup as mode 28, but the pending slot comes from findSpace(0); mode 37 routes
			// here whenever findSpace(0) finds one.
			this.sellingPlayer = GameState.getCurrentIndex();
			sellSelection = -1;
			this.sellStep = 0;
			refreshBoard();
			lastHumanPlayer = -1;
			for (int i = 0; i < GameState.getCount(); i++) {
				int index;
				if ((index = GameState.getCurrentIndex() - i) < 0) {
					index += GameState.getCount();
				}
				if (GameState.getSlotAt(index).human) {
					lastHumanPlayer = index;
					break;
				}
			}
			GameState.setPendingSlot(GameState.findSpace(0));
			mode = 28;
			return;
		}
		case 31:
			if (GameState.getCurrentSlot().human) {
				changeState(13);
				return;
			}
			return;
		case 32:
			menuView.reset();
			// The menu is sized to the strip minus margins on both sides: stripSize 60 and margin
			// 4 give 52 by 52.
			menuView.setBounds(0, 0, stripSize - stripMargin * 2, stripSize - stripMargin * 2);
			menuView.addPlainItemById(260);
			menuView.addPlainItemById(240);
			menuView.layout();
			menuView.updateLimits();
			refreshBoard();
			actionDone = true;
			return;
		case 33:
			menuView.reset();
			menuView.setBounds(0, 0, stripSize - stripMargin * 2, stripSize - stripMargin * 2);
			menuView.addPlainItemById(260);
			menuView.addPlainItemById(241);
			menuView.layout();
			menuView.updateLimits();
			refreshBoard();
			actionDone = true;
			return;
		case 34:
			// The absolute balance is shown with opposite signs: a positive balance shows "-" for
			// the first player and "+" for the second, and a zero balance hides both lines.
			detailText = formatScore(GameState.getTradeBalance() > 0 ? GameState.getTradeBalance() : -GameState.getTradeBalance(), true);
			menuView.reset();
			menuView.setBounds(0, 0, stripSize - stripMargin * 2, stripSize - stripMargin * 2);
			menuView.addPlainItemById(262 + GameState.getTradePlayer(0));
			headerText = new PackedText(GameState.getTradeBalance() > 0 ? "-" : "+");
			headerText = headerText.concat(detailText);
			if (GameState.getTradeBalance() != 0) {
				menuView.addItem(headerText);
			}
			menuView.addPlainItemById(425);
			menuView.addPlainItemById(242);
			menuView.addPlainItemById(425);
			menuView.addPlainItemById(262 + GameState.getTradePlayer(1));
			headerText = new PackedText(GameState.getTradeBalance() > 0 ? "+" : "-");
			headerText = headerText.concat(detailText);
			if (GameState.getTradeBalance() != 0) {
				menuView.addItem(headerText);
			}
			menuView.layout();
			menuView.updateLimits();
			refreshBoard();
			actionDone = true;
			return;
		case 35:
			// A confirmation is shown only when another human who is not the local player is
			// targeted; otherwise nothing is built.
			if (GameState.getTargetIndex() != GameState.getCurrentIndex() && GameState.getTargetSlot().human && GameState.getTargetIndex() != localPlayer) {
				buildConfirmMenu(GameState.getTargetIndex());
				actionDone = true;
				setSoftKeys(275, 272);
				return;
			}
			return;
		case 36:
			GameState.getCurrentSlot().goToJail();
			menuView.reset();
			menuView.addPlainItemById(238);
			menuView.addPlainItemById(260);
			menuView.addPlainItemById(239);
			menuView.addPlainItemById(425);
			menuView.addPlainItemById(8);
			menuView.layout();
			actionDone = true;
			playSoundEffect(-1);
			refreshBoard();
			return;
		case 37:
			if (GameState.findSpace(0) != -1) {
				changeState(30);
				return;
			}
			if (GameState.getCurrentSlot().human) {
				localPlayer = GameState.getCurrentIndex();
			}
			beginExpand(500);
			return;
		case 38:
			// The slots are reset before the game and settings are saved, so the saved game holds
			// the reset slots.
			GameState.resetSlots();
			MonopolyCanvas.saveGame();
			MonopolyCanvas.saveSettings();
			menuView.reset();
			menuView.addPlainItemById(61);
			menuView.addPlainItemById(260);
			menuView.addPlainItemById(62);
			menuView.addPlainItemById(425);
			menuView.addPlainItemById(8);
			menuView.layout();
			actionDone = true;
			if (GameState.getCurrentSlot().human) {}
			break;
		case 39:
			setSoftKeys(275, -1);
			return;
		case 40:
			loadingStage = 1;
			return;
		case 41:
			loadingStage = 0;
			return;
		case 42:
			helpScroll = 0;
			helpPage = 0;
			helpMode = helpAlternate ? 1 : 0;
			resetHelp();
			// The help dialog keeps 9 plus one text line clear at the top and 8 at the bottom.
			dialogRect.set(5, 9 + MonopolyCanvas.getTextHeight(), screenWidth - 5 - 5, screenHeight - 8);
			initDialog(0, MonopolyCanvas.loadText(28), dialogRect, null, null, false);
			setSoftKeys(273, 271);
			return;
		case 43:
			setSoftKeys(275, 272);
			dialogTimer = 0;
			return;
		case 70: {
			// Statistics page: one labelled line per value
			int textId = 155;
			// Stat indices -3 to 5 pair with text ids 155 to 163, producing nine lines separated
			// by "|".
			int statIndex = -3;
			headerText = MonopolyCanvas.loadText(155);
			headerText = headerText.append("|-- ");
			headerText = headerText.fromInt(GameState.getStat(-3));
			textId++;
			statIndex++;
			for (; statIndex <= 5; statIndex++) {
				headerText = headerText.append("|");
				headerText = headerText.concat(MonopolyCanvas.loadText(textId));
				headerText = headerText.append("|-- ");
				headerText = headerText.fromInt(GameState.getStat(statIndex));
				textId++;
			}
			dialogRect.set(5, 5 + MonopolyCanvas.getTextHeight(), screenWidth - 5 - 5, screenHeight - 8 - 5 - 5 - MonopolyCanvas.getTextHeight());
			initDialog(1, headerText, dialogRect, upArrow, downArrow, false);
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
