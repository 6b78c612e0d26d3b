/*
 * Holds the state of the map-play screen as a large set of package-visible fields, and manages
 * when its images and map data are created and dropped. loadImages creates two off-screen drawing
 * buffers and the button images, and allocates empty images and heroImages arrays. releaseImages
 * and releaseMapData later drop those references; releaseMapData hands off to freeMapResources,
 * which clears per-slot data in the shared GameData object and the actor tables and then requests
 * garbage collection. Every public method first compares one of the static int constants with an
 * entry of SplashCanvas.keyTable, and on a mismatch returns without changing anything. Call
 * releaseMapData only after loadImages and before releaseImages, because it indexes straight into
 * images and heroImages.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PlayerState implements Screen {
   boolean paused = false;
   int counter3 = 0;
   int counter4 = 0;
   int frameDelay = 45;
   int frameTick = 0;
   byte[] jdfl = {0, 0, 0, 0, 0, 0, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 4,
         4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 5, 5, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6,
         6, 6, 6, 6, 6, 6, 7, 7, 7, 7, 7, 7, 8, 8, 8, 8, 8, 8, 8};
   byte[] jdnl = {0, 1, 2, 3, 4, 5, 0, 1, 2, 0, 1, 2, 3, 4, 5, 0, 1, 2, 3, 4, 0, 1, 2, 3, 4, 5, 6, 0, 1, 2, 3, 4, 5, 0,
         1, 2, 3, 4, 5, 6, 7, 0, 1, 2, 3, 4, 5, 6, 7, 0, 1, 2, 3, 4, 5, 6, 7, 0, 1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 0, 1,
         2, 3, 4, 5, 6, 7, 0, 1, 2, 0, 1, 2, 0, 1, 2, 3, 4, 5, 6};
   byte[] jdky = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0,
         0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1,
         1, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0};
   byte[] idx = {-16, 0, 0, 0, -16, -42, 3, -8, -6, 0, 2, -17, 0};
   byte[] idy = {-32, -32, -64, -32, -48, -80, -80, -59, -80, -96, -36, -62, -32};
   int mode = 0;
   boolean aditt = false;
   boolean aditu = false;
   int mapWidth2;
   int scrollX;
   int scrollY;
   int cellX;
   int cellY;
   /**
    * Static, so one value is shared by every PlayerState instance; the static initializer sets it
    * to zero when the class loads, not when an instance is built.
    */
   static int sharedCounter;
   byte phase;
   GameCanvas game;
   Image[][] tileImages;
   Image[] effectImages;
   Image[] images;
   Image[] heroImages;
   Image[] icons;
   Image[] iconImages;
   Image[] panelImages;
   Image[] barImages;
   Image[] effectImages2;
   Image[][] tileImages2;
   byte[][] mapData;
   byte[][] collisionData;
   Image mapImage;
   /**
    * Twelve slots, but loadImages fills only 0 to 4, 6 and 8 to 11, so slots 5 and 7 stay null
    * after loading.
    */
   Image[] buttonImages;
   boolean mapReady;
   int mapIndex;
   byte[] mapSizes = new byte[3];
   byte mapWidth;
   byte mapHeight;
   byte mapLayers;
   byte[] tileLayer;
   short[] tileIds;
   byte[] tileFlags;
   int[] eventX;
   int[] eventY;
   int[] eventIds;
   int viewLeft;
   int viewTop;
   int viewRight;
   int viewBottom;
   int targetX;
   int targetY;
   int moveX;
   int moveY;
   byte[] backLayer;
   byte[] frontLayer;
   byte[] objectLayer;
   byte[] eventLayer;
   int titleTimer = 0;
   String title;
   int titleSpeed = 8;
   int cameraX;
   int cameraY2;
   int selectedIndex = -1;
   /**
    * Paired with itemLayers by index: itemLayers[i] is the Graphics obtained from itemImages[i],
    * so drawing through it changes that image.
    */
   Image[] itemImages;
   Graphics[] itemLayers;
   byte bufferIndex = 0;
   /**
    * Set in the constructor to the same object as game.itemData, so clearing its slots in
    * freeMapResources also clears them for every other holder of that reference.
    */
   GameData board;
   int playerCount;
   Player[] playerData;
   int enemyCount;
   int partySize;
   int partyIndex;
   Player[] playerData2;
   byte[][] actorFrames;
   byte[][] actorBoxes;
   int stepCount;
   int counter;
   int counterF;
   boolean menuOpen;
   boolean mapChanged;
   GameState[] npcStates;
   GameState[] objectStates;
   byte[] npcFlags;
   int messageIndex = 0;
   int messageDelay = 15;
   int messageLines;
   boolean[] optionDisabledFlag;
   int actorCapacity;
   int slotCount;
   ScriptRunner scriptRunner;
   GameMenu gameMenu;
   Actor actor;
   Actor enemyTarget;
   Actor enemyForAction;
   int draw = 0;
   int cbDraw = 0;
   int waitLimit = 20;
   int waitTime = 0;
   int mapId = -1;
   int key;
   GameState[] gameStates;
   int[] itemIds;
   String[] itemNames;
   int[] itemCounts;
   byte listSize = 15;
   int listTop = 0;
   int listCursor = 0;
   int listCount;
   byte type;
   int[] ty1;
   int[] ty2;
   int[] ty3;
   int[] ty4;
   int[] temp;
   int[] temp2;
   int[] temp3;
   int[] temp4;
   int[] temp5;
   int originX;
   int originY;
   int boxWidth;
   int boxHeight;
   int selectedRow;
   int selectedColumn;
   int pageCount;
   byte[] zt;
   byte[] ztBackup;
   byte[] wbfn;
   byte[] substr;
   byte[] db;
   byte[] shfn;
   byte[] zzsj;
   byte[] hcfn;
   byte kdm;
   byte kdm2;
   byte wqsj;
   byte rowLimit = 21;
   byte columnLimit = 5;
   byte lxlx;
   byte spdj;
   byte wqqh;
   byte stsx;
   byte[][] pic;
   int[][] picxy;
   boolean bossFlag;
   boolean gameOver;
   boolean alone;
   boolean initUI;
   int actionTimer = 0;
   byte leaderPass = 0;
   byte lockMenu = 0;
   byte weapon;
   byte shz;
   short hitValue;
   int counter5 = 0;
   int counter6;
   int selectedItem = -1;
   int motion;
   int motion2;
   boolean isJump = false;
   int step = 2;
   int[] cardNum;
   int targetIndex = -1;
   int targetCount = 0;
   int lastTarget = -1;
   boolean lockAttack = false;
   int attackCount = 0;
   boolean isQuit = false;
   boolean needClear = false;
   int changeMapId = -1;
   boolean keyLock = false;
   boolean push = false;
   int quitCount = 0;
   boolean downPress = false;
   boolean isCtr = false;
   boolean has = false;
   int click = 0;
   int beatCount = 0;
   boolean mflag = false;
   byte modCust = -1;
   int pgIndex = 0;
   /**
    * Nineteen rows of eight strings each; nothing in this class reads them.
    */
   String[][] mapNames = {{"\u8840\u6559\u5165\u53e3", "\u8840\u9b54\u5ce1\u8c37", "\u5929\u9b54\u5c71\u4e2d\uff11",
         "\u5929\u9b54\u5c71\u5165\u53e3", "\u5929\u9b54\u5c71\u4e2d\uff12", "\u5929\u9b54\u5c71\u4e0b\uff11",
         "\u5929\u9b54\u5c71\u4e0b\uff12", "\u5929\u9b54\u5ce1\u8c37\uff08\u6c99\u6cb3\u6751\u524d\uff09"},
         {"\u5929\u9b54\u5ce1\u8c37\u5165\u53e3", "\u9752\u57ce\u6d3e\u5165\u53e3", "\u9752\u57ce\u5c71\u6cbc\u6cfd",
         "\u9752\u57ce\u5c71\u5165\u53e3", "\u534e\u5c71\u6d3e\u5165\u53e3", "\u534e\u5c71\u5e73\u539f",
         "\u534e\u5c71\u5e73\u539f\u5165\u53e3", "\u534e\u5c71\u5357\u90e8\u5165\u53e3"},
         {"\u664b\u5357\u7eff\u5730\u897f\u90e8", "\u664b\u5357\u7eff\u5730", "\u664b\u5357\u7eff\u5730\u4e1c\u90e8",
         "\u5317\u6d77\u96ea\u539f\u5165\u53e3", "\u5317\u6d77\u96ea\u539f\u5730\u5e2f",
         "\u5317\u6d77\u51b0\u5bab\u5165\u53e3", "\u5317\u6d77\u5ce1\u8c37\u5730\u5e2f",
         "\u5317\u51b0\u6d77\u5165\u53e3"},
         {"\u5317\u51b0\u6d77\u5317\u90e8", "\u5317\u51b0\u6d77\u5357\u90e8", "\u5317\u6d77\u51b0\u6cb3\u5ce1\u8c37",
         "\u4e07\u5e74\u51b0\u7a9f\u5165\u53e3", "\u5929\u9b54\u5ce1\u8c37\u4e2d\u5fc3",
         "\u5929\u9b54\u5ce1\u8c37\u4e1c\u90e8", "\u5170\u5dde\u7eff\u5730\u897f\u90e8",
         "\u5170\u5dde\u7eff\u5730\u4e1c\u90e8"},
         {"\u5170\u5dde\u6d1e\u7a9f\u5165\u53e3", "\u6052\u5c71\u7eff\u5730\uff08\u5c71\u9634\u6751\u524d\uff09",
         "\u6052\u5c71\u7eff\u5730\u5357\u90e8", "\u5d69\u5c71\u5c11\u6797\u5bfa\u5165\u53e3",
         "\u5d69\u5c71\u5165\u53e3\uff08\u5434\u6c5f\u6751\u524d\uff09", "\u5d69\u5c71\u6cbc\u6cfd",
         "\u7eff\u5c71\u6df1\u5904", "\u7eff\u5c71\u5165\u53e3"},
         {"\u7eff\u5c71\u6cbc\u6cfd", "\u6b66\u5f53\u5c71\u6cbc\u6cfd", "\u6b66\u5f53\u6d3e\u5165\u53e3",
         "\u6b66\u5f53\u5c71\u5165\u53e3", "\u9752\u5dde\u4e2d\u539f\uff08\u4f0f\u7fb2\u6751\u524d\uff09",
         "\u592a\u539f\u7eff\u5730\u5317\u90e8", "\u592a\u539f\u7eff\u5730\u4e2d\u5fc3\u90e8",
         "\u592a\u539f\u7eff\u5730\u5357\u90e8"},
         {"\u5929\u9b54\u5ce1\u8c37\uff08\u9b54\u6559\u524d\uff09", "\u5929\u9b54\u5ce1\u8c37\u5357\u4fa7",
         "\u6b66\u5f53\u7eff\u5730\u4e1c\u90e8", "\u6b66\u5f53\u7eff\u5730", "\u6b66\u5f53\u7eff\u5730\u5357\u90e8",
         "\u6b66\u6797\u76df\u5165\u53e3", "\u5357\u5c11\u6cbc\u6cfd", "\u5357\u5c11\u6d1e\u7a9f\u5165\u53e3"},
         {"\u5357\u5c11\u7eff\u6797", "\u9752\u5dde\u5e73\u539f\u5357\u90e8", "\u534e\u5c71\u5317\u4fa7\u5e73\u539f",
         "\u9752\u5dde\u5e73\u539f", "\u5929\u9b54\u6d1e\u7a9f1\u5c42", "\u5929\u9b54\u6d1e\u7a9f2\u5c42",
         "\u5929\u9b54\u6d1e\u7a9f3\u5c42", "\u4eba\u9762\u8718\u86db\u7684\u5c45\u5904"},
         {"\u4e07\u5e74\u51b0\u7a9f1\u5c42", "\u4e07\u5e74\u51b0\u7a9f2\u5c42", "\u4e07\u5e74\u51b0\u7a9f3\u5c42",
         "\u4e07\u5e74\u51b0\u7a9f4\u5c42", "\u5170\u5dde\u6d1e\u7a9f1\u5c42", "\u5170\u5dde\u6d1e\u7a9f2\u5c42",
         "\u5170\u5dde\u6d1e\u7a9f3\u5c42", "\u5170\u5dde\u6d1e\u7a9f4\u5c42"},
         {"\u5357\u5c11\u6d1e\u7a9f1\u5c42", "\u5357\u5c11\u6d1e\u7a9f2\u5c42", "\u5357\u5c11\u6d1e\u7a9f3\u5c42",
         "\u5357\u5c11\u6d1e\u7a9f4\u5c42", "\u9752\u57ce\u6d3e\u5927\u6bbf", "\u534e\u5c71\u6d3e\u5927\u6bbf",
         "\u5c11\u6797\u5bfa\u5927\u6bbf", "\u6b66\u5f53\u6d3e\u5927\u6bbf"},
         {"\u8840\u6559\u5927\u6bbf", "\u9b54\u6559\u5927\u6bbf", "\u5317\u6d77\u51b0\u5bab\u7384\u5173",
         "\u5317\u6d77\u51b0\u5bab\u7ec3\u6b66\u573a", "\u5317\u6d77\u51b0\u5bab\u5927\u6bbf", "\u6c99\u6cb3\u6751",
         "\u4f0f\u7fb2\u6751", "\u5c71\u9634\u6751"},
         {"\u5434\u6c5f\u6751", "\u9752\u57ce\u6d3e\u53bf\u57ce", "\u6b66\u5f53\u6d3e\u53bf\u57ce",
         "\u5c11\u6797\u5bfa\u53bf\u57ce", "\u534e\u5c71\u6d3e\u53bf\u57ce", "\u9b54\u6559\u53bf\u57ce",
         "\u8840\u6559\u53bf\u57ce", "\u8840\u6559\u5ead\u9662"},
         {"\u9b54\u6559\u5ead\u9662", "\u9752\u57ce\u6d3e\u5ead\u9662", "\u534e\u5c71\u6d3e\u5ead\u9662",
         "\u5c11\u6797\u5bfa\u5ead\u9662", "\u6b66\u5f53\u6d3e\u5ead\u9662", "\u51b0\u5bab\u5ead\u9662",
         "\u7eff\u6797", "\u7eff\u6797"},
         {"\u7eff\u6797", "\u7eff\u6797", "\u5d69\u5c71\u5c11\u6797\u5bfa\u5165\u53e3", "\u7eff\u67972",
         "\u5d69\u5c71\u5c11\u6797\u5bfa\u5165\u53e3", "\u5c11\u6797\u5bfa\u53bf\u57ce", "\u51b0\u5bab\u5ead\u9662",
         "\u51b0\u5bab\u5ead\u9662"},
         {"\u51b0\u5bab\u5ead\u9662", "\u5317\u6d77\u51b0\u5bab\u5927\u6bbf", "\u5317\u6d77\u6df1\u5904\u6d1e\u7a9f",
         "\u5317\u6d77\u6df1\u5904\u6d1e\u7a9f", "\u534e\u5c71\u6d3e\u53bf\u57ce", "\u534e\u5c71\u6d3e\u53bf\u57ce",
         "\u534e\u5c71\u6d3e\u5165\u53e3", "\u534e\u5c71\u6d3e\u5165\u53e3"},
         {"\u9752\u57ce\u6d3e\u53bf\u57ce", "\u8840\u6559\u5ead\u9662", "\u8840\u6559\u5ead\u9662",
         "\u9b54\u6559\u5ead\u9662", "\u9b54\u6559\u5927\u6bbf", "\u9b54\u6559\u5927\u6bbf",
         "\u9752\u57ce\u6d3e\u5927\u6bbf", "\u9752\u57ce\u6d3e\u5927\u6bbf"},
         {"\u5357\u5bab\u4e16\u5bb6\u5927\u5802", "\u6b66\u5f53\u5ba2\u6808", "\u5317\u6d77\u51b0\u5bab\u5927\u6bbf",
         "\u9ed1\u5929\u95e8\u5ead\u9662", "\u6b66\u6797\u76df\u5bc6\u9053", "\u6b66\u6797\u76df\u5ead\u9662",
         "\u7eff\u6797", "\u7eff\u6797"},
         {"\u51b0\u5bab\u5ead\u9662", "\u51b0\u5bab\u5ead\u9662", "\u51b0\u5bab\u5ead\u9662",
         "\u5317\u6d77\u51b0\u5bab\u5165\u53e3", "\u5317\u6d77\u51b0\u5bab\u6d1e\u7a9f", "\u8840\u6559\u5ead\u9662",
         "\u9b54\u6559\u5ead\u9662", "\u9b54\u6559\u5ead\u9662"},
         {"\u9b54\u6559\u5927\u6bbf", "\u9b54\u6559\u5927\u6bbf", "\u9b54\u6559\u5927\u6bbf",
         "\u9b54\u6559\u5ead\u9662", "\u9b54\u6559\u5ead\u9662", "\u9b54\u6559\u5ead\u9662", "", ""}};
   byte lastMapGroup = -1;
   boolean breathFlag = false;
   int breathCount = 0;
   int screenIndex = 0;
   boolean morphing = false;
   boolean fangShou = false;
   int skillStance = -1;
   int moveType = 0;
   int adjacentRound = 0;
   boolean atkLock = false;
   boolean begin = false;
   int[] savedX;
   int[] savedY;
   int[] savedIds;
   boolean dead = false;
   boolean lead = true;
   int leado = -1;
   boolean switchLeado = false;
   int deathCount = 0;
   /**
    * Each guard compares one of these against a fixed SplashCanvas.keyTable slot:
    * INSTALL_LIB_ERROR with slot 0, NOTIFY_SMS_FALSE with slot 1, LOAD_LIB_ERROR with slot 4 and
    * LOAD_ERROR with slot 6. They are public and not final, so any assignment to them changes
    * which guards pass.
    */
   public static int INSTALL_LIB_ERROR = 7272;
   public static int NOTIFY_SMS_FALSE = 4776;
   public static int LOAD_OK = 43286;
   public static int LOAD_RECORD_NULL = 63537;
   public static int LOAD_LIB_ERROR = 25880;
   public static int LOAD_NO_DEL = 57805;
   public static int LOAD_ERROR = 22354;
   public static int REMOVE_LIB_ERROR = 42371;

   static {
      // Runs once per class load, before any constructor, so creating further instances does not
      // reset the counter.
      sharedCounter = 0;
   }

   PlayerState(GameCanvas game) {
      // The canvas must be non-null, since the next line reads its itemData field at once.
      this.game = game;
      board = this.game.itemData;
      counterF = 0;
      counter = 0;
      // Constructing the screen also changes shared canvas state: the dark theme is always
      // switched off here.
      this.game.darkTheme = false;
   }

   public void resetInput() {
      // integrity check against the key table; does nothing when it fails
      if (LOAD_LIB_ERROR != SplashCanvas.keyTable[4]) {
         return;
      }
      // Each flag and counter goes back to the value of its field initializer, so after this call
      // the input state matches a freshly built instance.
      quitCount = 0;
      downPress = false;
      isCtr = false;
      has = false;
      click = 0;
      beatCount = 0;
      keyLock = false;
   }

   public void releaseImages() {
      // Only slot 6 of keyTable is checked here, so this release can run or be skipped on its own,
      // whatever the other guards decide.
      if (LOAD_ERROR != SplashCanvas.keyTable[6]) {
         return;
      }
      // Only the listed references are dropped. itemImages, itemLayers and mapImage stay, so the
      // off-screen buffers made by loadImages remain usable. Once this has run, releaseMapData
      // would fail on its loops over images and heroImages until loadImages allocates them again.
      tileImages = (Image[][]) null;
      effectImages = null;
      images = null;
      heroImages = null;
      icons = null;
      iconImages = null;
      panelImages = null;
      barImages = null;
      tileImages2 = (Image[][]) null;
      buttonImages = null;
      effectImages2 = null;
   }

   public void releaseMapData() {
      // This guard checks keyTable slot 1, while freeMapResources checks slot 0 on its own. When
      // only this check passes, the layers and player arrays below are dropped but the GameData
      // slots and actor tables are kept.
      if (NOTIFY_SMS_FALSE != SplashCanvas.keyTable[1]) {
         return;
      }
      int count = 0;
      backLayer = null;
      frontLayer = null;
      objectLayer = null;
      eventLayer = null;
      tileFlags = null;
      eventX = null;
      eventY = null;
      eventIds = null;
      title = null;
      playerData = null;
      playerData2 = null;
      effectImages = null;
      // The loops index the arrays directly, so images and heroImages must be non-null, with at
      // least 9 and 13 slots. loadImages gives them exactly those lengths; the slots are nulled
      // but the arrays themselves stay allocated.
      for (int i = 0; i < 9; i++) {
         images[i] = null;
      }
      for (int i = 0; i < 13; i++) {
         heroImages[i] = null;
      }
      // Runs last, after this object's own references are gone, so the System.gc request in
      // freeMapResources can also reclaim what they held.
      freeMapResources();
   }

   private void freeMapResources() {
      if (INSTALL_LIB_ERROR != SplashCanvas.keyTable[0]) {
         return;
      }
      // The range starts at 2, so slots 0 and 1 of tileImages and of every GameData array survive.
      // All fourteen arrays cleared here need at least 15 slots, or an
      // ArrayIndexOutOfBoundsException stops the clearing part way through.
      for (int i = 2; i < 15; i++) {
         tileImages[i] = null;
         board.tiles[i] = null;
         board.tileFlags[i] = null;
         board.spriteData[i] = null;
         board.animData[i] = null;
         board.frameData[i] = null;
         board.paletteData[i] = null;
         board.soundData[i] = null;
         board.scriptData[i] = null;
         board.dialogData[i] = null;
         board.itemData[i] = null;
         board.enemyData[i] = null;
         board.npcData[i] = null;
      }
      // The start comes from board.buffer[2], and the end is fixed at 40. For example, a value of
      // 10 clears slots 10 through 39 and keeps 0 through 9; a value of 40 or more clears nothing.
      // Both tables must be non-null and hold at least 40 slots.
      for (int i = board.buffer[2]; i < 40; i++) {
         actorFrames[i] = null;
         actorBoxes[i] = null;
      }
      // Only a request to the VM; memory may not be reclaimed at once.
      System.gc();
   }

   public void loadImages() {
      // Uses the same keyTable slot 0 check as freeMapResources, so with a mismatch neither the
      // buffers nor the button images exist and the fields keep their earlier values.
      if (INSTALL_LIB_ERROR != SplashCanvas.keyTable[0]) {
         return;
      }
      int count = 0;
      try {
         // two off-screen buffers sized in 16-pixel tiles
         itemImages = new Image[2];
         itemLayers = new Graphics[2];
         for (int i = 0; i < 2; i++) {
            // Width and height are counts of 16-pixel tiles taken from game.cursor and game.baseX.
            // For example, cursor 15 and baseX 20 give two mutable 240 by 320 images.
            itemImages[i] = Image.createImage(16 * game.cursor, 16 * game.baseX);
            itemLayers[i] = itemImages[i].getGraphics();
         }
         // Inside the try, so the first resource that throws ends loading. Every assignment after
         // it is skipped and no error reaches the caller.
         buttonImages = new Image[12];
         buttonImages[0] = Image.createImage("/img/dt.png");
         buttonImages[1] = Image.createImage("/img/mn.png");
         // Slots 2 and 3 pick their file by game.counter2. A value of 1, for instance, loads
         // "/img/u/s1.png" and "/img/u/p1.png"; slot 4 always uses the plain "/img/u/s.png".
         buttonImages[2] = Image.createImage("/img/u/s" + game.counter2 + ".png");
         buttonImages[3] = Image.createImage("/img/u/p" + game.counter2 + ".png");
         buttonImages[4] = Image.createImage("/img/u/s.png");
         buttonImages[6] = Image.createImage("/img/is.png");
         buttonImages[8] = Image.createImage("/img/u/sd0.png");
         buttonImages[9] = Image.createImage("/img/u/sd1.png");
         buttonImages[10] = Image.createImage("/img/u/sd2.png");
         buttonImages[11] = Image.createImage("/img/u/sd3.png");
         // Both arrays start with all slots null, and their lengths 9 and 13 are the bounds
         // releaseMapData loops over. They are assigned last in the try, so a failure on any
         // button image leaves them unallocated.
         images = new Image[9];
         heroImages = new Image[13];
      } catch (Exception e) {
      }
   }
}
