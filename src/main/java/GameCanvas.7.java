import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Canvas that keeps the pop-up dialog state (dialogLines, dialogChoice, dialogLayout) and paints
 * the message, confirm and item-detail boxes from it.
 */
public class GameCanvas extends Canvas implements Runnable {
	int tick = 0;
	long startTime;
	boolean paused = false;
	boolean evaEdition = false;
	boolean finished = false;
	int entryCount = 36;
	int animFrame = 0;
	int[] itemIds;
	int[] altItemIds;
	int[] skillIds;
	int pageIndex;
	boolean highlighted = false;
	int scrollX = 0;
	int questIndex = 0;
	int hoverButton = -1;
	/**
	 * -1 means no buttons, 0 means a single "Xac nhan" button, and 1 or 2 means the "Co" or "Ko
	 * co" button of a yes/no pair is selected.
	 */
	int dialogChoice = -1;
	int dialogLayout = -1;
	/**
	 * At least six entries are read. An empty string at index n means the message has n lines.
	 */
	String[] dialogLines;
	Image[] images;
	int centerX;
	int baseY;
	SoundPlayer soundPlayer;
	MenuScreen menuScreen;
	DataManager gameData;
	ItemTable itemTable;
	/**
	 * Each public method below does nothing unless its key equals one slot of
	 * GameConfig.settingLabels: 8 swapChoice, 9 swapChoiceAlt, 10 paintItemDetail, 11
	 * setDialogMessage, 12 paintMessage, 13 paintConfirm. Changing either side silently disables
	 * that method.
	 */
	public static int charStatsKey = 34303;
	public static int gateReleaseKey = 56152;
	public static int gateDialog = 18994;
	public static int arrayKey = 61513;
	public static int guardD = 532;
	public static int drawKey = 56691;

	public void paintMessage() {
		// only runs while the key matches the shared table
		if (guardD != GameConfig.settingLabels[12]) {
			return;
		}
		// Height follows the first empty line: line 2 empty gives 30, line 3 gives 60, line 4
		// gives 80, and five or more lines fall back to 60.
		int boxHeight = 60;
		if (dialogLines[2].length() == 0) {
			boxHeight = 30;
		} else if (dialogLines[3].length() == 0) {
			boxHeight = 60;
		} else if (dialogLines[4].length() == 0) {
			boxHeight = 80;
		}
		// When not highlighted, the buttons and their labels sit 3 pixels lower.
		int spare = 0;
		int shift = 0;
		int textColor;
		if (highlighted) {
			textColor = 7170412;
		} else {
			shift = 3;
			textColor = 3284239;
		}
		// The box and button backdrop are painted before the text so the text stays on top.
		drawProgressBox(boxHeight);
		if (dialogChoice > -1) {
			if (highlighted) {
				fillRectOffset(centerX - 56 - 15, baseY + 8 + boxHeight / 2 - 2 - 10, 142, 30, 16771780);
				drawLineOffset(centerX - 56 - 15, baseY + 8 + boxHeight / 2 - 3 - 10, centerX - 57 + 112 + 15, baseY + 8 + boxHeight / 2 - 3 - 10, 8344101);
				drawLineOffset(centerX - 56 - 15, baseY + 8 + boxHeight / 2 - 2 + 20, centerX - 57 + 112 + 15, baseY + 8 + boxHeight / 2 - 2 + 20, 8344101);
			} else {
				fillRectOffset(centerX - 57 + 4 - 15, baseY - 33 - boxHeight / 2 + 6, 136, 24 + boxHeight, 15655086);
				drawFrame(centerX - 57 + 4 - 15, baseY - 33 - boxHeight / 2 + 6, 136, 24 + boxHeight, 0);
			}
		}
		// Each branch centres its lines on baseY. For example, two lines land at baseY-34 and
		// baseY-10, 24 apart. Four- and five-plus-line messages use 15-pixel spacing, and the last
		// branch reads dialogLines[5].
		if (dialogLines[1].length() == 0) {
			drawCenteredText(dialogLines[0], 1, baseY - 33 + 12, textColor);
		} else if (dialogLines[2].length() == 0) {
			drawCenteredText(dialogLines[0], 1, baseY - 34, textColor);
			drawCenteredText(dialogLines[1], 1, baseY - 34 + 24, textColor);
		} else if (dialogLines[3].length() == 0) {
			drawCenteredText(dialogLines[0], 1, baseY - 31 - 15, textColor);
			drawCenteredText(dialogLines[1], 1, baseY - 31 + 24 - 15, textColor);
			drawCenteredText(dialogLines[2], 1, baseY - 31 + 48 - 15, textColor);
		} else if (dialogLines[4].length() == 0) {
			drawCenteredText(dialogLines[0], 2, baseY - 33 + 11 + 3 - 15 - 4, textColor);
			drawCenteredText(dialogLines[1], 2, baseY - 33 + 11 + 3 + 15 - 15 - 4, textColor);
			drawCenteredText(dialogLines[2], 2, baseY - 33 + 11 + 3 + 30 - 15 - 4, textColor);
			drawCenteredText(dialogLines[3], 2, baseY - 33 + 11 + 3 + 45 - 15 - 4, textColor);
		} else {
			drawCenteredText(dialogLines[0], 1, baseY - 33 + 11 + 3 - 30 - 4, textColor);
			drawCenteredText(dialogLines[1], 1, baseY - 33 + 11 + 3 + 15 - 30 - 4, textColor);
			drawCenteredText(dialogLines[2], 1, baseY - 33 + 11 + 3 + 30 - 30 - 4, textColor);
			drawCenteredText(dialogLines[3], 1, baseY - 33 + 11 + 3 + 45 - 30 - 4, textColor);
			drawCenteredText(dialogLines[4], 1, baseY - 33 + 11 + 3 + 60 - 30 - 4, textColor);
			drawCenteredText(dialogLines[5], 1, baseY - 33 + 11 + 3 + 75 - 30 - 4, textColor);
		}
		switch (dialogChoice) {
		case 0:
			if (highlighted) {
				drawPanel(centerX - 21 - 10, baseY + 8 + boxHeight / 2 + shift - 10, 60, 26, 14483431, 6973024, true);
				drawCenteredText("Xac nhan", 0, baseY - 33 + 11 + 3 + 15 + 18 + boxHeight / 2 - 4 + shift - 7, 4267013);
				break;
			}
			fillRectOffset(centerX - 21 - 10, baseY + 8 + boxHeight / 2 + shift - 10, 60, 26, 3218440);
			drawFrame(centerX - 21 - 10, baseY + 8 + boxHeight / 2 + shift - 10, 60, 26, 14618112);
			drawCenteredText("Xac nhan", 0, baseY - 33 + 11 + 3 + 15 + 18 + boxHeight / 2 - 4 + shift - 7, 16764226);
			break;
		case 1:
		case 2:
			if (highlighted) {
				drawPanel(centerX - 21 - 26, baseY + 8 + boxHeight / 2 + shift - 10, 40, 26, 14483431, 6973024, dialogChoice == 1);
				drawPanel(centerX - 21 + 25, baseY + 8 + boxHeight / 2 + shift - 10, 40, 26, 14483431, 6973024, dialogChoice == 2);
				drawCenteredText("Co", -26, baseY - 33 + 11 + 3 + 15 + 18 + boxHeight / 2 - 4 + shift - 7, dialogChoice == 1 ? 4267013 : 6182212);
				drawCenteredText("Ko co", 25, baseY - 33 + 11 + 3 + 15 + 18 + boxHeight / 2 - 4 + shift - 7, dialogChoice == 2 ? 4267013 : 6182212);
				break;
			}
			fillRectOffset(centerX - 21 - 26, baseY + 8 + boxHeight / 2 + shift - 10, 40, 26, 3218440);
			fillRectOffset(centerX - 21 + 25, baseY + 8 + boxHeight / 2 + shift - 10, 40, 26, 3218440);
			// Moves the frame 51 pixels per choice. Choice 1 frames the "Co" button at centerX-47,
			// and choice 2 frames "Ko co" at centerX+4.
			drawFrame(centerX - 21 - 26 + 51 * (dialogChoice - 1), baseY + 8 + boxHeight / 2 + shift - 10, 40, 26, 14618112);
			drawCenteredText("Co", -26, baseY - 33 + 11 + 3 + 15 + 18 + boxHeight / 2 - 4 + shift - 7, dialogChoice == 1 ? 16764226 : 9277513);
			drawCenteredText("Ko co", 25, baseY - 33 + 11 + 3 + 15 + 18 + boxHeight / 2 - 4 + shift - 7, dialogChoice == 2 ? 16764226 : 9277513);
			break;
		default:
			break;
		}
	}

	/**
	 * Toggles between the two yes/no buttons. Choices 0 and -1 are left unchanged.
	 */
	public void swapChoice() {
		if (charStatsKey != GameConfig.settingLabels[8]) {
			return;
		}
		if (dialogChoice == 1) {
			dialogChoice = 2;
		} else if (dialogChoice == 2) {
			dialogChoice = 1;
		}
	}

	/**
	 * Same toggle as swapChoice, gated by a different key slot.
	 */
	public void swapChoiceAlt() {
		if (gateReleaseKey != GameConfig.settingLabels[9]) {
			return;
		}
		if (dialogChoice == 1) {
			dialogChoice = 2;
		} else if (dialogChoice == 2) {
			dialogChoice = 1;
		}
	}

	public void setDialogMessage(int code, int layout) {
		if (arrayKey != GameConfig.settingLabels[11]) {
			return;
		}
		// Codes 120 and 90 always open with the second button selected. Any other request for
		// layout 2 is turned into layout 1, so only these codes start on "Ko co".
		if (code == 120 || code == 90) {
			layout = 2;
		} else if (layout == 2) {
			layout = 1;
		}
		dialogChoice = layout;
		// Only lines 1-5 are cleared. A code with no case below (90, 42, 45, ...) keeps whatever
		// line 0 the previous message left.
		for (int i = 1; i < 6; i++) {
			dialogLines[i] = "";
		}
		switch (code) {
		case 0:
			dialogLines[0] = "Luu";
			break;
		case 1:
			dialogLines[0] = "De thoat khoi";
			dialogLines[1] = "Menu chinh";
			break;
		case 2:
			dialogLines[0] = "Ko noi nao";
			break;
		case 3:
			dialogLines[0] = "Thieu vo Token";
			dialogLines[1] = "Co the ko mua";
			break;
		case 4:
			dialogLines[0] = "Vo ma thong bao ko day du";
			break;
		case 5:
			dialogLines[0] = "Cheats ko the su dung";
			break;
		case 6:
			dialogLines[0] = "Ko du khong gian";
			dialogLines[1] = "Nhiem vu ko thanh cong";
			// Only some codes play sound 500; the rest are silent.
			this.soundPlayer.play(500);
			break;
		case 7:
			dialogLines[0] = "Lam nhiem vu";
			this.soundPlayer.play(500);
			break;
		case 8:
			dialogLines[0] = "Xong !";
			this.soundPlayer.play(500);
			break;
		case 9:
			dialogLines[0] = "Thieu tien!";
			break;
		case 10:
			dialogLines[0] = "Da dc ban !";
			break;
		case 11:
			dialogLines[0] = "Co the ko mua !";
			break;
		case 12:
			dialogLines[0] = "Da dc ban !";
			break;
		case 13:
			dialogLines[0] = "Co the ko ban !";
			break;
		case 14:
			dialogLines[0] = "Ko co muc nao";
			break;
		case 15:
			dialogLines[0] = "Trong viec thuc hanh dong cua";
			dialogLines[1] = "Co the ko nhap";
			break;
		case 16:
			dialogLines[0] = "Tieu dung lua chon";
			dialogLines[1] = "1000\u4e24\u3002";
			dialogLines[2] = "Dc thuc hien ?";
			break;
		case 17:
			dialogLines[0] = "San xuat thanh cong";
			break;
		case 18:
			dialogLines[0] = "San xuat ko thanh cong";
			this.soundPlayer.play(500);
			break;
		case 19:
			dialogLines[0] = "Khoan phim tat";
			break;
		case 20:
			dialogLines[0] = "Chat lieu thieu sot";
			break;
		case 21:
			dialogLines[0] = this.itemTable.martialArtNames[2];
			dialogLines[1] = "San xuat thanh cong";
			break;
		case 22:
			dialogLines[0] = "San xuat ko thanh cong";
			this.soundPlayer.play(500);
			break;
		case 23:
			dialogLines[0] = "Nhanh chong dang nhap cac mat hang";
			break;
		case 24:
			dialogLines[0] = "Co the ko su dung";
			dialogLines[1] = "Cac muc";
			break;
		case 25:
			dialogLines[0] = "Huy nhiem vu";
			dialogLines[1] = ", se co hinh phat";
			dialogLines[2] = "Co nen huy bo ?";
			break;
		case 26:
			dialogLines[0] = "Ko the huy bo";
			break;
		case 27:
			dialogLines[0] = "Ko co thiet bi";
			break;
		case 28:
			dialogLines[0] = "Khoan ko du";
			break;
		case 29:
			dialogLines[0] = "Co nen mua ?";
			break;
		case 30:
			dialogLines[0] = "Thong tin can thiet de mua";
			// Reads the price at menuScreen.selected, so that index must be valid for prices when
			// code 30 is shown.
			dialogLines[1] = new StringBuffer().append(this.menuScreen.prices[this.menuScreen.selected]).append("Tien").toString();
			dialogLines[2] = "Mua no";
			break;
		case 31:
			dialogLines[0] = "Loai bo";
			break;
		case 32:
			dialogLines[0] = "Ko quy dinh";
			dialogLines[1] = "Place";
			break;
		case 33:
			dialogLines[0] = "Ban muon tiet kiem ?";
			break;
		case 34:
			dialogLines[0] = "Co chap nhan cac nhiem vu ?";
			break;
		case 35:
			dialogLines[0] = "Co the ko su dung";
			dialogLines[1] = "Cac loai vu khi";
			break;
		case 36:
			dialogLines[0] = "Ko the su dung vo thuat";
			break;
		case 37:
			dialogLines[0] = "Ko the luu lai";
			break;
		case 38:
			dialogLines[0] = "Hoc tap vo thuat";
			break;
		case 39:
			dialogLines[0] = "Cap ko day du";
			break;
		case 40:
			dialogLines[0] = "Du vo nghe thuat tan cong ?";
			break;
		case 41:
			dialogLines[0] = "Co the ko su dung";
			break;
		case 43:
			dialogLines[0] = "Ko luu lai";
			dialogLines[1] = "File";
			break;
		case 44:
			dialogLines[0] = "Co the ko giao dich";
			dialogLines[1] = "Tim";
			break;
		case 47:
			dialogLines[0] = "Ko mua";
			dialogLines[1] = "Tim";
			break;
		case 48:
			dialogLines[0] = "Co nen huy bo viec ban ?";
			break;
		case 53:
			dialogLines[0] = "Chuan bi";
			break;
		case 54:
			dialogLines[0] = "Beta dau";
			dialogLines[1] = "Quay tro lai lang";
			break;
		case 55:
			dialogLines[0] = "Ko co du khong gian";
			dialogLines[1] = "Nhung ko co du thoi gian";
			dialogLines[2] = "Nhiem vu ko thanh cong";
			this.soundPlayer.play(500);
			break;
		case 58:
			dialogLines[0] = "Co the ko mua";
			break;
		case 59:
			dialogLines[0] = "Khoan day";
			break;
		case 60:
			dialogLines[0] = "Xong !";
			dialogLines[1] = "Thoat khoi trinh don chinh";
			break;
		case 64:
			dialogLines[0] = "De su dung van chuyen ko ?";
			break;
		case 65:
			dialogLines[0] = "Co the ko di chuyen";
			break;
		case 66:
			// Required level is five times the next entry of the current levelTable row. An entry
			// of 4 gives "Can20Cap", and cursor+1 must stay inside the row.
			dialogLines[0] = new StringBuffer().append("Can").append(this.gameData.current.levelTable[this.gameData.current.row][this.gameData.current.cursor + 1] * 5)
					.append("Cap").toString();
			dialogLines[1] = "Them ne tranh";
			break;
		case 67:
			dialogLines[0] = "Thanh cong nghe nghiep";
			dialogLines[1] = "Vo nghe thuat rut lui trong ...";
			break;
		case 68:
			dialogLines[0] = "Nhiem vu trong tien trinh";
			dialogLines[1] = "Co the cac muc ko dc loai bo";
			break;
		case 69:
			dialogLines[0] = "Dung chon de tranh nhung loi";
			dialogLines[1] = "Ko the su dung viec van chuyen";
			dialogLines[2] = "Xin vui long chon ne tranh";
			break;
		case 70:
			dialogLines[0] = "Cac cong viec da day";
			dialogLines[1] = "Ko the truy cap";
			dialogLines[2] = "Boi nhiem vu";
			break;
		case 80:
			dialogLines[0] = "Cho su song lai ?";
			break;
		case 84:
			dialogLines[0] = "De huy bo viec tam giu no ?";
			break;
		case 85:
			dialogLines[0] = "Quay tro lai menu chinh";
			break;
		case 95:
			dialogLines[0] = "De tim hieu de ben le";
			break;
		case 98:
			dialogLines[0] = "Ban co chac chan ban chon ?";
			break;
		case 102:
			dialogLines[0] = "Cho du dich ?";
			break;
		case 103:
			dialogLines[0] = "Co nen mua ?";
			break;
		case 105:
			dialogLines[0] = "Tham gia ?";
			break;
		case 109:
			dialogLines[0] = "Dat so";
			break;
		case 120:
			dialogLines[0] = "Luu";
			dialogLines[1] = "Tro choi dc loai bo";
			dialogLines[2] = "Tiep tuc ?";
			break;
		case 200:
			dialogLines[0] = "Ket noi ko thanh cong";
			break;
		case 206:
			dialogLines[0] = "Ko luu lai";
			dialogLines[1] = "Thong tin";
			break;
		default:
			break;
		}
	}

	/**
	 * The eva flag picks altItemIds instead of itemIds, both indexed by gameData.current.cursor.
	 */
	public void paintItemDetail(boolean eva) {
		if (gateDialog != GameConfig.settingLabels[10]) {
			return;
		}
		int offset = 0;
		int offsetY = -3;
		int i = 0;
		drawProgressBox(0);
		drawImageRegion(images[1], centerX - 59 + 47, baseY - 33 + 22 + offsetY, 86, 0, 7, 7);
		drawImageClipped(gameData.current.icons[1][27], centerX - 59 + 80, baseY - 33 + 15 + offsetY);
		drawImageClipped(gameData.current.icons[1][28], centerX - 59 + 80, baseY - 33 + 34 + offsetY);
		drawImageClipped(gameData.current.icons[0][15], centerX - 59 + 66, baseY - 33 + 24 + offsetY);
		drawImageClipped(gameData.current.icons[0][16], centerX - 59 + 97, baseY - 33 + 24 + offsetY);
		// A 16x16 backdrop 2 pixels up and left of the 14x14 unit icon drawn at the end.
		fillRectOffset(centerX - 59 + 19 - 2, baseY - 33 + 20 - 2 + offsetY, 16, 16, 0);
		drawNumber(images[1], centerX - 59 + 82, baseY - 33 + 23 + offsetY, 5, 7, gameData.current.amount, 0, 0);
		drawBox(centerX - 30, baseY - 33 + 11 + 3 + 15 + 17 - 3 + offsetY, 60, 26, 10033408, 14670203);
		drawCenteredText("Huy", 1, baseY - 33 + 11 + 3 + 15 + 18 + offsetY + 2, 16777215);
		if (!eva) {
			int itemId = itemIds[gameData.current.cursor];
			drawUnitIcon(centerX - 59 + 19, baseY - 33 + 20 + offsetY, itemId);
		} else {
			int itemId = altItemIds[gameData.current.cursor];
			drawUnitIcon(centerX - 59 + 19, baseY - 33 + 20 + offsetY, itemId);
		}
	}

	public void paintConfirm() {
		if (drawKey != GameConfig.settingLabels[13]) {
			return;
		}
		int tradeMode = 0;
		if (gameData != null) {
			drawProgressBox(8);
		} else {
			drawProgressBox(8);
		}
		// An empty first line shows the purchase panel with quantity and total. Otherwise
		// dialogLines is shown as a list, and dialogLayout picks the line drawn in 16711680 with
		// images[21] beside it.
		if (dialogLines[0].length() == 0) {
			int barLen = 0;
			if (dialogLayout < 2 && gameData.current == null) {
				drawNumber(images[1], centerX + 44 - 9, baseY - 33 + 5, 5, 7, animFrame, -1, -1);
				drawImageClipped(images[9], centerX + 44 + 7 - 9, baseY - 33 + 4);
			}
			fillRectOffset(centerX - 59 + 18, baseY - 33 + 19, 14, 14, 0);
			drawFrame(centerX - 59 + 18 - 1, baseY - 33 + 19 - 1, 16, 16, 16711680);
			// In the eva edition every price is halved before the total is computed.
			int len = 1;
			if (evaEdition) {
				len = 2;
			}
			// barLen stays 0 unless mode is 1-3 and tab is 0 or 1.
			if (gameData.current.mode == 1 || gameData.current.mode == 2 || gameData.current.mode == 3) {
				if (gameData.current.tab == 0) {
					int iconId = skillIds[gameData.current.cursor];
					drawUnitIcon(centerX - 59 + 19, baseY - 33 + 20, iconId);
					// Integer division runs left to right, so truncation happens before
					// multiplying. With price 100, len 1 and quantity 3: tab 0 gives 1200; tab 1
					// gives 240 for kind class 1 (100*4/5*3) and 75 otherwise (100/4*3). With
					// price 7, len 2 and the last rule, the total is 0.
					barLen = itemTable.prices[iconId] / len * 4 * gameData.current.quantity;
				} else if (gameData.current.tab == 1) {
					int iconId = itemIds[gameData.current.cursor];
					drawUnitIcon(centerX - 59 + 19, baseY - 33 + 20, iconId);
					if (itemTable.kinds[iconId] / 100000 == 1) {
						barLen = itemTable.prices[iconId] / len * 4 / 5 * gameData.current.quantity;
					} else {
						barLen = itemTable.prices[iconId] / len / 4 * gameData.current.quantity;
					}
				}
			}
			if (dialogLayout < 2 || dialogLayout == 3) {
				drawImageRegion(images[1], centerX - 59 + 47, baseY - 33 + 22, 86, 0, 7, 7);
				// The four quantity arrows are hidden only for mode 2 on tab 0.
				if (gameData == null || gameData.current == null || gameData.current.mode != 2
						|| gameData.current.tab != 0) {
					drawImageClipped(gameData.current.icons[1][27], centerX - 59 + 80, baseY - 33 + 15);
					drawImageClipped(gameData.current.icons[1][28], centerX - 59 + 80, baseY - 33 + 34);
					drawImageClipped(gameData.current.icons[0][15], centerX - 59 + 66, baseY - 33 + 24);
					drawImageClipped(gameData.current.icons[0][16], centerX - 59 + 97, baseY - 33 + 24);
				}
			}
			// Quantity and total are drawn only for layouts 0 and 1.
			if (dialogLayout < 2) {
				drawNumber(images[1], centerX - 59 + 82, baseY - 33 + 23, 5, 7, gameData.current.quantity, 0, -1);
				drawNumber(images[1], centerX - 59 + 17, baseY - 33 + 36, 5, 7, barLen, 1, -1);
			}
			drawBox(centerX - 15 - 10, baseY - 33 + 11 + 3 + 15 + 17 - 2, 50, 26, 10033408, 14670203);
			drawCenteredText("Xac nhan", 1, baseY - 33 + 11 + 3 + 16 + 20, 16777215);
		} else if (gameData != null) {
			// Two-line list. The marker's y steps by 20 with the selected line, matching the text
			// spacing.
			switch (dialogLayout) {
			case 0:
				drawCenteredText(dialogLines[0], 0, baseY - 33 + 11 + 10 + 7 - 4, 16711680);
				drawImageClipped(images[21], centerX - 45, baseY - 33 + 11 + 11 + 7 - 4);
				break;
			case 1:
				drawCenteredText(dialogLines[0], 5, baseY - 33 + 11 + 10 - 4, 16711680);
				drawCenteredText(dialogLines[1], 5, baseY - 33 + 11 + 10 + 20 - 4, 16777215);
				drawImageClipped(images[21], 5 + centerX - 45, baseY - 33 + 11 + 11 - 4);
				break;
			case 2:
				drawCenteredText(dialogLines[0], 5, baseY - 33 + 11 + 10 - 4, 16777215);
				drawCenteredText(dialogLines[1], 5, baseY - 33 + 11 + 10 + 20 - 4, 16711680);
				drawImageClipped(images[21], 5 + centerX - 45, baseY - 33 + 11 + 31 - 4);
				break;
			default:
				break;
			}
		} else {
			// Reached only when gameData is null. Lines sit 10 pixels higher than in the branch
			// above, three lines are shown, and layout 3 marks the third line.
			switch (dialogLayout) {
			case 0:
				drawCenteredText(dialogLines[0], 0, baseY - 33 + 11 + 10 + 7 - 12 - 2, 16711680);
				drawImageClipped(images[21], centerX - 45, baseY - 33 + 11 + 11 + 7 - 12 - 2);
				break;
			case 1:
				drawCenteredText(dialogLines[0], 5, baseY - 33 + 11 + 10 - 12 - 2, 16711680);
				drawCenteredText(dialogLines[1], 5, baseY - 33 + 11 + 10 + 20 - 12 - 2, 16777215);
				drawCenteredText(dialogLines[2], 5, baseY - 33 + 11 + 10 + 20 + 20 - 12 - 2, 16777215);
				drawImageClipped(images[21], 5 + centerX - 45, baseY - 33 + 11 + 11 - 12 - 2);
				break;
			case 2:
				drawCenteredText(dialogLines[0], 5, baseY - 33 + 11 + 10 - 12 - 2, 16777215);
				drawCenteredText(dialogLines[1], 5, baseY - 33 + 11 + 10 + 20 - 12 - 2, 16711680);
				drawCenteredText(dialogLines[2], 5, baseY - 33 + 11 + 10 + 20 + 20 - 12 - 2, 16777215);
				drawImageClipped(images[21], 5 + centerX - 45, baseY - 33 + 11 + 31 - 12 - 2);
				break;
			case 3:
				drawCenteredText(dialogLines[0], 5, baseY - 33 + 11 + 10 - 12 - 2, 16777215);
				drawCenteredText(dialogLines[1], 5, baseY - 33 + 11 + 10 + 20 - 12 - 2, 16777215);
				drawCenteredText(dialogLines[2], 5, baseY - 33 + 11 + 10 + 20 + 20 - 12 - 2, 16711680);
				drawImageClipped(images[21], 5 + centerX - 45, baseY - 33 + 11 + 51 - 12 - 2);
				break;
			default:
				break;
			}
		}
	}
}
