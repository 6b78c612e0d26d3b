/**
 * Holds the loaded game tables as arrays of per-entry byte blocks, next to parallel code and
 * position arrays that are filled elsewhere. clearNames and clearLayers drop whole groups of
 * tables, and ensureSize grows the four meta tables. indexOfCode searches the loaded codes, and
 * decodeFields splits the code at a found index into four decimal fields; the rest are arithmetic
 * helpers.
 */
public class GameData {
   byte[] firstAnimSlot;
   int characterCount;
   int objectCount;
   String[] names;
   byte[][] tiles;
   byte[][] tileFlags;
   byte[][] spriteData;
   byte[][] animData;
   byte[][] frameData;
   byte[][] paletteData;
   byte[][] soundData;
   byte[][] scriptData;
   byte[][] dialogData;
   byte[][] itemData;
   byte[][] enemyData;
   byte[][] npcData;
   byte[][] mapData;
   byte[][] eventData;
   byte[][] objectData;
   byte[][] triggerData;
   byte[][] metaFirst;
   byte[][] metaSecond;
   byte[][] metaThird;
   byte[][] metaFourth;
   byte[][] characterRecords;
   byte[][] objectRecords;
   int[] offsets;
   int[] lengths;
   int[] stateFlags;
   int[] hitPoints;
   int[] timings;
   byte[] widths;
   byte[] heights;
   byte mode;
   byte variant;
   int loadedCount = 0;
   int[] codes;
   int[] positions;
   int[] decodedFields;
   byte[] rowData;
   byte[] colData;
   byte[] passable;
   byte[] blocked;
   short[] tileIds;
   int isTimed = 0;
   int lineCount = 0;
   String[] messages;
   String label;

   public GameData() {
      this.firstAnimSlot = new byte[15];
      // decodeFields writes slots 0 to 3, so this array needs four slots.
      this.decodedFields = new int[4];
   }

   public void clearNames() {
      this.names = null;
      this.characterRecords = null;
      this.objectRecords = null;
      this.offsets = null;
      this.lengths = null;
      this.stateFlags = null;
      this.hitPoints = null;
      this.timings = null;
   }

   /**
    * This also nulls the four meta tables, so clearMeta and ensureSize throw NullPointerException
    * until those tables are loaded again.
    */
   public void clearLayers() {
      this.mapData = null;
      this.eventData = null;
      this.objectData = null;
      this.triggerData = null;
      this.tiles = null;
      this.tileFlags = null;
      this.spriteData = null;
      this.animData = null;
      this.frameData = null;
      this.paletteData = null;
      this.soundData = null;
      this.scriptData = null;
      this.dialogData = null;
      this.itemData = null;
      this.enemyData = null;
      this.npcData = null;
      this.metaFirst = null;
      this.metaSecond = null;
      this.metaThird = null;
      this.metaFourth = null;
   }

   public void clearMeta(int index) {
      this.metaFirst[index] = null;
      this.metaSecond[index] = null;
      this.metaThird[index] = null;
      this.metaFourth[index] = null;
   }

   // splits the packed code into its decimal fields
   public void decodeFields(int index) {
      // A negative index, such as the -1 that indexOfCode returns on a miss, leaves the previous
      // fields in place. Example: code 1234567 gives 12, 34, 5 and 67.
      if(index > -1) {
         this.decodedFields[0] = this.codes[index] / 100000;
         this.decodedFields[1] = this.codes[index] % 100000 / 1000;
         this.decodedFields[2] = this.codes[index] % 1000 / 100;
         this.decodedFields[3] = this.codes[index] % 100;
      }

   }

   public int indexOfCode(int code) {
      // Only the first loadedCount codes are searched, and on duplicates the lowest index wins.
      for(int i = 0; i < this.loadedCount; ++i) {
         if(this.codes[i] == code) {
            return i;
         }
      }

      return -1;
   }

   public int scaleByType(int type, int value) {
      // Types 0, 1, 3 and 2 multiply by 1, 2, 4 and 10, and any other type gives 0. Example: type
      // 2 with value 7 gives 70.
      if(type == 0) {
         return value;
      } else if(type == 1) {
         return 2 * value;
      } else if(type == 3) {
         return 4 * value;
      } else {
         return type == 2?10 * value:0;
      }
   }

   /**
    * type is not used. Entry i adds 4 + i / 7, so every seventh entry adds one more: count 8 gives
    * 7 * 4 + 5 = 33, and a negative count gives 0.
    */
   public int totalWidth(int type, int count) {
      if(count == 0) {
         return 0;
      } else {
         int total = 0;

         for(int i = 0; i < count; ++i) {
            total += 4 + i / 7;
         }

         return total;
      }
   }

   /**
    * This uses the same rule with base 2: count 8 gives 7 * 2 + 3 = 17.
    */
   public int totalHeight(int type, int count) {
      if(count == 0) {
         return 0;
      } else {
         int total = 0;

         for(int i = 0; i < count; ++i) {
            total += 2 + i / 7;
         }

         return total;
      }
   }
    // GameCanvas.loadSpriteData type 0: grows the four meta tables so that index fits
    public void ensureSize(int index) {
        // Tables that are already long enough are left alone. Otherwise each grows to exactly
        // index + 1 entries, old entries keep their indices and new ones are null. Only
        // metaFirst's length is checked, so all four tables are assumed to share it.
        if (metaFirst.length > index) {
            return;
        }
        byte[][] grownFirst = new byte[index + 1][];
        byte[][] grownSecond = new byte[index + 1][];
        byte[][] grownThird = new byte[index + 1][];
        byte[][] grownFourth = new byte[index + 1][];
        System.arraycopy(metaFirst, 0, grownFirst, 0, metaFirst.length);
        System.arraycopy(metaSecond, 0, grownSecond, 0, metaSecond.length);
        System.arraycopy(metaThird, 0, grownThird, 0, metaThird.length);
        System.arraycopy(metaFourth, 0, grownFourth, 0, metaFourth.length);
        metaFirst = grownFirst;
        metaSecond = grownSecond;
        metaThird = grownThird;
        metaFourth = grownFourth;
    }
    // first text line shown by drawTextList; reset to 0 by GameCanvas.loadRecord, moved by scrollUp/scrollDown
    int startLine;
}
