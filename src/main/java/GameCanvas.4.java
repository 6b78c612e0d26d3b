import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    int tick = 0;
    long lastTickTime;
    long startTime;
    boolean drawOverlayPending = false;
    boolean paused             = false;
    boolean finished           = false;
    int itemSlotWidth;
    int cursorColumn;
    int cursorRow;
    int cursorIndex2;
    int frameCount;
    int screenHeight;
    boolean cursorLocked       = false;
    int currentPage            = 0;
    int saveSlot;
    int[] itemIds;
    int[] shopIds;
    int[] altItemIds;
    int[] skillIds;
    int[] charStats            = null;
    int questIndex             = 0;
    String[] settingLabels     = {
        "Am thanh",
        "Rung",
        "Toc do"
    };
    /**
     * -1 means nothing is highlighted. The handlers wrap it within 0..8 or 0..2, depending on the
     * screen.
     */
    int hoverButton            = -1;
    /**
     * 0 means the menu screen has focus, 1 the info panel and -1 neither. Key -6 always returns it
     * to -1.
     */
    int focusTarget            = -1;
    byte lastInput             = 0;
    Image[] iconImages;
    Image[] images;
    Image[] bgImages;
    byte[] optionValues        = new byte[14];                      // Option states edited in the settings menu
    SoundPlayer soundPlayer;
    MenuScreen menuScreen;
    DataManager gameData;
    ItemTable itemTable;
    Image[] cursorImages;
    Image[] buttonImages;
    boolean firstLoad          = true;
    boolean autoAdvance        = true;
    int levelSub;
    byte cursorDir             = 0;

    // Compared with GameConfig.checkValues before a method does its work
    public static int charStatsKey   = 34303;
    public static int gateReleaseKey = 56152;
    public static int gateDialog     = 18994;
    public static int arrayKey       = 61513;
    public static int guardD         = 532;
    public static int drawKey        = 56691;

    /**
     * Reads /img/<name> as a 4-byte count, then count 4-byte sizes, then the image data in that
     * order. type picks the target array. Some types allocate a fresh array of count entries;
     * others write into an array that must already exist. An IOException is printed and swallowed,
     * which can leave the target partly filled.
     */
    public void loadImages(int type, String name, int slot, int offset) {
        if(GameCanvas.guardD != GameConfig.checkValues[12])
            return;
        Image targetImages[] = null;
        byte[] buffer = new byte[4];
        InputStream stream = null;
        try {
            Class cls = getClass();
            StringBuffer pathBuffer = new StringBuffer();
            pathBuffer.append("/img/");
            pathBuffer.append(name);
            String path = pathBuffer.toString();
            stream = DataManager.openStream(cls, path);
            stream.read(buffer, 0, 4);
            int count = ByteUtil.readInt(buffer, 0);
            switch(type) {
                // Types 3, 13, 14, 15, 17 and 12 write into existing arrays at index slot, so
                // those arrays must already hold at least slot + 1 entries.
                case 3:
                    targetImages = gameData.sharedImages;
                    break;

                case 18:
                    // Type 18 replaces spriteSets[slot] with a one-element array, and the decoded
                    // entry goes to index 0, not to slot.
                    gameData.spriteSets[slot] = new Image[1];
                    targetImages = gameData.spriteSets[slot];
                    break;

                case 13:
                    targetImages = cursorImages;
                    break;

                case 14:
                    targetImages = gameData.mapImages;
                    break;

                case 15:
                    targetImages = gameData.extraImages;
                    break;

                case 17:
                    targetImages = buttonImages;
                    break;

                case 12:
                    targetImages = gameData.levelImages;
                    break;

                case 2:
                    // Type 2 reuses the existing spriteSets[slot]. It goes through the decode-all
                    // branch, so that array must already hold offset + count entries.
                    targetImages = gameData.spriteSets[slot];
                    break;

                case 7:
                    gameData.effectImages = new Image[count];
                    targetImages = gameData.effectImages;
                    break;

                case 8:
                    gameData.frameImages = new Image[count];
                    targetImages = gameData.frameImages;
                    break;

                case 21:
                    gameData.bannerImages = new Image[count];
                    targetImages = gameData.bannerImages;
                    break;

                case 11:
                    menuScreen.pageImages[slot] = new Image[count];
                    targetImages = menuScreen.pageImages[slot];
                    break;

                case 16:
                    menuScreen.detailImages[slot] = new Image[count];
                    targetImages = menuScreen.detailImages[slot];
                    break;

                case 0:
                    gameData.spriteSets[slot] = new Image[count];
                    targetImages = gameData.spriteSets[slot];
                    break;

                case 1:
                    gameData.iconSets[slot] = new Image[count];
                    targetImages = gameData.iconSets[slot];
                    break;

                case 6:
                    gameData.infoPanel.panelImages[slot] = new Image[count];
                    targetImages = gameData.infoPanel.panelImages[slot];
                    break;

                case 22:
                    menuScreen.requestImages = new Image[count];
                    targetImages = menuScreen.requestImages;
                    break;

                case 10:
                    images = new Image[count];
                    targetImages = images;
                    break;

                case 19:
                    iconImages = new Image[count];
                    targetImages = iconImages;
                    break;

                case 20:
                    bgImages = new Image[count];
                    targetImages = bgImages;
                    break;
            }
            int sizes[] = new int[count];
            for(int n = 0; n < count; n++) {
                stream.read(buffer, 0, 4);
                sizes[n] = ByteUtil.readInt(buffer, 0);
            }

            // These types decode only the entry at "offset"; the others decode every entry
            if(type == 3 || type == 4 || type == 12 || type == 13 || type == 14 || type == 15 || type == 17 || type == 18) {
                // Earlier entries are skipped by their recorded sizes, so offset must be below
                // count.
                for(int n = 0; n < offset; n++)
                    stream.skip(sizes[n]);

                buffer = new byte[sizes[offset]];
                stream.read(buffer, 0, sizes[offset]);
                if(type == 18)
                    targetImages[0] = Image.createImage(buffer, 0, sizes[offset]);
                else
                    targetImages[slot] = Image.createImage(buffer, 0, sizes[offset]);
                buffer = null;
            } else {
                for(int n = 0; n < count; n++) {
                    buffer = new byte[sizes[n]];
                    stream.read(buffer, 0, sizes[n]);
                    // Entry n lands at index n + offset, so offset shifts the whole pack within
                    // the target array.
                    targetImages[n + offset] = Image.createImage(buffer, 0, sizes[n]);
                    buffer = null;
                }
            }
            stream.close();
            buffer = null;
        } catch(IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if(stream != null)
                    stream.close();
            } catch(Exception ignored) {}
        }
    }

    public void handleInfoKey(int keyCode) {
        if(GameConfig.checkValues[8] != charStatsKey)
            return;
        switch(keyCode) {
        // -6 clears the hover and the selection owned by focusTarget: 0 for the menu screen, 1 for
        // the info panel.
        case -6:
            hoverButton = -1;
            if(focusTarget == 0)
                menuScreen.selection = -1;
            else if(focusTarget == 1)
                gameData.infoPanel.selectedIndex = -1;
            focusTarget = -1;
            break;

        // Each negative key code is paired with a keypad digit code that the method treats the
        // same way: KEY_NUM6 is 54, KEY_NUM4 52, KEY_NUM2 50, KEY_NUM8 56.
        case -4:
        case 54:
            // The hover cycles through 0..8 with wrap, and each change calls selectEntry(22, ...).
            hoverButton++;
            if(hoverButton > 8)
                hoverButton = 0;
            selectEntry(22, hoverButton, 0, 0);
            break;

        case -3:
        case 52:
            hoverButton--;
            if(hoverButton < 0)
                hoverButton = 8;
            selectEntry(22, hoverButton, 0, 0);
            break;

        case -2:
        case 56:
            // The scroll step is 4 while a menu screen exists and 5 without one.
            if(menuScreen != null)
                scrollDown(4);
            else
                scrollDown(5);
            break;

        case -1:
        case 50:
            if(menuScreen != null)
                scrollUp(4);
            else
                scrollUp(5);
            break;
        }
    }

    public void handleSettingsCursorKey(int keyCode) {
        if (GameConfig.checkValues[10] != gateDialog) {
            return;
        }

        switch (keyCode) {
        case -2:
        case 56:
            this.hoverButton++;
            if (this.hoverButton > 2) {
                this.hoverButton = 0;
            }
            break;
        case -1:
        case 50:
            this.hoverButton--;
            if (this.hoverButton < 0) {
                this.hoverButton = 2;
            }
            break;
        case -6:
            this.hoverButton = -1;
            break;
        }
    }

    public void handleSettingsKey(int keyCode) {
        // n is the number of choices for option 2, which stays within 0..n-1. drawMenu draws
        // values 0..2 with imagesMoi[4..6].
        int n = 3;
        if (GameConfig.checkValues[8] != charStatsKey) {
            return;
        }

        switch (keyCode) {
            case -4:
            case 54:
                // hoverButton indexes optionValues here, so it must be 0, 1 or 2.
                this.optionValues[this.hoverButton]++;
                // Option 0 is a 0/1 sound flag. Stepping up from 0 turns sound on; from 1 it wraps
                // to 0 and stops playback.
                if (this.hoverButton == 0) {
                    if (this.optionValues[this.hoverButton] > 1) {
                        this.optionValues[this.hoverButton] = 0;
                        this.soundPlayer.stopSound();
                        this.soundPlayer.soundOn = false;
                    } else {
                        this.soundPlayer.soundOn = true;
                    }
                    break;
                } else if (this.hoverButton == 1) {
                    // Option 1 is a 0/1 vibration flag. Switching it on calls vibrate(500) once.
                    if (this.optionValues[this.hoverButton] > 1) {
                        this.optionValues[this.hoverButton] = 0;
                    }
                    if (this.optionValues[this.hoverButton] == 0) {
                        this.soundPlayer.vibrateOn = false;
                    } else {
                        this.soundPlayer.vibrateOn = true;
                        this.soundPlayer.vibrate(500);
                    }
                    break;
                } else if (this.hoverButton == 2) {
                    if (this.optionValues[this.hoverButton] > n - 1) {
                        this.optionValues[this.hoverButton] = 0;
                    }
                    break;
                }
                break;
            case -3:
            case 52:
                this.optionValues[this.hoverButton]--;
                if (this.hoverButton == 0) {
                    // Stepping down also toggles: from 1 it goes to 0 and sound turns off; from 0
                    // it wraps to 1 and sound turns on.
                    if (this.optionValues[this.hoverButton] < 0) {
                        this.optionValues[this.hoverButton] = 1;
                        this.soundPlayer.soundOn = true;
                    } else {
                        this.soundPlayer.stopSound();
                        this.soundPlayer.soundOn = false;
                    }
                    break;
                } else if (this.hoverButton == 1) {
                    if (this.optionValues[this.hoverButton] < 0) {
                        this.optionValues[this.hoverButton] = 1;
                    }
                    if (this.optionValues[this.hoverButton] == 0) {
                        this.soundPlayer.vibrateOn = false;
                    } else {
                        this.soundPlayer.vibrateOn = true;
                        this.soundPlayer.vibrate(500);
                    }
                    break;
                } else if (this.hoverButton == 2) {
                    if (this.optionValues[this.hoverButton] < 0) {
                        this.optionValues[this.hoverButton] = (byte) (n - 1);
                    }
                    break;
                }
                break;
            case -1:
            case 50:
                // Up and down only swap rows 0 and 2, since drawMenu does not draw row 1. On row 1
                // they do nothing.
                if (this.hoverButton == 0) {
                    this.hoverButton = 2;
                } else if (this.hoverButton == 2) {
                    this.hoverButton = 0;
                }
                break;
            case -2:
            case 56:
                if (this.hoverButton == 0) {
                    this.hoverButton = 2;
                } else if (this.hoverButton == 2) {
                    this.hoverButton = 0;
                }
                break;
            case -6:
                this.hoverButton = -1;
                this.updateMoveDelay();
                this.loadOrSaveSettings(2);
                if (this.focusTarget == 0) {
                    this.menuScreen.selection = -1;
                    // When the menu screen had focus, pageImages[1] is dropped, so it has to be
                    // loaded again (loadImages type 11, slot 1) before it is drawn.
                    this.menuScreen.pageImages[1] = null;
                } else if (this.focusTarget == 1) {
                    this.gameData.infoPanel.selectedIndex = -1;
                }
                this.focusTarget = -1;
                break;
        }
    }

    public void scrollUp(int step) {
        if(GameConfig.checkValues[12] != guardD)
            return;
        itemTable.startLine -= step;
        if(itemTable.startLine < 0)
            itemTable.startLine = (itemTable.maxLine - 1) / step * step;
    }

    public void scrollDown(int step) {
        if(GameConfig.checkValues[12] != guardD)
            return;
        itemTable.startLine += step;
        System.out.println((new StringBuffer()).append("m_pObjDB.m_nStrInfoSLine : ").append(itemTable.startLine).toString());
        System.out.println((new StringBuffer()).append("m_pObjDB.m_nStrInfoMaxLine : ").append(itemTable.maxLine).toString());
        // Reaching maxLine wraps back to line 0, the opposite of the wrap in scrollUp.
        if(itemTable.startLine >= itemTable.maxLine)
            itemTable.startLine = 0;
    }

    public void scrollForward(int step) {
        if (arrayKey != GameConfig.checkValues[11]) {
            return;
        }
        itemTable.startLine += step;
        int maxLine = itemTable.maxLine;
        // This uses > rather than >=, so startLine may equal maxLine. Layouts with a title row
        // count maxLine + 1 lines.
        if (itemTable.startLine > maxLine) {
            itemTable.startLine = 0;
        }
    }

    public void enterLevel() {

        if(GameConfig.checkValues[12] != GameCanvas.guardD)
            return;
        // saveSlot must be taken from hoverButton before hoverButton is cleared on the next line.
        saveSlot = hoverButton;
        hoverButton = -1;
        menuScreen.selection = -1;
        cursorLocked = true;
        questIndex = currentPage;
        menuScreen.resetState();
        menuScreen.visible = false;
        menuScreen.activeIndex = -1;
        menuScreen.byteRows = new byte[1][];
        menuScreen.intRows = new int[1][];
        menuScreen.frameIndex = 0;
        menuScreen.frameTimer = 0;
        firstLoad = true;
        autoAdvance = true;
        cursorDir = 0;
        changeState(9);
    }

    /**
     * mode 0 starts in a slot, mode 1 loads a slot that has a save, and any other mode takes the
     * third path. hoverButton -1 means no slot is highlighted.
     */
    public void handleSlotMenuKey(int mode, int keyCode) {
        if(GameCanvas.arrayKey != GameConfig.checkValues[11])
            return;
        switch(keyCode) {
        case -7:
        case -5:
        case 53:
            if(mode == 0) {
                if(hoverButton < 0) {
                    setDialogMessage(98, 2);
                    break;
                }
                saveSlot = hoverButton;
                if(hasSlotSave(hoverButton)) {
                    setDialogMessage(120, 2);
                } else {
                    enterLevel();
                }
            } else if(mode == 1) {
                if(hasSlotSave(hoverButton)) {
                    saveSlot = hoverButton;
                    restoreLevel();
                } else {
                    setDialogMessage(43, 0);
                }
            } else {
                if(hasSlotSave(hoverButton)) {
                    setDialogMessage(42, 1);
                } else {
                    lastInput = 100;
                    setDialogMessage(89, 1);
                }
            }
            break;

        default:
            break;

        case -4:
        case 54:
            if(mode == 0) {
                if(hoverButton < 0) {
                    currentPage++;
                    // There are two pages, 0 and 1. setPage is called even when a slot is
                    // highlighted and the page did not change.
                    if(currentPage > 1)
                        currentPage = 0;
                }
                menuScreen.setPage(currentPage);
            }
            break;

        case -3:
        case 52:
            if(mode == 0) {
                if(hoverButton < 0) {
                    currentPage--;
                    if(currentPage < 0)
                        currentPage = 1;
                }
                menuScreen.setPage(currentPage);
            }
            break;

        case -1:
        case 50:
            // In mode 0, up and down act only once a slot is highlighted. While hoverButton is -1,
            // only left and right work, and they switch the page.
            if(mode == 1 || mode == 0 && hoverButton > -1 || mode == 2) {
                hoverButton--;
                if(hoverButton < 0)
                    hoverButton = 2;
            }
            break;

        case -2:
        case 56:
            if(mode == 1 || mode == 0 && hoverButton > -1 || mode == 2) {
                hoverButton++;
                if(hoverButton > 2)
                    hoverButton = 0;
            }
            break;

        // 42 is Canvas.KEY_STAR; it re-applies the current page.
        case 42:
            if(mode == 0)
                menuScreen.setPage(currentPage);
            break;
        }
    }

    /**
     * shopIds holds five ints per save slot; slot 2, for example, uses shopIds[10..14]. Entry 1
     * being zero or not selects questIndex 0 or 1. When entry 4 is -1, cursorDir comes from entry
     * 3 and levelSub is reset.
     */
    public void restoreLevel() {
      if(GameCanvas.drawKey != GameConfig.checkValues[13])
          return;

      if(shopIds[1 + saveSlot * 5] == 0) {
          questIndex = 0;
      } else {
          questIndex = 1;
      }
      if(shopIds[4 + saveSlot * 5] == -1) {
          cursorDir = (byte) shopIds[3 + saveSlot * 5];
          levelSub = 0;
      }
      menuScreen.activeIndex = -1;
      menuScreen.frameIndex = 0;
      menuScreen.frameTimer = 0;
      // enterLevel sets both flags to true and restoreLevel sets both to false, each before the
      // same changeState(9).
      firstLoad = false;
      autoAdvance = false;
      changeState(9);
  }

    public void drawTextList(int x, int y, int offsetY, int pageSize, int arrowX, int arrowY, int style, boolean focused) {
        if(GameCanvas.gateReleaseKey != GameConfig.checkValues[9])
            return;
        int row = 0;
        int total;
        int end;
        // These layouts draw a title above the lines, so one more row is counted
        if((style == 6 && gameData != null && !gameData.infoPanel.expanded) || style == 8) {
            total = itemTable.maxLine + 1;
            end = itemTable.startLine + pageSize;
            if(end > total)
                end = total;
        } else {
            total = itemTable.maxLine;
            end = itemTable.startLine + pageSize;
            if(end > total)
                end = total;
        }
        for(int line = itemTable.startLine; line < end; line++) {
            if(style == 0) {
                // Rows are 20 px apart, and each style adds its own x and y offsets.
                drawText(itemTable.lines[line], x + 16 + 1 + 5, y + row * 20 + offsetY + 6, 16252878);
            } else if(style == 1) {
                drawText(itemTable.lines[line], x, y + row * 20 + offsetY, 7216689);
            } else if(style == 2) {
                if(gameData.infoPanel.level == 1)
                    drawCenteredText(itemTable.title, 0, y - 40 + offsetY + 5 + 4 + 3, getItemColor(itemIds[gameData.infoPanel.selectedIndex]));
                else
                    drawCenteredText(itemTable.title, 0, y - 40 + offsetY + 5 + 4 + 3, getItemColor(altItemIds[gameData.infoPanel.selectedIndex]));
                drawText(itemTable.lines[line], x - 2, y + row * 20 + offsetY + 5 + 4 - 1, 7216689);
            } else if(style == 3) {
                if(focused)
                    drawText(itemTable.lines[line], x - 2, y + row * 20 + offsetY + 5, 16045535);
                else
                    drawText(itemTable.lines[line], x - 2, y + row * 20 + offsetY + 5, 7216689);
            } else if(style == 4 || style == 9) {
                drawText(itemTable.lines[line], x - 2, y + row * 20 + offsetY + 5, 7216689);
            } else if(style == 5) {
                drawText(itemTable.lines[line], x + 10 + 5, y + row * 20 + offsetY - 10 + 3, 13024908);
            } else if(style == 6) {
                int titleShift = 0;
                if(gameData.infoPanel.expanded) {
                    int expandedShift = 12;
                    if(gameData.infoPanel.selectedIndex < 0)
                        drawCenteredText(itemTable.title, 0, y - 0 + offsetY + 5 + 4, getItemColor(charStats[gameData.infoPanel.level - 1]));
                    else
                        drawCenteredText(itemTable.title, 0, y - 0 + offsetY + 5 + 4, getItemColor(itemIds[skillIds[gameData.infoPanel.selectedIndex]]));
                    drawText(itemTable.lines[line], x - 2, y + row * 20 + offsetY + 5 + 24 + expandedShift, 7216689);
                } else if(line == 0) {
                    if(gameData.infoPanel.selectedIndex < 0)
                        drawCenteredText(itemTable.title, 0, y - 0 + offsetY + 5 + 4, getItemColor(charStats[gameData.infoPanel.level - 1]));
                    else
                        drawCenteredText(itemTable.title, 0, y - 0 + offsetY + 5 + 4, getItemColor(itemIds[skillIds[gameData.infoPanel.selectedIndex]]));
                    drawText(itemTable.lines[0], x - 2, y + 20 + offsetY + 5 + 4 + titleShift, 7216689);
                } else {
                    drawText(itemTable.lines[line - 1], x - 2, y + row * 20 + offsetY + 5 + 4 + titleShift, 7216689);
                }
            } else if(style == 7) {
                drawText(itemTable.lines[line], x - 2, y + row * 20 + offsetY + 5, 16242654);
            } else if(style == 8) {
                // Line 0 draws the title together with the first text line, so a later line k
                // shows lines[k - 1]. This is why total counts maxLine + 1 for this layout.
                if(line == 0) {
                    if(gameData.infoPanel.level == 1)
                        drawCenteredText(itemTable.title, 0, y - 0 + offsetY + 5 + 4, getItemColor(itemIds[gameData.infoPanel.selectedIndex]));
                    else
                        drawCenteredText(itemTable.title, 0, y - 0 + offsetY + 5 + 4, getItemColor(altItemIds[gameData.infoPanel.selectedIndex]));
                    drawText(itemTable.lines[0], x - 2, y + 20 + offsetY + 5 + 4, 7216689);
                } else
                    drawText(itemTable.lines[line - 1], x - 2, y + row * 20 + offsetY + 5 + 4, 7216689);
            }
            row++;
        }
        // The page count rounds up. For example, total 7 and pageSize 3 give 3 pages. pageSize
        // must be above zero.
        int pages = total / pageSize;
        if(total % pageSize > 0)
            pages++;
        int page = 0;
        if(style == 5 || style == 0 || style == 4 || style == 6 || style == 2) {
            // The page number is 1-based and rounds up. For example, startLine 3 with pageSize 3
            // gives 4 / 3 = 1 with a remainder, so page 2.
            page = (itemTable.startLine + 1) / pageSize;
            if((itemTable.startLine + 1) % pageSize > 0)
                page++;
            // After the loop, row holds the number of lines drawn, and style 5 uses it as a
            // vertical offset for the page number. With two lines per page it is set to -14
            // instead.
            if(pageSize == 2)
                row = -14;
        }
        if(focused) {
            if(style == 0) {
                if(pages > 1) {
                    drawFrame(x + 14 - 5, y + offsetY - 5, 142, 98, 11440739);
                    // The last drawSlots argument is startLine divided by a fixed step per style
                    // (4 here). It matches the current page only when pageSize equals that step.
                    drawSlots(x + 104 + 13 + 23, y + offsetY, 6, 88, 1, 1154265, 11440739, 0, pages, itemTable.startLine / 4);
                }
            } else if(style == 3) {
                if(pages > 1)
                    drawSlots(x + 135 + 30, y + offsetY - 11, 5, 43, 0, 16230979, 0, 0, pages, itemTable.startLine / 2);
            } else if(style == 4) {
                if(pages > 1)
                    if(gameData.infoPanel.wideLayout)
                        drawSlots(x + 106 + 33 + 24, y + offsetY - 2 + 4, 5, 85, 0, 16230979, 0, 0, pages, itemTable.startLine / 5);
                    else
                        drawSlots(x + 106 + 15, y + offsetY - 2 + 8, 5, 85, 0, 16230979, 0, 0, pages, itemTable.startLine / 5);
            } else if(style == 5) {
                // This draws the current page, then a 5x7 region of images[1] taken from x 50,
                // then the page count.
                drawNumber(images[1], 91 + x - 3 + 15, -10 + offsetY + y + row + 10, 5, 7, page, -1, -1);
                drawImageRegion(images[1], 96 + x - 3 + 15, -10 + offsetY + y + row + 10, 50, 0, 5, 7);
                drawNumber(images[1], 102 + x - 3 + 15, -10 + offsetY + y + row + 10, 5, 7, pages, 1, -1);
                if(pages > 1)
                    drawSlots(x + 74 + 48, y + offsetY + 32 - 38, 4, 32, 0, 16230979, 4144959, 0, pages, itemTable.startLine / 2);
            } else if(style == 7) {
                if(pages > 1)
                    drawSlots(x + 135 + 35, y + offsetY - 11, 5, 43, 0, 16230979, 0, 0, pages, itemTable.startLine / 2);
            } else if(style == 8 || style == 6) {
                if(pages > 1)
                    if(style == 8)
                        drawSlots(x + 74 + 15 + 52 + 30, y + offsetY + 32 - 23 + 10, 4, 32, 0, 16749056, 6763520, 513, pages, itemTable.startLine / 3);
                    else if(style == 6)
                        drawSlots(x + 74 + 15 + 52 + 25, y + offsetY + 32 - 23, 4, 52, 0, 16749056, 6763520, 513, pages, itemTable.startLine / 3);
            } else if(style == 9 && pages > 1)
                drawSlots(x + 138 + 4 + 28, y + offsetY - 13 + 3, 5, 38, 0, 16230979, 0, 0, pages, itemTable.startLine / 2);
        } else if(gameData.infoPanel.expanded && pages > 1)
            if(style == 6) {
                drawNumber(images[1], 91 + x - 3 + 15 + 28 - 5, -15 + offsetY + y + 47, 5, 7, page, -1, -1);
                drawImageRegion(images[1], 96 + x - 3 + 15 + 28 - 5, -15 + offsetY + y + 47, 50, 0, 5, 7);
                drawNumber(images[1], 102 + x - 3 + 15 + 28 - 5, -15 + offsetY + y + 47, 5, 7, pages, 1, -1);
            } else {
                drawNumber(images[1], 91 + x - 3 + 15 + 28 - 5, -15 + offsetY + y + 10, 5, 7, page, -1, -1);
                drawImageRegion(images[1], 96 + x - 3 + 15 + 28 - 5, -15 + offsetY + y + 10, 50, 0, 5, 7);
                drawNumber(images[1], 102 + x - 3 + 15 + 28 - 5, -15 + offsetY + y + 10, 5, 7, pages, 1, -1);
            }
        // Scroll arrows are drawn only for two-line pages in styles 0, 1, 2 and 5, and only when
        // there is more than one page. Style 5 is shifted 10 px right.
        if(pageSize == 2 && style != 3 && style != 4 && style != 6 && style != 7 && style != 8 && style != 9) {
            // Scroll arrows
            int shift = 0;
            if(pages > 1) {
                if(style == 5)
                    shift = 10;
                drawIcon(5, 80 + x + arrowX - 2 + shift, 17 + y + offsetY + arrowY);
                drawIcon(10, 88 + x + arrowX - 2 + shift, 17 + y + offsetY + arrowY);
            }
        }
    }

    public void drawMenu(Image[] imagesMoi, int screenX, int screenY, int selectedRow) {
        if(DataManager.skipDrawing())
            return;
        if(GameConfig.checkValues[10] != gateDialog)
            return;
        int rowShift = 7;
        // Row 1 is not drawn; the settings cursor only moves between rows 0 and 2
        for(int row = 0; row < 3; row++) {
            if(row != 1) {
                int color;
                if(row == selectedRow) {
                    // The highlight color depends on whether a menu screen exists.
                    if(menuScreen != null)
                        color = 16762710;
                    else
                        color = 7019569;
                } else {
                    color = 15990732;
                }
                drawText(settingLabels[row], 16 + screenX, 39 + screenY + row * 24 + 4 + rowShift, color);
                drawIcon(8, 66 + screenX, 41 + screenY + row * 24 + 6 + rowShift);
                drawIcon(9, 101 + screenX, 41 + screenY + row * 24 + 6 + rowShift);
            }
        }
        // Option 0 is 0 or 1, so this picks imagesMoi[2] or imagesMoi[3].
        drawImageClipped(imagesMoi[2 + optionValues[0]], 77 + screenX + 3, 41 + screenY + 0 + 4 + rowShift);

        if(optionValues[2] == 0) {
            // Row 2 sits 48 px down, two rows of 24.
            drawImageClipped(imagesMoi[4], 74 + screenX, 41 + screenY + 48 + 4 + rowShift);
        } else if(optionValues[2] == 1) {
            drawImageClipped(imagesMoi[5], 74 + screenX, 41 + screenY + 48 + 4 + rowShift);
        } else if(optionValues[2] == 2) {
            drawImageClipped(imagesMoi[6], 74 + screenX, 41 + screenY + 48 + 4 + rowShift);
        }
    }
}
