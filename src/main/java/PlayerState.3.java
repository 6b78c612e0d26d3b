/*
 * Manages the resources and interactions of the current level. It loads and frees animation sets
 * and slot images according to the game state: game.counter2, game.flagByte, bonusIds and the
 * unlocked flags. Sprites and actions go into the abilities ring, written at menuIndex, and
 * handleSpriteTile resolves them against the tile codes under them. runScriptStep reads the tile
 * ahead of the player and passes it to talk, reward or item-check events. Call updateSlotActivity
 * before loading and releaseUnusedSlots after, so that unlocked already marks portal and event
 * slots when images are kept or dropped.
 */
import javax.microedition.lcdui.Image;

/**
 * Holds level state shared by the loaders, the sprite ring and the event scripts; every public
 * entry point returns early, or returns false, when its token does not match.
 */
public class PlayerState implements Screen
{
	boolean paused = false;
	int tickCount = 0;
    int tick = 0;
    byte[] dirDx = {-16, 0, 0, 0, -16, -42, 3, -8, -6, 0, 2, -17, 0};
    boolean dirty = false;
    int mapWidth2;
    int scrollX;
    int scrollY;
    int cameraMode;
    int cameraY;
    static int instanceCount;
    byte menuState;
    GameCanvas game;
    Image[][] tileImages2;
    byte[][] mapData;
    byte[][] collisionData;
    int phase;
    byte mapWidth;
    byte mapHeight;
    short[] tileIds;
    int cursor2;
    int cursorX2;
    int offsetX;
    GameData board;
    Player[] enemies;
    int enemyCount;
    Player[] enemies2;
    byte[][] animFrames;
    byte[][] animData;
    int actionTimer;
    boolean bossFlag;
    GameState[] abilities;
    GameState[] buttons;
    byte[] colorIndex;
    /**
     * Next write position in abilities; advanceSpriteIndex moves it and wraps it to 0 at
     * actorCapacity.
     */
    int menuIndex = 0;
    /**
     * Number of abilities entries that are cycled and scanned, so abilities needs at least this
     * many elements.
     */
    int actorCapacity = 15;
    int slotCount;
    /**
     * Indexed by slot number below slotCount; a true entry keeps that slot's images and data
     * loaded.
     */
    boolean[] unlocked;
    Actor player;
    Actor target;
    /**
     * startAction rejects actions 0 and 1 while this is above zero.
     */
    int actionDelay2 = -1;
    /**
     * Entries 0 to 2 select event slot ranges and animation sets 13+id, and entry 3 selects one
     * slot from 104 to 109; a value of -1 or less selects nothing.
     */
    int[] bonusIds;
    int[] buffTimers;
    int[] mpBars;
    int cursorY;
    byte[] argQueue;
    byte[] cellCounts;
    byte[] cellTypes;
    byte[] equippedFlags;
    byte[] fixedSlots;
    byte[] bagSlots;
    byte flagA2;
    byte flagB2;
    /**
     * Next free index in the parallel arrays that queueCommand fills; it only grows.
     */
    byte bagCount;
    /**
     * Number of leading equippedFlags and cellData entries that updateScripts walks.
     */
    byte idleLimit = 21;

    byte[][] cellTable;
    int[][] cellData;

    boolean showMap;
    byte bondLevel;
    int actionCount;
    int actionStep;
    boolean chatOpen = false;

    int[] chatWidths;

    int lastAction = -1;

    boolean eventDone = false;

    // Each method runs only while its value matches the corresponding entry of Keys.keyTable.
    public static int TOKEN_PANEL = 7272;
    public static int TOKEN_ITEM = 4776;
    public static int ITEM_SEED = 43286;
    public static int RESET_SEED = 63537;
    public static int MUSIC_SEED = 25880;
    public static int TOKEN_MSG = 57805;
    public static int LOAD_SEED = 22354;
    public static int TOKEN_STATS = 42371;

    /**
     * Keeps animFrames and animData in line with the state. Sets 0 to 4 and 19 are always loaded.
     * Of the pairs 5/6, 7/8, 9/10 and 11/12, only the one picked by flagByte stays, and the rest
     * are nulled. Sets 13 to 18 load through bonusIds and are freed when hasItem fails. Loads
     * happen only for null entries, so repeated calls are cheap.
     */
    public void checkAnimFiles() {
        if (TOKEN_MSG != Keys.keyTable[5]) {
            return;
        }
        int i = 0;
        while (i < 5) {
            if (this.animFrames[i] == null) {
                // The path has the form h/<counter2>_<index>.ani, and loadSpriteFile receives the
                // same index as its target slot.
                StringBuffer stringBuffer = new StringBuffer();
                stringBuffer.append("h/");
                stringBuffer.append(this.game.counter2);
                stringBuffer.append("_");
                stringBuffer.append(i);
                stringBuffer.append(".ani");
                PlayerState.this.loadSpriteFile(-2, stringBuffer.toString(), i, 0);
            }
            i++;
        }
        if (this.animFrames[19] == null) {
            StringBuffer stringBuffer2 = new StringBuffer();
            stringBuffer2.append("h/");
            stringBuffer2.append(this.game.counter2);
            stringBuffer2.append("_");
            stringBuffer2.append(19);
            stringBuffer2.append(".ani");
            loadSpriteFile(-2, stringBuffer2.toString(), 19, 0);
        }
        // Visits i2 = 5, 7, 9, 11, and each pass handles the pair i2 and i2+1.
        for (int i2 = 5; i2 < 13; i2 += 2) {
            if (this.game.flagByte > 0) {
                // flagByte n keeps pair 5+2(n-1); for example, flagByte 2 keeps 7 and 8. A
                // flagByte of 0, or above 4, matches no pair, so every pair is cleared.
                if (5 + ((this.game.flagByte - 1) * 2) == i2) {
                    if (this.animFrames[i2] == null) {
                        StringBuffer stringBuffer3 = new StringBuffer();
                        stringBuffer3.append("h/");
                        stringBuffer3.append(this.game.counter2);
                        stringBuffer3.append("_");
                        stringBuffer3.append(i2);
                        stringBuffer3.append(".ani");
                        loadSpriteFile(-2, stringBuffer3.toString(), i2, 0);
                    }
                    int i3 = i2 + 1;
                    if (this.animFrames[i3] == null) {
                        StringBuffer stringBuffer4 = new StringBuffer();
                        stringBuffer4.append("h/");
                        stringBuffer4.append(this.game.counter2);
                        stringBuffer4.append("_");
                        stringBuffer4.append(i3);
                        stringBuffer4.append(".ani");
                        loadSpriteFile(-2, stringBuffer4.toString(), i3, 0);
                    }
                } else {
                    this.animFrames[i2] = null;
                    this.animData[i2] = null;
                    int i4 = i2 + 1;
                    this.animFrames[i4] = null;
                    this.animData[i4] = null;
                }
            } else {
                this.animFrames[i2] = null;
                this.animData[i2] = null;
                int i5 = i2 + 1;
                this.animFrames[i5] = null;
                this.animData[i5] = null;
            }
        }
        // Only the first three bonusIds load animations; an id of 0 to 5 maps to slots 13 to 18.
        for (int i6 = 0; i6 < 3; i6++) {
            if (this.bonusIds[i6] > -1 && this.animFrames[13 + this.bonusIds[i6]] == null) {
                StringBuffer stringBuffer5 = new StringBuffer();
                stringBuffer5.append("h/");
                stringBuffer5.append(this.game.counter2);
                stringBuffer5.append("_");
                stringBuffer5.append(13 + this.bonusIds[i6]);
                stringBuffer5.append(".ani");
                loadSpriteFile(-2, stringBuffer5.toString(), 13 + this.bonusIds[i6], 0);
            }
        }
        // Runs after the bonus loads, so a set loaded just above is nulled again when hasItem
        // returns false for its id.
        for (int i7 = 13; i7 < 19; i7++) {
            if (!hasItem(i7 - 13)) {
                this.animFrames[i7] = null;
                this.animData[i7] = null;
            }
        }
    }

    /**
     * Loads the e/<colorIndex>.ida image for every unlocked slot whose tileImages2 entry is null.
     * Several slots may share a colorIndex, and the null check loads it once. With z true it first
     * refreshes unlocked through updateSlotActivity and afterwards frees what is no longer needed.
     */
    public void loadSlots(boolean z) {
        if (ITEM_SEED != Keys.keyTable[2]) {
            return;
        }
        int i = 0;
        if (z) {
            updateSlotActivity();
        }
        while (i < this.slotCount) {
            if (this.unlocked[i] && this.tileImages2[this.colorIndex[i]] == null) {
                this.game.loadImages(1, new StringBuffer().append("e/").append(this.colorIndex[i]).append(".ida").toString(), this.colorIndex[i], 0);
            }
            i++;
        }
        if (z) {
            releaseUnusedSlots();
        }
    }

    /**
     * Drops the map and collision data of every slot but keeps tileImages2; a later
     * releaseUnusedSlots reloads unlocked slots through loadSlotImages.
     */
    public void clearSlotCache() {
        if (TOKEN_MSG != Keys.keyTable[5]) {
            return;
        }
        for (int i = 0; i < this.slotCount; i++) {
            this.mapData[i] = null;
            this.collisionData[i] = null;
        }
    }

    /**
     * Reloads the data of unlocked slots whose mapData is null. For locked slots it drops mapData
     * and collisionData, and drops the image too unless another unlocked slot uses the same
     * colorIndex. Active abilities whose layer slot is now locked are switched off. Calling gc
     * last lets the released arrays be reclaimed before new loads.
     */
    public void releaseUnusedSlots() {
        if (TOKEN_MSG != Keys.keyTable[5]) {
            return;
        }
        int i = 0;
        for (int i2 = 0; i2 < this.slotCount; i2++) {
            if (this.unlocked[i2]) {
                if (this.mapData[i2] == null) {
                    loadSlotImages(-1, i2);
                }
            } else {
                if (!isSlotLoaded(this.colorIndex[i2])) {
                    this.tileImages2[this.colorIndex[i2]] = null;
                }
                this.mapData[i2] = null;
                this.collisionData[i2] = null;
            }
        }
        for (int i3 = 0; i3 < this.actorCapacity; i3++) {
            // The layer of an ability doubles as its slot index into unlocked.
            if (this.abilities[i3].solid && !this.unlocked[this.abilities[i3].layer]) {
                this.abilities[i3].solid = false;
                // Layers 0 to 42 are the same range for which queueAction sets bossFlag.
                if (this.abilities[i3].layer >= 0 && this.abilities[i3].layer <= 42) {
                    this.bossFlag = false;
                }
            }
        }
        Runtime.getRuntime().gc();
    }

    /**
     * Returns true when any unlocked slot uses image index i; this decides whether a shared image
     * can be released.
     */
    public boolean isSlotLoaded(int i) {
        if (RESET_SEED != Keys.keyTable[3]) {
            return false;
        }
        int i2 = 0;
        for (int i3 = 0; i3 < this.slotCount; i3++) {
            if (this.unlocked[i3] && this.colorIndex[i3] == i) {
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
        if (LOAD_SEED != Keys.keyTable[6]) {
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
     * Slot 43 counts only when counter2 is 0, slot 118 only when counter2 is 1, and slots 44 to 52
     * always count.
     */
    public boolean isLevelPortal(int i) {
        if (TOKEN_PANEL != Keys.keyTable[0]) {
            return false;
        }
        if ((this.game.counter2 == 0 && i == 43) || ((this.game.counter2 == 1 && i == 118) || (i >= 44 && i <= 52))) {
            return true;
        }
        return false;
    }

    /**
     * Each of bonusIds[0..2] maps an id to a slot range, and the table depends on whether counter2
     * is 0. bonusIds[3] maps id k to slot 104+k. For example, with counter2 0 and bonusIds[0] = 2,
     * slot 10 lies in 8 to 15 and returns true. Ids outside 0 to 5 match nothing. bonusIds needs
     * at least four entries.
     */
    public boolean isEventSlot(int i) {
        if (LOAD_SEED != Keys.keyTable[6]) {
            return false;
        }
        int i2 = 0;
        for (int i3 = 0; i3 < 3; i3++) {
            if (this.game.counter2 == 0) {
                switch (this.bonusIds[i3]) {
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
                switch (this.bonusIds[i3]) {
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
        // This check runs whatever the value of counter2.
        switch (this.bonusIds[3]) {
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
     * Splits i into i3 = i/10 and i4 = i%10. A units digit of 5 to 7 starts a sequence aimed at a
     * target. Any other digit is taken only when scrollY is -1, the idle value that resetAction
     * sets. For example, i = 9005 opens chat with scrollY 5 and scrollX 4, and i = 23 with scrollY
     * -1 gives scrollY 3 and scrollX = i2.
     */
    public void startAction(int i, int i2) {
        if (TOKEN_STATS != Keys.keyTable[7]) {
            return;
        }
        // Actions 0 and 1 wait until player.limit has reached player.size and actionDelay2 has run
        // out.
        if ((i == 0 || i == 1) && (this.player.limit < this.player.size || this.actionDelay2 > 0)) {
            return;
        }
        int i3 = i / 10;
        int i4 = i % 10;
        if (i4 >= 5 && i4 <= 7) {
            this.actionCount = 0;
            this.actionStep = 0;
            // i3 900 opens chat, 800 targets the player, and any other value is looked up as a
            // unit id.
            if (i3 == 900) {
                this.chatOpen = true;
            } else if (i3 == 800) {
                this.chatOpen = false;
                this.target = this.player;
            } else {
                this.chatOpen = false;
                this.target = findUnitById(i3);
            }
            if (i4 == 5) {
                this.scrollY = i4;
                this.mapWidth2 = 0;
                this.scrollX = 4;
            } else if (i4 == 6) {
                this.scrollY = i4;
            }
            // Falls back to the player when the unit lookup finds nothing, so target is never null
            // after this branch.
            if (this.target == null) {
                this.target = this.player;
            }
        } else if (this.scrollY == -1) {
            // A units digit of 4 stores the full action number; for example, i = 124 gives scrollY
            // 124.
            if (i4 == 4) {
                this.scrollY = i;
            } else if (i4 == 14) {
                this.scrollY = i;
            } else {
                this.scrollY = i4;
            }
            this.mapWidth2 = 0;
            this.scrollX = i2;
        }
    }

    /**
     * Returns to the idle state that startAction needs before it accepts actions whose units digit
     * is outside 5 to 7.
     */
    public void resetAction() {
        if (ITEM_SEED != Keys.keyTable[2]) {
            return;
        }
        this.scrollY = -1;
        this.target = null;
        this.chatOpen = false;
        this.actionCount = 0;
        this.actionStep = 0;
    }

    /**
     * Writes an entry at menuIndex and advances the ring; a negative i4 is ignored. For layers
     * below 2, size is the digit count of i4 plus 3, so 250 gives 6; other layers get 3. A level
     * of -100 keeps the entry out of the button protection in advanceSpriteIndex.
     */
    public void enqueueSprite(int i, int i2, int i3, int i4) {
        if (TOKEN_MSG != Keys.keyTable[5]) {
            return;
        }
        if (i4 < 0) {
            return;
        }
        this.abilities[this.menuIndex].tileColumn = i;
        this.abilities[this.menuIndex].tileRow = i2;
        this.abilities[this.menuIndex].layer = (byte) i3;
        this.abilities[this.menuIndex].count = i4;
        this.abilities[this.menuIndex].limit = 0;
        if (i3 < 2) {
            this.abilities[this.menuIndex].size = Integer.toString(i4).length() + 3;
        } else {
            this.abilities[this.menuIndex].size = 3;
        }
        this.abilities[this.menuIndex].level = -100;
        this.abilities[this.menuIndex].solid = true;
        advanceSpriteIndex();
    }

    /**
     * Applies i5 through applyDamage when the player's tile lies inside the inclusive rectangle
     * from (i, i2) to (i3, i4).
     */
    private void checkSpriteHit(int i, int i2, int i3, int i4, int i5) {
        if (RESET_SEED != Keys.keyTable[3]) {
            return;
        }
        if (this.player.tileColumn >= i && this.player.tileColumn <= i3 && this.player.tileRow >= i2 && this.player.tileRow <= i4) {
            applyDamage(i5, false);
        }
    }

    /**
     * Reads the tile at row*mapWidth+column. Codes 300 to 329 name enemies[code-300]. If that
     * enemy's limit is still below its size, a layer-2 marker is queued at its position instead.
     * Otherwise player and enemy are linked through attached (the enemy's link only if it is
     * empty), actionTimer restarts at 10, the action is dispatched when i4 is positive, and damage
     * i3 is applied.
     */
    private void triggerSpriteAt(int i, int i2, int i3, byte b, int i4) {
        if (MUSIC_SEED != Keys.keyTable[4]) {
            return;
        }
        short visualTile = getVisualTile((i2 * this.mapWidth) + i);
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
            if (i4 > 0) {
                dispatchAction(this.enemies[visualTile - 300], b, i4);
            }
            damageMember(visualTile - 300, i3);
        }
    }

    /**
     * Checks the tile under a sprite, at (i, i2) when i is positive and at the sprite's own tile
     * otherwise. Layers 81 and 82 also check the left and right neighbours; for example, column 4,
     * row 2 and mapWidth 20 give index 44 with 43 and 45. It returns true whenever the token
     * matches, including when menuState is 3, which skips all effects.
     */
    public boolean handleSpriteTile(GameState gameState, int i, int i2) {
        if (MUSIC_SEED != Keys.keyTable[4]) {
            return false;
        }
        if (this.menuState == 3) {
            return true;
        }
        int i3 = 0;
        short s = 0;
        short s2 = 0;
        short visualTile;
        if (i > 0) {
            visualTile = getVisualTile((i2 * this.mapWidth) + i);
            if (gameState.layer == 81 || gameState.layer == 82) {
                s = getVisualTile((i2 * this.mapWidth) + i + 1);
                s2 = getVisualTile(((i2 * this.mapWidth) + i) - 1);
            }
        } else {
            visualTile = getVisualTile((gameState.tileRow * this.mapWidth) + gameState.tileColumn);
            if (gameState.layer == 81 || gameState.layer == 82) {
                s = getVisualTile(((gameState.tileRow * this.mapWidth) + gameState.tileColumn) + 1);
                s2 = getVisualTile(((gameState.tileRow * this.mapWidth) + gameState.tileColumn) - 1);
            }
        }
        // Other layers: a positive count hurts enemy code-300 for codes 300 to 329, and a negative
        // count on code 490 goes to applyDamage.
        if (gameState.layer != 81 && gameState.layer != 82) {
            if (visualTile >= 300) {
                if (gameState.count > 0 && visualTile < 330) {
                    damageMember(visualTile - 300, gameState.count);
                }
                if (gameState.count < 0 && visualTile == 490) {
                    applyDamage(gameState.count, false);
                }
            }
        } else if (visualTile >= 300 || s >= 300 || s2 >= 300) {
            if (visualTile == 490) {
                applyDamage(gameState.count, false);
            }
            if (s == 490) {
                applyDamage(gameState.count, false);
            }
            if (s2 == 490) {
                applyDamage(gameState.count, false);
            }
        }
        return true;
    }

    /**
     * Queues an action of type i at tile (i2, i3) with pixel position (i4, i5), mode b and count
     * i6. Tiles on the map border are rejected. The entry is written at menuIndex and then
     * activated if the count is 0 or handleSpriteTile accepts it.
     */
    public void queueAction(int i, int i2, int i3, int i4, int i5, byte b, int i6) {
        if (TOKEN_MSG != Keys.keyTable[5]) {
            return;
        }
        if (i2 <= 0 || i2 >= this.mapWidth - 1 || i3 <= 0 || i3 >= this.mapHeight - 1) {
            return;
        }
        int i7 = 0;
        int i8 = 0;
        // Type-specific pixel offset; for example, type 13 at (100, 50) gets posX 124 and posY 38.
        // Types not listed keep a zero offset.
        switch (i) {
            case 0:
                i8 = 16;
                break;
            case 1:
                i7 = -16;
                break;
            case 2:
                i8 = -20;
                break;
            case 3:
                i7 = 16;
                break;
            case 4:
                i8 = 10;
                break;
            case 5:
                i7 = -12;
                break;
            case 6:
                i7 = 8;
                break;
            case 7:
                i7 = 12;
                break;
            case 8:
                i8 = 16;
                break;
            case 9:
                i7 = -16;
                break;
            case 10:
                i8 = -20;
                break;
            case 11:
                i7 = 16;
                break;
            case 12:
                i8 = -36;
                break;
            case 13:
                i7 = 24;
                i8 = -12;
                break;
            case 15:
                i7 = -12;
                i8 = -6;
                break;
            case 17:
                i8 = 16;
                break;
            case 18:
                i7 = -16;
                break;
            case 19:
                i8 = -20;
                break;
            case 20:
                i7 = 16;
                break;
            case 21:
                i8 = -24;
                break;
            case 22:
                i8 = 16;
                break;
            case 23:
                i7 = -16;
                break;
            case 24:
                i8 = -16;
                break;
            case 25:
                i7 = 16;
                break;
            case 26:
                i8 = 16;
                break;
            case 27:
                i7 = -16;
                break;
            case 28:
                i8 = -16;
                break;
            case 29:
                i7 = 16;
                break;
            case 30:
                i8 = 16;
                break;
            case 31:
                i7 = -16;
                break;
            case 32:
                i8 = -16;
                break;
            case 33:
                i7 = 16;
                break;
            case 34:
                i8 = 16;
                break;
            case 35:
                i7 = -16;
                break;
            case 36:
                i8 = -16;
                break;
            case 37:
                i7 = 16;
                break;
            case 39:
                i8 = 16;
                break;
            case 40:
                i7 = -16;
                break;
            case 41:
                i8 = -16;
                break;
            case 42:
                i7 = 16;
                break;
        }
        this.abilities[this.menuIndex].tileColumn = i2;
        this.abilities[this.menuIndex].tileRow = i3;
        this.abilities[this.menuIndex].posX = i4 + i7;
        this.abilities[this.menuIndex].posY = i5 + i8;
        this.abilities[this.menuIndex].count = i6;
        // Keeps the index because advanceSpriteIndex moves menuIndex before the entry is finished.
        int i9 = this.menuIndex;
        advanceSpriteIndex();
        if (i6 == 0 || handleSpriteTile(this.abilities[i9], -1, -1)) {
            // Any mode from 0 up fixes the lifetime at 15. Types 48 to 52 take buffTimers[i-48]
            // and register in buttons[i-48], and their level of 0 makes advanceSpriteIndex skip
            // them.
            if (b > -1) {
                this.abilities[i9].size = 15;
            } else if (i == 48) {
                this.abilities[i9].size = this.buffTimers[0];
                this.buttons[0] = this.abilities[i9];
            } else if (i == 49) {
                this.abilities[i9].size = this.buffTimers[1];
                this.buttons[1] = this.abilities[i9];
            } else if (i == 50) {
                this.abilities[i9].size = this.buffTimers[2];
                this.buttons[2] = this.abilities[i9];
            } else if (i == 51) {
                this.abilities[i9].size = this.buffTimers[3];
                this.buttons[3] = this.abilities[i9];
            } else if (i == 52) {
                this.abilities[i9].size = this.buffTimers[4];
                this.buttons[4] = this.abilities[i9];
            } else {
                // Other types read their size from mapData[i][2], so that slot's data must be
                // loaded.
                this.abilities[i9].size = this.mapData[i][2];
            }
            this.abilities[i9].solid = true;
            this.abilities[i9].limit = 0;
            this.abilities[i9].layer = (byte) i;
            this.abilities[i9].mode = b;
            this.abilities[i9].level = 0;
            if (i >= 0 && i <= 42) {
                this.bossFlag = true;
            }
            // Type 44 plays effect 14 or 0 depending on eventDone, and types 104 to 109 play
            // effect 4.
            switch (i) {
                case 44:
                    if (this.eventDone) {
                        this.game.audioEngine.playEffect(14);
                        return;
                    } else {
                        this.game.audioEngine.playEffect(0);
                        return;
                    }
                case 104:
                case 105:
                case 106:
                case 107:
                case 108:
                case 109:
                    this.game.audioEngine.playEffect(4);
                    return;
            }

        }
    }

    // Skips slots held by active buttons (layers 48-52).
    private void advanceSpriteIndex() {
        if (RESET_SEED != Keys.keyTable[3]) {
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
     * Pushes the state into the board. While flagB2 is below 30, the mpBars entry picked by flagA2
     * (0 or 1) gets height flagB2 and width 0. Then each of the first idleLimit cells whose flag
     * is 0 or 1 passes its cellData id with height i and width 1. These heights and widths are
     * what runScriptStep and triggerEvent read back later.
     */
    public void updateScripts() {
        if (LOAD_SEED != Keys.keyTable[6]) {
            return;
        }
        if (this.flagB2 < 30) {
            if (this.flagA2 == 0) {
                setSlotState(this.mpBars[0], this.flagB2, (byte) 0);
            } else if (this.flagA2 == 1) {
                setSlotState(this.mpBars[1], this.flagB2, (byte) 0);
            }
        }
        for (int i = 0; i < this.idleLimit; i++) {
            if (this.equippedFlags[i] == 0) {
                setSlotState(this.cellData[i][0], (byte) i, (byte) 1);
            } else if (this.equippedFlags[i] == 1) {
                setSlotState(this.cellData[i][1], (byte) i, (byte) 1);
            }
        }
    }

    /**
     * Works only when player.facing is 0 and looks one tile ahead, using 255 when that lookup
     * gives -1. Codes 330 to 349 name enemies2[code-330], and board.widths of its layer chooses
     * the path: 0 runs the fixed script, 1 runs triggerEvent, and anything else runs
     * handleInteraction. Code 252 makes it look two tiles ahead. It returns false only when the
     * first tile is neither of these.
     */
    private boolean runScriptStep() {
        short visualTile;
        if (TOKEN_MSG != Keys.keyTable[5]) {
            return false;
        }
        if (this.player.facing != 0) {
            return false;
        }
        Actor player3 = this.player;
        int findTileInDirection = findTileInDirection(player3, player3.mode, 1);
        if (findTileInDirection > -1) {
            visualTile = this.tileIds[findTileInDirection];
        } else {
            visualTile = 255;
        }
        if (visualTile >= 330 && visualTile < 350) {
            player3.attached = this.enemies2[visualTile - 330];
            byte b = this.board.widths[this.enemies2[visualTile - 330].layer];
            if (b == 0) {
                if (this.flagA2 == 0) {
                    // For example, mpBars[2] = 1007 gives applyReward(7), while 2007 loads talk
                    // 2007 because 2007/1000 is 2.
                    if (this.mpBars[2] / 1000 == 1) {
                        applyReward(this.mpBars[2] % 1000);
                    } else {
                        this.game.loadTalkData(1, this.mpBars[2]);
                    }
                } else if (this.flagA2 == 1) {
                    runEventAction(this.fixedSlots[0], (int) this.mpBars[6], this.fixedSlots[1], this.mpBars[4], this.mpBars[5], this.bondLevel, false);
                }
            } else if (b == 1) {
                triggerEvent(this.enemies2[visualTile - 330].layer);
            } else {
                handleInteraction(this.enemies2[visualTile - 330].layer);
            }
            player3.stance = 1;
        } else {
            if (visualTile != 252) {
                return false;
            }
            // After a 252 tile, the method returns true even when the second tile holds nothing.
            int findTileInDirection2 = findTileInDirection(player3, player3.mode, 2);
            short s2;
            if (findTileInDirection2 > -1) {
                s2 = this.tileIds[findTileInDirection2];
            } else {
                s2 = 255;
            }
            if (s2 >= 330 && s2 < 350) {
                handleInteraction(this.enemies2[s2 - 330].layer);
                player3.stance = 1;
            }
        }
        return true;
    }

    /**
     * True only for i 0 and b 4 when i2 reaches 25 plus keyHold; keyHold is added only while
     * lastCode is positive. For example, with keyHold 5, i2 must be at least 30.
     */
    public boolean canUseItem(int i, int i2, byte b, int i3) {
        if (LOAD_SEED != Keys.keyTable[6]) {
            return false;
        }
        int i4 = 0;
        if (this.game.lastCode > 0) {
            i4 = this.game.keyHold;
        }
        if (i == 0 && b == 4 && i2 >= 25 + i4) {
            return true;
        }
        return false;
    }

    /**
     * Tests condition kind i. Kind 0 is the canUseItem check when flagB2 is 4, and otherwise
     * passes unless z is set. Kind 1 checks item i2 through hasItemCount. Kind 2 passes when b2 is
     * at least b. With z false it then acts: success gives reward i3%1000 when i3/1000 is 1, for
     * example 1012 gives 12, or else talk i3; failure gives talk i4.
     */
    private boolean runEventAction(int i, int i2, byte b, int i3, int i4, byte b2, boolean z) {
        if (LOAD_SEED != Keys.keyTable[6]) {
            return false;
        }
        boolean z2 = false;
        switch (i) {
            case 0:
                if (this.flagB2 == 4) {
                    z2 = canUseItem(this.game.counter2, this.player.lifetime, this.flagB2, 0);
                    break;
                }
                if (z) {
                    z2 = false;
                    break;
                }
                z2 = true;
                break;
            case 1:
                if (i2 > -1) {
                    // Items whose code divided by 100000 is 1 need a count of 1, whatever b is.
                    if (this.board.codes[i2] / 100000 == 1) {
                        if (this.game.hasItemCount(i2, (byte) 1, true)) {
                            z2 = true;
                            break;
                        }
                    } else if (this.equippedFlags[15] != 1 || i2 != 23) {
                        if (this.game.hasItemCount(i2, b, false)) {
                            z2 = true;
                            break;
                        }
                    } else if (this.game.hasItemCount(i2, b, true)) {
                        z2 = true;
                        this.chatWidths[1] = 10;
                        this.lastAction = 1;
                        break;
                    }
                }
                break;
            case 2:
                if (b2 >= b) {
                    z2 = true;
                    break;
                }
                break;
        }
        // With z true nothing is shown or rewarded, so checkEvent can query the result alone.
        if (!z) {
            if (z2) {
                if (i3 / 1000 == 1) {
                    applyReward(i3 % 1000);
                } else {
                    this.game.loadTalkData(2, i3);
                }
            } else {
                this.game.loadTalkData(3, i4);
            }
        }
        return z2;
    }

    /**
     * board.heights[b] holds the cell index that updateScripts stored. Flag 0 shows dialog 71 when
     * showMap is set and talk cellData[..][2] otherwise. Flag 1 runs the cell's conditional event.
     */
    public void triggerEvent(byte b) {
        if (RESET_SEED != Keys.keyTable[3]) {
            return;
        }
        int i = 0;
        byte b2 = this.board.heights[b];
        if (this.equippedFlags[b2] == 0) {
            if (this.showMap) {
                this.game.setDialogMessage(71, 0);
            } else {
                this.game.loadTalkData(1, this.cellData[b2][2]);
            }
        } else if (this.equippedFlags[b2] == 1) {
            runEventAction(this.cellTable[b2][0], this.cellData[b2][6], this.cellTable[b2][1], this.cellData[b2][4], this.cellData[b2][5], getSlotCode(b2, 1), false);
        }
    }

    /**
     * Evaluates, without side effects on talk or rewards, the same condition that triggerEvent (i
     * == 1, cell b) or the fixed script (any other i) would run.
     */
    public boolean checkEvent(int i, byte b) {
        if (LOAD_SEED != Keys.keyTable[6]) {
            return false;
        }
        if (i == 1) {
            return runEventAction(this.cellTable[b][0], this.cellData[b][6], this.cellTable[b][1], this.cellData[b][4], this.cellData[b][5], getSlotCode(b, 1), true);
        }
        return runEventAction(this.fixedSlots[0], (int) this.mpBars[6], this.fixedSlots[1], this.mpBars[4], this.mpBars[5], this.bondLevel, true);
    }

    /**
     * For an id other than -1, writes b and b2 into the board entry of the first enemies2 unit
     * whose timing equals i, and does nothing if none matches. An id of -1 instead copies flagB2
     * into board.variant and sets board.mode to 0.
     */
    public void setSlotState(int i, byte b, byte b2) {
        if (TOKEN_MSG != Keys.keyTable[5]) {
            return;
        }
        int i2 = 0;
        if (i != -1) {
            for (int i3 = 0; i3 < this.enemyCount; i3++) {
                if (this.board.timings[this.enemies2[i3].layer] == i) {
                    this.board.heights[this.enemies2[i3].layer] = b;
                    this.board.widths[this.enemies2[i3].layer] = b2;
                    return;
                }
            }
            return;
        }
        this.board.variant = this.flagB2;
        this.board.mode = 0;
    }

    /**
     * Appends one entry at bagCount to the four parallel arrays, with its type and slot set to 0;
     * the arrays need room at that index.
     */
    private void queueCommand(byte b, byte b2) {
        if (TOKEN_ITEM != Keys.keyTable[1]) {
            return;
        }
        this.argQueue[this.bagCount] = b;
        this.cellCounts[this.bagCount] = b2;
        this.cellTypes[this.bagCount] = 0;
        this.bagSlots[this.bagCount] = 0;
        this.bagCount = (byte) (this.bagCount + 1);
    }
}
