import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.nokia.mid.ui.DeviceControl;

/** Fighting, skills and aura, level-up, death and revival (one game, jobs in order). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest {
    static GameCanvas canvas;
    static PlayerState play;

    /** A key held for a moment, as a player presses it (the map reads it on the next ticks). */
    static void hold(int key) throws Exception {
        canvas.keyPressed(key);
        Thread.sleep(150);
        canvas.keyReleased(key);
        Emulator.waitFor("the step ends", new Emulator.Condition() {
            public boolean holds() {   // (a death stops the map, and the step with it)
                return play.player.limit == play.player.size || play.menuState == 5;
            }
        });
    }

    /** From the start through a new game and the opening scene onto the start map. */
    static void toMap() throws Exception {
        canvas = Emulator.title();
        play = Emulator.newGame(canvas);
    }

    /** The nearest wolf still on the map, or null. */
    static Player wolf() {
        Player best = null;
        for (int i = 0; i < play.enemyCount; i++) {
            Player e = play.enemies[i];
            if (standing(i) && (best == null || distance(e) < distance(best))) {
                best = e;
            }
        }
        return best;
    }

    static boolean standing(int i) {
        Player e = play.enemies[i];
        return e.kind == 300 + i && e.health > 0 && play.tileIds[e.tileRow * play.mapWidth + e.tileColumn] == e.kind;
    }

    static int distance(Player e) {
        return Math.abs(e.tileColumn - play.player.tileColumn) + Math.abs(e.tileRow - play.player.tileRow);
    }

    /** Walks down column 3 (clear of people and exits) to the wolves' field, then waits for one to come. */
    static void goToTheWolves() throws Exception {
        for (int i = 0; i < 20 && play.player.tileColumn != 3; i++) {
            hold(play.player.tileColumn < 3 ? -4 : -3);
        }
        for (int i = 0; i < 20 && play.player.tileRow < 12; i++) {   // (a wolf on the way stops him early)
            hold(-2);
        }
        for (int i = 0; i < 20 && play.player.tileColumn < 11; i++) {
            hold(-4);
        }
    }

    /**
     * Steps towards the nearest wolf until it stands next to the hero, then turns to face it (or until the hero
     * dies). With every wolf felled, it first waits for one to come back.
     */
    static Player faceAWolf() throws Exception {
        for (int i = 0; i < 200; i++) {
            Emulator.waitFor("a wolf", new Emulator.Condition() {
                public boolean holds() {
                    return wolf() != null;
                }
            });
            Player e = wolf();
            int dx = e.tileColumn - play.player.tileColumn;
            int dy = e.tileRow - play.player.tileRow;
            int key = Math.abs(dx) >= Math.abs(dy) ? (dx > 0 ? -4 : -3) : (dy > 0 ? -2 : -1);
            hold(key);
            if (play.menuState == 5 || distance(e) == 1 && play.tileIds[play.findLinkedTile(play.player.tileColumn,
                    play.player.tileRow, play.player.mode, 1)] == e.kind) {
                return e;
            }
        }
        throw new AssertionError("no wolf came near");
    }

    /** Fire, pressed again as a player does while a blow (hurt, stance 5) swallows it; true once an attack runs. */
    static boolean fire() throws Exception {
        for (int i = 0; i < 20; i++) {
            canvas.keyPressed(-5);
            for (int t = 0; t < 100 && play.player.stance != 2; t++) {
                Thread.sleep(5);
            }
            canvas.keyReleased(-5);
            if (play.player.stance == 2) {
                return true;
            }
        }
        return false;
    }

    /** One attack, to its end. */
    static void attack() throws Exception {
        assertTrue("fire attacks", fire());
        blowEnds();
    }

    static void blowEnds() throws Exception {
        Emulator.waitFor("the blow ends", new Emulator.Condition() {
            public boolean holds() {
                return play.player.stance != 2;
            }
        });
    }

    /** How many wolves the last killAWolf felled: a blow strikes an area, which may hold two. */
    static int felled;

    /** Attacks the wolf in front until a wolf falls; returns the first damage popup seen over it. */
    static int killAWolf() throws Exception {
        int popup = -1;
        for (int i = 0; i < 60; i++) {
            Player e = faceAWolf();
            int health = e.health;
            boolean[] stood = new boolean[play.enemyCount];
            for (int k = 0; k < stood.length; k++) {
                stood[k] = standing(k);
            }
            attack();
            if (e.health < health && popup < 0) {
                popup = health - e.health;
                boolean shown = false;
                for (int k = 0; k < play.abilities.length; k++) {
                    GameState a = play.abilities[k];
                    shown |= a.solid && a.layer == 0 && a.level < 0 && a.count == popup;
                }
                assertTrue("the damage rises above the wolf", shown);
            }
            felled = 0;
            for (int k = 0; k < stood.length; k++) {
                Player w = play.enemies[k];
                if (stood[k] && w.health <= 0) {
                    assertTrue("the defeated wolf leaves the map",
                            play.tileIds[w.tileRow * play.mapWidth + w.tileColumn] != 300 + k || w.kind != 300 + k);
                    felled++;
                }
            }
            if (felled > 0) {
                return popup;
            }
        }
        throw new AssertionError("the wolf did not fall");
    }

    @Test
    public void job1_monstersComeAndAttackAndFireChainsTheComboAndKills() throws Exception {
        toMap();
        // A stronger hero, so that the fight is decided by the wolves' health and not by luck.
        play.player.maxHealth = 500;
        play.player.health = 500;
        goToTheWolves();
        // The wolves come (updateEnemyMovement, updateActors) and bite (tryMove → castSkill → applyDamage).
        Emulator.waitFor("a wolf bites", new Emulator.Condition() {
            public boolean holds() {
                return play.player.health < 500;
            }
        });
        // Fire again as soon as a blow ends chains the combo.
        faceAWolf();
        assertTrue(fire());
        assertEquals(1, play.comboCount);
        blowEnds();
        assertTrue(fire());
        assertEquals("a press right after a blow chains the combo", 2, play.comboCount);
        blowEnds();
        int exp = play.stats[3];
        // A hunt quest taken (processMenuAction: questKind 2, the hunted kind in huntKind) counts the kill.
        play.questKind = 2;
        play.huntKind = play.board.characterRecords[wolf().layer][0];
        assertTrue(killAWolf() > 0);
        assertTrue("the kill gives experience", play.stats[3] > exp);
        assertEquals("the hunt counts the kill", felled, play.huntKills);
        play.questKind = 0;
    }

    @Test
    public void job2_skillsCostEnergyStartTheirCooldownAndTheAuraToggles() throws Exception {
        int slot0 = play.equippedSkills[0];
        int cost = play.skillCost(slot0);
        int energy = play.stats[2];
        int uses = play.skillProgress[slot0];
        hold(49);
        assertEquals("key 1 costs the skill's energy", energy - cost, play.stats[2]);
        assertTrue("and starts its cooldown", play.cooldowns[slot0] > 0);
        assertEquals("the skill counts a use", uses + 1, play.skillProgress[slot0]);
        assertEquals("the skill plays", slot0 + 1, play.player.facing);
        Emulator.waitFor("the skill ends", new Emulator.Condition() {
            public boolean holds() {
                return play.player.facing == 0 && play.player.stance != 2;
            }
        });
        hold(49);
        assertEquals("no second cast while cooling down", energy - cost, play.stats[2]);
        // With item 185 equipped the cost is halved.
        play.cooldowns[slot0] = 0;
        canvas.equippedIds[2] = 185;
        play.stats[2] = play.maxEnergy;
        hold(49);
        assertEquals(play.maxEnergy - cost / 2, play.stats[2]);
        canvas.equippedIds[2] = -1;
        Emulator.waitFor("the skill ends", new Emulator.Condition() {
            public boolean holds() {
                return play.player.facing == 0 && play.player.stance != 2;
            }
        });
        // Key 3 turns the aura on (its cooldown starts) and off again.
        hold(51);
        assertTrue(play.auraActive);
        assertEquals(50, play.cooldowns[play.equippedSkills[3] + 16]);
        hold(51);
        assertTrue(!play.auraActive);
    }

    @Test
    public void job2b_aBiteThatDoublesTheSpeedRunsOutAndTheHeroWalksAndFightsOn() throws Exception {
        java.lang.reflect.Method use = PlayerState.class.getDeclaredMethod("useSkillSlot", new Class[] {int.class});
        use.setAccessible(true);
        use.invoke(play, new Object[] {new Integer(1)});
        assertEquals("double speed", 4, play.player.size);
        hold(-1);
        hold(-2);
        Emulator.waitFor("the effect runs out", new Emulator.Condition() {
            public boolean holds() {
                return play.buffTimers[1] < 0;
            }
        });
        assertEquals(2, play.player.size);
        hold(-1);
        hold(-2);
        faceAWolf();
        attack();
    }

    @Test
    public void job3_reachingTheTargetLevelsUp() throws Exception {
        int level = play.player.lifetime;
        int maxHealth = play.player.maxHealth;
        int maxEnergy = play.maxEnergy;
        int target = play.nextLevelExp;
        play.stats[3] = target - 1;
        killAWolf();
        assertEquals(level + 1, play.player.lifetime);
        assertTrue(play.player.maxHealth > maxHealth && play.maxEnergy > maxEnergy);
        assertTrue("health is refilled (a bite may follow at once)", play.player.health > maxHealth);
        assertEquals(play.maxEnergy, play.stats[2]);
        assertTrue("the next target is higher", play.nextLevelExp > target);
        assertTrue(play.stats[3] < play.nextLevelExp);
    }

    /** Lets the hero fall to a wolf and waits for the death message. */
    static void die() throws Exception {
        DeviceControl.lastVibraMillis = 0;
        play.player.health = 1;
        faceAWolf();
        Emulator.waitFor("death", new Emulator.Condition() {
            public boolean holds() {
                return play.menuState == 5;
            }
        });
        assertEquals("/snd/B13.mid", canvas.soundPlayer.currentMidiPath);
        assertTrue("the phone vibrates", DeviceControl.lastVibraMillis > 0);
        Emulator.waitFor("the message", new Emulator.Condition() {
            public boolean holds() {
                return canvas.dialogChoice > -1;
            }
        });
    }

    @Test
    public void job4_theReviveCharmBringsTheHeroBack() throws Exception {
        canvas.equippedIds[2] = 183;
        die();
        assertEquals("Cho su song lai ?", canvas.dialogLines[0]);
        assertEquals(1, canvas.dialogChoice);
        Thread.sleep(500);
        assertEquals("the message stays up", "Cho su song lai ?", canvas.dialogLines[0]);
        Emulator.press(canvas, -5);
        assertEquals(1, play.menuState);
        assertEquals(play.player.maxHealth, play.player.health);
        assertEquals(play.maxEnergy, play.stats[2]);
        assertEquals("the charm is used up", -1, canvas.equippedIds[2]);
        assertTrue("a short invincibility", play.flashTimer > 0);
    }

    @Test
    public void job5_withoutTheCharmDeathReturnsToTheTitle() throws Exception {
        die();
        assertEquals("Quay tro lai menu chinh", canvas.dialogLines[0]);
        assertEquals(0, canvas.dialogChoice);
        Emulator.press(canvas, -5);
        Emulator.settle(canvas);
        assertEquals(5, canvas.screenState);
        assertTrue("the title is in front", canvas.keyController == canvas.menuScreen);
    }
}
