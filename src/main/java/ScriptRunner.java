/**
 * Plays a scripted sequence held in parallel arrays indexed by pc. restart sets pc to -1 and calls
 * step, which advances pc and sets up one instruction: the target actor, its wait time, and a
 * current and target position. update runs once per tick; it counts elapsed up to duration or
 * moves currentPos toward targetPos, and calls step when the instruction is done. Stepping past
 * length calls endStep, which clears the script, returns the game to mode 1 and may chain a
 * further script. handleEvent with code 35 sets skipRequested, which makes the next update jump
 * ahead.
 */
public class ScriptRunner {
   PlayerState state;
   Actor actor;
   /**
    * Entry pc of each of these five arrays describes one instruction, and length says how many
    * entries are used.
    */
   byte[] opcodes;
   byte[] counts;
   byte[] modes;
   byte[] timers;
   int[] operands;
   /**
    * pc is -1 before the first instruction, since step increments it before reading.
    */
   int pc;
   int length;
   /**
    * Wait instructions end on the tick when elapsed reaches duration; update stops counting there.
    */
   int elapsed;
   int duration;
   int scriptId = 0;
   byte moveDirection;
   int stepCount;
   /**
    * For moves, currentPos and targetPos are tile rows or columns; for opcode 3 they are a
    * repetition count, and for opcode 4 a camera tile coordinate.
    */
   int currentPos;
   int targetPos;
   boolean skipRequested;
   /**
    * This is set when a skip ends the script or a talk, so finishPending then realigns the player
    * and recentres the camera.
    */
   boolean pendingFinish;
   public static int guardA = 8434;
   public static int guardB = 47361;

   ScriptRunner(PlayerState state) {
      this.state = state;
   }

   public void reset() {
      // every method does nothing unless its guard value matches the key table
      if(guardB != SplashCanvas.keyTable[19]) {
         return;
      }

      // With pc at -1 and length 0, update does nothing until a new script is loaded and
      // restarted.
      this.operands = null;
      this.opcodes = null;
      this.counts = null;
      this.modes = null;
      this.timers = null;
      this.pc = -1;
      this.length = 0;
   }

   public void handleEvent(int code) {
      if(guardB != SplashCanvas.keyTable[19]) {
         return;
      }

      switch(code) {
      // Only code 35 is handled. While flashing, a press on a tick where flashCounter is a
      // multiple of 10 is dropped.
      case 35:
         if(this.state.flashing && this.state.flashCounter % 10 == 0) {
            return;
         }

         this.skipRequested = true;
      default:
      }
   }

   public void restart() {
      if(guardB != SplashCanvas.keyTable[19]) {
         return;
      }

      this.skipRequested = false;
      this.pendingFinish = false;
      this.pc = -1;
      // loadStarted is raised before step, and endStep lowers it again when the script ends.
      this.state.game.loadStarted = true;
      this.step();
   }

   private void loadTarget() {
      if(guardA != SplashCanvas.keyTable[18]) {
         return;
      }

      this.actor = null;
      // The operand's low three digits choose the actor: 0 is the player, and any other value goes
      // to findMobById. Its thousands digit sets the link: 1 pushes the actor, 2 pops it, and
      // anything else detaches its follower. Example: 2007 pops mob 7.
      if(this.operands[this.pc] % 1000 == 0) {
         this.actor = this.state.player;
      } else {
         this.actor = this.state.findMobById(this.operands[this.pc] % 1000);
      }

      if(this.operands[this.pc] / 1000 == 1) {
         this.state.pushActor(this.actor);
      } else if(this.operands[this.pc] / 1000 == 2) {
         this.state.popActor(this.actor);
      } else {
         this.actor.attached = null;
      }

   }

   private void loadDuration() {
      if(guardB != SplashCanvas.keyTable[19]) {
         return;
      }

      // timers holds bytes, so a wait is at most 127 ticks.
      this.duration = this.timers[this.pc];
      this.elapsed = 0;
   }

   private void syncPosition(Player target) {
      if(guardA != SplashCanvas.keyTable[18]) {
         return;
      }

      // This restores the tile cell from the origin saved in originX and originY.
      target.tileColumn = target.originX;
      target.tileRow = target.originY;
   }

   public void step() {
      if(guardB != SplashCanvas.keyTable[19]) {
         return;
      }

      // Example: with length 3, pc runs 0, 1 and 2, and the fourth call reaches 3 and ends the
      // script.
      ++this.pc;
      if(this.pc >= this.length) {
         // Dialog 60 is queued at the end only on page 0 at storyStage 14 and phase 1 while
         // fleeing, or on any other page at storyStage 29 while fleeing.
         if(this.state.game.currentPage == 0) {
            if(this.state.storyStage == 14 && this.state.phase == 1 && this.state.isFleeing) {
               this.state.game.setDialogMessage(60, 0);
            }
         } else if(this.state.storyStage == 29 && this.state.isFleeing) {
            this.state.game.setDialogMessage(60, 0);
         }

         this.endStep();
      } else {
         // These are defaults for instructions that set no timing of their own. Opcode 4 keeps
         // them, since it finishes on position rather than on time.
         this.elapsed = 100;
         this.duration = 100;
         switch(this.opcodes[this.pc]) {
         case 0:
            this.loadTarget();
            this.loadDuration();
            // For actor kind 490 only stance and level are cleared; this instruction still waits
            // out the loaded duration in update.
            if(this.actor.kind == 490) {
               this.actor.stance = 0;
               this.actor.level = 0;
               return;
            }

            // The actor and up to three followers along the attached chain are aligned, put back
            // on their origin tile and turned to modes[pc]. Each must be a Player, or the cast
            // throws ClassCastException.
            this.state.alignToTile(this.actor);
            this.syncPosition((Player)this.actor);
            this.actor.mode = this.modes[this.pc];
            if(this.actor.attached != null) {
               this.state.alignToTile(this.actor.attached);
               this.syncPosition((Player)this.actor.attached);
               this.actor.attached.mode = this.modes[this.pc];
               if(this.actor.attached.attached != null) {
                  this.state.alignToTile(this.actor.attached.attached);
                  this.syncPosition((Player)this.actor.attached.attached);
                  this.actor.attached.attached.mode = this.modes[this.pc];
                  if(this.actor.attached.attached.attached != null) {
                     this.state.alignToTile(this.actor.attached.attached.attached);
                     this.syncPosition((Player)this.actor.attached.attached.attached);
                     this.actor.attached.attached.attached.mode = this.modes[this.pc];
                  }
               }
            }
            break;
         case 1:
            this.loadTarget();
            this.loadDuration();
            if(this.actor.kind == 490) {
               // For kind 490, a thousands digit of 1 suspends play with stance 4, and any other
               // value sets pendingDone instead of moving. loadTarget has already acted on the
               // same digit.
               if(this.operands[this.pc] / 1000 == 1) {
                  this.state.suspended = true;
                  this.actor.stance = 4;
               } else {
                  this.state.pendingDone = true;
               }

               return;
            }

            boolean hasTargetMode = false;
            this.state.suspended = false;
            // A counts[pc] of 0 or more becomes targetMode and is passed on to moveActor; -1
            // clears targetMode.
            if(this.counts[this.pc] > -1) {
               this.state.targetMode = this.counts[this.pc];
               hasTargetMode = true;
            } else {
               this.state.targetMode = -1;
            }

            if(this.operands[this.pc] / 1000 == 1) {
               this.state.suspended = true;
               this.actor.stance = 0;
            }

            // A suspended move stops here, so update only waits out the duration.
            if(this.state.suspended) {
               return;
            }

            // Each moved unit is then reset, which sets mode 2, level 0 and stance 0 and returns
            // limit to size.
            this.state.moveActor(this.actor, hasTargetMode);
            this.actor.reset();
            if(this.actor.attached != null) {
               this.state.moveActor(this.actor.attached, hasTargetMode);
               this.actor.attached.reset();
               if(this.actor.attached.attached != null) {
                  this.state.moveActor(this.actor.attached.attached, hasTargetMode);
                  this.actor.attached.attached.reset();
                  if(this.actor.attached.attached.attached != null) {
                     this.state.moveActor(this.actor.attached.attached.attached, hasTargetMode);
                     this.actor.attached.attached.attached.reset();
                  }
               }
            }
            break;
         case 2:
            this.loadTarget();
            this.loadDuration();
            // Up to four followers take the same direction, one more than in the other chains
            // here.
            this.actor.mode = this.modes[this.pc];
            if(this.actor.attached != null) {
               this.actor.attached.mode = this.actor.mode;
               if(this.actor.attached.attached != null) {
                  this.actor.attached.attached.mode = this.actor.mode;
                  if(this.actor.attached.attached.attached != null) {
                     this.actor.attached.attached.attached.mode = this.actor.mode;
                     if(this.actor.attached.attached.attached.attached != null) {
                        this.actor.attached.attached.attached.attached.mode = this.actor.mode;
                     }
                  }
               }
            }

            if(this.actor.kind == 490) {
               // For kind 490 the direction becomes a held key in PlayerState.heldKey: directions
               // 0, 1, 2 and 3 give -1, -4, -2 and -3.
               switch(this.modes[this.pc]) {
               case 0:
                  PlayerState.heldKey = -1;
                  break;
               case 1:
                  PlayerState.heldKey = -4;
                  break;
               case 2:
                  PlayerState.heldKey = -2;
                  break;
               case 3:
                  PlayerState.heldKey = -3;
               }
            }

            // actors standing on the tiles along the path (codes 300..319) are moved as well
            int distance;
            // Modes 0 to 3 move up, right, down and left, matching stepActor. Example for mode 0
            // from row 10 with counts 3: targetPos is 7, and rows 9, 8 and 7 of the same column
            // are checked. tileIds is indexed by row * mapWidth + column, enemies by tile id minus
            // 300, and the check runs only while flags[0] is 0.
            switch(this.modes[this.pc]) {
            case 0:
               this.currentPos = this.actor.tileRow;
               this.targetPos = this.actor.tileRow - this.counts[this.pc];
               if(this.state.flags[0] == 0) {
                  for(distance = 1; distance <= this.counts[this.pc]; ++distance) {
                     if(this.state.tileIds[(this.actor.tileRow - distance) * this.state.mapWidth + this.actor.tileColumn] >= 300 && this.state.tileIds[(this.actor.tileRow - distance) * this.state.mapWidth + this.actor.tileColumn] < 320) {
                        this.state.moveActor(this.state.enemies[this.state.tileIds[(this.actor.tileRow - distance) * this.state.mapWidth + this.actor.tileColumn] - 300], false);
                     }
                  }
               }
               break;
            case 1:
               this.currentPos = this.actor.tileColumn;
               this.targetPos = this.actor.tileColumn + this.counts[this.pc];
               if(this.state.flags[0] == 0) {
                  for(distance = 1; distance <= this.counts[this.pc]; ++distance) {
                     if(this.state.tileIds[this.actor.tileRow * this.state.mapWidth + this.actor.tileColumn + distance] >= 300 && this.state.tileIds[this.actor.tileRow * this.state.mapWidth + this.actor.tileColumn + distance] < 320) {
                        this.state.moveActor(this.state.enemies[this.state.tileIds[this.actor.tileRow * this.state.mapWidth + this.actor.tileColumn + distance] - 300], false);
                     }
                  }
               }
               break;
            case 2:
               this.currentPos = this.actor.tileRow;
               this.targetPos = this.actor.tileRow + this.counts[this.pc];
               if(this.state.flags[0] == 0) {
                  for(distance = 1; distance <= this.counts[this.pc]; ++distance) {
                     if(this.state.tileIds[(this.actor.tileRow + distance) * this.state.mapWidth + this.actor.tileColumn] >= 300 && this.state.tileIds[(this.actor.tileRow + distance) * this.state.mapWidth + this.actor.tileColumn] < 320) {
                        this.state.moveActor(this.state.enemies[this.state.tileIds[(this.actor.tileRow + distance) * this.state.mapWidth + this.actor.tileColumn] - 300], false);
                     }
                  }
               }
               break;
            case 3:
               this.currentPos = this.actor.tileColumn;
               this.targetPos = this.actor.tileColumn - this.counts[this.pc];
               if(this.state.flags[0] == 0) {
                  for(distance = 1; distance <= this.counts[this.pc]; ++distance) {
                     if(this.state.tileIds[this.actor.tileRow * this.state.mapWidth + this.actor.tileColumn - distance] >= 300 && this.state.tileIds[this.actor.tileRow * this.state.mapWidth + this.actor.tileColumn - distance] < 320) {
                        this.state.moveActor(this.state.enemies[this.state.tileIds[this.actor.tileRow * this.state.mapWidth + this.actor.tileColumn - distance] - 300], false);
                     }
                  }
               }
            }
            break;
         case 3:
            this.loadTarget();
            this.loadDuration();
            // For kind 490 the held key is -5. currentPos counts repetitions from 0 up to
            // counts[pc], and a count of -1 means one repetition.
            if(this.actor.kind == 490) {
               PlayerState.heldKey = -5;
            }

            this.actor.mode = this.modes[this.pc];
            this.currentPos = 0;
            if(this.counts[this.pc] == -1) {
               this.targetPos = 1;
            } else {
               this.targetPos = this.counts[this.pc];
            }
            break;
         case 4:
            // Opcode 4 scrolls the camera from the player's tile along moveDirection by counts[pc]
            // tiles. stepCount starts at 2 so that the first update advances at once.
            this.moveDirection = this.modes[this.pc];
            this.stepCount = 2;
            switch(this.moveDirection) {
            case 0:
               this.currentPos = this.state.player.tileRow;
               this.targetPos = this.state.player.tileRow - this.counts[this.pc];
               break;
            case 1:
               this.currentPos = this.state.player.tileColumn;
               this.targetPos = this.state.player.tileColumn + this.counts[this.pc];
               break;
            case 2:
               this.currentPos = this.state.player.tileRow;
               this.targetPos = this.state.player.tileRow + this.counts[this.pc];
               break;
            case 3:
               this.currentPos = this.state.player.tileColumn;
               this.targetPos = this.state.player.tileColumn - this.counts[this.pc];
            }
            break;
         case 5:
            // A skip pressed before the event is dropped, and the event gets 100 ticks before
            // update steps on.
            this.skipRequested = false;
            this.state.runEvent(this.operands[this.pc], this.counts[this.pc], this.modes[this.pc], this.timers[this.pc]);
            this.duration = 100;
            this.elapsed = 0;
            break;
         case 6:
            // This is a two-tick wait. Modes 1 and 2 attach the talk partner as the player's
            // follower, assign the quest from storyQuestInts[0] or [1] and load chunk 1 or 2; any
            // other mode loads chunk 0. The operand picks the chunk entry.
            this.duration = 2;
            this.elapsed = 0;
            this.actor = this.state.player;
            if(this.counts[this.pc] == 1) {
               this.state.setStance(this.actor, this.actor.mode);
            }

            if(this.modes[this.pc] == 1) {
               if(this.state.talkPartner != null) {
                  this.state.player.attached = this.state.talkPartner;
               }

               this.state.assignNpcQuest(this.state.storyQuestInts[0], this.state.storyStage, (byte)0);
               this.state.game.loadChunk(1, this.operands[this.pc]);
            } else if(this.modes[this.pc] == 2) {
               if(this.state.talkPartner != null) {
                  this.state.player.attached = this.state.talkPartner;
               }

               this.state.assignNpcQuest(this.state.storyQuestInts[1], this.state.storyStage, (byte)0);
               this.state.game.loadChunk(2, this.operands[this.pc]);
            } else {
               this.state.game.loadChunk(0, this.operands[this.pc]);
            }
            break;
         case 7:
            this.loadDuration();
            // The action starts only for a negative count when no skip is pending; either way the
            // timer is waited out.
            if(!this.skipRequested && this.counts[this.pc] < 0) {
               this.state.startAction(this.operands[this.pc], this.modes[this.pc]);
            }
            break;
         case 8:
            // The operand is an item code, and a code not found in board gives nothing.
            int index = this.state.board.indexOfCode(this.operands[this.pc]);
            if(index > -1) {
               // A result of 1 performs the action, and 0 queues a message whose id depends on
               // scriptId. A duration of 1 lets the next update advance.
               int result = this.state.game.giveItem(index, this.counts[this.pc], 0, false, 0);
               if(result == 1) {
                  this.state.showPickupMessage(index, this.counts[this.pc]);
               } else if(result == 0) {
                  // Example: scriptId 4 clears event tile 225.
                  this.state.clearEventTile((byte)(229 - this.scriptId));
                  this.state.showPickupMessage(-1, 0);
               }
            }

            this.duration = 1;
            this.elapsed = 0;
         }

      }
   }

   private void finishPending() {
      if(guardB != SplashCanvas.keyTable[19]) {
         return;
      }

      // This acts only after a skip: it releases the held key, realigns the player, clears
      // selectedIndex and centres the camera on the player's tile.
      if(this.pendingFinish) {
         this.pendingFinish = false;
         PlayerState.heldKey = 0;
         this.state.alignToTile(this.state.player);
         this.state.selectedIndex = -1;
         this.state.centerOn(this.state.player.tileColumn, this.state.player.tileRow);
      }

   }

   public void endStep() {
      if(guardA != SplashCanvas.keyTable[18]) {
         return;
      }

      // reset runs first and sets length to 0, so update stops driving this script.
      this.reset();
      // Returns to play (mode 1) except when currentPage is 0 and scriptId is 13.
      if(this.state.game.currentPage == 0) {
         if(this.scriptId != 13) {
            if(this.scriptId == 10) {
               ;
            }

            this.state.changeMode((byte)1);
         }
      } else {
         this.state.changeMode((byte)1);
      }

      // A skip that ran to the end sets pendingFinish, and with menuState 5 it also starts action
      // 6.
      if(this.skipRequested) {
         this.pendingFinish = true;
         this.skipRequested = false;
         if(this.state.menuState == 5) {
            this.state.startAction(6, 0);
         }
      }

      this.finishPending();
      // On page 0, script 0 lowers loadStarted. Script 13 calls loadRecord(19, 55, 0, 0) and
      // restarts as script 55, which chains a second sequence.
      if(this.state.game.currentPage == 0 && this.scriptId != 2) {
         if(this.scriptId == 0) {
            this.state.game.loadStarted = false;
         } else if(this.scriptId == 13) {
            this.state.game.loadRecord(19, 55, 0, 0);
            this.scriptId = 55;
            this.restart();
         }
      }

      this.state.game.loadStarted = false;
   }

   public void update() {
      if(guardB != SplashCanvas.keyTable[19]) {
         return;
      }

      // Nothing runs without a loaded script and a started pc.
      if(this.length >= 1 && this.pc >= 0) {
         // On page 1 in script 29, tile image 2 is swapped while pc is 12 to 35.
         if(this.state.game.currentPage == 1 && this.scriptId == 29) {
            if(this.pc > 11 && this.pc < 36) {
               this.state.loadTileImage(2, -1, false, 0);
            } else {
               this.state.loadTileImage(2, 0, true, 0);
            }
         }

         if(this.skipRequested) {
            // A talk instruction during a quest talk (talkKind 1 or 2) ends the talk instead of advancing.
            if(this.opcodes[this.pc] == 6 && this.state.game.talkKind > 0 && this.state.game.talkKind < 3) {
               this.state.game.resetDialog();
               this.pendingFinish = true;
               this.finishPending();
               this.skipRequested = false;
               return;
            }

            // Opcode 2 is vertical for modes 0 and 2, so targetPos is a row; otherwise it is a
            // column. moveActorTile gets the old and new tile index, and limit is set to size so
            // the actor counts as between steps. Kind 490 is not realigned.
            if(this.opcodes[this.pc] == 2) {
               // skipping a move: jump the actor straight to its target tile
               int column;
               int row;
               if(this.actor.mode == 0 || this.actor.mode == 2) {
                  column = this.actor.tileColumn;
                  row = this.targetPos;
               } else {
                  column = this.targetPos;
                  row = this.actor.tileRow;
               }

               this.state.moveActorTile(this.actor, this.actor.tileRow * this.state.mapWidth + this.actor.tileColumn, row * this.state.mapWidth + column);
               this.actor.tileColumn = column;
               this.actor.tileRow = row;
               if(this.actor.kind != 490) {
                  this.state.alignToTile(this.actor);
               }

               this.actor.limit = this.actor.size;
            }

            this.step();
            return;
         }

         // elapsed stops at duration, so the equality tests below hold on every tick from then on
         // until step runs.
         if(this.elapsed < this.duration) {
            ++this.elapsed;
         }

         switch(this.opcodes[this.pc]) {
         case 0:
            if(this.elapsed == this.duration) {
               this.state.suspended = false;
               this.actor.stance = 0;
               this.step();
            }
            break;
         case 1:
            if(this.elapsed == this.duration) {
               this.step();
            }
            break;
         case 2:
            if(this.actor == null) {
               this.step();
               return;
            }

            // A move ends only when the actor has reached targetPos, finished its last step (limit
            // equals size) and waited out the timer.
            if(this.currentPos == this.targetPos && this.actor.limit == this.actor.size) {
               if(this.elapsed == this.duration) {
                  if(this.actor.kind == 490) {
                     PlayerState.heldKey = 0;
                     this.state.player.stance = 3;
                  }

                  this.step();
               }
            } else {
               // Kind 490 advances through state.updateGame, while its followers are stepped
               // directly.
               if(this.actor.kind == 490) {
                  this.state.updateGame();
                  if(this.actor.attached != null) {
                     this.stepActor(this.actor.attached);
                     if(this.actor.attached.attached != null) {
                        this.stepActor(this.actor.attached.attached);
                        if(this.actor.attached.attached.attached != null) {
                           this.stepActor(this.actor.attached.attached.attached);
                        }
                     }
                  }
               } else {
                  this.stepActor(this.actor);
                  if(this.actor.attached != null) {
                     this.stepActor(this.actor.attached);
                     if(this.actor.attached.attached != null) {
                        this.stepActor(this.actor.attached.attached);
                        if(this.actor.attached.attached.attached != null) {
                           this.stepActor(this.actor.attached.attached.attached);
                        }
                     }
                  }
               }

               // currentPos follows the column for modes 1 and 3 and the row for modes 0 and 2.
               if(this.actor.mode == 1 || this.actor.mode == 3) {
                  this.currentPos = this.actor.tileColumn;
               } else {
                  this.currentPos = this.actor.tileRow;
               }
            }
            break;
         case 3:
            if(this.actor == null) {
               this.step();
            } else if(this.currentPos == this.targetPos) {
               if(this.elapsed == this.duration) {
                  this.actor.stance = 0;
                  this.actor.level = 0;
                  if(this.actor.kind == 490) {
                     PlayerState.heldKey = 0;
                  }

                  this.step();
               }
            } else {
               // A repetition is counted only on ticks when stance is not 2, that is, each time
               // stance has left 2 since the last count. Kind 490 gets held key -5 instead of
               // stance 2.
               if(this.actor.stance != 2) {
                  if(this.actor.kind == 490) {
                     PlayerState.heldKey = -5;
                  } else {
                     this.actor.stance = 2;
                     this.actor.level = 0;
                  }

                  ++this.currentPos;
               }

               if(this.actor.kind == 490) {
                  this.state.updateGame();
               }
            }
            break;
         case 4:
            if(this.currentPos != this.targetPos) {
               // Each tile takes two ticks: one advances currentPos with a camera update, and one
               // makes a camera update alone. Example: counts 2 steps on the fifth tick, and
               // counts 0 steps on the first.
               if(this.stepCount >= 2) {
                  if(this.moveDirection == 1 || this.moveDirection == 2) {
                     ++this.currentPos;
                  } else {
                     --this.currentPos;
                  }

                  this.stepCount = 0;
               }
            } else if(this.stepCount == 2) {
               this.step();
            }

            if(this.stepCount < 2) {
               this.applyMove();
               ++this.stepCount;
            }
            break;
         case 5:
            if(this.elapsed == this.duration) {
               this.step();
            }
            break;
         case 6:
            // While gameOver is set, the script does not advance.
            if(this.state.gameOver) {
               return;
            }

            if(this.elapsed == this.duration) {
               this.step();
               return;
            }
            break;
         case 7:
            if(this.elapsed == this.duration) {
               this.step();
            }
            break;
         case 8:
            if(this.elapsed == this.duration) {
               this.step();
            }
         }

      }
   }

   /**
    * A new one-tile move starts only once the previous one is done (limit equals size), and sets
    * stance 1. Knockback is applied on every tick.
    */
   private void stepActor(Actor target) {
      if(guardA != SplashCanvas.keyTable[18]) {
         return;
      }

      if(target.limit == target.size) {
         switch(target.mode) {
         case 0:
            this.state.moveUnitUp(target);
            break;
         case 1:
            this.state.moveUnitRight(target);
            break;
         case 2:
            this.state.moveUnitDown(target);
            break;
         case 3:
            this.state.moveUnitLeft(target);
         }

         target.stance = 1;
      }

      this.state.applyKnockback(target);
   }

   /**
    * This scrolls the camera toward currentPos in moveDirection.
    */
   private void applyMove() {
      if(guardA != SplashCanvas.keyTable[18]) {
         return;
      }

      switch(this.moveDirection) {
      case 0:
         this.state.scrollCameraUp(this.currentPos);
         break;
      case 1:
         this.state.scrollCameraRight(this.currentPos);
         break;
      case 2:
         this.state.scrollCameraDown(this.currentPos);
         break;
      case 3:
         this.state.scrollCameraLeft(this.currentPos);
      }

   }
}
