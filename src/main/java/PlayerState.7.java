/*
 * Holds the state of one game screen: a player Actor on a grid of tile ids, camera and shake
 * offsets, skill cooldowns, stats, combo counters and a menuState byte. onStart runs once per tick
 * and dispatches on menuState; in state 1 it calls updateAnimation, which applies screen shake,
 * counts down cooldowns and then calls updateGame to advance walking, key handling, combo costs
 * and regeneration. changeMode is the only place menuState changes: it frees the old state's
 * resources and sets up the new one. The moveUnit methods move an actor by whole tiles through
 * swapTiles, while the scroll methods move the player by gridSize pixels and let the camera
 * follow. Each method first compares one public static constant with an entry of
 * SplashCanvas.keyTable and does nothing, or returns 0, when they differ.
 */
import javax.microedition.lcdui.Image;

public class PlayerState implements Screen
{
    boolean paused=false;
	int frameCount=0;
	int tickCount=0;
	int tick=0;
	    
	    int animStep=0;
	    
	    boolean dirty=false;
	    
	    int mapWidth2;//抖动已进行的步数
	    int scrollX;//抖动总步数
	    int scrollY;//抖动方向，-1为不抖动
	    int cameraMode;//摄像机横向抖动偏移
	    int cameraY;//摄像机纵向抖动偏移
	    
	    /**
	     * Static, so every instance shares it. updateGame reads it as the pending key code
	     * (50/52/54/56/53 or -1 to -5); only the -5/53 case sets it back to 0 after handling, and
	     * changeMode and onSelect state 1 clear it as well.
	     */
	    static int instanceCount;
	    
	    byte menuState;//当前页面索引
	    GameCanvas game;
	    Image[] images;
	    Image[] icons;
	    Image[][] tileImages2;
	    byte[][] mapData;
	    boolean finished;
	    int phase;

	    byte mapWidth;

	    byte mapHeight;
	    
	    
	    
	    short[] tileIds;
	    int[] cellCoords;
	    int cursor2;
	    int cursorX2;
	    int cursorY2;
	    int pauseTimer;
	    int offsetX;
	    int offsetY;
	    byte[] keyBuffer;
	    /**
	     * Pixels moved per scroll call and per camera step; the camera limits count each tile as
	     * 16 pixels, so the default of 8 is half a tile.
	     */
	    int gridSize = 8;
	    int cameraX;//摄像机横向偏移
	    int cameraY2;//摄像机纵向偏移
	    int selectedIndex = -1;
	    GameData board;
	    int battleTarget;
	    int enemyCount;
	    int actionTimer;
	    int counter;
	    int counterF;
	    boolean bossFlag;
	    int menuIndex = 0;
	    int actorCapacity = 15;
	    int slotCount;
	    int hudY;
	    int animTicks;
	    ScriptRunner battleMenu;
	    GameMenu dataStore;
	    Actor player; //人物
	    int comboCount = 0;//当前连击数
	    int idleCount = 0;
	    int actionDelay = 20;
	    int comboCount2 = 0;
	    int actionDelay2 = -1;
	    int barMax;//stats[2]的上限
	    int[] stats;
		int[] enemyHp;
		int[] cooldowns;//技能冷却
		int[] bonusIds;//buff编号
		int[] heroSlots;
		int[] heroTimers;
	    int battleTurns;
	    int chargeLeft;
	    int cursor;
	    boolean flagA;
	    byte lastMode;
	    short pendingAction;
	    int chatCount = 0;
	    int chatIndex;
	    int actionCount;
	    int actionStep;
	    boolean chatOpen = false;
	    int chatLines = 2;
	    boolean auraActive = false;
	    boolean eventActive = false;
	    boolean eventDone = false;
	    //校验值，各方法开头与SplashCanvas.keyTable比对，不符则不执行
	    public static int TOKEN_PANEL = 7272;
	    public static int TOKEN_ITEM = 4776;
	    public static int ITEM_SEED = 43286;
	    public static int RESET_SEED = 63537;
	    public static int MUSIC_SEED = 25880;
	    public static int TOKEN_MSG = 57805;
	    public static int LOAD_SEED = 22354;
	    public static int TOKEN_STATS = 42371;
	/**
	 * Returns a base value plus a per-level amount for enemyIndex 0 to 5, reading the level from
	 * enemyHp; game.counter2 picks which table applies. Example: index 1 with enemyHp[1]=3 gives
	 * 40+60=100 when counter2 is 0 and 43+60=103 otherwise; any other index gives 0.
	 */
	public int getStatBonus2(int enemyIndex) {
	   if(ITEM_SEED != SplashCanvas.keyTable[2]) return 0;
	    int result = 0;
	    if(game.counter2 == 0) {
	        switch(enemyIndex) {
	            case 0: result = 10 + enemyHp[0]* 10; break;
	            case 1: result = 40 + enemyHp[1]* 20; break;
	            case 2: result = 30 + enemyHp[2]* 20; break;
	            case 3: result = 30 + enemyHp[3]* 20; break;
	            case 4: result = 40 + enemyHp[4]* 15; break;
	            case 5: result = 45 + enemyHp[5]* 20; break;
	        }
	    } else {
	        switch(enemyIndex) {
	            case 0: result = 8 + enemyHp[0]* 10; break;
	            case 1: result = 43 + enemyHp[1]* 20; break;
	            case 2: result = 32 + enemyHp[2]* 20; break;
	            case 3: result = 25 + enemyHp[3]* 20; break;
	            case 4: result = 45 + enemyHp[4]* 15; break;
	            case 5: result = 30 + enemyHp[5]* 20; break;
	        }
	    }return result;}



	/**
	 * Damage comes from game.calcAttack, which is given counter2, player.facing minus one, stats
	 * entries 4, 9, 10 and 12 and the whole enemyHp array, and is then doubled on a random roll.
	 */
	private int computeDamage() {
		   if(TOKEN_MSG != SplashCanvas.keyTable[5]) return 0;
		    int i = 0;
		    int squadSize = player.facing - 1;
		    int bonus = 0;
		    int extra = 0;
		    int offset = 0;
		    int scale = 0;
		    int limit = 0;
		    int damage = game.calcAttack(game.counter2, squadSize, stats[4], enemyHp, stats[9], stats[10], stats[12]);
		    if(game.randomRange(0, 100) < 10) {//10%几率伤害翻倍
		        damage *= 2;
		    }

		    return damage;
		}

	/**
	 * For a positive level the value is level*10 + 500 - stats[12]*10. Example: enemyHp[2]=3 and
	 * stats[12]=5 give 30+450=480; a level of 0 or less gives 0. updateSkillTimer uses this as a
	 * cooldown length, so a higher level lengthens it and a higher stats[12] shortens it.
	 */
	private int computeSellValue(int enemyIndex) {
	   if(ITEM_SEED != SplashCanvas.keyTable[2]) return 0;
	    int i = 0;
	    if(enemyHp[enemyIndex] > 0) {
	        i = enemyHp[enemyIndex] * 10 + (500 - stats[12]* 10);
	    }return i;

	}

	/**
	 * When the guard passes it always returns the constant 50.
	 */
	private int getMaxSteps() {
	if(TOKEN_PANEL != SplashCanvas.keyTable[0]) return 0;
		return 50;
	}/**
	 * 重置技能冷却
	 */

	private void updateSkillTimer(int skillSlot) {
		if(TOKEN_MSG != SplashCanvas.keyTable[5]) return;
		// A negative entry in bonusIds means the slot is empty, and nothing is changed.
		int skill = bonusIds[skillSlot];
	if(skill<0) return ;
	// The skill id, not the slot, indexes both cooldowns and enemyHp here.
	cooldowns[skill]= computeSellValue(skill);	
	for(int i=0;i<24;i++){
	if(cooldowns[i]>0){}}
	// computeSellValue can come out negative when stats[12] is large, e.g. level 1 and
	// stats[12]=60 give 10+500-600=-90, which this clamps to 0.
	if(cooldowns[skill]<0) cooldowns[skill] = 0;
	}

	/**
	 * Resets per-state flags for the current menuState; in every case it also clears eventActive.
	 */
	public void onSelect(int state) {
	if(TOKEN_MSG != SplashCanvas.keyTable[5]) return ;
		switch(menuState) {
			case 0:{
				if(game.tutorialShown) {
					game.tutorialShown=false;
				}
				break;
				}
			case 1:
				instanceCount=0;
				game.lastMenuItem=0;
				break;
			default: break;
		}
		this.eventActive = false;
	}
	/**
	 * Does nothing beyond the guard check.
	 */
	public void onCancel(int state) {
		if(ITEM_SEED != SplashCanvas.keyTable[2]) return;
	}public void scrollLeft() {
		if(TOKEN_MSG != SplashCanvas.keyTable[5]) return ;
    // Lowers player.posY by one grid step; scrollLeftIfNeeded then decides whether the vertical
    // camera follows. scrollRight is the opposite move.
    player.posY -= gridSize;
    scrollLeftIfNeeded(player.tileRow);
	}
	 public void scrollLeftIfNeeded(int row) {
		 if(ITEM_SEED != SplashCanvas.keyTable[2]) return;
	    // While offsetY is positive the camera stays where it is and only the player moves.
	    if(offsetY > 0) return;
	    // The camera scrolls up only while the player's tile row is less than mapHeight minus
	    // game.offsetY2.
	    if(row < (mapHeight -this.game.offsetY2)) {
	        if(chatOpen) {
	            // actionStep is moved by the same amount as the camera, so whatever is positioned
	            // with it stays in the same place on screen while chatOpen is set.
	            this.actionStep -= gridSize;
	        }

	        this.cameraY2 -= gridSize;
	        if(cameraY2 < 0) cameraY2 = 0;
	        this.updateViewport();
	    }
	 }public void scrollRight() {
		if(TOKEN_ITEM != SplashCanvas.keyTable[1]) return;
	    player.posY += gridSize;
	    this.scrollRightIfNeeded(player.tileRow);
	 }
	 public void scrollRightIfNeeded(int row) {
		 if(TOKEN_STATS != SplashCanvas.keyTable[7]) return;
	    if(this.offsetY > 0) return;
	    // The camera scrolls down only once the player's row passes game.offsetYMax.
	    if(row > this.game.offsetYMax) {
	        if(this.chatOpen) {
	            this.actionStep += gridSize;
	        }
	        this.cameraY2 += gridSize;
	        // The lowest camera position is the map height in pixels minus the visible height,
	        // which is screenHeight2 less hudTileRows*16. Example: mapHeight 20 gives 320;
	        // screenHeight2 208 with 2 HUD rows leaves 176 visible, so cameraY2 stops at 144.
	        if(cameraY2 > (mapHeight * 16)- (game.screenHeight2 - (game.hudTileRows* 16))) cameraY2 = (mapHeight * 16)- (game.screenHeight2 - (game.hudTileRows* 16));
	        this.updateViewport();
	    }
	 }
	 public void scrollUp() {
		 if(RESET_SEED != SplashCanvas.keyTable[3]) return;
	    // Lowers player.posX by one grid step; it is the horizontal pair of scrollDown.
	    player.posX -= gridSize;
	    scrollUpIfNeeded(player.tileColumn);
		 }
    public void scrollUpIfNeeded(int column) {
    	if(MUSIC_SEED != SplashCanvas.keyTable[4]) return;
        if(offsetX > 0) {
            return;
        }else {
        // Horizontal scrolling toward 0 only happens while the column is below mapWidth minus
        // game.layoutShift.
        if(column < (mapWidth - game.layoutShift)) {
            if(chatOpen) {
                // actionCount follows the horizontal camera the same way actionStep follows the
                // vertical one.
                actionCount -= gridSize;
            }
            cameraX -= gridSize;
            if(cameraX < 0) cameraX = 0;
            updateViewport();
        }
    	}
	    }
    public void scrollDown() {
    	if(ITEM_SEED != SplashCanvas.keyTable[2]) return;
        player.posX += gridSize;
        scrollDownIfNeeded(player.tileColumn);
    	}
    public void scrollDownIfNeeded(int column) {
    	if(ITEM_SEED != SplashCanvas.keyTable[2]) return;
        if(offsetX > 0) {
            return;
        }else {
        if(column > game.cursorX) {
            if(chatOpen) {
                this.actionCount += gridSize;
            }
            cameraX += gridSize;
            // The farthest right the camera goes is the map width in pixels minus screenWidth2;
            // e.g. mapWidth 30 and width 176 give 480-176=304.
            if(cameraX > (mapWidth * 16)- game.screenWidth2 ) cameraX = (mapWidth * 16)- game.screenWidth2 ;
            updateViewport();
        }
    }
    }
	 
	 public void moveUnitUp(Actor actor) {
		 if(RESET_SEED != SplashCanvas.keyTable[3]) return;
        // Row 0 is the top edge, so the move is refused there and nothing changes.
        if(actor.tileRow <= 0) return;//上边界
        actor.tileRow--;//在目标行列内向上移动

        // Cell indexes are row*mapWidth+column; with mapWidth 10, moving up from row 3 column 4
        // hands cell 44 over to cell 34.
        swapTiles(
                actor,
                ((actor.tileRow + 1) * mapWidth) + actor.tileColumn,
                (actor.tileRow * mapWidth) + actor.tileColumn);
        // Setting stepIndex back to 0 starts a new walk, which updateGame advances one scroll call
        // per tick until stepIndex reaches stepTotal.
        actor.stance = 1;actor.stepIndex = 0; actor.moveDir = 0; //方向：0上 1右 2下 3左
    	 }
	    /**
	     * Tries the farthest target first, counting step down from steps to 1, and accepts the
	     * first cell whose tile id is at most 250. Example: row 5 with steps 3 tests rows 2, 3 and
	     * 4 in that order. If no cell qualifies the actor does not move. Unlike moveUnitUp, it
	     * leaves stance and stepIndex unchanged.
	     */
	    public void moveUnitUpSteps(Actor actor, int steps) {
	    	 if(TOKEN_MSG != SplashCanvas.keyTable[5]) return;
	        int tileIndex = (actor.tileRow * mapWidth) + actor.tileColumn;
	        int i5 = 0;

	        for(int step = steps; step > 0; --step) {
	            // Near the top the target is clamped to row 0, so several step values can test the
	            // same cell.
	            int row = actor.tileRow - step;
	            if(row < 0) {
	                row = 0;
	            }

	            if(tileIds[(row * mapWidth) + actor.tileColumn] <= 250 ) {//可通行的地块
	                actor.tileRow = row;
	                placeSprite(actor);
	                swapTiles(actor, tileIndex, (actor.tileRow * mapWidth) + actor.tileColumn);
	                break;
	            }
	        }	    
	    }
	    public void moveUnitRight(Actor actor) {
	    	 if(RESET_SEED != SplashCanvas.keyTable[3]) return;

        if(actor.tileColumn >= (mapWidth - 1)) return;//右边界
        actor.tileColumn++;//在目标行列向右移动
        swapTiles(
                actor,
                ((actor.tileRow * mapWidth) + actor.tileColumn - 1),
                (actor.tileRow * mapWidth) + actor.tileColumn);
        
        actor.stance = 1; actor.stepIndex = 0; actor.moveDir = 1;

	    	}
	    /**
	     * Rightward version of moveUnitUpSteps: it tests columns from tileColumn+steps back toward
	     * the actor, clamped to mapWidth-1.
	     */
	    public void moveUnitRightSteps(Actor actor, int steps) {
	    	 if(MUSIC_SEED != SplashCanvas.keyTable[4]) return;
		        int tileIndex = (actor.tileRow * mapWidth) + actor.tileColumn;
		        int i5 = 0;

		        for(int step = steps; step > 0; --step) {
		            int column = actor.tileColumn + step;
		            if(column > mapWidth - 1) {
		                column = mapWidth - 1;
		            }

		            if(tileIds[(actor.tileRow * mapWidth) + column] <= 250 ) {//可通行的地块
		                actor.tileColumn = column;
		                placeSprite(actor);
		                swapTiles(actor, tileIndex, (actor.tileRow * mapWidth) + actor.tileColumn);
		                break;
		            }
		        }	    
		    }
	    public void moveUnitDown(Actor actor) {
	    	if(TOKEN_STATS != SplashCanvas.keyTable[7]) return;
        // The last row is mapHeight-1; moving below it is refused.
        if(actor.tileRow >= (mapHeight -1)) return;
        actor.tileRow++;
        swapTiles(
                actor,
                ((actor.tileRow - 1) * mapWidth) + actor.tileColumn,
                (actor.tileRow * mapWidth) + actor.tileColumn);
        
        actor.stance = 1; actor.stepIndex = 0; actor.moveDir = 2;

	    	}
	    /**
	     * Downward version of the multi-step search, clamping the target row to mapHeight-1.
	     */
	    public void moveUnitDownSteps(Actor actor, int steps) {
	    	 if(RESET_SEED != SplashCanvas.keyTable[3]) return;
			    	    
			        int tileIndex = (actor.tileRow * mapWidth) + actor.tileColumn;
			        int i5 = 0;

			        for(int step = steps; step > 0; --step) {
			            int row = actor.tileRow + step;
			            if(row >  mapHeight - 1) {
			                row = mapHeight - 1;
			            }

			            if(tileIds[(row * mapWidth) + actor.tileColumn] <= 250 ) {
			                actor.tileRow = row;
			                placeSprite(actor);
			                swapTiles(actor, tileIndex, (actor.tileRow * mapWidth) + actor.tileColumn);
			                break;
			            }
			        }	    
			    }
	    public void moveUnitLeft(Actor actor) {
	    	 if(LOAD_SEED != SplashCanvas.keyTable[6]) return;
        // Column 0 is the left edge.
        if(actor.tileColumn <= 0) return;
        actor.tileColumn--;
        swapTiles(actor,(actor.tileRow * mapWidth) + actor.tileColumn + 1,(actor.tileRow * mapWidth) 
        		+ actor.tileColumn);
        
        actor.stance = 1; actor.stepIndex = 0; actor.moveDir = 3;

	    	}
	    /**
	     * Leftward version of the multi-step search, clamping the target column to 0.
	     */
	    public void moveUnitLeftSteps(Actor actor, int steps) {
	    	 if(LOAD_SEED != SplashCanvas.keyTable[6]) return;
			    	    
			        int tileIndex = (actor.tileRow * mapWidth) + actor.tileColumn;
			        int i5 = 0;

			        for(int step = steps; step > 0; --step) {
			            int column = actor.tileColumn - step;
			            if(column <  0) {
			                column = 0;
			            }

			            if(tileIds[(actor.tileRow * mapWidth) + column] <= 250 ) {
			                actor.tileColumn = column;
			                placeSprite(actor);
			                swapTiles(actor, tileIndex, (actor.tileRow * mapWidth) + actor.tileColumn);
			                break;
			            }
			        }	    
			    }

	/**
	 * With reset true it puts the camera back at the origin and the player at game.baseX/originY.
	 * In both cases it clears moveFrames, game.frame and facing, and sets the game's choice,
	 * dialog and slot selections to -1. changeMode state 5 calls it with false, so the position is
	 * kept.
	 */
	private void resetLevel(boolean reset) {
	if(TOKEN_ITEM != SplashCanvas.keyTable[1]) return;
		 if(reset) {
			    cameraX=0;cameraY2=0;
			    player.posX = game.baseX;
			    player.posY = game.originY;
		 }
    player.moveFrames = 0;
    game.frame = 0;
    player.facing = 0;
    game.choiceState = -1;
    game.dialogChoice = -1;
    game.selectedSlot = -1;
    game.clearSelection();
	}
	public void chooseRightAction() {
	if(TOKEN_PANEL != SplashCanvas.keyTable[0]) return;
		int i=0;
		// The chosen page entry is stored in game.lastMenuIndex before it is decoded.
		game.lastMenuIndex = game.pageTitles[3];
		// -1 marks an empty entry, which queues variant 0 with the boolean flag set.
		if(game.pageTitles[3] == -1) {
			this.enqueueAction(2,0, true,0 );
			if(game.counter2==0) eventDone = true;
		}else {
			// When counter2 is 1, field values are 42 higher, so 42 is subtracted before the
			// ranges are compared. Example: a field of 50 becomes 8 and queues variant 1.
			if(game.counter2==1) i = 42;
			board.decodeFields(game.pageTitles[3]);
			// 9 gives variant 0, 8 or 7 give 1, 6 or 5 give 2 and 4 to 2 give 3; any other value
			// falls through to decodedFields[3]. eventDone is set true only for variant 0, and
			// only when counter2 is 0.
			if(board.decodedFields[1]-i == 9 ) {
				this.enqueueAction(2,0, false,0 );
				if(game.counter2==0) eventDone = true;
			}else
			if(board.decodedFields[1]-i == 8 || board.decodedFields[1]-i == 7) {
				this.enqueueAction(2,1, false,0 );
				eventDone = false;
			}else
			if(board.decodedFields[1]-i == 6 || board.decodedFields[1]-i == 5) {
				this.enqueueAction(2,2, false,0 );
				eventDone = false;
			}else
			if(board.decodedFields[1]-i == 4 || board.decodedFields[1]-i == 3 || board.decodedFields[1]-i == 2) {
				this.enqueueAction(2,3, false,0 );
				eventDone = false;
			}else {
				if(board.decodedFields[3]==0||board.decodedFields[3]==1) {
					this.enqueueAction(2,4, false,0 );
				}else {
					// decodedFields[3] values of 2 and above map to variants 5 and up, e.g. 3
					// gives 6.
					this.enqueueAction(2,board.decodedFields[3]+3, false,0 );
				}
				eventDone = false;
			}
		}
	}
	public void chooseLeftAction() {
		if(LOAD_SEED != SplashCanvas.keyTable[6]) return;
			// Left-side counterpart of chooseRightAction, using pageTitles[0] and queue 0 with no
			// counter2 offset.
			game.leftMenuIndex = game.pageTitles[0];
			if(game.pageTitles[0] == -1) {
				this.enqueueAction(0,0, true,0 );
			}else {
			board.decodeFields(game.pageTitles[0]);
			// A field value of 9 splits again on decodedFields[3]: 0 gives variant 1 and anything
			// else gives 2.
			if(board.decodedFields[1] == 9) {
				if(board.decodedFields[3]==0) this.enqueueAction(0,1, false,0 );
				else this.enqueueAction(0,2, false,0 );
			}else
			if(board.decodedFields[1] == 8) {
					this.enqueueAction(0,2, false,0 );
			}else
			if(board.decodedFields[1] == 7 || board.decodedFields[1] == 6) {
					this.enqueueAction(0,3, false,0 );
			}else
			if(board.decodedFields[1] < 6 && board.decodedFields[1] > 2) {
					this.enqueueAction(0,4, false,0 );
			}else
			if(board.decodedFields[1] == 2) {
				this.enqueueAction(0,5, false,0 );
			}else {
				// In the fallback, decodedFields[3] values 0 to 6 map to variants 6 to 10; higher
				// values queue nothing.
				if(board.decodedFields[3]==0||board.decodedFields[3]==1) {
					this.enqueueAction(0,6, false,0 );
				}else if(board.decodedFields[3]==2||board.decodedFields[3]==3) {
					this.enqueueAction(0,7, false,0 );
				}else
					if(board.decodedFields[3]==4) this.enqueueAction(0,8, false,0 );
					else if(board.decodedFields[3]==5) this.enqueueAction(0,9, false,0 );
					else if(board.decodedFields[3]==6) this.enqueueAction(0,10, false,0 );
				}
			}
	}

    public void changeMode(byte state) {
    	if(TOKEN_STATS != SplashCanvas.keyTable[7]) return;
    	int count=0;
    	// This is cleared before the frame check, so a pending key is dropped even when the change
    	// is refused.
    	instanceCount=0;
        // A change is refused during the first 4 frames after the last one, except when the target
        // is state 3 or 5 or the current state is 3.
        if(this.game.frame < 4 && state != 3 && state != 5 && this.menuState != 3) {
            return;
        }else {
        this.game.frame = 0;

        // Resources belong to the state being left, so they are released before the new state's
        // setup loads its own.
        switch(this.menuState) {//释放上一页面的资源
            case 2: 
            case 13: 
                this.game.unloadIconImages();
                this.dataStore.releaseBackground();
                break;
            default: break;
        }

        System.gc();
        switch(state) {

            case 1: {
                this.actionDelay=0;
                this.player.stance=0;
                int track = -1;
                // The music file name is built from the index, e.g. 4 gives "/snd/B4.mid"; a
                // negative index leaves the music as it is.
                int musicIndex = this.pickBgmIndex();
                if(musicIndex > -1) {
                    this.game.audioEngine.loadPlayer("/snd/B" + musicIndex + ".mid", -1);
                }
                break;
            }

            case 2: {
                this.dataStore.enterMenu(1, false);
                player.moveDir=2;
                player.moveFrames=0;
                player.stance=3;
                break;
            }

            case 3: {
                this.battleMenu.restart();
                break;
            }

            case 5: {
            	// Entering state 5 vibrates, replaces the current MIDI with B13, starts it and
            	// then resets the level while keeping the position.
            	game.audioEngine.vibrate(500);
            	this.game.audioEngine.releaseMidi();
                this.game.audioEngine.ready = false;
                this.game.audioEngine.loadPlayer("/snd/B13.mid", -1);
                this.game.audioEngine.startMusic(-1);
                player.stance =4;
                player.moveDir=2;
                resetLevel(false); 
                break;
            }

            case 13: {
                this.dataStore.enterMenu(10,true);
                break;
            }
        }
        // menuState is assigned only after the setup, so during the switch above it still names
        // the previous state.
        this.menuState = state;
        System.gc();
    }
    }
    public void onStart() {
    	if(RESET_SEED != SplashCanvas.keyTable[3]) return;
        // While dirty is set, each tick only waits until game.frame passes 2 and then clears the
        // flag.
        if(this.dirty) {
            if(this.game.frame > 2) {
                this.dirty = false;
            }
        } else {
        	// game.busy skips the per-state update for the whole tick.
        	if(game.busy) return;
            switch(this.menuState) {
            case 0: {
            	if(game.tutorialShown) {
            		// loadIndex goes up by one every tick for as long as the tutorial is shown.
            		game.loadIndex+=1;
				}
                break;
            }
                case 1: {
                    this.updateAnimation();
                
                    break;
                }
                case 2: {
                    this.dataStore.drawQuestHint();
                 
                    break;
                }

                case 3: {
                    this.battleMenu.update();
                    break;
                }
                case 5: {
                    // These fields are reset on every tick spent in state 5; scrollY -1 stops any
                    // screen shake.
                    player.facing = 0;
                    finished=false;
                    actionDelay2=0;
                    scrollY=-1;
                    
                    game.dialogChoice=-1;
                    // After 30 frames, page entry 183 shows message 80 with argument 1, and any
                    // other entry shows message 85 with argument 0.
                    if(game.dialogChoice < 0 && game.frame > 30) {
                        if(game.pageTitles[2] > -1 && game.pageTitles[2] == 183) {
                            game.setDialogMessage(80, 1);
                        }else {
                        game.setDialogMessage(85, 0);
                        }
                    }
                    
                }
            }
        }
   
    }

    public void updateAnimation() {
		  if(ITEM_SEED != SplashCanvas.keyTable[2]) return;
    int shift=0;
	switch(this.scrollY) {//屏幕抖动：0纵向，1横向
	case 0:
	// Even steps move the camera by -4 and odd steps by +4, so an even total ends where it began.
	// Example: scrollX 4 gives -4, +4, -4, +4, for a net of 0.
	if(this.mapWidth2 < scrollX) {
        if(this.mapWidth2%2 == 0) {
        	cameraY = -4;
            this.cameraY2 += cameraY;
        } else {
        	cameraY = 4;
            this.cameraY2 += cameraY;
        }
        ++this.mapWidth2;
        // On the last shake step the offset is cleared and resetAction is called.
        if(this.mapWidth2 == scrollX) {
        	cameraY = 0;
            this.resetAction();
        }

        // Shake ticks still run updateGame but return early, so cooldowns, actors and the timer
        // wait until the shake ends.
        this.updateGame();
        return;
    }
		break;
	case 1:
		if(this.mapWidth2 < scrollX) {
        if(this.mapWidth2%2 == 0) {
        	cameraMode = -4;
            this.cameraX += cameraMode;
        } else {
        	cameraMode = 4;
            this.cameraX += cameraMode;
        }
        ++this.mapWidth2;
        if(this.mapWidth2 == scrollX) {
        	cameraMode = 0;
            this.resetAction();
        }

        this.updateGame();
        return;
	}
		break;
	}
    // Only indices 0 to 21 count down here, one per tick.
    for(int i=0;i <=21 ;i++) {
        if(this.cooldowns[i] > 0) {//16-21号在光环生效时不冷却
                if(i < 16 || i > 21) {
                    --this.cooldowns[i];
                } else if(!this.auraActive) {
                    --this.cooldowns[i];
                }
            
        }
    }
    this.updateGame();
    // bossFlag skips actor updates and tickTimer entirely.
    if(!(this.bossFlag)) {
    // Actors update unless finished is set and phase is a multiple of 10; tickTimer still runs in
    // that case.
    if(!this.finished || this.phase % 10 != 0) {
        switch(this.lastMode) {
        // lastMode 1 or 2 is consumed once and switches to state 3, ending this tick.
        case 1:
            this.lastMode = 0;
            this.changeMode((byte)3);
            return;
        case 2:
            this.lastMode = 0;
            this.changeMode((byte)3);
            return;
        }
        this.updateSlotActivity();
        this.updateActors();
        if(player.targetSlot>-1) this.moveUnitStep(this.player);
    }
    this.tickTimer();
    }
    }
    //叠加物品数量，上限99；返回溢出数量，物品已满返回原数量，未找到返回-1
    public int stackItem(int idx, int steps) {
    	if(TOKEN_ITEM != SplashCanvas.keyTable[1]) return 0; 
    // Slot 0 is checked before slot 1, and the first slot holding idx decides the result, so a
    // full slot 0 returns steps without trying slot 1. Example: count 95 and steps 7 fill the slot
    // to 99 and return 3.
    for(int i=0; i < 2; i++) {
        if(heroSlots[i] == idx && heroTimers[i] < 99) {
                if(heroTimers[i]+steps < 100) {
                    heroTimers[i]+=steps;
                    return 0;
                }else {
                    int rem = 99- heroTimers[i];
                    heroTimers[i]=99;
                    steps-=rem;
                    return steps;
                }
            }else if(heroSlots[i] == idx && heroTimers[i] == 99) {
                return steps;
            }
    }
    return -1;
}
    
    
/**
 * Called once per tick from updateAnimation. It runs either a forced scroll (while actionDelay2 >
 * 0) or the normal flow: key handling once the walk has ended, walk steps, idle timing, aura
 * regeneration, attack effects and the party countdowns.
 */
public void updateGame() {
	if(MUSIC_SEED != SplashCanvas.keyTable[4]) return;
    int comboLength=0;
    int mode=0;
    if(player.dead) player.dead=false;
    if(this.actionDelay2 > 0) {
        // moveDir 0 calls scrollLeft and 2 calls scrollRight (posY), while 1 calls scrollDown and
        // 3 calls scrollUp (posX), which matches the move directions used by the moveUnit methods.
        switch(player.moveDir) {
            case 0: {
                this.scrollLeft();
                break;
            }
            case 1: {
                this.scrollDown();
                break;
            }
            case 2: {
                this.scrollRight();
                break;
            }
            case 3: {
                this.scrollUp();
                break;
            }
            }
        --this.actionDelay2;
    } else {
        // Keys are handled only once the current walk is complete and facing is 0.
        if(player.stepIndex == player.stepTotal && player.facing == 0) {
            // flagA is left set when the fire action could not run because stance was 2, so the
            // next tick retries it as key -5.
            if(flagA) {
                instanceCount = -5;
            }
            switch(instanceCount) {
            case -5:case 53:
            	actionDelay=0;
                if(!this.checkCollect()) {
                	if(player.stance!=2) {
                    ++this.comboCount;
                    if(game.flagByte>0) {
                    	if(5+(game.flagByte-1)*2==comboLength && comboCount>4) comboCount=1;
                    }else
                    if(this.comboCount > 2) {
                        this.comboCount = 1;
                     }
                    	// An attack runs unless this is a first hit while comboCount2 is below
                    	// chatLines; in that case the combo is cancelled back to 0.
                    	if(this.comboCount != 1 || this.comboCount2 >= this.chatLines) {
                        	player.animFrame = 5;
                        	player.moveFrames=0;
                        	this.processCommand(this.player);
                            this.idleCount = 0;
                        	this.chargeLeft = this.battleTurns;
                        } else {
                        this.comboCount = 0;
                        
                    } 
                    this.flagA = false;
                    if(this.comboCount > 0) {
                    	 int base=0;
                        // Each combo hit costs stats[2]. When stats[2] cannot pay, the combo is
                        // cancelled and chatCount/chatIndex are set to 10 and 4; otherwise the
                        // cost is deducted.
                        int cost = this.getStatBonus(this.comboCount);
                        if(stats[2] < cost) {
                            this.comboCount = 0;
                            this.chatCount = 10;
                            this.chatIndex = 4;
                        } else {
                            stats[2] -= cost;
                        }
                    	}
                	}else {
                		this.flagA = true;
                	}
                }
                instanceCount=0;
                break;
            case -4:case 54://右
                player.animFrame = 2;
                this.processCommand(this.player);
                break;
            case  -3:case 52://左
	            player.animFrame = 4;
	            this.processCommand(this.player);
                break;
            case -2:case 56://下
                player.animFrame = 3;
	            this.processCommand(this.player);
                break;
            case -1:case 50://上
                player.animFrame = 1;
                this.processCommand(this.player);
                break;
            }

        }
        
        // The combo expires once idleCount reaches cursor plus battleTurns; an attack resets
        // idleCount to 0.
        if(this.idleCount >= this.cursor + this.battleTurns) {
            this.comboCount = 0;
        }

        ++this.idleCount;
        // Walking advances one scroll call per tick, so a walk of stepTotal steps takes that many
        // ticks.
        if(player.stepIndex < player.stepTotal) {
            switch(player.moveDir) {
            case 0: {
                scrollLeft();
                break;
            }
            case 1: {
                scrollDown();
                break;
            }
            case 2: {
                scrollRight();
                break;
            }
            case 3: {
                scrollUp();
                break;
            }
            }
            player.stepIndex+=1;
            player.moveFrames++;
            if(player.stepIndex==player.stepTotal)//每次移动结束后使用待用物品
            	{
            	actionDelay=0;
                // Only pending actions from 0 to 229 are used; -1 means none.
                if(this.pendingAction > -1 && pendingAction <= 229) {
                	this.consumeItem(this.pendingAction);
                } 
            }
            
        } else if(instanceCount == 0 && player.stance == 1) {
            player.stance = 0;
        }
        // actionDelay counts up to 60. On reaching 60 the stance becomes 3, unless the aura is
        // active, in which case the count restarts from 0.
        if(this.actionDelay < 60) {
            ++this.actionDelay;
            if(this.actionDelay>59) {
                if(!this.auraActive) {
                    player.stance = 3;
                }else actionDelay=0;
            }
        }
        int healthBonus=0;
        int statBonus=0;
        if(this.auraActive) {
            int extra=0;
            if(this.bonusIds[3] > -1) {
                // The regeneration interval is 60 - level*10 frames with a floor of 10: level 3
                // gives 30, and level 6 gives 0, which is raised to 10.
                int interval = 60 - (this.enemyHp[16 + this.bonusIds[3]] * 10);
                if(interval < 10) {
                    interval = 10;
                }

                if(this.bonusIds[3] == 0) {
                    healthBonus = 2;
                    statBonus = 5;
                } else if(this.bonusIds[3] == 1) {
                    healthBonus = 5;
                    statBonus = 5;
                } else if(this.bonusIds[3] == 2) {
                    healthBonus = 10;
                    statBonus = 10;
                } else if(this.bonusIds[3] == 3) {
                    healthBonus = 15;
                    statBonus = 20;
                } else if(this.bonusIds[3] == 4) {
                    healthBonus = 20;
                    statBonus = 15;
                } else if(this.bonusIds[3] == 5) {
                    healthBonus = 30;
                    statBonus = 30;
                }

                // Regeneration happens only in state 1 on frames divisible by the interval, and
                // each stat is clamped to its maximum. Example: stats[2]=90, barMax 100,
                // stats[12]=4 and statBonus 5 give 99.
                if(menuState==1
                        && this.game.frame % interval == 0) {//按间隔恢复
                    if(this.stats[2] < this.barMax) {
                    	stats[2] += stats[12] + statBonus;
                        if(stats[2] > barMax) {
                        	stats[2] = barMax;
                        }
                    }

                    if(player.health < player.maxHealth) {
                        player.health += stats[11] + healthBonus;
                        if(player.health > player.maxHealth) {
                            player.health = player.maxHealth;
                        }
                    }
                }
            }
        }
        if(player.facing > 0) {
            applyAttackEffects();
        }
        // updateIdle runs only when not attacking and an aura bonus slot is set.
        if(player.facing < 1 && this.auraActive && this.bonusIds[3] > -1) {
            updateIdle();
        }
        // Each of the four party values counts down once per tick; once it reaches 0 it stays at 0
        // and its dirFlags entry is set to 1.
        for(int i=0; i < 4; ++i) {
            if(game.partyValues[i] > 0) {
                --game.partyValues[i];
            }else if(game.partyValues[i] <= 0) {
            	game.dirFlags[i] = 1;
            	game.partyValues[i] = 0;
            }
        }

     }
}
    }
