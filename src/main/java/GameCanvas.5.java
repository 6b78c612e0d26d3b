import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
	int tick = 0;
	long startTime;
	private static String savePrefix;
	Font font;
	boolean dialogShown = false;
	boolean drawOverlayPending = false;

	boolean altFace = false;
	boolean paused = false;

	boolean evaEdition = false;
	boolean finished = false;
	int screenHeight;
	byte gameStage = 0;
	int digitCursor = 0;
	int coins = 0;
	int entryCount = 36;
	int equipCapacity = 12;
	int animFrame = 0;
	int defenseBonus2 = 0;
	int currentPage = 0;
	int saveSlot;
	int[] itemIds;
	int[] entryTypes;
	int[] costs;
	int[] shopIds;
	int[] altItemIds;
	int[] equipCounts;
	int[] charStats = (int[]) null;
	int[] charMp;
	int[] charAtk;
	byte dialogMode2 = 0;
	byte[] groupTypes;
	int[] attackBonus;
	int[] defenseBonus;
	int hoverButton = -1;
	int centerX;
	int baseY;
	byte[] optionValues = new byte[14];
	Graphics graphics;
	Random random;
	SoundPlayer soundPlayer;
	DataManager gameData;
	byte[] mapData;
	byte[] faceIds;
	int[] frameTimes;
	int hitLeft;
	int hitIndex;
	int hitRight;
	int dialogMode;
	Enemy[] enemies;
	boolean inDialog = false;
	Image[] cursorImages;
	Image[] buttonImages;
	String[] dialogTexts;
	boolean firstLoad = true;
	boolean autoAdvance = true;
	int fileSize;
	byte cursorDir = 0;
	int mapIndex = 0;
	char[][][] textPages;
	int[] attackValues;
	int dataVersion = 0;
	int dataSize = 0;

	// Each method runs only while its key matches the entry in Config.settingLabels.
	public static int charStatsKey = 34303;
	public static int gateReleaseKey = 56152;
	public static int gateDialog = 18994;
	public static int arrayKey = 61513;
	public static int drawKey = 56691;

	public void drawCredits() {
		if (charStatsKey != Config.settingLabels[8]) {
			return;
		}
		String[] ss = { "Nha xuat ban:", "Vh by demoteam (forum.example)", "Phat trien cong nghe", "Phat trien:",
				"Demo Studio", "Tu van cong nghe", "(dien dan", "Demo)", "URL :", "Forum.example", "Vh by:",
				"demoteam", "Dien thoai", "Demoteam", "" };
		this.graphics.setColor(16252878);

		// Each page shows five strings, so the 15 entries give pages 0 to 2, matching the "/3"
		// label.
		for (int line = hoverButton * 5; line < hoverButton * 5 + 5; line++) {
			this.graphics.drawString(ss[line], 55, 119 + 20 * (line % 5) - 16, 0);
		}

		Graphics graphics = this.graphics;
		String pageText = new StringBuffer().append("(").append(hoverButton + 1).append("/").append("3)").toString();
		int x = centerX;
		int y = baseY + 45;
		Graphics graphics1 = this.graphics;
		Graphics graphics2 = this.graphics;
		graphics.drawString(pageText, x, y, 0x10 | 1);
	}

	public void advancePage() {
		if (drawKey != Config.settingLabels[13]) {
			return;
		}

		// Two lines per page: an entry of 5 lines advances after the third call (hitLeft 6 >= 5).
		hitLeft += 2;

		if (hitLeft >= attackValues[hitIndex]) {
			hitLeft = 0;
			hitIndex++;

			if (hitIndex >= hitRight) {
				this.resetDialog();
			} else if (hitLeft >= attackValues[hitIndex]) {
				this.advancePage();
			}
		}
	}

	public void resetDialog() {
		if (arrayKey != Config.settingLabels[11]) {
			return;
		}
		int counter = 0;

		if (gameData.sceneId == 21 && dialogMode == 1) {
			counter = 0;

			int mode;

			if (altFace) {
				mode = 1;
			} else {
				mode = 5;
			}

			gameData.setSceneMode(mode);
			gameData.sceneFlag = 1;
			this.setDialogMessage(7, 0);
		} else if (dialogMode > 0 && dialogMode < 3) {
			gameData.finishDialog();
		} else if (dialogMode == -2) {
			this.firstLoad = true;
			this.autoAdvance = true;
			this.changeState(9);
		}

		if (gameData.refreshPending) {
			gameData.refresh();
			gameData.refreshPending = false;
		}

		// Releasing every per-dialog table and dialogMode -1 together mark that no dialog is
		// loaded.
		this.attackValues = (int[]) null;
		this.textPages = (char[][][]) null;
		dialogMode = -1;
		this.inDialog = false;
		this.frameTimes = (int[]) null;
		this.mapData = (byte[]) null;
		this.enemies = (Enemy[]) null;

		// These bounds assume the cache arrays hold at least 11, 107 and 16 slots.
		for (int idx = 0; idx < 11; idx++) {
			this.cursorImages[idx] = (Image) null;
		}

		for (int idx = 0; idx < 107; idx++) {
			this.dialogTexts[idx] = (String) null;
		}

		for (int idx = 0; idx < 16; idx++) {
			this.buttonImages[idx] = (Image) null;
		}

		System.gc();
	}

	public void loadChunk(int kind, int index) {
		if (gateDialog != Config.settingLabels[10]) {
			return;
		}

		// Negative indices, such as the -1 used for entries with no speaker, load nothing.
		if (index < 0) {
			return;
		}

		System.gc();
		InputStream stream = (InputStream) null;

		try {
			byte[] buf = new byte[4];

			if (kind < 100) {
				dialogMode = kind;

				// The hero state is saved even when the check below then skips loading, and
				// dialogMode is already changed by then.
				if (dialogMode == 1 || dialogMode == 2) {
					this.gameData.savedHeroState = this.gameData.hero.state;
				}

				if (this.gameData != null && this.gameData.gameMode == 3 && this.gameData.panel.visible) {
					stream = null;
					return;
				}

				this.tick = index;
				Class cls = this.getClass();
				String path = "/dat/talk.gtr";
				Class owner = cls;
				Object marker = null;
				Object marker1 = null;
				stream = DataManager.openResource(owner, path);

				// The file starts with a table of 4-byte offsets, one per entry.
				stream.skip(index * 4);
				stream.read(buf, 0, 4);
				stream.skip(ByteUtil.readInt(buf, 0));
				stream.read(buf, 0, 1);
				this.hitRight = buf[0];
				this.textPages = new char[this.hitRight][][];
				this.frameTimes = new int[this.hitRight];
				this.mapData = new byte[this.hitRight];
				this.enemies = new Enemy[this.hitRight];

				this.attackValues = new int[this.hitRight];
				for (int entry = 0; entry < this.hitRight; entry++) {
					stream.read(buf, 0, 1);
					this.frameTimes[entry] = ByteUtil.unsignedByte(buf[0]);

					// The byte is read unsigned, so 255 marks an entry with no speaker.
					if (this.frameTimes[entry] > 254) {
						this.frameTimes[entry] = -1;
					}

					stream.read(buf, 0, 2);

					int header = ByteUtil.readShort(buf, 0);

					// Above 60000 means no map data; otherwise the last digit is the map value and
					// the next three digits the enemy id, so 1234 gives map 4 and enemy 123.
					if (header > 60000) {
						this.mapData[entry] = -1;
					} else {
						this.mapData[entry] = (byte) (header % 10);
					}

					if (dialogMode > -1) {
						this.enemies[entry] = this.gameData.getEnemy(header % 10000 / 10);
					}

					stream.read(buf, 0, 1);

					byte count = buf[0];

					this.textPages[entry] = new char[count][];
					this.attackValues[entry] = count;

					for (int line = 0; line < count; line++) {
						int step = 1;
						stream.read(buf, 0, 1);
						Object marker2 = null;

						byte[] textBytes = new byte[buf[0]];

						stream.read(textBytes, 0, textBytes.length);

						String text = this.decodeModifiedUtf8(textBytes, buf[0]).trim();
						this.textPages[entry][line] = new char[text.length()];
						text.getChars(0, text.length(), this.textPages[entry][line], 0);
					}
				}

				stream.close();
				Object marker2 = null;
				Object marker3 = null;

				// Speaker texts load only after this stream is closed, so the recursive call never
				// holds two resource streams open; each speaker index is fetched once.
				if (dialogMode > -1) {
					for (int entry = 0; entry < this.hitRight; entry++) {
						if (this.frameTimes[entry] > -1 && this.dialogTexts[this.frameTimes[entry]] == null) {
							this.loadChunk(100, this.frameTimes[entry]);
						}
					}
				}

				if (this.firstLoad) {
					this.inDialog = false;
				} else {
					this.inDialog = true;
				}

				this.hitLeft = 0;
				this.hitIndex = 0;
			} else {
				Class cls = this.getClass();
				String path = "/dat/face.gfr";
				Class owner = cls;
				Object marker = null;
				Object marker1 = null;
				stream = DataManager.openResource(owner, path);

				stream.skip(index * 4);
				stream.read(buf, 0, 4);
				stream.skip(ByteUtil.readInt(buf, 0));
				stream.read(buf, 0, 1);

				// The length byte is signed, so a text here holds at most 127 bytes.
				byte[] textBytes = new byte[buf[0]];

				stream.read(textBytes, 0, buf[0]);
				this.dialogTexts[index] = this.decodeModifiedUtf8(textBytes, buf[0]);
				stream.read(buf, 0, 1);
				this.faceIds[index] = buf[0];
				stream.close();
				Object marker2 = null;
				Object marker3 = null;

				// A face id of -1 means the speaker has no portrait.
				if (this.faceIds[index] > -1) {
					if (this.cursorImages[this.faceIds[index]] == null) {
						this.loadImages(13, "c/face.ida", this.faceIds[index], this.faceIds[index]);
					}

					// Hero images come in groups of four: index 6 loads group 4.
					if (index < 16 && this.buttonImages[index] == null) {
						this.loadImages(17, "c/hero.ida", index, index / 4 * 4);
					}
				}
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (Exception ex) {
			}
		}

		System.gc();
	}

	public int randomRange(int from, int to) {
		if (arrayKey != Config.settingLabels[11]) {
			return 0;
		}

		// Equal bounds return 0, not from.
		if (from == to) {
			return 0;
		}

		// The unsigned shift keeps the dividend non-negative, so the sign of the result follows
		// it: randomRange(3, 8) takes % -5, giving 0..4, then 3..7. The range always starts at
		// from, in either argument order.
		return (this.random.nextInt() >>> 1) % (from - to) + from;
	}

	public final void loadOrSaveSettings(int mode) {
		if (gateDialog != Config.settingLabels[10]) {
			return;
		}

		switch (mode) {
		case 1:
			byte[] saved = ByteUtil.loadRecord(new StringBuffer().append(savePrefix).append(".mcf").toString(), -1, -1);

			if (saved != null) {
				// The stored record must hold at least 14 bytes.
				System.arraycopy(saved, 0, this.optionValues, 0, 14);
			} else {
				// With no settings record yet, defaults are written back immediately; bytes 8 to
				// 13 are the two save markers per slot, all 0 meaning no saves.
				this.optionValues[0] = 1;
				this.optionValues[1] = 1;
				this.optionValues[2] = 1;
				this.optionValues[3] = 1;
				this.optionValues[4] = 1;

				if (this.evaEdition) {
					this.optionValues[5] = 1;
				} else {
					this.optionValues[5] = 0;
				}

				this.optionValues[6] = 0;
				this.optionValues[7] = 0;
				this.optionValues[8] = 0;
				this.optionValues[9] = 0;
				this.optionValues[10] = 0;
				this.optionValues[11] = 0;
				this.optionValues[12] = 0;
				this.optionValues[13] = 0;
				this.loadOrSaveSettings(2);
			}

			break;

		case 2:
			ByteUtil.saveRecord(new StringBuffer().append(savePrefix).append(".mcf").toString(), -1, -1,
					this.optionValues, 0, this.optionValues.length);
		}

		// Settings reach the sound player after every call, whatever the mode.
		Object marker = null;
		this.soundPlayer.applySettings(this.optionValues);
	}

	public void saveSlotData(int mode) {
		if (arrayKey != Config.settingLabels[11]) {
			return;
		}
		int spare = 0;
		int pos = 0;
		spare = 0;

		String fileName = new StringBuffer().append(savePrefix).append("1.s").toString();
		int fileType;

		// Two record copies per slot; write the one not marked current.
		if (this.optionValues[9 + this.saveSlot * 2] == 2) {
			fileType = 3;
		} else {
			fileType = 4;
		}

		// 10 header bytes, 12 for three ints, 5 members of 7 bytes and one count byte make 58;
		// each entry adds 7, so 36 entries give 310 bytes.
		byte[] data = new byte[58 + this.entryCount * 7];

		if (mode == 0) {
			ByteUtil.writeInt(data, pos, this.currentPage);
			pos += 4;
			ByteUtil.writeInt(data, pos, this.gameData.hero.location);
			pos += 4;
			data[pos++] = this.cursorDir;
			data[pos++] = this.gameData.sceneId;
		} else {
			// Non-zero modes take the header from the slot's cached row in shopIds, five ints per
			// slot, with element 0 marking the row as filled.
			ByteUtil.writeInt(data, pos, this.shopIds[1 + this.saveSlot * 5]);
			pos += 4;
			ByteUtil.writeInt(data, pos, this.shopIds[2 + this.saveSlot * 5]);
			pos += 4;
			data[pos++] = (byte) this.shopIds[3 + this.saveSlot * 5];
			data[pos++] = (byte) this.shopIds[4 + this.saveSlot * 5];
			this.shopIds[0 + this.saveSlot * 5] = 1;

			// Mode 2 only refreshes the cached row and writes nothing.
			if (mode == 2) {
				Object marker = null;
				return;
			}
		}

		ByteUtil.writeInt(data, pos, this.mapIndex);
		pos += 4;
		ByteUtil.writeInt(data, pos, this.animFrame);
		pos += 4;
		ByteUtil.writeInt(data, pos, this.defenseBonus2);
		pos += 4;

		for (int idx = 0; idx < 5; idx++) {
			ByteUtil.writeInt(data, pos, this.charStats[idx]);
			pos += 4;
			data[pos++] = (byte) this.charMp[idx];
			ByteUtil.writeShort(data, pos, this.charAtk[idx]);
			pos += 2;
		}

		// Stored as a signed byte and read back that way, so the count round-trips only up to 127.
		data[pos++] = (byte) this.entryCount;

		for (int idx = 0; idx < this.entryCount; idx++) {
			ByteUtil.writeInt(data, pos, this.itemIds[idx]);
			pos += 4;
			data[pos++] = (byte) this.entryTypes[idx];
			ByteUtil.writeShort(data, pos, this.costs[idx]);
			pos += 2;
		}

		ByteUtil.saveRecord(fileName, this.saveSlot, fileType, data, 0, data.length);
		Object marker = null;

		// Only a full save flips the main-record marker; it moves 0 to 2, which is what
		// hasSlotSave treats as an existing save, and it decides the type saveGameState writes
		// next.
		if (mode == 0) {
			if (this.optionValues[8 + this.saveSlot * 2] == 2) {
				this.optionValues[8 + this.saveSlot * 2] = 1;
			} else {
				this.optionValues[8 + this.saveSlot * 2] = 2;
			}
		}

		// Marker 1 means copy 3 is the current one and 2 means copy 4; loadSlot reads by the same
		// mapping, and 0 writes copy 4.
		if (this.optionValues[9 + this.saveSlot * 2] == 2) {
			this.optionValues[9 + this.saveSlot * 2] = 1;
		} else {
			this.optionValues[9 + this.saveSlot * 2] = 2;
		}

		// The flipped markers are persisted at once so the next load picks the copy just written.
		this.loadOrSaveSettings(2);
	}

	public void saveGameState() {
		if (charStatsKey != Config.settingLabels[8]) {
			return;
		}
		int spare = 0;
		spare = 0;
		int pos = 0;
		spare = 0;
		spare = 0;

		String fileName = new StringBuffer().append(savePrefix).append("0.s").toString();
		int fileType;

		// This marker is not flipped here; saveSlotData(0) toggles it.
		if (this.optionValues[8 + this.saveSlot * 2] == 2) {
			fileType = 1;
		} else {
			fileType = 2;
		}

		// With equipCapacity 12 this comes to 772 bytes plus switchCount.
		byte[] data = new byte[75 + this.equipCapacity * 5 + 60 + 480 + 4 + 1 + 1 + 4 + 4 + 20 + 36
				+ this.gameData.switchCount + 5 + 12 + 9 + 1];
		ByteUtil.writeInt(data, pos, this.dataVersion);
		pos += 4;
		ByteUtil.writeInt(data, pos, this.dataSize);
		pos += 4;
		ByteUtil.writeInt(data, pos, this.fileSize);
		pos += 4;
		ByteUtil.writeInt(data, pos, this.gameData.hero.level);
		pos += 4;
		ByteUtil.writeInt(data, pos, this.gameData.hero.experience);
		pos += 4;
		ByteUtil.writeInt(data, pos, this.gameData.hero.hp);
		pos += 4;
		ByteUtil.writeInt(data, pos, this.gameData.hero.mp);
		pos += 4;
		ByteUtil.writeInt(data, pos, this.gameData.money);
		pos += 4;
		ByteUtil.writeInt(data, pos, this.gameData.playTime);
		pos += 4;
		ByteUtil.writeInt(data, pos, this.gameData.stepCount);
		pos += 4;
		ByteUtil.writeInt(data, pos, this.gameData.battleCount);
		pos += 4;
		data[pos++] = this.dialogMode2;

		for (int idx = 0; idx < 5; idx++) {
			ByteUtil.writeInt(data, pos, this.gameData.partySlots[idx]);
			pos += 4;
		}

		for (int idx = 0; idx < 2; idx++) {
			ByteUtil.writeInt(data, pos, this.gameData.storedItems[idx]);
			pos += 4;
			data[pos++] = (byte) this.gameData.storedCounts[idx];
		}

		for (int idx = 0; idx < this.equipCapacity; idx++) {
			ByteUtil.writeInt(data, pos, this.altItemIds[idx]);
			pos += 4;
			data[pos++] = (byte) this.equipCounts[idx];
		}

		for (int idx = 0; idx < 15; idx++) {
			ByteUtil.writeInt(data, pos, this.gameData.flags[idx]);
			pos += 4;
		}

		for (int idx = 0; idx < 28; idx++) {
			ByteUtil.writeInt(data, pos, this.gameData.eventMaps[idx]);
			pos += 4;
			ByteUtil.writeInt(data, pos, this.gameData.eventXs[idx]);
			pos += 4;
			ByteUtil.writeInt(data, pos, this.gameData.eventYs[idx]);
			pos += 4;
		}

		ByteUtil.writeInt(data, pos, this.gameData.progress[0]);
		pos += 4;
		data[pos++] = (byte) this.gameData.progress[1];
		data[pos++] = (byte) this.gameData.progress[2];
		ByteUtil.writeInt(data, pos, this.gameData.progress[3]);
		pos += 4;
		ByteUtil.writeInt(data, pos, this.gameData.progress[4]);
		pos += 4;

		for (int idx = 0; idx < 4; idx++) {
			data[pos++] = this.groupTypes[idx];
			ByteUtil.writeInt(data, pos, this.attackBonus[idx]);
			pos += 4;
			ByteUtil.writeInt(data, pos, this.defenseBonus[idx]);
			pos += 4;
		}

		for (int idx = 0; idx < 5; idx++) {
			data[pos] = this.gameData.memberLevels[idx];
			data[pos + 1] = this.gameData.memberJobs[idx];
			data[pos + 2] = this.gameData.memberFlags[idx];
			data[pos + 3] = this.gameData.memberSkills[idx];
			pos += 4;
		}

		System.arraycopy(this.gameData.switches, 0, data, pos, this.gameData.switchCount);
		pos += this.gameData.switchCount;

		for (int idx = 0; idx < 5; idx++) {
			data[pos++] = this.gameData.memberOrder[idx];
		}

		ByteUtil.writeInt(data, pos, this.gameData.timer);
		pos += 4;
		data[pos++] = this.gameData.facing;
		data[pos++] = this.gameData.moveMode;
		ByteUtil.writeInt(data, pos, this.gameData.encounterCounter);
		pos += 4;
		data[pos++] = this.gameData.chapter;
		data[pos++] = this.gameData.subChapter;
		data[pos++] = this.gameData.sceneFlag;
		data[pos++] = this.gameData.weather;
		data[pos++] = this.gameData.difficulty;
		data[pos++] = (byte) this.gameData.spawnX;
		data[pos++] = (byte) this.gameData.spawnY;
		ByteUtil.writeInt(data, pos, this.gameData.totalTime);
		pos += 4;
		data[pos++] = this.gameStage;
		ByteUtil.saveRecord(fileName, this.saveSlot, fileType, data, 0, data.length);

		data = (byte[]) null;
	}

	public boolean hasAnySave() {
		if (charStatsKey != Config.settingLabels[8]) {
			return false;
		}
		int spare = 0;

		for (int slot = 0; slot < 3; slot++) {
			if (this.optionValues[8 + slot * 2] > 0) {
				return true;
			}
		}

		return false;
	}

	public boolean hasSlotSave(int slot) {
		if (arrayKey != Config.settingLabels[11]) {
			return false;
		}

		if (this.optionValues[8 + slot * 2] > 0) {
			return true;
		}

		return false;
	}

	public void loadAllSlots() {
		if (gateDialog != Config.settingLabels[10]) {
			return;
		}

		for (int slot = 0; slot < 3; slot++) {
			if (this.hasSlotSave(slot)) {
				// loadSlot reads saveSlot, so it is set per slot and reset to 0 afterwards; mode 2
				// fills only the cached header rows.
				this.saveSlot = slot;
				this.loadSlot(2);
			}
		}

		this.saveSlot = 0;
	}

	public void clearSlot() {
		if (drawKey != Config.settingLabels[13]) {
			return;
		}
		// Only the markers and the cache row are cleared; the records stay in storage.
		this.optionValues[8 + this.saveSlot * 2] = 0;
		this.optionValues[9 + this.saveSlot * 2] = 0;
		this.loadOrSaveSettings(2);
		this.shopIds[0 + this.saveSlot * 5] = 0;
	}

	public void loadSlot(int mode) {
		if (gateReleaseKey != Config.settingLabels[9]) {
			return;
		}
		int spare = 0;
		int pos = 0;
		spare = 0;

		String fileName = new StringBuffer().append(savePrefix).append("1.s").toString();
		int fileType;

		// Same marker mapping as saveSlotData: 1 selects copy 3, anything else copy 4.
		if (this.optionValues[9 + this.saveSlot * 2] == 1) {
			fileType = 3;
		} else {
			fileType = 4;
		}

		byte[] data = ByteUtil.loadRecord(fileName, this.saveSlot, fileType);

		if (mode == 0) {
			this.currentPage = ByteUtil.readInt(data, pos);
			pos += 4;
			this.gameData.hero.location = ByteUtil.readInt(data, pos);
			pos += 4;
			this.cursorDir = data[pos++];
			this.gameData.sceneId = data[pos++];
		} else {
			this.shopIds[1 + this.saveSlot * 5] = ByteUtil.readInt(data, pos);
			pos += 4;
			this.shopIds[2 + this.saveSlot * 5] = ByteUtil.readInt(data, pos);
			pos += 4;
			this.shopIds[3 + this.saveSlot * 5] = data[pos++];
			this.shopIds[4 + this.saveSlot * 5] = data[pos++];
			this.shopIds[0 + this.saveSlot * 5] = 1;

			if (mode == 2) {
				Object marker = null;
				return;
			}
		}

		this.mapIndex = ByteUtil.readInt(data, pos);
		pos += 4;
		this.animFrame = ByteUtil.readInt(data, pos);
		pos += 4;
		this.defenseBonus2 = ByteUtil.readInt(data, pos);
		pos += 4;

		for (int idx = 0; idx < 5; idx++) {
			this.charStats[idx] = ByteUtil.readInt(data, pos);
			pos += 4;
			this.charMp[idx] = data[pos++];
			this.charAtk[idx] = ByteUtil.readShort(data, pos);
			pos += 2;
		}

		this.entryCount = data[pos++];
		// The item tables are reallocated to the stored count.
		this.releaseTables();
		this.itemIds = new int[this.entryCount];
		this.entryTypes = new int[this.entryCount];
		this.costs = new int[this.entryCount];

		for (int idx = 0; idx < this.entryCount; idx++) {
			this.itemIds[idx] = ByteUtil.readInt(data, pos);
			pos += 4;
			this.entryTypes[idx] = data[pos++];
			this.costs[idx] = ByteUtil.readShort(data, pos);
			pos += 2;
		}

		Object marker = null;
	}
}
