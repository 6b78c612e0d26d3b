/*
 * Draws one map unit per call and advances its animation as a side effect. drawEntity turns a
 * numeric code into the player or an entry of one of two unit arrays, and turns world position
 * into screen position with the camera and draw offsets. It paints overlays such as a health bar,
 * icons, a blinking marker and a small framed indicator, then calls animateAndDraw. animateAndDraw
 * builds a sprite index from board.buffer plus offsets chosen by stance, facing and table columns,
 * moves unit.frameIndex forward, and draws each part of the frame from a tile sheet. After drawing
 * it applies end-of-animation effects such as damage, a stance reset or tile changes, so calling
 * it once per frame is what drives unit animation.
 */
import javax.microedition.lcdui.Image;

public class PlayerState implements Screen {
    GameCanvas game;        // reference to the main game canvas

    Image[]    iconImages;      // icon sprite images for markers and overlays

    /**
     * Compared with 1 after an attack frame is drawn; only then can processTurn be called.
     */
    byte menuState;              // current menu state
    /**
     * A world point is drawn at posX - cameraX + offsetX; e.g. posX 200, cameraX 120, offsetX 8
     * puts it at screen x 88. The y axis uses cameraY2 and offsetY the same way.
     */
    int  cameraX;                // horizontal camera scroll position
    int  cameraY2;               // vertical camera scroll position
    int  offsetX;                // horizontal draw offset for rendering
    int  offsetY;                // vertical draw offset for rendering
    Actor player;                // reference to the player actor

    /**
     * animateAndDraw does nothing, neither drawing nor advancing frames, unless this equals
     * Checks.keyTable[0].
     */
    public static int TOKEN_PANEL = 7272;
    /**
     * Compared with Checks.keyTable[4] at the start of drawEntity.
     */
    public static int MUSIC_SEED = 25880;

    /**
     * Code 490 maps to player, 330 and up to enemies2[code - 330], and 300 to 329 to enemies[code
     * - 300]; e.g. code 335 gives enemies2[5]. The selected flag changes only the overlays, while
     * the sprite itself is always drawn for a solid unit.
     */
    private void drawEntity(short code, boolean selected) {
        // skip drawing when the check value does not match
        if (MUSIC_SEED != Checks.keyTable[4]){ return; }
        int layer = 0;
        Actor unit = null;
        // 490 has to be tested before the ">= 330" branch, or it would index enemies2[160].
        if (code == 490) {
            unit = player;
        } else if (code >= 330) {
            unit = enemies2[code - 330];
        } else if (code >= 300) {
            unit = enemies[code - 300];
        }
        // A non-solid unit is skipped entirely, so its frame counter does not advance either.
        if (!unit.solid) {
            return;
        }
        int sx = unit.posX - cameraX + offsetX;
        int sy = unit.posY - cameraY2 + offsetY;
        if (selected) {
            if (code >= 300 && code < 330) {
                // The bar is shown only for codes 300 to 329 that still have health and whose
                // textData column 9 is 5 to 8; otherwise the icon branch runs.
                if (unit.health > 0 && board.textData[unit.layer][9] >= 5 && board.textData[unit.layer][9] < 9) {
                    // health bar above the unit
                    int hpWidth = (board.textData[unit.layer][9] == 6) ? 48 : 16;
                    // The bar sits 5 px above sy minus the sprite height from textData column 2,
                    // and is centred on sx.
                    byte spriteHeight = board.textData[unit.layer][2];
                    // Two black rows are drawn first and the red fill is drawn over them. The fill
                    // length is health * hpWidth / maxHealth in integer math; e.g. health 30,
                    // maxHealth 100 and width 48 give 14 px.
                    game.drawLineAt(sx - hpWidth / 2, sy - spriteHeight - 5,
                            sx - hpWidth / 2 + hpWidth, sy - spriteHeight - 5, 0);
                    game.drawLineAt(sx - hpWidth / 2, sy - spriteHeight - 5 + 1,
                            sx - hpWidth / 2 + hpWidth, sy - spriteHeight - 5 + 1, 0);
                    game.drawLineAt(sx - hpWidth / 2, sy - spriteHeight - 5,
                            sx - hpWidth / 2 + unit.health * hpWidth / unit.maxHealth, sy - spriteHeight - 5, 0xff0000);
                    game.drawLineAt(sx - hpWidth / 2, sy - spriteHeight - 5 + 1,
                            sx - hpWidth / 2 + unit.health * hpWidth / unit.maxHealth, sy - spriteHeight - 5 + 1, 0xff0000);
                } else {
                    // The icon index comes from textData column 1.
                    drawIcon(sx, sy, board.textData[unit.layer][1]);
                    // Column 9 equal to 10 also draws two effect images at fixed world positions
                    // (x 288 and x 80, y 0), shifted by the camera like any unit.
                    if (board.textData[unit.layer][9] == 10) {
                        game.drawImageAt(effectImages2[0], 288 - cameraX + offsetX, 0 - cameraY2 + offsetY);
                        game.drawImageAt(effectImages2[1], 80 - cameraX + offsetX, 0 - cameraY2 + offsetY);
                    }
                }
            } else if (code < 350) {
                // Reached for codes below 350 that are not 300 to 329; the icon comes from
                // labelData column 1. Codes 350 to 489 get no overlay.
                drawIcon(sx, sy, board.labelData[unit.layer][1]);
            } else if (code >= 490) {
                drawIcon(sx, sy, 0);
                layer = 0;
            }
        }
        int h;
        // Markers and the indicator appear only for codes 330 to 349, and only while
        // game.loadStarted is false.
        if (code >= 330 && code < 350 && !game.loadStarted) {
            int frameH = -1;
            // blinking marker above the unit
            if (board.widths[unit.layer] == 0) {
                byte shopOpen = flagA2;
                // Visible on frames 0 to 3 of every 8, which makes it blink.
                if (game.frame % 8 < 4) {
                    if (shopOpen == 0) {
                        // Centred on sx and lifted so its bottom is 8 px above sy minus the
                        // labelData column 2 height.
                        game.drawImageAt(iconImages[5 + shopOpen], sx - iconImages[5 + shopOpen].getWidth() / 2, sy - board.labelData[unit.layer][2] - iconImages[5 + shopOpen].getHeight() - 1 - 4 - 3);
                    } else if (shopOpen == 1) {
                        // With state 1, a true startAction(0, flagB2) swaps the marker to
                        // iconImages[10]; otherwise iconImages[6] is used.
                        if (startAction(0, flagB2)) {
                            game.drawImageAt(iconImages[10], sx - iconImages[10].getWidth() / 2, sy - board.labelData[unit.layer][2] - iconImages[10].getHeight() - 1 - 4 - 3);
                        } else {
                            game.drawImageAt(iconImages[5 + shopOpen], sx - iconImages[5 + shopOpen].getWidth() / 2, sy - board.labelData[unit.layer][2] - iconImages[5 + shopOpen].getHeight() - 1 - 4 - 3);
                        }
                    }
                }
            } else if (board.widths[unit.layer] == 1) {
                byte savePoint = equippedFlags[board.heights[unit.layer]];
                if (game.frame % 8 < 4) {
                    if (savePoint == 0) {
                        game.drawImageAt(iconImages[7 + savePoint], sx - iconImages[7 + savePoint].getWidth() / 2, sy - board.labelData[unit.layer][2] - iconImages[7 + savePoint].getHeight() - 1 - 4 - 3);
                    } else if (savePoint == 1) {
                        // Same swap for the other marker kind: iconImages[11] when startAction
                        // passes, iconImages[8] when it does not.
                        if (startAction((int) board.widths[unit.layer], board.heights[unit.layer])) {
                            game.drawImageAt(iconImages[11], sx - iconImages[11].getWidth() / 2, sy - board.labelData[unit.layer][2] - iconImages[11].getHeight() - 1 - 4 - 3);
                        } else {
                            game.drawImageAt(iconImages[7 + savePoint], sx - iconImages[7 + savePoint].getWidth() / 2, sy - board.labelData[unit.layer][2] - iconImages[7 + savePoint].getHeight() - 1 - 4 - 3);
                        }
                    }
                }
            }
            // labelData column 3 selects a cell of the indicator strip: 1 gives cell 1, 2 gives 3,
            // 10 gives 0, and 4 gives a separate image. Any other value gives -1, which means no
            // indicator.
            switch (board.labelData[unit.layer][3]) {
                case 1:
                    frameH = 1;
                    break;
                case 2:
                    frameH = 3;
                    break;
                case 3:
                    frameH = -1;
                    break;
                case 4:
                    frameH = 4;
                    break;
                case 10:
                    frameH = 0;
                    break;
                default:
                    frameH = -1;
                    break;
            }
            h = 0;
            if (frameH > -1) {
                byte labelHeight = board.labelData[unit.layer][2];
                // On frames 5 to 7 of every 8 the content drops 1 px, making it bob.
                if (game.frame % 8 > 4) {
                    h = 1;
                } else {
                    h = 0;
                }
                // The frame image sits left of the unit. Its content is placed 4 px right and 4 +
                // h px down from the frame's top-left corner.
                game.drawImageAt(iconImages[4], sx - iconImages[4].getWidth() - 5, sy - labelHeight - iconImages[4].getHeight() - 1);
                if (frameH != 4) {
                    // The strip holds 11x11 cells side by side; e.g. frameH 3 clips from source x
                    // 33.
                    game.drawImageClipped(iconImages[9], sx - iconImages[4].getWidth() - 1, sy - labelHeight - iconImages[4].getHeight() + 3 + h, 11 * frameH, 0, 11, 11);
                } else {
                    game.drawImageAt(iconImages[12], sx - iconImages[4].getWidth() - 1, sy - labelHeight - iconImages[4].getHeight() + 3 + h);
                }
            }
        }
        // The sprite is drawn after the overlays, so it paints over them where they overlap.
        animateAndDraw(unit, sx, sy);
    }

    int phase;
    int scrollY;
    /**
     * Uses unit.kind to pick the table row and the sprite layer: below 330 it reads textData with
     * layer + 2, 330 to 349 read labelData with layer + 2 + board.size, and any other kind uses
     * unit.layer directly. Layer index 0 takes separate paths with combo handling and its own
     * tile-sheet lookup. frameIndex is the running counter and animState is the frame actually
     * drawn.
     */
    public void animateAndDraw(Actor unit, int sx, int sy) {
        if (TOKEN_PANEL != Checks.keyTable[0]) {
            return;
        }
        int i = 0;
        int layer = 0;
        byte facingIndex = 0;
        byte behaviorType = -1;
        byte techType = 0;
        int k = 0;
        int cx = 0;
        int cy = 0;
        int drawStartX = 0;
        int drawStartY = 0;
        int drawEndX = 0;
        int drawEndY = 0;
        int z = 0;
        int animState = 0;
        if (unit.kind < 330) {
            layer = unit.layer + 2;
            techType = board.textData[layer - 2][4];
            behaviorType = board.textData[unit.layer][9];
            facingIndex = board.textData[unit.layer][0];
        } else if (unit.kind < 350) {
            layer = unit.layer + 2 + board.size;
            techType = board.labelData[unit.layer][4];
            behaviorType = board.labelData[unit.layer][5];
            facingIndex = board.labelData[unit.layer][0];
        } else {
            layer = unit.layer;
        }
        // board.buffer gives the first sprite index for this layer; every later step only adds
        // offsets to it.
        int spriteId = 0 + board.buffer[layer];
        // Adds one for facing values 1 to 32 in any non-zero stance. The else branch therefore
        // only changes values 50 to 54 in stance 1.
        if (facingIndex > 0 && facingIndex < 33 && unit.stance != 0) {
            spriteId++;
        } else if ((facingIndex > 20 && facingIndex < 33 || facingIndex == 50 || facingIndex == 51 || facingIndex == 52 || facingIndex == 53 || facingIndex == 54) &&
                unit.stance == 1) {
            spriteId++;
        }
        if (loggedOut && facingIndex == 50) {
            spriteId += 3;
        }
        // In stance 2 the counter is not advanced here but after drawing, where the attack effects
        // are also checked.
        if (unit.stance == 2) {
            animState = unit.frameIndex;
            if (layer == 0) {
                // E.g. facing 2 selects base + 14.
                if (unit.facing > 0) {
                    spriteId += 12 + unit.facing;
                } else {
                    if (comboCount == 1) {
                        spriteId += 3;
                    } else if (comboCount == 2) {
                        spriteId += 4;
                    } else {
                        if (game.flagByte > 0) {
                            // E.g. comboCount 3 with flagByte 1 adds 5. When the resulting index
                            // equals 5 or 6 shifted by 2 per flagByte step and is not loaded yet,
                            // it is loaded from an "h/" .ani file named after game.counter2 and
                            // the index.
                            spriteId += 3 + (comboCount - 3) + game.flagByte * 2;

                            if (spriteId == 5 + 2 * (game.flagByte - 1) || spriteId == 6 + 2 * (game.flagByte - 1)) {
                                if (animFrames[spriteId] == null) {
                                    loadSpriteFile(-2, ("h/" + game.counter2 + "_" + spriteId + ".ani"), spriteId, 0);
                                }
                            }
                        }
                        // If the chosen entry is still unloaded, the combo falls back to 1 with
                        // sprite base + 3, so animFrames is never read through a null entry here.
                        if (animFrames[spriteId] == null) {
                            comboCount = 1;
                            spriteId = 0 + board.buffer[layer];
                            spriteId += 3;
                        }
                    }
                }
            } else if (facingIndex == 30 || facingIndex == 31 || facingIndex == 32) {
                if (unit.facing == 2) {
                    spriteId += 4;
                } else if (unit.facing == 1) {
                    spriteId += 3;
                } else {
                    // aimDirection starts at -1, so it is clamped to 0 before use, giving base + 1
                    // at least.
                    if (aimDirection < 0) {
                        aimDirection = 0;
                    }
                    spriteId += 1 + aimDirection;
                }
            } else if (facingIndex == 21) {
                if (unit.facing == 2) {
                    spriteId += 5;
                } else if (unit.facing == 1) {
                    spriteId += 4;
                } else {
                    // No clamp in this branch, so the default -1 adds 0.
                    spriteId += 1 + aimDirection;
                }
            } else if (facingIndex == 22) {
                if (escapeBlocked) {
                    spriteId += 6;
                } else if (unit.facing == 1) {
                    spriteId += 2;
                } else {
                    spriteId++;
                }
            } else if (facingIndex == 23) {
                if (unit.facing == 2) {
                    spriteId += 2;
                } else if (unit.facing == 1) {
                    spriteId += 2;
                } else {
                    spriteId++;
                }
            } else if (unit.facing == 3) {
                spriteId += 4;
            } else if (unit.facing == 2) {
                spriteId += 3;
            } else if (unit.facing == 1) {
                spriteId += 2;
            } else {
                spriteId++;
            }
        } else if (layer == 0) {
            // Counts draws outside the attack stance, capped at 5; it is cleared when an attack
            // animation ends.
            comboCount2++;
            if (comboCount2 > 5) {
                comboCount2 = 5;
            }
            if (unit.stance == 0) {
                unit.frameIndex++;
                // animFrames[spriteId][2] is the frame count, so the counter wraps to 0 after the
                // last frame.
                if (unit.frameIndex >= animFrames[spriteId][2]) {
                    unit.frameIndex = 0;
                }
                animState = unit.frameIndex;
            } else if (unit.stance == 3) {
                // Half speed: the counter runs to twice the frame count and state is counter / 2.
                // With 4 frames, counters 0 to 7 show states 0,0,1,1,2,2,3,3.
                animState = unit.frameIndex / 2;
                unit.frameIndex++;
                if (unit.frameIndex >= animFrames[spriteId][2] * 2) {
                    unit.frameIndex = 0;
                }
            } else if (unit.stance == 6) {
                animState = unit.frameIndex;
                unit.frameIndex++;
                if (unit.frameIndex >= animFrames[spriteId][2]) {
                    unit.frameIndex = 0;
                }
            } else if (unit.stance == 4) {
                // Stance 4 only picks the sprite here; the counter moves after drawing.
                spriteId += 2;
                animState = unit.frameIndex;
            } else if (unit.stance == 5) {
                // Plays once at base + 19, then hands over to stance 3.
                spriteId += 19;
                unit.frameIndex++;
                if (unit.frameIndex >= animFrames[spriteId][2]) {
                    unit.frameIndex = 0;
                    unit.stance = 3;
                }
                animState = unit.frameIndex;
            } else {
                spriteId++;
                // The counter is not advanced in this branch; past the end it is pinned at frame
                // 2.
                if (unit.frameIndex >= animFrames[spriteId][2]) {
                    unit.frameIndex = 2;
                }
                animState = unit.frameIndex;
            }
        } else if (unit.stance == 0) {
            if (loggedOut) {
                // When loggedOut, only facing 50 animates, and it holds on its last frame; other
                // facings draw frame 0 and keep their counter.
                if (facingIndex == 50) {
                    animState = unit.frameIndex;
                    unit.frameIndex++;
                    if (unit.frameIndex >= animFrames[spriteId][2]) {
                        unit.frameIndex = animFrames[spriteId][2] - 1;
                    }
                }
            } else {
                if (facingIndex == 22 && escapeBlocked) {
                    spriteId += 6;
                }
                animState = unit.frameIndex / 2;
                unit.frameIndex++;
                if (unit.frameIndex >= animFrames[spriteId][2] * 2) {
                    unit.frameIndex = 0;
                }
            }
            // Keeps state inside the frame count, e.g. when the counter was left over from a
            // longer animation.
            if (animState >= animFrames[spriteId][2]) {
                animState = 0;
            }
        } else if (unit.stance == 4) {
            // Behaviours 5 to 9 use the sprite at +2 with the current frame. Behaviour 11 with
            // escapeBlocked uses it with state 0.
            if (behaviorType >= 5 && behaviorType < 10) {
                spriteId += 2;
                animState = unit.frameIndex;
            } else if (behaviorType == 11 && escapeBlocked) {
                spriteId += 2;
            }
        } else if (unit.stance == 7) {
            unit.frameIndex++;
            if (facingIndex == 23) {
                // On reaching the end it counts one charge and restarts at frame 7, so the frames
                // from 7 on repeat.
                spriteId += 3;
                if (unit.frameIndex >= animFrames[spriteId][2]) {
                    chargeCount++;
                    unit.frameIndex = 7;
                }
            }
            animState = unit.frameIndex;
        } else if (unit.stance == 8) {
            unit.frameIndex++;
            if (facingIndex == 23) {
                spriteId += 4;
                if (unit.frameIndex >= animFrames[spriteId][2]) {
                    unit.frameIndex = 0;
                }
            }
            animState = unit.frameIndex;
        } else {
            // Any other stance plays forward: facings 50 to 53 loop back to frame 2, others to 0,
            // and the unit returns to stance 0 once elapsed reaches duration.
            unit.frameIndex++;
            if (escapeBlocked && facingIndex == 22) {
                spriteId += 5;
            }
            if (facingIndex == 50 || facingIndex == 51 || facingIndex == 52 || facingIndex == 53) {
                if (unit.frameIndex >= animFrames[spriteId][2]) {
                    unit.frameIndex = 2;
                }
            } else if (unit.frameIndex >= animFrames[spriteId][2]) {
                unit.frameIndex = 0;
            }
            animState = unit.frameIndex;
            if (unit.elapsed >= unit.duration) {
                unit.stance = 0;
            }
        }
        int free = 0;

        int direction;
        // animFrames column 0 sets the direction mode: 2 halves animIndex, 1 forces a single
        // direction, and any other value uses animIndex as is.
        if (animFrames[spriteId][0] == 2) {
            direction = unit.animIndex / 2;
        } else if (animFrames[spriteId][0] == 1) {
            direction = 0;
        } else {
            direction = unit.animIndex;
        }
        // With F frames and P parts, each direction block has 3*F*P bytes of per-part x, y and
        // tile rows, followed by F*P bytes of part order. E.g. F 4 and P 2 give 32-byte blocks, so
        // direction 1 starts at 32 and its order table at 56.
        byte numFrames = animFrames[spriteId][1];
        int dataIndex = (animFrames[spriteId][2] * 3 * animFrames[spriteId][1] +
                animFrames[spriteId][2] * numFrames) * direction;
        // Parts are drawn in order, so a later part covers an earlier one.
        for (int j = 0; j < numFrames; j++) {
            byte frameIndex = animData[spriteId][
                    dataIndex +
                            animFrames[spriteId][2] * 3 * animFrames[spriteId][1] +
                            animState * numFrames + j];
            // A part index of -1 leaves that slot empty for this frame.
            if (frameIndex > -1) {
                // Each part has three rows of F bytes: x offset at +state, y offset at +F+state
                // and tile at +2F+state. E.g. F 4, part 1, state 2 reads 14, 18 and 22 past
                // dataIndex.
                int startIdx = animFrames[spriteId][2] * 3 * frameIndex;
                int tileId = animData[spriteId][dataIndex + startIdx + animFrames[spriteId][2] * 2 + animState];
                if (tileId > -1) {
                    if (layer == 0) {
                        // findTileSet picks the sheet and tileSetBase turns the global tile into
                        // an index within that sheet. The meta tables supply the clip rectangle.
                        k = findTileSet(tileId);
                        tileId -= tileSetBase(k);
                        game.drawImageClipped(
                                tileImages[layer][k],
                                sx - animData[spriteId][dataIndex + startIdx + animFrames[spriteId][2] * 0 + animState],
                                sy - animData[spriteId][dataIndex + startIdx + animFrames[spriteId][2] * 1 + animState],
                                board.metaFirst[k][tileId],
                                board.metaSecond[k][tileId],
                                board.metaThird[k][tileId],
                                board.metaFourth[k][tileId]);
                    } else if (unit.kind < 330) {
                        k = 0;
                        // The sheet split applies only when textData column 4 is 0. E.g.
                        // facingIndex 24 with tile 40 reads sheet 1, tile 8.
                        if (techType == 0) {
                            // tiles past the first sheet's count come from the second sheet
                            if (facingIndex == 24) {
                                if (tileId < 32) {
                                    k = 0;
                                } else {
                                    k = 1;
                                    tileId -= 32;
                                }
                            } else if (facingIndex == 26) {
                                if (tileId < 29) {
                                    k = 0;
                                } else {
                                    k = 1;
                                    tileId -= 29;
                                }
                            } else if (facingIndex == 27) {
                                if (tileId < 35) {
                                    k = 0;
                                } else {
                                    k = 1;
                                    tileId -= 35;
                                }
                            } else if (facingIndex == 30) {
                                if (tileId < 55) {
                                    k = 0;
                                } else {
                                    k = 1;
                                    tileId -= 55;
                                }
                            } else if (facingIndex == 31) {
                                if (tileId < 65) {
                                    k = 0;
                                } else {
                                    k = 1;
                                    tileId -= 65;
                                }
                            } else if (facingIndex == 32) {
                                if (tileId < 53) {
                                    k = 0;
                                } else {
                                    k = 1;
                                    tileId -= 53;
                                }
                            } else {
                                k = 0;
                            }
                        }
                    } else if (unit.kind < 350) {
                        // Units of kinds 330 to 349 always draw from sheet 0.
                        k = 0;
                    }
                    if (layer != 0) {
                        // Each sheet has its own four parallel tables that hold the clip arguments
                        // for its tiles.
                        switch (k) {
                            case 0:
                                game.drawImageClipped(
                                        tileImages[layer][k],
                                        sx - animData[spriteId][dataIndex + startIdx + animFrames[spriteId][2] * 0 + animState],
                                        sy - animData[spriteId][dataIndex + startIdx + animFrames[spriteId][2] * 1 + animState],
                                        board.tiles[layer][tileId],
                                        board.tileFlags[layer][tileId],
                                        board.spriteData[layer][tileId],
                                        board.animData[layer][tileId]);
                                break;
                            case 1:
                                game.drawImageClipped(
                                        tileImages[layer][k],
                                        sx - animData[spriteId][dataIndex + startIdx + animFrames[spriteId][2] * 0 + animState],
                                        sy - animData[spriteId][dataIndex + startIdx + animFrames[spriteId][2] * 1 + animState],
                                        board.frameData[layer][tileId],
                                        board.paletteData[layer][tileId],
                                        board.soundData[layer][tileId],
                                        board.scriptData[layer][tileId]);
                                break;
                            case 2:
                                game.drawImageClipped(
                                        tileImages[layer][k],
                                        sx - animData[spriteId][dataIndex + startIdx + animFrames[spriteId][2] * 0 + animState],
                                        sy - animData[spriteId][dataIndex + startIdx + animFrames[spriteId][2] * 1 + animState],
                                        board.dialogData[layer][tileId],
                                        board.itemData[layer][tileId],
                                        board.enemyData[layer][tileId],
                                        board.npcData[layer][tileId]);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
        if (unit.stance == 2) {
            if (layer == 0) {
                // While chargeLeft is positive, frame 1 is held by stepping back before the
                // increment below, costing one charge per draw.
                if (chargeLeft > 0 && unit.frameIndex == 1) {
                    unit.frameIndex--;
                    chargeLeft--;
                }
                // Checked before the increment; e.g. with 8 frames processTurn runs when
                // frameIndex is 5.
                if (menuState == 1 && unit.facing < 1 && unit.frameIndex == animFrames[spriteId][2] - 3) {
                    processTurn();
                }
            } else if (unit.kind < 330) {
                // When textData column 5 is 0, the hit lands on frame 3 for behaviour below 10 or
                // 26 to 32. A positive value lands it on frame 4. In both cases the damage value
                // is the negated priority.
                byte rangeOrType = board.textData[unit.layer][5];
                if (rangeOrType == 0 && board.textData[unit.layer][9] < 10 && unit.frameIndex == 3) {
                    applyDamage(-unit.priority, false);
                } else if (rangeOrType == 0 && board.textData[unit.layer][9] >= 26 && board.textData[unit.layer][9] <= 32 && unit.frameIndex == 3) {
                    applyDamage(-unit.priority, false);
                } else if (rangeOrType > 0 && unit.frameIndex == 4) {
                    int range = -1;
                    applyDamage(-unit.priority, false);
                }
            }
            // At the end of the attack, facing and stance go back to 0. On layer 0, actionDelay
            // and comboCount2 are cleared as well.
            unit.frameIndex++;
            if (unit.frameIndex >= animFrames[spriteId][2]) {
                unit.frameIndex = 0;
                unit.facing = 0;
                if (layer == 0) {
                    actionDelay = 0;
                    comboCount2 = 0;
                    unit.stance = 0;
                } else if (unit.kind < 330) {
                    unit.stance = 0;
                } else {
                    unit.stance = 0;
                }
            }
        } else if (unit.stance == 4) {
            // On layer 0 the last frame is held. Other units are restored and reset at the end,
            // and behaviour 6 first sets the tiles left and right of the unit to 250; e.g. row 3,
            // width 20, column 5 writes indices 64 and 66.
            unit.frameIndex++;
            if (unit.frameIndex >= animFrames[spriteId][2]) {
                if (layer == 0) {
                    unit.frameIndex = animFrames[spriteId][2] - 1;
                } else {
                    if (behaviorType == 6) {
                        tileIds[unit.tileRow * mapWidth + unit.tileColumn + 1] = 250;
                        tileIds[unit.tileRow * mapWidth + unit.tileColumn - 1] = 250;
                    }
                    restoreTile(unit, true);
                    unit.reset();
                    actionTimer = 0;
                }
            }
        }
    }

    /**
     * Used as the row stride of tileIds: index = row * mapWidth + column.
     */
    byte mapWidth;                // width of the current map in tiles
    Image[][] tileImages;       // tile sprite images per layer
    short[] tileIds;           // current tile data array

    /**
     * Direction 0, 1, 2 and 3 move the actor up, right, down and left by times steps; any other
     * value does nothing. Nothing happens unless TOKEN_MSG equals Checks.keyTable[5].
     */
    private void dispatchAction(Actor actor, byte dir, int times) {
        if (TOKEN_MSG != Checks.keyTable[5]) {
            return;
        }
        switch (dir) {
            case 0:
                moveUnitUpSteps(actor, times);
                break;
            case 1:
                moveUnitRightSteps(actor, times);
                break;
            case 2:
                moveUnitDownSteps(actor, times);
                break;
            case 3:
                moveUnitLeftSteps(actor, times);
                break;
            default:
                break;
        }
    }

    GameData    board;          // loaded map data
    Player[]    enemies;        // units addressed by codes 300 to 329
    Player[]    enemies2;       // units addressed by codes 330 and up

    Image[] effectImages2;      // extra effect images drawn for certain unit types
    boolean paused = false;

    /**
     * Per sprite index: column 0 is the direction mode, column 1 the part count and column 2 the
     * frame count. A null entry means the sprite is not loaded.
     */
    byte[][] animFrames;    // animation frame definitions
    /**
     * Per sprite index, per direction, the x, y and tile rows followed by the part order table.
     */
    byte[][] animData;      // animation frame data
    int actionTimer;

    int flagCombo;

    /**
     * Number of draws the attack still pauses on frame 1.
     */
    int chargeLeft;
    int    comboCooldown;
    /**
     * Incremented each time the facing-23 stance 7 animation reaches its end.
     */
    int    chargeCount = 0;

    /**
     * Indexed by board.heights; 0 and 1 select which marker image is shown.
     */
    byte[] equippedFlags;
    int comboCount2 = 0;

    /**
     * 0 or 1 selects the marker for units whose widths value is 0; flagB2 is passed to startAction
     * when it is 1.
     */
    byte flagA2;
    byte flagB2;

    /**
     * Starts at -1 and is read as an added sprite offset in stance 2.
     */
    int aimDirection = -1;
    int    comboCount = 0;
    /**
     * When set, facing 22 uses alternative sprites at +5 or +6, and behaviour 11 uses +2 in stance
     * 4.
     */
    boolean escapeBlocked = false;
    int tickCount = 0;
    static int instanceCount;
    int tick = 0;
    int comboCount3;

    /**
     * When set, facing 50 uses sprites 3 further on, and idle animation applies only to facing 50.
     */
    boolean loggedOut = false;
    /**
     * Set to 0 when a layer-0 attack animation ends.
     */
    int actionDelay = 20;

    /**
     * Compared with Checks.keyTable[5] at the start of dispatchAction.
     */
    public static int TOKEN_MSG = 57805;
}
