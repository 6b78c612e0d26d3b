/*
 * Draws one frame of the map screen and runs the per-frame status logic that goes with it.
 * renderFrame clears the screen, redraws the cached tile layer when asked, and plays any timed
 * transition chosen by scrollY. It then draws the cached layer, effects and actors, and the map
 * objects row by row. Last it calls updateGame2 and the spotlight overlay. updateGame2 ticks buff
 * timers, applies their periodic damage, and draws the status messages and the HUD readouts. Each
 * routine first compares its static token with an entry of SplashCanvas.keyTable and does nothing
 * when they differ, so every entry point depends on that table being filled first.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PlayerState implements Screen {

   boolean paused = false;

   int frameCount = 0;

   int tickCount = 0;

   int tick = 0;

   /**
    * Pixel offsets for hero sprites, indexed by tileId - 350; with 13 entries they cover ids 350
    * to 362. All x values are small, and all y values are negative, so sprites are drawn upward
    * from their tile.
    */
   byte[] dirDx = {-16, 0, 0, 0, -16, -42, 3, -8, -6, 0, 2, -17, 0};

   /**
    * Vertical partner of dirDx, same index; every value is negative, so a sprite can reach up to
    * 96 pixels above its anchor row.
    */
   byte[] dirDy = {-32, -32, -64, -32, -48, -80, -80, -59, -80, -96, -36, -62, -32};

   boolean battleOver = false;

   boolean dirty = false;

   int mapWidth2;

   int scrollX;

   int scrollY;

   int cameraMode;

   int cameraY;

   static int instanceCount;

   byte menuState;

   GameCanvas game;

   Image[] heroImages;

   Image[] iconImages;

   Image[] effectImages2;

   byte[][] mapData;

   Image[] buttonImages;

   boolean finished;

   int phase;

   byte mapWidth;

   byte mapHeight;

   short[] tileIds;

   int cursor2;

   int cursorX2;

   int cursorY2;

   int pauseTimer;

   int hitPoints;

   int lastRow;

   int offsetX;

   int offsetY;

   byte[] keyBuffer;

   String levelName;

   /**
    * Pixels per movement step: updateGame2 and spawnEffects keep it at 16 / player.speed, so speed
    * 2 gives 8 and speed 4 gives 4.
    */
   int gridSize = 8;

   int cameraX;

   int cameraY2;

   /**
    * One-shot redraw request read by renderFrame: 1 repaints the whole cached layer and 2 to 5 run
    * drawDirectionalLayer with direction 0 to 3; it is reset to 0 once served.
    */
   int selectedIndex = -1;

   Image[] itemImages;

   Graphics[] layerGraphics;

   byte currentLayer = 0;

   GameData board;

   int battleTarget;

   int actionTimer;

   boolean bossFlag;

   GameState[] abilities;

   GameState[] buttons;

   /**
    * Loop bound for the abilities array in both actor passes of renderFrame.
    */
   int actorCapacity = 15;

   int slotCount;

   int hudY;

   int animTicks;

   Actor player;

   Actor target;

   int comboCount = 0;

   int actionDelay = 20;

   int comboCount2 = 0;

   int actionDelay2 = -1;

   int randomRange;

   GameState[] effects;

   int[] messageTimers;

   String[] labels;

   int[] heights;

   /**
    * Loop bound for the effects array drawn by renderFrame.
    */
   byte effectCapacity = 15;

   int rowCounter = 0;

   int[] stats;

   int[] cooldowns;

   int[] bonusIds;

   /**
    * Per-buff countdowns: above 0 the buff is running, 0 means it is expiring this frame, and -1
    * means it has been cleared.
    */
   int[] buffTimers;

   int[] heroSlots;

   int[] heroTimers;

   int battleTurns;

   int chargeLeft;

   int bossPhase;

   byte[] ammo;

   boolean bossDefeated;

   int chatIndex;

   int actionCount;

   int actionStep;

   /**
    * Three exclusive countdowns; updateGame2 serves the lowest active index first and zeroes the
    * others.
    */
   int[] chatWidths;

   int cooldownLock = 0;

   boolean auraActive = false;

   boolean holdKey = false;

   boolean isCharging = false;

   byte flashTimer = -1;

   byte lastDir = -1;

   int eventIndex = 0;

   boolean eventActive = false;

   int comboTimer = -1;

   /**
    * Map column of each of the four spirits, or -1 once a spirit is consumed.
    */
   int[] bonusIds2;

   /**
    * Map row of each spirit, paired with bonusIds2 by index.
    */
   int[] bonusTimers;

   /**
    * Spirit state: above 0 the spirit is placed and drawn, otherwise moveSpirits tries to place it
    * again.
    */
   int[] bonusValues;
   
    // Integrity keys compared against SplashCanvas.keyTable before each routine runs
    public static int TOKEN_ITEM = 4776;
    public static int ITEM_SEED = 43286;
    public static int RESET_SEED = 63537;
    public static int TOKEN_MSG = 57805;
    public static int TOKEN_STATS = 42371;

   /**
    * Builds the frame in layers: black clear, cached layer, effects, then layer-42 actors, tile
    * objects, other actors and the HUD. Some transitions return early, so the map is skipped for
    * those frames.
    */
   public void renderFrame() {
 
      if (TOKEN_STATS != SplashCanvas.keyTable[7])
      { 

         return;

      }

      // While the audio engine is locked, frames are skipped; setting exitRequested lets one frame
      // through, and the flag is cleared again at the end of this method.
      if (game.audioEngine.locked && !game.exitRequested)
      { 

         return;

      }

      int unusedIndex = 0;

      game.fillScreen(0);

      // Visible tile window taken from stored fields: start column, start row, end column, end
      // row.
      int startCol = this.cursorY2;

      int startRow = this.pauseTimer;

      int endCol = this.hitPoints;

      int endRow = this.lastRow;

      // For example selectedIndex 3 on layer 0 calls drawDirectionalLayer(0, 1, 1), so the two
      // layer arguments swap with currentLayer.
      if (selectedIndex > 0) {

         switch (selectedIndex) {

            case 1:

               game.fillRectOn(0, 0, 16 * game.cursor, 16 * game.baseX, 0, layerGraphics[currentLayer]);

               drawTileLayer(startCol, startRow, endCol, endRow, 0, 0);

               break;

            case 2:

               if (currentLayer == 0) {

                  drawDirectionalLayer(0, 1, 0);

               } else {

                  drawDirectionalLayer(1, 0, 0);

               }

               break;

            case 3:

               if (currentLayer == 0) {

                  drawDirectionalLayer(0, 1, 1);

               } else {

                  drawDirectionalLayer(1, 0, 1);

               }

               break;

            case 4:

               if (currentLayer == 0) {

                  drawDirectionalLayer(0, 1, 2);

               } else {

                  drawDirectionalLayer(1, 0, 2);

               }

               break;

            case 5:

               if (currentLayer == 0) {

                  drawDirectionalLayer(0, 1, 3);

               } else {

                  drawDirectionalLayer(1, 0, 3);

               }

         }

         selectedIndex = 0;

      }

      // A confirmed action forces one full repaint of the cached layer, then clears the flag so
      // the repaint does not repeat.
      if (game.confirmed) {

         game.fillRectOn(0, 0, 16 * game.cursor, 16 * game.baseX, 0, layerGraphics[currentLayer]);

         drawTileLayer(startCol, startRow, endCol, endRow, 0, 0);

         game.confirmed = false;

      }

      // mapWidth2 is the frame counter of the current transition and scrollX is its length; once
      // the counter reaches scrollX, resetAction ends the transition.
      switch (scrollY) {

         case 2:

            // Flash: frames whose counter divides by 3 fill the screen, draw only the HUD and
            // return. For scrollX 9 that is frames 0, 3 and 6; the other frames draw the map
            // normally.
            if (mapWidth2 < scrollX) {

               if (mapWidth2 % 3 == 0) {

                  game.fillScreen(16777215);

                  updateGame2();

                  ++mapWidth2;

                  return;

               }

               ++mapWidth2;

            } else {

               resetAction();

            }

            break;

         case 3:

            // Only the HUD is drawn over the black clear for scrollX frames.
            if (mapWidth2 < scrollX) {

               updateGame2();

               ++mapWidth2;

               return;

            }

            resetAction();

            break;

         case 4:

         case 14:

            // A caption on a black screen for scrollX frames; scrollY 14 picks the first string
            // and 4 the second.
            if (mapWidth2 < scrollX) {

               if (scrollY == 14) {

                  game.drawStringRight("几个月后…", 0, game.originY - 5, 16777215);

               } else {

                  game.drawStringRight("几天后…", 0, game.originY - 5, 16777215);

               }

               ++mapWidth2;

               return;

            }

            resetAction();
            break;
      }

      // Places the cached layer relative to the camera, shifted by cameraMode and cameraY; hero
      // sprites later add twice those values.
      game.drawImageAt(itemImages[currentLayer], -cursor2 + cameraMode, -cursorX2 + cameraY);

      // Black bars of width offsetX on both sides, matching the offsetX added to every map
      // position below.
      if (offsetX > 0) {

         game.fillRectAt(0, 0, offsetX, game.screenHeight2, 0);

         game.fillRectAt(game.screenWidth2 - offsetX, 0, offsetX, game.screenHeight2, 0);

      }

      // With fieldX 127, spirits are drawn under the actors and tiles; with fieldX 63, the single
      // mode-1 sprite is drawn over them further down.
      if (game.fieldX == 127 && buttonImages[7] != null) {

         moveSpirits(0);

      }

      // Effects sit on tile positions; the shadow from buttonImages[6] goes 14 pixels below, and
      // the icon frame is column layer * 16 of the iconImages[1] strip.
      for (int effectIndex = 0; effectIndex < effectCapacity; ++effectIndex) {

         if (effects[effectIndex].solid) {

            int effectX = effects[effectIndex].tileColumn * 16 - cameraX + 2 + offsetX;

            int effectY = effects[effectIndex].tileRow * 16 - 1 - cameraY2 + offsetY;

            game.drawImageAt(buttonImages[6], effectX - 1, effectY + 14);

            // Blink during the last frames before the effect expires
            if (effects[effectIndex].limit > 180) {

               // Only ages divisible by 3 draw the icon, one pixel lower, which gives the flicker.
               if (effects[effectIndex].limit % 3 == 0) {

                  game.drawImageClipped(iconImages[1], effectX, effectY + 1, effects[effectIndex].layer * 16, 0, 16, 16);

               }

            } else {

               game.drawImageClipped(iconImages[1], effectX, effectY, effects[effectIndex].layer * 16, 0, 16, 16);

            }

            // Ageing stops while menuState is 3, so the menu freezes effects. After 216 the effect
            // is dropped, which leaves ages 181 to 216 (36 frames) of blinking.
            if (menuState != 3) {

               ++effects[effectIndex].limit;

               if (effects[effectIndex].limit > 216) {

                  effects[effectIndex].solid = false;

               }

            }

         }

      }

      // Tracks whether the screen may still be cleared this frame, so the black fill happens at
      // most once.
      int needsClear = 1;

      // Draws two black bars that leave a gap of frame * 20 above and below originY (40 pixels in
      // total at frame 1), then hands over to updateTurn and skips the rest of the frame.
      if (this.finished && phase % 10 == 0) {

         game.fillRectAt(0, 0, game.screenWidth2, game.originY - game.frame * 20, 0);

         game.fillRectAt(0, game.originY + game.frame * 20, game.screenWidth2, game.originY - game.frame * 20, 0);

         updateTurn();
         return;

      }

      // When the player's facing is above 0, the screen is blanked here, so only layer-42 actors
      // and the later passes show.
      boolean targetsActive = this.hasTargets();

      if (targetsActive && needsClear != 0) {

         game.fillScreen(0);

         needsClear = 0;

      }

      // First actor pass: only layer-42 actors, drawn before the map objects so the objects can
      // cover them.
      for (int abilityIndex = 0; abilityIndex < actorCapacity; ++abilityIndex) {

         if (abilities[abilityIndex].solid && abilities[abilityIndex].level != -100) {

            if (targetsActive && needsClear != 0) {

               game.fillScreen(0);

               needsClear = 0;

            }

            if (this.isExit(abilities[abilityIndex].layer)) {

               if (needsClear != 0) {

                  game.fillScreen(0);

                  needsClear = 0;

               }

               this.drawEffectFrame(abilities[abilityIndex]);

            }

         }

      }

      // Widens the window by one tile left and up, one column right and two rows down, clamped to
      // the map. Objects anchored just outside the view but drawn upward, since dirDy is negative,
      // still appear.
      --startRow;

      --startCol;

      if (startCol < 0) {

         startCol = 0;

      }

      if (startRow < 0) {

         startRow = 0;

      }

      // Any exception from the indexing below ends the object pass for this frame without
      // reporting it; the rest of the frame still draws.
      try {

         ++endCol;

         if (endCol >= mapWidth) {

            endCol = mapWidth - 1;

         }

         endRow += 2;

         if (endRow >= mapHeight) {

            endRow = mapHeight - 1;

         }

         // Drawing row by row makes objects on lower rows cover those above. The player is drawn
         // after the objects of its own row.
         for (int row = startRow; row <= endRow; ++row) {

            for (int col = startCol; col <= endCol; ++col) {

               short tileId = tileIds[row * mapWidth + col];

               int tileX = col * 16 - cameraX + offsetX;

               int tileY = row * 16 - cameraY2 + offsetY;

               // Ids 300 to 319 and 330 to 349 are drawn by drawEntity. The flag is false only
               // when bossFlag and a target are both active.
               if (tileId >= 300 && tileId < 320 || tileId >= 330 && tileId < 350) {

                  if (bossFlag && targetsActive) {

                     this.drawEntity(tileId, false);

                  } else {

                     this.drawEntity(tileId, true);

                  }

               }

            }

            // The player is drawn as entity 490 in its own row, using the same flag rule, until
            // bossDefeated is set.
            if (!bossDefeated && player.tileRow == row) {

               if (bossFlag && targetsActive) {

                  this.drawEntity((short)490, false);

               } else {

                  this.drawEntity((short)490, true);

               }

            }

            int unusedX = 0;

            int unusedY = 0;

            // Hero sprites are skipped in frames where the screen was blanked for targets.
            if (needsClear != 0) {

               for (int col = startCol; col <= endCol; ++col) {

                  short tileId = tileIds[row * mapWidth + col];

                  if (tileId >= 350 && tileId < 370) {

                     byte dx;

                     byte dy;

                     // Id 357 shifts both offsets by 24: dirDx[7] -8 becomes 16, and dirDy[7] -59
                     // becomes -35.
                     if (tileId - 350 == 7) {

                        dx = (byte)(this.dirDx[tileId - 350] + 24);

                        dy = (byte)(this.dirDy[tileId - 350] + 24);

                     } else {

                        dx = this.dirDx[tileId - 350];

                        dy = this.dirDy[tileId - 350];

                     }

                     int drawX = col * 16 - cameraX + dx + offsetX + cameraMode * 2;

                     int drawY = row * 16 - cameraY2 + dy + offsetY + cameraY * 2;

                     game.drawImageAt(heroImages[tileId - 350], drawX, drawY);

                  }

               }

            }

         }

      } catch (Exception e) {
      }

      if (game.fieldX == 63 && buttonImages[7] != null) {

         moveSpirits(1);

      }

      // Second actor pass: popups (level -100) go through drawPopupNumber, and all other actors
      // except layer 42, which were already drawn, go through drawEffectFrame.
      for (int abilityIndex = 0; abilityIndex < actorCapacity; ++abilityIndex) {

         if (abilities[abilityIndex].solid) {

            if (abilities[abilityIndex].level == -100) {

               this.drawPopupNumber(abilities[abilityIndex]);

            } else if (!this.isExit(abilities[abilityIndex].layer)) {

               this.drawEffectFrame(abilities[abilityIndex]);

            }

         }

      }

      updateGame2();

      // Spotlight: frame 0 is black, and frames 1 to 3 black out everything except a 160-pixel
      // band of height 10, 32 or 96 around the target, with an outline. Counters of 4 or more draw
      // nothing.
      if (target != null && (scrollY == 5 || scrollY == 6) && mapWidth2 < scrollX) {

         int focusX = target.posX - cameraX + offsetX + actionCount;

         int focusY = target.posY - cameraY2 + offsetY - 16 + actionStep;

         switch (mapWidth2) {
            case 0:
               game.fillScreen(0);
               break;
            case 1:
               game.fillRectAt(0, 0, game.screenWidth2, focusY - 5, 0);
               game.fillRectAt(0, focusY + 5, game.screenWidth2, game.screenHeight2 - (focusY + 5), 0);
               game.fillRectAt(0, focusY - 5, focusX - 80, 10, 0);
               game.fillRectAt(focusX + 80, focusY - 5, game.screenWidth2 - (focusX + 80), 10, 0);
               game.drawRectAt(focusX - 80, focusY - 5, 160, 10, 13548172);
               break;
            case 2:
               game.fillRectAt(0, 0, game.screenWidth2, focusY - 16, 0);
               game.fillRectAt(0, focusY + 16, game.screenWidth2, game.screenHeight2 - (focusY + 16), 0);
               game.fillRectAt(0, focusY - 16, focusX - 80, 32, 0);
               game.fillRectAt(focusX + 80, focusY - 16, game.screenWidth2 - (focusX + 80), 32, 0);
               game.drawRectAt(focusX - 80, focusY - 16, 160, 32, 13548172);
               break;
            case 3:
               game.fillRectAt(0, 0, game.screenWidth2, focusY - 48, 0);
               game.fillRectAt(0, focusY + 48, game.screenWidth2, game.screenHeight2 - (focusY + 48), 0);
               game.fillRectAt(0, focusY - 48, focusX - 80, 96, 0);
               game.fillRectAt(focusX + 80, focusY - 48, game.screenWidth2 - (focusX + 80), 96, 0);
               game.drawRectAt(focusX - 80, focusY - 48, 160, 96, 13548172);
         }

         // scrollY 5 opens and holds at scrollX - 1, so scrollX 4 stays on the 96-pixel band.
         // scrollY 6 counts down and ends the transition once the counter drops below 0.
         if (scrollY == 5) {

            ++mapWidth2;

            if (mapWidth2 == scrollX) {

               --mapWidth2;

            }

         } else if (scrollY == 6) {

            --mapWidth2;

            if (mapWidth2 < 0) {

               resetAction();

            }

         }

      }

      drawTimer();

      if (game.exitRequested) {

         game.exitRequested = false;

      }

   }


   /**
    * Mode 0 places and draws up to four spirits ahead of the player. Mode 1 draws one sprite on
    * the player while charging.
    */
   public void moveSpirits(int mode) {
 
      if (TOKEN_ITEM != SplashCanvas.keyTable[1])
      { 

         return;

      }

      int unusedX = 0;

      int unusedY = 0;

      int unusedWidth = 0;

      int unusedHeight = 0;

      if (mode == 0) {

         for (int spirit = 0; spirit < 4; ++spirit) {

            if (bonusValues[spirit] > 0) {

               int drawX = bonusIds2[spirit] * 16 - cameraX + offsetX - 6;

               int drawY = bonusTimers[spirit] * 16 - cameraY2 + offsetY - 6;

               // A spirit whose tile holds id 490 is used up: it fires event 77 and a hit check
               // with -1000 at that tile, then resets its state and position to empty.
               if (tileIds[bonusTimers[spirit] * mapWidth + bonusIds2[spirit]] == 490) {

                  runEventAction(77, bonusIds2[spirit], bonusTimers[spirit], 0, 0, (byte)-1, 0);

                  checkSpriteHit(bonusIds2[spirit], bonusTimers[spirit], bonusIds2[spirit], bonusTimers[spirit], -1000);

                  bonusValues[spirit] = 0;

                  bonusIds2[spirit] = -1;

                  bonusTimers[spirit] = -1;

               } else {

                  game.drawImageAt(buttonImages[7], drawX, drawY);

               }

            } else {

               // Picks a random distance along the player's direction (0 steps down, 1 left, 2 up,
               // 3 right). For example, a player at column 5 facing left with distance 3 gives
               // column 2.
               int distance = game.randomRange(0, 4);

               int stepX = 0;

               int stepY = 0;

               switch (player.direction) {

                  case 0:

                     stepY = 1;

                     break;

                  case 1:

                     stepX = -1;

                     break;

                  case 2:

                     stepY = -1;

                     break;

                  case 3:

                     stepX = 1;

               }

               bonusIds2[spirit] = player.tileColumn + distance * stepX;

               bonusTimers[spirit] = player.tileRow + distance * stepY;

               // Clamps the position to the map so the tileIds index stays inside the array.
               if (bonusIds2[spirit] <= 0) {

                  bonusIds2[spirit] = 0;

               }

               if (bonusTimers[spirit] <= 0) {

                  bonusTimers[spirit] = 0;

               }

               if (bonusIds2[spirit] >= mapWidth) {

                  bonusIds2[spirit] = mapWidth - 1;

               }

               if (bonusTimers[spirit] >= mapHeight) {

                  bonusTimers[spirit] = mapHeight - 1;

               }

               // A spirit only becomes active on a tile with id 250; otherwise it stays inactive
               // and tries a new spot next frame.
               if (tileIds[bonusTimers[spirit] * mapWidth + bonusIds2[spirit]] == 250) {

                  bonusValues[spirit] = 1;

               }

            }

         }

      } else if (mode == 1 && isCharging) {

         // Charging forces the player's direction to 0 every time this mode draws.
         player.direction = 0;

         int drawX = player.tileColumn * 16 - cameraX + offsetX;

         int drawY = player.tileRow * 16 - cameraY2 + offsetY;

         game.drawImageAt(buttonImages[7], drawX, drawY);

      }

   }

   /**
    * True when the player's facing is above 0. A token mismatch returns false, which renderFrame
    * treats as no targets.
    */
   private boolean hasTargets() {
 
      if (ITEM_SEED != SplashCanvas.keyTable[2])
      { 
         return false;
      }

      return this.player.facing > 0 ? true : false;

   }

   /**
    * True only for layer 42; a token mismatch returns false, which moves those actors to the
    * second pass.
    */
   private boolean isExit(byte layer) {
 
      if (TOKEN_MSG != SplashCanvas.keyTable[5])
      { 
         return false;
      }

      return layer >= 0 && layer == 42 ? true : false;

   }

   /**
    * Draws the three skill slots on the left, two item slots with counts on the right and a
    * special slot near originX. Each skill slot is covered from the top in proportion to its
    * remaining cooldown.
    */
   public void drawItemSlots() {
 
      if (TOKEN_STATS != SplashCanvas.keyTable[7])
      { 

         return;

      }

      // The translate of 33 is cancelled by the -33 in every y below, and it is undone at the end.
      // The early return above comes before it, so the translation stays balanced.
      game.graphics.translate(0, 33);

      int unusedRow = 0;

      int unusedCol = 0;

      int unusedSlot = 0;

      for (int slot = 0; slot < 3; ++slot) {

         if (bonusIds[slot] > -1) {

            game.drawImageClipped(buttonImages[2], 5, game.screenHeight2 - 47 + slot * 13 + 6 - 33, bonusIds[slot] * 12, 0, 12, 12);

            if (cooldowns[bonusIds[slot]] > 0) {

               // Cover height is cooldown * 12 / computeSellValue(id); a cooldown of 30 out of 60
               // covers 6 of the 12 pixels.
               int coverHeight = cooldowns[bonusIds[slot]] * 12 / computeSellValue(bonusIds[slot]);

               game.fillRectAt(5, game.screenHeight2 - 47 + slot * 13 + 6 - 33, 12, coverHeight, 0);

            }

         }

         // Only slots 0 and 1 have an item on the right; slot 2 is skill-only.
         if (slot != 2) {

            if (heroSlots[slot] > -1) {

               game.drawItemIcon(game.screenWidth2 - 17, game.screenHeight2 - 47 + slot * 13 + 6 - 33, heroSlots[slot]);

               game.drawNumber(game.iconImages2[1], game.screenWidth2 - 9, game.screenHeight2 - 47 + slot * 13 + 6 + 6 - 33, 5, 7, heroTimers[slot], -1, -1);

            }

         }

      }

      if (bonusIds[3] > -1) {

         game.drawImageClipped(buttonImages[4], game.originX - 9 + 3, game.screenHeight2 - 28 + 3 - 33, 12 * bonusIds[3], 0, 12, 12);

         // The special slot's cooldown is stored at index bonusIds[3] + 16 and scaled by
         // getMaxSteps. The cover is hidden while the aura is active.
         if (cooldowns[bonusIds[3] + 16] > 0 && !auraActive) {

            int coverHeight = cooldowns[bonusIds[3] + 16] * 12 / getMaxSteps();

            game.fillRectAt(game.originX - 9 + 3, game.screenHeight2 - 28 + 3 - 33, 12, coverHeight, 0);

         }

      }

      game.graphics.translate(0, -33);

   }

   /**
    * Restarts the visual for each running buff 0 to 4 through event ids 48 to 52 at the player's
    * tile, then clears holdKey.
    */
   public void spawnEffects() {
 
      if (RESET_SEED != SplashCanvas.keyTable[3])
      { 

         return;

      }

      if (buffTimers[0] > 0) {

         this.runEventAction(48, this.player.tileColumn, this.player.tileRow, 0, -32, (byte)-1, 0);

      }

      if (buffTimers[1] > 0) {

         this.runEventAction(49, this.player.tileColumn, this.player.tileRow, 0, 0, (byte)-1, 0);

         // Buff 1 doubles speed to 4, which makes gridSize 4. speedBase is set to match so
         // updateGame2 can recognise and undo it on expiry.
         this.player.speed = 4;

         this.gridSize = 16 / this.player.speed;

         this.player.speedBase = this.player.speed;

      }

      if (buffTimers[2] > 0) {

         this.runEventAction(50, this.player.tileColumn, this.player.tileRow, 0, -32, (byte)-1, 0);

      }

      if (buffTimers[3] > 0) {

         this.runEventAction(51, this.player.tileColumn, this.player.tileRow, 0, 0, (byte)-1, 0);

      }

      if (buffTimers[4] > 0) {

         this.runEventAction(52, this.player.tileColumn, this.player.tileRow, 0, 0, (byte)-1, 0);

      }

      this.holdKey = false;

   }

   /**
    * Per-frame status update and HUD drawing. It runs from renderFrame, also during transitions,
    * so timers keep ticking then.
    */
   public void updateGame2() {
 
      if (RESET_SEED != SplashCanvas.keyTable[3])
      { 

         return;

      }

      int unusedStart = 0;

      int unusedEnd = 0;

      int frameOffset = 0;

      int unusedLimit = 0;

      if (auraActive) {

         triggerHoldBonus(bonusIds[3] % 6);

      }

      if (eventActive) {

         int unusedTile = -1;

         // Looks at the tile one step ahead; an index below 0 counts as tile 255. Every 10th frame
         // spent facing tile 250 activates bonusIds[4] and restarts the count.
         int frontIndex = offsetIndex(this.player.tileColumn, this.player.tileRow, this.player.direction, 1);

         short frontTile;

         if (frontIndex > -1) {

            frontTile = tileIds[frontIndex];

         } else {

            frontTile = 255;

         }

         if (frontTile == 250) {

            ++eventIndex;

            if (eventIndex == 10) {

               activateBonus(bonusIds[4], 1);

               eventIndex = 0;

            }

         }

      }

      if (flashTimer > -1) {

         --flashTimer;

         if (flashTimer == -1) {

            flashTimer = -1;

         }

      }

      int activeBuffs = 0;

      for (int buff = 0; buff < 12; ++buff) {

         // Buffs only act while the player's facing is 0; otherwise their timers hold their value,
         // since the expiry branch needs exactly 0.
         if (buffTimers[buff] > 0 && this.player.facing == 0) {

            // Every 10 frames buff 0 deals 3% of max health, at least 1, and never the last point.
            // For max health 500 that is 15; at health 10 it becomes 9.
            if (buff == 0 && game.frame % (10 + frameOffset) == 0 && game.dialogChoice < 0) {

               int damage;

               if (game.discounted) {

                  damage = this.player.maxHealth * 3 / 100;

               } else {

                  damage = this.player.maxHealth * 3 / 100;

               }

               if (damage < 1) {

                  damage = 1;

               }

               // Never let this damage take the last hit point
               if (this.player.health - damage < 1) {

                  damage = this.player.health - 1;

               }

               if (menuState != 3) {

                  applyDamage(-damage, true);

               }

            }

            // Every 20 frames buff 4 deals 2% of max health and takes 5% of stats[2], floored at
            // 0; 100 becomes 95.
            if (buff == 4 && game.frame % 20 == 0 && game.dialogChoice < 0) {

               applyDamage(-(this.player.maxHealth * 2 / 100), true);

               stats[2] -= stats[2] * 5 / 100;

               if (stats[2] < 0) {

                  stats[2] = 0;

               }

            }

            ++activeBuffs;

            if (menuState != 3) {

               // Timers pause in menuState 3, during a dialog choice, or while cooldownLock is
               // non-zero.
               if (cooldownLock == 0 && game.dialogChoice < 0) {

                  --buffTimers[buff];

               }

               // Restarts a buff's visual whenever its button object is no longer solid while the
               // buff runs.
               if (buttons[0] != null && buffTimers[0] > 0 && !buttons[0].solid) {

                  runEventAction(48, this.player.tileColumn, this.player.tileRow, 0, -32, (byte)-1, 0);

               }

               if (buttons[1] != null && buffTimers[1] > 0 && !buttons[1].solid) {

                  runEventAction(49, this.player.tileColumn, this.player.tileRow, 0, 0, (byte)-1, 0);

               }

               if (buttons[2] != null && buffTimers[2] > 0 && !buttons[2].solid) {

                  runEventAction(50, this.player.tileColumn, this.player.tileRow, 0, -32, (byte)-1, 0);

               }

               if (buttons[3] != null && buffTimers[3] > 0 && !buttons[3].solid) {

                  runEventAction(51, this.player.tileColumn, this.player.tileRow, 0, 8, (byte)-1, 0);

               }

               if (buttons[4] != null && buffTimers[4] > 0 && !buttons[4].solid) {

                  runEventAction(52, this.player.tileColumn, this.player.tileRow, 0, 0, (byte)-1, 0);

               }

            }

         } else if (buffTimers[buff] == 0) {

            if (buff != 0 && buff != 2 && buff != 3 && buff != 4) {

               // Buff 1 is undone only while speed is still the doubled base; if not, the timer
               // stays at 0 and this check repeats every frame.
               if (buff == 1) {

                  if (this.player.speed == 4 && this.player.speed == this.player.speedBase) {

                     Actor hero = this.player;

                     this.player.speed = 2;

                     hero.speedBase = 2;

                     gridSize = 16 / this.player.speed;

                     buffTimers[buff] = -1;

                     if (buttons[buff] != null) {

                        buttons[buff].solid = false;

                        buttons[buff] = null;

                     }

                  }

               } else {

                  buffTimers[buff] = -1;

               }

            } else {

               buffTimers[buff] = -1;

               if (buttons[buff] != null) {

                  buttons[buff].solid = false;

                  buttons[buff] = null;

               }

               buttons[buff] = null;

            }

         }

      }

      // refreshBuffs runs every frame while there is no save.
      if (!game.hasAnySave) {

         refreshBuffs();

      }

      // The first active countdown wins, zeroes the others and cancels the combo timer. Status
      // codes 2, 3 and 5 map to indices 0 to 2, and the combo shows code 6.
      if (chatWidths[0] > 0) {

         if (chatWidths[1] > 0) {

            chatWidths[1] = 0;

         }

         if (chatWidths[2] > 0) {

            chatWidths[2] = 0;

         }

         comboTimer = -1;

         paintStatus(2);

         --chatWidths[0];

      } else if (chatWidths[1] > 0) {

         if (chatWidths[0] > 0) {

            chatWidths[0] = 0;

         }

         if (chatWidths[2] > 0) {

            chatWidths[2] = 0;

         }

         comboTimer = -1;

         paintStatus(3);

         --chatWidths[1];

      } else if (chatWidths[2] > 0) {

         if (chatWidths[0] > 0) {

            chatWidths[0] = 0;

         }

         if (chatWidths[1] > 0) {

            chatWidths[1] = 0;

         }

         comboTimer = -1;

         paintStatus(5);

         --chatWidths[2];

      } else if (comboTimer > 0) {

         chatWidths[0] = 0;

         chatWidths[1] = 0;

         chatWidths[2] = 0;

         paintStatus(6);

         --comboTimer;

      }

      if (actionTimer > 0) {

         paintStatus(1);

         --actionTimer;

         if (actionTimer == 0) {

         }

      }

      int unusedRow = 0;

      int unusedCol = 0;

      // Up to four message boxes, 26 pixels apart, starting at y 36 on the right edge. Each timer
      // counts down once per frame whatever is drawn.
      for (int message = 0; message < 4; ++message) {

         if (messageTimers[message] > 0) {

            int boxX = game.screenWidth2 - 110;

            int top = 4;

            game.drawBorderedBox(boxX, top + 28 + 4 + message * 26, 110, 26, 3089956, 14126865, 8286734);

            // An index of 0 or more is an item id, and items of level 20 or more take their rarity
            // colour. -1 uses a box 40 pixels wider to the left, -2 the normal box.
            if (heights[message] > -1) {

               game.drawBorderedBox(boxX, top + 28 + 4 + message * 26, 110, 26, 3089956, 14126865, 8286734);

               if (game.getItemLevel(heights[message]) < 20) {

                  game.drawStringRight(labels[message], boxX / 2, top + 28 + 4 + 5 + message * 26 + 1, 16777215);

               } else {

                  game.drawStringRight(labels[message], boxX / 2, top + 28 + 4 + 5 + message * 26 + 1, game.getRarityColor(heights[message]));

               }

            } else if (heights[message] == -1 || heights[message] == -2) {

               if (heights[message] == -1) {

                  game.drawBorderedBox(boxX - 40, top + 28 + 4 + message * 26, 150, 26, 3089956, 14126865, 8286734);

                  game.drawStringRight(labels[message], boxX / 2 - 20, top + 28 + 4 + 5 + message * 26 + 1, 16777215);

               } else {

                  game.drawBorderedBox(boxX, top + 28 + 4 + message * 26, 110, 26, 3089956, 14126865, 8286734);

                  game.drawStringRight(labels[message], boxX / 2, top + 28 + 4 + 5 + message * 26 + 1, 16777215);

               }

            }

            --messageTimers[message];

         }

      }

      // While a turn is finished, its status is shown each frame and control passes to updateTurn.
      if (finished) {

         paintStatus(phase);

         updateTurn();

      }

      // While the game is paused, draws numbers at the top: fieldX, the player's tile column and
      // row, and speed.
      if (game.paused) {

         game.drawNumber(game.iconImages2[1], 0, 1, 5, 7, game.fieldX, 1, 0);

         game.drawNumber(game.iconImages2[1], game.originX, 1, 5, 7, this.player.tileColumn, 0, -1);

         game.drawNumber(game.iconImages2[1], game.originX + 10, 1, 5, 7, this.player.tileRow, 0, -1);

         game.drawNumber(game.iconImages2[1], game.originX + 22, 1, 5, 7, this.player.speed, 0, -1);

      }

   }
}
