/*
 * Reads game records from resource files under /dat into the shared ItemData and GameState
 * objects, and builds the display text for item, shop and quest entries. loadResource picks the
 * file and record layout by kind; index selects the record, while subIndex and flags are
 * interpreted per kind. Several layouts use an offset table: skip index*4 bytes, read a 4-byte
 * offset, skip that far, then read strings that each start with a one-byte length and are
 * converted by toUtf8. Text kinds 10, 11, 20 and 21 read the item columns that kind 5 fills, so
 * kind 5 must load first. The itemData and gameState fields must be set before any kind that
 * writes into them.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class MainCanvas extends Canvas implements Runnable {

	int mode = 0;
	long startTime;
	long elapsedTime;
	/**
	 * When true, the price lines built for kinds 20 and 21 halve the item's base value before
	 * scaling it.
	 */
	boolean discounted = false;
	boolean busy = false;
	int selection;
	/**
	 * Selects the table that kind 17 opens: 0 opens quest1.gqt and 1 opens quest2.gqt.
	 */
	int questSet = 0;

	String[] factionNames = { "南宫风", "银西花", "正道武林", "魔道武林" };

	/**
	 * In the item text kinds (10, 11, 20, 21, 27), a non-null avatar switches the source from
	 * item.giu to item0.giu.
	 */
	FaceHost avatar;
	GameState gameState;
	ItemData itemData;

	/**
	 * loadResource returns without doing anything unless this value equals Config.keyTable[11].
	 */
	public static int fillGate = 25333;
	
	/**
	 * subIndex is the destination slot for kinds 0 and 1, the file number for the quest text kinds
	 * and the enhancement level for equipment text. flags is the option code for item text, the
	 * slot index for kind 14, and for kind 19 a value of 1 skips the flag-slot write.
	 */
	public void loadResource(int kind, int index, int subIndex, int flags) {
		if (fillGate != Config.keyTable[11]) {
			return;
		}
		InputStream reader = null;
		int totalLength = 0;
		
		
		// Debug trace of the request arguments on standard output.
		System.out.println(new StringBuffer().append("nKind ========= ")
				.append(kind).toString());
		System.out.println(new StringBuffer().append("nId -------------- ")
				.append(index).toString());
		System.out.println(new StringBuffer().append("nOption ********** ")
				.append(flags).toString());
		try {
			// Scratch buffer reused for 4-byte offsets, single length bytes and the small headers
			// of kinds 3 and 19.
			byte headerBytes[] = new byte[4];
			byte recordBytes[] = null;
			switch (kind) {
			// character details
			case 0:

				reader = getClass().getResourceAsStream("/dat/cha.gcr");
				// Because skip is relative, the stored offset counts from the end of the table
				// entry: for index 2 and offset 100, the read leaves the stream at 12 and the data
				// starts at byte 112.
				reader.skip(index * 4);
				reader.read(headerBytes, 0, 4);

				reader.skip(ByteUtil.readInt(headerBytes, 0));
				reader.read(headerBytes, 0, 1);// first read the data_length
				recordBytes = new byte[headerBytes[0]];
				reader.read(recordBytes, 0, headerBytes[0]);

				itemData.names[subIndex] = toUtf8(recordBytes, headerBytes[0]);

				// Fills the existing textData[subIndex] array in place, so that array must already
				// hold at least 10 bytes.
				reader.read(itemData.textData[subIndex], 0, 10);

				recordBytes = null;
				recordBytes = new byte[12];
				reader.read(recordBytes, 0, 12);

				// The 12 bytes after the text hold three ints in sequence: offset, length and
				// state flags.
				itemData.offsets[subIndex] = ByteUtil.readInt(recordBytes, 0);
				itemData.lengths[subIndex] = ByteUtil.readInt(recordBytes, 4);

				itemData.stateFlags[subIndex] = ByteUtil.readInt(recordBytes, 8);

				break;
			case 1:

				// cha.gnr uses fixed 10-byte records (6 label bytes and a 4-byte hit-point value),
				// so index 5 skips 50 bytes.
				index *= 10;
				reader = getClass().getResourceAsStream("/dat/cha.gnr");
				reader.skip(index);

				reader.read(itemData.labelData[subIndex], 0, 6);

				reader.read(headerBytes, 0, 4);
				itemData.hitPoints[subIndex] = ByteUtil.readInt(headerBytes, 0);
				break;

			case 3:

				reader = getClass().getResourceAsStream("/dat/anief.gaf");
				reader.read(headerBytes, 0, 2);
				// Header byte 1 sets the number of portrait rows and byte 0 sets the script
				// length. The rows are allocated but left null here.
				gameState.portraits = new Image[headerBytes[1]][];
				gameState.rowTotal = headerBytes[0];

				gameState.scriptBytes = new byte[headerBytes[0]];
				reader.read(gameState.scriptBytes, 0, headerBytes[0]);
				break;

			// item details
			case 5:

				// item.git stores a 4-byte count, then one whole column per field: codes and
				// positions as ints, four byte columns, then tileIds as shorts.
				reader = getClass().getResourceAsStream("/dat/item.git");

				reader.read(headerBytes, 0, 4);

				int count = ByteUtil.readInt(headerBytes, 0);

				itemData.loadedCount = count;
				itemData.codes = new int[count];
				itemData.positions = new int[count];

				itemData.rowData = new byte[count];
				itemData.passable = new byte[count];
				itemData.colData = new byte[count];
				itemData.blocked = new byte[count];

				itemData.tileIds = new short[count];

				recordBytes = null;
				// This count*4 buffer serves both int columns; the second read overwrites the
				// first after its values are copied.
				recordBytes = new byte[count * 4];

				reader.read(recordBytes, 0, count * 4);
				subIndex = 0;

				for (int entry = 0; entry < count; entry++) {

					itemData.codes[entry] = ByteUtil.readInt(recordBytes, subIndex);
					subIndex += 4;
				}

				reader.read(recordBytes, 0, count * 4);
				subIndex = 0;

				for (int entry = 0; entry < count; entry++) {

					itemData.positions[entry] = ByteUtil.readInt(recordBytes, subIndex);
					subIndex += 4;
					// Negative base values become 1, so the prices computed from positions in
					// kinds 20 and 21 are never negative.
					if (itemData.positions[entry] < 0) {

						itemData.positions[entry] = 1;
					}

				}

				reader.read(itemData.rowData, 0, count);
				reader.read(itemData.passable, 0, count);
				reader.read(itemData.colData, 0, count);
				reader.read(itemData.blocked, 0, count);
				recordBytes = null;
				// The final column uses two bytes per item, read with readShort at entry*2.
				recordBytes = new byte[count * 2];

				reader.read(recordBytes, 0, count * 2);

				for (int entry = 0; entry < count; entry++) {

					itemData.tileIds[entry] = ByteUtil.readShort(recordBytes
							, entry * 2);
				}

				break;

			// text entries from the .giu tables
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 20:
			case 21:
			case 22:
			case 24:
			case 25:
			case 26:
			case 27:
				recordBytes = null;

				// The item text kinds share one table, and the other kinds each use their own
				// file.
				if (kind == 10 || kind == 11 || kind == 20 || kind == 21 || kind == 27) {

					if (avatar != null) {
						reader = getClass().getResourceAsStream("/dat/item0.giu");
					} else {
						reader = getClass().getResourceAsStream("/dat/item.giu");
					}
				} else if(kind == 12) {

					reader = getClass().getResourceAsStream("/dat/cskill.giu");
				} else if (kind == 15) {

					reader = getClass().getResourceAsStream("/dat/point.giu");
				} else if (kind == 24) {

					reader = getClass().getResourceAsStream("/dat/hskill.giu");

				} else if (kind == 22) {

					reader = getClass().getResourceAsStream("/dat/help.giu");

				}
				else {
					// Kinds 13, 14, 25 and 26 reach this branch and read a numbered quest file, so
					// subIndex 2 opens /dat/quest2.giu.
					String name = "/dat/quest";
					name=name+""+subIndex;
					name=name+".giu";
					
					reader = getClass().getResourceAsStream(name);
				}

				reader.skip(index * 4);
				reader.read(headerBytes, 0, 4);

				// totalLength briefly holds the table offset and is reused below for the label's
				// byte count.
				totalLength = (int)ByteUtil.readInt(headerBytes, 0);
				reader.skip(totalLength);
				reader.read(headerBytes, 0, 1);// first read the data_length

				recordBytes = new byte[headerBytes[0]];
				reader.read(recordBytes, 0, headerBytes[0]);

				// From here totalLength is the label's length, which the toUtf8 call before the
				// line loop needs.
				totalLength = headerBytes[0];
				if (kind == 14) {

					// Kind 14 keeps only the label and stores it in slot flags of slotSet.items,
					// without building a message list.
					gameState.slotSet.items[flags] = null;

					gameState.slotSet.items[flags] = toUtf8(recordBytes, totalLength);

					break;
				} else if (kind == 27) {
					
					// Kind 27 likewise keeps only the label, so nothing after the label is read.
					itemData.label = null;
					itemData.label = toUtf8(recordBytes, totalLength);
					break;

				}
				// messages holds generatedLines made lines followed by fileLines lines from the file; the
				// read loop starts filling at generatedLines.
				itemData.messages = null;
				int generatedLines = 0;
				int fileLines = 0;

				// After the label, one byte gives the number of text lines stored in the file.
				reader.read(headerBytes, 0, 1);
				fileLines = headerBytes[0];
				int priceLines;

				if (kind == 11 || kind == 20 || kind == 21 || kind == 10) {
					// decodeFields(index) fills decodedFields. Value 0 selects the layout: 1 adds
					// equipment stat lines, 2 adds a level line, and any other value adds only the
					// optional price line.
					itemData.decodeFields(index);

					// shop lists keep the first line for the price
					if(kind>=20)
						priceLines = 1;
					else
						priceLines = 0;

					if (itemData.decodedFields[0] == 1) {
						if (itemData.decodedFields[2] == 8) {
							generatedLines = 3 + priceLines;
							itemData.counter = fileLines + generatedLines;
							itemData.messages = new String[itemData.counter];

							itemData.messages[priceLines]= "护身符";
							itemData.messages[1 + priceLines] = "设定 :";
							if (flags > 0) {
								// flags/100 selects the stat and flags%100 is the level passed to
								// optionBonus along with the item's blocked byte. For example,
								// flags 307 takes case 3 with level 7. Cases 6 and 7 multiply the
								// bonus by 10, and stat codes outside 1–9 append nothing.
								switch (flags / 100) {
								case 1:
									itemData.messages[1 + priceLines] = itemData.messages[1 + priceLines]
											+ "攻击 +"
											+ itemData.optionBonus(itemData.blocked[index], 
													(flags % 100));
									
									break;
								case 2:
									itemData.messages[1 + priceLines] = itemData.messages[1 + priceLines]
											+ "防御 +"
											+ itemData.optionBonus(itemData.blocked[index], 
													(flags % 100));
									
									break;
								case 3:
									itemData.messages[1 + priceLines] = itemData.messages[1 + priceLines]
											+ "暴击 +"
											+ itemData.optionBonus(itemData.blocked[index], 
													(flags % 100));
									break;
								case 4:
									itemData.messages[1 + priceLines] = itemData.messages[1 + priceLines]
											+ "抵抗 +"
											+ itemData.optionBonus(itemData.blocked[index], 
													(flags % 100));
									break;
								case 5:
									itemData.messages[1 + priceLines] = itemData.messages[1 + priceLines]
											+ "回避 +"
											+ itemData.optionBonus(itemData.blocked[index], 
													(flags % 100));
									break;
								case 6:
									itemData.messages[1 + priceLines] = itemData.messages[1 + priceLines]
											+ "体力 +"
											+ itemData.optionBonus(itemData.blocked[index], 
													(flags % 100)) * 10;
									break;
								case 7:
									itemData.messages[1 + priceLines] = itemData.messages[1 + priceLines]
											+ "内力 +"
											+ itemData.optionBonus(itemData.blocked[index], 
													(flags % 100)) * 10;
									break;
								case 8:
									itemData.messages[1 + priceLines] = itemData.messages[1 + priceLines]
											+ "力量 +"
											+ itemData.optionBonus(itemData.blocked[index], 
													(flags % 100));
									break;
								case 9:
									itemData.messages[1 + priceLines] = itemData.messages[1 + priceLines]
											+ "敏捷 +"
											+ itemData.optionBonus(itemData.blocked[index], 
													(flags % 100));
									break;
								}
							} else {

								// Without an option code the line ends in a literal 0.
								itemData.messages[1 + priceLines] = itemData.messages[1 + priceLines] + "0";
							}
							itemData.messages[2 + priceLines] = "";
							itemData.messages[2 + priceLines] = itemData.messages[2 + priceLines]
									+ "普通";
						
						} else {

							// Other equipment gets four made lines: grade, base stat with bonus,
							// enhancement level, and rarity with option.
							generatedLines = 4 + priceLines;
							itemData.counter = fileLines + generatedLines;
							itemData.messages = new String[itemData.counter];

							// A type-2 value of 6 builds an attack line through attackBonus; any
							// other value builds a defense line through defenseBonus.
							if(itemData.decodedFields[2]==6){
								// tileIds packs the grade in decimal: 23 shows tens 2 and units 3
								// with both labels, while 7 shows only the units value.
								if (itemData.tileIds[index] / 10 > 0)
									itemData.messages[0 + priceLines] = ""+ itemData.tileIds[index] / 10 + " 段 "
									+ itemData.tileIds[index] % 10 + " 级";
								else{
									itemData.messages[0 + priceLines] = ""+ itemData.tileIds[index] % 10
									+ " 级";
								}

							itemData.messages[1 + priceLines] = "攻: ";

							itemData.messages[1 + priceLines] = itemData.messages[1 + priceLines]
									+ ""
									+ ByteUtil.toUnsigned(itemData.rowData[index]);

							itemData.messages[1 + priceLines] = itemData.messages[1 + priceLines]
									+ " +"
									+ itemData.attackBonus(itemData.blocked[index], 
											subIndex);
							}else{
								if (itemData.tileIds[index] / 10 > 0)
									itemData.messages[0 + priceLines] = ""	+ itemData.tileIds[index] / 10 + " 段 "
									+ itemData.tileIds[index] % 10 + " 级";
								else{
									itemData.messages[0 + priceLines] = ""+ itemData.tileIds[index] % 10
									+ " 级";
								}

							itemData.messages[1 + priceLines] = "防: ";

							itemData.messages[1 + priceLines] = itemData.messages[1 + priceLines]
									+ ""
									+ ByteUtil.toUnsigned(itemData.rowData[index]);

							itemData.messages[1 + priceLines] = itemData.messages[1 + priceLines]
									+ " +"
									+ itemData.defenseBonus(itemData.blocked[index], 
											subIndex);
							}
							
							itemData.messages[2 + priceLines] = "强化: "+subIndex;
							itemData.messages[3 + priceLines] = "";
			
							// The blocked byte also picks the rarity word for values 0–4, and
							// every bonus call above uses it as the first argument.
							switch (itemData.blocked[index]) {
							case 0:
								itemData.messages[3 + priceLines] = itemData.messages[3 + priceLines]
										+ "普通 ";
								break;
							case 1:
								itemData.messages[3 + priceLines] = itemData.messages[3 + priceLines]
										+ "珍贵 ";
								break;
							case 2:
								itemData.messages[3 + priceLines] = itemData.messages[3 + priceLines]
										+ "现金 ";
								break;
							case 3:
								itemData.messages[3 + priceLines] = itemData.messages[3 + priceLines]
										+ "传言 ";
								break;
							case 4:
								itemData.messages[3 + priceLines] = itemData.messages[3 + priceLines]
										+ "4 ";
								break;
							}

							// Same option decoding as the three-line layout, but each suffix
							// starts with a space because it follows the rarity word.
							if (flags > 0) {

								switch (flags / 100) {
								case 1:
									itemData.messages[3 + priceLines] = itemData.messages[3 + priceLines]
											+ " 攻击 +"
											+ itemData.optionBonus(itemData.blocked[index]
													, flags % 100);
									
									break;
								case 2:
									itemData.messages[3 + priceLines] = itemData.messages[3 + priceLines]
											+ " 防御 +"
											+ itemData.optionBonus(itemData.blocked[index]
													, flags % 100);
									
									break;
								case 3:
									itemData.messages[3 + priceLines] = itemData.messages[3 + priceLines]
											+ " 暴击 +"
											+ itemData.optionBonus(itemData.blocked[index]
													, flags % 100);
									break;
								case 4:
									itemData.messages[3 + priceLines] = itemData.messages[3 + priceLines]
											+ " 抵抗 +"
											+ itemData.optionBonus(itemData.blocked[index]
													, flags % 100);
									break;
								case 5:
									itemData.messages[3 + priceLines] = itemData.messages[3 + priceLines]
											+ " 回避 +"
											+ itemData.optionBonus(itemData.blocked[index]
													, flags % 100);
									break;
								case 6:
									itemData.messages[3 + priceLines] = itemData.messages[3 + priceLines]
											+ " 体力 +"
											+ itemData.optionBonus(itemData.blocked[index]
													, flags % 100) * 10;
									break;
								case 7:
									itemData.messages[3 + priceLines] = itemData.messages[3 + priceLines]
											+ " 内力 +"
											+ itemData.optionBonus(itemData.blocked[index]
													, flags % 100) * 10;
									break;
								case 8:
									itemData.messages[3 + priceLines] = itemData.messages[3 + priceLines]
											+ " 力量 +"
											+ itemData.optionBonus(itemData.blocked[index]
													, flags % 100);
									break;
								case 9:
									itemData.messages[3 + priceLines] = itemData.messages[3 + priceLines]
											+ " 敏捷 +"
											+ itemData.optionBonus(itemData.blocked[index]
													, flags % 100);
									break;
								}
							} else {

								itemData.messages[3 + priceLines] = itemData.messages[3 + priceLines]
										+ " 0";
							}
						}
					} else if (itemData.decodedFields[0] == 2) {
						// The level line shows decodedFields[1] plus one, so a stored 0 displays
						// as 1.
						generatedLines = priceLines + 1;
						itemData.counter = fileLines + generatedLines;
						itemData.messages = new String[itemData.counter];

						itemData.messages[priceLines] = "";

						itemData.messages[priceLines] = itemData.messages[priceLines]
								+ ""
								+ (itemData.decodedFields[1] + 1)
								+ " 等级";
					} else {

						// Only the price slot, if any, comes before the file lines.
						generatedLines = priceLines;
						itemData.counter = fileLines + generatedLines;
						itemData.messages = new String[itemData.counter];
					}

					if (kind == 20) {

						// Kind 20 divides first, then scales: base 1000 gives 800 for type 1 and
						// 250 otherwise, and with the discount 400 and 125.
						int priceDivisor = 1;
						if (discounted)
							priceDivisor = 2;

						if (itemData.decodedFields[0] == 1) {

							itemData.messages[0] = "价格: "
									+ (((itemData.positions[index] / priceDivisor) * 4 / 5));
						} else {

							itemData.messages[0] = "价格: "
									+ ((itemData.positions[index] / priceDivisor) / 4);
						}

					} else if (kind == 21) {

						// Kind 21 quotes the base times four (1000 gives 4000, or 2000 with the
						// discount). When the current slot set is of kind 3, the line also carries
						// computeItemChance(index).
						int priceDivisor = 1;
						if (discounted)
							priceDivisor = 2;

						if (gameState != null &&
								gameState.slotSet != null &&
								gameState.slotSet.kind == 3)

							itemData.messages[0] = "价格:"
									+ (((itemData.positions[index] / priceDivisor) * 4))
									+ " 令牌:"
									+ computeItemChance(index);

						else

							itemData.messages[0] = "价格:"
									+ ((itemData.positions[index] / priceDivisor) * 4);

					}

				} else {

					// Other text kinds keep only the file lines, except kind 13, which reserves a
					// made entry 0.
					itemData.counter = fileLines;
					generatedLines = 0;
					// entry 0 is left blank for kind 13
					if (kind == 13) {
						itemData.counter = fileLines + 1;
						generatedLines = 1;
					}
					itemData.messages = new String[itemData.counter];
				}

				// Reset before the label is rebuilt. The label is taken from the first record
				// string for every kind in this branch.
				itemData.tileFlags = 0;
				itemData.label = null;
				// Must run before the loop, which overwrites recordBytes. totalLength now holds the
				// label length.
				itemData.label = toUtf8(recordBytes, totalLength);

				// Each remaining line carries its own one-byte length prefix and fills the array
				// from generatedLines to counter.
				for (int line = generatedLines; line < itemData.counter; line++) {

					reader.read(headerBytes, 0, 1);// first read the data_length

					recordBytes = new byte[headerBytes[0]];
					reader.read(recordBytes, 0, headerBytes[0]);

					itemData.messages[line] = toUtf8(recordBytes, headerBytes[0]);
				}

				// For kind 13 the reserved slot becomes an empty string instead of staying null.
				if (kind == 13) {
					itemData.messages[0] = "";
				}

				break;

			case 16:

				// quest0.gqt uses fixed 48-byte records (4 header bytes then 11 ints), so index 2
				// skips 96 bytes.
				reader = getClass().getResourceAsStream("/dat/quest0.gqt");
				reader.skip(index * 48);
				reader.read(gameState.questHeader, 0, 4);

				recordBytes = new byte[44];
				reader.read(recordBytes, 0, 44);
				int offset = 0;

				for (int valueIndex = 0; valueIndex < 11; valueIndex++) {

					gameState.questValues[valueIndex] = ByteUtil.readInt(recordBytes, offset);

					offset += 4;

				}

				break;

			case 17:

				// Kind 17 reads a whole table: a count byte, count 4-byte codes, then count blocks
				// of 44 bytes, each holding 11 ints. Every quest flag starts cleared.
				if (questSet==0)
					reader = getClass().getResourceAsStream("/dat/quest1.gqt");
				else if (questSet==1)
					reader = getClass().getResourceAsStream("/dat/quest2.gqt");

				reader.read(headerBytes, 0, 1);// first read the data_length
				gameState.questCount = headerBytes[0];
				gameState.questFlags = new byte[headerBytes[0]];
				gameState.questCodes = new byte[headerBytes[0]][4];

				gameState.questData = new int[headerBytes[0]][11];

				for (int quest = 0; quest < gameState.questCount; quest++) {

					gameState.questFlags[quest] = 0;

					reader.read(gameState.questCodes[quest], 0, 4);
				}

				for (int quest = 0; quest < gameState.questCount; quest++) {

					recordBytes = null;
					recordBytes = new byte[44];
					reader.read(recordBytes, 0, 44);

					int bytePos = 0;
					for (int valueIndex = 0; valueIndex < 11; valueIndex++) {

						gameState.questData[quest][valueIndex] = ByteUtil.readInt(
								recordBytes, bytePos);

						bytePos += 4;
					}
				}
				break;

			case 19:

				// Found through the offset table. The 3-byte header holds the scene type (0 means
				// the current scene), the scene id (negative means none) and the entry count.
				reader = getClass().getResourceAsStream(
						"/dat/scenario.gsn");
				reader.skip(index * 4);
				reader.read(headerBytes, 0, 4);

				reader.skip(ByteUtil.readInt(headerBytes, 0));
				reader.read(headerBytes, 0, 3);

				// A negative id clears the entries except for record 0, which falls through to the
				// checks below.
				if (headerBytes[1] < 0 && index != 0) {

					gameState.sceneData.tileFlags = 0;

				} else {
					
					if (headerBytes[0] == 0) {

						// For type 0, a set id that differs from the current scene clears the
						// entries and stops.
						if ((headerBytes[1]) > -1 &&
								gameState.sceneId != (headerBytes[1])) {

							gameState.sceneData.tileFlags = 0;
							break;

						} else {
							
							// Otherwise the first empty flag slot receives 229-index unless flags
							// is 1. For index 4 that stores 225, which the byte cast holds as -31.
							// When all five slots are taken, none is written and loading
							// continues.
							for (int slot = 0; slot < 5; slot++) {
								
								if ((gameState.flagSlots[slot]) == 0 && flags!=1) {
									
									gameState.flagSlots[slot] = (byte) (229-index);

									break;
								}

							}
						}
							
					} else {

						boolean sceneFound = false;
						
						// For other types, the scene whose type and id both match gets the same
						// 229-index mark in sceneFlags. If no scene matches, the entries are
						// cleared.
						for (int scene = 0; scene < gameState.sceneCount; scene++) {
							if ((gameState.sceneTypes[scene]) == (headerBytes[0])&&
									 (headerBytes[1])>-1 && (gameState.sceneIds[scene]) == (headerBytes[1])) {

								sceneFound = true;

								gameState.sceneFlags[scene] = (byte) (229-index);

								break;
							}

						}
						
						if (!sceneFound) {
							
							gameState.sceneData.tileFlags = 0;
							break;
						}
					}
						
					// Each entry is 8 bytes: a name byte, an int at bytes 1–4, then count, flags
					// and animation bytes.
					gameState.sceneData.tileFlags = headerBytes[2];
					
					gameState.sceneData.names = new byte[headerBytes[2]];
					gameState.sceneData.tiles = new int[headerBytes[2]];
					gameState.sceneData.count = new byte[headerBytes[2]];
									
					gameState.sceneData.flags = new byte[headerBytes[2]];
					gameState.sceneData.animData = new byte[headerBytes[2]];

					for (int entry = 0; entry < gameState.sceneData.tileFlags; entry++) {

						recordBytes = null;
						recordBytes = new byte[8];
						reader.read(recordBytes, 0, 8);

						offset = 0;
						gameState.sceneData.names[entry] = recordBytes[0];

						gameState.sceneData.tiles[entry] = ByteUtil.readInt(recordBytes,
								1);

						gameState.sceneData.count[entry] = recordBytes[5];

						gameState.sceneData.flags[entry] = recordBytes[6];

						gameState.sceneData.animData[entry] = recordBytes[7];

					}
				}
				break;
				

			default:
				break;
			}
			// The stream is closed on the normal path, and the reference is set to null so the
			// finally block does not close it a second time.
			recordBytes = null;
			reader.close();
			reader = null;
		} catch (IOException ioexception) {
			// Read errors are printed and swallowed, so any arrays filled before the error stay
			// partly loaded.
			ioexception.printStackTrace();
		} finally {
			// This closes the stream when an exception skipped the normal close.
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
				}
			}
		}
		// Requests a collection to reclaim the temporary buffers.
		System.gc();
	}
	
}
