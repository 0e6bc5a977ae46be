package unnamed;

/**
 * Holds menu, popup and board-screen state, turns raw key codes into menu movement or actions
 * according to mode, and carries out chosen actions by changing state, building drawList popups or
 * calling the GameState game model.
 */
public final class GameState2 {
        /**
         * Used by mapKey when key 18 is being remapped.
         */
        private int cursorRow;
        /**
         * Used by mapKey when key 17 is being remapped, and compared with 275 and 276 to decide
         * how key 13 is rewritten.
         */
        private int cursorCol;

        public Rect[] slots = new Rect[40];
        public Rect background = new Rect();
                public Rect body = new Rect();
                private Rect infoBox = new Rect();

        private boolean needsRedraw;
        private GameState gameState;
        public int mode;

        private int marginX;
        /**
         * Mode restored after a confirm when busy is set, instead of going back to state 2.
         */
        private int marginY;

        public boolean busy;
        /**
         * While set together with busy, all keys go to bottomMenu, and the next dispatchAction
         * call is read as a dialog choice.
         */
        private boolean dialogOpen;
        /**
         * Mode 1 moves on to state 2 only when this equals 2 and timer has run out.
         */
        private int fallDelay;

        /**
         * Set when dispatchAction has built a drawList popup; handleKey then sends keys to
         * drawList while drawList.dirty is set and busy is clear.
         */
        public boolean actionDone;
        /**
         * Marks a mode 24 popup that should close on action -2.
         */
        public boolean awaitingChoice;

        public MenuView drawList;
        public MenuView bottomMenu;

        public BoardRenderer animator;

        public int subState;
        public int timer;
        public int animTime;
        public int[] cellValues = new int[16];
        /**
         * Set to 1000 on the first press of key 4, that is when contentTop goes from 0 to 1.
         */
        public int lane1Timer;
        public int hoverIndex2;
        /**
         * Number of key 4 presses not yet released, kept at zero or more by handleKeyRelease.
         */
        public int contentTop;
        /**
         * Number of key 5 presses not yet released; its first press sets hoverIndex2 to 1000.
         */
        public int lane2Count;

        /**
         * The two parties of the mode 23 exchange; choices[1] is the one tested for being human.
         */
        public int[] choices = new int[2];
        public int countdown;
        /**
         * Step of the mode 23 exchange: 3 starts a new round, 6 waits for an answer, 4 and then 5
         * close the exchange.
         */
        public int lastChoice;
        public int activeSide;
        public boolean altLabels;
        public boolean dropReady;
        public boolean dirty;

        public int boardPos;
        public int activeId;
        public int hoverIndex3;
        public boolean closed;

        public int bonusValue;
        public int menuIndex;
        /**
         * Settings grid; column 3 of each row holds the chosen value that mode 3 copies into
         * MonopolyCanvas.unlockedFlags.
         */
        public int[][] menuTable = new int[16][5];
        public int count;

        public PackedText label;
        public PackedText priceLabel;
        /**
         * Argument array for PackedText.format, refilled before each formatted message.
         */
        public PackedText[] fonts = new PackedText[3];

        public int messageY;
        public int driftX;
        public int centerX;

        public int caretPos;
        private int argA;
        private int argB;
        private int argC;
        private int argD;
        /**
         * Set in mode 39 by key 14 or 1, and cleared in handleKeyRelease.
         */
        private boolean isLocked;

    /**
     * Always returns true, so every key counts as consumed. The checks run in a fixed order: hold
     * counters first, then key remapping, then an open dialog, mode 1, a pending popup, and last
     * the per-mode handling.
     */
    public final boolean handleKey(int type, int key) {
      // Repeated presses only raise the count; the timer is set on the first press only, so
      // holding both a second time does not restart it.
      if (key == 4) {
        contentTop++;
        if (contentTop == 1)
        lane1Timer = 1000;
      } else if (key == 5) {
        lane2Count++;
        if (lane2Count == 1)
        hoverIndex2 = 1000;
      }

      // Key 13 becomes 17 or 18 while a direction is held. The second check only applies when the
      // first did not fire, because a rewritten key is no longer 13.
      if (key == 13 && isRightHeld())
        if (cursorCol == 275) {
          key = 17;
        } else {
          key = 18;
        }
      if (key == 13 && isDownHeld())
        if (cursorCol == 276) {
          key = 17;
        } else {
          key = 18;
        }

      // A remapped key goes through mapKey with the matching cursor; a result of -1 swallows the
      // key.
      if (key == 17) {
        key = mapKey(cursorCol, key);
        if (key == -1)
          return true;
      } else if (key == 18)
        {
          key = mapKey(cursorRow, key);
          if (key == -1) {
            return true;
          }
        }

      // An open dialog during a busy phase takes input before any mode, so the mode handlers below
      // never see those keys.
      if ((dialogOpen) && (busy)) {
        bottomMenu.handleInput(type, key);
        return true;
      }
      // Key 13 asks the app to stop. Any other key leaves the screen only after timer reaches zero
      // and fallDelay equals 2; earlier keys are silently consumed.
      if (mode == 1) {
        if (key == 13) {
          MonopolyCanvas.requestStop();
        } else if ((timer <= 0) && (fallDelay == 2))
          changeState(2);
        return true;
      }

      // A popup built by dispatchAction captures keys until drawList is no longer dirty, unless
      // busy is set.
      if ((actionDone) && (drawList.dirty) && (!busy))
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
        handleExtraKey(key);
        return true;
      }

      // These three modes share scrolling and confirm handling. Confirm leaves through marginY
      // when busy, and to state 2 otherwise.
      if ((mode == 70) || (mode == 4) || (mode == 5)) {
        if (key == 2) {
          scrollUp();
          return true;
        }if (key == 3) {
          scrollDown();
          return true;
        }if (key == 13) {
          showHeader();
          if (busy) {
            flushPending(marginY);
            enterSubView();
            mode = marginY;
          } else {
            changeState(2);
          }
          return true;
        }
        if (mode == 4) {
          // The description is reloaded only when moveCursor2 changed the value in row 0. Its text
          // id is 46 plus that value, so value 1 loads id 47. Values 2 and 6 replace it with
          // formatted texts.
          int previousValue = menuTable[0][3];
          moveCursor2(key);
          if (menuTable[0][3] != previousValue) {
            label = MonopolyCanvas.loadText(46 + menuTable[0][3]);
            if (menuTable[0][3] == 2) {
              label = MonopolyCanvas.loadText(48);

              fonts[0] = MonopolyCanvas.loadText(56);
              fonts[1] = MonopolyCanvas.loadText(55);
              fonts[2] = MonopolyCanvas.loadText(59);
              // The price text is formatted from the first three arguments, then stored in
              // fonts[2] so the outer label embeds it.
              priceLabel = MonopolyCanvas.loadText(53).format(fonts);
              fonts[2] = priceLabel;
              label = label.format(fonts);
            } else if (menuTable[0][3] == 6) {
              // All three format slots receive the same text.
              fonts[0] = (fonts[1] = (fonts[2] = MonopolyCanvas.loadText(54)));

              label = label.format(fonts);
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
        handleKey2(type, key);
      }
      else if (mode == 39)
      {
        // The lock lasts until key 14 or 1 is released.
        if ((key == 14) || (key == 1))
          isLocked = true;
      }
      else if (mode == 3) {
        // Keys other than confirm only move the settings cursor. Confirm copies the grid into the
        // flags, applies audio, leaves, and saves settings.
        if (key != 13) {
          moveCursor2(key);

          return true;
        }
        MonopolyCanvas.unlockedFlags[0] = (menuTable[0][3] != 0);
        MonopolyCanvas.unlockedFlags[3] = (menuTable[2][3] != 0);
        // Row 3 drives two flags: any nonzero value sets flag 5, and only the value 2 sets flag 6.
        MonopolyCanvas.unlockedFlags[5] = (menuTable[3][3] != 0);
        MonopolyCanvas.unlockedFlags[6] = (menuTable[3][3] == 2);

        applyAudioSettings();

        if (busy) {
          flushPending(marginY);
          enterSubView();
          mode = marginY;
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
        // Key 14, 13 or 1 leaves this screen, using the same busy or state 2 choice as the
        // settings screens.
        if ((key == 14) || (key == 13) || (key == 1))
          if (busy) {
            flushPending(marginY);
            enterSubView();
            mode = marginY;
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
        contentTop -= 1;
      } else if (key == 5) {
        lane2Count -= 1;
      }
      // Clamping keeps a release without a matching press from pushing the counts below zero.
      if (contentTop < 0) {
        contentTop = 0;
      }
      if (lane2Count < 0) {
        lane2Count = 0;
      }
      // Because of the grouping, key 1 clears the lock whether or not it is set, while key 14
      // clears it only when it is set.
      if (((isLocked) && (key == 14)) || (key == 1))
        isLocked = false;
      return true;
    }

    /**
     * Runs a chosen menu action. A choice in an open dialog is handled first and returns early;
     * otherwise the current mode decides.
     */
    public final void dispatchAction(int action)
    {
      int score;

      int selected;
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

      int sound;

      // Cleared before every mode branch; branches that show a popup set it again, which makes
      // handleKey route the next keys to drawList.
      actionDone = false;
      switch (mode) {
      case 0:
        // Actions 64 and 65 set or clear flag 0. Any other action requests a stop, yet audio is
        // still applied and the state still moves to 1.
        if (action == 64) {
          MonopolyCanvas.unlockedFlags[0] = true;
        } else if (action == 65)
          MonopolyCanvas.unlockedFlags[0] = false;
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
            // A player in debt, or a jailed player who has already rolled, first gets a
            // confirmation carrying action 25; otherwise the turn moves straight to state 37.
            if ((GameState.current().isInDebt()) || ((GameState.current().isInJail()) && (GameState.current().hasRolled()))) {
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
            dirty = false;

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
        selected = GameState.applyCard();

        switch (selected) {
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
        // Starts a new round. dropReady and altLabels are set only when choices[1] is a computer
        // player that is not out, and no earlier rejection set dirty.
        if (lastChoice == 3) {
          GameState.nextRound();

          dropReady = false;
          altLabels = false;

          if ((!GameState.getPiece(choices[1]).human) && (!GameState.isOut(1)) && (!dirty)) {
            altLabels = (dropReady = true);
          }
          lastChoice = 2;

          // Swaps the active side. Switching to side 1 sets countdown to 50; switching back to
          // side 0 sets 0 when dropReady is set and 10 otherwise.
          if (activeSide == 0) {
            activeSide = 1;

            countdown = 50;
          } else {
            activeSide = 0;

            if (dropReady) {
              countdown = 0;
            } else {
              countdown = 10;
            }
          }
        } else if (lastChoice == 6) {
          // Cancel returns the exchange to step 2 without ending it.
          if ((action == 65) || (action == -2)) {
            lastChoice = 2;
          } else {
            if (action == 30) {
              if (!GameState.getPiece(choices[1]).human) {
                drawList.reset();

                // The computer answer decides the outcome. 8 accepts and finishes the exchange, 10
                // starts the next round with sides swapped, and any other value rejects. A
                // rejection ends the exchange when dirty is set; otherwise sides swap and the
                // exchange goes on.
                selected = GameState.getPiece(choices[1]).decide();

                if (selected == 8) {
                  GameState.markDone(0, true);
                  GameState.markDone(1, true);
                  GameState.finishExchange();
                  drawList.addPlainItemById(178);
                  paintBoard();

                  lastChoice = 4;
                } else if (selected == 10) {
                  GameState.nextRound();

                  lastChoice = 3;
                  activeSide = (activeSide == 0 ? 1 : 0);

                  drawList.addPlainItemById(181);
                } else {
                  if (dirty) {
                    GameState.abortExchange();

                    lastChoice = 4;
                  } else {
                    lastChoice = 3;
                    activeSide = (activeSide == 0 ? 1 : 0);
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
                lastChoice = 3;
                if (activeSide == 0)
                  buildConfirmMenu(choices[1]);
                else {
                  buildConfirmMenu(choices[0]);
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

              lastChoice = 4;
            }
            else if ((action == 32) || (action == 33))
            {
              GameState.abortExchange();

              drawList.reset();
              drawList.addPlainItemById(180);
              drawList.addPlainItemById(8);
              drawList.layout();
              actionDone = true;

              lastChoice = 4;
            }
          }
        } else if (lastChoice == 4) {
          lastChoice = 5;
        }
        else if (lastChoice == 5) {
          // The last step returns to the state kept in marginX.
          changeState(marginX);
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
          // The mortgage change is made for the player activeId. Here selected and sound hold text
          // ids for the result lines, and score holds the amount shown.
          if (GameState.isMortgaged(boardPos)) {
            GameState.getPiece(activeId).unmortgage(boardPos);
            selected = 214;
            sound = 215;

            score = GameState.unmortgageCost(boardPos);
          } else {
            GameState.getPiece(activeId).mortgage(boardPos);
            selected = 212;
            sound = 213;

            score = GameState.mortgageValue(boardPos);
          }

          drawList.reset();

          drawList.addPlainItemById(selected);

          drawList.addPlainItemById(282 + boardPos);

          drawList.addPlainItemById(sound);
          label = scoreText(score, 256);

          drawList.addItem(label);
          drawList.addPlainItemById(8);
          drawList.layout();

          awaitingChoice = true;
          actionDone = true;

          drawBoard2();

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
          drawBoard2();

          changeState(24);
          handleKey(0, 14);
        }

        return;
      case 28:
        closed = true;

        return;
      case 38:
        changeState(2);
        break;
      default:
        break;
      }
    }

    /**
     * Prepares the current mode before a busy phase returns to targetState; it does nothing while
     * busy is set.
     */
    private void flushPending(int targetState) {
      if (busy) {
        return;
      }
      switch (mode) {
      case 23:
        layoutTiles(argA, argB, argC, argC, argD);

        setSoftKeys(275, 271);
        break;
      case 24:
        // The square stays selected only when going on to selection state 25.
        if (targetState != 25) {
          boardPos = -1;
        }
        // Mode reads 39 only while drawBoard2 runs, and is then set back to 24.
        mode = 39;

        drawBoard2();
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
      hoverIndex2 = (lane2Count = contentTop = lane1Timer = 0);
    }

    private PackedText buildPrompt(PackedText prefix)
    {
      // Builds the dice line from GameState's two dice and their total, for example the parts 3, " + ",
      // 4, " = ", 7 when the dice show 3 and 4.
      return new PackedText("")
        .fromInt(GameState.getDieValue(0))
        .concatString(" + ")
        .fromInt(GameState.getDieValue(1))
        .concatString(" = ")
        .fromInt(GameState.diceTotal());
    }
  }
