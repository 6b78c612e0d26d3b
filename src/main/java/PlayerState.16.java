/*
 * Holds the player's live state (stats, skills, ailments, quick bar, quests, nearby mobs, dropped
 * items) and the routines that act on it: drawing one HUD panel, finding mobs, picking up drops
 * with floating messages, applying consumables and requesting map changes. Every method first
 * compares its static guard key with the matching SplashCanvas.checkValues entry and does nothing,
 * or returns null, false or 0, on a mismatch, so that array must be filled before any call.
 * pickUpItems feeds showPickupMessage, and useItem may call addEnergy, levelUp, addSkillExp and
 * refreshStats. Map changes only store targets on the GameCanvas and switch it to state 40.
 */
import javax.microedition.lcdui.Image;

public class PlayerState implements Screen {
    boolean enabled = false;
    int tick = 0;
    boolean debugFlag = false;
    int cursor;
    int scroll;
    static int globalCounter;
    byte mode;
    GameCanvas game;
    Image[] bitmaps;
    Image[] icons;
    int selection;
    byte page;
    int[] values;
    int rowCount;
    int colCount;
    byte[] flags;
    int step = 0;
    GameData gameData;
    int primaryMobCount;
    /**
     * Searched by findMobById through gameData.textData rows picked by each mob's layer; only the
     * first primaryMobCount entries are read.
     */
    Mob[] primaryMobs;
    int reserveCount;
    int secondaryMobCount;
    /**
     * Searched through gameData.labelData and gameData.timings by layer; only the first
     * secondaryMobCount entries are read.
     */
    Mob[] secondaryMobs;
    boolean[] mobFlags;
    ScriptRunner battleMenu;
    GameMenu dataStore;
    Actor player;
    /**
     * Ground drops scanned by pickUpItems; only the first effectCount entries are read, and solid
     * stays true while the drop can still be picked up.
     */
    GameState[] effects;
    /**
     * Four parallel message slots shared with messageTexts and messageTypes; a timer below 1 marks
     * a slot as free for showPickupMessage.
     */
    int[] messageTimers;
    String[] messageTexts;
    int[] messageTypes;
    byte effectCount = 15;
    int points = 0;
    int maxEnergy;
    /**
     * Index 2 holds current energy, capped by maxEnergy in addEnergy; indices 9 to 12 hold the
     * base attributes set by initStats and raised by category 4 items.
     */
    int[] stats;
    int[] skillLevels;
    int[] skillCooldowns;
    int[] skillExp;
    int[] skillSlots;
    /**
     * Five entries, where a positive value marks an active ailment; category 3 items and debug key
     * '3' zero them.
     */
    int[] ailments;
    /**
     * Two quick-bar slots holding item ids, with -1 meaning empty; quickItemCounts holds the
     * matching stack sizes.
     */
    int[] quickItems;
    int[] quickItemCounts;
    /**
     * Index 6 holds the item id the main quest collects; pickUpItems and the panel 5 HUD compare
     * against it.
     */
    int[] mainQuest;
    /**
     * questIds, questStates and questKills are parallel per-quest arrays indexed 0 to
     * questCount-1; questIds maps a quest to its row in questInfo and questParams, and a state of
     * 1 means active.
     */
    byte[] questIds;
    byte[] questStates;
    byte[] questKills;
    byte[] mainQuestState;
    byte questCount;
    /**
     * Per-quest rows where column 0 equal to 1 marks a collect quest and column 1 is the kill goal
     * shown on panel 2.
     */
    byte[][] questInfo;
    int[][] questParams;
    byte huntCount;
    /**
     * pickUpItems sets entry 1 to 10 when a drop matches an active collect quest, and entry 2 to
     * 10 when it matches the main quest item.
     */
    int[] noticeTimers;
    /**
     * Quest index shown on HUD panels 2 and 3; -1 means none, and pickUpItems sets it to the first
     * active collect quest whose item was picked up.
     */
    int activeQuest = -1;
    /**
     * Set on every call to pickUpItems that passes its guard, whether or not anything was taken.
     */
    boolean pickupChecked = false;
    // Integrity keys: each method returns early unless its key matches SplashCanvas.checkValues.
    public static int guard0 = 7272;
    public static int guard1 = 4776;
    public static int guard2 = 43286;
    public static int guard3 = 63537;
    public static int guard4 = 25880;
    public static int guard5 = 57805;
    public static int guard7 = 42371;

    /**
     * Draws the HUD panel picked by panel: 1 shows the current target, 2 the active quest's kill
     * count, 3 its collect progress, 5 the main quest's collect progress, 6 the hunt count, and 4
     * hands off to drawStatusText(1). Other values draw nothing.
     */
    public void drawHud(int panel) {
        if (guard0 != SplashCanvas.checkValues[0]) {
            return;
        }
        int count = 0;
        Actor target = null;
        switch (panel) {
            case 1:
                {
                    // Resets the clip to the full screen so clipping left by earlier drawing
                    // cannot cut off the panel.
                    game.graphics.setClip(0, 0, game.screenWidth2, game.screenHeight2);
                    if (player.target != null) {
                        target = player.target;
                    }
                    if (target != null) {
                        // Column 6 of the target's text row selects the colour for both bar-end
                        // markers through colorForType.
                        byte colorType = gameData.textData[target.layer][6];
                        int x = game.screenWidth2 - 120;
                        int y = 4;
                        int barWidth = 51;
                        game.drawBorderedBox(x, y, 120, 38, 3089956, 14126865, 7216689);
                        // Scales health to the 51-pixel bar: health 30 of maxHealth 60 gives
                        // 30*51/60 = 25 filled pixels. maxHealth must not be zero or the division
                        // throws.
                        int filled = target.health * barWidth / target.maxHealth;
                        // The bar is two pixels tall: both rows are first drawn at full width as
                        // background, then the filled part is drawn over them.
                        game.drawLineAt(x + 11 + 16 + 10, y + 19 + 1 + 10, x + 11 + 16 + 10 + barWidth, y + 19 + 1 + 10, 1446937);
                        game.drawLineAt(x + 11 + 16 + 10, y + 19 + 2 + 10, x + 11 + 16 + 10 + barWidth, y + 19 + 2 + 10, 1446937);
                        // At zero or negative health only the background rows remain visible.
                        if (filled > 0) {
                            game.drawLineAt(x + 11 + 16 + 10, y + 19 + 1 + 10, x + 11 + 16 + 10 + filled, y + 19 + 1 + 10,
                                    16581120);
                            game.drawLineAt(x + 11 + 16 + 10, y + 19 + 2 + 10, x + 11 + 16 + 10 + filled, y + 19 + 2 + 10,
                                    13762560);
                        }
                        // Each end of the bar gets a 4x4 outline with a 2x2 coloured fill inside
                        // it.
                        game.drawRectAt(x + 10 + 12 + 10, y + 19 + 10, 4, 4, 0);
                        game.drawImageClipped(x + 11 + 12 + 10, y + 20 + 10, 2, 2, colorForType(colorType));
                        game.drawRectAt(x + 10 + 70 + 10, y + 19 + 10, 4, 4, 0);
                        game.drawImageClipped(x + 11 + 70 + 10, y + 20 + 10, 2, 2, colorForType(colorType));
                        // The name comes from the target layer's entry in gameData.names, coloured
                        // by getLevelColor of lifetime, and lifetime is also drawn as a number
                        // beside the icon.
                        game.drawStringRight(gameData.names[target.layer], x - 62 + 4, y + 5 + 2, game.getLevelColor(target.lifetime));
                        game.drawImageAt(bitmaps[17], x + 6 + 8, y + 7 + 6 + 8);
                        game.drawNumber(game.iconImages2[1], x + 6, y + 15 + 8, 5, 7, target.lifetime, 1, -1);
                    }
                    break;
                }
            case 2:
            case 3:
            case 5:
            case 6:
                {
                    game.graphics.setClip(0, 0, game.screenWidth2, game.screenHeight2);
                    int x = game.screenWidth2 - 110;
                    int y = 4;
                    int width = 0;
                    // Each panel branch ends in break, which leaves the whole switch, so only one
                    // panel is drawn per call.
                    if (panel == 6) {
                        game.drawBorderedBox(x, y, 110, 26, 3089956, 14126865, 0);
                        // Hunt text reads as "hunt: count/10", with the limit of 10 written in as
                        // a fixed string.
                        game.drawStringRight(new StringBuffer().append("狩猎：").append(huntCount).append("/").append("10")
                                .toString(), x - game.originX + 42 + 14, y + 4 + 2, 16777215);
                        break;
                    }
                    if (panel == 2) {
                        game.drawBorderedBox(x, y, 110, 26, 3089956, 14126865, 0);
                        // Panel 2 indexes questIds with activeQuest without a range check, so
                        // callers must only ask for it while activeQuest is a valid quest index.
                        byte goal = questInfo[questIds[activeQuest]][1];
                        // The box is drawn even when no kills are recorded; only the "hunt:
                        // n/goal" text waits for the first kill.
                        if (questKills[activeQuest] > 0) {
                            game.drawStringRight(new StringBuffer().append("狩猎：").append(questKills[activeQuest]).append("/").append(goal)
                                    .toString(), x - game.originX + 42 + 14, y + 4 + 2, 16777215);
                        }
                        break;
                    }
                    if (panel == 3) {
                        // Only an active collect quest (state 1, questInfo column 0 equal to 1)
                        // gets a panel; activeQuest -1 skips it.
                        if (activeQuest > -1 && questStates[activeQuest] == 1 && questInfo[questIds[activeQuest]][0] == 1) {
                            int collected;
                            // Clamps the held count to the quest's required amount: holding 7 with
                            // a maximum of 5 shows 5/5. getItemCount gets true as its second
                            // argument only for quest id 15.
                            if (game.getItemCount(questParams[questIds[activeQuest]][6], questIds[activeQuest] == 15) > dataStore.getMaxAmount(activeQuest + 2)) {
                                collected = dataStore.getMaxAmount(activeQuest + 2);
                            } else {
                                collected = game.getItemCount(questParams[questIds[activeQuest]][6], questIds[activeQuest] == 15);
                            }
                            // With nothing collected yet, neither box nor text is drawn.
                            if (collected > 0) {
                                game.drawBorderedBox(x, y, 110, 26, 3089956, 14126865, 0);
                                game.drawStringRight(new StringBuffer().append("收集：").append(collected).append("/")
                                        .append(dataStore.getMaxAmount(activeQuest + 2)).toString(), x - game.originX + 42 + 14, y + 4 + 2,
                                        16777215);
                            }
                        }
                        break;
                    }
                    // Main quest progress uses getMaxAmount(-1) as its target and runs only while
                    // mainQuestState[0] is positive.
                    if (panel == 5 && mainQuestState[0] > 0) {
                        int collected;
                        if (game.getItemCount(mainQuest[6], false) > dataStore.getMaxAmount(-1)) {
                            collected = dataStore.getMaxAmount(-1);
                        } else {
                            collected = game.getItemCount(mainQuest[6], false);
                        }
                        if (collected > 0) {
                            game.drawBorderedBox(x, y, 110, 26, 3089956, 14126865, 0);
                            game.drawStringRight(new StringBuffer().append("收集：").append(collected).append("/")
                                    .append(dataStore.getMaxAmount(-1)).toString(), x - game.originX + 42 + 14, y + 4 + 2, 16777215);
                        }
                    }
                    break;
                }
            case 4:
                {
                    int x = 0;
                    int y = 0;
                    game.drawStatusText(1);
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Returns the first primary mob whose text row column 0 equals id, else the first secondary
     * mob whose label row column 0 equals it. Primaries are searched first, so on duplicate ids
     * the primary wins; returns null when nothing matches.
     */
    public Actor findMobById(int id) {
        if (guard3 != SplashCanvas.checkValues[3]) {
            return null;
        }
        for (int i = 0; i < primaryMobCount; i++) {
            if (gameData.textData[primaryMobs[i].layer][0] == id) {
                return primaryMobs[i];
            }
        }
        for (int i = 0; i < secondaryMobCount; i++) {
            if (gameData.labelData[secondaryMobs[i].layer][0] == id) {
                return secondaryMobs[i];
            }
        }
        return null;
    }

    /**
     * Only secondary mobs are searched, matching key against gameData.timings at each mob's layer;
     * returns the first match or null.
     */
    public Actor findMobByTiming(int key) {
        if (guard2 != SplashCanvas.checkValues[2]) {
            return null;
        }
        for (int i = 0; i < secondaryMobCount; i++) {
            if (gameData.timings[secondaryMobs[i].layer] == key) {
                return secondaryMobs[i];
            }
        }
        return null;
    }

    /**
     * Queues a floating message in the first free one of four slots, or overwrites slot 0 when all
     * are busy, and gives it a timer of 20. Type -2 means "too many", -1 "inventory full", 0
     * experience, 1 money, and any other type is an item id whose label is shown.
     */
    public void showPickupMessage(int type, int value) {
        if (guard5 != SplashCanvas.checkValues[5]) {
            return;
        }
        int slot = -1;
        String text = "";
        // The fixed bound of 4 means messageTimers, messageTexts and messageTypes need at least
        // four entries.
        for (int i = 0; i < 4; i++) {
            if (messageTimers[i] < 1) {
                slot = i;
                break;
            }
        }
        if (slot < 0) {
            slot = 0;
        }
        messageTimers[slot] = 20;
        messageTypes[slot] = type;
        if (type == -2) {
            messageTexts[slot] = "数量过多！";
        } else if (type == -1) {
            messageTexts[slot] = "物品栏不足！";
        } else if (type == 0) {
            messageTexts[slot] = new StringBuffer().append("").append(value).append(" 经验").toString();
        } else if (type == 1) {
            // Money is shown doubled: a value of 15 shows "30 两".
            messageTexts[slot] = new StringBuffer().append("").append(2 * value).append(" 两").toString();
        } else {
            // decodeFields and loadResource run before gameData.label is read, so the label
            // belongs to this item and not to one decoded earlier.
            gameData.decodeFields(type);
            game.loadResource(27, type, 0, 0);
            messageTexts[slot] = gameData.label;
        }
    }

    /**
     * Tries to take every solid drop on the player's tile through game.addReward. Result 1 hides
     * the drop, shows its message, sets quest notices and goes on; result 0 shows "inventory
     * full", result 2 "too many", and any result other than 1 stops and returns false. Returns
     * true once remaining counts down to zero.
     */
    public boolean pickUpItems() {
        if (guard1 != SplashCanvas.checkValues[1]) {
            return false;
        }
        int first = 0;
        int second = 0;
        pickupChecked = true;
        int remaining = 0;
        // remaining counts every effect on the tile, including ones whose solid flag is already
        // false. Two solid drops alone give 2, and both pickups bring it to 0 and return true; if
        // a non-solid one shares the tile, the count never reaches zero and the method ends with
        // false.
        for (int i = 0; i < effectCount; i++) {
            if (effects[i].tileColumn == player.tileColumn && effects[i].tileRow == player.tileRow) {
                remaining++;
            }
        }
        for (int i = 0; i < effectCount; i++) {
            if (effects[i].solid) {
                int onTile = 0;
                if (effects[i].tileColumn == player.tileColumn && effects[i].tileRow == player.tileRow) {
                    onTile = 1;
                }
                if (onTile != 0) {
                    int result = game.addReward(effects[i].itemId, effects[i].amount, 0, false, 0);
                    if (result == 1) {
                        effects[i].solid = false;
                        showPickupMessage(effects[i].itemId, effects[i].amount);
                        // Item id 1 never raises the main-quest notice, even if it matches
                        // mainQuest[6].
                        if (effects[i].itemId != 1 && mainQuest[6] == effects[i].itemId) {
                            noticeTimers[2] = 10;
                        }
                        // Only the first matching active collect quest becomes activeQuest; later
                        // matches are not checked.
                        for (int q = 0; q < questCount; q++) {
                            if (questStates[q] == 1 && questInfo[questIds[q]][0] == 1 && questParams[questIds[q]][6] == effects[i].itemId) {
                                noticeTimers[1] = 10;
                                activeQuest = q;
                                break;
                            }
                        }
                        if (--remaining <= 0) {
                            return true;
                        }
                        continue;
                    }
                    if (result == 0) {
                        showPickupMessage(-1, 0);
                        return false;
                    }
                    if (result == 2) {
                        showPickupMessage(-2, 0);
                    }
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * With checkSkills true, slot 0 searches skill slots 0 to 2, and any other slot searches only
     * itself; slot 4 checks skillSlots[4] alone. With checkSkills false, skill and slot are
     * ignored and the result is true when either quick-bar slot holds an item.
     */
    public boolean hasSlotted(int skill, int slot, boolean checkSkills) {
        if (guard1 != SplashCanvas.checkValues[1]) {
            return false;
        }
        int unused = 0;
        if (checkSkills) {
            int end;
            if (slot == 0) {
                end = 3;
            } else {
                end = slot + 1;
            }
            for (int i = slot; i < end; i++) {
                if (skillSlots[i] == skill) {
                    return true;
                }
            }
        } else {
            for (int i = 0; i < 2; i++) {
                if (quickItems[i] > -1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * With reset true, copies four base attributes from game.initialStats (entries 0 to 3 when
     * counter2 is 0, otherwise 4 to 7) and derives maxHealth and maxEnergy from them. With reset
     * false nothing changes.
     */
    public void initStats(boolean reset) {
        if (guard7 != SplashCanvas.checkValues[7]) {
            return;
        }
        int first = 0;
        int second = 0;
        if (reset) {
            if (game.counter2 == 0) {
                stats[9] = game.initialStats[0];
                stats[10] = game.initialStats[1];
                stats[11] = game.initialStats[2];
                stats[12] = game.initialStats[3];
                // stats[11] of 12 gives maxHealth 50 + 5*2 = 60; stats[12] of 10 gives maxEnergy
                // 30 + 5*2 = 40.
                player.maxHealth = 50 + 5 * (stats[11] - 10);
                maxEnergy = 30 + 5 * (stats[12] - 8);
            } else {
                stats[9] = game.initialStats[4];
                stats[10] = game.initialStats[5];
                stats[11] = game.initialStats[6];
                stats[12] = game.initialStats[7];
                // The other branch uses different bases: stats[11] of 8 gives 40 and stats[12] of
                // 10 gives 40.
                player.maxHealth = 40 + 5 * (stats[11] - 8);
                maxEnergy = 40 + 5 * (stats[12] - 10);
            }
            // initStats is cleared after use, so a second call with reset true throws a
            // NullPointerException unless the array is set again first.
            game.initialStats = null;
        }
    }

    /**
     * Adds amount to current energy and caps it at maxEnergy; there is no lower bound, so a
     * negative amount can take energy below zero.
     */
    public void addEnergy(int amount) {
        if (guard4 != SplashCanvas.checkValues[4]) {
            return;
        }
        stats[2] += amount;
        if (stats[2] > maxEnergy) {
            stats[2] = maxEnergy;
        }
    }

    /**
     * Applies the item in a quick-bar slot (fromQuickBar) or an inventory slot, then decrements
     * its stack. Categories 5 to 9 restore health or energy; categories 1 and 2 unlock skills, 3
     * cures ailments and 4 grants permanent boosts.
     */
    public void useItem(int slot, boolean fromQuickBar) {
        if (guard2 != SplashCanvas.checkValues[2]) {
            return;
        }
        int first = 0;
        int second = 0;
        int consumed = 0;
        int itemId;
        if (fromQuickBar) {
            itemId = quickItems[slot];
        } else {
            itemId = game.itemIds[slot];
        }
        // Ids below 2 and empty slots (-1) do nothing and consume nothing.
        if (itemId < 2) {
            return;
        }
        // item code: category in the thousands digits, variant in the last two digits
        int category = gameData.itemCodes[itemId] % 100000 / 1000;
        // An item code of 105002 gives 105002 % 100000 = 5002, then / 1000 = 5 as category, and
        // 105002 % 100 = 2 as variant.
        int variant = gameData.itemCodes[itemId] % 100;
        // amount is the product of two decoded table values and is used only by category 9 (heal)
        // and category 7 (energy).
        int amount = Codec.decode(gameData.effectBase[itemId]) * Codec.decode(gameData.effectScale[itemId]);
        // Restore chain: variant 0 gives half of the maximum and variant 1 sets it full, using
        // heal and addEnergy for halves and direct assignment for full restores. Category 5 does
        // both health and energy.
        if (category == 9) {
            player.heal(amount);
        } else if (category == 8) {
            if (variant == 0) {
                player.heal(player.maxHealth / 2);
            } else if (variant == 1) {
                player.health = player.maxHealth;
            }
        } else if (category == 7) {
            addEnergy(amount);
        } else if (category == 6) {
            if (variant == 0) {
                addEnergy(maxEnergy / 2);
            } else if (variant == 1) {
                stats[2] = maxEnergy;
            }
        } else if (category == 5) {
            if (variant == 0) {
                player.heal(player.maxHealth / 2);
                addEnergy(maxEnergy / 2);
            } else if (variant == 1) {
                player.health = player.maxHealth;
                stats[2] = maxEnergy;
            }
        }
        // Categories 5 to 9 fall to default here after the chain above, so only categories 1 to 4
        // act in this switch.
        switch (category) {
            case 1:
                // Each variant unlocks one skill, mostly gated on the previous skill in the chain
                // reaching level 3; variant 1 unlocking skill 18 has no requirement. Success sets
                // consumed and shows message 38, failure shows message 36.
                switch (variant) {
                    case 0:
                        if (skillLevels[16] >= 3) {
                            consumed = 1;
                            skillLevels[17] = 1;
                            game.showMessage(38, 0);
                            break;
                        }
                        game.showMessage(36, 0);
                        break;
                    case 1:
                        consumed = 1;
                        skillLevels[18] = 1;
                        game.showMessage(38, 0);
                        break;
                    case 2:
                        if (skillLevels[18] >= 3) {
                            consumed = 1;
                            skillLevels[19] = 1;
                            game.showMessage(38, 0);
                            break;
                        }
                        game.showMessage(36, 0);
                        break;
                    case 3:
                        if (skillLevels[19] >= 3) {
                            consumed = 1;
                            skillLevels[20] = 1;
                            game.showMessage(38, 0);
                            break;
                        }
                        game.showMessage(36, 0);
                        break;
                    case 4:
                        if (skillLevels[20] >= 3) {
                            consumed = 1;
                            skillLevels[21] = 1;
                            game.showMessage(38, 0);
                            break;
                        }
                        game.showMessage(36, 0);
                        break;
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        // Variants 5 to 9 follow the same pattern by offset: variant 5 needs
                        // skillLevels[22] at 3 and unlocks 23, variant 9 needs 26 and unlocks 27.
                        if (skillLevels[17 + variant] >= 3) {
                            consumed = 1;
                            skillLevels[18 + variant] = 1;
                            game.showMessage(38, 0);
                            break;
                        }
                        game.showMessage(36, 0);
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                // counter2 0 accepts only variants 0 to 4 and counter2 1 only variants 5 to 9; the
                // wrong range shows message 5, and any other counter2 does nothing. Both ranges
                // unlock skills 1 to 5 the same way.
                if (game.counter2 == 0) {
                    if (variant < 5) {
                        switch (variant) {
                            case 0:
                                // Unlocking skill 1 needs skill 9 at level 5; the next cases pair
                                // skills 11, 13 and 15 with skills 2, 3 and 4.
                                if (skillLevels[9] >= 5) {
                                    consumed = 1;
                                    skillLevels[1] = 1;
                                    game.showMessage(38, 0);
                                    break;
                                }
                                game.showMessage(36, 0);
                                break;
                            case 1:
                                if (skillLevels[11] >= 5) {
                                    consumed = 1;
                                    skillLevels[2] = 1;
                                    game.showMessage(38, 0);
                                    break;
                                }
                                game.showMessage(36, 0);
                                break;
                            case 2:
                                if (skillLevels[13] >= 5) {
                                    consumed = 1;
                                    skillLevels[3] = 1;
                                    game.showMessage(38, 0);
                                    break;
                                }
                                game.showMessage(36, 0);
                                break;
                            case 3:
                                if (skillLevels[15] >= 5) {
                                    consumed = 1;
                                    skillLevels[4] = 1;
                                    game.showMessage(38, 0);
                                    break;
                                }
                                game.showMessage(36, 0);
                                break;
                            case 4:
                                // consumed ends as 1 only if skills 0 to 4 all reach level 5; the
                                // first one below 5 sets 0 and stops the loop, so skill 5 stays
                                // locked.
                                for (int i = 0; i < 5; i++) {
                                    if (skillLevels[i] < 5) {
                                        consumed = 0;
                                        break;
                                    }
                                    consumed = 1;
                                }
                                if (consumed != 0) {
                                    skillLevels[5] = 1;
                                    game.showMessage(38, 0);
                                    break;
                                }
                                game.showMessage(36, 0);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    game.showMessage(5, 0);
                    break;
                }
                if (game.counter2 == 1) {
                    if (variant > 4) {
                        switch (variant) {
                            case 5:
                                if (skillLevels[9] >= 5) {
                                    consumed = 1;
                                    skillLevels[1] = 1;
                                    game.showMessage(38, 0);
                                    break;
                                }
                                game.showMessage(36, 0);
                                break;
                            case 6:
                                if (skillLevels[11] >= 5) {
                                    consumed = 1;
                                    skillLevels[2] = 1;
                                    game.showMessage(38, 0);
                                    break;
                                }
                                game.showMessage(36, 0);
                                break;
                            case 7:
                                if (skillLevels[13] >= 5) {
                                    consumed = 1;
                                    skillLevels[3] = 1;
                                    game.showMessage(38, 0);
                                    break;
                                }
                                game.showMessage(36, 0);
                                break;
                            case 8:
                                if (skillLevels[15] >= 5) {
                                    consumed = 1;
                                    skillLevels[4] = 1;
                                    game.showMessage(38, 0);
                                    break;
                                }
                                game.showMessage(36, 0);
                                break;
                            case 9:
                                for (int i = 0; i < 5; i++) {
                                    if (skillLevels[i] < 5) {
                                        consumed = 0;
                                        break;
                                    }
                                    consumed = 1;
                                }
                                if (consumed != 0) {
                                    skillLevels[5] = 1;
                                    game.showMessage(38, 0);
                                    break;
                                }
                                game.showMessage(36, 0);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    game.showMessage(5, 0);
                }
                break;
            case 3:
                switch (variant) {
                    // Each variant clears one ailment, with variant 3 clearing entry 4 and variant
                    // 4 clearing entry 3; variant 5 clears all five.
                    case 0:
                        if (ailments[0] > 0) {
                            ailments[0] = 0;
                        }
                        break;
                    case 1:
                        if (ailments[1] > 0) {
                            ailments[1] = 0;
                        }
                        break;
                    case 2:
                        if (ailments[2] > 0) {
                            ailments[2] = 0;
                        }
                        break;
                    case 3:
                        if (ailments[4] > 0) {
                            ailments[4] = 0;
                        }
                        break;
                    case 4:
                        if (ailments[3] > 0) {
                            ailments[3] = 0;
                        }
                        break;
                    case 5:
                        for (int i = 0; i < 5; i++) {
                            if (ailments[i] > 0) {
                                ailments[i] = 0;
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                // Boosts raise the maximum and the current value together with no cap: variant 3
                // adds 200 to maxEnergy, energy, maxHealth and health. Variants 4 to 7 add 10 to
                // one base attribute.
                switch (variant) {
                    case 0:
                        maxEnergy += 100;
                        stats[2] += 100;
                        break;
                    case 1:
                        player.maxHealth += 100;
                        player.health += 100;
                        break;
                    case 2:
                        maxEnergy += 100;
                        stats[2] += 100;
                        player.maxHealth += 100;
                        player.health += 100;
                        break;
                    case 3:
                        maxEnergy += 200;
                        stats[2] += 200;
                        player.maxHealth += 200;
                        player.health += 200;
                        break;
                    case 4:
                        stats[9] += 10;
                        break;
                    case 5:
                        stats[12] += 10;
                        break;
                    case 6:
                        stats[10] += 10;
                        break;
                    case 7:
                        stats[11] += 10;
                        break;
                    case 8:
                        levelUp();
                        break;
                    case 9:
                        // Gives 20 skill experience to the skill in slot 4, and only when that
                        // slot is filled.
                        if (skillSlots[4] > -1) {
                            addSkillExp(skillSlots[4], 20);
                        }
                        break;
                    default:
                        break;
                }
                // Runs after every category 4 variant so derived stats follow the changed values.
                refreshStats();
                break;
            default:
                break;
        }
        // Quick-bar items are always used up, whatever the category or outcome. Inventory items of
        // category 3 and above are always used up, while categories 1 and 2 are only used up when
        // consumed was set. A stack that reaches zero leaves its slot as -1.
        if (fromQuickBar) {
            quickItemCounts[slot]--;
            if (quickItemCounts[slot] == 0) {
                quickItems[slot] = -1;
            }
        } else if (category > 2) {
            game.itemCounts[slot]--;
            if (game.itemCounts[slot] == 0) {
                game.itemIds[slot] = -1;
            }
        } else if (consumed != 0) {
            game.itemCounts[slot]--;
            if (game.itemCounts[slot] == 0) {
                game.itemIds[slot] = -1;
            }
        }
    }

    /**
     * Clears pending input, stores the target map and entry point on the GameCanvas and switches
     * it to state 40.
     */
    public void changeMap(int map, int entry) {
        if (guard7 != SplashCanvas.checkValues[7]) {
            return;
        }
        game.input.reset();
        game.targetMap = map;
        game.targetEntry = entry;
        game.setState(40);
    }

    /**
     * Unlike changeMap, sets the player's tile position directly instead of an entry point and
     * clears mapReady before switching to state 40.
     */
    public void teleport(int map, int column, int row) {
        if (guard1 != SplashCanvas.checkValues[1]) {
            return;
        }
        game.input.reset();
        game.targetMap = map;
        player.tileColumn = column;
        player.tileRow = row;
        game.mapReady = false;
        game.setState(40);
    }

    /**
     * The direction is set before teleport checks its own guard1 key, so on a guard1 mismatch the
     * player turns but does not move.
     */
    public void teleportFacing(int map, int column, int row, byte direction) {
        if (guard7 != SplashCanvas.checkValues[7]) {
            return;
        }
        player.direction = direction;
        teleport(map, column, row);
    }

    // Debug shortcuts bound to the '#', '*' and '0'-'9' key codes.
    private void handleDebugKey(int keyCode) {
        if (guard2 != SplashCanvas.checkValues[2]) {
            return;
        }
        int unused = 0;
        switch (keyCode) {
            case 35:
                jumpToStage(4);
                break;
            case 42:
                openDebugMenu();
                break;
            case 48:
                // Key '0' tops up item 159 to 99 in the first slot that holds it below 99, or puts
                // 99 into the first empty slot. A slot already holding 99 is skipped, so the scan
                // can start a second stack further on.
                for (int i = 0; i < game.itemSlots; i++) {
                    if (game.itemIds[i] == 159) {
                        if (game.itemCounts[i] < 99) {
                            game.itemCounts[i] = 99;
                            break;
                        }
                    } else if (game.itemIds[i] == -1) {
                        game.itemIds[i] = 159;
                        game.itemCounts[i] = 99;
                        break;
                    }
                }
                break;
            case 49:
                levelUp();
                break;
            case 50:
                // Key '2' toggles debugFlag; keys '5' and '6' toggle game.debugDisplay and
                // game.fastMove.
                debugFlag = !debugFlag;
                break;
            case 51:
                for (int i = 0; i < 5; i++) {
                    if (ailments[i] > 0) {
                        ailments[i] = 0;
                    }
                }
                break;
            case 52:
                game.cheatUnlocked = true;
                break;
            case 53:
                game.debugDisplay = !game.debugDisplay;
                break;
            case 54:
                game.fastMove = !game.fastMove;
                break;
            case 55:
                // Keys '7', '8' and '9' cover 28 skills: '7' clears every cooldown, '8' unlocks
                // each skill, and '9' raises each learned skill by one level and resets its
                // experience.
                for (int i = 0; i < 28; i++) {
                    skillCooldowns[i] = 0;
                }
                break;
            case 56:
                for (int i = 0; i < 28; i++) {
                    unlockSkill(i);
                }
                break;
            case 57:
                for (int i = 0; i < 28; i++) {
                    if (skillLevels[i] > 0) {
                        skillLevels[i]++;
                        skillExp[i] = 0;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Ids up to 149 pass through unchanged, and anything above 149 becomes -1; a guard mismatch
     * returns 0.
     */
    private int validItemId(int id) {
        if (guard3 != SplashCanvas.checkValues[3]) {
            return 0;
        }
        if (id > 149) {
            return -1;
        }
        return id;
    }
}
