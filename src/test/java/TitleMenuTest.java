/*
 * Drives the title menu with simulated phone keys and checks the canvas and menu fields that each
 * key changes. Each test gets the title from title(), moves the cursor with select(), opens an
 * item with open() and leaves with back(). Because the canvas is shared, each test starts from
 * what the one before left: t4 puts the speed option back, and t7 leaves a running game that
 * select() turns back into the menu. Settings are checked both on the canvas and in the "ssky.mcf"
 * record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import com.nokia.mid.ui.DeviceControl;

/**
 * The title menu: the title, its six items and what each opens. Keys are the phone's:
 * -1/-2 up/down, -3/-4 left/right, -5 fire, -6 left soft key, -7 right soft key. The tests share
 * one emulator, so they run in name order and exit comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest {
    /**
     * These are named so the tests read as directions; t1 sends 49, a plain key outside this set,
     * to show that any key opens the list.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;

    @Test
    public void t1_titleOpensTheListOnAnyKeyAndTheCursorWraps() throws Exception {
        GameCanvas canvas = title();
        ImageMenuScreen menu = canvas.menuScreen;
        // Compared by identity: key presses reach the menu only while it is the canvas's key
        // controller.
        assertTrue(canvas.keyController == menu);
        assertFalse(menu.started);
        assertNotNull("title.ida holds the blinking prompt", menu.images[0][16]);
        // With a save on record the cursor starts on Continue.
        canvas.optionValues[8] = 1;
        Emulator.press(canvas, 49);
        // The save marker is cleared right after the key, so it only decides where the cursor
        // starts; t6 and t7 set it again where they need a saved slot.
        canvas.optionValues[8] = 0;
        assertTrue(menu.started);
        assertEquals(-1, menu.state);
        assertEquals(1, menu.selectedItem);
        Emulator.press(canvas, UP);
        Emulator.press(canvas, UP);
        // Two UPs from item 1 go to 0 and then wrap to 5, so the list holds items 0 to 5; DOWN
        // from 5 wraps back to 0.
        assertEquals(5, menu.selectedItem);
        Emulator.press(canvas, DOWN);
        assertEquals(0, menu.selectedItem);
    }

    @Test
    public void t2_continueListsTheSlotsAndAnEmptySlotSaysNoFile() throws Exception {
        GameCanvas canvas = open(1);
        assertEquals(0, canvas.hoverButton);
        Emulator.press(canvas, UP);
        // The slot cursor wraps from 0 up to 2, so Continue offers three slots.
        assertEquals(2, canvas.hoverButton);
        Emulator.press(canvas, DOWN);
        assertEquals(0, canvas.hoverButton);
        Emulator.press(canvas, FIRE);
        // With no save marker, slot 0 is empty: fire opens a one-button notice (choice 0), and a
        // second fire closes it (choice -1) while staying in the submenu (state 0).
        assertEquals(0, canvas.dialogChoice);
        assertEquals("Ko luu lai", canvas.dialogLines[0]);
        Emulator.press(canvas, FIRE);
        assertEquals(-1, canvas.dialogChoice);
        assertEquals(0, canvas.menuScreen.state);
        back(canvas);
    }

    @Test
    public void t3_helpChangesTopicAndScrollsItsLines() throws Exception {
        GameCanvas canvas = open(2);
        // The help topic's title, lines and scroll position are read from the canvas's item table;
        // one DOWN moves startLine from 0 to 4.
        GameData text = canvas.itemTable;
        assertEquals("Dieu khien", text.label);
        assertTrue("enough lines to scroll", text.lineCount > 4);
        Emulator.press(canvas, DOWN);
        assertEquals(4, text.startLine);
        assertEquals("#: bo qua", text.messages[text.startLine + 1]);
        Emulator.press(canvas, RIGHT);
        assertEquals("Vo cong", text.label);
        assertEquals(0, text.startLine);
        Emulator.press(canvas, LEFT);
        Emulator.press(canvas, LEFT);
        // From topic 1, two LEFTs go to 0 and then wrap to 8, the last topic.
        assertEquals(8, canvas.hoverButton);
        assertEquals("Cai dat", text.label);
        back(canvas);
    }

    @Test
    public void t4_settingsReachAllThreeRowsAndKeepTheirValues() throws Exception {
        GameCanvas canvas = open(3);
        assertNotNull("u/i_3.ida holds the value images", canvas.menuScreen.images[1]);
        assertEquals(0, canvas.hoverButton);
        // Sound off.
        canvas.optionValues[0] = 1;
        Emulator.press(canvas, RIGHT);
        // Sound was forced to 1 first, so RIGHT's toggle gives 0 whatever earlier tests left.
        assertEquals(0, canvas.optionValues[0]);
        // Vibration on gives a pulse.
        Emulator.press(canvas, DOWN);
        assertEquals(1, canvas.hoverButton);
        canvas.optionValues[1] = 0;
        // Zeroed so that only this press can make the recorded pulse length positive.
        DeviceControl.lastVibraMillis = 0;
        Emulator.press(canvas, RIGHT);
        assertEquals(1, canvas.optionValues[1]);
        assertTrue("a vibration pulse", DeviceControl.lastVibraMillis > 0);
        // Speed, from the top row upwards with wrap.
        Emulator.press(canvas, UP);
        Emulator.press(canvas, UP);
        // UP from row 1 goes to 0, then wraps to row 2, the speed row.
        assertEquals(2, canvas.hoverButton);
        canvas.optionValues[2] = 1;
        Emulator.press(canvas, RIGHT);
        assertEquals(2, canvas.optionValues[2]);
        back(canvas);
        // Leaving the settings both stores all three values and sets the frame delay, which is 30
        // at speed 2.
        assertEquals(30, canvas.frameDelay);
        byte[] stored = RecordStores.loadRecord("ssky.mcf", -1, -1);
        assertEquals(0, stored[0]);
        assertEquals(1, stored[1]);
        assertEquals(2, stored[2]);
        // They hold after a restart, which reads the record back.
        canvas.optionValues[2] = 0;
        // Argument 1 reads the record back into optionValues; updateFrameDelay then recomputes the
        // delay from the value read.
        canvas.loadOrSaveSettings(1);
        canvas.updateFrameDelay();
        assertEquals(2, canvas.optionValues[2]);
        assertEquals(30, canvas.frameDelay);
        // The next tests want the game at its normal pace.
        canvas.optionValues[2] = 1;
        canvas.updateFrameDelay();
    }

    @Test
    public void t5_aboutPagesThroughItsThreeCreditPages() throws Exception {
        GameCanvas canvas = open(4);
        assertEquals(0, canvas.hoverButton);
        Emulator.press(canvas, DOWN);
        Emulator.press(canvas, DOWN);
        assertEquals(2, canvas.hoverButton);
        Emulator.press(canvas, DOWN);
        // Three credit pages, 0 to 2, with DOWN wrapping from 2 to 0 and UP from 0 to 2.
        assertEquals(0, canvas.hoverButton);
        Emulator.press(canvas, UP);
        assertEquals(2, canvas.hoverButton);
        back(canvas);
        // Leaving the About pages resets hoverButton to -1.
        assertEquals(-1, canvas.hoverButton);
    }

    @Test
    public void t6_newGameFlipsHeroesConfirmsAndStartsInAnEmptySlot() throws Exception {
        GameCanvas canvas = open(0);
        assertEquals(-1, canvas.hoverButton);
        assertEquals(0, canvas.currentPage);
        // Stats are random, so only lower bounds are checked: indices 0 and 1 for the first hero,
        // 4 and 5 for the second.
        assertTrue("rolled stats", canvas.heroBaseStats[0] > 17 && canvas.heroBaseStats[1] > 5);
        Emulator.press(canvas, RIGHT);
        assertEquals(1, canvas.currentPage);
        assertTrue("second hero rolled", canvas.heroBaseStats[4] > 12 && canvas.heroBaseStats[5] > 10);
        Emulator.press(canvas, LEFT);
        assertEquals(0, canvas.currentPage);
        // "Are you sure?": no keeps the hero page, yes opens the slots.
        Emulator.press(canvas, FIRE);
        assertEquals("Ban co chac chan ban chon ?", canvas.dialogLines[0]);
        assertEquals(1, canvas.dialogChoice);
        Emulator.press(canvas, RIGHT);
        Emulator.press(canvas, FIRE);
        assertEquals(-1, canvas.dialogChoice);
        // RIGHT moves the answer off the preselected choice 1; fire then closes the question and
        // leaves the hero page (hoverButton -1).
        assertEquals(-1, canvas.hoverButton);
        Emulator.press(canvas, FIRE);
        Emulator.press(canvas, FIRE);
        assertEquals(-1, canvas.dialogChoice);
        // Two fires reopen the question and accept the preselected answer, which opens the slot
        // list at slot 0.
        assertEquals(0, canvas.hoverButton);
        // A slot holding a save asks first ("Ko co" preselected keeps it).
        canvas.optionValues[8] = 1;
        Emulator.press(canvas, FIRE);
        assertEquals("Tro choi dc loai bo", canvas.dialogLines[1]);
        assertEquals(2, canvas.dialogChoice);
        Emulator.press(canvas, FIRE);
        assertEquals(-1, canvas.dialogChoice);
        // Fire on the preselected choice 2 keeps the save, and the screen state stays at 4.
        assertEquals(4, canvas.screenState);
        canvas.optionValues[8] = 0;
        // An empty slot starts the game in it.
        Emulator.press(canvas, DOWN);
        Emulator.press(canvas, FIRE);
        assertEquals(9, canvas.screenState);
        // Slot 1 is empty with the marker cleared, so fire starts the game at once (state 9) and
        // records the slot.
        assertEquals(1, canvas.saveSlot);
    }

    @Test
    public void t7_overwritingASaveClearsItAndStartsAfterTheTransition() throws Exception {
        final GameCanvas canvas = open(0);
        Emulator.press(canvas, FIRE);
        Emulator.press(canvas, FIRE);
        assertEquals(0, canvas.hoverButton);
        canvas.optionValues[8] = 1;
        Emulator.press(canvas, FIRE);
        assertEquals(2, canvas.dialogChoice);
        // LEFT moves from choice 2 to the answer that overwrites the save.
        Emulator.press(canvas, LEFT);
        Emulator.press(canvas, FIRE);
        assertEquals("the save marker is cleared", 0, canvas.optionValues[8]);
        assertTrue(canvas.transitioning);
        // The game starts only after the transition has run over later frames, so the test polls
        // for it.
        Emulator.waitFor("the game", new Emulator.Condition() {
            public boolean holds() {
                return canvas.screenState == 9 && canvas.playerState != null;
            }
        });
        assertEquals(0, canvas.saveSlot);
    }

    @Test
    public void t8_exitEndsTheMidlet() throws Exception {
        // t7 left a game running, so select() first goes back to the menu through its
        // screen-state-9 branch.
        GameCanvas canvas = select(5);
        assertNotNull(MIDletBridge.getMIDletContext(Emulator.app));
        Emulator.press(canvas, FIRE);
        assertNull("the MIDlet is destroyed", MIDletBridge.getMIDletContext(Emulator.app));
    }

    /** The title screen, reached through the logos and the sound prompt (sound on). */
    static GameCanvas title() throws Exception {
        return Emulator.title();
    }

    /** Opens item n of the title list. */
    static GameCanvas open(int item) throws Exception {
        GameCanvas canvas = select(item);
        Emulator.press(canvas, FIRE);
        assertEquals(0, canvas.menuScreen.state);
        return canvas;
    }

    /** Moves the cursor of the title list to item n with the keys. */
    static GameCanvas select(int item) throws Exception {
        GameCanvas canvas = title();
        if (canvas.screenState == 9) {
            // Back from a game, the way PlayerState leaves it.
            canvas.changeState(5);
            Emulator.settle(canvas);
            assertTrue(canvas.menuScreen.started);
            assertNotNull("the menu's images are loaded again", canvas.images);
        }
        // Only the first visit shows the title still waiting for a key; later visits find the list
        // already open.
        if (!canvas.menuScreen.started) {
            Emulator.press(canvas, FIRE);
        }
        // Stops for any item from 0 to 5, since DOWN wraps the cursor through all six.
        while (canvas.menuScreen.selectedItem != item) {
            Emulator.press(canvas, DOWN);
        }
        return canvas;
    }

    /** The right soft key leaves a submenu for the list. */
    static void back(GameCanvas canvas) throws Exception {
        Emulator.press(canvas, RSK);
        // The right soft key sets the menu state back to -1, the list.
        assertEquals(-1, canvas.menuScreen.state);
    }
}
