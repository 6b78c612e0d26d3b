/**
 * Battle state: applies damage to enemies and hands out the rewards of a kill.
 */
public class PlayerState implements Screen {
    /**
     * Never read or changed by damageMember or selectMember.
     */
    boolean paused = false;
    int tickCount = 0;
    /** Adds 1000 to every hit while set. */
    boolean battleOver = false;

    int scrollY;
    int cameraY;
    GameCanvas game;
    int phase;
    int hitPoints;
    GameData board;
    /**
     * Indexed by damageMember's first argument; an out-of-range index throws before any damage is
     * applied.
     */
    Player[] enemies;
    int actionTimer;
    int counter;
    ScriptRunner battleMenu;
    Actor player;
    /** Slot 0 raises damage by half while positive. */
    int[] buffTimers;
    /**
     * Entries 16 to 19 gate the kill drops on fields 63, 75, 67 and 71 respectively; any positive
     * byte counts as set.
     */
    byte[] equippedFlags;
    byte stateFlag = 0;
    /**
     * Raised by kills in damageMember, but capped at 10 only on the kill-kind path.
     */
    byte bondLevel;
    int chatSelected = -1;
    boolean escapeBlocked = false;
    /**
     * While true, damageMember returns before damage is computed, so no HP change, hit display or
     * reward happens.
     */
    boolean isLocked = false;
    int comboStep = 0;
    boolean forceMoveFlag = false;
    /**
     * Starts at -1 and is set to 10 when a kill of the chatSelected kind raises the bond.
     */
    int comboTimer = -1;
    int lastMenuIndex = 0;
    /**
     * Static and not final, so it can be reassigned; selectMember does nothing unless it equals
     * SplashCanvas.keyTable[1].
     */
    public static int TOKEN_ITEM = 4776;
    public static int LOAD_SEED = 22354;

    /**
     * Deals damage to the enemy at the given index and, if it dies, grants drops and experience.
     */
    private void damageMember(final int mapX, int hpBefore) {
        // Every hit is ignored unless LOAD_SEED equals SplashCanvas.keyTable[6].
        if (LOAD_SEED != SplashCanvas.keyTable[6]) {
            return;
        }

        // Runs before the stance and lock checks, so it is called even for hits that are then
        // dropped.
        q();

        // ---- Stunned enemies only take damage while escape is blocked ----
        if (enemies[mapX].stance == 4 && !escapeBlocked) {
            return;
        }
        if (isLocked) {
            return;
        }

        // ---- Compute multiplier modifiers ----
        int extra = 0;
        // The flat 1000 is added before the 3/2 buff, so a hit of 20 with both active becomes 1020
        // * 3 / 2 = 1530; integer division truncates, so 7 becomes 10.
        if (battleOver) {
            hpBefore += 1000;
        }
        if (buffTimers[0] > 0) {
            hpBefore = hpBefore * 3 / 2;
        }

        // ---- Subtract damage from target HP ----
        enemies[mapX].health -= hpBefore;

        // ---- Show the hit ----
        enqueueSprite(enemies[mapX].tileColumn, enemies[mapX].tileRow, 0, hpBefore);

        // ===================== HP <= 0: death / drop / exp =====================
        if (enemies[mapX].health <= 0 && !escapeBlocked) {

            // Columns 0, 5 and 9 of the enemy's textData row are read once here; columns 4 and 6
            // are read later.
            byte enemyKind = board.textData[enemies[mapX].tileType][0];
            byte enemyVariant = board.textData[enemies[mapX].tileType][5];
            byte killCondition = board.textData[enemies[mapX].tileType][9];

            // Emitted for every kill, before any branch below can return early.
            spawnEvent(47, enemies[mapX].tileColumn, enemies[mapX].tileRow, 0, 0, (byte) -1, 0);

            // ---- Kill condition 14–17: screen transition ----
            if (killCondition >= 14 && killCondition <= 17) {
                lastMenuIndex = killCondition;
                forceMoveFlag = true;
                game.startTransition(67, 0);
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
            if (game.lastCode == 0) {
                // Within each chain only the first matching case runs; selectMember then acts only
                // if enemyKind equals its second argument, so fieldX 107 triggers resource 5 only
                // for kind 5.
                if (game.counter2 == 0) {
                    if (game.fieldX == 107) {
                        selectMember(enemyKind, 5, 5);
                    } else if (game.fieldX == 111) {
                        selectMember(enemyKind, 5, 7);
                    } else if (game.fieldX == 112) {
                        selectMember(enemyKind, 32, 8);
                    } else if (game.fieldX == 117) {
                        selectMember(enemyKind, 5, 16);
                    } else if (enemyKind == 31) {
                        // Fields 107 to 117 are tested first, so a kind 31 kill there never
                        // reaches this case.
                        selectMember(enemyKind, 31, 24);
                    }
                } else {
                    if (enemyKind == 26) {
                        selectMember(enemyKind, 26, 32);
                    } else if (game.fieldX == 137) {
                        selectMember(enemyKind, 5, 35);
                    } else if (game.fieldX == 111) {
                        selectMember(enemyKind, 5, 36);
                    } else if (game.fieldX == 138) {
                        selectMember(enemyKind, 30, 37);
                    } else if (game.fieldX == 141) {
                        selectMember(enemyKind, 5, 42);
                    } else if (game.fieldX == 143 && enemyKind == 5) {
                        selectMember(enemyKind, 5, 46);
                    } else if (game.fieldX == 148 && enemyKind == 5) {
                        selectMember(enemyKind, 5, 50);
                    }
                }
            }

            // ---- Equip-condition drops ----
            if (game.fieldX == 63 && equippedFlags[16] > 0) {
                // This chain is checked on every kill, whatever lastCode and counter2 hold.
                selectMember(enemyKind, 21, 59);
            } else if (game.fieldX == 67 && equippedFlags[18] > 0) {
                if (!escapeBlocked) {
                    selectMember(enemyKind, 22, 61);
                }
            }
            else if (game.fieldX == 71 && equippedFlags[19] > 0) {
                selectMember(enemyKind, 24, 63);
            } else if (game.fieldX == 75 && equippedFlags[17] > 0) {
                selectMember(enemyKind, 23, 65);
            }

            if (enemyKind == 25) {
                spawnMonster(159, 1);
            }

            // ==================== CORE KILL REWARD ==========================================
            rewardKill(enemyKind, enemyVariant, killCondition, board.textData[enemies[mapX].tileType][4]);

            // ---- Condition 5–9: enemy stays on the map stunned instead of being removed ----
            if ((enemies[mapX].stance != 4 && killCondition >= 5 && killCondition < 10)) {
                // The return skips cleanup, the bond and experience, though rewardKill above has
                // already run.
                enemies[mapX].waitTimer = 0;
                enemies[mapX].stance = 4;
                return;
            }

            // ==================== FULL CLEANUP ==========================================
            restoreTile(enemies[mapX], true);
            enemies[mapX].resetEnemy();
            actionTimer = 0;
            enemies[mapX].target = null;

            // Set after resetEnemy, so this value is what stays on the enemy whatever the reset
            // does.
            enemies[mapX].respawnTimer = 300;

            removeEnemy(enemies[mapX]);

            // ---- Kill of the selected kind raises the bond ----
            if (stateFlag == 2 && killCondition < 10) {
                // Counts only while stateFlag is 2 and the kill condition is below 10; counter
                // itself has no cap.
                if (enemyKind == chatSelected) {
                    if (bondLevel < 10) {
                        bondLevel++;
                    }
                    counter++;
                    comboTimer = 10;
                }
            }

            // ==================== EXPERIENCE ==========================================
            int expBase = 0;
            int exp = 0;
            // Conditions 10 to 49 use a fixed formula: level 3 gives (27 + 10) * 10 = 370. The
            // enemy's level and tileType are still read here after resetEnemy and removeEnemy, so
            // those calls must leave them intact.
            if (killCondition >= 10 && killCondition < 50) {
                exp = (9 * enemies[mapX].level + (enemies[mapX].level - 1) * 5) * 10;
            } else {
                // ---- Base EXP formula ----
                if (board.textData[enemies[mapX].tileType][5] == 0) {
                    // Variant 0 at level 3 gives 33 + 2 = 35; another variant gives 33 + 6 = 39.
                    exp = 11 * enemies[mapX].level + (enemies[mapX].level - 1);
                } else {
                    exp = 11 * enemies[mapX].level + (enemies[mapX].level - 1) * 3;
                }

                if (killCondition == 1) {
                    exp = exp * 2;
                } else if (killCondition == 2) {
                    // Truncates, so 35 becomes 52.
                    exp = exp * 3 / 2;
                }

                if (board.textData[enemies[mapX].tileType][6] > 0) {
                    exp = exp * 3 / 2;
                }
            }

            int expBonus = 0;
            // Negative when the enemy is below the player; enemy 3 against player 10 gives -7,
            // which is granted as plain exp, while -5 or above doubles it.
            int levelDiff = enemies[mapX].level - player.level;
            if (levelDiff < -5) {
                addAndCheckTurn(exp, true);
            } else if (levelDiff < -11) {
                addAndCheckTurn(exp * 2 - exp * 2 * 8 / 20, true);
            } else {
                addAndCheckTurn(exp * 2, true);
            }

            if (killCondition >= 10 && killCondition < 50) {
                // Matches chatSelected against the kill condition rather than the enemy kind, and
                // does not set comboTimer.
                if (stateFlag == 2 && chatSelected == killCondition) {
                    bondLevel++;
                    counter++;
                }
                updateActorState(killCondition, false);
            }
        }
    }

    /**
     * Loads resource mapY and restarts battleMenu, but only when mapX equals hpBefore, which lets
     * damageMember pass the killed kind and a required kind; mapY is stored in lastInput before
     * loadResource and restart run.
     */
    public void selectMember(final int mapX, int hpBefore, final int mapY) {
        if (TOKEN_ITEM != SplashCanvas.keyTable[1]) {
            return;
        }

        if (mapX == hpBefore) {
            player.stance = 0;
            player.waitTimer = 0;
            battleMenu.lastInput = mapY;
            game.loadResource(19, mapY, 0, 0);
            battleMenu.restart();
            // Switching to mode 3 comes last, after the menu has been reloaded and restarted.
            changeMode((byte) 3);
        }
    }
}
