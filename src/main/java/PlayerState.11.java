/*
 * Runs a tile-map play screen in which the hero, monsters and dropped effects occupy cells of the
 * flat tileIds array, indexed as row * mapWidth + column. Value ranges in a cell mark what is
 * there: 300–329 point into enemies, stepOnTile writes an actor's kind, and 255 or 350–469 stop
 * drops from landing. Monster turns roll random numbers and then either put drops into free slots
 * of the effects pool or hand them straight to the game as rewards. Hotkeys check coded conditions
 * before moving the view target, and skill slots start buff timers that shrink as stats[7] grows.
 * Every method first compares a static constant with one entry of SplashCanvas.keyTable and
 * returns a neutral value when they differ, so keyTable must be filled before any call.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PlayerState implements Screen {

    boolean paused = false;
    int frame = 0;
    int cursor = 0;
    int offset = 0;
    int viewX;
    int viewY;
    int level;
    /**
     * Static, so it is shared by every instance. It is reset to 0 by handleHotkey and by skill
     * slots 2 and 3.
     */
    static int idleTicks;
    byte menuState;
    GameCanvas game;
    Image[] effectImages;
    Image[] iconImages;
    Image[] panelImages;
    Image[][] tileImages2;
    /**
     * Indexed by area; unlockArea calls loadSpriteSet for an area whose entry is still null.
     */
    byte[][] mapData;
    byte[][] collisionData;
    Image mapImage;
    int phase;
    byte mapWidth;
    byte mapHeight;
    /**
     * Row-major occupancy grid of at least mapWidth * mapHeight cells. Only getTile and
     * getVisualTile check bounds; every other method indexes it directly from actor positions.
     */
    short[] tileIds;
    /**
     * Holds three bytes per hotkey entry. handleHotkey reads only the third (n * 3 + 2): it is the
     * target row, and a negative value blocks the move.
     */
    byte[] attrBytes;
    /**
     * Talk id for each hotkey entry: -1 means no text, and 1000 makes handleHotkey ignore the key.
     */
    int[] expTable;
    /**
     * Condition code for each hotkey entry, decoded by checkCondition; -1 means the entry has no
     * condition.
     */
    int[] cellCoords;
    /**
     * Target column for each hotkey entry. It is compared with game.fieldX and passed first to
     * setTarget.
     */
    int[] hotkeySkills;
    int areaIndex;
    int targetX;
    int targetY;
    int steps;
    int hotkeyCount = 0;
    /**
     * useSkillSlot slot 1 recomputes this as 16 / baseSpeed, so a base speed of 4 gives 4.
     */
    int gridSize = 8;
    int selectedIndex = -1;

    Graphics[] layerGraphics;
    GameData board;
    int enemyCount2;
    Player[] enemies;
    byte[] colorIndex;
    boolean[] unlocked;
    ScriptRunner battleMenu;
    Actor player;
    /**
     * Fixed pool of effectCapacity slots. A slot's solid flag marks it as in use; posX holds the
     * drop id and posY its amount.
     */
    GameState[] effects;
    byte effectCapacity = 15;

    int[] stats;
    /**
     * A negative timer means the slot is ready. useSkillSlot writes a positive duration that is
     * never below 10.
     */
    int[] buffTimers;
    /**
     * Entries 8–14 each gate one board.offsets value in runMonsterTurn. When an entry is not 1,
     * the matching drop is replaced by id 5.
     */
    byte[] equippedFlags;
    /**
     * Five fixed slots holding item kinds, read as unsigned bytes, with 0 meaning empty; bagSlots
     * is searched only up to bagCount.
     */
    byte[] beltSlots;
    byte[] bagSlots;
    /**
     * Compared with the last two digits of type 1 and type 2 condition codes in checkCondition.
     */
    byte flagB2;
    byte bagCount;

    short pendingAction;
    /**
     * When menuState is 3, restoreTile spawns this sprite on the freed cell; -1 turns that off.
     */
    int lastSelected = -1;


    /**
     * Each constant guards a group of methods by matching a fixed keyTable entry: TOKEN_PANEL
     * index 0, TOKEN_ITEM 1, ITEM_SEED 2, RESET_SEED 3, MUSIC_SEED 4, TOKEN_MSG 5, LOAD_SEED 6 and
     * TOKEN_STATS 7.
     */
    public static int TOKEN_PANEL = 7272;
    public static int TOKEN_ITEM = 4776;
    public static int ITEM_SEED = 43286;
    public static int RESET_SEED = 63537;
    public static int MUSIC_SEED = 25880;
    public static int TOKEN_MSG = 57805;
    public static int LOAD_SEED = 22354;
    public static int TOKEN_STATS = 42371;

  
    /**
     * Set by handleHotkey when a gated exit is open; it is set together with dialog message 40.
     */
    boolean forceMoveFlag = false;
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
        	
            if (tileImages2[colorIndex[i]] == null) {
                // Loads the image set into the tileImages2 slot selected by colorIndex[i], from
                // the path "e/" + colorIndex[i] + ".ida".
                game.loadImages(1, "e/" + colorIndex[i] + ".ida", colorIndex[i], 0);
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
        Actor a = this.player;
        // Must run before tileColumn and tileRow change, because the old cell index is computed
        // from the current position.
        swapTiles(a, a.tileRow * mapWidth + a.tileColumn, row * mapWidth + col);
        a.tileColumn = col;
        a.tileRow = row;
        a.speed = a.baseSpeed;
        placeSprite(a);
        selectedIndex = -1;
        scrollTo(a.tileColumn, a.tileRow);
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
        byte flag = this.board.textData[m.layer][9];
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
    private void spawnEffect(int col, int row, int val, int limit) {
        if (RESET_SEED != SplashCanvas.keyTable[3]) {
            return;
        }
        int i = 0;
        int k = 0;
        // take the first free effect slot
        for (i = 0; i < this.effectCapacity; i++) {
            if (this.effects[i].solid) {
                continue;
            }
            this.effects[i].solid = true;
            this.effects[i].limit = 0;
            if (val == 1) {
                this.effects[i].layer = 0;
                // When page title 2 is 182, a drop of id 1 gets half again its amount with integer
                // division, so 25 becomes 37.
                if ((this.game.pageTitles[2] > -1) && (this.game.pageTitles[2] == 182)) {
                    limit = limit * 3 / 2;
                }
            } else if (this.board.codes[val] / 100000 == 0) {
                this.effects[i].layer = 1;
            } else {
                this.effects[i].layer = 2;
            }
            this.effects[i].posX = val;
            this.effects[i].posY = limit;
            this.effects[i].tileColumn = col;
            this.effects[i].tileRow = row;
            break;
        }
    }

    /**
     * Makes up to four random drop rolls for monster a, whose board.textData row supplies its type
     * and flag. A flag of 10 or more grants each drop directly through spawnMonster; otherwise it
     * is placed as an effect next to the monster. The counter i caps the later rolls once two
     * drops have been made.
     */
    public void runMonsterTurn(Actor a) {
        if (RESET_SEED != SplashCanvas.keyTable[3]) {
            return;
        }
        int spawned = 0;
        int i = 0;
        int S = this.game.randomRange(0, 100);
        int val2 = -1;
        int val2sub = 0;
        byte type = this.board.textData[a.layer][5];
        byte type2 = this.board.textData[a.layer][6];
        byte flag = this.board.textData[a.layer][9];
        int idx = 0;

        if (S < 50) {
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
            if (S >= 20) {
				int attackIdx = 0;
                if (flag >= 10) {
                    spawnMonster(1, a.lifetime * 11 + a.lifetime * 2);
                } else if (type == 0) {
                    spawnEffect(a.tileColumn, row, 1, a.lifetime * 10);
                } else if (type == 1) {
                    spawnEffect(a.tileColumn, row, 1, a.lifetime * 11);
                } else {
                    spawnEffect(a.tileColumn, row, 1, a.lifetime * 12 * 15 / 10);
                }
                i++;
            }
        }

        S = 0;
        val2 = -1;
        S = this.game.randomRange(0, 100);
        int leftCol = 0;

        int baseEffect = this.board.offsets[a.layer];
        // Each listed offset value drops only while its equippedFlags entry is 1; otherwise
        // baseEffect falls back to 5.
        if ((this.equippedFlags[8] != 1 && this.board.offsets[a.layer] == 139)
                || (this.equippedFlags[9] != 1 && this.board.offsets[a.layer] == 143)
                || (this.equippedFlags[10] != 1 && this.board.offsets[a.layer] == 144)
                || (this.equippedFlags[11] != 1 && this.board.offsets[a.layer] == 140)
                || (this.equippedFlags[12] != 1 && this.board.offsets[a.layer] == 146)
                || (this.equippedFlags[13] != 1 && this.board.offsets[a.layer] == 147)
                || (this.equippedFlags[14] != 1 && this.board.offsets[a.layer] == 145)) {
            baseEffect = 5;
        } else {
            baseEffect = this.board.offsets[a.layer];
        }

        if (S < 40 + spawned + 0 && this.board.offsets[a.layer] > -1) {
            val2 = baseEffect;
            val2sub = 1;
            // The amount comes from the code's digits above the fifth: a value of 1 gives 0, and
            // anything else gives 1.
            int t = this.board.codes[val2] / 100000;
            if (t != 1) {
                val2sub = 1;
            } else {
                val2sub = 0;
            }
            if (this.game.counter2 == 1) {
                remapSpriteId(val2);
            }
            if (flag >= 10) {
                spawnMonster(val2, val2sub);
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
                spawnEffect(leftCol, a.tileRow, val2, val2sub);
            }
            i++;
        }
        // The lengths drop needs fewer than two earlier drops; its threshold also includes
        // baseEffect.
        if (S < 15 + spawned + baseEffect && this.board.lengths[a.layer] > -1 && i < 2) {
            val2 = this.board.lengths[a.layer];
            val2sub = 1;
            int t = this.board.codes[val2] / 100000;
            if (t != 1) {
                val2sub = 1;
            } else {
                val2sub = 0;
            }
            // While game.counter2 is 1, ids 36–53 are shifted up by 18 before they are used.
            if (this.game.counter2 == 1) {
                val2 = remapSpriteId(val2);
            }
            if (flag >= 10) {
                spawnMonster(val2, val2sub);
            } else {
                spawnEffect(a.tileColumn, a.tileRow, val2, val2sub);
            }
            i++;
        }

        S = this.game.randomRange(0, 100);
        if (S < 5 + spawned && this.board.stateFlags[a.layer] > -1 && i < 2) {
            val2 = this.board.stateFlags[a.layer];
            val2sub = 1;
            int t = this.board.codes[val2] / 100000;
            if (t != 1) {
                val2sub = 1;
            } else {
                val2sub = 0;
            }
            if (this.game.counter2 == 1) {
                val2 = remapSpriteId(val2);
            }
            boolean flag8 = true;
            // A blocked id passes only on rolls of 1 or less, even though the section's gate
            // allows rolls under 5.
            if ((this.board.blocked[val2] > 0) && (S > 1)) {
                flag8 = false;
            }
            if (flag8) {
                if (flag >= 10) {
                    // State flag 159 gets a random amount of randomRange(0, 5) + 1 instead of 0 or
                    // 1.
                    if (this.board.stateFlags[a.layer] == 159) {
                        val2sub = this.game.randomRange(0, 5) + 1;
                    }
                    spawnMonster(val2, val2sub);
                } else {
                    int rightCol = 0;
                    if (this.tileIds[a.tileRow * this.mapWidth + a.tileColumn + 1] == 255
                            || (this.tileIds[a.tileRow * this.mapWidth + a.tileColumn + 1] >= 350
                            && this.tileIds[a.tileRow * this.mapWidth + a.tileColumn + 1] < 470)) {
                        rightCol = a.tileColumn;
                    } else {
                        rightCol = a.tileColumn + 1;
                    }
                    spawnEffect(rightCol, a.tileRow, val2, val2sub);
                }
            }
        }

        S = 0;
        S = this.game.randomRange(0, 100);
        // A drop here needs two consecutive rolls under 1. It picks id 180 + randomRange(0, 6) and
        // places it to the right, falling back to the monster's column when that cell is blocked.
        if (S < 1 && i < 2) {
            int type2v = 0;
            S = this.game.randomRange(0, 100);
            if (S < 1) {
                int t = this.board.codes[val2] / 100000;
                if (t == 1) {
                    type2v = 0;
                } else {
                    type2v = 1;
                }
                int rnd = this.game.randomRange(0, 6);
                val2 = 180 + rnd;
                int sideCol = 0;
                if (this.tileIds[a.tileRow * this.mapWidth + a.tileColumn + 1] == 255
                        || (this.tileIds[a.tileRow * this.mapWidth + a.tileColumn + 1] >= 350
                        && this.tileIds[a.tileRow * this.mapWidth + a.tileColumn + 1] < 470)) {
                    sideCol = a.tileColumn;
                } else {
                    sideCol = a.tileColumn + 1;
                }
                spawnEffect(sideCol, a.tileRow, val2, type2v);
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
     * Hands the id and amount to game.addReward. A result of 1 or more posts a message naming the
     * item, 0 posts the message for id -1, and a negative result posts nothing.
     */
    public void spawnMonster(int i, int val) {
        if (RESET_SEED != SplashCanvas.keyTable[3]) {
            return;
        }
        int result = -1;
       
        result = this.game.addReward(i, val, 0, false, 0);
        
        if (result >= 1) {
            addMessage(i, val);
        } else if (result == 0) {
            addMessage(-1, 0);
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
        placeSprite(a);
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
                spawnSprite(this.lastSelected, a.tileColumn, a.tileRow, 0, 0, (byte) -1, 0);
            }
        }
    }

    /**
     * Reads a nine-digit code whose top digit selects the test. 0 looks up the code's item and
     * checks the count, 1 requires flagB2 to be at least the last two digits, and 2 requires it to
     * be below them. Any unknown type returns false.
     */
    public boolean checkCondition(int code) {
        if (TOKEN_MSG != SplashCanvas.keyTable[5]) {
            return false;
        }
        int flag = -1;
        // the top digit of the code selects the kind of condition
        switch (code / 100000000) {
            case 0: {
                int n = this.board.indexOfCode(code);
                if (n > -1) {
                    return this.game.hasItemCount(n, (byte) 1, false);
                }
                break;
            }
            case 1: {
               
                // For example, code 100000015 passes when flagB2 is 15 or more.
                if (this.flagB2 >= code % 100) {
                    return true;
                }
                break;
            }
            case 2: {
                
                if (this.flagB2 < code % 100) {
                    return true;
                }
                break;
            }
            // The level threshold depends on counter2. For 301200340, counter2 0 reads code /
            // 10000 % 10000 = 120 and counter2 1 reads code % 10000 = 340; any other counter2
            // fails.
            case 3:
                if (this.game.counter2 == 0) {
                    int n = code / 10000 % 10000;
                    if (this.player.lifetime >= n) {
                        return true;
                    }
                    break;
                } else {
                    if (this.game.counter2 == 1) {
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
     * Turns a key into hotkey entry n, where key 247 gives entry 2. Keys outside 0..hotkeyCount-1
     * are ignored. A failed condition or a blocked entry shows text instead of moving, and
     * setTarget is reached only after every gate has passed.
     */
    public void handleHotkey(int key) {
        if (LOAD_SEED != SplashCanvas.keyTable[6]) {
            return;
        }
        // hotkey codes count down from 249
        int n = 249 - key;
        int i = 0;
        if (n >= 0 && n < (this.hotkeyCount)) {
            if (this.cellCoords[n] > -1) {
                int val = this.cellCoords[n];
                if (!checkCondition(val)) {
                    i = 1;
                }
            }

            if (i != 0) {
                // Codes of 300000000 or more are level conditions, so they show the fixed talk 383
                // or 384 for the current counter2 instead of the entry's own text.
                if (this.cellCoords[n] >= 300000000) {
                    if (this.game.counter2 == 0) {
                        this.game.loadTalkData(0, 383);
                    } else if (this.game.counter2 == 1) {
                        this.game.loadTalkData(0, 384);
                    }
                } else if (this.expTable[n] > -1) {
                    this.game.loadTalkData(0, this.expTable[n]);
                }

                idleTicks = 0;
                return;
            }
            // A negative third attribute byte locks the entry unless game.gameOver is set.
            if (this.attrBytes[n * 3 + 2] < 0 && !this.game.gameOver) {
                if (this.expTable[n] > -1) {
                    this.game.loadTalkData(0, this.expTable[n]);
                }
                idleTicks = 0;
                return;
            }

            // Pressing the key for the target already in effect does nothing.
            if (this.game.fieldX == this.hotkeySkills[n]
                    && this.game.fieldY == this.attrBytes[n * 3 + 2]) {
                return;
            }
            if (this.expTable[n] == 1000) {
                return;
            }
            // On fields 89, 90, 92 and 94, one entry is gated by a dirFlags element. A zero flag
            // shows message 15; otherwise forceMoveFlag is set and message 40 is shown in place of
            // moving.
            if (this.game.fieldX == 89) {
                if (n == 1) {
                    if (this.game.dirFlags[1] == 0) {
                        this.game.setDialogMessage(15, 0);
                    } else {
                        this.forceMoveFlag = true;
                        this.game.setDialogMessage(40, 2);
                    }
                    return;
                }
            } else if (this.game.fieldX == 90) {
                if (n == 1) {
                    if (this.game.dirFlags[2] == 0) {
                        this.game.setDialogMessage(15, 0);
                    } else {
                        this.forceMoveFlag = true;
                        this.game.setDialogMessage(40, 2);
                    }
                    return;
                }
            } else if (this.game.fieldX == 92) {
                if (n == 0) {
                    if (this.game.dirFlags[0] == 0) {
                        this.game.setDialogMessage(15, 0);
                    } else {
                        this.forceMoveFlag = true;
                        this.game.setDialogMessage(40, 2);
                    }
                    return;
                }
            } else if (this.game.fieldX == 94) {
                if (n == 1) {
                    if (this.game.dirFlags[3] == 0) {
                        this.game.setDialogMessage(15, 0);
                    } else {
                        this.forceMoveFlag = true;
                        this.game.setDialogMessage(40, 2);
                    }
                    return;
                }
            }
            setTarget(this.hotkeySkills[n], this.attrBytes[n * 3 + 2]);
        }
    }

    /**
     * Has an actor whose stance is not 2 try an action. It first passes a chance check (roll at
     * most 30 for textData flag 0, otherwise at most 10), then sets stance 2 so it cannot fire
     * again until the stance is changed elsewhere.
     */
    private void castSkill(short kind, Actor a) {
        if (LOAD_SEED != SplashCanvas.keyTable[6]) {
            return;
        }
        int S = -1;
        if (a.stance == 2) {
            return;
        }
        int rnd = this.game.randomRange(0, 100);
        byte flag = this.board.textData[a.layer][5];
        int prob = 0;

        if (flag == 0) {
            if (rnd > 30) {
                return;
            }
        } else if (rnd > 10) {
            return;
        }

        a.stance = 2;
        a.actionTimer = 0;
        rnd = 0;
        rnd = this.game.randomRange(0, 100);
        Actor target;
        if (rnd < 70) {
            target = null;
            if (kind == 490) {
                target = this.player;
                byte flag2 = this.board.textData[a.layer][6];
                // With the player targeted, rolls under 15 trigger the skill slot given by
                // textData[6], from 1 to 5. When textData[9] is 17, slots 0 and 3 also require
                // facing 1, and case 3 additionally applies damage of -a.priority.
                if (flag2 >= 1 && rnd < 15) {
                    switch (flag2) {
                        case 1: {
                            if (this.board.textData[a.layer][9] == 17) {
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
                            if (this.board.textData[a.layer][9] == 17) {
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
            if (target.targetSlot < 0) {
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
        int result = -1;
        for (int i = 1; i < this.game.itemWidth; i++) {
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
     * A match in the belt clears only that first slot and returns without touching the bag.
     * Without a belt match, every matching bag slot is cleared.
     */
    public void clearBeltSlot(byte type) {
        if (TOKEN_PANEL != SplashCanvas.keyTable[0]) {
            return;
        }
        int i = 0;
        for (i = 0; i < 5; i++) {
            if (RecordStores.toUnsigned(this.beltSlots[i]) == type) {
                this.beltSlots[i] = 0;
                return;
            }
        }
        for (i = 0; i < this.bagCount; i++) {
            if (RecordStores.toUnsigned(this.bagSlots[i]) == type) {
                this.bagSlots[i] = 0;
            }
        }
    }

    /**
     * Searches the belt, then the bag, for the kind. If it is in neither, resource 19 is loaded
     * for entry 229 - kind (kind 200 gives 29), and when the battle menu has entries, mode 3 is
     * opened with that entry. pendingAction is cleared in every case.
     */
    private void consumeItem(short kind) {
        if (LOAD_SEED != SplashCanvas.keyTable[6]) {
            return;
        }
        int i = 0;
        boolean flag = false;
        for (i = 0; i < 5; i++) {
            if (RecordStores.toUnsigned(this.beltSlots[i]) == kind) {
                flag = true;
                break;
            }
        }
        if (!flag) {
            for (i = 0; i < this.bagCount; i++) {
                if (RecordStores.toUnsigned(this.bagSlots[i]) == kind) {
                    flag = true;
                    break;
                }
            }
        }
        if (!flag) {
            this.game.loadResource(19, 229 - kind, 0, 100);
            if (this.battleMenu.length > 0) {
                this.battleMenu.lastInput = 229 - kind;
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
                a.actionTimer = 0;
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
     * Cells outside the map read as 255, the same value runMonsterTurn treats as blocked.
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
                    spawnSprite(48, this.player.tileColumn, this.player.tileRow, 0, -32, (byte) -1, 0);
                }
                break;
            }
            case 1: {
                // Slot 1 needs the speed to be at base, so it cannot stack. It sets baseSpeed to 4
                // and gridSize to 16 / 4 = 4.
                if (this.buffTimers[1] < 0 && (this.player.speed == this.player.baseSpeed)) {
                    this.buffTimers[1] = 50 - this.stats[7];
                    if (this.buffTimers[1] < 10) {
                        this.buffTimers[1] = 10;
                    }
                    spawnSprite(49, this.player.tileColumn, this.player.tileRow, 0, 0, (byte) -1, 0);
                    this.player.baseSpeed = 4;
                    this.gridSize = 16 / this.player.baseSpeed;
                    this.player.speed = this.player.baseSpeed;
                }
                break;
            }
            case 2: {
                if (this.buffTimers[2] < 0) {
                    this.buffTimers[2] = 10;
                    idleTicks = 0;
                    spawnSprite(50, this.player.tileColumn, this.player.tileRow, 0, -32, (byte) -1, 0);
                }
                break;
            }
            case 3: {
                if (this.buffTimers[3] < 0) {
                    this.buffTimers[3] = 300 - this.stats[7];
                    if (this.buffTimers[3] < 10) {
                        this.buffTimers[3] = 10;
                    }
                    idleTicks = 0;
                    spawnSprite(51, this.player.tileColumn, this.player.tileRow, 0, 0, (byte) -1, 0);
                }
                break;
            }
            case 4: {
                if (this.buffTimers[4] < 0) {
                    this.buffTimers[4] = 1800 - this.stats[7];
                    if (this.buffTimers[4] < 10) {
                        this.buffTimers[4] = 10;
                    }
                    spawnSprite(52, this.player.tileColumn, this.player.tileRow, 0, 0, (byte) -1, 0);
                }
                break;
            }
        }
    }

}
