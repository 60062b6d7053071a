/*
 * Renders a 3D ball scene on a 240x300 canvas. World points are moved relative to camX/camY,
 * rotated by the angle shakeX and by pitch, pushed out by cameraDistance, then projected with a
 * focal length of 240 about the centre (120, 150); points at or behind a fixed near depth are
 * clipped or skipped. renderScene projects the balls of frames[currentFrame], links them into
 * depth buckets through ballPositions and draws them far to near, after the aiming polylines from
 * dirtyBuf that drawSegment clips and draws. drawCompass adds a direction line from ball 0 or a
 * fixed stick shape, and buildItemList picks menu entries from gameMode, difficulty, frame and
 * savedData. All state is static and shared, so tables and buffers must be filled before any
 * drawing call.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameMidlet extends Canvas implements Runnable
{
    /**
     * Marker in a ball's x slot of a frame, compared after masking to 16 bits, that makes
     * renderScene skip that ball.
     */
    private static final int   INVALID_VALUE  = 0x8000;
    /**
     * Quarter turn of the sine table: angles are masked with 511, so the table has 512 entries,
     * and cosine is read 128 entries ahead of sine.
     */
    private static final int   SINE_MULTIPLIER = 256;
    private static final int   CANVAS_WIDTH  = 240;
    private static final int   CANVAS_HEIGHT = 300;

    private static byte[]         buffer;
    public static SoundManager    sound;
    private static int[]          sinTable;
    public static int             gameMode;
    public static int             difficulty;
    private static int            actionCode;
    private static int            actionCounter;
    private static int            key;
    public static int             colorIndex;             // index into `colors'
    private static int            frame;
    private static short[]        savedData;
    private static int            shakeX;
    private static int            pitch;
    private static int            cameraDistance;
    private static int            animState;
    private static int            camX;
    private static int            camY;
    private static int[]          bucketHeads;            // first ball of each depth bucket, -1 if empty
    /**
     * Per ball: 0 and 1 hold a 16.16 position used as a line start, 18 and 19 the sprite's
     * top-left on screen, 20 its diameter, 23 its depth, 25 its image index, and 26 the next ball
     * in the same depth bucket, or -1.
     */
    private static int[][]        ballPositions;
    private static int            currentFrame;
    /**
     * Per frame: x, y and height of ball n at n*3 to n*3+2, and at 48 a flag that makes
     * renderScene play sound 1 once.
     */
    private static short[][]      frames;
    private static int[]          intData;
    private static int[]          projected = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    private static int            aiTarget;
    private static int            bestAimKind;
    private static int            bestX;
    private static int            bestY;
    private static Image[]        ballImages;
    private static byte[]         ballData;
    private static Image          logoImage;
    private static byte[]         overlayInfo;
    private static int[]          menuItems = new int[6];
    private static int            menuCount;
    private static int[]          colors = {41088, 3174560, 9466016, 12582912};
    /**
     * Bit 2 asks renderScene to draw the white polyline on its next call, which then clears the
     * bit.
     */
    private static int            redrawFlags;
    private static int[]          dirtyBuf = new int[32];  // polyline points, x and y per point
    /**
     * Number of points stored in dirtyBuf, so lineCount - 1 segments are drawn.
     */
    private static int            lineCount;

    // Projects the segment (x1, y1)-(x2, y2), given in 16.16 fixed point, to the screen,
    // clipping it at the near plane; optionally draws the line and a circle at its end.
    private static void drawSegment(Graphics g,
                                 int x1, int y1, int x2, int y2,
                                 int color, boolean restricted,
                                 boolean circle)
    {
        int visibility = 0;
        int xPos = camX;
        int yPos = camY;
        // The angle terms are scaled down by 8 bits and the pitch terms by 2; the later >>8 and
        // >>7 bring depths to 1/128 of renderScene's depth, so 4096 here is the same near plane as
        // 524288 there.
        int angleSin = GameMidlet.sinTable[shakeX & (SINE_MULTIPLIER * 2 -  1)] >> 8;
        int angleCos = GameMidlet.sinTable[shakeX + SINE_MULTIPLIER / 2 & (SINE_MULTIPLIER * 2 -  1)] >> 8;
        int pitchSin = GameMidlet.sinTable[pitch & (SINE_MULTIPLIER * 2 -  1)] >> 2;
        int pitchCos = GameMidlet.sinTable[pitch + SINE_MULTIPLIER / 2 & (SINE_MULTIPLIER * 2 -  1)] >> 2;

        // Endpoints arrive in 16.16 fixed point; adding 0x8000 before the shift rounds to the
        // nearest integer, e.g. 0x00038000 (3.5) gives 4.
        int d1 = (x1 + 0x8000 >> 16) - xPos;
        int d2 = (y1 + 0x8000 >> 16) - yPos;
        int d3 = (d1 * pitchSin - d2 * pitchCos) >> 8;
        projected[2] = (d3 * angleSin + cameraDistance) >> 7;
        projected[0] = (d1 * pitchCos + d2 * pitchSin) >> 7;
        projected[1] = (d3 * angleCos) >> 7;
        // Bit 1 marks the first endpoint at or behind the near plane and bit 2 the second, so
        // visibility selects one of the four cases below.
        if (projected[2] <= 4096) visibility |= 1;
            
        d1 = (x2 + 0x8000 >> 16) - xPos;
        d2 = (y2 + 0x8000 >> 16) - yPos;
        d3 = (d1 * pitchSin - d2 * pitchCos) >> 8;
        projected[5] = (d3 * angleSin + cameraDistance) >> 7;
        projected[3] = (d1 * pitchCos + d2 * pitchSin) >> 7;
        projected[4] = (d3 * angleCos) >> 7;
        if (projected[5] <= 4096) visibility |= 2;

        // Draw the line segment.
        switch (visibility) {
        case 0:
            // Both in front: a perspective divide about (120, 150); e.g. camera point (512, -256)
            // at depth 1024 lands on (240, 90).
            x1 = projected[0] * 240 / projected[2] + 120;
            y1 = projected[1] * 240 / projected[2] + 150;
            x2 = projected[3] * 240 / projected[5] + 120;
            y2 = projected[4] * 240 / projected[5] + 150;
            if (restricted)  // This check must be performed inside every case.
                g.drawLine(x1, y1, x2, y2);
             break;
        case 1:
            // First endpoint behind: it is slid toward the second by t = (4096 - p2) / (p5 - p2)
            // until its depth is exactly 4096, so it is divided by that constant; d1 is never zero
            // because p5 > 4096 >= p2. For example p2 = 2048 and p5 = 6144 give t = 1/2.
            d1 = projected[2] - projected[5];
            x1 = ((projected[0]) + (4096 - projected[2]) *
                     ((projected[0]) - projected[3]) / d1) * 240 / 4096
                 + 120;
            y1 = ((projected[1]) + (4096 - projected[2]) *
                     ((projected[1]) - projected[4]) / d1) * 240 / 4096
                 + 150;
            x2 = projected[3] * 240 / projected[5] + 120;
            y2 = projected[4] * 240 / projected[5] + 150;
            if (restricted)
                g.drawLine(x1, y1, x2, y2);
            break;
        case 2:
            // Mirror of the previous case, moving the second endpoint toward the first.
            d1 = projected[5] - projected[2];
            x1 = projected[0] * 240 / projected[2] + 120;
            y1 = projected[1] * 240 / projected[2] + 150;
            x2 = ((projected[3]) + (4096 - projected[5]) *
                     ((projected[3]) - projected[0]) / d1) * 240 / 4096
                 + 120;
            y2 = ((projected[4]) + (4096 - projected[5]) *
                     ((projected[4]) - projected[1]) / d1) * 240 / 4096
                 + 150;
            if (restricted)
                g.drawLine(x1, y1, x2, y2);
            break;
        // Both behind: nothing is projected or drawn, and the circle test below also fails.
        case 3:
        default:
            break;
        }
        // The circle sits on the second endpoint and needs it in front; its diameter is 2880 /
        // (depth >> 7), e.g. depth 8192 gives 45, and since depth > 4096 the divisor is at least
        // 32, so the size stays at most 90 and never divides by zero. It is filled with
        // colors[colorIndex], outlined with color, and leaves color as the current colour.
        if (circle && visibility < 2) {
            visibility = 2880 / (projected[5] >> 7);
            g.setColor(colors[colorIndex]);
            g.fillArc(x2 - (visibility >> 1), y2 - (visibility >> 1), visibility, visibility, 0, 360);
            g.setColor(color);
            g.drawArc(x2 - (visibility >> 1), y2 - (visibility >> 1), visibility, visibility, 0, 360);
        }
    }

    // Projects the balls of the current frame, sorts them into depth buckets and draws them
    // back to front, together with the aiming lines.
    private static void renderScene(Graphics g) {
        // Clearing the flag means the sound plays only on the first render of this frame.
        if (frames[currentFrame][48] != 0) {
            frames[currentFrame][48] = 0;
            SoundManager.playSound(1, false);
        }

        int xPos = camX;
        int yPos = camY;
        int angleSin = GameMidlet.sinTable[shakeX & (SINE_MULTIPLIER * 2 -  1)] >> 8;
        int angleCos = GameMidlet.sinTable[shakeX + SINE_MULTIPLIER / 2 & (SINE_MULTIPLIER * 2 -  1)] >> 8;
        int pitchSin = GameMidlet.sinTable[pitch & (SINE_MULTIPLIER * 2 -  1)] >> 2;
        int pitchCos = GameMidlet.sinTable[pitch + SINE_MULTIPLIER / 2 & (SINE_MULTIPLIER * 2 -  1)] >> 2;
        int maxDepthRank = 0;
        int depthRank = 64;
        for (int n = 0; n < 16; ++n) {
            if ((frames[currentFrame][n * 3 + 0] & 0xFFFF) == INVALID_VALUE) continue;
            int currentX = frames[currentFrame][n * 3 + 0] - xPos;
            int currentY = frames[currentFrame][n * 3 + 1] - yPos;
            int ringX = (currentX * pitchSin - currentY * pitchCos) >> 8;
            // Unlike drawSegment, depth is not shifted down by 7, so the near plane test uses 4096
            // << 7.
            int depth = ringX * angleSin + cameraDistance;
            if (depth <= 524288) continue;  // behind the near plane
            int ringY = currentX * pitchCos + currentY * pitchSin;
            int ringZ = ringX * angleCos;
            // Same size rule as drawSegment's circle: depth 1048576 gives 2880 / 64 = 45, then
            // clamped to 32; depth above 524288 keeps the divisor at least 32.
            int drawDiameter = 2880 / (depth >> 14);
            if (drawDiameter > 32) drawDiameter = 32;  // balls cannot be too large
            if (drawDiameter < 2) drawDiameter = 2;
            int rectX;
            int rectY;
            // For ball 0 the height in slot 2, times 64, shifts both screen y and depth; the
            // sprite uses this raised position, while rectX and rectY keep the ground position for
            // the overlay below.
            if (n == 0) {
                // The first ball may be raised above the ground.
                int heightCoef = frames[currentFrame][n * 3 + 2] << 6;
                int raisedZ = ringZ + heightCoef * angleSin;
                int raisedDepth = depth - heightCoef * angleCos;
                int shadowShift = -sinTable[shakeX & 0x1ff] * 24 >> 17;
                ballPositions[n][18] = ringY * 240 / raisedDepth + 120 - (drawDiameter >> 1);
                int isHeight = (-sinTable[shakeX & 0x1ff] * drawDiameter >> 17) + (drawDiameter >> 1);
                ballPositions[n][19] = raisedZ * 240 / raisedDepth + 150 - isHeight;
                rectX = ringY * 240 / depth + 120 - (drawDiameter >> 1);
                rectY = ringZ * 240 / depth + 150 - isHeight;
            } else {
                rectX = ringY * 240 / depth + 120 - (drawDiameter >> 1);
                int isHeight = (-sinTable[shakeX & 0x1ff] * drawDiameter >> 17) + (drawDiameter >> 1);
                rectY = ringZ * 240 / depth + 150 - isHeight;
                ballPositions[n][18] = rectX;
                ballPositions[n][19] = rectY;
            }
            ballPositions[n][20] = drawDiameter;
            ballPositions[n][23] = depth;
            // overlayInfo holds 4 bytes per diameter at (32 - d) * 4: clip width, clip height and
            // the sub-image offset in logoImage; e.g. d = 32 uses row 0 and d = 9 row 92. The
            // clip's bottom ends 2 pixels below the ball box.
            if (drawDiameter > 8 && animState != 0) {
                int infoIndex = 32 - drawDiameter << 2;
                int overlayY = rectY + (drawDiameter - (overlayInfo[infoIndex + 1] & 0xff) + 2);
                g.setClip(
                    rectX, overlayY,
                    overlayInfo[infoIndex + 0] & 0xff,
                    overlayInfo[infoIndex + 1] & 0xff);
                g.drawImage(
                    logoImage,
                    rectX - (overlayInfo[infoIndex + 2] & 0xff),
                    overlayY - (overlayInfo[infoIndex + 3] & 0xff),
                    Graphics.TOP | Graphics.LEFT);
            }
            int bucket;
            // With animState 0 each ball gets its own bucket by index, drawn highest index first
            // with ball 0 last, and its diameter grows by one pixel; otherwise the bucket is depth
            // >> 19, which is at least 1 here.
            if (animState == 0) {
                ++ballPositions[n][20];
                bucket = n;
            } else {
                bucket = depth >> 19;
            }
            // Insert the ball into its bucket, keeping the bucket sorted by decreasing depth.
            int previous = -1;
            // Skips the deeper balls of the bucket, so each list runs from deepest to nearest; a
            // later ball of equal depth goes ahead of earlier ones.
            for (int ball = bucketHeads[bucket]; ball >= 0 && ballPositions[ball][23] > depth; ball = ballPositions[ball][26]) {
                previous = ball;
            }
            if (previous < 0) {
                ballPositions[n][26] = bucketHeads[bucket];
                bucketHeads[bucket] = n;
            } else {
                ballPositions[n][26] = ballPositions[previous][26];
                ballPositions[previous][26] = n;
            }
            // If no ball was accepted the range stays 0 to 64 and the draw loop below does
            // nothing.
            if (bucket > maxDepthRank) maxDepthRank = bucket;
            if (bucket < depthRank) depthRank = bucket;
        }
        // Show the white lines.
        if ((redrawFlags & 2) != 0) {
            g.setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
            g.setColor(0x00FFFFFF);
            for (int n = 0; n < lineCount - 1; ++n)
                drawSegment(
                    g,
                    dirtyBuf[n * 2 + 0], dirtyBuf[n * 2 + 1],
                    dirtyBuf[n * 2 + 2], dirtyBuf[n * 2 + 3],
                    0x00FFFFFF,
                    true,
                    false);
            redrawFlags &= ~2;
        }
        // Show the best move.
        if (actionCode == 33) {
            if (bestAimKind >= 0) {
                g.setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
                g.setColor(0x00FFFFFF);
                for (int n = 0; n < lineCount - 1; ++n)
                    drawSegment(
                        g,
                        dirtyBuf[n * 2 + 0], dirtyBuf[n * 2 + 1],
                        dirtyBuf[n * 2 + 2], dirtyBuf[n * 2 + 3],
                        0x00FFFFFF,
                        false,
                        true);
                g.setColor(0x00FF0000);
                drawSegment(
                    g,
                    ballPositions[aiTarget][0], ballPositions[aiTarget][1],
                    bestX, bestY,
                    0x00FF0000,
                    true,
                    true);
            }
        }
        // Draw the balls, farthest bucket first, emptying the buckets on the way.
        for (int n = maxDepthRank; n >= depthRank; --n) {
            if (bucketHeads[n] < 0) continue;
            int ball = bucketHeads[n];
            bucketHeads[n] = -1;
            do {
                int currentX = ballPositions[ball][18];
                int currentY = ballPositions[ball][19];
                int drawDiameter = ballPositions[ball][20];
                int stackedDrawables = ballPositions[ball][25];
                // The clip limits drawing to a d by d box, and bytes 2 and 3 of ballData's row (32
                // - d) * 4 give the offset of that size's sprite inside ballImages[slot 25].
                g.setClip(currentX, currentY, drawDiameter, drawDiameter);
                int numSpheres = 32 - drawDiameter << 2;
                g.drawImage(
                    ballImages[stackedDrawables],
                    currentX - (ballData[numSpheres + 2] & 0xff),
                    currentY - (ballData[numSpheres + 3] & 0xff),
                    Graphics.TOP | Graphics.LEFT);
                ball = ballPositions[ball][26];
            } while (ball >= 0);
        }
    }

    private static void drawCompass(Graphics g, int compass) {
        int xCoord, yCoord;
        int size;
        g.setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
        if (animState == 0) {
            size = ballPositions[0][20];
            xCoord = ballPositions[0][18] + (size >> 1);
            yCoord = ballPositions[0][19] + (size >> 1);
            int secondX = xCoord + ((sinTable[compass] * size) >> 16);
            int secondY = yCoord + ((sinTable[compass + SINE_MULTIPLIER / 2 & (SINE_MULTIPLIER * 2 -  1)] * size) >> 16);
            xCoord = secondX + ((sinTable[compass] * 150) >> 16);
            yCoord = secondY + ((sinTable[compass + SINE_MULTIPLIER / 2 & (SINE_MULTIPLIER * 2 -  1)] * 150) >> 16);
            g.setColor(0x00997722);
            g.drawLine(secondX + 0, secondY + 0, xCoord + 0, yCoord + 0);
            g.drawLine(secondX + 1, secondY + 0, xCoord + 1, yCoord + 0);
            g.drawLine(secondX + 0, secondY + 1, xCoord + 1, yCoord + 1);
        } else {
            // Otherwise draws a fixed shape down the middle from y 151 to the bottom: bands 3, 4
            // and 5 pixels wide starting at y 151, 211 and 251, a darker left edge, and a 4 by 9
            // cap on top.
            g.setColor(0x00af7e50);
            g.fillRect(120, 151, 3, 150);
            g.fillRect(120, 211, 4, 90);
            g.fillRect(120, 251, 5, 50);
            g.setColor(0x00996644);
            g.fillRect(119, 151, 1, 150);
            g.fillRect(118, 211, 1, 90);
            g.fillRect(117, 251, 2, 50);
            g.setColor(0x00bbbb99);
            g.fillRect(119, 151, 4, 9);
        }
    }

    // Fills `menuItems' with the entries of the current menu and sets `menuCount'.
    private static void buildItemList() {
        int  n;     // general indexing integer

        // Rebuilding the list also resets actionCounter.
        actionCounter = 0;
        // With frame non-zero the list starts with 0 or 7 by gameMode; difficulty 1 then adds 6
        // only when frame is 1 and ends with 4, while other difficulties add 4 and 1.
        if (frame != 0) {
            if (gameMode == 0) {
                menuItems[0] = 0;
            } else {
                menuItems[0] = 7;
            }
            if (difficulty == 1) {
                n = 1;
                if (frame == 1)
                    menuItems[n++] = 6;
                menuItems[n] = 4;
                menuCount = n + 1;
            } else {
                menuItems[1] = 4;
                menuItems[2] = 1;
                menuCount = 3;
            }
        } else {
            // With frame 0 the longest list is 0, 2, 3, 4, 5, five entries, which fits the six
            // slots of menuItems.
            menuItems[0] = 0;
            if (difficulty == 1) {
                menuItems[1] = 2;
                menuItems[2] = 3;
                n = 3;
                // Entry 4 is left out when savedData[0], read unsigned, equals 32897; the same
                // rule holds in the branch below.
                if ((savedData[0] & 0xffff) != 32897)
                    menuItems[n++] = 4;
                menuItems[n] = 5;
                menuCount = n + 1;
            } else {
                menuItems[1] = 1;
                n = 2;
                if ((savedData[0] & 0xffff) != 32897)
                    menuItems[n++] = 4;
                // Entry 2 appears here only when gameMode is 1.
                if (gameMode == 1)
                    menuItems[n++] = 2;
                menuItems[n] = 5;
                menuCount = n + 1;
            }
        }
    }

}
