import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every drawing and lookup method first compares one of the static keys below with its entry in
 * GameConfig.settingValues. On a mismatch a void method draws nothing and an int method returns 0.
 */
public class GameCanvas extends Canvas implements Runnable {

    int tick = 0;
    long startTime;
    boolean altFace = false;
    boolean paused = false;
    boolean finished = false;
    int itemSlotWidth;
    int menuStartY;
    byte gameStage = 0;
    int equipCapacity = 12;
    int animFrame = 0;
    int defenseBonus2 = 0;
    int currentPage = 0;
    int pageIndex;
    int focusTarget = -1;
    int dialogChoice = -1;
    int dialogLayout = -1;
    Image[] iconImages;
    Image[] images;
    int canvasWidth;
    int canvasHeight;
    int offsetX;
    int offsetY;
    int adjustedY;
    int centerX;
    int baseY;
    int rightEdge;
    int bottomEdge;
    Graphics graphics;
    DataManager gameData;
    ItemTable itemTable;
    byte[] faceIds;
    int[] frameTimes;  // indexed by entryIndex
    int hitLeft;
    int entryIndex;
    int dialogMode;
    Image[] cursorImages;
    Image[] buttonImages;
    String[] dialogTexts;
    char[][][] textPages;
    int[] attackValues;
    Image cursorImage = null;
    // Each drawing method only runs when its key matches the entry in GameConfig.settingValues
    public static int charStatsKey = 0x85ff;
    public static int gateReleaseKey = 0xdb58;
    public static int gateDialog = 0x4a32;
    public static int arrayKey = 0xf049;
    public static int guardD = 0x0214;
    public static int drawKey = 0xdd73;

    /**
     * Draws one 12x12 cell from the images[2] sheet for item i. itemTable.select(i) must run first
     * because every branch reads itemTable.itemInfo. Categories not listed in the switch draw
     * nothing.
     */
    public void drawUnitIcon(int x, int y, int i) {
        if (gateDialog != GameConfig.settingValues[10])
            return;

        itemTable.select(i);

        switch (itemTable.itemInfo[0]) {
            case 0:
                if (itemTable.itemInfo[1] == 9) {
                    if (itemTable.itemInfo[3] == 0) drawImageRegion(images[2], x, y, 0, 0, 12, 12);
                    else if (itemTable.itemInfo[3] == 1) drawImageRegion(images[2], x, y, 24, 0, 12, 12);
                    else if (itemTable.itemInfo[3] == 5) drawImageRegion(images[2], x, y, 36, 0, 12, 12);
                    else
                        drawImageRegion(images[2], x, y, 48, 0, 12, 12);
                } else {
                    if ((itemTable.itemInfo[1] == 8) || (itemTable.itemInfo[1] == 6) || (itemTable.itemInfo[1] == 5)) {
                        drawImageRegion(images[2], x, y, 36, 0, 12, 12);
                    } else if (itemTable.itemInfo[1] == 7) {
                        if (itemTable.itemInfo[3] <= 2) drawImageRegion(images[2], x, y, 24, 0, 12, 12);
                        else
                            drawImageRegion(images[2], x, y, 36, 0, 12, 12);
                    } else if (itemTable.itemInfo[1] == 4) {
                        if (itemTable.itemInfo[3] == 0) drawImageRegion(images[2], x, y, 0, 12, 12, 12);
                        else if (itemTable.itemInfo[3] == 9) drawImageRegion(images[2], x, y, 0, 12, 12, 12);
                        else if (itemTable.itemInfo[3] == 1) drawImageRegion(images[2], x, y, 36, 0, 12, 12);
                        else if (itemTable.itemInfo[3] == 2) drawImageRegion(images[2], x, y, 12, 24, 12, 12);
                        else if ((itemTable.itemInfo[3] == 3) || (itemTable.itemInfo[3] == 4) || (itemTable.itemInfo[3] == 6))
                            drawImageRegion(images[2], x, y, 36, 12, 12, 12);
                        else if (itemTable.itemInfo[3] == 5) drawImageRegion(images[2], x, y, 12, 12, 12, 12);
                        else if ((itemTable.itemInfo[3] == 7) || (itemTable.itemInfo[3] == 8))
                            drawImageRegion(images[2], x, y, 12, 0, 12, 12);
                    } else if (itemTable.itemInfo[1] == 3) {
                        if ((itemTable.itemInfo[3] == 0) || (itemTable.itemInfo[3] == 4))
                            drawImageRegion(images[2], x, y, 0, 0, 12, 12);
                        else if ((itemTable.itemInfo[3] == 1) || (itemTable.itemInfo[3] == 2) || (itemTable.itemInfo[3] == 5))
                            drawImageRegion(images[2], x, y, 24, 0, 12, 12);
                        else
                            drawImageRegion(images[2], x, y, 36, 0, 12, 12);
                    } else if ((itemTable.itemInfo[1] == 2) || (itemTable.itemInfo[1] == 1)) {
                        drawImageRegion(images[2], x, y, 48, 12, 12, 12);
                    } else
                        drawImageRegion(images[2], x, y, itemTable.itemInfo[3] == 0 ? 36 : 48, itemTable.itemInfo[3] == 0 ? 0 : 12, 12, 12);
                }
                break;
            // Category 1 draws from iconImages instead. drawSideIcon relies on the itemInfo
            // already selected here.
            case 1:
                drawSideIcon(x, y);
                break;
            // This category is chosen by the raw index i, not by itemInfo.
            case 2:
                if ((i >= 133) && (i <= 136)) {
                    drawImageRegion(images[2], x, y, 0, 24, 12, 12);
                } else {
                    if (i == 137) {
                        drawImageRegion(images[2], x, y, 48, 24, 12, 12);
                    } else {
                        if (i == 138) {
                            drawImageRegion(images[2], x, y, 36, 24, 12, 12);
                        } else {
                            if ((i >= 139) && (i <= 142)) {
                                drawImageRegion(images[2], x, y, 24, 24, 12, 12);
                            } else {
                                if ((i >= 143) && (i <= 145)) {
                                    drawImageRegion(images[2], x, y, 0, 12, 12, 12);
                                } else {
                                    if ((i == 146) || (i == 147)) drawImageRegion(images[2], x, y, 36, 36, 12, 12);
                                    else
                                        drawImageRegion(images[2], x, y, 12, 24, 12, 12);
                                }
                            }
                        }
                    }
                }
                break;
            case 3:
                if (itemTable.itemInfo[1] == 9) {
                    // With itemInfo[1] == 9, only itemInfo[3] values 0 to 3 have a cell. Any other
                    // value returns without drawing.
                    if ((itemTable.itemInfo[3] != 0) && (itemTable.itemInfo[3] != 2)) {
                        if ((itemTable.itemInfo[3] != 1) && (itemTable.itemInfo[3] != 3)) return;
                        drawImageRegion(images[2], x, y, 24, 36, 12, 12);
                    } else {
                        drawImageRegion(images[2], x, y, 12, 36, 12, 12);
                    }
                } else {
                    drawImageRegion(images[2], x, y, 0, 36, 12, 12);
                }
                break;
            case 4:
                // Category 4 draws only when itemInfo[1] is 9.
                if (itemTable.itemInfo[1] == 9) {
                    drawImageRegion(images[2], x, y, 48, 36, 12, 12);
                }
                break;
        }
    }

    /**
     * Reads itemTable.itemInfo as left by the last itemTable.select, so call it only after
     * selecting the item.
     */
    public void drawSideIcon(int x, int y) {
        if (gateDialog != GameConfig.settingValues[10])
            return;

        switch (itemTable.itemInfo[2]) {
            case 1:
                if (itemTable.itemInfo[1] == 9) {
                    if (itemTable.itemInfo[3] == 0) drawImageRegion(iconImages[2], x, y, 0, 0, 12, 12);
                    else
                        drawImageRegion(iconImages[2], x, y, 12, 0, 12, 12);
                } else if (itemTable.itemInfo[1] == 8) drawImageRegion(iconImages[2], x, y, 12, 0, 12, 12);
                else if ((itemTable.itemInfo[1] == 7) || (itemTable.itemInfo[1] == 6))
                    drawImageRegion(iconImages[2], x, y, 24, 0, 12, 12);
                else if ((itemTable.itemInfo[1] < 6) && (itemTable.itemInfo[1] > 2))
                    drawImageRegion(iconImages[2], x, y, (4 - currentPage) * 12, 0, 12, 12);
                else if (itemTable.itemInfo[1] == 2) drawImageRegion(iconImages[2], x, y, 60, 0, 12, 12);
                else if ((itemTable.itemInfo[3] == 0) || (itemTable.itemInfo[3] == 1))
                    drawImageRegion(iconImages[2], x, y, 72, 0, 12, 12);
                else if ((itemTable.itemInfo[3] == 2) || (itemTable.itemInfo[3] == 3))
                    drawImageRegion(iconImages[2], x, y, 84, 0, 12, 12);
                else if (itemTable.itemInfo[3] == 4) drawImageRegion(iconImages[2], x, y, 96, 0, 12, 12);
                else if (itemTable.itemInfo[3] == 5) drawImageRegion(iconImages[2], x, y, 108, 0, 12, 12);
                else if (itemTable.itemInfo[3] == 6) drawImageRegion(iconImages[2], x, y, 120, 0, 12, 12);
                break;
            case 2:
                // itemInfo[1] == 1 uses the second row, with itemInfo[3] as the column. Other
                // values count columns back from 9: 9 gives x 0 and 2 gives x 84.
                if (itemTable.itemInfo[1] == 1) drawImageRegion(iconImages[3], x, y, itemTable.itemInfo[3] * 12, 12, 12, 12);
                else
                    drawImageRegion(iconImages[3], x, y, (9 - itemTable.itemInfo[1]) * 12, 0, 12, 12);
                break;
            case 5:
                if (itemTable.itemInfo[1] == 1) drawImageRegion(iconImages[4], x, y, itemTable.itemInfo[3] * 12, 12, 12, 12);
                else
                    drawImageRegion(iconImages[4], x, y, (9 - itemTable.itemInfo[1]) * 12, 0, 12, 12);
                break;
            case 6:
                int i = 0;
                int j = 0;
                int k = 0;
                int m = 0;

                // Values below 10 use sheet 0 directly. Larger values use sheet 1 with 42
                // subtracted, so 51 maps to m = 9 and draws the first cell.
                if (itemTable.itemInfo[1] < 10) {
                    k = 0;
                    m = itemTable.itemInfo[1];
                } else {
                    k = 1;
                    m = itemTable.itemInfo[1] - 42;
                }
                if (m == 9) {
                    drawImageRegion(iconImages[k], x, y, 0, 0, 12, 12);
                } else {
                    if ((m == 8) || (m == 7)) {
                        drawImageRegion(iconImages[k], x, y, 12, 0, 12, 12);
                    } else {
                        if ((m == 6) || (m == 5)) {
                            drawImageRegion(iconImages[k], x, y, 24, 0, 12, 12);
                        } else {
                            if ((m == 4) || (m == 3) || (m == 2)) {
                                drawImageRegion(iconImages[k], x, y, 36, 0, 12, 12);
                            } else {
                                if ((itemTable.itemInfo[3] == 0) || (itemTable.itemInfo[3] == 1)) {
                                    drawImageRegion(iconImages[k], x, y, 48, 0, 12, 12);
                                } else
                                    drawImageRegion(iconImages[k], x, y, (itemTable.itemInfo[3] + 3) * 12, 0, 12, 12);
                            }
                        }
                    }
                }
                break;
            case 8:
                drawImageClipped(iconImages[5], x, y);
                break;
        }
    }

    public void drawMenuButtons() {
        if (charStatsKey != GameConfig.settingValues[8])
            return;

        int left = bottomEdge - 62;
        int top = 233;

        fillRectOffset(1, left + 1, top + 7 - 2, 60, 0);

        drawFrame(2, left, top + 7 - 4, 62, 0x1c1500);
        drawFrame(1, left + 1, top + 7 - 2, 60, 0xffcf21);
        drawFrame(0, left, top + 7, 62, 0x1c1500);
    }

    public void drawTabButton(byte byte0, int i, int j) {
        if (gateDialog != GameConfig.settingValues[10])
            return;

        // Values 0 to 3 draw the portrait at a fixed x of 12 with a matching overlay from
        // buttonImages[j]. Higher values place the portrait relative to i. Every y subtracts the
        // image height, so the bottom edges line up whatever the image size.
        if (byte0 < 4) {
            drawImageClipped(cursorImages[byte0], 12, bottomEdge - cursorImages[byte0].getHeight() - 58 - 33 + 4);
            if (buttonImages != null) {
                if (byte0 == 0) drawImageClipped(buttonImages[j], 36, bottomEdge - buttonImages[j].getHeight() - 58 - 14 - 2 + 5 - 33 + 4);
                else if (byte0 == 1) drawImageClipped(buttonImages[j], 40, bottomEdge - buttonImages[j].getHeight() - 58 - 14 - 5 + 6 - 33 + 4);
                else if (byte0 == 2) drawImageClipped(buttonImages[j], 40, bottomEdge - buttonImages[j].getHeight() - 58 - 14 - 4 + 6 - 33 + 4);
                else if (byte0 == 3) drawImageClipped(buttonImages[j], 37, bottomEdge - buttonImages[j].getHeight() - 58 - 14 - 7 + 10 - 33 + 4);
            }
        } else
            drawImageClipped(cursorImages[byte0], i - 17 + 5, bottomEdge - cursorImages[byte0].getHeight() - 58 - 33 + 4);
    }

    public void drawInfoPanel() {
        if (drawKey != GameConfig.settingValues[13])
            return;

        int i = 0;
        int j = 0;
        int k = -1;
        int l = 0;
        byte byte1 = -1;

        drawMenuButtons();

        // A negative dialogMode skips the portrait, the name box and the name. The text lines are
        // still drawn.
        if (dialogMode > -1) {
            k = frameTimes[entryIndex];
            // When tick is 215, entry 2 is swapped for entry 54 before the face lookup.
            if ((tick == 215) && (k == 2)) {
                k = 54;
            }
            // faceIds holds bytes, so a negative entry means no portrait is drawn.
            if (k > -1)
                byte1 = faceIds[k];
            if (byte1 > -1) {
                i = rightEdge - cursorImages[faceIds[k]].getWidth();
                drawTabButton(byte1, i, k);
            }
        }

        if (dialogMode > -1) {
            // Entries above 15 put a wider box, 114 px, at the right. All others use an 84 px box
            // at the left.
            if (k > 15) {
                i = rightEdge - 84;
                drawFramedBox(i - 30, bottomEdge - 40 - 18 + j - 33 + 4, 114, 26, 0x1c1500, 0xffcf21, 0);
            } else {
                drawFramedBox(0, bottomEdge - 40 - 18 + j - 33 + 4, 84, 26, 0x1c1500, 0xffcf21, 0);
            }
        }

        drawCharText(textPages[entryIndex][hitLeft], 5, bottomEdge - 35 + j - 20, 0xffffff);
        // attackValues[entryIndex] bounds the line index, so the second line is drawn only when
        // hitLeft + 1 still points at a page in textPages[entryIndex].
        if (hitLeft + 1 < attackValues[entryIndex]) drawCharText(textPages[entryIndex][(hitLeft + 1)], 5, bottomEdge - 15 + j - 20, 0xffffff);

        if (dialogMode > -1) {
            // Faces 0 to 3 have fixed names. Any other entry takes its name from dialogTexts[k],
            // and k == -1 gets a fixed fallback name.
            if (k > -1) {
                if (byte1 == 0) drawCenteredText("Cung dien gio", 0 + (-rightEdge + 84) / 2, bottomEdge - 40 - 14 + j - 33 + 6, 0xffff);
                else if (byte1 == 1) drawCenteredText("Liu Yueing", 0 + (-rightEdge + 84) / 2, bottomEdge - 40 - 14 + j - 33 + 6, 0xffff00);
                else if (byte1 == 2) drawCenteredText("Black Dragon", 0 + (-rightEdge + 84) / 2, bottomEdge - 40 - 14 + j - 33 + 6, 0xc8c8c8);
                else if (byte1 == 3) drawCenteredText("Western hoa", 0 + (-rightEdge + 84) / 2, bottomEdge - 40 - 14 + j - 33 + 6, 0xff80ff);
                else
                    drawCenteredText(dialogTexts[k], i + (-rightEdge + 84 - 30) / 2, bottomEdge - 40 - 14 + j - 33 + 6, 0xa042ff);
            } else {
                drawCenteredText("Dan lang", i + (-rightEdge + 84 - 30) / 2, bottomEdge - 40 - 14 + j - 33 + 6, 0xa042ff);
            }
        }

        drawIcon(3, rightEdge - 38, bottomEdge - 6 - 8);
        fillRectOffset(rightEdge - 30, bottomEdge - 15, 27, 10, 0);
        drawImageClipped(cursorImage, rightEdge - 29, bottomEdge - 15);
    }

    /**
     * Shows free, used and total heap in KB plus pageIndex. For example, 524288 free bytes shows
     * as F512. The long values are cast to int before dividing.
     */
    public void drawMemoryInfo() {
        if (charStatsKey != GameConfig.settingValues[8])
            return;
        int k = (int) Runtime.getRuntime().freeMemory();
        int l = (int) Runtime.getRuntime().totalMemory();
        int i1 = l - k;

        fillRectOffset(rightEdge - 120, 0, 120, 15, 0);
        drawText(new StringBuffer().append("F").append(k / 1024).toString()
                        + "," + new StringBuffer().append("U")
                        .append(i1 / 1024)
                        .toString()
                        + "," + new StringBuffer().append("T")
                        .append(l / 1024)
                        .toString()
                        + ":" + pageIndex,
                rightEdge - 120, 0, 0xffffff);
    }

    public int getLevelColor(int i) {
        if (gateReleaseKey != GameConfig.settingValues[9])
            return 0;

        // The colour depends on how far the player's level is above (positive) or below (negative)
        // i. More than 6 above is red and 4 to 6 above is yellow. Within 3 either way gives 65280,
        // which is pure green. 4 to 6 below gives 0x6aceff and more than 6 below gives 0x69549c.
        // For example, player 10 against i 15 gives -5, which is 0x6aceff.
        int j = gameData.player.level - i;
        if (j > 6) return 0xff0000;
        if (j > 3) return 0xffff00;
        if (j < -6) return 0x69549c;
        if (j < -3) return 0x6aceff;
        return 65280;
    }

    public int getItemColor(int i) {
        if (arrayKey != GameConfig.settingValues[11])
            return 0;

        // Only the levels 20, 40 and 60 get their own colour, and only itemLevels of 1 to 3
        // produce them. The group fallback returns -1 to 9, which always falls through to white.
        int j = getItemLevel(i);
        if (j == 20) return 255;
        if (j == 40) return 0x11cc11;
        if (j == 60) return 0xff0000;
        return 0xffffff;
    }

    public int getItemLevel(int i) {
        if (arrayKey != GameConfig.settingValues[11])
            return 0;
        int j = 0;
        // A level below 1 falls back to the index group. Otherwise the level is scaled by 20, so 2
        // becomes 40.
        if (itemTable.itemLevels[i] < 1)
            j = getItemGroup(i);
        else
            j = itemTable.itemLevels[i] * 20;
        return j;
    }

    public int getItemGroup(int i) {
        if (arrayKey != GameConfig.settingValues[11])
            return 0;
        // Indices outside every range, such as 0, 1 and anything above 132, stay at -1. The ranges
        // do not overlap, so the order of the checks does not matter.
        int j = -1;
        if ((i >= 2) && (i <= 35)) {
            j = 0;
        } else if ((i >= 36) && (i <= 53)) {
            j = 1;
        } else if ((i >= 54) && (i <= 71)) {
            j = 2;
        } else {
            if ((i >= 92) && (i <= 111)) {
                j = 4;
            } else if ((i >= 72) && (i <= 91)) {
                j = 5;
            } else {
                if ((i >= 112) && (i <= 131)) {
                    j = 7;
                } else if (i == 132) j = 9;
            }
        }
        return j;
    }

    public void drawDialogLabel(int i) {
        if (charStatsKey != GameConfig.settingValues[8])
            return;

        // An unlisted i leaves the label empty, but the box is still drawn.
        String s = "";
        switch (i) {
            case 0:
                s = "Ket noi";
                break;

            case 1:
                s = "Bo qua";
                break;

            case 2:
                s = "Tang cuong";
                break;

            case 3:
                s = "Tra cho";
                break;

            case 7:
                s = "Bao ton";
                break;

            case 11:
                s = "Khoi tao la xong";
        }

        // The box is 118 px wide starting 59 px left of centerX, so it is centred. The text x of 1
        // is relative to the centre.
        drawFramedBox(centerX - 59, baseY - 15, 118, 30, 0x1c1500, 0xffcf21, 0);
        drawCenteredText(s, 1, baseY - 30 + 24, 0xe4ba58);
    }

    public void fillScreen(int i) {
        if (guardD != GameConfig.settingValues[12])
            return;

        graphics.setColor(i);
        graphics.fillRect(0, 0, canvasWidth, canvasHeight);
    }

    public void fillMargins(int i) {
        if (guardD != GameConfig.settingValues[12])
            return;
        graphics.setColor(i);
        // Fills the left strip up to offsetX and the right strip from offsetX + rightEdge to the
        // canvas edge.
        graphics.fillRect(0, 0, offsetX, canvasHeight);
        graphics.fillRect(offsetX + rightEdge, 0, canvasWidth - offsetX - rightEdge, canvasHeight);

        graphics.fillRect(0, 0, canvasWidth, offsetY);
        // The bottom band is drawn as adjustedY one-pixel lines starting below the play area. If
        // adjustedY is zero or negative, nothing is drawn there.
        for (int j = 0; j < adjustedY; j++) {
            graphics.drawLine(0, offsetY + bottomEdge + j, canvasWidth, offsetY + bottomEdge + j);
        }
    }

    public void drawText(String s, int i, int j, int k) {
        if (gateReleaseKey != GameConfig.settingValues[9])
            return;

        graphics.setColor(k);
        // Anchor 20 is TOP|LEFT. Positions are relative to the play area, shifted 1 px up and
        // left.
        graphics.drawString(s, i + offsetX - 1, j + offsetY - 1, 20);
    }

    public void drawCenteredText(String s, int i, int j, int k) {
        if (guardD != GameConfig.settingValues[12])
            return;
        graphics.setColor(k);
        // Anchor 17 is TOP|HCENTER. An i of 0 centres the text on centerX.
        graphics.drawString(s, i + offsetX + centerX - 1, j + offsetY - 1, 17);
    }

    public void drawCharText(char[] ac, int i, int j, int k) {
        if (arrayKey != GameConfig.settingValues[11])
            return;
        graphics.setColor(k);
        graphics.drawChars(ac, 0, ac.length, i + offsetX - 1, j + offsetY - 1, 20);
    }

    public void fillRectOffset(int i, int j, int k, int l, int i1) {
        if (drawKey != GameConfig.settingValues[13])
            return;

        graphics.setColor(i1);
        graphics.fillRect(i + offsetX, j + offsetY, k, l);
    }

    /**
     * Draws on the given Graphics with no offsetX/offsetY applied.
     */
    public void fillRectOn(int i, int j, int k, int l, int i1, Graphics g) {
        if (charStatsKey != GameConfig.settingValues[8])
            return;
        g.setColor(i1);
        g.fillRect(i, j, k, l);
    }

    public void fillRoundedRect(int i, int j, int k, int l, int i1, int j1, int k1) {
        if (charStatsKey != GameConfig.settingValues[8])
            return;

        graphics.setColor(k1);
        graphics.fillRoundRect(i + offsetX, j + offsetY, k, l, i1, j1);
    }

    public void drawFrame(int i, int j, int k, int l, int i1) {
        if (gateReleaseKey != GameConfig.settingValues[9])
            return;

        graphics.setColor(i1);
        // drawRect covers width + 1 pixels, so k - 1 makes the outline exactly k wide.
        graphics.drawRect(i + offsetX, j + offsetY, k - 1, l - 1);
    }

    public void drawRoundedFrame(int i, int j, int k, int l, int i1, int j1, int k1) {
        if (guardD != GameConfig.settingValues[12])
            return;

        graphics.setColor(k1);
        graphics.drawRoundRect(i + offsetX, j + offsetY, k - 1, l - 1, i1, j1);
    }

    public void drawLineOffset(int i, int j, int k, int l, int i1) {
        if (gateReleaseKey != GameConfig.settingValues[9])
            return;

        graphics.setColor(i1);
        graphics.drawLine(i + offsetX, j + offsetY, k + offsetX, l + offsetY);
    }

    public void drawImageClipped(Image image, int i, int j) {
        if (gateReleaseKey != GameConfig.settingValues[9])
            return;

        // Clipping to the image bounds keeps the draw inside them. The full-canvas clip is
        // restored afterwards so later draws are not cut off.
        graphics.setClip(i + offsetX, j + offsetY, image.getWidth(), image.getHeight());
        graphics.drawImage(image, i + offsetX, j + offsetY, 20);
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
    }

    /**
     * Takes raw coordinates without offsets, but still resets the clip to the canvas size after
     * drawing.
     */
    public void drawImageOn(Image image, int i, int j, Graphics g) {
        if (guardD != GameConfig.settingValues[12])
            return;

        g.setClip(i, j, image.getWidth(), image.getHeight());
        g.drawImage(image, i, j, 20);
        g.setClip(0, 0, canvasWidth, canvasHeight);
    }

    public void drawImageRegion(Image image, int i, int j, int k, int l, int i1, int j1) {
        DataManager x = null;
        if (x.isBlocked())
            return;
        if (gateDialog != GameConfig.settingValues[10])
            return;

        // Clip the source region against the top-left screen edge
        int k1 = i + offsetX;
        // If the left edge is off screen, the part that sticks out is trimmed. For example, a 12
        // px cell at source x 24 drawn at screen x -5 becomes 7 px from source x 29, placed at x
        // 0. Nothing is drawn once the width reaches 0.
        if (k1 < 0) {
            i1 += k1;
            k -= k1;
            if (i1 <= 0) return;
            k1 = 0;
        }

        int l1 = j + offsetY;
        if (l1 < 0) {
            j1 += l1;
            l -= l1;
            if (j1 <= 0) return;
            l1 = 0;
        }

        graphics.setClip(k1, l1, i1, j1);
        // The whole sheet is drawn shifted left and up by the source offset, so only the wanted
        // cell falls inside the clip.
        graphics.drawImage(image, k1 - k, l1 - l, 20);
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
    }

    public void drawImageRegionOn(Image image, int i, int j, int k, int l, int i1, int j1, Graphics g) {
        if (gateDialog != GameConfig.settingValues[10])
            return;

        g.setClip(i, j, i1, j1);
        g.drawImage(image, i - k, j - l, 20);
        g.setClip(0, 0, canvasWidth, canvasHeight);
    }

    public void drawBox(int i, int j, int k, int l, int i1, int j1) {
        if (drawKey != GameConfig.settingValues[13])
            return;

        graphics.setColor(i1);
        graphics.fillRect(i + offsetX, j + offsetY, k, l);
        graphics.setColor(j1);
        // The inner border is inset by 1 px. For example, with k 10 the fill covers x to x+9 and
        // the border covers x+1 to x+8.
        graphics.drawRect(i + 1 + offsetX, j + 1 + offsetY, k - 3, l - 3);
    }

    public void drawBorderedBox(int i, int j, int k, int l, int i1, int j1) {
        if (arrayKey != GameConfig.settingValues[11])
            return;
        graphics.setColor(i1);
        graphics.fillRect(i + offsetX, j + offsetY, k, l);
        graphics.setColor(j1);
        graphics.drawRect(i + offsetX, j + offsetY, k - 1, l - 1);
    }

    // Draws the digits of i1 from a strip image; j1 < 0 draws right to left, 0 centers on i
    public void drawNumber(Image image, int i, int j, int k, int l, int i1, int j1, int k1) {
        if (guardD != GameConfig.settingValues[12])
            return;

        // Digit cells sit side by side in the strip. Each digit shifts the strip left by digit * k
        // so only that cell shows through the clip.
        char[] ac = Integer.toString(i1).toCharArray();
        int l1 = ac.length;

        // For centring, half the total width is subtracted first. For example, 305 with k 8 and
        // spacing k1 2 starts 15 px left of i, then steps right.
        if (j1 == 0) {
            i -= l1 * (k + k1) / 2;
            j1 = 1;
        }
        for (int i2 = 0; i2 < l1; i2++) {
            graphics.setClip(i + offsetX, j + offsetY, k, l);
            // With j1 < 0 the digits are read last to first while stepping left, so the number
            // ends at i.
            graphics.drawImage(image, i + offsetX - (ac[(j1 < 0 ? l1 - i2 - 1 : i2)] - '0') * k, j + offsetY, 20);
            i += (k + k1) * j1;
        }
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
    }

    public void drawPanel(int i, int j, int k, int l, int i1, int j1, boolean flag) {
        if (arrayKey != GameConfig.settingValues[11])
            return;
        if (flag)
            fillRectOffset(i, j, k, l, i1);
        // Only the right and bottom edges are drawn. They sit at i + k and j + l, just outside the
        // optional fill.
        drawLineOffset(i + k, j, i + k, j + l, j1);
        drawLineOffset(i, j + l, i + k, j + l, j1);
    }

}
