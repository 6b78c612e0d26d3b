import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start: splash, the three logo screens, the sound prompt, and the title loading after it. */
public class StartTest {
    @Test
    public void startsThroughTheLogosAndTheSoundPromptToTheTitle() throws Exception {
        final GameCanvas canvas = Emulator.canvas();
        // Each logo screen gives way to the next on a key.
        Emulator.waitFor("first logo", new Emulator.Condition() {
            public boolean holds() {
                return canvas.screenState == 0 || canvas.screenState == 1 || canvas.screenState == 2
                        || canvas.screenState == 111;
            }
        });
        for (int i = 0; i < 5 && canvas.screenState != 111; i++) {
            int before = canvas.screenState;
            Thread.sleep(150);
            Emulator.press(canvas, -5);
            assertTrue("a key leaves logo " + before, canvas.screenState != before || before == 2);
        }
        Emulator.waitFor("the sound prompt", new Emulator.Condition() {
            public boolean holds() {
                return canvas.screenState == 111;
            }
        });

        // The left soft key turns the sound on, stores the choice and goes on to the title.
        Emulator.press(canvas, -6);
        assertEquals(1, canvas.optionValues[0]);
        assertEquals(4, canvas.screenState);
        byte[] stored = RecordStores.loadRecord("ssky.mcf", -1, -1);
        assertNotNull("settings written to ssky.mcf", stored);
        assertEquals(1, stored[0]);
        Emulator.settle(canvas);
        assertNotNull("the title menu is the screen in front", canvas.menuScreen);
        assertTrue(canvas.keyController == canvas.menuScreen);

        // The next start reads the choice back.
        canvas.optionValues[0] = 0;
        canvas.loadOrSaveSettings(1);
        assertEquals(1, canvas.optionValues[0]);

        // At the prompt, the right soft key turns the sound off instead.
        canvas.screenState = 111;
        Emulator.press(canvas, -7);
        assertEquals(0, canvas.optionValues[0]);
        assertEquals(0, RecordStores.loadRecord("ssky.mcf", -1, -1)[0]);
        Emulator.settle(canvas);
        assertEquals(4, canvas.screenState);
    }
}
