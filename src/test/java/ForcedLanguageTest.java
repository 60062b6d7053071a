/*
 * Boots the game with an extra properties file and checks that the language is already set to 2,
 * that the first page shown is page 2 and that the options page lists three items.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** A language forced by the application property UNITYFORCELANGUAGE. */
public class ForcedLanguageTest extends GameHarness
{
    @Test
    public void aForcedLanguageSkipsTheLanguagePageAndDropsTheOptionsItem() throws Exception
    {
        boot("--propertiesjad", getClass().getResource("/forced-language.jad").getPath());
        skipSplash();
        assertEquals(2, PoolMenu.language);
        assertEquals(2, getInt(PoolMenu.class, "currentPage"));
        // Page 18 is the page that main menu item 5 opens in FrontEndTest.
        PoolMenu.openPage(18, 2);
        assertEquals(3, getInt(PoolMenu.class, "itemCount"));
    }
}
