/*
 * Paints two-sided board screens via MonopolyCanvas from the read-only state in GameState: paintAll
 * draws the two-panel board, paintDetail draws one board position's card panel, and paintList
 * draws the player list. paintDetail and paintList both finish by calling paintCell, which lays
 * out a row of cards. The label, priceLabel, body and iconRect fields are scratch objects that
 * every paint method overwrites, so their values are not kept between calls. The layout sprite
 * keeps one current frame, so each draw is preceded by the setSequence it needs.
 */
package unnamed;
import javax.microedition.lcdui.Image;

public final class GameState2
{

	/**
	 * Cell rectangles in coordinates relative to one half panel; paintAll shifts the MonopolyCanvas
	 * origin by caretPos per side before drawing them, so one set serves both sides.
	 */
	public Rect[] slots = new Rect[40];
	public Rect background = new Rect();
	public Rect body = new Rect();
	public Rect iconRect = new Rect();
	public Image backBuffer;
	private short[] buffer = new short[200];


	public boolean actionDone;
	public MenuView drawList;
	public MenuView bottomMenu;
	public int animTime;
	public int[] cellValues = new int[16];

	public int[] choices = new int[2];
	/**
	 * Encodes a side and a cell as side * 40 + cell, so 0..39 addresses side 0 and 40..79
	 * addresses side 1; paintAll subtracts p * 40 to test it against a cell index, and negative
	 * values highlight nothing.
	 */
	public int countdown;
	public int lastChoice;
	public int activeSide;
	public boolean altLabels;
	public boolean dropReady;
	public int boardPos;
	public int hoverIndex3;




	public AnimatedSprite layout;
	public PackedText label;
	public PackedText priceLabel;
	public PackedText hintLabel;
	public int messageY;


	public int cellHeight;
	public int screenWidth;
	public int screenHeight;
	/**
	 * Used as the width of each half panel: side p spans x from caretPos * p to caretPos * (p +
	 * 1), and the centre widgets are placed around caretPos.
	 */
	public int caretPos;
	/**
	 * Shared text buffers; index 0 is the target that MonopolyCanvas.loadTextWith fills before the text
	 * is measured and drawn.
	 */
	public static PackedText[] digitFonts = new PackedText[5];

	/**
	 * Draws both halves in a fixed order of backgrounds, header strip, centre status, message
	 * line, player entries, then per-side cells and labels, so later layers cover earlier ones.
	 */
	private void paintAll()
	{
		// The top band is two cell rows plus one text line tall; the area below it is drawn in the
		// same player colour mixed with 0x808080.
		int hTmp = (cellHeight + 0) * 2 + MonopolyCanvas.getTextHeight();

		int xoff = 0;
		for (int p = 0; p < 2; ++p)
		{
			// Side p is filled from caretPos * p to caretPos * (p + 1) in the colour of the player
			// chosen for that side, choices[p].
			background.set(caretPos * p, 0, caretPos * (p + 1), hTmp);
			MonopolyCanvas.fillRectColor(background, addColors(GameState.playerColors[choices[p]], 0));
			background.set(caretPos * p, hTmp, caretPos * (p + 1), screenHeight);
			MonopolyCanvas.fillRectColor(background, addColors(GameState.playerColors[choices[p]], 0x808080));
			MonopolyCanvas.drawLineAt(caretPos * p, 0, caretPos * p, screenHeight, addColors(
					GameState.playerColors[choices[p]], 0));
			MonopolyCanvas.drawLineAt(caretPos * (p + 1) - 1, 0, caretPos * (p + 1) - 1,
			    screenHeight, addColors(GameState.playerColors[choices[p]], 0));
		}

		// Tiles frame 0 across the screen; the loop runs until x reaches screenWidth + width, so a
		// partial last tile still covers the right edge.
		layout.setSequence(0);
		for (int x = 0; x < screenWidth + layout.getClipX(); x += layout.getClipX())
		{
			layout.draw(x, 0);
			layout.draw(x, cellHeight + MonopolyCanvas.getTextHeight() + 0 + 0);
		}

		// A 58-pixel entry starting at caretPos - 29 is centred on caretPos, the seam between the
		// two halves.
		drawMenuEntryBasic(caretPos - 29, cellHeight + MonopolyCanvas.getTextHeight() + 0 + 0, 58, 6, -1, -1);

		if (lastChoice >= 1)
		{
			// Only the magnitude is printed; the sign is shown by frame 7 on the left for a
			// negative delta or frame 8 on the right for a positive one, and a zero delta gets no
			// icon.
			if (GameState.getTradeCash() >= 0)
			{
				priceLabel = scoreText(GameState.getTradeCash(), 256);
			}
			else
			{
				priceLabel = scoreText(-GameState.getTradeCash(), 256);
			}
			MonopolyCanvas.drawText(priceLabel, caretPos - (MonopolyCanvas.measureText(priceLabel) >> 1),
			       cellHeight + MonopolyCanvas.getTextHeight() + 0 + 0
			       + (cellHeight - MonopolyCanvas.getTextHeight() >> 1));
			if (GameState.getTradeCash() < 0)
			{
				layout.setSequence(7);
				layout.draw((screenWidth - 58 >> 1) + Math.max(0, 2)
				           + 1, cellHeight + MonopolyCanvas.getTextHeight() + 0 + 0
				           + (cellHeight - layout.getClipY() >> 1));
			}
			else if (GameState.getTradeCash() > 0)
			{
				layout.setSequence(8);
				layout.draw(caretPos + 29 - Math.max(0, 2)
				           - layout.getClipX(), cellHeight + MonopolyCanvas.getTextHeight() + 0 + 0
				           + (cellHeight - layout.getClipY() >> 1));
			}
		}
		if (lastChoice == 1)
		{
			layout.setSequence(3);
			// arrows swing back and forth over a 750-tick cycle
			int t = animTime < 375 ? animTime
			                       : 750 - animTime;
			// The offset follows a triangle wave that peaks at one sprite width: with a width of
			// 8, animTime 375 gives dx 8, and animTime 600 gives t 150 and dx 8 * 150 * 2 / 750 =
			// 3.
			int dx = layout.getClipX() * t * 2 / 750;
			layout.draw((screenWidth - 58 >> 1) - layout.getClipX() - 0
			           - dx, cellHeight + MonopolyCanvas.getTextHeight() + 0 + 0
			           + (cellHeight - layout.getClipY() >> 1));
			layout.setSequence(4);
			layout.draw((screenWidth + 58 >> 1) + 0 + dx
			           + 1, cellHeight + MonopolyCanvas.getTextHeight() + 0 + 0
			           + (cellHeight - layout.getClipY() >> 1));
		}

		// The message line scrolls when the countdown points at a cell on either side with a
		// positive getGroup; otherwise cells 7 and 22 get the hint text, and otherwise text 190
		// is shown while lastChoice is 1.
		if ((countdown >= 0 && countdown < 80)
		        && GameState.getGroup(countdown % 40) > 0)
		{
			messageY = cellHeight + 0;
			drawScrollingText();
		}
		else if (countdown >= 0
		         && ((countdown % 40 == 7) || (countdown % 40 == 22)))
		{
			messageY = cellHeight + 0;
			hintLabel = hintLabel.concatString("   ...   ");
			hintLabel = MonopolyCanvas.loadTextWith(322, digitFonts[0]);
			hintLabel = hintLabel.concatString("   ...   ");
			drawScrollingText();
		}
		else if (lastChoice == 1)
		{
			MonopolyCanvas.loadTextWith(190, digitFonts[0]);
			drawShadowedText(digitFonts[0], (screenWidth - MonopolyCanvas.measureText(digitFonts[0])) / 2, cellHeight + 0);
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
			drawMenuEntry(xStep * (p + 1) + xoff, 0, 58, 0 + choices[p],
			                  GameState.getPiece(choices[p]).spriteBase, GameState.getPiece(choices[p]).money,
			                  1, true);
			// Once a choice exists, the active side's entry gets the style 5 overlay; before that,
			// side 1 gets the overlay with arrows on both sides.
			if ((lastChoice > 0) && (p == activeSide))
			{
				drawMenuEntryBasic(xStep * (p + 1) + xoff, 0, 58, 5,
				                   GameState.getPiece(choices[p]).spriteBase, -1);
			}

			if (p == 1 && lastChoice == 0)
			{
				drawMenuEntryBasic(xStep * (p + 1) + xoff, 0, 58, 5,
				                   GameState.getPiece(choices[p]).spriteBase, -1);
				layout.setSequence(3);
				layout.draw(
				        xStep * (p + 1) + xoff - layout.getClipX() - 0,
				        cellHeight - layout.getClipY() >> 1);
				layout.setSequence(4);
				layout.draw(xStep * (p + 1) + xoff + 58
				           + 0, cellHeight - layout.getClipY() >> 1);
			}

			xoff += 58;
			// Shifts drawing to side p's half so the shared slots rectangles land in the right
			// panel; the origin is restored at the end of each pass.
			MonopolyCanvas.setOrigin(caretPos * p, 0);

			for (int i = 0; i < 40; ++i)
			{
				if (GameState.getGroup(i) > 0)
				{
					// Only the single cell addressed by the countdown on this side is drawn
					// highlighted; the other occupied cells rely on backBuffer, which is drawn at
					// slots[1].y.
					if (i == countdown - p * 40)
					{
						drawCell(slots[i], i, GameState.getOwner(i) == choices[p],
						         true);
					}
					if (GameState.isSquareOffered(i) && GameState.getOwner(i) == choices[p])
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
						        slots[i].x + (slots[i].width - layout.getClipX() >> 1),
						        slots[i].y + (slots[i].height - layout.getClipY() >> 1));
					}
				}
			}

			// Cells 7 and 22 are always drawn with the side player's jail cards 0 and 1, whether or not
			// getGroup reports them occupied.
			drawCell(slots[7], 0,
			         GameState.getPiece(choices[p]).hasCard(0),
			         countdown - p * 40 == 7);
			drawCell(slots[22], 0,
			         GameState.getPiece(choices[p]).hasCard(1),
			         countdown - p * 40 == 22);

			if (countdown - p * 40 == 7)
			{
				drawCell(slots[7], 0,
				         GameState.getPiece(choices[p]).hasCard(0),
				         countdown - p * 40 == 7);
			}

			// Bonus index 0 belongs to cell 7 and index 1 to cell 22; the marker frame is 4 on
			// side 0 and 3 on side 1, matching the marked-cell markers above.
			for (int i = 0; i < 2; ++i)
			{
				if (GameState.isCardOffered(i)
				        && GameState.getPiece(choices[p]).hasCard(i))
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
						           + (slots[7].width - layout.getClipX() >> 1),
						           slots[7].y
						           + (slots[7].height - layout.getClipY() >> 1));
					}
					else
					{
						layout.draw(slots[22].x
						           + (slots[22].width - layout.getClipX() >> 1),
						           slots[22].y
						           + (slots[22].height - layout.getClipY() >> 1));
					}
				}

			}

			if (activeSide == p)
			{
				// altLabels switches both captions at once, from texts 174 and 175 to 176 and 177.
				if (altLabels)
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

				// Equivalent to !(altLabels && dropReady): the second caption and its frame at
				// slots[10] are hidden only in that one case.
				if ((altLabels && !dropReady) || !altLabels)
				{
					drawShadowedText(priceLabel, slots[10].x
					                  + (slots[0].width - MonopolyCanvas.measureText(priceLabel) >> 1),
					                  slots[10].y);
					body.copyInset(slots[10], -1, -1);
					MonopolyCanvas.drawRectOutline(body, 0x808080);
				}

				// Cells 0 and 10 are the two caption cells, so a countdown on either one draws the
				// yellow fade frame around it.
				if ((countdown - p * 40 == 0)
				        || (countdown - p * 40 == 10))
				{
					drawFadeFrame(slots[countdown - p * 40], 2, 0xFFEA00,
					              addColors(0, 0xFFEA00));
				}
			}

			// Resetting the origin keeps the next side's fills and the closing prompt in screen
			// coordinates.
			MonopolyCanvas.setOrigin(0, 0);
		}
		if (lastChoice == 0)
		{
			label = MonopolyCanvas.loadText(182);
			label = label.concatString(", ");
			label = label.concat(MonopolyCanvas.loadText(8));
			drawShadowedText(label, (screenWidth - MonopolyCanvas.measureText(label)) / 2, cellHeight + 0);
		}
	}

	/**
	 * Lays out getGroupSize(id) cards left to right, centred in the box (cx, cy, sx, sy); paintMode
	 * 0 shades by the current owner and shows level icons, paintMode 1 shades by ownership and
	 * mortgage and shows owner icons, and the card whose index equals cellId is highlighted.
	 */
	private void paintCell(int id, int cx, int cy, int sx, int sy,
	                       int border, int paintMode, int cellId)
	{
		int yr;
		// Cards keep a 40:53 width-to-height ratio: sy 60 with border 2 gives a height of 56 and a
		// width of 56 * 40 / 53 = 42.
		int xr = (yr = sy - (border << 1)) * 40 / 53;
		int cols;
		// The fit test assumes at least three cards, so one or two cards are never wider than
		// three would be.
		if ((cols = GameState.getGroupSize(id)) < 3)
		{
			cols = 3;
		}
		if ((xr + border) * cols + border > sx)
		{
			// If the cards overflow sx, the width is taken from sx and the height follows from the
			// ratio: sx 120 with three cards gives width (120 - 8) / 3 = 37 and height 37 * 53 /
			// 40 = 49.
			yr = (xr = (sx - (cols + 1) * border) / cols) * 53 / 40;
		}
		// Centring uses the real card count, so fewer cards than the assumed three still sit in
		// the middle of the box.
		body.set(cx + (sx - (xr + border) * GameState.getGroupSize(id) + border >> 1),
		         cy + (sy - yr >> 1), xr, yr);
		int j = 0;
		for (int i = 0; i < GameState.getGroupSize(id); ++i)
		{
			// nextInGroup is called with the previous cell index, starting at 0, to walk the cells
			// that belong to id in order.
			j = GameState.nextInGroup(id, j);
			if (paintMode == 0)
			{
				if ((GameState.getOwner(j) == GameState.getBuildPlayer())
				        && (GameState.getHouseCount(j) != -1))
				{
					MonopolyCanvas.fillRectColor(body, 0xFFFFFF);
				}
				else if ((GameState.getOwner(j) == GameState.getBuildPlayer())
				         && (GameState.getHouseCount(j) == -1))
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
				if ((GameState.getOwner(j) >= 0) && !GameState.isMortgaged(j))
				{
					MonopolyCanvas.fillRectColor(body, 0xFFFFFF);
				}
				else if ((GameState.getOwner(j) >= 0) && GameState.isMortgaged(j))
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

			// Ids 1 to 8 get a colour band over the top 28% of the card, dimmed through
			// addColors(..., 0) unless the owner test passes, and every second line below it is
			// ruled in a shade set by the mortgage state.
			if ((id >= 1) && (id <= 8))
			{
				iconRect.copyInset(body, 2, 2);
				iconRect.height = yr * 28 / 100;
				if ((paintMode == 0) && (GameState.getOwner(j) == GameState.getBuildPlayer()))
				{
					MonopolyCanvas.fillRectColor(iconRect, GameState.colors[id]);
				}
				else if (paintMode == 1 && (GameState.getOwner(j) != -1))
				{
					MonopolyCanvas.fillRectColor(iconRect, GameState.colors[id]);
				}
				else
				{
					MonopolyCanvas.fillRectColor(iconRect, addColors(GameState.colors[id], 0));
				}
				int color2 = GameState.isMortgaged(j) ? 0x828282 : 0xB4B4B4;
				for (int yy = iconRect.y + iconRect.height + 2;
				                yy < body.y + body.height - 1 - 2
				                - border; yy += 2)
				{
					MonopolyCanvas.drawLineAt(body.x + border, yy, body.x
					    + body.width - 1 - border, yy, color2);
				}
			}
			else
			{
				// Other ids show a centred sprite instead of a band; cells 12 and 28 have their
				// own frames.
				if (j == 12)
				{
					layout.setSequence(15);
				}
				else if (j == 28)
				{
					layout.setSequence(17);
				}
				else
				{
					layout.setSequence(13);
				}
				layout.draw(
				        body.x + (body.width - layout.getClipX() >> 1),
				        body.y + (body.height - layout.getClipY() >> 1));
			}

			if (cellId == j)
			{

				drawFadeFrame(body, 2, addColors(0xFFEA00, 0), 0xFFEA00);

				if (paintMode == 0)
				{

					// In mode 0 the highlighted card shows frame 1 above it when canAddHouse is
					// true and frame 2 below it when canRemoveHouse is true.
					if (GameState.canAddHouse(j))
					{
						layout.setSequence(1);
						layout.draw(body.x + (body.width - layout.getClipX() >> 1),
						           body.y - layout.getClipY());
					}
					if (GameState.canRemoveHouse(j))
					{
						layout.setSequence(2);
						layout.draw(body.x + (body.width - layout.getClipX() >> 1),
						           body.y + body.height);
					}
				}
			}

			if ((paintMode == 0) && ((GameState.getHouseCount(j)) > 0))
			{
				if ((GameState.getHouseCount(j)) == GameState.getMaxLevel())
				{
					layout.setSequence(45);
				}
				else
				{
					layout.setSequence(44);
				}
				if (GameState.getHouseCount(j) == GameState.getMaxLevel())
				{

					layout.draw(
					        body.x + (body.width - layout.getClipX() >> 1),
					        body.y
					        + (body.height - layout.getClipY() >> 1));
				}
				else
				{
					// houses are laid out two per row below the colour band
					int levels = GameState.getHouseCount(j);
					// Level icons go two per row, at a quarter card width either side of the
					// centre: level 3 gives 2 rows, a pair then one centred icon, each row taking
					// an equal share of the height below the band.
					int rows = 1 + (levels - 1 >> 1);
					int lx = body.x + (body.width - layout.getClipX() >> 1);
					int ly = body.y + (yr * 28 / 100)
					                + (((body.height - (yr * 28 / 100)) / rows)
					                   - layout.getClipY() >> 1);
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
						ly += (body.height - (yr * 28 / 100))
						        / rows;
					}
				}
			}
			else if ((paintMode == 1) && (GameState.getOwner(j) >= 0))
			{
				layout.setSequence(19
				            + GameState.getPiece(GameState.getOwner(j)).spriteBase);
				layout.draw(
				        body.x + (body.width - layout.getClipX() >> 1),
				        body.y + (body.height - layout.getClipY() >> 1));
			}
			// The next card starts one card width plus the border to the right; body therefore
			// ends past the last card.
			body.x += xr + border;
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
		MonopolyCanvas.fillRectOrScreen(iconRect, 0, 0x408451);
		int px = iconRect.x + 2;
		int py = iconRect.y + 2;
		layout.setSequence(45);
		// Frame 45's height sets the counter row height, and the other sprites and text lines are
		// centred vertically within it.
		int bitH = layout.getClipY();
		layout.setSequence(44);
		layout.draw(px, py + (bitH - layout.getClipY() >> 1));
		px += (layout.getClipX() + 2);
		label = new PackedText("x");
		if (GameState.hasBuildingLimit())
		{
			// Without a building limit both counters show 99; hasBuildingLimit guards getHousesLeft
			// and getHotelsLeft.
			label = label.fromInt(GameState.getHousesLeft());
		}
		else
		{

			label = label.fromInt(99);
		}
		drawShadowedText(label, px, py + (bitH - MonopolyCanvas.getTextHeight() >> 1));
		px += ((MonopolyCanvas.measureText(label)) + 2 + 2);
		layout.setSequence(45);
		layout.draw(px, py);
		px += (layout.getClipX() + 2);
		label = new PackedText("x");
		if (GameState.hasBuildingLimit())
		{
			label = label.fromInt(GameState.getHotelsLeft());
		}
		else
		{

			label = label.fromInt(99);
		}
		drawShadowedText(label, px, py + (bitH - MonopolyCanvas.getTextHeight() >> 1));
		px += ((MonopolyCanvas.measureText(label)) + 2);
		// The price counter is right-aligned: rx starts at the panel's inner right edge and moves
		// left past the text and then the icon.
		int rx = iconRect.x + iconRect.width - 2 - 1;
		priceLabel = scoreText(GameState.getHouseCost(boardPos), 256);
		label = new PackedText("=");
		label = label.concat(priceLabel);
		drawShadowedText(
				label, rx - (MonopolyCanvas.measureText(label)), py
				                + (bitH - MonopolyCanvas.getTextHeight() >> 1));
		rx -= (MonopolyCanvas.measureText(label) + 2);
		layout.setSequence(44);
		layout.draw(rx - layout.getClipX(), py + (bitH - layout.getClipY() >> 1));
		// divider halfway between the left and right counters
		int divX = px + (rx - (layout.getClipX() + 2)) >> 1;
		MonopolyCanvas.drawLineAt(divX, py, divX, py + bitH, 0x326840);
		MonopolyCanvas.drawLineAt(divX + 1, py, divX + 1, py + bitH, 0x5DA373);
		py += (bitH + 1);
		MonopolyCanvas.drawLineAt(iconRect.x + 2, py, iconRect.x + iconRect.width - 2 - 1,
		    py, 0x326840);
		MonopolyCanvas.drawLineAt(iconRect.x + 2, py + 1, iconRect.x + iconRect.width - 2
		    - 1, py + 1, 0x5DA373);
		py += 2;
		py += 2;
		// Text id 282 + boardPos names the position; the same offset names the selected cell in
		// paintList.
		MonopolyCanvas.loadTextWith(282 + boardPos, digitFonts[0]);
		drawShadowedText(digitFonts[0], iconRect.x
		                  + (iconRect.width - MonopolyCanvas.measureText(digitFonts[0])) / 2,
		                  py);
		py += ((MonopolyCanvas.getTextHeight())
		                + 1);
		// A negative level takes text 172; at the max level the caption is text 249, otherwise text 389
		// + level, followed by the score.
		if (GameState.getHouseCount(boardPos) >= 0)
		{
			priceLabel = scoreText(GameState.getRent(boardPos), 256);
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
		int py2 = py + ((MonopolyCanvas.getTextHeight()) + 1);
		priceLabel = scoreText(GameState.getPiece(GameState.getBuildPlayer()).money
		                       - GameState.getBuildCost(), 256);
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
		int py3 = body.y - 1;
		priceLabel = scoreText(GameState.getBuildCost(), 256);
		label = MonopolyCanvas.concatText(MonopolyCanvas.loadText(223), priceLabel);
		drawMenuEntryBasic(body.x
		                    + (body.width - 87 >> 1), py3
		                                              - cellHeight, 87, 6, -1, -1);
		MonopolyCanvas.drawText(label, body.x + (body.width - MonopolyCanvas.measureText(label)
		                        >> 1), py3 - cellHeight
		                                    + (cellHeight
		                                       - MonopolyCanvas.getTextHeight() >> 1));
		py3 -= (cellHeight + 1);
		MonopolyCanvas.drawLineAt(iconRect.x + 2, py3, iconRect.x + iconRect.width
		    - 2 - 1, py3, 0x5DA373);
		MonopolyCanvas.drawLineAt(iconRect.x + 2, py3 - 1, iconRect.x
		    + iconRect.width - 2 - 1, py3 - 1, 0x326840);
		py3 -= 2;
		// The cards take the space between py2 and the separator above the balance entry, shaded
		// by current owner (mode 0), with boardPos highlighted.
		paintCell(GameState.getGroup(boardPos), iconRect.x, py2, iconRect.width,
		                  py3 - py2, 2, 0, boardPos);
	}

	/**
	 * Draws the player list in two columns, a status strip, the drawList menu, then the selected
	 * cell's caption and cards along the bottom.
	 */
	private void paintList()
	{
		int layoutCx = 0;
		MonopolyCanvas.fillRectColor(null, 0x408451);
		for (int i = 0; i < GameState.getPlayerCount(); ++i)
		{
			// Even indices go in the left column and odd ones in the right, each 58-wide entry
			// centred in a caretPos-wide column.
			int cx = caretPos - 58 >> 1;
			if (i % 2 == 1)
			{
				cx += caretPos;
			}
			// Each pair of players shares a row of cellHeight + 2 pixels, starting 2 pixels down.
			int cy = 2 + (i >> 1) * (2 + cellHeight);

			if (GameState.getBid(i) != -1)
			{
				// A bid of -1 draws the plain style 4 entry; any other bid draws the player's
				// wide entry, and a positive or negative bid adds frame 50 or 51 on top.
				drawMenuEntry(cx, cy, 58, 0 + i,
				                  GameState.getPiece(i).spriteBase, GameState.getPiece(i).money, 1, true);
			}
			else
			{
				drawMenuEntryWide(cx, cy, 58, 4,
				                  GameState.getPiece(i).spriteBase, GameState.getPiece(i).money, 1);
			}
			if (i == hoverIndex3)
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
				layoutCx = 12;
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
			priceLabel = scoreText(GameState.getHighestBid(), 256);
			label = label.concat(priceLabel);
		}

		layout.setSequence(0);
		for (int x = 0; x < screenWidth + layout.getClipX(); x += layout.getClipX())
		{
			layout.draw(x, py);
		}

		// The leader icon is drawn only for a bidder inside 0..getPlayerCount() - 1, 21 pixels wide
		// against the right edge.
		if (GameState.getLeadingBidder() >= 0 && GameState.getLeadingBidder() < GameState.getPlayerCount())
		{
			drawMenuEntryWide((screenWidth - 21 - 2), py, 21, 0 + GameState
			                                                         .getLeadingBidder(), GameState.getPiece(GameState.getLeadingBidder()).spriteBase, -1, 2);
		}

		// the label only leaves room for the focus icon when no suffix was appended
		MonopolyCanvas.drawText(label, screenWidth - (layoutCx == 0 ? 21 : 0) - 2
		                   - (MonopolyCanvas.measureText(label)) >> 1, py
		                                                  + (cellHeight - MonopolyCanvas.getTextHeight() >> 1));
		int py2 = py + (cellHeight + 2);
		// Four text lines plus padding are reserved for the menu even when actionDone skips
		// painting it, so the lower layout does not move.
		int menuHeight = 4 + MonopolyCanvas.getTextHeight() * 4 + 2;

		if (!actionDone)
		{
			drawList.paintAt(
					(screenWidth - (drawList.getWidth2())) >> 1,
					py2);
		}

		int i3 = py2 + menuHeight;
		MonopolyCanvas.drawLineAt(2, i3, screenWidth - 2, i3, 0x326840);
		MonopolyCanvas.drawLineAt(2, i3 + 1, screenWidth - 2, i3 + 1, 0x5DA373);
		i3 += 4;
		int py3 = screenHeight - 8 - 2;

		// The caption for the selected cell sits one text line above py3, which is 10 pixels above
		// the bottom of the screen.
		priceLabel = scoreText(GameState.getPrice(GameState.getAuctionSquare()), 256);
		label = MonopolyCanvas.concatText(MonopolyCanvas.loadText(282 + GameState.getAuctionSquare()), priceLabel);
		MonopolyCanvas.drawText(label, screenWidth - (MonopolyCanvas.measureText(label))
		                   >> 1, py3
		                                                   - (MonopolyCanvas.getTextHeight()));
		int j1 = py3 - (MonopolyCanvas.getTextHeight() + 2);

		// Fills the space between the separator and the caption with the selected cell's cards,
		// shaded by ownership (mode 1).
		paintCell(GameState.getGroup(GameState.getAuctionSquare()), 0, i3, screenWidth,
		                  j1 - i3, 2, 1, GameState.getAuctionSquare());
	}
}
