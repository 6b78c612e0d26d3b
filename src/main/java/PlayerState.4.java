/*
 * Keeps one player's bag, equipment flags, growth counters and derived stats, and runs the menu
 * and scene steps that spend or grant items through game.addReward. The bag is four parallel
 * arrays (argQueue, cellTypes, cellCounts, bagSlots) whose first bagCount entries are live.
 * Removal keeps those entries packed at the front and refunds part of their cost. Counters pair
 * enemyHp, a value that rises by one each time its partner in enemyY passes a threshold and stops
 * moving at 100, with enemyY as the progress toward that threshold. Every method first checks one
 * static token against SplashCanvas.keyTable and does nothing, or returns a neutral value, on
 * mismatch.
 */
import javax.microedition.lcdui.Image;

public class PlayerState implements Screen {
   boolean paused = false;
   int phase = 0;
   boolean visible = false;
   int scrollX;
   int scrollY;
   int offsetX;
   int offsetY;
   byte modeB;
   GameCanvas game;
   Image[][] tileImages;
   Image[] heroImages;
   Image[] effectImages;
   Image[] effectImages2;
   int aniCtr;
   int hitPoints;
   int selectItemIdx;
   int selectKeyIdx;
   int pauseTimer;
   int lastRow;
   int chatMax;
   int tickCount = 0;
   int battleTurns = 8;
   int cursorY2 = -1;
   GameData rowCache;
   int idleCounter;
   int stateChange;
   ScriptRunner sr;
   Actor state;
   Actor stateB;
   int comboCount = 0;
   int[] stats;
   /**
    * Per-slot counter value; slots 6 to 15, 16 onward and 22 onward are driven by different
    * methods with different thresholds.
    */
   int[] enemyHp;
   int[] cooldowns;
   /**
    * Progress toward the next rise of the matching enemyHp slot; reset to 0 on each rise, so any
    * surplus is discarded.
    */
   int[] enemyY;
   int[] bonusIds;
   /**
    * Row of scene data: indices 0 and 1 go to setSlotState, 2 picks a menu or talk, 3 is a reward
    * id and 6 an item or chat code.
    */
   int[] mpBars;
   int cameraY;
   /**
    * Type of each bag entry, or -1 for a cleared slot; together with argQueue it forms the key
    * that findArgSlot and removeArgEntry match on.
    */
   byte[] cellTypes;
   byte[] argQueue;
   /**
    * Per-entry count, raised by applyBondEffect but never above displayFrames[type][1].
    */
   byte[] cellCounts;
   /**
    * Indexed by type: set to 0 when unequipped, 1 by applyEquipCost with slot 1, and 2 after a
    * paid use in processMenuAction.
    */
   byte[] equippedFlags;
   byte[] fixedSlots;
   byte[] beltSlots;
   byte[] bagSlots;
   byte flagA2;
   byte flagB2;
   /**
    * Number of live bag entries; processMenuAction only allows adding while it is below blinkRate.
    */
   byte bagCount;
   byte blinkRate = 5;
   /**
    * Per-type byte table: [0] selects the kind, [1] the maximum count, and [2] and [3] the second
    * and third cost amounts, read through RecordStores.toUnsigned.
    */
   byte[][] displayFrames;
   /**
    * Per-type int table: column 6 holds a bond code, columns 7, 9 and 10 the three cost ids, and
    * column 8 the first cost amount.
    */
   int[][] cellData;
   byte stateFlag = 0;
   byte modeA = 0;
   byte chatCounter;
   int chatPos = -1;
   int[] chatWidths;
   int lastAction = -1;
   boolean auraActive = false;
   byte tempSlot = -1;
   boolean isFleeing = false;
   // Integrity tokens; each method returns early unless its token matches SplashCanvas.keyTable.
   public static int TOKEN_PANEL = 7272;
   public static int TOKEN_ITEM = 4776;
   public static int ITEM_SEED = 43286;
   public static int RESET_SEED = 63537;
   public static int MUSIC_SEED = 25880;
   public static int TOKEN_MSG = 57805;
   public static int LOAD_SEED = 22354;
   public static int TOKEN_STATS = 42371;

   /**
    * Linear search of the live entries for the first one with both the given type and arg; returns
    * its count, -1 if none matches, and 0 on token mismatch.
    */
   private byte findArgSlot(byte type, int arg) {
      if (LOAD_SEED != SplashCanvas.keyTable[6]) {
         return 0;
      }
      for (int i = 0; i < this.bagCount; i++) {
         if (this.argQueue[i] == arg && this.cellTypes[i] == type) {
            return this.cellCounts[i];
         }
      }
      return -1;
   }

   /**
    * Bond codes are read as decimal fields: code / 10000 picks the rule, code % 100 is the low
    * field, and code % 10000 / 100 is the middle field. For example, 20305 is rule 2, middle 3,
    * low 5, and it matches when type is 5 and y is 3. Only entries with arg 1 whose kind is 2 are
    * scanned. The first match returns at once, even when its count is already at the maximum.
    * Codes with a rule above 3 never match.
    */
   private void applyBondEffect(int type, int arg, int x, int y) {
      if (TOKEN_STATS != SplashCanvas.keyTable[7]) {
         return;
      }
      int found = -1;
      byte maxVal = -1;

      for (int i = 0; i < this.bagCount; i++) {
         int temp = -1;
         // maxVal is refreshed only together with temp, so it always belongs to the entry being
         // tested.
         if (this.argQueue[i] == 1 && this.displayFrames[this.cellTypes[i]][0] == 2) {
            temp = this.cellData[this.cellTypes[i]][6];
            maxVal = this.displayFrames[this.cellTypes[i]][1];
         }

         if (temp > -1) {
            switch (temp / 10000) {
               case 0:
                  if (type == temp % 100) {
                     if (this.cellCounts[i] < maxVal) {
                        this.cellCounts[i]++;
                     }

                     return;
                  }
                  break;
               case 1:
                  if (x == temp % 100) {
                     if (this.cellCounts[i] < maxVal) {
                        this.cellCounts[i]++;
                     }

                     return;
                  }
                  break;
               case 2:
                  // Rule 2 also records the matching entry in lastAction and sets chatWidths[0] to
                  // 10 before returning.
                  if (type == temp % 100 && y == temp % 10000 / 100) {
                     this.lastAction = i;
                     if (this.cellCounts[i] < maxVal) {
                        this.cellCounts[i]++;
                     }

                     this.chatWidths[0] = 10;
                     return;
                  }
                  break;
               case 3:
                  if (type == temp % 100 && arg == temp % 10000 / 100) {
                     if (this.cellCounts[i] < maxVal) {
                        this.cellCounts[i]++;
                     }

                     return;
                  }
            }
         }
      }
   }

   /**
    * With arg 1, the equipped flag is cleared and setSlotState is told about the type's column 0
    * before the entry leaves the bag. The entry is removed for any arg.
    */
   public void onEquipChange(byte idx, byte arg) {
      if (TOKEN_PANEL != SplashCanvas.keyTable[0]) {
         return;
      }
      if (arg == 1) {
         this.equippedFlags[idx] = 0;
         this.setSlotState(this.cellData[idx][0], idx, arg);
      }

      this.removeArgEntry(idx, arg);
   }

   /**
    * Which target a column points at comes from cellData[type][stat]: 0 lowers stats[3] and 1
    * lowers game.animFrame, and any other value changes nothing. Both targets are clamped at 0.
    * For column 7 the amount is half of cellData[type][8]. For other columns it is half of the
    * converted displayFrames[type][extra], so odd amounts round down.
    */
   public void applyStatPenalty(byte type, byte n, int stat, byte extra) {
      if (TOKEN_ITEM != SplashCanvas.keyTable[1]) {
         return;
      }
      if (stat == 7) {
         if (this.cellData[type][stat] == 0) {
            this.stats[3] -= this.cellData[type][8] / 2;
            if (this.stats[3] < 0) {
               this.stats[3] = 0;
            }
         } else if (this.cellData[type][stat] == 1) {
            this.game.animFrame -= this.cellData[type][8] / 2;
            if (this.game.animFrame < 0) {
               this.game.animFrame = 0;
            }
         }
      } else if (this.cellData[type][stat] == 0) {
         this.stats[3] -= RecordStores.toUnsigned(this.displayFrames[type][extra]) / 2;
         if (this.stats[3] < 0) {
            this.stats[3] = 0;
         }
      } else if (this.cellData[type][stat] == 1) {
         this.game.animFrame -= RecordStores.toUnsigned(this.displayFrames[type][extra]) / 2;
         if (this.game.animFrame < 0) {
            this.game.animFrame = 0;
         }
      }
   }

   /**
    * Removes the first entry matching type and arg, after refunding half of its three cost
    * components. These are the same columns 7/8, 9/[2] and 10/[3] that tryUseCost charges.
    */
   public void removeArgEntry(byte type, byte arg) {
      if (TOKEN_PANEL != SplashCanvas.keyTable[0]) {
         return;
      }
      int start = 0;

      for (int i = 0; i < this.bagCount; i++) {
         if (this.argQueue[i] == arg && this.cellTypes[i] == type) {
            this.applyStatPenalty(type, arg, 7, (byte)8);
            this.applyStatPenalty(type, arg, 9, (byte)2);
            this.applyStatPenalty(type, arg, 10, (byte)3);
            // The last live entry can be cleared in place. Any other match records start as i + 1,
            // which is always at least 1, so start 0 unambiguously means no shift is needed.
            if (i == this.bagCount - 1) {
               this.argQueue[i] = -1;
               this.cellTypes[i] = -1;
               this.cellCounts[i] = 0;
               this.bagSlots[i] = 0;
               this.bagCount--;
            } else {
               start = i + 1;
            }

            break;
         }
      }

      // Close the gap left by the removed entry.
      if (start > 0) {
         // Example: with bagCount 4 and a match at index 1, entries 2 and 3 move to 1 and 2,
         // bagCount becomes 3, and slot 3 is reset to -1, -1, 0, 0.
         for (int i = start; i < this.bagCount; i++) {
            this.argQueue[i - 1] = this.argQueue[i];
            this.cellTypes[i - 1] = this.cellTypes[i];
            this.cellCounts[i - 1] = this.cellCounts[i];
            this.bagSlots[i - 1] = this.bagSlots[i];
         }

         this.bagCount--;
         this.cellTypes[this.bagCount] = -1;
         this.argQueue[this.bagCount] = -1;
         this.cellCounts[this.bagCount] = 0;
         this.bagSlots[this.bagCount] = 0;
      }
   }

   /**
    * Works out a local mode pair, then acts on game.selectedSlot. Slot 1 grants or stores the
    * item, and slot 2 pays the cost and uses it. The locals modeA and modeB shadow the fields of
    * the same names; the code below writes only the fields this.modeA and this.modeB.
    */
   public void processMenuAction() {
      if (TOKEN_MSG != SplashCanvas.keyTable[5]) {
         return;
      }
      int pos = 0;
      int charge = 0;
      int chargeRate = 0;
      int mana = -1;
      int remove = 0;
      int currentCount = 0;
      byte modeA = 0;
      byte modeB = 0;
      // With an attached state and a pending stateB, the pair comes from the rowCache entry at
      // stateB's layer. Otherwise it comes from rowCache.mode and rowCache.variant.
      if (this.state.attached != null && this.stateB != null) {
         if (this.flagB2 == 9) {
            this.stateB.layer = 1;
         }

         // flagB2 values 21 and 22 force mode 0, and 21 also forces modeB to 21. A stored -1 is
         // treated as mode 0.
         if (this.flagB2 != 21 && this.flagB2 != 22) {
            modeA = this.rowCache.widths[this.stateB.layer];
         } else {
            modeA = 0;
         }

         if (this.flagB2 == 21) {
            modeB = 21;
         } else {
            modeB = this.rowCache.heights[this.stateB.layer];
         }

         if (modeA == -1) {
            modeA = 0;
         }
      } else {
         modeA = this.rowCache.mode;
         modeB = this.rowCache.variant;
      }

      if (modeA == 0) {
         if (this.game.selectedSlot == 1) {
            int reward;
            if (this.mpBars[3] > -1) {
               // n becomes 0 when mpBars[3] / 100000 is 1, and 1 otherwise. applyEquipCost derives
               // its kind the same way.
               int n = this.mpBars[3] / 100000 != 1 ? 1 : 0;
               reward = this.game.addReward(this.mpBars[3], n, 1, false, 0);
               if (reward == 1) {
                  this.addMessage(this.mpBars[3], n);
               } else if (reward == 0) {
                  this.addMessage(-1, 0);
               }
            } else {
               reward = 1;
            }

            if (reward == 1) {
               // A successful grant clears the rowCache entry it came from, so the same choice is
               // not offered again.
               if (this.state.attached != null && this.stateB != null) {
                  this.rowCache.widths[this.stateB.layer] = -1;
                  this.rowCache.heights[this.stateB.layer] = -1;
               } else {
                  this.rowCache.mode = -1;
                  this.rowCache.variant = -1;
               }

               this.setSlotState(this.mpBars[1], this.flagB2, (byte)0);
               // When fixedSlots[0] is above 1, fixedSlots[1] becomes stateChange and the idle
               // counter restarts. Value 2 then starts a chat at mpBars[6] % 100, and value 3
               // starts a timer of 1 tick when game.dirty is set and 5 otherwise.
               if (this.fixedSlots[0] > 1) {
                  this.stateFlag = this.fixedSlots[0];
                  this.stateChange = this.fixedSlots[1];
                  this.idleCounter = 0;
               }

               if (this.fixedSlots[0] == 2) {
                  this.chatCounter = 0;
                  this.chatPos = this.mpBars[6] % 100;
               } else if (this.fixedSlots[0] == 3) {
                  int n = 0;
                  int delay;
                  if (this.game.dirty) {
                     delay = 1;
                  } else {
                     delay = 5;
                  }

                  this.startTimer(delay);
               }

               this.flagA2 = 1;
               this.game.setDialogMessage(7, 0);
            } else if (reward == 0) {
               if (this.modeB == 3) {
                  this.sr.step();
               }

               this.game.setDialogMessage(6, 0);
            }
         } else if (this.game.selectedSlot == 2) {
            // The first call, with check true, only tests whether every cost can be met, so
            // nothing is spent when it fails. The effect runs next, and the second call with check
            // false actually pays.
            if (!this.tryUseCost((byte)0, this.flagB2, this.mpBars, this.fixedSlots, true)) {
               this.modeA = 0;
               this.game.setDialogMessage(55, 0);
               return;
            }

            switch (this.fixedSlots[0]) {
               case 1:
                  this.game.consumeBagItem(this.mpBars[6], (int)this.fixedSlots[1], false);
                  break;
               case 2:
                  this.stateFlag = 0;
                  this.stateChange = 0;
                  this.idleCounter = 0;
                  this.chatPos = -1;
            }

            this.tryUseCost((byte)0, this.flagB2, this.mpBars, this.fixedSlots, false);
            this.state.attached = this.stateB;
            this.flagA2 = 2;
            this.modeA = 1;
         }

         // Runs after both mode-0 branches, so the pending state is dropped whether the action
         // succeeded or not.
         this.stateB = null;
      } else if (modeA == 1) {
         if (this.game.selectedSlot == 1) {
            // blinkRate serves as the bag capacity. A new entry is only started, through
            // actionMode 5 and tempSlot, while bagCount is below it.
            if (this.bagCount < this.blinkRate) {
               this.game.actionMode = 5;
               this.tempSlot = modeB;
               this.game.setDialogMessage(34, 2);
            } else {
               this.stateB = null;
               this.game.setDialogMessage(70, 0);
            }
         } else if (this.game.selectedSlot == 2) {
            // Same check, effect, pay order as mode 0. Here option 1 makes tryUseCost remove the
            // bag entry as part of paying.
            if (!this.tryUseCost((byte)1, modeB, this.cellData[modeB], this.displayFrames[modeB], true)) {
               this.game.setDialogMessage(55, 0);
               return;
            }

            switch (this.displayFrames[modeB][0]) {
               case 1:
                  if (this.cellData[modeB][6] > -1) {
                     // Kind 1 items with a linked item either remove it outright, when its code /
                     // 100000 is 1, or consume displayFrames[modeB][1] of it. The last flag passed
                     // is true only when equippedFlags[15] is 1.
                     if (this.rowCache.codes[this.cellData[modeB][6]] / 100000 == 1) {
                        this.game.removeBagItem(this.cellData[modeB][6]);
                     } else if (this.equippedFlags[15] == 1) {
                        this.game.consumeBagItem(this.cellData[modeB][6], (int)this.displayFrames[modeB][1], true);
                     } else {
                        this.game.consumeBagItem(this.cellData[modeB][6], (int)this.displayFrames[modeB][1], false);
                     }
                  }
            }

            this.tryUseCost((byte)1, modeB, this.cellData[modeB], this.displayFrames[modeB], false);
            this.equippedFlags[modeB] = 2;
            this.stateB = null;
         }
      }
   }

   /**
    * Grants data[3] the same way processMenuAction does. A result of 2 or more still shows the
    * message, but only exactly 1 queues the command and clears both the layer entry and
    * rowCache.mode/variant. stateB must be non-null, since its layer is read. stateB and tempSlot
    * are always cleared on exit past the token check.
    */
   private void applyEquipCost(byte slot, byte flag, int[] data, byte[] display) {
      if (TOKEN_PANEL != SplashCanvas.keyTable[0]) {
         return;
      }
      int count = -1;
      int chargeRate = 0;
      int reward = -1;
      if (data[3] > -1) {
         int kind = data[3] / 100000 != 1 ? 1 : 0;
         reward = this.game.addReward(data[3], kind, 1, false, 0);
         if (reward >= 1) {
            this.addMessage(data[3], kind);
         } else if (reward == 0) {
            this.addMessage(-1, 0);
         }
      } else {
         reward = 1;
      }

      if (reward == 1) {
         this.queueCommand(flag, slot);
         this.rowCache.widths[this.stateB.layer] = -1;
         this.rowCache.heights[this.stateB.layer] = -1;
         this.rowCache.mode = -1;
         this.rowCache.variant = -1;
         this.setSlotState(data[1], flag, slot);
         if (slot == 1) {
            this.equippedFlags[flag] = 1;
         }

         this.game.setDialogMessage(7, 0);
      } else if (reward == 0) {
         this.game.setDialogMessage(6, 0);
      }

      this.stateB = null;
      this.tempSlot = -1;
   }

   /**
    * Charges three components: id data[7] with amount data[8], id data[9] with the converted
    * display[2], and id data[10] with the converted display[3]. An id equal to 1 multiplies its
    * amount by 100, so data[9] = 1 with display[2] = 3 costs 300. In check mode it returns false
    * at the first component addReward reports as 0.
    */
   private boolean tryUseCost(byte option, byte currentCount, int[] data, byte[] display, boolean check) {
      if (TOKEN_ITEM != SplashCanvas.keyTable[1]) {
         return false;
      }
      int count = -1;
      int allow = 1;
      if (data[7] == 1) {
         allow = 100;
      } else {
         allow = 1;
      }

      int hp = this.game.addReward(data[7], data[8] * allow, 1, check, 0);
      if (check) {
         if (hp == 0) {
            return false;
         }
      } else if (hp >= 1) {
         this.addMessage(data[7], data[8] * allow);
      } else if (hp == 0) {
         this.addMessage(-1, 0);
      }

      int mana1 = RecordStores.toUnsigned(display[2]);
      if (data[9] == 1) {
         allow = 100;
      } else {
         allow = 1;
      }

      // An id of -1 skips the component: hp becomes -1, which neither fails the check nor adds a
      // message. A linked code whose value / 100000 is 1 is charged 0.
      if (data[9] > -1) {
         if (this.rowCache.codes[data[9]] / 100000 == 1) {
            mana1 = 0;
         }

         hp = this.game.addReward(data[9], mana1 * allow, 1, check, 0);
      } else {
         hp = -1;
      }

      if (check) {
         if (hp == 0) {
            return false;
         }
      } else if (hp >= 1) {
         this.addMessage(data[9], mana1 * allow);
      } else if (hp == 0) {
         this.addMessage(-1, 0);
      }

      mana1 = RecordStores.toUnsigned(display[3]);
      if (data[10] == 1) {
         allow = 100;
      } else {
         allow = 1;
      }

      if (data[10] > -1) {
         if (this.rowCache.codes[data[10]] / 100000 == 1) {
            mana1 = 0;
         }

         hp = this.game.addReward(data[10], mana1 * allow, 1, check, 0);
      } else {
         hp = -1;
      }

      if (check) {
         if (hp == 0) {
            return false;
         }
      } else if (hp >= 1) {
         this.addMessage(data[10], mana1 * allow);
      } else if (hp == 0) {
         this.addMessage(-1, 0);
      }

      // Only the paying pass has side effects beyond addReward. With a non-zero option it also
      // clears the rowCache layer entry and removes the bag entry, which refunds half through
      // applyStatPenalty.
      if (!check) {
         if (option != 0) {
            this.rowCache.widths[this.stateB.layer] = -1;
            this.rowCache.heights[this.stateB.layer] = -1;
            this.removeArgEntry(currentCount, option);
         }

         this.game.setDialogMessage(8, 0);
      }

      return true;
   }

   /**
    * Two one-time branches run a script and switch to mode 3. The first runs at flagB2 14 in
    * episode 0 with script 28, and the second at flagB2 29 with script 54. They share isFleeing,
    * which this class only ever sets, so once either has run, later calls take the normal advance.
    */
   public void advanceScene() {
      if (TOKEN_ITEM != SplashCanvas.keyTable[1]) {
         return;
      }
      int step = 0;
      if (this.game.counter2 == 0 && this.flagB2 == 14 && !this.isFleeing) {
         this.sr.lastInput = 28;
         this.game.loadResource(19, 28, 0, 0);
         this.sr.restart();
         this.isFleeing = true;
         this.changeMode((byte)3);
      } else {
         this.modeA = 0;
         this.flagA2 = 0;
         if (this.flagB2 == 29 && !this.isFleeing) {
            this.sr.lastInput = 54;
            this.game.loadResource(19, 54, 0, 0);
            this.isFleeing = true;
            this.sr.restart();
            this.changeMode((byte)3);
         } else {
            // The normal advance moves to the next stage. Below 30 it clears the five belt slots
            // and loads stage data; an mpBars[2] such as 1007 (1007 / 1000 is 1) opens menu 7, and
            // any other value loads talk data instead.
            this.flagB2++;
            if (this.flagB2 < 30) {
               for (int i = 0; i < 5; i++) {
                  this.beltSlots[i] = 0;
               }

               this.game.loadResource(16, this.flagB2, 0, 0);
               if (this.mpBars[2] / 1000 == 1) {
                  this.openMenuAt(this.mpBars[2] % 1000);
               } else {
                  this.game.loadTalkData(1, this.mpBars[2]);
                  this.setSlotState(this.mpBars[0], this.flagB2, (byte)0);
               }
            }

            if (this.flagB2 == 10) {
               this.flagA2 = 1;
            } else if (this.flagB2 == 22) {
               if (this.flagA2 == 0) {
                  this.flagA2 = 1;
               }
            }
         }
      }
   }

   public void openMenuAt(int index) {
      if (MUSIC_SEED != SplashCanvas.keyTable[4]) {
         return;
      }
      // stateB is captured before the mode change so processMenuAction can later read the attached
      // state's layer.
      this.stateB = this.state.attached;
      this.sr.lastInput = index;
      this.game.loadResource(19, this.sr.lastInput, 0, 0);
      this.changeMode((byte)3);
   }

   /**
    * Quality is capped at 3, and the cached image is dropped before reloading. The "" between the
    * episode and frame concatenates the digits rather than adding them: index 12, episode 0 and
    * frame 3 give "h/12_13.idb", and frame -1 gives "h/12_0.idb".
    */
   public void loadTileImage(int index, int frame, boolean rebuild, int quality) {
      if (LOAD_SEED != SplashCanvas.keyTable[6]) {
         return;
      }
      if (quality > 3) {
         quality = 3;
      }

      this.tileImages[0][index] = null;

      if (rebuild) {
         this.game.loadTileBytes(0, "h/" + index + "_" + (this.game.counter2 + 1) + "" + frame + ".idc", index);
      }

      if (frame == -1) {
         this.game.loadImageFrames(0, "h/" + index + "_0" + ".idb", index, quality);
      } else {
         this.game.loadImageFrames(0, "h/" + index + "_" + (this.game.counter2 + 1) + "" + frame + ".idb", index, quality);
      }
   }

   /**
    * Returns the first index of a category for episodes 0 and 1, and -1 for any other category or
    * episode. For example, category 3 in episode 1 starts at 53.
    */
   private int mapTileIndexA(int base) {
      if (TOKEN_PANEL != SplashCanvas.keyTable[0]) {
         return 0;
      }
      // Start index of each category; differs per episode.
      if (this.game.counter2 == 0) {
         switch (base) {
            case 0: return 0;
            case 1: return 4;
            case 2: return 46;
            case 3: return 55;
            case 4: return 81;
            default: return -1;
         }
      } else if (this.game.counter2 == 1) {
         switch (base) {
            case 0: return 0;
            case 1: return 4;
            case 2: return 44;
            case 3: return 53;
            case 4: return 67;
            default: return -1;
         }
      }
      return -1;
   }

   /**
    * Inverse of mapTileIndexA. For example, in episode 1 index 50 falls between 44 and 53, so it
    * is category 2. Indices past the last boundary, or in any other episode, fall through to 4.
    */
   private int tileCategory(int index) {
      if (TOKEN_PANEL != SplashCanvas.keyTable[0]) {
         return 0;
      }
      // Category of an index; boundaries match mapTileIndexA for each episode.
      if (this.game.counter2 == 0) {
         if (index < 4) return 0;
         if (index < 46) return 1;
         if (index < 55) return 2;
         if (index < 81) return 3;
      } else if (this.game.counter2 == 1) {
         if (index < 4) return 0;
         if (index < 44) return 1;
         if (index < 53) return 2;
         if (index < 67) return 3;
      }
      return 4;
   }

   public void resetCounter(int index) {
      if (TOKEN_ITEM != SplashCanvas.keyTable[1]) {
         return;
      }
      // Restarts a counter at value 1 with no progress and no cooldown.
      this.enemyHp[index] = 1;
      this.cooldowns[index] = 0;
      this.enemyY[index] = 0;
   }

   private void applyClassBonus() {
      if (RESET_SEED != SplashCanvas.keyTable[3]) {
         return;
      }
      // Each multiple of 6 up to 24 resets one pair of slots starting at 8 + 2 * (combo / 6 - 1);
      // for example, combo 12 resets slots 10 and 11.
      if (this.state.combo == 6) {
         this.resetCounter(8);
         this.resetCounter(9);
      } else if (this.state.combo == 12) {
         this.resetCounter(10);
         this.resetCounter(11);
      } else if (this.state.combo == 18) {
         this.resetCounter(12);
         this.resetCounter(13);
      } else if (this.state.combo == 24) {
         this.resetCounter(14);
         this.resetCounter(15);
      }
   }

   public void advanceCounter(int slot) {
      if (RESET_SEED != SplashCanvas.keyTable[3]) {
         return;
      }
      // A value of 100 is the cap: once reached, the slot never advances.
      if (this.enemyHp[slot] == 100) {
         return;
      }

      this.enemyY[slot]++;
      // When pageTitles[2] is 184 and the progress lands on a multiple of 5, one extra step is
      // added, so that step gains 2.
      if (this.game.pageTitles[2] > -1 && this.game.pageTitles[2] == 184 && this.enemyY[slot] % 5 == 0) {
         this.enemyY[slot]++;
      }

      // The threshold grows with the square of the value. For value 3 it is 3 * 30 * 3 / 2 = 135,
      // so progress must reach 136.
      if (this.enemyY[slot] > this.enemyHp[slot] * 30 * this.enemyHp[slot] / 2) {
         this.enemyHp[slot]++;
         this.enemyY[slot] = 0;
      }
   }

   public void advanceTimers() {
      if (MUSIC_SEED != SplashCanvas.keyTable[4]) {
         return;
      }
      // If any of slots 6 to 15 is at 100, the whole method stops, including level checks for the
      // other slots.
      for (int i = 6; i <= 15; i++) {
         if (this.enemyHp[i] == 100) {
            return;
         }
      }

      if (this.comboCount == 1) {
         this.enemyY[6]++;
         if (this.game.pageTitles[2] > -1 && this.game.pageTitles[2] == 184 && this.enemyY[6] % 5 == 0) {
            this.enemyY[6]++;
         }
      } else if (this.comboCount == 2) {
         this.enemyY[7]++;
         if (this.game.pageTitles[2] > -1 && this.game.pageTitles[2] == 184 && this.enemyY[7] % 5 == 0) {
            this.enemyY[7]++;
         }
      } else if (this.game.flagByte > 0) {
         if (this.comboCount == 3) {
            this.enemyY[6 + this.game.flagByte * 2]++;
            if (this.game.pageTitles[2] > -1 && this.game.pageTitles[2] == 184 && this.enemyY[6 + this.game.flagByte * 2] % 5 == 0) {
               this.enemyY[6 + this.game.flagByte * 2]++;
            }
         } else if (this.comboCount == 4) {
            this.enemyY[7 + this.game.flagByte * 2]++;
            if (this.game.pageTitles[2] > -1 && this.game.pageTitles[2] == 184 && this.enemyY[7 + this.game.flagByte * 2] % 5 == 0) {
               this.enemyY[7 + this.game.flagByte * 2]++;
            }
         }
      }

      for (int i = 6; i <= 15; i++) {
         // Evaluated left to right as integers: value 2 gives 2 * 60 * 2 * 2 / 3 = 160, so
         // progress must reach 161.
         if (this.enemyY[i] > this.enemyHp[i] * 60 * this.enemyHp[i] * 2 / 3) {
            this.enemyHp[i]++;
            this.enemyY[i] = 0;
         }
      }
   }

   public void addCounterProgress(int slot, int amount) {
      if (TOKEN_PANEL != SplashCanvas.keyTable[0]) {
         return;
      }
      if (this.enemyHp[slot + 22] == 100) {
         return;
      }

      // Slots from 22 up rise linearly: value 4 needs progress above 400. If 390 gains 50, the
      // value becomes 5 and progress resets to 0, losing the surplus.
      this.enemyY[slot + 22] += amount;
      if (this.game.pageTitles[2] > -1 && this.game.pageTitles[2] == 184 && this.enemyY[slot + 22] % 5 == 0) {
         this.enemyY[slot + 22]++;
      }

      if (this.enemyY[slot + 22] > this.enemyHp[slot + 22] * 100) {
         this.enemyHp[slot + 22]++;
         this.enemyY[slot + 22] = 0;
      }
   }

   public void advanceSlotCounter(int slot) {
      if (TOKEN_STATS != SplashCanvas.keyTable[7]) {
         return;
      }
      if (this.enemyHp[slot + 16] == 100) {
         return;
      }
      // Progress is added only on frames divisible by 200. The bonus step below is checked on
      // every call, though.
      if (this.game.frame % 200 == 0) {
         this.enemyY[slot + 16]++;
      }

      // While the aura is active, a slot above its threshold is pulled back by one instead of
      // rising, so the value is held.
      if (this.auraActive && this.enemyY[slot + 16] > this.enemyHp[slot + 16] * 60 * this.enemyHp[slot + 16] * 2 / 3) {
         this.enemyY[slot + 16]--;
      } else {
         if (this.game.pageTitles[2] > -1 && this.game.pageTitles[2] == 184 && this.enemyY[slot + 16] % 5 == 0) {
            this.enemyY[slot + 16]++;
         }

         if (this.enemyY[slot + 16] > this.enemyHp[slot + 16] * 60 * this.enemyHp[slot + 16] * 2 / 3) {
            this.enemyHp[slot + 16]++;
            this.enemyY[slot + 16] = 0;
         }
      }
   }

   public void updateStats() {
      if (RESET_SEED != SplashCanvas.keyTable[3]) {
         return;
      }
      // Runs the stat calculations in this fixed order. computeMaxHp reads stats[10] and the
      // counters but no stat written earlier in the sequence.
      this.recalcAttack();
      this.computeLuck();
      this.computeSpeed();
      this.computeMaxHp();
      this.recalcDefense();
   }

   public void computeMaxHp() {
      if (TOKEN_PANEL != SplashCanvas.keyTable[0]) {
         return;
      }
      int hpFromCounter = 0;
      int modifier = 0;
      int n = 0;
      int addition = 0;
      // With bonusIds[4] = 1 and a counter value of 7, the counter adds 7 + 2 * 2 = 11. That is
      // worth 11 / 5 = 2 points.
      if (this.bonusIds[4] > -1) {
         hpFromCounter = this.enemyHp[22 + this.bonusIds[4]] + 2 * (this.bonusIds[4] + 1);
      }

      modifier = this.getBondBonus(5) + this.getEquipBonus(5);
      addition = this.stats[10] + this.getEquipBonus(9);
      this.stats[8] = addition + hpFromCounter / 5 + modifier;
      // The sum of base, equipment, counter and bond is capped at 60, with no lower clamp.
      if (this.stats[8] > 60) {
         this.stats[8] = 60;
      }
   }

   public void computeSpeed() {
      if (RESET_SEED != SplashCanvas.keyTable[3]) {
         return;
      }
      int mod = 1;
      int bonus = 0;
      int speed = 0;
      // The percentage bonus depends on the episode and game.flagByte and is rounded down. With
      // the bare base of 30, 3% adds nothing; a speed of 34 with 5% becomes 35.
      speed = 30 + this.getBondBonus(3);
      if (this.game.counter2 == 0) {
         if (this.game.flagByte == 1 || this.game.flagByte == 3) {
            speed += speed * 3 / 100;
         } else if (this.game.flagByte == 4) {
            speed += speed * 5 / 100;
         }
      } else if (this.game.flagByte == 1) {
         speed += speed * 8 / 100;
      } else if (this.game.flagByte == 2 || this.game.flagByte == 3) {
         speed += speed * 5 / 100;
      }

      this.stats[6] = speed;
   }

   public void computeLuck() {
      if (MUSIC_SEED != SplashCanvas.keyTable[4]) {
         return;
      }
      int bonus = 0;
      int luck = 0;
      luck = this.getBondBonus(4) + this.getEquipBonus(4);
      // Luck starts at 1 and adds the bond and equipment bonuses for type 4.
      this.stats[7] = 1 + luck;
   }

   public int computeMaxMp(int extra) {
      if (ITEM_SEED != SplashCanvas.keyTable[2]) {
         return 0;
      }
      int bonus = 0;
      int mod = 0;
      int result = 0;
      // bonus stays 0, so the result is 85 + 3 * extra floored at 0. For example, extra -30 gives
      // -5, which is returned as 0.
      result = 85 + bonus + extra * 3;
      result = result < 0 ? 0 : result;
      return result;
   }

   public int getBondBonus(int type) {
      if (TOKEN_PANEL != SplashCanvas.keyTable[0]) {
         return 0;
      }
      int bonus = 0;
      // partyStats[2] packs type * 100 + amount, so 305 grants 5 to type 3. It counts only when
      // pageTitles[2] is present.
      if (this.game.pageTitles[2] > -1 && this.game.partyStats[2] / 100 == type) {
         bonus = this.game.partyStats[2] % 100;
      }

      return bonus;
   }

   public int getEquipBonus(int type) {
      if (RESET_SEED != SplashCanvas.keyTable[3]) {
         return 0;
      }
      int bonus = 0;

      // Scans slots 0, 1, 3 and 4; slot 2 is left to getBondBonus. Matching slots are not summed:
      // the last one found overwrites earlier ones, so 402 in slot 0 and 405 in slot 4 give 5 for
      // type 4.
      for (int i = 0; i < 5; i++) {
         if (i != 2 && this.game.pageTitles[i] > -1 && this.game.partyStats[i] / 100 == type) {
            bonus = this.game.partyStats[i] % 100;
         }
      }

      return bonus;
   }
}
