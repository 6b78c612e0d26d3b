import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    int tick = 0;
    long lastTickTime;
    long startTime;
    /**
     * When true, both shop price lines halve the base price before scaling it.
     */
    boolean evaEdition = false;
    boolean finished = false;

    int cursorIndex;
    int currentPage = 0;
    /**
     * Selects quest1.gqt (0) or quest2.gqt (1) for kind 17.
     */
    int questIndex = 0;
    String[] martialArtNames = {"Cung dien gio", "Ngan hang cua hoa tay", "Vo thuat dung cach", "Magic vo thuat"};

    MenuScreen menuScreen;
    DataManager gameData;
    ItemTable itemTable;

    /**
     * Must equal GameConfig.settingLabels[8], or loadRecord returns without reading anything.
     */
    public static int charStatsKey = 34303;

    /**
     * Reads one record of the given kind from a resource file into itemTable or gameData. The
     * meaning of id, slot and option depends on kind. An IOException is printed and swallowed,
     * which can leave targets partly filled.
     */
    public void loadRecord(int kind, int id, int slot, int option) {
        // Nothing is loaded unless the key matches the configured value
        if (charStatsKey != GameConfig.settingLabels[8]) {
            return;
        }

        InputStream raw = null;
        byte size = 0;

        System.out.println("nKind ========= " + kind);
        System.out.println("nId -------------- " + id);
        System.out.println("nOption ********** " + option);

        try {
            byte[] buf = new byte[4];
            switch (kind) {
                case 0: { // Character name
                    raw = DataManager.openStream(getClass(), "/dat/cha.gcr");
                    // 4-byte offset table, one entry per record
                    raw.skip(id * 4);
                    raw.read(buf, 0, 4);
                    int offset = ByteUtil.readInt(buf, 0);
                    // The offset counts from the end of the table entry just read, not from the
                    // start of the file. For id 2 the code skips 8, reads 4 to reach byte 12, and
                    // then with offset 100 the record starts at byte 112.
                    raw.skip(offset);
                    raw.read(buf, 0, 1);
                    // Lengths are single signed bytes, so a name must be 0..127 bytes. A larger
                    // length makes new byte[size] throw NegativeArraySizeException, which the
                    // IOException handler does not catch.
                    size = buf[0];
                    byte[] nameBuf = new byte[size];
                    raw.read(nameBuf, 0, size);
                    itemTable.names[slot] = decodeModifiedUtf8(nameBuf, size);

                    // stats[slot] must already hold at least 10 bytes. The 12 bytes that follow
                    // are three ints at offsets 0, 4 and 8.
                    raw.read(itemTable.stats[slot], 0, 10);
                    buf = null;
                    buf = new byte[12];
                    raw.read(buf, 0, 12);
                    itemTable.prices[slot] = ByteUtil.readInt(buf, 0);
                    itemTable.weights[slot] = ByteUtil.readInt(buf, 4);
                    itemTable.extras[slot] = ByteUtil.readInt(buf, 8);
                    break;
                }
                case 1: { // Character data
                    // Fixed 10-byte records, 6 stat bytes and a 4-byte flag int, so id 3 starts at
                    // byte 30.
                    int offset = 10 * id;
                    raw = DataManager.openStream(getClass(), "/dat/cha.gnr");
                    raw.skip(offset);
                    raw.read(itemTable.rawStats[slot], 0, 6);
                    raw.read(buf, 0, 4);
                    itemTable.flags[slot] = ByteUtil.readInt(buf, 0);
                    break;
                }
                case 3: { // Animation data
                    raw = DataManager.openStream(getClass(), "/dat/anief.gaf");
                    // Two header bytes: buf[0] is both frameCount and the data length, and buf[1]
                    // sizes the outer frames array. The inner arrays are left null.
                    raw.read(buf, 0, 2);
                    gameData.frames = new Image[buf[1]][];
                    gameData.frameCount = buf[0];
                    gameData.data = new byte[buf[0]];
                    raw.read(gameData.data, 0, buf[0]);
                    break;
                }
                case 5: { // Item data
                    raw = DataManager.openStream(getClass(), "/dat/item.git");
                    raw.read(buf, 0, 4);
                    // The file is stored column by column after a 4-byte count: ids, prices, four
                    // byte columns, then shorts. Count 3 takes 4 + 12 + 12 + 12 + 6 = 46 bytes.
                    int count = ByteUtil.readInt(buf, 0);
                    itemTable.itemCount = count;
                    itemTable.itemIds = new int[count];
                    itemTable.basePrices = new int[count];
                    itemTable.categories = new byte[count];
                    itemTable.levels = new byte[count];
                    itemTable.subtypes = new byte[count];
                    itemTable.effects = new byte[count];
                    itemTable.attributes = new short[count];
                    buf = null;
                    buf = new byte[count * 4];

                    raw.read(buf, 0, count * 4);
                    int pos = 0;
                    for (int i = 0; i < count; i++) {
                        itemTable.itemIds[i] = ByteUtil.readInt(buf, pos);
                        pos += 4;
                    }
                    // Reuses the count * 4 buffer, which fits the price column exactly.
                    raw.read(buf, 0, count * 4);
                    pos = 0;
                    for (int i = 0; i < count; i++) {
                        itemTable.basePrices[i] = ByteUtil.readInt(buf, pos);
                        pos += 4;
                        // Negative prices become 1 so the derived shop prices never show negative.
                        // A price of 0 stays 0.
                        if (itemTable.basePrices[i] < 0) {
                            itemTable.basePrices[i] = 1;
                        }
                    }
                    raw.read(itemTable.categories, 0, count);
                    raw.read(itemTable.levels, 0, count);
                    raw.read(itemTable.subtypes, 0, count);
                    raw.read(itemTable.effects, 0, count);
                    buf = null;
                    buf = new byte[count * 2];
                    raw.read(buf, 0, count * 2);
                    for (int i = 0; i < count; i++) {
                        itemTable.attributes[i] = ByteUtil.readShort(buf, i * 2);
                    }
                    break;
                }
                case 10: case 11: case 12: case 13: case 14: case 15:
                case 20: case 21: case 22: case 24: case 25: case 26: case 27: {
                    String file;
                    if (kind == 10 || kind == 11 || kind == 20 || kind == 21 || kind == 27) {
                        // The file chosen depends on whether menuScreen exists at the time of the
                        // call.
                        file = menuScreen != null ? "/dat/item0.giu" : "/dat/item.giu";
                        raw = DataManager.openStream(getClass(), file);
                    } else if (kind == 12) {
                        raw = DataManager.openStream(getClass(), "/dat/cskill.giu");
                    } else if (kind == 15) {
                        raw = DataManager.openStream(getClass(), "/dat/point.giu");
                    } else if (kind == 24) {
                        raw = DataManager.openStream(getClass(), "/dat/hskill.giu");
                    } else if (kind == 22) { // Helper data
                        raw = DataManager.openStream(getClass(), "/dat/help.giu");
                    } else { // Quest data
                        raw = DataManager.openStream(getClass(), "/dat/quest" + slot + ".giu");
                    }
                    // Same layout as the cha.gcr table: a 4-byte entry per id, and an offset that
                    // counts from the end of that entry to a length-prefixed title.
                    raw.skip(id * 4);
                    raw.read(buf, 0, 4);
                    int offset = ByteUtil.readInt(buf, 0);
                    raw.skip(offset);
                    raw.read(buf, 0, 1);
                    size = buf[0];
                    byte[] nameBuf = new byte[size];
                    raw.read(nameBuf, 0, size);
                    size = buf[0];
                    // For enemies, option is an index into enemies.names rather than a bonus code.
                    // Only the title is read.
                    if (kind == 14) { // enemies data
                        gameData.enemies.names[option] = null;
                        gameData.enemies.names[option] = decodeModifiedUtf8(nameBuf, size);
                        break;
                    }
                    if (kind == 27) { // Description
                        itemTable.description = null;
                        itemTable.description = decodeModifiedUtf8(nameBuf, size);
                        break;
                    }
                    // Cleared before rebuilding, so lines stays null if a read fails partway
                    // through.
                    itemTable.lines = null;

                    // Number of text lines stored in the record after its title.
                    raw.read(buf, 0, 1);
                    int labelCount = buf[0];
                    int offsetLines;

                    if (kind == 11 || kind == 20 || kind == 21 || kind == 10) {
                        itemTable.prepare(id);
                        // Shop views reserve line 0 for the price
                        offsetLines = kind >= 20 ? 1 : 0;

                        if (itemTable.header[0] == 1) {
                            if (itemTable.header[2] == 8) {
                                // The file's text lines start after the fixed lines. For kind 20
                                // with labelCount 5, lineCount is 9 and the file fills indexes
                                // 4..8.
                                offsetLines = kind >= 20 ? 4 : 3;
                                itemTable.lineCount = labelCount + offsetLines;
                                itemTable.lines = new String[itemTable.lineCount];
                                itemTable.lines[(kind >= 20 ? 1 : 0)] = "Bua";
                                itemTable.lines[(kind >= 20 ? 2 : 1)] = "Thiet lap:";

                                // Option packs a stat and a level. option / 100 picks the stat and
                                // option % 100 goes to getBonus, so 305 appends "Crit+" with
                                // getBonus(effects[id], 5). Hundreds outside 1..9 append nothing,
                                // and cases 6 and 7 scale the bonus by 10.
                                if (option > 0) {
                                    switch (option / 100) {
                                        case 1:
                                            itemTable.lines[(kind >= 20 ? 2 : 1)] += "Tan cong+" + itemTable.getBonus(itemTable.effects[id], option % 100);
                                            break;
                                        case 2:
                                            itemTable.lines[(kind >= 20 ? 2 : 1)] += "Quoc phong+" + itemTable.getBonus(itemTable.effects[id], option % 100);
                                            break;
                                        case 3:
                                            itemTable.lines[(kind >= 20 ? 2 : 1)] += "Crit+" + itemTable.getBonus(itemTable.effects[id], option % 100);
                                            break;
                                        case 4:
                                            itemTable.lines[(kind >= 20 ? 2 : 1)] += "Khang+" + itemTable.getBonus(itemTable.effects[id], option % 100);
                                            break;
                                        case 5:
                                            itemTable.lines[(kind >= 20 ? 2 : 1)] += "Ne tranh+" + itemTable.getBonus(itemTable.effects[id], option % 100);
                                            break;
                                        case 6:
                                            itemTable.lines[(kind >= 20 ? 2 : 1)] += "Vat li+" + (itemTable.getBonus(itemTable.effects[id], option % 100) * 10);
                                            break;
                                        case 7:
                                            itemTable.lines[(kind >= 20 ? 2 : 1)] += "Noi luc+" + (itemTable.getBonus(itemTable.effects[id], option % 100) * 10);
                                            break;
                                        case 8:
                                            itemTable.lines[(kind >= 20 ? 2 : 1)] += "Luc luong+" + itemTable.getBonus(itemTable.effects[id], option % 100);
                                            break;
                                        case 9:
                                            itemTable.lines[(kind >= 20 ? 2 : 1)] += "Ality+" + itemTable.getBonus(itemTable.effects[id], option % 100);
                                            break;
                                    }
                                } else {
                                    itemTable.lines[(kind >= 20 ? 2 : 1)] += "0";
                                }
                                itemTable.lines[(kind >= 20 ? 3 : 2)] = "";
                                itemTable.lines[(kind >= 20 ? 3 : 2)] += "Tong";
                            } else {
                                offsetLines = kind >= 20 ? 5 : 4;
                                itemTable.lineCount = labelCount + offsetLines;
                                itemTable.lines = new String[itemTable.lineCount];
                                if (itemTable.header[2] == 6) {
                                    // Attributes pack two numbers as tens and units. For example,
                                    // 23 gives "2 Muc3 Cap", and 7 gives just "7 Cap".
                                    if (itemTable.attributes[id] / 10 > 0) {
                                        itemTable.lines[(kind >= 20 ? 1 : 0)] = (itemTable.attributes[id] / 10) + " Muc" + (itemTable.attributes[id] % 10) + " Cap";
                                    } else {
                                        itemTable.lines[(kind >= 20 ? 1 : 0)] = (itemTable.attributes[id] % 10) + " Cap";
                                    }
                                    itemTable.lines[(kind >= 20 ? 2 : 1)] = "Bo phan:";
                                    itemTable.lines[(kind >= 20 ? 2 : 1)] += "" + ByteUtil.typeName(itemTable.categories[id]);
                                    itemTable.lines[(kind >= 20 ? 2 : 1)] += " +" + itemTable.getArmorBonus(itemTable.effects[id], slot);
                                } else {
                                    if (itemTable.attributes[id] / 10 > 0) {
                                        itemTable.lines[(kind >= 20 ? 1 : 0)] = (itemTable.attributes[id] / 10) + " Muc" + (itemTable.attributes[id] % 10) + " Cap";
                                    } else {
                                        itemTable.lines[(kind >= 20 ? 1 : 0)] = (itemTable.attributes[id] % 10) + " Cap";
                                    }
                                    itemTable.lines[(kind >= 20 ? 2 : 1)] = "Phong ngua:";
                                    itemTable.lines[(kind >= 20 ? 2 : 1)] += "" + ByteUtil.typeName(itemTable.categories[id]);
                                    itemTable.lines[(kind >= 20 ? 2 : 1)] += " +" + itemTable.getDefenseBonus(itemTable.effects[id], slot);
                                }
                                // In this branch slot is shown as a number and passed to the bonus
                                // getters, not used as an array index.
                                itemTable.lines[(kind >= 20 ? 3 : 2)] = "Cot thep:" + slot;
                                itemTable.lines[(kind >= 20 ? 4 : 3)] = "";
                                // Only effect values 0..4 get a label. Any other value leaves the
                                // line empty before the bonus text.
                                switch (itemTable.effects[id]) {
                                    case 0:
                                        itemTable.lines[(kind >= 20 ? 4 : 3)] += "Tong";
                                        break;
                                    case 1:
                                        itemTable.lines[(kind >= 20 ? 4 : 3)] += "Precious";
                                        break;
                                    case 2:
                                        itemTable.lines[(kind >= 20 ? 4 : 3)] += "Tien mat";
                                        break;
                                    case 3:
                                        itemTable.lines[(kind >= 20 ? 4 : 3)] += "Tin don";
                                        break;
                                    case 4:
                                        itemTable.lines[(kind >= 20 ? 4 : 3)] += "4 ";
                                        break;
                                }
                                if (option > 0) {
                                    switch (option / 100) {
                                        case 1:
                                            itemTable.lines[(kind >= 20 ? 4 : 3)] += " Tan cong+" + itemTable.getBonus(itemTable.effects[id], option % 100);
                                            break;
                                        case 2:
                                            itemTable.lines[(kind >= 20 ? 4 : 3)] += "Phong thu+" + itemTable.getBonus(itemTable.effects[id], option % 100);
                                            break;
                                        case 3:
                                            itemTable.lines[(kind >= 20 ? 4 : 3)] += " Crit+" + itemTable.getBonus(itemTable.effects[id], option % 100);
                                            break;
                                        case 4:
                                            itemTable.lines[(kind >= 20 ? 4 : 3)] += " Khang+" + itemTable.getBonus(itemTable.effects[id], option % 100);
                                            break;
                                        case 5:
                                            itemTable.lines[(kind >= 20 ? 4 : 3)] += " Ne tranh+" + itemTable.getBonus(itemTable.effects[id], option % 100);
                                            break;
                                        case 6:
                                            itemTable.lines[(kind >= 20 ? 4 : 3)] += " Vat ly+" + (itemTable.getBonus(itemTable.effects[id], option % 100) * 10);
                                            break;
                                        case 7:
                                            itemTable.lines[(kind >= 20 ? 4 : 3)] += " Noi luc+" + (itemTable.getBonus(itemTable.effects[id], option % 100) * 10);
                                            break;
                                        case 8:
                                            itemTable.lines[(kind >= 20 ? 4 : 3)] += " Power+" + itemTable.getBonus(itemTable.effects[id], option % 100);
                                            break;
                                        case 9:
                                            itemTable.lines[(kind >= 20 ? 4 : 3)] += " Agility+" + itemTable.getBonus(itemTable.effects[id], option % 100);
                                            break;
                                    }
                                } else {
                                    itemTable.lines[(kind >= 20 ? 4 : 3)] += " 0";
                                }
                            }
                        } else if (itemTable.header[0] == 2) {
                            // Header type 2 adds one fixed line after any price line, showing
                            // header[1] + 1, so header[1] 0 reads "1 Cap". For kind 20 offsetLines
                            // becomes 2 and this line is index 1.
                            itemTable.lineCount = labelCount + offsetLines + 1;
                            offsetLines++;
                            itemTable.lines = new String[itemTable.lineCount];
                            itemTable.lines[offsetLines - 1] = "" + (itemTable.header[1] + 1) + " Cap";
                        } else {
                            // Other header types get no fixed lines apart from the price line in
                            // shop views.
                            itemTable.lineCount = labelCount + offsetLines;
                            itemTable.lines = new String[itemTable.lineCount];
                        }

                        // Sell price. The base price is halved in evaEdition, and division runs
                        // before multiplication, so it truncates. For a base of 250 in evaEdition,
                        // 125 * 4 / 5 = 100 for header type 1. Any other header type gives 125 / 4
                        // = 31.
                        if (kind == 20) {
                            int mult = 1;
                            if (evaEdition) {
                                mult = 2;
                            }
                            if (itemTable.header[0] == 1) {
                                itemTable.lines[0] = "Gia:" + ((itemTable.basePrices[id] / mult) * 4 / 5);
                            } else {
                                itemTable.lines[0] = "Gia:" + ((itemTable.basePrices[id] / mult) / 4);
                            }
                        } else if (kind == 21) {
                            int mult = 1;
                            if (evaEdition) {
                                mult = 2;
                            }
                            if (gameData != null && gameData.enemies != null && gameData.enemies.mode == 3) {
                                itemTable.lines[0] = "Gia:" + ((itemTable.basePrices[id] / mult) * 4) + " Ma thong bao:" + getItemValue(id);
                            } else {
                                itemTable.lines[0] = "Gia:" + ((itemTable.basePrices[id] / mult) * 4);
                            }
                        }

                    } else {
                        // Non-item texts take every line from the file.
                        itemTable.lineCount = labelCount;
                        offsetLines = 0;
                        // Kind 13 keeps an extra blank first line
                        if (kind == 13) {
                            itemTable.lineCount = labelCount + 1;
                            offsetLines = 1;
                        }
                        itemTable.lines = new String[itemTable.lineCount];
                    }

                    // New text starts at the top.
                    itemTable.scrollPos = 0;
                    itemTable.description = null;
                    itemTable.description = decodeModifiedUtf8(nameBuf, size);

                    // Lines below offsetLines were filled above and are not overwritten. Each file
                    // line is a length byte followed by modified UTF-8 bytes.
                    for (int i = offsetLines; i < itemTable.lineCount; i++) {
                        raw.read(buf, 0, 1);
                        byte[] lineBuf = new byte[buf[0]];
                        raw.read(lineBuf, 0, buf[0]);
                        itemTable.lines[i] = decodeModifiedUtf8(lineBuf, buf[0]);
                    }
                    // The loop started at index 1 for kind 13, so line 0 would otherwise stay
                    // null.
                    if (kind == 13) {
                        itemTable.lines[0] = "";
                    }
                    break;
                }
                case 16: { // Quest
                    raw = DataManager.openStream(getClass(), "/dat/quest0.gqt");
                    // 48-byte records: 4 flag bytes, then 44 bytes read as 11 ints.
                    raw.skip(id * 0x30);
                    raw.read(gameData.questFlags, 0, 4);
                    byte[] qBuf = new byte[44];
                    raw.read(qBuf, 0, qBuf.length);
                    int offset = 0x28;
                    offset = 0;
                    for (int i = 0; i < 11; i++) {
                        gameData.questValues[i] = ByteUtil.readInt(qBuf, offset);
                        offset += 4;
                    }
                    break;
                }
                case 17: { // Quest
                    // questIndex must be 0 or 1. Any other value leaves raw null, and the read
                    // below throws NullPointerException.
                    if (questIndex == 0) {
                        raw = DataManager.openStream(getClass(), "/dat/quest1.gqt");
                    } else if (questIndex == 1) {
                        raw = DataManager.openStream(getClass(), "/dat/quest2.gqt");
                    }
                    // A count byte, then count 4-byte records, then count 44-byte blocks of 11
                    // ints each. All states restart at 0.
                    raw.read(buf, 0, 1);
                    gameData.questCount = buf[0];
                    gameData.questStates = new byte[buf[0]];
                    gameData.questRecords = new byte[buf[0]][4];
                    gameData.questData = new int[buf[0]][11];
                    for (int i = 0; i < gameData.questCount; i++) {
                        gameData.questStates[i] = 0;
                        raw.read(gameData.questRecords[i], 0, 4);
                    }
                    for (int i = 0; i < gameData.questCount; i++) {
                        byte[] qBuf = new byte[44];
                        raw.read(qBuf, 0, qBuf.length);
                        int offset = 0;
                        for (int j = 0; j < 11; j++) {
                            gameData.questData[i][j] = ByteUtil.readInt(qBuf, offset);
                            offset += 4;
                        }
                    }
                    break;
                }
                case 19: { // Scenario
                    raw = DataManager.openStream(getClass(), "/dat/scenario.gsn");
                    raw.skip(id * 4);
                    raw.read(buf, 0, 4);
                    int offset = ByteUtil.readInt(buf, 0);
                    raw.skip(offset);
                    raw.read(buf, 0, 3);
                    // A negative buf[1] rejects every record except id 0, so the "any chapter"
                    // case below is only reachable for id 0.
                    if (buf[1] < 0 && id != 0) {
                        gameData.scenario.count = 0;
                        break;
                    }
                    // Key 0 means the record is gated by chapter only. It then marks the first
                    // zero slot of the five flags with 0xe5 - id, unless option is 1. If all five
                    // slots are taken, nothing is marked but the events still load.
                    if (buf[0] == 0) {
                        if (buf[1] > -1 && gameData.chapter != buf[1]) {
                            gameData.scenario.count = 0;
                            break;
                        }
                        for (int i = 0; i < 5; i++) {
                            if (gameData.flags[i] == 0 && option != 1) {
                                gameData.flags[i] = (byte) (0xe5 - id);
                                break;
                            }
                        }
                    } else {
                        // Otherwise a key entry must match both buf[0] and a non-negative buf[1].
                        // The match records 0xe5 - id in keyStates, and no match leaves the
                        // scenario empty.
                        boolean found = false;
                        for (int i = 0; i < gameData.flagCount; i++) {
                            if (gameData.keys[i] == buf[0] && buf[1] > -1 && gameData.keyValues[i] == buf[1]) {
                                found = true;
                                gameData.keyStates[i] = (byte) (0xe5 - id);
                                break;
                            }
                        }
                        if (!found) {
                            gameData.scenario.count = 0;
                            break;
                        }
                    }
                    // Each event is 8 bytes: a kind byte, a 4-byte value at offset 1, and three
                    // flag bytes. buf[2] is signed, so counts above 127 go negative and the array
                    // allocations throw.
                    gameData.scenario.count = buf[2];
                    gameData.scenario.kinds = new byte[buf[2]];
                    gameData.scenario.values = new int[buf[2]];
                    gameData.scenario.flagB = new byte[buf[2]];
                    gameData.scenario.flagC = new byte[buf[2]];
                    gameData.scenario.flagD = new byte[buf[2]];
                    for (int i = 0; i < gameData.scenario.count; i++) {
                        buf = null;
                        buf = new byte[8];
                        raw.read(buf, 0, buf.length);
                        int offset2 = 0;
                        gameData.scenario.kinds[i] = buf[offset2];
                        gameData.scenario.values[i] = ByteUtil.readInt(buf, 1);
                        gameData.scenario.flagB[i] = buf[5];
                        gameData.scenario.flagC[i] = buf[6];
                        gameData.scenario.flagD[i] = buf[7];
                    }
                    break;
                }
            }
            raw.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Also closes on the error path. Failures while closing are discarded.
            try {
                if (raw != null) {
                    raw.close();
                }
            } catch (Exception e) {
            }
        }
        System.gc();
    }
}
