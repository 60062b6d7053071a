/*
 * Runs the pool game's per-tick turn logic and draws its status panels. `updateState` is a state
 * machine keyed on `actionCode`: each call reads the `keyState` bit mask, acts on it, and moves to
 * the next state. It walks from turn setup through cue aiming, spin and power entry to the shot,
 * which it writes into `ballPositions[0]`, plus the pause menu and several choice screens.
 * `drawPanels` reads the same static fields (`currentPlayer`, `doorCount`, `attempts`,
 * `ballsLeft`) to draw the panel sprites, the turn marker and the ball strip. All state is static,
 * so both methods share one copy per program.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so `updateState` and `drawPanels` always see the same values, whichever
 * instance is used.
 */
class PoolCanvas extends Canvas implements Runnable {
    private static boolean initialized;

    /**
     * Bit mask of inputs. Handlers set it to 0 after acting on a press, so later checks in the
     * same tick, and the next tick, do not react to it again.
     */
    public static int keyState;

    private static Font font;
    private static byte[] buffer;

    public static PoolMenu poolMenu;

    public static int level;
    public static int exitCode;
    public static Random random;
    public static SoundPlayer sound;

    private static int[] sinTable;

    public static int gameMode;
    public static int difficulty;
    public static int aiLevel;

    /**
     * Selects the case run by `updateState`. Values with no case here, such as 9, 12 or 31, make
     * `updateState` do nothing.
     */
    private static int actionCode;
    /**
     * Tick countdown used by cases 1, 7, 8 and 22. Case 0 and cases 7 and 26 load it with 25 to
     * make the next state wait.
     */
    private static int actionTimer;

    /**
     * Shot power. Case 6 builds it up, case 10 sets or caps it and scales the cue ball's velocity
     * by it, and case 2 clears it for the next turn.
     */
    private static int aimOffset;
    private static int animTick;
    private static int previousScreen;
    private static int lastPlayer;
    public static int currentPlayer;
    private static int actionCounter;

    public static boolean[] flags = new boolean[3];
    private static int cooldown;
    private static int attempts;
    /**
     * Per-player tallies. Entries 0 and 1 count shots, entries 4 and 5 hold entries 2 and 3 as
     * percentages of those counts, and entries 6 and 7 are adjusted in case 27.
     */
    public static int[] stats;
    /**
     * Per-player ball-group choice, set in pairs in case 27 (one player gets 0, the other 1). Case
     * 2 uses it to count the player's remaining balls, and `drawPanels` uses it as the icon index,
     * drawing nothing when it is outside 0–2.
     */
    private static int[] doorCount = { 0, 0 };
    /**
     * Vertical spin offset applied to the cue ball. Case 4 moves it and case 10 turns it into
     * `ballPositions[0][14]`.
     */
    private static int aimDy;
    /**
     * Raw counter behind `aimDy`. It is snapped back together with `aimDy` whenever the offset is
     * clamped, so it never runs past the edge.
     */
    private static int aimYRaw;
    private static int aimDx;
    private static int aimXRaw;
    /**
     * Nonzero (±128) selects one special shot. Left and right inputs set its sign, and case 10
     * halves the shot power when it is set.
     */
    private static int blockSize;

    /**
     * Nonzero (64) selects the other special shot. Case 10 then writes a value into
     * `ballPositions[0][5]`.
     */
    private static int count;

    /**
     * Counts consecutive ticks spent pressing the spin point into its top or bottom edge.
     */
    private static int limitTicks;

    /**
     * Characters drawn by `drawPanels` for the `attempts` counter. Only the first two are written
     * there.
     */
    private static char[] digitBuffer;

    /**
     * Cue direction on a 512-step circle. Every change is masked with 511 so it wraps instead of
     * leaving 0–511.
     */
    private static int heading;

    private static int frame;

    private static int musicPos;
    private static int musicTick;

    private static int nextMenu = 2;

    private static int animState;

    private static int player;
    private static int hitCount;

    private static int hitTimer;

    private static int accel;
    private static int enemyCount;
    private static int cursor;
    private static boolean aiOn;
    private static int lastShot;
    private static int colorIdx;
    private static int idleTicks;
    private static int hintOn;
    private static int menuTimer;

    private static boolean finished2;
    private static boolean autoMode;
    private static int ballsLeft;
    private static int chosenCount;
    private static int[] ballStates;
    /**
     * Per-ball int arrays for 16 balls, with ball 0 as the cue ball. Entries 0–2 hold 16.16
     * fixed-point coordinates, and only balls whose entry 21 is nonzero are counted as remaining
     * in case 2.
     */
    private static int[][] ballPositions;
    private static int currentFrame;
    private static int frameIndex;

    /**
     * Per-frame records of rounded positions, indexed by `currentFrame`, which cases 16 and 32
     * wrap within 0–23.
     */
    private static short[][] trails;
    private static int[] angles;

    private static int animFrame;
    private static int animTimer;
    private static int bestDist;

    private static int bestAngle;

    private static int aiTarget;
    public static int[] gridSize;

    private static int cueLocked;

    private static byte[] iconData;

    private static byte[] hudData;

    private static Image iconsImage;

    private static Image helpImage;

    private static Image bulletImage;

    private static int[] menuItems = new int[6];

    private static int menuCount;

    /**
     * Parameter array handed to `chooseTarget` in case 2. Case 7 hands over `gridSize` instead,
     * whose entries 4 and 8 are also read directly.
     */
    private static int[] defaultLevel = {
            10, 3, 100, 100, 0, 1, 1, 100, 12
    };

    private static int dirty;

    private static int[] dirtyBuf = new int[32];

    /**
     * Advances the state machine by one tick. It returns early only when a menu choice leaves the
     * game through `setState(1)`.
     */
    private static void updateState() {
        switch (actionCode) {
            case 0:
                keyState = 0;
                animState = player;
                // When `gameMode` is 1 and the turn changed hands since the last setup, case 1
                // waits 25 ticks before continuing.
                if (gameMode == 1 && currentPlayer != lastPlayer) {
                    actionTimer = 25;
                } else {
                    actionTimer = 0;
                }

                ++actionCode;
                break;
            case 1:
                animState = player;
                actionTimer--;
                // With `aiLevel` 0, only `cursor` 4 sends the turn to cue-ball placement in case
                // 11. Other levels go there for any `cursor` from 1 to 4.
                if (actionTimer < 0) {
                    if (aiLevel == 0) {
                        if (cursor == 4) {
                            actionCode = 11;
                            actionTimer = 25;
                        } else {
                            ++actionCode;
                        }
                    } else if (cursor > 0 && cursor < 5) {
                        actionCode = 11;
                        actionTimer = 25;
                    } else {
                        ++actionCode;
                    }
                }
                break;
            case 2:
                animState = player;
                cursor = 0;
                aimOffset = 0;
                // The zero checks avoid a division by zero before any shot is taken. For example,
                // 8 shots with 6 counted in `stats[2]` give `stats[4]` = 600 / 8 = 75.
                if (stats[0] > 0) {
                    stats[4] = stats[2] * 100 / stats[0];
                } else {
                    stats[4] = 0;
                }

                if (stats[1] > 0) {
                    stats[5] = stats[3] * 100 / stats[1];
                } else {
                    stats[5] = 0;
                }

                if (aiLevel == 0 || aiLevel == 1) {
                    int remaining = 0;
                    // Counts balls 1–15 still in play that belong to this player's group. A
                    // negative group counts every ball whose entry 17 is not 255, and if none
                    // remain `colorIdx` becomes 255.
                    colorIdx = doorCount[currentPlayer];

                    for (int ball = 1; ball < 16; ++ball) {
                        if (ballPositions[ball][21] != 0
                                && (colorIdx < 0 && ballPositions[ball][17] != 255 || ballPositions[ball][17] == colorIdx)) {
                            ++remaining;
                        }
                    }

                    if (remaining == 0) {
                        colorIdx = 255;
                    }
                } else {
                    colorIdx = ballsLeft;
                }

                lastPlayer = currentPlayer;
                // In `gameMode` 0, player 1's turn is played automatically: it waits `gridSize[8]`
                // ticks in case 7 and then aims there.
                if (gameMode == 0 && currentPlayer == 1) {
                    actionTimer = gridSize[8];
                    actionCode = 7;
                    hitCount = -1;
                } else {
                    // Points the cue from the cue ball's whole-unit position, with y negated
                    // before the `atan2Approx` call, then wraps the result to 0–511.
                    heading = atan2Approx(ballPositions[0][0] >> 8, -(ballPositions[0][1] >> 8)) & '\u01ff';
                    // In `gameMode` 0 a suggested shot is prepared only when
                    // `PoolMenu.optionFlags` bit 4 is clear. Otherwise aiming starts directly in
                    // case 3.
                    if (gameMode != 0 || (PoolMenu.optionFlags & 4) != 0) {
                        actionCode++;
                        break;
                    }

                    int target = chooseTarget(defaultLevel);
                    // A nonnegative target means a suggestion was found. `tracePath` gets
                    // `bestAngle`, case 33 waits for a confirm press, and the sign of the cue
                    // ball's y picks `animState` 5 or 6.
                    if (target >= 0) {
                        tracePath(bestAngle, isqrt(animTimer) - 6);
                        if (ballPositions[0][1] < 0) {
                            animState = 5;
                        } else {
                            animState = 6;
                        }

                        actionCode = 33;
                    } else {
                        ++actionCode;
                    }
                }
                break;
            case 3:
                // 큐를 방향을 정함
                animState = player;
                if ((keyState & 2) != 0) {
                    // `enemyCount` counts ticks the turn key has been held. Turning happens on the
                    // first tick and then from the fourth on, which leaves a short pause so a tap
                    // moves one step.
                    ++enemyCount;
                    if (enemyCount > 3 || enemyCount == 1) {
                        ++accel;
                        if (accel > 16) {
                            accel = 16;
                        }

                        // The step grows with `accel` (0–16). In `animState` 0 it is
                        // (accel/8+1)*2, at most 6. Otherwise it is (accel/4+1)*2, so at `accel`
                        // 16 the heading jumps 10 of 512 units per tick.
                        if (animState == 0) {
                            heading += (accel / 8 + 1) * 2;
                        } else {
                            heading += (accel / 4 + 1) * 2;
                        }

                        heading &= 511;
                    }
                } else if ((keyState & 1) != 0) {
                    ++enemyCount;
                    if (enemyCount > 3 || enemyCount == 1) {
                        ++accel;
                        if (accel > 16) {
                            accel = 16;
                        }

                        if (animState == 0) {
                            heading -= (accel / 8 + 1) * 2;
                        } else {
                            heading -= (accel / 4 + 1) * 2;
                        }

                        heading &= 511;
                    }
                } else {
                    accel = 0;
                    enemyCount = 0;
                }

                // Bits 4 and 8 step the view state within 0–2 and store it in `player`, so it is
                // restored at the start of later states and turns.
                if ((keyState & 4) != 0) {
                    --animState;
                    if (animState < 0) {
                        animState = 0;
                    }

                    player = animState;
                    keyState = 0;
                }

                if ((keyState & 8) != 0) {
                    ++animState;
                    if (animState > 2) {
                        animState = 2;
                    }

                    player = animState;
                    keyState = 0;
                }

                // Either bit of mask 80 confirms the direction and moves on to spin entry in case
                // 4.
                if ((keyState & 80) != 0) {
                    limitTicks = 0;
                    ++actionCode;
                    keyState = 0;
                }

                // Opens the pause menu (case 16). `previousScreen` remembers this state so the
                // menu's resume option can return to it.
                if ((keyState & 32) != 0) {
                    previousScreen = actionCode;
                    buildItemList();
                    actionCode = 16;
                    keyState = 0;
                }
                break;
            case 4:
                // While a special shot is selected, the normal spin movement is skipped. Bit 8
                // cancels the `blockSize` shot and bit 4 cancels the `count` shot, and both reset
                // `limitTicks`.
                if (blockSize != 0) {
                    if ((keyState & 1) != 0 && blockSize < 0) {
                        blockSize = -blockSize;
                    }

                    if ((keyState & 2) != 0 && blockSize > 0) {
                        blockSize = -blockSize;
                    }

                    if ((keyState & 8) != 0) {
                        blockSize = 0;
                        limitTicks = 0;
                    }
                } else if (count != 0) {
                    if ((keyState & 4) != 0) {
                        count = 0;
                        limitTicks = 0;
                    }
                } else {
                    // the hit point stays within a circle of radius 8
                    int atLimit = 0;
                    // Each axis is clamped against the other axis's current value, so the allowed
                    // x range narrows as `aimDy` grows.
                    if ((keyState & 1) != 0) {
                        --aimXRaw;
                        aimDx = aimXRaw / 1;
                        int limit = -isqrt(64 - aimDy * aimDy);
                        if (aimDx < limit) {
                            aimDx = limit;
                            aimXRaw = limit * 1;
                        }
                    }

                    if ((keyState & 2) != 0) {
                        ++aimXRaw;
                        aimDx = aimXRaw / 1;
                        int limit = isqrt(64 - aimDy * aimDy);
                        if (aimDx > limit) {
                            aimDx = limit;
                            aimXRaw = limit * 1;
                        }
                    }

                    if ((keyState & 4) != 0) {
                        ++aimYRaw;
                        aimDy = aimYRaw / 1;
                        int limit = isqrt(64 - aimDx * aimDx);
                        if (aimDy > limit) {
                            aimDy = limit;
                            aimYRaw = limit * 1;
                            atLimit = 1;
                        }
                    }

                    if ((keyState & 8) != 0) {
                        --aimYRaw;
                        aimDy = aimYRaw / 1;
                        int limit = -isqrt(64 - aimDx * aimDx);
                        if (aimDy < limit) {
                            aimDy = limit;
                            aimYRaw = limit * 1;
                            atLimit = 1;
                        }
                    }

                    // holding against the edge for a few ticks switches to a special shot
                    if (atLimit != 0) {
                        ++limitTicks;
                        if (limitTicks > 4) {
                            if ((keyState & 4) != 0) {
                                blockSize = 128;
                            } else {
                                count = 64;
                            }
                        }
                    } else {
                        limitTicks = 0;
                    }
                }

                if ((keyState & 80) != 0) {
                    actionCode++;
                    keyState = 0;
                }

                // Bit 32 goes back to direction aiming and keeps the spin values entered so far.
                if ((keyState & 32) != 0) {
                    actionCode = 3;
                    keyState = 0;
                }
                break;
            case 5:
                // Confirming enters power charging, which restarts from zero power and zero
                // growth.
                if ((keyState & 80) != 0) {
                    actionCode++;
                    animTick = 0;
                    aimOffset = 0;
                    keyState = 0;
                }

                if ((keyState & 32) != 0) {
                    limitTicks = 0;
                    actionCode = 4;
                    keyState = 0;
                }
                break;
            case 6:
                // 게임화면에서 파워 정하는 곳
                if ((keyState & 80) != 0) {
                    // A manual release divides the charged value by 4, with a minimum of 2.
                    aimOffset /= 4;
                    if (aimOffset < 2) {
                        aimOffset = 2;
                    }

                    actionCode = 10;
                    keyState = 0;
                } else {
                    // Power grows by an increasing step (0, 1, 2, … up to 16). After 10 ticks it
                    // is 45, which a release turns into 11. Without a release it passes 240 after
                    // 24 ticks at 248 and fires automatically with 62.
                    aimOffset += animTick;
                    animTick++;
                    if (animTick > 16) {
                        animTick = 16;
                    }

                    if (aimOffset >= 240) {
                        aimOffset /= 4;
                        actionCode = 10;
                    }
                }
                break;
            case 7:
                if ((keyState & 32) != 0) {
                    previousScreen = actionCode;
                    buildItemList();
                    actionCode = 16;
                } else {
                    // When the countdown reaches zero, the automatic player's aim comes from
                    // `chooseTarget(gridSize)` through `bestAngle`, followed by a 25-tick pause in
                    // case 8.
                    --actionTimer;
                    if (actionTimer == 0) {
                        chooseTarget(gridSize);
                        heading = bestAngle;
                        actionTimer = 25;
                        ++actionCode;
                        hitCount = -1;
                    }
                }
                break;
            case 8:
                if ((keyState & 32) != 0) {
                    previousScreen = actionCode;
                    buildItemList();
                    actionCode = 16;
                } else {
                    --actionTimer;
                    if (actionTimer == 0) {
                        actionCode = 10;
                    }
                }
                break;
            case 10:
                // Shoot event trigger할 수 있는 곳.
                if (gameMode == 0 && currentPlayer == 1) {
                    if (aiOn) {
                        aimOffset = 60;
                    } else {
                        if (aiTarget < 0) {
                            aimOffset = 60;
                        } else {
                            // Power combines `isqrt(bestDist)` weighted by 256 + (256 -
                            // (`animFrame` >> 8)) over 256 with a distance term from `animTimer`,
                            // then adds 4.
                            int power = isqrt(bestDist) * (256 + (256 - (animFrame >> 8))) >> 8;

                            int distTerm = isqrt(animTimer) >> 4;

                            aimOffset = 4 + distTerm + (power >> 4);
                        }

                        // `gridSize[4]` adds random error above power 8. A negative value lowers
                        // power and a positive one raises it, by (random & 63) modulo its
                        // magnitude.
                        if (gridSize[4] != 0 && aimOffset > 8) {
                            if (gridSize[4] < 0) {
                                aimOffset -= (random.nextInt() & 63) % -gridSize[4];
                            } else {
                                aimOffset += (random.nextInt() & 63) % gridSize[4];
                            }
                        }
                    }

                    if (aimOffset >= 60) {
                        aimOffset = 60;
                    }

                    aimDy = 0;
                    aimDx = 0;
                    aimYRaw = 0;
                    aimXRaw = 0;
                    blockSize = 0;
                    count = 0;
                }

                // Either special shot cancels any spin entered.
                if (blockSize != 0 || count != 0) {
                    aimDy = 0;
                    aimDx = 0;
                    aimYRaw = 0;
                    aimXRaw = 0;
                }

                SoundPlayer.playSound(0, false);
                ++stats[0 + currentPlayer];

                if (blockSize != 0) {
                    // The `blockSize` shot uses half power, for example 40 becomes 20.
                    aimOffset = aimOffset * 30 / 60;
                }

                // 0 번째 공의 궤적을 셋팅
                int angle = -heading & 511;
                // Spin becomes velocity terms scaled by 64/35. For example, power 20 with `aimDy`
                // 8 gives 20*8*64/35 = 292.
                ballPositions[0][14] = aimOffset * aimDy * 8 * 8 / 35;
                ballPositions[0][15] = aimOffset * aimDx * 8 * 8 / 35;
                ballPositions[0][16] = blockSize;
                ballPositions[0][9] = sinTable[angle & 511];
                // Adding 128, a quarter of the 512-step circle, reads the table a quarter turn
                // ahead of entry 9, and both are then scaled by power into entries 3 and 4.
                ballPositions[0][10] = sinTable[angle + 128 & 511];
                ballPositions[0][3] = ballPositions[0][9] * aimOffset;
                ballPositions[0][4] = ballPositions[0][10] * aimOffset;

                if (count != 0) {
                    // For example, power 30 stores 10 << 16, that is 10 in 16.16 fixed point.
                    ballPositions[0][5] = aimOffset / 3 << 16;
                }

                ballPositions[0][22] = 1;

                // Entry 24 is cleared on every ball before the shot starts.
                for (int ball = 0; ball < 16; ++ball) {
                    ballPositions[ball][24] = 0;
                }

                // Clears all aiming inputs so the next turn starts fresh, then hands off to state
                // 12.
                aimDy = 0;
                aimDx = 0;
                aimYRaw = 0;
                aimXRaw = 0;
                blockSize = 0;
                count = 0;
                musicPos = 0;
                cueLocked = 1;
                hitTimer = 0;
                animState = 7;
                actionCode = 12;
                currentFrame = 0;
                frameIndex = -1;
                chosenCount = 0;
                lastShot = -1;
                break;
            case 11:
                // The automatic player places the cue ball with `findBestPlacement` and goes
                // straight to turn setup.
                if (gameMode == 0 && currentPlayer == 1) {
                    findBestPlacement();
                    moveCursorTo(ballPositions[0][0], ballPositions[0][1]);
                    actionCode = 2;
                } else {
                    animState = 0;
                    int x = ballPositions[0][0];
                    int y = ballPositions[0][1];
                    if ((keyState & 1) != 0) {
                        // 262144 is 4 << 16, so each tick moves the cue ball 4 whole units in
                        // 16.16 fixed point.
                        x -= 262144;
                    }

                    if ((keyState & 2) != 0) {
                        x += 262144;
                    }

                    if ((keyState & 8) != 0) {
                        y -= 262144;
                    }

                    if ((keyState & 4) != 0) {
                        y += 262144;
                    }

                    // The move is applied only when `placementStatus` returns 0 for the new spot.
                    // Otherwise the ball stays where it was.
                    if (placementStatus(0, x, y) == 0) {
                        moveCursorTo(x, y);
                    }

                    if ((keyState & 80) != 0) {
                        actionCode = 2;
                        keyState = 0;
                    }
                }

                // 16.16 fixed-point position rounded to whole units
                trails[currentFrame][0] = (short) (ballPositions[0][0] + 32768 >> 16);
                trails[currentFrame][1] = (short) (ballPositions[0][1] + 32768 >> 16);
                trails[currentFrame][2] = (short) (ballPositions[0][2] + 32768 >> 16);
                trails[currentFrame][48] = 0;
                break;
            case 16:
                if ((keyState & 80) != 0) {
                    SoundPlayer.playSound(2, false);
                    keyState = 0;
                    // The entry under the menu cursor selects the action, so the order built by
                    // `buildItemList` decides what each cursor position does.
                    switch (menuItems[actionCounter]) {
                        case 0:
                        case 7:
                            // When `frame` is nonzero, resume instead leaves the game, with
                            // `nextMenu` chosen by `gameMode` and `frame`. The return skips the
                            // cursor handling below.
                            if (frame != 0) {
                                if (gameMode == 0) {
                                    if (frame == 2) {
                                        PoolMenu.reset();
                                        nextMenu = 11;
                                    } else {
                                        nextMenu = 5;
                                    }
                                } else {
                                    nextMenu = 2;
                                }
                                exitCode = 2;
                                setState(1);

                                return;
                            }

                            actionCode = previousScreen;
                            break;
                        case 1:
                            actionCounter = 0;
                            actionCode = 25;
                            break;
                        case 2:
                            resetGame();
                            break;
                        case 3:
                            actionCode = 19;
                            break;
                        case 4:
                            // Steps `currentFrame` forward, wrapping at 24. Case 32 steps it back
                            // on exit.
                            musicPos = 0;
                            musicTick = 10;
                            animState = 7;
                            ++currentFrame;
                            if (currentFrame == 24) {
                                currentFrame = 0;
                            }

                            actionCode = 32;
                            break;
                        case 5:
                            actionCode = 17;
                            break;
                        case 6:
                            clearTally();
                            loadLevel();
                            actionCode = 18;
                            break;
                        default:
                            break;
                    }
                }

                // The cursor stays within 0 to `menuCount` - 1.
                if ((keyState & 4) != 0 && actionCounter > 0) {
                    --actionCounter;
                    keyState = 0;
                }

                if ((keyState & 8) != 0 && actionCounter < menuCount - 1) {
                    ++actionCounter;
                    keyState = 0;
                }
                break;
            case 17:
                if ((keyState & 80) != 0) {
                    SoundPlayer.playSound(2, false);
                    keyState = 0;
                    // Outside `gameMode` 0, `nextMenu` keeps its previous value before leaving.
                    if (gameMode == 0 && flags[2]) {
                        PoolMenu.reset();
                        nextMenu = 11;
                    } else if (gameMode == 0) {
                        nextMenu = 5;
                    }

                    exitCode = 2;
                    setState(1);

                    return;
                }

                if ((keyState & 32) != 0) {
                    SoundPlayer.playSound(2, false);
                    keyState = 0;
                    buildItemList();
                    actionCode = 16;
                }
                break;
            case 20:
                if ((keyState & 80) != 0) {
                    SoundPlayer.playSound(2, false);
                    keyState = 0;
                    actionCode = 0;
                }
                break;
            case 21:
                if ((keyState & 80) != 0) {
                    SoundPlayer.playSound(2, false);
                    keyState = 0;
                    buildItemList();
                    actionCode = 16;
                }
                break;
            case 22:
                --actionTimer;
                if (actionTimer == 0) {
                    buildItemList();
                    actionCode = 16;
                }
                break;
            case 23:
                // Waits until `cooldown` goes negative, then plays sound 3 once and moves on.
                --cooldown;
                if (cooldown < 0) {
                    SoundPlayer.playSound(3, false);
                    ++actionCode;
                }
                break;
            case 24:
                if ((keyState & 80) != 0) {
                    keyState = 0;
                    buildItemList();
                    actionCode = 16;
                }
                break;
            case 25:
                // Moves in steps of two and stops at 6.
                if ((keyState & 4) != 0 && actionCounter > 0) {
                    --actionCounter;
                    --actionCounter;
                    keyState = 0;
                }

                if ((keyState & 8) != 0 && actionCounter < 6) {
                    ++actionCounter;
                    ++actionCounter;
                    keyState = 0;
                }

                if ((keyState & 80) != 0) {
                    keyState = 0;
                    buildItemList();
                    actionCode = 16;
                }
                break;
            case 26:
                if ((keyState & 80) != 0) {
                    keyState = 0;
                    actionTimer = 25;
                    actionCode = 11;
                }
                break;
            case 27:
                if ((keyState & 4) != 0 && actionCounter > 0) {
                    --actionCounter;
                    keyState = 0;
                }

                if ((keyState & 8) != 0 && actionCounter < 1) {
                    ++actionCounter;
                    keyState = 0;
                }

                if ((keyState & 80) != 0) {
                    // For each chosen ball, a state below 2 costs one point and a state equal to
                    // the chosen group gives it back. A non-matching ball below 2 therefore loses
                    // one, and states of 2 or more are unchanged.
                    for (int i = 0; i < chosenCount; ++i) {
                        if (ballStates[i] < 2) {
                            --stats[6 + currentPlayer];
                        }

                        if (ballStates[i] == actionCounter) {
                            ++stats[6 + currentPlayer];
                        }
                    }

                    doorCount[currentPlayer] = actionCounter;
                    // XOR with 1 gives the opponent the other group, 0 for 1 and 1 for 0.
                    doorCount[currentPlayer ^ 1] = actionCounter ^ 1;
                    keyState = 0;
                    actionCode = 0;
                }
                break;
            case 28:
                if ((keyState & 4) != 0 && actionCounter > 0) {
                    --actionCounter;
                    keyState = 0;
                }

                if ((keyState & 8) != 0 && actionCounter < 2) {
                    ++actionCounter;
                    keyState = 0;
                }

                if ((keyState & 80) != 0) {
                    if (actionCounter == 0) {
                    }

                    // Option 1 reloads the table, and option 2 also passes the turn. `cursor` 4
                    // makes case 1 route to cue-ball placement.
                    if (actionCounter == 1) {
                        loadLevel();
                        cursor = 4;
                    }

                    if (actionCounter == 2) {
                        loadLevel();
                        cursor = 4;
                        lastPlayer = currentPlayer;
                        currentPlayer ^= 1;
                    }

                    // If entry 21 of the cue ball is zero at this point, `placeStartingUnit` runs
                    // and placement is forced.
                    if (ballPositions[0][21] == 0) {
                        finished2 = true;
                        autoMode = true;
                        placeStartingUnit();
                        cursor = 4;
                    }

                    keyState = 0;
                    actionCode = 0;
                }
                break;
            case 29:
                if ((keyState & 4) != 0 && actionCounter > 0) {
                    --actionCounter;
                    keyState = 0;
                }

                if ((keyState & 8) != 0 && actionCounter < 1) {
                    ++actionCounter;
                    keyState = 0;
                }

                if ((keyState & 80) != 0) {
                    if (actionCounter == 0) {
                        idleTicks = 1;
                    }

                    keyState = 0;
                    actionCode = 0;
                }
                break;
            case 30:
                if ((keyState & 4) != 0 && actionCounter > 0) {
                    --actionCounter;
                    keyState = 0;
                }

                if ((keyState & 8) != 0 && actionCounter < 1) {
                    ++actionCounter;
                    keyState = 0;
                }

                if ((keyState & 80) != 0) {
                    // Option 0 passes the turn to the other player.
                    if (actionCounter == 0) {
                        lastPlayer = currentPlayer;
                        currentPlayer ^= 1;
                    }

                    keyState = 0;
                    actionCode = 0;
                }
                break;
            case 32:
                if ((keyState & 80) != 0) {
                    // Confirm cycles `animState` through 7–14, wrapping back to 7.
                    ++animState;
                    if (animState > 14) {
                        animState = 7;
                    }

                    keyState = 0;
                }

                if ((keyState & 32) != 0) {
                    --currentFrame;
                    if (currentFrame < 0) {
                        currentFrame = 23;
                    }

                    buildItemList();
                    actionCode = 16;
                    animState = player;
                }
                break;
            case 33:
                if ((keyState & 80) != 0) {
                    animState = player;
                    actionCode = 3;
                    keyState = 0;
                }
                break;
            default:
                break;
        }

    }

    /**
     * Draws the status panels whose top edge is at y. Each sprite is cut from an atlas by setting
     * the clip to its size and offsetting the image by its source x and y. Anchor 20 is TOP|LEFT,
     * and `& 255` reads the signed bytes as 0–255.
     */
    private static void drawPanels(Graphics graphics, int y) {
        if (gameMode != 3) {
            // each HUD sprite is 4 bytes: width, height, source x, source y
            int x = 1;
            int frameOffset = 0 << 2;
            graphics.setClip(x, y, hudData[frameOffset + 0] & 255, hudData[frameOffset + 1] & 255);
            graphics.drawImage(bulletImage, x - (hudData[frameOffset + 2] & 255), y - (hudData[frameOffset + 3] & 255), 20);
            if (difficulty == 1 || aiLevel != 2) {
                int icon = doorCount[0];
                // During this player's turn, when `hintOn` is set and `menuTimer` is 0, icon 2
                // replaces the player's group icon.
                if (hintOn != 0 && menuTimer == 0 && currentPlayer == 0) {
                    icon = 2;
                }

                if (icon >= 0 && icon < 3) {
                    // The left icon sits 2 pixels right of the left panel. The right icon is
                    // mirrored against the 240-pixel right edge.
                    int iconX = 1 + (hudData[0] & 255) + 2;
                    int iconOffset = icon << 2;
                    graphics.setClip(iconX, y, iconData[iconOffset + 0] & 255, iconData[iconOffset + 1] & 255);
                    graphics.drawImage(iconsImage, iconX - (iconData[iconOffset + 2] & 255), y - (iconData[iconOffset + 3] & 255), 20);
                }
            }

            if (difficulty != 1) {
                int rightOffset = 1 << 2;
                int rightX = 240 - ((hudData[rightOffset + 0] & 255) + 1);
                graphics.setClip(rightX, y, hudData[rightOffset + 0] & 255, hudData[rightOffset + 1] & 255);
                graphics.drawImage(bulletImage, rightX - (hudData[rightOffset + 2] & 255), y - (hudData[rightOffset + 3] & 255), 20);
                if (aiLevel != 2) {
                    int icon = doorCount[1];
                    if (hintOn != 0 && menuTimer == 0 && currentPlayer == 1) {
                        icon = 2;
                    }

                    if (icon >= 0 && icon < 3) {
                        int iconOffset = icon << 2;
                        int iconX = 240 - (1 + (hudData[4] & 255) + (iconData[iconOffset + 0] & 255) + 2);
                        graphics.setClip(iconX, y, iconData[iconOffset + 0] & 255, iconData[iconOffset + 1] & 255);
                        graphics.drawImage(iconsImage, iconX - (iconData[iconOffset + 2] & 255), y - (iconData[iconOffset + 3] & 255), 20);
                    }
                }
            } else {
                // With `difficulty` 1, `attempts` is drawn as two digits right-anchored at x 238
                // (anchor 24 is TOP|RIGHT): 7 shows as " 7" and 23 as "23".
                int textX = 238;
                graphics.setGrayScale(255);
                graphics.setFont(font);
                graphics.setClip(0, 0, 240, 300);
                if (attempts >= 10) {
                    digitBuffer[0] = (char) (attempts / 10 + 48);
                } else {
                    digitBuffer[0] = ' ';
                }
                digitBuffer[1] = (char) (attempts % 10 + 48);
                graphics.drawChars(digitBuffer, 0, 5, textX, y, 24);
            }

            // marker under the player whose turn it is
            int markerOffset = 2 << 2;
            int markerX;
            if (currentPlayer == 0) {
                markerX = 1;
            } else {
                markerX = 240 - ((hudData[markerOffset + 0] & 255) + 1);
            }

            graphics.setClip(markerX, y + (hudData[1] & 255),
                    hudData[markerOffset + 0] & 255, hudData[markerOffset + 1] & 255);
            graphics.drawImage(bulletImage, markerX - (hudData[markerOffset + 2] & 255),
                    y + (hudData[1] & 255)
                            - (hudData[markerOffset + 3] & 255), 20);
        }

        if (difficulty != 1 && aiLevel == 2) {
            // Three 18-pixel cells centred on a 240-wide area start at (240 - 54) / 2 = 93. The
            // clip shows only that window, and the strip image slides so that cell `ballsLeft` - 1
            // lands under the highlight.
            int cell = 18;
            int stripX = (240 - cell * 3) / 2;
            graphics.setClip(stripX - 1, 0, cell * 3 + 1, 300);
            graphics.setGrayScale(255);
            // Above 7 the highlight moves right instead. For example, `ballsLeft` 9 highlights at
            // 128, and the image drawn at 129 - 8*18 = -15 puts cell 8 at 129.
            if (ballsLeft > 7) {
                graphics.fillRect(stripX - 1 + (ballsLeft - 7) * cell, y - 1,
                        cell + 1, cell + 1);
                stripX += (ballsLeft - 7) * cell;
            } else {
                graphics.fillRect(stripX - 1, y - 1, cell + 1, cell + 1);
            }

            graphics.drawImage(helpImage, stripX - (ballsLeft - 1) * cell, y, 20);
        }

    }
}
