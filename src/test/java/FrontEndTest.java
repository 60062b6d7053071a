/*
 * Drives the menus by key presses and painted frames on the single MIDlet booted in start, and
 * reads and writes PoolMenu's private static fields by reflection. The methods run in name order
 * and share that state, so later tests depend on earlier ones: the language picked first is the
 * one the exit test expects to be saved, and c_ leaves table 1 of city 0 playable for d_. Most
 * tests call toMainMenu first, so a page left open by the test before does not matter. choose
 * counts rows from the top of the page, so the cursor must start on the first item.
 */
import static org.junit.Assert.*;

import java.io.InputStream;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The front end as a player meets it: splash, language, main menu, options, the career flow
 * and exit. The tests run in name order on one started MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest extends GameHarness
{
    @BeforeClass
    public static void start() throws Exception
    {
        boot();
        skipSplash();
    }

    static int page() throws Exception
    {
        // Page numbers seen here: 0 is the first-run page, 2 is opened by toMainMenu, 18 is opened
        // from main menu item 5, and 4, 5, 7 and 8 follow in the career flow.
        return getInt(PoolMenu.class, "currentPage");
    }

    static void toMainMenu() throws Exception
    {
        GameMidlet.setState(2);
        PoolMenu.openPage(2, 0);
        // One painted frame lets the page change be processed before any key is sent.
        frame();
    }

    /** From the top of the current page: moves down to the item and activates it. */
    static void choose(int item)
    {
        press(DOWN, item);
        press(SELECT);
    }

    static byte[] resource(String name, int n) throws Exception
    {
        InputStream in = GameHarness.class.getResourceAsStream(name);
        byte[] b = new byte[n];
        int got = 0;
        // read may return fewer bytes than asked for, so the loop keeps filling from offset got
        // until n bytes are in or read returns 0 or -1; a short stream leaves the rest of b as
        // zeros.
        for (int r; got < n && (r = in.read(b, got, n - got)) > 0; got += r) {}
        return b;
    }

    /**
     * Writes the same cell of three parallel per-city, per-table arrays; a state of 0 opens the
     * locked popup in d_, and every cell reads 1 after the unlock cheat.
     */
    static void setTable(int city, int table, int state, int played, int won) throws Exception
    {
        ((byte[][]) get(PoolMenu.class, "tableState"))[city][table] = (byte) state;
        ((byte[][]) get(PoolMenu.class, "played"))[city][table] = (byte) played;
        ((byte[][]) get(PoolMenu.class, "won"))[city][table] = (byte) won;
    }

    /** Career: city page, table page, then table `table` of city 0 (left moves one table on). */
    static void openTable(int table) throws Exception
    {
        toMainMenu();
        choose(0);
        assertEquals(4, page());
        press(SELECT);
        assertEquals(5, page());
        set(PoolMenu.class, "selectedTable", 0);
        press(LEFT, table);
        press(SELECT);
    }

    @Test
    public void a_firstRunOpensTheLanguagePageAndAChoiceLoadsItsFile() throws Exception
    {
        assertEquals(2, GameMidlet.state);
        assertEquals(0, page());
        // Row 1 of the first-run page gives language 1 and then moves on to page 2.
        choose(1);
        assertEquals(1, PoolMenu.language);
        // the page records carry the cursor, so compare the strings at the end of the file
        byte[] fr = resource("/menu_fr.bin", 10696);
        assertArrayEquals(Arrays.copyOfRange(fr, 5000, 6500), Arrays.copyOfRange(PoolMenu.menuData, 5000, 6500));
        assertEquals(2, page());
    }

    @Test
    public void b_optionsWriteTheirBitsAndTheyAreSavedAndReadBack() throws Exception
    {
        toMainMenu();
        choose(5);
        assertEquals(18, page());
        // default 7: sound, aim line and hints all off; switch each one on
        press(RIGHT);
        press(DOWN);
        press(RIGHT);
        press(DOWN);
        press(RIGHT);
        press(SOFT_RIGHT);
        assertEquals(2, page());
        // Switching all three on clears all three bits, so options goes from 7 to 0, and a cleared
        // sound bit means sound is enabled.
        assertEquals(0, PoolMenu.options);
        assertTrue(SoundManager.isSoundEnabled());
        PoolMenu.saveData();
        // Setting the field to 5 before loading shows that the 0 read back comes from the store
        // and not from the value left in the field.
        PoolMenu.options = 5;
        PoolMenu.loadSaveData();
        assertEquals(0, PoolMenu.options);
    }

    @Test
    public void c_careerStakeComputesOddsStakesAndWinnings() throws Exception
    {
        set(PoolMenu.class, "money", 5000);
        setTable(0, 1, 1, 4, 1);
        openTable(1);
        assertEquals(7, page());
        // 5 - 4/2 + 1
        assertEquals(4, getInt(PoolMenu.class, "odds"));
        int[] stakes = (int[]) get(PoolMenu.class, "stakes");
        // With money at 5000, the three stakes double in turn.
        assertArrayEquals(new int[] {625, 1250, 2500}, stakes);
        press(SELECT);
        assertEquals(8, page());
        press(RIGHT);
        press(SELECT);
        // RIGHT moves from the first stake to the second, so 1250 is paid: money goes from 5000 to
        // 3750, and winnings are stake times 10 divided by odds, 12500 / 4 = 3125.
        assertEquals(1250, getInt(PoolMenu.class, "stake"));
        assertEquals(3750, getInt(PoolMenu.class, "money"));
        assertEquals(1250 * 10 / 4, getInt(PoolMenu.class, "winnings"));
        // The played count seeded as 4 goes up by one when the match starts.
        assertEquals(5, ((byte[][]) get(PoolMenu.class, "played"))[0][1]);
        assertEquals(3, GameMidlet.state);
        assertEquals(4, GameMidlet.nextState);
        assertEquals(0, GameMidlet.gameMode);
        assertEquals(0, GameMidlet.matchMode);
        // assertArrayEquals compares contents, so this checks that opponentStats holds profile 0's
        // values.
        assertArrayEquals(GameMidlet.aiProfiles[0], GameMidlet.opponentStats);
    }

    @Test
    public void d_lockedTableAndTooLittleMoneyOpenTheirPopups() throws Exception
    {
        setTable(0, 4, 0, 0, 0);
        openTable(4);
        // Table 4 was seeded with state 0, so it opens popup page 9.
        assertEquals(9, page());
        set(PoolMenu.class, "money", 150);
        openTable(1);
        // Table 1 is still playable from c_, but 150 money opens page 10 instead of the stake
        // page.
        assertEquals(10, page());
    }

    @Test
    public void e_cheatSequenceZeroUnlocksEveryTable() throws Exception
    {
        toMainMenu();
        int[] keys = {LEFT, LEFT, UP, DOWN, UP, DOWN};
        for (int k : keys)
            press(k);
        // This key sequence on the main menu sets cheat flag 0, and every table of every city then
        // reads state 1.
        assertTrue(GameMidlet.cheatUnlocked[0]);
        byte[][] tables = (byte[][]) get(PoolMenu.class, "tableState");
        for (byte[] city : tables)
            for (byte t : city)
                assertEquals(1, t);
    }

    @Test
    public void f_exitSavesEndsTheMidletAndTheNextStartOpensTheMainMenu() throws Exception
    {
        toMainMenu();
        choose(6);
        assertEquals(7, GameMidlet.state);
        // Restarting the loop lets run() act on state 7; the wait gives the host up to 100 × 20 ms
        // to report a different current MIDlet.
        canvas.start();
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++)
            Thread.sleep(20);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        // Opening the store with create set to false succeeds only if the exit wrote it.
        assertNotNull(RecordStore.openRecordStore("3dpool2uh", false));

        // a new start reads the saved language instead of asking for one
        PoolMenu.language = -1;
        canvas = new GameMidlet(midlet);
        // A new canvas starts its own loop, so it is stopped again before the splash is driven by
        // hand; the language read back is the 1 chosen in the first test.
        stopLoop();
        skipSplash();
        assertEquals(1, PoolMenu.language);
        assertEquals(2, page());
    }
}
