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
	public static int keyState;

	private static Font font;

	// scratch buffer for reading little-endian values from resources
	private static byte[] buffer;

	public static PoolMenu board;

	public static boolean redrawAll;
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
	private static int[] sinTable;
	/**
	 * Indexed by a 7-bit ratio plus octant flag bits, as computed in atan2.
	 */
	private static short[] atanTable;

	public static int gameMode;
	public static int playerTurn;
	public static int shotCount;
	private static int cueAngle;
	private static int cuePower;
	private static int cueX;
	private static int cueY;
	private static int aimX;
	private static int aimY;
	public static int frameCount;
	private static int spinX;
	private static int spinY;
	private static int powerStep;
	public static boolean[] optionFlags = new boolean[3];
	public static int menuIndex;
	private static int menuScroll;
	private static int menuCount;
	private static int selectedOption;
	public static int[] stats;
	private static int[] playerScores = {0, 0};
	private static int scrollX;
	private static int scrollY;
	private static int ballsMoving;
	private static int foulType;
	private static int pocketedCount;
	private static int firstHitBall;
	private static int targetGroup;
	public static int currentPlayer;
	private static char[] textChars;
	private static int textLength;
	public static int bgColorIndex;
	private static int messageTimer;
	private static int messageType;
	private static int messageY;
	private static int[] ballX = new int[32];
	private static short[] pathBuffer;
	private static int pathLength;
	private static int pathIndex;
	private static int transitionMode = 2;
	private static int[] levelRules = {0, 255, 0, 255, 0, 255, 0, -1, 0, 255, 0, 0, 255, 1, 1, 0, 0, 0, 0, 1, 1};
	private static int[] levelTargets = {4, 3, 4, 3, 5, 3, 10, 12, 12, 3, 6, 12, 5, 6, 4, 5, 10, 8, 10, 15, 12};
	public static int[] baseLevelTargets = {4, 3, 4, 3, 5, 3, 10, 12, 12, 3, 6, 12, 5, 6, 4, 5, 10, 8, 10, 15, 12};
	private static boolean aiThinking;
	private static int aiTarget;
	private static int aiAngle;
	private static int aiPower;
	private static int aiDelay;
	private static int ghostX;
	private static int ghostY;
	private static int cueBallX;
	private static int cueBallY;
	private static int collisionX;
	private static int collisionY;
	private static int hitBall;
	private static int[] pocketed;
	private static int pocketedNumber;
	private static boolean ballInHand;
	private static int handX;
	private static int handY;
	private static int tableOffsetX;
	private static int tableOffsetY;
	private static int zoom;
	private static boolean showGuide;
	private static boolean gameOver;
	private static int winner;
	private static int rounds;
	private static int[] ballVelX;
	private static int[][] ballData;
	private static int ballCount;
	private static int activeBall;
	private static short[][] tableShapes;
	private static int[] ballVelY;
	private static int[] ballState;
	private static int[] tableEdges = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	private static int[] pocketFlags = {0, 0, 0, 0, 0, 0, 0, 0};
	private static int spinFrame;
	private static int rollFrame;
	private static int shakeX;
	private static int shakeY;
	private static int hintBall;
	private static int hintTimer;
	private static int cursorX;
	private static int cursorY;
	private static int cursorFrame;
	private static int blinkTimer;
	public static int[] bestAttempts;
	private static int recordIndex;
	private static int[] recordTable;
	private static Image backBuffer;
	private static Graphics backGraphics;
	private static Image[] ballImages;
	private static byte[] ballPng;
	private static Image tableImage;
	private static byte[] paletteData;
	private static byte[] tablePng;
	private static byte[] cuePng;
	private static byte[] fontPng;
	private static Image cueImage;
	private static Image shadowImage;
	private static Image pocketImage;
	private static Image arrowImage;
	private static Image menuImage;
	public static Image fontImage;
	private static Image panelImage;
	private static Image iconImage;
	private static Image powerBarImage;
	private static Image spinImage;
	private static Image cursorImage;
	private static Image logoImage;
	private static Image[] digitImages;
	private static Image frameImage;
	private static int[] charWidths;
	private static short[] charOffsets;
	private static short[] lineOffsets;
	private static int[] scoreDigits = new int[6];
	private static int textIndex;
	private static int[] bgColors = {41088, 3174560, 9466016, 12582912};
	private static int[][] rackOrders = {{254, 0, 1, 1, 0, 255, 0, 1, 0, 1, 1, 0, 1, 0, 1, 0},
			{254, 0, 1, 1, 0, 255, 0, 1, 1, 0, 0, 0, 1, 0, 1, 1}, {254, 1, 6, 7, 4, 255, 3, 2, 8, 5}};
	private static int[][] rackLayouts = {{0, 3, 1, 1, 3, 8, 3, 1, 3, 1, 1, 3, 1, 3, 1, 3},
			{0, 15, 3, 2, 10, 8, 12, 6, 1, 11, 13, 9, 5, 14, 7, 4}, {0, 1, 6, 7, 4, 9, 3, 2, 8, 5}};
	private static int[] ballColors = {16777215, 16768273, 3386077, 16711680, 16738047, 16742144, 65331, 6684706, 0, 16768273,
			3386077, 16711680, 6684842, 16742144, 43554, 5570577};
	private static int[] ballGroups = {0, 0, 1, 1, 0, 3, 0, 1, 0, 1, 1, 0, 1, 0, 1, 0};
	private static int[][] cushionData = {{0, 0, 0, 0, 7208960}, {-92, 0, 0, 0, 1966080}, {-100, 0, 0, 0, 1966080},
			{-92, 0, 0, 0, 1966080}, {-100, 0, 0, 0, 1966080}, {-72, 10, 0, -100, 4915200}, {-72, 246, 0, 100, 4915200},
			{-60, 10, 0, -100, 4915200}, {-60, 246, 0, 100, 4915200}, {-92, 328, -80, 180, 1966080},
			{-92, 392, -80, 0, 1966080}, {-92, 456, -80, -180, 1966080}, {-92, 184, 80, 180, 1966080},
			{-92, 120, 80, 0, 1966080}, {-92, 56, 80, -180, 1966080}};
	public static int[][] aiProfiles = {{8, 4, 50, 50, -5, 0, 0, 10000, 25}, {8, 4, 70, 70, 1, 0, 0, 6000, 5},
			{10, 4, 98, 90, 0, 1, 0, 500, 12}, {8, 4, 50, 40, -5, 0, 0, 10000, 25}, {8, 4, 65, 60, -2, 0, 0, 8000, 50},
			{10, 4, 96, 92, 0, 1, 1, 200, 25}, {8, 4, 55, 55, -2, 0, 0, 8000, 50}, {8, 4, 70, 65, -2, 1, 0, 4000, 37},
			{10, 4, 100, 100, 0, 1, 1, 100, 12}, {10, 3, 100, 100, 0, 1, 1, 100, 12}};
	private static int[] expertProfile = {10, 3, 100, 100, 0, 1, 1, 100, 12};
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
	public static byte[][] spawnTable = {{1, 1, 4, 8, 4, 8, -1}, {2, 2, 4, 8, 4, 8, -1}, {8, 8, 1, 2, 1, 2, -1}};
	public static byte[] spawnCounts = {0, 0, 0};
	private static int tick;
	private static int[] ballY = new int[32];
	private static int menuTimer;
	private static int[] tipOrder = {1, 2, 3, 0, 1, 2, 2, 3, 0, 3, 2, 0};

	public GameMidlet(MIDlet dlet)
	{
		setFullScreenMode(true);
		midlet = dlet;
		font = Font.getFont(32, 1, 0);
		random = new Random();
		stats = new int[12];
		bestAttempts = new int[9];
		keyMap = new byte[256];
		buffer = new byte[4];
		pathBuffer = new short[2800];
		sound = new SoundManager(midlet);
		SoundManager.init(soundNames, 4, musicNames, 1);
		board = new PoolMenu(this);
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
		SoundManager.stopAll();
		redrawAll = true;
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
		redrawAll = true;
		if (board != null)
		{
			PoolMenu.delay = 10;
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
					if (SoundManager.isSoundOn())
					{
						if (SoundManager.isMusicOn())
						{
							SoundManager.stopAll();
							SoundManager.playMusic(0, false);
						}
					}
				}
				resumePending = false;
			}
			if (!isShown())
			{
				keyState = 0;
				redrawAll = true;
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
					updateGame();
					paintGame(graphics);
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
		graphics.setColor(bgColors[bgColorIndex]);
		graphics.setClip(0, 0, 240, 300);
		graphics.fillRect(0, 0, 240, 300);
		if (board != null)
		{
			PoolMenu.drawTransition(graphics, -transitionCounter);
		}
	}

	private static void paintTransition(Graphics graphics)
	{
		drawBackground(graphics);
		transitionCounter--;
		// PoolMenu.reset runs on the single frame where the counter hits 0, before the first
		// animation step.
		if (transitionCounter == 0)
		{
			PoolMenu.reset();
		}
		if (transitionCounter <= 0)
		{
			drawTransition(-transitionCounter, true);
			// At step 12 the transition is finished and the queued state is entered.
			if (-transitionCounter == 12)
			{
				finishTransition();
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
				loadAssets(true);
			}
			catch (Exception e1) {}
		}
		if (transitionCounter <= 0)
		{
			PoolMenu.animateRow(-transitionCounter, transitionMode);
			if (-transitionCounter == 12)
			{
				// transitionMode is restored to 2 after each loading pass, so any other mode lasts
				// only one pass.
				transitionMode = 2;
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
					PoolMenu.animateRow(i1, 2);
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
			// decreasing, giving the floor square root: for 10, the steps are 10, 5, 3, 3, so the
			// result is 3.
			i2 = i3 + i1 / i3 >> 1;
		} while (i2 < i3 && i2 > 0);
		return i2;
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
}
