import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
	int tick = 0;
	long lastTickTime, startTime;
	Font font;
	boolean dialogShown = false;
	boolean paused = false;
	boolean evaEdition = false;
	boolean finished = false;
	int cursorColumn, cursorRow, cursorIndex2, frameCount, screenHeight;
	byte gameStage = 0;
	boolean firstRun = false;
	private final static int MAX_COINS = 4949;
	boolean inNumberEntry = false;
	int digitCursor = 0;
	int coins = 0;
	int currentPage = 0;
	int saveSlot;
	int[] shopIds;
	int lastTick;
	int scrollX = 0;
	String[] settingLabels = { "Am thanh", "Rung", "Toc do" };
	Image[] iconImages, images, backgroundImages, bgImages;
	int w, h, dx, dy, screenState = -1;
	byte[] optionValues = new byte[14];
	Graphics graphics;
	SoundPlayer soundPlayer;
	KeyController keyController;
	MenuScreen menuScreen;
	DataManager gameData;
	ItemTable itemTable;
	boolean inBattle = false;
	static int animTick;
	int effectIndex = -1;
	int frameIndex = 0;
	boolean firstLoad = true;
	int fileSize, levelSub;
	byte[] extraPalette;
	byte[] extraIndex;
	byte[] extraTiles;
	byte[] extraLevel;
	char[][][] textPages;
	Image cursorImage = null;
	boolean initialized = false;
	boolean keyDownFlag = false;
	int lastKey = -1;
	boolean damageFlag = false;
	int cameraX = 0;

	private boolean showingHelp = false;
	/**
	 * Every method here first compares one of these keys with an entry of Guard.codes and returns
	 * without effect when they differ.
	 */
	public static int charStatsKey = 34303;
	public static int gateReleaseKey = 56152;
	public static int gateDialog = 18994;
	public static int arrayKey = 61513;
	public static int drawKey = 56691;

	public synchronized void paint(Graphics g) {
		if (drawKey != Guard.codes[13]) return;
		this.graphics = g;
		graphics.setFont(font);
		if (showingHelp) {
			drawPauseMenu();
		} else {
			renderFrame();
		}
	}

	public void keyPressed(int keyCode) {
		if (gateDialog != Guard.codes[10]) return;
		// While help is shown, only KEY_NUM5 closes it, and sound is resumed before the flag is
		// cleared.
		if (showingHelp) {
			if (keyCode == Canvas.KEY_NUM5) {
				resumeSound();
				showingHelp = false;
			}
		} else {
			keyDownFlag = true;
			// swap the two soft keys
			if (keyCode == -6) {
				keyCode = -7;
			} else if (keyCode == -7) {
				keyCode = -6;
			}
			lastKey = keyCode;
		}

	}

	public void onKeyPress(int key) {
		if (charStatsKey != Guard.codes[8]) return;
		// Input is ignored while a loading step is pending (effectIndex 0 or above).
		if (effectIndex > -1)
			return;
		processPress(key);
	}

	protected void keyReleased(int key) {
		if (arrayKey != Guard.codes[11]) return;
		if (showingHelp)
			return;
		if (effectIndex > -1)
			return;
		processRelease(key);
	}

	protected void keyRepeated(int key) {
		if (arrayKey != Guard.codes[11]) return;
		if (showingHelp)
			return;
		if (effectIndex > -1)
			return;

		if (evaEdition) {
			// In evaEdition, repeats reach the controller only for states 2 to 99. Otherwise every
			// state above 2 gets them, including 111.
			if (screenState > 1 && screenState < 100) {
				keyController.handleKeyRepeated(key);
			}
		} else if (screenState > 2) {
			keyController.handleKeyRepeated(key);
		}

	}

	private void processPress(int key) {
		if (charStatsKey != Guard.codes[8]) return;
		if (inNumberEntry) {
			// four-digit number entry: -4/-3 move the cursor, -2/-1 change the selected digit
			switch (key) {
			case -7:
			case -5:
				// The value is passed as two halves, e.g. 4949 gives 49 and 49. MAX_COINS keeps
				// the upper half at 49 or less.
				gameData.applyCode(coins / 100, coins % 100);
				inNumberEntry = false;
				break;
			case -6:
				inNumberEntry = false;
				break;
			case -4:
				// digitCursor wraps within 0..3. Position 0 is the ones digit and 3 the thousands
				// digit.
				digitCursor--;
				if (digitCursor < 0)
					digitCursor = 3;
				break;
			case -3:
				digitCursor++;
				if (digitCursor > 3)
					digitCursor = 0;
				break;
			case -2:
				switch (digitCursor) {
				case 0:
					coins--;
					break;
				case 1:
					coins -= 10;
					break;
				case 2:
					coins -= 100;
					break;
				case 3:
					coins -= 1000;
					break;
				}
				// Going down is clamped at 0 and going up at MAX_COINS, so the value never leaves
				// 0..4949.
				if (coins < 0)
					coins = 0;
				break;
			case -1:
				switch (digitCursor) {
				case 0:
					coins++;
					break;
				case 1:
					coins += 10;
					break;
				case 2:
					coins += 100;
					break;
				case 3:
					coins += 1000;
					break;
				}
				if (coins > MAX_COINS)
					coins = MAX_COINS;
				break;
			// 35 is the code of Canvas.KEY_POUND.
			case 35:
				useItem(coins, 1, 0, false, 0);
				break;
			}
		} else if (inBattle) {
			if (key == -5 || key == 53 || key == -7) {
				// A confirm only counts once frameIndex has passed 4. frameIndex is then reset, so
				// the next confirm has to wait again.
				if (frameIndex > 4) {
					frameIndex = 0;
					advancePage();
				}
			} else if (key == 35 && frameIndex > 4) {
				frameIndex = 0;
				if (gameData != null && gameData.state == 3) {
					gameData.itemTable.dirty = true;
				}
				resetDialog();
			}
		} else if (screenState == 0) {
			screenState = 1;
			animTick = 0;
		} else if (screenState == 1) {
			screenState = 2;
			animTick = 0;

		} else if (screenState == 2) {
			if (animTick > 0)
				screenState = 111;
		} else if (screenState == 111) {
			// The left soft key stores 0 and the right one stores 1 in optionValues[0], and the
			// setting is saved before the menu state is entered.
			if (key == -6) {
				optionValues[0] = 0;
				loadOrSaveSettings(2);
				changeState(4);
				animTick = 0;
			} else if (key == -7) {
				optionValues[0] = 1;
				loadOrSaveSettings(2);
				changeState(4);
				animTick = 0;
			}
		} else if (effectIndex <= -1) {
			keyController.handleKeyPressed(key);
		}

	}

	private void processRelease(int key) {
		if (gateReleaseKey != Guard.codes[9]) return;
		if (evaEdition) {

			if (screenState > 1 && screenState < 100) {
				keyController.handleKeyReleased(key);
			}
		} else if (screenState > 2 && screenState != 111) {
			keyController.handleKeyReleased(key);
		}

	}

	public void setKeyController(KeyController controller) {
		if (drawKey != Guard.codes[13]) return;
		this.keyController = controller;
	}

	public void loadFonts() {
		if (gateReleaseKey != Guard.codes[9]) return;
		// Loads only when not already held. releaseFonts clears the array, so the next call reads
		// the file again.
		if ((bgImages == null)) {
			loadImages(20, "u/fs.ida", 0, 0);
		}
	}

	public void releaseFonts() {
		if (gateReleaseKey != Guard.codes[9]) return;
		bgImages = null;
	}

	public void loadIcons() {
		if (charStatsKey != Guard.codes[8]) return;
		if (iconImages == null) {
			loadImages(19, "u/ic.ida", 0, 0);
		}
	}

	public void releaseIcons() {
		if (drawKey != Guard.codes[13]) return;
		iconImages = null;
	}

	public void changeState(int newstate) {
		if (gateDialog != Guard.codes[10]) return;

		// Resources of the state being left are freed here, while screenState still holds the old
		// value. The new state is assigned only afterwards.
		if (evaEdition && screenState >= 100) {
			backgroundImages = null;
			System.gc();
		}

		soundPlayer.release();
		switch (screenState) {
		case 1:
		case 2:
			backgroundImages = null;
			break;

		case 4:
		case 5:
			shopIds = null;
			menuScreen.release();
			menuScreen = null;
			// Page 0 selects file 128 and any other page 131, for the next load of state 9.
			if (currentPage == 0)
				fileSize = 128;
			else
				fileSize = 131;
			levelSub = 0;
			break;

		case 9:
			gameData.dispose();
			gameData = null;
			itemTable.clear();
			break;
		}

		screenState = newstate;
		Runtime.getRuntime().gc();
		// effectIndex 0 starts the step sequence run by updateLoading and blocks input until it is
		// reset.
		startLoading(0);
	}

	public void startLoading(int event) {
		if (drawKey != Guard.codes[13]) return;

		animTick = 1;
		notifyListener("", "");

		effectIndex = event;
		repaint(0, 0, w, h);
	}

	/**
	 * Each call runs one loading step and advances effectIndex to the next step's case. States 4
	 * and 5 go 0, 20, 40, 60, 80 and end at 100.
	 */
	public void updateLoading() {
		if (drawKey != Guard.codes[13]) return;
		int frame = 0;
		switch (screenState) {
		
		case 4:
		case 5:
			switch (effectIndex) {
			case 0:
				images = null;

				menuScreen = new MenuScreen(this);
				this.setMenuScreen(menuScreen);

				shopIds = new int[15];
				effectIndex += 20;
				break;
			case 20:
				soundPlayer.playMusic(0, 1);
				effectIndex += 20;
				break;
			case 40:
				loadImages(11, "title.ida", 0, 0);

				effectIndex += 20;

				break;
			case 60:
				effectIndex += 20;
				break;
			case 80:
				soundPlayer.playTrack(-1);
				if (screenState == 5) {
					menuScreen.confirmed = true;
					if (hasAnySave())
						menuScreen.selection = 1;
				}
				frameIndex = 0;

				effectIndex += 20;
				initialized = true;
				break;

			}
			break;
		case 9:
			switch (effectIndex) {
			case 0:

				gameData = new DataManager(this);
				this.setGameData(gameData);
				// Room for 15 sprite slots. Slots 2 and up hold the items first, then the spawns.
				gameData.itemImages = new Image[15][];
				itemTable.group0a = new byte[15][];
				itemTable.group0b = new byte[15][];
				itemTable.group0c = new byte[15][];
				itemTable.group0d = new byte[15][];
				itemTable.group1a = new byte[15][];
				itemTable.group1b = new byte[15][];
				itemTable.group1c = new byte[15][];
				itemTable.group1d = new byte[15][];
				itemTable.group2a = new byte[15][];
				itemTable.group2b = new byte[15][];
				itemTable.group2c = new byte[15][];
				itemTable.group2d = new byte[15][];

				itemTable.group4a = new byte[8][];
				itemTable.group4b = new byte[8][];
				itemTable.group4c = new byte[8][];
				itemTable.group4d = new byte[8][];

				if (firstLoad) {
					images = null;
					loadImages(10, "u/li.ida", 0, 0);

					cameraX = 0;
					frameIndex = 5;
					try {
						backgroundImages = new Image[1];
						// If the image cannot be created, the exception is ignored and the single
						// slot stays null.
						backgroundImages[0] = Image.createImage("/img/bg.png");
					} catch (Exception e) {
					}

					gameData.setMode((byte) 0);
					// Adding 100 moves effectIndex past every step below on the first load. Later
					// loads go 10, 25, 30 … 95 and end at 100.
					effectIndex += 100;
				} else {
					effectIndex += 10;

					cameraX = 0;
				}
				break;
			case 10:
				Runtime.getRuntime().gc();
				if (backgroundImages != null) {
					backgroundImages = null;
				}

				gameData.releaseImages();
				soundPlayer.unloadTracks();
				effectIndex += 15;
				break;
			case 25:
				Runtime.getRuntime().gc();
				gameData.releaseTiles();
				effectIndex += 5;
				break;
			case 30:
				Runtime.getRuntime().gc();
				gameData.spriteImages = new Image[3];

				// Frames 0 and 1 of ce_0 go into slots 0 and 1. The base image of ce_1 goes into
				// slot 2, which fills the three-slot array.
				for (int i = 0; i < 2; i++) {
					loadImageFrames(99, "e/ce_0.idb", i, i);
				}
				loadImageFrames(99, "e/ce_1.idb", 2, 0);

				effectIndex += 5;
				break;
			case 35:
				Runtime.getRuntime().gc();
				loadImages(7, "u/mi.ida", 0, 0);
				loadImages(8, "u/pi.ida", 0, 0);
				effectIndex += 5;
				break;
			case 40:
				Runtime.getRuntime().gc();
				images = null;
				gameData.loadMap(fileSize);
				effectIndex += 5;
				break;
			case 45:
				Runtime.getRuntime().gc();

				gameData.loadTiles();
				effectIndex += 5;
				break;
			case 50:
				Runtime.getRuntime().gc();

				// A tile whose tileLayer is above 0 loads frame tileLayer-1 of its own .idb file.
				// Any other tile takes a frame of tile.ida chosen by tileIndex.
				gameData.equipImages = new Image[gameData.tileCount];
				for (int i = 0; i < gameData.tileCount; i++) {
					if (gameData.tileLayer[i] > 0) {
						loadImageFrames(101,
								gameData.tileIndex[i] + ".idb",
								i, gameData.tileLayer[i] - 1);
					} else {
						loadImages(3, "tile.ida", i,
								gameData.tileIndex[i]);
					}
				}
				effectIndex += 5;
				break;
			case 55:
				Runtime.getRuntime().gc();
				gameData.loadTileMap(fileSize);
				effectIndex += 5;
				break;
			case 60:
				Runtime.getRuntime().gc();
				gameData.initStats();
				scrollX = 85 + randomRange(0, 4);
				effectIndex += 5;
				break;
			case 65:
				Runtime.getRuntime().gc();
				gameData.initEnemies();
				effectIndex += 2;
				break;
			case 67:
				Runtime.getRuntime().gc();
				gameData.setMapReady(false);
				effectIndex += 2;
				break;
			case 69:
				Runtime.getRuntime().gc();
				gameData.initEvents();
				effectIndex += 1;
				break;
			case 70:
				Runtime.getRuntime().gc();
				soundPlayer.playMusic(currentPage, gameData.musicId);
				gameData.setLevel(levelSub);
				effectIndex += 5;
				break;
			case 75:
				Runtime.getRuntime().gc();
				gameData.initEffects();
				effectIndex += 5;
				break;
			case 80:
				Runtime.getRuntime().gc();
				// Items fill sprite slots from 2 upward. The spawns in the next step continue from
				// 2 + itemCount, so the total has to stay below 15.
				for (int i = 0; i < itemTable.itemCount; i++) {
					loadSpriteImages(i + 2, itemTable.stats[i][0],
							itemTable.stats[i][4]);
				}
				effectIndex += 5;
				break;
			case 85:
				Runtime.getRuntime().gc();
				for (int i = 0; i < itemTable.spawnCount; i++) {
					byte spriteId = itemTable.spawns[i][0];
					byte spriteKind = itemTable.spawns[i][4];


					// Spawn kinds 40 to 43 share one file per kind. The frame is spriteId minus
					// the file base, e.g. spriteId 63 of kind 40 takes frame 3 of c/60.ida.
					if (spriteKind == 40) {
						loadSpriteData(i + 2 + itemTable.itemCount,
								"c/60.idc", 0);
						loadImages(18, "c/60.ida",
								i + 2 + itemTable.itemCount, spriteId - 60);
					} else if (spriteKind == 41) {
						loadSpriteData(i + 2 + itemTable.itemCount,
								"c/70.idc", 0);
						loadImages(18, "c/70.ida",
								i + 2 + itemTable.itemCount, spriteId - 70);
					} else if (spriteKind == 42) {
						loadSpriteData(i + 2 + itemTable.itemCount, "c/90.idc",
								0);
						loadImages(18, "c/90.ida",
								i + 2 + itemTable.itemCount, spriteId - 90);
					} else if (spriteKind == 43) {
						loadSpriteData(i + 2 + itemTable.itemCount,
								"c/100.idc", 0);
						loadImages(18, "c/100.ida",
								i + 2 + itemTable.itemCount, spriteId - 100);
					} else {
						loadSpriteImages(i + 2 + itemTable.itemCount,
								spriteId, spriteKind);
					}
				}

				effectIndex += 5;
				break;
			case 90:
				Runtime.getRuntime().gc();

				gameData.startX = fileSize;

				if (firstLoad == false) {
					gameData.setPlayerPos(gameData.player.mapX,
							gameData.player.mapY);
					gameData.refreshView();

					if (gameData.state != 3) {
						frameIndex = 5;
						if (currentPage == 1
								&& gameData.mapId == 29
								&& fileSize == 126)
							gameData.introDone = true;

						// The break stops at the first enemy ten or more levels above the player.
						// At most one chunk is loaded, and none when flags[0] is 1 or fileSize is
						// 130 or 145.
						for (int i = 0, gotBoss = 0; i < gameData.enemyCount; i++) {
							if (gotBoss == 0
									&& gameData.enemies[i].level
											- gameData.player.level >= 10
									&& gameData.flags[0] != 1
									&& fileSize != 130
									&& fileSize != 145) {
								loadChunk(0, 358 + currentPage);
								gotBoss = 1;
								break;
							}
						}
						gameData.setMode((byte) 1);
					} else {
						gameData.itemTable.reset();
					}

					if (gameData.needsSave) {
						gameData.finishLoad();
					}
				} else {
					gameData.setPlayerPos(gameData.player.mapX,
							gameData.player.mapY);
					firstLoad = false;

					gameStage = 1;
					firstRun = true;
					if (currentPage == 0) {
						gameData.mapId = 0;
						loadRecord(16, gameData.mapId, 0, 0);
						loadRecord(19, 0, 0, 0);
						gameData.itemTable.selected = 0;

						gameData.refreshView();
					} else {
						gameData.mapId = 15;
						loadRecord(16, gameData.mapId, 0, 0);
						loadRecord(19, 29, 0, 0);
						gameData.itemTable.selected = 29;

						gameData.refreshView();
					}
					soundPlayer.playTrack(-1);

					frameIndex = 5;
					gameData.setMode((byte) 3);
				}
				Runtime.getRuntime().gc();
				effectIndex += 5;
				break;
			case 95:
				Runtime.getRuntime().gc();
				damageFlag = true;
				frameIndex = 0;
				effectIndex += 5;

				initialized = true;
				break;
			}
			break;
		}
	}

	public void loadSpriteImages(int itemIndex, int spriteNum, int slotType) {
		if (gateReleaseKey != Guard.codes[9]) return;
		// A negative slotType loads a whole .ida. 0 with a listed sprite, or 30 to 39, loads two
		// parts, and other values below 30 load one part. 40 and above load nothing.
		if (slotType > -1) {
			if (slotType == 0
					&& (spriteNum == 24
							|| spriteNum == 26
							|| spriteNum == 27
							|| spriteNum == 30
							|| spriteNum == 31 || spriteNum == 32)) {
				// The array has to exist before loadImageFrames stores images into it.
				gameData.itemImages[itemIndex] = new Image[2];
				loadSpriteData(itemIndex, "c/" + spriteNum + "_0.idc", 0);
				loadImageFrames(itemIndex, "c/" + spriteNum + "_0.idb", 0, 0);

				loadSpriteData(itemIndex, "c/" + spriteNum + "_1.idc", 1);
				loadImageFrames(itemIndex, "c/" + spriteNum + "_1.idb", 1, 0);
			} else if (slotType < 30) {
				gameData.itemImages[itemIndex] = new Image[1];
				loadSpriteData(itemIndex, "c/" + spriteNum + ".idc", 0);
				loadImageFrames(itemIndex, "c/" + spriteNum + ".idb", 0,
						slotType);
			} else if (slotType < 40) {
				gameData.itemImages[itemIndex] = new Image[2];
				loadSpriteData(itemIndex, "c/" + spriteNum + "_0.idc", 0);
				loadImageFrames(itemIndex, "c/" + spriteNum + "_0.idb", 0,
						slotType - 30 + (itemIndex - 50));

				loadSpriteData(itemIndex, "c/" + spriteNum + "_1.idc", 1);
				loadImageFrames(itemIndex, "c/" + spriteNum + "_1.idb", 1,
						slotType - 30 + (itemIndex - 50));
			}
		} else {
			loadImages(0, "c/" + spriteNum + ".ida", itemIndex, 0);
		}
	}

	public void loadSpriteData(int itemType, String filename, int images) {
		if (DataManager.isExpired()) return;
		if (arrayKey != Guard.codes[11]) return;
		InputStream is = null;
		try {
			is = DataManager.openResource(getClass(), "/img/" + filename);
			byte[] buffer = new byte[4];
			// A single leading byte gives the length of each of the four arrays read below.
			is.read(buffer, 0, 1);

			// Type 0 fills the group4 arrays at index images. Types 1 to 99 use images (0, 1 or 2)
			// to choose the group and itemType as the index. 100 and 101 fill group3 and the extra
			// arrays.
			if (itemType == 0) {
				itemTable.ensureSize(images);
				itemTable.group4a[images] = new byte[buffer[0]];
				is.read(itemTable.group4a[images], 0, buffer[0]);

				itemTable.group4b[images] = new byte[buffer[0]];
				is.read(itemTable.group4b[images], 0, buffer[0]);

				itemTable.group4c[images] = new byte[buffer[0]];
				is.read(itemTable.group4c[images], 0, buffer[0]);

				itemTable.group4d[images] = new byte[buffer[0]];
				is.read(itemTable.group4d[images], 0, buffer[0]);

			} else if (itemType < 100) {
				switch (images) {
				case 0:
					itemTable.group0a[itemType] = new byte[buffer[0]];
					is.read(itemTable.group0a[itemType], 0, buffer[0]);

					itemTable.group0b[itemType] = new byte[buffer[0]];
					is.read(itemTable.group0b[itemType], 0, buffer[0]);

					itemTable.group0c[itemType] = new byte[buffer[0]];
					is.read(itemTable.group0c[itemType], 0, buffer[0]);

					itemTable.group0d[itemType] = new byte[buffer[0]];
					is.read(itemTable.group0d[itemType], 0, buffer[0]);

					break;
				case 1:
					itemTable.group1a[itemType] = new byte[buffer[0]];
					is.read(itemTable.group1a[itemType], 0, buffer[0]);

					itemTable.group1b[itemType] = new byte[buffer[0]];
					is.read(itemTable.group1b[itemType], 0, buffer[0]);

					itemTable.group1c[itemType] = new byte[buffer[0]];
					is.read(itemTable.group1c[itemType], 0, buffer[0]);

					itemTable.group1d[itemType] = new byte[buffer[0]];
					is.read(itemTable.group1d[itemType], 0, buffer[0]);

					break;
				case 2:
					itemTable.group2a[itemType] = new byte[buffer[0]];
					is.read(itemTable.group2a[itemType], 0, buffer[0]);

					itemTable.group2b[itemType] = new byte[buffer[0]];
					is.read(itemTable.group2b[itemType], 0, buffer[0]);

					itemTable.group2c[itemType] = new byte[buffer[0]];
					is.read(itemTable.group2c[itemType], 0, buffer[0]);

					itemTable.group2d[itemType] = new byte[buffer[0]];
					is.read(itemTable.group2d[itemType], 0, buffer[0]);

					break;
				}
			} else {
				switch (itemType) {
				case 100:
					itemTable.group3a[images] = new byte[buffer[0]];
					is.read(itemTable.group3a[images], 0, buffer[0]);

					itemTable.group3b[images] = new byte[buffer[0]];
					is.read(itemTable.group3b[images], 0, buffer[0]);

					itemTable.group3c[images] = new byte[buffer[0]];
					is.read(itemTable.group3c[images], 0, buffer[0]);

					itemTable.group3d[images] = new byte[buffer[0]];
					is.read(itemTable.group3d[images], 0, buffer[0]);
					break;
				case 101:
					extraPalette = new byte[buffer[0]];
					is.read(extraPalette, 0, buffer[0]);

					extraIndex = new byte[buffer[0]];
					is.read(extraIndex, 0, buffer[0]);

					extraTiles = new byte[buffer[0]];
					is.read(extraTiles, 0, buffer[0]);

					extraLevel = new byte[buffer[0]];
					is.read(extraLevel, 0, buffer[0]);
					break;
				}
			}
			// The stream is cleared after closing so the finally block does not close it again.
			is.close();
			is = null;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (Exception e) {
			}
			is = null;
		}
	}

	public void loadImageFrames(int counter, String filename, int subtype,
			int images) {
		if (arrayKey != Guard.codes[11]) return;
		Image[] images2 = null;
		InputStream is = null;
		try {
			is = DataManager.openResource(getClass(), "/img/" + filename);

			byte[] buffer = new byte[4];
			int imgSize = 0;
			byte[] imgData = null;

			is.read(buffer, 0, 4);
			// The first 4 bytes give the length of the base image data that follows.
			imgSize = ByteUtil.readInt(buffer, 0);
			imgData = new byte[imgSize];
			is.read(imgData, 0, imgSize);
			buffer = null;
			// Below 99 the target is the per-item array, which loadSpriteImages allocates before
			// calling here.
			if (counter < 99) {
				images2 = gameData.itemImages[counter];
			} else {
				switch (counter) {
				case 99:
					images2 = gameData.spriteImages;
					break;
				case 100:
					gameData.extraImages[subtype] = new Image[1];
					images2 = gameData.extraImages[subtype];
					break;
				case 101:
					images2 = gameData.equipImages;
					break;
				}
			}
			// patch the selected frame's bytes into the base image data
			if (images > 0) {
				byte[] frameNumBuffer = new byte[4];
				is.read(frameNumBuffer, 0, 4);
				int frameOffset = ByteUtil.readInt(frameNumBuffer, 0);
				byte[] frameSizeBuffer = new byte[4];
				is.read(frameSizeBuffer, 0, 4);
				int frameSize = ByteUtil.readInt(frameSizeBuffer, 0);
				is.skip(frameSize * (images - 1));
				byte[] data2 = new byte[frameSize];
				is.read(data2, 0, frameSize);
				System.arraycopy(data2, 0, imgData, frameOffset, data2.length);
				data2 = null;
			}

			// Counter 100 always stores into the fresh one-element array at slot 0. Every other
			// counter stores at subtype.
			if (counter < 100) {
				images2[subtype] = Image.createImage(imgData, 0, imgData.length);
			} else {
				if (counter == 100) {
					images2[0] = Image.createImage(imgData, 0, imgData.length);
				} else {
					images2[subtype] = Image.createImage(imgData, 0,
							imgData.length);
				}
			}
			imgData = null;
			is.close();
			is = null;
			images2 = null;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null) {
					is.close();
					is = null;
				}
			} catch (Exception e) {
			}
			is = null;
		}
	}


}
