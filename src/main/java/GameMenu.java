import javax.microedition.lcdui.Image;

/**
 * The in-game menu of the play screen (PlayerState.playMenu). PlayerState opens it through
 * changeMode: mode 2 (key -7 on the map) calls enterMenu(1, false), mode 13 (an event of the map)
 * calls enterMenu(10, true). While it is open PlayerState hands it the keys (keyPressed), the
 * per-tick update (onTick) and the painting (paint); mode 4 paints the portrait view
 * through paintPortrait. Leaving goes back to play through PlayerState.changeMode(1), which calls
 * releaseBackground.
 *
 * The game menu (type 1) has five pages on its left column: the bag (GameCanvas.itemIds; fire uses
 * an item through PlayerState.useItem or puts a piece of equipment on), the equipment
 * (GameCanvas.equippedIds), the settings (GameCanvas.drawMenu and
 * handleSettingsKey), the help (loadRecord 22, handleInfoKey) and saving (message 33). The event
 * menu (type 10) is a shop: tab 0 buys the goods buildMenu lists, tab 1 sells from the bag; fire
 * opens GameCanvas.paintConfirm's quantity panel, fire again trades. The selected item's text
 * (loadRecord 10/11/20/21) is drawn with GameCanvas.drawTextList.
 */
public class GameMenu {
    GameCanvas game;
    PlayerState owner;
    /** The portrait shown by the portrait view (mode 4); PlayerState sets and clears it. */
    Image[] portraits;
    /** Image packs GameCanvas.loadImages type 6 fills, per slot. */
    Image[][] panelImages;
    /** Image sheets GameCanvas's item pop-ups draw from (icons[0], icons[1]). */
    Image[][] icons;
    /** Selected bag entry (GameCanvas.paintItemDetail reads it too). */
    int cursor;
    /** 1 = game menu (mode 2), 10 = event menu (mode 13), -1 = closed. */
    int menuType = -1;
    boolean eventMenu;
    /** First bag entry drawn, so the cursor stays visible. */
    int firstRow;
    /** Frames since the menu was opened (the cursor blinks with it). */
    int frames;

    GameMenu(GameCanvas game, PlayerState owner) {
        this.game = game;
        this.owner = owner;
    }

    /** Loads the menu's image packs (GameCanvas.loadImages type 6): u/i_2.ida to slot 0, u/i_3.ida to slot 1; the pop-ups draw them as icons. */
    public void loadImages() {
        this.panelImages = new Image[2][];
        this.game.loadImages(6, "u/i_2.ida", 0, 0);
        this.game.loadImages(6, "u/i_3.ida", 1, 0);
        this.icons = this.panelImages;
    }

    /** Opens the menu of the given type; event menus come from a map event. */
    public void enterMenu(int type, boolean event) {
        this.menuType = type;
        this.eventMenu = event;
        this.cursor = 0;
        this.firstRow = 0;
        this.frames = 0;
        this.page = 0;
        this.pageOpen = false;
        this.pending = 0;
        this.tab = 0;
        this.mode = 0;
        this.quantity = 1;
        this.selectedIndex = -1;
        this.detailShown = false;
        // The item icons are released again by PlayerState.changeMode on leaving.
        this.game.loadIcons();
        if (event) {
            // The shop kind follows the map character's event type (PlayerState.handleInteraction):
            // 2 sells the hero's weapons one at a time, 3 takes tokens too, the others sell goods.
            if (this.owner.eventType == 2 || this.owner.eventType == 3) {
                this.mode = this.owner.eventType;
            } else {
                this.mode = 1;
            }
            if (this.mode == 2) {
                this.game.buildMenu(1 + this.game.currentPage, true, true);
            } else if (this.mode == 3) {
                this.game.buildMenu(7, true, true);
            } else {
                this.game.buildMenu(0, true, true);
            }
            this.cursor = nextEntry(-1, 1);
            loadDetail();
        }
    }

    /** Drops what the menu held while open (called by PlayerState.changeMode on leaving 2/13). */
    public void releaseBackground() {
        this.menuType = -1;
        this.eventMenu = false;
        this.cursor = 0;
        this.firstRow = 0;
        this.pageOpen = false;
        this.selectedIndex = -1;
        this.detailShown = false;
        this.game.focusTarget = -1;
        this.game.dialogLayout = -1;
    }

    /** Per-tick update while the menu is open (PlayerState.onStart, mode 2). */
    public void onTick() {
        this.frames++;
        int count = entryCount();
        if (this.cursor > count - 1) {
            this.cursor = count > 0 ? count - 1 : 0;
        }
    }

    /**
     * Menu keys. An open message box takes them first (fire closes it, or answers a yes/no box),
     * then the quantity panel of the shop, then the shop or the open page; on the page column
     * the directions move, fire opens the page and -6/-7 leave back to play (mode 1).
     */
    public void keyPressed(int key) {
        if (this.game.dialogChoice > -1) {
            if (this.game.dialogChoice > 0 && (key == -3 || key == 52 || key == -4 || key == 54)) {
                this.game.swapChoice();
            } else if (key == -5 || key == 53 || key == -6 || key == -7) {
                int answer = this.game.dialogChoice == 1 && key != -6 ? this.pending : 0;
                this.pending = 0;
                this.game.dialogChoice = -1;
                if (answer == 1) {
                    // "Co" to "Ban muon tiet kiem ?" opens the slot list on its first slot; the
                    // slot headers are read as the title reads them (its cache went with it).
                    this.pageOpen = true;
                    this.game.hoverButton = 0;
                    this.game.slotHeaders = new int[15];
                    this.game.loadAllSlots();
                } else if (answer == 2) {
                    // "Co" for the chosen slot writes the game there (message 37 when a write
                    // fails) and refreshes the slot list's chapter and level.
                    this.game.saveSlot = this.game.hoverButton;
                    this.game.saveGameState();
                    if (this.game.dialogChoice < 0) {
                        this.game.saveSlotData(0);
                    }
                    this.game.loadAllSlots();
                }
            }
            return;
        }
        if (this.game.dialogLayout > -1) {
            quantityKey(key);
            return;
        }
        if (this.pageOpen || this.menuType == 10) {
            if (this.menuType == 1 && (this.page == 2 || this.page == 3)) {
                if (this.page == 2) {
                    this.game.handleSettingsKey(key);
                } else {
                    this.game.handleInfoKey(key);
                }
                // Both handlers give the focus back on -6.
                if (this.game.focusTarget < 0) {
                    this.pageOpen = false;
                }
                return;
            }
            if (this.menuType == 1 && this.page == 4) {
                // The save slot list (handleSlotMenuKey mode 2): fire asks for the slot with
                // message 42 or 89, whose answer the box above takes; -6 closes the list.
                this.game.handleSlotMenuKey(2, key);
                this.pending = this.game.dialogChoice > -1 ? 2 : 0;
                this.pageOpen = key != -6;
                return;
            }
            listKey(key);
            return;
        }
        switch (key) {
            case -1:
            case 50:
            case -3:
            case 52:
                if (--this.page < 0) {
                    this.page = 4;
                }
                break;
            case -2:
            case 56:
            case -4:
            case 54:
                if (++this.page > 4) {
                    this.page = 0;
                }
                break;
            case -5:
            case 53:
                if (this.page == 0 || this.page == 1) {
                    this.pageOpen = true;
                    this.cursor = 0;
                    loadDetail();
                } else if (this.page == 2 || this.page == 3) {
                    this.pageOpen = true;
                    this.game.focusTarget = 1;
                    this.game.hoverButton = 0;
                    if (this.page == 3) {
                        this.game.loadRecord(22, 0, 0, 0);
                    }
                } else {
                    this.pending = 1;
                    this.game.setDialogMessage(33, 1);
                }
                break;
            case -6:
            case -7:
                this.owner.changeMode((byte) 1);
                break;
            default:
                break;
        }
    }

    /**
     * Keys of a list: the bag (a grid of 6 columns), the equipment slots, or the shop's goods and
     * the bag to sell from (left/right switch the two tabs). Fire uses, equips or opens the
     * quantity panel; -6 goes back to the page column (the shop: back to play), -7 back to play.
     */
    private void listKey(int key) {
        int count = entryCount();
        int step = 0;
        switch (key) {
            case -1:
            case 50:
                step = this.menuType == 1 && this.page == 0 ? -6 : -1;
                break;
            case -2:
            case 56:
                step = this.menuType == 1 && this.page == 0 ? 6 : 1;
                break;
            case -3:
            case 52:
            case -4:
            case 54:
                if (this.menuType == 10) {
                    this.tab = 1 - this.tab;
                    this.cursor = nextEntry(-1, 1);
                    loadDetail();
                } else if (this.page == 0) {
                    step = key == -3 || key == 52 ? -1 : 1;
                }
                break;
            case -5:
            case 53:
                if (this.cursor < 0 || this.cursor >= count) {
                    break;
                }
                if (this.menuType == 10) {
                    if (entryId(this.cursor) > -1) {
                        this.quantity = 1;
                        this.game.dialogLines[0] = "";
                        this.game.dialogLayout = 0;
                    }
                } else if (this.page == 0) {
                    useEntry(this.cursor);
                    loadDetail();
                } else if (this.game.equippedIds[this.cursor] < 0) {
                    this.game.setDialogMessage(27, 0);
                }
                break;
            case -6:
                if (this.menuType == 10) {
                    this.owner.changeMode((byte) 1);
                } else {
                    this.pageOpen = false;
                    this.selectedIndex = -1;
                    this.detailShown = false;
                }
                break;
            case -7:
                this.owner.changeMode((byte) 1);
                break;
            default:
                break;
        }
        if (step != 0 && count > 0) {
            if (this.menuType == 10) {
                this.cursor = nextEntry(this.cursor, step);
            } else {
                this.cursor = (this.cursor + step + count) % count;
            }
            loadDetail();
        }
    }

    /**
     * Keys of GameCanvas.paintConfirm's quantity panel: left/right change the amount by 1, up/down
     * by 10 (the weapon shop sells one at a time), fire trades, -6 closes the panel.
     */
    private void quantityKey(int key) {
        int max = 99;
        if (this.tab == 1) {
            max = this.game.itemAmounts[this.cursor];
        } else if (this.mode == 2) {
            max = 1;
        }
        switch (key) {
            case -3:
            case 52:
                this.quantity--;
                break;
            case -4:
            case 54:
                this.quantity++;
                break;
            case -1:
            case 50:
                this.quantity += 10;
                break;
            case -2:
            case 56:
                this.quantity -= 10;
                break;
            case -5:
            case 53:
                this.game.dialogLayout = -1;
                trade();
                break;
            case -6:
            case -7:
                this.game.dialogLayout = -1;
                break;
            default:
                break;
        }
        if (this.quantity > max) {
            this.quantity = max;
        }
        if (this.quantity < 1) {
            this.quantity = 1;
        }
    }

    /**
     * Buys quantity of the goods under the cursor (price x4, tokens too in the token shop) or sells
     * them from the bag (x4/5 for equipment, /4 for the rest), as paintConfirm shows the total.
     */
    private void trade() {
        int priceDivisor = 1;
        if (this.game.evaEdition) {
            priceDivisor = 2;
        }
        if (this.tab == 0) {
            int id = this.game.stockIds[this.cursor];
            int total = this.game.itemTable.positions[id] / priceDivisor * 4 * this.quantity;
            int tokens = 0;
            if (this.mode == 3) {
                tokens = this.game.getItemValue(id) * this.quantity;
                if (this.game.coins < tokens) {
                    this.game.setDialogMessage(3, 0);
                    return;
                }
            }
            if (this.game.gold < total) {
                this.game.setDialogMessage(9, 0);
                return;
            }
            if (this.game.giveItem(id, this.quantity, 0, false, 0) != 1) {
                this.game.setDialogMessage(11, 0);
                return;
            }
            this.game.gold -= total;
            this.game.coins -= tokens;
            this.game.setDialogMessage(10, 0);
        } else {
            int id = this.game.itemIds[this.cursor];
            int total;
            if (this.game.itemTable.codes[id] / 100000 == 1) {
                total = this.game.itemTable.positions[id] / priceDivisor * 4 / 5 * this.quantity;
            } else {
                total = this.game.itemTable.positions[id] / priceDivisor / 4 * this.quantity;
            }
            this.game.itemAmounts[this.cursor] -= this.quantity;
            if (this.game.itemAmounts[this.cursor] <= 0) {
                this.game.itemIds[this.cursor] = -1;
                this.game.itemAmounts[this.cursor] = 0;
                this.game.itemBonusCodes[this.cursor] = 0;
                this.cursor = nextEntry(this.cursor, 1);
            }
            this.owner.addMoney(total, false);
            this.game.setDialogMessage(12, 0);
        }
        loadDetail();
    }

    /**
     * Fire on a bag entry: a piece of equipment (code 1xxxxx) goes on in the slot its code names
     * (the old piece comes back to the bag), anything else is used by PlayerState.useItem.
     */
    private void useEntry(int slot) {
        int id = this.game.itemIds[slot];
        if (id < 2) {
            return;
        }
        if (this.game.itemTable.codes[id] / 100000 != 1) {
            this.owner.useItem(slot, false);
            return;
        }
        this.game.itemTable.decodeFields(id);
        int part = this.game.itemTable.decodedFields[2];
        // Slots as PlayerState reads them: 0 (refreshArmorSprite), 1 and 4 armour (recalcDefense),
        // 2 the charm, 3 the weapon (refreshWeaponSprite, recalcAttack).
        int equipSlot;
        if (part == 1) {
            equipSlot = 0;
        } else if (part == 2) {
            equipSlot = 1;
        } else if (part == 8) {
            equipSlot = 2;
        } else if (part == 6) {
            equipSlot = 3;
        } else if (part == 5) {
            equipSlot = 4;
        } else {
            this.game.setDialogMessage(41, 0);
            return;
        }
        // Weapons of hero page 1 carry kinds 42 higher (drawSideIcon, refreshWeaponSprite).
        if (equipSlot == 3 && (this.game.itemTable.decodedFields[1] < 10) != (this.game.currentPage == 0)) {
            this.game.setDialogMessage(35, 0);
            return;
        }
        int oldId = this.game.equippedIds[equipSlot];
        int oldBonus = this.game.equipBonusCodes[equipSlot];
        this.game.equippedIds[equipSlot] = id;
        this.game.equipBonusCodes[equipSlot] = this.game.itemBonusCodes[slot];
        this.game.equipRefineLevels[equipSlot] = 0;
        this.game.itemIds[slot] = oldId;
        this.game.itemAmounts[slot] = oldId > -1 ? 1 : 0;
        this.game.itemBonusCodes[slot] = oldId > -1 ? oldBonus : 0;
        this.owner.updateStats();
        if (equipSlot == 0) {
            this.owner.refreshArmorSprite();
        } else if (equipSlot == 3) {
            this.owner.refreshWeaponSprite();
        }
    }

    /** Loads the text of the entry under the cursor for drawTextList (none for an empty entry). */
    private void loadDetail() {
        this.detailShown = false;
        this.selectedIndex = -1;
        if (this.cursor < 0 || this.cursor >= entryCount()) {
            return;
        }
        int id = entryId(this.cursor);
        if (id < 0) {
            return;
        }
        if (this.menuType == 10 && this.tab == 0) {
            this.selectedIndex = this.cursor;
            this.game.loadRecord(21, id, 0, 0);
        } else if (this.menuType == 1 && this.page == 1) {
            this.level = this.cursor + 1;
            this.game.loadRecord(11, id, this.game.equipRefineLevels[this.cursor], this.game.equipBonusCodes[this.cursor]);
        } else {
            this.level = 1;
            this.selectedIndex = this.cursor;
            this.game.loadRecord(this.menuType == 10 ? 20 : 10, id, 0, this.game.itemBonusCodes[this.cursor]);
        }
        this.detailShown = this.game.itemTable.messages != null;
    }

    /** The next entry from index from in direction step that holds an item, or -1 when none does. */
    private int nextEntry(int from, int step) {
        int count = entryCount();
        for (int distance = 1; distance <= count; distance++) {
            int index = ((from + step * distance) % count + count) % count;
            if (entryId(index) > -1) {
                return index;
            }
        }
        return -1;
    }

    /** Item id of list entry index: the shop's goods (tab 0), an equipment slot, or a bag entry. */
    private int entryId(int index) {
        if (this.menuType == 10 && this.tab == 0) {
            return this.game.stockIds[index];
        }
        if (this.menuType == 1 && this.page == 1) {
            return this.game.equippedIds[index];
        }
        return this.game.itemIds[index];
    }

    /** The required amount of a collect quest: -1 = the main quest, n = quest n - 2 of the list. */
    public int getMaxAmount(int quest) {
        if (quest < 0) {
            return this.owner.storyQuestBytes[1];
        }
        return this.owner.sideQuestBytes[this.owner.bagQuestIds[quest - 2]][1];
    }

    /**
     * Draws the menu (modes 2 and 13). The game menu: the page column, then the bag grid, the
     * equipment slots with attack and defence, the settings (drawMenu) or the help text. The shop:
     * its two tabs and the list with prices. Below, the text of the entry under the cursor
     * (drawTextList) and the money; the message and quantity boxes are GameCanvas's overlays.
     */
    public void paint() {
        int white = 16777215;
        int highlight = 16762710;
        int dim = 7216689;
        this.game.fillScreen(0);
        this.game.drawBorderedBox(2, 2, 236, 316, 3089956, 14126865, 0);
        int style = 8;
        if (this.menuType == 10) {
            for (int tabIndex = 0; tabIndex < 2; tabIndex++) {
                this.game.drawFrame(8 + tabIndex * 60, 8, 56, 20, tabIndex == this.tab ? highlight : dim);
                this.game.drawText(tabIndex == 0 ? "Mua" : "Ban", 18 + tabIndex * 60, 11, tabIndex == this.tab ? white : dim);
            }
            int priceDivisor = this.game.evaEdition ? 2 : 1;
            int rows = 7;
            int count = entryCount();
            int cursorRow = 0;
            for (int entry = 0; entry < this.cursor && entry < count; entry++) {
                if (entryId(entry) > -1) {
                    cursorRow++;
                }
            }
            if (cursorRow < this.firstRow) {
                this.firstRow = cursorRow;
            } else if (cursorRow > this.firstRow + rows - 1) {
                this.firstRow = cursorRow - rows + 1;
            }
            int listRow = 0;
            for (int entry = 0; entry < count; entry++) {
                int id = entryId(entry);
                if (id < 0) {
                    continue;
                }
                if (listRow >= this.firstRow && listRow < this.firstRow + rows) {
                    int rowY = 34 + (listRow - this.firstRow) * 20;
                    if (entry == this.cursor) {
                        this.game.drawFrame(8, rowY, 224, 19, highlight);
                    }
                    this.game.drawItemIcon(12, rowY + 4, id);
                    int price = this.game.itemTable.positions[id] / priceDivisor * 4;
                    String text = "Gia:" + price;
                    if (this.tab == 1) {
                        if (this.game.itemTable.codes[id] / 100000 == 1) {
                            price = this.game.itemTable.positions[id] / priceDivisor * 4 / 5;
                        } else {
                            price = this.game.itemTable.positions[id] / priceDivisor / 4;
                        }
                        text = "Gia:" + price + "  x" + this.game.itemAmounts[entry];
                    }
                    this.game.drawText(text, 30, rowY + 3, white);
                }
                listRow++;
            }
            if (this.tab == 0) {
                style = 6;
            }
        } else {
            for (int pageIndex = 0; pageIndex < 5; pageIndex++) {
                int color = pageIndex == this.page ? (this.pageOpen ? highlight : white) : dim;
                this.game.drawFrame(6, 8 + pageIndex * 24, 64, 20, color);
                this.game.drawText(PAGES[pageIndex], 10, 11 + pageIndex * 24, color);
            }
            if (this.page == 0) {
                int count = entryCount();
                for (int entry = 0; entry < count; entry++) {
                    int cellX = 76 + (entry % 6) * 26;
                    int cellY = 8 + (entry / 6) * 26;
                    this.game.drawFrame(cellX, cellY, 24, 24, this.pageOpen && entry == this.cursor ? highlight : 5263440);
                    if (this.game.itemIds[entry] > -1) {
                        this.game.drawItemIcon(cellX + 6, cellY + 2, this.game.itemIds[entry]);
                        this.game.drawText(String.valueOf(this.game.itemAmounts[entry]), cellX + 3, cellY + 10, white);
                    }
                }
            } else if (this.page == 1) {
                for (int equipSlot = 0; equipSlot < 5; equipSlot++) {
                    int slotY = 8 + equipSlot * 26;
                    this.game.drawFrame(76, slotY, 156, 24, this.pageOpen && equipSlot == this.cursor ? highlight : 5263440);
                    if (this.game.equippedIds[equipSlot] > -1) {
                        this.game.drawItemIcon(82, slotY + 6, this.game.equippedIds[equipSlot]);
                        this.game.drawText("+" + this.game.equipRefineLevels[equipSlot], 100, slotY + 5, white);
                    } else {
                        this.game.drawText("-", 100, slotY + 5, dim);
                    }
                }
                this.game.drawText("Tan cong: " + this.owner.stats[4], 78, 140, white);
                this.game.drawText("Phong thu: " + this.owner.stats[5], 78, 156, white);
                style = 6;
            } else if (this.page == 2) {
                this.game.drawMenu(this.panelImages[1], 60, 10, this.pageOpen ? this.game.hoverButton : -1);
            } else if (this.page == 3 && this.pageOpen && this.game.itemTable.messages != null) {
                this.game.drawText(this.game.itemTable.label, 78, 12, highlight);
                this.game.drawTextList(80, 34, 0, 5, -1, -1, 4, true);
            } else if (this.page == 4) {
                this.game.drawText(PAGES[4], 78, 12, white);
                if (this.pageOpen) {
                    this.game.drawSaveSlotList(this.game.hoverButton, 50, 150);
                }
            }
        }
        if (this.detailShown && (this.pageOpen || this.menuType == 10)) {
            this.game.drawFrame(72, 178, 162, 86, dim);
            this.game.drawTextList(80, 176, 0, 3, -1, -1, style, true);
        }
        String money = "Tien: " + this.game.gold;
        if (this.mode == 3) {
            money = money + "  Token: " + this.game.coins;
        }
        this.game.drawText(money, 78, 292, white);
    }

    /** Draws the portrait view (mode 4): the portrait centred, framed when asked. */
    public void paintPortrait(boolean framed) {
        this.game.fillScreen(0);
        if (this.portraits == null || this.portraits[0] == null) {
            return;
        }
        Image portrait = this.portraits[0];
        int x = this.game.centerX - portrait.getWidth() / 2;
        int y = this.game.baseY - portrait.getHeight() / 2;
        this.game.drawImageClipped(portrait, x, y);
        if (framed) {
            this.game.drawFrame(x - 2, y - 2, portrait.getWidth() + 4, portrait.getHeight() + 4, 14126865);
        }
    }

    /** Number of entries of the open list (0 while it is not allocated). */
    private int entryCount() {
        if (this.menuType == 10 && this.tab == 0) {
            return this.game.stockIds == null ? 0 : this.game.stockIds.length;
        }
        if (this.menuType == 1 && this.page == 1) {
            return 5;
        }
        return this.game.itemIds == null ? 0 : this.game.itemIds.length;
    }
    /** Main menu page (0 bag, 1 equipment, 2 settings, 3 help, 4 save) and whether its list has the keys. */
    int page;
    boolean pageOpen;
    /** What the open yes/no box answers for: 1 = save (opens the slot list), 2 = the chosen save slot, 0 = nothing. */
    int pending;
    /** The entry under the cursor has its text loaded (GameData.label/messages). */
    boolean detailShown;
    /** Page labels of the main menu. */
    static final String[] PAGES = {"Vat pham", "Trang bi", "Cai dat", "Tro giup", "Luu"};
    /** Titles loaded by GameCanvas.loadRecord kind 14, by index. */
    String[] names;
    /** Info panel state GameCanvas.drawTextList/handleInfoKey read: selected entry (-1 none), list level (1 = bag, else equipment / equipped slot level+1), expanded and wide layouts. */
    int selectedIndex = -1;
    int level;
    boolean expanded;
    boolean wideLayout;
    /** Menu state GameCanvas's pop-ups read (paintConfirm/paintItemDetail/setDialogMessage 66):
     *  mode 1-3 = shop kind, tab 0 buy / 1 sell, cursor = selected entry, row = levelTable row,
     *  quantity = amount to trade, amount = count shown in the item detail box, icons = menu image sheets. */
    int mode;
    int tab;
    int row;
    int quantity;
    int amount;
    int[][] levelTable;
}
