/*
 * Simulates sixteen balls on a table in 16.16 fixed point, records their motion, and draws a view
 * that follows them. updatePhysics moves every ball in four sub-steps per step. In each sub-step
 * it rewinds all balls to the earliest cushion or ball contact and resolves it, then applies
 * friction, gravity and stopping. It appends compact per-step records to frameCodes and stores
 * rounded positions into the 24-slot frames ring. updateAnimState reads that state and animState
 * to load view parameters, and render rebuilds the back buffer only when paused has been set by
 * either method.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All simulation and view state lives in static fields, so every instance shares it.
 */
class GameMidlet extends Canvas implements Runnable {

    private static byte[] buffer;
    private static int actionCode;
    private static int count;
    private static int heading;
    /**
     * Holds the integer parts (value >> 16) of each ball's x and y from the last recorded step,
     * two slots per ball for 16 balls. The delta records in frameCodes are measured against these.
     */
    private static int[] pathBuffer = new int[32];
    /**
     * Recording stream: one keyframe of absolute coordinates, then one record per step of packed
     * deltas. Each record ends with animState and then the end marker -32639, and -32640 stands
     * for a ball out of play.
     */
    private static short[] frameCodes;
    /**
     * Next write index into frameCodes; when it is zero, updatePhysics writes the keyframe first.
     * The end marker sits at this index and is overwritten by the next record.
     */
    private static int musicPos;
    /**
     * Set when the view parameters change; render then rebuilds backBuffer once and clears it.
     */
    private static boolean paused;
    private static int shakeX;
    private static int pitch;
    private static int arrowTypex;
    private static int arrowPos;
    /**
     * Row of objectTable used for the view. Contacts near the table ends change it, and so does
     * updateAnimState.
     */
    private static int animState;
    /**
     * The animState whose row was last loaded, so the row is only reloaded when it changes.
     */
    private static int hitCount;
    /**
     * Countdown that holds a view choice: 34 after the end-region events in updatePhysics, 10
     * after updateAnimState's own choice.
     */
    private static int hitTimer;
    private static int camX;
    private static boolean aiOn;
    private static int lastShot;
    private static boolean finished2;
    private static int chosenCount;
    /**
     * Receives ball[17] of each ball taken out of play, in order; chosenCount is the next free
     * slot.
     */
    private static int[] ballStates;
    /**
     * One int array per ball, 16 balls; ball 0 gets a 3D contact test and spin handling. Slots 0-2
     * hold position and 3-5 velocity in 16.16, 6-8 the displacement for the current sub-step and
     * 11-13 the position at sub-step start. Slots 9/10 and 14/15 are ball 0's spin terms, 16 its
     * factor for spinX/spinY, and 17 the value copied to ballStates. Slot 21 is nonzero while in
     * play, 22 nonzero while moving, and 24 is set on a cushion contact.
     */
    private static int[][] ballPositions;
    private static int currentFrame;
    /**
     * Slot of frames written by the current step; it cycles 0..23. A negative value makes the next
     * updatePhysics call run 21 steps instead of one.
     */
    private static int frameIndex;
    /**
     * Ring of 24 per-step snapshots. Slots b*3..b*3+2 hold ball b's rounded x, y, z, with x set to
     * -32768 once the ball is out of play. Slot 48 is 1 if a ball left play during that step.
     */
    private static short[][] frames;
    /**
     * 1 after a step in which any ball was still moving. updatePhysics ends its step loop when it
     * is 0, and updateAnimState picks views only while it is 1.
     */
    private static int cueLocked;
    private static int[] roadMap;
    private static Image backBuffer;
    private static Graphics backGraphics;
    private static Image[] characterImages;
    /**
     * Maps a sky column position (0..11) to a characterImages index; render wraps its tile counter
     * modulo 12 to stay inside this table.
     */
    private static int[] skyTileIndex = {1, 2, 3, 0, 1, 2, 2, 3, 0, 3, 2, 0};

    /**
     * Advances the simulation by one step, or by 21 steps when frameIndex is negative, and stops
     * early after the first step in which no ball moves. Each step runs four sub-steps of a
     * quarter velocity each and resolves the earliest contact found in each. It then applies
     * friction, gravity and stopping, writes a snapshot into frames and, while there is room, a
     * delta record into frameCodes.
     */
    private static void updatePhysics()
    {
        // Keyframe on an empty stream: each ball's absolute integer x (or -32640 if out of play)
        // and y, ball 0's z after its pair, then animState and the end marker. pathBuffer is
        // seeded at the same time, so the first delta record is relative to this keyframe.
        if (musicPos == 0)
        {
            int idx = 0;
            for (int ballIdx = 0; ballIdx < 16; ballIdx++)
            {
                int[] ball = ballPositions[ballIdx];
                pathBuffer[(ballIdx << 1) + 0] = ball[0] >> 16;
                pathBuffer[(ballIdx << 1) + 1] = ball[1] >> 16;

                if (ball[21] != 0)
                {
                    frameCodes[idx + 0] = (short)(ball[0] >> 16);
                }
                else
                {
                    frameCodes[idx + 0] = -32640;
                }
                frameCodes[idx + 1] = (short)(ball[1] >> 16);
                idx += 2;
                if (ballIdx == 0)
                {
                    frameCodes[idx] = (short)(ball[2] >> 16);
                    idx++;
                }
            }
            frameCodes[idx] = (short)animState;
            idx++;
            // musicPos is left on the end marker slot, so the first delta record starts by
            // overwriting it.
            musicPos = idx;
            frameCodes[musicPos + 0] = -32639;
        }
        int steps;
        // steps counts down to 0 inclusive, so 20 gives 21 steps and 0 gives one.
        if (frameIndex < 0)
        {
            steps = 20;
        }
        else
        {
            steps = 0;
        }
        for (; steps >= 0; steps--)
        {
            frameIndex++;
            // Wrap the ring index. The slot's removal flag is then cleared before this step can
            // set it.
            if (frameIndex == 24)
            {
                frameIndex = 0;
            }
            frames[frameIndex][48] = 0;
            int iter = 0;
            // Four sub-steps per step. scale starts each sub-step at 65536, so ball[6..8] become a
            // quarter of the velocity: (v>>8)*256>>2 = v/4. For example, v = 8<<16 moves 2<<16 per
            // sub-step.
            for (int sub = 3; sub >= 0; sub--)
            {
                int scale = 65536;
                if (scale > 256)
                {
                    for (int k = 0; k < 16; k++)
                    {
                        int[] ball = ballPositions[k];
                        if (ball[21] != 0)
                        {
                            ball[6] = (ball[3] >> 8) * (scale >> 8) >> 2;
                            ball[7] = (ball[4] >> 8) * (scale >> 8) >> 2;
                            ball[8] = (ball[5] >> 8) * (scale >> 8) >> 2;
                            // Save the sub-step start position; the rewind below rebuilds
                            // ball[6..8] as the current position minus this.
                            ball[11] = ball[0];
                            ball[12] = ball[1];
                            ball[13] = ball[2];
                            if (ball[22] != 0)
                            {
                                ball[0] += ball[6];
                                ball[1] += ball[7];
                                ball[2] += ball[8];
                                // Landing on the table clamps z to 0, stops vertical speed and
                                // shortens the z displacement to what was actually travelled.
                                if (ball[2] < 0)
                                {
                                    ball[2] = 0;
                                    ball[5] = 0;
                                    ball[8] = ball[2] - ball[13];
                                }
                                
                                // 左右边缘检测
                                if (ball[0] < -4194304 || ball[0] > 4194304)
                                {
                                    // Beyond 64 units (4194304) of x, a view row is picked by
                                    // region, with base 12 on the positive x side and 9 on the
                                    // negative. The offset is +2 beyond y -164, +0 beyond y 164,
                                    // and +1 beyond x 82 within 27 of the y centre. hitTimer 34
                                    // holds that choice for that many updateAnimState calls.
                                    int side;
                                    if (ball[0] > 0)
                                    {
                                        side = 12;
                                    }
                                    else
                                    {
                                        side = 9;
                                    }
                                    
                                    // 上下边缘检测
                                    if (ball[1] < -10747904)
                                    {
                                        animState = side + 2;
                                        hitTimer = 34;

                                    }
                                    else if (ball[1] > 10747904)
                                    {
                                        animState = side + 0;
                                        hitTimer = 34;

                                    }
                                    else if ((ball[0] < -5373952 || ball[0] > 5373952) && ball[1] > -1769472 && ball[1] < 1769472)
                                    {
                                        animState = side + 1;
                                        hitTimer = 34;

                                    }
                                }
                                // Below 12 units of height and beyond x 88, a ball leaves play if
                                // it is also beyond y ±188, or beyond x ±94 within y ±9. It is
                                // then flagged in this frame slot, its ball[17] is appended to
                                // ballStates, it stops being simulated and aiOn is cleared. The
                                // view row is chosen as above.
                                if (ball[2] < 786432 && (ball[0] < -5767168 || ball[0] > 5767168))
                                {
                                    int side;
                                    if (ball[0] > 5767168)
                                    {
                                        side = 12;
                                    }
                                    else
                                    {
                                        side = 9;
                                    }
                                    if (ball[1] < -12320768)
                                    {
                                        frames[frameIndex][48] = 1;
                                        ballStates[chosenCount] = ball[17];
                                        chosenCount++;
                                        ball[21] = 0;
                                        animState = side + 2;
                                        hitTimer = 34;

                                        aiOn = false;
                                    }
                                    else if (ball[1] > 12320768)
                                    {
                                        frames[frameIndex][48] = 1;
                                        ballStates[chosenCount] = ball[17];
                                        chosenCount++;
                                        ball[21] = 0;
                                        animState = side + 0;
                                        hitTimer = 34;

                                        aiOn = false;
                                    }
                                    else if ((ball[0] < -6160384 || ball[0] > 6160384) && ball[1] > -589824 && ball[1] < 589824)
                                    {
                                        frames[frameIndex][48] = 1;
                                        ballStates[chosenCount] = ball[17];
                                        chosenCount++;
                                        ball[21] = 0;
                                        animState = side + 1;
                                        hitTimer = 34;

                                        aiOn = false;
                                    }
                                }
                            }
                        }
                    }
                    // Contact search: each pass finds the contact needing the largest rewind,
                    // which is the earliest one in the sub-step. It rewinds every ball to that
                    // moment and searches again with the shortened displacements. When a pass
                    // finds nothing, the last contact found is the earliest and is resolved below.
                    int bestT = -1;
                    int bestSide = -1;
                    int bestBall = 0;
                    int bestOther = 0;
                    int again;
                    do
                    {
                        again = 0;
                        int t = -1;
                        int side2 = -1;
                        int ballBest = 0;
                        int otherBest = 0;
                        for (int a = 0; a < 16; a++)
                        {
                            int[] ball = ballPositions[a];
                            if (ball[21] != 0)
                            {
                                if (ball[22] != 0)
                                {
                                    // side2 is 0/1 for the x lines at ∓94 units, 2/3 for the y
                                    // lines at ∓194, and 4 for a pair of balls.
                                    int j;
                                    int dist;
                                    // Rewinds are counted in 1/2048 of the displacement, scaled by
                                    // 32 to 1/65536 and capped at a whole sub-step. Example: x =
                                    // -6160384 - 1000 with ball[6] = -4000 gives j =
                                    // (-1000<<11)/(-4000) = 512. The loop then checks -6161384 +
                                    // 1000 = -6160384, which is no longer past the line, so dist =
                                    // 512<<5 = 16384, a quarter of the displacement.
                                    if (ball[0] < -6160384)
                                    {
                                        for (j = (ball[0] - -6160384 << 11) / ball[6]; ball[0] - (ball[6] * j >> 11) < -6160384; j++)
                                        {
                                        }
                                        dist = j << 5;
                                        if (dist > 65536)
                                        {
                                            dist = 65536;
                                        }
                                        if (dist > t)
                                        {
                                            t = dist;
                                            ballBest = a;
                                            side2 = 0;

                                        }
                                    }
                                    if (ball[0] > 6160384)
                                    {
                                        for (j = (ball[0] - 6160384 << 11) / ball[6]; ball[0] - (ball[6] * j >> 11) > 6160384; j++)
                                        {
                                        }
                                        dist = j << 5;
                                        if (dist > 65536)
                                        {
                                            dist = 65536;
                                        }
                                        if (dist > t)
                                        {
                                            t = dist;
                                            ballBest = a;
                                            side2 = 1;

                                        }
                                    }
                                    if (ball[1] < -12713984)
                                    {
                                        for (j = (ball[1] - -12713984 << 11) / ball[7]; ball[1] - (ball[7] * j >> 11) < -12713984; j++)
                                        {
                                        }
                                        dist = j << 5;
                                        if (dist > 65536)
                                        {
                                            dist = 65536;
                                        }
                                        if (dist > t)
                                        {
                                            t = dist;
                                            ballBest = a;
                                            side2 = 2;

                                        }
                                    }
                                    if (ball[1] > 12713984)
                                    {
                                        for (j = (ball[1] - 12713984 << 11) / ball[7]; ball[1] - (ball[7] * j >> 11) > 12713984; j++)
                                        {
                                        }
                                        dist = j << 5;
                                        if (dist > 65536)
                                        {
                                            dist = 65536;
                                        }
                                        if (dist > t)
                                        {
                                            t = dist;
                                            ballBest = a;
                                            side2 = 3;

                                        }
                                    }
                                }
                                // Each pair is tested once (j > a), and only if at least one ball
                                // is moving and the other is in play. A cheap check that y is
                                // within 12 units (768 in 1/64 units after >>10) comes first.
                                for (int j = a + 1; j < 16; j++)
                                {
                                    if (ball[22] + ballPositions[j][22] != 0 && ballPositions[j][21] != 0)
                                    {
                                        int dy = ball[1] - ballPositions[j][1] >> 10;
                                        if (dy < 768 && dy > -768)
                                        {
                                            // Ball 0 is tested in three dimensions, including
                                            // height; the other balls only in x and y. 589824 is
                                            // 768 squared, so the test is a centre distance under
                                            // 12 units.
                                            if (a == 0)
                                            {
                                                int dx = ball[0] - ballPositions[j][0] >> 10;
                                                int dz = ball[2] - ballPositions[j][2] >> 10;
                                                if (dx * dx + dy * dy + dz * dz < 589824)
                                                {
                                                    // Only the first ball touched by ball 0 is kept,
                                                    // while lastShot is still negative.
                                                    if (a == 0 && lastShot < 0)
                                                    {
                                                        lastShot = j;
                                                        
                                                    }
                                                    // binary search for the moment of contact within this step
                                                    int lo = 0;
                                                    // lo is a rewind that still overlaps and hi one that
                                                    // separates the pair. mid halves the gap until it
                                                    // stops changing, which takes about a dozen passes
                                                    // from 0 and 2048. That leaves hi as the smallest
                                                    // rewind found (in 1/2048) that separates the pair.
                                                    int prev = 0;
                                                    int hi = 2048;
                                                    int mid = 2048;
                                                    while (mid != prev)
                                                    {
                                                        prev = mid;
                                                        mid = lo + (hi - lo >> 1);
                                                        // Each coordinate is both balls rewound by mid/2048
                                                        // of their own displacement, then differenced and
                                                        // reduced to 1/64 units before squaring.
                                                        int ex = ball[0] - (ball[6] * mid >> 11) - (ballPositions[j][0] - (ballPositions[j][6] * mid >> 11)) >> 10;
                                                        int ey = ball[1] - (ball[7] * mid >> 11) - (ballPositions[j][1] - (ballPositions[j][7] * mid >> 11)) >> 10;
                                                        int ez = ball[2] - (ball[8] * mid >> 11) - (ballPositions[j][2] - (ballPositions[j][8] * mid >> 11)) >> 10;
                                                        if (ex * ex + ey * ey + ez * ez < 589824)
                                                        {
                                                            lo = mid;
                                                        }
                                                        else
                                                        {
                                                            hi = mid;
                                                        }

                                                    }
                                                    // Converted to 1/65536 like the cushion rewinds, so
                                                    // the two kinds of contact compare directly.
                                                    int t2 = hi << 5;
                                                    if (t2 > t)
                                                    {
                                                        t = t2;
                                                        ballBest = a;
                                                        side2 = 4;
                                                        otherBest = j;

                                                    }
                                                }

                                            }
                                            else
                                            {
                                                
                                                // Same search without height: these pairs are
                                                // compared in the table plane only.
                                                int dx = ball[0] - ballPositions[j][0] >> 10;
                                                if (dx * dx + dy * dy < 589824)
                                                {
                                                    
                                                    if (a == 0 && lastShot < 0)
                                                    {
                                                        lastShot = ballPositions[j][17];
                                                        
                                                    }
                                                    int lo = 0;

                                                    int prev = 0;
                                                    int hi = 2048;
                                                    int mid = 2048;
                                                    while (mid != prev)
                                                    {
                                                        prev = mid;
                                                        mid = lo + (hi - lo >> 1);
                                                        int ex = ball[0] - (ball[6] * mid >> 11) - (ballPositions[j][0] - (ballPositions[j][6] * mid >> 11)) >> 10;
                                                        int ey = ball[1] - (ball[7] * mid >> 11) - (ballPositions[j][1] - (ballPositions[j][7] * mid >> 11)) >> 10;
                                                        if (ex * ex + ey * ey < 589824)
                                                        {
                                                            lo = mid;
                                                        }
                                                        else
                                                        {
                                                            hi = mid;
                                                        }
                                                    }
                                                    int t2 = hi << 5;
                                                    
                                                    if (t2 > t)
                                                    {
                                                        t = t2;
                                                        ballBest = a;
                                                        side2 = 4;
                                                        otherBest = j;
                                                        
                                                    }
                                                }

                                            }
                                        }
                                    }
                                }
                            }
                        }
                        if (side2 != -1)
                        {
                            // rewind all balls to the earliest contact
                            for (int a = 0; a < 16; a++)
                            {
                                int[] ball = ballPositions[a];
                                if (ball[21] != 0)
                                {
                                    // Every ball in play moves back by the same fraction t/65536
                                    // of its own displacement, so the whole table returns to the
                                    // contact moment. ball[6..8] then shrink to the displacement
                                    // remaining from the sub-step start, which the next pass
                                    // measures against.
                                    ball[0] -= ball[6] * (t >> 5) >> 11;
                                    ball[1] -= ball[7] * (t >> 5) >> 11;
                                    ball[2] -= ball[8] * (t >> 5) >> 11;
                                    ball[6] = ball[0] - ball[11];
                                    ball[7] = ball[1] - ball[12];
                                    ball[8] = ball[2] - ball[13];
                                }
                            }
                            bestT = t;
                            bestBall = ballBest;
                            bestSide = side2;
                            bestOther = otherBest;
                            // Search again, because after the rewind an even earlier contact may
                            // show up.
                            again = 1;

                        }
                    } while (again == 1);
                    // Only the last contact found, the earliest, is resolved; overlap is bestT
                    // less 256.
                    if (bestSide != -1)
                    {
                        int ballA = bestBall;
                        int ballB = bestOther;
                        int overlap = bestT - 256;
                        int velX;
                        int impulseX;
                        int velY;
                        int impulseY;

                        // A ball crossing a cushion line while higher than 12 units leaves play
                        // instead of bouncing. Setting bestSide to -1 then makes the switch do
                        // nothing.
                        if (bestSide >= 0 && bestSide < 4 && ballPositions[ballA][2] > 786432)
                        {
                            frames[frameIndex][48] = 1;
                            ballStates[chosenCount] = ballPositions[ballA][17];
                            chosenCount++;
                            ballPositions[ballA][21] = 0;
                            aiOn = false;
                            bestSide = -1;

                        }
                        switch (bestSide)
                        {
                            // Cushion on an x line: reverse the x velocity, then keep 54/64 of
                            // both components; for example, vx 65536 becomes -55296. ball[24] is
                            // set when finished2 is true or lastShot is not negative.
                            case 0:
                                if (finished2 || !finished2 && lastShot >= 0)
                                {
                                    ballPositions[ballA][24] = 1;
                                }
                                ballPositions[ballA][3] = -ballPositions[ballA][3];
                                ballPositions[ballA][3] = ballPositions[ballA][3] * 54 >> 6;
                                ballPositions[ballA][4] = ballPositions[ballA][4] * 54 >> 6;

                                break;
                            case 1:
                                if (finished2 || !finished2 && lastShot >= 0)
                                {
                                    ballPositions[ballA][24] = 1;
                                }
                                ballPositions[ballA][3] = -ballPositions[ballA][3];
                                ballPositions[ballA][3] = ballPositions[ballA][3] * 54 >> 6;
                                ballPositions[ballA][4] = ballPositions[ballA][4] * 54 >> 6;

                                break;
                            // Cushion on a y line: same handling, reversing the y velocity
                            // instead.
                            case 2:
                                if (finished2 || !finished2 && lastShot >= 0)
                                {
                                    ballPositions[ballA][24] = 1;
                                }
                                ballPositions[ballA][4] = -ballPositions[ballA][4];
                                ballPositions[ballA][3] = ballPositions[ballA][3] * 54 >> 6;
                                ballPositions[ballA][4] = ballPositions[ballA][4] * 54 >> 6;

                                break;
                            case 3:
                                if (finished2 || !finished2 && lastShot >= 0)
                                {
                                    ballPositions[ballA][24] = 1;
                                }
                                ballPositions[ballA][4] = -ballPositions[ballA][4];
                                ballPositions[ballA][3] = ballPositions[ballA][3] * 54 >> 6;
                                ballPositions[ballA][4] = ballPositions[ballA][4] * 54 >> 6;

                                break;
                            case 4:
                                // Contact distance is 12 units, so dividing the offset by 12 gives
                                // a unit normal in 16.16: an offset of 12<<16 becomes 65536.
                                int dx = (ballPositions[ballA][0] - ballPositions[ballB][0]) / 12;
                                int dy = (ballPositions[ballA][1] - ballPositions[ballB][1]) / 12;
                                int dz = (ballPositions[ballA][2] - ballPositions[ballB][2]) / 12;
                                int dvx = ballPositions[ballA][3] - ballPositions[ballB][3];
                                int dvy = ballPositions[ballA][4] - ballPositions[ballB][4];
                                int dvz = ballPositions[ballA][5] - ballPositions[ballB][5];
                                // aiOn is cleared when the relative speed is large, that is, when
                                // the sum of the (dv>>8) squares shifted down 16 bits reaches 128.
                                if (aiOn && (dvx >> 8) * (dvx >> 8) + (dvy >> 8) * (dvy >> 8) + (dvz >> 8) * (dvz >> 8) >> 16 >= 128)
                                {
                                    aiOn = false;
                                }
                                // dot is the closing speed along the normal in 16.16. Its product
                                // with the normal is added to ballB and taken from ballA,
                                // exchanging the normal components as for equal masses. Only x and
                                // y velocity change; z velocity is left as it was.
                                int dot = (dx >> 4) * (dvx >> 4) + (dy >> 4) * (dvy >> 4) + (dz >> 4) * (dvz >> 4) >> 8;

                                velX = ballPositions[ballB][3];
                                impulseX = (dx >> 4) * (dot >> 4) >> 8;
                                ballPositions[ballB][3] = velX + impulseX;

                                velY = ballPositions[ballB][4];
                                impulseY = (dy >> 4) * (dot >> 4) >> 8;
                                ballPositions[ballB][4] = velY + impulseY;
                                velX = ballPositions[ballA][3];
                                impulseX = (dx >> 4) * (dot >> 4) >> 8;
                                ballPositions[ballA][3] = velX - impulseX;
                                velY = ballPositions[ballA][4];
                                impulseY = (dy >> 4) * (dot >> 4) >> 8;
                                ballPositions[ballA][4] = velY - impulseY;
                                // Both balls now count as moving, so a struck ball that was at
                                // rest joins the simulation.
                                ballPositions[ballA][22] = 1;
                                ballPositions[ballB][22] = 1;
                                break;
                        }
                        // After a contact by ball 0, its spin terms ball[14] and ball[15] are
                        // turned into velocity along the direction in ball[9], ball[10], divided
                        // by 64. They are then cleared, so each applies once.
                        if (ballA == 0 && (ballPositions[ballA][14] != 0 || ballPositions[ballA][15] != 0))
                        {
                            ballPositions[ballA][3] += ballPositions[ballA][9] * ballPositions[ballA][14] + ballPositions[ballA][10] * ballPositions[ballA][15] >> 6;
                            ballPositions[ballA][4] += ballPositions[ballA][10] * ballPositions[ballA][14] - ballPositions[ballA][9] * ballPositions[ballA][15] >> 6;
                            ballPositions[ballA][14] = 0;
                            ballPositions[ballA][15] = 0;
                        }
                        // scale is cut by scale*((65536-overlap)>>8)>>8; each new sub-step starts
                        // again from 65536.
                        int damping = scale * (65536 - overlap >> 8) >> 8;
                        scale -= damping;
                    }
                    else
                    {
                        scale -= 65536;
                    }
                    iter++;
                }
            }
            // Delta records are appended only while musicPos + 17 is below 2800; pathBuffer and
            // frames are still updated after that.
            int sendFrame = 1;
            if (musicPos + 15 + 2 >= 2800)
            {
                sendFrame = 0;
            }
            cueLocked = 0;
            for (int b = 0; b < 16; b++)
            {
                int[] ball = ballPositions[b];
                if (sendFrame != 0)
                {
                    if (ball[21] != 0)
                    {
                        // Each ball in play stores its integer movement since the last step as one
                        // short: y delta in the high byte, x delta in the low byte. Each delta is
                        // masked to 8 bits, so only moves from -128 to 127 keep their value. Ball
                        // 0 also stores its absolute integer z.
                        int dx = (ball[0] >> 16) - pathBuffer[(b << 1) + 0];
                        int dy = (ball[1] >> 16) - pathBuffer[(b << 1) + 1];
                        frameCodes[musicPos + 0] = (short)((dy & 0xFF) << 8 | (dx & 0xFF) << 0);
                    }
                    else
                    {
                        frameCodes[musicPos + 0] = -32640;
                    }
                    musicPos++;
                    if (b == 0)
                    {
                        frameCodes[musicPos + 0] = (short)(ball[2] >> 16);
                        musicPos++;
                    }
                }
                // pathBuffer is refreshed even when nothing is recorded, so later deltas stay
                // relative to this step.
                pathBuffer[(b << 1) + 0] = ball[0] >> 16;
                pathBuffer[(b << 1) + 1] = ball[1] >> 16;
                if (ball[21] != 0)
                {
                    // Adding 32768 before the shift rounds to the nearest unit; for example, 1.5
                    // units (98304) becomes 2.
                    frames[frameIndex][b * 3 + 0] = (short)(ball[0] + 32768 >> 16);
                    frames[frameIndex][b * 3 + 1] = (short)(ball[1] + 32768 >> 16);
                    frames[frameIndex][b * 3 + 2] = (short)(ball[2] + 32768 >> 16);
                    if (ball[22] != 0)
                    {
                        if (b == 0)
                        {
                            // For ball 0 only, the velocity loses ball[16]/4096 of itself and
                            // gains the same amount turned a quarter turn, which bends its path.
                            // ball[16] then decays by 125/128 each step.
                            int spinX = ball[3] * ball[16] >> 12;
                            int spinY = ball[4] * ball[16] >> 12;
                            ball[3] = ball[3] - spinX + spinY;
                            ball[4] = ball[4] - spinY - spinX;
                            ball[16] = ball[16] * 125 >> 7;
                        }
                        // Rolling friction keeps 125/128 of x and y speed per step; for example,
                        // 128 units becomes 125.
                        ball[3] = ball[3] * 125 >> 7;
                        ball[4] = ball[4] * 125 >> 7;
                        // A ball above the table loses 4.5 units (294912) of vertical speed per
                        // step.
                        if (ball[2] != 0)
                        {
                            ball[5] -= 294912;
                        }
                        int tx = ball[3];
                        int ty = ball[4];
                        if (tx < 0)
                        {
                            tx = -tx;
                        }
                        if (ty < 0)
                        {
                            ty = -ty;
                        }
                        // A ball on the table slower than one unit on both axes stops and no
                        // longer counts as moving. Any other moving ball sets cueLocked, so the
                        // step loop continues.
                        if (tx < 65536 && ty < 65536 && ball[2] == 0)
                        {
                            ball[3] = 0;
                            ball[4] = 0;
                            ball[22] = 0;
                        }
                        else
                        {
                            cueLocked = 1;
                        }
                    }
                }
                else
                {
                    frames[frameIndex][b * 3 + 0] = -32768;
                }
            }
            // Close the record with animState and the end marker, leaving musicPos on the marker.
            if (sendFrame != 0)
            {
                frameCodes[musicPos + 0] = (short)animState;
                musicPos++;
                frameCodes[musicPos + 0] = -32639;
            }
            // Ball 0's spin terms ball[14] and ball[15] shrink by 2 per step toward zero without
            // crossing it; for example, 3 becomes 1 and then 0.
            if (ballPositions[0][14] > 0)
            {
                ballPositions[0][14] -= 2;
                if (ballPositions[0][14] < 0)
                {
                    ballPositions[0][14] = 0;
                }
            }
            else if (ballPositions[0][14] < 0)
            {
                ballPositions[0][14] += 2;
                if (ballPositions[0][14] > 0)
                {
                    ballPositions[0][14] = 0;
                }
            }
            if (ballPositions[0][15] > 0)
            {
                ballPositions[0][15] -= 2;
                if (ballPositions[0][15] < 0)
                {
                    ballPositions[0][15] = 0;
                }
            }
            else if (ballPositions[0][15] < 0)
            {
                ballPositions[0][15] += 2;
                if (ballPositions[0][15] > 0)
                {
                    ballPositions[0][15] = 0;
                }
            }
            // Stop once a whole step ends with every ball at rest, even in the middle of a 21-step
            // burst.
            if (cueLocked == 0)
            {
                break;
            }
        }
    }

    /**
     * Only when actionCode is 12 does hitTimer count down. Once it reaches 0 while a ball is still
     * moving, row 7 or 8 is chosen by the sign of ball 0's y in frames[currentFrame], and held for
     * 10 calls.
     */
    private static void updateAnimState()
    {
        // The condition as a whole reduces to actionCode == 12.
        if ((actionCode == 12 || actionCode == 32 || actionCode == 33) && actionCode == 12)
        {
            if (hitTimer > 0)
            {
                hitTimer--;
            }
            else if (cueLocked == 1)
            {
                if (frames[currentFrame][1] < 0)
                {
                    animState = 7;
                    hitTimer = 10;

                }
                else
                {
                    animState = 8;
                    hitTimer = 10;
    
                }
            }
        }
        // The five view values of a row are loaded only when animState differs from the last
        // applied row. pitch is then kept to 0..511, and paused makes render rebuild the back
        // buffer.
        if (animState != hitCount)
        {
            shakeX = objectTable[animState][0];
            pitch = objectTable[animState][1];
            arrowTypex = objectTable[animState][2];
            arrowPos = objectTable[animState][3];
            camX = objectTable[animState][4];
            pitch &= 511;
            paused = true;
            hitCount = animState;
        }
        // Rows 1 to 4 follow ball 0: its integer x and y replace arrowTypex and arrowPos on every
        // call, and shakeX takes heading.
        if (animState >= 1 && animState <= 4)
        {
            arrowTypex = ballPositions[0][0] >> 16;
            arrowPos = ballPositions[0][1] >> 16;
            shakeX = heading;
        }
    }

    /**
     * With animState nonzero and actionCode 3, the scene is drawn straight onto graphics on every
     * call. Otherwise it is drawn into backBuffer only when paused is set, and that buffer is then
     * copied to the screen.
     */
    private static void render(Graphics graphics) {
        if (animState != 0 && actionCode == 3) {
            // Sky strip when pitch is below -80. span maps the low byte of shakeX - 24 onto
            // 0..768, so shakeX 24 gives 768 and shakeX 152 gives 384. Five 64-pixel columns start
            // at tile span/64, shifted left by span mod 64, enough to cover 240 pixels. horizon
            // maps the low byte of pitch onto 0..600, and the images sit with their top edge at
            // horizon - 320.
            if (pitch < -80) {
                int span = 768 * (256 - (shakeX - 24 & 0xFF)) / 256;
                int horizon = 600 * (256 - (pitch & 0xFF)) / 256;

                int tile = span / 64;
                int tileOffset = span & 0x3F;

                for (int col = 0; col < 5; col++) {
                    tile %= 12;
                    graphics.drawImage(characterImages[skyTileIndex[tile]], -tileOffset + col * 64, -(320 - horizon), 20);
                    tile++;
                }

                // Below the horizon, down to row 300, the area gets a flat fill.
                if (horizon < 300) {
                    graphics.setColor(12294519);
                    graphics.fillRect(0, horizon, 240, 300 - horizon);
                }
            } else {
                // Without the sky strip, the whole 240x300 area gets the same flat fill.
                graphics.setColor(12294519);
                graphics.fillRect(0, 0, 240, 300);
            }

            Graphics g = graphics;

            // renderModel and drawSegment run after the background so that they draw over it.
            renderModel(g, roadMap, pitch, shakeX, arrowTypex, arrowPos, 0);

            g.setColor(16777215);
            drawSegment(g, 6684672, -6488064, -6684672, -6488064, 16777215, true, false);

            // Setting paused makes the back-buffer path redraw once this mode ends, since the
            // buffer was not updated here.
            paused = true;
            return;
        }
        // redraw the back buffer only when the view changed
        if (paused) {
            // Cleared first so the buffer is rebuilt once per change; updateAnimState sets it
            // again when the view row changes.
            paused = false;

            if (pitch < -80) {
                int span = 768 * (256 - (shakeX - 24 & 0xFF)) / 256;
                int horizon = 600 * (256 - (pitch & 0xFF)) / 256;

                int tile = span / 64;
                int tileOffset = span & 0x3F;

                for (int col = 0; col < 5; col++) {
                    tile %= 12;
                    backGraphics.drawImage(characterImages[skyTileIndex[tile]], -tileOffset + col * 64, -(320 - horizon), 20);
                    tile++;
                }

                if (horizon < 300) {
                    backGraphics.setColor(12294519);
                    backGraphics.fillRect(0, horizon, 240, 300 - horizon);
                }
            } else {
                backGraphics.setColor(12294519);
                backGraphics.fillRect(0, 0, 240, 300);
            }

            Graphics g = backGraphics;

            renderModel(g, roadMap, pitch, shakeX, arrowTypex, arrowPos, 0);

            g.setColor(16777215);
            drawSegment(g, 6684672, -6488064, -6684672, -6488064, 16777215, true, false);
        }

        // Anchor 20 is TOP | LEFT, so the buffer covers the canvas from its top-left corner. This
        // copy runs on every call, even when nothing was redrawn.
        graphics.drawImage(backBuffer, 0, 0, 20);
    }
}
