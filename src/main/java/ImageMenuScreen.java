/*
 * A title and main menu screen drawn on GameCanvas: onInput passes keys to handleKey and onEnd
 * paints through render. Until the first key it shows a blinking prompt; that key picks the
 * default item and calls start. Once started, state -1 shows the item list, a confirm key opens
 * the chosen page by setting state to 0 and preparing canvas data, and -6 returns to the list.
 * Open dialogs are tracked in game.dialogChoice and handled before list keys. The new-game path
 * builds heroBaseStats through initStats and rollStats.
 */
import javax.microedition.lcdui.Image;

public class ImageMenuScreen implements Screen
{

    GameCanvas game;
    GameData gameData;
    /**
     * Three image groups. render reads group 0 (entries 0-3, 13, 16 and 21-24), so those must be
     * loaded before the first paint. Group 1 is passed to drawMenu, and group 2 is dropped before
     * loadImages refills it.
     */
    Image[][] images = new Image[3][];
    /**
     * Stays false until the first key arrives; render draws only the title prompt while it is
     * false.
     */
    boolean started = false;
    boolean paused = false;
    /**
     * Index into menuItems, from 0 to menuCount-1; it also chooses which canvas handler and page
     * the open state uses.
     */
    int selectedItem = 0;
    /**
     * Subtracted from each item's row in render; start sets it back to 0.
     */
    int scrollOffset = 0;
    /**
     * -1 shows the list, 0 to 9 is an open page that takes keys, and 10 or more draws only the
     * header bar and ignores keys.
     */
    int state = -1;
    /**
     * reset sets it to -1; while it is 0 or more, handleKey treats keys as menu keys even if a
     * dialog is open.
     */
    int pendingAction;
    int[] scores;
    /**
     * Six labels matched by menuCount and by the selectedItem cases 0 to 5, where case 5 exits the
     * application.
     */
    String[] menuItems = {
        "\u65b0\u7684\u5386\u7ec3", 
        "\u91cd\u51fa\u6c5f\u6e56", 
        "\u6e38\u620f\u5e2e\u52a9", 
        "\u73af\u5883\u8bbe\u5b9a", 
        "\u5173    \u4e8e", 
        "\u9000\u51fa\u6c5f\u6e56"
    };
    /**
     * Must equal menuItems.length, because up and down wrap on it.
     */
    int menuCount = 6;
    byte[][] rawData;
    int[][] intData;
    byte[][] compressedData;
    int[][] indexData;
    Image[][] icons;
    Image previewImages[];
    int counter = 0;
    int tick = 0;
    int elapsed = 0;
    int lastKey = -1;

    /**
     * The data arrays get a single slot each and icons gets two. The item table is taken from the
     * canvas, and redrawRequested is cleared.
     */
    ImageMenuScreen(GameCanvas game)
    {
        this.rawData = new byte[1][];
        this.intData = new int[1][];
        this.compressedData = new byte[1][];
        this.indexData = new int[1][];
        this.icons = new Image[2][];
        this.game = game;
        gameData = this.game.itemTable;
        this.game.redrawRequested = false;
        reset();
    }

    public void reset()
    {
        pendingAction = -1;
    }

    /**
     * render indexes images, so images must be set again before any paint that follows this call.
     */
    public void release()
    {
        images = null;
        icons = null;
        previewImages = null;
        game.releaseFonts();
        game.releaseIcons();
    }

    public void handleKey(int key)
    {
        // No key is taken while a level transition runs or the cursor is locked.
        if(game.transitioning)
            return;
        if(game.cursorLocked)
            return;
        // The main menu only takes keys when no dialog is open (dialogChoice -1 or lower) or an
        // action is pending.
        if(pendingAction >= 0 || game.dialogChoice <= -1)
        {
            if(started)
            {
                if(state >= 0)
                {
                    if(state < 10)
                    {
                        switch(selectedItem)
                        {
                        case 0:
                            game.handleSlotMenuKey(0, key);
                            break;

                        case 1:
                            game.handleSlotMenuKey(1, key);
                            break;

                        case 2:
                            game.handleInfoKey(key);
                            break;

                        case 3:
                            game.handleSettingsKey(key);
                            break;

                        case 4:
                            game.handleSettingsCursorKey(key);
                            break;
                        }
                        // The page handler sees -6 first, and then the screen drops back to the
                        // list.
                        if(key == -6)
                            state = -1;
                    }
                } else
                {
                    // Keys -7, -5 and 53 confirm, -2 and 56 move down, and -1 and 50 move up.
                    switch(key)
                    {
                    case -7: 
                    case -5: 
                    case 53:
                        switch(selectedItem)
                        {
                        case 0:
                            // A new game resets slot and cursor, reloads the sprites, builds an
                            // 8-entry heroBaseStats array with base values plus random bonuses, then
                            // saves. heroBaseStats must exist before initStats and rollStats write into
                            // it.
                            game.saveSlot = 0;
                            // hoverButton -1 makes render draw the character panel instead of the
                            // slot list.
                            state = 0;
                            game.hoverButton = -1;
                            // This drops the old image group before loadImages refills index 2.
                            images[2] = null;
                            game.loadImages(11, "u/i_2.ida", 2, 0);
                            game.loadImages(22, "u/tfs.ida", 0, 0);
                            game.heroBaseStats = new int[8];
                            initStats();
                            rollStats(0);
                            game.loadAllSlots();
                            game.initCharStats();
                            break;

                        case 1:
                            // Continue opens the save-slot list with the cursor on the first slot
                            // of page 0.
                            state = 0;
                            game.hoverButton = 0;
                            game.currentPage = 0;
                            game.loadAllSlots();
                            break;

                        case 2:
                            state = 0;
                            // Help loads record 22, passing the new state 0 as the second
                            // argument.
                            game.loadRecord(22, state, 0, 0);
                            game.hoverButton = 0;
                            game.focusTarget = 0;
                            break;

                        case 3:
                            // The settings image group is reloaded into index 1, which render
                            // hands to drawMenu.
                            images[1] = null;
                            game.loadImages(11, "u/i_3.ida", 1, 0);
                            state = 0;
                            game.hoverButton = 0;
                            game.focusTarget = 0;
                            break;

                        case 4:
                            state = 0;
                            game.hoverButton = 0;
                            break;

                        case 5:
                            game.app.exitApp();
                            break;
                        }
                        break;

                    case -2: 
                    case 56:
                        // This wraps around, for example selectedItem 5 becomes 6, which is above
                        // 5, so it becomes 0.
                        if(++selectedItem > menuCount - 1)
                            selectedItem = 0;
                        break;

                    case -1: 
                    case 50:
                        // Going up from 0 gives -1, so it wraps to menuCount-1, which is 5.
                        if(--selectedItem < 0)
                            selectedItem = menuCount - 1;
                        break;
                    }
                }
            } else
            {
                // Any first key starts the menu; the default item is 1 when a save exists and 0
                // otherwise.
                if(game.hasAnySave())
                    selectedItem = 1;
                else
                    selectedItem = 0;
                start();
                started = true;
            }
        } else
        if(game.dialogChoice == 0)
        {
            // In dialog state 0 any of these keys closes the dialog once the menu has started.
            // Before that, it closes only when dialogLines[0] is this exact string object.
            switch(key)
            {
            case -5: 
            case -6: 
            case -7: 
            case 53:
                if(started)
                    game.dialogChoice = -1;
                else
                if(game.dialogLines[0] == "\u4fdd\u5b58\u7a7a\u9593\u304c")
                    game.dialogChoice = -1;
                break;
            }
        } else
        {
            // Here dialogChoice is 1 or more. Confirm keys act only after start, while left and
            // right keys change the choice.
            switch(key)
            {
            case -7: 
            case -5: 
            case 53:
                if(started)
                {
                    if(game.dialogChoice == 1)
                    {
                        switch(selectedItem)
                        {
                        case 0:
                            // Yes to the hero (no cursor yet) only puts the cursor on slot 0 and
                            // closes the dialog. Yes to overwriting a slot confirms it and starts
                            // the transition, which render finishes once frameIndex passes 20.
                            if(game.hoverButton < 0)
                            {
                                game.hoverButton = 0;
                                break;
                            }
                            game.clearSlot();
                            game.frameIndex = 0;
                            game.transitioning = true;
                            break;

                        case 1:
                            game.dismiss();
                            break;
                        }
                        // If the action just taken set dialogChoice to 0, that dialog stays open. Any
                        // other state closes the dialog.
                        if(game.dialogChoice != 0)
                            game.dialogChoice = -1;
                        game.dialogLayout = -1;
                    } else
                    if(game.dialogChoice == 2)
                    {
                        // This holds only when selectedItem is 1; the dialog is then closed for
                        // any other item.
                        if(selectedItem != 0 && selectedItem == 1)
                            game.dismiss();
                        game.dialogChoice = -1;
                        game.dialogLayout = -1;
                    }
                }
                break;

            case 52:
            case -3: 
                game.swapChoice();
                break;

            case 54:
            case -4: 
                game.swapChoiceAlt();
                break;

            // -6 closes the dialog without acting on it.
            case -6: 
                game.dialogChoice = -1;
                break;
            }
        }
    }

    /**
     * Rewinds the scroll and elapsed counters and has the canvas reload its background.
     */
    public void start()
    {
        this.started = true;
        this.scrollOffset = 0;
        this.elapsed = 0;
        game.reloadBackground();
    }

    // Screen: key released (the menu has nothing to do then)
    public void onSelect(int key)
    {
    }

    // Screen: key repeated (the menu has nothing to do then)
    public void onCancel(int key)
    {
    }

    // Screen: per-tick update; the menu's transition is advanced in render
    public void onStart()
    {
    }

    // Screen: key pressed
    public void onInput(int key)
    {
        handleKey(key);
    }

    // Screen: paint
    public void onEnd()
    {
        render();
    }

    public void onPause(int reason)
    {
    }

    public void onResume(int reason)
    {
    }

    public void onDestroy()
    {
    }

    /**
     * Centers a 140x144 panel on the screen. For example, rightEdge 240 and bottomEdge 320 give
     * x=50 and y=88.
     */
    public void render()
    {
        game.fillScreen(0);
        game.drawImageClipped(images[0][13], 0, 0);
        int xPosition = 0;
        int yPosition = 0;
        int x = (game.rightEdge - 140) / 2;
        int y = (game.bottomEdge - 144) / 2;
        if(!started)
        {
            game.notifyListener("", "\u7d42\u4e86");
            // animTick%6 is above 3 only for 4 and 5, so the prompt shows for two ticks out of
            // every six.
            if(GameCanvas.animTick % 6 > 3)
                game.drawImageClipped(images[0][16], game.centerX - images[0][16].getWidth() / 2, game.bottomEdge - 50);
        } else
        {
            int borderColor = 0;
            drawBorder(x + xPosition, y + yPosition, borderColor);
            if(state < 0)
            {
                game.notifyListener("\u78ba\u8a8d", "\u53d6\u6d88");
                game.fillRectOffset(x + xPosition + 33 - 10 - 15, y + yPosition + 18 - 30, 124, 148, 0x311c08);
                game.drawFrame(x + xPosition + 32 - 10 - 15, y + yPosition + 17 - 30, 126, 150, 0xae9263);
                game.drawImageClipped(images[0][21], x + xPosition + 33 - 10 - 15, y + yPosition + 17 - 30);
                game.drawImageClipped(images[0][22], x + xPosition + 33 + 71 + 10 + 15, y + yPosition + 17 - 30);
                game.drawImageClipped(images[0][23], x + xPosition + 33 + 71 + 10 + 15, y + yPosition + 17 + 94 + 22);
                game.drawImageClipped(images[0][24], x + xPosition + 33 - 10 - 15, y + yPosition + 17 + 94 + 22);
                // Row y is y+33+(item-scrollOffset)*21-30. For example, y=88, item 2 and scroll 0
                // give 133. The selected item is drawn in a different color.
                for(int item = 0; item < menuCount; item++)
                    if(item == selectedItem)
                        game.drawCenteredText(menuItems[item], 1, ((y + 33 + yPosition + (item - scrollOffset) * 21) - 30) + 0, 0x27ffed);
                    else
                        game.drawCenteredText(menuItems[item], 1, ((y + 33 + yPosition + (item - scrollOffset) * 21) - 30) + 0, 0xf2d772);
                game.drawCenteredIcon((x - 5) - 5 * 0, y + 5 * 5, 0, 0, 0);
            }
            // With the list shown there is no page to draw.
            if(state <= -1)
                return;
            drawFrame(x + xPosition, y + yPosition);
            // A state of 10 or more draws the header bar only.
            if(state >= 10)
                return;
            game.drawCenteredText(menuItems[selectedItem], 1 + xPosition, y + 17 + yPosition - 28, 0xffe777);
            game.drawImageClipped(game.images[13], x + 120 - 12, y + 131 + 14);
            switch(selectedItem)
            {
            case 0:
                if(game.hoverButton < 0)
                {
                    game.drawCharacterPanel(x + xPosition, y + yPosition);
                    return;
                }
                game.drawSaveSlotList(game.hoverButton, x + xPosition, y + yPosition);
                // The transition is ended here by render, not by handleKey. It closes the menu
                // after frameIndex passes 20 while item 0 is shown.
                if (game.transitioning) {
                    game.drawDialogLabel(11);
                    if (game.frameIndex > 20) {
                        game.transitioning = false;
                        game.enterLevel();
                    }
                }
                break;

            case 1:
                game.notifyListener("\u78ba\u8a8d", "\u53d6\u6d88");
                game.drawSaveSlotList(game.hoverButton, x + xPosition, y + yPosition);
                return;

            case 2:
                game.notifyListener("", "\u53d6\u6d88");
                game.drawCenteredText(gameData.label, xPosition + 2, y + 36 + yPosition - 20, 0xffffff);
                game.drawFrame(8, x + 25, y + 38 - 18 + yPosition);
                game.drawFrame(9, x + 113, y + 38 - 18 + yPosition);
                game.drawTextList(x + xPosition - 10, y + yPosition - 10 + 5, 50, 4, -1, -1, 0, true);
                return;

            case 3:
                game.notifyListener("", "\u53d6\u6d88");
                // The offset is 3.0*PI=9.42, and the cast to int makes it 9.
                game.drawMenu(images[1], x + xPosition + 10, y + yPosition - (int) (3.0D * Math.PI), game.hoverButton);
                return;

            case 4:
                game.drawCredits();
                break;
            }
        }
    }

    /**
     * Header bar of 144x24 made of two outlines and a filled inside. It uses the same -15 and -30
     * shifts as drawBorder, so the two line up.
     */
    public void drawFrame(int x, int y)
    {
        game.drawFrame(x + 13 - 15, y + 14 - 30, 144, 24, 0xcbcbcb);
        game.drawFrame(x + 14 - 15, y + 15 - 30, 142, 22, 0xd37f00);
        game.fillRectOffset(x + 15 - 15, y + 16 - 30, 140, 20, 0x9e2c05);
    }

    /**
     * Draws five-line bands at the top and bottom, three nested outlines around a filled body,
     * corner images 0-3 anchored to each corner by their own width and height, three-line rails on
     * both sides, and a footer outline.
     */
    public void drawBorder(int x, int y, int color)
    {
        game.drawLineOffset(x + 9 - 15, y + 6 - 30, x + 9 + 123 + 15, y + 6 - 30, 0x41320b);
        game.drawLineOffset(x + 9 - 15, y + 7 - 30, x + 9 + 123 + 15, y + 7 - 30, 0xa6534d);
        game.drawLineOffset(x + 9 - 15, y + 8 - 30, x + 9 + 123 + 15, y + 8 - 30, 0x8f3e39);
        game.drawLineOffset(x + 9 - 15, y + 9 - 30, x + 9 + 123 + 15, y + 9 - 30, 0x74391b);
        game.drawLineOffset(x + 9 - 15, y + 10 - 30, x + 9 + 123 + 15, y + 10 - 30, 0x41320b);
        game.drawLineOffset(x + 9 - 15, y + 132 + 30, x + 9 + 123 + 15, y + 132 + 30, 0x41320b);
        game.drawLineOffset(x + 9 - 15, y + 133 + 30, x + 9 + 123 + 15, y + 133 + 30, 0xa6534d);
        game.drawLineOffset(x + 9 - 15, y + 134 + 30, x + 9 + 123 + 15, y + 134 + 30, 0x8f3e39);
        game.drawLineOffset(x + 9 - 15, y + 135 + 30, x + 9 + 123 + 15, y + 135 + 30, 0x74391b);
        game.drawLineOffset(x + 9 - 15, y + 136 + 30, x + 9 + 123 + 15, y + 136 + 30, 0x41320b);
        game.drawFrame(x + 10 - 15, y + 11 - 30, 150, 182, 0);
        game.drawFrame(x + 11 - 15, y + 12 - 30, 148, 180, 0xd7d7d7);
        game.drawFrame(x + 12 - 15, y + 13 - 30, 146, 178, 0x4f4f4f);
        game.fillRectOffset(x + 13 - 15, y + 14 - 30, 144, 176, color);
        game.drawImageClipped(images[0][0], x - 15, y - 30);
        game.drawImageClipped(images[0][1], x + 140 - images[0][1].getWidth() + 15, y - 30);
        game.drawImageClipped(images[0][2], x - 15, y + 144 - images[0][2].getHeight() + 30);
        game.drawImageClipped(images[0][3], x + 140 - images[0][3].getWidth() + 15, y + 144 - images[0][3].getHeight() + 30);
        game.drawLineOffset(x + 6 - 15, y + 20 - 30, x + 6 - 15, y + 20 + 103 + 30, 0x38271a);
        game.drawLineOffset(x + 7 - 15, y + 20 - 30, x + 7 - 15, y + 20 + 103 + 30, 0xf1c600);
        game.drawLineOffset(x + 8 - 15, y + 20 - 30, x + 8 - 15, y + 20 + 103 + 30, 0x38271a);
        game.drawLineOffset(x + 131 + 15, y + 20 - 30, x + 131 + 15, y + 20 + 103 + 30, 0x38271a);
        game.drawLineOffset(x + 132 + 15, y + 20 - 30, x + 132 + 15, y + 20 + 103 + 30, 0xf1c600);
        game.drawLineOffset(x + 133 + 15, y + 20 - 30, x + 133 + 15, y + 20 + 103 + 30, 0x38271a);
        game.drawFrame(x + 13 - 15, y + 110 + 30, 144, 20, 0xae9263);
    }

    /**
     * Drops the buffer and icon references so their memory can be reclaimed.
     */
    public void clearData()
    {
        rawData = null;
        intData = null;
        compressedData = null;
        indexData = null;
        icons = null;
    }

    /**
     * Base values for two groups of four stats. rollStats adds to one group, so heroBaseStats needs at
     * least 8 entries.
     */
    public void initStats()
    {
        game.heroBaseStats[0] = 17;
        game.heroBaseStats[1] = 5;
        game.heroBaseStats[2] = 10;
        game.heroBaseStats[3] = 8;
        game.heroBaseStats[4] = 12;
        game.heroBaseStats[5] = 10;
        game.heroBaseStats[6] = 8;
        game.heroBaseStats[7] = 10;
    }

    /**
     * This splits about 10 points over four stats. Strength and stamina each get a rank from 1 to
     * 5, which leaves 0 to 8 for energy and speed. The result is written to heroBaseStats[character*4 ..
     * character*4+3], so character must be 0 or 1 for an 8-entry array.
     */
    public void rollStats(int character)
    {
        int totalPoints = 10;
        int energy;
        // This resets both groups to base values first. Any bonus added earlier to either group is
        // lost, so one call never stacks on another.
        initStats();
        int strength = rollRank();
        int stamina = rollRank();
        int remaining = totalPoints - (strength + stamina);
        int speed = 0;
        if(remaining > 5)
        {
            energy = rollRank();
            int adjust = remaining - energy;
            if(adjust < 0)
                adjust = 0;
            else
            if(adjust > 5)
            {
                // Example: strength 1 and stamina 1 leave 8. If energy rolls 1, adjust is 7, and
                // 7/2-7%2 = 2 moves over, so energy becomes 3 and speed 5, for a total of 10.
                energy += adjust / 2 - adjust % 2;
                adjust -= adjust / 2 - adjust % 2;
            }
            remaining = adjust;
            speed = remaining;
        } else
        {
            energy = game.randomRange(0, remaining);
            int adjust = remaining - energy;
            if(adjust < 0)
                adjust = 0;
            remaining = adjust;
            speed = remaining;
        }
        game.heroBaseStats[character * 4 + 0] += strength;
        game.heroBaseStats[character * 4 + 1] += stamina;
        game.heroBaseStats[character * 4 + 2] += energy;
        game.heroBaseStats[character * 4 + 3] += speed;
    }

    public int rollRank()
    {
        int rank;
        // Below 15 gives 1, 15-54 gives 2, 55-84 gives 3, 85-96 gives 4, and anything else gives
        // 5. For example, 60 gives 3.
        int result = game.randomRange(0, 100);
        if(result < 15)
            rank = 1;
        else
        if(result < 15 + 40)
            rank = 2;
        else
        if(result < 15 + 40 + 30)
            rank = 3;
        else
        if(result < 15 + 40 + 30 + 12)
            rank = 4;
        else
            rank = 5;
        return rank;
    }
    /** Cleared by GameCanvas.enterLevel when the menu gives way to the game. */
    boolean visible = true;
    /** Prices of the listed entries and the selected one, read by GameCanvas.setDialogMessage(30). */
    int[] prices;
    int selected;
}
