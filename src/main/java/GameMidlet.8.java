/*
 * A Canvas game driven entirely by static state, where actionCode selects the current mode. tick
 * runs once per update: it handles the finished flag, runs updateState, then does mode work such
 * as script replay in mode 32, aim tracing in mode 3, and physics and AI in mode 12. renderFrame
 * draws the layers in a fixed order. resetGame sets the cursors, buckets and starting player
 * before play.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

class GameMidlet extends Canvas implements Runnable {
    public static int currentPlayer;
    private static int currentFrame;
    private static int frameIndex;

    private static int hitCount;
    private static int hitTimer;
    private static int musicPos;
    private static int cueLocked;
    public static boolean finished;
    public static int level;
    private static int enemyCount;
    public static Random random;
    private static int dirty;

    public static int difficulty;

    public static PoolMenu board;

    /**
     * Mode number tested by tick and renderFrame; updateState may change it within a tick.
     */
    private static int actionCode;
    private static int actionTimer;

    private static int heading;
    private static int aimOffset;

    private static short[] frameCodes;

    private static int count;
    private static int menuCount;
    private static int previousScreen;

    /**
     * Ring of 24 rows, since currentFrame wraps at 24; each row holds 16 triples plus slot 48, so
     * at least 49 shorts.
     */
    private static short[][] frames;
    private static int lastPlayer;

    public static int keyState;
    private static int animTick;

    private static int[] doorCount = new int[]{0, 0};
    private static int[] angles;
    private static int[] dirtyBuf = new int[32];

    private static byte[] buffer;
    private static int musicTick;
    /**
     * Sixty-four bucket heads; resetGame marks each one empty with -1.
     */
    private static int[] bucketHeads;

    private static boolean paused;


    private static void resetGame() {
        currentFrame = 0;
        frameIndex = 0;
        clearTally();
        loadLevel();
        for (int j = 0; j < 64; j++)
            bucketHeads[j] = -1;

        currentPlayer = 0;
        // Difficulty 1 always starts with player 0 in mode 18; otherwise a random player starts in
        // mode 26.
        if (difficulty == 1) {
            actionCode = 18;
        } else {
            // random starting player
            currentPlayer = (random.nextInt() >> 5) & 1;
            actionCode = 26;
        }

        lastPlayer = currentPlayer;
        actionTimer = 25;
        System.gc();
    }

    // Reads the next script frame into frames[currentFrame]; runs in state 32.
    // 0x8080 marks an empty slot, 0x8081 ends the script and loops it back to the start.
    private static void updateScript() {
        int y = musicPos;
        boolean relative;
        // At read position 0 entries are absolute and take two shorts, x then y; elsewhere one
        // short packs both deltas.
        if (y == 0) {
            relative = false;
            hitCount = -1;
        } else {
            relative = true;
        }

        for (int i = 0; i < 16; i++) {
            if ((frameCodes[y] & 0xFFFF) == 0x8080) {
                frames[currentFrame][i * 3 + 0] = (short) -32768;

            } else if (relative) {
                // low and high byte are signed deltas
                frames[currentFrame][i * 3 + 0] += (frameCodes[y] & 0xFF) << 24 >> 24;
                // For the code 0x02FE, x gets -2 from the low byte 0xFE and y gets +2 from the
                // high byte.
                frames[currentFrame][i * 3 + 1] += (frameCodes[y] & 0xFF00) << 16 >> 24;
            } else {
                frames[currentFrame][i * 3 + 0] = frameCodes[y];
                frames[currentFrame][i * 3 + 1] = frameCodes[y + 1];
            }

            if (relative)
                y += 1;
            else
                y += 2;

            // Only the first triple reads a third word from the stream; the others get 0.
            if (i == 0) {
                frames[currentFrame][i * 3 + 2] = frameCodes[y];
                y += 1;
            } else
                frames[currentFrame][i * 3 + 2] = 0;

        }
        frames[currentFrame][48] = 0;
        y++;
        // While musicTick is positive the position is not saved, so the same entries are read
        // again; after the loop marker sets it to 10, the start frame is read 11 times.
        if (musicTick > 0) {
            musicTick--;
        } else {
            musicPos = y;
        }

        if ((frameCodes[y] & 0xFFFF) == 0x8081) {
            musicPos = 0;
            musicTick = 10;
        }
    }

    private static void tick() {

        // A finished flag outside mode 10 is consumed here and usually leads to mode 16. Mode 6
        // first passes through 5, and mode 32 steps its frame back one slot.
        if (finished) {
            keyState = 0;
            if (actionCode != 10) {
                finished = false;

                if (actionCode == 6) {
                    animTick = 0;
                    aimOffset = 0;
                    actionCode = 5;
                }

                if (actionCode != 16 && actionCode != 25 && actionCode != 19 && actionCode != 21 && actionCode != 17) {
                    if (actionCode == 32) {
                        currentFrame--;
                        if (currentFrame < 0)
                            currentFrame = 23;
                    } else {
                        previousScreen = actionCode;
                    }

                    buildItemList();
                    actionCode = 16;
                }
            }
        }

        if (actionCode != 12) {
            updateState();
            if (actionCode == 33) {
                dirty |= 2;
            } else {
                if (actionCode == 32) {
                    updateScript();
                } else if (actionCode == 3) {
                    if ((keyState & 0x80) != 0) {
                        PoolMenu.optionFlags2 = (PoolMenu.optionFlags2 ^ 2);
                        keyState = 0;
                    }

                    // 0x258 is passed as given; key bit 0x80 toggles this tracing off or on.
                    if ((PoolMenu.optionFlags2 & 2) == 0)
                        tracePath(heading, 0x258);
                }
            }
        }

        // This is a separate test, so a switch to mode 12 made by updateState runs physics in the
        // same tick.
        if (actionCode == 12) {
            if (cueLocked != 0)
                updatePhysics();

            if (++currentFrame == 24)
                currentFrame = 0;

            // With frameIndex fixed, stepAi runs once per 24-slot lap.
            if (currentFrame == frameIndex)
                stepAi();
        }
        updateAnimState();
    }

    private static void renderFrame(Graphics g) {
        // The clip is reset each frame so that no earlier clip limits the layers drawn next.
        g.setClip(0, 0, 240, 300);
        render(g);
        renderScene(g);
        if (actionCode == 3 || actionCode == 7 || actionCode == 8 || actionCode == 4 || actionCode == 5 || actionCode == 6) {
            drawCompass(g, heading);
        }
        drawPanels(g, 1);
        paintScreen(g);
    }
}
