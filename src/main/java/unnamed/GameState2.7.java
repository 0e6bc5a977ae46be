/*
 * Runs one screen of a property board game on Java ME. It lays out forty tiles around a rectangle,
 * paints them into an off-screen image, moves a selection cursor across two side-by-side copies of
 * the board, and fills a shared MenuView with option, tile-detail and confirmation entries. Tile
 * state comes from static GameState queries, and drawing goes through MonopolyCanvas and CharCodec
 * calls. A scrollable list of wrapped text keeps its own state in bigFont, infoBox, buffer,
 * lineCount and levelNumber, and must be set up through initList or showHeader before it is
 * scrolled or painted. formatScore turns integers into grouped, suffixed text for the tile menu
 * and reuses the fonts array as scratch space.
 */
package unnamed;
import javax.microedition.lcdui.Image;

public final class GameState2 {

    public boolean dropReady;
    /**
     * Selects which two positions moveCursor skips: 40 and 50 when this is 0, and 0 and 10 when it
     * is 1.
     */
    public int activeSide;
    public int menuIndex;

    public int activeId;

    public int[][] menuTable = new int[16][5];
    public AnimatedSprite blockSprite;
    private AnimatedSprite defaultUpArrow;
    private AnimatedSprite animator2;

    public int count;

    public PackedText label;

    /**
     * Scratch argument list for the final format call in formatScore; every call overwrites all
     * three elements.
     */
    public PackedText[] fonts = new PackedText[3];
    private Rect boundsRect = new Rect();
    public int cellHeight;
    public int centerX;
    public int centerY;


    public int screenWidth;
    public int screenHeight;
    private int argD;

    /**
     * Cursor position from 0 to 79 used by moveCursor; values of 40 and up mean tile countdown %
     * 40 drawn half a screen to the right.
     */
    public int countdown;
    public int mode;
    public MenuView drawList;

    public int[] cellValues = new int[16];

    /**
     * Tile rectangles in screen coordinates; layoutTiles calls set on each element, so all 40 Rect
     * objects must exist before it runs.
     */
    public Rect[] slots = new Rect[40];
    public Rect background = new Rect();
    public Rect body = new Rect();
    public Rect pointerRect = new Rect();
    /**
     * Off-screen image that drawBoard2 paints the whole board into, with the top-left corner of
     * background mapped to pixel 0,0.
     */
    public Image backBuffer;
    public int animInterval = 0;
    private int pageMode;

    // Font data
    public static PackedText[] digitFonts = new PackedText[5];
    private PackedText headerText2;
    public PackedText blankLabel;
    private PackedText bigFont;
    private Rect infoBox = new Rect();
    // line-break table for the wrapped list text
    private short[] buffer = new short[200];

    private AnimatedSprite titleSprite;
    private AnimatedSprite downArrow;

    // scrolling state
    private int lineCount;
    /**
     * Number of wrapped lines visible at once; recalcVisibleCount recomputes it.
     */
    private int levelNumber;

    // when true the list scrolls one line per step instead of one page
    private boolean needsRedraw;

    // lifecycle + input handling

    /**
     * Show and hide run the same two resets, so the screen both starts and leaves with
     * resetCounters and MonopolyCanvas.resetKeys applied.
     */
    public final void onShow() {
        resetCounters();
        MonopolyCanvas.resetKeys();
    }
    public final void onHide() {
        resetCounters();
        MonopolyCanvas.resetKeys();
    }
    private void initList(int pageMode, PackedText text, Rect bounds, AnimatedSprite upArrow, AnimatedSprite dnArrow, boolean redrawNow) {
        this.pageMode = pageMode;
        this.bigFont = text;
        this.infoBox.copyFrom(bounds);
        this.lineCount = 1;
        this.titleSprite = upArrow;
        this.downArrow = dnArrow;
        recalcVisibleCount();
        this.needsRedraw = redrawNow;
    }
    /**
     * Does nothing when headerText2 is null. Otherwise it shows that text in a box at the origin,
     * 108 pixels wide and 61 pixels minus the engine text height tall, in page mode 0, scrolling
     * one line per step.
     */
    private void showHeader() {
        if (headerText2 == null) return;
        boundsRect.set(0, 0, 108, 61 - MonopolyCanvas.getTextHeight());
        initList(0, headerText2, boundsRect, defaultUpArrow, animator2, true);
    }
    private void setListContent(PackedText text) {
        this.bigFont = text;
        this.lineCount = 1;
        recalcVisibleCount();
    }
    private void scrollDown() {
        if (lineCount + levelNumber < buffer[0] + 1) {
            if (needsRedraw) lineCount++; else lineCount += levelNumber;
            if (lineCount + levelNumber > buffer[0] + 1) lineCount = buffer[0] - levelNumber + 1;
        }
    }
    private void scrollUp() {
        if (lineCount > 1) {
            if (needsRedraw) lineCount--; else lineCount -= levelNumber;
            if (lineCount < 1) lineCount = 1;
        }
    }
    /**
     * Rebuilds the line breaks in buffer for the current text and width, then works out how many
     * lines fit. The 4 pixels match the 2-pixel margin that drawInfoList adds on each side, and an
     * arrow sprite takes its width plus 4 more. Example: an area 44 pixels high with a line height
     * of 10 gives (44 - 4) / 10 = 4 lines, capped at buffer[0] so a short text never reports more
     * visible lines than it has.
     */
    private void recalcVisibleCount() {
        int extent = infoBox.width - 4;
        if (titleSprite != null) extent -= titleSprite.getClipX() + 4;
        CharCodec.setFont(MonopolyCanvas.imageSetA);
        CharCodec.wrap(bigFont, buffer, extent, (short) 124);
        levelNumber = (infoBox.height - 4) / CharCodec.lineHeight();
        if (levelNumber > buffer[0])
            levelNumber = buffer[0];
    }
    private void drawInfoList() {
        int xField = infoBox.x + 2 + MonopolyCanvas.getOffsetX();
        int yField = infoBox.y + 2 + MonopolyCanvas.getOffsetY();
        if (pageMode == 0) CharCodec.setFont(MonopolyCanvas.imageSetB); else CharCodec.setFont(MonopolyCanvas.imageSetA);
        CharCodec.drawLines(bigFont, buffer, lineCount, levelNumber, xField, yField, 0);
        if (titleSprite == null) return;
        if (lineCount != 1) titleSprite.draw(infoBox.x + infoBox.width - titleSprite.getClipX(), infoBox.y);
        if (lineCount + levelNumber <= buffer[0]) downArrow.draw(infoBox.x + infoBox.width - titleSprite.getClipX(), infoBox.y + infoBox.height - downArrow.getClipY() - 1);
    }

        /**
         * Animation state anchored to slots[0]: anchorWidth is the corner width when an animation
         * begins, animOffset is the offset it starts from, animSteps is the number of steps left
         * and animTotal is the length it started with.
         */
        private int anchorWidth;
        private int animOffset;
        private int animSteps;
        private int animTotal;
    

    // animation controls
    private void beginExpand(int n) {
        // Ignored while steps remain and animOffset already exceeds anchorWidth. Otherwise it
        // anchors on the current width of slots[0], starts the offset at argD and loads n into
        // both step counters.
        if (animSteps > 0 && animOffset > anchorWidth) return;
        anchorWidth = slots[0].width;
        animOffset = argD;
        animSteps = n;
        animTotal = n;
    }
    private void beginCollapse(int n) {
        // Counterpart of beginExpand: it is refused while steps remain and animOffset is below
        // anchorWidth, and it starts from offset 0 instead of argD.
        if (animSteps > 0 && animOffset < anchorWidth) return;
        anchorWidth = slots[0].width;
        animOffset = 0;
        animSteps = n;
        animTotal = n;
    }
    // tile layout
    private void layoutTiles(int x, int y, int w, int h, int size) {
        // Places all 40 tiles inside the w by h rectangle and then repaints the back buffer.
        // Indices run from 0 at the bottom-right corner, leftwards along the bottom to 10, up the
        // left side to 20, rightwards along the top to 30, and down the right side to 39. Corner
        // tiles are size by size squares inset 1 pixel from the edges.
        background.set(x, y, w, h);
        // corners
        slots[0].set(x + w - 1 - size, y + h - 1 - size, size, size); // 0: bottom-right
        slots[10].set(x + 1, y + h - 1 - size, size, size); // 10: bottom-left
        slots[20].set(x + 1, y + 1, size, size); // 20: top-left
        slots[30].set(x + w - 1 - size, y + 1, size, size); // 30: top-right
        // distribute 9 tiles along each side between corners
        int stepX = ((w - size - size) << 16) / 9;
        int posX = (x + size) << 16;
        for (int i = 1; i <= 9; i++) {
            // bottom row (indices 9..1 -> slots[10 - i])
            slots[10 - i].set(posX >> 16, y + h - 1 - size, ((posX + stepX) >> 16) - (posX >> 16) + 1, size);
            // top row (indices 21..29 -> slots[20 + i])
            slots[20 + i].set(posX >> 16, y + 1, ((posX + stepX) >> 16) - (posX >> 16) + 1, size);
            posX += stepX;
        }
        // The same split for the left and right columns, from the top corner downwards, which puts
        // index 19 at the top and 11 next to corner 10.
        int stepY = ((h - size - size) << 16) / 9;
        int posY = (y + size) << 16;
        for (int i = 1; i <= 9; i++) {
            // left column (indices 19..11 -> slots[20 - i])
            slots[20 - i].set(x + 1, posY >> 16, size, ((posY + stepY) >> 16) - (posY >> 16) + 1);
            // right column (indices 31..39 -> slots[30 + i])
            slots[30 + i].set(x + w - 1 - size, posY >> 16, size, ((posY + stepY) >> 16) - (posY >> 16) + 1);
            posY += stepY;
        }
        drawBoard2();
    }
    /**
     * Paints every tile into backBuffer. The origin moves by minus the corner of background, so
     * slot rectangles given in screen coordinates land from pixel 0 of the image; it is reset to
     * 0,0 before endSubDraw. The base fill depends on whether getGroup is -2 or -3, and otherwise
     * on ownership.
     */
    private void drawBoard2() {
        MonopolyCanvas.beginSubDraw(backBuffer.getGraphics(), backBuffer.getWidth(), backBuffer.getHeight());
        MonopolyCanvas.setOrigin(-background.x, -background.y);
        int highlightW;
        // The colour band is 28% of the corner size and at least 4 pixels. Example: a size of 27
        // gives a band of 7 and a highlightOffset of 20, which is large enough to switch on the
        // extra lines drawn when the offset is 15 or more.
        highlightW = slots[20].width * 28 / 100;
        if (highlightW < 4) highlightW = 4;
        int highlightOffset;
        highlightOffset = slots[20].width - highlightW;
        int titleHeight;
        MonopolyCanvas.drawRectOutline(background, 0);
        for (int i = 0; i < 40; i++) {
            if (GameState.getGroup(i) == -2) {
                MonopolyCanvas.fillRectOrScreen(slots[i], 0, 12706552);
            } else if (GameState.getGroup(i) == -3) {
                MonopolyCanvas.fillRectOrScreen(slots[i], 0, 15788017);
            } else if (GameState.isMortgaged(i) == false) {
                MonopolyCanvas.fillRectOrScreen(slots[i], 0, 14348512);
            } else {
                MonopolyCanvas.fillRectOrScreen(slots[i], 0, 10526880);
            }
            if (GameState.getGroup(i) > 0 && GameState.getGroup(i) < 9) {
                // Each band sits on the tile edge that faces the inside of the board: the top of
                // bottom-row tiles, the right of left-column tiles, the bottom of top-row tiles
                // and the left of right-column tiles.
                if (i > 0 && i < 10)
                    body.set(slots[i].x, slots[i].y, slots[i].width, highlightW);
                else if (i > 10 && i < 20)
                    body.set(slots[i].x + highlightOffset, slots[i].y, highlightW, slots[i].height);
                else if (i > 20 && i < 30)
                    body.set(slots[i].x, slots[i].y + highlightOffset, slots[i].width, highlightW);
                else if (i > 30 && i < 40)
                    body.set(slots[i].x, slots[i].y, highlightW, slots[i].height);
                MonopolyCanvas.fillRectOrScreen(body, 0, GameState.colors[GameState.getGroup(i)]);
                // At getMaxLevel the band shrinks to its middle half along its length and gets a
                // single fill. Otherwise each house takes one of (getMaxLevel - 1) parts; with
                // getMaxLevel 5, two houses fill half the band, with a divider line after each
                // house.
                if (GameState.getHouseCount(i) == GameState.getMaxLevel()) {
                    if (i < 10 || (i > 20 && i < 30)) { // bottom and top rows
                        body.x += (body.width >> 2);
                        body.width = body.width >> 1;
                    } else {
                        body.y += (body.height >> 2);
                        body.height = body.height >> 1;
                    }
                    MonopolyCanvas.fillRectOrScreen(body, addColors(16318464, 0), 16318464);
                } else if (GameState.getHouseCount(i) > 0) {
                    body.copyInset(body, 1, 1);
                    // This branch handles the columns, tiles 10 to 20 and 30 to 39, so houses
                    // stack along the height. The shading line sits on the edge away from the
                    // outer side of the column.
                    if (i >= 10 && (i <= 20 || i >= 30)) {
                        body.height = ((body.height * GameState.getHouseCount(i)) / (GameState.getMaxLevel() - 1));
                        body.width--;
                        if (i < 20)
                            body.x++;
                        MonopolyCanvas.fillRectColor(body, 3800601);
                        if (i < 20)
                            MonopolyCanvas.drawLineAt(body.x + body.width - 1, body.y, body.x + body.width - 1, body.y + body.height - 1, addColors(3800601, 8421504));
                        else
                            MonopolyCanvas.drawLineAt(body.x, body.y, body.x, body.y + body.height - 1, addColors(3800601, 8421504));
                        for (int j = 0; j < GameState.getHouseCount(i); j++) {
                            MonopolyCanvas.drawLineAt(body.x, body.y + ((body.height * (j + 1)) / GameState.getHouseCount(i)), body.x + body.width - 1, body.y + ((body.height * (j + 1)) / GameState.getHouseCount(i)), addColors(3800601, 0));
                        }
                    } else {
                        // Rows: houses run along the width, with the shading line along the bottom
                        // for the top row and along the top for the bottom row.
                        body.width = ((body.width * GameState.getHouseCount(i)) / (GameState.getMaxLevel() - 1));
                        body.height--;
                        if (i > 10)
                            body.y++;
                        MonopolyCanvas.fillRectColor(body, 3800601);
                        if (i > 10)
                            MonopolyCanvas.drawLineAt(body.x, body.y + body.height - 1, body.x + body.width - 1, body.y + body.height - 1, addColors(3800601, 8421504));
                        else
                            MonopolyCanvas.drawLineAt(body.x, body.y, body.x + body.width - 1, body.y, addColors(3800601, 8421504));
                        for (int j = 0; j < GameState.getHouseCount(i); j++) {
                            MonopolyCanvas.drawLineAt(body.x + ((body.width * (j + 1)) / GameState.getHouseCount(i)), body.y, body.x + ((body.width * (j + 1)) / GameState.getHouseCount(i)), body.y + body.height - 1, addColors(3800601, 0));
                        }
                    }

                }
                // Only large enough tiles get three thin lines parallel to the band: two just past
                // it and one near the far edge. They use the colour held in titleHeight, which
                // depends on ownership.
                if (highlightOffset >= 15) {
                    titleHeight = GameState.isMortgaged(i) ? 8553090 : 11842740;
                    if (i > 0 && i < 10) {
                        MonopolyCanvas.drawLineAt(slots[i].x + 3, slots[i].y + highlightW + 1, slots[i].x + slots[i].width - 4, slots[i].y + highlightW + 1, titleHeight);
                        MonopolyCanvas.drawLineAt(slots[i].x + 4, slots[i].y + highlightW + 3, slots[i].x + slots[i].width - 5, slots[i].y + highlightW + 3, titleHeight);
                        MonopolyCanvas.drawLineAt(slots[i].x + 3, slots[i].y + slots[i].height - 3, slots[i].x + slots[i].width - 4, slots[i].y + slots[i].height - 3, titleHeight);
                    } else if (i > 10 && i < 20) {
                        MonopolyCanvas.drawLineAt(slots[i].x + slots[i].width - highlightW - 2, slots[i].y + 3, slots[i].x + slots[i].width - highlightW - 2, slots[i].y + slots[i].height - 4, titleHeight);
                        MonopolyCanvas.drawLineAt(slots[i].x + slots[i].width - highlightW - 4, slots[i].y + 4, slots[i].x + slots[i].width - highlightW - 4, slots[i].y + slots[i].height - 5, titleHeight);
                        MonopolyCanvas.drawLineAt(slots[i].x + 2, slots[i].y + 3, slots[i].x + 2, slots[i].y + slots[i].height - 4, titleHeight);
                    } else if (i > 20 && i < 30) {
                        MonopolyCanvas.drawLineAt(slots[i].x + 3, slots[i].y + slots[i].height - highlightW - 2, slots[i].x + slots[i].width - 4, slots[i].y + slots[i].height - highlightW - 2, titleHeight);
                        MonopolyCanvas.drawLineAt(slots[i].x + 4, slots[i].y + slots[i].height - highlightW - 4, slots[i].x + slots[i].width - 5, slots[i].y + slots[i].height - highlightW - 4, titleHeight);
                        MonopolyCanvas.drawLineAt(slots[i].x + 3, slots[i].y + 2, slots[i].x + slots[i].width - 4, slots[i].y + 2, titleHeight);
                    } else if (i > 30 && i < 40) {
                        MonopolyCanvas.drawLineAt(slots[i].x + highlightW + 1, slots[i].y + 3, slots[i].x + highlightW + 1, slots[i].y + slots[i].height - 4, titleHeight);
                        MonopolyCanvas.drawLineAt(slots[i].x + highlightW + 3, slots[i].y + 4, slots[i].x + highlightW + 3, slots[i].y + slots[i].height - 5, titleHeight);
                        MonopolyCanvas.drawLineAt(slots[i].x + slots[i].width - 3, slots[i].y + 3, slots[i].x + slots[i].width - 3, slots[i].y + slots[i].height - 4, titleHeight);
                    }
                }
            }
            // Tiles outside types 1 to 8 show the blockSprite sequence that matches their index
            // instead of a band. A frame that fits is centred, except on tile 10, where it sits at
            // the right edge 1 pixel in. A frame that is too large is centred under a clip pushed
            // to the tile and popped straight after, so it is cropped instead of spilling onto
            // neighbours.
            if (GameState.getGroup(i) < 1 || GameState.getGroup(i) > 8) {
                blockSprite.setSequence(i);
                if (blockSprite.getClipX() <= slots[i].width && blockSprite.getClipY() <= slots[i].height)
                    if (i == 10)
                        blockSprite.draw(slots[i].x + (slots[i].width - blockSprite.getClipX()) - 1, slots[i].y + 1);
                    else
                        blockSprite.draw(slots[i].x + ((slots[i].width - blockSprite.getClipX()) >> 1), slots[i].y + ((slots[i].height - blockSprite.getClipY()) >> 1));
                else {
                    MonopolyCanvas.pushClip();
                    MonopolyCanvas.intersectClip(slots[i]);
                    blockSprite.draw(slots[i].x + ((slots[i].width - blockSprite.getClipX()) >> 1), slots[i].y + ((slots[i].height - blockSprite.getClipY()) >> 1));
                    MonopolyCanvas.popClip();
                }
            }
            // In mode 24, tiles with a negative getGroup that activeId does not own get a border
            // from drawBorder.
            if (mode == 24 && GameState.getOwner(i) != activeId && GameState.getGroup(i) < 0)
                drawBorder(slots[i]);
        }
        MonopolyCanvas.setOrigin(0, 0);
        MonopolyCanvas.endSubDraw();
    }

    // helpers
    private PackedText formatScore(int value, boolean omitCents) {
        // Formats value as a leading group of significant digits plus a suffix text chosen by
        // magnitude. It then merges digit text 407, the number string and the suffix through
        // format text 424, using the shared fonts array as the argument list. Zero skips all of
        // this and returns text 407 filled with 0.
        PackedText digitGlyphs = MonopolyCanvas.loadTextWith(407, digitFonts[0]);
        boolean isNegative = false;
        String work = "";
        PackedText separator3 = MonopolyCanvas.loadTextWith(410, digitFonts[3]);
        char separator = separator3.toString().charAt(0);
        PackedText separator4 = MonopolyCanvas.loadTextWith(411, digitFonts[3]);
        char separator2 = separator4.toString().charAt(0);
        // divisorGroups falls from 10^9 in factors of 1000 until value reaches it, and groupIndex
        // counts the falls. For values of 10000 and up, groupIndex picks suffix text 414 +
        // groupIndex. Example: 1234567 stops at 10^6 with groupIndex 1.
        int divisorGroups = 1000000000;
        int groupIndex = 0;
        if (value == 0) {
            return digitGlyphs.fromInt(value);
        } else {
            if (value < 0) {
                isNegative = true;
                value *= -1;
            }
            int qq;
            while (divisorGroups > 1 && (qq = value / divisorGroups) <= 0) {
                divisorGroups /= 1000;
                groupIndex++;
            }
            PackedText unitsGlyphs;
            if (value < 10000) {
                unitsGlyphs = blankLabel;
            } else {
                unitsGlyphs = MonopolyCanvas.loadTextWith(414 + groupIndex, digitFonts[1]);
            }
            divisorGroups *= 1000;
            int k = 0;
            if (isNegative) {
                work = new StringBuffer().append(work).append("-").toString();
                k++;
            }
            int segment;
            // Multiplying back by 1000 and then dividing by 10 finds the highest power of ten in
            // value. segment ends as the digit count of the leading group, and a separator is
            // written once that many digits are out. Example: 1234567 ends with a divisor of 10^6
            // and a segment of 1.
            for (segment = 4; value / divisorGroups == 0 && divisorGroups > 0;) {
                divisorGroups /= 10;
                segment--;
            }
            // Values of 10000 and up print 3 digits and smaller values print 4, with k capping the
            // string at 8 characters including any minus sign and separator. Once divisorGroups
            // reaches 0, the remaining places print as 0. Example: 1234567 yields 1, separator, 2,
            // 3, and 2500 yields 2, separator2, 5, 0, 0.
            int groupRemaining = value < 10000 ? 4 : 3;
            int v = value;
            do {
                if (divisorGroups != 0) {
                    qq = v / divisorGroups;
                    v %= divisorGroups;
                } else {
                    qq = 0;
                }
                work = new StringBuffer().append(work).append(qq).toString();
                divisorGroups /= 10;
                k++;
                segment--;
                groupRemaining--;
                if (segment == 0) {
                    if (value >= 10000) {
                        work = new StringBuffer().append(work).append(separator).toString();
                    } else {
                        work = new StringBuffer().append(work).append(separator2).toString();
                    }
                    k++;
                }
            } while (groupRemaining > 0 && k < 8);
            // Trailing zeros, and then a separator left at the end, are always cut for values
            // below 1000, and for values of 10000 and up when omitCents is set; values from 1000
            // to 9999 keep every digit. Example: 999 builds 999, separator2, 0 and trims to 999,
            // and 1000000 builds 1, separator, 0, 0 and trims to 1.
            if ((omitCents || value < 1000) && (value < 1000 || value >= 10000)) {
                while (k > 0) {
                    if (work.charAt(k - 1) != '0') {
                        break;
                    }
                    k--;
                }
                if (work.charAt(k - 1) == separator || work.charAt(k - 1) == separator2)
                    k--;
                work = work.substring(0, k);
            }
            PackedText formatGlyphs = MonopolyCanvas.loadTextWith(424, digitFonts[2]);
            fonts[0] = digitGlyphs;
            fonts[1] = new PackedText(work);
            fonts[2] = unitsGlyphs;
            return formatGlyphs.format(fonts);
        }

    }

    // overload taking an extra argument that is ignored
    private PackedText scoreText(int value, int flag) { return formatScore(value, true); }

    /**
     * Rebuilds drawList for the current player. Entry 260 comes first and is selected, and when
     * GameState.isBuyPending() only its three entries follow. A player who may end the turn and is
     * not in jail or need not leave it gets the pair 63/64 with the later entry selected when in
     * debt, or else the single entry 66. Entries 69 and 70 always close the list before layout.
     */
    private void buildOptionsMenu() {
        drawList.reset();
        drawList.addPlainItemById(260);
        drawList.select(0);
        if (GameState.isBuyPending()) {
            drawList.addItemById(84, 19, 1);
            drawList.addItemById(85, 21, 1);
            drawList.addItemById(74, 8, 1);
        } else if (GameState.current().canEndTurn && (!GameState.current().isInJail() || !GameState.current().mustLeaveJail())) {
            if (GameState.current().isInDebt()) {
                drawList.addItemById(63, 1, 1);
                drawList.addItemById(64, 27, 1);
                drawList.select(1);
            } else {
                drawList.addItemById(66, 1, 1);
            }
        } else {
            // In this branch the player either may not end the turn, or must leave jail. The pair
            // 63/64 appears when in debt, or for a player who must leave jail, may end the turn,
            // has no jail card and less than 50 cash; any other such player gets nothing here,
            // and a player who may neither end the turn nor is in debt gets 65.
            if (GameState.current().isInJail() && GameState.current().mustLeaveJail() && GameState.current().canEndTurn || GameState.current().isInDebt()) {
                if (GameState.current().isInDebt() || GameState.current().isInJail() && GameState.current().mustLeaveJail() && GameState.current().canEndTurn && !GameState.current().hasJailCard() && GameState.current().money < 50) {
                    drawList.addItemById(63, 1, 1);
                    drawList.addItemById(64, 27, 1);
                    drawList.select(1);
                }
            } else {
                drawList.addItemById(65, 0, 1);
            }
            if (GameState.current().isInJail() && GameState.current().hasJailCard()) {
                drawList.addItemById(68, 3, 1);
            }
            if (GameState.current().isInJail()) {
                drawList.addItemById(67, 2, 1);
            }
        }
        drawList.addItemById(69, 4, 1);
        drawList.addItemById(70, 5, 1);
        drawList.setBgColor(7153005, 5160309);
        drawList.layout();
    }

    /**
     * Appends the entries for tile n to drawList without resetting or laying it out. The border
     * colour comes from GameState.colors for types 1 to 8, is a fixed colour for other positive
     * types, and is left unchanged otherwise. With showMortgageDetail each price table narrows to
     * the row that applies and the list ends with the owner's colour entry. Otherwise it ends with
     * the build cost, rent lines for coloured tiles and the mortgage value. label is reused as
     * scratch for every line.
     */
    private void buildTileMenu(int n, boolean showMortgageDetail) {
        // Title
        drawList.addItemById(282 + n, -1, 64);
        // Color stripe style
        if (GameState.getGroup(n) >= 1 && GameState.getGroup(n) <= 8) drawList.borderColor = GameState.colors[GameState.getGroup(n)];
        else if (GameState.getGroup(n) > 0) drawList.borderColor = 16777215;
        // Type 10 lists the base price and three more price levels. In the detailed view a level
        // shows only when d equals both bestLevel(n) and getRentAt(n, d + 1).
        if (GameState.getGroup(n) == 10) {
            drawList.addItemById(425, -1, 32);
            label = MonopolyCanvas.loadText(389);
            label = label.concat(MonopolyCanvas.loadTextWith(267, digitFonts[0]));
            label = label.concat(formatScore(GameState.getRentAt(n, 0), true));
            drawList.insertItem(label, -1, 288);
            for (int d = 0; d < 3; d++) {
                if (!showMortgageDetail || d == GameState.bestLevel(n) && d == GameState.getRentAt(n, d + 1)) {
                    label = MonopolyCanvas.loadText(394 + d);
                    label = label.concat(MonopolyCanvas.loadTextWith(267, digitFonts[0]));
                    label = label.concat(formatScore(GameState.getRentAt(n, d + 1), true));
                    drawList.insertItem(label, -1, 288);
                }
            }
        } else if (GameState.getGroup(n) == 11) {
            // Type 11 shows both entries in the full view and only the one that ownsWholeGroup(11)
            // selects in the detailed view.
            if (!showMortgageDetail || !GameState.ownsWholeGroup(11)) {
                drawList.addItemById(403, -1, 32);
            }
            if (!showMortgageDetail || GameState.ownsWholeGroup(11)) {
                drawList.addItemById(404, -1, 32);
            }
        } else {
            // header with purchase price
            label = MonopolyCanvas.concatText(MonopolyCanvas.loadText(389), formatScore(GameState.getRentAt(n, 0), true));
            drawList.insertItem(label, -1, 32);
            // Rows 0 to 3 show getRentAt levels 1 to 4. In the detailed view only the row for
            // getHouseCount(n) - 1 remains, so a tile with no houses shows none, and the level-5 line
            // shows only at getMaxLevel.
            for (int d = 0; d < 4; d++) {
                if (!showMortgageDetail || d == GameState.getHouseCount(n) - 1) {
                    label = MonopolyCanvas.loadText(390 + d);
                    label = label.concat(MonopolyCanvas.loadText(267));
                    label = label.concat(formatScore(GameState.getRentAt(n, d + 1), true));
                    drawList.insertItem(label, -1, 288);
                }
            }
            if (!showMortgageDetail || GameState.getMaxLevel() == GameState.getHouseCount(n)) {
                label = MonopolyCanvas.concatText(MonopolyCanvas.loadText(397), formatScore(GameState.getRentAt(n, 5), true));
                drawList.insertItem(label, -1, 32);
            }
        }
        if (showMortgageDetail) {
            drawList.addItemById(405, -1, 32);
            drawList.addItemById(250 + GameState.getPiece(GameState.getOwner(n)).spriteBase, -1, 128);
        } else {
            label = MonopolyCanvas.concatText(MonopolyCanvas.loadText(398), formatScore(GameState.getPrice(n), true));
            drawList.insertItem(label, -1, 32);
            if (GameState.getGroup(n) >= 1 && GameState.getGroup(n) <= 8) {
                label = MonopolyCanvas.concatText(MonopolyCanvas.loadText(399), formatScore(GameState.getHouseCost(n), true));
                drawList.insertItem(label, -1, 32);
                label = MonopolyCanvas.concatText(MonopolyCanvas.loadText(400), formatScore(GameState.getHouseCost(n), true));
                label = MonopolyCanvas.concatText(label, MonopolyCanvas.loadText(401));
                drawList.insertItem(label, -1, 32);
            }
            label = MonopolyCanvas.concatText(MonopolyCanvas.loadText(402), formatScore(GameState.mortgageValue(n), true));
            drawList.insertItem(label, -1, 128);
        }
    }
    /**
     * Builds a fixed list of four entries; only the third, 262 + mode, varies, and this parameter
     * hides the mode field.
     */
    private void buildConfirmMenu(int mode) {
        drawList.reset();
        drawList.addItemById(166, -1, 2);
        drawList.addPlainItemById(167);
        drawList.addPlainItemById(262 + mode);
        drawList.addPlainItemById(8);
        drawList.layout();
    }

    /**
     * Moves countdown one step in direction n: 0 up, 1 down, 2 left, 3 right. pointerRect covers
     * the screen area beyond the current tile in that direction. The new position is the tile
     * whose rectangle touches that area and whose centre is nearest by squared distance.
     */
    private void moveCursor(int n) {
        int h = countdown % 40;
        // adjust starting rectangle by travel direction
        int originX;
        switch (n) {
            case 0:
                pointerRect.set(0, 0, screenWidth, slots[h].y);
                break;
            case 1:
                pointerRect.set(0, slots[h].y + slots[h].height, screenWidth, screenHeight - slots[h].y - slots[h].height);
                break;
            case 2:
                pointerRect.set(0, slots[h].y, slots[h].x, slots[h].height);
                break;
            case 3:
                pointerRect.set(slots[h].x + slots[h].width, slots[h].y, screenWidth - slots[h].x - slots[h].width, slots[h].height);
                break;
        }

        // Current selection center; positions 40..79 lie in the right half of the screen
        int x = slots[h].x + (slots[h].width >> 1);
        int y = slots[h].y + (slots[h].height >> 1);
        // On the right-hand board the search area is widened or shifted, so a move left can reach
        // the left board and a move right stays right of the tile; moves up and down need no
        // change.
        if (countdown >= 40) {
            originX = screenWidth >> 1;
            x += originX;
            switch (n) {
                case 0:
                case 1: pointerRect.x += 0; break;
                case 2: pointerRect.width += originX; break;
                default: pointerRect.x += originX; pointerRect.width -= originX; break;
            }
        }
        // clamp minimum sizes
        pointerRect.width = Math.max(pointerRect.width, 1);
        pointerRect.height = Math.max(pointerRect.height, 1);
        // q starts at the screen area, so a candidate's squared distance must be below it. Ties
        // keep the lower j because the test is strict, and if no tile qualifies, countdown stays
        // the same.
        int q = screenWidth * screenHeight;
        int h2 = countdown;
        for (int j = 0; j < 80; j++) {
            // The current position is always skipped; activeSide 0 also skips 40 and 50, and
            // activeSide 1 skips 0 and 10.
            if (j != countdown && (activeSide != 0 || j != 40 && j != 50) && (activeSide != 1 || j != 0 && j != 10)) {
                body.copyFrom(slots[j % 40]);
                body.width = Math.max(body.width, 1);
                body.height = Math.max(body.height, 1);
                if (j >= 40)
                    body.x += (screenWidth >> 1);
                if (pointerRect.overlaps(body)) {
                    int tx = slots[(j) % 40].x + (slots[(j) % 40].width >> 1);
                    if (j >= 40)
                        tx += (screenWidth >> 1);
                    int ty = slots[j % 40].y + (slots[j % 40].height >> 1);
                    int t;
                    if ((t = (tx - x) * (tx - x) + (ty - y) * (ty - y)) < q) {
                        q = t;
                        h2 = j;
                    }
                }
            }
        }
        // While dropReady is set, position 10 is refused and the cursor stays where it was.
        if (dropReady && h2 == 10)
            h2 = countdown;
        countdown = h2;
    }

}
