import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts MoApp once per test run in MicroEmulator's headless host, the way the phone starts it, and
 * drives the canvas that MoApp puts on the display.
 */
final class Emulator {
    interface Condition {
        boolean holds() throws Exception;
    }

    static MoApp app;

    private Emulator() {
    }

    /** Starts the MIDlet (once) and returns it as soon as the emulator has called startApp. */
    static synchronized MoApp start() throws Exception {
        if (app == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320", "MoApp"});
            waitFor("MoApp started", new Condition() {
                public boolean holds() {
                    return MIDletBridge.getCurrentMIDlet() instanceof MoApp;
                }
            });
            app = (MoApp) MIDletBridge.getCurrentMIDlet();
        }
        return app;
    }

    /** The game canvas once the splash has handed over to it. */
    static GameCanvas canvas() throws Exception {
        final MoApp midlet = start();
        waitFor("the game canvas", new Condition() {
            public boolean holds() {
                return Display.getDisplay(midlet).getCurrent() instanceof GameCanvas;
            }
        });
        return (GameCanvas) Display.getDisplay(midlet).getCurrent();
    }

    /** Through the logos and the sound prompt (left soft key: sound on) to the title; at once when it is there. */
    static GameCanvas title() throws Exception {
        final GameCanvas canvas = canvas();
        if (canvas.screenState < 4 || canvas.screenState == 111) {
            waitFor("the sound prompt", new Condition() {
                public boolean holds() throws Exception {
                    if (canvas.screenState != 111 && canvas.loadingStep == -1) {
                        press(canvas, -5);
                    }
                    return canvas.screenState == 111;
                }
            });
            press(canvas, -6);
        }
        settle(canvas);
        return canvas;
    }

    /** From the title: new game in the first slot, the story skipped, the opening talked through, map play. */
    static PlayerState newGame(final GameCanvas canvas) throws Exception {
        int[] keys = {-5, -5, -5, -6, -5};   // the list, the hero page, "Ban co chac chan ban chon ?", Co, slot 1
        for (int i = 0; i < keys.length; i++) {
            press(canvas, keys[i]);
        }
        waitFor("the story", new Condition() {
            public boolean holds() {
                return canvas.loadingStep == -1 && canvas.playerState != null && canvas.playerState.menuState == 0;
            }
        });
        final PlayerState play = canvas.playerState;
        Thread.sleep(300);
        press(canvas, 35);                   // '#' skips the story
        waitFor("map play", new Condition() {
            public boolean holds() throws Exception {
                if (canvas.loadingStep == -1 && play.menuState == 3 && canvas.talkShown) {
                    press(canvas, -5);
                }
                return canvas.loadingStep == -1 && play.menuState == 1;
            }
        });
        return play;
    }

    /** Presses a key on the canvas and waits until the game loop has taken it. */
    static void press(final GameCanvas canvas, int key) throws Exception {
        canvas.keyPressed(key);
        waitFor("key " + key + " taken", new Condition() {
            public boolean holds() {
                return !canvas.keyPressPending;
            }
        });
        canvas.keyReleased(key);
    }

    /**
     * A key held for a moment, as a player presses it on the map (the map reads it on its own ticks), until
     * the step it starts has ended. Into an exit it is held through the load: the loader replays the last key
     * when it ends, and a release during the load would stop him after that.
     */
    static void hold(final GameCanvas canvas, int key) throws Exception {
        canvas.keyPressed(key);
        waitForStep(canvas);
        if (canvas.loadingStep > -1) {
            settle(canvas);
            waitForStep(canvas);
        }
        canvas.keyReleased(key);
        waitFor("the step ends", new Condition() {
            public boolean holds() {
                return canvas.playerState.player.limit == canvas.playerState.player.size;
            }
        });
        Thread.sleep(100);
    }

    private static void waitForStep(GameCanvas canvas) throws Exception {
        for (int i = 0; i < 30 && (canvas.keyPressPending || canvas.playerState.player.limit == canvas.playerState.player.size)
                && canvas.loadingStep == -1; i++) {
            Thread.sleep(10);          // until the step starts (a wall or an exit starts none)
        }
    }

    /** Waits until the loader has finished its steps (loadingStep back to -1). */
    static void settle(final GameCanvas canvas) throws Exception {
        waitFor("loading finished", new Condition() {
            public boolean holds() {
                return canvas.loadingStep == -1;
            }
        });
    }

    /** Up to 60 s, counted on the monotonic clock: the machine's wall clock may be set forward while tests run. */
    static void waitFor(String what, Condition condition) throws Exception {
        long end = System.nanoTime() + 60000000000L;
        while (!condition.holds()) {
            if (System.nanoTime() - end > 0) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
