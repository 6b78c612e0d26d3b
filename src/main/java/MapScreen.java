/*
 * Runs a tile-map board: units move over a row-major grid of tile codes, are chained to
 * neighbouring or same-group pieces, and the screen is repainted according to the current mode. A
 * unit's command goes through handleCommand or handleSideCommand into tryMove, which finds the
 * target cell with cellIndex (or reachIndex) and reads its code from tiles. tryMove then steps the
 * unit, slides it around a corner, fires an event, collides or interacts, and stepMove and
 * applyRecoil advance its pixel position frame by frame. The grid, mapWidth, mapHeight and the
 * ally and enemy arrays are state shared by all of these, and render runs a three-call map rebuild
 * through transitionStep before normal drawing resumes. Nearly every method first compares one of
 * the public static key fields with a slot of SplashCanvas.keyTable and does nothing when they
 * differ.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapScreen implements Screen {
    boolean started = false;
    int tick = 0;
    int step = 0;
    int mapIndex = 0;
    /**
     * When set, render only clears the buffer and shows message 6, skipping transitions and all
     * mode drawing.
     */
    boolean halted = false;
    int offsetX;
    int offsetY;
    int scroll;
    static int sharedCounter;
    /**
     * Selects the render branch (0 to 5, 12, 13); command 5 in both command handlers also checks
     * for mode 1.
     */
    byte mode;
    GameCanvas game;
    byte[][] mapData;
    Image tileImage;
    int turn;
    /**
     * Grid size in cells; as bytes these are signed, so the index arithmetic holds for sizes up to
     * 127.
     */
    byte mapWidth;
    byte mapHeight;
    /**
     * Cell codes in row-major order, index row * mapWidth + col. Codes 300..329 are read as
     * allies[code - 300], 330..349 as enemies[code - 330], 320..329 also as redirects in
     * targetIndex, and codes up to 250 as enterable.
     */
    short[] tiles;
    int[] tileFlags;
    int moveCount;
    int round;
    int timer;
    byte[] mapIds;
    String title;
    Graphics[] buffers;
    UnitDataTable unitData;
    /**
     * Only the first allyCount entries of allies are scanned by linkGroup; enemyCount plays the
     * same role for enemies.
     */
    int allyCount;
    Piece[] allies;
    int reserve;
    int enemyCount;
    Piece[] enemies;
    EventScript eventScript;
    CommandMenu menu;
    int frameDelay = 20;
    /**
     * Last code of 229 or below that a kind-490 unit was allowed to move onto in tryMove.
     */
    short targetTile;
    /**
     * 0 means no map rebuild; render moves it through 1, 2 and 3, one step per call, and back to
     * 0.
     */
    int transitionStep = 0;
    /**
     * Each of these six values is compared with a fixed slot of SplashCanvas.keyTable (slots 1, 3,
     * 4, 5, 6 and 7) at the top of the methods; being non-final, they can be reassigned at run
     * time.
     */
    public static int MAP_MENU_KEY = 4776;
    public static int SIDE_COMMAND_KEY = 63537;
    public static int MUSIC_SEED = 25880;
    public static int ENEMY_LINK_KEY = 57805;
    public static int BOARD_KEY = 22354;
    public static int TOKEN_STATS = 42371;

    // Moves the unit one cell in the given direction; blocked moves may slide around corners
    private boolean tryMove(Unit unit, byte direction) {
        // A mismatch with slot 6 turns the move into a no-op that returns false.
        if (BOARD_KEY != SplashCanvas.keyTable[6]) {
            return false;
        }
        int scanX = 0;
        int scanY = 0;
        int hitIndex = -1;
        int scanCount = 0;
        int scanTotal = 0;
        int target;
        // Kinds below 330 have a row in allyData; when column 5 of that row is positive,
        // reachIndex is tried first and the plain neighbour is the fallback when it gives a
        // negative index. All other units only look one cell ahead.
        if (unit.kind < 330) {
            if (unitData.allyData[unit.dataIndex][5] > 0) {
                target = reachIndex(unit, direction);
                if (target < 0) {
                    target = cellIndex(unit, direction, 1);
                }
            } else {
                target = cellIndex(unit, direction, 1);
            }
        } else {
            target = cellIndex(unit, direction, 1);
        }
        short tile;
        // An off-map target (-1) is treated as code 255, so the map edge falls into the blocking
        // range below.
        if (target > -1) {
            tile = tiles[target];
        } else {
            tile = 255;
        }
        // Codes 0..250 can be entered.
        if (tile <= 250) {
            int proceed = 1;
            // Only kind 490 reacts to the code it enters: 0..229 is stored in targetTile and the
            // move goes ahead, 230..249 calls triggerEvent instead of moving, and 250 moves with
            // no side effect.
            if (unit.kind == 490) {
                if (tile <= 229) {
                    targetTile = tile;
                } else if (tile <= 249) {
                    proceed = 0;
                    triggerEvent(tile);
                }
            }
            if (proceed != 0) {
                // Directions are 0 up, 1 right, 2 down, 3 left, as in cellIndex.
                switch (direction) {
                    case 0:
                        moveUp(unit);
                        break;
                    case 1:
                        moveRight(unit);
                        break;
                    case 2:
                        moveDown(unit);
                        break;
                    case 3:
                        moveLeft(unit);
                        break;
                    default:
                        break;
                }
            }
        } else if (tile <= 255 && tile > 249 || tile >= 350 && tile < 470) {
            // Off the map there is nothing to slide around, so the unit just turns.
            if (target < 0) {
                unit.direction = direction;
            } else if (unit.kind == 490) {
                // Here target is the blocked cell ahead, so target ± 1 are its side neighbours and
                // adding mapWidth steps back to the unit's row; moving up, target + 1 + mapWidth
                // is the cell to the unit's right. A slide only goes toward a side whose cell next
                // to the unit is 250.
                switch (direction) {
                    case 0:
                        // Both cells flanking the blocked one are 255: step to whichever side of
                        // the unit is 250, right tried before left.
                        if (tileAt(target - 1) == 255 && tileAt(target + 1) == 255) {
                            if (tileAt(target + 1 + mapWidth) == 250) {
                                moveRight(unit);
                                break;
                            }
                            if (tileAt(target - 1 + mapWidth) == 250) {
                                moveLeft(unit);
                            }
                            break;
                        }
                        // Otherwise a slide needs a 250 beside the unit and a 250 beside the
                        // blocked cell on the same side, so the unit lines up with an opening.
                        if (tileAt(target + 1 + mapWidth) == 250) {
                            if (tileAt(target + 1) == 250) {
                                moveRight(unit);
                                break;
                            }
                            if (tileAt(target - 1 + mapWidth) == 250 && tileAt(target - 1) == 250) {
                                moveLeft(unit);
                            }
                            break;
                        }
                        if (tileAt(target - 1 + mapWidth) == 250) {
                            if (tileAt(target - 1) == 250) {
                                moveLeft(unit);
                                break;
                            }
                            if (tileAt(target + 1 + mapWidth) == 250 && tileAt(target + 1) == 250) {
                                moveRight(unit);
                            }
                        }
                        break;
                    case 1:
                        // Same pattern turned a quarter: moving right, target ± mapWidth flank the
                        // blocked cell and target ± mapWidth - 1 are the cells below and above the
                        // unit, down tried before up.
                        if (tileAt(target - mapWidth) == 255 && tileAt(target + mapWidth) == 255) {
                            if (tileAt(target + mapWidth - 1) == 250) {
                                moveDown(unit);
                                break;
                            }
                            if (tileAt(target - mapWidth - 1) == 250) {
                                moveUp(unit);
                            }
                            break;
                        }
                        if (tileAt(target + mapWidth - 1) == 250) {
                            if (tileAt(target + mapWidth) == 250) {
                                moveDown(unit);
                                break;
                            }
                            if (tileAt(target - mapWidth - 1) == 250 && tileAt(target - mapWidth) == 250) {
                                moveUp(unit);
                            }
                            break;
                        }
                        if (tileAt(target - mapWidth - 1) == 250) {
                            if (tileAt(target - mapWidth) == 250) {
                                moveUp(unit);
                                break;
                            }
                            if (tileAt(target + mapWidth - 1) == 250 && tileAt(target + mapWidth) == 250) {
                                moveDown(unit);
                            }
                        }
                        break;
                    case 2:
                        // Mirror of the upward case: subtracting mapWidth returns to the unit's
                        // row, and left is tried before right.
                        if (tileAt(target - 1) == 255 && tileAt(target + 1) == 255) {
                            if (tileAt(target - 1 - mapWidth) == 250) {
                                moveLeft(unit);
                                break;
                            }
                            if (tileAt(target + 1 - mapWidth) == 250) {
                                moveRight(unit);
                            }
                            break;
                        }
                        if (tileAt(target - 1 - mapWidth) == 250) {
                            if (tileAt(target - 1) == 250) {
                                moveLeft(unit);
                                break;
                            }
                            if (tileAt(target + 1 - mapWidth) == 250 && tileAt(target + 1) == 250) {
                                moveRight(unit);
                            }
                            break;
                        }
                        if (tileAt(target + 1 - mapWidth) == 250) {
                            if (tileAt(target + 1) == 250) {
                                moveRight(unit);
                                break;
                            }
                            if (tileAt(target - 1 - mapWidth) == 250 && tileAt(target - 1) == 250) {
                                moveLeft(unit);
                            }
                        }
                        break;
                    case 3:
                        // Mirror of the rightward case: target ± mapWidth + 1 are beside the unit,
                        // and up is tried before down.
                        if (tileAt(target - mapWidth) == 255 && tileAt(target + mapWidth) == 255) {
                            if (tileAt(target - mapWidth + 1) == 250) {
                                moveUp(unit);
                                break;
                            }
                            if (tileAt(target + mapWidth + 1) == 250) {
                                moveDown(unit);
                            }
                            break;
                        }
                        if (tileAt(target - mapWidth + 1) == 250) {
                            if (tileAt(target - mapWidth) == 250) {
                                moveUp(unit);
                                break;
                            }
                            if (tileAt(target + mapWidth + 1) == 250 && tileAt(target + mapWidth) == 250) {
                                moveDown(unit);
                            }
                            break;
                        }
                        if (tileAt(target + mapWidth + 1) == 250) {
                            if (tileAt(target + mapWidth) == 250) {
                                moveDown(unit);
                                break;
                            }
                            if (tileAt(target - mapWidth + 1) == 250 && tileAt(target - mapWidth) == 250) {
                                moveUp(unit);
                            }
                        }
                        break;
                    default:
                        break;
                }
            } else {
                unit.direction = direction;
            }
        } else {
            // Remaining codes are 256..349 and 470 upward. An ally-kind unit that is not recoiling
            // (recoilDir below 0) collides with codes 490 and above; otherwise interact decides,
            // and only its true result makes tryMove return true, leaving direction unchanged.
            if (unit.kind < 330 && tile >= 490 && unit.recoilDir < 0) {
                collide(tile, unit);
            } else if (interact(tile, unit, direction)) {
                return true;
            }
            // The unit keeps its cell but faces the attempted direction.
            unit.direction = direction;
        }
        return false;
    }

    public void handleSideCommand(Unit unit) {
        // Only commands 2 and 4 move the unit, to the right or left; commands 1 and 3 fall through
        // to the reset below.
        if (SIDE_COMMAND_KEY != SplashCanvas.keyTable[3]) {
            return;
        }
        int scanX = 0;
        int scanY = 0;
        int hitIndex = -1;
        int scanCount = 0;
        int scanTotal = 0;
        switch (unit.command) {
            case 2:
                // A true result returns early, skipping the reset at the end, so unit.command stays
                // set.
                if (tryMove(unit, (byte) 1)) {
                    return;
                }
                break;
            case 4:
                if (tryMove(unit, (byte) 3)) {
                    return;
                }
                break;
            case 5:
                {
                    // Command 5 puts the unit in pose 2 whatever the mode.
                    if (unit.pose != 2) {
                        unit.pose = 2;
                    }
                    if (mode != 1) {
                        break;
                    }
                    int fromX = 0;
                    int fromY = 0;
                    int toX = 0;
                    int toY = 0;
                    Object found = null;
                    break;
                }
            default:
                break;
        }
        // Any command not consumed by a true tryMove is cleared here, so it acts once.
        unit.command = 0;
    }

    public void handleCommand(Unit unit) {
        // Commands 1..4 map to directions 0..3 (command minus one), so command 3 tries a downward
        // move.
        if (BOARD_KEY != SplashCanvas.keyTable[6]) {
            return;
        }
        int scanX = 0;
        int scanY = 0;
        int hitIndex = -1;
        int scanCount = 0;
        int scanTotal = 0;
        switch (unit.command) {
            case 1:
                // As in handleSideCommand, a true tryMove result skips the reset and keeps the
                // command.
                if (tryMove(unit, (byte) 0)) {
                    return;
                }
                break;
            case 2:
                if (tryMove(unit, (byte) 1)) {
                    return;
                }
                break;
            case 3:
                if (tryMove(unit, (byte) 2)) {
                    return;
                }
                break;
            case 4:
                if (tryMove(unit, (byte) 3)) {
                    return;
                }
                break;
            case 5:
                {
                    // In auto mode the pose is left as it is.
                    if (unit.pose != 2 && !game.autoMode) {
                        unit.pose = 2;
                    }
                    if (mode != 1) {
                        break;
                    }
                    int fromX = 0;
                    int fromY = 0;
                    int toX = 0;
                    int toY = 0;
                    Object found = null;
                    if (checkEnd()) {}
                    break;
                }
            default:
                break;
        }
        unit.command = 0;
    }

    // Links the enemy standing next to the unit in the given direction
    public void linkEnemy(Unit unit, byte direction) {
        // Does nothing unless ENEMY_LINK_KEY matches slot 5.
        if (ENEMY_LINK_KEY != SplashCanvas.keyTable[5]) {
            return;
        }
        int scanX = 0;
        int scanY = 0;
        // The index goes straight into tiles, and cellIndex gives -1 off the map, so callers need
        // the neighbour cell to exist.
        int index = cellIndex(unit, direction, 1);
        // Codes 330..349 map to enemies[code - 330], e.g. 332 to enemies[2]; any other code leaves
        // unit.link untouched.
        if (tiles[index] >= 330 && tiles[index] < 350) {
            unit.link = enemies[tiles[index] - 330];
        }
    }

    // Chains up to four pieces found on the neighbouring cells
    public void linkAdjacent(Unit unit) {
        if (TOKEN_STATS != SplashCanvas.keyTable[7]) {
            return;
        }
        int scanX = 0;
        int scanY = 0;
        int linked = 0;
        // Scans up, right, down, left in that order, so the chain follows direction: with an enemy
        // to the right and an ally below, unit.link is the enemy and the enemy's link is the ally.
        for (int dir = 0; dir < 4; dir++) {
            Piece piece = null;
            // All four neighbour indexes are used without a -1 check, so the unit must not stand
            // on the map edge.
            int index = cellIndex(unit, (byte) dir, 1);
            // 300..329 select allies[code - 300] and 330..349 select enemies[code - 330]; other
            // codes are skipped without advancing the chain.
            if (tiles[index] >= 300 && tiles[index] < 330 && tiles[index] > 255) {
                piece = allies[tiles[index] - 300];
            } else if (tiles[index] >= 330 && tiles[index] < 350) {
                piece = enemies[tiles[index] - 330];
            }
            if (piece != null) {
                // Each found piece hangs off the previous one. Links are only assigned, never
                // cleared, so with no neighbours unit.link keeps its earlier value, and the last
                // piece keeps whatever link it already had.
                if (linked == 0) {
                    unit.link = piece;
                } else if (linked == 1) {
                    unit.link.link = piece;
                } else if (linked == 2) {
                    unit.link.link.link = piece;
                } else if (linked == 3) {
                    unit.link.link.link.link = piece;
                }
                linked++;
            }
        }
    }

    // Chains the pieces that belong to the same group as the unit
    public void linkGroup(Unit unit) {
        if (BOARD_KEY != SplashCanvas.keyTable[6]) {
            return;
        }
        int scanX = 0;
        int linked = 0;
        // The group id is column 0 of the unit's data row, taken from allyData for kinds below 330
        // and from enemyData otherwise; the matching list is scanned in index order.
        if (unit.kind < 330) {
            byte group = unitData.allyData[unit.dataIndex][0];
            for (int idx = 0; idx < allyCount; idx++) {
                Piece piece = null;
                if (unitData.allyData[allies[idx].dataIndex][0] == group) {
                    piece = allies[idx];
                }
                if (piece != null) {
                    // The counter starts at 0 but the first assignment is at 1, so the first match
                    // in list order is only counted; the second to fifth matches form the chain
                    // and later ones are ignored. E.g. matches at indexes 0, 2 and 5 give unit.link
                    // = allies[2] and allies[2].link = allies[5].
                    if (linked == 1) {
                        unit.link = piece;
                    } else if (linked == 2) {
                        unit.link.link = piece;
                    } else if (linked == 3) {
                        unit.link.link.link = piece;
                    } else if (linked == 4) {
                        unit.link.link.link.link = piece;
                    }
                    linked++;
                }
            }
        } else {
            byte group = unitData.enemyData[unit.dataIndex][0];
            for (int idx = 0; idx < enemyCount; idx++) {
                Piece piece = null;
                if (unitData.enemyData[enemies[idx].dataIndex][0] == group) {
                    piece = enemies[idx];
                }
                if (piece != null) {
                    if (linked == 1) {
                        unit.link = piece;
                    } else if (linked == 2) {
                        unit.link.link = piece;
                    } else if (linked == 3) {
                        unit.link.link.link = piece;
                    } else if (linked == 4) {
                        unit.link.link.link.link = piece;
                    }
                    linked++;
                }
            }
        }
    }

    // Index of the cell dist steps away in direction dir, or -1 when off the map
    public int cellIndex(int col, int row, int dir, int dist) {
        // When the gate fails the result is 0, which is a valid cell index, not -1.
        if (BOARD_KEY != SplashCanvas.keyTable[6]) {
            return 0;
        }
        int result = -1;
        // Only the coordinate along the direction is bounds-checked; col and row are taken to be
        // on the map. E.g. with mapWidth 10, col 3, row 2: dir 1 dist 1 gives 2 * 10 + 4 = 24, dir
        // 0 dist 1 gives 13, and dir 0 dist 3 gives -1.
        switch (dir) {
            case 0:
                {
                    int pos = row - dist;
                    if (pos < 0) {
                        return -1;
                    }
                    result = pos * mapWidth + col;
                    break;
                }
            case 1:
                {
                    int pos = col + dist;
                    if (pos > mapWidth - 1) {
                        return -1;
                    }
                    result = row * mapWidth + pos;
                    break;
                }
            case 2:
                {
                    int pos = row + dist;
                    if (pos > mapHeight - 1) {
                        return -1;
                    }
                    result = pos * mapWidth + col;
                    break;
                }
            case 3:
                {
                    int pos = col - dist;
                    if (pos < 0) {
                        return -1;
                    }
                    result = row * mapWidth + pos;
                    break;
                }
            // An unknown direction leaves the result at -1.
            default:
                break;
        }
        return result;
    }

    /**
     * Same arithmetic as the col/row overload, reading unit.col and unit.row, but gated on MUSIC_SEED
     * and slot 4 instead of BOARD_KEY and slot 6.
     */
    public int cellIndex(Unit unit, byte dir, int dist) {
        if (MUSIC_SEED != SplashCanvas.keyTable[4]) {
            return 0;
        }
        int result = -1;
        switch (dir) {
            case 0:
                {
                    int pos = unit.row - dist;
                    if (pos < 0) {
                        return -1;
                    }
                    result = pos * mapWidth + unit.col;
                    break;
                }
            case 1:
                {
                    int pos = unit.col + dist;
                    if (pos > mapWidth - 1) {
                        return -1;
                    }
                    result = unit.row * mapWidth + pos;
                    break;
                }
            case 2:
                {
                    int pos = unit.row + dist;
                    if (pos > mapHeight - 1) {
                        return -1;
                    }
                    result = pos * mapWidth + unit.col;
                    break;
                }
            case 3:
                {
                    int pos = unit.col - dist;
                    if (pos < 0) {
                        return -1;
                    }
                    result = unit.row * mapWidth + pos;
                    break;
                }
            default:
                break;
        }
        return result;
    }

    // Like cellIndex, but tiles 320..329 redirect one more step in the direction they encode
    public int targetIndex(int col, int row, byte dir, int dist) {
        if (MUSIC_SEED != SplashCanvas.keyTable[4]) {
            return 0;
        }
        int result = -1;
        switch (dir) {
            case 0:
                {
                    int pos = row - dist;
                    if (pos < 0) {
                        return -1;
                    }
                    result = pos * mapWidth + col;
                    // A code of 320..329 in the landing cell sends the result one cell further, in
                    // direction code % 4 from that cell; e.g. 322 % 4 = 2 moves one row down. The
                    // redirect is followed only once, goes through the col/row cellIndex with its
                    // own gate, and can give -1.
                    if (tiles[result] >= 320 && tiles[result] < 330) {
                        return cellIndex(col, pos, tiles[result] % 4, 1);
                    }
                    break;
                }
            case 1:
                {
                    int pos = col + dist;
                    if (pos > mapWidth - 1) {
                        return -1;
                    }
                    result = row * mapWidth + pos;
                    if (tiles[result] >= 320 && tiles[result] < 330) {
                        return cellIndex(pos, row, tiles[result] % 4, 1);
                    }
                    break;
                }
            case 2:
                {
                    int pos = row + dist;
                    if (pos > mapHeight - 1) {
                        return -1;
                    }
                    result = pos * mapWidth + col;
                    if (tiles[result] >= 320 && tiles[result] < 330) {
                        return cellIndex(col, pos, tiles[result] % 4, 1);
                    }
                    break;
                }
            case 3:
                {
                    int pos = col - dist;
                    if (pos < 0) {
                        return -1;
                    }
                    result = row * mapWidth + pos;
                    if (tiles[result] >= 320 && tiles[result] < 330) {
                        return cellIndex(pos, row, tiles[result] % 4, 1);
                    }
                    break;
                }
            default:
                break;
        }
        return result;
    }

    // Shakes the unit: directions 0..3 push out, 4..7 push back, then the recoil ends
    public void applyRecoil(Unit unit) {
        if (MUSIC_SEED != SplashCanvas.keyTable[4]) {
            return;
        }
        // recoilDir 0..3 moves 4 pixels up, right, down or left; 4..7 moves 4 pixels the opposite
        // way, so a full cycle nets zero.
        switch (unit.recoilDir) {
            case 0:
                unit.pixelY -= 4;
                break;
            case 1:
                unit.pixelX += 4;
                break;
            case 2:
                unit.pixelY += 4;
                break;
            case 3:
                unit.pixelX -= 4;
                break;
            case 4:
                unit.pixelY += 4;
                break;
            case 5:
                unit.pixelX -= 4;
                break;
            case 6:
                unit.pixelY -= 4;
                break;
            case 7:
                unit.pixelX += 4;
                break;
            default:
                break;
        }
        // Two calls complete a recoil: recoilDir 1 adds 4 to pixelX and becomes 5, then subtracts
        // 4 and becomes -1. A call at -1 matches no case yet sets recoilDir to 3, so the method
        // expects a recoil in progress.
        if (unit.recoilDir < 4) {
            unit.recoilDir += 4;
        } else {
            unit.recoilDir = -1;
        }
    }

    // Advances the unit one frame of its 16-pixel move
    public void stepMove(Unit unit) {
        if (MUSIC_SEED != SplashCanvas.keyTable[4]) {
            return;
        }
        // Stops once moveStep reaches moveSteps; moveStep is not reset here. With moveSteps 0 the
        // test is false, so the division never runs by zero.
        if (unit.moveStep < unit.moveSteps) {
            switch (unit.direction) {
                case 0:
                    // Integer division: 4 steps of 4 pixels cover 16, but 3 steps of 5 cover only
                    // 15.
                    unit.pixelY -= 16 / unit.moveSteps;
                    break;
                case 1:
                    unit.pixelX += 16 / unit.moveSteps;
                    break;
                case 2:
                    unit.pixelY += 16 / unit.moveSteps;
                    break;
                case 3:
                    unit.pixelX -= 16 / unit.moveSteps;
                    break;
                default:
                    break;
            }
            unit.moveStep++;
        }
    }

    public void render() {
        if (BOARD_KEY != SplashCanvas.keyTable[6]) {
            return;
        }
        // The buffer is cleared on every call, so each branch below redraws everything it shows.
        game.clearBuffer();
        if (halted) {
            game.showMessage(6);
            return;
        }
        // The map rebuild is spread over calls: step 1 only shows message 7, step 2 resets and
        // rebuilds the map and loads stage 0, and step 3 ends the transition with changeState(0,
        // 0). Mode drawing is skipped until transitionStep is back to 0.
        if (transitionStep > 0) {
            game.showMessage(7);
            if (transitionStep == 1) {
                transitionStep++;
            } else if (transitionStep == 2) {
                game.resetMap();
                rebuildMap();
                game.loadStage(0);
                transitionStep++;
            } else if (transitionStep == 3) {
                transitionStep = 0;
                game.changeState(0, 0);
            }
            return;
        }
        // The flag is cleared before drawBoard, so one request causes one extra redraw.
        if (game.redrawBoard) {
            game.redrawBoard = false;
            drawBoard();
        }
        switch (mode) {
            case 0:
                // Mode 0 with speed 0 calls setSpeed(0) and sets no soft keys; any other speed
                // sets the soft keys and speed 88.
                if (game.speed == 0) {
                    game.setSpeed(0);
                    break;
                }
                game.setSoftKeys("Fast", "clear");
                game.setSpeed(88);
                break;
            case 1:
                // In mode 1 the left soft key label appears only while confirmEnabled is set.
                if (game.confirmEnabled) {
                    game.setSoftKeys("\u78ba\u8a8d", "");
                } else {
                    game.setSoftKeys("", "menu");
                }
                drawBoard();
                break;
            case 2:
                game.setSoftKeys("\u78ba\u8a8d", "\u53d6\u6d88");
                menu.paint();
                break;
            case 3:
                // Once the event script has finished, the soft keys are cleared and beginPhase(4)
                // runs in place of drawing the board this call.
                if (eventScript.finished) {
                    game.setSoftKeys("", "");
                    beginPhase(4);
                    break;
                }
                if (game.confirmEnabled) {
                    game.setSoftKeys("\u78ba\u8a8d", "");
                } else {
                    game.setSoftKeys("", "");
                }
                drawBoard();
                break;
            case 4:
                game.setSoftKeys("", "\u53d6\u6d88");
                menu.paintPortrait(true);
                break;
            case 5:
                game.setSoftKeys("\u78ba\u8a8d", "");
                game.selectOption(0);
                // Mode 5 resets the option selection to 0 before placing the cursor.
                placeCursor((short) 490, false);
                break;
            // The board is drawn first so the map-change box lies on top of it.
            case 12:
                drawBoard();
                drawMapChange(mapIndex, false);
                break;
            case 13:
                game.setSoftKeys("\u78ba\u8a8d", "\u53d6\u6d88");
                menu.paint();
                break;
            default:
                break;
        }
    }

    // Draws the map selection box, five maps per page, with the selected one highlighted
    private void drawMapChange(int selected, boolean animate) {
        if (MAP_MENU_KEY != SplashCanvas.keyTable[1]) {
            return;
        }
        String title = "Map Change";
        // Centres a box 112 pixels wide; a 240 by 320 screen gives left 64 and top 89.
        int left = (game.screenWidth - 112) / 2;
        int top = (game.screenHeight - 142) / 2;
        game.fillRoundRect(0 + left, 0 + top, 112, 140, 4, 4, 1577984);
        game.fillRoundRect(0 + left, 20 + top, 110, 117, 4, 4, 2706762);
        game.drawRoundRect(0 + left, 20 + top, 110, 117, 4, 4, 13548172);
        game.drawTextCentered(title, 0, 4 + top, 16301087);
        String label = "Map ";
        // Five maps per page: selected 7 gives page 1, rows for maps 5 to 9, and map 7 in row 2,
        // drawn at y = 30 + top + 40.
        int page = selected / 5;
        for (int map = page * 5; map < page * 5 + 5; map++) {
            int color;
            if (map == selected) {
                color = 13586718;
            } else {
                color = 2718530;
            }
            game.fillRect(6 + left, 30 + top + (map - page * 5) * 20, 98, 17, 2367754);
            // The bar is filled with the base colour and then again with color, which equals the
            // base unless this row is the selected map.
            game.fillBar(8 + left, 32 + top + (map - page * 5) * 20, 95, 14, 2718530);
            game.fillBar(8 + left, 32 + top + (map - page * 5) * 20, 95, 14, color);
            // Each row's label is "Map " followed by mapNumber(map), placed 3 pixels below the top
            // of its row box.
            game.drawTextCentered(new StringBuffer().append(label).append(mapNumber(map)).toString(), 0, 33 + top + (map - page * 5) * 20, 16777215);
        }
    }
}
