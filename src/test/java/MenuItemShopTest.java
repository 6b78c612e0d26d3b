import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The in-game menu, items, equipment and shops, as the player reaches them on the map. */
public class MenuItemShopTest {
    static GameCanvas canvas;
    static PlayerState play;

    /** A new game played up to the start map (once per run); every test leaves the map in mode 1. */
    static synchronized PlayerState onMap() throws Exception {
        if (play != null) {
            return play;
        }
        canvas = Emulator.title();
        play = Emulator.newGame(canvas);
        return play;
    }

    /** Presses a key once changeMode takes keys again (it refuses them for 4 frames after a change). */
    static void pressLater(int key) throws Exception {
        final int frame = canvas.frameIndex;
        Emulator.waitFor("frames", new Emulator.Condition() {
            public boolean holds() {
                return canvas.frameIndex > 5 || canvas.frameIndex < frame;
            }
        });
        Emulator.press(canvas, key);
    }

    @Test
    public void theMenuOpensMovesThroughItsPagesAndLeadsBackToPlay() throws Exception {
        PlayerState p = onMap();
        pressLater(-6);                      // the left soft key (GameCanvas swaps the two)
        assertEquals("the menu is open", 2, p.menuState);
        GameMenu menu = p.playMenu;
        assertEquals(1, menu.menuType);
        Emulator.press(canvas, -2);
        Emulator.press(canvas, -2);
        assertEquals("down moves to the settings page", 2, menu.page);
        Emulator.press(canvas, -5);
        assertTrue("fire opens it", menu.pageOpen && canvas.focusTarget == 1);
        Emulator.press(canvas, -7);          // the right soft key: back to the page column
        assertTrue(!menu.pageOpen);
        Emulator.press(canvas, -1);
        Emulator.press(canvas, -1);
        Emulator.press(canvas, -5);
        assertTrue("the bag opens", menu.pageOpen && menu.page == 0);
        Emulator.press(canvas, -7);
        pressLater(-7);
        assertEquals("the way back leads to play", 1, p.menuState);
    }

    /** Opens the game menu from the map and the bag page's list. */
    static GameMenu openBag(PlayerState p) throws Exception {
        pressLater(-6);
        assertEquals(2, p.menuState);
        Emulator.press(canvas, -5);
        assertTrue("the bag is open", p.playMenu.pageOpen && p.playMenu.page == 0);
        return p.playMenu;
    }

    /** Closes the open box, the list and the menu again. */
    static void backToPlay(PlayerState p) throws Exception {
        while (canvas.dialogChoice > -1 || canvas.dialogLayout > -1 || p.playMenu.pageOpen) {
            Emulator.press(canvas, -7);
        }
        pressLater(-7);
        assertEquals(1, p.menuState);
    }

    @Test
    public void aHealingItemFromTheBagOrAQuickKeyRefillsHealthAndTheStackShrinks() throws Exception {
        PlayerState p = onMap();
        // Item 2 heals half the health (code 8000); the new game puts 10 of it on quick key 9.
        canvas.giveItem(2, 3, 0, false, 0);
        int slot = 0;
        assertEquals(2, canvas.itemIds[slot]);
        p.player.health = 1;
        openBag(p);
        Emulator.press(canvas, -5);
        assertEquals("half the health comes back", 1 + p.player.maxHealth / 2, p.player.health);
        assertEquals("the stack shrinks", 2, canvas.itemAmounts[slot]);
        // Item 5 is a skill book (code 1001) that needs nothing before it.
        canvas.giveItem(5, 1, 0, false, 0);
        Emulator.press(canvas, -4);
        assertEquals(5, canvas.itemIds[1]);
        Emulator.press(canvas, -5);
        assertEquals("Hoc tap vo thuat", canvas.dialogLines[0]);
        assertEquals(1, p.skillRanks[18]);
        assertEquals(-1, canvas.itemIds[1]);
        backToPlay(p);
        p.player.health = 1;
        int quick = p.quickItemCounts[0];
        Emulator.press(canvas, 57);
        assertEquals(1 + p.player.maxHealth / 2, p.player.health);
        assertEquals(quick - 1, p.quickItemCounts[0]);
    }

    @Test
    public void aWeaponFromTheBagGoesOnAndAnEmptySlotSaysThereIsNone() throws Exception {
        PlayerState p = onMap();
        canvas.compactSlots(1);
        canvas.giveItem(36, 1, 0, false, 0);  // id 36: a weapon (code 100600)
        int slot = 0;
        while (canvas.itemIds[slot] != 36) {
            slot++;
        }
        int attack = p.stats[4];
        GameMenu menu = openBag(p);
        for (int i = 0; i < slot; i++) {
            Emulator.press(canvas, -4);
        }
        assertEquals(slot, menu.cursor);
        Emulator.press(canvas, -5);
        assertEquals("the weapon is on", 36, canvas.equippedIds[3]);
        assertEquals("and out of the bag", -1, canvas.itemIds[slot]);
        assertTrue("the attack rises", p.stats[4] > attack);
        Emulator.press(canvas, -7);
        Emulator.press(canvas, -2);          // the equipment page
        Emulator.press(canvas, -5);
        Emulator.press(canvas, -5);          // slot 0 is empty
        assertEquals("Ko co thiet bi", canvas.dialogLines[0]);
        backToPlay(p);
    }

    @Test
    public void fireOnADropTakesItAndItsTextRises() throws Exception {
        PlayerState p = onMap();
        canvas.compactSlots(1);
        int before = canvas.getItemCount(2, true);
        // A drop of 2 of item 2 under the hero, as placeDrop leaves it when a monster dies.
        GameState drop = p.effects[0];
        drop.solid = true;
        drop.layer = 1;
        drop.posX = 2;
        drop.posY = 2;
        drop.tileColumn = p.player.tileColumn;
        drop.tileRow = p.player.tileRow;
        canvas.keyPressed(-5);               // held for a moment: the map reads fire on its ticks
        Thread.sleep(150);
        canvas.keyReleased(-5);
        Thread.sleep(250);
        assertTrue("the drop is taken", !drop.solid);
        assertEquals(before + 2, canvas.getItemCount(2, true));
        assertTrue("its text rises", p.messageTimers[0] > 0 && p.messageTexts[0].length() > 0);
    }

    @Test
    public void aShopSellsForMoneyRefusesWhenItIsShortAndBuysBack() throws Exception {
        final PlayerState p = onMap();
        // The hero starts on 1..3,1..3; he walks to 7,8 above "Chu tiem" (7,9), faces him, fires.
        while (p.player.tileColumn < 7 || p.player.tileRow < 8) {
            Emulator.press(canvas, p.player.tileColumn < 7 ? -4 : -2);
            Thread.sleep(300);
            Emulator.waitFor("the step", new Emulator.Condition() {
                public boolean holds() {
                    return p.player.limit == p.player.size;
                }
            });
        }
        canvas.keyPressed(-5);               // held for a moment: the map reads fire on its ticks
        Thread.sleep(150);
        canvas.keyReleased(-5);
        Thread.sleep(250);
        assertEquals("the shop opens", 13, p.menuState);
        GameMenu shop = p.playMenu;
        assertEquals(10, shop.menuType);
        int id = canvas.stockIds[shop.cursor];
        assertTrue("the goods are listed", id > 1);
        Emulator.press(canvas, -5);
        assertEquals("the quantity panel", 0, canvas.dialogLayout);
        Emulator.press(canvas, -4);
        assertEquals(2, shop.quantity);
        int money = canvas.gold;
        int had = canvas.getItemCount(id, true);
        Emulator.press(canvas, -5);
        assertEquals(money - canvas.itemTable.positions[id] * 4 * 2, canvas.gold);
        assertTrue(canvas.getItemCount(id, true) >= had + 2 || had + 2 > 99);
        Emulator.press(canvas, -5);          // closes "Da dc ban !"
        canvas.gold = 0;
        Emulator.press(canvas, -5);
        Emulator.press(canvas, -5);
        assertEquals("Thieu tien!", canvas.dialogLines[0]);
        Emulator.press(canvas, -5);
        Emulator.press(canvas, -4);          // the sell tab: the bag
        assertEquals(1, shop.tab);
        int sold = canvas.itemIds[shop.cursor];
        int count = canvas.itemAmounts[shop.cursor];
        Emulator.press(canvas, -5);
        Emulator.press(canvas, -5);
        assertEquals(canvas.itemTable.positions[sold] / 4, canvas.gold);
        assertEquals(count - 1, canvas.getItemCount(sold, true));
        assertEquals("Da dc ban !", canvas.dialogLines[0]);
        Emulator.press(canvas, -5);
        pressLater(-7);
        assertEquals(1, p.menuState);
        canvas.gold = 10000;
    }
}
