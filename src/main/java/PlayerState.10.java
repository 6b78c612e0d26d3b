/*
 * Runs one update of the units in enemies: a check of LOAD_SEED against Config.keyTable[6], then a
 * walk over the first enemyCount2 entries. Non-solid units wander on a countdown; solid units
 * whose moveTimer has reached moveDuration either call processCommand or run a scripted attack
 * picked by board.textData[layer][0]. An attack spans several calls: a decision pass (stance not
 * 2) rolls game.randomRange(0, 50), sets stance 2, zeroes actionFrame and stores animMode, target
 * tile and aimDirection. An execution pass (stance 2) then fires checkSpriteHit and addSprite on
 * fixed actionFrame values. Each unit not skipped by a continue ends with moveUnitStep or
 * animateMove.
 */
import javax.microedition.lcdui.Image;

/**
 * Implements Screen and keeps its state in package-visible instance fields that updateActors reads
 * and writes directly. Several of these fields (aimDirection, battleRound, battleTarget,
 * isCharging, escapeBlocked, comboStep) are single values shared by every unit in enemies, not
 * per-unit state, so one unit's decision pass can overwrite what another unit's execution pass
 * later reads within the same loop.
 */
public class PlayerState implements Screen {
    boolean paused = false;
    int frameCount = 0;
    int idleTimer = 45;
    int tick = 0;

    /**
     * dirDx and dirDy both have 13 entries, so one index in range for one array is in range for
     * the other; the two are read as a pair by index.
     */
    byte[] dirDx = new byte[]{-16, 0, 0, 0, -16, -42, 3, -8, -6, 0, 2, -17, 0};
    byte[] dirDy = new byte[]{-32, -32, -64, -32, -48, -80, -80, -59, -80, -96, -36, -62, -32};
    int animStep = 0;

    int mapWidth2;
    int scrollY;
    int cameraMode;
    int cameraY;

    static int instanceCount;

    /**
     * Supplies game.fieldX, whose value 145 switches the loop into its special branch, and
     * game.randomRange, which produces the single roll each decision pass uses to choose stance,
     * animMode and aimDirection.
     */
    GameCanvas game;
    Image[] effectImages;
    byte[][] mapData;
    int phase;
    /**
     * Row stride of tileIds: the cell of tile (column, row) is at row * mapWidth + column, so with
     * mapWidth 16 the tile (12, 3) is index 3 * 16 + 12 = 60. As a byte it is promoted to int in
     * that product before the index is formed.
     */
    byte mapWidth;
    /**
     * Read only by the kind 21 execution pass, where mapHeight - tileRow is passed as the second
     * row argument of checkSpriteHit; with tileRow 3 and mapHeight 12 that argument is 9.
     */
    byte mapHeight;
    /**
     * Flat row-major tile grid indexed through mapWidth; the kind 22 relocation writes 250 into
     * the cell a unit leaves and the unit's kind into the cell it moves to.
     */
    short[] tileIds;
    int cursor2;
    int cursorX2;
    int cursorY2;
    int hitPoints;

    int hotkeyCount = 0;

    /**
     * board.textData is indexed by a unit's layer; byte 0 of that row picks the attack script (21
     * to 32) and byte 9 is the code that must be at least 10 for any scripted attack and, for kind
     * 25, selects among values 14 to 17.
     */
    GameData board;

    /**
     * Loop bound for updateActors; entries at or beyond this count are never visited, and the
     * count must not exceed enemies.length or the loop indexes past the array.
     */
    int enemyCount2;
    /**
     * Units visited in index order each call; order matters because they share aimDirection and
     * the target fields, and the fieldX 145 branch addresses entries 1 and 2 directly, so that
     * mode needs at least three entries.
     */
    Player[] enemies;

    /**
     * Column of the player captured at decision time and read several calls later at the chosen
     * actionFrame, so a ranged effect lands where the player stood when the unit decided, not
     * where the player is when it fires.
     */
    int battleRound;
    /**
     * Row counterpart of battleRound, captured from player.tileRow in the same decision steps and
     * consumed by the same addSprite and checkSpriteHit calls.
     */
    int battleTarget;

    /**
     * Set true immediately before the kind 28 wedge and back to false after its healing step in
     * the same call, so it reads true only to code that runs between those two assignments, such
     * as the checkSpriteHit calls.
     */
    boolean gameOver;
    /**
     * Indexed by the same numbers later passed to addSprite (76, 83 to 103, 110 to 113); the
     * decision pass calls unlockArea for an index only while its entry is false, so each index is
     * requested at most until it flips.
     */
    boolean[] unlocked;
    /**
     * Its tileColumn and tileRow feed the distance tests of kinds 21 and 22 and are copied into
     * battleRound and battleTarget when a ranged attack is chosen.
     */
    Actor player;

    int idleCount = 0;
    int chargeLeft;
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
    boolean isCharging = false;
    /**
     * Set and cleared together with isCharging by kind 22; while true the fallback after the
     * decision switch only lets kind 22 units call processCommand, and every other kind gets no
     * fallback command.
     */
    boolean escapeBlocked = false;
    /**
     * True for as long as a kind 23 unit is in stance 7, cleared when that unit passes through
     * stance 8.
     */
    boolean isLocked = false;
    /**
     * Holds the kind 22 unit's health at the moment its low-health phase starts, and is written
     * back into health when that phase ends.
     */
    int savedEnergy = 0;

    /**
     * Gate shared by kind 28 and the fieldX 145 branch: kind 28's mode 2 only starts while it is
     * 0, its frame 10 raises it to 4, and in field 145 any value above 2 makes the loop call
     * wanderMonster on entries 1 and 2 and drop it back to 2.
     */
    int comboStep = 0;
    /**
     * Read only by the kind 28 wedge, which adds damageTaken / (aimDirection % 2 + 3) * 2 back to
     * the unit's health.
     */
    int damageTaken = 0;

    /**
     * Receives the kind 21 unit's own tileColumn when it picks mode 2, alongside eventStep for its
     * row.
     */
    int eventTick = 0;
    int eventStep = 0;

    /**
     * True from frame 4 to frame 13 of the kind 21 mode 2 sequence, spanning the calls between the
     * column strike and the clearing of isCharging.
     */
    boolean eventLocked = false;

    /**
     * Public, static and not final, so any code can change it; updateActors does nothing at all
     * unless it equals Config.keyTable[6].
     */
    public static int LOAD_SEED = 22354;

    /**
     * Called once per update; each unit's attack sequence spans many calls because the decision
     * pass only records choices and resets actionFrame, while the execution pass acts on specific
     * actionFrame values that this method never advances itself.
     */
    public void updateActors() {
        // 校验值不匹配时直接返回
        if (LOAD_SEED != Config.keyTable[6]) {
            // Returning here also skips the moveUnitStep and animateMove calls at the loop end, so
            // no entry of enemies changes during a call with a mismatch.
            return;
        }

        int idx = 0;
        // From the facing switch: dx and dirX are the column and row steps to the tile in front of
        // the unit, dy and dirY the column and row steps to one side; they are assigned only
        // inside the code >= 10 branch, and every read sits in that same branch, which satisfies
        // Java's definite-assignment rule.
        int dx;
        int dy;
        int dirX;
        int dirY;

        // 遍历敌人数组
        for (int i = 0; i < enemyCount2; i++) {
            // In field 145 the non-solid test below has no else, so when comboStep is 2 or lower
            // even non-solid units fall through to the full decision and execution logic instead
            // of the wander countdown used in other fields.
            if (game.fieldX == 145) {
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
                    // The continue skips this unit's own decision and its moveUnitStep or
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
                // Skipping to the next unit also skips moveUnitStep and animateMove, so non-solid
                // units outside field 145 are moved only through wanderMonster.
                continue;
            }

            // Byte 9 of the unit's textData row; values of 10 and above enable the scripted attack
            // branch below, and kind 25 further reads 14, 15, 16 or 17 from it to pick its effect.
            byte code = board.textData[enemies[i].layer][9];
            // Decisions and attack frames are only processed on a call where the two timers are
            // equal; on every other call the unit goes straight to the movement step at the loop
            // end.
            if (enemies[i].moveTimer == enemies[i].moveDuration) {
                if (enemies[i].skipTurn) {
                    // A set skipTurn swallows exactly one otherwise eligible call: it is cleared
                    // and nothing else happens for this unit until the movement step.
                    enemies[i].skipTurn = false;
                } else {
                    // A negative moveStep means no stepped move is pending; the same field picks
                    // moveUnitStep or animateMove at the loop end, so a unit in mid-step never
                    // decides or attacks.
                    if (enemies[i].moveStep < 0) {
                        // Units whose code is below 10 skip all scripted attacks and call
                        // processCommand directly in the else at the end.
                        if (code >= 10) {
                            // All four offsets start at zero so that a direction outside 0 to 3
                            // leaves them zero and every front or side tile collapses onto the
                            // unit's own tile.
                            dirY = 0;
                            dirX = 0;
                            dy = 0;
                            dx = 0;
                            // 根据朝向设置前方与侧向的偏移量
                            switch (enemies[i].direction) {
                                // Direction 0 faces up the grid: a unit at (5, 5) has its front
                                // tile at (5, 4), its side tiles at (6, 4) and (4, 4), and its
                                // two-ahead tile at (5, 3).
                                case 0:
                                    dirX = -1;
                                    dy = 1;
                                    break;
                                // Direction 1 faces toward higher columns with the side axis along
                                // rows: from (5, 5) the front is (6, 5) and the sides are (6, 6)
                                // and (6, 4).
                                case 1:
                                    dx = 1;
                                    dirY = 1;
                                    break;
                                // Direction 2 mirrors direction 0: from (5, 5) the front is (5, 6)
                                // and the sides are (6, 6) and (4, 6).
                                case 2:
                                    dirX = 1;
                                    dy = 1;
                                    break;
                                // Direction 3 mirrors direction 1: from (5, 5) the front is (4, 5)
                                // and the sides are (4, 6) and (4, 4).
                                case 3:
                                    dx = -1;
                                    dirY = 1;
                                    break;
                                default:
                                    break;
                            }

                            // Byte 0 of the unit's textData row selects which of the scripted
                            // cases 21 to 32 runs; any other value takes the default branches and
                            // only reaches the processCommand fallback.
                            byte kind = board.textData[enemies[i].layer][0];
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
                                            enemies[i].actionFrame = 0;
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
                                                    battleRound = player.tileColumn;
                                                    battleTarget = player.tileRow;
                                                    enemies[i].animMode = 1;
                                                }
                                            }
                                            else if (isInRange(enemies[i].tileColumn, enemies[i].tileRow, 1, 15)) {
                                                // Reached only when the row gap is 2 or more; rolls
                                                // below 8 choose mode 1 at the captured tile, rolls
                                                // 8 and 9 choose mode 2.
                                                if (roll < 8) {
                                                    battleRound = player.tileColumn;
                                                    battleTarget = player.tileRow;
                                                    enemies[i].animMode = 1;
                                                } else {
                                                    enemies[i].animMode = 2;
                                                    battleRound = player.tileColumn;
                                                    battleTarget = player.tileRow;
                                                    // Mode 2 additionally records the unit's own tile in
                                                    // eventTick and eventStep; the execution pass for
                                                    // mode 2 strikes along the unit's own column.
                                                    eventTick = enemies[i].tileColumn;
                                                    eventStep = enemies[i].tileRow;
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
                                                enemies[i].actionFrame = 0;
                                                // animFrame 1 to 4 maps to direction 0 to 3; an
                                                // animFrame of 0 or less falls back to direction 2.
                                                if (enemies[i].animFrame > 0) {
                                                    enemies[i].direction = (byte) (enemies[i].animFrame - 1);
                                                } else {
                                                    enemies[i].direction = 2;
                                                }
                                            }
                                            // Ends the low-health phase: with maxHealth 50 and
                                            // savedEnergy 100, health becomes 100 and maxHealth
                                            // 500, undoing the division by 10 applied when the
                                            // phase began.
                                            if (enemies[i].health <= 0) {
                                                escapeBlocked = false;
                                                isCharging = false;
                                                enemies[i].health = savedEnergy;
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
                                                placeSprite(enemies[i]);
                                            }
                                        } else {
                                            if (roll < 10) {
                                                enemies[i].stance = 2;
                                                enemies[i].actionFrame = 0;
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
                                                            enemies[i].animMode = 1;
                                                        }
                                                    } else if (roll == 8
                                                            && enemies[i].health <= enemies[i].maxHealth / 5) {
                                                        // Starting the phase saves the current health,
                                                        // divides maxHealth by 10 and refills health to that
                                                        // smaller value: health 100 of 500 becomes
                                                        // savedEnergy 100, maxHealth 50, health 50.
                                                        isCharging = true;
                                                        escapeBlocked = true;
                                                        savedEnergy = enemies[i].health;
                                                        enemies[i].maxHealth = enemies[i].maxHealth / 10;
                                                        enemies[i].health = enemies[i].maxHealth;
                                                    }
                                                } else if (roll < 5) {
                                                    if (enemies[i].tileColumn
                                                            - player.tileColumn >= -2
                                                            && enemies[i].tileColumn
                                                            - player.tileColumn <= 2) {
                                                        enemies[i].animMode = 1;
                                                    }
                                                } else if (roll <= 6) {
                                                    if (enemies[i].health <= enemies[i].maxHealth / 5) {
                                                        isCharging = true;
                                                        escapeBlocked = true;
                                                        savedEnergy = enemies[i].health;
                                                        enemies[i].maxHealth = enemies[i].maxHealth / 10;
                                                        enemies[i].health = enemies[i].maxHealth;
                                                    } else {
                                                        enemies[i].animMode = 1;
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
                                                enemies[i].actionFrame = 0;
                                                enemies[i].stance = 8;
                                            }
                                        } else if (enemies[i].stance == 8) {
                                            isLocked = false;
                                            chargeCount = 0;
                                            enemies[i].stance = 2;
                                            enemies[i].actionFrame = 0;
                                            enemies[i].health += enemies[i].maxHealth / 10;
                                        } else if (roll < 10) {
                                            enemies[i].stance = 2;
                                            enemies[i].actionFrame = 0;
                                            // Inside the range given by isInRange with arguments 1
                                            // and 1, rolls 0 and 1 choose mode 1 with aimDirection
                                            // equal to the roll, rolls 2 and 3 choose mode 2;
                                            // rolls 4 to 9 only set stance 2.
                                            if (isInRange(enemies[i].tileColumn, enemies[i].tileRow, 1, 1)) {
                                                if (roll < 2) {
                                                    enemies[i].animMode = 1;
                                                    battleRound = player.tileColumn;
                                                    battleTarget = player.tileRow;
                                                    aimDirection = roll;
                                                } else if (roll < 4) {
                                                    enemies[i].animMode = 2;
                                                    battleRound = player.tileColumn;
                                                    battleTarget = player.tileRow;
                                                }
                                            } else if (roll < 3) {
                                                enemies[i].animMode = 1;
                                                battleRound = player.tileColumn;
                                                battleTarget = player.tileRow;
                                                aimDirection = roll;
                                            } else if (roll < 6) {
                                                enemies[i].animMode = 2;
                                                battleRound = player.tileColumn;
                                                battleTarget = player.tileRow;
                                            } else if (enemies[i].health < enemies[i].maxHealth / 10) {
                                                enemies[i].stance = 7;
                                                enemies[i].actionFrame = 0;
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
                                                enemies[i].actionFrame = 0;
                                                if (roll < 2) {
                                                    enemies[i].animMode = 1;
                                                } else if (roll < 4) {
                                                    enemies[i].animMode = 3;
                                                } else if (roll < 6) {
                                                    enemies[i].animMode = 2;
                                                }
                                            } else {
                                                // Out of range, rolls 0 and 1 still commit to stance
                                                // 2 with mode 3, while rolls 2 to 9 put the unit in
                                                // stance 0, so it leaves the execution pass and
                                                // decides again on its next eligible call.
                                                enemies[i].actionFrame = 0;
                                                if (roll < 2) {
                                                    enemies[i].stance = 2;
                                                    enemies[i].actionFrame = 0;
                                                    enemies[i].animMode = 3;
                                                } else {
                                                    enemies[i].stance = 0;
                                                    enemies[i].actionFrame = 0;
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
                                            enemies[i].actionFrame = 0;
                                            if (isInRange(enemies[i].tileColumn, enemies[i].tileRow, 2, 2)) {
                                                if (roll < 4) {
                                                    enemies[i].animMode = 1;
                                                    battleRound = player.tileColumn;
                                                    battleTarget = player.tileRow;
                                                }
                                                if (roll < 6) {
                                                    enemies[i].animMode = 2;
                                                    battleRound = player.tileColumn;
                                                    battleTarget = player.tileRow;
                                                }
                                            } else if (roll < 6) {
                                                enemies[i].animMode = 2;
                                                battleRound = player.tileColumn;
                                                battleTarget = player.tileRow;
                                            }
                                        }
                                        break;
                                    case 26:
                                        // Kind 26 stores aimDirection as roll - 3: in range, rolls
                                        // 8 and 9 give 5 and 6; out of range, rolls 0 to 5 give -3
                                        // to 2.
                                        if (roll < 10) {
                                            enemies[i].stance = 2;
                                            enemies[i].actionFrame = 0;
                                            if (isInRange(enemies[i].tileColumn, enemies[i].tileRow, 2, 2)) {
                                                // Rolls 0 to 3 in range only set stance 2 and reset
                                                // actionFrame, leaving animMode unchanged.
                                                if (roll < 4) {
                                                } else if (roll < 8) {
                                                    enemies[i].animMode = 1;
                                                } else {
                                                    aimDirection = roll - 3;
                                                    enemies[i].animMode = 2;
                                                }
                                            } else if (roll < 6) {
                                                aimDirection = roll - 3;
                                                enemies[i].animMode = 2;
                                            }
                                        }
                                        break;
                                    case 27:
                                        // Kind 27 in range: rolls 0 to 3 set only stance 2, rolls
                                        // 4 to 7 choose mode 1, rolls 8 and 9 choose mode 2 at the
                                        // captured tile with aimDirection 8 or 9.
                                        if (roll < 10) {
                                            enemies[i].stance = 2;
                                            enemies[i].actionFrame = 0;
                                            if (isInRange(enemies[i].tileColumn, enemies[i].tileRow, 2, 2)) {
                                                if (roll < 4) {
                                                } else if (roll < 8) {
                                                    enemies[i].animMode = 1;
                                                } else {
                                                    battleRound = player.tileColumn;
                                                    battleTarget = player.tileRow;
                                                    enemies[i].animMode = 2;
                                                    // An aimDirection of 8 or 9 is not below 2, so the
                                                    // mode 2 execution takes its cross-shaped branch;
                                                    // out of range, mode 2 keeps whatever aimDirection
                                                    // was left by an earlier decision.
                                                    aimDirection = roll;
                                                }
                                            } else if (roll < 6) {
                                                battleRound = player.tileColumn;
                                                battleTarget = player.tileRow;
                                                enemies[i].animMode = 2;
                                            }
                                        }
                                        break;
                                    case 28:
                                        // Kind 28 does not consult isInRange: roll 0 can start
                                        // mode 2, and rolls 1 to 4 start mode 1 with aimDirection
                                        // equal to the roll.
                                        if (roll < 10) {
                                            enemies[i].stance = 2;
                                            enemies[i].actionFrame = 0;
                                            if (roll < 1) {
                                                // Mode 2 only starts while comboStep is 0; its frame
                                                // 10 raises comboStep to 4, so a second mode 2
                                                // cannot begin until comboStep returns to 0.
                                                if (comboStep == 0) {
                                                    enemies[i].animMode = 2;
                                                }
                                            } else if (roll < 5) {
                                                enemies[i].animMode = 1;
                                                aimDirection = roll;
                                            }
                                        }
                                        break;
                                    case 29:
                                        // Kind 29 commits to stance 2 on rolls below 10 but picks
                                        // mode 1 only in range with a roll below 4.
                                        if (roll < 10) {
                                            enemies[i].stance = 2;
                                            enemies[i].actionFrame = 0;
                                            if (isInRange(enemies[i].tileColumn, enemies[i].tileRow, 2, 2)
                                                    && roll < 4) {
                                                enemies[i].animMode = 1;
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
                                            enemies[i].actionFrame = 0;
                                            if (isInRange(enemies[i].tileColumn, enemies[i].tileRow, 2, 2)) {
                                                if (roll < 4) {
                                                    aimDirection = roll % 2;
                                                } else if (roll < 6) {
                                                    battleRound = player.tileColumn;
                                                    battleTarget = player.tileRow;
                                                    enemies[i].animMode = 2;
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
                                                    enemies[i].animMode = 1;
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
                                                battleRound = player.tileColumn;
                                                battleTarget = player.tileRow;
                                                enemies[i].animMode = 2;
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
                                    if (enemies[i].animMode == 0
                                            && kind == 22) {
                                        // animMode is not reset in this method, so animMode 0 here
                                        // means neither this decision nor any earlier value gave
                                        // the unit a special mode.
                                        processCommand(enemies[i]);
                                    }
                                } else if (enemies[i].animMode == 0
                                        && kind == 21) {
                                    processShortCommand(enemies[i]);
                                } else if (enemies[i].animMode == 0
                                        && kind != 22
                                        && kind != 23) {
                                    processCommand(enemies[i]);
                                }
                            } else {
                                // The execution pass re-reads textData byte 0 rather than kind,
                                // which is declared only in the decision branch.
                                switch (board.textData[enemies[i].layer][0]) {
                                    case 21:
                                        if (enemies[i].animMode == 0
                                                && enemies[i].stance == 2) {
                                            // Each aimDirection fires on one frame only: aim 0 on
                                            // frame 4 over columns +2 to +3, aim 1 on frame 5 over
                                            // columns -1 to +1, aim 2 on frame 4 over columns -3
                                            // to -2, all on the row below the unit's tileRow.
                                            if (aimDirection == 0) {
                                                if (enemies[i].actionFrame == 4) {
                                                    checkSpriteHit(
                                                            enemies[i].tileColumn + 2,
                                                            enemies[i].tileRow + 1,
                                                            enemies[i].tileColumn + 3,
                                                            enemies[i].tileRow + 1,
                                                            -enemies[i].power);
                                                }
                                            } else if (aimDirection == 1) {
                                                if (enemies[i].actionFrame == 5) {
                                                    checkSpriteHit(
                                                            enemies[i].tileColumn - 1,
                                                            enemies[i].tileRow + 1,
                                                            enemies[i].tileColumn + 1,
                                                            enemies[i].tileRow + 1,
                                                            -enemies[i].power);
                                                }
                                            } else if (aimDirection == 2) {
                                                if (enemies[i].actionFrame == 4) {
                                                    checkSpriteHit(
                                                            enemies[i].tileColumn - 3,
                                                            enemies[i].tileRow + 1,
                                                            enemies[i].tileColumn - 2,
                                                            enemies[i].tileRow + 1,
                                                            -enemies[i].power);
                                                }
                                            }
                                        } else if (enemies[i].animMode == 1) {
                                            // Mode 1 places sprite 78 at the tile captured during
                                            // the decision on frame 7, passing three times the
                                            // negated power as its last argument.
                                            if (enemies[i].actionFrame == 7) {
                                                addSprite(
                                                        78,
                                                        battleRound,
                                                        battleTarget,
                                                        0,
                                                        0,
                                                        (byte) -1,
                                                        -enemies[i].power * 3);
                                            }
                                        } else if (enemies[i].animMode == 2
                                                && enemies[i].actionFrame == 4) {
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
                                                    -enemies[i].power);
                                        } else if (enemies[i].animMode == 2
                                                && enemies[i].actionFrame == 11) {
                                            // applyDamage only runs if isCharging is true on frame
                                            // 11; that flag is the one kind 22 sets, so the effect
                                            // depends on another unit's phase.
                                            if (isCharging) {
                                                applyDamage(
                                                        -enemies[i].power,
                                                        false);
                                            }
                                        } else if (enemies[i].animMode == 2
                                                && enemies[i].actionFrame == 13) {
                                            // Frame 13 ends the sequence by clearing both
                                            // eventLocked and the shared isCharging flag, which
                                            // also ends the charging state of any kind 22 unit.
                                            eventLocked = false;
                                            isCharging = false;
                                        }
                                        break;
                                    case 22:
                                        if (enemies[i].animMode == 0
                                                && enemies[i].stance == 2) {
                                            if (enemies[i].actionFrame == 4) {
                                                // Frame 4 spans columns -1 to +1 around the unit and
                                                // the front row plus the row after it: facing 0 at
                                                // (5, 5) passes (4, 4) and (6, 5).
                                                checkSpriteHit(
                                                        enemies[i].tileColumn - 1,
                                                        enemies[i].tileRow + dirX,
                                                        enemies[i].tileColumn + 1,
                                                        enemies[i].tileRow + dirX + 1,
                                                        -enemies[i].power);
                                            }
                                        } else if (enemies[i].animMode == 1) {
                                            // Mode 1 places two sprites on the front tile on
                                            // consecutive frames, 81 on frame 6 and 82 on frame 7,
                                            // each with twice the negated power; they differ in
                                            // the sixth argument, -1 for 81 and 2 for 82.
                                            if (enemies[i].actionFrame == 6) {
                                                addSprite(
                                                        81,
                                                        enemies[i].tileColumn + dx,
                                                        enemies[i].tileRow + dirX,
                                                        0,
                                                        0,
                                                        (byte) -1,
                                                        -enemies[i].power * 2);
                                            } else if (enemies[i].actionFrame == 7) {
                                                addSprite(
                                                        82,
                                                        enemies[i].tileColumn + dx,
                                                        enemies[i].tileRow + dirX,
                                                        0,
                                                        0,
                                                        (byte) 2,
                                                        -enemies[i].power * 2);
                                            }
                                        }
                                        break;
                                    case 23:
                                        if (enemies[i].animMode == 0
                                                && enemies[i].stance == 2) {
                                            // Frame 4 passes the front tile and the tile one row
                                            // past it in the same column: facing 1 at (5, 5)
                                            // passes (6, 5) and (6, 6).
                                            if (enemies[i].actionFrame == 4) {
                                                checkSpriteHit(
                                                        enemies[i].tileColumn + dx,
                                                        enemies[i].tileRow + dirX,
                                                        enemies[i].tileColumn + dx,
                                                        enemies[i].tileRow + dirX + 1,
                                                        -enemies[i].power);
                                            }
                                        } else if (enemies[i].animMode == 1) {
                                            if (enemies[i].actionFrame == 5) {
                                                // Sprite 80 gets amount 0; the three following calls
                                                // cover rows battleTarget - 1 to + 1 with columns
                                                // battleRound - 1 to + 1, a 3 by 3 block around the
                                                // captured tile at three times power.
                                                addSprite(
                                                        80,
                                                        battleRound,
                                                        battleTarget,
                                                        0,
                                                        0,
                                                        (byte) -1,
                                                        0);
                                                checkSpriteHit(
                                                        battleRound - 1,
                                                        battleTarget - 1,
                                                        battleRound + 1,
                                                        battleTarget - 1,
                                                        -enemies[i].power * 3);
                                                checkSpriteHit(
                                                        battleRound - 1,
                                                        battleTarget,
                                                        battleRound + 1,
                                                        battleTarget,
                                                        -enemies[i].power * 3);
                                                checkSpriteHit(
                                                        battleRound - 1,
                                                        battleTarget + 1,
                                                        battleRound + 1,
                                                        battleTarget + 1,
                                                        -enemies[i].power * 3);
                                            }
                                        } else if (enemies[i].animMode == 2) {
                                            // Fires on frames 5, 7, 9 and every later odd frame
                                            // for as long as actionFrame keeps counting in mode 2,
                                            // so the burst repeats each second frame.
                                            if (enemies[i].actionFrame >= 5
                                                    && enemies[i].actionFrame % 2 == 1) {
                                                // Five sprites 79 form an X around the captured
                                                // tile: with the target at (6, 4) they land on (7,
                                                // 5), (5, 3), (6, 4), (7, 3) and (5, 5), each
                                                // carrying twice the negated power.
                                                addSprite(
                                                        79,
                                                        battleRound + 1,
                                                        battleTarget + 1,
                                                        0,
                                                        0,
                                                        (byte) -1,
                                                        -enemies[i].power * 2);
                                                addSprite(
                                                        79,
                                                        battleRound - 1,
                                                        battleTarget - 1,
                                                        0,
                                                        0,
                                                        (byte) -1,
                                                        -enemies[i].power * 2);
                                                addSprite(
                                                        79,
                                                        battleRound,
                                                        battleTarget,
                                                        0,
                                                        0,
                                                        (byte) -1,
                                                        -enemies[i].power * 2);
                                                addSprite(
                                                        79,
                                                        battleRound + 1,
                                                        battleTarget - 1,
                                                        0,
                                                        0,
                                                        (byte) -1,
                                                        -enemies[i].power * 2);
                                                addSprite(
                                                        79,
                                                        battleRound - 1,
                                                        battleTarget + 1,
                                                        0,
                                                        0,
                                                        (byte) -1,
                                                        -enemies[i].power * 2);
                                            }
                                        }
                                        break;
                                    case 24:
                                        if (enemies[i].animMode == 0
                                                && enemies[i].stance == 2) {
                                            // The basic stance 2 strike of kinds 24 to 29 uses
                                            // frame 3 and only the front tile, e.g. (5, 4) for a
                                            // unit at (5, 5) facing 0.
                                            if (enemies[i].actionFrame == 3) {
                                                checkSpriteHit(
                                                        enemies[i].tileColumn + dx,
                                                        enemies[i].tileRow + dirX,
                                                        enemies[i].tileColumn + dx,
                                                        enemies[i].tileRow + dirX,
                                                        -enemies[i].power);
                                            }
                                        } else if (enemies[i].animMode == 1) {
                                            // The 3 by 3 block around the unit is struck three
                                            // times, on frames 6, 8 and 10, each at twice the
                                            // power.
                                            if (enemies[i].actionFrame == 6
                                                    || enemies[i].actionFrame == 8
                                                    || enemies[i].actionFrame == 10) {
                                                if (enemies[i].actionFrame == 6) {
                                                    // startAction is called only on the first of the
                                                    // three frames, with direction % 2 (0 for directions
                                                    // 0 and 2, 1 for directions 1 and 3) and 4.
                                                    startAction(enemies[i].direction % 2, 4);
                                                }
                                                checkSpriteHit(
                                                        enemies[i].tileColumn - 1,
                                                        enemies[i].tileRow - 1,
                                                        enemies[i].tileColumn + 1,
                                                        enemies[i].tileRow - 1,
                                                        -enemies[i].power * 2);
                                                checkSpriteHit(
                                                        enemies[i].tileColumn - 1,
                                                        enemies[i].tileRow,
                                                        enemies[i].tileColumn + 1,
                                                        enemies[i].tileRow,
                                                        -enemies[i].power * 2);
                                                checkSpriteHit(
                                                        enemies[i].tileColumn - 1,
                                                        enemies[i].tileRow + 1,
                                                        enemies[i].tileColumn + 1,
                                                        enemies[i].tileRow + 1,
                                                        -enemies[i].power * 2);
                                            }
                                        } else if (enemies[i].animMode == 2) {
                                            // On frame 8 startAction runs, then six single-tile
                                            // strikes form a wedge: for a unit at (5, 5) facing 0
                                            // they hit (5, 4), (6, 4), (4, 4), (5, 3), (7, 3) and
                                            // (3, 3) at three times power.
                                            if (enemies[i].actionFrame == 8) {
                                                startAction(enemies[i].direction % 2, 4);
                                                checkSpriteHit(
                                                        enemies[i].tileColumn + dx,
                                                        enemies[i].tileRow + dirX,
                                                        enemies[i].tileColumn + dx,
                                                        enemies[i].tileRow + dirX,
                                                        -enemies[i].power * 3);
                                                checkSpriteHit(
                                                        enemies[i].tileColumn + dx + dy,
                                                        enemies[i].tileRow + dirX + dirY,
                                                        enemies[i].tileColumn + dx + dy,
                                                        enemies[i].tileRow + dirX + dirY,
                                                        -enemies[i].power * 3);
                                                checkSpriteHit(
                                                        enemies[i].tileColumn + dx - dy,
                                                        enemies[i].tileRow + dirX - dirY,
                                                        enemies[i].tileColumn + dx - dy,
                                                        enemies[i].tileRow + dirX - dirY,
                                                        -enemies[i].power * 3);
                                                checkSpriteHit(
                                                        enemies[i].tileColumn + dx * 2,
                                                        enemies[i].tileRow + dirX * 2,
                                                        enemies[i].tileColumn + dx * 2,
                                                        enemies[i].tileRow + dirX * 2,
                                                        -enemies[i].power * 3);
                                                checkSpriteHit(
                                                        enemies[i].tileColumn + (dx + dy) * 2,
                                                        enemies[i].tileRow + (dirX + dirY) * 2,
                                                        enemies[i].tileColumn + (dx + dy) * 2,
                                                        enemies[i].tileRow + (dirX + dirY) * 2,
                                                        -enemies[i].power * 3);
                                                checkSpriteHit(
                                                        enemies[i].tileColumn + (dx - dy) * 2,
                                                        enemies[i].tileRow + (dirX - dirY) * 2,
                                                        enemies[i].tileColumn + (dx - dy) * 2,
                                                        enemies[i].tileRow + (dirX - dirY) * 2,
                                                        -enemies[i].power * 3);
                                            }
                                        } else if (enemies[i].animMode == 3) {
                                        }
                                        break;
                                    case 25:
                                        if (enemies[i].animMode == 0
                                                && enemies[i].stance == 2) {
                                            if (enemies[i].actionFrame == 3) {
                                                checkSpriteHit(
                                                        enemies[i].tileColumn + dx,
                                                        enemies[i].tileRow + dirX,
                                                        enemies[i].tileColumn + dx,
                                                        enemies[i].tileRow + dirX,
                                                        -enemies[i].power);
                                            }
                                        } else if (enemies[i].animMode == 1) {
                                            // Mode 1 uses the unit's code byte to pick one of four
                                            // effects, all firing on frame 12 at the captured
                                            // tile; a code outside 14 to 17 makes mode 1 do
                                            // nothing.
                                            if (code == 14) {
                                                if (enemies[i].actionFrame == 12) {
                                                    addSprite(
                                                            72,
                                                            battleRound,
                                                            battleTarget,
                                                            0,
                                                            0,
                                                            (byte) -1,
                                                            0);
                                                    // Codes 14 and 15 pass a vertical strip and a
                                                    // horizontal strip through the captured tile, a plus
                                                    // shape: target (6, 4) gives column 6 rows 3 to 5
                                                    // and row 4 columns 5 to 7.
                                                    checkSpriteHit(
                                                            battleRound,
                                                            battleTarget - 1,
                                                            battleRound,
                                                            battleTarget + 1,
                                                            -enemies[i].power * 2);
                                                    checkSpriteHit(
                                                            battleRound - 1,
                                                            battleTarget,
                                                            battleRound + 1,
                                                            battleTarget,
                                                            -enemies[i].power * 2);
                                                }
                                            } else if (code == 15) {
                                                if (enemies[i].actionFrame == 12) {
                                                    addSprite(
                                                            65,
                                                            battleRound,
                                                            battleTarget,
                                                            0,
                                                            0,
                                                            (byte) -1,
                                                            0);
                                                    checkSpriteHit(
                                                            battleRound,
                                                            battleTarget - 1,
                                                            battleRound,
                                                            battleTarget + 1,
                                                            -enemies[i].power * 2);
                                                    checkSpriteHit(
                                                            battleRound - 1,
                                                            battleTarget,
                                                            battleRound + 1,
                                                            battleTarget,
                                                            -enemies[i].power * 2);
                                                }
                                            } else if (code == 16) {
                                                if (enemies[i].actionFrame == 12) {
                                                    addSprite(
                                                            74,
                                                            battleRound,
                                                            battleTarget,
                                                            0,
                                                            0,
                                                            (byte) -1,
                                                            0);
                                                    // Codes 16 and 17 pass two horizontal strips
                                                    // instead, rows battleTarget + 1 and battleTarget,
                                                    // each spanning columns battleRound - 1 to + 1.
                                                    checkSpriteHit(
                                                            battleRound - 1,
                                                            battleTarget + 1,
                                                            battleRound + 1,
                                                            battleTarget + 1,
                                                            -enemies[i].power * 2);
                                                    checkSpriteHit(
                                                            battleRound - 1,
                                                            battleTarget,
                                                            battleRound + 1,
                                                            battleTarget,
                                                            -enemies[i].power * 2);
                                                }
                                            } else if (code == 17) {
                                                if (enemies[i].actionFrame == 12) {
                                                    addSprite(
                                                            71,
                                                            battleRound,
                                                            battleTarget,
                                                            0,
                                                            0,
                                                            (byte) -1,
                                                            0);
                                                    checkSpriteHit(
                                                            battleRound - 1,
                                                            battleTarget + 1,
                                                            battleRound + 1,
                                                            battleTarget + 1,
                                                            -enemies[i].power * 2);
                                                    checkSpriteHit(
                                                            battleRound - 1,
                                                            battleTarget,
                                                            battleRound + 1,
                                                            battleTarget,
                                                            -enemies[i].power * 2);
                                                }
                                            }
                                        } else if (enemies[i].animMode == 2) {
                                            // Mode 2 fires on frame 10 and again branches on code;
                                            // 14 and 16 strike the six-tile wedge, 15 relies on
                                            // its sprite's amount, and 17 passes a corner pair
                                            // around the unit.
                                            if (code == 14) {
                                                if (enemies[i].actionFrame == 10) {
                                                    // The sprite id is offset by direction, giving 67 to
                                                    // 70, and is placed on the unit's own tile with
                                                    // amount 0; the damage comes from the wedge calls
                                                    // that follow at three times power.
                                                    addSprite(
                                                            67
                                                                    + enemies[i].direction,
                                                            enemies[i].tileColumn,
                                                            enemies[i].tileRow,
                                                            0,
                                                            0,
                                                            (byte) -1,
                                                            0);
                                                    checkSpriteHit(
                                                            enemies[i].tileColumn + dx,
                                                            enemies[i].tileRow + dirX,
                                                            enemies[i].tileColumn + dx,
                                                            enemies[i].tileRow + dirX,
                                                            -enemies[i].power * 3);
                                                    checkSpriteHit(
                                                            enemies[i].tileColumn + dx + dy,
                                                            enemies[i].tileRow + dirX + dirY,
                                                            enemies[i].tileColumn + dx + dy,
                                                            enemies[i].tileRow + dirX + dirY,
                                                            -enemies[i].power * 3);
                                                    checkSpriteHit(
                                                            enemies[i].tileColumn + dx - dy,
                                                            enemies[i].tileRow + dirX - dirY,
                                                            enemies[i].tileColumn + dx - dy,
                                                            enemies[i].tileRow + dirX - dirY,
                                                            -enemies[i].power * 3);
                                                    checkSpriteHit(
                                                            enemies[i].tileColumn + dx * 2,
                                                            enemies[i].tileRow + dirX * 2,
                                                            enemies[i].tileColumn + dx * 2,
                                                            enemies[i].tileRow + dirX * 2,
                                                            -enemies[i].power * 3);
                                                    checkSpriteHit(
                                                            enemies[i].tileColumn + (dx + dy) * 2,
                                                            enemies[i].tileRow + (dirX + dirY) * 2,
                                                            enemies[i].tileColumn + (dx + dy) * 2,
                                                            enemies[i].tileRow + (dirX + dirY) * 2,
                                                            -enemies[i].power * 3);
                                                    checkSpriteHit(
                                                            enemies[i].tileColumn + (dx - dy) * 2,
                                                            enemies[i].tileRow + (dirX - dirY) * 2,
                                                            enemies[i].tileColumn + (dx - dy) * 2,
                                                            enemies[i].tileRow + (dirX - dirY) * 2,
                                                            -enemies[i].power * 3);
                                                }
                                            } else if (code == 15) {
                                                if (enemies[i].actionFrame == 10) {
                                                    // Code 15 makes no checkSpriteHit call; the single
                                                    // sprite 73 on the front tile carries three times
                                                    // the negated power as its amount.
                                                    addSprite(
                                                            73,
                                                            enemies[i].tileColumn
                                                                    + dx,
                                                            enemies[i].tileRow
                                                                    + dirX,
                                                            0,
                                                            0,
                                                            (byte) -1,
                                                            -enemies[i].power
                                                                    * 3);
                                                }
                                            } else if (code == 16) {
                                                if (enemies[i].actionFrame == 10) {
                                                    // Code 16 uses sprite 114 + direction on the front
                                                    // tile and the same wedge as code 14 but at four
                                                    // times power.
                                                    addSprite(
                                                            114
                                                                    + enemies[i].direction,
                                                            enemies[i].tileColumn
                                                                    + dx,
                                                            enemies[i].tileRow
                                                                    + dirX,
                                                            0,
                                                            0,
                                                            (byte) -1,
                                                            0);
                                                    checkSpriteHit(
                                                            enemies[i].tileColumn
                                                                    + dx,
                                                            enemies[i].tileRow
                                                                    + dirX,
                                                            enemies[i].tileColumn
                                                                    + dx,
                                                            enemies[i].tileRow
                                                                    + dirX,
                                                            -enemies[i].power
                                                                    * 4);
                                                    checkSpriteHit(
                                                            enemies[i].tileColumn
                                                                    + dx + dy,
                                                            enemies[i].tileRow
                                                                    + dirX + dirY,
                                                            enemies[i].tileColumn
                                                                    + dx + dy,
                                                            enemies[i].tileRow
                                                                    + dirX + dirY,
                                                            -enemies[i].power
                                                                    * 4);
                                                    checkSpriteHit(
                                                            enemies[i].tileColumn
                                                                    + dx - dy,
                                                            enemies[i].tileRow
                                                                    + dirX - dirY,
                                                            enemies[i].tileColumn
                                                                    + dx - dy,
                                                            enemies[i].tileRow
                                                                    + dirX - dirY,
                                                            -enemies[i].power
                                                                    * 4);
                                                    checkSpriteHit(
                                                            enemies[i].tileColumn
                                                                    + dx
                                                                    * 2,
                                                            enemies[i].tileRow
                                                                    + dirX
                                                                    * 2,
                                                            enemies[i].tileColumn
                                                                    + dx
                                                                    * 2,
                                                            enemies[i].tileRow
                                                                    + dirX
                                                                    * 2,
                                                            -enemies[i].power
                                                                    * 4);
                                                    checkSpriteHit(
                                                            enemies[i].tileColumn
                                                                    + (dx + dy)
                                                                    * 2,
                                                            enemies[i].tileRow
                                                                    + (dirX + dirY)
                                                                    * 2,
                                                            enemies[i].tileColumn
                                                                    + (dx + dy)
                                                                    * 2,
                                                            enemies[i].tileRow
                                                                    + (dirX + dirY)
                                                                    * 2,
                                                            -enemies[i].power
                                                                    * 4);
                                                    checkSpriteHit(
                                                            enemies[i].tileColumn
                                                                    + (dx - dy)
                                                                    * 2,
                                                            enemies[i].tileRow
                                                                    + (dirX - dirY)
                                                                    * 2,
                                                            enemies[i].tileColumn
                                                                    + (dx - dy)
                                                                    * 2,
                                                            enemies[i].tileRow
                                                                    + (dirX - dirY)
                                                                    * 2,
                                                            -enemies[i].power
                                                                    * 4);
                                                }
                                            } else if (code == 17) {
                                                if (enemies[i].actionFrame == 10) {
                                                    // Code 17 places sprite 66 on the unit's tile and
                                                    // makes one call whose corners are the tiles
                                                    // diagonally before and after the unit, (col - 1,
                                                    // row - 1) and (col + 1, row + 1), at four times
                                                    // power.
                                                    addSprite(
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
                                                            -enemies[i].power
                                                                    * 4);
                                                }
                                            }
                                        }
                                        break;
                                    case 26:
                                        if (enemies[i].animMode == 0
                                                && enemies[i].stance == 2) {
                                            if (enemies[i].actionFrame == 3) {
                                                checkSpriteHit(
                                                        enemies[i].tileColumn
                                                                + dx,
                                                        enemies[i].tileRow
                                                                + dirX,
                                                        enemies[i].tileColumn
                                                                + dx,
                                                        enemies[i].tileRow
                                                                + dirX,
                                                        -enemies[i].power);
                                            }
                                        } else if (enemies[i].animMode == 2) {
                                            if (enemies[i].actionFrame == 4) {
                                                // Frame 4 always places sprite 53 on the unit; only
                                                // aimDirection 2, which a kind 26 decision sets from
                                                // roll 5, also strikes the front tile at twice the
                                                // power.
                                                addSprite(53,
                                                        enemies[i].tileColumn,
                                                        enemies[i].tileRow, 0,
                                                        0, (byte) -1, 0);
                                                if (aimDirection == 2) {
                                                    checkSpriteHit(
                                                            enemies[i].tileColumn
                                                                    + dx,
                                                            enemies[i].tileRow
                                                                    + dirX,
                                                            enemies[i].tileColumn
                                                                    + dx,
                                                            enemies[i].tileRow
                                                                    + dirX,
                                                            -enemies[i].power * 2);
                                                }
                                            } else if (enemies[i].actionFrame == 6
                                                    && aimDirection < 2) {
                                                addSprite(
                                                        54,
                                                        enemies[i].tileColumn,
                                                        enemies[i].tileRow,
                                                        0,
                                                        0,
                                                        enemies[i].direction,
                                                        -enemies[i].power);
                                            }
                                        } else if (enemies[i].animMode == 1) {
                                            // Mode 1 is a three-step timeline: sprite 55 on the
                                            // unit at frame 0, sprite 56 or 57 on the front tile
                                            // at frame 3 (56 for directions 0 and 2, 57 for 1 and
                                            // 3), and the front-tile strike at three times power
                                            // on frame 11.
                                            if (enemies[i].actionFrame == 0) {
                                                addSprite(55,
                                                        enemies[i].tileColumn,
                                                        enemies[i].tileRow, 0,
                                                        0, (byte) -1, 0);
                                            } else if (enemies[i].actionFrame == 3) {
                                                addSprite(
                                                        56
                                                                + enemies[i].direction
                                                                % 2,
                                                        enemies[i].tileColumn
                                                                + dx,
                                                        enemies[i].tileRow
                                                                + dirX,
                                                        0,
                                                        0,
                                                        (byte) -1,
                                                        0);
                                            } else if (enemies[i].actionFrame == 11) {
                                                checkSpriteHit(
                                                        enemies[i].tileColumn
                                                                + dx,
                                                        enemies[i].tileRow
                                                                + dirX,
                                                        enemies[i].tileColumn
                                                                + dx,
                                                        enemies[i].tileRow
                                                                + dirX,
                                                        -enemies[i].power * 3);
                                            }
                                        }
                                        break;
                                    case 27:
                                        if (enemies[i].animMode == 0
                                                && enemies[i].stance == 2) {
                                            if (enemies[i].actionFrame == 3) {
                                                checkSpriteHit(
                                                        enemies[i].tileColumn
                                                                + dx,
                                                        enemies[i].tileRow
                                                                + dirX,
                                                        enemies[i].tileColumn
                                                                + dx,
                                                        enemies[i].tileRow
                                                                + dirX,
                                                        -enemies[i].power);
                                            }
                                        } else if (enemies[i].animMode == 1) {
                                            // Sprite 58 appears on frame 2, and on frame 4 three
                                            // row strips cover the 3 by 3 block around the unit at
                                            // plain power.
                                            if (enemies[i].actionFrame == 2) {
                                                addSprite(58,
                                                        enemies[i].tileColumn,
                                                        enemies[i].tileRow, 0,
                                                        0, (byte) -1, 0);
                                            } else if (enemies[i].actionFrame == 4) {
                                                checkSpriteHit(
                                                        enemies[i].tileColumn
                                                                - 1,
                                                        enemies[i].tileRow
                                                                - 1,
                                                        enemies[i].tileColumn
                                                                + 1,
                                                        enemies[i].tileRow
                                                                - 1,
                                                        -enemies[i].power);
                                                checkSpriteHit(
                                                        enemies[i].tileColumn
                                                                - 1,
                                                        enemies[i].tileRow,
                                                        enemies[i].tileColumn
                                                                + 1,
                                                        enemies[i].tileRow,
                                                        -enemies[i].power);
                                                checkSpriteHit(
                                                        enemies[i].tileColumn
                                                                - 1,
                                                        enemies[i].tileRow
                                                                + 1,
                                                        enemies[i].tileColumn
                                                                + 1,
                                                        enemies[i].tileRow
                                                                + 1,
                                                        -enemies[i].power);
                                            }
                                        } else if (enemies[i].animMode == 2
                                                && enemies[i].actionFrame == 4) {
                                            // Below 2, one sprite 59 + direction % 2 and one line
                                            // along the unit's axis: directions 0 and 2 strike row
                                            // battleTarget from column -2 to +2, directions 1 and
                                            // 3 strike column battleRound from row -2 to +2, at
                                            // three times power.
                                            if (aimDirection < 2) {
                                                addSprite(
                                                        59
                                                                + enemies[i].direction
                                                                % 2,
                                                        battleRound,
                                                        battleTarget,
                                                        0,
                                                        0,
                                                        (byte) -1,
                                                        0);
                                                if (enemies[i].direction
                                                        % 2 == 0) {
                                                    checkSpriteHit(
                                                            battleRound - 2,
                                                            battleTarget,
                                                            battleRound + 2,
                                                            battleTarget,
                                                            -enemies[i].power * 3);
                                                } else {
                                                    checkSpriteHit(
                                                            battleRound,
                                                            battleTarget - 2,
                                                            battleRound,
                                                            battleTarget + 2,
                                                            -enemies[i].power * 3);
                                                }
                                            } else {
                                                // Any other aimDirection, including 8 and 9 from the
                                                // decision, places both sprites and strikes both
                                                // lines, a cross of 5 tiles each way through the
                                                // captured tile, at twice the power.
                                                addSprite(59, battleRound,
                                                        battleTarget, 0, 0,
                                                        (byte) -1, 0);
                                                addSprite(60, battleRound,
                                                        battleTarget, 0, 0,
                                                        (byte) -1, 0);
                                                checkSpriteHit(
                                                        battleRound - 2,
                                                        battleTarget,
                                                        battleRound + 2,
                                                        battleTarget,
                                                        -enemies[i].power
                                                                * 2);
                                                checkSpriteHit(battleRound,
                                                        battleTarget - 2,
                                                        battleRound,
                                                        battleTarget + 2,
                                                        -enemies[i].power
                                                                * 2);
                                            }
                                        }
                                        break;
                                    case 28:
                                        if (enemies[i].animMode == 0
                                                && enemies[i].stance == 2) {
                                            if (enemies[i].actionFrame == 3) {
                                                checkSpriteHit(
                                                        enemies[i].tileColumn
                                                                + dx,
                                                        enemies[i].tileRow
                                                                + dirX,
                                                        enemies[i].tileColumn
                                                                + dx,
                                                        enemies[i].tileRow
                                                                + dirX,
                                                        -enemies[i].power * 2);
                                            }
                                        } else if (enemies[i].animMode == 1) {
                                            if (enemies[i].actionFrame == 7) {
                                                // Frame 7 is the only active frame of mode 1: sprite
                                                // 61 + direction (61 to 64) on the front tile
                                                // followed by the six-tile wedge at plain power.
                                                addSprite(
                                                        61
                                                                + enemies[i].direction,
                                                        enemies[i].tileColumn
                                                                + dx,
                                                        enemies[i].tileRow
                                                                + dirX,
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
                                                                + dx,
                                                        enemies[i].tileRow
                                                                + dirX,
                                                        enemies[i].tileColumn
                                                                + dx,
                                                        enemies[i].tileRow
                                                                + dirX,
                                                        -enemies[i].power);
                                                checkSpriteHit(
                                                        enemies[i].tileColumn
                                                                + dx + dy,
                                                        enemies[i].tileRow
                                                                + dirX + dirY,
                                                        enemies[i].tileColumn
                                                                + dx + dy,
                                                        enemies[i].tileRow
                                                                + dirX + dirY,
                                                        -enemies[i].power);
                                                checkSpriteHit(
                                                        enemies[i].tileColumn
                                                                + dx - dy,
                                                        enemies[i].tileRow
                                                                + dirX - dirY,
                                                        enemies[i].tileColumn
                                                                + dx - dy,
                                                        enemies[i].tileRow
                                                                + dirX - dirY,
                                                        -enemies[i].power);
                                                checkSpriteHit(
                                                        enemies[i].tileColumn
                                                                + dx * 2,
                                                        enemies[i].tileRow
                                                                + dirX * 2,
                                                        enemies[i].tileColumn
                                                                + dx * 2,
                                                        enemies[i].tileRow
                                                                + dirX * 2,
                                                        -enemies[i].power);
                                                checkSpriteHit(
                                                        enemies[i].tileColumn
                                                                + (dx + dy)
                                                                * 2,
                                                        enemies[i].tileRow
                                                                + (dirX + dirY)
                                                                * 2,
                                                        enemies[i].tileColumn
                                                                + (dx + dy)
                                                                * 2,
                                                        enemies[i].tileRow
                                                                + (dirX + dirY)
                                                                * 2,
                                                        -enemies[i].power);
                                                checkSpriteHit(
                                                        enemies[i].tileColumn
                                                                + (dx - dy)
                                                                * 2,
                                                        enemies[i].tileRow
                                                                + (dirX - dirY)
                                                                * 2,
                                                        enemies[i].tileColumn
                                                                + (dx - dy)
                                                                * 2,
                                                        enemies[i].tileRow
                                                                + (dirX - dirY)
                                                                * 2,
                                                        -enemies[i].power);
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
                                        } else if (enemies[i].animMode == 2
                                                && enemies[i].actionFrame == 10) {
                                            // Raising comboStep to 4 blocks further kind 28 mode 2
                                            // starts and, in field 145, makes the next non-solid
                                            // unit visited trigger wanderMonster on entries 1 and
                                            // 2.
                                            comboStep = 4;
                                        }
                                        break;
                                    case 29:
                                        if (enemies[i].animMode == 0
                                                && enemies[i].stance == 2) {
                                            if (enemies[i].actionFrame == 3) {
                                                checkSpriteHit(
                                                        enemies[i].tileColumn
                                                                + dx,
                                                        enemies[i].tileRow
                                                                + dirX,
                                                        enemies[i].tileColumn
                                                                + dx,
                                                        enemies[i].tileRow
                                                                + dirX,
                                                        -enemies[i].power);
                                            }
                                        } else if (enemies[i].animMode == 1) {
                                            if (enemies[i].actionFrame == 1) {
                                                // Sprite 76, whose index the decision passed to
                                                // unlockArea, appears on the front tile on frame 1
                                                // with the negated power as its amount.
                                                addSprite(76,
                                                        enemies[i].tileColumn
                                                                + dx,
                                                        enemies[i].tileRow
                                                                + dirX,
                                                        0,
                                                        0,
                                                        (byte) -1,
                                                        -enemies[i].power);
                                            }
                                        }
                                        break;
                                    case 30:
                                        if (enemies[i].animMode == 0
                                                && enemies[i].stance == 2) {
                                            if (enemies[i].actionFrame == 1) {
                                                // With aimDirection 0 only the front tile is struck;
                                                // aimDirection 1, from odd rolls, widens the strike
                                                // sideways below.
                                                if (aimDirection == 0) {
                                                    checkSpriteHit(
                                                            enemies[i].tileColumn
                                                                    + dx,
                                                            enemies[i].tileRow
                                                                    + dirX,
                                                            enemies[i].tileColumn
                                                                    + dx,
                                                            enemies[i].tileRow
                                                                    + dirX,
                                                            -enemies[i].power);
                                                } else {
                                                    // The strike widens across the facing: directions 0
                                                    // and 2 span columns front - 1 to front + 1 on the
                                                    // front row, directions 1 and 3 span rows front - 1
                                                    // to front + 1 in the front column; a unit at (5, 5)
                                                    // facing 1 passes (6, 4) and (6, 6).
                                                    switch (enemies[i].direction) {
                                                        case 0: {
                                                            checkSpriteHit(
                                                                    enemies[i].tileColumn
                                                                            + dx - 1,
                                                                    enemies[i].tileRow
                                                                            + dirX,
                                                                    enemies[i].tileColumn
                                                                            + dx + 1,
                                                                    enemies[i].tileRow
                                                                            + dirX,
                                                                    -enemies[i].power);
                                                            break;
                                                        }
                                                        case 1: {
                                                            checkSpriteHit(
                                                                    enemies[i].tileColumn
                                                                            + dx,
                                                                    enemies[i].tileRow
                                                                            + dirX - 1,
                                                                    enemies[i].tileColumn
                                                                            + dx,
                                                                    enemies[i].tileRow
                                                                            + dirX + 1,
                                                                    -enemies[i].power);
                                                            break;
                                                        }
                                                        case 2: {
                                                            checkSpriteHit(
                                                                    enemies[i].tileColumn
                                                                            + dx - 1,
                                                                    enemies[i].tileRow
                                                                            + dirX,
                                                                    enemies[i].tileColumn
                                                                            + dx + 1,
                                                                    enemies[i].tileRow
                                                                            + dirX,
                                                                    -enemies[i].power);
                                                            break;
                                                        }
                                                        case 3: {
                                                            checkSpriteHit(
                                                                    enemies[i].tileColumn
                                                                            + dx,
                                                                    enemies[i].tileRow
                                                                            + dirX - 1,
                                                                    enemies[i].tileColumn
                                                                            + dx,
                                                                    enemies[i].tileRow
                                                                            + dirX + 1,
                                                                    -enemies[i].power);
                                                            break;
                                                        }
                                                        default: {
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                        } else if (enemies[i].animMode == 1) {
                                            if (enemies[i].actionFrame == 1) {
                                                // Frame 1 places sprite 83 on the unit with twice
                                                // the negated power, and frame 10 follows with three
                                                // column strips covering the 3 by 3 block around the
                                                // unit at the same multiple.
                                                addSprite(83,
                                                        enemies[i].tileColumn,
                                                        enemies[i].tileRow, 0,
                                                        0, (byte) -1,
                                                        -enemies[i].power * 2);
                                            } else if (enemies[i].actionFrame == 10) {
                                                checkSpriteHit(
                                                        enemies[i].tileColumn
                                                                - 1,
                                                        enemies[i].tileRow
                                                                - 1,
                                                        enemies[i].tileColumn
                                                                - 1,
                                                        enemies[i].tileRow
                                                                + 1,
                                                        -enemies[i].power * 2);
                                                checkSpriteHit(
                                                        enemies[i].tileColumn,
                                                        enemies[i].tileRow
                                                                - 1,
                                                        enemies[i].tileColumn,
                                                        enemies[i].tileRow
                                                                + 1,
                                                        -enemies[i].power * 2);
                                                checkSpriteHit(
                                                        enemies[i].tileColumn
                                                                + 1,
                                                        enemies[i].tileRow
                                                                - 1,
                                                        enemies[i].tileColumn
                                                                + 1,
                                                        enemies[i].tileRow
                                                                + 1,
                                                        -enemies[i].power * 2);
                                            }
                                        } else if (enemies[i].animMode == 2) {
                                            // A long delay separates the visual from the strike:
                                            // sprite 84 + direction appears on the front tile on
                                            // frame 1 and the front-tile strike at three times
                                            // power waits until frame 21.
                                            if (enemies[i].actionFrame == 1) {
                                                addSprite(
                                                        84
                                                                + enemies[i].direction,
                                                        enemies[i].tileColumn
                                                                + dx,
                                                        enemies[i].tileRow
                                                                + dirX,
                                                        0,
                                                        0,
                                                        (byte) -1,
                                                        0);
                                            } else if (enemies[i].actionFrame == 21) {
                                                checkSpriteHit(
                                                        enemies[i].tileColumn
                                                                + dx,
                                                        enemies[i].tileRow
                                                                + dirX,
                                                        enemies[i].tileColumn
                                                                + dx,
                                                        enemies[i].tileRow
                                                                + dirX,
                                                        -enemies[i].power * 3);
                                            }
                                        }
                                        break;
                                    case 31:
                                        if (enemies[i].animMode == 0
                                                && enemies[i].stance == 2) {
                                            if (enemies[i].actionFrame == 1) {
                                                // aimDirection 0 is a two-tile thrust, the front
                                                // tile plus the next tile along the facing: a unit
                                                // at (5, 5) facing 0 strikes (5, 4) and (5, 3),
                                                // facing 1 strikes (6, 5) and (7, 5).
                                                if (aimDirection == 0) {
                                                    checkSpriteHit(
                                                            enemies[i].tileColumn
                                                                    + dx,
                                                            enemies[i].tileRow
                                                                    + dirX,
                                                            enemies[i].tileColumn
                                                                    + dx,
                                                            enemies[i].tileRow
                                                                    + dirX,
                                                            -enemies[i].power);
                                                    switch (enemies[i].direction) {
                                                        case 0: {
                                                            checkSpriteHit(
                                                                    enemies[i].tileColumn
                                                                            + dx,
                                                                    enemies[i].tileRow
                                                                            + dirX - 1,
                                                                    enemies[i].tileColumn
                                                                            + dx,
                                                                    enemies[i].tileRow
                                                                            + dirX - 1,
                                                                    -enemies[i].power);
                                                            break;
                                                        }
                                                        case 1: {
                                                            checkSpriteHit(
                                                                    enemies[i].tileColumn
                                                                            + dx + 1,
                                                                    enemies[i].tileRow
                                                                            + dirX,
                                                                    enemies[i].tileColumn
                                                                            + dx + 1,
                                                                    enemies[i].tileRow
                                                                            + dirX,
                                                                    -enemies[i].power);
                                                            break;
                                                        }
                                                        case 2: {
                                                            checkSpriteHit(
                                                                    enemies[i].tileColumn
                                                                            + dx,
                                                                    enemies[i].tileRow
                                                                            + dirX + 1,
                                                                    enemies[i].tileColumn
                                                                            + dx,
                                                                    enemies[i].tileRow
                                                                            + dirX + 1,
                                                                    -enemies[i].power);
                                                            break;
                                                        }
                                                        case 3: {
                                                            checkSpriteHit(
                                                                    enemies[i].tileColumn
                                                                            + dx - 1,
                                                                    enemies[i].tileRow
                                                                            + dirX,
                                                                    enemies[i].tileColumn
                                                                            + dx - 1,
                                                                    enemies[i].tileRow
                                                                            + dirX,
                                                                    -enemies[i].power);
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
                                                    switch (enemies[i].direction) {
                                                        case 0: {
                                                            checkSpriteHit(
                                                                    enemies[i].tileColumn
                                                                            + dx - 1,
                                                                    enemies[i].tileRow
                                                                            + dirX,
                                                                    enemies[i].tileColumn
                                                                            + dx + 1,
                                                                    enemies[i].tileRow
                                                                            + dirX,
                                                                    -enemies[i].power);
                                                            break;
                                                        }
                                                        case 1: {
                                                            checkSpriteHit(
                                                                    enemies[i].tileColumn
                                                                            + dx,
                                                                    enemies[i].tileRow
                                                                            + dirX - 1,
                                                                    enemies[i].tileColumn
                                                                            + dx,
                                                                    enemies[i].tileRow
                                                                            + dirX + 1,
                                                                    -enemies[i].power);
                                                            break;
                                                        }
                                                        case 2: {
                                                            checkSpriteHit(
                                                                    enemies[i].tileColumn
                                                                            + dx - 1,
                                                                    enemies[i].tileRow
                                                                            + dirX,
                                                                    enemies[i].tileColumn
                                                                            + dx + 1,
                                                                    enemies[i].tileRow
                                                                            + dirX,
                                                                    -enemies[i].power);
                                                            break;
                                                        }
                                                        case 3: {
                                                            checkSpriteHit(
                                                                    enemies[i].tileColumn
                                                                            + dx,
                                                                    enemies[i].tileRow
                                                                            + dirX - 1,
                                                                    enemies[i].tileColumn
                                                                            + dx,
                                                                    enemies[i].tileRow
                                                                            + dirX + 1,
                                                                    -enemies[i].power);
                                                            break;
                                                        }
                                                        default: {
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                        } else if (enemies[i].animMode == 1) {
                                            if (enemies[i].actionFrame == 1) {
                                                // Mode 1 places sprite 92 + direction on the front
                                                // tile at frame 1 and strikes the six-tile wedge at
                                                // three times power on frame 14.
                                                addSprite(
                                                        92
                                                                + enemies[i].direction,
                                                        enemies[i].tileColumn
                                                                + dx,
                                                        enemies[i].tileRow
                                                                + dirX,
                                                        0,
                                                        0,
                                                        (byte) -1,
                                                        0);
                                            } else if (enemies[i].actionFrame == 14) {
                                                checkSpriteHit(
                                                        enemies[i].tileColumn
                                                                + dx,
                                                        enemies[i].tileRow
                                                                + dirX,
                                                        enemies[i].tileColumn
                                                                + dx,
                                                        enemies[i].tileRow
                                                                + dirX,
                                                        -enemies[i].power * 3);
                                                checkSpriteHit(
                                                        enemies[i].tileColumn
                                                                + dx + dy,
                                                        enemies[i].tileRow
                                                                + dirX + dirY,
                                                        enemies[i].tileColumn
                                                                + dx + dy,
                                                        enemies[i].tileRow
                                                                + dirX + dirY,
                                                        -enemies[i].power * 3);
                                                checkSpriteHit(
                                                        enemies[i].tileColumn
                                                                + dx - dy,
                                                        enemies[i].tileRow
                                                                + dirX - dirY,
                                                        enemies[i].tileColumn
                                                                + dx - dy,
                                                        enemies[i].tileRow
                                                                + dirX - dirY,
                                                        -enemies[i].power * 3);
                                                checkSpriteHit(
                                                        enemies[i].tileColumn
                                                                + dx * 2,
                                                        enemies[i].tileRow
                                                                + dirX * 2,
                                                        enemies[i].tileColumn
                                                                + dx * 2,
                                                        enemies[i].tileRow
                                                                + dirX * 2,
                                                        -enemies[i].power * 3);
                                                checkSpriteHit(
                                                        enemies[i].tileColumn
                                                                + (dx + dy)
                                                                * 2,
                                                        enemies[i].tileRow
                                                                + (dirX + dirY)
                                                                * 2,
                                                        enemies[i].tileColumn
                                                                + (dx + dy)
                                                                * 2,
                                                        enemies[i].tileRow
                                                                + (dirX + dirY)
                                                                * 2,
                                                        -enemies[i].power * 3);
                                                checkSpriteHit(
                                                        enemies[i].tileColumn
                                                                + (dx - dy)
                                                                * 2,
                                                        enemies[i].tileRow
                                                                + (dirX - dirY)
                                                                * 2,
                                                        enemies[i].tileColumn
                                                                + (dx - dy)
                                                                * 2,
                                                        enemies[i].tileRow
                                                                + (dirX - dirY)
                                                                * 2,
                                                        -enemies[i].power * 3);
                                            }
                                        } else if (enemies[i].animMode == 2) {
                                            if (enemies[i].actionFrame == 1) {
                                                // Mode 2 places sprite 88 + direction at frame 1
                                                // and, on frame 10, sprite 110 + direction carrying
                                                // four times the negated power with the unit's
                                                // direction as sixth argument.
                                                addSprite(
                                                        88
                                                                + enemies[i].direction,
                                                        enemies[i].tileColumn
                                                                + dx,
                                                        enemies[i].tileRow
                                                                + dirX,
                                                        0,
                                                        0,
                                                        (byte) -1,
                                                        0);
                                            } else if (enemies[i].actionFrame == 10) {
                                                addSprite(
                                                        110
                                                                + enemies[i].direction,
                                                        enemies[i].tileColumn
                                                                + dx,
                                                        enemies[i].tileRow
                                                                + dirX,
                                                        0,
                                                        0,
                                                        enemies[i].direction,
                                                        -enemies[i].power * 4);
                                            }
                                        }
                                        break;
                                    case 32:
                                        if (enemies[i].animMode == 0
                                                && enemies[i].stance == 2) {
                                            if (enemies[i].actionFrame == 1) {
                                                checkSpriteHit(
                                                        enemies[i].tileColumn
                                                                + dx,
                                                        enemies[i].tileRow
                                                                + dirX,
                                                        enemies[i].tileColumn
                                                                + dx,
                                                        enemies[i].tileRow
                                                                + dirX,
                                                        -enemies[i].power);
                                                // After the front tile, aimDirection picks one
                                                // flank: facing 0 at (5, 5) strikes (4, 4) for aim 0
                                                // and (6, 4) otherwise; facing 1 strikes (6, 4) for
                                                // aim 0 and (6, 6) otherwise.
                                                switch (enemies[i].direction) {
                                                    case 0: {
                                                        if (aimDirection == 0) {
                                                            checkSpriteHit(
                                                                    enemies[i].tileColumn
                                                                            + dx - 1,
                                                                    enemies[i].tileRow
                                                                            + dirX,
                                                                    enemies[i].tileColumn
                                                                            + dx - 1,
                                                                    enemies[i].tileRow
                                                                            + dirX,
                                                                    -enemies[i].power);
                                                        } else {
                                                            checkSpriteHit(
                                                                    enemies[i].tileColumn
                                                                            + dx + 1,
                                                                    enemies[i].tileRow
                                                                            + dirX,
                                                                    enemies[i].tileColumn
                                                                            + dx + 1,
                                                                    enemies[i].tileRow
                                                                            + dirX,
                                                                    -enemies[i].power);
                                                        }
                                                        break;
                                                    }
                                                    case 1: {
                                                        if (aimDirection == 0) {
                                                            checkSpriteHit(
                                                                    enemies[i].tileColumn
                                                                            + dx,
                                                                    enemies[i].tileRow
                                                                            + dirX - 1,
                                                                    enemies[i].tileColumn
                                                                            + dx,
                                                                    enemies[i].tileRow
                                                                            + dirX - 1,
                                                                    -enemies[i].power);
                                                        } else {
                                                            checkSpriteHit(
                                                                    enemies[i].tileColumn
                                                                            + dx,
                                                                    enemies[i].tileRow
                                                                            + dirX + 1,
                                                                    enemies[i].tileColumn
                                                                            + dx,
                                                                    enemies[i].tileRow
                                                                            + dirX + 1,
                                                                    -enemies[i].power);
                                                        }
                                                        break;
                                                    }
                                                    case 2: {
                                                        if (aimDirection == 0) {
                                                            checkSpriteHit(
                                                                    enemies[i].tileColumn
                                                                            + dx + 1,
                                                                    enemies[i].tileRow
                                                                            + dirX,
                                                                    enemies[i].tileColumn
                                                                            + dx + 1,
                                                                    enemies[i].tileRow
                                                                            + dirX,
                                                                    -enemies[i].power);
                                                        } else {
                                                            checkSpriteHit(
                                                                    enemies[i].tileColumn
                                                                            + dx - 1,
                                                                    enemies[i].tileRow
                                                                            + dirX,
                                                                    enemies[i].tileColumn
                                                                            + dx - 1,
                                                                    enemies[i].tileRow
                                                                            + dirX,
                                                                    -enemies[i].power);
                                                        }
                                                        break;
                                                    }
                                                    case 3: {
                                                        if (aimDirection == 0) {
                                                            checkSpriteHit(
                                                                    enemies[i].tileColumn
                                                                            + dx,
                                                                    enemies[i].tileRow
                                                                            + dirX - 1,
                                                                    enemies[i].tileColumn
                                                                            + dx,
                                                                    enemies[i].tileRow
                                                                            + dirX - 1,
                                                                    -enemies[i].power);
                                                        } else {
                                                            checkSpriteHit(
                                                                    enemies[i].tileColumn
                                                                            + dx,
                                                                    enemies[i].tileRow
                                                                            + dirX + 1,
                                                                    enemies[i].tileColumn
                                                                            + dx,
                                                                    enemies[i].tileRow
                                                                            + dirX + 1,
                                                                    -enemies[i].power);
                                                        }
                                                        break;
                                                    }
                                                    default: {
                                                        break;
                                                    }
                                                }
                                            }
                                        } else if (enemies[i].animMode == 1) {
                                            if (enemies[i].actionFrame == 1) {
                                                // Mode 1 places sprite 96 + direction on the front
                                                // tile at frame 1 and strikes the six-tile wedge at
                                                // twice the power on frame 6.
                                                addSprite(
                                                        96
                                                                + enemies[i].direction,
                                                        enemies[i].tileColumn
                                                                + dx,
                                                        enemies[i].tileRow
                                                                + dirX,
                                                        0,
                                                        0,
                                                        (byte) -1,
                                                        0);
                                            } else if (enemies[i].actionFrame == 6) {
                                                checkSpriteHit(
                                                        enemies[i].tileColumn
                                                                + dx,
                                                        enemies[i].tileRow
                                                                + dirX,
                                                        enemies[i].tileColumn
                                                                + dx,
                                                        enemies[i].tileRow
                                                                + dirX,
                                                        -enemies[i].power * 2);
                                                checkSpriteHit(
                                                        enemies[i].tileColumn
                                                                + dx + dy,
                                                        enemies[i].tileRow
                                                                + dirX + dirY,
                                                        enemies[i].tileColumn
                                                                + dx + dy,
                                                        enemies[i].tileRow
                                                                + dirX + dirY,
                                                        -enemies[i].power * 2);
                                                checkSpriteHit(
                                                        enemies[i].tileColumn
                                                                + dx - dy,
                                                        enemies[i].tileRow
                                                                + dirX - dirY,
                                                        enemies[i].tileColumn
                                                                + dx - dy,
                                                        enemies[i].tileRow
                                                                + dirX - dirY,
                                                        -enemies[i].power * 2);
                                                checkSpriteHit(
                                                        enemies[i].tileColumn
                                                                + dx * 2,
                                                        enemies[i].tileRow
                                                                + dirX * 2,
                                                        enemies[i].tileColumn
                                                                + dx * 2,
                                                        enemies[i].tileRow
                                                                + dirX * 2,
                                                        -enemies[i].power * 2);
                                                checkSpriteHit(
                                                        enemies[i].tileColumn
                                                                + (dx + dy)
                                                                * 2,
                                                        enemies[i].tileRow
                                                                + (dirX + dirY)
                                                                * 2,
                                                        enemies[i].tileColumn
                                                                + (dx + dy)
                                                                * 2,
                                                        enemies[i].tileRow
                                                                + (dirX + dirY)
                                                                * 2,
                                                        -enemies[i].power * 2);
                                                checkSpriteHit(
                                                        enemies[i].tileColumn
                                                                + (dx - dy)
                                                                * 2,
                                                        enemies[i].tileRow
                                                                + (dirX - dirY)
                                                                * 2,
                                                        enemies[i].tileColumn
                                                                + (dx - dy)
                                                                * 2,
                                                        enemies[i].tileRow
                                                                + (dirX - dirY)
                                                                * 2,
                                                        -enemies[i].power * 2);
                                            }
                                        } else if (enemies[i].animMode == 2) {
                                            if (enemies[i].actionFrame == 1) {
                                                // Mode 2 only places sprite 100 + direction on the
                                                // front tile at frame 1, with three times the
                                                // negated power as its amount and no separate
                                                // checkSpriteHit.
                                                addSprite(
                                                        100
                                                                + enemies[i].direction,
                                                        enemies[i].tileColumn
                                                                + dx,
                                                        enemies[i].tileRow
                                                                + dirX,
                                                        0,
                                                        0,
                                                        (byte) -1,
                                                        -enemies[i].power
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
            // moveUnitStep, otherwise animateMove runs.
            if (enemies[i].moveStep > -1) {
                moveUnitStep(enemies[i]);
            } else {
                animateMove(enemies[i]);
            }
        }
    }


}
