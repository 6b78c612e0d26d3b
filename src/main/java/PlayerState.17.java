/*
 * Keeps the player's side of a game screen: reset puts the player at a start position chosen by
 * game.sIndex and clears the inventory, buff and party arrays. A countdown timer runs through
 * startTimer, tickTimer and drawTimer, and onSlotTapped applies a tapped slot to the party arrays.
 * State is split between its own fields and the shared game, player and battleMenu objects. When
 * the countdown reaches zero, tickTimer clears showMap and calls advanceOnTimeout, which moves
 * battleMenu's script one step on and switches to mode 3.
 */
import javax.microedition.lcdui.Image;

public class PlayerState implements Screen
{
    int stepCount;
    int delayCount;
    int cursorX;
    int cursorY;
    GameCanvas game;
    Image[] effectImages2;
    int battleRound;
    int speed;
    int viewWidth;
    int viewHeight;
    int mode;
    ScriptRunner battleMenu;
    Actor player;
    int barMaxSecondary;
    int barMax;
    int[] bonusIds;
    int[] buffTimers;
    byte[] cellTypes;
    byte[] argQueue;
    byte[] cellCounts;
    byte[] equippedFlags;
    byte[] beltSlots;
    byte[] bagSlots;
    byte flagA2;
    byte flagB2;
    byte bagCount;
    byte idleLimit;
    boolean showMap;
    int idleTicks;
    int chatCount;
    int chatIndex;
    boolean forceMoveFlag;
    int lastMenuIndex;
    // Each method runs only when its token matches the entry in the key table.
    public static int TOKEN_PANEL = 7272;
    public static int TOKEN_ITEM = 4776;
    public static int TOKEN_SLOT = 43286;
    public static int ITEM_SEED = 63537;
    public static int MUSIC_SEED = 25880;
    public static int TOKEN_MSG = 57805;

    public void reset() {
        if (PlayerState.TOKEN_MSG != SplashCanvas.keyTable[5]) {
            return;
        }
        this.game.lastCode = 1;
        this.game.keyHold = this.player.lifetime;
        // Only sIndex 0 and 1 set a start field and position; any other value keeps the current
        // fieldX and player position.
        if (this.game.sIndex == 0) {
            this.game.fieldX = 90;
            this.player.posX = 30;
            this.player.posY = 2;
        }
        else if (this.game.sIndex == 1) {
            this.game.fieldX = 91;
            this.player.posX = 2;
            this.player.posY = 31;
        }
        this.player.state = 0;
        this.bagCount = 0;
        this.flagB2 = -1;
        this.flagA2 = 0;
        // equippedFlags is cleared up to idleLimit, which the constructor sets to 21, not up to
        // the five entries used by the loops below.
        for (int i = 0; i < this.idleLimit; ++i) {
            this.equippedFlags[i] = 0;
        }
        // -1 marks an empty entry in argQueue, cellTypes and bagSlots, while cellCounts starts
        // again at 0.
        for (int i = 0; i < 5; ++i) {
            this.argQueue[i] = -1;
            this.cellTypes[i] = -1;
            this.cellCounts[i] = 0;
            this.bagSlots[i] = -1;
        }
        for (int i = 0; i < 5; ++i) {
            this.beltSlots[i] = 0;
        }
        for (int i = 0; i < 5; ++i) {
            this.bonusIds[i] = -1;
        }
        for (int i = 0; i < 5; ++i) {
            this.buffTimers[i] = -1;
        }
        for (int i = 0; i < 4; ++i) {
            this.game.dirFlags[i] = 1;
            this.game.partyValues[i] = 0;
        }
        // These calls run only after every array and flag above has been reset; the last two
        // switch to page 0 and state 5.
        this.game.refreshParty();
        this.updateEquipmentRating();
        this.game.setPage(0);
        this.game.changeState(5);
    }
    
    private void stopTimer(final boolean b) {
        if (PlayerState.TOKEN_ITEM != SplashCanvas.keyTable[1]) {
            return;
        }
        this.showMap = false;
        this.idleTicks = 0;
    }
    
    public PlayerState() {
        this.stepCount = 0;
        this.delayCount = 0;
        this.speed = 8;
        this.barMaxSecondary = 0;
        this.idleLimit = 21;
        this.idleTicks = 0;
        this.chatCount = 0;
        this.forceMoveFlag = false;
        this.lastMenuIndex = 0;
    }
    
    /**
     * Ticks are 600 per unit of duration: startTimer(2) gives 1200 ticks, which drawTimer shows as
     * 120.
     */
    public void startTimer(int duration) {
        if (PlayerState.ITEM_SEED != SplashCanvas.keyTable[3]) {
            return;
        }
        this.showMap = true;
        this.idleTicks = 600 * duration;
    }
    
    private void tickTimer() {
        if (PlayerState.MUSIC_SEED != SplashCanvas.keyTable[4]) {
            return;
        }
        // The timeout fires on the tick that brings idleTicks to exactly 0, and showMap is cleared
        // before advanceOnTimeout runs, so that method's !showMap checks pass.
        if (this.showMap) {
            --this.idleTicks;
            if (this.idleTicks == 0) {
                this.idleTicks = 0;
                this.showMap = false;
                this.advanceOnTimeout(2);
            }
        }
    }
    
    private void drawTimer() {
        if (PlayerState.MUSIC_SEED != SplashCanvas.keyTable[4]) {
            return;
        }
        if (this.showMap) {
            this.game.drawFrame(this.game.originX - 40, 10, 80, 20, 3089956, 14126865, 0);
            this.game.drawText(String.valueOf(this.idleTicks / 10) + " \u79d2", 0, 14, 16777215);
        }
    }
    
    /**
     * Only n == 2 does anything, and the step taken depends on sIndex: with 0, lastInput 12
     * becomes 13 and 20 becomes 21; otherwise 38 becomes 39. The new value is also posted as event
     * 19, and the menu restarts in mode 3 only if a step was taken.
     */
    public void advanceOnTimeout(final int n) {
        if (PlayerState.MUSIC_SEED != SplashCanvas.keyTable[4]) {
            return;
        }
        boolean b = false;
        if (n == 2) {
            if (this.game.sIndex == 0) {
                if (this.battleMenu.lastInput == 12 && !this.showMap) {
                    this.battleMenu.lastInput = 13;
                    this.game.postEvent(19, 13, 0, 0);
                    b = true;
                }
                else if (this.battleMenu.lastInput == 20 && !this.showMap) {
                    this.battleMenu.lastInput = 21;
                    this.game.postEvent(19, 21, 0, 0);
                    b = true;
                }
            }
            else if (this.battleMenu.lastInput == 38 && !this.showMap) {
                this.battleMenu.lastInput = 39;
                this.game.postEvent(19, 39, 0, 0);
                b = true;
            }
            if (b) {
                this.battleMenu.restart();
                this.changeMode((byte)3);
            }
        }
    }
    
    public void loadImages() {
        if (PlayerState.TOKEN_PANEL != SplashCanvas.keyTable[0]) {
            return;
        }
        for (int i = 0; i < 2; ++i) {
            if (this.effectImages2 == null) {
                this.game.loadResource(21, "c/Etc.ida", i, 0);
            }
        }
    }
    
    public void onSlotTapped(final int n) {
        if (PlayerState.TOKEN_SLOT != SplashCanvas.keyTable[2]) {
            return;
        }
        // Slots below 14 only clear forceMoveFlag; from 14 on, n - 14 is the index into
        // enemyStats, partyValues and dirFlags.
        if (n - 14 < 0) {
            this.forceMoveFlag = false;
            return;
        }
        final int[] enemyStats = this.game.enemyStats;
        final int n2 = n - 14;
        ++enemyStats[n2];
        this.game.partyValues[n - 14] = 36000;
        this.player.state = 2;
        // Tapping 15, for example, bumps enemyStats[1], sets partyValues[1] to 36000, targets 89
        // with 1 and clears dirFlags[1]; slots above 17 update the arrays but pick no target.
        if (n == 14) {
            this.setTarget(92, 0);
        }
        else if (n == 15) {
            this.setTarget(89, 1);
        }
        else if (n == 16) {
            this.setTarget(90, 1);
        }
        else if (n == 17) {
            this.setTarget(94, 1);
        }
        this.game.dirFlags[n - 14] = 0;
        this.forceMoveFlag = false;
        this.lastMenuIndex = 0;
    }

}
