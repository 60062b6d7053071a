/*
 * Plays matches on one booted MIDlet: startMatch sets PoolMenu's private match fields, calls its
 * private startMatch by reflection and paints until GameMidlet reaches state 4. Table positions
 * are whole units held in the upper 16 bits of each ball row; column 17 holds a ball's code,
 * column 21 marks it in play, and inPlay sums that column. The tests run in name order and share
 * the static stats array, the ball rows and the current player, so each one lays out its own table
 * with table and newTurn. shoot, until and pick form the common path: aim and fire, wait for
 * actionCode to enter and leave the shot, then choose pause or result menu items by their values.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The match, one started MIDlet; each test sets up the match it needs. table(...) lays balls out
 * by hand as (ball, x, y, code) in whole table units.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchTest extends GameHarness
{
    static final Class G = GameMidlet.class, M = PoolMenu.class;
    /**
     * The same array object is kept from start. After one shot, one pot, one foul or one shot that
     * pots nothing, the tests find 1 at index p, 6+p, 8+p and 10+p for the shooting player p.
     */
    static int[] stats;

    @BeforeClass
    public static void start() throws Exception
    {
        boot();
        skipSplash();
        // The language page appears only when no language is saved; SELECT takes its first row so
        // that the main menu follows.
        if (PoolMenu.language < 0)
            press(SELECT);
        stats = GameMidlet.stats;
    }

    static int g(String name) throws Exception
    {
        return getInt(G, name);
    }

    static int[][] balls() throws Exception
    {
        return (int[][]) get(G, "ballPositions");
    }

    static int player()
    {
        return GameMidlet.currentPlayer;
    }

    /** Sets the menu's match fields, runs PoolMenu.startMatch and the loading steps. */
    static void startMatch(int type, int mode, int city, int challenge) throws Exception
    {
        set(M, "gameType", type);
        set(M, "matchMode", mode);
        set(M, "city", city);
        set(M, "challenge", challenge);
        // The private startMatch takes one boolean and is passed true here; the match counts as
        // ready once state 4 is reached within 40 frames and loadError is still 0.
        Method m = M.getDeclaredMethod("startMatch", boolean.class);
        m.setAccessible(true);
        m.invoke(null, true);
        assertTrue(runUntilState(4, 40));
        assertEquals(0, g("loadError"));
    }

    /** A money match at table 1 of the city, stake 100 at odds 5. */
    static void career(int city, int opponent) throws Exception
    {
        set(M, "selectedTable", 1);
        set(M, "opponent", opponent);
        set(M, "odds", 5);
        set(M, "stake", 100);
        startMatch(0, 0, city, 0);
        // The chosen opponent's profile must have been copied into opponentStats.
        assertArrayEquals(GameMidlet.aiProfiles[opponent], GameMidlet.opponentStats);
    }

    /** Paints until actionCode is (or, with is false, is no longer) the code. */
    static boolean until(int code, int max, boolean is) throws Exception
    {
        // The loop stops as soon as the comparison with code matches is, so with is false it waits
        // for the code to be left; the result says whether that holds when the frame budget ends.
        for (int i = 0; i < max && (g("actionCode") == code) != is; i++)
            frame();
        return (g("actionCode") == code) == is;
    }

    static boolean until(int code, int max) throws Exception { return until(code, max, true); }

    /** From aiming: direction, spin, then power released after `charge` frames (0: full). */
    static void shoot(int charge) throws Exception
    {
        // Three SELECTs set direction, spin and start the charge, which leaves actionCode at 6;
        // with charge 0 no release is pressed. The shot then gets up to 40 frames to reach code 12
        // and 2000 frames to leave it.
        press(SELECT, 3);
        assertEquals(6, g("actionCode"));
        if (charge > 0)
        {
            frames(charge);
            press(SELECT);
        }
        assertTrue(until(12, 40));
        assertTrue(until(12, 2000, false));
    }

    static void table(int cueX, int cueY, int... rows) throws Exception
    {
        // Every row is zeroed first, so any ball not placed is out of play; the cue ball is always
        // row 0 with code 254.
        for (int[] r : balls())
            Arrays.fill(r, 0);
        place(0, cueX, cueY, 254);
        for (int i = 0; i < rows.length; i += 4)
            place(rows[i], rows[i + 1], rows[i + 2], rows[i + 3]);
    }

    static void place(int ball, int x, int y, int code) throws Exception
    {
        int[] r = balls()[ball];
        // Whole units are shifted into the upper 16 bits, so x 60 is stored as 60 << 16.
        r[0] = x << 16;
        r[1] = y << 16;
        r[17] = code;
        r[21] = 1;
    }

    /** The next turn after the break, on the table as laid out, up to `code`. */
    static void newTurn(int code) throws Exception
    {
        set(G, "shotResult", 0);
        set(G, "finished2", false);
        set(G, "rackIntact", false);
        set(G, "actionCode", 0);
        // Resetting shotResult, finished2, rackIntact and actionCode to 0 lets the game begin the
        // next turn from the laid-out table rather than from the break.
        assertTrue(until(code, 100));
    }

    static Object call(String name, Object... args) throws Exception
    {
        // The first declared method with a matching name and parameter count is taken, and invoke
        // unboxes Integer arguments into int parameters.
        for (Method m : G.getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length)
            {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        throw new NoSuchMethodException(name);
    }

    static int[] items() throws Exception
    {
        assertEquals(16, g("actionCode"));
        // Only the menu action, code 16, has items; menuItems is cut to menuCount so that only the
        // listed items are compared.
        return Arrays.copyOf((int[]) get(G, "menuItems"), g("menuCount"));
    }

    static void pick(int item) throws Exception
    {
        int i = 0;
        // The item's position in the list is the number of DOWN presses from the top; an item that
        // is not listed runs the index past the end and throws.
        while (items()[i] != item)
            i++;
        press(DOWN, i);
        press(SELECT);
    }

    static int inPlay() throws Exception
    {
        int n = 0;
        for (int[] r : balls())
            n += r[21];
        return n;
    }

    @Test
    public void a_quickGameLoadsAndRacksEachRuleRow() throws Exception
    {
        for (int row = 0; row < 3; row++)
        {
            // back through the loading state that reloads the menu, as a match ends
            GameMidlet.nextState = 2;
            GameMidlet.setState(1);
            assertTrue(runUntilState(2, 40));
            // The row chosen on page 13 comes back as GameMidlet.city, and quick games use
            // gameMode 1.
            PoolMenu.openPage(13, 2);
            frame();
            press(DOWN, row);
            press(SELECT);
            assertEquals(3, GameMidlet.state);
            assertTrue(runUntilState(4, 40));
            assertEquals(0, g("loadError"));
            assertEquals(1, GameMidlet.gameMode);
            assertEquals(row, GameMidlet.city);
            assertEquals(26, g("actionCode"));
            int[][] b = balls();
            // Rows 0 and 1 rack 15 object balls plus the cue ball; row 2 racks nine plus the cue
            // ball.
            assertEquals(row < 2 ? 16 : 10, inPlay());
            // The cue ball starts at (0, -100) whole units with code 254.
            assertArrayEquals(new int[] {0, -100 << 16}, Arrays.copyOf(b[0], 2));
            assertEquals(254, b[0][17]);
            // apex on the foot spot line (the nine-ball diamond sits 6 units left of centre);
            // the black, or the nine, in the middle of the third row
            assertArrayEquals(new int[] {row < 2 ? 0 : -6 << 16, 100 << 16}, Arrays.copyOf(b[1], 2));
            assertEquals(255, b[5][17]);
            int[] count = new int[10];
            // Counts codes below 10 among object balls in play: rows 0 and 1 give seven each of
            // codes 0 and 1, and row 2 gives one each of codes 1 to 8; ball 5's code 255 is left
            // out of the count.
            for (int i = 1; i < 16; i++)
                if (b[i][21] != 0 && b[i][17] < 10)
                    count[b[i][17]]++;
            assertArrayEquals(row < 2 ? new int[] {7, 7, 0, 0, 0, 0, 0, 0, 0, 0} : new int[] {0, 1, 1, 1, 1, 1, 1, 1, 1, 0}, count);
        }
    }

    @Test
    public void b_aShotWithPowerMovesTheCueBallAndTheBallsComeToRest() throws Exception
    {
        startMatch(3, 0, 0, 0);
        // Game type 3 shows code 11 after one SELECT, and a second SELECT reaches aiming at code
        // 3.
        press(SELECT);
        assertEquals(11, g("actionCode"));
        press(SELECT);
        assertTrue(until(3, 10));
        // the cue points at the rack
        assertEquals(0, g("heading"));
        int[][] b = balls();
        int cueY = b[0][1], apexY = b[1][1];
        shoot(0);
        // lastShot 1 and the moved cue ball and apex show that the break was played; column 22
        // back at 0 on every row is taken as all balls at rest.
        assertEquals(1, g("lastShot"));
        assertNotEquals(cueY, b[0][1]);
        assertNotEquals(apexY, b[1][1]);
        for (int[] r : b)
            assertEquals(0, r[22]);
        assertEquals(1, stats[player()]);
    }

    @Test
    public void c_aPotKeepsTheTurnAndSetsTheGroupsALegalMissPassesIt() throws Exception
    {
        startMatch(1, 0, 1, 0);
        int p = player();
        // a group-0 ball between the cue ball and the right middle pocket
        table(-30, 0, 1, 60, 0, 0);
        newTurn(3);
        shoot(0);
        assertEquals(0, balls()[1][21]);
        assertEquals(p, player());
        // For p equal to 1 the groups read {1, 0}, so the potter holds group 0, the code of the
        // potted ball.
        assertEquals(1, g("ballCount"));
        assertEquals(1, stats[6 + p]);
        assertArrayEquals(new int[] {p, 1 - p}, (int[]) get(G, "playerGroups"));
        // own ball into the far cushion, nothing potted
        table(0, -100, 2, 0, 0, 0);
        newTurn(3);
        shoot(0);
        // Ball 2 has code 0, the shooter's own group, so hitting it is legal: the turn passes,
        // actionCode returns to 0, the count at 10+p rises and the foul count at 8+p stays 0.
        assertEquals(1 - p, player());
        assertEquals(0, g("actionCode"));
        assertEquals(1, stats[10 + p]);
        assertEquals(0, stats[8 + p]);
    }

    @Test
    public void d_aFoulGivesBallInHandAndTheCueBallCanBePlacedAnywhere() throws Exception
    {
        startMatch(1, 0, 1, 0);
        int p = player();
        set(G, "playerGroups", new int[] {0, 1});
        // the shot touches no ball
        table(0, -100, 3, 60, 100, p);
        newTurn(3);
        shoot(0);
        // Code 13 with shotResult 1 records the foul, and within 80 frames the opponent gets ball
        // in hand at code 11.
        assertEquals(13, g("actionCode"));
        assertEquals(1, g("shotResult"));
        assertEquals(1, stats[8 + p]);
        assertTrue(until(11, 80));
        assertEquals(1 - p, player());
        int[] cue = balls()[0];
        int x = cue[0], y = cue[1];
        press(RIGHT);
        // Each RIGHT press moves the cue ball 4 whole units, tracked through the same row array.
        assertEquals(x + (4 << 16), cue[0]);
        // past the baulk line too, after the break
        press(UP, 40);
        assertTrue(cue[1] > y + (100 << 16));
        press(SELECT);
        assertTrue(until(3, 10));
    }

    @Test
    public void e_theComputerBreaksAndThenPotsACutBall() throws Exception
    {
        // Opponent profile 8 plays as player 1, and SELECT lets the computer take the break.
        career(0, 8);
        GameMidlet.currentPlayer = 1;
        press(SELECT);
        // cue ball on the edge of the D, aimed at the rack
        assertTrue(until(7, 10));
        int[] cue = balls()[0];
        // The break puts the cue ball 42 units to one side of centre at y -100, the same point the
        // in-off test reaches by hand.
        assertArrayEquals(new int[] {42, -100}, new int[] {Math.abs(cue[0] >> 16), cue[1] >> 16});
        assertTrue(until(12, 80));
        // Once code 12 appears the heading equals the computed bestAngle, and the chosen target is
        // ball 4 or 6.
        assertEquals(g("bestAngle"), g("heading"));
        assertTrue(g("aiTarget") == 4 || g("aiTarget") == 6);
        assertEquals(1, stats[1]);
        assertTrue(until(12, 2000, false));
        GameMidlet.currentPlayer = 1;
        set(G, "playerGroups", new int[] {-1, -1});
        table(0, -40, 1, 60, 0, 0);
        // newTurn waits for code 12 directly, since the computer aims and fires without key
        // presses.
        newTurn(12);
        assertEquals(1, g("aiTarget"));
        // the right middle pocket
        assertEquals(4, g("bestAimKind"));
        assertTrue(until(12, 2000, false));
        assertEquals(0, balls()[1][21]);
        // Ball 1 is gone and player 1 keeps the turn after the pot.
        assertEquals(1, player());
    }

    @Test
    public void f_aChallengeLoadsItsLayoutAndEndsAtItsShotLimit() throws Exception
    {
        int[] chal = new int[687];
        // chal.bin is read as 687 little-endian ints from 2748 bytes; chal[0] gives the index r of
        // this challenge's record.
        ByteBuffer.wrap(FrontEndTest.resource("/chal.bin", 2748)).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(chal);
        startMatch(2, 1, 0, 0);
        int[][] b = balls();
        int r = chal[0];
        assertEquals(chal[r], inPlay());
        // The record holds the ball count, then three ints per ball whose first two are x + 100
        // and y + 200; since subtraction binds before the shift, a stored 100 becomes x 0 << 16.
        for (int i = 0; i < chal[r]; i++)
            assertArrayEquals(new int[] {chal[r + 1 + 3 * i] - 100 << 16, chal[r + 2 + 3 * i] - 200 << 16}, Arrays.copyOf(b[i], 2));
        // objective first, wrapped and drawn with a line break in its text, then aim at the left red
        Method entry = M.getDeclaredMethod("getEntry", int.class, int.class);
        entry.setAccessible(true);
        // getEntry(50 + challenge, 0) gives a position in menuData, and the text is read from 2
        // bytes past it; the first space is turned into a newline for one drawn frame, then put
        // back so later tests see the text unchanged.
        int at = (Integer) entry.invoke(null, 50 + GameMidlet.challenge, 0) + 2;
        while (PoolMenu.menuData[at] != ' ')
            at++;
        PoolMenu.menuData[at] = '\n';
        assertTrue(until(20, 5));
        frame();
        PoolMenu.menuData[at] = ' ';
        press(SELECT);
        assertTrue(until(3, 10));
        press(RIGHT, 10);
        assertEquals(20, g("heading"));
        // A 10-frame charge releases before full power, so the red is hit without being potted.
        shoot(10);
        // a red hit and nothing potted: shot 2 of 4
        assertEquals(1, g("lastShot"));
        assertEquals(2, g("attempts"));
        assertTrue(until(3, 10));
        press(SOFT_RIGHT);
        // A challenge's pause menu lists 0, 2, 3, 4 and 5, and 4 appears because a shot has been
        // played; item 3 leads to code 21, where SELECT and item 2 restart the challenge with
        // attempts back at 1.
        assertArrayEquals(new int[] {0, 2, 3, 4, 5}, items());
        pick(3);
        assertEquals(21, g("actionCode"));
        press(SELECT);
        pick(2);
        assertEquals(1, g("attempts"));
        assertTrue(until(20, 5));
        press(SELECT);
        assertTrue(until(3, 10));
        // the same shot as the 4th ends it
        set(G, "attempts", 4);
        press(RIGHT, 10);
        shoot(10);
        // Code 22 follows the limit shot, and the result menu (resultType 1) offers 7, 6 and 4.
        assertEquals(22, g("actionCode"));
        assertTrue(until(16, 60));
        assertEquals(1, g("resultType"));
        assertArrayEquals(new int[] {7, 6, 4}, items());
        pick(6);
        assertEquals(1, g("attempts"));
        // chal[r + 4] is ball 1's stored x, so restarting with item 6 puts the layout back with
        // attempts at 1.
        assertEquals(chal[r + 4] - 100 << 16, b[1][0]);
        assertTrue(until(20, 5));
    }

    @Test
    public void g_thePauseMenuResumesShowsStatsReplaysRestartsAndQuits() throws Exception
    {
        startMatch(1, 0, 0, 0);
        press(SELECT, 2);
        assertTrue(until(3, 10));
        press(SOFT_RIGHT);
        // no shot yet, so no replay
        assertArrayEquals(new int[] {0, 1, 2, 5}, items());
        pick(0);
        assertEquals(3, g("actionCode"));
        // hiding the canvas pauses too
        canvas.hideNotify();
        frame();
        // Item 1 opens code 25; SELECT leaves it for the menu, and item 0 resumes.
        pick(1);
        assertEquals(25, g("actionCode"));
        press(SELECT);
        pick(0);
        table(0, -100, 2, 0, 0, 0);
        newTurn(3);
        shoot(0);
        assertTrue(until(3, 100));
        press(SOFT_RIGHT);
        // Once a shot has been played, the replay item 4 joins the list before 2.
        assertArrayEquals(new int[] {0, 1, 4, 2, 5}, items());
        pick(4);
        // the replay starts where the shot did
        assertEquals(32, g("actionCode"));
        short[] f = ((short[][]) get(G, "frames"))[g("currentFrame")];
        // The replay frame holds short whole-unit positions, and its first entries match the cue
        // ball's laid-out (0, -100).
        assertArrayEquals(new short[] {0, -100}, Arrays.copyOf(f, 2));
        press(SOFT_RIGHT);
        pick(2);
        // Item 2 restarts the match at code 26, as after loading, with both players' shot counts
        // at 0.
        assertEquals(26, g("actionCode"));
        assertEquals(0, stats[0] + stats[1]);
        press(SELECT, 2);
        assertTrue(until(3, 10));
        press(SOFT_RIGHT);
        pick(5);
        // Item 5 asks for confirmation at code 17; SOFT_RIGHT brings the menu back, and item 5
        // with SELECT ends the match to state 2 and page 2.
        assertEquals(17, g("actionCode"));
        press(SOFT_RIGHT);
        pick(5);
        press(SELECT);
        assertTrue(runUntilState(2, 40));
        assertEquals(2, getInt(M, "currentPage"));
    }

    @Test
    public void h_aQuitCareerMatchGoesToTheTablesAWinPaysAndGoesToPage11() throws Exception
    {
        set(M, "money", 1000);
        career(0, 0);
        GameMidlet.currentPlayer = 0;
        press(SELECT, 2);
        assertTrue(until(3, 10));
        press(SOFT_RIGHT);
        // A career match's pause menu offers only 0, 1 and 5, and no replay before a shot.
        assertArrayEquals(new int[] {0, 1, 5}, items());
        pick(5);
        press(SELECT);
        assertTrue(runUntilState(2, 40));
        assertEquals(5, getInt(M, "currentPage"));
        // Quitting keeps the paid stake: 1000 less 100 leaves 900, and the menu reopens on page 5.
        assertEquals(900, getInt(M, "money"));

        career(0, 0);
        GameMidlet.currentPlayer = 0;
        set(G, "playerGroups", new int[] {0, 1});
        // no reds left: the black into the middle pocket wins
        table(-30, 0, 1, 60, 0, 255);
        newTurn(3);
        // colorIdx 255 shows that the black is the target once the table holds no group balls.
        assertEquals(255, g("colorIdx"));
        shoot(0);
        assertEquals(15, g("actionCode"));
        assertTrue(until(16, 60));
        // Code 15 ends the frame, and the result menu offers 0, 4 and 1.
        assertArrayEquals(new int[] {0, 4, 1}, items());
        pick(0);
        assertTrue(runUntilState(2, 40));
        assertEquals(11, getInt(M, "currentPage"));
        // stake back plus 100 * 10 / 5
        assertEquals(800 + 100 + 200, getInt(M, "money"));
        // After the win, table 1 of city 0 is in state 2.
        assertEquals(2, ((byte[][]) get(M, "tableState"))[0][1]);
    }

    @Test
    public void i_nineBallPotsMoveTheTargetOnAndAHigherFirstContactIsAFoul() throws Exception
    {
        startMatch(1, 0, 2, 0);
        int p = player();
        set(G, "ballsLeft", 1);
        // With ballsLeft at 1 and balls coded 1, 2 and 3 in play, the target is code 1, as
        // colorIdx shows; potting it moves ballsLeft to 2 and the turn stays.
        table(-30, 0, 1, 60, 0, 1, 2, 0, -60, 2, 3, 0, 60, 3);
        newTurn(3);
        assertEquals(1, g("colorIdx"));
        shoot(0);
        assertEquals(2, g("ballsLeft"));
        assertEquals(p, player());
        // Target code 2 sits at (60, -60) while ball 3, code 3, lies at (0, 60) ahead of the cue
        // ball, so the first contact is the higher ball and shotResult reads 2.
        table(0, -100, 2, 60, -60, 2, 3, 0, 60, 3);
        newTurn(3);
        shoot(0);
        assertEquals(13, g("actionCode"));
        assertEquals(2, g("shotResult"));
    }

    @Test
    public void j_ukInOffGivesBallInHandInTheDAndTheOpponentTwoVisits() throws Exception
    {
        startMatch(1, 0, 0, 0);
        int p = player();
        set(G, "playerGroups", new int[] {0, 1});
        // the cue ball runs into the middle pocket
        table(-30, 0, 1, 0, 100, p);
        newTurn(3);
        shoot(0);
        // shotResult 4 records the in-off, and after ball in hand at code 11 the turn has passed.
        assertEquals(4, g("shotResult"));
        assertTrue(until(11, 80));
        assertEquals(1 - p, player());
        int[] cue = balls()[0];
        press(UP, 5);
        press(LEFT, 20);
        // 20 LEFT steps of 4 units would reach -80, and 5 UPs would leave -100, yet the ball stops
        // at (-42, -100) because placement is held to the D.
        assertArrayEquals(new int[] {-42, -100}, new int[] {cue[0] >> 16, cue[1] >> 16});
        press(SELECT);
        assertTrue(until(3, 10));
        // the first of the two visits pots nothing and the turn stays
        table(0, -100, 2, 0, 0, 1 - p);
        newTurn(3);
        shoot(0);
        assertEquals(1 - p, player());
        assertEquals(0, g("twoShots"));
    }

    @Test
    public void k_theComputersFallbackAimAtADiagonalTargetGoesBesideTheBlocker() throws Exception
    {
        startMatch(1, 0, 0, 0);
        // a ball 10 units off the line to a target up and to the right
        table(0, -100, 1, 60, -40, 0, 2, 37, -77, 0);
        set(G, "aiTarget", -1);
        // With aiTarget cleared to -1, aimDirect(1) picks ball 1, and bestAimKind stays -1 for
        // this fallback aim.
        call("aimDirect", 1);
        assertEquals(1, g("aiTarget"));
        assertEquals(-1, g("bestAimKind"));
    }

    /**
     * The time limit makes a fill that never ends fail instead of stalling the run.
     */
    @Test(timeout = 10000)
    public void l_theThickFillsEndAboveTheScreenAndKeepEachShapesColour() throws Exception
    {
        Image image = Image.createImage(240, 300);
        Graphics g = image.getGraphics();
        // all corners above the screen
        call("fillTriangleThick", g, -10, -40, 30, -20, 10, -5, 0xff0000);
        call("fillQuadThick", g, 0, -40, 40, -40, 40, -5, 0, -5, 0xff0000);
        // a thin fill in another colour between two thick ones in red
        call("fillTriangle", g, 0, 100, 20, 140, 40, 100, 0x0000ff);
        call("fillTriangleThick", g, 100, 100, 120, 140, 140, 100, 0xff0000);
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 120, 110, 1, 1);
        // (120, 110) lies inside the last red triangle; only the low 24 bits are compared, so
        // alpha is ignored.
        assertEquals(0xff0000, rgb[0] & 0xffffff);
    }
}
