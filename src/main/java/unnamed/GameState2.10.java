/*
 * Drives a game-picker menu: it paints the selected entry of `gameIndexes` with its texts and up
 * to two buttons, and handles keys that change the selection, the focused button and the sub-state
 * held in `flashTimer`. `flashTimer` chooses what `paintMenu` draws: 0 shows the name with pulsing
 * arrows, 1 and 2 slide between neighbouring entries after keys 4 and 5, 3 hands off to
 * `drawInfoList`, and 4 shows a confirmation with its own button texts. Whether a button appears
 * depends on `extraOption` and on the `MG_BUYURI_`/`MG_CATURI_` application properties of the
 * selected game. After every key, `clampFocus` keeps `combo` on an enabled button or sets it to
 * -1.
 */
package unnamed;
import javax.microedition.midlet.MIDlet;

public final class GameState2 {
   public Rect[] slots = new Rect[40];
   public Rect background = new Rect();
   /**
    * Scratch rectangle reused for the title bar and then for each button, so its contents only
    * hold for the element currently being drawn.
    */
   public Rect body = new Rect();

   public int mode;

   public int timer;
   public int animTime;


   public AnimatedSprite layout;
   public PackedText label;

   public int screenWidth;
   public int screenHeight;
   /**
    * Static, so shared by all instances; only element 0 is used here, as a buffer that
    * `loadTextWith` refills before each measure and draw.
    */
   public static PackedText[] digitFonts = new PackedText[5];
   public int flashTimer;
   /**
    * Index of the selected slot in `gameIndexes`, kept in 0..frameCount-1 by the wrap-around in
    * keys 4 and 5.
    */
   public int maxCount;
   /**
    * Focused button: 0 or 1, or -1 when neither is enabled.
    */
   public int combo;
   // Suffixes of the MG_BUYURI_ / MG_CATURI_ application properties
   private static final String[] gameNames = {"SBBLOX", "TETRIS", "TSIMS2"};
   public int extraOption;
   /**
    * Number of slots in `gameIndexes` that are in use; the selection and neighbour lookups wrap at
    * this value.
    */
   private int frameCount;
   /**
    * Maps a slot to an index into `gameNames`; the same index also offsets the text ids 12, 18, 21
    * and 25.
    */
   private int[] gameIndexes;
   private boolean exitPending;
   public boolean inputLocked;
   public boolean buyMode;

   // Draws the title bar, the selected game's name and texts, and the two buttons
   private void paintMenu() {
	   int gameIndex = 0;
	    // Reserves 24 px plus six text lines at the bottom and splits what is left above into five
	    // gaps. Example: height 320 and text height 20 give 320-24-80-40=176, remaining 156 and
	    // itemStep 31.
	    int menuTop = this.screenHeight - 8 - 16 - MonopolyCanvas.getTextHeight() * 4 - MonopolyCanvas.getTextHeight() * 2;
	    int remainingSpace = menuTop - MonopolyCanvas.getTextHeight();
	    int itemStep = remainingSpace / 5;
	    int topOffset = gameIndex;

	    MonopolyCanvas.fillRectColor((Rect)null, 16777215);
	    // Title bar height is one text line plus 2 px of padding above and below.
	    this.body.set(0, 0, this.screenWidth, MonopolyCanvas.getTextHeight() + 2 + 2);
	    MonopolyCanvas.fillRectColor(this.body, 21896);
	    MonopolyCanvas.drawTextA(MonopolyCanvas.loadText(11), (this.screenWidth - MonopolyCanvas.measureText(MonopolyCanvas.loadText(11))) >> 1, 2);	    
	    topOffset += this.body.height + itemStep;

	    // The list sub-state draws only the title bar and skips everything below.
	    if (this.flashTimer == 3) {
	        this.drawInfoList();
	        return;
	    }

	    if (this.flashTimer == 1) {
	        this.label = MonopolyCanvas.loadText(12 + this.gameIndexes[this.maxCount]);
	        MonopolyCanvas.drawTextB(
	        		this.label,
	        		        ((this.screenWidth - MonopolyCanvas.measureText(this.label)) >> 1)
	        		            + this.easedPosition(0, -this.screenWidth, this.timer, 350, 0),
	        		        topOffset + (MonopolyCanvas.getTextHeight() >> 1)
	        		    );
	        // Pairs the current entry with the slot after it, wrapping: with frameCount 3 and
	        // maxCount 2 the neighbour is slot 0.
	        this.label = MonopolyCanvas.loadText(12 + this.gameIndexes[(this.maxCount + 1) % this.frameCount]);
	        MonopolyCanvas.drawTextB(
	        		this.label,
	        ((this.screenWidth - MonopolyCanvas.measureText(this.label)) >> 1)
	            + this.easedPosition(this.screenWidth, 0, this.timer, 350, 0),
	        topOffset + (MonopolyCanvas.getTextHeight() >> 1)
	    );
	    } else if (this.flashTimer == 2) {
	        this.label = MonopolyCanvas.loadText(12 + this.gameIndexes[this.maxCount]);
	        MonopolyCanvas.drawTextB(
	        		this.label,
	        ((this.screenWidth - MonopolyCanvas.measureText(this.label)) >> 1)
	            + this.easedPosition(0, this.screenWidth, this.timer, 350, 0),
	        topOffset + (MonopolyCanvas.getTextHeight() >> 1)
	    );
	        // Pairs the current entry with the slot before it; slot 0 wraps to frameCount-1.
	        this.label = MonopolyCanvas.loadText(
	            12 + this.gameIndexes[this.maxCount == 0 ? this.frameCount - 1 : this.maxCount - 1]
	        );
	        MonopolyCanvas.drawTextB(
	        		this.label,
	        ((this.screenWidth - MonopolyCanvas.measureText(this.label)) >> 1)
	            + this.easedPosition(-this.screenWidth, 0, this.timer, 350, 0),
	        topOffset + (MonopolyCanvas.getTextHeight() >> 1)
	    );
	    } 
	    else if (this.flashTimer == 0) {
	        this.label = MonopolyCanvas.loadText(12 + this.gameIndexes[this.maxCount]);
	        MonopolyCanvas.drawTextB(this.label, (this.screenWidth - MonopolyCanvas.measureText(this.label)) >> 1, topOffset + (MonopolyCanvas.getTextHeight() >> 1));
	        if (this.frameCount > 1) {
	        	// Arrows pulse back and forth over a 750 ms cycle
	        	int rangeIndex = (this.animTime < 375) ? this.animTime : (750 - this.animTime);
	        	// Example: screenWidth 240 and label width 120 leave 120 px free, so the quarter
	        	// is 30. At rangeIndex 375, maxDist is 30*375/750=15 and offset is 15-7=8. At
	        	// rangeIndex 0, offset is -7, so the arrows swing about 15 px.
	        	int maxDist = ((this.screenWidth - MonopolyCanvas.measureText(this.label)) >> 2) * rangeIndex / (750);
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
	    else if (this.flashTimer == 4) {
	        // The confirmation sub-state replaces the name with texts 29 and 30 and skips the
	        // description lines below.
	        MonopolyCanvas.loadTextWith(29, this.digitFonts[0]);
	        MonopolyCanvas.drawTextB(this.digitFonts[0], (this.screenWidth - MonopolyCanvas.measureText(this.digitFonts[0])) >> 1, topOffset);	        
	        MonopolyCanvas.loadTextWith(30, this.digitFonts[0]);
	        MonopolyCanvas.drawTextB(this.digitFonts[0], (this.screenWidth - MonopolyCanvas.measureText(this.digitFonts[0])) >> 1, topOffset + MonopolyCanvas.getTextHeight());
	    }

	    // Steps past the two name or confirmation lines plus one gap.
	    topOffset += (MonopolyCanvas.getTextHeight() << 1) + itemStep;

	    if (this.flashTimer != 4) {
	        MonopolyCanvas.loadTextWith(18 + this.gameIndexes[this.maxCount], this.digitFonts[0]);
	        MonopolyCanvas.drawTextB(
	            this.digitFonts[0],
	            (this.screenWidth - MonopolyCanvas.measureText(this.digitFonts[0])) >> 1,
	            topOffset + 2
	        );
	        topOffset += MonopolyCanvas.getTextHeight() + 2;
	        MonopolyCanvas.loadTextWith(21 + this.gameIndexes[this.maxCount], this.digitFonts[0]);
	        MonopolyCanvas.drawTextB(
	        this.digitFonts[0],
	        (this.screenWidth - MonopolyCanvas.measureText(this.digitFonts[0])) >> 1,
	        topOffset + 2
	    );
	        topOffset += MonopolyCanvas.getTextHeight() + 2 + itemStep;
	    } else {
	        // With no description drawn, the layout still advances by one line plus padding and a
	        // gap before the buttons.
	        topOffset += MonopolyCanvas.getTextHeight() + 2 + 2 + itemStep;
	    }

	    // Buttons share one width: half the screen, widened to the widest of texts 24..27 plus
	    // four `getClipX` units and 4 px.
	    int buttonWidth = this.screenWidth >> 1;
	    // The sequence is set before the loop so that `getClipX` returns the margin for sequence 8
	    // when sizing the buttons.
	    this.layout.setSequence(8);

	    int i = 0;
	    for ( i = 0; i <= 3; i++) {
	        int width;
	        if (i == 3) {
	            width = MonopolyCanvas.measureText(MonopolyCanvas.loadTextWith(24, this.digitFonts[0]))
	                + this.layout.getClipX() * 4 + 4;
	        } else {
	            width = MonopolyCanvas.measureText(MonopolyCanvas.loadTextWith(25 + i, this.digitFonts[0]))
	                + this.layout.getClipX() * 4 + 4;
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
	            if (this.flashTimer == 4) {
	                if (i == 0) {
	                    this.label = MonopolyCanvas.loadText(80);
	                } else {
	                    this.label = MonopolyCanvas.loadText(81);
	                }
	            } else if (i == 0) {
	                this.label = MonopolyCanvas.loadText(24);
	            } else {
	                this.label = MonopolyCanvas.loadText(25 + this.gameIndexes[this.maxCount]);
	            }

	            // The focused button is filled, with a lighter top and left edge from `addColors`
	            // and 0-coloured bottom and right edges, and its text uses `drawTextA`. Unfocused
	            // buttons get only an outline and `drawTextB`.
	            if (i == this.combo) {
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
	                MonopolyCanvas.drawTextA(
	                this.label,
	                (this.screenWidth - MonopolyCanvas.measureText(this.label)) >> 1,
	                topOffset + 2
	            );

	            } else {
	                MonopolyCanvas.drawRectOutline(this.body, 21896);
	                MonopolyCanvas.drawTextB(
	                this.label,
	                (this.screenWidth - MonopolyCanvas.measureText(this.label)) >> 1,
	                topOffset + 2
	            );
	            }

	            topOffset += this.body.height + itemStep;
	        }
	    }
	}

   private void handleExtraKey(int key) {
	    switch (key) {
        case 2:   
        case 3:
            if (!this.inputLocked) {
                if (key == 2) {
                    // Key 2 decrements without a lower bound; `clampFocus` at the end lifts a
                    // negative value back to 0. Key 3 only increments while focus is below 1.
                    this.combo--;
                } else if (this.combo < 1) {
                    this.combo++;
                }
            }
            break;
        case 4:
            // Key 4 changes the game only when there are at least two entries and no slide, list
            // or confirmation is showing.
            if (this.frameCount >= 2 && this.flashTimer == 0) {
                this.maxCount--;
                if (this.maxCount < 0) {
                    this.maxCount = this.frameCount - 1;
                }
                // Starts a 350-unit slide that `paintMenu` animates through `easedPosition`.
                this.timer = 350;
                this.flashTimer = 1;
            }
            break;
        case 5:
            if (this.frameCount >= 2 && this.flashTimer == 0) {
                this.maxCount++;
                if (this.maxCount >= this.frameCount) {
                    this.maxCount = 0;
                }
                this.timer = 350;
                this.flashTimer = 2;
            }
            break;
        case 1:
        case 14:
            // Does nothing when no button is focused.
            if (this.combo < 0 || this.combo > 1) break;
            if (this.flashTimer == 0) {
                // Opens the confirmation (state 4), remembering which button was chosen in
                // `buyMode` and resetting focus to 0. This happens when input is unlocked and
                // either `extraOption` is not 3 or the chosen button's property has at least 4
                // chars. Otherwise it falls through to the list state with soft keys 273 and -1.
                if (!this.inputLocked && (this.extraOption != 3 || ((this.combo != 0) || (((MIDlet)MonopolyCanvas.midlet).getAppProperty(new StringBuffer().append("MG_BUYURI_").append(this.gameNames[this.gameIndexes[this.maxCount]]).toString()) != null && ((MIDlet)MonopolyCanvas.midlet).getAppProperty(new StringBuffer().append("MG_BUYURI_").append(this.gameNames[this.gameIndexes[this.maxCount]]).toString()).length() >= 4)) && ((this.combo != 1) || (((MIDlet)MonopolyCanvas.midlet).getAppProperty(new StringBuffer().append("MG_CATURI_").append(this.gameNames[this.gameIndexes[this.maxCount]]).toString()) != null && ((MIDlet)MonopolyCanvas.midlet).getAppProperty(new StringBuffer().append("MG_CATURI_").append(this.gameNames[this.gameIndexes[this.maxCount]]).toString()).length() >= 4)))) {
                    if (this.combo == 0) {
                        this.buyMode = true;
                    } else {
                        this.buyMode = false;
                    }
                    this.flashTimer = 4;
                    this.combo = 0;
                    break;
                }
                this.flashTimer = 3;
                this.setSoftKeys(273, -1);
                break;
            } else if (this.flashTimer == 4 && this.combo == 0) {
                String property;
                if (this.buyMode) {
                    property = new StringBuffer().append("MG_BUYURI_").append(this.gameNames[this.gameIndexes[this.maxCount]]).toString();
                } else {
                    property = new StringBuffer().append("MG_CATURI_").append(this.gameNames[this.gameIndexes[this.maxCount]]).toString();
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
                    this.flashTimer = 0;
                    break;
                }
            } else if (this.flashTimer == 4 && this.combo == 1) {
                this.flashTimer = 0;
                this.setSoftKeys(273, 271);
                if (this.buyMode) {
                    this.combo = 0;
                    break;
                } else {
                    this.combo = 1;
                }
            }
            break;
        case 13:
            // Leaves the menu through `changeState(2)` unless the list or the confirmation is
            // open; in that case it only closes them back to state 0.
            if (this.flashTimer != 3 && this.flashTimer != 4) {
                this.changeState(2);
            } else {
                this.flashTimer = 0;
                this.setSoftKeys(273, 271);
            }
            break;
    }
    // Runs after every key, so focus stays valid even when changing games hides a button.
    this.clampFocus();
}

   /**
    * With `extraOption` 0 nothing is enabled; otherwise -1 is always enabled, and indexes outside
    * -1..1 never are. In the confirmation both buttons are enabled. Option 1 offers only button 1,
    * and only while `exitPending` is false. Options 2 and 3 require the matching property to be
    * longer than 4 chars, except that option 3 always enables button 1.
    */
   private boolean isEnabled(int index) {
      boolean enabled = false;
      if(this.extraOption == 0) {
         enabled = false;
      } else if(index == -1) {
         enabled = true;
      } else if(index >= 0 && index <= 1) {
         if(this.flashTimer == 4) {
            enabled = true;
         } else if(this.extraOption == 1 && index == 0) {
            enabled = false;
         } else if(this.extraOption == 3 && index == 1) {
            enabled = true;
         } else if(this.extraOption == 1 && index == 1) {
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
         } else if(this.extraOption == 2) {
            if(index == 0 && ((MIDlet)MonopolyCanvas.midlet).getAppProperty(new StringBuffer().append("MG_BUYURI_").append(this.gameNames[this.gameIndexes[this.maxCount]]).toString()) != null && ((MIDlet)MonopolyCanvas.midlet).getAppProperty(new StringBuffer().append("MG_BUYURI_").append(this.gameNames[this.gameIndexes[this.maxCount]]).toString()).length() > 4) {
               enabled = true;
            } else if(index == 1 && ((MIDlet)MonopolyCanvas.midlet).getAppProperty(new StringBuffer().append("MG_CATURI_").append(this.gameNames[this.gameIndexes[this.maxCount]]).toString()) != null && ((MIDlet)MonopolyCanvas.midlet).getAppProperty(new StringBuffer().append("MG_CATURI_").append(this.gameNames[this.gameIndexes[this.maxCount]]).toString()).length() > 4) {
               enabled = true;
            } else {
               enabled = false;
            }
         } else if(this.extraOption == 3 && index == 0 && ((MIDlet)MonopolyCanvas.midlet).getAppProperty(new StringBuffer().append("MG_BUYURI_").append(this.gameNames[this.gameIndexes[this.maxCount]]).toString()) != null && ((MIDlet)MonopolyCanvas.midlet).getAppProperty(new StringBuffer().append("MG_BUYURI_").append(this.gameNames[this.gameIndexes[this.maxCount]]).toString()).length() > 4) {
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
    * Negative focus is raised to 0. `-(combo-1)` swaps 0 and 1, so a disabled button passes focus
    * to the other one, and focus becomes -1 if that one is disabled too.
    */
   private void clampFocus() {
      this.combo = Math.max(0, this.combo);
      if(!this.isEnabled(this.combo)) {
         this.combo = -(this.combo - 1);
      }

      if(!this.isEnabled(this.combo)) {
         this.combo = -1;
      }

   }
}
