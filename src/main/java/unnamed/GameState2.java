/*
 * Draws a board-game screen and its overlays through static MonopolyCanvas calls, reading board and
 * player data from GameState. drawBoard paints a framed image of the board, then an icon beside each of
 * the 40 edge slots, pulsing highlight frames, and finally the player tokens through
 * drawPlayerSlot. drawMenuColumns lays out one three-part gauge bar per player along the top
 * through drawMenuEntry, which also records each bar's centre in columnCenters. Soft-key labels
 * are stored by setSoftKeys, drawn by drawSoftKeys and queried by the is…Held checks. The colour
 * blending and easing helpers feed all of these, and pointerRect and iconRect are shared scratch
 * rectangles that the drawing helpers overwrite.
 */
package unnamed;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameState2
{
	private int selectedIndex = -1;
	/**
	 * Text id of one soft key, drawn at the right edge by drawSoftKeys; -1 hides it.
	 */
	private int rightSoftKey;
    /**
     * Holds rightSoftKey while the sub view is open.
     */
	private int savedRightSoftKey;
	/**
	 * Text id of the other soft key, drawn at the left edge; -1 hides it.
	 */
	private int leftSoftKey;
    /**
     * Holds leftSoftKey while the sub view is open.
     */
	private int savedLeftSoftKey;
	/**
	 * Forty board-edge slots: indexes 0-9, 10-19, 20-29 and 30-39 each get their icon on a
	 * different side in drawBoard.
	 */
	public Rect[] slots = new Rect[40];
    /**
     * Scratch rectangles that each drawing call overwrites with set.
     */
	public Rect background = new Rect();

	/**
	 * Scratch rectangle: paintSetup steps it down the screen box by box, and paintCard sets it to
	 * the card bounds.
	 */
	public Rect body = new Rect();
	public Rect iconRect = new Rect();
	/**
	 * Scratch rectangle that drawGradientFrame, drawFadeFrame and drawMenuEntry overwrite on each
	 * call.
	 */
	public Rect pointerRect = new Rect();

	/**
	 * Created only once in loadEffects, at screen width by boardSize height.
	 */
	public Image backBuffer;
	public int animTimer = 0, animInterval = 0;
	private int listFontStyle;
	private PackedText cardText;
	private Rect listBox = new Rect();
	private PackedText listText;
    // line-break table for the wrapped list text
	private short[] lineBreaks = new short[3 * 64 + 8];
	private AnimatedSprite upArrow;
	private AnimatedSprite downArrow;

    // scrolling state
	private int firstLine, visibleLines;

    // when true the list scrolls one line per step instead of one page
	private boolean scrollByLine;

	// Main game canvas
	private MonopolyCanvas gfx;

	// Global game state
	private GameState gameState;

    /**
     * Current screen id; both update and render branch on it, and changeState is the call that
     * moves it on.
     */
	public int mode;
	// Mode before the last changeState, and the mode saved while the sub view is open
	private int previousMode, savedMode;
	/**
	 * True while the sub view is open; it stops a repeated enterSubView from overwriting the saved
	 * mode and selections.
	 */
	public boolean subViewOpen;
        /**
         * While set together with subViewOpen, all keys go to bottomMenu, and the next dispatchAction
         * call is read as a dialog choice.
         */
	private boolean dialogOpen;
    /**
     * Milliseconds since the previous update call, rebuilt at the start of every update; in mode
     * 39 with fastForward set, it is tripled for the rest of that frame.
     */
	private int elapsed;
    /**
     * The absolute time passed to the previous update, which is needed to work out the next
     * delta.
     */
	private int lastUpdateTime;
    /**
     * Phase counter of the mode 1 sequence, stepped 0, 1, 2 by update; render picks the fill
     * colour and whether the title logo slides in from its value.
     */
	private int splashStep;
	/**
	 * While this is set, handleOutcome returns at once, so the draw list it built is not rebuilt
	 * every frame.
	 */
	public boolean actionDone, awaitingChoice;
    /**
     * Shared menu that every handler clears, fills and opens; the second addItemById argument is the
     * id that runAuctionStep later compares with getSelectedValue().
     */
	public MenuView drawList, bottomMenu;
	public BoardRenderer animator;

    /**
     * Phase within a mode; in mode 39 it selects which timeline render draws and which sound
     * thresholds update checks.
     */
	public int subState;
    /**
     * Countdown in milliseconds in most modes, but modes 22 and 43 count it upwards instead.
     */
	public int timer;
	/**
	 * Runs 0..750; drawBoard folds it into a triangle peaking at 375 to pulse highlights and bob
	 * the active icon.
	 */
	public int animTime;

    /**
     * Shared animation data. [0] and [1] are the start and end spaces of a piece move, [2] marks
     * that passing the start was already handled, and two 8-entry blocks at 0 and 8 describe the
     * two sprites of mode 39 subState 1: face, start, middle and rest positions, and hop height.
     */
	public int[] animData = new int[4 * 4];
	/**
	 * Mode to enter once the mode-39 interlude or loading mode 41 finishes.
	 */
	private int nextMode;
	/**
	 * One shown cash amount per player, eased toward the real cash; its size limits
	 * updateDisplayedValues to four players.
	 */
	private int[] displayedValues = new int[4];
	/**
	 * Horizontal centre of each player's bar, written by drawMenuEntry when trackCenters is set
	 * and style is 0-3.
	 */
	public int[] columnCenters = new int[4];

        /**
         * Animation state anchored to slots[0]: anchorWidth is the corner width when an animation
         * begins, animOffset is the offset it starts from, animSteps is the number of steps left
         * and animTotal is the length it started with.
         */
	private int anchorWidth;
    /**
     * anchorWidth eases to animOffset over animSteps ms, and animTotal holds the ms still left;
     * update writes the result into slots[0].
     */
	private int animOffset;
	private int animSteps;
	private int animTotal;
    /**
     * Key-repeat countdown for the lane counted by leftHeld; rightRepeatTimer plays the same role for
     * rightHeld.
     */
	public int leftRepeatTimer, rightRepeatTimer, leftHeld;
        /**
         * Number of key 5 presses not yet released; its first press sets rightRepeatTimer to 1000.
         */
	public int rightHeld;

        /**
         * The two parties of the mode 23 exchange; tradeParties[1] is the one tested for being human.
         */
	public int[] tradeParties = new int[2];
	/**
	 * Encodes a side and a cell as side * 40 + cell, so 0..39 addresses side 0 and 40..79
	 * addresses side 1; paintAll subtracts p * 40 to test it against a cell index, and negative
	 * values highlight nothing.
	 */
	public int highlightCell;
        /**
         * Step of the mode 23 exchange: 3 starts a new round, 6 waits for an answer, 4 and then 5
         * close the exchange.
         */
	public int exchangeStep;
    /**
     * Selects which two positions moveCursor skips: 40 and 50 when this is 0, and 0 and 10 when it
     * is 1.
     */
	public int tradeSide;
    /**
     * True once the offer has changed since the last clear; it decides which confirm dialog opens
     * and whether cancel clears the trade.
     */
	public boolean offerChanged;
	public boolean dropReady;
    /**
     * Set when a computer player opens the exchange; stepping back to stage 0 then jumps straight
     * to stage 4, as with two active players.
     */
	public boolean computerTrade;
	/**
	 * Board space under the cursor in mode 24; it is reset when outside 0 to 39 or not owned by
	 * the current player.
	 */
	public int boardPos, viewedPlayer;
	/**
	 * Player whose turn it is to bid; -1 when no auction is running, which sets it on entering a
	 * game. While it is set, the property screen shows this player's lots.
	 */
	public int bidder;
    /**
     * Auction states 5 and 6 act only while this is true and clear it; state 4 resets it before
     * opening the bid menu.
     */
	public boolean bidChosen;
    /**
     * Auction state, 0 to 8, stepped by runAuctionStep.
     */
	public int auctionState;
	/**
	 * Human player last shown the bid prompt; an auction starts it at the nearest human found by
	 * stepping backwards from the current one, or -1 when there is none.
	 */
	public int promptedPlayer;
    /**
     * Last player to bid, or -1 for none; the auction ends when the turn comes back round to this
     * player.
     */
	public int lastBidder;
    /**
     * Pages 0 and 1 are menus, 2 is the start-order dice roll and 3 a follow-on step. Any higher
     * value leaves through changeState(9), and a negative value leaves through changeState(2).
     */
	public int setupPage;
	/**
	 * Sixteen rows of five values; paintCellList skips rows whose column 0 is -1.
	 */
	public int[][] menuTable = new int[4 * 4][5];
    /**
     * Cursor row in menuTable; -1 means the table has no rows yet.
     */
	public int tableRow;
	private AnimatedSprite deckSprite, cardPicture;
	private Image titleLogo, bannerImage;
	public AnimatedSprite blockSprite;
	private AnimatedSprite defaultUpArrow, defaultDownArrow, pageUpArrow, pageDownArrow;
	public AnimatedSprite diceSprite, layout;
	public AnimatedSprite gaugeSprite;
	public PackedText label, priceLabel, headerText, hintLabel;
        /**
         * Argument array for PackedText.format, refilled before each formatted message.
         */
	public PackedText[] formatArgs = new PackedText[3];
	private Rect boundsRect = new Rect();
    /**
     * Left edge of the scrolling hint text; hintDriftTime keeps the leftover milliseconds so the text
     * moves one pixel per 50 ms whatever the frame rate.
     */
	public int hintY, hintX, hintDriftTime, cellHeight, boardMargin, screenWidth, screenHeight;
	/**
	 * Used as the width of each half panel: side p spans x from halfWidth * p to halfWidth * (p +
	 * 1), and the centre widgets are placed around halfWidth.
	 */
	public int halfWidth, centerY;
	/**
	 * boardSize is the board side, boardX and boardY its left and top, and boardCorner is
	 * boardSize*22/160; all are set in stage 4.
	 */
	private int boardX, boardY, boardSize, boardCorner;
	/**
	 * The human player this device acts for; -1 when no human remains in the game.
	 */
	private int localPlayer;
        /**
         * Set in mode 39 by key 14 or 1, and cleared in handleKeyRelease.
         */
	private boolean fastForward;

    /**
     * Step counter for the loading modes 50 and 40; render also passes it to the loading bar.
     */
	private int loadStep;
	/**
	 * Shared text buffers; index 0 is the target that MonopolyCanvas.loadTextWith fills before the text
	 * is measured and drawn.
	 */
	public static PackedText[] textBuffers = new PackedText[5];
	public PackedText blankLabel;
   /**
    * Picker sub-state (0 to 4, see paintPicker); index of the selected slot in `gameIndexes`, kept in
    * 0..gameCount-1 by the wrap-around in keys 4 and 5; focused button, 0 or 1, or -1 for none.
    */
	public int pickerState, pickerGame, pickerFocus;
    /**
     * Codes accepted in MG_PRODUCTS; gameIndexes stores positions into this array.
     */
	private static final String[] gameNames = {"SBBLOX", "TETRIS", "TSIMS2"};

    /**
     * From MG_Impl: 0 off, 1 static, 2 wap, 3 wapstatic; forced to 0 when MG_PRODUCTS lists no
     * known code.
     */
	public int pickerMode;
    /**
     * Number of entries filled in gameIndexes, at most 3.
     */
	private int gameCount;
   /**
    * Maps a slot to an index into `gameNames`; the same index also offsets the text ids 12, 18, 21
    * and 25.
    */
	private int[] gameIndexes;
	private boolean exitPending;
	/**
	 * Chooses pickerFocus 1 instead of 0 when help opens.
	 */
	public boolean inputLocked;
	public boolean buyMode;
	/**
	 * Averages two RGB colours channel by channel, dropping any alpha byte; for example 0 and
	 * 0xFFEA00 give 0x7F7500.
	 */
	private static int addColors(final int color1, final int color2)
	{
		return (((color1 & 0xFF0000) + (color2 & 0xFF0000)) >> 17) << 16 | (((color1 & 0xFF00) + (color2 & 0xFF00)) >> 9) << 8 | ((color1 & 0xFF) + (color2 & 0xFF)) >> 1;
	}
	/**
	 * Linear blend per channel, weighting startColor by total-pos and endColor by pos; total must
	 * be non-zero, and pos 187 of 375 gives roughly the midpoint.
	 */
	private static int lerpColor(final int startColor, final int endColor, final int pos, final int total)
	{
		final int startWeight = total - pos;
		return (((startColor >> 16 & 0xFF) * startWeight + (endColor >> 16 & 0xFF) * pos) / total) << 16 | (((startColor >> 8 & 0xFF) * startWeight + (endColor >> 8 & 0xFF) * pos) / total) << 8 | (((startColor & 0xFF) * startWeight + (endColor & 0xFF) * pos) / total);
	}
	/**
	 * Hatches the rectangle with 45-degree lines of colour 0 two pixels apart, first from the top
	 * edge and then from the left edge, each clipped to the shorter remaining width or height.
	 */
	private static void drawBorder(final Rect border)
	{
		for (int i = border.x; i < border.x + border.width - 1; i += 2)
		{
			MonopolyCanvas.drawLineAt(i, border.y, i + (border.x + border.width - 1 - i > border.height - 1? border.height -1 : border.x + border.width - 1 - i), border.y + (border.x + border.width - 1 - i > border.height - 1? border.height -1 : border.x + border.width - 1 - i), 0);
		}
		for (int i = border.y + 2; i < border.y + border.height - 1; i += 2)
		{
			MonopolyCanvas.drawLineAt(border.x, i, border.x + (border.y + border.height - 1 - i > border.width - 1? border.width -1 : border.y + border.height - 1 - i), i + (border.y + border.height - 1 - i > border.width - 1? border.width -1 : border.y + border.height - 1 - i), 0);
		}
	}
	/**
	 * Draws size rings growing outward whose blend position rises then falls; with size 4 the
	 * rings take positions 2, 4, 2, 0, so the second ring is color2 and the outermost is color1.
	 */
	private void drawGradientFrame(final Rect rect, final int size, final int color1, final int color2)
	{
		for (int i = 1; i <= size; i++)
		{
			pointerRect.copyInset(rect, -i, -i);
			int blendPos;
			if ((blendPos = size - i * 2) < 0)
			{
				blendPos += size;
			}
			else
			{
				blendPos = size - blendPos;
			}
			MonopolyCanvas.drawRectOutline(pointerRect, lerpColor(color1, color2, blendPos, size));
		}
	}
	/**
	 * Rings grow outward from rect, the innermost in color1 and the outermost in color2; size must
	 * be at least 2, since size-1 becomes the divisor.
	 */
	private void drawFadeFrame(final Rect rect, final int size, final int color1, final int color2)
	{
		for (int i = 1; i <= size; i++)
		{
			pointerRect.copyInset(rect, -i, -i);
			MonopolyCanvas.drawRectOutline(pointerRect, lerpColor(color1, color2, i - 1, size - 1));
		}
	}
	/**
	 * One-pixel pass draws an octagon, with the edges shortened by cornerSize and four diagonals
	 * cutting the corners; thicker boxes recurse once per pixel of thickness.
	 */
	private void drawBevelBox(final Rect rect, final int cornerSize, final int color, final int thickness)
	{
		if (thickness > 1)
		{
			// Arithmetic shift floors, so thickness 3 gives offsets -2, -1 and 0, and thickness 4
			// gives -2 through 1.
			int offset = -thickness >> 1;// start with the outer border growing outward
			for (int i = 0; i < thickness; i++)
			{
				iconRect.copyInset(rect, offset, offset);
				// The corner size is adjusted with each offset so the diagonals of neighbouring
				// rings stay parallel.
				drawBevelBox(iconRect, cornerSize - offset, color, 1);
				offset++;
			}
		}
		else
		{
			final int l1 = rect.x + cornerSize, x = rect.x, r = rect.x + rect.width - 1, r1 = rect.x + rect.width - cornerSize - 1, t = rect.y, b = rect.y + rect.height - 1, t1 = rect.y + cornerSize,
					b1 = rect.y + rect.height - cornerSize - 1;
			// draw octagonal rectangle path
			MonopolyCanvas.drawLineAt(l1, t, r1, t, color);
			MonopolyCanvas.drawLineAt(l1, b, r1, b, color);
			MonopolyCanvas.drawLineAt(x, t1, x, b1, color);
			MonopolyCanvas.drawLineAt(r, t1, r, b1, color);
			MonopolyCanvas.drawLineAt(x, t1, l1, t, color);
			MonopolyCanvas.drawLineAt(r1, t, r, t1, color);
			MonopolyCanvas.drawLineAt(x, b1, l1, b, color);
			MonopolyCanvas.drawLineAt(r1, b, r, b1, color);
		}
	}
	private void drawBorderFrame(final Rect rect, final int cornerSize, final int color)
	{
		drawBevelBox(rect, cornerSize, color, 1);
	}
	private static void drawShadowedText(final PackedText text, final int x, final int y)
	{
		// The shadow is drawn first so the main text at x, y lands on top of it.
		MonopolyCanvas.drawTextBlack(text, x + 1, y + 1);
		MonopolyCanvas.drawTextMain(text, x, y);
	}
	private static void clearMenu()
	{
		MonopolyCanvas.fillRectColor(null, 0x326840);
	}
	/**
	 * Maps pos in 0..total to a value from start to end; total must be positive.
	 */
	public final int easedPosition(final int start, final int end, int pos, final int total, final int flag)
	{
		final int endTime = total * 3 / 5, startTime = total - endTime;
		switch (flag)
		{
			case 1:
				// Ease-in; + binds tighter than <<, so the divisor is (total-pos+total/4)*4. With
				// total 100 and pos 50 this gives 100-25000/300 = 17.
				pos = total - total * (total - pos) * 5 / (total - pos + (total >> 2) << 2);
				break;
			case 2:
				// Ease-out: with total 100 and pos 50 this gives 25000/300 = 83; pos 0 maps to 0
				// and pos total to total.
				pos = total * pos * 5 / (pos + (total >> 2) << 2);
				break;
			// Overshoot: the first 3/5 of the time eases past end by a tenth of the distance, and
			// the rest eases back. With start 0, end 100 and total 750, it reaches 110 at pos 450
			// and then returns to 100.
			case 3:
				if (pos >= endTime)
				{
					return easedPosition(end + (end - start) / 10, end, pos - endTime, startTime, 2);
				}
				return easedPosition(start, end + (end - start) / 10, pos, endTime, 1);
			case 4:
				if (pos >= endTime)
				{
					return easedPosition(end + (end - start) / 10, end, pos - endTime, startTime, 1);
				}
				return easedPosition(start, end + (end - start) / 10, pos, endTime, 2);
		}
		return (start * (total - pos) + end * pos) / total;
	}
	private void playSoundEffect(final int sound)
	{
		// Only sounds 0 and 1 play, and only when flag 0 is set or mode is 3; any current sound is
		// stopped first.
		if (sound >= 0 && sound < 2 && (MonopolyCanvas.settingFlags[0] || mode == 3))
		{
			System.out.println("playing sound here");
			MonopolyCanvas.stopSound();
			MonopolyCanvas.playSound(sound);
		}
	}
	/**
	 * Flag 0 drives sound, and clearing it also stops anything playing; flag 3 drives vibration.
	 */
	private void applyAudioSettings()
	{
		MonopolyCanvas.saveSettings();
		MonopolyCanvas.setSoundEnabled(MonopolyCanvas.settingFlags[0]);
		if (!MonopolyCanvas.settingFlags[0])
		{
			MonopolyCanvas.stopSound();
		}
		MonopolyCanvas.setVibrationEnabled(MonopolyCanvas.settingFlags[3]);
	}
	private void drawScrollingText()
	{
		if (hintLabel == null)
		{
			return;
		}
		int x = hintX;
		// Tiles the label rightward from hintX until past the screen; do-while draws at least one
		// copy, and the label width must be positive for the loop to end.
		do
		{
			drawShadowedText(hintLabel, x, hintY);
		} while ((x += MonopolyCanvas.measureText(hintLabel)) < screenWidth);
	}
	private void drawBoard()
	{
		// Triangle wave of animTime scaled to 0..boardMargin; animTime 375 gives the full boardMargin.
		int bobOffset = animTime < 375 ? animTime : 750 - animTime;
		bobOffset = boardMargin * bobOffset * 2 / 750;
		if (backBuffer != null)
		{
			int frameThickness;
			if (animTotal > 0)
			{
				// While animTotal counts down, the frame thickness eases from anchorWidth to
				// animOffset; otherwise boardCorner is used.
				frameThickness = easedPosition(anchorWidth, animOffset, animSteps - animTotal, animSteps, 0);
			}
			else
			{
				frameThickness = boardCorner;
			}
			MonopolyCanvas.pushClip();
			// Draws the whole image four times, clipped to top, left, bottom and right strips of
			// width frameThickness, so only a frame appears and the middle is left untouched; the
			// strips overlap by one pixel.
			MonopolyCanvas.setClipArea(background.x, background.y, background.width, frameThickness + 1);
			MonopolyCanvas.drawImage(backBuffer, background.x, background.y);
			MonopolyCanvas.setClipArea(background.x, background.y + frameThickness - 1, frameThickness + 1, background.height - frameThickness * 2 + 2);
			MonopolyCanvas.drawImage(backBuffer, background.x, background.y);
			MonopolyCanvas.setClipArea(background.x, background.y + background.height - frameThickness - 1, background.width, frameThickness + 1);
			MonopolyCanvas.drawImage(backBuffer, background.x, background.y);
			MonopolyCanvas.setClipArea(background.x + background.width - frameThickness - 1, background.y + frameThickness - 1, frameThickness + 1, background.height - frameThickness * 2 + 2);
			MonopolyCanvas.drawImage(backBuffer, background.x, background.y);
			MonopolyCanvas.popClip();
		}
		for (int i = 0; i < 40; i++)
		{
			int bobs = 0;
			if (GameState.getOwner(i) >= 0)
			{
				if (mode == 24)
				{
					// In mode 24 only icons matching viewedPlayer bob outward by bobOffset.
					bobs = GameState.getOwner(i) == viewedPlayer? 1 : 0;
				}
				// Each icon owns four sequences, one per side, starting at 28.
				final int ownerSequence = GameState.getOwner(i) << 2;
				if (i < 10)
				{
					layout.setSequence(28 + ownerSequence);
					layout.draw(slots[i].x + (slots[i].width - layout.getBoundsWidth() >> 1), slots[i].y + slots[i].height + (bobs != 0 ? bobOffset : 0));
				}
				else if (i < 20)
				{
					layout.setSequence(31 + ownerSequence);
					layout.draw(slots[i].x - layout.getBoundsWidth() - (bobs != 0 ? bobOffset : 0), slots[i].y + (slots[i].height - layout.getBoundsHeight() >> 1));
				}
				else if (i < 30)
				{
					layout.setSequence(29 + ownerSequence);
					layout.draw(slots[i].x + (slots[i].width - layout.getBoundsWidth() >> 1), slots[i].y - layout.getBoundsHeight() - (bobs != 0 ? bobOffset : 0));
				}
				else
				{
					layout.setSequence(30 + ownerSequence);
					layout.draw(slots[i].x + slots[i].width + (bobs != 0 ? bobOffset : 0), slots[i].y + (slots[i].height - layout.getBoundsHeight() >> 1));
				}
			}
			// Pulsing yellow frames mark slots whose progress differs from their goal in modes 32
			// and 33, and finished slots in mode 34.
			if ((mode == 33 || mode == 32) && GameState.getHouseCount(i) != GameState.getHotelLevel(i) || mode == 34 && GameState.isSquareOffered(i))
			{
				drawFadeFrame(slots[i], 2, 0xFFEA00, lerpColor(0, 0xFFEA00, animTime < 375 ? animTime : 750 - animTime, 375));
			}
		}
		if (mode == 24 && boardPos >= 0 && boardPos < 40)
		{
			// The chosen slot gets a fixed half-bright outer ring (0x7F7500).
			drawFadeFrame(slots[boardPos], 2, 0xFFEA00, addColors(0, 0xFFEA00));
		}
		for (int i = 0; i < GameState.getPlayerCount(); i++)
		{
			final int p;
			// Starts after the current player, so the current player is drawn last and ends up on
			// top.
			if (!GameState.getPiece(p = (i + GameState.getCurrentPlayer() + 1) % GameState.getPlayerCount()).eliminated)
			{
				final int space = GameState.getPiece(p).spaceIndex;
				int spot = 0;
				for (int j = 0; j < i; j++)
				{
					// spot counts the earlier-drawn players with the same spaceIndex; eliminated players
					// are not skipped here.
					if (GameState.getPiece((j + 1 + GameState.getCurrentPlayer()) % GameState.getPlayerCount()).spaceIndex == space)
					{
						spot++;
					}
				}
				// Jailed players use spots 4 and up.
				if (GameState.getPiece(p).jailed)
				{
					spot += 4;
				}
				if (p == GameState.getCurrentPlayer())
				{
					// The current player is drawn twice, with sprite sequences 45+p and 49; others
					// use 40+p. The space index is passed as the slot index.
					drawPlayerSlot(space, p + 4 + 1, spot);
					drawPlayerSlot(space, 9, spot);
				}
				else
				{
					drawPlayerSlot(space, p, spot);
				}
			}
		}
	}
	/**
	 * Centres the sprite in the slot, then offsets it by spot so that several tokens sharing a
	 * slot do not cover each other.
	 */
	private void drawPlayerSlot(final int slotIndex, final int tokenIndex, final int spot)
		{
			final Rect slotRect = slots[slotIndex];
			blockSprite.setSequence(40 + tokenIndex);
			final int spriteSize = blockSprite.getBoundsWidth(), centerSlotX = slotRect.x + (slotRect.width >> 1), centerSlotY = slotRect.y + (slotRect.height >> 1);
			int spriteX = centerSlotX - (spriteSize >> 1), spriteY = centerSlotY - (spriteSize >> 1);
			// corner slots 0, 20 and 30: spread sprites across the square
			if (slotIndex == 0 || slotIndex == 20 || slotIndex == 30)
			{
				// Corner layout is a 2x2 grid: odd spots go left and even spots right by a quarter
				// width, and spots 2 and up drop half a height. With more than two players the
				// grid is raised a quarter height, so spot 3 ends up a quarter left and a quarter
				// below centre.
				if ((spot & 1) != 0)
				{
					spriteX -= slotRect.width >> 2;
				}
				else
				{
					spriteX += slotRect.width >> 2;
				}
				if (GameState.getPlayerCount() > 2)
				{
					spriteY -= slotRect.height >> 2;
				}
				if (spot > 1)
				{
					spriteY += slotRect.height >> 1;
				}
			}
			else if (spot != 0)
				{
					// Each further spot shifts by half a sprite; the ranges overlap at 10, 20 and
					// 30, and the earlier test wins.
					final int offset = (spriteSize * spot) >> 1;
					// shift along the side the slot lies on
					if (slotIndex >= 0 && slotIndex <= 10)
					{
						spriteY += offset;
					}
					else if (slotIndex >= 10 && slotIndex <= 20)
					{
						spriteX -= offset;
					}
					else if (slotIndex >= 20 && slotIndex <= 30)
					{
						spriteY -= offset;
					}
					else if (slotIndex >= 30)
					{
						spriteX += offset;
					}
				}
			// slot 10 uses fixed positions per spot
			if (slotIndex == 10)
			{
				if (spot == 0)
				{
					spriteX = slotRect.x - 1;
					spriteY = slotRect.y;
				}
				else if (spot == 1)
				{
					spriteX = slotRect.x - 1;
					spriteY = slotRect.y + (slotRect.height >> 1);
				}
				else if (spot == 2)
				{
					spriteX = slotRect.x + (slotRect.width >> 1);
					spriteY = slotRect.y + slotRect.height - spriteSize;
				}
				else if (spot == 3)
				{
					spriteX = slotRect.x + slotRect.width - spriteSize;
					spriteY = slotRect.y + slotRect.height - spriteSize;
				}
				else
				{
					// Spots 4 and up stack in two columns from the top-right corner; for spot 6,
					// (6-4)&1 = 0 picks the right column and (6-4)>>1 = 1 picks the second row.
					int columnX = slotRect.x + slotRect.width - spriteSize, rowY = slotRect.y + 1;
					columnX -= spriteSize * ((spot - 4) & 1);
					rowY += spriteSize * ((spot - 4) >> 1);
					spriteX = columnX;
					spriteY = rowY;
				}
			}
			blockSprite.draw(spriteX, spriteY);
		}
	public final void drawEntry(final Rect rect, int player, final int logo)
		{
			// player is reassigned inside the loop, so later entries are compared against the
			// new value.
			for (int i = 0; i < 4; i++)
			{
				if (player == GameState.labels[i])
				{
					player = i;
				}
			}
			// Flag 2 centres the logo on the bar.
			drawMenuEntryWide(rect.x, rect.y, rect.width, player, logo, 0, 2);
			if (player >= 0 && player < GameState.getPlayerCount() && GameState.getPiece(player).jailed)
			{
				drawMenuEntryWide(rect.x, rect.y, rect.width, 7, logo, 0, 2);
			}
		}
	private void drawMenuEntry(final int x, final int y, final int width, final int style, final int logo, final int money, final int configFlags, final boolean trackCenters)
	{
		int targetWidth = width, playerMarkerX = 0;
		// Each style owns three sequences: left cap, middle and right cap.
		gaugeSprite.setSequence(1 + style * 3); // get middle bar
		final int middleWidth = gaugeSprite.getBoundsWidth();
		gaugeSprite.setSequence(0 + style * 3); // get leftmost bar
		gaugeSprite.draw(x, y);
		final int leftWidth = gaugeSprite.getBoundsWidth();
		gaugeSprite.setSequence(2 + style * 3); // get rightmost bar
		final int rightWidth = gaugeSprite.getBoundsWidth();
		// style 7: snap width to whole middle segments
		if (style == 7 && (targetWidth - rightWidth - leftWidth) % middleWidth != 0)
		{
			// With caps of 4 and a middle of 5, width 21 becomes 4+4+(13/5)*5 = 18.
			targetWidth = rightWidth + leftWidth + (targetWidth - rightWidth - leftWidth) / middleWidth * middleWidth;
		}
		gaugeSprite.draw(x + targetWidth - gaugeSprite.getBoundsWidth(), y);
		// The clip is built in screen coordinates by adding the painter offset; tiling is skipped
		// when the bar lies outside the current clip.
		pointerRect.set(x + MonopolyCanvas.getOffsetX(), y + MonopolyCanvas.getOffsetY(), targetWidth - rightWidth, cellHeight);
		if (pointerRect.intersects(MonopolyCanvas.getClipRect()))
		{
			MonopolyCanvas.pushClip();
			MonopolyCanvas.intersectClip(pointerRect);
			gaugeSprite.setSequence(1 + style * 3);
			// Tiles one segment past the needed length; the clip trims the overflow.
			for (int i = 0, middle = targetWidth - leftWidth - rightWidth; i < middle + middleWidth; i += middleWidth)
			{
				gaugeSprite.draw(x + i + leftWidth, y);
			}
			MonopolyCanvas.popClip();
		}
		if (logo >= 0 && logo < 9)
		{
			layout.setSequence(19 + logo);
			if (layout.getBoundsWidth() <= targetWidth && (configFlags & 2) == 0)
			{
				layout.draw(x, y);
			}
			else
			{
				// A logo wider than the bar, or any logo with flag 2, is centred on the bar.
				layout.draw(x - (layout.getBoundsWidth() - targetWidth >> 1), y);
			}
		}
		if ((configFlags & 1) != 0)
		{
			priceLabel = formatScore(money, false);
			// Flag 1 right-aligns the amount just inside the right cap and centres it vertically
			// in cellHeight.
			drawShadowedText(priceLabel, x + targetWidth + 2 - rightWidth - MonopolyCanvas.measureText(priceLabel), y + (cellHeight - MonopolyCanvas.getTextHeight() >> 1));
		}
		if (trackCenters && style >= 0 && style < 4)
		{
			columnCenters[style] = x + (targetWidth >> 1);
		}
	}
	private void drawMenuEntryWide(final int x, final int y, final int width, final int style, final int logo, final int money, final int configFlags)
		{
			drawMenuEntry(x, y, width, style, logo, money, configFlags, false);
		}
	private void drawMenuEntryBasic(final int x, final int y, final int width, final int style, final int logo, final int money)
		{
			drawMenuEntry(x, y, width, style, logo, money, 0, false);
		}
	private void drawMenuColumns(int countdown, final int activeIndex, final int specialIndex)
		{
			layout.setSequence(0);
			// Tiles sequence 0 across the top, with one extra tile to cover the right edge.
			for (int i = 0; i < screenWidth + layout.getBoundsWidth(); i += layout.getBoundsWidth())
			{
				layout.draw(i, 0);
			}
			int x = 0;
			// Width left after one wide bar and the narrow ones is split into playerCount+1 gaps;
			// for example, width 176 and 4 players give 55 and spacing 11.
			final int idealWidth = screenWidth - 29 * 2 - 21 * (GameState.getPlayerCount() - 1), spacing = idealWidth / (GameState.getPlayerCount() + 1);
			if (countdown < 0)
			{
				countdown = 0;
			}
			if (countdown > 750)
			{
				countdown = 750;
			}
			// Countdown 0 gives offset 37 and countdown 750 gives 0: the active bar grows from 21 to
			// 58 as countdown falls, while the special bar shrinks from 58 to 21.
			final int offset = 37 * (750 - countdown) / 750;
			// displayedValues holds four entries, so the money bar reads at most four players.
			for (int i = 0; i < GameState.getPlayerCount(); i++)
			{
				int style;
				if (GameState.getPiece(i).eliminated)
				{
					style = 4;
				}
				else
				{
					style = i;
				}
				if (i == activeIndex)// expanded cell
				{
					// Each bar starts after the widths of the earlier bars plus i+1 gaps; jailed
					// players get no logo here and an overlay bar of style 7 instead.
					drawMenuEntry(x + spacing * (i + 1), 0, 21 + offset, style, GameState.getPiece(i).jailed? -1 : GameState.getPiece(i).spriteBase, -1, 0, true);
					if (GameState.getPiece(i).jailed)
					{
						drawMenuEntryBasic(x + spacing * (i + 1), 0, 21, 7, GameState.getPiece(i).spriteBase, -1);
					}
					if (countdown == 0)// draw money if fully expanded
					{
						if (GameState.getPiece(i).jailed)
						{
							drawMenuEntryWide(x + spacing * (i + 1), 0, 29 * 2, 5, -1, displayedValues[i], 1);
						}
						else
						{
							drawMenuEntryWide(x + spacing * (i + 1), 0, 29 * 2, 5, GameState.getPiece(i).spriteBase, displayedValues[i], 1);
						}
					}
					x += 21 + offset;
				}
				else if (i == specialIndex)// semi-expanded cell
				{
					drawMenuEntry(x + spacing * (i + 1), 0, 29 * 2 - offset, style, GameState.getPiece(i).jailed? -1 : GameState.getPiece(i).spriteBase, -1, 0, true);
					if (GameState.getPiece(i).jailed)
					{
						drawMenuEntryBasic(x + spacing * (i + 1), 0, 21, 7, GameState.getPiece(i).spriteBase, -1);
					}
					x += 29 * 2 - offset;
				}
				else
				{
					drawMenuEntry(x + spacing * (i + 1), 0, 21, style, GameState.getPiece(i).jailed? -1 : GameState.getPiece(i).spriteBase, -1, 0, true);
					if (GameState.getPiece(i).jailed)
					{
						drawMenuEntryBasic(x + spacing * (i + 1), 0, 21, 7, GameState.getPiece(i).spriteBase, -1);
					}
					x += 21;
				}
			}
		}
	private void setSoftKeys(final int right, final int left)
	{
		rightSoftKey = right;
		leftSoftKey = left;
	}
	private void drawSoftKeys()
	{
		// Centres the text vertically in the 8-pixel bottom bar.
		int y = screenHeight - 8 + (8 - MonopolyCanvas.getTextHeight() >> 1);
		MonopolyCanvas.drawBottomBar();
		if (leftSoftKey != -1)
		{
			// Both keys share textBuffers[0], so each label must be drawn before the next one is
			// loaded.
			MonopolyCanvas.loadTextWith(leftSoftKey, textBuffers[0]);
			MonopolyCanvas.drawTextShadowed(textBuffers[0], 1, y);
		}
		if (rightSoftKey != -1)
		{
			MonopolyCanvas.loadTextWith(rightSoftKey, textBuffers[0]);
			MonopolyCanvas.drawTextShadowed(textBuffers[0], screenWidth - MonopolyCanvas.measureTextPadded(textBuffers[0]) - 2, y);
		}
	}
	// whether either soft key shows text 273
	public final boolean showsBackKey()
	{
		return leftSoftKey == 273 || rightSoftKey == 273;
	}
	// whether either soft key shows text 275
	private boolean showsMenuKey()
	{
		return leftSoftKey == 275 || rightSoftKey == 275;
	}
	// whether either soft key shows text 276
	private boolean showsCloseKey()
	{
		return leftSoftKey == 276 || rightSoftKey == 276;
	}

	/*
	 * Paints two-sided board screens via MonopolyCanvas from the read-only state in GameState: paintAll
	 * draws the two-panel board, paintDetail draws one board position's card panel, and paintList
	 * draws the player list. paintDetail and paintList both finish by calling paintCell, which lays
	 * out a row of cards. The label, priceLabel, body and iconRect fields are scratch objects that
	 * every paint method overwrites, so their values are not kept between calls. The layout sprite
	 * keeps one current frame, so each draw is preceded by the setSequence it needs.
	 */

	/**
	 * Draws both halves in a fixed order of backgrounds, header strip, centre status, message
	 * line, player entries, then per-side cells and labels, so later layers cover earlier ones.
	 */
	private void paintAll()
	{
		// The top band is two cell rows plus one text line tall; the area below it is drawn in the
		// same player colour mixed with 0x808080.
		int topBandHeight = cellHeight * 2 + MonopolyCanvas.getTextHeight();

		int xoff = 0;
		for (int p = 0; p < 2; ++p)
		{
			// Side p is filled from halfWidth * p to halfWidth * (p + 1) in the colour of the player
			// chosen for that side, tradeParties[p].
			background.set(halfWidth * p, 0, halfWidth * (p + 1), topBandHeight);
			MonopolyCanvas.fillRectColor(background, addColors(GameState.playerColors[tradeParties[p]], 0));
			background.set(halfWidth * p, topBandHeight, halfWidth * (p + 1), screenHeight);
			MonopolyCanvas.fillRectColor(background, addColors(GameState.playerColors[tradeParties[p]], 0x808080));
			MonopolyCanvas.drawLineAt(halfWidth * p, 0, halfWidth * p, screenHeight, addColors(
					GameState.playerColors[tradeParties[p]], 0));
			MonopolyCanvas.drawLineAt(halfWidth * (p + 1) - 1, 0, halfWidth * (p + 1) - 1,
			    screenHeight, addColors(GameState.playerColors[tradeParties[p]], 0));
		}

		// Tiles frame 0 across the screen; the loop runs until x reaches screenWidth + width, so a
		// partial last tile still covers the right edge.
		layout.setSequence(0);
		for (int x = 0; x < screenWidth + layout.getBoundsWidth(); x += layout.getBoundsWidth())
		{
			layout.draw(x, 0);
			layout.draw(x, cellHeight + MonopolyCanvas.getTextHeight());
		}

		// A 58-pixel entry starting at halfWidth - 29 is centred on halfWidth, the seam between the
		// two halves.
		drawMenuEntryBasic(halfWidth - 29, cellHeight + MonopolyCanvas.getTextHeight(), 58, 6, -1, -1);

		if (exchangeStep >= 1)
		{
			// Only the magnitude is printed; the sign is shown by frame 7 on the left for a
			// negative delta or frame 8 on the right for a positive one, and a zero delta gets no
			// icon.
			if (GameState.getTradeCash() >= 0)
			{
				priceLabel = formatScore(GameState.getTradeCash(), true);
			}
			else
			{
				priceLabel = formatScore(-GameState.getTradeCash(), true);
			}
			MonopolyCanvas.drawText(priceLabel, halfWidth - (MonopolyCanvas.measureText(priceLabel) >> 1),
			       cellHeight + MonopolyCanvas.getTextHeight()
			       + (cellHeight - MonopolyCanvas.getTextHeight() >> 1));
			if (GameState.getTradeCash() < 0)
			{
				layout.setSequence(7);
				layout.draw((screenWidth - 58 >> 1) + Math.max(0, 2)
				           + 1, cellHeight + MonopolyCanvas.getTextHeight()
				           + (cellHeight - layout.getBoundsHeight() >> 1));
			}
			else if (GameState.getTradeCash() > 0)
			{
				layout.setSequence(8);
				layout.draw(halfWidth + 29 - Math.max(0, 2)
				           - layout.getBoundsWidth(), cellHeight + MonopolyCanvas.getTextHeight()
				           + (cellHeight - layout.getBoundsHeight() >> 1));
			}
		}
		if (exchangeStep == 1)
		{
			layout.setSequence(3);
			// arrows swing back and forth over a 750-tick cycle
			int t = animTime < 375 ? animTime
			                       : 750 - animTime;
			// The offset follows a triangle wave that peaks at one sprite width: with a width of
			// 8, animTime 375 gives dx 8, and animTime 600 gives t 150 and dx 8 * 150 * 2 / 750 =
			// 3.
			int dx = layout.getBoundsWidth() * t * 2 / 750;
			layout.draw((screenWidth - 58 >> 1) - layout.getBoundsWidth()
			           - dx, cellHeight + MonopolyCanvas.getTextHeight()
			           + (cellHeight - layout.getBoundsHeight() >> 1));
			layout.setSequence(4);
			layout.draw((screenWidth + 58 >> 1) + dx
			           + 1, cellHeight + MonopolyCanvas.getTextHeight()
			           + (cellHeight - layout.getBoundsHeight() >> 1));
		}

		// The message line scrolls when the countdown points at a cell on either side with a
		// positive getGroup; otherwise cells 7 and 22 get the hint text, and otherwise text 190
		// is shown while exchangeStep is 1.
		if ((highlightCell >= 0 && highlightCell < 80)
		        && GameState.getGroup(highlightCell % 40) > 0)
		{
			hintY = cellHeight;
			drawScrollingText();
		}
		else if (highlightCell >= 0
		         && ((highlightCell % 40 == 7) || (highlightCell % 40 == 22)))
		{
			hintY = cellHeight;
			hintLabel = hintLabel.concatString("   ...   ");
			hintLabel = MonopolyCanvas.loadTextWith(322, textBuffers[0]);
			hintLabel = hintLabel.concatString("   ...   ");
			drawScrollingText();
		}
		else if (exchangeStep == 1)
		{
			MonopolyCanvas.loadTextWith(190, textBuffers[0]);
			drawShadowedText(textBuffers[0], (screenWidth - MonopolyCanvas.measureText(textBuffers[0])) / 2, cellHeight);
		}

		int xPad = screenWidth;
		xPad -= 116;
		// The space left after two 58-wide entries is split into three equal gaps: with
		// screenWidth 176, xStep is 20, so the entries start at x 20 and 98 and end 20 pixels from
		// the right edge.
		int xStep = xPad / 3;

		MonopolyCanvas.drawImage(backBuffer, 0, slots[1].y);
		for (int p = 0; p < 2; ++p)
		{
			drawMenuEntry(xStep * (p + 1) + xoff, 0, 58, tradeParties[p],
			                  GameState.getPiece(tradeParties[p]).spriteBase, GameState.getPiece(tradeParties[p]).money,
			                  1, true);
			// Once a choice exists, the active side's entry gets the style 5 overlay; before that,
			// side 1 gets the overlay with arrows on both sides.
			if ((exchangeStep > 0) && (p == tradeSide))
			{
				drawMenuEntryBasic(xStep * (p + 1) + xoff, 0, 58, 5,
				                   GameState.getPiece(tradeParties[p]).spriteBase, -1);
			}

			if (p == 1 && exchangeStep == 0)
			{
				drawMenuEntryBasic(xStep * (p + 1) + xoff, 0, 58, 5,
				                   GameState.getPiece(tradeParties[p]).spriteBase, -1);
				layout.setSequence(3);
				layout.draw(
				        xStep * (p + 1) + xoff - layout.getBoundsWidth(),
				        cellHeight - layout.getBoundsHeight() >> 1);
				layout.setSequence(4);
				layout.draw(xStep * (p + 1) + xoff + 58,
				           cellHeight - layout.getBoundsHeight() >> 1);
			}

			xoff += 58;
			// Shifts drawing to side p's half so the shared slots rectangles land in the right
			// panel; the origin is restored at the end of each pass.
			MonopolyCanvas.setOrigin(halfWidth * p, 0);

			for (int i = 0; i < 40; ++i)
			{
				if (GameState.getGroup(i) > 0)
				{
					// Only the single cell addressed by the countdown on this side is drawn
					// highlighted; the other occupied cells rely on backBuffer, which is drawn at
					// slots[1].y.
					if (i == highlightCell - p * 40)
					{
						drawCell(slots[i], i, GameState.getOwner(i) == tradeParties[p],
						         true);
					}
					if (GameState.isSquareOffered(i) && GameState.getOwner(i) == tradeParties[p])
					{
						if (p == 0)
						{
							layout.setSequence(4);
						}
						else
						{
							layout.setSequence(3);
						}
						layout.draw(
						        slots[i].x + (slots[i].width - layout.getBoundsWidth() >> 1),
						        slots[i].y + (slots[i].height - layout.getBoundsHeight() >> 1));
					}
				}
			}

			// Cells 7 and 22 are always drawn with the side player's jail cards 0 and 1, whether or not
			// getGroup reports them occupied.
			drawCell(slots[7], 0,
			         GameState.getPiece(tradeParties[p]).hasCard(0),
			         highlightCell - p * 40 == 7);
			drawCell(slots[22], 0,
			         GameState.getPiece(tradeParties[p]).hasCard(1),
			         highlightCell - p * 40 == 22);

			if (highlightCell - p * 40 == 7)
			{
				drawCell(slots[7], 0,
				         GameState.getPiece(tradeParties[p]).hasCard(0),
				         highlightCell - p * 40 == 7);
			}

			// Bonus index 0 belongs to cell 7 and index 1 to cell 22; the marker frame is 4 on
			// side 0 and 3 on side 1, matching the marked-cell markers above.
			for (int i = 0; i < 2; ++i)
			{
				if (GameState.isCardOffered(i)
				        && GameState.getPiece(tradeParties[p]).hasCard(i))
				{
					if (p == 0)
					{
						layout.setSequence(4);
					}
					else
					{
						layout.setSequence(3);
					}
					if (i == 0)
					{
						layout.draw(slots[7].x
						           + (slots[7].width - layout.getBoundsWidth() >> 1),
						           slots[7].y
						           + (slots[7].height - layout.getBoundsHeight() >> 1));
					}
					else
					{
						layout.draw(slots[22].x
						           + (slots[22].width - layout.getBoundsWidth() >> 1),
						           slots[22].y
						           + (slots[22].height - layout.getBoundsHeight() >> 1));
					}
				}

			}

			if (tradeSide == p)
			{
				// offerChanged switches both captions at once, from texts 174 and 175 to 176 and 177.
				if (offerChanged)
				{
					label = MonopolyCanvas.loadText(176);
					priceLabel = MonopolyCanvas.loadText(177);
				}
				else
				{
					label = MonopolyCanvas.loadText(174);
					priceLabel = MonopolyCanvas.loadText(175);
				}

				drawShadowedText(label, slots[0].x
				                  + (slots[0].width - MonopolyCanvas.measureText(label) >> 1),
				                  slots[0].y);
				body.copyInset(slots[0], -1, -1);
				MonopolyCanvas.drawRectOutline(body, 0x808080);

				// Equivalent to !(offerChanged && dropReady): the second caption and its frame at
				// slots[10] are hidden only in that one case.
				if ((offerChanged && !dropReady) || !offerChanged)
				{
					drawShadowedText(priceLabel, slots[10].x
					                  + (slots[0].width - MonopolyCanvas.measureText(priceLabel) >> 1),
					                  slots[10].y);
					body.copyInset(slots[10], -1, -1);
					MonopolyCanvas.drawRectOutline(body, 0x808080);
				}

				// Cells 0 and 10 are the two caption cells, so a countdown on either one draws the
				// yellow fade frame around it.
				if ((highlightCell - p * 40 == 0)
				        || (highlightCell - p * 40 == 10))
				{
					drawFadeFrame(slots[highlightCell - p * 40], 2, 0xFFEA00,
					              addColors(0, 0xFFEA00));
				}
			}

			// Resetting the origin keeps the next side's fills and the closing prompt in screen
			// coordinates.
			MonopolyCanvas.setOrigin(0, 0);
		}
		if (exchangeStep == 0)
		{
			label = MonopolyCanvas.loadText(182);
			label = label.concatString(", ");
			label = label.concat(MonopolyCanvas.loadText(8));
			drawShadowedText(label, (screenWidth - MonopolyCanvas.measureText(label)) / 2, cellHeight);
		}
	}

	/**
	 * Lays out getGroupSize(group) cards left to right, centred in the box (boxX, boxY, boxWidth,
	 * boxHeight); paintMode 0 shades by the current owner and shows level icons, paintMode 1 shades
	 * by ownership and mortgage and shows owner icons, and the card whose index equals selectedCell
	 * is highlighted.
	 */
	private void paintCell(int group, int boxX, int boxY, int boxWidth, int boxHeight,
	                       int border, int paintMode, int selectedCell)
	{
		int cardHeight;
		// Cards keep a 40:53 width-to-height ratio: boxHeight 60 with border 2 gives a height of 56
		// and a width of 56 * 40 / 53 = 42.
		int cardWidth = (cardHeight = boxHeight - (border << 1)) * 40 / 53;
		int cols;
		// The fit test assumes at least three cards, so one or two cards are never wider than
		// three would be.
		if ((cols = GameState.getGroupSize(group)) < 3)
		{
			cols = 3;
		}
		if ((cardWidth + border) * cols + border > boxWidth)
		{
			// If the cards overflow boxWidth, the width is taken from boxWidth and the height follows
			// from the ratio: boxWidth 120 with three cards gives width (120 - 8) / 3 = 37 and height
			// 37 * 53 / 40 = 49.
			cardHeight = (cardWidth = (boxWidth - (cols + 1) * border) / cols) * 53 / 40;
		}
		// Centring uses the real card count, so fewer cards than the assumed three still sit in
		// the middle of the box.
		body.set(boxX + (boxWidth - (cardWidth + border) * GameState.getGroupSize(group) + border >> 1),
		         boxY + (boxHeight - cardHeight >> 1), cardWidth, cardHeight);
		int cell = 0;
		for (int i = 0; i < GameState.getGroupSize(group); ++i)
		{
			// nextInGroup is called with the previous cell index, starting at 0, to walk the cells
			// that belong to group in order.
			cell = GameState.nextInGroup(group, cell);
			if (paintMode == 0)
			{
				if ((GameState.getOwner(cell) == GameState.getBuildPlayer())
				        && (GameState.getHouseCount(cell) != -1))
				{
					MonopolyCanvas.fillRectColor(body, 0xFFFFFF);
				}
				else if ((GameState.getOwner(cell) == GameState.getBuildPlayer())
				         && (GameState.getHouseCount(cell) == -1))
				{
					MonopolyCanvas.fillRectColor(body, 0xA0A0A0);
				}
				else
				{
					MonopolyCanvas.fillRectColor(body, 0x808080);
				}
			}
			else if (paintMode == 1)
			{
				if ((GameState.getOwner(cell) >= 0) && !GameState.isMortgaged(cell))
				{
					MonopolyCanvas.fillRectColor(body, 0xFFFFFF);
				}
				else if ((GameState.getOwner(cell) >= 0) && GameState.isMortgaged(cell))
				{
					MonopolyCanvas.fillRectColor(body, 0xA0A0A0);
				}
				else
				{
					MonopolyCanvas.fillRectColor(body, 0x808080);
				}
			}

			iconRect.copyInset(body, 1, 1);
			MonopolyCanvas.drawRectOutline(iconRect, 0);

			// Groups 1 to 8 get a colour band over the top 28% of the card, dimmed through
			// addColors(..., 0) unless the owner test passes, and every second line below it is
			// ruled in a shade set by the mortgage state.
			if ((group >= 1) && (group <= 8))
			{
				iconRect.copyInset(body, 2, 2);
				iconRect.height = cardHeight * 28 / 100;
				if ((paintMode == 0) && (GameState.getOwner(cell) == GameState.getBuildPlayer()))
				{
					MonopolyCanvas.fillRectColor(iconRect, GameState.colors[group]);
				}
				else if (paintMode == 1 && (GameState.getOwner(cell) != -1))
				{
					MonopolyCanvas.fillRectColor(iconRect, GameState.colors[group]);
				}
				else
				{
					MonopolyCanvas.fillRectColor(iconRect, addColors(GameState.colors[group], 0));
				}
				int ruleColor = GameState.isMortgaged(cell) ? 0x828282 : 0xB4B4B4;
				for (int yy = iconRect.y + iconRect.height + 2;
				                yy < body.y + body.height - 1 - 2
				                - border; yy += 2)
				{
					MonopolyCanvas.drawLineAt(body.x + border, yy, body.x
					    + body.width - 1 - border, yy, ruleColor);
				}
			}
			else
			{
				// Other groups show a centred sprite instead of a band; cells 12 and 28 have their
				// own frames.
				if (cell == 12)
				{
					layout.setSequence(15);
				}
				else if (cell == 28)
				{
					layout.setSequence(17);
				}
				else
				{
					layout.setSequence(13);
				}
				layout.draw(
				        body.x + (body.width - layout.getBoundsWidth() >> 1),
				        body.y + (body.height - layout.getBoundsHeight() >> 1));
			}

			if (selectedCell == cell)
			{

				drawFadeFrame(body, 2, addColors(0xFFEA00, 0), 0xFFEA00);

				if (paintMode == 0)
				{

					// In mode 0 the highlighted card shows frame 1 above it when canAddHouse is
					// true and frame 2 below it when canRemoveHouse is true.
					if (GameState.canAddHouse(cell))
					{
						layout.setSequence(1);
						layout.draw(body.x + (body.width - layout.getBoundsWidth() >> 1),
						           body.y - layout.getBoundsHeight());
					}
					if (GameState.canRemoveHouse(cell))
					{
						layout.setSequence(2);
						layout.draw(body.x + (body.width - layout.getBoundsWidth() >> 1),
						           body.y + body.height);
					}
				}
			}

			if ((paintMode == 0) && ((GameState.getHouseCount(cell)) > 0))
			{
				if ((GameState.getHouseCount(cell)) == GameState.getMaxLevel())
				{
					layout.setSequence(45);
				}
				else
				{
					layout.setSequence(44);
				}
				if (GameState.getHouseCount(cell) == GameState.getMaxLevel())
				{

					layout.draw(
					        body.x + (body.width - layout.getBoundsWidth() >> 1),
					        body.y
					        + (body.height - layout.getBoundsHeight() >> 1));
				}
				else
				{
					// houses are laid out two per row below the colour band
					int levels = GameState.getHouseCount(cell);
					// Level icons go two per row, at a quarter card width either side of the
					// centre: level 3 gives 2 rows, a pair then one centred icon, each row taking
					// an equal share of the height below the band.
					int rows = 1 + (levels - 1 >> 1);
					int lx = body.x + (body.width - layout.getBoundsWidth() >> 1);
					int ly = body.y + (cardHeight * 28 / 100)
					                + (((body.height - (cardHeight * 28 / 100)) / rows)
					                   - layout.getBoundsHeight() >> 1);
					while (levels > 0)
					{
						if (levels > 1)
						{
							layout.draw(lx - (body.width >> 2), ly);
							layout.draw(
							        lx + (body.width >> 2), ly);
							levels -= 2;
						}
						else
						{
							layout.draw(lx, ly);
							levels -= 1;
						}
						ly += (body.height - (cardHeight * 28 / 100))
						        / rows;
					}
				}
			}
			else if ((paintMode == 1) && (GameState.getOwner(cell) >= 0))
			{
				layout.setSequence(19
				            + GameState.getPiece(GameState.getOwner(cell)).spriteBase);
				layout.draw(
				        body.x + (body.width - layout.getBoundsWidth() >> 1),
				        body.y + (body.height - layout.getBoundsHeight() >> 1));
			}
			// The next card starts one card width plus the border to the right; body therefore
			// ends past the last card.
			body.x += cardWidth + border;
		}
	}

	/**
	 * Draws the detail panel for boardPos from top to bottom: a counter row, a divider, the name,
	 * a level line, then a bar and balance entry anchored at the bottom, with the cards filling
	 * the gap between.
	 */
	private void paintDetail()
	{
		iconRect.set(0, 0, screenWidth, screenHeight - 8);
		MonopolyCanvas.fillAndOutlineRect(iconRect, 0, 0x408451);
		int px = iconRect.x + 2;
		int py = iconRect.y + 2;
		layout.setSequence(45);
		// Frame 45's height sets the counter row height, and the other sprites and text lines are
		// centred vertically within it.
		int rowHeight = layout.getBoundsHeight();
		layout.setSequence(44);
		layout.draw(px, py + (rowHeight - layout.getBoundsHeight() >> 1));
		px += (layout.getBoundsWidth() + 2);
		label = new PackedText("x");
		if (GameState.hasBuildingLimit())
		{
			// Without a building limit both counters show 99; hasBuildingLimit guards getHousesLeft
			// and getHotelsLeft.
			label = label.concatInt(GameState.getHousesLeft());
		}
		else
		{

			label = label.concatInt(99);
		}
		drawShadowedText(label, px, py + (rowHeight - MonopolyCanvas.getTextHeight() >> 1));
		px += ((MonopolyCanvas.measureText(label)) + 2 + 2);
		layout.setSequence(45);
		layout.draw(px, py);
		px += (layout.getBoundsWidth() + 2);
		label = new PackedText("x");
		if (GameState.hasBuildingLimit())
		{
			label = label.concatInt(GameState.getHotelsLeft());
		}
		else
		{

			label = label.concatInt(99);
		}
		drawShadowedText(label, px, py + (rowHeight - MonopolyCanvas.getTextHeight() >> 1));
		px += ((MonopolyCanvas.measureText(label)) + 2);
		// The price counter is right-aligned: rx starts at the panel's inner right edge and moves
		// left past the text and then the icon.
		int rx = iconRect.x + iconRect.width - 2 - 1;
		priceLabel = formatScore(GameState.getHouseCost(boardPos), true);
		label = new PackedText("=");
		label = label.concat(priceLabel);
		drawShadowedText(
				label, rx - (MonopolyCanvas.measureText(label)), py
				                + (rowHeight - MonopolyCanvas.getTextHeight() >> 1));
		rx -= (MonopolyCanvas.measureText(label) + 2);
		layout.setSequence(44);
		layout.draw(rx - layout.getBoundsWidth(), py + (rowHeight - layout.getBoundsHeight() >> 1));
		// divider halfway between the left and right counters
		int divX = px + (rx - (layout.getBoundsWidth() + 2)) >> 1;
		MonopolyCanvas.drawLineAt(divX, py, divX, py + rowHeight, 0x326840);
		MonopolyCanvas.drawLineAt(divX + 1, py, divX + 1, py + rowHeight, 0x5DA373);
		py += (rowHeight + 1);
		MonopolyCanvas.drawLineAt(iconRect.x + 2, py, iconRect.x + iconRect.width - 2 - 1,
		    py, 0x326840);
		MonopolyCanvas.drawLineAt(iconRect.x + 2, py + 1, iconRect.x + iconRect.width - 2
		    - 1, py + 1, 0x5DA373);
		py += 2;
		py += 2;
		// Text id 282 + boardPos names the position; the same offset names the selected cell in
		// paintList.
		MonopolyCanvas.loadTextWith(282 + boardPos, textBuffers[0]);
		drawShadowedText(textBuffers[0], iconRect.x
		                  + (iconRect.width - MonopolyCanvas.measureText(textBuffers[0])) / 2,
		                  py);
		py += ((MonopolyCanvas.getTextHeight())
		                + 1);
		// A negative level takes text 172; at the max level the caption is text 249, otherwise text 389
		// + level, followed by the score.
		if (GameState.getHouseCount(boardPos) >= 0)
		{
			priceLabel = formatScore(GameState.getRent(boardPos), true);
			if ((GameState.getHouseCount(boardPos)) == GameState.getMaxLevel())
			{
				label = MonopolyCanvas.loadText(249);
			}
			else
			{

				label = MonopolyCanvas.loadText(389 + GameState.getHouseCount(boardPos));
			}
			label = label.concatString(" ");
			label = label.concat(priceLabel);
			drawShadowedText(
					label, iconRect.x + (iconRect.width
					                  - MonopolyCanvas.measureText(label) >> 1),
					py);
		}
		else
		{

			drawShadowedText(
					MonopolyCanvas.loadText(172), iconRect.x
					                  + (iconRect.width - MonopolyCanvas.measureText(MonopolyCanvas.loadText(172))
					                     >> 1),
					py);
		}
		// The card area starts one text line below the level line.
		int cardsTop = py + ((MonopolyCanvas.getTextHeight()) + 1);
		priceLabel = formatScore(GameState.getPiece(GameState.getBuildPlayer()).money
		                       - GameState.getBuildCost(), true);
		label = MonopolyCanvas.concatText(MonopolyCanvas.loadText(222), priceLabel);
		// The bottom strip is one text line plus 2 pixels tall and sits 3 pixels above the panel's
		// bottom edge; it shows text 222 with the active player's value minus the balance.
		body.set(
				iconRect.x + 2, iconRect.y + iconRect.height
				                         - 3 - MonopolyCanvas.getTextHeight() - 1, iconRect.width - 4,
				(MonopolyCanvas.getTextHeight()) + 2);
		MonopolyCanvas.fillRectColor(body, 0x326840);
		drawShadowedText(label, body.x
		                  + (body.width - MonopolyCanvas.measureText(label) >> 1), body.y
		                                                              + 1);
		int bottomY = body.y - 1;
		priceLabel = formatScore(GameState.getBuildCost(), true);
		label = MonopolyCanvas.concatText(MonopolyCanvas.loadText(223), priceLabel);
		drawMenuEntryBasic(body.x
		                    + (body.width - 87 >> 1), bottomY
		                                              - cellHeight, 87, 6, -1, -1);
		MonopolyCanvas.drawText(label, body.x + (body.width - MonopolyCanvas.measureText(label)
		                        >> 1), bottomY - cellHeight
		                                    + (cellHeight
		                                       - MonopolyCanvas.getTextHeight() >> 1));
		bottomY -= (cellHeight + 1);
		MonopolyCanvas.drawLineAt(iconRect.x + 2, bottomY, iconRect.x + iconRect.width
		    - 2 - 1, bottomY, 0x5DA373);
		MonopolyCanvas.drawLineAt(iconRect.x + 2, bottomY - 1, iconRect.x
		    + iconRect.width - 2 - 1, bottomY - 1, 0x326840);
		bottomY -= 2;
		// The cards take the space between cardsTop and the separator above the balance entry,
		// shaded by current owner (mode 0), with boardPos highlighted.
		paintCell(GameState.getGroup(boardPos), iconRect.x, cardsTop, iconRect.width,
		                  bottomY - cardsTop, 2, 0, boardPos);
	}

	/**
	 * Draws the player list in two columns, a status strip, the drawList menu, then the selected
	 * cell's caption and cards along the bottom.
	 */
	private void paintList()
	{
		int sealedSuffix = 0;
		MonopolyCanvas.fillRectColor(null, 0x408451);
		for (int i = 0; i < GameState.getPlayerCount(); ++i)
		{
			// Even indices go in the left column and odd ones in the right, each 58-wide entry
			// centred in a halfWidth-wide column.
			int cx = halfWidth - 58 >> 1;
			if (i % 2 == 1)
			{
				cx += halfWidth;
			}
			// Each pair of players shares a row of cellHeight + 2 pixels, starting 2 pixels down.
			int cy = 2 + (i >> 1) * (2 + cellHeight);

			if (GameState.getBid(i) != -1)
			{
				// A bid of -1 draws the plain style 4 entry; any other bid draws the player's
				// wide entry, and a positive or negative bid adds frame 50 or 51 on top.
				drawMenuEntry(cx, cy, 58, i,
				                  GameState.getPiece(i).spriteBase, GameState.getPiece(i).money, 1, true);
			}
			else
			{
				drawMenuEntryWide(cx, cy, 58, 4,
				                  GameState.getPiece(i).spriteBase, GameState.getPiece(i).money, 1);
			}
			if (i == bidder)
			{
				drawMenuEntryBasic(cx, cy, 58, 5,
				                   GameState.getPiece(i).spriteBase, -1);
			}

			if (GameState.getBid(i) > 0)
			{
				layout.setSequence(50);
				layout.draw(cx, cy);
			}
			else if (GameState.getBid(i) < 0)
			{
				layout.setSequence(51);
				layout.draw(cx, cy);
			}
		}

		// The strip sits below the rounded-up number of rows: 5 players give (5 + 1) >> 1 = 3
		// rows.
		int py = 2
		                + (GameState.getPlayerCount() + 1 >> 1) * (2 + cellHeight);

		label = MonopolyCanvas.loadText(198);
		label = label.concatString(" ");
		// The total is shown in auction mode 2 or once a bidder leads; otherwise the suffix is text
		// 211 for sealed bids in mode 1, or text 408 twice.
		if ((GameState.getAuctionMode() != 2)
		        && (GameState.getLeadingBidder() == -1))
		{
			if ((GameState.getAuctionMode() == 1)
			         && GameState.hasSealedBids())
			{
				sealedSuffix = 12;
				label = label.concat(MonopolyCanvas.loadText(211));
			}
			else
			{
				label = label.concat(MonopolyCanvas.loadText(408));
				label = label.concat(MonopolyCanvas.loadText(408));
			}
		}
		else
		{
			priceLabel = formatScore(GameState.getHighestBid(), true);
			label = label.concat(priceLabel);
		}

		layout.setSequence(0);
		for (int x = 0; x < screenWidth + layout.getBoundsWidth(); x += layout.getBoundsWidth())
		{
			layout.draw(x, py);
		}

		// The leader icon is drawn only for a bidder inside 0..getPlayerCount() - 1, 21 pixels wide
		// against the right edge.
		if (GameState.getLeadingBidder() >= 0 && GameState.getLeadingBidder() < GameState.getPlayerCount())
		{
			drawMenuEntryWide((screenWidth - 21 - 2), py, 21, GameState
			                                                         .getLeadingBidder(), GameState.getPiece(GameState.getLeadingBidder()).spriteBase, -1, 2);
		}

		// the label only leaves room for the focus icon when no suffix was appended
		MonopolyCanvas.drawText(label, screenWidth - (sealedSuffix == 0 ? 21 : 0) - 2
		                   - (MonopolyCanvas.measureText(label)) >> 1, py
		                                                  + (cellHeight - MonopolyCanvas.getTextHeight() >> 1));
		int menuY = py + (cellHeight + 2);
		// Four text lines plus padding are reserved for the menu even when actionDone skips
		// painting it, so the lower layout does not move.
		int menuHeight = 4 + MonopolyCanvas.getTextHeight() * 4 + 2;

		if (!actionDone)
		{
			drawList.paintAt(
					(screenWidth - (drawList.getWidth())) >> 1,
					menuY);
		}

		int cardsTop = menuY + menuHeight;
		MonopolyCanvas.drawLineAt(2, cardsTop, screenWidth - 2, cardsTop, 0x326840);
		MonopolyCanvas.drawLineAt(2, cardsTop + 1, screenWidth - 2, cardsTop + 1, 0x5DA373);
		cardsTop += 4;
		int captionBottom = screenHeight - 8 - 2;

		// The caption for the selected cell sits one text line above captionBottom, which is 10
		// pixels above the bottom of the screen.
		priceLabel = formatScore(GameState.getPrice(GameState.getAuctionSquare()), true);
		label = MonopolyCanvas.concatText(MonopolyCanvas.loadText(282 + GameState.getAuctionSquare()), priceLabel);
		MonopolyCanvas.drawText(label, screenWidth - (MonopolyCanvas.measureText(label))
		                   >> 1, captionBottom
		                                                   - (MonopolyCanvas.getTextHeight()));
		int cardsBottom = captionBottom - (MonopolyCanvas.getTextHeight() + 2);

		// Fills the space between the separator and the caption with the selected cell's cards,
		// shaded by ownership (mode 1).
		paintCell(GameState.getGroup(GameState.getAuctionSquare()), 0, cardsTop, screenWidth,
		                  cardsBottom - cardsTop, 2, 1, GameState.getAuctionSquare());
	}

	/*
	 * Holds the layout, sprites and per-frame state of the main game screen, and draws its menu, list
	 * and card views. The constructor sizes the slot rectangles and menu tables, then calls
	 * changeState(50). loadStage must run stages 1 to 4 in order, because stage 4 measures the layout
	 * sprite loaded in stage 3, and loadEffects sizes the back buffer from boardSize, which stage 4
	 * computes. The drawing methods share the body Rect as a moving cursor and the label field as
	 * scratch text, so each one sets them before use. enterSubView saves mode and the two soft-key
	 * selections, exitSubView restores them, and handleOutcome maps the current player's outcome to
	 * the next mode.
	 */

	/**
	 * Lays out a title box, up to four entry boxes and a bottom box with equal gaps between them;
	 * setupPage picks the variant, and value 1 draws the plain list instead.
	 */
	private void paintSetup() {
		// prepare pulse param
		int rgbPulse = lerpColor(0x39ECA1, 0xFFFFFF, (animTime < 375) ? animTime : (750 - animTime), 375);

		// padding between controls
		int gap = Math.max(0, 1);

		if(setupPage == 1) {
			paintCellList();
			return;
		}

		// The window is two thirds of the screen height wide, e.g. 240 px tall gives 160 px.
		int windowW = (screenHeight * 2) / 3;

		// centered title field
		int titleHeight = MonopolyCanvas.getTextHeight();

		// centered player panel
		int entryHeight = MonopolyCanvas.getTextHeight() + cellHeight;

		// Splits the free height into seven equal gaps, after reserving 8 px at the bottom as
		// stage 4 does. Six gaps are used above the boxes and the seventh stays below. E.g. height
		// 320, titleHeight 16 and entryHeight 40 give (320-8-32-160)/7 = 17.
		int ySpacing = (screenHeight - 8 - 2 * titleHeight - 4 * entryHeight) / 7;

		body.set((screenWidth - windowW) >> 1, ySpacing, windowW, titleHeight);

		if (setupPage == 0) {
			// The dark frame is drawn one pixel lower first, as a shadow, and y is restored before
			// the lit box is drawn on top.
			body.y++;
			drawBorderFrame(body, 2, 0x097547);
			body.y--;

			// Main
			drawBevelBox(body, 2, (tableRow == 0) ? rgbPulse : 0x39ECA1, (tableRow == 0) ? 2 : 1);
			MonopolyCanvas.drawTextShadowed(MonopolyCanvas.loadText(95), (screenWidth - MonopolyCanvas.measureTextPadded(MonopolyCanvas.loadText(95))) >> 1, body.y);
		} else if (setupPage == 2) {
			MonopolyCanvas.drawTextShadowed(MonopolyCanvas.loadText(97), (screenWidth - MonopolyCanvas.measureTextPadded(MonopolyCanvas.loadText(97))) >> 1, body.y);
		} else if (setupPage == 3) {
			label = MonopolyCanvas.loadText(98);
			layout.setSequence(19 + GameState.getPiece(menuTable[14][1]).spriteBase);
			// Icon width plus text width, so the icon and the title are centered together as one
			// group.
			int titleW = layout.getBoundsWidth() + MonopolyCanvas.measureText(label);
			layout.draw((screenWidth - titleW) >> 1, body.y + ((body.height - layout.getBoundsHeight()) >> 1));
			MonopolyCanvas.drawTextShadowed(label, layout.getBoundsWidth() + ((screenWidth - titleW) >> 1), body.y);
		}

		// Counts the active entries drawn so far; it picks the menuTable[10+activeCount] row and
		// the timer slot of each one.
		int activeCount = 0;

		for (int k = 0; k < 4; k++) {
			// Variant 0 shows all four entries; the others show only entries whose row 1+2k has a
			// nonzero column 3.
			if (setupPage == 0 || menuTable[1 + k * 2][3] != 0) {
				body.y += body.height + ySpacing;
				body.height = entryHeight;

				body.y++;
				drawBorderFrame(body, 2, 0x097547);
				body.y--;

				// An odd row 1+2k highlights an entry's name row and 2+2k its value row; in
				// variant 3 the entry of the player in menuTable[14][1] is highlighted as well.
				if (tableRow == 1 + k * 2 || tableRow == 2 + k * 2 || (setupPage == 3 && k == menuTable[14][1])) {
					drawBevelBox(body, 2, rgbPulse, 2);
				} else {
					drawBorderFrame(body, 2, 0x39ECA1);
				}

				drawShadowedText(MonopolyCanvas.loadText(113 + menuTable[1 + (k << 1)][3]), (screenWidth - MonopolyCanvas.measureText(MonopolyCanvas.loadText(113 + menuTable[1 + (k << 1)][3]))) >> 1, body.y);

				// An inactive entry is drawn with 4 and -1 instead of its counter and value.
				drawMenuEntryWide((screenWidth - 46) >> 1, body.y + MonopolyCanvas.getTextHeight(), 46, (menuTable[1 + k * 2][3] != 0) ? activeCount : 4, (menuTable[1 + k * 2][3] != 0) ? menuTable[2 + k * 2][3] : -1, 0, 2);

				// mark an entry whose choice repeats that of an earlier entry
				if (menuTable[1 + k * 2][3] != 0) {
					// Compares this entry's value with each earlier active entry. Each match
					// redraws the marker at the same place, so two matches draw it twice.
					for (int prev = 0; prev < k; prev++) {
						if (menuTable[1 + prev * 2][3] != 0) {
							if (menuTable[2 + k * 2][3] == menuTable[2 + prev * 2][3]) {
								layout.setSequence(51);
								layout.draw((screenWidth - layout.getBoundsWidth()) >> 1, body.y + MonopolyCanvas.getTextHeight());
							}
						}
					}
				}

				if (setupPage == 0) {
					int showArrows = 0, segY = 0, segW = 0;
					// The arrows frame the text width on the name row and the fixed 46 px field on
					// the value row, centered on that row's middle.
					if (tableRow == 1 + k * 2) {
						showArrows = 1; segY = body.y + (MonopolyCanvas.getTextHeight() >> 1); segW = MonopolyCanvas.measureText(MonopolyCanvas.loadText(113 + menuTable[1 + k * 2][3]));
					} else if (tableRow == 2 + k * 2) {
						showArrows = 1; segY = body.y + MonopolyCanvas.getTextHeight() + (cellHeight >> 1); segW = 46;
					}

					if (showArrows != 0) {
						layout.setSequence(3);
						// With gap 1, the left arrow ends exactly at the segment's left edge and
						// the right arrow starts one pixel past its right edge.
						layout.draw(((screenWidth - segW) >> 1) - layout.getBoundsWidth() - gap + 1, segY - (layout.getBoundsHeight() >> 1));
						layout.setSequence(4);
						layout.draw(screenWidth - ((screenWidth - segW) >> 1) + gap, segY - (layout.getBoundsHeight() >> 1));
					}
				} else if (timer < 1000 * (GameState.getPlayerCount() - activeCount)) {
					int eighth = (screenWidth - 46) >> 3;
					diceSprite.setSequence(6 + menuTable[10 + activeCount][0] - 1);
					int leftPicX = 0, rightPicX = 0;
					// Pictures narrower than two eighths sit side by side, ending at the left edge
					// of the 46 px field; wider ones are centered on the first and third eighths.
					if (diceSprite.getBoundsWidth() < eighth * 2) {
						rightPicX = ((screenWidth - 46) >> 1) - diceSprite.getBoundsWidth();
						leftPicX = rightPicX - diceSprite.getBoundsWidth();
					} else {
						leftPicX = eighth - (diceSprite.getBoundsWidth() >> 1);
						rightPicX = eighth * 3 - (diceSprite.getBoundsWidth() >> 1);
					}

					if (timer <= 1000 * (GameState.getPlayerCount() - activeCount - 1)) {
						diceSprite.setSequence(6 + menuTable[10 + activeCount][0] - 1);
						diceSprite.draw(leftPicX, body.y + ((body.height - diceSprite.getBoundsHeight()) >> 1));
						diceSprite.setSequence(6 + menuTable[10 + activeCount][1] - 1);
						diceSprite.draw(rightPicX, body.y + ((body.height - diceSprite.getBoundsHeight()) >> 1));
						if (activeCount == menuTable[14][1] && setupPage == 3) {
							layout.setSequence(50);
							// Centers the marker between the left edge of the first picture and
							// the right edge of the second.
							layout.draw((leftPicX + rightPicX - layout.getBoundsWidth() + diceSprite.getBoundsWidth()) >> 1, body.y + ((body.height - layout.getBoundsHeight()) >> 1));
						}
					} else {
						// rolling animation
						diceSprite.setSequence(12);

						// The second picture runs 500 ms ahead, so the two do not animate in step.
						diceSprite.setTime(timer % 1000);
						diceSprite.draw(leftPicX, body.y + ((body.height - diceSprite.getBoundsHeight()) >> 1));
						diceSprite.setTime((timer + 500) % 1000);
						diceSprite.draw(rightPicX, body.y + ((body.height - diceSprite.getBoundsHeight()) >> 1));
					}
				}

				// Only active entries advance the counter, so inactive ones use no table row or
				// time slot.
				if (menuTable[1 + (k << 1)][3] != 0) {
					activeCount++;
				}
			}
		}

		// The bottom box follows the last drawn entry, one gap lower.
		body.y += body.height + ySpacing;
		body.height = titleHeight;

		if (setupPage == 0) {
			body.y++;
			drawBorderFrame(body, 2, 0x097547);
			body.y--;

			// Main
			drawBevelBox(body, 2, (tableRow == 9) ? rgbPulse : 0x39ECA1, (tableRow == 9) ? 2 : 1);
			MonopolyCanvas.drawTextShadowed(MonopolyCanvas.loadText(96), (screenWidth - MonopolyCanvas.measureTextPadded(MonopolyCanvas.loadText(96))) >> 1, body.y);
		} else if (setupPage == 3) {
			MonopolyCanvas.drawTextShadowed(MonopolyCanvas.loadText(8), (screenWidth - MonopolyCanvas.measureTextPadded(MonopolyCanvas.loadText(8))) >> 1, body.y);
		}
	}
	
	/**
	 * Draws the rows of the menu table that are in use, centered vertically,
	 * with arrows beside the selected row.
	 */
	private void paintCellList() {
		// The two padding values, 1 px each, are the left margin and the space between the arrows
		// and the text.
		int listHeight = 0; int py;
		int leftMargin = 1, arrowGap = 1;

		for (int k = 0; k < 16; k++) {
			if (menuTable[k][0] != -1) {
				listHeight += MonopolyCanvas.getTextHeight();
			}
		}
		// Centers the block of used rows in the screen height minus the 8 px bottom strip.
		py = (screenHeight - 8 - listHeight) >> 1;

		for (int k = 0; k < 16; k++) {
			if (menuTable[k][0] != -1) {
				// A nonzero column 4 shows a number, column 3 plus column 1, built from text 425;
				// otherwise the sum is used as a text id.
				if (menuTable[k][4] != 0) {
					label = MonopolyCanvas.loadText(425);
					label = label.concatInt(menuTable[k][3] + menuTable[k][1]);
				} else {
					label = MonopolyCanvas.loadText(menuTable[k][1] + menuTable[k][3]);
				}
				int textX;

				// A positive column 0 is a caption id. The caption is drawn at the left, and the
				// value is right-aligned with room left for the right arrow. Other rows are
				// centered.
				if (menuTable[k][0] > 0) {
					drawShadowedText(MonopolyCanvas.loadText(menuTable[k][0]), leftMargin, py);
					layout.setSequence(4);
					textX = screenWidth - leftMargin - layout.getBoundsWidth() - arrowGap - MonopolyCanvas.measureText(label);
				} else {
					textX = (screenWidth - MonopolyCanvas.measureText(label)) >> 1;
				}

				if (tableRow == k) {
					// A column 2 value above 1 swaps which arrow sequence goes on each side.
					layout.setSequence((menuTable[k][2] > 1) ? 3 : 4);
					layout.draw(textX - layout.getBoundsWidth() - arrowGap, py + ((MonopolyCanvas.getTextHeight() - layout.getBoundsHeight()) >> 1));
					layout.setSequence((menuTable[k][2] > 1) ? 4 : 3);
					layout.draw(textX + MonopolyCanvas.measureText(label) + arrowGap, py + ((MonopolyCanvas.getTextHeight() - layout.getBoundsHeight()) >> 1));
				}
				drawShadowedText(label, textX, py);

				py += MonopolyCanvas.getTextHeight();
			}
		}
	}
	
	/**
	 * Draws a 116x64 card with its animated picture and its info text.
	 * 
	 * @param px X position of top-left corner on screen
	 * @param py Y position of top-left corner on screen
	 * @param cardIndex card index; below 16 text 323 is used, otherwise 324
	 * @param pictureTime animation time in ms, or -1 for the end of the animation
	 */
	private void paintCard(int px, int py, int cardIndex, int pictureTime) {
		body.set(px, py, 116, 64);
		// Clips all drawing to the card, so content sliding past its edges is cut off; it is
		// paired with popClip at the end.
		MonopolyCanvas.pushClip();
		MonopolyCanvas.intersectClip(body);
		body.set(px, py, 116, 64);
		MonopolyCanvas.fillAndOutlineRect(body, 0, 0xFFFFFF);

		cardPicture.setSequence(0);
		if (pictureTime == -1) {
			// -1 becomes the full duration, which selects the end of the animation.
			pictureTime = cardPicture.getDuration();
		}
		if (!cardPicture.isLooping()) {
			// A non-looping animation wraps every duration plus 3000 ms; e.g. duration 2000 makes
			// 6000 wrap to 1000.
			pictureTime %= (cardPicture.getDuration() + 3000);
		}
		int shift = 0;
		cardPicture.setTime(pictureTime);

		// shift slides the card content 0 to 116 px over 500 ms by easing on 500-timer, and the
		// picture jumps to its last frame.
		if (mode == 39 && subState == 12) {
			shift = easedPosition(0, 116, 500 - timer, 500, 0);
			cardPicture.setTime(cardPicture.getDuration());
		} else if (mode == 22 || (mode == 39 && subState == 11)) {
			shift = 116;
		}
		// A picture 1 px wide or less counts as empty, so the text is shown at once and mode 43
		// moves on to 22.
		if (cardPicture.getBoundsWidth() <= 1) {
			shift = 116;
			if (mode == 43) {
				mode = 22;
			}
		}
		// Picture and text share shift: the text starts at px+4-116+shift. Shift 0 shows the
		// picture with the text clipped off to the left, and 116 shows the text with the picture
		// pushed off to the right.
		cardPicture.draw(px + ((116 - cardPicture.getBoundsWidth()) >> 1) + shift, py + ((64 - cardPicture.getBoundsHeight()) >> 1));

		MonopolyCanvas.drawTextBlack(MonopolyCanvas.loadText((cardIndex < 16) ? 323 : 324), px + 4 - 116 + shift, py + 1);

		// Bottom-aligns the info list inside the 64 px card with a 1 px margin.
		int listY = 64 - 1 - listBox.height;
		// drawInfoList draws relative to this origin, so the origin is reset to 0,0 right
		// afterwards.
		MonopolyCanvas.setOrigin(px + 4 - 116 + shift, py + listY);
		drawInfoList();
		MonopolyCanvas.setOrigin(0, 0);

		MonopolyCanvas.popClip();
	}

	/**
	 * Card indexes below 16 use the text pairs from 325, and the others from 357; e.g. 18 gives
	 * 361 and 362.
	 */
	private void showCard(int cardIndex) {
		int textId;
		if (cardIndex < 16) {
			cardPicture = MonopolyCanvas.loadSprite(0x1A, 0x20);
			textId = 325 + cardIndex * 2;
		} else {
			cardPicture = MonopolyCanvas.loadSprite(0x1A, 0x20);
			textId = 357 + ((cardIndex) % 16) * 2;
		}
		// Bounds the text to 108 px wide and to 61 px minus one text line high.
		boundsRect.set(0, 0, 108, 61 - MonopolyCanvas.getTextHeight());
		// Joins the two texts with "||" when both are non-empty; otherwise it takes whichever is
		// non-empty, and falls back to the second.
		if (MonopolyCanvas.loadText(textId).length > 0 && MonopolyCanvas.loadText(textId + 1).length > 0) {
			label = MonopolyCanvas.loadText(textId);
			label = label.concatString("||");
			label = label.concat(MonopolyCanvas.loadText(textId+1));
		} else if (MonopolyCanvas.loadText(textId).length > 0) {
			label = MonopolyCanvas.loadText(textId);
		} else {
			label = MonopolyCanvas.loadText(textId + 1);
		}
		cardText = label;
		initList(0, label, boundsRect, defaultUpArrow, defaultDownArrow, true);
	}

	/**
	 * Rebuilds bottomMenu, selects its first item and lays it out before the mode is saved.
	 */
	private void enterSubView() {
		bottomMenu.reset();
		bottomMenu.updateLimits();
		bottomMenu.addPlainItemById(83);
		bottomMenu.addItemById(79, 22, 1);
		bottomMenu.addItemById(33, 15, 1);
		bottomMenu.addItemById(36, 16, 1);
		bottomMenu.addItemById(37, 17, 1);
		bottomMenu.addItemById(77, 24, 1);
		bottomMenu.addItemById(78, 23, 1);

		bottomMenu.select(0);
		bottomMenu.layout();
		bottomMenu.setBgColor(0x6D256D, 0x4EBD75);
		
		// Saves only on the first entry; a repeated call while open keeps the values from before
		// the sub view.
		if (!subViewOpen) {
			savedMode = mode;
			savedRightSoftKey = (rightSoftKey);
			savedLeftSoftKey = (leftSoftKey);
		}
		setSoftKeys(276, 271);
		dialogOpen = true;
		subViewOpen = true;
	}

	/**
	 * Clears both flags and restores the mode and soft keys saved by enterSubView.
	 */
	private void exitSubView() {
		dialogOpen = false;
		subViewOpen = false;
		mode = savedMode;
		rightSoftKey = (savedRightSoftKey);
		leftSoftKey = (savedLeftSoftKey);
		setSoftKeys(rightSoftKey, leftSoftKey);
	}
	
	/**
	 * Sizes the tables, reads the screen size and starts in state 50; the sprite-based layout
	 * comes later from loadStage.
	 */
	public GameState2(MonopolyCanvas gfx, GameState gameState) {
		slots = new Rect[40];
		background = new Rect();
		body = new Rect();
		animData = new int[16];
		displayedValues = new int[4];
		menuTable = new int[16][5];
		new Rect();
		blankLabel = new PackedText("");
		exitPending = false;
		this.gfx = gfx;
		this.gameState = gameState;
		screenWidth = this.gfx.getWidth();
		screenHeight = this.gfx.getHeight();
		for (int k = 0; k < 40; k++) {
			slots[k] = new Rect();
		}
		lastUpdateTime = MonopolyCanvas.gameTime;
		elapsed = 0;
		changeState(50);
	}
	
	/**
	 * Builds a MenuView bound to this screen and the game state, with its resources already
	 * loaded.
	 */
	private MenuView createMessageBox() {
		MenuView box = new MenuView(this, gameState);
		box.loadResources();
		
		return box;
	}
	
	/**
	 * Simple resource allocation function
	 * 
	 * @param stage The current resource stage
	 * @return the given stage
	 */
	private int loadStage(int stage) {
		// Asks for garbage collection before each stage allocates, to leave room for the next
		// group.
		System.gc();
		switch (stage) {
		case 1:
			GameState.attach(gfx, this);
			
			MonopolyCanvas.loadGameResources();
			CharCodec.select(1);
			MonopolyCanvas.loadText(5);
			for (int k = 0; k < 5; k++) {
				textBuffers[k] = MonopolyCanvas.loadTextWith(5, textBuffers[k]);
			}
			break;
			
		case 2:
			this.defaultUpArrow = MonopolyCanvas.loadSprite(0x6, 0xC);
			this.defaultDownArrow = MonopolyCanvas.loadSprite(0x4, 0xE);
			this.pageUpArrow = MonopolyCanvas.loadSprite(0x7, 0xD);
			this.pageDownArrow = MonopolyCanvas.loadSprite(0x5, 0xF);
			this.diceSprite = MonopolyCanvas.loadSprite(0xD, 0x11);
			break;

		case 3:
			this.layout = MonopolyCanvas.loadSprite(0x16, 0x15);
			this.gaugeSprite = MonopolyCanvas.loadSprite(0x17, 0x16);
			drawList = createMessageBox();
			drawList = drawList;
			bottomMenu = createMessageBox();
			break;

		case 4:
			// Reads the screen size again before the board layout is computed.
			screenWidth = gfx.getWidth();
			screenHeight = gfx.getHeight();
			halfWidth = ((screenWidth) >> 1);
			centerY = ((screenHeight) >> 1);

			layout.setSequence(0x00);
			cellHeight = layout.getBoundsHeight();

			// Quadratish
			layout.setSequence(0x1C);
			boardMargin = layout.getBoundsHeight();
			final int widthBudget = (screenWidth - boardMargin * 2);
			final int heightBudget = (screenHeight - cellHeight - 8 - boardMargin * 2);
			// The board side is the smaller of the width and height budgets, each rounded down to
			// a multiple of 13. E.g. 240x320 with boardMargin 4 and cellHeight 20 gives 221 and 273, so
			// boardSize = 221, boardCorner = 30, boardX = 9 and boardY = 55.
			boardSize = ((widthBudget - (widthBudget % 13)) < (heightBudget - (heightBudget % 13))) ? (widthBudget - (widthBudget % 13)) : (heightBudget - (heightBudget % 13));
			boardCorner = boardSize * 22 / 160;
			boardX  = ((screenWidth) - (boardSize)) >> 1;
			boardY  = cellHeight + ((screenHeight - (cellHeight) - 8 - (boardSize)) >> 1);

			loadAppProperties(); break;

		default:
			break;
		}
		
		return stage;
	}

	private void loadEffects() {
		this.blockSprite = MonopolyCanvas.loadSprite(0xC, 0x10);
		this.deckSprite = MonopolyCanvas.loadSprite(0x19, 0x1F);

		// The renderer is created once but initialised on every call.
		if (animator == null) {
			this.animator = new BoardRenderer(this, gameState);
		}
		this.animator.init();
		if (this.backBuffer == null) {
			this.backBuffer = Image.createImage(screenWidth, boardSize);
		}
	}
	
	private void updateDisplayedValues() {
		// Below mode 12, the shown values are left as they are.
		if (mode < 12) {
			return;
		}
		for (int k = 0; k < GameState.getPlayerCount(); k++) {
			int delta = elapsed;
			int target = GameState.getPiece(k).money;
			// While a passing bonus is being shown, the mover's target drops by the first or lap
			// bonus, so the mover's shown cash leaves it out for now.
			if (k == GameState.getCurrentPlayer() && ((mode == 39 && subState == 3 && animData[2] == 0 && animData[1] >= 40) ||
			   (mode == 16 && GameState.current().spaceIndex < GameState.current().previousPosition))) {
				if (GameState.current().spaceIndex == 0) {
					target -= GameState.getLandOnGoBonus();
				} else {
					target -= GameState.getPassGoBonus();
				}
			}
			// large differences are counted faster
			if (Math.abs(GameState.getPiece(k).money - displayedValues[k]) > 1000) {
				delta = Math.abs(GameState.getPiece(k).money - displayedValues[k]) * elapsed / 1000;
			}
			// Clamping at the target stops the value from overshooting and flickering back and
			// forth.
			if (displayedValues[k] < target) {
				displayedValues[k] += delta;
				if (displayedValues[k] > target) {
					displayedValues[k] = target;
				}
			} else if (displayedValues[k] > target) {
				displayedValues[k] -= delta;
				if (displayedValues[k] < target) {
					displayedValues[k] = target;
				}
			}
		}
	}
	
	private void updateEffects() {
		if (mode == 39 && subState == 13) {
			if (timer < 4500) {
				animator.snapToSpace(10);
				// Fires only in the frame whose step crosses 3000 ms, so the device vibrates once.
				if (timer <= 3000 && (timer + elapsed) >= 3000) {
					MonopolyCanvas.vibrate(500);
				}
			} else if (timer <= 5500 && (timer + elapsed) > 5500) {
				// Starts the move when 5500 ms is crossed, passing how far past 4500 ms the timer
				// already is.
				animator.startMoveToCenter(10, timer - 3000 - 1000 - 500);
			}
		}
		if (mode == 39 && subState == 14) {
			// Two phases timed by sprite frames 6 and 5: hold at the progress fraction, then move
			// from it.
			if (timer < animator.getSequenceDuration(GameState.getCurrentPlayer(), 6)) {
				animator.setPositionOnLane(GameState.current().spaceIndex, GameState.getCurrentPlayer() + GameState.getPlayerCount() + 1);
			} else if (timer <= (animator.getSequenceDuration(GameState.getCurrentPlayer(), 6) + animator.getSequenceDuration(GameState.getCurrentPlayer(), 5))) {
				animator.startMoveToLane(GameState.current().spaceIndex, GameState.getCurrentPlayer() + GameState.getPlayerCount() + 1, timer -
						(animator.getSequenceDuration(GameState.getCurrentPlayer(), 6)));
			}
		}
	}
	
	// Switches to the mode that follows the current player's turn outcome
	private void handleOutcome() {
		// Returns at once while actionDone is set.
		if (actionDone) {
			return;
		}
		int outcome;
		switch (outcome = GameState.current().getOutcome()) {
		case 0:
			changeState(14);
			return;
		case 1:
		case 2:
			// Humans go to 15 and other players to 31, and both get the same four-line draw list.
			changeState(GameState.current().human ? 15 : 31);
			drawList.reset();
			drawList.addPlainItemById(260);
			label = MonopolyCanvas.concatText(MonopolyCanvas.loadText(250 + GameState.current().spriteBase),
					MonopolyCanvas.loadText((outcome == 1) ? 422 : 423));
			drawList.addItem(label);
			drawList.addPlainItemById(425);
			drawList.addPlainItemById(8);
			drawList.layout();
			actionDone = true;
			return;
		case 3:
			computerTrade = true;
			changeState(23);
			return;
		case 4:
			changeState(34);
			return;
		case 5:
			changeState(32);
			return;
		case 6:
			changeState(33);
			return;
		case 11:
			changeState(19);
			return;
		case 12:
			changeState(28);
			return;
		default:
			// Any outcome not listed goes to 37.
			changeState(37);
			break;
		}
	}

	/*
	 * Runs a frame-driven screen state machine: update turns the absolute time it receives into a
	 * per-frame delta, advances timers and chooses the next mode, and render draws whatever the
	 * current mode, subState and timer describe. The mode field picks the screen (loading steps, title
	 * sequence, menus, board view, card and piece animations), while subState and timer split a mode
	 * into timed phases. Almost every moving position comes from easedPosition(start, end, elapsed,
	 * duration, curve). render reads the delta left by the most recent update and can itself change
	 * state, start a move or play a sound, so each is expected to run once per frame, update first.
	 * Key codes pass through mapKey, which either handles navigation itself or returns an action id.
	 */

    /**
     * Advances everything by the time since the previous call. Loading modes 50, 40 and 41 return
     * early, so key repeat, menus and animations stay frozen until loading finishes; most mode
     * cases make at most one state change per call and return right after it.
     */
    public final void update(int now) {

        // now is absolute time, so previous 1000 and current 1033 give a delta of 33.
        this.elapsed = now - this.lastUpdateTime;
        this.lastUpdateTime = now;

        // loadImageStep is retried with an increasing step until it returns true. There is no
        // return after changeState(40), so if the mode really becomes 40, the next block runs in
        // this same call.
        if (this.mode == 50) {
            if (!this.gfx.loadImageStep(this.loadStep)) {
                this.loadStep++;
                return;
            }
            this.changeState(40);
        }

        if (this.mode == 40) {
            // Loads one stage each time animInterval ms have gathered, and moves to mode 0 once
            // the step counter reaches 6.
            this.animTimer += this.elapsed;
            if (this.animTimer >= this.animInterval) {
                // Resetting to zero instead of subtracting the interval drops the leftover time,
                // so a long frame still loads only one stage.
                this.animTimer = 0;
                this.loadStage(this.loadStep);
                this.loadStep++;
                if (this.loadStep >= 6) {
                    this.changeState(0);
                }
            }
            return;
        }

        if (this.mode == 41) {
            // Waits one interval, loads the effects, then returns to the mode saved in
            // nextMode.
            this.animTimer += this.elapsed;
            if (this.animTimer >= this.animInterval) {
                this.animTimer = 0;
                this.loadEffects();

                this.changeState(this.nextMode);
            }
            return;
        }

        // Key repeat for held keys
        if (this.leftHeld > 0) {
            // Fires a repeat every 50 ms while the key is held; with 33 ms frames the countdown
            // goes 50, 17, -16, so a repeat comes about every second frame.
            this.leftRepeatTimer -= this.elapsed;
            if (this.leftRepeatTimer <= 0) {
                this.leftRepeatTimer = 50;
                this.handleKey(0, 19);
            }
        }

        if (this.rightHeld > 0) {
            this.rightRepeatTimer -= this.elapsed;
            if (this.rightRepeatTimer <= 0) {
                this.rightRepeatTimer = 50;
                this.handleKey(0, 20);
            }
        }

        // Keeps a looping 750 ms phase: 740 plus 30 gives 770, which wraps to 20. A negative step
        // is clamped to 0 rather than wrapped, and exactly 750 is left as it is.
        this.animTime += this.elapsed;
        if (this.animTime > 750) {
            this.animTime %= 750;
        } else if (this.animTime < 0) {
            this.animTime = 0;
        }

        // The bottom menu always animates; everything below is frozen while a dialog is open or
        // the sub view is open.
        this.bottomMenu.tick(this.elapsed);
        if (!this.dialogOpen && !this.subViewOpen) {
            this.drawList.tick(this.elapsed);
            if (this.animator != null) {
                this.animator.update(this.elapsed);
            }

            // Scroll the hint text to the left, wrapping around
            if (this.hintLabel != null) {
                this.hintDriftTime += this.elapsed;
                // Moves one pixel per whole 50 ms: hintDriftTime 30 plus a delta of 40 makes 70, so
                // hintX drops by 1 and 20 carries over.
                this.hintX -= this.hintDriftTime / 50;
                this.hintDriftTime %= 50;

                // Once the text's right end passes the left edge, shifting by one text width lets
                // the scroll repeat without a jump.
                if (this.hintX + MonopolyCanvas.measureText(this.hintLabel) < 0) {
                    this.hintX += MonopolyCanvas.measureText(this.hintLabel);
                }
            }

            if (this.animTotal > 0) {
                // Mode 23 cancels the ease at once and leaves slots[0] at its last value.
                if (this.mode == 23) {
                    this.animTotal = 0;
                } else {
                    this.animTotal -= this.elapsed;
                    if (this.animTotal < 0) {
                        this.animTotal = 0;
                    }

                    // Elapsed time is the total minus what is left: with animSteps 300 and
                    // animTotal 100, the ease is at 200 of 300 ms.
                    int cornerSize = this.easedPosition(this.anchorWidth, this.animOffset, this.animSteps - this.animTotal, this.animSteps, 0);
                    Rect corner = this.slots[0];
                    this.slots[0].height = cornerSize;
                    corner.width = cornerSize;
                }
            }

            this.updateDisplayedValues();
            // Takes the absolute time, not delta, so the sprite's frame follows the clock.
            this.diceSprite.setTime(now);
            this.updateEffects();

            switch (this.mode) {
                case 1:
                case 38:
                    // Mode 1 runs up to three timed phases: each time the timer runs out,
                    // splashStep steps up and the mode is re-entered. After phase 2, render moves
                    // on to mode 2 once the timer is used up.
                    if (this.mode == 1) {
                        this.timer -= this.elapsed;
                        if (this.timer < 0) {
                            this.timer = 0;
                            if (this.splashStep < 2) {
                                this.splashStep++;
                                this.changeState(1);
                                return;
                            }
                        }
                    }
                    break;
                case 2:
                    if (this.timer > 0) {
                        this.timer -= this.elapsed;
                        if (this.timer <= 0) {
                            this.timer = 0;
                        }
                    }

                    // On reaching zero this sets subState 6 and starts a new 500 ms countdown, so
                    // it happens again every 500 ms while mode 2 lasts.
                    if (this.timer == 0) {
                        this.subState = 6;
                        this.timer = 500;
                        return;
                    }
                    break;
                case 7:
                    // The countdown only runs while menu entry 2 is chosen, and changeSetupPage(3)
                    // fires once it drops below zero.
                    if (this.setupPage == 2) {
                        this.timer -= this.elapsed;
                        if (this.timer < 0) {
                            this.changeSetupPage(3);
                            return;
                        }
                    }
                    break;
                case 9:
                    this.changeState(12);
                    return;
                case 10:
                    this.changeState(11);
                    return;
                case 11:
                case 12:
                    // Modes 11 and 12 pick the next step: game over leads to 38, a human current
                    // player to 13, anything else to 31.
                    if (GameState.isOver()) {
                        this.changeState(38);
                        return;
                    }
                    if (GameState.current().human) {
                        this.changeState(13);
                        return;
                    }

                    this.changeState(31);
                    return;
                case 14:
                    this.changeState(15);
                    return;
                case 16:
                    // Waits while an action is still running, then goes to 17 if the current
                    // player has passed Go, otherwise 18.
                    if (!this.actionDone) {
                        if (GameState.current().hasPassedGo()) {
                            this.changeState(17);
                            return;
                        }

                        this.changeState(18);
                        return;
                    }
                    break;
                case 22:
                case 43:
                    // Counts up so render can pass the elapsed time to paintCard.
                    this.timer += this.elapsed;
                    return;
                case 23:
                    // A exchangeStep of 4 becomes 5 one frame later. At 5, if the active side's
                    // choice differs from localPlayer, a confirmation menu is built and actionDone
                    // keeps it from being built again; if they match, action 0 is dispatched
                    // directly.
                    if (this.exchangeStep == 5 && !this.actionDone) {
                        if (this.tradeParties[this.tradeSide] != this.localPlayer) {
                            this.buildConfirmMenu(this.localPlayer);
                            this.actionDone = true;
                            return;
                        }

                        this.dispatchAction(0);
                        return;
                    }

                    if (this.exchangeStep == 4 && !this.actionDone) {
                        this.exchangeStep = 5;
                        return;
                    }
                    break;
                case 24:
                    if (this.timer > 0) {
                        this.timer -= this.elapsed;
                        if (this.timer < 0) {
                            this.timer = 0;
                            return;
                        }
                        break;
                    }
                    this.timer = 0;
                    return;
                case 28:
                    this.runAuctionStep();
                    return;
                case 31:
                    this.handleOutcome();
                    return;
                case 32:
                case 33:
                case 34:
                    // Modes 32 to 34 go back to 31, and 35 goes to 12, as soon as the running
                    // action has finished.
                    if (!this.actionDone) {
                        this.changeState(31);
                        return;
                    }
                    break;
                case 35:
                    if (!this.actionDone) {
                        this.changeState(12);
                        return;
                    }
                    break;
                case 36:
                    if (!this.actionDone) {
                        // Moves to mode 30 when nextAuctionSquare(0) finds a space, otherwise to 35.
                        if (GameState.nextAuctionSquare(0) != -1) {
                            this.changeState(30);
                            return;
                        }
                        this.changeState(35);
                        return;
                    }
                    break;
                case 37:
                    if (!this.actionDone) {
                        // Game over goes to 38, a player going to jail to 36, and anything else
                        // to 35.
                        if (GameState.isOver()) {
                            this.changeState(38);
                            return;
                        }
                        if (GameState.current().isGoingToJail()) {
                            this.changeState(36);
                            return;
                        }
                        this.changeState(35);
                        return;
                    }
                    break;
                case 39:
                    if (this.fastForward) {
                        // This changes the field, so the later threshold checks, the countdown and
                        // render's crossing test in the same frame all see three times the speed.
                        this.elapsed *= 3;
                    }

                    // The timer counts down, so timer+delta is about its value one frame earlier:
                    // 2480 plus 33 is at least 2500, so the sound plays once, and the next frame
                    // (2447 plus 33 is 2480) does not repeat it.
                    if (this.subState == 1 && this.timer < 2500 && this.timer + this.elapsed >= 2500) {
                        this.playSoundEffect(0);
                    }

                    if (GameState.rolledDouble() && this.subState == 1 && this.timer < 1650 && this.timer + this.elapsed >= 1650) {
                        this.playSoundEffect(-1);
                    }

                    if (this.subState == 9 && this.timer <= 750 && this.timer + this.elapsed > 750) {
                        this.playSoundEffect(-1);
                    }

                    // While an action is running, the phase timer pauses but the crossing checks
                    // above still run.
                    if (!this.actionDone) {
                        this.timer -= this.elapsed;
                    }

                    if (this.timer <= 0) {
                        // nextMode holds the mode to return to once the timed sequence ends.
                        this.changeState(this.nextMode);
                    }
                    break;
                case 42:
                    // When the countdown reaches zero, pickerState is also cleared.
                    if (this.timer > 0) {
                        this.timer -= this.elapsed;
                        if (this.timer <= 0) {
                            this.timer = 0;
                            this.pickerState = 0;
                            return;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    // The text box of help, about and statistics; the soft-key bar on every other screen
    private void drawTextBoxOrSoftKeys() {
        if (this.mode == 4 || this.mode == 5 || this.mode == 70) {
            this.drawInfoList();
        } else {
            this.drawSoftKeys();
        }
    }

    /**
     * Draws the current mode, then overlays shared by several modes: card and piece animations,
     * the move sound, header text and menus. Besides drawing, it may call changeState(2), start a
     * piece move and set animData[2].
     */
    public final void render() {
        if (this.mode == 50) {
            this.gfx.drawLoadingBar(this.loadStep);
            return;
        }
        if (this.mode == 40) {
            return;
        }

        // Text drawing goes through CharCodec, so it is pointed at the current graphics before
        // anything else is drawn.
        CharCodec.setGraphics(MonopolyCanvas.getGraphics());
        if (this.mode == 0) {
            MonopolyCanvas.fillRectColor(null, 4228177);
        } else if (this.mode == 1) {
            if (this.splashStep == 0) {
                MonopolyCanvas.fillRectColor(null, 0);
            } else if (this.splashStep == 1) {
                MonopolyCanvas.fillRectColor(null, 14411491);
            }

            if (this.bannerImage != null) {
                // Centres the banner horizontally. A banner at least as tall as the screen is
                // bottom-aligned; a shorter one is centred in the height minus 8, e.g. (160 - 8 -
                // 100) >> 1 = 26.
                MonopolyCanvas.drawImage(this.bannerImage, screenWidth - this.bannerImage.getWidth() >> 1,
                        this.bannerImage.getHeight() >= screenHeight ? screenHeight - this.bannerImage.getHeight() : screenHeight - 8 - this.bannerImage.getHeight() >> 1);
            }

            // In the last phase the icon waits off screen, then over the final 750 ms eases in
            // from the left and down to y = 10; at timer 375 both eases are halfway.
            if (this.splashStep == 2) {
                MonopolyCanvas.fillRectColor(null, 4228177);
                int iconX = -screenWidth;
                int iconY = -screenHeight;
                if (this.timer <= 750) {
                    iconX = this.easedPosition(-screenWidth, 0, 750 - this.timer, 750, 0);
                    iconY = this.easedPosition(this.centerY, 10, 750 - this.timer, 750, 4);
                }

                MonopolyCanvas.drawImage(this.titleLogo, iconX + (screenWidth - this.titleLogo.getWidth() >> 1), iconY);
                if (this.timer <= 0) {
                    this.changeState(2);
                }
            }
        } else if (this.mode == 23) {
            this.paintAll();
        } else if (this.mode == 28) {
            this.paintList();
        } else if (this.mode == 25) {
            this.paintDetail();
        } else if (this.mode == 7) {
            clearMenu();
            this.paintSetup();
        } else if (this.mode == 3) {
            clearMenu();
            MonopolyCanvas.drawTextShadowed(MonopolyCanvas.loadText(33), screenWidth - MonopolyCanvas.measureTextPadded(MonopolyCanvas.loadText(33)) >> 1, 0);
            this.paintCellList();
        } else if (this.mode == 42) {
            this.paintPicker();
        } else if (this.mode != 70 && this.mode != 4 && this.mode != 5) {
            if (this.mode == 8) {
                clearMenu();
                this.paintCellList();
            } else if (this.mode == 2) {
                if (this.bannerImage != null) {
                    MonopolyCanvas.drawImage(this.bannerImage, screenWidth - this.bannerImage.getWidth() >> 1, screenHeight - this.bannerImage.getHeight());
                } else {
                    MonopolyCanvas.fillRectColor(null, 4228177);
                }

                MonopolyCanvas.drawImage(this.titleLogo, screenWidth - this.titleLogo.getWidth() >> 1, 10);
                PackedText selected = this.bottomMenu.getSelectedText();
                // During the 250 ms swap in subStates 7 and 8, the selected text and the label
                // slide across in opposite directions, while the offset pulls them up to two text
                // heights apart vertically.
                if (this.timer > 0 && (this.subState == 7 || this.subState == 8)) {
                    int offset = this.easedPosition(0, MonopolyCanvas.getTextHeight() * 2, 250 - this.timer, 250, 0);
                    if (this.subState == 7) {
                        MonopolyCanvas.drawTextShadowed(selected, this.easedPosition(-MonopolyCanvas.measureTextPadded(selected), screenWidth - MonopolyCanvas.measureTextPadded(selected) >> 1, 250 - this.timer, 250, 0),
                                screenHeight - 8 - MonopolyCanvas.getTextHeightPadded() - 5 - MonopolyCanvas.getTextHeightPadded() * 2 + offset);
                        PackedText label = this.label;
                        MonopolyCanvas.drawTextShadowed(label, this.easedPosition(screenWidth - MonopolyCanvas.measureTextPadded(label) >> 1, screenWidth, 250 - this.timer, 250, 0),
                                screenHeight - 8 - MonopolyCanvas.getTextHeightPadded() - 5 - offset);
                    } else if (this.subState == 8) {
                        MonopolyCanvas.drawTextShadowed(selected, this.easedPosition(screenWidth, screenWidth - MonopolyCanvas.measureTextPadded(selected) >> 1, 250 - this.timer, 250, 0),
                                screenHeight - 8 - MonopolyCanvas.getTextHeightPadded() - 5 - MonopolyCanvas.getTextHeightPadded() * 2 + offset);
                        PackedText label = this.label;
                        MonopolyCanvas.drawTextShadowed(label, this.easedPosition(screenWidth - MonopolyCanvas.measureTextPadded(label) >> 1, -MonopolyCanvas.measureTextPadded(label), 250 - this.timer, 250, 0),
                                screenHeight - 8 - MonopolyCanvas.getTextHeightPadded() - 5 - offset);
                    }
                } else if (selected != null) {
                    MonopolyCanvas.drawTextShadowed(selected, screenWidth - MonopolyCanvas.measureTextPadded(selected) >> 1, screenHeight - 8 - MonopolyCanvas.getTextHeightPadded() - 5);
                    // Arrows on both sides of the selection bounce in and out
                    int bounce;
                    // Folds the 500 ms ease into a back-and-forth motion: with a clip width of 8,
                    // an eased value of 6 is over half and becomes 2, so the arrows move between 0
                    // and 4 pixels out.
                    if ((bounce = this.easedPosition(0, this.layout.getBoundsWidth(), this.timer, 500, 0)) > this.layout.getBoundsWidth() >> 1) {
                        bounce = this.layout.getBoundsWidth() - bounce;
                    }

                    this.layout.setSequence(7);
                    // Places the left arrow before the text by one clip width, the bounce and half
                    // a width; the right arrow mirrors it after the text.
                    this.layout.draw((screenWidth - MonopolyCanvas.measureTextPadded(selected) >> 1) - this.layout.getBoundsWidth() - bounce - (this.layout.getBoundsWidth() >> 1),
                            screenHeight - 8 - MonopolyCanvas.getTextHeightPadded() - 5 + (MonopolyCanvas.getTextHeightPadded() - this.layout.getBoundsHeight() >> 1));
                    this.layout.setSequence(8);
                    this.layout.draw((screenWidth + MonopolyCanvas.measureTextPadded(selected) >> 1) + bounce + (this.layout.getBoundsWidth() >> 1),
                            screenHeight - 8 - MonopolyCanvas.getTextHeightPadded() - 5 + (MonopolyCanvas.getTextHeightPadded() - this.layout.getBoundsHeight() >> 1));
                }
            } else {
                // Board view: outlines the square at boardX,boardY of size boardSize, then fills the strips
                // above, below, left and right of it with the background colour.
                MonopolyCanvas.drawRectOutline(new Rect(boardX, boardY, boardSize, boardSize), 0);
                this.body.set(0, 0, screenWidth, boardY);
                MonopolyCanvas.fillRectColor(this.body, 4228177);
                this.body.y = boardY + boardSize;
                this.body.height = boardY - this.cellHeight + 1;
                MonopolyCanvas.fillRectColor(this.body, 4228177);
                this.body.set(0, boardY, boardX, screenHeight - this.cellHeight - 8);
                MonopolyCanvas.fillRectColor(this.body, 4228177);
                this.body.x = boardX + boardSize;
                MonopolyCanvas.fillRectColor(this.body, 4228177);
                this.drawGradientFrame(this.background, this.boardMargin, 0, 8421504);
                // Insets body inside background by slots[0] plus one pixel and clips to it, so the
                // board cannot draw outside the inset area.
                this.body.copyInset(this.background, this.slots[0].width + 1, this.slots[0].height + 1);
                MonopolyCanvas.fillRectColor(this.body, 14348512);
                MonopolyCanvas.pushClip();
                MonopolyCanvas.intersectClip(this.body);
                // Skips drawing the board when the action list is shown and at least as large as
                // the inset area in both directions.
                if (!this.actionDone || this.drawList.getWidth() < this.body.width || this.drawList.getHeight() < this.body.height) {
                    int space = GameState.current().spaceIndex;
                    int progress = -1;
                    // While a piece moves, the timer counts down through one step per space. With
                    // stepTime 200, startTime 300, start space 5 and end space 8, endTime is 900;
                    // at timer 650 one step has passed, so space is 8 - 1 - 1 = 6 and progress is
                    // (200 - 150) * 100 / 200 = 25.
                    if (this.mode == 39 && this.subState == 3) {
                        int stepTime = this.animator.getSequenceDuration(GameState.getCurrentPlayer(), 2);
                        int endTime = this.animator.getSequenceDuration(GameState.getCurrentPlayer(), 3) + stepTime * (this.animData[1] - this.animData[0]);
                        int startTime = this.animator.getSequenceDuration(GameState.getCurrentPlayer(), 3);
                        if (this.timer > startTime && this.timer < endTime) {
                            space = this.animData[1] - (this.timer - startTime) / stepTime;
                            --space;
                            progress = (stepTime - (this.timer - startTime) % stepTime) * 100 / stepTime;
                        } else {
                            space = this.timer > startTime ? this.animData[0] : this.animData[1];
                            progress = 0;
                        }

                        if (space == this.animData[1]) {
                            progress = 0;
                        }

                        // The end space can pass 39 when the move goes past the start, so one lap
                        // of 40 is taken off.
                        if (space >= 40) {
                            space -= 40;
                        }
                    }

                    // A progress of -1 means no move is being animated, so the board is painted as
                    // it is; mode 24 always paints it that way too.
                    if (this.mode == 24 || progress == -1) {
                        this.animator.paint();
                    } else {
                        this.animator.moveToSpace(space, progress);
                    }

                    // For a valid board position in mode 24, a row of sequence-0 tiles is drawn
                    // along the inset's top edge, one clip width apart, before drawBoard.
                    if (this.mode == 24 && this.boardPos >= 0 && this.boardPos < 40) {
                        this.layout.setSequence(0);

                        for (int x = 0; x < this.background.width + this.layout.getBoundsWidth(); x += this.layout.getBoundsWidth()) {
                            this.layout.draw(x + this.background.x, this.background.y + this.slots[0].height - 1);
                        }
                    }
                    this.drawBoard();
                }

                MonopolyCanvas.popClip();
                // The scrolling text is only drawn once the inset is at least 2 pixels and the
                // action list does not cover the whole frame.
                if (this.slots[0].width >= 2 && (!this.actionDone || this.drawList.getWidth() < this.background.width || this.drawList.getHeight() < this.background.height)) {
                    this.drawScrollingText();
                }

                if (this.mode == 39 && this.subState == 0) {
                    this.drawMenuColumns(this.timer, GameState.getNextPlayer(), GameState.getCurrentPlayer());
                } else {
                    this.drawMenuColumns(-1, this.mode == 24 ? this.viewedPlayer : GameState.getCurrentPlayer(), -1);
                }
            }
        } else {
            // Modes 70, 4 and 5 share the background and soft keys and differ only in their title
            // text.
            clearMenu();
            this.drawSoftKeys();
            if (this.mode == 4) {
                MonopolyCanvas.drawTextShadowed(MonopolyCanvas.loadText(36), screenWidth - MonopolyCanvas.measureTextPadded(MonopolyCanvas.loadText(36)) >> 1, 0);
                // The text id comes from menuTable row 0, and two arrows are drawn to its left and
                // right, as on the title menu.
                MonopolyCanvas.drawTextShadowed(MonopolyCanvas.loadText(this.menuTable[0][1] + this.menuTable[0][3]), screenWidth - MonopolyCanvas.measureTextPadded(MonopolyCanvas.loadText(this.menuTable[0][1] + this.menuTable[0][3])) >> 1, screenHeight - 8 - (MonopolyCanvas.getTextHeightPadded() * 3 >> 1));
                this.layout.setSequence(7);
                this.layout.draw(screenWidth - MonopolyCanvas.measureText(MonopolyCanvas.loadText(this.menuTable[0][1] + this.menuTable[0][3])) - this.layout.getBoundsWidth() * 3 >> 1, screenHeight - 8 - (MonopolyCanvas.getTextHeight() * 3 >> 1) + (MonopolyCanvas.getTextHeight() - this.layout.getBoundsHeight() >> 1));
                this.layout.setSequence(8);
                this.layout.draw(screenWidth + MonopolyCanvas.measureText(MonopolyCanvas.loadText(this.menuTable[0][1] + this.menuTable[0][3])) + this.layout.getBoundsWidth() >> 1, screenHeight - 8 - (MonopolyCanvas.getTextHeight() * 3 >> 1) + (MonopolyCanvas.getTextHeight() - this.layout.getBoundsHeight() >> 1));
            } else if (this.mode == 5) {
                MonopolyCanvas.drawTextShadowed(MonopolyCanvas.loadText(37), screenWidth - MonopolyCanvas.measureTextPadded(MonopolyCanvas.loadText(37)) >> 1, 0);
            } else {
                MonopolyCanvas.drawTextShadowed(MonopolyCanvas.loadText(35), screenWidth - MonopolyCanvas.measureTextPadded(MonopolyCanvas.loadText(35)) >> 1, 0);
            }
        }

        MonopolyCanvas.needsBarRedraw = true;
        if (this.mode == 42 && this.pickerMode == 1) {
            MonopolyCanvas.fillRectAt(0, 152, 128, 10, 21896);
        }

        this.drawTextBoxOrSoftKeys();
        // Timeline of the two sprites while the timer counts down: from 3500 to 2500 they slide
        // from the start to the middle point, from 2500 to 2000 they hop, from 2000 to 1650 they
        // ease to the rest point, from 1650 to 500 they stay still, and crossing 500 starts moving
        // the current player's piece.
        if (this.mode == 39 && this.subState == 1) {
            if (this.timer <= 500 && this.timer + this.elapsed > 500) {
                this.animator.startMoveToCenter(GameState.current().spaceIndex, this.timer);
            } else if (this.timer >= 500) {
                if (this.timer < 1650) {
                    this.diceSprite.setSequence(-1);

                    for (int base = 0; base <= 8; base += 8) {
                        this.diceSprite.setSequence(6 + this.animData[base] - 1);
                        this.diceSprite.draw(this.animData[base + 6] - (this.diceSprite.getBoundsWidth() >> 1), this.animData[base + 7] - (this.diceSprite.getBoundsHeight() >> 1));
                    }
                } else if (this.timer < 2000) {
                    for (int base = 0; base <= 8; base += 8) {
                        // untilRest is the timer minus 1650, so the time argument 850 - untilRest
                        // runs from 500 at timer 2000 up to 850 at timer 1650.
                        int untilRest = this.timer - 1150 - 500;
                        int x = this.easedPosition(this.animData[base + 3], this.animData[base + 6], 850 - untilRest, 850, 0);
                        int y = this.easedPosition(this.animData[base + 4], this.animData[base + 7], 850 - untilRest, 850, 0);
                        this.diceSprite.setSequence(6 + this.animData[base] - 1);
                        this.diceSprite.draw(x - (this.diceSprite.getBoundsHeight() >> 1), y - (this.diceSprite.getBoundsHeight() >> 1));
                    }
                } else if (this.timer < 2500) {
                    for (int base = 0; base <= 8; base += 8) {
                        int untilRest = this.timer - 1150 - 500;
                        this.diceSprite.setSequence(13);
                        this.diceSprite.setTime(850 - untilRest);
                        int x = this.easedPosition(this.animData[base + 3], this.animData[base + 6], 850 - untilRest, 850, 0);
                        int y = this.easedPosition(this.animData[base + 4], this.animData[base + 7], 850 - untilRest, 850, 0);
                        int hopY;
                        // The first half of the hop (timer above 2250) eases upward with curve 2
                        // and the second half eases back down with curve 1. Timer 2400 gives
                        // untilRest 750 and argument 100, and timer 2100 gives untilRest 450 and
                        // also argument 100.
                        if (untilRest - 350 > 250) {
                            hopY = y - this.easedPosition(0, this.animData[base + 5], 850 - untilRest, 250, 2);
                        } else {
                            hopY = y - this.easedPosition(0, this.animData[base + 5], untilRest - 350, 250, 1);
                        }

                        this.diceSprite.draw(x - (this.diceSprite.getBoundsWidth() >> 1), hopY - (this.diceSprite.getBoundsWidth() >> 1));
                        this.diceSprite.setSequence(12);
                        this.diceSprite.setTime(850 - untilRest);
                        this.diceSprite.draw(x - (this.diceSprite.getBoundsHeight() >> 1), hopY - (this.diceSprite.getBoundsHeight() >> 1));
                    }
                } else if (this.timer < 3500) {
                    for (int base = 0; base <= 8; base += 8) {
                        // untilMiddle is the timer minus 2500, so it runs from 1000 down to 0 over
                        // this phase.
                        int untilMiddle = this.timer - 500 - 350 - 1150 - 500;
                        this.diceSprite.setSequence(13);
                        this.diceSprite.setTime(500 - untilMiddle);
                        int x = this.easedPosition(this.animData[base + 1], this.animData[base + 3], 1000 - untilMiddle, 1000, 2);
                        int y = this.easedPosition(this.animData[base + 2], this.animData[base + 4], 1000 - untilMiddle, 1000, 1);
                        this.diceSprite.draw(x - (this.diceSprite.getBoundsHeight() >> 1), y - (this.diceSprite.getBoundsHeight() >> 1));
                        this.diceSprite.setSequence(12);
                        this.diceSprite.setTime(500 - untilMiddle);
                        this.diceSprite.draw(x - (this.diceSprite.getBoundsWidth() >> 1), y - (this.diceSprite.getBoundsWidth() >> 1));
                    }
                }
            }
        }

        if (this.mode == 39 && this.subState == 10 && this.timer <= 750) {
            // The card id is getCardIndex plus 16 per deck. In subState 10 the card drops
            // from y = -64 to its resting row over the last 750 ms of the timer.
            this.paintCard(screenWidth - 116 >> 1, this.easedPosition(-64, screenHeight - 64 - 16, 750 - this.timer, 750, 4), GameState.getCardIndex() + GameState.getCardDeck() * 16, 0);
        } else if (this.mode == 39 && this.subState == 9 && this.timer <= 750) {
            // Deck 0 uses sequence 0 and any other deck uses 2; over 750 ms the sprite
            // rises from the vertical centre to just above the top edge.
            this.deckSprite.setSequence(GameState.getCardDeck() == 0 ? 0 : 2);
            this.deckSprite.setTime(750 - this.timer);
            this.deckSprite.draw(screenWidth - this.deckSprite.getBoundsWidth() >> 1, this.easedPosition(screenHeight - this.deckSprite.getBoundsHeight() >> 1, -this.deckSprite.getBoundsHeight(), 750 - this.timer, 750, 1));
        } else if (this.mode == 39 && this.subState == 11) {
            this.paintCard(this.easedPosition(-116, screenWidth - 116 >> 1, this.timer, 500, 4), screenHeight - 64 - 16, GameState.getCardIndex() + GameState.getCardDeck() * 16, -1);
        } else if (this.mode == 39 && this.subState == 12) {
            this.paintCard(screenWidth - 116 >> 1, screenHeight - 64 - 16, GameState.getCardIndex() + GameState.getCardDeck() * 16, -1);
        } else if (this.mode == 22 || this.mode == 43) {
            this.paintCard(screenWidth - 116 >> 1, screenHeight - 64 - 16, GameState.getCardIndex() + GameState.getCardDeck() * 16, this.timer);
        }

        if (this.mode == 39 && this.subState == 3) {
            int stepTime = this.animator.getSequenceDuration(GameState.getCurrentPlayer(), 2);
            int endTime = this.animator.getSequenceDuration(GameState.getCurrentPlayer(), 3) + stepTime * (this.animData[1] - this.animData[0]);
            int startTime = this.animator.getSequenceDuration(GameState.getCurrentPlayer(), 3);
            int space;
            if (this.timer > startTime && this.timer < endTime) {
                space = this.animData[1] - (this.timer - startTime) / stepTime;
                --space;
            } else {
                space = this.timer > startTime ? this.animData[0] : this.animData[1];
            }

            if (space >= 40) {
                space -= 40;
            }

            // Passing the start space is handled only once per move
            if (this.animData[2] == 0 && space < this.animData[0]) {
                this.animData[2] = 1;
                if (GameState.current().human) {
                    MonopolyCanvas.randomInt(5);
                    MonopolyCanvas.randomInt(20);
                    MonopolyCanvas.randomInt(5);
                    this.playSoundEffect(-1);
                }
            }
        }

        if (this.mode == 16 || this.mode == 39 && (this.subState == 2 || this.subState == 3 || this.subState == 4)) {
            MonopolyCanvas.drawTextShadowed(this.headerText, screenWidth - MonopolyCanvas.measureTextPadded(this.headerText) >> 1, this.background.y);
        }

        // Only one overlay can show per frame: the action list needs a finished action and no
        // sub view, while the bottom menu needs an open dialog and the sub view.
        if (this.actionDone && !this.subViewOpen) {
            this.drawList.paint();
        }

        if (this.dialogOpen && this.subViewOpen) {
            this.bottomMenu.paint();
        }
    }

    // Maps a key code to an action id; returns -1 when the key was handled here
    private int mapKey(int key, int fallback) {
        // Key -1 passes through as -1. Codes 271, 272 and 2 give action 14, and 273, 277 and 4
        // give 13. Codes 275 and 276 enter or leave the sub view, and 274 and 3 dispatch action
        // 18; all four return -1. Any other code returns the caller's fallback.
        if (key == -1) {
            return -1;
        } else if (key != 271 && key != 272 && key != 2) {
            if (key != 273 && key != 277 && key != 4) {
                if (key == 275) {
                    this.enterSubView();
                    return -1;
                } else if (key == 276) {
                    this.exitSubView();
                    return -1;
                } else if (key != 274 && key != 3) {
                    if (key == 278) {
                        // This code also gives action 14, but the counter is cleared first.
                        this.tableRow = 0;
                        return 14;
                    } else {
                        return fallback;
                    }
                } else {
                    this.dispatchAction(18);
                    return -1;
                }
            } else {
                return 13;
            }
        } else {
            return 14;
        }
    }

	/*
	 * Holds menu, popup and board-screen state, turns raw key codes into menu movement or actions
	 * according to mode, and carries out chosen actions by changing state, building drawList popups or
	 * calling the GameState game model.
	 */

    /**
     * Always returns true, so every key counts as consumed. The checks run in a fixed order: hold
     * counters first, then key remapping, then an open dialog, mode 1, a pending popup, and last
     * the per-mode handling.
     */
    public final boolean handleKey(int type, int key) {
      // Repeated presses only raise the count; the timer is set on the first press only, so
      // holding both a second time does not restart it.
      if (key == 4) {
        leftHeld++;
        if (leftHeld == 1)
        leftRepeatTimer = 1000;
      } else if (key == 5) {
        rightHeld++;
        if (rightHeld == 1)
        rightRepeatTimer = 1000;
      }

      // Key 13 becomes 17 or 18 while a direction is held. The second check only applies when the
      // first did not fire, because a rewritten key is no longer 13.
      if (key == 13 && showsMenuKey())
        if (leftSoftKey == 275) {
          key = 17;
        } else {
          key = 18;
        }
      if (key == 13 && showsCloseKey())
        if (leftSoftKey == 276) {
          key = 17;
        } else {
          key = 18;
        }

      // A remapped key goes through mapKey with the matching cursor; a result of -1 swallows the
      // key.
      if (key == 17) {
        key = mapKey(leftSoftKey, key);
        if (key == -1)
          return true;
      } else if (key == 18)
        {
          key = mapKey(rightSoftKey, key);
          if (key == -1) {
            return true;
          }
        }

      // An open dialog in the sub view takes input before any mode, so the mode handlers below
      // never see those keys.
      if ((dialogOpen) && (subViewOpen)) {
        bottomMenu.handleInput(type, key);
        return true;
      }
      // Key 13 asks the app to stop. Any other key leaves the screen only after timer reaches zero
      // and splashStep equals 2; earlier keys are silently consumed.
      if (mode == 1) {
        if (key == 13) {
          MonopolyCanvas.requestStop();
        } else if ((timer <= 0) && (splashStep == 2))
          changeState(2);
        return true;
      }

      // A popup built by dispatchAction captures keys while drawList is laid out, unless
      // the sub view is open.
      if ((actionDone) && (drawList.laidOut) && (!subViewOpen))
      {
        drawList.handleInput(type, key);
        return true;
      }
      if (mode == 2) {
        // Keys 4 and 5 set subState to 7 or 8 and start a 250 timer, then become 2 or 3 so the
        // menu still moves. For example, key 5 gives subState 8 and then moves as key 3. Raw keys
        // 2 and 3 are ignored.
        if ((key == 4) || (key == 5)) {
          subState = (3 + key);

          timer = 250;
          label = bottomMenu.getSelectedText();
          key -= 2;
        } else if ((key == 2) || (key == 3)) return true;

        if (key == 13) {
          // Confirm goes to dispatchAction as action 18, which in mode 2 builds the exit
          // confirmation popup.
          dispatchAction(18);

          return true;
        }
        bottomMenu.handleInput(type, key);

        return true;
      }if ((mode == 42)) {
        handlePickerKey(key);
        return true;
      }

      // These three modes share scrolling and confirm handling. Confirm leaves through savedMode
      // in the sub view, and to state 2 otherwise.
      if ((mode == 70) || (mode == 4) || (mode == 5)) {
        if (key == 2) {
          scrollUp();
          return true;
        }if (key == 3) {
          scrollDown();
          return true;
        }if (key == 13) {
          showCardText();
          if (subViewOpen) {
            flushPending(savedMode);
            enterSubView();
            mode = savedMode;
          } else {
            changeState(2);
          }
          return true;
        }
        if (mode == 4) {
          // The description is reloaded only when moveSetupCursor changed the value in row 0. Its text
          // id is 46 plus that value, so value 1 loads id 47. Values 2 and 6 replace it with
          // formatted texts.
          int previousValue = menuTable[0][3];
          moveSetupCursor(key);
          if (menuTable[0][3] != previousValue) {
            label = MonopolyCanvas.loadText(46 + menuTable[0][3]);
            if (menuTable[0][3] == 2) {
              label = MonopolyCanvas.loadText(48);

              formatArgs[0] = MonopolyCanvas.loadText(56);
              formatArgs[1] = MonopolyCanvas.loadText(55);
              formatArgs[2] = MonopolyCanvas.loadText(59);
              // The price text is formatted from the first three arguments, then stored in
              // formatArgs[2] so the outer label embeds it.
              priceLabel = MonopolyCanvas.loadText(53).format(formatArgs);
              formatArgs[2] = priceLabel;
              label = label.format(formatArgs);
            } else if (menuTable[0][3] == 6) {
              // All three format slots receive the same text.
              formatArgs[0] = (formatArgs[1] = (formatArgs[2] = MonopolyCanvas.loadText(54)));

              label = label.format(formatArgs);
            }

            setListContent(label);
          }
        }
      }
      else if (mode == 23) {
        handleExchangeKey(key);
      }
      else if (mode == 24) {
        handleBoardKey(key);
      }
      else if (mode == 25) {
        handleSelect(key);
      }
      else if ((mode == 28))
      {
        drawList.handleInput(type, key);
      }
      else if (mode == 7) {
        handleSetupKey(type, key);
      }
      else if (mode == 39)
      {
        // The lock lasts until key 14 or 1 is released.
        if ((key == 14) || (key == 1))
          fastForward = true;
      }
      else if (mode == 3) {
        // Keys other than confirm only move the settings cursor. Confirm copies the grid into the
        // flags, applies audio, leaves, and saves settings.
        if (key != 13) {
          moveSetupCursor(key);

          return true;
        }
        MonopolyCanvas.settingFlags[0] = (menuTable[0][3] != 0);
        MonopolyCanvas.settingFlags[3] = (menuTable[2][3] != 0);
        // Row 3 drives two flags: any nonzero value sets flag 5, and only the value 2 sets flag 6.
        MonopolyCanvas.settingFlags[5] = (menuTable[3][3] != 0);
        MonopolyCanvas.settingFlags[6] = (menuTable[3][3] == 2);

        applyAudioSettings();

        if (subViewOpen) {
          flushPending(savedMode);
          enterSubView();
          mode = savedMode;
          MonopolyCanvas.stopSound();
        } else {
          changeState(2);
        }
        MonopolyCanvas.saveSettings();
      } else if (mode == 43) {
        // Key 14 or 1 moves on to state 22, where the card is then shown.
        if ((key == 14) || (key == 1))
          changeState(22);
      } else if (mode == 22) {
        if (key == 2) {
          scrollUp();
        } else if (key == 3) {
          scrollDown();
        } else if ((key == 14) || (key == 1))
          dispatchAction(0);
      } else if (mode == 8) {
        // Key 14, 13 or 1 leaves this screen, using the same sub view or state 2 choice as the
        // settings screens.
        if ((key == 14) || (key == 13) || (key == 1))
          if (subViewOpen) {
            flushPending(savedMode);
            enterSubView();
            mode = savedMode;
          } else {
            changeState(2);
          }
      }
      return true;
    }

    /**
     * Undoes the hold counts from handleKey and releases the mode 39 lock.
     */
    public final boolean handleKeyRelease(int key)
    {
      if (key == 4) {
        leftHeld -= 1;
      } else if (key == 5) {
        rightHeld -= 1;
      }
      // Clamping keeps a release without a matching press from pushing the counts below zero.
      if (leftHeld < 0) {
        leftHeld = 0;
      }
      if (rightHeld < 0) {
        rightHeld = 0;
      }
      // Because of the grouping, key 1 clears the lock whether or not it is set, while key 14
      // clears it only when it is set.
      if (((fastForward) && (key == 14)) || (key == 1))
        fastForward = false;
      return true;
    }

    /**
     * Runs a chosen menu action. A choice in an open dialog is handled first and returns early;
     * otherwise the current mode decides.
     */
    public final void dispatchAction(int action)
    {
      int amount;

      int result;
      // The dialog is closed before the choice is read, so only action 23, which rebuilds
      // bottomMenu, leaves it open. Actions 65 and -2 go back into the sub view, and every
      // unlisted action exits it.
      if (dialogOpen) {
        dialogOpen = false;
        if (action == 22) {
          exitSubView();

          return;
        }if (action == 15) {
          changeState(3);

          return;
        }if (action == 16) {
          changeState(4);

          return;
        }if (action == 17) {
          changeState(5);

          return;
        }if (action == 24) {
          changeState(8);
          return;
        }if (action == 38) {
          exitSubView();
          changeState(2);

          return;
        }if (action == 23) {
          bottomMenu.reset();
          bottomMenu.addItemById(78, -1, 2);
          bottomMenu.addPlainItemById(104);

          bottomMenu.addPlainItemById(425);
          bottomMenu.addItemById(80, 38, 1);
          bottomMenu.addItemById(81, 65, 1);
          bottomMenu.layout();
          bottomMenu.select(3);
          dialogOpen = true;
          setSoftKeys(273, 271);
          return;
        }if ((action == 65) || (action == -2)) {
          enterSubView();
          return;
        }

        exitSubView();

        return;
      }

      int detailTextId;

      // Cleared before every mode branch; branches that show a popup set it again, which makes
      // handleKey route the next keys to drawList.
      actionDone = false;
      switch (mode) {
      case 0:
        // Actions 64 and 65 set or clear flag 0. Any other action requests a stop, yet audio is
        // still applied and the state still moves to 1.
        if (action == 64) {
          MonopolyCanvas.settingFlags[0] = true;
        } else if (action == 65)
          MonopolyCanvas.settingFlags[0] = false;
        else {
          MonopolyCanvas.requestStop();
        }
        applyAudioSettings();

        changeState(1);
        return;
      case 2:

        // subState and timer are reset for every action in mode 2, including ones that only open a
        // popup.
        subState = 6;

        timer = 500;
        // The values given with items 80 and 81, here 39 and 65, match actions handled in this
        // branch. Action 39 leads to state 7, and 65 is the value used throughout for cancel.
        if (action == 14) {
          drawList.reset();
          drawList.addPlainItemById(32);
          drawList.addPlainItemById(105);

          drawList.addItemById(80, 39, 1);
          drawList.addItemById(81, 65, 1);
          drawList.select(2);
          drawList.layout();
          actionDone = true;

          setSoftKeys(273, 271); return;
        }if (action == 39) {
          changeState(7);
          return;
        }if (action == 13) {
          changeState(10);

          return;
        }if (action == 70) {
          changeState(70);

          return;
        }if (action == 15) {
          changeState(3);
          return;
        }if (action == 128) {
          MonopolyCanvas.stopSound();
          changeState(42);

          return;
        }if (action == 16) {
          changeState(4);
          return;
        }if (action == 17) {
          changeState(5);
          return;
        }if (action == 18) {
          drawList.reset();
          drawList.addPlainItemById(38);
          drawList.addPlainItemById(108);

          drawList.addItemById(80, 26, 1);
          drawList.addItemById(81, 65, 1);
          drawList.select(2);
          drawList.layout();
          actionDone = true;

          setSoftKeys(273, 271); return;
        }if (action == 26) {
          MonopolyCanvas.saveSettings();
          MonopolyCanvas.requestStop();
          return;
        }changeState(2);
        return;
      case 3:
        if (action == 64) {
          GameState.resetStats();
          MonopolyCanvas.saveSettings();
        }
        setSoftKeys(273, 271);
        return;
      case 13:
        if (action == 20) {
          GameState.current().setBuying(true);

          changeState(19);
          return;
        }
        if (action == 28) {
          // The fee is 50 while jailed and 0 otherwise. A result of -1 adds the refusal lines to
          // the list already in drawList.
          if (GameState.current().tryPay(GameState.current().isInJail() ? 50 : 0, false) != -1) {
            changeState(33);
            return;
          }drawList.addPlainItemById(64);
          drawList.addPlainItemById(GameState.current().isInJail() ? 234 : 233);
          drawList.addPlainItemById(425);
          drawList.addPlainItemById(8);
          drawList.layout();
          actionDone = true;
          return;
        }if (action == 19) {
          drawList.reset();
          // The confirm item carries action 20, which marks the player as buying. When the player
          // can't buy, the shortfall is shown instead: a price of 200 and money of 150 show 50.
          if (GameState.current().canBuy(GameState.current().spaceIndex)) {
            drawList.addPlainItemById(260);
            drawList.addPlainItemById(236);
            drawList.addPlainItemById(282 + GameState.current().spaceIndex);
            priceLabel = formatScore(GameState.getPrice(GameState.current().spaceIndex), true);
            label = MonopolyCanvas.concatText(MonopolyCanvas.loadText(227), priceLabel);

            label = label.concat(MonopolyCanvas.loadText(408));

            drawList.addItem(label);
            drawList.addItemById(80, 20, 1);
            drawList.addItemById(81, 65, 1);
            drawList.select(4);
          }
          else {
            drawList.addPlainItemById(229);
            drawList.addPlainItemById(230);
            priceLabel = formatScore(GameState.getPrice(GameState.current().spaceIndex) - GameState.current().money, true);

            label = MonopolyCanvas.concatText(MonopolyCanvas.loadText(231), priceLabel);

            label = MonopolyCanvas.concatText(label, MonopolyCanvas.loadText(232));

            drawList.addItem(label);
            drawList.addPlainItemById(425);
            drawList.addPlainItemById(8);
          }

          drawList.layout();

          actionDone = true;

          return;
        }if (action == 2) {
          drawList.reset();
          // The 50 fee is offered only when it can be paid, and its confirmation carries action
          // 35. A poorer player gets a message only.
          if (GameState.current().money >= 50) {
            drawList.addPlainItemById(260);

            priceLabel = formatScore(50, true);
            label = MonopolyCanvas.concatText(MonopolyCanvas.loadText(110), priceLabel);

            label = label.concat(MonopolyCanvas.loadText(408));

            drawList.addItem(label);
            drawList.addItemById(80, 35, 1);
            drawList.addItemById(81, 65, 1);
            drawList.select(2);
          }
          else {
            drawList.addPlainItemById(229);
            drawList.addPlainItemById(112);
            drawList.addPlainItemById(425);
            drawList.addPlainItemById(8);
          }

          drawList.layout();
          actionDone = true;

          return;
        }if (action == 3) {
          drawList.reset();
          drawList.addPlainItemById(260);
          drawList.addPlainItemById(111);
          drawList.addItemById(80, 36, 1);
          drawList.addItemById(81, 65, 1);
          drawList.select(2);
          drawList.layout();
          actionDone = true;

          return;
        }if (action == 21) {
          drawList.reset();
          drawList.addPlainItemById(260);

          label = MonopolyCanvas.concatText(MonopolyCanvas.loadText(237), MonopolyCanvas.loadText(282 + GameState.current().spaceIndex));

          label = label.concat(MonopolyCanvas.loadText(408));

          drawList.addItem(label);
          drawList.addItemById(80, 71, 1);
          drawList.addItemById(81, 65, 1);
          drawList.select(2);
          drawList.layout();
          actionDone = true;

          return;
        }if (action == 71) {
          GameState.current().setBuying(false);

          changeState(28);
          return;
        }
        if (action == 8) {
          changeState(18);
          return;
        }
        // Actions 0 and 37 skip this block and reach the roll handling below. Any other unlisted
        // action redisplays state 13.
        if ((action != 0) && (action != 37)) {
          if (action == 1) {
            // A player in debt, or a jailed player who must leave, first gets a
            // confirmation carrying action 25; otherwise the turn moves straight to state 37.
            if ((GameState.current().isInDebt()) || (GameState.current().mustLeaveJail())) {
              drawList.reset();
              drawList.addPlainItemById(260);
              label = MonopolyCanvas.loadText(63).concat(MonopolyCanvas.loadText(408));

              drawList.addItem(label);
              drawList.addPlainItemById(106);
              drawList.addItemById(80, 25, 1);
              drawList.addItemById(81, 65, 1);
              drawList.select(3);
              drawList.layout();
              actionDone = true;

              return;
            }changeState(37);

            return;
          }if (action == 27) {
            drawList.reset();
            drawList.addPlainItemById(260);
            drawList.addPlainItemById(107);

            drawList.addItemById(80, 28, 1);
            drawList.addItemById(81, 65, 1);
            drawList.select(2);
            drawList.layout();
            actionDone = true;

            return;
          }if (action == 25) {
            if (GameState.current().isInJail()) {
              GameState.current().leaveJail(true);
            }
            changeState(37);
            return;
          }if ((action == 35) || (action == 36)) {
            // Action 35 leaves jail by payment and action 36 by card. The released flag then picks
            // state 15 or a return to the turn menu.
            if (action == 35) {
              GameState.current().leaveJail(false);
            } else {
              GameState.current().useJailCard();
            }
            if (GameState.current().released) {
              changeState(15);

              return;
            }

            changeState(13); return;
          }if (action == 4) {
            computerTrade = false;

            changeState(23);
            return;
          }if (action == 5) {
            changeState(24);
            return;
          }changeState(13);
          return;
        }

        // A jailed player who has not rolled is asked to confirm with action 37. After that, or
        // when not jailed, action 0 or 37 goes to the roll state 14.
        if ((GameState.current().isInJail()) && (action == 0)) {
          if (!GameState.current().hasRolled()) {
            drawList.reset();
            drawList.addPlainItemById(260);
            drawList.addPlainItemById(109);

            drawList.addPlainItemById(425);
            drawList.addItemById(80, 37, 1);
            drawList.addItemById(81, 65, 1);
            drawList.select(3);
            drawList.layout();
            actionDone = true;

            return;
          }changeState(14);
          return;
        }

        changeState(14);

        return;
      case 15:
        // A jailed player is released only on a double; otherwise they stay and the turn menu
        // returns.
        if (GameState.current().isInJail())
          if (GameState.rolledDouble()) {
            GameState.current().release();

            changeState(16); } else {
            GameState.current().stayInJail();
            changeState(13);
          }
        else {
          changeState(16);
        }
        return;
      case 17:
        // A player not on square 0 goes to state 18. On square 0 there is no break, so control
        // falls into case 18 and the landing is evaluated at once.
        if (GameState.current().spaceIndex != 0) {
          changeState(18);

          return;
        }
      case 18:
        // Maps the landing result to the next state. Results 3 and 4 go to 43, 2 to 20, 7 and 8 to
        // 21, and 6 to 37. Result 1 goes to 31 for a computer player and to 13 for a human;
        // anything else goes to 13.
        switch (GameState.landingResult()) {
        case 3:
        case 4:
          changeState(43); return;
        case 2:
          changeState(20); return;
        case 1:
          if (!(GameState.current().human)) {
            changeState(31);
            return;
          }changeState(13);
          return;
        case 8:
        case 7:

          changeState(21);
          return;
        case 6:
          changeState(37); return;
        }

        changeState(13);

        return;
      case 19:
      case 20:
      case 21:

        changeState(13);

        return;
      case 22:
        // Results 6 to 8 move to state 16 without finishCard. Results 9 and 10 finish the card and
        // then go to 18 or 37. Every other result ends in state 13.
        result = GameState.applyCard();

        switch (result) {
        case 3:
        case 4:
        case 5:
          // Vibration happens only for a human whose getCardCharge is above zero; then
          // control falls into the finishCard cases.
          if ((GameState.current().human) && (GameState.getCardCharge(GameState.getCurrentPlayer()) > 0)) {
            MonopolyCanvas.vibrate(500);
          }
          // falls through to finish the card
        case 1:
        case 2:
        case 11:
          GameState.finishCard();

          break;
        case 6:
        case 7:
        case 8:
          changeState(16);

          return;
        case 9:
          GameState.finishCard();

          changeState(18);
          return;
        case 10:
          GameState.finishCard();

          changeState(37);
          return;
        default:
          break;
        }
        changeState(13);
        return;
      case 23:
        // Starts a new round. dropReady and offerChanged are set only when tradeParties[1] is a
        // computer player that is not out, and the exchange was not opened by a computer.
        if (exchangeStep == 3) {
          GameState.nextRound();

          dropReady = false;
          offerChanged = false;

          if ((!GameState.getPiece(tradeParties[1]).human) && (!GameState.isOut(1)) && (!computerTrade)) {
            offerChanged = (dropReady = true);
          }
          exchangeStep = 2;

          // Swaps the active side. Switching to side 1 sets countdown to 50; switching back to
          // side 0 sets 0 when dropReady is set and 10 otherwise.
          if (tradeSide == 0) {
            tradeSide = 1;

            highlightCell = 50;
          } else {
            tradeSide = 0;

            if (dropReady) {
              highlightCell = 0;
            } else {
              highlightCell = 10;
            }
          }
        } else if (exchangeStep == 6) {
          // Cancel returns the exchange to step 2 without ending it.
          if ((action == 65) || (action == -2)) {
            exchangeStep = 2;
          } else {
            if (action == 30) {
              if (!GameState.getPiece(tradeParties[1]).human) {
                drawList.reset();

                // The computer answer decides the outcome. 8 accepts and finishes the exchange, 10
                // starts the next round with sides swapped, and any other value rejects. A
                // rejection ends the exchange when computerTrade is set; otherwise sides swap and the
                // exchange goes on.
                result = GameState.getPiece(tradeParties[1]).decide();

                if (result == 8) {
                  GameState.markDone(0, true);
                  GameState.markDone(1, true);
                  GameState.finishExchange();
                  drawList.addPlainItemById(178);
                  paintBoard();

                  exchangeStep = 4;
                } else if (result == 10) {
                  GameState.nextRound();

                  exchangeStep = 3;
                  tradeSide = (tradeSide == 0 ? 1 : 0);

                  drawList.addPlainItemById(181);
                } else {
                  if (computerTrade) {
                    GameState.abortExchange();

                    exchangeStep = 4;
                  } else {
                    exchangeStep = 3;
                    tradeSide = (tradeSide == 0 ? 1 : 0);
                  }

                  drawList.addPlainItemById(179);
                }

                drawList.addPlainItemById(8);

                drawList.layout();

                actionDone = true;

              }
              else
              {
                // Against a human, the confirmation goes to the side that is not active, so each
                // party answers the other's offer.
                exchangeStep = 3;
                if (tradeSide == 0)
                  buildConfirmMenu(tradeParties[1]);
                else {
                  buildConfirmMenu(tradeParties[0]);
                }
                actionDone = true;

              }
            }
            else if (action == 31) {
              // Action 31 completes the exchange at once and step 4 begins closing it; actions 32
              // and 33 abort it instead.
              GameState.markDone(0, true);
              GameState.markDone(1, true);
              GameState.finishExchange();

              drawList.reset();
              drawList.addPlainItemById(178);
              drawList.addPlainItemById(8);
              drawList.layout();
              actionDone = true;

              paintBoard();

              exchangeStep = 4;
            }
            else if ((action == 32) || (action == 33))
            {
              GameState.abortExchange();

              drawList.reset();
              drawList.addPlainItemById(180);
              drawList.addPlainItemById(8);
              drawList.layout();
              actionDone = true;

              exchangeStep = 4;
            }
          }
        } else if (exchangeStep == 4) {
          exchangeStep = 5;
        }
        else if (exchangeStep == 5) {
          // The last step returns to the state kept in previousMode.
          changeState(previousMode);
        }

        return;
      case 24:
        // Property screen for boardPos: action 6 opens selection state 25, action 8 the tile menu,
        // and action 7 a mortgage prompt.
        if (action == 6)
          changeState(25);
        else if (action == 8) {
          drawList.reset();

          drawList.addPlainItemById(74);

          buildTileMenu(boardPos, false);

          drawList.layout();
          actionDone = true;

          setSoftKeys(273, 272); playSoundEffect(-1);
          awaitingChoice = true;
        } else if (action == 7) {
          drawList.reset();
          // A mortgaged square offers to lift the mortgage at its cost. A square whose group has
          // buildings gets a refusal only. Otherwise the mortgage value is offered. Both offers
          // carry confirm action 29.
          if (GameState.isMortgaged(boardPos)) {
            drawList.addPlainItemById(214);
            priceLabel = formatScore(GameState.unmortgageCost(boardPos), true);
            label = MonopolyCanvas.concatText(MonopolyCanvas.loadText(220), MonopolyCanvas.loadText(282 + boardPos));

            label = MonopolyCanvas.concatText(label, MonopolyCanvas.loadText(227));

            label = MonopolyCanvas.concatText(label, priceLabel);
            label = label.concat(MonopolyCanvas.loadText(408));

            drawList.addItem(label);
            drawList.addPlainItemById(425);
            drawList.addItemById(80, 29, 1);
            drawList.addItemById(81, 65, 1);
            drawList.select(3);
          }
          else if (GameState.buildingsIn(GameState.getGroup(boardPos)) > 0) {
            drawList.reset();
            drawList.addPlainItemById(217);
            drawList.addPlainItemById(282 + boardPos);

            drawList.addPlainItemById(218);
            drawList.addPlainItemById(219);
            drawList.addPlainItemById(8);
          } else {
            drawList.addPlainItemById(212);
            priceLabel = formatScore(GameState.mortgageValue(boardPos), true);
            label = MonopolyCanvas.concatText(MonopolyCanvas.loadText(221), MonopolyCanvas.loadText(282 + boardPos));

            label = MonopolyCanvas.concatText(label, MonopolyCanvas.loadText(227));

            label = MonopolyCanvas.concatText(label, priceLabel);
            label = label.concat(MonopolyCanvas.loadText(408));

            drawList.addItem(label);
            drawList.addPlainItemById(425);
            drawList.addItemById(80, 29, 1);
            drawList.addItemById(81, 65, 1);
            drawList.select(3);
          }

          drawList.layout();
          awaitingChoice = true;
          actionDone = true;

        } else if (action == 29)
        {
          // The mortgage change is made for the player viewedPlayer. Here result and detailTextId
          // hold text ids for the result lines, and amount holds the amount shown.
          if (GameState.isMortgaged(boardPos)) {
            GameState.getPiece(viewedPlayer).unmortgage(boardPos);
            result = 214;
            detailTextId = 215;

            amount = GameState.unmortgageCost(boardPos);
          } else {
            GameState.getPiece(viewedPlayer).mortgage(boardPos);
            result = 212;
            detailTextId = 213;

            amount = GameState.mortgageValue(boardPos);
          }

          drawList.reset();

          drawList.addPlainItemById(result);

          drawList.addPlainItemById(282 + boardPos);

          drawList.addPlainItemById(detailTextId);
          label = formatScore(amount, true);

          drawList.addItem(label);
          drawList.addPlainItemById(8);
          drawList.layout();

          awaitingChoice = true;
          actionDone = true;

          paintBackBuffer();

        } else if ((action == 65) || (action == -1) || ((awaitingChoice) && (action == -2)))
        {
          awaitingChoice = false;

          handleKey(0, 14);

          setSoftKeys(273, 271);

          return;
        }

        return;
      case 25:
        // Confirm commits the selection and plays a sound when something is pending. It then
        // redraws, returns to state 24, and sends key 14 the same way as the popup close above.
        if (action == 64) {
          GameState.commitBuilding();
          if (GameState.getChangedCount() > 0) {
            playSoundEffect(-1);
          }
          paintBackBuffer();

          changeState(24);
          handleKey(0, 14);
        }

        return;
      case 28:
        bidChosen = true;

        return;
      case 38:
        changeState(2);
        break;
      default:
        break;
      }
    }

    /**
     * Prepares the current mode before it is left for targetState; it does nothing while the sub
     * view is open.
     */
    private void flushPending(int targetState) {
      if (subViewOpen) {
        return;
      }
      switch (mode) {
      case 23:
        layoutTiles(boardX, boardY, boardSize, boardSize, boardCorner);

        setSoftKeys(275, 271);
        break;
      case 24:
        // The square stays selected only when going on to selection state 25.
        if (targetState != 25) {
          boardPos = -1;
        }
        // Mode reads 39 only while paintBackBuffer runs, and is then set back to 24.
        mode = 39;

        paintBackBuffer();
        mode = 24;

        setSoftKeys(275, 271);

        break;
      case 25:
        timer = 1000;

        break;
      case 3:
        applyAudioSettings();

        break;
      case 39:
        // The token is snapped to the current player's square only in sub-states 1 and 3.
        if ((subState != 3) && (subState != 1)) {
          return;
        }
        animator.snapToSpace(GameState.current().spaceIndex);
        break;
      default:
        break;
      }
    }

    private void resetCounters()
    {
      // Sets both hold counts and their two timers back to zero in one chained assignment.
      rightRepeatTimer = (rightHeld = leftHeld = leftRepeatTimer = 0);
    }

    private PackedText buildPrompt(PackedText unused)
    {
      // Builds the dice line from GameState's two dice and their total, for example the parts 3, " + ",
      // 4, " = ", 7 when the dice show 3 and 4.
      return new PackedText("")
        .concatInt(GameState.getDieValue(0))
        .concatString(" + ")
        .concatInt(GameState.getDieValue(1))
        .concatString(" = ")
        .concatInt(GameState.diceTotal());
    }

	/*
	 * Drives the game's screen state machine through a single entry point, changeState, which moves
	 * from the current numbered mode to a requested one. Before switching, it may divert the request
	 * into mode 39, a timed animation interlude: the real target is parked in nextMode, and
	 * subState and timer say which animation plays, unless the effect settings cancel it. It
	 * then records previousMode, stores the new mode and runs that mode's setup: building drawList
	 * items or a dialog, setting soft keys, preparing trade or sale fields, or recursing into another
	 * mode. Other code reads the public fields written here (mode, subState, timer,
	 * animData, actionDone), and most modes assume GameState already holds a loaded game with a
	 * current slot.
	 */
	/*
	 * Screen controller that switches between menus, dialogs and board animations.
	 */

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
		if (MonopolyCanvas.settingFlags[5]) {
			effectCount++;
		}
		if (MonopolyCanvas.settingFlags[6]) {
			effectCount++;
		}
		// flushPending receives the mode as requested, before any redirect below rewrites newMode.
		flushPending(newMode);
		resetCounters();
		if (!subViewOpen) {
			// Stays 1 when a branch diverted into mode 39; the final else clears it, so the skip
			// test applies only to real redirects.
			int animated = 1;
			// Leaving mode 35 for 12 while the target differs from the current player plays a 750
			// state-0 interlude; the board pans to the target only if it is human.
			if (mode == 35 && newMode == 12 && GameState.getNextPlayer() != GameState.getCurrentPlayer()) {
				nextMode = newMode;
				timer = 750;
				subState = 0;
				newMode = 39;
				if (GameState.getPiece(GameState.getNextPlayer()).human) {
					animator.startMoveToCenter(GameState.getPiece(GameState.getNextPlayer()).spaceIndex, 750);
				}
			} else if (mode == 14) {
				nextMode = newMode;
				timer = 4000;
				subState = 1;
				diceSprite.setSequence(12);
				for (int die = 0; die < 2; die++) {
					int base = die == 0 ? 0 : 8;
					int sign = die == 0 ? 1 : -1;
					animData[base] = GameState.getDieValue(die);
					animData[base + 1] = (diceSprite.getBoundsWidth() >> 2) * sign;
					// The shift is die + 1, so the shift depends on the die: with getBoundsHeight() 40,
					// die 0 stores -20 and die 1 stores -10.
					animData[base + 2] = -(diceSprite.getBoundsHeight() >> die + 1);
					animData[base + 3] = halfWidth + MonopolyCanvas.randomInt(diceSprite.getBoundsWidth() >> 1) - (diceSprite.getBoundsWidth() >> 3 - die);
					// Shifts bind after subtraction: with screenHeight 200 and getBoundsHeight() 40, die 0
					// gives (200-40)>>1 = 80 and die 1 gives (200+40)>>1 = 120, before the random
					// term.
					animData[base + 4] = (screenHeight - diceSprite.getBoundsHeight() * sign >> 1) + MonopolyCanvas.randomInt(diceSprite.getBoundsHeight() / 3) - diceSprite.getBoundsHeight() / 6;
					animData[base + 5] = MonopolyCanvas.randomInt(diceSprite.getBoundsHeight() >> 1);
					// Offsets 6 and 7 are offsets 3 and 4 plus a random term minus half its bound.
					animData[base + 6] = animData[base + 3] + MonopolyCanvas.randomInt(diceSprite.getBoundsWidth()) - (diceSprite.getBoundsWidth() >> 1);
					animData[base + 7] = animData[base + 4] + MonopolyCanvas.randomInt(diceSprite.getBoundsHeight() / 3) - diceSprite.getBoundsHeight() / 6;
				}
				beginCollapse(500);
				animator.startMove(41, -104, 500);
				newMode = 39;
			} else if (mode == 16 && !GameState.current().isInJail()) {
				nextMode = newMode;
				newMode = 39;
				subState = 3;
				animData[0] = GameState.current().previousPosition;
				animData[1] = GameState.current().spaceIndex;
				animData[2] = 1;
				if (GameState.current().hasPassedGo()) {
					animData[2] = 0;
				}
				// Wrapping keeps the step count positive: moving from space 36 to 4 makes the end
				// 44, giving 8 steps.
				if (animData[0] > animData[1]) {
					animData[1] += 40;
				}
				int steps = animData[1] - animData[0];
				// The duration is two fixed sprite-frame terms plus the index-2 term multiplied by
				// the step count.
				timer = animator.getSequenceDuration(GameState.getCurrentPlayer(), 3) + animator.getSequenceDuration(GameState.getCurrentPlayer(), 1) + animator.getSequenceDuration(GameState.getCurrentPlayer(), 2) * steps;
			} else if (mode == 39 && subState == 3) {
				nextMode = newMode;
				beginExpand(500);
				newMode = 39;
				subState = 4;
				timer = 250;
			} else if (newMode == 16 && (mode != 39 || subState != 2)) {
				nextMode = newMode;
				newMode = 39;
				subState = 2;
				timer = 250;
				beginCollapse(250);
				animData[0] = GameState.current().spaceIndex;
			} else if (newMode == 43 && mode != 39) {
				nextMode = newMode;
				newMode = 39;
				subState = 9;
				timer = 1250;
				animator.startMove(41, GameState.getCardDeck() == 0 ? -172 : -36, 500);
				showCard(GameState.getCardIndex() + GameState.getCardDeck() * 16);
			} else if (mode == 39 && subState == 9) {
				nextMode = newMode;
				newMode = 39;
				subState = 10;
				timer = 1500;
			} else if (mode == 43) {
				nextMode = newMode;
				newMode = 39;
				subState = 12;
				timer = 500;
			} else if (mode == 22) {
				nextMode = newMode;
				newMode = 39;
				subState = 11;
				timer = 500;
				if (GameState.current().isInJail()) {
					animator.startMoveToCenter(GameState.current().previousPosition, 500);
				} else {
					animator.startMoveToCenter(GameState.current().spaceIndex, 500);
				}
			} else if (newMode == 37 && GameState.current().isInJail() && GameState.current().turnsInJail == 0 && (mode != 39 || subState != 13)) {
				nextMode = newMode;
				beginCollapse(250);
				newMode = 39;
				subState = 13;
				timer = 6500;
				playSoundEffect(-1);
			} else if (newMode == 36 && mode != 39) {
				nextMode = newMode;
				newMode = 39;
				subState = 14;
				beginCollapse(250);
				timer = animator.getSequenceDuration(GameState.getCurrentPlayer(), 1) + animator.getSequenceDuration(GameState.getCurrentPlayer(), 5) + animator.getSequenceDuration(GameState.getCurrentPlayer(), 6);
			} else {
				animated = 0;
			}

			// Skip the animation when the effect settings turn it off
			if (animated != 0 && effectCount == 1 && (subState == 5 || subState == 9 || subState == 3 || subState == 2 || subState == 4 || subState == 9)
					|| animated != 0 && effectCount == 0) {
				setSoftKeys(275, -1);
				// A skipped animation keeps its subState, marks timer with -1024, and
				// goes straight to nextMode; state 3 instead snaps the board to the destination
				// in 250.
				timer = -1024;
				newMode = nextMode;
				mode = 39;
				if (subState == 3) {
					animator.startMoveToCenter(GameState.current().spaceIndex, 250);
				}
			}
		}

		// Starting or loading a game passes through the loading state first
		if (mode != 41 && (newMode == 9 || newMode == 10)) {
			// nextMode is overwritten here, so the loading mode later enters 9 or 10; the mode
			// != 41 guard lets the request through once loading is running.
			nextMode = newMode;
			newMode = 41;
		}
		previousMode = mode;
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
			if (splashStep == 2) {
				titleLogo = MonopolyCanvas.getFrameImage(3);
				bannerImage = null;
				timer = 750;
			} else {
				bannerImage = MonopolyCanvas.getFrameImage(1 + splashStep);
			}
			setSoftKeys(-1, -1);
			MonopolyCanvas.setSoundEnabled(MonopolyCanvas.settingFlags[0]);
			MonopolyCanvas.setVibrationEnabled(MonopolyCanvas.settingFlags[3]);
			return;
		case 2:
			// The main menu's items depend on whether a saved game exists: with one, two items are
			// added, otherwise one item with a different action
			// id.
			titleLogo = MonopolyCanvas.getFrameImage(3);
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
			if (pickerMode != 0) {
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
			setMenuItem(0, 143, 120, 2, MonopolyCanvas.settingFlags[0] ? 1 : 0, false);
			setMenuItem(2, 145, 120, 2, MonopolyCanvas.settingFlags[3] ? 1 : 0, false);
			int effectLevel = 0;
			if (MonopolyCanvas.settingFlags[5]) {
				effectLevel++;
			}
			if (MonopolyCanvas.settingFlags[6]) {
				effectLevel++;
			}
			setMenuItem(3, 146, 147, 3, effectLevel, false);
			if (!subViewOpen) {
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
				text = MonopolyCanvas.loadText(60).formatOne(MonopolyCanvas.midlet.getAppProperty("MIDlet-Version"));
			}
			initList(1, text, boundsRect, pageUpArrow, pageDownArrow, false);
			if (mode == 4) {
				clearOptions();
				addMenuItem(-2, 39, 7, 0, false);
			}
			setSoftKeys(273, -1);
			return;
		}
		case 7:
			setupPage = -1;
			changeSetupPage(0);
			return;
		case 8:
			setupPage = -1;
			changeSetupPage(1);
			tableRow = -1;
			// After changeSetupPage builds list 1, row 8 is rewritten and row 9 is marked with -1;
			// tableRow starts at -1.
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
			localPlayer = -1;
			int slot;
			if ((slot = GameState.getCurrentPlayer()) < 0) {
				slot = 0;
			}
			for (int i = 0; i < GameState.getPlayerCount(); i++) {
				if (GameState.getPiece(slot).human && !GameState.getPiece(slot).eliminated) {
					localPlayer = slot;
					break;
				}
				slot = (slot + 1) % GameState.getPlayerCount();
			}
			dialogOpen = false;
			subViewOpen = false;
			computerTrade = false;
			titleLogo = null;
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
			layoutTiles(boardX, boardY, boardSize, boardSize, boardCorner);
			this.bidder = -1;
			setSoftKeys(275, 271);
			return;
		}
		case 11:
			return;
		case 12: {
			GameState.beginTurn();
			if (GameState.current().human) {
				localPlayer = GameState.getCurrentPlayer();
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
				if (animData[2] == 0 && GameState.current().human && (GameState.current().spaceIndex == 0 ? GameState.getLandOnGoBonus() > 0 : GameState.getPassGoBonus() > 0)) {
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
				priceLabel = formatScore(GameState.getRent(GameState.current().spaceIndex), true);
				if (GameState.current().human) {
					formatArgs[0] = MonopolyCanvas.loadText(259);
					formatArgs[1] = priceLabel;
					label = MonopolyCanvas.loadText(170).format(formatArgs);
				} else {
					formatArgs[0] = MonopolyCanvas.loadText(250 + GameState.current().spriteBase);
					formatArgs[1] = priceLabel;
					label = MonopolyCanvas.loadText(170).format(formatArgs);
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
				formatArgs[0] = GameState.current().human ? MonopolyCanvas.loadText(259) : MonopolyCanvas.loadText(250 + GameState.current().spriteBase);
				formatArgs[1] = priceLabel;
				label = MonopolyCanvas.loadText(170).format(formatArgs);
				drawList.addItem(label);
				drawList.addPlainItemById(419);
			} else {
				drawList.addItemById(420, -1, 16);
				priceLabel = formatScore(GameState.getLuxuryTax(), true);
				formatArgs[0] = GameState.current().human ? MonopolyCanvas.loadText(259) : MonopolyCanvas.loadText(250 + GameState.current().spriteBase);
				formatArgs[1] = priceLabel;
				label = MonopolyCanvas.loadText(170).format(formatArgs);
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
			tradeParties[0] = GameState.getCurrentPlayer();
			tradeParties[1] = (GameState.getCurrentPlayer() + 1) % GameState.getPlayerCount();
			// The loop stops when it returns to the current player, so if all others are bankrupt
			// both trade slots hold the same player; with four players and current 3, the search
			// starts at 0.
			while (GameState.getPiece(tradeParties[1]).eliminated && tradeParties[1] != GameState.getCurrentPlayer()) {
				tradeParties[1] = (tradeParties[1] + 1) % GameState.getPlayerCount();
			}
			highlightCell = 30;
			exchangeStep = 0;
			tradeSide = 0;
			offerChanged = true;
			dropReady = true;
			// When resuming, tradeSide is 1, so other resolves to 0 and the confirmation is built
			// for the stored first trade player; it dispatches at once only when that player is
			// the local player.
			if (computerTrade) {
				tradeSide = 1;
				tradeParties[0] = GameState.getTradePlayer(0);
				tradeParties[1] = GameState.getTradePlayer(1);
				exchangeStep = 3;
				dropReady = false;
				int other = tradeSide == 0 ? 1 : 0;
				buildConfirmMenu(tradeParties[other]);
				if (tradeParties[other] != localPlayer) {
					actionDone = true;
				} else {
					dispatchAction(0);
				}
			} else {
				GameState.startTrade(tradeParties[0], tradeParties[1]);
				// With two active players the stage starts at 1 instead of 0.
				if (GameState.getActivePlayerCount() == 2) {
					exchangeStep = 1;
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
			if (this.bidder != -1) {
				viewedPlayer = this.bidder;
			} else {
				viewedPlayer = GameState.getCurrentPlayer();
			}
			// The cursor resets to space 1, moves once by key 5, and the board snaps to wherever
			// it ends.
			if (boardPos < 0 || boardPos >= 40 || GameState.getOwner(boardPos) != GameState.getCurrentPlayer()) {
				boardPos = 1;
				handleBoardKey(5);
				animator.snapToSpace(boardPos);
			}
			paintBackBuffer();
			beginExpand(500);
			setSoftKeys(273, 271);
			return;
		case 25:
			GameState.beginBuilding(viewedPlayer);
			setSoftKeys(273, 272);
			return;
		case 28: {
			// With no properties to sell, the flow returns to the turn options.
			if (GameState.getAuctionMode() == 0) {
				changeState(13);
				return;
			}
			this.bidder = GameState.getCurrentPlayer();
			lastBidder = -1;
			this.auctionState = 0;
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
			promptedPlayer = -1;
			// The index wraps backwards: with current 0 and four players, i = 1 gives index 3.
			for (int i = 0; i < GameState.getPlayerCount(); i++) {
				int index;
				if ((index = GameState.getCurrentPlayer() - i) < 0) {
					index += GameState.getPlayerCount();
				}
				if (GameState.getPiece(index).human) {
					promptedPlayer = index;
					break;
				}
			}
			GameState.startAuction(GameState.current().spaceIndex);
			return;
		}
		case 29:
			// The sell step advances to 4 and mode becomes 28 without rebuilding the sale menu.
			this.auctionState = 4;
			mode = 28;
			return;
		case 30: {
			// Same setup as mode 28, but the pending slot comes from nextAuctionSquare(0); mode 37 routes
			// here whenever nextAuctionSquare(0) finds one.
			this.bidder = GameState.getCurrentPlayer();
			lastBidder = -1;
			this.auctionState = 0;
			paintBackBuffer();
			promptedPlayer = -1;
			for (int i = 0; i < GameState.getPlayerCount(); i++) {
				int index;
				if ((index = GameState.getCurrentPlayer() - i) < 0) {
					index += GameState.getPlayerCount();
				}
				if (GameState.getPiece(index).human) {
					promptedPlayer = index;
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
			// The menu is sized to the strip minus margins on both sides: boardSize 60 and margin
			// 4 give 52 by 52.
			drawList.setSizeLimits(0, 0, boardSize - boardCorner * 2, boardSize - boardCorner * 2);
			drawList.addPlainItemById(260);
			drawList.addPlainItemById(240);
			drawList.layout();
			drawList.updateLimits();
			paintBackBuffer();
			actionDone = true;
			return;
		case 33:
			drawList.reset();
			drawList.setSizeLimits(0, 0, boardSize - boardCorner * 2, boardSize - boardCorner * 2);
			drawList.addPlainItemById(260);
			drawList.addPlainItemById(241);
			drawList.layout();
			drawList.updateLimits();
			paintBackBuffer();
			actionDone = true;
			return;
		case 34:
			// The absolute balance is shown with opposite signs: a positive balance shows "-" for
			// the first player and "+" for the second, and a zero balance hides both lines.
			priceLabel = formatScore(GameState.getTradeCash() > 0 ? GameState.getTradeCash() : -GameState.getTradeCash(), true);
			drawList.reset();
			drawList.setSizeLimits(0, 0, boardSize - boardCorner * 2, boardSize - boardCorner * 2);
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
			paintBackBuffer();
			actionDone = true;
			return;
		case 35:
			// A confirmation is shown only when another human who is not the local player is
			// targeted; otherwise nothing is built.
			if (GameState.getNextPlayer() != GameState.getCurrentPlayer() && GameState.getPiece(GameState.getNextPlayer()).human && GameState.getNextPlayer() != localPlayer) {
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
			paintBackBuffer();
			return;
		case 37: GameState.endTurn();
			if (GameState.nextAuctionSquare(0) != -1) {
				changeState(30);
				return;
			}
			if (GameState.current().human) {
				localPlayer = GameState.getCurrentPlayer();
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
			loadStep = 1;
			return;
		case 41:
			loadStep = 0;
			return;
		case 42:
			pickerGame = 0;
			pickerState = 0;
			pickerFocus = inputLocked ? 1 : 0;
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
			label = label.concatInt(GameState.getStat(-3));
			textId++;
			statIndex++;
			for (; statIndex <= 5; statIndex++) {
				label = label.concatString("|");
				label = label.concat(MonopolyCanvas.loadText(textId));
				label = label.concatString("|-- ");
				label = label.concatInt(GameState.getStat(statIndex));
				textId++;
			}
			boundsRect.set(5, 5 + MonopolyCanvas.getTextHeight(), screenWidth - 5 - 5, screenHeight - 8 - 5 - 5 - MonopolyCanvas.getTextHeight());
			initList(1, label, boundsRect, pageUpArrow, pageDownArrow, false);
			setSoftKeys(273, -1);
			return;
		}
		default:
			return;
		}
		// Reached only by the cases that break rather than return.
		playSoundEffect(-1);
	}

	/*
	 * Runs one screen of a property board game on Java ME. It lays out forty tiles around a rectangle,
	 * paints them into an off-screen image, moves a selection cursor across two side-by-side copies of
	 * the board, and fills a shared MenuView with option, tile-detail and confirmation entries. Tile
	 * state comes from static GameState queries, and drawing goes through MonopolyCanvas and CharCodec
	 * calls. A scrollable list of wrapped text keeps its own state in listText, listBox, lineBreaks,
	 * firstLine and visibleLines, and must be set up through initList or showCardText before it is
	 * scrolled or painted. formatScore turns integers into grouped, suffixed text for the tile menu
	 * and reuses the formatArgs array as scratch space.
	 */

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
    private void initList(int listFontStyle, PackedText text, Rect bounds, AnimatedSprite upArrow, AnimatedSprite downArrow, boolean scrollByLine) {
        this.listFontStyle = listFontStyle;
        this.listText = text;
        this.listBox.copyFrom(bounds);
        this.firstLine = 1;
        this.upArrow = upArrow;
        this.downArrow = downArrow;
        recalcVisibleCount();
        this.scrollByLine = scrollByLine;
    }
    /**
     * Does nothing when cardText is null. Otherwise it shows that text in a box at the origin,
     * 108 pixels wide and 61 pixels minus the engine text height tall, in list font style 0, scrolling
     * one line per step.
     */
    private void showCardText() {
        if (cardText == null) return;
        boundsRect.set(0, 0, 108, 61 - MonopolyCanvas.getTextHeight());
        initList(0, cardText, boundsRect, defaultUpArrow, defaultDownArrow, true);
    }
    private void setListContent(PackedText text) {
        this.listText = text;
        this.firstLine = 1;
        recalcVisibleCount();
    }
    private void scrollDown() {
        if (firstLine + visibleLines < lineBreaks[0] + 1) {
            if (scrollByLine) firstLine++; else firstLine += visibleLines;
            if (firstLine + visibleLines > lineBreaks[0] + 1) firstLine = lineBreaks[0] - visibleLines + 1;
        }
    }
    private void scrollUp() {
        if (firstLine > 1) {
            if (scrollByLine) firstLine--; else firstLine -= visibleLines;
            if (firstLine < 1) firstLine = 1;
        }
    }
    /**
     * Rebuilds the line breaks in lineBreaks for the current text and width, then works out how many
     * lines fit. The 4 pixels match the 2-pixel margin that drawInfoList adds on each side, and an
     * arrow sprite takes its width plus 4 more. Example: an area 44 pixels high with a line height
     * of 10 gives (44 - 4) / 10 = 4 lines, capped at lineBreaks[0] so a short text never reports more
     * visible lines than it has.
     */
    private void recalcVisibleCount() {
        int extent = listBox.width - 4;
        if (upArrow != null) extent -= upArrow.getBoundsWidth() + 4;
        CharCodec.setFont(MonopolyCanvas.mainFont);
        CharCodec.wrap(listText, lineBreaks, extent, (short) 124);
        visibleLines = (listBox.height - 4) / CharCodec.lineHeight();
        if (visibleLines > lineBreaks[0])
            visibleLines = lineBreaks[0];
    }
    private void drawInfoList() {
        int textX = listBox.x + 2 + MonopolyCanvas.getOffsetX();
        int textY = listBox.y + 2 + MonopolyCanvas.getOffsetY();
        if (listFontStyle == 0) CharCodec.setFont(MonopolyCanvas.blackFont); else CharCodec.setFont(MonopolyCanvas.mainFont);
        CharCodec.drawLines(listText, lineBreaks, firstLine, visibleLines, textX, textY, 0);
        if (upArrow == null) return;
        if (firstLine != 1) upArrow.draw(listBox.x + listBox.width - upArrow.getBoundsWidth(), listBox.y);
        if (firstLine + visibleLines <= lineBreaks[0]) downArrow.draw(listBox.x + listBox.width - upArrow.getBoundsWidth(), listBox.y + listBox.height - downArrow.getBoundsHeight() - 1);
    }
    

    // animation controls
    private void beginExpand(int duration) {
        // Ignored while steps remain and animOffset already exceeds anchorWidth. Otherwise it
        // anchors on the current width of slots[0], starts the offset at boardCorner and loads
        // duration into both step counters.
        if (animSteps > 0 && animOffset > anchorWidth) return;
        anchorWidth = slots[0].width;
        animOffset = boardCorner;
        animSteps = duration;
        animTotal = duration;
    }
    private void beginCollapse(int duration) {
        // Counterpart of beginExpand: it is refused while steps remain and animOffset is below
        // anchorWidth, and it starts from offset 0 instead of boardCorner.
        if (animSteps > 0 && animOffset < anchorWidth) return;
        anchorWidth = slots[0].width;
        animOffset = 0;
        animSteps = duration;
        animTotal = duration;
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
        paintBackBuffer();
    }
    /**
     * Paints every tile into backBuffer. The origin moves by minus the corner of background, so
     * slot rectangles given in screen coordinates land from pixel 0 of the image; it is reset to
     * 0,0 before endSubDraw. The base fill depends on whether getGroup is -2 or -3, and otherwise
     * on ownership.
     */
    private void paintBackBuffer() {
        MonopolyCanvas.beginSubDraw(backBuffer.getGraphics(), backBuffer.getWidth(), backBuffer.getHeight());
        MonopolyCanvas.setOrigin(-background.x, -background.y);
        int bandWidth;
        // The colour band is 28% of the corner size and at least 4 pixels. Example: a size of 27
        // gives a band of 7 and a bandOffset of 20, which is large enough to switch on the
        // extra lines drawn when the offset is 15 or more.
        bandWidth = slots[20].width * 28 / 100;
        if (bandWidth < 4) bandWidth = 4;
        int bandOffset;
        bandOffset = slots[20].width - bandWidth;
        int lineColor;
        MonopolyCanvas.drawRectOutline(background, 0);
        for (int i = 0; i < 40; i++) {
            if (GameState.getGroup(i) == -2) {
                MonopolyCanvas.fillAndOutlineRect(slots[i], 0, 12706552);
            } else if (GameState.getGroup(i) == -3) {
                MonopolyCanvas.fillAndOutlineRect(slots[i], 0, 15788017);
            } else if (GameState.isMortgaged(i) == false) {
                MonopolyCanvas.fillAndOutlineRect(slots[i], 0, 14348512);
            } else {
                MonopolyCanvas.fillAndOutlineRect(slots[i], 0, 10526880);
            }
            if (GameState.getGroup(i) > 0 && GameState.getGroup(i) < 9) {
                // Each band sits on the tile edge that faces the inside of the board: the top of
                // bottom-row tiles, the right of left-column tiles, the bottom of top-row tiles
                // and the left of right-column tiles.
                if (i > 0 && i < 10)
                    body.set(slots[i].x, slots[i].y, slots[i].width, bandWidth);
                else if (i > 10 && i < 20)
                    body.set(slots[i].x + bandOffset, slots[i].y, bandWidth, slots[i].height);
                else if (i > 20 && i < 30)
                    body.set(slots[i].x, slots[i].y + bandOffset, slots[i].width, bandWidth);
                else if (i > 30 && i < 40)
                    body.set(slots[i].x, slots[i].y, bandWidth, slots[i].height);
                MonopolyCanvas.fillAndOutlineRect(body, 0, GameState.colors[GameState.getGroup(i)]);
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
                    MonopolyCanvas.fillAndOutlineRect(body, addColors(16318464, 0), 16318464);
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
                // it and one near the far edge. Their colour, lineColor, depends on ownership.
                if (bandOffset >= 15) {
                    lineColor = GameState.isMortgaged(i) ? 8553090 : 11842740;
                    if (i > 0 && i < 10) {
                        MonopolyCanvas.drawLineAt(slots[i].x + 3, slots[i].y + bandWidth + 1, slots[i].x + slots[i].width - 4, slots[i].y + bandWidth + 1, lineColor);
                        MonopolyCanvas.drawLineAt(slots[i].x + 4, slots[i].y + bandWidth + 3, slots[i].x + slots[i].width - 5, slots[i].y + bandWidth + 3, lineColor);
                        MonopolyCanvas.drawLineAt(slots[i].x + 3, slots[i].y + slots[i].height - 3, slots[i].x + slots[i].width - 4, slots[i].y + slots[i].height - 3, lineColor);
                    } else if (i > 10 && i < 20) {
                        MonopolyCanvas.drawLineAt(slots[i].x + slots[i].width - bandWidth - 2, slots[i].y + 3, slots[i].x + slots[i].width - bandWidth - 2, slots[i].y + slots[i].height - 4, lineColor);
                        MonopolyCanvas.drawLineAt(slots[i].x + slots[i].width - bandWidth - 4, slots[i].y + 4, slots[i].x + slots[i].width - bandWidth - 4, slots[i].y + slots[i].height - 5, lineColor);
                        MonopolyCanvas.drawLineAt(slots[i].x + 2, slots[i].y + 3, slots[i].x + 2, slots[i].y + slots[i].height - 4, lineColor);
                    } else if (i > 20 && i < 30) {
                        MonopolyCanvas.drawLineAt(slots[i].x + 3, slots[i].y + slots[i].height - bandWidth - 2, slots[i].x + slots[i].width - 4, slots[i].y + slots[i].height - bandWidth - 2, lineColor);
                        MonopolyCanvas.drawLineAt(slots[i].x + 4, slots[i].y + slots[i].height - bandWidth - 4, slots[i].x + slots[i].width - 5, slots[i].y + slots[i].height - bandWidth - 4, lineColor);
                        MonopolyCanvas.drawLineAt(slots[i].x + 3, slots[i].y + 2, slots[i].x + slots[i].width - 4, slots[i].y + 2, lineColor);
                    } else if (i > 30 && i < 40) {
                        MonopolyCanvas.drawLineAt(slots[i].x + bandWidth + 1, slots[i].y + 3, slots[i].x + bandWidth + 1, slots[i].y + slots[i].height - 4, lineColor);
                        MonopolyCanvas.drawLineAt(slots[i].x + bandWidth + 3, slots[i].y + 4, slots[i].x + bandWidth + 3, slots[i].y + slots[i].height - 5, lineColor);
                        MonopolyCanvas.drawLineAt(slots[i].x + slots[i].width - 3, slots[i].y + 3, slots[i].x + slots[i].width - 3, slots[i].y + slots[i].height - 4, lineColor);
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
                if (blockSprite.getBoundsWidth() <= slots[i].width && blockSprite.getBoundsHeight() <= slots[i].height)
                    if (i == 10)
                        blockSprite.draw(slots[i].x + (slots[i].width - blockSprite.getBoundsWidth()) - 1, slots[i].y + 1);
                    else
                        blockSprite.draw(slots[i].x + ((slots[i].width - blockSprite.getBoundsWidth()) >> 1), slots[i].y + ((slots[i].height - blockSprite.getBoundsHeight()) >> 1));
                else {
                    MonopolyCanvas.pushClip();
                    MonopolyCanvas.intersectClip(slots[i]);
                    blockSprite.draw(slots[i].x + ((slots[i].width - blockSprite.getBoundsWidth()) >> 1), slots[i].y + ((slots[i].height - blockSprite.getBoundsHeight()) >> 1));
                    MonopolyCanvas.popClip();
                }
            }
            // In mode 24, tiles with a negative getGroup that viewedPlayer does not own get a border
            // from drawBorder.
            if (mode == 24 && GameState.getOwner(i) != viewedPlayer && GameState.getGroup(i) < 0)
                drawBorder(slots[i]);
        }
        MonopolyCanvas.setOrigin(0, 0);
        MonopolyCanvas.endSubDraw();
    }

    // helpers
    private PackedText formatScore(int value, boolean omitCents) {
        // Formats value as a leading group of significant digits plus a suffix text chosen by
        // magnitude. It then merges digit text 407, the number string and the suffix through
        // format text 424, using the shared formatArgs array as the argument list. Zero skips all of
        // this and returns text 407 filled with 0.
        PackedText digitGlyphs = MonopolyCanvas.loadTextWith(407, textBuffers[0]);
        boolean isNegative = false;
        String work = "";
        PackedText decimalMarkText = MonopolyCanvas.loadTextWith(410, textBuffers[3]);
        char decimalMark = decimalMarkText.toString().charAt(0);
        PackedText thousandsMarkText = MonopolyCanvas.loadTextWith(411, textBuffers[3]);
        char thousandsMark = thousandsMarkText.toString().charAt(0);
        // divisorGroups falls from 10^9 in factors of 1000 until value reaches it, and groupIndex
        // counts the falls. For values of 10000 and up, groupIndex picks suffix text 414 +
        // groupIndex. Example: 1234567 stops at 10^6 with groupIndex 1.
        int divisorGroups = 1000000000;
        int groupIndex = 0;
        if (value == 0) {
            return digitGlyphs.concatInt(value);
        } else {
            if (value < 0) {
                isNegative = true;
                value *= -1;
            }
            int quotient;
            while (divisorGroups > 1 && (quotient = value / divisorGroups) <= 0) {
                divisorGroups /= 1000;
                groupIndex++;
            }
            PackedText unitsGlyphs;
            if (value < 10000) {
                unitsGlyphs = blankLabel;
            } else {
                unitsGlyphs = MonopolyCanvas.loadTextWith(414 + groupIndex, textBuffers[1]);
            }
            divisorGroups *= 1000;
            int charCount = 0;
            if (isNegative) {
                work = new StringBuffer().append(work).append("-").toString();
                charCount++;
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
            // Values of 10000 and up print 3 digits and smaller values print 4, with charCount
            // capping the string at 8 characters including any minus sign and separator. Once
            // divisorGroups reaches 0, the remaining places print as 0. Example: 1234567 yields 1,
            // decimalMark, 2, 3, and 2500 yields 2, thousandsMark, 5, 0, 0.
            int groupRemaining = value < 10000 ? 4 : 3;
            int remainder = value;
            do {
                if (divisorGroups != 0) {
                    quotient = remainder / divisorGroups;
                    remainder %= divisorGroups;
                } else {
                    quotient = 0;
                }
                work = new StringBuffer().append(work).append(quotient).toString();
                divisorGroups /= 10;
                charCount++;
                segment--;
                groupRemaining--;
                if (segment == 0) {
                    if (value >= 10000) {
                        work = new StringBuffer().append(work).append(decimalMark).toString();
                    } else {
                        work = new StringBuffer().append(work).append(thousandsMark).toString();
                    }
                    charCount++;
                }
            } while (groupRemaining > 0 && charCount < 8);
            // Trailing zeros, and then a separator left at the end, are always cut for values
            // below 1000, and for values of 10000 and up when omitCents is set; values from 1000
            // to 9999 keep every digit. Example: 999 builds 999, thousandsMark, 0 and trims to 999,
            // and 1000000 builds 1, decimalMark, 0, 0 and trims to 1.
            if ((omitCents || value < 1000) && (value < 1000 || value >= 10000)) {
                while (charCount > 0) {
                    if (work.charAt(charCount - 1) != '0') {
                        break;
                    }
                    charCount--;
                }
                if (work.charAt(charCount - 1) == decimalMark || work.charAt(charCount - 1) == thousandsMark)
                    charCount--;
                work = work.substring(0, charCount);
            }
            PackedText formatGlyphs = MonopolyCanvas.loadTextWith(424, textBuffers[2]);
            formatArgs[0] = digitGlyphs;
            formatArgs[1] = new PackedText(work);
            formatArgs[2] = unitsGlyphs;
            return formatGlyphs.format(formatArgs);
        }

    }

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
     * Appends the entries for the given tile to drawList without resetting or laying it out. The
     * border colour comes from GameState.colors for types 1 to 8, is a fixed colour for other
     * positive types, and is left unchanged otherwise. With showMortgageDetail each price table narrows to
     * the row that applies and the list ends with the owner's colour entry. Otherwise it ends with
     * the build cost, rent lines for coloured tiles and the mortgage value. label is reused as
     * scratch for every line.
     */
    private void buildTileMenu(int tile, boolean showMortgageDetail) {
        // Title
        drawList.addItemById(282 + tile, -1, 64);
        // Color stripe style
        if (GameState.getGroup(tile) >= 1 && GameState.getGroup(tile) <= 8) drawList.boxColor = GameState.colors[GameState.getGroup(tile)];
        else if (GameState.getGroup(tile) > 0) drawList.boxColor = 16777215;
        // Type 10 lists the base price and three more price levels. In the detailed view a level
        // shows only when level equals both bestLevel(tile) and getRentAt(tile, level + 1).
        if (GameState.getGroup(tile) == 10) {
            drawList.addItemById(425, -1, 32);
            label = MonopolyCanvas.loadText(389);
            label = label.concat(MonopolyCanvas.loadTextWith(267, textBuffers[0]));
            label = label.concat(formatScore(GameState.getRentAt(tile, 0), true));
            drawList.insertItem(label, -1, 288);
            for (int level = 0; level < 3; level++) {
                if (!showMortgageDetail || level == GameState.bestLevel(tile) && level == GameState.getRentAt(tile, level + 1)) {
                    label = MonopolyCanvas.loadText(394 + level);
                    label = label.concat(MonopolyCanvas.loadTextWith(267, textBuffers[0]));
                    label = label.concat(formatScore(GameState.getRentAt(tile, level + 1), true));
                    drawList.insertItem(label, -1, 288);
                }
            }
        } else if (GameState.getGroup(tile) == 11) {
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
            label = MonopolyCanvas.concatText(MonopolyCanvas.loadText(389), formatScore(GameState.getRentAt(tile, 0), true));
            drawList.insertItem(label, -1, 32);
            // Rows 0 to 3 show getRentAt levels 1 to 4. In the detailed view only the row for
            // getHouseCount(tile) - 1 remains, so a tile with no houses shows none, and the level-5
            // line shows only at getMaxLevel.
            for (int row = 0; row < 4; row++) {
                if (!showMortgageDetail || row == GameState.getHouseCount(tile) - 1) {
                    label = MonopolyCanvas.loadText(390 + row);
                    label = label.concat(MonopolyCanvas.loadText(267));
                    label = label.concat(formatScore(GameState.getRentAt(tile, row + 1), true));
                    drawList.insertItem(label, -1, 288);
                }
            }
            if (!showMortgageDetail || GameState.getMaxLevel() == GameState.getHouseCount(tile)) {
                label = MonopolyCanvas.concatText(MonopolyCanvas.loadText(397), formatScore(GameState.getRentAt(tile, 5), true));
                drawList.insertItem(label, -1, 32);
            }
        }
        if (showMortgageDetail) {
            drawList.addItemById(405, -1, 32);
            drawList.addItemById(250 + GameState.getPiece(GameState.getOwner(tile)).spriteBase, -1, 128);
        } else {
            label = MonopolyCanvas.concatText(MonopolyCanvas.loadText(398), formatScore(GameState.getPrice(tile), true));
            drawList.insertItem(label, -1, 32);
            if (GameState.getGroup(tile) >= 1 && GameState.getGroup(tile) <= 8) {
                label = MonopolyCanvas.concatText(MonopolyCanvas.loadText(399), formatScore(GameState.getHouseCost(tile), true));
                drawList.insertItem(label, -1, 32);
                label = MonopolyCanvas.concatText(MonopolyCanvas.loadText(400), formatScore(GameState.getHouseCost(tile), true));
                label = MonopolyCanvas.concatText(label, MonopolyCanvas.loadText(401));
                drawList.insertItem(label, -1, 32);
            }
            label = MonopolyCanvas.concatText(MonopolyCanvas.loadText(402), formatScore(GameState.mortgageValue(tile), true));
            drawList.insertItem(label, -1, 128);
        }
    }
    /**
     * Builds a fixed list of four entries; only the third, text 262 + player, varies.
     */
    private void buildConfirmMenu(int player) {
        drawList.reset();
        drawList.addItemById(166, -1, 2);
        drawList.addPlainItemById(167);
        drawList.addPlainItemById(262 + player);
        drawList.addPlainItemById(8);
        drawList.layout();
    }

    /**
     * Moves highlightCell one step in direction dir: 0 up, 1 down, 2 left, 3 right. pointerRect
     * covers the screen area beyond the current tile in that direction. The new position is the
     * tile whose rectangle touches that area and whose centre is nearest by squared distance.
     */
    private void moveCursor(int dir) {
        int from = highlightCell % 40;
        // adjust starting rectangle by travel direction
        int originX;
        switch (dir) {
            case 0:
                pointerRect.set(0, 0, screenWidth, slots[from].y);
                break;
            case 1:
                pointerRect.set(0, slots[from].y + slots[from].height, screenWidth, screenHeight - slots[from].y - slots[from].height);
                break;
            case 2:
                pointerRect.set(0, slots[from].y, slots[from].x, slots[from].height);
                break;
            case 3:
                pointerRect.set(slots[from].x + slots[from].width, slots[from].y, screenWidth - slots[from].x - slots[from].width, slots[from].height);
                break;
        }

        // Current selection center; positions 40..79 lie in the right half of the screen
        int x = slots[from].x + (slots[from].width >> 1);
        int y = slots[from].y + (slots[from].height >> 1);
        // On the right-hand board the search area is widened or shifted, so a move left can reach
        // the left board and a move right stays right of the tile; moves up and down need no
        // change.
        if (highlightCell >= 40) {
            originX = screenWidth >> 1;
            x += originX;
            switch (dir) {
                case 0:
                case 1: break;
                case 2: pointerRect.width += originX; break;
                default: pointerRect.x += originX; pointerRect.width -= originX; break;
            }
        }
        // clamp minimum sizes
        pointerRect.width = Math.max(pointerRect.width, 1);
        pointerRect.height = Math.max(pointerRect.height, 1);
        // bestDist starts at the screen area, so a candidate's squared distance must be below it.
        // Ties keep the lower j because the test is strict, and if no tile qualifies,
        // highlightCell stays the same.
        int bestDist = screenWidth * screenHeight;
        int nearest = highlightCell;
        for (int j = 0; j < 80; j++) {
            // The current position is always skipped; tradeSide 0 also skips 40 and 50, and
            // tradeSide 1 skips 0 and 10.
            if (j != highlightCell && (tradeSide != 0 || j != 40 && j != 50) && (tradeSide != 1 || j != 0 && j != 10)) {
                body.copyFrom(slots[j % 40]);
                body.width = Math.max(body.width, 1);
                body.height = Math.max(body.height, 1);
                if (j >= 40)
                    body.x += (screenWidth >> 1);
                if (pointerRect.overlaps(body)) {
                    int tx = slots[j % 40].x + (slots[j % 40].width >> 1);
                    if (j >= 40)
                        tx += (screenWidth >> 1);
                    int ty = slots[j % 40].y + (slots[j % 40].height >> 1);
                    int dist;
                    if ((dist = (tx - x) * (tx - x) + (ty - y) * (ty - y)) < bestDist) {
                        bestDist = dist;
                        nearest = j;
                    }
                }
            }
        }
        // While dropReady is set, position 10 is refused and the cursor stays where it was.
        if (dropReady && nearest == 10)
            nearest = highlightCell;
        highlightCell = nearest;
    }

	/*
	 * Lays out a board of 40 cells in two side-by-side halves, paints them into an off-screen image,
	 * and runs the game-setup pages that configure players and rules in GameState. layoutCells computes
	 * every cell rectangle in slots and then calls paintBoard, which fills each half and calls drawCell
	 * once per cell. On the setup side, handleSetupKey routes keys. moveSetupCursor moves the cursor and
	 * changes option values in menuTable. changeSetupPage first writes the page being left into GameState and
	 * then builds the next page in the same table. menuTable, tableRow and setupPage are the state these
	 * methods share.
	 */
    private void layoutCells()
    {
        int top, cellH;
        // Twice cellHeight plus one text line: the top of the first row.
        top = (cellHeight << 1) + MonopolyCanvas.getTextHeight();
        // Footer reserved for two text lines plus padding.
        int footerH = 8 + (MonopolyCanvas.getTextHeight() << 1) + 2;
        cellH = screenHeight - top - footerH - 1 - 1; //height left for the rows of cells
        int rowW, halfW;
        halfW = (screenWidth >> 1) - 1 - 1; //width of each half
        int rowsH = 5, cellW;
        cellH -= rowsH;
        // 5.5 cell heights must fit: four property rows, one row of types 10 and 11, and a
        // half-height row.
        cellH = cellH * 10 / 55; //height of each cell
        cellW = cellH * 12 / 17; //width of each cell
        // Caps the width so six cells plus gaps fit in one half. Example with a 240x320 screen,
        // text height 16 and cellHeight 10: cellH = 235*10/55 = 42 and cellW = 29, which exceeds
        // 112/6 = 18. So cellW becomes 18 and cellH becomes 18*17/12 = 25.
        if (cellW > (halfW - 4 - 2) / 6) {
            cellW = (halfW - 4 - 2) / 6;
            cellH = cellW * 17 / 12;
        }
        rowsH = rowsH + cellH * 55 / 10;
        // Spare height is spread over five row gaps. In the example, rowsH = 5 + 137 = 142 and
        // rowGap = (240 - 142)/5 = 19; the max keeps the gap from going negative.
        int rowGap = Math.max(((screenHeight - top - footerH - 1 - 1) - rowsH) / 5, 0); //spacing between rows
        // rowW is the width of six cells with gaps. In the example rowW = 114, so leftOffset =
        // rightOffset = 58 and the left rows start at x = 60 - 58 = 2.
        rowW = (((cellW << 2) + (cellW << 1)) + 4 + 2);
        int i, runPos = 0; //used to layout cells
        int leftOffset = 1 + rowW - (rowW >> 1); //offset of the rows on the left
        int rightOffset = 1 + (rowW >> 1); //offset of the rows on the right
        int group = 1; //current property group
        for (i = 0; i < 40; i++) {
            // Only group types 1–8 are placed here. Every other cell is moved off-screen with zero
            // size unless a later loop or fixed line places it.
            if (GameState.getGroup(i) < 1 || GameState.getGroup(i) > 8) {
                slots[i].set(-1, -1, 0, 0);
                continue;
            }
            // runPos restarts whenever the type changes, so it counts the position within a run
            // of cells of the same group.
            if (GameState.getGroup(i) != group) {
                group = GameState.getGroup(i);
                runPos = 0;
            }
            // Odd groups fill rows from the left edge of the half. Even groups are right-aligned
            // against four slots. (group - 1) >> 1 puts groups 1 and 2 on row 0 and groups 7 and 8
            // on row 3.
            if (group % 2 != 0) {
                slots[i].set((screenWidth >> 2) - leftOffset + runPos * (cellW + 1), top + (group - 1 >> 1) * (cellH + 1 + rowGap) + 1, cellW, cellH);
            } else {
                slots[i].set((screenWidth >> 2) + rightOffset - (3 - runPos) * (cellW + 1), top + (group - 1 >> 1) * (cellH + 1 + rowGap) + 1, cellW, cellH);
            }
            runPos++;
        }
        runPos = 0;
        // Type 10 cells share row 4, left-aligned like the odd groups.
        for (i = 0; i < 40; i++) {
            if (GameState.getGroup(i) == 10) {
                slots[i].set((screenWidth >> 2) - leftOffset + runPos * (cellW + 1), top + 4 * (cellH + 1 + rowGap) + 1, cellW, cellH);
                runPos++;
            }
        }
        runPos = 0;
        // Type 11 cells share row 4, right-aligned against three slots.
        for (i = 0; i < 40; i++) {
            if (GameState.getGroup(i) == 11) {
                slots[i].set((screenWidth >> 2) + rightOffset - (2 - runPos) * (cellW + 1), top + 4 * (cellH + 1 + rowGap) + 1, cellW, cellH);
                runPos++;
            }
        }
        // These fixed placements run last and override the loops. Cells 7 and 22 sit on row 5 at
        // half height and 1.5 cell widths, on either side of the quarter line.
        slots[7].set((screenWidth >> 2) - 2 - cellW * 15 / 10, top + 5 * (cellH + 1 + rowGap) + 1, cellW * 15 / 10, cellH >> 1);
        slots[22].set((screenWidth >> 2) + 2, top + 5 * (cellH + 1 + rowGap) + 1, cellW * 15 / 10, cellH >> 1);
        // Cells 0 and 10 are two stacked text-height strips spanning the half, placed in the
        // footer.
        slots[0].set(1, (screenHeight - 8 - (MonopolyCanvas.getTextHeight() << 1) - 2), (screenWidth >> 1) - 2, MonopolyCanvas.getTextHeight());
        slots[10].set(1, (screenHeight - 8 - MonopolyCanvas.getTextHeight() - 2), (screenWidth >> 1) - 2, MonopolyCanvas.getTextHeight());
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
            MonopolyCanvas.fillRectColor(background, addColors(GameState.playerColors[tradeParties[j]], 0x808080));
            MonopolyCanvas.drawLineAt((screenWidth >> 1) * j, 0, (screenWidth >> 1) * j, screenHeight, addColors(GameState.playerColors[tradeParties[j]], 0x000000));
            MonopolyCanvas.drawLineAt(((screenWidth >> 1) * (j + 1) - 1), 0, (screenWidth >> 1) * (j + 1) - 1, screenHeight, addColors(GameState.playerColors[tradeParties[j]], 0x000000));
            // Moves drawing into this half's column and up by the y of slots[1].
            MonopolyCanvas.setOrigin((screenWidth >> 1) * j, -slots[1].y);
            //draw cell background
            for (i = 0; i < 40; i++) {
                // selected compares against highlightCell - j*40, so only one cell in one half is
                // highlighted.
                if (GameState.getGroup(i) > 0)
                    drawCell(slots[i], i,
                            GameState.getOwner(i) == tradeParties[j], i == highlightCell - j * 40);
            }
        }
        MonopolyCanvas.endSubDraw();
    }
    //draw a cell with basic color, keeping the random sequence unchanged
    private void drawCell(Rect dst, int index, boolean owned, boolean selected) {
        // The band is 28% of the cell height, clamped to at least 4 and at most the full height:
        // 25 gives 7, 10 gives 4, 3 gives 3.
        int bandH = dst.height * 28 / 100;
        // A value is taken from the current random sequence before reseeding with 0. This gives
        // the same stripe pattern on every repaint, and the stored value is restored as the seed
        // at the end.
        int seed = MonopolyCanvas.randomInt(65536);
        MonopolyCanvas.setRandomSeed(0);
        if (bandH < 4)
            bandH = 4;
        if (bandH > dst.height) {
            bandH = dst.height;
        }
        if (owned) {
            if (GameState.isMortgaged(index))
                MonopolyCanvas.fillAndOutlineRect(dst, 0, 0xA0A0A0);
            else
                MonopolyCanvas.fillAndOutlineRect(dst, 0, 0xFFFFFF);
        } else {
            MonopolyCanvas.fillAndOutlineRect(dst, 0, addColors(0, 0x808080));
        }
        if (selected) {
            drawFadeFrame(dst, 2, 0xFFEA00, addColors(0, 0xFFEA00));
        }
        if (GameState.getGroup(index) >= 1 && GameState.getGroup(index) <= 8) { //property, fill color
            body.set(dst.x, dst.y, dst.width, bandH);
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
                    MonopolyCanvas.fillAndOutlineRect(body, 0, GameState.colors[GameState.getGroup(index)]);
                }
            } else {
                MonopolyCanvas.fillAndOutlineRect(body, 0, addColors(0, GameState.colors[GameState.getGroup(index)]));
            }
            //line effect
            if (owned) {
                int y = dst.y + dst.height - 3, lineLen;
                // Stripes run every 2 pixels from 3 above the bottom up to just below the band.
                while (y > dst.y + bandH + 1) {
                    lineLen = MonopolyCanvas.randomInt(dst.width - 4);
                    // (dst.width - lineLen) >> 1 centres a line about lineLen pixels long. Width 18
                    // and lineLen = 6 draws from dst.x + 6 to dst.x + 11.
                    MonopolyCanvas.drawLineAt(dst.x + (dst.width - lineLen >> 1),
                            y, dst.x + dst.width - (dst.width - lineLen >> 1) - 1,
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
                    dst.x + (dst.width - layout.getBoundsWidth() >> 1),
                    dst.y + (dst.height - layout.getBoundsHeight() >> 1));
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
                    dst.x + (dst.width - layout.getBoundsWidth() >> 1),
                    (dst.y + (dst.height - layout.getBoundsHeight() >> 1)));
        }
        MonopolyCanvas.setRandomSeed(seed);
    }
    /**
     * Applies the page being left (setupPage) to GameState, then makes page the new setupPage and
     * builds it. A validation popup returns early and leaves the page unchanged. If setupPage is
     * negative, nothing is applied or checked.
     */
    private void changeSetupPage(int page) {
        boolean keepCursor = false; // keep the cursor on the last item if true
        int errorText = -1;
        if (this.setupPage >= 0) {
            if (this.setupPage == 0) {
                // A temporary count is set before the slots are read so GameState.getPiece can be
                // filled in. It is replaced by n after validation.
                GameState.setPlayerCount(menuTable[0][3] + 2);
                int n = 0;
                int humans = 0;
                // Slot i uses row 1+2i for its type (0 empty, 1 human, 2+ AI) and row 2+2i for its
                // colour. Types [1,0,3,2] give three players: a human, an AI at level 1 and an AI
                // at level 0.
                for (int i = 0; i < 4; i++) {
                    if (menuTable[1 + i * 2][3] != 0) {
                        GameState.getPiece(n).spriteBase = menuTable[2 + i * 2][3];
                        GameState.getPiece(n).setHuman(menuTable[1 + i * 2][3] == 1);
                        GameState.getPiece(n).setAiLevel(menuTable[1 + i * 2][3] == 1 ? 0 : menuTable[1 + i * 2][3] - 2);
                        if (GameState.getPiece(n).human)
                            humans++;
                        n++;
                    }
                }
                errorText = -1;
                // Too few players (message 102) is reported before having no human (message 101).
                if (n < 2)
                    errorText = 102;
                else if (humans < 1)
                    errorText = 101;
                if (errorText >= 0) {
                    drawList.reset();
                    drawList.addPlainItemById(99);
                    drawList.addPlainItemById(errorText);
                    drawList.addPlainItemById(8);
                    drawList.layout();
                    actionDone = true;
                    return;
                }
                GameState.setPlayerCount(n);
            } else if (this.setupPage == 1) {
                // Row 9 rebuilds page 1 without applying anything. Setting keepCursor skips the
                // read-back, so the rows keep their addMenuItem defaults and the cursor stays on
                // row 9.
                if (this.tableRow == 9) {
                    keepCursor = true;
                    page = 1;
                } else {
                    // From page 1, only row 8 may move to a later page. Moving back to page 0 also
                    // applies the rules.
                    if (this.tableRow != 8 && page > this.setupPage) {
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
        // Going to the dice page compares the colour rows of the non-empty slots. Any repeat
        // shows message 100 and sets page back to 0, which rebuilds the player page.
        if (this.setupPage == 0 && page == 2) {
            for (int i = 1; i < 4; i++) {
                for (int j = 0; j < i; j++) {
                    if (menuTable[1 + i * 2][3] != 0 && menuTable[1 + j * 2][3] != 0 && menuTable[2 + i * 2][3] == menuTable[2 + j * 2][3]) {
                        errorText = 100;
                        drawList.reset();
                        drawList.addPlainItemById(99);
                        drawList.addPlainItemById(errorText);
                        drawList.addPlainItemById(8);
                        drawList.layout();
                        actionDone = true;
                        page = 0;
                    }
                }
            }
        }
        this.setupPage = page;
        if (this.setupPage < 0) {
            changeState(2);
            return;
        }
        // Row 0 is a single-option header, rows 1–8 are type and colour pairs for four slots, and
        // row 9 is a single-option item.
        if (this.setupPage == 0) {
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
        } else if (this.setupPage == 2) {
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
        } else if (this.setupPage == 3) {
            setSoftKeys(-1, 272);
            return;
        } else if (this.setupPage == 1) {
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
            if (keepCursor) {
                this.tableRow = 9;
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
    private void handleSetupKey(int type, int key) {
        switch (key) {
            case 1:
            case 14:
                // On page 0, row 0 starts the dice roll and row 9 opens the rules page.
                if (this.setupPage == 0) {
                    if (this.tableRow == 0) {
                        changeSetupPage(2);
                        return;
                    } else if (this.tableRow == 9) {
                        changeSetupPage(1);
                        return;
                    }
                } else if (this.setupPage == 2) {
                    changeSetupPage(3);
                    this.timer = 0;
                    return;
                } else if (this.setupPage == 3) {
                    changeSetupPage(4);
                    return;
                } else if (this.setupPage == 1) {
                    if (this.tableRow == 8) {
                        changeSetupPage(0);
                        return;
                    } else if (this.tableRow == 9) {
                        changeSetupPage(1);
                        return;
                    }
                }
                break;
            // key is reused for the page being left. Setting setupPage to -1 first makes
            // changeSetupPage skip applying and validating. Page 1 returns to page 0, and page 0
            // leaves through changeState(2).
            case 13:
                if (this.setupPage < 2) {
                    key = this.setupPage;
                    this.setupPage = -1;
                    changeSetupPage(key - 1);
                }
                if (this.setupPage < 0) {
                    changeState(2);
                } else if (this.setupPage >= 2) {
                    handleSetupKey(type, 14);
                }
                return;
            default:
                if (this.setupPage < 2) {
                    moveSetupCursor(key);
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
        this.tableRow = -1;
    }

    /**
     * Fills the first empty row. When all 16 rows are used the item is dropped, but the cursor
     * still becomes 0 if it was unset.
     */
    private void addMenuItem(int labelId, int optionBase, int optionCount, int value, boolean showNumber) {
        int row = 0;
        while (row < 16 && this.menuTable[row][0] != -1) {
            row++;
        }
        if (row < 16) {
            this.menuTable[row][0] = labelId;
            this.menuTable[row][1] = optionBase;
            this.menuTable[row][2] = optionCount;
            this.menuTable[row][3] = value;
            if (showNumber) {
                this.menuTable[row][4] = 1;
            } else {
                this.menuTable[row][4] = 0;
            }
        }
        if (this.tableRow == -1) {
            this.tableRow = 0;
        }
    }

    /**
     * Writes the given row directly and ignores out-of-range rows. If no cursor exists yet, the
     * cursor is put on that row.
     */
    private void setMenuItem(int row, int labelId, int optionBase, int optionCount, int value, boolean showNumber) {
        if (row >= 0 && row < 16) {
            this.menuTable[row][0] = labelId;
            this.menuTable[row][1] = optionBase;
            this.menuTable[row][2] = optionCount;
            this.menuTable[row][3] = value;
            if (showNumber) {
                this.menuTable[row][4] = 1;
            } else {
                this.menuTable[row][4] = 0;
            }
            if (this.tableRow == -1) {
                this.tableRow = row;
            }
        }
    }

    /**
     * Moves the cursor up (2) or down (3) or changes the selected option (4 and 5). Key 1 or 14
     * opens a popup only in mode 3 on row 4. The mode checks at the end apply side effects.
     */
    private void moveSetupCursor(int key) {
        boolean valueChanged = false;
        int startRow = this.tableRow;
        switch (key) {
            case 1:
            case 14:
                if (mode == 3 && this.tableRow == 4) {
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
                    this.tableRow--;
                    if (this.tableRow < 0) {
                        this.tableRow = 15;
                    }
                } while (this.tableRow != startRow && this.menuTable[this.tableRow][0] == -1);
                if (mode == 3) {
                    // Single-option rows get the 271 soft key; other rows clear it.
                    if (menuTable[tableRow][2] == 1) {
                        setSoftKeys(273, 271);
                    } else {
                        setSoftKeys(273, -1);
                    }
                }
                break;
            case 3:
                do {
                    this.tableRow++;
                    if (this.tableRow >= 16) {
                        this.tableRow = 0;
                    }
                } while (this.tableRow != startRow && this.menuTable[this.tableRow][0] == -1);
                if (mode == 3) {
                    if (menuTable[tableRow][2] == 1) {
                        setSoftKeys(273, 271);
                    } else {
                        setSoftKeys(273, -1);
                    }
                }
                break;
            case 4:
                // Values wrap within column 2: with 3 options, decrementing 0 gives 2 and
                // incrementing 2 gives 0.
                this.menuTable[this.tableRow][3]--;
                if (this.menuTable[this.tableRow][3] < 0) {
                    this.menuTable[this.tableRow][3] = this.menuTable[this.tableRow][2] - 1;
                }
                valueChanged = true;
                if (mode == 3) {
                    // Rows 0, 2 and 3 map to flags, and row 3 at value 2 also sets flag 6.
                    MonopolyCanvas.settingFlags[0] = (menuTable[0][3] != 0);
                    MonopolyCanvas.settingFlags[3] = (menuTable[2][3] != 0);
                    MonopolyCanvas.settingFlags[5] = (menuTable[3][3] != 0);
                    MonopolyCanvas.settingFlags[6] = (menuTable[3][3] == 2);
                    applyAudioSettings();
                }
                break;
            case 5:
                this.menuTable[this.tableRow][3]++;
                if (this.menuTable[this.tableRow][3] >= this.menuTable[this.tableRow][2]) {
                    this.menuTable[this.tableRow][3] = 0;
                }
                valueChanged = true;
                if (mode == 3) {
                    MonopolyCanvas.settingFlags[0] = (menuTable[0][3] != 0);
                    MonopolyCanvas.settingFlags[3] = (menuTable[2][3] != 0);
                    MonopolyCanvas.settingFlags[5] = (menuTable[3][3] != 0);
                    MonopolyCanvas.settingFlags[6] = (menuTable[3][3] == 2);
                    applyAudioSettings();
                }
                break;
            default:
                break;
        }
        if (mode == 3) {
            // Switching row 2 to 1 vibrates for 500. Switching row 0 to 1 plays sound 1 and saves
            // the settings.
            if (valueChanged && this.tableRow == 2 && menuTable[tableRow][3] == 1) {
                MonopolyCanvas.vibrate(500);
            } else if (valueChanged && this.tableRow == 0 && menuTable[tableRow][3] == 1) {
                playSoundEffect(1);
                MonopolyCanvas.settingFlags[0] = (menuTable[0][3] != 0);
                MonopolyCanvas.settingFlags[3] = (menuTable[2][3] != 0);
                if (valueChanged && this.tableRow == 2 && menuTable[tableRow][3] == 1) {
                    MonopolyCanvas.vibrate(500);
                }
                MonopolyCanvas.settingFlags[5] = (menuTable[3][3] != 0);
                MonopolyCanvas.settingFlags[6] = (menuTable[3][3] == 2);
                MonopolyCanvas.saveSettings();
            }
            applyAudioSettings();
            return;
        }
        // Row 6 may be non-zero only when row 3 is at least 2. If row 3 is 1 and row 6 is turned
        // on, row 3 becomes 2; lowering row 3 below 2 turns row 6 off.
        if (mode == 7 && this.setupPage == 1) {
            if (this.tableRow == 6 && valueChanged && menuTable[tableRow][3] != 0 && menuTable[3][3] < 2) {
                menuTable[3][3] = 2;
            }
            if (this.tableRow == 3 && valueChanged && menuTable[3][3] < 2 && menuTable[6][3] != 0) {
                menuTable[6][3] = 0;
            }
        }
    }

	/*
	 * Drives four interactive game screens: a two-sided trade editor, a board browser that pans the
	 * view and opens per-square menus, a house-building screen, and a turn-by-turn auction. Each
	 * screen clears and fills the shared drawList, opens it and sets actionDone, then on later calls
	 * continues from actionDone, bidChosen and drawList.getSelectedValue(). All game data is read and
	 * changed through static GameState calls. Whenever the cursor square changes, the scrolling hint
	 * text in hintLabel is rebuilt. Separately, loadAppProperties derives pickerMode, inputLocked and
	 * gameIndexes from the MIDlet's application properties, and drawArrow is a standalone outline
	 * helper.
	 */

    /**
     * Applies one key to the trade editor, using exchangeStep as the stage and highlightCell as the
     * cursor. It then rebuilds the hint for a moved cursor and resets counters after a stage
     * change. Keys 1 and 14 act; 2–5 move the cursor; 4 and 5 also cycle the partner or change
     * cash; 19 and 20 only change cash; 13 steps back.
     */
    private void handleExchangeKey(int key) {
        // Saved so the code after the switch can tell whether the cursor moved or the stage
        // changed.
        int prevCell = this.highlightCell;
        int prevStep = this.exchangeStep;
        if (this.exchangeStep == 5) return;
        switch (key) {
            case 1:
            case 14:

                // In stages 0 and 1 the action key just advances the stage; reaching stage 2 puts
                // the cursor on position 1.
                if (this.exchangeStep < 2) {
                    this.exchangeStep++;
                    if (this.exchangeStep == 2) this.highlightCell = 1;
                    break;
                }
                if (this.exchangeStep == 2) {
                    // Card slots are checked before squares, so at 7, 22, 47 and 62 a held card is
                    // toggled instead of the square; without the card, the ownership checks below
                    // still apply.
                    if (this.highlightCell == 7 && GameState.getPiece(this.tradeParties[0]).hasCard(0)) {
                        GameState.setCardOffered(0, !GameState.isCardOffered(0));
                        this.offerChanged = true;
                        break;
                    }
                    if (this.highlightCell == 22 && GameState.getPiece(this.tradeParties[0]).hasCard(1)) {
                        GameState.setCardOffered(1, !GameState.isCardOffered(1));
                        this.offerChanged = true;
                        break;
                    }
                    if (this.highlightCell == 47 && GameState.getPiece(this.tradeParties[1]).hasCard(0)) {
                        GameState.setCardOffered(0, !GameState.isCardOffered(0));
                        this.offerChanged = true;
                        break;
                    }
                    if (this.highlightCell == 62 && GameState.getPiece(this.tradeParties[1]).hasCard(1)) {
                        GameState.setCardOffered(1, !GameState.isCardOffered(1));
                        this.offerChanged = true;
                        break;
                    }
                    // Only squares owned by the side the cursor is on can be toggled, and toggling
                    // marks the offer as changed.
                    if (this.highlightCell < 40 && GameState.getOwner(this.highlightCell) == this.tradeParties[0]) {
                        GameState.setSquareOffered(this.highlightCell, !GameState.isSquareOffered(this.highlightCell));
                        this.offerChanged = true;
                        break;
                    }
                    if (this.highlightCell >= 40 && GameState.getOwner(this.highlightCell % 40) == this.tradeParties[1]) {
                        GameState.setSquareOffered(this.highlightCell % 40, !GameState.isSquareOffered(this.highlightCell % 40));
                        this.offerChanged = true;
                        break;
                    }
                    // Confirm with a changed offer: anyOn becomes 1 if any square, a nonzero cash
                    // amount or either card is offered; an empty offer only gets a message list.
                    if (this.highlightCell % 40 == 0 && this.offerChanged) {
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
                            if (GameState.hasTradeWarning(this.tradeSide == 0 ? 1 : 0)) {
                                this.drawList.addPlainItemById(187);
                                count++;
                            }
                            if (GameState.hasTradeNotice(this.tradeSide)) {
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
                            this.exchangeStep = 6;
                        }
                        this.drawList.layout();
                        this.actionDone = true;
                        break;
                    }
                    if (this.highlightCell % 40 == 0 && !this.offerChanged) {
                        int count = 4;
                        this.drawList.reset();
                        this.drawList.addItemById(174, -1, 2);
                        this.drawList.addPlainItemById(184);
                        this.drawList.addPlainItemById(425);
                        if (GameState.hasTradeWarning(this.tradeSide == 0 ? 1 : 0)) {
                            this.drawList.addPlainItemById(187);
                            count++;
                        }
                        if (GameState.hasTradeNotice(this.tradeSide)) {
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
                        this.exchangeStep = 6;
                        break;
                    }
                    // The cancel position first clears a changed offer; only when nothing has
                    // changed does it open the leave dialog with id 32.
                    if (this.highlightCell % 40 == 10) {
                        if (this.offerChanged) {
                            GameState.clearTrade();
                            this.offerChanged = false;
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
                        this.exchangeStep = 6;
                    }
                }
                break;
            case 2:
                // In stage 2, a key-2 move that leaves the cursor in place returns to the cash
                // stage with the cursor parked at 30.
                if (this.exchangeStep == 2) {
                    int savedCell = this.highlightCell;
                    moveCursor(0);
                    if (this.highlightCell == savedCell) {
                        this.exchangeStep--;
                        this.highlightCell = 30;
                    }
                }
                break;
            case 3:
                if (this.exchangeStep == 2) {
                    moveCursor(1);
                    break;
                }
                // From the cash stage, key 3 enters stage 2 at position 1.
                if (this.exchangeStep == 1) {
                    this.exchangeStep++;
                    this.highlightCell = 1;
                }
                break;
            case 4:
            case 19:
                // Key 4 in stage 0 cycles the partner backwards, wrapping to the last player and
                // skipping tradeParties[0] and eliminated players; the loop ends only once another
                // active player exists.
                if (this.exchangeStep == 0 && key == 4) {
                    do {
                        this.tradeParties[1]--;
                        if (this.tradeParties[1] < 0) this.tradeParties[1] = GameState.getPlayerCount() - 1;
                    } while (this.tradeParties[1] == this.tradeParties[0] || GameState.getPiece(this.tradeParties[1]).eliminated);
                    GameState.setTradePlayer(this.tradeParties[1], 1);
                    paintBoard();
                    break;
                }
                if (this.exchangeStep == 1) {
                    int prevCash;
                    // Cash moves in steps of 5, and a result off the grid of 5 is pulled back onto
                    // it unless it equals minus the partner's money. For example, 12 becomes 7,
                    // then 7 + 5 - 12 % 5 = 10.
                    GameState.setTradeCash((prevCash = GameState.getTradeCash()) - 5);
                    if (GameState.getTradeCash() % 5 != 0 && GameState.getTradeCash() != -GameState.getPiece(this.tradeParties[1]).money)
                        GameState.setTradeCash(GameState.getTradeCash() + 5 - prevCash % 5);
                    // Any real change marks the offer as changed.
                    if (GameState.getTradeCash() != prevCash) this.offerChanged = true;
                    break;
                }
                if (this.exchangeStep == 2 && key == 4) {
                    moveCursor(2);
                }
                break;
            case 5:
            case 20:
                if (this.exchangeStep == 0 && key == 5) {
                    do {
                        this.tradeParties[1] = (this.tradeParties[1] + 1) % GameState.getPlayerCount();
                    } while (this.tradeParties[1] == this.tradeParties[0] || GameState.getPiece(this.tradeParties[1]).eliminated);
                    GameState.setTradePlayer(this.tradeParties[1], 1);
                    paintBoard();
                    break;
                }
                if (this.exchangeStep == 1) {
                    int prevCash;
                    // Raising cash follows the same pattern, with the off-grid correction skipped
                    // when the result equals tradeParties[0]'s money.
                    GameState.setTradeCash((prevCash = GameState.getTradeCash()) + 5);
                    if (GameState.getTradeCash() % 5 != 0 && GameState.getTradeCash() != GameState.getPiece(this.tradeParties[0]).money)
                        GameState.setTradeCash(GameState.getTradeCash() - (5 + prevCash % 5));
                    if (GameState.getTradeCash() != prevCash) this.offerChanged = true;
                    break;
                }
                if (this.exchangeStep == 2 && key == 5) {
                    moveCursor(3);
                }
                break;
            case 13:
                // Back steps one stage, but no lower than 1 for side 1. Landing on stage 0 shows a
                // message and, with two active players or when computerTrade, jumps to stage 4; back from the
                // lowest allowed stage also sets stage 4.
                if ((this.tradeSide == 0 && this.exchangeStep > 0) || (this.tradeSide == 1 && this.exchangeStep > 1)) {
                    this.exchangeStep--;
                    this.highlightCell = 30;
                    if (this.exchangeStep == 0) {
                        this.drawList.reset();
                        this.drawList.addItemById(425, -1, 2);
                        this.drawList.addPlainItemById(182);
                        this.drawList.addPlainItemById(8);
                        this.drawList.layout();
                    }
                    if (this.exchangeStep == 0 && (GameState.getActivePlayerCount() == 2 || this.computerTrade)) this.exchangeStep = 4;
                    break;
                }
                this.exchangeStep = 4;
                break;
        }
        // The hint is rebuilt only when the cursor moved and stays within 0–79.
        if (this.highlightCell == prevCell || this.highlightCell < 0 || this.highlightCell >= 80) {
        }
        else if (GameState.getGroup(this.highlightCell % 40) == -3) {
            this.hintLabel = this.hintLabel.concatString("   ...   ");
            this.hintLabel = MonopolyCanvas.loadTextWith(322, textBuffers[0]);
            this.hintLabel = this.hintLabel.concatString("   ...   ");
        } else {
            this.hintX = this.screenWidth >> 1;
            // The per-square text 282 + square comes first. It is followed by the owner (text 405
            // plus the token text at 250 + spriteBase) or by 406 for an unowned square of positive
            // type, then by the price.
            this.hintLabel = MonopolyCanvas.loadText(282 + this.highlightCell % 40);
            if (GameState.getGroup(this.highlightCell % 40) > 0 && GameState.getOwner(this.highlightCell % 40) >= 0) {
                this.hintLabel = this.hintLabel.concatString("   ...   ");
                this.hintLabel = this.hintLabel.concat(MonopolyCanvas.loadTextWith(405, textBuffers[0]));
                this.hintLabel = MonopolyCanvas.concatText(this.hintLabel, MonopolyCanvas.loadTextWith(250 + GameState.getPiece(GameState.getOwner(this.highlightCell % 40)).spriteBase, textBuffers[0]));
            } else if (GameState.getGroup(this.highlightCell % 40) > 0) {
                this.hintLabel = this.hintLabel.concatString("   ...   ");
                this.hintLabel = this.hintLabel.concat(MonopolyCanvas.loadTextWith(406, textBuffers[0]));
            }
            this.priceLabel = formatScore(GameState.getPrice(this.highlightCell % 40), true);
            this.hintLabel = this.hintLabel.concatString("   ...   ");
            this.hintLabel = this.hintLabel.concat(MonopolyCanvas.loadTextWith(223, textBuffers[0]));
            this.hintLabel = MonopolyCanvas.concatText(this.hintLabel, this.priceLabel);
            this.hintLabel = this.hintLabel.concatString("   ...   ");
        }
        if (this.exchangeStep != prevStep) resetCounters();
    }


    // 0 steps forward, 1 steps back, any other value jumps across the board
    private void advanceBoardPos(int dir) {
        // The jump reflects the square onto the opposite side: 3 becomes 27, 12 becomes 38, and 10
        // becomes 40, which the wrap folds to 0.
        if (dir == 0) this.boardPos++;
        else if (dir == 1) this.boardPos--;
        else if (this.boardPos < 10) this.boardPos = (30 - this.boardPos);
        else if (this.boardPos < 20) this.boardPos = (50 - this.boardPos);
        else if (this.boardPos < 30) this.boardPos = (30 - this.boardPos);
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
                if (GameState.getOwner(this.boardPos) == this.viewedPlayer) {
                    if (GameState.getGroup(this.boardPos) >= 1 && GameState.getGroup(this.boardPos) <= 8)
                        this.drawList.addItemById(71, 6, 1);
                    if (!GameState.isMortgaged(this.boardPos)) this.drawList.addItemById(72, 7, 1);
                    else if (GameState.getPiece(this.viewedPlayer).money >= GameState.unmortgageCost(this.boardPos))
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
                if (this.bidder == -1) changeState(13);
                else changeState(29);
                break;
        }
        if (prevBoardPos == this.boardPos) return;
        // The pan target is boardPos when it is valid, otherwise the active player's square.
        if (this.boardPos >= 0 && this.boardPos < 40) this.animator.startMoveToCenter(this.boardPos, 250);
        else this.animator.startMoveToCenter(GameState.getPiece(this.viewedPlayer).spaceIndex, 250);
        if (this.boardPos < 0 || this.boardPos >= 40) return;
        // Places the hint just below slots[0]; because shift binds looser than minus, this is (8 -
        // fontHeight) >> 1, so a font height of 6 adds 1.
        this.hintY = (this.background.y + this.slots[0].height + 4 + (8 - MonopolyCanvas.getTextHeight() >> 1)) - 3;
        this.hintX = this.background.x + (this.background.width >> 1);
        this.hintLabel = MonopolyCanvas.loadText(282 + this.boardPos);
        this.hintLabel = this.hintLabel.concatString("   ...   ");
        if (GameState.getGroup(this.boardPos) > 0 && GameState.getOwner(this.boardPos) >= 0) {
            this.hintLabel = this.hintLabel.concat(MonopolyCanvas.loadTextWith(405, textBuffers[0]));
            this.hintLabel = MonopolyCanvas.concatText(this.hintLabel, MonopolyCanvas.loadTextWith(250 + GameState.getPiece(GameState.getOwner(this.boardPos)).spriteBase, textBuffers[0]));
            this.hintLabel = this.hintLabel.concatString("   ...   ");
        } else if (GameState.getGroup(this.boardPos) > 0) {
            this.hintLabel = this.hintLabel.concat(MonopolyCanvas.loadTextWith(406, textBuffers[0]));
            this.hintLabel = this.hintLabel.concatString("   ...   ");
        }
    }


    /**
     * Handles a key on the building screen. Keys 2 and 3 add or remove a house at boardPos, 4 and
     * 5 move to the previous or next square of its group owned by viewedPlayer, and the action key
     * confirms the pending cost or cancels.
     */
    private void handleSelect(int key) {
        switch (key) {
            case 1:
            case 14:
                if (GameState.getBuildCost() != 0) {
                    this.priceLabel = formatScore(GameState.getBuildCost() < 0 ? -GameState.getBuildCost() : GameState.getBuildCost(), true);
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
                // Steps through the group until it lands on a square owned by viewedPlayer; the loop
                // has no other exit.
                do {
                    this.boardPos = GameState.previousInGroup(GameState.getGroup(this.boardPos), this.boardPos);
                    if (GameState.getOwner(this.boardPos) != this.viewedPlayer) continue;
                    return;
                } while (true);
            case 5:
                do {
                    this.boardPos = GameState.nextInGroup(GameState.getGroup(this.boardPos), this.boardPos);
                    if (GameState.getOwner(this.boardPos) != this.viewedPlayer) continue;
                    return;
                } while (true);
        }
    }


    /**
     * Runs one auction step per call, with auctionState as the state. State 1 picks the next bidder
     * and then ends the auction, lets a computer player bid, or prompts a human. States 4–6 run
     * the human's menus. States 0, 2, 3, 7 and 8 wait for the open dialog to close before moving
     * on.
     */
    private void runAuctionStep() {
        switch (this.auctionState) {
            case 0:
                if (!this.actionDone) this.auctionState = 1;
                return;
            case 1:
                int count = 0;
                // advance to the next player still bidding
                for (int idx = 0; idx < GameState.getPlayerCount(); idx++) {
                    this.bidder++;
                    if (this.bidder >= GameState.getPlayerCount()) this.bidder = 0;
                    if (GameState.getBid(this.bidder) >= 0) break;
                }
                // In mode 2, count is the number of players whose bid is not -1. Otherwise
                // lastBidder is cleared and count is the player count. Mode 1 with a leading bidder
                // other than -1 or -3 ends the auction at once.
                if (GameState.getAuctionMode() == 2) {
                    for (int k = 0; k < GameState.getPlayerCount(); k++) {
                        if (GameState.getBid(k) != -1) {
                            count++;
                        }
                    }
                } else {
                    this.lastBidder = -1;
                    count = GameState.getPlayerCount();
                }
                if (GameState.getAuctionMode() == 1 && GameState.getLeadingBidder() != -1 && GameState.getLeadingBidder() != -3) count = 0;
                // The auction ends when no one is left bidding or the turn returns to the last
                // bidder. The result names the leading bidder, square and price, or reports no
                // sale; then closeAuction runs and state 8 waits.
                if (count < 1 || this.lastBidder == this.bidder) {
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
                    this.auctionState = 8;
                    return;
                }
                if (!GameState.getPiece(this.bidder).human) {
                    this.drawList.reset();
                    this.drawList.addPlainItemById(193);
                    this.drawList.addPlainItemById(262 + this.bidder);
                    int bidResult;
                    if ((bidResult = GameState.getPiece(this.bidder).decideBid()) != 15) {
                        if (GameState.getAuctionMode() == 1) this.drawList.addPlainItemById(206);
                        else {
                            this.priceLabel = formatScore(GameState.getBid(this.bidder), true);
                            this.label = MonopolyCanvas.concatText(MonopolyCanvas.loadText(206), this.priceLabel);
                            this.drawList.addItem(this.label);
                        }
                        if (bidResult == 13) this.drawList.addPlainItemById(208);
                        this.lastBidder = this.bidder;
                    } else {
                        this.drawList.addPlainItemById(207);
                    }
                    this.drawList.addPlainItemById(8);
                    this.drawList.layout();
                    this.actionDone = true;
                    this.auctionState = 2;
                    return;
                }
                // A human gets buildConfirmMenu only when the bidder has changed since the last
                // prompt, and state 3 waits for it to close before the bid menu.
                if (this.bidder != this.promptedPlayer) {
                    buildConfirmMenu(this.bidder);
                    this.actionDone = true;
                    this.promptedPlayer = this.bidder;
                    this.auctionState = 3;
                    return;
                }
                this.auctionState = 4;
                return;
            case 2:
                if (!this.actionDone) this.auctionState = 1;
                return;
            case 3:
                if (!this.actionDone) this.auctionState = 4;
                return;
            case 4:
                // Bid menu: id 10 is offered only when the player has more money than the highest
                // bid; 12 drops out, 8 shows the square, and 5 leaves to state 24.
                this.drawList.reset();
                this.drawList.addItemById(193, -1, 2);
                if (GameState.getPiece(this.bidder).money > GameState.getHighestBid())
                    this.drawList.addItemById(194, 10, 1);
                this.drawList.addItemById(196, 12, 1);
                this.drawList.addItemById(197, 8, 1);
                this.drawList.addItemById(70, 5, 1);
                this.drawList.select(0);
                this.drawList.layout();
                this.bidChosen = false;
                setSoftKeys(275, 271);
                this.auctionState = 5;
                return;
            case 5:
                // Ids are checked in order; any other id, such as 10, opens the amount menu, in
                // which -2 returns to the bid menu.
                if (this.bidChosen) {
                    this.bidChosen = false;
                    if (this.drawList.getSelectedValue() == 11) {
                        this.auctionState = 1;
                        return;
                    }
                    if (this.drawList.getSelectedValue() == 12) {
                        // A bid of -1 makes state 1 skip this player from now on.
                        GameState.setBid(this.bidder, -1);
                        this.auctionState = 1;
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
                        this.auctionState = 7;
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
                    this.auctionState = 6;
                    return;
                }
                return;
            case 6:
                if (this.bidChosen) {
                    this.bidChosen = false;
                    if (this.drawList.getSelectedValue() == -1) {
                        if (GameState.getHighestBid() + 1 <= GameState.getPiece(this.bidder).money) {
                            GameState.setBid(this.bidder, GameState.getHighestBid() + 1);
                            this.lastBidder = this.bidder;
                            this.auctionState = 1;
                            return;
                        }
                    } else if (this.drawList.getSelectedValue() == -2) {
                        this.auctionState = 4;
                        return;
                    }
                    if (this.drawList.getSelectedValue() > GameState.getHighestBid() && this.drawList.getSelectedValue() <= GameState.getPiece(this.bidder).money) {
                        GameState.setBid(this.bidder, this.drawList.getSelectedValue());
                        this.lastBidder = this.bidder;
                        this.auctionState = 1;
                        return;
                    }
                    this.drawList.reset();
                    this.drawList.addPlainItemById(209);
                    this.drawList.addPlainItemById(210);
                    this.drawList.addPlainItemById(425);
                    this.drawList.addPlainItemById(8);
                    this.drawList.layout();
                    this.actionDone = true;
                    this.auctionState = 7;
                    return;
                }
                return;
            case 7:
                if (!this.actionDone) this.auctionState = 4;
                return;
            case 8:
                if (!this.actionDone) {
                    // Clearing bidder marks the auction over; play resumes in state 13, or in
                    // state 37 if the current player was eliminated.
                    this.bidder = -1;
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
                if (appProperty.toLowerCase().equals("wap")) pickerMode = 2;
                else if (appProperty.toLowerCase().equals("wapstatic")) pickerMode = 3;
                else pickerMode = 0;
            } else {
                pickerMode = 1;
            }
        } else {
            pickerMode = 0;
        }
        if (pickerMode == 1) this.inputLocked = true;
        else this.inputLocked = false;
        // gameCount doubles as the count of codes found.
        this.gameCount = 0;
        this.gameIndexes = new int[3];
        String appProperty1;
        // A missing or empty MG_PRODUCTS turns the mode off before any parsing.
        if ((appProperty1 = ((MIDlet) MonopolyCanvas.midlet).getAppProperty("MG_PRODUCTS")) == null || appProperty1.equals("")) pickerMode = 0;
        if (pickerMode == 0) {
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
                this.gameIndexes[this.gameCount] = found;
                this.gameCount += 1;
            }
        } while (appProperty1 != null && this.gameCount < 3);
        // With no known code the mode falls back to 0, but inputLocked keeps the value set above.
        if (this.gameCount == 0) pickerMode = 0;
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

	/*
	 * Drives a game-picker menu: it paints the selected entry of `gameIndexes` with its texts and up
	 * to two buttons, and handles keys that change the selection, the focused button and the sub-state
	 * held in `pickerState`. `pickerState` chooses what `paintPicker` draws: 0 shows the name with pulsing
	 * arrows, 1 and 2 slide between neighbouring entries after keys 4 and 5, 3 hands off to
	 * `drawInfoList`, and 4 shows a confirmation with its own button texts. Whether a button appears
	 * depends on `pickerMode` and on the `MG_BUYURI_`/`MG_CATURI_` application properties of the
	 * selected game. After every key, `clampFocus` keeps `pickerFocus` on an enabled button or sets it to
	 * -1.
	 */

   // Draws the title bar, the selected game's name and texts, and the two buttons
   private void paintPicker() {
	    // Reserves 24 px plus six text lines at the bottom and splits what is left above into five
	    // gaps. Example: height 320 and text height 20 give 320-24-80-40=176, remaining 156 and
	    // itemStep 31.
	    int spareHeight = this.screenHeight - 8 - 16 - MonopolyCanvas.getTextHeight() * 4 - MonopolyCanvas.getTextHeight() * 2;
	    int remainingSpace = spareHeight - MonopolyCanvas.getTextHeight();
	    int itemStep = remainingSpace / 5;
	    int topOffset = 0;

	    MonopolyCanvas.fillRectColor(null, 16777215);
	    // Title bar height is one text line plus 2 px of padding above and below.
	    this.body.set(0, 0, this.screenWidth, MonopolyCanvas.getTextHeight() + 2 + 2);
	    MonopolyCanvas.fillRectColor(this.body, 21896);
	    MonopolyCanvas.drawTextMain(MonopolyCanvas.loadText(11), (this.screenWidth - MonopolyCanvas.measureText(MonopolyCanvas.loadText(11))) >> 1, 2);	    
	    topOffset += this.body.height + itemStep;

	    // The list sub-state draws only the title bar and skips everything below.
	    if (this.pickerState == 3) {
	        this.drawInfoList();
	        return;
	    }

	    if (this.pickerState == 1) {
	        this.label = MonopolyCanvas.loadText(12 + this.gameIndexes[this.pickerGame]);
	        MonopolyCanvas.drawTextBlack(
	        		this.label,
	        		        ((this.screenWidth - MonopolyCanvas.measureText(this.label)) >> 1)
	        		            + this.easedPosition(0, -this.screenWidth, this.timer, 350, 0),
	        		        topOffset + (MonopolyCanvas.getTextHeight() >> 1)
	        		    );
	        // Pairs the current entry with the slot after it, wrapping: with gameCount 3 and
	        // pickerGame 2 the neighbour is slot 0.
	        this.label = MonopolyCanvas.loadText(12 + this.gameIndexes[(this.pickerGame + 1) % this.gameCount]);
	        MonopolyCanvas.drawTextBlack(
	        		this.label,
	        ((this.screenWidth - MonopolyCanvas.measureText(this.label)) >> 1)
	            + this.easedPosition(this.screenWidth, 0, this.timer, 350, 0),
	        topOffset + (MonopolyCanvas.getTextHeight() >> 1)
	    );
	    } else if (this.pickerState == 2) {
	        this.label = MonopolyCanvas.loadText(12 + this.gameIndexes[this.pickerGame]);
	        MonopolyCanvas.drawTextBlack(
	        		this.label,
	        ((this.screenWidth - MonopolyCanvas.measureText(this.label)) >> 1)
	            + this.easedPosition(0, this.screenWidth, this.timer, 350, 0),
	        topOffset + (MonopolyCanvas.getTextHeight() >> 1)
	    );
	        // Pairs the current entry with the slot before it; slot 0 wraps to gameCount-1.
	        this.label = MonopolyCanvas.loadText(
	            12 + this.gameIndexes[this.pickerGame == 0 ? this.gameCount - 1 : this.pickerGame - 1]
	        );
	        MonopolyCanvas.drawTextBlack(
	        		this.label,
	        ((this.screenWidth - MonopolyCanvas.measureText(this.label)) >> 1)
	            + this.easedPosition(-this.screenWidth, 0, this.timer, 350, 0),
	        topOffset + (MonopolyCanvas.getTextHeight() >> 1)
	    );
	    } 
	    else if (this.pickerState == 0) {
	        this.label = MonopolyCanvas.loadText(12 + this.gameIndexes[this.pickerGame]);
	        MonopolyCanvas.drawTextBlack(this.label, (this.screenWidth - MonopolyCanvas.measureText(this.label)) >> 1, topOffset + (MonopolyCanvas.getTextHeight() >> 1));
	        if (this.gameCount > 1) {
	        	// Arrows pulse back and forth over a 750 ms cycle
	        	int pulse = (this.animTime < 375) ? this.animTime : (750 - this.animTime);
	        	// Example: screenWidth 240 and label width 120 leave 120 px free, so the quarter
	        	// is 30. At pulse 375, maxDist is 30*375/750=15 and offset is 15-7=8. At
	        	// pulse 0, offset is -7, so the arrows swing about 15 px.
	        	int maxDist = ((this.screenWidth - MonopolyCanvas.measureText(this.label)) >> 2) * pulse / (750);
	        	int offset = maxDist - ((this.screenWidth - MonopolyCanvas.measureText(this.label)) >> 4);
	            drawArrow(((this.screenWidth - MonopolyCanvas.measureText(this.label)) >> 2)
	                    - offset, topOffset + MonopolyCanvas.getTextHeight(),
	                    MonopolyCanvas.getTextHeight(), 21896, true);
	            drawArrow(this.screenWidth
	                    - ((this.screenWidth - MonopolyCanvas.measureText(this.label)) >> 2)
	                    + offset, topOffset + MonopolyCanvas.getTextHeight(),
	                    MonopolyCanvas.getTextHeight(), 21896, false);
	     
	        }
	    } 
	    else if (this.pickerState == 4) {
	        // The confirmation sub-state replaces the name with texts 29 and 30 and skips the
	        // description lines below.
	        MonopolyCanvas.loadTextWith(29, this.textBuffers[0]);
	        MonopolyCanvas.drawTextBlack(this.textBuffers[0], (this.screenWidth - MonopolyCanvas.measureText(this.textBuffers[0])) >> 1, topOffset);	        
	        MonopolyCanvas.loadTextWith(30, this.textBuffers[0]);
	        MonopolyCanvas.drawTextBlack(this.textBuffers[0], (this.screenWidth - MonopolyCanvas.measureText(this.textBuffers[0])) >> 1, topOffset + MonopolyCanvas.getTextHeight());
	    }

	    // Steps past the two name or confirmation lines plus one gap.
	    topOffset += (MonopolyCanvas.getTextHeight() << 1) + itemStep;

	    if (this.pickerState != 4) {
	        MonopolyCanvas.loadTextWith(18 + this.gameIndexes[this.pickerGame], this.textBuffers[0]);
	        MonopolyCanvas.drawTextBlack(
	            this.textBuffers[0],
	            (this.screenWidth - MonopolyCanvas.measureText(this.textBuffers[0])) >> 1,
	            topOffset + 2
	        );
	        topOffset += MonopolyCanvas.getTextHeight() + 2;
	        MonopolyCanvas.loadTextWith(21 + this.gameIndexes[this.pickerGame], this.textBuffers[0]);
	        MonopolyCanvas.drawTextBlack(
	        this.textBuffers[0],
	        (this.screenWidth - MonopolyCanvas.measureText(this.textBuffers[0])) >> 1,
	        topOffset + 2
	    );
	        topOffset += MonopolyCanvas.getTextHeight() + 2 + itemStep;
	    } else {
	        // With no description drawn, the layout still advances by one line plus padding and a
	        // gap before the buttons.
	        topOffset += MonopolyCanvas.getTextHeight() + 2 + 2 + itemStep;
	    }

	    // Buttons share one width: half the screen, widened to the widest of texts 24..27 plus
	    // four `getBoundsWidth` units and 4 px.
	    int buttonWidth = this.screenWidth >> 1;
	    // The sequence is set before the loop so that `getBoundsWidth` returns the margin for sequence 8
	    // when sizing the buttons.
	    this.layout.setSequence(8);

	    int i = 0;
	    for ( i = 0; i <= 3; i++) {
	        int width;
	        if (i == 3) {
	            width = MonopolyCanvas.measureText(MonopolyCanvas.loadTextWith(24, this.textBuffers[0]))
	                + this.layout.getBoundsWidth() * 4 + 4;
	        } else {
	            width = MonopolyCanvas.measureText(MonopolyCanvas.loadTextWith(25 + i, this.textBuffers[0]))
	                + this.layout.getBoundsWidth() * 4 + 4;
	        }
	        if (width > buttonWidth) {
	            buttonWidth = width;
	        }
	    }

	    // Disabled buttons are neither drawn nor counted in `topOffset`, so the enabled ones stack
	    // without a gap.
	    for (i = 0; i < 2; i++) {
	        this.body.set((this.screenWidth - buttonWidth) >> 1, topOffset, buttonWidth, MonopolyCanvas.getTextHeight() + 2 + 2);

	        if (this.isEnabled(i)) {
	            if (this.pickerState == 4) {
	                if (i == 0) {
	                    this.label = MonopolyCanvas.loadText(80);
	                } else {
	                    this.label = MonopolyCanvas.loadText(81);
	                }
	            } else if (i == 0) {
	                this.label = MonopolyCanvas.loadText(24);
	            } else {
	                this.label = MonopolyCanvas.loadText(25 + this.gameIndexes[this.pickerGame]);
	            }

	            // The focused button is filled, with a lighter top and left edge from `addColors`
	            // and 0-coloured bottom and right edges, and its text uses `drawTextMain`. Unfocused
	            // buttons get only an outline and `drawTextBlack`.
	            if (i == this.pickerFocus) {
	                MonopolyCanvas.fillRectColor(this.body, 21896);

	                MonopolyCanvas.drawLineAt(
	                    this.body.x + 1, this.body.y + 1,
	                    this.body.x + this.body.width - 1, this.body.y + 1,
	                    addColors(21896, 16777215)
	                );
	                MonopolyCanvas.drawLineAt(
	                    this.body.x + 1, this.body.y + 1,
	                    this.body.x + 1, this.body.y + this.body.height - 1,
	                    addColors(21896, 16777215)
	                );
	                MonopolyCanvas.drawLineAt(
	                    this.body.x, this.body.y + this.body.height - 1,
	                    this.body.x + this.body.width - 1, this.body.y + this.body.height - 1,
	                    0
	                );
	                MonopolyCanvas.drawLineAt(
	                    this.body.x + this.body.width - 1, this.body.y,
	                    this.body.x + this.body.width - 1, this.body.y + this.body.height - 1,
	                    0
	                );
	                MonopolyCanvas.drawTextMain(
	                this.label,
	                (this.screenWidth - MonopolyCanvas.measureText(this.label)) >> 1,
	                topOffset + 2
	            );

	            } else {
	                MonopolyCanvas.drawRectOutline(this.body, 21896);
	                MonopolyCanvas.drawTextBlack(
	                this.label,
	                (this.screenWidth - MonopolyCanvas.measureText(this.label)) >> 1,
	                topOffset + 2
	            );
	            }

	            topOffset += this.body.height + itemStep;
	        }
	    }
	}

   private void handlePickerKey(int key) {
	    switch (key) {
        case 2:   
        case 3:
            if (!this.inputLocked) {
                if (key == 2) {
                    // Key 2 decrements without a lower bound; `clampFocus` at the end lifts a
                    // negative value back to 0. Key 3 only increments while focus is below 1.
                    this.pickerFocus--;
                } else if (this.pickerFocus < 1) {
                    this.pickerFocus++;
                }
            }
            break;
        case 4:
            // Key 4 changes the game only when there are at least two entries and no slide, list
            // or confirmation is showing.
            if (this.gameCount >= 2 && this.pickerState == 0) {
                this.pickerGame--;
                if (this.pickerGame < 0) {
                    this.pickerGame = this.gameCount - 1;
                }
                // Starts a 350-unit slide that `paintPicker` animates through `easedPosition`.
                this.timer = 350;
                this.pickerState = 1;
            }
            break;
        case 5:
            if (this.gameCount >= 2 && this.pickerState == 0) {
                this.pickerGame++;
                if (this.pickerGame >= this.gameCount) {
                    this.pickerGame = 0;
                }
                this.timer = 350;
                this.pickerState = 2;
            }
            break;
        case 1:
        case 14:
            // Does nothing when no button is focused.
            if (this.pickerFocus < 0 || this.pickerFocus > 1) break;
            if (this.pickerState == 0) {
                // Opens the confirmation (state 4), remembering which button was chosen in
                // `buyMode` and resetting focus to 0. This happens when input is unlocked and
                // either `pickerMode` is not 3 or the chosen button's property has at least 4
                // chars. Otherwise it falls through to the list state with soft keys 273 and -1.
                if (!this.inputLocked && (this.pickerMode != 3 || ((this.pickerFocus != 0) || (((MIDlet)MonopolyCanvas.midlet).getAppProperty(new StringBuffer().append("MG_BUYURI_").append(this.gameNames[this.gameIndexes[this.pickerGame]]).toString()) != null && ((MIDlet)MonopolyCanvas.midlet).getAppProperty(new StringBuffer().append("MG_BUYURI_").append(this.gameNames[this.gameIndexes[this.pickerGame]]).toString()).length() >= 4)) && ((this.pickerFocus != 1) || (((MIDlet)MonopolyCanvas.midlet).getAppProperty(new StringBuffer().append("MG_CATURI_").append(this.gameNames[this.gameIndexes[this.pickerGame]]).toString()) != null && ((MIDlet)MonopolyCanvas.midlet).getAppProperty(new StringBuffer().append("MG_CATURI_").append(this.gameNames[this.gameIndexes[this.pickerGame]]).toString()).length() >= 4)))) {
                    if (this.pickerFocus == 0) {
                        this.buyMode = true;
                    } else {
                        this.buyMode = false;
                    }
                    this.pickerState = 4;
                    this.pickerFocus = 0;
                    break;
                }
                this.pickerState = 3;
                this.setSoftKeys(273, -1);
                break;
            } else if (this.pickerState == 4 && this.pickerFocus == 0) {
                String property;
                if (this.buyMode) {
                    property = new StringBuffer().append("MG_BUYURI_").append(this.gameNames[this.gameIndexes[this.pickerGame]]).toString();
                } else {
                    property = new StringBuffer().append("MG_CATURI_").append(this.gameNames[this.gameIndexes[this.pickerGame]]).toString();
                }
                if (((MIDlet)MonopolyCanvas.midlet).getAppProperty(property) != null && ((MIDlet)MonopolyCanvas.midlet).getAppProperty(property).length() >= 4) {
                    try {
                        // A true return from `platformRequest` means the MIDlet must exit before
                        // the request can be served, so the canvas is asked to stop. Any exception
                        // is swallowed and the menu returns to state 0 either way.
                        if (((MIDlet)MonopolyCanvas.midlet).platformRequest(((MIDlet)MonopolyCanvas.midlet).getAppProperty(property))) {
                            MonopolyCanvas.requestStop();
                        }
                    } catch (Exception e) {
                    }
                    this.pickerState = 0;
                    break;
                }
            } else if (this.pickerState == 4 && this.pickerFocus == 1) {
                this.pickerState = 0;
                this.setSoftKeys(273, 271);
                if (this.buyMode) {
                    this.pickerFocus = 0;
                    break;
                } else {
                    this.pickerFocus = 1;
                }
            }
            break;
        case 13:
            // Leaves the menu through `changeState(2)` unless the list or the confirmation is
            // open; in that case it only closes them back to state 0.
            if (this.pickerState != 3 && this.pickerState != 4) {
                this.changeState(2);
            } else {
                this.pickerState = 0;
                this.setSoftKeys(273, 271);
            }
            break;
    }
    // Runs after every key, so focus stays valid even when changing games hides a button.
    this.clampFocus();
}

   /**
    * With `pickerMode` 0 nothing is enabled; otherwise -1 is always enabled, and indexes outside
    * -1..1 never are. In the confirmation both buttons are enabled. Option 1 offers only button 1,
    * and only while `exitPending` is false. Options 2 and 3 require the matching property to be
    * longer than 4 chars, except that option 3 always enables button 1.
    */
   private boolean isEnabled(int index) {
      boolean enabled = false;
      if(this.pickerMode == 0) {
         enabled = false;
      } else if(index == -1) {
         enabled = true;
      } else if(index >= 0 && index <= 1) {
         if(this.pickerState == 4) {
            enabled = true;
         } else if(this.pickerMode == 1 && index == 0) {
            enabled = false;
         } else if(this.pickerMode == 3 && index == 1) {
            enabled = true;
         } else if(this.pickerMode == 1 && index == 1) {
            // Side effect: when called in mode 42 this also changes the soft keys, so calling
            // `isEnabled` is not just a query.
            if(this.exitPending) {
               if(this.mode == 42) {
                  this.setSoftKeys(273, -1);
               }

               enabled = false;
            } else {
               enabled = true;
            }
         } else if(this.pickerMode == 2) {
            if(index == 0 && ((MIDlet)MonopolyCanvas.midlet).getAppProperty(new StringBuffer().append("MG_BUYURI_").append(this.gameNames[this.gameIndexes[this.pickerGame]]).toString()) != null && ((MIDlet)MonopolyCanvas.midlet).getAppProperty(new StringBuffer().append("MG_BUYURI_").append(this.gameNames[this.gameIndexes[this.pickerGame]]).toString()).length() > 4) {
               enabled = true;
            } else if(index == 1 && ((MIDlet)MonopolyCanvas.midlet).getAppProperty(new StringBuffer().append("MG_CATURI_").append(this.gameNames[this.gameIndexes[this.pickerGame]]).toString()) != null && ((MIDlet)MonopolyCanvas.midlet).getAppProperty(new StringBuffer().append("MG_CATURI_").append(this.gameNames[this.gameIndexes[this.pickerGame]]).toString()).length() > 4) {
               enabled = true;
            } else {
               enabled = false;
            }
         } else if(this.pickerMode == 3 && index == 0 && ((MIDlet)MonopolyCanvas.midlet).getAppProperty(new StringBuffer().append("MG_BUYURI_").append(this.gameNames[this.gameIndexes[this.pickerGame]]).toString()) != null && ((MIDlet)MonopolyCanvas.midlet).getAppProperty(new StringBuffer().append("MG_BUYURI_").append(this.gameNames[this.gameIndexes[this.pickerGame]]).toString()).length() > 4) {
            enabled = true;
         } else {
            enabled = false;
         }
      } else {
         enabled = false;
      }

      return enabled;
   }

   /**
    * Negative focus is raised to 0. `-(pickerFocus-1)` swaps 0 and 1, so a disabled button passes focus
    * to the other one, and focus becomes -1 if that one is disabled too.
    */
   private void clampFocus() {
      this.pickerFocus = Math.max(0, this.pickerFocus);
      if(!this.isEnabled(this.pickerFocus)) {
         this.pickerFocus = -(this.pickerFocus - 1);
      }

      if(!this.isEnabled(this.pickerFocus)) {
         this.pickerFocus = -1;
      }

   }

}
