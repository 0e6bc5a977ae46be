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
package unnamed;
import javax.microedition.lcdui.Image;

public final class GameState2 {

    /**
     * Of these 40 rectangles, only the first is read in this class. update writes its width and
     * height together from the ease animation, and render uses them as the inset of body inside
     * background.
     */
    public Rect[] slots = new Rect[40];
    public Rect background = new Rect();
    /**
     * Scratch rectangle that render keeps reshaping to fill the strips around the board and the
     * inset area, so its value between calls means nothing.
     */
    public Rect body = new Rect();
    public Image backBuffer;
    public int animTimer = 0;
    public int animInterval = 0;

    private short[] buffer = new short[200];


    private MonopolyCanvas gfx;
    private GameState gameState;

    /**
     * Current screen id; both update and render branch on it, and changeState is the call that
     * moves it on.
     */
    public int mode;
    public boolean busy;
    private boolean dialogOpen;
    /**
     * Milliseconds since the previous update call, rebuilt at the start of every update; in mode
     * 39 with isLocked set, it is tripled for the rest of that frame.
     */
    private int elapsed;
    /**
     * Despite its name, this holds the absolute time passed to the previous update, which is
     * needed to work out the next delta.
     */
    private int gameSpeed;
    /**
     * Phase counter of the mode 1 sequence, stepped 0, 1, 2 by update; render picks the fill
     * colour and whether the icon slides in from its value.
     */
    private int fallDelay;
    public boolean actionDone;
    public boolean awaitingChoice;
    public MenuView drawList;

    public MenuView bottomMenu;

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
    public int animTime;

    /**
     * Shared animation data. [0] and [1] are the start and end spaces of a piece move, [2] marks
     * that passing the start was already handled, and two 8-entry blocks at 0 and 8 describe the
     * two sprites of mode 39 subState 1: face, start, middle and rest positions, and hop height.
     */
    public int[] cellValues = new int[16];

    private int highlightRow;
    private int anchorWidth;
    /**
     * anchorWidth eases to animOffset over animSteps ms, and animTotal holds the ms still left;
     * update writes the result into slots[0].
     */
    private int animOffset;
    private int animSteps;
    private int animTotal;
    /**
     * Key-repeat countdown for the lane counted by contentTop; hoverIndex2 plays the same role for
     * lane2Count.
     */
    public int lane1Timer;
    public int hoverIndex2;
    public int contentTop;
    public int lane2Count;
    public int[] choices = new int[2];
    public int lastChoice;
    public int activeSide;
    public int boardPos;
    public int activeId;




    public int menuIndex;
    /**
     * Only row 0 is read here: the sum of its entries 1 and 3 gives the text id shown in mode 4.
     */
    public int[][] menuTable = new int[16][5];

    public int count;

    private AnimatedSprite fontLarge;
    private Image bannerImage;
    private Image icon;
    public AnimatedSprite fieldSprite;
    public AnimatedSprite layout;
    public PackedText label;
    public PackedText headerText;
    public PackedText hintLabel;
    /**
     * Left edge of the scrolling hint text; driftTick keeps the leftover milliseconds so the text
     * moves one pixel per 50 ms whatever the frame rate.
     */
    public int driftX;
    public int driftTick;
    public int cellHeight;
    public int centerX;
    public int screenWidth;
    public int screenHeight;
    public int centerY;
    private int argA;
    private int argB;
    private int argC;
    private int fieldTop;
    private boolean isLocked;

    /**
     * Step counter for the loading modes 50 and 40; render also passes it to the loading bar.
     */
    private int hoverIndex;

    public int flashTimer;

    public int extraOption;

    /**
     * Advances everything by the time since the previous call. Loading modes 50, 40 and 41 return
     * early, so key repeat, menus and animations stay frozen until loading finishes; most mode
     * cases make at most one state change per call and return right after it.
     */
    public final void update(int delta0) {

        // delta0 is absolute time, so previous 1000 and current 1033 give a delta of 33.
        this.elapsed = delta0 - this.gameSpeed;
        this.gameSpeed = delta0;

        // loadImageStep is retried with an increasing step until it returns true. There is no
        // return after changeState(40), so if the mode really becomes 40, the next block runs in
        // this same call.
        if (this.mode == 50) {
            if (!this.gfx.loadImageStep(this.hoverIndex)) {
                this.hoverIndex++;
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
                this.loadStage(this.hoverIndex);
                this.hoverIndex++;
                if (this.hoverIndex >= 6) {
                    this.changeState(0);
                }
            }
            return;
        }

        if (this.mode == 41) {
            // Waits one interval, loads the effects, then returns to the mode saved in
            // highlightRow.
            this.animTimer += this.elapsed;
            if (this.animTimer >= this.animInterval) {
                this.animTimer = 0;
                this.loadEffects();

                this.changeState(this.highlightRow);
            }
            return;
        }

        // Key repeat for held keys
        if (this.contentTop > 0) {
            // Fires a repeat every 50 ms while the key is held; with 33 ms frames the countdown
            // goes 50, 17, -16, so a repeat comes about every second frame.
            this.lane1Timer -= this.elapsed;
            if (this.lane1Timer <= 0) {
                this.lane1Timer = 50;
                this.handleKey(0, 19);
            }
        }

        if (this.lane2Count > 0) {
            this.hoverIndex2 -= this.elapsed;
            if (this.hoverIndex2 <= 0) {
                this.hoverIndex2 = 50;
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
        // the screen is busy.
        this.bottomMenu.tick(this.elapsed);
        if (!this.dialogOpen && !this.busy) {
            this.drawList.tick(this.elapsed);
            if (this.animator != null) {
                this.animator.update(this.elapsed);
            }

            // Scroll the hint text to the left, wrapping around
            if (this.hintLabel != null) {
                this.driftTick += this.elapsed;
                // Moves one pixel per whole 50 ms: driftTick 30 plus a delta of 40 makes 70, so
                // driftX drops by 1 and 20 carries over.
                this.driftX -= this.driftTick / 50;
                this.driftTick %= 50;

                // Once the text's right end passes the left edge, shifting by one text width lets
                // the scroll repeat without a jump.
                if (this.driftX + MonopolyCanvas.measureText(this.hintLabel) < 0) {
                    this.driftX += MonopolyCanvas.measureText(this.hintLabel);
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
                    int lerp = this.easedPosition(this.anchorWidth, this.animOffset, this.animSteps - this.animTotal, this.animSteps, 0);
                    Rect r1 = this.slots[0];
                    this.slots[0].height = lerp;
                    r1.width = lerp;
                }
            }

            this.updateDisplayedValues();
            // Takes the absolute time, not delta, so the sprite's frame follows the clock.
            this.fieldSprite.setTime(delta0);
            this.updateEffects();

            switch (this.mode) {
                case 1:
                case 38:
                    // Mode 1 runs up to three timed phases: each time the timer runs out,
                    // fallDelay steps up and the mode is re-entered. After phase 2, render moves
                    // on to mode 2 once the timer is used up.
                    if (this.mode == 1) {
                        this.timer -= this.elapsed;
                        if (this.timer < 0) {
                            this.timer = 0;
                            if (this.fallDelay < 2) {
                                this.fallDelay++;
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
                    // The countdown only runs while menu entry 2 is chosen, and changeState2(3)
                    // fires once it drops below zero.
                    if (this.menuIndex == 2) {
                        this.timer -= this.elapsed;
                        if (this.timer < 0) {
                            this.changeState2(3);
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
                    // A lastChoice of 4 becomes 5 one frame later. At 5, if the active side's
                    // choice differs from fieldTop, a confirmation menu is built and actionDone
                    // keeps it from being built again; if they match, action 0 is dispatched
                    // directly.
                    if (this.lastChoice == 5 && !this.actionDone) {
                        if (this.choices[this.activeSide] != this.fieldTop) {
                            this.buildConfirmMenu(this.fieldTop);
                            this.actionDone = true;
                            return;
                        }

                        this.dispatchAction(0);
                        return;
                    }

                    if (this.lastChoice == 4 && !this.actionDone) {
                        this.lastChoice = 5;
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
                    this.runStateMachine();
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
                    if (this.isLocked) {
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
                        // highlightRow holds the mode to return to once the timed sequence ends.
                        this.changeState(this.highlightRow);
                    }
                    break;
                case 42:
                    // When the countdown reaches zero, flashTimer is also cleared.
                    if (this.timer > 0) {
                        this.timer -= this.elapsed;
                        if (this.timer <= 0) {
                            this.timer = 0;
                            this.flashTimer = 0;
                            return;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws the current mode, then overlays shared by several modes: card and piece animations,
     * the move sound, header text and menus. Besides drawing, it may call changeState(2), start a
     * piece move and set cellValues[2].
     */
    public final void render() {
        if (this.mode == 50) {
            this.gfx.drawLoadingBar(this.hoverIndex);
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
            if (this.fallDelay == 0) {
                MonopolyCanvas.fillRectColor(null, 0);
            } else if (this.fallDelay == 1) {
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
            if (this.fallDelay == 2) {
                MonopolyCanvas.fillRectColor(null, 4228177);
                int iconX = -screenWidth;
                int iconY = -screenHeight;
                if (this.timer <= 750) {
                    iconX = this.easedPosition(-screenWidth, 0, 750 - this.timer, 750, 0);
                    iconY = this.easedPosition(this.centerY, 10, 750 - this.timer, 750, 4);
                }

                MonopolyCanvas.drawImage(this.icon, iconX + (screenWidth - this.icon.getWidth() >> 1), iconY);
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
            this.paintMenu2();
        } else if (this.mode == 3) {
            clearMenu();
            MonopolyCanvas.drawTextShadowed(MonopolyCanvas.loadText(33), screenWidth - MonopolyCanvas.measureTextPadded(MonopolyCanvas.loadText(33)) >> 1, 0);
            this.paintCellList();
        } else if (this.mode == 42) {
            this.paintMenu();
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

                MonopolyCanvas.drawImage(this.icon, screenWidth - this.icon.getWidth() >> 1, 10);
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
                    if ((bounce = this.easedPosition(0, this.layout.getClipX(), this.timer, 500, 0)) > this.layout.getClipX() >> 1) {
                        bounce = this.layout.getClipX() - bounce;
                    }

                    this.layout.setSequence(7);
                    // Places the left arrow before the text by one clip width, the bounce and half
                    // a width; the right arrow mirrors it after the text.
                    this.layout.draw((screenWidth - MonopolyCanvas.measureTextPadded(selected) >> 1) - this.layout.getClipX() - bounce - (this.layout.getClipX() >> 1),
                            screenHeight - 8 - MonopolyCanvas.getTextHeightPadded() - 5 + (MonopolyCanvas.getTextHeightPadded() - this.layout.getClipY() >> 1));
                    this.layout.setSequence(8);
                    this.layout.draw((screenWidth + MonopolyCanvas.measureTextPadded(selected) >> 1) + bounce + (this.layout.getClipX() >> 1),
                            screenHeight - 8 - MonopolyCanvas.getTextHeightPadded() - 5 + (MonopolyCanvas.getTextHeightPadded() - this.layout.getClipY() >> 1));
                }
            } else {
                // Board view: outlines the square at argA,argB of size argC, then fills the strips
                // above, below, left and right of it with the background colour.
                MonopolyCanvas.drawRectOutline(new Rect(argA, argB, argC, argC), 0);
                this.body.set(0, 0, screenWidth, argB);
                MonopolyCanvas.fillRectColor(this.body, 4228177);
                this.body.y = argB + argC;
                this.body.height = argB - this.cellHeight + 1;
                MonopolyCanvas.fillRectColor(this.body, 4228177);
                this.body.set(0, argB, argA, screenHeight - this.cellHeight - 8);
                MonopolyCanvas.fillRectColor(this.body, 4228177);
                this.body.x = argA + argC;
                MonopolyCanvas.fillRectColor(this.body, 4228177);
                this.drawGradientFrame(this.background, this.centerX, 0, 8421504);
                // Insets body inside background by slots[0] plus one pixel and clips to it, so the
                // board cannot draw outside the inset area.
                this.body.copyInset(this.background, this.slots[0].width + 1, this.slots[0].height + 1);
                MonopolyCanvas.fillRectColor(this.body, 14348512);
                MonopolyCanvas.pushClip();
                MonopolyCanvas.intersectClip(this.body);
                // Skips drawing the board when the action list is shown and at least as large as
                // the inset area in both directions.
                if (!this.actionDone || this.drawList.getWidth2() < this.body.width || this.drawList.getHeight2() < this.body.height) {
                    int space = GameState.current().spaceIndex;
                    int progress = -1;
                    // While a piece moves, the timer counts down through one step per space. With
                    // stepTime 200, startTime 300, start space 5 and end space 8, endTime is 900;
                    // at timer 650 one step has passed, so space is 8 - 1 - 1 = 6 and progress is
                    // (200 - 150) * 100 / 200 = 25.
                    if (this.mode == 39 && this.subState == 3) {
                        int stepTime = this.animator.getSpriteFrame(GameState.getCurrentPlayer(), 2);
                        int endTime = this.animator.getSpriteFrame(GameState.getCurrentPlayer(), 3) + stepTime * (this.cellValues[1] - this.cellValues[0]);
                        int startTime = this.animator.getSpriteFrame(GameState.getCurrentPlayer(), 3);
                        if (this.timer > startTime && this.timer < endTime) {
                            space = this.cellValues[1] - (this.timer - startTime) / stepTime;
                            --space;
                            progress = (stepTime - (this.timer - startTime) % stepTime) * 100 / stepTime;
                        } else {
                            space = this.timer > startTime ? this.cellValues[0] : this.cellValues[1];
                            progress = 0;
                        }

                        if (space == this.cellValues[1]) {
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

                        for (int x = 0; x < this.background.width + this.layout.getClipX(); x += this.layout.getClipX()) {
                            this.layout.draw(x + this.background.x, this.background.y + this.slots[0].height - 1);
                        }

                        this.drawBoard();
                    }
                }

                MonopolyCanvas.popClip();
                // The scrolling text is only drawn once the inset is at least 2 pixels and the
                // action list does not cover the whole frame.
                if (this.slots[0].width >= 2 && (!this.actionDone || this.drawList.getWidth2() < this.background.width || this.drawList.getHeight2() < this.background.height)) {
                    this.drawScrollingText();
                }

                if (this.mode == 39 && this.subState == 0) {
                    this.drawMenuColumns(this.timer, GameState.getNextPlayer(), GameState.getCurrentPlayer());
                } else {
                    this.drawMenuColumns(-1, this.mode == 24 ? this.activeId : GameState.getCurrentPlayer(), -1);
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
                this.layout.draw(screenWidth - MonopolyCanvas.measureText(MonopolyCanvas.loadText(this.menuTable[0][1] + this.menuTable[0][3])) - this.layout.getClipX() * 3 >> 1, screenHeight - 8 - (MonopolyCanvas.getTextHeight() * 3 >> 1) + (MonopolyCanvas.getTextHeight() - this.layout.getClipY() >> 1));
                this.layout.setSequence(8);
                this.layout.draw(screenWidth + MonopolyCanvas.measureText(MonopolyCanvas.loadText(this.menuTable[0][1] + this.menuTable[0][3])) + this.layout.getClipX() >> 1, screenHeight - 8 - (MonopolyCanvas.getTextHeight() * 3 >> 1) + (MonopolyCanvas.getTextHeight() - this.layout.getClipY() >> 1));
            } else if (this.mode == 5) {
                MonopolyCanvas.drawTextShadowed(MonopolyCanvas.loadText(37), screenWidth - MonopolyCanvas.measureTextPadded(MonopolyCanvas.loadText(37)) >> 1, 0);
            } else {
                MonopolyCanvas.drawTextShadowed(MonopolyCanvas.loadText(35), screenWidth - MonopolyCanvas.measureTextPadded(MonopolyCanvas.loadText(35)) >> 1, 0);
            }
        }

        MonopolyCanvas.needsBarRedraw = true;
        if (this.mode == 42 && this.extraOption == 1) {
            MonopolyCanvas.fillRectAt(0, 152, 128, 10, 21896);
        }

        this.paintCard2();
        // Timeline of the two sprites while the timer counts down: from 3500 to 2500 they slide
        // from the start to the middle point, from 2500 to 2000 they hop, from 2000 to 1650 they
        // ease to the rest point, from 1650 to 500 they stay still, and crossing 500 starts moving
        // the current player's piece.
        if (this.mode == 39 && this.subState == 1) {
            if (this.timer <= 500 && this.timer + this.elapsed > 500) {
                this.animator.startMoveToCenter(GameState.current().spaceIndex, this.timer);
            } else if (this.timer >= 500) {
                if (this.timer < 1650) {
                    this.fieldSprite.setSequence(-1);

                    for (int base = 0; base <= 8; base += 8) {
                        this.fieldSprite.setSequence(6 + this.cellValues[base + 0] - 1);
                        this.fieldSprite.draw(this.cellValues[base + 6] - (this.fieldSprite.getClipX() >> 1), this.cellValues[base + 7] - (this.fieldSprite.getClipY() >> 1));
                    }
                } else if (this.timer < 2000) {
                    for (int base = 0; base <= 8; base += 8) {
                        // elapsed is the timer minus 1650, so the time argument 850 - elapsed runs
                        // from 500 at timer 2000 up to 850 at timer 1650.
                        int elapsed = this.timer - 1150 - 500;
                        int x = this.easedPosition(this.cellValues[base + 3], this.cellValues[base + 6], 850 - elapsed, 850, 0);
                        int y = this.easedPosition(this.cellValues[base + 4], this.cellValues[base + 7], 850 - elapsed, 850, 0);
                        this.fieldSprite.setSequence(6 + this.cellValues[base + 0] - 1);
                        this.fieldSprite.draw(x - (this.fieldSprite.getClipY() >> 1), y - (this.fieldSprite.getClipY() >> 1));
                    }
                } else if (this.timer < 2500) {
                    for (int base = 0; base <= 8; base += 8) {
                        int elapsed = this.timer - 1150 - 500;
                        this.fieldSprite.setSequence(13);
                        this.fieldSprite.setTime(850 - elapsed);
                        int x = this.easedPosition(this.cellValues[base + 3], this.cellValues[base + 6], 850 - elapsed, 850, 0);
                        int y = this.easedPosition(this.cellValues[base + 4], this.cellValues[base + 7], 850 - elapsed, 850, 0);
                        int hopY;
                        // The first half of the hop (timer above 2250) eases upward with curve 2
                        // and the second half eases back down with curve 1. Timer 2400 gives
                        // elapsed 750 and argument 100, and timer 2100 gives elapsed 450 and also
                        // argument 100.
                        if (elapsed - 350 > 250) {
                            hopY = y - this.easedPosition(0, this.cellValues[base + 5], 850 - elapsed, 250, 2);
                        } else {
                            hopY = y - this.easedPosition(0, this.cellValues[base + 5], elapsed - 350, 250, 1);
                        }

                        this.fieldSprite.draw(x - (this.fieldSprite.getClipX() >> 1), hopY - (this.fieldSprite.getClipX() >> 1));
                        this.fieldSprite.setSequence(12);
                        this.fieldSprite.setTime(850 - elapsed);
                        this.fieldSprite.draw(x - (this.fieldSprite.getClipY() >> 1), hopY - (this.fieldSprite.getClipY() >> 1));
                    }
                } else if (this.timer < 3500) {
                    for (int base = 0; base <= 8; base += 8) {
                        // elapsed is the timer minus 2500, so it runs from 1000 down to 0 over
                        // this phase.
                        int elapsed = this.timer - 500 - 350 - 1150 - 500;
                        this.fieldSprite.setSequence(13);
                        this.fieldSprite.setTime(500 - elapsed);
                        int x = this.easedPosition(this.cellValues[base + 1], this.cellValues[base + 3], 1000 - elapsed, 1000, 2);
                        int y = this.easedPosition(this.cellValues[base + 2], this.cellValues[base + 4], 1000 - elapsed, 1000, 1);
                        this.fieldSprite.draw(x - (this.fieldSprite.getClipY() >> 1), screenHeight - this.fieldSprite.getClipY() >> 1);
                        this.fieldSprite.setSequence(12);
                        this.fieldSprite.setTime(500 - elapsed);
                        this.fieldSprite.draw(x - (this.fieldSprite.getClipX() >> 1), y - (this.fieldSprite.getClipX() >> 1));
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
            this.fontLarge.setSequence(GameState.getCardDeck() == 0 ? 0 : 2);
            this.fontLarge.setTime(750 - this.timer);
            this.fontLarge.draw(screenWidth - this.fontLarge.getClipX() >> 1, this.easedPosition(screenHeight - this.fontLarge.getClipY() >> 1, -this.fontLarge.getClipY(), 750 - this.timer, 750, 1));
        } else if (this.mode == 39 && this.subState == 11) {
            this.paintCard(this.easedPosition(-116, screenWidth - 116 >> 1, this.timer, 500, 4), screenHeight - 64 - 16, GameState.getCardIndex() + GameState.getCardDeck() * 16, -1);
        } else if (this.mode == 39 && this.subState == 12) {
            this.paintCard(screenWidth - 116 >> 1, screenHeight - 64 - 16, GameState.getCardIndex() + GameState.getCardDeck() * 16, -1);
        } else if (this.mode == 22 || this.mode == 43) {
            this.paintCard(screenWidth - 116 >> 1, screenHeight - 64 - 16, GameState.getCardIndex() + GameState.getCardDeck() * 16, this.timer);
        }

        if (this.mode == 39 && this.subState == 3) {
            int stepTime = this.animator.getSpriteFrame(GameState.getCurrentPlayer(), 2);
            int endTime = this.animator.getSpriteFrame(GameState.getCurrentPlayer(), 3) + stepTime * (this.cellValues[1] - this.cellValues[0]);
            int startTime = this.animator.getSpriteFrame(GameState.getCurrentPlayer(), 3);
            int space;
            if (this.timer > startTime && this.timer < endTime) {
                space = this.cellValues[1] - (this.timer - startTime) / stepTime;
                --space;
            } else {
                space = this.timer > startTime ? this.cellValues[0] : this.cellValues[1];
            }

            if (space >= 40) {
                space -= 40;
            }

            // Passing the start space is handled only once per move
            if (this.cellValues[2] == 0 && space < this.cellValues[0]) {
                this.cellValues[2] = 1;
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

        // Only one overlay can show per frame: the action list needs a finished action and not
        // busy, while the bottom menu needs an open dialog and busy.
        if (this.actionDone && !this.busy) {
            this.drawList.paint();
        }

        if (this.dialogOpen && this.busy) {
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
                        this.count = 0;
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

}
