/*
 * Lays out a board of 40 cells in two side-by-side halves, paints them into an off-screen image,
 * and runs the game-setup pages that configure players and rules in GameState. layoutCells computes
 * every cell rectangle in slots and then calls paintBoard, which fills each half and calls drawCell
 * once per cell. On the setup side, handleKey2 routes keys. moveCursor2 moves the cursor and
 * changes option values in menuTable. changeState2 first writes the page being left into GameState and
 * then builds the next page in the same table. menuTable, count and menuIndex are the state these
 * methods share.
 */
package unnamed;
import javax.microedition.lcdui.Image;

public final class GameState2 {
    public MenuView drawList; //popup message list
    /**
     * Checked only in moveCursor2. Mode 3 makes value changes update the MonopolyCanvas flags, sound
     * and vibration, and mode 7 links rows 3 and 6 of page 1.
     */
    public int mode;
    /**
     * Pages 0 and 1 are menus, 2 is the start-order dice roll and 3 a follow-on step. Any higher
     * value leaves through changeState(9), and a negative value leaves through changeState(2).
     */
    public int menuIndex; //current page of the game setup

    /**
     * Each entry indexes GameState.playerColors and is compared with GameState.getOwner to decide
     * which cells that half shows as owned.
     */
    public int[] choices = new int[2]; //players shown on the left and right half of the board
    /**
     * Picks the highlighted cell in paintBoard: 0–39 is a cell in the left half and 40–79 the same
     * cell in the right half.
     */
    public int countdown;
    public int lastChoice;
    private boolean needsRedraw;
    /**
     * layoutCells only calls set on these, so all 40 elements must already exist before it
     * runs.
     */
    public Rect[] slots = new Rect[40]; //bounds of each board cell
    public Image backBuffer; //off-screen image the board is painted into
    public AnimatedSprite layout; //sprite drawn on the special cells
    public int screenWidth, screenHeight;
    /**
     * Sixteen rows of five columns. Column 0 is a label id, with -1 marking an empty row. Column 2
     * is the option count that value changes wrap on, column 3 the chosen option and column 4 a
     * 0/1 flag. Page 2 reuses rows 10–14 for dice.
     */
    public int[][] menuTable = new int[16][5];
    /**
     * Cursor row in menuTable; -1 means the table has no rows yet.
     */
    public int count;
    /**
     * Set to 1000 per player once dice are rolled, and cleared when that page is confirmed.
     */
    public int timer;
    public int cellHeight;
    public int centerY;
    public int caretPos;
    private PackedText bigFont;
    /**
     * Raised every time drawList is filled with a popup message.
     */
    public boolean actionDone;
    /**
     * Scratch rectangles that each drawing call overwrites with set.
     */
    public Rect background = new Rect();
    public Rect body = new Rect();
    private Rect infoBox = new Rect();
    private void layoutCells()
    {
        int y, h;
        // Shift binds looser than +, so this is twice cellHeight plus one text line: the top of
        // the first row.
        int y2 = (cellHeight + 0 << 1) + MonopolyCanvas.getTextHeight();
        // Footer reserved for two text lines plus padding.
        int h2 = 8 + (MonopolyCanvas.getTextHeight() << 1) + 2;
        y = y2;
        h = screenHeight - y - h2 - 1 - 1; //height left for the rows of cells
        int x, w;
        w = (screenWidth >> 1) - 1 - 1; //width of each half
        int h3 = 5, x3;
        h -= h3;
        // 5.5 cell heights must fit: four property rows, one row of types 10 and 11, and a
        // half-height row.
        h = h * 10 / 55; //height of each cell
        x3 = h * 12 / 17; //width of each cell
        // Caps the width so six cells plus gaps fit in one half. Example with a 240x320 screen,
        // text height 16 and cellHeight 10: h = 235*10/55 = 42 and x3 = 29, which exceeds 112/6 =
        // 18. So x3 becomes 18 and h becomes 18*17/12 = 25.
        if (x3 > (w - 4 - 2) / 6) {
            x3 = (w - 4 - 2) / 6;
            h = x3 * 17 / 12;
        }
        h3 = h3 + h * 55 / 10;
        // Spare height is spread over five row gaps. In the example, h3 = 5 + 137 = 142 and x4 =
        // (240 - 142)/5 = 19; the max keeps the gap from going negative.
        int x4 = Math.max(((screenHeight - y - h2 - 1 - 1) - h3) / 5, 0); //spacing between rows
        // x is the width of six cells with gaps. In the example x = 114, so x2 = y3 = 58 and the
        // left rows start at x = 60 - 58 = 2.
        x = (((x3 << 2) + (x3 << 1)) + 4 + 2);
        int i, hh = 0; //used to layout cells
        int x2 = 1 + x - (x >> 1); //offset of the rows on the left
        int y3 = 1 + (x >> 1); //offset of the rows on the right
        int y4 = 1; //current property group
        for (i = 0; i < 40; i++) {
            // Only group types 1–8 are placed here. Every other cell is moved off-screen with zero
            // size unless a later loop or fixed line places it.
            if (GameState.getGroup(i) < 1 || GameState.getGroup(i) > 8) {
                slots[i].set(-1, -1, 0, 0);
                continue;
            }
            // hh restarts whenever the type changes, so it counts the position within a run of
            // cells of the same group.
            if (GameState.getGroup(i) != y4) {
                y4 = GameState.getGroup(i);
                hh = 0;
            }
            // Odd groups fill rows from the left edge of the half. Even groups are right-aligned
            // against four slots. (y4 - 1) >> 1 puts groups 1 and 2 on row 0 and groups 7 and 8 on
            // row 3.
            if (y4 % 2 != 0) {
                slots[i].set((screenWidth >> 2) - x2 + hh * (x3 + 1), y + (y4 - 1 >> 1) * (h + 1 + x4) + 1, x3, h);
            } else {
                slots[i].set((screenWidth >> 2) + y3 - (3 - hh) * (x3 + 1), y + (y4 - 1 >> 1) * (h + 1 + x4) + 1, x3, h);
            }
            hh++;
        }
        hh = 0;
        // Type 10 cells share row 4, left-aligned like the odd groups.
        for (i = 0; i < 40; i++) {
            if (GameState.getGroup(i) == 10) {
                slots[i].set((screenWidth >> 2) - x2 + hh * (x3 + 1), y + 4 * (h + 1 + x4) + 1, x3, h);
                hh++;
            }
        }
        hh = 0;
        // Type 11 cells share row 4, right-aligned against three slots.
        for (i = 0; i < 40; i++) {
            if (GameState.getGroup(i) == 11) {
                slots[i].set((screenWidth >> 2) + y3 - (2 - hh) * (x3 + 1), y + 4 * (h + 1 + x4) + 1, x3, h);
                hh++;
            }
        }
        // These fixed placements run last and override the loops. Cells 7 and 22 sit on row 5 at
        // half height and 1.5 cell widths, on either side of the quarter line.
        slots[7].set((screenWidth >> 2) - 2 - x3, y + 5 * (h + 1 + x4) + 1, x3 * 15 / 10, h >> 1);
        slots[22].set((screenWidth >> 2) + 2, y + 5 * (h + 1 + x4) + 1, x3 * 15 / 10, h >> 1);
        // Cells 0 and 10 are two stacked text-height strips spanning the half, placed in the
        // footer.
        slots[0].set(1, (screenHeight - 8 - (MonopolyCanvas.getTextHeight() + 0 << 1) - 2), (screenWidth >> 1) - 2, MonopolyCanvas.getTextHeight());
        slots[10].set(1, (screenHeight - 8 - (MonopolyCanvas.getTextHeight() + 0) - 2), (screenWidth >> 1) - 2, MonopolyCanvas.getTextHeight());
        // Any layout change repaints the back buffer at once.
        paintBoard();
    }

    /**
     * Paints both halves into backBuffer. Each half is tinted from its player's colour through
     * addColors with the screen origin shifted into that half, and every cell of type above 0 is
     * drawn into it. All drawing happens between beginSubDraw and endSubDraw, so those two calls
     * must stay paired.
     */
    private void paintBoard() {
        MonopolyCanvas.beginSubDraw(backBuffer.getGraphics(), backBuffer.getWidth(), backBuffer.getHeight());

        //draw each half of the board in the color of its player
        int i, j;
        for (j = 0; j < 2; j++) {
            background.set((screenWidth >> 1) * j, 0, (screenWidth >> 1) * (j + 1), screenHeight);
            MonopolyCanvas.fillRectColor(background, addColors(GameState.playerColors[choices[j]], 0x808080));
            MonopolyCanvas.drawLineAt((screenWidth >> 1) * j, 0, (screenWidth >> 1) * j, screenHeight, addColors(GameState.playerColors[choices[j]], 0x000000));
            MonopolyCanvas.drawLineAt(((screenWidth >> 1) * (j + 1) - 1), 0, (screenWidth >> 1) * (j + 1) - 1, screenHeight, addColors(GameState.playerColors[choices[j]], 0x000000));
            // Moves drawing into this half's column and up by the y of slots[1].
            MonopolyCanvas.setOrigin((screenWidth >> 1) * j, -slots[1].y);
            //draw cell background
            for (i = 0; i < 40; i++) {
                // selected compares against countdown - j*40, so only one cell in one half is
                // highlighted.
                if (GameState.getGroup(i) > 0)
                    drawCell(slots[i], i,
                            GameState.getOwner(i) == choices[j], i == countdown - j * 40);
            }
        }
        MonopolyCanvas.endSubDraw();
    }
    //draw a cell with basic color, keeping the random sequence unchanged
    private void drawCell(Rect dst, int index, boolean owned, boolean selected) {
        // The band is 28% of the cell height, clamped to at least 4 and at most the full height:
        // 25 gives 7, 10 gives 4, 3 gives 3.
        int h3 = dst.height * 28 / 100;
        // A value is taken from the current random sequence before reseeding with 0. This gives
        // the same stripe pattern on every repaint, and the stored value is restored as the seed
        // at the end.
        int seed = MonopolyCanvas.randomInt(65536);
        MonopolyCanvas.setRandomSeed(0);
        if (h3 < 4)
            h3 = 4;
        if (h3 > dst.height) {
            h3 = dst.height;
        }
        if (owned) {
            if (GameState.isMortgaged(index))
                MonopolyCanvas.fillRectOrScreen(dst, 0, 0xA0A0A0);
            else
                MonopolyCanvas.fillRectOrScreen(dst, 0, 0xFFFFFF);
        } else {
            MonopolyCanvas.fillRectOrScreen(dst, 0, addColors(0, 0x808080));
        }
        if (selected) {
            drawFadeFrame(dst, 2, 0xFFEA00, addColors(0, 0xFFEA00));
        }
        if (GameState.getGroup(index) >= 1 && GameState.getGroup(index) <= 8) { //property, fill color
            body.set(dst.x, dst.y, dst.width, h3);
            if (owned) {
                // An owned cell that GameState.isMortgaged reports replaces the coloured band with a
                // 2-pixel black bar inset 2 pixels from the top and sides.
                if (GameState.isMortgaged(index)) {
                    body.y = dst.y + 2;
                    body.height = 2;
                    body.x += 2;
                    body.width -= 4;
                    MonopolyCanvas.fillRectColor(body, 0);
                } else {
                    MonopolyCanvas.fillRectOrScreen(body, 0, GameState.colors[GameState.getGroup(index)]);
                }
            } else {
                MonopolyCanvas.fillRectOrScreen(body, 0, addColors(0, GameState.colors[GameState.getGroup(index)]));
            }
            //line effect
            if (owned) {
                int y = dst.y + dst.height - 3, x;
                // Stripes run every 2 pixels from 3 above the bottom up to just below the band.
                while (y > dst.y + h3 + 1) {
                    x = MonopolyCanvas.randomInt(dst.width - 4);
                    // (dst.width - x) >> 1 centres a line about x pixels long. Width 18 and x = 6
                    // draws from dst.x + 6 to dst.x + 11.
                    MonopolyCanvas.drawLineAt(dst.x + (dst.width - x >> 1),
                            y, dst.x + dst.width - (dst.width - x >> 1) - 1,
                            y, 0x808080);
                    y -= 2;
                }
            }
        } else if (GameState.getGroup(index) == 10) {
            if (owned)
                layout.setSequence(13);
            else
                layout.setSequence(14);
            layout.draw(
                    dst.x + (dst.width - layout.getClipX() >> 1),
                    dst.y + (dst.height - layout.getClipY() >> 1));
        } else if (GameState.getGroup(index) == 11) {
            // Cell 12 has its own pair of type-11 frames; other type-11 cells share frames 17 and
            // 18.
            if (index == 12) {
                if (owned)
                    layout.setSequence(15);
                else
                    layout.setSequence(16);
            } else if (owned)
                layout.setSequence(17);
            else
                layout.setSequence(18);
            layout.draw(
                    dst.x + (dst.width - layout.getClipX() >> 1),
                    (dst.y + (dst.height - layout.getClipY() >> 1)));
        }
        MonopolyCanvas.setRandomSeed(seed);
    }
    /**
     * Applies the page being left (menuIndex) to GameState, then makes keyCode the new page and builds
     * it. A validation popup returns early and leaves the page unchanged. If menuIndex is
     * negative, nothing is applied or checked.
     */
    private void changeState2(int keyCode) {
        boolean selected = false; // keep the cursor on the last item if true
        int colorError = -1;
        if (this.menuIndex >= 0) {
            if (this.menuIndex == 0) {
                // A temporary count is set before the slots are read so GameState.getPiece can be
                // filled in. It is replaced by n after validation.
                GameState.setPlayerCount(menuTable[0][3] + 2);
                int n = 0;
                int hc = 0;
                // Slot i uses row 1+2i for its type (0 empty, 1 human, 2+ AI) and row 2+2i for its
                // colour. Types [1,0,3,2] give three players: a human, an AI at level 1 and an AI
                // at level 0.
                for (int i = 0; i < 4; i++) {
                    if (menuTable[1 + i * 2][3] != 0) {
                        GameState.getPiece(n).spriteBase = menuTable[2 + i * 2][3];
                        GameState.getPiece(n).setHuman(menuTable[1 + i * 2][3] == 1);
                        GameState.getPiece(n).setAiLevel(menuTable[1 + i * 2][3] == 1 ? 0 : menuTable[1 + i * 2][3] - 2);
                        if (GameState.getPiece(n).human)
                            hc++;
                        n++;
                    }
                }
                colorError = -1;
                // Too few players (message 102) is reported before having no human (message 101).
                if (n < 2)
                    colorError = 102;
                else if (hc < 1)
                    colorError = 101;
                if (colorError >= 0) {
                    drawList.reset();
                    drawList.addPlainItemById(99);
                    drawList.addPlainItemById(colorError);
                    drawList.addPlainItemById(8);
                    drawList.layout();
                    actionDone = true;
                    return;
                }
                GameState.setPlayerCount(n);
            } else if (this.menuIndex == 1) {
                // Row 9 rebuilds page 1 without applying anything. Setting selected skips the
                // read-back, so the rows keep their addMenuItem defaults and the cursor stays on
                // row 9.
                if (this.count == 9) {
                    selected = true;
                    keyCode = 1;
                } else {
                    // From page 1, only row 8 may move to a later page. Moving back to page 0 also
                    // applies the rules.
                    if (this.count != 8 && keyCode > this.menuIndex) {
                        return;
                    }
                    GameState.setAuctionMode(menuTable[0][3]);
                    // Column 1 of row 1 is 3 as built below, so option 0 or 1 gives 4 or 5.
                    GameState.setMaxLevel(menuTable[1][3] + menuTable[1][1] + 1);
                    // Option 0 gives a step of 0, option 1 gives -1, and options 2–4 give 250, 500
                    // and 750.
                    switch (menuTable[2][3]) {
                        case 0:
                            GameState.setGoLandingRule(0);
                            break;
                        case 1:
                            GameState.setGoLandingRule(-1);
                            break;
                        default:
                            GameState.setGoLandingRule(250 * (menuTable[2][3] - 1));
                            break;
                    }
                    GameState.setStartCash(500 * (menuTable[3][3] + 1));
                    switch (menuTable[4][3]) {
                        case 0:
                            GameState.setPassGoBonus(0);
                            break;
                        default:
                            // Parsed as 100 << (value - 1), so options 1, 2 and 3 give 100, 200
                            // and 400.
                            GameState.setPassGoBonus(100 << menuTable[4][3] - 1);
                            break;
                    }
                    GameState.setFreeParking(menuTable[5][3] != 0);
                    GameState.setStartProperties(menuTable[6][3] * 2);
                    GameState.setBuildingLimit(menuTable[7][3] != 0);
                }
            }
        }
        // Going to the dice page compares the colour rows of the first getPlayerCount slots. Any
        // repeat shows message 100 and sends keyCode back to page 0, which rebuilds the player
        // page.
        if (this.menuIndex == 0 && keyCode == 2) {
            for (int i = 1; i < GameState.getPlayerCount(); i++) {
                for (int j = 0; j < i; j++) {
                    if (menuTable[2 + i * 2][3] == menuTable[2 + j * 2][3]) {
                        colorError = 100;
                        drawList.reset();
                        drawList.addPlainItemById(99);
                        drawList.addPlainItemById(colorError);
                        drawList.addPlainItemById(8);
                        drawList.layout();
                        actionDone = true;
                        keyCode = 0;
                    }
                }
            }
        }
        this.menuIndex = keyCode;
        if (this.menuIndex < 0) {
            changeState(2);
            return;
        }
        // Row 0 is a single-option header, rows 1–8 are type and colour pairs for four slots, and
        // row 9 is a single-option item.
        if (this.menuIndex == 0) {
            clearOptions();
            addMenuItem(-2, 95, 1, 0, false);
            for (int i = 0; i < 4; i++) {
                if (i >= GameState.getPlayerCount()) {
                    addMenuItem(-2, 113, 5, 0, false);
                } else {
                    // Inverse of the mapping applied above: slots beyond the player count show 0,
                    // humans show 1 and AI players level + 2.
                    addMenuItem(-2, 113, 5, 1 + (GameState.getPiece(i).human ? 0 : GameState.getPiece(i).aiLevel + 1), false);
                }
                addMenuItem(-2, 250, 8, GameState.getPiece(i).spriteBase, false);
            }
            addMenuItem(-2, 96, 1, 0, false);
            setSoftKeys(273, 271);
        } else if (this.menuIndex == 2) {
            // roll until every player has a different total
            for (int k = 0; k < GameState.getPlayerCount(); k++) {
                boolean reroll = true;
                while (reroll) {
                    reroll = false;
                    GameState.rollDice(false);
                    menuTable[10 + k][0] = GameState.getDieValue(0);
                    menuTable[10 + k][1] = GameState.getDieValue(1);
                    for (int j = 0; j < GameState.getPlayerCount(); j++) {
                        if (j != k && menuTable[10 + k][0] + menuTable[10 + k][1] == menuTable[10 + j][0] + menuTable[10 + j][1])
                            reroll = true;
                    }
                }
            }
            // Row 14 keeps the best total in column 0 and its player in column 1. Starting at -1
            // makes the first player win any tie, though totals are already distinct.
            menuTable[14][0] = -1;
            for (int i = 0; i < GameState.getPlayerCount(); i++) {
                if (menuTable[10 + i][0] + menuTable[10 + i][1] > menuTable[14][0]) {
                    menuTable[14][0] = menuTable[10 + i][0] + menuTable[10 + i][1];
                    menuTable[14][1] = i;
                }
            }
            GameState.setCurrentPlayer(menuTable[14][1]);
            this.timer = 1000 * GameState.getPlayerCount();
            setSoftKeys(-1, 272);
            return;
        } else if (this.menuIndex == 3) {
            setSoftKeys(-1, 272);
            return;
        } else if (this.menuIndex == 1) {
            clearOptions();
            addMenuItem(86, 122, 3, 2, false);
            addMenuItem(87, 3, 2, 1, true);
            addMenuItem(88, 125, 5, 0, false);
            addMenuItem(89, 130, 4, 2, false);
            addMenuItem(90, 134, 4, 2, false);
            addMenuItem(92, 138, 2, 0, false);
            addMenuItem(91, 140, 3, 0, false);
            addMenuItem(93, 118, 2, 1, false);
            addMenuItem(-2, 82, 1, 0, false);
            addMenuItem(-2, 94, 1, 0, false);
            setSoftKeys(277, 271);
            if (selected) {
                this.count = 9;
            } else {
                // Loads current GameState values into column 3 using the inverse of each mapping
                // applied above.
                if (GameState.getAuctionMode() == 0) {
                    menuTable[0][3] = 0;
                } else if (GameState.getAuctionMode() == 1) {
                    menuTable[0][3] = 1;
                } else {
                    menuTable[0][3] = 2;
                }
                if (GameState.getMaxLevel() == 4) {
                    menuTable[1][3] = 0;
                } else {
                    menuTable[1][3] = 1;
                }
                if (GameState.getGoLandingRule() == -1) {
                    menuTable[2][3] = 1;
                } else {
                    if (GameState.getGoLandingRule() == 250) {
                        menuTable[2][3] = 2;
                    } else if (GameState.getGoLandingRule() == 500) {
                        menuTable[2][3] = 3;
                    } else if (GameState.getGoLandingRule() == 750) {
                        menuTable[2][3] = 4;
                    } else {
                        menuTable[2][3] = 0;
                    }
                }
                // Inverse of 500*(v+1): 1500 gives option 2.
                menuTable[3][3] = GameState.getStartCash() / 500 - 1;
                if (GameState.getPassGoBonus() == 0) {
                    menuTable[4][3] = 0;
                } else if (GameState.getPassGoBonus() == 100) {
                    menuTable[4][3] = 1;
                } else if (GameState.getPassGoBonus() == 400) {
                    menuTable[4][3] = 3;
                } else {
                    menuTable[4][3] = 2;
                }

                if (GameState.isFreeParking()) {
                    menuTable[5][3] = 1;
                } else {
                    menuTable[5][3] = 0;
                }
                menuTable[6][3] = GameState.getStartProperties() / 2;
                if (!GameState.hasBuildingLimit()) {
                    menuTable[7][3] = 0;
                } else {
                    menuTable[7][3] = 1;
                }
            }
        } else {
            changeState(9);
        }
    }


    /**
     * Routes a key for the setup pages. Keys 1 and 14 confirm depending on page and cursor row.
     * Key 13 goes back, and any other key edits the menu on pages 0 and 1.
     */
    private void handleKey2(int type, int i) {
        switch (i) {
            case 1:
            case 14:
                // On page 0, row 0 starts the dice roll and row 9 opens the rules page.
                if (this.menuIndex == 0) {
                    if (this.count == 0) {
                        changeState2(2);
                        return;
                    } else if (this.count == 9) {
                        changeState2(1);
                        return;
                    }
                } else if (this.menuIndex == 2) {
                    changeState2(3);
                    this.timer = 0;
                    return;
                } else if (this.menuIndex == 3) {
                    changeState2(4);
                    return;
                } else if (this.menuIndex == 1) {
                    if (this.count == 8) {
                        changeState2(0);
                        return;
                    } else if (this.count == 9) {
                        changeState2(1);
                        return;
                    }
                }
                break;
            // Setting menuIndex to -1 first makes changeState2 skip applying and validating. Page
            // 1 returns to page 0, and page 0 leaves through changeState(2).
            case 13:
                if (this.menuIndex < 2) {
                    i = this.menuIndex;
                    this.menuIndex = -1;
                    changeState2(i - 1);
                }
                if (this.menuIndex < 0) {
                    changeState(2);
                } else if (this.menuIndex >= 2) {
                    handleKey2(type, 14);
                }
                return;
            default:
                if (this.menuIndex < 2) {
                    moveCursor2(i);
                }
                break;
        }
    }

    /**
     * Marks all 16 rows empty and removes the cursor.
     */
    private void clearOptions() {
        for (int i = 0; i < 16; i++) {
            this.menuTable[i][0] = -1;
        }
        this.count = -1;
    }

    /**
     * Fills the first empty row. When all 16 rows are used the item is dropped, but the cursor
     * still becomes 0 if it was unset.
     */
    private void addMenuItem(int i, int i2, int i3, int i4, boolean z) {
        int i5 = 0;
        while (i5 < 16 && this.menuTable[i5][0] != -1) {
            i5++;
        }
        if (i5 < 16) {
            this.menuTable[i5][0] = i;
            this.menuTable[i5][1] = i2;
            this.menuTable[i5][2] = i3;
            this.menuTable[i5][3] = i4;
            if (z) {
                this.menuTable[i5][4] = 1;
            } else {
                this.menuTable[i5][4] = 0;
            }
        }
        if (this.count == -1) {
            this.count = 0;
        }
    }

    /**
     * Writes row i directly and ignores out-of-range rows. If no cursor exists yet, the cursor is
     * put on that row.
     */
    private void setMenuItem(int i, int i2, int i3, int i4, int i5, boolean z) {
        if (i >= 0 && i < 16) {
            this.menuTable[i][0] = i2;
            this.menuTable[i][1] = i3;
            this.menuTable[i][2] = i4;
            this.menuTable[i][3] = i5;
            if (z) {
                this.menuTable[i][4] = 1;
            } else {
                this.menuTable[i][4] = 0;
            }
            if (this.count == -1) {
                this.count = i;
            }
        }
    }

    /**
     * Moves the cursor up (2) or down (3) or changes the selected option (4 and 5). Key 1 or 14
     * opens a popup only in mode 3 on row 4. The mode checks at the end apply side effects.
     */
    private void moveCursor2(int opt) {
        boolean selected = false;
        int count0 = this.count;
        switch (opt) {
            case 1:
            case 14:
                if (mode == 3 && this.count == 4) {
                    drawList.reset();
                    drawList.addPlainItemById(151);
                    drawList.addPlainItemById(152);
                    drawList.addItemById(80, 64, 1);
                    drawList.addItemById(81, 65, 1);
                    drawList.select(2);
                    drawList.layout();
                    actionDone = true;
                    setSoftKeys(273, 271);
                }
                break;
            case 2:
                // Wraps 0 to 15 and skips empty rows. It stops on returning to the start row, so
                // an empty table cannot loop forever.
                do {
                    this.count--;
                    if (this.count < 0) {
                        this.count = 15;
                    }
                } while (this.count != count0 && this.menuTable[this.count][0] == -1);
                if (mode == 3) {
                    // Single-option rows get the 271 soft key; other rows clear it.
                    if (menuTable[count][2] == 1) {
                        setSoftKeys(273, 271);
                    } else {
                        setSoftKeys(273, -1);
                    }
                }
                break;
            case 3:
                do {
                    this.count++;
                    if (this.count >= 16) {
                        this.count = 0;
                    }
                } while (this.count != count0 && this.menuTable[this.count][0] == -1);
                if (mode == 3) {
                    if (menuTable[count][2] == 1) {
                        setSoftKeys(273, 271);
                    } else {
                        setSoftKeys(273, -1);
                    }
                }
                break;
            case 4:
                // Values wrap within column 2: with 3 options, decrementing 0 gives 2 and
                // incrementing 2 gives 0.
                this.menuTable[this.count][3]--;
                if (this.menuTable[this.count][3] < 0) {
                    this.menuTable[this.count][3] = this.menuTable[this.count][2] - 1;
                }
                selected = true;
                if (mode == 3) {
                    // Rows 0, 2 and 3 map to flags, and row 3 at value 2 also sets flag 6.
                    MonopolyCanvas.unlockedFlags[0] = (boolean) (menuTable[0][3] != 0);
                    MonopolyCanvas.unlockedFlags[3] = (boolean) (menuTable[2][3] != 0);
                    MonopolyCanvas.unlockedFlags[5] = (boolean) (menuTable[3][3] != 0);
                    MonopolyCanvas.unlockedFlags[6] = (boolean) (menuTable[3][3] == 2);
                    applyAudioSettings();
                }
                break;
            case 5:
                this.menuTable[this.count][3]++;
                if (this.menuTable[this.count][3] >= this.menuTable[this.count][2]) {
                    this.menuTable[this.count][3] = 0;
                }
                selected = true;
                if (mode == 3) {
                    MonopolyCanvas.unlockedFlags[0] = (boolean) (menuTable[0][3] != 0);
                    MonopolyCanvas.unlockedFlags[3] = (boolean) (menuTable[2][3] != 0);
                    MonopolyCanvas.unlockedFlags[5] = (boolean) (menuTable[3][3] != 0);
                    MonopolyCanvas.unlockedFlags[6] = (boolean) (menuTable[3][3] == 2);
                    applyAudioSettings();
                }
                break;
            default:
                break;
        }
        if (mode == 3) {
            // Switching row 2 to 1 vibrates for 500. Switching row 0 to 1 plays sound 1 and saves
            // the settings.
            if (selected && this.count == 2 && menuTable[count][3] == 1) {
                MonopolyCanvas.vibrate(500);
            } else if (selected && this.count == 0 && menuTable[count][3] == 1) {
                playSoundEffect(1);
                MonopolyCanvas.unlockedFlags[0] = (boolean) (menuTable[0][3] != 0);
                MonopolyCanvas.unlockedFlags[3] = (boolean) (menuTable[2][3] != 0);
                if (selected && this.count == 2 && menuTable[count][3] == 1) {
                    MonopolyCanvas.vibrate(500);
                }
                MonopolyCanvas.unlockedFlags[5] = (boolean) (menuTable[3][3] != 0);
                MonopolyCanvas.unlockedFlags[6] = (boolean) (menuTable[3][3] == 2);
                MonopolyCanvas.saveSettings();
            }
            applyAudioSettings();
            return;
        }
        // Row 6 may be non-zero only when row 3 is at least 2. If row 3 is 1 and row 6 is turned
        // on, row 3 becomes 2; lowering row 3 below 2 turns row 6 off.
        if (mode == 7 && this.menuIndex == 1) {
            if (this.count == 6 && selected && menuTable[count][3] != 0 && menuTable[3][3] < 2) {
                menuTable[3][3] = 2;
            }
            if (this.count == 3 && selected && menuTable[3][3] < 2 && menuTable[6][3] != 0) {
                menuTable[6][3] = 0;
            }
        }
    }
}
