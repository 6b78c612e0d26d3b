import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

// Canvas for game drawing, save loading, menu building and state setup.
public class GameCanvas extends Canvas implements Runnable {

    int tick = 0;
    long startTime;
    private static String savePrefix;
    boolean finished = false;
    byte gameStage = 0;
    int coins = 0;

    int entryCount = 36;
    int equipCapacity = 12;

    int animFrame = 0;

    int defenseBonus2 = 0;
    int currentPage = 0;

    int saveSlot;

    int[] itemIds;
    int[] entryTypes;
    int[] costs;

    int[] shopIds;
    int[] altItemIds;
    int[] equipCounts;

    int[] skillIds;
    int[] menuValues;
    int[] menuFlags;

    int[] charStats = null;
    int[] charMp;
    int[] charAtk;

    int lastTick;
    int dialogChoice2;
    boolean highlighted = false;
    byte dialogMode2 = 0;

    byte[] groupTypes;
    int[] attackBonus;
    int[] defenseBonus;
    int[] itemCounts;
    String[] martialArtNames = {
        "Cung dien gio",
        "Ngan hang cua hoa tay",
        "Vo thuat dung cach",
        "Magic vo thuat"
    };
    String[] saveSlotNames = {
        "Luu 1",
        "Luu 2",
        "Luu 3"
    };

    Image[] images;
    int centerX;
    int baseY;
    byte[] optionValues = new byte[14];
    MenuScreen menuScreen;
    DataManager gameData;
    ItemTable itemTable;
    int fileSize;
    byte[] extraPalette;
    byte[] extraIndex;
    byte[] extraTiles;
    byte[] extraLevel;
    Image portrait = null;


    int dataVersion = 0;
    int dataSize = 0;
    boolean loaded = false;
    // Integrity keys: each guarded method returns early unless its key matches the
    // corresponding entry of GameConfig.settingLabels.
    public static int charStatsKey = 34303;
    public static int gateReleaseKey = 56152;
    public static int gateDialog = 18994;
    public static int arrayKey = 61513;
    public static int guardD = 532;
    public static int drawKey = 56691;

    // Reads the save record of the current slot field by field.
    public void loadSaveData() {
        if (gateDialog != GameConfig.settingLabels[10]) {
            return;
        }
        int unused = 0;
        int unused2 = 0;
        int pos = 0;
        int unused4 = 0;
        String path = savePrefix + 0 + ".s";
        int mode;
        if (optionValues[8 + saveSlot * 2] == 1) {
            mode = 1;
        } else {
            mode = 2;
        }
        // The file name always ends in "0.s"; the slot only reaches readBytes as an argument. The
        // mode comes from optionValues at 8, 10 or 12 for slots 0, 1 and 2, which stays inside the
        // 14-byte array.
        byte[] data = ByteUtil.readBytes(path, saveSlot, mode);
        // Fields must be read in exactly the order and width they were written. Each int takes 4
        // bytes and each single byte 1, so the eleven leading ints end at offset 44 and
        // dialogMode2 sits at offset 44.
        dataVersion = ByteUtil.readInt(data, pos);
        pos += 4;
        dataSize = ByteUtil.readInt(data, pos);
        pos += 4;
        fileSize = ByteUtil.readInt(data, pos);
        pos += 4;
        gameData.player.hp = ByteUtil.readInt(data, pos);
        pos += 4;
        gameData.player.mp = ByteUtil.readInt(data, pos);
        pos += 4;
        gameData.player.attack = ByteUtil.readInt(data, pos);
        pos += 4;
        gameData.player.defense = ByteUtil.readInt(data, pos);
        pos += 4;
        gameData.posX = ByteUtil.readInt(data, pos);
        pos += 4;
        gameData.posY = ByteUtil.readInt(data, pos);
        pos += 4;
        gameData.moveX = ByteUtil.readInt(data, pos);
        pos += 4;
        gameData.moveY = ByteUtil.readInt(data, pos);
        pos += 4;
        dialogMode2 = data[pos++];
        for (int k = 0; k < 5; k++) {
            gameData.skillLevels[k] = ByteUtil.readInt(data, pos);
            pos += 4;
        }
        for (int k = 0; k < 2; k++) {
            gameData.equipIds[k] = ByteUtil.readInt(data, pos);
            pos += 4;
            gameData.equipFlags[k] = data[pos++];
        }
        // This drops the old arrays before they are rebuilt below from the save. Twelve records of
        // 4 + 1 bytes take 60 bytes.
        releaseCooldowns();
        altItemIds = new int[equipCapacity];
        equipCounts = new int[equipCapacity];
        for (int k = 0; k < equipCapacity; k++) {
            altItemIds[k] = ByteUtil.readInt(data, pos);
            pos += 4;
            equipCounts[k] = data[pos++];
        }
        for (int k = 0; k < 15; k++) {
            gameData.itemSlots[k] = ByteUtil.readInt(data, pos);
            pos += 4;
        }
        for (int k = 0; k < 28; k++) {
            gameData.questIds[k] = ByteUtil.readInt(data, pos);
            pos += 4;
            gameData.questStates[k] = ByteUtil.readInt(data, pos);
            pos += 4;
            gameData.questValues[k] = ByteUtil.readInt(data, pos);
            pos += 4;
        }
        // The gate fields mix widths: gates 1 and 2 are single signed bytes, and the others are
        // 4-byte ints.
        gameData.gates[0] = ByteUtil.readInt(data, pos);
        pos += 4;
        gameData.gates[1] = data[pos++];
        gameData.gates[2] = data[pos++];
        gameData.gates[3] = ByteUtil.readInt(data, pos);
        pos += 4;
        gameData.gates[4] = ByteUtil.readInt(data, pos);
        pos += 4;
        for (int k = 0; k < 4; k++) {
            groupTypes[k] = data[pos++];
            attackBonus[k] = ByteUtil.readInt(data, pos);
            pos += 4;
            defenseBonus[k] = ByteUtil.readInt(data, pos);
            pos += 4;
        }
        // This only ever sets gateFlag and never clears it, so a value left true from earlier
        // survives a save whose gates are all -1.
        if (gameData.gates[0] > -1 || gameData.gates[1] > -1 || gameData.gates[2] > -1 || gameData.gates[3] > -1 || gameData.gates[4] > -1) {
            gameData.gateFlag = true;
        }
        gameData.activeCount = 0;
        // Each slot is a 4-byte record. A level byte of -1 marks an empty slot, so activeCount
        // counts only levels of 0 or more.
        for (int k = 0; k < 5; k++) {
            gameData.slotIds[k] = data[pos];
            gameData.slotLevels[k] = data[pos + 1];
            if (gameData.slotLevels[k] > -1) {
                gameData.activeCount += 1;
            }
            gameData.slotTypes[k] = data[pos + 2];
            gameData.slotFlags[k] = data[pos + 3];
            pos += 4;
        }
        System.arraycopy(data, pos, gameData.saveBlock, 0, gameData.blockSize);
        // Reading continues right after the raw block, so blockSize must match the size used when
        // the save was written.
        int k = pos + gameData.blockSize;
        for (int m = 0; m < 5; m++) {
            gameData.blockFlags[m] = data[k++];
        }
        gameData.gameTime = ByteUtil.readInt(data, k);
        k += 4;
        gameData.flagA = data[k++];
        gameData.flagB = data[k++];
        gameData.mapTime = ByteUtil.readInt(data, k);
        k += 4;
        gameData.flagC = data[k++];
        gameData.flagD = data[k++];
        gameData.flagE = data[k++];
        gameData.flagF = data[k++];
        gameData.flagG = data[k++];
        gameData.flagH = data[k++];
        gameData.flagI = data[k++];
        gameData.cameraTime = ByteUtil.readInt(data, k);
        k += 4;
        gameStage = data[k++];
        data = null;
    }

    public void allocateTables() {
        if (arrayKey != GameConfig.settingLabels[11]) {
            return;
        }
        // releaseTables is guarded by guardD, so it may leave the arrays in place. The allocations
        // below replace them either way.
        releaseTables();
        releaseCooldowns();

        itemIds = new int[entryCount];
        entryTypes = new int[entryCount];
        costs = new int[entryCount];

        altItemIds = new int[equipCapacity];
        equipCounts = new int[equipCapacity];
    }

    public void releaseTables() {
        if (guardD != GameConfig.settingLabels[12]) {
            return;
        }
        itemIds = null;
        entryTypes = null;
        costs = null;
    }

    public void releaseCooldowns() {
        if (arrayKey != GameConfig.settingLabels[11]) {
            return;
        }
        altItemIds = null;
        equipCounts = null;
    }

    public void initCharStats() {
        int unused = 0;
        if (DataManager.isLockedA()) {
            return;
        }
        if (charStatsKey != GameConfig.settingLabels[8]) {
            return;
        }
        // The arrays are created only on the first call. Later calls keep the existing arrays and
        // their values.
        if (charStats == null) {
            charStats = new int[5];
            charMp = new int[5];
            charAtk = new int[5];
        }
    }

    public void buildMenu(int type, boolean allowTypes13, boolean allowType2) {
        int unused = 0;
        if (DataManager.isLockedB()) {
            return;
        }
        if (gateReleaseKey != GameConfig.settingLabels[9]) {
            return;
        }
        int unusedA = 0;
        int unusedB = 0;
        // menuFlags is not cleared here. A type outside 0 to 7 leaves skillIds and menuValues null
        // while lastTick and menuFlags keep their previous values.
        skillIds = null;
        menuValues = null;
        switch (type) {
            case 0: {
                lastTick = 24;
                skillIds = new int[lastTick];
                menuValues = new int[lastTick];
                menuFlags = new int[lastTick];
                int idx = -1;
                for (int slot = 0; slot < lastTick; slot++) {
                    skillIds[slot] = -1;
                    menuValues[slot] = 0;
                    menuFlags[slot] = 0;
                }
                // Only slots 0 to 17 and 29 to 33 are used, which gives ids 2 to 19 and 31 to 35.
                // That is 23 entries, so the last of the 24 stays -1.
                for (int slot = 0; slot < lastTick + 11; slot++) {
                    if (slot < 18 || (slot > 28 && slot < 34)) {
                        idx++;
                        skillIds[idx] = 2 + slot;
                        if (slot > 28 && slot < 34) {
                            skillIds[idx] = 2 + slot;
                        }
                        byte kind = itemTable.groupTypes[skillIds[idx]];
                        // An id whose group kind is not allowed becomes -1, which marks an empty
                        // entry. Every id used here must index inside itemTable.groupTypes.
                        if (!allowTypes13 && (kind == 1 || kind == 3)) {
                            skillIds[idx] = -1;
                        }
                        if (!allowType2 && kind == 2) {
                            skillIds[idx] = -1;
                        }
                    }
                }
                break;
            }
            case 1:
            case 2: {
                int idx = 0;
                int limit;
                // Allowing kinds 1 and 3 without kind 2 gives 20 entries with 18 ids, for example
                // 36 to 53 for type 1. Otherwise there are 16 entries with 12 ids, and the rest
                // stay -1.
                if (allowTypes13 && !allowType2) {
                    lastTick = 20;
                    limit = 18;
                } else {
                    lastTick = 16;
                    limit = 12;
                }
                skillIds = new int[lastTick];
                menuValues = new int[lastTick];
                menuFlags = new int[lastTick];
                for (int k = 0; k < lastTick; k++) {
                    if (k < limit) {
                        if (type == 1) {
                            skillIds[k] = 36 + k;
                        } else if (type == 2) {
                            skillIds[k] = 54 + k;
                        }
                        byte kind = itemTable.groupTypes[skillIds[k]];
                        if (!allowTypes13 && (kind == 1 || kind == 3)) {
                            skillIds[k] = -1;
                        }
                        if (!allowType2 && kind == 2) {
                            skillIds[k] = -1;
                        }
                    } else {
                        skillIds[k] = -1;
                    }
                    menuValues[k] = 0;
                    menuFlags[k] = 0;
                }
                break;
            }
            case 3:
            case 4:
            case 5: {
                int idx = 0;
                int limit;
                // Type 4 starts at 72, type 3 at 92 and type 5 at 112. With limit 20 this gives
                // three back-to-back runs: 72 to 91, 92 to 111 and 112 to 131.
                if (allowTypes13 && !allowType2) {
                    lastTick = 20;
                    limit = 20;
                } else {
                    lastTick = 24;
                    limit = 18;
                }
                skillIds = new int[lastTick];
                menuValues = new int[lastTick];
                menuFlags = new int[lastTick];

                for (int k = 0; k < lastTick; k++) {
                    if (k < limit) {
                        if (type == 3) {
                            skillIds[k] = 92 + k;
                        } else if (type == 4) {
                            skillIds[k] = 72 + k;
                        } else if (type == 5) {
                            skillIds[k] = 112 + k;
                        }
                        byte kind = itemTable.groupTypes[skillIds[k]];
                        if (!allowTypes13 && (kind == 1 || kind == 3)) {
                            skillIds[k] = -1;
                        }
                        if (!allowType2 && kind == 2) {
                            skillIds[k] = -1;
                        }
                    } else {
                        skillIds[k] = -1;
                    }
                    menuValues[k] = 0;
                    menuFlags[k] = 0;
                }
                break;
            }
            case 6: {
                lastTick = 20;
                skillIds = new int[lastTick];
                menuValues = new int[lastTick];
                menuFlags = new int[lastTick];
                for (int idx = 0; idx < lastTick; idx++) {
                    // The limit equals lastTick, so every entry gets id 2 + idx, covering 2 to 21,
                    // before filtering.
                    if (idx < 20) {
                        skillIds[idx] = 2 + idx;
                        byte kind = itemTable.groupTypes[skillIds[idx]];
                        if (!allowTypes13 && (kind == 1 || kind == 3)) {
                            skillIds[idx] = -1;
                        }
                        if (!allowType2 && kind == 2) {
                            skillIds[idx] = -1;
                        }
                    } else {
                        skillIds[idx] = -1;
                    }
                    menuValues[idx] = 0;
                    menuFlags[idx] = 0;
                }
                break;
            }
            case 7: {
                // Type 7 ignores both allow flags and applies no kind filtering. Entries 60 to 63
                // stay -1.
                lastTick = 64;
                skillIds = new int[lastTick];
                menuValues = new int[lastTick];
                menuFlags = new int[lastTick];
                for (int idx = 0; idx < lastTick; idx++) {
                    skillIds[idx] = -1;
                    menuValues[idx] = 0;
                    menuFlags[idx] = 0;
                }

                for (int idx = 0; idx < 10; idx++) {
                    // Entries 0 to 9 get ids 20 to 29, entries 40 to 49 get 160 to 169, and
                    // entries 50 to 59 get 170 to 179.
                    skillIds[idx] = 20 + idx;
                    skillIds[idx + 40] = 160 + idx;
                    skillIds[idx + 50] = 170 + idx;
                }
                for (int idx = 0; idx < 6; idx++) {
                    // Six ids come from each block: 48, 66, 86, 106 and 126 onward, filling
                    // entries 10 to 39.
                    skillIds[idx + 10] = 48 + idx;
                    skillIds[idx + 16] = 66 + idx;
                    skillIds[idx + 22] = 86 + idx;
                    skillIds[idx + 28] = 106 + idx;
                    skillIds[idx + 34] = 126 + idx;
                }
                break;
            }
        }
    }

    public void drawLoadProgress(int percent) {
        if (gateDialog != GameConfig.settingLabels[10]) {
            return;
        }
        // The screen is cleared and the save title drawn only while loaded is false. Otherwise
        // only the percent line is redrawn.
        if (!loaded) {
            fillScreen(0);
        }
        if (gameData != null && gameData.saveTitle != null && !loaded) {
            // The title sits 32 pixels above the percent line at baseY.
            drawCenteredText(gameData.saveTitle, 0, baseY - 7 - 25, 16777215);
            loaded = false;
        }
        drawCenteredText("Load:" + percent + " %", 0, baseY, 16050110);
    }

    // Draws one cell of the frame sprite sheets; indices above 2 use the second sheet.
    public void drawFrame(int index, int x, int y) {
        if (drawKey != GameConfig.settingLabels[13]) {
            return;
        }
        int sheet = 0;
        // Indices 0 to 2 use images[0], and any higher index uses images[1]. All four extra arrays
        // must have an entry at index.
        if (index > 2) {
            sheet = 1;
        }
        drawImageRegion(images[sheet], x, y, extraPalette[index], extraIndex[index], extraTiles[index], extraLevel[index]);
    }

    public void drawCharacterPanel(int x, int y) {
        if (drawKey != GameConfig.settingLabels[13]) {
            return;
        }
        if (menuScreen.icons[currentPage] != null) {
            drawImageClipped(menuScreen.icons[currentPage], x + 38 + 15, y + 35 - 15);
        }

        drawRectOffset(x + 13 - 15, y + 31 - 20, 144, 127, 11440739);
        drawLineOffset(x + 13 - 15, y + 31 + 30, x + 13 - 15 + 114 + 28, y + 31 + 30, 11440739);
        //Ve mui ten
        drawImageClipped(menuScreen.frames[0][18], x + 14 + 10 + 8 + 5, y + 61 - 13 - 15);
        drawImageClipped(menuScreen.frames[0][19], x + 124 - 10 - 8 - 5, y + 61 - 13 - 15);

        //luc luong
        drawText("Luc luong", x + 20 + 5 - 15, y + 76 - 2, 16252878);
        drawText("Agile", x + 20 + 5 - 15, y + 100 - 2, 16252878);
        drawText("Vat ly", x + 20 + 63 - 5, y + 76 - 2, 16252878);
        drawText("Noi luc", x + 20 + 63 - 5, y + 100 - 2, 16252878);

        for (int row = 0; row < 2; row++) {
            // Each row steps down 14 + 10 = 24 pixels, so the boxes sit at y + 76 and y + 100,
            // matching the label rows.
            drawRectOffset(x + 20 + 26 + 5, y + 76 + row * 14 + 10 * row, 11, 11, 11440739);
            fillRectOffset(x + 20 + 26 + 1 + 5, y + 76 + 1 + row * 14 + 10 * row, 9, 9, 10365957);
            drawRectOffset(x + 20 + 26 + 63 - 5 + 15, y + 76 + row * 14 + 10 * row, 11, 11, 11440739);
            fillRectOffset(x + 20 + 26 + 63 + 1 - 5 + 15, y + 76 + 1 + row * 14 + 10 * row, 9, 9, 10365957);
        }

        // itemCounts holds four values per page, so page 1 reads entries 4 to 7.
        drawImageCells(menuScreen.frames[2][1], x + 20 + 30 + 1 + 5, y + 76 + 3, 3, 5, itemCounts[currentPage * 4 + 0], 0, 0);
        drawImageCells(menuScreen.frames[2][1], x + 20 + 30 + 1 + 5, y + 90 + 3 + 10, 3, 5, itemCounts[currentPage * 4 + 1], 0, 0);
        drawImageCells(menuScreen.frames[2][1], x + 20 + 30 + 63 + 1 - 5 + 15, y + 76 + 3, 3, 5, itemCounts[currentPage * 4 + 2], 0, 0);
        drawImageCells(menuScreen.frames[2][1], x + 20 + 30 + 63 + 1 - 5 + 15, y + 90 + 3 + 10, 3, 5, itemCounts[currentPage * 4 + 3], 0, 0);

        drawFrame(4, 25 + x + 34 - 12 - 5, y + 106 + 17 + 2);
        drawImageClipped(portrait, x + 25 + 8 + 35 - 12 - 5, y + 106 + 17);
        // Page 0 shows frame 25, and every other page shows frame 26.
        if (currentPage == 0) {
            drawImageClipped(menuScreen.frames[0][25], x + 85 + 48 - 15, y + 64 - 40);
        } else {
            drawImageClipped(menuScreen.frames[0][26], x + 85 + 48 - 15, y + 64 - 40);
        }
    }

    public void drawSkillMenu(int selected, int x, int y) {
        if (drawKey != GameConfig.settingLabels[13]) {
            return;
        }

        int unusedX = 0;
        drawRectOffset(x + 13 - 15, y + 31 - 21, 144 + 0, 129, 11440739);
        drawLineOffset(x + 13 - 15, y + 31 + 28 + 1 - 7, x + 93 + 27 + 6 + 15, y + 31 + 28 + 1 - 7, 11440739);
        drawLineOffset(x + 13 - 15, y + 31 + 56 + 2 + 7, x + 93 + 27 + 6 + 15, y + 31 + 56 + 2 + 7, 11440739);
        String name = "";
        String value = "";
        if (selected > -1) {
            // Rows are 43 pixels apart. A negative selection draws only the outer frame and
            // dividers.
            drawRectOffset(x + 13 - 15, y + 32 + selected * 43 - 21, 144, 42, 16763963);
            for (int k = 0; k < 3; k++) {
                // Each shop record is 5 ints. Field 0 equal to 1 marks a filled slot, field 1
                // indexes martialArtNames (0 to 3), and field 2 packs tens and units.
                if (shopIds[0 + k * 5] == 1) {
                    String mucText;
                    // A packed 23 shows "2Muc 3Cap", while a packed 7 shows "0 muc 7Cap".
                    if ((shopIds[2 + k * 5] / 10) > 0) {
                        mucText = String.valueOf(shopIds[2 + k * 5] / 10) + "Muc";
                    } else {
                        mucText = "0 muc";
                    }
                    String capText = String.valueOf(shopIds[2 + k * 5] % 10) + "Cap";
                    drawCenteredText(martialArtNames[shopIds[1 + k * 5]], 1, y + 32 + k * 44 - 16, selected == k ? 16777215 : 5263921);
                    drawCenteredText(mucText + " " + capText, 1, y + 52 + k * 44 - 16, selected == k ? 16777215 : 5263921);
                } else {
                    // An unfilled record shows the plain slot name, so k must stay below 3.
                    drawCenteredText(saveSlotNames[k], 1, y + 34 + 6 + k * 43 - 16, selected == k ? 16777215 : 5263921);
                }
            }
        }
    }

    public void drawProgressBox(int height) {
        if (gateDialog != GameConfig.settingLabels[10]) {
            return;
        }
        if (highlighted) {
            // The box is 150 pixels wide, starting 75 pixels left of centerX. Its height is 66 +
            // height with its top at baseY - 33 - height / 2, which keeps it vertically centred on
            // baseY.
            drawFramedBox(centerX - 60 - 15, baseY - 33 - height / 2, 60 * 2 + 30, 66 + height, 16617984, 8344101, 16774622);
        } else {
            drawFramedBox(centerX - 60 - 15, baseY - 33 - height / 2, 60 * 2 + 30, 66 + height, 0, 14586384, 15123336);
        }
    }

    public void drawFramedBox(int x, int y, int w, int h, int outerColor, int innerColor, int fillColor) {
        if (arrayKey != GameConfig.settingLabels[11]) {
            return;
        }
        if (highlighted) {
            // In highlighted mode, drawing is handed to the enemies object with a 5-pixel downward
            // shift.
            gameData.enemies.drawBox(x, y + 5, w, h, outerColor, innerColor, fillColor, true);
        } else {
            fillRectOffset(x, y, w - 1, h - 1, fillColor);
            drawRectOffset(x + 1, y + 1, w - 2, h - 2, innerColor);
            drawRectOffset(x, y, w, h, outerColor);
            drawRectOffset(x + 2, y + 2, w - 4, h - 4, outerColor);
            // The corner images are drawn last so they cover the rectangle corners. The right-hand
            // corners are offset by image height, and the bottom corners by 9 pixels.
            drawImageClipped(images[16], x, y);
            drawImageClipped(images[17], x + w - images[17].getHeight(), y);
            drawImageClipped(images[18], x, y + h - 9);
            drawImageClipped(images[19], x + w - images[19].getHeight(), y + h - 9);
        }
    }

    public void drawBorderedBox(int x, int y, int w, int h, int outerColor, int innerColor, int fillColor) {
        if (drawKey != GameConfig.settingLabels[13]) {
            return;
        }
        fillRectOffset(x + 1, y + 1, w - 2, h - 2, fillColor);
        // The two outer rectangles are inset 2 pixels on alternate axes, which leaves the corners
        // cut for the corner images drawn after.
        drawRectOffset(x + 2, y, w - 4, h, outerColor);
        drawRectOffset(x + 1, y + 1, w - 2, h - 2, innerColor);
        drawRectOffset(x, y + 2, w, h - 4, outerColor);
        drawImageClipped(images[16], x, y);
        drawImageClipped(images[17], x + w - images[17].getHeight(), y);
        drawImageClipped(images[18], x, y + h - 9);
        drawImageClipped(images[19], x + w - images[19].getHeight(), y + h - 9);
    }
}
