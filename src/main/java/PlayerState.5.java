/*
 * Holds the hero's stats, the current map's characters and objects, and their animation data, and
 * rebuilds them from resource files and level-up rules. Map loading starts at markUnlocks. It
 * reads the map through loadMapData2, flags the needed image groups in unlocked, then packs each
 * character's and object's frames into consecutive animFrames/animData slots through
 * loadSpriteSet, recording every start slot in board.buffer. Stat routines write into the shared
 * stats array and the player Actor, and recalcAttack and recalcDefense rebuild slots 4 and 5 from
 * the items in game.pageTitles. Every routine first compares one splash.keyTable entry with a
 * static token and does nothing on mismatch.
 */
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Image;

public class PlayerState implements Screen {
	boolean paused = false;
	int frameCount = 0;
	int tickCount = 0;
	int tick = 0;
	boolean battleOver = false;
	int scrollX;
	int cameraY;
	static int instanceCount;
	byte menuState;
	GameCanvas game;
	Image[] heroImages;
	Image[] effectImages2;
	/**
	 * mapData and collisionData hold effect frames per slot: the 3 header bytes of a frame and the
	 * remaining bytes.
	 */
	byte[][] mapData;
	byte[][] collisionData;
	int phase;
	byte[] colorBuffer = new byte[3];
	int cursor2;
	int lastRow;
	int offsetX;
	int gridSize = 8;
	int cameraX;
	int cameraY2;
	int selectedIndex = -1;
	GameData board;
	int enemyCount2;
	Player[] enemies;
	int battleRound;
	int enemyCount;
	Player[] enemies2;
	/**
	 * animFrames and animData hold the same header/body split for character and object animation
	 * slots.
	 */
	byte[][] animFrames;
	byte[][] animData;
	boolean gameOver;
	int slotCount;
	boolean[] unlocked;
	Actor player;
	int actionDelay = 20;
	int randomRange;
	String[] labels;
	/**
	 * Running total that advanceTurn grows each level and adds to barMaxSecondary, so thresholds
	 * rise faster as levels pass.
	 */
	int rewardTotal = 0;
	int barMaxSecondary = 0;
	/**
	 * Refill cap copied into stats[2] whenever health is restored.
	 */
	int barMax;
	byte chaseRange;
	int[] stats;
	int[] bonusIds;
	int[] buffTimers;
	int battleTurns;
	int chargeLeft;
	byte flagB2;
	boolean auraActive = false;
	boolean isCharging = false;
	byte flashTimer = -1;
	int damageTaken = 0;
	int eventTick = 0;
	int eventStep = 0;
	boolean eventLocked = false;
	// Integrity tokens compared against the key table before each routine runs.
	public static int TOKEN_PANEL = 7272;
	public static int TOKEN_ITEM = 4776;
	public static int ITEM_SEED = 43286;
	public static int RESET_SEED = 63537;
	public static int TOKEN_MSG = 57805;
	public static int LOAD_SEED = 22354;
	public static int TOKEN_STATS = 42371;

	/**
	 * Recomputes the attack stat from the base stats and the equipped weapon.
	 */
	public void recalcAttack() {
		if (splash.keyTable[3] != RESET_SEED)
			return;
		int i = 0;
		int i2 = 0;
		int i3 = 0;
		int i4 = 0;
		int i5 = 0;
		int rollStat = rollStat(1) + rollExtra(1);
		int rollStat2 = stats[9] + rollExtra(8);
		// Slot 3 counts only when pageTitles[3] holds an item index. It adds the item's unsigned
		// code plus board.totalWidth at that slot's partyLevels entry, and keeps the code alone in
		// randomRange, which is reset to 0 when the slot is empty.
		if (game.pageTitles[3] > -1) {
			int i6 = RecordStores.toUnsigned(board.codes[game.pageTitles[3]]);
			i4 += i6 + board.totalWidth(board.blocked[game.pageTitles[3]], game.partyLevels[3]);
			this.randomRange = i6;
		} else
			this.randomRange = 0;
		// Example: i4 80, stats[9] 10, lifetime 6 and rollStat 3 give 80 + 2 + 5 + 3 + 3 = 93.
		stats[4] = i4 + (i4 / 40) + (stats[9] / 2) + (player.lifetime / 2) + rollStat;
	}

	/**
	 * Adds ten times rollStat(6) to both current and maximum health, so the gap between them is
	 * kept.
	 */
	public void boostHealth() {
		if (splash.keyTable[0] != TOKEN_PANEL)
			return;
		int i = 0;
		int rollStat = rollStat(6) * 10;
		player.health += rollStat;
		player.maxHealth += rollStat;
	}

	/**
	 * Adds ten times rollStat(7) to barMax and stats[2] together, so the cap and the current value
	 * rise by the same amount.
	 */
	public void applyItemBonus() {
		if (splash.keyTable[7] != TOKEN_STATS)
			return;
		int i = 0;
		int rollStat = rollStat(7) * 10;
		this.barMax += rollStat;
		stats[2] += rollStat;
	}

	/**
	 * Recomputes the defence stat from the base stats and the equipped items.
	 */
	public void recalcDefense() {
		if (splash.keyTable[3] != RESET_SEED)
			return;
		int i = 0;
		int i2 = 0;
		int i3 = 0;
		int rollStat = rollStat(2) + rollExtra(2);
		int i4;
		// bonusIds[3] of -1 means no bonus; index n adds (n + 1) * 3, so index 2 adds 9.
		if (bonusIds[3] > -1)
			i4 = (bonusIds[3] + 1) * 3;
		else
			i4 = 0;
		// Slots 0, 1 and 4 each add their unsigned code plus board.totalHeight at that slot's
		// level, and only when occupied.
		if (game.pageTitles[0] > -1) {
			i3 += RecordStores.toUnsigned(board.codes[game.pageTitles[0]]) + board.totalHeight(board.blocked[game.pageTitles[0]], game.partyLevels[0]);
		}
		if (game.pageTitles[1] > -1) {
			i3 += RecordStores.toUnsigned(board.codes[game.pageTitles[1]]) + board.totalHeight(board.blocked[game.pageTitles[1]], game.partyLevels[1]);
		}
		if (game.pageTitles[4] > -1) {
			i3 += RecordStores.toUnsigned(board.codes[game.pageTitles[4]]) + board.totalHeight(board.blocked[game.pageTitles[4]], game.partyLevels[4]);
		}
		// Example: no items, bonusIds[3] 2 and rollStat 4 give 1 + 0 + 9 + 4 = 14.
		stats[5] = 1 + i3 + i4 + rollStat;
	}

	/**
	 * Restores health to maxHealth and stats[2] to barMax and clears turnCount and stance.
	 */
	private void resetTurn() {
		if (splash.keyTable[5] != TOKEN_MSG)
			return;
		this.player.turnCount = 0;
		this.player.stance = 0;
		this.player.health = this.player.maxHealth;
		stats[2] = barMax;
	}

	/**
	 * Raises the player one level and sets the experience needed for the next one.
	 */
	public void advanceTurn() {
		if (splash.keyTable[7] != TOKEN_STATS)
			return;
		// The level is raised first, so both reward formulas below use the new level.
		this.player.lifetime++;
		int i2 = 0;
		int i3 = 0;
		int i4 = 2;
		// On first load a level-up only adds a second, larger reward term. It skips health and bar
		// growth, and the event and updateGame2 call further down.
		if (game.firstLoad) {
			rewardTotal += (((70 + (player.lifetime - 1) * (7 + (int) (player.lifetime / 10)) * (1 + (7 + (int) (player.lifetime / 50)))) * i4) / 3);
		} else {
			// Outside first load maxHealth gains a fixed 9, the slot-3 bonus index plus one when
			// set, a game.randomRange(1, 5) roll and three times stats[11]. barMax gains the same
			// bonus, its own roll and twice stats[12].
			this.player.maxHealth += 5 * 1 + i2;
			this.player.maxHealth += 4;
			if (bonusIds[3] > -1)
				i3 = bonusIds[3] + 1;
			this.player.maxHealth += i3 + game.randomRange(1, 5) + (stats[11] * 3);
			this.barMax += i3 + game.randomRange(1, 5) + (stats[12] * 2);
		}
		// Example at new level 2: 70 + 1 * (4 + 0) * (1 + 2 + 0) = 82, doubled to 164 and divided
		// by 3 gives 54.
		rewardTotal += ((70 + (player.lifetime - 1) * (4 + (int) (player.lifetime / 10)) * (1 + (2 + (int) (player.lifetime / 50)))) * i4) / 3;
		int i5 = 0;
		// stats[3] is experience. If it already exceeds the old threshold, only the surplus is
		// kept for the new level, and i5 flags that another level may be due.
		int i6 = stats[3];
		int i7 = 0;
		if (stats[3] - barMaxSecondary > 0) {
			i5 = 1;
			i6 = stats[3] - barMaxSecondary;
		}
		this.player.health = this.player.maxHealth;
		stats[2] = barMax;
		barMaxSecondary += rewardTotal; // experience needed for the next level
		stats[3] = i6;
		// The surplus is rechecked against the raised threshold without being added again. If that
		// runs a further level-up, or the level cap is hit, this call stops here, so the event and
		// refresh run only in the innermost call.
		if (i5 != 0 && addAndCheckTurn(i6, false)) {
			return;
		}
		if (!game.firstLoad) {
			// Event 46 plays at the hero's tile outside first load; refreshStatus runs on every
			// path that reaches the end.
			runEventAction(46, this.player.tileColumn, this.player.tileRow, 3, -8, (byte) -1, 0);
			updateGame2();
		}
		refreshStatus();
	}

	/**
	 * Adds i to experience when add is true and calls advanceTurn once the total reaches
	 * barMaxSecondary, returning true if it did. Above level 999 experience is zeroed and true is
	 * returned with no level-up.
	 */
	public boolean addAndCheckTurn(int i, boolean add) {
		if (splash.keyTable[3] != RESET_SEED)
			return false;
		if (this.player.lifetime > 999) {
			stats[3] = 0;
			return true;
		}
		if (add)
			stats[3] += i;
		if (stats[3] >= barMaxSecondary) {
			advanceTurn();
			return true;
		}
		return false;
	}

	private void applyDamage(int i, boolean z) {
		if (splash.keyTable[6] != LOAD_SEED)
			return;
		// i is added to health at the end, so negative values cost health. The zeroing below
		// (flash timer, the stats[8] roll, battleOver) decides whether a loss happens at all.
		int i2 = i;
		// Stance 4 ignores the hit completely, before any roll, aura use or event.
		if (this.player.stance == 4)
			return;
		if (this.flashTimer > -1) {
			i2 = 0;
		}
		if (game.randomRange(0, 100) < stats[8]) { // dodge rate
			i2 = 0;
		}
		if (this.battleOver) {
			i2 = 0;
		}
		// An active aura is spent on this hit through useSkillSlot(4), even if the value was
		// already zeroed.
		if (this.auraActive) {
			useSkillSlot(4);
			this.auraActive = false;
		}
		if (this.buffTimers[4] > 0) {
			i2 *= 3;
		}
		// When z is false, defence stats[5] is added and event 45 always plays. With facing <= 0,
		// a 5 percent roll also sets stance 5, clears actionDelay and turnCount, doubles the value
		// and plays event 44.
		if (!z) {
			i2 += stats[5];
			if (this.player.facing <= 0 && game.randomRange(0, 100) < 5) {
				this.actionDelay = 0;
				this.player.turnCount = 0;
				this.player.stance = 5;
				i2 *= 2;
				runEventAction(44, this.player.tileColumn, this.player.tileRow, 0, 0, (byte) -1, 0);
			}
			runEventAction(45, this.player.tileColumn, this.player.tileRow, 0, 0, (byte) -1, 0);
		}
		// A value still >= 0 is replaced per enemy: an enemy whose power exceeds buffTimers[3]
		// yields a random loss up to its power, others give 0, and only the last enemy's result
		// survives. Powers 6 and 2 with buffTimers[3] at 3 end at 0. With no enemies the value is
		// kept.
		if (i2 >= 0) {
			if (!this.battleOver) {
				int i3 = 0;
				while (i3 < this.enemyCount2) {
					if (this.buffTimers[3] < this.enemies[i3].power) {
						i2 = game.randomRange(0, this.enemies[i3].power + 1) * -1;
					} else {
						i2 = 0;
					}
					i3++;
				}
			} else {
				i2 = 0;
			}
		} else {
			// A negative value clears stance 3 and actionDelay and loses up to a further
			// game.randomRange(0, 4).
			if (this.player.stance == 3) {
				this.player.stance = 0;
				this.actionDelay = 0;
			}
			i2 -= game.randomRange(0, 4);
		}
		this.player.health += i2;
		// In gameOver mode the magnitude of the change is stored in damageTaken. Otherwise, while
		// eventLocked, isCharging is set and the hero moves on to the next event step.
		if (this.gameOver) {
			this.damageTaken = 0;
			if (i2 < 0)
				i2 *= -1;
			this.damageTaken = i2;
		} else if (this.eventLocked) {
			this.isCharging = true;
			moveHero(this.eventTick, this.eventStep + 1);
		}
		// The popup gets the negated change, so a loss of 7 shows as 7.
		enqueueSprite(this.player.tileColumn, this.player.tileRow, 1, -1 * i2);
		this.player.dead = true;
		// Health is clamped at 0, and the switch to mode 5 happens only while menuState is 1.
		if (this.player.health <= 0) {
			this.player.health = 0;
			if (this.menuState == 1) {
				changeMode((byte) 5);
			}
		}
	}

	public void finishAction() {
		if (splash.keyTable[7] != TOKEN_STATS)
			return;
		int i = 0;
		// Starts at 7 times flagB2 plus 5 times level. Each occupied slot of five adds 3 times (5
		// minus the thousands digit of the item code's last four digits) plus twice its level.
		// Code 12345 gives digit 2, so it adds 9.
		game.cursorIndex2 = (this.flagB2 * 7) + (this.player.lifetime * 5);
		for (int i2 = 0; i2 < 5; i2++)
			if (game.pageTitles[i2] > -1)
				game.cursorIndex2 += ((5 - board.itemCodes[game.pageTitles[i2]] % 10000 / 1000) * 3) + (game.partyLevels[i2] * 2);
	}

	/**
	 * Loads the given map and marks which image sets its characters need.
	 */
	public void markUnlocks(int i3) {
		if (splash.keyTable[2] != ITEM_SEED)
			return;
		int i = 0;
		// The first free slot is read from board.buffer[2] before loadMapData2 is called.
		int i2 = board.buffer[2];
		int i4 = 0;
		int i5 = 0;
		loadMapData2(i3);
		i = 0;
		// All flags below slotCount are cleared first, so only this map's characters set them.
		while (i < slotCount) {
			unlocked[i] = false;
			i++;
		}
		int i6 = 0;
		int i7 = 0;
		// Column 9 of each character's textData row selects the unlock group. Types 18 and 25
		// share one group, 13 sets none, and 10 also calls loadImages. effectImages2 is cleared on
		// every pass.
		while (i7 < board.size) {
			byte b = board.textData[i7][5];
			byte b2 = board.textData[i7][9];
			effectImages2 = null;
			if (b2 == 10) {
				unlocked[78] = true;
				loadImages();
			} else if (b2 == 11) {
				unlocked[81] = true;
				unlocked[82] = true;
			} else if (b2 == 12) {
				unlocked[79] = true;
				unlocked[80] = true;
			} else if (b2 == 13) {
				// nothing to unlock
			} else if (b2 == 14) {
				unlocked[72] = true;
				unlocked[67] = true;
				unlocked[68] = true;
				unlocked[69] = true;
				unlocked[70] = true;
			} else if (b2 == 15) {
				unlocked[65] = true;
				unlocked[73] = true;
			} else if (b2 == 16) {
				unlocked[74] = true;
				unlocked[114] = true;
				unlocked[115] = true;
				unlocked[116] = true;
				unlocked[117] = true;
			} else if (b2 == 17) {
				unlocked[66] = true;
				unlocked[71] = true;
			} else if (b2 == 18 || b2 == 25) {
				unlocked[53] = true;
				unlocked[54] = true;
				unlocked[55] = true;
				unlocked[56] = true;
				unlocked[57] = true;
			} else if (b2 == 19) {
				unlocked[58] = true;
				unlocked[59] = true;
				unlocked[60] = true;
			} else if (b2 == 20) {
				unlocked[61] = true;
				unlocked[62] = true;
				unlocked[63] = true;
				unlocked[64] = true;
			} else if (b2 == 21) {
				unlocked[76] = true;
				unlocked[77] = true;
			} else if (b2 == 22) {
				unlocked[83] = true;
				unlocked[84] = true;
				unlocked[85] = true;
				unlocked[86] = true;
				unlocked[87] = true;
			} else if (b2 == 23) {
				unlocked[88] = true;
				unlocked[89] = true;
				unlocked[90] = true;
				unlocked[91] = true;
				unlocked[92] = true;
				unlocked[93] = true;
				unlocked[94] = true;
				unlocked[95] = true;
				unlocked[110] = true;
				unlocked[111] = true;
				unlocked[112] = true;
				unlocked[113] = true;
			} else if (b2 == 24) {
				unlocked[96] = true;
				unlocked[97] = true;
				unlocked[98] = true;
				unlocked[99] = true;
				unlocked[100] = true;
				unlocked[101] = true;
				unlocked[102] = true;
				unlocked[103] = true;
			}
			// board.buffer[2 + k] records character k's first slot, and i2 then advances by the
			// frames loaded, so sets sit back to back. Starting at 10 with sets of 4 and 6 frames
			// gives starts 10 and 14, with 20 as the next free slot.
			board.buffer[i7 + 2] = (byte) i2;
			i2 += loadSpriteSet(board.textData[i7][0], i2);
			i7++;
		}
		int i8 = 0;
		while (i8 < board.count) {
			// Object starts follow at buffer[2 + size + k]. Object types 40 to 43 in column 4 load
			// fixed sets 60, 70, 90 and 100 instead of the id in column 0.
			board.buffer[(i8 + 2) + board.size] = (byte) i2;
			byte b3 = board.labelData[i8][0];
			byte b4 = board.labelData[i8][4];
			if (b4 == 40)
				i2 += loadSpriteSet(60, i2);
			else if (b4 == 41)
				i2 += loadSpriteSet(70, i2);
			else if (b4 == 42)
				i2 += loadSpriteSet(90, i2);
			else if (b4 == 43)
				i2 += loadSpriteSet(100, i2);
			else
				i2 += loadSpriteSet(board.labelData[i8][0], i2);
			i8++;
		}
	}

	/**
	 * Reads the characters and objects of a map from its .tmn file.
	 */
	public void loadMapData2(int i1) {
		if (splash.keyTable[1] != TOKEN_ITEM)
			return;
		InputStream stream = null;
		try {
			board.clear();
			byte[] bs = new byte[4];
			// Map id 3005 with mapVariant 1 reads /dat/m/m3_1.tmn.
			String path = "/dat/m/m" + (i1 / 1000) + "_" + game.mapVariant + ".tmn";
			stream = getClass().getResourceAsStream(path);
			// Header: first map id, map count, then one 4-byte offset per map.
			stream.read(bs, 0, 4);
			int firstMap = RecordStores.readInt(bs, 0);
			stream.read(bs, 0, 4);
			int mapCount = RecordStores.readInt(bs, 0);
			byte[] offsets = new byte[mapCount * 4];
			stream.read(offsets, 0, mapCount * 4);
			// The map equal to firstMap needs no skip. Map firstMap + 1 + k skips entry k's byte
			// count from the end of the table, so firstMap 3000 and id 3002 use entry 1.
			int mapIndex = i1 - firstMap - 1;
			if (mapIndex > -1) {
				stream.skip(RecordStores.readInt(offsets, mapIndex * 4));
			}
			// Layout from here: character count and 2-byte ids, 3-byte records (type, column,
			// row), object count and ids, then a second list of 3-byte records.
			stream.read(bs, 0, 1);
			board.size = bs[0];
			if (board.size > 0) {
				game.mapView.hasNpcs = true;
				byte[] ids = new byte[bs[0] * 2];
				stream.read(ids, 0, bs[0] * 2);
				board.npcNames = new String[bs[0]];
				board.textData = new byte[bs[0]][10];
				board.npcTimers = new int[bs[0]];
				board.npcCounters = new int[bs[0]];
				board.npcFlags = new int[bs[0]];
				for (int i3 = 0; i3 < bs[0]; i3++) {
					game.loadResource(0, RecordStores.readUnsignedShort(ids, i3 * 2), i3, 0);
				}
			} else {
				game.mapView.hasNpcs = false;
			}
			stream.read(bs, 0, 1);
			enemyCount2 = bs[0];
			if (enemyCount2 > 0) {
				enemies = new Player[enemyCount2];
			}
			for (int i3 = 0; i3 < enemyCount2; i3++) {
				enemies[i3] = new Player();
				stream.read(bs, 0, 3);
				// Ids from 300 make initActor treat these records as characters.
				initActor(enemies[i3], (short) (i3 + 300), bs[0], bs[1], bs[2]);
			}
			stream.read(bs, 0, 1);
			board.count = bs[0];
			if (board.count > 0) {
				byte[] ids = new byte[bs[0] * 2];
				stream.read(ids, 0, bs[0] * 2);
				board.labelData = new byte[bs[0]][6];
				board.objectValues = new int[bs[0]];
				board.objectIds = new int[bs[0]];
				board.objectOwners = new byte[bs[0]];
				board.objectTargets = new byte[bs[0]];
				board.activeObject = -1;
				board.pendingObject = -1;
				for (int i3 = 0; i3 < bs[0]; i3++) {
					board.objectOwners[i3] = -1;
					board.objectTargets[i3] = -1;
					board.objectIds[i3] = RecordStores.readUnsignedShort(ids, i3 * 2);
					game.loadResource(1, board.objectIds[i3], i3, 0);
				}
			}
			stream.read(bs, 0, 1);
			enemyCount = bs[0];
			if (enemyCount > 0) {
				enemies2 = new Player[enemyCount];
			}
			for (int i3 = 0; i3 < enemyCount; i3++) {
				enemies2[i3] = new Player();
				stream.read(bs, 0, 3);
				// Ids from 330 send these records down initActor's object path.
				initActor(enemies2[i3], (short) (i3 + 330), bs[0], bs[1], bs[2]);
			}
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Loads the animation set with the given id into the slots starting at i2
	 * and returns the number of frames it holds; id -1 loads one effect frame.
	 */
	public int loadSpriteSet(int i1, int i2) {
		if (splash.keyTable[2] != ITEM_SEED)
			return 0;
		int i3 = 0;
		int frameCount = 0;
		InputStream stream = null;
		try {
			if (i1 == -1) {
				stream = getClass().getResourceAsStream("/dat/c/ef.ada");
			} else {
				stream = getClass().getResourceAsStream("/dat/c/" + i1 + ".ada");
			}
			byte[] bs = new byte[4];
			// Header: frame count, then one 4-byte size per frame. Each frame is 3 header bytes
			// followed by size minus 3 data bytes.
			stream.read(bs, 0, 4);
			frameCount = RecordStores.readInt(bs, 0);
			int[] sizes = new int[frameCount];
			for (int i5 = 0; i5 < frameCount; i5++) {
				stream.read(bs, 0, 4);
				sizes[i5] = RecordStores.readInt(bs, 0);
			}
			// For id -1 only frame i2 of ef.ada is read, by skipping the sizes of the frames
			// before it, into effect slot i2. Otherwise every frame goes to the animation slots
			// from i2 on.
			if (i1 == -1) {
				int skip = 0;
				for (int i6 = 0; i6 < i2; i6++) {
					skip += sizes[i6];
				}
				stream.skip(skip);
				mapData[i2] = new byte[3];
				collisionData[i2] = new byte[sizes[i2] - 3];
				stream.read(mapData[i2], 0, 3);
				stream.read(collisionData[i2], 0, sizes[i2] - 3);
			} else {
				for (int i5 = 0; i5 < frameCount; i5++) {
					animFrames[i5 + i2] = null;
					animData[i5 + i2] = null;
					animFrames[i5 + i2] = new byte[3];
					animData[i5 + i2] = new byte[sizes[i5] - 3];
					stream.read(animFrames[i5 + i2], 0, 3);
					stream.read(animData[i5 + i2], 0, sizes[i5] - 3);
				}
			}
			stream.close();
			stream = null;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (Exception e) {
			}
		}
		System.gc();
		// This is the file's full frame count even for id -1. It is 0 when the guard fails or the
		// header was not read.
		return frameCount;
	}

	/**
	 * Loads a raw data file from /dat/ into animation slot i2 (mode -2)
	 * or effect slot i2 (mode -1).
	 */
	public void loadDataFile(int i1, String s, int i2, int i3) {
		if (splash.keyTable[7] != TOKEN_STATS)
			return;
		InputStream stream = null;
		try {
			// Mode -2 fills animation slot i2 and mode -1 fills effect slot i2; any other mode
			// opens nothing. The body length is stream.available() minus the 3 header bytes.
			if (i1 == -2) {
				stream = getClass().getResourceAsStream("/dat/" + s);
				// The old arrays are dropped and gc runs before the new ones are allocated, so the
				// old frame's memory can be reclaimed first.
				animFrames[i2] = null;
				animData[i2] = null;
				System.gc();
				animFrames[i2] = new byte[3];
				animData[i2] = new byte[stream.available() - 3];
				stream.read(animFrames[i2], 0, 3);
				stream.read(animData[i2], 0, stream.available());
				stream.close();
				stream = null;
			} else if (i1 == -1) {
				stream = getClass().getResourceAsStream("/dat/" + s);
				mapData[i2] = new byte[3];
				collisionData[i2] = new byte[stream.available() - 3];
				stream.read(mapData[i2], 0, 3);
				stream.read(collisionData[i2], 0, stream.available());
				stream.close();
				stream = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (Exception e) {
			}
		}
		System.gc();
	}

	/**
	 * Sets up a map character; ids 300..329 are characters, higher ids are objects.
	 */
	public void initActor(Player lm, short id, byte typeIndex, byte column, byte row) {
		if (splash.keyTable[1] != TOKEN_ITEM)
			return;
		int i1 = 0;
		int i2 = 0;
		lm.typeIndex = typeIndex;
		// The spawn tile is also kept as the origin.
		lm.tileColumn = column;
		lm.originX = column;
		lm.tileRow = row;
		lm.originY = row;
		lm.id = id;
		// Ids 300 to 329 read their type row from board.textData; any other id reads
		// board.labelData.
		if (id >= 300 && id < 330) {
			lm.speed = lm.baseSpeed = board.textData[lm.typeIndex][7];
			// Power comes from column 3 and is at least 1. It gains difficultyBonus when
			// difficulty > 0, plus ten times the zoneBonus entry chosen by the game.fieldX pair.
			lm.power = RecordStores.toUnsigned(board.textData[lm.typeIndex][3]);
			if (lm.power <= 0) {
				lm.power = 1;
			}
			if (game.difficulty > 0) {
				lm.power += game.difficultyBonus;
			}
			if (game.fieldX == 98 || game.fieldX == 77) {
				lm.power += game.zoneBonus[0] * 10;
			} else if (game.fieldX == 97 || game.fieldX == 76) {
				lm.power += game.zoneBonus[1] * 10;
			} else if (game.fieldX == 100 || game.fieldX == 79) {
				lm.power += game.zoneBonus[2] * 10;
			} else if (game.fieldX == 95 || game.fieldX == 80) {
				lm.power += game.zoneBonus[3] * 10;
			}
			if (lm.power / 4 > 10) {
				int i3 = 10;
			}
			byte b1 = board.textData[lm.typeIndex][9];
			// Column-9 types 10 to 49 get maxHealth 3 * (5 + 25p), so power 2 gives 165, and are
			// never dormant. chaseRange is one shared field, so the last character set up decides
			// it.
			if (b1 >= 10 && b1 < 50) {
				lm.maxHealth = 3 * (5 + lm.power * 25);
				lm.attack = 5 + lm.power * 5 + game.randomRange(0, (5 + lm.power * 2) / 10);
				chaseRange = 14;
				lm.dormant = false;
				if (colorBuffer[0] == 1) {
					applyMonsterType(b1, true);
				}
			} else {
				// Power 2 gives 80 health. Column 5 equal to 1 trades a quarter of the health for
				// a third more attack, type 1 adds 1.5 times the health (80 becomes 200), type 2
				// trades health for attack, and type 4 sets hasAbility.
				lm.maxHealth = 20 + lm.power * 30;
				lm.attack = 5 + lm.power * 3 + game.randomRange(0, 5 + lm.power * 2);
				if (board.textData[lm.typeIndex][5] == 1) {
					lm.maxHealth = lm.maxHealth * 3 / 4;
					lm.attack = lm.attack * 4 / 3 + game.randomRange(0, 5 + lm.power * 2);
				}
				if (b1 == 1) {
					lm.maxHealth += lm.maxHealth * 3 / 2;
				} else if (b1 == 2) {
					lm.maxHealth = lm.maxHealth * 9 / 10;
					lm.attack = lm.attack * 3 / 2 + game.randomRange(0, 5 + lm.power * 2);
				} else if (b1 == 4) {
					lm.hasAbility = true;
				}
				chaseRange = 8;
			}
			if (lm.maxHealth <= 0) {
				lm.maxHealth = 1;
			}
			// colorBuffer[2] of 1 leaves the character inactive and unspawned. Otherwise a dormant
			// character records slot id minus 300 and stays inactive, and the rest are spawned.
			if (colorBuffer[2] == 1) {
				lm.active = false;
				lm.dormant = false;
			} else {
				int i3 = 1;
				if (lm.dormant) {
					lm.slotIndex = id - 300;
					lm.active = false;
					i3 = 0;
				}
				if (i3 != 0) {
					spawnActor(lm);
				}
			}
		} else {
			byte b1 = board.labelData[lm.typeIndex][3];
			byte b2 = board.labelData[lm.typeIndex][0];
			// Object types 50 to 53 move at half speed.
			if (b2 >= 50 && b2 <= 53) {
				lm.speed /= 2;
				lm.baseSpeed /= 2;
			}
			// Type-9 objects spawn only once colorBuffer[2] reaches 3.
			if (b1 == 9 && colorBuffer[2] < 3) {
				lm.active = false;
				lm.dormant = false;
			} else {
				spawnActor(lm);
			}
		}
		// Every actor that passes the guard ends in state 2, spawned or not.
		lm.state = 2;
	}
}
