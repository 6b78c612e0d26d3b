import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Talk, scenes and quests on the start map (one game, jobs in order). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TalkSceneQuestTest {
    static GameCanvas canvas;
    static PlayerState play;

    /** A key held for a moment, as a player presses it (the map reads it on the next ticks). */
    static void hold(int key) throws Exception {
        Emulator.hold(canvas, key);
    }

    static void waitFor(String what, Emulator.Condition condition) throws Exception {
        Emulator.waitFor(what, condition);
    }

    /** New game, the story skipped, the opening scene talked through: map play. */
    static void toTheMap() throws Exception {
        canvas = Emulator.title();
        play = Emulator.newGame(canvas);
        Thread.sleep(500);
    }

    /** Fire while the talk panel is open pages on until it closes. */
    static void talkThrough() throws Exception {
        for (int i = 0; i < 20 && canvas.talkShown; i++) {
            hold(-5);
        }
        assertFalse("the talk closes", canvas.talkShown);
    }

    /** The hero walks up to row 1, over to the column of the cell and down onto (or up to) it. */
    static void walkTo(int column, int row) throws Exception {
        for (int i = 0; i < 40 && play.player.tileRow > 1; i++) {
            hold(-1);
        }
        for (int i = 0; i < 40 && play.player.tileColumn != column; i++) {
            hold(play.player.tileColumn < column ? -4 : -3);
        }
        for (int i = 0; i < 40 && play.player.tileRow < row && play.menuState == 1; i++) {
            hold(-2);
        }
    }

    /** Paints the screen off-screen and looks for the name colour of drawInfoPanel in the name box. */
    static boolean nameInBox() {
        Image shot = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(shot.getGraphics());
        int[] box = new int[84 * shot.getHeight()];
        shot.getRGB(box, 0, 84, 0, 0, 84, shot.getHeight());
        for (int i = 0; i < box.length; i++) {
            if ((box[i] & 0xffffff) == 0xa042ff) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void job1_facingACharacterFireOpensTheTalkWhichPagesOnAndGivesPlayBack() throws Exception {
        toTheMap();
        assertEquals("a new game starts at stage 0", 0, play.storyStage);
        // The village chief (object 0); the hero comes to the cell above him and faces down.
        Actor chief = play.mapObjects[0];
        walkTo(chief.tileColumn, chief.tileRow - 1);
        hold(-2);
        assertEquals(chief.tileRow - 1, play.player.tileRow);
        for (int i = 0; i < 3 && !canvas.talkShown; i++) {
            hold(-5);
        }
        assertTrue("fire opens the talk panel", canvas.talkShown);
        assertTrue("the speaker's name stands in the name box (x 0..84)", nameInBox());
        assertEquals(1, canvas.dialogMode);
        assertEquals(0, canvas.talkEntry);
        assertEquals("Soi hoang quay pha lang.", new String(canvas.textPages[0][0]));
        assertTrue("the character is the one talked to", play.player.attached == chief);
        // Three lines: fire shows the third on a second page.
        hold(-5);
        assertTrue(canvas.talkShown);
        assertEquals(0, canvas.talkEntry);
        assertEquals(2, canvas.talkLine);
        talkThrough();
        // Play goes on once the quest notice is closed: the hero walks again.
        Emulator.press(canvas, -5);
        hold(-3);
        assertEquals(chief.tileColumn - 1, play.player.tileColumn);
        hold(-4);
    }

    @Test
    public void job2_steppingOnAnEventTileRunsItsSceneOnceAndPoundSkipsIt() throws Exception {
        waitFor("the map", new Emulator.Condition() {
            public boolean holds() {
                return play.menuState == 1;
            }
        });
        // The event tile (code 228 = scene 1, of stage 0) lies at (4, 6).
        walkTo(4, 6);
        waitFor("the scene, its tile action spent (the loop clears it just after the switch)", new Emulator.Condition() {
            public boolean holds() {
                return play.menuState == 3 && canvas.talkShown && play.pendingAction == -1;
            }
        });
        assertEquals(1, play.sceneRunner.scriptId);
        Thread.sleep(200);
        hold(35);
        waitFor("the map back", new Emulator.Condition() {
            public boolean holds() {
                return play.menuState == 1;
            }
        });
        assertFalse(canvas.talkShown);
        // Stepping off and on again runs it no more.
        hold(-1);
        hold(-2);
        Thread.sleep(300);
        assertEquals(1, play.menuState);
    }

    @Test
    public void job3_theQuestItemIsCountedHandedInForItsRewardAndTheTimedStageRunsOut() throws Exception {
        // Job 1's talk took the quest: "Lam nhiem vu".
        assertEquals(1, play.stageProgress);
        Actor chief = play.mapObjects[0];
        walkTo(chief.tileColumn, chief.tileRow - 1);
        // A wolf's second drop (the quest item 20, "Da soi") lands on the hero's tile; fire picks it
        // up and the quest counter comes up on the HUD.
        GameState drop = play.effects[0];
        drop.solid = true;
        drop.posX = play.board.lengths[play.enemies[0].layer];
        drop.posY = 1;
        drop.tileColumn = play.player.tileColumn;
        drop.tileRow = play.player.tileRow;
        hold(-5);
        assertEquals(1, canvas.getItemCount(20, false));
        assertTrue("the quest counter shows", play.questPanelTimers[2] > 0);
        // Back to the chief: the hand-in talk, then "Xong !", the item handed over, the reward in.
        // The bag's last slot holds a heal: the check for room before the reward keeps it.
        canvas.itemIds[35] = 2;
        canvas.itemAmounts[35] = 1;
        hold(-2);
        hold(-5);
        assertEquals(2, canvas.dialogMode);
        talkThrough();
        assertEquals("Xong !", canvas.dialogLines[0]);
        assertEquals(2, play.stageProgress);
        assertEquals(0, canvas.getItemCount(20, false));
        boolean given = false;
        for (int i = 0; i < canvas.inventoryCapacity; i++) {
            given |= canvas.itemIds[i] == 183;
        }
        assertTrue("the revive charm is in the bag", given);
        assertEquals(2, canvas.itemIds[35]);
        // Closing it starts stage 1, whose scene 12 offers a timed stage at once.
        hold(-5);
        assertEquals(1, play.storyStage);
        assertEquals(12, play.sceneRunner.scriptId);
        assertTrue(canvas.talkShown);
        assertEquals(1, canvas.dialogMode);
        talkThrough();
        assertTrue("the countdown runs", play.showMap);
        Emulator.press(canvas, -5);
        final int left = play.timerTicks;
        Thread.sleep(300);
        assertTrue(play.timerTicks < left);
        // Run out (shortened): timeout scene 13 gives one heal (its first step runs once) and talks.
        final int heals = canvas.getItemCount(2, true);
        play.timerTicks = 3;
        waitFor("the timeout scene", new Emulator.Condition() {
            public boolean holds() {
                return play.menuState == 3 && canvas.talkShown;
            }
        });
        assertEquals(13, play.sceneRunner.scriptId);
        assertEquals(heals + 1, canvas.getItemCount(2, true));
        talkThrough();
        waitFor("the map back", new Emulator.Condition() {
            public boolean holds() {
                return play.menuState == 1;
            }
        });
    }

    @Test
    public void job4_aSideQuestIsOfferedTakenAndEndedWithItsReward() throws Exception {
        for (int i = 0; i < 10 && (canvas.talkShown || canvas.dialogChoice > -1); i++) {
            hold(-5);                           // the talk and notices that the timeout left open
        }
        // The villager (object 1) offers his quest after his talk; yes takes it.
        Actor villager = play.mapObjects[1];
        walkTo(villager.tileColumn, villager.tileRow - 1);
        hold(-2);
        hold(-5);
        assertEquals("Chao ban!", new String(canvas.textPages[0][0]));
        talkThrough();
        assertEquals("Co chap nhan cac nhiem vu ?", canvas.dialogLines[0]);
        Emulator.press(canvas, -5);
        assertEquals("Lam nhiem vu", canvas.dialogLines[0]);
        Emulator.press(canvas, -5);
        // Talking to him again ends it: his thanks, "Xong !" and the reward (item 3) in the bag.
        int energy = canvas.getItemCount(3, true);
        hold(-5);
        assertEquals("Cam on ban.", new String(canvas.textPages[0][0]));
        talkThrough();
        assertEquals("Xong !", canvas.dialogLines[0]);
        assertEquals(energy + 1, canvas.getItemCount(3, true));
    }
}
