/**
 * Runs per-frame combat and enemy logic for a tile-based screen. applyAttackEffects turns the
 * player's current attack frame into event actions, sound, vibration and damage on board tiles.
 * updateIdle fires a bonus event and clears the aura flag. updateEnemyMovement picks a moveDir
 * code for each monster. All three read shared state from game, player, board and the enemies
 * array, and each returns at once unless its static constant equals an entry of
 * SplashCanvas.keyTable, so player, game, board, enemies, stats and bonusIds must be set before
 * any of them is called.
 */
public class PlayerState implements Screen {
    boolean paused = false;
    int mode;
    static int sharedState;
    Game game;
    int subMode;
    /**
     * Together with hitPoints, pauseTimer and lastRow, this bounds the inclusive tile rectangle in
     * which an enemy may chase: columns cursorY2..hitPoints and rows pauseTimer..lastRow.
     */
    int cursorY2;
    int pauseTimer;
    int hitPoints;
    int lastRow;
    Board board;
    /**
     * Number of leading entries of enemies that updateEnemyMovement walks; it must not exceed
     * enemies.length or the loop throws.
     */
    int enemyCount2;
    Monster[] enemies;
    int counter;
    Player player;
    int comboCount = 0;
    /**
     * Compared for equality with stats[2] in updateIdle to decide when auraActive is cleared.
     */
    int barMax;
    /**
     * An enemy chases only when its Manhattan distance to its target (dx+dy) is strictly less than
     * this.
     */
    byte chaseRange;
    int[] stats;
    /**
     * Index 3 holds a bonus offset; a value of -1 or less means no bonus event is fired.
     */
    int[] bonusIds;
    int selection;
    /**
     * Only ever set false in the code shown, by updateIdle once the stats[2] bar and health are
     * both full.
     */
    boolean auraActive = false;

    /**
     * These are non-final statics shared by every instance; each gates one method, which runs only
     * when it equals its keyTable entry: TOKEN_ITEM index 1 for updateEnemyMovement, ITEM_SEED
     * index 2 for updateIdle, TOKEN_MSG index 5 for applyAttackEffects.
     */
    public static int TOKEN_ITEM = 4776;
    public static int ITEM_SEED = 43286;
    public static int TOKEN_MSG =  57805;

    /**
     * Dispatches on game.counter2 (zero or not picks one of two attack sets), player.facing
     * (attack kind 1-6) and player.actionStep (frame within the attack). Step 0 starts the visual
     * through runEventAction with an id base plus variant, and later steps call triggerSpriteAt on
     * tiles with dmg; facing values outside 1-6 do nothing.
     */
    private void applyAttackEffects(){
        if(TOKEN_MSG!=SplashCanvas.keyTable[5])
            return;

        // Computed once per call so every tile hit on this frame takes the same damage.
        int dmg=computeDamage();

        // dx,dy is the unit step in the facing direction and dx2,dy2 the perpendicular step, so
        // tile+d±d2 are the two tiles flanking the one ahead. Example: variant 1 (Right) gives
        // dx=1, dy2=1, so ahead is (c+1,r) with flanks (c+1,r+1) and (c+1,r-1). A variant outside
        // 0-3 leaves all four zero, so "ahead" becomes the player's own tile.
        int dx=0, dy=0;
        int dx2=0, dy2=0;
        switch(player.variant){
            case 0:	//Up
                dy=-1;
                dx2=1;
                break;
            case 1:	//Right
                dx=1;
                dy2=1;
                break;
            case 2: //Down
                dy=1;
                dx2=1;
                break;
            case 3: //Left
                dx=-1;
                dy2=1;
                break;
        }
        // The zero set uses event ids 0-21 and the other set ids 22-41, so both ranges must stay
        // in step with what runEventAction expects.
        if(game.counter2==0){
            switch (player.facing){
                case 1:
                    if(player.actionStep==0){
                        // Base 0 plus variant gives one event id per direction, 0-3; every later
                        // case uses the same base+variant pattern.
                        runEventAction(0+player.variant, player.tileColumn+dx, player.tileRow+dy,
                                0,0,(byte)-1,0);
                    } else if(player.actionStep==5){
                        game.audioEngine.vibrate(500);
                        triggerSpriteAt(player.tileColumn+dx, player.tileRow+dy, dmg,(byte)-1,0);
                        game.audioEngine.playEffect(9);
                    }
                    break;
                case 2:
                    // Here the eight surrounding tiles are hit on the same frame the effect
                    // starts; step 3 only plays a sound.
                    if(player.actionStep==0){
                        runEventAction(4+player.variant, player.tileColumn+dx, player.tileRow+dy,
                                0,0,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn+1,player.tileRow-1,dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn,player.tileRow-1,dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn-1,player.tileRow-1,dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn+1,player.tileRow,dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn-1,player.tileRow,dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn+1,player.tileRow+1,dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn,player.tileRow+1,dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn-1,player.tileRow+1,dmg,(byte)-1,0);
                    } else if(player.actionStep==3){
                        game.audioEngine.playEffect(2);
                    }
                    break;
                case 3:
                    if(player.actionStep==0){
                        runEventAction(8+player.variant, player.tileColumn+dx, player.tileRow+dy,
                                0,0,(byte)-1,0);
                        game.audioEngine.playEffect(5);
                    } else if(player.actionStep==14){
                        // The second event receives the variant and dmg, so damage for this attack
                        // goes through runEventAction rather than triggerSpriteAt.
                        runEventAction(12+player.variant, player.tileColumn+dx, player.tileRow+dy,
                                0,0,player.variant,dmg);
                        game.audioEngine.playEffect(10);
                    }
                    break;
                case 4:
                    if(player.actionStep==0){
                        // Event 16 is placed on the player's own tile and is not offset by
                        // variant, so it looks the same in every direction.
                        runEventAction(16, player.tileColumn, player.tileRow,
                                0,0,(byte)-1,0);
                    } else if(player.actionStep==10 || player.actionStep==14){
                        if(player.actionStep==10) {
                            game.audioEngine.vibrate(500);
                            game.audioEngine.playEffect(11);
                        }
                        triggerSpriteAt(player.tileColumn, player.tileRow-1, dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn, player.tileRow-2, dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn, player.tileRow+1, dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn, player.tileRow+2, dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn-1, player.tileRow, dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn-2, player.tileRow, dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn+1, player.tileRow, dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn+2, player.tileRow, dmg,(byte)-1,0);
                    }
                    break;
                case 5:
                    if(player.actionStep==0){
                        runEventAction(17+player.variant, player.tileColumn+dx, player.tileRow+dy,
                                0,0,(byte)-1,0);
                    } else if(player.actionStep==5||player.actionStep==9){
                        triggerSpriteAt(player.tileColumn+dx,player.tileRow+dy,dmg,(byte)-1,0);
                    } else if(player.actionStep==6){

                    } else if(player.actionStep==21){
                        game.audioEngine.vibrate(500);
                        triggerSpriteAt(player.tileColumn+dx,player.tileRow+dy,dmg,(byte)-1,0);
                        game.audioEngine.playEffect(1);
                    }
                    break;
                case 6:
                    if(player.actionStep==0){
                        runEventAction(21, player.tileColumn, player.tileRow, 0,0,(byte)-1,0);
                    } else if(player.actionStep==6){
                        game.audioEngine.playEffect(3);
                    } else if(player.actionStep==14||player.actionStep==17||player.actionStep==20||player.actionStep==23||player.actionStep==26){
                        if(player.actionStep==14||player.actionStep==20)
                            game.audioEngine.vibrate(500);
                        triggerSpriteAt(player.tileColumn+1,player.tileRow-1,dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn,player.tileRow-1,dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn-1,player.tileRow-1,dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn+1,player.tileRow,dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn-1,player.tileRow,dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn+1,player.tileRow+1,dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn,player.tileRow+1,dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn-1,player.tileRow+1,dmg,(byte)-1,0);
                        if(player.actionStep==14)
                            game.audioEngine.playEffect(13);
                    }
                    break;
            }
        } else {
            switch (player.facing){
                case 1:
                    if(player.actionStep==0){
                        runEventAction(22+player.variant, player.tileColumn+dx, player.tileRow+dy,
                                0,0,(byte)-1,0);
                    } else if(player.actionStep==5||player.actionStep==8||player.actionStep==11){
                        triggerSpriteAt(player.tileColumn+dx, player.tileRow+dy, dmg,(byte)-1,0);
                    } else if(player.actionStep==6){
                        game.audioEngine.playEffect(9);
                    }
                    break;
                case 2:
                    if(player.actionStep==0){
                        runEventAction(26+player.variant, player.tileColumn+dx, player.tileRow+dy,
                                0,0,(byte)-1,0);
                    } else if(player.actionStep==5){
                        // variant%2 is 0 for Up/Down and 1 for Right/Left, so startAction gets the
                        // axis of the swing. The five tiles form an arc: for variant 0 (dy=-1,
                        // dx2=1) they are (c,r-1), (c+1,r-1), (c-1,r-1), (c+1,r) and (c-1,r).
                        startAction(player.variant%2,4);
                        triggerSpriteAt(player.tileColumn+dx, player.tileRow+dy, dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn+dx+dx2, player.tileRow+dy+dy2, dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn+dx-dx2, player.tileRow+dy-dy2, dmg,(byte)-1,0);
                        if(player.variant==0||player.variant==2){
                            triggerSpriteAt(player.tileColumn+dx+dx2, player.tileRow, dmg,(byte)-1,0);
                            triggerSpriteAt(player.tileColumn+dx-dx2, player.tileRow, dmg,(byte)-1,0);
                        } else if(player.variant==1||player.variant==3){
                            triggerSpriteAt(player.tileColumn, player.tileRow+dy+dy2, dmg,(byte)-1,0);
                            triggerSpriteAt(player.tileColumn, player.tileRow+dy-dy2, dmg,(byte)-1,0);
                        }
                    } else if(player.actionStep==7){
                        game.audioEngine.vibrate(500);
                    }
                    break;
                case 3:
                    if(player.actionStep==0){
                        runEventAction(30+player.variant, player.tileColumn+dx, player.tileRow+dy,
                                0,0,(byte)-1,0);
                    } else if(player.actionStep==6){
                        // Six tiles: three one step ahead and three two steps ahead, spread two
                        // tiles to each side. For variant 2 (dy=1, dx2=1) that is (c,r+1),
                        // (c±1,r+1), (c,r+2) and (c±2,r+2).
                        game.audioEngine.vibrate(500);
                        triggerSpriteAt(player.tileColumn+dx, player.tileRow+dy, dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn+dx+dx2, player.tileRow+dy+dy2, dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn+dx-dx2, player.tileRow+dy-dy2, dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn+dx*2, player.tileRow+dy*2, dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn+(dx+dx2)*2, player.tileRow+(dy+dy2)*2, dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn+(dx-dx2)*2, player.tileRow+(dy-dy2)*2, dmg,(byte)-1,0);
                        game.audioEngine.playEffect(10);
                    }
                    break;
                case 4:
                    if(player.actionStep==0){
                        runEventAction(34+player.variant, player.tileColumn+dx, player.tileRow+dy,
                                0,0,(byte)-1,0);
                    } else if(player.actionStep==8){
                        // Two tiles straight ahead in a line, at distance 1 and 2.
                        triggerSpriteAt(player.tileColumn+dx, player.tileRow+dy, dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn+dx*2, player.tileRow+dy*2, dmg,(byte)-1,0);
                        game.audioEngine.playEffect(11);
                    }
                    break;
                case 5:
                    if(player.actionStep==0){
                        // Event 38 is not offset by variant and gets dmg directly; the ring of
                        // neighbours is then hit again at steps 5 and 10.
                        runEventAction(38, player.tileColumn, player.tileRow,
                                0,0,(byte)-1,dmg);
                    } else if(player.actionStep==5){
                        startAction(player.variant%2,4);
                        triggerSpriteAt(player.tileColumn+1,player.tileRow-1,dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn,player.tileRow-1,dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn-1,player.tileRow-1,dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn+1,player.tileRow,dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn-1,player.tileRow,dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn+1,player.tileRow+1,dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn,player.tileRow+1,dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn-1,player.tileRow+1,dmg,(byte)-1,0);
                    } else if(player.actionStep==10){
                        game.audioEngine.vibrate(500);
                        triggerSpriteAt(player.tileColumn+1,player.tileRow-1,dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn,player.tileRow-1,dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn-1,player.tileRow-1,dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn+1,player.tileRow,dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn-1,player.tileRow,dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn+1,player.tileRow+1,dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn,player.tileRow+1,dmg,(byte)-1,0);
                        triggerSpriteAt(player.tileColumn-1,player.tileRow+1,dmg,(byte)-1,0);
                    } else if(player.actionStep==11){
                        game.audioEngine.playEffect(2);
                    }
                    break;
                case 6:
                    if(player.actionStep==0){
                        runEventAction(39+player.variant, player.tileColumn+dx, player.tileRow+dy,
                                0,0,(byte)-1,0);
                    } else if(player.actionStep==3){
                        game.audioEngine.playEffect(3);
                    } else if(player.actionStep==8){
                        // Three hits on the tile ahead at steps 8, 13 and 17, and the last also
                        // calls startAction on the attack axis.
                        triggerSpriteAt(player.tileColumn+dx, player.tileRow+dy, dmg,(byte)-1,0);
                        game.audioEngine.playEffect(13);
                    } else if(player.actionStep==13){
                        triggerSpriteAt(player.tileColumn+dx, player.tileRow+dy, dmg,(byte)-1,0);
                    } else if(player.actionStep==17){
                        startAction(player.variant%2,4);
                        triggerSpriteAt(player.tileColumn+dx, player.tileRow+dy, dmg,(byte)-1,0);
                    }
                    break;
            }
        }
    }

    /**
     * Returns unless ITEM_SEED matches keyTable[2]. On action step 0, a bonusIds[3] of 0 or more
     * fires event 104 plus that value at the player's tile; for example, bonusIds[3]=2 fires event
     * 106.
     */
    public void updateIdle(){
        if(ITEM_SEED!= SplashCanvas.keyTable[2])
            return;

        if(player.actionStep==0&&bonusIds[3]>-1){
            runEventAction(104+bonusIds[3],player.tileColumn,
                    player.tileRow,0,0,(byte)-1,0);
        }

        // Both conditions must hold: stats[2] exactly equal to barMax and health at maxHealth.
        // Otherwise auraActive keeps whatever value it had.
        if(stats[2]==barMax&&player.health==player.maxHealth)
                auraActive=false;

    }

    /**
     * Sets each enemy's moveDir to 0 (idle), 1 (up), 2 (right), 3 (down) or 4 (left), the same
     * codes dirX/dirY produce below. Enemies that are not moving, not skipping and pass the area
     * and state checks steer toward their attached target; the others roll a random direction or
     * are left as they were.
     */
    public void updateEnemyMovement(){
        if(TOKEN_ITEM!= SplashCanvas.keyTable[1])
            return;

        int dx=0,dy=0;
        byte palSwapID;

        Player temp;
        // Directions are re-picked only when animTick2 is a multiple of 4, so enemies change
        // course at a quarter of the tick rate.
        if(game.animTick2%4!=0)
            return;

        for(int i = 0;i<enemyCount2;i++){
            palSwapID=board.textData[enemies[i].layer][9];

            if(enemies[i].moving){
                // Any roll above 4 is turned into 0, so only rolls 1-4 give a direction and most
                // rolls leave the monster idle.
                enemies[i].moveDir = (byte)game.randomRange(1,20);	//Random direction, mostly idle
                if(enemies[i].moveDir>4){
                    enemies[i].moveDir=0;
                }
            } else if(enemies[i].skipTurn){
                // The flag is consumed, so the enemy misses exactly one update with its moveDir
                // unchanged and is handled normally the next time.
                enemies[i].skipTurn=false;
                continue;
            } else {
                // An enemy is skipped with moveDir unchanged unless it stands inside the
                // rectangle, is solid, has idleTimer at 0 and has hp at least hpMin.
                if(!(enemies[i].tileColumn>=cursorY2&&enemies[i].tileColumn<=hitPoints&&
                        enemies[i].tileRow>=pauseTimer&&enemies[i].tileRow<=lastRow&&
                        enemies[i].solid&&enemies[i].idleTimer==0&&enemies[i].hp>=enemies[i].hpMin)){
                    continue;
                }
                if(enemies[i].attached==null){
                    temp = player;	//Track the player
                    enemies[i].attached=temp;
                } else {
                    // A target that is no longer ready is dropped, and temp becomes null, so
                    // nothing happens on this update; on the next update attached is null and the
                    // enemy locks onto the player again.
                    if(!enemies[i].attached.ready){
                        enemies[i].attached=null;
                    }
                    temp = enemies[i].attached;
                }
                if (temp != null){
                    int dirX, dirY;	//Direction codes towards the player
                    // dx and dy end up as absolute distances, while dirX/dirY keep the sign as a
                    // direction code (0 when already in line on that axis).
                    dx = temp.tileColumn-enemies[i].tileColumn;
                    if(dx < 0){
                        dirX = 4;
                        dx*=-1;	//Player on the left
                    } else if(dx == 0){
                        dirX = 0;	//Inline with player
                    } else {
                        dirX = 2;	//Player on the right
                    }
                    dy = temp.tileRow-enemies[i].tileRow;
                    if(dy < 0){
                        dirY = 1;
                        dy*=-1;	//Player is above
                    } else if(dy == 0){
                        dirY = 0;	//Inline with player
                    } else {
                        dirY = 3;	//Player is below
                    }

                    int offsetDX, offsetDY;

                    // Absolute distance from the enemy's spawn tile, used as a leash against the
                    // range limits below.
                    offsetDX = enemies[i].originX-enemies[i].tileColumn;
                    if(offsetDX < 0){
                        offsetDX*=-1;
                    }

                    offsetDY = enemies[i].originY-enemies[i].tileRow;
                    if(offsetDY < 0){
                        offsetDY*=-1;
                    }

                    int rangeWidth = 7;	//Max X range from origin this monster will chase you to
                    int rangeHeight = 7;	//Max Y range from origin this monster will chase you to

                    boolean inRange = false;
                    // In range when within 6 tiles of the origin on both axes (strictly under 7),
                    // or when the target is within 2 tiles on both axes, so a monster past its
                    // leash still reacts to a target right next to it.
                    if(offsetDX<rangeWidth&&offsetDY<rangeHeight){
                        inRange = true;	//Near origin
                    } else if(dx<3&&dy<3){
                        inRange = true;	//Near player
                    }

                    // Example: dx=3, dy=2 and chaseRange 6 gives 5<6, so it chases. A coin flip
                    // prefers the horizontal or the vertical step, falling back to the other axis
                    // when the preferred one is already aligned; if both are 0, moveDir is left
                    // unchanged.
                    if(inRange&&(dx+dy)<chaseRange){
                        if(game.randomRange(0,100)<50){	//Roll a dice
                            if(dirX != 0)
                                enemies[i].moveDir=(byte)dirX;
                            else if(dirY!=0)
                                enemies[i].moveDir=(byte)dirY;
                        } else {
                            if(dirY!=0)
                                enemies[i].moveDir=(byte)dirY;
                            else	if(dirX != 0)
                                enemies[i].moveDir=(byte)dirX;
                        }
                    } else {
                        //Idle
                        enemies[i].moveDir=(byte)game.randomRange(1,10);
                        // This roll's range is narrower than the 1-20 used for moving enemies, so
                        // an out-of-range enemy wanders in a direction more often than a moving
                        // one does.
                        if(enemies[i].moveDir>4)
                            enemies[i].moveDir=0;
                    }
                }
            }
        }
    }

}
