/*
 * Runs a pool game on a full-screen MIDP canvas. Its own thread repaints every 20 ms, and paint
 * picks the splash, loading, menu, transition or in-game drawing from the static state value.
 * setState clears input and arms counters; the loading and transition states count
 * transitionCounter down past zero to -12 and then switch to nextState. Key presses pass through
 * keyMap into the bit mask in keyState, which is cleared on release, on state change and while
 * hidden. Helpers read little-endian resources into byte, short and int arrays and build the
 * fixed-point sine and arctangent tables.
 */
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

class GameMidlet extends Canvas implements Runnable
{
	public static MIDlet midlet;
	private static boolean initialized;
	private static Thread gameThread;
	// maps (key code & 0xff) to a key bit mask
	private static byte[] keyMap;
	/**
	 * Holds one mask, so only the most recently pressed key is seen. Cleared by keyReleased,
	 * setState, showNotify, run while hidden, and after each menu frame.
	 */
	/**
	 * Bit mask of inputs. Handlers set it to 0 after acting on a press, so later checks in the
	 * same tick, and the next tick, do not react to it again.
	 */
	public static int keyState;
	private static Font font;
	// scratch buffer for reading little-endian values from resources
	private static byte[] buffer;
	public static PoolMenu menu;
	public static boolean paused;
	public static boolean hidden;
	private static Image[] splashImages;
	public static int startTime;
	private static int splashState;
	public static int transitionCounter;
	/**
	 * 0 splash, 1 loading, 2 menu handled by PoolMenu, 3 transition, 4 in game; run treats 7 as
	 * the request to exit.
	 */
	public static int state;
	/**
	 * Entered by paintLoading or paintTransition once their counter reaches -12.
	 */
	public static int nextState;
	public static Random random;
	public static SoundManager sound;
	private static String[] soundNames = {"hitcue", "pocket", "select", "cheer"};
	private static String[] musicNames = {"music"};
	// set when the canvas is shown again, so the music gets restarted
	private boolean resumePending = false;
	/**
	 * 512 entries per full turn; peak magnitude is 65536, so values act as 16.16 fixed point.
	 */
	/**
	 * Angle lookup whose index is masked to 0..511, so one full turn is 512 steps. drawModel reads
	 * the cosine as the entry 128 steps (a quarter turn) further on. For example, yaw 500 reads
	 * sine at 500 and cosine at (628 & 511) = 116. The table must hold at least 512 entries.
	 */
	/**
	 * Always indexed with & 511, so a full turn is 512 steps; the cosine is read 128 steps (a
	 * quarter turn) ahead of the sine.
	 */
	/**
	 * Indices are taken modulo 512 with & 0x1ff; entry k is used as the sine and entry k + 128, a
	 * quarter cycle later, as the cosine of the same angle.
	 */
	/**
	 * Left null until initSinTable runs in load step 3; releaseResources clears it again.
	 */
	private static int[] sinTable;
	/**
	 * Indexed by a 7-bit ratio plus octant flag bits, as computed in atan2.
	 */
	/**
	 * Holds 1032 entries: eight 128-entry runs filled in load step 6, plus 8 values copied to
	 * indexes 1024 to 1031.
	 */
	private static short[] atanTable;
	public static int gameMode;
	public static int matchMode;
	public static int city;
	/**
	 * Mode number tested by tick and renderFrame; updateState may change it within a tick.
	 */
	/**
	 * Selects the case run by `updateState`. Values with no case here, such as 9, 12 or 31, make
	 * `updateState` do nothing.
	 */
	/**
	 * Chooses the paintScreen branch. Branches 13, 14, 15, 18, 19 and 31 write a new value here, so
	 * a single paint can hand control to the next state.
	 */
	private static int actionCode;
	/**
	 * Tick countdown used by cases 1, 7, 8 and 22. Case 0 and cases 7 and 26 load it with 25 to
	 * make the next state wait.
	 */
	/**
	 * Decremented once per paint in states 13, 14, 15 and 31, which move on only when it reaches
	 * exactly zero. It must be positive on entry, because a value of zero would go negative and
	 * never match.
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
	/**
	 * Takes only 0 or 1 and is flipped with ^= 1. It picks text indexes such as 3 + currentPlayer
	 * and the stats slot 10 + currentPlayer.
	 */
	public static int currentPlayer;
	private static int actionCounter;
	private static int cursorX;
	private static int cursorY;
	/**
	 * Only cheatUnlocked[1] is read here: in resolveShot it decides whether reaching the attempt limit ends the
	 * round.
	 */
	public static boolean[] cheatUnlocked = new boolean[3];
	public static int challenge;
	private static int cooldown;
	private static int attempts;
	private static int ballCount;
	/**
	 * Per-player tallies. Entries 0 and 1 count shots, entries 4 and 5 hold entries 2 and 3 as
	 * percentages of those counts, and entries 6 and 7 are adjusted in case 27.
	 */
	/**
	 * Slots 10 and 11 keep the highest ballCount reached by player 0 and player 1, updated when a
	 * turn ends in state 13.
	 */
	public static int[] stats;
	/**
	 * One entry per player index. A negative playerGroups[0] is handled apart from the values 0 and
	 * 1, and resolveShot always writes complementary values, 0 and 1, into the two entries.
	 */
	/**
	 * Per-player ball-group choice, set in pairs in case 27 (one player gets 0, the other 1). Case
	 * 2 uses it to count the player's remaining balls, and `drawPanels` uses it as the icon index,
	 * drawing nothing when it is outside 0–2.
	 */
	private static int[] playerGroups = {0, 0};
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
	public static int                           clothColor;
	/**
	 * Filled by loadLevel in puzzle mode with two blanks, a slash and the menu entry's
	 * shotLimits value written as up to two ASCII digits.
	 */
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
	// index into `colors'
	public static int tableStyle;
	private static int                          loadError;
	private static int resultType;
	/**
	 * drawModel sets this to -1 at the start of each model and does not read it itself.
	 */
	private static int currentColor; // last colour passed to setColor by the fills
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
	private static int replayPos;
	private static int replayHold;
	private static int nextMenu = 2;
	/**
	 * Indexed by challenge; loadLevel copies the entry into playerGroups[0] for puzzle levels.
	 */
	private static int[] challengeGroups = {0, 255, 0, 255, 0, 255, 0, -1, 0, 255, 0, 0, 255, 1, 1, 0, 0, 0, 0, 1, 1};
	/**
	 * Indexed by challenge; loadLevel prints the entry into digitBuffer, which has room for only
	 * two digits.
	 */
	/**
	 * Indexed by challenge; resolveShot compares attempts against it.
	 */
	private static int[] shotLimits = {4, 3, 4, 3, 5, 3, 10, 12, 12, 3, 6, 12, 5, 6, 4, 5, 10, 8, 10, 15, 12};
	/**
	 * Starts equal to shotLimits and is lowered to attempts whenever a round is cleared in
	 * fewer attempts.
	 */
	public static int[] shotRecords = {4, 3, 4, 3, 5, 3, 10, 12, 12, 3, 6, 12, 5, 6, 4, 5, 10, 8, 10, 15, 12};
	/**
	 * Set when the view parameters change; render then rebuilds backBuffer once and clears it.
	 */
	private static boolean viewChanged;
	private static int            shakeX;
	private static int pitch;
	private static int            camX;
	private static int            camY;
	/**
	 * Row of viewTable used for the view. Contacts near the table ends change it, and so does
	 * updateAnimState.
	 */
	private static int animState;
	private static int player;
	/**
	 * The animState whose row was last loaded, so the row is only reloaded when it changes.
	 */
	private static int hitCount;
	/**
	 * Countdown that holds a view choice: 34 after the end-region events in updatePhysics, 10
	 * after updateAnimState's own choice.
	 */
	private static int hitTimer;
	/**
	 * Added to every vertex's depth before the near-plane test, in the same units as pz, where the
	 * plane sits at 524288. A larger value moves the whole model further from the viewer and
	 * shrinks its projection.
	 */
	private static int cameraDistance;
	private static int accel;
	private static int turnKeyTicks;
	/**
	 * Sixty-four bucket heads; resetGame marks each one empty with -1.
	 */
	private static int[]          bucketHeads;            // first ball of each depth bucket, -1 if empty
	private static int shotResult;
	private static boolean rackIntact;
	private static int lastShot;
	private static int colorIdx;
	private static int pushOut;
	private static int twoShots;
	private static int shotsInTurn;
	private static boolean finished2;
	private static boolean autoMode;
	/**
	 * Advanced by resolveShot past codes whose units are gone; once it reaches 9 it is parked at 255.
	 */
	private static int ballsLeft;
	private static int chosenCount;
	/**
	 * Receives ball[17] of each ball taken out of play, in order; chosenCount is the next free
	 * slot.
	 */
	private static int[] ballStates;
	/**
	 * One row of 27 ints per ball, ball 0 being the cue ball: [0] and [1] are x and y in 16.16
	 * fixed point, [17] and [25] are codes from colorCodes and patternTable or from a level
	 * record, and [21] is nonzero while the ball takes part; every loop here skips balls whose
	 * [21] is 0.
	 */
	/**
	 * Per unit: entries 0 and 1 are 16.16 x and y, entry 2 a third coordinate, entry 17 a code
	 * compared with colorIdx, 254 and 255, entry 21 non-zero while the unit counts as present, and
	 * entry 24 is counted in evaluateSituation and resolveShot.
	 */
	/**
	 * One int array per ball, 16 balls; ball 0 gets a 3D contact test and spin handling. Slots 0-2
	 * hold position and 3-5 velocity in 16.16, 6-8 the displacement for the current sub-step and
	 * 11-13 the position at sub-step start. Slots 9/10 and 14/15 are ball 0's spin terms, 16 its
	 * factor for spinX/spinY, and 17 the value copied to ballStates. Slot 21 is nonzero while in
	 * play, 22 nonzero while moving, and 24 is set on a cushion contact.
	 */
	/**
	 * Per ball: 0 and 1 hold a 16.16 position used as a line start, 18 and 19 the sprite's
	 * top-left on screen, 20 its diameter, 23 its depth, 25 its image index, and 26 the next ball
	 * in the same depth bucket, or -1.
	 */
	/**
	 * Per-ball int arrays for 16 balls, with ball 0 as the cue ball. Entries 0–2 hold 16.16
	 * fixed-point coordinates, and only balls whose entry 21 is nonzero are counted as remaining
	 * in case 2.
	 */
	/**
	 * Holds 16 rows of 27 ints. Columns 18, 19 and 20 of row 0 give the x, y and side used by state
	 * 11, and column 21 of rows 0 and 5 is tested in states 13 and 14.
	 */
	private static int[][] ballPositions;
	private static int currentFrame;
	/**
	 * Slot of frames written by the current step; it cycles 0..23. A negative value makes the next
	 * updatePhysics call run 21 steps instead of one.
	 */
	private static int frameIndex;
	/**
	 * Each row holds three shorts per ball, the rounded whole-unit values of fields [0], [1] and
	 * [2]; -32768 in the first slot marks a ball that is out of play.
	 */
	/**
	 * Each record keeps whole-number coordinates three per unit: entries 0 to 2 for unit 0 and 15
	 * to 17 for unit 5. Entry 48 is cleared whenever a unit is placed.
	 */
	/**
	 * Ring of 24 per-step snapshots. Slots b*3..b*3+2 hold ball b's rounded x, y, z, with x set to
	 * -32768 once the ball is out of play. Slot 48 is 1 if a ball left play during that step.
	 */
	/**
	 * Per frame: x, y and height of ball n at n*3 to n*3+2, and at 48 a flag that makes
	 * renderScene play sound 1 once.
	 */
	/**
	 * Ring of 24 rows, since currentFrame wraps at 24; each row holds 16 triples plus slot 48, so
	 * at least 49 shorts.
	 */
	/**
	 * Per-frame records of rounded positions, indexed by `currentFrame`, which cases 16 and 32
	 * wrap within 0–23.
	 */
	private static short[][] frames;
	/**
	 * drawModel uses this array as screen-coordinate scratch: x at offset v and y at v+1, for
	 * vertex offsets v = 3*i. It needs at least 3*vertexCount entries. For a vertex closer than
	 * the near plane, only the x slot is set, to Integer.MIN_VALUE, and the y slot keeps whatever
	 * it held before.
	 */
	private static int screenBuffer[];
	/**
	 * drawModel fills this with each vertex's view-space x, y and z (the rotated values shifted
	 * down by 7), using the same stride of 3 as the screen array. Only faces with at least one
	 * vertex before the near plane read it back.
	 */
	/**
	 * Holds up to four x,y pairs of cushion points, written by findBoundaryHits and read by
	 * scoreMove.
	 */
	/**
	 * Flat list of 16.16 point pairs, read two at a time by aimViaCushion.
	 */
	private static int[] angles;
	/**
	 * Scratch copy of the view-space triples of the face being clipped. Vertex k's x, y and z sit
	 * at 3k, 3k+1 and 3k+2, so the depths of vertices 0 to 3 are at 2, 5, 8 and 11. Triangles use
	 * only the first nine slots. Every clipped face overwrites it.
	 */
	private static int clipBuffer[] = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	// ═══════════════════════════════════════════════════════════════════
	// SCANLINE TRIANGLE FILL
	// Uses 16.16 fixed-point, direct fillRect, NO drawLine calls
	// ═══════════════════════════════════════════════════════════════════
	private static int[] edgeBuffer = new int[8]; // reusable vertex buffer (x, y pairs)
	/**
	 * Lowest score seen by scoreMove, where lower is better; a search needs it set high first,
	 * because only a strictly lower score replaces it.
	 */
	private static int bestScore;
	/**
	 * Squared travel length of the cue ball, in whole units, for the shot currently kept.
	 */
	private static int bestCueDist;
	/**
	 * Squared distance from the target to its aim point for the kept shot; aimDirect sets it to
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
	 * Only its low two bits are read, in state 14, to decide whether to re-rack and swap players.
	 */
	private static int                          frameCount;
	public static int[] opponentStats;
	/**
	 * 1 after a step in which any ball was still moving. updatePhysics ends its step loop when it
	 * is 0, and updateAnimState picks views only while it is 1.
	 */
	private static int cueLocked;
	/**
	 * Filled from pooltable.bin in load step 2. tableModel[0] is an index: tableModel[tableModel[0]] sets the
	 * array size in step 7, tableModel[tableModel[0] + 1] is the copy length, and tableModel[3] is the copy
	 * offset.
	 */
	private static int[] tableModel;
	private static Image backBuffer;
	private static Graphics backGraphics;
	private static Image[] ballImages;
	private static byte[]         ballData;
	private static Image          shadowImage;
	private static byte[]         overlayInfo;
	private static byte[] iconData;
	private static byte[]                       spinJumpData;
	private static byte[] hudData;
	private static Image                        leftImage;
	private static Image                        rightImage;
	private static Image                        spinImage;
	private static Image                        powerImage;
	private static Image                        cueBallImage;
	public static Image                         scrollArrows;
	private static Image iconsImage;
	private static Image                        cueImage;
	private static Image nineBallsImage;
	private static Image                        spinJumpImage;
	private static Image                        tornEdgeImage;
	private static Image hudImage;
	private static Image[] characterImages;
	private static Image                        cameraImage;
	/**
	 * In puzzle mode, challengeLayouts[challenge] is the offset of the level record, which starts with a
	 * ball count followed by one x, y, kind triple per ball.
	 */
	private static int[] challengeLayouts;
	private static short[]                      fontWidths;
	private static short[]                      fontOffsets;
	/**
	 * Passed as six values to PoolMenu.drawResults in state 16.
	 */
	private static int[]          menuItems = new int[6];
	private static int menuCount;
	// Table cloth colour for each table style
	private static int[]                        clothColors = { 41088, 3174560, 9466016, 12582912 };
	/**
	 * Per-ball codes indexed by ball number, one row per city; row 2 has 10 entries for the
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
	private static int[] ballColors = {16777215, 16768273, 3386077, 16711680, 16738047, 16742144, 65331, 6684706, 0, 16768273,
	3386077, 16711680, 6684842, 16742144, 43554, 5570577};
	private static int[] ballGroups = {0, 0, 1, 1, 0, 3, 0, 1, 0, 1, 1, 0, 1, 0, 1, 0};
	private static int[][] viewTable = {{0, 0, 0, 0, 7208960}, {-92, 0, 0, 0, 1966080}, {-100, 0, 0, 0, 1966080},
	{-92, 0, 0, 0, 1966080}, {-100, 0, 0, 0, 1966080}, {-72, 10, 0, -100, 4915200}, {-72, 246, 0, 100, 4915200},
	{-60, 10, 0, -100, 4915200}, {-60, 246, 0, 100, 4915200}, {-92, 328, -80, 180, 1966080},
	{-92, 392, -80, 0, 1966080}, {-92, 456, -80, -180, 1966080}, {-92, 184, 80, 180, 1966080},
	{-92, 120, 80, 0, 1966080}, {-92, 56, 80, -180, 1966080}};
	public static int[][] aiProfiles = {{8, 4, 50, 50, -5, 0, 0, 10000, 25}, {8, 4, 70, 70, 1, 0, 0, 6000, 5},
	{10, 4, 98, 90, 0, 1, 0, 500, 12}, {8, 4, 50, 40, -5, 0, 0, 10000, 25}, {8, 4, 65, 60, -2, 0, 0, 8000, 50},
	{10, 4, 96, 92, 0, 1, 1, 200, 25}, {8, 4, 55, 55, -2, 0, 0, 8000, 50}, {8, 4, 70, 65, -2, 1, 0, 4000, 37},
	{10, 4, 100, 100, 0, 1, 1, 100, 12}, {10, 3, 100, 100, 0, 1, 1, 100, 12}};
	/**
	 * Parameter array handed to `chooseTarget` in case 2. Case 7 hands over `opponentStats` instead,
	 * whose entries 4 and 8 are also read directly.
	 */
	private static int[] hintProfile = {
	10, 3, 100, 100, 0, 1, 1, 100, 12
	};
	private static int[][] rackRows = {{2, 8, 28, 16, 1, 12, 30, 12, 0, 13, 32, 6, -1},
	{2, 8, 27, 15, 1, 9, 29, 13, 0, 13, 31, 5, -1}, {2, 7, 26, 16, 1, 9, 28, 12, 0, 12, 30, 6, -1},
	{2, 7, 25, 15, 1, 8, 27, 13, 0, 12, 29, 5, -1}, {2, 7, 24, 14, 1, 8, 26, 12, 0, 12, 28, 4, -1},
	{2, 7, 23, 13, 1, 8, 25, 11, 0, 11, 27, 5, -1}, {2, 7, 22, 12, 1, 8, 24, 10, 0, 10, 26, 6, -1},
	{1, 7, 23, 11, 0, 10, 25, 5, -1}, {1, 7, 22, 10, 0, 9, 24, 6, -1}, {1, 6, 21, 11, 0, 9, 23, 5, -1},
	{1, 6, 20, 10, 0, 9, 22, 5, -1}, {1, 6, 19, 9, 0, 8, 21, 5, -1}, {1, 6, 18, 8, 0, 8, 20, 4, -1},
	{1, 5, 17, 9, 0, 7, 19, 5, -1}, {1, 5, 16, 8, 0, 7, 18, 4, -1}, {1, 5, 15, 7, 0, 6, 17, 5, -1},
	{1, 4, 14, 8, 0, 5, 16, 6, -1}, {1, 4, 13, 7, 0, 5, 15, 5, -1}, {1, 4, 12, 6, 0, 5, 14, 4, -1},
	{1, 4, 11, 5, 0, 5, 13, 3, -1}, {1, 3, 10, 1, 0, 4, 12, 4, -1}, {1, 3, 9, 5, 0, 4, 11, 3, -1},
	{1, 3, 8, 4, 0, 4, 10, 2, -1}, {0, 3, 9, 3, -1}, {1, 2, 6, 1, 0, 3, 8, 2, -1}, {0, 2, 7, 3, -1},
	{0, 2, 6, 2, -1}, {0, 1, 5, 3, -1}, {0, 1, 4, 2, -1}, {0, 1, 3, 1, -1}, {0, 0, 1, 2, -1}, {-1}};
	public static byte[][] cheatCodes = {{1, 1, 4, 8, 4, 8, -1}, {2, 2, 4, 8, 4, 8, -1}, {8, 8, 1, 2, 1, 2, -1}};
	public static byte[] cheatProgress = {0, 0, 0};
	/**
	 * Bit flags; tracePath sets the bit of value 2 after rebuilding the polyline.
	 */
	/**
	 * Bit 2 asks renderScene to draw the white polyline on its next call, which then clears the
	 * bit.
	 */
	private static int dirty;
	/**
	 * x,y pairs of the aim polyline built by tracePath; 32 ints hold 16 points.
	 */
	// polyline points, x and y per point
	private static int[] dirtyBuf = new int[32];
	/**
	 * Number of points stored in dirtyBuf, so lineCount - 1 segments are drawn.
	 */
	private static int lineCount;
	/**
	 * Maps a sky column position (0..11) to a characterImages index; render wraps its tile counter
	 * modulo 12 to stay inside this table.
	 */
	private static int[] skyTileIndex = {1, 2, 3, 0, 1, 2, 2, 3, 0, 3, 2, 0};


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

	public GameMidlet(MIDlet dlet)
	{
		setFullScreenMode(true);
		midlet = dlet;
		font = Font.getFont(32, 1, 0);
		random = new Random();
		stats = new int[12];
		opponentStats = new int[9];
		keyMap = new byte[256];
		buffer = new byte[4];
		frameCodes = new short[2800];
		sound = new SoundManager(midlet);
		SoundManager.loadSounds(soundNames, 4, musicNames, 1);
		menu = new PoolMenu(this);
		for (int i1 = 0; i1 < 256; i1++)
		{
			keyMap[i1] = 0;
		}
		// Digit keys are mapped by their character codes: '2' up, '8' down, '4' left, '6' right,
		// '5' centre bit 16, and '*' bit 128.
		keyMap[50] = 4;
		keyMap[56] = 8;
		keyMap[52] = 1;
		keyMap[54] = 2;
		keyMap[53] = 16;
		// Stored as a signed byte; keyPressed masks it with 0xff, so the mask becomes 128.
		keyMap[42] = -128;
		// Negative key codes wrap into the high indexes through the & 0xff in keyPressed, so a
		// code of -2 lands at 254.
		keyMap[254] = 1;
		keyMap[251] = 2;
		keyMap[255] = 4;
		keyMap[250] = 8;
		keyMap[236] = 16;
		keyMap[235] = 64;
		keyMap[234] = 32;
		System.gc();
		try
		{
			splashImages = new Image[3];
			splashImages[2] = Image.createImage("/title.png");
			splashImages[0] = Image.createImage("/iplay.png");
			splashImages[1] = Image.createImage("/ddl.png");
		}
		catch (Exception e1) {}
		// Enters the splash state, which also starts its 2.5 s timer.
		setState(0);
		initialized = true;
	}

	/**
	 * Called from every showNotify; it creates a thread only when none is running, so repeated
	 * calls don't start a second loop.
	 */
	public synchronized void start()
	{
		if (gameThread == null)
		{
			gameThread = new Thread(this);
			gameThread.start();
		}
	}

	/**
	 * Only clears the reference; run leaves its loop after finishing the current pass.
	 */
	public synchronized void stop()
	{
		gameThread = null;
	}

	/**
	 * Reads up to i1 bytes, looping because read may return fewer bytes than asked for. If the
	 * stream ends early, the rest of the array stays zero. Any exception, including a missing
	 * resource whose stream is null, returns null.
	 */
	public static byte[] loadBytes(String s1, int i1)
	{
		byte[] bs1;
		try
		{
			InputStream resourceAsStream = midlet.getClass().getResourceAsStream(s1);
			bs1 = new byte[i1];
			int i2 = i1;
			int read;
			for (int i3 = 0; i2 > 0 && (read = resourceAsStream.read(bs1, i3, i2)) >= 0; i3 += read, i2 -= read) {}
			resourceAsStream.close();
		}
		catch (Exception e1)
		{
			bs1 = null;
		}
		return bs1;
	}

	/**
	 * i1 is a byte count, so i1 / 2 values are produced. Each pair is little-endian: bytes 0x34,
	 * 0x12 give 0x1234. The cast to short makes 0xFFFF become -1.
	 */
	public static short[] loadShorts(String s1, int i1)
	{
		short[] ss;
		try
		{
			InputStream resourceAsStream = midlet.getClass().getResourceAsStream(s1);
			ss = new short[i1 >> 1];
			int i2 = 0;
			while (i2 < i1 >> 1)
			{
				int i3 = 0;
				int i4 = 2;
				while (true)
				{
					int read = resourceAsStream.read(buffer, i3, i4);
					if (read > 0)
					{
						i4 -= read;
						i3 += read;
					}
					// Partial reads are accumulated into the shared buffer until both bytes are
					// present.
					if (i4 <= 0 || read == -1)
					{
						ss[i2] = (short) (buffer[0] & 0xff | (buffer[1] & 0xff) << 8);
						i2++;
						break;
					}
				}
			}
			resourceAsStream.close();
		}
		catch (Exception e1)
		{
			ss = null;
		}
		return ss;
	}

	/**
	 * Same scheme as loadShorts, using four little-endian bytes per value; a trailing byte count
	 * that isn't a multiple of four is dropped by the >> 2.
	 */
	private static int[] loadInts(String s1, int i1)
	{
		int[] is;
		try
		{
			InputStream resourceAsStream = midlet.getClass().getResourceAsStream(s1);
			is = new int[i1 >> 2];
			int i2 = 0;
			while (i2 < i1 >> 2)
			{
				int i3 = 0;
				int i4 = 4;
				while (true)
				{
					int read = resourceAsStream.read(buffer, i3, i4);
					if (read > 0)
					{
						i4 -= read;
						i3 += read;
					}
					if (i4 <= 0 || read == -1)
					{
						is[i2] = buffer[0] & 0xff | (buffer[1] & 0xff) << 8 | (buffer[2] & 0xff) << 16 | (buffer[3] & 0xff) << 24;
						i2++;
						break;
					}
				}
			}
			resourceAsStream.close();
		}
		catch (Exception e1)
		{
			is = null;
		}
		return is;
	}

	// builds a 512 entry sine table from the stored quarter wave
	private static void initSinTable()
	{
		sinTable = new int[512];
		byte[] bs1 = loadBytes("/sintab.bin", 256);
		int i1 = 0;
		// Pass 0 writes the positive half wave into entries 0..255, and pass 1 writes the same
		// values negated into 256..511. The read position and step are reset on each pass.
		for (int i2 = 0; i2 < 2; i2++)
		{
			int i3 = 2;
			int i4 = 0;
			int i5 = 0;
			while (i4 < 256)
			{
				int i6;
				// At the quarter point the peak 65536 is written without reading, and the step
				// turns negative. The next reads then walk the stored values back down: entry 129
				// reads stored value 127, and entry 255 reads stored value 1.
				if (i4 == 128)
				{
					i6 = 65536;
					i3 = -i3;
				}
				else
				{
					i6 = bs1[i5 + 0] & 0xff | (bs1[i5 + 1] & 0xff) << 8;
				}
				if (i2 == 1)
				{
					i6 = -i6;
				}
				sinTable[i1] = i6;
				i1++;
				i4++;
				i5 += i3;
			}
		}
		System.gc();
	}

	/**
	 * Sound is stopped while hidden; showNotify sets resumePending so run can restart the music.
	 */
	public void hideNotify()
	{
		SoundManager.stopCurrent();
		paused = true;
		hidden = true;
	}

	/**
	 * Runs each time the canvas becomes visible. It resets input and forces a full redraw, because
	 * the screen contents may have been lost.
	 */
	public void showNotify()
	{
		start();
		keyState = 0;
		paused = true;
		if (menu != null)
		{
			PoolMenu.redraw = 10;
		}
		resumePending = true;
		hidden = false;
	}

	public void keyRepeated(int i1) {}

	/**
	 * Clears every bit, whichever key was released.
	 */
	public void keyReleased(int i1)
	{
		keyState = 0;
	}

	public void keyPressed(int i1)
	{
		// Masking the key code maps negative device codes into 0..255. Masking the byte turns the
		// -128 entry into 128.
		keyState = keyMap[i1 & 0xff] & 0xff;
	}

	public void run()
	{
		while (gameThread != null)
		{
			try
			{
				Thread.sleep(20L);
			}
			catch (Exception e1) {}
			// serviceRepaints blocks until paint has run. Each frame's update and drawing
			// therefore finish before the state checks below.
			repaint();
			serviceRepaints();
			if (resumePending)
			{
				// Music is restarted only in the loading and menu states.
				if (state == 2 || state == 1)
				{
					if (SoundManager.isSoundEnabled())
					{
						if (SoundManager.hasMidi())
						{
							SoundManager.stopCurrent();
							SoundManager.playMidi(0, false);
						}
					}
				}
				resumePending = false;
			}
			if (!isShown())
			{
				keyState = 0;
				paused = true;
			}
			// State 7 ends the loop and asks the platform to destroy the MIDlet.
			if (state == 7)
			{
				stop();
				midlet.notifyDestroyed();
			}
		}
	}

	public void paint(Graphics graphics)
	{
		if (initialized)
		{
			switch (state)
			{
				case 0:
					paintSplash(graphics);
					break;
				case 1:
					paintLoading(graphics);
					break;
				case 2:
					// Keys are passed to the menu once and then cleared, so one press acts on only
					// one menu frame.
					PoolMenu.update(graphics, keyState);
					keyState = 0;
					break;
				case 3:
					paintTransition(graphics);
					break;
				case 4:
					// Game logic advances exactly once per painted frame.
					tick();
					renderFrame(graphics);
					break;
				default:
					break;
			}
		}
	}

	public static void setState(int m1)
	{
		keyState = 0;
		state = m1;
		switch (m1)
		{
			case 0:
				// Stored truncated to int; paintSplash takes the difference of two truncated
				// values, which stays correct as long as the gap fits in an int.
				startTime = (int) System.currentTimeMillis();
				splashState = 0;
				break;
			case 1:
			case 3:
				// Gives three frames of plain background before the counter reaches 0. From there,
				// animation steps 0..12 run before the state switches, so a loading pass takes 16
				// frames.
				transitionCounter = 4;
				break;
			default:
				break;
		}
	}

	/**
	 * Assumes a fixed 240x300 screen. The clip is reset first so no earlier clip limits the fill.
	 */
	private static void drawBackground(Graphics graphics)
	{
		graphics.setColor(clothColors[tableStyle]);
		graphics.setClip(0, 0, 240, 300);
		graphics.fillRect(0, 0, 240, 300);
		if (menu != null)
		{
			PoolMenu.drawLoading(graphics, -transitionCounter);
		}
	}

	private static void paintTransition(Graphics graphics)
	{
		drawBackground(graphics);
		transitionCounter--;
		// PoolMenu.unload runs on the single frame where the counter hits 0, before the first
		// animation step.
		if (transitionCounter == 0)
		{
			PoolMenu.unload();
		}
		if (transitionCounter <= 0)
		{
			loadResources(-transitionCounter, true);
			// At step 12 the transition is finished and the queued state is entered.
			if (-transitionCounter == 12)
			{
				resetGame();
				setState(nextState);
			}
		}
	}

	private static void paintLoading(Graphics graphics)
	{
		drawBackground(graphics);
		transitionCounter--;
		if (transitionCounter == 0)
		{
			// Assets load once, on the zero frame. A failure is swallowed and the switch to
			// nextState still happens.
			try
			{
				releaseResources(true);
			}
			catch (Exception e1) {}
		}
		if (transitionCounter <= 0)
		{
			PoolMenu.loadStage(-transitionCounter, nextMenu);
			if (-transitionCounter == 12)
			{
				// nextMenu is restored to 2 after each loading pass, so any other mode lasts
				// only one pass.
				nextMenu = 2;
				setState(nextState);
			}
		}
	}

	private static void paintSplash(Graphics graphics)
	{
		graphics.setGrayScale(255);
		graphics.fillRect(0, 0, 240, 300);
		if (splashState < 3)
		{
			graphics.drawImage(splashImages[splashState], 120, 150, Graphics.HCENTER | Graphics.VCENTER);
		}
		// Each splash image stays on a white screen for 2.5 s, in index order 0, 1, 2.
		if ((int) System.currentTimeMillis() - startTime > 2500)
		{
			startTime = (int) System.currentTimeMillis();
			splashState++;
			if (splashState >= 3)
			{
				// The splash images are dropped and memory is collected before the menu is shown.
				// Rows 0..8 are then drawn in mode 2 before the switch to state 2.
				if (splashImages != null)
				{
					for (int i1 = 0; i1 < 3; i1++)
					{
						splashImages[i1] = null;
					}
					splashImages = null;
					System.gc();
				}
				for (int i1 = 0; i1 < 9; i1++)
				{
					PoolMenu.loadStage(i1, 2);
				}
				setState(2);
			}
		}
	}

	// fills 128 entries of the arctangent table from a bit stream of increments
	private static void fillAtanTable(short[] ss, int i1, int i2, int i3)
	{
		int i4 = i1;
		int i5 = 16;
		// Bits are read most significant first, starting at word 16 of ss; 128 entries use eight
		// 16-bit words.
		int i6 = 15;
		for (int i7 = 0; i7 < 128; i7++)
		{
			// Masked to 9 bits, so angles wrap within 0..511, the same period as sinTable.
			atanTable[i7 + i2] = (short) (i4 & 0x1ff);
			if ((ss[i5] & 1 << i6) != 0)
			{
				i4 += i3;
			}
			if (--i6 < 0)
			{
				i6 = 15;
				i5++;
			}
		}
	}

	// table based arctangent; the octant is encoded in the upper index bits
	private static int atan2(int i1, int i2)
	{
		// Flag bits: 0x200 marks a negative i1, 0x100 a negative i2, and 0x80 marks that the
		// magnitudes were swapped. For example, i1 = -3 and i2 = 6 gives flags 0x200 with no swap,
		// and index (3 << 7) / 6 + 512 = 576.
		int i3 = 0;
		if (i1 < 0)
		{
			i3 |= 0x200;
			i1 = -i1;
		}
		if (i2 < 0)
		{
			i3 |= 0x100;
			i2 = -i2;
		}
		short s1;
		if (i1 == i2)
		{
			// Equal magnitudes would give a ratio of 128, one past the ratio range. They are
			// served from a separate block at 1024, indexed by flags >> 7, which is 0..6.
			s1 = atanTable[1024 + (i3 >> 7)];
		}
		else
		{
			if (i2 < i1)
			{
				i3 |= 0x80;
				int i4 = i1;
				i1 = i2;
				i2 = i4;
			}
			if (i2 == 0)
			{
				s1 = atanTable[i3];
			}
			else
			{
				// After the swap the smaller value is divided by the larger, so the ratio is
				// 0..127 and stays inside its 128-entry block.
				s1 = atanTable[(i1 << 7) / i2 + i3];
			}
		}
		return s1;
	}

	// integer square root (Newton's method)
	private static int sqrt(int i1)
	{
		// Zero and negative inputs both return 0.
		if (i1 <= 0)
		{
			return 0;
		}
		int i2 = i1;
		int i3;
		do
		{
			i3 = i2;
			// Parsed as (i3 + i1 / i3) >> 1. Starting from i1, the estimate falls until it stops
			// decreasing, and the last estimate that fell is the floor square root: for 10, the
			// steps are 10, 5, 3, 3, so the result is 3; for 3 they are 3, 2, 1, 2, giving 1.
			i2 = i3 + i1 / i3 >> 1;
		} while (i2 < i3 && i2 > 0);
		return i3;
	}

	// copies the selected chunk (e.g. a palette) into the image data before decoding it
	private static Image createPatchedImage(byte[] bs1, byte[] bs2, int i1, int i2)
	{
		// The first int in bs2 is the offset in bs1 to overwrite, and the second is the chunk
		// length; the chunks follow from byte 8. For example, i2 = 2 copies from 8 + 2 * length.
		int i3 = bs2[0] & 0xff | (bs2[1] & 0xff) << 8 | (bs2[2] & 0xff) << 16 | (bs2[3] & 0xff) << 24;
		int i4 = bs2[4] & 0xff | (bs2[5] & 0xff) << 8 | (bs2[6] & 0xff) << 16 | (bs2[7] & 0xff) << 24;
		System.arraycopy(bs2, 8 + i4 * i2, bs1, i3, i4);
		// bs1 is changed in place, so later calls start from the last chunk copied; only its first
		// i1 bytes are decoded.
		return Image.createImage(bs1, 0, i1);
	}

	/*
	 * Fills convex outlines on a Canvas row by row. Each fill copies its vertices into the shared
	 * edgeBuffer and finds the vertex with the smallest Y. It then walks one edge forward and one edge
	 * backward around the vertex list, stepping each edge's X in 16.16 fixed point and drawing a
	 * fillRect between them for each row. When an edge runs out, the outer loop loads the next edge
	 * from the current row. The thin fills draw 1px rows and set the colour on every call, recording it
	 * in currentColor; the thick fills draw 2px blocks two rows at a time and read currentColor to skip
	 * repeated setColor calls.
	 */

	// Canvas that draws the game graphics. The routines here fill triangles and
	// quadrilaterals by walking their left and right edges row by row, either in
	// 1px rows or in widened 2px rows.

    /**
     * Draws one 1px fillRect per row, from the top vertex's row down to the lowest vertex or row
     * 300, whichever comes first. Only the bottom is clamped; rows are not clipped in X and the
     * top row is used as given.
     */
    private static void fillTriangle(Graphics g, int x0, int y0, int x1, int y1,
    int x2, int y2, int color) {
        // Quick bounds check — entirely off screen?
        if ((x0 < 0 && x1 < 0 && x2 < 0) || (y0 < 0 && y1 < 0 && y2 < 0) ||
        (x0 >= 240 && x1 >= 240 && x2 >= 240) || (y0 >= 300 && y1 >= 300 && y2 >= 300)) {
            // Reached only when every vertex lies beyond the same side of the 240 by 300 area, so
            // a triangle that crosses a border is still drawn.
            return;
        }
        
        // Even slots hold X and odd slots hold Y, so vertex k sits at 2k and 2k+1; all the index
        // arithmetic below relies on this layout.
        edgeBuffer[0] = x0; edgeBuffer[1] = y0;
        edgeBuffer[2] = x1; edgeBuffer[3] = y1;
        edgeBuffer[4] = x2; edgeBuffer[5] = y2;
        
        // Find the topmost vertex and the lowest Y
        int minY = Integer.MAX_VALUE, maxY = 0;
        // minIdx keeps the Y slot (an odd index) of the top vertex; because the test is strict, a
        // tie goes to the earlier vertex.
        int minIdx = 1;
        for (int i = 1; i < 6; i += 2) {
            if (edgeBuffer[i] < minY) { minY = edgeBuffer[i]; minIdx = i; }
            if (edgeBuffer[i] > maxY) maxY = edgeBuffer[i];
        }
        
        // Scan lines using the two edges from topmost vertex
        int leftX = 0, rightX = 0;
        int leftDX = 0, rightDX = 0; // fixed-point 16.16
        int leftRemain = 0, rightRemain = 0;
        // The left walker moves forward through the slots (1, 3, 5, then back to 1) and the right
        // walker moves backward (1, 5, 3), so together they trace both sides down from the top
        // vertex.
        int li = minIdx, ri = minIdx; // Y slots of the current edge ends
        
        int screenMaxY = maxY;
        if (screenMaxY > 300) screenMaxY = 300;
        // When all vertices share one Y, nothing is drawn and setColor is skipped.
        if (screenMaxY > minY) {
            g.setColor(color); // set once
            currentColor = color;
        }
        
        int curY = minY;
        // Each pass reloads whichever edge is exhausted, then draws rows until either edge runs
        // out. A horizontal edge gets a row count of 0 and is replaced on the next pass.
        while (curY < screenMaxY) {
            // Advance left edge
            if (leftRemain == 0) {
                // Find next left edge endpoint
                int fromX = edgeBuffer[li - 1];
                li += 2; if (li >= 6) li = 1;
                int toY = edgeBuffer[li];
                int toX = edgeBuffer[li - 1];
                // Rows are counted from curY rather than from the edge's start, since an edge
                // begins at the row where the previous one ended.
                leftRemain = toY - curY;
                if (leftRemain > 0) {
                    // For example, fromX 10 and toX 20 over 5 rows give (10 << 16) / 5 = 131072,
                    // which is 2px per row.
                    leftDX = ((toX - fromX) << 16) / leftRemain;
                } else { leftDX = 0; }
                // The slope is taken over the full edge before the count is cut, so drawing stops
                // at row 300 without bending the edge; toY 320 from curY 290 leaves 10 rows.
                if (toY > 300) leftRemain = 300 - curY;
                leftX = fromX << 16;
            }
            
            // Advance right edge
            if (rightRemain == 0) {
                int fromX = edgeBuffer[ri - 1];
                // Stepping back from slot 1 gives -1, which wraps to 5, the Y of the last vertex.
                ri -= 2; if (ri < 0) ri = 5;
                int toY = edgeBuffer[ri];
                int toX = edgeBuffer[ri - 1];
                rightRemain = toY - curY;
                if (rightRemain > 0) {
                    rightDX = ((toX - fromX) << 16) / rightRemain;
                } else { rightDX = 0; }
                if (toY > 300) rightRemain = 300 - curY;
                rightX = fromX << 16;
            }
            
            // Draw scanline
            while (leftRemain > 0 && rightRemain > 0) {
                int sx = leftX >> 16;
                // The span runs inclusively from the forward edge's X to the backward edge's X,
                // both truncated to whole pixels.
                int spanW = (rightX >> 16) - sx + 1;
                g.fillRect(sx, curY, spanW, 1); // direct fillRect
                leftX += leftDX;
                rightX += rightDX;
                leftRemain--;
                rightRemain--;
                curY++;
            }
        }
    }
    
    // ═══════════════════════════════════════════════════════════════════
    // SCANLINE QUAD FILL (single scanline pass over four vertices)
    // ═══════════════════════════════════════════════════════════════════
    private static void fillQuad(Graphics g, int x0, int y0, int x1, int y1,
    int x2, int y2, int x3, int y3, int color) {
        // Same all-on-one-side rejection as fillTriangle, over four vertices.
        if ((x0 < 0 && x1 < 0 && x2 < 0 && x3 < 0) || (y0 < 0 && y1 < 0 && y2 < 0 && y3 < 0) ||
        (x0 >= 240 && x1 >= 240 && x2 >= 240 && x3 >= 240) || (y0 >= 300 && y1 >= 300 && y2 >= 300 && y3 >= 300)) {
            return;
        }
        
        edgeBuffer[0] = x0; edgeBuffer[1] = y0;
        edgeBuffer[2] = x1; edgeBuffer[3] = y1;
        edgeBuffer[4] = x2; edgeBuffer[5] = y2;
        edgeBuffer[6] = x3; edgeBuffer[7] = y3;
        
        int minY = Integer.MAX_VALUE, maxY = 0;
        int minIdx = 1;
        // Edges join consecutive slots, so the walk expects the four vertices to be listed in
        // order around the outline.
        for (int i = 1; i < 8; i += 2) {
            if (edgeBuffer[i] < minY) { minY = edgeBuffer[i]; minIdx = i; }
            if (edgeBuffer[i] > maxY) maxY = edgeBuffer[i];
        }
        
        int leftRemain = 0, rightRemain = 0;
        int leftX = 0, rightX = 0, leftDX = 0, rightDX = 0;
        int li = minIdx, ri = minIdx;
        
        int screenMaxY = maxY;
        if (screenMaxY > 300) screenMaxY = 300;
        if (screenMaxY > minY) { g.setColor(color); currentColor = color; }
        
        int curY = minY;
        while (curY < screenMaxY) {
            if (leftRemain == 0) {
                int fromX = edgeBuffer[li - 1];
                li += 2; if (li >= 8) li = 1;
                int toY = edgeBuffer[li];
                int toX = edgeBuffer[li - 1];
                leftRemain = toY - curY;
                if (leftRemain > 0) leftDX = ((toX - fromX) << 16) / leftRemain;
                else leftDX = 0;
                if (toY > 300) leftRemain = 300 - curY;
                leftX = fromX << 16;
            }
            if (rightRemain == 0) {
                int fromX = edgeBuffer[ri - 1];
                // With four vertices, the backward walk from slot 1 wraps from -1 to 7, then moves
                // on to 5 and then 3.
                ri -= 2; if (ri < 0) ri = 7;
                int toY = edgeBuffer[ri];
                int toX = edgeBuffer[ri - 1];
                rightRemain = toY - curY;
                if (rightRemain > 0) rightDX = ((toX - fromX) << 16) / rightRemain;
                else rightDX = 0;
                if (toY > 300) rightRemain = 300 - curY;
                rightX = fromX << 16;
            }
            while (leftRemain > 0 && rightRemain > 0) {
                int sx = leftX >> 16;
                int spanW = (rightX >> 16) - sx + 1;
                g.fillRect(sx, curY, spanW, 1);
                leftX += leftDX; rightX += rightDX;
                leftRemain--; rightRemain--; curY++;
            }
        }
    }

    // Thick scanline triangle — same as fillTriangle but 2px tall, widened rows,
    // without the off-screen check
    private static void fillTriangleThick(Graphics g, int x0, int y0, int x1, int y1,
    int x2, int y2, int color) {
        // There is no off-screen rejection here, so vertices far outside the screen still have
        // every row walked down to 300.
        edgeBuffer[0] = x0; edgeBuffer[1] = y0;
        edgeBuffer[2] = x1; edgeBuffer[3] = y1;
        edgeBuffer[4] = x2; edgeBuffer[5] = y2;
        int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
        int minIdx = 1;
        for (int i = 1; i < 6; i += 2) {
            if (edgeBuffer[i] < minY) { minY = edgeBuffer[i]; minIdx = i; }
            if (edgeBuffer[i] > maxY) maxY = edgeBuffer[i];
        }
        int leftRemain = 0, rightRemain = 0;
        int leftX = 0, rightX = 0, leftDX = 0, rightDX = 0;
        int li = minIdx, ri = minIdx;
        int screenMaxY = maxY;
        if (screenMaxY > 300) screenMaxY = 300;
        // setColor is skipped when currentColor already holds this colour, so consecutive thick
        // fills in one colour set it only once.
        if (color != currentColor && screenMaxY > minY) { g.setColor(color); currentColor = color; }
        int curY = minY;
        while (curY < screenMaxY) {
            if (leftRemain == 0) {
                int fromX = edgeBuffer[li - 1];
                li += 2; if (li >= 6) li = 1;
                int toY = edgeBuffer[li], toX = edgeBuffer[li - 1];
                int dy = toY - curY;
                // The per-row slope is found first and used to offset the start. It is then
                // doubled, because each loop step covers two rows.
                leftDX = dy > 0 ? ((toX - fromX) << 16) / dy : 0;
                if (toY > 300) dy = 300 - curY;
                leftX = fromX << 16;
                // A left edge moving left starts one row's step further left, so the first 2px
                // block reaches the leftmost X of its two rows.
                if (leftDX < 0) leftX += leftDX;
                leftDX = leftDX * 2;
                // This rounds up to whole two-row steps: dy 5 gives 3 steps covering 6 rows, so
                // the last block can cover one row past the edge's end.
                leftRemain = (dy + 1) >> 1;
            }
            if (rightRemain == 0) {
                int fromX = edgeBuffer[ri - 1];
                ri -= 2; if (ri < 0) ri = 5;
                int toY = edgeBuffer[ri], toX = edgeBuffer[ri - 1];
                int dy = toY - curY;
                rightDX = dy > 0 ? ((toX - fromX) << 16) / dy : 0;
                if (toY > 300) dy = 300 - curY;
                rightX = fromX << 16;
                if (rightDX > 0) rightX += rightDX; // only shift right when slope is positive
                rightDX = rightDX * 2;
                rightRemain = (dy + 1) >> 1;
            }
            while (leftRemain > 0 && rightRemain > 0) {
                int sx = leftX >> 16;
                int spanW = (rightX >> 16) - sx + 1;
                // With sx 10 and spanW 5 (pixels 10 to 14), the block covers pixels 8 to 15: two
                // past the left end and one past the right end.
                g.fillRect(sx - 2, curY, spanW + 3, 2); // 2px tall, widened 2px on each side to fill gaps
                leftX += leftDX; rightX += rightDX;
                leftRemain--; rightRemain--;
                // When dy is odd, curY ends one row past the edge's end Y, and the next edge
                // counts its rows from that later row.
                curY += 2;
            }
        }
    }

    // Thick scanline quad — same as fillQuad but 2px tall, widened rows,
    // without the off-screen check
    private static void fillQuadThick(Graphics g, int x0, int y0, int x1, int y1,
    int x2, int y2, int x3, int y3, int color) {
        // Uses the same two-row scheme as fillTriangleThick, walking four vertex slots.
        edgeBuffer[0] = x0; edgeBuffer[1] = y0;
        edgeBuffer[2] = x1; edgeBuffer[3] = y1;
        edgeBuffer[4] = x2; edgeBuffer[5] = y2;
        edgeBuffer[6] = x3; edgeBuffer[7] = y3;
        int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
        int minIdx = 1;
        for (int i = 1; i < 8; i += 2) {
            if (edgeBuffer[i] < minY) { minY = edgeBuffer[i]; minIdx = i; }
            if (edgeBuffer[i] > maxY) maxY = edgeBuffer[i];
        }
        int leftRemain = 0, rightRemain = 0;
        int leftX = 0, rightX = 0, leftDX = 0, rightDX = 0;
        int li = minIdx, ri = minIdx;
        int screenMaxY = maxY;
        if (screenMaxY > 300) screenMaxY = 300;
        // currentColor is shared with fillTriangleThick, so a colour already set by either one
        // lets the other skip setColor.
        if (color != currentColor && screenMaxY > minY) { g.setColor(color); currentColor = color; }
        int curY = minY;
        while (curY < screenMaxY) {
            if (leftRemain == 0) {
                int fromX = edgeBuffer[li - 1];
                li += 2; if (li >= 8) li = 1;
                int toY = edgeBuffer[li], toX = edgeBuffer[li - 1];
                int dy = toY - curY;
                leftDX = dy > 0 ? ((toX - fromX) << 16) / dy : 0;
                if (toY > 300) dy = 300 - curY;
                leftX = fromX << 16;
                if (leftDX < 0) leftX += leftDX; // only shift left when slope is negative
                leftDX = leftDX * 2;
                // The row count is taken after any clamp to 300, so dy 7 gives 4 steps covering 8
                // rows.
                leftRemain = (dy + 1) >> 1;
            }
            if (rightRemain == 0) {
                int fromX = edgeBuffer[ri - 1];
                ri -= 2; if (ri < 0) ri = 7;
                int toY = edgeBuffer[ri], toX = edgeBuffer[ri - 1];
                int dy = toY - curY;
                rightDX = dy > 0 ? ((toX - fromX) << 16) / dy : 0;
                if (toY > 300) dy = 300 - curY;
                rightX = fromX << 16;
                if (rightDX > 0) rightX += rightDX; // only shift right when slope is positive
                rightDX = rightDX * 2;
                rightRemain = (dy + 1) >> 1;
            }
            while (leftRemain > 0 && rightRemain > 0) {
                int sx = leftX >> 16;
                int spanW = (rightX >> 16) - sx + 1;
                g.fillRect(sx - 2, curY, spanW + 3, 2); // 2px tall, widened 2px on each side to fill gaps
                leftX += leftDX; rightX += rightDX;
                leftRemain--; rightRemain--;
                curY += 2;
            }
        }
    }

	/*
	 * Renders a model stored as one flat int array onto a screen area whose tests bound x to 0..240
	 * and y to 0..300, with the centre at (120,150). drawModel first rotates every vertex by yaw and
	 * pitch and pushes it back by cameraDistance. It writes view-space coordinates into angles and
	 * projected screen coordinates into screenBuffer. It then walks the face records: the first quad
	 * is drawn through fillQuadThick and fillTriangleThick with no winding test, and every later
	 * triangle or quad goes through fillTriangle and fillQuad after a winding test. Faces with
	 * vertices closer than view depth 4096 are cut at that depth, and a bit mask picks the pieces to
	 * draw.
	 */

	/**
	 * All fields and drawModel are static, so the drawing path reads no Canvas instance state, and the
	 * Graphics to draw on is passed in as an argument. Every call to drawModel rewrites the shared
	 * scratch arrays, so calls must not overlap.
	 */

    // Projects a model's vertices and draws its faces, clipping them against the near plane
    private static void drawModel(Graphics graphics, int data[], int pitch, int yaw, int offsetX, int offsetY, int reserved)
    {
        // Local aliases for the static scratch arrays. Both use stride 3, so a vertex offset read
        // from a face record indexes screen and view directly.
        int screen[] = screenBuffer;
        int view[] = angles;
        // Pitch terms are the table entry shifted right by 8 and yaw terms are shifted right by 2.
        // Together with the shift by 8 after the first yaw product and the final shift by 7, these
        // shifts fix the integer scale of px, py and pz.
        int sinPitch = sinTable[pitch & 0x1ff] >> 8;
        int cosPitch = sinTable[pitch + 128 & 0x1ff] >> 8;
        int sinYaw = sinTable[yaw & 0x1ff] >> 2;
        int cosYaw = sinTable[yaw + 128 & 0x1ff] >> 2;
        // Layout of data: data[0] holds the offset of the two counts, data[1] the offset of the
        // first vertex triple, data[2] the offset of the first face record and data[3] the offset
        // of the first face colour.
        int header = data[0];
        int vertexCount = data[header + 0];
        // faceCount includes the first quad, which is handled before the loop, so the loop below
        // starts at face 1.
        int faceCount = data[header + 1];
        currentColor = -1;
        int vertexOffset = data[1];
        int remaining = vertexCount;
        int index = 0;
        // Each vertex is three ints x, y, z. Subtracting offsetX and offsetY makes that point the
        // pivot for the yaw rotation.
        while (remaining > 0)
        {
            int x = data[vertexOffset + 0] - offsetX;
            int y = data[vertexOffset + 1] - offsetY;
            // Yaw rotates the x-y plane. px becomes the horizontal screen axis, and rotated is the
            // axis that pitch later tilts against height. Only rotated is shifted down by 8 here,
            // because the pitch step multiplies it by a table term again.
            int rotated = x * sinYaw - y * cosYaw >> 8;
            int px = x * cosYaw + y * sinYaw;
            // Height is scaled up by 64 before pitch mixes it with rotated.
            int z = data[vertexOffset + 2] << 6;
            int py = rotated * cosPitch + z * sinPitch;
            // cameraDistance only shifts depth, so the near-plane test below depends on it
            // directly.
            int pz = rotated * sinPitch - z * cosPitch + cameraDistance;
            // Shifting right by 7 puts the near plane at view z 4096, because 524288 >> 7 = 4096.
            // Every clip formula below uses that 4096 as its cut depth.
            view[index + 0] = px >> 7;
            view[index + 1] = py >> 7;
            view[index + 2] = pz >> 7;
            // Vertices closer than the near plane are marked as not projectable
            if (pz < 524288)
            {
                screen[index + 0] = Integer.MIN_VALUE;
            }
            else
            {
                // Perspective divide with focal length 240 and centre (120,150). Example: px =
                // 262144 and pz = 524288 give 262144*240/524288 = 120, plus 120 = 240, which is
                // the right border used by the bounds tests. pz is at least 524288 on this path,
                // so the divisor is never zero.
                screen[index + 0] = px * 240 / pz + 120;
                screen[index + 1] = py * 240 / pz + 150;
            }
            remaining--;
            index += 3;
            vertexOffset += 3;
        }
        // Faces and colours each run in order from their own offsets, one colour int per face.
        int faceOffset = data[2];
        int colorIndex = data[3];
        // The first face record is five ints: a leading word that is not read here, then four
        // vertex offsets, which is why faceOffset then advances by 5.
        int baseV0 = data[faceOffset + 1];
        int baseV1 = data[faceOffset + 2];
        int baseV2 = data[faceOffset + 3];
        int baseV3 = data[faceOffset + 4];
        faceOffset += 5;
        // Vertex offsets are used as array indices as they stand, so face records must store 3*i
        // for vertex i. screen[v] is x and screen[v+1] is y.
        int baseX0 = screen[baseV0 + 0];
        int baseY0 = screen[baseV0 + 1];
        int baseX1 = screen[baseV1 + 0];
        int baseY1 = screen[baseV1 + 1];
        int baseX2 = screen[baseV2 + 0];
        int baseY2 = screen[baseV2 + 1];
        int baseX3 = screen[baseV3 + 0];
        int baseY3 = screen[baseV3 + 1];
        // The first face is always a quad and is drawn without a backface test
        if (baseX0 != Integer.MIN_VALUE && baseX1 != Integer.MIN_VALUE && baseX2 != Integer.MIN_VALUE && baseX3 != Integer.MIN_VALUE)
        {
            // Trivial reject: the quad is drawn unless all four corners lie left of 0, above 0,
            // right of 240 or below 300. A corner exactly on a border counts as inside, and faces
            // that are only partly on screen pass.
            if ((baseX0 >= 0 || baseX1 >= 0 || baseX2 >= 0 || baseX3 >= 0) && (baseY0 >= 0 || baseY1 >= 0 || baseY2 >= 0 || baseY3 >= 0)
                    && (baseX0 <= 240 || baseX1 <= 240 || baseX2 <= 240 || baseX3 <= 240)
                    && (baseY0 <= 300 || baseY1 <= 300 || baseY2 <= 300 || baseY3 <= 300))
            {
                fillQuadThick(graphics, baseX0, baseY0, baseX1, baseY1, baseX2, baseY2, baseX3, baseY3, data[colorIndex]);
            }
        }
        else
        {
            // One bit per vertex that lies before the near plane
            int clipped = 0;
            // Bit k is set when vertex k is closer than the plane. For example, only vertices 0
            // and 1 being too close gives 1|2 = 3. A mask of 15 means the whole face is too close
            // and nothing is drawn.
            if (baseX0 == Integer.MIN_VALUE) clipped |= 1;
            if (baseX1 == Integer.MIN_VALUE) clipped |= 2;
            if (baseX2 == Integer.MIN_VALUE) clipped |= 4;
            if (baseX3 == Integer.MIN_VALUE) clipped |= 8;
            if (clipped != 15)
            {
                // Screen values of near vertices are not usable, so the view-space triples are
                // copied here for the edge intersections.
                clipBuffer[0] = view[baseV0 + 0];
                clipBuffer[1] = view[baseV0 + 1];
                clipBuffer[2] = view[baseV0 + 2];
                clipBuffer[3] = view[baseV1 + 0];
                clipBuffer[4] = view[baseV1 + 1];
                clipBuffer[5] = view[baseV1 + 2];
                clipBuffer[6] = view[baseV2 + 0];
                clipBuffer[7] = view[baseV2 + 1];
                clipBuffer[8] = view[baseV2 + 2];
                clipBuffer[9] = view[baseV3 + 0];
                clipBuffer[10] = view[baseV3 + 1];
                clipBuffer[11] = view[baseV3 + 2];
                switch (clipped)
                {
                    // Only vertex 0 is too close. The edges 0-1 and 0-3 are cut at depth 4096, and
                    // the visible five-sided part c01, v1, v2, v3, c03 is drawn in two pieces.
                    case 1:
                        {
                            // The point where edge 0-1 crosses z 4096 is x0 + (4096 - z0)*(x0 -
                            // x1)/(z0 - z1), projected at depth 4096 as x*240 >> 12, plus 120.
                            // Example: v0 (100, 0, 2048) and v1 (300, 0, 6144) give span -4096,
                            // then 2048*(-200)/(-4096) = 100, so x = 200 and screen x = 48000 >>
                            // 12 = 11, plus 120 = 131.
                            int span0 = clipBuffer[2] - clipBuffer[5];
                            int cx0 = ((clipBuffer[0] + (4096 - clipBuffer[2]) * (clipBuffer[0] - clipBuffer[3]) / span0) * 240 >> 12) + 120;
                            int cy0 = ((clipBuffer[1] + (4096 - clipBuffer[2]) * (clipBuffer[1] - clipBuffer[4]) / span0) * 240 >> 12) + 150;
                            // Second cut point, on edge 0-3, found with the same formula against
                            // vertex 3's slots 9 to 11.
                            int span1 = clipBuffer[2] - clipBuffer[11];
                            int cx1 = ((clipBuffer[0] + (4096 - clipBuffer[2]) * (clipBuffer[0] - clipBuffer[9]) / span1) * 240 >> 12) + 120;
                            int cy1 = ((clipBuffer[1] + (4096 - clipBuffer[2]) * (clipBuffer[1] - clipBuffer[10]) / span1) * 240 >> 12) + 150;
                            // Triangle v2, v3, c03 and quad c03, c01, v1, v2 together cover the
                            // visible pentagon, both in this face's colour.
                            fillTriangleThick(graphics, baseX2, baseY2, baseX3, baseY3, cx1, cy1, data[colorIndex]);
                            fillQuadThick(graphics, cx1, cy1, cx0, cy0, baseX1, baseY1, baseX2, baseY2, data[colorIndex]);
                            break;
                        }
                    // Only vertex 1 is too close. Cut points on edges 1-0 and 1-2 give triangle
                    // v0, c10, v3 and quad c10, c12, v2, v3.
                    case 2:
                        {
                            int span0 = clipBuffer[5] - clipBuffer[2];
                            int cx0 = ((clipBuffer[3] + (4096 - clipBuffer[5]) * (clipBuffer[3] - clipBuffer[0]) / span0) * 240 >> 12) + 120;
                            int cy0 = ((clipBuffer[4] + (4096 - clipBuffer[5]) * (clipBuffer[4] - clipBuffer[1]) / span0) * 240 >> 12) + 150;
                            int span1 = clipBuffer[5] - clipBuffer[8];
                            int cx1 = ((clipBuffer[3] + (4096 - clipBuffer[5]) * (clipBuffer[3] - clipBuffer[6]) / span1) * 240 >> 12) + 120;
                            int cy1 = ((clipBuffer[4] + (4096 - clipBuffer[5]) * (clipBuffer[4] - clipBuffer[7]) / span1) * 240 >> 12) + 150;
                            fillTriangleThick(graphics, baseX0, baseY0, cx0, cy0, baseX3, baseY3, data[colorIndex]);
                            fillQuadThick(graphics, cx0, cy0, cx1, cy1, baseX2, baseY2, baseX3, baseY3, data[colorIndex]);
                            break;
                        }
                    // Vertices 0 and 1 are too close. Cuts on edges 0-3 and 1-2 leave one quad:
                    // c03, c12, v2, v3.
                    case 3:
                        {
                            int span0 = clipBuffer[2] - clipBuffer[11];
                            int cx0 = ((clipBuffer[0] + (4096 - clipBuffer[2]) * (clipBuffer[0] - clipBuffer[9]) / span0) * 240 >> 12) + 120;
                            int cy0 = ((clipBuffer[1] + (4096 - clipBuffer[2]) * (clipBuffer[1] - clipBuffer[10]) / span0) * 240 >> 12) + 150;
                            int span1 = clipBuffer[5] - clipBuffer[8];
                            fillQuadThick(graphics, cx0, cy0, ((clipBuffer[3] + (4096 - clipBuffer[5]) * (clipBuffer[3] - clipBuffer[6]) / span1) * 240 >> 12) + 120,
                                    ((clipBuffer[4] + (4096 - clipBuffer[5]) * (clipBuffer[4] - clipBuffer[7]) / span1) * 240 >> 12) + 150, baseX2, baseY2, baseX3,
                                    baseY3, data[colorIndex]);
                            break;
                        }
                    // Only vertex 2 is too close. Cuts on edges 2-1 and 2-3 give triangle v0, v1,
                    // c21 and quad c21, c23, v3, v0.
                    case 4:
                        {
                            int span0 = clipBuffer[8] - clipBuffer[5];
                            int cx0 = ((clipBuffer[6] + (4096 - clipBuffer[8]) * (clipBuffer[6] - clipBuffer[3]) / span0) * 240 >> 12) + 120;
                            int cy0 = ((clipBuffer[7] + (4096 - clipBuffer[8]) * (clipBuffer[7] - clipBuffer[4]) / span0) * 240 >> 12) + 150;
                            int span1 = clipBuffer[8] - clipBuffer[11];
                            int cx1 = ((clipBuffer[6] + (4096 - clipBuffer[8]) * (clipBuffer[6] - clipBuffer[9]) / span1) * 240 >> 12) + 120;
                            int cy1 = ((clipBuffer[7] + (4096 - clipBuffer[8]) * (clipBuffer[7] - clipBuffer[10]) / span1) * 240 >> 12) + 150;
                            fillTriangleThick(graphics, baseX0, baseY0, baseX1, baseY1, cx0, cy0, data[colorIndex]);
                            fillQuadThick(graphics, cx0, cy0, cx1, cy1, baseX3, baseY3, baseX0, baseY0, data[colorIndex]);
                            break;
                        }
                    // Vertices 1 and 2 are too close. Cuts on edges 1-0 and 2-3 leave quad c10,
                    // c23, v3, v0.
                    case 6:
                        {
                            int span0 = clipBuffer[5] - clipBuffer[2];
                            int cx0 = ((clipBuffer[3] + (4096 - clipBuffer[5]) * (clipBuffer[3] - clipBuffer[0]) / span0) * 240 >> 12) + 120;
                            int cy0 = ((clipBuffer[4] + (4096 - clipBuffer[5]) * (clipBuffer[4] - clipBuffer[1]) / span0) * 240 >> 12) + 150;
                            int span1 = clipBuffer[8] - clipBuffer[11];
                            fillQuadThick(graphics, cx0, cy0, ((clipBuffer[6] + (4096 - clipBuffer[8]) * (clipBuffer[6] - clipBuffer[9]) / span1) * 240 >> 12) + 120,
                                    ((clipBuffer[7] + (4096 - clipBuffer[8]) * (clipBuffer[7] - clipBuffer[10]) / span1) * 240 >> 12) + 150, baseX3, baseY3, baseX0,
                                    baseY0, data[colorIndex]);
                            break;
                        }
                    // Only vertex 3 stays visible. Cuts on edges 0-3 and 2-3 leave triangle v3,
                    // c03, c23.
                    case 7:
                        {
                            int span0 = clipBuffer[2] - clipBuffer[11];
                            int cx0 = ((clipBuffer[0] + (4096 - clipBuffer[2]) * (clipBuffer[0] - clipBuffer[9]) / span0) * 240 >> 12) + 120;
                            int cy0 = ((clipBuffer[1] + (4096 - clipBuffer[2]) * (clipBuffer[1] - clipBuffer[10]) / span0) * 240 >> 12) + 150;
                            int span1 = clipBuffer[8] - clipBuffer[11];
                            fillTriangleThick(graphics, baseX3, baseY3, cx0, cy0,
                                    ((clipBuffer[6] + (4096 - clipBuffer[8]) * (clipBuffer[6] - clipBuffer[9]) / span1) * 240 >> 12) + 120,
                                    ((clipBuffer[7] + (4096 - clipBuffer[8]) * (clipBuffer[7] - clipBuffer[10]) / span1) * 240 >> 12) + 150, data[colorIndex]);
                            break;
                        }
                    // Only vertex 3 is too close. Cuts on edges 3-2 and 3-0 give triangle v1, v2,
                    // c32 and quad c32, c30, v0, v1.
                    case 8:
                        {
                            int span0 = clipBuffer[11] - clipBuffer[8];
                            int cx0 = ((clipBuffer[9] + (4096 - clipBuffer[11]) * (clipBuffer[9] - clipBuffer[6]) / span0) * 240 >> 12) + 120;
                            int cy0 = ((clipBuffer[10] + (4096 - clipBuffer[11]) * (clipBuffer[10] - clipBuffer[7]) / span0) * 240 >> 12) + 150;
                            int span1 = clipBuffer[11] - clipBuffer[2];
                            int cx1 = ((clipBuffer[9] + (4096 - clipBuffer[11]) * (clipBuffer[9] - clipBuffer[0]) / span1) * 240 >> 12) + 120;
                            int cy1 = ((clipBuffer[10] + (4096 - clipBuffer[11]) * (clipBuffer[10] - clipBuffer[1]) / span1) * 240 >> 12) + 150;
                            fillTriangleThick(graphics, baseX1, baseY1, baseX2, baseY2, cx0, cy0, data[colorIndex]);
                            fillQuadThick(graphics, cx0, cy0, cx1, cy1, baseX0, baseY0, baseX1, baseY1, data[colorIndex]);
                            break;
                        }
                    // Vertices 0 and 3 are too close. Cuts on edges 3-2 and 0-1 leave quad c01,
                    // v1, v2, c32.
                    case 9:
                        {
                            int span0 = clipBuffer[11] - clipBuffer[8];
                            int cx0 = ((clipBuffer[9] + (4096 - clipBuffer[11]) * (clipBuffer[9] - clipBuffer[6]) / span0) * 240 >> 12) + 120;
                            int cy0 = ((clipBuffer[10] + (4096 - clipBuffer[11]) * (clipBuffer[10] - clipBuffer[7]) / span0) * 240 >> 12) + 150;
                            int span1 = clipBuffer[2] - clipBuffer[5];
                            fillQuadThick(graphics, ((clipBuffer[0] + (4096 - clipBuffer[2]) * (clipBuffer[0] - clipBuffer[3]) / span1) * 240 >> 12) + 120,
                                    ((clipBuffer[1] + (4096 - clipBuffer[2]) * (clipBuffer[1] - clipBuffer[4]) / span1) * 240 >> 12) + 150, baseX1, baseY1, baseX2,
                                    baseY2, cx0, cy0, data[colorIndex]);
                            break;
                        }
                    // Only vertex 2 stays visible. Cuts on edges 3-2 and 1-2 leave triangle v2,
                    // c32, c12.
                    case 11:
                        {
                            int span0 = clipBuffer[11] - clipBuffer[8];
                            int cx0 = ((clipBuffer[9] + (4096 - clipBuffer[11]) * (clipBuffer[9] - clipBuffer[6]) / span0) * 240 >> 12) + 120;
                            int cy0 = ((clipBuffer[10] + (4096 - clipBuffer[11]) * (clipBuffer[10] - clipBuffer[7]) / span0) * 240 >> 12) + 150;
                            int span1 = clipBuffer[5] - clipBuffer[8];
                            fillTriangleThick(graphics, baseX2, baseY2, cx0, cy0,
                                    ((clipBuffer[3] + (4096 - clipBuffer[5]) * (clipBuffer[3] - clipBuffer[6]) / span1) * 240 >> 12) + 120,
                                    ((clipBuffer[4] + (4096 - clipBuffer[5]) * (clipBuffer[4] - clipBuffer[7]) / span1) * 240 >> 12) + 150, data[colorIndex]);
                            break;
                        }
                    // Vertices 2 and 3 are too close. Cuts on edges 2-1 and 3-0 leave quad v0, v1,
                    // c21, c30.
                    case 12:
                        {
                            int span0 = clipBuffer[8] - clipBuffer[5];
                            int cx0 = ((clipBuffer[6] + (4096 - clipBuffer[8]) * (clipBuffer[6] - clipBuffer[3]) / span0) * 240 >> 12) + 120;
                            int cy0 = ((clipBuffer[7] + (4096 - clipBuffer[8]) * (clipBuffer[7] - clipBuffer[4]) / span0) * 240 >> 12) + 150;
                            int span1 = clipBuffer[11] - clipBuffer[2];
                            fillQuadThick(graphics, baseX0, baseY0, baseX1, baseY1, cx0, cy0,
                                    ((clipBuffer[9] + (4096 - clipBuffer[11]) * (clipBuffer[9] - clipBuffer[0]) / span1) * 240 >> 12) + 120,
                                    ((clipBuffer[10] + (4096 - clipBuffer[11]) * (clipBuffer[10] - clipBuffer[1]) / span1) * 240 >> 12) + 150, data[colorIndex]);
                            break;
                        }
                    // Only vertex 1 stays visible. Cuts on edges 2-1 and 0-1 leave triangle v1,
                    // c21, c01.
                    case 13:
                        {
                            int span0 = clipBuffer[8] - clipBuffer[5];
                            int cx0 = ((clipBuffer[6] + (4096 - clipBuffer[8]) * (clipBuffer[6] - clipBuffer[3]) / span0) * 240 >> 12) + 120;
                            int cy0 = ((clipBuffer[7] + (4096 - clipBuffer[8]) * (clipBuffer[7] - clipBuffer[4]) / span0) * 240 >> 12) + 150;
                            int span1 = clipBuffer[2] - clipBuffer[5];
                            fillTriangleThick(graphics, baseX1, baseY1, cx0, cy0,
                                    ((clipBuffer[0] + (4096 - clipBuffer[2]) * (clipBuffer[0] - clipBuffer[3]) / span1) * 240 >> 12) + 120,
                                    ((clipBuffer[1] + (4096 - clipBuffer[2]) * (clipBuffer[1] - clipBuffer[4]) / span1) * 240 >> 12) + 150, data[colorIndex]);
                            break;
                        }
                    // Only vertex 0 stays visible. Cuts on edges 1-0 and 3-0 leave triangle v0,
                    // c10, c30.
                    case 14:
                        {
                            int span0 = clipBuffer[5] - clipBuffer[2];
                            int cx0 = ((clipBuffer[3] + (4096 - clipBuffer[5]) * (clipBuffer[3] - clipBuffer[0]) / span0) * 240 >> 12) + 120;
                            int cy0 = ((clipBuffer[4] + (4096 - clipBuffer[5]) * (clipBuffer[4] - clipBuffer[1]) / span0) * 240 >> 12) + 150;
                            int span1 = clipBuffer[11] - clipBuffer[2];
                            fillTriangleThick(graphics, baseX0, baseY0, cx0, cy0,
                                    ((clipBuffer[9] + (4096 - clipBuffer[11]) * (clipBuffer[9] - clipBuffer[0]) / span1) * 240 >> 12) + 120,
                                    ((clipBuffer[10] + (4096 - clipBuffer[11]) * (clipBuffer[10] - clipBuffer[1]) / span1) * 240 >> 12) + 150, data[colorIndex]);
                            break;
                        }
                    // Any mask without a case above draws nothing for this face.
                    default:
                        break;
                }
            }
        }
        // Moves on to the second face's colour. colorIndex and face then advance together, one
        // step per face.
        colorIndex++;
        int face = 1;
        while (face < faceCount)
        {
            // A leading word of 0 marks a triangle with three vertex offsets. Any other value
            // marks a quad with four. The word is consumed either way.
            if (data[faceOffset + 0] == 0)
            {
                // Triangle face
                faceOffset++;
                int v0 = data[faceOffset + 0];
                int v1 = data[faceOffset + 1];
                int v2 = data[faceOffset + 2];
                // A triangle record is therefore four ints and a quad record five, counting the
                // leading word.
                faceOffset += 3;
                int x0 = screen[v0 + 0];
                int y0 = screen[v0 + 1];
                int x1 = screen[v1 + 0];
                int y1 = screen[v1 + 1];
                int x2 = screen[v2 + 0];
                int y2 = screen[v2 + 1];
                if (x0 != Integer.MIN_VALUE && x1 != Integer.MIN_VALUE && x2 != Integer.MIN_VALUE)
                {
                    // Winding test: the face is drawn when (x1-x0)*(y2-y1) - (y1-y0)*(x2-x1) <= 0,
                    // with y pointing down. Example: (0,0), (1,0), (0,1) gives 1*1 - 0*(-1) = 1,
                    // so it is culled, and the reverse order gives -1, so it is drawn. Zero-area
                    // faces pass. The bounds test then rejects triangles lying wholly past one
                    // border.
                    if ((x1 - x0) * (y2 - y1) - (y1 - y0) * (x2 - x1) <= 0 && (x0 >= 0 || x1 >= 0 || x2 >= 0)
                            && (y0 >= 0 || y1 >= 0 || y2 >= 0) && (x0 <= 240 || x1 <= 240 || x2 <= 240)
                            && (y0 <= 300 || y1 <= 300 || y2 <= 300))
                    {
                        fillTriangle(graphics, x0, y0, x1, y1, x2, y2, data[colorIndex]);
                    }
                }
                else
                {
                    // Same per-vertex bit mask as for quads. 7 means all three vertices are too
                    // close.
                    int clipped = 0;
                    if (x0 == Integer.MIN_VALUE) clipped |= 1;
                    if (x1 == Integer.MIN_VALUE) clipped |= 2;
                    if (x2 == Integer.MIN_VALUE) clipped |= 4;
                    if (clipped != 7)
                    {
                        // Only nine slots are filled, and no triangle case reads slots 9 to 11.
                        clipBuffer[0] = view[v0 + 0];
                        clipBuffer[1] = view[v0 + 1];
                        clipBuffer[2] = view[v0 + 2];
                        clipBuffer[3] = view[v1 + 0];
                        clipBuffer[4] = view[v1 + 1];
                        clipBuffer[5] = view[v1 + 2];
                        clipBuffer[6] = view[v2 + 0];
                        clipBuffer[7] = view[v2 + 1];
                        clipBuffer[8] = view[v2 + 2];
                        switch (clipped)
                        {
                            // Only vertex 0 is too close. The cut on edge 0-1 is made first so the
                            // winding test can run on c01, v1, v2, and the second cut is only
                            // computed if that test passes.
                            case 1:
                                {
                                    int span0 = clipBuffer[2] - clipBuffer[5];
                                    // Same intersection as in the first quad, but / 4096 rounds
                                    // toward zero where >> 12 rounds toward negative infinity. For
                                    // negative x the two can differ by one pixel.
                                    int cx0 = (clipBuffer[0] + (4096 - clipBuffer[2]) * (clipBuffer[0] - clipBuffer[3]) / span0) * 240 / 4096 + 120;
                                    int cy0 = (clipBuffer[1] + (4096 - clipBuffer[2]) * (clipBuffer[1] - clipBuffer[4]) / span0) * 240 / 4096 + 150;
                                    if ((x1 - cx0) * (y2 - y1) - (y1 - cy0) * (x2 - x1) <= 0)
                                    {
                                        int span1 = clipBuffer[2] - clipBuffer[8];
                                        int cx1 = (clipBuffer[0] + (4096 - clipBuffer[2]) * (clipBuffer[0] - clipBuffer[6]) / span1) * 240 / 4096 + 120;
                                        int cy1 = (clipBuffer[1] + (4096 - clipBuffer[2]) * (clipBuffer[1] - clipBuffer[7]) / span1) * 240 / 4096 + 150;
                                        // First piece c01, v1, v2 is drawn unless it lies wholly
                                        // past one border.
                                        if ((cx0 >= 0 || x1 >= 0 || x2 >= 0) && (cy0 >= 0 || y1 >= 0 || y2 >= 0)
                                                && (cx0 <= 240 || x1 <= 240 || x2 <= 240)
                                                && (cy0 <= 300 || y1 <= 300 || y2 <= 300))
                                        {
                                            fillTriangle(graphics, cx0, cy0, x1, y1, x2, y2, data[colorIndex]);
                                        }
                                        // The second piece uses the opposite test: if c01, c02 and
                                        // v2 all lie past the same border, break leaves the switch
                                        // and the piece is skipped.
                                        if (cx0 < 0 && cx1 < 0 && x2 < 0 || cy0 < 0 && cy1 < 0 && y2 < 0
                                                || cx0 > 240 && cx1 > 240 && x2 > 240
                                                || cy0 > 300 && cy1 > 300 && y2 > 300)
                                        {
                                            break;
                                        }
                                        // Triangles c01, v1, v2 and c02, c01, v2 together cover
                                        // the visible quad c01, v1, v2, c02.
                                        fillTriangle(graphics, cx1, cy1, cx0, cy0, x2, y2, data[colorIndex]);
                                    }
                                    break;
                                }
                            // Only vertex 1 is too close. The winding test runs on v0, c10, v2,
                            // then the cut on edge 1-2 gives pieces v0, c10, c12 and v0, c12, v2.
                            case 2:
                                {
                                    int span0 = clipBuffer[5] - clipBuffer[2];
                                    int cx0 = (clipBuffer[3] + (4096 - clipBuffer[5]) * (clipBuffer[3] - clipBuffer[0]) / span0) * 240 / 4096 + 120;
                                    int cy0 = (clipBuffer[4] + (4096 - clipBuffer[5]) * (clipBuffer[4] - clipBuffer[1]) / span0) * 240 / 4096 + 150;
                                    if ((cx0 - x0) * (y2 - cy0) - (cy0 - y0) * (x2 - cx0) <= 0)
                                    {
                                        int span1 = clipBuffer[5] - clipBuffer[8];
                                        int cx1 = (clipBuffer[3] + (4096 - clipBuffer[5]) * (clipBuffer[3] - clipBuffer[6]) / span1) * 240 / 4096 + 120;
                                        int cy1 = (clipBuffer[4] + (4096 - clipBuffer[5]) * (clipBuffer[4] - clipBuffer[7]) / span1) * 240 / 4096 + 150;
                                        if ((x0 >= 0 || cx0 >= 0 || cx1 >= 0) && (y0 >= 0 || cy0 >= 0 || cy1 >= 0)
                                                && (x0 <= 240 || cx0 <= 240 || cx1 <= 240)
                                                && (y0 <= 300 || cy0 <= 300 || cy1 <= 300))
                                        {
                                            fillTriangle(graphics, x0, y0, cx0, cy0, cx1, cy1, data[colorIndex]);
                                        }
                                        // Rejects the second piece v0, c12, v2 when all three of
                                        // its points lie past one border.
                                        if (x0 < 0 && cx1 < 0 && x2 < 0 || y0 < 0 && cy1 < 0 && y2 < 0
                                                || x0 > 240 && cx1 > 240 && x2 > 240
                                                || y0 > 300 && cy1 > 300 && y2 > 300)
                                        {
                                            break;
                                        }
                                        fillTriangle(graphics, x0, y0, cx1, cy1, x2, y2, data[colorIndex]);
                                    }
                                    break;
                                }
                            // Vertices 0 and 1 are too close. Only triangle c02, c12, v2 remains,
                            // and its winding and bounds tests are combined into one condition.
                            case 3:
                                {
                                    int span0 = clipBuffer[2] - clipBuffer[8];
                                    int cx0 = (clipBuffer[0] + (4096 - clipBuffer[2]) * (clipBuffer[0] - clipBuffer[6]) / span0) * 240 / 4096 + 120;
                                    int cy0 = (clipBuffer[1] + (4096 - clipBuffer[2]) * (clipBuffer[1] - clipBuffer[7]) / span0) * 240 / 4096 + 150;
                                    int span1 = clipBuffer[5] - clipBuffer[8];
                                    int cx1 = (clipBuffer[3] + (4096 - clipBuffer[5]) * (clipBuffer[3] - clipBuffer[6]) / span1) * 240 / 4096 + 120;
                                    int cy1 = (clipBuffer[4] + (4096 - clipBuffer[5]) * (clipBuffer[4] - clipBuffer[7]) / span1) * 240 / 4096 + 150;
                                    if ((cx1 - cx0) * (y2 - cy1) - (cy1 - cy0) * (x2 - cx1) <= 0
                                            && (cx0 >= 0 || cx1 >= 0 || x2 >= 0) && (cy0 >= 0 || cy1 >= 0 || y2 >= 0)
                                            && (cx0 <= 240 || cx1 <= 240 || x2 <= 240)
                                            && (cy0 <= 300 || cy1 <= 300 || y2 <= 300))
                                    {
                                        fillTriangle(graphics, cx0, cy0, cx1, cy1, x2, y2, data[colorIndex]);
                                    }
                                    break;
                                }
                            // Only vertex 2 is too close. The winding test runs on v0, v1, c21,
                            // then the cut on edge 2-0 gives pieces v0, v1, c21 and c20, v0, c21.
                            case 4:
                                {
                                    int span0 = clipBuffer[8] - clipBuffer[5];
                                    int cx0 = (clipBuffer[6] + (4096 - clipBuffer[8]) * (clipBuffer[6] - clipBuffer[3]) / span0) * 240 / 4096 + 120;
                                    int cy0 = (clipBuffer[7] + (4096 - clipBuffer[8]) * (clipBuffer[7] - clipBuffer[4]) / span0) * 240 / 4096 + 150;
                                    if ((x1 - x0) * (cy0 - y1) - (y1 - y0) * (cx0 - x1) <= 0)
                                    {
                                        int span1 = clipBuffer[8] - clipBuffer[2];
                                        int cx1 = (clipBuffer[6] + (4096 - clipBuffer[8]) * (clipBuffer[6] - clipBuffer[0]) / span1) * 240 / 4096 + 120;
                                        int cy1 = (clipBuffer[7] + (4096 - clipBuffer[8]) * (clipBuffer[7] - clipBuffer[1]) / span1) * 240 / 4096 + 150;
                                        if ((x0 >= 0 || x1 >= 0 || cx0 >= 0) && (y0 >= 0 || y1 >= 0 || cy0 >= 0)
                                                && (x0 <= 240 || x1 <= 240 || cx0 <= 240)
                                                && (y0 <= 300 || y1 <= 300 || cy0 <= 300))
                                        {
                                            fillTriangle(graphics, x0, y0, x1, y1, cx0, cy0, data[colorIndex]);
                                        }
                                        // Rejects the second piece c20, v0, c21 when all three
                                        // points lie past one border.
                                        if (x0 < 0 && cx1 < 0 && cx0 < 0 || y0 < 0 && cy1 < 0 && cy0 < 0
                                                || x0 > 240 && cx1 > 240 && cx0 > 240
                                                || y0 > 300 && cy1 > 300 && cy0 > 300)
                                        {
                                            break;
                                        }
                                        fillTriangle(graphics, cx1, cy1, x0, y0, cx0, cy0, data[colorIndex]);
                                    }
                                    break;
                                }
                            // Vertices 0 and 2 are too close. Cuts on edges 0-1 and 2-1 leave
                            // triangle c01, v1, c21.
                            case 5:
                                {
                                    int span0 = clipBuffer[2] - clipBuffer[5];
                                    int cx0 = (clipBuffer[0] + (4096 - clipBuffer[2]) * (clipBuffer[0] - clipBuffer[3]) / span0) * 240 / 4096 + 120;
                                    int cy0 = (clipBuffer[1] + (4096 - clipBuffer[2]) * (clipBuffer[1] - clipBuffer[4]) / span0) * 240 / 4096 + 150;
                                    int span1 = clipBuffer[8] - clipBuffer[5];
                                    int cx1 = (clipBuffer[6] + (4096 - clipBuffer[8]) * (clipBuffer[6] - clipBuffer[3]) / span1) * 240 / 4096 + 120;
                                    int cy1 = (clipBuffer[7] + (4096 - clipBuffer[8]) * (clipBuffer[7] - clipBuffer[4]) / span1) * 240 / 4096 + 150;
                                    if ((x1 - cx0) * (cy1 - y1) - (y1 - cy0) * (cx1 - x1) <= 0
                                            && (cx0 >= 0 || x1 >= 0 || cx1 >= 0) && (cy0 >= 0 || y1 >= 0 || cy1 >= 0)
                                            && (cx0 <= 240 || x1 <= 240 || cx1 <= 240)
                                            && (cy0 <= 300 || y1 <= 300 || cy1 <= 300))
                                    {
                                        fillTriangle(graphics, cx0, cy0, x1, y1, cx1, cy1, data[colorIndex]);
                                    }
                                    break;
                                }
                            // Vertices 1 and 2 are too close. Cuts on edges 1-0 and 2-0 leave
                            // triangle v0, c10, c20.
                            case 6:
                                {
                                    int span0 = clipBuffer[5] - clipBuffer[2];
                                    int cx0 = (clipBuffer[3] + (4096 - clipBuffer[5]) * (clipBuffer[3] - clipBuffer[0]) / span0) * 240 / 4096 + 120;
                                    int cy0 = (clipBuffer[4] + (4096 - clipBuffer[5]) * (clipBuffer[4] - clipBuffer[1]) / span0) * 240 / 4096 + 150;
                                    int span1 = clipBuffer[8] - clipBuffer[2];
                                    int cx1 = (clipBuffer[6] + (4096 - clipBuffer[8]) * (clipBuffer[6] - clipBuffer[0]) / span1) * 240 / 4096 + 120;
                                    int cy1 = (clipBuffer[7] + (4096 - clipBuffer[8]) * (clipBuffer[7] - clipBuffer[1]) / span1) * 240 / 4096 + 150;
                                    if ((cx0 - x0) * (cy1 - cy0) - (cy0 - y0) * (cx1 - cx0) <= 0
                                            && (x0 >= 0 || cx0 >= 0 || cx1 >= 0) && (y0 >= 0 || cy0 >= 0 || cy1 >= 0)
                                            && (x0 <= 240 || cx0 <= 240 || cx1 <= 240)
                                            && (y0 <= 300 || cy0 <= 300 || cy1 <= 300))
                                    {
                                        fillTriangle(graphics, x0, y0, cx0, cy0, cx1, cy1, data[colorIndex]);
                                    }
                                    break;
                                }
                            // Masks 1 to 6 all have cases and 7 is excluded, while this branch
                            // needs at least one marked vertex, so this default is not reached.
                            default:
                                break;
                        }
                    }
                }
            }
            else
            {
                // Quad face
                faceOffset++;
                int v0 = data[faceOffset + 0];
                int v1 = data[faceOffset + 1];
                int v2 = data[faceOffset + 2];
                int v3 = data[faceOffset + 3];
                // A quad record is the leading word plus four vertex offsets.
                faceOffset += 4;
                int x0 = screen[v0 + 0];
                int y0 = screen[v0 + 1];
                int x1 = screen[v1 + 0];
                int y1 = screen[v1 + 1];
                int x2 = screen[v2 + 0];
                int y2 = screen[v2 + 1];
                int x3 = screen[v3 + 0];
                int y3 = screen[v3 + 1];
                if (x0 != Integer.MIN_VALUE && x1 != Integer.MIN_VALUE && x2 != Integer.MIN_VALUE
                        && x3 != Integer.MIN_VALUE)
                {
                    // The winding test uses only the first three corners, so quads are expected to
                    // be planar and convex on screen. The bounds test uses all four corners.
                    if ((x1 - x0) * (y2 - y1) - (y1 - y0) * (x2 - x1) <= 0
                            && (x0 >= 0 || x1 >= 0 || x2 >= 0 || x3 >= 0)
                            && (y0 >= 0 || y1 >= 0 || y2 >= 0 || y3 >= 0)
                            && (x0 <= 240 || x1 <= 240 || x2 <= 240 || x3 <= 240)
                            && (y0 <= 300 || y1 <= 300 || y2 <= 300 || y3 <= 300))
                    {
                        fillQuad(graphics, x0, y0, x1, y1, x2, y2, x3, y3, data[colorIndex]);
                    }
                }
                else
                {
                    // Same four-bit mask as for the first quad. 15 draws nothing.
                    int clipped = 0;
                    if (x0 == Integer.MIN_VALUE) clipped |= 1;
                    if (x1 == Integer.MIN_VALUE) clipped |= 2;
                    if (x2 == Integer.MIN_VALUE) clipped |= 4;
                    if (x3 == Integer.MIN_VALUE) clipped |= 8;
                    if (clipped != 15)
                    {
                        clipBuffer[0] = view[v0 + 0];
                        clipBuffer[1] = view[v0 + 1];
                        clipBuffer[2] = view[v0 + 2];
                        clipBuffer[3] = view[v1 + 0];
                        clipBuffer[4] = view[v1 + 1];
                        clipBuffer[5] = view[v1 + 2];
                        clipBuffer[6] = view[v2 + 0];
                        clipBuffer[7] = view[v2 + 1];
                        clipBuffer[8] = view[v2 + 2];
                        clipBuffer[9] = view[v3 + 0];
                        clipBuffer[10] = view[v3 + 1];
                        clipBuffer[11] = view[v3 + 2];
                        switch (clipped)
                        {
                            // Same cuts and pieces as mask 1 of the first quad. Here the winding
                            // test on c01, v1, v2 comes first, and the pieces are passed to the
                            // fill calls without a bounds test.
                            case 1:
                                {
                                    int span0 = clipBuffer[2] - clipBuffer[5];
                                    int cx0 = (clipBuffer[0] + (4096 - clipBuffer[2]) * (clipBuffer[0] - clipBuffer[3]) / span0) * 240 / 4096 + 120;
                                    int cy0 = (clipBuffer[1] + (4096 - clipBuffer[2]) * (clipBuffer[1] - clipBuffer[4]) / span0) * 240 / 4096 + 150;
                                    if ((x1 - cx0) * (y2 - y1) - (y1 - cy0) * (x2 - x1) <= 0)
                                    {
                                        int span1 = clipBuffer[2] - clipBuffer[11];
                                        int cx1 = (clipBuffer[0] + (4096 - clipBuffer[2]) * (clipBuffer[0] - clipBuffer[9]) / span1) * 240 / 4096 + 120;
                                        int cy1 = (clipBuffer[1] + (4096 - clipBuffer[2]) * (clipBuffer[1] - clipBuffer[10]) / span1) * 240 / 4096 + 150;
                                        fillTriangle(graphics, x2, y2, x3, y3, cx1, cy1, data[colorIndex]);
                                        fillQuad(graphics, cx1, cy1, cx0, cy0, x1, y1, x2, y2, data[colorIndex]);
                                    }
                                    break;
                                }
                            // Only vertex 1 is too close. The winding test runs on v0, c10, v2,
                            // then the pieces are triangle v0, c10, v3 and quad c10, c12, v2, v3.
                            case 2:
                                {
                                    int span0 = clipBuffer[5] - clipBuffer[2];
                                    int cx0 = (clipBuffer[3] + (4096 - clipBuffer[5]) * (clipBuffer[3] - clipBuffer[0]) / span0) * 240 / 4096 + 120;
                                    int cy0 = (clipBuffer[4] + (4096 - clipBuffer[5]) * (clipBuffer[4] - clipBuffer[1]) / span0) * 240 / 4096 + 150;
                                    if ((cx0 - x0) * (y2 - cy0) - (cy0 - y0) * (x2 - cx0) <= 0)
                                    {
                                        int span1 = clipBuffer[5] - clipBuffer[8];
                                        int cx1 = (clipBuffer[3] + (4096 - clipBuffer[5]) * (clipBuffer[3] - clipBuffer[6]) / span1) * 240 / 4096 + 120;
                                        int cy1 = (clipBuffer[4] + (4096 - clipBuffer[5]) * (clipBuffer[4] - clipBuffer[7]) / span1) * 240 / 4096 + 150;
                                        fillTriangle(graphics, x0, y0, cx0, cy0, x3, y3, data[colorIndex]);
                                        fillQuad(graphics, cx0, cy0, cx1, cy1, x2, y2, x3, y3, data[colorIndex]);
                                    }
                                    break;
                                }
                            // Vertices 0 and 1 are too close. Quad c03, c12, v2, v3 is drawn if
                            // c03, c12, v2 pass the winding test.
                            case 3:
                                {
                                    int span0 = clipBuffer[2] - clipBuffer[11];
                                    int cx0 = (clipBuffer[0] + (4096 - clipBuffer[2]) * (clipBuffer[0] - clipBuffer[9]) / span0) * 240 / 4096 + 120;
                                    int cy0 = (clipBuffer[1] + (4096 - clipBuffer[2]) * (clipBuffer[1] - clipBuffer[10]) / span0) * 240 / 4096 + 150;
                                    int span1 = clipBuffer[5] - clipBuffer[8];
                                    int cx1 = (clipBuffer[3] + (4096 - clipBuffer[5]) * (clipBuffer[3] - clipBuffer[6]) / span1) * 240 / 4096 + 120;
                                    int cy1 = (clipBuffer[4] + (4096 - clipBuffer[5]) * (clipBuffer[4] - clipBuffer[7]) / span1) * 240 / 4096 + 150;
                                    if ((cx1 - cx0) * (y2 - cy1) - (cy1 - cy0) * (x2 - cx1) <= 0)
                                    {
                                        fillQuad(graphics, cx0, cy0, cx1, cy1, x2, y2, x3, y3, data[colorIndex]);
                                    }
                                    break;
                                }
                            // Only vertex 2 is too close. The winding test runs on v0, v1, c21,
                            // then the pieces are triangle v0, v1, c21 and quad c21, c23, v3, v0.
                            case 4:
                                {
                                    int span0 = clipBuffer[8] - clipBuffer[5];
                                    int cx0 = (clipBuffer[6] + (4096 - clipBuffer[8]) * (clipBuffer[6] - clipBuffer[3]) / span0) * 240 / 4096 + 120;
                                    int cy0 = (clipBuffer[7] + (4096 - clipBuffer[8]) * (clipBuffer[7] - clipBuffer[4]) / span0) * 240 / 4096 + 150;
                                    if ((x1 - x0) * (cy0 - y1) - (y1 - y0) * (cx0 - x1) <= 0)
                                    {
                                        int span1 = clipBuffer[8] - clipBuffer[11];
                                        int cx1 = (clipBuffer[6] + (4096 - clipBuffer[8]) * (clipBuffer[6] - clipBuffer[9]) / span1) * 240 / 4096 + 120;
                                        int cy1 = (clipBuffer[7] + (4096 - clipBuffer[8]) * (clipBuffer[7] - clipBuffer[10]) / span1) * 240 / 4096 + 150;
                                        fillTriangle(graphics, x0, y0, x1, y1, cx0, cy0, data[colorIndex]);
                                        fillQuad(graphics, cx0, cy0, cx1, cy1, x3, y3, x0, y0, data[colorIndex]);
                                    }
                                    break;
                                }
                            // Vertices 1 and 2 are too close. Quad c10, c23, v3, v0 is drawn if
                            // v0, c10, c23 pass the winding test.
                            case 6:
                                {
                                    int span0 = clipBuffer[5] - clipBuffer[2];
                                    int cx0 = (clipBuffer[3] + (4096 - clipBuffer[5]) * (clipBuffer[3] - clipBuffer[0]) / span0) * 240 / 4096 + 120;
                                    int cy0 = (clipBuffer[4] + (4096 - clipBuffer[5]) * (clipBuffer[4] - clipBuffer[1]) / span0) * 240 / 4096 + 150;
                                    int span1 = clipBuffer[8] - clipBuffer[11];
                                    int cx1 = (clipBuffer[6] + (4096 - clipBuffer[8]) * (clipBuffer[6] - clipBuffer[9]) / span1) * 240 / 4096 + 120;
                                    int cy1 = (clipBuffer[7] + (4096 - clipBuffer[8]) * (clipBuffer[7] - clipBuffer[10]) / span1) * 240 / 4096 + 150;
                                    if ((cx0 - x0) * (cy1 - cy0) - (cy0 - y0) * (cx1 - cx0) <= 0)
                                    {
                                        fillQuad(graphics, cx0, cy0, cx1, cy1, x3, y3, x0, y0, data[colorIndex]);
                                    }
                                    break;
                                }
                            // Only vertex 3 remains. Triangle v3, c03, c23 is drawn if c03, c23,
                            // v3 pass the winding test.
                            case 7:
                                {
                                    int span0 = clipBuffer[2] - clipBuffer[11];
                                    int cx0 = (clipBuffer[0] + (4096 - clipBuffer[2]) * (clipBuffer[0] - clipBuffer[9]) / span0) * 240 / 4096 + 120;
                                    int cy0 = (clipBuffer[1] + (4096 - clipBuffer[2]) * (clipBuffer[1] - clipBuffer[10]) / span0) * 240 / 4096 + 150;
                                    int span1 = clipBuffer[8] - clipBuffer[11];
                                    int cx1 = (clipBuffer[6] + (4096 - clipBuffer[8]) * (clipBuffer[6] - clipBuffer[9]) / span1) * 240 / 4096 + 120;
                                    int cy1 = (clipBuffer[7] + (4096 - clipBuffer[8]) * (clipBuffer[7] - clipBuffer[10]) / span1) * 240 / 4096 + 150;
                                    if ((cx1 - cx0) * (y3 - cy1) - (cy1 - cy0) * (x3 - cx1) <= 0)
                                    {
                                        fillTriangle(graphics, x3, y3, cx0, cy0, cx1, cy1, data[colorIndex]);
                                    }
                                    break;
                                }
                            // Only vertex 3 is too close, so v0, v1 and v2 are all on screen and
                            // the winding test uses them unchanged.
                            case 8:
                                {
                                    int span0 = clipBuffer[11] - clipBuffer[8];
                                    int cx0 = (clipBuffer[9] + (4096 - clipBuffer[11]) * (clipBuffer[9] - clipBuffer[6]) / span0) * 240 / 4096 + 120;
                                    int cy0 = (clipBuffer[10] + (4096 - clipBuffer[11]) * (clipBuffer[10] - clipBuffer[7]) / span0) * 240 / 4096 + 150;
                                    if ((x1 - x0) * (y2 - y1) - (y1 - y0) * (x2 - x1) <= 0)
                                    {
                                        int span1 = clipBuffer[11] - clipBuffer[2];
                                        int cx1 = (clipBuffer[9] + (4096 - clipBuffer[11]) * (clipBuffer[9] - clipBuffer[0]) / span1) * 240 / 4096 + 120;
                                        int cy1 = (clipBuffer[10] + (4096 - clipBuffer[11]) * (clipBuffer[10] - clipBuffer[1]) / span1) * 240 / 4096 + 150;
                                        // Triangle v1, v2, c32 and quad c32, c30, v0, v1 cover the
                                        // visible part.
                                        fillTriangle(graphics, x1, y1, x2, y2, cx0, cy0, data[colorIndex]);
                                        fillQuad(graphics, cx0, cy0, cx1, cy1, x0, y0, x1, y1, data[colorIndex]);
                                    }
                                    break;
                                }
                            // Vertices 0 and 3 are too close. Quad c01, v1, v2, c32 is drawn if
                            // c01, v1, v2 pass the winding test.
                            case 9:
                                {
                                    int span0 = clipBuffer[11] - clipBuffer[8];
                                    int cx0 = (clipBuffer[9] + (4096 - clipBuffer[11]) * (clipBuffer[9] - clipBuffer[6]) / span0) * 240 / 4096 + 120;
                                    int cy0 = (clipBuffer[10] + (4096 - clipBuffer[11]) * (clipBuffer[10] - clipBuffer[7]) / span0) * 240 / 4096 + 150;
                                    int span1 = clipBuffer[2] - clipBuffer[5];
                                    int cx1 = (clipBuffer[0] + (4096 - clipBuffer[2]) * (clipBuffer[0] - clipBuffer[3]) / span1) * 240 / 4096 + 120;
                                    int cy1 = (clipBuffer[1] + (4096 - clipBuffer[2]) * (clipBuffer[1] - clipBuffer[4]) / span1) * 240 / 4096 + 150;
                                    if ((x1 - cx1) * (y2 - y1) - (y1 - cy1) * (x2 - x1) <= 0)
                                    {
                                        fillQuad(graphics, cx1, cy1, x1, y1, x2, y2, cx0, cy0, data[colorIndex]);
                                    }
                                    break;
                                }
                            // Only vertex 2 remains. Triangle v2, c32, c12 is drawn if c32, c12,
                            // v2 pass the winding test.
                            case 11:
                                {
                                    int span0 = clipBuffer[11] - clipBuffer[8];
                                    int cx0 = (clipBuffer[9] + (4096 - clipBuffer[11]) * (clipBuffer[9] - clipBuffer[6]) / span0) * 240 / 4096 + 120;
                                    int cy0 = (clipBuffer[10] + (4096 - clipBuffer[11]) * (clipBuffer[10] - clipBuffer[7]) / span0) * 240 / 4096 + 150;
                                    int span1 = clipBuffer[5] - clipBuffer[8];
                                    int cx1 = (clipBuffer[3] + (4096 - clipBuffer[5]) * (clipBuffer[3] - clipBuffer[6]) / span1) * 240 / 4096 + 120;
                                    int cy1 = (clipBuffer[4] + (4096 - clipBuffer[5]) * (clipBuffer[4] - clipBuffer[7]) / span1) * 240 / 4096 + 150;
                                    if ((cx1 - cx0) * (y2 - cy1) - (cy1 - cy0) * (x2 - cx1) <= 0)
                                    {
                                        fillTriangle(graphics, x2, y2, cx0, cy0, cx1, cy1, data[colorIndex]);
                                    }
                                    break;
                                }
                            // Vertices 2 and 3 are too close. The winding test runs on v0, v1,
                            // c21, and only then is the cut on edge 3-0 computed, inline, for quad
                            // v0, v1, c21, c30.
                            case 12:
                                {
                                    int span0 = clipBuffer[8] - clipBuffer[5];
                                    int cx0 = (clipBuffer[6] + (4096 - clipBuffer[8]) * (clipBuffer[6] - clipBuffer[3]) / span0) * 240 / 4096 + 120;
                                    int cy0 = (clipBuffer[7] + (4096 - clipBuffer[8]) * (clipBuffer[7] - clipBuffer[4]) / span0) * 240 / 4096 + 150;
                                    if ((x1 - x0) * (cy0 - y1) - (y1 - y0) * (cx0 - x1) <= 0)
                                    {
                                        int span1 = clipBuffer[11] - clipBuffer[2];
                                        fillQuad(graphics, x0, y0, x1, y1, cx0, cy0,
                                                (clipBuffer[9] + (4096 - clipBuffer[11]) * (clipBuffer[9] - clipBuffer[0]) / span1) * 240 / 4096 + 120,
                                                (clipBuffer[10] + (4096 - clipBuffer[11]) * (clipBuffer[10] - clipBuffer[1]) / span1) * 240 / 4096 + 150,
                                                data[colorIndex]);
                                    }
                                    break;
                                }
                            // Only vertex 1 remains. Triangle v1, c21, c01 is drawn if c01, v1,
                            // c21 pass the winding test.
                            case 13:
                                {
                                    int span0 = clipBuffer[8] - clipBuffer[5];
                                    int cx0 = (clipBuffer[6] + (4096 - clipBuffer[8]) * (clipBuffer[6] - clipBuffer[3]) / span0) * 240 / 4096 + 120;
                                    int cy0 = (clipBuffer[7] + (4096 - clipBuffer[8]) * (clipBuffer[7] - clipBuffer[4]) / span0) * 240 / 4096 + 150;
                                    int span1 = clipBuffer[2] - clipBuffer[5];
                                    int cx1 = (clipBuffer[0] + (4096 - clipBuffer[2]) * (clipBuffer[0] - clipBuffer[3]) / span1) * 240 / 4096 + 120;
                                    int cy1 = (clipBuffer[1] + (4096 - clipBuffer[2]) * (clipBuffer[1] - clipBuffer[4]) / span1) * 240 / 4096 + 150;
                                    if ((x1 - cx1) * (cy0 - y1) - (y1 - cy1) * (cx0 - x1) <= 0)
                                    {
                                        fillTriangle(graphics, x1, y1, cx0, cy0, cx1, cy1, data[colorIndex]);
                                    }
                                    break;
                                }
                            // Only vertex 0 remains. Triangle v0, c10, c30 is drawn if it passes
                            // the winding test.
                            case 14:
                                {
                                    int span0 = clipBuffer[5] - clipBuffer[2];
                                    int cx0 = (clipBuffer[3] + (4096 - clipBuffer[5]) * (clipBuffer[3] - clipBuffer[0]) / span0) * 240 / 4096 + 120;
                                    int cy0 = (clipBuffer[4] + (4096 - clipBuffer[5]) * (clipBuffer[4] - clipBuffer[1]) / span0) * 240 / 4096 + 150;
                                    int span1 = clipBuffer[11] - clipBuffer[2];
                                    int cx1 = (clipBuffer[9] + (4096 - clipBuffer[11]) * (clipBuffer[9] - clipBuffer[0]) / span1) * 240 / 4096 + 120;
                                    int cy1 = (clipBuffer[10] + (4096 - clipBuffer[11]) * (clipBuffer[10] - clipBuffer[1]) / span1) * 240 / 4096 + 150;
                                    if ((cx0 - x0) * (cy1 - cy0) - (cy0 - y0) * (cx1 - cx0) <= 0)
                                    {
                                        fillTriangle(graphics, x0, y0, cx0, cy0, cx1, cy1, data[colorIndex]);
                                    }
                                    break;
                                }
                            // Any other mask draws nothing for this face.
                            default:
                                break;
                        }
                    }
                }
            }
            // The record offset has already moved past this face, so only the face counter and the
            // colour offset advance here, keeping colour n matched to face n.
            face++;
            colorIndex++;
        }
    }

	/*
	 * Lays out pool balls for a new rack or a table-driven puzzle level and plans the computer
	 * player's shots, with every method working on shared static state. loadLevel fills ballPositions
	 * with x and y in 16.16 fixed point plus per-ball code fields, and copies rounded positions into
	 * the current frames row. It must run before the planning methods, which read that array.
	 * scoreMove rates one target ball and aim point, using isBlocked for clear paths and
	 * findBoundaryHits for one-cushion routes, and keeps the lowest score in bestScore with its shot
	 * in bestAngle, aiTarget and related fields; aimDirect writes a plain fallback into the same
	 * fields, and tracePath turns an angle into a bouncing polyline in dirtyBuf.
	 */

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
     * matchMode is 1, or as a rack chosen by city otherwise.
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

        if (matchMode == 1) {
            int n = challengeLayouts[challenge];
            int ballTotal = challengeLayouts[n];
            n++;
            for (int ball = 0; ball < ballTotal; ball++) {
                // Subtraction binds tighter than <<, so stored values are offset by 100 and 200
                // before shifting; e.g. a stored x of 100 gives x = 0.
                ballPositions[ball][0] = challengeLayouts[n + 0] - 100 << 16;
                ballPositions[ball][1] = challengeLayouts[n + 1] - 200 << 16;
                // Kinds 0 and 1 are copied as they are; a kind k of 2 or more becomes 254 + (k -
                // 2), so kind 2 gives 254 and kind 3 gives 255.
                if (challengeLayouts[n + 2] >= 2) {
                    ballPositions[ball][17] = 254 + (challengeLayouts[n + 2] - 2);
                } else {
                    ballPositions[ball][17] = challengeLayouts[n + 2];
                }

                // Field [25] maps kind 0 to 3, 1 to 1, 2 to 0 and 3 to 8; any other kind leaves
                // the 0 from the clearing loop.
                if (challengeLayouts[n + 2] == 0) {
                    ballPositions[ball][25] = 3;
                }

                if (challengeLayouts[n + 2] == 1) {
                    ballPositions[ball][25] = 1;
                }

                if (challengeLayouts[n + 2] == 2) {
                    ballPositions[ball][25] = 0;
                }

                if (challengeLayouts[n + 2] == 3) {
                    ballPositions[ball][25] = 8;
                }

                ballPositions[ball][21] = 1;
                n += 3;
            }

            playerGroups[0] = challengeGroups[challenge];
            playerGroups[1] = -1;
            digitBuffer[0] = ' ';
            digitBuffer[1] = ' ';
            digitBuffer[2] = '/';
            // Writes the value as ASCII digits: 12 gives '1','2', while a value below 10 such as 5
            // gives '5' and then a blank.
            if (shotLimits[challenge] >= 10) {
                digitBuffer[3] = (char) (shotLimits[challenge] / 10 + 48);
                digitBuffer[4] = (char) (shotLimits[challenge] % 10 + 48);
            } else {
                digitBuffer[3] = (char) (shotLimits[challenge] % 10 + 48);
                digitBuffer[4] = ' ';
            }

            autoMode = true;
            // Reset only after the balls are placed, so later code that reads city sees row 0
            // of the code tables.
            city = 0;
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
            if (city == 2) {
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
                    colorCodes[city][2 + slot] = id[slot];
                    patternTable[city][2 + slot] = id[slot];
                }

                for (int slot = 0; slot < 4; slot++) {
                    colorCodes[city][6 + slot] = id[slot + 3];
                    patternTable[city][6 + slot] = id[slot + 3];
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
                        ballPositions[next][17] = colorCodes[city][next];
                        ballPositions[next][25] = patternTable[city][next];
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
                        ballPositions[next][17] = colorCodes[city][next];
                        ballPositions[next][25] = patternTable[city][next];
                        next++;
                    }
                }
            }
            autoMode = true;
            playerGroups[0] = -1;
            playerGroups[1] = -1;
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

        shotResult = 0;
        twoShots = 0;
        shotsInTurn = 0;
        rackIntact = true;
        finished2 = true;
        pushOut = 0;
        ballCount = 0;
        ballsLeft = 1;
        aimDy = 0;
        aimDx = 0;
        aimYRaw = 0;
        aimXRaw = 0;
        blockSize = 0;
        count = 0;
        resultType = 0;
        flagged = random.nextInt() >> 9 & 1;
        hitCount = -1;
        animState = 1;
        player = 1;
        heading = 0;
        frameCodes[0] = -32639;
        attempts = 1;
        paused = false;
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
        int angle = atan2(-dx, dy) & 511;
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
            int ballLength = sqrt((ballToAimX >> 10) * (ballToAimX >> 10) + (ballToAimY >> 10) * (ballToAimY >> 10));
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
                    int cueLength = sqrt((cueToBallX >> 10) * (cueToBallX >> 10) + (cueToBallY >> 10) * (cueToBallY >> 10));
                    // Recomputed as the cosine of the cut angle scaled to 65536, with both unit
                    // vectors cut to 256 scale first; a dead-straight shot gives about 65536 and a
                    // 60-degree cut about 32768.
                    alignment = ((cueToBallX << 6) / cueLength >> 8) * (dirX >> 8)
                            + ((cueToBallY << 6) / cueLength >> 8) * (dirY >> 8);
                    shotAngle = atan2(-(contactX - ballPositions[0][0] >> 8), contactY - ballPositions[0][1] >> 8);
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
                        int legLength = sqrt((legX >> 10) * (legX >> 10) + (legY >> 10) * (legY >> 10));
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
                        shotAngle = atan2(-(toWallX >> 8), toWallY >> 8) & 511;
                        int toWall = sqrt((toWallX >> 16) * (toWallX >> 16) + (toWallY >> 16) * (toWallY >> 16));
                        int fromWallX = ballPositions[target][0] - angles[hit * 2 + 0];
                        int fromWallY = ballPositions[target][1] - angles[hit * 2 + 1];
                        // Travel length is the sum of both legs, the second measured to the
                        // target's centre, and it is squared to match the direct-shot cuePathSq.
                        int total = toWall + sqrt((fromWallX >> 16) * (fromWallX >> 16) + (fromWallY >> 16) * (fromWallY >> 16));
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
            // Integer.MAX_VALUE is never below bestScore, so a candidate with no shot found is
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
        if (score < bestScore) {
            bestScore = score;
            bestAngle = shotAngle;
            aiTarget = target;
            bestAimKind = aimKind;
            bestX = aimX;
            bestY = aimY;
            bestCueDist = cuePathSq;
            bestDist = ballPathSq;
        }
    }

    // Fallback: aim straight at the target ball, or slightly beside it when another ball is in the way.
    private static void aimDirect(int target) {
        int offset = 0;
        int blocked = 0;
        int relX = ballPositions[target][0] - ballPositions[0][0] >> 8;
        int relY = ballPositions[target][1] - ballPositions[0][1] >> 8;
        // distSq is the squared cue-to-target distance in whole units, the same measure scoreMove
        // puts in cuePathSq.
        int distSq = (relX >> 8) * (relX >> 8) + (relY >> 8) * (relY >> 8);
        int angle = atan2(-relX, relY) & 511;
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
            // The aim point moves by offset along the perpendicular (cos, sin), the axis that side
            // is measured on, and cos << 8 undoes the earlier >> 8, losing only the low 8 bits.
            int shiftedX = ballPositions[target][0] + offset * (cos << 8) - ballPositions[0][0] >> 8;
            int shiftedY = ballPositions[target][1] + offset * (sin << 8) - ballPositions[0][1] >> 8;
            distSq = (shiftedX >> 8) * (shiftedX >> 8) + (shiftedY >> 8) * (shiftedY >> 8);
            angle = atan2(-shiftedX, shiftedY) & 511;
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
        // Writes without comparing to bestScore: the score 65536 equals a direct shot with zero
        // alignment, bestAimKind -1 marks this fallback, and bestX and bestY keep their earlier
        // values.
        if (blocked == 0) {
            bestScore = 65536;
            bestAngle = angle;
            aiTarget = target;
            bestAimKind = -1;
            bestCueDist = distSq;
            bestDist = 0;
        }
    }

	/*
	 * Holds the game's state in static fields. The code shown works out automatic shots and settles
	 * what happens after each shot, for sixteen units whose rows in ballPositions hold 16.16
	 * fixed-point coordinates. findBestPlacement tries spots for unit 0 and runs chooseTarget at each
	 * one. chooseTarget and its helpers leave their pick in the shared fields bestScore, bestAngle,
	 * aiTarget, bestAimKind, bestCueDist and bestDist, where a lower bestScore is better.
	 * placementStatus is the overlap check behind every placement routine. resolveShot reads ballStates and
	 * chosenCount after a shot, uses evaluateSituation's outcome code and sets actionCode and
	 * actionTimer for the next phase, updating stats, playerGroups and currentPlayer on the way.
	 */

	/**
	 * Tries the bank points around the given unit and takes the first one
	 * whose path from unit 0 and on to the unit is clear of other units.
	 */
	private static void aimViaCushion(int aim) {
		int bestAng = 0;
		int bestCost = 0;
		int blocked = 1;
		// The return value is the number of point pairs in angles that the loop below tries.
		int bmode = findBoundaryHits(ballPositions[aim][0], ballPositions[aim][1]);
		int swing = 0;
		while (swing < bmode) {

			blocked = 0;
			// First leg, from unit 0 to the candidate point, scaled down by 256. The leg is
			// rotated onto an axis so that vi is its length along the direction of travel.
			int a2a = angles[swing * 2 + 0] - ballPositions[0][0] >> 8;
			int b2b = angles[swing * 2 + 0 + 1] - ballPositions[0][0 + 1] >> 8;
			int k = atan2(-a2a, b2b) & 0x1ff;
			int sinK = sinTable[k & 0x1ff] >> 8;
			int cosK = sinTable[(k + 128) & 0x1ff] >> 8;
			int vi = b2b * cosK - a2a * sinK >> 16;

			for (int l4 = 1; l4 < 16; l4++) {
				if (ballPositions[l4][21] != 0
						&& l4 != aim) {
					int aj = ballPositions[l4][2 * 0 + 0] - ballPositions[2 * 0][2 * 0 + 0] >> 8;
					int bj = ballPositions[l4][2 * 0 + 0 + 1] - ballPositions[2 * 0][2 * 0 + 0 + 1] >> 8;
					// ui is the sideways offset and w2 the distance along the leg. A unit blocks
					// when it lies ahead of unit 0, short of the point, and within 12 of the line
					// in these scaled units.
					int ui = aj * cosK + bj * sinK >> 16;
					int w2 = bj * cosK - aj * sinK >> 16;
					if (w2 > 0 && w2 < vi && ui > -12
							&& ui < 12) {
						blocked = 1;
						break;
					}
				}
			}

			if (blocked == 0) {
				// The same test for the second leg, from the candidate point on to the target
				// unit.
				int aj = ballPositions[aim][2 * 0 + 0] - angles[swing * 2 + 0] >> 8;
				int bj = ballPositions[aim][2 * 0 + 0 + 1] - angles[swing * 2 + 0 + 1] >> 8;
				int c = atan2(-aj, bj) & 0x1ff;
				int sinC = sinTable[c & 0x1ff] >> 8;
				int cosC = sinTable[(c + 128) & 0x1ff] >> 8;
				int ui = bj * cosC - aj * sinC >> 16;

				for (int m = 1; m < 16; m++) {
					if (ballPositions[m][21] != 0
							&& m != aim) {
						int aj2 = ballPositions[m][2 * 0 + 0] - angles[swing * 2 + 0] >> 8;
						int bj2 = ballPositions[m][2 * 0 + 0 + 1] - angles[swing * 2 + 0 + 1] >> 8;
						int vi3 = bj2 * sinC + aj2 * cosC >> 16;
						int w3 = bj2 * cosC - aj2 * sinC >> 16;
						if (w3 > 0 && w3 < ui
								&& vi3 > -12 && vi3 < 12) {
							blocked = 1;
							break;
						}
					}
				}
			}

			if (blocked == 0) {
				int a2a2 = angles[swing * 2 + 0] - ballPositions[0][0];
				int b2b2 = angles[swing * 2 + 0 + 1] - ballPositions[0][0 + 1];
				bestAng = atan2(-(a2a2 >> 8), b2b2 >> 8) & 0x1ff;
				// Cost is the square of the two leg lengths added in whole units; legs of 30 and
				// 40 give 70 * 70 = 4900. The break keeps the first clear point, not the shortest.
				int dVi = sqrt((a2a2 >> 16) * (a2a2 >> 16)
						+ (b2b2 >> 16) * (b2b2 >> 16));
				int a2 = ballPositions[aim][0] - angles[swing * 2 + 0];
				int b2 = ballPositions[aim][0 + 1] - angles[swing * 2 + 0 + 1];
				int c2 = dVi + sqrt((a2 >> 16) * (a2 >> 16) + (b2 >> 16)
						* (b2 >> 16));
				bestCost = c2 * c2;
				break;
			}
			swing++;
		}

		// Written only when a clear point was found, and without comparing against the current
		// bestScore, so in chooseTarget's loop the last unit with a clear path wins.
		if (blocked == 0) {
			bestScore = 1 << 16;
			bestAngle = bestAng;
			aiTarget = aim;
			bestAimKind = -1;
			bestCueDist = bestCost;
			bestDist = 0;
		}
	}

	private static void aimBreak() {
		int q;
		// Target unit q is 4 or 6 (depending on flagged) for levels 0 and 1, and unit 1 otherwise.
		if (city == 0 || city == 1) {
			if (flagged != 0) {
				q = 4;
			} else {
				q = 6;
			}
		} else {
			q = 1;
		}
		int a2 = ballPositions[q][0] - ballPositions[0][0];
		int b2 = ballPositions[q][0 + 1] - ballPositions[0][0 + 1];
		int r2 = (a2 >> 16) * (a2 >> 16) + (b2 >> 16) * (b2 >> 16);
		int t;
		// t is never positive. It is the negated horizontal gap when unit 0 is on the required
		// side of q, else 0. Example: q = 4, unit 0 at x 10 and q at x 30 gives t = -(20 << 16).
		if (q == 4) {
			if (ballPositions[0][0] <= ballPositions[q][0]) {
				t = -a2;
			} else {
				t = 0;
			}
		} else if (ballPositions[0][0] >= ballPositions[q][0]) {
			t = a2;
		} else {
			t = 0;
		}
		int h = atan2(-(a2 >> 8), b2 >> 8) & 0x1ff;
		// Because chooseTarget resets bestScore to the maximum int first, this call always
		// replaces the aim when it is the only one made.
		if (t < bestScore) {
			bestScore = t;
			bestAngle = h;
			aiTarget = q;
			bestAimKind = -1;
			bestCueDist = r2;
			bestDist = 0;
		}
	}

	private static int chooseTarget(int[] tol) {
		bestScore = 0x7fffffff;
		aiTarget = -1;
		// The shot search runs when matchMode is 1 or rackIntact is false; otherwise only aimBreak
		// runs. A unit is eligible when present and either colorIdx is negative and its code is
		// not 255, or its code equals colorIdx.
		if (matchMode == 1 || !rackIntact) {
			int code = colorIdx;
			for (int l = 1; l < 16; l++) {
				if (ballPositions[l][21] != 0
						&& ((code < 0 && ballPositions[l][17] != 255)
								|| ballPositions[l][17] == code)) {
					// Six scored candidates per unit, using x offsets of ±100 and y offsets of
					// -200, 0 and 200 (16.16), numbered 0 to 5.
					scoreMove(tol, l, -100 << 16, -200 << 16, 0);
					scoreMove(tol, l, -100 << 16, 0, 1);
					scoreMove(tol, l, -100 << 16, 200 << 16, 2);
					scoreMove(tol, l, 100 << 16, -200 << 16, 3);
					scoreMove(tol, l, 100 << 16, 0, 4);
					scoreMove(tol, l, 100 << 16, 200 << 16, 5);
				}
			}
			// Fallbacks run in order only while nothing has been chosen: aimDirect first, then
			// aimViaCushion when tol[5] is non-zero.
			if (aiTarget < 0) {
				for (int l = 1; l < 16; l++) {
					if (ballPositions[l][21] != 0
							&& ((code < 0 && ballPositions[l][17] != 255)
									|| ballPositions[l][17] == code)) {
						aimDirect(l);
					}
				}
			}
			if (tol[5] != 0 && aiTarget < 0) {
				for (int l = 1; l < 16; l++) {
					if (ballPositions[l][21] != 0
							&& ((code < 0 && ballPositions[l][17] != 255)
									|| ballPositions[l][17] == code)) {
						aimViaCushion(l);
					}
				}
			}
			int s;
			// 40000 is 200 squared when bestCueDist holds a squared length, as aimViaCushion and
			// aimBreak leave it; longer shots use tol[3] as the accuracy threshold instead of
			// tol[2].
			if (bestCueDist > 40000) {
				s = tol[3];
			} else {
				s = tol[2];
			}
			// random aiming error depending on the shot length
			int s2 = 0xffff & random.nextInt();
			// Masking with 0xffff keeps the roll non-negative, so s2 is 0 to 99. Example: with s =
			// 70, a roll of 85 turns bestAngle by padj steps in a random direction, wrapping
			// within 0 to 511.
			s2 = s2 % 100;
			if (s2 > s) {
				int padj;
				// A roll within 10 of the threshold turns the aim by 4 steps, a wider miss by 8.
				if (s2 < s + 10) {
					padj = 4;
				} else {
					padj = 8;
				}
				if ((random.nextInt() & 1) != 0) {
					bestAngle = bestAngle - padj & 0x1ff;
				} else {
					bestAngle = bestAngle + padj & 0x1ff;
				}
			}
			// With no target at all, a default aim is left: score 1 << 16, bestCueDist 200, and
			// whatever bestAngle holds.
			if (aiTarget < 0) {
				bestScore = 1 << 16;
				aiTarget = -1;
				bestAimKind = -1;
				bestCueDist = 2 * 10 * 10;
				bestDist = 0;
			}
		} else {
			aimBreak();
		}
		return aiTarget;
	}

	private static void findBestPlacement() {
		int bestL = 0x7fffffff;
		int bestX;
		int bestY;
		if (rackIntact) {
			// Chooses x at -42 or +42 at random, with y at -100, all in whole units shifted into
			// 16.16.
			bestX = ((random.nextInt() & 1) * 42 * 2 - 42) << 16;
			bestY = 0 + (-100) << 16;
		} else {
			int rows;
			int cols;
			int startY;
			int startX;
			if (autoMode) {
				cols = opponentStats[0] + 1;
				rows = opponentStats[1];
				startX = 0;
				bestX = 0;
				// Adds (12 + 12 * r) >> 3 raw fixed-point steps to unit 0's current y, with r from
				// 0 to 15.
				startY = ballPositions[0][1]
						+ ((12 + 12 * (random.nextInt() & 0xf)) >> 3);
				bestY = startY;
			} else {
				cols = 4;
				rows = 12;
				startX = 0;
				bestX = 0;
				startY = 0;
				bestY = 0;
			}
			// try every grid spot and keep the one with the best shot
			for (int yi = 0; yi < rows; yi++) {
				for (int xi = 0; xi < cols; xi++) {
					int x;
					int y;
					if (autoMode) {
						// The shift binds last, so the whole whole-unit sum becomes 16.16. In the
						// manual grid, column 2 of 4 gives 176 * 2 / 4 - 100 + 12 = 0 and row 0
						// gives -188.
						x = startX + (152 * xi / opponentStats[0] - 100 + 24 << 16);
						y = startY + (12 * yi - 12 * (opponentStats[1] >> 1) << 16);
					} else {
						x = startX + (176 * xi / cols - 100 + 12 << 16);
						y = startY + (376 * yi / rows - 200 + 12 << 16);
					}
					// Each free spot is tried by moving unit 0 there and running chooseTarget,
					// whose bestScore is the score; the lowest score wins. If no spot is free, the
					// start values are kept.
					if (placementStatus(0, x, y) == 0) {
						ballPositions[0][0] = x;
						ballPositions[0][1] = y;
						chooseTarget(opponentStats);
						if (bestScore < bestL) {
							bestL = bestScore;
							bestX = x;
							bestY = y;
						}
					}
				}
			}
		}
		ballPositions[0][0] = bestX;
		ballPositions[0][1] = bestY;
	}

	private static boolean moveCursorTo(int x, int y) {
		// y is clamped to ±194 whole units; in autoMode the top limit is -100 instead.
		if (y < -(194 << 16)) {
			y = -(194 << 16);
		}
		if (autoMode) {
			if (y > 0 + (0 - 100) << 16) {
				y = 0 + (0 - 100) << 16;
			}
		} else {
			if (y > 194 << 16) {
				y = 194 << 16;
			}
		}
		int a2a;
		int b2b;
		if (city == 0) {
			// keep the point within a radius of 42 around (0, -100)
			a2a = x >> 16;
			b2b = (y >> 16) - -100;
			// Example: (60, -100) lies 60 from the centre, beyond 42 * 42 = 1764 squared, so it is
			// scaled back to x = 42 on the rim; integer division can leave it slightly inside.
			int r = a2a * a2a + b2b * b2b;
			if (r > 42 * 42) {
				int k = sqrt(r);
				x = 42 * a2a / k << 16;
				y = (42 * b2b / k << 16) + (0 + (0 - 100) << 16);
			}
		} else {
			// Other levels only clamp x to ±94 whole units.
			if (x < -(94 << 16)) {
				x = -(94 << 16);
			}
			if (x > 94 << 16) {
				x = 94 << 16;
			}
		}
		// Unit 0 moves only to a spot where placementStatus reports no clash; the return value
		// tells whether it moved.
		if (placementStatus(0, x, y) == 0) {
			ballPositions[0][0] = x;
			ballPositions[0][1] = y;
			return true;
		}
		return false;
	}

	/**
	 * Returns 1 if the point lies in a blocked end zone, 2 if it overlaps a
	 * unit other than the excluded one, else 0.
	 */
	private static int placementStatus(int exclude, int x, int y) {
		// Zone test: beyond 188 whole units at either end and more than 88 from the centre line
		// counts as blocked.
		int excPosY = 188 << 16;
		if (y < -excPosY) {
			if (x < -(88 << 16) || x > 88 << 16) {
				return 1;
			}
		}
		if (y > excPosY) {
			if (x < -(88 << 16) || x > 88 << 16) {
				return 1;
			}
		}
		for (int l = 0; l < 16; l++) {
			if (l != exclude && ballPositions[l][21] != 0) {
				int a2a = x - ballPositions[l][0];
				int b2b = y - ballPositions[l][0 + 1];
				// Shifting by 10 turns the offsets into 1/64 units. 589824 is 768 squared, so the
				// test means centres closer than 12 whole units. Offsets under 512 whole units per
				// axis keep the sum of squares within int range.
				a2a >>= 10;
				b2b >>= 10;
				int r2 = a2a * a2a + b2b * b2b;
				if (r2 < 589824) {
					return 2;
				}
			}
		}
		return 0;
	}

	/**
	 * Searches outward from the centre, alternating left and right, for a
	 * free spot for unit 0; after each full sweep it moves one row up. The
	 * position is recorded in the current frame.
	 */
	private static void placeCueBall() {
		int x = 0;
		int y = 0 - 100 << 16;
		int lx = 2;
		while (placementStatus(0, x, y) != 0) {
			if ((lx & 1) != 0) {
				x = -(lx >> 1 << 16);
			} else {
				x = lx >> 1 << 16;
			}
			if (++lx == 188) {
				y -= 12 << 16;
				lx = 0;
			}
			// moveCursorTo clamps on its own and moves unit 0 only to a free clamped point; the
			// search itself keeps going with the unclamped x and y.
			moveCursorTo(x, y);
		}
		ballPositions[0][0] = x;
		ballPositions[0][1] = y;
		// Entry 21 is set so that later overlap checks count unit 0.
		ballPositions[0][2] = 0;
		ballPositions[0][21] = 1;
		pitch = 0;
		// Adding 32768 before the shift rounds to the nearest whole unit: 0x18000 (1.5) is stored
		// as 2.
		frames[currentFrame][0] = (short) ((ballPositions[0][0] + 32768) >> 16);
		frames[currentFrame][1] = (short) ((ballPositions[0][1] + 32768) >> 16);
		frames[currentFrame][2] = (short) ((ballPositions[0][2] + 32768) >> 16);
		frames[currentFrame][48] = 0;
	}

	/**
	 * Places unit 5 at the cursor, moving it up and down in alternating steps
	 * until it no longer overlaps another unit, and records it in the current
	 * frame.
	 */
	private static void respotNineBall() {
		int x = cursorX;
		int y = cursorY;
		int t2 = 0;
		// Only overlaps are retried; a blocked end zone (status 1) is accepted. The offsets run 0,
		// -1, +1, -2, +2 ... whole units from cursorY.
		while (placementStatus(5, x, y) == 2) {
			t2++;
			if ((t2 & 1) == 0) {
				y = cursorY - (t2 >> 1 << 16);
			} else {
				y = cursorY + (t2 >> 1 << 16);
			}
			if (y < -(194 << 16)) {
				y = -(194 << 16);
			}
			if (y > 194 << 16) {
				y = 194 << 16;
			}
		}
		// Entries 0 to 16 are cleared; entry 21 and the rest of the row are left as they were
		// until set below.
		for (int l = 0; l < 17; l++) {
			ballPositions[5][l] = 0;
		}
		ballPositions[5][0] = x;
		ballPositions[5][1] = y;
		ballPositions[5][21] = 1;
		frames[currentFrame][15] = (short) ((ballPositions[5][0] + 32768) >> 16);
		frames[currentFrame][16] = (short) ((ballPositions[5][1] + 32768) >> 16);
		frames[currentFrame][17] = (short) ((ballPositions[5][2] + 32768) >> 16);
		frames[currentFrame][48] = 0;
	}

	private static int evaluateSituation() {
		int ret = 0;
		boolean hasEgg = false;
		// Outcome codes run 0 to 6, and later steps override earlier ones. 1 means no shot touched
		// a unit (lastShot < 0). 2 depends on the first unit hit and the current colorIdx.
		if (lastShot < 0) {
			ret = 1;
		} else if (city == 0 || city == 1) {
			if (playerGroups[0] >= 0
					&& ballPositions[lastShot][17] != colorIdx) {
				ret = 2;
			} else if (playerGroups[0] < 0
					&& ballPositions[lastShot][17] == 255 && colorIdx != 255) {
				ret = 2;
			}
		} else if (ballPositions[lastShot][17] != colorIdx) {
			ret = 2;
		}
		if (city != 0) {
			// Above level 0, code 2 is also given when no unit was counted in chosenCount and none
			// has entry 24 set. pushOut == 1 then clears any code so far to 0.
			if (ret == 0) {
				if (chosenCount == 0) {
					int just = 0;
					for (int l = 0; l < 16; l++) {
						if (ballPositions[l][24] != 0) {
							just++;
						}
					}
					if (just == 0) {
						ret = 2;
					}
				}
			}
			if (pushOut == 1) {
				ret = 0;
			}
		}
		for (int l = 0; l < chosenCount; l++) {
			// Once code 4 (state 254) is set, the ret < 4 check stops later entries from lowering
			// it to 3.
			if (ret < 4) {
				if (city != 2 && playerGroups[0] >= 0
						&& ballStates[l] < 2 && ballStates[l] != colorIdx) {
					ret = 3;
				}
			}
			if (ballStates[l] == 254) {
				ret = 4;
			}
			if (ballStates[l] == 255) {
				hasEgg = true;
			}
		}
		// While twoShots is set, the first call (shotsInTurn 0) forgives codes 2 and 3.
		if (twoShots != 0) {
			if (shotsInTurn == 0) {
				if (ret == 2 || ret == 3) {
					ret = 0;
				}
			}
			shotsInTurn++;
		}
		// A state of 255 among the counted entries outranks everything: 6 when the outcome was
		// otherwise clean and colorIdx is 255 or level 2 is idle-free, else 5.
		if (hasEgg) {
			if (ret == 0) {
				if (colorIdx == 255 || (city == 2 && pushOut == 0)) {
					ret = 6;
				} else {
					ret = 5;
				}
			} else {
				ret = 5;
			}
		}
		return ret;
	}

	private static void resolveShot() {
		// Three rule sets: gameMode 3, matchMode 1, and the general turn logic.
		if (gameMode == 3) {
			int just = 0;
			for (int l = 0; l < chosenCount; l++) {
				if ((playerGroups[0] >= 0 && ballStates[l] == colorIdx)
						|| (playerGroups[0] < 0 && ballStates[l] < 254)) {
					just++;
				}
			}
			// Counted entries give a streak point (stats 2 + player) and their number (stats 6 +
			// player), unless a city above 0 has pushOut set.
			if (just != 0) {
				if (city == 0 || (city != 0 && pushOut == 0)) {
					ballCount++;
					stats[2 + currentPlayer]++;
					stats[6 + currentPlayer] += just;
				}
			}
			if (city == 2) {
				if (ballsLeft < 255) {
					boolean ok2;
					// Keeps advancing ballsLeft while a unit with that code is no longer present.
					// Example: codes 1 and 2 both gone moves ballsLeft from 1 to 3. Reaching 9
					// stops it at 255.
					do {
						ok2 = true;
						for (int m = 1; m < 16; m++) {
							if (ballPositions[m][17] == ballsLeft
									&& ballPositions[m][21] == 0) {
								ballsLeft++;
								ok2 = false;
							}
						}
						if (ballsLeft >= 3 * 3) {
							break;
						}
					} while (!ok2);
					if (ballsLeft >= 3 * 3) {
						ballsLeft = 255;
					}
				}
			}
			int ret2 = 0;
			for (int k = 0; k < chosenCount; k++) {
				if (ret2 < 5) {
					if (ballStates[k] == 254) {
						ret2 = 4;
					}
				}
				if (ballStates[k] == 255) {
					ret2 = 5;
				}
			}
			if (city == 2 || city == 1) {
				if (autoMode) {
					autoMode = false;
				}
				if (ret2 == 5 && colorIdx == 255) {
					ret2 = 6;
				}
			}
			if (ret2 != 0) {
				shotResult = ret2;
				twoShots = 0;
				shotsInTurn = 0;
				actionTimer = 50;
				if (city == 2 || city == 1) {
					finished2 = false;
					pushOut = 0;
				}
				// Outcome 4 puts unit 0 back on the table before the next phase starts.
				if (ret2 == 4) {
					placeCueBall();
					animState = 0;
					actionCode = 11;
					actionTimer = 25;
				} else {
					if (city == 2 && ret2 == 5) {
						actionCode = 13;
					} else {
						actionCode = 15;
					}
					actionTimer = 50;
				}
			} else {
				actionCode = 0;
			}
		} else if (matchMode == 1) {
			int just = evaluateSituation();
			if (just == 6) {
				just = 0;
			}
			// Any non-zero outcome other than 6 ends the round through action 22.
			if (just != 0) {
				resultType = 1;
				actionTimer = 50;
				actionCode = 22;
			} else {
				int just2 = 0;
				for (int k = 1; k < 16; k++) {
					if (ballPositions[k][21] != 0
							&& ballPositions[k][17] != 254) {
						// Counts present units whose code is not 254 and either matches this
						// player's playerGroups or is 255, or any such unit when that playerGroups is
						// negative; none left means the round is cleared.
						if (playerGroups[currentPlayer] < 0
								|| ballPositions[k][17] == playerGroups[currentPlayer]
								|| ballPositions[k][17] == 255) {
							just2++;
						}
					}
				}
				if (just2 == 0) {
					if (attempts < shotRecords[challenge]) {
						shotRecords[challenge] = attempts;
					}
					cooldown = 10;
					resultType = 2;
					actionCode = 23;
				} else if (attempts >= shotLimits[challenge]) {
					if (!cheatUnlocked[1]) {
						resultType = 1;
						actionTimer = 50;
						actionCode = 22;
					} else {
						actionCode = 0;
						attempts++;
					}
				} else {
					actionCode = 0;
					attempts++;
				}
			}
		} else {
			int just = 0;
			if (city == 2) {
				// A forced outcome 7 (action 14) comes from finished2 with lastShot not 1 on level
				// 2, or from finished2 with fewer than 4 units whose entry 24 is set after a shot
				// that scored nothing.
				if (finished2 && lastShot != 1) {
					just = 1;
				}
			}
			if (just == 0) {
				int just2 = 0;
				for (int l = 0; l < chosenCount; l++) {
					if (city == 0 || city == 1) {
						if ((playerGroups[0] >= 0 && ballStates[l] == colorIdx)
								|| (playerGroups[0] < 0 && ballStates[l] < 254)) {
							just2++;
						}
					} else {
						if (ballStates[l] < 254) {
							just2++;
						}
					}
				}
				if (just2 != 0) {
					if (city == 0 || pushOut == 0) {
						ballCount++;
						stats[2 + currentPlayer]++;
						stats[6 + currentPlayer] += just2;
					}
				} else {
					if (finished2) {
						int just3 = 0;
						for (int l = 1; l < 16; l++) {
							if (ballPositions[l][24] != 0) {
								just3++;
							}
						}
						if (just3 < 4) {
							just = 1;
						}
					}
				}
			}
			int just4;
			if (just != 0) {
				just4 = 7;
			} else {
				just4 = evaluateSituation();
				if (city == 0) {
					finished2 = false;
				}
			}
			if (city == 2) {
				if (ballsLeft < 255) {
					boolean ok2;
					do {
						ok2 = true;
						for (int m = 1; m < 16; m++) {
							if (ballPositions[m][17] == ballsLeft
									&& ballPositions[m][21] == 0) {
								ballsLeft++;
								ok2 = false;
							}
						}
						if (ballsLeft >= 3 * 3) {
							break;
						}
					} while (!ok2);
					if (ballsLeft >= 3 * 3) {
						ballsLeft = 255;
					}
				}
			}
			if (city != 0) {
				if (just4 != 4) {
					if (autoMode) {
						autoMode = false;
					}
				}
			}
			if (just4 != 0) {
				// stats[8 + player] counts turns that ended in an outcome.
				stats[8 + currentPlayer]++;
				shotResult = just4;
				twoShots = 0;
				shotsInTurn = 0;
				actionTimer = 50;
				if (just4 == 6) {
					actionCode = 15;
				} else if (just4 == 7) {
					actionCode = 14;
				} else {
					actionCode = 13;
				}
				if (city != 0) {
					finished2 = false;
					pushOut = 0;
				}
			} else {
				actionCode = 0;
				// The turn passes when a city above 0 has pushOut set or nothing was counted.
				// The streak is kept as best in stats[10 + player], and XOR with 1 toggles the
				// player between 0 and 1.
				if ((city != 0 && pushOut == 1) || chosenCount == 0) {
					if (twoShots == 0) {
						if (ballCount > stats[10 + currentPlayer]) {
							stats[10 + currentPlayer] = ballCount;
						}
						ballCount = 0;
						currentPlayer ^= 1;
					}
					twoShots = 0;
					shotsInTurn = 0;
				} else if ((city == 0 && playerGroups[0] < 0)
						|| (city == 1 && playerGroups[0] < 0 && !finished2)) {
					// Bit 0 marks a state-0 entry and bit 1 a state-1 entry. Mask 1 gives this
					// player 0 and the other 1; mask 2 gives the reverse. Mask 3 needs a choice.
					int mask = 0;
					for (int l = 0; l < chosenCount; l++) {
						if (ballStates[l] == 0) {
							mask |= 1;
						}
						if (ballStates[l] == 1) {
							mask |= 2;
						}
					}
					if (mask == 1 || mask == 2) {
						playerGroups[currentPlayer] = mask - 1;
						playerGroups[currentPlayer ^ 1] = (mask - 1) ^ 1;
					} else if (mask == 3) {
						if (gameMode == 0 && currentPlayer == 1) {
							// For player 1 in gameMode 0 the choice is a random bit. stats[6 +
							// player] is reduced for every state-0 or state-1 entry and raised
							// again for the picked one, so only picked entries stay counted.
							int picked = (random.nextInt() >> 7) & 1;
							for (int l = 0; l < chosenCount; l++) {
								if (ballStates[l] < 2) {
									stats[6 + currentPlayer]--;
								}
								if (ballStates[l] == picked) {
									stats[6 + currentPlayer]++;
								}
							}
							playerGroups[currentPlayer] = picked;
							playerGroups[currentPlayer ^ 1] = picked ^ 1;
							actionCode = 0;
						} else {
							actionCounter = 0;
							actionCode = 27;
							animState = 0;
						}
					}
				}
				if (city == 2) {
					if (finished2) {
						if (gameMode != 0 || currentPlayer != 1) {
							actionCounter = 0;
							actionCode = 29;
							animState = 0;
						}
					} else {
						if (pushOut == 1) {
							if (gameMode != 0 || currentPlayer != 1) {
								actionCounter = 0;
								actionCode = 30;
								animState = 0;
							} else {
								// Level 2, gameMode 0, player 1 aims at code ballsLeft. If nothing
								// can be targeted, the turn is handed over through action 31 and
								// the previous player is kept in lastPlayer.
								colorIdx = ballsLeft;
								chooseTarget(opponentStats);
								if (aiTarget < 0) {
									actionTimer = 50;
									lastPlayer = currentPlayer;
									currentPlayer ^= 1;
									actionCounter = 0;
									actionCode = 31;
								}
							}
						}
					}
				}
				// Cleared on every non-zero level so the next shot starts with neither set.
				if (city != 0) {
					finished2 = false;
					pushOut = 0;
				}
			}
		}
	}

	/*
	 * Simulates sixteen balls on a table in 16.16 fixed point, records their motion, and draws a view
	 * that follows them. updatePhysics moves every ball in four sub-steps per step. In each sub-step
	 * it rewinds all balls to the earliest cushion or ball contact and resolves it, then applies
	 * friction, gravity and stopping. It appends compact per-step records to frameCodes and stores
	 * rounded positions into the 24-slot frames ring. updateAnimState reads that state and animState
	 * to load view parameters, and render rebuilds the back buffer only when viewChanged has been set by
	 * either method.
	 */

	/**
	 * All simulation and view state lives in static fields, so every instance shares it.
	 */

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
        if (replayPos == 0)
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
            // replayPos is left on the end marker slot, so the first delta record starts by
            // overwriting it.
            replayPos = idx;
            frameCodes[replayPos + 0] = -32639;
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
                                // ballStates, it stops being simulated and rackIntact is cleared. The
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

                                        rackIntact = false;
                                    }
                                    else if (ball[1] > 12320768)
                                    {
                                        frames[frameIndex][48] = 1;
                                        ballStates[chosenCount] = ball[17];
                                        chosenCount++;
                                        ball[21] = 0;
                                        animState = side + 0;
                                        hitTimer = 34;

                                        rackIntact = false;
                                    }
                                    else if ((ball[0] < -6160384 || ball[0] > 6160384) && ball[1] > -589824 && ball[1] < 589824)
                                    {
                                        frames[frameIndex][48] = 1;
                                        ballStates[chosenCount] = ball[17];
                                        chosenCount++;
                                        ball[21] = 0;
                                        animState = side + 1;
                                        hitTimer = 34;

                                        rackIntact = false;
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
                            rackIntact = false;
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
                                // rackIntact is cleared when the relative speed is large, that is, when
                                // the sum of the (dv>>8) squares shifted down 16 bits reaches 128.
                                if (rackIntact && (dvx >> 8) * (dvx >> 8) + (dvy >> 8) * (dvy >> 8) + (dvz >> 8) * (dvz >> 8) >> 16 >= 128)
                                {
                                    rackIntact = false;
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
            // Delta records are appended only while replayPos + 17 is below 2800; pathBuffer and
            // frames are still updated after that.
            int sendFrame = 1;
            if (replayPos + 15 + 2 >= 2800)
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
                        frameCodes[replayPos + 0] = (short)((dy & 0xFF) << 8 | (dx & 0xFF) << 0);
                    }
                    else
                    {
                        frameCodes[replayPos + 0] = -32640;
                    }
                    replayPos++;
                    if (b == 0)
                    {
                        frameCodes[replayPos + 0] = (short)(ball[2] >> 16);
                        replayPos++;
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
            // Close the record with animState and the end marker, leaving replayPos on the marker.
            if (sendFrame != 0)
            {
                frameCodes[replayPos + 0] = (short)animState;
                replayPos++;
                frameCodes[replayPos + 0] = -32639;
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
        // applied row. pitch is then kept to 0..511, and viewChanged makes render rebuild the back
        // buffer.
        if (animState != hitCount)
        {
            shakeX = viewTable[animState][0];
            pitch = viewTable[animState][1];
            camX = viewTable[animState][2];
            camY = viewTable[animState][3];
            cameraDistance = viewTable[animState][4];
            pitch &= 511;
            viewChanged = true;
            hitCount = animState;
        }
        // Rows 1 to 4 follow ball 0: its integer x and y replace camX and camY on every
        // call, and pitch takes heading.
        if (animState >= 1 && animState <= 4)
        {
            camX = ballPositions[0][0] >> 16;
            camY = ballPositions[0][1] >> 16;
            pitch = heading;
        }
    }

    /**
     * With animState nonzero and actionCode 3, the scene is drawn straight onto graphics on every
     * call. Otherwise it is drawn into backBuffer only when viewChanged is set, and that buffer is then
     * copied to the screen.
     */
    private static void render(Graphics graphics) {
        if (animState != 0 && actionCode == 3) {
            // Sky strip when shakeX is below -80. span maps the low byte of pitch - 24 onto
            // 0..768, so pitch 24 gives 768 and pitch 152 gives 384. Five 64-pixel columns start
            // at tile span/64, shifted left by span mod 64, enough to cover 240 pixels. horizon
            // maps the low byte of shakeX onto 0..600, and the images sit with their top edge at
            // horizon - 320.
            if (shakeX < -80) {
                int span = 768 * (256 - (pitch - 24 & 0xFF)) / 256;
                int horizon = 600 * (256 - (shakeX & 0xFF)) / 256;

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

            // drawModel and drawSegment run after the background so that they draw over it.
            drawModel(g, tableModel, shakeX, pitch, camX, camY, 0);

            g.setColor(16777215);
            drawSegment(g, 6684672, -6488064, -6684672, -6488064, 16777215, true, false);

            // Setting viewChanged makes the back-buffer path redraw once this mode ends, since the
            // buffer was not updated here.
            viewChanged = true;
            return;
        }
        // redraw the back buffer only when the view changed
        if (viewChanged) {
            // Cleared first so the buffer is rebuilt once per change; updateAnimState sets it
            // again when the view row changes.
            viewChanged = false;

            if (shakeX < -80) {
                int span = 768 * (256 - (pitch - 24 & 0xFF)) / 256;
                int horizon = 600 * (256 - (shakeX & 0xFF)) / 256;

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

            drawModel(g, tableModel, shakeX, pitch, camX, camY, 0);

            g.setColor(16777215);
            drawSegment(g, 6684672, -6488064, -6684672, -6488064, 16777215, true, false);
        }

        // Anchor 20 is TOP | LEFT, so the buffer covers the canvas from its top-left corner. This
        // copy runs on every call, even when nothing was redrawn.
        graphics.drawImage(backBuffer, 0, 0, 20);
    }

	/*
	 * Renders a 3D ball scene on a 240x300 canvas. World points are moved relative to camX/camY,
	 * rotated by the angle shakeX and by pitch, pushed out by cameraDistance, then projected with a
	 * focal length of 240 about the centre (120, 150); points at or behind a fixed near depth are
	 * clipped or skipped. renderScene projects the balls of frames[currentFrame], links them into
	 * depth buckets through ballPositions and draws them far to near, after the aiming polylines from
	 * dirtyBuf that drawSegment clips and draws. drawCue adds a direction line from ball 0 or a
	 * fixed stick shape, and buildItemList picks menu entries from gameMode, matchMode, resultType and
	 * frameCodes. All state is static and shared, so tables and buffers must be filled before any
	 * drawing call.
	 */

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
        clipBuffer[2] = (d3 * angleSin + cameraDistance) >> 7;
        clipBuffer[0] = (d1 * pitchCos + d2 * pitchSin) >> 7;
        clipBuffer[1] = (d3 * angleCos) >> 7;
        // Bit 1 marks the first endpoint at or behind the near plane and bit 2 the second, so
        // visibility selects one of the four cases below.
        if (clipBuffer[2] <= 4096) visibility |= 1;
            
        d1 = (x2 + 0x8000 >> 16) - xPos;
        d2 = (y2 + 0x8000 >> 16) - yPos;
        d3 = (d1 * pitchSin - d2 * pitchCos) >> 8;
        clipBuffer[5] = (d3 * angleSin + cameraDistance) >> 7;
        clipBuffer[3] = (d1 * pitchCos + d2 * pitchSin) >> 7;
        clipBuffer[4] = (d3 * angleCos) >> 7;
        if (clipBuffer[5] <= 4096) visibility |= 2;

        // Draw the line segment.
        switch (visibility) {
        case 0:
            // Both in front: a perspective divide about (120, 150); e.g. camera point (512, -256)
            // at depth 1024 lands on (240, 90).
            x1 = clipBuffer[0] * 240 / clipBuffer[2] + 120;
            y1 = clipBuffer[1] * 240 / clipBuffer[2] + 150;
            x2 = clipBuffer[3] * 240 / clipBuffer[5] + 120;
            y2 = clipBuffer[4] * 240 / clipBuffer[5] + 150;
            if (restricted)  // This check must be performed inside every case.
                g.drawLine(x1, y1, x2, y2);
             break;
        case 1:
            // First endpoint behind: it is slid toward the second by t = (4096 - p2) / (p5 - p2)
            // until its depth is exactly 4096, so it is divided by that constant; d1 is never zero
            // because p5 > 4096 >= p2. For example p2 = 2048 and p5 = 6144 give t = 1/2.
            d1 = clipBuffer[2] - clipBuffer[5];
            x1 = ((clipBuffer[0]) + (4096 - clipBuffer[2]) *
                     ((clipBuffer[0]) - clipBuffer[3]) / d1) * 240 / 4096
                 + 120;
            y1 = ((clipBuffer[1]) + (4096 - clipBuffer[2]) *
                     ((clipBuffer[1]) - clipBuffer[4]) / d1) * 240 / 4096
                 + 150;
            x2 = clipBuffer[3] * 240 / clipBuffer[5] + 120;
            y2 = clipBuffer[4] * 240 / clipBuffer[5] + 150;
            if (restricted)
                g.drawLine(x1, y1, x2, y2);
            break;
        case 2:
            // Mirror of the previous case, moving the second endpoint toward the first.
            d1 = clipBuffer[5] - clipBuffer[2];
            x1 = clipBuffer[0] * 240 / clipBuffer[2] + 120;
            y1 = clipBuffer[1] * 240 / clipBuffer[2] + 150;
            x2 = ((clipBuffer[3]) + (4096 - clipBuffer[5]) *
                     ((clipBuffer[3]) - clipBuffer[0]) / d1) * 240 / 4096
                 + 120;
            y2 = ((clipBuffer[4]) + (4096 - clipBuffer[5]) *
                     ((clipBuffer[4]) - clipBuffer[1]) / d1) * 240 / 4096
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
        // clothColors[tableStyle], outlined with color, and leaves color as the current colour.
        if (circle && visibility < 2) {
            visibility = 2880 / (clipBuffer[5] >> 7);
            g.setColor(clothColors[tableStyle]);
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
            // the sub-image offset in shadowImage; e.g. d = 32 uses row 0 and d = 9 row 92. The
            // clip's bottom ends 2 pixels below the ball box.
            if (drawDiameter > 8 && animState != 0) {
                int infoIndex = 32 - drawDiameter << 2;
                int overlayY = rectY + (drawDiameter - (overlayInfo[infoIndex + 1] & 0xff) + 2);
                g.setClip(
                    rectX, overlayY,
                    overlayInfo[infoIndex + 0] & 0xff,
                    overlayInfo[infoIndex + 1] & 0xff);
                g.drawImage(
                    shadowImage,
                    rectX - (overlayInfo[infoIndex + 2] & 0xff),
                    overlayY - (overlayInfo[infoIndex + 3] & 0xff),
                    Graphics.TOP | Graphics.LEFT);
            }
            int bucket;
            // With animState 0 each ball gets its own bucket by index, drawn highest index first
            // with ball 0 last, and its diameter grows by one pixel up to the largest sprite, 32;
            // otherwise the bucket is depth >> 19, which is at least 1 here.
            if (animState == 0) {
                if (drawDiameter < 32) ++ballPositions[n][20];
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
        if ((dirty & 2) != 0) {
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
            dirty &= ~2;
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

    private static void drawCue(Graphics g, int compass) {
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
        // With resultType non-zero the list starts with 0 or 7 by gameMode; matchMode 1 then adds 6
        // only when resultType is 1 and ends with 4, while other match modes add 4 and 1.
        if (resultType != 0) {
            if (gameMode == 0) {
                menuItems[0] = 0;
            } else {
                menuItems[0] = 7;
            }
            if (matchMode == 1) {
                n = 1;
                if (resultType == 1)
                    menuItems[n++] = 6;
                menuItems[n] = 4;
                menuCount = n + 1;
            } else {
                menuItems[1] = 4;
                menuItems[2] = 1;
                menuCount = 3;
            }
        } else {
            // With resultType 0 the longest list is 0, 2, 3, 4, 5, five entries, which fits the six
            // slots of menuItems.
            menuItems[0] = 0;
            if (matchMode == 1) {
                menuItems[1] = 2;
                menuItems[2] = 3;
                n = 3;
                // Entry 4 is left out when frameCodes[0], read unsigned, equals 32897; the same
                // rule holds in the branch below.
                if ((frameCodes[0] & 0xffff) != 32897)
                    menuItems[n++] = 4;
                menuItems[n] = 5;
                menuCount = n + 1;
            } else {
                menuItems[1] = 1;
                n = 2;
                if ((frameCodes[0] & 0xffff) != 32897)
                    menuItems[n++] = 4;
                // Entry 2 appears here only when gameMode is 1.
                if (gameMode == 1)
                    menuItems[n++] = 2;
                menuItems[n] = 5;
                menuCount = n + 1;
            }
        }
    }

	/*
	 * A Canvas game driven entirely by static state, where actionCode selects the current mode. tick
	 * runs once per update: it handles the paused flag, runs updateState, then does mode work such
	 * as script replay in mode 32, aim tracing in mode 3, and physics and AI in mode 12. renderFrame
	 * draws the layers in a fixed order. resetGame sets the cursors, buckets and starting player
	 * before play.
	 */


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
        if (matchMode == 1) {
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
    private static void readReplayFrame() {
        int y = replayPos;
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
                frames[currentFrame][i * 3 + 0] = -32768;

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
        // While replayHold is positive the position is not saved, so the same entries are read
        // again; after the loop marker sets it to 10, the start frame is read 11 times.
        if (replayHold > 0) {
            replayHold--;
        } else {
            replayPos = y;
        }

        if ((frameCodes[y] & 0xFFFF) == 0x8081) {
            replayPos = 0;
            replayHold = 10;
        }
    }

    private static void tick() {

        // A paused flag outside mode 10 is consumed here and usually leads to mode 16. Mode 6
        // first passes through 5, and mode 32 steps its frame back one slot.
        if (paused) {
            keyState = 0;
            if (actionCode != 10) {
                paused = false;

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
                    readReplayFrame();
                } else if (actionCode == 3) {
                    if ((keyState & 0x80) != 0) {
                        PoolMenu.options = (PoolMenu.options ^ 2);
                        keyState = 0;
                    }

                    // 0x258 is passed as given; key bit 0x80 toggles this tracing off or on.
                    if ((PoolMenu.options & 2) == 0)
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

            // With frameIndex fixed, resolveShot runs once per 24-slot lap.
            if (currentFrame == frameIndex)
                resolveShot();
        }
        updateAnimState();
    }

    private static void renderFrame(Graphics g) {
        // The clip is reset each frame so that no earlier clip limits the layers drawn next.
        g.setClip(0, 0, 240, 300);
        render(g);
        renderScene(g);
        if (actionCode == 3 || actionCode == 7 || actionCode == 8 || actionCode == 4 || actionCode == 5 || actionCode == 6) {
            drawCue(g, heading);
        }
        drawPanels(g, 1);
        paintScreen(g);
    }

	/*
	 * Runs the pool game's per-tick turn logic and draws its status panels. `updateState` is a state
	 * machine keyed on `actionCode`: each call reads the `keyState` bit mask, acts on it, and moves to
	 * the next state. It walks from turn setup through cue aiming, spin and power entry to the shot,
	 * which it writes into `ballPositions[0]`, plus the pause menu and several choice screens.
	 * `drawPanels` reads the same static fields (`currentPlayer`, `playerGroups`, `attempts`,
	 * `ballsLeft`) to draw the panel sprites, the turn marker and the ball strip. All state is static,
	 * so both methods share one copy per program.
	 */


	/**
	 * Every field is static, so `updateState` and `drawPanels` always see the same values, whichever
	 * instance is used.
	 */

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
                // With `city` 0, only `shotResult` 4 sends the turn to cue-ball placement in case
                // 11. Other cities go there for any `shotResult` from 1 to 4.
                if (actionTimer < 0) {
                    if (city == 0) {
                        if (shotResult == 4) {
                            actionCode = 11;
                            actionTimer = 25;
                        } else {
                            ++actionCode;
                        }
                    } else if (shotResult > 0 && shotResult < 5) {
                        actionCode = 11;
                        actionTimer = 25;
                    } else {
                        ++actionCode;
                    }
                }
                break;
            case 2:
                animState = player;
                shotResult = 0;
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

                if (city == 0 || city == 1) {
                    int remaining = 0;
                    // Counts balls 1–15 still in play that belong to this player's group. A
                    // negative group counts every ball whose entry 17 is not 255, and if none
                    // remain `colorIdx` becomes 255.
                    colorIdx = playerGroups[currentPlayer];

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
                // In `gameMode` 0, player 1's turn is played automatically: it waits `opponentStats[8]`
                // ticks in case 7 and then aims there.
                if (gameMode == 0 && currentPlayer == 1) {
                    actionTimer = opponentStats[8];
                    actionCode = 7;
                    hitCount = -1;
                } else {
                    // Points the cue from the cue ball's whole-unit position, with y negated
                    // before the `atan2` call, then wraps the result to 0–511.
                    heading = atan2(ballPositions[0][0] >> 8, -(ballPositions[0][1] >> 8)) & '\u01ff';
                    // In `gameMode` 0 a suggested shot is prepared only when
                    // `PoolMenu.options` bit 4 is clear. Otherwise aiming starts directly in
                    // case 3.
                    if (gameMode != 0 || (PoolMenu.options & 4) != 0) {
                        actionCode++;
                        break;
                    }

                    int target = chooseTarget(hintProfile);
                    // A nonnegative target means a suggestion was found. `tracePath` gets
                    // `bestAngle`, case 33 waits for a confirm press, and the sign of the cue
                    // ball's y picks `animState` 5 or 6.
                    if (target >= 0) {
                        tracePath(bestAngle, sqrt(bestCueDist) - 6);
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
                    // `turnKeyTicks` counts ticks the turn key has been held. Turning happens on the
                    // first tick and then from the fourth on, which leaves a short pause so a tap
                    // moves one step.
                    ++turnKeyTicks;
                    if (turnKeyTicks > 3 || turnKeyTicks == 1) {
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
                    ++turnKeyTicks;
                    if (turnKeyTicks > 3 || turnKeyTicks == 1) {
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
                    turnKeyTicks = 0;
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
                        aimDx = aimXRaw;
                        int limit = -sqrt(64 - aimDy * aimDy);
                        if (aimDx < limit) {
                            aimDx = limit;
                            aimXRaw = limit;
                        }
                    }

                    if ((keyState & 2) != 0) {
                        ++aimXRaw;
                        aimDx = aimXRaw;
                        int limit = sqrt(64 - aimDy * aimDy);
                        if (aimDx > limit) {
                            aimDx = limit;
                            aimXRaw = limit;
                        }
                    }

                    if ((keyState & 4) != 0) {
                        ++aimYRaw;
                        aimDy = aimYRaw;
                        int limit = sqrt(64 - aimDx * aimDx);
                        if (aimDy > limit) {
                            aimDy = limit;
                            aimYRaw = limit;
                            atLimit = 1;
                        }
                    }

                    if ((keyState & 8) != 0) {
                        --aimYRaw;
                        aimDy = aimYRaw;
                        int limit = -sqrt(64 - aimDx * aimDx);
                        if (aimDy < limit) {
                            aimDy = limit;
                            aimYRaw = limit;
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
                    // `chooseTarget(opponentStats)` through `bestAngle`, followed by a 25-tick pause in
                    // case 8.
                    --actionTimer;
                    if (actionTimer == 0) {
                        chooseTarget(opponentStats);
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
                    if (rackIntact) {
                        aimOffset = 60;
                    } else {
                        if (aiTarget < 0) {
                            aimOffset = 60;
                        } else {
                            // Power combines `sqrt(bestDist)` weighted by 256 + (256 -
                            // (`bestScore` >> 8)) over 256 with a distance term from `bestCueDist`,
                            // then adds 4.
                            int power = sqrt(bestDist) * (256 + (256 - (bestScore >> 8))) >> 8;

                            int distTerm = sqrt(bestCueDist) >> 4;

                            aimOffset = 4 + distTerm + (power >> 4);
                        }

                        // `opponentStats[4]` adds random error above power 8. A negative value lowers
                        // power and a positive one raises it, by (random & 63) modulo its
                        // magnitude.
                        if (opponentStats[4] != 0 && aimOffset > 8) {
                            if (opponentStats[4] < 0) {
                                aimOffset -= (random.nextInt() & 63) % -opponentStats[4];
                            } else {
                                aimOffset += (random.nextInt() & 63) % opponentStats[4];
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

                SoundManager.playSound(0, false);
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
                replayPos = 0;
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
                frames[currentFrame][0] = (short) (ballPositions[0][0] + 32768 >> 16);
                frames[currentFrame][1] = (short) (ballPositions[0][1] + 32768 >> 16);
                frames[currentFrame][2] = (short) (ballPositions[0][2] + 32768 >> 16);
                frames[currentFrame][48] = 0;
                break;
            case 16:
                if ((keyState & 80) != 0) {
                    SoundManager.playSound(2, false);
                    keyState = 0;
                    // The entry under the menu cursor selects the action, so the order built by
                    // `buildItemList` decides what each cursor position does.
                    switch (menuItems[actionCounter]) {
                        case 0:
                        case 7:
                            // When `resultType` is nonzero, resume instead leaves the game, with
                            // `nextMenu` chosen by `gameMode` and `resultType`. The return skips the
                            // cursor handling below.
                            if (resultType != 0) {
                                if (gameMode == 0) {
                                    if (resultType == 2) {
                                        PoolMenu.recordWin();
                                        nextMenu = 11;
                                    } else {
                                        nextMenu = 5;
                                    }
                                } else {
                                    nextMenu = 2;
                                }
                                nextState = 2;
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
                            replayPos = 0;
                            replayHold = 10;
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
                    SoundManager.playSound(2, false);
                    keyState = 0;
                    // Outside `gameMode` 0, `nextMenu` keeps its previous value before leaving.
                    if (gameMode == 0 && cheatUnlocked[2]) {
                        PoolMenu.recordWin();
                        nextMenu = 11;
                    } else if (gameMode == 0) {
                        nextMenu = 5;
                    }

                    nextState = 2;
                    setState(1);

                    return;
                }

                if ((keyState & 32) != 0) {
                    SoundManager.playSound(2, false);
                    keyState = 0;
                    buildItemList();
                    actionCode = 16;
                }
                break;
            case 20:
                if ((keyState & 80) != 0) {
                    SoundManager.playSound(2, false);
                    keyState = 0;
                    actionCode = 0;
                }
                break;
            case 21:
                if ((keyState & 80) != 0) {
                    SoundManager.playSound(2, false);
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
                    SoundManager.playSound(3, false);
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

                    playerGroups[currentPlayer] = actionCounter;
                    // XOR with 1 gives the opponent the other group, 0 for 1 and 1 for 0.
                    playerGroups[currentPlayer ^ 1] = actionCounter ^ 1;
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

                    // Option 1 reloads the table, and option 2 also passes the turn. `shotResult` 4
                    // makes case 1 route to cue-ball placement.
                    if (actionCounter == 1) {
                        loadLevel();
                        shotResult = 4;
                    }

                    if (actionCounter == 2) {
                        loadLevel();
                        shotResult = 4;
                        lastPlayer = currentPlayer;
                        currentPlayer ^= 1;
                    }

                    // If entry 21 of the cue ball is zero at this point, `placeCueBall` runs
                    // and placement is forced.
                    if (ballPositions[0][21] == 0) {
                        finished2 = true;
                        autoMode = true;
                        placeCueBall();
                        shotResult = 4;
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
                        pushOut = 1;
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
            graphics.drawImage(hudImage, x - (hudData[frameOffset + 2] & 255), y - (hudData[frameOffset + 3] & 255), 20);
            if (matchMode == 1 || city != 2) {
                int icon = playerGroups[0];
                // During this player's turn, when `twoShots` is set and `shotsInTurn` is 0, icon 2
                // replaces the player's group icon.
                if (twoShots != 0 && shotsInTurn == 0 && currentPlayer == 0) {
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

            if (matchMode != 1) {
                int rightOffset = 1 << 2;
                int rightX = 240 - ((hudData[rightOffset + 0] & 255) + 1);
                graphics.setClip(rightX, y, hudData[rightOffset + 0] & 255, hudData[rightOffset + 1] & 255);
                graphics.drawImage(hudImage, rightX - (hudData[rightOffset + 2] & 255), y - (hudData[rightOffset + 3] & 255), 20);
                if (city != 2) {
                    int icon = playerGroups[1];
                    if (twoShots != 0 && shotsInTurn == 0 && currentPlayer == 1) {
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
                // With `matchMode` 1, `attempts` fills the first two of the five characters and
                // loadLevel's "/" and shot limit the other three; they are drawn right-anchored at
                // x 238 (anchor 24 is TOP|RIGHT): 7 of 12 shows as " 7/12".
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
            graphics.drawImage(hudImage, markerX - (hudData[markerOffset + 2] & 255),
                    y + (hudData[1] & 255)
                            - (hudData[markerOffset + 3] & 255), 20);
        }

        if (matchMode != 1 && city == 2) {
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

            graphics.drawImage(nineBallsImage, stripX - (ballsLeft - 1) * cell, y, 20);
        }

    }

	/*
	 * A pool game canvas whose state all lives in static fields. These fields are shared by the
	 * drawing code, the staged loader and the release code. paintScreen draws the overlay for the
	 * current actionCode, and in several branches it also counts down actionTimer and moves actionCode
	 * on, so repainting advances the turn and result flow. loadResources is called once per step, 0 to
	 * 8. Step 7 sizes its arrays from tableModel, which only step 2 fills, so the steps must run in
	 * order. releaseResources drops everything the steps created.
	 */

	/**
	 * Every field is static, so all instances of this canvas see and change the same game state.
	 */

  /**
   * Draws the layer for the current actionCode over whatever the caller has already painted. Most
   * branches reset the clip to the full 240 x 300 area first, because earlier branches and calls
   * leave narrower clips behind.
   */
  private static void paintScreen(Graphics graphics)
  {
    switch (actionCode)
    {
    case 1:
      // Outside gameMode 1, or when the player has not changed, state 1 draws nothing.
      if (gameMode == 1)
      {
        if (currentPlayer != lastPlayer)
        {
          graphics.setClip(0, 0, 240, 300);
          PoolMenu.drawBanner(graphics, 3 + currentPlayer, 120, 75);
        }
      }
      break;

    case 3:
      graphics.setClip(0, 0, 240, 300);
      graphics.drawImage(leftImage, 2, 299, Graphics.LEFT | Graphics.BOTTOM);
      graphics.drawImage(rightImage, 238, 299, Graphics.RIGHT | Graphics.BOTTOM);
      break;

    case 4:
    {
      // The side panel is the right 50 pixels. The clip starts 4 pixels further left at x = 186
      // and is 54 wide, so the right-anchored torn-edge tiles drawn at x = 190 stay visible.
      int panelWidth = 50;
      int panelHeight = 300;
      int offsetY = 0;
      int color = 0x00000000;
  
      // color is 0, so each channel is 0 and the scaled colours built from them below are also
      // black.
      int red = (color >> 16) & 0xFF;
      int green = (color >> 8) & 0xFF;
      int blue = (color >> 0) & 0xFF;
  
      graphics.setColor(color);
      graphics.setClip(240 - panelWidth - 4, 0, panelWidth + 4, panelHeight);
      graphics.fillRect(240 - panelWidth, 0, panelWidth, panelHeight);
      
      // Ten tiles at y = 0, 32, ..., 288 cover the 300-pixel height. Drawing from the bottom up
      // lets the upper tiles overlap the lower ones.
      for(int i=9; i>=0; i--)
    	  graphics.drawImage(tornEdgeImage, 240 - panelWidth, 0+i*32, Graphics.TOP | Graphics.RIGHT);

      int ballX = 195;
      int ballY = (90);
      ballY -= 30;
  
      graphics.drawImage(spinImage, 240 - (panelWidth >> 1) - 4, ballY + 40 + 30, Graphics.VCENTER | Graphics.RIGHT);
      graphics.drawImage(cueBallImage, ballX, ballY, 0 | Graphics.LEFT | Graphics.TOP);

      int ballWidth = 40;
      int ballHeight = 40;
      // Clipping away the bottom line height plus one keeps the cue and its shaft out of the
      // footer row drawn afterwards.
      graphics.setClip(0, 0, 240, 300 - (PoolMenu.lineHeight[0] + 1));
  
      graphics.setColor(0xFF0000);
      // With ballX = 195 and ballWidth = 40, this marker starts at x = 207 and y = 60 + 40 + 2 +
      // 60 = 162, and is 16 pixels wide and 1 high.
      graphics.fillRect(ballX + (ballWidth >> 1) - 8, ballY + ballHeight + 2 + 60, 16, 1);
  
      graphics.setColor((red * 3) >> 2, (green * 3) >> 2, (blue * 3) >> 2);
      graphics.fillRect(ballX + (ballWidth >> 1) - 3 + 2, ballY + ballHeight + 2 + 4, 6, 128);
  
      graphics.drawImage(cueImage, ballX + (ballWidth >> 1) - 3, ballY + ballHeight + 2, 0 | Graphics.LEFT | Graphics.TOP);
  
      graphics.setClip(0, 0, 240, 300);
      PoolMenu.drawBackLabel(graphics);
      PoolMenu.drawRightLabel(graphics);
  
      // Either shows one frame of spinJumpImage or, when blockSize and count are both zero, shows the
      // aim point.
      if (blockSize != 0 || count != 0)
      {
        int mx = 0;
        int my = ballY - (spinJumpData[1] & 0xff);
        int palt = 0;
  
        // Frame choice: count non-zero takes the frame at byte offset 8, centred over the ball; a
        // negative blockSize takes offset 4, aligned to the ball's right edge; otherwise offset 0,
        // aligned to its left edge.
        if (count != 0)
        {
          palt = 8;
          mx = ballX + (ballWidth >> 1) - ((spinJumpData[1] & 0xff) >> 1);
        }
        else if (blockSize < 0)
        {
          palt = 4;
          mx = ballX + ballWidth - (spinJumpData[1] & 0xff);
        }
        else
        {
          mx = ballX;
        }
  
        // The clip is the size of one frame, given by bytes 0 and 1. The whole sheet is then drawn
        // shifted back by that frame's offset bytes, so only the chosen frame shows.
        graphics.setClip(mx, my, spinJumpData[0] & 0xff, spinJumpData[1] & 0xff);
        graphics.drawImage(spinJumpImage, mx - (spinJumpData[palt + 2] & 0xff), my - (spinJumpData[palt + 3] & 0xff),
            0 | Graphics.LEFT | Graphics.TOP);
      }
      else
      {
        // Each aim step moves the dot 2 pixels from the ball centre, with y rising as aimDy grows.
        // For example, aimDx = 3 and aimDy = 5 give x = 195 + 20 - 1 + 6 = 220 and y = 60 + 20 -
        // 10 = 70.
        int crosshairX = ballX + (ballWidth >> 1) - 1 + (aimDx << 1);
        int crosshairY = ballY + ((ballHeight >> 1) - 0) - (aimDy << 1);
        graphics.setColor(0x000000);
        graphics.fillRect(crosshairX - 1, crosshairY - 1, 3, 3);
      }
    }
    break;

    // Same layout as state 4, but it uses powerImage, draws edge lines on both sides of the panel and
    // has no aim dot or spinJumpImage frame.
    case 5:
    {
      int panelWidth = 50;
      int panelHeight = 300;
      int offsetY = 0;
      int color = 0x00000000;
  
      int red = (color >> 16) & 0xFF;
      int green = (color >> 8) & 0xFF;
      int blue = (color >> 0) & 0xFF;
  
      graphics.setColor(color);
      graphics.setClip(240 - panelWidth - 4, 0, panelWidth + 4, panelHeight);
      graphics.fillRect(240 - panelWidth, 0, panelWidth, panelHeight);

      for(int i=9; i>=0; i--)
    	  graphics.drawImage(tornEdgeImage, 240 - panelWidth, 0+i*32, Graphics.TOP | Graphics.RIGHT);

      int ballX = 195;
      int ballY = (90);
      ballY -= 30;
  
      graphics.drawImage(powerImage, 240 - (panelWidth >> 1) - 4, ballY + 40 + 30, Graphics.VCENTER | Graphics.RIGHT);
      graphics.setColor((red >> 1), (green >> 1), (red >> 1));
      graphics.drawLine(240 - panelWidth, 0, 240 - panelWidth, panelHeight);
      graphics.drawLine(240 - 1, 0, 240 - 1, panelHeight);
  
      int ballWidth = 40;
      int ballHeight = 40;
      
      graphics.drawImage(cueBallImage, ballX, ballY, 0 | Graphics.LEFT | Graphics.TOP);

      graphics.setClip(0, 0, 240, 300 - (PoolMenu.lineHeight[0] + 1));
  
      graphics.setColor(0xFF0000);
      graphics.fillRect(ballX + (ballWidth >> 1) - 8, ballY + ballHeight + 2 + 60, 16, 1);
  
      graphics.setColor((red * 3) >> 2, (green * 3) >> 2, (blue * 3) >> 2);
      graphics.fillRect(ballX + (ballWidth >> 1) - 3 + 2, ballY + ballHeight + 2 + 4, 6, 128);
  
      graphics.drawImage(cueImage, ballX + (ballWidth >> 1) - 3, ballY + ballHeight + 2, 0 | Graphics.LEFT | Graphics.TOP);
  
      graphics.setClip(0, 0, 240, 300);
      PoolMenu.drawBackLabel(graphics);
      PoolMenu.drawRightLabel(graphics);
  
      break;
    }
    // Like state 5, but the shaft and cue move down by aimOffset / 4, which truncates toward zero:
    // aimOffset 40 gives 10 pixels and aimOffset 3 gives 0. The clip here is not narrowed, so the
    // shaft may reach the footer area.
    case 6:
    {
      int panelWidth = 50;
      int panelHeight = 300;
      int offsetY = 0;
      int color = 0x00000000;
  
      int red = (color >> 16) & 0xFF;
      int green = (color >> 8) & 0xFF;
      int blue = (color >> 0) & 0xFF;
  
      graphics.setColor(color);
      graphics.setClip(240 - panelWidth - 4, 0, panelWidth + 4, panelHeight);
      graphics.fillRect(240 - panelWidth, 0, panelWidth, panelHeight);
      
      for(int i=9; i>=0; i--)
    	  graphics.drawImage(tornEdgeImage, 240 - panelWidth, 0+i*32, Graphics.TOP | Graphics.RIGHT);

      int ballX = 195;
      int ballY = (90);
      ballY -= 30;
      
      graphics.drawImage(powerImage, 240 - (panelWidth >> 1) - 4, ballY + 40 + 30, Graphics.VCENTER | Graphics.RIGHT);
      graphics.setColor((red >> 1), (green >> 1), (red >> 1));
      graphics.drawLine(240 - panelWidth, 0, 240 - panelWidth, panelHeight);
      graphics.drawLine(240 - 1, 0, 240 - 1, panelHeight);
  
      int ballWidth = 40;
      int ballHeight = 40;
      
      graphics.drawImage(cueBallImage, ballX, ballY, 0 | Graphics.LEFT | Graphics.TOP);

      graphics.setClip(0, 0, 240, 300);
      graphics.setColor(0xFF0000);
      graphics.fillRect(ballX + (ballWidth >> 1) - 8, ballY + ballHeight + 2 + 60, 16, 1);
  
      graphics.setColor((red * 3) >> 2, (green * 3) >> 2, (blue * 3) >> 2);
      graphics.fillRect(ballX + (ballWidth >> 1) - 3 + 2, ballY + ballHeight + 2 + aimOffset / 4 + 4, 6, 128);
  
      graphics.drawImage(cueImage, ballX + (ballWidth >> 1) - 3, ballY + ballHeight + 2 + aimOffset / 4, 0 | Graphics.LEFT | Graphics.TOP);
  
      PoolMenu.drawBackLabel(graphics);
      break;
    }
    case 7:
    case 8:
      graphics.setClip(0, 0, 240, 300);
      graphics.drawImage(rightImage, 238, 299, Graphics.RIGHT | Graphics.BOTTOM);
      break;

    case 11:
      graphics.setClip(0, 0, 240, 300);
      graphics.drawImage(leftImage, 2, 299, Graphics.LEFT | Graphics.BOTTOM);

      // The square is skipped when gameMode is 0 and player 1 is on, or while animState is
      // non-zero.
      if ((gameMode == 0 && currentPlayer == 1) || animState != 0)
      {
        break;
      }
      int cueX = ballPositions[0][18];
      int cueY = ballPositions[0][19];
      int cueLength = ballPositions[0][20];
      graphics.setGrayScale(255);
      // The offsets -3 and cueLength + 2 put the outer calls three pixels beyond the first and
      // last columns cueX and cueX + cueLength - 1, so the frame is symmetric around the square.
      drawSlantV(graphics, cueX - 3, cueY, cueLength, -1);
      drawSlantV(graphics, cueX + cueLength + 2, cueY, cueLength, 1);
      drawSlantH(graphics, cueX, cueY - 3, cueLength, -1);
      drawSlantH(graphics, cueX, cueY + cueLength + 2, cueLength, 1);
      break;

    case 13:
      graphics.setClip(0, 0, 240, 300);
      PoolMenu.drawBanner(graphics, 0, 120, 75);

      // The message stays on screen until the timer runs out; only the paint on which it reaches
      // zero runs the turn-end logic below.
      actionTimer--;
      if (actionTimer != 0)
      {
        break;
      }

      // Except in gameMode 3 or matchMode 1, the turn passes: the run length is kept as a best
      // score if it beats the stored one, then reset, and the player flips.
      if (gameMode != 3 && matchMode != 1)
      {
        if (ballCount > stats[(10 + currentPlayer)])
        {
          stats[(10 + currentPlayer)] = ballCount;
        }
        ballCount = 0;
        currentPlayer ^= 1;
      }

      // shotResult values below 5 end in state 0, with twoShots set for the city 0 cases.
      // Value 5 either re-spots and continues when city is 2, or shows state 15 for 50 paints.
      if (shotResult < 5)
      {
        if (city == 0)
        {
          if (shotResult == 1 || shotResult == 2 || shotResult == 3)
          {
            twoShots = 1;
            shotsInTurn = 0;
            actionCode = 0;
          }
          else if (shotResult == 4)
          {
            if (gameMode != 3 && matchMode != 1)
            {
              twoShots = 1;
              shotsInTurn = 0;
            }
            placeCueBall();
            actionCode = 0;
          }
        }
        else
        {
          placeCueBall();
          actionCode = 0;
        }
      }
      else if (shotResult == 5)
      {
        if (city == 2)
        {
          respotNineBall();
          // When row 0's column 21 is zero after re-spotting, the game moves on to a new turn and
          // shotResult becomes 4.
          if (ballPositions[0][21] == 0)
          {
            placeCueBall();
            shotResult = 4;
          }
          actionCode = 0;
        }
        else
        {
          actionTimer = 50;
          actionCode = 15;
        }
      }
      break;

    case 14:
      graphics.setClip(0, 0, 240, 300);
      PoolMenu.drawBanner(graphics, 7, 120, 75);

      actionTimer--;
      if (actionTimer != 0)
      {
        break;
      }

      // The turn passes unconditionally here. The branch taken then depends on city and, for
      // gameMode 0 with player 1, on the frame counter.
      ballCount = 0;
      currentPlayer ^= 1;
      if (city == 0)
      {
        loadLevel();
        twoShots = 1;
        shotsInTurn = 0;
        shotResult = 4;
        actionCode = 0;
      }
      else if (city == 2)
      {
        if (ballPositions[5][21] == 0)
        {
          respotNineBall();
        }
        placeCueBall();
        shotResult = 4;
        actionCode = 0;
      }
      else if (gameMode == 0 && currentPlayer == 1)
      {
        // Trace of frameCount: 1 re-racks without swapping, 2 and 3 re-rack and flip the player
        // back, and 4 (low bits 0) neither re-racks nor changes shotResult.
        frameCount++;
        if ((frameCount & 3) != 0)
        {
          loadLevel();
          if ((frameCount & 3) != 1)
          {
            lastPlayer = currentPlayer;
            currentPlayer ^= 1;
          }
          shotResult = 4;
        }
        actionCode = 0;
      }
      else
      {
        // All other cases open the three-item menu of state 28 with the cursor reset.
        actionCounter = 0;
	    actionCode = 28;
        animState = 0;
      }
      break;

    case 15:
      graphics.setClip(0, 0, 240, 300);
      if (gameMode != 3)
      {
        // gameMode 0 shows text 48 or 49 for the current player; other modes show 1 or 2. gameMode
        // 3 shows no text but still waits out the timer.
        int imageOffset = (gameMode == 0) ? (48 + currentPlayer) : (1 + currentPlayer);
        PoolMenu.drawBanner(graphics, imageOffset, 120, 75);
      }

      actionTimer--;
      if (actionTimer != 0)
      {
        break;
      }

      // resultType is 2 only when gameMode is 0 and player 0 is current, and 1 otherwise. It is
      // set before buildItemList, which fills the values state 16 shows.
      if (gameMode == 0 && currentPlayer == 0)
      {
        resultType = 2;
      }
      else
      {
        resultType = 1;
      }
      buildItemList();

      actionCode = 16;
      break;

    case 16:
      graphics.setClip(0, 0, 240, 300);
      PoolMenu.drawChoice(graphics, matchMode, actionCounter, menuItems, menuCount);
      break;

    case 17:
      graphics.setClip(0, 0, 240, 300);
      PoolMenu.drawBanner(graphics, 6, 120, 75);
      PoolMenu.drawSoftLabels(graphics);
      break;

    case 18:
      // States 18 and 19 lay out the text once and reset the page counter, then move to 20 or 21,
      // so the layout is not redone on every paint.
      PoolMenu.wrapHelp(challenge, 232);
      actionCounter = 0;
      actionCode = 20;
      break;

    case 19:
      PoolMenu.wrapHelp(challenge, 232);
      actionCounter = 0;
      actionCode = 21;

      break;

    case 20:
    case 21:
      graphics.setClip(0, 0, 240, 300);
      // States 20 and 21 share this page drawing and differ only in the final flag, which is true
      // for 20.
      PoolMenu.drawHelp(graphics, challenge, actionCounter, 4, 16, 232, (actionCode == 20));
      break;

    case 22:
      graphics.setClip(0, 0, 240, 300);
      PoolMenu.drawBanner(graphics, 41, 120, 75);
      break;

    case 24:
      graphics.setClip(0, 0, 240, 300);
      PoolMenu.drawConfirm(graphics, challenge, 4, 16, 232);
      break;

    case 25:
      graphics.setClip(0, 0, 240, 300);
      PoolMenu.drawStats(graphics, actionCounter, 4, 232);
      break;

    case 26:
      graphics.setClip(0, 0, 240, 300);
      PoolMenu.drawBanner(graphics, 3 + currentPlayer, 120, 75);
      PoolMenu.drawBanner(graphics, 5, 120, 75 + PoolMenu.lineHeight[1] + 4);
      PoolMenu.drawBackLabel(graphics);
      break;

    case 27:
      graphics.setClip(0, 0, 240, 300);
      // The menu's second text index is 23 when city is 0 and 9 otherwise; both menus have two
      // entries.
      if (city == 0)
      {
        PoolMenu.drawList(graphics, 8, 23, 2, actionCounter);
      }
      else
      {
        PoolMenu.drawList(graphics, 8, 9, 2, actionCounter);
      }
      break;

    case 28:
      graphics.setClip(0, 0, 240, 300);
      PoolMenu.drawList(graphics, 11 + currentPlayer, 13, 3, actionCounter);
      break;

    case 29:
      graphics.setClip(0, 0, 240, 300);
      PoolMenu.drawList(graphics, 16 + currentPlayer, 18, 2, actionCounter);
      break;

    case 30:
      graphics.setClip(0, 0, 240, 300);
      PoolMenu.drawList(graphics, 20, 18, 2, actionCounter);
      break;

    case 31:
      graphics.setClip(0, 0, 240, 300);
      PoolMenu.drawBanner(graphics, 21, 120, 75);
      // The message closes after its timer reaches zero and returns to state 0.
      actionTimer--;
      if (actionTimer == 0)
      {
        actionCode = 0;
      }
      break;

    case 32:
      graphics.setClip(0, 0, 240, 300);
      graphics.drawImage(cameraImage, 2, 299, Graphics.LEFT | Graphics.BOTTOM);
      graphics.drawImage(rightImage, 238, 299, Graphics.RIGHT | Graphics.BOTTOM);
      break;

    case 33:
      graphics.setClip(0, 0, 240, 300);
      PoolMenu.drawBanner(graphics, 22, 120, 0);
      PoolMenu.drawBackLabel(graphics);
      break;

    default:
      break;
    }
  }

  // Loads one group of resources for the given loading step
  private static void loadResources(int loadLanguage, boolean i)
  {
    midlet.getAppProperty("UNITYFORCELANGUAGE");
    // Collecting before each step lowers the heap in use before that step's large allocations.
    System.gc();

    try
    {
      switch (loadLanguage)
      {
      case 0:

        // Sixteen ball images are built from one data sheet with different palette indexes:
        // indexes 0 to 8 come from the solid sheet and palette, and slots 9 to 15 from the stripe
        // sheet with indexes 0 to 6.
        ballImages = new Image[16];
        byte[] thisData = loadBytes("/solid.png", 1809);
        byte[] paletteData = loadBytes("/solidpal.bin", 233);
        for (int index = 0; index < 9; index++)
        {
          ballImages[index] = createPatchedImage(thisData, paletteData, 1809, index);
        }
        // Dropping both arrays and collecting before reading the stripe sheet means only one sheet
        // and palette are held at a time.
        thisData = null;
        paletteData = null;
        System.gc();

        thisData = loadBytes("/stripe.png", 1894);
        paletteData = loadBytes("/stripepal.bin", 183);
        for (int index = 0; index < 7; index++)
        {
          ballImages[9 + index] = createPatchedImage(thisData, paletteData, 1894, index);
        }
        thisData = null;
        paletteData = null;
        System.gc();

        ballData = loadBytes("/balls.bin", 128);
        break;

      case 1:

        // The off-screen buffer matches the 240 x 300 area that paintScreen clips to.
        backBuffer = Image.createImage(240, 300);
        backGraphics = backBuffer.getGraphics();
        break;

      case 2:

        characterImages = new Image[4];
        characterImages[0] = Image.createImage("/wall_side.png");
        characterImages[1] = Image.createImage("/wall_corner.png");
        characterImages[2] = Image.createImage("/wall_brick.png");
        characterImages[3] = Image.createImage("/wall_window.png");

        // The table-style colours are copied over part of the main table. The tableStyle field
        // must be set before this step, and a destination or length that is out of range throws,
        // which ends up as loadError.
        tableModel = loadInts("/pooltable.bin", 4224);
        System.arraycopy(loadInts("/tc" + tableStyle + ".bin", 480), 0, tableModel, tableModel[3],
            tableModel[tableModel[0] + 1]);
        break;

      case 3:
        // The boolean false makes loadLocalizedImages load the spin and power images here; step 4
        // passes true to load the HUD pair.
        initSinTable();
        challengeLayouts = loadInts("/chal.bin", 2748);
        cueImage = Image.createImage("/cue.png");
        rightImage = Image.createImage("/gm.png");
        leftImage = Image.createImage("/gs.png");
        loadLocalizedImages(PoolMenu.language, false);
        break;

      case 4:
        spinJumpImage = Image.createImage("/spinjump.png");
        spinJumpData = loadBytes("/spinjump.bin", 12);
        tornEdgeImage = Image.createImage("/rip.png");
        loadLocalizedImages(PoolMenu.language, true);
        scrollArrows = Image.createImage("/mys.png");
        nineBallsImage = Image.createImage("/9balls.png");
        cameraImage = Image.createImage("/cam.png");
        break;

      case 5:
        // icons2.png is chosen only when city is non-zero and matchMode is not 1.
        if (city != 0 && matchMode != 1)
        {
          iconsImage = Image.createImage("/icons2.png");
        }
        else
        {
          iconsImage = Image.createImage("/icons.png");
        }
        iconData = loadBytes("/icons.bin", 12);
        cueBallImage = Image.createImage("/cueball.png");
        break;

      case 6:
        paletteData = loadBytes("/shadpals.bin", 48);
        // One shadow sheet with palette index tableStyle builds shadowImage.
        shadowImage = createPatchedImage(loadBytes("/shadow.png", 288), paletteData, 288, tableStyle);
        paletteData = null;
        overlayInfo = loadBytes("/shadow.bin", 100);
        atanTable = new short[1032];
        // Pairs atanData[0..1], [2..3], ..., [14..15] each fill a 128-entry run starting at m = 0,
        // 128, ..., 896, and atanData[24..31] goes into indexes 1024 to 1031.
        final short[] atanData = loadShorts("/atan.bin", 64);
        System.arraycopy(atanData, 24, atanTable, 1024, 8);
        int n = 0;
        int m = 0;
        while (n < 16)
        {
          fillAtanTable(atanData, atanData[n], m, atanData[n + 1]);
          n += 2;
          m += 128;
        }
        // A tableStyle outside 0 to 3 throws ArrayIndexOutOfBoundsException here, which the catch
        // below turns into loadError = 1.
        clothColor = clothColors[tableStyle];
        break;

      case 7:
      case 8:
        fontWidths = new short[300];
        fontOffsets = new short[300];
        // Reads the count stored in tableModel, so this step fails with an exception, and so sets
        // loadError, unless step 2 has already loaded tableModel.
        final int n2 = tableModel[tableModel[0] + 0];
        screenBuffer = new int[n2 * 3];
        angles = new int[n2 * 3];
        digitBuffer = new char[6];
        bucketHeads = new int[64];
        frames = new short[24][51];
        ballPositions = new int[16][27];
        ballStates = new int[16];
        System.gc();
        break;

      default:
        break;
      }
    }
    catch (Exception ex)
    {
      loadError = 1;
    }
  }

  /**
   * Maps language 0 to 4 to a file suffix. Any other value leaves i2 at 0, so nothing loads and
   * the fields keep their previous images. The flag selects the spin and power pair (false) or the
   * HUD image with its 12 data bytes (true).
   */
  public static void loadLocalizedImages(int language, boolean i)
  {
    int i2 = 0;
    String suffix = "_en";
    switch (language)
    {
    case 0:
      suffix = "_en";
      i2 = 12;
      break;

    case 1:
      suffix = "_fr";
      i2 = 12;
      break;

    case 2:
      suffix = "_de";
      i2 = 12;
      break;

    case 3:
      suffix = "_it";
      i2 = 12;
      break;

    case 4:
      suffix = "_es";
      i2 = 12;
      break;

    default:
      break;
    }

    if (i2 != 0)
    {
      try
      {
        if (!i)
        {
          spinImage = Image.createImage("/spin" + suffix + ".png");
          powerImage = Image.createImage("/power" + suffix + ".png");
        }
        else
        {
          hudImage = Image.createImage("/hud" + suffix + ".png");
          hudData = loadBytes("/hud" + suffix + ".bin", i2);
        }
      }
      catch (Exception ex)
      {
      }
    }
  }

  /**
   * Nulls every resource field and then runs the collector. It indexes into ballImages and
   * characterImages directly, so load steps 0 and 2 must have completed first, or a
   * NullPointerException follows.
   */
  private static void releaseResources(boolean i)
  {
    for (int n = 0; n < 16; n++)
    {
      ballImages[n] = null;
    }
    ballImages = null;
    ballData = null;
    backGraphics = null;
    backBuffer = null;
    characterImages[0] = null;
    characterImages[1] = null;
    characterImages[2] = null;
    characterImages[3] = null;
    characterImages = null;
    tableModel = null;
    sinTable = null;
    challengeLayouts = null;
    cueImage = null;
    rightImage = null;
    leftImage = null;
    spinImage = null;
    powerImage = null;
    spinJumpImage = null;
    spinJumpData = null;
    tornEdgeImage = null;
    hudImage = null;
    hudData = null;
    scrollArrows = null;
    nineBallsImage = null;
    cameraImage = null;
    iconsImage = null;
    iconData = null;
    cueBallImage = null;
    shadowImage = null;
    overlayInfo = null;
    atanTable = null;
    fontWidths = null;
    fontOffsets = null;
    screenBuffer = null;
    angles = null;
    digitBuffer = null;
    bucketHeads = null;
    frames = null;
    ballPositions = null;
    ballStates = null;
    System.gc();
  }
}
