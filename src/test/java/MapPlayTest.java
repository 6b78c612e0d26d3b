import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** From a new game onto the map, and what the player does there (one game, jobs in order). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapPlayTest {
    static GameCanvas canvas;
    static PlayerState play;

    @Test
    public void job1_newGameLoadsTellsTheStoryPlaysTheOpeningAndReachesTheMap() throws Exception {
        canvas = Emulator.title();
        Emulator.press(canvas, -5);          // the title's list
        Emulator.press(canvas, -5);          // new game: the hero page
        Emulator.press(canvas, -5);          // "Ban co chac chan ban chon ?"
        Emulator.press(canvas, -6);          // Co
        Emulator.press(canvas, -5);          // the first (empty) slot
        assertEquals("the slot choice enters the game", 9, canvas.screenState);
        Emulator.waitFor("the story", new Emulator.Condition() {
            public boolean holds() {
                return canvas.loadingStep == -1 && canvas.playerState != null && canvas.playerState.menuState == 0;
            }
        });
        play = canvas.playerState;
        assertTrue("the play screen is in front", canvas.keyController == play);
        // '#' skips the story; the start map of hero page 0 loads and the opening scene runs.
        Thread.sleep(300);
        Emulator.press(canvas, 35);
        Emulator.waitFor("the opening scene", new Emulator.Condition() {
            public boolean holds() {
                return canvas.loadingStep == -1 && play.menuState == 3;
            }
        });
        assertEquals(128, canvas.currentMapId);
        assertEquals(0, play.storyStage);
        assertTrue("the opening scene is loaded", play.sceneRunner.length > 0);
        // The scene's talk goes on with fire; then the map is played.
        Emulator.waitFor("map play", new Emulator.Condition() {
            public boolean holds() throws Exception {
                if (play.menuState == 3 && canvas.talkShown) {
                    Emulator.press(canvas, -5);
                }
                return play.menuState == 1;
            }
        });
        assertNotNull("the hero stands on the map", play.player);
        assertTrue(play.player.tileColumn > 0 && play.player.tileColumn < play.mapWidth - 1);
    }

    @Test
    public void job2_theHeroWalksATileAKeyWallsStopHimAndTheViewFollows() throws Exception {
        int column = play.player.tileColumn;
        int x = play.player.posX;
        Emulator.hold(canvas, -4);
        assertEquals(column + 1, play.player.tileColumn);
        assertEquals("one tile is 16 px", x + 16, play.player.posX);
        Emulator.hold(canvas, 52);
        assertEquals(column, play.player.tileColumn);
        for (int i = 0; i < column + 2; i++) {
            Emulator.hold(canvas, -3);
        }
        assertEquals("the wall stops him", 1, play.player.tileColumn);
        for (int i = 0; i < 12; i++) {
            Emulator.hold(canvas, 54);
        }
        assertEquals(13, play.player.tileColumn);
        assertTrue("the view scrolls with him", play.cameraX > 0);
        assertEquals("the tile window ends at the buffer's last column", play.firstVisibleCol + canvas.screenTileCols - 1, play.lastVisibleCol);
        // A tap whose release comes before the loop took its press moves him one tile at the most.
        int row = play.player.tileRow;
        canvas.keyPressed(-2);
        canvas.keyReleased(-2);
        standsStill();
        assertTrue("a tap is a step at the most", play.player.tileRow - row <= 1);
    }

    /** Waits until the hero has stood on one tile for a while, with no key left set. */
    static void standsStill() throws Exception {
        int column = -1, row = -1;
        for (int i = 0; i < 20 && (column != play.player.tileColumn || row != play.player.tileRow); i++) {
            column = play.player.tileColumn;
            row = play.player.tileRow;
            Thread.sleep(600);
        }
        assertEquals("no key is left set", 0, PlayerState.heldKey);
    }

    /** Lets changeMode's 4-frame guard pass before the next key. */
    static void frames(final GameCanvas canvas) throws Exception {
        Emulator.waitFor("frames", new Emulator.Condition() {
            public boolean holds() {
                return canvas.frameIndex > 4;
            }
        });
    }

    @Test
    public void job5_theRightSoftKeyShowsAndHidesTheOverview() throws Exception {
        Emulator.press(canvas, -7);
        assertTrue("the overview is shown", canvas.overlay.shown);
        assertEquals("the small map is drawn", play.mapWidth * canvas.minimapScale, play.mapImage.getWidth());
        int column = play.player.tileColumn;
        Emulator.hold(canvas, -4);
        assertEquals("the hero waits while it is shown", column, play.player.tileColumn);
        Emulator.press(canvas, -7);
        assertTrue("the overview is hidden", !canvas.overlay.shown);
    }

    @Test
    public void job6_key0ShowsThePortraitAnd0OrTheRightSoftKeyGoesBack() throws Exception {
        frames(canvas);
        Emulator.press(canvas, 48);
        assertEquals("the portrait view", 4, play.menuState);
        assertNotNull("/img/u/m0.png", play.playMenu.portraits[0]);
        frames(canvas);
        Emulator.press(canvas, 48);
        assertEquals(1, play.menuState);
        frames(canvas);
        Emulator.press(canvas, 48);
        frames(canvas);
        Emulator.press(canvas, -7);
        assertEquals(1, play.menuState);
        assertTrue(play.playMenu.portraits == null);
    }

    /** Walks the hero to a cell of the start map (rows first, then columns). */
    static void walkTo(int column, int row) throws Exception {
        for (int i = 0; i < 40 && play.player.tileRow != row; i++) {
            Emulator.hold(canvas, play.player.tileRow < row ? -2 : -1);
        }
        for (int i = 0; i < 40 && play.player.tileColumn != column; i++) {
            Emulator.hold(canvas, play.player.tileColumn < column ? -4 : -3);
        }
        assertEquals("reached column", column, play.player.tileColumn);
        assertEquals("reached row", row, play.player.tileRow);
    }

    @Test
    public void job3_anExitLoadsTheMapItNamesAndAnUnmetConditionSaysSo() throws Exception {
        // Start map: exit code 246 at 8,4 wants story stage 20, exit code 247 at 6,4 leads to map 129.
        walkTo(8, 5);
        Emulator.hold(canvas, -1);
        assertEquals("the locked exit keeps him here", 128, canvas.currentMapId);
        assertEquals(5, play.player.tileRow);
        assertTrue("its talk says why", canvas.talkShown && canvas.textPages != null);
        Emulator.press(canvas, -5);
        Emulator.press(canvas, -5);
        frames(canvas);
        walkTo(6, 5);
        // Up into the exit, released while the next map loads: he stands at its entry 3,3, or one step on
        // (the loader replays the last key).
        canvas.keyPressed(-1);
        Emulator.waitFor("the load", new Emulator.Condition() {
            public boolean holds() {
                return canvas.loadingStep > -1;
            }
        });
        canvas.keyReleased(-1);
        Emulator.settle(canvas);
        assertEquals(129, canvas.currentMapId);
        standsStill();
        assertEquals("the hero stands at the entry 3,3", 3, play.player.tileColumn);
        assertTrue("or one step on when the loader's replay of the last key comes in time",
                play.player.tileRow == 3 || play.player.tileRow == 2);
        // Map 129's exit code 249 at 1,3 leads back to entry 2 of map 128, two tiles below the exit taken: an Up
        // tap into it arrives there, and the loader's replay of Up enters no exit.
        walkTo(1, 4);
        Emulator.hold(canvas, -1);
        Emulator.settle(canvas);
        standsStill();
        assertEquals("the replayed step leaves him on the start map", 128, canvas.currentMapId);
        // (placePlayer takes a free cell nearby when a wolf stands on the entry)
        assertTrue("at its entry 6,6", Math.abs(play.player.tileColumn - 6) + Math.abs(play.player.tileRow - 6) <= 4);
    }

    @Test
    public void job4_theTransportPointAsksAndYesTakesTheHeroThere() throws Exception {
        // The transport man stands at 2,7; the hero faces him from 3,7, going round the event tile at 4,6.
        frames(canvas);
        walkTo(3, 5);
        walkTo(3, 7);
        Emulator.hold(canvas, -3);
        for (int i = 0; i < 3 && !play.warpPrompt; i++) {
            Emulator.press(canvas, -5);        // the map reads fire on its own ticks
            Thread.sleep(200);
        }
        assertTrue("the prompt is up", play.warpPrompt && canvas.dialogChoice > 0);
        assertEquals("De su dung van chuyen ko ?", canvas.dialogLines[0]);
        Emulator.press(canvas, -5);
        Emulator.settle(canvas);
        assertEquals("map 128's transport entry names map 130", 130, canvas.currentMapId);
        Emulator.waitFor("the fire replayed after the load swings once", new Emulator.Condition() {
            public boolean holds() {
                return !canvas.keyPressPending && PlayerState.heldKey == 0 && play.player.stance != 2;
            }
        });
        assertEquals(3, play.player.tileColumn);
        assertEquals(3, play.player.tileRow);
    }
}
