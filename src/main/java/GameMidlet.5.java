/*
 * Holds the game's state in static fields. The code shown works out automatic shots and settles
 * what happens after each shot, for sixteen units whose rows in ballPositions hold 16.16
 * fixed-point coordinates. findBestPlacement tries spots for unit 0 and runs chooseTarget at each
 * one. chooseTarget and its helpers leave their pick in the shared fields animFrame, bestAngle,
 * aiTarget, bestAimKind, animTimer and bestDist, where a lower animFrame is better.
 * placementStatus is the overlap check behind every placement routine. stepAi reads ballStates and
 * chosenCount after a shot, uses evaluateSituation's outcome code and sets actionCode and
 * actionTimer for the next phase, updating stats, doorCount and currentPlayer on the way.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;

class GameMidlet extends Canvas implements Runnable {
	private static byte[] buffer;
	public static Random random;
	/**
	 * Indices are taken modulo 512 with & 0x1ff; entry k is used as the sine and entry k + 128, a
	 * quarter cycle later, as the cosine of the same angle.
	 */
	private static int[] sinTable;
	public static int gameMode;
	public static int difficulty;
	public static int aiLevel;
	private static int actionCode;
	private static int actionTimer;
	private static int lastPlayer;
	public static int currentPlayer;
	private static int actionCounter;
	private static int cursorX;
	private static int cursorY;
	/**
	 * Only flags[1] is read here: in stepAi it decides whether reaching the attempt limit ends the
	 * round.
	 */
	public static boolean[] flags = new boolean[3];
	public static int menuIndex;
	private static int cooldown;
	private static int attempts;
	private static int ballCount;
	public static int[] stats;
	/**
	 * One entry per player index. A negative doorCount[0] is handled apart from the values 0 and
	 * 1, and stepAi always writes complementary values, 0 and 1, into the two entries.
	 */
	private static int[] doorCount = {0, 0};
	private static int count;
	public static int gridHeight;
	private static int frame;
	/**
	 * Indexed by menuIndex; stepAi compares attempts against it.
	 */
	private static int[] attackThresholds = {4, 3, 4, 3, 5, 3, 10, 12, 12, 3, 6, 12, 5, 6, 4, 5, 10, 8, 10, 15, 12};
	/**
	 * Starts equal to attackThresholds and is lowered to attempts whenever a round is cleared in
	 * fewer attempts.
	 */
	public static int[] bestAttempts = {4, 3, 4, 3, 5, 3, 10, 12, 12, 3, 6, 12, 5, 6, 4, 5, 10, 8, 10, 15, 12};
	private static boolean paused;
	private static int pitch;
	private static int animState;
	private static int cursor;
	private static boolean aiOn;
	private static int lastShot;
	private static int colorIdx;
	private static int idleTicks;
	private static int hintOn;
	private static int menuTimer;
	private static boolean finished2;
	private static boolean autoMode;
	/**
	 * Advanced by stepAi past codes whose units are gone; once it reaches 9 it is parked at 255.
	 */
	private static int ballsLeft;
	private static int chosenCount;
	private static int[] ballStates;
	/**
	 * Per unit: entries 0 and 1 are 16.16 x and y, entry 2 a third coordinate, entry 17 a code
	 * compared with colorIdx, 254 and 255, entry 21 non-zero while the unit counts as present, and
	 * entry 24 is counted in evaluateSituation and stepAi.
	 */
	private static int[][] ballPositions;
	private static int currentFrame;
	/**
	 * Each record keeps whole-number coordinates three per unit: entries 0 to 2 for unit 0 and 15
	 * to 17 for unit 5. Entry 48 is cleared whenever a unit is placed.
	 */
	private static short[][] frames;
	/**
	 * Flat list of 16.16 point pairs, read two at a time by aimAtUnit.
	 */
	private static int[] angles;
	private static int animFrame;
	private static int animTimer;
	private static int bestDist;
	private static int bestAngle;
	private static int aiTarget;
	private static int bestAimKind;
	private static int flagged;
	public static int[] gridSize;
	private static int dirty;

	/**
	 * Tries the bank points around the given unit and takes the first one
	 * whose path from unit 0 and on to the unit is clear of other units.
	 */
	private static void aimAtUnit(int aim) {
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
			int k = atan2Approx(-a2a, b2b) & 0x1ff;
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
				int c = atan2Approx(-aj, bj) & 0x1ff;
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
				bestAng = atan2Approx(-(a2a2 >> 8), b2b2 >> 8) & 0x1ff;
				// Cost is the square of the two leg lengths added in whole units; legs of 30 and
				// 40 give 70 * 70 = 4900. The break keeps the first clear point, not the shortest.
				int dVi = isqrt((a2a2 >> 16) * (a2a2 >> 16)
						+ (b2b2 >> 16) * (b2b2 >> 16));
				int a2 = ballPositions[aim][0] - angles[swing * 2 + 0];
				int b2 = ballPositions[aim][0 + 1] - angles[swing * 2 + 0 + 1];
				int c2 = dVi + isqrt((a2 >> 16) * (a2 >> 16) + (b2 >> 16)
						* (b2 >> 16));
				bestCost = c2 * c2;
				break;
			}
			swing++;
		}

		// Written only when a clear point was found, and without comparing against the current
		// animFrame, so in chooseTarget's loop the last unit with a clear path wins.
		if (blocked == 0) {
			animFrame = 1 << 16;
			bestAngle = bestAng;
			aiTarget = aim;
			bestAimKind = -1;
			animTimer = bestCost;
			bestDist = 0;
		}
	}

	private static void aimAtHome() {
		int q;
		// Target unit q is 4 or 6 (depending on flagged) for levels 0 and 1, and unit 1 otherwise.
		if (aiLevel == 0 || aiLevel == 1) {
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
		int h = atan2Approx(-(a2 >> 8), b2 >> 8) & 0x1ff;
		// Because chooseTarget resets animFrame to the maximum int first, this call always
		// replaces the aim when it is the only one made.
		if (t < animFrame) {
			animFrame = t;
			bestAngle = h;
			aiTarget = q;
			bestAimKind = -1;
			animTimer = r2;
			bestDist = 0;
		}
	}

	private static int chooseTarget(int[] tol) {
		animFrame = 0x7fffffff;
		aiTarget = -1;
		// The shot search runs when difficulty is 1 or aiOn is false; otherwise only aimAtHome
		// runs. A unit is eligible when present and either colorIdx is negative and its code is
		// not 255, or its code equals colorIdx.
		if (difficulty == 1 || !aiOn) {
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
			// Fallbacks run in order only while nothing has been chosen: chooseEscape first, then
			// aimAtUnit when tol[5] is non-zero.
			if (aiTarget < 0) {
				for (int l = 1; l < 16; l++) {
					if (ballPositions[l][21] != 0
							&& ((code < 0 && ballPositions[l][17] != 255)
									|| ballPositions[l][17] == code)) {
						chooseEscape(l);
					}
				}
			}
			if (tol[5] != 0 && aiTarget < 0) {
				for (int l = 1; l < 16; l++) {
					if (ballPositions[l][21] != 0
							&& ((code < 0 && ballPositions[l][17] != 255)
									|| ballPositions[l][17] == code)) {
						aimAtUnit(l);
					}
				}
			}
			int s;
			// 40000 is 200 squared when animTimer holds a squared length, as aimAtUnit and
			// aimAtHome leave it; longer shots use tol[3] as the accuracy threshold instead of
			// tol[2].
			if (animTimer > 40000) {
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
				if (s2 > s - 10) {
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
			// With no target at all, a default aim is left: score 1 << 16, animTimer 200, and
			// whatever bestAngle holds.
			if (aiTarget < 0) {
				animFrame = 1 << 16;
				aiTarget = -1;
				bestAimKind = -1;
				animTimer = 2 * 10 * 10;
				bestDist = 0;
			}
		} else {
			aimAtHome();
		}
		return aiTarget;
	}

	private static void findBestPlacement() {
		int bestL = 0x7fffffff;
		int bestX;
		int bestY;
		if (aiOn) {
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
				cols = gridSize[0] + 1;
				rows = gridSize[1];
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
						x = startX + (152 * xi / gridSize[0] - 100 + 24 << 16);
						y = startY + (12 * yi - 12 * (gridSize[1] >> 1) << 16);
					} else {
						x = startX + (176 * xi / cols - 100 + 12 << 16);
						y = startY + (376 * yi / rows - 200 + 12 << 16);
					}
					// Each free spot is tried by moving unit 0 there and running chooseTarget,
					// whose animFrame is the score; the lowest score wins. If no spot is free, the
					// start values are kept.
					if (placementStatus(0, x, y) == 0) {
						ballPositions[0][0] = x;
						ballPositions[0][1] = y;
						chooseTarget(gridSize);
						if (animFrame < bestL) {
							bestL = animFrame;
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
		if (aiLevel == 0) {
			// keep the point within a radius of 42 around (0, -100)
			a2a = x >> 16;
			b2b = (y >> 16) - -100;
			// Example: (60, -100) lies 60 from the centre, beyond 42 * 42 = 1764 squared, so it is
			// scaled back to x = 42 on the rim; integer division can leave it slightly inside.
			int r = a2a * a2a + b2b * b2b;
			if (r > 42 * 42) {
				int k = isqrt(r);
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
	private static void placeStartingUnit() {
		int x = 0;
		int y = 0 - 100 << 16;
		int lx = 2;
		while (placementStatus(0, x, y) != 0) {
			if ((lx & 1) != 0) {
				x -= lx >> 1 << 16;
			} else {
				x += lx >> 1 << 16;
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
	private static void placeDefenseUnit() {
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
		} else if (aiLevel == 0 || aiLevel == 1) {
			if (doorCount[0] >= 0
					&& ballPositions[lastShot][17] != colorIdx) {
				ret = 2;
			} else if (doorCount[0] < 0
					&& ballPositions[lastShot][17] == 255 && colorIdx != 255) {
				ret = 2;
			}
		} else if (ballPositions[lastShot][17] != colorIdx) {
			ret = 2;
		}
		if (aiLevel != 0) {
			// Above level 0, code 2 is also given when no unit was counted in chosenCount and none
			// has entry 24 set. idleTicks == 1 then clears any code so far to 0.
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
			if (idleTicks == 1) {
				ret = 0;
			}
		}
		for (int l = 0; l < chosenCount; l++) {
			// Once code 4 (state 254) is set, the ret < 4 check stops later entries from lowering
			// it to 3.
			if (ret < 4) {
				if (aiLevel != 2 && doorCount[0] >= 0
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
		// While hints are on, the first call (menuTimer 0) forgives codes 2 and 3.
		if (hintOn != 0) {
			if (menuTimer == 0) {
				if (ret == 2 || ret == 3) {
					ret = 0;
				}
			}
			menuTimer++;
		}
		// A state of 255 among the counted entries outranks everything: 6 when the outcome was
		// otherwise clean and colorIdx is 255 or level 2 is idle-free, else 5.
		if (hasEgg) {
			if (ret == 0) {
				if (colorIdx == 255 || (aiLevel == 2 && idleTicks == 0)) {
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

	private static void stepAi() {
		// Three rule sets: gameMode 3, difficulty 1, and the general turn logic.
		if (gameMode == 3) {
			int just = 0;
			for (int l = 0; l < chosenCount; l++) {
				if ((doorCount[0] >= 0 && ballStates[l] == colorIdx)
						|| (doorCount[0] < 0 && ballStates[l] < 254)) {
					just++;
				}
			}
			// Counted entries give a streak point (stats 2 + player) and their number (stats 6 +
			// player), unless a level above 0 has idleTicks set.
			if (just != 0) {
				if (aiLevel == 0 || (aiLevel != 0 && idleTicks == 0)) {
					ballCount++;
					stats[2 + currentPlayer]++;
					stats[6 + currentPlayer] += just;
				}
			}
			if (aiLevel == 2) {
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
			if (aiLevel == 2 || aiLevel == 1) {
				if (autoMode) {
					autoMode = false;
				}
				if (ret2 == 5 && colorIdx == 255) {
					ret2 = 6;
				}
			}
			if (ret2 != 0) {
				cursor = ret2;
				hintOn = 0;
				menuTimer = 0;
				actionTimer = 50;
				if (aiLevel == 2 || aiLevel == 1) {
					finished2 = false;
					idleTicks = 0;
				}
				// Outcome 4 puts unit 0 back on the table before the next phase starts.
				if (ret2 == 4) {
					placeStartingUnit();
					animState = 0;
					actionCode = 11;
					actionTimer = 25;
				} else {
					if (aiLevel == 2 && ret2 == 5) {
						actionCode = 13;
					} else {
						actionCode = 15;
					}
					actionTimer = 50;
				}
			} else {
				actionCode = 0;
			}
		} else if (difficulty == 1) {
			int just = evaluateSituation();
			if (just == 6) {
				just = 0;
			}
			// Any non-zero outcome other than 6 ends the round through action 22.
			if (just != 0) {
				frame = 1;
				actionTimer = 50;
				actionCode = 22;
			} else {
				int just2 = 0;
				for (int k = 1; k < 16; k++) {
					if (ballPositions[k][21] != 0
							&& ballPositions[k][17] != 254) {
						// Counts present units whose code is not 254 and either matches this
						// player's doorCount or is 255, or any such unit when that doorCount is
						// negative; none left means the round is cleared.
						if (doorCount[currentPlayer] < 0
								|| ballPositions[k][17] == doorCount[currentPlayer]
								|| ballPositions[k][17] == 255) {
							just2++;
						}
					}
				}
				if (just2 == 0) {
					if (attempts < bestAttempts[menuIndex]) {
						bestAttempts[menuIndex] = attempts;
					}
					cooldown = 10;
					frame = 2;
					actionCode = 23;
				} else if (attempts >= attackThresholds[menuIndex]) {
					if (!flags[1]) {
						frame = 1;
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
			if (aiLevel == 2) {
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
					if (aiLevel == 0 || aiLevel == 1) {
						if ((doorCount[0] >= 0 && ballStates[l] == colorIdx)
								|| (doorCount[0] < 0 && ballStates[l] < 254)) {
							just2++;
						}
					} else {
						if (ballStates[l] < 254) {
							just2++;
						}
					}
				}
				if (just2 != 0) {
					if (aiLevel == 0 || idleTicks == 0) {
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
				if (aiLevel == 0) {
					finished2 = false;
				}
			}
			if (aiLevel == 2) {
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
			if (aiLevel != 0) {
				if (just4 != 4) {
					if (autoMode) {
						autoMode = false;
					}
				}
			}
			if (just4 != 0) {
				// stats[8 + player] counts turns that ended in an outcome.
				stats[8 + currentPlayer]++;
				cursor = just4;
				hintOn = 0;
				menuTimer = 0;
				actionTimer = 50;
				if (just4 == 6) {
					actionCode = 15;
				} else if (just4 == 7) {
					actionCode = 14;
				} else {
					actionCode = 13;
				}
				if (aiLevel != 0) {
					finished2 = false;
					idleTicks = 0;
				}
			} else {
				actionCode = 0;
				// The turn passes when a level above 0 has idleTicks set or nothing was counted.
				// The streak is kept as best in stats[10 + player], and XOR with 1 toggles the
				// player between 0 and 1.
				if ((aiLevel != 0 && idleTicks == 1) || chosenCount == 0) {
					if (hintOn == 0) {
						if (ballCount > stats[10 + currentPlayer]) {
							stats[10 + currentPlayer] = ballCount;
						}
						ballCount = 0;
						currentPlayer ^= 1;
					}
					hintOn = 0;
					menuTimer = 0;
				} else if ((aiLevel == 0 && doorCount[0] < 0)
						|| (aiLevel == 1 && doorCount[0] < 0 && !finished2)) {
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
						doorCount[currentPlayer] = mask - 1;
						doorCount[currentPlayer ^ 1] = (mask - 1) ^ 1;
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
							doorCount[currentPlayer] = picked;
							doorCount[currentPlayer ^ 1] = picked ^ 1;
							actionCode = 0;
						} else {
							actionCounter = 0;
							actionCode = 27;
							animState = 0;
						}
					}
				}
				if (aiLevel == 2) {
					if (finished2) {
						if (gameMode != 0 || currentPlayer != 1) {
							actionCounter = 0;
							actionCode = 29;
							animState = 0;
						}
					} else {
						if (idleTicks == 1) {
							if (gameMode != 0 || currentPlayer != 1) {
								actionCounter = 0;
								actionCode = 30;
								animState = 0;
							} else {
								// Level 2, gameMode 0, player 1 aims at code ballsLeft. If nothing
								// can be targeted, the turn is handed over through action 31 and
								// the previous player is kept in lastPlayer.
								colorIdx = ballsLeft;
								chooseTarget(gridSize);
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
				if (aiLevel != 0) {
					finished2 = false;
					idleTicks = 0;
				}
			}
		}
	}

}
