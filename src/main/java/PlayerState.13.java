/*
 * Draws the game screen's HUD, number popups and animated effects through the shared GameCanvas in
 * game, and updates a turn-driven state flag. Each routine first compares one of the class's
 * static int fields with a fixed entry of SplashCanvas.keyTable and returns at once on a mismatch.
 * Tile coordinates become screen pixels at 16 pixels per tile, minus the camera (cameraX,
 * cameraY2) and plus offsetX and offsetY. Popups and effects are GameState records whose limit,
 * size and level fields count frames, and each call moves them forward by one, so they animate at
 * the rate of the calls.
 */
import javax.microedition.lcdui.Image;

public class PlayerState implements Screen {

   boolean paused = false;
   int tickCount = 0;
   int tick = 0;
   int cameraY;
   GameCanvas game;
   Image[] icons;
   Image[] panelImages;
   /**
    * Indexed as [sheet][tile], where drawEffectFrame takes the sheet from colorIndex[type] and the
    * tile from collisionData.
    */
   Image[][] tileImages2;
   /**
    * Per effect type, drawEffectFrame reads entry 1 as the number of parts and entry 2 as the
    * number of animation frames.
    */
   byte[][] mapData;
   /**
    * Per effect type, a flat table that drawEffectFrame reads for part offsets, tile numbers and
    * the part order of each frame; its layout is traced in that method.
    */
   byte[][] collisionData;
   Image[] buttonImages;
   boolean finished;
   int phase;
   int offsetX;
   int offsetY;
   int cameraX;
   int cameraY2;
   int counter;
   int counterF;
   boolean bossFlag;
   byte[] colorIndex;
   Actor player;
   int comboCount2 = 0;
   int extraCount = 0;
   int barMaxSecondary = 0;
   int barMax;
   int[] stats;
   int auxCounter;
   int auxIndex;
   int auxValue;

   /**
    * updateTurn resets this to 0 together with counter and counterF.
    */
   byte stateFlag = 0;
   /**
    * drawHud draws nothing unless this equals SplashCanvas.keyTable[0].
    */
   public static int TOKEN_PANEL = 7272;


   /**
    * Draws the top-left health and energy panel, then the side and bottom panels, and then calls
    * drawItemSlots. Each fill is the value scaled to its bar width by integer division. For
    * example, health 30 of maxHealth 90 on the 67-pixel bar gives 30*67/90 = 22 pixels. maxHealth,
    * barMax and barMaxSecondary must be nonzero, or the division throws ArithmeticException.
    */
   public void drawHud() {
      // integrity check against the key table
      if(TOKEN_PANEL != SplashCanvas.keyTable[0]) {
         return;
      }

      int padLeft = 0;
      int padTop = 0;
      int padRight = 0;
      int healthBarWidth = 67;
      int energyBarWidth = 67;
      int digitShiftX = 20;
      // shiftY lifts the whole top panel 10 pixels, and digitShiftX moves its digits and digit
      // icons 20 pixels left.
      int shiftY = 10;
      // This matches the bottom track, which runs from x 22 to screenWidth2 - 23, so a full
      // stats[3] fills it exactly.
      int bottomBarWidth = this.game.screenWidth2 - 45;
      int healthFill = this.player.health * healthBarWidth / this.player.maxHealth;
      int energyFill = this.stats[2] * energyBarWidth / this.barMax;
      int bottomFill = this.stats[3] * bottomBarWidth / this.barMaxSecondary;
      // The frame and background go down first, so the tracks and fills drawn next sit on top of
      // them.
      this.game.fillRectAt(5, 14 - shiftY, 70, 26, 13661197);
      this.game.fillRectAt(6, 15 - shiftY, 68, 10, 14927770);
      // These grey lines form the empty health track from x 6 to 73, which is the 67 pixels of
      // healthBarWidth. The coloured rows then cover its left part.
      this.game.drawLineAt(6, 28 - shiftY, 73, 28 - shiftY, 5463148);
      this.game.drawLineAt(6, 29 - shiftY, 73, 29 - shiftY, 5463148);
      this.game.drawLineAt(6, 30 - shiftY, 73, 30 - shiftY, 5463148);
      this.game.drawLineAt(6, 31 - shiftY, 73, 31 - shiftY, 5463148);
      this.game.drawLineAt(6, 32 - shiftY, 73, 32 - shiftY, 5463148);
      // With a fill of 0 the coloured pass is skipped, so only the grey track shows.
      if(healthFill != 0) {
         this.game.drawLineAt(6, 28 - shiftY, 6 + healthFill, 28 - shiftY, 16646657);
         this.game.drawLineAt(6, 29 - shiftY, 6 + healthFill, 29 - shiftY, 16756081);
         this.game.drawLineAt(6, 30 - shiftY, 6 + healthFill, 30 - shiftY, 16515840);
         this.game.drawLineAt(6, 31 - shiftY, 6 + healthFill, 31 - shiftY, 13107200);
         this.game.drawLineAt(6, 32 - shiftY, 6 + healthFill, 32 - shiftY, 10813441);
      }

      // The energy track works the same way, with four rows in place of five.
      this.game.drawLineAt(6, 35 - shiftY, 73, 35 - shiftY, 5463148);
      this.game.drawLineAt(6, 36 - shiftY, 73, 36 - shiftY, 5463148);
      this.game.drawLineAt(6, 37 - shiftY, 73, 37 - shiftY, 5463148);
      this.game.drawLineAt(6, 38 - shiftY, 73, 38 - shiftY, 5463148);
      if(energyFill != 0) {
         this.game.drawLineAt(6, 35 - shiftY, 6 + energyFill, 35 - shiftY, 968111);
         this.game.drawLineAt(6, 36 - shiftY, 6 + energyFill, 36 - shiftY, 196576);
         this.game.drawLineAt(6, 37 - shiftY, 6 + energyFill, 37 - shiftY, 902318);
         this.game.drawLineAt(6, 38 - shiftY, 6 + energyFill, 38 - shiftY, 37248);
      }

      // Lifetime shows as two digits, tens and then ones. For example, 47 draws 4 and 7. The tens
      // digit falls back to 0 whenever lifetime / 10 is not positive.
      if(this.player.lifetime / 10 > 0) {
         this.game.drawNumber(this.icons[2], 47 - digitShiftX, 15 - shiftY, 6, 10, this.player.lifetime / 10, 0, 1);
      } else {
         this.game.drawNumber(this.icons[2], 47 - digitShiftX, 15 - shiftY, 6, 10, 0, 0, 1);
      }

      this.game.drawNumber(this.icons[2], 76 - digitShiftX, 15 - shiftY, 6, 10, this.player.lifetime % 10, 0, 1);
      this.game.drawImageAt(this.panelImages[14], 81 - digitShiftX, 14 - shiftY);
      this.game.drawImageAt(this.panelImages[13], 55 - digitShiftX, 14 - shiftY);
      // Every y below subtracts 33, which this translation adds back, so the panels land at their
      // screenHeight2-relative positions. The translation is undone before drawItemSlots runs.
      this.game.graphics.translate(0, 33);
      // The left panel's box heights and y positions come from the height of panelImages[3], which
      // is also drawn as its cap.
      this.game.drawRectAt(1, this.game.screenHeight2 - 40 - this.panelImages[3].getHeight() - 1 + 3 - 33, 20, 47, 0);
      this.game.drawRectAt(2, this.game.screenHeight2 - 40 - this.panelImages[3].getHeight() - 1 + 2 - 33, 18, 47, 15178264);
      this.game.fillRectAt(3, this.game.screenHeight2 - 40 - this.panelImages[3].getHeight() - 1 + 7 - 33, 16, 41, 0);
      this.game.drawImageAt(this.panelImages[3], 1, this.game.screenHeight2 - 39 - this.panelImages[3].getHeight() * 2 - 1 + 6 - 33);
      this.game.drawFilledBox(4, this.game.screenHeight2 - 37 - this.panelImages[3].getHeight() - 1 + 4 - 33, 14, 40, 0, 11575440);
      this.game.drawImageAt(this.panelImages[6], this.panelImages[3].getWidth() - 4, this.game.screenHeight2 - 39 - this.panelImages[3].getHeight() * 2 - 3 - 1 + 7 - 33);
      this.game.drawLineAt(5, this.game.screenHeight2 - 34 - 1 + 6 - 33, 17, this.game.screenHeight2 - 34 - 1 + 6 - 33, 11379088);
      this.game.drawLineAt(5, this.game.screenHeight2 - 34 + 18 - 33, 17, this.game.screenHeight2 - 34 + 18 - 33, 11379088);
      // The right panel mirrors the left. It is anchored at screenWidth2 - 1 minus the width of
      // panelImages[3], and its inner box is shorter (34 instead of 47) to leave room for a small
      // box below it.
      this.game.drawRectAt(this.game.screenWidth2 - 1 - this.panelImages[3].getWidth(), this.game.screenHeight2 - 40 - this.panelImages[3].getHeight() - 1 + 3 - 33, 20, 47, 0);
      this.game.drawRectAt(this.game.screenWidth2 - 1 - this.panelImages[3].getWidth() + 1, this.game.screenHeight2 - 40 - this.panelImages[3].getHeight() - 1 + 2 - 33, 18, 34, 15178264);
      this.game.fillRectAt(this.game.screenWidth2 - 1 - this.panelImages[3].getWidth() + 2, this.game.screenHeight2 - 40 - this.panelImages[3].getHeight() - 1 + 7 - 33, 16, 28, 0);
      this.game.drawImageAt(this.panelImages[3], this.game.screenWidth2 - 1 - this.panelImages[3].getWidth(), this.game.screenHeight2 - 39 - this.panelImages[3].getHeight() * 2 - 1 + 6 - 33);
      this.game.drawImageAt(this.panelImages[7], this.game.screenWidth2 + 3 - this.panelImages[3].getWidth() - this.panelImages[7].getWidth() + 1, this.game.screenHeight2 - 39 - this.panelImages[3].getHeight() * 2 - 3 - 1 + 7 - 33);
      this.game.drawRectAt(this.game.screenWidth2 - 1 - this.panelImages[3].getWidth() + 1, this.game.screenHeight2 - 9 - 33, 18, 9, 14056753);
      this.game.drawFilledBox(this.game.screenWidth2 - 1 - this.panelImages[3].getWidth() + 2 + 1, this.game.screenHeight2 - 37 - this.panelImages[3].getHeight() - 1 + 4 - 33, 14, 27, 0, 11575440);
      this.game.drawFilledBox(this.game.screenWidth2 - 1 - this.panelImages[3].getWidth() + 2, this.game.screenHeight2 - 8 - 33, 16, 7, 13026237, 1575944);
      this.game.drawImageAt(this.panelImages[3], this.game.screenWidth2 - 1 - this.panelImages[3].getWidth(), this.game.screenHeight2 - 9 - this.panelImages[3].getHeight() + 2 - 33);
      this.game.drawLineAt(this.game.screenWidth2 - 18, this.game.screenHeight2 - 34 + 5 - 33, this.game.screenWidth2 - 18 + 12, this.game.screenHeight2 - 34 + 5 - 33, 11379088);
      // An 18-pixel square centred on originX, made of three nested outlines over a black fill,
      // with panelImages[7] and panelImages[6] on either side.
      this.game.fillRectAt(this.game.originX - 9 + 3, this.game.screenHeight2 - 28 + 3 - 33, 12, 12, 0);
      this.game.drawRectAt(this.game.originX - 9, this.game.screenHeight2 - 28 - 33, 18, 18, 4930847);
      this.game.drawRectAt(this.game.originX - 9 + 1, this.game.screenHeight2 - 28 + 1 - 33, 16, 16, 13663540);
      this.game.drawRectAt(this.game.originX - 9 + 2, this.game.screenHeight2 - 28 + 2 - 33, 14, 14, 12829119);
      this.game.drawImageAt(this.panelImages[7], this.game.originX - 19, this.game.screenHeight2 - 28 - 33);
      this.game.drawImageAt(this.panelImages[6], this.game.originX + 8, this.game.screenHeight2 - 28 - 33);
      // These are the rows of the bottom bar. The rows at -9 and -8 are split around a gap as wide
      // as panelImages[5], centred on originX, where that image is drawn afterwards.
      this.game.drawLineAt(21, this.game.screenHeight2 - 3 - 33, this.game.screenWidth2 - 22, this.game.screenHeight2 - 3 - 33, 13663283);
      this.game.drawLineAt(21, this.game.screenHeight2 - 2 - 33, this.game.screenWidth2 - 22, this.game.screenHeight2 - 2 - 33, 4867124);
      this.game.drawLineAt(21, this.game.screenHeight2 - 9 - 33, this.game.originX - this.panelImages[5].getWidth() / 2, this.game.screenHeight2 - 9 - 33, 4930850);
      this.game.drawLineAt(this.game.originX + this.panelImages[5].getWidth() / 2, this.game.screenHeight2 - 9 - 33, this.game.screenWidth2 - 22, this.game.screenHeight2 - 9 - 33, 4930850);
      this.game.drawLineAt(21, this.game.screenHeight2 - 8 - 33, this.game.originX - this.panelImages[5].getWidth() / 2, this.game.screenHeight2 - 8 - 33, 13663284);
      this.game.drawLineAt(this.game.originX + this.panelImages[5].getWidth() / 2, this.game.screenHeight2 - 8 - 33, this.game.screenWidth2 - 22, this.game.screenHeight2 - 8 - 33, 13663284);
      this.game.drawLineAt(21, this.game.screenHeight2 - 7 - 33, this.game.screenWidth2 - 22, this.game.screenHeight2 - 7 - 33, 8081410);
      this.game.drawLineAt(21, this.game.screenHeight2 - 9 + 2 - 33, 21, this.game.screenHeight2 - 9 + 5 - 33, 14056753);
      this.game.drawLineAt(this.game.screenWidth2 - 22, this.game.screenHeight2 - 9 + 2 - 33, this.game.screenWidth2 - 22, this.game.screenHeight2 - 9 + 5 - 33, 14056753);
      this.game.drawLineAt(22, this.game.screenHeight2 - 6 - 33, this.game.screenWidth2 - 23, this.game.screenHeight2 - 6 - 33, 12829119);
      this.game.drawLineAt(22, this.game.screenHeight2 - 5 - 33, this.game.screenWidth2 - 23, this.game.screenHeight2 - 5 - 33, 12829119);
      this.game.drawLineAt(22, this.game.screenHeight2 - 4 - 33, this.game.screenWidth2 - 23, this.game.screenHeight2 - 4 - 33, 12829119);
      // The fill covers x 22 to 22 + bottomFill over the three grey track rows.
      if(bottomFill != 0) {
         this.game.drawLineAt(22, this.game.screenHeight2 - 6 - 33, 22 + bottomFill, this.game.screenHeight2 - 6 - 33, 7466600);
         this.game.drawLineAt(22, this.game.screenHeight2 - 5 - 33, 22 + bottomFill, this.game.screenHeight2 - 5 - 33, 7466600);
         this.game.drawLineAt(22, this.game.screenHeight2 - 4 - 33, 22 + bottomFill, this.game.screenHeight2 - 4 - 33, 7466600);
      }

      // The percentage is computed by integer division: for example, stats[3] 45 of
      // barMaxSecondary 60 shows 75.
      this.game.drawNumber(this.game.iconImages2[15], this.game.screenWidth2 - 11, this.game.screenHeight2 - 8 - 33, 5, 7, this.stats[3] * 100 / this.barMaxSecondary, 0, 0);
      this.game.drawImageAt(this.panelImages[5], this.game.originX - this.panelImages[5].getWidth() / 2, this.game.screenHeight2 - 4 - this.panelImages[5].getHeight() - 33);
      // Small labelled boxes. Their digits (1, 7, 3, 9) are fixed constants. Two boxes show 7x7
      // clips of panelImages[18] instead, taken from source x 0 and source x 7.
      this.game.drawFilledBox(17, this.game.screenHeight2 - 37 - this.panelImages[3].getHeight() - 1 + 4 - 33, 9, 9, 13026237, 11903636);
      this.game.drawFilledBox(17, this.game.screenHeight2 - 37 - this.panelImages[3].getHeight() - 1 + 4 + 13 - 33, 9, 9, 13026237, 11903636);
      this.game.drawFilledBox(17, this.game.screenHeight2 - 37 - this.panelImages[3].getHeight() - 1 + 4 + 26 - 33, 9, 9, 13026237, 11903636);
      this.game.drawFilledBox(this.game.originX - 4, this.game.screenHeight2 - 13 - 1 - 33, 9, 9, 13026237, 11903636);
      this.game.drawNumber(this.game.iconImages2[15], this.game.originX, this.game.screenHeight2 - 13 - 33, 5, 7, 3, 0, 0);
      this.game.drawFilledBox(this.game.screenWidth2 - 1 - this.panelImages[3].getWidth() + 2 + 1 - 8, this.game.screenHeight2 - 37 - this.panelImages[3].getHeight() - 1 + 4 - 33, 9, 9, 13026237, 11903636);
      this.game.drawFilledBox(this.game.screenWidth2 - 1 - this.panelImages[3].getWidth() + 2 + 1 - 8, this.game.screenHeight2 - 37 - this.panelImages[3].getHeight() - 1 + 4 + 13 - 33, 9, 9, 13026237, 11903636);
      this.game.drawNumber(this.game.iconImages2[15], 21, this.game.screenHeight2 - 37 - this.panelImages[3].getHeight() - 1 + 4 + 1 - 33, 5, 7, 1, 0, 0);
      this.game.drawNumber(this.game.iconImages2[15], 21, this.game.screenHeight2 - 37 - this.panelImages[3].getHeight() - 1 + 4 + 1 + 13 - 33, 5, 7, 7, 0, 0);
      this.game.drawImageClipped(this.panelImages[18], 18, this.game.screenHeight2 - 37 - this.panelImages[3].getHeight() - 1 + 4 + 1 + 26 - 33, 0, 0, 7, 7);
      this.game.drawNumber(this.game.iconImages2[15], this.game.screenWidth2 - 1 - this.panelImages[3].getWidth() + 2 + 1 - 8 + 4, this.game.screenHeight2 - 37 - this.panelImages[3].getHeight() - 1 + 4 + 1 - 33, 5, 7, 9, 0, 0);
      this.game.drawImageClipped(this.panelImages[18], this.game.screenWidth2 - 1 - this.panelImages[3].getWidth() + 2 + 1 - 8 + 1, this.game.screenHeight2 - 37 - this.panelImages[3].getHeight() - 1 + 4 + 1 + 13 - 33, 7, 0, 7, 7);
      // This restores the translation, so drawItemSlots draws in untranslated coordinates.
      this.game.graphics.translate(0, -33);
      this.drawItemSlots();
   }

   /**
    * updateTurn does nothing unless this equals SplashCanvas.keyTable[2].
    */
   public static int ITEM_SEED = 43286;

   /**
    * Acts only after battleTurns exceeds 5, and then clears finished on every call. In phase 3,
    * once counter reaches counterF, it resets stateFlag and both counters. In phase 0 at fieldX 53
    * it loads talk data.
    */
   private void updateTurn() {
      if(ITEM_SEED != SplashCanvas.keyTable[2]) {
         return;
      }

      if(this.game.battleTurns > 5) {
         this.finished = false;
         if(this.phase == 3 && this.counter >= this.counterF) {
            this.stateFlag = 0;
            this.counterF = 0;
            this.counter = 0;
         } else if(this.phase == 0 && this.game.fieldX == 53) {
            // paused makes the talk load happen on the first qualifying call only, because nothing
            // here sets it back to false.
            if(!this.paused) {
               this.paused = true;
               this.game.loadTalkData(-1, 310);
            }
         }
      }
   }

   /**
    * Shows popup.count as digits above its tile. Each call increases limit by one until it reaches
    * size; then the popup's solid flag and level are cleared. Layers 2 and above still count
    * frames but draw nothing. The position is the tile's horizontal centre and 32 pixels above the
    * tile's top.
    */
   private void drawPopupNumber(GameState popup) {
      if(MUSIC_SEED != SplashCanvas.keyTable[4]) {
         return;
      }

      int centerX = 0;
      int centerY = 0;
      int digit = 0;
      int halfWidth = 0;
      if(popup.limit < popup.size) {
         if(popup.layer < 2) {
            char[] digits = Integer.toString(popup.count).toCharArray();
            centerX = popup.tileColumn * 16 + 8 - this.cameraX + this.offsetX;
            centerY = popup.tileRow * 16 - this.cameraY2 - 32 + this.offsetY;
            // While limit is below size - 3, digits are revealed one per call. The earlier digits
            // sit 5 pixels higher, and the digit at index limit sits at base height. During the
            // last three frames the whole number is drawn. For example, count 250 with size 6
            // reveals "2", "25", "250" and then shows 250 three times. Because digits[limit] is
            // read, size must not exceed the digit count plus 3.
            if(popup.limit < popup.size - 3) {
               // digits appear one per frame, the newest one lower than the rest
               halfWidth = digits.length * 9 / 2;

               for(digit = 0; digit < popup.limit; ++digit) {
                  // Subtracting '0' (48) from the character picks the 8x9 glyph at source x
                  // digit*8 in the icons[layer] strip.
                  this.game.drawImageClipped(this.icons[popup.layer], centerX - halfWidth + digit * 8, centerY - 5, (digits[digit] - 48) * 8, 0, 8, 9);
               }

               this.game.drawImageClipped(this.icons[popup.layer], centerX - halfWidth + popup.limit * 8, centerY, (digits[popup.limit] - 48) * 8, 0, 8, 9);
            } else {
               this.game.drawNumber(this.icons[popup.layer], centerX, centerY - 3, 8, 9, popup.count, 0, 0);
            }
         }

         ++popup.limit;
      } else {
         // Reached once limit equals size, so later calls change nothing but these two fields.
         popup.solid = false;
         popup.level = 0;
      }
   }

   /**
    * drawPopupNumber does nothing unless this equals SplashCanvas.keyTable[4].
    */
   public static int MUSIC_SEED = 25880;

   /**
    * Draws the current frame (effect.level) of an effect type from the mapData and collisionData
    * tables. Each call then advances limit and the looping level. While the effect lasts and mode
    * is 0 to 3, it also calls handleSpriteTile on the current tile and moves the effect one tile.
    */
   private void drawEffectFrame(GameState effect) {
      if(LOAD_SEED != SplashCanvas.keyTable[6]) {
         return;
      }

      int frame = effect.level;
      int drawX = 0;
      int drawY = 0;
      byte type = effect.layer;
      byte partCount = this.mapData[type][1];
      int baseX = 0;
      int baseY = 0;
      int part;
      int partIndex;
      // some effect types are anchored to the player instead of their tile
      if(type != 48 && type != 49 && type != 50 && type != 51 && type != 52) {
         if(type == 46) {
            baseX = this.player.posX;
            baseY = this.player.posY;
         } else if(type != 43 && type != 44) {
            baseX = effect.tileColumn * 16 + 8;
            baseY = effect.tileRow * 16 + 8 + 4;
         } else {
            baseX = effect.tileColumn * 16 + 8;
            baseY = effect.tileRow * 16 + 8 - 4;
         }
      } else {
         baseX = this.player.posX;
         baseY = this.player.posY;
      }

      // effect.posX and posY add a further pixel offset before the camera is subtracted.
      drawX = baseX + (effect.posX - this.cameraX + this.offsetX);
      drawY = baseY + (effect.posY - this.cameraY2 + this.offsetY);
      int extra = 0;
      int stride = 1;

      for(part = 0; part < partCount; ++part) {
         // With F frames and P parts, each part block is 3*F bytes: x offsets, then y offsets,
         // then tile numbers, each indexed by frame. After P blocks comes an F-by-P table of which
         // block each part uses. For example, with F=4 and P=2, block 1 starts at 12 and its tiles
         // sit at 20 to 23. The entry for frame 2, part 1 is at 24+2*2+1 = 29. A negative entry
         // skips the part.
         partIndex = this.collisionData[type][this.mapData[type][2] * 3 * this.mapData[type][1] + frame * partCount + part];
         if(partIndex > -1) {
            int frameBase = this.mapData[type][2] * 3 * partIndex;
            int tile = this.collisionData[type][frameBase + this.mapData[type][2] * 2 + frame];
            if(tile > -1) {
               int repeatCount;
               // beam tiles are repeated upwards and backed by coloured bars
               if(type >= 34 && type <= 37 && (tile == 7 || tile == 8)) {
                  stride = 10;
                  repeatCount = this.game.screenHeight2 / stride + 8;
                  int barX = drawX - this.collisionData[type][frameBase + this.mapData[type][2] * 0 + frame];
                  if(tile == 7) {
                     // Four nested bars, each one pixel further in, with widths 7, 5, 3 and 1.
                     this.game.fillRectAt(barX, 0, 7, drawY - this.collisionData[type][frameBase + this.mapData[type][2] * 1 + frame] + 10, 546173);
                     this.game.fillRectAt(barX + 1, 0, 5, drawY - this.collisionData[type][frameBase + this.mapData[type][2] * 1 + frame] + 10, 12839679);
                     this.game.fillRectAt(barX + 2, 0, 3, drawY - this.collisionData[type][frameBase + this.mapData[type][2] * 1 + frame] + 10, 2066108);
                     this.game.fillRectAt(barX + 3, 0, 1, drawY - this.collisionData[type][frameBase + this.mapData[type][2] * 1 + frame] + 10, 16777215);
                  } else if(tile == 8) {
                     this.game.fillRectAt(barX, 0, 3, drawY - this.collisionData[type][frameBase + this.mapData[type][2] * 1 + frame] + 10, 546173);
                     this.game.fillRectAt(barX + 1, 0, 1, drawY - this.collisionData[type][frameBase + this.mapData[type][2] * 1 + frame] + 10, 2066108);
                  }
               } else if(type >= 39 && type <= 42 && (tile == 10 || tile == 11)) {
                  stride = 10;
                  repeatCount = this.game.screenHeight2 / stride + 8;
                  int beamX = drawX - this.collisionData[type][frameBase + this.mapData[type][2] * 0 + frame];
                  if(tile == 7) {
                     this.game.fillRectAt(beamX, 0, 7, drawY - this.collisionData[type][frameBase + this.mapData[type][2] * 1 + frame] + 10, 546173);
                     this.game.fillRectAt(beamX + 1, 0, 5, drawY - this.collisionData[type][frameBase + this.mapData[type][2] * 1 + frame] + 10, 12839679);
                     this.game.fillRectAt(beamX + 2, 0, 3, drawY - this.collisionData[type][frameBase + this.mapData[type][2] * 1 + frame] + 10, 2066108);
                     this.game.fillRectAt(beamX + 3, 0, 1, drawY - this.collisionData[type][frameBase + this.mapData[type][2] * 1 + frame] + 10, 16777215);
                  } else if(tile == 8) {
                     this.game.fillRectAt(beamX, 0, 3, drawY - this.collisionData[type][frameBase + this.mapData[type][2] * 1 + frame] + 10, 546173);
                     this.game.fillRectAt(beamX + 1, 0, 1, drawY - this.collisionData[type][frameBase + this.mapData[type][2] * 1 + frame] + 10, 2066108);
                  }
               } else {
                  // An ordinary part is drawn once. stride may keep 10 from an earlier part, but
                  // with only row 0 it adds nothing.
                  repeatCount = 1;
               }

               for(int row = 0; row < repeatCount; ++row) {
                  byte sheet = this.colorIndex[type];
                  this.game.drawImageAt(this.tileImages2[sheet][tile], drawX - this.collisionData[type][frameBase + this.mapData[type][2] * 0 + frame], drawY - this.collisionData[type][frameBase + this.mapData[type][2] * 1 + frame] - row * stride);
               }
            }
         }
      }

      // The effect ends when limit reaches size. Types 0 to 42 also clear bossFlag when they end.
      ++effect.limit;
      if(effect.limit >= effect.size) {
         effect.solid = false;
         if(type >= 0 && type <= 42) {
            this.bossFlag = false;
         }
      } else if(effect.mode > -1) {
         if(effect.count != 0) {
            this.handleSpriteTile(effect, effect.tileColumn, effect.tileRow);
         }

         // Modes 0 to 3 move the effect one tile up, right, down or left. This happens after
         // handleSpriteTile has been given the tile it was on. Other values of mode do not move
         // it.
         switch(effect.mode) {
         case 0:
            --effect.tileRow;
            break;
         case 1:
            ++effect.tileColumn;
            break;
         case 2:
            ++effect.tileRow;
            break;
         case 3:
            --effect.tileColumn;
         }
      }

      // The frame loops back to 0 after the last frame, mapData[type][2] - 1.
      ++effect.level;
      if(effect.level >= this.mapData[type][2]) {
         effect.level = 0;
      }

   }

   /**
    * drawEffectFrame does nothing unless this equals SplashCanvas.keyTable[6].
    */
   public static int LOAD_SEED = 22354;

   /**
    * Draws buttonImages[8 + index] centred on (x, y) and shifted one pixel up and left. Any index
    * outside 0 to 3 falls back to 0, so only images 8 to 11 are ever used.
    */
   private void drawIcon(int x, int y, int index) {
      if(TOKEN_STATS != SplashCanvas.keyTable[7]) {
         return;
      }

      if(index < 0 || index > 3) {
         index = 0;
      }

      this.game.drawImageAt(this.buttonImages[index + 8], x - this.buttonImages[index + 8].getWidth() / 2 - 1, y - this.buttonImages[index + 8].getHeight() / 2 - 1);
   }

   /**
    * drawIcon does nothing unless this equals SplashCanvas.keyTable[7].
    */
   public static int TOKEN_STATS = 42371;
}
