/*
 * Resolves the player's melee attack on a tile grid. processTurn picks a pattern of tiles from
 * comboCount, game.counter2, game.flagByte and player.facing, and adds up sumTileValues over each
 * tile. sumTileValues engages and may damage an enemy whose tile id lies in 300–319, or clears one
 * of three other tile ids and passes on to triggerRandomEvent, which calls spawnMonster or
 * spawnEffect with a type from pickSpawnType. The running total packs two counts: each engaged
 * enemy adds 1 and each landed hit adds 10, so processTurn reads the ones digit to decide whether
 * to search other directions and the tens digit to pick a sound. Every method first compares one
 * static seed with a SplashCanvas.keyTable entry and returns early (or returns 0) on mismatch.
 */
import javax.microedition.lcdui.Image;

public class PlayerState implements Screen
{
    boolean paused = false;
    int scrollY;
    int cameraMode;
    int cameraY;
    static int instanceCount;
    byte menuState;
    GameCanvas game;
    Image[] panelImages;
    Image[] barImages;
    int phase;
    /**
     * Tile grid looked up by index; ids 300 to 319 stand for enemies[id - 300], and 255 serves as
     * the empty value both when reading and when a tile is cleared.
     */
    short[] tileIds;
    int[] hotkeySkills;
    int cursor2;
    int offsetX;
    GameData board;
    /**
     * Indexed by a tile id minus 300, so it must hold at least 20 entries for every id in the
     * 300–319 range to resolve.
     */
    Player[] enemies;
    /**
     * Set to 10 whenever the player engages an enemy, in both processTurn and sumTileValues.
     */
    int actionTimer;
    GameState[] abilities;
    Actor player;
    /**
     * Chooses the tile pattern in processTurn, the damage multiplier in sumTileValues and the
     * sound played after the attack.
     */
    int comboCount = 0;
    /**
     * Upper bound passed to game.randomRange for the random part of every damage roll.
     */
    int randomRange;
    /**
     * stats[4] is the base damage of every hit; stats[6] is compared with the 1–100 hit roll, so a
     * larger value widens the critical window.
     */
    int[] stats;
    /**
     * Read only as extra damage in the fallback search, at index 5 + comboCount, or 5 + comboCount
     * + 2 * flagByte when comboCount is 3 or more.
     */
    int[] enemyHp;
    int goldGained;
    int idleTicks = 0;
    boolean eventDone = false;
    /**
     * Each method compares one of these seeds with a fixed keyTable slot: ITEM_SEED with slot 2
     * (processTurn, pickSpawnType), MUSIC_SEED with slot 4 (sumTileValues, triggerRandomEvent),
     * LOAD_SEED with slot 6 (getColorOf), TOKEN_STATS with slot 7 (playIdleSound); a mismatch
     * turns the method into a no-op.
     */
    public static int ITEM_SEED = 43286;
    public static int MUSIC_SEED = 25880;
    public static int LOAD_SEED = 22354;
    public static int TOKEN_STATS = 42371;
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
        int patternHits = (int) (0);
        // With counter2 at 0, tile offsets follow facing as 0 → row - 1, 1 → column + 1, 2 → row +
        // 1, 3 → column - 1; comboCount 1 and 2 always hit only the player's own tile.
        if (game.counter2 == 0)
        {
            if ((comboCount == 1) || (comboCount == 2))
            {
                patternHits += sumTileValues(player.tileColumn, player.tileRow);
            }
            else if (game.flagByte > 0)
            {
                // comboCount 3 adds no percentage bonus here; only the tile pattern changes with
                // flagByte.
                if (comboCount == 3)
                {
                    if (game.flagByte == 1)
                    {
                        patternHits += sumTileValues(player.tileColumn, player.tileRow);
                        switch (player.facing)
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
                    else if ((game.flagByte == 2) || (game.flagByte == 4))
                    {
                        // Three tiles in a line across the facing direction: a horizontal row for
                        // facings 0 and 2, a vertical column for 1 and 3, both centred on the
                        // player.
                        switch (player.facing)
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
                    else if (game.flagByte == 3)
                    {
                        patternHits += sumTileValues(player.tileColumn, player.tileRow);
                    }
                }
                else if (game.flagByte == 1)
                {
                    // Reaches two tiles ahead; with no other comboCount branch matching,
                    // comboCount 0 and 4 and above land here.
                    patternHits += sumTileValues(player.tileColumn, player.tileRow);
                    switch (player.facing)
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
                    // * 5 / 100 = 1 would make 22 into 23 in the flagByte 2 branch below.
                    patternHits += ((patternHits * 3) / 100);
                }
                else if ((game.flagByte == 2) || (game.flagByte == 4))
                {
                    // Only the own tile, with a 5% bonus for flagByte 2 and 8% for 4.
                    patternHits += sumTileValues(player.tileColumn, player.tileRow);
                    if (game.flagByte == 2)
                    {
                        patternHits += ((patternHits * 5) / 100);
                    }
                    else
                    {
                        patternHits += ((patternHits * 8) / 100);
                    }
                }
                else if (game.flagByte == 3)
                {
                    // Own tile plus one tile ahead, with no bonus.
                    patternHits += sumTileValues(player.tileColumn, player.tileRow);
                    switch (player.facing)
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
            // With counter2 non-zero, comboCount 1 uses the offset one facing back, so facing 0
            // gets the column - 1 offset that facing 3 uses elsewhere.
            patternHits += sumTileValues(player.tileColumn, player.tileRow);
            switch (player.facing)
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
            switch (player.facing)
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
        else if (game.flagByte > 0)
        {
            // If flagByte is 0 or negative here, no tile is summed and patternHits stays 0, which
            // always triggers the fallback search.
            if (comboCount == 3)
            {
                if (game.flagByte == 1)
                {
                    patternHits += sumTileValues(player.tileColumn, player.tileRow);
                    switch (player.facing)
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
                else if ((game.flagByte == 2) || (game.flagByte == 3))
                {
                    // flagByte 2 and 3 take the same path here: own tile plus 3%.
                    patternHits += sumTileValues(player.tileColumn, player.tileRow);
                    patternHits += ((patternHits * 3) / 100);
                }
                else if (game.flagByte == 4)
                {
                    // Same three-tile line as under counter2 0, followed by an 8% bonus.
                    switch (player.facing)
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
            else if (game.flagByte == 1)
            {
                // A T shape of four tiles: the one ahead, the own tile and both tiles beside the
                // player across the facing axis.
                switch (player.facing)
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
            else if ((game.flagByte == 2) || (game.flagByte == 3))
            {
                // Own tile only; flagByte 3 adds 5%, flagByte 2 adds nothing.
                patternHits += sumTileValues(player.tileColumn, player.tileRow);
                if (game.flagByte == 3)
                {
                    patternHits += ((patternHits * 5) / 100);
                }
            }
            else if (game.flagByte == 4)
            {
                // Eight tiles forming a 3×3 block without its centre; the centre is column + 1 for
                // facings 0 and 3 and column - 1 for facings 1 and 2, always on the player's row.
                switch (player.facing)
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
        // Local alias of player; both names refer to the same Actor, so facing changes through
        // player1 are seen through player.
        Actor player1 = player;
        // nothing hit: look for an enemy in the other three directions and turn towards it
        if ((patternHits % 10) < 1)
        {
            // Scans directions 0 to 3 in order, skipping the current facing, so a lower-numbered
            // direction wins when several sides hold enemies.
            for (int direction = 0; direction < 4; direction++)
            {
                if (player1.facing != direction)
                {
                    // Keeps 255 when no index is read, which fails the 300–319 test below so
                    // nothing else happens for that direction.
                    short tileId = 255;

                    int tileIndex = findTileInDirection(player1, (byte) direction, 1);

                    if (tileIndex >= -1)
                    {
                        tileId = tileIds[tileIndex];
                    }

                    if ((tileId >= 300) && (tileId < 320))
                    {

                        Player fighter2 = enemies[tileId - 300];
                        // An enemy whose cooldown has not reached cooldownMax is not engaged, but
                        // the break below still ends the search at this tile.
                        if (fighter2.cooldown >= fighter2.cooldownMax)
                        {
                            // Of the two assignments only this one keeps the enemy as
                            // player.attached; otherwise the link is cleared.
                            if (player1.kind == 490)
                            {
                                player.attached = fighter2;
                            }
                            else
                            {
                                player.attached = null;

                            }
                            // Turning the player here means the next turn's pattern is built
                            // around the new facing.
                            actionTimer = 10;
                            player1.facing = (byte) direction;

                            // Links the enemy back to the player only when it has no attachment,
                            // so an existing link is kept.
                            if (fighter2.attached == null)
                            {
                                fighter2.attached = player1;
                            }

                            // Flat 50% chance, unlike sumTileValues which uses statBonus; a hit
                            // adds 10 so the sound logic below sees a landed hit.
                            if (game.randomRange(1, 100) < 50)
                            {

                                fighter2.dead = true;
                                patternHits += 10;
                                fighter2.animFrame = 0;
                                if (fighter2.targetSlot < 0)
                                {
                                    fighter2.targetSlot = player1.facing;
                                }


                                // Example: comboCount 1 reads enemyHp[6]; comboCount 3 with
                                // flagByte 2 reads enemyHp[12]; comboCount 3 or more with flagByte
                                // 0 adds nothing.
                                int effectSurviveProtection = 0;

                                if (comboCount < 3)
                                {
                                    effectSurviveProtection = enemyHp[5 + comboCount];
                                }
                                else if (game.flagByte > 0)
                                {
                                    effectSurviveProtection = enemyHp[5 + comboCount + (game.flagByte * 2)];
                                }

                                // Base stats[4], plus 0–5, plus 0 to randomRange, plus the bonus
                                // above; no multiplier or critical applies on this path.
                                int damage = stats[4] + game.randomRange(0, 5) + game.randomRange(0, randomRange) + effectSurviveProtection;
                                damageMember(fighter2.kind - 300, damage);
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
                    if (game.counter2 == 0)
                    {
                        // Effect 14 replaces the normal hit sound only when counter2 is 0 and
                        // eventDone is set.
                        if (eventDone)
                        {
                            game.audioEngine.playEffect(14);
                        }
                        else
                        {
                            game.audioEngine.playEffect(6);
                        }
                    }
                    else
                    {
                        game.audioEngine.playEffect(6);
                    }
                }
            }
            else if (((comboCount == 1) || (comboCount == 2)) || (comboCount == 3))
            {
                if (game.counter2 == 0)
                {
                    if (eventDone)
                    {
                        game.audioEngine.playEffect(14);
                    }
                    else
                    {
                        game.audioEngine.playEffect(6);
                    }

                }
                else
                {
                    game.audioEngine.playEffect(6);
                }
            }
            else if (comboCount == 4)
            {
                // comboCount 4 uses effect 7 as its normal hit sound instead of 6; other
                // comboCount values, such as 0, stay silent after a hit.
                if (game.counter2 == 0)
                {
                    if (eventDone)
                    {
                        game.audioEngine.playEffect(14);
                    }
                    else
                    {
                        game.audioEngine.playEffect(7);
                    }
                }
                else
                {
                    game.audioEngine.playEffect(7);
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

        Actor player1 = player;
        // Stays 255 when findLinkedTile returns -1 or less, keeping both branches below from using
        // that index.
        short dir = (short) 255;
        int enemyType = 0;
        int hits = 0;
        // The lookup also receives the player's facing, so the same column and row can resolve
        // differently depending on direction.
        int tileIndex = findLinkedTile(tileCol, tileRow, player1.facing, 1);

        if (tileIndex > -1)
        {
            dir = tileIds[tileIndex];
        }

        if ((dir >= 300) && (dir < 320))
        {
            Player fighter2 = enemies[dir - 300];
            // An enemy in stance 4 is skipped entirely and contributes 0.
            if (fighter2.stance != 4)
            {
                // Column 9 of the enemy's textData row decides below whether a hit sets stance 2
                // or assigns targetSlot.
                enemyType = board.textData[fighter2.layer][9];

                // Only a ready enemy is engaged; engagement attaches it to the player, resets
                // actionTimer to 10 and sets moving to false, even if the roll then misses.
                if (fighter2.cooldown >= fighter2.cooldownMax)
                {
                    hits++;
                    player.attached = fighter2;
                    actionTimer = 0xa;
                    fighter2.moving = false;

                    if (fighter2.attached == null)
                    {
                        fighter2.attached = player1;
                    }

                    int random = game.randomRange(1, 100);
                    // The roll of 1–100 is compared with statBonus of the player's lifetime minus
                    // column 3 of the enemy's textData row, so the gap between the two values sets
                    // the hit chance.
                    if (random < statBonus(player1.lifetime - board.textData[fighter2.layer][3]))
                    {
                        fighter2.dead = true;
                        fighter2.animFrame = 0;

                        // Enemy types 5 and 6 switch to stance 2 with a reset timer instead of
                        // taking a targetSlot.
                        if ((enemyType == 5) || (enemyType == 6))
                        {
                            fighter2.stance = 2;
                            fighter2.timer = 0;
                        }
                        else if (fighter2.targetSlot < 0)
                        {
                            fighter2.targetSlot = player1.facing;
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
                            game.audioEngine.vibrate(500);
                        }
                        else if (comboCount == 3)
                        {
                            hurtDamage += hurtDamage / 5;
                        }
                        else if (comboCount == 4)
                        {
                            hurtDamage += ((hurtDamage * 2) / 5);
                            game.audioEngine.vibrate(500);
                            // Only comboCount 4 passes the enemy and the player's facing to
                            // dispatchAction.
                            dispatchAction(fighter2, player1.facing, 1);
                        }

                        // critical hit doubles the damage
                        if ((stats[6] >= random) && (random != 0))
                        {
                            hurtDamage *= 2;
                            // Animation 0x2c marks the critical hit and plays in addition to the
                            // normal hit animation.
                            playAnimation(0x2c, fighter2.tileColumn, fighter2.tileRow, 0, 0, (byte) -1, 0);

                            // Animation id follows counter2: 0x2b for 0, 0x76 for 1, and 0 for any
                            // other value; the same choice repeats in both branches and for the
                            // cleared tile.
                            int effectId = 0;
                            if (game.counter2 == 0)
                            {
                                effectId = 0x2b;
                            }
                            else if (game.counter2 == 1)
                            {
                                effectId = 0x76;
                            }
                            playAnimation(effectId, fighter2.tileColumn, fighter2.tileRow, 0, 0, (byte) -1, 0);
                        }
                        else
                        {
                            int effectId = 0;
                            if (game.counter2 == 0)
                            {
                                effectId = 0x2b;
                            }
                            else if (game.counter2 == 1)
                            {
                                effectId = 0x76;
                            }
                            playAnimation(effectId, fighter2.tileColumn, fighter2.tileRow, 0, 0, (byte) -1, 0);
                        }
                        // Damage is applied only after the animations; the member index is taken
                        // from the enemy's kind minus 300.
                        damageMember(fighter2.kind - 300, hurtDamage);

                    }
                }

            }
        }
        else if ((dir == 0x15f) || (dir == 0x166) || (dir == 0x16a))
        {
            // Clears the looked-up tile to the empty value before the animation and event, so the
            // same tile cannot trigger again.
            tileIds[tileIndex] = 0xff;
            int effectId = 0;

            if (game.counter2 == 0)
            {
                effectId = 0x2b;
            }
            else if (game.counter2 == 1)
            {
                effectId = 0x76;
            }

            // The animation plays one tile beyond the given column and row in the facing
            // direction, which can differ from the cleared tile.
            if (player1.facing == 0)
            {
                playAnimation(effectId, tileCol, tileRow - 1, 0, 0, (byte) -1, 0);
            }
            else if (player1.facing == 1)
            {
                playAnimation(effectId, tileCol + 1, tileRow, 0, 0, (byte) -1, 0);
            }
            else if (player1.facing == 2)
            {
                playAnimation(effectId, tileCol, tileRow + 1, 0, 0, (byte) -1, 0);
            }
            else if (player1.facing == 3)
            {
                playAnimation(effectId, tileCol - 1, tileRow, 0, 0, (byte) -1, 0);
            }
            // Runs the random outcome at the given coordinates; the function still returns 0, so
            // clearing such a tile never counts as a hit.
            triggerRandomEvent(tileCol, tileRow);
        }
        return hits;
    }


    /**
     * Chooses one random outcome for a cleared tile: a spawnMonster call, a spawnEffect drop, or
     * nothing.
     */
    private void triggerRandomEvent(int tileCol, int tileRow)
    {
        if (MUSIC_SEED != SplashCanvas.keyTable[4])
            return;

        // Rolls below 30 call spawnMonster(0, 1), 30 to 59 call spawnMonster(1, 10), and higher
        // rolls go to the drop table.
        int eventRoll = game.randomRange(0, 100);
        if (eventRoll < 60 - 0)
        {
            if (eventRoll < 30)
            {
                spawnMonster(0, 1);
            }
            else
            {
                spawnMonster(1, 10);
            }
        }
        else
        {
            boolean itemGiven = false;

            // A second roll picks the drop: below 60 a type taken from the roll, 60 to 89 a
            // normal-tier type from pickSpawnType, 90 or more nothing.
            int r = game.randomRange(0, 100);
            int unitDrop = -1;
            if (r < 60)
            {
                // Type is r % 34 + 2, giving 2 to 35; for example r = 40 gives 8, and the last
                // argument here is 1 instead of 0.
                spawnEffect(tileCol, tileRow, r % 34 + 2, 1);
                itemGiven = true;
            }
            else if (r < 90)
            {
                // When counter2 is 1 the type passes through remapSpriteId before spawning, both
                // here and for the extra drop below.
                int type = pickSpawnType(false);
                if (game.counter2 == 1)
                {
                    type = remapSpriteId(type);
                }
                spawnEffect(tileCol, tileRow, type, 0);
                itemGiven = true;
            }

            // rare extra drop when nothing was given
            if (!itemGiven && (game.randomRange(0, 100) < 1))
            {
                // Reached only when the second roll was 90 or more and a third roll is below 1, so
                // it needs two separate rolls to pass.
                int type = pickSpawnType(true);

                if (game.counter2 == 1)
                {
                    type = remapSpriteId(type);
                }
                spawnEffect(tileCol, tileRow, type, 0);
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

        game.audioEngine.playEffect(8);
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

}
