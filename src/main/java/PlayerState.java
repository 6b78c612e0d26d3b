import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import java.io.IOException;
import java.io.InputStream;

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
public class PlayerState implements Screen {
   boolean paused = false;
   int counter3 = 0;
   int counter4 = 0;
   int frameDelay = 45;
   int frameTick = 0;
   byte[] overlaySheetIds = {0, 0, 0, 0, 0, 0, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 4,
         4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 5, 5, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6,
         6, 6, 6, 6, 6, 6, 7, 7, 7, 7, 7, 7, 8, 8, 8, 8, 8, 8, 8};
   byte[] overlayCols = {0, 1, 2, 3, 4, 5, 0, 1, 2, 0, 1, 2, 3, 4, 5, 0, 1, 2, 3, 4, 0, 1, 2, 3, 4, 5, 6, 0, 1, 2, 3, 4, 5, 0,
         1, 2, 3, 4, 5, 6, 7, 0, 1, 2, 3, 4, 5, 6, 7, 0, 1, 2, 3, 4, 5, 6, 7, 0, 1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 0, 1,
         2, 3, 4, 5, 6, 7, 0, 1, 2, 0, 1, 2, 0, 1, 2, 3, 4, 5, 6};
   byte[] overlayRows = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0,
         0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1,
         1, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0};
   byte[] idx = {-16, 0, 0, 0, -16, -42, 3, -8, -6, 0, 2, -17, 0};
   byte[] idy = {-32, -32, -64, -32, -48, -80, -80, -59, -80, -96, -36, -62, -32};
   int mode = 0;
   boolean aditt = false;
   boolean aditu = false;
   int effectFrame;
   int effectLength;
   int effectKind;
   int cellX;
   int cellY;
   /**
    * Static, so one value is shared by every PlayerState instance; the static initializer sets it
    * to zero when the class loads, not when an instance is built.
    */
   static int sharedCounter;
   int phase;
   GameCanvas game;
   Image[][] tileImages;
   Image[] effectImages;
   Image[] images;
   Image[] heroImages;
   Image[] icons;
   Image[] iconImages;
   Image[] panelImages;
   Image[] barImages;
   Image[] bannerImages;
   Image[][] slotSheets;
   byte[][] mapData;
   byte[][] effectBodies;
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
   int cameraY;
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
   int mapObjectCount;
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
   int actorCapacity = 15;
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
      board = this.game.itemTable;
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
      // off-screen buffers made by loadImages remain usable, and so do the sprite slots tileImages
      // GameCanvas makes with the screen (slot 0 holds the hero). Once this has run, releaseMapData
      // would fail on its loops over images and heroImages until loadImages allocates them again.
      effectImages = null;
      images = null;
      heroImages = null;
      icons = null;
      iconImages = null;
      panelImages = null;
      barImages = null;
      slotSheets = null;
      buttonImages = null;
      bannerImages = null;
   }

   public void releaseMapData() {
      // This guard checks keyTable slot 1, while freeMapResources checks slot 0 on its own. When
      // only this check passes, the layers and player arrays below are dropped but the GameData
      // slots and actor tables are kept.
      if (NOTIFY_SMS_FALSE != SplashCanvas.keyTable[1]) {
         return;
      }
      sheetFileIds = null;
      sheetFrames = null;
      sheetEndTiles = null;
      sheetColumns = null;
      exitPoints = null;
      exitTalkIds = null;
      exitConditions = null;
      exitMaps = null;
      levelName = null;
      enemies = null;
      mapObjects = null;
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
      // The start comes from board.firstAnimSlot[2], and the end is fixed at 40. For example, a value of
      // 10 clears slots 10 through 39 and keeps 0 through 9; a value of 40 or more clears nothing.
      // Both tables must be non-null and hold at least 40 slots.
      for (int i = board.firstAnimSlot[2]; i < 40; i++) {
         animFrames[i] = null;
         animData[i] = null;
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
      // Both arrays start with all slots null, and their lengths 9 and 13 are the bounds
      // releaseMapData loops over. They are assigned before the try, so a failure below still
      // leaves them allocated.
      images = new Image[9];
      heroImages = new Image[13];
      try {
         // two off-screen buffers sized in 16-pixel tiles
         itemImages = new Image[2];
         itemLayers = new Graphics[2];
         for (int i = 0; i < 2; i++) {
            // Width and height are counts of 16-pixel tiles taken from game.screenTileCols and game.screenTileRows.
            // For example, screenTileCols 15 and screenTileRows 20 give two mutable 240 by 320 images.
            itemImages[i] = Image.createImage(16 * (game.rightEdge / 16), 16 * (game.bottomEdge / 16));
            itemLayers[i] = itemImages[i].getGraphics();
         }
         // Inside the try, so the first resource that throws ends loading. Every assignment after
         // it is skipped and no error reaches the caller.
         buttonImages = new Image[12];
         buttonImages[0] = Image.createImage("/img/dt.png");
         buttonImages[1] = Image.createImage("/img/mn.png");
         // Slots 2 and 3 pick their file by game.currentPage. A value of 1, for instance, loads
         // "/img/u/s1.png" and "/img/u/p1.png"; slot 4 always uses the plain "/img/u/s.png".
         buttonImages[2] = Image.createImage("/img/u/s" + game.currentPage + ".png");
         buttonImages[3] = Image.createImage("/img/u/p" + game.currentPage + ".png");
         buttonImages[4] = Image.createImage("/img/u/s.png");
         buttonImages[6] = Image.createImage("/img/is.png");
         buttonImages[8] = Image.createImage("/img/u/sd0.png");
         buttonImages[9] = Image.createImage("/img/u/sd1.png");
         buttonImages[10] = Image.createImage("/img/u/sd2.png");
         buttonImages[11] = Image.createImage("/img/u/sd3.png");
      } catch (Exception e) {
      }
   }

    /*
     * Holds the play screen's per-session and per-level state and builds it in two stages. initGame
     * allocates the actor, effect, inventory and tile buffers once, then either seeds a new game or
     * restores saved progress. resetLevel clears transient flags and timers and calls loadMapData,
     * which reads one map record from a packed resource file into the shared buffers. buildMapImage
     * then paints a minimap from the loaded tile ids, using getTileType to classify marker tiles that
     * point into mapObjects. Each entry point first compares one slot of SplashCanvas.keyTable with a
     * static constant and does nothing, or returns a neutral value, when they differ. initGame must
     * run before resetLevel, because resetLevel writes into arrays such as effects, abilities,
     * questPanelTimers and tileIds that only initGame creates.
     */
    boolean ready = false;
    int frameCount = 0;
    int elapsed = 0;
    int activeIndex;
    int shakeOffsetX;
    int shakeOffsetY;
    static int globalTick;
    int level;
    /**
     * Three bytes copied straight from the map record; getMusicTrack reads bytes 0 and 1 to choose
     * the level's music.
     */
    byte[] mapHeaderBytes = new byte[3];
    /**
     * Map size in tiles, taken from the record header; mapWidth * mapHeight sets how many bytes
     * loadMapData reads into baseTiles and tileIds.
     */
    /**
     * Taken from header byte 2 of the record; it is the length of each of the four arrays sheetFileIds,
     * sheetFrames, sheetEndTiles and sheetColumns.
     */
    byte sheetCount;
    /**
     * Flat row-major arrays indexed row * mapWidth + col, allocated once at 1600 entries in
     * initGame and refilled by every map load.
     */
    byte[] baseTiles;
    byte[] exitPoints;
    /**
     * exitTalkIds, exitConditions and exitMaps are parallel int tables of exitCount entries, read
     * in the order exitMaps, exitConditions, exitTalkIds.
     */
    int[] exitTalkIds;
    int[] exitConditions;
    int[] exitMaps;
    int rowOffset;
    /**
     * Pixel offsets that centre a map smaller than the screen; resetLevel sets them to 0 when the
     * map is as large as the screen or larger.
     */
    int offsetX;
    int offsetY;
    byte[] sheetFileIds;
    byte[] sheetFrames;
    byte[] sheetEndTiles;
    byte[] sheetColumns;
    /**
     * Header byte 3 of the map record; sets the length of exitPoints (three bytes per entry) and of
     * the three int tables.
     */
    int exitCount = 0;
    String levelName;
    /**
     * Overwritten in initGame as 16 / player.step, which gives 8 with the step of 2 set there.
     */
    int gridSize = 8;
    int depth;
    /**
     * Indexed by tile id minus 330, so tile ids 330 to 349 map to entries 0 to 19.
     */
    Player[] mapObjects;
    byte[][] animFrames;
    byte[][] animData;
    GameState[] abilities;
    GameState[] buttons;
    int spawnCount = 0;
    /**
     * Number of ability slots that initGame creates and that resetLevel scans.
     */
    boolean[] unlocked;
    ScriptRunner sceneRunner;
    GameMenu playMenu;
    Actor player;
    Actor target;
    GameState[] effects;
    /**
     * messageTimers, messageTexts and messageTypes have four entries each; resetLevel zeroes the timers and
     * sets every height to -1.
     */
    int[] messageTimers;
    String[] messageTexts;
    int[] messageTypes;
    /**
     * Number of effect slots that initGame creates and that resetLevel deactivates.
     */
    byte effectCapacity = 15;
    int[] stats;
    int[] skillRanks;
    int[] cooldowns;
    int[] skillProgress;
    /**
     * Five bonus ids with -1 marking an empty slot; isSkillEquipped scans all five.
     */
    int[] equippedSkills;
    int[] buffTimers;
    int[] quickItemIds;
    int[] storyQuestInts;
    int cursorX;
    int cursorY;
    int battleTurns;
    int chargeLeft;
    int cursor;
    int bossPhase;
    int comboCount3;
    byte[] bagQuestIds;
    byte[] bagQuestSources;
    byte[] bagHuntKills;
    byte[] storyQuestBytes;
    byte[] ammo;
    byte[] stageEventTiles;
    byte[] bagEventTiles;
    byte stageProgress;
    byte storyStage;
    byte bagCount;
    /**
     * Also used as the length of bagQuestSources, bagQuestIds, bagHuntKills and bagEventTiles; the new-game loop
     * in initGame writes indexes 0 to 4 of bagQuestSources and bagQuestIds, so this value must stay at
     * least 5.
     */
    byte bagCapacity = 5;
    byte flagD;
    byte flagE;
    byte flagF;
    byte flagG;
    boolean fireRetryPending;
    boolean flagB;
    boolean bossDefeated;
    byte lastMode;
    short pendingAction;
    int spotlightOffsetX;
    int spotlightOffsetY;
    int[] questPanelTimers;
    boolean eventDone = false;
    /**
     * These three parallel arrays exist only while the current field is 127; resetLevel fills them
     * for that field and drops them for any field other than 127 and 63.
     */
    int[] spiritColumns;
    int[] bonusTimers2;
    int[] bonusValues2;
    /**
     * Expected keyTable values: TOKEN_PANEL guards slot 0 in getTileType, TOKEN_ITEM slot 1 in
     * buildMapImage and initGame, ITEM_SEED slot 2 in isSkillEquipped, RESET_SEED slot 3 in resetLevel,
     * MUSIC_SEED slot 4 in getMusicTrack and LOAD_SEED slot 6 in updateActorState and loadMapData.
     */
    public static int TOKEN_PANEL = 7272;
    public static int TOKEN_ITEM = 4776;
    public static int ITEM_SEED = 43286;
    public static int RESET_SEED = 63537;
    public static int MUSIC_SEED = 25880;
    public static int LOAD_SEED = 22354;

    /**
     * Moves the screen to map index: it clears per-level flags, timers, effects and most
     * abilities, reloads the map, centres it, starts the map's music and swaps in field-specific
     * images.
     */
    public void resetLevel(int index) {
        // Each entry point bails out unless the shared key table holds the expected value
        if (SplashCanvas.keyTable[3] != RESET_SEED) {
            return;
        }
        this.pendingAction = -1;
        this.activeIndex = -1;
        this.shakeOffsetY = 0;
        this.shakeOffsetX = 0;
        this.bossDefeated = false;
        this.flagB = false;
        this.fireRetryPending = false;
        this.bossFlag = false;
        this.gameOver = false;
        this.lastMode = 0;
        this.actionTimer = 0;
        this.spotlightOffsetY = 0;
        this.spotlightOffsetX = 0;
        // The loop bounds 3 and 4 match the sizes initGame gives questPanelTimers and the message
        // arrays, so the two methods must change together.
        for (int idx = 0; idx < 3; idx++) {
            this.questPanelTimers[idx] = 0;
        }
        for (int idx = 0; idx < 4; idx++) {
            this.messageTimers[idx] = 0;
            this.messageTypes[idx] = -1;
        }
        for (int idx = 0; idx < effectCapacity; idx++) {
            this.effects[idx].solid = false;
        }
        // Active abilities of kinds 18 to 22 carry over to the new map and every other kind is
        // switched off; kinds 18 to 21 are also the ones updateActorState gives scripts.
        for (int idx = 0; idx < actorCapacity; idx++) {
            if (this.abilities[idx].solid && this.abilities[idx].layer != 18 && this.abilities[idx].layer != 19 && this.abilities[idx].layer != 20 && this.abilities[idx].layer != 21 && this.abilities[idx].layer != 22) {
                this.abilities[idx].solid = false;
            }
        }
        this.selectedIndex = -1;
        // The previous scene data is released before loadMapData allocates the new layer arrays
        // and loads images.
        releaseMapData();
        loadMapData(index);
        // Centring uses 16-pixel tiles, for example a screen width of 240 and a 10-tile map give
        // 240 - 160 = 80, halved to an offsetX of 40; a 20-tile map gives -80, which is clamped to
        // 0.
        this.offsetX = this.game.rightEdge - (this.mapWidth * 16);
        if (this.offsetX > 0) {
            this.offsetX /= 2;
        } else {
            this.offsetX = 0;
        }
        this.offsetY = this.game.bottomEdge - (this.mapHeight * 16);
        if (this.offsetY > 0) {
            this.offsetY /= 2;
        } else {
            this.offsetY = 0;
        }
        // A track number n loads "/snd/B<n>.mid"; -1 means the map has no track and the music
        // player is left as it was.
        int musicTrack = this.musicId = getMusicTrack();
        if (musicTrack > -1) {
            this.game.soundPlayer.loadPlayer(new StringBuffer().append("/snd/B").append(musicTrack).append(".mid").toString(), -1);
        }
        // Field 127 gets four bonus entries (id, timer, value), for example id 21 with timer 9 and
        // value 1, plus its own image in buttonImages slot 7; the early return skips the cleanup
        // at the end of the method.
        if (this.game.currentMapId == 127) {
            this.spiritColumns = new int[4];
            this.bonusTimers2 = new int[4];
            this.bonusValues2 = new int[4];
            this.bonusValues2[0] = 1;
            this.spiritColumns[0] = 21;
            this.bonusTimers2[0] = 9;
            this.bonusValues2[1] = 1;
            this.spiritColumns[1] = 23;
            this.bonusTimers2[1] = 17;
            this.bonusValues2[2] = 1;
            this.spiritColumns[2] = 14;
            this.bonusTimers2[2] = 16;
            this.bonusValues2[3] = 1;
            this.spiritColumns[3] = 18;
            this.bonusTimers2[3] = 19;
            try {
                // The slot is cleared before createImage so the old image can be collected first;
                // if loading throws IOException the slot stays null.
                this.buttonImages[7] = null;
                this.buttonImages[7] = Image.createImage("/img/e/Gu.png");
                return;
            } catch (IOException e) {
                return;
            }
        }
        // Field 63 only swaps the slot 7 image and, like field 127, returns before the bonus
        // arrays are cleared.
        if (this.game.currentMapId == 63) {
            try {
                this.buttonImages[7] = null;
                this.buttonImages[7] = Image.createImage("/img/e/In.png");
                return;
            } catch (IOException e2) {
                return;
            }
        }
        // Any other field drops bonus arrays left from an earlier visit to field 127.
        if (this.spiritColumns != null) {
            this.spiritColumns = null;
            this.bonusTimers2 = null;
            this.bonusValues2 = null;
        }
    }

    /**
     * Chooses a track from mapHeaderBytes. If byte 0 is 1 to 3 it uses that value, except that 1
     * becomes 12. Otherwise byte 1 values 0 to 5 give 6, values 6 and 7 give 9, and anything else
     * gives -1. In that second branch fields 130 and 145 always get 12. For example {0, 7, x}
     * gives 9 on field 50 but 12 on field 130, and {2, 7, x} gives 2 on any field.
     */
    private int getMusicTrack() {
        if (SplashCanvas.keyTable[4] != MUSIC_SEED) {
            return 0;
        }
        byte track = -1;
        if (this.mapHeaderBytes[0] > 0 && this.mapHeaderBytes[0] < 4) {
            track = this.mapHeaderBytes[0];
            if (this.mapHeaderBytes[0] == 1) {
                track = 12;
            }
        } else {
            if (this.mapHeaderBytes[1] == 1) {
                track = 6;
            } else if (this.mapHeaderBytes[1] == 3) {
                track = 6;
            } else if (this.mapHeaderBytes[1] == 2) {
                track = 6;
            } else if (this.mapHeaderBytes[1] == 0) {
                track = 6;
            } else if (this.mapHeaderBytes[1] == 6) {
                track = 9;
            } else if (this.mapHeaderBytes[1] == 7) {
                track = 9;
            } else if (this.mapHeaderBytes[1] == 5) {
                track = 6;
            } else if (this.mapHeaderBytes[1] == 4) {
                track = 6;
            }
            if (this.game.currentMapId == 130 || this.game.currentMapId == 145) {
                track = 12;
            }
        }
        return track;
    }

    /**
     * Turns an ability kind and the first flag into a script number in sceneRunner.scriptId, loads
     * that script through game.loadRecord(19, ...), and records in lastMode whether a first or a
     * later script is pending. scriptId starts at -1, so kinds other than 18 to 21, and the
     * combinations below that set nothing, return before anything is loaded.
     */
    private void updateActorState(int kind, boolean first) {
        if (LOAD_SEED != SplashCanvas.keyTable[6]) {
            return;
        }
        this.sceneRunner.scriptId = -1;
        switch (kind) {
            case 18:
                // Kind 18 with currentPage 0 sets script 1 only on a later call, which the increment
                // below turns into 2, and a first call stays at -1 and returns. With currentPage
                // nonzero it sets 31 on either call, giving 31 first and 32 later.
                if (this.game.currentPage == 0) {
                    if (!first) {
                        this.sceneRunner.scriptId = 1;
                        break;
                    }
                } else {
                    this.sceneRunner.scriptId = 31;
                    break;
                }
                break;
            case 19:
                this.sceneRunner.scriptId = 10;
                break;
            case 20:
                this.sceneRunner.scriptId = 47;
                break;
            case 21:
                // Kind 21 sets a script only on later calls: 26 with currentPage 0 and 52 otherwise,
                // which the increment turns into 27 or 53.
                if (this.game.currentPage == 0) {
                    if (!first) {
                        this.sceneRunner.scriptId = 26;
                        break;
                    }
                } else if (!first) {
                    this.sceneRunner.scriptId = 52;
                    break;
                }
                break;
        }
        if (this.sceneRunner.scriptId < 0) {
            return;
        }
        // Later calls use the number just after the one chosen, so each kind owns a consecutive
        // pair, for example kind 19 uses 10 first and 11 later, and kind 20 uses 47 and 48.
        if (!first) {
            this.sceneRunner.scriptId++;
        }
        this.game.loadRecord(19, this.sceneRunner.scriptId, 0, 1);
        // sceneRunner.length is read after the load; an empty script leaves lastMode unchanged,
        // otherwise lastMode is 1 for a first script and 2 for a later one.
        if (this.sceneRunner.length > 0) {
            if (first) {
                this.lastMode = 1;
            } else {
                this.lastMode = 2;
            }
        }
    }

    /**
     * Reads map index from the bundle file "/dat/m/m<index/8>.tmb", which holds eight maps. It
     * fills mapHeaderBytes, the size fields, the four layer arrays, baseTiles, tileIds, the exit
     * tables and levelName, then loads the map's low and high image sets through game.loadImages.
     */
    public void loadMapData(int index) {
        if (LOAD_SEED != SplashCanvas.keyTable[6]) {
            return;
        }
        InputStream stream = null;
        load: {
            try {
                try {
                    byte[] header = new byte[4];
                    // For example index 19 reads file m2.tmb and takes its display name from
                    // mapNames[2][3].
                    String path = new StringBuffer().append("/dat/m/m").append(index / 8).append(".tmb").toString();
                    stream = getClass().getResourceAsStream(path);
                    // The bundle starts with a 4-byte base map id, a 4-byte entry count and then
                    // one 4-byte offset per entry, each decoded with RecordStores.readInt.
                    stream.read(header, 0, 4);
                    int baseId = RecordStores.readInt(header, 0);
                    stream.read(header, 0, 4);
                    int entryCount = RecordStores.readInt(header, 0);
                    byte[] offsetBytes = new byte[entryCount * 4];
                    stream.read(offsetBytes, 0, entryCount * 4);
                    // Jump to this map's record via the offset table
                    int entryIndex = (index - baseId) - 1;
                    if (entryIndex > -1) {
                        stream.skip(RecordStores.readInt(offsetBytes, entryIndex * 4));
                    }
                    // A length-prefixed name block is read and thrown away; the shown name comes
                    // from mapNames instead.
                    stream.read(header, 0, 1);
                    stream.read(new byte[header[0]], 0, header[0]);
                    this.levelName = this.mapNames[index / 8][index % 8];
                    stream.read(this.mapHeaderBytes, 0, 3);
                    // Four header bytes give width, height, layer length and exit count.
                    // header[3] is read only later, so nothing may be read into header between
                    // this read and the exitCount assignment.
                    stream.read(header, 0, 4);
                    this.mapWidth = header[0];
                    this.mapHeight = header[1];
                    this.sheetCount = header[2];
                    this.sheetFileIds = new byte[this.sheetCount];
                    this.sheetFrames = new byte[this.sheetCount];
                    this.sheetEndTiles = new byte[this.sheetCount];
                    this.sheetColumns = new byte[this.sheetCount];
                    stream.read(this.sheetFileIds, 0, this.sheetFileIds.length);
                    stream.read(this.sheetFrames, 0, this.sheetFrames.length);
                    stream.read(this.sheetEndTiles, 0, this.sheetEndTiles.length);
                    stream.read(this.sheetColumns, 0, this.sheetColumns.length);
                    // Both destinations are the 1600-entry buffers from initGame, so a record with
                    // mapWidth * mapHeight above 1600 cannot be loaded; tile ids take two bytes
                    // per cell, decoded by RecordStores.readShort.
                    stream.read(this.baseTiles, 0, this.mapWidth * this.mapHeight);
                    byte[] tileBytes = new byte[this.mapWidth * this.mapHeight * 2];
                    stream.read(tileBytes, 0, this.mapWidth * this.mapHeight * 2);
                    for (int idx = 0; idx < this.mapWidth * this.mapHeight; idx++) {
                        this.tileIds[idx] = RecordStores.readShort(tileBytes, idx * 2);
                    }
                    this.exitCount = header[3];
                    this.exitPoints = new byte[this.exitCount * 3];
                    stream.read(this.exitPoints, 0, this.exitPoints.length);
                    // intBytes is reused for the three int tables, which are read one after
                    // another in the order exitMaps, exitConditions, exitTalkIds.
                    byte[] intBytes = new byte[this.exitCount * 4];
                    stream.read(intBytes, 0, intBytes.length);
                    this.exitMaps = new int[this.exitCount];
                    for (int exitIdx = 0; exitIdx < this.exitCount; exitIdx++) {
                        this.exitMaps[exitIdx] = RecordStores.readInt(intBytes, exitIdx * 4);
                    }
                    stream.read(intBytes, 0, intBytes.length);
                    this.exitConditions = new int[this.exitCount];
                    for (int coordIdx = 0; coordIdx < this.exitCount; coordIdx++) {
                        this.exitConditions[coordIdx] = RecordStores.readInt(intBytes, coordIdx * 4);
                    }
                    stream.read(intBytes, 0, intBytes.length);
                    this.exitTalkIds = new int[this.exitCount];
                    for (int expIdx = 0; expIdx < this.exitCount; expIdx++) {
                        this.exitTalkIds[expIdx] = RecordStores.readInt(intBytes, expIdx * 4);
                    }
                    // Two counts follow: the number of image ids for group 14 from "olow.ida",
                    // then the number for group 15 from "ohigh.ida". Each id is passed to
                    // game.loadImages as both of its last two arguments.
                    stream.read(header, 0, 2);
                    // Garbage collection is requested before each batch of image loading so the
                    // temporary byte arrays already used can be reclaimed first.
                    System.gc();
                    byte[] nameBytesA = new byte[header[0]];
                    stream.read(nameBytesA, 0, nameBytesA.length);
                    for (int lowIdx = 0; lowIdx < header[0]; lowIdx++) {
                        this.game.loadImages(14, "olow.ida", nameBytesA[lowIdx], nameBytesA[lowIdx]);
                    }
                    System.gc();
                    byte[] nameBytesB = new byte[header[1]];
                    stream.read(nameBytesB, 0, nameBytesB.length);
                    for (int highIdx = 0; highIdx < header[1]; highIdx++) {
                        this.game.loadImages(15, "ohigh.ida", nameBytesB[highIdx], nameBytesB[highIdx]);
                    }
                    stream.close();
                    stream = null;
                    System.gc();
                } catch (IOException ex) {
                    ex.printStackTrace();
                    try {
                        if (stream != null) {
                            stream.close();
                            return;
                        }
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
            } catch (Throwable th) {
                try {
                    if (stream != null) {
                        stream.close();
                    }
                } catch (Exception e2) {
                }
                throw th;
            }
        }
    }

    /**
     * Classifies a marker tile from column 3 of the field.objectRecords row for the actor's typeIndex:
     * 1 gives 1, 2 gives 3, 4 gives 4, 5 gives 10, 10 gives 0, and 3 or any other value gives -1.
     * For example code 332 looks up mapObjects[2]. The actor lookup runs only for codes of 330 and
     * above, so callers pass only marker codes; buildMapImage passes 330 to 349.
     */
    public int getTileType(short code) {
        if (SplashCanvas.keyTable[0] != TOKEN_PANEL) {
            return 0;
        }
        Actor actor = null;
        if (code >= 330) {
            actor = this.mapObjects[code - 330];
        }
        int type = -1;
        switch (this.board.objectRecords[actor.layer][3]) {
            case 1:
                type = 1;
                break;
            case 2:
                type = 3;
                break;
            case 3:
                break;
            case 4:
                type = 4;
                break;
            case 5:
                type = 10;
                break;
            case 10:
                type = 0;
                break;
        }
        return type;
    }

    /**
     * Renders the minimap into mapImage at game.minimapScale pixels per tile. A first pass draws the
     * floor cells from buttonImages[1], and a second pass draws marker icons for tiles 330 to 349
     * on top.
     */
    public void buildMapImage() {
        if (SplashCanvas.keyTable[1] != TOKEN_ITEM) {
            return;
        }
        try {
            this.mapImage = null;
            // The image is mapWidth * minimapScale by mapHeight * minimapScale pixels, for example 80 by 60
            // for a 20 by 15 map with minimapScale 4; the old image is dropped first.
            this.mapImage = Image.createImage(this.game.minimapScale * this.mapWidth, this.game.minimapScale * this.mapHeight);
        } catch (Exception e) {
        }
        // The whole image is first filled with one solid colour, which stays visible wherever the
        // passes draw nothing.
        this.game.fillRectOn(0, 0, this.mapWidth * this.game.minimapScale, this.mapHeight * this.game.minimapScale, 3223601, this.mapImage.getGraphics());
        for (int row = 0; row < this.mapHeight; row++) {
            for (int col = 0; col < this.mapWidth; col++) {
                short tile = this.tileIds[(row * this.mapWidth) + col];
                // Tile 255 and tiles 350 to 469 are left as background. Tiles 229 to 249 take
                // frame 0 of the buttonImages[1] strip and every other tile takes frame 5, each
                // frame being minimapScale pixels wide, so frame n starts at x = n * minimapScale. Marker
                // tiles 330 to 349 also get a frame-5 floor here.
                if (tile != 255 && (tile < 350 || tile >= 470)) {
                    if (tile <= 249 && tile >= 229) {
                        this.game.drawImageRegionOn(this.buttonImages[1], col * this.game.minimapScale, row * this.game.minimapScale, 0 * this.game.minimapScale, 0, this.game.minimapScale, this.game.minimapScale, this.mapImage.getGraphics());
                    } else {
                        this.game.drawImageRegionOn(this.buttonImages[1], col * this.game.minimapScale, row * this.game.minimapScale, 5 * this.game.minimapScale, 0, this.game.minimapScale, this.game.minimapScale, this.mapImage.getGraphics());
                    }
                }
            }
        }
        for (int markerRow = 0; markerRow < this.mapHeight; markerRow++) {
            for (int markerCol = 0; markerCol < this.mapWidth; markerCol++) {
                short markerTile = this.tileIds[(markerRow * this.mapWidth) + markerCol];
                // Type-3 markers turn into plain tile 250 outside specialField
                if (markerTile >= 330 && markerTile < 350) {
                    Actor actor = this.mapObjects[markerTile - 330];
                    if (this.board.objectRecords[actor.layer][3] == 3 && this.game.currentMapId != this.game.specialField) {
                        markerTile = 250;
                        this.tileIds[(markerRow * this.mapWidth) + markerCol] = markerTile;
                    }
                }
                // The rewrite above has already turned qualifying markers into 250, so this block
                // sees only markers that stay markers, and the repeated check finds nothing more
                // to rewrite.
                if (markerTile >= 330 && markerTile < 350) {
                    Actor markerActor = this.mapObjects[markerTile - 330];
                    if (this.board.objectRecords[markerActor.layer][3] == 3 && this.game.currentMapId != this.game.specialField) {
                        markerTile = 250;
                        this.tileIds[(markerRow * this.mapWidth) + markerCol] = markerTile;
                    }
                    // A result of -1 draws frame 2 of buttonImages[1]. Other results draw an icon
                    // one cell up and to the left, moved down by 1 pixel. Results 0, 1, 3 and 10
                    // take the 11 by 11 frame at x = 11 * attr of iconImages[9], for example x =
                    // 33 for 3. Result 4 draws iconImages[12] instead, and result 10 also draws
                    // iconImages[13] over its strip frame at x = 110.
                    int attr = getTileType(markerTile);
                    if (attr < 0) {
                        this.game.drawImageRegionOn(this.buttonImages[1], markerCol * this.game.minimapScale, markerRow * this.game.minimapScale, 2 * this.game.minimapScale, 0, this.game.minimapScale, this.game.minimapScale, this.mapImage.getGraphics());
                    } else {
                        if (attr != 4) {
                            this.game.drawImageRegionOn(this.iconImages[9], (markerCol - 1) * this.game.minimapScale, ((markerRow - 1) * this.game.minimapScale) + 1, 11 * attr, 0, 11, 11, this.mapImage.getGraphics());
                        }
                        if (attr == 4) {
                            this.game.drawImageOn(this.iconImages[12], (markerCol - 1) * this.game.minimapScale, ((markerRow - 1) * this.game.minimapScale) + 1, this.mapImage.getGraphics());
                        }
                        if (attr == 10) {
                            this.game.drawImageOn(this.iconImages[13], (markerCol - 1) * this.game.minimapScale, ((markerRow - 1) * this.game.minimapScale) + 1, this.mapImage.getGraphics());
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns whether any of the five equippedSkills equals itemId; empty slots hold -1, so isSkillEquipped(-1)
     * is true whenever a slot is free.
     */
    public boolean isSkillEquipped(int itemId) {
        if (SplashCanvas.keyTable[2] != ITEM_SEED) {
            return false;
        }
        for (int idx = 0; idx < 5; idx++) {
            if (this.equippedSkills[idx] == itemId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the session once: the player actor, helper objects, every fixed-size array, ability
     * and effect slots, and the shared tile buffers. Then, on a first load with newGamePlus 0, it
     * seeds a new game; on any other start it restores saved progress. The sprite files for the
     * current page are loaded either way.
     */
    public void initGame() {
        if (SplashCanvas.keyTable[1] != TOKEN_ITEM) {
            return;
        }
        // The player starts as kind 490, faction 2, with 100 of 100 health and typeIndex 0.
        this.player = new Actor();
        this.player.kind = 490;
        this.player.faction = 2;
        this.player.maxHealth = 100;
        this.player.health = 100;
        this.player.layer = 0;
        this.tileImages[0] = new Image[4];
        this.sceneRunner = new ScriptRunner(this);
        this.playMenu = new GameMenu(this.game, this);
        this.playMenu.loadImages();
        this.enemyTarget = null;
        this.target = null;
        this.messageTimers = new int[4];
        this.messageTexts = new String[4];
        this.messageTypes = new int[4];
        this.questPanelTimers = new int[3];
        this.stats = new int[15];
        this.game.allocateTables();
        this.equippedSkills = new int[5];
        this.quickItemIds = new int[2];
        this.quickItemCounts = new int[2];
        this.cooldowns = new int[28];
        this.skillProgress = new int[28];
        this.skillRanks = new int[28];
        this.bagQuestSources = new byte[this.bagCapacity];
        this.bagQuestIds = new byte[this.bagCapacity];
        this.bagHuntKills = new byte[this.bagCapacity];
        this.bagEventTiles = new byte[this.bagCapacity];
        this.storyQuestBytes = new byte[4];
        this.storyQuestInts = new int[26];
        this.stageEventTiles = new byte[5];
        this.game.groupTypes = new byte[4];
        this.game.dungeonLockTimers = new int[4];
        this.game.dungeonRunCounts = new int[4];
        this.game.loadRecord(17, 0, 0, 0);
        // Every ability slot is created inactive with limit 0, so resetLevel can read each entry
        // without a null check.
        this.abilities = new GameState[this.actorCapacity];
        for (int idx = 0; idx < this.actorCapacity; idx++) {
            this.abilities[idx] = new GameState();
            this.abilities[idx].solid = false;
            this.abilities[idx].limit = 0;
        }
        // The five button slots start empty and are left null.
        this.buttons = new GameState[5];
        for (int buttonIdx = 0; buttonIdx < 5; buttonIdx++) {
            this.buttons[buttonIdx] = null;
        }
        // Twelve buff timers, with -1 marking a timer that is not running.
        this.buffTimers = new int[12];
        for (int timerIdx = 0; timerIdx < 12; timerIdx++) {
            this.buffTimers[timerIdx] = -1;
        }
        this.game.loadRecord(3, 0, 0, 0);
        this.unlocked = new boolean[this.slotCount];
        this.mapData = new byte[this.slotCount][];
        this.effectBodies = new byte[this.slotCount][];
        this.game.initCharStats();
        // The new-game branch runs only on a first load with newGamePlus 0; every other start
        // restores saved progress through game.loadSaveData and game.loadSlot(0).
        if (this.game.firstLoad && this.game.newGamePlus == 0) {
            for (int charIdx = 0; charIdx < 5; charIdx++) {
                this.game.equippedIds[charIdx] = -1;
                this.game.equipRefineLevels[charIdx] = 0;
                this.game.equipBonusCodes[charIdx] = 0;
                this.equippedSkills[charIdx] = -1;
            }
            for (int heroIdx = 0; heroIdx < 2; heroIdx++) {
                this.quickItemIds[heroIdx] = -1;
                this.quickItemCounts[heroIdx] = 0;
            }
            for (int groupIdx = 0; groupIdx < 4; groupIdx++) {
                this.game.groupTypes[groupIdx] = 1;
                this.game.dungeonLockTimers[groupIdx] = 0;
                this.game.dungeonRunCounts[groupIdx] = 0;
            }
            for (int enemyIdx = 0; enemyIdx < 28; enemyIdx++) {
                this.skillProgress[enemyIdx] = 0;
                this.cooldowns[enemyIdx] = 0;
                this.skillRanks[enemyIdx] = 0;
            }
            resetCounter(0);
            resetCounter(6);
            resetCounter(7);
            resetCounter(16);
            resetCounter(22);
            // Bag and skill tables are cleared up to game.inventoryCapacity and game.equipCapacity, with -1
            // marking an empty slot and 0 a zero count or level.
            for (int itemIdx = 0; itemIdx < this.game.inventoryCapacity; itemIdx++) {
                this.game.itemIds[itemIdx] = -1;
                this.game.itemAmounts[itemIdx] = 0;
                this.game.itemBonusCodes[itemIdx] = 0;
            }
            for (int equipIdx = 0; equipIdx < this.game.equipCapacity; equipIdx++) {
                this.game.equipItemIds[equipIdx] = -1;
                this.game.equipCounts[equipIdx] = 0;
            }
            for (int queueIdx = 0; queueIdx < 5; queueIdx++) {
                this.bagQuestSources[queueIdx] = -1;
                this.bagQuestIds[queueIdx] = -1;
            }
            for (int beltIdx = 0; beltIdx < 5; beltIdx++) {
                this.stageEventTiles[beltIdx] = 0;
            }
            this.cursorX = 0;
            this.cursorY = 0;
            this.bagCount = 0;
            this.storyStage = -1;
            this.stageProgress = 0;
            this.comboCount3 = -1;
            this.bossPhase = -1;
            this.flagG = 0;
            this.flagF = 0;
            this.flagE = 0;
            this.flagD = 0;
            // After initStats(true) the start values are set: gold 10000, hero slots 2 and 10
            // with ids 10 and 5, and equippedSkills entries 0, 3 and 4 set to 0 while entries 1 and 2
            // stay -1.
            initStats(true);
            this.game.gold = 10000;
            this.quickItemIds[0] = 2;
            this.quickItemCounts[0] = 10;
            this.quickItemIds[1] = 10;
            this.quickItemCounts[1] = 5;
            this.equippedSkills[0] = 0;
            this.equippedSkills[3] = 0;
            this.equippedSkills[4] = 0;
            if (this.game.currentPage == 0) {
                this.eventDone = true;
            }
            // When game.testBuild is set, gold becomes 10030000, the first 22 bag slots get fixed
            // ids and counts, and the first five skill slots get level 20. This needs
            // game.inventoryCapacity of at least 22 and equipCapacity of at least 5. Ids 149 and 150 are filled
            // twice, first with 99 and then with 10.
            if (this.game.testBuild) {
                this.game.gold = 10030000;
                int bagIdx = 0;
                this.game.itemIds[bagIdx] = 149;
                this.game.itemAmounts[bagIdx] = 99;
                bagIdx++;
                this.game.itemIds[bagIdx] = 150;
                this.game.itemAmounts[bagIdx] = 99;
                bagIdx++;
                this.game.itemIds[bagIdx] = 157;
                this.game.itemAmounts[bagIdx] = 99;
                bagIdx++;
                this.game.itemIds[bagIdx] = 158;
                this.game.itemAmounts[bagIdx] = 99;
                bagIdx++;
                this.game.itemIds[bagIdx] = 3;
                this.game.itemAmounts[bagIdx] = 30;
                bagIdx++;
                this.game.itemIds[bagIdx] = 11;
                this.game.itemAmounts[bagIdx] = 30;
                bagIdx++;
                this.game.itemIds[bagIdx] = 30;
                this.game.itemAmounts[bagIdx] = 30;
                bagIdx++;
                // Two of the ids shift with currentPage in steps of 18, for example currentPage 1 gives
                // ids 54 and 56.
                this.game.itemIds[bagIdx] = 36 + (this.game.currentPage * 18);
                this.game.itemAmounts[bagIdx] = 30;
                bagIdx++;
                this.game.itemIds[bagIdx] = 38 + (this.game.currentPage * 18);
                this.game.itemAmounts[bagIdx] = 15;
                bagIdx++;
                this.game.itemIds[bagIdx] = 72;
                this.game.itemAmounts[bagIdx] = 1;
                bagIdx++;
                this.game.itemIds[bagIdx] = 92;
                this.game.itemAmounts[bagIdx] = 1;
                bagIdx++;
                this.game.itemIds[bagIdx] = 112;
                this.game.itemAmounts[bagIdx] = 1;
                bagIdx++;
                this.game.itemIds[bagIdx] = 149;
                this.game.itemAmounts[bagIdx] = 10;
                bagIdx++;
                this.game.itemIds[bagIdx] = 150;
                this.game.itemAmounts[bagIdx] = 10;
                bagIdx++;
                this.game.itemIds[bagIdx] = 155;
                this.game.itemAmounts[bagIdx] = 10;
                bagIdx++;
                this.game.itemIds[bagIdx] = 159;
                this.game.itemAmounts[bagIdx] = 50;
                bagIdx++;
                this.game.itemIds[bagIdx] = 180;
                this.game.itemAmounts[bagIdx] = 10;
                bagIdx++;
                this.game.itemIds[bagIdx] = 181;
                this.game.itemAmounts[bagIdx] = 10;
                bagIdx++;
                this.game.itemIds[bagIdx] = 182;
                this.game.itemAmounts[bagIdx] = 0;
                bagIdx++;
                this.game.itemIds[bagIdx] = 183;
                this.game.itemAmounts[bagIdx] = 0;
                bagIdx++;
                this.game.itemIds[bagIdx] = 184;
                this.game.itemAmounts[bagIdx] = 0;
                bagIdx++;
                this.game.itemIds[bagIdx] = 185;
                this.game.itemAmounts[bagIdx] = 0;
                bagIdx++;
                int skillIdx = 0;
                this.game.equipItemIds[skillIdx] = 133;
                this.game.equipCounts[skillIdx] = 20;
                skillIdx++;
                this.game.equipItemIds[skillIdx] = 137;
                this.game.equipCounts[skillIdx] = 20;
                skillIdx++;
                this.game.equipItemIds[skillIdx] = 138;
                this.game.equipCounts[skillIdx] = 20;
                skillIdx++;
                this.game.equipItemIds[skillIdx] = 139;
                this.game.equipCounts[skillIdx] = 20;
                skillIdx++;
                this.game.equipItemIds[skillIdx] = 143;
                this.game.equipCounts[skillIdx] = 20;
                skillIdx++;
            } else if (this.game.evaEdition) {
            }
            levelUp();
        } else {
            this.game.loadSaveData();
            this.game.loadSlot(0);
            this.game.compactSlots(0);
            if (this.game.currentPage == 0) {
                this.eventDone = true;
            }
            // Restored games reload resource 16 for the saved storyStage when it is below 30; a new
            // game sets storyStage to -1 but does not reach this branch.
            if (this.storyStage < 30) {
                this.game.loadRecord(16, this.storyStage, 0, 0);
            }
        }
        // Four slots are set up with loadTileImage(tileSlot, 0, true, 0) on both new and restored games.
        for (int tileSlot = 0; tileSlot < 4; tileSlot++) {
            loadTileImage(tileSlot, 0, true, 0);
        }
        this.comboCount = 0;
        this.comboTimer = 0;
        // Restored games and discounted ones load the armour and weapon sprites here; a plain new
        // game skips this.
        if (this.game.evaEdition || !this.game.firstLoad) {
            refreshArmorSprite();
            refreshWeaponSprite();
        }
        // Forty animation slots are allocated, and board.firstAnimSlot[0] and [1] are set to 0 and 20
        // before any sprite file is loaded.
        this.animFrames = new byte[40][];
        this.animData = new byte[40][];
        this.board.firstAnimSlot[0] = 0;
        this.board.firstAnimSlot[1] = 20;
        for (int aniIdx = 0; aniIdx < 5; aniIdx++) {
            // Sprite files "h/<currentPage>_<n>.ani" for n = 0 to 4, plus n = 19, go into the slot
            // with the same number, for example currentPage 1 loads h/1_0.ani through h/1_4.ani and
            // h/1_19.ani.
            loadDataFile(-2, new StringBuffer().append("h/").append(this.game.currentPage).append("_").append(aniIdx).append(".ani").toString(), aniIdx, 0);
        }
        loadDataFile(-2, new StringBuffer().append("h/").append(this.game.currentPage).append("_19.ani").toString(), 19, 0);
        this.cursor = 7;
        this.battleTurns = 0;
        this.chargeLeft = 0;
        // gridSize is 16 / step, 8 for a step of 2; the step must be nonzero, and it divides
        // evenly only when it is a factor of 16.
        this.player.size = this.player.limit = this.player.baseSpeed = 2;
        this.gridSize = 16 / this.player.size;
        this.ammo = new byte[2];
        this.ammo[0] = 0;
        this.ammo[1] = 0;
        // Effects are created here, and resetLevel deactivates every one of them, so it cannot run
        // before this point.
        this.effects = new GameState[effectCapacity];
        for (int effectIdx = 0; effectIdx < effectCapacity; effectIdx++) {
            this.effects[effectIdx] = new GameState();
            this.effects[effectIdx].solid = false;
        }
        spawnEffects();
        checkAnimFiles();
        // firstAnimSlot[2] ends as firstAnimSlot[1] plus 2, which is 22 if initBattle and checkAnimFiles leave
        // firstAnimSlot[1] at 20.
        this.board.firstAnimSlot[2] = this.board.firstAnimSlot[1];
        this.board.firstAnimSlot[2] += 2;
        stopTimer(true);
        // The shared tile buffers are allocated last at 1600 cells each, for example a 40 by 40
        // map; loadMapData reads into them without allocating, so resetLevel must follow initGame.
        this.baseTiles = new byte[1600];
        this.tileIds = new short[1600];
    }

    /*
     * Manages the resources and interactions of the current level. It loads and frees animation sets
     * and slot images according to the game state: game.currentPage, game.weaponSchool, equippedSkills and the
     * unlocked flags. Sprites and actions go into the abilities ring, written at menuIndex, and
     * handleSpriteTile resolves them against the tile codes under them. interactWithFacingTile reads the tile
     * ahead of the player and passes it to talk, reward or item-check events. Call updateSlotActivity
     * before loading and releaseUnusedSlots after, so that unlocked already marks portal and event
     * slots when images are kept or dropped.
     */

    /**
     * Holds level state shared by the loaders, the sprite ring and the event scripts; every public
     * entry point returns early, or returns false, when its token does not match.
     */
	int tickCount = 0;
    int tick = 0;
    byte[] dirDx = {-16, 0, 0, 0, -16, -42, 3, -8, -6, 0, 2, -17, 0};
    boolean dirty = false;
    static int heldKey;
    byte menuState;
    int tileOffsetX;
    int tileOffsetY;
    Player[] enemies;
    byte[] slotSheetIds;
    /**
     * Next write position in abilities; advanceSpriteIndex moves it and wraps it to 0 at
     * actorCapacity.
     */
    int menuIndex = 0;
    /**
     * Number of abilities entries that are cycled and scanned, so abilities needs at least this
     * many elements.
     */
    /**
     * Indexed by slot number below slotCount; a true entry keeps that slot's images and data
     * loaded.
     */
    /**
     * startAction rejects actions 0 and 1 while this is above zero.
     */
    int forcedStepTicks = -1;
    /**
     * Entries 0 to 2 select event slot ranges and animation sets 13+id, and entry 3 selects one
     * slot from 104 to 109; a value of -1 or less selects nothing.
     */
    byte[] sideQuestStates;
    /**
     * Next free index in the parallel arrays that addQuestLogEntry fills; it only grows.
     */
    /**
     * Number of leading sideQuestStates and sideQuestInts entries that updateScripts walks.
     */
    byte sideQuestCount = 21;

    byte[][] sideQuestBytes;
    int[][] sideQuestInts;

    boolean showMap;
    byte huntKills;
    boolean chatOpen = false;

    int lastAction = -1;
    // Each method runs only while its value matches the corresponding entry of SplashCanvas.keyTable.
    public static int TOKEN_MSG = 57805;
    public static int TOKEN_STATS = 42371;

    /**
     * Keeps animFrames and animData in line with the state. Sets 0 to 4 and 19 are always loaded.
     * Of the pairs 5/6, 7/8, 9/10 and 11/12, only the one picked by weaponSchool stays, and the rest
     * are nulled. Sets 13 to 18 load through equippedSkills and are freed when isSkillEquipped fails. Loads
     * happen only for null entries, so repeated calls are cheap.
     */
    public void checkAnimFiles() {
        if (TOKEN_MSG != SplashCanvas.keyTable[5]) {
            return;
        }
        int i = 0;
        while (i < 5) {
            if (this.animFrames[i] == null) {
                // The path has the form h/<currentPage>_<index>.ani, and loadDataFile receives the
                // same index as its target slot.
                StringBuffer stringBuffer = new StringBuffer();
                stringBuffer.append("h/");
                stringBuffer.append(this.game.currentPage);
                stringBuffer.append("_");
                stringBuffer.append(i);
                stringBuffer.append(".ani");
                loadDataFile(-2, stringBuffer.toString(), i, 0);
            }
            i++;
        }
        if (this.animFrames[19] == null) {
            StringBuffer fixedPath = new StringBuffer();
            fixedPath.append("h/");
            fixedPath.append(this.game.currentPage);
            fixedPath.append("_");
            fixedPath.append(19);
            fixedPath.append(".ani");
            loadDataFile(-2, fixedPath.toString(), 19, 0);
        }
        // Visits pairStart = 5, 7, 9, 11, and each pass handles the pair pairStart and pairStart+1.
        for (int pairStart = 5; pairStart < 13; pairStart += 2) {
            if (this.game.weaponSchool > 0) {
                // weaponSchool n keeps pair 5+2(n-1); for example, weaponSchool 2 keeps 7 and 8. A
                // weaponSchool of 0, or above 4, matches no pair, so every pair is cleared.
                if (5 + ((this.game.weaponSchool - 1) * 2) == pairStart) {
                    if (this.animFrames[pairStart] == null) {
                        StringBuffer firstPath = new StringBuffer();
                        firstPath.append("h/");
                        firstPath.append(this.game.currentPage);
                        firstPath.append("_");
                        firstPath.append(pairStart);
                        firstPath.append(".ani");
                        loadDataFile(-2, firstPath.toString(), pairStart, 0);
                    }
                    int pairEnd = pairStart + 1;
                    if (this.animFrames[pairEnd] == null) {
                        StringBuffer secondPath = new StringBuffer();
                        secondPath.append("h/");
                        secondPath.append(this.game.currentPage);
                        secondPath.append("_");
                        secondPath.append(pairEnd);
                        secondPath.append(".ani");
                        loadDataFile(-2, secondPath.toString(), pairEnd, 0);
                    }
                } else {
                    this.animFrames[pairStart] = null;
                    this.animData[pairStart] = null;
                    int pairEnd = pairStart + 1;
                    this.animFrames[pairEnd] = null;
                    this.animData[pairEnd] = null;
                }
            } else {
                this.animFrames[pairStart] = null;
                this.animData[pairStart] = null;
                int pairEnd = pairStart + 1;
                this.animFrames[pairEnd] = null;
                this.animData[pairEnd] = null;
            }
        }
        // Only the first three equippedSkills load animations; an id of 0 to 5 maps to slots 13 to 18.
        for (int bonusSlot = 0; bonusSlot < 3; bonusSlot++) {
            if (this.equippedSkills[bonusSlot] > -1 && this.animFrames[13 + this.equippedSkills[bonusSlot]] == null) {
                StringBuffer bonusPath = new StringBuffer();
                bonusPath.append("h/");
                bonusPath.append(this.game.currentPage);
                bonusPath.append("_");
                bonusPath.append(13 + this.equippedSkills[bonusSlot]);
                bonusPath.append(".ani");
                loadDataFile(-2, bonusPath.toString(), 13 + this.equippedSkills[bonusSlot], 0);
            }
        }
        // Runs after the bonus loads, so a set loaded just above is nulled again when isSkillEquipped
        // returns false for its id.
        for (int bonusSet = 13; bonusSet < 19; bonusSet++) {
            if (!isSkillEquipped(bonusSet - 13)) {
                this.animFrames[bonusSet] = null;
                this.animData[bonusSet] = null;
            }
        }
    }

    /**
     * Loads the e/<slotSheetIds>.ida image for every unlocked slot whose slotSheets entry is null.
     * Several slots may share a slotSheetIds, and the null check loads it once. With refreshSlots true it first
     * refreshes unlocked through updateSlotActivity and afterwards frees what is no longer needed.
     */
    public void loadSlots(boolean refreshSlots) {
        if (ITEM_SEED != SplashCanvas.keyTable[2]) {
            return;
        }
        int i = 0;
        if (refreshSlots) {
            updateSlotActivity();
        }
        while (i < this.slotCount) {
            if (this.unlocked[i] && this.slotSheets[this.slotSheetIds[i]] == null) {
                this.game.loadImages(1, new StringBuffer().append("e/").append(this.slotSheetIds[i]).append(".ida").toString(), this.slotSheetIds[i], 0);
            }
            i++;
        }
        if (refreshSlots) {
            releaseUnusedSlots();
        }
    }

    /**
     * Drops the map and collision data of every slot but keeps slotSheets; a later
     * releaseUnusedSlots reloads unlocked slots through loadSpriteSet.
     */
    public void clearSlotCache() {
        if (TOKEN_MSG != SplashCanvas.keyTable[5]) {
            return;
        }
        for (int i = 0; i < this.slotCount; i++) {
            this.mapData[i] = null;
            this.effectBodies[i] = null;
        }
    }

    /**
     * Reloads the data of unlocked slots whose mapData is null. For locked slots it drops mapData
     * and effectBodies, and drops the image too unless another unlocked slot uses the same
     * slotSheetIds. Active abilities whose layer slot is now locked are switched off. Calling gc
     * last lets the released arrays be reclaimed before new loads.
     */
    public void releaseUnusedSlots() {
        if (TOKEN_MSG != SplashCanvas.keyTable[5]) {
            return;
        }
        for (int slotIdx = 0; slotIdx < this.slotCount; slotIdx++) {
            if (this.unlocked[slotIdx]) {
                if (this.mapData[slotIdx] == null) {
                    loadSpriteSet(-1, slotIdx);
                }
            } else {
                if (!isSlotLoaded(this.slotSheetIds[slotIdx])) {
                    this.slotSheets[this.slotSheetIds[slotIdx]] = null;
                }
                this.mapData[slotIdx] = null;
                this.effectBodies[slotIdx] = null;
            }
        }
        for (int abilityIdx = 0; abilityIdx < this.actorCapacity; abilityIdx++) {
            // The layer of an ability doubles as its slot index into unlocked.
            if (this.abilities[abilityIdx].solid && !this.unlocked[this.abilities[abilityIdx].layer]) {
                this.abilities[abilityIdx].solid = false;
                // Layers 0 to 42 are the same range for which queueAction sets bossFlag.
                if (this.abilities[abilityIdx].layer >= 0 && this.abilities[abilityIdx].layer <= 42) {
                    this.bossFlag = false;
                }
            }
        }
        Runtime.getRuntime().gc();
    }

    /**
     * Returns true when any unlocked slot uses imageIndex; this decides whether a shared image
     * can be released.
     */
    public boolean isSlotLoaded(int imageIndex) {
        if (RESET_SEED != SplashCanvas.keyTable[3]) {
            return false;
        }
        for (int slotNo = 0; slotNo < this.slotCount; slotNo++) {
            if (this.unlocked[slotNo] && this.slotSheetIds[slotNo] == imageIndex) {
                return true;
            }
        }
        return false;
    }

    /**
     * Marks portal and event slots as unlocked and leaves all others as they are, so this method
     * never clears a flag that is already true.
     */
    public void updateSlotActivity() {
        if (LOAD_SEED != SplashCanvas.keyTable[6]) {
            return;
        }
        for (int i = 0; i < this.slotCount; i++) {
            if (isLevelPortal(i)) {
                this.unlocked[i] = true;
            } else if (isEventSlot(i)) {
                this.unlocked[i] = true;
            } else if (this.unlocked[i]) {
                this.unlocked[i] = true;
            } else {
                this.unlocked[i] = false;
            }
        }
    }

    /**
     * Slot 43 counts only when currentPage is 0, slot 118 only when currentPage is 1, and slots 44 to 52
     * always count.
     */
    public boolean isLevelPortal(int i) {
        if (TOKEN_PANEL != SplashCanvas.keyTable[0]) {
            return false;
        }
        if ((this.game.currentPage == 0 && i == 43) || ((this.game.currentPage == 1 && i == 118) || (i >= 44 && i <= 52))) {
            return true;
        }
        return false;
    }

    /**
     * Each of equippedSkills[0..2] maps an id to a slot range, and the table depends on whether currentPage
     * is 0. equippedSkills[3] maps id k to slot 104+k. For example, with currentPage 0 and equippedSkills[0] = 2,
     * slot 10 lies in 8 to 15 and returns true. Ids outside 0 to 5 match nothing. equippedSkills needs
     * at least four entries.
     */
    public boolean isEventSlot(int i) {
        if (LOAD_SEED != SplashCanvas.keyTable[6]) {
            return false;
        }
        for (int bonusNo = 0; bonusNo < 3; bonusNo++) {
            if (this.game.currentPage == 0) {
                switch (this.equippedSkills[bonusNo]) {
                    case 0:
                        if (i >= 0 && i <= 3) {
                            return true;
                        }
                        break;
                    case 1:
                        if (i >= 4 && i <= 7) {
                            return true;
                        }
                        break;
                    case 2:
                        if (i >= 8 && i <= 15) {
                            return true;
                        }
                        break;
                    case 3:
                        if (i == 16) {
                            return true;
                        }
                        break;
                    case 4:
                        if (i >= 17 && i <= 20) {
                            return true;
                        }
                        break;
                    case 5:
                        if (i == 21) {
                            return true;
                        }
                        break;
                }
            } else {
                switch (this.equippedSkills[bonusNo]) {
                    case 0:
                        if (i >= 22 && i <= 25) {
                            return true;
                        }
                        break;
                    case 1:
                        if (i >= 26 && i <= 29) {
                            return true;
                        }
                        break;
                    case 2:
                        if (i >= 30 && i <= 33) {
                            return true;
                        }
                        break;
                    case 3:
                        if (i >= 34 && i <= 37) {
                            return true;
                        }
                        break;
                    case 4:
                        if (i == 38) {
                            return true;
                        }
                        break;
                    case 5:
                        if (i >= 39 && i <= 42) {
                            return true;
                        }
                        break;
                }
            }
        }
        // This check runs whatever the value of currentPage.
        switch (this.equippedSkills[3]) {
            case 0:
                if (i == 104) {
                    return true;
                }
                break;
            case 1:
                if (i == 105) {
                    return true;
                }
                break;
            case 2:
                if (i == 106) {
                    return true;
                }
                break;
            case 3:
                if (i == 107) {
                    return true;
                }
                break;
            case 4:
                if (i == 108) {
                    return true;
                }
                break;
            case 5:
                if (i == 109) {
                    return true;
                }
                break;
        }

        return false;
    }

    /**
     * Splits actionCode into targetId = actionCode/10 and unitDigit = actionCode%10. A units digit of 5 to 7 starts a sequence aimed at a
     * target. Any other digit is taken only when effectKind is -1, the idle value that resetAction
     * sets. For example, actionCode = 9005 opens chat with effectKind 5 and effectLength 4, and actionCode = 23 with effectKind
     * -1 gives effectKind 3 and effectLength = actionArg.
     */
    public void startAction(int actionCode, int actionArg) {
        if (TOKEN_STATS != SplashCanvas.keyTable[7]) {
            return;
        }
        // Actions 0 and 1 wait until player.limit has reached player.size and forcedStepTicks has run
        // out.
        if ((actionCode == 0 || actionCode == 1) && (this.player.limit < this.player.size || this.forcedStepTicks > 0)) {
            return;
        }
        int targetId = actionCode / 10;
        int unitDigit = actionCode % 10;
        if (unitDigit >= 5 && unitDigit <= 7) {
            this.spotlightOffsetX = 0;
            this.spotlightOffsetY = 0;
            // targetId 900 opens chat, 800 targets the player, and any other value is looked up as a
            // unit id.
            if (targetId == 900) {
                this.chatOpen = true;
            } else if (targetId == 800) {
                this.chatOpen = false;
                this.target = this.player;
            } else {
                this.chatOpen = false;
                this.target = findMobById(targetId);
            }
            if (unitDigit == 5) {
                this.effectKind = unitDigit;
                this.effectFrame = 0;
                this.effectLength = 4;
            } else if (unitDigit == 6) {
                this.effectKind = unitDigit;
            }
            // Falls back to the player when the unit lookup finds nothing, so target is never null
            // after this branch.
            if (this.target == null) {
                this.target = this.player;
            }
        } else if (this.effectKind == -1) {
            // A units digit of 4 stores the full action number; for example, actionCode = 124 gives effectKind
            // 124.
            if (unitDigit == 4) {
                this.effectKind = actionCode;
            } else if (unitDigit == 14) {
                this.effectKind = actionCode;
            } else {
                this.effectKind = unitDigit;
            }
            this.effectFrame = 0;
            this.effectLength = actionArg;
        }
    }

    /**
     * Returns to the idle state that startAction needs before it accepts actions whose units digit
     * is outside 5 to 7.
     */
    public void resetAction() {
        if (ITEM_SEED != SplashCanvas.keyTable[2]) {
            return;
        }
        this.effectKind = -1;
        this.target = null;
        this.chatOpen = false;
        this.spotlightOffsetX = 0;
        this.spotlightOffsetY = 0;
    }

    /**
     * Writes an entry at menuIndex and advances the ring; a negative spriteCount is ignored. For layers
     * below 2, size is the digit count of spriteCount plus 3, so 250 gives 6; other layers get 3. A level
     * of -100 keeps the entry out of the button protection in advanceSpriteIndex.
     */
    public void enqueueSprite(int spriteCol, int spriteRow, int spriteLayer, int spriteCount) {
        if (TOKEN_MSG != SplashCanvas.keyTable[5]) {
            return;
        }
        if (spriteCount < 0) {
            return;
        }
        this.abilities[this.menuIndex].tileColumn = spriteCol;
        this.abilities[this.menuIndex].tileRow = spriteRow;
        this.abilities[this.menuIndex].layer = (byte) spriteLayer;
        this.abilities[this.menuIndex].count = spriteCount;
        this.abilities[this.menuIndex].limit = 0;
        if (spriteLayer < 2) {
            this.abilities[this.menuIndex].size = Integer.toString(spriteCount).length() + 3;
        } else {
            this.abilities[this.menuIndex].size = 3;
        }
        this.abilities[this.menuIndex].level = -100;
        this.abilities[this.menuIndex].solid = true;
        advanceSpriteIndex();
    }

    /**
     * Applies areaDamage through applyDamage when the player's tile lies inside the inclusive rectangle
     * from (areaLeft, areaTop) to (areaRight, areaBottom).
     */
    private void checkSpriteHit(int areaLeft, int areaTop, int areaRight, int areaBottom, int areaDamage) {
        if (RESET_SEED != SplashCanvas.keyTable[3]) {
            return;
        }
        if (this.player.tileColumn >= areaLeft && this.player.tileColumn <= areaRight && this.player.tileRow >= areaTop && this.player.tileRow <= areaBottom) {
            applyDamage(areaDamage, false);
        }
    }

    /**
     * Reads the tile at row*mapWidth+column. Codes 300 to 329 name enemies[code-300]. If that
     * enemy's limit is still below its size, a layer-2 marker is queued at its position instead.
     * Otherwise player and enemy are linked through attached (the enemy's link only if it is
     * empty), actionTimer restarts at 10, the action is dispatched when actionTimes is positive, and damage
     * strikeDamage is applied.
     */
    private void triggerSpriteAt(int targetCol, int targetRow, int strikeDamage, byte actionDir, int actionTimes) {
        if (MUSIC_SEED != SplashCanvas.keyTable[4]) {
            return;
        }
        short visualTile = getVisualTile((targetRow * this.mapWidth) + targetCol);
        if (visualTile >= 300 && visualTile < 330) {
            if (this.enemies[visualTile - 300].limit < this.enemies[visualTile - 300].size) {
                enqueueSprite(this.enemies[visualTile - 300].tileColumn, this.enemies[visualTile - 300].tileRow, 2, 0);
                return;
            }
            this.player.attached = this.enemies[visualTile - 300];
            this.actionTimer = 10;
            if (this.enemies[visualTile - 300].attached == null) {
                this.enemies[visualTile - 300].attached = this.player;
            }
            if (actionTimes > 0) {
                dispatchAction(this.enemies[visualTile - 300], actionDir, actionTimes);
            }
            damageEnemy(visualTile - 300, strikeDamage);
        }
    }

    /**
     * Checks the tile under a sprite, at (checkCol, checkRow) when checkCol is positive and at the sprite's own tile
     * otherwise. Layers 81 and 82 also check the left and right neighbours; for example, column 4,
     * row 2 and mapWidth 20 give index 44 with 43 and 45. It returns true whenever the token
     * matches, including when menuState is 3, which skips all effects.
     */
    public boolean handleSpriteTile(GameState gameState, int checkCol, int checkRow) {
        if (MUSIC_SEED != SplashCanvas.keyTable[4]) {
            return false;
        }
        if (this.menuState == 3) {
            return true;
        }
        short rightTile = 0;
        short leftTile = 0;
        short visualTile;
        if (checkCol > 0) {
            visualTile = getVisualTile((checkRow * this.mapWidth) + checkCol);
            if (gameState.layer == 81 || gameState.layer == 82) {
                rightTile = getVisualTile((checkRow * this.mapWidth) + checkCol + 1);
                leftTile = getVisualTile(((checkRow * this.mapWidth) + checkCol) - 1);
            }
        } else {
            visualTile = getVisualTile((gameState.tileRow * this.mapWidth) + gameState.tileColumn);
            if (gameState.layer == 81 || gameState.layer == 82) {
                rightTile = getVisualTile(((gameState.tileRow * this.mapWidth) + gameState.tileColumn) + 1);
                leftTile = getVisualTile(((gameState.tileRow * this.mapWidth) + gameState.tileColumn) - 1);
            }
        }
        // Other layers: a positive count hurts enemy code-300 for codes 300 to 329, and a negative
        // count on code 490 goes to applyDamage.
        if (gameState.layer != 81 && gameState.layer != 82) {
            if (visualTile >= 300) {
                if (gameState.count > 0 && visualTile < 330) {
                    damageEnemy(visualTile - 300, gameState.count);
                }
                if (gameState.count < 0 && visualTile == 490) {
                    applyDamage(gameState.count, false);
                }
            }
        } else if (visualTile >= 300 || rightTile >= 300 || leftTile >= 300) {
            if (visualTile == 490) {
                applyDamage(gameState.count, false);
            }
            if (rightTile == 490) {
                applyDamage(gameState.count, false);
            }
            if (leftTile == 490) {
                applyDamage(gameState.count, false);
            }
        }
        return true;
    }

    /**
     * Queues an action of type actionType at tile (queueCol, queueRow) with pixel position (basePosX, basePosY), mode queueMode and count
     * queueCount. Tiles on the map border are rejected. The entry is written at menuIndex and then
     * activated if the count is 0 or handleSpriteTile accepts it.
     */
    public void queueAction(int actionType, int queueCol, int queueRow, int basePosX, int basePosY, byte queueMode, int queueCount) {
        if (TOKEN_MSG != SplashCanvas.keyTable[5]) {
            return;
        }
        if (queueCol <= 0 || queueCol >= this.mapWidth - 1 || queueRow <= 0 || queueRow >= this.mapHeight - 1) {
            return;
        }
        int posShiftX = 0;
        int posShiftY = 0;
        // Type-specific pixel offset; for example, type 13 at (100, 50) gets posX 124 and posY 38.
        // Types not listed keep a zero offset.
        switch (actionType) {
            case 0:
                posShiftY = 16;
                break;
            case 1:
                posShiftX = -16;
                break;
            case 2:
                posShiftY = -20;
                break;
            case 3:
                posShiftX = 16;
                break;
            case 4:
                posShiftY = 10;
                break;
            case 5:
                posShiftX = -12;
                break;
            case 6:
                posShiftX = 8;
                break;
            case 7:
                posShiftX = 12;
                break;
            case 8:
                posShiftY = 16;
                break;
            case 9:
                posShiftX = -16;
                break;
            case 10:
                posShiftY = -20;
                break;
            case 11:
                posShiftX = 16;
                break;
            case 12:
                posShiftY = -36;
                break;
            case 13:
                posShiftX = 24;
                posShiftY = -12;
                break;
            case 15:
                posShiftX = -12;
                posShiftY = -6;
                break;
            case 17:
                posShiftY = 16;
                break;
            case 18:
                posShiftX = -16;
                break;
            case 19:
                posShiftY = -20;
                break;
            case 20:
                posShiftX = 16;
                break;
            case 21:
                posShiftY = -24;
                break;
            case 22:
                posShiftY = 16;
                break;
            case 23:
                posShiftX = -16;
                break;
            case 24:
                posShiftY = -16;
                break;
            case 25:
                posShiftX = 16;
                break;
            case 26:
                posShiftY = 16;
                break;
            case 27:
                posShiftX = -16;
                break;
            case 28:
                posShiftY = -16;
                break;
            case 29:
                posShiftX = 16;
                break;
            case 30:
                posShiftY = 16;
                break;
            case 31:
                posShiftX = -16;
                break;
            case 32:
                posShiftY = -16;
                break;
            case 33:
                posShiftX = 16;
                break;
            case 34:
                posShiftY = 16;
                break;
            case 35:
                posShiftX = -16;
                break;
            case 36:
                posShiftY = -16;
                break;
            case 37:
                posShiftX = 16;
                break;
            case 39:
                posShiftY = 16;
                break;
            case 40:
                posShiftX = -16;
                break;
            case 41:
                posShiftY = -16;
                break;
            case 42:
                posShiftX = 16;
                break;
        }
        this.abilities[this.menuIndex].tileColumn = queueCol;
        this.abilities[this.menuIndex].tileRow = queueRow;
        this.abilities[this.menuIndex].posX = basePosX + posShiftX;
        this.abilities[this.menuIndex].posY = basePosY + posShiftY;
        this.abilities[this.menuIndex].count = queueCount;
        this.abilities[this.menuIndex].layer = (byte) actionType;
        // Keeps the index because advanceSpriteIndex moves menuIndex before the entry is finished.
        int entryIdx = this.menuIndex;
        advanceSpriteIndex();
        if (queueCount == 0 || handleSpriteTile(this.abilities[entryIdx], -1, -1)) {
            // Any mode from 0 up fixes the lifetime at 15. Types 48 to 52 take buffTimers[actionType-48]
            // and register in buttons[actionType-48], and their level of 0 makes advanceSpriteIndex skip
            // them.
            if (queueMode > -1) {
                this.abilities[entryIdx].size = 15;
            } else if (actionType == 48) {
                this.abilities[entryIdx].size = this.buffTimers[0];
                this.buttons[0] = this.abilities[entryIdx];
            } else if (actionType == 49) {
                this.abilities[entryIdx].size = this.buffTimers[1];
                this.buttons[1] = this.abilities[entryIdx];
            } else if (actionType == 50) {
                this.abilities[entryIdx].size = this.buffTimers[2];
                this.buttons[2] = this.abilities[entryIdx];
            } else if (actionType == 51) {
                this.abilities[entryIdx].size = this.buffTimers[3];
                this.buttons[3] = this.abilities[entryIdx];
            } else if (actionType == 52) {
                this.abilities[entryIdx].size = this.buffTimers[4];
                this.buttons[4] = this.abilities[entryIdx];
            } else {
                // Other types read their size from mapData[actionType][2], so that slot's data must be
                // loaded.
                this.abilities[entryIdx].size = this.mapData[actionType][2];
            }
            this.abilities[entryIdx].solid = true;
            this.abilities[entryIdx].limit = 0;
            this.abilities[entryIdx].layer = (byte) actionType;
            this.abilities[entryIdx].mode = queueMode;
            this.abilities[entryIdx].level = 0;
            if (actionType >= 0 && actionType <= 42) {
                this.bossFlag = true;
            }
            // Type 44 plays effect 14 or 0 depending on eventDone, and types 104 to 109 play
            // effect 4.
            switch (actionType) {
                case 44:
                    if (this.eventDone) {
                        this.game.soundPlayer.playEffect(14);
                        return;
                    } else {
                        this.game.soundPlayer.playEffect(0);
                        return;
                    }
                case 104:
                case 105:
                case 106:
                case 107:
                case 108:
                case 109:
                    this.game.soundPlayer.playEffect(4);
                    return;
            }

        }
    }

    // Skips slots held by active buttons (layers 48-52).
    private void advanceSpriteIndex() {
        if (RESET_SEED != SplashCanvas.keyTable[3]) {
            return;
        }
        // Recurses until it reaches a slot that is not a protected button; at least one of the
        // actorCapacity slots must be free for this to end.
        this.menuIndex++;
        if (this.menuIndex >= this.actorCapacity) {
            this.menuIndex = 0;
        }
        if (this.abilities[this.menuIndex].solid && this.abilities[this.menuIndex].level > -1 && (this.abilities[this.menuIndex].layer == 48 || this.abilities[this.menuIndex].layer == 49 || this.abilities[this.menuIndex].layer == 50 || this.abilities[this.menuIndex].layer == 51 || this.abilities[this.menuIndex].layer == 52)) {
            advanceSpriteIndex();
        }
    }

    /**
     * Pushes the state into the board. While storyStage is below 30, the storyQuestInts entry picked by stageProgress
     * (0 or 1) gets height storyStage and width 0. Then each of the first sideQuestCount cells whose flag
     * is 0 or 1 passes its sideQuestInts id with height i and width 1. These heights and widths are
     * what interactWithFacingTile and triggerEvent read back later.
     */
    public void updateScripts() {
        if (LOAD_SEED != SplashCanvas.keyTable[6]) {
            return;
        }
        if (this.storyStage < 30) {
            if (this.stageProgress == 0) {
                assignNpcQuest(this.storyQuestInts[0], this.storyStage, (byte) 0);
            } else if (this.stageProgress == 1) {
                assignNpcQuest(this.storyQuestInts[1], this.storyStage, (byte) 0);
            }
        }
        for (int i = 0; i < this.sideQuestCount; i++) {
            if (this.sideQuestStates[i] == 0) {
                assignNpcQuest(this.sideQuestInts[i][0], (byte) i, (byte) 1);
            } else if (this.sideQuestStates[i] == 1) {
                assignNpcQuest(this.sideQuestInts[i][1], (byte) i, (byte) 1);
            }
        }
    }

    /**
     * Works only when player.facing is 0 and looks one tile ahead, using 255 when that lookup
     * gives -1. Codes 330 to 349 name mapObjects[code-330], and board.widths of its layer chooses
     * the path: 0 runs the fixed script, 1 runs triggerEvent, and anything else runs
     * handleInteraction. Code 252 makes it look two tiles ahead. It returns false only when the
     * first tile is neither of these.
     */
    private boolean interactWithFacingTile() {
        short visualTile;
        if (TOKEN_MSG != SplashCanvas.keyTable[5]) {
            return false;
        }
        if (this.player.facing != 0) {
            return false;
        }
        int aheadCell = findTileInDirection(this.player, this.player.mode, 1);
        if (aheadCell > -1) {
            visualTile = this.tileIds[aheadCell];
        } else {
            visualTile = 255;
        }
        if (visualTile >= 330 && visualTile < 350) {
            this.player.attached = this.mapObjects[visualTile - 330];
            byte interactKind = this.board.widths[this.mapObjects[visualTile - 330].layer];
            if (interactKind == 0) {
                if (this.stageProgress == 0) {
                    // For example, storyQuestInts[2] = 1007 gives startScript(7), while 2007 loads talk
                    // 2007 because 2007/1000 is 2.
                    if (this.storyQuestInts[2] / 1000 == 1) {
                        startScript(this.storyQuestInts[2] % 1000);
                    } else {
                        this.game.loadChunk(1, this.storyQuestInts[2]);
                    }
                } else if (this.stageProgress == 1) {
                    runEventAction(this.storyQuestBytes[0], this.storyQuestInts[6], this.storyQuestBytes[1], this.storyQuestInts[4], this.storyQuestInts[5], this.huntKills, false);
                }
            } else if (interactKind == 1) {
                triggerEvent(this.mapObjects[visualTile - 330].layer);
            } else {
                handleInteraction(this.mapObjects[visualTile - 330].layer);
            }
            this.player.stance = 1;
        } else {
            if (visualTile != 252) {
                return false;
            }
            // After a 252 tile, the method returns true even when the second tile holds nothing.
            int farCell = findTileInDirection(this.player, this.player.mode, 2);
            short farTile;
            if (farCell > -1) {
                farTile = this.tileIds[farCell];
            } else {
                farTile = 255;
            }
            if (farTile >= 330 && farTile < 350) {
                handleInteraction(this.mapObjects[farTile - 330].layer);
                this.player.stance = 1;
            }
        }
        return true;
    }

    /**
     * True only for pageIdx 0 and modeFlag 4 when holdTime reaches 25 plus keptLevel; keptLevel is added only while
     * newGamePlus is positive. For example, with keptLevel 5, holdTime must be at least 30.
     */
    public boolean isLevelGoalReached(int pageIdx, int holdTime, byte modeFlag, int unused) {
        if (LOAD_SEED != SplashCanvas.keyTable[6]) {
            return false;
        }
        int holdBonus = 0;
        if (this.game.newGamePlus > 0) {
            holdBonus = this.game.keptLevel;
        }
        if (pageIdx == 0 && modeFlag == 4 && holdTime >= 25 + holdBonus) {
            return true;
        }
        return false;
    }

    /**
     * Tests condition kind condKind. Kind 0 is the isLevelGoalReached check when storyStage is 4, and otherwise
     * passes unless checkOnly is set. Kind 1 checks item condItem through game.hasItemAmount. Kind 2 passes when haveLevel is
     * at least needAmount. With checkOnly false it then acts: success gives reward passTalk%1000 when passTalk/1000 is 1, for
     * example 1012 gives 12, or else talk passTalk; failure gives talk failTalk.
     */
    private boolean runEventAction(int condKind, int condItem, byte needAmount, int passTalk, int failTalk, byte haveLevel, boolean checkOnly) {
        if (LOAD_SEED != SplashCanvas.keyTable[6]) {
            return false;
        }
        boolean condMet = false;
        switch (condKind) {
            case 0:
                if (this.storyStage == 4) {
                    condMet = isLevelGoalReached(this.game.currentPage, this.player.lifetime, this.storyStage, 0);
                    break;
                }
                if (checkOnly) {
                    condMet = false;
                    break;
                }
                condMet = true;
                break;
            case 1:
                if (condItem > -1) {
                    // Items whose code divided by 100000 is 1 need a count of 1, whatever needAmount is.
                    if (this.board.codes[condItem] / 100000 == 1) {
                        if (this.game.hasItemAmount(condItem, (byte) 1, true)) {
                            condMet = true;
                            break;
                        }
                    } else if (this.sideQuestStates[15] != 1 || condItem != 23) {
                        if (this.game.hasItemAmount(condItem, needAmount, false)) {
                            condMet = true;
                            break;
                        }
                    } else if (this.game.hasItemAmount(condItem, needAmount, true)) {
                        condMet = true;
                        this.questPanelTimers[1] = 10;
                        this.activeQuest = 1;
                        break;
                    }
                }
                break;
            case 2:
                if (haveLevel >= needAmount) {
                    condMet = true;
                    break;
                }
                break;
        }
        // With checkOnly true nothing is shown or rewarded, so checkEvent can query the result alone.
        if (!checkOnly) {
            if (condMet) {
                if (passTalk / 1000 == 1) {
                    startScript(passTalk % 1000);
                } else {
                    this.game.loadChunk(2, passTalk);
                }
            } else {
                this.game.loadChunk(3, failTalk);
            }
        }
        return condMet;
    }

    /**
     * board.heights[boardEntry] holds the cell index that updateScripts stored. Flag 0 shows dialog 71 when
     * showMap is set and talk sideQuestInts[..][2] otherwise. Flag 1 runs the cell's conditional event.
     */
    public void triggerEvent(byte boardEntry) {
        if (RESET_SEED != SplashCanvas.keyTable[3]) {
            return;
        }
        byte cellIdx = this.board.heights[boardEntry];
        if (this.sideQuestStates[cellIdx] == 0) {
            if (this.showMap) {
                this.game.setDialogMessage(71, 0);
            } else {
                this.game.loadChunk(1, this.sideQuestInts[cellIdx][2]);
            }
        } else if (this.sideQuestStates[cellIdx] == 1) {
            runEventAction(this.sideQuestBytes[cellIdx][0], this.sideQuestInts[cellIdx][6], this.sideQuestBytes[cellIdx][1], this.sideQuestInts[cellIdx][4], this.sideQuestInts[cellIdx][5], getQuestKillCount(cellIdx, 1), false);
        }
    }

    /**
     * Evaluates, without side effects on talk or rewards, the same condition that triggerEvent (eventSource
     * == 1, cell cellEntry) or the fixed script (any other eventSource) would run.
     */
    public boolean checkEvent(int eventSource, byte cellEntry) {
        if (LOAD_SEED != SplashCanvas.keyTable[6]) {
            return false;
        }
        if (eventSource == 1) {
            return runEventAction(this.sideQuestBytes[cellEntry][0], this.sideQuestInts[cellEntry][6], this.sideQuestBytes[cellEntry][1], this.sideQuestInts[cellEntry][4], this.sideQuestInts[cellEntry][5], getQuestKillCount(cellEntry, 1), true);
        }
        return runEventAction(this.storyQuestBytes[0], this.storyQuestInts[6], this.storyQuestBytes[1], this.storyQuestInts[4], this.storyQuestInts[5], this.huntKills, true);
    }

    /**
     * For an id other than -1, writes slotHeight and slotWidth into the board entry of the first mapObjects unit
     * whose timing equals slotTiming, and does nothing if none matches. An id of -1 instead copies storyStage
     * into board.variant and sets board.mode to 0.
     */
    public void assignNpcQuest(int slotTiming, byte slotHeight, byte slotWidth) {
        if (TOKEN_MSG != SplashCanvas.keyTable[5]) {
            return;
        }
        if (slotTiming != -1) {
            for (int unitIdx = 0; unitIdx < this.mapObjectCount; unitIdx++) {
                if (this.board.timings[this.mapObjects[unitIdx].layer] == slotTiming) {
                    this.board.heights[this.mapObjects[unitIdx].layer] = slotHeight;
                    this.board.widths[this.mapObjects[unitIdx].layer] = slotWidth;
                    return;
                }
            }
            return;
        }
        this.board.variant = this.storyStage;
        this.board.mode = 0;
    }

    /**
     * Appends one entry at bagCount to the four parallel arrays: quest row questRow in bagQuestIds, state questState
     * in bagQuestSources, count and slot 0; the arrays need room at that index.
     */
    private void addQuestLogEntry(byte questRow, byte questState) {
        if (TOKEN_ITEM != SplashCanvas.keyTable[1]) {
            return;
        }
        this.bagQuestIds[this.bagCount] = questRow;
        this.bagQuestSources[this.bagCount] = questState;
        this.bagHuntKills[this.bagCount] = 0;
        this.bagEventTiles[this.bagCount] = 0;
        this.bagCount = (byte) (this.bagCount + 1);
    }

    /**
     * Cell index dist tiles from the actor in direction dir (0 up, 1 right, 2 down, 3 left), or -1
     * when that cell is off the map (ported from MapScreen.cellIndex(Unit,byte,int)).
     */
    public int findTileInDirection(Actor mover, byte dir, int dist) {
        if (MUSIC_SEED != SplashCanvas.keyTable[4]) {
            return 0;
        }
        int result = -1;
        switch (dir) {
            case 0: {
                int pos = mover.tileRow - dist;
                if (pos < 0) {
                    return -1;
                }
                result = pos * mapWidth + mover.tileColumn;
                break;
            }
            case 1: {
                int pos = mover.tileColumn + dist;
                if (pos > mapWidth - 1) {
                    return -1;
                }
                result = mover.tileRow * mapWidth + pos;
                break;
            }
            case 2: {
                int pos = mover.tileRow + dist;
                if (pos > mapHeight - 1) {
                    return -1;
                }
                result = pos * mapWidth + mover.tileColumn;
                break;
            }
            case 3: {
                int pos = mover.tileColumn - dist;
                if (pos < 0) {
                    return -1;
                }
                result = mover.tileRow * mapWidth + pos;
                break;
            }
            default:
                break;
        }
        return result;
    }

    /*
     * Keeps one player's bag, equipment flags, growth counters and derived stats, and runs the menu
     * and scene steps that spend or grant items through game.giveItem. The bag is four parallel
     * arrays (bagQuestSources, bagQuestIds, bagHuntKills, bagEventTiles) whose first bagCount entries are live.
     * Removal keeps those entries packed at the front and refunds part of their cost. Counters pair
     * skillRanks, a value that rises by one each time its partner in skillProgress passes a threshold and stops
     * moving at 100, with skillProgress as the progress toward that threshold. Every method first checks one
     * static token against SplashCanvas.keyTable and does nothing, or returns a neutral value, on
     * mismatch.
     */
   boolean visible = false;
   byte modeB;
   int aniCtr;
   int lastVisibleCol;
   int selectItemIdx;
   int selectKeyIdx;
   int firstVisibleRow;
   int lastVisibleRow;
   int chatMax;
   int firstVisibleCol = -1;
   int idleCounter;
   int stateChange;
   Actor talkPartner;
   int comboCount = 0;
   /**
    * Per-slot counter value; slots 6 to 15, 16 onward and 22 onward are driven by different
    * methods with different thresholds.
    */
   /**
    * Progress toward the next rise of the matching skillRanks slot; reset to 0 on each rise, so any
    * surplus is discarded.
    */
   /**
    * Row of scene data: indices 0 and 1 go to assignNpcQuest, 2 picks a menu or talk, 3 is a reward
    * id and 6 an item or chat code.
    */
   /**
    * Type of each bag entry, or -1 for a cleared slot; together with bagQuestSources it forms the key
    * that getQuestKillCount and removeQuestLogEntry match on.
    */
   /**
    * Per-entry count, raised by recordQuestProgress but never above sideQuestBytes[type][1].
    */
   /**
    * Indexed by type: set to 0 when unequipped, 1 by acceptSideQuest with slot 1, and 2 after a
    * paid use in processMenuAction.
    */
   /**
    * Number of live bag entries; processMenuAction only allows adding while it is below bagCapacity.
    */
   /**
    * Per-type byte table: [0] selects the kind, [1] the maximum count, and [2] and [3] the second
    * and third cost amounts, read through RecordStores.toUnsigned.
    */
   /**
    * Per-type int table: column 6 holds a bond code, columns 7, 9 and 10 the three cost ids, and
    * column 8 the first cost amount.
    */
   byte questKind = 0;
   byte stageCleared = 0;
   byte chatCounter;
   int huntKind = -1;
   boolean auraActive = false;
   byte pendingSideQuest = -1;
   boolean isFleeing = false;
   // Integrity tokens; each method returns early unless its token matches SplashCanvas.keyTable.

   /**
    * Linear search of the live entries for the first one with both the given type and arg; returns
    * its count, -1 if none matches, and 0 on token mismatch.
    */
   private byte getQuestKillCount(byte type, int arg) {
      if (LOAD_SEED != SplashCanvas.keyTable[6]) {
         return 0;
      }
      for (int i = 0; i < this.bagCount; i++) {
         if (this.bagQuestSources[i] == arg && this.bagQuestIds[i] == type) {
            return this.bagHuntKills[i];
         }
      }
      return -1;
   }

   /**
    * Quest target codes are read as decimal fields: code / 10000 picks the rule, code % 100 is the low
    * field, and code % 10000 / 100 is the middle field. For example, 20305 is rule 2, middle 3,
    * low 5, and it matches when type is 5 and y is 3. Only entries with arg 1 whose kind is 2 are
    * scanned. The first match returns at once, even when its count is already at the maximum.
    * Codes with a rule above 3 never match.
    */
   private void recordQuestProgress(int type, int arg, int x, int y) {
      if (TOKEN_STATS != SplashCanvas.keyTable[7]) {
         return;
      }
      byte maxVal = -1;

      for (int i = 0; i < this.bagCount; i++) {
         int targetCode = -1;
         // maxVal is refreshed only together with targetCode, so it always belongs to the entry being
         // tested.
         if (this.bagQuestSources[i] == 1 && this.sideQuestBytes[this.bagQuestIds[i]][0] == 2) {
            targetCode = this.sideQuestInts[this.bagQuestIds[i]][6];
            maxVal = this.sideQuestBytes[this.bagQuestIds[i]][1];
         }

         if (targetCode > -1) {
            switch (targetCode / 10000) {
               case 0:
                  if (type == targetCode % 100) {
                     if (this.bagHuntKills[i] < maxVal) {
                        this.bagHuntKills[i]++;
                     }

                     return;
                  }
                  break;
               case 1:
                  if (x == targetCode % 100) {
                     if (this.bagHuntKills[i] < maxVal) {
                        this.bagHuntKills[i]++;
                     }

                     return;
                  }
                  break;
               case 2:
                  // Rule 2 also records the matching entry in activeQuest and sets questPanelTimers[0] to
                  // 10 before returning.
                  if (type == targetCode % 100 && y == targetCode % 10000 / 100) {
                     this.activeQuest = i;
                     if (this.bagHuntKills[i] < maxVal) {
                        this.bagHuntKills[i]++;
                     }

                     this.questPanelTimers[0] = 10;
                     return;
                  }
                  break;
               case 3:
                  if (type == targetCode % 100 && arg == targetCode % 10000 / 100) {
                     if (this.bagHuntKills[i] < maxVal) {
                        this.bagHuntKills[i]++;
                     }

                     return;
                  }
            }
         }
      }
   }

   /**
    * With arg 1, the quest's state is cleared and assignNpcQuest is told about the type's column 0
    * before the entry leaves the bag. The entry is removed for any arg.
    */
   public void abandonSideQuest(byte idx, byte arg) {
      if (TOKEN_PANEL != SplashCanvas.keyTable[0]) {
         return;
      }
      if (arg == 1) {
         this.sideQuestStates[idx] = 0;
         this.assignNpcQuest(this.sideQuestInts[idx][0], idx, arg);
      }

      this.removeQuestLogEntry(idx, arg);
   }

   /**
    * Which target a column points at comes from sideQuestInts[type][stat]: 0 lowers stats[3] and 1
    * lowers game.gold, and any other value changes nothing. Both targets are clamped at 0.
    * For column 7 the amount is half of sideQuestInts[type][8]. For other columns it is half of the
    * converted sideQuestBytes[type][extra], so odd amounts round down.
    */
   public void applyStatPenalty(byte type, byte n, int stat, byte extra) {
      if (TOKEN_ITEM != SplashCanvas.keyTable[1]) {
         return;
      }
      if (stat == 7) {
         if (this.sideQuestInts[type][stat] == 0) {
            this.stats[3] -= this.sideQuestInts[type][8] / 2;
            if (this.stats[3] < 0) {
               this.stats[3] = 0;
            }
         } else if (this.sideQuestInts[type][stat] == 1) {
            this.game.gold -= this.sideQuestInts[type][8] / 2;
            if (this.game.gold < 0) {
               this.game.gold = 0;
            }
         }
      } else if (this.sideQuestInts[type][stat] == 0) {
         this.stats[3] -= RecordStores.toUnsigned(this.sideQuestBytes[type][extra]) / 2;
         if (this.stats[3] < 0) {
            this.stats[3] = 0;
         }
      } else if (this.sideQuestInts[type][stat] == 1) {
         this.game.gold -= RecordStores.toUnsigned(this.sideQuestBytes[type][extra]) / 2;
         if (this.game.gold < 0) {
            this.game.gold = 0;
         }
      }
   }

   /**
    * Removes the first entry matching type and arg, after applyStatPenalty takes half of its three
    * reward amounts back. These are the same columns 7/8, 9/[2] and 10/[3] that grantQuestRewards gives.
    */
   public void removeQuestLogEntry(byte type, byte arg) {
      if (TOKEN_PANEL != SplashCanvas.keyTable[0]) {
         return;
      }
      int start = 0;

      for (int i = 0; i < this.bagCount; i++) {
         if (this.bagQuestSources[i] == arg && this.bagQuestIds[i] == type) {
            this.applyStatPenalty(type, arg, 7, (byte)8);
            this.applyStatPenalty(type, arg, 9, (byte)2);
            this.applyStatPenalty(type, arg, 10, (byte)3);
            // The last live entry can be cleared in place. Any other match records start as i + 1,
            // which is always at least 1, so start 0 unambiguously means no shift is needed.
            if (i == this.bagCount - 1) {
               this.bagQuestSources[i] = -1;
               this.bagQuestIds[i] = -1;
               this.bagHuntKills[i] = 0;
               this.bagEventTiles[i] = 0;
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
            this.bagQuestSources[i - 1] = this.bagQuestSources[i];
            this.bagQuestIds[i - 1] = this.bagQuestIds[i];
            this.bagHuntKills[i - 1] = this.bagHuntKills[i];
            this.bagEventTiles[i - 1] = this.bagEventTiles[i];
         }

         this.bagCount--;
         this.bagQuestIds[this.bagCount] = -1;
         this.bagQuestSources[this.bagCount] = -1;
         this.bagHuntKills[this.bagCount] = 0;
         this.bagEventTiles[this.bagCount] = 0;
      }
   }

   /**
    * Works out a local mode pair, then acts on game.talkKind. Kind 1 grants or stores the
    * item, and kind 2 pays the cost and uses it. The local modeB shadows the field of the same
    * name; of the fields, the code below writes only this.stageCleared.
    */
   public void processMenuAction() {
      if (TOKEN_MSG != SplashCanvas.keyTable[5]) {
         return;
      }
      byte modeA = 0;
      byte modeB = 0;
      // With an attached state and a pending talkPartner, the pair comes from the rowCache entry at
      // talkPartner's layer. Otherwise it comes from rowCache.mode and rowCache.variant.
      if (this.player.attached != null && this.talkPartner != null) {
         if (this.storyStage == 9) {
            this.talkPartner.layer = 1;
         }

         // storyStage values 21 and 22 force mode 0, and 21 also forces modeB to 21. A stored -1 is
         // treated as mode 0.
         if (this.storyStage != 21 && this.storyStage != 22) {
            modeA = this.board.widths[this.talkPartner.layer];
         } else {
            modeA = 0;
         }

         if (this.storyStage == 21) {
            modeB = 21;
         } else {
            modeB = this.board.heights[this.talkPartner.layer];
         }

         if (modeA == -1) {
            modeA = 0;
         }
      } else {
         modeA = this.board.mode;
         modeB = this.board.variant;
      }

      if (modeA == 0) {
         if (this.game.talkKind == 1) {
            int reward;
            if (this.storyQuestInts[3] > -1) {
               // n becomes 0 when storyQuestInts[3] / 100000 is 1, and 1 otherwise. acceptSideQuest derives
               // its kind the same way.
               int n = this.storyQuestInts[3] / 100000 != 1 ? 1 : 0;
               reward = this.game.giveItem(this.storyQuestInts[3], n, 1, false, 0);
               if (reward == 1) {
                  this.showPickupMessage(this.storyQuestInts[3], n);
               } else if (reward == 0) {
                  this.showPickupMessage(-1, 0);
               }
            } else {
               reward = 1;
            }

            if (reward == 1) {
               // A successful grant clears the rowCache entry it came from, so the same choice is
               // not offered again.
               if (this.player.attached != null && this.talkPartner != null) {
                  this.board.widths[this.talkPartner.layer] = -1;
                  this.board.heights[this.talkPartner.layer] = -1;
               } else {
                  this.board.mode = -1;
                  this.board.variant = -1;
               }

               this.assignNpcQuest(this.storyQuestInts[1], this.storyStage, (byte)0);
               // When storyQuestBytes[0] is above 1, storyQuestBytes[1] becomes stateChange and the idle
               // counter restarts. Value 2 then starts a chat at storyQuestInts[6] % 100, and value 3
               // starts a timer of 1 tick when game.testBuild is set and 5 otherwise.
               if (this.storyQuestBytes[0] > 1) {
                  this.questKind = this.storyQuestBytes[0];
                  this.stateChange = this.storyQuestBytes[1];
                  this.idleCounter = 0;
               }

               if (this.storyQuestBytes[0] == 2) {
                  this.chatCounter = 0;
                  this.huntKind = this.storyQuestInts[6] % 100;
               } else if (this.storyQuestBytes[0] == 3) {
                  int delay;
                  if (this.game.testBuild) {
                     delay = 1;
                  } else {
                     delay = 5;
                  }

                  this.startTimer(delay);
               }

               this.stageProgress = 1;
               this.game.setDialogMessage(7, 0);
            } else if (reward == 0) {
               if (modeB == 3) {
                  this.sceneRunner.step();
               }

               this.game.setDialogMessage(6, 0);
            }
         } else if (this.game.talkKind == 2) {
            // The first call, with check true, only tests whether every cost can be met, so
            // nothing is spent when it fails. The effect runs next, and the second call with check
            // false actually pays.
            if (!this.grantQuestRewards((byte)0, this.storyStage, this.storyQuestInts, this.storyQuestBytes, true)) {
               this.stageCleared = 0;
               this.game.setDialogMessage(55, 0);
               return;
            }

            switch (this.storyQuestBytes[0]) {
               case 1:
                  this.game.consumeItem(this.storyQuestInts[6], (int)this.storyQuestBytes[1], false);
                  break;
               case 2:
                  this.questKind = 0;
                  this.stateChange = 0;
                  this.idleCounter = 0;
                  this.huntKind = -1;
            }

            this.grantQuestRewards((byte)0, this.storyStage, this.storyQuestInts, this.storyQuestBytes, false);
            this.player.attached = this.talkPartner;
            this.stageProgress = 2;
            this.stageCleared = 1;
         }

         // Runs after both mode-0 branches, so the pending state is dropped whether the action
         // succeeded or not.
         this.talkPartner = null;
      } else if (modeA == 1) {
         if (this.game.talkKind == 1) {
            // bagCapacity serves as the bag capacity. A new entry is only started, through
            // actionMode 5 and pendingSideQuest, while bagCount is below it.
            if (this.bagCount < this.bagCapacity) {
               this.game.dialogType = 5;
               this.pendingSideQuest = modeB;
               this.game.setDialogMessage(34, 2);
            } else {
               this.talkPartner = null;
               this.game.setDialogMessage(70, 0);
            }
         } else if (this.game.talkKind == 2) {
            // Same check, effect, pay order as mode 0. Here option 1 makes grantQuestRewards remove the
            // bag entry as part of paying.
            if (!this.grantQuestRewards((byte)1, modeB, this.sideQuestInts[modeB], this.sideQuestBytes[modeB], true)) {
               this.game.setDialogMessage(55, 0);
               return;
            }

            switch (this.sideQuestBytes[modeB][0]) {
               case 1:
                  if (this.sideQuestInts[modeB][6] > -1) {
                     // Kind 1 items with a linked item either remove it outright, when its code /
                     // 100000 is 1, or consume sideQuestBytes[modeB][1] of it. The last flag passed
                     // is true only when sideQuestStates[15] is 1.
                     if (this.board.codes[this.sideQuestInts[modeB][6]] / 100000 == 1) {
                        this.game.removeItem(this.sideQuestInts[modeB][6]);
                     } else if (this.sideQuestStates[15] == 1) {
                        this.game.consumeItem(this.sideQuestInts[modeB][6], (int)this.sideQuestBytes[modeB][1], true);
                     } else {
                        this.game.consumeItem(this.sideQuestInts[modeB][6], (int)this.sideQuestBytes[modeB][1], false);
                     }
                  }
            }

            this.grantQuestRewards((byte)1, modeB, this.sideQuestInts[modeB], this.sideQuestBytes[modeB], false);
            this.sideQuestStates[modeB] = 2;
            this.talkPartner = null;
         }
      }
   }

   /**
    * Grants data[3] the same way processMenuAction does. A result of 2 or more still shows the
    * message, but only exactly 1 adds the quest-log entry and clears both the layer entry and
    * rowCache.mode/variant. talkPartner must be non-null, since its layer is read. talkPartner and pendingSideQuest
    * are always cleared on exit past the token check.
    */
   private void acceptSideQuest(byte slot, byte flag, int[] data, byte[] display) {
      if (TOKEN_PANEL != SplashCanvas.keyTable[0]) {
         return;
      }
      int reward = -1;
      if (data[3] > -1) {
         int kind = data[3] / 100000 != 1 ? 1 : 0;
         reward = this.game.giveItem(data[3], kind, 1, false, 0);
         if (reward >= 1) {
            this.showPickupMessage(data[3], kind);
         } else if (reward == 0) {
            this.showPickupMessage(-1, 0);
         }
      } else {
         reward = 1;
      }

      if (reward == 1) {
         this.addQuestLogEntry(flag, slot);
         this.board.widths[this.talkPartner.layer] = -1;
         this.board.heights[this.talkPartner.layer] = -1;
         this.board.mode = -1;
         this.board.variant = -1;
         this.assignNpcQuest(data[1], flag, slot);
         if (slot == 1) {
            this.sideQuestStates[flag] = 1;
         }

         this.game.setDialogMessage(7, 0);
      } else if (reward == 0) {
         this.game.setDialogMessage(6, 0);
      }

      this.talkPartner = null;
      this.pendingSideQuest = -1;
   }

   /**
    * Grants three rewards: id data[7] with amount data[8], id data[9] with the converted
    * display[2], and id data[10] with the converted display[3]. An id equal to 1 multiplies its
    * amount by 100, so data[9] = 1 with display[2] = 3 gives 300. In check mode it returns false
    * at the first reward game.giveItem reports as 0.
    */
   private boolean grantQuestRewards(byte option, byte currentCount, int[] data, byte[] display, boolean check) {
      if (TOKEN_ITEM != SplashCanvas.keyTable[1]) {
         return false;
      }
      int allow = 1;
      if (data[7] == 1) {
         allow = 100;
      } else {
         allow = 1;
      }

      int grantResult = this.game.giveItem(data[7], data[8] * allow, 1, check, 0);
      if (check) {
         if (grantResult == 0) {
            return false;
         }
      } else if (grantResult >= 1) {
         this.showPickupMessage(data[7], data[8] * allow);
      } else if (grantResult == 0) {
         this.showPickupMessage(-1, 0);
      }

      int grantAmount = RecordStores.toUnsigned(display[2]);
      if (data[9] == 1) {
         allow = 100;
      } else {
         allow = 1;
      }

      // An id of -1 skips the component: grantResult becomes -1, which neither fails the check nor adds a
      // message. A linked code whose value / 100000 is 1 is given 0.
      if (data[9] > -1) {
         if (this.board.codes[data[9]] / 100000 == 1) {
            grantAmount = 0;
         }

         grantResult = this.game.giveItem(data[9], grantAmount * allow, 1, check, 0);
      } else {
         grantResult = -1;
      }

      if (check) {
         if (grantResult == 0) {
            return false;
         }
      } else if (grantResult >= 1) {
         this.showPickupMessage(data[9], grantAmount * allow);
      } else if (grantResult == 0) {
         this.showPickupMessage(-1, 0);
      }

      grantAmount = RecordStores.toUnsigned(display[3]);
      if (data[10] == 1) {
         allow = 100;
      } else {
         allow = 1;
      }

      if (data[10] > -1) {
         if (this.board.codes[data[10]] / 100000 == 1) {
            grantAmount = 0;
         }

         grantResult = this.game.giveItem(data[10], grantAmount * allow, 1, check, 0);
      } else {
         grantResult = -1;
      }

      if (check) {
         if (grantResult == 0) {
            return false;
         }
      } else if (grantResult >= 1) {
         this.showPickupMessage(data[10], grantAmount * allow);
      } else if (grantResult == 0) {
         this.showPickupMessage(-1, 0);
      }

      // Only the granting pass has side effects beyond game.giveItem. With a non-zero option it also
      // clears the rowCache layer entry and removes the bag entry, which takes half back through
      // applyStatPenalty.
      if (!check) {
         if (option != 0) {
            this.board.widths[this.talkPartner.layer] = -1;
            this.board.heights[this.talkPartner.layer] = -1;
            this.removeQuestLogEntry(currentCount, option);
         }

         this.game.setDialogMessage(8, 0);
      }

      return true;
   }

   /**
    * Two one-time branches run a script and switch to mode 3. The first runs at storyStage 14 in
    * episode 0 with script 28, and the second at storyStage 29 with script 54. They share isFleeing,
    * which this class only ever sets, so once either has run, later calls take the normal advance.
    */
   public void advanceScene() {
      if (TOKEN_ITEM != SplashCanvas.keyTable[1]) {
         return;
      }
      if (this.game.currentPage == 0 && this.storyStage == 14 && !this.isFleeing) {
         this.sceneRunner.scriptId = 28;
         this.game.loadRecord(19, 28, 0, 0);
         this.isFleeing = true;
         this.changeMode((byte)3);
      } else {
         this.stageCleared = 0;
         this.stageProgress = 0;
         if (this.storyStage == 29 && !this.isFleeing) {
            this.sceneRunner.scriptId = 54;
            this.game.loadRecord(19, 54, 0, 0);
            this.isFleeing = true;
            this.changeMode((byte)3);
         } else {
            // The normal advance moves to the next stage. Below 30 it clears the five stage event tiles
            // and loads stage data; an storyQuestInts[2] such as 1007 (1007 / 1000 is 1) starts script 7, and
            // any other value loads talk data instead.
            this.storyStage++;
            if (this.storyStage < 30) {
               for (int i = 0; i < 5; i++) {
                  this.stageEventTiles[i] = 0;
               }

               this.game.loadRecord(16, this.storyStage, 0, 0);
               if (this.storyQuestInts[2] / 1000 == 1) {
                  this.startScript(this.storyQuestInts[2] % 1000);
               } else {
                  this.game.loadChunk(1, this.storyQuestInts[2]);
                  this.assignNpcQuest(this.storyQuestInts[0], this.storyStage, (byte)0);
               }
            }

            if (this.storyStage == 10) {
               this.stageProgress = 1;
            } else if (this.storyStage == 22) {
               if (this.stageProgress == 0) {
                  this.stageProgress = 1;
               }
            }
         }
      }
   }

   public void startScript(int index) {
      if (MUSIC_SEED != SplashCanvas.keyTable[4]) {
         return;
      }
      // talkPartner is captured before the mode change so processMenuAction can later read the attached
      // state's layer.
      this.talkPartner = this.player.attached;
      this.sceneRunner.scriptId = index;
      this.game.loadRecord(19, this.sceneRunner.scriptId, 0, 0);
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
         this.game.loadSpriteData(0, "h/" + index + "_" + (this.game.currentPage + 1) + "" + frame + ".idc", index);
      }

      if (frame == -1) {
         this.game.loadImageFrames(0, "h/" + index + "_0" + ".idb", index, quality);
      } else {
         this.game.loadImageFrames(0, "h/" + index + "_" + (this.game.currentPage + 1) + "" + frame + ".idb", index, quality);
      }
   }

   /**
    * Returns the first index of a category for episodes 0 and 1, and -1 for any other category or
    * episode. For example, category 3 in episode 1 starts at 53.
    */
   private int categoryStart(int base) {
      if (TOKEN_PANEL != SplashCanvas.keyTable[0]) {
         return 0;
      }
      // Start index of each category; differs per episode.
      if (this.game.currentPage == 0) {
         switch (base) {
            case 0: return 0;
            case 1: return 4;
            case 2: return 46;
            case 3: return 55;
            case 4: return 81;
            default: return -1;
         }
      } else if (this.game.currentPage == 1) {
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
    * Inverse of categoryStart. For example, in episode 1 index 50 falls between 44 and 53, so it
    * is category 2. Indices past the last boundary, or in any other episode, fall through to 4.
    */
   private int tileCategory(int index) {
      if (TOKEN_PANEL != SplashCanvas.keyTable[0]) {
         return 0;
      }
      // Category of an index; boundaries match categoryStart for each episode.
      if (this.game.currentPage == 0) {
         if (index < 4) return 0;
         if (index < 46) return 1;
         if (index < 55) return 2;
         if (index < 81) return 3;
      } else if (this.game.currentPage == 1) {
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
      this.skillRanks[index] = 1;
      this.cooldowns[index] = 0;
      this.skillProgress[index] = 0;
   }

   private void applyClassBonus() {
      if (RESET_SEED != SplashCanvas.keyTable[3]) {
         return;
      }
      // Each multiple of 6 up to 24 resets one pair of slots starting at 8 + 2 * (level / 6 - 1);
      // for example, level 12 resets slots 10 and 11.
      if (this.player.lifetime == 6) {
         this.resetCounter(8);
         this.resetCounter(9);
      } else if (this.player.lifetime == 12) {
         this.resetCounter(10);
         this.resetCounter(11);
      } else if (this.player.lifetime == 18) {
         this.resetCounter(12);
         this.resetCounter(13);
      } else if (this.player.lifetime == 24) {
         this.resetCounter(14);
         this.resetCounter(15);
      }
   }

   public void advanceCounter(int slot) {
      if (RESET_SEED != SplashCanvas.keyTable[3]) {
         return;
      }
      // A value of 100 is the cap: once reached, the slot never advances.
      if (this.skillRanks[slot] == 100) {
         return;
      }

      this.skillProgress[slot]++;
      // When game.equippedIds[2] is 184 and the progress lands on a multiple of 5, one extra step is
      // added, so that step gains 2.
      if (this.game.equippedIds[2] > -1 && this.game.equippedIds[2] == 184 && this.skillProgress[slot] % 5 == 0) {
         this.skillProgress[slot]++;
      }

      // The threshold grows with the square of the value. For value 3 it is 3 * 30 * 3 / 2 = 135,
      // so progress must reach 136.
      if (this.skillProgress[slot] > this.skillRanks[slot] * 30 * this.skillRanks[slot] / 2) {
         this.skillRanks[slot]++;
         this.skillProgress[slot] = 0;
      }
   }

   public void advanceTimers() {
      if (MUSIC_SEED != SplashCanvas.keyTable[4]) {
         return;
      }
      // If any of slots 6 to 15 is at 100, the whole method stops, including level checks for the
      // other slots.
      for (int i = 6; i <= 15; i++) {
         if (this.skillRanks[i] == 100) {
            return;
         }
      }

      if (this.comboCount == 1) {
         this.skillProgress[6]++;
         if (this.game.equippedIds[2] > -1 && this.game.equippedIds[2] == 184 && this.skillProgress[6] % 5 == 0) {
            this.skillProgress[6]++;
         }
      } else if (this.comboCount == 2) {
         this.skillProgress[7]++;
         if (this.game.equippedIds[2] > -1 && this.game.equippedIds[2] == 184 && this.skillProgress[7] % 5 == 0) {
            this.skillProgress[7]++;
         }
      } else if (this.game.weaponSchool > 0) {
         if (this.comboCount == 3) {
            this.skillProgress[6 + this.game.weaponSchool * 2]++;
            if (this.game.equippedIds[2] > -1 && this.game.equippedIds[2] == 184 && this.skillProgress[6 + this.game.weaponSchool * 2] % 5 == 0) {
               this.skillProgress[6 + this.game.weaponSchool * 2]++;
            }
         } else if (this.comboCount == 4) {
            this.skillProgress[7 + this.game.weaponSchool * 2]++;
            if (this.game.equippedIds[2] > -1 && this.game.equippedIds[2] == 184 && this.skillProgress[7 + this.game.weaponSchool * 2] % 5 == 0) {
               this.skillProgress[7 + this.game.weaponSchool * 2]++;
            }
         }
      }

      for (int i = 6; i <= 15; i++) {
         // Evaluated left to right as integers: value 2 gives 2 * 60 * 2 * 2 / 3 = 160, so
         // progress must reach 161.
         if (this.skillProgress[i] > this.skillRanks[i] * 60 * this.skillRanks[i] * 2 / 3) {
            this.skillRanks[i]++;
            this.skillProgress[i] = 0;
         }
      }
   }

   public void addCounterProgress(int slot, int amount) {
      if (TOKEN_PANEL != SplashCanvas.keyTable[0]) {
         return;
      }
      if (this.skillRanks[slot + 22] == 100) {
         return;
      }

      // Slots from 22 up rise linearly: value 4 needs progress above 400. If 390 gains 50, the
      // value becomes 5 and progress resets to 0, losing the surplus.
      this.skillProgress[slot + 22] += amount;
      if (this.game.equippedIds[2] > -1 && this.game.equippedIds[2] == 184 && this.skillProgress[slot + 22] % 5 == 0) {
         this.skillProgress[slot + 22]++;
      }

      if (this.skillProgress[slot + 22] > this.skillRanks[slot + 22] * 100) {
         this.skillRanks[slot + 22]++;
         this.skillProgress[slot + 22] = 0;
      }
   }

   public void advanceSlotCounter(int slot) {
      if (TOKEN_STATS != SplashCanvas.keyTable[7]) {
         return;
      }
      if (this.skillRanks[slot + 16] == 100) {
         return;
      }
      // Progress is added only on frames divisible by 200. The bonus step below is checked on
      // every call, though.
      if (this.game.frameIndex % 200 == 0) {
         this.skillProgress[slot + 16]++;
      }

      // While the aura is active, a slot above its threshold is pulled back by one instead of
      // rising, so the value is held.
      if (this.auraActive && this.skillProgress[slot + 16] > this.skillRanks[slot + 16] * 60 * this.skillRanks[slot + 16] * 2 / 3) {
         this.skillProgress[slot + 16]--;
      } else {
         if (this.game.equippedIds[2] > -1 && this.game.equippedIds[2] == 184 && this.skillProgress[slot + 16] % 5 == 0) {
            this.skillProgress[slot + 16]++;
         }

         if (this.skillProgress[slot + 16] > this.skillRanks[slot + 16] * 60 * this.skillRanks[slot + 16] * 2 / 3) {
            this.skillRanks[slot + 16]++;
            this.skillProgress[slot + 16] = 0;
         }
      }
   }

   public void updateStats() {
      if (RESET_SEED != SplashCanvas.keyTable[3]) {
         return;
      }
      // Runs the stat calculations in this fixed order. computeDodgeChance reads stats[10] and the
      // counters but no stat written earlier in the sequence.
      this.recalcAttack();
      this.computeLuck();
      this.computeCritChance();
      this.computeDodgeChance();
      this.recalcDefense();
   }

   public void computeDodgeChance() {
      if (TOKEN_PANEL != SplashCanvas.keyTable[0]) {
         return;
      }
      int hpFromCounter = 0;
      int modifier = 0;
      int addition = 0;
      // With equippedSkills[4] = 1 and a counter value of 7, the counter adds 7 + 2 * 2 = 11. That is
      // worth 11 / 5 = 2 points.
      if (this.equippedSkills[4] > -1) {
         hpFromCounter = this.skillRanks[22 + this.equippedSkills[4]] + 2 * (this.equippedSkills[4] + 1);
      }

      modifier = this.getCharmBonus(5) + this.getEquipBonus(5);
      addition = this.stats[10] + this.getEquipBonus(9);
      this.stats[8] = addition + hpFromCounter / 5 + modifier;
      // The sum of base, equipment, counter and bond is capped at 60, with no lower clamp.
      if (this.stats[8] > 60) {
         this.stats[8] = 60;
      }
   }

   public void computeCritChance() {
      if (RESET_SEED != SplashCanvas.keyTable[3]) {
         return;
      }
      int speed = 0;
      // The percentage bonus depends on the episode and game.weaponSchool and is rounded down. With
      // the bare base of 30, 3% adds nothing; a speed of 34 with 5% becomes 35.
      speed = 30 + this.getCharmBonus(3);
      if (this.game.currentPage == 0) {
         if (this.game.weaponSchool == 1 || this.game.weaponSchool == 3) {
            speed += speed * 3 / 100;
         } else if (this.game.weaponSchool == 4) {
            speed += speed * 5 / 100;
         }
      } else if (this.game.weaponSchool == 1) {
         speed += speed * 8 / 100;
      } else if (this.game.weaponSchool == 2 || this.game.weaponSchool == 3) {
         speed += speed * 5 / 100;
      }

      this.stats[6] = speed;
   }

   public void computeLuck() {
      if (MUSIC_SEED != SplashCanvas.keyTable[4]) {
         return;
      }
      int luck = 0;
      luck = this.getCharmBonus(4) + this.getEquipBonus(4);
      // Luck starts at 1 and adds the bond and equipment bonuses for type 4.
      this.stats[7] = 1 + luck;
   }

   public int computeHitChance(int extra) {
      if (ITEM_SEED != SplashCanvas.keyTable[2]) {
         return 0;
      }
      int bonus = 0;
      int result = 0;
      // bonus stays 0, so the result is 85 + 3 * extra floored at 0. For example, extra -30 gives
      // -5, which is returned as 0.
      result = 85 + bonus + extra * 3;
      result = result < 0 ? 0 : result;
      return result;
   }

   public int getCharmBonus(int type) {
      if (TOKEN_PANEL != SplashCanvas.keyTable[0]) {
         return 0;
      }
      int bonus = 0;
      // partyStats[2] packs type * 100 + amount, so 305 grants 5 to type 3. It counts only when
      // game.equippedIds[2] is present.
      if (this.game.equippedIds[2] > -1 && this.game.equipBonusCodes[2] / 100 == type) {
         bonus = this.game.equipBonusCodes[2] % 100;
      }

      return bonus;
   }

   public int getEquipBonus(int type) {
      if (RESET_SEED != SplashCanvas.keyTable[3]) {
         return 0;
      }
      int bonus = 0;

      // Scans slots 0, 1, 3 and 4; slot 2 is left to getCharmBonus. Matching slots are summed, so
      // 402 in slot 0 and 405 in slot 4 give 7 for type 4.
      for (int i = 0; i < 5; i++) {
         if (i != 2 && this.game.equippedIds[i] > -1 && this.game.equipBonusCodes[i] / 100 == type) {
            bonus += this.game.equipBonusCodes[i] % 100;
         }
      }

      return bonus;
   }

    /*
     * Holds the hero's stats, the current map's characters and objects, and their animation data, and
     * rebuilds them from resource files and level-up rules. Map loading starts at markUnlocks. It
     * reads the map through loadMapActors, flags the needed image groups in unlocked, then packs each
     * character's and object's frames into consecutive animFrames/animData slots through
     * loadSpriteSet, recording every start slot in board.firstAnimSlot. Stat routines write into the shared
     * stats array and the player Actor, and recalcAttack and recalcDefense rebuild slots 4 and 5 from
     * the items in game.equippedIds. Every routine first compares one SplashCanvas.keyTable entry with a
     * static token and does nothing on mismatch.
     */
	boolean battleOver = false;
 /**
	 * mapData and effectBodies hold effect frames per slot: the 3 header bytes of a frame and the
	 * remaining bytes.
	 */
	int enemyCount;
	int aimedCol;
 /**
	 * animFrames and animData hold the same header/body split for character and object animation
	 * slots.
	 */
	int actionDelay = 20;
	int randomRange;
	/**
	 * Running total that levelUp grows each level and adds to nextLevelExp, so thresholds
	 * rise faster as levels pass.
	 */
	int rewardTotal = 0;
	int nextLevelExp = 0;
	/**
	 * Refill cap copied into stats[2] whenever health is restored.
	 */
	int maxEnergy;
	byte chaseRange;
	boolean isCharging = false;
	byte flashTimer = -1;
	int damageTaken = 0;
	int casterCol = 0;
	int casterRow = 0;
	boolean eventLocked = false;
 // Integrity tokens compared against the key table before each routine runs.

	/**
	 * Recomputes the attack stat from the base stats and the equipped weapon.
	 */
	public void recalcAttack() {
		if (SplashCanvas.keyTable[3] != RESET_SEED)
			return;
		int attackSum = 0;
		int rollStat = getCharmBonus(1) + getEquipBonus(1);
		int rollStat2 = stats[9] + getEquipBonus(8);
		// Slot 3 counts only when game.equippedIds[3] holds an item index. It adds the item's unsigned
		// code plus board.totalWidth at that slot's partyLevels entry, and keeps the code alone in
		// randomRange, which is reset to 0 when the slot is empty.
		if (game.equippedIds[3] > -1) {
			int weaponCode = RecordStores.toUnsigned(board.rowData[game.equippedIds[3]]);
			attackSum += weaponCode + board.totalWidth(board.blocked[game.equippedIds[3]], game.equipRefineLevels[3]);
			this.randomRange = weaponCode;
		} else
			this.randomRange = 0;
		// Example: attackSum 80, stats[9] 10, lifetime 6 and rollStat 3 give 80 + 2 + 5 + 3 + 3 = 93.
		stats[4] = attackSum + (attackSum / 40) + (rollStat2 / 2) + (player.lifetime / 2) + rollStat;
	}

	/**
	 * Adds ten times getCharmBonus(6) to both current and maximum health, so the gap between them is
	 * kept.
	 */
	public void boostHealth() {
		if (SplashCanvas.keyTable[0] != TOKEN_PANEL)
			return;
		int rollStat = getCharmBonus(6) * 10;
		player.health += rollStat;
		player.maxHealth += rollStat;
	}

	/**
	 * Adds ten times getCharmBonus(7) to maxEnergy and stats[2] together, so the cap and the current value
	 * rise by the same amount.
	 */
	public void applyItemBonus() {
		if (SplashCanvas.keyTable[7] != TOKEN_STATS)
			return;
		int rollStat = getCharmBonus(7) * 10;
		this.maxEnergy += rollStat;
		stats[2] += rollStat;
	}

	/**
	 * Recomputes the defence stat from the base stats and the equipped items.
	 */
	public void recalcDefense() {
		if (SplashCanvas.keyTable[3] != RESET_SEED)
			return;
		int armorSum = 0;
		int rollStat = getCharmBonus(2) + getEquipBonus(2);
		int bonusDefense;
		// equippedSkills[3] of -1 means no bonus; index n adds (n + 1) * 3, so index 2 adds 9.
		if (equippedSkills[3] > -1)
			bonusDefense = (equippedSkills[3] + 1) * 3;
		else
			bonusDefense = 0;
		// Slots 0, 1 and 4 each add their unsigned code plus board.totalHeight at that slot's
		// level, and only when occupied.
		if (game.equippedIds[0] > -1) {
			armorSum += RecordStores.toUnsigned(board.rowData[game.equippedIds[0]]) + board.totalHeight(board.blocked[game.equippedIds[0]], game.equipRefineLevels[0]);
		}
		if (game.equippedIds[1] > -1) {
			armorSum += RecordStores.toUnsigned(board.rowData[game.equippedIds[1]]) + board.totalHeight(board.blocked[game.equippedIds[1]], game.equipRefineLevels[1]);
		}
		if (game.equippedIds[4] > -1) {
			armorSum += RecordStores.toUnsigned(board.rowData[game.equippedIds[4]]) + board.totalHeight(board.blocked[game.equippedIds[4]], game.equipRefineLevels[4]);
		}
		// Example: no items, equippedSkills[3] 2 and rollStat 4 give 1 + 0 + 9 + 4 = 14.
		stats[5] = 1 + armorSum + bonusDefense + rollStat;
	}

	/**
	 * Restores health to maxHealth and stats[2] to maxEnergy and clears turnCount and stance.
	 */
	private void revivePlayer() {
		if (SplashCanvas.keyTable[5] != TOKEN_MSG)
			return;
		this.player.level = 0;
		this.player.stance = 0;
		this.player.health = this.player.maxHealth;
		stats[2] = maxEnergy;
	}

	/**
	 * Raises the player one level and sets the experience needed for the next one.
	 */
	public void levelUp() {
		if (SplashCanvas.keyTable[7] != TOKEN_STATS)
			return;
		// The level is raised first, so both reward formulas below use the new level.
		this.player.lifetime++;
		int extraHealth = 0;
		int slotBonus = 0;
		int rewardFactor = 2;
		// On first load a level-up only adds a second, larger reward term. It skips health and bar
		// growth, and the event and updateStatusAndHud call further down.
		if (game.firstLoad) {
			rewardTotal += (((70 + (player.lifetime - 1) * (7 + (player.lifetime / 10)) * (1 + (7 + (player.lifetime / 50)))) * rewardFactor) / 3);
		} else {
			// Outside first load maxHealth gains a fixed 9, the slot-3 bonus index plus one when
			// set, a game.randomRange(1, 5) roll and three times stats[11]. maxEnergy gains the same
			// bonus, its own roll and twice stats[12].
			this.player.maxHealth += 5 * 1 + extraHealth;
			this.player.maxHealth += 4;
			if (equippedSkills[3] > -1)
				slotBonus = equippedSkills[3] + 1;
			this.player.maxHealth += slotBonus + game.randomRange(1, 5) + (stats[11] * 3);
			this.maxEnergy += slotBonus + game.randomRange(1, 5) + (stats[12] * 2);
		}
		// Example at new level 2: 70 + 1 * (4 + 0) * (1 + 2 + 0) = 82, doubled to 164 and divided
		// by 3 gives 54.
		rewardTotal += ((70 + (player.lifetime - 1) * (4 + (player.lifetime / 10)) * (1 + (2 + (player.lifetime / 50)))) * rewardFactor) / 3;
		int levelDue = 0;
		// stats[3] is experience. If it already exceeds the old threshold, only the surplus is
		// kept for the new level, and levelDue flags that another level may be due.
		int expLeft = stats[3];
		if (stats[3] - nextLevelExp >= 0) {
			levelDue = 1;
			expLeft = stats[3] - nextLevelExp;
		}
		this.player.health = this.player.maxHealth;
		stats[2] = maxEnergy;
		nextLevelExp += rewardTotal; // experience needed for the next level
		stats[3] = expLeft;
		// The surplus is rechecked against the raised threshold without being added again. If that
		// runs a further level-up, or the level cap is hit, this call stops here, so the event and
		// refresh run only in the innermost call.
		if (levelDue != 0 && addExperience(expLeft, false)) {
			return;
		}
		if (!game.firstLoad) {
			// Event 46 plays at the hero's tile outside first load; refreshStatus runs on every
			// path that reaches the end.
			queueAction(46, this.player.tileColumn, this.player.tileRow, 3, -8, (byte) -1, 0);
			updateStatusAndHud();
		}
		updateStats();
	}

	/**
	 * Adds expGain to experience when add is true and calls levelUp once the total reaches
	 * nextLevelExp, returning true if it did. Above level 999 experience is zeroed and true is
	 * returned with no level-up.
	 */
	public boolean addExperience(int expGain, boolean add) {
		if (SplashCanvas.keyTable[3] != RESET_SEED)
			return false;
		if (this.player.lifetime > 999) {
			stats[3] = 0;
			return true;
		}
		if (add)
			stats[3] += expGain;
		if (stats[3] >= nextLevelExp) {
			levelUp();
			return true;
		}
		return false;
	}

	private void applyDamage(int incoming, boolean skipDefense) {
		if (SplashCanvas.keyTable[6] != LOAD_SEED)
			return;
		// incoming is added to health at the end, so negative values cost health. The zeroing below
		// (flash timer, the stats[8] roll, battleOver) decides whether a loss happens at all.
		int hpChange = incoming;
		// Stance 4 ignores the hit completely, before any roll, aura use or event.
		if (this.player.stance == 4)
			return;
		if (this.flashTimer > -1) {
			hpChange = 0;
		}
		if (game.randomRange(0, 100) < stats[8]) { // dodge rate
			hpChange = 0;
		}
		if (this.battleOver) {
			hpChange = 0;
		}
		// An active aura is spent on this hit through useSkillSlot(4), even if the value was
		// already zeroed.
		if (this.auraActive) {
			useSkillSlot(4);
			this.auraActive = false;
		}
		if (this.buffTimers[4] > 0) {
			hpChange *= 3;
		}
		// When skipDefense is false, defence stats[5] is added and event 45 always plays. With facing <= 0,
		// a 5 percent roll also sets stance 5, clears actionDelay and turnCount, doubles the value
		// and plays event 44.
		if (!skipDefense) {
			hpChange += stats[5];
			if (this.player.facing <= 0 && game.randomRange(0, 100) < 5) {
				this.actionDelay = 0;
				this.player.level = 0;
				this.player.stance = 5;
				hpChange *= 2;
				queueAction(44, this.player.tileColumn, this.player.tileRow, 0, 0, (byte) -1, 0);
			}
			queueAction(45, this.player.tileColumn, this.player.tileRow, 0, 0, (byte) -1, 0);
		}
		// A value still >= 0 is replaced per enemy: an enemy whose power exceeds buffTimers[3]
		// yields a random loss up to its power, others give 0, and only the last enemy's result
		// survives. Powers 6 and 2 with buffTimers[3] at 3 end at 0. With no enemies the value is
		// kept.
		if (hpChange >= 0) {
			if (!this.battleOver) {
				int enemyNo = 0;
				while (enemyNo < this.enemyCount) {
					if (this.buffTimers[3] < this.enemies[enemyNo].lifetime) {
						hpChange = game.randomRange(0, this.enemies[enemyNo].lifetime + 1) * -1;
					} else {
						hpChange = 0;
					}
					enemyNo++;
				}
			} else {
				hpChange = 0;
			}
		} else {
			// A negative value clears stance 3 and actionDelay and loses up to a further
			// game.randomRange(0, 4).
			if (this.player.stance == 3) {
				this.player.stance = 0;
				this.actionDelay = 0;
			}
			hpChange -= game.randomRange(0, 4);
		}
		this.player.health += hpChange;
		// In gameOver mode the magnitude of the change is stored in damageTaken. Otherwise, while
		// eventLocked, isCharging is set and the hero moves on to the next event step.
		if (this.gameOver) {
			this.damageTaken = 0;
			if (hpChange < 0)
				hpChange *= -1;
			this.damageTaken = hpChange;
		} else if (this.eventLocked) {
			this.isCharging = true;
			moveHero(this.casterCol, this.casterRow + 1);
		}
		// The popup gets the negated change, so a loss of 7 shows as 7.
		enqueueSprite(this.player.tileColumn, this.player.tileRow, 1, -1 * hpChange);
		this.player.dead = true;
		// Health is clamped at 0, and the switch to mode 5 happens only while menuState is 1.
		if (this.player.health <= 0) {
			this.player.health = 0;
			if (this.menuState == 1) {
				changeMode((byte) 5);
			}
		}
	}

	public void computePowerScore() {
		if (SplashCanvas.keyTable[7] != TOKEN_STATS)
			return;
		// Starts at 7 times storyStage plus 5 times level. Each occupied slot of five adds 3 times (5
		// minus the thousands digit of the item code's last four digits) plus twice its level.
		// Code 12345 gives digit 2, so it adds 9.
		game.powerScore = (this.storyStage * 7) + (this.player.lifetime * 5);
		for (int equipSlot = 0; equipSlot < 5; equipSlot++)
			if (game.equippedIds[equipSlot] > -1)
				game.powerScore += ((5 - board.codes[game.equippedIds[equipSlot]] % 10000 / 1000) * 3) + (game.equipRefineLevels[equipSlot] * 2);
	}

	/**
	 * Loads the given map and marks which image sets its characters need.
	 */
	public void markUnlocks(int mapCode) {
		if (SplashCanvas.keyTable[2] != ITEM_SEED)
			return;
		int flagIdx = 0;
		// The first free slot is read from board.firstAnimSlot[2] before loadMapActors is called.
		int nextSlot = board.firstAnimSlot[2];
		loadMapActors(mapCode);
		flagIdx = 0;
		// All flags below slotCount are cleared first, so only this map's characters set them.
		while (flagIdx < slotCount) {
			unlocked[flagIdx] = false;
			flagIdx++;
		}
		int npcIdx = 0;
		// Column 9 of each character's characterRecords row selects the unlock group. Types 18 and 25
		// share one group, 13 sets none, and 10 also calls loadImages. bannerImages is cleared on
		// every pass.
		while (npcIdx < board.characterCount) {
			byte unlockGroup = board.characterRecords[npcIdx][9];
			bannerImages = null;
			if (unlockGroup == 10) {
				unlocked[78] = true;
				loadBannerImages();
			} else if (unlockGroup == 11) {
				unlocked[81] = true;
				unlocked[82] = true;
			} else if (unlockGroup == 12) {
				unlocked[79] = true;
				unlocked[80] = true;
			} else if (unlockGroup == 13) {
				// nothing to unlock
			} else if (unlockGroup == 14) {
				unlocked[72] = true;
				unlocked[67] = true;
				unlocked[68] = true;
				unlocked[69] = true;
				unlocked[70] = true;
			} else if (unlockGroup == 15) {
				unlocked[65] = true;
				unlocked[73] = true;
			} else if (unlockGroup == 16) {
				unlocked[74] = true;
				unlocked[114] = true;
				unlocked[115] = true;
				unlocked[116] = true;
				unlocked[117] = true;
			} else if (unlockGroup == 17) {
				unlocked[66] = true;
				unlocked[71] = true;
			} else if (unlockGroup == 18 || unlockGroup == 25) {
				unlocked[53] = true;
				unlocked[54] = true;
				unlocked[55] = true;
				unlocked[56] = true;
				unlocked[57] = true;
			} else if (unlockGroup == 19) {
				unlocked[58] = true;
				unlocked[59] = true;
				unlocked[60] = true;
			} else if (unlockGroup == 20) {
				unlocked[61] = true;
				unlocked[62] = true;
				unlocked[63] = true;
				unlocked[64] = true;
			} else if (unlockGroup == 21) {
				unlocked[76] = true;
				unlocked[77] = true;
			} else if (unlockGroup == 22) {
				unlocked[83] = true;
				unlocked[84] = true;
				unlocked[85] = true;
				unlocked[86] = true;
				unlocked[87] = true;
			} else if (unlockGroup == 23) {
				unlocked[88] = true;
				unlocked[89] = true;
				unlocked[90] = true;
				unlocked[91] = true;
				unlocked[92] = true;
				unlocked[93] = true;
				unlocked[94] = true;
				unlocked[95] = true;
				unlocked[110] = true;
				unlocked[111] = true;
				unlocked[112] = true;
				unlocked[113] = true;
			} else if (unlockGroup == 24) {
				unlocked[96] = true;
				unlocked[97] = true;
				unlocked[98] = true;
				unlocked[99] = true;
				unlocked[100] = true;
				unlocked[101] = true;
				unlocked[102] = true;
				unlocked[103] = true;
			}
			// board.firstAnimSlot[2 + k] records character k's first slot, and nextSlot then advances by the
			// frames loaded, so sets sit back to back. Starting at 10 with sets of 4 and 6 frames
			// gives starts 10 and 14, with 20 as the next free slot.
			board.firstAnimSlot[npcIdx + 2] = (byte) nextSlot;
			nextSlot += loadSpriteSet(board.characterRecords[npcIdx][0], nextSlot);
			npcIdx++;
		}
		int objIdx = 0;
		while (objIdx < board.objectCount) {
			// Object starts follow at firstAnimSlot[2 + characterCount + k]. Object types 40 to 43 in column 4 load
			// fixed sets 60, 70, 90 and 100 instead of the id in column 0.
			board.firstAnimSlot[(objIdx + 2) + board.characterCount] = (byte) nextSlot;
			byte objType = board.objectRecords[objIdx][4];
			if (objType == 40)
				nextSlot += loadSpriteSet(60, nextSlot);
			else if (objType == 41)
				nextSlot += loadSpriteSet(70, nextSlot);
			else if (objType == 42)
				nextSlot += loadSpriteSet(90, nextSlot);
			else if (objType == 43)
				nextSlot += loadSpriteSet(100, nextSlot);
			else
				nextSlot += loadSpriteSet(board.objectRecords[objIdx][0], nextSlot);
			objIdx++;
		}
	}

	/**
	 * Reads the characters and objects of a map from its .tmn file.
	 */
	public void loadMapActors(int wantedMap) {
		if (SplashCanvas.keyTable[1] != TOKEN_ITEM)
			return;
		InputStream stream = null;
		try {
			board.clearNames();
			byte[] bs = new byte[4];
			// Map id 3005 with mapVariant 1 reads /dat/m/m3_1.tmn.
			String path = "/dat/m/m" + (wantedMap / 1000) + "_" + game.currentPage + ".tmn";
			stream = getClass().getResourceAsStream(path);
			// Header: first map id, map count, then one 4-byte offset per map.
			stream.read(bs, 0, 4);
			int firstMap = RecordStores.readInt(bs, 0);
			stream.read(bs, 0, 4);
			int mapCount = RecordStores.readInt(bs, 0);
			byte[] offsets = new byte[mapCount * 4];
			stream.read(offsets, 0, mapCount * 4);
			// The map equal to firstMap needs no skip. Map firstMap + 1 + k skips entry k's byte
			// count from the end of the table, so firstMap 3000 and id 3002 use entry 1.
			int mapIndex = wantedMap - firstMap - 1;
			if (mapIndex > -1) {
				stream.skip(RecordStores.readInt(offsets, mapIndex * 4));
			}
			// Layout from here: character count and 2-byte ids, 3-byte records (type, column,
			// row), object count and ids, then a second list of 3-byte records.
			stream.read(bs, 0, 1);
			board.characterCount = bs[0];
			if (board.characterCount > 0) {
				game.hasNpcs = true;
				byte[] ids = new byte[bs[0] * 2];
				stream.read(ids, 0, bs[0] * 2);
				board.names = new String[bs[0]];
				board.characterRecords = new byte[bs[0]][10];
				board.offsets = new int[bs[0]];
				board.lengths = new int[bs[0]];
				board.stateFlags = new int[bs[0]];
				for (int entryNo = 0; entryNo < bs[0]; entryNo++) {
					game.loadRecord(0, RecordStores.readUnsignedShort(ids, entryNo * 2), entryNo, 0);
				}
			} else {
				game.hasNpcs = false;
			}
			stream.read(bs, 0, 1);
			enemyCount = bs[0];
			if (enemyCount > 0) {
				enemies = new Player[enemyCount];
			}
			for (int entryNo = 0; entryNo < enemyCount; entryNo++) {
				enemies[entryNo] = new Player();
				stream.read(bs, 0, 3);
				// Ids from 300 make initActor treat these records as characters.
				initActor(enemies[entryNo], (short) (entryNo + 300), bs[0], bs[1], bs[2]);
			}
			stream.read(bs, 0, 1);
			board.objectCount = bs[0];
			if (board.objectCount > 0) {
				byte[] ids = new byte[bs[0] * 2];
				stream.read(ids, 0, bs[0] * 2);
				board.objectRecords = new byte[bs[0]][6];
				board.hitPoints = new int[bs[0]];
				board.timings = new int[bs[0]];
				board.widths = new byte[bs[0]];
				board.heights = new byte[bs[0]];
				board.mode = -1;
				board.variant = -1;
				for (int entryNo = 0; entryNo < bs[0]; entryNo++) {
					board.widths[entryNo] = -1;
					board.heights[entryNo] = -1;
					board.timings[entryNo] = RecordStores.readUnsignedShort(ids, entryNo * 2);
					game.loadRecord(1, board.timings[entryNo], entryNo, 0);
				}
			}
			stream.read(bs, 0, 1);
			mapObjectCount = bs[0];
			if (mapObjectCount > 0) {
				mapObjects = new Player[mapObjectCount];
			}
			for (int entryNo = 0; entryNo < mapObjectCount; entryNo++) {
				mapObjects[entryNo] = new Player();
				stream.read(bs, 0, 3);
				// Ids from 330 send these records down initActor's object path.
				initActor(mapObjects[entryNo], (short) (entryNo + 330), bs[0], bs[1], bs[2]);
			}
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Loads the animation set with the given id into the slots starting at firstSlot
	 * and returns the number of frames it holds; id -1 loads one effect frame.
	 */
	public int loadSpriteSet(int setId, int firstSlot) {
		if (SplashCanvas.keyTable[2] != ITEM_SEED)
			return 0;
		int frameCount = 0;
		InputStream stream = null;
		try {
			if (setId == -1) {
				stream = getClass().getResourceAsStream("/dat/c/ef.ada");
			} else {
				stream = getClass().getResourceAsStream("/dat/c/" + setId + ".ada");
			}
			byte[] bs = new byte[4];
			// Header: frame count, then one 4-byte size per frame. Each frame is 3 header bytes
			// followed by size minus 3 data bytes.
			stream.read(bs, 0, 4);
			frameCount = RecordStores.readInt(bs, 0);
			int[] sizes = new int[frameCount];
			for (int frameNo = 0; frameNo < frameCount; frameNo++) {
				stream.read(bs, 0, 4);
				sizes[frameNo] = RecordStores.readInt(bs, 0);
			}
			// For id -1 only frame firstSlot of ef.ada is read, by skipping the sizes of the frames
			// before it, into effect slot firstSlot. Otherwise every frame goes to the animation slots
			// from firstSlot on.
			if (setId == -1) {
				int skip = 0;
				for (int skipNo = 0; skipNo < firstSlot; skipNo++) {
					skip += sizes[skipNo];
				}
				stream.skip(skip);
				mapData[firstSlot] = new byte[3];
				effectBodies[firstSlot] = new byte[sizes[firstSlot] - 3];
				stream.read(mapData[firstSlot], 0, 3);
				stream.read(effectBodies[firstSlot], 0, sizes[firstSlot] - 3);
			} else {
				for (int frameNo = 0; frameNo < frameCount; frameNo++) {
					animFrames[frameNo + firstSlot] = null;
					animData[frameNo + firstSlot] = null;
					animFrames[frameNo + firstSlot] = new byte[3];
					animData[frameNo + firstSlot] = new byte[sizes[frameNo] - 3];
					stream.read(animFrames[frameNo + firstSlot], 0, 3);
					stream.read(animData[frameNo + firstSlot], 0, sizes[frameNo] - 3);
				}
			}
			stream.close();
			stream = null;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (Exception e) {
			}
		}
		System.gc();
		// This is the file's full frame count even for id -1. It is 0 when the guard fails or the
		// header was not read.
		return frameCount;
	}

	/**
	 * Loads a raw data file from /dat/ into animation slot dataSlot (mode -2)
	 * or effect slot dataSlot (mode -1).
	 */
	public void loadDataFile(int fileMode, String dataPath, int dataSlot, int unused) {
		if (SplashCanvas.keyTable[7] != TOKEN_STATS)
			return;
		InputStream stream = null;
		try {
			// Mode -2 fills animation slot dataSlot and mode -1 fills effect slot dataSlot; any other mode
			// opens nothing. The body length is stream.available() minus the 3 header bytes.
			if (fileMode == -2) {
				stream = getClass().getResourceAsStream("/dat/" + dataPath);
				// The old arrays are dropped and gc runs before the new ones are allocated, so the
				// old frame's memory can be reclaimed first.
				animFrames[dataSlot] = null;
				animData[dataSlot] = null;
				System.gc();
				animFrames[dataSlot] = new byte[3];
				animData[dataSlot] = new byte[stream.available() - 3];
				stream.read(animFrames[dataSlot], 0, 3);
				stream.read(animData[dataSlot], 0, stream.available());
				stream.close();
				stream = null;
			} else if (fileMode == -1) {
				stream = getClass().getResourceAsStream("/dat/" + dataPath);
				mapData[dataSlot] = new byte[3];
				effectBodies[dataSlot] = new byte[stream.available() - 3];
				stream.read(mapData[dataSlot], 0, 3);
				stream.read(effectBodies[dataSlot], 0, stream.available());
				stream.close();
				stream = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (Exception e) {
			}
		}
		System.gc();
	}

	/**
	 * Sets up a map character; ids 300..329 are characters, higher ids are objects.
	 */
	public void initActor(Player mapActor, short id, byte typeIndex, byte column, byte row) {
		if (SplashCanvas.keyTable[1] != TOKEN_ITEM)
			return;
		mapActor.layer = typeIndex;
		// The spawn tile is also kept as the origin.
		mapActor.tileColumn = column;
		mapActor.originX = column;
		mapActor.tileRow = row;
		mapActor.originY = row;
		mapActor.kind = id;
		// Ids 300 to 329 read their type row from board.characterRecords; any other id reads
		// board.objectRecords.
		if (id >= 300 && id < 330) {
			mapActor.size = mapActor.limit = mapActor.baseSpeed = board.characterRecords[mapActor.layer][7];
			// Power comes from column 3 and is at least 1. It gains difficultyBonus when
			// difficulty > 0, plus ten times the zoneBonus entry chosen by the game.currentMapId pair.
			mapActor.lifetime = RecordStores.toUnsigned(board.characterRecords[mapActor.layer][3]);
			if (mapActor.lifetime <= 0) {
				mapActor.lifetime = 1;
			}
			if (game.difficulty > 0) {
				mapActor.lifetime += game.difficultyBonus;
			}
			if (game.currentMapId == 98 || game.currentMapId == 77) {
				mapActor.lifetime += game.dungeonRunCounts[0] * 10;
			} else if (game.currentMapId == 97 || game.currentMapId == 76) {
				mapActor.lifetime += game.dungeonRunCounts[1] * 10;
			} else if (game.currentMapId == 100 || game.currentMapId == 79) {
				mapActor.lifetime += game.dungeonRunCounts[2] * 10;
			} else if (game.currentMapId == 95 || game.currentMapId == 80) {
				mapActor.lifetime += game.dungeonRunCounts[3] * 10;
			}
			byte charType = board.characterRecords[mapActor.layer][9];
			// Column-9 types 10 to 49 get maxHealth 3 * (5 + 25p), so power 2 gives 165, and are
			// never dormant. chaseRange is one shared field, so the last character set up decides
			// it.
			if (charType >= 10 && charType < 50) {
				mapActor.maxHealth = 3 * (5 + mapActor.lifetime * 25);
				mapActor.priority = 5 + mapActor.lifetime * 5 + game.randomRange(0, (5 + mapActor.lifetime * 2) / 10);
				chaseRange = 14;
				mapActor.dormant = false;
				if (mapHeaderBytes[0] == 1) {
					updateActorState(charType, true);
				}
			} else {
				// Power 2 gives 80 health. Column 5 equal to 1 trades a quarter of the health for
				// a third more attack, type 1 adds 1.5 times the health (80 becomes 200), type 2
				// trades health for attack, and type 4 sets hasAbility.
				mapActor.maxHealth = 20 + mapActor.lifetime * 30;
				mapActor.priority = 5 + mapActor.lifetime * 3 + game.randomRange(0, 5 + mapActor.lifetime * 2);
				if (board.characterRecords[mapActor.layer][5] == 1) {
					mapActor.maxHealth = mapActor.maxHealth * 3 / 4;
					mapActor.priority = mapActor.priority * 4 / 3 + game.randomRange(0, 5 + mapActor.lifetime * 2);
				}
				if (charType == 1) {
					mapActor.maxHealth += mapActor.maxHealth * 3 / 2;
				} else if (charType == 2) {
					mapActor.maxHealth = mapActor.maxHealth * 9 / 10;
					mapActor.priority = mapActor.priority * 3 / 2 + game.randomRange(0, 5 + mapActor.lifetime * 2);
				} else if (charType == 4) {
					mapActor.moving = true;
				}
				chaseRange = 8;
			}
			if (mapActor.maxHealth <= 0) {
				mapActor.maxHealth = 1;
			}
			// mapHeaderBytes[2] of 1 leaves the character inactive and unspawned. Otherwise a dormant
			// character records slot id minus 300 and stays inactive, and the rest are spawned.
			if (mapHeaderBytes[2] == 1) {
				mapActor.active = false;
				mapActor.dormant = false;
			} else {
				int spawnNow = 1;
				if (mapActor.dormant) {
					mapActor.slotIndex = id - 300;
					mapActor.active = false;
					spawnNow = 0;
				}
				if (spawnNow != 0) {
					stepOnTile(mapActor);
				}
			}
		} else {
			byte objFlag = board.objectRecords[mapActor.layer][3];
			byte objKind = board.objectRecords[mapActor.layer][0];
			// Object types 50 to 53 move at half speed.
			if (objKind >= 50 && objKind <= 53) {
				mapActor.size /= 2;
				mapActor.baseSpeed /= 2;
			}
			// Type-9 objects spawn only once mapHeaderBytes[2] reaches 3.
			if (objFlag == 9 && mapHeaderBytes[2] < 3) {
				mapActor.active = false;
				mapActor.dormant = false;
			} else {
				stepOnTile(mapActor);
			}
		}
		// Every actor that passes the guard ends in state 2, spawned or not.
		mapActor.mode = 2;
	}

    /*
     * Holds the player's state on the current map and implements Screen for it: the cell grid, the
     * ground layer drawn from tile sheets, the scroll position, two off-screen buffers, and key
     * handling chosen by `mode`. centerOn and updateScrollBounds turn a focus tile into a pixel scroll
     * and a visible tile range. drawScrollStrip shifts one buffer into the other by a tile, and
     * drawTiles paints the strip that was exposed. placePlayer and moveActorTile keep the `tiles` grid
     * in step with actors by saving and restoring the code under each actor. Most methods first
     * compare one public static token with a fixed slot of SplashCanvas.keyTable and return at once,
     * with no effect, when they differ.
     */


    /**
     * Many fields are shared with GameCanvas (`gc`) and read or written both here and through it, so
     * their values persist across screens.
     */
    int idleSpeed = 45;
    int reticleIndex = 0;
    /**
     * Index into the debug map list used in mode 12; it wraps within 0..149.
     */
    int mapCursor = 0;
    boolean isAnimating = false;
    int viewX;
    int viewY;
    /**
     * Static, so the last key accepted in mode 1 is shared by every instance; it is stored after
     * any reversal remapping.
     */
    /**
     * Selects the key handling branch; keyPressed reacts to 0, 1, 2, 3, 4, 5, 12 and 13.
     */
    Image[] spriteImages;
    Image[] tileSheets;
    Image[] overlaySheets;
    Image[] groundTiles;
    Image[] voidTiles;
    boolean flashing;
    int flashCounter;
    /**
     * Map width in tiles; every cell index in this class is row * wmap + col.
     */
    /**
     * One byte per cell; a negative value means no ground tile, so a fallback image is drawn
     * instead.
     */
    /**
     * One code per cell: placePlayer treats codes up to 250 as free and marks the player with 490,
     * and drawTiles draws codes 370..469 as overlays.
     */
    /**
     * Read as triples per spawn: x, y, and a third value that is passed to changeMap when warping.
     */
    int drawOffsetX;
    int drawOffsetY;
    byte[] tilesetColumns;
    /**
     * Exclusive end tile index of each sheet, in ascending order; a sheet's first tile is the
     * previous sheet's end.
     */
    byte[] tilesetEnds;
    byte[] tilesetRows;
    /**
     * Starts at -1 so the first updateScrollBounds call sets 1; later calls set 2 or 3 for
     * vertical moves and 4 or 5 for horizontal ones.
     */
    /**
     * Index into bufferImages/bufferGraphics; drawTiles always draws into
     * bufferGraphics[activeBuffer].
     */
    int focusTileX;
    int focusTileY;
    /**
     * Reset to 0 whenever a skill is cast from the keypad.
     */
    int stageFlag = 0;
    /**
     * Indexed by skill number for cast skills and by skill number + 16 for aura skills, so the two
     * kinds keep separate timers.
     */
    /**
     * Slot 2 above -1 blocks movement and skill keys, slot 3 above -1 reverses directions; revive
     * zeroes every positive slot in 0..4.
     */
    int[] quickItems;
    int menuCursor;
    int menuScroll;
    byte areaType;
    boolean movementLocked;
    byte scriptState = 0;
    int inputDelay = 0;
    boolean eventActive = false;
    int eventType = 0;
    boolean sceneLocked = false;
    boolean warpPrompt = false;
    /**
     * Set to 10 on revive; -1 is the starting value.
     */
    /**
     * Index into eventParams and eventValues; -1 means none is selected, so dialog type 5 does
     * nothing.
     */
    boolean noticeShown = false;
    boolean movedWithSkill = false;
    boolean inCutscene = false;
    int warpTarget = 0;
    /**
     * Each token is checked against one fixed keyTable slot at the start of a method; a mismatch
     * makes that method do nothing.
     */

    /**
     * Places the player at a spawn point and claims its cell in `tiles`. The first call after
     * spawnInitialized is cleared only sets the flag and keeps the player's current faceX/faceY;
     * later calls use the triple at spawnIndex * 3 when spawnCount is positive. It then clears any
     * action in progress and searches for a free cell.
     */
    public void placePlayer(int spawnIndex) {
        if (TOKEN_PANEL != SplashCanvas.keyTable[0]) {
            return;
        }
        if (game.spawnInitialized) {
            if (exitCount > 0) {
                player.tileColumn = exitPoints[spawnIndex * 3];
                player.tileRow = exitPoints[spawnIndex * 3 + 1];
            }
        } else {
            game.spawnInitialized = true;
        }
        // Facing is synced and skill, frame and action delay are cleared, so the placed player
        // starts idle and keyPressed's input gate is open.
        player.mode = player.mode;
        player.stance = 0;
        player.facing = 0;
        player.level = 0;
        forcedStepTicks = 0;
        player.targetSlot = -1;
        int startX = player.tileColumn;
        int startY = player.tileRow;
        // Search around the spawn point until a free tile is found
        while (true) {
            // Row-major cell index; for example, with wmap 30 the tile (4, 2) is cell 64.
            int cell = player.tileRow * mapWidth + player.tileColumn;
            // Codes up to 250 count as walkable and free. The old code is saved in underTile
            // before 490 is written, so that moveActorTile can restore it when the player leaves
            // the cell.
            if (tileIds[cell] <= 250) {
                player.spriteIndex = tileIds[cell];
                tileIds[cell] = 490;
                alignToTile(player);
                return;
            }
            // A taken cell makes the next try jump to a random offset around the original start,
            // not the last try, and the loop repeats until a free cell turns up.
            player.tileColumn = startX + game.randomRange(1, 6) - 3;
            player.tileRow = startY + game.randomRange(1, 6) - 3;
            // The clamps keep every try one tile inside the border, in the range 1..wmap-2 and
            // 1..mapHeight-2.
            if (player.tileColumn < 1) {
                player.tileColumn = 1;
            } else if (player.tileColumn > mapWidth - 2) {
                player.tileColumn = mapWidth - 2;
            }
            if (player.tileRow < 1) {
                player.tileRow = 1;
                continue;
            }
            if (player.tileRow > mapHeight - 2) {
                player.tileRow = mapHeight - 2;
            }
        }
    }

    /**
     * Converts a tile position to a pixel anchor at the tile's horizontal centre and 4 px below
     * its vertical centre; for example, faceX 3 and faceY 2 give sx 56 and sy 44.
     */
    public void alignToTile(Actor actor) {
        if (TOKEN_STATS != SplashCanvas.keyTable[7]) {
            return;
        }
        actor.posX = actor.tileColumn * 16 + 8;
        actor.posY = actor.tileRow * 16 + 8 + 4;
    }

    /**
     * Scrolls so that the given tile is near the screen centre. For example, with screenWidth 176
     * the screen is 11 tiles wide, half is 5, and tileX 20 gives (20 - 5) * 16 = 240. On a 30-wide
     * map the limit is 480 - 176 = 304, so 240 stands.
     */
    public void centerOn(int tileX, int tileY) {
        if (TOKEN_STATS != SplashCanvas.keyTable[7]) {
            return;
        }
        focusTileX = tileX;
        focusTileY = tileY;
        cameraX = (focusTileX - game.rightEdge / 16 / 2) * 16;
        cameraY = (focusTileY - game.bottomEdge / 16 / 2) * 16;
        // The upper clamps run before the lower ones, so on a map smaller than the screen the
        // negative limit is then raised to 0 and the view stays at the map's top-left.
        if (cameraX > mapWidth * 16 - game.rightEdge) {
            cameraX = mapWidth * 16 - game.rightEdge;
        }
        if (cameraY > mapHeight * 16 - game.bottomEdge) {
            cameraY = mapHeight * 16 - game.bottomEdge;
        }
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
        // The tile window and scroll direction depend on the new totals, so they must be
        // recomputed before any drawing.
        updateScrollBounds();
    }

    /**
     * Moves an actor's marker between cells. The destination's code must be read into underTile
     * before tileCode overwrites it; otherwise the cell's original contents would be lost when the
     * actor leaves.
     */
    public void moveActorTile(Actor actor, int fromCell, int toCell) {
        if (LOAD_SEED != SplashCanvas.keyTable[6]) {
            return;
        }
        tileIds[fromCell] = actor.spriteIndex;
        actor.spriteIndex = tileIds[toCell];
        tileIds[toCell] = actor.kind;
    }

    /**
     * Splits the pixel scroll into a whole-tile start and a sub-tile offset; for example,
     * totalScrollX 250 gives startTileX 15 and scrollOffsetX 10. The end tile adds the screen's
     * width in tiles plus gc.extraTilesX and is clamped to the last map column or row.
     */
    public void updateScrollBounds() {
        if (LOAD_SEED != SplashCanvas.keyTable[6]) {
            return;
        }
        // The previous start tiles are kept so the change in the tile window can be classified
        // below.
        int oldStartX = this.firstVisibleCol;
        int oldStartY = this.firstVisibleRow;
        tileOffsetX = cameraX % 16;
        tileOffsetY = cameraY % 16;
        this.firstVisibleCol = cameraX / 16;
        this.firstVisibleRow = cameraY / 16;
        if (this.firstVisibleCol < 0) {
            this.firstVisibleCol = 0;
        }
        if (this.firstVisibleRow < 0) {
            this.firstVisibleRow = 0;
        }
        lastVisibleCol = this.firstVisibleCol + game.rightEdge / 16 + game.extraTilesX;
        lastVisibleRow = this.firstVisibleRow + game.bottomEdge / 16 + game.extraTilesY;
        byte width = this.mapWidth;
        byte height = this.mapHeight;
        if (lastVisibleCol >= width) {
            lastVisibleCol = width - 1;
        }
        if (lastVisibleRow >= height) {
            lastVisibleRow = height - 1;
        }
        // Record which way the view moved so only the new strip is redrawn
        if (selectedIndex == -1) {
            selectedIndex = 1;
        } else if (oldStartY != this.firstVisibleRow) {
            if (oldStartY < this.firstVisibleRow) {
                selectedIndex = 2;
            } else if (oldStartY == this.firstVisibleRow) {
                selectedIndex = 0;
            } else {
                selectedIndex = 3;
            }
        } else if (oldStartX != this.firstVisibleCol) {
            if (oldStartX < this.firstVisibleCol) {
                selectedIndex = 4;
            } else if (oldStartX == this.firstVisibleCol) {
                selectedIndex = 0;
            } else {
                selectedIndex = 5;
            }
        }
    }

    /**
     * Draws the cells in the inclusive range startCol..endCol by startRow..endRow into the active
     * buffer, 16 px per cell, offset by baseX/baseY plus drawOffsetX/Y. Each cell gets its ground
     * tile (or a fallback image) and then, for overlay codes, a second 16x16 region on top.
     */
    public void drawTiles(int startCol, int startRow, int endCol, int endRow, int baseX, int baseY) {
        if (TOKEN_PANEL != SplashCanvas.keyTable[0]) {
            return;
        }
        int sheetIndex = 0;
        int srcY = 0;
        int srcX = 0;
        for (int row = startRow; row <= endRow; row++) {
            for (int col = startCol; col <= endCol; col++) {
                // The byte is widened to short, so ground values lie in -128..127 and any negative
                // value takes the fallback branch.
                short tile = (short) baseTiles[row * mapWidth + col];
                if (tile > -1) {
                    // Find the tileset holding this tile and its position inside the sheet
                    byte firstTile = 0;
                    for (int set = 0; set < sheetCount; set++) {
                        if (tile < tilesetEnds[set]) {
                            sheetIndex = set;
                            srcX = (tile - firstTile) % tilesetColumns[set] * 16;
                            srcY = (tile - firstTile) / tilesetColumns[set] * 16;
                            break;
                        }
                        firstTile = tilesetEnds[set];
                    }
                    game.drawImageRegionOn(tileSheets[sheetIndex], (col - startCol) * 16 + baseX + this.drawOffsetX,
                            (row - startRow) * 16 + baseY + drawOffsetY, srcX, srcY, 16, 16,
                            itemLayers[currentLayer]);
                } else if (game.currentMapId != 9 && game.currentMapId != 12 && game.currentMapId != 35 && game.currentMapId != 36 && game.currentMapId != 38
                        && game.currentMapId != 39 && game.currentMapId != 42 && game.currentMapId != 43 && game.currentMapId != 44 && game.currentMapId != 55
                        && game.currentMapId != 56 && game.currentMapId != 102 && game.currentMapId != 103 && game.currentMapId != 104 && game.currentMapId != 106
                        && game.currentMapId != 107 && game.currentMapId != 108 && game.currentMapId != 118 && game.currentMapId != 119) {
                    game.drawImageOn(groundTiles[3], (col - startCol) * 16 + baseX + this.drawOffsetX,
                            (row - startRow) * 16 + baseY + drawOffsetY, itemLayers[currentLayer]);
                } else {
                    game.drawImageOn(voidTiles[0], (col - startCol) * 16 + baseX + this.drawOffsetX,
                            (row - startRow) * 16 + baseY + drawOffsetY, itemLayers[currentLayer]);
                }
                short mapCell = tileIds[row * mapWidth + col];
                // Codes 370..469 index the overlaySheetIds, overlayCols and overlayRows tables at mapCell - 370, which give
                // the overlay sheet and the source column and row in 16 px units.
                if (mapCell >= 370 && mapCell < 470) {
                    game.drawImageRegionOn(overlaySheets[overlaySheetIds[mapCell - 370]], (col - startCol) * 16 + baseX + this.drawOffsetX,
                            (row - startRow) * 16 + baseY + drawOffsetY,
                            overlayCols[mapCell - 370] * 16, overlayRows[mapCell - 370] * 16, 16, 16, itemLayers[currentLayer]);
                }
            }
        }
    }

    /**
     * Scrolls the buffered view by one tile. The source buffer is copied into the target offset by
     * 16 px, the target becomes active, and drawTiles fills the single row or column that the
     * shift left empty.
     */
    public void drawScrollStrip(int sourceBuffer, int targetBuffer, int direction) {
        if (TOKEN_PANEL != SplashCanvas.keyTable[0]) {
            return;
        }
        int destX = 0;
        int destY = 0;
        int srcX = 0;
        int srcY = 0;
        int height = 0;
        int width = 0;
        int baseRow = 0;
        int baseCol = 0;
        int toRow = 0;
        int toCol = 0;
        int fromRow = 0;
        int fromCol = 0;
        switch (direction) {
            // Direction 0 copies from y = 16 to y = 0 (content moves up) and draws row endTileY
            // into the bottom buffer row, tilesHigh - 1.
            case 0:
                srcY = 16;
                fromCol = firstVisibleCol;
                toCol = lastVisibleCol;
                fromRow = lastVisibleRow;
                toRow = lastVisibleRow;
                baseCol = 0;
                baseRow = game.screenTileRows - 1;
                width = 16 * game.screenTileCols;
                height = 16 * game.screenTileRows - 16;
                break;
            // Direction 1 copies down to y = 16 and draws row startTileY into buffer row 0.
            case 1:
                fromCol = firstVisibleCol;
                toCol = lastVisibleCol;
                fromRow = firstVisibleRow;
                toRow = firstVisibleRow;
                baseCol = 0;
                baseRow = 0;
                width = 16 * game.screenTileCols;
                height = 16 * game.screenTileRows - 16;
                destY = 16;
                break;
            // Direction 2 copies from x = 16 to x = 0 (content moves left) and draws column
            // endTileX into the rightmost buffer column.
            case 2:
                srcX = 16;
                fromCol = lastVisibleCol;
                toCol = lastVisibleCol;
                fromRow = firstVisibleRow;
                toRow = lastVisibleRow;
                baseCol = game.screenTileCols - 1;
                baseRow = 0;
                width = 16 * game.screenTileCols - 16;
                height = 16 * game.screenTileRows;
                break;
            // Direction 3 copies right to x = 16 and draws column startTileX into buffer column 0.
            case 3:
                fromCol = firstVisibleCol;
                toCol = firstVisibleCol;
                fromRow = firstVisibleRow;
                toRow = lastVisibleRow;
                baseCol = 0;
                baseRow = 0;
                width = 16 * game.screenTileCols - 16;
                height = 16 * game.screenTileRows;
                destX = 16;
                break;
            default:
                break;
        }
        // Shift the old buffer by one tile, then draw the newly exposed strip
        game.drawImageRegionOn(itemImages[sourceBuffer], destX, destY, srcX, srcY, width, height, itemLayers[targetBuffer]);
        // Must be set before drawTiles, which always draws into bufferGraphics[activeBuffer];
        // otherwise the new strip would land in the old buffer.
        currentLayer = (byte) targetBuffer;
        drawTiles(fromCol, fromRow, toCol, toRow, baseCol * 16, baseRow * 16);
    }

    /**
     * Acts on an event only while gc.eventLock is negative. The event type comes from column 3 of
     * gameData.eventTable. Types 0 and 5 run a script at once, type 9 is ignored, and every other
     * type is stored in eventType; types 1, 2, 3, 4 and 10 also set eventActive and switch to mode
     * 13.
     */
    private void handleInteraction(byte eventIndex) {
        if (TOKEN_MSG != SplashCanvas.keyTable[5]) {
            return;
        }
        if (game.loadingStep < 0) {
            byte type = board.objectRecords[eventIndex][3];
            if (type != 0 && type != 5) {
                if (type != 9) {
                    eventType = type;
                    if (type == 1 || type == 2 || type == 10 || type == 3 || type == 4) {
                        eventActive = true;
                        changeMode((byte) 13);
                    } else if (type == 6) {
                        // A transport point asks first; keyPressed warps through the transport
                        // entry on yes (confirmWarp on the one-key answer).
                        warpPrompt = true;
                        warpTarget = game.currentMapId == 92 ? 0 : 1;
                        game.setDialogMessage(64, 2);
                    }
                }
            } else {
                // On map 0 every type 5 event runs the script of event 2 instead of its own.
                if (game.currentMapId == 0 && eventIndex != 2 && type == 5) {
                    eventIndex = 2;
                }
                startScript(board.hitPoints[eventIndex]);
            }
        }
    }

    /**
     * For characterId 0 both maps 115 and 122 count; for any other character only map 115 does. It
     * also returns false when the token check fails.
     */
    public boolean isRestrictedMap() {
        if (RESET_SEED != SplashCanvas.keyTable[3]) {
            return false;
        }
        if (game.currentPage == 0) {
            if (game.currentMapId == 115 || game.currentMapId == 122) {
                return true;
            }
        } else if (game.currentMapId == 115) {
            return true;
        }
        return false;
    }

    /**
     * Routes one key press by `mode`. Digit keys 48..57, star 42 and pound 35 are the MIDP keypad
     * codes; the negative codes act as directions, fire and soft keys, and the reversal table
     * below pairs them with 2, 8, 4 and 6.
     */
    public void keyPressed(int keyCode) {
        if (TOKEN_PANEL != SplashCanvas.keyTable[0]) {
            return;
        }
        if (isAnimating) {
            return;
        }
        // Before the game is running, only the pound key does anything, and only once gc.loadStep
        // has reached 5; it moves to mode 1 and calls gc.showScreen(10).
        if (menuState == 0) {
            if (game.frameIndex < 5) {
                return;
            }
            switch (keyCode) {
                case 35:
                    menuState = 1;
                    game.startLoading(10);
                    break;
                default:
                    break;
            }
            return;
        }
        if (inCutscene && sceneLocked) {
            return;
        }
        if (inputDelay > 0) {
            return;
        }
        if (game.cursorLocked) {
            return;
        }
        // Input is dropped while a skill is running (skillId > 0), an action delay or pending
        // event is active, the player is in state 2, or on flash frames where flashCounter is a
        // multiple of 10.
        if (player.facing <= 0 && (!flashing || flashCounter % 10 != 0) && forcedStepTicks <= 0 && pendingAction <= -1
                && player.stance != 2) {
            // With menuChoice 0 outside mode 2, only the confirm and soft keys act. In order of
            // priority they resolve the warp prompt, the notice, a finished quest stage (advanceScene) or mode 5's exit,
            // and every other key is swallowed.
            if (menuState != 2 && game.dialogChoice == 0) {
                if (keyCode == -5 || keyCode == -6 || keyCode == 53 || keyCode == -7) {
                    game.dialogChoice = -1;
                    if (warpPrompt) {
                        confirmWarp(warpTarget);
                    } else if (noticeShown) {
                        game.clearMessage(0);
                        closeNotice();
                    } else if (stageCleared == 1) {
                        advanceScene();
                    } else if (menuState == 5) {
                        game.overlay.reset();
                        game.changeState(5);
                    }
                }
                return;
            }
            switch (menuState) {
                case 1:
                    if (eventActive) {
                        return;
                    }
                    // While the overlay is shown, only -6 gets through, and that key toggles the
                    // overlay off.
                    if (game.overlay.shown && keyCode != -6) {
                        return;
                    }
                    // A dialog is open. Keys -5, 53 and -7 confirm the current choice, -3/52 and
                    // -4/54 move the selection, and -6 cancels; choice 1 is the affirmative one.
                    if (game.dialogChoice > 0) {
                        if (keyCode != -5 && keyCode != 53 && keyCode != -7) {
                            if (keyCode != -3 && keyCode != 52) {
                                if (keyCode != -4 && keyCode != 54) {
                                    if (keyCode == -6) {
                                        if (game.dialogType == 10) {
                                            changeMode((byte) 2);
                                        }
                                        game.dialogType = 0;
                                        game.dialogChoice = -1;
                                    }
                                } else {
                                    game.swapChoice();
                                }
                            } else {
                                game.swapChoiceAlt();
                            }
                        } else {
                            if (game.dialogChoice == 1) {
                                if (warpPrompt) {
                                    int spawnIndex;
                                    // Map 92 warps with spawn entry 0 and every other map with
                                    // entry 1, taking the target map from spawnMaps and the
                                    // changeMap argument from the third byte of the spawn triple.
                                    if (game.currentMapId == 92) {
                                        spawnIndex = 0;
                                    } else {
                                        spawnIndex = 1;
                                    }
                                    changeMap(exitMaps[spawnIndex], exitPoints[spawnIndex * 3 + 2]);
                                    warpPrompt = false;
                                } else {
                                    switch (game.dialogType) {
                                        // Dialog type 1 resets the stage with fade 0, type 5
                                        // starts the selected event, and type 20 opens dialog 49.
                                        case 1:
                                            game.resetDialog();
                                            reset();
                                            game.setFade(0);
                                            break;
                                        case 5:
                                            if (pendingSideQuest > -1) {
                                                acceptSideQuest((byte) 1, pendingSideQuest, sideQuestInts[pendingSideQuest],
                                                        sideQuestBytes[pendingSideQuest]);
                                            }
                                            break;
                                        case 20:
                                            game.setDialogMessage(49, 0);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            } else {
                                warpPrompt = false;
                                if (game.dialogType == 10) {
                                    changeMode((byte) 2);
                                }
                            }
                            // menuChoice stays as it is for dialog type 5 and is cleared for the
                            // others, while dialogType is always reset.
                            if (game.dialogType != 5) {
                                game.dialogChoice = -1;
                            }
                            game.dialogType = 0;
                        }
                        // Every key handled while a dialog is open clears warpPrompt before
                        // returning, including the selection keys.
                        if (warpPrompt) {
                            warpPrompt = false;
                        }
                        return;
                    }
                    // While the aura is active, directions, fire, keys 2, 4, 5, 6, 8, 9 and pound
                    // are ignored; soft keys and 1, 3, 7 and star still work.
                    if (auraActive && (keyCode == -1 || keyCode == -4 || keyCode == -2 || keyCode == -3
                            || keyCode == -5 || keyCode == 54 || keyCode == 50 || keyCode == 56 || keyCode == 52
                            || keyCode == 53 || keyCode == 57 || keyCode == 35)) {
                        return;
                    }
                    // Status slot 2 blocks directions, fire, 2, 4, 5, 6, 8 and the skill keys 1, 7
                    // and star.
                    if (buffTimers[2] > -1 && (keyCode == -1 || keyCode == -4 || keyCode == -2 || keyCode == -3
                            || keyCode == -5 || keyCode == 54 || keyCode == 50 || keyCode == 56 || keyCode == 52
                            || keyCode == 53 || keyCode == 55 || keyCode == 49 || keyCode == 42)) {
                        return;
                    }
                    // Reversed controls: swap opposite directions
                    if (buffTimers[3] > -1) {
                        if (keyCode == -1) {
                            keyCode = -2;
                        } else if (keyCode == -2) {
                            keyCode = -1;
                        } else if (keyCode == -3) {
                            keyCode = -4;
                        } else if (keyCode == -4) {
                            keyCode = -3;
                        } else if (keyCode == 49) {
                            keyCode = 55;
                        } else if (keyCode == 50) {
                            keyCode = 56;
                        } else if (keyCode == 51) {
                            keyCode = 57;
                        } else if (keyCode == 52) {
                            keyCode = 54;
                        } else if (keyCode == 54) {
                            keyCode = 52;
                        } else if (keyCode == 55) {
                            keyCode = 49;
                        } else if (keyCode == 56) {
                            keyCode = 50;
                        } else if (keyCode == 57) {
                            keyCode = 51;
                        }
                    }
                    // Uses the already remapped key, so a reversed direction still sets the flag.
                    if (equippedSkills[4] > -1 && (keyCode == -1 || keyCode == -4 || keyCode == -2 || keyCode == -3
                            || keyCode == 54 || keyCode == 50 || keyCode == 56 || keyCode == 52)) {
                        movedWithSkill = true;
                    }
                    if (movementLocked && (keyCode == -1 || keyCode == -4 || keyCode == -2 || keyCode == -3
                            || keyCode == 50 || keyCode == 56 || keyCode == 52 || keyCode == 54)) {
                        return;
                    }
                    // In state 5, keys 5 and -5 are ignored.
                    if (player.stance == 5 && (keyCode == 53 || keyCode == -5)) {
                        return;
                    }
                    heldKey = keyCode;
                    switch (keyCode) {
                        // Only reachable when gc.debugMode is on; it opens the debug map list in
                        // mode 12.
                        case -23:
                            if (game.debugMode) {
                                changeMode((byte) 12);
                            }
                            break;
                        case -7:
                            // The menu opens only when the player is not casting, is not mid-turn
                            // (animDir equals direction) and has no aura active.
                            if (player.stance != 2 && player.mode == player.mode && !auraActive) {
                                changeMode((byte) 2);
                                game.overlay.requested = true;
                            }
                            break;
                        case -6:
                            if (!game.overlay.shown) {
                                buildMapImage();
                                game.overlay.shown = true;
                                game.overlay.reset();
                                break;
                            }
                            game.overlay.shown = false;
                            break;
                        case 35:
                            if (quickItemIds[1] > -1) {
                                useItem(1, true);
                            }
                            break;
                        case 42:
                            // Star casts skill slot 2. The cost from skillCost is halved with
                            // integer division when gc.equipment[2] is 185, for example 15 becomes
                            // 7, and it must be covered by playerStats[2]. skillId is set to the
                            // skill number + 1, so 0 still means no skill, and state 2 then blocks
                            // further input at the gate above.
                            if (player.stance != 2 && player.mode == player.mode && equippedSkills[2] > -1
                                    && cooldowns[equippedSkills[2]] <= 0) {
                                int cost = skillCost(equippedSkills[2]);
                                if (game.equippedIds[2] > -1 && game.equippedIds[2] == 185) {
                                    cost /= 2;
                                }
                                if (stats[2] >= cost) {
                                    game.overlay.reset();
                                    stats[2] -= cost;
                                    player.level = 0;
                                    player.facing = (byte) (equippedSkills[2] + 1);
                                    updateSkillTimer(2);
                                    actionDelay = 0;
                                    player.stance = 2;
                                    advanceCounter(equippedSkills[2]);
                                }
                            }
                            break;
                        case 48:
                            // The portrait path is built from characterId, for example
                            // "/img/u/m2.png". A load failure is swallowed, which leaves
                            // portraits[0] null while mode 4 still opens.
                            if (player.stance != 2 && player.mode == player.mode) {
                                playMenu.portraits = new Image[1];
                                try {
                                    playMenu.portraits[0] = Image.createImage(new StringBuffer().append("/img/u/m")
                                            .append(game.currentPage).append(".png").toString());
                                } catch (Exception e1) {}
                                changeMode((byte) 4);
                            }
                            break;
                        case 49:
                            // Key 1 casts slot 0 with the same cost, halving and state rules as
                            // the star key.
                            if (player.stance != 2 && player.mode == player.mode && equippedSkills[0] > -1
                                    && cooldowns[equippedSkills[0]] <= 0) {
                                int cost = skillCost(equippedSkills[0]);
                                if (game.equippedIds[2] > -1 && game.equippedIds[2] == 185) {
                                    cost /= 2;
                                }
                                if (stats[2] >= cost) {
                                    game.overlay.reset();
                                    stats[2] -= cost;
                                    player.level = 0;
                                    player.facing = (byte) (equippedSkills[0] + 1);
                                    updateSkillTimer(0);
                                    actionDelay = 0;
                                    player.stance = 2;
                                    advanceCounter(equippedSkills[0]);
                                }
                            }
                            break;
                        case 51:
                            // Key 3 toggles the aura. Turning it on needs the timer at skill + 16
                            // to be expired, counts a use and restarts that timer from
                            // auraCooldownLength; turning it off leaves the timer running.
                            if (player.stance != 2 && player.mode == player.mode && equippedSkills[3] > -1) {
                                if (!auraActive) {
                                    if (cooldowns[equippedSkills[3] + 16] <= 0) {
                                        player.stance = 2;
                                        player.level = 0;
                                        player.stance = 6;
                                        skillProgress[equippedSkills[3] + 16]++;
                                        advanceSlotCounter(equippedSkills[3]);
                                        auraActive = true;
                                        cooldowns[equippedSkills[3] + 16] = auraCooldownLength();
                                    }
                                } else {
                                    auraActive = false;
                                }
                            }
                            break;
                        case 55:
                            // Key 7 casts slot 1 with the same rules as keys 1 and star.
                            if (player.stance != 2 && player.mode == player.mode && equippedSkills[1] > -1
                                    && cooldowns[equippedSkills[1]] <= 0) {
                                int cost = skillCost(equippedSkills[1]);
                                if (game.equippedIds[2] > -1 && game.equippedIds[2] == 185) {
                                    cost /= 2;
                                }
                                if (stats[2] >= cost) {
                                    game.overlay.reset();
                                    stats[2] -= cost;
                                    player.level = 0;
                                    player.facing = (byte) (equippedSkills[1] + 1);
                                    updateSkillTimer(1);
                                    actionDelay = 0;
                                    player.stance = 2;
                                    advanceCounter(equippedSkills[1]);
                                }
                            }
                            break;
                        case 57:
                            // Key 9 uses quick item 0, and pound uses quick item 1.
                            if (quickItemIds[0] > -1) {
                                useItem(0, true);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                // Modes 2 and 13 share gameMenu's key handling.
                case 13:
                    playMenu.keyPressed(keyCode);
                    break;
                case 3:
                    sceneRunner.handleEvent(keyCode);
                    break;
                case 4:
                    // The portrait view closes only after loading passes step 4, and releases the
                    // portrait image on close.
                    if (game.frameIndex > 4 && (keyCode == 48 || keyCode == -6)) {
                        playMenu.portraits = null;
                        changeMode((byte) 1);
                    }
                    break;
                case 5:
                    // The choice can be moved only while gc.equipment[2] is 183; otherwise only
                    // confirm keys act, keeping the default choice.
                    if (game.dialogChoice > -1) {
                        if (keyCode != -5 && keyCode != 53 && keyCode != -7) {
                            if (keyCode != -3 && keyCode != 52) {
                                if (keyCode != -4 && keyCode != 54 || game.equippedIds[2] <= -1
                                        || game.equippedIds[2] != 183) {
                                    break;
                                }
                                game.swapChoice();
                                break;
                            }
                            if (game.equippedIds[2] > -1 && game.equippedIds[2] == 183) {
                                game.swapChoiceAlt();
                            }
                            break;
                        }
                        game.overlay.reset();
                        if (game.dialogChoice == 1) {
                            // Choice 1 revives the player, consumes equipment slot 2, clears
                            // positive status slots while leaving -1 slots alone, and grants 10
                            // ticks of invincibility.
                            revivePlayer();
                            game.equippedIds[2] = -1;
                            for (int slot = 0; slot < 5; slot++) {
                                if (buffTimers[slot] > 0) {
                                    buffTimers[slot] = 0;
                                }
                            }
                            flashTimer = 10;
                            changeMode((byte) 1);
                        } else {
                            game.overlay.reset();
                            game.changeState(5);
                        }
                        game.dialogChoice = -1;
                    }
                    break;
                case 12:
                    // Debug map selector over 150 entries
                    if (game.debugMode) {
                        // scrollMapList sees the key before the cursor moves below.
                        scrollMapList(keyCode);
                        switch (keyCode) {
                            case -23:
                            case -6:
                                changeMode((byte) 1);
                                break;
                            case -7:
                            case -5:
                                if (mapIdAt(this.mapCursor) > -1) {
                                    // mode is set directly, not through setMode, before changeMap,
                                    // and an entry whose mapIdAt is -1 cannot be chosen.
                                    menuState = 1;
                                    changeMap(mapIdAt(this.mapCursor), 0);
                                }
                                break;
                            case -4:
                                // Steps of 5 wrap to the far end, not by remainder; for example,
                                // 147 + 5 = 152 becomes 0 rather than 2.
                                this.mapCursor += 5;
                                if (this.mapCursor > 149) {
                                    this.mapCursor = 0;
                                }
                                break;
                            case -3:
                                this.mapCursor -= 5;
                                if (this.mapCursor < 0) {
                                    this.mapCursor = 149;
                                }
                                break;
                            case -2:
                                this.mapCursor++;
                                if (this.mapCursor > 149) {
                                    this.mapCursor = 0;
                                }
                                break;
                            case -1:
                                this.mapCursor--;
                                if (this.mapCursor < 0) {
                                    this.mapCursor = 149;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                default:
                    break;
            }
            return;
        }
    }

    /**
     * Performs the warp chosen at the warp prompt: entry i of the portal tables gives the target
     * map and the changeMap argument, the same pair the dialog branch of keyPressed uses.
     */
    private void confirmWarp(int entry) {
        if (TOKEN_PANEL != SplashCanvas.keyTable[0]) {
            return;
        }
        if (entry > -1 && entry < exitCount) {
            changeMap(exitMaps[entry], exitPoints[entry * 3 + 2]);
        }
        warpPrompt = false;
    }

    /**
     * Closes the one-button notice that keyPressed dismisses.
     */
    private void closeNotice() {
        noticeShown = false;
    }

    /**
     * Keeps the debug map list (mode 12) paged by 5 entries around mapCursor.
     */
    private void scrollMapList(int keyCode) {
        menuCursor = this.mapCursor;
        menuScroll = this.mapCursor - this.mapCursor % 5;
    }

    /**
     * Map index of debug list entry i: the entry itself when mapNames has a name for it (map i
     * is named mapNames[i / 8][i % 8]), otherwise -1.
     */
    private int mapIdAt(int i) {
        if (i < 0 || i / 8 >= mapNames.length || i % 8 >= mapNames[i / 8].length || mapNames[i / 8][i % 8] == null) {
            return -1;
        }
        return i;
    }

    /**
     * Gives 0 for slots 0..2 and whenever game.weaponSchool is not positive. Otherwise the result is 1 plus
     * half of skillRanks[3 + slot + weaponSchool * 2]; for example, slot 4 with weaponSchool 1 reads skillRanks[9], and a
     * value of 10 there gives 6.
     */
    public int comboCost(int slot) {
        if (TOKEN_PANEL != SplashCanvas.keyTable[0]) {
            return 0;
        }
        int hpCost = 0;
        if (slot <= 2) {
            hpCost = 0;
        } else if (game.weaponSchool > 0) {
            hpCost = 1 + skillRanks[5 + slot - 2 + game.weaponSchool * 2] / 2;
        }
        return hpCost;
    }

    /*
     * Holds the state of one game screen: a player Actor on a grid of tile ids, camera and shake
     * offsets, skill cooldowns, stats, combo counters and a menuState byte. onStart runs once per tick
     * and dispatches on menuState; in state 1 it calls updateAnimation, which applies screen shake,
     * counts down cooldowns and then calls updateGame to advance walking, key handling, combo costs
     * and regeneration. changeMode is the only place menuState changes: it frees the old state's
     * resources and sets up the new one. The moveUnit methods move an actor by whole tiles through
     * swapTiles, while the scroll methods move the player by gridSize pixels and let the camera
     * follow. Each method first compares one public static constant with an entry of
     * SplashCanvas.keyTable and does nothing, or returns 0, when they differ.
     */
	    
	    int animStep=0;
//抖动已进行的步数
//抖动总步数
//抖动方向，-1为不抖动
//摄像机横向抖动偏移
//摄像机纵向抖动偏移
     /**
	     * Static, so every instance shares it. updateGame reads it as the pending key code
	     * (50/52/54/56/53 or -1 to -5); only the -5/53 case sets it back to 0 after handling, and
	     * changeMode and onSelect state 1 clear it as well.
	     */
//当前页面索引
	    boolean finished;
     /**
	     * Pixels moved per scroll call and per camera step; the camera limits count each tile as
	     * 16 pixels, so the default of 8 is half a tile.
	     */
//摄像机横向偏移
//摄像机纵向偏移
	    int aimedRow;
	    int hudY;
	    int animTicks;
 //人物
//当前连击数
	    int idleCount = 0;
	    int framesSinceAttack = 0;
//stats[2]的上限
//技能冷却
//buff编号
		int[] quickItemCounts;
	    int chatCount = 0;
	    int chatIndex;
	    int chatLines = 2;
	    int lastMenuIndex = 0;
	    int leftMenuIndex;
     //校验值，各方法开头与SplashCanvas.keyTable比对，不符则不执行
	/**
	 * Returns a base value plus a per-level amount for enemyIndex 0 to 5, reading the level from
	 * skillRanks; game.currentPage picks which table applies. Example: index 1 with skillRanks[1]=3 gives
	 * 40+60=100 when currentPage is 0 and 43+60=103 otherwise; any other index gives 0.
	 */
	public int skillCost(int enemyIndex) {
	   if(ITEM_SEED != SplashCanvas.keyTable[2]) return 0;
	    int result = 0;
	    if(game.currentPage == 0) {
	        switch(enemyIndex) {
	            case 0: result = 10 + skillRanks[0]* 10; break;
	            case 1: result = 40 + skillRanks[1]* 20; break;
	            case 2: result = 30 + skillRanks[2]* 20; break;
	            case 3: result = 30 + skillRanks[3]* 20; break;
	            case 4: result = 40 + skillRanks[4]* 15; break;
	            case 5: result = 45 + skillRanks[5]* 20; break;
	        }
	    } else {
	        switch(enemyIndex) {
	            case 0: result = 8 + skillRanks[0]* 10; break;
	            case 1: result = 43 + skillRanks[1]* 20; break;
	            case 2: result = 32 + skillRanks[2]* 20; break;
	            case 3: result = 25 + skillRanks[3]* 20; break;
	            case 4: result = 45 + skillRanks[4]* 15; break;
	            case 5: result = 30 + skillRanks[5]* 20; break;
	        }
	    }return result;}



	/**
	 * Damage comes from game.computeSkillDamage, which is given currentPage, player.facing minus one, stats
	 * entries 4, 9, 10 and 12 and the whole skillRanks array, and is then doubled on a random roll.
	 */
	private int computeDamage() {
		   if(TOKEN_MSG != SplashCanvas.keyTable[5]) return 0;
		    int squadSize = player.facing - 1;
		    int damage = game.computeSkillDamage(game.currentPage, squadSize, stats[4], skillRanks, stats[9], stats[10], stats[12]);
		    if(game.randomRange(0, 100) < 10) {//10%几率伤害翻倍
		        damage *= 2;
		    }

		    return damage;
		}

	/**
	 * For a positive level the value is level*10 + 500 - stats[12]*10. Example: skillRanks[2]=3 and
	 * stats[12]=5 give 30+450=480; a level of 0 or less gives 0. updateSkillTimer uses this as a
	 * cooldown length, so a higher level lengthens it and a higher stats[12] shortens it.
	 */
	private int skillCooldownLength(int enemyIndex) {
	   if(ITEM_SEED != SplashCanvas.keyTable[2]) return 0;
	    int cooldownTicks = 0;
	    if(skillRanks[enemyIndex] > 0) {
	        cooldownTicks = skillRanks[enemyIndex] * 10 + (500 - stats[12]* 10);
	    }return cooldownTicks;

	}

	/**
	 * When the guard passes it always returns the constant 50.
	 */
	private int auraCooldownLength() {
	if(TOKEN_PANEL != SplashCanvas.keyTable[0]) return 0;
		return 50;
	}
/**
	 * 重置技能冷却
	 */

	private void updateSkillTimer(int skillSlot) {
		if(TOKEN_MSG != SplashCanvas.keyTable[5]) return;
		// A negative entry in equippedSkills means the slot is empty, and nothing is changed.
		int skill = equippedSkills[skillSlot];
	if(skill<0) return ;
	// The skill id, not the slot, indexes both cooldowns and skillRanks here.
	cooldowns[skill]= skillCooldownLength(skill);	
	for(int i=0;i<24;i++){
	if(cooldowns[i]>0){}}
	// skillCooldownLength can come out negative when stats[12] is large, e.g. level 1 and
	// stats[12]=60 give 10+500-600=-90, which this clamps to 0.
	if(cooldowns[skill]<0) cooldowns[skill] = 0;
	}

	/**
	 * Resets per-state flags for the current menuState; in every case it also clears eventActive.
	 */
	public void onSelect(int state) {
	if(TOKEN_MSG != SplashCanvas.keyTable[5]) return ;
		switch(menuState) {
			case 0:{
				if(game.helpShown) {
					game.helpShown=false;
				}
				break;
				}
			case 1:
				heldKey=0;
				game.lastMenuItem=0;
				break;
			default: break;
		}
		this.eventActive = false;
	}
	/**
	 * Does nothing beyond the guard check.
	 */
	public void onCancel(int state) {
		if(ITEM_SEED != SplashCanvas.keyTable[2]) return;
	}
	/**
	 * Screen key press: routed to keyPressed, which stores the accepted key in heldKey.
	 */
	public void onInput(int key) {
		keyPressed(key);
	}
	/**
	 * Screen paint: draws the play screen.
	 */
	public void onEnd() {
		switch (menuState) {
			case 0:
				// before play: the story crawl; it ends by loading the start map
				game.drawScrollingText(88);
				break;
			case 2:
			case 13:
				playMenu.paint();
				break;
			case 4:
				playMenu.paintPortrait(true);
				break;
			default:
				renderFrame();
				break;
		}
	}
public void stepPlayerUp() {
		if(TOKEN_MSG != SplashCanvas.keyTable[5]) return ;
    // Lowers player.posY by one grid step; scrollCameraUp then decides whether the vertical
    // camera follows. stepPlayerDown is the opposite move.
    player.posY -= gridSize;
    scrollCameraUp(player.tileRow);
	}
	 public void scrollCameraUp(int row) {
		 if(ITEM_SEED != SplashCanvas.keyTable[2]) return;
	    // While offsetY is positive the camera stays where it is and only the player moves.
	    if(offsetY > 0) return;
	    // The camera scrolls up only while the player's tile row is less than mapHeight minus
	    // game.scrollUpMargin.
	    if(row < (mapHeight -this.game.scrollUpMargin)) {
	        if(chatOpen) {
	            // spotlightOffsetY is moved by the same amount as the camera, so whatever is positioned
	            // with it stays in the same place on screen while chatOpen is set.
	            this.spotlightOffsetY -= gridSize;
	        }

	        this.cameraY -= gridSize;
	        if(cameraY < 0) cameraY = 0;
	        this.updateScrollBounds();
	    }
	 }
public void stepPlayerDown() {
		if(TOKEN_ITEM != SplashCanvas.keyTable[1]) return;
	    player.posY += gridSize;
	    this.scrollCameraDown(player.tileRow);
	 }
	 public void scrollCameraDown(int row) {
		 if(TOKEN_STATS != SplashCanvas.keyTable[7]) return;
	    if(this.offsetY > 0) return;
	    // The camera scrolls down only once the player's row passes game.scrollDownRow.
	    if(row > this.game.scrollDownRow) {
	        if(this.chatOpen) {
	            this.spotlightOffsetY += gridSize;
	        }
	        this.cameraY += gridSize;
	        // The lowest camera position is the map height in pixels minus the visible height,
	        // which is game.bottomEdge less hudRows*16. Example: mapHeight 20 gives 320;
	        // bottomEdge 208 with 2 HUD rows leaves 176 visible, so cameraY stops at 144.
	        if(cameraY > (mapHeight * 16)- (game.bottomEdge - (game.hudRows* 16))) cameraY = (mapHeight * 16)- (game.bottomEdge - (game.hudRows* 16));
	        this.updateScrollBounds();
	    }
	 }
	 public void stepPlayerLeft() {
		 if(RESET_SEED != SplashCanvas.keyTable[3]) return;
	    // Lowers player.posX by one grid step; it is the horizontal pair of stepPlayerRight.
	    player.posX -= gridSize;
	    scrollCameraLeft(player.tileColumn);
		 }
    public void scrollCameraLeft(int column) {
    	if(MUSIC_SEED != SplashCanvas.keyTable[4]) return;
        if(offsetX > 0) {
            return;
        }else {
        // Horizontal scrolling toward 0 only happens while the column is below mapWidth minus
        // game.scrollLeftMargin.
        if(column < (mapWidth - game.scrollLeftMargin)) {
            if(chatOpen) {
                // spotlightOffsetX follows the horizontal camera the same way spotlightOffsetY follows the
                // vertical one.
                spotlightOffsetX -= gridSize;
            }
            cameraX -= gridSize;
            if(cameraX < 0) cameraX = 0;
            updateScrollBounds();
        }
    	}
	    }
    public void stepPlayerRight() {
    	if(ITEM_SEED != SplashCanvas.keyTable[2]) return;
        player.posX += gridSize;
        scrollCameraRight(player.tileColumn);
    	}
    public void scrollCameraRight(int column) {
    	if(ITEM_SEED != SplashCanvas.keyTable[2]) return;
        if(offsetX > 0) {
            return;
        }else {
        if(column > game.scrollRightColumn) {
            if(chatOpen) {
                this.spotlightOffsetX += gridSize;
            }
            cameraX += gridSize;
            // The farthest right the camera goes is the map width in pixels minus game.rightEdge;
            // e.g. mapWidth 30 and width 176 give 480-176=304.
            if(cameraX > (mapWidth * 16)- game.rightEdge ) cameraX = (mapWidth * 16)- game.rightEdge ;
            updateScrollBounds();
        }
    }
    }
	 
	 public void moveUnitUp(Actor actor) {
		 if(RESET_SEED != SplashCanvas.keyTable[3]) return;
        // Row 0 is the top edge, so the move is refused there and nothing changes.
        if(actor.tileRow <= 0) return;//上边界
        actor.tileRow--;//在目标行列内向上移动

        // Cell indexes are row*mapWidth+column; with mapWidth 10, moving up from row 3 column 4
        // hands cell 44 over to cell 34.
        moveActorTile(
                actor,
                ((actor.tileRow + 1) * mapWidth) + actor.tileColumn,
                (actor.tileRow * mapWidth) + actor.tileColumn);
        // Setting stepIndex back to 0 starts a new walk, which updateGame advances one scroll call
        // per tick until stepIndex reaches stepTotal.
        actor.stance = 1;actor.limit = 0; actor.mode = 0; //方向：0上 1右 2下 3左
    	 }
	    /**
	     * Tries the farthest target first, counting step down from steps to 1, and accepts the
	     * first cell whose tile id is at most 250. Example: row 5 with steps 3 tests rows 2, 3 and
	     * 4 in that order. If no cell qualifies the actor does not move. Unlike moveUnitUp, it
	     * leaves stance and stepIndex unchanged.
	     */
	    public void moveUnitUpSteps(Actor actor, int steps) {
	    	 if(TOKEN_MSG != SplashCanvas.keyTable[5]) return;
	        int tileIndex = (actor.tileRow * mapWidth) + actor.tileColumn;

	        for(int step = steps; step > 0; --step) {
	            // Near the top the target is clamped to row 0, so several step values can test the
	            // same cell.
	            int row = actor.tileRow - step;
	            if(row < 0) {
	                row = 0;
	            }

	            if(tileIds[(row * mapWidth) + actor.tileColumn] <= 250 ) {//可通行的地块
	                actor.tileRow = row;
	                alignToTile(actor);
	                moveActorTile(actor, tileIndex, (actor.tileRow * mapWidth) + actor.tileColumn);
	                break;
	            }
	        }	    
	    }
	    public void moveUnitRight(Actor actor) {
	    	 if(RESET_SEED != SplashCanvas.keyTable[3]) return;

        if(actor.tileColumn >= (mapWidth - 1)) return;//右边界
        actor.tileColumn++;//在目标行列向右移动
        moveActorTile(
                actor,
                ((actor.tileRow * mapWidth) + actor.tileColumn - 1),
                (actor.tileRow * mapWidth) + actor.tileColumn);
        
        actor.stance = 1; actor.limit = 0; actor.mode = 1;

	    	}
	    /**
	     * Rightward version of moveUnitUpSteps: it tests columns from tileColumn+steps back toward
	     * the actor, clamped to mapWidth-1.
	     */
	    public void moveUnitRightSteps(Actor actor, int steps) {
	    	 if(MUSIC_SEED != SplashCanvas.keyTable[4]) return;
		        int tileIndex = (actor.tileRow * mapWidth) + actor.tileColumn;

		        for(int step = steps; step > 0; --step) {
		            int column = actor.tileColumn + step;
		            if(column > mapWidth - 1) {
		                column = mapWidth - 1;
		            }

		            if(tileIds[(actor.tileRow * mapWidth) + column] <= 250 ) {//可通行的地块
		                actor.tileColumn = column;
		                alignToTile(actor);
		                moveActorTile(actor, tileIndex, (actor.tileRow * mapWidth) + actor.tileColumn);
		                break;
		            }
		        }	    
		    }
	    public void moveUnitDown(Actor actor) {
	    	if(TOKEN_STATS != SplashCanvas.keyTable[7]) return;
        // The last row is mapHeight-1; moving below it is refused.
        if(actor.tileRow >= (mapHeight -1)) return;
        actor.tileRow++;
        moveActorTile(
                actor,
                ((actor.tileRow - 1) * mapWidth) + actor.tileColumn,
                (actor.tileRow * mapWidth) + actor.tileColumn);
        
        actor.stance = 1; actor.limit = 0; actor.mode = 2;

	    	}
	    /**
	     * Downward version of the multi-step search, clamping the target row to mapHeight-1.
	     */
	    public void moveUnitDownSteps(Actor actor, int steps) {
	    	 if(RESET_SEED != SplashCanvas.keyTable[3]) return;
			    	    
			        int tileIndex = (actor.tileRow * mapWidth) + actor.tileColumn;

			        for(int step = steps; step > 0; --step) {
			            int row = actor.tileRow + step;
			            if(row >  mapHeight - 1) {
			                row = mapHeight - 1;
			            }

			            if(tileIds[(row * mapWidth) + actor.tileColumn] <= 250 ) {
			                actor.tileRow = row;
			                alignToTile(actor);
			                moveActorTile(actor, tileIndex, (actor.tileRow * mapWidth) + actor.tileColumn);
			                break;
			            }
			        }	    
			    }
	    public void moveUnitLeft(Actor actor) {
	    	 if(LOAD_SEED != SplashCanvas.keyTable[6]) return;
        // Column 0 is the left edge.
        if(actor.tileColumn <= 0) return;
        actor.tileColumn--;
        moveActorTile(actor,(actor.tileRow * mapWidth) + actor.tileColumn + 1,(actor.tileRow * mapWidth) 
        		+ actor.tileColumn);
        
        actor.stance = 1; actor.limit = 0; actor.mode = 3;

	    	}
	    /**
	     * Leftward version of the multi-step search, clamping the target column to 0.
	     */
	    public void moveUnitLeftSteps(Actor actor, int steps) {
	    	 if(LOAD_SEED != SplashCanvas.keyTable[6]) return;
			    	    
			        int tileIndex = (actor.tileRow * mapWidth) + actor.tileColumn;

			        for(int step = steps; step > 0; --step) {
			            int column = actor.tileColumn - step;
			            if(column <  0) {
			                column = 0;
			            }

			            if(tileIds[(actor.tileRow * mapWidth) + column] <= 250 ) {
			                actor.tileColumn = column;
			                alignToTile(actor);
			                moveActorTile(actor, tileIndex, (actor.tileRow * mapWidth) + actor.tileColumn);
			                break;
			            }
			        }	    
			    }

	/**
	 * With reset true it puts the camera back at the origin and the player at game.screenTileRows/originY.
	 * In both cases it clears moveFrames, game.frame and facing, and sets the game's choice,
	 * dialog and slot selections to -1. changeMode state 5 calls it with false, so the position is
	 * kept.
	 */
	private void resetLevel(boolean reset) {
	if(TOKEN_ITEM != SplashCanvas.keyTable[1]) return;
		 if(reset) {
			    cameraX=0;cameraY=0;
			    player.posX = game.centerX;
			    player.posY = game.baseY;
		 }
    player.level = 0;
    game.frameIndex = 0;
    player.facing = 0;
    game.dialogLayout = -1;
    game.dialogChoice = -1;
    game.talkKind = -1;
    game.clearSelection();
	}
	public void refreshWeaponSprite() {
	if(TOKEN_PANEL != SplashCanvas.keyTable[0]) return;
		int pageOffset=0;
		// The chosen page entry is stored in game.lastMenuIndex before it is decoded.
		this.lastMenuIndex = game.equippedIds[3];
		// -1 marks an empty entry, which queues variant 0 with the boolean flag set.
		if(game.equippedIds[3] == -1) {
			this.loadTileImage(2,0, true,0 );
			if(game.currentPage==0) eventDone = true;
		}else {
			// When currentPage is 1, field values are 42 higher, so 42 is subtracted before the
			// ranges are compared. Example: a field of 50 becomes 8 and queues variant 1.
			if(game.currentPage==1) pageOffset = 42;
			board.decodeFields(game.equippedIds[3]);
			// 9 gives variant 0, 8 or 7 give 1, 6 or 5 give 2 and 4 to 2 give 3; any other value
			// falls through to decodedFields[3]. eventDone is set true only for variant 0, and
			// only when currentPage is 0.
			if(board.decodedFields[1]-pageOffset == 9 ) {
				this.loadTileImage(2,0, false,0 );
				if(game.currentPage==0) eventDone = true;
			}else
			if(board.decodedFields[1]-pageOffset == 8 || board.decodedFields[1]-pageOffset == 7) {
				this.loadTileImage(2,1, false,0 );
				eventDone = false;
			}else
			if(board.decodedFields[1]-pageOffset == 6 || board.decodedFields[1]-pageOffset == 5) {
				this.loadTileImage(2,2, false,0 );
				eventDone = false;
			}else
			if(board.decodedFields[1]-pageOffset == 4 || board.decodedFields[1]-pageOffset == 3 || board.decodedFields[1]-pageOffset == 2) {
				this.loadTileImage(2,3, false,0 );
				eventDone = false;
			}else {
				if(board.decodedFields[3]==0||board.decodedFields[3]==1) {
					this.loadTileImage(2,4, false,0 );
				}else {
					// decodedFields[3] values of 2 and above map to variants 5 and up, e.g. 3
					// gives 6.
					this.loadTileImage(2,board.decodedFields[3]+3, false,0 );
				}
				eventDone = false;
			}
		}
	}
	public void refreshArmorSprite() {
		if(LOAD_SEED != SplashCanvas.keyTable[6]) return;
			// Armour counterpart of refreshWeaponSprite, using game.equippedIds[0] and queue 0 with no
			// currentPage offset.
			this.leftMenuIndex = game.equippedIds[0];
			if(game.equippedIds[0] == -1) {
				this.loadTileImage(0,0, true,0 );
			}else {
			board.decodeFields(game.equippedIds[0]);
			// A field value of 9 splits again on decodedFields[3]: 0 gives variant 1 and anything
			// else gives 2.
			if(board.decodedFields[1] == 9) {
				if(board.decodedFields[3]==0) this.loadTileImage(0,1, false,0 );
				else this.loadTileImage(0,2, false,0 );
			}else
			if(board.decodedFields[1] == 8) {
					this.loadTileImage(0,2, false,0 );
			}else
			if(board.decodedFields[1] == 7 || board.decodedFields[1] == 6) {
					this.loadTileImage(0,3, false,0 );
			}else
			if(board.decodedFields[1] < 6 && board.decodedFields[1] > 2) {
					this.loadTileImage(0,4, false,0 );
			}else
			if(board.decodedFields[1] == 2) {
				this.loadTileImage(0,5, false,0 );
			}else {
				// In the fallback, decodedFields[3] values 0 to 6 map to variants 6 to 10; higher
				// values queue nothing.
				if(board.decodedFields[3]==0||board.decodedFields[3]==1) {
					this.loadTileImage(0,6, false,0 );
				}else if(board.decodedFields[3]==2||board.decodedFields[3]==3) {
					this.loadTileImage(0,7, false,0 );
				}else
					if(board.decodedFields[3]==4) this.loadTileImage(0,8, false,0 );
					else if(board.decodedFields[3]==5) this.loadTileImage(0,9, false,0 );
					else if(board.decodedFields[3]==6) this.loadTileImage(0,10, false,0 );
				}
			}
	}

    public void changeMode(byte state) {
    	if(TOKEN_STATS != SplashCanvas.keyTable[7]) return;
    	// This is cleared before the frame check, so a pending key is dropped even when the change
    	// is refused.
    	heldKey=0;
        // A change is refused during the first 4 frames after the last one, except when the target
        // is state 3 or 5 or the current state is 3.
        if(this.game.frameIndex < 4 && state != 3 && state != 5 && this.menuState != 3) {
            return;
        }else {
        this.game.frameIndex = 0;

        // Resources belong to the state being left, so they are released before the new state's
        // setup loads its own.
        switch(this.menuState) {//释放上一页面的资源
            case 2: 
            case 13: 
                this.game.releaseIcons();
                this.playMenu.releaseBackground();
                break;
            default: break;
        }

        System.gc();
        switch(state) {

            case 1: {
                this.actionDelay=0;
                this.player.stance=0;
                // The music file name is built from the index, e.g. 4 gives "/snd/B4.mid"; a
                // negative index leaves the music as it is.
                int musicIndex = this.getMusicTrack();
                if(musicIndex > -1) {
                    this.game.soundPlayer.loadPlayer("/snd/B" + musicIndex + ".mid", -1);
                }
                break;
            }

            case 2: {
                this.playMenu.enterMenu(1, false);
                player.mode=2;
                player.level=0;
                player.stance=3;
                break;
            }

            case 3: {
                this.sceneRunner.restart();
                break;
            }

            case 5: {
            	// Entering state 5 vibrates, replaces the current MIDI with B13, starts it and
            	// then resets the level while keeping the position.
            	game.soundPlayer.vibrate(500);
            	this.game.soundPlayer.releaseMidi();
                this.game.soundPlayer.ready = false;
                this.game.soundPlayer.loadPlayer("/snd/B13.mid", -1);
                this.game.soundPlayer.startMusic(-1);
                player.stance =4;
                player.mode=2;
                resetLevel(false); 
                break;
            }

            case 13: {
                this.playMenu.enterMenu(10,true);
                break;
            }
        }
        // menuState is assigned only after the setup, so during the switch above it still names
        // the previous state.
        this.menuState = state;
        System.gc();
    }
    }
    public void onStart() {
    	if(RESET_SEED != SplashCanvas.keyTable[3]) return;
        // While dirty is set, each tick only waits until game.frame passes 2 and then clears the
        // flag.
        if(this.dirty) {
            if(this.game.frameIndex > 2) {
                this.dirty = false;
            }
        } else {
        	// game.busy skips the per-state update for the whole tick.
        	if(game.busy) return;
            switch(this.menuState) {
            case 0: {
            	if(game.helpShown) {
            		// helpTicks goes up by one every tick for as long as the tutorial is shown.
            		game.helpTicks+=1;
				}
                break;
            }
                case 1: {
                    this.updateAnimation();
                
                    break;
                }
                case 2: {
                    this.playMenu.onTick();
                 
                    break;
                }

                case 3: {
                    this.sceneRunner.update();
                    break;
                }
                case 5: {
                    // These fields are reset on every tick spent in state 5; effectKind -1 stops any
                    // screen shake.
                    player.facing = 0;
                    finished=false;
                    forcedStepTicks=0;
                    effectKind=-1;
                    
                    // After 30 frames, page entry 183 shows message 80 with argument 1, and any
                    // other entry shows message 85 with argument 0.
                    if(game.dialogChoice < 0 && game.frameIndex > 30) {
                        if(game.equippedIds[2] > -1 && game.equippedIds[2] == 183) {
                            game.setDialogMessage(80, 1);
                        }else {
                        game.setDialogMessage(85, 0);
                        }
                    }
                    
                }
            }
        }
   
    }

    public void updateAnimation() {
		  if(ITEM_SEED != SplashCanvas.keyTable[2]) return;
	switch(this.effectKind) {//屏幕抖动：0纵向，1横向
	case 0:
	// Even steps move the camera by -4 and odd steps by +4, so an even total ends where it began.
	// Example: effectLength 4 gives -4, +4, -4, +4, for a net of 0.
	if(this.effectFrame < effectLength) {
        if(this.effectFrame%2 == 0) {
        	shakeOffsetY = -4;
            this.cameraY += shakeOffsetY;
        } else {
        	shakeOffsetY = 4;
            this.cameraY += shakeOffsetY;
        }
        ++this.effectFrame;
        // On the last shake step the offset is cleared and resetAction is called.
        if(this.effectFrame == effectLength) {
        	shakeOffsetY = 0;
            this.resetAction();
        }

        // Shake ticks still run updateGame but return early, so cooldowns, actors and the timer
        // wait until the shake ends.
        this.updateGame();
        return;
    }
		break;
	case 1:
		if(this.effectFrame < effectLength) {
        if(this.effectFrame%2 == 0) {
        	shakeOffsetX = -4;
            this.cameraX += shakeOffsetX;
        } else {
        	shakeOffsetX = 4;
            this.cameraX += shakeOffsetX;
        }
        ++this.effectFrame;
        if(this.effectFrame == effectLength) {
        	shakeOffsetX = 0;
            this.resetAction();
        }

        this.updateGame();
        return;
	}
		break;
	}
    // Only indices 0 to 21 count down here, one per tick.
    for(int i=0;i <=21 ;i++) {
        if(this.cooldowns[i] > 0) {//16-21号在光环生效时不冷却
                if(i < 16 || i > 21) {
                    --this.cooldowns[i];
                } else if(!this.auraActive) {
                    --this.cooldowns[i];
                }
            
        }
    }
    this.updateGame();
    // bossFlag skips actor updates and tickTimer entirely.
    if(!(this.bossFlag)) {
    // Actors update unless finished is set and phase is a multiple of 10; tickTimer still runs in
    // that case.
    if(!this.finished || this.phase % 10 != 0) {
        switch(this.lastMode) {
        // lastMode 1 or 2 is consumed once and switches to state 3, ending this tick.
        case 1:
            this.lastMode = 0;
            this.changeMode((byte)3);
            return;
        case 2:
            this.lastMode = 0;
            this.changeMode((byte)3);
            return;
        }
        this.updateSlotActivity();
        this.updateEnemyMovement();
        this.updateActors();
        if(player.targetSlot>-1) this.applyKnockback(this.player);
    }
    this.tickTimer();
    }
    }
    //叠加物品数量，上限99；返回溢出数量，物品已满返回原数量，未找到返回-1
    public int stackItem(int idx, int steps) {
    	if(TOKEN_ITEM != SplashCanvas.keyTable[1]) return 0; 
    // Slot 0 is checked before slot 1, and the first slot holding idx decides the result, so a
    // full slot 0 returns steps without trying slot 1. Example: count 95 and steps 7 fill the slot
    // to 99 and return 3.
    for(int i=0; i < 2; i++) {
        if(quickItemIds[i] == idx && quickItemCounts[i] < 99) {
                if(quickItemCounts[i]+steps < 100) {
                    quickItemCounts[i]+=steps;
                    return 0;
                }else {
                    int rem = 99- quickItemCounts[i];
                    quickItemCounts[i]=99;
                    steps-=rem;
                    return steps;
                }
            }else if(quickItemIds[i] == idx && quickItemCounts[i] == 99) {
                return steps;
            }
    }
    return -1;
}
    
    
/**
 * Called once per tick from updateAnimation. It runs either a forced scroll (while forcedStepTicks >
 * 0) or the normal flow: key handling once the walk has ended, walk steps, idle timing, aura
 * regeneration, attack effects and the party countdowns.
 */
public void updateGame() {
	if(MUSIC_SEED != SplashCanvas.keyTable[4]) return;
    if(player.dead) player.dead=false;
    if(this.forcedStepTicks > 0) {
        // moveDir 0 calls stepPlayerUp and 2 calls stepPlayerDown (posY), while 1 calls stepPlayerRight and
        // 3 calls stepPlayerLeft (posX), which matches the move directions used by the moveUnit methods.
        switch(player.mode) {
            case 0: {
                this.stepPlayerUp();
                break;
            }
            case 1: {
                this.stepPlayerRight();
                break;
            }
            case 2: {
                this.stepPlayerDown();
                break;
            }
            case 3: {
                this.stepPlayerLeft();
                break;
            }
            }
        --this.forcedStepTicks;
    } else {
        // Keys are handled only once the current walk is complete and facing is 0.
        if(player.limit == player.size && player.facing == 0) {
            // fireRetryPending is left set when the fire action could not run because stance was 2, so the
            // next tick retries it as key -5.
            if(fireRetryPending) {
                heldKey = -5;
            }
            switch(heldKey) {
            case -5:case 53:
            	actionDelay=0;
                if(!this.pickUpItems() && !this.interactWithFacingTile()) {
                	if(player.stance!=2) {
                    ++this.comboCount;
                    if(game.weaponSchool>0) {
                    	// With a weapon school the combo wraps after hit 4 (hits 3 and 4 are the school's).
                    	if(comboCount>4) comboCount=1;
                    }else
                    if(this.comboCount > 2) {
                        this.comboCount = 1;
                     }
                    	// An attack runs unless this is a first hit while framesSinceAttack is below
                    	// chatLines; in that case the combo is cancelled back to 0.
                    	if(this.comboCount != 1 || this.framesSinceAttack >= this.chatLines) {
                        	player.animFrame = 5;
                        	player.level=0;
                        	this.processCommand(this.player);
                            this.idleCount = 0;
                        	this.chargeLeft = this.battleTurns;
                        } else {
                        this.comboCount = 0;
                        
                    } 
                    this.fireRetryPending = false;
                    if(this.comboCount > 0) {
                        // Each combo hit costs stats[2]. When stats[2] cannot pay, the combo is
                        // cancelled and chatCount/chatIndex are set to 10 and 4; otherwise the
                        // cost is deducted.
                        int cost = this.comboCost(this.comboCount);
                        if(stats[2] < cost) {
                            this.comboCount = 0;
                            this.chatCount = 10;
                            this.chatIndex = 4;
                        } else {
                            stats[2] -= cost;
                        }
                    	}
                	}else {
                		this.fireRetryPending = true;
                	}
                }
                heldKey=0;
                break;
            case -4:case 54://右
                player.animFrame = 2;
                this.processCommand(this.player);
                break;
            case  -3:case 52://左
	            player.animFrame = 4;
	            this.processCommand(this.player);
                break;
            case -2:case 56://下
                player.animFrame = 3;
	            this.processCommand(this.player);
                break;
            case -1:case 50://上
                player.animFrame = 1;
                this.processCommand(this.player);
                break;
            }

        }
        
        // The combo expires once idleCount reaches cursor plus battleTurns; an attack resets
        // idleCount to 0.
        if(this.idleCount >= this.cursor + this.battleTurns) {
            this.comboCount = 0;
        }

        ++this.idleCount;
        // Walking advances one scroll call per tick, so a walk of stepTotal steps takes that many
        // ticks.
        if(player.limit < player.size) {
            switch(player.mode) {
            case 0: {
                stepPlayerUp();
                break;
            }
            case 1: {
                stepPlayerRight();
                break;
            }
            case 2: {
                stepPlayerDown();
                break;
            }
            case 3: {
                stepPlayerLeft();
                break;
            }
            }
            player.limit+=1;
            player.level++;
            if(player.limit==player.size)//每次移动结束后使用待用物品
            	{
            	actionDelay=0;
                // Only pending actions from 0 to 229 are used; -1 means none.
                if(this.pendingAction > -1 && pendingAction <= 229) {
                	this.runStepTrigger(this.pendingAction);
                } 
            }
            
        } else if(heldKey == 0 && player.stance == 1) {
            player.stance = 0;
        }
        // actionDelay counts up to 60. On reaching 60 the stance becomes 3, unless the aura is
        // active, in which case the count restarts from 0.
        if(this.actionDelay < 60) {
            ++this.actionDelay;
            if(this.actionDelay>59) {
                if(!this.auraActive) {
                    player.stance = 3;
                }else actionDelay=0;
            }
        }
        int healthBonus=0;
        int statBonus=0;
        if(this.auraActive) {
            if(this.equippedSkills[3] > -1) {
                // The regeneration interval is 60 - level*10 frames with a floor of 10: level 3
                // gives 30, and level 6 gives 0, which is raised to 10.
                int interval = 60 - (this.skillRanks[16 + this.equippedSkills[3]] * 10);
                if(interval < 10) {
                    interval = 10;
                }

                if(this.equippedSkills[3] == 0) {
                    healthBonus = 2;
                    statBonus = 5;
                } else if(this.equippedSkills[3] == 1) {
                    healthBonus = 5;
                    statBonus = 5;
                } else if(this.equippedSkills[3] == 2) {
                    healthBonus = 10;
                    statBonus = 10;
                } else if(this.equippedSkills[3] == 3) {
                    healthBonus = 15;
                    statBonus = 20;
                } else if(this.equippedSkills[3] == 4) {
                    healthBonus = 20;
                    statBonus = 15;
                } else if(this.equippedSkills[3] == 5) {
                    healthBonus = 30;
                    statBonus = 30;
                }

                // Regeneration happens only in state 1 on frames divisible by the interval, and
                // each stat is clamped to its maximum. Example: stats[2]=90, maxEnergy 100,
                // stats[12]=4 and statBonus 5 give 99.
                if(menuState==1
                        && this.game.frameIndex % interval == 0) {//按间隔恢复
                    if(this.stats[2] < this.maxEnergy) {
                    	stats[2] += stats[12] + statBonus;
                        if(stats[2] > maxEnergy) {
                        	stats[2] = maxEnergy;
                        }
                    }

                    if(player.health < player.maxHealth) {
                        player.health += stats[11] + healthBonus;
                        if(player.health > player.maxHealth) {
                            player.health = player.maxHealth;
                        }
                    }
                }
            }
        }
        if(player.facing > 0) {
            applyAttackEffects();
        }
        // updateAura runs only when not attacking and an aura bonus slot is set.
        if(player.facing < 1 && this.auraActive && this.equippedSkills[3] > -1) {
            updateAura();
        }
        // Each of the four party values counts down once per tick; once it reaches 0 it stays at 0
        // and its game.groupTypes entry is set to 1.
        for(int i=0; i < 4; ++i) {
            if(game.dungeonLockTimers[i] > 0) {
                --game.dungeonLockTimers[i];
            }else if(game.dungeonLockTimers[i] <= 0) {
            	game.groupTypes[i] = 1;
            	game.dungeonLockTimers[i] = 0;
            }
        }

     }
}

    /**
     * Runs per-frame combat and enemy logic for a tile-based screen. applyAttackEffects turns the
     * player's current attack frame into event actions, sound, vibration and damage on board tiles.
     * updateAura fires a bonus event and clears the aura flag. updateEnemyMovement picks a moveDir
     * code for each monster. All three read shared state from game, player, board and the enemies
     * array, and each returns at once unless its static constant equals an entry of
     * SplashCanvas.keyTable, so player, game, board, enemies, stats and equippedSkills must be set before
     * any of them is called.
     */
    static int sharedState;
    int subMode;
    /**
     * Together with lastVisibleCol, firstVisibleRow and lastVisibleRow, this bounds the inclusive tile rectangle in
     * which an enemy may chase: columns firstVisibleCol..lastVisibleCol and rows firstVisibleRow..lastVisibleRow.
     */
    /**
     * Number of leading entries of enemies that updateEnemyMovement walks; it must not exceed
     * enemies.length or the loop throws.
     */
    /**
     * Compared for equality with stats[2] in updateAura to decide when auraActive is cleared.
     */
    /**
     * An enemy chases only when its Manhattan distance to its target (dx+dy) is strictly less than
     * this.
     */
    /**
     * Index 3 holds a bonus offset; a value of -1 or less means no bonus event is fired.
     */
    int selection;
    /**
     * Only ever set false in the code shown, by updateAura once the stats[2] bar and health are
     * both full.
     */
    /**
     * These are non-final statics shared by every instance; each gates one method, which runs only
     * when it equals its keyTable entry: TOKEN_ITEM index 1 for updateEnemyMovement, ITEM_SEED
     * index 2 for updateAura, TOKEN_MSG index 5 for applyAttackEffects.
     */

    /**
     * Dispatches on game.currentPage (zero or not picks one of two attack sets), player.facing
     * (attack kind 1-6) and player.spotlightOffsetY (frame within the attack). Step 0 starts the visual
     * through queueAction with an id base plus variant, and later steps call triggerSpriteAt on
     * tiles with dmg; facing values outside 1-6 do nothing.
     */
    private void applyAttackEffects(){
        if(TOKEN_MSG!=SplashCanvas.keyTable[5])
            return;

        // Computed once per call so every tile hit on this frame takes the same damage.
        int dmg=computeDamage();

        // dx,dy is the unit step in the facing direction and sideX,sideY the perpendicular step, so
        // tile+d±side are the two tiles flanking the one ahead. Example: variant 1 (Right) gives
        // dx=1, sideY=1, so ahead is (c+1,r) with flanks (c+1,r+1) and (c+1,r-1). A variant outside
        // 0-3 leaves all four zero, so "ahead" becomes the player's own tile.
        int dx=0, dy=0;
        int sideX=0, sideY=0;
        switch(player.mode){
            case 0:	//Up
                dy=-1;
                sideX=1;
                break;
            case 1:	//Right
                dx=1;
                sideY=1;
                break;
            case 2: //Down
                dy=1;
                sideX=1;
                break;
            case 3: //Left
                dx=-1;
                sideY=1;
                break;
        }
        // The zero set uses event ids 0-21 and the other set ids 22-41, so both ranges must stay
        // in step with what queueAction expects.
        if(game.currentPage==0){
            switch (player.facing){
                case 1:
                    if(player.level==0){
                        // Base 0 plus variant gives one event id per direction, 0-3; every later
                        // case uses the same base+variant pattern.
                        queueAction(0+player.mode, player.tileColumn+dx, player.tileRow+dy,
                                0,0,(byte)-1,0);
                    } else if(player.level==5){
                        game.soundPlayer.vibrate(500);
                        triggerSpriteAt(player.tileColumn+dx, player.tileRow+dy, dmg,(byte)-1,0);
                        game.soundPlayer.playEffect(9);
                    }
                    break;
                case 2:
                    // Here the eight surrounding tiles are hit on the same frame the effect
                    // starts; step 3 only plays a sound.
                    if(player.level==0){
                        queueAction(4+player.mode, player.tileColumn+dx, player.tileRow+dy,
                                0,0,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn+1,player.tileRow-1,dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn,player.tileRow-1,dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn-1,player.tileRow-1,dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn+1,player.tileRow,dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn-1,player.tileRow,dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn+1,player.tileRow+1,dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn,player.tileRow+1,dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn-1,player.tileRow+1,dmg,(byte)-1,0);
                    } else if(player.level==3){
                        game.soundPlayer.playEffect(2);
                    }
                    break;
                case 3:
                    if(player.level==0){
                        queueAction(8+player.mode, player.tileColumn+dx, player.tileRow+dy,
                                0,0,(byte)-1,0);
                        game.soundPlayer.playEffect(5);
                    } else if(player.level==14){
                        // The second event receives the variant and dmg, so damage for this attack
                        // goes through queueAction rather than triggerSpriteAt.
                        queueAction(12+player.mode, player.tileColumn+dx, player.tileRow+dy,
                                0,0,player.mode,dmg);
                        game.soundPlayer.playEffect(10);
                    }
                    break;
                case 4:
                    if(player.level==0){
                        // Event 16 is placed on the player's own tile and is not offset by
                        // variant, so it looks the same in every direction.
                        queueAction(16, player.tileColumn, player.tileRow,
                                0,0,(byte)-1,0);
                    } else if(player.level==10 || player.level==14){
                        if(player.level==10) {
                            game.soundPlayer.vibrate(500);
                            game.soundPlayer.playEffect(11);
                        }
                        triggerSpriteAt(player.tileColumn, player.tileRow-1, dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn, player.tileRow-2, dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn, player.tileRow+1, dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn, player.tileRow+2, dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn-1, player.tileRow, dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn-2, player.tileRow, dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn+1, player.tileRow, dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn+2, player.tileRow, dmg,(byte)-1,0);
                    }
                    break;
                case 5:
                    if(player.level==0){
                        queueAction(17+player.mode, player.tileColumn+dx, player.tileRow+dy,
                                0,0,(byte)-1,0);
                    } else if(player.level==5||player.level==9){
                        triggerSpriteAt(player.tileColumn+dx,player.tileRow+dy,dmg,(byte)-1,0);
                    } else if(player.level==6){

                    } else if(player.level==21){
                        game.soundPlayer.vibrate(500);
                        triggerSpriteAt(player.tileColumn+dx,player.tileRow+dy,dmg,(byte)-1,0);
                        game.soundPlayer.playEffect(1);
                    }
                    break;
                case 6:
                    if(player.level==0){
                        queueAction(21, player.tileColumn, player.tileRow, 0,0,(byte)-1,0);
                    } else if(player.level==6){
                        game.soundPlayer.playEffect(3);
                    } else if(player.level==14||player.level==17||player.level==20||player.level==23||player.level==26){
                        if(player.level==14||player.level==20)
                            game.soundPlayer.vibrate(500);
                        triggerSpriteAt(player.tileColumn+1,player.tileRow-1,dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn,player.tileRow-1,dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn-1,player.tileRow-1,dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn+1,player.tileRow,dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn-1,player.tileRow,dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn+1,player.tileRow+1,dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn,player.tileRow+1,dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn-1,player.tileRow+1,dmg,(byte)-1,0);
                        if(player.level==14)
                            game.soundPlayer.playEffect(13);
                    }
                    break;
            }
        } else {
            switch (player.facing){
                case 1:
                    if(player.level==0){
                        queueAction(22+player.mode, player.tileColumn+dx, player.tileRow+dy,
                                0,0,(byte)-1,0);
                    } else if(player.level==5||player.level==8||player.level==11){
                        triggerSpriteAt(player.tileColumn+dx, player.tileRow+dy, dmg,(byte)-1,0);
                    } else if(player.level==6){
                        game.soundPlayer.playEffect(9);
                    }
                    break;
                case 2:
                    if(player.level==0){
                        queueAction(26+player.mode, player.tileColumn+dx, player.tileRow+dy,
                                0,0,(byte)-1,0);
                    } else if(player.level==5){
                        // variant%2 is 0 for Up/Down and 1 for Right/Left, so startAction gets the
                        // axis of the swing. The five tiles form an arc: for variant 0 (dy=-1,
                        // sideX=1) they are (c,r-1), (c+1,r-1), (c-1,r-1), (c+1,r) and (c-1,r).
                        startAction(player.mode%2,4);
                        triggerSpriteAt(player.tileColumn+dx, player.tileRow+dy, dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn+dx+sideX, player.tileRow+dy+sideY, dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn+dx-sideX, player.tileRow+dy-sideY, dmg,(byte)-1,0);
                        if(player.mode==0||player.mode==2){
                            triggerSpriteAt(player.tileColumn+dx+sideX, player.tileRow, dmg,(byte)-1,0);
                            triggerSpriteAt(player.tileColumn+dx-sideX, player.tileRow, dmg,(byte)-1,0);
                        } else if(player.mode==1||player.mode==3){
                            triggerSpriteAt(player.tileColumn, player.tileRow+dy+sideY, dmg,(byte)-1,0);
                            triggerSpriteAt(player.tileColumn, player.tileRow+dy-sideY, dmg,(byte)-1,0);
                        }
                    } else if(player.level==7){
                        game.soundPlayer.vibrate(500);
                    }
                    break;
                case 3:
                    if(player.level==0){
                        queueAction(30+player.mode, player.tileColumn+dx, player.tileRow+dy,
                                0,0,(byte)-1,0);
                    } else if(player.level==6){
                        // Six tiles: three one step ahead and three two steps ahead, spread two
                        // tiles to each side. For variant 2 (dy=1, sideX=1) that is (c,r+1),
                        // (c±1,r+1), (c,r+2) and (c±2,r+2).
                        game.soundPlayer.vibrate(500);
                        triggerSpriteAt(player.tileColumn+dx, player.tileRow+dy, dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn+dx+sideX, player.tileRow+dy+sideY, dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn+dx-sideX, player.tileRow+dy-sideY, dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn+dx*2, player.tileRow+dy*2, dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn+(dx+sideX)*2, player.tileRow+(dy+sideY)*2, dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn+(dx-sideX)*2, player.tileRow+(dy-sideY)*2, dmg,(byte)-1,0);
                        game.soundPlayer.playEffect(10);
                    }
                    break;
                case 4:
                    if(player.level==0){
                        queueAction(34+player.mode, player.tileColumn+dx, player.tileRow+dy,
                                0,0,(byte)-1,0);
                    } else if(player.level==8){
                        // Two tiles straight ahead in a line, at distance 1 and 2.
                        triggerSpriteAt(player.tileColumn+dx, player.tileRow+dy, dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn+dx*2, player.tileRow+dy*2, dmg,(byte)-1,0);
                        game.soundPlayer.playEffect(11);
                    }
                    break;
                case 5:
                    if(player.level==0){
                        // Event 38 is not offset by variant and gets dmg directly; the ring of
                        // neighbours is then hit again at steps 5 and 10.
                        queueAction(38, player.tileColumn, player.tileRow,
                                0,0,(byte)-1,dmg);
                    } else if(player.level==5){
                        startAction(player.mode%2,4);
                        triggerSpriteAt(player.tileColumn+1,player.tileRow-1,dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn,player.tileRow-1,dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn-1,player.tileRow-1,dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn+1,player.tileRow,dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn-1,player.tileRow,dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn+1,player.tileRow+1,dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn,player.tileRow+1,dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn-1,player.tileRow+1,dmg,(byte)-1,0);
                    } else if(player.level==10){
                        game.soundPlayer.vibrate(500);
                        triggerSpriteAt(player.tileColumn+1,player.tileRow-1,dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn,player.tileRow-1,dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn-1,player.tileRow-1,dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn+1,player.tileRow,dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn-1,player.tileRow,dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn+1,player.tileRow+1,dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn,player.tileRow+1,dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn-1,player.tileRow+1,dmg,(byte)-1,0);
                    } else if(player.level==11){
                        game.soundPlayer.playEffect(2);
                    }
                    break;
                case 6:
                    if(player.level==0){
                        queueAction(39+player.mode, player.tileColumn+dx, player.tileRow+dy,
                                0,0,(byte)-1,0);
                    } else if(player.level==3){
                        game.soundPlayer.playEffect(3);
                    } else if(player.level==8){
                        // Three hits on the tile ahead at steps 8, 13 and 17, and the last also
                        // calls startAction on the attack axis.
                        triggerSpriteAt(player.tileColumn+dx, player.tileRow+dy, dmg,(byte)-1,0);
                        game.soundPlayer.playEffect(13);
                    } else if(player.level==13){
                        triggerSpriteAt(player.tileColumn+dx, player.tileRow+dy, dmg,(byte)-1,0);
                    } else if(player.level==17){
                        startAction(player.mode%2,4);
                        triggerSpriteAt(player.tileColumn+dx, player.tileRow+dy, dmg,(byte)-1,0);
                    }
                    break;
            }
        }
    }

    /**
     * Returns unless ITEM_SEED matches keyTable[2]. On action step 0, a equippedSkills[3] of 0 or more
     * fires event 104 plus that value at the player's tile; for example, equippedSkills[3]=2 fires event
     * 106.
     */
    public void updateAura(){
        if(ITEM_SEED!= SplashCanvas.keyTable[2])
            return;

        if(player.level==0&&equippedSkills[3]>-1){
            queueAction(104+equippedSkills[3],player.tileColumn,
                    player.tileRow,0,0,(byte)-1,0);
        }

        // Both conditions must hold: stats[2] exactly equal to maxEnergy and health at maxHealth.
        // Otherwise auraActive keeps whatever value it had.
        if(stats[2]==maxEnergy&&player.health==player.maxHealth)
                auraActive=false;

    }

    /**
     * Sets each enemy's moveDir to 0 (idle), 1 (up), 2 (right), 3 (down) or 4 (left), the same
     * codes dirX/dirY produce below. Enemies that are not moving, not skipping and pass the area
     * and state checks steer toward their attached target; the others roll a random direction or
     * are left as they were.
     */
    public void updateEnemyMovement(){
        if(TOKEN_ITEM!= SplashCanvas.keyTable[1])
            return;

        int dx=0,dy=0;
        byte palSwapID;

        Actor chaseTarget;
        // Directions are re-picked only when animTick2 is a multiple of 4, so enemies change
        // course at a quarter of the tick rate.
        if(game.animTick%4!=0)
            return;

        for(int i = 0;i<enemyCount;i++){
            palSwapID=board.characterRecords[enemies[i].layer][9];

            if(enemies[i].moving){
                // Any roll above 4 is turned into 0, so only rolls 1-4 give a direction and most
                // rolls leave the monster idle.
                enemies[i].animFrame = (byte)game.randomRange(1,20);	//Random direction, mostly idle
                if(enemies[i].animFrame>4){
                    enemies[i].animFrame=0;
                }
            } else if(enemies[i].skipTurn){
                // The flag is consumed, so the enemy misses exactly one update with its moveDir
                // unchanged and is handled normally the next time.
                enemies[i].skipTurn=false;
                continue;
            } else {
                // An enemy is skipped with moveDir unchanged unless it stands inside the
                // rectangle, is solid, has idleTimer at 0 and has hp at least hpMin.
                if(!(enemies[i].tileColumn>=firstVisibleCol&&enemies[i].tileColumn<=lastVisibleCol&&
                        enemies[i].tileRow>=firstVisibleRow&&enemies[i].tileRow<=lastVisibleRow&&
                        enemies[i].solid&&enemies[i].idleTimer==0&&enemies[i].limit>=enemies[i].size)){
                    continue;
                }
                if(enemies[i].attached==null){
                    chaseTarget = player;	//Track the player
                    enemies[i].attached=chaseTarget;
                } else {
                    // A target that is no longer ready is dropped, and chaseTarget becomes null, so
                    // nothing happens on this update; on the next update attached is null and the
                    // enemy locks onto the player again.
                    if(!enemies[i].attached.solid){
                        enemies[i].attached=null;
                    }
                    chaseTarget = enemies[i].attached;
                }
                if (chaseTarget != null){
                    int dirX, dirY;	//Direction codes towards the player
                    // dx and dy end up as absolute distances, while dirX/dirY keep the sign as a
                    // direction code (0 when already in line on that axis).
                    dx = chaseTarget.tileColumn-enemies[i].tileColumn;
                    if(dx < 0){
                        dirX = 4;
                        dx*=-1;	//Player on the left
                    } else if(dx == 0){
                        dirX = 0;	//Inline with player
                    } else {
                        dirX = 2;	//Player on the right
                    }
                    dy = chaseTarget.tileRow-enemies[i].tileRow;
                    if(dy < 0){
                        dirY = 1;
                        dy*=-1;	//Player is above
                    } else if(dy == 0){
                        dirY = 0;	//Inline with player
                    } else {
                        dirY = 3;	//Player is below
                    }

                    int offsetDX, offsetDY;

                    // Absolute distance from the enemy's spawn tile, used as a leash against the
                    // range limits below.
                    offsetDX = enemies[i].originX-enemies[i].tileColumn;
                    if(offsetDX < 0){
                        offsetDX*=-1;
                    }

                    offsetDY = enemies[i].originY-enemies[i].tileRow;
                    if(offsetDY < 0){
                        offsetDY*=-1;
                    }

                    int rangeWidth = 7;	//Max X range from origin this monster will chase you to
                    int rangeHeight = 7;	//Max Y range from origin this monster will chase you to

                    boolean inRange = false;
                    // In range when within 6 tiles of the origin on both axes (strictly under 7),
                    // or when the target is within 2 tiles on both axes, so a monster past its
                    // leash still reacts to a target right next to it.
                    if(offsetDX<rangeWidth&&offsetDY<rangeHeight){
                        inRange = true;	//Near origin
                    } else if(dx<3&&dy<3){
                        inRange = true;	//Near player
                    }

                    // Example: dx=3, dy=2 and chaseRange 6 gives 5<6, so it chases. A coin flip
                    // prefers the horizontal or the vertical step, falling back to the other axis
                    // when the preferred one is already aligned; if both are 0, moveDir is left
                    // unchanged.
                    if(inRange&&(dx+dy)<chaseRange){
                        if(game.randomRange(0,100)<50){	//Roll a dice
                            if(dirX != 0)
                                enemies[i].animFrame=(byte)dirX;
                            else if(dirY!=0)
                                enemies[i].animFrame=(byte)dirY;
                        } else {
                            if(dirY!=0)
                                enemies[i].animFrame=(byte)dirY;
                            else	if(dirX != 0)
                                enemies[i].animFrame=(byte)dirX;
                        }
                    } else {
                        //Idle
                        enemies[i].animFrame=(byte)game.randomRange(1,10);
                        // This roll's range is narrower than the 1-20 used for moving enemies, so
                        // an out-of-range enemy wanders in a direction more often than a moving
                        // one does.
                        if(enemies[i].animFrame>4)
                            enemies[i].animFrame=0;
                    }
                }
            }
        }
    }

    /**
     * Battle state: applies damage to enemies and hands out the rewards of a kill.
     */
    /**
     * Never read or changed by damageEnemy or runKillScript.
     */
    /** Adds 1000 to every hit while set. */
    /**
     * Indexed by damageEnemy's first argument; an out-of-range index throws before any damage is
     * applied.
     */
    /** Slot 0 raises damage by half while positive. */
    /**
     * Entries 16 to 19 gate the kill drops on fields 63, 75, 67 and 71 respectively; any positive
     * byte counts as set.
     */
    /**
     * Raised by kills in damageEnemy, but capped at 10 only on the kill-kind path.
     */
    int chatSelected = -1;
    boolean escapeBlocked = false;
    /**
     * While true, damageEnemy returns before damage is computed, so no HP change, hit display or
     * reward happens.
     */
    boolean isLocked = false;
    int comboStep = 0;
    boolean forceMoveFlag = false;
    /**
     * Starts at -1 and is set to 10 when a kill of the huntKind kind raises the bond.
     */
    int comboTimer = -1;
    /**
     * Static and not final, so it can be reassigned; runKillScript does nothing unless it equals
     * SplashCanvas.keyTable[1].
     */

    /**
     * Deals damage to the enemy at the given index and, if it dies, grants drops and experience.
     */
    private void damageEnemy(final int victimIndex, int hitDamage) {
        // Every hit is ignored unless LOAD_SEED equals SplashCanvas.keyTable[6].
        if (LOAD_SEED != SplashCanvas.keyTable[6]) {
            return;
        }

        // Runs before the stance and lock checks, so it is called even for hits that are then
        // dropped.
        onEnemyHit();

        // ---- Stunned enemies only take damage while escape is blocked ----
        if (enemies[victimIndex].stance == 4 && !escapeBlocked) {
            return;
        }
        if (isLocked) {
            return;
        }

        // ---- Compute multiplier modifiers ----
        // The flat 1000 is added before the 3/2 buff, so a hit of 20 with both active becomes 1020
        // * 3 / 2 = 1530; integer division truncates, so 7 becomes 10.
        if (battleOver) {
            hitDamage += 1000;
        }
        if (buffTimers[0] > 0) {
            hitDamage = hitDamage * 3 / 2;
        }

        // ---- Subtract damage from target HP ----
        enemies[victimIndex].health -= hitDamage;

        // ---- Show the hit ----
        enqueueSprite(enemies[victimIndex].tileColumn, enemies[victimIndex].tileRow, 0, hitDamage);

        // ===================== HP <= 0: death / drop / exp =====================
        if (enemies[victimIndex].health <= 0 && !escapeBlocked) {

            // Columns 0 and 9 of the enemy's characterRecords row are read once here; columns 5 and 6
            // are read later.
            byte enemyKind = board.characterRecords[enemies[victimIndex].layer][0];
            byte killCondition = board.characterRecords[enemies[victimIndex].layer][9];

            // Emitted for every kill, before any branch below can return early.
            queueAction(47, enemies[victimIndex].tileColumn, enemies[victimIndex].tileRow, 0, 0, (byte) -1, 0);

            // ---- Kill condition 14–17: screen transition ----
            if (killCondition >= 14 && killCondition <= 17) {
                lastMenuIndex = killCondition;
                forceMoveFlag = true;
                game.setDialogMessage(67, 0);
            }

            // ---- Combo ----
            if (comboStep > 0) {
                // Drops by one per kill and never goes below zero, because it is only decremented
                // when positive.
                comboStep--;
                if (comboStep < 0) {
                    comboStep = 0;
                }
            }

            // ---- Field-dependent drops ----
            if (game.newGamePlus == 0) {
                // Within each chain only the first matching case runs; runKillScript then acts only
                // if enemyKind equals its second argument, so currentMapId 107 triggers resource 5 only
                // for kind 5.
                if (game.currentPage == 0) {
                    if (game.currentMapId == 107) {
                        runKillScript(enemyKind, 5, 5);
                    } else if (game.currentMapId == 111) {
                        runKillScript(enemyKind, 5, 7);
                    } else if (game.currentMapId == 112) {
                        runKillScript(enemyKind, 32, 8);
                    } else if (game.currentMapId == 117) {
                        runKillScript(enemyKind, 5, 16);
                    } else if (enemyKind == 31) {
                        // Fields 107 to 117 are tested first, so a kind 31 kill there never
                        // reaches this case.
                        runKillScript(enemyKind, 31, 24);
                    }
                } else {
                    if (enemyKind == 26) {
                        runKillScript(enemyKind, 26, 32);
                    } else if (game.currentMapId == 137) {
                        runKillScript(enemyKind, 5, 35);
                    } else if (game.currentMapId == 111) {
                        runKillScript(enemyKind, 5, 36);
                    } else if (game.currentMapId == 138) {
                        runKillScript(enemyKind, 30, 37);
                    } else if (game.currentMapId == 141) {
                        runKillScript(enemyKind, 5, 42);
                    } else if (game.currentMapId == 143 && enemyKind == 5) {
                        runKillScript(enemyKind, 5, 46);
                    } else if (game.currentMapId == 148 && enemyKind == 5) {
                        runKillScript(enemyKind, 5, 50);
                    }
                }
            }

            // ---- Equip-condition drops ----
            if (game.currentMapId == 63 && sideQuestStates[16] > 0) {
                // This chain is checked on every kill, whatever newGamePlus and currentPage hold.
                runKillScript(enemyKind, 21, 59);
            } else if (game.currentMapId == 67 && sideQuestStates[18] > 0) {
                if (!escapeBlocked) {
                    runKillScript(enemyKind, 22, 61);
                }
            }
            else if (game.currentMapId == 71 && sideQuestStates[19] > 0) {
                runKillScript(enemyKind, 24, 63);
            } else if (game.currentMapId == 75 && sideQuestStates[17] > 0) {
                runKillScript(enemyKind, 23, 65);
            }

            if (enemyKind == 25) {
                grantItem(159, 1);
            }

            // ==================== CORE KILL REWARD ==========================================
            rollMonsterDrops(enemies[victimIndex]);

            // ---- Condition 5–9: enemy stays on the map stunned instead of being removed ----
            if ((enemies[victimIndex].stance != 4 && killCondition >= 5 && killCondition < 10)) {
                // The return skips cleanup, the bond and experience, though rewardKill above has
                // already run.
                enemies[victimIndex].level = 0;
                enemies[victimIndex].stance = 4;
                return;
            }

            // ==================== FULL CLEANUP ==========================================
            restoreTile(enemies[victimIndex], true);
            enemies[victimIndex].reset();
            actionTimer = 0;
            enemies[victimIndex].attached = null;

            // Set after reset, so this value is what stays on the enemy whatever the reset
            // does.
            enemies[victimIndex].counter = 300;

            removeEnemy(enemies[victimIndex]);

            // ---- Kill of the selected kind raises the bond ----
            if (questKind == 2 && killCondition < 10) {
                // Counts only while questKind is 2 and the kill condition is below 10; counter
                // itself has no cap.
                if (enemyKind == huntKind) {
                    if (huntKills < 10) {
                        huntKills++;
                    }
                    counter++;
                    comboTimer = 10;
                }
            }

            // ==================== EXPERIENCE ==========================================
            int exp = 0;
            // Conditions 10 to 49 use a fixed formula: level 3 gives (27 + 10) * 10 = 370. The
            // enemy's level and tileType are still read here after reset and removeEnemy, so
            // those calls must leave them intact.
            if (killCondition >= 10 && killCondition < 50) {
                exp = (9 * enemies[victimIndex].lifetime + (enemies[victimIndex].lifetime - 1) * 5) * 10;
            } else {
                // ---- Base EXP formula ----
                if (board.characterRecords[enemies[victimIndex].layer][5] == 0) {
                    // Variant 0 at level 3 gives 33 + 2 = 35; another variant gives 33 + 6 = 39.
                    exp = 11 * enemies[victimIndex].lifetime + (enemies[victimIndex].lifetime - 1);
                } else {
                    exp = 11 * enemies[victimIndex].lifetime + (enemies[victimIndex].lifetime - 1) * 3;
                }

                if (killCondition == 1) {
                    exp = exp * 2;
                } else if (killCondition == 2) {
                    // Truncates, so 35 becomes 52.
                    exp = exp * 3 / 2;
                }

                if (board.characterRecords[enemies[victimIndex].layer][6] > 0) {
                    exp = exp * 3 / 2;
                }
            }

            // Negative when the enemy is below the player; enemy 3 against player 10 gives -7,
            // which earns the reduced amount; below -11 it is plain exp, while -5 or above doubles it.
            int levelDiff = enemies[victimIndex].lifetime - player.lifetime;
            if (levelDiff < -11) {
                addExperience(exp, true);
            } else if (levelDiff < -5) {
                addExperience(exp * 2 - exp * 2 * 8 / 20, true);
            } else {
                addExperience(exp * 2, true);
            }

            if (killCondition >= 10 && killCondition < 50) {
                // Matches huntKind against the kill condition rather than the enemy kind, and
                // does not set comboTimer.
                if (questKind == 2 && huntKind == killCondition) {
                    huntKills++;
                    counter++;
                }
                updateActorState(killCondition, false);
            }
        }
    }

    /**
     * Loads resource recordId and restarts sceneRunner, but only when killedKind equals
     * requiredKind, which lets damageEnemy pass the killed kind and a required kind; recordId is
     * stored in scriptId before loadResource and restart run.
     */
    public void runKillScript(final int killedKind, int requiredKind, final int recordId) {
        if (TOKEN_ITEM != SplashCanvas.keyTable[1]) {
            return;
        }

        if (killedKind == requiredKind) {
            player.stance = 0;
            player.level = 0;
            sceneRunner.scriptId = recordId;
            game.loadRecord(19, recordId, 0, 0);
            sceneRunner.restart();
            // Switching to mode 3 comes last, after the menu has been reloaded and restarted.
            changeMode((byte) 3);
        }
    }

    /** Hook run at the start of every hit; it has no work of its own. */
    private void onEnemyHit() {
    }

    /** Takes a killed enemy out of play: the hero drops its link to it. */
    private void removeEnemy(Player e) {
        if (player.attached == e) {
            player.attached = null;
        }
    }

    /*
     * Runs one update of the units in enemies: a check of LOAD_SEED against SplashCanvas.keyTable[6], then a
     * walk over the first enemyCount entries. Non-solid units wander on a countdown; solid units
     * whose moveTimer has reached moveDuration either call processCommand or run a scripted attack
     * picked by board.characterRecords[layer][0]. An attack spans several calls: a decision pass (stance not
     * 2) rolls game.randomRange(0, 50), sets stance 2, zeroes actionFrame and stores animMode, target
     * tile and aimDirection. An execution pass (stance 2) then fires checkSpriteHit and addSprite on
     * fixed actionFrame values. Each unit not skipped by a continue ends with applyKnockback or
     * animateMove.
     */

    /**
     * Implements Screen and keeps its state in package-visible instance fields that updateActors reads
     * and writes directly. Several of these fields (aimDirection, aimedCol, aimedRow,
     * isCharging, escapeBlocked, comboStep) are single values shared by every unit in enemies, not
     * per-unit state, so one unit's decision pass can overwrite what another unit's execution pass
     * later reads within the same loop.
     */
    int idleTimer = 45;
    /**
     * dirDx and dirDy both have 13 entries, so one index in range for one array is in range for
     * the other; the two are read as a pair by index.
     */
    byte[] dirDy = new byte[]{-32, -32, -64, -32, -48, -80, -80, -59, -80, -96, -36, -62, -32};
    /**
     * Supplies game.currentMapId, whose value 145 switches the loop into its special branch, and
     * game.randomRange, which produces the single roll each decision pass uses to choose stance,
     * animMode and aimDirection.
     */
    /**
     * Row stride of tileIds: the cell of tile (column, row) is at row * mapWidth + column, so with
     * mapWidth 16 the tile (12, 3) is index 3 * 16 + 12 = 60. As a byte it is promoted to int in
     * that product before the index is formed.
     */
    /**
     * Read only by the kind 21 execution pass, where mapHeight - tileRow is passed as the second
     * row argument of checkSpriteHit; with tileRow 3 and mapHeight 12 that argument is 9.
     */
    /**
     * Flat row-major tile grid indexed through mapWidth; the kind 22 relocation writes 250 into
     * the cell a unit leaves and the unit's kind into the cell it moves to.
     */
    /**
     * board.characterRecords is indexed by a unit's layer; byte 0 of that row picks the attack script (21
     * to 32) and byte 9 is the code that must be at least 10 for any scripted attack and, for kind
     * 25, selects among values 14 to 17.
     */
    /**
     * Loop bound for updateActors; entries at or beyond this count are never visited, and the
     * count must not exceed enemies.length or the loop indexes past the array.
     */
    /**
     * Units visited in index order each call; order matters because they share aimDirection and
     * the target fields, and the currentMapId 145 branch addresses entries 1 and 2 directly, so that
     * mode needs at least three entries.
     */
    /**
     * Column of the player captured at decision time and read several calls later at the chosen
     * actionFrame, so a ranged effect lands where the player stood when the unit decided, not
     * where the player is when it fires.
     */
    /**
     * Row counterpart of aimedCol, captured from player.tileRow in the same decision steps and
     * consumed by the same addSprite and checkSpriteHit calls.
     */
    /**
     * Set true immediately before the kind 28 wedge and back to false after its healing step in
     * the same call, so it reads true only to code that runs between those two assignments, such
     * as the checkSpriteHit calls.
     */
    /**
     * Indexed by the same numbers later passed to addSprite (76, 83 to 103, 110 to 113); the
     * decision pass calls unlockArea for an index only while its entry is false, so each index is
     * requested at most until it flips.
     */
    /**
     * Its tileColumn and tileRow feed the distance tests of kinds 21 and 22 and are copied into
     * aimedCol and aimedRow when a ranged attack is chosen.
     */
    /**
     * Starts at -1 and is written by the decision passes of kinds 21, 23, 26, 27, 28 and 30 to 32,
     * then read by their execution passes to pick a tile pattern; being one shared field, the
     * value read is whatever the most recent decision in any unit left there.
     */
    int aimDirection = -1;
    /**
     * Compared against 5 while a kind 23 unit sits in stance 7 and reset to 0 when it leaves
     * stance 8; this method never increments it, so the stance 7 wait lasts until its value is
     * raised above 5 by other calls.
     */
    int chargeCount = 0;
    /**
     * Marks the kind 22 low-health phase; while true, kind 22 keeps re-facing and restores itself
     * when its health reaches zero, and kind 21's mode 2 calls applyDamage on frame 11 and clears
     * this flag on frame 13.
     */
    /**
     * Set and cleared together with isCharging by kind 22; while true the fallback after the
     * decision switch only lets kind 22 units call processCommand, and every other kind gets no
     * fallback command.
     */
    /**
     * True for as long as a kind 23 unit is in stance 7, cleared when that unit passes through
     * stance 8.
     */
    /**
     * Holds the kind 22 unit's health at the moment its low-health phase starts, and is written
     * back into health when that phase ends.
     */
    int savedHealth = 0;
    /**
     * Gate shared by kind 28 and the currentMapId 145 branch: kind 28's mode 2 only starts while it is
     * 0, its frame 10 raises it to 4, and in field 145 any value above 2 makes the loop call
     * wanderMonster on entries 1 and 2 and drop it back to 2.
     */
    /**
     * Read only by the kind 28 wedge, which adds damageTaken / (aimDirection % 2 + 3) * 2 back to
     * the unit's health.
     */
    /**
     * Receives the kind 21 unit's own tileColumn when it picks mode 2, alongside casterRow for its
     * row.
     */
    /**
     * True from frame 4 to frame 13 of the kind 21 mode 2 sequence, spanning the calls between the
     * column strike and the clearing of isCharging.
     */
    /**
     * Public, static and not final, so any code can change it; updateActors does nothing at all
     * unless it equals SplashCanvas.keyTable[6].
     */

    /**
     * Called once per update; each unit's attack sequence spans many calls because the decision
     * pass only records choices and resets actionFrame, while the execution pass acts on specific
     * actionFrame values that this method never advances itself.
     */
    public void updateActors() {
        // 校验值不匹配时直接返回
        if (LOAD_SEED != SplashCanvas.keyTable[6]) {
            // Returning here also skips the applyKnockback and animateMove calls at the loop end, so
            // no entry of enemies changes during a call with a mismatch.
            return;
        }

        // From the facing switch: frontCol and frontRow are the column and row steps to the tile
        // in front of the unit, flankCol and flankRow the column and row steps to one side; they
        // are assigned only inside the code >= 10 branch, and every read sits in that same branch,
        // which satisfies Java's definite-assignment rule.
        int frontCol;
        int flankCol;
        int frontRow;
        int flankRow;

        // 遍历敌人数组
        for (int i = 0; i < enemyCount; i++) {
            // In field 145 the non-solid test below has no else, so when comboStep is 2 or lower
            // even non-solid units fall through to the full decision and execution logic instead
            // of the wander countdown used in other fields.
            if (game.currentMapId == 145) {
                // Requires enemies to have at least indices 1 and 2; the check uses the current
                // unit's solid flag, yet the wander calls always target entries 1 and 2 whatever i
                // is.
                if (comboStep > 2 && !enemies[i].solid) {
                    wanderMonster(enemies[1]);
                    wanderMonster(enemies[2]);
                    // Because comboStep drops to 2 at once, only the first non-solid unit visited
                    // in a call triggers the two wanderMonster calls, unless a kind 28 unit
                    // visited earlier in the same loop raises comboStep to 4 again before a later
                    // non-solid unit is reached.
                    comboStep = 2;
                    // The continue skips this unit's own decision and its applyKnockback or
                    // animateMove at the loop end for this call.
                    continue;
                }
            } else if (!enemies[i].solid) {
                if (enemies[i].active) {
                    // Decremented once per call and only while active; it is never raised in this
                    // method, so once it is at or below zero wanderMonster is called on every call
                    // until counter is set higher again by wanderMonster or other code.
                    enemies[i].counter--;
                    if (enemies[i].counter <= 0) {
                        wanderMonster(enemies[i]);
                    }
                }
                // Skipping to the next unit also skips applyKnockback and animateMove, so non-solid
                // units outside field 145 are moved only through wanderMonster.
                continue;
            }

            // Byte 9 of the unit's characterRecords row; values of 10 and above enable the scripted attack
            // branch below, and kind 25 further reads 14, 15, 16 or 17 from it to pick its effect.
            byte code = board.characterRecords[enemies[i].layer][9];
            // Decisions and attack frames are only processed on a call where the two timers are
            // equal; on every other call the unit goes straight to the movement step at the loop
            // end.
            if (enemies[i].limit == enemies[i].size) {
                if (enemies[i].skipTurn) {
                    // A set skipTurn swallows exactly one otherwise eligible call: it is cleared
                    // and nothing else happens for this unit until the movement step.
                    enemies[i].skipTurn = false;
                } else {
                    // A negative moveStep means no stepped move is pending; the same field picks
                    // applyKnockback or animateMove at the loop end, so a unit in mid-step never
                    // decides or attacks.
                    if (enemies[i].targetSlot < 0) {
                        // Units whose code is below 10 skip all scripted attacks and call
                        // processCommand directly in the else at the end.
                        if (code >= 10) {
                            // All four offsets start at zero so that a direction outside 0 to 3
                            // leaves them zero and every front or side tile collapses onto the
                            // unit's own tile.
                            flankRow = 0;
                            frontRow = 0;
                            flankCol = 0;
                            frontCol = 0;
                            // 根据朝向设置前方与侧向的偏移量
                            switch (enemies[i].mode) {
                                // Direction 0 faces up the grid: a unit at (5, 5) has its front
                                // tile at (5, 4), its side tiles at (6, 4) and (4, 4), and its
                                // two-ahead tile at (5, 3).
                                case 0:
                                    frontRow = -1;
                                    flankCol = 1;
                                    break;
                                // Direction 1 faces toward higher columns with the side axis along
                                // rows: from (5, 5) the front is (6, 5) and the sides are (6, 6)
                                // and (6, 4).
                                case 1:
                                    frontCol = 1;
                                    flankRow = 1;
                                    break;
                                // Direction 2 mirrors direction 0: from (5, 5) the front is (5, 6)
                                // and the sides are (6, 6) and (4, 6).
                                case 2:
                                    frontRow = 1;
                                    flankCol = 1;
                                    break;
                                // Direction 3 mirrors direction 1: from (5, 5) the front is (4, 5)
                                // and the sides are (4, 6) and (4, 4).
                                case 3:
                                    frontCol = -1;
                                    flankRow = 1;
                                    break;
                                default:
                                    break;
                            }

                            // Byte 0 of the unit's characterRecords row selects which of the scripted
                            // cases 21 to 32 runs; any other value takes the default branches and
                            // only reaches the processCommand fallback.
                            byte kind = board.characterRecords[enemies[i].layer][0];
                            // Stance 2 marks a unit already committed to an attack; any other
                            // stance takes this decision pass, and most cases move the unit into
                            // stance 2 with actionFrame 0 so that the next calls take the
                            // execution pass.
                            if (enemies[i].stance != 2) {
                                // One roll per unit per eligible call; only rolls below 10 lead to
                                // an attack choice, and the thresholds inside each case split that
                                // low range into sub-choices.
                                int roll = game.randomRange(0, 50);
                                switch (kind) {
                                    // Kind 21 decides from the player's distance: a row gap of at
                                    // most 1 means a melee swing aimed by column gap, otherwise a
                                    // ranged move if isInRange accepts the unit's tile with
                                    // arguments 1 and 15.
                                    case 21:
                                        if (roll < 10) {
                                            enemies[i].stance = 2;
                                            enemies[i].level = 0;
                                            // 判断目标是否在攻击范围内
                                            if (player.tileRow - enemies[i].tileRow < 2 && player.tileRow
                                                    - enemies[i].tileRow > -2) {
                                                // The column gap picks aimDirection: gap -1 to 1
                                                // gives 1, gap 2 or 3 gives 0, gap -3 or -2 gives 2;
                                                // a gap of 4 or more in either direction leaves
                                                // aimDirection at its previous value.
                                                if (roll < 8) {
                                                    if (player.tileColumn - enemies[i].tileColumn < 2 && player.tileColumn
                                                            - enemies[i].tileColumn > -2) {
                                                        aimDirection = 1;
                                                    } else if (player.tileColumn - enemies[i].tileColumn > 1 && player.tileColumn
                                                            - enemies[i].tileColumn < 4) {
                                                        aimDirection = 0;
                                                    } else if (player.tileColumn - enemies[i].tileColumn < -1 && player.tileColumn
                                                            - enemies[i].tileColumn > -4) {
                                                        aimDirection = 2;
                                                    }
                                                } else {
                                                    // A roll of 8 or 9 with the player close by captures
                                                    // the player's tile for mode 1, whose addSprite 78
                                                    // fires at that captured tile on frame 7.
                                                    aimedCol = player.tileColumn;
                                                    aimedRow = player.tileRow;
                                                    enemies[i].facing = 1;
                                                }
                                            }
                                            else if (isInRange(enemies[i].tileColumn, enemies[i].tileRow, 1, 15)) {
                                                // Reached only when the row gap is 2 or more; rolls
                                                // below 8 choose mode 1 at the captured tile, rolls
                                                // 8 and 9 choose mode 2.
                                                if (roll < 8) {
                                                    aimedCol = player.tileColumn;
                                                    aimedRow = player.tileRow;
                                                    enemies[i].facing = 1;
                                                } else {
                                                    enemies[i].facing = 2;
                                                    aimedCol = player.tileColumn;
                                                    aimedRow = player.tileRow;
                                                    // Mode 2 additionally records the unit's own tile in
                                                    // casterCol and casterRow; the execution pass for
                                                    // mode 2 strikes along the unit's own column.
                                                    casterCol = enemies[i].tileColumn;
                                                    casterRow = enemies[i].tileRow;
                                                }
                                            }
                                        }
                                        break;
                                    case 22:
                                        // The isCharging branch runs on every kind 22 decision
                                        // pass while the phase lasts, whatever the roll, because
                                        // the health check below sits outside the roll test.
                                        if (isCharging) {
                                            if (roll < 10) {
                                                enemies[i].stance = 2;
                                                enemies[i].level = 0;
                                                // animFrame 1 to 4 maps to direction 0 to 3; an
                                                // animFrame of 0 or less falls back to direction 2.
                                                if (enemies[i].animFrame > 0) {
                                                    enemies[i].mode = (byte) (enemies[i].animFrame - 1);
                                                } else {
                                                    enemies[i].mode = 2;
                                                }
                                            }
                                            // Ends the low-health phase: with maxHealth 50 and
                                            // savedHealth 100, health becomes 100 and maxHealth
                                            // 500, undoing the division by 10 applied when the
                                            // phase began.
                                            if (enemies[i].health <= 0) {
                                                escapeBlocked = false;
                                                isCharging = false;
                                                enemies[i].health = savedHealth;
                                                enemies[i].maxHealth = enemies[i].maxHealth * 10;
                                                // The old cell must be cleared while tileColumn and
                                                // tileRow still hold the old tile, because the index
                                                // is computed from them; with mapWidth 16 a unit at
                                                // (4, 7) clears index 116.
                                                tileIds[enemies[i].tileRow * mapWidth + enemies[i].tileColumn] = 250;
                                                enemies[i].tileColumn = 12;
                                                enemies[i].tileRow = 3;
                                                // After the coordinates change to (12, 3) the same
                                                // formula addresses the new cell, which receives the
                                                // unit's kind, and placeSprite then runs with the
                                                // updated tile.
                                                tileIds[enemies[i].tileRow * mapWidth + enemies[i].tileColumn] = enemies[i].kind;
                                                alignToTile(enemies[i]);
                                            }
                                        } else {
                                            if (roll < 10) {
                                                enemies[i].stance = 2;
                                                enemies[i].level = 0;
                                                // Inside the range given by isInRange with arguments
                                                // 2 and 1, rolls 0 to 4 choose mode 1 only when the
                                                // column gap to the player is within 2, and a roll
                                                // of exactly 8 can start the low-health phase.
                                                if (isInRange(enemies[i].tileColumn, enemies[i].tileRow, 2, 1)) {
                                                    if (roll < 5) {
                                                        // The column gap test is symmetric: a unit at column
                                                        // 6 accepts player columns 4 to 8; outside that span
                                                        // the roll still sets stance 2 but no mode is
                                                        // chosen.
                                                        if (enemies[i].tileColumn
                                                                - player.tileColumn >= -2
                                                                && enemies[i].tileColumn
                                                                - player.tileColumn <= 2) {
                                                            enemies[i].facing = 1;
                                                        }
                                                    } else if (roll == 8
                                                            && enemies[i].health <= enemies[i].maxHealth / 5) {
                                                        // Starting the phase saves the current health,
                                                        // divides maxHealth by 10 and refills health to that
                                                        // smaller value: health 100 of 500 becomes
                                                        // savedHealth 100, maxHealth 50, health 50.
                                                        isCharging = true;
                                                        escapeBlocked = true;
                                                        savedHealth = enemies[i].health;
                                                        enemies[i].maxHealth = enemies[i].maxHealth / 10;
                                                        enemies[i].health = enemies[i].maxHealth;
                                                    }
                                                } else if (roll < 5) {
                                                    if (enemies[i].tileColumn
                                                            - player.tileColumn >= -2
                                                            && enemies[i].tileColumn
                                                            - player.tileColumn <= 2) {
                                                        enemies[i].facing = 1;
                                                    }
                                                } else if (roll <= 6) {
                                                    if (enemies[i].health <= enemies[i].maxHealth / 5) {
                                                        isCharging = true;
                                                        escapeBlocked = true;
                                                        savedHealth = enemies[i].health;
                                                        enemies[i].maxHealth = enemies[i].maxHealth / 10;
                                                        enemies[i].health = enemies[i].maxHealth;
                                                    } else {
                                                        enemies[i].facing = 1;
                                                    }
                                                }
                                            }
                                        }
                                        break;
                                    case 23:
                                        // A kind 23 unit in stance 7 skips the roll logic entirely
                                        // and waits until chargeCount exceeds 5; it keeps isLocked
                                        // true on every call of the wait.
                                        if (enemies[i].stance == 7) {
                                            isLocked = true;
                                            if (chargeCount > 5) {
                                                enemies[i].level = 0;
                                                enemies[i].stance = 8;
                                            }
                                        } else if (enemies[i].stance == 8) {
                                            isLocked = false;
                                            chargeCount = 0;
                                            enemies[i].stance = 2;
                                            enemies[i].level = 0;
                                            enemies[i].health += enemies[i].maxHealth / 10;
                                        } else if (roll < 10) {
                                            enemies[i].stance = 2;
                                            enemies[i].level = 0;
                                            // Inside the range given by isInRange with arguments 1
                                            // and 1, rolls 0 and 1 choose mode 1 with aimDirection
                                            // equal to the roll, rolls 2 and 3 choose mode 2;
                                            // rolls 4 to 9 only set stance 2.
                                            if (isInRange(enemies[i].tileColumn, enemies[i].tileRow, 1, 1)) {
                                                if (roll < 2) {
                                                    enemies[i].facing = 1;
                                                    aimedCol = player.tileColumn;
                                                    aimedRow = player.tileRow;
                                                    aimDirection = roll;
                                                } else if (roll < 4) {
                                                    enemies[i].facing = 2;
                                                    aimedCol = player.tileColumn;
                                                    aimedRow = player.tileRow;
                                                }
                                            } else if (roll < 3) {
                                                enemies[i].facing = 1;
                                                aimedCol = player.tileColumn;
                                                aimedRow = player.tileRow;
                                                aimDirection = roll;
                                            } else if (roll < 6) {
                                                enemies[i].facing = 2;
                                                aimedCol = player.tileColumn;
                                                aimedRow = player.tileRow;
                                            } else if (enemies[i].health < enemies[i].maxHealth / 10) {
                                                enemies[i].stance = 7;
                                                enemies[i].level = 0;
                                            }
                                        }
                                        break;
                                    case 24:
                                        // Kind 24 only sets stance 2 when isInRange with arguments
                                        // 2 and 2 holds; rolls 0 and 1 choose mode 1, 2 and 3 mode
                                        // 3, 4 and 5 mode 2, and 6 to 9 keep animMode as it was.
                                        if (roll < 10) {
                                            if (isInRange(enemies[i].tileColumn, enemies[i].tileRow, 2, 2)) {
                                                enemies[i].stance = 2;
                                                enemies[i].level = 0;
                                                if (roll < 2) {
                                                    enemies[i].facing = 1;
                                                } else if (roll < 4) {
                                                    enemies[i].facing = 3;
                                                } else if (roll < 6) {
                                                    enemies[i].facing = 2;
                                                }
                                            } else {
                                                // Out of range, rolls 0 and 1 still commit to stance
                                                // 2 with mode 3, while rolls 2 to 9 put the unit in
                                                // stance 0, so it leaves the execution pass and
                                                // decides again on its next eligible call.
                                                enemies[i].level = 0;
                                                if (roll < 2) {
                                                    enemies[i].stance = 2;
                                                    enemies[i].level = 0;
                                                    enemies[i].facing = 3;
                                                } else {
                                                    enemies[i].stance = 0;
                                                    enemies[i].level = 0;
                                                }
                                            }
                                        }
                                        break;
                                    case 25:
                                        // Kind 25 commits to stance 2 on any roll below 10; the
                                        // captured player tile is used by both modes, whose
                                        // effects are chosen at execution time by code 14 to 17.
                                        if (roll < 10) {
                                            enemies[i].stance = 2;
                                            enemies[i].level = 0;
                                            if (isInRange(enemies[i].tileColumn, enemies[i].tileRow, 2, 2)) {
                                                if (roll < 4) {
                                                    enemies[i].facing = 1;
                                                    aimedCol = player.tileColumn;
                                                    aimedRow = player.tileRow;
                                                } else if (roll < 6) {
                                                    enemies[i].facing = 2;
                                                    aimedCol = player.tileColumn;
                                                    aimedRow = player.tileRow;
                                                }
                                            } else if (roll < 6) {
                                                enemies[i].facing = 2;
                                                aimedCol = player.tileColumn;
                                                aimedRow = player.tileRow;
                                            }
                                        }
                                        break;
                                    case 26:
                                        // Kind 26 stores aimDirection as roll - 3: in range, rolls
                                        // 8 and 9 give 5 and 6; out of range, rolls 0 to 5 give -3
                                        // to 2.
                                        if (roll < 10) {
                                            enemies[i].stance = 2;
                                            enemies[i].level = 0;
                                            if (isInRange(enemies[i].tileColumn, enemies[i].tileRow, 2, 2)) {
                                                // Rolls 0 to 3 in range only set stance 2 and reset
                                                // actionFrame, leaving animMode unchanged.
                                                if (roll < 4) {
                                                } else if (roll < 8) {
                                                    enemies[i].facing = 1;
                                                } else {
                                                    aimDirection = roll - 3;
                                                    enemies[i].facing = 2;
                                                }
                                            } else if (roll < 6) {
                                                aimDirection = roll - 3;
                                                enemies[i].facing = 2;
                                            }
                                        }
                                        break;
                                    case 27:
                                        // Kind 27 in range: rolls 0 to 3 set only stance 2, rolls
                                        // 4 to 7 choose mode 1, rolls 8 and 9 choose mode 2 at the
                                        // captured tile with aimDirection 8 or 9.
                                        if (roll < 10) {
                                            enemies[i].stance = 2;
                                            enemies[i].level = 0;
                                            if (isInRange(enemies[i].tileColumn, enemies[i].tileRow, 2, 2)) {
                                                if (roll < 4) {
                                                } else if (roll < 8) {
                                                    enemies[i].facing = 1;
                                                } else {
                                                    aimedCol = player.tileColumn;
                                                    aimedRow = player.tileRow;
                                                    enemies[i].facing = 2;
                                                    // An aimDirection of 8 or 9 is not below 2, so the
                                                    // mode 2 execution takes its cross-shaped branch;
                                                    // out of range, mode 2 keeps whatever aimDirection
                                                    // was left by an earlier decision.
                                                    aimDirection = roll;
                                                }
                                            } else if (roll < 6) {
                                                aimedCol = player.tileColumn;
                                                aimedRow = player.tileRow;
                                                enemies[i].facing = 2;
                                            }
                                        }
                                        break;
                                    case 28:
                                        // Kind 28 does not consult isInRange: roll 0 can start
                                        // mode 2, and rolls 1 to 4 start mode 1 with aimDirection
                                        // equal to the roll.
                                        if (roll < 10) {
                                            enemies[i].stance = 2;
                                            enemies[i].level = 0;
                                            if (roll < 1) {
                                                // Mode 2 only starts while comboStep is 0; its frame
                                                // 10 raises comboStep to 4, so a second mode 2
                                                // cannot begin until comboStep returns to 0.
                                                if (comboStep == 0) {
                                                    enemies[i].facing = 2;
                                                }
                                            } else if (roll < 5) {
                                                enemies[i].facing = 1;
                                                aimDirection = roll;
                                            }
                                        }
                                        break;
                                    case 29:
                                        // Kind 29 commits to stance 2 on rolls below 10 but picks
                                        // mode 1 only in range with a roll below 4.
                                        if (roll < 10) {
                                            enemies[i].stance = 2;
                                            enemies[i].level = 0;
                                            if (isInRange(enemies[i].tileColumn, enemies[i].tileRow, 2, 2)
                                                    && roll < 4) {
                                                enemies[i].facing = 1;
                                                // Index 76 is the same number the mode 1 execution
                                                // later passes to addSprite, so unlockArea(76) runs
                                                // during the decision, ahead of the frame that uses
                                                // it.
                                                if (!unlocked[76]) {
                                                    unlockArea(76);
                                                }
                                            }
                                        }
                                        break;
                                    case 30:
                                    case 31:
                                    case 32:
                                        // Kinds 30 to 32 share one decision: in range, rolls 0 to
                                        // 3 set aimDirection to roll % 2 (0, 1, 0, 1) without
                                        // choosing a mode, rolls 4 and 5 choose mode 2, and rolls
                                        // 6 to 9 choose mode 1.
                                        if (roll < 10) {
                                            enemies[i].stance = 2;
                                            enemies[i].level = 0;
                                            if (isInRange(enemies[i].tileColumn, enemies[i].tileRow, 2, 2)) {
                                                if (roll < 4) {
                                                    aimDirection = roll % 2;
                                                } else if (roll < 6) {
                                                    aimedCol = player.tileColumn;
                                                    aimedRow = player.tileRow;
                                                    enemies[i].facing = 2;
                                                    // For kind 30 the unlocked indices 84 to 87 cover 84
                                                    // + direction for directions 0 to 3, matching the
                                                    // addSprite id used on frame 1 of its mode 2.
                                                    if (kind == 30) {
                                                        if (!unlocked[84]) {
                                                            unlockArea(84);
                                                        }
                                                        if (!unlocked[85]) {
                                                            unlockArea(85);
                                                        }
                                                        if (!unlocked[86]) {
                                                            unlockArea(86);
                                                        }
                                                        if (!unlocked[87]) {
                                                            unlockArea(87);
                                                        }
                                                    } else if (kind == 31) {
                                                        if (!unlocked[88]) {
                                                            unlockArea(88);
                                                        }
                                                        if (!unlocked[89]) {
                                                            unlockArea(89);
                                                        }
                                                        if (!unlocked[90]) {
                                                            unlockArea(90);
                                                        }
                                                        if (!unlocked[91]) {
                                                            unlockArea(91);
                                                        }
                                                        if (!unlocked[110]) {
                                                            unlockArea(110);
                                                        }
                                                        if (!unlocked[111]) {
                                                            unlockArea(111);
                                                        }
                                                        if (!unlocked[112]) {
                                                            unlockArea(112);
                                                        }
                                                        if (!unlocked[113]) {
                                                            unlockArea(113);
                                                        }
                                                    } else if (kind == 32) {
                                                        if (!unlocked[100]) {
                                                            unlockArea(100);
                                                        }
                                                        if (!unlocked[101]) {
                                                            unlockArea(101);
                                                        }
                                                        if (!unlocked[102]) {
                                                            unlockArea(102);
                                                        }
                                                        if (!unlocked[103]) {
                                                            unlockArea(103);
                                                        }
                                                    }
                                                } else {
                                                    // Mode 1 unlocks follow the same pattern: 83 for
                                                    // kind 30, 92 to 95 for kind 31 and 96 to 99 for
                                                    // kind 32, matching their mode 1 addSprite ids.
                                                    enemies[i].facing = 1;
                                                    if (kind == 30) {
                                                        if (!unlocked[83]) {
                                                            unlockArea(83);
                                                        }
                                                    } else if (kind == 31) {
                                                        if (!unlocked[92]) {
                                                            unlockArea(92);
                                                        }
                                                        if (!unlocked[93]) {
                                                            unlockArea(93);
                                                        }
                                                        if (!unlocked[94]) {
                                                            unlockArea(94);
                                                        }
                                                        if (!unlocked[95]) {
                                                            unlockArea(95);
                                                        }
                                                    } else if (kind == 32) {
                                                        if (!unlocked[96]) {
                                                            unlockArea(96);
                                                        }
                                                        if (!unlocked[97]) {
                                                            unlockArea(97);
                                                        }
                                                        if (!unlocked[98]) {
                                                            unlockArea(98);
                                                        }
                                                        if (!unlocked[99]) {
                                                            unlockArea(99);
                                                        }
                                                    }
                                                }
                                            } else if (kind == 31
                                                    && roll < 6) {
                                                // Out of range only kind 31 acts, choosing mode 2 on
                                                // rolls 0 to 5 with the same eight unlocks as in
                                                // range; kinds 30 and 32 out of range only set
                                                // stance 2.
                                                aimedCol = player.tileColumn;
                                                aimedRow = player.tileRow;
                                                enemies[i].facing = 2;
                                                if (!unlocked[88]) {
                                                    unlockArea(88);
                                                }
                                                if (!unlocked[89]) {
                                                    unlockArea(89);
                                                }
                                                if (!unlocked[90]) {
                                                    unlockArea(90);
                                                }
                                                if (!unlocked[91]) {
                                                    unlockArea(91);
                                                }
                                                if (!unlocked[110]) {
                                                    unlockArea(110);
                                                }
                                                if (!unlocked[111]) {
                                                    unlockArea(111);
                                                }
                                                if (!unlocked[112]) {
                                                    unlockArea(112);
                                                }
                                                if (!unlocked[113]) {
                                                    unlockArea(113);
                                                }
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }

                                // Fallback after the decision: while escapeBlocked is set only
                                // kind 22 units with animMode 0 call processCommand; otherwise
                                // kind 21 with animMode 0 calls processShortCommand, and every
                                // kind except 22 and 23 with animMode 0 calls processCommand.
                                if (escapeBlocked) {
                                    if (enemies[i].facing == 0
                                            && kind == 22) {
                                        // animMode is not reset in this method, so animMode 0 here
                                        // means neither this decision nor any earlier value gave
                                        // the unit a special mode.
                                        processCommand(enemies[i]);
                                    }
                                } else if (enemies[i].facing == 0
                                        && kind == 21) {
                                    processShortCommand(enemies[i]);
                                } else if (enemies[i].facing == 0
                                        && kind != 22
                                        && kind != 23) {
                                    processCommand(enemies[i]);
                                }
                            } else {
                                // The execution pass re-reads characterRecords byte 0 rather than kind,
                                // which is declared only in the decision branch.
                                switch (board.characterRecords[enemies[i].layer][0]) {
                                    case 21:
                                        if (enemies[i].facing == 0
                                                && enemies[i].stance == 2) {
                                            // Each aimDirection fires on one frame only: aim 0 on
                                            // frame 4 over columns +2 to +3, aim 1 on frame 5 over
                                            // columns -1 to +1, aim 2 on frame 4 over columns -3
                                            // to -2, all on the row below the unit's tileRow.
                                            if (aimDirection == 0) {
                                                if (enemies[i].level == 4) {
                                                    checkSpriteHit(
                                                            enemies[i].tileColumn + 2,
                                                            enemies[i].tileRow + 1,
                                                            enemies[i].tileColumn + 3,
                                                            enemies[i].tileRow + 1,
                                                            -enemies[i].lifetime);
                                                }
                                            } else if (aimDirection == 1) {
                                                if (enemies[i].level == 5) {
                                                    checkSpriteHit(
                                                            enemies[i].tileColumn - 1,
                                                            enemies[i].tileRow + 1,
                                                            enemies[i].tileColumn + 1,
                                                            enemies[i].tileRow + 1,
                                                            -enemies[i].lifetime);
                                                }
                                            } else if (aimDirection == 2) {
                                                if (enemies[i].level == 4) {
                                                    checkSpriteHit(
                                                            enemies[i].tileColumn - 3,
                                                            enemies[i].tileRow + 1,
                                                            enemies[i].tileColumn - 2,
                                                            enemies[i].tileRow + 1,
                                                            -enemies[i].lifetime);
                                                }
                                            }
                                        } else if (enemies[i].facing == 1) {
                                            // Mode 1 places sprite 78 at the tile captured during
                                            // the decision on frame 7, passing three times the
                                            // negated power as its last argument.
                                            if (enemies[i].level == 7) {
                                                queueAction(
                                                        78,
                                                        aimedCol,
                                                        aimedRow,
                                                        0,
                                                        0,
                                                        (byte) -1,
                                                        -enemies[i].lifetime * 3);
                                            }
                                        } else if (enemies[i].facing == 2
                                                && enemies[i].level == 4) {
                                            // eventLocked goes true on frame 4 and stays true
                                            // until frame 13 below.
                                            eventLocked = true;
                                            // Strikes along the unit's own column, passing tileRow
                                            // and mapHeight - tileRow as the two row arguments:
                                            // tileRow 3 with mapHeight 12 passes rows 3 and 9.
                                            checkSpriteHit(
                                                    enemies[i].tileColumn,
                                                    enemies[i].tileRow,
                                                    enemies[i].tileColumn,
                                                    mapHeight - enemies[i].tileRow,
                                                    -enemies[i].lifetime);
                                        } else if (enemies[i].facing == 2
                                                && enemies[i].level == 11) {
                                            // applyDamage only runs if isCharging is true on frame
                                            // 11; that flag is the one kind 22 sets, so the effect
                                            // depends on another unit's phase.
                                            if (isCharging) {
                                                applyDamage(
                                                        -enemies[i].lifetime,
                                                        false);
                                            }
                                        } else if (enemies[i].facing == 2
                                                && enemies[i].level == 13) {
                                            // Frame 13 ends the sequence by clearing both
                                            // eventLocked and the shared isCharging flag, which
                                            // also ends the charging state of any kind 22 unit.
                                            eventLocked = false;
                                            isCharging = false;
                                        }
                                        break;
                                    case 22:
                                        if (enemies[i].facing == 0
                                                && enemies[i].stance == 2) {
                                            if (enemies[i].level == 4) {
                                                // Frame 4 spans columns -1 to +1 around the unit and
                                                // the front row plus the row after it: facing 0 at
                                                // (5, 5) passes (4, 4) and (6, 5).
                                                checkSpriteHit(
                                                        enemies[i].tileColumn - 1,
                                                        enemies[i].tileRow + frontRow,
                                                        enemies[i].tileColumn + 1,
                                                        enemies[i].tileRow + frontRow + 1,
                                                        -enemies[i].lifetime);
                                            }
                                        } else if (enemies[i].facing == 1) {
                                            // Mode 1 places two sprites on the front tile on
                                            // consecutive frames, 81 on frame 6 and 82 on frame 7,
                                            // each with twice the negated power; they differ in
                                            // the sixth argument, -1 for 81 and 2 for 82.
                                            if (enemies[i].level == 6) {
                                                queueAction(
                                                        81,
                                                        enemies[i].tileColumn + frontCol,
                                                        enemies[i].tileRow + frontRow,
                                                        0,
                                                        0,
                                                        (byte) -1,
                                                        -enemies[i].lifetime * 2);
                                            } else if (enemies[i].level == 7) {
                                                queueAction(
                                                        82,
                                                        enemies[i].tileColumn + frontCol,
                                                        enemies[i].tileRow + frontRow,
                                                        0,
                                                        0,
                                                        (byte) 2,
                                                        -enemies[i].lifetime * 2);
                                            }
                                        }
                                        break;
                                    case 23:
                                        if (enemies[i].facing == 0
                                                && enemies[i].stance == 2) {
                                            // Frame 4 passes the front tile and the tile one row
                                            // past it in the same column: facing 1 at (5, 5)
                                            // passes (6, 5) and (6, 6).
                                            if (enemies[i].level == 4) {
                                                checkSpriteHit(
                                                        enemies[i].tileColumn + frontCol,
                                                        enemies[i].tileRow + frontRow,
                                                        enemies[i].tileColumn + frontCol,
                                                        enemies[i].tileRow + frontRow + 1,
                                                        -enemies[i].lifetime);
                                            }
                                        } else if (enemies[i].facing == 1) {
                                            if (enemies[i].level == 5) {
                                                // Sprite 80 gets amount 0; the three following calls
                                                // cover rows aimedRow - 1 to + 1 with columns
                                                // aimedCol - 1 to + 1, a 3 by 3 block around the
                                                // captured tile at three times power.
                                                queueAction(
                                                        80,
                                                        aimedCol,
                                                        aimedRow,
                                                        0,
                                                        0,
                                                        (byte) -1,
                                                        0);
                                                checkSpriteHit(
                                                        aimedCol - 1,
                                                        aimedRow - 1,
                                                        aimedCol + 1,
                                                        aimedRow - 1,
                                                        -enemies[i].lifetime * 3);
                                                checkSpriteHit(
                                                        aimedCol - 1,
                                                        aimedRow,
                                                        aimedCol + 1,
                                                        aimedRow,
                                                        -enemies[i].lifetime * 3);
                                                checkSpriteHit(
                                                        aimedCol - 1,
                                                        aimedRow + 1,
                                                        aimedCol + 1,
                                                        aimedRow + 1,
                                                        -enemies[i].lifetime * 3);
                                            }
                                        } else if (enemies[i].facing == 2) {
                                            // Fires on frames 5, 7, 9 and every later odd frame
                                            // for as long as actionFrame keeps counting in mode 2,
                                            // so the burst repeats each second frame.
                                            if (enemies[i].level >= 5
                                                    && enemies[i].level % 2 == 1) {
                                                // Five sprites 79 form an X around the captured
                                                // tile: with the target at (6, 4) they land on (7,
                                                // 5), (5, 3), (6, 4), (7, 3) and (5, 5), each
                                                // carrying twice the negated power.
                                                queueAction(
                                                        79,
                                                        aimedCol + 1,
                                                        aimedRow + 1,
                                                        0,
                                                        0,
                                                        (byte) -1,
                                                        -enemies[i].lifetime * 2);
                                                queueAction(
                                                        79,
                                                        aimedCol - 1,
                                                        aimedRow - 1,
                                                        0,
                                                        0,
                                                        (byte) -1,
                                                        -enemies[i].lifetime * 2);
                                                queueAction(
                                                        79,
                                                        aimedCol,
                                                        aimedRow,
                                                        0,
                                                        0,
                                                        (byte) -1,
                                                        -enemies[i].lifetime * 2);
                                                queueAction(
                                                        79,
                                                        aimedCol + 1,
                                                        aimedRow - 1,
                                                        0,
                                                        0,
                                                        (byte) -1,
                                                        -enemies[i].lifetime * 2);
                                                queueAction(
                                                        79,
                                                        aimedCol - 1,
                                                        aimedRow + 1,
                                                        0,
                                                        0,
                                                        (byte) -1,
                                                        -enemies[i].lifetime * 2);
                                            }
                                        }
                                        break;
                                    case 24:
                                        if (enemies[i].facing == 0
                                                && enemies[i].stance == 2) {
                                            // The basic stance 2 strike of kinds 24 to 29 uses
                                            // frame 3 and only the front tile, e.g. (5, 4) for a
                                            // unit at (5, 5) facing 0.
                                            if (enemies[i].level == 3) {
                                                checkSpriteHit(
                                                        enemies[i].tileColumn + frontCol,
                                                        enemies[i].tileRow + frontRow,
                                                        enemies[i].tileColumn + frontCol,
                                                        enemies[i].tileRow + frontRow,
                                                        -enemies[i].lifetime);
                                            }
                                        } else if (enemies[i].facing == 1) {
                                            // The 3 by 3 block around the unit is struck three
                                            // times, on frames 6, 8 and 10, each at twice the
                                            // power.
                                            if (enemies[i].level == 6
                                                    || enemies[i].level == 8
                                                    || enemies[i].level == 10) {
                                                if (enemies[i].level == 6) {
                                                    // startAction is called only on the first of the
                                                    // three frames, with direction % 2 (0 for directions
                                                    // 0 and 2, 1 for directions 1 and 3) and 4.
                                                    startAction(enemies[i].mode % 2, 4);
                                                }
                                                checkSpriteHit(
                                                        enemies[i].tileColumn - 1,
                                                        enemies[i].tileRow - 1,
                                                        enemies[i].tileColumn + 1,
                                                        enemies[i].tileRow - 1,
                                                        -enemies[i].lifetime * 2);
                                                checkSpriteHit(
                                                        enemies[i].tileColumn - 1,
                                                        enemies[i].tileRow,
                                                        enemies[i].tileColumn + 1,
                                                        enemies[i].tileRow,
                                                        -enemies[i].lifetime * 2);
                                                checkSpriteHit(
                                                        enemies[i].tileColumn - 1,
                                                        enemies[i].tileRow + 1,
                                                        enemies[i].tileColumn + 1,
                                                        enemies[i].tileRow + 1,
                                                        -enemies[i].lifetime * 2);
                                            }
                                        } else if (enemies[i].facing == 2) {
                                            // On frame 8 startAction runs, then six single-tile
                                            // strikes form a wedge: for a unit at (5, 5) facing 0
                                            // they hit (5, 4), (6, 4), (4, 4), (5, 3), (7, 3) and
                                            // (3, 3) at three times power.
                                            if (enemies[i].level == 8) {
                                                startAction(enemies[i].mode % 2, 4);
                                                checkSpriteHit(
                                                        enemies[i].tileColumn + frontCol,
                                                        enemies[i].tileRow + frontRow,
                                                        enemies[i].tileColumn + frontCol,
                                                        enemies[i].tileRow + frontRow,
                                                        -enemies[i].lifetime * 3);
                                                checkSpriteHit(
                                                        enemies[i].tileColumn + frontCol + flankCol,
                                                        enemies[i].tileRow + frontRow + flankRow,
                                                        enemies[i].tileColumn + frontCol + flankCol,
                                                        enemies[i].tileRow + frontRow + flankRow,
                                                        -enemies[i].lifetime * 3);
                                                checkSpriteHit(
                                                        enemies[i].tileColumn + frontCol - flankCol,
                                                        enemies[i].tileRow + frontRow - flankRow,
                                                        enemies[i].tileColumn + frontCol - flankCol,
                                                        enemies[i].tileRow + frontRow - flankRow,
                                                        -enemies[i].lifetime * 3);
                                                checkSpriteHit(
                                                        enemies[i].tileColumn + frontCol * 2,
                                                        enemies[i].tileRow + frontRow * 2,
                                                        enemies[i].tileColumn + frontCol * 2,
                                                        enemies[i].tileRow + frontRow * 2,
                                                        -enemies[i].lifetime * 3);
                                                checkSpriteHit(
                                                        enemies[i].tileColumn + (frontCol + flankCol) * 2,
                                                        enemies[i].tileRow + (frontRow + flankRow) * 2,
                                                        enemies[i].tileColumn + (frontCol + flankCol) * 2,
                                                        enemies[i].tileRow + (frontRow + flankRow) * 2,
                                                        -enemies[i].lifetime * 3);
                                                checkSpriteHit(
                                                        enemies[i].tileColumn + (frontCol - flankCol) * 2,
                                                        enemies[i].tileRow + (frontRow - flankRow) * 2,
                                                        enemies[i].tileColumn + (frontCol - flankCol) * 2,
                                                        enemies[i].tileRow + (frontRow - flankRow) * 2,
                                                        -enemies[i].lifetime * 3);
                                            }
                                        } else if (enemies[i].facing == 3) {
                                        }
                                        break;
                                    case 25:
                                        if (enemies[i].facing == 0
                                                && enemies[i].stance == 2) {
                                            if (enemies[i].level == 3) {
                                                checkSpriteHit(
                                                        enemies[i].tileColumn + frontCol,
                                                        enemies[i].tileRow + frontRow,
                                                        enemies[i].tileColumn + frontCol,
                                                        enemies[i].tileRow + frontRow,
                                                        -enemies[i].lifetime);
                                            }
                                        } else if (enemies[i].facing == 1) {
                                            // Mode 1 uses the unit's code byte to pick one of four
                                            // effects, all firing on frame 12 at the captured
                                            // tile; a code outside 14 to 17 makes mode 1 do
                                            // nothing.
                                            if (code == 14) {
                                                if (enemies[i].level == 12) {
                                                    queueAction(
                                                            72,
                                                            aimedCol,
                                                            aimedRow,
                                                            0,
                                                            0,
                                                            (byte) -1,
                                                            0);
                                                    // Codes 14 and 15 pass a vertical strip and a
                                                    // horizontal strip through the captured tile, a plus
                                                    // shape: target (6, 4) gives column 6 rows 3 to 5
                                                    // and row 4 columns 5 to 7.
                                                    checkSpriteHit(
                                                            aimedCol,
                                                            aimedRow - 1,
                                                            aimedCol,
                                                            aimedRow + 1,
                                                            -enemies[i].lifetime * 2);
                                                    checkSpriteHit(
                                                            aimedCol - 1,
                                                            aimedRow,
                                                            aimedCol + 1,
                                                            aimedRow,
                                                            -enemies[i].lifetime * 2);
                                                }
                                            } else if (code == 15) {
                                                if (enemies[i].level == 12) {
                                                    queueAction(
                                                            65,
                                                            aimedCol,
                                                            aimedRow,
                                                            0,
                                                            0,
                                                            (byte) -1,
                                                            0);
                                                    checkSpriteHit(
                                                            aimedCol,
                                                            aimedRow - 1,
                                                            aimedCol,
                                                            aimedRow + 1,
                                                            -enemies[i].lifetime * 2);
                                                    checkSpriteHit(
                                                            aimedCol - 1,
                                                            aimedRow,
                                                            aimedCol + 1,
                                                            aimedRow,
                                                            -enemies[i].lifetime * 2);
                                                }
                                            } else if (code == 16) {
                                                if (enemies[i].level == 12) {
                                                    queueAction(
                                                            74,
                                                            aimedCol,
                                                            aimedRow,
                                                            0,
                                                            0,
                                                            (byte) -1,
                                                            0);
                                                    // Codes 16 and 17 pass two horizontal strips
                                                    // instead, rows aimedRow + 1 and aimedRow,
                                                    // each spanning columns aimedCol - 1 to + 1.
                                                    checkSpriteHit(
                                                            aimedCol - 1,
                                                            aimedRow + 1,
                                                            aimedCol + 1,
                                                            aimedRow + 1,
                                                            -enemies[i].lifetime * 2);
                                                    checkSpriteHit(
                                                            aimedCol - 1,
                                                            aimedRow,
                                                            aimedCol + 1,
                                                            aimedRow,
                                                            -enemies[i].lifetime * 2);
                                                }
                                            } else if (code == 17) {
                                                if (enemies[i].level == 12) {
                                                    queueAction(
                                                            71,
                                                            aimedCol,
                                                            aimedRow,
                                                            0,
                                                            0,
                                                            (byte) -1,
                                                            0);
                                                    checkSpriteHit(
                                                            aimedCol - 1,
                                                            aimedRow + 1,
                                                            aimedCol + 1,
                                                            aimedRow + 1,
                                                            -enemies[i].lifetime * 2);
                                                    checkSpriteHit(
                                                            aimedCol - 1,
                                                            aimedRow,
                                                            aimedCol + 1,
                                                            aimedRow,
                                                            -enemies[i].lifetime * 2);
                                                }
                                            }
                                        } else if (enemies[i].facing == 2) {
                                            // Mode 2 fires on frame 10 and again branches on code;
                                            // 14 and 16 strike the six-tile wedge, 15 relies on
                                            // its sprite's amount, and 17 passes a corner pair
                                            // around the unit.
                                            if (code == 14) {
                                                if (enemies[i].level == 10) {
                                                    // The sprite id is offset by direction, giving 67 to
                                                    // 70, and is placed on the unit's own tile with
                                                    // amount 0; the damage comes from the wedge calls
                                                    // that follow at three times power.
                                                    queueAction(
                                                            67
                                                                    + enemies[i].mode,
                                                            enemies[i].tileColumn,
                                                            enemies[i].tileRow,
                                                            0,
                                                            0,
                                                            (byte) -1,
                                                            0);
                                                    checkSpriteHit(
                                                            enemies[i].tileColumn + frontCol,
                                                            enemies[i].tileRow + frontRow,
                                                            enemies[i].tileColumn + frontCol,
                                                            enemies[i].tileRow + frontRow,
                                                            -enemies[i].lifetime * 3);
                                                    checkSpriteHit(
                                                            enemies[i].tileColumn + frontCol + flankCol,
                                                            enemies[i].tileRow + frontRow + flankRow,
                                                            enemies[i].tileColumn + frontCol + flankCol,
                                                            enemies[i].tileRow + frontRow + flankRow,
                                                            -enemies[i].lifetime * 3);
                                                    checkSpriteHit(
                                                            enemies[i].tileColumn + frontCol - flankCol,
                                                            enemies[i].tileRow + frontRow - flankRow,
                                                            enemies[i].tileColumn + frontCol - flankCol,
                                                            enemies[i].tileRow + frontRow - flankRow,
                                                            -enemies[i].lifetime * 3);
                                                    checkSpriteHit(
                                                            enemies[i].tileColumn + frontCol * 2,
                                                            enemies[i].tileRow + frontRow * 2,
                                                            enemies[i].tileColumn + frontCol * 2,
                                                            enemies[i].tileRow + frontRow * 2,
                                                            -enemies[i].lifetime * 3);
                                                    checkSpriteHit(
                                                            enemies[i].tileColumn + (frontCol + flankCol) * 2,
                                                            enemies[i].tileRow + (frontRow + flankRow) * 2,
                                                            enemies[i].tileColumn + (frontCol + flankCol) * 2,
                                                            enemies[i].tileRow + (frontRow + flankRow) * 2,
                                                            -enemies[i].lifetime * 3);
                                                    checkSpriteHit(
                                                            enemies[i].tileColumn + (frontCol - flankCol) * 2,
                                                            enemies[i].tileRow + (frontRow - flankRow) * 2,
                                                            enemies[i].tileColumn + (frontCol - flankCol) * 2,
                                                            enemies[i].tileRow + (frontRow - flankRow) * 2,
                                                            -enemies[i].lifetime * 3);
                                                }
                                            } else if (code == 15) {
                                                if (enemies[i].level == 10) {
                                                    // Code 15 makes no checkSpriteHit call; the single
                                                    // sprite 73 on the front tile carries three times
                                                    // the negated power as its amount.
                                                    queueAction(
                                                            73,
                                                            enemies[i].tileColumn
                                                                    + frontCol,
                                                            enemies[i].tileRow
                                                                    + frontRow,
                                                            0,
                                                            0,
                                                            (byte) -1,
                                                            -enemies[i].lifetime
                                                                    * 3);
                                                }
                                            } else if (code == 16) {
                                                if (enemies[i].level == 10) {
                                                    // Code 16 uses sprite 114 + direction on the front
                                                    // tile and the same wedge as code 14 but at four
                                                    // times power.
                                                    queueAction(
                                                            114
                                                                    + enemies[i].mode,
                                                            enemies[i].tileColumn
                                                                    + frontCol,
                                                            enemies[i].tileRow
                                                                    + frontRow,
                                                            0,
                                                            0,
                                                            (byte) -1,
                                                            0);
                                                    checkSpriteHit(
                                                            enemies[i].tileColumn
                                                                    + frontCol,
                                                            enemies[i].tileRow
                                                                    + frontRow,
                                                            enemies[i].tileColumn
                                                                    + frontCol,
                                                            enemies[i].tileRow
                                                                    + frontRow,
                                                            -enemies[i].lifetime
                                                                    * 4);
                                                    checkSpriteHit(
                                                            enemies[i].tileColumn
                                                                    + frontCol + flankCol,
                                                            enemies[i].tileRow
                                                                    + frontRow + flankRow,
                                                            enemies[i].tileColumn
                                                                    + frontCol + flankCol,
                                                            enemies[i].tileRow
                                                                    + frontRow + flankRow,
                                                            -enemies[i].lifetime
                                                                    * 4);
                                                    checkSpriteHit(
                                                            enemies[i].tileColumn
                                                                    + frontCol - flankCol,
                                                            enemies[i].tileRow
                                                                    + frontRow - flankRow,
                                                            enemies[i].tileColumn
                                                                    + frontCol - flankCol,
                                                            enemies[i].tileRow
                                                                    + frontRow - flankRow,
                                                            -enemies[i].lifetime
                                                                    * 4);
                                                    checkSpriteHit(
                                                            enemies[i].tileColumn
                                                                    + frontCol
                                                                    * 2,
                                                            enemies[i].tileRow
                                                                    + frontRow
                                                                    * 2,
                                                            enemies[i].tileColumn
                                                                    + frontCol
                                                                    * 2,
                                                            enemies[i].tileRow
                                                                    + frontRow
                                                                    * 2,
                                                            -enemies[i].lifetime
                                                                    * 4);
                                                    checkSpriteHit(
                                                            enemies[i].tileColumn
                                                                    + (frontCol + flankCol)
                                                                    * 2,
                                                            enemies[i].tileRow
                                                                    + (frontRow + flankRow)
                                                                    * 2,
                                                            enemies[i].tileColumn
                                                                    + (frontCol + flankCol)
                                                                    * 2,
                                                            enemies[i].tileRow
                                                                    + (frontRow + flankRow)
                                                                    * 2,
                                                            -enemies[i].lifetime
                                                                    * 4);
                                                    checkSpriteHit(
                                                            enemies[i].tileColumn
                                                                    + (frontCol - flankCol)
                                                                    * 2,
                                                            enemies[i].tileRow
                                                                    + (frontRow - flankRow)
                                                                    * 2,
                                                            enemies[i].tileColumn
                                                                    + (frontCol - flankCol)
                                                                    * 2,
                                                            enemies[i].tileRow
                                                                    + (frontRow - flankRow)
                                                                    * 2,
                                                            -enemies[i].lifetime
                                                                    * 4);
                                                }
                                            } else if (code == 17) {
                                                if (enemies[i].level == 10) {
                                                    // Code 17 places sprite 66 on the unit's tile and
                                                    // makes one call whose corners are the tiles
                                                    // diagonally before and after the unit, (col - 1,
                                                    // row - 1) and (col + 1, row + 1), at four times
                                                    // power.
                                                    queueAction(
                                                            66,
                                                            enemies[i].tileColumn,
                                                            enemies[i].tileRow,
                                                            0,
                                                            0,
                                                            (byte) -1,
                                                            0);
                                                    checkSpriteHit(
                                                            enemies[i].tileColumn
                                                                    - 1,
                                                            enemies[i].tileRow
                                                                    - 1,
                                                            enemies[i].tileColumn
                                                                    + 1,
                                                            enemies[i].tileRow
                                                                    + 1,
                                                            -enemies[i].lifetime
                                                                    * 4);
                                                }
                                            }
                                        }
                                        break;
                                    case 26:
                                        if (enemies[i].facing == 0
                                                && enemies[i].stance == 2) {
                                            if (enemies[i].level == 3) {
                                                checkSpriteHit(
                                                        enemies[i].tileColumn
                                                                + frontCol,
                                                        enemies[i].tileRow
                                                                + frontRow,
                                                        enemies[i].tileColumn
                                                                + frontCol,
                                                        enemies[i].tileRow
                                                                + frontRow,
                                                        -enemies[i].lifetime);
                                            }
                                        } else if (enemies[i].facing == 2) {
                                            if (enemies[i].level == 4) {
                                                // Frame 4 always places sprite 53 on the unit; only
                                                // aimDirection 2, which a kind 26 decision sets from
                                                // roll 5, also strikes the front tile at twice the
                                                // power.
                                                queueAction(53,
                                                        enemies[i].tileColumn,
                                                        enemies[i].tileRow, 0,
                                                        0, (byte) -1, 0);
                                                if (aimDirection == 2) {
                                                    checkSpriteHit(
                                                            enemies[i].tileColumn
                                                                    + frontCol,
                                                            enemies[i].tileRow
                                                                    + frontRow,
                                                            enemies[i].tileColumn
                                                                    + frontCol,
                                                            enemies[i].tileRow
                                                                    + frontRow,
                                                            -enemies[i].lifetime * 2);
                                                }
                                            } else if (enemies[i].level == 6
                                                    && aimDirection < 2) {
                                                queueAction(
                                                        54,
                                                        enemies[i].tileColumn,
                                                        enemies[i].tileRow,
                                                        0,
                                                        0,
                                                        enemies[i].mode,
                                                        -enemies[i].lifetime);
                                            }
                                        } else if (enemies[i].facing == 1) {
                                            // Mode 1 is a three-step timeline: sprite 55 on the
                                            // unit at frame 0, sprite 56 or 57 on the front tile
                                            // at frame 3 (56 for directions 0 and 2, 57 for 1 and
                                            // 3), and the front-tile strike at three times power
                                            // on frame 11.
                                            if (enemies[i].level == 0) {
                                                queueAction(55,
                                                        enemies[i].tileColumn,
                                                        enemies[i].tileRow, 0,
                                                        0, (byte) -1, 0);
                                            } else if (enemies[i].level == 3) {
                                                queueAction(
                                                        56
                                                                + enemies[i].mode
                                                                % 2,
                                                        enemies[i].tileColumn
                                                                + frontCol,
                                                        enemies[i].tileRow
                                                                + frontRow,
                                                        0,
                                                        0,
                                                        (byte) -1,
                                                        0);
                                            } else if (enemies[i].level == 11) {
                                                checkSpriteHit(
                                                        enemies[i].tileColumn
                                                                + frontCol,
                                                        enemies[i].tileRow
                                                                + frontRow,
                                                        enemies[i].tileColumn
                                                                + frontCol,
                                                        enemies[i].tileRow
                                                                + frontRow,
                                                        -enemies[i].lifetime * 3);
                                            }
                                        }
                                        break;
                                    case 27:
                                        if (enemies[i].facing == 0
                                                && enemies[i].stance == 2) {
                                            if (enemies[i].level == 3) {
                                                checkSpriteHit(
                                                        enemies[i].tileColumn
                                                                + frontCol,
                                                        enemies[i].tileRow
                                                                + frontRow,
                                                        enemies[i].tileColumn
                                                                + frontCol,
                                                        enemies[i].tileRow
                                                                + frontRow,
                                                        -enemies[i].lifetime);
                                            }
                                        } else if (enemies[i].facing == 1) {
                                            // Sprite 58 appears on frame 2, and on frame 4 three
                                            // row strips cover the 3 by 3 block around the unit at
                                            // plain power.
                                            if (enemies[i].level == 2) {
                                                queueAction(58,
                                                        enemies[i].tileColumn,
                                                        enemies[i].tileRow, 0,
                                                        0, (byte) -1, 0);
                                            } else if (enemies[i].level == 4) {
                                                checkSpriteHit(
                                                        enemies[i].tileColumn
                                                                - 1,
                                                        enemies[i].tileRow
                                                                - 1,
                                                        enemies[i].tileColumn
                                                                + 1,
                                                        enemies[i].tileRow
                                                                - 1,
                                                        -enemies[i].lifetime);
                                                checkSpriteHit(
                                                        enemies[i].tileColumn
                                                                - 1,
                                                        enemies[i].tileRow,
                                                        enemies[i].tileColumn
                                                                + 1,
                                                        enemies[i].tileRow,
                                                        -enemies[i].lifetime);
                                                checkSpriteHit(
                                                        enemies[i].tileColumn
                                                                - 1,
                                                        enemies[i].tileRow
                                                                + 1,
                                                        enemies[i].tileColumn
                                                                + 1,
                                                        enemies[i].tileRow
                                                                + 1,
                                                        -enemies[i].lifetime);
                                            }
                                        } else if (enemies[i].facing == 2
                                                && enemies[i].level == 4) {
                                            // Below 2, one sprite 59 + direction % 2 and one line
                                            // along the unit's axis: directions 0 and 2 strike row
                                            // aimedRow from column -2 to +2, directions 1 and
                                            // 3 strike column aimedCol from row -2 to +2, at
                                            // three times power.
                                            if (aimDirection < 2) {
                                                queueAction(
                                                        59
                                                                + enemies[i].mode
                                                                % 2,
                                                        aimedCol,
                                                        aimedRow,
                                                        0,
                                                        0,
                                                        (byte) -1,
                                                        0);
                                                if (enemies[i].mode
                                                        % 2 == 0) {
                                                    checkSpriteHit(
                                                            aimedCol - 2,
                                                            aimedRow,
                                                            aimedCol + 2,
                                                            aimedRow,
                                                            -enemies[i].lifetime * 3);
                                                } else {
                                                    checkSpriteHit(
                                                            aimedCol,
                                                            aimedRow - 2,
                                                            aimedCol,
                                                            aimedRow + 2,
                                                            -enemies[i].lifetime * 3);
                                                }
                                            } else {
                                                // Any other aimDirection, including 8 and 9 from the
                                                // decision, places both sprites and strikes both
                                                // lines, a cross of 5 tiles each way through the
                                                // captured tile, at twice the power.
                                                queueAction(59, aimedCol,
                                                        aimedRow, 0, 0,
                                                        (byte) -1, 0);
                                                queueAction(60, aimedCol,
                                                        aimedRow, 0, 0,
                                                        (byte) -1, 0);
                                                checkSpriteHit(
                                                        aimedCol - 2,
                                                        aimedRow,
                                                        aimedCol + 2,
                                                        aimedRow,
                                                        -enemies[i].lifetime
                                                                * 2);
                                                checkSpriteHit(aimedCol,
                                                        aimedRow - 2,
                                                        aimedCol,
                                                        aimedRow + 2,
                                                        -enemies[i].lifetime
                                                                * 2);
                                            }
                                        }
                                        break;
                                    case 28:
                                        if (enemies[i].facing == 0
                                                && enemies[i].stance == 2) {
                                            if (enemies[i].level == 3) {
                                                checkSpriteHit(
                                                        enemies[i].tileColumn
                                                                + frontCol,
                                                        enemies[i].tileRow
                                                                + frontRow,
                                                        enemies[i].tileColumn
                                                                + frontCol,
                                                        enemies[i].tileRow
                                                                + frontRow,
                                                        -enemies[i].lifetime * 2);
                                            }
                                        } else if (enemies[i].facing == 1) {
                                            if (enemies[i].level == 7) {
                                                // Frame 7 is the only active frame of mode 1: sprite
                                                // 61 + direction (61 to 64) on the front tile
                                                // followed by the six-tile wedge at plain power.
                                                queueAction(
                                                        61
                                                                + enemies[i].mode,
                                                        enemies[i].tileColumn
                                                                + frontCol,
                                                        enemies[i].tileRow
                                                                + frontRow,
                                                        0,
                                                        0,
                                                        (byte) -1,
                                                        0);
                                                // gameOver is true only during the six
                                                // checkSpriteHit calls below and the healing step;
                                                // it is false again before this case ends.
                                                gameOver = true;
                                                checkSpriteHit(
                                                        enemies[i].tileColumn
                                                                + frontCol,
                                                        enemies[i].tileRow
                                                                + frontRow,
                                                        enemies[i].tileColumn
                                                                + frontCol,
                                                        enemies[i].tileRow
                                                                + frontRow,
                                                        -enemies[i].lifetime);
                                                checkSpriteHit(
                                                        enemies[i].tileColumn
                                                                + frontCol + flankCol,
                                                        enemies[i].tileRow
                                                                + frontRow + flankRow,
                                                        enemies[i].tileColumn
                                                                + frontCol + flankCol,
                                                        enemies[i].tileRow
                                                                + frontRow + flankRow,
                                                        -enemies[i].lifetime);
                                                checkSpriteHit(
                                                        enemies[i].tileColumn
                                                                + frontCol - flankCol,
                                                        enemies[i].tileRow
                                                                + frontRow - flankRow,
                                                        enemies[i].tileColumn
                                                                + frontCol - flankCol,
                                                        enemies[i].tileRow
                                                                + frontRow - flankRow,
                                                        -enemies[i].lifetime);
                                                checkSpriteHit(
                                                        enemies[i].tileColumn
                                                                + frontCol * 2,
                                                        enemies[i].tileRow
                                                                + frontRow * 2,
                                                        enemies[i].tileColumn
                                                                + frontCol * 2,
                                                        enemies[i].tileRow
                                                                + frontRow * 2,
                                                        -enemies[i].lifetime);
                                                checkSpriteHit(
                                                        enemies[i].tileColumn
                                                                + (frontCol + flankCol)
                                                                * 2,
                                                        enemies[i].tileRow
                                                                + (frontRow + flankRow)
                                                                * 2,
                                                        enemies[i].tileColumn
                                                                + (frontCol + flankCol)
                                                                * 2,
                                                        enemies[i].tileRow
                                                                + (frontRow + flankRow)
                                                                * 2,
                                                        -enemies[i].lifetime);
                                                checkSpriteHit(
                                                        enemies[i].tileColumn
                                                                + (frontCol - flankCol)
                                                                * 2,
                                                        enemies[i].tileRow
                                                                + (frontRow - flankRow)
                                                                * 2,
                                                        enemies[i].tileColumn
                                                                + (frontCol - flankCol)
                                                                * 2,
                                                        enemies[i].tileRow
                                                                + (frontRow - flankRow)
                                                                * 2,
                                                        -enemies[i].lifetime);
                                                // Heals from damageTaken with integer division,
                                                // computed left to right: with damageTaken 30,
                                                // aimDirection 1 gives 30 / 4 = 7, times 2 = 14;
                                                // aimDirection 2 gives 30 / 3 = 10, times 2 = 20.
                                                enemies[i].health += damageTaken
                                                        / (aimDirection
                                                        % 2 + 3)
                                                        * 2;
                                                // Health is capped here, unlike the kind 23 stance 8
                                                // heal: health 95 of 100 plus 14 is clamped to 100.
                                                if (enemies[i].health >= enemies[i].maxHealth) {
                                                    enemies[i].health = enemies[i].maxHealth;
                                                }
                                                gameOver = false;
                                            }
                                        } else if (enemies[i].facing == 2
                                                && enemies[i].level == 10) {
                                            // Raising comboStep to 4 blocks further kind 28 mode 2
                                            // starts and, in field 145, makes the next non-solid
                                            // unit visited trigger wanderMonster on entries 1 and
                                            // 2.
                                            comboStep = 4;
                                        }
                                        break;
                                    case 29:
                                        if (enemies[i].facing == 0
                                                && enemies[i].stance == 2) {
                                            if (enemies[i].level == 3) {
                                                checkSpriteHit(
                                                        enemies[i].tileColumn
                                                                + frontCol,
                                                        enemies[i].tileRow
                                                                + frontRow,
                                                        enemies[i].tileColumn
                                                                + frontCol,
                                                        enemies[i].tileRow
                                                                + frontRow,
                                                        -enemies[i].lifetime);
                                            }
                                        } else if (enemies[i].facing == 1) {
                                            if (enemies[i].level == 1) {
                                                // Sprite 76, whose index the decision passed to
                                                // unlockArea, appears on the front tile on frame 1
                                                // with the negated power as its amount.
                                                queueAction(76,
                                                        enemies[i].tileColumn
                                                                + frontCol,
                                                        enemies[i].tileRow
                                                                + frontRow,
                                                        0,
                                                        0,
                                                        (byte) -1,
                                                        -enemies[i].lifetime);
                                            }
                                        }
                                        break;
                                    case 30:
                                        if (enemies[i].facing == 0
                                                && enemies[i].stance == 2) {
                                            if (enemies[i].level == 1) {
                                                // With aimDirection 0 only the front tile is struck;
                                                // aimDirection 1, from odd rolls, widens the strike
                                                // sideways below.
                                                if (aimDirection == 0) {
                                                    checkSpriteHit(
                                                            enemies[i].tileColumn
                                                                    + frontCol,
                                                            enemies[i].tileRow
                                                                    + frontRow,
                                                            enemies[i].tileColumn
                                                                    + frontCol,
                                                            enemies[i].tileRow
                                                                    + frontRow,
                                                            -enemies[i].lifetime);
                                                } else {
                                                    // The strike widens across the facing: directions 0
                                                    // and 2 span columns front - 1 to front + 1 on the
                                                    // front row, directions 1 and 3 span rows front - 1
                                                    // to front + 1 in the front column; a unit at (5, 5)
                                                    // facing 1 passes (6, 4) and (6, 6).
                                                    switch (enemies[i].mode) {
                                                        case 0: {
                                                            checkSpriteHit(
                                                                    enemies[i].tileColumn
                                                                            + frontCol - 1,
                                                                    enemies[i].tileRow
                                                                            + frontRow,
                                                                    enemies[i].tileColumn
                                                                            + frontCol + 1,
                                                                    enemies[i].tileRow
                                                                            + frontRow,
                                                                    -enemies[i].lifetime);
                                                            break;
                                                        }
                                                        case 1: {
                                                            checkSpriteHit(
                                                                    enemies[i].tileColumn
                                                                            + frontCol,
                                                                    enemies[i].tileRow
                                                                            + frontRow - 1,
                                                                    enemies[i].tileColumn
                                                                            + frontCol,
                                                                    enemies[i].tileRow
                                                                            + frontRow + 1,
                                                                    -enemies[i].lifetime);
                                                            break;
                                                        }
                                                        case 2: {
                                                            checkSpriteHit(
                                                                    enemies[i].tileColumn
                                                                            + frontCol - 1,
                                                                    enemies[i].tileRow
                                                                            + frontRow,
                                                                    enemies[i].tileColumn
                                                                            + frontCol + 1,
                                                                    enemies[i].tileRow
                                                                            + frontRow,
                                                                    -enemies[i].lifetime);
                                                            break;
                                                        }
                                                        case 3: {
                                                            checkSpriteHit(
                                                                    enemies[i].tileColumn
                                                                            + frontCol,
                                                                    enemies[i].tileRow
                                                                            + frontRow - 1,
                                                                    enemies[i].tileColumn
                                                                            + frontCol,
                                                                    enemies[i].tileRow
                                                                            + frontRow + 1,
                                                                    -enemies[i].lifetime);
                                                            break;
                                                        }
                                                        default: {
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                        } else if (enemies[i].facing == 1) {
                                            if (enemies[i].level == 1) {
                                                // Frame 1 places sprite 83 on the unit with twice
                                                // the negated power, and frame 10 follows with three
                                                // column strips covering the 3 by 3 block around the
                                                // unit at the same multiple.
                                                queueAction(83,
                                                        enemies[i].tileColumn,
                                                        enemies[i].tileRow, 0,
                                                        0, (byte) -1,
                                                        -enemies[i].lifetime * 2);
                                            } else if (enemies[i].level == 10) {
                                                checkSpriteHit(
                                                        enemies[i].tileColumn
                                                                - 1,
                                                        enemies[i].tileRow
                                                                - 1,
                                                        enemies[i].tileColumn
                                                                - 1,
                                                        enemies[i].tileRow
                                                                + 1,
                                                        -enemies[i].lifetime * 2);
                                                checkSpriteHit(
                                                        enemies[i].tileColumn,
                                                        enemies[i].tileRow
                                                                - 1,
                                                        enemies[i].tileColumn,
                                                        enemies[i].tileRow
                                                                + 1,
                                                        -enemies[i].lifetime * 2);
                                                checkSpriteHit(
                                                        enemies[i].tileColumn
                                                                + 1,
                                                        enemies[i].tileRow
                                                                - 1,
                                                        enemies[i].tileColumn
                                                                + 1,
                                                        enemies[i].tileRow
                                                                + 1,
                                                        -enemies[i].lifetime * 2);
                                            }
                                        } else if (enemies[i].facing == 2) {
                                            // A long delay separates the visual from the strike:
                                            // sprite 84 + direction appears on the front tile on
                                            // frame 1 and the front-tile strike at three times
                                            // power waits until frame 21.
                                            if (enemies[i].level == 1) {
                                                queueAction(
                                                        84
                                                                + enemies[i].mode,
                                                        enemies[i].tileColumn
                                                                + frontCol,
                                                        enemies[i].tileRow
                                                                + frontRow,
                                                        0,
                                                        0,
                                                        (byte) -1,
                                                        0);
                                            } else if (enemies[i].level == 21) {
                                                checkSpriteHit(
                                                        enemies[i].tileColumn
                                                                + frontCol,
                                                        enemies[i].tileRow
                                                                + frontRow,
                                                        enemies[i].tileColumn
                                                                + frontCol,
                                                        enemies[i].tileRow
                                                                + frontRow,
                                                        -enemies[i].lifetime * 3);
                                            }
                                        }
                                        break;
                                    case 31:
                                        if (enemies[i].facing == 0
                                                && enemies[i].stance == 2) {
                                            if (enemies[i].level == 1) {
                                                // aimDirection 0 is a two-tile thrust, the front
                                                // tile plus the next tile along the facing: a unit
                                                // at (5, 5) facing 0 strikes (5, 4) and (5, 3),
                                                // facing 1 strikes (6, 5) and (7, 5).
                                                if (aimDirection == 0) {
                                                    checkSpriteHit(
                                                            enemies[i].tileColumn
                                                                    + frontCol,
                                                            enemies[i].tileRow
                                                                    + frontRow,
                                                            enemies[i].tileColumn
                                                                    + frontCol,
                                                            enemies[i].tileRow
                                                                    + frontRow,
                                                            -enemies[i].lifetime);
                                                    switch (enemies[i].mode) {
                                                        case 0: {
                                                            checkSpriteHit(
                                                                    enemies[i].tileColumn
                                                                            + frontCol,
                                                                    enemies[i].tileRow
                                                                            + frontRow - 1,
                                                                    enemies[i].tileColumn
                                                                            + frontCol,
                                                                    enemies[i].tileRow
                                                                            + frontRow - 1,
                                                                    -enemies[i].lifetime);
                                                            break;
                                                        }
                                                        case 1: {
                                                            checkSpriteHit(
                                                                    enemies[i].tileColumn
                                                                            + frontCol + 1,
                                                                    enemies[i].tileRow
                                                                            + frontRow,
                                                                    enemies[i].tileColumn
                                                                            + frontCol + 1,
                                                                    enemies[i].tileRow
                                                                            + frontRow,
                                                                    -enemies[i].lifetime);
                                                            break;
                                                        }
                                                        case 2: {
                                                            checkSpriteHit(
                                                                    enemies[i].tileColumn
                                                                            + frontCol,
                                                                    enemies[i].tileRow
                                                                            + frontRow + 1,
                                                                    enemies[i].tileColumn
                                                                            + frontCol,
                                                                    enemies[i].tileRow
                                                                            + frontRow + 1,
                                                                    -enemies[i].lifetime);
                                                            break;
                                                        }
                                                        case 3: {
                                                            checkSpriteHit(
                                                                    enemies[i].tileColumn
                                                                            + frontCol - 1,
                                                                    enemies[i].tileRow
                                                                            + frontRow,
                                                                    enemies[i].tileColumn
                                                                            + frontCol - 1,
                                                                    enemies[i].tileRow
                                                                            + frontRow,
                                                                    -enemies[i].lifetime);
                                                            break;
                                                        }
                                                        default: {
                                                            break;
                                                        }
                                                    }
                                                } else {
                                                    // Any non-zero aimDirection instead uses the same
                                                    // three-tile sideways strike as kind 30, without the
                                                    // front-tile call.
                                                    switch (enemies[i].mode) {
                                                        case 0: {
                                                            checkSpriteHit(
                                                                    enemies[i].tileColumn
                                                                            + frontCol - 1,
                                                                    enemies[i].tileRow
                                                                            + frontRow,
                                                                    enemies[i].tileColumn
                                                                            + frontCol + 1,
                                                                    enemies[i].tileRow
                                                                            + frontRow,
                                                                    -enemies[i].lifetime);
                                                            break;
                                                        }
                                                        case 1: {
                                                            checkSpriteHit(
                                                                    enemies[i].tileColumn
                                                                            + frontCol,
                                                                    enemies[i].tileRow
                                                                            + frontRow - 1,
                                                                    enemies[i].tileColumn
                                                                            + frontCol,
                                                                    enemies[i].tileRow
                                                                            + frontRow + 1,
                                                                    -enemies[i].lifetime);
                                                            break;
                                                        }
                                                        case 2: {
                                                            checkSpriteHit(
                                                                    enemies[i].tileColumn
                                                                            + frontCol - 1,
                                                                    enemies[i].tileRow
                                                                            + frontRow,
                                                                    enemies[i].tileColumn
                                                                            + frontCol + 1,
                                                                    enemies[i].tileRow
                                                                            + frontRow,
                                                                    -enemies[i].lifetime);
                                                            break;
                                                        }
                                                        case 3: {
                                                            checkSpriteHit(
                                                                    enemies[i].tileColumn
                                                                            + frontCol,
                                                                    enemies[i].tileRow
                                                                            + frontRow - 1,
                                                                    enemies[i].tileColumn
                                                                            + frontCol,
                                                                    enemies[i].tileRow
                                                                            + frontRow + 1,
                                                                    -enemies[i].lifetime);
                                                            break;
                                                        }
                                                        default: {
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                        } else if (enemies[i].facing == 1) {
                                            if (enemies[i].level == 1) {
                                                // Mode 1 places sprite 92 + direction on the front
                                                // tile at frame 1 and strikes the six-tile wedge at
                                                // three times power on frame 14.
                                                queueAction(
                                                        92
                                                                + enemies[i].mode,
                                                        enemies[i].tileColumn
                                                                + frontCol,
                                                        enemies[i].tileRow
                                                                + frontRow,
                                                        0,
                                                        0,
                                                        (byte) -1,
                                                        0);
                                            } else if (enemies[i].level == 14) {
                                                checkSpriteHit(
                                                        enemies[i].tileColumn
                                                                + frontCol,
                                                        enemies[i].tileRow
                                                                + frontRow,
                                                        enemies[i].tileColumn
                                                                + frontCol,
                                                        enemies[i].tileRow
                                                                + frontRow,
                                                        -enemies[i].lifetime * 3);
                                                checkSpriteHit(
                                                        enemies[i].tileColumn
                                                                + frontCol + flankCol,
                                                        enemies[i].tileRow
                                                                + frontRow + flankRow,
                                                        enemies[i].tileColumn
                                                                + frontCol + flankCol,
                                                        enemies[i].tileRow
                                                                + frontRow + flankRow,
                                                        -enemies[i].lifetime * 3);
                                                checkSpriteHit(
                                                        enemies[i].tileColumn
                                                                + frontCol - flankCol,
                                                        enemies[i].tileRow
                                                                + frontRow - flankRow,
                                                        enemies[i].tileColumn
                                                                + frontCol - flankCol,
                                                        enemies[i].tileRow
                                                                + frontRow - flankRow,
                                                        -enemies[i].lifetime * 3);
                                                checkSpriteHit(
                                                        enemies[i].tileColumn
                                                                + frontCol * 2,
                                                        enemies[i].tileRow
                                                                + frontRow * 2,
                                                        enemies[i].tileColumn
                                                                + frontCol * 2,
                                                        enemies[i].tileRow
                                                                + frontRow * 2,
                                                        -enemies[i].lifetime * 3);
                                                checkSpriteHit(
                                                        enemies[i].tileColumn
                                                                + (frontCol + flankCol)
                                                                * 2,
                                                        enemies[i].tileRow
                                                                + (frontRow + flankRow)
                                                                * 2,
                                                        enemies[i].tileColumn
                                                                + (frontCol + flankCol)
                                                                * 2,
                                                        enemies[i].tileRow
                                                                + (frontRow + flankRow)
                                                                * 2,
                                                        -enemies[i].lifetime * 3);
                                                checkSpriteHit(
                                                        enemies[i].tileColumn
                                                                + (frontCol - flankCol)
                                                                * 2,
                                                        enemies[i].tileRow
                                                                + (frontRow - flankRow)
                                                                * 2,
                                                        enemies[i].tileColumn
                                                                + (frontCol - flankCol)
                                                                * 2,
                                                        enemies[i].tileRow
                                                                + (frontRow - flankRow)
                                                                * 2,
                                                        -enemies[i].lifetime * 3);
                                            }
                                        } else if (enemies[i].facing == 2) {
                                            if (enemies[i].level == 1) {
                                                // Mode 2 places sprite 88 + direction at frame 1
                                                // and, on frame 10, sprite 110 + direction carrying
                                                // four times the negated power with the unit's
                                                // direction as sixth argument.
                                                queueAction(
                                                        88
                                                                + enemies[i].mode,
                                                        enemies[i].tileColumn
                                                                + frontCol,
                                                        enemies[i].tileRow
                                                                + frontRow,
                                                        0,
                                                        0,
                                                        (byte) -1,
                                                        0);
                                            } else if (enemies[i].level == 10) {
                                                queueAction(
                                                        110
                                                                + enemies[i].mode,
                                                        enemies[i].tileColumn
                                                                + frontCol,
                                                        enemies[i].tileRow
                                                                + frontRow,
                                                        0,
                                                        0,
                                                        enemies[i].mode,
                                                        -enemies[i].lifetime * 4);
                                            }
                                        }
                                        break;
                                    case 32:
                                        if (enemies[i].facing == 0
                                                && enemies[i].stance == 2) {
                                            if (enemies[i].level == 1) {
                                                checkSpriteHit(
                                                        enemies[i].tileColumn
                                                                + frontCol,
                                                        enemies[i].tileRow
                                                                + frontRow,
                                                        enemies[i].tileColumn
                                                                + frontCol,
                                                        enemies[i].tileRow
                                                                + frontRow,
                                                        -enemies[i].lifetime);
                                                // After the front tile, aimDirection picks one
                                                // flank: facing 0 at (5, 5) strikes (4, 4) for aim 0
                                                // and (6, 4) otherwise; facing 1 strikes (6, 4) for
                                                // aim 0 and (6, 6) otherwise.
                                                switch (enemies[i].mode) {
                                                    case 0: {
                                                        if (aimDirection == 0) {
                                                            checkSpriteHit(
                                                                    enemies[i].tileColumn
                                                                            + frontCol - 1,
                                                                    enemies[i].tileRow
                                                                            + frontRow,
                                                                    enemies[i].tileColumn
                                                                            + frontCol - 1,
                                                                    enemies[i].tileRow
                                                                            + frontRow,
                                                                    -enemies[i].lifetime);
                                                        } else {
                                                            checkSpriteHit(
                                                                    enemies[i].tileColumn
                                                                            + frontCol + 1,
                                                                    enemies[i].tileRow
                                                                            + frontRow,
                                                                    enemies[i].tileColumn
                                                                            + frontCol + 1,
                                                                    enemies[i].tileRow
                                                                            + frontRow,
                                                                    -enemies[i].lifetime);
                                                        }
                                                        break;
                                                    }
                                                    case 1: {
                                                        if (aimDirection == 0) {
                                                            checkSpriteHit(
                                                                    enemies[i].tileColumn
                                                                            + frontCol,
                                                                    enemies[i].tileRow
                                                                            + frontRow - 1,
                                                                    enemies[i].tileColumn
                                                                            + frontCol,
                                                                    enemies[i].tileRow
                                                                            + frontRow - 1,
                                                                    -enemies[i].lifetime);
                                                        } else {
                                                            checkSpriteHit(
                                                                    enemies[i].tileColumn
                                                                            + frontCol,
                                                                    enemies[i].tileRow
                                                                            + frontRow + 1,
                                                                    enemies[i].tileColumn
                                                                            + frontCol,
                                                                    enemies[i].tileRow
                                                                            + frontRow + 1,
                                                                    -enemies[i].lifetime);
                                                        }
                                                        break;
                                                    }
                                                    case 2: {
                                                        if (aimDirection == 0) {
                                                            checkSpriteHit(
                                                                    enemies[i].tileColumn
                                                                            + frontCol + 1,
                                                                    enemies[i].tileRow
                                                                            + frontRow,
                                                                    enemies[i].tileColumn
                                                                            + frontCol + 1,
                                                                    enemies[i].tileRow
                                                                            + frontRow,
                                                                    -enemies[i].lifetime);
                                                        } else {
                                                            checkSpriteHit(
                                                                    enemies[i].tileColumn
                                                                            + frontCol - 1,
                                                                    enemies[i].tileRow
                                                                            + frontRow,
                                                                    enemies[i].tileColumn
                                                                            + frontCol - 1,
                                                                    enemies[i].tileRow
                                                                            + frontRow,
                                                                    -enemies[i].lifetime);
                                                        }
                                                        break;
                                                    }
                                                    case 3: {
                                                        if (aimDirection == 0) {
                                                            checkSpriteHit(
                                                                    enemies[i].tileColumn
                                                                            + frontCol,
                                                                    enemies[i].tileRow
                                                                            + frontRow - 1,
                                                                    enemies[i].tileColumn
                                                                            + frontCol,
                                                                    enemies[i].tileRow
                                                                            + frontRow - 1,
                                                                    -enemies[i].lifetime);
                                                        } else {
                                                            checkSpriteHit(
                                                                    enemies[i].tileColumn
                                                                            + frontCol,
                                                                    enemies[i].tileRow
                                                                            + frontRow + 1,
                                                                    enemies[i].tileColumn
                                                                            + frontCol,
                                                                    enemies[i].tileRow
                                                                            + frontRow + 1,
                                                                    -enemies[i].lifetime);
                                                        }
                                                        break;
                                                    }
                                                    default: {
                                                        break;
                                                    }
                                                }
                                            }
                                        } else if (enemies[i].facing == 1) {
                                            if (enemies[i].level == 1) {
                                                // Mode 1 places sprite 96 + direction on the front
                                                // tile at frame 1 and strikes the six-tile wedge at
                                                // twice the power on frame 6.
                                                queueAction(
                                                        96
                                                                + enemies[i].mode,
                                                        enemies[i].tileColumn
                                                                + frontCol,
                                                        enemies[i].tileRow
                                                                + frontRow,
                                                        0,
                                                        0,
                                                        (byte) -1,
                                                        0);
                                            } else if (enemies[i].level == 6) {
                                                checkSpriteHit(
                                                        enemies[i].tileColumn
                                                                + frontCol,
                                                        enemies[i].tileRow
                                                                + frontRow,
                                                        enemies[i].tileColumn
                                                                + frontCol,
                                                        enemies[i].tileRow
                                                                + frontRow,
                                                        -enemies[i].lifetime * 2);
                                                checkSpriteHit(
                                                        enemies[i].tileColumn
                                                                + frontCol + flankCol,
                                                        enemies[i].tileRow
                                                                + frontRow + flankRow,
                                                        enemies[i].tileColumn
                                                                + frontCol + flankCol,
                                                        enemies[i].tileRow
                                                                + frontRow + flankRow,
                                                        -enemies[i].lifetime * 2);
                                                checkSpriteHit(
                                                        enemies[i].tileColumn
                                                                + frontCol - flankCol,
                                                        enemies[i].tileRow
                                                                + frontRow - flankRow,
                                                        enemies[i].tileColumn
                                                                + frontCol - flankCol,
                                                        enemies[i].tileRow
                                                                + frontRow - flankRow,
                                                        -enemies[i].lifetime * 2);
                                                checkSpriteHit(
                                                        enemies[i].tileColumn
                                                                + frontCol * 2,
                                                        enemies[i].tileRow
                                                                + frontRow * 2,
                                                        enemies[i].tileColumn
                                                                + frontCol * 2,
                                                        enemies[i].tileRow
                                                                + frontRow * 2,
                                                        -enemies[i].lifetime * 2);
                                                checkSpriteHit(
                                                        enemies[i].tileColumn
                                                                + (frontCol + flankCol)
                                                                * 2,
                                                        enemies[i].tileRow
                                                                + (frontRow + flankRow)
                                                                * 2,
                                                        enemies[i].tileColumn
                                                                + (frontCol + flankCol)
                                                                * 2,
                                                        enemies[i].tileRow
                                                                + (frontRow + flankRow)
                                                                * 2,
                                                        -enemies[i].lifetime * 2);
                                                checkSpriteHit(
                                                        enemies[i].tileColumn
                                                                + (frontCol - flankCol)
                                                                * 2,
                                                        enemies[i].tileRow
                                                                + (frontRow - flankRow)
                                                                * 2,
                                                        enemies[i].tileColumn
                                                                + (frontCol - flankCol)
                                                                * 2,
                                                        enemies[i].tileRow
                                                                + (frontRow - flankRow)
                                                                * 2,
                                                        -enemies[i].lifetime * 2);
                                            }
                                        } else if (enemies[i].facing == 2) {
                                            if (enemies[i].level == 1) {
                                                // Mode 2 only places sprite 100 + direction on the
                                                // front tile at frame 1, with three times the
                                                // negated power as its amount and no separate
                                                // checkSpriteHit.
                                                queueAction(
                                                        100
                                                                + enemies[i].mode,
                                                        enemies[i].tileColumn
                                                                + frontCol,
                                                        enemies[i].tileRow
                                                                + frontRow,
                                                        0,
                                                        0,
                                                        (byte) -1,
                                                        -enemies[i].lifetime
                                                                * 3);
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } else {
                            // Units whose code byte is below 10 never use stance, animMode or the
                            // shared attack fields here; processCommand alone decides their
                            // action.
                            processCommand(enemies[i]);
                        }
                    }
                }
            }
            // Runs for every unit that reached the end of the loop body, whether or not it decided
            // or attacked this call: a pending step (moveStep 0 or above) advances through
            // applyKnockback, otherwise animateMove runs.
            if (enemies[i].targetSlot > -1) {
                applyKnockback(enemies[i]);
            } else {
                animateMove(enemies[i]);
            }
        }
    }

    // Moves the unit one cell in the given direction (0 up, 1 right, 2 down, 3 left); a blocked
    // player may slide around corners (ported from MapScreen.tryMove). Returns true only when the
    // move must be retried (applyTileEffect reacted).
    private boolean tryMove(Actor mover, byte direction) {
        if (LOAD_SEED != SplashCanvas.keyTable[6]) {
            return false;
        }
        int target = findTileInDirection(mover, direction, 1);
        short tile;
        // An off-map target (-1) is treated as code 255, so the map edge falls into the blocking
        // range below.
        if (target > -1) {
            tile = tileIds[target];
        } else {
            tile = 255;
        }
        // Codes 0..250 can be entered.
        if (tile <= 250) {
            // Only the player (kind 490) reacts to the code it enters: 0..229 is kept in
            // pendingAction for the end of the step, 230..249 are map exits handled by
            // useMapExit instead of moving.
            if (mover.kind == 490 && tile <= 229) {
                pendingAction = tile;
            }
            if (mover.kind == 490 && tile >= 230 && tile <= 249) {
                useMapExit(tile);
                return false;
            }
            switch (direction) {
                case 0:
                    moveUnitUp(mover);
                    break;
                case 1:
                    moveUnitRight(mover);
                    break;
                case 2:
                    moveUnitDown(mover);
                    break;
                case 3:
                    moveUnitLeft(mover);
                    break;
                default:
                    break;
            }
        } else if (tile <= 255 && tile > 249 || tile >= 350 && tile < 470) {
            // Off the map there is nothing to slide around, so the unit just turns.
            if (target < 0) {
                mover.mode = direction;
            } else if (mover.kind == 490) {
                // Here target is the blocked cell ahead, so target ± 1 are its side neighbours and
                // adding mapWidth steps back to the unit's row; moving up, target + 1 + mapWidth
                // is the cell to the unit's right. A slide only goes toward a side whose cell next
                // to the unit is 250.
                switch (direction) {
                    case 0:
                        // Both cells flanking the blocked one are 255: step to whichever side of
                        // the unit is 250, right tried before left.
                        if (getTile(target - 1) == 255 && getTile(target + 1) == 255) {
                            if (getTile(target + 1 + mapWidth) == 250) {
                                moveUnitRight(mover);
                                break;
                            }
                            if (getTile(target - 1 + mapWidth) == 250) {
                                moveUnitLeft(mover);
                            }
                            break;
                        }
                        // Otherwise a slide needs a 250 beside the unit and a 250 beside the
                        // blocked cell on the same side, so the unit lines up with an opening.
                        if (getTile(target + 1 + mapWidth) == 250) {
                            if (getTile(target + 1) == 250) {
                                moveUnitRight(mover);
                                break;
                            }
                            if (getTile(target - 1 + mapWidth) == 250 && getTile(target - 1) == 250) {
                                moveUnitLeft(mover);
                            }
                            break;
                        }
                        if (getTile(target - 1 + mapWidth) == 250) {
                            if (getTile(target - 1) == 250) {
                                moveUnitLeft(mover);
                                break;
                            }
                            if (getTile(target + 1 + mapWidth) == 250 && getTile(target + 1) == 250) {
                                moveUnitRight(mover);
                            }
                        }
                        break;
                    case 1:
                        // Same pattern turned a quarter: moving right, target ± mapWidth flank the
                        // blocked cell and target ± mapWidth - 1 are the cells below and above the
                        // unit, down tried before up.
                        if (getTile(target - mapWidth) == 255 && getTile(target + mapWidth) == 255) {
                            if (getTile(target + mapWidth - 1) == 250) {
                                moveUnitDown(mover);
                                break;
                            }
                            if (getTile(target - mapWidth - 1) == 250) {
                                moveUnitUp(mover);
                            }
                            break;
                        }
                        if (getTile(target + mapWidth - 1) == 250) {
                            if (getTile(target + mapWidth) == 250) {
                                moveUnitDown(mover);
                                break;
                            }
                            if (getTile(target - mapWidth - 1) == 250 && getTile(target - mapWidth) == 250) {
                                moveUnitUp(mover);
                            }
                            break;
                        }
                        if (getTile(target - mapWidth - 1) == 250) {
                            if (getTile(target - mapWidth) == 250) {
                                moveUnitUp(mover);
                                break;
                            }
                            if (getTile(target + mapWidth - 1) == 250 && getTile(target + mapWidth) == 250) {
                                moveUnitDown(mover);
                            }
                        }
                        break;
                    case 2:
                        // Mirror of the upward case: subtracting mapWidth returns to the unit's
                        // row, and left is tried before right.
                        if (getTile(target - 1) == 255 && getTile(target + 1) == 255) {
                            if (getTile(target - 1 - mapWidth) == 250) {
                                moveUnitLeft(mover);
                                break;
                            }
                            if (getTile(target + 1 - mapWidth) == 250) {
                                moveUnitRight(mover);
                            }
                            break;
                        }
                        if (getTile(target - 1 - mapWidth) == 250) {
                            if (getTile(target - 1) == 250) {
                                moveUnitLeft(mover);
                                break;
                            }
                            if (getTile(target + 1 - mapWidth) == 250 && getTile(target + 1) == 250) {
                                moveUnitRight(mover);
                            }
                            break;
                        }
                        if (getTile(target + 1 - mapWidth) == 250) {
                            if (getTile(target + 1) == 250) {
                                moveUnitRight(mover);
                                break;
                            }
                            if (getTile(target - 1 - mapWidth) == 250 && getTile(target - 1) == 250) {
                                moveUnitLeft(mover);
                            }
                        }
                        break;
                    case 3:
                        // Mirror of the rightward case: target ± mapWidth + 1 are beside the unit,
                        // and up is tried before down.
                        if (getTile(target - mapWidth) == 255 && getTile(target + mapWidth) == 255) {
                            if (getTile(target - mapWidth + 1) == 250) {
                                moveUnitUp(mover);
                                break;
                            }
                            if (getTile(target + mapWidth + 1) == 250) {
                                moveUnitDown(mover);
                            }
                            break;
                        }
                        if (getTile(target - mapWidth + 1) == 250) {
                            if (getTile(target - mapWidth) == 250) {
                                moveUnitUp(mover);
                                break;
                            }
                            if (getTile(target + mapWidth + 1) == 250 && getTile(target + mapWidth) == 250) {
                                moveUnitDown(mover);
                            }
                            break;
                        }
                        if (getTile(target + mapWidth + 1) == 250) {
                            if (getTile(target + mapWidth) == 250) {
                                moveUnitDown(mover);
                                break;
                            }
                            if (getTile(target - mapWidth + 1) == 250 && getTile(target - mapWidth) == 250) {
                                moveUnitUp(mover);
                            }
                        }
                        break;
                    default:
                        break;
                }
            } else {
                mover.mode = direction;
            }
        } else {
            // Units and objects (256..349, 470 up): a monster not recoiling attacks the hero
            // (castSkill); otherwise applyTileEffect decides, and the unit keeps its cell but
            // faces them.
            if (mover.kind < 330 && tile >= 490 && mover.targetSlot < 0) {
                castSkill(tile, mover);
            } else if (applyTileEffect(tile, mover, direction)) {
                return true;
            }
            mover.mode = direction;
        }
        return false;
    }

    // Runs the unit's pending command animFrame once: 1..4 move in direction 0..3, 5 starts the
    // attack pose (stance 2); the command is then cleared (ported from MapScreen.handleCommand).
    public void processCommand(Actor mover) {
        if (LOAD_SEED != SplashCanvas.keyTable[6]) {
            return;
        }
        switch (mover.animFrame) {
            case 1:
            case 2:
            case 3:
            case 4:
                if (tryMove(mover, (byte) (mover.animFrame - 1))) {
                    return;
                }
                break;
            case 5:
                if (mover.stance != 2) {
                    mover.stance = 2;
                }
                break;
            default:
                break;
        }
        mover.animFrame = 0;
    }

    // Sideways-only variant of processCommand: only commands 2 and 4 (right, left) move, 5 starts
    // the attack pose (ported from MapScreen.handleSideCommand).
    public void processShortCommand(Actor mover) {
        if (RESET_SEED != SplashCanvas.keyTable[3]) {
            return;
        }
        switch (mover.animFrame) {
            case 2:
                if (tryMove(mover, (byte) 1)) {
                    return;
                }
                break;
            case 4:
                if (tryMove(mover, (byte) 3)) {
                    return;
                }
                break;
            case 5:
                if (mover.stance != 2) {
                    mover.stance = 2;
                }
                break;
            default:
                break;
        }
        mover.animFrame = 0;
    }

    // Knock-back shake: targetSlot 0..3 pushes 4 px out, 4..7 back, then -1 (ported from
    // MapScreen.applyRecoil).
    public void applyKnockback(Actor mover) {
        if (MUSIC_SEED != SplashCanvas.keyTable[4]) {
            return;
        }
        switch (mover.targetSlot) {
            case 0:
                mover.posY -= 4;
                break;
            case 1:
                mover.posX += 4;
                break;
            case 2:
                mover.posY += 4;
                break;
            case 3:
                mover.posX -= 4;
                break;
            case 4:
                mover.posY += 4;
                break;
            case 5:
                mover.posX -= 4;
                break;
            case 6:
                mover.posY -= 4;
                break;
            case 7:
                mover.posX += 4;
                break;
            default:
                break;
        }
        if (mover.targetSlot < 4) {
            mover.targetSlot += 4;
        } else {
            mover.targetSlot = -1;
        }
    }

    // Advances the unit one frame of its 16-pixel move in direction mode while limit < size
    // (ported from MapScreen.stepMove).
    public void animateMove(Actor mover) {
        if (MUSIC_SEED != SplashCanvas.keyTable[4]) {
            return;
        }
        if (mover.limit < mover.size) {
            switch (mover.mode) {
                case 0:
                    mover.posY -= 16 / mover.size;
                    break;
                case 1:
                    mover.posX += 16 / mover.size;
                    break;
                case 2:
                    mover.posY += 16 / mover.size;
                    break;
                case 3:
                    mover.posX -= 16 / mover.size;
                    break;
                default:
                    break;
            }
            mover.limit++;
        }
    }

    /*
     * Runs a tile-map play screen in which the hero, monsters and dropped effects occupy cells of the
     * flat tileIds array, indexed as row * mapWidth + column. Value ranges in a cell mark what is
     * there: 300–329 point into enemies, stepOnTile writes an actor's kind, and 255 or 350–469 stop
     * drops from landing. Player turns roll random numbers and then either put drops into free slots
     * of the effects pool or hand them straight to the game as rewards. Exits check coded conditions
     * before moving the view target, and skill slots start buff timers that shrink as stats[7] grows.
     * Every method first compares a static constant with one entry of SplashCanvas.keyTable and
     * returns a neutral value when they differ, so keyTable must be filled before any call.
     */
    int frame = 0;
    int offset = 0;
    /**
     * The pending key (static, shared by every instance). It is reset to 0 by useMapExit and by skill
     * slots 2 and 3.
     */
    /**
     * Indexed by area; unlockArea calls loadSpriteSet for an area whose entry is still null.
     */
    /**
     * Row-major occupancy grid of at least mapWidth * mapHeight cells. Only getTile and
     * getVisualTile check bounds; every other method indexes it directly from actor positions.
     */
    /**
     * Holds three bytes per exit. useMapExit reads only the third (n * 3 + 2): it is the
     * target row, and a negative value blocks the move.
     */
    /**
     * Talk id for each exit: -1 means no text, and 1000 makes useMapExit ignore the exit.
     */
    /**
     * Condition code for each exit, decoded by checkCondition; -1 means the exit has no
     * condition.
     */
    /**
     * Target map for each exit. It is compared with game.currentMapId and passed first to
     * changeMap.
     */
    int areaIndex;
    int steps;
    /**
     * useSkillSlot slot 1 recomputes this as 16 / baseSpeed, so a base speed of 4 gives 4.
     */

    Graphics[] layerGraphics;
    /**
     * Fixed pool of effectCapacity slots. A slot's solid flag marks it as in use; posX holds the
     * drop id and posY its amount.
     */
    /**
     * A negative timer means the slot is ready. useSkillSlot writes a positive duration that is
     * never below 10.
     */
    /**
     * Entries 8–14 each gate one board.offsets value in rollMonsterDrops. When an entry is not 1,
     * the matching drop is replaced by id 5.
     */
    /**
     * Five fixed slots holding item kinds, read as unsigned bytes, with 0 meaning empty; bagEventTiles
     * is searched only up to bagCount.
     */
    /**
     * Compared with the last two digits of type 1 and type 2 condition codes in checkCondition.
     */
    /**
     * When menuState is 3, restoreTile spawns this sprite on the freed cell; -1 turns that off.
     */
    int lastSelected = -1;
    /**
     * Each constant guards a group of methods by matching a fixed keyTable entry: TOKEN_PANEL
     * index 0, TOKEN_ITEM 1, ITEM_SEED 2, RESET_SEED 3, MUSIC_SEED 4, TOKEN_MSG 5, LOAD_SEED 6 and
     * TOKEN_STATS 7.
     */
    /**
     * Set by useMapExit when a gated exit is open; it is set together with dialog message 40.
     */
    /**
     * Marks area i as unlocked, then loads its colour image set and its sprite set only when each
     * is still null, so repeat calls load nothing new.
     */
    public void unlockArea(int i) {
        if (TOKEN_PANEL != SplashCanvas.keyTable[0]) {
            return;
        }
        unlocked[i] = true;
        
        
        if (unlocked[i]) {
        	
            if (slotSheets[slotSheetIds[i]] == null) {
                // Loads the image set into the slotSheets slot selected by slotSheetIds[i], from
                // the path "e/" + slotSheetIds[i] + ".ida".
                game.loadImages(1, "e/" + slotSheetIds[i] + ".ida", slotSheetIds[i], 0);
            }
            if (mapData[i] == null) {
                loadSpriteSet(-1, i);
            }
        }
    }

    /**
     * The bounds are strict on both sides. With the player at column 10, col 8 and w 3, the
     * difference 2 is inside, but col 7 gives 3 and fails; a w of 1 therefore matches only the
     * same column.
     */
    public boolean isInRange(int col, int row, int w, int h) {
        if (TOKEN_PANEL != SplashCanvas.keyTable[0]) {
            return false;
        }
        if (player.tileColumn - col < w && player.tileColumn - col > -w
                && player.tileRow - row < h && player.tileRow - row > -h) {
            return true;
        }
        return false;
    }

    public void moveHero(int col, int row) {
        if (TOKEN_ITEM != SplashCanvas.keyTable[1]) {
            return;
        }
        // Must run before tileColumn and tileRow change, because the old cell index is computed
        // from the current position.
        moveActorTile(player, player.tileRow * mapWidth + player.tileColumn, row * mapWidth + col);
        player.tileColumn = col;
        player.tileRow = row;
        player.size = player.baseSpeed;
        alignToTile(player);
        selectedIndex = -1;
        centerOn(player.tileColumn, player.tileRow);
    }

    /**
     * Moves a monster to a random cell near its origin, at originX/originY plus randomRange(1, 10)
     * minus 5, clamped to the map. For example, origin column 0 with a roll of 2 gives -3, which
     * is clamped to 0.
     */
    private void wanderMonster(Player m) {
        if (RESET_SEED != SplashCanvas.keyTable[3]) {
            return;
        }
        int col = 0;
        int row = 0;
        col = m.originX + this.game.randomRange(1, 10) - 5;
        row = m.originY + this.game.randomRange(1, 10) - 5;
        if (col < 0) {
            col = 0;
        } else if (col > this.mapWidth - 1) {
            col = this.mapWidth - 1;
        }
        if (row < 0) {
            row = 0;
        } else if (row > this.mapHeight - 1) {
            row = this.mapHeight - 1;
        }
        byte flag = this.board.characterRecords[m.layer][9];
        int idx = row * this.mapWidth + col;
        // Only a cell holding 250 accepts the monster; any other value leaves it where it was.
        // stepOnTile then claims the cell and stores the value that was underneath.
        if (this.tileIds[idx] == 250) {
            m.tileColumn = col;
            m.tileRow = row;
            if (flag == 4) {
                m.moving = true;
            }
            stepOnTile(m);
            m.animFrame = 0;
        }
    }

    /**
     * Fills the first slot whose solid flag is false. If every slot is in use, the drop is
     * discarded silently.
     */
    private void placeDrop(int col, int row, int dropItemId, int dropQuantity) {
        if (RESET_SEED != SplashCanvas.keyTable[3]) {
            return;
        }
        int i = 0;
        // take the first free effect slot
        for (i = 0; i < this.effectCapacity; i++) {
            if (this.effects[i].solid) {
                continue;
            }
            this.effects[i].solid = true;
            this.effects[i].limit = 0;
            if (dropItemId == 1) {
                this.effects[i].layer = 0;
                // When page title 2 is 182, a drop of id 1 gets half again its amount with integer
                // division, so 25 becomes 37.
                if ((this.game.equippedIds[2] > -1) && (this.game.equippedIds[2] == 182)) {
                    dropQuantity = dropQuantity * 3 / 2;
                }
            } else if (this.board.codes[dropItemId] / 100000 == 0) {
                this.effects[i].layer = 1;
            } else {
                this.effects[i].layer = 2;
            }
            this.effects[i].posX = dropItemId;
            this.effects[i].posY = dropQuantity;
            this.effects[i].tileColumn = col;
            this.effects[i].tileRow = row;
            break;
        }
    }

    /**
     * Makes up to four random drop rolls for monster a, whose board.characterRecords row supplies its type
     * and flag. A flag of 10 or more grants each drop directly through grantItem; otherwise it
     * is placed as an effect next to the monster. The counter dropCount caps the later rolls once two
     * drops have been made.
     */
    public void rollMonsterDrops(Actor a) {
        if (RESET_SEED != SplashCanvas.keyTable[3]) {
            return;
        }
        int spawned = 0;
        int dropCount = 0;
        int dropRoll = this.game.randomRange(0, 100);
        int dropId = -1;
        int dropAmount = 0;
        byte type = this.board.characterRecords[a.layer][5];
        byte flag = this.board.characterRecords[a.layer][9];

        if (dropRoll < 50) {
            int row = 0;
            // drop below the monster unless that tile is blocked
            if (this.tileIds[(a.tileRow + 1) * this.mapWidth + a.tileColumn] == 255
                    || (this.tileIds[(a.tileRow + 1) * this.mapWidth + a.tileColumn] >= 350
                    && this.tileIds[(a.tileRow + 1) * this.mapWidth + a.tileColumn] < 470)) {
                row = a.tileRow;
            } else {
                row = a.tileRow + 1;
            }
            // Rolls 20–49 drop id 1 with an amount scaled by lifetime: type 0 gives 10x, type 1
            // gives 11x, and any other type gives lifetime * 12 * 15 / 10, so lifetime 5 gives 90.
            // Direct grants use lifetime * 13.
            if (dropRoll >= 20) {
                if (flag >= 10) {
                    grantItem(1, a.lifetime * 11 + a.lifetime * 2);
                } else if (type == 0) {
                    placeDrop(a.tileColumn, row, 1, a.lifetime * 10);
                } else if (type == 1) {
                    placeDrop(a.tileColumn, row, 1, a.lifetime * 11);
                } else {
                    placeDrop(a.tileColumn, row, 1, a.lifetime * 12 * 15 / 10);
                }
                dropCount++;
            }
        }

        dropRoll = 0;
        dropId = -1;
        dropRoll = this.game.randomRange(0, 100);
        int leftCol = 0;

        int baseEffect = this.board.offsets[a.layer];
        // Each listed offset value drops only while its sideQuestStates entry is 1; otherwise
        // baseEffect falls back to 5.
        if ((this.sideQuestStates[8] != 1 && this.board.offsets[a.layer] == 139)
                || (this.sideQuestStates[9] != 1 && this.board.offsets[a.layer] == 143)
                || (this.sideQuestStates[10] != 1 && this.board.offsets[a.layer] == 144)
                || (this.sideQuestStates[11] != 1 && this.board.offsets[a.layer] == 140)
                || (this.sideQuestStates[12] != 1 && this.board.offsets[a.layer] == 146)
                || (this.sideQuestStates[13] != 1 && this.board.offsets[a.layer] == 147)
                || (this.sideQuestStates[14] != 1 && this.board.offsets[a.layer] == 145)) {
            baseEffect = 5;
        } else {
            baseEffect = this.board.offsets[a.layer];
        }

        if (dropRoll < 40 + spawned + 0 && this.board.offsets[a.layer] > -1) {
            dropId = baseEffect;
            dropAmount = 1;
            // The amount comes from the code's digits above the fifth: a value of 1 gives 0, and
            // anything else gives 1.
            int t = this.board.codes[dropId] / 100000;
            if (t != 1) {
                dropAmount = 1;
            } else {
                dropAmount = 0;
            }
            if (this.game.currentPage == 1) {
                dropId = remapSpriteId(dropId);
            }
            if (flag >= 10) {
                grantItem(dropId, dropAmount);
            } else {
                // Places the drop one cell to the left unless that cell holds 255 or a value from
                // 350 to 469, in which case it uses the monster's own column.
                if (this.tileIds[a.tileRow * this.mapWidth + a.tileColumn - 1] == 255
                        || (this.tileIds[a.tileRow * this.mapWidth + a.tileColumn - 1] >= 350
                        && this.tileIds[a.tileRow * this.mapWidth + a.tileColumn - 1] < 470)) {
                    leftCol = a.tileColumn;
                } else {
                    leftCol = a.tileColumn - 1;
                }
                placeDrop(leftCol, a.tileRow, dropId, dropAmount);
            }
            dropCount++;
        }
        // The lengths drop needs fewer than two earlier drops.
        if (dropRoll < 15 + spawned && this.board.lengths[a.layer] > -1 && dropCount < 2) {
            dropId = this.board.lengths[a.layer];
            dropAmount = 1;
            int t = this.board.codes[dropId] / 100000;
            if (t != 1) {
                dropAmount = 1;
            } else {
                dropAmount = 0;
            }
            // While game.currentPage is 1, ids 36–53 are shifted up by 18 before they are used.
            if (this.game.currentPage == 1) {
                dropId = remapSpriteId(dropId);
            }
            if (flag >= 10) {
                grantItem(dropId, dropAmount);
            } else {
                placeDrop(a.tileColumn, a.tileRow, dropId, dropAmount);
            }
            dropCount++;
        }

        dropRoll = this.game.randomRange(0, 100);
        if (dropRoll < 5 + spawned && this.board.stateFlags[a.layer] > -1 && dropCount < 2) {
            dropId = this.board.stateFlags[a.layer];
            dropAmount = 1;
            int t = this.board.codes[dropId] / 100000;
            if (t != 1) {
                dropAmount = 1;
            } else {
                dropAmount = 0;
            }
            if (this.game.currentPage == 1) {
                dropId = remapSpriteId(dropId);
            }
            boolean dropAllowed = true;
            // A blocked id passes only on rolls of 1 or less, even though the section's gate
            // allows rolls under 5.
            if ((this.board.blocked[dropId] > 0) && (dropRoll > 1)) {
                dropAllowed = false;
            }
            if (dropAllowed) {
                if (flag >= 10) {
                    // State flag 159 gets a random amount of randomRange(0, 5) + 1 instead of 0 or
                    // 1.
                    if (this.board.stateFlags[a.layer] == 159) {
                        dropAmount = this.game.randomRange(0, 5) + 1;
                    }
                    grantItem(dropId, dropAmount);
                } else {
                    int rightCol = 0;
                    if (this.tileIds[a.tileRow * this.mapWidth + a.tileColumn + 1] == 255
                            || (this.tileIds[a.tileRow * this.mapWidth + a.tileColumn + 1] >= 350
                            && this.tileIds[a.tileRow * this.mapWidth + a.tileColumn + 1] < 470)) {
                        rightCol = a.tileColumn;
                    } else {
                        rightCol = a.tileColumn + 1;
                    }
                    placeDrop(rightCol, a.tileRow, dropId, dropAmount);
                }
            }
        }

        dropRoll = 0;
        dropRoll = this.game.randomRange(0, 100);
        // A drop here needs two consecutive rolls under 1. It picks id 180 + randomRange(0, 6) and
        // places it to the right, falling back to the monster's column when that cell is blocked.
        if (dropRoll < 1 && dropCount < 2) {
            int rareAmount = 0;
            dropRoll = this.game.randomRange(0, 100);
            if (dropRoll < 1) {
                int rnd = this.game.randomRange(0, 6);
                dropId = 180 + rnd;
                int t = this.board.codes[dropId] / 100000;
                if (t == 1) {
                    rareAmount = 0;
                } else {
                    rareAmount = 1;
                }
                int sideCol = 0;
                if (this.tileIds[a.tileRow * this.mapWidth + a.tileColumn + 1] == 255
                        || (this.tileIds[a.tileRow * this.mapWidth + a.tileColumn + 1] >= 350
                        && this.tileIds[a.tileRow * this.mapWidth + a.tileColumn + 1] < 470)) {
                    sideCol = a.tileColumn;
                } else {
                    sideCol = a.tileColumn + 1;
                }
                placeDrop(sideCol, a.tileRow, dropId, rareAmount);
            }
        }
    }

    /**
     * Shifts ids 36–53 up by 18 and leaves all others unchanged: 36 becomes 54, 53 becomes 71, and
     * 35 stays 35.
     */
    public int remapSpriteId(int i) {
        if (TOKEN_MSG != SplashCanvas.keyTable[5]) {
            return 0;
        }
        int result = 0;

        if (i < 36 || i > 53) {
            result = i;
        } else {
            result = i + 18;
        }
        return result;
    }

    /**
     * Hands the id and amount to game.giveItem. A result of 1 or more posts a message naming the
     * item, 0 posts the message for id -1, and a negative result posts nothing.
     */
    public void grantItem(int rewardId, int rewardAmount) {
        if (RESET_SEED != SplashCanvas.keyTable[3]) {
            return;
        }
        int result = -1;
       
        result = this.game.giveItem(rewardId, rewardAmount, 0, false, 0);
        
        if (result >= 1) {
            showPickupMessage(rewardId, rewardAmount);
        } else if (result == 0) {
            showPickupMessage(-1, 0);
        }
    }

    /**
     * Claims the actor's cell. It saves the cell's previous value in spriteIndex, writes a.kind
     * into the cell, and resets solid and health; restoreTile undoes this with the saved value.
     */
    public void stepOnTile(Actor a) {
        if (TOKEN_MSG != SplashCanvas.keyTable[5]) {
            return;
        }
        short t = this.tileIds[a.tileRow * this.mapWidth + a.tileColumn];
        // An enemy marker from 300 to 329 is cleared first, so the value re-read afterwards is the
        // tile under that enemy and not the marker.
        if (t >= 300 && t < 330) {
            restoreTile(this.enemies[t - 300], false);

            t = this.tileIds[a.tileRow * this.mapWidth + a.tileColumn];
        }
        a.spriteIndex = t;
        this.tileIds[a.tileRow * this.mapWidth + a.tileColumn] = a.kind;
        a.solid = true;
        a.health = a.maxHealth;
        alignToTile(a);
    }

    /**
     * Writes the saved underlying value back into the actor's cell and marks the actor as not
     * solid. The flag b requests a spawn on the freed cell.
     */
    public void restoreTile(Actor a, boolean b) {
        if (TOKEN_PANEL != SplashCanvas.keyTable[0]) {
            return;
        }
        this.tileIds[a.tileRow * this.mapWidth + a.tileColumn] = a.spriteIndex;
        a.solid = false;
        if (this.menuState == 3) {
            if (this.lastSelected == -1) {
                b = false;
            }
            if (b) {
                queueAction(this.lastSelected, a.tileColumn, a.tileRow, 0, 0, (byte) -1, 0);
            }
        }
    }

    /**
     * Reads a nine-digit code whose top digit selects the test. 0 looks up the code's item and
     * checks the count, 1 requires storyStage to be at least the last two digits, and 2 requires it to
     * be below them. Any unknown type returns false.
     */
    public boolean checkCondition(int code) {
        if (TOKEN_MSG != SplashCanvas.keyTable[5]) {
            return false;
        }
        // the top digit of the code selects the kind of condition
        switch (code / 100000000) {
            case 0: {
                int n = this.board.indexOfCode(code);
                if (n > -1) {
                    return this.game.hasItemAmount(n, (byte) 1, false);
                }
                break;
            }
            case 1: {
               
                // For example, code 100000015 passes when storyStage is 15 or more.
                if (this.storyStage >= code % 100) {
                    return true;
                }
                break;
            }
            case 2: {
                
                if (this.storyStage < code % 100) {
                    return true;
                }
                break;
            }
            // The level threshold depends on currentPage. For 301200340, currentPage 0 reads code /
            // 10000 % 10000 = 120 and currentPage 1 reads code % 10000 = 340; any other currentPage
            // fails.
            case 3:
                if (this.game.currentPage == 0) {
                    int n = code / 10000 % 10000;
                    if (this.player.lifetime >= n) {
                        return true;
                    }
                    break;
                } else {
                    if (this.game.currentPage == 1) {
                        int n = code % 10000;
                        if (this.player.lifetime >= n) {
                            return true;
                        }
                        break;
                    }
                    break;
                }
        }
        return false;
    }

    /**
     * Turns an exit tile code into exit n, where code 247 gives exit 2. Exits outside 0..exitCount-1
     * are ignored. A failed condition or a blocked exit shows text instead of moving, and
     * changeMap is reached only after every gate has passed.
     */
    public void useMapExit(int key) {
        if (LOAD_SEED != SplashCanvas.keyTable[6]) {
            return;
        }
        // exit tile codes count down from 249
        int n = 249 - key;
        int conditionFailed = 0;
        if (n >= 0 && n < (this.exitCount)) {
            if (this.exitConditions[n] > -1) {
                int val = this.exitConditions[n];
                if (!checkCondition(val)) {
                    conditionFailed = 1;
                }
            }

            if (conditionFailed != 0) {
                // Codes of 300000000 or more are level conditions, so they show the fixed talk 383
                // or 384 for the current page instead of the entry's own text.
                if (this.exitConditions[n] >= 300000000) {
                    if (this.game.currentPage == 0) {
                        this.game.loadChunk(0, 383);
                    } else if (this.game.currentPage == 1) {
                        this.game.loadChunk(0, 384);
                    }
                } else if (this.exitTalkIds[n] > -1) {
                    this.game.loadChunk(0, this.exitTalkIds[n]);
                }

                heldKey = 0;
                return;
            }
            // A negative third attribute byte locks the entry unless game.exitsUnlocked is set.
            if (this.exitPoints[n * 3 + 2] < 0 && !this.game.exitsUnlocked) {
                if (this.exitTalkIds[n] > -1) {
                    this.game.loadChunk(0, this.exitTalkIds[n]);
                }
                heldKey = 0;
                return;
            }

            // Pressing the key for the target already in effect does nothing.
            if (this.game.currentMapId == this.exitMaps[n]
                    && this.game.spawnPoint == this.exitPoints[n * 3 + 2]) {
                return;
            }
            if (this.exitTalkIds[n] == 1000) {
                return;
            }
            // On fields 89, 90, 92 and 94, one entry is gated by a game.groupTypes element. A zero flag
            // shows message 15; otherwise forceMoveFlag is set and message 40 is shown in place of
            // moving.
            if (this.game.currentMapId == 89) {
                if (n == 1) {
                    if (this.game.groupTypes[1] == 0) {
                        this.game.setDialogMessage(15, 0);
                    } else {
                        this.forceMoveFlag = true;
                        this.game.setDialogMessage(40, 2);
                    }
                    return;
                }
            } else if (this.game.currentMapId == 90) {
                if (n == 1) {
                    if (this.game.groupTypes[2] == 0) {
                        this.game.setDialogMessage(15, 0);
                    } else {
                        this.forceMoveFlag = true;
                        this.game.setDialogMessage(40, 2);
                    }
                    return;
                }
            } else if (this.game.currentMapId == 92) {
                if (n == 0) {
                    if (this.game.groupTypes[0] == 0) {
                        this.game.setDialogMessage(15, 0);
                    } else {
                        this.forceMoveFlag = true;
                        this.game.setDialogMessage(40, 2);
                    }
                    return;
                }
            } else if (this.game.currentMapId == 94) {
                if (n == 1) {
                    if (this.game.groupTypes[3] == 0) {
                        this.game.setDialogMessage(15, 0);
                    } else {
                        this.forceMoveFlag = true;
                        this.game.setDialogMessage(40, 2);
                    }
                    return;
                }
            }
            changeMap(this.exitMaps[n], this.exitPoints[n * 3 + 2]);
        }
    }

    /**
     * Has an actor whose stance is not 2 try an action. It first passes a chance check (roll at
     * most 30 for characterRecords flag 0, otherwise at most 10), then sets stance 2 so it cannot fire
     * again until the stance is changed elsewhere.
     */
    private void castSkill(short kind, Actor a) {
        if (LOAD_SEED != SplashCanvas.keyTable[6]) {
            return;
        }
        if (a.stance == 2) {
            return;
        }
        int rnd = this.game.randomRange(0, 100);
        byte flag = this.board.characterRecords[a.layer][5];

        if (flag == 0) {
            if (rnd > 30) {
                return;
            }
        } else if (rnd > 10) {
            return;
        }

        a.stance = 2;
        a.level = 0;
        rnd = 0;
        rnd = this.game.randomRange(0, 100);
        Actor target;
        if (rnd < 70) {
            target = null;
            if (kind == 490) {
                target = this.player;
                byte skillCode = this.board.characterRecords[a.layer][6];
                // With the player targeted, rolls under 15 trigger the skill slot given by
                // characterRecords[6], from 1 to 5. When characterRecords[9] is 17, slots 0 and 3 also require
                // facing 1, and case 3 additionally applies damage of -a.priority.
                if (skillCode >= 1 && rnd < 15) {
                    switch (skillCode) {
                        case 1: {
                            if (this.board.characterRecords[a.layer][9] == 17) {
                                if (a.facing == 1) {
                                    useSkillSlot(0);
                                }
                                break;
                            }
                            useSkillSlot(0);
                            break;
                        }
                        case 2: {
                            useSkillSlot(1);
                            break;
                        }
                        case 3: {
                            useSkillSlot(2);
                            applyDamage(-a.priority, false);
                            break;
                        }
                        case 4: {
                            if (this.board.characterRecords[a.layer][9] == 17) {
                                if (a.facing == 1) {
                                    useSkillSlot(3);
                                }
                                break;
                            }
                            useSkillSlot(3);
                            break;
                        }
                        case 5: {
                            useSkillSlot(4);
                            break;
                        }
                    }
                }
            }
            // Only an actor that has no slot yet (below 0) takes the caster's pendingTarget, so an
            // existing target is not replaced.
            if (target != null && target.targetSlot < 0) {
                target.targetSlot = a.pendingTarget;
                target.animFrame = 0;
            }
        }
    }

    /**
     * Walks outward from distance 1 up to itemWidth - 1 along nDirection and returns the first
     * cell that holds a valid target, or -1. Monsters (kind 490 and above) look for enemy markers
     * from 300 to 329; others look for cells at 490 and above.
     */
    private int findTargetTile(Actor a, byte nDirection) {
        if (ITEM_SEED != SplashCanvas.keyTable[2]) {
            return 0;
        }
        int idx = 0;
        for (int i = 1; i < this.game.searchRange; i++) {
            idx = findLinkedTile(a.tileColumn, a.tileRow, nDirection, i);
            if (idx < 0) {
                continue;
            }
            if (a.kind >= 490) {
                if (this.tileIds[idx] >= 300 && this.tileIds[idx] < 330) {
                    return idx;
                }
            } else if (this.tileIds[idx] >= 490) {
                return idx;
            }
        }
        return -1;
    }

    /**
     * A match in stageEventTiles clears only that first slot and returns without touching the bag.
     * Without a match there, every matching bagEventTiles slot is cleared.
     */
    public void clearEventTile(byte type) {
        if (TOKEN_PANEL != SplashCanvas.keyTable[0]) {
            return;
        }
        int i = 0;
        for (i = 0; i < 5; i++) {
            if (RecordStores.toUnsigned(this.stageEventTiles[i]) == type) {
                this.stageEventTiles[i] = 0;
                return;
            }
        }
        for (i = 0; i < this.bagCount; i++) {
            if (RecordStores.toUnsigned(this.bagEventTiles[i]) == type) {
                this.bagEventTiles[i] = 0;
            }
        }
    }

    /**
     * Searches stageEventTiles, then bagEventTiles, for the kind. If it is in neither, resource 19 is loaded
     * for entry 229 - kind (kind 200 gives 29), and when the battle menu has entries, mode 3 is
     * opened with that entry. pendingAction is cleared in every case.
     */
    private void runStepTrigger(short kind) {
        if (LOAD_SEED != SplashCanvas.keyTable[6]) {
            return;
        }
        int i = 0;
        boolean itemOwned = false;
        for (i = 0; i < 5; i++) {
            if (RecordStores.toUnsigned(this.stageEventTiles[i]) == kind) {
                itemOwned = true;
                break;
            }
        }
        if (!itemOwned) {
            for (i = 0; i < this.bagCount; i++) {
                if (RecordStores.toUnsigned(this.bagEventTiles[i]) == kind) {
                    itemOwned = true;
                    break;
                }
            }
        }
        if (!itemOwned) {
            this.game.loadRecord(19, 229 - kind, 0, 100);
            if (this.sceneRunner.length > 0) {
                this.sceneRunner.scriptId = 229 - kind;
                changeMode((byte) 3);
            }
        }
        this.pendingAction = -1;
    }

    /**
     * Returns true when the actor reacted to tile t. Actors above kind 490 with no target engage
     * cells below 330, drop their attachment on 490 and otherwise turn; actors below 330 only
     * turn. Kind 490 itself, and kinds 330 to 489, return false.
     */
    private boolean applyTileEffect(short t, Actor a, byte nDirection) {
        if (TOKEN_STATS != SplashCanvas.keyTable[7]) {
            return false;
        }
        if (a.kind > 490 && a.targetSlot < 0) {
            if (t < 330) {
                a.pendingTarget = nDirection;
                a.animFrame = 5;
                a.level = 0;
                processCommand(a);
            } else if (t == 490) {
                a.attached = null;
            } else {
                // The facing frame is the direction plus 2, with 5 wrapped to 1, so direction 3
                // gives frame 1.
                a.animFrame = (byte) (nDirection + 2);
                if (a.animFrame == 5) {
                    a.animFrame = 1;
                }
                a.visible = true;
            }
            return true;
        }
        if (a.kind < 330) {
            a.animFrame = (byte) (nDirection + 2);
            if (a.animFrame == 5) {
                a.animFrame = 1;
            }
            a.visible = true;
            return true;
        }
        return false;
    }

    /**
     * Cells outside the map read as 255, the same value rollMonsterDrops treats as blocked.
     */
    private short getTile(int idx) {
        if (TOKEN_ITEM != SplashCanvas.keyTable[1]) {
            return 0;
        }
        if (idx >= 0 && idx <= this.mapWidth * this.mapHeight - 1) {
            return this.tileIds[idx];
        }
        return 255;
    }

    /**
     * Like getTile, but for values 320–329 it returns a neighbouring cell chosen by value % 4: 0
     * and 2 read the cell above, 1 the cell to the right, and 3 the cell to the left. For example,
     * 321 returns the value at idx + 1.
     */
    private short getVisualTile(int idx) {
        if (TOKEN_ITEM != SplashCanvas.keyTable[1]) {
            return 0;
        }
        if (idx < 0 || idx > this.mapWidth * this.mapHeight - 1) {
            return 255;
        }
        if (this.tileIds[idx] >= 320 && this.tileIds[idx] < 330) {
            switch (this.tileIds[idx] % 4) {
                case 0: {
                    return this.tileIds[idx - this.mapWidth];
                }
                case 1: {
                    return this.tileIds[idx + 1];
                }
                case 2: {
                    return this.tileIds[idx - this.mapWidth];
                }
                case 3: {
                    return this.tileIds[idx - 1];
                }
            }
        }
        return this.tileIds[idx];
    }

    /**
     * Starts skill slot 0–4 only while its timer is negative. The base durations are 150, 50, 10,
     * 300 and 1800, reduced by stats[7] and floored at 10, except slot 2, which is always 10. For
     * slot 0, stats[7] of 145 gives 5, which is raised to 10; each slot also spawns sprite 48 +
     * order at the player.
     */
    private void useSkillSlot(int order) {
        if (MUSIC_SEED != SplashCanvas.keyTable[4]) {
            return;
        }
        switch (order) {
            case 0: {
                if (this.buffTimers[0] < 0) {
                    this.buffTimers[0] = 150 - this.stats[7];
                    if (this.buffTimers[0] < 10) {
                        this.buffTimers[0] = 10;
                    }
                    queueAction(48, this.player.tileColumn, this.player.tileRow, 0, -32, (byte) -1, 0);
                }
                break;
            }
            case 1: {
                // Slot 1 needs the speed to be at base, so it cannot stack. It sets baseSpeed to 4
                // and gridSize to 16 / 4 = 4.
                if (this.buffTimers[1] < 0 && (this.player.size == this.player.baseSpeed)) {
                    this.buffTimers[1] = 50 - this.stats[7];
                    if (this.buffTimers[1] < 10) {
                        this.buffTimers[1] = 10;
                    }
                    queueAction(49, this.player.tileColumn, this.player.tileRow, 0, 0, (byte) -1, 0);
                    this.player.baseSpeed = 4;
                    this.gridSize = 16 / this.player.baseSpeed;
                    this.player.size = this.player.limit = this.player.baseSpeed;
                }
                break;
            }
            case 2: {
                if (this.buffTimers[2] < 0) {
                    this.buffTimers[2] = 10;
                    heldKey = 0;
                    queueAction(50, this.player.tileColumn, this.player.tileRow, 0, -32, (byte) -1, 0);
                }
                break;
            }
            case 3: {
                if (this.buffTimers[3] < 0) {
                    this.buffTimers[3] = 300 - this.stats[7];
                    if (this.buffTimers[3] < 10) {
                        this.buffTimers[3] = 10;
                    }
                    heldKey = 0;
                    queueAction(51, this.player.tileColumn, this.player.tileRow, 0, 0, (byte) -1, 0);
                }
                break;
            }
            case 4: {
                if (this.buffTimers[4] < 0) {
                    this.buffTimers[4] = 1800 - this.stats[7];
                    if (this.buffTimers[4] < 10) {
                        this.buffTimers[4] = 10;
                    }
                    queueAction(52, this.player.tileColumn, this.player.tileRow, 0, 0, (byte) -1, 0);
                }
                break;
            }
        }
    }

    /*
     * Draws one frame of the map screen and runs the per-frame status logic that goes with it.
     * renderFrame clears the screen, redraws the cached tile layer when asked, and plays any timed
     * transition chosen by effectKind. It then draws the cached layer, effects and actors, and the map
     * objects row by row. Last it calls updateStatusAndHud and the spotlight overlay. updateStatusAndHud ticks buff
     * timers, applies their periodic damage, and draws the status messages and the HUD readouts. Each
     * routine first compares its static token with an entry of SplashCanvas.keyTable and does nothing
     * when they differ, so every entry point depends on that table being filled first.
     */
   /**
    * Pixel offsets for hero sprites, indexed by tileId - 350; with 13 entries they cover ids 350
    * to 362. All x values are small, and all y values are negative, so sprites are drawn upward
    * from their tile.
    */
   /**
    * Vertical partner of dirDx, same index; every value is negative, so a sprite can reach up to
    * 96 pixels above its anchor row.
    */
   /**
    * Pixels per movement step: updateStatusAndHud and spawnEffects keep it at 16 / player.size, so size
    * 2 gives 8 and speed 4 gives 4.
    */
   /**
    * One-shot redraw request read by renderFrame: 1 repaints the whole cached layer and 2 to 5 run
    * drawDirectionalLayer with direction 0 to 3; it is reset to 0 once served.
    */

   byte currentLayer = 0;
   /**
    * Loop bound for the abilities array in both actor passes of renderFrame.
    */
   /**
    * Loop bound for the effects array drawn by renderFrame.
    */

   int rowCounter = 0;
   /**
    * Per-buff countdowns: above 0 the buff is running, 0 means it is expiring this frame, and -1
    * means it has been cleared.
    */
   /**
    * Three exclusive countdowns; updateStatusAndHud serves the lowest active index first and zeroes the
    * others.
    */

   int cooldownLock = 0;

   boolean holdKey = false;

   byte lastDir = -1;

   int eventIndex = 0;
   /**
    * Map column of each of the four spirits, or -1 once a spirit is consumed.
    */

   /**
    * Map row of each spirit, paired with spiritColumns by index.
    */
   int[] spiritRows;

   /**
    * Spirit state: above 0 the spirit is placed and drawn, otherwise moveSpirits tries to place it
    * again.
    */
   int[] spiritStates;
    // Integrity keys compared against SplashCanvas.keyTable before each routine runs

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

      // While the audio engine is locked, frames are skipped; setting game.pendingExit lets one frame
      // through, and the flag is cleared here, before any early return below.
      if (game.soundPlayer.locked && !game.pendingExit)
      { 

         return;

      }

      game.pendingExit = false;

      game.fillScreen(0);

      // Visible tile window taken from stored fields: start column, start row, end column, end
      // row.
      int startCol = this.firstVisibleCol;

      int startRow = this.firstVisibleRow;

      int endCol = this.lastVisibleCol;

      int endRow = this.lastVisibleRow;

      // For example selectedIndex 3 on layer 0 calls drawScrollStrip(0, 1, 1), so the two
      // layer arguments swap with currentLayer.
      if (selectedIndex > 0) {

         switch (selectedIndex) {

            case 1:

               game.fillRectOn(0, 0, 16 * (game.rightEdge / 16), 16 * (game.bottomEdge / 16), 0, itemLayers[currentLayer]);

               drawTiles(startCol, startRow, endCol, endRow, 0, 0);

               break;

            case 2:

               if (currentLayer == 0) {

                  drawScrollStrip(0, 1, 0);

               } else {

                  drawScrollStrip(1, 0, 0);

               }

               break;

            case 3:

               if (currentLayer == 0) {

                  drawScrollStrip(0, 1, 1);

               } else {

                  drawScrollStrip(1, 0, 1);

               }

               break;

            case 4:

               if (currentLayer == 0) {

                  drawScrollStrip(0, 1, 2);

               } else {

                  drawScrollStrip(1, 0, 2);

               }

               break;

            case 5:

               if (currentLayer == 0) {

                  drawScrollStrip(0, 1, 3);

               } else {

                  drawScrollStrip(1, 0, 3);

               }

         }

         selectedIndex = 0;

      }

      // A confirmed action forces one full repaint of the cached layer, then clears the flag so
      // the repaint does not repeat.
      if (game.redrawRequested) {

         game.fillRectOn(0, 0, 16 * (game.rightEdge / 16), 16 * (game.bottomEdge / 16), 0, itemLayers[currentLayer]);

         drawTiles(startCol, startRow, endCol, endRow, 0, 0);

         game.redrawRequested = false;

      }

      // effectFrame is the frame counter of the current transition and effectLength is its length; once
      // the counter reaches effectLength, resetAction ends the transition.
      switch (effectKind) {

         case 2:

            // Flash: frames whose counter divides by 3 fill the screen, draw only the HUD and
            // return. For effectLength 9 that is frames 0, 3 and 6; the other frames draw the map
            // normally.
            if (effectFrame < effectLength) {

               if (effectFrame % 3 == 0) {

                  game.fillScreen(16777215);

                  updateStatusAndHud();

                  ++effectFrame;

                  return;

               }

               ++effectFrame;

            } else {

               resetAction();

            }

            break;

         case 3:

            // Only the HUD is drawn over the black clear for effectLength frames.
            if (effectFrame < effectLength) {

               updateStatusAndHud();

               ++effectFrame;

               return;

            }

            resetAction();

            break;

         case 4:

         case 14:

            // A caption on a black screen for effectLength frames; effectKind 14 picks the first string
            // and 4 the second.
            if (effectFrame < effectLength) {

               if (effectKind == 14) {

                  game.drawCenteredText("几个月后…", 0, game.baseY - 5, 16777215);

               } else {

                  game.drawCenteredText("几天后…", 0, game.baseY - 5, 16777215);

               }

               ++effectFrame;

               return;

            }

            resetAction();
            break;
      }

      // Places the cached layer relative to the camera, shifted by shakeOffsetX and shakeOffsetY; hero
      // sprites later add twice those values.
      game.drawImageClipped(itemImages[currentLayer], -tileOffsetX + shakeOffsetX, -tileOffsetY + shakeOffsetY);

      // Black bars of width offsetX on both sides, matching the offsetX added to every map
      // position below.
      if (offsetX > 0) {

         game.fillRectOffset(0, 0, offsetX, game.bottomEdge, 0);

         game.fillRectOffset(game.rightEdge - offsetX, 0, offsetX, game.bottomEdge, 0);

      }

      // With currentMapId 127, spirits are drawn under the actors and tiles; with currentMapId 63, the single
      // mode-1 sprite is drawn over them further down.
      if (game.currentMapId == 127 && buttonImages[7] != null) {

         moveSpirits(0);

      }

      // Effects sit on tile positions; the shadow from buttonImages[6] goes 14 pixels below, and
      // the icon frame is column layer * 16 of the iconImages[1] strip.
      for (int effectIndex = 0; effectIndex < effectCapacity; ++effectIndex) {

         if (effects[effectIndex].solid) {

            int effectX = effects[effectIndex].tileColumn * 16 - cameraX + 2 + offsetX;

            int effectY = effects[effectIndex].tileRow * 16 - 1 - cameraY + offsetY;

            game.drawImageClipped(buttonImages[6], effectX - 1, effectY + 14);

            // Blink during the last frames before the effect expires
            if (effects[effectIndex].limit > 180) {

               // Only ages divisible by 3 draw the icon, one pixel lower, which gives the flicker.
               if (effects[effectIndex].limit % 3 == 0) {

                  game.drawImageRegion(iconImages[1], effectX, effectY + 1, effects[effectIndex].layer * 16, 0, 16, 16);

               }

            } else {

               game.drawImageRegion(iconImages[1], effectX, effectY, effects[effectIndex].layer * 16, 0, 16, 16);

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

         game.fillRectOffset(0, 0, game.rightEdge, game.baseY - game.frameIndex * 20, 0);

         game.fillRectOffset(0, game.baseY + game.frameIndex * 20, game.rightEdge, game.baseY - game.frameIndex * 20, 0);

         updateTurn();
         return;

      }

      // When the player's facing is above 0, the screen is blanked here, so only layer-42 actors
      // and the later passes show.
      boolean attacking = this.isPlayerAttacking();

      if (attacking && needsClear != 0) {

         game.fillScreen(0);

         needsClear = 0;

      }

      // First actor pass: only layer-42 actors, drawn before the map objects so the objects can
      // cover them.
      for (int abilityIndex = 0; abilityIndex < actorCapacity; ++abilityIndex) {

         if (abilities[abilityIndex].solid && abilities[abilityIndex].level != -100) {

            if (attacking && needsClear != 0) {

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

               // Ids 300 to 319 and 330 to 349 are drawn by drawEntity. The flag is false only
               // when bossFlag and a target are both active.
               if (tileId >= 300 && tileId < 320 || tileId >= 330 && tileId < 350) {

                  if (bossFlag && attacking) {

                     this.drawEntity(tileId, false);

                  } else {

                     this.drawEntity(tileId, true);

                  }

               }

            }

            // The player is drawn as entity 490 in its own row, using the same flag rule, until
            // bossDefeated is set.
            if (!bossDefeated && player.tileRow == row) {

               if (bossFlag && attacking) {

                  this.drawEntity((short)490, false);

               } else {

                  this.drawEntity((short)490, true);

               }

            }

            // Hero sprites are skipped in frames where the screen was blanked for targets.
            if (needsClear != 0) {

               for (int col = startCol; col <= endCol; ++col) {

                  short tileId = tileIds[row * mapWidth + col];

                  if (tileId >= 350 && tileId < 363) {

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

                     int drawX = col * 16 - cameraX + dx + offsetX + shakeOffsetX * 2;

                     int drawY = row * 16 - cameraY + dy + offsetY + shakeOffsetY * 2;

                     game.drawImageClipped(heroImages[tileId - 350], drawX, drawY);

                  }

               }

            }

         }

      } catch (Exception e) {
      }

      if (game.currentMapId == 63 && buttonImages[7] != null) {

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

      updateStatusAndHud();

      // Spotlight: frame 0 is black, and frames 1 to 3 black out everything except a 160-pixel
      // band of height 10, 32 or 96 around the target, with an outline. Counters of 4 or more draw
      // nothing.
      if (target != null && (effectKind == 5 || effectKind == 6) && effectFrame < effectLength) {

         int focusX = target.posX - cameraX + offsetX + spotlightOffsetX;

         int focusY = target.posY - cameraY + offsetY - 16 + spotlightOffsetY;

         switch (effectFrame) {
            case 0:
               game.fillScreen(0);
               break;
            case 1:
               game.fillRectOffset(0, 0, game.rightEdge, focusY - 5, 0);
               game.fillRectOffset(0, focusY + 5, game.rightEdge, game.bottomEdge - (focusY + 5), 0);
               game.fillRectOffset(0, focusY - 5, focusX - 80, 10, 0);
               game.fillRectOffset(focusX + 80, focusY - 5, game.rightEdge - (focusX + 80), 10, 0);
               game.drawFrame(focusX - 80, focusY - 5, 160, 10, 13548172);
               break;
            case 2:
               game.fillRectOffset(0, 0, game.rightEdge, focusY - 16, 0);
               game.fillRectOffset(0, focusY + 16, game.rightEdge, game.bottomEdge - (focusY + 16), 0);
               game.fillRectOffset(0, focusY - 16, focusX - 80, 32, 0);
               game.fillRectOffset(focusX + 80, focusY - 16, game.rightEdge - (focusX + 80), 32, 0);
               game.drawFrame(focusX - 80, focusY - 16, 160, 32, 13548172);
               break;
            case 3:
               game.fillRectOffset(0, 0, game.rightEdge, focusY - 48, 0);
               game.fillRectOffset(0, focusY + 48, game.rightEdge, game.bottomEdge - (focusY + 48), 0);
               game.fillRectOffset(0, focusY - 48, focusX - 80, 96, 0);
               game.fillRectOffset(focusX + 80, focusY - 48, game.rightEdge - (focusX + 80), 96, 0);
               game.drawFrame(focusX - 80, focusY - 48, 160, 96, 13548172);
         }

         // effectKind 5 opens and holds at effectLength - 1, so effectLength 4 stays on the 96-pixel band.
         // effectKind 6 counts down and ends the transition once the counter drops below 0.
         if (effectKind == 5) {

            ++effectFrame;

            if (effectFrame == effectLength) {

               --effectFrame;

            }

         } else if (effectKind == 6) {

            --effectFrame;

            if (effectFrame < 0) {

               resetAction();

            }

         }

      }

      drawTimer();

      // The overview (right soft key): the small map buildMapImage drew, centred on the screen.
      if (game.overlay.shown && mapImage != null) {

         game.drawImageClipped(mapImage, game.centerX - mapImage.getWidth() / 2, game.baseY - mapImage.getHeight() / 2);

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

      if (mode == 0) {

         for (int spirit = 0; spirit < 4; ++spirit) {

            if (spiritStates[spirit] > 0) {

               int drawX = spiritColumns[spirit] * 16 - cameraX + offsetX - 6;

               int drawY = spiritRows[spirit] * 16 - cameraY + offsetY - 6;

               // A spirit whose tile holds id 490 is used up: it fires event 77 and a hit check
               // with -1000 at that tile, then resets its state and position to empty.
               if (tileIds[spiritRows[spirit] * mapWidth + spiritColumns[spirit]] == 490) {

                  queueAction(77, spiritColumns[spirit], spiritRows[spirit], 0, 0, (byte)-1, 0);

                  checkSpriteHit(spiritColumns[spirit], spiritRows[spirit], spiritColumns[spirit], spiritRows[spirit], -1000);

                  spiritStates[spirit] = 0;

                  spiritColumns[spirit] = -1;

                  spiritRows[spirit] = -1;

               } else {

                  game.drawImageClipped(buttonImages[7], drawX, drawY);

               }

            } else {

               // Picks a random distance along the player's direction (0 steps down, 1 left, 2 up,
               // 3 right). For example, a player at column 5 facing left with distance 3 gives
               // column 2.
               int distance = game.randomRange(0, 4);

               int stepX = 0;

               int stepY = 0;

               switch (player.mode) {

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

               spiritColumns[spirit] = player.tileColumn + distance * stepX;

               spiritRows[spirit] = player.tileRow + distance * stepY;

               // Clamps the position to the map so the tileIds index stays inside the array.
               if (spiritColumns[spirit] <= 0) {

                  spiritColumns[spirit] = 0;

               }

               if (spiritRows[spirit] <= 0) {

                  spiritRows[spirit] = 0;

               }

               if (spiritColumns[spirit] >= mapWidth) {

                  spiritColumns[spirit] = mapWidth - 1;

               }

               if (spiritRows[spirit] >= mapHeight) {

                  spiritRows[spirit] = mapHeight - 1;

               }

               // A spirit only becomes active on a tile with id 250; otherwise it stays inactive
               // and tries a new spot next frame.
               if (tileIds[spiritRows[spirit] * mapWidth + spiritColumns[spirit]] == 250) {

                  spiritStates[spirit] = 1;

               }

            }

         }

      } else if (mode == 1 && isCharging) {

         // Charging forces the player's direction to 0 every time this mode draws.
         player.mode = 0;

         int drawX = player.tileColumn * 16 - cameraX + offsetX;

         int drawY = player.tileRow * 16 - cameraY + offsetY;

         game.drawImageClipped(buttonImages[7], drawX, drawY);

      }

   }

   /**
    * True when the player's facing is above 0. A token mismatch returns false, which renderFrame
    * treats as no targets.
    */
   private boolean isPlayerAttacking() {
 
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

      for (int slot = 0; slot < 3; ++slot) {

         if (equippedSkills[slot] > -1) {

            game.drawImageRegion(buttonImages[2], 5, game.bottomEdge - 47 + slot * 13 + 6 - 33, equippedSkills[slot] * 12, 0, 12, 12);

            if (cooldowns[equippedSkills[slot]] > 0) {

               // Cover height is cooldown * 12 / skillCooldownLength(id); a cooldown of 30 out of 60
               // covers 6 of the 12 pixels.
               int coverHeight = cooldowns[equippedSkills[slot]] * 12 / skillCooldownLength(equippedSkills[slot]);

               game.fillRectOffset(5, game.bottomEdge - 47 + slot * 13 + 6 - 33, 12, coverHeight, 0);

            }

         }

         // Only slots 0 and 1 have an item on the right; slot 2 is skill-only.
         if (slot != 2) {

            if (quickItemIds[slot] > -1) {

               game.drawItemIcon(game.rightEdge - 17, game.bottomEdge - 47 + slot * 13 + 6 - 33, quickItemIds[slot]);

               game.drawNumber(game.images[1], game.rightEdge - 9, game.bottomEdge - 47 + slot * 13 + 6 + 6 - 33, 5, 7, quickItemCounts[slot], -1, -1);

            }

         }

      }

      if (equippedSkills[3] > -1) {

         game.drawImageRegion(buttonImages[4], game.centerX - 9 + 3, game.bottomEdge - 28 + 3 - 33, 12 * equippedSkills[3], 0, 12, 12);

         // The special slot's cooldown is stored at index equippedSkills[3] + 16 and scaled by
         // auraCooldownLength. The cover is hidden while the aura is active.
         if (cooldowns[equippedSkills[3] + 16] > 0 && !auraActive) {

            int coverHeight = cooldowns[equippedSkills[3] + 16] * 12 / auraCooldownLength();

            game.fillRectOffset(game.centerX - 9 + 3, game.bottomEdge - 28 + 3 - 33, 12, coverHeight, 0);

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

         this.queueAction(48, this.player.tileColumn, this.player.tileRow, 0, -32, (byte)-1, 0);

      }

      if (buffTimers[1] > 0) {

         this.queueAction(49, this.player.tileColumn, this.player.tileRow, 0, 0, (byte)-1, 0);

         // Buff 1 doubles speed to 4, which makes gridSize 4. speedBase is set to match so
         // updateStatusAndHud can recognise and undo it on expiry.
         this.player.size = this.player.limit = 4;

         this.gridSize = 16 / this.player.size;

         this.player.baseSpeed = this.player.size;

      }

      if (buffTimers[2] > 0) {

         this.queueAction(50, this.player.tileColumn, this.player.tileRow, 0, -32, (byte)-1, 0);

      }

      if (buffTimers[3] > 0) {

         this.queueAction(51, this.player.tileColumn, this.player.tileRow, 0, 0, (byte)-1, 0);

      }

      if (buffTimers[4] > 0) {

         this.queueAction(52, this.player.tileColumn, this.player.tileRow, 0, 0, (byte)-1, 0);

      }

      this.holdKey = false;

   }

   /**
    * Per-frame status update and HUD drawing. It runs from renderFrame, also during transitions,
    * so timers keep ticking then.
    */
   public void updateStatusAndHud() {
 
      if (RESET_SEED != SplashCanvas.keyTable[3])
      { 

         return;

      }

      int frameOffset = 0;

      if (auraActive) {

         advanceSlotCounter(equippedSkills[3] % 6);

      }

      if (eventActive) {

         // Looks at the tile one step ahead; an index below 0 counts as tile 255. Every 10th frame
         // spent facing tile 250 activates equippedSkills[4] and restarts the count.
         int frontIndex = offsetIndex(this.player.tileColumn, this.player.tileRow, this.player.mode, 1);

         short frontTile;

         if (frontIndex > -1) {

            frontTile = tileIds[frontIndex];

         } else {

            frontTile = 255;

         }

         if (frontTile == 250) {

            ++eventIndex;

            if (eventIndex == 10) {

               addCounterProgress(equippedSkills[4], 1);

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

      for (int buff = 0; buff < 12; ++buff) {

         // Buffs only act while the player's facing is 0; otherwise their timers hold their value,
         // since the expiry branch needs exactly 0.
         if (buffTimers[buff] > 0 && this.player.facing == 0) {

            // Every 10 frames buff 0 deals 3% of max health, at least 1, and never the last point.
            // For max health 500 that is 15; at health 10 it becomes 9.
            if (buff == 0 && game.frameIndex % (10 + frameOffset) == 0 && game.dialogChoice < 0) {

               int damage;

               if (game.evaEdition) {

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
            if (buff == 4 && game.frameIndex % 20 == 0 && game.dialogChoice < 0) {

               applyDamage(-(this.player.maxHealth * 2 / 100), true);

               stats[2] -= stats[2] * 5 / 100;

               if (stats[2] < 0) {

                  stats[2] = 0;

               }

            }

            if (menuState != 3) {

               // Timers pause in menuState 3, during a dialog choice, or while cooldownLock is
               // non-zero.
               if (cooldownLock == 0 && game.dialogChoice < 0) {

                  --buffTimers[buff];

               }

               // Restarts a buff's visual whenever its button object is no longer solid while the
               // buff runs.
               if (buttons[0] != null && buffTimers[0] > 0 && !buttons[0].solid) {

                  queueAction(48, this.player.tileColumn, this.player.tileRow, 0, -32, (byte)-1, 0);

               }

               if (buttons[1] != null && buffTimers[1] > 0 && !buttons[1].solid) {

                  queueAction(49, this.player.tileColumn, this.player.tileRow, 0, 0, (byte)-1, 0);

               }

               if (buttons[2] != null && buffTimers[2] > 0 && !buttons[2].solid) {

                  queueAction(50, this.player.tileColumn, this.player.tileRow, 0, -32, (byte)-1, 0);

               }

               if (buttons[3] != null && buffTimers[3] > 0 && !buttons[3].solid) {

                  queueAction(51, this.player.tileColumn, this.player.tileRow, 0, 8, (byte)-1, 0);

               }

               if (buttons[4] != null && buffTimers[4] > 0 && !buttons[4].solid) {

                  queueAction(52, this.player.tileColumn, this.player.tileRow, 0, 0, (byte)-1, 0);

               }

            }

         } else if (buffTimers[buff] == 0) {

            if (buff != 0 && buff != 2 && buff != 3 && buff != 4) {

               // Buff 1 is undone only while speed is still the doubled base; if not, the timer
               // stays at 0 and this check repeats every frame.
               if (buff == 1) {

                  if (this.player.size == 4 && this.player.size == this.player.baseSpeed) {

                     this.player.size = this.player.limit = 2;

                     this.player.baseSpeed = 2;

                     gridSize = 16 / this.player.size;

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

      // spawnEffects runs once when holdKey asks for it (it clears holdKey).
      if (holdKey) {

         spawnEffects();

      }

      // The main HUD (health, energy and EXP bars, level, item slots) under the info panels.
      drawHud();

      // The first active countdown wins, zeroes the others and cancels the combo timer. Status
      // codes 2, 3 and 5 map to indices 0 to 2, and the combo shows code 6.
      if (questPanelTimers[0] > 0) {

         if (questPanelTimers[1] > 0) {

            questPanelTimers[1] = 0;

         }

         if (questPanelTimers[2] > 0) {

            questPanelTimers[2] = 0;

         }

         comboTimer = -1;

         drawHud(2);

         --questPanelTimers[0];

      } else if (questPanelTimers[1] > 0) {

         if (questPanelTimers[0] > 0) {

            questPanelTimers[0] = 0;

         }

         if (questPanelTimers[2] > 0) {

            questPanelTimers[2] = 0;

         }

         comboTimer = -1;

         drawHud(3);

         --questPanelTimers[1];

      } else if (questPanelTimers[2] > 0) {

         if (questPanelTimers[0] > 0) {

            questPanelTimers[0] = 0;

         }

         if (questPanelTimers[1] > 0) {

            questPanelTimers[1] = 0;

         }

         comboTimer = -1;

         drawHud(5);

         --questPanelTimers[2];

      } else if (comboTimer > 0) {

         questPanelTimers[0] = 0;

         questPanelTimers[1] = 0;

         questPanelTimers[2] = 0;

         drawHud(6);

         --comboTimer;

      }

      if (actionTimer > 0) {

         drawHud(1);

         --actionTimer;

         if (actionTimer == 0) {

         }

      }

      // Up to four message boxes, 26 pixels apart, starting at y 36 on the right edge. Each timer
      // counts down once per frame whatever is drawn.
      for (int message = 0; message < 4; ++message) {

         if (messageTimers[message] > 0) {

            int boxX = game.rightEdge - 110;

            int top = 4;

            game.drawBorderedBox(boxX, top + 28 + 4 + message * 26, 110, 26, 3089956, 14126865, 8286734);

            // An index of 0 or more is an item id, and items of level 20 or more take their rarity
            // colour. -1 uses a box 40 pixels wider to the left, -2 the normal box.
            if (messageTypes[message] > -1) {

               game.drawBorderedBox(boxX, top + 28 + 4 + message * 26, 110, 26, 3089956, 14126865, 8286734);

               if (game.getItemLevel(messageTypes[message]) < 20) {

                  game.drawCenteredText(messageTexts[message], boxX / 2, top + 28 + 4 + 5 + message * 26 + 1, 16777215);

               } else {

                  game.drawCenteredText(messageTexts[message], boxX / 2, top + 28 + 4 + 5 + message * 26 + 1, game.getItemColor(messageTypes[message]));

               }

            } else if (messageTypes[message] == -1 || messageTypes[message] == -2) {

               if (messageTypes[message] == -1) {

                  game.drawBorderedBox(boxX - 40, top + 28 + 4 + message * 26, 150, 26, 3089956, 14126865, 8286734);

                  game.drawCenteredText(messageTexts[message], boxX / 2 - 20, top + 28 + 4 + 5 + message * 26 + 1, 16777215);

               } else {

                  game.drawBorderedBox(boxX, top + 28 + 4 + message * 26, 110, 26, 3089956, 14126865, 8286734);

                  game.drawCenteredText(messageTexts[message], boxX / 2, top + 28 + 4 + 5 + message * 26 + 1, 16777215);

               }

            }

            --messageTimers[message];

         }

      }

      // While a turn is finished, its status is shown each frame and control passes to updateTurn.
      if (finished) {

         drawHud(phase);

         updateTurn();

      }

      // While the game is paused, draws numbers at the top: currentMapId, the player's tile column and
      // row, and speed.
      if (game.paused) {

         game.drawNumber(game.images[1], 0, 1, 5, 7, game.currentMapId, 1, 0);

         game.drawNumber(game.images[1], game.centerX, 1, 5, 7, this.player.tileColumn, 0, -1);

         game.drawNumber(game.images[1], game.centerX + 10, 1, 5, 7, this.player.tileRow, 0, -1);

         game.drawNumber(game.images[1], game.centerX + 22, 1, 5, 7, this.player.size, 0, -1);

      }

   }

    /*
     * Draws the game screen's HUD, number popups and animated effects through the shared GameCanvas in
     * game, and updates a turn-driven state flag. Each routine first compares one of the class's
     * static int fields with a fixed entry of SplashCanvas.keyTable and returns at once on a mismatch.
     * Tile coordinates become screen pixels at 16 pixels per tile, minus the camera (cameraX,
     * cameraY) and plus offsetX and offsetY. Popups and effects are GameState records whose limit,
     * size and level fields count frames, and each call moves them forward by one, so they animate at
     * the rate of the calls.
     */
   /**
    * Indexed as [sheet][tile], where drawEffectFrame takes the sheet from slotSheetIds[type] and the
    * tile from effectBodies.
    */
   /**
    * Per effect type, drawEffectFrame reads entry 1 as the number of parts and entry 2 as the
    * number of animation frames.
    */
   /**
    * Per effect type, a flat table that drawEffectFrame reads for part offsets, tile numbers and
    * the part order of each frame; its layout is traced in that method.
    */
   int extraCount = 0;
   int auxCounter;
   int auxIndex;
   int auxValue;
   /**
    * updateTurn resets this to 0 together with counter and counterF.
    */
   /**
    * drawHud draws nothing unless this equals SplashCanvas.keyTable[0].
    */


   /**
    * Draws the top-left health and energy panel, then the side and bottom panels, and then calls
    * drawItemSlots. Each fill is the value scaled to its bar width by integer division. For
    * example, health 30 of maxHealth 90 on the 67-pixel bar gives 30*67/90 = 22 pixels. maxHealth,
    * maxEnergy and nextLevelExp must be nonzero, or the division throws ArithmeticException.
    */
   public void drawHud() {
      // integrity check against the key table
      if(TOKEN_PANEL != SplashCanvas.keyTable[0]) {
         return;
      }

      int healthBarWidth = 67;
      int energyBarWidth = 67;
      int digitShiftX = 20;
      // shiftY lifts the whole top panel 10 pixels, and digitShiftX moves its digits and digit
      // icons 20 pixels left.
      int shiftY = 10;
      // This matches the bottom track, which runs from x 22 to game.rightEdge - 23, so a full
      // stats[3] fills it exactly.
      int bottomBarWidth = this.game.rightEdge - 45;
      int healthFill = this.player.health * healthBarWidth / this.player.maxHealth;
      int energyFill = this.stats[2] * energyBarWidth / this.maxEnergy;
      int bottomFill = this.stats[3] * bottomBarWidth / this.nextLevelExp;
      // The frame and background go down first, so the tracks and fills drawn next sit on top of
      // them.
      this.game.fillRectOffset(5, 14 - shiftY, 70, 26, 13661197);
      this.game.fillRectOffset(6, 15 - shiftY, 68, 10, 14927770);
      // These grey lines form the empty health track from x 6 to 73, which is the 67 pixels of
      // healthBarWidth. The coloured rows then cover its left part.
      this.game.drawLineOffset(6, 28 - shiftY, 73, 28 - shiftY, 5463148);
      this.game.drawLineOffset(6, 29 - shiftY, 73, 29 - shiftY, 5463148);
      this.game.drawLineOffset(6, 30 - shiftY, 73, 30 - shiftY, 5463148);
      this.game.drawLineOffset(6, 31 - shiftY, 73, 31 - shiftY, 5463148);
      this.game.drawLineOffset(6, 32 - shiftY, 73, 32 - shiftY, 5463148);
      // With a fill of 0 the coloured pass is skipped, so only the grey track shows.
      if(healthFill != 0) {
         this.game.drawLineOffset(6, 28 - shiftY, 6 + healthFill, 28 - shiftY, 16646657);
         this.game.drawLineOffset(6, 29 - shiftY, 6 + healthFill, 29 - shiftY, 16756081);
         this.game.drawLineOffset(6, 30 - shiftY, 6 + healthFill, 30 - shiftY, 16515840);
         this.game.drawLineOffset(6, 31 - shiftY, 6 + healthFill, 31 - shiftY, 13107200);
         this.game.drawLineOffset(6, 32 - shiftY, 6 + healthFill, 32 - shiftY, 10813441);
      }

      // The energy track works the same way, with four rows in place of five.
      this.game.drawLineOffset(6, 35 - shiftY, 73, 35 - shiftY, 5463148);
      this.game.drawLineOffset(6, 36 - shiftY, 73, 36 - shiftY, 5463148);
      this.game.drawLineOffset(6, 37 - shiftY, 73, 37 - shiftY, 5463148);
      this.game.drawLineOffset(6, 38 - shiftY, 73, 38 - shiftY, 5463148);
      if(energyFill != 0) {
         this.game.drawLineOffset(6, 35 - shiftY, 6 + energyFill, 35 - shiftY, 968111);
         this.game.drawLineOffset(6, 36 - shiftY, 6 + energyFill, 36 - shiftY, 196576);
         this.game.drawLineOffset(6, 37 - shiftY, 6 + energyFill, 37 - shiftY, 902318);
         this.game.drawLineOffset(6, 38 - shiftY, 6 + energyFill, 38 - shiftY, 37248);
      }

      // Lifetime shows as two digits, tens and then ones. For example, 47 draws 4 and 7. The tens
      // digit falls back to 0 whenever lifetime / 10 is not positive.
      if(this.player.lifetime / 10 > 0) {
         this.game.drawNumber(this.icons[2], 47 - digitShiftX, 15 - shiftY, 6, 10, this.player.lifetime / 10, 0, 1);
      } else {
         this.game.drawNumber(this.icons[2], 47 - digitShiftX, 15 - shiftY, 6, 10, 0, 0, 1);
      }

      this.game.drawNumber(this.icons[2], 76 - digitShiftX, 15 - shiftY, 6, 10, this.player.lifetime % 10, 0, 1);
      this.game.drawImageClipped(this.panelImages[14], 81 - digitShiftX, 14 - shiftY);
      this.game.drawImageClipped(this.panelImages[13], 55 - digitShiftX, 14 - shiftY);
      // Every y below subtracts 33, which this translation adds back, so the panels land at their
      // bottomEdge-relative positions. The translation is undone before drawItemSlots runs.
      this.game.graphics.translate(0, 33);
      // The left panel's box heights and y positions come from the height of panelImages[3], which
      // is also drawn as its cap.
      this.game.drawFrame(1, this.game.bottomEdge - 40 - this.panelImages[3].getHeight() - 1 + 3 - 33, 20, 47, 0);
      this.game.drawFrame(2, this.game.bottomEdge - 40 - this.panelImages[3].getHeight() - 1 + 2 - 33, 18, 47, 15178264);
      this.game.fillRectOffset(3, this.game.bottomEdge - 40 - this.panelImages[3].getHeight() - 1 + 7 - 33, 16, 41, 0);
      this.game.drawImageClipped(this.panelImages[3], 1, this.game.bottomEdge - 39 - this.panelImages[3].getHeight() * 2 - 1 + 6 - 33);
      this.game.drawBorderedBox(4, this.game.bottomEdge - 37 - this.panelImages[3].getHeight() - 1 + 4 - 33, 14, 40, 0, 11575440);
      this.game.drawImageClipped(this.panelImages[6], this.panelImages[3].getWidth() - 4, this.game.bottomEdge - 39 - this.panelImages[3].getHeight() * 2 - 3 - 1 + 7 - 33);
      this.game.drawLineOffset(5, this.game.bottomEdge - 34 - 1 + 6 - 33, 17, this.game.bottomEdge - 34 - 1 + 6 - 33, 11379088);
      this.game.drawLineOffset(5, this.game.bottomEdge - 34 + 18 - 33, 17, this.game.bottomEdge - 34 + 18 - 33, 11379088);
      // The right panel mirrors the left. It is anchored at game.rightEdge - 1 minus the width of
      // panelImages[3], and its inner box is shorter (34 instead of 47) to leave room for a small
      // box below it.
      this.game.drawFrame(this.game.rightEdge - 1 - this.panelImages[3].getWidth(), this.game.bottomEdge - 40 - this.panelImages[3].getHeight() - 1 + 3 - 33, 20, 47, 0);
      this.game.drawFrame(this.game.rightEdge - 1 - this.panelImages[3].getWidth() + 1, this.game.bottomEdge - 40 - this.panelImages[3].getHeight() - 1 + 2 - 33, 18, 34, 15178264);
      this.game.fillRectOffset(this.game.rightEdge - 1 - this.panelImages[3].getWidth() + 2, this.game.bottomEdge - 40 - this.panelImages[3].getHeight() - 1 + 7 - 33, 16, 28, 0);
      this.game.drawImageClipped(this.panelImages[3], this.game.rightEdge - 1 - this.panelImages[3].getWidth(), this.game.bottomEdge - 39 - this.panelImages[3].getHeight() * 2 - 1 + 6 - 33);
      this.game.drawImageClipped(this.panelImages[7], this.game.rightEdge + 3 - this.panelImages[3].getWidth() - this.panelImages[7].getWidth() + 1, this.game.bottomEdge - 39 - this.panelImages[3].getHeight() * 2 - 3 - 1 + 7 - 33);
      this.game.drawFrame(this.game.rightEdge - 1 - this.panelImages[3].getWidth() + 1, this.game.bottomEdge - 9 - 33, 18, 9, 14056753);
      this.game.drawBorderedBox(this.game.rightEdge - 1 - this.panelImages[3].getWidth() + 2 + 1, this.game.bottomEdge - 37 - this.panelImages[3].getHeight() - 1 + 4 - 33, 14, 27, 0, 11575440);
      this.game.drawBorderedBox(this.game.rightEdge - 1 - this.panelImages[3].getWidth() + 2, this.game.bottomEdge - 8 - 33, 16, 7, 13026237, 1575944);
      this.game.drawImageClipped(this.panelImages[3], this.game.rightEdge - 1 - this.panelImages[3].getWidth(), this.game.bottomEdge - 9 - this.panelImages[3].getHeight() + 2 - 33);
      this.game.drawLineOffset(this.game.rightEdge - 18, this.game.bottomEdge - 34 + 5 - 33, this.game.rightEdge - 18 + 12, this.game.bottomEdge - 34 + 5 - 33, 11379088);
      // An 18-pixel square centred on originX, made of three nested outlines over a black fill,
      // with panelImages[7] and panelImages[6] on either side.
      this.game.fillRectOffset(this.game.centerX - 9 + 3, this.game.bottomEdge - 28 + 3 - 33, 12, 12, 0);
      this.game.drawFrame(this.game.centerX - 9, this.game.bottomEdge - 28 - 33, 18, 18, 4930847);
      this.game.drawFrame(this.game.centerX - 9 + 1, this.game.bottomEdge - 28 + 1 - 33, 16, 16, 13663540);
      this.game.drawFrame(this.game.centerX - 9 + 2, this.game.bottomEdge - 28 + 2 - 33, 14, 14, 12829119);
      this.game.drawImageClipped(this.panelImages[7], this.game.centerX - 19, this.game.bottomEdge - 28 - 33);
      this.game.drawImageClipped(this.panelImages[6], this.game.centerX + 8, this.game.bottomEdge - 28 - 33);
      // These are the rows of the bottom bar. The rows at -9 and -8 are split around a gap as wide
      // as panelImages[5], centred on originX, where that image is drawn afterwards.
      this.game.drawLineOffset(21, this.game.bottomEdge - 3 - 33, this.game.rightEdge - 22, this.game.bottomEdge - 3 - 33, 13663283);
      this.game.drawLineOffset(21, this.game.bottomEdge - 2 - 33, this.game.rightEdge - 22, this.game.bottomEdge - 2 - 33, 4867124);
      this.game.drawLineOffset(21, this.game.bottomEdge - 9 - 33, this.game.centerX - this.panelImages[5].getWidth() / 2, this.game.bottomEdge - 9 - 33, 4930850);
      this.game.drawLineOffset(this.game.centerX + this.panelImages[5].getWidth() / 2, this.game.bottomEdge - 9 - 33, this.game.rightEdge - 22, this.game.bottomEdge - 9 - 33, 4930850);
      this.game.drawLineOffset(21, this.game.bottomEdge - 8 - 33, this.game.centerX - this.panelImages[5].getWidth() / 2, this.game.bottomEdge - 8 - 33, 13663284);
      this.game.drawLineOffset(this.game.centerX + this.panelImages[5].getWidth() / 2, this.game.bottomEdge - 8 - 33, this.game.rightEdge - 22, this.game.bottomEdge - 8 - 33, 13663284);
      this.game.drawLineOffset(21, this.game.bottomEdge - 7 - 33, this.game.rightEdge - 22, this.game.bottomEdge - 7 - 33, 8081410);
      this.game.drawLineOffset(21, this.game.bottomEdge - 9 + 2 - 33, 21, this.game.bottomEdge - 9 + 5 - 33, 14056753);
      this.game.drawLineOffset(this.game.rightEdge - 22, this.game.bottomEdge - 9 + 2 - 33, this.game.rightEdge - 22, this.game.bottomEdge - 9 + 5 - 33, 14056753);
      this.game.drawLineOffset(22, this.game.bottomEdge - 6 - 33, this.game.rightEdge - 23, this.game.bottomEdge - 6 - 33, 12829119);
      this.game.drawLineOffset(22, this.game.bottomEdge - 5 - 33, this.game.rightEdge - 23, this.game.bottomEdge - 5 - 33, 12829119);
      this.game.drawLineOffset(22, this.game.bottomEdge - 4 - 33, this.game.rightEdge - 23, this.game.bottomEdge - 4 - 33, 12829119);
      // The fill covers x 22 to 22 + bottomFill over the three grey track rows.
      if(bottomFill != 0) {
         this.game.drawLineOffset(22, this.game.bottomEdge - 6 - 33, 22 + bottomFill, this.game.bottomEdge - 6 - 33, 7466600);
         this.game.drawLineOffset(22, this.game.bottomEdge - 5 - 33, 22 + bottomFill, this.game.bottomEdge - 5 - 33, 7466600);
         this.game.drawLineOffset(22, this.game.bottomEdge - 4 - 33, 22 + bottomFill, this.game.bottomEdge - 4 - 33, 7466600);
      }

      // The percentage is computed by integer division: for example, stats[3] 45 of
      // nextLevelExp 60 shows 75.
      this.game.drawNumber(this.game.images[15], this.game.rightEdge - 11, this.game.bottomEdge - 8 - 33, 5, 7, this.stats[3] * 100 / this.nextLevelExp, 0, 0);
      this.game.drawImageClipped(this.panelImages[5], this.game.centerX - this.panelImages[5].getWidth() / 2, this.game.bottomEdge - 4 - this.panelImages[5].getHeight() - 33);
      // Small labelled boxes. Their digits (1, 7, 3, 9) are fixed constants. Two boxes show 7x7
      // clips of panelImages[18] instead, taken from source x 0 and source x 7.
      this.game.drawBorderedBox(17, this.game.bottomEdge - 37 - this.panelImages[3].getHeight() - 1 + 4 - 33, 9, 9, 13026237, 11903636);
      this.game.drawBorderedBox(17, this.game.bottomEdge - 37 - this.panelImages[3].getHeight() - 1 + 4 + 13 - 33, 9, 9, 13026237, 11903636);
      this.game.drawBorderedBox(17, this.game.bottomEdge - 37 - this.panelImages[3].getHeight() - 1 + 4 + 26 - 33, 9, 9, 13026237, 11903636);
      this.game.drawBorderedBox(this.game.centerX - 4, this.game.bottomEdge - 13 - 1 - 33, 9, 9, 13026237, 11903636);
      this.game.drawNumber(this.game.images[15], this.game.centerX, this.game.bottomEdge - 13 - 33, 5, 7, 3, 0, 0);
      this.game.drawBorderedBox(this.game.rightEdge - 1 - this.panelImages[3].getWidth() + 2 + 1 - 8, this.game.bottomEdge - 37 - this.panelImages[3].getHeight() - 1 + 4 - 33, 9, 9, 13026237, 11903636);
      this.game.drawBorderedBox(this.game.rightEdge - 1 - this.panelImages[3].getWidth() + 2 + 1 - 8, this.game.bottomEdge - 37 - this.panelImages[3].getHeight() - 1 + 4 + 13 - 33, 9, 9, 13026237, 11903636);
      this.game.drawNumber(this.game.images[15], 21, this.game.bottomEdge - 37 - this.panelImages[3].getHeight() - 1 + 4 + 1 - 33, 5, 7, 1, 0, 0);
      this.game.drawNumber(this.game.images[15], 21, this.game.bottomEdge - 37 - this.panelImages[3].getHeight() - 1 + 4 + 1 + 13 - 33, 5, 7, 7, 0, 0);
      this.game.drawImageRegion(this.panelImages[18], 18, this.game.bottomEdge - 37 - this.panelImages[3].getHeight() - 1 + 4 + 1 + 26 - 33, 0, 0, 7, 7);
      this.game.drawNumber(this.game.images[15], this.game.rightEdge - 1 - this.panelImages[3].getWidth() + 2 + 1 - 8 + 4, this.game.bottomEdge - 37 - this.panelImages[3].getHeight() - 1 + 4 + 1 - 33, 5, 7, 9, 0, 0);
      this.game.drawImageRegion(this.panelImages[18], this.game.rightEdge - 1 - this.panelImages[3].getWidth() + 2 + 1 - 8 + 1, this.game.bottomEdge - 37 - this.panelImages[3].getHeight() - 1 + 4 + 1 + 13 - 33, 7, 0, 7, 7);
      // This restores the translation, so drawItemSlots draws in untranslated coordinates.
      this.game.graphics.translate(0, -33);
      this.drawItemSlots();
   }
   /**
    * updateTurn does nothing unless this equals SplashCanvas.keyTable[2].
    */

   /**
    * Acts only after battleTurns exceeds 5, and then clears finished on every call. In phase 3,
    * once counter reaches counterF, it resets questKind and both counters. In phase 0 at currentMapId 53
    * it loads talk data.
    */
   private void updateTurn() {
      if(ITEM_SEED != SplashCanvas.keyTable[2]) {
         return;
      }

      if(this.battleTurns > 5) {
         this.finished = false;
         if(this.phase == 3 && this.counter >= this.counterF) {
            this.questKind = 0;
            this.counterF = 0;
            this.counter = 0;
         } else if(this.phase == 0 && this.game.currentMapId == 53) {
            // paused makes the talk load happen on the first qualifying call only, because nothing
            // here sets it back to false.
            if(!this.paused) {
               this.paused = true;
               this.game.loadChunk(-1, 310);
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
            centerY = popup.tileRow * 16 - this.cameraY - 32 + this.offsetY;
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
                  this.game.drawImageRegion(this.icons[popup.layer], centerX - halfWidth + digit * 8, centerY - 5, (digits[digit] - 48) * 8, 0, 8, 9);
               }

               this.game.drawImageRegion(this.icons[popup.layer], centerX - halfWidth + popup.limit * 8, centerY, (digits[popup.limit] - 48) * 8, 0, 8, 9);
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

   /**
    * Draws the current frame (effect.level) of an effect type from the mapData and effectBodies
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
      drawY = baseY + (effect.posY - this.cameraY + this.offsetY);
      int stride = 1;

      for(part = 0; part < partCount; ++part) {
         // With F frames and P parts, each part block is 3*F bytes: x offsets, then y offsets,
         // then tile numbers, each indexed by frame. After P blocks comes an F-by-P table of which
         // block each part uses. For example, with F=4 and P=2, block 1 starts at 12 and its tiles
         // sit at 20 to 23. The entry for frame 2, part 1 is at 24+2*2+1 = 29. A negative entry
         // skips the part.
         partIndex = this.effectBodies[type][this.mapData[type][2] * 3 * this.mapData[type][1] + frame * partCount + part];
         if(partIndex > -1) {
            int frameBase = this.mapData[type][2] * 3 * partIndex;
            int tile = this.effectBodies[type][frameBase + this.mapData[type][2] * 2 + frame];
            if(tile > -1) {
               int repeatCount;
               // beam tiles are repeated upwards and backed by coloured bars
               if(type >= 34 && type <= 37 && (tile == 7 || tile == 8)) {
                  stride = 10;
                  repeatCount = this.game.bottomEdge / stride + 8;
                  int barX = drawX - this.effectBodies[type][frameBase + this.mapData[type][2] * 0 + frame];
                  if(tile == 7) {
                     // Four nested bars, each one pixel further in, with widths 7, 5, 3 and 1.
                     this.game.fillRectOffset(barX, 0, 7, drawY - this.effectBodies[type][frameBase + this.mapData[type][2] * 1 + frame] + 10, 546173);
                     this.game.fillRectOffset(barX + 1, 0, 5, drawY - this.effectBodies[type][frameBase + this.mapData[type][2] * 1 + frame] + 10, 12839679);
                     this.game.fillRectOffset(barX + 2, 0, 3, drawY - this.effectBodies[type][frameBase + this.mapData[type][2] * 1 + frame] + 10, 2066108);
                     this.game.fillRectOffset(barX + 3, 0, 1, drawY - this.effectBodies[type][frameBase + this.mapData[type][2] * 1 + frame] + 10, 16777215);
                  } else if(tile == 8) {
                     this.game.fillRectOffset(barX, 0, 3, drawY - this.effectBodies[type][frameBase + this.mapData[type][2] * 1 + frame] + 10, 546173);
                     this.game.fillRectOffset(barX + 1, 0, 1, drawY - this.effectBodies[type][frameBase + this.mapData[type][2] * 1 + frame] + 10, 2066108);
                  }
               } else if(type >= 39 && type <= 42 && (tile == 10 || tile == 11)) {
                  stride = 10;
                  repeatCount = this.game.bottomEdge / stride + 8;
                  int beamX = drawX - this.effectBodies[type][frameBase + this.mapData[type][2] * 0 + frame];
                  if(tile == 10) {
                     this.game.fillRectOffset(beamX, 0, 7, drawY - this.effectBodies[type][frameBase + this.mapData[type][2] * 1 + frame] + 10, 546173);
                     this.game.fillRectOffset(beamX + 1, 0, 5, drawY - this.effectBodies[type][frameBase + this.mapData[type][2] * 1 + frame] + 10, 12839679);
                     this.game.fillRectOffset(beamX + 2, 0, 3, drawY - this.effectBodies[type][frameBase + this.mapData[type][2] * 1 + frame] + 10, 2066108);
                     this.game.fillRectOffset(beamX + 3, 0, 1, drawY - this.effectBodies[type][frameBase + this.mapData[type][2] * 1 + frame] + 10, 16777215);
                  } else if(tile == 11) {
                     this.game.fillRectOffset(beamX, 0, 3, drawY - this.effectBodies[type][frameBase + this.mapData[type][2] * 1 + frame] + 10, 546173);
                     this.game.fillRectOffset(beamX + 1, 0, 1, drawY - this.effectBodies[type][frameBase + this.mapData[type][2] * 1 + frame] + 10, 2066108);
                  }
               } else {
                  // An ordinary part is drawn once. stride may keep 10 from an earlier part, but
                  // with only row 0 it adds nothing.
                  repeatCount = 1;
               }

               for(int row = 0; row < repeatCount; ++row) {
                  byte sheet = this.slotSheetIds[type];
                  this.game.drawImageClipped(this.slotSheets[sheet][tile], drawX - this.effectBodies[type][frameBase + this.mapData[type][2] * 0 + frame], drawY - this.effectBodies[type][frameBase + this.mapData[type][2] * 1 + frame] - row * stride);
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

      this.game.drawImageClipped(this.buttonImages[index + 8], x - this.buttonImages[index + 8].getWidth() / 2 - 1, y - this.buttonImages[index + 8].getHeight() / 2 - 1);
   }
   /**
    * drawIcon does nothing unless this equals SplashCanvas.keyTable[7].
    */

    /*
     * Draws one map unit per call and advances its animation as a side effect. drawEntity turns a
     * numeric code into the player or an entry of one of two unit arrays, and turns world position
     * into screen position with the camera and draw offsets. It paints overlays such as a health bar,
     * icons, a blinking marker and a small framed indicator, then calls animateAndDraw. animateAndDraw
     * builds a sprite index from board.firstAnimSlot plus offsets chosen by stance, facing and table columns,
     * moves unit.level forward, and draws each part of the frame from a tile sheet. After drawing
     * it applies end-of-animation effects such as damage, a stance reset or tile changes, so calling
     * it once per frame is what drives unit animation.
     */
        // reference to the main game canvas
      // icon sprite images for markers and overlays
    /**
     * Compared with 1 after an attack frame is drawn; only then can processTurn be called.
     */
              // current menu state
    /**
     * A world point is drawn at posX - cameraX + offsetX; e.g. posX 200, cameraX 120, offsetX 8
     * puts it at screen x 88. The y axis uses cameraY and offsetY the same way.
     */
                // horizontal camera scroll position
               // vertical camera scroll position
                // horizontal draw offset for rendering
                // vertical draw offset for rendering
                // reference to the player actor
    /**
     * animateAndDraw does nothing, neither drawing nor advancing frames, unless this equals
     * SplashCanvas.keyTable[0].
     */
    /**
     * Compared with SplashCanvas.keyTable[4] at the start of drawEntity.
     */

    /**
     * Code 490 maps to player, 330 and up to mapObjects[code - 330], and 300 to 329 to enemies[code
     * - 300]; e.g. code 335 gives mapObjects[5]. The selected flag changes only the overlays, while
     * the sprite itself is always drawn for a solid unit.
     */
    private void drawEntity(short code, boolean selected) {
        // skip drawing when the check value does not match
        if (MUSIC_SEED != SplashCanvas.keyTable[4]){ return; }
        Actor unit = null;
        // 490 has to be tested before the ">= 330" branch, or it would index mapObjects[160].
        if (code == 490) {
            unit = player;
        } else if (code >= 330) {
            unit = mapObjects[code - 330];
        } else if (code >= 300) {
            unit = enemies[code - 300];
        }
        // A non-solid unit is skipped entirely, so its frame counter does not advance either.
        if (!unit.solid) {
            return;
        }
        int sx = unit.posX - cameraX + offsetX;
        int sy = unit.posY - cameraY + offsetY;
        if (selected) {
            if (code >= 300 && code < 330) {
                // The bar is shown only for codes 300 to 329 that still have health and whose
                // characterRecords column 9 is 5 to 8; otherwise the icon branch runs.
                if (unit.health > 0 && board.characterRecords[unit.layer][9] >= 5 && board.characterRecords[unit.layer][9] < 9) {
                    // health bar above the unit
                    int hpWidth = (board.characterRecords[unit.layer][9] == 6) ? 48 : 16;
                    // The bar sits 5 px above sy minus the sprite height from characterRecords column 2,
                    // and is centred on sx.
                    byte spriteHeight = board.characterRecords[unit.layer][2];
                    // Two black rows are drawn first and the red fill is drawn over them. The fill
                    // length is health * hpWidth / maxHealth in integer math; e.g. health 30,
                    // maxHealth 100 and width 48 give 14 px.
                    game.drawLineOffset(sx - hpWidth / 2, sy - spriteHeight - 5,
                            sx - hpWidth / 2 + hpWidth, sy - spriteHeight - 5, 0);
                    game.drawLineOffset(sx - hpWidth / 2, sy - spriteHeight - 5 + 1,
                            sx - hpWidth / 2 + hpWidth, sy - spriteHeight - 5 + 1, 0);
                    game.drawLineOffset(sx - hpWidth / 2, sy - spriteHeight - 5,
                            sx - hpWidth / 2 + unit.health * hpWidth / unit.maxHealth, sy - spriteHeight - 5, 0xff0000);
                    game.drawLineOffset(sx - hpWidth / 2, sy - spriteHeight - 5 + 1,
                            sx - hpWidth / 2 + unit.health * hpWidth / unit.maxHealth, sy - spriteHeight - 5 + 1, 0xff0000);
                } else {
                    // The icon index comes from characterRecords column 1.
                    drawIcon(sx, sy, board.characterRecords[unit.layer][1]);
                    // Column 9 equal to 10 also draws two effect images at fixed world positions
                    // (x 288 and x 80, y 0), shifted by the camera like any unit.
                    if (board.characterRecords[unit.layer][9] == 10) {
                        game.drawImageClipped(bannerImages[0], 288 - cameraX + offsetX, 0 - cameraY + offsetY);
                        game.drawImageClipped(bannerImages[1], 80 - cameraX + offsetX, 0 - cameraY + offsetY);
                    }
                }
            } else if (code < 350) {
                // Reached for codes below 350 that are not 300 to 329; the icon comes from
                // objectRecords column 1. Codes 350 to 489 get no overlay.
                drawIcon(sx, sy, board.objectRecords[unit.layer][1]);
            } else if (code >= 490) {
                drawIcon(sx, sy, 0);
            }
        }
        int h;
        // Markers and the indicator appear only for codes 330 to 349, and only while
        // game.loadStarted is false.
        if (code >= 330 && code < 350 && !game.loadStarted) {
            int frameH = -1;
            // blinking marker above the unit
            if (board.widths[unit.layer] == 0) {
                byte shopOpen = stageProgress;
                // Visible on frames 0 to 3 of every 8, which makes it blink.
                if (game.frameIndex % 8 < 4) {
                    if (shopOpen == 0) {
                        // Centred on sx and lifted so its bottom is 8 px above sy minus the
                        // objectRecords column 2 height.
                        game.drawImageClipped(iconImages[5 + shopOpen], sx - iconImages[5 + shopOpen].getWidth() / 2, sy - board.objectRecords[unit.layer][2] - iconImages[5 + shopOpen].getHeight() - 1 - 4 - 3);
                    } else if (shopOpen == 1) {
                        // With state 1, a true checkEvent(0, storyStage) swaps the marker to
                        // iconImages[10]; otherwise iconImages[6] is used.
                        if (checkEvent(0, storyStage)) {
                            game.drawImageClipped(iconImages[10], sx - iconImages[10].getWidth() / 2, sy - board.objectRecords[unit.layer][2] - iconImages[10].getHeight() - 1 - 4 - 3);
                        } else {
                            game.drawImageClipped(iconImages[5 + shopOpen], sx - iconImages[5 + shopOpen].getWidth() / 2, sy - board.objectRecords[unit.layer][2] - iconImages[5 + shopOpen].getHeight() - 1 - 4 - 3);
                        }
                    }
                }
            } else if (board.widths[unit.layer] == 1) {
                byte savePoint = sideQuestStates[board.heights[unit.layer]];
                if (game.frameIndex % 8 < 4) {
                    if (savePoint == 0) {
                        game.drawImageClipped(iconImages[7 + savePoint], sx - iconImages[7 + savePoint].getWidth() / 2, sy - board.objectRecords[unit.layer][2] - iconImages[7 + savePoint].getHeight() - 1 - 4 - 3);
                    } else if (savePoint == 1) {
                        // Same swap for the other marker kind: iconImages[11] when checkEvent
                        // passes, iconImages[8] when it does not.
                        if (checkEvent((int) board.widths[unit.layer], board.heights[unit.layer])) {
                            game.drawImageClipped(iconImages[11], sx - iconImages[11].getWidth() / 2, sy - board.objectRecords[unit.layer][2] - iconImages[11].getHeight() - 1 - 4 - 3);
                        } else {
                            game.drawImageClipped(iconImages[7 + savePoint], sx - iconImages[7 + savePoint].getWidth() / 2, sy - board.objectRecords[unit.layer][2] - iconImages[7 + savePoint].getHeight() - 1 - 4 - 3);
                        }
                    }
                }
            }
            // objectRecords column 3 selects a cell of the indicator strip: 1 gives cell 1, 2 gives 3,
            // 10 gives 0, and 4 gives a separate image. Any other value gives -1, which means no
            // indicator.
            switch (board.objectRecords[unit.layer][3]) {
                case 1:
                    frameH = 1;
                    break;
                case 2:
                    frameH = 3;
                    break;
                case 3:
                    frameH = -1;
                    break;
                case 4:
                    frameH = 4;
                    break;
                case 10:
                    frameH = 0;
                    break;
                default:
                    frameH = -1;
                    break;
            }
            h = 0;
            if (frameH > -1) {
                byte labelHeight = board.objectRecords[unit.layer][2];
                // On frames 5 to 7 of every 8 the content drops 1 px, making it bob.
                if (game.frameIndex % 8 > 4) {
                    h = 1;
                } else {
                    h = 0;
                }
                // The frame image sits left of the unit. Its content is placed 4 px right and 4 +
                // h px down from the frame's top-left corner.
                game.drawImageClipped(iconImages[4], sx - iconImages[4].getWidth() - 5, sy - labelHeight - iconImages[4].getHeight() - 1);
                if (frameH != 4) {
                    // The strip holds 11x11 cells side by side; e.g. frameH 3 clips from source x
                    // 33.
                    game.drawImageRegion(iconImages[9], sx - iconImages[4].getWidth() - 1, sy - labelHeight - iconImages[4].getHeight() + 3 + h, 11 * frameH, 0, 11, 11);
                } else {
                    game.drawImageClipped(iconImages[12], sx - iconImages[4].getWidth() - 1, sy - labelHeight - iconImages[4].getHeight() + 3 + h);
                }
            }
        }
        // The sprite is drawn after the overlays, so it paints over them where they overlap.
        animateAndDraw(unit, sx, sy);
    }
    /**
     * Uses unit.kind to pick the table row and the sprite layer: below 330 it reads characterRecords with
     * layer + 2, 330 to 349 read objectRecords with layer + 2 + board.characterCount, and any other kind uses
     * unit.layer directly. Layer index 0 takes separate paths with combo handling and its own
     * tile-sheet lookup. unit.level is the running counter and animState is the frame actually
     * drawn.
     */
    public void animateAndDraw(Actor unit, int sx, int sy) {
        if (TOKEN_PANEL != SplashCanvas.keyTable[0]) {
            return;
        }
        int layer = 0;
        byte facingIndex = 0;
        byte behaviorType = -1;
        byte techType = 0;
        int tileSheet = 0;
        int animState = 0;
        if (unit.kind < 330) {
            layer = unit.layer + 2;
            techType = board.characterRecords[layer - 2][4];
            behaviorType = board.characterRecords[unit.layer][9];
            facingIndex = board.characterRecords[unit.layer][0];
        } else if (unit.kind < 350) {
            layer = unit.layer + 2 + board.characterCount;
            techType = board.objectRecords[unit.layer][4];
            behaviorType = board.objectRecords[unit.layer][5];
            facingIndex = board.objectRecords[unit.layer][0];
        } else {
            layer = unit.layer;
        }
        // board.firstAnimSlot gives the first sprite index for this layer; every later step only adds
        // offsets to it.
        int spriteId = 0 + board.firstAnimSlot[layer];
        // Adds one for facing values 1 to 32 in any non-zero stance. The else branch therefore
        // only changes values 50 to 54 in stance 1.
        if (facingIndex > 0 && facingIndex < 33 && unit.stance != 0) {
            spriteId++;
        } else if ((facingIndex > 20 && facingIndex < 33 || facingIndex == 50 || facingIndex == 51 || facingIndex == 52 || facingIndex == 53 || facingIndex == 54) &&
                unit.stance == 1) {
            spriteId++;
        }
        if (loggedOut && facingIndex == 50) {
            spriteId += 3;
        }
        // In stance 2 the counter is not advanced here but after drawing, where the attack effects
        // are also checked.
        if (unit.stance == 2) {
            animState = unit.level;
            if (layer == 0) {
                // E.g. facing 2 selects base + 14.
                if (unit.facing > 0) {
                    spriteId += 12 + unit.facing;
                } else {
                    if (comboCount == 1) {
                        spriteId += 3;
                    } else if (comboCount == 2) {
                        spriteId += 4;
                    } else {
                        if (game.weaponSchool > 0) {
                            // E.g. comboCount 3 with weaponSchool 1 adds 5. When the resulting index
                            // equals 5 or 6 shifted by 2 per weaponSchool step and is not loaded yet,
                            // it is loaded from an "h/" .ani file named after game.currentPage and
                            // the index.
                            spriteId += 3 + (comboCount - 3) + game.weaponSchool * 2;

                            if (spriteId == 5 + 2 * (game.weaponSchool - 1) || spriteId == 6 + 2 * (game.weaponSchool - 1)) {
                                if (animFrames[spriteId] == null) {
                                    loadDataFile(-2, ("h/" + game.currentPage + "_" + spriteId + ".ani"), spriteId, 0);
                                }
                            }
                        }
                        // If the chosen entry is still unloaded, the combo falls back to 1 with
                        // sprite base + 3, so animFrames is never read through a null entry here.
                        if (animFrames[spriteId] == null) {
                            comboCount = 1;
                            spriteId = 0 + board.firstAnimSlot[layer];
                            spriteId += 3;
                        }
                    }
                }
            } else if (facingIndex == 30 || facingIndex == 31 || facingIndex == 32) {
                if (unit.facing == 2) {
                    spriteId += 4;
                } else if (unit.facing == 1) {
                    spriteId += 3;
                } else {
                    // aimDirection starts at -1, so it is clamped to 0 before use, giving base + 1
                    // at least.
                    if (aimDirection < 0) {
                        aimDirection = 0;
                    }
                    spriteId += 1 + aimDirection;
                }
            } else if (facingIndex == 21) {
                if (unit.facing == 2) {
                    spriteId += 5;
                } else if (unit.facing == 1) {
                    spriteId += 4;
                } else {
                    // No clamp in this branch, so the default -1 adds 0.
                    spriteId += 1 + aimDirection;
                }
            } else if (facingIndex == 22) {
                if (escapeBlocked) {
                    spriteId += 6;
                } else if (unit.facing == 1) {
                    spriteId += 2;
                } else {
                    spriteId++;
                }
            } else if (facingIndex == 23) {
                if (unit.facing == 2) {
                    spriteId += 2;
                } else if (unit.facing == 1) {
                    spriteId += 2;
                } else {
                    spriteId++;
                }
            } else if (unit.facing == 3) {
                spriteId += 4;
            } else if (unit.facing == 2) {
                spriteId += 3;
            } else if (unit.facing == 1) {
                spriteId += 2;
            } else {
                spriteId++;
            }
        } else if (layer == 0) {
            // Counts draws outside the attack stance, capped at 5; it is cleared when an attack
            // animation ends.
            framesSinceAttack++;
            if (framesSinceAttack > 5) {
                framesSinceAttack = 5;
            }
            if (unit.stance == 0) {
                unit.level++;
                // animFrames[spriteId][2] is the frame count, so the counter wraps to 0 after the
                // last frame.
                if (unit.level >= animFrames[spriteId][2]) {
                    unit.level = 0;
                }
                animState = unit.level;
            } else if (unit.stance == 3) {
                // Half speed: the counter runs to twice the frame count and state is counter / 2.
                // With 4 frames, counters 0 to 7 show states 0,0,1,1,2,2,3,3.
                animState = unit.level / 2;
                unit.level++;
                if (unit.level >= animFrames[spriteId][2] * 2) {
                    unit.level = 0;
                }
            } else if (unit.stance == 6) {
                animState = unit.level;
                unit.level++;
                if (unit.level >= animFrames[spriteId][2]) {
                    unit.level = 0;
                }
            } else if (unit.stance == 4) {
                // Stance 4 only picks the sprite here; the counter moves after drawing.
                spriteId += 2;
                animState = unit.level;
            } else if (unit.stance == 5) {
                // Plays once at base + 19, then hands over to stance 3.
                spriteId += 19;
                unit.level++;
                if (unit.level >= animFrames[spriteId][2]) {
                    unit.level = 0;
                    unit.stance = 3;
                }
                animState = unit.level;
            } else {
                spriteId++;
                // The counter is not advanced in this branch; past the end it is pinned at frame
                // 2.
                if (unit.level >= animFrames[spriteId][2]) {
                    unit.level = 2;
                }
                animState = unit.level;
            }
        } else if (unit.stance == 0) {
            if (loggedOut) {
                // When loggedOut, only facing 50 animates, and it holds on its last frame; other
                // facings draw frame 0 and keep their counter.
                if (facingIndex == 50) {
                    animState = unit.level;
                    unit.level++;
                    if (unit.level >= animFrames[spriteId][2]) {
                        unit.level = animFrames[spriteId][2] - 1;
                    }
                }
            } else {
                if (facingIndex == 22 && escapeBlocked) {
                    spriteId += 6;
                }
                animState = unit.level / 2;
                unit.level++;
                if (unit.level >= animFrames[spriteId][2] * 2) {
                    unit.level = 0;
                }
            }
            // Keeps state inside the frame count, e.g. when the counter was left over from a
            // longer animation.
            if (animState >= animFrames[spriteId][2]) {
                animState = 0;
            }
        } else if (unit.stance == 4) {
            // Behaviours 5 to 9 use the sprite at +2 with the current frame. Behaviour 11 with
            // escapeBlocked uses it with state 0.
            if (behaviorType >= 5 && behaviorType < 10) {
                spriteId += 2;
                animState = unit.level;
            } else if (behaviorType == 11 && escapeBlocked) {
                spriteId += 2;
            }
        } else if (unit.stance == 7) {
            unit.level++;
            if (facingIndex == 23) {
                // On reaching the end it counts one charge and restarts at frame 7, so the frames
                // from 7 on repeat.
                spriteId += 3;
                if (unit.level >= animFrames[spriteId][2]) {
                    chargeCount++;
                    unit.level = 7;
                }
            }
            animState = unit.level;
        } else if (unit.stance == 8) {
            unit.level++;
            if (facingIndex == 23) {
                spriteId += 4;
                if (unit.level >= animFrames[spriteId][2]) {
                    unit.level = 0;
                }
            }
            animState = unit.level;
        } else {
            // Any other stance plays forward: facings 50 to 53 loop back to frame 2, others to 0,
            // and the unit returns to stance 0 once elapsed reaches duration.
            unit.level++;
            if (escapeBlocked && facingIndex == 22) {
                spriteId += 5;
            }
            if (facingIndex == 50 || facingIndex == 51 || facingIndex == 52 || facingIndex == 53) {
                if (unit.level >= animFrames[spriteId][2]) {
                    unit.level = 2;
                }
            } else if (unit.level >= animFrames[spriteId][2]) {
                unit.level = 0;
            }
            animState = unit.level;
            if (unit.limit >= unit.size) {
                unit.stance = 0;
            }
        }

        int direction;
        // animFrames column 0 sets the direction mode: 2 halves unit.mode (the direction), 1 forces a single
        // direction, and any other value uses unit.mode as is.
        if (animFrames[spriteId][0] == 2) {
            direction = unit.mode / 2;
        } else if (animFrames[spriteId][0] == 1) {
            direction = 0;
        } else {
            direction = unit.mode;
        }
        // With F frames and P parts, each direction block has 3*F*P bytes of per-part x, y and
        // tile rows, followed by F*P bytes of part order. E.g. F 4 and P 2 give 32-byte blocks, so
        // direction 1 starts at 32 and its order table at 56.
        byte spritePartCount = animFrames[spriteId][1];
        int dataIndex = (animFrames[spriteId][2] * 3 * animFrames[spriteId][1] +
                animFrames[spriteId][2] * spritePartCount) * direction;
        // Parts are drawn in order, so a later part covers an earlier one.
        for (int j = 0; j < spritePartCount; j++) {
            byte spritePartIndex = animData[spriteId][
                    dataIndex +
                            animFrames[spriteId][2] * 3 * animFrames[spriteId][1] +
                            animState * spritePartCount + j];
            // A part index of -1 leaves that slot empty for this frame.
            if (spritePartIndex > -1) {
                // Each part has three rows of F bytes: x offset at +state, y offset at +F+state
                // and tile at +2F+state. E.g. F 4, part 1, state 2 reads 14, 18 and 22 past
                // dataIndex.
                int startIdx = animFrames[spriteId][2] * 3 * spritePartIndex;
                int tileId = animData[spriteId][dataIndex + startIdx + animFrames[spriteId][2] * 2 + animState];
                if (tileId > -1) {
                    if (layer == 0) {
                        // tileCategory picks the sheet and categoryStart turns the global tile into
                        // an index within that sheet. The meta tables supply the clip rectangle.
                        tileSheet = tileCategory(tileId);
                        tileId -= categoryStart(tileSheet);
                        game.drawImageRegion(
                                tileImages[layer][tileSheet],
                                sx - animData[spriteId][dataIndex + startIdx + animFrames[spriteId][2] * 0 + animState],
                                sy - animData[spriteId][dataIndex + startIdx + animFrames[spriteId][2] * 1 + animState],
                                board.metaFirst[tileSheet][tileId],
                                board.metaSecond[tileSheet][tileId],
                                board.metaThird[tileSheet][tileId],
                                board.metaFourth[tileSheet][tileId]);
                    } else if (unit.kind < 330) {
                        tileSheet = 0;
                        // The sheet split applies only when characterRecords column 4 is 0. E.g.
                        // facingIndex 24 with tile 40 reads sheet 1, tile 8.
                        if (techType == 0) {
                            // tiles past the first sheet's count come from the second sheet
                            if (facingIndex == 24) {
                                if (tileId < 32) {
                                    tileSheet = 0;
                                } else {
                                    tileSheet = 1;
                                    tileId -= 32;
                                }
                            } else if (facingIndex == 26) {
                                if (tileId < 29) {
                                    tileSheet = 0;
                                } else {
                                    tileSheet = 1;
                                    tileId -= 29;
                                }
                            } else if (facingIndex == 27) {
                                if (tileId < 35) {
                                    tileSheet = 0;
                                } else {
                                    tileSheet = 1;
                                    tileId -= 35;
                                }
                            } else if (facingIndex == 30) {
                                if (tileId < 55) {
                                    tileSheet = 0;
                                } else {
                                    tileSheet = 1;
                                    tileId -= 55;
                                }
                            } else if (facingIndex == 31) {
                                if (tileId < 65) {
                                    tileSheet = 0;
                                } else {
                                    tileSheet = 1;
                                    tileId -= 65;
                                }
                            } else if (facingIndex == 32) {
                                if (tileId < 53) {
                                    tileSheet = 0;
                                } else {
                                    tileSheet = 1;
                                    tileId -= 53;
                                }
                            } else {
                                tileSheet = 0;
                            }
                        }
                    } else if (unit.kind < 350) {
                        // Units of kinds 330 to 349 always draw from sheet 0.
                        tileSheet = 0;
                    }
                    if (layer != 0) {
                        // Each sheet has its own four parallel tables that hold the clip arguments
                        // for its tiles.
                        switch (tileSheet) {
                            case 0:
                                game.drawImageRegion(
                                        tileImages[layer][tileSheet],
                                        sx - animData[spriteId][dataIndex + startIdx + animFrames[spriteId][2] * 0 + animState],
                                        sy - animData[spriteId][dataIndex + startIdx + animFrames[spriteId][2] * 1 + animState],
                                        board.tiles[layer][tileId],
                                        board.tileFlags[layer][tileId],
                                        board.spriteData[layer][tileId],
                                        board.animData[layer][tileId]);
                                break;
                            case 1:
                                game.drawImageRegion(
                                        tileImages[layer][tileSheet],
                                        sx - animData[spriteId][dataIndex + startIdx + animFrames[spriteId][2] * 0 + animState],
                                        sy - animData[spriteId][dataIndex + startIdx + animFrames[spriteId][2] * 1 + animState],
                                        board.frameData[layer][tileId],
                                        board.paletteData[layer][tileId],
                                        board.soundData[layer][tileId],
                                        board.scriptData[layer][tileId]);
                                break;
                            case 2:
                                game.drawImageRegion(
                                        tileImages[layer][tileSheet],
                                        sx - animData[spriteId][dataIndex + startIdx + animFrames[spriteId][2] * 0 + animState],
                                        sy - animData[spriteId][dataIndex + startIdx + animFrames[spriteId][2] * 1 + animState],
                                        board.dialogData[layer][tileId],
                                        board.itemData[layer][tileId],
                                        board.enemyData[layer][tileId],
                                        board.npcData[layer][tileId]);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
        if (unit.stance == 2) {
            if (layer == 0) {
                // While chargeLeft is positive, frame 1 is held by stepping back before the
                // increment below, costing one charge per draw.
                if (chargeLeft > 0 && unit.level == 1) {
                    unit.level--;
                    chargeLeft--;
                }
                // Checked before the increment; e.g. with 8 frames processTurn runs when
                // unit.level is 5.
                if (menuState == 1 && unit.facing < 1 && unit.level == animFrames[spriteId][2] - 3) {
                    processTurn();
                }
            } else if (unit.kind < 330) {
                // When characterRecords column 5 is 0, the hit lands on frame 3 for behaviour below 10 or
                // 26 to 32. A positive value lands it on frame 4. In both cases the damage value
                // is the negated priority.
                byte rangeOrType = board.characterRecords[unit.layer][5];
                if (rangeOrType == 0 && board.characterRecords[unit.layer][9] < 10 && unit.level == 3) {
                    applyDamage(-unit.priority, false);
                } else if (rangeOrType == 0 && board.characterRecords[unit.layer][9] >= 26 && board.characterRecords[unit.layer][9] <= 32 && unit.level == 3) {
                    applyDamage(-unit.priority, false);
                } else if (rangeOrType > 0 && unit.level == 4) {
                    applyDamage(-unit.priority, false);
                }
            }
            // At the end of the attack, facing and stance go back to 0. On layer 0, actionDelay
            // and framesSinceAttack are cleared as well.
            unit.level++;
            if (unit.level >= animFrames[spriteId][2]) {
                unit.level = 0;
                unit.facing = 0;
                if (layer == 0) {
                    actionDelay = 0;
                    framesSinceAttack = 0;
                    unit.stance = 0;
                } else if (unit.kind < 330) {
                    unit.stance = 0;
                } else {
                    unit.stance = 0;
                }
            }
        } else if (unit.stance == 4) {
            // On layer 0 the last frame is held. Other units are restored and reset at the end,
            // and behaviour 6 first sets the tiles left and right of the unit to 250; e.g. row 3,
            // width 20, column 5 writes indices 64 and 66.
            unit.level++;
            if (unit.level >= animFrames[spriteId][2]) {
                if (layer == 0) {
                    unit.level = animFrames[spriteId][2] - 1;
                } else {
                    if (behaviorType == 6) {
                        tileIds[unit.tileRow * mapWidth + unit.tileColumn + 1] = 250;
                        tileIds[unit.tileRow * mapWidth + unit.tileColumn - 1] = 250;
                    }
                    restoreTile(unit, true);
                    unit.reset();
                    actionTimer = 0;
                }
            }
        }
    }
    /**
     * Used as the row stride of tileIds: index = row * mapWidth + column.
     */
                // width of the current map in tiles
       // tile sprite images per layer
           // current tile data array

    /**
     * Direction 0, 1, 2 and 3 move the actor up, right, down and left by times steps; any other
     * value does nothing. Nothing happens unless TOKEN_MSG equals SplashCanvas.keyTable[5].
     */
    private void dispatchAction(Actor actor, byte dir, int times) {
        if (TOKEN_MSG != SplashCanvas.keyTable[5]) {
            return;
        }
        switch (dir) {
            case 0:
                moveUnitUpSteps(actor, times);
                break;
            case 1:
                moveUnitRightSteps(actor, times);
                break;
            case 2:
                moveUnitDownSteps(actor, times);
                break;
            case 3:
                moveUnitLeftSteps(actor, times);
                break;
            default:
                break;
        }
    }
          // loaded map data
        // units addressed by codes 300 to 329
       // units addressed by codes 330 and up
      // extra effect images drawn for certain unit types
    /**
     * Per sprite index: column 0 is the direction mode, column 1 the part count and column 2 the
     * frame count. A null entry means the sprite is not loaded.
     */
    // animation frame definitions
    /**
     * Per sprite index, per direction, the x, y and tile rows followed by the part order table.
     */
      // animation frame data

    int flagCombo;
    /**
     * Number of draws the attack still pauses on frame 1.
     */
    int    comboCooldown;
    /**
     * Incremented each time the facing-23 stance 7 animation reaches its end.
     */
    /**
     * Indexed by board.heights; 0 and 1 select which marker image is shown.
     */
    /**
     * 0 or 1 selects the marker for units whose widths value is 0; storyStage is passed to checkEvent
     * when it is 1.
     */
    /**
     * Starts at -1 and is read as an added sprite offset in stance 2.
     */
    /**
     * When set, facing 22 uses alternative sprites at +5 or +6, and behaviour 11 uses +2 in stance
     * 4.
     */

    /**
     * When set, facing 50 uses sprites 3 further on, and idle animation applies only to facing 50.
     */
    boolean loggedOut = false;
    /**
     * Set to 0 when a layer-0 attack animation ends.
     */
    /**
     * Compared with SplashCanvas.keyTable[5] at the start of dispatchAction.
     */

    /*
     * Resolves the player's melee attack on a tile grid. processTurn picks a pattern of tiles from
     * comboCount, game.currentPage, game.weaponSchool and player.mode, and adds up sumTileValues over each
     * tile. sumTileValues engages and may damage an enemy whose tile id lies in 300–319, or clears one
     * of three other tile ids and passes on to triggerRandomEvent, which calls grantItem or
     * placeDrop with a type from pickSpawnType. The running total packs two counts: each engaged
     * enemy adds 1 and each landed hit adds 10, so processTurn reads the ones digit to decide whether
     * to search other directions and the tens digit to pick a sound. Every method first compares one
     * static seed with a SplashCanvas.keyTable entry and returns early (or returns 0) on mismatch.
     */
    /**
     * Tile grid looked up by index; ids 300 to 319 stand for enemies[id - 300], and 255 serves as
     * the empty value both when reading and when a tile is cleared.
     */
    /**
     * Indexed by a tile id minus 300, so it must hold at least 20 entries for every id in the
     * 300–319 range to resolve.
     */
    /**
     * Set to 10 whenever the player engages an enemy, in both processTurn and sumTileValues.
     */
    /**
     * Chooses the tile pattern in processTurn, the damage multiplier in sumTileValues and the
     * sound played after the attack.
     */
    /**
     * Upper bound passed to game.randomRange for the random part of every damage roll.
     */
    /**
     * stats[4] is the base damage of every hit; stats[6] is compared with the 1–100 hit roll, so a
     * larger value widens the critical window.
     */
    /**
     * Read only as extra damage in the fallback search, at index 5 + comboCount, or 5 + comboCount
     * + 2 * weaponSchool when comboCount is 3 or more.
     */
    int goldGained;
    int idleTicks = 0;
    /**
     * Each method compares one of these seeds with a fixed keyTable slot: ITEM_SEED with slot 2
     * (processTurn, pickSpawnType), MUSIC_SEED with slot 4 (sumTileValues, triggerRandomEvent),
     * LOAD_SEED with slot 6 (getColorOf), TOKEN_STATS with slot 7 (playIdleSound); a mismatch
     * turns the method into a no-op.
     */
    /**
     * Runs one attack: it adds up sumTileValues over a pattern of tiles, falls back to searching
     * the other three directions when no enemy was engaged, then plays a hit or idle sound based
     * on the total.
     */
    private void processTurn()
    {
        // integrity check against the key table
        if (ITEM_SEED != SplashCanvas.keyTable[2])
            return;

        // Accumulates 1 per engaged enemy and 11 per enemy actually hit, so two engagements with
        // one hit give 1 + 11 = 12: 12 % 10 = 2 engaged, 12 / 10 = 1 hit.
        int patternHits = 0;
        // With currentPage at 0, tile offsets follow facing as 0 → row - 1, 1 → column + 1, 2 → row +
        // 1, 3 → column - 1; comboCount 1 and 2 always hit only the player's own tile.
        if (game.currentPage == 0)
        {
            if ((comboCount == 1) || (comboCount == 2))
            {
                patternHits += sumTileValues(player.tileColumn, player.tileRow);
            }
            else if (game.weaponSchool > 0)
            {
                // comboCount 3 adds no percentage bonus here; only the tile pattern changes with
                // weaponSchool.
                if (comboCount == 3)
                {
                    if (game.weaponSchool == 1)
                    {
                        patternHits += sumTileValues(player.tileColumn, player.tileRow);
                        switch (player.mode)
                        {
                            case 0:
                                patternHits += sumTileValues(player.tileColumn, player.tileRow - 1);
                                break;

                            case 1:
                                patternHits += sumTileValues(player.tileColumn + 1, player.tileRow);
                                break;

                            case 2:
                                patternHits += sumTileValues(player.tileColumn, player.tileRow + 1);
                                break;

                            case 3:
                                patternHits += sumTileValues(player.tileColumn - 1, player.tileRow);
                                break;
                        }
                    }
                    else if ((game.weaponSchool == 2) || (game.weaponSchool == 4))
                    {
                        // Three tiles in a line across the facing direction: a horizontal row for
                        // facings 0 and 2, a vertical column for 1 and 3, both centred on the
                        // player.
                        switch (player.mode)
                        {
                            case 0:
                            case 2:
                                patternHits += sumTileValues(player.tileColumn, player.tileRow);
                                patternHits += sumTileValues(player.tileColumn - 1, player.tileRow);
                                patternHits += sumTileValues(player.tileColumn + 1, player.tileRow);
                                break;

                            case 1:
                            case 3:
                                patternHits += sumTileValues(player.tileColumn, player.tileRow);
                                patternHits += sumTileValues(player.tileColumn, player.tileRow - 1);
                                patternHits += sumTileValues(player.tileColumn, player.tileRow + 1);
                                break;
                        }
                    }
                    else if (game.weaponSchool == 3)
                    {
                        patternHits += sumTileValues(player.tileColumn, player.tileRow);
                    }
                }
                else if (game.weaponSchool == 1)
                {
                    // Reaches two tiles ahead; with no other comboCount branch matching,
                    // comboCount 0 and 4 and above land here.
                    patternHits += sumTileValues(player.tileColumn, player.tileRow);
                    switch (player.mode)
                    {
                        case 0:
                            patternHits += sumTileValues(player.tileColumn, player.tileRow - 1);
                            patternHits += sumTileValues(player.tileColumn, player.tileRow - 2);
                            break;

                        case 1:
                            patternHits += sumTileValues(player.tileColumn + 1, player.tileRow);
                            patternHits += sumTileValues(player.tileColumn + 2, player.tileRow);
                            break;

                        case 2:
                            patternHits += sumTileValues(player.tileColumn, player.tileRow + 1);
                            patternHits += sumTileValues(player.tileColumn, player.tileRow + 2);
                            break;

                        case 3:
                            patternHits += sumTileValues(player.tileColumn - 1, player.tileRow);
                            patternHits += sumTileValues(player.tileColumn - 2, player.tileRow);
                            break;
                    }
                    // Integer percentage, so small totals gain nothing: 12 * 3 / 100 = 0, while 22
                    // * 5 / 100 = 1 would make 22 into 23 in the weaponSchool 2 branch below.
                    patternHits += ((patternHits * 3) / 100);
                }
                else if ((game.weaponSchool == 2) || (game.weaponSchool == 4))
                {
                    // Only the own tile, with a 5% bonus for weaponSchool 2 and 8% for 4.
                    patternHits += sumTileValues(player.tileColumn, player.tileRow);
                    if (game.weaponSchool == 2)
                    {
                        patternHits += ((patternHits * 5) / 100);
                    }
                    else
                    {
                        patternHits += ((patternHits * 8) / 100);
                    }
                }
                else if (game.weaponSchool == 3)
                {
                    // Own tile plus one tile ahead, with no bonus.
                    patternHits += sumTileValues(player.tileColumn, player.tileRow);
                    switch (player.mode)
                    {
                        case 0:
                            patternHits += sumTileValues(player.tileColumn, player.tileRow - 1);
                            break;

                        case 1:
                            patternHits += sumTileValues(player.tileColumn + 1, player.tileRow);
                            break;

                        case 2:
                            patternHits += sumTileValues(player.tileColumn, player.tileRow + 1);
                            break;

                        case 3:
                            patternHits += sumTileValues(player.tileColumn - 1, player.tileRow);
                            break;
                    }
                }
            }
        }
        else if (comboCount == 1)
        {
            // With currentPage non-zero, comboCount 1 uses the offset one facing back, so facing 0
            // gets the column - 1 offset that facing 3 uses elsewhere.
            patternHits += sumTileValues(player.tileColumn, player.tileRow);
            switch (player.mode)
            {
                case 0:
                    patternHits += sumTileValues(player.tileColumn - 1, player.tileRow);
                    break;

                case 1:
                    patternHits += sumTileValues(player.tileColumn, player.tileRow - 1);
                    break;

                case 2:
                    patternHits += sumTileValues(player.tileColumn + 1, player.tileRow);
                    break;

                case 3:
                    patternHits += sumTileValues(player.tileColumn, player.tileRow + 1);
                    break;
            }
        }
        else if (comboCount == 2)
        {
            // comboCount 2 uses the offset one facing forward, so facing 0 gets the column + 1
            // offset that facing 1 uses elsewhere.
            patternHits += sumTileValues(player.tileColumn, player.tileRow);
            switch (player.mode)
            {
                case 0:
                    patternHits += sumTileValues(player.tileColumn + 1, player.tileRow);
                    break;

                case 1:
                    patternHits += sumTileValues(player.tileColumn, player.tileRow + 1);
                    break;

                case 2:
                    patternHits += sumTileValues(player.tileColumn - 1, player.tileRow);
                    break;

                case 3:
                    patternHits += sumTileValues(player.tileColumn, player.tileRow - 1);
                    break;
            }
        }
        else if (game.weaponSchool > 0)
        {
            // If weaponSchool is 0 or negative here, no tile is summed and patternHits stays 0, which
            // always triggers the fallback search.
            if (comboCount == 3)
            {
                if (game.weaponSchool == 1)
                {
                    patternHits += sumTileValues(player.tileColumn, player.tileRow);
                    switch (player.mode)
                    {
                        case 0:
                            patternHits += sumTileValues(player.tileColumn, player.tileRow - 1);
                            break;

                        case 1:
                            patternHits += sumTileValues(player.tileColumn + 1, player.tileRow);
                            break;

                        case 2:
                            patternHits += sumTileValues(player.tileColumn, player.tileRow + 1);
                            break;

                        case 3:
                            patternHits += sumTileValues(player.tileColumn - 1, player.tileRow);
                            break;
                    }
                }
                else if ((game.weaponSchool == 2) || (game.weaponSchool == 3))
                {
                    // weaponSchool 2 and 3 take the same path here: own tile plus 3%.
                    patternHits += sumTileValues(player.tileColumn, player.tileRow);
                    patternHits += ((patternHits * 3) / 100);
                }
                else if (game.weaponSchool == 4)
                {
                    // Same three-tile line as under currentPage 0, followed by an 8% bonus.
                    switch (player.mode)
                    {
                        case 0:
                        case 2:
                            patternHits += sumTileValues(player.tileColumn, player.tileRow);
                            patternHits += sumTileValues(player.tileColumn - 1, player.tileRow);
                            patternHits += sumTileValues(player.tileColumn + 1, player.tileRow);
                            break;

                        case 1:
                        case 3:
                            patternHits += sumTileValues(player.tileColumn, player.tileRow);
                            patternHits += sumTileValues(player.tileColumn, player.tileRow - 1);
                            patternHits += sumTileValues(player.tileColumn, player.tileRow + 1);
                            break;
                    }
                    patternHits += ((patternHits * 8) / 100);
                }
            }
            else if (game.weaponSchool == 1)
            {
                // A T shape of four tiles: the one ahead, the own tile and both tiles beside the
                // player across the facing axis.
                switch (player.mode)
                {
                    case 0:
                        patternHits += sumTileValues(player.tileColumn, player.tileRow - 1);
                        patternHits += sumTileValues(player.tileColumn, player.tileRow);
                        patternHits += sumTileValues(player.tileColumn - 1, player.tileRow);
                        patternHits += sumTileValues(player.tileColumn + 1, player.tileRow);
                        break;

                    case 1:
                        patternHits += sumTileValues(player.tileColumn + 1, player.tileRow);
                        patternHits += sumTileValues(player.tileColumn, player.tileRow);
                        patternHits += sumTileValues(player.tileColumn, player.tileRow - 1);
                        patternHits += sumTileValues(player.tileColumn, player.tileRow + 1);
                        break;

                    case 2:
                        patternHits += sumTileValues(player.tileColumn, player.tileRow + 1);
                        patternHits += sumTileValues(player.tileColumn, player.tileRow);
                        patternHits += sumTileValues(player.tileColumn - 1, player.tileRow);
                        patternHits += sumTileValues(player.tileColumn + 1, player.tileRow);
                        break;

                    case 3:
                        patternHits += sumTileValues(player.tileColumn - 1, player.tileRow);
                        patternHits += sumTileValues(player.tileColumn, player.tileRow);
                        patternHits += sumTileValues(player.tileColumn, player.tileRow - 1);
                        patternHits += sumTileValues(player.tileColumn, player.tileRow + 1);
                        break;
                }
            }
            else if ((game.weaponSchool == 2) || (game.weaponSchool == 3))
            {
                // Own tile only; weaponSchool 3 adds 5%, weaponSchool 2 adds nothing.
                patternHits += sumTileValues(player.tileColumn, player.tileRow);
                if (game.weaponSchool == 3)
                {
                    patternHits += ((patternHits * 5) / 100);
                }
            }
            else if (game.weaponSchool == 4)
            {
                // Eight tiles forming a 3×3 block without its centre; the centre is column + 1 for
                // facings 0 and 3 and column - 1 for facings 1 and 2, always on the player's row.
                switch (player.mode)
                {
                    case 0:
                        patternHits += sumTileValues(player.tileColumn, player.tileRow);

                        patternHits += sumTileValues(player.tileColumn, player.tileRow + 1);
                        patternHits += sumTileValues(player.tileColumn, player.tileRow - 1);

                        patternHits += sumTileValues(player.tileColumn + 1, player.tileRow + 1);
                        patternHits += sumTileValues(player.tileColumn + 1, player.tileRow - 1);

                        patternHits += sumTileValues(player.tileColumn + 2, player.tileRow);
                        patternHits += sumTileValues(player.tileColumn + 2, player.tileRow + 1);
                        patternHits += sumTileValues(player.tileColumn + 2, player.tileRow - 1);
                        break;

                    case 1:
                        patternHits += sumTileValues(player.tileColumn, player.tileRow - 1);

                        patternHits += sumTileValues(player.tileColumn - 1, player.tileRow - 1);

                        patternHits += sumTileValues(player.tileColumn - 2, player.tileRow - 1);

                        patternHits += sumTileValues(player.tileColumn, player.tileRow);
                        patternHits += sumTileValues(player.tileColumn - 2, player.tileRow);

                        patternHits += sumTileValues(player.tileColumn, player.tileRow + 1);
                        patternHits += sumTileValues(player.tileColumn - 1, player.tileRow + 1);
                        patternHits += sumTileValues(player.tileColumn - 2, player.tileRow + 1);
                        break;

                    case 2:
                        patternHits += sumTileValues(player.tileColumn, player.tileRow);
                        patternHits += sumTileValues(player.tileColumn, player.tileRow + 1);
                        patternHits += sumTileValues(player.tileColumn, player.tileRow - 1);

                        patternHits += sumTileValues(player.tileColumn - 1, player.tileRow + 1);
                        patternHits += sumTileValues(player.tileColumn - 1, player.tileRow - 1);

                        patternHits += sumTileValues(player.tileColumn - 2, player.tileRow);
                        patternHits += sumTileValues(player.tileColumn - 2, player.tileRow + 1);
                        patternHits += sumTileValues(player.tileColumn - 2, player.tileRow - 1);

                        break;

                    case 3:
                        patternHits += sumTileValues(player.tileColumn, player.tileRow - 1);
                        patternHits += sumTileValues(player.tileColumn + 1, player.tileRow - 1);
                        patternHits += sumTileValues(player.tileColumn + 2, player.tileRow - 1);

                        patternHits += sumTileValues(player.tileColumn, player.tileRow);
                        patternHits += sumTileValues(player.tileColumn + 2, player.tileRow);

                        patternHits += sumTileValues(player.tileColumn, player.tileRow + 1);
                        patternHits += sumTileValues(player.tileColumn + 1, player.tileRow + 1);
                        patternHits += sumTileValues(player.tileColumn + 2, player.tileRow + 1);
                        break;
                }
            }
        }
        // nothing hit: look for an enemy in the other three directions and turn towards it
        if ((patternHits % 10) < 1)
        {
            // Scans directions 0 to 3 in order, skipping the current facing, so a lower-numbered
            // direction wins when several sides hold enemies.
            for (int direction = 0; direction < 4; direction++)
            {
                if (player.mode != direction)
                {
                    // Keeps 255 when no index is read, which fails the 300–319 test below so
                    // nothing else happens for that direction.
                    short tileId = 255;

                    int tileIndex = findTileInDirection(player, (byte) direction, 1);

                    if (tileIndex > -1)
                    {
                        tileId = tileIds[tileIndex];
                    }

                    if ((tileId >= 300) && (tileId < 320))
                    {

                        Player targetEnemy = enemies[tileId - 300];
                        // An enemy whose cooldown has not reached cooldownMax is not engaged, but
                        // the break below still ends the search at this tile.
                        if (targetEnemy.limit >= targetEnemy.size)
                        {
                            // Of the two assignments only this one keeps the enemy as
                            // player.attached; otherwise the link is cleared.
                            if (player.kind == 490)
                            {
                                player.attached = targetEnemy;
                            }
                            else
                            {
                                player.attached = null;

                            }
                            // Turning the player here means the next turn's pattern is built
                            // around the new facing.
                            actionTimer = 10;
                            player.mode = (byte) direction;

                            // Links the enemy back to the player only when it has no attachment,
                            // so an existing link is kept.
                            if (targetEnemy.attached == null)
                            {
                                targetEnemy.attached = player;
                            }

                            // Flat 50% chance, unlike sumTileValues which uses statBonus; a hit
                            // adds 10 so the sound logic below sees a landed hit.
                            if (game.randomRange(1, 100) < 50)
                            {

                                targetEnemy.dead = true;
                                patternHits += 10;
                                targetEnemy.animFrame = 0;
                                if (targetEnemy.targetSlot < 0)
                                {
                                    targetEnemy.targetSlot = player.mode;
                                }


                                // Example: comboCount 1 reads skillRanks[6]; comboCount 3 with
                                // weaponSchool 2 reads skillRanks[12]; comboCount 3 or more with weaponSchool
                                // 0 adds nothing.
                                int effectSurviveProtection = 0;

                                if (comboCount < 3)
                                {
                                    effectSurviveProtection = skillRanks[5 + comboCount];
                                }
                                else if (game.weaponSchool > 0)
                                {
                                    effectSurviveProtection = skillRanks[5 + comboCount + (game.weaponSchool * 2)];
                                }

                                // Base stats[4], plus 0–5, plus 0 to randomRange, plus the bonus
                                // above; no multiplier or critical applies on this path.
                                int damage = stats[4] + game.randomRange(0, 5) + game.randomRange(0, randomRange) + effectSurviveProtection;
                                damageEnemy(targetEnemy.kind - 300, damage);
                            }
                        }
                        // Stops at the first enemy tile found in scan order, whether or not it was
                        // ready.
                        break;
                    }
                }
            }
        }

        // Picks a sound only when at least one hit landed; otherwise the idle sound.
        if ((patternHits / 10) > 0)
        {
            // While game.skipping, sounds play only for comboCount 1 and 3, for a hit and for the
            // idle case alike.
            if (game.skipping)
            {
                if ((comboCount == 1) || (comboCount == 3))
                {
                    if (game.currentPage == 0)
                    {
                        // Effect 14 replaces the normal hit sound only when currentPage is 0 and
                        // eventDone is set.
                        if (eventDone)
                        {
                            game.soundPlayer.playEffect(14);
                        }
                        else
                        {
                            game.soundPlayer.playEffect(6);
                        }
                    }
                    else
                    {
                        game.soundPlayer.playEffect(6);
                    }
                }
            }
            else if (((comboCount == 1) || (comboCount == 2)) || (comboCount == 3))
            {
                if (game.currentPage == 0)
                {
                    if (eventDone)
                    {
                        game.soundPlayer.playEffect(14);
                    }
                    else
                    {
                        game.soundPlayer.playEffect(6);
                    }

                }
                else
                {
                    game.soundPlayer.playEffect(6);
                }
            }
            else if (comboCount == 4)
            {
                // comboCount 4 uses effect 7 as its normal hit sound instead of 6; other
                // comboCount values, such as 0, stay silent after a hit.
                if (game.currentPage == 0)
                {
                    if (eventDone)
                    {
                        game.soundPlayer.playEffect(14);
                    }
                    else
                    {
                        game.soundPlayer.playEffect(7);
                    }
                }
                else
                {
                    game.soundPlayer.playEffect(7);
                }
            }
        }
        else if (game.skipping)
        {
            // The idle sound follows the same comboCount 1 or 3 rule while skipping.
            if ((comboCount == 1) || (comboCount == 3))
            {
                playIdleSound();
            }
        }
        else
        {
            playIdleSound();
        }
    }

    /**
     * Resolves one tile for processTurn and returns its share of the total: 0 for nothing, 1 for
     * an enemy engaged but not hurt, 11 for an enemy hit; the three special tile ids also return 0
     * after clearing the tile.
     */
    private int sumTileValues(int tileCol, int tileRow)
    {
        if (MUSIC_SEED != SplashCanvas.keyTable[4])
            return 0;

        // Stays 255 when findLinkedTile returns -1 or less, keeping both branches below from using
        // that index.
        short linkedTile = (short) 255;
        int enemyType = 0;
        int hits = 0;
        // The lookup also receives the player's facing, so the same column and row can resolve
        // differently depending on direction.
        int tileIndex = findLinkedTile(tileCol, tileRow, player.mode, 1);

        if (tileIndex > -1)
        {
            linkedTile = tileIds[tileIndex];
        }

        if ((linkedTile >= 300) && (linkedTile < 320))
        {
            Player targetEnemy = enemies[linkedTile - 300];
            // An enemy in stance 4 is skipped entirely and contributes 0.
            if (targetEnemy.stance != 4)
            {
                // Column 9 of the enemy's characterRecords row decides below whether a hit sets stance 2
                // or assigns targetSlot.
                enemyType = board.characterRecords[targetEnemy.layer][9];

                // Only a ready enemy is engaged; engagement attaches it to the player, resets
                // actionTimer to 10 and sets moving to false, even if the roll then misses.
                if (targetEnemy.limit >= targetEnemy.size)
                {
                    hits++;
                    player.attached = targetEnemy;
                    actionTimer = 0xa;
                    targetEnemy.moving = false;

                    if (targetEnemy.attached == null)
                    {
                        targetEnemy.attached = player;
                    }

                    int random = game.randomRange(1, 100);
                    // The roll of 1–100 is compared with computeHitChance of the player's lifetime minus
                    // column 3 of the enemy's characterRecords row, so the gap between the two values sets
                    // the hit chance.
                    if (random < computeHitChance(player.lifetime - board.characterRecords[targetEnemy.layer][3]))
                    {
                        targetEnemy.dead = true;
                        targetEnemy.animFrame = 0;

                        // Player types 5 and 6 switch to stance 2 with a reset timer instead of
                        // taking a targetSlot.
                        if ((enemyType == 5) || (enemyType == 6))
                        {
                            targetEnemy.stance = 2;
                            targetEnemy.level = 0;
                        }
                        else if (targetEnemy.targetSlot < 0)
                        {
                            targetEnemy.targetSlot = player.mode;
                        }

                        // Together with the engagement above this gives 11, i.e. one engaged and
                        // one hit in the caller's decoding.
                        hits += 10;

                        // Multipliers by comboCount, with integer division: a base of 50 becomes
                        // 55 for combo 2, 60 for combo 3 and 70 for combo 4; comboCount 2 and 4
                        // also vibrate for 500.
                        int hurtDamage = stats[4] + game.randomRange(0, randomRange);

                        if (comboCount == 2)
                        {
                            hurtDamage += hurtDamage / 10;
                            game.soundPlayer.vibrate(500);
                        }
                        else if (comboCount == 3)
                        {
                            hurtDamage += hurtDamage / 5;
                        }
                        else if (comboCount == 4)
                        {
                            hurtDamage += ((hurtDamage * 2) / 5);
                            game.soundPlayer.vibrate(500);
                            // Only comboCount 4 passes the enemy and the player's facing to
                            // dispatchAction.
                            dispatchAction(targetEnemy, player.mode, 1);
                        }

                        // critical hit doubles the damage
                        if ((stats[6] >= random) && (random != 0))
                        {
                            hurtDamage *= 2;
                            // Animation 0x2c marks the critical hit and plays in addition to the
                            // normal hit animation.
                            queueAction(0x2c, targetEnemy.tileColumn, targetEnemy.tileRow, 0, 0, (byte) -1, 0);

                            // Animation id follows currentPage: 0x2b for 0, 0x76 for 1, and 0 for any
                            // other value; the same choice repeats in both branches and for the
                            // cleared tile.
                            int effectId = 0;
                            if (game.currentPage == 0)
                            {
                                effectId = 0x2b;
                            }
                            else if (game.currentPage == 1)
                            {
                                effectId = 0x76;
                            }
                            queueAction(effectId, targetEnemy.tileColumn, targetEnemy.tileRow, 0, 0, (byte) -1, 0);
                        }
                        else
                        {
                            int effectId = 0;
                            if (game.currentPage == 0)
                            {
                                effectId = 0x2b;
                            }
                            else if (game.currentPage == 1)
                            {
                                effectId = 0x76;
                            }
                            queueAction(effectId, targetEnemy.tileColumn, targetEnemy.tileRow, 0, 0, (byte) -1, 0);
                        }
                        // Damage is applied only after the animations; the member index is taken
                        // from the enemy's kind minus 300.
                        damageEnemy(targetEnemy.kind - 300, hurtDamage);

                    }
                }

            }
        }
        else if ((linkedTile == 0x15f) || (linkedTile == 0x166) || (linkedTile == 0x16a))
        {
            // Clears the looked-up tile to the empty value before the animation and event, so the
            // same tile cannot trigger again.
            tileIds[tileIndex] = 0xff;
            int effectId = 0;

            if (game.currentPage == 0)
            {
                effectId = 0x2b;
            }
            else if (game.currentPage == 1)
            {
                effectId = 0x76;
            }

            // The animation plays one tile beyond the given column and row in the facing
            // direction, which can differ from the cleared tile.
            if (player.mode == 0)
            {
                queueAction(effectId, tileCol, tileRow - 1, 0, 0, (byte) -1, 0);
            }
            else if (player.mode == 1)
            {
                queueAction(effectId, tileCol + 1, tileRow, 0, 0, (byte) -1, 0);
            }
            else if (player.mode == 2)
            {
                queueAction(effectId, tileCol, tileRow + 1, 0, 0, (byte) -1, 0);
            }
            else if (player.mode == 3)
            {
                queueAction(effectId, tileCol - 1, tileRow, 0, 0, (byte) -1, 0);
            }
            // Runs the random outcome at the given coordinates; the function still returns 0, so
            // clearing such a tile never counts as a hit.
            triggerRandomEvent(tileCol, tileRow);
        }
        return hits;
    }


    /**
     * Chooses one random outcome for a cleared tile: a grantItem call, a placeDrop drop, or
     * nothing.
     */
    private void triggerRandomEvent(int tileCol, int tileRow)
    {
        if (MUSIC_SEED != SplashCanvas.keyTable[4])
            return;

        // Rolls below 30 call grantItem(0, 1), 30 to 59 call grantItem(1, 10), and higher
        // rolls go to the drop table.
        int eventRoll = game.randomRange(0, 100);
        if (eventRoll < 60 - 0)
        {
            if (eventRoll < 30)
            {
                grantItem(0, 1);
            }
            else
            {
                grantItem(1, 10);
            }
        }
        else
        {
            boolean itemGiven = false;

            // A second roll picks the drop: below 60 a type taken from the roll, 60 to 89 a
            // normal-tier type from pickSpawnType, 90 or more nothing.
            int r = game.randomRange(0, 100);
            if (r < 60)
            {
                // Type is r % 34 + 2, giving 2 to 35; for example r = 40 gives 8, and the last
                // argument here is 1 instead of 0.
                placeDrop(tileCol, tileRow, r % 34 + 2, 1);
                itemGiven = true;
            }
            else if (r < 90)
            {
                // When currentPage is 1 the type passes through remapSpriteId before spawning, both
                // here and for the extra drop below.
                int type = pickSpawnType(false);
                if (game.currentPage == 1)
                {
                    type = remapSpriteId(type);
                }
                placeDrop(tileCol, tileRow, type, 0);
                itemGiven = true;
            }

            // rare extra drop when nothing was given
            if (!itemGiven && (game.randomRange(0, 100) < 1))
            {
                // Reached only when the second roll was 90 or more and a third roll is below 1, so
                // it needs two separate rolls to pass.
                int type = pickSpawnType(true);

                if (game.currentPage == 1)
                {
                    type = remapSpriteId(type);
                }
                placeDrop(tileCol, tileRow, type, 0);
            }
        }
    }

    /**
     * Picks a drop type from a random subtype and the player's lifetime; highTier selects the
     * upper ids.
     */
    private int pickSpawnType(boolean highTier) {
        if (ITEM_SEED != SplashCanvas.keyTable[2])
            return 0;

        int type = 0;
        // Subtype 0 uses the single ids 48–53; any other subtype selects a block of 20 ids
        // starting at 86 + (subtype - 1) * 20.
        int subtype = game.randomRange(0, 4);
        if (subtype == 0) {
            // lifetime thresholds: the high tier switches at 115; the normal tier steps at 45, 65
            // and 80.
            if (highTier) {
                if (player.lifetime < 115) {
                    type = 52;
                } else {
                    type = 53;
                }
            } else if (player.lifetime < 45) {
                type = 48;
            } else if (player.lifetime < 65) {
                type = 49;
            } else if (player.lifetime < 80) {
                type = 50;
            } else {
                type = 51;
            }
        } else if (highTier) {
            // High tier always takes the last offset of the block: subtype 2 gives 91 + 20 = 111.
            type = 91 + ((subtype - 1) * 20);
        } else {
            // The offset within the block grows with lifetime (86 below 45 up to 90 at 100 or
            // more); lifetime 70 with subtype 3 gives 88 + 40 = 128.
            if (player.lifetime < 45) {
                type = 86 + ((subtype - 1) * 20);
            } else if (player.lifetime < 65) {
                type = 87 + ((subtype - 1) * 20);
            } else if (player.lifetime < 80) {
                type = 88 + ((subtype - 1) * 20);
            } else if (player.lifetime < 100) {
                type = 89 + ((subtype - 1) * 20);
            } else {
                type = 90 + ((subtype - 1) * 20);
            }
        }
        return type;
    }

    /**
     * Plays effect 8 as the no-hit sound for processTurn.
     */
    private void playIdleSound()
    {
        if (TOKEN_STATS != SplashCanvas.keyTable[7])
            return;

        game.soundPlayer.playEffect(8);
    }

    /**
     * Maps colour indices 1–4 to fixed 24-bit values; a keyTable mismatch returns 0 instead.
     */
    public int getColorOf(int colorIndex)
    {
        if (LOAD_SEED != SplashCanvas.keyTable[6])
            return 0;
        if (colorIndex == 1)
        {
            return 0xFF00;
        }
        else if (colorIndex == 2)
        {
            return 0xFF0000;
        }
        else if (colorIndex == 3)
        {
            return 0xFFFF00;
        }
        else if (colorIndex == 4)
        {
            return 0x8200BE;
        }
        // Any other index, including 0 and negatives, falls back to 0xFFFFFF.
        return 0xFFFFFF;
    }

    // Index of the cell dist steps away in direction dir (0 up, 1 right, 2 down, 3 left), or -1
    // when off the map (ported from MapScreen.cellIndex(int,int,int,int)).
    public int offsetIndex(int col, int row, int dir, int dist)
    {
        if (LOAD_SEED != SplashCanvas.keyTable[6])
            return 0;
        int result = -1;
        switch (dir)
        {
            case 0:
            {
                int pos = row - dist;
                if (pos < 0)
                    return -1;
                result = pos * mapWidth + col;
                break;
            }
            case 1:
            {
                int pos = col + dist;
                if (pos > mapWidth - 1)
                    return -1;
                result = row * mapWidth + pos;
                break;
            }
            case 2:
            {
                int pos = row + dist;
                if (pos > mapHeight - 1)
                    return -1;
                result = pos * mapWidth + col;
                break;
            }
            case 3:
            {
                int pos = col - dist;
                if (pos < 0)
                    return -1;
                result = row * mapWidth + pos;
                break;
            }
            default:
                break;
        }
        return result;
    }

    // Like offsetIndex, but a landing cell coded 320..329 redirects one more step in direction
    // code % 4 (ported from MapScreen.targetIndex).
    public int findLinkedTile(int col, int row, byte dir, int dist)
    {
        if (MUSIC_SEED != SplashCanvas.keyTable[4])
            return 0;
        int result = offsetIndex(col, row, dir, dist);
        if (result > -1 && tileIds[result] >= 320 && tileIds[result] < 330)
        {
            return offsetIndex(result % mapWidth, result / mapWidth, tileIds[result] % 4, 1);
        }
        return result;
    }

    /*
     * Holds the player's live state (stats, skills, ailments, quick bar, quests, nearby mobs, dropped
     * items) and the routines that act on it: drawing one HUD panel, finding mobs, picking up drops
     * with floating messages, applying consumables and requesting map changes. Every method first
     * compares its static guard key with the matching SplashCanvas.keyTable entry and does nothing,
     * or returns null, false or 0, on a mismatch, so that array must be filled before any call.
     * pickUpItems feeds showPickupMessage, and useItem may call addEnergy, levelUp, addCounterProgress
     * and updateStats. Map changes only store targets on the GameCanvas and restart its map loading.
     */
    boolean enabled = false;
    boolean debugFlag = false;
    int scroll;
    static int globalCounter;
    Image[] bitmaps;
    byte page;
    int[] values;
    int rowCount;
    int colCount;
    byte[] flags;
    /**
     * Searched by findMobById through board.characterRecords rows picked by each mob's layer; only the
     * first enemyCount entries are read.
     */
    int reserveCount;
    /**
     * Searched through board.objectRecords and board.timings by layer; only the first
     * mapObjectCount entries are read.
     */
    boolean[] mobFlags;
    /**
     * Ground drops scanned by pickUpItems; only the first effectCapacity entries are read, and solid
     * stays true while the drop can still be picked up.
     */
    /**
     * Four parallel message slots shared with messageTexts and messageTypes; a timer below 1 marks
     * a slot as free for showPickupMessage.
     */
    int points = 0;
    /**
     * Index 2 holds current energy, capped by maxEnergy in addEnergy; indices 9 to 12 hold the
     * base attributes set by initStats and raised by category 4 items.
     */
    int[] skillLevels;
    /**
     * Five entries, where a positive value marks an active ailment; category 3 items and debug key
     * '3' zero them.
     */
    /**
     * Two quick-bar slots holding item ids, with -1 meaning empty; quickItemCounts holds the
     * matching stack sizes.
     */
    /**
     * Index 6 holds the item id the main quest collects; pickUpItems and the panel 5 HUD compare
     * against it.
     */
    int[] mainQuest;
    /**
     * questIds, questStates and questKills are parallel per-quest arrays indexed 0 to
     * questCount-1; questIds maps a quest to its row in questInfo and questParams, and a state of
     * 1 means active.
     */
    byte[] questIds;
    byte[] questStates;
    byte[] questKills;
    byte[] mainQuestState;
    byte questCount;
    /**
     * Per-quest rows where column 0 equal to 1 marks a collect quest and column 1 is the kill goal
     * shown on panel 2.
     */
    byte[][] questInfo;
    int[][] questParams;
    byte huntCount;
    /**
     * pickUpItems sets entry 1 to 10 when a drop matches an active collect quest, and entry 2 to
     * 10 when it matches the main quest item.
     */
    /**
     * Quest index shown on HUD panels 2 and 3; -1 means none, and pickUpItems sets it to the first
     * active collect quest whose item was picked up.
     */
    int activeQuest = -1;
    /**
     * Set on every call to pickUpItems that passes its guard, whether or not anything was taken.
     */
    boolean pickupChecked = false;
    // Integrity keys: each method returns early unless its key matches SplashCanvas.keyTable.

    /**
     * Draws the HUD panel picked by panel: 1 shows the current target, 2 the active quest's kill
     * count, 3 its collect progress, 5 the main quest's collect progress, 6 the hunt count, and 4
     * hands off to game.drawDialogLabel(1). Other values draw nothing.
     */
    public void drawHud(int panel) {
        if (TOKEN_PANEL != SplashCanvas.keyTable[0]) {
            return;
        }
        Actor target = null;
        switch (panel) {
            case 1:
                {
                    // Resets the clip to the full screen so clipping left by earlier drawing
                    // cannot cut off the panel.
                    game.graphics.setClip(0, 0, game.rightEdge, game.bottomEdge);
                    if (player.attached != null) {
                        target = player.attached;
                    }
                    if (target != null) {
                        // Column 6 of the target's text row selects the colour for both bar-end
                        // markers through colorForType.
                        byte colorType = board.characterRecords[target.layer][6];
                        int x = game.rightEdge - 120;
                        int y = 4;
                        int barWidth = 51;
                        game.drawBorderedBox(x, y, 120, 38, 3089956, 14126865, 7216689);
                        // Scales health to the 51-pixel bar: health 30 of maxHealth 60 gives
                        // 30*51/60 = 25 filled pixels. maxHealth must not be zero or the division
                        // throws.
                        int filled = target.health * barWidth / target.maxHealth;
                        // The bar is two pixels tall: both rows are first drawn at full width as
                        // background, then the filled part is drawn over them.
                        game.drawLineOffset(x + 11 + 16 + 10, y + 19 + 1 + 10, x + 11 + 16 + 10 + barWidth, y + 19 + 1 + 10, 1446937);
                        game.drawLineOffset(x + 11 + 16 + 10, y + 19 + 2 + 10, x + 11 + 16 + 10 + barWidth, y + 19 + 2 + 10, 1446937);
                        // At zero or negative health only the background rows remain visible.
                        if (filled > 0) {
                            game.drawLineOffset(x + 11 + 16 + 10, y + 19 + 1 + 10, x + 11 + 16 + 10 + filled, y + 19 + 1 + 10,
                                    16581120);
                            game.drawLineOffset(x + 11 + 16 + 10, y + 19 + 2 + 10, x + 11 + 16 + 10 + filled, y + 19 + 2 + 10,
                                    13762560);
                        }
                        // Each end of the bar gets a 4x4 outline with a 2x2 coloured fill inside
                        // it.
                        game.drawFrame(x + 10 + 12 + 10, y + 19 + 10, 4, 4, 0);
                        game.fillRectOffset(x + 11 + 12 + 10, y + 20 + 10, 2, 2, getColorOf(colorType));
                        game.drawFrame(x + 10 + 70 + 10, y + 19 + 10, 4, 4, 0);
                        game.fillRectOffset(x + 11 + 70 + 10, y + 20 + 10, 2, 2, getColorOf(colorType));
                        // The name comes from the target layer's entry in board.names, coloured
                        // by getLevelColor of lifetime, and lifetime is also drawn as a number
                        // beside the icon.
                        game.drawCenteredText(board.names[target.layer], x - 62 + 4, y + 5 + 2, game.getLevelColor(target.lifetime));
                        game.drawImageClipped(panelImages[17], x + 6 + 8, y + 7 + 6 + 8);
                        game.drawNumber(game.images[1], x + 6, y + 15 + 8, 5, 7, target.lifetime, 1, -1);
                    }
                    break;
                }
            case 2:
            case 3:
            case 5:
            case 6:
                {
                    game.graphics.setClip(0, 0, game.rightEdge, game.bottomEdge);
                    int x = game.rightEdge - 110;
                    int y = 4;
                    // Each panel branch ends in break, which leaves the whole switch, so only one
                    // panel is drawn per call.
                    if (panel == 6) {
                        game.drawBorderedBox(x, y, 110, 26, 3089956, 14126865, 0);
                        // Hunt text reads as "hunt: count/10", with the limit of 10 written in as
                        // a fixed string.
                        game.drawCenteredText(new StringBuffer().append("狩猎：").append(huntCount).append("/").append("10")
                                .toString(), x - game.centerX + 42 + 14, y + 4 + 2, 16777215);
                        break;
                    }
                    if (panel == 2) {
                        game.drawBorderedBox(x, y, 110, 26, 3089956, 14126865, 0);
                        // Panel 2 indexes bagQuestIds with activeQuest without a range check, so
                        // callers must only ask for it while activeQuest is a valid quest index.
                        byte goal = sideQuestBytes[bagQuestIds[activeQuest]][1];
                        // The box is drawn even when no kills are recorded; only the "hunt:
                        // n/goal" text waits for the first kill.
                        if (bagHuntKills[activeQuest] > 0) {
                            game.drawCenteredText(new StringBuffer().append("狩猎：").append(bagHuntKills[activeQuest]).append("/").append(goal)
                                    .toString(), x - game.centerX + 42 + 14, y + 4 + 2, 16777215);
                        }
                        break;
                    }
                    if (panel == 3) {
                        // Only an active collect quest (state 1, sideQuestBytes column 0 equal to 1)
                        // gets a panel; activeQuest -1 skips it.
                        if (activeQuest > -1 && bagQuestSources[activeQuest] == 1 && sideQuestBytes[bagQuestIds[activeQuest]][0] == 1) {
                            int collected;
                            // Clamps the held count to the quest's required amount: holding 7 with
                            // a maximum of 5 shows 5/5. getItemCount gets true as its second
                            // argument only for quest id 15.
                            if (game.getItemCount(sideQuestInts[bagQuestIds[activeQuest]][6], bagQuestIds[activeQuest] == 15) > playMenu.getMaxAmount(activeQuest + 2)) {
                                collected = playMenu.getMaxAmount(activeQuest + 2);
                            } else {
                                collected = game.getItemCount(sideQuestInts[bagQuestIds[activeQuest]][6], bagQuestIds[activeQuest] == 15);
                            }
                            // With nothing collected yet, neither box nor text is drawn.
                            if (collected > 0) {
                                game.drawBorderedBox(x, y, 110, 26, 3089956, 14126865, 0);
                                game.drawCenteredText(new StringBuffer().append("收集：").append(collected).append("/")
                                        .append(playMenu.getMaxAmount(activeQuest + 2)).toString(), x - game.centerX + 42 + 14, y + 4 + 2,
                                        16777215);
                            }
                        }
                        break;
                    }
                    // Main quest progress uses getMaxAmount(-1) as its target and runs only while
                    // storyQuestBytes[0] is positive.
                    if (panel == 5 && storyQuestBytes[0] > 0) {
                        int collected;
                        if (game.getItemCount(storyQuestInts[6], false) > playMenu.getMaxAmount(-1)) {
                            collected = playMenu.getMaxAmount(-1);
                        } else {
                            collected = game.getItemCount(storyQuestInts[6], false);
                        }
                        if (collected > 0) {
                            game.drawBorderedBox(x, y, 110, 26, 3089956, 14126865, 0);
                            game.drawCenteredText(new StringBuffer().append("收集：").append(collected).append("/")
                                    .append(playMenu.getMaxAmount(-1)).toString(), x - game.centerX + 42 + 14, y + 4 + 2, 16777215);
                        }
                    }
                    break;
                }
            case 4:
                {
                    game.drawDialogLabel(1);
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Returns the first primary mob whose text row column 0 equals id, else the first secondary
     * mob whose label row column 0 equals it. Primaries are searched first, so on duplicate ids
     * the primary wins; returns null when nothing matches.
     */
    public Actor findMobById(int id) {
        if (RESET_SEED != SplashCanvas.keyTable[3]) {
            return null;
        }
        for (int i = 0; i < enemyCount; i++) {
            if (board.characterRecords[enemies[i].layer][0] == id) {
                return enemies[i];
            }
        }
        for (int i = 0; i < mapObjectCount; i++) {
            if (board.objectRecords[mapObjects[i].layer][0] == id) {
                return mapObjects[i];
            }
        }
        return null;
    }

    /**
     * Only secondary mobs are searched, matching key against board.timings at each mob's layer;
     * returns the first match or null.
     */
    public Actor findMobByTiming(int key) {
        if (ITEM_SEED != SplashCanvas.keyTable[2]) {
            return null;
        }
        for (int i = 0; i < mapObjectCount; i++) {
            if (board.timings[mapObjects[i].layer] == key) {
                return mapObjects[i];
            }
        }
        return null;
    }

    /**
     * Queues a floating message in the first free one of four slots, or overwrites slot 0 when all
     * are busy, and gives it a timer of 20. Type -2 means "too many", -1 "inventory full", 0
     * experience, 1 money, and any other type is an item id whose label is shown.
     */
    public void showPickupMessage(int type, int value) {
        if (TOKEN_MSG != SplashCanvas.keyTable[5]) {
            return;
        }
        int slot = -1;
        // The fixed bound of 4 means messageTimers, messageTexts and messageTypes need at least
        // four entries.
        for (int i = 0; i < 4; i++) {
            if (messageTimers[i] < 1) {
                slot = i;
                break;
            }
        }
        if (slot < 0) {
            slot = 0;
        }
        messageTimers[slot] = 20;
        messageTypes[slot] = type;
        if (type == -2) {
            messageTexts[slot] = "数量过多！";
        } else if (type == -1) {
            messageTexts[slot] = "物品栏不足！";
        } else if (type == 0) {
            messageTexts[slot] = new StringBuffer().append("").append(value).append(" 经验").toString();
        } else if (type == 1) {
            // Money is shown doubled: a value of 15 shows "30 两".
            messageTexts[slot] = new StringBuffer().append("").append(2 * value).append(" 两").toString();
        } else {
            // decodeFields and loadResource run before board.label is read, so the label
            // belongs to this item and not to one decoded earlier.
            board.decodeFields(type);
            game.loadRecord(27, type, 0, 0);
            messageTexts[slot] = board.label;
        }
    }

    /**
     * Tries to take every solid drop on the player's tile through game.giveItem. Result 1 hides
     * the drop, shows its message, sets quest notices and goes on; result 0 shows "inventory
     * full", result 2 "too many", and any result other than 1 stops and returns false. Returns
     * true once remaining counts down to zero.
     */
    public boolean pickUpItems() {
        if (TOKEN_ITEM != SplashCanvas.keyTable[1]) {
            return false;
        }
        pickupChecked = true;
        int remaining = 0;
        // remaining counts the solid (not yet taken) drops on the tile. Two solid drops give 2,
        // and both pickups bring it to 0 and return true.
        for (int i = 0; i < effectCapacity; i++) {
            if (effects[i].solid && effects[i].tileColumn == player.tileColumn && effects[i].tileRow == player.tileRow) {
                remaining++;
            }
        }
        for (int i = 0; i < effectCapacity; i++) {
            if (effects[i].solid) {
                int onTile = 0;
                if (effects[i].tileColumn == player.tileColumn && effects[i].tileRow == player.tileRow) {
                    onTile = 1;
                }
                if (onTile != 0) {
                    int result = game.giveItem(effects[i].posX, effects[i].posY, 0, false, 0);
                    if (result == 1) {
                        effects[i].solid = false;
                        showPickupMessage(effects[i].posX, effects[i].posY);
                        // Item id 1 never raises the main-quest notice, even if it matches
                        // storyQuestInts[6].
                        if (effects[i].posX != 1 && storyQuestInts[6] == effects[i].posX) {
                            questPanelTimers[2] = 10;
                        }
                        // Only the first matching active collect quest becomes activeQuest; later
                        // matches are not checked.
                        for (int q = 0; q < bagCount; q++) {
                            if (bagQuestSources[q] == 1 && sideQuestBytes[bagQuestIds[q]][0] == 1 && sideQuestInts[bagQuestIds[q]][6] == effects[i].posX) {
                                questPanelTimers[1] = 10;
                                activeQuest = q;
                                break;
                            }
                        }
                        if (--remaining <= 0) {
                            return true;
                        }
                        continue;
                    }
                    if (result == 0) {
                        showPickupMessage(-1, 0);
                        return false;
                    }
                    if (result == 2) {
                        showPickupMessage(-2, 0);
                    }
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * With checkSkills true, slot 0 searches skill slots 0 to 2, and any other slot searches only
     * itself; slot 4 checks equippedSkills[4] alone. With checkSkills false, skill and slot are
     * ignored and the result is true when either quick-bar slot holds an item.
     */
    public boolean hasSlotted(int skill, int slot, boolean checkSkills) {
        if (TOKEN_ITEM != SplashCanvas.keyTable[1]) {
            return false;
        }
        if (checkSkills) {
            int end;
            if (slot == 0) {
                end = 3;
            } else {
                end = slot + 1;
            }
            for (int i = slot; i < end; i++) {
                if (equippedSkills[i] == skill) {
                    return true;
                }
            }
        } else {
            for (int i = 0; i < 2; i++) {
                if (quickItemIds[i] > -1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * With reset true, copies four base attributes from game.heroBaseStats (entries 0 to 3 when
     * currentPage is 0, otherwise 4 to 7) and derives maxHealth and maxEnergy from them. With reset
     * false nothing changes.
     */
    public void initStats(boolean reset) {
        if (TOKEN_STATS != SplashCanvas.keyTable[7]) {
            return;
        }
        if (reset) {
            if (game.currentPage == 0) {
                stats[9] = game.heroBaseStats[0];
                stats[10] = game.heroBaseStats[1];
                stats[11] = game.heroBaseStats[2];
                stats[12] = game.heroBaseStats[3];
                // stats[11] of 12 gives maxHealth 50 + 5*2 = 60; stats[12] of 10 gives maxEnergy
                // 30 + 5*2 = 40.
                player.maxHealth = 50 + 5 * (stats[11] - 10);
                maxEnergy = 30 + 5 * (stats[12] - 8);
            } else {
                stats[9] = game.heroBaseStats[4];
                stats[10] = game.heroBaseStats[5];
                stats[11] = game.heroBaseStats[6];
                stats[12] = game.heroBaseStats[7];
                // The other branch uses different bases: stats[11] of 8 gives 40 and stats[12] of
                // 10 gives 40.
                player.maxHealth = 40 + 5 * (stats[11] - 8);
                maxEnergy = 40 + 5 * (stats[12] - 10);
            }
            // game.heroBaseStats is cleared after use, so a second call with reset true throws a
            // NullPointerException unless the array is set again first.
            game.heroBaseStats = null;
        }
    }

    /**
     * Adds amount to current energy and caps it at maxEnergy; there is no lower bound, so a
     * negative amount can take energy below zero.
     */
    public void addEnergy(int amount) {
        if (MUSIC_SEED != SplashCanvas.keyTable[4]) {
            return;
        }
        stats[2] += amount;
        if (stats[2] > maxEnergy) {
            stats[2] = maxEnergy;
        }
    }

    /**
     * Applies the item in a quick-bar slot (fromQuickBar) or an inventory slot, then decrements
     * its stack. Categories 5 to 9 restore health or energy; categories 1 and 2 unlock skills, 3
     * cures buffTimers and 4 grants permanent boosts.
     */
    public void useItem(int slot, boolean fromQuickBar) {
        if (ITEM_SEED != SplashCanvas.keyTable[2]) {
            return;
        }
        int consumed = 0;
        int itemId;
        if (fromQuickBar) {
            itemId = quickItemIds[slot];
        } else {
            itemId = game.itemIds[slot];
        }
        // Ids below 2 and empty slots (-1) do nothing and consume nothing.
        if (itemId < 2) {
            return;
        }
        // item code: category in the thousands digits, variant in the last two digits
        int category = board.codes[itemId] % 100000 / 1000;
        // An item code of 105002 gives 105002 % 100000 = 5002, then / 1000 = 5 as category, and
        // 105002 % 100 = 2 as variant.
        int variant = board.codes[itemId] % 100;
        // amount is the product of two decoded table values and is used only by category 9 (heal)
        // and category 7 (energy).
        int amount = RecordStores.toUnsigned(board.colData[itemId]) * RecordStores.toUnsigned(board.blocked[itemId]);
        // Restore chain: variant 0 gives half of the maximum and variant 1 sets it full, using
        // heal and addEnergy for halves and direct assignment for full restores. Category 5 does
        // both health and energy.
        if (category == 9) {
            player.addHealth(amount);
        } else if (category == 8) {
            if (variant == 0) {
                player.addHealth(player.maxHealth / 2);
            } else if (variant == 1) {
                player.health = player.maxHealth;
            }
        } else if (category == 7) {
            addEnergy(amount);
        } else if (category == 6) {
            if (variant == 0) {
                addEnergy(maxEnergy / 2);
            } else if (variant == 1) {
                stats[2] = maxEnergy;
            }
        } else if (category == 5) {
            if (variant == 0) {
                player.addHealth(player.maxHealth / 2);
                addEnergy(maxEnergy / 2);
            } else if (variant == 1) {
                player.health = player.maxHealth;
                stats[2] = maxEnergy;
            }
        }
        // Categories 5 to 9 fall to default here after the chain above, so only categories 1 to 4
        // act in this switch.
        switch (category) {
            case 1:
                // Each variant unlocks one skill, mostly gated on the previous skill in the chain
                // reaching level 3; variant 1 unlocking skill 18 has no requirement. Success sets
                // consumed and shows message 38, failure shows message 36.
                switch (variant) {
                    case 0:
                        if (skillRanks[16] >= 3) {
                            consumed = 1;
                            skillRanks[17] = 1;
                            game.setDialogMessage(38, 0);
                            break;
                        }
                        game.setDialogMessage(36, 0);
                        break;
                    case 1:
                        consumed = 1;
                        skillRanks[18] = 1;
                        game.setDialogMessage(38, 0);
                        break;
                    case 2:
                        if (skillRanks[18] >= 3) {
                            consumed = 1;
                            skillRanks[19] = 1;
                            game.setDialogMessage(38, 0);
                            break;
                        }
                        game.setDialogMessage(36, 0);
                        break;
                    case 3:
                        if (skillRanks[19] >= 3) {
                            consumed = 1;
                            skillRanks[20] = 1;
                            game.setDialogMessage(38, 0);
                            break;
                        }
                        game.setDialogMessage(36, 0);
                        break;
                    case 4:
                        if (skillRanks[20] >= 3) {
                            consumed = 1;
                            skillRanks[21] = 1;
                            game.setDialogMessage(38, 0);
                            break;
                        }
                        game.setDialogMessage(36, 0);
                        break;
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        // Variants 5 to 9 follow the same pattern by offset: variant 5 needs
                        // skillRanks[22] at 3 and unlocks 23, variant 9 needs 26 and unlocks 27.
                        if (skillRanks[17 + variant] >= 3) {
                            consumed = 1;
                            skillRanks[18 + variant] = 1;
                            game.setDialogMessage(38, 0);
                            break;
                        }
                        game.setDialogMessage(36, 0);
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                // currentPage 0 accepts only variants 0 to 4 and currentPage 1 only variants 5 to 9; the
                // wrong range shows message 5, and any other currentPage does nothing. Both ranges
                // unlock skills 1 to 5 the same way.
                if (game.currentPage == 0) {
                    if (variant < 5) {
                        switch (variant) {
                            case 0:
                                // Unlocking skill 1 needs skill 9 at level 5; the next cases pair
                                // skills 11, 13 and 15 with skills 2, 3 and 4.
                                if (skillRanks[9] >= 5) {
                                    consumed = 1;
                                    skillRanks[1] = 1;
                                    game.setDialogMessage(38, 0);
                                    break;
                                }
                                game.setDialogMessage(36, 0);
                                break;
                            case 1:
                                if (skillRanks[11] >= 5) {
                                    consumed = 1;
                                    skillRanks[2] = 1;
                                    game.setDialogMessage(38, 0);
                                    break;
                                }
                                game.setDialogMessage(36, 0);
                                break;
                            case 2:
                                if (skillRanks[13] >= 5) {
                                    consumed = 1;
                                    skillRanks[3] = 1;
                                    game.setDialogMessage(38, 0);
                                    break;
                                }
                                game.setDialogMessage(36, 0);
                                break;
                            case 3:
                                if (skillRanks[15] >= 5) {
                                    consumed = 1;
                                    skillRanks[4] = 1;
                                    game.setDialogMessage(38, 0);
                                    break;
                                }
                                game.setDialogMessage(36, 0);
                                break;
                            case 4:
                                // consumed ends as 1 only if skills 0 to 4 all reach level 5; the
                                // first one below 5 sets 0 and stops the loop, so skill 5 stays
                                // locked.
                                for (int i = 0; i < 5; i++) {
                                    if (skillRanks[i] < 5) {
                                        consumed = 0;
                                        break;
                                    }
                                    consumed = 1;
                                }
                                if (consumed != 0) {
                                    skillRanks[5] = 1;
                                    game.setDialogMessage(38, 0);
                                    break;
                                }
                                game.setDialogMessage(36, 0);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    game.setDialogMessage(5, 0);
                    break;
                }
                if (game.currentPage == 1) {
                    if (variant > 4) {
                        switch (variant) {
                            case 5:
                                if (skillRanks[9] >= 5) {
                                    consumed = 1;
                                    skillRanks[1] = 1;
                                    game.setDialogMessage(38, 0);
                                    break;
                                }
                                game.setDialogMessage(36, 0);
                                break;
                            case 6:
                                if (skillRanks[11] >= 5) {
                                    consumed = 1;
                                    skillRanks[2] = 1;
                                    game.setDialogMessage(38, 0);
                                    break;
                                }
                                game.setDialogMessage(36, 0);
                                break;
                            case 7:
                                if (skillRanks[13] >= 5) {
                                    consumed = 1;
                                    skillRanks[3] = 1;
                                    game.setDialogMessage(38, 0);
                                    break;
                                }
                                game.setDialogMessage(36, 0);
                                break;
                            case 8:
                                if (skillRanks[15] >= 5) {
                                    consumed = 1;
                                    skillRanks[4] = 1;
                                    game.setDialogMessage(38, 0);
                                    break;
                                }
                                game.setDialogMessage(36, 0);
                                break;
                            case 9:
                                for (int i = 0; i < 5; i++) {
                                    if (skillRanks[i] < 5) {
                                        consumed = 0;
                                        break;
                                    }
                                    consumed = 1;
                                }
                                if (consumed != 0) {
                                    skillRanks[5] = 1;
                                    game.setDialogMessage(38, 0);
                                    break;
                                }
                                game.setDialogMessage(36, 0);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    game.setDialogMessage(5, 0);
                }
                break;
            case 3:
                switch (variant) {
                    // Each variant clears one ailment, with variant 3 clearing entry 4 and variant
                    // 4 clearing entry 3; variant 5 clears all five.
                    case 0:
                        if (buffTimers[0] > 0) {
                            buffTimers[0] = 0;
                        }
                        break;
                    case 1:
                        if (buffTimers[1] > 0) {
                            buffTimers[1] = 0;
                        }
                        break;
                    case 2:
                        if (buffTimers[2] > 0) {
                            buffTimers[2] = 0;
                        }
                        break;
                    case 3:
                        if (buffTimers[4] > 0) {
                            buffTimers[4] = 0;
                        }
                        break;
                    case 4:
                        if (buffTimers[3] > 0) {
                            buffTimers[3] = 0;
                        }
                        break;
                    case 5:
                        for (int i = 0; i < 5; i++) {
                            if (buffTimers[i] > 0) {
                                buffTimers[i] = 0;
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                // Boosts raise the maximum and the current value together with no cap: variant 3
                // adds 200 to maxEnergy, energy, maxHealth and health. Variants 4 to 7 add 10 to
                // one base attribute.
                switch (variant) {
                    case 0:
                        maxEnergy += 100;
                        stats[2] += 100;
                        break;
                    case 1:
                        player.maxHealth += 100;
                        player.health += 100;
                        break;
                    case 2:
                        maxEnergy += 100;
                        stats[2] += 100;
                        player.maxHealth += 100;
                        player.health += 100;
                        break;
                    case 3:
                        maxEnergy += 200;
                        stats[2] += 200;
                        player.maxHealth += 200;
                        player.health += 200;
                        break;
                    case 4:
                        stats[9] += 10;
                        break;
                    case 5:
                        stats[12] += 10;
                        break;
                    case 6:
                        stats[10] += 10;
                        break;
                    case 7:
                        stats[11] += 10;
                        break;
                    case 8:
                        levelUp();
                        break;
                    case 9:
                        // Gives 20 skill experience to the skill in slot 4, and only when that
                        // slot is filled.
                        if (equippedSkills[4] > -1) {
                            addCounterProgress(equippedSkills[4], 20);
                        }
                        break;
                    default:
                        break;
                }
                // Runs after every category 4 variant so derived stats follow the changed values.
                updateStats();
                break;
            default:
                break;
        }
        // Quick-bar items are always used up, whatever the category or outcome. Inventory items of
        // category 3 and above are always used up, while categories 1 and 2 are only used up when
        // consumed was set. A stack that reaches zero leaves its slot as -1.
        if (fromQuickBar) {
            quickItemCounts[slot]--;
            if (quickItemCounts[slot] == 0) {
                quickItemIds[slot] = -1;
            }
        } else if (category > 2) {
            game.itemAmounts[slot]--;
            if (game.itemAmounts[slot] == 0) {
                game.itemIds[slot] = -1;
            }
        } else if (consumed != 0) {
            game.itemAmounts[slot]--;
            if (game.itemAmounts[slot] == 0) {
                game.itemIds[slot] = -1;
            }
        }
    }

    /**
     * Clears pending input, stores the target map and entry point on the GameCanvas (currentMapId,
     * spawnPoint) and restarts its state-9 loading at step 10, which loads that map (no state 40
     * exists in GameCanvas).
     */
    public void changeMap(int map, int entry) {
        if (TOKEN_STATS != SplashCanvas.keyTable[7]) {
            return;
        }
        game.keyPressPending = false;
        game.currentMapId = map;
        game.spawnPoint = entry;
        game.startLoading(10);
    }

    /**
     * Unlike changeMap, sets the player's tile position directly instead of an entry point and
     * clears mapReady before reloading the map like changeMap.
     */
    public void teleport(int map, int column, int row) {
        if (TOKEN_ITEM != SplashCanvas.keyTable[1]) {
            return;
        }
        game.keyPressPending = false;
        game.currentMapId = map;
        player.tileColumn = column;
        player.tileRow = row;
        mapReady = false;
        game.startLoading(10);
    }

    /**
     * The direction is set before teleport checks its own TOKEN_ITEM key, so on a TOKEN_ITEM mismatch the
     * player turns but does not move.
     */
    public void teleportFacing(int map, int column, int row, byte direction) {
        if (TOKEN_STATS != SplashCanvas.keyTable[7]) {
            return;
        }
        player.mode = direction;
        teleport(map, column, row);
    }

    // Debug: sets the saved game stage (GameCanvas.gameStage) to stage.
    private void jumpToStage(int stage) {
        game.gameStage = (byte) stage;
    }

    // Debug shortcuts bound to the '#', '*' and '0'-'9' key codes.
    private void handleDebugKey(int keyCode) {
        if (ITEM_SEED != SplashCanvas.keyTable[2]) {
            return;
        }
        switch (keyCode) {
            case 35:
                jumpToStage(4);
                break;
            case 42:
                changeMode((byte) 12);
                break;
            case 48:
                // Key '0' tops up item 159 to 99 in the first slot that holds it below 99, or puts
                // 99 into the first empty slot. A slot already holding 99 is skipped, so the scan
                // can start a second stack further on.
                for (int i = 0; i < game.inventoryCapacity; i++) {
                    if (game.itemIds[i] == 159) {
                        if (game.itemAmounts[i] < 99) {
                            game.itemAmounts[i] = 99;
                            break;
                        }
                    } else if (game.itemIds[i] == -1) {
                        game.itemIds[i] = 159;
                        game.itemAmounts[i] = 99;
                        break;
                    }
                }
                break;
            case 49:
                levelUp();
                break;
            case 50:
                // Key '2' toggles debugFlag; keys '5' and '6' toggle game.debugDisplay and
                // game.fastMove.
                debugFlag = !debugFlag;
                break;
            case 51:
                for (int i = 0; i < 5; i++) {
                    if (buffTimers[i] > 0) {
                        buffTimers[i] = 0;
                    }
                }
                break;
            case 52:
                game.cheatUnlocked = true;
                break;
            case 53:
                game.debugDisplay = !game.debugDisplay;
                break;
            case 54:
                game.fastMove = !game.fastMove;
                break;
            case 55:
                // Keys '7', '8' and '9' cover 28 skills: '7' clears every cooldown, '8' unlocks
                // each skill, and '9' raises each learned skill by one level and resets its
                // experience.
                for (int i = 0; i < 28; i++) {
                    cooldowns[i] = 0;
                }
                break;
            case 56:
                for (int i = 0; i < 28; i++) {
                    resetCounter(i);
                }
                break;
            case 57:
                for (int i = 0; i < 28; i++) {
                    if (skillRanks[i] > 0) {
                        skillRanks[i]++;
                        skillProgress[i] = 0;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Ids up to 149 pass through unchanged, and anything above 149 becomes -1; a guard mismatch
     * returns 0.
     */
    private int validItemId(int id) {
        if (RESET_SEED != SplashCanvas.keyTable[3]) {
            return 0;
        }
        if (id > 149) {
            return -1;
        }
        return id;
    }

    /*
     * Keeps the player's side of a game screen: reset puts the player at a start position chosen by
     * game.sIndex and clears the inventory, buff and party arrays. A countdown timer runs through
     * startTimer, tickTimer and drawTimer, and onSlotTapped applies a tapped slot to the party arrays.
     * State is split between its own fields and the shared game, player and sceneRunner objects. When
     * the countdown reaches zero, tickTimer clears showMap and calls advanceOnTimeout, which moves
     * sceneRunner's script one step on and switches to mode 3.
     */
    int delayCount = 0;
    int speed = 8;
    int viewWidth;
    int viewHeight;
    int timerTicks = 0;
    // Each method runs only when its token matches the entry in the key table.

    public void reset() {
        if (PlayerState.TOKEN_MSG != SplashCanvas.keyTable[5]) {
            return;
        }
        this.game.newGamePlus = 1;
        this.game.keptLevel = this.player.lifetime;
        // Only sIndex 0 and 1 set a start field and position; any other value keeps the current
        // currentMapId and player position.
        if (this.game.currentPage == 0) {
            this.game.currentMapId = 90;
            this.player.tileColumn = 30;
            this.player.tileRow = 2;
        }
        else if (this.game.currentPage == 1) {
            this.game.currentMapId = 91;
            this.player.tileColumn = 2;
            this.player.tileRow = 31;
        }
        this.player.stance = 0;
        this.bagCount = 0;
        this.storyStage = -1;
        this.stageProgress = 0;
        // sideQuestStates is cleared up to sideQuestCount, which its field initializer sets to 21, not up to
        // the five entries used by the loops below.
        for (int i = 0; i < this.sideQuestCount; ++i) {
            this.sideQuestStates[i] = 0;
        }
        // -1 marks an empty entry in bagQuestSources, bagQuestIds and bagEventTiles, while bagHuntKills starts
        // again at 0.
        for (int i = 0; i < 5; ++i) {
            this.bagQuestSources[i] = -1;
            this.bagQuestIds[i] = -1;
            this.bagHuntKills[i] = 0;
            this.bagEventTiles[i] = -1;
        }
        for (int i = 0; i < 5; ++i) {
            this.stageEventTiles[i] = 0;
        }
        for (int i = 0; i < 5; ++i) {
            this.equippedSkills[i] = -1;
        }
        for (int i = 0; i < 5; ++i) {
            this.buffTimers[i] = -1;
        }
        for (int i = 0; i < 4; ++i) {
            this.game.groupTypes[i] = 1;
            this.game.dungeonLockTimers[i] = 0;
        }
        // These calls run only after every array and flag above has been reset; the last two
        // switch to page 0 and state 5.
        this.game.initCharStats();
        this.computePowerScore();
        this.game.setPage(0);
        this.game.changeState(5);
    }
    
    private void stopTimer(final boolean b) {
        if (PlayerState.TOKEN_ITEM != SplashCanvas.keyTable[1]) {
            return;
        }
        this.showMap = false;
        this.timerTicks = 0;
    }
    
    /**
     * Ticks are 600 per unit of duration: startTimer(2) gives 1200 ticks, which drawTimer shows as
     * 120.
     */
    public void startTimer(int duration) {
        if (PlayerState.RESET_SEED != SplashCanvas.keyTable[3]) {
            return;
        }
        this.showMap = true;
        this.timerTicks = 600 * duration;
    }
    
    private void tickTimer() {
        if (PlayerState.MUSIC_SEED != SplashCanvas.keyTable[4]) {
            return;
        }
        // The timeout fires on the tick that brings timerTicks to exactly 0, and showMap is cleared
        // before advanceOnTimeout runs, so that method's !showMap checks pass.
        if (this.showMap) {
            --this.timerTicks;
            if (this.timerTicks == 0) {
                this.timerTicks = 0;
                this.showMap = false;
                this.advanceOnTimeout(2);
            }
        }
    }
    
    private void drawTimer() {
        if (PlayerState.MUSIC_SEED != SplashCanvas.keyTable[4]) {
            return;
        }
        if (this.showMap) {
            this.game.drawBorderedBox(this.game.centerX - 40, 10, 80, 20, 3089956, 14126865, 0);
            this.game.drawCenteredText(String.valueOf(this.timerTicks / 10) + " \u79d2", 0, 14, 16777215);
        }
    }
    
    /**
     * Only n == 2 does anything, and the step taken depends on sIndex: with 0, scriptId 12
     * becomes 13 and 20 becomes 21; otherwise 38 becomes 39. The new value is also posted as event
     * 19, and the menu restarts in mode 3 only if a step was taken.
     */
    public void advanceOnTimeout(final int n) {
        if (PlayerState.MUSIC_SEED != SplashCanvas.keyTable[4]) {
            return;
        }
        boolean stepTaken = false;
        if (n == 2) {
            if (this.game.currentPage == 0) {
                if (this.sceneRunner.scriptId == 12 && !this.showMap) {
                    this.sceneRunner.scriptId = 13;
                    this.game.loadRecord(19, 13, 0, 0);
                    stepTaken = true;
                }
                else if (this.sceneRunner.scriptId == 20 && !this.showMap) {
                    this.sceneRunner.scriptId = 21;
                    this.game.loadRecord(19, 21, 0, 0);
                    stepTaken = true;
                }
            }
            else if (this.sceneRunner.scriptId == 38 && !this.showMap) {
                this.sceneRunner.scriptId = 39;
                this.game.loadRecord(19, 39, 0, 0);
                stepTaken = true;
            }
            if (stepTaken) {
                this.changeMode((byte)3);
            }
        }
    }
    
    public void loadBannerImages() {
        if (PlayerState.TOKEN_PANEL != SplashCanvas.keyTable[0]) {
            return;
        }
        for (int i = 0; i < 2; ++i) {
            if (this.bannerImages == null) {
                this.game.loadImages(21, "c/Etc.ida", i, 0);
            }
        }
    }
    
    public void onSlotTapped(final int n) {
        if (PlayerState.ITEM_SEED != SplashCanvas.keyTable[2]) {
            return;
        }
        // Slots below 14 only clear forceMoveFlag; from 14 on, n - 14 is the index into
        // game.dungeonRunCounts, game.dungeonLockTimers and game.groupTypes.
        if (n - 14 < 0) {
            this.forceMoveFlag = false;
            return;
        }
        ++this.game.dungeonRunCounts[n - 14];
        this.game.dungeonLockTimers[n - 14] = 36000;
        this.player.stance = 2;
        // Tapping 15, for example, bumps dungeonRunCounts[1], sets dungeonLockTimers[1] to 36000, targets 89
        // with 1 and clears groupTypes[1]; slots above 17 update the arrays but pick no target.
        if (n == 14) {
            this.changeMap(92, 0);
        }
        else if (n == 15) {
            this.changeMap(89, 1);
        }
        else if (n == 16) {
            this.changeMap(90, 1);
        }
        else if (n == 17) {
            this.changeMap(94, 1);
        }
        this.game.groupTypes[n - 14] = 0;
        this.forceMoveFlag = false;
        this.lastMenuIndex = 0;
    }

    /** The clock the main loop paces its frames with. */
    public static long currentTime() {
        return System.currentTimeMillis();
    }

    /** Opens a resource of the application's jar, or returns null when it is absent. */
    public static java.io.InputStream openStream(Class cls, String path) {
        return cls.getResourceAsStream(path);
    }

    public static java.io.InputStream openResource(Class cls, String path) {
        return openStream(cls, path);
    }

    // The early-return switches that GameCanvas tests before it loads or draws. Nothing in the
    // program ever sets them, so each reports false.
    static boolean expired, drawingSkipped, lockedA, lockedB, blocked;

    public static boolean isExpired() {
        return expired;
    }

    public static boolean skipDrawing() {
        return drawingSkipped;
    }

    public static boolean isLockedA() {
        return lockedA;
    }

    public static boolean isLockedB() {
        return lockedB;
    }

    public static boolean isBlocked() {
        return blocked;
    }
    /** GameCanvas.addItem: false while a quest may still take up picked items (see adjustQuestItem). */
    boolean questFinished;
    /** GameCanvas.addItem: the next item placed in a free slot gets a random base value (a gift). */
    boolean giftPending;
    /** GameCanvas load steps 45-50: number of tile sheets of the map and the file id of each. */
    int tileCount;
    byte[] tileIndex;
    /** The map's track n (/snd/B<n>.mid, -1 none) loadMap loads; GameCanvas load step 70 starts it. */
    int musicId;
    /** GameCanvas load step 90: the map file (GameCanvas.currentMapId) the level was loaded from. */
    int startX;
    /** Set by GameCanvas when hero 1 enters map 29 from file 126. */
    boolean introDone;
    /** Set when the level must be saved once it is loaded; GameCanvas then calls finishLoad. */
    boolean needsSave;
    /** GameCanvas.loadImageFrames target 100: one single-image array per subtype. */
    javax.microedition.lcdui.Image[][] extraImages;

    // GameCanvas number entry: takes the 4-digit code as hi = code / 100, lo = code % 100; no code is known, so none has an effect
    public void applyCode(int hi, int lo) {
    }

    // GameCanvas.addItem: amount a running quest lets through (-1 = unchanged); quest items are counted by pickUpItems instead
    public int adjustQuestItem(int id, int amount) {
        return -1;
    }

    // GameCanvas.giveItem: item 0 picked up outside a shop adds money (kept in GameCanvas.gold)
    public void addMoney(int amount, boolean pickup) {
        game.gold += amount;
    }

    // GameCanvas leaves state 9: frees the level; releaseMapData needs the image arrays, so it runs first
    public void dispose() {
        if (images != null && heroImages != null) {
            releaseMapData();
        }
        releaseImages();
    }

    // GameCanvas load step 25: forgets the tile sheets of the previous map
    public void releaseTiles() {
        tileCount = 0;
        tileIndex = null;
        tileSheets = null;
    }

    // GameCanvas load step 40: the screen buffers and map images, then map file (the session is built by initGame at step 0)
    public void loadMap(int file) {
        loadImages();
        resetLevel(file);
    }

    // GameCanvas load step 45: the tile sheets named by the map loadMap read (file id, frame, end tile and columns of each sheet)
    public void loadTiles() {
        tileCount = sheetCount;
        tileIndex = sheetFileIds;
        tileLayer = sheetFrames;
        tilesetEnds = sheetEndTiles;
        tilesetColumns = sheetColumns;
    }

    // GameCanvas load step 55: nothing left to read, loadMap (loadMapData) has read the tile map already
    public void loadTileMap(int file) {
    }

    // GameCanvas load step 60: the hero's derived stats
    public void initStats() {
        updateStats();
    }

    // GameCanvas load step 65: the characters and objects of the map
    public void initEnemies() {
        markUnlocks(game.currentMapId);
    }

    // GameCanvas load step 69: the story state marks the map's characters (quest givers, quest cells)
    public void initEvents() {
        updateScripts();
    }

    // GameCanvas load step 75: the effect table (anief.gaf; step 10 dropped its image sets), then the
    // effect images and frames of the slots the map and the skills use
    public void initEffects() {
        game.loadRecord(3, 0, 0, 0);
        loadSlots(true);
    }

    // GameCanvas load step 90: saves the game once the level is loaded
    public void finishLoad() {
        needsSave = false;
        game.saveGameState();
    }
    /** Images of GameCanvas.loadImages type 12 (one entry decoded per slot). */
    javax.microedition.lcdui.Image[] levelImages;
    /** Scene number saved in the slot header; scene 21 with talk mode 1 ends in a mode switch (GameCanvas.resetDialog). */
    byte sceneId;
    /** Set when the story state must be pushed to the board once the current talk closes. */
    boolean refreshPending;
    /** The five progress values of the game-state record (int, byte, byte, int, int); -1 = unset. */
    int[] gates = new int[5];
    /** Set once any progress value of a loaded record is set. */
    boolean gateFlag;
    /** Counters and flags of the game-state record that no other member holds. */
    int gameTime;
    int mapTime;
    int cameraTime;
    byte flagC;
    byte flagH;
    byte flagI;
    // ScriptRunner: set while a script instruction holds the game (the player waits in stance 4)
    boolean suspended;
    // ScriptRunner: set when a player instruction of opcode 1 had nothing to hold
    boolean pendingDone;
    // ScriptRunner: target mode of the current move instruction (-1 = none)
    int targetMode = -1;
    // ScriptRunner: the most recently pushed actor of the group that follows the script
    Actor scriptGroup;

    // ScriptRunner: adds an actor to the script group; it leads and the earlier members follow it
    public void pushActor(Actor a) {
        if (a == null || a == scriptGroup) {
            return;
        }
        a.attached = scriptGroup;
        scriptGroup = a;
    }

    // ScriptRunner: takes an actor out of the script group (the group then starts at its follower)
    public void popActor(Actor a) {
        if (a != null && a == scriptGroup) {
            scriptGroup = a.attached;
        }
    }

    // ScriptRunner: moves a unit off its place (a map unit wanders to a free cell near its origin)
    public void moveActor(Actor a, boolean toTarget) {
        if (a instanceof Player) {
            wanderMonster((Player) a);
        }
    }

    // ScriptRunner opcode 5: runs event type id at tile (col, row) through the action queue
    public void runEvent(int id, int col, int row, byte mode) {
        queueAction(id, col, row, 0, 0, mode, 0);
    }

    // ScriptRunner opcode 6: gives the actor the stance s
    public void setStance(Actor a, byte s) {
        a.stance = s;
    }
}
