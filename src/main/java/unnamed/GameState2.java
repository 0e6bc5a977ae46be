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

public final class GameState2
{
	private int selectedIndex = -1;
	/**
	 * Text id of one soft key, drawn at the right edge by drawSoftKeys; -1 hides it.
	 */
	private int cursorRow;
	private int boardTop;
	/**
	 * Text id of the other soft key, drawn at the left edge; -1 hides it.
	 */
	private int cursorCol;
	private int boardLeft;
	/**
	 * Forty board-edge slots: indexes 0-9, 10-19, 20-29 and 30-39 each get their icon on a
	 * different side in drawBoard.
	 */
	public Rect[] slots = new Rect[40];
	public Rect background = new Rect();
	public Rect body = new Rect();
	public Rect iconRect = new Rect();
	/**
	 * Scratch rectangle that drawGradientFrame, drawFadeFrame and drawMenuEntry overwrite on each
	 * call.
	 */
	public Rect pointerRect = new Rect();
	public Image backBuffer;
	public int animTimer = 0, animInterval = 0;
	private int pageMode;
	private PackedText headerText2;
	private Rect infoBox = new Rect();
	private PackedText bigFont;
	private short[] buffer = new short[3 * 64 + 8];
	private AnimatedSprite titleSprite;
	private AnimatedSprite downArrow;
	private int lineCount, levelNumber;
	private boolean needsRedraw;
	private MonopolyCanvas gfx;
	private GameState gameState;
	public int mode;
	private int marginX, marginY;
	public boolean busy;
	private boolean dialogOpen;
	private int elapsed;
	private int gameSpeed;
	private int fallDelay;
	public boolean actionDone, awaitingChoice;
	public MenuView drawList, bottomMenu;
	public BoardRenderer animator;
	public int subState;
	public int timer;
	/**
	 * Runs 0..750; drawBoard folds it into a triangle peaking at 375 to pulse highlights and bob
	 * the active icon.
	 */
	public int animTime;
	public int[] cellValues = new int[4 * 4];
	private int highlightRow;
	private int[] displayedValues = new int[4];
	/**
	 * Horizontal centre of each player's bar, written by drawMenuEntry when trackCenters is set
	 * and side is 0-3.
	 */
	public int[] columnCenters = new int[4];
	private int anchorWidth;
	private int animOffset;
	private int animSteps;
	private int animTotal;
	public int lane1Timer, hoverIndex2, contentTop;
	public int lane2Count;
	public int[] choices = new int[2];
	public int countdown;
	public int lastChoice;
	public int activeSide;
	public boolean altLabels;
	public boolean dropReady;
	public boolean dirty;
	public int boardPos, activeId;
	public int hoverIndex3;
	public boolean closed;
	public int bonusValue;
	public int hoverIndex4;
	public int colOffset;
	public int menuIndex;
	public int[][] menuTable = new int[4 * 4][5];
	public int count;
	private AnimatedSprite fontLarge, fontSmall;
	private Image icon, bannerImage;
	public AnimatedSprite blockSprite;
	private AnimatedSprite defaultUpArrow, animator2, fontHeading, cursorSprite;
	public AnimatedSprite fieldSprite, layout;
	public AnimatedSprite gaugeSprite;
	public PackedText label, priceLabel, headerText, hintLabel;
	public PackedText[] fonts = new PackedText[3];
	private Rect boundsRect = new Rect();
	public int messageY, driftX, driftTick, cellHeight, centerX, screenWidth, screenHeight;
	public int caretPos, centerY;
	private int argA, argB, argC, argD;
	private int fieldTop;
	private boolean isLocked;
	private int hoverIndex;
	public static PackedText[] digitFonts = new PackedText[5];
	public PackedText blankLabel;
	public int flashTimer, maxCount, combo;
	private static final String[] gameNames = {"SBBLOX", "TETRIS", "TSIMS2"};
	public int extraOption;
	private int frameCount;
	private int[] gameIndexes;
	private boolean exitPending;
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
		final int percentLeft = total - pos;
		return (((startColor >> 16 & 0xFF) * percentLeft + (endColor >> 16 & 0xFF) * pos) / total) << 16 | (((startColor >> 8 & 0xFF) * percentLeft + (endColor >> 8 & 0xFF) * pos) / total) << 8 | (((startColor & 0xFF) * percentLeft + (endColor & 0xFF) * pos) / total);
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
			int value;
			if ((value = size - i * 2) < 0)
			{
				value += size;
			}
			else
			{
				value = size - value;
			}
			MonopolyCanvas.drawRectOutline(pointerRect, lerpColor(color1, color2, value, size));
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
		MonopolyCanvas.drawTextB(text, x + 1, y + 1);
		MonopolyCanvas.drawTextA(text, x, y);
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
		if (sound >= 0 && sound < 2 && (MonopolyCanvas.unlockedFlags[0] || mode == 3))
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
		MonopolyCanvas.setSoundEnabled(MonopolyCanvas.unlockedFlags[0]);
		if (!MonopolyCanvas.unlockedFlags[0])
		{
			MonopolyCanvas.stopSound();
		}
		MonopolyCanvas.setVibrationEnabled(MonopolyCanvas.unlockedFlags[3]);
	}
	private void drawScrollingText()
	{
		if (hintLabel == null)
		{
			return;
		}
		int x = driftX;
		// Tiles the label rightward from driftX until past the screen; do-while draws at least one
		// copy, and the label width must be positive for the loop to end.
		do
		{
			drawShadowedText(hintLabel, x, messageY);
		} while ((x += MonopolyCanvas.measureText(hintLabel)) < screenWidth);
	}
	private void drawBoard()
	{
		// Triangle wave of animTime scaled to 0..centerX; animTime 375 gives the full centerX.
		int value = animTime < 375 ? animTime : 750 - animTime;
		value = centerX * value * 2 / 750;
		if (backBuffer != null)
		{
			int value2;
			if (animTotal > 0)
			{
				// While animTotal counts down, the frame thickness eases from anchorWidth to
				// animOffset; otherwise argD is used.
				value2 = easedPosition(anchorWidth, animOffset, animSteps - animTotal, animSteps, 0);
			}
			else
			{
				value2 = argD;
			}
			MonopolyCanvas.pushClip();
			// Draws the whole image four times, clipped to top, left, bottom and right strips of
			// thickness value2, so only a frame appears and the middle is left untouched; the
			// strips overlap by one pixel.
			MonopolyCanvas.setClipArea(background.x, background.y, background.width, value2 + 1);
			MonopolyCanvas.drawImage(backBuffer, background.x, background.y);
			MonopolyCanvas.setClipArea(background.x, background.y + value2 - 1, value2 + 1, background.height - value2 * 2 + 2);
			MonopolyCanvas.drawImage(backBuffer, background.x, background.y);
			MonopolyCanvas.setClipArea(background.x, background.y + background.height - value2 - 1, background.width, value2 + 1);
			MonopolyCanvas.drawImage(backBuffer, background.x, background.y);
			MonopolyCanvas.setClipArea(background.x + background.width - value2 - 1, background.y + value2 - 1, value2 + 1, background.height - value2 * 2 + 2);
			MonopolyCanvas.drawImage(backBuffer, background.x, background.y);
			MonopolyCanvas.popClip();
		}
		for (int i = 0; i < 40; i++)
		{
			int value2 = 0;
			if (GameState.getOwner(i) >= 0)
			{
				if (mode == 24)
				{
					// In mode 24 only icons matching activeId bob outward by value.
					value2 = GameState.getOwner(i) == activeId? 1 : 0;
				}
				// Each icon owns four sequences, one per side, starting at 28.
				final int mult = GameState.getOwner(i) << 2;
				if (i < 10)
				{
					layout.setSequence(28 + mult);
					layout.draw(slots[i].x + (slots[i].width - layout.getClipX() >> 1), slots[i].y + slots[i].height + (value2 != 0 ? value : 0));
				}
				else if (i < 20)
				{
					layout.setSequence(31 + mult);
					layout.draw(slots[i].x - layout.getClipX() - (value2 != 0 ? value : 0), slots[i].y + (slots[i].height - layout.getClipY() >> 1));
				}
				else if (i < 30)
				{
					layout.setSequence(29 + mult);
					layout.draw(slots[i].x + (slots[i].width - layout.getClipX() >> 1), slots[i].y - layout.getClipY() - (value2 != 0 ? value : 0));
				}
				else
				{
					layout.setSequence(30 + mult);
					layout.draw(slots[i].x + slots[i].width + (value2 != 0 ? value : 0), slots[i].y + (slots[i].height - layout.getClipY() >> 1));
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
				final int playerColor = GameState.getPiece(p).spaceIndex;
				int spot = 0;
				for (int j = 0; j < i; j++)
				{
					// spot counts the earlier-drawn players with the same spaceIndex; eliminated players
					// are not skipped here.
					if (GameState.getPiece((j + 1 + GameState.getCurrentPlayer()) % GameState.getPlayerCount()).spaceIndex == playerColor)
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
					// use 40+p. playerColor is passed as the slot index.
					drawPlayerSlot(playerColor, p + 4 + 1, spot);
					drawPlayerSlot(playerColor, 9, spot);
				}
				else
				{
					drawPlayerSlot(playerColor, p, spot);
				}
			}
		}
	}
	/**
	 * Centres the sprite in the slot, then offsets it by spot so that several tokens sharing a
	 * slot do not cover each other.
	 */
	private void drawPlayerSlot(final int slotIndex, final int colorIndex, final int spot)
		{
			final Rect slotRect = slots[slotIndex];
			blockSprite.setSequence(40 + colorIndex);
			final int spriteSize = blockSprite.getClipX(), centerSlotX = slotRect.x + (slotRect.width >> 1), centerSlotY = slotRect.y + (slotRect.height >> 1);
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
					int offset = slotRect.x + slotRect.width - spriteSize, y = slotRect.y + 1;
					offset -= spriteSize * ((spot - 4) & 1);
					y += spriteSize * ((spot - 4) >> 1);
					spriteX = offset;
					spriteY = y;
				}
			}
			blockSprite.draw(spriteX, spriteY);
		}
	public final void drawEntry(final Rect rect, int colorIndex, final int offset)
		{
			// colorIndex is reassigned inside the loop, so later entries are compared against the
			// new value.
			for (int i = 0; i < 4; i++)
			{
				if (colorIndex == GameState.labels[i])
				{
					colorIndex = i;
				}
			}
			// Flag 2 centres the logo on the bar.
			drawMenuEntryWide(rect.x, rect.y, rect.width, colorIndex, offset, 0, 2);
			if (colorIndex >= 0 && colorIndex < GameState.getPlayerCount() && GameState.getPiece(colorIndex).jailed)
			{
				drawMenuEntryWide(rect.x, rect.y, rect.width, 7, offset, 0, 2);
			}
		}
	private void drawMenuEntry(final int x, final int y, final int width, final int side, final int logo, final int money, final int configFlags, final boolean trackCenters)
	{
		int targetWidth = width, playerMarkerX = 0;
		// Each style owns three sequences: left cap, middle and right cap.
		gaugeSprite.setSequence(1 + side * 3); // get middle bar
		final int middleWidth = gaugeSprite.getClipX();
		gaugeSprite.setSequence(0 + side * 3); // get leftmost bar
		gaugeSprite.draw(x, y);
		final int leftWidth = gaugeSprite.getClipX();
		gaugeSprite.setSequence(2 + side * 3); // get rightmost bar
		final int rightWidth = gaugeSprite.getClipX();
		// style 7: snap width to whole middle segments
		if (side == 7 && (targetWidth - rightWidth - leftWidth) % middleWidth != 0)
		{
			// With caps of 4 and a middle of 5, width 21 becomes 4+4+(13/5)*5 = 18.
			targetWidth = rightWidth + leftWidth + (targetWidth - rightWidth - leftWidth) / middleWidth * middleWidth;
		}
		gaugeSprite.draw(x + targetWidth - gaugeSprite.getClipX(), y);
		// The clip is built in screen coordinates by adding the painter offset; tiling is skipped
		// when the bar lies outside the current clip.
		pointerRect.set(x + MonopolyCanvas.getOffsetX(), y + MonopolyCanvas.getOffsetY(), targetWidth - rightWidth, cellHeight);
		if (pointerRect.intersects(MonopolyCanvas.getClipRect()))
		{
			MonopolyCanvas.pushClip();
			MonopolyCanvas.intersectClip(pointerRect);
			gaugeSprite.setSequence(1 + side * 3);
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
			if (layout.getClipX() <= targetWidth && (configFlags & 2) == 0)
			{
				layout.draw(x, y);
			}
			else
			{
				// A logo wider than the bar, or any logo with flag 2, is centred on the bar.
				layout.draw(x - (layout.getClipX() - targetWidth >> 1), y);
			}
		}
		if ((configFlags & 1) != 0)
		{
			priceLabel = formatScore(money, false);
			// Flag 1 right-aligns the amount just inside the right cap and centres it vertically
			// in cellHeight.
			drawShadowedText(priceLabel, x + targetWidth + 2 - rightWidth - MonopolyCanvas.measureText(priceLabel), y + (cellHeight - MonopolyCanvas.getTextHeight() >> 1));
		}
		if (trackCenters && side >= 0 && side < 4)
		{
			columnCenters[side] = x + (targetWidth >> 1);
		}
	}
	private void drawMenuEntryWide(final int x, final int y, final int width, final int side, final int logo, final int money, final int configFlags)
		{
			drawMenuEntry(x, y, width, side, logo, money, configFlags, false);
		}
	private void drawMenuEntryBasic(final int x, final int y, final int width, final int side, final int logo, final int money)
		{
			drawMenuEntry(x, y, width, side, logo, money, 0, false);
		}
	private void drawMenuColumns(int state, final int activeIndex, final int specialIndex)
		{
			layout.setSequence(0);
			// Tiles sequence 0 across the top, with one extra tile to cover the right edge.
			for (int i = 0; i < screenWidth + layout.getClipX(); i += layout.getClipX())
			{
				layout.draw(i, 0);
			}
			int totalWidth = screenWidth, x = 0;
			// Width left after one wide bar and the narrow ones is split into playerCount+1 gaps;
			// for example, width 176 and 4 players give 55 and spacing 11.
			final int idealWidth = totalWidth - 29 * 2 - 21 * (GameState.getPlayerCount() - 1), spacing = idealWidth / (GameState.getPlayerCount() + 1);
			if (state < 0)
			{
				state = 0;
			}
			if (state > 750)
			{
				state = 750;
			}
			// State 0 gives offset 37 and state 750 gives 0: the active bar grows from 21 to 58 as
			// state falls, while the special bar shrinks from 58 to 21.
			final int offset = 37 * (750 - state) / 750;
			// displayedValues holds four entries, so the money bar reads at most four players.
			for (int i = 0; i < GameState.getPlayerCount(); i++)
			{
				int side;
				if (GameState.getPiece(i).eliminated)
				{
					side = 4;
				}
				else
				{
					side = 0 + i;
				}
				if (i == activeIndex)// expanded cell
				{
					// Each bar starts after the widths of the earlier bars plus i+1 gaps; jailed
					// players get no logo here and an overlay bar of style 7 instead.
					drawMenuEntry(x + spacing * (i + 1), 0, 21 + offset, side, GameState.getPiece(i).jailed? -1 : GameState.getPiece(i).spriteBase, -1, 0, true);
					if (GameState.getPiece(i).jailed)
					{
						drawMenuEntryBasic(x + spacing * (i + 1), 0, 21, 7, GameState.getPiece(i).spriteBase, -1);
					}
					if (state == 0)// draw money if fully expanded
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
					drawMenuEntry(x + spacing * (i + 1), 0, 29 * 2 - offset, side, GameState.getPiece(i).jailed? -1 : GameState.getPiece(i).spriteBase, -1, 0, true);
					if (GameState.getPiece(i).jailed)
					{
						drawMenuEntryBasic(x + spacing * (i + 1), 0, 21, 7, GameState.getPiece(i).spriteBase, -1);
					}
					x += 29 * 2 - offset;
				}
				else
				{
					drawMenuEntry(x + spacing * (i + 1), 0, 21, side, GameState.getPiece(i).jailed? -1 : GameState.getPiece(i).spriteBase, -1, 0, true);
					if (GameState.getPiece(i).jailed)
					{
						drawMenuEntryBasic(x + spacing * (i + 1), 0, 21, 7, GameState.getPiece(i).spriteBase, -1);
					}
					x += 21;
				}
			}
		}
	private void setSoftKeys(final int left, final int right)
	{
		// The first argument is drawn at the right edge and the second at the left.
		cursorRow = left;
		cursorCol = right;
	}
	private void drawSoftKeys()
	{
		// Centres the text vertically in the 8-pixel bottom bar.
		int y = screenHeight - 8 + (8 - MonopolyCanvas.getTextHeight() >> 1);
		MonopolyCanvas.drawBottomBar();
		if (cursorCol != -1)
		{
			// Both keys share digitFonts[0], so each label must be drawn before the next one is
			// loaded.
			MonopolyCanvas.loadTextWith(cursorCol, digitFonts[0]);
			MonopolyCanvas.drawTextShadowed(digitFonts[0], 0 + 1, y);
		}
		if (cursorRow != -1)
		{
			MonopolyCanvas.loadTextWith(cursorRow, digitFonts[0]);
			MonopolyCanvas.drawTextShadowed(digitFonts[0], screenWidth - MonopolyCanvas.measureTextPadded(digitFonts[0]) - 2, y);
		}
	}
	// whether either soft key shows text 273
	public final boolean isUpHeld()
	{
		return cursorCol == 273 || cursorRow == 273;
	}
	// whether either soft key shows text 275
	private boolean isRightHeld()
	{
		return cursorCol == 275 || cursorRow == 275;
	}
	// whether either soft key shows text 276
	private boolean isDownHeld()
	{
		return cursorCol == 276 || cursorRow == 276;
	}
}
