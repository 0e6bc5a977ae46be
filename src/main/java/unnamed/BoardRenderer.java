/*
 * Draws a diamond-shaped board around a movable camera point. It draws the background, the spaces
 * with their mortgage and owner overlays, houses and hotels, and the player pieces, layered so
 * that items on the far half are covered by those on the near half. init derives every space
 * position and the diamond outline from sprite bounds, and loadSprites loads one piece sprite per
 * player; both must run before paint. update advances the camera move set up by the startMove
 * methods and the idle animation timer. paint reads the camera and the game's mode, subState,
 * timer and animData to choose each piece's space, blend and animation frame.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class BoardRenderer {
   /**
    * Supplies mode, subState, timer, animData, the screen size and easedPosition, all read on
    * every paint.
    */
   private GameState2 game;
   private GameState model;
   private AnimatedSprite spaceSprite;
   private AnimatedSprite cornerSprite;
   private AnimatedSprite overlaySprite;
   private Image tileImage;
   /**
    * Indexed by player number and filled by loadSprites, so at most four players can have a piece
    * drawn.
    */
   private AnimatedSprite[] pieceSprites = new AnimatedSprite[4];
   /**
    * Top-left draw positions of the 40 spaces relative to space 0, computed once in init and read
    * by every position helper.
    */
   private int[] spaceX = new int[40];
   private int[] spaceY = new int[40];
   /**
    * Camera state: from and to are the ends of the current move and cur is the point that paint
    * centres on screen.
    */
   private int fromX;
   private int fromY;
   private int curX;
   private int curY;
   private int toX;
   private int toY;
   /**
    * Per-player layering keys built at the start of paint and turned into drawOrder, player
    * numbers sorted by ascending key.
    */
   private int[] sortKeys = new int[4];
   private int[] drawOrder = new int[4];
   /**
    * Four diamond vertices: the bottom of corner 0, the left edge of corner 10, the top of corner
    * 20 and the right edge of corner 30, each at the corner's mid edge.
    */
   private int[][] cornerPoints = new int[4][2];
   /**
    * Written by the space loop in paint and read by the building loop and paintPass in the same
    * frame.
    */
   private boolean[] spaceDrawn = new boolean[40];
   /**
    * moveRemaining counts down in update, and moveDuration is the full length used to turn it into
    * progress.
    */
   private int moveDuration;
   private int moveRemaining;
   /**
    * Doubles as the idle wait and as the length of the running idle animation, depending on
    * idlePiece.
    */
   private int idleTimer;
   /**
    * Starts at 0 rather than -1, so the first expiry of idleTimer switches into the wait state.
    */
   private int idlePiece;

   /**
    * Returns the screen x of board space spaceSlot (0-39) relative to space 0. Each side holds 10
    * spaces, and 0, 10, 20 and 30 are corners drawn with cornerSprite instead of spaceSprite.
    */
   private int calcSpaceX(int spaceSlot) {
      int xStep = 0;
      this.cornerSprite.setSequence(0);
      this.spaceSprite.setSequence(1);
      // Each step between spaces is a third of a space width, rounded up: a width of 30 gives 10
      // and a width of 31 gives 11.
      int stepThird = this.spaceSprite.getBoundsWidth() / 3;
      if (this.spaceSprite.getBoundsWidth() % 3 != 0) {
         ++stepThird;
      }

      // Corrects the corner positions for the corner sprite being wider than a space; with width
      // 30, step 10 and corner width 45, adjustment is -5, so space 10 sits at -110 - 5 = -115.
      int adjustment = this.spaceSprite.getBoundsWidth() + stepThird - this.cornerSprite.getBoundsWidth();
      if (spaceSlot == 0) {
         xStep = 0;
      } else if (spaceSlot < 10) {
         // Spaces 1-19 lie left of space 0 (farthest left at 10), and spaces 21-39 lie to the
         // right, with 20 back at x 0, which gives the diamond's left and right halves.
         xStep = -stepThird * spaceSlot;
      } else if (spaceSlot == 10) {
         xStep = -stepThird * (spaceSlot + 1) + adjustment;
      } else if (spaceSlot < 20) {
         xStep = -stepThird * (20 - spaceSlot);
      } else if (spaceSlot == 20) {
         xStep = 0;
      } else if (spaceSlot < 30) {
         xStep = stepThird * (spaceSlot - 20 - 1) - adjustment + stepThird * 2;
      } else if (spaceSlot == 30) {
         xStep = stepThird * (spaceSlot - 20 - 1) - adjustment + stepThird * 2;
      } else {
         xStep = stepThird * (40 - spaceSlot - 1) - adjustment + stepThird * 2;
      }

      return xStep;
   }

   private int calcSpaceY(int spaceSlot) {
      int yStep = 0;
      this.cornerSprite.setSequence(0);
      this.spaceSprite.setSequence(1);
      // Same rounded-up third as calcSpaceX, taken from the clip height. offset is 2 instead of 1
      // when the height is not a multiple of 3, to absorb the rounding.
      int stepThird = this.spaceSprite.getBoundsHeight() / 3;
      int offset = 1;
      if (this.spaceSprite.getBoundsHeight() % 3 != 0) {
         ++stepThird;
         offset = 2;
      }

      // Same corner correction as in calcSpaceX, measured on heights. Every space but 0 gets a
      // negative y, so the board rises from space 0 at the bottom to space 20 at the top.
      int adjustment = this.spaceSprite.getBoundsHeight() + stepThird - this.cornerSprite.getBoundsHeight();
      if (spaceSlot == 0) {
         yStep = 0;
      } else if (spaceSlot < 10) {
         yStep = -stepThird * spaceSlot;
      } else if (spaceSlot == 10) {
         yStep = -stepThird * (spaceSlot + 1) + adjustment;
      } else if (spaceSlot < 20) {
         yStep = -stepThird * (spaceSlot + 1) + offset;
      } else if (spaceSlot == 20) {
         yStep = -stepThird * (spaceSlot + 2) + adjustment + offset;
      } else if (spaceSlot < 30) {
         yStep = -stepThird * (40 - spaceSlot + 1) + offset;
      } else if (spaceSlot == 30) {
         yStep = -stepThird * (40 - spaceSlot + 1) + adjustment;
      } else {
         yStep = -stepThird * (40 - spaceSlot);
      }

      return yStep;
   }

   /**
    * Returns the x where the given piece lane sits on a space. The playerCount lanes split the
    * start-to-end span evenly, and each lane is centred in its share. With span 60 and 4 players,
    * lane 1 is start + 15 + 7.
    */
   private int laneX(int lane, int spaceSlot) {
      int startX;
      int endX;
      // Both sprites are switched to their reference sequences so getBoundsWidth reports the corner and
      // space sizes. The same switch appears before every clip lookup in this class.
      this.spaceSprite.setSequence(1);
      this.cornerSprite.setSequence(0);
      // Each branch below picks a start and end x inside the space; lanes run from start toward
      // end, so on spaces 1-19 the span is negative and lanes step leftward.
      int baseX = this.spaceX[spaceSlot];
      // Corners 0 and 20 set start equal to end, so every lane there shares one x and the lanes
      // differ only by laneY.
      if (spaceSlot == 0) {
         startX = baseX + (this.cornerSprite.getBoundsWidth() >> 1);
         endX = startX;
      } else if (spaceSlot < 10) {
         endX = baseX + this.spaceSprite.getBoundsWidth() / 6;
         startX = baseX + this.spaceSprite.getBoundsWidth() * 2 / 3;
      } else if (spaceSlot == 10) {
         endX = baseX + this.cornerSprite.getBoundsWidth() / 6;
         startX = baseX + this.cornerSprite.getBoundsWidth() * 2 / 3;
      } else if (spaceSlot < 20) {
         endX = baseX + this.spaceSprite.getBoundsWidth() / 6;
         startX = baseX + this.spaceSprite.getBoundsWidth() * 2 / 3;
      } else if (spaceSlot == 20) {
         startX = baseX + (this.cornerSprite.getBoundsWidth() >> 1);
         endX = startX;
      } else if (spaceSlot < 30) {
         endX = baseX + this.spaceSprite.getBoundsWidth() * 5 / 6;
         startX = baseX + this.spaceSprite.getBoundsWidth() / 3;
      } else if (spaceSlot == 30) {
         endX = baseX + this.cornerSprite.getBoundsWidth() * 5 / 6;
         startX = baseX + this.cornerSprite.getBoundsWidth() / 3;
      } else {
         endX = baseX + this.spaceSprite.getBoundsWidth() * 5 / 6;
         startX = baseX + this.spaceSprite.getBoundsWidth() / 3;
      }

      // Integer division happens step by step, so results are rounded down. A lane of playerCount
      // or more lands beyond end; paintPass uses lane player + playerCount + 1 to set jailed
      // pieces apart on the same space.
      return startX + lane * (endX - startX) / GameState.getPlayerCount() + (endX - startX) / GameState.getPlayerCount() / 2;
   }

   /**
    * The y counterpart of laneX. On corners 10 and 30 start and end are equal, so all lanes share
    * one y there.
    */
   private int laneY(int lane, int spaceSlot) {
      int startY;
      int endY;
      // Unlike laneX, this method does not reset the sprite sequences, so it depends on a laneX
      // call just before it. Java evaluates arguments left to right, so the paired calls in this
      // class keep that order.
      int baseY = this.spaceY[spaceSlot];
      if (spaceSlot == 0) {
         endY = baseY + this.cornerSprite.getBoundsHeight() * 5 / 6;
         startY = baseY + this.cornerSprite.getBoundsHeight() / 3;
      } else if (spaceSlot < 10) {
         endY = baseY + this.spaceSprite.getBoundsHeight() * 5 / 6;
         startY = baseY + this.spaceSprite.getBoundsHeight() / 3;
      } else if (spaceSlot == 10) {
         startY = baseY + (this.cornerSprite.getBoundsHeight() >> 1);
         endY = startY;
      } else if (spaceSlot < 20) {
         endY = baseY + this.spaceSprite.getBoundsHeight() / 6;
         startY = baseY + this.spaceSprite.getBoundsHeight() * 2 / 3;
      } else if (spaceSlot == 20) {
         endY = baseY + this.cornerSprite.getBoundsHeight() / 6;
         startY = baseY + this.cornerSprite.getBoundsHeight() * 2 / 3;
      } else if (spaceSlot < 30) {
         endY = baseY + this.spaceSprite.getBoundsHeight() / 6;
         startY = baseY + this.spaceSprite.getBoundsHeight() * 2 / 3;
      } else if (spaceSlot == 30) {
         startY = baseY + (this.cornerSprite.getBoundsHeight() >> 1);
         endY = startY;
      } else {
         endY = baseY + this.spaceSprite.getBoundsHeight() * 5 / 6;
         startY = baseY + this.spaceSprite.getBoundsHeight() / 3;
      }

      return startY + lane * (endY - startY) / GameState.getPlayerCount() + (endY - startY) / GameState.getPlayerCount() / 2;
   }

   /**
    * Only stores references; no sprite or position exists until init and loadSprites have run.
    */
   public BoardRenderer(GameState2 game, GameState model) {
      this.game = game;
      this.model = model;
   }

   public final void init() {
      System.gc();
      // The sprites are loaded before the position loop because calcSpaceX and calcSpaceY read
      // their bounds.
      this.spaceSprite = MonopolyCanvas.loadSprite(9, 18);
      this.cornerSprite = MonopolyCanvas.loadSprite(10, 19);
      this.overlaySprite = MonopolyCanvas.loadSprite(11, 20);
      this.tileImage = MonopolyCanvas.getFrameImage(8);

      for(int i = 0; i < 40; ++i) {
         this.spaceX[i] = this.calcSpaceX(i);
         this.spaceY[i] = this.calcSpaceY(i);
      }

      this.cornerSprite.setSequence(0);
      this.spaceSprite.setSequence(1);
      // These vertices bound the board interior tested by isInsideRight and isInsideLeft when
      // paint fills the background.
      this.cornerPoints[0][0] = this.spaceX[0] + (this.cornerSprite.getBoundsWidth() >> 1);
      this.cornerPoints[0][1] = this.spaceY[0] + this.cornerSprite.getBoundsHeight();
      this.cornerPoints[1][0] = this.spaceX[10];
      this.cornerPoints[1][1] = this.spaceY[10] + (this.cornerSprite.getBoundsHeight() >> 1);
      this.cornerPoints[2][0] = this.spaceX[20] + (this.cornerSprite.getBoundsWidth() >> 1);
      this.cornerPoints[2][1] = this.spaceY[20];
      this.cornerPoints[3][0] = this.spaceX[30] + this.cornerSprite.getBoundsWidth();
      this.cornerPoints[3][1] = this.spaceY[30] + (this.cornerSprite.getBoundsHeight() >> 1);
   }

   public final void update(int elapsed) {
      // While a move runs, the remaining time is clamped at 0 so the last step lands exactly on
      // the target.
      if (this.moveRemaining > 0) {
         this.moveRemaining -= elapsed;
         if (this.moveRemaining < 0) {
            this.moveRemaining = 0;
         }

         // Progress is t = 3·D·e / (2e + D), with D the full duration and e the elapsed time,
         // which front-loads the move: D = 1000 and e = 500 give t = 750, and e = D gives t = D.
         // Because this branch runs only while moveRemaining > 0, the divisor is positive.
         int t = this.moveDuration * (this.moveDuration - this.moveRemaining) * 3 / ((this.moveDuration - this.moveRemaining + (this.moveDuration >> 1)) * 2);
         this.curX = this.game.easedPosition(this.fromX, this.toX, t, this.moveDuration, 0);
         this.curY = this.game.easedPosition(this.fromY, this.toY, t, this.moveDuration, 0);
      } else {
         // With no move running, the camera rests on the target, so a setPosition or a finished
         // move both leave cur equal to to.
         this.curX = this.toX;
         this.curY = this.toY;
      }

      this.idleTimer -= elapsed;
      if (this.idleTimer < 0) {
         // Alternates two states: an idle wait of 2000 to 3999 ms with idlePiece == -1, then
         // one piece playing sequence 4 for the length returned by getSequenceDuration(idlePiece,
         // 4).
         if (this.idlePiece == -1) {
            // The current player is skipped by taking the next player, so the idle animation plays
            // on a piece that is not taking its turn.
            this.idlePiece = MonopolyCanvas.randomInt(GameState.getPlayerCount());
            if (this.idlePiece == GameState.getCurrentPlayer()) {
               this.idlePiece = (this.idlePiece + 1) % GameState.getPlayerCount();
            }

            // getSequenceDuration(i, 4) returns 0 for a missing sprite, so the next update ends that
            // state at once.
            this.idleTimer = this.getSequenceDuration(this.idlePiece, 4);
         } else {
            this.idlePiece = -1;
            this.idleTimer = MonopolyCanvas.randomInt(2000) + 2000;
         }
      }

   }

   public final void loadSprites() {
      System.gc();

      // Sprite ids are 14 and 23 offset by the piece's spriteBase; players at or above playerCount
      // keep whatever sprite was loaded before.
      for(int i = 0; i < GameState.getPlayerCount(); ++i) {
         // One sprite per player, chosen by the piece's spriteBase. This must run before paint,
         // because paintPass uses pieceSprites[player] without a null check.
         this.pieceSprites[i] = MonopolyCanvas.loadSprite(14 + GameState.getPiece(i).spriteBase, 23 + GameState.getPiece(i).spriteBase);
      }

   }

   public final int getSequenceDuration(int player, int sequence) {
      // Returning 0 for a missing sprite lets paint and update ask for durations before
      // loadSprites has run.
      return this.pieceSprites[player] == null ? 0 : this.pieceSprites[player].sequenceDuration(sequence);
   }

   /**
    * Reads getBoundsWidth from the sprites' current sequences, so callers must first set the
    * reference sequences 0 and 1, as moveToSpace does.
    */
   private int spaceCenterX(int space) {
      return space != 0 && space != 10 && space != 20 && space != 30 ? this.spaceX[space] + (this.spaceSprite.getBoundsWidth() >> 1) : this.spaceX[space] + (this.cornerSprite.getBoundsWidth() >> 1);
   }

   private int spaceCenterY(int space) {
      return space != 0 && space != 10 && space != 20 && space != 30 ? this.spaceY[space] + (this.spaceSprite.getBoundsHeight() >> 1) : this.spaceY[space] + (this.cornerSprite.getBoundsHeight() >> 1);
   }

   /**
    * pct (0-100) places the view between this space and the next one, wrapping 39 to 0. 0 means
    * exactly on space.
    */
   public final void moveToSpace(int space, int pct) {
      this.cornerSprite.setSequence(0);
      this.spaceSprite.setSequence(1);
      int x = this.spaceCenterX(space);
      int y = this.spaceCenterY(space);
      if (pct != 0) {
         // The wrap blends space 39 toward space 0: space 39 with pct 50 puts the view at the
         // midpoint of the two centres.
         int nextX = this.spaceCenterX((space + 1) % 40);
         int nextY = this.spaceCenterY((space + 1) % 40);
         x = (x * (100 - pct) + nextX * pct) / 100;
         y = (y * (100 - pct) + nextY * pct) / 100;
      }

      // Repaints right away, so the moved view is drawn without waiting for update.
      this.setPosition(x, y);
      this.paint();
   }

   public final void paint() {
      // Layers, in order: background, spaces and overlays, far pieces (pass 0), buildings from the
      // far corner, near-side pieces (pass 1), then the remaining pieces (pass 2).
      int shakeX = 0;
      int shakeY = 0;

      // Sort keys: pieces leaving or in jail are drawn after the others
      for(int i = 0; i < GameState.getPlayerCount(); ++i) {
         // In mode 39 subState 14, the current player's key depends on the timer: above the sums
         // of sequences 6 and 5 it keeps key i; between those it is eased from i toward i +
         // playerCount + 1; at or below sequence 6 it takes the high key, as jailed pieces do.
         if (i != GameState.getCurrentPlayer() || this.game.subState != 14 || this.game.mode != 39 || this.game.timer <= this.getSequenceDuration(i, 6) + this.getSequenceDuration(i, 5)) {
            if (i == GameState.getCurrentPlayer() && this.game.subState == 14 && this.game.mode == 39 && this.game.timer > this.getSequenceDuration(i, 6)) {
               this.sortKeys[i] = this.game.easedPosition(i, i + GameState.getPlayerCount() + 1, this.getSequenceDuration(i, 5) - this.game.timer + this.getSequenceDuration(i, 6), this.getSequenceDuration(i, 5), 0);
               continue;
            }

            if (i == GameState.getCurrentPlayer() && this.game.subState == 14 && this.game.mode == 39 || GameState.getPiece(i).jailed) {
               this.sortKeys[i] = i + GameState.getPlayerCount() + 1;
               continue;
            }
         }

         this.sortKeys[i] = i;
      }

      for(int i = 0; i < GameState.getPlayerCount(); ++i) {
         // A selection sort: each round takes the lowest key (the lower index wins ties) and sets
         // it to 16, above the largest possible key of 8, so it is never picked again.
         int lowest = 0;

         for(int j = 0; j < GameState.getPlayerCount(); ++j) {
            if (this.sortKeys[j] < this.sortKeys[lowest]) {
               lowest = j;
            }
         }

         this.drawOrder[i] = lowest;
         this.sortKeys[lowest] = 16;
      }

      this.cornerSprite.setSequence(0);
      this.spaceSprite.setSequence(1);
      int spaceWidth = this.spaceSprite.getBoundsWidth();
      int spaceHeight = this.spaceSprite.getBoundsHeight();
      // Shifts the tile grid by the camera position modulo the tile size, so the tiled background
      // scrolls with the board.
      int bgX = -(this.curX % this.tileImage.getWidth());
      int bgY = -(this.curY % this.tileImage.getHeight());
      // One extra column and row on each side cover tiles that are only partly on screen.
      int lastCol = this.game.screenWidth / this.tileImage.getWidth() + 2;
      int lastRow = this.game.screenHeight / this.tileImage.getHeight() + 2;
      int bgWidth = this.tileImage.getWidth();
      int bgHeight = this.tileImage.getHeight();
      // A random shake is applied only for the current player's mode 39 subState 13 and only while
      // the timer is between 2500 and 3000.
      if (this.game.mode == 39 && this.game.subState == 13 && this.game.timer < 3000 && this.game.timer > 2500) {
         shakeX = MonopolyCanvas.randomInt(8) - 4;
         shakeY = MonopolyCanvas.randomInt(8) - 4;
      }

      // Puts cur at the middle of the screen; every board coordinate drawn after this is relative
      // to space 0.
      MonopolyCanvas.setOrigin(-this.curX + (this.game.screenWidth >> 1) + shakeX, -this.curY + (this.game.screenHeight >> 1) + shakeY);

      // Background tiles fully inside the board are filled with a plain colour
      for(int col = -1; col <= lastCol; ++col) {
         int x = col * bgWidth + bgX - MonopolyCanvas.getOffsetX();

         for(int row = -1; row <= lastRow; ++row) {
            int y = row * bgHeight + bgY - MonopolyCanvas.getOffsetY();
            // All four corners of a tile must pass both tests; a tile that crosses the board
            // outline is drawn as an image instead.
            if (this.isInsideRight(x, y) && this.isInsideRight(x, y + bgHeight - 1) && this.isInsideLeft(x + bgWidth - 1, y) && this.isInsideLeft(x + bgWidth - 1, y + bgHeight - 1)) {
               MonopolyCanvas.fillRectAt(x, y, bgWidth, bgHeight, 4228177);
            } else {
               MonopolyCanvas.drawImage(this.tileImage, x, y);
            }
         }
      }

      this.cornerSprite.setSequence(0);

      for(int space = 0; space < 40; ++space) {
         int x = this.spaceX[space];
         int y = this.spaceY[space];
         if (space != 0 && space != 10 && space != 20 && space != 30) {
            if (GameState.isMortgaged(space)) {
               // A mortgaged space shows one of four side images, 40 to 43, chosen by space / 10,
               // in place of its own image.
               this.spaceSprite.setSequence(40 + space / 10);
            } else {
               this.spaceSprite.setSequence(space);
            }

            // spaceDrawn records whether the space was drawn this frame. The building and piece
            // passes read it and skip spaces that were not drawn.
            if (this.spaceSprite.draw(x, y)) {
               this.spaceDrawn[space] = true;
               if (GameState.getGroup(space) >= 1 && GameState.getGroup(space) <= 8) {
                  this.overlaySprite.setSequence(space);
                  this.overlaySprite.draw(x, y);
               }

               if (GameState.getOwner(space) >= 0) {
                  // Owner markers are numbered per owner and side: owner 2 on space 25 uses 48 + 8
                  // + 2 = 58.
                  this.overlaySprite.setSequence(48 + GameState.getOwner(space) * 4 + space / 10);
                  this.overlaySprite.draw(x, y);
               }
            } else {
               this.spaceDrawn[space] = false;
            }
         } else {
            this.cornerSprite.setSequence(space);
            if (this.cornerSprite.draw(x, y)) {
               this.spaceDrawn[space] = true;
            } else {
               this.spaceDrawn[space] = false;
            }
         }
      }

      // Pieces on spaces 11-29 go first, so the spaces, buildings and pieces on the near half are
      // drawn over them.
      this.paintPass(0);

      // Buildings are drawn from the far corner (20) outwards to the near one (0)
      for(int i = 0; i < 40; ++i) {
         int space;
         if (i % 2 == 1) {
            // Visits 20, 19, 21, 18, 22 and on out to 0, each space once, so buildings nearer the
            // bottom of the screen are drawn last.
            space = 20 - (i + 1 >> 1);
         } else {
            space = 20 + (i + 1 >> 1);
         }

         // Space 10 is reached at i = 19, after every building on spaces 11-29, so pieces on
         // corners 10 and 30 cover those buildings but sit under the near ones.
         if (space == 10) {
            this.paintPass(1);
         }

         if (this.spaceDrawn[space] && (GameState.getHouseCount(space) >= 1 || GameState.getHotelLevel(space) >= 1)) {
            this.overlaySprite.setSequence(space / 10 + 40);
            // Houses step in +x on spaces 1-9 and 21-29 and in -x on 11-19 and 31-39; corners do
            // not use dir.
            int dir = 1;
            if (space > 10 && space < 20 || space > 30) {
               dir = -1;
            }

            int x = this.spaceX[space];
            int y = this.spaceY[space];
            // The hotel image, sequence 44-47, is also shown in mode 24 when the hotel level is at
            // the maximum, the house count is 0 and the timer runs, so it can play out.
            if (GameState.hasHotel(space) || this.game.mode == 24 && GameState.getHotelLevel(space) == GameState.getMaxLevel() && GameState.getHouseCount(space) <= 0 && this.game.timer > 0) {
               this.overlaySprite.setSequence(this.overlaySprite.sequence + 4);
               // In mode 24, time 1000 - timer plays the animation forward and time timer plays it
               // backward; outside mode 24 the last frame is shown.
               if (this.game.mode == 24 && GameState.getHotelLevel(space) < GameState.getMaxLevel()) {
                  this.overlaySprite.setTime(1000 - this.game.timer);
               } else if (this.game.mode == 24 && GameState.getHotelLevel(space) == GameState.getMaxLevel() && GameState.getHouseCount(space) == 0 && this.game.timer > 0) {
                  this.overlaySprite.setTime(this.game.timer);
               } else {
                  this.overlaySprite.setTime(this.overlaySprite.getDuration());
               }

               this.overlaySprite.draw(x + this.overlaySprite.getPosX(), y + this.overlaySprite.getPosY());
            } else {
               for(int house = 0; house < GameState.getMaxLevel() - 1; ++house) {
                  // In mode 24, houses from getHotelLevel up to getHouseCount (or below
                  // getHouseCount at the maximum level) play forward, houses from getHouseCount up
                  // to getHotelLevel play backward, and other houses at or above getHouseCount are
                  // skipped.
                  if (this.game.mode == 24 && (house < GameState.getHouseCount(space) && house >= GameState.getHotelLevel(space) || GameState.getHotelLevel(space) == GameState.getMaxLevel() && house < GameState.getHouseCount(space))) {
                     this.overlaySprite.setTime(1000 - this.game.timer);
                  } else if (this.game.mode == 24 && house >= GameState.getHouseCount(space) && house < GameState.getHotelLevel(space) && this.game.timer > 0) {
                     this.overlaySprite.setTime(this.game.timer);
                  } else {
                     if (house >= GameState.getHouseCount(space)) {
                        continue;
                     }

                     this.overlaySprite.setTime(this.overlaySprite.getDuration());
                  }

                  // Each house moves a third of a space divided by maxLevel - 1; with width 36 and
                  // maxLevel 5, houses sit at x offsets 0, 3, 6 and 9.
                  this.overlaySprite.draw(x + house * spaceWidth * dir / 3 / (GameState.getMaxLevel() - 1), y + house * spaceHeight / 3 / (GameState.getMaxLevel() - 1));
               }
            }
         }
      }

      this.paintPass(2);
      // Resets the origin so later drawing by other code is in screen coordinates.
      MonopolyCanvas.setOrigin(0, 0);
   }

   // Pass 0 draws pieces on spaces 11-29, pass 1 on spaces 10 and 30, pass 2 on the rest
   private void paintPass(int pass) {
      for(int i = 0; i < GameState.getPlayerCount(); ++i) {
         int player;
         if (pass == 0) {
            // Pass 0 walks drawOrder backward, so pieces with higher keys are drawn first on the
            // far half and are covered by the others.
            player = this.drawOrder[GameState.getPlayerCount() - i - 1];
         } else {
            player = this.drawOrder[i];
         }

         int endTime = 0;
         int startTime = 0;
         int pct = 0;
         int space;
         if (player == GameState.getCurrentPlayer() && this.game.subState == 3 && this.game.mode == 39) {
            int stepTime = this.getSequenceDuration(player, 2);
            // The move animation of the current player takes getSequenceDuration(3) ms, then stepTime
            // ms for each space from animData[1] down to animData[0]. The space and pct are
            // derived from elapsed within that time.
            endTime = stepTime * (this.game.animData[1] - this.game.animData[0]) + this.getSequenceDuration(player, 3);
            startTime = this.getSequenceDuration(player, 3);
            // The timer is turned into a space and a blend toward the next space. With animData 5
            // and 8, stepTime 200 and sequence 3 lasting 300: endTime is 900, timer 850 gives
            // space 5 at 25%, and timer 350 gives space 7 at 75%.
            if (this.game.timer > startTime && this.game.timer < endTime) {
               space = this.game.animData[1] - (this.game.timer - startTime) / stepTime;
               --space;
               pct = (stepTime - (this.game.timer - startTime) % stepTime) * 100 / stepTime;
            } else if (this.game.timer > startTime) {
               space = this.game.animData[0];
            } else {
               space = this.game.animData[1];
            }

            // Holding the piece exactly on animData[1] stops it from blending one space past its
            // destination.
            if (space == this.game.animData[1]) {
               pct = 0;
            }

            // animData values can run past 39 when a move passes space 0, so the index is wrapped
            // back onto the board.
            if (space >= 40) {
               space -= 40;
            }
         } else if (this.game.mode == 16 && player == GameState.getCurrentPlayer()) {
            space = this.game.animData[0];
         } else if (player == GameState.getCurrentPlayer() && this.game.mode == 39 && this.game.subState == 13 && this.game.timer > 4500) {
            space = GameState.getPiece(player).previousPosition;
         } else if (player == GameState.getCurrentPlayer() && GameState.current().isActive() && (this.game.mode == 22 || this.game.mode == 16)) {
            space = GameState.getPiece(player).previousPosition;
         } else if (player == GameState.getCurrentPlayer() && GameState.current().isActive() && this.game.mode == 39 && this.game.subState == 11) {
            space = GameState.getPiece(player).previousPosition;
         } else {
            space = GameState.getPiece(player).spaceIndex;
         }

         // A piece is drawn only when its space was drawn this frame and the space matches this
         // pass's range.
         if (this.spaceDrawn[space] && (pass != 0 || space > 10 && space < 30) && (pass != 1 || space == 10 || space == 30) && (pass != 2 || space < 10 || space > 30)) {
            int startX = this.laneX(player, space);
            int startY = this.laneY(player, space);
            int endX = startX;
            int endY = startY;
            if (GameState.getPiece(player).jailed || player == GameState.getCurrentPlayer() && this.game.subState == 14 && this.game.mode == 39) {
               if (!GameState.getPiece(player).jailed && this.game.timer >= this.getSequenceDuration(player, 6)) {
                  if (this.game.timer < this.getSequenceDuration(player, 6) + this.getSequenceDuration(player, 5)) {
                     // Between sequence 6 and sequence 6 + sequence 5 this goes from 0 to 100 as
                     // the timer falls, sliding the piece onto its jail lane.
                     pct = 100 * (this.getSequenceDuration(player, 5) - this.game.timer + this.getSequenceDuration(player, 6)) / this.getSequenceDuration(player, 5);
                  }
               } else {
                  pct = 100;
               }

               // The jail lane index lies past every normal lane, so a jailed piece shares the
               // space but sits outside the row of visiting pieces.
               endX = this.laneX(player + GameState.getPlayerCount() + 1, space);
               endY = this.laneY(player + GameState.getPlayerCount() + 1, space);
            } else if (pct != 0) {
               endX = this.laneX(player, (space + 1) % 40);
               endY = this.laneY(player, (space + 1) % 40);
            }

            // A blend by percentage: pct 0 gives the start point and pct 100 the end point.
            int drawX = (startX * (100 - pct) + endX * pct) / 100;
            int drawY = (startY * (100 - pct) + endY * pct) / 100;
            if (player == GameState.getCurrentPlayer() && this.game.mode == 39 && this.game.subState == 13 && this.game.timer > 4000 && this.game.timer < 6000) {
               // Maps the timer window 4000-6000 to t from 0 to 2000. The first and last 500 ms
               // add an eased lift of up to half the screen height, and the middle holds the piece
               // half a screen above its previous space. x is blended between the jail lane on
               // space 10 and the previous space.
               int t = this.game.timer - 3000 - 1000;
               drawX = this.laneX(player, GameState.current().previousPosition);
               int targetY = this.laneY(player, GameState.current().previousPosition);
               int jailX = this.laneX(player, 10);
               int jailY = this.laneY(player, 10);
               if (t < 500) {
                  drawX = this.game.easedPosition(jailX, drawX, t, 11000, 0);
                  drawY = this.game.easedPosition(jailY, targetY, t, 11000, 0) - this.game.easedPosition(this.game.screenHeight >> 1, 0, 500 - t, 500, 0);
               } else if (t > 1500) {
                  drawX = this.game.easedPosition(jailX, drawX, t + 9000, 11000, 0);
                  drawY = this.game.easedPosition(jailY, targetY, t + 9000, 11000, 0) - this.game.easedPosition(0, this.game.screenHeight >> 1, 500 - t + 500 + 1000, 500, 0);
               } else {
                  drawY = targetY - (this.game.screenHeight >> 1);
               }
            }

            // Sequence 0 is the resting pose; each branch below replaces it for the current
            // player's move or for the idle piece.
            this.pieceSprites[player].setSequence(0);
            if (player == GameState.getCurrentPlayer() && this.game.subState == 3 && this.game.mode == 39 && this.game.timer > endTime) {
               this.pieceSprites[player].setSequence(1);
               this.pieceSprites[player].setTime(this.pieceSprites[player].getDuration() - this.game.timer + endTime);
            } else if (player == GameState.getCurrentPlayer() && this.game.subState == 3 && this.game.mode == 39 && this.game.timer > startTime) {
               this.pieceSprites[player].setSequence(2);
               // The modulo repeats the step animation once for each space crossed.
               this.pieceSprites[player].setTime(this.pieceSprites[player].getDuration() - (this.game.timer - startTime) % this.pieceSprites[player].getDuration());
            } else if (player == GameState.getCurrentPlayer() && this.game.subState == 3 && this.game.mode == 39) {
               this.pieceSprites[player].startSequence(3, 0);
               this.pieceSprites[player].setTime(this.pieceSprites[player].getDuration() - this.game.timer);
            } else if (player == this.idlePiece) {
               this.pieceSprites[player].startSequence(4, 0);
               this.pieceSprites[player].setTime(this.pieceSprites[player].getDuration() - this.idleTimer);
            }

            if (player == GameState.getCurrentPlayer() && this.game.subState == 14 && this.game.mode == 39) {
               if (this.game.timer > this.getSequenceDuration(player, 6) + this.getSequenceDuration(player, 5)) {
                  this.pieceSprites[player].setSequence(1);
                  this.pieceSprites[player].setTime(this.pieceSprites[player].getDuration() - this.game.timer + this.getSequenceDuration(player, 6) + this.getSequenceDuration(player, 5));
               } else if (this.game.timer > this.getSequenceDuration(player, 6)) {
                  this.pieceSprites[player].setSequence(5);
                  this.pieceSprites[player].setTime(this.pieceSprites[player].getDuration() - this.game.timer + this.getSequenceDuration(player, 6));
               } else {
                  this.pieceSprites[player].setSequence(6);
                  this.pieceSprites[player].setTime(this.pieceSprites[player].getDuration() - this.game.timer);
               }

               // Shifting by 30 maps space 10 to 0, so a piece in jail is oriented like one on
               // spaces 0-9: not mirrored and without the +7 variant.
               space = (space + 30) % 40;
            } else if (GameState.getPiece(player).jailed) {
               this.pieceSprites[player].setSequence(6);
               this.pieceSprites[player].setTime(this.pieceSprites[player].getDuration());
               space = (space + 30) % 40;
            }

            if (space >= 20) {
               // The time is read before setSequence and restored after it, so the +7 variant for
               // spaces 20-39 continues at the same point in the animation.
               int time = this.pieceSprites[player].time;
               this.pieceSprites[player].setSequence(this.pieceSprites[player].sequence + 7);
               this.pieceSprites[player].setTime(time);
            }

            if (space >= 10 && space < 30) {
               // Pieces on spaces 10-29 are drawn mirrored.
               this.pieceSprites[player].drawWithFlags(drawX - (this.pieceSprites[player].getBoundsWidth() >> 1), drawY - (this.pieceSprites[player].getBoundsHeight() >> 1), AnimatedSprite.TILE_FLIP_X);
            } else {
               // Sprites are drawn centred on drawX, drawY by subtracting half their bounds.
               this.pieceSprites[player].draw(drawX - (this.pieceSprites[player].getBoundsWidth() >> 1), drawY - (this.pieceSprites[player].getBoundsHeight() >> 1));
            }
         }
      }

   }

   private boolean isInsideRight(int x, int y) {
      // True when x is right of the diamond's left edge at row y. The edge x comes from
      // easedPosition between the two vertices, with y's distance from the first vertex as
      // progress over their vertical gap. Rows above the top or below the bottom vertex give
      // false.
      return y <= this.cornerPoints[0][1] && y >= this.cornerPoints[2][1] ? (y > this.cornerPoints[1][1] ? x > this.game.easedPosition(this.cornerPoints[0][0], this.cornerPoints[1][0], y - this.cornerPoints[0][1], this.cornerPoints[1][1] - this.cornerPoints[0][1], 0) : x > this.game.easedPosition(this.cornerPoints[1][0], this.cornerPoints[2][0], y - this.cornerPoints[1][1], this.cornerPoints[2][1] - this.cornerPoints[1][1], 0)) : false;
   }

   private boolean isInsideLeft(int x, int y) {
      // Same method as isInsideRight for the right edge, using the bottom-right-top vertices; true
      // when x is left of that edge.
      return y > this.cornerPoints[0][1] || y < this.cornerPoints[2][1] ? false : (y > this.cornerPoints[3][1] ? x < this.game.easedPosition(this.cornerPoints[0][0], this.cornerPoints[3][0], y - this.cornerPoints[0][1], this.cornerPoints[3][1] - this.cornerPoints[0][1], 0) : x < this.game.easedPosition(this.cornerPoints[3][0], this.cornerPoints[2][0], y - this.cornerPoints[3][1], this.cornerPoints[2][1] - this.cornerPoints[3][1], 0));
   }

   private void setPosition(int x, int y) {
      // from and to are set equal, so a move still counting down leaves the camera here instead of
      // pulling it back.
      this.fromX = this.toX = this.curX = x;
      this.fromY = this.toY = this.curY = y;
   }

   /**
    * Centres the camera on a space at once, using the corner bounds for spaces 0, 10, 20 and 30.
    */
   public final void snapToSpace(int spaceSlot) {
      int spaceXPos = this.spaceX[spaceSlot];
      int spaceYPos = this.spaceY[spaceSlot];
      this.cornerSprite.setSequence(0);
      this.spaceSprite.setSequence(1);
      int xOffset;
      int yOffset;
      if (spaceSlot == 0 || spaceSlot == 10 || spaceSlot == 20 || spaceSlot == 30) {
         xOffset = this.cornerSprite.getBoundsWidth() >> 1;
         yOffset = this.cornerSprite.getBoundsHeight() >> 1;
      } else {
         xOffset = this.spaceSprite.getBoundsWidth() >> 1;
         yOffset = this.spaceSprite.getBoundsHeight() >> 1;
      }

      this.setPosition(spaceXPos + xOffset, spaceYPos + yOffset);
   }

   /**
    * Places the view on the given piece lane of a space.
    */
   public final void setPositionOnLane(int space, int lane) {
      this.setPosition(this.laneX(lane, space), this.laneY(lane, space));
   }

   public final void startMove(int targetX, int targetY, int duration) {
      // Starting from cur rather than from, a new move begun mid-move continues smoothly from
      // where the camera is.
      this.fromX = this.curX;
      this.fromY = this.curY;
      this.toX = targetX;
      this.toY = targetY;
      this.moveRemaining = duration;
      this.moveDuration = duration;
   }

   public final void startMoveToCenter(int space, int duration) {
      // Same target as snapToSpace, but reached over duration ms through update.
      int baseX = this.spaceX[space];
      int baseY = this.spaceY[space];
      this.cornerSprite.setSequence(0);
      this.spaceSprite.setSequence(1);
      int xOffset;
      int yOffset;
      if (space == 0 || space == 10 || space == 20 || space == 30) {
         xOffset = this.cornerSprite.getBoundsWidth() >> 1;
         yOffset = this.cornerSprite.getBoundsHeight() >> 1;
      } else {
         xOffset = this.spaceSprite.getBoundsWidth() >> 1;
         yOffset = this.spaceSprite.getBoundsHeight() >> 1;
      }

      this.startMove(baseX + xOffset, baseY + yOffset, duration);
   }

   public final void startMoveToLane(int space, int lane, int duration) {
      // Java evaluates laneX before laneY here, so the sprite sequences laneY relies on are
      // already set.
      this.startMove(this.laneX(lane, space), this.laneY(lane, space), duration);
   }
}
