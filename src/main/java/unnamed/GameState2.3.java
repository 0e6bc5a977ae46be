/*
 * Holds the layout, sprites and per-frame state of the main game screen, and draws its menu, list
 * and card views. The constructor sizes the slot rectangles and menu tables, then calls
 * changeState(50). loadStage must run stages 1 to 4 in order, because stage 4 measures the layout
 * sprite loaded in stage 3, and loadEffects sizes the back buffer from argC, which stage 4
 * computes. The drawing methods share the body Rect as a moving cursor and the label field as
 * scratch text, so each one sets them before use. enterSubView saves mode and the two soft-key
 * selections, exitSubView restores them, and handleOutcome maps the current player's outcome to
 * the next mode.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class GameState2 {
    /**
     * Passed to setSoftKeys when the sub view closes; enterSubView copies it into boardTop.
     */
    private int cursorRow;
    /**
     * Holds cursorRow while the sub view is open.
     */
    private int boardTop;
    private int cursorCol;
    /**
     * Holds cursorCol while the sub view is open.
     */
    private int boardLeft;
    
	/**
	 * The constructor allocates all 40 entries, so none is null afterwards.
	 */
	public Rect[] slots;

	public Rect background;

	/**
	 * Scratch rectangle: paintMenu2 steps it down the screen box by box, and paintCard sets it to
	 * the card bounds.
	 */
	public Rect body;

	/**
	 * Created only once in loadEffects, at screen width by argC height.
	 */
	public Image backBuffer;

	public int animTimer = 0;
	private PackedText headerText2;
	private Rect infoBox = new Rect();
	private PackedText bigFont;

	private boolean needsRedraw;

	// Main game canvas
	private MonopolyCanvas gfx;

	// Global game state
	private GameState gameState;

	public int mode;
	// Mode saved while the sub view is open
	private int marginY;
	/**
	 * True while the sub view is open; it stops a repeated enterSubView from overwriting the saved
	 * mode and selections.
	 */
	public boolean busy;
	private boolean dialogOpen;
	private int elapsed;
	private int gameSpeed;
	/**
	 * While this is set, handleOutcome returns at once, so the draw list it built is not rebuilt
	 * every frame.
	 */
	public boolean actionDone;
	public MenuView drawList;
	public MenuView bottomMenu;
	public BoardRenderer animator;
	public int subState;
	public int timer;
	public int animTime;
	public int[] cellValues;
	/**
	 * One shown cash amount per player, eased toward the real cash; its size limits
	 * updateDisplayedValues to four players.
	 */
	private int[] displayedValues;
	public int hoverIndex2;
	public int lastChoice;
	public int activeSide;
	public boolean dirty;
	public int boardPos;
	public int activeId;
	public int hoverIndex3;
	public int bonusValue;
	public int hoverIndex4;
	public int colOffset;
	public int menuIndex;
	/**
	 * Sixteen rows of five values; paintCellList skips rows whose column 0 is -1.
	 */
	public int[][] menuTable;
	public int count;
	private AnimatedSprite fontLarge;
	private AnimatedSprite fontSmall;
	public AnimatedSprite blockSprite;
	private AnimatedSprite defaultUpArrow;
	private AnimatedSprite animator2;
	private AnimatedSprite fontHeading;
	private AnimatedSprite cursorSprite;
	public AnimatedSprite fieldSprite;
	public AnimatedSprite layout;
	public AnimatedSprite gaugeSprite;
	public PackedText label;
	private Rect boundsRect = new Rect();
	public int cellHeight;
	public int centerX;
	public int screenWidth; public int screenHeight;
	public int caretPos;
	public int centerY;
	/**
	 * argC is the board side, argA and argB its left and top, and argD is argC*22/160; all are set
	 * in stage 4.
	 */
	private int argA; private int argB;
	private int argC; private int argD;
	/**
	 * Shared by all instances; stage 1 of loadStage fills all five entries.
	 */
	public static PackedText[] digitFonts = new PackedText[5];
	public PackedText blankLabel;

	private boolean exitPending;

	/**
	 * Lays out a title box, up to four entry boxes and a bottom box with equal gaps between them;
	 * menuIndex picks the variant, and value 1 draws the plain list instead.
	 */
	private void paintMenu2() {
		// prepare pulse param
		int rgbPulse = lerpColor(0x39ECA1, 0xFFFFFF, (animTime < 375) ? animTime : (750 - animTime), 375);

		// padding between controls
		int gap = Math.max(0, 1);

		if(menuIndex == 1) {
			paintCellList();
			return;
		}

		// The window is two thirds of the screen height wide, e.g. 240 px tall gives 160 px.
		int windowW = (screenHeight * 2) / 3;

		// prepare for y
		int py = 0;

		// centered title field
		int h1 = MonopolyCanvas.getTextHeight() + 0;

		// centered player panel
		int h2 = MonopolyCanvas.getTextHeight() + cellHeight + 0;

		int nSpaces = 7;
		// Splits the free height into seven equal gaps, after reserving 8 px at the bottom as
		// stage 4 does. Six gaps are used above the boxes and the seventh stays below. E.g. height
		// 320, h1 16 and h2 40 give (320-8-32-160)/7 = 17.
		int ySpacing = (screenHeight - 8 - 2 * h1 - 4 * h2) / nSpaces;

		py = ySpacing;
		body.set((screenWidth - windowW) >> 1, py, windowW, h1);

		if (menuIndex == 0) {
			// The dark frame is drawn one pixel lower first, as a shadow, and y is restored before
			// the lit box is drawn on top.
			body.y++;
			drawBorderFrame(body, 2, 0x097547);
			body.y--;

			// Main
			drawBevelBox(body, 2, (count == 0) ? rgbPulse : 0x39ECA1, (count == 0) ? 2 : 1);
			MonopolyCanvas.drawTextShadowed(MonopolyCanvas.loadText(95), (screenWidth - MonopolyCanvas.measureTextPadded(MonopolyCanvas.loadText(95))) >> 1, body.y + 0);
		} else if (menuIndex == 2) {
			MonopolyCanvas.drawTextShadowed(MonopolyCanvas.loadText(97), (screenWidth - MonopolyCanvas.measureTextPadded(MonopolyCanvas.loadText(97))) >> 1, body.y + 0);
		} else if (menuIndex == 3) {
			label = MonopolyCanvas.loadText(98);
			layout.setSequence(19 + GameState.getPiece(menuTable[14][1]).spriteBase);
			// Icon width plus text width, so the icon and the title are centered together as one
			// group.
			int titleW = 0 + layout.getClipX() + MonopolyCanvas.measureText(label);
			layout.draw((screenWidth - titleW) >> 1, body.y + ((body.height - layout.getClipY()) >> 1));
			MonopolyCanvas.drawTextShadowed(label, 0 + layout.getClipX() + ((screenWidth - titleW) >> 1), body.y + 0);
		}

		// Counts the active entries drawn so far; it picks the menuTable[10+n] row and the timer
		// slot of each one.
		int ngui2 = 0;

		for (int k = 0; k < 4; k++) {
			// Variant 0 shows all four entries; the others show only entries whose row 1+2k has a
			// nonzero column 3.
			if (menuIndex == 0 || menuTable[1 + k * 2][3] != 0) {
				body.y += body.height + ySpacing;
				body.height = h2;

				body.y++;
				drawBorderFrame(body, 2, 0x097547);
				body.y--;

				// An odd count 1+2k highlights an entry's name row and 2+2k its value row; in
				// variant 3 the entry of the player in menuTable[14][1] is highlighted as well.
				if (count == 1 + k * 2 || count == 2 + k * 2 || (menuIndex == 3 && k == menuTable[14][1])) {
					drawBevelBox(body, 2, rgbPulse, 2);
				} else {
					drawBorderFrame(body, 2, 0x39ECA1);
				}

				drawShadowedText(MonopolyCanvas.loadText(113 + menuTable[1 + (k << 1)][3]), (screenWidth - MonopolyCanvas.measureText(MonopolyCanvas.loadText(113 + menuTable[1 + (k << 1)][3]))) >> 1, body.y + 0);

				// An inactive entry is drawn with 4 and -1 instead of its counter and value.
				drawMenuEntryWide((screenWidth - 46) >> 1, body.y + MonopolyCanvas.getTextHeight() + 0, 46, (menuTable[1 + k * 2][3] != 0) ? 0 + ngui2 : 4, (menuTable[1 + k * 2][3] != 0) ? menuTable[2 + k * 2][3] : -1, 0, 2);

				// mark an entry whose choice repeats that of an earlier entry
				if (menuTable[1 + k * 2][3] != 0) {
					// Compares this entry's value with each earlier active entry. Each match
					// redraws the marker at the same place, so two matches draw it twice.
					for (int prev = 0; prev < k; prev++) {
						if (menuTable[1 + prev * 2][3] != 0) {
							if (menuTable[2 + k * 2][3] == menuTable[2 + prev * 2][3]) {
								layout.setSequence(51);
								layout.draw((screenWidth - layout.getClipX()) >> 1, body.y + MonopolyCanvas.getTextHeight() + 0);
							}
						}
					}
				}

				if (menuIndex == 0) {
					int showArrows = 0, segY = 0, segW = 0;
					// The arrows frame the text width on the name row and the fixed 46 px field on
					// the value row, centered on that row's middle.
					if (count == 1 + k * 2) {
						showArrows = 1; segY = body.y + 0 + (MonopolyCanvas.getTextHeight() >> 1); segW = MonopolyCanvas.measureText(MonopolyCanvas.loadText(113 + menuTable[1 + k * 2][3]));
					} else if (count == 2 + k * 2) {
						showArrows = 1; segY = body.y + MonopolyCanvas.getTextHeight() + 0 + (cellHeight >> 1); segW = 46;
					}

					if (showArrows != 0) {
						layout.setSequence(3);
						// With gap 1, the left arrow ends exactly at the segment's left edge and
						// the right arrow starts one pixel past its right edge.
						layout.draw(((screenWidth - segW) >> 1) - layout.getClipX() - gap + 1*1, segY - (layout.getClipY() >> 1));
						layout.setSequence(4);
						layout.draw(screenWidth - ((screenWidth - segW) >> 1) + gap, segY - (layout.getClipY() >> 1));
					}
				} else if (timer < 1000 * (GameState.getPlayerCount() - ngui2)) {
					int eighth = (screenWidth - 46) >> 3;
					fieldSprite.setSequence(6 + menuTable[10 + ngui2][0] - 1);
					int x2 = 0, x3 = 0;
					// Pictures narrower than two eighths sit side by side, ending at the left edge
					// of the 46 px field; wider ones are centered on the first and third eighths.
					if (fieldSprite.getClipX() < eighth * 2) {
						x3 = ((screenWidth - 46) >> 1) - fieldSprite.getClipX();
						x2 = x3 - fieldSprite.getClipX();
					} else {
						x2 = eighth - (fieldSprite.getClipX() >> 1);
						x3 = eighth * 3 - (fieldSprite.getClipX() >> 1);
					}

					if (timer <= 1000 * (GameState.getPlayerCount() - ngui2 - 1)) {
						fieldSprite.setSequence(6 + menuTable[10 + ngui2][0] - 1);
						int x = (x2);
						fieldSprite.draw(x, body.y + ((body.height - fieldSprite.getClipY()) >> 1));
						fieldSprite.setSequence(6 + menuTable[10 + ngui2][1] - 1);
						x = (x3);
						fieldSprite.draw(x, body.y + ((body.height - fieldSprite.getClipY()) >> 1));
						if (ngui2 == menuTable[14][1] && menuIndex == 3) {
							layout.setSequence(50);
							// Centers the marker between the left edge of the first picture and
							// the right edge of the second.
							int x4 = (x2 + x3 - layout.getClipX() + fieldSprite.getClipX()) >> 1;
							layout.draw(x4, body.y + ((body.height - layout.getClipY()) >> 1));
						}
					} else {
						// rolling animation
						fieldSprite.setSequence(12);

						// The second picture runs 500 ms ahead, so the two do not animate in step.
						fieldSprite.setTime(timer % 1000);
						fieldSprite.draw(x2, body.y + ((body.height - fieldSprite.getClipY()) >> 1));
						fieldSprite.setTime((timer + 500) % 1000);
						fieldSprite.draw(x3, body.y + ((body.height - fieldSprite.getClipY()) >> 1));
					}
				}

				// Only active entries advance the counter, so inactive ones use no table row or
				// time slot.
				if (menuTable[1 + (k << 1)][3] != 0) {
					ngui2++;
				}
			}
		}

		// The bottom box follows the last drawn entry, one gap lower.
		body.y += body.height + ySpacing;
		body.height = h1;

		if (menuIndex == 0) {
			body.y++;
			drawBorderFrame(body, 2, 0x097547);
			body.y--;

			// Main
			drawBevelBox(body, 2, (count == 9) ? rgbPulse : 0x39ECA1, (count == 9) ? 2 : 1);
			MonopolyCanvas.drawTextShadowed(MonopolyCanvas.loadText(96), (screenWidth - MonopolyCanvas.measureTextPadded(MonopolyCanvas.loadText(96))) >> 1, body.y + 0);
		} else if (menuIndex == 3) {
			MonopolyCanvas.drawTextShadowed(MonopolyCanvas.loadText(8), (screenWidth - MonopolyCanvas.measureTextPadded(MonopolyCanvas.loadText(8))) >> 1, body.y + 0);
		}
	}
	
	/**
	 * Draws the rows of the menu table that are in use, centered vertically,
	 * with arrows beside the selected row.
	 */
	private void paintCellList() {
		// The two padding values, 1 px each, are the left margin and the space between the arrows
		// and the text.
		int h = 0; int py;
		int tmpx = (1*1), tmppwp = 1*1;

		for (int k = 0; k < 16; k++) {
			if (menuTable[k][0] != -1) {
				h += MonopolyCanvas.getTextHeight() + 0;
			}
		}
		h -= 0;
		// Centers the block of used rows in the screen height minus the 8 px bottom strip.
		py = (screenHeight - 8 - h) >> 1;

		for (int k = 0; k < 16; k++) {
			if (menuTable[k][0] != -1) {
				// A nonzero column 4 shows a number, column 3 plus column 1, built from text 425;
				// otherwise the sum is used as a text id.
				if (menuTable[k][4] != 0) {
					label = MonopolyCanvas.loadText(425);
					label = label.fromInt(menuTable[k][3] + menuTable[k][1] + 0);
				} else {
					label = MonopolyCanvas.loadText(menuTable[k][1] + menuTable[k][3]);
				}
				int tmp2 = 0;

				// A positive column 0 is a caption id. The caption is drawn at the left, and the
				// value is right-aligned with room left for the right arrow. Other rows are
				// centered.
				if (menuTable[k][0] > 0) {
					drawShadowedText(MonopolyCanvas.loadText(menuTable[k][0]), tmpx, py);
					layout.setSequence(4);
					tmp2 = screenWidth - tmpx - layout.getClipX() - tmppwp - MonopolyCanvas.measureText(label);
				} else {
					tmp2 = (screenWidth - MonopolyCanvas.measureText(label)) >> 1;
				}

				if (count == k) {
					// A column 2 value above 1 swaps which arrow sequence goes on each side.
					layout.setSequence((menuTable[k][2] > 1) ? 3 : 4);
					layout.draw(tmp2 - layout.getClipX() - tmppwp, py + ((MonopolyCanvas.getTextHeight() - layout.getClipY()) >> 1));
					layout.setSequence((menuTable[k][2] > 1) ? 4 : 3);
					layout.draw(tmp2 + MonopolyCanvas.measureText(label) + tmppwp, py + ((MonopolyCanvas.getTextHeight() - layout.getClipY()) >> 1));
				}
				drawShadowedText(label, tmp2, py);

				py += MonopolyCanvas.getTextHeight() + 0;
			}
		}
	}
	
	/**
	 * Draws a 116x64 card with its animated picture and its info text.
	 * 
	 * @param px X position of top-left corner on screen
	 * @param py Y position of top-left corner on screen
	 * @param selStart card index; below 16 text 323 is used, otherwise 324
	 * @param movTimer animation time in ms, or -1 for the end of the animation
	 */
	private void paintCard(int px, int py, int selStart, int movTimer) {
		body.set(px, py, 116, 64);
		// Clips all drawing to the card, so content sliding past its edges is cut off; it is
		// paired with popClip at the end.
		MonopolyCanvas.pushClip();
		MonopolyCanvas.intersectClip(body);
		body.set(px, py, 116, 64);
		MonopolyCanvas.fillRectOrScreen(body, 0, 0xFFFFFF);

		fontSmall.setSequence(0);
		if (movTimer == -1) {
			// -1 becomes the full duration, which selects the end of the animation.
			movTimer = fontSmall.getDuration();
		}
		if (!fontSmall.isLooping()) {
			// A non-looping animation wraps every duration plus 3000 ms; e.g. duration 2000 makes
			// 6000 wrap to 1000.
			movTimer %= (fontSmall.getDuration() + 3000);
		}
		int shift = 0;
		fontSmall.setTime(movTimer);

		// shift slides the card content 0 to 116 px over 500 ms by easing on 500-timer, and the
		// picture jumps to its last frame.
		if (mode == 39 && subState == 12) {
			shift = easedPosition(0, 116, 500 - timer, 500, 0);
			fontSmall.setTime(fontSmall.getDuration());
		} else if (mode == 22 || (mode == 39 && subState == 11)) {
			shift = 116;
		}
		// A picture 1 px wide or less counts as empty, so the text is shown at once and mode 43
		// moves on to 22.
		if (fontSmall.getClipX() <= 1) {
			shift = 116;
			if (mode == 43) {
				mode = 22;
			}
		}
		// Picture and text share shift: the text starts at px+4-116+shift. Shift 0 shows the
		// picture with the text clipped off to the left, and 116 shows the text with the picture
		// pushed off to the right.
		fontSmall.draw(px + ((116 - fontSmall.getClipX()) >> 1) + shift, py + ((64 - fontSmall.getClipY()) >> 1));

		MonopolyCanvas.drawTextB(MonopolyCanvas.loadText((selStart < 16) ? 323 : 324), px + 4 + (0) - 116 + shift, py + 1);

		// Bottom-aligns the info list inside the 64 px card with a 1 px margin.
		int y0 = 64 - 1 - infoBox.height;
		// drawInfoList draws relative to this origin, so the origin is reset to 0,0 right
		// afterwards.
		MonopolyCanvas.setOrigin(px + 4 + (0) * 0 - 116 + shift, py + y0);
		drawInfoList();
		MonopolyCanvas.setOrigin(0, 0);

		MonopolyCanvas.popClip();
	}

	/**
	 * Card indexes below 16 use the text pairs from 325, and the others from 357; e.g. 18 gives
	 * 361 and 362.
	 */
	private void showCard(int d3) {
		int d0 = 0;
		if (d3 < 16) {
			fontSmall = MonopolyCanvas.loadSprite(0x1A, 0x20);
			d0 = 325 + d3 * 2;
		} else {
			fontSmall = MonopolyCanvas.loadSprite(0x1A, 0x20);
			d0 = 357 + ((d3) % 16) * 2;
		}
		// Bounds the text to 108 px wide and to 61 px minus one text line high.
		int headingH = 61 - MonopolyCanvas.getTextHeight();
		boundsRect.set(0, 0, 108, headingH);
		// Joins the two texts with "||" when both are non-empty; otherwise it takes whichever is
		// non-empty, and falls back to the second.
		if (MonopolyCanvas.loadText(d0).length > 0 && MonopolyCanvas.loadText(d0 + 1).length > 0) {
			label = MonopolyCanvas.loadText(d0);
			label = label.concatString("||");
			label = label.concat(MonopolyCanvas.loadText(d0+1));
		} else if (MonopolyCanvas.loadText(d0).length > 0) {
			label = MonopolyCanvas.loadText(d0);
		} else {
			label = MonopolyCanvas.loadText(d0 + 1);
		}
		headerText2 = label;
		initList(0, label, boundsRect, defaultUpArrow, animator2, true);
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
		if (!busy) {
			marginY = mode;
			boardTop = (cursorRow);
			boardLeft = (cursorCol);
		}
		setSoftKeys(276, 271);
		dialogOpen = true;
		busy = true;
	}

	/**
	 * Clears both flags and restores the mode and soft keys saved by enterSubView.
	 */
	private void exitSubView() {
		dialogOpen = false;
		busy = false;
		mode = marginY;
		cursorRow = (boardTop);
		cursorCol = (boardLeft);
		setSoftKeys(cursorRow, cursorCol);
	}
	
	/**
	 * Sizes the tables, reads the screen size and starts in state 50; the sprite-based layout
	 * comes later from loadStage.
	 */
	public GameState2(MonopolyCanvas gfx, GameState gameState) {
		slots = new Rect[40];
		background = new Rect();
		body = new Rect();
		cellValues = new int[16];
		displayedValues = new int[4];
		menuTable = new int[16][5];
		new Rect();
		blankLabel = new PackedText("");
		exitPending = false;
		this.gfx = gfx;
		this.gameState = gameState;
		// The canvas must also be a Displayable, or this cast throws.
		screenWidth = ((Displayable) this.gfx).getWidth();
		screenHeight = ((Displayable) this.gfx).getHeight();
		for (int k = 0; k < 40; k++) {
			slots[k] = new Rect();
		}
		gameSpeed = MonopolyCanvas.gameTime;
		elapsed = 0;
		changeState(50);
	}
	
	/**
	 * Builds a MenuView bound to this screen and the game state, with its resources already
	 * loaded.
	 */
	private MenuView createMessageBox() {
		MenuView ml = null;
		
		ml = new MenuView(this, gameState);
		ml.loadResources();
		
		return ml;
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
				digitFonts[k] = MonopolyCanvas.loadTextWith(5, digitFonts[k]);
			}
			break;
			
		case 2:
			this.defaultUpArrow = MonopolyCanvas.loadSprite(0x6, 0xC);
			this.animator2 = MonopolyCanvas.loadSprite(0x4, 0xE);
			this.fontHeading = MonopolyCanvas.loadSprite(0x7, 0xD);
			this.cursorSprite = MonopolyCanvas.loadSprite(0x5, 0xF);
			this.fieldSprite = MonopolyCanvas.loadSprite(0xD, 0x11);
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
			screenWidth = ((Displayable) gfx).getWidth();
			screenHeight = ((Displayable) gfx).getHeight();
			caretPos = ((screenWidth) >> 1);
			centerY = ((screenHeight) >> 1);

			layout.setSequence(0x00);
			cellHeight = layout.getClipY();

			// Quadratish
			layout.setSequence(0x1C);
			centerX = layout.getClipY();
			final int tempW = (screenWidth - centerX * 2);
			final int tempH = (screenHeight - cellHeight - 8 - centerX * 2);
			// The board side is the smaller of the width and height budgets, each rounded down to
			// a multiple of 13. E.g. 240x320 with centerX 4 and cellHeight 20 gives 221 and 273, so
			// argC = 221, argD = 30, argA = 9 and argB = 55.
			argC = ((tempW - (tempW % 13)) < (tempH - (tempH % 13))) ? (tempW - (tempW % 13)) : (tempH - (tempH % 13));
			argD = argC * 22 / 160;
			argA  = ((screenWidth) - (argC)) >> 1;
			argB  = cellHeight + ((screenHeight - (cellHeight) - 8 - (argC)) >> 1);

			loadAppProperties(); break;

		default:
			break;
		}
		
		return stage;
	}

	private void loadEffects() {
		this.blockSprite = MonopolyCanvas.loadSprite(0xC, 0x10);
		this.fontLarge = MonopolyCanvas.loadSprite(0x19, 0x1F);

		// The renderer is created once but initialised on every call.
		if (animator == null) {
			this.animator = new BoardRenderer(this, gameState);
		}
		this.animator.init();
		if (this.backBuffer == null) {
			this.backBuffer = Image.createImage(screenWidth, argC);
		}
	}
	
	private void updateDisplayedValues() {
		// Below mode 12, the shown values are left as they are.
		if (mode < 12) {
			return;
		}
		for (int k = 0; k < GameState.getPlayerCount(); k++) {
			int delta = 1 * elapsed;
			int target = GameState.getPiece(k).money;
			// While a passing bonus is being shown, the target drops by the first or lap bonus, so
			// the shown cash leaves it out for now.
			if ((k == GameState.getCurrentPlayer() && mode == 39 && subState == 3 && cellValues[2] == 0 && cellValues[1] >= 40) ||
			   (mode == 16 && GameState.current().spaceIndex < GameState.current().previousPosition)) {
				if (GameState.current().spaceIndex == 0) {
					target -= GameState.getLandOnGoBonus();
				} else {
					target -= GameState.getPassGoBonus();
				}
			}
			// large differences are counted faster
			if (Math.abs(GameState.getPiece(k).money - displayedValues[k]) / 1 > 1000) {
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
			if (timer < animator.getSpriteFrame(GameState.getCurrentPlayer(), 6)) {
				animator.setPositionFraction(GameState.current().spaceIndex, GameState.getCurrentPlayer() + GameState.getPlayerCount() + 1);
			} else if (timer <= (animator.getSpriteFrame(GameState.getCurrentPlayer(), 6) + animator.getSpriteFrame(GameState.getCurrentPlayer(), 5))) {
				animator.startMoveFraction(GameState.current().spaceIndex, GameState.getCurrentPlayer() + GameState.getPlayerCount() + 1, timer -
						(animator.getSpriteFrame(GameState.getCurrentPlayer(), 6)));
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
			dirty = true;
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
}
