/*
 * Builds, sizes, draws and drives a framed dialog menu of up to 31 rows below an optional title.
 * Callers add entries with the add and insert methods. The first entry becomes the title, and text
 * that is too wide is split into continuation rows. layout() then sizes every row and the dialog
 * from the screen limits, decides whether it must scroll and starts an opening animation. paint()
 * lays out lazily and draws each row according to its flag bits, while tick() runs the animation
 * down. handleInput() moves the selection, edits numeric rows and passes the chosen value to the
 * owning screen. Adding an entry after layout starts a new menu, and paint needs loadResources()
 * to have run first.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class MenuView
{
	/**
	 * Capacity of the row arrays; insertItem stops storing at lastIndex 31, so at most 31 body
	 * rows are kept and the title takes no slot.
	 */
	private static final int ROW_COUNT = 32;

	/**
	 * Length of the opening animation in the same units as tick's dt; paint scales its clip inset
	 * or slide offset by animTimer / ANIM_DURATION.
	 */
	private static final int ANIM_DURATION = 250;

	/**
	 * paint grows frame outward one pixel per outline ring, and border is the clip widened by 3 so
	 * those rings outside bounds stay visible.
	 */
	public Rect frame = new Rect();
	public Rect border = new Rect();

	/**
	 * Shared buffer handed to loadTextWith and replaced by its result; paint and layout compare
	 * row texts against the texts loaded into it.
	 */
	private static PackedText strings = null;

	private GameState2 screen;
	private GameState model;

	private Image[] arrows = new Image[2];

	/**
	 * Scrolled amount, kept between 0 and maxScroll. Without a footer it counts rows; with one it
	 * counts description text lines.
	 */
	private int scrollOffset;

	/**
	 * Only assigned when the menu is not scrollable, and then it equals lastIndex.
	 */
	private int visibleCount;

	/**
	 * Largest scrollOffset; layout derives it from row heights, or from the description lines when
	 * hasFooter is set.
	 */
	private int maxScroll;

	/**
	 * Set by layout when any row carries flag 0x20; paint then scrolls the description area
	 * instead of the whole row list.
	 */
	private boolean hasFooter;
	private boolean scrollable;

	/**
	 * Set by layout; while true the next insertItem clears the menu before adding.
	 */
	public boolean laidOut;

	/**
	 * -1 when empty, 0 with only a title, otherwise the number of body rows held at indexes 0 to
	 * lastIndex-1.
	 */
	private int lastIndex;
	/**
	 * Row index of the cursor, or -1 for none; paint draws the cursor at loop step selected + 1
	 * because step 0 is the title.
	 */
	private int selected;
	/**
	 * Kept across reset so getSelectedValue can still answer after the rows are cleared; back sets
	 * it to -2.
	 */
	private int savedValue;

	private Rect bounds = new Rect();
	private Rect titleArea = new Rect();
	private PackedText title;
	private int titleFlags;
	/**
	 * Working rectangle reused by paint for clips, bands and boxes; the 0x100 text placement reads
	 * whatever it last held.
	 */
	private Rect scratch = new Rect();
	private Rect[] rowBounds = new Rect[ROW_COUNT];
	private PackedText[] rowText = new PackedText[ROW_COUNT];
	private int[] rowValues = new int[ROW_COUNT];
	private int[] rowFlags = new int[ROW_COUNT];
	private int bgColor;
	private int highlightColor;
	private int accentColor;
	public int boxColor;
	private int minWidth;
	private int minHeight;
	private int maxWidth;
	private int maxHeight;
	/**
	 * Pixel height of the scrolling description area, rounded down to whole text lines; it stays 0
	 * without footer rows.
	 */
	private int descriptionHeight;
	/**
	 * animTimer counts down to 0 in tick and blocks input while above 0; animMode 1 slides the
	 * dialog in from the left, and any other mode shrinks a clip inset toward zero.
	 */
	private int animTimer;
	private int animMode;

	public Image cursorImage;

	/**
	 * Word break that findFitIndex looks for when splitting long rows.
	 */
	public PackedText separator = new PackedText(" ");

	/**
	 * updateLimits reads the screen size, so screen must be set before it runs. The images and
	 * shared strings stay unset until loadResources runs.
	 */
	public MenuView(GameState2 screen, GameState model)
	{
		this.screen = screen;
		this.model = model;

		this.laidOut = false;

		this.lastIndex = -1;
		this.selected = -1;
		this.title = null;

		for (int i = 0; i < ROW_COUNT; i++)
		{
			this.rowText[i] = null;
			this.rowBounds[i] = new Rect();
		}

		this.bgColor = 0x4ebd75;

		this.updateLimits();

		this.savedValue = -1;
	}

	/**
	 * Rebuilds a numeric row's text as the 407 prefix followed by the value's digits, grouped in
	 * threes with the 411 separator. With separator s, 1234567 is collected as "765" s "432" s "1"
	 * and then copied back character by character.
	 */
	private void formatRowValue(int row)
	{
		int value = this.rowValues[row];

		int digitCount = 0;

		String groupSeparator = MonopolyCanvas.loadTextWith(411,
				GameState2.textBuffers[3]).toString();
		String reversed = "";
		while (value > 0)
		{
			// The separator is added before the 4th, 7th and later digit from the right, so groups
			// always hold three digits.
			if (digitCount == 3)
			{
				reversed = reversed.concat(groupSeparator);
				digitCount = 0;
			}

			reversed = reversed.concat(Integer.toString(value
					% 10));
			value /= 10;
			digitCount++;
		}

		PackedText text = MonopolyCanvas.loadText(407);

		// The digits were collected in reverse order.
		for (int index = 0; index < reversed.length(); index++)
			text = text.concatString(reversed.substring(
					reversed.length() - 1 - index, reversed.length()
							- index));

		// A zero value never enters the digit loop, so its single digit is appended here.
		if (this.rowValues[row] == 0)
			text = text.concatString("0");

		this.rowText[row] = text;
	}

	/**
	 * Must run before paint, which uses both arrow images, cursorImage and the shared strings.
	 */
	public final void loadResources()
	{
		this.arrows[0] = MonopolyCanvas.getFrameImage(7);
		this.arrows[1] = MonopolyCanvas.getFrameImage(5);

		MenuView.strings = MonopolyCanvas.loadTextWith(5, MenuView.strings);

		this.cursorImage = MonopolyCanvas.getFrameImage(24);
	}

	/**
	 * Counts the animation down by dt and clamps it at 0; nothing else happens per tick.
	 */
	public final void tick(int dt)
	{
		if (this.animTimer > 0)
		{
			this.animTimer -= dt;

			if (this.animTimer < 0)
				this.animTimer = 0;

			return;
		}
	}

	/**
	 * Draws in one pass: animation clip or offset, background, a three-ring outline, scroll arrows
	 * and clips, then the title and each row by its flags.
	 */
	public final void paint()
	{
		// Lazy layout after rows were added; while fewer than one row exists, layout returns
		// without setting laidOut, so this repeats every frame.
		if (!this.laidOut)
			this.layout();

		// Matched by the popClip at the end of paint.
		MonopolyCanvas.pushClip();

		if (this.animTimer > 0)
			switch (this.animMode)
			{
			case 0:
				// Each side is inset by half the size scaled by the remaining time. With width 100
				// and animTimer 125 the horizontal inset is (125*100>>1)/250 = 25, and it reaches
				// 0 when the timer ends. The inset is then shifted by the current origin before
				// clipping.
				this.scratch.copyInset(this.bounds,
						(this.animTimer * this.bounds.width >> 1)
								/ ANIM_DURATION,
						(this.animTimer * this.bounds.height >> 1)
								/ ANIM_DURATION);
				this.scratch.x += MonopolyCanvas.getOffsetX();
				this.scratch.y += MonopolyCanvas.getOffsetY();

				MonopolyCanvas.intersectClip(this.scratch);
				break;

			case 1:
				// Shifts left by animTimer*(x+width)/250. With x 20 and width 100, a full timer
				// gives -120, which puts the right edge at 0; the shift then falls to 0.
				MonopolyCanvas.translate(
						this.animTimer
								* -(this.bounds.x + this.bounds.width)
								/ ANIM_DURATION, 0);
				MonopolyCanvas.setClip(this.bounds);
				break;

			default:
				MonopolyCanvas.setClip(this.bounds);
			}
		else
			MonopolyCanvas.setClip(this.bounds);

		int originX = MonopolyCanvas.getOffsetX();
		int originY = MonopolyCanvas.getOffsetY();

		MonopolyCanvas.fillRectColor(this.bounds, this.bgColor);

		this.frame.copyFrom(this.bounds);

		// Dialog's border
		MonopolyCanvas.pushClip();
		{
			// The clip is widened by 3 so that the three rings, each 1 pixel further out than the
			// last, are not clipped away; the middle ring uses the second color.
			MonopolyCanvas.copyClipTo(this.border);
			this.border.copyInset(this.border, -3, -3);

			MonopolyCanvas.intersectClip(this.border);

			for (int i = 0; i < 3; i++)
			{
				this.frame.copyInset(this.frame, -1, -1);

				MonopolyCanvas.drawRectOutline(this.frame, i == 1 ? 0x808080
						: 0x000000);
			}
		}
		MonopolyCanvas.popClip();

		// The clip pushed here confines rows to the dialog; it is popped after the row loop.
		if (this.scrollable)
		{
			this.scratch.copyFrom(this.bounds);
			this.scratch.intersects(MonopolyCanvas.getClipRect());

			MonopolyCanvas.pushClip();

			MonopolyCanvas.intersectClip(this.scratch);

			// Without a footer, each arrow that is shown takes its height plus 2 pixels from the
			// row clip: the bottom arrow when more can scroll down, the top arrow when scrolled.
			if (!this.hasFooter)
			{
				final int arrowHeight = this.arrows[1].getHeight() + 2;

				if (this.scrollOffset != this.maxScroll)
				{
					MonopolyCanvas.drawImage(this.arrows[1],
							this.bounds.x
									+ (this.bounds.width - this.arrows[0]
											.getWidth() >> 1), this.bounds.y
									+ this.bounds.height
									- this.arrows[0].getHeight() - 2);

					this.scratch.height -= arrowHeight;
				}

				if (this.scrollOffset != 0)
				{
					// Paint arrow.
					MonopolyCanvas.drawImage(this.arrows[0],
							this.bounds.x
									+ (this.bounds.width - this.arrows[0]
											.getWidth() >> 1), this.bounds.y + 2);

					// The origin shift places row scrollOffset-1 just under the top arrow. With
					// scrollOffset 1, row 0 sits at bounds.y + 2 + arrow height and the title is
					// scrolled out.
					this.scratch.height -= arrowHeight;
					this.scratch.y += arrowHeight;

					// Shift the rows up by the scrolled amount.
					MonopolyCanvas.setOrigin(
							originX,
							originY
									- (this.rowBounds[this.scrollOffset - 1].y - this.bounds.y)
									+ (2 + this.arrows[0].getHeight() + 0 + 0));
				}

				MonopolyCanvas.intersectClip(this.scratch);
			}
		}

		Rect rect = this.titleArea;
		PackedText text = this.title;
		int flags = this.titleFlags;

		// Step 0 draws the title in titleArea, and step i draws row i-1 because rect, text and
		// flags are advanced at the end of each step.
		for (int i = 0; i <= this.lastIndex; i++)
		{
			// An element flagged 0x2 is not drawn; the loop loads the next row straight away.
			if ((flags & 0x2) != 0)
			{
				rect = this.rowBounds[i];
				text = this.rowText[i];

				flags = this.rowFlags[i];
			}
			else
			{
				// Footer mode reaching the 0x80 row re-origins so row lastIndex-1 ends 2 pixels
				// above the dialog bottom, then pops the most recently pushed clip.
				if (this.scrollable && this.hasFooter && (flags & 0x80) != 0)
				{
					MonopolyCanvas.drawImage(this.arrows[0], this.bounds.x,
							this.bounds.y);

					// Align the last row with the bottom of the dialog.
					MonopolyCanvas.setOrigin(
							originX,
							originY
									- (this.rowBounds[this.lastIndex - 1].y - this.bounds.y)
									+ this.bounds.height - 2
									- this.rowBounds[this.lastIndex - 1].height);

					MonopolyCanvas.popClip();
				}

				// Texts equal to strings 260 to 265 are drawn by screen.drawEntry, not as text:
				// 260 for GameState.getCurrentPlayer(), 261 for GameState.otherIndex(), and 262 to
				// 265 for pieces 0 to 3.
				if (MenuView.textEquals(text, MonopolyCanvas.loadTextWith(
						260, strings)))
				{
					this.screen.drawEntry(rect,
							GameState.labels[GameState.getCurrentPlayer()],
							GameState.current().spriteBase);
				}
				else if (MenuView.textEquals(text, MonopolyCanvas
						.loadTextWith(261, strings)))
				{
					this.screen.drawEntry(rect,
							GameState.labels[GameState.otherIndex()],
							GameState.other().spriteBase);
				}
				else if (MenuView.textEquals(text, MonopolyCanvas
						.loadTextWith(262, strings)))
				{
					this.screen.drawEntry(rect, GameState.labels[0],
							GameState.getPiece(0).spriteBase);
				}
				else if (MenuView.textEquals(text, MonopolyCanvas
						.loadTextWith(263, strings)))
				{
					this.screen.drawEntry(rect, GameState.labels[1],
							GameState.getPiece(1).spriteBase);
				}
				else if (MenuView.textEquals(text, MonopolyCanvas
						.loadTextWith(264, strings)))
				{
					this.screen.drawEntry(rect, GameState.labels[2],
							GameState.getPiece(2).spriteBase);
				}
				else if (MenuView.textEquals(text, MonopolyCanvas
						.loadTextWith(265, strings)))
				{
					this.screen.drawEntry(rect, GameState.labels[3],
							GameState.getPiece(3).spriteBase);
				}
				else if (MenuView.textEquals(text, MonopolyCanvas
						.loadTextWith(268, strings)))
				{
					// Spacer rows draw nothing.
				}
				else if (MenuView.textEquals(text, MonopolyCanvas
						.loadTextWith(266, strings)))
				{
					// Each die value v picks sprite sequence v-1. The two dice are centered on the
					// points one quarter and three quarters across the row.
					this.screen.diceSprite
							.setSequence(0 + GameState.getDieValue(0)
									- 1);
					this.screen.diceSprite.draw(
							rect.x
									+ (rect.width >> 2)
									- (this.screen.diceSprite.getBoundsWidth() >> 1),
							rect.y
									+ (rect.height - this.screen.diceSprite.getBoundsHeight() >> 1));

					this.screen.diceSprite
							.setSequence(0 + GameState.getDieValue(1)
									- 1);
					this.screen.diceSprite
							.draw(
									rect.x + 3 * (rect.width >> 2)
											- (this.screen.diceSprite.getBoundsWidth() >> 1),
									rect.y
											+ (rect.height - this.screen.diceSprite.getBoundsHeight() >> 1));
				}
				else
				{
					// Flag 0x10 draws a bar across the dialog less 1 pixel on each side, passing
					// accentColor and then highlightColor to fillAndOutlineRect.
					if ((flags & 0x10) != 0)
					{
						this.scratch.copyInset(rect, 0, 0);
						this.scratch.x = this.bounds.x + 1;
						this.scratch.width = this.bounds.width - 2;

						MonopolyCanvas.fillAndOutlineRect(this.scratch,
								this.accentColor, this.highlightColor);
					}

					// Flags 0x40, 0x20 and 0x80 build one framed panel from several rows. 0x40
					// adds the top edge, 0x20 rows are side-walled middle bands and 0x80 adds the
					// bottom edge; each band is white, 2 pixels in from the dialog sides.
					if ((flags & 0x20) != 0)
					{
						this.scratch.copyInset(rect, -3, 0);
						this.scratch.x = this.bounds.x + 2;
						this.scratch.width = this.bounds.width - 2 - 2;

						MonopolyCanvas.fillRectColor(this.scratch, 0xffffff);

						MonopolyCanvas.drawLineAt(this.scratch.x + 1,
								this.scratch.y, this.scratch.x + 1,
								this.scratch.y + this.scratch.height, 0);

						MonopolyCanvas
								.drawLineAt(
										this.scratch.x + this.scratch.width - 1
												- 1,
										this.scratch.y,
										this.scratch.x + this.scratch.width - 1
												- 1, this.scratch.y
												+ this.scratch.height, 0);
					}

					// When scrollable, the top piece is stretched by the arrow height to leave
					// room for the up arrow drawn under its row.
					if ((flags & 0x40) != 0)
					{
						int arrowSpace;

						arrowSpace = this.scrollable ? this.arrows[0].getHeight()
								: 0;

						this.scratch.copyInset(rect, -3, 0);
						this.scratch.x = this.bounds.x + 2;
						this.scratch.width = this.bounds.width - 2 - 2;
						this.scratch.height += arrowSpace;

						MonopolyCanvas.fillRectColor(this.scratch, 0xffffff);

						MonopolyCanvas.drawLineAt(this.scratch.x + 1,
								this.scratch.y + 1, this.scratch.x + 1,
								this.scratch.y + this.scratch.height, 0);

						MonopolyCanvas
								.drawLineAt(
										this.scratch.x + this.scratch.width - 1
												- 1, this.scratch.y + 1,
										this.scratch.x + this.scratch.width - 1
												- 1, this.scratch.y
												+ this.scratch.height, 0);

						MonopolyCanvas.drawLineAt(this.scratch.x + 1,
								this.scratch.y + 1,
								this.scratch.x + this.scratch.width - 1 - 1,
								this.scratch.y + 1, 0);

						this.scratch.y += 3;
						this.scratch.height -= 3 + arrowSpace;
						this.scratch.x += 3;
						this.scratch.width -= 3 + 3;

						// The inner box is filled with boxColor only when it is not white.
						if (this.boxColor != 0xffffff)
							MonopolyCanvas.fillAndOutlineRect(this.scratch, 0,
									this.boxColor);

						if (this.scrollable)
						{
							// Paint arrow.
							if (this.scrollOffset != 0)
								MonopolyCanvas
										.drawImage(
												this.arrows[0],
												this.bounds.x
														+ (this.bounds.width - this.arrows[0]
																.getWidth() >> 1),
												rect.y + rect.height);
						}
					}

					if ((flags & 0x80) != 0)
					{
						int arrowSpace;

						arrowSpace = this.scrollable ? this.arrows[1].getHeight()
								: 0;

						this.scratch.copyInset(rect, -3, 0);
						this.scratch.x = this.bounds.x + 2;
						this.scratch.width = this.bounds.width - 2 - 2;
						this.scratch.y -= arrowSpace;
						this.scratch.height += arrowSpace;

						MonopolyCanvas.fillRectColor(this.scratch, 0xffffff);

						MonopolyCanvas.drawLineAt(this.scratch.x + 1,
								this.scratch.y, this.scratch.x + 1,
								this.scratch.y + this.scratch.height - 1 - 1, 0);

						MonopolyCanvas
								.drawLineAt(
										this.scratch.x + this.scratch.width - 1
												- 1,
										this.scratch.y,
										this.scratch.x + this.scratch.width - 1
												- 1, this.scratch.y
												+ this.scratch.height - 1 - 1, 0);

						MonopolyCanvas.drawLineAt(
								this.scratch.x + 1,
								this.scratch.y + this.scratch.height - 1 - 1,
								this.scratch.x + this.scratch.width - 1 - 1,
								this.scratch.y + this.scratch.height - 1 - 1, 0);

						if (this.scrollable)
						{
							// Paint arrow.
							if (this.scrollOffset < this.maxScroll)
								MonopolyCanvas
										.drawImage(
												this.arrows[1],
												this.bounds.x
														+ (this.bounds.width - this.arrows[1]
																.getWidth() >> 1),
												rect.y - this.arrows[1].getHeight());
						}
					}

					if ((flags & 0x40) != 0)
					{
						// Pick the text style by the brightness of the box.
						int sum = (this.boxColor & 0xff)
								+ (this.boxColor >> 8 & 0xff)
								+ (this.boxColor >> 16 & 0xff);

						// Channel sum of boxColor against 300: 0x000000 sums to 0 and takes the
						// shadowed style, while 0xffffff sums to 765 and takes black text.
						if (sum < 128 + 128 + 44)
							MonopolyCanvas.drawTextShadowed(text, rect.x + 3,
									rect.y + 3 + (MonopolyCanvas
											.getTextHeight() >> 1));
						else
							MonopolyCanvas.drawTextBlack(text, rect.x + 3,
									rect.y + 3 + (MonopolyCanvas
											.getTextHeight() >> 1));
					}
					else if ((flags & 0x100) != 0)
					{
						PackedText separator;

						final int separatorStart, labelStart, labelLength;

						// Left part before the separator, right-aligned part after it.
						separatorStart = MenuView.indexOfText(text,
								(separator = MonopolyCanvas.loadTextWith(
										267, MenuView.strings)));
						// The text is split at string 267. The part before it is drawn 6 pixels
						// from scratch's left, and the part after it is right-aligned 6 pixels
						// from scratch's right.
						labelStart = separatorStart + separator.length;
						labelLength = text.length - labelStart;

						MonopolyCanvas.drawTextRegionBlack(text, 0,
								separatorStart, this.scratch.x + 3 + 3,
								this.scratch.y);

						MonopolyCanvas.drawTextRegionBlack(text, labelStart,
								labelLength, this.scratch.x
										+ this.scratch.width
										- MonopolyCanvas
												.measureTextWrapped(text,
														labelStart,
														labelLength)
										- 3 - 3, this.scratch.y);
					}
					else if ((flags & 0xa0) != 0)
					{
						// 0xa0 is 0x20 | 0x80, so middle and bottom panel rows get plain black
						// text at the row origin.
						MonopolyCanvas.drawTextBlack(text, rect.x, rect.y);
					}
					else if ((flags & 0x200) != 0)
						MonopolyCanvas
								.drawTextShadowed(
										text,
										rect.x
												+ (rect.width - MonopolyCanvas
														.measureTextPadded(text) >> 1),
										rect.y);
					else
					{
						MonopolyCanvas.drawTextShadowed(text, rect.x,
								rect.y);
					}

					// The cursor image is drawn twice, centered in the current clip: once 1 pixel
					// below the row top and once at its bottom.
					if (i > 0 && i == this.selected + 1)
					{
						MonopolyCanvas
								.drawImage(
										this.cursorImage,
										MonopolyCanvas.getClipRect().x
												+ (MonopolyCanvas
														.getClipRect().width - this.cursorImage
														.getWidth() >> 1),
										rect.y + 1);

						MonopolyCanvas
								.drawImage(
										this.cursorImage,
										MonopolyCanvas.getClipRect().x
												+ (MonopolyCanvas
														.getClipRect().width - this.cursorImage
														.getWidth() >> 1),
										rect.y + rect.height);
					}
				}

				// Paint description if required.
				if (this.scrollable && this.hasFooter && (flags & 0x40) != 0)
				{
					int scroll;

					// The description area starts one arrow height below the 0x40 row and is
					// descriptionHeight tall. The origin moves up by text height times
					// scrollOffset, so with height 10 and offset 2 the text shifts 20 pixels,
					// minus the arrow height.
					this.scratch.x = this.bounds.x;
					this.scratch.y = rect.y + rect.height
							+ this.arrows[0].getHeight();
					this.scratch.width = this.bounds.width;
					this.scratch.height = this.descriptionHeight;

					this.scratch.intersects(MonopolyCanvas.getClipRect());

					MonopolyCanvas.pushClip();

					MonopolyCanvas.intersectClip(this.scratch);

					scroll = (MonopolyCanvas.getTextHeight() + 0)
							* this.scrollOffset;

					MonopolyCanvas.setOrigin(originX, originY
							- (scroll - this.arrows[0].getHeight()));
				}

				// On the last step there is no next row to load.
				if (i != this.lastIndex)
				{
					rect = this.rowBounds[i];
					text = this.rowText[i];
					flags = this.rowFlags[i];
				}
			}
		}

		if (this.scrollable)
		{
			MonopolyCanvas.popClip();
		}

		MonopolyCanvas.popClip();

		// Resets the origin so later drawing is not shifted by the scroll or by paintAt.
		MonopolyCanvas.setOrigin(0, 0);
	}

	/**
	 * Origin chosen so the dialog's top-left corner lands on (x, y): with bounds.x 20 and x 5 the
	 * horizontal origin is -15.
	 */
	public final void paintAt(int x, int y)
	{
		MonopolyCanvas.setOrigin(-this.bounds.x + x, -this.bounds.y + y);

		paint();

		MonopolyCanvas.setOrigin(0, 0);
	}

	public final void handleInput(int keyId, int action)
	{
		int startIndex = this.selected;
		int iterations = 0;

		// Input is ignored while the opening animation runs.
		if (this.animTimer > 0)
			return;

		// Digit entry into a numeric row.
		if (this.selected >= 0 && this.selected < this.lastIndex
				&& (this.rowFlags[this.selected] & 0x200) != 0 && keyId >= 1
				&& keyId <= 10)
		{
			// keyId 1 to 10 enters digit keyId-1, and the value is capped at 100000. With 123 and
			// keyId 5 the value becomes 1234; formatRowValue then sets the row's final text.
			this.rowValues[this.selected] *= 10;
			this.rowValues[this.selected] += keyId - 1;

			if (this.rowValues[this.selected] > 100000)
				this.rowValues[this.selected] = 100000;

			this.rowText[this.selected] = MonopolyCanvas.concatInt(
					MonopolyCanvas.loadText(407), this.rowValues[this.selected]);
			this.rowText[this.selected] = MonopolyCanvas.concatText(
					this.rowText[this.selected], MonopolyCanvas.loadTextWith(
							416, MenuView.strings));

			this.formatRowValue(this.selected);

			return;
		}

		switch (action)
		{
		case 2: // up
			// On a numeric row, keyId 3 is used as a digit key, so it does not move up.
			if (this.selected >= 0 && this.selected < this.lastIndex
					&& keyId == 3
					&& (this.rowFlags[this.selected] & 0x200) != 0)
				break;

			// Steps backward, wrapping from below 0 to lastIndex-1. It stops on a row flagged 0x1,
			// back at the start, or after lastIndex steps; if it lands on a row that cannot be
			// selected, the selection is restored.
			do
			{
				this.selected--;

				if (this.selected < 0)
					this.selected = this.lastIndex - 1;

				iterations++;
			} while (this.selected != startIndex
					&& (this.rowFlags[this.selected] & 0x1) == 0
					&& iterations < this.lastIndex);

			if ((this.rowFlags[this.selected] & 0x1) == 0)
				this.selected = startIndex;

			// Scrolls when the selection moves above the first row in view.
			if (this.selected == -1 || this.selected < this.scrollOffset)
			{
				scrollUp();
				break;
			}

			break;

		case 3: // down
			// On a numeric row, keyId 9 is a digit and does not move down.
			if (this.selected >= 0 && this.selected < this.lastIndex
					&& (keyId == 9)
					&& (this.rowFlags[this.selected] & 0x200) != 0)
				break;

			do
			{
				this.selected++;

				if (this.selected >= this.lastIndex)
					this.selected = 0;

				iterations++;
			} while (this.selected != startIndex
					&& (this.rowFlags[this.selected] & 0x1) == 0
					&& iterations < this.lastIndex);

			if ((this.rowFlags[this.selected] & 0x1) == 0)
				this.selected = startIndex;

			// Scrolling only happens when scrollable; scrollDown returns otherwise.
			if (this.selected == -1
					|| this.selected >= this.visibleCount - 1)
			{
				scrollDown();
				break;
			}

			break;

		case 1:
		case 14: // select
			// On a numeric row, keyId 6 is a digit and does not confirm.
			if (keyId == 6 && this.selected >= 0
					&& (this.rowFlags[this.selected] & 0x200) != 0)
				break;

			// reset() stores the chosen value in savedValue, so getSelectedValue() still
			// returns it after the rows are cleared.
			reset();
			this.screen.dispatchAction(getSelectedValue());
			break;

		case 13: // back
			// Back on a numeric row with a nonzero value removes its last digit, 1234 becoming
			// 123, before it is treated as leaving the menu.
			if (this.selected >= 0 && this.selected < this.lastIndex
					&& (this.rowFlags[this.selected] & 0x200) != 0)
			{
				if (this.rowValues[this.selected] > 0)
				{
					this.rowValues[this.selected] /= 10;
					this.formatRowValue(this.selected);

					break;
				}
			}

			// Leaving clears the rows and reports -2. Only when the screen has no back key and its
			// mode is 0 is a stop requested instead.
			if (this.screen.showsBackKey())
			{
				reset();
				this.savedValue = -2;
				this.screen.dispatchAction(-2);
			}
			else if (this.screen.mode == 0)
			{
				MonopolyCanvas.requestStop();
			}

			break;
		}
	}

	public final void reset()
	{
		// The selected value is saved before clearing; selected itself is left as is.
		this.savedValue = getSelectedValue();

		if (this.title != null)
			this.title = null;

		for (int i = 0; i < MenuView.ROW_COUNT; i++)
		{
			if (this.rowText[i] != null)
				this.rowText[i] = null;

			this.rowValues[i] = this.rowFlags[i] = 0;
		}

		this.lastIndex = -1;
		this.laidOut = false;
	}

	public final void addItemById(int id, int value, int flags)
	{
		insertItem(MonopolyCanvas.loadText(id), value, flags);
	}

	public final void addPlainItemById(int id)
	{
		insertItem(MonopolyCanvas.loadText(id), -1, 0);
	}

	public final void addItem(PackedText text)
	{
		insertItem(text, -1, 0);
	}
	
	public final void insertItem(PackedText text, int value, int flags)
	{
		// Once laid out, the next insert starts a new menu.
		if (this.laidOut)
		{
			reset();
			this.laidOut = false;
		}

		// Once the arrays are full, further entries are dropped silently.
		if (this.lastIndex == MenuView.ROW_COUNT - 1)
			return;

		// A numeric row's given text is replaced here and again by formatRowValue; for the title,
		// this replacement text stays.
		if ((flags & 0x200) != 0)
		{
			text = new PackedText("ABCDEFGHIJKLMNOP");
		}

		// The first entry is the title.
		if (this.lastIndex == -1)
		{
			this.title = text;
			this.titleFlags = flags;

			this.lastIndex++;

			return;
		}

		this.rowText[this.lastIndex] = text;
		this.rowValues[this.lastIndex] = value;
		this.rowFlags[this.lastIndex] = flags;

		if ((flags & 0x200) != 0)
		{
			formatRowValue(this.lastIndex);
		}

		// Wrap text that is too wide onto continuation rows.
		if ((flags & ((0x40 | 0x80) | 0x100)) == 0
				&& MonopolyCanvas.measureText(text) + 4
						+ ((flags & 0x20) != 0 ? (0 + 3) + (0 + 3) : 0) > this.maxWidth)
		{
			int fitIndex;

			// Rows without 0x40, 0x80 or 0x100 that are wider than maxWidth, counting 4 pixels of
			// margin plus 6 for 0x20, are split at findFitIndex. The rest is inserted again with
			// 0x8 added, so one entry can fill several rows, each carrying the same value and
			// flags.
			text.trim();

			final int availableWidth = this.maxWidth
					- ((flags & 0x20) != 0 ? (0 + 3) + (0 + 3)
							: 0);

			fitIndex = findFitIndex(text, availableWidth);

			this.rowText[this.lastIndex] = text.substring(0, fitIndex);
			this.rowText[this.lastIndex].trim();

			// Only the first piece gets 0x4, because every later piece already carries 0x8.
			if ((this.rowFlags[this.lastIndex] & 0x8) == 0)
				this.rowFlags[this.lastIndex] |= 0x4;

			this.lastIndex++;

			text = text
					.substring(fitIndex, text.length);
			text.trim();

			insertItem(text, value, flags | 0x8);
			return;
		}

		this.lastIndex++;
	}

	public final void layout()
	{
		int footerRows = 0;

		// With no body rows there is nothing to size.
		if (this.lastIndex < 1)
		{
			this.laidOut = false;
			return;
		}

		this.hasFooter = false;
		this.descriptionHeight = 0;

		Rect rect = this.titleArea;
		PackedText text = this.title;
		int flags = this.titleFlags;

		for (int i = 0; i <= this.lastIndex; i++)
		{
			// Base sizes: the 260 to 265 entries are 50x12 and 266 is 64x29. 268 is 0x0, 269 and
			// 270 take sprite sequence 47 or 48's bounds, and anything else takes its text width
			// and line height.
			if (!(MenuView.textEquals(text, MonopolyCanvas.loadTextWith(260,
					MenuView.strings)))
					&& !(MenuView.textEquals(text, MonopolyCanvas
							.loadTextWith(261, MenuView.strings)))
					&& !(MenuView.textEquals(text, MonopolyCanvas
							.loadTextWith(262, MenuView.strings)))
					&& !(MenuView.textEquals(text, MonopolyCanvas
							.loadTextWith(263, MenuView.strings)))
					&& !(MenuView.textEquals(text, MonopolyCanvas
							.loadTextWith(264, MenuView.strings)))
					&& !(MenuView.textEquals(text, MonopolyCanvas
							.loadTextWith(265, MenuView.strings))))
			{
				if (MenuView.textEquals(text, MonopolyCanvas.loadTextWith(266,
						MenuView.strings)))
				{
					rect.set(0, 0, 64, 29);
				}
				else if (MenuView.textEquals(text, MonopolyCanvas.loadTextWith(
						268, MenuView.strings)))
				{
					rect.set(0, 0, 0, 0);
				}
				else if (MenuView.textEquals(text, MonopolyCanvas.loadTextWith(
						269, MenuView.strings)))
				{
					this.screen.layout.startSequence(47, 0);
					rect.set(0, 0, this.screen.layout.getBoundsWidth(), this.screen.layout.getBoundsHeight());
				}
				else if (MenuView.textEquals(text, MonopolyCanvas.loadTextWith(
						270, MenuView.strings)))
				{
					this.screen.layout.startSequence(48, 0);
					rect.set(0, 0, this.screen.layout.getBoundsWidth(), this.screen.layout.getBoundsHeight());
				}
				else
				{
					rect.set(0, 0, MonopolyCanvas.measureText(text),
							MonopolyCanvas.getTextHeight());
				}
			}
			else
				rect.set(0, 0, 50, 12);

			// Padding by flags. For a 40x10 text flagged 0x40, the width becomes 40+6+6 = 52 and
			// the height 10+3+10 = 23; 0x2 then zeroes the whole size.
			if ((flags & 0xe0) != 0)
			{
				rect.width += (0 + 3) + (0 + 3);

				if ((flags & 0x40) != 0)
					rect.width += (0 + 3) + (0 + 3);
			}

			if ((flags & 0xc0) != 0)
				rect.height += 0 + 3;

			if ((flags & 0x40) != 0)
				rect.height += MonopolyCanvas.getTextHeight();

			if ((flags & 0x20) != 0)
			{
				footerRows++;
				this.hasFooter = true;
			}

			if ((flags & 0x100) != 0)
				rect.width += (0 + 3) + (0 + 3);

			if ((flags & 0x10) != 0)
				rect.height += 2 + 0;

			if ((flags & 0x2) != 0)
				rect.set(0, 0, 0, 0);

			if (i != this.lastIndex)
			{
				rect = this.rowBounds[i];
				text = this.rowText[i];
				flags = this.rowFlags[i];
			}
		}

		// Width is the widest of title and rows plus 4. Height adds 4, the title height, 4 more
		// and every row height.
		int menuWidth = this.titleArea.width;

		for (int index = 0; index < this.lastIndex; index++)
		{
			if (this.rowBounds[index].width > menuWidth)
				menuWidth = this.rowBounds[index].width;
		}

		menuWidth += 4;

		int menuHeight = 4 + this.titleArea.height;
		menuHeight += 4;

		for (int index = 0; index < this.lastIndex; index++)
		{
			menuHeight += this.rowBounds[index].height;

			menuHeight += 0 + 0;

			if (this.rowBounds[index].height == 0)
				menuHeight += 0;
		}

		menuHeight += 0;

		// A hidden title already has zero height, so its 4-pixel gap is removed too.
		if ((this.titleFlags & 0x2) != 0)
		{
			menuHeight -= 4;
		}

		if (menuWidth < this.minWidth)
			menuWidth = this.minWidth;

		if (menuHeight < this.minHeight)
			menuHeight = this.minHeight;

		this.scrollOffset = 0;

		// Whether to scroll is decided on the unclamped height, with 8 pixels kept free.
		if (menuHeight <= this.maxHeight - 8)
		{
			this.visibleCount = this.lastIndex;
			this.scrollable = false;
		}
		else
			this.scrollable = true;

		menuWidth = (menuWidth > this.maxWidth) ? this.maxWidth
				: menuWidth;

		menuHeight = (menuHeight > this.maxHeight - 8) ? this.maxHeight
				- 8 : menuHeight;

		// Centered on the screen using the clamped size.
		this.bounds.set(this.screen.screenWidth - menuWidth >> 1,
				this.screen.screenHeight - menuHeight >> 1, menuWidth, menuHeight);

		// A menu this tall is moved up so that its lower border, 3 pixels of outline drawn outside
		// bounds in paint(), ends 8 pixels above the screen bottom, clear of the soft-key bar.
		if (this.bounds.y - 3 < 8)
			this.bounds.y -= 8 - this.bounds.y + 3;

		{
			// Rows start 2 pixels from the top, then the title, then a 4-pixel gap. A hidden title
			// moves to -1000 and rows start at 2.
			int rowsTop = 2 + this.titleArea.height + 4;

			if ((this.titleFlags & 0x2) != 0)
			{
				this.titleArea.y = this.titleArea.x = -1000;
				rowsTop = 2;
			}
			else
			{
				this.titleArea.x = this.bounds.x
						+ (menuWidth - this.titleArea.width >> 1);
				this.titleArea.y = this.bounds.y + 2;
			}

			int rowOffset = 0;

			for (int i = 0; i < this.lastIndex; i++)
			{
				// Spacer rows keep their zero rectangle at 0,0 and take no vertical space.
				if (MenuView.textEquals(this.rowText[i], MonopolyCanvas.loadTextWith(268,
						MenuView.strings)))
					continue;

				rowOffset += 0;

				{
					// The frame and split padding added above is removed again before centering,
					// so only the dialog width reflects it.
					if ((this.rowFlags[i] & 0xe0) != 0)
						this.rowBounds[i].width -= 3 + 3;

					if ((this.rowFlags[i] & 0x100) != 0)
						this.rowBounds[i].width -= 3 + 3;

					this.rowBounds[i].x = (this.bounds.x + (menuWidth - this.rowBounds[i].width >> 1));
					this.rowBounds[i].y = this.bounds.y + rowsTop + rowOffset;

					if ((this.rowFlags[i] & 0x20) != 0)
					{
						// Footer rows add up here to form the raw description height.
						this.descriptionHeight += this.rowBounds[i].height
								+ 0;
					}

					rowOffset += this.rowBounds[i].height;
				}
			}

			this.descriptionHeight -= 0;
			{
				if (this.descriptionHeight <= 0)
				{
					// Walks up from the last row, adding heights, plus 4 after row 0 for the title
					// gap, until bounds.height is reached. With height 100 and four rows of 30,
					// row 0 brings the total to 4+30*4 = 124, so maxScroll = 0+2 = 2. If the
					// height is never reached, it stays 0.
					int usedHeight = 4;

					this.maxScroll = 0;

					// Find how far the list must scroll to show its last row.
					for (int i = this.lastIndex - 1; i >= -1; i--)
					{
						int nextHeight = usedHeight + (i >= 0 ? this.rowBounds[i]
								: this.titleArea).height;

						if (nextHeight >= this.bounds.height)
						{
							this.maxScroll = i + 1 + 1;
							break;
						}

						usedHeight = nextHeight + (i == 0 ? 4 : 0);
					}
				}
				else
				{
					// Space left for the description is the dialog height minus the other rows and
					// both arrows. It is rounded down to whole lines: 47 pixels at text height 10
					// gives 4 lines and 40 pixels, and with 6 footer rows maxScroll is 2.
					// bounds.height loses the 7 pixels left over.
					this.descriptionHeight = menuHeight - (rowsTop + rowOffset
							- this.descriptionHeight)
							- this.arrows[0].getHeight()
							- this.arrows[1].getHeight();

					this.bounds.height -= this.descriptionHeight;

					this.descriptionHeight = this.descriptionHeight
							/ (0 + MonopolyCanvas.getTextHeight());
					this.maxScroll = footerRows
							- this.descriptionHeight;

					this.descriptionHeight *= 0
							+ MonopolyCanvas.getTextHeight();
					this.descriptionHeight -= 0;
					this.bounds.height += this.descriptionHeight;
				}
			}
		}

		boolean hasSelectableRow = false;

		for (int index = 0; index < this.lastIndex; index++)
			if ((this.rowFlags[index] & 0x1) != 0)
				hasSelectableRow = true;

		// Menus with a selectable row slide in; the others shrink their clip inset and lose their
		// selection.
		if (hasSelectableRow)
		{
			this.animMode = 1;
			this.animTimer = ANIM_DURATION;
		}
		else
		{
			this.animMode = 0;
			this.animTimer = ANIM_DURATION;
			this.selected = -1;
		}

		// insertItem() clears the menu on the next add after this.
		this.laidOut = true;
	}

	private static int indexOfText(PackedText text, PackedText substring)
	{
		if (text == null || substring == null)
			return -1;

		return text.indexOf(substring, 0);
	}

	private static boolean textEquals(PackedText a, PackedText b)
	{
		// Equal when both are the same object or compareTo returns 0; null matches only null.
		if (a == b)
			return true;

		if (a == null || b == null)
			return false;

		if (a.compareTo(b) == 0)
			return true;

		return false;
	}

	public final void setBgColor(int ignored, int color)
	{
		// The first argument is not used.
		this.bgColor = color;
	}

	public final void setHighlight(int accentColor, int highlightColor)
	{
		this.highlightColor = highlightColor;
		this.accentColor = accentColor;
	}

	public final void setSizeLimits(int minWidth, int minHeight, int maxWidth,
			int maxHeight)
	{
		this.minWidth = minWidth;
		this.minHeight = minHeight;

		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
	}

	public final void updateLimits()
	{
		// Limits derived from the screen: a 176x208 screen gives minimum width 88, maximum width
		// 120 and maximum height 202. Values from setSizeLimits are replaced on the next call.
		this.minHeight = 0;
		this.minWidth = 0;

		this.minWidth = this.screen.screenWidth >> 1;
		this.maxWidth = Math.min(this.screen.screenWidth, 120);
		this.maxHeight = this.screen.screenHeight - 6;
	}

	public final void select(int index)
	{
		int i;
		int itemIndex;

		itemIndex = 0;

		// Maps a logical item number to a row index, counting only rows without 0x8. For rows A,
		// A's continuation and B, select(1) picks row 2; an unmatched number is kept as the raw
		// index.
		this.selected = index;

		// Continuation rows of wrapped text are not counted.
		for (i = 0; i < this.lastIndex; i++)
		{
			if (itemIndex == index && (this.rowFlags[i] & 0x8) == 0)
			{
				this.selected = i;
				return;
			}

			if ((this.rowFlags[i] & 0x8) == 0)
				itemIndex++;
		}
	}

	public final int getSelectedValue()
	{
		// Once the rows have been cleared, the value saved by reset or back is returned.
		if (this.lastIndex == -1)
			return this.savedValue;

		if (this.selected >= 0 && this.selected < this.lastIndex)
			return this.rowValues[this.selected];

		return -1;
	}

	public final PackedText getSelectedText()
	{
		if (this.lastIndex == -1)
			return null;

		// Returns null when empty or when no row is selected.
		if (this.selected >= 0 && this.selected < this.lastIndex)
			return this.rowText[this.selected];

		return null;
	}

	public final int getWidth()
	{
		// Meaningful only after layout has set bounds.
		return this.bounds.width;
	}

	public final int getHeight()
	{
		return this.bounds.height;
	}

	private int findFitIndex(PackedText text, int maxTextWidth)
	{
		int end;
		// Scans growing prefixes until one, plus 4 pixels, exceeds the width. It then returns the
		// last separator position seen, or end-1 if there is none. For "AB CD" the break at 2
		// makes substring(0, 2) "AB", and the rest " CD" is trimmed by the caller.
		int lastBreak = -1;

		for (end = 0; end < text.length; end++)
		{
			if (MonopolyCanvas.measureTextWrapped(text, 0, end)
					+ 2 + 2
					> maxTextWidth)
			{
				if (lastBreak != -1)
					return lastBreak;

				return end - 1;
			}

			// Remember the last word break.
			if (text.indexOf(separator, end) == end)
				lastBreak = end;
		}

		if (lastBreak != -1)
			return lastBreak;

		return end - 1;
	}

	private void scrollDown()
	{
		if (!(this.scrollable))
			return;

		// Stops at maxScroll; there is no effect unless scrollable.
		if (this.scrollOffset < this.maxScroll)
			this.scrollOffset++;
	}

	private void scrollUp()
	{
		if (!(this.scrollable))
			return;

		// Clamped at 0; there is no effect unless scrollable.
		this.scrollOffset--;

		if (this.scrollOffset < 0)
			this.scrollOffset = 0;
	}
}
