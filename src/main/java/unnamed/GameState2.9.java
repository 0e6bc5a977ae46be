/*
 * Drives four interactive game screens: a two-sided trade editor, a board browser that pans the
 * view and opens per-square menus, a house-building screen, and a turn-by-turn auction. Each
 * screen clears and fills the shared drawList, opens it and sets actionDone, then on later calls
 * continues from actionDone, closed and drawList.getSelectedValue(). All game data is read and
 * changed through static GameState calls. Whenever the cursor square changes, the scrolling hint
 * text in hintLabel is rebuilt. Separately, loadAppProperties derives extraOption, inputLocked and
 * gameIndexes from the MIDlet's application properties, and drawArrow is a standalone outline
 * helper.
 */
package unnamed;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameState2 {

    /**
     * Forty rectangles; slots[0].height sets how far below background.y handleBoardKey places the
     * hint text.
     */
    public Rect[] slots = new Rect[40];
    public Rect background = new Rect();
    public Rect body = new Rect();
    public Image backBuffer;
    public int animTimer = 0;
    public int animInterval = 0;
    private Rect infoBox = new Rect();
    private boolean needsRedraw;
    private GameState gameState;
    /**
     * Set to true whenever a dialog is opened; the waiting auction states move on only once it
     * reads false again.
     */
    public boolean actionDone;
    public boolean awaitingChoice;
    /**
     * Shared menu that every handler clears, fills and opens; the second addItemById argument is the
     * id that runStateMachine later compares with getSelectedValue().
     */
    public MenuView drawList;
    public MenuView bottomMenu;
    public BoardRenderer animator;
    public int timer;
    public int[] cellValues = new int[16];
    public int contentTop;
    /**
     * Trade parties: index 0 starts the trade and index 1 is the partner; partner cycling skips
     * index 0 and eliminated players.
     */
    public int[] choices = new int[2];
    /**
     * Trade cursor over 80 positions: 0–39 address choices[0]'s side and 40–79 choices[1]'s side,
     * both mapped to a square with % 40. Positions 7, 22, 47 and 62 double as card slots, and
     * positions whose % 40 is 0 or 10 act as confirm and cancel.
     */
    public int countdown;
    /**
     * Trade stage: 0 picks the partner, 1 edits cash, 2 moves the cursor over squares, 4 is set
     * when back leaves the editor, 5 makes handleExchangeKey ignore input, and 6 is set after a confirm
     * dialog opens.
     */
    public int lastChoice;
    /**
     * Side the player controls; side 1 cannot step back below stage 1, and trade warnings are
     * checked for the other side.
     */
    public int activeSide;
    /**
     * True once the offer has changed since the last clear; it decides which confirm dialog opens
     * and whether cancel clears the trade.
     */
    public boolean altLabels;
    /**
     * When set, stepping back to stage 0 jumps straight to stage 4, as with two active players.
     */
    public boolean dirty;
    /**
     * Square being browsed or built on, kept in 0–39 by advanceBoardPos.
     */
    public int boardPos;
    public int activeId;
    /**
     * Player whose auction turn it is, or -1 once the auction has ended; handleBoardKey's back key
     * uses -1 to choose state 13 over 29.
     */
    public int hoverIndex3;
    /**
     * Auction states 5 and 6 act only while this is true and clear it; state 4 resets it before
     * opening the bid menu.
     */
    public boolean closed;
    /**
     * Auction state, 0 to 8, stepped by runStateMachine.
     */
    public int bonusValue;
    /**
     * Last human bidder shown buildConfirmMenu, so that menu appears once per change of bidder.
     */
    public int hoverIndex4;
    /**
     * Last player to bid, or -1 for none; the auction ends when the turn comes back round to this
     * player.
     */
    public int colOffset;
    public int menuIndex;
    public int[][] menuTable = new int[16][5];
    public AnimatedSprite layout;
    public PackedText label;
    public PackedText priceLabel;
    public PackedText hintLabel;

    private Rect boundsRect = new Rect();

    public int messageY;
    public int driftX;
    public int cellHeight;
    public int centerX;
    public int screenWidth;
    public int caretPos;
    /**
     * Index 0 is the style used for every styled string in the hint texts.
     */
    public static PackedText[] digitFonts = new PackedText[5];
    public PackedText blankLabel;
    public int flashTimer;
    public int maxCount;
    /**
     * Codes accepted in MG_PRODUCTS; gameIndexes stores positions into this array.
     */
    private static final String[] gameNames = {"SBBLOX", "TETRIS", "TSIMS2"};

    /**
     * From MG_Impl: 0 off, 1 static, 2 wap, 3 wapstatic; forced to 0 when MG_PRODUCTS lists no
     * known code.
     */
    public int extraOption;
    /**
     * Number of entries filled in gameIndexes, at most 3.
     */
    private int frameCount;
    private int[] gameIndexes;
    /**
     * True only when MG_Impl gave mode 1.
     */
    public boolean inputLocked;

    /**
     * Applies one key to the trade editor, using lastChoice as the stage and countdown as the
     * cursor. It then rebuilds the hint for a moved cursor and resets counters after a stage
     * change. Keys 1 and 14 act; 2–5 move the cursor; 4 and 5 also cycle the partner or change
     * cash; 19 and 20 only change cash; 13 steps back.
     */
    private void handleExchangeKey(int key) {
        // Saved so the code after the switch can tell whether the cursor moved or the stage
        // changed.
        int prevCountdown = this.countdown;
        int prevChoice = this.lastChoice;
        if (this.lastChoice == 5) return;
        switch (key) {
            case 1:
            case 14:

                // In stages 0 and 1 the action key just advances the stage; reaching stage 2 puts
                // the cursor on position 1.
                if (this.lastChoice < 2) {
                    this.lastChoice++;
                    if (this.lastChoice == 2) this.countdown = 1;
                    break;
                }
                if (this.lastChoice == 2) {
                    // Card slots are checked before squares, so at 7, 22, 47 and 62 a held card is
                    // toggled instead of the square; without the card, the ownership checks below
                    // still apply.
                    if (this.countdown == 7 && GameState.getPiece(this.choices[0]).hasCard(0)) {
                        GameState.setCardOffered(0, !GameState.isCardOffered(0));
                        break;
                    }
                    if (this.countdown == 22 && GameState.getPiece(this.choices[0]).hasCard(1)) {
                        GameState.setCardOffered(1, !GameState.isCardOffered(1));
                        break;
                    }
                    if (this.countdown == 47 && GameState.getPiece(this.choices[1]).hasCard(0)) {
                        GameState.setCardOffered(0, !GameState.isCardOffered(0));
                        break;
                    }
                    if (this.countdown == 62 && GameState.getPiece(this.choices[1]).hasCard(1)) {
                        GameState.setCardOffered(1, !GameState.isCardOffered(1));
                        break;
                    }
                    // Only squares owned by the side the cursor is on can be toggled, and toggling
                    // marks the offer as changed.
                    if (this.countdown < 40 && GameState.getOwner(this.countdown) == this.choices[0]) {
                        GameState.setSquareOffered(this.countdown, !GameState.isSquareOffered(this.countdown));
                        this.altLabels = true;
                        break;
                    }
                    if (this.countdown >= 40 && GameState.getOwner(this.countdown % 40) == this.choices[1]) {
                        GameState.setSquareOffered(this.countdown % 40, !GameState.isSquareOffered(this.countdown % 40));
                        this.altLabels = true;
                        break;
                    }
                    // Confirm with a changed offer: anyOn becomes 1 if any square, a nonzero cash
                    // amount or either card is offered; an empty offer only gets a message list.
                    if (this.countdown % 40 == 0 && this.altLabels) {
                        int anyOn = 0;
                        for (int idx = 0; idx < 40; idx++) {
                            if (GameState.isSquareOffered(idx)) anyOn = 1;
                        }
                        if (GameState.getTradeCash() != 0) anyOn = 1;
                        if (GameState.isCardOffered(0) || GameState.isCardOffered(1)) anyOn = 1;
                        if (anyOn == 0) {
                            this.drawList.reset();
                            this.drawList.addItem(MonopolyCanvas.loadText(99));
                            this.drawList.addItem(MonopolyCanvas.loadText(189));
                            this.drawList.addItem(MonopolyCanvas.loadText(425));
                            this.drawList.addItem(MonopolyCanvas.loadText(8));
                        } else {
                            // count starts at 4 for the header, two lines and one more, and each
                            // optional line adds one, so select(count - 1) lands on the item with
                            // text 80. For example, one warning line plus the extra separator
                            // gives count 6 and select(5).
                            int count = 4;
                            this.drawList.reset();
                            this.drawList.addItemById(176, -1, 2);
                            this.drawList.addPlainItemById(183);
                            this.drawList.addPlainItemById(425);
                            if (GameState.hasTradeWarning(this.activeSide == 0 ? 1 : 0)) {
                                this.drawList.addPlainItemById(187);
                                count++;
                            }
                            if (GameState.hasTradeNotice(this.activeSide)) {
                                this.drawList.addPlainItemById(188);
                                count++;
                            }
                            if (count != 4) {
                                this.drawList.addPlainItemById(425);
                                count++;
                            }
                            this.drawList.addItemById(80, 30, 1);
                            this.drawList.addItemById(81, 65, 1);
                            this.drawList.select(count - 1);
                            this.lastChoice = 6;
                        }
                        this.drawList.layout();
                        this.actionDone = true;
                        break;
                    }
                    if (this.countdown % 40 == 0 && !this.altLabels) {
                        int count = 4;
                        this.drawList.reset();
                        this.drawList.addItemById(174, -1, 2);
                        this.drawList.addPlainItemById(184);
                        this.drawList.addPlainItemById(425);
                        if (GameState.hasTradeWarning(this.activeSide == 0 ? 1 : 0)) {
                            this.drawList.addPlainItemById(187);
                            count++;
                        }
                        if (GameState.hasTradeNotice(this.activeSide)) {
                            this.drawList.addPlainItemById(188);
                            count++;
                        }
                        if (count != 4) {
                            this.drawList.addPlainItemById(425);
                            count++;
                        }
                        this.drawList.addItemById(80, 31, 1);
                        this.drawList.addItemById(81, 65, 1);
                        this.drawList.select(count - 1);
                        this.drawList.layout();
                        this.actionDone = true;
                        this.lastChoice = 6;
                        break;
                    }
                    // The cancel position first clears a changed offer; only when nothing has
                    // changed does it open the leave dialog with id 32.
                    if (this.countdown % 40 == 10) {
                        if (this.altLabels) {
                            GameState.clearTrade();
                            this.altLabels = false;
                            break;
                        }
                        this.drawList.reset();
                        this.drawList.addItemById(175, -1, 2);
                        this.drawList.addPlainItemById(185);
                        this.drawList.addPlainItemById(425);
                        this.drawList.addItemById(80, 32, 1);
                        this.drawList.addItemById(81, 65, 1);
                        this.drawList.select(3);
                        this.drawList.layout();
                        this.actionDone = true;
                        this.lastChoice = 6;
                    }
                }
                break;
            case 2:
                // In stage 2, a key-2 move that leaves the cursor in place returns to the cash
                // stage with the cursor parked at 30.
                if (this.lastChoice == 2) {
                    int savedCountdown = this.countdown;
                    moveCursor(0);
                    if (this.countdown == savedCountdown) {
                        this.lastChoice--;
                        this.countdown = 30;
                    }
                }
                break;
            case 3:
                if (this.lastChoice == 2) {
                    moveCursor(1);
                    break;
                }
                // From the cash stage, key 3 enters stage 2 at position 1.
                if (this.lastChoice == 1) {
                    this.lastChoice++;
                    this.countdown = 1;
                }
                break;
            case 4:
            case 19:
                // Key 4 in stage 0 cycles the partner backwards, wrapping to the last player and
                // skipping choices[0] and eliminated players; the loop ends only once another
                // active player exists.
                if (this.lastChoice == 0 && key == 4) {
                    do {
                        this.choices[1]--;
                        if (this.choices[1] < 0) this.choices[1] = GameState.getPlayerCount() - 1;
                    } while (this.choices[1] == this.choices[0] || GameState.getPiece(this.choices[1]).eliminated);
                    GameState.setTradePlayer(this.choices[1], 1);
                    paintBoard();
                    break;
                }
                if (this.lastChoice == 1) {
                    int startY;
                    // Cash moves in steps of 5, and a result off the grid of 5 is pulled back onto
                    // it unless it equals minus the partner's money. For example, 12 becomes 7,
                    // then 7 + 5 - 12 % 5 = 10.
                    GameState.setTradeCash((startY = GameState.getTradeCash()) - 5);
                    if (GameState.getTradeCash() % 5 != 0 && GameState.getTradeCash() != -GameState.getPiece(this.choices[1]).money)
                        GameState.setTradeCash(GameState.getTradeCash() + 5 - startY % 5);
                    // Any real change marks the offer as changed.
                    if (GameState.getTradeCash() != startY) this.altLabels = true;
                    break;
                }
                if (this.lastChoice == 2 && key == 4) {
                    moveCursor(2);
                }
                break;
            case 5:
            case 20:
                if (this.lastChoice == 0 && key == 5) {
                    do {
                        this.choices[1] = (this.choices[1] + 1) % GameState.getPlayerCount();
                    } while (this.choices[1] == this.choices[0] || GameState.getPiece(this.choices[1]).eliminated);
                    GameState.setTradePlayer(this.choices[1], 1);
                    paintBoard();
                    break;
                }
                if (this.lastChoice == 1) {
                    int startY;
                    // Raising cash follows the same pattern, with the off-grid correction skipped
                    // when the result equals choices[0]'s money.
                    GameState.setTradeCash((startY = GameState.getTradeCash()) + 5);
                    if (GameState.getTradeCash() % 5 != 0 && GameState.getTradeCash() != GameState.getPiece(this.choices[0]).money)
                        GameState.setTradeCash(GameState.getTradeCash() - (5 + startY % 5));
                    if (GameState.getTradeCash() != startY) this.altLabels = true;
                    break;
                }
                if (this.lastChoice == 2 && key == 5) {
                    moveCursor(3);
                }
                break;
            case 13:
                // Back steps one stage, but no lower than 1 for side 1. Landing on stage 0 shows a
                // message and, with two active players or when dirty, jumps to stage 4; back from the
                // lowest allowed stage also sets stage 4.
                if ((this.activeSide == 0 && this.lastChoice > 0) || (this.activeSide == 1 && this.lastChoice > 1)) {
                    this.lastChoice--;
                    this.countdown = 30;
                    if (this.lastChoice == 0) {
                        this.drawList.reset();
                        this.drawList.addItemById(425, -1, 2);
                        this.drawList.addPlainItemById(182);
                        this.drawList.addPlainItemById(8);
                        this.drawList.layout();
                    }
                    if (this.lastChoice == 0 && (GameState.getActivePlayerCount() == 2 || this.dirty)) this.lastChoice = 4;
                    break;
                }
                this.lastChoice = 4;
                break;
        }
        // The hint is rebuilt only when the cursor moved and stays within 0–79.
        if (this.countdown == prevCountdown || this.countdown < 0 || this.countdown >= 80) {
        }
        else if (GameState.getGroup(this.countdown % 40) == -3) {
            this.hintLabel = this.hintLabel.concatString("   ...   ");
            this.hintLabel = MonopolyCanvas.loadTextWith(322, digitFonts[0]);
            this.hintLabel = this.hintLabel.concatString("   ...   ");
        } else {
            this.driftX = this.screenWidth >> 1;
            // The per-square text 282 + square comes first. It is followed by the owner (text 405
            // plus the token text at 250 + spriteBase) or by 406 for an unowned square of positive
            // type, then by the price.
            this.hintLabel = MonopolyCanvas.loadText(282 + this.countdown % 40);
            if (GameState.getGroup(this.countdown % 40) > 0 && GameState.getOwner(this.countdown % 40) >= 0) {
                this.hintLabel = this.hintLabel.concatString("   ...   ");
                this.hintLabel = this.hintLabel.concat(MonopolyCanvas.loadTextWith(405, digitFonts[0]));
                this.hintLabel = MonopolyCanvas.concatText(this.hintLabel, MonopolyCanvas.loadTextWith(250 + GameState.getPiece(GameState.getOwner(this.countdown % 40)).spriteBase, digitFonts[0]));
            } else if (GameState.getGroup(this.countdown % 40) > 0) {
                this.hintLabel = this.hintLabel.concatString("   ...   ");
                this.hintLabel = this.hintLabel.concat(MonopolyCanvas.loadTextWith(406, digitFonts[0]));
            }
            this.priceLabel = formatScore(GameState.getPrice(this.countdown % 40), true);
            this.hintLabel = this.hintLabel.concatString("   ...   ");
            this.hintLabel = this.hintLabel.concat(MonopolyCanvas.loadTextWith(223, digitFonts[0]));
            this.hintLabel = MonopolyCanvas.concatText(this.hintLabel, this.priceLabel);
            this.hintLabel = this.hintLabel.concatString("   ...   ");
        }
        if (this.lastChoice != prevChoice) resetCounters();
    }


    // 0 steps forward, 1 steps back, any other value jumps across the board
    private void advanceBoardPos(int dir) {
        // The jump reflects the square onto the opposite side: 3 becomes 27, 12 becomes 38, and 10
        // becomes 40, which the wrap folds to 0.
        if (dir == 0) this.boardPos++;
        else if (dir == 1) this.boardPos--;
        else if (this.boardPos < 10) this.boardPos = (30 - this.boardPos - 0);
        else if (this.boardPos < 20) this.boardPos = (50 - this.boardPos);
        else if (this.boardPos < 30) this.boardPos = (30 - this.boardPos + 0);
        else if (this.boardPos < 40) this.boardPos = (20 - this.boardPos + 30);
        // A single +40 is enough because a step goes at most one below 0; % 40 then folds 40 back
        // to 0.
        if (this.boardPos < 0) this.boardPos += 40;
        this.boardPos %= 40;
    }


    /**
     * Handles a key while browsing the board. The action key opens a menu for the square at
     * boardPos, keys 2–5 move along the perimeter, and 13 leaves to state 13, or to 29 while an
     * auction bidder is set. A changed position pans the animator and rebuilds the hint.
     */
    private void handleBoardKey(int key) {
        int prevBoardPos = this.boardPos;
        switch (key) {
            case 1:
            case 14:
                // Only squares of positive type within 0–39 get a menu.
                if (this.boardPos < 0 || this.boardPos >= 40 || GameState.getGroup(this.boardPos) <= 0) break;
                this.drawList.reset();
                this.drawList.select(0);
                this.drawList.addPlainItemById(70);
                // The owner gets id 6 (types 1–8 only) and id 7, which uses text 72 when
                // unmortgaged or 73 when the owner can pay the unmortgage cost. Other players see
                // who owns the square, with entry 2 preselected.
                if (GameState.getOwner(this.boardPos) == this.activeId) {
                    if (GameState.getGroup(this.boardPos) >= 1 && GameState.getGroup(this.boardPos) <= 8)
                        this.drawList.addItemById(71, 6, 1);
                    if (!GameState.isMortgaged(this.boardPos)) this.drawList.addItemById(72, 7, 1);
                    else if (GameState.getPiece(this.activeId).money >= GameState.unmortgageCost(this.boardPos))
                        this.drawList.addItemById(73, 7, 1);
                } else {
                    if (GameState.getOwner(this.boardPos) >= 0) {
                        this.drawList.addPlainItemById(405);
                        this.drawList.addPlainItemById(262 + GameState.getOwner(this.boardPos));
                    } else {
                        this.drawList.addPlainItemById(406);
                    }
                    this.drawList.select(2);
                }
                this.drawList.addItemById(74, 8, 1);
                this.drawList.addItemById(75, -2, 1);
                this.drawList.layout();
                this.awaitingChoice = false;
                this.actionDone = true;
                break;
            case 2:
                // Each key steps forward (0), back (1) or jumps across (2) depending on which side
                // of the board boardPos is on, so the cursor follows the board edge; positions
                // matching no branch stay put.
                if (this.boardPos >= 10 && this.boardPos < 20) advanceBoardPos(0);
                else if (this.boardPos <= 30 && this.boardPos != 0) {
                    if (this.boardPos > 0 && this.boardPos < 10) advanceBoardPos(2);
                }
                else advanceBoardPos(1);
                break;
            case 3:
                if (this.boardPos > 10 && this.boardPos <= 20) advanceBoardPos(1);
                else if (this.boardPos >= 30) advanceBoardPos(0);
                else if (this.boardPos > 20 && this.boardPos < 30) advanceBoardPos(2);
                break;
            case 4:
                if (this.boardPos >= 0 && this.boardPos < 10) advanceBoardPos(0);
                else if (this.boardPos > 20 && this.boardPos <= 30) advanceBoardPos(1);
                else if (this.boardPos > 30 && this.boardPos < 40) advanceBoardPos(2);
                break;
            case 5:
                if (this.boardPos > 0 && this.boardPos <= 10) advanceBoardPos(1);
                else if (this.boardPos >= 20 && this.boardPos < 30) advanceBoardPos(0);
                else if (this.boardPos > 10 && this.boardPos < 20) advanceBoardPos(2);
                break;
            case 13:
                if (this.hoverIndex3 == -1) changeState(13);
                else changeState(29);
                break;
        }
        if (prevBoardPos == this.boardPos) return;
        // The pan target is boardPos when it is valid, otherwise the active player's square.
        if (this.boardPos >= 0 && this.boardPos < 40) this.animator.startMoveToCenter(this.boardPos, 250);
        else this.animator.startMoveToCenter(GameState.getPiece(this.activeId).spaceIndex, 250);
        if (this.boardPos < 0 || this.boardPos >= 40) return;
        // Places the hint just below slots[0]; because shift binds looser than minus, this is (8 -
        // fontHeight) >> 1, so a font height of 6 adds 1.
        this.messageY = (this.background.y + this.slots[0].height + 4 + (8 - MonopolyCanvas.getTextHeight() >> 1)) - 3;
        this.driftX = this.background.x + (this.background.width >> 1);
        this.hintLabel = MonopolyCanvas.loadText(282 + this.boardPos);
        this.hintLabel = this.hintLabel.concatString("   ...   ");
        if (GameState.getGroup(this.boardPos) > 0 && GameState.getOwner(this.boardPos) >= 0) {
            this.hintLabel = this.hintLabel.concat(MonopolyCanvas.loadTextWith(405, digitFonts[0]));
            this.hintLabel = MonopolyCanvas.concatText(this.hintLabel, MonopolyCanvas.loadTextWith(250 + GameState.getPiece(GameState.getOwner(this.boardPos)).spriteBase, digitFonts[0]));
            this.hintLabel = this.hintLabel.concatString("   ...   ");
        } else if (GameState.getGroup(this.boardPos) > 0) {
            this.hintLabel = this.hintLabel.concat(MonopolyCanvas.loadTextWith(406, digitFonts[0]));
            this.hintLabel = this.hintLabel.concatString("   ...   ");
        }
    }


    /**
     * Handles a key on the building screen. Keys 2 and 3 add or remove a house at boardPos, 4 and
     * 5 move to the previous or next square of its group owned by activeId, and the action key
     * confirms the pending cost or cancels.
     */
    private void handleSelect(int key) {
        switch (key) {
            case 1:
            case 14:
                if (GameState.getBuildCost() != 0) {
                    this.priceLabel = scoreText(GameState.getBuildCost() < 0 ? -GameState.getBuildCost() : GameState.getBuildCost(), 256);
                    this.label = MonopolyCanvas.concatText(MonopolyCanvas.loadText(227), this.priceLabel);
                    this.drawList.reset();
                    this.drawList.addPlainItemById(224);
                    if (GameState.getBuildCost() < 0) this.drawList.addPlainItemById(226);
                    else this.drawList.addPlainItemById(225);
                    this.drawList.addItem(this.label);
                    this.drawList.addPlainItemById(425);
                    this.drawList.addItemById(80, 64, 1);
                    this.drawList.addItemById(81, 65, 1);
                    this.drawList.select(3);
                    this.drawList.layout();
                    this.actionDone = true;
                    return;
                }
                // nothing to pay or refund: leave as on cancel
            case 13:
                // Cancel undoes the pending building, switches to state 24 and re-sends key 14
                // through handleKey.
                GameState.cancelBuilding();
                changeState(24);
                handleKey(0, 14);
                break;
            case 2:
                GameState.addHouse(this.boardPos);
                return;
            case 3:
                GameState.removeHouse(this.boardPos);
                return;
            case 4:
                // Steps through the group until it lands on a square owned by activeId; the loop
                // has no other exit.
                do {
                    this.boardPos = GameState.previousInGroup(GameState.getGroup(this.boardPos), this.boardPos);
                    if (GameState.getOwner(this.boardPos) != this.activeId) continue;
                    return;
                } while (true);
            case 5:
                do {
                    this.boardPos = GameState.nextInGroup(GameState.getGroup(this.boardPos), this.boardPos);
                    if (GameState.getOwner(this.boardPos) != this.activeId) continue;
                    return;
                } while (true);
        }
    }


    /**
     * Runs one auction step per call, with bonusValue as the state. State 1 picks the next bidder
     * and then ends the auction, lets a computer player bid, or prompts a human. States 4–6 run
     * the human's menus. States 0, 2, 3, 7 and 8 wait for the open dialog to close before moving
     * on.
     */
    private void runStateMachine() {
        switch (this.bonusValue) {
            case 0:
                if (!this.actionDone) this.bonusValue = 1;
                return;
            case 1:
                int count = 0;
                // advance to the next player still bidding
                for (int idx = 0; idx < GameState.getPlayerCount(); idx++) {
                    this.hoverIndex3++;
                    if (this.hoverIndex3 >= GameState.getPlayerCount()) this.hoverIndex3 = 0;
                    if (GameState.getBid(this.hoverIndex3) >= 0) break;
                }
                // In mode 2, count is the number of players whose bid is not -1. Otherwise
                // colOffset is cleared and count is the player count. Mode 1 with a leading bidder
                // other than -1 or -3 ends the auction at once.
                if (GameState.getAuctionMode() == 2) {
                    for (int k = 0; k < GameState.getPlayerCount(); k++) {
                        if (GameState.getBid(k) != -1) {
                            count++;
                        }
                    }
                } else {
                    this.colOffset = -1;
                    count = GameState.getPlayerCount();
                }
                if (GameState.getAuctionMode() == 1 && GameState.getLeadingBidder() != -1 && GameState.getLeadingBidder() != -3) count = 0;
                // The auction ends when no one is left bidding or the turn returns to the last
                // bidder. The result names the leading bidder, square and price, or reports no
                // sale; then closeAuction runs and state 8 waits.
                if (count < 1 || this.colOffset == this.hoverIndex3) {
                    this.drawList.reset();
                    this.drawList.addPlainItemById(193);
                    if (GameState.getWinner() >= 0) {
                        this.drawList.addPlainItemById(262 + GameState.getLeadingBidder());
                        this.drawList.addPlainItemById(202);
                        this.drawList.addPlainItemById(282 + GameState.getAuctionSquare());
                        this.priceLabel = formatScore(GameState.getHighestBid(), true);
                        this.label = MonopolyCanvas.concatText(MonopolyCanvas.loadText(203), this.priceLabel);
                        this.drawList.addItem(this.label);
                    } else {
                        this.drawList.addPlainItemById(205);
                        this.drawList.addPlainItemById(425);
                        this.label = MonopolyCanvas.concatText(MonopolyCanvas.loadText(258), MonopolyCanvas.loadText(204));
                        this.drawList.addItem(this.label);
                        this.drawList.addPlainItemById(282 + GameState.getAuctionSquare());
                    }
                    this.drawList.addPlainItemById(425);
                    this.drawList.addPlainItemById(8);
                    this.drawList.layout();
                    this.actionDone = true;
                    GameState.closeAuction();
                    this.bonusValue = 8;
                    return;
                }
                if (!GameState.getPiece(this.hoverIndex3).human) {
                    this.drawList.reset();
                    this.drawList.addPlainItemById(193);
                    this.drawList.addPlainItemById(262 + this.hoverIndex3);
                    int grade;
                    if ((grade = GameState.getPiece(this.hoverIndex3).decideBid()) != 15) {
                        if (GameState.getAuctionMode() == 1) this.drawList.addPlainItemById(206);
                        else {
                            this.priceLabel = formatScore(GameState.getBid(this.hoverIndex3), true);
                            this.label = MonopolyCanvas.concatText(MonopolyCanvas.loadText(206), this.priceLabel);
                            this.drawList.addItem(this.label);
                        }
                        if (grade == 13) this.drawList.addPlainItemById(208);
                        this.colOffset = this.hoverIndex3;
                    } else {
                        this.drawList.addPlainItemById(207);
                    }
                    this.drawList.addPlainItemById(8);
                    this.drawList.layout();
                    this.actionDone = true;
                    this.bonusValue = 2;
                    return;
                }
                // A human gets buildConfirmMenu only when the bidder has changed since the last
                // prompt, and state 3 waits for it to close before the bid menu.
                if (this.hoverIndex3 != this.hoverIndex4) {
                    buildConfirmMenu(this.hoverIndex3);
                    this.actionDone = true;
                    this.hoverIndex4 = this.hoverIndex3;
                    this.bonusValue = 3;
                    return;
                }
                this.bonusValue = 4;
                return;
            case 2:
                if (!this.actionDone) this.bonusValue = 1;
                return;
            case 3:
                if (!this.actionDone) this.bonusValue = 4;
                return;
            case 4:
                // Bid menu: id 10 is offered only when the player has more money than the highest
                // bid; 12 drops out, 8 shows the square, and 5 leaves to state 24.
                this.drawList.reset();
                this.drawList.addItemById(193, -1, 2);
                if (GameState.getPiece(this.hoverIndex3).money > GameState.getHighestBid())
                    this.drawList.addItemById(194, 10, 1);
                this.drawList.addItemById(196, 12, 1);
                this.drawList.addItemById(197, 8, 1);
                this.drawList.addItemById(70, 5, 1);
                this.drawList.select(0);
                this.drawList.layout();
                this.closed = false;
                setSoftKeys(275, 271);
                this.bonusValue = 5;
                return;
            case 5:
                // Ids are checked in order; any other id, such as 10, opens the amount menu, in
                // which -2 returns to the bid menu.
                if (this.closed) {
                    this.closed = false;
                    if (this.drawList.getSelectedValue() == 11) {
                        this.bonusValue = 1;
                        return;
                    }
                    if (this.drawList.getSelectedValue() == 12) {
                        // A bid of -1 makes state 1 skip this player from now on.
                        GameState.setBid(this.hoverIndex3, -1);
                        this.bonusValue = 1;
                        return;
                    }
                    if (this.drawList.getSelectedValue() == 8) {
                        this.drawList.reset();
                        this.drawList.addPlainItemById(74);
                        buildTileMenu(GameState.getAuctionSquare(), false);
                        this.drawList.layout();
                        this.actionDone = true;
                        playSoundEffect(-1);
                        setSoftKeys(273, 272);
                        this.bonusValue = 7;
                        return;
                    }
                    if (this.drawList.getSelectedValue() == 5) {
                        changeState(24);
                        return;
                    }
                    this.drawList.reset();
                    this.drawList.addItemById(425, -1, 2);
                    if (GameState.getAuctionMode() == 1) this.drawList.addPlainItemById(200);
                    else {
                        this.drawList.addPlainItemById(199);
                        this.drawList.addItemById(201, -1, 1);
                    }
                    this.drawList.addItemById(425, 0, 513);
                    this.drawList.addItemById(75, -2, 1);
                    this.drawList.select(1);
                    this.drawList.layout();
                    setSoftKeys(273, 272);
                    this.bonusValue = 6;
                    return;
                }
                return;
            case 6:
                if (this.closed) {
                    this.closed = false;
                    if (this.drawList.getSelectedValue() == -1) {
                        if (GameState.getHighestBid() + 1 <= GameState.getPiece(this.hoverIndex3).money) {
                            GameState.setBid(this.hoverIndex3, GameState.getHighestBid() + 1);
                            this.colOffset = this.hoverIndex3;
                            this.bonusValue = 1;
                            return;
                        }
                    } else if (this.drawList.getSelectedValue() == -2) {
                        this.bonusValue = 4;
                        return;
                    }
                    if (this.drawList.getSelectedValue() > GameState.getHighestBid() && this.drawList.getSelectedValue() <= GameState.getPiece(this.hoverIndex3).money) {
                        GameState.setBid(this.hoverIndex3, this.drawList.getSelectedValue());
                        this.colOffset = this.hoverIndex3;
                        this.bonusValue = 1;
                        return;
                    }
                    this.drawList.reset();
                    this.drawList.addPlainItemById(209);
                    this.drawList.addPlainItemById(210);
                    this.drawList.addPlainItemById(425);
                    this.drawList.addPlainItemById(8);
                    this.drawList.layout();
                    this.actionDone = true;
                    this.bonusValue = 7;
                    return;
                }
                return;
            case 7:
                if (!this.actionDone) this.bonusValue = 4;
                return;
            case 8:
                if (!this.actionDone) {
                    // Clearing hoverIndex3 marks the auction over; play resumes in state 13, or in
                    // state 37 if the current player was eliminated.
                    this.hoverIndex3 = -1;
                    if (GameState.current().eliminated) {
                        changeState(37);
                        return;
                    }
                    changeState(13);
                    return;
                }
                return;
        }
    }


    // Reads the MG_Impl mode and the MG_PRODUCTS list from the application properties
    private void loadAppProperties() {
        String appProperty;
        // An absent MG_Impl or "off" gives 0, "static" in any case gives 1, "wap" gives 2,
        // "wapstatic" gives 3, and any other value gives 0; only "off" is compared
        // case-sensitively.
        if ((appProperty = ((MIDlet) MonopolyCanvas.midlet).getAppProperty("MG_Impl")) != null && !appProperty.equals("off")) {
            if (!appProperty.toLowerCase().equals("static")) {
                if (appProperty.toLowerCase().equals("wapstatic")) {
                }
                if (appProperty.toLowerCase().equals("wap")) extraOption = 2;
                else if (appProperty.toLowerCase().equals("wapstatic")) extraOption = 3;
                else extraOption = 0;
            } else {
                extraOption = 1;
            }
        } else {
            extraOption = 0;
        }
        if (extraOption == 1) this.inputLocked = true;
        else this.inputLocked = false;
        // frameCount doubles as the count of codes found.
        this.frameCount = 0;
        this.gameIndexes = new int[3];
        String appProperty1;
        // A missing or empty MG_PRODUCTS turns the mode off before any parsing.
        if ((appProperty1 = ((MIDlet) MonopolyCanvas.midlet).getAppProperty("MG_PRODUCTS")) == null || appProperty1.equals("")) extraOption = 0;
        if (extraOption == 0) {
            return;
        }
        String substring;
        int found;
        // comma-separated list of product codes
        do {
            int k;
            // 44 is ','. Each pass splits off the text before the first comma, and the last piece
            // sets appProperty1 to null to end the loop.
            if (appProperty1.indexOf(44) != -1) {
                substring = appProperty1.substring(0, appProperty1.indexOf(44));
                appProperty1 = appProperty1.substring(appProperty1.indexOf(44) + 1);
            } else {
                substring = appProperty1;
                appProperty1 = null;
            }
            found = -1;
            // Codes are matched exactly: unknown codes are skipped, a repeated code is stored
            // again, and parsing stops after 3 matches.
            for (k = 0; k < 3; k++) if (substring.equals(gameNames[k])) found = k;
            if (found != -1) {
                this.gameIndexes[this.frameCount] = found;
                this.frameCount += 1;
            }
        } while (appProperty1 != null && this.frameCount < 3);
        // With no known code the mode falls back to 0, but inputLocked keeps the value set above.
        if (this.frameCount == 0) extraOption = 0;
    }

    // Draws the outline of a triangle pointing right, or left when flipped
    private static void drawArrow(int x, int y, int size, int color, boolean flip) {
        // size is rounded down to even, so 7 gives evenSize 6 and offset 3. The tip is then at
        // (x+3, y) and the back edge runs from (x-3, y-6) to (x-3, y+6); flip negates offset.
        int evenSize;
        int offset = ((evenSize = size & ~1) >> 1) * (flip ? -1 : 1);
        MonopolyCanvas.drawLineAt(x + offset, y, x - offset, y - evenSize, color);
        MonopolyCanvas.drawLineAt(x + offset, y, x - offset, y + evenSize, color);
        MonopolyCanvas.drawLineAt(x - offset, y - evenSize, x - offset, y + evenSize, color);
    }
}
