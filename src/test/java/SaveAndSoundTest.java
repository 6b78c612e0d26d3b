import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Pausing and resuming, the music, saving and continuing. The emulator has no audio device,
 * so the music is checked through what SoundPlayer was asked to play and whether it may play.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveAndSoundTest {

    /** From the start through the sound prompt (left soft key = sound on) to the title. */
    static GameCanvas title() throws Exception {
        final GameCanvas canvas = Emulator.canvas();
        if (canvas.screenState == 9) {
            canvas.changeState(5);           // back to the title, as from the death screen
            Emulator.settle(canvas);
        }
        return Emulator.title();
    }

    static void waitForFrames(final GameCanvas canvas) throws Exception {
        final int before = canvas.frameIndex;
        Emulator.waitFor("frames drawn", new Emulator.Condition() {
            public boolean holds() {
                return canvas.frameIndex != before;
            }
        });
    }

    @Test
    public void job3_hidingPausesTheGameAndFiveResumesIt() throws Exception {
        final GameCanvas canvas = title();
        if (!canvas.menuScreen.started) {
            Emulator.press(canvas, -5);
        }
        int item = canvas.menuScreen.selectedItem;

        canvas.hideNotify();
        assertTrue(canvas.app.paused);
        assertTrue("the music is stopped", canvas.soundPlayer.isReleased());
        int frame = canvas.frameIndex;
        Thread.sleep(300);
        assertEquals("nothing runs while paused", frame, canvas.frameIndex);
        canvas.keyPressed(-2);
        Thread.sleep(200);
        assertEquals("other keys are ignored", item, canvas.menuScreen.selectedItem);

        canvas.keyPressed(53);
        assertFalse(canvas.app.paused);
        waitForFrames(canvas);
        assertFalse("no pause box on the title", canvas.soundPlayer.locked);
        Emulator.press(canvas, -2);
        assertTrue("keys work again", canvas.menuScreen.selectedItem != item);
    }

    @Test
    public void job4_theTitlePlaysItsMusicAndTheSettingTurnsItOff() throws Exception {
        final GameCanvas canvas = title();
        assertEquals("1.mid", canvas.soundPlayer.currentMidiPath);
        assertNotNull("the title music ships", SoundPlayer.class.getResourceAsStream("1.mid"));
        assertTrue(canvas.soundPlayer.musicEnabled);

        // Settings (item 3), sound row: right turns the sound off at once.
        if (!canvas.menuScreen.started) {
            Emulator.press(canvas, -5);
        }
        for (int i = 0; i < 6 && canvas.menuScreen.selectedItem != 3; i++) {
            Emulator.press(canvas, -2);
        }
        Emulator.press(canvas, -5);
        Emulator.press(canvas, -4);
        assertEquals(0, canvas.optionValues[0]);
        assertFalse("sound off silences the music", canvas.soundPlayer.musicEnabled);
        assertTrue(canvas.soundPlayer.isReleased());
        assertFalse("and it is not started again", canvas.soundPlayer.startMusic(-1));
        Emulator.press(canvas, -4);
        assertTrue(canvas.soundPlayer.musicEnabled);
        Emulator.press(canvas, -7);         // the right soft key leaves the settings
        assertEquals(-1, canvas.menuScreen.state);
    }

    static void waitForMode(final GameCanvas canvas, final int mode) throws Exception {
        Emulator.waitFor("mode " + mode, new Emulator.Condition() {
            public boolean holds() {
                return canvas.loadingStep == -1 && canvas.playerState != null && canvas.playerState.menuState == mode;
            }
        });
    }

    @Test
    public void job5_aSavedGameContinuesFromTheTitle() throws Exception {
        final GameCanvas canvas = title();
        if (!canvas.menuScreen.started) {
            Emulator.press(canvas, -5);
        }
        for (int i = 0; i < 6 && canvas.menuScreen.selectedItem != 0; i++) {
            Emulator.press(canvas, -2);
        }
        Emulator.press(canvas, -5);          // new game: the hero page
        Emulator.press(canvas, -5);          // "Ban co chac chan ban chon ?"
        Emulator.press(canvas, -6);          // Co
        Emulator.press(canvas, -5);          // the first slot
        waitForMode(canvas, 0);
        Thread.sleep(300);
        Emulator.press(canvas, 35);          // skip the story
        Emulator.waitFor("map play", new Emulator.Condition() {
            public boolean holds() throws Exception {
                if (canvas.playerState.menuState == 3 && canvas.talkShown) {
                    Emulator.press(canvas, -5);      // the opening scene's talk
                }
                return canvas.loadingStep == -1 && canvas.playerState.menuState == 1;
            }
        });
        PlayerState play = canvas.playerState;
        assertEquals("/snd/B6.mid", canvas.soundPlayer.currentMidiPath);
        assertNotNull("the map music ships", SoundPlayer.class.getResourceAsStream("/snd/B6.mid"));

        play.player.lifetime = 23;
        play.player.maxHealth = 140;
        play.player.health = 120;
        play.player.tileColumn = 4;          // a free tile no start position uses (1..3)
        play.player.tileRow = 2;
        canvas.gold = 4321;
        canvas.itemIds[0] = 149;
        canvas.itemAmounts[0] = 7;
        canvas.equippedIds[1] = 133;
        int map = canvas.currentMapId;
        // The in-game menu (left soft key; keys are refused for a few frames after a mode change),
        // its save page, "Ban muon tiet kiem ?" Co, the second slot, Co.
        Emulator.waitFor("frames", new Emulator.Condition() {
            public boolean holds() {
                return canvas.frameIndex > 5;
            }
        });
        Emulator.press(canvas, -6);
        assertEquals(2, play.menuState);
        Emulator.press(canvas, -1);
        Emulator.press(canvas, -5);
        assertEquals("Ban muon tiet kiem ?", canvas.dialogLines[0]);
        Emulator.press(canvas, -5);
        assertTrue(play.playMenu.pageOpen);
        Emulator.press(canvas, -2);
        Emulator.press(canvas, -5);
        assertEquals(1, canvas.dialogChoice);
        Emulator.press(canvas, -5);
        assertFalse(canvas.hasSlotSave(0));
        assertTrue(canvas.hasSlotSave(1));
        assertEquals("the slot list shows the level", 23, canvas.slotHeaders[7]);
        Emulator.press(canvas, -7);          // back to the page column
        Emulator.press(canvas, -7);          // and to play
        assertEquals(1, play.menuState);
        assertNotNull(RecordStores.loadRecord("ssky0.s", 1, 2));
        assertNotNull(RecordStores.loadRecord("ssky1.s", 1, 4));

        // A restart reads the slot markers back from the settings record.
        canvas.optionValues[10] = 0;
        canvas.loadOrSaveSettings(1);
        assertTrue(canvas.hasSlotSave(1));

        // Back to the title; Continue lists the slot with its level and brings the game back.
        canvas.changeState(5);
        Emulator.settle(canvas);
        assertEquals(1, canvas.menuScreen.selectedItem);
        Emulator.press(canvas, -5);
        assertEquals(1, canvas.slotHeaders[5]);
        assertEquals(23, canvas.slotHeaders[7]);
        Emulator.press(canvas, -2);          // the second slot
        canvas.gold = 0;
        canvas.itemIds[0] = -1;
        canvas.equippedIds = null;             // as after a restart: no game has made the hero tables yet
        Emulator.press(canvas, -5);
        assertEquals(9, canvas.screenState);
        waitForMode(canvas, 1);
        play = canvas.playerState;
        assertEquals(map, canvas.currentMapId);
        assertEquals(23, play.player.lifetime);
        assertEquals(140, play.player.maxHealth);
        assertEquals(120, play.player.health);
        assertEquals(4, play.player.tileColumn);
        assertEquals(2, play.player.tileRow);
        assertEquals(4321, canvas.gold);
        assertEquals(149, canvas.itemIds[0]);
        assertEquals(7, canvas.itemAmounts[0]);
        assertEquals(133, canvas.equippedIds[1]);

        // On the map, 5 after a pause brings up the "Dinh chi" box, which holds play until the next key.
        canvas.hideNotify();
        canvas.keyPressed(53);
        assertTrue(canvas.soundPlayer.locked);
        assertFalse(canvas.soundPlayer.startMusic(-1));
        Emulator.hold(canvas, -1);
        assertFalse(canvas.soundPlayer.locked);
        assertEquals("the key only took the box away", 2, play.player.tileRow);
    }
}
