/*
 * Lays out pool balls for a new rack or a table-driven puzzle level and plans the computer
 * player's shots, with every method working on shared static state. loadLevel fills ballPositions
 * with x and y in 16.16 fixed point plus per-ball code fields, and copies rounded positions into
 * the current frames row. It must run before the planning methods, which read that array.
 * scoreMove rates one target ball and aim point, using isBlocked for clear paths and
 * findBoundaryHits for one-cushion routes, and keeps the lowest score in animFrame with its shot
 * in bestAngle, aiTarget and related fields; chooseEscape writes a plain fallback into the same
 * fields, and tracePath turns an angle into a bouncing polyline in dirtyBuf.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

class GameMidlet extends Canvas implements Runnable {
    private static byte[] buffer;
    public static boolean finished;
    public static Random random;
    /**
     * Always indexed with & 511, so a full turn is 512 steps; the cosine is read 128 steps (a
     * quarter turn) ahead of the sine.
     */
    private static int[] sinTable;
    public static int difficulty;
    public static int aiLevel;
    private static int cursorX;
    private static int cursorY;
    public static int menuIndex;
    private static int attempts;
    private static int ballCount;
    public static int[] stats;
    private static int[] doorCount = {0, 0};
    private static int aimDy;
    private static int aimYRaw;
    private static int aimDx;
    private static int aimXRaw;
    private static int blockSize;
    private static int count;
    /**
     * Filled by loadLevel in puzzle mode with two blanks, a slash and the menu entry's
     * attackThresholds value written as up to two ASCII digits.
     */
    private static char[] digitBuffer;
    private static int heading;
    private static int frame;
    private static short[] frameCodes;
    /**
     * Indexed by menuIndex; loadLevel copies the entry into doorCount[0] for puzzle levels.
     */
    private static int[] dirDeltas = {0, 255, 0, 255, 0, 255, 0, -1, 0, 255, 0, 0, 255, 1, 1, 0, 0, 0, 0, 1, 1};
    /**
     * Indexed by menuIndex; loadLevel prints the entry into digitBuffer, which has room for only
     * two digits.
     */
    private static int[] attackThresholds = {4, 3, 4, 3, 5, 3, 10, 12, 12, 3, 6, 12, 5, 6, 4, 5, 10, 8, 10, 15, 12};
    private static int animState;
    private static int player;
    private static int hitCount;
    private static int cursor;
    private static boolean aiOn;
    private static int idleTicks;
    private static int hintOn;
    private static int menuTimer;
    private static boolean finished2;
    private static boolean autoMode;
    private static int ballsLeft;
    /**
     * One row of 27 ints per ball, ball 0 being the cue ball: [0] and [1] are x and y in 16.16
     * fixed point, [17] and [25] are codes from colorCodes and patternTable or from a level
     * record, and [21] is nonzero while the ball takes part; every loop here skips balls whose
     * [21] is 0.
     */
    private static int[][] ballPositions;
    private static int frameIndex;
    /**
     * Each row holds three shorts per ball, the rounded whole-unit values of fields [0], [1] and
     * [2]; -32768 in the first slot marks a ball that is out of play.
     */
    private static short[][] frames;
    /**
     * Holds up to four x,y pairs of cushion points, written by findBoundaryHits and read by
     * scoreMove.
     */
    private static int[] angles;
    /**
     * Lowest score seen by scoreMove, where lower is better; a search needs it set high first,
     * because only a strictly lower score replaces it.
     */
    private static int animFrame;
    /**
     * Squared travel length of the cue ball, in whole units, for the shot currently kept.
     */
    private static int animTimer;
    /**
     * Squared distance from the target to its aim point for the kept shot; chooseEscape sets it to
     * 0.
     */
    private static int bestDist;
    private static int bestAngle;
    private static int aiTarget;
    private static int bestAimKind;
    private static int bestX;
    private static int bestY;
    private static int flagged;
    /**
     * In puzzle mode, angleTable[menuIndex] is the offset of the level record, which starts with a
     * ball count followed by one x, y, kind triple per ball.
     */
    private static int[] angleTable;
    private static int menuCount;
    /**
     * Per-ball codes indexed by ball number, one row per aiLevel; row 2 has 10 entries for the
     * nine-ball diamond, and loadLevel overwrites its slots 2-4 and 6-9 with a shuffle that stays
     * in place across calls.
     */
    private static int[][] colorCodes = {{254, 0, 1, 1, 0, 255, 0, 1, 0, 1, 1, 0, 1, 0, 1, 0},
            {254, 0, 1, 1, 0, 255, 0, 1, 1, 0, 0, 0, 1, 0, 1, 1}, {254, 1, 6, 7, 4, 255, 3, 2, 8, 5}};
    /**
     * Same layout as colorCodes and copied into field [25]; row 2 receives the same shuffled
     * values.
     */
    private static int[][] patternTable = {{0, 3, 1, 1, 3, 8, 3, 1, 3, 1, 1, 3, 1, 3, 1, 3},
            {0, 15, 3, 2, 10, 8, 12, 6, 1, 11, 13, 9, 5, 14, 7, 4}, {0, 1, 6, 7, 4, 9, 3, 2, 8, 5}};
    /**
     * Bit flags; tracePath sets the bit of value 2 after rebuilding the polyline.
     */
    private static int dirty;
    /**
     * x,y pairs of the aim polyline built by tracePath; 32 ints hold 16 points.
     */
    private static int[] dirtyBuf = new int[32];
    private static int lineCount;

    /**
     * Draws a stepped wedge of 1-pixel-wide vertical bars, each 2 pixels shorter and 1 pixel lower
     * than the last, with step as the horizontal move; e.g. length 5 draws bars of 5, 3 and 1.
     */
    private static void drawSlantV(Graphics graphics, int x, int y, int length, int step) {
        for (int len = length; len > 0; len -= 2) {
            graphics.fillRect(x, y, 1, len);
            x += step;
            y++;
        }
    }

    /**
     * Horizontal twin of drawSlantV: rows shrink by 2 and move 1 pixel right, with step as the
     * vertical move.
     */
    private static void drawSlantH(Graphics graphics, int x, int y, int length, int step) {
        for (int len = length; len > 0; len -= 2) {
            graphics.fillRect(x, y, len, 1);
            y += step;
            x++;
        }
    }

    /**
     * Zeroes only the first 12 entries, so stats must already hold at least 12.
     */
    private static void clearTally() {
        for (int i = 0; i < 12; i++) {
            stats[i] = 0;
        }
    }

    /**
     * Resets every ball and all per-shot state, then places balls from the puzzle record when
     * difficulty is 1, or as a rack chosen by aiLevel otherwise.
     */
    private static void loadLevel() {
        int id[] = new int[7];
        // Clears all 27 fields of all 16 balls, so in puzzle mode any ball not in the record stays
        // out of play with [21] = 0.
        for (int i = 0; i < 16; i++) {
            for (int k = 0; k < 27; k++) {
                ballPositions[i][k] = 0;
            }
        }

        if (difficulty == 1) {
            int n = angleTable[menuIndex];
            int ballTotal = angleTable[n];
            n++;
            for (int ball = 0; ball < ballTotal; ball++) {
                // Subtraction binds tighter than <<, so stored values are offset by 100 and 200
                // before shifting; e.g. a stored x of 100 gives x = 0.
                ballPositions[ball][0] = angleTable[n + 0] - 100 << 16;
                ballPositions[ball][1] = angleTable[n + 1] - 200 << 16;
                // Kinds 0 and 1 are copied as they are; a kind k of 2 or more becomes 254 + (k -
                // 2), so kind 2 gives 254 and kind 3 gives 255.
                if (angleTable[n + 2] >= 2) {
                    ballPositions[ball][17] = 254 + (angleTable[n + 2] - 2);
                } else {
                    ballPositions[ball][17] = angleTable[n + 2];
                }

                // Field [25] maps kind 0 to 3, 1 to 1, 2 to 0 and 3 to 8; any other kind leaves
                // the 0 from the clearing loop.
                if (angleTable[n + 2] == 0) {
                    ballPositions[ball][25] = 3;
                }

                if (angleTable[n + 2] == 1) {
                    ballPositions[ball][25] = 1;
                }

                if (angleTable[n + 2] == 2) {
                    ballPositions[ball][25] = 0;
                }

                if (angleTable[n + 2] == 3) {
                    ballPositions[ball][25] = 8;
                }

                ballPositions[ball][21] = 1;
                n += 3;
            }

            doorCount[0] = dirDeltas[menuIndex];
            doorCount[1] = -1;
            digitBuffer[0] = ' ';
            digitBuffer[1] = ' ';
            digitBuffer[2] = '/';
            // Writes the value as ASCII digits: 12 gives '1','2', while a value below 10 such as 5
            // gives '5' and then a blank.
            if (attackThresholds[menuIndex] >= 10) {
                digitBuffer[3] = (char) (attackThresholds[menuIndex] / 10 + 48);
                digitBuffer[4] = (char) (attackThresholds[menuIndex] % 10 + 48);
            } else {
                digitBuffer[3] = (char) (attackThresholds[menuIndex] % 10 + 48);
                digitBuffer[4] = ' ';
            }

            autoMode = true;
            // Reset only after the balls are placed, so later code that reads aiLevel sees row 0
            // of the code tables.
            aiLevel = 0;
        } else {
            // Rack modes start with all 16 balls in play; the nine-ball branch switches the spare
            // ones off afterwards.
            for (int j = 0; j < 16; j++) {
                ballPositions[j][21] = 1;
            }

            ballPositions[0][0] = 0;
            ballPositions[0][1] = -6553600;
            ballPositions[0][17] = 254;
            ballPositions[0][25] = 0;
            int next = 1;
            if (aiLevel == 2) {
                // pick 7 distinct values in 2..8 for the shuffled rack
                for (int pick = 0; pick < 7; pick++) {
                    int duplicate = 1;
                    int value = 0;
                    while (duplicate != 0) {
                        // (nextInt() & 255) % 7 + 2 always lies in 2..8, which is seven values, so
                        // seven distinct picks form a permutation of 2..8 and the retry loop
                        // always ends.
                        value = (random.nextInt() & 255) % 7 + 2;
                        duplicate = 0;
                        for (int k = 0; k < pick; k++) {
                            if (value == id[k]) {
                                duplicate = 1;
                            }
                        }
                    }
                    id[pick] = value;
                }

                // Slots 1 and 5 are skipped, so ball 1 (the diamond's apex) and ball 5 (its
                // centre) keep their fixed row-2 codes while the other seven balls get the
                // permutation.
                for (int slot = 0; slot < 3; slot++) {
                    colorCodes[aiLevel][2 + slot] = id[slot];
                    patternTable[aiLevel][2 + slot] = id[slot];
                }

                for (int slot = 0; slot < 4; slot++) {
                    colorCodes[aiLevel][6 + slot] = id[slot + 3];
                    patternTable[aiLevel][6 + slot] = id[slot + 3];
                }

                // Row sizes 1, 2, 3, 2, 1 make a nine-ball diamond and fill balls 1 to 9.
                for (int row = 0; row < 5; row++) {
                    int rowSize;
                    if (row < 3) {
                        rowSize = row + 1;
                    } else {
                        rowSize = 5 - row;
                    }
                    for (int col = 0; col < rowSize; col++) {
                        // x = (col*13 - rowSize*6) << 16 roughly centres each row, e.g. the
                        // three-ball row gives x offsets -18, -5 and 8; y = (100 + row*13) << 16.
                        ballPositions[next][0] = 100 + col * 13 - rowSize * 6 - 100 << 16;
                        ballPositions[next][1] = 300 + row * 13 - 200 << 16;
                        ballPositions[next][17] = colorCodes[aiLevel][next];
                        ballPositions[next][25] = patternTable[aiLevel][next];
                        next++;
                    }
                }
                // Balls 10 to 15 are taken out of play.
                for (int ball = next; ball < 16; ball++) {
                    ballPositions[ball][21] = 0;
                }

                // Ball 5 is the middle of the widest row, so the cursor starts at the diamond's
                // centre.
                cursorX = ballPositions[5][0];
                cursorY = ballPositions[5][1];
            } else {
                // Fifteen-ball triangle: row r holds r + 1 balls, so next runs from 1 to 15, with
                // x = (col*13 - row*6) << 16.
                for (int row = 0; row < 5; row++) {
                    for (int col = 0; col < row + 1; col++) {
                        ballPositions[next][0] = 100 + col * 13 - row * 6 - 100 << 16;
                        ballPositions[next][1] = 300 + row * 13 - 200 << 16;
                        ballPositions[next][17] = colorCodes[aiLevel][next];
                        ballPositions[next][25] = patternTable[aiLevel][next];
                        next++;
                    }
                }
            }
            autoMode = true;
            doorCount[0] = -1;
            doorCount[1] = -1;
        }

        // Adding 32768 before >> 16 rounds to the nearest whole unit; e.g. 0x18000 (1.5) becomes
        // 2.
        for (int i = 0; i < 16; i++) {
            if (ballPositions[i][21] == 1) {
                frames[frameIndex][i * 3 + 0] = (short) (ballPositions[i][0] + 32768 >> 16);
                frames[frameIndex][i * 3 + 1] = (short) (ballPositions[i][1] + 32768 >> 16);
                frames[frameIndex][i * 3 + 2] = (short) (ballPositions[i][2] + 32768 >> 16);
            } else {
                frames[frameIndex][i * 3 + 0] = -32768;
            }
        }

        cursor = 0;
        hintOn = 0;
        menuTimer = 0;
        aiOn = true;
        finished2 = true;
        idleTicks = 0;
        ballCount = 0;
        ballsLeft = 1;
        aimDy = 0;
        aimDx = 0;
        aimYRaw = 0;
        aimXRaw = 0;
        blockSize = 0;
        count = 0;
        frame = 0;
        flagged = random.nextInt() >> 9 & 1;
        hitCount = -1;
        animState = 1;
        player = 1;
        heading = 0;
        frameCodes[0] = -32639;
        attempts = 1;
        finished = false;
    }

    // Traces the aim line from the cue ball, bouncing off the cushions, into dirtyBuf.
    private static void tracePath(int angle, int length) {
        lineCount = 0;
        int x = ballPositions[0][0];
        int y = ballPositions[0][1];
        // dx is the sine and dy the cosine of -angle, and the tentative endpoint is the position
        // plus the direction times remaining.
        int dx = sinTable[-angle & 511];
        int dy = sinTable[-angle + 128 & 511];
        int remaining = length;
        dirtyBuf[0] = x;
        dirtyBuf[1] = y;
        int out = 2;
        // Each pass handles at most one cushion (flag): it moves to the crossing, reflects one
        // component and loops with the length left, while a pass that crosses no cushion writes
        // the plain endpoint and ends the trace.
        while (remaining > 0) {
            int endX = x + dx * remaining;
            int endY = y + dy * remaining;
            boolean flag = false;
            int wall = 6160384;
            if (endX > wall && dx != 0 && !flag) {
                // steps is the length to the cushion, made positive; integer division rounds
                // toward zero, so the recorded point lands on or just short of the cushion.
                int steps = (x - wall) / dx;
                if (steps < 0) {
                    steps = -steps;
                }
                int crossY = y + dy * steps;
                // The crossing counts only when the other coordinate lies strictly within
                // ±13107200; otherwise the following cushion checks get their turn.
                if (crossY > -13107200 && crossY < 13107200) {
                    x += dx * steps;
                    y += dy * steps;
                    dx = -dx;
                    remaining -= steps;
                    dirtyBuf[out + 0] = x;
                    dirtyBuf[out + 1] = y;
                    out += 2;
                    flag = true;
                }
            }
            wall = -6160384;
            if (endX < wall && dx != 0 && !flag) {
                int steps = (wall - x) / dx;
                if (steps < 0) {
                    steps = -steps;
                }
                int crossY = y + dy * steps;
                if (crossY > -13107200 && crossY < 13107200) {
                    x += dx * steps;
                    y += dy * steps;
                    dx = -dx;
                    remaining -= steps;
                    dirtyBuf[out + 0] = x;
                    dirtyBuf[out + 1] = y;
                    out += 2;
                    flag = true;
                }
            }
            wall = 12713984;
            if (endY > wall && dy != 0 && !flag) {
                int steps = (y - wall) / dy;
                if (steps < 0) {
                    steps = -steps;
                }
                int crossX = x + dx * steps;
                if (crossX > -6553600 && crossX < 6553600) {
                    x += dx * steps;
                    y += dy * steps;
                    dy = -dy;
                    remaining -= steps;
                    dirtyBuf[out + 0] = x;
                    dirtyBuf[out + 1] = y;
                    out += 2;
                    flag = true;
                }
            }
            wall = -12713984;
            if (endY < wall && dy != 0 && !flag) {
                int steps = (wall - y) / dy;
                if (steps < 0) {
                    steps = -steps;
                }
                int crossX = x + dx * steps;
                if (crossX > -6553600 && crossX < 6553600) {
                    x += dx * steps;
                    y += dy * steps;
                    dy = -dy;
                    remaining -= steps;
                    dirtyBuf[out + 0] = x;
                    dirtyBuf[out + 1] = y;
                    out += 2;
                    flag = true;
                }
            }
            if (!flag) {
                dirtyBuf[out + 0] = endX;
                dirtyBuf[out + 1] = endY;
                out += 2;
                remaining = 0;
            }
        }
        // Counts the points including the start; e.g. one bounce gives start, bounce point and
        // end, so 3.
        lineCount = out >> 1;
        dirty |= 2;
    }

    // Collects cushion points for a one-bank shot from the cue ball to (x, y); returns how many.
    private static int findBoundaryHits(int x, int y) {
        int count = 0;
        int wallX = 6160384;
        // Mirror method: with span the cue ball's distance from this cushion and lx the target's,
        // the hit lies span/(span+lx) of the way from the cue ball's y to the target's y.
        int lx = wallX - x;
        int indexY = y;
        int span = wallX - ballPositions[0][0];
        int refPos = ballPositions[0][1];
        // A span >> 2 of 0, with the cue ball within 3 raw units of the cushion, skips this
        // cushion instead of dividing by zero.
        if (span >> 2 != 0) {
            // tanVal is 256*(lx/span) + 256, so (16777216/tanVal) >> 8 is 256*span/(span+lx); e.g.
            // span = lx gives tanVal 512 and factor 128, which halves the y difference and puts
            // hitY at the midpoint of the two y values.
            int tanVal = (lx << 6) / (span >> 2) + 256;
            if (tanVal != 0) {
                int hitY = (16777216 / tanVal >> 8) * (indexY - refPos >> 8) + refPos;
                // Side-cushion hits must lie between the end cushions and also outside the band of
                // ±786432 around y = 0.
                if (hitY > -12713984 && hitY < 12713984) {
                    if (hitY < -786432 || hitY > 786432) {
                        angles[(count << 1) + 0] = wallX;
                        angles[(count << 1) + 1] = hitY;
                        count++;
                    }
                }
            }
        }
        wallX = -6160384;
        lx = x - wallX;
        indexY = y;
        span = ballPositions[0][0] - wallX;
        refPos = ballPositions[0][1];
        if (span >> 2 != 0) {
            int tanVal = (lx << 6) / (span >> 2) + 256;
            if (tanVal != 0) {
                int hitY = (16777216 / tanVal >> 8) * (indexY - refPos >> 8) + refPos;
                if (hitY > -12713984 && hitY < 12713984) {
                    if (hitY < -786432 || hitY > 786432) {
                        angles[(count << 1) + 0] = wallX;
                        angles[(count << 1) + 1] = hitY;
                        count++;
                    }
                }
            }
        }
        int wallY = 12713984;
        int ly = wallY - y;
        int indexX = x;
        span = wallY - ballPositions[0][1];
        refPos = ballPositions[0][0];
        // End cushions use the same formula with x and y swapped and accept any hit strictly
        // between the side cushions.
        if (span >> 2 != 0) {
            int tanVal = (ly << 6) / (span >> 2) + 256;
            if (tanVal != 0) {
                int hitX = (16777216 / tanVal >> 8) * (indexX - refPos >> 8) + refPos;
                if (hitX > -6160384 && hitX < 6160384) {
                    angles[(count << 1) + 0] = hitX;
                    angles[(count << 1) + 1] = wallY;
                    count++;
                }
            }
        }
        wallY = -12713984;
        ly = y - wallY;
        indexX = x;
        span = ballPositions[0][1] - wallY;
        refPos = ballPositions[0][0];
        if (span >> 2 != 0) {
            int tanVal = (ly << 6) / (span >> 2) + 256;
            if (tanVal != 0) {
                int hitX = (16777216 / tanVal >> 8) * (indexX - refPos >> 8) + refPos;
                if (hitX > -6160384 && hitX < 6160384) {
                    angles[(count << 1) + 0] = hitX;
                    angles[(count << 1) + 1] = wallY;
                    count++;
                }
            }
        }
        // Returns 0 to 4, with the points in angles[0..2*count-1] as x,y pairs.
        return count;
    }

    // Returns 1 if a ball other than the skipped one lies on the path from (fromX, fromY) to (toX, toY).
    private static int isBlocked(int skip, int fromX, int fromY, int toX, int toY, boolean flag) {
        int dx = toX - fromX >> 8;
        int dy = toY - fromY >> 8;
        // Rotates into the path's frame: for each ball, along is its distance down the path and
        // side its perpendicular offset, both found by projecting with sin and cos.
        int angle = atan2Approx(-dx, dy) & 511;
        int sin = sinTable[angle & 511] >> 8;
        int cos = sinTable[angle + 128 & 511] >> 8;
        // reach is the path length plus a margin of 12, so a ball slightly past the end point
        // still blocks.
        int reach = (-dx * sin + dy * cos >> 16) + 12;
        // Starts at 1, so the cue ball is never an obstacle; with flag false the skip index is
        // ignored and every other active ball counts.
        for (int ball = 1; ball < 16; ball++) {
            if (ballPositions[ball][21] != 0 && (!flag || ball != skip)) {
                int relX = ballPositions[ball][0] - fromX >> 8;
                int relY = ballPositions[ball][1] - fromY >> 8;
                int side = relX * cos + relY * sin >> 16;
                int along = -relX * sin + relY * cos >> 16;
                // A ball blocks when its centre is ahead of the start, within reach, and less than
                // 12 to either side of the line.
                if (along > 0 && along < reach && side > -12 && side < 12) {
                    return 1;
                }
            }
        }
        return 0;
    }

    // Rates a shot that sends the target ball towards (aimX, aimY) and keeps the best one found.
    private static void scoreMove(int[] profile, int target, int aimX, int aimY, int aimKind) {
        int alignment = 0;
        int shotAngle = 0;
        int cuePathSq = 0;
        int ballPathSq = 0;
        int cushion = 0;
        int found = 0;
        int cueToBallX = ballPositions[target][0] - ballPositions[0][0];
        int cueToBallY = ballPositions[target][1] - ballPositions[0][1];
        int ballToAimX = aimX - ballPositions[target][0];
        int ballToAimY = aimY - ballPositions[target][1];
        // The target's own path to the aim point must first be clear of every ball except the
        // target.
        int blocked = isBlocked(target, ballPositions[target][0], ballPositions[target][1], aimX, aimY, true);
        if (blocked == 0) {
            ballPathSq = (ballToAimX >> 16) * (ballToAimX >> 16) + (ballToAimY >> 16) * (ballToAimY >> 16);
            alignment = (cueToBallX >> 10) * (ballToAimX >> 10) + (cueToBallY >> 10) * (ballToAimY >> 10);
            int ballLength = isqrt((ballToAimX >> 10) * (ballToAimX >> 10) + (ballToAimY >> 10) * (ballToAimY >> 10));
            // ballLength is measured in units of 1024 raw, so dirX and dirY form a unit vector
            // scaled to 65536.
            int dirX = (ballToAimX << 6) / ballLength;
            int dirY = (ballToAimY << 6) / ballLength;
            // dir * 48 >> 2 equals dir * 12, so the contact point sits 12 whole units behind the
            // target on the side away from the aim; this is where the cue ball must arrive.
            int contactX = ballPositions[target][0] - (dirX * 48 >> 2);
            int contactY = ballPositions[target][1] - (dirY * 48 >> 2);
            // A positive dot product means the cue ball lies behind the target relative to the
            // aim, so a direct cut is possible.
            if (alignment > 0) {
                blocked = isBlocked(target, ballPositions[0][0], ballPositions[0][1], contactX, contactY, true);
                if (blocked == 0) {
                    cuePathSq = (cueToBallX >> 16) * (cueToBallX >> 16) + (cueToBallY >> 16) * (cueToBallY >> 16);
                    int cueLength = isqrt((cueToBallX >> 10) * (cueToBallX >> 10) + (cueToBallY >> 10) * (cueToBallY >> 10));
                    // Recomputed as the cosine of the cut angle scaled to 65536, with both unit
                    // vectors cut to 256 scale first; a dead-straight shot gives about 65536 and a
                    // 60-degree cut about 32768.
                    alignment = ((cueToBallX << 6) / cueLength >> 8) * (dirX >> 8)
                            + ((cueToBallY << 6) / cueLength >> 8) * (dirY >> 8);
                    shotAngle = atan2Approx(-(contactX - ballPositions[0][0] >> 8), contactY - ballPositions[0][1] >> 8);
                    found = 1;
                }
            }
            // no direct shot: try banking the cue ball off a cushion
            if ((alignment <= 0 || blocked == 1) && profile[6] != 0) {
                int hits = findBoundaryHits(contactX, contactY);
                alignment = 0;
                // Only the first cushion point that passes every check is used, because of the
                // break.
                for (int hit = 0; hit < hits; hit++) {
                    alignment = 0;
                    // The cue ball's first leg uses flag false, so the target ball itself also
                    // blocks it.
                    int hitBlocked = isBlocked(target, ballPositions[0][0], ballPositions[0][1],
                            angles[hit * 2 + 0], angles[hit * 2 + 1], false);
                    if (hitBlocked == 0) {
                        int legX = contactX - angles[hit * 2 + 0];
                        int legY = contactY - angles[hit * 2 + 1];
                        int legLength = isqrt((legX >> 10) * (legX >> 10) + (legY >> 10) * (legY >> 10));
                        // Cosine between the cushion-to-contact leg and the aim direction, on the
                        // same 65536 scale.
                        alignment = ((legX << 6) / legLength >> 8) * (dirX >> 8)
                                + ((legY << 6) / legLength >> 8) * (dirY >> 8);
                        if (alignment > 0) {
                            hitBlocked = isBlocked(target, angles[hit * 2 + 0], angles[hit * 2 + 1], contactX, contactY, true);
                        }
                    }
                    if (alignment > 0 && hitBlocked == 0) {
                        int toWallX = angles[hit * 2 + 0] - ballPositions[0][0];
                        int toWallY = angles[hit * 2 + 1] - ballPositions[0][1];
                        shotAngle = atan2Approx(-(toWallX >> 8), toWallY >> 8) & 511;
                        int toWall = isqrt((toWallX >> 16) * (toWallX >> 16) + (toWallY >> 16) * (toWallY >> 16));
                        int fromWallX = ballPositions[target][0] - angles[hit * 2 + 0];
                        int fromWallY = ballPositions[target][1] - angles[hit * 2 + 1];
                        // Travel length is the sum of both legs, the second measured to the
                        // target's centre, and it is squared to match the direct-shot cuePathSq.
                        int total = toWall + isqrt((fromWallX >> 16) * (fromWallX >> 16) + (fromWallY >> 16) * (fromWallY >> 16));
                        cuePathSq = total * total;
                        cushion = 1;
                        found = 1;
                        break;
                    }
                }
            }
        }
        int score;
        if (found == 0) {
            // Integer.MAX_VALUE is never below animFrame, so a candidate with no shot found is
            // never stored.
            score = Integer.MAX_VALUE;
        } else {
            // Lower is better: e.g. a straight direct shot with profile[7] = 100 scores 0 plus
            // noise in -50..49, while a bank with alignment 32768 scores 32768 + 48000 = 80768
            // plus noise.
            score = 65536 - alignment + cushion * 48000
                    + ((random.nextInt() & 0xffff) % profile[7] - profile[7] / 2);
        }
        // Strictly lower, so on a tie the earlier candidate stays.
        if (score < animFrame) {
            animFrame = score;
            bestAngle = shotAngle;
            aiTarget = target;
            bestAimKind = aimKind;
            bestX = aimX;
            bestY = aimY;
            animTimer = cuePathSq;
            bestDist = ballPathSq;
        }
    }

    // Fallback: aim straight at the target ball, or slightly beside it when another ball is in the way.
    private static void chooseEscape(int target) {
        int offset = 0;
        int blocked = 0;
        int relX = ballPositions[target][0] - ballPositions[0][0] >> 8;
        int relY = ballPositions[target][1] - ballPositions[0][1] >> 8;
        // distSq is the squared cue-to-target distance in whole units, the same measure scoreMove
        // puts in cuePathSq.
        int distSq = (relX >> 8) * (relX >> 8) + (relY >> 8) * (relY >> 8);
        int angle = atan2Approx(-relX, relY) & 511;
        int sin = sinTable[angle & 511] >> 8;
        int cos = sinTable[angle + 128 & 511] >> 8;
        // reach has no margin here, unlike isBlocked, so only balls short of the target's centre
        // count as blockers.
        int reach = -relX * sin + relY * cos >> 16;
        for (int ball = 1; ball < 16; ball++) {
            if (ballPositions[ball][21] != 0 && ball != target) {
                int otherX = ballPositions[ball][0] - ballPositions[0][0] >> 8;
                int otherY = ballPositions[ball][1] - ballPositions[0][1] >> 8;
                int side = otherX * cos + otherY * sin >> 16;
                int along = -otherX * sin + otherY * cos >> 16;
                if (along > 0 && along < reach && side > -12 && side < 12) {
                    // Moves the aim 10 units to the side away from the blocker; a blocker with
                    // positive side gives offset -10.
                    if (side > 0) {
                        offset = -10;
                    } else {
                        offset = 10;
                    }
                    blocked = 1;
                    break;
                }
            }
        }

        if (blocked == 1) {
            blocked = 0;
            // The aim point moves by offset along the perpendicular (cos, -sin), and cos << 8
            // undoes the earlier >> 8, losing only the low 8 bits.
            int shiftedX = ballPositions[target][0] + offset * (cos << 8) - ballPositions[0][0] >> 8;
            int shiftedY = ballPositions[target][1] - offset * (sin << 8) - ballPositions[0][1] >> 8;
            distSq = (shiftedX >> 8) * (shiftedX >> 8) + (shiftedY >> 8) * (shiftedY >> 8);
            angle = atan2Approx(-shiftedX, shiftedY) & 511;
            int shiftedSin = sinTable[angle & 511] >> 8;
            int shiftedCos = sinTable[angle + 128 & 511] >> 8;
            int shiftedReach = -shiftedX * shiftedSin + shiftedY * shiftedCos >> 16;
            // The shifted line is checked against the same balls; if it is also blocked, nothing
            // is stored.
            for (int ball = 1; ball < 16; ball++) {
                if (ballPositions[ball][21] != 0 && ball != target) {
                    int otherX = ballPositions[ball][0] - ballPositions[0][0] >> 8;
                    int otherY = ballPositions[ball][1] - ballPositions[0][1] >> 8;
                    int side = otherX * shiftedCos + otherY * shiftedSin >> 16;
                    int along = -otherX * shiftedSin + otherY * shiftedCos >> 16;
                    if (along > 0 && along < shiftedReach && side > -12 && side < 12) {
                        blocked = 1;
                        break;
                    }
                }
            }
        }
        // Writes without comparing to animFrame: the score 65536 equals a direct shot with zero
        // alignment, bestAimKind -1 marks this fallback, and bestX and bestY keep their earlier
        // values.
        if (blocked == 0) {
            animFrame = 65536;
            bestAngle = angle;
            aiTarget = target;
            bestAimKind = -1;
            animTimer = distSq;
            bestDist = 0;
        }
    }

}
