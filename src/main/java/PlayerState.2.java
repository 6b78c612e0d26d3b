/*
 * Holds the play screen's per-session and per-level state and builds it in two stages. initGame
 * allocates the actor, effect, inventory and tile buffers once, then either seeds a new game or
 * restores saved progress. resetLevel clears transient flags and timers and calls loadMapData,
 * which reads one map record from a packed resource file into the shared buffers. buildMapImage
 * then paints a minimap from the loaded tile ids, using getTileType to classify marker tiles that
 * point into enemies2. Each entry point first compares one slot of SplashCanvas.keyTable with a
 * static constant and does nothing, or returns a neutral value, when they differ. initGame must
 * run before resetLevel, because resetLevel writes into arrays such as effects, abilities,
 * chatWidths and tileIds that only initGame creates.
 */
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Image;

public class PlayerState implements Screen {
    boolean ready = false;
    int frameCount = 0;
    int elapsed = 0;
    int phase = 0;
    int mode;
    int activeIndex;
    int cameraMode;
    int cameraY;
    static int globalTick;
    GameCanvas game;
    Image[][] tileImages;
    Image[] iconImages;
    byte[][] mapData;
    byte[][] collisionData;
    Image mapImage;
    Image[] buttonImages;
    int level;
    /**
     * Three bytes copied straight from the map record; getMusicTrack reads bytes 0 and 1 to choose
     * the level's music.
     */
    byte[] colorBuffer = new byte[3];
    /**
     * Map size in tiles, taken from the record header; mapWidth * mapHeight sets how many bytes
     * loadMapData reads into baseTiles and tileIds.
     */
    byte mapWidth;
    byte mapHeight;
    /**
     * Taken from header byte 2 of the record; it is the length of each of the four arrays layerA,
     * keyBuffer, layerC and layerD.
     */
    byte fadeLevel;
    /**
     * Flat row-major arrays indexed row * mapWidth + col, allocated once at 1600 entries in
     * initGame and refilled by every map load.
     */
    byte[] baseTiles;
    short[] tileIds;
    byte[] attrBytes;
    /**
     * expTable, cellCoords and hotkeySkills are parallel int tables of hotkeyCount entries, read
     * in the order hotkeySkills, cellCoords, expTable.
     */
    int[] expTable;
    int[] cellCoords;
    int[] hotkeySkills;
    int rowOffset;
    /**
     * Pixel offsets that centre a map smaller than the screen; resetLevel sets them to 0 when the
     * map is as large as the screen or larger.
     */
    int offsetX;
    int offsetY;
    byte[] layerA;
    byte[] keyBuffer;
    byte[] layerC;
    byte[] layerD;
    /**
     * Header byte 3 of the map record; sets the length of attrBytes (three bytes per entry) and of
     * the three int tables.
     */
    int hotkeyCount = 0;
    String levelName;
    /**
     * Overwritten in initGame as 16 / player.step, which gives 8 with the step of 2 set there.
     */
    int gridSize = 8;
    int selectedIndex = -1;
    GameField field;
    int depth;
    /**
     * Indexed by tile id minus 330, so tile ids 330 to 349 map to entries 0 to 19.
     */
    Player[] enemies2;
    byte[][] animFrames;
    byte[][] animData;
    int actionTimer;
    boolean bossFlag;
    boolean gameOver;
    GameState[] abilities;
    GameState[] buttons;
    int spawnCount = 0;
    /**
     * Number of ability slots that initGame creates and that resetLevel scans.
     */
    int actorCapacity = 15;
    int slotCount;
    boolean[] unlocked;
    ScriptRunner battleMenu;
    GameMenu dataStore;
    Actor player;
    Actor battleTarget;
    Actor target;
    GameState[] effects;
    /**
     * messageTimers, labels and heights have four entries each; resetLevel zeroes the timers and
     * sets every height to -1.
     */
    int[] messageTimers;
    String[] labels;
    int[] heights;
    /**
     * Number of effect slots that initGame creates and that resetLevel deactivates.
     */
    byte effectCapacity = 15;
    int[] stats;
    int[] enemyHp;
    int[] cooldowns;
    int[] enemyY;
    /**
     * Five bonus ids with -1 marking an empty slot; hasItem scans all five.
     */
    int[] bonusIds;
    int[] buffTimers;
    int[] heroSlots;
    int[] heroIds;
    int[] mpBars;
    int cursorX;
    int cursorY;
    int battleTurns;
    int chargeLeft;
    int cursor;
    int bossPhase;
    int comboCount3;
    byte[] cellTypes;
    byte[] argQueue;
    byte[] cellCounts;
    byte[] fixedSlots;
    byte[] ammo;
    byte[] beltSlots;
    byte[] bagSlots;
    byte flagA2;
    byte flagB2;
    byte bagCount;
    /**
     * Also used as the length of argQueue, cellTypes, cellCounts and bagSlots; the new-game loop
     * in initGame writes indexes 0 to 4 of argQueue and cellTypes, so this value must stay at
     * least 5.
     */
    byte blinkRate = 5;
    byte flagD;
    byte flagE;
    byte flagF;
    byte flagG;
    boolean flagA;
    boolean flagB;
    boolean bossDefeated;
    byte lastMode;
    short pendingAction;
    int actionCount;
    int actionStep;
    int[] chatWidths;
    boolean eventDone = false;
    /**
     * These three parallel arrays exist only while the current field is 127; resetLevel fills them
     * for that field and drops them for any field other than 127 and 63.
     */
    int[] bonusIds2;
    int[] bonusTimers2;
    int[] bonusValues2;
    /**
     * Expected keyTable values: TOKEN_PANEL guards slot 0 in getTileType, TOKEN_ITEM slot 1 in
     * buildMapImage and initGame, ITEM_SEED slot 2 in hasItem, RESET_SEED slot 3 in resetLevel,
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
        int spare = 0;
        this.pendingAction = -1;
        this.activeIndex = -1;
        this.cameraY = 0;
        this.cameraMode = 0;
        this.bossDefeated = false;
        this.flagB = false;
        this.flagA = false;
        this.bossFlag = false;
        this.gameOver = false;
        this.lastMode = 0;
        this.actionTimer = 0;
        this.actionStep = 0;
        this.actionCount = 0;
        // The loop bounds 3 and 4 match the sizes initGame gives chatWidths and the message
        // arrays, so the two methods must change together.
        for (int idx = 0; idx < 3; idx++) {
            this.chatWidths[idx] = 0;
        }
        for (int idx = 0; idx < 4; idx++) {
            this.messageTimers[idx] = 0;
            this.heights[idx] = -1;
        }
        for (int idx = 0; idx < effectCapacity; idx++) {
            this.effects[idx].active = false;
        }
        // Active abilities of kinds 18 to 22 carry over to the new map and every other kind is
        // switched off; kinds 18 to 21 are also the ones updateActorState gives scripts.
        for (int idx = 0; idx < actorCapacity; idx++) {
            if (this.abilities[idx].active && this.abilities[idx].kindCode != 18 && this.abilities[idx].kindCode != 19 && this.abilities[idx].kindCode != 20 && this.abilities[idx].kindCode != 21 && this.abilities[idx].kindCode != 22) {
                this.abilities[idx].active = false;
            }
        }
        this.selectedIndex = -1;
        // The previous scene data is released before loadMapData allocates the new layer arrays
        // and loads images.
        releaseSceneData();
        loadMapData(index);
        // Centring uses 16-pixel tiles, for example a screen width of 240 and a 10-tile map give
        // 240 - 160 = 80, halved to an offsetX of 40; a 20-tile map gives -80, which is clamped to
        // 0.
        this.offsetX = this.game.screenWidth2 - (this.mapWidth * 16);
        if (this.offsetX > 0) {
            this.offsetX /= 2;
        } else {
            this.offsetX = 0;
        }
        this.offsetY = this.game.screenHeight2 - (this.mapHeight * 16);
        if (this.offsetY > 0) {
            this.offsetY /= 2;
        } else {
            this.offsetY = 0;
        }
        int noTrack = -1;
        // A track number n loads "/snd/B<n>.mid"; -1 means the map has no track and the music
        // player is left as it was.
        int musicTrack = getMusicTrack();
        if (musicTrack > -1) {
            this.game.audioEngine.loadPlayer(new StringBuffer().append("/snd/B").append(musicTrack).append(".mid").toString(), -1);
        }
        // Field 127 gets four bonus entries (id, timer, value), for example id 21 with timer 9 and
        // value 1, plus its own image in buttonImages slot 7; the early return skips the cleanup
        // at the end of the method.
        if (this.game.fieldX == 127) {
            this.bonusIds2 = new int[4];
            this.bonusTimers2 = new int[4];
            this.bonusValues2 = new int[4];
            this.bonusValues2[0] = 1;
            this.bonusIds2[0] = 21;
            this.bonusTimers2[0] = 9;
            this.bonusValues2[1] = 1;
            this.bonusIds2[1] = 23;
            this.bonusTimers2[1] = 17;
            this.bonusValues2[2] = 1;
            this.bonusIds2[2] = 14;
            this.bonusTimers2[2] = 16;
            this.bonusValues2[3] = 1;
            this.bonusIds2[3] = 18;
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
        if (this.game.fieldX == 63) {
            try {
                this.buttonImages[7] = null;
                this.buttonImages[7] = Image.createImage("/img/e/In.png");
                return;
            } catch (IOException e2) {
                return;
            }
        }
        // Any other field drops bonus arrays left from an earlier visit to field 127.
        if (this.bonusIds2 != null) {
            this.bonusIds2 = null;
            this.bonusTimers2 = null;
            this.bonusValues2 = null;
        }
    }

    /**
     * Chooses a track from colorBuffer. If byte 0 is 1 to 3 it uses that value, except that 1
     * becomes 12. Otherwise byte 1 values 0 to 5 give 6, values 6 and 7 give 9, and anything else
     * gives -1. In that second branch fields 130 and 145 always get 12. For example {0, 7, x}
     * gives 9 on field 50 but 12 on field 130, and {2, 7, x} gives 2 on any field.
     */
    private int getMusicTrack() {
        if (SplashCanvas.keyTable[4] != MUSIC_SEED) {
            return 0;
        }
        byte track = -1;
        if (this.colorBuffer[0] > 0 && this.colorBuffer[0] < 4) {
            track = this.colorBuffer[0];
            if (this.colorBuffer[0] == 1) {
                track = 12;
            }
        } else {
            if (this.colorBuffer[1] == 1) {
                track = 6;
            } else if (this.colorBuffer[1] == 3) {
                track = 6;
            } else if (this.colorBuffer[1] == 2) {
                track = 6;
            } else if (this.colorBuffer[1] == 0) {
                track = 6;
            } else if (this.colorBuffer[1] == 6) {
                track = 9;
            } else if (this.colorBuffer[1] == 7) {
                track = 9;
            } else if (this.colorBuffer[1] == 5) {
                track = 6;
            } else if (this.colorBuffer[1] == 4) {
                track = 6;
            }
            if (this.game.fieldX == 130 || this.game.fieldX == 145) {
                track = 12;
            }
        }
        return track;
    }

    /**
     * Turns an ability kind and the first flag into a script number in battleMenu.lastInput, loads
     * that script through loadResource(19, ...), and records in lastMode whether a first or a
     * later script is pending. lastInput starts at -1, so kinds other than 18 to 21, and the
     * combinations below that set nothing, return before anything is loaded.
     */
    private void updateActorState(int kind, boolean first) {
        if (LOAD_SEED != SplashCanvas.keyTable[6]) {
            return;
        }
        this.battleMenu.lastInput = -1;
        switch (kind) {
            case 18:
                // Kind 18 with counter2 0 sets script 1 only on a later call, which the increment
                // below turns into 2, and a first call stays at -1 and returns. With counter2
                // nonzero it sets 31 on either call, giving 31 first and 32 later.
                if (this.game.counter2 == 0) {
                    if (!first) {
                        this.battleMenu.lastInput = 1;
                        break;
                    }
                } else {
                    this.battleMenu.lastInput = 31;
                    break;
                }
                break;
            case 19:
                this.battleMenu.lastInput = 10;
                break;
            case 20:
                this.battleMenu.lastInput = 47;
                break;
            case 21:
                // Kind 21 sets a script only on later calls: 26 with counter2 0 and 52 otherwise,
                // which the increment turns into 27 or 53.
                if (this.game.counter2 == 0) {
                    if (!first) {
                        this.battleMenu.lastInput = 26;
                        break;
                    }
                } else if (!first) {
                    this.battleMenu.lastInput = 52;
                    break;
                }
                break;
        }
        if (this.battleMenu.lastInput < 0) {
            return;
        }
        // Later calls use the number just after the one chosen, so each kind owns a consecutive
        // pair, for example kind 19 uses 10 first and 11 later, and kind 20 uses 47 and 48.
        if (!first) {
            this.battleMenu.lastInput++;
        }
        this.game.loadResource(19, this.battleMenu.lastInput, 0, 1);
        // battleMenu.length is read after the load; an empty script leaves lastMode unchanged,
        // otherwise lastMode is 1 for a first script and 2 for a later one.
        if (this.battleMenu.length > 0) {
            if (first) {
                this.lastMode = 1;
            } else {
                this.lastMode = 2;
            }
        }
    }

    /**
     * Reads map index from the bundle file "/dat/m/m<index/8>.tmb", which holds eight maps. It
     * fills colorBuffer, the size fields, the four layer arrays, baseTiles, tileIds, the hotkey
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
                    Object spare1 = null;
                    // A length-prefixed name block is read and thrown away; the shown name comes
                    // from mapNames instead.
                    stream.read(header, 0, 1);
                    stream.read(new byte[header[0]], 0, header[0]);
                    this.levelName = this.mapNames[index / 8][index % 8];
                    Object spare2 = null;
                    stream.read(this.colorBuffer, 0, 3);
                    // Four header bytes give width, height, layer length and hotkey count.
                    // header[3] is read only later, so nothing may be read into header between
                    // this read and the hotkeyCount assignment.
                    stream.read(header, 0, 4);
                    this.mapWidth = header[0];
                    this.mapHeight = header[1];
                    this.fadeLevel = header[2];
                    this.layerA = new byte[this.fadeLevel];
                    this.keyBuffer = new byte[this.fadeLevel];
                    this.layerC = new byte[this.fadeLevel];
                    this.layerD = new byte[this.fadeLevel];
                    stream.read(this.layerA, 0, this.layerA.length);
                    stream.read(this.keyBuffer, 0, this.keyBuffer.length);
                    stream.read(this.layerC, 0, this.layerC.length);
                    stream.read(this.layerD, 0, this.layerD.length);
                    // Both destinations are the 1600-entry buffers from initGame, so a record with
                    // mapWidth * mapHeight above 1600 cannot be loaded; tile ids take two bytes
                    // per cell, decoded by RecordStores.readShort.
                    stream.read(this.baseTiles, 0, this.mapWidth * this.mapHeight);
                    Object spare3 = null;
                    byte[] tileBytes = new byte[this.mapWidth * this.mapHeight * 2];
                    stream.read(tileBytes, 0, this.mapWidth * this.mapHeight * 2);
                    for (int idx = 0; idx < this.mapWidth * this.mapHeight; idx++) {
                        this.tileIds[idx] = RecordStores.readShort(tileBytes, idx * 2);
                    }
                    this.hotkeyCount = header[3];
                    this.attrBytes = new byte[this.hotkeyCount * 3];
                    stream.read(this.attrBytes, 0, this.attrBytes.length);
                    // intBytes is reused for the three int tables, which are read one after
                    // another in the order hotkeySkills, cellCoords, expTable.
                    byte[] intBytes = new byte[this.hotkeyCount * 4];
                    stream.read(intBytes, 0, intBytes.length);
                    this.hotkeySkills = new int[this.hotkeyCount];
                    for (int idx2 = 0; idx2 < this.hotkeyCount; idx2++) {
                        this.hotkeySkills[idx2] = RecordStores.readInt(intBytes, idx2 * 4);
                    }
                    stream.read(intBytes, 0, intBytes.length);
                    this.cellCoords = new int[this.hotkeyCount];
                    for (int idx3 = 0; idx3 < this.hotkeyCount; idx3++) {
                        this.cellCoords[idx3] = RecordStores.readInt(intBytes, idx3 * 4);
                    }
                    stream.read(intBytes, 0, intBytes.length);
                    this.expTable = new int[this.hotkeyCount];
                    for (int idx4 = 0; idx4 < this.hotkeyCount; idx4++) {
                        this.expTable[idx4] = RecordStores.readInt(intBytes, idx4 * 4);
                    }
                    // Two counts follow: the number of image ids for group 14 from "olow.ida",
                    // then the number for group 15 from "ohigh.ida". Each id is passed to
                    // game.loadImages as both of its last two arguments.
                    stream.read(header, 0, 2);
                    Object spare4 = null;
                    // Garbage collection is requested before each batch of image loading so the
                    // temporary byte arrays already used can be reclaimed first.
                    System.gc();
                    byte[] nameBytesA = new byte[header[0]];
                    stream.read(nameBytesA, 0, nameBytesA.length);
                    for (int idx5 = 0; idx5 < header[0]; idx5++) {
                        this.game.loadImages(14, "olow.ida", nameBytesA[idx5], nameBytesA[idx5]);
                    }
                    Object spare5 = null;
                    System.gc();
                    byte[] nameBytesB = new byte[header[1]];
                    stream.read(nameBytesB, 0, nameBytesB.length);
                    for (int idx6 = 0; idx6 < header[1]; idx6++) {
                        this.game.loadImages(15, "ohigh.ida", nameBytesB[idx6], nameBytesB[idx6]);
                    }
                    stream.close();
                    stream = null;
                    Object spare6 = null;
                    Object spare7 = null;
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
     * Classifies a marker tile from column 3 of the field.labelData row for the actor's typeIndex:
     * 1 gives 1, 2 gives 3, 4 gives 4, 5 gives 10, 10 gives 0, and 3 or any other value gives -1.
     * For example code 332 looks up enemies2[2]. The actor lookup runs only for codes of 330 and
     * above, so callers pass only marker codes; buildMapImage passes 330 to 349.
     */
    public int getTileType(short code) {
        if (SplashCanvas.keyTable[0] != TOKEN_PANEL) {
            return 0;
        }
        Actor actor = null;
        int index = -1;
        if (code >= 330) {
            actor = this.enemies2[code - 330];
        }
        int type = -1;
        switch (this.field.labelData[actor.typeIndex][3]) {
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
     * Renders the minimap into mapImage at game.columns pixels per tile. A first pass draws the
     * floor cells from buttonImages[1], and a second pass draws marker icons for tiles 330 to 349
     * on top.
     */
    public void buildMapImage() {
        if (SplashCanvas.keyTable[1] != TOKEN_ITEM) {
            return;
        }
        int tmpA = 0;
        int tmpB = 0;
        int tmpC = -1;
        try {
            this.mapImage = null;
            // The image is mapWidth * columns by mapHeight * columns pixels, for example 80 by 60
            // for a 20 by 15 map with columns 4; the old image is dropped first.
            this.mapImage = Image.createImage(this.game.columns * this.mapWidth, this.game.columns * this.mapHeight);
        } catch (Exception e) {
        }
        Object spare1 = null;
        // The whole image is first filled with one solid colour, which stays visible wherever the
        // passes draw nothing.
        this.game.fillRect(0, 0, this.mapWidth * this.game.columns, this.mapHeight * this.game.columns, 3223601, this.mapImage.getGraphics());
        for (int row = 0; row < this.mapHeight; row++) {
            for (int col = 0; col < this.mapWidth; col++) {
                short tile = this.tileIds[(row * this.mapWidth) + col];
                // Tile 255 and tiles 350 to 469 are left as background. Tiles 229 to 249 take
                // frame 0 of the buttonImages[1] strip and every other tile takes frame 5, each
                // frame being columns pixels wide, so frame n starts at x = n * columns. Marker
                // tiles 330 to 349 also get a frame-5 floor here.
                if (tile != 255 && (tile < 350 || tile >= 470)) {
                    if (tile <= 249 && tile >= 229) {
                        this.game.drawRegion(this.buttonImages[1], col * this.game.columns, row * this.game.columns, 0 * this.game.columns, 0, this.game.columns, this.game.columns, this.mapImage.getGraphics());
                    } else {
                        this.game.drawRegion(this.buttonImages[1], col * this.game.columns, row * this.game.columns, 5 * this.game.columns, 0, this.game.columns, this.game.columns, this.mapImage.getGraphics());
                    }
                }
            }
        }
        for (int row2 = 0; row2 < this.mapHeight; row2++) {
            for (int col2 = 0; col2 < this.mapWidth; col2++) {
                short tile2 = this.tileIds[(row2 * this.mapWidth) + col2];
                // Type-3 markers turn into plain tile 250 outside specialField
                if (tile2 >= 330 && tile2 < 350) {
                    Object spare1b = null;
                    Actor actor = this.enemies2[tile2 - 330];
                    if (this.field.labelData[actor.typeIndex][3] == 3 && this.game.fieldX != this.game.specialField) {
                        tile2 = 250;
                        this.tileIds[(row2 * this.mapWidth) + col2] = tile2;
                    }
                    Object spare2 = null;
                }
                // The rewrite above has already turned qualifying markers into 250, so this block
                // sees only markers that stay markers, and the repeated check finds nothing more
                // to rewrite.
                if (tile2 >= 330 && tile2 < 350) {
                    Object spare1c = null;
                    Actor actor2 = this.enemies2[tile2 - 330];
                    if (this.field.labelData[actor2.typeIndex][3] == 3 && this.game.fieldX != this.game.specialField) {
                        tile2 = 250;
                        this.tileIds[(row2 * this.mapWidth) + col2] = tile2;
                    }
                    Object spare2b = null;
                    // A result of -1 draws frame 2 of buttonImages[1]. Other results draw an icon
                    // one cell up and to the left, moved down by 1 pixel. Results 0, 1, 3 and 10
                    // take the 11 by 11 frame at x = 11 * attr of iconImages[9], for example x =
                    // 33 for 3. Result 4 draws iconImages[12] instead, and result 10 also draws
                    // iconImages[13] over its strip frame at x = 110.
                    int attr = getTileType(tile2);
                    if (attr < 0) {
                        this.game.drawRegion(this.buttonImages[1], col2 * this.game.columns, row2 * this.game.columns, 2 * this.game.columns, 0, this.game.columns, this.game.columns, this.mapImage.getGraphics());
                    } else {
                        if (attr != 4) {
                            this.game.drawRegion(this.iconImages[9], (col2 - 1) * this.game.columns, ((row2 - 1) * this.game.columns) + 1, 11 * attr, 0, 11, 11, this.mapImage.getGraphics());
                        }
                        if (attr == 4) {
                            this.game.drawImage(this.iconImages[12], (col2 - 1) * this.game.columns, ((row2 - 1) * this.game.columns) + 1, this.mapImage.getGraphics());
                        }
                        if (attr == 10) {
                            this.game.drawImage(this.iconImages[13], (col2 - 1) * this.game.columns, ((row2 - 1) * this.game.columns) + 1, this.mapImage.getGraphics());
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns whether any of the five bonusIds equals itemId; empty slots hold -1, so hasItem(-1)
     * is true whenever a slot is free.
     */
    public boolean hasItem(int itemId) {
        if (SplashCanvas.keyTable[2] != ITEM_SEED) {
            return false;
        }
        int spare = 0;
        for (int idx = 0; idx < 5; idx++) {
            if (this.bonusIds[idx] == itemId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the session once: the player actor, helper objects, every fixed-size array, ability
     * and effect slots, and the shared tile buffers. Then, on a first load with lastCode 0, it
     * seeds a new game; on any other start it restores saved progress. The sprite files for the
     * current counter2 are loaded either way.
     */
    public void initGame() {
        if (SplashCanvas.keyTable[1] != TOKEN_ITEM) {
            return;
        }
        int tmpA = 0;
        int tmpB = 0;
        // The player starts as kind 490, faction 2, with 100 of 100 health and typeIndex 0.
        this.player = new Actor();
        this.player.kind = 490;
        this.player.faction = 2;
        Actor actor = this.player;
        this.player.maxHealth = 100;
        actor.health = 100;
        this.player.typeIndex = 0;
        this.tileImages[0] = new Image[4];
        this.battleMenu = new ScriptRunner(this);
        this.dataStore = new GameMenu(this.game, this);
        this.dataStore.loadImages();
        this.battleTarget = null;
        this.target = null;
        this.messageTimers = new int[4];
        this.labels = new String[4];
        this.heights = new int[4];
        this.chatWidths = new int[3];
        this.stats = new int[15];
        this.game.allocateSlotArrays();
        this.bonusIds = new int[5];
        this.heroSlots = new int[2];
        this.heroIds = new int[2];
        this.cooldowns = new int[28];
        this.enemyY = new int[28];
        this.enemyHp = new int[28];
        this.argQueue = new byte[this.blinkRate];
        this.cellTypes = new byte[this.blinkRate];
        this.cellCounts = new byte[this.blinkRate];
        this.bagSlots = new byte[this.blinkRate];
        this.fixedSlots = new byte[4];
        this.mpBars = new int[26];
        this.beltSlots = new byte[5];
        this.game.dirFlags = new byte[4];
        this.game.partyValues = new int[4];
        this.game.enemyStats = new int[4];
        this.game.loadResource(17, 0, 0, 0);
        // Every ability slot is created inactive with limit 0, so resetLevel can read each entry
        // without a null check.
        this.abilities = new GameState[this.actorCapacity];
        for (int idx = 0; idx < this.actorCapacity; idx++) {
            this.abilities[idx] = new GameState();
            this.abilities[idx].active = false;
            this.abilities[idx].limit = 0;
        }
        // The five button slots start empty and are left null.
        this.buttons = new GameState[5];
        for (int idx2 = 0; idx2 < 5; idx2++) {
            this.buttons[idx2] = null;
        }
        // Twelve buff timers, with -1 marking a timer that is not running.
        this.buffTimers = new int[12];
        for (int idx3 = 0; idx3 < 12; idx3++) {
            this.buffTimers[idx3] = -1;
        }
        this.game.loadResource(3, 0, 0, 0);
        this.unlocked = new boolean[this.slotCount];
        this.mapData = new byte[this.slotCount][];
        this.collisionData = new byte[this.slotCount][];
        // The new-game branch runs only on a first load with lastCode 0; every other start
        // restores saved progress through game.restoreProgress.
        if (this.game.firstLoad && this.game.lastCode == 0) {
            this.game.resetProgress();
            for (int idx4 = 0; idx4 < 5; idx4++) {
                this.game.pageTitles[idx4] = -1;
                this.game.partyLevels[idx4] = 0;
                this.game.partyStats[idx4] = 0;
                this.bonusIds[idx4] = -1;
            }
            for (int idx5 = 0; idx5 < 2; idx5++) {
                this.heroSlots[idx5] = -1;
                this.heroIds[idx5] = 0;
            }
            for (int idx6 = 0; idx6 < 4; idx6++) {
                this.game.dirFlags[idx6] = 1;
                this.game.partyValues[idx6] = 0;
                this.game.enemyStats[idx6] = 0;
            }
            for (int idx7 = 0; idx7 < 28; idx7++) {
                this.enemyY[idx7] = 0;
                this.cooldowns[idx7] = 0;
                this.enemyHp[idx7] = 0;
            }
            setStartFlag(0);
            setStartFlag(6);
            setStartFlag(7);
            setStartFlag(16);
            setStartFlag(22);
            // Bag and skill tables are cleared up to game.slotCount and game.bagLimit, with -1
            // marking an empty slot and 0 a zero count or level.
            for (int idx8 = 0; idx8 < this.game.slotCount; idx8++) {
                this.game.bagItemIds[idx8] = -1;
                this.game.bagItemCounts[idx8] = 0;
                this.game.bagItemTimers[idx8] = 0;
            }
            for (int idx9 = 0; idx9 < this.game.bagLimit; idx9++) {
                this.game.itemValues[idx9] = -1;
                this.game.skillLevels[idx9] = 0;
            }
            for (int idx10 = 0; idx10 < 5; idx10++) {
                this.argQueue[idx10] = -1;
                this.cellTypes[idx10] = -1;
            }
            for (int idx11 = 0; idx11 < 5; idx11++) {
                this.beltSlots[idx11] = 0;
            }
            this.cursorX = 0;
            this.cursorY = 0;
            this.bagCount = 0;
            this.flagB2 = -1;
            this.flagA2 = 0;
            this.comboCount3 = -1;
            this.bossPhase = -1;
            this.flagG = 0;
            this.flagF = 0;
            this.flagE = 0;
            this.flagD = 0;
            // After loadStats(true) the start values are set: animFrame 10000, hero slots 2 and 10
            // with ids 10 and 5, and bonusIds entries 0, 3 and 4 set to 0 while entries 1 and 2
            // stay -1.
            loadStats(true);
            this.game.animFrame = 10000;
            this.heroSlots[0] = 2;
            this.heroIds[0] = 10;
            this.heroSlots[1] = 10;
            this.heroIds[1] = 5;
            this.bonusIds[0] = 0;
            this.bonusIds[3] = 0;
            this.bonusIds[4] = 0;
            if (this.game.counter2 == 0) {
                this.eventDone = true;
            }
            // When game.dirty is set, animFrame becomes 10030000, the first 22 bag slots get fixed
            // ids and counts, and the first five skill slots get level 20. This needs
            // game.slotCount of at least 22 and bagLimit of at least 5. Ids 149 and 150 are filled
            // twice, first with 99 and then with 10.
            if (this.game.dirty) {
                this.game.animFrame = 10030000;
                int bagIdx = 0;
                this.game.bagItemIds[bagIdx] = 149;
                this.game.bagItemCounts[bagIdx] = 99;
                bagIdx++;
                this.game.bagItemIds[bagIdx] = 150;
                this.game.bagItemCounts[bagIdx] = 99;
                bagIdx++;
                this.game.bagItemIds[bagIdx] = 157;
                this.game.bagItemCounts[bagIdx] = 99;
                bagIdx++;
                this.game.bagItemIds[bagIdx] = 158;
                this.game.bagItemCounts[bagIdx] = 99;
                bagIdx++;
                this.game.bagItemIds[bagIdx] = 3;
                this.game.bagItemCounts[bagIdx] = 30;
                bagIdx++;
                this.game.bagItemIds[bagIdx] = 11;
                this.game.bagItemCounts[bagIdx] = 30;
                bagIdx++;
                this.game.bagItemIds[bagIdx] = 30;
                this.game.bagItemCounts[bagIdx] = 30;
                bagIdx++;
                // Two of the ids shift with counter2 in steps of 18, for example counter2 1 gives
                // ids 54 and 56.
                this.game.bagItemIds[bagIdx] = 36 + (this.game.counter2 * 18);
                this.game.bagItemCounts[bagIdx] = 30;
                bagIdx++;
                this.game.bagItemIds[bagIdx] = 38 + (this.game.counter2 * 18);
                this.game.bagItemCounts[bagIdx] = 15;
                bagIdx++;
                this.game.bagItemIds[bagIdx] = 72;
                this.game.bagItemCounts[bagIdx] = 1;
                bagIdx++;
                this.game.bagItemIds[bagIdx] = 92;
                this.game.bagItemCounts[bagIdx] = 1;
                bagIdx++;
                this.game.bagItemIds[bagIdx] = 112;
                this.game.bagItemCounts[bagIdx] = 1;
                bagIdx++;
                this.game.bagItemIds[bagIdx] = 149;
                this.game.bagItemCounts[bagIdx] = 10;
                bagIdx++;
                this.game.bagItemIds[bagIdx] = 150;
                this.game.bagItemCounts[bagIdx] = 10;
                bagIdx++;
                this.game.bagItemIds[bagIdx] = 155;
                this.game.bagItemCounts[bagIdx] = 10;
                bagIdx++;
                this.game.bagItemIds[bagIdx] = 159;
                this.game.bagItemCounts[bagIdx] = 50;
                bagIdx++;
                this.game.bagItemIds[bagIdx] = 180;
                this.game.bagItemCounts[bagIdx] = 10;
                bagIdx++;
                this.game.bagItemIds[bagIdx] = 181;
                this.game.bagItemCounts[bagIdx] = 10;
                bagIdx++;
                this.game.bagItemIds[bagIdx] = 182;
                this.game.bagItemCounts[bagIdx] = 0;
                bagIdx++;
                this.game.bagItemIds[bagIdx] = 183;
                this.game.bagItemCounts[bagIdx] = 0;
                bagIdx++;
                this.game.bagItemIds[bagIdx] = 184;
                this.game.bagItemCounts[bagIdx] = 0;
                bagIdx++;
                this.game.bagItemIds[bagIdx] = 185;
                this.game.bagItemCounts[bagIdx] = 0;
                bagIdx++;
                int skillIdx = 0;
                this.game.itemValues[skillIdx] = 133;
                this.game.skillLevels[skillIdx] = 20;
                skillIdx++;
                this.game.itemValues[skillIdx] = 137;
                this.game.skillLevels[skillIdx] = 20;
                skillIdx++;
                this.game.itemValues[skillIdx] = 138;
                this.game.skillLevels[skillIdx] = 20;
                skillIdx++;
                this.game.itemValues[skillIdx] = 139;
                this.game.skillLevels[skillIdx] = 20;
                skillIdx++;
                this.game.itemValues[skillIdx] = 143;
                this.game.skillLevels[skillIdx] = 20;
                skillIdx++;
            } else if (this.game.discounted) {
            }
            advanceTurn();
        } else {
            this.game.restoreProgress();
            this.game.refreshView(0);
            if (this.game.counter2 == 0) {
                this.eventDone = true;
            }
            // Restored games reload resource 16 for the saved flagB2 when it is below 30; a new
            // game sets flagB2 to -1 but does not reach this branch.
            if (this.flagB2 < 30) {
                this.game.loadResource(16, this.flagB2, 0, 0);
            }
        }
        // Four slots are set up with initSlot(i, 0, true, 0) on both new and restored games.
        for (int idx11 = 0; idx11 < 4; idx11++) {
            initSlot(idx11, 0, true, 0);
        }
        this.game.comboCount = 0;
        this.game.comboTimer = 0;
        // Restored games and discounted ones pick their left and right actions here; a plain new
        // game skips this.
        if (this.game.discounted || !this.game.firstLoad) {
            chooseLeftAction();
            chooseRightAction();
        }
        // Forty animation slots are allocated, and field.buffer[0] and [1] are set to 0 and 20
        // before any sprite file is loaded.
        this.animFrames = new byte[40][];
        this.animData = new byte[40][];
        this.field.buffer[0] = 0;
        this.field.buffer[1] = 20;
        for (int idx12 = 0; idx12 < 5; idx12++) {
            // Sprite files "h/<counter2>_<n>.ani" for n = 0 to 4, plus n = 19, go into the slot
            // with the same number, for example counter2 1 loads h/1_0.ani through h/1_4.ani and
            // h/1_19.ani.
            loadSpriteFile(-2, new StringBuffer().append("h/").append(this.game.counter2).append("_").append(idx12).append(".ani").toString(), idx12, 0);
        }
        loadSpriteFile(-2, new StringBuffer().append("h/").append(this.game.counter2).append("_19.ani").toString(), 19, 0);
        this.cursor = 7;
        this.battleTurns = 0;
        this.chargeLeft = 0;
        // gridSize is 16 / step, 8 for a step of 2; the step must be nonzero, and it divides
        // evenly only when it is a factor of 16.
        this.player.step = 2;
        this.gridSize = 16 / this.player.step;
        this.ammo = new byte[2];
        this.ammo[0] = 0;
        this.ammo[1] = 0;
        // Effects are created here, and resetLevel deactivates every one of them, so it cannot run
        // before this point.
        this.effects = new GameState[effectCapacity];
        for (int idx13 = 0; idx13 < effectCapacity; idx13++) {
            this.effects[idx13] = new GameState();
            this.effects[idx13].active = false;
        }
        initBattle();
        checkAnimFiles();
        // buffer[2] ends as buffer[1] plus 2, which is 22 if initBattle and checkAnimFiles leave
        // buffer[1] at 20.
        this.field.buffer[2] = this.field.buffer[1];
        this.field.buffer[2] += 2;
        stopTimer(true);
        // The shared tile buffers are allocated last at 1600 cells each, for example a 40 by 40
        // map; loadMapData reads into them without allocating, so resetLevel must follow initGame.
        this.baseTiles = new byte[1600];
        this.tileIds = new short[1600];
    }
}
