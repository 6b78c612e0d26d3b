import javax.microedition.lcdui.Image;

/**
 * The in-game menu of the play screen (PlayerState.dataStore). PlayerState opens it through
 * changeMode: mode 2 (key -7 on the map) calls enterMenu(1, false), mode 13 (an event of the map)
 * calls enterMenu(10, true). While it is open PlayerState hands it the keys (keyPressed), the
 * per-tick update (drawQuestHint) and the painting (paint); mode 4 paints the portrait view
 * through paintList. Leaving goes back to play through PlayerState.changeMode(1), which calls
 * releaseBackground.
 *
 * Minimal version: the menu shows the bag (GameCanvas.itemIds / entryTypes) as a list with a
 * cursor; it has no sub-menus.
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

    /** Prepares the image slots that GameCanvas.loadImages fills for the menu. */
    public void loadImages() {
        this.panelImages = new Image[2][];
        this.icons = new Image[2][];
    }

    /** Opens the menu of the given type; event menus come from a map event. */
    public void enterMenu(int type, boolean event) {
        this.menuType = type;
        this.eventMenu = event;
        this.cursor = 0;
        this.firstRow = 0;
        this.frames = 0;
    }

    /** Drops what the menu held while open (called by PlayerState.changeMode on leaving 2/13). */
    public void releaseBackground() {
        this.menuType = -1;
        this.eventMenu = false;
        this.cursor = 0;
        this.firstRow = 0;
    }

    /** Per-tick update while the menu is open (PlayerState.onStart, mode 2). */
    public void drawQuestHint() {
        this.frames++;
        int count = entryCount();
        if (this.cursor > count - 1) {
            this.cursor = count > 0 ? count - 1 : 0;
        }
    }

    /** Menu keys: up/down move the cursor over the bag, -6/-7 leave back to play (mode 1). */
    public void keyPressed(int key) {
        int count = entryCount();
        switch (key) {
            case -1:
            case 50:
                if (count > 0 && --this.cursor < 0) {
                    this.cursor = count - 1;
                }
                break;
            case -2:
            case 56:
                if (count > 0 && ++this.cursor > count - 1) {
                    this.cursor = 0;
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

    /** The required amount of a collect quest: -1 = the main quest, n = quest n - 2 of the list. */
    public int getMaxAmount(int quest) {
        if (quest < 0) {
            return this.owner.fixedSlots[1];
        }
        return this.owner.questInfo[this.owner.questIds[quest - 2]][1];
    }

    /** Draws the menu (modes 2 and 13): a framed list of the bag entries with the cursor. */
    public void paint() {
        int rows = 8;
        int x = this.game.centerX - 60;
        int y = this.game.baseY - 90;
        this.game.fillScreen(0);
        this.game.drawBorderedBox(x, y, 120, 20 + rows * 20, 3089956, 14126865, 0);
        if (this.cursor < this.firstRow) {
            this.firstRow = this.cursor;
        } else if (this.cursor > this.firstRow + rows - 1) {
            this.firstRow = this.cursor - rows + 1;
        }
        int count = entryCount();
        for (int row = 0; row < rows && this.firstRow + row < count; row++) {
            int entry = this.firstRow + row;
            int ry = y + 10 + row * 20;
            if (entry == this.cursor) {
                this.game.drawFrame(x + 6, ry - 2, 108, 18, 16762710);
            }
            if (this.game.itemIds[entry] > -1) {
                if (this.game.iconImages != null) {
                    this.game.drawUnitIcon(x + 10, ry, this.game.itemIds[entry]);
                }
                this.game.drawText(String.valueOf(this.game.entryTypes[entry]), x + 30, ry, 16777215);
            }
        }
    }

    /** Draws the portrait view (mode 4): the portrait centred, framed when asked. */
    public void paintList(boolean framed) {
        this.game.fillScreen(0);
        if (this.portraits == null || this.portraits[0] == null) {
            return;
        }
        Image p = this.portraits[0];
        int x = this.game.centerX - p.getWidth() / 2;
        int y = this.game.baseY - p.getHeight() / 2;
        this.game.drawImageClipped(p, x, y);
        if (framed) {
            this.game.drawFrame(x - 2, y - 2, p.getWidth() + 4, p.getHeight() + 4, 14126865);
        }
    }

    /** Number of bag entries (0 while the bag is not allocated). */
    private int entryCount() {
        return this.game.itemIds == null ? 0 : this.game.itemIds.length;
    }
    /** Titles loaded by GameCanvas.loadRecord kind 14, by index. */
    String[] names;
    /** Info panel state GameCanvas.drawTextList/handleInfoKey read: selected entry (-1 none), list level (1 = bag, else equipment / equipped slot level+1), expanded and wide layouts. */
    int selectedIndex = -1;
    int level;
    boolean expanded;
    boolean wideLayout;
    /** Image packs loaded by GameCanvas.loadImages type 6, per slot. */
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
