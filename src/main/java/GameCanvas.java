import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main canvas and game loop. It holds the inventory and equipment slot arrays, paints one frame
 * per loop pass, and steps the splash sequence 0 → 1 → 2 → 111 before handing control to
 * keyController.
 */
public class GameCanvas extends Canvas implements Runnable {
    int gameMode = 0;
    long lastTickTime;
    long startTime;
    private static String storeName;
    Font font;
    boolean loadingDone = false;
    boolean drawOverlayPending = false;
    boolean altFace = false;
    boolean menuActive = false;
    boolean eVaEdition = false;
    boolean skipIntro = false;
    int itemSlotWidth;
    int textOffsetY;
    int menuStartY;
    int cursorIndex;
    int rowHeight;
    int cursorColumn;
    int cursorRow;
    int cursorIndex2;
    int frameCount;
    int screenHeight;
    int fontBaseline;
    boolean cursorLocked = false;
    byte inputState = 0;
    boolean firstRun = false;
    boolean pendingExit = false;
    boolean inNumberEntry = false;
    int digitCursor = 0;
    int enteredNumber = 0;
    int entryCount = 36;
    int equipCapacity = 12;
    int coins = 0;
    int battleCount = 0;
    int stepCount = 0;
    int selectedIndex;
    int[] itemIds;
    int[] entryTypes;
    int[] costs;
    int[] shopIds;
    int[] altItemIds;
    int[] equipCounts;
    int[] charMp;
    int[] charAtk;
    int[] defenseBonus;
    int[] skillIds = null;
    int[] attackValues;
    int[] charMpValues;
    int selectedChar;
    boolean inDialog;
    int dialogChoice2;
    int pageIndex;
    boolean highlighted = false;
    byte saveState = 0;
    byte[] mapData;
    int[] menuValues;
    int[] menuFlags;
    int scrollX = 0;
    int scrollY = 0;
    int[] shopPrices;
    String[] optionNames = {"Am thanh", "Rung", "Toc do"};
    String[] chapterNames = {"Cung dien gio", "Ngan hang cua hoa tay", "Vo thuat dung cach", "Magic vo thuat"};
    String[] saveSlotNames = {"Luu 1", "Luu 2", "Luu 3"};
    int hoverIndex = -1;
    int hoverButton = -1;
    int dialogChoice = -1;
    int dialogLayout = -1;
    byte pendingSave = 0;
    byte lastInput = 0;
    String[] dialogLines;
    Image[] tileImages;
    Image[] images;
    Image[] backgroundImages;
    Image[] iconImages;
    int canvasWidth;
    int canvasHeight;
    int offsetX;
    int offsetY;
    int adjustedY;
    int centerX;
    int baseY;
    int rightEdge;
    int bottomEdge;
    int panelX;
    int panelY;
    int screenState = -1;
    int frameDelay = 70;
    static boolean pausedFlag;
    /**
     * Index 2 holds the speed option that updateMoveDelay reads. Any value other than 0, 1 or 2
     * leaves frameDelay as it was.
     */
    byte[] optionValues = new byte[14];
    Graphics graphics;
    private Thread gameThread;
    Random random;
    SoundPlayer soundPlayer;
    MoApp app;
    KeyController keyController;
    MenuScreen menuScreen;
    DataManager gameData;
    ItemTable itemTable;
    byte[] groupTypes;
    byte[] faceIds;
    int[] levelTable;
    int mapWidth;
    int mapHeight;
    int mapX;
    int mapY;
    GameObject[] objects;
    boolean inBattle = false;
    Image[] cursorImages;
    Image[] buttonImages;
    String[] dialogTexts;
    static int animTick;
    int effectIndex = -1;
    int frameIndex = 0;
    boolean autoAdvance = true;
    boolean firstLoad = true;
    int levelSub;
    int savedX;
    byte[] extraPalette;
    byte[] extraIndex;
    byte[] extraTiles;
    byte[] extraLevel;
    byte levelType = 0;
    int questIndex = 0;
    int lastMap = -1;
    String playerName = "";
    String statusText = "";
    char[][][] textPages;
    int[] textWidths;
    Image cursorImage = null;
    Image portrait = null;
    boolean autoSave = false;
    boolean skipNextSpecial = false;
    public boolean redrawRequested = false;
    boolean initialized = false;
    boolean damageFlag = false;
    int lastKey = -1;
    boolean keyRepeat = false;
    int rankOffset = 0;
    int saveSlot = 0;
    boolean vibrationOn = false;
    boolean helpShown = false;
    int tipIndex = 0;
    boolean storyShown = false;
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
    String[] storyTexts = {"        Xiepai , co mot ngay goi la den", "Vo cua", "Cong suat ko cao , ko co nhieu cua cai , la",
            "Thu ba ty le nghe thuat vo", "Cac mon de song voi tin Thanh Jin", "Doi song nguoi ngheo",
            "        Cho de mot ngay ho vo tinh", "Trong cho troi de mua mot co vat", "Day la mot vo gia dc tim thay",
            "Bao vat", "Go , cung cap cho ho mot con gai", "Cac tham hoa", "Ra , tat nhien , da den vo thuat truong",
            "Yuwen Park ngay do", "        Bo Yowen Vo tham lam", "Ngay de co dc bao vat quy hiem co trien vong",
            "Chuan bi san san de gui quan tan cong nhung ngay den cua canh cua", "Biet tin , du dinh dat",
            "Cac kho tang nghe thuat vo manh danh rieng cho Xiepar", "Evil de tu bao ve minh ..."};
    private boolean showingHelp = false;
    // Integrity values compared against PlatformHelper.guardValues before each method runs
    public static int charStatsKey = 34303;
    public static int gateReleaseKey = 56152;
    public static int gateDialog = 18994;
    public static int arrayKey = 61513;
    public static int guardD = 532;
    public static int drawKey = 56691;

    static {
        storeName = "ssky";
        pausedFlag = false;
    }

    GameCanvas(MoApp app) {
        this.app = app;
        shopIds = null;
        entryTypes = null;
        itemIds = null;
        costs = null;
        inDialog = false;
        dialogChoice2 = 0;

        // Called while fontBaseline still holds its default 0, so the derived text offsets come
        // out as 21, 9 and 0.
        initLayout();
        this.random = new Random();
        this.soundPlayer = new SoundPlayer();
        this.itemTable = new ItemTable();
        loadRecord(5, 0, 0, 0);
        loadOrSaveSettings(1);
        // Runs after loadRecord and loadOrSaveSettings, so frameDelay follows whatever those calls
        // leave in optionValues[2].
        updateMoveDelay();
        if (this.eVaEdition) {
            // State 100 is used only for this edition. Other builds start the splash at 0 unless
            // skipIntro is set.
            this.screenState = 100;
        } else if (this.skipIntro) {
            changeState(4);
        } else {
            this.screenState = 0;
        }
        int i21 = 0;
        this.dialogLines = new String[6];
        for (int i22 = 0; i22 < this.dialogLines.length; i22++) {
            this.dialogLines[i22] = "";
        }
        try {
            if (this.eVaEdition) {
                this.backgroundImages = new Image[7];
                for (int i23 = 0; i23 < 7; i23++) {
                    this.backgroundImages[i23] = Image.createImage(new StringBuffer().append("/img/eva/").append(i23).append(".png").toString());
                }
            } else {
                this.backgroundImages = new Image[3];
                for (int i24 = 0; i24 < 3; i24++) {
                    this.backgroundImages[i24] = Image.createImage(new StringBuffer().append("/img/").append(i24).append(".png").toString());
                }
                this.cursorImage = Image.createImage("/img/skip.png");
                this.portrait = Image.createImage("/img/reset.png");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.cursorImages = new Image[11];
        this.dialogTexts = new String[107];
        this.faceIds = new byte[107];
        this.buttonImages = new Image[16];
        loadSpriteData(101, "e/101.idc", 0);
        this.startTime = 0L;
        this.lastTickTime = 1L;
        this.gameThread = new Thread(this);
        // The loop thread starts here and repaints at once, before the font and full-screen mode
        // are set below.
        this.gameThread.start();
        this.font = Font.getFont(0, 0, 8);
        setFullScreenMode(true);
        notifyListener(" ", " ");
    }


    private void initLayout() {
        if (arrayKey != PlatformHelper.guardValues[11]) {
            return;
        }
        // The layout is fixed at 240x320, so offsetX and offsetY both come out 0. panelX is (240 -
        // 166) / 2 = 37 and panelY is (320 - 200) / 2 = 60.
        this.canvasWidth  = 240;
        this.canvasHeight = 320;
        this.rightEdge = 240;
        this.bottomEdge = 320;
        this.itemSlotWidth = 16;
        this.textOffsetY =  21 - this.fontBaseline;
        this.menuStartY = 9;
        this.cursorIndex = 9 - this.fontBaseline;
        this.rowHeight = 8;
        this.cursorColumn = 7;
        this.cursorRow = 0;
        this.cursorIndex2 = -this.fontBaseline;
        this.frameCount = 9;
        this.screenHeight = 3;
        this.offsetX = (this.canvasWidth - this.rightEdge) / 2;
        this.offsetY = (this.canvasHeight - this.bottomEdge) / 2;
        // The offsets are clamped so content never starts off-screen when the layout is larger
        // than the canvas.
        if (this.canvasWidth - this.rightEdge < 0) {
            this.offsetX = 0;
        }
        if (this.canvasHeight - this.bottomEdge < 0) {
            this.offsetY = 0;
        }
        if (this.canvasHeight % 2 == 1) {
            this.adjustedY = this.offsetY + 1;
        } else {
            this.adjustedY = this.offsetY;
        }
        this.centerX = this.rightEdge / 2;
        this.baseY = this.bottomEdge / 2;
        if (this.rightEdge <= 220) {
            this.panelX = (this.rightEdge - 116) / 2;
            this.panelY = (this.bottomEdge - 138) / 2;
        } else {
            this.panelX = (this.rightEdge - 166) / 2;
            this.panelY = (this.bottomEdge - 200) / 2;
        }
    }

    public void updateMoveDelay() {
        if (drawKey != PlatformHelper.guardValues[13]) {
            return;
        }
        int i25 = 0;
        // The loop waits this long per frame, in DataManager.currentTime units. Option 0 gives 90
        // (slowest) and option 2 gives 30 (fastest).
        switch (this.optionValues[2]) {
            case 0:
                this.frameDelay = 90 + i25;
                break;
            case 1:
                this.frameDelay = 60 + i25;
                break;
            case 2:
                this.frameDelay = 30 + i25;
                break;
        }
    }

    /**
     * Returns the count of the first matching slot only, not the sum over stacks. flag true
     * searches the inventory and false searches equipment.
     */
    public int getItemCount(int id, boolean flag) {
        if (guardD != PlatformHelper.guardValues[12]) {
            return 0;
        }
        if (!flag) {
            for (int i = 0; i < this.equipCapacity; i++) {
                if (this.altItemIds[i] == id) {
                    return this.equipCounts[i];
                }
            }
        } else {
            for (int i = 0; i < this.entryCount; i++) {
                if (this.itemIds[i] == id) {
                    return this.entryTypes[i];
                }
            }
        }
        return 0;
    }

    /**
     * Sums every matching stack and stops as soon as the total reaches amount. The check runs only
     * after a match, so amount 0 still returns false when no slot holds the id.
     */
    public boolean hasItemAmount(int i, byte amount, boolean flag) {
        if (arrayKey != PlatformHelper.guardValues[11]) {
            return false;
        }
        int total = 0;
        if (flag) {
            for (int j = 0; j < this.entryCount; j++) {
                if (this.itemIds[j] == i) {
                    total += this.entryTypes[j];
                    if (total >= amount) {
                        return true;
                    }
                }
            }
        } else {
            for (int j = 0; j < this.equipCapacity; j++) {
                if (this.altItemIds[j] == i) {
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
     * Clears only the first inventory slot holding the id, dropping its whole stack and its cost.
     */
    public boolean removeItem(int i) {
        if (gateDialog != PlatformHelper.guardValues[10]) {
            return false;
        }
        for (int j = 0; j < this.entryCount; j++) {
            if (this.itemIds[j] == i) {
                this.itemIds[j] = -1;
                this.entryTypes[j] = 0;
                this.costs[j] = 0;
                return true;
            }
        }
        return false;
    }

    /**
     * Takes amount across several stacks in slot order. If a stack goes negative it is emptied and
     * the shortfall carries to the next match. With stacks of 3 and 5, taking 5 empties the first
     * and leaves 3 in the second.
     */
    public boolean consumeItem(int i, int amount, boolean flag) {
        if (arrayKey != PlatformHelper.guardValues[11]) {
            return false;
        }
        if (flag) {
            for (int j = 0; j < this.entryCount; j++) {
                if (this.itemIds[j] == i) {
                    this.entryTypes[j] -= amount;
                    // A stack that lands exactly on 0 is freed by setting its id to -1. A negative
                    // id marks an empty slot everywhere.
                    if (this.entryTypes[j] >= 0) {
                        if (this.entryTypes[j] == 0) {
                            this.itemIds[j] = -1;
                        }
                        return true;
                    }
                    this.itemIds[j] = -1;
                    amount = -1 * this.entryTypes[j];
                    this.entryTypes[j] = 0;
                }
            }
        } else {
            for (int j = 0; j < this.equipCapacity; j++) {
                if (this.altItemIds[j] == i) {
                    this.equipCounts[j] -= amount;
                    if (this.equipCounts[j] >= 0) {
                        if (this.equipCounts[j] == 0) {
                            this.altItemIds[j] = -1;
                        }
                        return true;
                    }
                    this.altItemIds[j] = -1;
                    amount = -1 * this.equipCounts[j];
                    this.equipCounts[j] = 0;
                }
            }
        }
        return false;
    }

    /**
     * Returns 2 if the first matching stack already holds 99, 1 if the item merged or found a free
     * slot, and 0 if there is no room or the type is 1xxxxx. With flag true it only checks and
     * changes nothing.
     */
    public int addEquipment(int i, int amount, int i2, boolean flag, int i3) {
        if (drawKey != PlatformHelper.guardValues[13]) {
            return 0;
        }
        int i4 = 0;
        int i5 = 0;
        if (this.itemTable.types[i] / 100000 != 1) {
            for (int j = 0; j < this.equipCapacity; j++) {
                if (this.altItemIds[j] == i) {
                    if (this.equipCounts[j] >= 99) {
                        return 2;
                    }
                    if (!flag) {
                        int[] iArr = this.equipCounts;
                        iArr[j] = iArr[j] + amount;
                        // Merging never exceeds 99, so adding 10 to 95 stores 99.
                        if (this.equipCounts[j] > 99) {
                            this.equipCounts[j] = 99;
                        }
                    }
                    return 1;
                }
            }
            for (int j = 0; j < this.equipCapacity; j++) {
                if (this.altItemIds[j] < 0) {
                    if (!flag) {
                        this.altItemIds[j] = i;
                        this.equipCounts[j] = amount;
                    }
                    return 1;
                }
            }
        }
        return 0;
    }

    /**
     * Same return contract as addEquipment, with flag true as a check-only call. Type 1xxxxx items
     * never stack; each one takes its own empty slot.
     */
    public int addItem(int i, int amount, int i2, boolean flag, int i3) {
        if (gateReleaseKey != PlatformHelper.guardValues[9]) {
            return 0;
        }
        int i4 = 0;
        int i5 = 0;
        int i6 = this.itemTable.types[i] / 100000;
        if (i6 != 1) {
            int i7 = -1;
            if (this.gameData != null && !this.gameData.quest.finished) {
                // While a quest is running, the quest may replace the amount. If the new amount is
                // 0, the pickup counts as done and nothing is stored.
                int i8 = this.gameData.adjustQuestItem(i, amount);
                if (i8 > -1) {
                    amount = i8;
                }
                if (amount == 0) {
                    return 1;
                }
            }
            for (int j = 0; j < this.entryCount; j++) {
                // Only stacks below 99 accept more, so a full stack of the same id is skipped and
                // the item can merge into a later stack or open a new slot.
                if (this.itemIds[j] == i && this.entryTypes[j] < 99) {
                    i7 = j;
                    if (this.entryTypes[i7] >= 99) {
                    }
                    if (!flag) {
                        this.entryTypes[i7] = this.entryTypes[i7] + amount;
                        this.costs[i7] = 0;
                        if (this.entryTypes[i7] > 99) {
                            this.entryTypes[i7] = 99;
                        }
                    }
                    return 1;
                }
            }
            if (this.itemIds[35] > 0 && flag) {
                this.itemIds[35] = -1;
                this.entryTypes[35] = 0;
                this.costs[35] = 0;
            }
            for (int j = 0; j < this.entryCount; j++) {
                if (this.itemIds[j] < 0) {
                    if (!flag) {
                        this.itemIds[j] = i;
                        this.entryTypes[j] = amount;
                        this.costs[j] = 0;
                    }
                    return 1;
                }
            }
        } else if (i6 == 1) {
            int i9 = 0;
            int i10 = ByteUtil.toUnsigned(this.itemTable.attributes[i]);
            if (this.itemIds[35] > 0 && flag) {
                this.itemIds[35] = -1;
                this.entryTypes[35] = 0;
                this.costs[35] = 0;
            }
            for (int j = 0; j < this.entryCount; j++) {
                if (this.itemIds[j] < 0) {
                    if (!flag) {
                        this.itemIds[j] = i;
                        this.entryTypes[j] = amount;
                        this.costs[j] = i3;
                        // A pending gift gives the new item a base value from its attribute (0 →
                        // 800, 1 → 900, 2 → 100, 3 → 500, 4 → 400) plus a random bonus. A roll of
                        // 0 sets the value to 0 instead, and the gift is used up either way.
                        if (!skipNextSpecial && this.gameData.giftPending && i10 != 255 && i10 > -1) {
                            if (i10 == 0) {
                                this.costs[j] = 800;
                            } else if (i10 == 1) {
                                this.costs[j] = 900;
                            } else if (i10 == 2) {
                                this.costs[j] = 100;
                            } else if (i10 == 3) {
                                this.costs[j] = 500;
                            } else if (i10 == 4) {
                                this.costs[j] = 400;
                            }
                            int random = randomRange(0, 4);
                            int[] iArr = this.costs;
                            iArr[j] = iArr[j] + random;
                            if (random == 0) {
                                this.costs[j] = 0;
                            }
                            this.gameData.giftPending = false;
                        }
                    }
                    // Cleared whenever a slot is found, including in check-only calls, so the flag
                    // suppresses the gift roll for one placement attempt only.
                    skipNextSpecial = false;
                    return 1;
                }
            }
        }
        return 0;
    }

    /**
     * Negative ids return -1. Id 0 adds money and id 1 adds 2 coins per unit, and both succeed
     * even in shop mode without changing anything. Types 2xxxxx go to equipment and everything
     * else to the inventory.
     */
    public int useItem(int itemId, int count, int price, boolean shopMode, int shopIndex) {
        if (arrayKey != PlatformHelper.guardValues[11]) {
            return 0;
        }
        int itemType = 0;
        int result = 0;
        int itemState = 0;
        if (itemId < 0) {
            return -1;
        }
        // The type is read before the id 0 and 1 checks, so the item table must have entries for
        // both.
        itemType = this.itemTable.types[itemId];
        if (itemId == 0) {
            if (!shopMode) {
                this.gameData.addMoney(count, true);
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
     * type 0 packs both lists, 1 the inventory only, and 2 equipment only. Occupied slots keep
     * their order and empty ones move to the end.
     */
    public void compactSlots(int type) {
        if (charStatsKey != PlatformHelper.guardValues[8]) {
            return;
        }
        int itemId = 0;
        int count = 0;
        if (type == 0 || type == 1) {
            int[] tempIds = new int[this.entryCount];
            int[] tempCounts = new int[this.entryCount];
            int[] tempCosts = new int[this.entryCount];
            for (int i = 0; i < this.entryCount; i++) {
                tempIds[i] = -1;
                tempCounts[i] = 0;
                tempCosts[i] = 0;
            }
            int index = 0;
            for (int i2 = 0; i2 < this.entryCount; i2++) {
                if (this.itemIds[i2] > -1) {
                    tempIds[index] = this.itemIds[i2];
                    tempCounts[index] = this.entryTypes[i2];
                    tempCosts[index] = this.costs[i2];
                    index++;
                }
            }
            // The copy length is the target array's length, so itemIds, entryTypes and costs must
            // not be longer than entryCount.
            System.arraycopy(tempIds, 0, this.itemIds, 0, this.itemIds.length);
            System.arraycopy(tempCounts, 0, this.entryTypes, 0, this.entryTypes.length);
            System.arraycopy(tempCosts, 0, this.costs, 0, this.costs.length);
        }
        if (type == 0 || type == 2) {
            int[] tempIds = null;
            int[] tempCounts = null;
            tempIds = new int[this.equipCapacity];
            tempCounts = new int[this.equipCapacity];
            for (int i = 0; i < this.equipCapacity; i++) {
                tempIds[i] = -1;
                tempCounts[i] = 0;
            }
            int index = 0;
            for (int i2 = 0; i2 < this.equipCapacity; i2++) {
                if (this.altItemIds[i2] > -1) {
                    tempIds[index] = this.altItemIds[i2];
                    tempCounts[index] = this.equipCounts[i2];
                    index++;
                }
            }
            System.arraycopy(tempIds, 0, this.altItemIds, 0, this.altItemIds.length);
            System.arraycopy(tempCounts, 0, this.equipCounts, 0, this.equipCounts.length);
        }
        int[] tempIds = null;
        int[] tempCounts = null;
        int[] tempCosts = null;
        tempIds = null;
        tempCounts = null;
        System.gc();
    }

    public void setPaused(boolean paused) {
        if (gateDialog != PlatformHelper.guardValues[10]) {
            return;
        }
        pausedFlag = paused;
        if (pausedFlag) {
            this.redrawRequested = true;
            this.soundPlayer.pause();
        } else {
            // When resuming on the map with no battle, message, confirm box or loading, the pause
            // box is raised so play does not restart before the player sees it.
            if (this.gameData != null && this.gameData.mode == 1 && !this.soundPlayer.suspended && !this.inBattle && this.dialogChoice == -1 && this.dialogLayout <= -1 && this.effectIndex == -1) {
                this.soundPlayer.suspended = true;
            }
            if ((this.gameData == null || this.gameData.mode != 0) && this.menuScreen == null) {
                this.pendingExit = true;
            }
            if (this.gameData != null && this.gameData.mode != 3) {
                // Mode 3 keeps its idle timer across a pause. Every other mode restarts it.
                DataManager.idleTimer = 0;
            }
        }
    }

    protected void showNotify() {
        if (guardD != PlatformHelper.guardValues[12]) {
            return;
        }
    }

    private void resumeSound() {
        if (arrayKey != PlatformHelper.guardValues[11]) {
            return;
        }
        // Undoes hideNotify only once. Later calls do nothing until the app is hidden again.
        if (this.app.paused) {
            this.app.paused = false;
            setPaused(false);
        }
    }

    protected void hideNotify() {
        if (drawKey != PlatformHelper.guardValues[13]) {
            return;
        }
        this.app.paused = true;
        setPaused(true);
        this.showingHelp = true;
    }

    public void run() {
        if (charStatsKey != PlatformHelper.guardValues[8]) {
            return;
        }
        try {
            while (true) {
                this.lastTickTime++;
                long time = DataManager.currentTime();
                // A key stored by the input handler is replayed here, so onKeyPress runs on the
                // loop thread.
                if (this.damageFlag) {
                    onKeyPress(this.lastKey);
                    this.damageFlag = false;
                }
                repaint(0, 0, this.canvasWidth, this.canvasHeight);
                // Adds only the time spent in the repaint request, not the wait below.
                this.startTime += DataManager.currentTime() - time;
                Thread.yield();
                // Busy-wait until the frame delay has passed
                do {
                } while (DataManager.currentTime() - time < this.frameDelay);
                Thread.yield();
            }
        } catch (Exception e) {
            return;
        }
    }

    public void tick() {
        if (charStatsKey != PlatformHelper.guardValues[8]) {
            return;
        }
        animTick++;
        // After overflow the counter restarts at 1, so it never goes negative.
        if (animTick < 0) {
            animTick = 1;
        }
        if (this.effectIndex > -1) {
            updateLoading();
        } else {
            if (this.gameData != null) {
                if (this.gameData.mode != 0 && this.soundPlayer.isIdle() && this.gameData.messages.count < 1) {
                    this.soundPlayer.play(-1);
                }
            } else if (this.menuScreen != null && this.soundPlayer.isIdle() && !this.inDialog) {
                this.soundPlayer.play(-1);
            }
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
                // animTick is not reset on entering 111, unlike the earlier steps.
                if (animTick > 20) {
                    this.screenState = 111;
                }
            } else if (this.screenState != 111 && !this.inBattle && this.dialogChoice <= -1 && this.dialogLayout <= -1) {
                this.keyController.update();
            }
        }
    }

    public void reloadBackground() {
        if (charStatsKey != PlatformHelper.guardValues[8]) {
            return;
        }
        if (this.initialized) {
            this.images = null;
            loadImages(10, "u/li.ida", 0, 0);
            this.initialized = false;
        }
    }

    private void renderFrame() {
        if (gateReleaseKey != PlatformHelper.guardValues[9]) {
            return;
        }
        tick();
        this.frameIndex++;
        // Wraps well below the int limit so the counter never overflows.
        if (this.frameIndex > 199999999) {
            this.frameIndex = 0;
        }
        if (this.effectIndex > -1) {
            if (!this.cursorLocked) {
                drawLoadProgress(this.effectIndex);
            }
            // Loading ends once effectIndex passes 99, and normal drawing resumes next frame.
            if (this.effectIndex > 99) {
                this.effectIndex = -1;
            }
        } else {
            if (this.screenState == 0) {
                fillScreen(16777215);
                drawImageClipped(this.backgroundImages[0], this.centerX - (this.backgroundImages[0].getWidth() / 2), this.baseY - (this.backgroundImages[0].getHeight() / 2));
            } else if (this.screenState == 1) {
                fillScreen(16777215);
                drawImageClipped(this.backgroundImages[1], (this.centerX - (this.backgroundImages[1].getWidth() / 2)) - 20, this.baseY - (this.backgroundImages[1].getHeight() / 2));
            } else if (this.screenState == 2) {
                fillScreen(0);
                drawImageClipped(this.backgroundImages[2], this.centerX - (this.backgroundImages[2].getWidth() / 2), this.baseY - (this.backgroundImages[2].getHeight() / 2));
            } else if (this.screenState == 111) {
                fillScreen(0);
                drawCenteredText("Bat am thanh ko ?", 1, this.bottomEdge / 2, 16777215);
                this.graphics.setColor(16777215);
                this.graphics.drawString("Co", 5, this.bottomEdge - 5, Graphics.BOTTOM | Graphics.LEFT);
                this.graphics.drawString("Ko co", this.rightEdge - 5, this.bottomEdge - 5, Graphics.BOTTOM | Graphics.RIGHT);
            } else {
                // Overlays are painted after the scene in this order: info panel, message, confirm
                // box, number entry.
                this.keyController.paint();
                if (this.inBattle) {
                    drawInfoPanel();
                }
                if (this.dialogChoice > -1) {
                    paintMessage();
                }
                if (this.dialogLayout > -1) {
                    paintConfirm();
                }
                if (this.inNumberEntry) {
                    fillRectOffset(this.centerX - 50, this.baseY, 100, 40, 0);
					// Shows the number as four digits. 1234 draws 1, 2, 3, 4 at centerX - 40 to
					// centerX - 10; values above 9999 make the first field wider.
					drawText("" + (enteredNumber/1000), centerX -40,baseY +10, 0xFFFFFF);
					drawText("" + ((enteredNumber%1000)/100), centerX -30,baseY +10, 0xFFFFFF);
					drawText("" + ((enteredNumber%100)/10), centerX -20,baseY +10, 0xFFFFFF);
					drawText("" + (enteredNumber%10), centerX -10,baseY +10, 0xFFFFFF);
					// Marker under the selected digit
					fillRectOffset(this.centerX - 10-digitCursor*10, this.baseY+30, 10, 2, 250141);
                }
            }
            // Margins are filled after the scene so nothing drawn outside the layout stays
            // visible.
            fillMargins(0);
        }
        if  (this.drawOverlayPending) {
            drawMemoryInfo();
        }
        if (this.soundPlayer.suspended) {
            // Drawn last so the pause box sits on top of every other layer.
            drawDialog();
        }
    }

    public void drawDialog() {
        if (gateDialog != PlatformHelper.guardValues[10]) {
            return;
        }
        drawFramedBox(this.centerX - 25, this.baseY - 15, 50, 30, 1840384, 11706488, 0);
        this.graphics.setColor(16777215);
        // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so the label is centred on the box.
        this.graphics.drawString("Dinh chi", this.rightEdge / 2, (this.bottomEdge / 2) - 9, 17);
    }

}
