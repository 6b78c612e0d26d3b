import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Canvas that loads game tables from the /dat resources into itemData and gameState, picking the
 * file and record layout by a numeric kind.
 */
public class MainCanvas extends Canvas implements Runnable {

	int mode = 0;
	long startTime;
	long elapsedTime;
	/**
	 * When set, shop prices in kinds 20 and 21 are halved before the rest of the price math.
	 */
	boolean discounted = false;
	boolean busy = false;
	int selection;
	/**
	 * Picks the quest list for kind 17: 0 reads quest1.gqt, 1 reads quest2.gqt; no other value
	 * opens a file.
	 */
	int questSet = 0;

	String[] factionNames = { "南宫风", "银西花", "正道武林", "魔道武林" };

	FaceHost avatar;
	GameState gameState;
	ItemData itemData;

	public static int fillGate = 25333;
	
	/**
	 * Reads one record of the given kind. index selects the record, subIndex is the target slot,
	 * quest file number or enhancement level depending on kind, and flags carries an option code
	 * or slot number.
	 */
	public void loadResource(int kind, int index, int subIndex, int flags) {
		// Nothing is loaded unless fillGate equals this table entry.
		if (fillGate != Config.keyTable[11]) {
			return;
		}
		InputStream reader = null;
		int totalLength = 0;
		
		
		System.out.println(new StringBuffer().append("nKind ========= ")
				.append(kind).toString());
		System.out.println(new StringBuffer().append("nId -------------- ")
				.append(index).toString());
		System.out.println(new StringBuffer().append("nOption ********** ")
				.append(flags).toString());
		try {
			byte dargLen[] = new byte[4];
			byte drawData[] = (byte[]) null;
			switch (kind) {
			// character details
			case 0:

				reader = getClass().getResourceAsStream("/dat/cha.gcr");
				// The file opens with a table of 4-byte offsets. Each offset is counted from the
				// end of its own entry, so index 2 with offset 100 puts the record at byte
				// 2*4+4+100 = 112.
				reader.skip(index * 4);
				reader.read(dargLen, 0, 4);

				reader.skip(ByteUtil.readInt(dargLen, 0));
				// Length bytes are signed, so each string here holds 0 to 127 bytes.
				reader.read(dargLen, 0, 1);// first read the data_length
				drawData = new byte[dargLen[0]];
				reader.read(drawData, 0, (int) dargLen[0]);

				itemData.names[subIndex] = toUtf8(drawData, dargLen[0]);

				// After the name come 10 raw bytes, then three ints at 0, 4 and 8 in a 12-byte
				// block.
				reader.read(itemData.textData[subIndex], 0, 10);

				drawData = null;
				drawData = new byte[12];
				reader.read(drawData, 0, 12);

				itemData.offsets[subIndex] = ByteUtil.readInt(drawData, 0);
				itemData.lengths[subIndex] = ByteUtil.readInt(drawData, 4);

				itemData.stateFlags[subIndex] = ByteUtil.readInt(drawData, 8);

				break;
			case 1:

				// Fixed 10-byte records: 6 label bytes, then a 4-byte int.
				index *= 10;
				reader = getClass().getResourceAsStream("/dat/cha.gnr");
				reader.skip(index);

				reader.read(itemData.labelData[subIndex], 0, 6);

				reader.read(dargLen, 0, 4);
				itemData.hitPoints[subIndex] = ByteUtil.readInt(dargLen, 0);
				break;

			case 3:

				reader = getClass().getResourceAsStream("/dat/anief.gaf");
				// Two header bytes: [0] is the script length and row total, [1] is the portrait
				// count.
				reader.read(dargLen, 0, 2);
				gameState.portraits = new Image[dargLen[1]][];
				gameState.rowTotal = dargLen[0];

				gameState.scriptBytes = new byte[dargLen[0]];
				reader.read(gameState.scriptBytes, 0, dargLen[0]);
				break;

			// item details
			case 5:

				reader = getClass().getResourceAsStream("/dat/item.git");

				// Columnar layout: count, then count ints of codes, count ints of positions, four
				// count-byte arrays, then count shorts. The reads must stay in this order.
				reader.read(dargLen, 0, 4);

				int count = ByteUtil.readInt(dargLen, 0);

				itemData.loadedCount = count;
				itemData.codes = new int[count];
				itemData.positions = new int[count];

				itemData.rowData = new byte[count];
				itemData.passable = new byte[count];
				itemData.colData = new byte[count];
				itemData.blocked = new byte[count];

				itemData.tileIds = new short[count];

				drawData = null;
				drawData = new byte[count * 4];

				reader.read(drawData, 0, count * 4);
				subIndex = 0;

				for (int i1 = 0; i1 < count; i1++) {

					itemData.codes[i1] = ByteUtil.readInt(drawData, subIndex);
					subIndex += 4;
				}

				// The 4*count buffer is reused for the second int column.
				reader.read(drawData, 0, count * 4);
				subIndex = 0;

				for (int j1 = 0; j1 < count; j1++) {

					itemData.positions[j1] = ByteUtil.readInt(drawData, subIndex);
					subIndex += 4;
					// Negative positions become 1, so prices derived from them stay non-negative.
					if (itemData.positions[j1] < 0) {

						itemData.positions[j1] = 1;
					}

				}

				reader.read(itemData.rowData, 0, count);
				reader.read(itemData.passable, 0, count);
				reader.read(itemData.colData, 0, count);
				reader.read(itemData.blocked, 0, count);
				drawData = null;
				drawData = new byte[count * 2];

				reader.read(drawData, 0, count * 2);

				for (int k1 = 0; k1 < count; k1++) {

					itemData.tileIds[k1] = ByteUtil.readShort(drawData
							, k1 * 2);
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
				drawData = null;

				// Kind 14 matches no file test and, like 13, 25 and 26, reads quest<subIndex>.giu,
				// e.g. subIndex 3 opens /dat/quest3.giu.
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
					String name = "/dat/quest";
					name=name+""+subIndex;
					name=name+".giu";
					
					reader = getClass().getResourceAsStream(name);
				}

				// Same offset table as kind 0. A record is a length-prefixed label, a line count
				// byte, then that many length-prefixed lines.
				reader.skip(index * 4);
				reader.read(dargLen, 0, 4);

				totalLength = (int)ByteUtil.readInt(dargLen, 0);
				reader.skip(totalLength);
				reader.read(dargLen, 0, 1);// first read the data_length

				drawData = new byte[dargLen[0]];
				reader.read(drawData, 0, dargLen[0]);

				totalLength = dargLen[0];
				if (kind == 14) {

					gameState.slotSet.items[flags] = null;

					// Kinds 14 and 27 keep only the label and skip the line list.
					gameState.slotSet.items[flags] = toUtf8(drawData, totalLength);

					break;
				} else if (kind == 27) {
					
					itemData.label = null;
					itemData.label = toUtf8(drawData, totalLength);
					break;

				}
				// messages holds k1 generated lines followed by the i2 lines from the file; the
				// read loop starts filling at k1.
				itemData.messages = null;
				int k1 = 0;
				int i2 = 0;

				reader.read(dargLen, 0, 1);
				i2 = dargLen[0];
				int j2;

				if (kind == 11 || kind == 20 || kind == 21 || kind == 10) {
					itemData.decodeFields(index);

					// shop lists keep the first line for the price
					if(kind>=20)
						j2 = 1;
					else
						j2 = 0;

					if (itemData.decodedFields[0] == 1) {
						if (itemData.decodedFields[2] == 8) {
							k1 = 3 + j2;
							itemData.counter = i2 + k1;
							itemData.messages = new String[itemData.counter];

							itemData.messages[j2]= "护身符";
							itemData.messages[1 + j2] = "设定 :";
							if (flags > 0) {
								// flags/100 picks the bonus stat and flags%100 its level, so 305
								// means stat 3 at level 5. Stats 6 and 7 show ten times the bonus.
								// flags of 0 or less shows 0.
								switch (flags / 100) {
								case 1:
									itemData.messages[1 + j2] = itemData.messages[1 + j2]
											+ "攻击 +"
											+ itemData.optionBonus(itemData.blocked[index], 
													(flags % 100));
									
									break;
								case 2:
									itemData.messages[1 + j2] = itemData.messages[1 + j2]
											+ "防御 +"
											+ itemData.optionBonus(itemData.blocked[index], 
													(flags % 100));
									
									break;
								case 3:
									itemData.messages[1 + j2] = itemData.messages[1 + j2]
											+ "暴击 +"
											+ itemData.optionBonus(itemData.blocked[index], 
													(flags % 100));
									break;
								case 4:
									itemData.messages[1 + j2] = itemData.messages[1 + j2]
											+ "抵抗 +"
											+ itemData.optionBonus(itemData.blocked[index], 
													(flags % 100));
									break;
								case 5:
									itemData.messages[1 + j2] = itemData.messages[1 + j2]
											+ "回避 +"
											+ itemData.optionBonus(itemData.blocked[index], 
													(flags % 100));
									break;
								case 6:
									itemData.messages[1 + j2] = itemData.messages[1 + j2]
											+ "体力 +"
											+ itemData.optionBonus(itemData.blocked[index], 
													(flags % 100)) * 10;
									break;
								case 7:
									itemData.messages[1 + j2] = itemData.messages[1 + j2]
											+ "内力 +"
											+ itemData.optionBonus(itemData.blocked[index], 
													(flags % 100)) * 10;
									break;
								case 8:
									itemData.messages[1 + j2] = itemData.messages[1 + j2]
											+ "力量 +"
											+ itemData.optionBonus(itemData.blocked[index], 
													(flags % 100));
									break;
								case 9:
									itemData.messages[1 + j2] = itemData.messages[1 + j2]
											+ "敏捷 +"
											+ itemData.optionBonus(itemData.blocked[index], 
													(flags % 100));
									break;
								}
							} else {

								itemData.messages[1 + j2] = itemData.messages[1 + j2] + "0";
							}
							itemData.messages[2 + j2] = "";
							itemData.messages[2 + j2] = itemData.messages[2 + j2]
									+ "普通";
						
						} else {

							// Four generated lines: rank, base value with bonus, enhancement level
							// taken from subIndex, then grade and option.
							k1 = 4 + j2;
							itemData.counter = i2 + k1;
							itemData.messages = new String[itemData.counter];

							if(itemData.decodedFields[2]==6){
								// tileIds holds two digits: 23 shows "2 段 3 级" and 7 shows only "7
								// 级".
								if ((int) itemData.tileIds[index] / 10 > 0)
									itemData.messages[0 + j2] = ""+ itemData.tileIds[index] / 10 + " 段 "
									+ itemData.tileIds[index] % 10 + " 级";
								else{
									itemData.messages[0 + j2] = ""+ itemData.tileIds[index] % 10
									+ " 级";
								}

							itemData.messages[1 + j2] = "攻: ";

							itemData.messages[1 + j2] = itemData.messages[1 + j2]
									+ ""
									+ ByteUtil.toUnsigned(itemData.rowData[index]);

							itemData.messages[1 + j2] = itemData.messages[1 + j2]
									+ " +"
									+ itemData.attackBonus(itemData.blocked[index], 
											subIndex);
							}else{
								if ((int) itemData.tileIds[index] / 10 > 0)
									itemData.messages[0 + j2] = ""	+ itemData.tileIds[index] / 10 + " 段 "
									+ itemData.tileIds[index] % 10 + " 级";
								else{
									itemData.messages[0 + j2] = ""+ itemData.tileIds[index] % 10
									+ " 级";
								}

							itemData.messages[1 + j2] = "防: ";

							itemData.messages[1 + j2] = itemData.messages[1 + j2]
									+ ""
									+ ByteUtil.toUnsigned(itemData.rowData[index]);

							itemData.messages[1 + j2] = itemData.messages[1 + j2]
									+ " +"
									+ itemData.defenseBonus(itemData.blocked[index], 
											subIndex);
							}
							
							itemData.messages[2 + j2] = "强化: "+subIndex;
							itemData.messages[3 + j2] = "";
			
							// Only grades 0 to 4 add text; any other value leaves this line empty
							// apart from the option.
							switch (itemData.blocked[index]) {
							case 0:
								itemData.messages[3 + j2] = itemData.messages[3 + j2]
										+ "普通 ";
								break;
							case 1:
								itemData.messages[3 + j2] = itemData.messages[3 + j2]
										+ "珍贵 ";
								break;
							case 2:
								itemData.messages[3 + j2] = itemData.messages[3 + j2]
										+ "现金 ";
								break;
							case 3:
								itemData.messages[3 + j2] = itemData.messages[3 + j2]
										+ "传言 ";
								break;
							case 4:
								itemData.messages[3 + j2] = itemData.messages[3 + j2]
										+ "4 ";
								break;
							}

							if (flags > 0) {

								switch (flags / 100) {
								case 1:
									itemData.messages[3 + j2] = itemData.messages[3 + j2]
											+ " 攻击 +"
											+ itemData.optionBonus(itemData.blocked[index]
													, flags % 100);
									
									break;
								case 2:
									itemData.messages[3 + j2] = itemData.messages[3 + j2]
											+ " 防御 +"
											+ itemData.optionBonus(itemData.blocked[index]
													, flags % 100);
									
									break;
								case 3:
									itemData.messages[3 + j2] = itemData.messages[3 + j2]
											+ " 暴击 +"
											+ itemData.optionBonus(itemData.blocked[index]
													, flags % 100);
									break;
								case 4:
									itemData.messages[3 + j2] = itemData.messages[3 + j2]
											+ " 抵抗 +"
											+ itemData.optionBonus(itemData.blocked[index]
													, flags % 100);
									break;
								case 5:
									itemData.messages[3 + j2] = itemData.messages[3 + j2]
											+ " 回避 +"
											+ itemData.optionBonus(itemData.blocked[index]
													, flags % 100);
									break;
								case 6:
									itemData.messages[3 + j2] = itemData.messages[3 + j2]
											+ " 体力 +"
											+ itemData.optionBonus(itemData.blocked[index]
													, flags % 100) * 10;
									break;
								case 7:
									itemData.messages[3 + j2] = itemData.messages[3 + j2]
											+ " 内力 +"
											+ itemData.optionBonus(itemData.blocked[index]
													, flags % 100) * 10;
									break;
								case 8:
									itemData.messages[3 + j2] = itemData.messages[3 + j2]
											+ " 力量 +"
											+ itemData.optionBonus(itemData.blocked[index]
													, flags % 100);
									break;
								case 9:
									itemData.messages[3 + j2] = itemData.messages[3 + j2]
											+ " 敏捷 +"
											+ itemData.optionBonus(itemData.blocked[index]
													, flags % 100);
									break;
								}
							} else {

								itemData.messages[3 + j2] = itemData.messages[3 + j2]
										+ " 0";
							}
						}
					} else if (itemData.decodedFields[0] == 2) {
						k1 = j2 + 1;
						itemData.counter = i2 + k1;
						itemData.messages = new String[itemData.counter];

						itemData.messages[j2] = "";

						itemData.messages[j2] = itemData.messages[j2]
								+ ""
								+ (itemData.decodedFields[1] + 1)
								+ " 等级";
					} else {

						k1 = j2;
						itemData.counter = i2 + k1;
						itemData.messages = new String[itemData.counter];
					}

					if (kind == 20) {

						int j3 = 1;
						if (discounted)
							j3 = 2;

						if (itemData.decodedFields[0] == 1) {

							// Integer math, divided first: positions 1000 gives 800, or 400 when
							// discounted. Other items divide by 4, giving 250 or 125.
							itemData.messages[0] = "价格: "
									+ (((itemData.positions[index] / j3) * 4 / 5));
						} else {

							itemData.messages[0] = "价格: "
									+ ((itemData.positions[index] / j3) / 4);
						}

					} else if (kind == 21) {

						int k3 = 1;
						if (discounted)
							k3 = 2;

						if (gameState != null &&
								gameState.slotSet != null &&
								gameState.slotSet.kind == 3)

							itemData.messages[0] = "价格:"
									+ (((itemData.positions[index] / k3) * 4))
									+ " 令牌:"
									+ computeItemChance(index);

						else

							itemData.messages[0] = "价格:"
									+ ((itemData.positions[index] / k3) * 4);

					}

				} else {

					itemData.counter = i2;
					k1 = 0;
					// entry 0 is left blank for kind 13
					if (kind == 13) {
						// For kind 13 slot 0 is skipped by the read loop and set to "" afterwards
						// so it is never null.
						itemData.counter = i2 + 1;
						k1 = 1;
					}
					itemData.messages = new String[itemData.counter];
				}

				itemData.tileFlags = 0;
				itemData.label = null;
				// Must run before the loop, which overwrites drawData. totalLength now holds the
				// label length.
				itemData.label = toUtf8(drawData, totalLength);

				for (int l2 = k1; l2 < itemData.counter; l2++) {

					reader.read(dargLen, 0, 1);// first read the data_length

					drawData = new byte[dargLen[0]];
					reader.read(drawData, 0, dargLen[0]);

					itemData.messages[l2] = toUtf8(drawData, dargLen[0]);
				}

				if (kind == 13) {
					itemData.messages[0] = "";
				}

				break;

			case 16:

				reader = getClass().getResourceAsStream("/dat/quest0.gqt");
				// Fixed 48-byte records: a 4-byte header, then 11 ints.
				reader.skip(index * 48);
				reader.read(gameState.questHeader, 0, 4);

				drawData = new byte[44];
				reader.read(drawData, 0, 44);
				int offset = 0;
				int x = 40;

				for (int i3 = 0; i3 < 11; i3++) {

					gameState.questValues[i3] = ByteUtil.readInt(drawData, offset);

					offset += 4;

				}

				break;

			case 17:

				if (questSet==0)
					reader = getClass().getResourceAsStream("/dat/quest1.gqt");
				else if (questSet==1)
					reader = getClass().getResourceAsStream("/dat/quest2.gqt");

				reader.read(dargLen, 0, 1);// first read the data_length
				gameState.questCount = dargLen[0];
				// Count byte, then count 4-byte codes, then count 44-byte blocks of 11 ints each.
				// All quest flags start at 0.
				gameState.questFlags = new byte[dargLen[0]];
				gameState.questCodes = new byte[dargLen[0]][4];

				gameState.questData = new int[dargLen[0]][11];

				for (int j3 = 0; j3 < gameState.questCount; j3++) {

					gameState.questFlags[j3] = 0;

					reader.read(gameState.questCodes[j3], 0, 4);
				}

				for (int k3 = 0; k3 < gameState.questCount; k3++) {

					drawData = null;
					drawData = new byte[44];
					reader.read(drawData, 0, 44);

					int i4 = 0;
					for (int k4 = 0; k4 < 11; k4++) {

						gameState.questData[k3][k4] = ByteUtil.readInt(
								drawData, i4);

						i4 += 4;
					}
				}
				break;

			case 19:

				reader = getClass().getResourceAsStream(
						"/dat/scenario.gsn");
				reader.skip(index * 4);
				reader.read(dargLen, 0, 4);

				reader.skip(ByteUtil.readInt(dargLen, 0));
				// Three header bytes: [0] type, [1] id, [2] entry count. tileFlags = 0 means no
				// entries were loaded.
				reader.read(dargLen, 0, 3);

				// A negative id loads nothing, except for record 0.
				if (dargLen[1] < 0 && index != 0) {

					gameState.sceneData.tileFlags = 0;

				} else {
					
					if (dargLen[0] == 0) {

						if ((dargLen[1]) > -1 &&
								gameState.sceneId != (dargLen[1])) {

							gameState.sceneData.tileFlags = 0;
							break;

						} else {
							
							// Type 0 records 229-index in the first zero slot of five, unless
							// flags is 1. If all five are taken, nothing is recorded but entries
							// still load.
							for (int i4 = 0; i4 < 5; i4++) {
								
								if ((gameState.flagSlots[i4]) == 0 && flags!=1) {
									
									gameState.flagSlots[i4] = (byte) (229-index);

									break;
								}

							}
						}
							
					} else {

						boolean inTeam = false;
						
						for (int i4 = 0; i4 < gameState.sceneCount; i4++) {
							// The record loads only if a scene with the same type and a
							// non-negative matching id exists.
							if ((gameState.sceneTypes[i4]) == (dargLen[0])&&
									 (dargLen[1])>-1 && (gameState.sceneIds[i4]) == (dargLen[1])) {

								inTeam = true;

								gameState.sceneFlags[i4] = (byte) (229-index);

								break;
							}

						}
						
						if (!inTeam) {
							
							gameState.sceneData.tileFlags = 0;
							break;
						}
					}
						
					gameState.sceneData.tileFlags = (int) (dargLen[2]);
					
					gameState.sceneData.names = new byte[dargLen[2]];
					gameState.sceneData.tiles = new int[dargLen[2]];
					gameState.sceneData.count = new byte[dargLen[2]];
									
					gameState.sceneData.flags = new byte[dargLen[2]];
					gameState.sceneData.animData = new byte[dargLen[2]];

					for (int j4 = 0; j4 < gameState.sceneData.tileFlags; j4++) {

						drawData = null;
						drawData = new byte[8];
						// 8-byte entry: a byte, an int at offset 1, then bytes 5, 6 and 7.
						reader.read(drawData, 0, 8);

						offset = 0;
						gameState.sceneData.names[j4] = drawData[0];

						gameState.sceneData.tiles[j4] = ByteUtil.readInt(drawData,
								1);

						gameState.sceneData.count[j4] = drawData[5];

						gameState.sceneData.flags[j4] = drawData[6];

						gameState.sceneData.animData[j4] = drawData[7];

					}
				}
				break;
				

			default:
				break;
			}
			drawData = null;
			// Nulled after closing so finally does not close it a second time. On IOException
			// finally still closes it.
			reader.close();
			reader = null;
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
				}
			}
		}
		// Frees the temporary buffers after each load.
		System.gc();
	}
	
}
