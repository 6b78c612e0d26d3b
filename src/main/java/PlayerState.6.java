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
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Many fields are shared with GameCanvas (`gc`) and read or written both here and through it, so
 * their values persist across screens.
 */
public class PlayerState implements Screen {
    boolean paused = false;
    int frameCount = 0;
    int tickCount = 0;
    int idleSpeed = 45;
    int reticleIndex = 0;
    /**
     * Index into the debug map list used in mode 12; it wraps within 0..149.
     */
    int mapCursor = 0;
    boolean isAnimating = false;
    int viewX;
    /**
     * Checked in keyPressed, where any value above -1 blocks all player input.
     */
    int pendingEvent;
    int viewY;
    /**
     * Static, so the last key accepted in mode 1 is shared by every instance; it is stored after
     * any reversal remapping.
     */
    static int lastKey;
    /**
     * Selects the key handling branch; keyPressed reacts to 0, 1, 2, 3, 4, 5, 12 and 13.
     */
    byte mode;
    GameCanvas gc;
    Image[][] spriteImages;
    Image[] tileSheets;
    Image[] overlaySheets;
    Image[] effectImages;
    Image[] groundTiles;
    Image[] iconImages;
    byte[][] mapLayers;
    Image[] voidTiles;
    boolean flashing;
    int flashCounter;
    /**
     * Map width in tiles; every cell index in this class is row * wmap + col.
     */
    byte wmap;
    byte mapHeight;
    byte tilesetCount;
    /**
     * One byte per cell; a negative value means no ground tile, so a fallback image is drawn
     * instead.
     */
    byte[] groundLayer;
    /**
     * One code per cell: placePlayer treats codes up to 250 as free and marks the player with 490,
     * and drawTiles draws codes 370..469 as overlays.
     */
    short[] tiles;
    /**
     * Read as triples per spawn: x, y, and a third value that is passed to changeMap when warping.
     */
    byte[] spawnPoints;
    int[] spawnMaps;
    int scrollOffsetX;
    int scrollOffsetY;
    int startTileX;
    int startTileY;
    int endTileX;
    int endTileY;
    int drawOffsetX;
    int drawOffsetY;
    byte[] tilesetColumns;
    /**
     * Exclusive end tile index of each sheet, in ascending order; a sheet's first tile is the
     * previous sheet's end.
     */
    byte[] tilesetEnds;
    byte[] tilesetRows;
    int spawnCount = 0;
    int totalScrollX;
    int totalScrollY;
    /**
     * Starts at -1 so the first updateScrollBounds call sets 1; later calls set 2 or 3 for
     * vertical moves and 4 or 5 for horizontal ones.
     */
    int scrollDirection = -1;
    Image[] bufferImages;
    Graphics[] bufferGraphics;
    /**
     * Index into bufferImages/bufferGraphics; drawTiles always draws into
     * bufferGraphics[activeBuffer].
     */
    byte activeBuffer = 0;
    GameData gameData;
    int targetX;
    int targetY;
    int focusTileX;
    int focusTileY;
    ScriptRunner scriptRunner;
    GameMenu gameMenu;
    Actor player;
    /**
     * Reset to 0 whenever a skill is cast from the keypad.
     */
    int skillTimer = 20;
    int actionDelay = -1;
    int stageFlag = 0;
    int[] playerStats;
    int[] kdef;
    /**
     * Indexed by skill number for cast skills and by skill number + 16 for aura skills, so the two
     * kinds keep separate timers.
     */
    int[] cooldowns;
    int[] useCounts;
    int[] equippedSkills;
    /**
     * Slot 2 above -1 blocks movement and skill keys, slot 3 above -1 reverses directions; revive
     * zeroes every positive slot in 0..4.
     */
    int[] statusEffects;
    int[] quickItems;
    int menuCursor;
    int menuScroll;
    byte areaType;
    byte[][] eventParams;
    int[][] eventValues;
    boolean movementLocked;
    byte scriptState = 0;
    int inputDelay = 0;
    boolean eventActive = false;
    int eventType = 0;
    boolean auraActive = false;
    boolean sceneLocked = false;
    boolean warpPrompt = false;
    /**
     * Set to 10 on revive; -1 is the starting value.
     */
    byte invincibleTimer = -1;
    /**
     * Index into eventParams and eventValues; -1 means none is selected, so dialog type 5 does
     * nothing.
     */
    byte selectedEvent = -1;
    boolean noticeShown = false;
    boolean movedWithSkill = false;
    boolean inCutscene = false;
    int warpTarget = 0;
    /**
     * Each token is checked against one fixed keyTable slot at the start of a method; a mismatch
     * makes that method do nothing.
     */
    public static int TOKEN_PANEL = 7272;
    public static int RESET_SEED = 63537;
    public static int TOKEN_MSG = 57805;
    public static int LOAD_SEED = 22354;
    public static int TOKEN_STATS = 42371;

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
        if (gc.spawnInitialized) {
            if (spawnCount > 0) {
                player.faceX = spawnPoints[spawnIndex * 3];
                player.faceY = spawnPoints[spawnIndex * 3 + 1];
            }
        } else {
            gc.spawnInitialized = true;
        }
        // Facing is synced and skill, frame and action delay are cleared, so the placed player
        // starts idle and keyPressed's input gate is open.
        player.animDir = player.direction;
        player.state = 0;
        player.skillId = 0;
        player.frame = 0;
        actionDelay = 0;
        player.targetIndex = -1;
        int attempts = 0;
        int startX = player.faceX;
        int startY = player.faceY;
        // Search around the spawn point until a free tile is found
        while (true) {
            // Row-major cell index; for example, with wmap 30 the tile (4, 2) is cell 64.
            int cell = player.faceY * wmap + player.faceX;
            // Codes up to 250 count as walkable and free. The old code is saved in underTile
            // before 490 is written, so that moveActorTile can restore it when the player leaves
            // the cell.
            if (tiles[cell] <= 250) {
                player.underTile = tiles[cell];
                tiles[cell] = 490;
                alignToTile(player);
                return;
            }
            // A taken cell makes the next try jump to a random offset around the original start,
            // not the last try, and the loop repeats until a free cell turns up.
            player.faceX = startX + gc.random(1, 6) - 3;
            player.faceY = startY + gc.random(1, 6) - 3;
            // The clamps keep every try one tile inside the border, in the range 1..wmap-2 and
            // 1..mapHeight-2.
            if (player.faceX < 1) {
                player.faceX = 1;
            } else if (player.faceX > wmap - 2) {
                player.faceX = wmap - 2;
            }
            if (player.faceY < 1) {
                player.faceY = 1;
                continue;
            }
            if (player.faceY > mapHeight - 2) {
                player.faceY = mapHeight - 2;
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
        actor.sx = actor.faceX * 16 + 8;
        actor.sy = actor.faceY * 16 + 8 + 4;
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
        totalScrollX = (focusTileX - gc.screenWidth / 16 / 2) * 16;
        totalScrollY = (focusTileY - gc.screenHeight / 16 / 2) * 16;
        // The upper clamps run before the lower ones, so on a map smaller than the screen the
        // negative limit is then raised to 0 and the view stays at the map's top-left.
        if (totalScrollX > wmap * 16 - gc.screenWidth) {
            totalScrollX = wmap * 16 - gc.screenWidth;
        }
        if (totalScrollY > mapHeight * 16 - gc.screenHeight) {
            totalScrollY = mapHeight * 16 - gc.screenHeight;
        }
        if (totalScrollX < 0) {
            totalScrollX = 0;
        }
        if (totalScrollY < 0) {
            totalScrollY = 0;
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
        tiles[fromCell] = actor.underTile;
        actor.underTile = tiles[toCell];
        tiles[toCell] = actor.tileCode;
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
        int oldStartX = this.startTileX;
        int oldStartY = this.startTileY;
        scrollOffsetX = totalScrollX % 16;
        scrollOffsetY = totalScrollY % 16;
        this.startTileX = totalScrollX / 16;
        this.startTileY = totalScrollY / 16;
        if (this.startTileX < 0) {
            this.startTileX = 0;
        }
        if (this.startTileY < 0) {
            this.startTileY = 0;
        }
        endTileX = this.startTileX + gc.screenWidth / 16 + gc.extraTilesX;
        endTileY = this.startTileY + gc.screenHeight / 16 + gc.extraTilesY;
        byte width = this.wmap;
        byte height = this.mapHeight;
        if (endTileX >= width) {
            endTileX = width - 1;
        }
        if (endTileY >= height) {
            endTileY = height - 1;
        }
        // Record which way the view moved so only the new strip is redrawn
        if (scrollDirection == -1) {
            scrollDirection = 1;
        } else if (oldStartY != this.startTileY) {
            if (oldStartY < this.startTileY) {
                scrollDirection = 2;
            } else if (oldStartY == this.startTileY) {
                scrollDirection = 0;
            } else {
                scrollDirection = 3;
            }
        } else if (oldStartX != this.startTileX) {
            if (oldStartX < this.startTileX) {
                scrollDirection = 4;
            } else if (oldStartX == this.startTileX) {
                scrollDirection = 0;
            } else {
                scrollDirection = 5;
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
        int layerIndex = 0;
        int srcY = 0;
        int srcX = 0;
        int overlayIndex = 0;
        int overlayX = 0;
        int overlayY = 0;
        for (int row = startRow; row <= endRow; row++) {
            for (int col = startCol; col <= endCol; col++) {
                // The byte is widened to short, so ground values lie in -128..127 and any negative
                // value takes the fallback branch.
                short tile = (short) groundLayer[row * wmap + col];
                if (tile > -1) {
                    // Find the tileset holding this tile and its position inside the sheet
                    byte firstTile = 0;
                    for (int set = 0; set < tilesetCount; set++) {
                        if (tile < tilesetEnds[set]) {
                            sheetIndex = set;
                            srcX = (tile - firstTile) % tilesetColumns[set] * 16;
                            srcY = (tile - firstTile) / tilesetColumns[set] * 16;
                            break;
                        }
                        firstTile = tilesetEnds[set];
                    }
                    gc.drawRegion(tileSheets[sheetIndex], (col - startCol) * 16 + baseX + this.drawOffsetX,
                            (row - startRow) * 16 + baseY + drawOffsetY, srcX, srcY, 16, 16,
                            bufferGraphics[activeBuffer]);
                } else if (gc.mapId != 9 && gc.mapId != 12 && gc.mapId != 35 && gc.mapId != 36 && gc.mapId != 38
                        && gc.mapId != 39 && gc.mapId != 42 && gc.mapId != 43 && gc.mapId != 44 && gc.mapId != 55
                        && gc.mapId != 56 && gc.mapId != 102 && gc.mapId != 103 && gc.mapId != 104 && gc.mapId != 106
                        && gc.mapId != 107 && gc.mapId != 108 && gc.mapId != 118 && gc.mapId != 119) {
                    gc.drawImage(groundTiles[3], (col - startCol) * 16 + baseX + this.drawOffsetX,
                            (row - startRow) * 16 + baseY + drawOffsetY, bufferGraphics[activeBuffer]);
                } else {
                    gc.drawImage(voidTiles[0], (col - startCol) * 16 + baseX + this.drawOffsetX,
                            (row - startRow) * 16 + baseY + drawOffsetY, bufferGraphics[activeBuffer]);
                }
                short mapCell = tiles[row * wmap + col];
                // Codes 370..469 index the a_3, b_2 and c_2 tables at mapCell - 370, which give
                // the overlay sheet and the source column and row in 16 px units.
                if (mapCell >= 370 && mapCell < 470) {
                    gc.drawRegion(overlaySheets[a_3[mapCell - 370]], (col - startCol) * 16 + baseX + this.drawOffsetX,
                            (row - startRow) * 16 + baseY + drawOffsetY,
                            b_2[mapCell - 370] * 16, c_2[mapCell - 370] * 16, 16, 16, bufferGraphics[activeBuffer]);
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
                fromCol = startTileX;
                toCol = endTileX;
                fromRow = endTileY;
                toRow = endTileY;
                baseCol = 0;
                baseRow = gc.tilesHigh - 1;
                width = 16 * gc.tilesWide;
                height = 16 * gc.tilesHigh - 16;
                break;
            // Direction 1 copies down to y = 16 and draws row startTileY into buffer row 0.
            case 1:
                fromCol = startTileX;
                toCol = endTileX;
                fromRow = startTileY;
                toRow = startTileY;
                baseCol = 0;
                baseRow = 0;
                width = 16 * gc.tilesWide;
                height = 16 * gc.tilesHigh - 16;
                destY = 16;
                break;
            // Direction 2 copies from x = 16 to x = 0 (content moves left) and draws column
            // endTileX into the rightmost buffer column.
            case 2:
                srcX = 16;
                fromCol = endTileX;
                toCol = endTileX;
                fromRow = startTileY;
                toRow = endTileY;
                baseCol = gc.tilesWide - 1;
                baseRow = 0;
                width = 16 * gc.tilesWide - 16;
                height = 16 * gc.tilesHigh;
                break;
            // Direction 3 copies right to x = 16 and draws column startTileX into buffer column 0.
            case 3:
                fromCol = startTileX;
                toCol = startTileX;
                fromRow = startTileY;
                toRow = endTileY;
                baseCol = 0;
                baseRow = 0;
                width = 16 * gc.tilesWide - 16;
                height = 16 * gc.tilesHigh;
                destX = 16;
                break;
            default:
                break;
        }
        // Shift the old buffer by one tile, then draw the newly exposed strip
        gc.drawRegion(bufferImages[sourceBuffer], destX, destY, srcX, srcY, width, height, bufferGraphics[targetBuffer]);
        // Must be set before drawTiles, which always draws into bufferGraphics[activeBuffer];
        // otherwise the new strip would land in the old buffer.
        activeBuffer = (byte) targetBuffer;
        drawTiles(fromCol, fromRow, toCol, toRow, baseCol * 16, baseRow * 16);
    }

    /**
     * Acts on an event only while gc.eventLock is negative. The event type comes from column 3 of
     * gameData.eventTable. Types 0 and 5 run a script at once, type 9 is ignored, and every other
     * type is stored in eventType; types 1, 2, 3, 4 and 10 also set eventActive and switch to mode
     * 13.
     */
    private void triggerEvent(byte eventIndex) {
        if (TOKEN_MSG != SplashCanvas.keyTable[5]) {
            return;
        }
        if (gc.eventLock < 0) {
            byte type = gameData.eventTable[eventIndex][3];
            if (type != 0 && type != 5) {
                if (type != 9) {
                    eventType = type;
                    if (type == 1 || type == 2 || type == 10 || type == 3 || type == 4) {
                        eventActive = true;
                        setMode((byte) 13);
                    }
                }
            } else {
                // On map 0 every type 5 event runs the script of event 2 instead of its own.
                if (gc.mapId == 0 && eventIndex != 2 && type == 5) {
                    eventIndex = 2;
                }
                gc.runScript(0, gameData.eventScripts[eventIndex]);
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
        if (gc.characterId == 0) {
            if (gc.mapId == 115 || gc.mapId == 122) {
                return true;
            }
        } else if (gc.mapId == 115) {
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
        if (mode == 0) {
            if (gc.loadStep < 5) {
                return;
            }
            switch (keyCode) {
                case 35:
                    mode = 1;
                    gc.showScreen(10);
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
        if (gc.inputLocked) {
            return;
        }
        // Input is dropped while a skill is running (skillId > 0), an action delay or pending
        // event is active, the player is in state 2, or on flash frames where flashCounter is a
        // multiple of 10.
        if (player.skillId <= 0 && (!flashing || flashCounter % 10 != 0) && actionDelay <= 0 && pendingEvent <= -1
                && player.state != 2) {
            // With menuChoice 0 outside mode 2, only the confirm and soft keys act. In order of
            // priority they resolve the warp prompt, the notice, a paused script or mode 5's exit,
            // and every other key is swallowed.
            if (mode != 2 && gc.menuChoice == 0) {
                if (keyCode == -5 || keyCode == -6 || keyCode == 53 || keyCode == -7) {
                    gc.menuChoice = -1;
                    if (warpPrompt) {
                        confirmWarp(warpTarget);
                    } else if (noticeShown) {
                        gc.clearMessage(0);
                        closeNotice();
                    } else if (scriptState == 1) {
                        resumeScript();
                    } else if (mode == 5) {
                        gc.overlay.reset();
                        gc.changeScreen(5);
                    }
                }
                return;
            }
            int selection = 0;
            switch (mode) {
                case 1:
                    if (eventActive) {
                        return;
                    }
                    // While the overlay is shown, only -6 gets through, and that key toggles the
                    // overlay off.
                    if (gc.overlay.shown && keyCode != -6) {
                        return;
                    }
                    // A dialog is open. Keys -5, 53 and -7 confirm the current choice, -3/52 and
                    // -4/54 move the selection, and -6 cancels; choice 1 is the affirmative one.
                    if (gc.menuChoice > 0) {
                        if (keyCode != -5 && keyCode != 53 && keyCode != -7) {
                            if (keyCode != -3 && keyCode != 52) {
                                if (keyCode != -4 && keyCode != 54) {
                                    if (keyCode == -6) {
                                        if (gc.dialogType == 10) {
                                            setMode((byte) 2);
                                        }
                                        gc.dialogType = 0;
                                        gc.menuChoice = -1;
                                    }
                                } else {
                                    gc.selectNext();
                                }
                            } else {
                                gc.selectPrevious();
                            }
                        } else {
                            if (gc.menuChoice == 1) {
                                if (warpPrompt) {
                                    int spawnIndex;
                                    // Map 92 warps with spawn entry 0 and every other map with
                                    // entry 1, taking the target map from spawnMaps and the
                                    // changeMap argument from the third byte of the spawn triple.
                                    if (gc.mapId == 92) {
                                        spawnIndex = 0;
                                    } else {
                                        spawnIndex = 1;
                                    }
                                    changeMap(spawnMaps[spawnIndex], spawnPoints[spawnIndex * 3 + 2]);
                                    warpPrompt = false;
                                } else {
                                    switch (gc.dialogType) {
                                        // Dialog type 1 resets the stage with fade 0, type 5
                                        // starts the selected event, and type 20 opens dialog 49.
                                        case 1:
                                            gc.closeDialog();
                                            resetStage();
                                            gc.setFade(0);
                                            break;
                                        case 5:
                                            if (selectedEvent > -1) {
                                                startEvent((byte) 1, selectedEvent, eventValues[selectedEvent],
                                                        eventParams[selectedEvent]);
                                            }
                                            break;
                                        case 20:
                                            gc.openDialog(49, 0);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            } else {
                                warpPrompt = false;
                                if (gc.dialogType == 10) {
                                    setMode((byte) 2);
                                }
                            }
                            // menuChoice stays as it is for dialog type 5 and is cleared for the
                            // others, while dialogType is always reset.
                            if (gc.dialogType != 5) {
                                gc.menuChoice = -1;
                            }
                            gc.dialogType = 0;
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
                    if (statusEffects[2] > -1 && (keyCode == -1 || keyCode == -4 || keyCode == -2 || keyCode == -3
                            || keyCode == -5 || keyCode == 54 || keyCode == 50 || keyCode == 56 || keyCode == 52
                            || keyCode == 53 || keyCode == 55 || keyCode == 49 || keyCode == 42)) {
                        return;
                    }
                    // Reversed controls: swap opposite directions
                    if (statusEffects[3] > -1) {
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
                    if (player.state == 5 && (keyCode == 53 || keyCode == -5)) {
                        return;
                    }
                    lastKey = keyCode;
                    switch (keyCode) {
                        // Only reachable when gc.debugMode is on; it opens the debug map list in
                        // mode 12.
                        case -23:
                            if (gc.debugMode) {
                                setMode((byte) 12);
                            }
                            break;
                        case -7:
                            // The menu opens only when the player is not casting, is not mid-turn
                            // (animDir equals direction) and has no aura active.
                            if (player.state != 2 && player.animDir == player.direction && !auraActive) {
                                setMode((byte) 2);
                                gc.overlay.requested = true;
                            }
                            break;
                        case -6:
                            if (!gc.overlay.shown) {
                                gc.overlay.shown = true;
                                gc.overlay.reset();
                                break;
                            }
                            gc.overlay.shown = false;
                            break;
                        case 35:
                            if (quickItems[1] > -1) {
                                useQuickItem(1, true);
                            }
                            break;
                        case 42:
                            // Star casts skill slot 2. The cost from skillCost is halved with
                            // integer division when gc.equipment[2] is 185, for example 15 becomes
                            // 7, and it must be covered by playerStats[2]. skillId is set to the
                            // skill number + 1, so 0 still means no skill, and state 2 then blocks
                            // further input at the gate above.
                            if (player.state != 2 && player.animDir == player.direction && equippedSkills[2] > -1
                                    && cooldowns[equippedSkills[2]] <= 0) {
                                int cost = skillCost(equippedSkills[2]);
                                if (gc.equipment[2] > -1 && gc.equipment[2] == 185) {
                                    cost /= 2;
                                }
                                if (playerStats[2] >= cost) {
                                    gc.overlay.reset();
                                    playerStats[2] -= cost;
                                    player.frame = 0;
                                    player.skillId = (byte) (equippedSkills[2] + 1);
                                    startSkillEffect(2);
                                    skillTimer = 0;
                                    player.state = 2;
                                    castSkill(equippedSkills[2]);
                                }
                            }
                            break;
                        case 48:
                            // The portrait path is built from characterId, for example
                            // "/img/u/m2.png". A load failure is swallowed, which leaves
                            // portraits[0] null while mode 4 still opens.
                            if (player.state != 2 && player.animDir == player.direction) {
                                gameMenu.portraits = new Image[1];
                                try {
                                    gameMenu.portraits[0] = Image.createImage(new StringBuffer().append("/img/u/m")
                                            .append(gc.characterId).append(".png").toString());
                                } catch (Exception e1) {}
                                setMode((byte) 4);
                            }
                            break;
                        case 49:
                            // Key 1 casts slot 0 with the same cost, halving and state rules as
                            // the star key.
                            if (player.state != 2 && player.animDir == player.direction && equippedSkills[0] > -1
                                    && cooldowns[equippedSkills[0]] <= 0) {
                                int cost = skillCost(equippedSkills[0]);
                                if (gc.equipment[2] > -1 && gc.equipment[2] == 185) {
                                    cost /= 2;
                                }
                                if (playerStats[2] >= cost) {
                                    gc.overlay.reset();
                                    playerStats[2] -= cost;
                                    player.frame = 0;
                                    player.skillId = (byte) (equippedSkills[0] + 1);
                                    startSkillEffect(0);
                                    skillTimer = 0;
                                    player.state = 2;
                                    castSkill(equippedSkills[0]);
                                }
                            }
                            break;
                        case 51:
                            // Key 3 toggles the aura. Turning it on needs the timer at skill + 16
                            // to be expired, counts a use and restarts that timer from
                            // skillCooldown; turning it off leaves the timer running.
                            if (player.state != 2 && player.animDir == player.direction && equippedSkills[3] > -1) {
                                if (!auraActive) {
                                    if (cooldowns[equippedSkills[3] + 16] <= 0) {
                                        player.pose = 2;
                                        player.frame = 0;
                                        player.state = 6;
                                        useCounts[equippedSkills[3] + 16]++;
                                        activateAura(equippedSkills[3]);
                                        auraActive = true;
                                        cooldowns[equippedSkills[3] + 16] = skillCooldown();
                                    }
                                } else {
                                    auraActive = false;
                                }
                            }
                            break;
                        case 55:
                            // Key 7 casts slot 1 with the same rules as keys 1 and star.
                            if (player.state != 2 && player.animDir == player.direction && equippedSkills[1] > -1
                                    && cooldowns[equippedSkills[1]] <= 0) {
                                int cost = skillCost(equippedSkills[1]);
                                if (gc.equipment[2] > -1 && gc.equipment[2] == 185) {
                                    cost /= 2;
                                }
                                if (playerStats[2] >= cost) {
                                    gc.overlay.reset();
                                    playerStats[2] -= cost;
                                    player.frame = 0;
                                    player.skillId = (byte) (equippedSkills[1] + 1);
                                    startSkillEffect(1);
                                    skillTimer = 0;
                                    player.state = 2;
                                    castSkill(equippedSkills[1]);
                                }
                            }
                            break;
                        case 57:
                            // Key 9 uses quick item 0, and pound uses quick item 1.
                            if (quickItems[0] > -1) {
                                useQuickItem(0, true);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                // Modes 2 and 13 share gameMenu's key handling.
                case 13:
                    gameMenu.keyPressed(keyCode);
                    break;
                case 3:
                    scriptRunner.keyPressed(keyCode);
                    break;
                case 4:
                    // The portrait view closes only after loading passes step 4, and releases the
                    // portrait image on close.
                    if (gc.loadStep > 4 && (keyCode == 48 || keyCode == -6)) {
                        gameMenu.portraits = null;
                        setMode((byte) 1);
                    }
                    break;
                case 5:
                    // The choice can be moved only while gc.equipment[2] is 183; otherwise only
                    // confirm keys act, keeping the default choice.
                    if (gc.menuChoice > -1) {
                        if (keyCode != -5 && keyCode != 53 && keyCode != -7) {
                            if (keyCode != -3 && keyCode != 52) {
                                if (keyCode != -4 && keyCode != 54 || gc.equipment[2] <= -1
                                        || gc.equipment[2] != 183) {
                                    break;
                                }
                                gc.selectNext();
                                break;
                            }
                            if (gc.equipment[2] > -1 && gc.equipment[2] == 183) {
                                gc.selectPrevious();
                            }
                            break;
                        }
                        gc.overlay.reset();
                        if (gc.menuChoice == 1) {
                            // Choice 1 revives the player, consumes equipment slot 2, clears
                            // positive status slots while leaving -1 slots alone, and grants 10
                            // ticks of invincibility.
                            revivePlayer();
                            gc.equipment[2] = -1;
                            for (int slot = 0; slot < 5; slot++) {
                                if (statusEffects[slot] > 0) {
                                    statusEffects[slot] = 0;
                                }
                            }
                            invincibleTimer = 10;
                            setMode((byte) 1);
                        } else {
                            gc.overlay.reset();
                            gc.changeScreen(5);
                        }
                        gc.menuChoice = -1;
                    }
                    break;
                case 12:
                    // Debug map selector over 150 entries
                    if (gc.debugMode) {
                        // scrollMapList sees the key before the cursor moves below.
                        scrollMapList(keyCode);
                        switch (keyCode) {
                            case -23:
                            case -6:
                                setMode((byte) 1);
                                break;
                            case -7:
                            case -5:
                                if (mapIdAt(this.mapCursor) > -1) {
                                    // mode is set directly, not through setMode, before changeMap,
                                    // and an entry whose mapIdAt is -1 cannot be chosen.
                                    mode = 1;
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
     * Gives 0 for slots 0..2 and whenever gc.turn2 is not positive. Otherwise the result is 1 plus
     * half of kdef[3 + slot + turn2 * 2]; for example, slot 4 with turn2 1 reads kdef[9], and a
     * value of 10 there gives 6.
     */
    public int bhpset(int slot) {
        if (TOKEN_PANEL != SplashCanvas.keyTable[0]) {
            return 0;
        }
        int hpd = 0;
        if (slot <= 2) {
            hpd = 0;
        } else if (gc.turn2 > 0) {
            hpd = 1 + kdef[5 + slot - 2 + gc.turn2 * 2] / 2;
        }
        return hpd;
    }
}
