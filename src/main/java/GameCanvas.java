/*
 * Runs the game screen: a full-screen MIDP canvas that drives a frame loop on its own thread and
 * passes paint and key events to the current Screen (the title menu or the in-game PlayerState).
 * It also holds the inventory and equipment tables, the settings and save records, the resource
 * loaders and a set of drawing helpers. The constructor loads the item table and settings, picks
 * the first screen state and starts the thread. run() then hands queued key presses and releases
 * to processPress or processRelease and requests repaints; paint calls renderFrame, which calls
 * tick() to advance the splash states or one step of the loading sequence before drawing.
 * changeState frees the old state and sets loadingStep to 0, after which updateLoading runs one
 * step per frame until loadingStep passes 99, with input ignored meanwhile. Nearly every method
 * first compares one of the static keys with an entry of GameConfig.settingValues and returns at
 * once on a mismatch.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import java.io.InputStream;
import java.io.UTFDataFormatException;

public class GameCanvas extends Canvas implements Runnable {
    int gameMode = 0;
    /**
     * Incremented once per pass of run(); the constructor starts it at 1.
     */
    long lastTickTime;
    /**
     * Sum, in PlayerState.currentTime units, of the time each run() pass spends between reading
     * the clock and returning from repaint, which covers the key handling done in that pass; the
     * constructor zeroes it.
     */
    long startTime;
    /**
     * Prefix of the record store names built here: settings go to storeName + ".mcf", slot headers
     * and bags to storeName + "1.s", and the full game state to storeName + "0.s". The static
     * block sets it.
     */
    private static String storeName;
    Font font;
    boolean loadingDone = false;
    /**
     * When true, renderFrame draws the free, used and total memory readout on top of the frame it
     * has just drawn.
     */
    boolean drawOverlayPending = false;
    /**
     * Read by resetDialog after the sceneId 21 talk in dialogMode 1: true switches PlayerState to
     * mode 1 and false to mode 5.
     */
    boolean altFace = false;
    boolean menuActive = false;
    /**
     * Selects the eva build: the constructor starts at screenState 100 and loads seven images from
     * /img/eva/, shop prices are halved, default settings set optionValues[5] to 1, and key
     * releases and repeats reach the Screen only in states 2 to 99.
     */
    boolean evaEdition = false;
    /**
     * When set and evaEdition is not, the constructor skips the splash states and calls
     * changeState(4) straight away.
     */
    boolean skipIntro = false;
    int itemSlotWidth;
    int textOffsetY;
    int scrollDownRow;
    int cursorIndex;
    int scrollLeftMargin;
    int scrollRightColumn;
    int cursorRow;
    int powerScore;
    int scrollUpMargin;
    int hudRows;
    /**
     * Still 0 when the constructor calls initLayout, so textOffsetY, cursorIndex and powerScore
     * come out as 21, 9 and 0.
     */
    int fontBaseline;
    /**
     * Set by enterLevel when a new game starts; while it is true renderFrame skips
     * drawLoadProgress, and drawScrollingText clears it again.
     */
    boolean cursorLocked = false;
    byte inputState = 0;
    /**
     * Set on load step 90 of a new game, together with gameStage 1.
     */
    boolean firstRun = false;
    /**
     * Raised by setPaused when play resumes while no title menu exists and PlayerState is absent
     * or not in menuState 0.
     */
    boolean pendingExit = false;
    /**
     * While true, processPress routes each key to the four-digit entry and renderFrame draws the
     * entry box over the current screen.
     */
    boolean inNumberEntry = false;
    /**
     * Selected digit of enteredNumber: 0 is the units and 3 the thousands, matching the underline
     * renderFrame draws 10 px further left for each step.
     */
    int digitCursor = 0;
    /**
     * Value being typed, kept between 0 and MAX_COINS by processPress. Key 35 hands it to giveItem
     * as an item id, and -5 or -7 pass it to applyCode split into hundreds and remainder.
     */
    int enteredNumber = 0;
    /**
     * Slot count of itemIds, itemAmounts and itemBonusCodes. allocateTables sizes those arrays
     * from it, and loadSlot replaces it with the byte stored in the save before rebuilding them.
     * addItem reads slot 35 directly, so the count is expected to stay at 36 or more.
     */
    int inventoryCapacity = 36;
    /**
     * Slot count of equipItemIds and equipCounts; allocateTables and loadSaveData size the arrays
     * with it, and saveGameState sizes its record with it.
     */
    int equipCapacity = 12;
    /**
     * Raised by giveItem for item id 1, by two per unit given.
     */
    int coins = 0;
    int battleCount = 0;
    int stepCount = 0;
    int selectedIndex;
    /**
     * Inventory item id per slot. -1 marks an empty slot, which addItem fills and compactSlots
     * moves to the end.
     */
    int[] itemIds;
    /**
     * Stack size per inventory slot, capped at 99 by addItem and written to saves as a single
     * byte.
     */
    int[] itemAmounts;
    /**
     * Extra code per inventory slot. addItem stores baseCost or a gift bonus here for class 1
     * items and resets it to 0 when a stack grows; saves write it as a short.
     */
    int[] itemBonusCodes;
    /**
     * Cached headers of the three save slots, five ints each: a filled flag, the hero page, a
     * value drawn as tens and units, cursorDir and the sceneId byte. updateLoading allocates 15
     * entries, and loadSlot and saveSlotData keep them in step with the records.
     */
    int[] slotHeaders;
    /**
     * Equipment-bag item id per slot, -1 when empty; the parallel equipCounts holds the stack
     * sizes.
     */
    int[] equipItemIds;
    int[] equipCounts;
    /**
     * Refine level and bonus code of the five equipped items listed in equippedIds; the slot
     * record stores them as a byte and a short each.
     */
    int[] equipRefineLevels;
    int[] equipBonusCodes;
    /**
     * Per-dungeon run counter, four entries, saved and restored with the game state next to
     * dungeonLockTimers and groupTypes.
     */
    int[] dungeonRunCounts;
    /**
     * Item ids a shop offers, built by buildMenu, with -1 marking entries left empty or filtered
     * out. paintConfirm and drawTextList index it with the play menu cursor.
     */
    int[] stockIds = null;
    /**
     * Line count of each talk entry loaded by loadChunk; advancePage and drawInfoPanel compare
     * talkLine against it.
     */
    int[] talkLineCounts;
    int[] charMpValues;
    int selectedChar;
    boolean inDialog;
    int dialogChoice2;
    int pageIndex;
    /**
     * Switches the dialog drawing style: when true drawFramedBox uses drawBorderedBox, and
     * paintMessage and drawDialogBox use the alternate colours.
     */
    boolean highlighted = false;
    byte saveState = 0;
    /**
     * Filled by loadChunk with one byte per talk entry: the last decimal digit of the entry
     * header, or -1 when the header is above 60000.
     */
    byte[] mapData;
    /**
     * Parallel to stockIds; buildMenu zeroes it, and menuFlags, for each built entry.
     */
    int[] menuValues;
    int[] menuFlags;
    /**
     * Set on load step 60 to 85 plus randomRange(0, 4), so it ends between 85 and 88.
     */
    int scrollX = 0;
    int scrollY = 0;
    int[] shopPrices;
    String[] optionNames = {"Am thanh", "Rung", "Toc do"};
    String[] chapterNames = {"Cung dien gio", "Ngan hang cua hoa tay", "Vo thuat dung cach", "Magic vo thuat"};
    String[] saveSlotNames = {"Luu 1", "Luu 2", "Luu 3"};
    int hoverIndex = -1;
    /**
     * Highlighted row or button of the current menu, -1 for none. Depending on the screen it is a
     * settings row 0 to 2, a save slot 0 to 2, a help record 0 to 8 or a credits page 0 to 2.
     */
    int hoverButton = -1;
    /**
     * Message box state set by setDialogMessage: -1 closed, 0 a single Xac nhan button, 1 or 2 a
     * yes/no pair with that button selected. renderFrame draws paintMessage while it is above -1.
     */
    int dialogChoice = -1;
    /**
     * Layout of the confirm box. renderFrame draws paintConfirm while it is above -1, and values 0
     * to 3 choose which line is drawn red and where the marker image goes.
     */
    int dialogLayout = -1;
    byte pendingSave = 0;
    /**
     * handleSlotMenuKey sets it to 100 before showing message 89 for an empty slot.
     */
    byte lastInput = 0;
    String[] dialogLines;
    Image[] tileImages;
    Image[] images;
    /**
     * Splash images for states 0 to 2 (seven images in the eva build), later the intro backdrop
     * /img/bg.png and the first image drawn by drawScrollingText; changeState and load step 10
     * drop them.
     */
    Image[] backgroundImages;
    /**
     * Icon sheets from u/ic.ida, loaded by loadIcons; drawSideIcon reads sheets 0 to 5 of it.
     */
    Image[] iconImages;
    /**
     * Logical canvas size, fixed at 240 by 320 by initLayout; repaint, fillScreen and every clip
     * reset use it.
     */
    int canvasWidth;
    int canvasHeight;
    /**
     * Added to the coordinates by the drawing helpers. initLayout computes it from the gap between
     * the canvas and the drawing area, and it comes out 0.
     */
    int offsetX;
    int offsetY;
    /**
     * Number of lines fillMargins paints below the drawing area: offsetY, plus one when the canvas
     * height is odd.
     */
    int adjustedY;
    /**
     * Horizontal centre of the drawing area (rightEdge / 2); drawCenteredText centres on it when
     * given x 0.
     */
    int centerX;
    /**
     * Vertical centre of the drawing area (bottomEdge / 2); dialogs, the loading text and splash
     * images are placed around it.
     */
    int baseY;
    int rightEdge;
    int bottomEdge;
    /**
     * Top-left corner of a centred panel, 116 by 138 for drawing areas up to 220 px wide and 166
     * by 200 otherwise.
     */
    int panelX;
    int panelY;
    /**
     * Top-level state: 0, 1 and 2 are the splash images, 111 the sound question, 4 and 5 the title
     * menu, 9 play, and 100 and above the eva start. It stays -1 until the constructor picks one,
     * and changeState switches it.
     */
    int screenState = -1;
    /**
     * Minimum length of one run() pass in PlayerState.currentTime units; updateFrameDelay sets 90,
     * 60 or 30 from optionValues[2], and 70 holds until then.
     */
    int frameDelay = 70;
    /**
     * Last value given to setPaused; static, so it is shared by every instance.
     */
    static boolean pausedFlag;
    /**
     * Index 2 holds the speed option that updateFrameDelay reads. Any value other than 0, 1 or 2
     * leaves frameDelay as it was.
     */
    byte[] optionValues = new byte[14];
    /**
     * Graphics of the paint call in progress. paint stores it before drawing, and the helpers that
     * draw through it rely on that, so they are meant to run from paint.
     */
    Graphics graphics;
    private Thread gameThread;
    /**
     * Shared source for randomRange.
     */
    Random random;
    SoundPlayer soundPlayer;
    /**
     * The MIDlet; hideNotify and resumeSound set and clear its paused flag.
     */
    MoApp app;
    /**
     * Current Screen: it gets ticks through onStart, draws in onEnd and takes keys through
     * onInput, onSelect and onCancel. setMenuScreen and setGameData replace it.
     */
    Screen keyController;
    /**
     * Title menu while screenState is 4 or 5; changeState releases it and sets it to null when
     * leaving those states.
     */
    ImageMenuScreen menuScreen;
    /**
     * In-game state, created on load step 0 of state 9 and disposed by changeState when leaving
     * state 9. Many methods here use it without a null check.
     */
    PlayerState playerState;
    /**
     * Shared item, map, text and sprite tables; loadRecord and loadSpriteData fill it, and the
     * item and icon methods read it.
     */
    GameData itemTable;
    /**
     * Per-dungeon type byte, four entries, stored in the game-state record ahead of each dungeon's
     * timer and run count.
     */
    byte[] groupTypes;
    /**
     * Face number of each of the 107 speakers, read with the name by loadChunk(100, speaker); -1
     * means the speaker has no face.
     */
    byte[] faceIds;
    int[] levelTable;
    int mapWidth;
    int mapHeight;
    int mapX;
    int mapY;
    Actor[] objects;
    /**
     * True while a talk loaded by loadChunk is on screen: renderFrame draws drawInfoPanel,
     * processPress pages or closes the talk, and the Screen does not update.
     */
    boolean talkShown = false;
    /**
     * Face images 0 to 10, loaded on demand by loadChunk and cleared by resetDialog.
     */
    Image[] cursorImages;
    /**
     * Hero overlay images for speakers 0 to 15, loaded with their faces and cleared by
     * resetDialog.
     */
    Image[] buttonImages;
    /**
     * Speaker names indexed by speaker number; a null entry makes loadChunk fetch the name from
     * face.gfr.
     */
    String[] dialogTexts;
    /**
     * Ticks counted by tick(). Splash states change after it passes 20, and it restarts at 1 if it
     * ever wraps negative.
     */
    static int animTick;
    /**
     * -1 when nothing loads. While it is 0 or above, tick() runs one updateLoading step per frame
     * and keys are dropped or deferred; renderFrame sets it back to -1 once it passes 99.
     */
    int loadingStep = -1;
    /**
     * Frames counted by renderFrame. processPress pages a talk only after more than four frames
     * and then resets it, so one key cannot page twice in quick succession. drawScrollingText also
     * times its scroll with it.
     */
    int frameIndex = 0;
    boolean autoAdvance = true;
    /**
     * True when the next state 9 load is a new game: load step 0 then takes the intro branch, and
     * loadChunk leaves talkShown false.
     */
    boolean firstLoad = true;
    /**
     * Spawn index passed to PlayerState.placePlayer on load step 70; leaving the menu and
     * restoring a slot reset it to 0.
     */
    int spawnPoint;
    int savedX;
    /**
     * Four parallel tables read from e/101.idc by the constructor through loadSpriteData: source
     * x, source y, width and height of each cell that drawFrame(index, x, y) cuts from images.
     */
    byte[] extraPalette;
    byte[] extraIndex;
    byte[] extraTiles;
    byte[] extraLevel;
    byte levelType = 0;
    /**
     * Chooses the side quest file for loadRecord(17): 0 reads quest1.gqt and 1 reads quest2.gqt.
     * enterLevel copies currentPage into it and restoreLevel takes it from the slot header.
     */
    int questIndex = 0;
    int lastMap = -1;
    String playerName = "";
    String statusText = "";
    /**
     * Talk text as char arrays indexed [entry][line], filled by loadChunk and dropped by
     * resetDialog.
     */
    char[][][] textPages;
    int[] textWidths;
    /**
     * /img/skip.png, drawn in the bottom-right corner of the talk panel and of the scrolling text.
     */
    Image cursorImage = null;
    /**
     * /img/reset.png, drawn inside drawCharacterPanel.
     */
    Image portrait = null;
    boolean autoSave = false;
    /**
     * When true, the next class 1 item placed by addItem gets no gift bonus; addItem clears the
     * flag once it has placed or checked that item.
     */
    boolean skipNextSpecial = false;
    /**
     * Set by setPaused(true).
     */
    public boolean redrawRequested = false;
    /**
     * Asks for images to be reloaded from u/li.ida; load steps 80 and 95 set it and
     * reloadBackground consumes it.
     */
    boolean initialized = false;
    /**
     * Press handed from the event thread to run(): keyPressed stores the key in lastKey and sets
     * this flag, and run() calls onKeyPress on its next pass and clears it. A second press before
     * that pass overwrites lastKey, so only the latest key is handled.
     */
    boolean keyPressPending = false;
    int lastKey = -1;
    // A release that came before the loop took its press, or during a load: run() hands it on after the press.
    boolean releasePending = false;
    boolean keyRepeat = false;
    int rankOffset = 0;
    /**
     * Save slot in use, 0 to 2. It selects the record within each store and the two markers
     * optionValues[8 + 2 * saveSlot] and optionValues[9 + 2 * saveSlot].
     */
    int saveSlot = 0;
    boolean vibrationOn = false;
    boolean helpShown = false;
    int tipIndex = 0;
    boolean storyShown = false;
    /**
     * 26 lines scrolled upward by drawScrollingText in mode 0.
     */
    String[] tipTexts = {"        Vo thuat trong cac cung dien la mot dai gia dinh", "Uy tin cua Arch Windsor",
            "Yin Palace vo thuat , trong khi ko cao nhung , nhung", "Co mot tinh than vo hiep",
            "Yin da qua nhu la chu nha tu cac cung dien da dc",
            "\u4f17\u591a\u6b66\u6797\u540c\u9053\u90fd\u88ab\u4ed6\u4e49\u8584\u4e91",
            "Ngay cua long dung cam va ac dao duc chi ghen ti voi duong ruot",
            "An tuong va ong tro thanh giong nhu hoa sen", "Boi duc hanh cua gia dinh mo rong cung dien trong vo thuat",
            "Anh huong", "        Vi vay la truong va vo thuat hien hanh",
            "\u4f0f\u9b54\u5251\u5e1d\u2014\u2014\u5b87\u6587\u67cf\u5929\u7684\u5992",
            "Ma quy , cung dien gia dinh o mat sau cua san xuat",
            "Evil thong dong de lat do cac mon vo thuat voi nhung tin don", "Tu ngu , ma con ren rat nhieu bang chung",
            "Mot gia dinh vo thuat cung dien cua doi phuong", "        Shi Yin Palace cung dien de tranh",
            "Trang chu la gamesite.example", "Park ngay , trong khi chong lai cac cuoc tan cong Stephen Owen",
            "Trong khi ro rang dang co gang thuyet phuc dong nghiep vo thuat", "Phan liet phai trai",
            "Su that dung va sai lam lan , mat Yin Palace", "Su tin tuong cua dong nghiep vo thuat",
            "Vo thuat lien minh co the ko con chiu dc cac cuoc tan cong",
            "Luot , tat ca cac lien minh cuoi cung vo thuat", "Cung dien dc bao quanh ..."};
    /**
     * 20 lines scrolled upward by drawScrollingText in mode 88.
     */
    String[] storyTexts = {"        Xiepai , co mot ngay goi la den", "Vo cua", "Cong suat ko cao , ko co nhieu cua cai , la",
            "Thu ba ty le nghe thuat vo", "Cac mon de song voi tin Thanh Jin", "Doi song nguoi ngheo",
            "        Cho de mot ngay ho vo tinh", "Trong cho troi de mua mot co vat", "Day la mot vo gia dc tim thay",
            "Bao vat", "Go , cung cap cho ho mot con gai", "Cac tham hoa", "Ra , tat nhien , da den vo thuat truong",
            "Yuwen Park ngay do", "        Bo Yowen Vo tham lam", "Ngay de co dc bao vat quy hiem co trien vong",
            "Chuan bi san san de gui quan tan cong nhung ngay den cua canh cua", "Biet tin , du dinh dat",
            "Cac kho tang nghe thuat vo manh danh rieng cho Xiepar", "Evil de tu bao ve minh ..."};
    /**
     * Set by hideNotify; while true, paint draws the pause screen instead of the game and only key
     * 5 clears it.
     */
    private boolean showingHelp = false;
    // Integrity values compared against GameConfig.settingValues before each method runs
    public static int charStatsKey = 34303;
    public static int gateReleaseKey = 56152;
    public static int gateDialog = 18994;
    public static int arrayKey = 61513;
    public static int guardD = 532;
    public static int drawKey = 56691;

    static {
        // Record store prefix read by the settings and save methods.
        storeName = "ssky";
        pausedFlag = false;
    }

    /**
     * Order matters here: layout first, then the item table and the settings (updateFrameDelay
     * reads optionValues[2]), then the starting state, the images and text caches, and last the
     * loop thread, the font and full-screen mode.
     */
    GameCanvas(MoApp app) {
        this.app = app;
        slotHeaders = null;
        itemAmounts = null;
        itemIds = null;
        itemBonusCodes = null;
        inDialog = false;
        dialogChoice2 = 0;

        // Runs first so every offset and centre is set before anything can draw.
        initLayout();
        this.random = new Random();
        this.soundPlayer = new SoundPlayer();
        this.itemTable = new GameData();
        // Loads the item table (codes, prices and attribute columns) that addItem, giveItem and
        // the icon and colour methods index.
        loadRecord(5, 0, 0, 0);
        // Reads the saved settings or writes defaults, then passes them to the sound player;
        // updateFrameDelay below needs optionValues[2] filled.
        loadOrSaveSettings(1);
        updateFrameDelay();
        // The eva build starts at state 100, skipIntro goes straight to the title menu, and
        // otherwise the splash sequence starts at state 0.
        if (this.evaEdition) {
            this.screenState = 100;
        } else if (this.skipIntro) {
            // screenState is still -1 here, so changeState frees no state resources and only
            // starts loading state 4 from step 0.
            changeState(4);
        } else {
            this.screenState = 0;
        }
        // Filled with empty strings because paintMessage calls length() on each line it tests.
        this.dialogLines = new String[6];
        for (int lineIndex = 0; lineIndex < this.dialogLines.length; lineIndex++) {
            this.dialogLines[lineIndex] = "";
        }
        try {
            // Splash images are read as 0.png upward from /img/eva/ or /img/; a failed read prints
            // the error and leaves the remaining entries null.
            if (this.evaEdition) {
                this.backgroundImages = new Image[7];
                for (int imageIndex = 0; imageIndex < 7; imageIndex++) {
                    this.backgroundImages[imageIndex] = Image.createImage(new StringBuffer().append("/img/eva/").append(imageIndex).append(".png").toString());
                }
            } else {
                this.backgroundImages = new Image[3];
                for (int imageIndex = 0; imageIndex < 3; imageIndex++) {
                    this.backgroundImages[imageIndex] = Image.createImage(new StringBuffer().append("/img/").append(imageIndex).append(".png").toString());
                }
                this.cursorImage = Image.createImage("/img/skip.png");
                this.portrait = Image.createImage("/img/reset.png");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Sizes match the clearing loops in resetDialog: 11 faces, 107 speakers and 16 hero
        // overlays.
        this.cursorImages = new Image[11];
        this.dialogTexts = new String[107];
        this.faceIds = new byte[107];
        this.buttonImages = new Image[16];
        // Fills extraPalette, extraIndex, extraTiles and extraLevel, which drawFrame(index, x, y)
        // needs before any framed cell is drawn.
        loadSpriteData(101, "e/101.idc", 0);
        this.startTime = 0L;
        this.lastTickTime = 1L;
        // The loop thread starts near the end of the constructor, after the tables above exist.
        this.gameThread = new Thread(this);
        this.gameThread.start();
        // Font.getFont(0, 0, 8) asks for the system face, plain style and small size; paint sets
        // it on each Graphics it receives.
        this.font = Font.getFont(0, 0, 8);
        setFullScreenMode(true);
        notifyListener(" ", " ");
    }


    /**
     * Sets the layout for a fixed 240 by 320 area. Because the canvas and the drawing area are the
     * same size, offsetX, offsetY and adjustedY come out 0, centerX 120 and baseY 160, and the
     * wide branch gives panelX 37 and panelY 60.
     */
    private void initLayout() {
        if (arrayKey != GameConfig.settingValues[11]) {
            return;
        }
        this.canvasWidth  = 240;
        this.canvasHeight = 320;
        this.rightEdge = 240;
        this.bottomEdge = 320;
        this.itemSlotWidth = 16;
        this.textOffsetY =  21 - this.fontBaseline;
        this.scrollDownRow = 9;
        this.cursorIndex = 9 - this.fontBaseline;
        this.scrollLeftMargin = 8;
        this.scrollRightColumn = 7;
        this.cursorRow = 0;
        this.powerScore = -this.fontBaseline;
        this.scrollUpMargin = 9;
        this.hudRows = 3;
        this.offsetX = (this.canvasWidth - this.rightEdge) / 2;
        this.offsetY = (this.canvasHeight - this.bottomEdge) / 2;
        // A drawing area larger than the canvas would give a negative offset; these lines pin it
        // to 0.
        if (this.canvasWidth - this.rightEdge < 0) {
            this.offsetX = 0;
        }
        if (this.canvasHeight - this.bottomEdge < 0) {
            this.offsetY = 0;
        }
        // An odd canvas height leaves one spare line, so fillMargins paints one more line at the
        // bottom.
        if (this.canvasHeight % 2 == 1) {
            this.adjustedY = this.offsetY + 1;
        } else {
            this.adjustedY = this.offsetY;
        }
        this.centerX = this.rightEdge / 2;
        this.baseY = this.bottomEdge / 2;
        // (240 - 166) / 2 = 37 and (320 - 200) / 2 = 60 for the wide panel.
        if (this.rightEdge <= 220) {
            this.panelX = (this.rightEdge - 116) / 2;
            this.panelY = (this.bottomEdge - 138) / 2;
        } else {
            this.panelX = (this.rightEdge - 166) / 2;
            this.panelY = (this.bottomEdge - 200) / 2;
        }
    }

    /**
     * Called from the constructor and when the settings panel closes (handleSettingsKey with -6).
     */
    public void updateFrameDelay() {
        if (drawKey != GameConfig.settingValues[13]) {
            return;
        }
        // extraDelay stays 0, so the three speeds are exactly 90, 60 and 30.
        int extraDelay = 0;
        // The loop waits this long per frame, in PlayerState.currentTime units. Option 0 gives 90
        // (slowest) and option 2 gives 30 (fastest).
        switch (this.optionValues[2]) {
            case 0:
                this.frameDelay = 90 + extraDelay;
                break;
            case 1:
                this.frameDelay = 60 + extraDelay;
                break;
            case 2:
                this.frameDelay = 30 + extraDelay;
                break;
        }
    }

    /**
     * Returns the count of the first matching slot only, not the sum over stacks. inInventory true
     * searches the inventory and false searches equipment.
     */
    public int getItemCount(int id, boolean inInventory) {
        if (guardD != GameConfig.settingValues[12]) {
            return 0;
        }
        // Both branches index the arrays up to their capacity field, so itemIds or equipItemIds
        // must be allocated first, by allocateTables or a load.
        if (!inInventory) {
            for (int i = 0; i < this.equipCapacity; i++) {
                if (this.equipItemIds[i] == id) {
                    return this.equipCounts[i];
                }
            }
        } else {
            for (int i = 0; i < this.inventoryCapacity; i++) {
                if (this.itemIds[i] == id) {
                    return this.itemAmounts[i];
                }
            }
        }
        return 0;
    }

    public boolean hasItemAmount(int targetId, byte amount, boolean inInventory) {
        if (arrayKey != GameConfig.settingValues[11]) {
            return false;
        }
        // Stacks of targetId are summed in slot order and the scan stops as soon as the total
        // reaches amount. Example: stacks of 40 and 70 with amount 100 return true at the second
        // stack. An absent item returns false even for amount 0, and amount is a byte, so at most
        // 127.
        int total = 0;
        if (inInventory) {
            for (int j = 0; j < this.inventoryCapacity; j++) {
                if (this.itemIds[j] == targetId) {
                    total += this.itemAmounts[j];
                    if (total >= amount) {
                        return true;
                    }
                }
            }
        } else {
            for (int j = 0; j < this.equipCapacity; j++) {
                if (this.equipItemIds[j] == targetId) {
                    total += this.equipCounts[j];
                    if (total >= amount) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Empties the first inventory slot holding targetId whatever its amount, leaving a hole for
     * compactSlots; further stacks of the same id stay.
     */
    public boolean removeItem(int targetId) {
        if (gateDialog != GameConfig.settingValues[10]) {
            return false;
        }
        for (int j = 0; j < this.inventoryCapacity; j++) {
            if (this.itemIds[j] == targetId) {
                this.itemIds[j] = -1;
                this.itemAmounts[j] = 0;
                this.itemBonusCodes[j] = 0;
                return true;
            }
        }
        return false;
    }

    public boolean consumeItem(int targetId, int amount, boolean inInventory) {
        if (arrayKey != GameConfig.settingValues[11]) {
            return false;
        }
        // Takes amount out of matching stacks in slot order. A stack that covers the rest shrinks,
        // is cleared at exactly 0, and true returns. A stack that falls short is emptied and the
        // shortfall carries on: stacks of 3 and 5 with amount 6 leave the first empty and the
        // second at 2. If the matches run out first, false returns and the emptied stacks stay
        // empty.
        if (inInventory) {
            for (int j = 0; j < this.inventoryCapacity; j++) {
                if (this.itemIds[j] == targetId) {
                    this.itemAmounts[j] -= amount;
                    if (this.itemAmounts[j] >= 0) {
                        if (this.itemAmounts[j] == 0) {
                            this.itemIds[j] = -1;
                        }
                        return true;
                    }
                    this.itemIds[j] = -1;
                    // itemAmounts[j] is negative here, so negating it gives the part still to
                    // take.
                    amount = -1 * this.itemAmounts[j];
                    this.itemAmounts[j] = 0;
                }
            }
        } else {
            for (int j = 0; j < this.equipCapacity; j++) {
                if (this.equipItemIds[j] == targetId) {
                    this.equipCounts[j] -= amount;
                    if (this.equipCounts[j] >= 0) {
                        if (this.equipCounts[j] == 0) {
                            this.equipItemIds[j] = -1;
                        }
                        return true;
                    }
                    this.equipItemIds[j] = -1;
                    amount = -1 * this.equipCounts[j];
                    this.equipCounts[j] = 0;
                }
            }
        }
        return false;
    }

    /**
     * Returns 2 if the first matching stack already holds 99, 1 if the item merged or found a free
     * slot, and 0 if there is no room or the type is 1xxxxx. With checkOnly true it only checks and
     * changes nothing.
     */
    public int addEquipment(int targetId, int amount, int unitPrice, boolean checkOnly, int baseCost) {
        if (drawKey != GameConfig.settingValues[13]) {
            return 0;
        }
        // codes / 100000 is the item class; class 1 items are refused here and get 0.
        if (this.itemTable.codes[targetId] / 100000 != 1) {
            for (int j = 0; j < this.equipCapacity; j++) {
                if (this.equipItemIds[j] == targetId) {
                    // A full stack ends the search with 2 even if an empty slot exists further on.
                    if (this.equipCounts[j] >= 99) {
                        return 2;
                    }
                    if (!checkOnly) {
                        // The new count is capped at 99: 95 plus 10 leaves 99.
                        this.equipCounts[j] = this.equipCounts[j] + amount;
                        if (this.equipCounts[j] > 99) {
                            this.equipCounts[j] = 99;
                        }
                    }
                    return 1;
                }
            }
            // No stack matched, so the item takes the first empty slot, one whose id is below 0.
            for (int j = 0; j < this.equipCapacity; j++) {
                if (this.equipItemIds[j] < 0) {
                    if (!checkOnly) {
                        this.equipItemIds[j] = targetId;
                        this.equipCounts[j] = amount;
                    }
                    return 1;
                }
            }
        }
        return 0;
    }

    /**
     * Same return contract as addEquipment, with checkOnly true as a check-only call. Type 1xxxxx items
     * never stack; each one takes its own empty slot.
     */
    public int addItem(int targetId, int amount, int unitPrice, boolean checkOnly, int baseCost) {
        if (gateReleaseKey != GameConfig.settingValues[9]) {
            return 0;
        }
        // codes / 100000 gives the class; class 1 items never stack, while every other class
        // merges into an existing stack first.
        int itemClass = this.itemTable.codes[targetId] / 100000;
        if (itemClass != 1) {
            int stackSlot = -1;
            // While a quest is open, PlayerState.adjustQuestItem may return a new amount (any
            // value above -1); a new amount of 0 reports success without storing anything.
            if (this.playerState != null && !this.playerState.questFinished) {
                int questAmount = this.playerState.adjustQuestItem(targetId, amount);
                if (questAmount > -1) {
                    amount = questAmount;
                }
                if (amount == 0) {
                    return 1;
                }
            }
            for (int j = 0; j < this.inventoryCapacity; j++) {
                // Only stacks under 99 accept more, so a full stack lets the loop look for another
                // stack or an empty slot.
                if (this.itemIds[j] == targetId && this.itemAmounts[j] < 99) {
                    stackSlot = j;
                    if (this.itemAmounts[stackSlot] >= 99) {
                    }
                    if (!checkOnly) {
                        this.itemAmounts[stackSlot] = this.itemAmounts[stackSlot] + amount;
                        // Growing a stack resets its extra code to 0.
                        this.itemBonusCodes[stackSlot] = 0;
                        if (this.itemAmounts[stackSlot] > 99) {
                            this.itemAmounts[stackSlot] = 99;
                        }
                    }
                    return 1;
                }
            }
            // With slot 35 taken, a check-only call answers 1 here before the empty-slot search
            // runs.
            if (this.itemIds[35] > 0 && checkOnly) {
                return 1;
            }
            for (int j = 0; j < this.inventoryCapacity; j++) {
                if (this.itemIds[j] < 0) {
                    if (!checkOnly) {
                        this.itemIds[j] = targetId;
                        this.itemAmounts[j] = amount;
                        this.itemBonusCodes[j] = 0;
                    }
                    return 1;
                }
            }
        } else if (itemClass == 1) {
            // tileIds holds a short, cut to a byte and made unsigned, so itemAttr is 0 to 255; 255
            // means no gift bonus.
            int itemAttr = RecordStores.toUnsigned((byte) this.itemTable.tileIds[targetId]);
            if (this.itemIds[35] > 0 && checkOnly) {
                skipNextSpecial = false;
                return 1;
            }
            for (int j = 0; j < this.inventoryCapacity; j++) {
                if (this.itemIds[j] < 0) {
                    if (!checkOnly) {
                        this.itemIds[j] = targetId;
                        this.itemAmounts[j] = amount;
                        this.itemBonusCodes[j] = baseCost;
                        // A pending gift gives this one item a bonus: attribute 0 to 4 picks 800,
                        // 900, 100, 500 or 400, then randomRange(0, 4) adds 0 to 3, and a roll of
                        // 0 clears the code. Example: attribute 1 with roll 2 gives 902.
                        // giftPending is cleared afterwards, so one gift marks one item.
                        if (!skipNextSpecial && this.playerState.giftPending && itemAttr != 255 && itemAttr > -1) {
                            if (itemAttr == 0) {
                                this.itemBonusCodes[j] = 800;
                            } else if (itemAttr == 1) {
                                this.itemBonusCodes[j] = 900;
                            } else if (itemAttr == 2) {
                                this.itemBonusCodes[j] = 100;
                            } else if (itemAttr == 3) {
                                this.itemBonusCodes[j] = 500;
                            } else if (itemAttr == 4) {
                                this.itemBonusCodes[j] = 400;
                            }
                            int random = randomRange(0, 4);
                            this.itemBonusCodes[j] = this.itemBonusCodes[j] + random;
                            if (random == 0) {
                                this.itemBonusCodes[j] = 0;
                            }
                            this.playerState.giftPending = false;
                        }
                    }
                    skipNextSpecial = false;
                    return 1;
                }
            }
        }
        return 0;
    }

    /**
     * Routes an item id: below 0 returns -1, id 0 is money, id 1 is coins at two per unit, class 2
     * goes to addEquipment and the rest to addItem. shopMode is passed on as the check-only flag;
     * for ids 0 and 1 it means nothing is added, though 1 is still returned.
     */
    public int giveItem(int itemId, int count, int price, boolean shopMode, int shopIndex) {
        if (arrayKey != GameConfig.settingValues[11]) {
            return 0;
        }
        int itemType = 0;
        int result = 0;
        int itemState = 0;
        if (itemId < 0) {
            return -1;
        }
        // The class is read from the item table before the id 0 and 1 checks, so the table must
        // have those entries too.
        itemType = this.itemTable.codes[itemId];
        if (itemId == 0) {
            if (!shopMode) {
                this.playerState.addMoney(count, true);
            }
            return 1;
        } else if (itemId == 1) {
            if (!shopMode) {
                this.coins += 2 * count;
            }
            return 1;
        } else if (itemType / 100000 == 2) {
            return addEquipment(itemId, count, price, shopMode, shopIndex);
        } else {
            return addItem(itemId, count, price, shopMode, shopIndex);
        }
    }

    /**
     * type 0 packs both tables, 1 only the inventory and 2 only the equipment; any other type only
     * triggers a collection. Occupied slots move to the front in order: ids -1, 5, -1, 9 become 5,
     * 9, -1, -1, with amounts and codes moving alongside.
     */
    public void compactSlots(int type) {
        if (charStatsKey != GameConfig.settingValues[8]) {
            return;
        }
        if (type == 0 || type == 1) {
            int[] tempIds = new int[this.inventoryCapacity];
            int[] tempCounts = new int[this.inventoryCapacity];
            int[] tempCosts = new int[this.inventoryCapacity];
            for (int i = 0; i < this.inventoryCapacity; i++) {
                tempIds[i] = -1;
                tempCounts[i] = 0;
                tempCosts[i] = 0;
            }
            int index = 0;
            for (int fromSlot = 0; fromSlot < this.inventoryCapacity; fromSlot++) {
                // Ids above -1 count as occupied; the temp arrays start as -1 and 0, so the tail
                // ends up as empty slots.
                if (this.itemIds[fromSlot] > -1) {
                    tempIds[index] = this.itemIds[fromSlot];
                    tempCounts[index] = this.itemAmounts[fromSlot];
                    tempCosts[index] = this.itemBonusCodes[fromSlot];
                    index++;
                }
            }
            // The copy length is the target array's length, so itemIds, itemAmounts and itemBonusCodes must
            // not be longer than inventoryCapacity.
            System.arraycopy(tempIds, 0, this.itemIds, 0, this.itemIds.length);
            System.arraycopy(tempCounts, 0, this.itemAmounts, 0, this.itemAmounts.length);
            System.arraycopy(tempCosts, 0, this.itemBonusCodes, 0, this.itemBonusCodes.length);
        }
        if (type == 0 || type == 2) {
            int[] tempIds = new int[this.equipCapacity];
            int[] tempCounts = new int[this.equipCapacity];
            for (int i = 0; i < this.equipCapacity; i++) {
                tempIds[i] = -1;
                tempCounts[i] = 0;
            }
            int index = 0;
            for (int fromSlot = 0; fromSlot < this.equipCapacity; fromSlot++) {
                if (this.equipItemIds[fromSlot] > -1) {
                    tempIds[index] = this.equipItemIds[fromSlot];
                    tempCounts[index] = this.equipCounts[fromSlot];
                    index++;
                }
            }
            System.arraycopy(tempIds, 0, this.equipItemIds, 0, this.equipItemIds.length);
            System.arraycopy(tempCounts, 0, this.equipCounts, 0, this.equipCounts.length);
        }
        // A garbage collection runs after packing, whatever the type.
        System.gc();
    }

    /**
     * hideNotify calls it with true and resumeSound with false. Pausing requests a redraw and
     * releases the MIDI player; resuming may lock the sound player, raise pendingExit and reset
     * the idle timer.
     */
    public void setPaused(boolean paused) {
        if (gateDialog != GameConfig.settingValues[10]) {
            return;
        }
        pausedFlag = paused;
        if (pausedFlag) {
            this.redrawRequested = true;
            this.soundPlayer.releaseMidi();
        } else {
            // Resuming during plain play (menuState 1) with no talk, message, confirm box or load
            // raises the lock, which shows the Dinh chi box and makes processPress spend the next
            // key on clearing it.
            if (this.playerState != null && this.playerState.menuState == 1 && !this.soundPlayer.locked && !this.talkShown && this.dialogChoice == -1 && this.dialogLayout <= -1 && this.loadingStep == -1) {
                this.soundPlayer.locked = true;
            }
            if ((this.playerState == null || this.playerState.menuState != 0) && this.menuScreen == null) {
                this.pendingExit = true;
            }
            // Any menuState other than 3 restarts the idle timer on resume.
            if (this.playerState != null && this.playerState.menuState != 3) {
                this.playerState.idleTimer = 0;
            }
        }
    }

    protected void showNotify() {
        if (guardD != GameConfig.settingValues[12]) {
            return;
        }
    }

    private void resumeSound() {
        if (arrayKey != GameConfig.settingValues[11]) {
            return;
        }
        // Acts only while the MIDlet is marked paused, so a second key 5 does nothing extra.
        if (this.app.paused) {
            this.app.paused = false;
            setPaused(false);
        }
    }

    /**
     * Called by the platform when the canvas is hidden: marks the MIDlet paused, pauses sound and
     * switches paint to the pause screen until key 5 is pressed.
     */
    protected void hideNotify() {
        if (drawKey != GameConfig.settingValues[13]) {
            return;
        }
        this.app.paused = true;
        setPaused(true);
        this.showingHelp = true;
    }

    /**
     * Game loop on gameThread. Each pass delivers at most one queued press or, failing that and
     * with nothing loading, one deferred release; it then requests a repaint and spins until
     * frameDelay units have passed since the pass began.
     */
    public void run() {
        if (charStatsKey != GameConfig.settingValues[8]) {
            return;
        }
        try {
            while (true) {
                this.lastTickTime++;
                long time = PlayerState.currentTime();
                // A press is handled before a deferred release, and keyPressed clears
                // releasePending, so a release reaches processRelease only on a later pass than
                // its press.
                if (this.keyPressPending) {
                    onKeyPress(this.lastKey);
                    this.keyPressPending = false;
                } else if (this.releasePending && this.loadingStep <= -1) {
                    this.releasePending = false;
                    processRelease(this.lastKey);
                }
                // repaint only requests a paint of the whole canvas; paint runs later on the
                // system's event thread and does the frame's work.
                repaint(0, 0, this.canvasWidth, this.canvasHeight);
                this.startTime += PlayerState.currentTime() - time;
                Thread.yield();
                // Busy-wait until the frame delay has passed
                do {
                } while (PlayerState.currentTime() - time < this.frameDelay);
                Thread.yield();
            }
        } catch (Exception e) {
            // An exception from key handling ends the loop, and the thread with it.
            return;
        }
    }

    /**
     * Called from renderFrame on each paint. While loading it runs one updateLoading step and
     * nothing else; otherwise it restarts released music, times the splash states and lets the
     * current Screen update.
     */
    public void tick() {
        if (charStatsKey != GameConfig.settingValues[8]) {
            return;
        }
        animTick++;
        // animTick is static and can overflow after long play; it restarts at 1 rather than going
        // negative.
        if (animTick < 0) {
            animTick = 1;
        }
        if (this.loadingStep > -1) {
            updateLoading();
        } else {
            if (this.playerState != null) {
                // Music restarts outside menuState 0 only when no scene script is queued, that is
                // sceneRunner.length below 1.
                if (this.playerState.menuState != 0 && this.soundPlayer.isReleased() && this.playerState.sceneRunner.length < 1) {
                    this.soundPlayer.startMusic(-1);
                }
            } else if (this.menuScreen != null && this.soundPlayer.isReleased() && !this.inDialog) {
                this.soundPlayer.startMusic(-1);
            }
            // Each splash image stays until animTick passes 20 unless a key skips it; state 2
            // moves on to 111 without resetting animTick.
            if (this.screenState == 0) {
                if (animTick > 20) {
                    this.screenState = 1;
                    animTick = 0;
                }
            } else if (this.screenState == 1) {
                if (animTick > 20) {
                    this.screenState = 2;
                    animTick = 0;
                }
            } else if (this.screenState == 2) {
                if (animTick > 20) {
                    this.screenState = 111;
                }
            } else if (this.screenState != 111 && !this.talkShown && this.dialogChoice <= -1 && this.dialogLayout <= -1) {
                this.keyController.onStart();
            }
        }
    }

    /**
     * Reloads u/li.ida into images when initialized asks for it; load steps 80 and 95 set the flag
     * first.
     */
    public void reloadBackground() {
        if (charStatsKey != GameConfig.settingValues[8]) {
            return;
        }
        if (this.initialized) {
            this.images = null;
            loadImages(10, "u/li.ida", 0, 0);
            this.initialized = false;
        }
    }

    /**
     * Draws one frame after tick(). During a load it shows the percentage; otherwise it draws the
     * splash image, the sound question or the current Screen with any talk, message, confirm box
     * and number entry on top, then blacks out the margins. The memory readout and the Dinh chi
     * box go over everything.
     */
    private void renderFrame() {
        if (gateReleaseKey != GameConfig.settingValues[9]) {
            return;
        }
        tick();
        this.frameIndex++;
        // frameIndex wraps to 0 long before it could reach the int limit.
        if (this.frameIndex > 199999999) {
            this.frameIndex = 0;
        }
        // tick() may have just pushed loadingStep past 99; resetting it here lets the next frame
        // draw normally and lets input through.
        if (this.loadingStep > -1) {
            if (!this.cursorLocked) {
                drawLoadProgress(this.loadingStep);
            }
            // Loading ends once loadingStep passes 99, and normal drawing resumes next frame.
            if (this.loadingStep > 99) {
                this.loadingStep = -1;
            }
        } else {
            if (this.screenState == 0) {
                // 16777215 is 0xFFFFFF, white. Each splash image is centred on centerX and baseY,
                // the second shifted 20 px left.
                fillScreen(16777215);
                drawImageClipped(this.backgroundImages[0], this.centerX - (this.backgroundImages[0].getWidth() / 2), this.baseY - (this.backgroundImages[0].getHeight() / 2));
            } else if (this.screenState == 1) {
                fillScreen(16777215);
                drawImageClipped(this.backgroundImages[1], (this.centerX - (this.backgroundImages[1].getWidth() / 2)) - 20, this.baseY - (this.backgroundImages[1].getHeight() / 2));
            } else if (this.screenState == 2) {
                fillScreen(0);
                drawImageClipped(this.backgroundImages[2], this.centerX - (this.backgroundImages[2].getWidth() / 2), this.baseY - (this.backgroundImages[2].getHeight() / 2));
            } else if (this.screenState == 111) {
                // The sound question; processPress takes the answer from -6 or -7, as seen after
                // keyPressed's soft key swap.
                fillScreen(0);
                drawCenteredText("Bat am thanh ko ?", 1, this.bottomEdge / 2, 16777215);
                this.graphics.setColor(16777215);
                this.graphics.drawString("Co", 5, this.bottomEdge - 5, Graphics.BOTTOM | Graphics.LEFT);
                this.graphics.drawString("Ko co", this.rightEdge - 5, this.bottomEdge - 5, Graphics.BOTTOM | Graphics.RIGHT);
            } else {
                // onEnd draws the current Screen; talk, message and confirm boxes are then drawn
                // over it in that order.
                this.keyController.onEnd();
                if (this.talkShown) {
                    drawInfoPanel();
                }
                if (this.dialogChoice > -1) {
                    paintMessage();
                }
                if (this.dialogLayout > -1) {
                    paintConfirm();
                }
                if (this.inNumberEntry) {
                    // A 100 by 40 black box with the four digits 10 px apart. Example: 1234 draws
                    // 1, 2, 3 and 4 from centerX - 40 to centerX - 10, and digitCursor 1
                    // underlines the 3 at centerX - 20.
                    fillRectOffset(this.centerX - 50, this.baseY, 100, 40, 0);
					drawText("" + (enteredNumber/1000), centerX -40,baseY +10, 0xFFFFFF);
					drawText("" + ((enteredNumber%1000)/100), centerX -30,baseY +10, 0xFFFFFF);
					drawText("" + ((enteredNumber%100)/10), centerX -20,baseY +10, 0xFFFFFF);
					drawText("" + (enteredNumber%10), centerX -10,baseY +10, 0xFFFFFF);
					// Marker under the selected digit
					fillRectOffset(this.centerX - 10-digitCursor*10, this.baseY+30, 10, 2, 250141);
                }
            }
            // Paints the area outside the 240 by 320 drawing area black; with zero offsets it
            // covers nothing.
            fillMargins(0);
        }
        if  (this.drawOverlayPending) {
            drawMemoryInfo();
        }
        // The pause box is drawn last so it covers the frame until the next key clears the lock.
        if (this.soundPlayer.locked) {
            drawPauseBox();
        }
    }

    /**
     * A 50 by 30 framed box reading Dinh chi, centred; renderFrame draws it while
     * soundPlayer.locked is true.
     */
    public void drawPauseBox() {
        if (gateDialog != GameConfig.settingValues[10]) {
            return;
        }
        drawFramedBox(this.centerX - 25, this.baseY - 15, 50, 30, 1840384, 11706488, 0);
        this.graphics.setColor(16777215);
        this.graphics.drawString("Dinh chi", this.rightEdge / 2, (this.bottomEdge / 2) - 9, 17);
    }
	/**
	 * Index of the talk last loaded by loadChunk; drawInfoPanel swaps speaker 2 for 54 in talk
	 * 215.
	 */
	int talkIndex = 0;
	boolean dialogShown = false;
	boolean paused = false;
	boolean finished = false;
	/**
	 * Saved as the last byte of the game-state record; the first load of a new game sets it to 1.
	 */
	byte gameStage = 0;
	/**
	 * Upper bound of enteredNumber in the number entry.
	 */
	private final static int MAX_COINS = 4949;
	/**
	 * Hero page 0 or 1 chosen in the slot menu. It picks the start map (128 or 131), the row of
	 * heroBaseStats, the story start and the side quest file.
	 */
	int currentPage = 0;
	/**
	 * Number of entries in stockIds after buildMenu.
	 */
	int stockSize;
	String[] settingLabels = { "Am thanh", "Rung", "Toc do" };
	/**
	 * Images from u/fs.ida, loaded by loadFonts and handed to PlayerState.iconImages on load step
	 * 35.
	 */
	Image[] bgImages;
	int w;
	int h;
	int dx;
	int dy;
	/**
	 * Map loaded on entering state 9; set when leaving the menu and read back from the game-state
	 * record.
	 */
	int currentMapId;
	boolean keyDownFlag = false;
	/**
	 * Line counter of drawScrollingText; load step 0 of state 9 resets it to 0.
	 */
	int cameraX = 0;
 /**
	 * Every method here first compares one of these keys with an entry of GameConfig.settingValues and returns
	 * without effect when they differ.
	 */

	public synchronized void paint(Graphics g) {
		if (drawKey != GameConfig.settingValues[13]) return;
		// graphics is replaced on each paint, and every helper below draws through it, so frame
		// drawing happens inside paint.
		this.graphics = g;
		graphics.setFont(font);
		// After hideNotify the pause screen replaces the game until key 5 is pressed.
		if (showingHelp) {
			drawPauseMenu();
		} else {
			renderFrame();
		}
	}

	/**
	 * Runs on the system's event thread and only records the key; run() does the work on the game
	 * thread. While the pause screen is up, only KEY_NUM5 counts, and it resumes.
	 */
	public void keyPressed(int keyCode) {
		if (gateDialog != GameConfig.settingValues[10]) return;
		if (showingHelp) {
			if (keyCode == Canvas.KEY_NUM5) {
				resumeSound();
				showingHelp = false;
			}
		} else {
			// A new press cancels any release still waiting, so an old release is not delivered
			// after the new press.
			releasePending = false;
			keyPressPending = true;
			// swap the two soft keys
			if (keyCode == -6) {
				keyCode = -7;
			} else if (keyCode == -7) {
				keyCode = -6;
			}
			lastKey = keyCode;
		}

	}

	/**
	 * Called by run() on the game thread.
	 */
	public void onKeyPress(int key) {
		if (charStatsKey != GameConfig.settingValues[8]) return;
		// Input is ignored while a loading step is pending (loadingStep 0 or above).
		if (loadingStep > -1)
			return;
		processPress(key);
	}

	protected void keyReleased(int key) {
		if (arrayKey != GameConfig.settingValues[11]) return;
		if (showingHelp)
			return;
		// While a press is still queued or a load runs, the release is deferred; run() delivers it
		// after the press once loading is over.
		if (loadingStep > -1 || keyPressPending) {
			releasePending = true;
			return;
		}
		processRelease(key);
	}

	/**
	 * Held keys go to keyController.onCancel once the splash states are over: states above 2
	 * normally, 2 to 99 in the eva build. The pause screen and loads drop them.
	 */
	protected void keyRepeated(int key) {
		if (arrayKey != GameConfig.settingValues[11]) return;
		if (showingHelp)
			return;
		if (loadingStep > -1)
			return;

		if (evaEdition) {
			if (screenState > 1 && screenState < 100) {
				keyController.onCancel(key);
			}
		} else if (screenState > 2) {
			keyController.onCancel(key);
		}

	}

	/**
	 * Handles one press, first match wins: the number entry, then a talk on screen, the splash
	 * states, the sound question, the pause lock, and finally the current Screen.
	 */
	private void processPress(int key) {
		if (charStatsKey != GameConfig.settingValues[8]) return;
		if (inNumberEntry) {
			// four-digit number entry: -4/-3 move the cursor, -2/-1 change the selected digit
			switch (key) {
			case -7:
			case -5:
				// The number is split into hundreds and remainder: 1234 passes 12 and 34.
				playerState.applyCode(enteredNumber / 100, enteredNumber % 100);
				inNumberEntry = false;
				break;
			case -6:
				inNumberEntry = false;
				break;
			case -4:
				// The cursor wraps at both ends: moving left from 0 goes to 3.
				digitCursor--;
				if (digitCursor < 0)
					digitCursor = 3;
				break;
			case -3:
				digitCursor++;
				if (digitCursor > 3)
					digitCursor = 0;
				break;
			case -2:
				switch (digitCursor) {
				case 0:
					enteredNumber--;
					break;
				case 1:
					enteredNumber -= 10;
					break;
				case 2:
					enteredNumber -= 100;
					break;
				case 3:
					enteredNumber -= 1000;
					break;
				}
				// Lowering clamps at 0 instead of borrowing: 5 minus 10 gives 0.
				if (enteredNumber < 0)
					enteredNumber = 0;
				break;
			case -1:
				switch (digitCursor) {
				case 0:
					enteredNumber++;
					break;
				case 1:
					enteredNumber += 10;
					break;
				case 2:
					enteredNumber += 100;
					break;
				case 3:
					enteredNumber += 1000;
					break;
				}
				// Raising clamps at MAX_COINS: 4900 plus 100 gives 4949.
				if (enteredNumber > MAX_COINS)
					enteredNumber = MAX_COINS;
				break;
			case 35:
				// Key 35 (#) gives one unit of the item whose id is enteredNumber and keeps the
				// entry open.
				giveItem(enteredNumber, 1, 0, false, 0);
				break;
			}
		} else if (talkShown) {
			// -5, 53 (key 5) and -7 show the next two lines, once more than four frames have
			// passed since the last page.
			if (key == -5 || key == 53 || key == -7) {
				if (frameIndex > 4) {
					frameIndex = 0;
					advancePage();
				}
			} else if (key == 35 && frameIndex > 4) {
				frameIndex = 0;
				if (playerState != null && playerState.menuState == 3) {
					playerState.sceneRunner.skipRequested = true;
				}
				resetDialog();
			}
		} else if (screenState == 0) {
			// A key skips the current splash image and restarts the tick count for the next one.
			screenState = 1;
			animTick = 0;
		} else if (screenState == 1) {
			screenState = 2;
			animTick = 0;

		} else if (screenState == 2) {
			// State 2 waits at least one tick before a key moves on to the sound question.
			if (animTick > 0)
				screenState = 111;
		} else if (screenState == 111) {
			// -6 stores 0 and -7 stores 1 in optionValues[0]; either one saves the settings and
			// opens the title menu through state 4. Other keys are ignored here.
			if (key == -6) {
				optionValues[0] = 0;
				loadOrSaveSettings(2);
				changeState(4);
				animTick = 0;
			} else if (key == -7) {
				optionValues[0] = 1;
				loadOrSaveSettings(2);
				changeState(4);
				animTick = 0;
			}
		} else if (soundPlayer.locked) {
			// The first key after a resume only takes the "Dinh chi" box away; play goes on with
			// the next one.
			soundPlayer.locked = false;
		} else if (loadingStep <= -1) {
			// Every other key goes to the current Screen's onInput.
			keyController.onInput(key);
		}

	}

	/**
	 * Releases go to keyController.onSelect once the splash states are over and not in state 111;
	 * in the eva build only states 2 to 99 qualify.
	 */
	private void processRelease(int key) {
		if (gateReleaseKey != GameConfig.settingValues[9]) return;
		if (evaEdition) {

			if (screenState > 1 && screenState < 100) {
				keyController.onSelect(key);
			}
		} else if (screenState > 2 && screenState != 111) {
			keyController.onSelect(key);
		}

	}

	public void setKeyController(Screen controller) {
		if (drawKey != GameConfig.settingValues[13]) return;
		this.keyController = controller;
	}

	// Installs the title menu as the current screen: it then gets every tick, paint and key.
	public void setMenuScreen(ImageMenuScreen menu) {
		this.menuScreen = menu;
		setKeyController(menu);
	}

	// Installs the in-game state as the current screen, like setMenuScreen does for the menu.
	public void setGameData(PlayerState data) {
		this.playerState = data;
		setKeyController(data);
	}

	/**
	 * Loads u/fs.ida into bgImages only when it is null; releaseFonts clears the field so the next
	 * call reloads it.
	 */
	public void loadFonts() {
		if (gateReleaseKey != GameConfig.settingValues[9]) return;
		if ((bgImages == null)) {
			loadImages(20, "u/fs.ida", 0, 0);
		}
	}

	public void releaseFonts() {
		if (gateReleaseKey != GameConfig.settingValues[9]) return;
		bgImages = null;
	}

	/**
	 * Loads u/ic.ida into iconImages only when it is null; releaseIcons clears it.
	 */
	public void loadIcons() {
		if (charStatsKey != GameConfig.settingValues[8]) return;
		if (iconImages == null) {
			loadImages(19, "u/ic.ida", 0, 0);
		}
	}

	public void releaseIcons() {
		if (drawKey != GameConfig.settingValues[13]) return;
		iconImages = null;
	}

	/**
	 * Frees what the old state held, stores the new state and starts loading from step 0;
	 * updateLoading then builds the new state one step per frame. The switch reads the old
	 * screenState, so the assignment has to stay after it.
	 */
	public void changeState(int newstate) {
		if (gateDialog != GameConfig.settingValues[10]) return;

		// Leaving an eva state (100 and above) drops its splash images.
		if (evaEdition && screenState >= 100) {
			backgroundImages = null;
			System.gc();
		}

		soundPlayer.releaseMidi();
		// Splash states 1 and 2 hold backgroundImages; states 0 and 111 are not listed, so leaving
		// them frees nothing here.
		switch (screenState) {
		case 1:
		case 2:
			backgroundImages = null;
			break;

		// Leaving the title menu releases its slot headers and screen, and the hero page decides
		// the first map: 128 for page 0, 131 for page 1.
		case 4:
		case 5:
			slotHeaders = null;
			menuScreen.release();
			menuScreen = null;
			if (currentPage == 0)
				currentMapId = 128;
			else
				currentMapId = 131;
			spawnPoint = 0;
			break;

		// Leaving play disposes PlayerState and clears the map layers before a new state loads.
		case 9:
			playerState.dispose();
			playerState = null;
			itemTable.clearLayers();
			break;
		}

		screenState = newstate;
		Runtime.getRuntime().gc();
		// loadingStep 0 starts the step sequence run by updateLoading and blocks input until it is
		// reset.
		startLoading(0);
	}

	/**
	 * Sets loadingStep to event, which blocks input and makes tick() run updateLoading, and
	 * requests a repaint. drawScrollingText passes 10 to enter the map sequence partway.
	 */
	public void startLoading(int event) {
		if (drawKey != GameConfig.settingValues[13]) return;

		// animTick restarts at 1 for the new state.
		animTick = 1;
		notifyListener("", "");

		loadingStep = event;
		repaint(0, 0, canvasWidth, canvasHeight);
	}

	/**
	 * Each call runs one loading step and advances loadingStep to the next step's case. States 4
	 * and 5 go 0, 20, 40, 60, 80 and end at 100.
	 */
	public void updateLoading() {
		if (drawKey != GameConfig.settingValues[13]) return;
		switch (screenState) {
		
		// Title menu states 4 and 5: build the menu, start track 0, load title.ida into the menu's
		// image slot 0, then start music. Steps 0, 20, 40, 60 and 80 take five frames.
		case 4:
		case 5:
			switch (loadingStep) {
			case 0:
				images = null;

				// The menu becomes keyController here, so it receives keys and ticks as soon as
				// loading ends.
				menuScreen = new ImageMenuScreen(this);
				this.setMenuScreen(menuScreen);

				// Three save slots times five header ints.
				slotHeaders = new int[15];
				loadingStep += 20;
				break;
			case 20:
				soundPlayer.playTrack(0, 1);
				loadingStep += 20;
				break;
			case 40:
				loadImages(11, "title.ida", 0, 0);

				loadingStep += 20;

				break;
			case 60:
				loadingStep += 20;
				break;
			case 80:
				soundPlayer.startMusic(-1);
				// The menu's images are due again; start() loads them at once on the way back.
				initialized = true;
				// State 5 starts the menu at once and moves its cursor to item 1 when any save
				// exists.
				if (screenState == 5) {
					menuScreen.start();
					if (hasAnySave())
						menuScreen.selectedItem = 1;
				}
				frameIndex = 0;

				loadingStep += 20;
				break;

			}
			break;
		// Game state 9: create PlayerState, then either show the intro on a first load or build
		// the map step by step from 10 to 95.
		case 9:
			switch (loadingStep) {
			case 0:

				// setGameData makes PlayerState the Screen that receives keys from now on.
				playerState = new PlayerState(this);
				this.setGameData(playerState);
				// Fifteen sprite slots: 0 and 1 are fixed, characters start at 2 and objects
				// follow them; the tables below are sized to match.
				playerState.tileImages = new Image[15][];
				itemTable.tiles = new byte[15][];
				itemTable.tileFlags = new byte[15][];
				itemTable.spriteData = new byte[15][];
				itemTable.animData = new byte[15][];
				itemTable.frameData = new byte[15][];
				itemTable.paletteData = new byte[15][];
				itemTable.soundData = new byte[15][];
				itemTable.scriptData = new byte[15][];
				itemTable.dialogData = new byte[15][];
				itemTable.itemData = new byte[15][];
				itemTable.enemyData = new byte[15][];
				itemTable.npcData = new byte[15][];

				itemTable.metaFirst = new byte[8][];
				itemTable.metaSecond = new byte[8][];
				itemTable.metaThird = new byte[8][];
				itemTable.metaFourth = new byte[8][];
				// The session (hero, bag, tables) is built once per entry: a new game or the save.
				playerState.initGame();

				if (firstLoad) {
					images = null;
					loadImages(10, "u/li.ida", 0, 0);

					cameraX = 0;
					frameIndex = 5;
					try {
						// If bg.png cannot be read, the exception is ignored and the intro runs
						// without a backdrop.
						backgroundImages = new Image[1];
						backgroundImages[0] = Image.createImage("/img/bg.png");
					} catch (Exception e) {
					}

					playerState.changeMode((byte) 0);
					// Adding 100 moves loadingStep past every step below on the first load. Later
					// loads go 10, 25, 30 … 95 and end at 100.
					loadingStep += 100;
				} else {
					loadingStep += 10;

					cameraX = 0;
				}
				break;
			// Step 10 frees the previous map's images, tiles and sound effects before anything new
			// loads.
			case 10:
				Runtime.getRuntime().gc();
				if (backgroundImages != null) {
					backgroundImages = null;
				}

				playerState.releaseImages();
				soundPlayer.unloadEffects();
				loadingStep += 15;
				break;
			case 25:
				Runtime.getRuntime().gc();
				playerState.releaseTiles();
				loadingStep += 5;
				break;
			case 30:
				Runtime.getRuntime().gc();
				// spriteImages[0] is the base image of e/ce_0.idb, [1] its frame 1, and [2] the
				// base image of e/ce_1.idb; frame number 0 means no patch.
				playerState.spriteImages = new Image[3];

				for (int i = 0; i < 2; i++) {
					loadImageFrames(99, "e/ce_0.idb", i, i);
				}
				loadImageFrames(99, "e/ce_1.idb", 2, 0);

				loadingStep += 5;
				break;
			case 35:
				Runtime.getRuntime().gc();
				// u/mi.ida fills PlayerState.icons and u/pi.ida its panelImages, each sized by the
				// count in its file.
				loadImages(7, "u/mi.ida", 0, 0);
				loadImages(8, "u/pi.ida", 0, 0);
				// u/fs.ida: the map's icon strips and markers (PlayerState.iconImages).
				loadFonts();
				playerState.iconImages = bgImages;
				loadingStep += 5;
				break;
			case 40:
				Runtime.getRuntime().gc();
				// images is dropped before the map loads; step 95 brings it back through
				// reloadBackground.
				images = null;
				playerState.loadMap(currentMapId);
				loadingStep += 5;
				break;
			case 45:
				Runtime.getRuntime().gc();

				playerState.loadTiles();
				loadingStep += 5;
				break;
			case 50:
				Runtime.getRuntime().gc();

				// One sheet per map tile set: a positive tileLayer loads frame tileLayer - 1 of
				// <tileIndex>.idb (the base image for layer 1); otherwise entry tileIndex of
				// tile.ida goes into the same slot.
				playerState.tileSheets = new Image[playerState.tileCount];
				for (int i = 0; i < playerState.tileCount; i++) {
					if (playerState.tileLayer[i] > 0) {
						loadImageFrames(101,
								playerState.tileIndex[i] + ".idb",
								i, playerState.tileLayer[i] - 1);
					} else {
						loadImages(3, "tile.ida", i,
								playerState.tileIndex[i]);
					}
				}
				loadingStep += 5;
				break;
			case 55:
				Runtime.getRuntime().gc();
				playerState.loadTileMap(currentMapId);
				loadingStep += 5;
				break;
			case 60:
				Runtime.getRuntime().gc();
				playerState.initStats();
				scrollX = 85 + randomRange(0, 4);
				loadingStep += 5;
				break;
			case 65:
				Runtime.getRuntime().gc();
				playerState.initEnemies();
				// Steps 65, 67 and 69 use smaller increments, so the sequence runs 65, 67, 69, 70,
				// 75.
				loadingStep += 2;
				break;
			case 67:
				Runtime.getRuntime().gc();
				playerState.mapReady = false;
				loadingStep += 2;
				break;
			case 69:
				Runtime.getRuntime().gc();
				playerState.initEvents();
				loadingStep += 1;
				break;
			case 70:
				Runtime.getRuntime().gc();
				// Music restarts only when the map has a track, musicId above -1.
				if (playerState.musicId > -1) {
					soundPlayer.startMusic(-1);
				}
				playerState.placePlayer(spawnPoint);
				loadingStep += 5;
				break;
			case 75:
				Runtime.getRuntime().gc();
				playerState.initEffects();
				loadingStep += 5;
				break;
			case 80:
				Runtime.getRuntime().gc();
				// Characters fill sprite slots from 2 upward. The spawns in the next step continue from
				// 2 + characterCount, so the total has to stay below 15.
				for (int i = 0; i < itemTable.characterCount; i++) {
					loadSpriteImages(i + 2, itemTable.characterRecords[i][0],
							itemTable.characterRecords[i][4]);
				}
				loadingStep += 5;
				break;
			case 85:
				Runtime.getRuntime().gc();
				// Objects share sheets by kind: 40 to 43 read c/60, c/70, c/90 or c/100 and take
				// entry spriteId minus that number, so kind 41 with spriteId 73 uses entry 3 of
				// c/70.ida. Other kinds load their own files through loadSpriteImages.
				for (int i = 0; i < itemTable.objectCount; i++) {
					byte spriteId = itemTable.objectRecords[i][0];
					byte spriteKind = itemTable.objectRecords[i][4];


					if (spriteKind == 40) {
						loadSpriteData(i + 2 + itemTable.characterCount,
								"c/60.idc", 0);
						loadImages(18, "c/60.ida",
								i + 2 + itemTable.characterCount, spriteId - 60);
					} else if (spriteKind == 41) {
						loadSpriteData(i + 2 + itemTable.characterCount,
								"c/70.idc", 0);
						loadImages(18, "c/70.ida",
								i + 2 + itemTable.characterCount, spriteId - 70);
					} else if (spriteKind == 42) {
						loadSpriteData(i + 2 + itemTable.characterCount, "c/90.idc",
								0);
						loadImages(18, "c/90.ida",
								i + 2 + itemTable.characterCount, spriteId - 90);
					} else if (spriteKind == 43) {
						loadSpriteData(i + 2 + itemTable.characterCount,
								"c/100.idc", 0);
						loadImages(18, "c/100.ida",
								i + 2 + itemTable.characterCount, spriteId - 100);
					} else {
						loadSpriteImages(i + 2 + itemTable.characterCount,
								spriteId, spriteKind);
					}
				}

				loadingStep += 5;
				break;
			case 90:
				Runtime.getRuntime().gc();

				// startX receives the map id.
				playerState.startX = currentMapId;

				// A load after the first, such as a map change or a restored save: centre the
				// camera on the hero, then switch to play mode 1, or reset the scene runner in
				// menuState 3.
				if (firstLoad == false) {
					playerState.centerOn(playerState.player.tileColumn,
							playerState.player.tileRow);
					playerState.updateScrollBounds();

					if (playerState.menuState != 3) {
						frameIndex = 5;
						// Page 1 on map 126 at story stage 29 marks the intro as done.
						if (currentPage == 1
								&& playerState.storyStage == 29
								&& currentMapId == 126)
							playerState.introDone = true;

						// The break stops at the first enemy ten or more levels above the player.
						// At most one chunk is loaded, and none when flags[0] is 1 or currentMapId is
						// 130 or 145.
						for (int i = 0, gotBoss = 0; i < playerState.enemyCount; i++) {
							if (gotBoss == 0
									&& playerState.enemies[i].level
											- playerState.player.level >= 10
									&& playerState.flags[0] != 1
									&& currentMapId != 130
									&& currentMapId != 145) {
								loadChunk(0, 358 + currentPage);
								gotBoss = 1;
								break;
							}
						}
						playerState.changeMode((byte) 1);
					} else {
						playerState.sceneRunner.reset();
					}

					// When PlayerState asks for it, finishLoad runs after the mode change above.
					if (playerState.needsSave) {
						playerState.finishLoad();
					}
				} else {
					// First load of a new game: page 0 starts at story stage 0 with scenario 0 and
					// page 1 at stage 15 with scenario 29; the game then opens in mode 3.
					playerState.centerOn(playerState.player.tileColumn,
							playerState.player.tileRow);
					firstLoad = false;

					gameStage = 1;
					firstRun = true;
					if (currentPage == 0) {
						playerState.storyStage = 0;
						loadRecord(16, playerState.storyStage, 0, 0);
						loadRecord(19, 0, 0, 0);
						playerState.sceneRunner.scriptId = 0;

						playerState.updateScrollBounds();
					} else {
						playerState.storyStage = 15;
						loadRecord(16, playerState.storyStage, 0, 0);
						loadRecord(19, 29, 0, 0);
						playerState.sceneRunner.scriptId = 29;

						playerState.updateScrollBounds();
					}
					soundPlayer.startMusic(-1);

					frameIndex = 5;
					playerState.changeMode((byte) 3);
				}
				Runtime.getRuntime().gc();
				loadingStep += 5;
				break;
			case 95:
				Runtime.getRuntime().gc();
				// Queues lastKey as a press for run(); onKeyPress drops it if loadingStep is still
				// above -1 when it arrives.
				keyPressPending = true;
				frameIndex = 0;
				loadingStep += 5;

				initialized = true;
				// The UI images (u/li.ida) that step 40 dropped come back for the HUD and panels.
				reloadBackground();
				break;
			}
			break;
		}
	}

	/**
	 * Loads sprite spriteNum into PlayerState.tileImages[itemIndex]. slotType below 0 reads the
	 * whole c/N.ida pack; 0 with ids 24, 26, 27, 30, 31 or 32 reads two parts (_0 and _1) at frame
	 * 0; other values below 30 read one part at frame slotType; 30 to 39 read two parts at frame
	 * slotType - 30, so 33 uses frame 3 of each; 40 and above load nothing.
	 */
	public void loadSpriteImages(int itemIndex, int spriteNum, int slotType) {
		if (gateReleaseKey != GameConfig.settingValues[9]) return;
		if (slotType > -1) {
			if (slotType == 0
					&& (spriteNum == 24
							|| spriteNum == 26
							|| spriteNum == 27
							|| spriteNum == 30
							|| spriteNum == 31 || spriteNum == 32)) {
				// Each part gets its own image slot, and loadSpriteData stores its tables under
				// the same index with partIndex 0 or 1.
				playerState.tileImages[itemIndex] = new Image[2];
				loadSpriteData(itemIndex, "c/" + spriteNum + "_0.idc", 0);
				loadImageFrames(itemIndex, "c/" + spriteNum + "_0.idb", 0, 0);

				loadSpriteData(itemIndex, "c/" + spriteNum + "_1.idc", 1);
				loadImageFrames(itemIndex, "c/" + spriteNum + "_1.idb", 1, 0);
			} else if (slotType < 30) {
				playerState.tileImages[itemIndex] = new Image[1];
				loadSpriteData(itemIndex, "c/" + spriteNum + ".idc", 0);
				loadImageFrames(itemIndex, "c/" + spriteNum + ".idb", 0,
						slotType);
			} else if (slotType < 40) {
				playerState.tileImages[itemIndex] = new Image[2];
				loadSpriteData(itemIndex, "c/" + spriteNum + "_0.idc", 0);
				loadImageFrames(itemIndex, "c/" + spriteNum + "_0.idb", 0,
						slotType - 30);

				loadSpriteData(itemIndex, "c/" + spriteNum + "_1.idc", 1);
				loadImageFrames(itemIndex, "c/" + spriteNum + "_1.idb", 1,
						slotType - 30);
			}
		} else {
			loadImages(0, "c/" + spriteNum + ".ida", itemIndex, 0);
		}
	}

	/**
	 * Reads one length byte L, then four arrays of L bytes from /img/filename, into the tables
	 * picked by itemType and partIndex. L is a signed byte read straight into the array size, so
	 * the files have to keep it at 127 or less.
	 */
	public void loadSpriteData(int itemType, String filename, int partIndex) {
		if (PlayerState.isExpired()) return;
		if (arrayKey != GameConfig.settingValues[11]) return;
		InputStream is = null;
		try {
			is = PlayerState.openResource(getClass(), "/img/" + filename);
			byte[] buffer = new byte[4];
			is.read(buffer, 0, 1);

			// Type 0 fills the meta arrays at index partIndex. Types 1 to 99 use partIndex (0, 1 or 2)
			// to choose the group and itemType as the index. 100 and 101 fill the map arrays and the
			// extra arrays.
			if (itemType == 0) {
				// ensureSize runs before the meta arrays are indexed with partIndex.
				itemTable.ensureSize(partIndex);
				itemTable.metaFirst[partIndex] = new byte[buffer[0]];
				is.read(itemTable.metaFirst[partIndex], 0, buffer[0]);

				itemTable.metaSecond[partIndex] = new byte[buffer[0]];
				is.read(itemTable.metaSecond[partIndex], 0, buffer[0]);

				itemTable.metaThird[partIndex] = new byte[buffer[0]];
				is.read(itemTable.metaThird[partIndex], 0, buffer[0]);

				itemTable.metaFourth[partIndex] = new byte[buffer[0]];
				is.read(itemTable.metaFourth[partIndex], 0, buffer[0]);

			} else if (itemType < 100) {
				switch (partIndex) {
				case 0:
					itemTable.tiles[itemType] = new byte[buffer[0]];
					is.read(itemTable.tiles[itemType], 0, buffer[0]);

					itemTable.tileFlags[itemType] = new byte[buffer[0]];
					is.read(itemTable.tileFlags[itemType], 0, buffer[0]);

					itemTable.spriteData[itemType] = new byte[buffer[0]];
					is.read(itemTable.spriteData[itemType], 0, buffer[0]);

					itemTable.animData[itemType] = new byte[buffer[0]];
					is.read(itemTable.animData[itemType], 0, buffer[0]);

					break;
				case 1:
					itemTable.frameData[itemType] = new byte[buffer[0]];
					is.read(itemTable.frameData[itemType], 0, buffer[0]);

					itemTable.paletteData[itemType] = new byte[buffer[0]];
					is.read(itemTable.paletteData[itemType], 0, buffer[0]);

					itemTable.soundData[itemType] = new byte[buffer[0]];
					is.read(itemTable.soundData[itemType], 0, buffer[0]);

					itemTable.scriptData[itemType] = new byte[buffer[0]];
					is.read(itemTable.scriptData[itemType], 0, buffer[0]);

					break;
				case 2:
					itemTable.dialogData[itemType] = new byte[buffer[0]];
					is.read(itemTable.dialogData[itemType], 0, buffer[0]);

					itemTable.itemData[itemType] = new byte[buffer[0]];
					is.read(itemTable.itemData[itemType], 0, buffer[0]);

					itemTable.enemyData[itemType] = new byte[buffer[0]];
					is.read(itemTable.enemyData[itemType], 0, buffer[0]);

					itemTable.npcData[itemType] = new byte[buffer[0]];
					is.read(itemTable.npcData[itemType], 0, buffer[0]);

					break;
				}
			} else {
				// 100 fills the map tables at partIndex and 101 the four extra tables
				// drawFrame(index, x, y) reads; other values of 100 and above read only the length
				// byte.
				switch (itemType) {
				case 100:
					itemTable.mapData[partIndex] = new byte[buffer[0]];
					is.read(itemTable.mapData[partIndex], 0, buffer[0]);

					itemTable.eventData[partIndex] = new byte[buffer[0]];
					is.read(itemTable.eventData[partIndex], 0, buffer[0]);

					itemTable.objectData[partIndex] = new byte[buffer[0]];
					is.read(itemTable.objectData[partIndex], 0, buffer[0]);

					itemTable.triggerData[partIndex] = new byte[buffer[0]];
					is.read(itemTable.triggerData[partIndex], 0, buffer[0]);
					break;
				case 101:
					extraPalette = new byte[buffer[0]];
					is.read(extraPalette, 0, buffer[0]);

					extraIndex = new byte[buffer[0]];
					is.read(extraIndex, 0, buffer[0]);

					extraTiles = new byte[buffer[0]];
					is.read(extraTiles, 0, buffer[0]);

					extraLevel = new byte[buffer[0]];
					is.read(extraLevel, 0, buffer[0]);
					break;
				}
			}
			// After a successful read the stream is closed here; after an IOException the finally
			// block closes it.
			is.close();
			is = null;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (Exception e) {
			}
			is = null;
		}
	}

	/**
	 * Builds one image from a frame file: a 4-byte size and the base PNG bytes, then, when
	 * frameNumber is above 0, a 4-byte offset, a 4-byte frame size and the frames. Frame N,
	 * counted from 1, overwrites the base bytes at that offset before decoding. Example:
	 * frameNumber 3 with frame size 200 skips 400 bytes and copies the third block.
	 */
	public void loadImageFrames(int targetKind, String filename, int destSlot,
			int frameNumber) {
		if (arrayKey != GameConfig.settingValues[11]) return;
		Image[] destImages = null;
		DataInputStream is = null;
		try {
			is = new DataInputStream(PlayerState.openResource(getClass(), "/img/" + filename));

			byte[] buffer = new byte[4];
			int imgSize = 0;
			byte[] imgData = null;

			is.readFully(buffer, 0, 4);
			imgSize = RecordStores.readInt(buffer, 0);
			imgData = new byte[imgSize];
			is.readFully(imgData, 0, imgSize);
			buffer = null;
			// Below 99 the target is a sprite slot whose tileImages array must already exist, as
			// loadSpriteImages arranges; 99 is spriteImages, 100 a fresh extraImages entry and 101
			// tileSheets.
			if (targetKind < 99) {
				destImages = playerState.tileImages[targetKind];
			} else {
				switch (targetKind) {
				case 99:
					destImages = playerState.spriteImages;
					break;
				case 100:
					playerState.extraImages[destSlot] = new Image[1];
					destImages = playerState.extraImages[destSlot];
					break;
				case 101:
					destImages = playerState.tileSheets;
					break;
				}
			}
			// patch the selected frame's bytes into the base image data
			if (frameNumber > 0) {
				byte[] frameNumBuffer = new byte[4];
				is.readFully(frameNumBuffer, 0, 4);
				int frameOffset = RecordStores.readInt(frameNumBuffer, 0);
				byte[] frameSizeBuffer = new byte[4];
				is.readFully(frameSizeBuffer, 0, 4);
				int frameSize = RecordStores.readInt(frameSizeBuffer, 0);
				is.skipBytes(frameSize * (frameNumber - 1));
				byte[] frameBytes = new byte[frameSize];
				is.readFully(frameBytes, 0, frameSize);
				System.arraycopy(frameBytes, 0, imgData, frameOffset, frameBytes.length);
				frameBytes = null;
			}

			// targetKind 100 always stores into the fresh one-element array at slot 0. Every other
			// targetKind stores at destSlot.
			if (targetKind < 100) {
				destImages[destSlot] = Image.createImage(imgData, 0, imgData.length);
			} else {
				if (targetKind == 100) {
					destImages[0] = Image.createImage(imgData, 0, imgData.length);
				} else {
					destImages[destSlot] = Image.createImage(imgData, 0,
							imgData.length);
				}
			}
			imgData = null;
			is.close();
			is = null;
			destImages = null;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null) {
					is.close();
					is = null;
				}
			} catch (Exception e) {
			}
			is = null;
		}
	}
    /**
     * Four names indexed by a slot header's page field and used in message text.
     */
    String[] martialArtNames = {"Cung dien gio", "Ngan hang cua hoa tay", "Vo thuat dung cach", "Magic vo thuat"};
    /**
     * Must equal GameConfig.settingValues[8], or loadRecord returns without reading anything.
     */

    /**
     * Reads one record of the given kind from a resource file into itemTable or playerState. The
     * meaning of id, slot and option depends on kind. An IOException is printed and swallowed,
     * which can leave targets partly filled.
     */
    public void loadRecord(int kind, int id, int slot, int option) {
        // Nothing is loaded unless the key matches the configured value
        if (charStatsKey != GameConfig.settingValues[8]) {
            return;
        }

        InputStream raw = null;
        byte size = 0;

        // Prints the request to standard output.
        System.out.println("nKind ========= " + kind);
        System.out.println("nId -------------- " + id);
        System.out.println("nOption ********** " + option);

        try {
            byte[] buf = new byte[4];
            switch (kind) {
                case 0: { // Character name
                    raw = PlayerState.openStream(getClass(), "/dat/cha.gcr");
                    // 4-byte offset table, one entry per record
                    raw.skip(id * 4);
                    raw.read(buf, 0, 4);
                    int offset = RecordStores.readInt(buf, 0);
                    // The offset counts from the byte after the table entry: id 2 reads bytes 8 to
                    // 11, and the skip starts at byte 12.
                    raw.skip(offset);
                    raw.read(buf, 0, 1);
                    size = buf[0];
                    byte[] nameBuf = new byte[size];
                    raw.read(nameBuf, 0, size);
                    itemTable.names[slot] = decodeModifiedUtf8(nameBuf, size);

                    // After the name come 10 bytes of character record, then three ints for
                    // offset, length and state flags.
                    raw.read(itemTable.characterRecords[slot], 0, 10);
                    buf = null;
                    buf = new byte[12];
                    raw.read(buf, 0, 12);
                    itemTable.offsets[slot] = RecordStores.readInt(buf, 0);
                    itemTable.lengths[slot] = RecordStores.readInt(buf, 4);
                    itemTable.stateFlags[slot] = RecordStores.readInt(buf, 8);
                    break;
                }
                case 1: { // Character data
                    // cha.gnr has fixed 10-byte records, 6 bytes of object record and a 4-byte hit
                    // point value, so id 3 starts at byte 30.
                    int offset = 10 * id;
                    raw = PlayerState.openStream(getClass(), "/dat/cha.gnr");
                    raw.skip(offset);
                    raw.read(itemTable.objectRecords[slot], 0, 6);
                    raw.read(buf, 0, 4);
                    itemTable.hitPoints[slot] = RecordStores.readInt(buf, 0);
                    break;
                }
                case 3: { // Animation data
                    raw = PlayerState.openStream(getClass(), "/dat/anief.gaf");
                    // Two header bytes, the slot count and the sheet count, then slotCount sheet
                    // ids.
                    raw.read(buf, 0, 2);
                    playerState.slotSheets = new Image[buf[1]][];
                    playerState.slotCount = buf[0];
                    playerState.slotSheetIds = new byte[buf[0]];
                    raw.read(playerState.slotSheetIds, 0, buf[0]);
                    break;
                }
                case 5: { // Item data
                    // item.git layout: a 4-byte count N, N ints of codes, N ints of prices, four
                    // N-byte columns (rowData, passable, colData, blocked) and N shorts of tile
                    // ids.
                    raw = PlayerState.openStream(getClass(), "/dat/item.git");
                    raw.read(buf, 0, 4);
                    int count = RecordStores.readInt(buf, 0);
                    itemTable.loadedCount = count;
                    itemTable.codes = new int[count];
                    itemTable.positions = new int[count];
                    itemTable.rowData = new byte[count];
                    itemTable.passable = new byte[count];
                    itemTable.colData = new byte[count];
                    itemTable.blocked = new byte[count];
                    itemTable.tileIds = new short[count];
                    buf = null;
                    buf = new byte[count * 4];

                    raw.read(buf, 0, count * 4);
                    int pos = 0;
                    for (int i = 0; i < count; i++) {
                        itemTable.codes[i] = RecordStores.readInt(buf, pos);
                        pos += 4;
                    }
                    raw.read(buf, 0, count * 4);
                    pos = 0;
                    for (int i = 0; i < count; i++) {
                        itemTable.positions[i] = RecordStores.readInt(buf, pos);
                        pos += 4;
                        // A negative price is stored as 1.
                        if (itemTable.positions[i] < 0) {
                            itemTable.positions[i] = 1;
                        }
                    }
                    raw.read(itemTable.rowData, 0, count);
                    raw.read(itemTable.passable, 0, count);
                    raw.read(itemTable.colData, 0, count);
                    raw.read(itemTable.blocked, 0, count);
                    buf = null;
                    buf = new byte[count * 2];
                    raw.read(buf, 0, count * 2);
                    for (int i = 0; i < count; i++) {
                        itemTable.tileIds[i] = RecordStores.readShort(buf, i * 2);
                    }
                    break;
                }
                case 10: case 11: case 12: case 13: case 14: case 15:
                case 20: case 21: case 22: case 24: case 25: case 26: case 27: {
                    String file;
                    // Kinds 10, 11, 20, 21 and 27 read item text, from item0.giu while the title
                    // menu exists and item.giu otherwise. Kinds 13, 14, 25 and 26 fall to the last
                    // branch and read quest<slot>.giu.
                    if (kind == 10 || kind == 11 || kind == 20 || kind == 21 || kind == 27) {
                        file = menuScreen != null ? "/dat/item0.giu" : "/dat/item.giu";
                        raw = PlayerState.openStream(getClass(), file);
                    } else if (kind == 12) {
                        raw = PlayerState.openStream(getClass(), "/dat/cskill.giu");
                    } else if (kind == 15) {
                        raw = PlayerState.openStream(getClass(), "/dat/point.giu");
                    } else if (kind == 24) {
                        raw = PlayerState.openStream(getClass(), "/dat/hskill.giu");
                    } else if (kind == 22) { // Helper data
                        raw = PlayerState.openStream(getClass(), "/dat/help.giu");
                    } else { // Quest data
                        raw = PlayerState.openStream(getClass(), "/dat/quest" + slot + ".giu");
                    }
                    // Same offset table scheme as kind 0: read entry id, then skip a distance
                    // counted from after the entry.
                    raw.skip(id * 4);
                    raw.read(buf, 0, 4);
                    int offset = RecordStores.readInt(buf, 0);
                    raw.skip(offset);
                    raw.read(buf, 0, 1);
                    size = buf[0];
                    byte[] nameBuf = new byte[size];
                    raw.read(nameBuf, 0, size);
                    size = buf[0];
                    // Kind 14 only stores the name, into playMenu.names[option], and reads no
                    // lines.
                    if (kind == 14) { // enemies data
                        playerState.playMenu.names[option] = null;
                        playerState.playMenu.names[option] = decodeModifiedUtf8(nameBuf, size);
                        break;
                    }
                    if (kind == 27) { // Description
                        itemTable.label = null;
                        itemTable.label = decodeModifiedUtf8(nameBuf, size);
                        break;
                    }
                    itemTable.messages = null;

                    // The next byte is the number of text lines that follow the name.
                    raw.read(buf, 0, 1);
                    int labelCount = buf[0];
                    int offsetLines;

                    if (kind == 11 || kind == 20 || kind == 21 || kind == 10) {
                        itemTable.decodeFields(id);
                        // Shop views reserve line 0 for the price
                        offsetLines = kind >= 20 ? 1 : 0;

                        // Class 1 items: subtype 8 gets three header lines (four with a price
                        // line), other subtypes four (five with a price line).
                        if (itemTable.decodedFields[0] == 1) {
                            if (itemTable.decodedFields[2] == 8) {
                                offsetLines = kind >= 20 ? 4 : 3;
                                itemTable.lineCount = labelCount + offsetLines;
                                itemTable.messages = new String[itemTable.lineCount];
                                itemTable.messages[(kind >= 20 ? 1 : 0)] = "Bua";
                                itemTable.messages[(kind >= 20 ? 2 : 1)] = "Thiet lap:";

                                // option packs a bonus: the hundreds pick the stat and the
                                // remainder goes through scaleByType. Example: 305 appends Crit+
                                // with scaleByType(type, 5); stats 6 and 7 show ten times that
                                // value. An option of 0 or below shows 0.
                                if (option > 0) {
                                    switch (option / 100) {
                                        case 1:
                                            itemTable.messages[(kind >= 20 ? 2 : 1)] += "Tan cong+" + itemTable.scaleByType(itemTable.blocked[id], option % 100);
                                            break;
                                        case 2:
                                            itemTable.messages[(kind >= 20 ? 2 : 1)] += "Quoc phong+" + itemTable.scaleByType(itemTable.blocked[id], option % 100);
                                            break;
                                        case 3:
                                            itemTable.messages[(kind >= 20 ? 2 : 1)] += "Crit+" + itemTable.scaleByType(itemTable.blocked[id], option % 100);
                                            break;
                                        case 4:
                                            itemTable.messages[(kind >= 20 ? 2 : 1)] += "Khang+" + itemTable.scaleByType(itemTable.blocked[id], option % 100);
                                            break;
                                        case 5:
                                            itemTable.messages[(kind >= 20 ? 2 : 1)] += "Ne tranh+" + itemTable.scaleByType(itemTable.blocked[id], option % 100);
                                            break;
                                        case 6:
                                            itemTable.messages[(kind >= 20 ? 2 : 1)] += "Vat li+" + (itemTable.scaleByType(itemTable.blocked[id], option % 100) * 10);
                                            break;
                                        case 7:
                                            itemTable.messages[(kind >= 20 ? 2 : 1)] += "Noi luc+" + (itemTable.scaleByType(itemTable.blocked[id], option % 100) * 10);
                                            break;
                                        case 8:
                                            itemTable.messages[(kind >= 20 ? 2 : 1)] += "Luc luong+" + itemTable.scaleByType(itemTable.blocked[id], option % 100);
                                            break;
                                        case 9:
                                            itemTable.messages[(kind >= 20 ? 2 : 1)] += "Ality+" + itemTable.scaleByType(itemTable.blocked[id], option % 100);
                                            break;
                                    }
                                } else {
                                    itemTable.messages[(kind >= 20 ? 2 : 1)] += "0";
                                }
                                itemTable.messages[(kind >= 20 ? 3 : 2)] = "";
                                itemTable.messages[(kind >= 20 ? 3 : 2)] += "Tong";
                            } else {
                                offsetLines = kind >= 20 ? 5 : 4;
                                itemTable.lineCount = labelCount + offsetLines;
                                itemTable.messages = new String[itemTable.lineCount];
                                if (itemTable.decodedFields[2] == 6) {
                                    // tileIds is shown as tens and units: 23 gives 2 Muc3 Cap and
                                    // 7 gives 7 Cap.
                                    if (itemTable.tileIds[id] / 10 > 0) {
                                        itemTable.messages[(kind >= 20 ? 1 : 0)] = (itemTable.tileIds[id] / 10) + " Muc" + (itemTable.tileIds[id] % 10) + " Cap";
                                    } else {
                                        itemTable.messages[(kind >= 20 ? 1 : 0)] = (itemTable.tileIds[id] % 10) + " Cap";
                                    }
                                    itemTable.messages[(kind >= 20 ? 2 : 1)] = "Bo phan:";
                                    itemTable.messages[(kind >= 20 ? 2 : 1)] += "" + RecordStores.toUnsigned(itemTable.rowData[id]);
                                    itemTable.messages[(kind >= 20 ? 2 : 1)] += " +" + itemTable.totalWidth(itemTable.blocked[id], slot);
                                } else {
                                    if (itemTable.tileIds[id] / 10 > 0) {
                                        itemTable.messages[(kind >= 20 ? 1 : 0)] = (itemTable.tileIds[id] / 10) + " Muc" + (itemTable.tileIds[id] % 10) + " Cap";
                                    } else {
                                        itemTable.messages[(kind >= 20 ? 1 : 0)] = (itemTable.tileIds[id] % 10) + " Cap";
                                    }
                                    itemTable.messages[(kind >= 20 ? 2 : 1)] = "Phong ngua:";
                                    itemTable.messages[(kind >= 20 ? 2 : 1)] += "" + RecordStores.toUnsigned(itemTable.rowData[id]);
                                    itemTable.messages[(kind >= 20 ? 2 : 1)] += " +" + itemTable.totalHeight(itemTable.blocked[id], slot);
                                }
                                // The slot argument is printed as a number on this line.
                                itemTable.messages[(kind >= 20 ? 3 : 2)] = "Cot thep:" + slot;
                                itemTable.messages[(kind >= 20 ? 4 : 3)] = "";
                                // blocked[id] from 0 to 4 names the quality; other values append
                                // nothing.
                                switch (itemTable.blocked[id]) {
                                    case 0:
                                        itemTable.messages[(kind >= 20 ? 4 : 3)] += "Tong";
                                        break;
                                    case 1:
                                        itemTable.messages[(kind >= 20 ? 4 : 3)] += "Precious";
                                        break;
                                    case 2:
                                        itemTable.messages[(kind >= 20 ? 4 : 3)] += "Tien mat";
                                        break;
                                    case 3:
                                        itemTable.messages[(kind >= 20 ? 4 : 3)] += "Tin don";
                                        break;
                                    case 4:
                                        itemTable.messages[(kind >= 20 ? 4 : 3)] += "4 ";
                                        break;
                                }
                                if (option > 0) {
                                    switch (option / 100) {
                                        case 1:
                                            itemTable.messages[(kind >= 20 ? 4 : 3)] += " Tan cong+" + itemTable.scaleByType(itemTable.blocked[id], option % 100);
                                            break;
                                        case 2:
                                            itemTable.messages[(kind >= 20 ? 4 : 3)] += "Phong thu+" + itemTable.scaleByType(itemTable.blocked[id], option % 100);
                                            break;
                                        case 3:
                                            itemTable.messages[(kind >= 20 ? 4 : 3)] += " Crit+" + itemTable.scaleByType(itemTable.blocked[id], option % 100);
                                            break;
                                        case 4:
                                            itemTable.messages[(kind >= 20 ? 4 : 3)] += " Khang+" + itemTable.scaleByType(itemTable.blocked[id], option % 100);
                                            break;
                                        case 5:
                                            itemTable.messages[(kind >= 20 ? 4 : 3)] += " Ne tranh+" + itemTable.scaleByType(itemTable.blocked[id], option % 100);
                                            break;
                                        case 6:
                                            itemTable.messages[(kind >= 20 ? 4 : 3)] += " Vat ly+" + (itemTable.scaleByType(itemTable.blocked[id], option % 100) * 10);
                                            break;
                                        case 7:
                                            itemTable.messages[(kind >= 20 ? 4 : 3)] += " Noi luc+" + (itemTable.scaleByType(itemTable.blocked[id], option % 100) * 10);
                                            break;
                                        case 8:
                                            itemTable.messages[(kind >= 20 ? 4 : 3)] += " Power+" + itemTable.scaleByType(itemTable.blocked[id], option % 100);
                                            break;
                                        case 9:
                                            itemTable.messages[(kind >= 20 ? 4 : 3)] += " Agility+" + itemTable.scaleByType(itemTable.blocked[id], option % 100);
                                            break;
                                    }
                                } else {
                                    itemTable.messages[(kind >= 20 ? 4 : 3)] += " 0";
                                }
                            }
                        } else if (itemTable.decodedFields[0] == 2) {
                            // Class 2 items get one level line, decodedFields[1] + 1 followed by
                            // Cap, placed just after the reserved lines.
                            itemTable.lineCount = labelCount + offsetLines + 1;
                            offsetLines++;
                            itemTable.messages = new String[itemTable.lineCount];
                            itemTable.messages[offsetLines - 1] = "" + (itemTable.decodedFields[1] + 1) + " Cap";
                        } else {
                            itemTable.lineCount = labelCount + offsetLines;
                            itemTable.messages = new String[itemTable.lineCount];
                        }

                        // Kind 20 shows the sell price: the eva build halves the price first, then
                        // class 1 items take four fifths and others a quarter. Example: price 100
                        // gives 80 or 25, and 40 or 12 when halved.
                        if (kind == 20) {
                            int mult = 1;
                            if (evaEdition) {
                                mult = 2;
                            }
                            if (itemTable.decodedFields[0] == 1) {
                                itemTable.messages[0] = "Gia:" + ((itemTable.positions[id] / mult) * 4 / 5);
                            } else {
                                itemTable.messages[0] = "Gia:" + ((itemTable.positions[id] / mult) / 4);
                            }
                        } else if (kind == 21) {
                            int mult = 1;
                            if (evaEdition) {
                                mult = 2;
                            }
                            if (playerState != null && playerState.playMenu != null && playerState.playMenu.mode == 3) {
                                itemTable.messages[0] = "Gia:" + ((itemTable.positions[id] / mult) * 4) + " Ma thong bao:" + getItemValue(id);
                            } else {
                                itemTable.messages[0] = "Gia:" + ((itemTable.positions[id] / mult) * 4);
                            }
                        }

                    } else {
                        itemTable.lineCount = labelCount;
                        offsetLines = 0;
                        // Kind 13 keeps an extra blank first line
                        if (kind == 13) {
                            itemTable.lineCount = labelCount + 1;
                            offsetLines = 1;
                        }
                        itemTable.messages = new String[itemTable.lineCount];
                    }

                    // Scrolling starts again at the first line for each new text.
                    itemTable.startLine = 0;
                    itemTable.label = null;
                    itemTable.label = decodeModifiedUtf8(nameBuf, size);

                    // Only labelCount lines are read; they fill the slots after the header lines
                    // built above.
                    for (int i = offsetLines; i < itemTable.lineCount; i++) {
                        raw.read(buf, 0, 1);
                        byte[] lineBuf = new byte[buf[0]];
                        raw.read(lineBuf, 0, buf[0]);
                        itemTable.messages[i] = decodeModifiedUtf8(lineBuf, buf[0]);
                    }
                    if (kind == 13) {
                        itemTable.messages[0] = "";
                    }
                    break;
                }
                case 16: { // Quest
                    // quest0.gqt has 48-byte records, 4 bytes into storyQuestBytes and 11 ints
                    // into storyQuestInts, so id 3 starts at byte 144.
                    raw = PlayerState.openStream(getClass(), "/dat/quest0.gqt");
                    raw.skip(id * 0x30);
                    raw.read(playerState.storyQuestBytes, 0, 4);
                    byte[] qBuf = new byte[44];
                    raw.read(qBuf, 0, qBuf.length);
                    int offset = 0;
                    for (int i = 0; i < 11; i++) {
                        playerState.storyQuestInts[i] = RecordStores.readInt(qBuf, offset);
                        offset += 4;
                    }
                    break;
                }
                case 17: { // Quest
                    // questIndex picks the file: 0 reads quest1.gqt and 1 reads quest2.gqt.
                    if (questIndex == 0) {
                        raw = PlayerState.openStream(getClass(), "/dat/quest1.gqt");
                    } else if (questIndex == 1) {
                        raw = PlayerState.openStream(getClass(), "/dat/quest2.gqt");
                    }
                    // Layout: a count byte N, N groups of 4 bytes, then N groups of 11 ints; each
                    // quest state starts at 0.
                    raw.read(buf, 0, 1);
                    playerState.sideQuestCount = buf[0];
                    playerState.sideQuestStates = new byte[buf[0]];
                    playerState.sideQuestBytes = new byte[buf[0]][4];
                    playerState.sideQuestInts = new int[buf[0]][11];
                    for (int i = 0; i < playerState.sideQuestCount; i++) {
                        playerState.sideQuestStates[i] = 0;
                        raw.read(playerState.sideQuestBytes[i], 0, 4);
                    }
                    for (int i = 0; i < playerState.sideQuestCount; i++) {
                        byte[] qBuf = new byte[44];
                        raw.read(qBuf, 0, qBuf.length);
                        int offset = 0;
                        for (int j = 0; j < 11; j++) {
                            playerState.sideQuestInts[i][j] = RecordStores.readInt(qBuf, offset);
                            offset += 4;
                        }
                    }
                    break;
                }
                case 19: { // Scenario
                    raw = PlayerState.openStream(getClass(), "/dat/scenario.gsn");
                    // Offset table as in kind 0, then a 3-byte header: bag quest id (0 for a story
                    // script), stage or source, and step count.
                    raw.skip(id * 4);
                    raw.read(buf, 0, 4);
                    int offset = RecordStores.readInt(buf, 0);
                    raw.skip(offset);
                    raw.read(buf, 0, 3);
                    // A negative second byte leaves the script empty (length 0) for every id
                    // except 0.
                    if (buf[1] < 0 && id != 0) {
                        playerState.sceneRunner.length = 0;
                        break;
                    }
                    if (buf[0] == 0) {
                        // A story script with a second byte of 0 or more runs only at that story
                        // stage.
                        if (buf[1] > -1 && playerState.storyStage != buf[1]) {
                            playerState.sceneRunner.length = 0;
                            break;
                        }
                        for (int i = 0; i < 5; i++) {
                            // The first free stage event slot records 229 minus id, so id 29
                            // stores 200, which is -56 as a byte. option 1 skips the record.
                            if (playerState.stageEventTiles[i] == 0 && option != 1) {
                                playerState.stageEventTiles[i] = (byte) (0xe5 - id);
                                break;
                            }
                        }
                    } else {
                        // A bag script runs only if a bag entry has this quest id and source; that
                        // entry's event tile records 229 minus id.
                        boolean found = false;
                        for (int i = 0; i < playerState.bagCount; i++) {
                            if (playerState.bagQuestIds[i] == buf[0] && buf[1] > -1 && playerState.bagQuestSources[i] == buf[1]) {
                                found = true;
                                playerState.bagEventTiles[i] = (byte) (0xe5 - id);
                                break;
                            }
                        }
                        if (!found) {
                            playerState.sceneRunner.length = 0;
                            break;
                        }
                    }
                    playerState.sceneRunner.length = buf[2];
                    playerState.sceneRunner.opcodes = new byte[buf[2]];
                    playerState.sceneRunner.operands = new int[buf[2]];
                    playerState.sceneRunner.counts = new byte[buf[2]];
                    playerState.sceneRunner.modes = new byte[buf[2]];
                    playerState.sceneRunner.timers = new byte[buf[2]];
                    // Each step is 8 bytes: opcode, a 4-byte operand, count, mode and timer.
                    for (int i = 0; i < playerState.sceneRunner.length; i++) {
                        buf = null;
                        buf = new byte[8];
                        raw.read(buf, 0, buf.length);
                        playerState.sceneRunner.opcodes[i] = buf[0];
                        playerState.sceneRunner.operands[i] = RecordStores.readInt(buf, 1);
                        playerState.sceneRunner.counts[i] = buf[5];
                        playerState.sceneRunner.modes[i] = buf[6];
                        playerState.sceneRunner.timers[i] = buf[7];
                    }
                    break;
                }
            }
            raw.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (raw != null) {
                    raw.close();
                }
            } catch (Exception e) {
            }
        }
        // A collection runs after each call, whether the read succeeded or not.
        System.gc();
    }
    /**
     * Item ids of the five equipped slots; initCharStats allocates them with the refine and bonus
     * arrays.
     */
    int[] equippedIds            = null;
    /**
     * Which list the info or settings panel hands back to on -6: 0 the title menu, 1 the play
     * menu, -1 none.
     */
    int focusTarget            = -1;
                      // Option states edited in the settings menu
    byte cursorDir             = 0;
    // Compared with GameConfig.settingValues before a method does its work

    public void loadImages(int type, String name, int slot, int offset) {
        // Reads an .ida pack: a 4-byte count N, N 4-byte sizes, then N images back to back. type
        // picks the destination; some types allocate it with N entries, others write into an array
        // the caller already made.
        if(GameCanvas.guardD != GameConfig.settingValues[12])
            return;
        Image targetImages[] = null;
        byte[] buffer = new byte[4];
        DataInputStream stream = null;
        try {
            Class cls = getClass();
            StringBuffer pathBuffer = new StringBuffer();
            pathBuffer.append("/img/");
            pathBuffer.append(name);
            String path = pathBuffer.toString();
            stream = new DataInputStream(PlayerState.openStream(cls, path));
            stream.readFully(buffer, 0, 4);
            int count = RecordStores.readInt(buffer, 0);
            switch(type) {
                case 3:
                    targetImages = playerState.tileSheets;
                    break;

                case 18:
                    // Type 18 makes a one-entry array in the sprite slot and decodes a single
                    // entry into it.
                    playerState.tileImages[slot] = new Image[1];
                    targetImages = playerState.tileImages[slot];
                    break;

                case 13:
                    targetImages = cursorImages;
                    break;

                case 14:
                    targetImages = playerState.heroImages;
                    break;

                case 15:
                    targetImages = playerState.images;
                    break;

                case 17:
                    targetImages = buttonImages;
                    break;

                case 12:
                    targetImages = playerState.levelImages;
                    break;

                case 2:
                    targetImages = playerState.tileImages[slot];
                    break;

                case 7:
                    playerState.icons = new Image[count];
                    targetImages = playerState.icons;
                    break;

                case 8:
                    playerState.panelImages = new Image[count];
                    targetImages = playerState.panelImages;
                    break;

                case 21:
                    playerState.bannerImages = new Image[count];
                    targetImages = playerState.bannerImages;
                    break;

                case 11:
                    menuScreen.images[slot] = new Image[count];
                    targetImages = menuScreen.images[slot];
                    break;

                case 16:
                    menuScreen.icons[slot] = new Image[count];
                    targetImages = menuScreen.icons[slot];
                    break;

                case 0:
                    playerState.tileImages[slot] = new Image[count];
                    targetImages = playerState.tileImages[slot];
                    break;

                case 1:
                    playerState.slotSheets[slot] = new Image[count];
                    targetImages = playerState.slotSheets[slot];
                    break;

                case 6:
                    playerState.playMenu.panelImages[slot] = new Image[count];
                    targetImages = playerState.playMenu.panelImages[slot];
                    break;

                case 22:
                    menuScreen.previewImages = new Image[count];
                    targetImages = menuScreen.previewImages;
                    break;

                case 10:
                    images = new Image[count];
                    targetImages = images;
                    break;

                case 19:
                    iconImages = new Image[count];
                    targetImages = iconImages;
                    break;

                case 20:
                    bgImages = new Image[count];
                    targetImages = bgImages;
                    break;
            }
            // All sizes are read first so any entry can be reached by skipping the ones before it.
            int sizes[] = new int[count];
            for(int n = 0; n < count; n++) {
                stream.readFully(buffer, 0, 4);
                sizes[n] = RecordStores.readInt(buffer, 0);
            }

            // These types decode only the entry at "offset"; the others decode every entry
            if(type == 3 || type == 4 || type == 12 || type == 13 || type == 14 || type == 15 || type == 17 || type == 18) {
                // Single-entry types decode entry offset into targetImages[slot], or into [0] for
                // type 18. Example: loadChunk's type 17 call for speaker 6 decodes entry 4 (6 / 4
                // * 4) into buttonImages[6].
                for(int n = 0; n < offset; n++)
                    stream.skipBytes(sizes[n]);

                buffer = new byte[sizes[offset]];
                stream.readFully(buffer, 0, sizes[offset]);
                if(type == 18)
                    targetImages[0] = Image.createImage(buffer, 0, sizes[offset]);
                else
                    targetImages[slot] = Image.createImage(buffer, 0, sizes[offset]);
                buffer = null;
            } else {
                // Other types decode every entry, placing entry n at n + offset.
                for(int n = 0; n < count; n++) {
                    buffer = new byte[sizes[n]];
                    stream.readFully(buffer, 0, sizes[n]);
                    targetImages[n + offset] = Image.createImage(buffer, 0, sizes[n]);
                    buffer = null;
                }
            }
            stream.close();
            buffer = null;
        } catch(IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if(stream != null)
                    stream.close();
            } catch(Exception ignored) {}
        }
    }

    /**
     * Keys of the help and info panel. -6 closes it and clears the selection in the list it came
     * from; -4/54 and -3/52 step through help records 0 to 8, reloading the text each time; -2/56
     * and -1/50 scroll by 4 lines on the title menu and by 5 in game.
     */
    public void handleInfoKey(int keyCode) {
        if(GameConfig.settingValues[8] != charStatsKey)
            return;
        switch(keyCode) {
        case -6:
            hoverButton = -1;
            if(focusTarget == 0)
                menuScreen.selectedItem = -1;
            else if(focusTarget == 1)
                playerState.playMenu.selectedIndex = -1;
            focusTarget = -1;
            break;

        case -4:
        case 54:
            // The hover cycles through 0..8 with wrap, and each change calls loadRecord(22, ...).
            hoverButton++;
            if(hoverButton > 8)
                hoverButton = 0;
            loadRecord(22, hoverButton, 0, 0);
            break;

        case -3:
        case 52:
            hoverButton--;
            if(hoverButton < 0)
                hoverButton = 8;
            loadRecord(22, hoverButton, 0, 0);
            break;

        case -2:
        case 56:
            if(menuScreen != null)
                scrollDown(4);
            else
                scrollDown(5);
            break;

        case -1:
        case 50:
            if(menuScreen != null)
                scrollUp(4);
            else
                scrollUp(5);
            break;
        }
    }

    /**
     * Moves the settings row highlight with wrap inside 0 to 2; -6 clears it.
     */
    public void handleSettingsCursorKey(int keyCode) {
        if (GameConfig.settingValues[10] != gateDialog) {
            return;
        }

        switch (keyCode) {
        case -2:
        case 56:
            this.hoverButton++;
            if (this.hoverButton > 2) {
                this.hoverButton = 0;
            }
            break;
        case -1:
        case 50:
            this.hoverButton--;
            if (this.hoverButton < 0) {
                this.hoverButton = 2;
            }
            break;
        case -6:
            this.hoverButton = -1;
            break;
        }
    }

    /**
     * Settings keys. -4/54 and -3/52 step the value in the highlighted row (0 music, 1 vibration,
     * 2 speed); -1/50 and -2/56 move between rows with wrap; -6 closes the panel, applies the
     * speed and saves. The stepping keys expect hoverButton to hold a row.
     */
    public void handleSettingsKey(int keyCode) {
        int n = 3;
        if (GameConfig.settingValues[8] != charStatsKey) {
            return;
        }

        switch (keyCode) {
            case -4:
            case 54:
                // Row 0 uses 1 for music on and 0 for off: stepping past 1 wraps to 0 and releases
                // the MIDI player.
                this.optionValues[this.hoverButton]++;
                if (this.hoverButton == 0) {
                    if (this.optionValues[this.hoverButton] > 1) {
                        this.optionValues[this.hoverButton] = 0;
                        this.soundPlayer.releaseMidi();
                        this.soundPlayer.musicEnabled = false;
                    } else {
                        this.soundPlayer.musicEnabled = true;
                    }
                    break;
                } else if (this.hoverButton == 1) {
                    if (this.optionValues[this.hoverButton] > 1) {
                        this.optionValues[this.hoverButton] = 0;
                    }
                    // Turning vibration on calls vibrate(500) as a sample.
                    if (this.optionValues[this.hoverButton] == 0) {
                        this.soundPlayer.vibrationEnabled = false;
                    } else {
                        this.soundPlayer.vibrationEnabled = true;
                        this.soundPlayer.vibrate(500);
                    }
                    break;
                } else if (this.hoverButton == 2) {
                    // Speed wraps within 0 to n - 1, that is 0 to 2; it takes effect when -6 calls
                    // updateFrameDelay.
                    if (this.optionValues[this.hoverButton] > n - 1) {
                        this.optionValues[this.hoverButton] = 0;
                    }
                    break;
                }
                break;
            case -3:
            case 52:
                // Stepping down from 1 turns music off and releases MIDI; going below 0 wraps to 1
                // and turns music on.
                this.optionValues[this.hoverButton]--;
                if (this.hoverButton == 0) {
                    if (this.optionValues[this.hoverButton] < 0) {
                        this.optionValues[this.hoverButton] = 1;
                        this.soundPlayer.musicEnabled = true;
                    } else {
                        this.soundPlayer.releaseMidi();
                        this.soundPlayer.musicEnabled = false;
                    }
                    break;
                } else if (this.hoverButton == 1) {
                    if (this.optionValues[this.hoverButton] < 0) {
                        this.optionValues[this.hoverButton] = 1;
                    }
                    if (this.optionValues[this.hoverButton] == 0) {
                        this.soundPlayer.vibrationEnabled = false;
                    } else {
                        this.soundPlayer.vibrationEnabled = true;
                        this.soundPlayer.vibrate(500);
                    }
                    break;
                } else if (this.hoverButton == 2) {
                    if (this.optionValues[this.hoverButton] < 0) {
                        this.optionValues[this.hoverButton] = (byte) (n - 1);
                    }
                    break;
                }
                break;
            case -1:
            case 50:
                // Up and down move through rows 0, 1 and 2 and wrap at both ends.
                if (this.hoverButton == 0) {
                    this.hoverButton = 2;
                } else {
                    this.hoverButton--;
                }
                break;
            case -2:
            case 56:
                if (this.hoverButton == 2) {
                    this.hoverButton = 0;
                } else {
                    this.hoverButton++;
                }
                break;
            // -6 applies the speed and saves the settings; on the title menu it also drops
            // menuScreen.images[1].
            case -6:
                this.hoverButton = -1;
                this.updateFrameDelay();
                this.loadOrSaveSettings(2);
                if (this.focusTarget == 0) {
                    this.menuScreen.selectedItem = -1;
                    this.menuScreen.images[1] = null;
                } else if (this.focusTarget == 1) {
                    this.playerState.playMenu.selectedIndex = -1;
                }
                this.focusTarget = -1;
                break;
        }
    }

    /**
     * Moves back by step lines; going below 0 wraps to the start of the last page. Example:
     * lineCount 11 and step 4 give (10 / 4) * 4 = 8.
     */
    public void scrollUp(int step) {
        if(GameConfig.settingValues[12] != guardD)
            return;
        itemTable.startLine -= step;
        if(itemTable.startLine < 0)
            itemTable.startLine = (itemTable.lineCount - 1) / step * step;
    }

    /**
     * Moves on by step lines and wraps to 0 at or past lineCount; prints both values to standard
     * output.
     */
    public void scrollDown(int step) {
        if(GameConfig.settingValues[12] != guardD)
            return;
        itemTable.startLine += step;
        System.out.println((new StringBuffer()).append("m_pObjDB.m_nStrInfoSLine : ").append(itemTable.startLine).toString());
        System.out.println((new StringBuffer()).append("m_pObjDB.m_nStrInfoMaxLine : ").append(itemTable.lineCount).toString());
        if(itemTable.startLine >= itemTable.lineCount)
            itemTable.startLine = 0;
    }

    /**
     * Like scrollDown without output, but it wraps only above lineCount, so startLine can stop at
     * lineCount.
     */
    public void scrollForward(int step) {
        if (arrayKey != GameConfig.settingValues[11]) {
            return;
        }
        itemTable.startLine += step;
        int maxLine = itemTable.lineCount;
        if (itemTable.startLine > maxLine) {
            itemTable.startLine = 0;
        }
    }

    /**
     * Starts a new game in the highlighted slot: the menu is reset and hidden, the next load is
     * marked as a first load, and state 9 starts loading. questIndex takes the hero page.
     */
    public void enterLevel() {

        if(GameConfig.settingValues[12] != GameCanvas.guardD)
            return;
        saveSlot = hoverButton;
        hoverButton = -1;
        menuScreen.selectedItem = -1;
        // cursorLocked hides the loading percentage during this load.
        cursorLocked = true;
        questIndex = currentPage;
        menuScreen.reset();
        menuScreen.visible = false;
        menuScreen.state = -1;
        menuScreen.rawData = new byte[1][];
        menuScreen.intData = new int[1][];
        menuScreen.tick = 0;
        menuScreen.elapsed = 0;
        firstLoad = true;
        autoAdvance = true;
        cursorDir = 0;
        changeState(9);
    }

    /**
     * Keys of the save slot menu. mode 0 is new game, 1 load, and other modes a confirm flow. The
     * confirm keys act on hoverButton, left and right change the hero page in mode 0, and up and
     * down move among slots 0 to 2.
     */
    public void handleSlotMenuKey(int mode, int keyCode) {
        if(GameCanvas.arrayKey != GameConfig.settingValues[11])
            return;
        switch(keyCode) {
        case -7:
        case -5:
        case 53:
            if(mode == 0) {
                // With no slot highlighted, the confirm key asks message 98 in a yes/no box.
                if(hoverButton < 0) {
                    setDialogMessage(98, 2);
                    break;
                }
                saveSlot = hoverButton;
                // An occupied slot first asks message 120, which setDialogMessage forces to layout
                // 2; an empty one starts at once.
                if(hasSlotSave(hoverButton)) {
                    setDialogMessage(120, 2);
                } else {
                    enterLevel();
                }
            } else if(mode == 1) {
                // Loading an empty slot shows message 43 instead.
                if(hasSlotSave(hoverButton)) {
                    saveSlot = hoverButton;
                    restoreLevel();
                } else {
                    setDialogMessage(43, 0);
                }
            } else {
                if(hasSlotSave(hoverButton)) {
                    setDialogMessage(42, 1);
                } else {
                    lastInput = 100;
                    setDialogMessage(89, 1);
                }
            }
            break;

        default:
            break;

        case -4:
        case 54:
            if(mode == 0) {
                if(hoverButton < 0) {
                    currentPage++;
                    // There are two pages, 0 and 1. rollStats is called even when a slot is
                    // highlighted and the page did not change.
                    if(currentPage > 1)
                        currentPage = 0;
                }
                menuScreen.rollStats(currentPage);
            }
            break;

        case -3:
        case 52:
            if(mode == 0) {
                if(hoverButton < 0) {
                    currentPage--;
                    if(currentPage < 0)
                        currentPage = 1;
                }
                menuScreen.rollStats(currentPage);
            }
            break;

        case -1:
        case 50:
            // && binds tighter than ||: modes 1 and 2 always move, mode 0 only while a slot is
            // already highlighted.
            if(mode == 1 || mode == 0 && hoverButton > -1 || mode == 2) {
                hoverButton--;
                if(hoverButton < 0)
                    hoverButton = 2;
            }
            break;

        case -2:
        case 56:
            if(mode == 1 || mode == 0 && hoverButton > -1 || mode == 2) {
                hoverButton++;
                if(hoverButton > 2)
                    hoverButton = 0;
            }
            break;

        // 42 is Canvas.KEY_STAR; it rolls the current page's stats again.
        case 42:
            if(mode == 0)
                menuScreen.rollStats(currentPage);
            break;
        }
    }

    /**
     * slotHeaders holds five ints per save slot; slot 2, for example, uses slotHeaders[10..14]. Entry 1
     * being zero or not selects questIndex 0 or 1. When entry 4 is -1, cursorDir comes from entry
     * 3 and spawnPoint is reset.
     */
    public void restoreLevel() {
      if(GameCanvas.drawKey != GameConfig.settingValues[13])
          return;

      if(slotHeaders[1 + saveSlot * 5] == 0) {
          questIndex = 0;
      } else {
          questIndex = 1;
      }
      if(slotHeaders[4 + saveSlot * 5] == -1) {
          cursorDir = (byte) slotHeaders[3 + saveSlot * 5];
          spawnPoint = 0;
      }
      // The menu stops animating while the load runs.
      menuScreen.state = -1;
      menuScreen.tick = 0;
      menuScreen.elapsed = 0;
      // firstLoad false sends load step 0 through the full map sequence 10 to 95 instead of the
      // intro.
      firstLoad = false;
      autoAdvance = false;
      // The restored hero keeps his saved tile: placePlayer's next call takes no spawn point.
      spawnInitialized = false;
      changeState(9);
  }

    public void drawTextList(int x, int y, int offsetY, int pageSize, int arrowX, int arrowY, int style, boolean focused) {
        if(GameCanvas.gateReleaseKey != GameConfig.settingValues[9])
            return;
        int row = 0;
        int total;
        int end;
        // These layouts draw a title above the lines, so one more row is counted
        if((style == 6 && playerState != null && !playerState.playMenu.expanded) || style == 8) {
            total = itemTable.lineCount + 1;
            end = itemTable.startLine + pageSize;
            if(end > total)
                end = total;
        } else {
            total = itemTable.lineCount;
            end = itemTable.startLine + pageSize;
            if(end > total)
                end = total;
        }
        for(int line = itemTable.startLine; line < end; line++) {
            if(style == 0) {
                drawText(itemTable.messages[line], x + 16 + 1 + 5, y + row * 20 + offsetY + 6, 16252878);
            } else if(style == 1) {
                drawText(itemTable.messages[line], x, y + row * 20 + offsetY, 7216689);
            } else if(style == 2) {
                if(playerState.playMenu.level == 1)
                    drawCenteredText(itemTable.label, 0, y - 40 + offsetY + 5 + 4 + 3, getItemColor(itemIds[playerState.playMenu.selectedIndex]));
                else
                    drawCenteredText(itemTable.label, 0, y - 40 + offsetY + 5 + 4 + 3, getItemColor(equipItemIds[playerState.playMenu.selectedIndex]));
                drawText(itemTable.messages[line], x - 2, y + row * 20 + offsetY + 5 + 4 - 1, 7216689);
            } else if(style == 3) {
                if(focused)
                    drawText(itemTable.messages[line], x - 2, y + row * 20 + offsetY + 5, 16045535);
                else
                    drawText(itemTable.messages[line], x - 2, y + row * 20 + offsetY + 5, 7216689);
            } else if(style == 4 || style == 9) {
                drawText(itemTable.messages[line], x - 2, y + row * 20 + offsetY + 5, 7216689);
            } else if(style == 5) {
                drawText(itemTable.messages[line], x + 10 + 5, y + row * 20 + offsetY - 10 + 3, 13024908);
            } else if(style == 6) {
                int titleShift = 0;
                if(playerState.playMenu.expanded) {
                    int expandedShift = 12;
                    if(playerState.playMenu.selectedIndex < 0)
                        drawCenteredText(itemTable.label, 0, y - 0 + offsetY + 5 + 4, getItemColor(equippedIds[playerState.playMenu.level - 1]));
                    else
                        drawCenteredText(itemTable.label, 0, y - 0 + offsetY + 5 + 4, getItemColor(stockIds[playerState.playMenu.selectedIndex]));
                    drawText(itemTable.messages[line], x - 2, y + row * 20 + offsetY + 5 + 24 + expandedShift, 7216689);
                } else if(line == 0) {
                    if(playerState.playMenu.selectedIndex < 0)
                        drawCenteredText(itemTable.label, 0, y - 0 + offsetY + 5 + 4, getItemColor(equippedIds[playerState.playMenu.level - 1]));
                    else
                        drawCenteredText(itemTable.label, 0, y - 0 + offsetY + 5 + 4, getItemColor(stockIds[playerState.playMenu.selectedIndex]));
                    drawText(itemTable.messages[0], x - 2, y + 20 + offsetY + 5 + 4 + titleShift, 7216689);
                } else {
                    drawText(itemTable.messages[line - 1], x - 2, y + row * 20 + offsetY + 5 + 4 + titleShift, 7216689);
                }
            } else if(style == 7) {
                drawText(itemTable.messages[line], x - 2, y + row * 20 + offsetY + 5, 16242654);
            } else if(style == 8) {
                if(line == 0) {
                    if(playerState.playMenu.level == 1)
                        drawCenteredText(itemTable.label, 0, y - 0 + offsetY + 5 + 4, getItemColor(itemIds[playerState.playMenu.selectedIndex]));
                    else
                        drawCenteredText(itemTable.label, 0, y - 0 + offsetY + 5 + 4, getItemColor(equipItemIds[playerState.playMenu.selectedIndex]));
                    drawText(itemTable.messages[0], x - 2, y + 20 + offsetY + 5 + 4, 7216689);
                } else
                    drawText(itemTable.messages[line - 1], x - 2, y + row * 20 + offsetY + 5 + 4, 7216689);
            }
            row++;
        }
        // Pages are rounded up: 7 lines at 2 per page give 4.
        int pages = total / pageSize;
        if(total % pageSize > 0)
            pages++;
        int page = 0;
        if(style == 5 || style == 0 || style == 4 || style == 6 || style == 2) {
            // The current page counts from 1 and rounds up: startLine 4 with pageSize 2 gives 5 /
            // 2 = 2, plus 1 for the remainder, so page 3.
            page = (itemTable.startLine + 1) / pageSize;
            if((itemTable.startLine + 1) % pageSize > 0)
                page++;
            // row is reused after the line loop as a y shift for the style 5 page numbers.
            if(pageSize == 2)
                row = -14;
        }
        if(focused) {
            if(style == 0) {
                if(pages > 1) {
                    drawFrame(x + 14 - 5, y + offsetY - 5, 142, 98, 11440739);
                    // The last drawScrollBar argument is startLine divided by a fixed step per style
                    // (4 here). It matches the current page only when pageSize equals that step.
                    drawScrollBar(x + 104 + 13 + 23, y + offsetY, 6, 88, 1, 1154265, 11440739, 0, pages, itemTable.startLine / 4);
                }
            } else if(style == 3) {
                if(pages > 1)
                    drawScrollBar(x + 135 + 30, y + offsetY - 11, 5, 43, 0, 16230979, 0, 0, pages, itemTable.startLine / 2);
            } else if(style == 4) {
                if(pages > 1)
                    if(playerState.playMenu.wideLayout)
                        drawScrollBar(x + 106 + 33 + 24, y + offsetY - 2 + 4, 5, 85, 0, 16230979, 0, 0, pages, itemTable.startLine / 5);
                    else
                        drawScrollBar(x + 106 + 15, y + offsetY - 2 + 8, 5, 85, 0, 16230979, 0, 0, pages, itemTable.startLine / 5);
            } else if(style == 5) {
                // Style 5 shows the page, the 5 by 7 cell at x 50 of the same digit strip, and the
                // page count.
                drawNumber(images[1], 91 + x - 3 + 15, -10 + offsetY + y + row + 10, 5, 7, page, -1, -1);
                drawImageRegion(images[1], 96 + x - 3 + 15, -10 + offsetY + y + row + 10, 50, 0, 5, 7);
                drawNumber(images[1], 102 + x - 3 + 15, -10 + offsetY + y + row + 10, 5, 7, pages, 1, -1);
                if(pages > 1)
                    drawScrollBar(x + 74 + 48, y + offsetY + 32 - 38, 4, 32, 0, 16230979, 4144959, 0, pages, itemTable.startLine / 2);
            } else if(style == 7) {
                if(pages > 1)
                    drawScrollBar(x + 135 + 35, y + offsetY - 11, 5, 43, 0, 16230979, 0, 0, pages, itemTable.startLine / 2);
            } else if(style == 8 || style == 6) {
                if(pages > 1)
                    if(style == 8)
                        drawScrollBar(x + 74 + 15 + 52 + 30, y + offsetY + 32 - 23 + 10, 4, 32, 0, 16749056, 6763520, 513, pages, itemTable.startLine / 3);
                    else if(style == 6)
                        drawScrollBar(x + 74 + 15 + 52 + 25, y + offsetY + 32 - 23, 4, 52, 0, 16749056, 6763520, 513, pages, itemTable.startLine / 3);
            } else if(style == 9 && pages > 1)
                drawScrollBar(x + 138 + 4 + 28, y + offsetY - 13 + 3, 5, 38, 0, 16230979, 0, 0, pages, itemTable.startLine / 2);
        } else if(playerState.playMenu.expanded && pages > 1)
            if(style == 6) {
                drawNumber(images[1], 91 + x - 3 + 15 + 28 - 5, -15 + offsetY + y + 47, 5, 7, page, -1, -1);
                drawImageRegion(images[1], 96 + x - 3 + 15 + 28 - 5, -15 + offsetY + y + 47, 50, 0, 5, 7);
                drawNumber(images[1], 102 + x - 3 + 15 + 28 - 5, -15 + offsetY + y + 47, 5, 7, pages, 1, -1);
            } else {
                drawNumber(images[1], 91 + x - 3 + 15 + 28 - 5, -15 + offsetY + y + 10, 5, 7, page, -1, -1);
                drawImageRegion(images[1], 96 + x - 3 + 15 + 28 - 5, -15 + offsetY + y + 10, 50, 0, 5, 7);
                drawNumber(images[1], 102 + x - 3 + 15 + 28 - 5, -15 + offsetY + y + 10, 5, 7, pages, 1, -1);
            }
        // Two-line pages of styles 0, 1, 2 and 5 get arrow cells 5 and 10 from the frame sheets
        // when there is more than one page.
        if(pageSize == 2 && style != 3 && style != 4 && style != 6 && style != 7 && style != 8 && style != 9) {
            // Scroll arrows
            int shift = 0;
            if(pages > 1) {
                if(style == 5)
                    shift = 10;
                drawFrame(5, 80 + x + arrowX - 2 + shift, 17 + y + offsetY + arrowY);
                drawFrame(10, 88 + x + arrowX - 2 + shift, 17 + y + offsetY + arrowY);
            }
        }
    }

    /**
     * Draws the three settings rows with left and right arrows and the current value images; the
     * selected row uses one colour on the title menu and another in game.
     */
    public void drawMenu(Image[] imagesMoi, int screenX, int screenY, int selectedRow) {
        if(PlayerState.skipDrawing())
            return;
        if(GameConfig.settingValues[10] != gateDialog)
            return;
        int rowShift = 7;
        // Rows 0 to 2: sound, vibration and speed, 24 px apart
        for(int row = 0; row < 3; row++) {
                int color;
                if(row == selectedRow) {
                    if(menuScreen != null)
                        color = 16762710;
                    else
                        color = 7019569;
                } else {
                    color = 15990732;
                }
                drawText(settingLabels[row], 16 + screenX, 39 + screenY + row * 24 + 4 + rowShift, color);
                drawFrame(8, 66 + screenX, 41 + screenY + row * 24 + 6 + rowShift);
                drawFrame(9, 101 + screenX, 41 + screenY + row * 24 + 6 + rowShift);
        }
        // Options 0 and 1 are 0 or 1, so these pick imagesMoi[2] or imagesMoi[3].
        drawImageClipped(imagesMoi[2 + optionValues[0]], 77 + screenX + 3, 41 + screenY + 0 + 4 + rowShift);
        drawImageClipped(imagesMoi[2 + optionValues[1]], 77 + screenX + 3, 41 + screenY + 24 + 4 + rowShift);

        // Speed 0, 1 and 2 show imagesMoi[4], [5] and [6]; other values show no image.
        if(optionValues[2] == 0) {
            drawImageClipped(imagesMoi[4], 74 + screenX, 41 + screenY + 48 + 4 + rowShift);
        } else if(optionValues[2] == 1) {
            drawImageClipped(imagesMoi[5], 74 + screenX, 41 + screenY + 48 + 4 + rowShift);
        } else if(optionValues[2] == 2) {
            drawImageClipped(imagesMoi[6], 74 + screenX, 41 + screenY + 48 + 4 + rowShift);
        }
    }
	/**
	 * Money shown in the confirm box and stored in the slot record.
	 */
	int gold = 0;
	int defenseBonus2 = 0;
	byte dialogMode2 = 0;
	/**
	 * Lock timer per dungeon, four entries, saved with the game state.
	 */
	int[] dungeonLockTimers;
	/**
	 * Speaker number per talk entry, -1 when the file byte is 255.
	 */
	int[] talkSpeakers;
	/**
	 * First line on screen within the current talk entry; advancePage moves it two at a time.
	 */
	int talkLine;
	int talkEntry;
	int talkEntryCount;
	/**
	 * Kind passed to loadChunk, kept until resetDialog: 1 and 2 run processMenuAction, -2 starts a
	 * new game, and -1 means none.
	 */
	int dialogMode;
	/**
	 * Per talk entry, the mob found through the entry header.
	 */
	Player[] enemies;
	/**
	 * Stored and restored with the slot record.
	 */
	int mapIndex = 0;
	/**
	 * First two ints of the game-state record.
	 */
	int dataVersion = 0;
	int dataSize = 0;
 // Each method runs only while its key matches the entry in GameConfig.settingValues.

	public void drawCredits() {
		if (charStatsKey != GameConfig.settingValues[8]) {
			return;
		}
		String[] credits = { "Nha xuat ban:", "Vh by demoteam (forum.example)", "Phat trien cong nghe", "Phat trien:",
				"Demo Studio", "Tu van cong nghe", "(dien dan", "Demo)", "URL :", "Forum.example", "Vh by:",
				"demoteam", "Dien thoai", "Demoteam", "" };
		this.graphics.setColor(16252878);

		for (int line = hoverButton * 5; line < hoverButton * 5 + 5; line++) {
			this.graphics.drawString(credits[line], 55, 119 + 20 * (line % 5) - 16, 0);
		}

		String pageText = new StringBuffer().append("(").append(hoverButton + 1).append("/").append("3)").toString();
		this.graphics.drawString(pageText, centerX, baseY + 45, 0x10 | 1);
	}

	public void advancePage() {
		if (drawKey != GameConfig.settingValues[13]) {
			return;
		}

		// Two lines per page: an entry of 5 lines advances after the third call (talkLine 6 >= 5).
		talkLine += 2;

		if (talkLine >= talkLineCounts[talkEntry]) {
			talkLine = 0;
			talkEntry++;

			// After the last entry the talk closes through resetDialog.
			if (talkEntry >= talkEntryCount) {
				this.resetDialog();
			} else if (talkLine >= talkLineCounts[talkEntry]) {
				this.advancePage();
			}
		}
	}

	/**
	 * Closes the talk: runs the follow-up chosen by dialogMode, refreshes scripts if asked, then
	 * drops the talk arrays and the face, name and overlay caches so the next talk reloads them.
	 */
	public void resetDialog() {
		if (arrayKey != GameConfig.settingValues[11]) {
			return;
		}
		// The sceneId 21 talk in mode 1 switches PlayerState to mode 1 or 5 by altFace, sets flagE
		// and shows message 7.
		if (playerState.sceneId == 21 && dialogMode == 1) {
			int mode;

			if (altFace) {
				mode = 1;
			} else {
				mode = 5;
			}

			playerState.changeMode((byte) mode);
			playerState.flagE = 1;
			this.setDialogMessage(7, 0);
		} else if (dialogMode > 0 && dialogMode < 3) {
			playerState.processMenuAction();
		} else if (dialogMode == -2) {
			this.firstLoad = true;
			this.autoAdvance = true;
			this.changeState(9);
		}

		if (playerState.refreshPending) {
			playerState.updateScripts();
			playerState.refreshPending = false;
		}

		this.talkLineCounts = null;
		this.textPages = null;
		dialogMode = -1;
		this.talkShown = false;
		this.talkSpeakers = null;
		this.mapData = null;
		this.enemies = null;

		for (int idx = 0; idx < 11; idx++) {
			this.cursorImages[idx] = null;
		}

		for (int idx = 0; idx < 107; idx++) {
			this.dialogTexts[idx] = null;
		}

		for (int idx = 0; idx < 16; idx++) {
			this.buttonImages[idx] = null;
		}

		System.gc();
	}

	/**
	 * kind below 100 loads talk index from talk.gtr and makes it the current talk; kind 100 and
	 * above loads speaker index (name and face number) from face.gfr plus its images. A negative
	 * index does nothing.
	 */
	public void loadChunk(int kind, int index) {
		if (gateDialog != GameConfig.settingValues[10]) {
			return;
		}

		if (index < 0) {
			return;
		}

		System.gc();
		InputStream stream = null;

		try {
			byte[] buf = new byte[4];

			if (kind < 100) {
				// dialogMode and talkKind take the kind before the checks below, so a skipped load
				// still changes them.
				dialogMode = kind;
				talkKind = kind;

				// The hero state (the character talked to) is saved for processMenuAction even when
				// the check below then skips loading, and dialogMode is already changed by then.
				if (dialogMode == 1 || dialogMode == 2) {
					this.playerState.talkPartner = this.playerState.player.attached;
				}

				// In menuState 3 while the map is shown, no talk is loaded.
				if (this.playerState != null && this.playerState.menuState == 3 && this.playerState.showMap) {
					stream = null;
					return;
				}

				this.talkIndex = index;
				stream = PlayerState.openResource(this.getClass(), "/dat/talk.gtr");

				// The file starts with a table of 4-byte offsets, one per entry.
				stream.skip(index * 4);
				stream.read(buf, 0, 4);
				stream.skip(RecordStores.readInt(buf, 0));
				stream.read(buf, 0, 1);
				this.talkEntryCount = buf[0];
				this.textPages = new char[this.talkEntryCount][][];
				this.talkSpeakers = new int[this.talkEntryCount];
				this.mapData = new byte[this.talkEntryCount];
				this.enemies = new Player[this.talkEntryCount];

				this.talkLineCounts = new int[this.talkEntryCount];
				// Each entry is a speaker byte, a 2-byte header, a line count and the lines, each
				// led by a length byte.
				for (int entry = 0; entry < this.talkEntryCount; entry++) {
					stream.read(buf, 0, 1);
					this.talkSpeakers[entry] = RecordStores.toUnsigned(buf[0]);

					if (this.talkSpeakers[entry] > 254) {
						this.talkSpeakers[entry] = -1;
					}

					stream.read(buf, 0, 2);

					int header = RecordStores.readShort(buf, 0);

					// Headers above 60000 carry no digit. Otherwise header 12345 stores 5 and
					// looks up mob 234 (12345 % 10000 / 10).
					if (header > 60000) {
						this.mapData[entry] = -1;
					} else {
						this.mapData[entry] = (byte) (header % 10);
					}

					if (dialogMode > -1) {
						this.enemies[entry] = (Player) this.playerState.findMobById(header % 10000 / 10);
					}

					stream.read(buf, 0, 1);

					byte count = buf[0];

					this.textPages[entry] = new char[count][];
					this.talkLineCounts[entry] = count;

					for (int line = 0; line < count; line++) {
						stream.read(buf, 0, 1);

						byte[] textBytes = new byte[buf[0]];

						stream.read(textBytes, 0, textBytes.length);

						// Lines are trimmed and kept as char arrays for drawCharText.
						String text = this.decodeModifiedUtf8(textBytes, buf[0]).trim();
						this.textPages[entry][line] = new char[text.length()];
						text.getChars(0, text.length(), this.textPages[entry][line], 0);
					}
				}

				stream.close();

				// Speakers whose name is not cached yet are loaded through the face branch.
				if (dialogMode > -1) {
					for (int entry = 0; entry < this.talkEntryCount; entry++) {
						if (this.talkSpeakers[entry] > -1 && this.dialogTexts[this.talkSpeakers[entry]] == null) {
							this.loadChunk(100, this.talkSpeakers[entry]);
						}
					}
				}

				// On a first load the talk is prepared but not shown.
				if (this.firstLoad) {
					this.talkShown = false;
				} else {
					this.talkShown = true;
				}

				this.talkLine = 0;
				this.talkEntry = 0;
			} else {
				stream = PlayerState.openResource(this.getClass(), "/dat/face.gfr");

				stream.skip(index * 4);
				stream.read(buf, 0, 4);
				stream.skip(RecordStores.readInt(buf, 0));
				stream.read(buf, 0, 1);

				byte[] textBytes = new byte[buf[0]];

				stream.read(textBytes, 0, buf[0]);
				this.dialogTexts[index] = this.decodeModifiedUtf8(textBytes, buf[0]);
				stream.read(buf, 0, 1);
				this.faceIds[index] = buf[0];
				stream.close();

				// Faces load into cursorImages at the face number; speakers 0 to 15 also get their
				// hero overlay, entry index / 4 * 4 of c/hero.ida.
				if (this.faceIds[index] > -1) {
					if (this.cursorImages[this.faceIds[index]] == null) {
						this.loadImages(13, "c/face.ida", this.faceIds[index], this.faceIds[index]);
					}

					if (index < 16 && this.buttonImages[index] == null) {
						this.loadImages(17, "c/hero.ida", index, index / 4 * 4);
					}
				}
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (Exception ex) {
			}
		}

		System.gc();
	}

	/**
	 * Returns from to to - 1 when from < to. nextInt() >>> 1 is never negative and Java's % keeps
	 * the dividend's sign, so the negative divisor from - to acts like to - from: randomRange(0,
	 * 4) gives 0 to 3. Equal bounds return 0, not from.
	 */
	public int randomRange(int from, int to) {
		if (arrayKey != GameConfig.settingValues[11]) {
			return 0;
		}

		if (from == to) {
			return 0;
		}

		return (this.random.nextInt() >>> 1) % (from - to) + from;
	}

	/**
	 * mode 1 loads the 14 settings bytes or, with no record, sets and saves defaults; mode 2 saves
	 * them. Every mode ends by passing them to the sound player.
	 */
	public final void loadOrSaveSettings(int mode) {
		if (gateDialog != GameConfig.settingValues[10]) {
			return;
		}

		switch (mode) {
		case 1:
			byte[] saved = RecordStores.loadRecord(new StringBuffer().append(storeName).append(".mcf").toString(), -1, -1);

			if (saved != null) {
				// The stored record must hold at least 14 bytes.
				System.arraycopy(saved, 0, this.optionValues, 0, 14);
			} else {
				// Defaults: bytes 0 to 4 at 1 (music, vibration, speed and two more), byte 5 only
				// in the eva build, and bytes 6 to 13 at 0, which marks all three save slots
				// empty.
				this.optionValues[0] = 1;
				this.optionValues[1] = 1;
				this.optionValues[2] = 1;
				this.optionValues[3] = 1;
				this.optionValues[4] = 1;

				if (this.evaEdition) {
					this.optionValues[5] = 1;
				} else {
					this.optionValues[5] = 0;
				}

				this.optionValues[6] = 0;
				this.optionValues[7] = 0;
				this.optionValues[8] = 0;
				this.optionValues[9] = 0;
				this.optionValues[10] = 0;
				this.optionValues[11] = 0;
				this.optionValues[12] = 0;
				this.optionValues[13] = 0;
				this.loadOrSaveSettings(2);
			}

			break;

		case 2:
			RecordStores.saveRecord(new StringBuffer().append(storeName).append(".mcf").toString(), -1, -1,
					this.optionValues, 0, this.optionValues.length);
		}

		this.soundPlayer.applySettings(this.optionValues);
	}

	/**
	 * Writes the slot header and bag of saveSlot to storeName1.s. Each slot has two copies, types
	 * 3 and 4; optionValues[9 + 2 * saveSlot] names the one written last (1 or 2), and this call
	 * writes the other and then flips the marker.
	 */
	public void saveSlotData(int mode) {
		if (arrayKey != GameConfig.settingValues[11]) {
			return;
		}
		int pos = 0;

		String fileName = new StringBuffer().append(storeName).append("1.s").toString();
		int fileType;

		// Two record copies per slot; write the one not marked current.
		if (this.optionValues[9 + this.saveSlot * 2] == 2) {
			fileType = 3;
		} else {
			fileType = 4;
		}

		// 10 header bytes, 12 for three ints, 35 for five equipped entries and 1 for the capacity
		// make 58; each bag slot adds 7 (id, amount, code). With 36 slots that is 310.
		byte[] data = new byte[58 + this.inventoryCapacity * 7];

		// mode 0 takes the header from the running game; other modes take it from slotHeaders, and
		// mode 2 stops after marking it filled without writing.
		if (mode == 0) {
			RecordStores.writeInt(data, pos, this.currentPage);
			pos += 4;
			RecordStores.writeInt(data, pos, this.playerState.player.lifetime);
			pos += 4;
			data[pos++] = this.cursorDir;
			data[pos++] = this.playerState.sceneId;
		} else {
			// Non-zero modes take the header from the slot's cached row in slotHeaders, five ints per
			// slot, with element 0 marking the row as filled.
			RecordStores.writeInt(data, pos, this.slotHeaders[1 + this.saveSlot * 5]);
			pos += 4;
			RecordStores.writeInt(data, pos, this.slotHeaders[2 + this.saveSlot * 5]);
			pos += 4;
			data[pos++] = (byte) this.slotHeaders[3 + this.saveSlot * 5];
			data[pos++] = (byte) this.slotHeaders[4 + this.saveSlot * 5];
			this.slotHeaders[0 + this.saveSlot * 5] = 1;

			if (mode == 2) {
				return;
			}
		}

		RecordStores.writeInt(data, pos, this.mapIndex);
		pos += 4;
		RecordStores.writeInt(data, pos, this.gold);
		pos += 4;
		RecordStores.writeInt(data, pos, this.defenseBonus2);
		pos += 4;

		for (int idx = 0; idx < 5; idx++) {
			RecordStores.writeInt(data, pos, this.equippedIds[idx]);
			pos += 4;
			data[pos++] = (byte) this.equipRefineLevels[idx];
			RecordStores.writeShort(data, pos, this.equipBonusCodes[idx]);
			pos += 2;
		}

		data[pos++] = (byte) this.inventoryCapacity;

		for (int idx = 0; idx < this.inventoryCapacity; idx++) {
			RecordStores.writeInt(data, pos, this.itemIds[idx]);
			pos += 4;
			// Amounts are written as one byte and codes as shorts.
			data[pos++] = (byte) this.itemAmounts[idx];
			RecordStores.writeShort(data, pos, this.itemBonusCodes[idx]);
			pos += 2;
		}

		// A failed write says "Ko the luu lai" and leaves the markers on the copies already saved.
		if (!RecordStores.saveRecord(fileName, this.saveSlot, fileType, data, 0, data.length)) {
			this.setDialogMessage(37, 0);
			return;
		}

		// mode 0 also flips the game-state marker optionValues[8 + 2 * saveSlot], which
		// saveGameState read when it chose its copy, so saveGameState has to run before this call
		// for loadSaveData to find the copy just written.
		if (mode == 0) {
			if (this.optionValues[8 + this.saveSlot * 2] == 2) {
				this.optionValues[8 + this.saveSlot * 2] = 1;
			} else {
				this.optionValues[8 + this.saveSlot * 2] = 2;
			}
		}

		if (this.optionValues[9 + this.saveSlot * 2] == 2) {
			this.optionValues[9 + this.saveSlot * 2] = 1;
		} else {
			this.optionValues[9 + this.saveSlot * 2] = 2;
		}

		// The flipped markers are saved with the settings.
		this.loadOrSaveSettings(2);
	}

	/**
	 * Writes the whole game state of saveSlot to storeName0.s, alternating copies 1 and 2 by
	 * optionValues[8 + 2 * saveSlot]. loadSaveData reads the same fields in the same order, so a
	 * change to one must be mirrored in the other.
	 */
	public void saveGameState() {
		if (charStatsKey != GameConfig.settingValues[8]) {
			return;
		}
		int pos = 0;

		String fileName = new StringBuffer().append(storeName).append("0.s").toString();
		int fileType;

		// Marker 2 writes copy 1 and any other value copy 2; saveSlotData(0) flips the marker
		// afterwards.
		if (this.optionValues[8 + this.saveSlot * 2] == 2) {
			fileType = 1;
		} else {
			fileType = 2;
		}

		// With equipCapacity 12 this comes to 772 bytes plus sideQuestCount (the story switches).
		byte[] data = new byte[75 + this.equipCapacity * 5 + 60 + 480 + 4 + 1 + 1 + 4 + 4 + 20 + 36
				+ this.playerState.sideQuestCount + 5 + 12 + 9 + 1];
		// The writes fill the first 628 + sideQuestCount bytes: 75 for the header, 60 equipment,
		// 60 stats, 336 skills, 14 gates, 36 dungeons, 20 bag, the story switches, 5 stage tiles
		// and 22 closing bytes.
		RecordStores.writeInt(data, pos, this.dataVersion);
		pos += 4;
		RecordStores.writeInt(data, pos, this.dataSize);
		pos += 4;
		RecordStores.writeInt(data, pos, this.currentMapId);
		pos += 4;
		RecordStores.writeInt(data, pos, this.playerState.rewardTotal);
		pos += 4;
		RecordStores.writeInt(data, pos, this.playerState.nextLevelExp);
		pos += 4;
		RecordStores.writeInt(data, pos, this.playerState.player.maxHealth);
		pos += 4;
		RecordStores.writeInt(data, pos, this.playerState.maxEnergy);
		pos += 4;
		RecordStores.writeInt(data, pos, this.playerState.player.tileColumn);
		pos += 4;
		RecordStores.writeInt(data, pos, this.playerState.player.tileRow);
		pos += 4;
		RecordStores.writeInt(data, pos, this.playerState.player.health);
		pos += 4;
		RecordStores.writeInt(data, pos, this.playerState.moveY);
		pos += 4;
		data[pos++] = this.dialogMode2;

		for (int idx = 0; idx < 5; idx++) {
			RecordStores.writeInt(data, pos, this.playerState.equippedSkills[idx]);
			pos += 4;
		}

		for (int idx = 0; idx < 2; idx++) {
			RecordStores.writeInt(data, pos, this.playerState.quickItemIds[idx]);
			pos += 4;
			data[pos++] = (byte) this.playerState.quickItemCounts[idx];
		}

		for (int idx = 0; idx < this.equipCapacity; idx++) {
			RecordStores.writeInt(data, pos, this.equipItemIds[idx]);
			pos += 4;
			data[pos++] = (byte) this.equipCounts[idx];
		}

		for (int idx = 0; idx < 15; idx++) {
			RecordStores.writeInt(data, pos, this.playerState.stats[idx]);
			pos += 4;
		}

		// Each of the 28 skills takes three ints: rank, cooldown and progress.
		for (int idx = 0; idx < 28; idx++) {
			RecordStores.writeInt(data, pos, this.playerState.skillRanks[idx]);
			pos += 4;
			RecordStores.writeInt(data, pos, this.playerState.cooldowns[idx]);
			pos += 4;
			RecordStores.writeInt(data, pos, this.playerState.skillProgress[idx]);
			pos += 4;
		}

		RecordStores.writeInt(data, pos, this.playerState.gates[0]);
		pos += 4;
		data[pos++] = (byte) this.playerState.gates[1];
		data[pos++] = (byte) this.playerState.gates[2];
		RecordStores.writeInt(data, pos, this.playerState.gates[3]);
		pos += 4;
		RecordStores.writeInt(data, pos, this.playerState.gates[4]);
		pos += 4;

		for (int idx = 0; idx < 4; idx++) {
			data[pos++] = this.groupTypes[idx];
			RecordStores.writeInt(data, pos, this.dungeonLockTimers[idx]);
			pos += 4;
			RecordStores.writeInt(data, pos, this.dungeonRunCounts[idx]);
			pos += 4;
		}

		// Five bag entries of four bytes each: source, quest id, kill count and event tile.
		for (int idx = 0; idx < 5; idx++) {
			data[pos] = this.playerState.bagQuestSources[idx];
			data[pos + 1] = this.playerState.bagQuestIds[idx];
			data[pos + 2] = this.playerState.bagHuntKills[idx];
			data[pos + 3] = this.playerState.bagEventTiles[idx];
			pos += 4;
		}

		System.arraycopy(this.playerState.sideQuestStates, 0, data, pos, this.playerState.sideQuestCount);
		pos += this.playerState.sideQuestCount;

		for (int idx = 0; idx < 5; idx++) {
			data[pos++] = this.playerState.stageEventTiles[idx];
		}

		RecordStores.writeInt(data, pos, this.playerState.gameTime);
		pos += 4;
		data[pos++] = this.playerState.stageProgress;
		data[pos++] = this.playerState.storyStage;
		RecordStores.writeInt(data, pos, this.playerState.mapTime);
		pos += 4;
		data[pos++] = this.playerState.flagC;
		data[pos++] = this.playerState.flagD;
		data[pos++] = this.playerState.flagE;
		data[pos++] = this.playerState.flagF;
		data[pos++] = this.playerState.flagG;
		data[pos++] = this.playerState.flagH;
		data[pos++] = this.playerState.flagI;
		RecordStores.writeInt(data, pos, this.playerState.cameraTime);
		pos += 4;
		data[pos++] = this.gameStage;
		// A failed write shows message 37.
		if (!RecordStores.saveRecord(fileName, this.saveSlot, fileType, data, 0, data.length)) {
			this.setDialogMessage(37, 0);
		}

		data = null;
	}

	/**
	 * True when any slot's game-state marker is above 0.
	 */
	public boolean hasAnySave() {
		if (charStatsKey != GameConfig.settingValues[8]) {
			return false;
		}
		for (int slot = 0; slot < 3; slot++) {
			if (this.optionValues[8 + slot * 2] > 0) {
				return true;
			}
		}

		return false;
	}

	public boolean hasSlotSave(int slot) {
		if (arrayKey != GameConfig.settingValues[11]) {
			return false;
		}

		if (this.optionValues[8 + slot * 2] > 0) {
			return true;
		}

		return false;
	}

	/**
	 * Fills the cached header of each saved slot through loadSlot mode 2, then sets saveSlot back
	 * to 0.
	 */
	public void loadAllSlots() {
		if (gateDialog != GameConfig.settingValues[10]) {
			return;
		}

		for (int slot = 0; slot < 3; slot++) {
			if (this.hasSlotSave(slot)) {
				this.saveSlot = slot;
				this.loadSlot(2);
			}
		}

		this.saveSlot = 0;
	}

	/**
	 * Marks saveSlot empty by zeroing both its markers and its cached filled flag, and saves the
	 * settings.
	 */
	public void clearSlot() {
		if (drawKey != GameConfig.settingValues[13]) {
			return;
		}
		this.optionValues[8 + this.saveSlot * 2] = 0;
		this.optionValues[9 + this.saveSlot * 2] = 0;
		this.loadOrSaveSettings(2);
		this.slotHeaders[0 + this.saveSlot * 5] = 0;
	}

	/**
	 * Reads saveSlot's slot record, copy 3 when the marker is 1 and copy 4 otherwise, which after
	 * saveSlotData's flip is the copy it wrote. mode 0 restores the header into the game, other
	 * modes into slotHeaders, and mode 2 stops there.
	 */
	public void loadSlot(int mode) {
		if (gateReleaseKey != GameConfig.settingValues[9]) {
			return;
		}
		int pos = 0;

		String fileName = new StringBuffer().append(storeName).append("1.s").toString();
		int fileType;

		if (this.optionValues[9 + this.saveSlot * 2] == 1) {
			fileType = 3;
		} else {
			fileType = 4;
		}

		byte[] data = RecordStores.loadRecord(fileName, this.saveSlot, fileType);

		if (mode == 0) {
			this.currentPage = RecordStores.readInt(data, pos);
			pos += 4;
			this.playerState.player.lifetime = RecordStores.readInt(data, pos);
			pos += 4;
			this.cursorDir = data[pos++];
			this.playerState.sceneId = data[pos++];
		} else {
			this.slotHeaders[1 + this.saveSlot * 5] = RecordStores.readInt(data, pos);
			pos += 4;
			this.slotHeaders[2 + this.saveSlot * 5] = RecordStores.readInt(data, pos);
			pos += 4;
			this.slotHeaders[3 + this.saveSlot * 5] = data[pos++];
			this.slotHeaders[4 + this.saveSlot * 5] = data[pos++];
			this.slotHeaders[0 + this.saveSlot * 5] = 1;

			if (mode == 2) {
				return;
			}
		}

		this.mapIndex = RecordStores.readInt(data, pos);
		pos += 4;
		this.gold = RecordStores.readInt(data, pos);
		pos += 4;
		this.defenseBonus2 = RecordStores.readInt(data, pos);
		pos += 4;

		for (int idx = 0; idx < 5; idx++) {
			this.equippedIds[idx] = RecordStores.readInt(data, pos);
			pos += 4;
			this.equipRefineLevels[idx] = data[pos++];
			this.equipBonusCodes[idx] = RecordStores.readShort(data, pos);
			pos += 2;
		}

		// The saved capacity replaces inventoryCapacity before the bag arrays are rebuilt at that
		// size.
		this.inventoryCapacity = data[pos++];
		this.releaseTables();
		this.itemIds = new int[this.inventoryCapacity];
		this.itemAmounts = new int[this.inventoryCapacity];
		this.itemBonusCodes = new int[this.inventoryCapacity];

		for (int idx = 0; idx < this.inventoryCapacity; idx++) {
			this.itemIds[idx] = RecordStores.readInt(data, pos);
			pos += 4;
			this.itemAmounts[idx] = data[pos++];
			this.itemBonusCodes[idx] = RecordStores.readShort(data, pos);
			pos += 2;
		}
	}

    // Canvas for game drawing, save loading, menu building and state setup.
    int[] heroBaseStats;
    boolean loaded = false;
    // Integrity keys: each guarded method returns early unless its key matches the
    // corresponding entry of GameConfig.settingValues.

    // Reads the save record of the current slot field by field.
    public void loadSaveData() {
        if (gateDialog != GameConfig.settingValues[10]) {
            return;
        }
        int pos = 0;
        String path = storeName + 0 + ".s";
        int mode;
        if (optionValues[8 + saveSlot * 2] == 1) {
            mode = 1;
        } else {
            mode = 2;
        }
        // The file name always ends in "0.s"; the slot only reaches loadRecord as an argument. The
        // mode comes from optionValues at 8, 10 or 12 for slots 0, 1 and 2, which stays inside the
        // 14-byte array.
        byte[] data = RecordStores.loadRecord(path, saveSlot, mode);
        // Fields come back in the order saveGameState wrote them.
        dataVersion = RecordStores.readInt(data, pos);
        pos += 4;
        dataSize = RecordStores.readInt(data, pos);
        pos += 4;
        currentMapId = RecordStores.readInt(data, pos);
        pos += 4;
        playerState.rewardTotal = RecordStores.readInt(data, pos);
        pos += 4;
        playerState.nextLevelExp = RecordStores.readInt(data, pos);
        pos += 4;
        playerState.player.maxHealth = RecordStores.readInt(data, pos);
        pos += 4;
        playerState.maxEnergy = RecordStores.readInt(data, pos);
        pos += 4;
        playerState.player.tileColumn = RecordStores.readInt(data, pos);
        pos += 4;
        playerState.player.tileRow = RecordStores.readInt(data, pos);
        pos += 4;
        playerState.player.health = RecordStores.readInt(data, pos);
        pos += 4;
        playerState.moveY = RecordStores.readInt(data, pos);
        pos += 4;
        dialogMode2 = data[pos++];
        for (int idx = 0; idx < 5; idx++) {
            playerState.equippedSkills[idx] = RecordStores.readInt(data, pos);
            pos += 4;
        }
        for (int idx = 0; idx < 2; idx++) {
            playerState.quickItemIds[idx] = RecordStores.readInt(data, pos);
            pos += 4;
            playerState.quickItemCounts[idx] = data[pos++];
        }
        // The equipment arrays are rebuilt at equipCapacity, which the record does not store.
        releaseEquipTables();
        equipItemIds = new int[equipCapacity];
        equipCounts = new int[equipCapacity];
        for (int idx = 0; idx < equipCapacity; idx++) {
            equipItemIds[idx] = RecordStores.readInt(data, pos);
            pos += 4;
            equipCounts[idx] = data[pos++];
        }
        for (int idx = 0; idx < 15; idx++) {
            playerState.stats[idx] = RecordStores.readInt(data, pos);
            pos += 4;
        }
        for (int idx = 0; idx < 28; idx++) {
            playerState.skillRanks[idx] = RecordStores.readInt(data, pos);
            pos += 4;
            playerState.cooldowns[idx] = RecordStores.readInt(data, pos);
            pos += 4;
            playerState.skillProgress[idx] = RecordStores.readInt(data, pos);
            pos += 4;
        }
        playerState.gates[0] = RecordStores.readInt(data, pos);
        pos += 4;
        playerState.gates[1] = data[pos++];
        playerState.gates[2] = data[pos++];
        playerState.gates[3] = RecordStores.readInt(data, pos);
        pos += 4;
        playerState.gates[4] = RecordStores.readInt(data, pos);
        pos += 4;
        for (int idx = 0; idx < 4; idx++) {
            groupTypes[idx] = data[pos++];
            dungeonLockTimers[idx] = RecordStores.readInt(data, pos);
            pos += 4;
            dungeonRunCounts[idx] = RecordStores.readInt(data, pos);
            pos += 4;
        }
        // Any gate above -1 sets gateFlag.
        if (playerState.gates[0] > -1 || playerState.gates[1] > -1 || playerState.gates[2] > -1 || playerState.gates[3] > -1 || playerState.gates[4] > -1) {
            playerState.gateFlag = true;
        }
        // bagCount counts the bag entries whose quest id is above -1.
        playerState.bagCount = 0;
        for (int idx = 0; idx < 5; idx++) {
            playerState.bagQuestSources[idx] = data[pos];
            playerState.bagQuestIds[idx] = data[pos + 1];
            if (playerState.bagQuestIds[idx] > -1) {
                playerState.bagCount += 1;
            }
            playerState.bagHuntKills[idx] = data[pos + 2];
            playerState.bagEventTiles[idx] = data[pos + 3];
            pos += 4;
        }
        System.arraycopy(data, pos, playerState.sideQuestStates, 0, playerState.sideQuestCount);
        // Reading continues right after the raw block, so playerState.sideQuestCount must match the size
        // used when the save was written.
        int readPos = pos + playerState.sideQuestCount;
        for (int idx = 0; idx < 5; idx++) {
            playerState.stageEventTiles[idx] = data[readPos++];
        }
        playerState.gameTime = RecordStores.readInt(data, readPos);
        readPos += 4;
        playerState.stageProgress = data[readPos++];
        playerState.storyStage = data[readPos++];
        playerState.mapTime = RecordStores.readInt(data, readPos);
        readPos += 4;
        playerState.flagC = data[readPos++];
        playerState.flagD = data[readPos++];
        playerState.flagE = data[readPos++];
        playerState.flagF = data[readPos++];
        playerState.flagG = data[readPos++];
        playerState.flagH = data[readPos++];
        playerState.flagI = data[readPos++];
        playerState.cameraTime = RecordStores.readInt(data, readPos);
        readPos += 4;
        gameStage = data[readPos++];
        data = null;
    }

    /**
     * Drops and recreates the bag and equipment arrays at the current capacities; the new entries
     * start at 0.
     */
    public void allocateTables() {
        if (arrayKey != GameConfig.settingValues[11]) {
            return;
        }
        releaseTables();
        releaseEquipTables();

        itemIds = new int[inventoryCapacity];
        itemAmounts = new int[inventoryCapacity];
        itemBonusCodes = new int[inventoryCapacity];

        equipItemIds = new int[equipCapacity];
        equipCounts = new int[equipCapacity];
    }

    public void releaseTables() {
        if (guardD != GameConfig.settingValues[12]) {
            return;
        }
        itemIds = null;
        itemAmounts = null;
        itemBonusCodes = null;
    }

    public void releaseEquipTables() {
        if (arrayKey != GameConfig.settingValues[11]) {
            return;
        }
        equipItemIds = null;
        equipCounts = null;
    }

    /**
     * Creates the five equipped-slot arrays on the first call; later calls keep them as they are.
     */
    public void initCharStats() {
        if (PlayerState.isLockedA()) {
            return;
        }
        if (charStatsKey != GameConfig.settingValues[8]) {
            return;
        }
        if (equippedIds == null) {
            equippedIds = new int[5];
            equipRefineLevels = new int[5];
            equipBonusCodes = new int[5];
        }
    }

    /**
     * Fills stockIds with what a shop of type 0 to 7 offers, -1 marking empty or filtered entries.
     * Unless allowTypes13 is set, items whose colData kind is 1 or 3 are filtered out; unless
     * allowType2, kind 2 items.
     */
    public void buildMenu(int type, boolean allowTypes13, boolean allowType2) {
        if (PlayerState.isLockedB()) {
            return;
        }
        if (gateReleaseKey != GameConfig.settingValues[9]) {
            return;
        }
        // menuFlags is not cleared here. A type outside 0 to 7 leaves stockIds and menuValues null
        // while stockSize and menuFlags keep their previous values.
        stockIds = null;
        menuValues = null;
        switch (type) {
            case 0: {
                stockSize = 24;
                stockIds = new int[stockSize];
                menuValues = new int[stockSize];
                menuFlags = new int[stockSize];
                int idx = -1;
                for (int slot = 0; slot < stockSize; slot++) {
                    stockIds[slot] = -1;
                    menuValues[slot] = 0;
                    menuFlags[slot] = 0;
                }
                // Type 0 takes source slots 0 to 17 and 29 to 33, that is ids 2 to 19 and 31 to
                // 35, into entries 0 to 22; entry 23 stays -1.
                for (int slot = 0; slot < stockSize + 11; slot++) {
                    if (slot < 18 || (slot > 28 && slot < 34)) {
                        idx++;
                        stockIds[idx] = 2 + slot;
                        if (slot > 28 && slot < 34) {
                            stockIds[idx] = 2 + slot;
                        }
                        byte kind = itemTable.colData[stockIds[idx]];
                        if (!allowTypes13 && (kind == 1 || kind == 3)) {
                            stockIds[idx] = -1;
                        }
                        if (!allowType2 && kind == 2) {
                            stockIds[idx] = -1;
                        }
                    }
                }
                break;
            }
            case 1:
            case 2: {
                int limit;
                // Types 1 and 2 have 20 entries with 18 ids when only kinds 1 and 3 are allowed,
                // else 16 with 12; type 1 starts at id 36 and type 2 at 54.
                if (allowTypes13 && !allowType2) {
                    stockSize = 20;
                    limit = 18;
                } else {
                    stockSize = 16;
                    limit = 12;
                }
                stockIds = new int[stockSize];
                menuValues = new int[stockSize];
                menuFlags = new int[stockSize];
                for (int idx = 0; idx < stockSize; idx++) {
                    if (idx < limit) {
                        if (type == 1) {
                            stockIds[idx] = 36 + idx;
                        } else if (type == 2) {
                            stockIds[idx] = 54 + idx;
                        }
                        byte kind = itemTable.colData[stockIds[idx]];
                        if (!allowTypes13 && (kind == 1 || kind == 3)) {
                            stockIds[idx] = -1;
                        }
                        if (!allowType2 && kind == 2) {
                            stockIds[idx] = -1;
                        }
                    } else {
                        stockIds[idx] = -1;
                    }
                    menuValues[idx] = 0;
                    menuFlags[idx] = 0;
                }
                break;
            }
            case 3:
            case 4:
            case 5: {
                int limit;
                // Types 3, 4 and 5 start at ids 92, 72 and 112, filling 20 of 20 entries when only
                // kinds 1 and 3 are allowed, else 18 of 24.
                if (allowTypes13 && !allowType2) {
                    stockSize = 20;
                    limit = 20;
                } else {
                    stockSize = 24;
                    limit = 18;
                }
                stockIds = new int[stockSize];
                menuValues = new int[stockSize];
                menuFlags = new int[stockSize];

                for (int idx = 0; idx < stockSize; idx++) {
                    if (idx < limit) {
                        if (type == 3) {
                            stockIds[idx] = 92 + idx;
                        } else if (type == 4) {
                            stockIds[idx] = 72 + idx;
                        } else if (type == 5) {
                            stockIds[idx] = 112 + idx;
                        }
                        byte kind = itemTable.colData[stockIds[idx]];
                        if (!allowTypes13 && (kind == 1 || kind == 3)) {
                            stockIds[idx] = -1;
                        }
                        if (!allowType2 && kind == 2) {
                            stockIds[idx] = -1;
                        }
                    } else {
                        stockIds[idx] = -1;
                    }
                    menuValues[idx] = 0;
                    menuFlags[idx] = 0;
                }
                break;
            }
            case 6: {
                stockSize = 20;
                stockIds = new int[stockSize];
                menuValues = new int[stockSize];
                menuFlags = new int[stockSize];
                for (int idx = 0; idx < stockSize; idx++) {
                    // The limit equals stockSize, so every entry gets id 2 + idx, covering 2 to 21,
                    // before filtering.
                    if (idx < 20) {
                        stockIds[idx] = 2 + idx;
                        byte kind = itemTable.colData[stockIds[idx]];
                        if (!allowTypes13 && (kind == 1 || kind == 3)) {
                            stockIds[idx] = -1;
                        }
                        if (!allowType2 && kind == 2) {
                            stockIds[idx] = -1;
                        }
                    } else {
                        stockIds[idx] = -1;
                    }
                    menuValues[idx] = 0;
                    menuFlags[idx] = 0;
                }
                break;
            }
            case 7: {
                // Type 7 is a fixed 64-entry layout without filtering: entries 0 to 9 hold ids 20
                // to 29, entries 10 to 39 five groups of six starting at 48, 66, 86, 106 and 126,
                // and entries 40 to 59 ids 160 to 179; 60 to 63 stay -1.
                stockSize = 64;
                stockIds = new int[stockSize];
                menuValues = new int[stockSize];
                menuFlags = new int[stockSize];
                for (int idx = 0; idx < stockSize; idx++) {
                    stockIds[idx] = -1;
                    menuValues[idx] = 0;
                    menuFlags[idx] = 0;
                }

                for (int idx = 0; idx < 10; idx++) {
                    stockIds[idx] = 20 + idx;
                    stockIds[idx + 40] = 160 + idx;
                    stockIds[idx + 50] = 170 + idx;
                }
                for (int idx = 0; idx < 6; idx++) {
                    stockIds[idx + 10] = 48 + idx;
                    stockIds[idx + 16] = 66 + idx;
                    stockIds[idx + 22] = 86 + idx;
                    stockIds[idx + 28] = 106 + idx;
                    stockIds[idx + 34] = 126 + idx;
                }
                break;
            }
        }
    }

    /**
     * Clears the screen and shows Load:percent %; while loaded is false and PlayerState has a
     * level name, the name is drawn 32 px higher.
     */
    public void drawLoadProgress(int percent) {
        if (gateDialog != GameConfig.settingValues[10]) {
            return;
        }
        if (!loaded) {
            fillScreen(0);
        }
        if (playerState != null && playerState.levelName != null && !loaded) {
            drawCenteredText(playerState.levelName, 0, baseY - 7 - 25, 16777215);
            loaded = false;
        }
        drawCenteredText("Load:" + percent + " %", 0, baseY, 16050110);
    }

    // Draws one cell of the frame sprite sheets; indices above 2 use the second sheet.
    public void drawFrame(int index, int x, int y) {
        if (drawKey != GameConfig.settingValues[13]) {
            return;
        }
        int sheet = 0;
        if (index > 2) {
            sheet = 1;
        }
        drawImageRegion(images[sheet], x, y, extraPalette[index], extraIndex[index], extraTiles[index], extraLevel[index]);
    }

    /**
     * Draws the hero page panel of the slot menu: preview image, page arrows, four stat labels
     * with boxes and values from heroBaseStats, the portrait and a page-specific image. Outlines
     * use the five-argument drawFrame.
     */
    public void drawCharacterPanel(int x, int y) {
        if (drawKey != GameConfig.settingValues[13]) {
            return;
        }
        if (menuScreen.previewImages[currentPage] != null) {
            drawImageClipped(menuScreen.previewImages[currentPage], x + 38 + 15, y + 35 - 15);
        }

        drawFrame(x + 13 - 15, y + 31 - 20, 144, 127, 11440739);
        drawLineOffset(x + 13 - 15, y + 31 + 30, x + 13 - 15 + 114 + 28, y + 31 + 30, 11440739);
        //Ve mui ten
        drawImageClipped(menuScreen.images[0][18], x + 14 + 10 + 8 + 5, y + 61 - 13 - 15);
        drawImageClipped(menuScreen.images[0][19], x + 124 - 10 - 8 - 5, y + 61 - 13 - 15);

        //luc luong
        drawText("Luc luong", x + 20 + 5 - 15, y + 76 - 2, 16252878);
        drawText("Agile", x + 20 + 5 - 15, y + 100 - 2, 16252878);
        drawText("Vat ly", x + 20 + 63 - 5, y + 76 - 2, 16252878);
        drawText("Noi luc", x + 20 + 63 - 5, y + 100 - 2, 16252878);

        for (int row = 0; row < 2; row++) {
            drawFrame(x + 20 + 26 + 5, y + 76 + row * 14 + 10 * row, 11, 11, 11440739);
            fillRectOffset(x + 20 + 26 + 1 + 5, y + 76 + 1 + row * 14 + 10 * row, 9, 9, 10365957);
            drawFrame(x + 20 + 26 + 63 - 5 + 15, y + 76 + row * 14 + 10 * row, 11, 11, 11440739);
            fillRectOffset(x + 20 + 26 + 63 + 1 - 5 + 15, y + 76 + 1 + row * 14 + 10 * row, 9, 9, 10365957);
        }

        // heroBaseStats holds four values per page, so page 1 reads entries 4 to 7.
        drawNumber(menuScreen.images[2][1], x + 20 + 30 + 1 + 5, y + 76 + 3, 3, 5, heroBaseStats[currentPage * 4 + 0], 0, 0);
        drawNumber(menuScreen.images[2][1], x + 20 + 30 + 1 + 5, y + 90 + 3 + 10, 3, 5, heroBaseStats[currentPage * 4 + 1], 0, 0);
        drawNumber(menuScreen.images[2][1], x + 20 + 30 + 63 + 1 - 5 + 15, y + 76 + 3, 3, 5, heroBaseStats[currentPage * 4 + 2], 0, 0);
        drawNumber(menuScreen.images[2][1], x + 20 + 30 + 63 + 1 - 5 + 15, y + 90 + 3 + 10, 3, 5, heroBaseStats[currentPage * 4 + 3], 0, 0);

        drawFrame(4, 25 + x + 34 - 12 - 5, y + 106 + 17 + 2);
        drawImageClipped(portrait, x + 25 + 8 + 35 - 12 - 5, y + 106 + 17);
        if (currentPage == 0) {
            drawImageClipped(menuScreen.images[0][25], x + 85 + 48 - 15, y + 64 - 40);
        } else {
            drawImageClipped(menuScreen.images[0][26], x + 85 + 48 - 15, y + 64 - 40);
        }
    }

    /**
     * Draws the three save slots 43 px apart with the selected one outlined; slot texts are drawn
     * only while selected is above -1.
     */
    public void drawSaveSlotList(int selected, int x, int y) {
        if (drawKey != GameConfig.settingValues[13]) {
            return;
        }

        drawFrame(x + 13 - 15, y + 31 - 21, 144 + 0, 129, 11440739);
        drawLineOffset(x + 13 - 15, y + 31 + 28 + 1 - 7, x + 93 + 27 + 6 + 15, y + 31 + 28 + 1 - 7, 11440739);
        drawLineOffset(x + 13 - 15, y + 31 + 56 + 2 + 7, x + 93 + 27 + 6 + 15, y + 31 + 56 + 2 + 7, 11440739);
        String name = "";
        String value = "";
        if (selected > -1) {
            drawFrame(x + 13 - 15, y + 32 + selected * 43 - 21, 144, 42, 16763963);
            for (int slot = 0; slot < 3; slot++) {
                // Each slot header is 5 ints. Field 0 equal to 1 marks a filled slot, field 1
                // indexes martialArtNames (0 to 3), and field 2 packs tens and units.
                if (slotHeaders[0 + slot * 5] == 1) {
                    String mucText;
                    // A field 2 value of 23 shows 2Muc 3Cap, and 7 shows 0 muc 7Cap.
                    if ((slotHeaders[2 + slot * 5] / 10) > 0) {
                        mucText = String.valueOf(slotHeaders[2 + slot * 5] / 10) + "Muc";
                    } else {
                        mucText = "0 muc";
                    }
                    String capText = String.valueOf(slotHeaders[2 + slot * 5] % 10) + "Cap";
                    drawCenteredText(martialArtNames[slotHeaders[1 + slot * 5]], 1, y + 32 + slot * 43 - 16, selected == slot ? 16777215 : 5263921);
                    drawCenteredText(mucText + " " + capText, 1, y + 52 + slot * 43 - 16, selected == slot ? 16777215 : 5263921);
                } else {
                    // An unfilled record shows the plain slot name, so slot must stay below 3.
                    drawCenteredText(saveSlotNames[slot], 1, y + 34 + 6 + slot * 43 - 16, selected == slot ? 16777215 : 5263921);
                }
            }
        }
    }

    /**
     * A 150 px wide box centred on centerX, 66 + height tall and vertically centred on baseY.
     */
    public void drawDialogBox(int height) {
        if (gateDialog != GameConfig.settingValues[10]) {
            return;
        }
        if (highlighted) {
            drawFramedBox(centerX - 60 - 15, baseY - 33 - height / 2, 60 * 2 + 30, 66 + height, 16617984, 8344101, 16774622);
        } else {
            drawFramedBox(centerX - 60 - 15, baseY - 33 - height / 2, 60 * 2 + 30, 66 + height, 0, 14586384, 15123336);
        }
    }

    /**
     * Plain style: fill, three nested outlines, and the corner images images[16] to [19], whose
     * heights place the right-hand corners, so images has to be loaded.
     */
    public void drawFramedBox(int x, int y, int width, int height, int outerColor, int innerColor, int fillColor) {
        if (arrayKey != GameConfig.settingValues[11]) {
            return;
        }
        if (highlighted) {
            // In highlighted mode the box is drawn in the cut-corner window style (drawBorderedBox) with a
            // 5-pixel downward shift.
            drawBorderedBox(x, y + 5, width, height, outerColor, innerColor, fillColor);
        } else {
            fillRectOffset(x, y, width - 1, height - 1, fillColor);
            drawFrame(x + 1, y + 1, width - 2, height - 2, innerColor);
            drawFrame(x, y, width, height, outerColor);
            drawFrame(x + 2, y + 2, width - 4, height - 4, outerColor);
            drawImageClipped(images[16], x, y);
            drawImageClipped(images[17], x + width - images[17].getHeight(), y);
            drawImageClipped(images[18], x, y + height - 9);
            drawImageClipped(images[19], x + width - images[19].getHeight(), y + height - 9);
        }
    }

    /**
     * Cut-corner style: outlines shifted 2 px on alternate sides, then the same corner images.
     */
    public void drawBorderedBox(int x, int y, int width, int height, int outerColor, int innerColor, int fillColor) {
        if (drawKey != GameConfig.settingValues[13]) {
            return;
        }
        fillRectOffset(x + 1, y + 1, width - 2, height - 2, fillColor);
        drawFrame(x + 2, y, width - 4, height, outerColor);
        drawFrame(x + 1, y + 1, width - 2, height - 2, innerColor);
        drawFrame(x, y + 2, width, height - 4, outerColor);
        drawImageClipped(images[16], x, y);
        drawImageClipped(images[17], x + width - images[17].getHeight(), y);
        drawImageClipped(images[18], x, y + height - 9);
        drawImageClipped(images[19], x + width - images[19].getHeight(), y + height - 9);
    }

 /**
	 * Each public method below does nothing unless its key equals one slot of
	 * GameConfig.settingValues: 8 swapChoice, 9 swapChoiceAlt, 10 paintItemDetail, 11
	 * setDialogMessage, 12 paintMessage, 13 paintConfirm. Changing either side silently disables
	 * that method.
	 */

	public void paintMessage() {
		// only runs while the key matches the shared table
		if (guardD != GameConfig.settingValues[12]) {
			return;
		}
		int boxHeight = 60;
		if (dialogLines[2].length() == 0) {
			boxHeight = 30;
		} else if (dialogLines[3].length() == 0) {
			boxHeight = 60;
		} else if (dialogLines[4].length() == 0) {
			boxHeight = 80;
		}
		int shift = 0;
		int textColor;
		if (highlighted) {
			textColor = 7170412;
		} else {
			shift = 3;
			textColor = 3284239;
		}
		drawDialogBox(boxHeight);
		// With buttons, the highlighted style draws a strip behind them and the plain style an
		// inner panel.
		if (dialogChoice > -1) {
			if (highlighted) {
				fillRectOffset(centerX - 56 - 15, baseY + 8 + boxHeight / 2 - 2 - 10, 142, 30, 16771780);
				drawLineOffset(centerX - 56 - 15, baseY + 8 + boxHeight / 2 - 3 - 10, centerX - 57 + 112 + 15, baseY + 8 + boxHeight / 2 - 3 - 10, 8344101);
				drawLineOffset(centerX - 56 - 15, baseY + 8 + boxHeight / 2 - 2 + 20, centerX - 57 + 112 + 15, baseY + 8 + boxHeight / 2 - 2 + 20, 8344101);
			} else {
				fillRectOffset(centerX - 57 + 4 - 15, baseY - 33 - boxHeight / 2 + 6, 136, 24 + boxHeight, 15655086);
				drawFrame(centerX - 57 + 4 - 15, baseY - 33 - boxHeight / 2 + 6, 136, 24 + boxHeight, 0);
			}
		}
		if (dialogLines[1].length() == 0) {
			drawCenteredText(dialogLines[0], 1, baseY - 33 + 12, textColor);
		} else if (dialogLines[2].length() == 0) {
			drawCenteredText(dialogLines[0], 1, baseY - 34, textColor);
			drawCenteredText(dialogLines[1], 1, baseY - 34 + 24, textColor);
		} else if (dialogLines[3].length() == 0) {
			drawCenteredText(dialogLines[0], 1, baseY - 31 - 15, textColor);
			drawCenteredText(dialogLines[1], 1, baseY - 31 + 24 - 15, textColor);
			drawCenteredText(dialogLines[2], 1, baseY - 31 + 48 - 15, textColor);
		} else if (dialogLines[4].length() == 0) {
			drawCenteredText(dialogLines[0], 2, baseY - 33 + 11 + 3 - 15 - 4, textColor);
			drawCenteredText(dialogLines[1], 2, baseY - 33 + 11 + 3 + 15 - 15 - 4, textColor);
			drawCenteredText(dialogLines[2], 2, baseY - 33 + 11 + 3 + 30 - 15 - 4, textColor);
			drawCenteredText(dialogLines[3], 2, baseY - 33 + 11 + 3 + 45 - 15 - 4, textColor);
		} else {
			drawCenteredText(dialogLines[0], 1, baseY - 33 + 11 + 3 - 30 - 4, textColor);
			drawCenteredText(dialogLines[1], 1, baseY - 33 + 11 + 3 + 15 - 30 - 4, textColor);
			drawCenteredText(dialogLines[2], 1, baseY - 33 + 11 + 3 + 30 - 30 - 4, textColor);
			drawCenteredText(dialogLines[3], 1, baseY - 33 + 11 + 3 + 45 - 30 - 4, textColor);
			drawCenteredText(dialogLines[4], 1, baseY - 33 + 11 + 3 + 60 - 30 - 4, textColor);
			drawCenteredText(dialogLines[5], 1, baseY - 33 + 11 + 3 + 75 - 30 - 4, textColor);
		}
		switch (dialogChoice) {
		case 0:
			if (highlighted) {
				drawPanel(centerX - 21 - 10, baseY + 8 + boxHeight / 2 + shift - 10, 60, 26, 14483431, 6973024, true);
				drawCenteredText("Xac nhan", 0, baseY - 33 + 11 + 3 + 15 + 18 + boxHeight / 2 - 4 + shift - 7, 4267013);
				break;
			}
			fillRectOffset(centerX - 21 - 10, baseY + 8 + boxHeight / 2 + shift - 10, 60, 26, 3218440);
			drawFrame(centerX - 21 - 10, baseY + 8 + boxHeight / 2 + shift - 10, 60, 26, 14618112);
			drawCenteredText("Xac nhan", 0, baseY - 33 + 11 + 3 + 15 + 18 + boxHeight / 2 - 4 + shift - 7, 16764226);
			break;
		case 1:
		case 2:
			if (highlighted) {
				drawPanel(centerX - 21 - 26, baseY + 8 + boxHeight / 2 + shift - 10, 40, 26, 14483431, 6973024, dialogChoice == 1);
				drawPanel(centerX - 21 + 25, baseY + 8 + boxHeight / 2 + shift - 10, 40, 26, 14483431, 6973024, dialogChoice == 2);
				drawCenteredText("Co", -26, baseY - 33 + 11 + 3 + 15 + 18 + boxHeight / 2 - 4 + shift - 7, dialogChoice == 1 ? 4267013 : 6182212);
				drawCenteredText("Ko co", 25, baseY - 33 + 11 + 3 + 15 + 18 + boxHeight / 2 - 4 + shift - 7, dialogChoice == 2 ? 4267013 : 6182212);
				break;
			}
			fillRectOffset(centerX - 21 - 26, baseY + 8 + boxHeight / 2 + shift - 10, 40, 26, 3218440);
			fillRectOffset(centerX - 21 + 25, baseY + 8 + boxHeight / 2 + shift - 10, 40, 26, 3218440);
			// The outline moves 51 px right for choice 2.
			drawFrame(centerX - 21 - 26 + 51 * (dialogChoice - 1), baseY + 8 + boxHeight / 2 + shift - 10, 40, 26, 14618112);
			drawCenteredText("Co", -26, baseY - 33 + 11 + 3 + 15 + 18 + boxHeight / 2 - 4 + shift - 7, dialogChoice == 1 ? 16764226 : 9277513);
			drawCenteredText("Ko co", 25, baseY - 33 + 11 + 3 + 15 + 18 + boxHeight / 2 - 4 + shift - 7, dialogChoice == 2 ? 16764226 : 9277513);
			break;
		default:
			break;
		}
	}

	/**
	 * Toggles a yes/no box between its two buttons; a single-button box (0) or a closed one is
	 * left alone.
	 */
	public void swapChoice() {
		if (charStatsKey != GameConfig.settingValues[8]) {
			return;
		}
		if (dialogChoice == 1) {
			dialogChoice = 2;
		} else if (dialogChoice == 2) {
			dialogChoice = 1;
		}
	}

	/**
	 * The same toggle as swapChoice, behind a different key.
	 */
	public void swapChoiceAlt() {
		if (gateReleaseKey != GameConfig.settingValues[9]) {
			return;
		}
		if (dialogChoice == 1) {
			dialogChoice = 2;
		} else if (dialogChoice == 2) {
			dialogChoice = 1;
		}
	}

	public void setDialogMessage(int code, int layout) {
		if (arrayKey != GameConfig.settingValues[11]) {
			return;
		}
		if (code == 120 || code == 90) {
			layout = 2;
		} else if (layout == 2) {
			layout = 1;
		}
		dialogChoice = layout;
		for (int line = 1; line < 6; line++) {
			dialogLines[line] = "";
		}
		switch (code) {
		case 0:
			dialogLines[0] = "Luu";
			break;
		case 1:
			dialogLines[0] = "De thoat khoi";
			dialogLines[1] = "Menu chinh";
			break;
		case 2:
			dialogLines[0] = "Ko noi nao";
			break;
		case 3:
			dialogLines[0] = "Thieu vo Token";
			dialogLines[1] = "Co the ko mua";
			break;
		case 4:
			dialogLines[0] = "Vo ma thong bao ko day du";
			break;
		case 5:
			dialogLines[0] = "Cheats ko the su dung";
			break;
		case 6:
			dialogLines[0] = "Ko du khong gian";
			dialogLines[1] = "Nhiem vu ko thanh cong";
			this.soundPlayer.vibrate(500);
			break;
		case 7:
			dialogLines[0] = "Lam nhiem vu";
			this.soundPlayer.vibrate(500);
			break;
		case 8:
			dialogLines[0] = "Xong !";
			this.soundPlayer.vibrate(500);
			break;
		case 9:
			dialogLines[0] = "Thieu tien!";
			break;
		case 10:
			dialogLines[0] = "Da dc ban !";
			break;
		case 11:
			dialogLines[0] = "Co the ko mua !";
			break;
		case 12:
			dialogLines[0] = "Da dc ban !";
			break;
		case 13:
			dialogLines[0] = "Co the ko ban !";
			break;
		case 14:
			dialogLines[0] = "Ko co muc nao";
			break;
		case 15:
			dialogLines[0] = "Trong viec thuc hanh dong cua";
			dialogLines[1] = "Co the ko nhap";
			break;
		case 16:
			dialogLines[0] = "Tieu dung lua chon";
			dialogLines[1] = "1000\u4e24\u3002";
			dialogLines[2] = "Dc thuc hien ?";
			break;
		case 17:
			dialogLines[0] = "San xuat thanh cong";
			break;
		case 18:
			dialogLines[0] = "San xuat ko thanh cong";
			this.soundPlayer.vibrate(500);
			break;
		case 19:
			dialogLines[0] = "Khoan phim tat";
			break;
		case 20:
			dialogLines[0] = "Chat lieu thieu sot";
			break;
		case 21:
			dialogLines[0] = this.martialArtNames[2];
			dialogLines[1] = "San xuat thanh cong";
			break;
		case 22:
			dialogLines[0] = "San xuat ko thanh cong";
			this.soundPlayer.vibrate(500);
			break;
		case 23:
			dialogLines[0] = "Nhanh chong dang nhap cac mat hang";
			break;
		case 24:
			dialogLines[0] = "Co the ko su dung";
			dialogLines[1] = "Cac muc";
			break;
		case 25:
			dialogLines[0] = "Huy nhiem vu";
			dialogLines[1] = ", se co hinh phat";
			dialogLines[2] = "Co nen huy bo ?";
			break;
		case 26:
			dialogLines[0] = "Ko the huy bo";
			break;
		case 27:
			dialogLines[0] = "Ko co thiet bi";
			break;
		case 28:
			dialogLines[0] = "Khoan ko du";
			break;
		case 29:
			dialogLines[0] = "Co nen mua ?";
			break;
		case 30:
			dialogLines[0] = "Thong tin can thiet de mua";
			// The price comes from the title menu's selected price entry, so this code needs
			// menuScreen.
			dialogLines[1] = new StringBuffer().append(this.menuScreen.prices[this.menuScreen.selected]).append("Tien").toString();
			dialogLines[2] = "Mua no";
			break;
		case 31:
			dialogLines[0] = "Loai bo";
			break;
		case 32:
			dialogLines[0] = "Ko quy dinh";
			dialogLines[1] = "Place";
			break;
		case 33:
			dialogLines[0] = "Ban muon tiet kiem ?";
			break;
		case 34:
			dialogLines[0] = "Co chap nhan cac nhiem vu ?";
			break;
		case 35:
			dialogLines[0] = "Co the ko su dung";
			dialogLines[1] = "Cac loai vu khi";
			break;
		case 36:
			dialogLines[0] = "Ko the su dung vo thuat";
			break;
		case 37:
			dialogLines[0] = "Ko the luu lai";
			break;
		case 38:
			dialogLines[0] = "Hoc tap vo thuat";
			break;
		case 39:
			dialogLines[0] = "Cap ko day du";
			break;
		case 40:
			dialogLines[0] = "Du vo nghe thuat tan cong ?";
			break;
		case 41:
			dialogLines[0] = "Co the ko su dung";
			break;
		case 43:
			dialogLines[0] = "Ko luu lai";
			dialogLines[1] = "File";
			break;
		case 44:
			dialogLines[0] = "Co the ko giao dich";
			dialogLines[1] = "Tim";
			break;
		case 47:
			dialogLines[0] = "Ko mua";
			dialogLines[1] = "Tim";
			break;
		case 48:
			dialogLines[0] = "Co nen huy bo viec ban ?";
			break;
		case 53:
			dialogLines[0] = "Chuan bi";
			break;
		case 54:
			dialogLines[0] = "Beta dau";
			dialogLines[1] = "Quay tro lai lang";
			break;
		case 55:
			dialogLines[0] = "Ko co du khong gian";
			dialogLines[1] = "Nhung ko co du thoi gian";
			dialogLines[2] = "Nhiem vu ko thanh cong";
			this.soundPlayer.vibrate(500);
			break;
		case 58:
			dialogLines[0] = "Co the ko mua";
			break;
		case 59:
			dialogLines[0] = "Khoan day";
			break;
		case 60:
			dialogLines[0] = "Xong !";
			dialogLines[1] = "Thoat khoi trinh don chinh";
			break;
		case 64:
			dialogLines[0] = "De su dung van chuyen ko ?";
			break;
		case 65:
			dialogLines[0] = "Co the ko di chuyen";
			break;
		case 66:
			// The required level is five times the next levelTable entry in the play menu's row.
			dialogLines[0] = new StringBuffer().append("Can").append(this.playerState.playMenu.levelTable[this.playerState.playMenu.row][this.playerState.playMenu.cursor + 1] * 5)
					.append("Cap").toString();
			dialogLines[1] = "Them ne tranh";
			break;
		case 67:
			dialogLines[0] = "Thanh cong nghe nghiep";
			dialogLines[1] = "Vo nghe thuat rut lui trong ...";
			break;
		case 68:
			dialogLines[0] = "Nhiem vu trong tien trinh";
			dialogLines[1] = "Co the cac muc ko dc loai bo";
			break;
		case 69:
			dialogLines[0] = "Dung chon de tranh nhung loi";
			dialogLines[1] = "Ko the su dung viec van chuyen";
			dialogLines[2] = "Xin vui long chon ne tranh";
			break;
		case 70:
			dialogLines[0] = "Cac cong viec da day";
			dialogLines[1] = "Ko the truy cap";
			dialogLines[2] = "Boi nhiem vu";
			break;
		case 80:
			dialogLines[0] = "Cho su song lai ?";
			break;
		case 84:
			dialogLines[0] = "De huy bo viec tam giu no ?";
			break;
		case 85:
			dialogLines[0] = "Quay tro lai menu chinh";
			break;
		case 95:
			dialogLines[0] = "De tim hieu de ben le";
			break;
		case 98:
			dialogLines[0] = "Ban co chac chan ban chon ?";
			break;
		case 102:
			dialogLines[0] = "Cho du dich ?";
			break;
		case 103:
			dialogLines[0] = "Co nen mua ?";
			break;
		case 105:
			dialogLines[0] = "Tham gia ?";
			break;
		case 109:
			dialogLines[0] = "Dat so";
			break;
		case 120:
			dialogLines[0] = "Luu";
			dialogLines[1] = "Tro choi dc loai bo";
			dialogLines[2] = "Tiep tuc ?";
			break;
		case 200:
			dialogLines[0] = "Ket noi ko thanh cong";
			break;
		case 206:
			dialogLines[0] = "Ko luu lai";
			dialogLines[1] = "Thong tin";
			break;
		default:
			break;
		}
	}

	/**
	 * The eva flag picks equipItemIds instead of itemIds, both indexed by playerState.playMenu.cursor.
	 */
	public void paintItemDetail(boolean eva) {
		// Draws the amount panel: item icon on the left, the amount between arrow icons, and a Huy
		// button.
		if (gateDialog != GameConfig.settingValues[10]) {
			return;
		}
		int shiftY = -3;
		drawDialogBox(0);
		drawImageRegion(images[1], centerX - 59 + 47, baseY - 33 + 22 + shiftY, 86, 0, 7, 7);
		drawImageClipped(playerState.playMenu.icons[1][27], centerX - 59 + 80, baseY - 33 + 15 + shiftY);
		drawImageClipped(playerState.playMenu.icons[1][28], centerX - 59 + 80, baseY - 33 + 34 + shiftY);
		drawImageClipped(playerState.playMenu.icons[0][15], centerX - 59 + 66, baseY - 33 + 24 + shiftY);
		drawImageClipped(playerState.playMenu.icons[0][16], centerX - 59 + 97, baseY - 33 + 24 + shiftY);
		fillRectOffset(centerX - 59 + 19 - 2, baseY - 33 + 20 - 2 + shiftY, 16, 16, 0);
		drawNumber(images[1], centerX - 59 + 82, baseY - 33 + 23 + shiftY, 5, 7, playerState.playMenu.amount, 0, 0);
		drawBox(centerX - 30, baseY - 33 + 11 + 3 + 15 + 17 - 3 + shiftY, 60, 26, 10033408, 14670203);
		drawCenteredText("Huy", 1, baseY - 33 + 11 + 3 + 15 + 18 + shiftY + 2, 16777215);
		if (!eva) {
			drawItemIcon(centerX - 59 + 19, baseY - 33 + 20 + shiftY, itemIds[playerState.playMenu.cursor]);
		} else {
			drawItemIcon(centerX - 59 + 19, baseY - 33 + 20 + shiftY, equipItemIds[playerState.playMenu.cursor]);
		}
	}

	public void paintConfirm() {
		if (drawKey != GameConfig.settingValues[13]) {
			return;
		}
		if (playerState != null) {
			drawDialogBox(8);
		} else {
			drawDialogBox(8);
		}
		if (dialogLines[0].length() == 0) {
			int totalPrice = 0;
			// Money is shown only in layouts 0 and 1 while the play menu exists.
			if (dialogLayout < 2 && playerState.playMenu != null) {
				drawNumber(images[1], centerX + 44 - 9, baseY - 33 + 5, 5, 7, gold, -1, -1);
				drawImageClipped(images[9], centerX + 44 + 7 - 9, baseY - 33 + 4);
			}
			fillRectOffset(centerX - 59 + 18, baseY - 33 + 19, 14, 14, 0);
			drawFrame(centerX - 59 + 18 - 1, baseY - 33 + 19 - 1, 16, 16, 16711680);
			int priceDivisor = 1;
			if (evaEdition) {
				priceDivisor = 2;
			}
			// totalPrice stays 0 unless mode is 1-3 and tab is 0 or 1.
			if (playerState.playMenu.mode == 1 || playerState.playMenu.mode == 2 || playerState.playMenu.mode == 3) {
				if (playerState.playMenu.tab == 0) {
					int itemId = stockIds[playerState.playMenu.cursor];
					drawItemIcon(centerX - 59 + 19, baseY - 33 + 20, itemId);
					// Integer division runs left to right, so truncation happens before
					// multiplying. With price 100, priceDivisor 1 and quantity 3: tab 0 gives
					// 1200; tab 1 gives 240 for kind class 1 (100*4/5*3) and 75 otherwise
					// (100/4*3). With price 7, priceDivisor 2 and the last rule, the total is 0.
					totalPrice = itemTable.positions[itemId] / priceDivisor * 4 * playerState.playMenu.quantity;
				} else if (playerState.playMenu.tab == 1) {
					int itemId = itemIds[playerState.playMenu.cursor];
					drawItemIcon(centerX - 59 + 19, baseY - 33 + 20, itemId);
					if (itemTable.codes[itemId] / 100000 == 1) {
						totalPrice = itemTable.positions[itemId] / priceDivisor * 4 / 5 * playerState.playMenu.quantity;
					} else {
						totalPrice = itemTable.positions[itemId] / priceDivisor / 4 * playerState.playMenu.quantity;
					}
				}
			}
			// Layouts below 2 and layout 3 show the quantity arrows, except for play menu mode 2
			// on tab 0.
			if (dialogLayout < 2 || dialogLayout == 3) {
				drawImageRegion(images[1], centerX - 59 + 47, baseY - 33 + 22, 86, 0, 7, 7);
				if (playerState == null || playerState.playMenu == null || playerState.playMenu.mode != 2
						|| playerState.playMenu.tab != 0) {
					drawImageClipped(playerState.playMenu.icons[1][27], centerX - 59 + 80, baseY - 33 + 15);
					drawImageClipped(playerState.playMenu.icons[1][28], centerX - 59 + 80, baseY - 33 + 34);
					drawImageClipped(playerState.playMenu.icons[0][15], centerX - 59 + 66, baseY - 33 + 24);
					drawImageClipped(playerState.playMenu.icons[0][16], centerX - 59 + 97, baseY - 33 + 24);
				}
			}
			if (dialogLayout < 2) {
				drawNumber(images[1], centerX - 59 + 82, baseY - 33 + 23, 5, 7, playerState.playMenu.quantity, 0, -1);
				drawNumber(images[1], centerX - 59 + 17, baseY - 33 + 36, 5, 7, totalPrice, 1, -1);
			}
			drawBox(centerX - 15 - 10, baseY - 33 + 11 + 3 + 15 + 17 - 2, 50, 26, 10033408, 14670203);
			drawCenteredText("Xac nhan", 1, baseY - 33 + 11 + 3 + 16 + 20, 16777215);
		} else if (playerState != null) {
			switch (dialogLayout) {
			case 0:
				drawCenteredText(dialogLines[0], 0, baseY - 33 + 11 + 10 + 7 - 4, 16711680);
				drawImageClipped(images[21], centerX - 45, baseY - 33 + 11 + 11 + 7 - 4);
				break;
			case 1:
				drawCenteredText(dialogLines[0], 5, baseY - 33 + 11 + 10 - 4, 16711680);
				drawCenteredText(dialogLines[1], 5, baseY - 33 + 11 + 10 + 20 - 4, 16777215);
				drawImageClipped(images[21], 5 + centerX - 45, baseY - 33 + 11 + 11 - 4);
				break;
			case 2:
				drawCenteredText(dialogLines[0], 5, baseY - 33 + 11 + 10 - 4, 16777215);
				drawCenteredText(dialogLines[1], 5, baseY - 33 + 11 + 10 + 20 - 4, 16711680);
				drawImageClipped(images[21], 5 + centerX - 45, baseY - 33 + 11 + 31 - 4);
				break;
			default:
				break;
			}
		} else {
			// Reached only when playerState is null. Lines sit 10 pixels higher than in the branch
			// above, three lines are shown, and layout 3 marks the third line.
			switch (dialogLayout) {
			case 0:
				drawCenteredText(dialogLines[0], 0, baseY - 33 + 11 + 10 + 7 - 12 - 2, 16711680);
				drawImageClipped(images[21], centerX - 45, baseY - 33 + 11 + 11 + 7 - 12 - 2);
				break;
			case 1:
				drawCenteredText(dialogLines[0], 5, baseY - 33 + 11 + 10 - 12 - 2, 16711680);
				drawCenteredText(dialogLines[1], 5, baseY - 33 + 11 + 10 + 20 - 12 - 2, 16777215);
				drawCenteredText(dialogLines[2], 5, baseY - 33 + 11 + 10 + 20 + 20 - 12 - 2, 16777215);
				drawImageClipped(images[21], 5 + centerX - 45, baseY - 33 + 11 + 11 - 12 - 2);
				break;
			case 2:
				drawCenteredText(dialogLines[0], 5, baseY - 33 + 11 + 10 - 12 - 2, 16777215);
				drawCenteredText(dialogLines[1], 5, baseY - 33 + 11 + 10 + 20 - 12 - 2, 16711680);
				drawCenteredText(dialogLines[2], 5, baseY - 33 + 11 + 10 + 20 + 20 - 12 - 2, 16777215);
				drawImageClipped(images[21], 5 + centerX - 45, baseY - 33 + 11 + 31 - 12 - 2);
				break;
			case 3:
				drawCenteredText(dialogLines[0], 5, baseY - 33 + 11 + 10 - 12 - 2, 16777215);
				drawCenteredText(dialogLines[1], 5, baseY - 33 + 11 + 10 + 20 - 12 - 2, 16777215);
				drawCenteredText(dialogLines[2], 5, baseY - 33 + 11 + 10 + 20 + 20 - 12 - 2, 16711680);
				drawImageClipped(images[21], 5 + centerX - 45, baseY - 33 + 11 + 51 - 12 - 2);
				break;
			default:
				break;
			}
		}
	}

    /**
     * Every drawing and lookup method first compares one of the static keys below with its entry in
     * GameConfig.settingValues. On a mismatch a void method draws nothing and an int method returns 0.
     */
  // indexed by talkEntry
    int entryIndex;
    // Each drawing method only runs when its key matches the entry in GameConfig.settingValues

    /**
     * Draws one 12x12 cell from the images[2] sheet for item itemId. itemTable.decodeFields(itemId)
     * must run first because every branch reads itemTable.decodedFields. Categories not listed in
     * the switch draw nothing.
     */
    public void drawItemIcon(int x, int y, int itemId) {
        if (gateDialog != GameConfig.settingValues[10])
            return;

        itemTable.decodeFields(itemId);

        // Cells are 12 by 12, and the source x and y given to drawImageRegion pick the cell in
        // images[2]. Example: category 0 with decodedFields[1] 4 and decodedFields[3] 2 draws the
        // cell at 12, 24.
        switch (itemTable.decodedFields[0]) {
            case 0:
                if (itemTable.decodedFields[1] == 9) {
                    if (itemTable.decodedFields[3] == 0) drawImageRegion(images[2], x, y, 0, 0, 12, 12);
                    else if (itemTable.decodedFields[3] == 1) drawImageRegion(images[2], x, y, 24, 0, 12, 12);
                    else if (itemTable.decodedFields[3] == 5) drawImageRegion(images[2], x, y, 36, 0, 12, 12);
                    else
                        drawImageRegion(images[2], x, y, 48, 0, 12, 12);
                } else {
                    if ((itemTable.decodedFields[1] == 8) || (itemTable.decodedFields[1] == 6) || (itemTable.decodedFields[1] == 5)) {
                        drawImageRegion(images[2], x, y, 36, 0, 12, 12);
                    } else if (itemTable.decodedFields[1] == 7) {
                        if (itemTable.decodedFields[3] <= 2) drawImageRegion(images[2], x, y, 24, 0, 12, 12);
                        else
                            drawImageRegion(images[2], x, y, 36, 0, 12, 12);
                    } else if (itemTable.decodedFields[1] == 4) {
                        if (itemTable.decodedFields[3] == 0) drawImageRegion(images[2], x, y, 0, 12, 12, 12);
                        else if (itemTable.decodedFields[3] == 9) drawImageRegion(images[2], x, y, 0, 12, 12, 12);
                        else if (itemTable.decodedFields[3] == 1) drawImageRegion(images[2], x, y, 36, 0, 12, 12);
                        else if (itemTable.decodedFields[3] == 2) drawImageRegion(images[2], x, y, 12, 24, 12, 12);
                        else if ((itemTable.decodedFields[3] == 3) || (itemTable.decodedFields[3] == 4) || (itemTable.decodedFields[3] == 6))
                            drawImageRegion(images[2], x, y, 36, 12, 12, 12);
                        else if (itemTable.decodedFields[3] == 5) drawImageRegion(images[2], x, y, 12, 12, 12, 12);
                        else if ((itemTable.decodedFields[3] == 7) || (itemTable.decodedFields[3] == 8))
                            drawImageRegion(images[2], x, y, 12, 0, 12, 12);
                    } else if (itemTable.decodedFields[1] == 3) {
                        if ((itemTable.decodedFields[3] == 0) || (itemTable.decodedFields[3] == 4))
                            drawImageRegion(images[2], x, y, 0, 0, 12, 12);
                        else if ((itemTable.decodedFields[3] == 1) || (itemTable.decodedFields[3] == 2) || (itemTable.decodedFields[3] == 5))
                            drawImageRegion(images[2], x, y, 24, 0, 12, 12);
                        else
                            drawImageRegion(images[2], x, y, 36, 0, 12, 12);
                    } else if ((itemTable.decodedFields[1] == 2) || (itemTable.decodedFields[1] == 1)) {
                        drawImageRegion(images[2], x, y, 48, 12, 12, 12);
                    } else
                        drawImageRegion(images[2], x, y, itemTable.decodedFields[3] == 0 ? 36 : 48, itemTable.decodedFields[3] == 0 ? 0 : 12, 12, 12);
                }
                break;
            // Category 1 draws from iconImages instead. drawSideIcon relies on the decodedFields
            // already filled here.
            case 1:
                drawSideIcon(x, y);
                break;
            // This category is chosen by the raw index itemId, not by decodedFields.
            case 2:
                if ((itemId >= 133) && (itemId <= 136)) {
                    drawImageRegion(images[2], x, y, 0, 24, 12, 12);
                } else {
                    if (itemId == 137) {
                        drawImageRegion(images[2], x, y, 48, 24, 12, 12);
                    } else {
                        if (itemId == 138) {
                            drawImageRegion(images[2], x, y, 36, 24, 12, 12);
                        } else {
                            if ((itemId >= 139) && (itemId <= 142)) {
                                drawImageRegion(images[2], x, y, 24, 24, 12, 12);
                            } else {
                                if ((itemId >= 143) && (itemId <= 145)) {
                                    drawImageRegion(images[2], x, y, 0, 12, 12, 12);
                                } else {
                                    if ((itemId == 146) || (itemId == 147)) drawImageRegion(images[2], x, y, 36, 36, 12, 12);
                                    else
                                        drawImageRegion(images[2], x, y, 12, 24, 12, 12);
                                }
                            }
                        }
                    }
                }
                break;
            case 3:
                if (itemTable.decodedFields[1] == 9) {
                    // With decodedFields[1] == 9, only decodedFields[3] values 0 to 3 have a cell.
                    // Any other value returns without drawing.
                    if ((itemTable.decodedFields[3] != 0) && (itemTable.decodedFields[3] != 2)) {
                        if ((itemTable.decodedFields[3] != 1) && (itemTable.decodedFields[3] != 3)) return;
                        drawImageRegion(images[2], x, y, 24, 36, 12, 12);
                    } else {
                        drawImageRegion(images[2], x, y, 12, 36, 12, 12);
                    }
                } else {
                    drawImageRegion(images[2], x, y, 0, 36, 12, 12);
                }
                break;
            case 4:
                // Category 4 draws only when decodedFields[1] is 9.
                if (itemTable.decodedFields[1] == 9) {
                    drawImageRegion(images[2], x, y, 48, 36, 12, 12);
                }
                break;
        }
    }

    /**
     * Reads itemTable.decodedFields as left by the last itemTable.decodeFields, so call it only
     * after decoding the item.
     */
    public void drawSideIcon(int x, int y) {
        if (gateDialog != GameConfig.settingValues[10])
            return;

        // decodedFields[2] picks the sheet: 1 uses iconImages[2], 2 uses [3], 5 uses [4], 6 uses
        // [0] or [1], and 8 draws [5] whole.
        switch (itemTable.decodedFields[2]) {
            case 1:
                // In this sheet, subtypes 3 to 5 take their cell from the hero page: page 0 draws
                // x 48 and page 1 x 36.
                if (itemTable.decodedFields[1] == 9) {
                    if (itemTable.decodedFields[3] == 0) drawImageRegion(iconImages[2], x, y, 0, 0, 12, 12);
                    else
                        drawImageRegion(iconImages[2], x, y, 12, 0, 12, 12);
                } else if (itemTable.decodedFields[1] == 8) drawImageRegion(iconImages[2], x, y, 12, 0, 12, 12);
                else if ((itemTable.decodedFields[1] == 7) || (itemTable.decodedFields[1] == 6))
                    drawImageRegion(iconImages[2], x, y, 24, 0, 12, 12);
                else if ((itemTable.decodedFields[1] < 6) && (itemTable.decodedFields[1] > 2))
                    drawImageRegion(iconImages[2], x, y, (4 - currentPage) * 12, 0, 12, 12);
                else if (itemTable.decodedFields[1] == 2) drawImageRegion(iconImages[2], x, y, 60, 0, 12, 12);
                else if ((itemTable.decodedFields[3] == 0) || (itemTable.decodedFields[3] == 1))
                    drawImageRegion(iconImages[2], x, y, 72, 0, 12, 12);
                else if ((itemTable.decodedFields[3] == 2) || (itemTable.decodedFields[3] == 3))
                    drawImageRegion(iconImages[2], x, y, 84, 0, 12, 12);
                else if (itemTable.decodedFields[3] == 4) drawImageRegion(iconImages[2], x, y, 96, 0, 12, 12);
                else if (itemTable.decodedFields[3] == 5) drawImageRegion(iconImages[2], x, y, 108, 0, 12, 12);
                else if (itemTable.decodedFields[3] == 6) drawImageRegion(iconImages[2], x, y, 120, 0, 12, 12);
                break;
            case 2:
                // decodedFields[1] == 1 uses the second row, with decodedFields[3] as the column.
                // Other values count columns back from 9: 9 gives x 0 and 2 gives x 84.
                if (itemTable.decodedFields[1] == 1) drawImageRegion(iconImages[3], x, y, itemTable.decodedFields[3] * 12, 12, 12, 12);
                else
                    drawImageRegion(iconImages[3], x, y, (9 - itemTable.decodedFields[1]) * 12, 0, 12, 12);
                break;
            case 5:
                if (itemTable.decodedFields[1] == 1) drawImageRegion(iconImages[4], x, y, itemTable.decodedFields[3] * 12, 12, 12, 12);
                else
                    drawImageRegion(iconImages[4], x, y, (9 - itemTable.decodedFields[1]) * 12, 0, 12, 12);
                break;
            case 6:
                int sheet;
                int subtype;

                // Values below 10 use sheet 0 directly. Larger values use sheet 1 with 42
                // subtracted, so 51 maps to subtype = 9 and draws the first cell.
                if (itemTable.decodedFields[1] < 10) {
                    sheet = 0;
                    subtype = itemTable.decodedFields[1];
                } else {
                    sheet = 1;
                    subtype = itemTable.decodedFields[1] - 42;
                }
                if (subtype == 9) {
                    drawImageRegion(iconImages[sheet], x, y, 0, 0, 12, 12);
                } else {
                    if ((subtype == 8) || (subtype == 7)) {
                        drawImageRegion(iconImages[sheet], x, y, 12, 0, 12, 12);
                    } else {
                        if ((subtype == 6) || (subtype == 5)) {
                            drawImageRegion(iconImages[sheet], x, y, 24, 0, 12, 12);
                        } else {
                            if ((subtype == 4) || (subtype == 3) || (subtype == 2)) {
                                drawImageRegion(iconImages[sheet], x, y, 36, 0, 12, 12);
                            } else {
                                // Subtypes 0 and 1 draw x 48 when decodedFields[3] is 0 or 1, else
                                // (decodedFields[3] + 3) * 12, so 2 gives 60.
                                if ((itemTable.decodedFields[3] == 0) || (itemTable.decodedFields[3] == 1)) {
                                    drawImageRegion(iconImages[sheet], x, y, 48, 0, 12, 12);
                                } else
                                    drawImageRegion(iconImages[sheet], x, y, (itemTable.decodedFields[3] + 3) * 12, 0, 12, 12);
                            }
                        }
                    }
                }
                break;
            case 8:
                drawImageClipped(iconImages[5], x, y);
                break;
        }
    }

    /**
     * Draws the 240 by 62 talk panel at the bottom: a black fill and three nested outlines.
     */
    public void drawMenuButtons() {
        if (charStatsKey != GameConfig.settingValues[8])
            return;

        int boxY = bottomEdge - 62;
        int widthBase = 233;

        fillRectOffset(1, boxY + 1, widthBase + 7 - 2, 60, 0);

        drawFrame(2, boxY, widthBase + 7 - 4, 62, 0x1c1500);
        drawFrame(1, boxY + 1, widthBase + 7 - 2, 60, 0xffcf21);
        drawFrame(0, boxY, widthBase + 7, 62, 0x1c1500);
    }

    public void drawTabButton(byte faceId, int portraitX, int speakerId) {
        if (gateDialog != GameConfig.settingValues[10])
            return;

        // Values 0 to 3 draw the portrait at a fixed x of 12 with a matching overlay from
        // buttonImages[speakerId]. Higher values place the portrait relative to portraitX. Every y
        // subtracts the image height, so the bottom edges line up whatever the image size.
        if (faceId < 4) {
            drawImageClipped(cursorImages[faceId], 12, bottomEdge - cursorImages[faceId].getHeight() - 58 - 33 + 4);
            if (buttonImages != null) {
                if (faceId == 0) drawImageClipped(buttonImages[speakerId], 36, bottomEdge - buttonImages[speakerId].getHeight() - 58 - 14 - 2 + 5 - 33 + 4);
                else if (faceId == 1) drawImageClipped(buttonImages[speakerId], 40, bottomEdge - buttonImages[speakerId].getHeight() - 58 - 14 - 5 + 6 - 33 + 4);
                else if (faceId == 2) drawImageClipped(buttonImages[speakerId], 40, bottomEdge - buttonImages[speakerId].getHeight() - 58 - 14 - 4 + 6 - 33 + 4);
                else if (faceId == 3) drawImageClipped(buttonImages[speakerId], 37, bottomEdge - buttonImages[speakerId].getHeight() - 58 - 14 - 7 + 10 - 33 + 4);
            }
        } else
            drawImageClipped(cursorImages[faceId], portraitX - 17 + 5, bottomEdge - cursorImages[faceId].getHeight() - 58 - 33 + 4);
    }

    /**
     * Draws the talk panel for the current entry: the panel, the face with its overlay, the name
     * box, up to two lines of the current page and the skip hint. Speaker and face come from the
     * entry only while dialogMode is above -1.
     */
    public void drawInfoPanel() {
        if (drawKey != GameConfig.settingValues[13])
            return;

        int boxX = 0;
        int shiftY = 0;
        int speaker = -1;
        byte faceId = -1;

        drawMenuButtons();

        if (dialogMode > -1) {
            speaker = talkSpeakers[talkEntry];
            // When talkIndex is 215, entry 2 is swapped for entry 54 before the face lookup.
            if ((talkIndex == 215) && (speaker == 2)) {
                speaker = 54;
            }
            if (speaker > -1)
                faceId = faceIds[speaker];
            if (faceId > -1) {
                // The face is placed so its right edge meets rightEdge.
                boxX = rightEdge - cursorImages[faceIds[speaker]].getWidth();
                drawTabButton(faceId, boxX, speaker);
            }
        }

        if (dialogMode > -1) {
            // Speakers above 15 get the name box on the right, the others on the left.
            if (speaker > 15) {
                boxX = rightEdge - 84;
                drawFramedBox(boxX - 30, bottomEdge - 40 - 18 + shiftY - 33 + 4, 114, 26, 0x1c1500, 0xffcf21, 0);
            } else {
                drawFramedBox(0, bottomEdge - 40 - 18 + shiftY - 33 + 4, 84, 26, 0x1c1500, 0xffcf21, 0);
            }
        }

        drawCharText(textPages[talkEntry][talkLine], 5, bottomEdge - 35 + shiftY - 20, 0xffffff);
        // talkLineCounts[talkEntry] bounds the line index, so the second line is drawn only when
        // talkLine + 1 still points at a page in textPages[talkEntry].
        if (talkLine + 1 < talkLineCounts[talkEntry]) drawCharText(textPages[talkEntry][(talkLine + 1)], 5, bottomEdge - 15 + shiftY - 20, 0xffffff);

        if (dialogMode > -1) {
            // Faces 0 to 3 have fixed names. Any other entry takes its name from
            // dialogTexts[speaker], and speaker == -1 gets a fixed fallback name.
            if (speaker > -1) {
                if (faceId == 0) drawCenteredText("Cung dien gio", 0 + (-rightEdge + 84) / 2, bottomEdge - 40 - 14 + shiftY - 33 + 6, 0xffff);
                else if (faceId == 1) drawCenteredText("Liu Yueing", 0 + (-rightEdge + 84) / 2, bottomEdge - 40 - 14 + shiftY - 33 + 6, 0xffff00);
                else if (faceId == 2) drawCenteredText("Black Dragon", 0 + (-rightEdge + 84) / 2, bottomEdge - 40 - 14 + shiftY - 33 + 6, 0xc8c8c8);
                else if (faceId == 3) drawCenteredText("Western hoa", 0 + (-rightEdge + 84) / 2, bottomEdge - 40 - 14 + shiftY - 33 + 6, 0xff80ff);
                else
                    drawCenteredText(dialogTexts[speaker], boxX + (-rightEdge + 84 - 30) / 2, bottomEdge - 40 - 14 + shiftY - 33 + 6, 0xa042ff);
            } else {
                drawCenteredText("Dan lang", boxX + (-rightEdge + 84 - 30) / 2, bottomEdge - 40 - 14 + shiftY - 33 + 6, 0xa042ff);
            }
        }

        // Bottom-right corner: frame cell 3 and the skip image.
        drawFrame(3, rightEdge - 38, bottomEdge - 6 - 8);
        fillRectOffset(rightEdge - 30, bottomEdge - 15, 27, 10, 0);
        drawImageClipped(cursorImage, rightEdge - 29, bottomEdge - 15);
    }

    /**
     * Shows free, used and total memory in KB, then pageIndex, in the top-right corner.
     */
    public void drawMemoryInfo() {
        if (charStatsKey != GameConfig.settingValues[8])
            return;
        int freeMemory = (int) Runtime.getRuntime().freeMemory();
        int totalMemory = (int) Runtime.getRuntime().totalMemory();
        int usedMemory = totalMemory - freeMemory;

        fillRectOffset(rightEdge - 120, 0, 120, 15, 0);
        drawText(new StringBuffer().append("F").append(freeMemory / 1024).toString()
                        + "," + new StringBuffer().append("U")
                        .append(usedMemory / 1024)
                        .toString()
                        + "," + new StringBuffer().append("T")
                        .append(totalMemory / 1024)
                        .toString()
                        + ":" + pageIndex,
                rightEdge - 120, 0, 0xffffff);
    }

    public int getLevelColor(int level) {
        if (gateReleaseKey != GameConfig.settingValues[9])
            return 0;

        // The colour depends on how far the player's level is above (positive) or below (negative)
        // level. More than 6 above is red and 4 to 6 above is yellow. Within 3 either way gives
        // 65280, which is pure green. 4 to 6 below gives 0x6aceff and more than 6 below gives
        // 0x69549c. For example, player 10 against level 15 gives -5, which is 0x6aceff.
        int levelDiff = playerState.player.level - level;
        if (levelDiff > 6) return 0xff0000;
        if (levelDiff > 3) return 0xffff00;
        if (levelDiff < -6) return 0x69549c;
        if (levelDiff < -3) return 0x6aceff;
        return 65280;
    }

    /**
     * Colours by getItemLevel: 20 gives 255 (blue), 40 green, 60 red and any other value white.
     * Example: passable 2 gives level 40, green; passable 0 falls back to getItemGroup, whose
     * results (-1 to 9) all give white.
     */
    public int getItemColor(int itemId) {
        if (arrayKey != GameConfig.settingValues[11])
            return 0;

        int itemLevel = getItemLevel(itemId);
        if (itemLevel == 20) return 255;
        if (itemLevel == 40) return 0x11cc11;
        if (itemLevel == 60) return 0xff0000;
        return 0xffffff;
    }

    /**
     * passable of 1 or more gives passable times 20; 0 or below gives the group number instead.
     */
    public int getItemLevel(int itemId) {
        if (arrayKey != GameConfig.settingValues[11])
            return 0;
        int itemLevel;
        if (itemTable.passable[itemId] < 1)
            itemLevel = getItemGroup(itemId);
        else
            itemLevel = itemTable.passable[itemId] * 20;
        return itemLevel;
    }

    /**
     * Fixed id ranges: 2 to 35 group 0, 36 to 53 group 1, 54 to 71 group 2, 72 to 91 group 5, 92
     * to 111 group 4, 112 to 131 group 7, 132 group 9, and -1 for every other id.
     */
    public int getItemGroup(int itemId) {
        if (arrayKey != GameConfig.settingValues[11])
            return 0;
        int group = -1;
        if ((itemId >= 2) && (itemId <= 35)) {
            group = 0;
        } else if ((itemId >= 36) && (itemId <= 53)) {
            group = 1;
        } else if ((itemId >= 54) && (itemId <= 71)) {
            group = 2;
        } else {
            if ((itemId >= 92) && (itemId <= 111)) {
                group = 4;
            } else if ((itemId >= 72) && (itemId <= 91)) {
                group = 5;
            } else {
                if ((itemId >= 112) && (itemId <= 131)) {
                    group = 7;
                } else if (itemId == 132) group = 9;
            }
        }
        return group;
    }

    /**
     * Draws a 118 by 30 framed box at the centre with the label for labelId.
     */
    public void drawDialogLabel(int labelId) {
        if (charStatsKey != GameConfig.settingValues[8])
            return;

        // An unlisted labelId leaves the label empty, but the box is still drawn.
        String label = "";
        switch (labelId) {
            case 0:
                label = "Ket noi";
                break;

            case 1:
                label = "Bo qua";
                break;

            case 2:
                label = "Tang cuong";
                break;

            case 3:
                label = "Tra cho";
                break;

            case 7:
                label = "Bao ton";
                break;

            case 11:
                label = "Khoi tao la xong";
        }

        drawFramedBox(centerX - 59, baseY - 15, 118, 30, 0x1c1500, 0xffcf21, 0);
        drawCenteredText(label, 1, baseY - 30 + 24, 0xe4ba58);
    }

    /**
     * Ignores offsetX and offsetY and covers the whole canvas.
     */
    public void fillScreen(int color) {
        if (guardD != GameConfig.settingValues[12])
            return;

        graphics.setColor(color);
        graphics.fillRect(0, 0, canvasWidth, canvasHeight);
    }

    /**
     * Paints the strips left and right of the drawing area, the strip above it and adjustedY lines
     * below it.
     */
    public void fillMargins(int color) {
        if (guardD != GameConfig.settingValues[12])
            return;
        graphics.setColor(color);
        graphics.fillRect(0, 0, offsetX, canvasHeight);
        graphics.fillRect(offsetX + rightEdge, 0, canvasWidth - offsetX - rightEdge, canvasHeight);

        graphics.fillRect(0, 0, canvasWidth, offsetY);
        for (int line = 0; line < adjustedY; line++) {
            graphics.drawLine(0, offsetY + bottomEdge + line, canvasWidth, offsetY + bottomEdge + line);
        }
    }

    /**
     * Anchor 20 is TOP|LEFT; the text helpers shift one pixel up and left from the given point.
     */
    public void drawText(String text, int x, int y, int color) {
        if (gateReleaseKey != GameConfig.settingValues[9])
            return;

        graphics.setColor(color);
        graphics.drawString(text, x + offsetX - 1, y + offsetY - 1, 20);
    }

    public void drawCenteredText(String text, int x, int y, int color) {
        if (guardD != GameConfig.settingValues[12])
            return;
        graphics.setColor(color);
        // Anchor 17 is TOP|HCENTER. An x of 0 centres the text on centerX.
        graphics.drawString(text, x + offsetX + centerX - 1, y + offsetY - 1, 17);
    }

    /**
     * Same placement as drawText for char arrays, which the talk text uses.
     */
    public void drawCharText(char[] chars, int x, int y, int color) {
        if (arrayKey != GameConfig.settingValues[11])
            return;
        graphics.setColor(color);
        graphics.drawChars(chars, 0, chars.length, x + offsetX - 1, y + offsetY - 1, 20);
    }

    public void fillRectOffset(int x, int y, int width, int height, int color) {
        if (drawKey != GameConfig.settingValues[13])
            return;

        graphics.setColor(color);
        graphics.fillRect(x + offsetX, y + offsetY, width, height);
    }

    /**
     * Draws on a caller's Graphics without the drawing offset.
     */
    public void fillRectOn(int x, int y, int width, int height, int color, Graphics g) {
        if (charStatsKey != GameConfig.settingValues[8])
            return;
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    public void fillRoundedRect(int x, int y, int width, int height, int arcWidth, int arcHeight, int color) {
        if (charStatsKey != GameConfig.settingValues[8])
            return;

        graphics.setColor(color);
        graphics.fillRoundRect(x + offsetX, y + offsetY, width, height, arcWidth, arcHeight);
    }

    public void drawFrame(int x, int y, int width, int height, int color) {
        if (gateReleaseKey != GameConfig.settingValues[9])
            return;

        graphics.setColor(color);
        // drawRect covers width + 1 pixels, so width - 1 makes the outline exactly width wide.
        graphics.drawRect(x + offsetX, y + offsetY, width - 1, height - 1);
    }

    public void drawRoundedFrame(int x, int y, int width, int height, int arcWidth, int arcHeight, int color) {
        if (guardD != GameConfig.settingValues[12])
            return;

        graphics.setColor(color);
        graphics.drawRoundRect(x + offsetX, y + offsetY, width - 1, height - 1, arcWidth, arcHeight);
    }

    public void drawLineOffset(int x1, int y1, int x2, int y2, int color) {
        if (gateReleaseKey != GameConfig.settingValues[9])
            return;

        graphics.setColor(color);
        graphics.drawLine(x1 + offsetX, y1 + offsetY, x2 + offsetX, y2 + offsetY);
    }

    /**
     * The clip is narrowed to the image and then reset to the whole canvas, so later drawing is
     * not left clipped.
     */
    public void drawImageClipped(Image image, int x, int y) {
        if (gateReleaseKey != GameConfig.settingValues[9])
            return;

        graphics.setClip(x + offsetX, y + offsetY, image.getWidth(), image.getHeight());
        graphics.drawImage(image, x + offsetX, y + offsetY, 20);
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
    }

    public void drawImageOn(Image image, int x, int y, Graphics g) {
        if (guardD != GameConfig.settingValues[12])
            return;

        g.setClip(x, y, image.getWidth(), image.getHeight());
        g.drawImage(image, x, y, 20);
        g.setClip(0, 0, canvasWidth, canvasHeight);
    }

    public void drawImageRegion(Image image, int destX, int destY, int srcX, int srcY, int width, int height) {
        PlayerState x = null;
        if (x.isBlocked())
            return;
        if (gateDialog != GameConfig.settingValues[10])
            return;

        // Clip the source region against the top-left screen edge
        int clipX = destX + offsetX;
        // Example: destX -5 with width 12 becomes width 7 taken from srcX + 5 and drawn at x 0.
        // Parts past the right or bottom edge are left to the clip.
        if (clipX < 0) {
            width += clipX;
            srcX -= clipX;
            if (width <= 0) return;
            clipX = 0;
        }

        int clipY = destY + offsetY;
        if (clipY < 0) {
            height += clipY;
            srcY -= clipY;
            if (height <= 0) return;
            clipY = 0;
        }

        graphics.setClip(clipX, clipY, width, height);
        // The whole image is drawn shifted so the wanted cell lands inside the clip.
        graphics.drawImage(image, clipX - srcX, clipY - srcY, 20);
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
    }

    /**
     * Same cut as drawImageRegion on a caller's Graphics, with no offset and no edge trimming.
     */
    public void drawImageRegionOn(Image image, int destX, int destY, int srcX, int srcY, int width, int height, Graphics g) {
        if (gateDialog != GameConfig.settingValues[10])
            return;

        g.setClip(destX, destY, width, height);
        g.drawImage(image, destX - srcX, destY - srcY, 20);
        g.setClip(0, 0, canvasWidth, canvasHeight);
    }

    public void drawBox(int x, int y, int width, int height, int fillColor, int borderColor) {
        if (drawKey != GameConfig.settingValues[13])
            return;

        graphics.setColor(fillColor);
        graphics.fillRect(x + offsetX, y + offsetY, width, height);
        graphics.setColor(borderColor);
        // The inner border is inset by 1 px. For example, with width 10 the fill covers x to x+9
        // and the border covers x+1 to x+8.
        graphics.drawRect(x + 1 + offsetX, y + 1 + offsetY, width - 3, height - 3);
    }

    /**
     * A fill and a one-pixel outline on the same rectangle.
     */
    public void drawBorderedBox(int x, int y, int width, int height, int fillColor, int borderColor) {
        if (arrayKey != GameConfig.settingValues[11])
            return;
        graphics.setColor(fillColor);
        graphics.fillRect(x + offsetX, y + offsetY, width, height);
        graphics.setColor(borderColor);
        graphics.drawRect(x + offsetX, y + offsetY, width - 1, height - 1);
    }

    // Draws the digits of value from a strip image; direction < 0 draws right to left, 0 centers on x
    public void drawNumber(Image image, int x, int y, int digitWidth, int digitHeight, int value, int direction, int spacing) {
        if (guardD != GameConfig.settingValues[12])
            return;

        // Digit cells sit side by side in the strip. Each digit shifts the strip left by
        // digit * digitWidth so only that cell shows through the clip.
        char[] digits = Integer.toString(value).toCharArray();
        int digitCount = digits.length;

        // For centring, half the total width is subtracted first. For example, 305 with digitWidth
        // 8 and spacing 2 starts 15 px left of x, then steps right.
        if (direction == 0) {
            x -= digitCount * (digitWidth + spacing) / 2;
            direction = 1;
        }
        for (int digitIndex = 0; digitIndex < digitCount; digitIndex++) {
            graphics.setClip(x + offsetX, y + offsetY, digitWidth, digitHeight);
            // With direction < 0 the digits are read last to first while stepping left, so the
            // number ends at x.
            graphics.drawImage(image, x + offsetX - (digits[(direction < 0 ? digitCount - digitIndex - 1 : digitIndex)] - '0') * digitWidth, y + offsetY, 20);
            x += (digitWidth + spacing) * direction;
        }
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
    }

    public void drawPanel(int x, int y, int width, int height, int fillColor, int lineColor, boolean filled) {
        if (arrayKey != GameConfig.settingValues[11])
            return;
        if (filled)
            fillRectOffset(x, y, width, height, fillColor);
        // Only the right and bottom edges are drawn. They sit at x + width and y + height, just
        // outside the optional fill.
        drawLineOffset(x + width, y, x + width, y + height, lineColor);
        drawLineOffset(x, y + height, x + width, y + height, lineColor);
    }

    /**
     * Canvas that draws list boxes, scrolling text, shop values and a pause menu; gated methods return
     * 0 or null when their key does not match.
     */
  // each method only runs while its key matches the entry in GameConfig.settingValues

  // draws a scroll bar whose thumb stands at itemIndex of totalItems
  public void drawScrollBar(int x, int y, int width, int height, int highlightInset, int highlightColor, int frameColor, int fillColor, int totalItems, int itemIndex)
  {	if(gateReleaseKey != GameConfig.settingValues[9]) return;
    int overflow;
    int leftover;
    int entryHeight;
    // No items means no bar at all.
    if(totalItems < 1)
		{return;}
    // A colour below 0 skips the frame or the fill.
    if(frameColor > -1)
      {drawFrame(x, y, width, height, frameColor);}
    if(fillColor > -1) // fill the inner area
		{fillRectOffset(x + 1, y + 1, width - 2, height - 2, fillColor);}
    entryHeight = (height - 4) / totalItems; // height of one entry
    leftover = (height - 4) % totalItems; // leftover pixels spread over the first entries
    // Positive overflow means the entry would run past the inner bottom edge, and its height is
    // cut by overflow - 1.
    overflow = entryHeight * (itemIndex + 1) - (height - 2);
    // Example: height 24 with 3 items gives entryHeight = 6 and leftover = 2, so entries 0 to 2
    // step by 7 from y + 2 (y + 2, y + 9, y + 16).
    if(itemIndex <= leftover && leftover != 0)
    {
        if(highlightInset == 0)
            fillRectOffset(x + 1, (y + 2) + itemIndex * (entryHeight + 1), width - 2, 
                    entryHeight - (overflow <= 0 ? 0 : overflow - 1), highlightColor);
        else
            fillRectOffset(x + 1 + highlightInset, (y + 2) + itemIndex * (entryHeight + 1), 
                    width - 2 - highlightInset * 2, 
                    entryHeight - (overflow <= 0 ? 0 : overflow - 1), highlightColor);
    } 
  else if(highlightInset == 0)
            fillRectOffset(x + 1, (y + 2) + itemIndex * entryHeight + leftover, width - 2, 
                    entryHeight - (overflow <= 0 ? 0 : overflow - 1), highlightColor);
        else
            fillRectOffset(x + 1 + highlightInset, 
                    (y + 2) + itemIndex * entryHeight + leftover, 
                    width - 2 - highlightInset * 2, 
                    entryHeight - (overflow <= 0 ? 0 : overflow - 1), highlightColor);
  }
  
  /**
   * Draws images[5] at a point offset from x and y by fixed amounts and the shifts, centred by
   * half of imageWidth.
   */
  public void drawCenteredIcon(int x, int y, int shiftX, int shiftY, int imageWidth) {
	if(drawKey != GameConfig.settingValues[13])return;
      // images[5] == icon
    	drawImageClipped(images[5], 
		x + 32 + 4 + shiftX * 1 - imageWidth / 2 + 30,
		y + 114 + 4 + 2 + shiftY);
  }

  /**
   * Scrolls tipTexts (mode 0) or storyTexts (mode 88) upward over a black screen. cameraX moves
   * one 20 px line every fifth frame, and frameIndex * 4 % 20 moves the text 4 px per frame in
   * between. Past maxLines + 26 lines, play starts in menuState 1 by loading from step 10.
   */
  public void drawScrollingText(int introMode)
  {        
  	if(arrayKey != GameConfig.settingValues[11]) return;
    fillScreen(0);
    cursorLocked = false;
    if(frameIndex * 4 % 20 == 0)
        cameraX++;
    int maxLines = 0;
    if(introMode == 0)
    	maxLines = 6;
    // Mode 0 ends once cameraX passes 32 and mode 88 once it passes 26.
    if(cameraX > maxLines + 26) // scrolled past the last line
    {
        playerState.menuState = 1;
        startLoading(10);
        return;
    }
    
    if(introMode == 0)
    {
        for(int line = 0; line < 26; line++) // 26 lines of tips
          	drawText(
		tipTexts[line],
          	15,
          	(baseY + 45 - 8) - ((cameraX - line) - 1) * 20 - 
        		frameIndex * 4 % 20 + 100,
          	0xffffff);
    }
    else if(introMode == 88)
    {
        for(int line = 0; line < 20; line++) // 20 lines of intro
          	drawText(
		storyTexts[line],
          	15,
          	(baseY + 45 - 8) - ((cameraX - line) - 1) * 20 - 
                frameIndex * 4 % 20 + 100,
          	0xffffff);
    }
    // backgroundImages[0] is drawn over the text at the top, then the bottom bar with the skip
    // image.
    drawImageClipped(backgroundImages[0], 0, 0);
    fillRectOffset(0, bottomEdge - 14, rightEdge, 14, 0);
    drawFrame(3, rightEdge - 38, (bottomEdge - 6) - 6);
    fillRectOffset(rightEdge - 30, bottomEdge - 13, 27, 10, 0);
    drawImageClipped(cursorImage, rightEdge - 29, bottomEdge - 13);
  }

  /**
   * Damage for attack kind 0 to 5, by hero page. Skill levels below 1 count as 0, and integer
   * divisions truncate before the sums.
   */
  public int computeSkillDamage(int heroPage, int attackKind, int power, int skillLevels[], int statA, 
        int statB, int statC)
  {
  	if(gateReleaseKey != GameConfig.settingValues[9]) return 0;
    int damage = 0;
    if(heroPage == 0)
    {
        switch(attackKind)
        {
        case 1:
            // Counts below 1 are treated as 0. Example: power 20, skillLevels[0] 2, skillLevels[1]
            // 3, statB 10 gives 10 * 2 + 20 + 30 = 70.
            damage = (power / 2) * (skillLevels[0] >= 1 ? skillLevels[0] : 0) + 
                power + (skillLevels[1] < 1 ? 0 : skillLevels[1]) * statB;
            break;

        case 2:
            damage = (power / 2) * (skillLevels[0] >= 1 ? skillLevels[0] : 0) + 
                power + (skillLevels[2] < 1 ? 0 : skillLevels[2]) * statC;
            break;

        case 3:
            damage = (power / 2) * (skillLevels[0] >= 1 ? skillLevels[0] : 0) + 
                power + (skillLevels[3] < 1 ? 0 : skillLevels[3]) * statA / 2;
            break;

        case 4:
            damage = (power / 2) * (skillLevels[0] >= 1 ? skillLevels[0] : 0) + 
                power + (skillLevels[4] < 1 ? 0 : skillLevels[4]) * statB / 2;
            break;

        case 5:
            // Java precedence makes 1 * statA / 2 plain statA / 2, added to the roll 0 to 2 and
            // skillLevels[5]. Example: power 10, levels[0] 2, levels[5] 3, statA 8 and roll 1 give
            // 20 + 10 + 8 = 38.
            damage = power * (skillLevels[0] >= 1 ? skillLevels[0] : 0) + 
                power + ((skillLevels[5] < 1 ? 0 : skillLevels[5]) + 
                randomRange(0, 3) + 1 * statA / 2);
            break;

        case 0:
            damage = power + (skillLevels[0] >= 1 ? skillLevels[0] : 0) * statC + 
                (power / 2) * (skillLevels[0] >= 1 ? skillLevels[0] : 0);
            break;
        }
    } else
    {
        switch(attackKind)
        {
        case 1:
            damage = power + (skillLevels[1] < 1 ? 0 : skillLevels[1]) * statC + 
                (power / 2) * (skillLevels[0] >= 1 ? skillLevels[0] : 0);
            break;

        case 2:
            damage = power + (skillLevels[2] < 1 ? 0 : skillLevels[2]) * statA + 
                (power / 2) * (skillLevels[0] >= 1 ? skillLevels[0] : 0);
            break;

        case 3:
            damage = power + (skillLevels[3] < 1 ? 0 : skillLevels[3]) * statB + 
                (power / 2) * (skillLevels[0] >= 1 ? skillLevels[0] : 0);
            break;

        case 4:
            // Integer division: skillLevels[4] 4 with statC 10 adds 4 * 10 / 3 = 13.
            damage = power + (skillLevels[4] < 1 ? 0 : skillLevels[4]) * statC / 3 + 
                (power / 2) * (skillLevels[0] >= 1 ? skillLevels[0] : 0);
            break;

        case 5:
            damage = power + ((skillLevels[5] < 1 ? 0 : skillLevels[5]) + 
                randomRange(0, 3) + 1 * statB / 2) + 
                power * (skillLevels[0] >= 1 ? skillLevels[0] : 0);
            break;

        case 0:
            damage = power + (skillLevels[0] < 1 ? 0 : skillLevels[0]) * statB / 3 + 
                (power / 2) * (skillLevels[0] >= 1 ? skillLevels[0] : 0);
            break;
        }
    }
    // attackKind outside 0..5 leaves 0.
    return damage;
  }
  
  /**
   * Token value of an item from its decoded fields; combinations not listed give 0. Example:
   * category 0, subtype 4 with decodedFields[3] 5 gives 99.
   */
  public int getItemValue(int itemIndex)
  {
  	if(guardD != GameConfig.settingValues[12]) return 0;
    int sellPrice = 0;
    // decodedFields hold the last decoded item, so this call must come before they are read.
    itemTable.decodeFields(itemIndex);
    if(itemTable.decodedFields[0] == 0)
    {
        if(itemTable.decodedFields[1] == 5)
            sellPrice = 0;
        else
        if(itemTable.decodedFields[1] == 4)
        {
            if(itemTable.decodedFields[3] == 0 || itemTable.decodedFields[3] == 1)
                sellPrice = 25;
            else
            if(itemTable.decodedFields[3] == 2 || itemTable.decodedFields[3] == 8)
                sellPrice = 50;
            else
            if(itemTable.decodedFields[3] >= 3 && itemTable.decodedFields[3] <= 7)
                sellPrice = 99;
            else
            if(itemTable.decodedFields[3] == 9)
                sellPrice = 25;
            else
                sellPrice = 0;
        } else
        if(itemTable.decodedFields[1] == 2)
        {
            if(itemTable.decodedFields[3] == 4 || itemTable.decodedFields[3] == 9)
                sellPrice = 8;
            else
                sellPrice = 2;
        } else
        if(itemTable.decodedFields[1] == 1)
        {
            if(itemTable.decodedFields[3] == 4 || itemTable.decodedFields[3] == 9)
                sellPrice = 8;
            else
                sellPrice = 0;
        }
    } else
    if(itemTable.decodedFields[0] == 1)
    {
        if(itemTable.decodedFields[1] == 6)
        {
            if(itemTable.decodedFields[3] == 1)
                sellPrice = 10;
            else
            if(itemTable.decodedFields[3] == 2)
                sellPrice = 14;
            else
            if(itemTable.decodedFields[3] == 3)
                sellPrice = 17;
            else
            if(itemTable.decodedFields[3] == 4)
                sellPrice = 20;
            else
            if(itemTable.decodedFields[3] == 5)
                sellPrice = 30;
            else
            if(itemTable.decodedFields[3] == 6)
                sellPrice = 35;
        } else
        {
      			// Example: decodedFields[1] 2 and decodedFields[3] 3 give 11 + 4 = 15.
      			int bonus =  (itemTable.decodedFields[1] == 1 ? 2 :
                    itemTable.decodedFields[1] == 2 ? 4 : 0);
            if(itemTable.decodedFields[3] == 1)
                sellPrice = 4 + bonus;
            else
            if(itemTable.decodedFields[3] == 2)
                sellPrice = 6 + bonus;
            else
            if(itemTable.decodedFields[3] == 3)
                sellPrice = 11 + bonus;
            else
            if(itemTable.decodedFields[3] == 4)
                sellPrice = 14 + bonus;
            else
            if(itemTable.decodedFields[3] == 5)
                sellPrice = 21 + bonus;
            else
            if(itemTable.decodedFields[3] == 6)
                sellPrice = 26 + bonus;
        }
    }
    return sellPrice;
  }
  
  /**
   * Decodes Java's modified UTF-8 from the first length bytes; length is masked, so a byte of -56
   * means 200. Example: C3 A9 becomes U+00E9. Lead nibbles 8 to 11 and 15 throw
   * UTFDataFormatException, which sneakyThrow passes on unchecked.
   */
  public String decodeModifiedUtf8(byte bytes[], int length)
    {try {
    	if(gateReleaseKey != GameConfig.settingValues[9]) return null;
        int count = length & 0xff;
        // Each char takes at least one byte, so count chars is always enough room; charCount
        // ends as the number of chars produced.
        char chars[] = new char[count];
        byte newBytes[] = new byte[count];
        int offset = 0;
        int charCount = 0;
        for(System.arraycopy(bytes, 0, newBytes, 0, count); 
                offset < count;)
        {
            int lead = newBytes[offset] & 0xff;
            switch(lead >> 4)
            {
            default:
                throw new UTFDataFormatException();

            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                offset++;
                chars[charCount++] = (char)lead;
                break;

            case 12:
            case 13:
                offset += 2;
                if(offset > count)
                	throw new UTFDataFormatException();
                byte second = newBytes[offset - 1];
                if((second & 0xc0) != 128)
                	throw new UTFDataFormatException();
                chars[charCount++] = (char)((lead & 0x1f) << 6 | 
                        second & 0x3f);
                break;

            case 14:
                offset += 3;
                if(offset > count)
                	throw new UTFDataFormatException();
                second = newBytes[offset - 2];
                byte third = newBytes[offset - 1];
                if((second & 0xc0) != 128 || (third & 0xc0) != 128)
                	throw new UTFDataFormatException();
                chars[charCount++] = (char)((lead & 0xf) << 12 | 
                    (second & 0x3f) << 6 | 
                    (third & 0x3f) << 0);
                break;
            }
        }

        return new String(chars, 0, charCount);
  	}catch(Throwable e){throw sneakyThrow(e);}
    }

  /**
   * Does nothing beyond the key check; the constructor and startLoading call it with empty labels.
   */
  synchronized void notifyListener(String leftLabel, String rightLabel)
    {
	if(gateDialog != GameConfig.settingValues[10]) return;
  }

  /**
   * Drawn by paint while showingHelp is true: four red lines on black, 24 px apart around the
   * centre.
   */
  private void drawPauseMenu()
  {
  	if(drawKey != GameConfig.settingValues[13]) return;
    String lines[] = {
        "Bam 5 de tiep tuc", "Tiep tuc tro choi",
        "Giam am thanh cua chuong trinh tro chuyen",
        "Chat luong"
    };
    graphics.setClip(0, 0, rightEdge, bottomEdge);
    graphics.setColor(0, 0, 0);
    graphics.fillRect(0, 0, rightEdge, bottomEdge);
    graphics.setColor(255, 0, 0);
    for(int line = 0; line < 4; line++)
      graphics.drawString(lines[line], rightEdge / 2, bottomEdge / 2 - 48 + 24 * line, 17);

  }

  // rethrows a checked exception without declaring it
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The unchecked cast lets a checked exception leave a method that declares none; the return
    // type only lets callers write throw.
    throw (T) thrown;
  }
    // ImageMenuScreen: true while the menu→game transition runs (keys are ignored meanwhile)
    boolean transitioning;

    // ImageMenuScreen: closes the yes/no box opened from the Continue item
    public void dismiss() {
        dialogChoice = -1;
    }

    // ScriptRunner/PlayerState: true while a script started by restart() is loading its first steps
    boolean loadStarted;
    // PlayerState: dark colour theme flag (switched off when the play screen is built)
    boolean darkTheme;
    // PlayerState: weapon school 1-4 of the hero (0 = none); indexes per-school tables as 5 + (weaponSchool - 1) * 2
    int weaponSchool;
    // PlayerState: >0 once a finished game was restarted ("new game +"); PlayerState.reset() sets 1
    int newGamePlus;
    // PlayerState: hero level kept over a "new game +" restart
    int keptLevel;
    // PlayerState: kind of the talk loadChunk loaded last (1 quest offer, 2 quest done; -1 none)
    int talkKind = -1;
    // PlayerState: cheat/test build flag (new game gets extra money and a full bag)
    boolean testBuild;
    // PlayerState: what the open dialog is for (5 = start the selected bag entry, 10, 20, 1 ...)
    int dialogType;
    // PlayerState: set while the loaded map lists characters (written by loadMapActors)
    boolean hasNpcs;
    // PlayerState: monster power bonus switch and amount (0 = off)
    int difficulty;
    int difficultyBonus;
    // PlayerState.buildMapImage: minimap pixels per map tile (a 20 by 15 map gives an 80 by 60 image)
    int minimapScale = 4;
    // PlayerState.buildMapImage: map number on which type-3 markers stay visible on the minimap (-1 = none)
    int specialField = -1;
    // PlayerState: true once the hero has been placed after a load (placePlayer then uses the spawn table)
    boolean spawnInitialized;
    // PlayerState: extra tile columns / rows added to the visible tile window; -1 makes its last
    // column / row the buffer's last (drawScrollStrip draws the window's end there)
    int extraTilesX = -1;
    int extraTilesY = -1;
    // PlayerState: debug keys (map list in mode 12) enabled
    boolean debugMode;
    // PlayerState: screen size in 16-px tiles (buffer size), 240x320 gives 15x20
    int screenTileCols = 15;
    int screenTileRows = 20;
    // PlayerState: skip the per-state update for this tick
    boolean busy;
    // PlayerState: ticks counted while the tutorial is shown; last menu item picked in it
    int helpTicks;
    int lastMenuItem;
    // PlayerState: current fade level of the play screen (0 = none)
    int fade;

    // PlayerState: sets the fade level of the play screen
    public void setFade(int level) {
        fade = level;
    }

    // PlayerState: closes the message box opened by setDialogMessage and clears its line
    public void clearMessage(int line) {
        dialogChoice = -1;
        dialogLines[line] = "";
    }

    // PlayerState: drops the hovered button and the focused list after a dialog
    public void clearSelection() {
        hoverButton = -1;
        focusTarget = -1;
    }

    // PlayerState: the in-game overlay panel toggled with the right soft key
    Overlay overlay = new Overlay();

    /**
     * Two flags for the overlay panel; reset clears only the request.
     */
    static class Overlay {
        boolean shown;
        boolean requested;

        // PlayerState: drops a pending request to show the overlay
        void reset() {
            requested = false;
        }
    }
    /** Talk/animation skip mode: while set, PlayerState.processTurn plays no hit sounds. */
    boolean skipping;

    /** Selects the hero page shown by the menu (currentPage 0 or 1). */
    public void setPage(int page) {
        currentPage = page;
    }
    // PlayerState.useMapExit: while set, exits whose entry byte is negative are not locked
    boolean exitsUnlocked;
    // PlayerState.findTargetTile: search range in tiles
    int searchRange;
    // PlayerState.handleDebugKey: debug keys '4', '5', '6'
    boolean cheatUnlocked;
    boolean debugDisplay;
    boolean fastMove;
}
