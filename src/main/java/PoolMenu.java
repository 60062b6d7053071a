/*
 * Runs the front-end menus of a pool game on a 240x300 screen. Pages, layouts and strings are read
 * from a language-specific binary blob, drawn with bitmap fonts, and key presses become navigation
 * and actions that end by handing the chosen match settings to the game object. Each frame, update
 * paints the current page, then processes keys. openPage resets the per-page state and lays out
 * the items, and activate runs an action before any page switch. Career progress (table states,
 * play and win counts, money, options) lives in static arrays that loadSaveData and saveData copy
 * to and from a single record. The fonts load in the constructor, and loadStage stages 0 to 6 must
 * have run before stage 8 opens the first page.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

class PoolMenu {
    /**
     * Static game reference set by the constructor and used for loading resources, random numbers,
     * cheat progress and match settings; loadFonts already needs it.
     */
    private static GameMidlet game;
    private static Image background;
    private static Image[] cityImages;
    private static Image menuArrows;
    /**
     * Little-endian blob: an int section count, then (tag, offset) int pairs found by findSection.
     * Section 0 holds length-prefixed strings, 1 lists of strings, 2 page records and 4 layouts,
     * as read by the helpers below. Some strings and page bytes are rewritten in place at run
     * time, and reloading a language replaces the whole array.
     */
    public static byte[] menuData;
    /**
     * Per-page scratch shared by two uses: slots[i] holds the chosen list index of option item i,
     * and slots[2..] holds the wrapped line lengths written by wrapText. openPage zeroes all 150
     * entries.
     */
    private static int[] slots;
    private static byte[] textBuffer;
    private static byte[] digitBuffer;
    private static char[] charBuffer;
    private static Image[] fontImages;
    /**
     * Per font: 256 bytes mapping a character code to a glyph index (255 means none), then six
     * bytes per glyph read as width, height, source x, source y, a byte not read here, and the
     * glyph's rise above the baseline.
     */
    private static byte[][] fontData;
    private static int currentFont;
    private static int[] fontSpacing;
    public static int[] lineHeight;
    private static int currentPage;
    /**
     * Horizontal offset of the page's scroll area; handleKeys changes it by 120 per key and clamps
     * it to the range 0 to maxScrollX.
     */
    private static int scrollX;
    private static int maxScrollX;
    private static int parentPage;
    /**
     * Index of the topmost item drawn in the item area; handleKeys moves it so that the selected
     * item stays inside the area height.
     */
    private static int firstVisible;
    private static int selected;
    /**
     * Number of leading elements of the scroll area skipped when painting, used on pages that have
     * neither items nor wrapped text.
     */
    private static int textScroll;
    /**
     * Non-zero when some content does not fit its area; paintPage then draws the scroll arrow
     * image.
     */
    private static int hasOverflow;
    /**
     * Destination of a navigation action; action and pageEvent may replace it before activate
     * opens it.
     */
    private static int targetPage;
    private static boolean wrapAround;
    private static boolean showSelection;
    private static boolean startGame;
    /**
     * When true, the next openPage keeps the parent already stored in the new page's record;
     * openPage clears the flag afterwards.
     */
    private static boolean keepParent;
    private static int itemCount;
    /**
     * Offset of the current page's four-byte item records (label string, type, list number or
     * target page, special id), which follow its element records.
     */
    private static int itemsOffset;
    private static int itemArea;
    /**
     * Offset of the 18-byte area record in which items are drawn; byte 13 is its font and byte 17
     * its height.
     */
    private static int itemAreaOffset;
    private static int maxItemWidth;
    /**
     * Top of each item relative to the item area, plus one extra entry holding the total height;
     * allocated in loadStage stage 5.
     */
    private static short[] itemY;
    private static int elementCount;
    private static int elementsOffset;
    /**
     * First wrapped line shown for the page's text element; it moves a screenful of lines at a
     * time.
     */
    private static int lineScroll;
    /**
     * Number of lines written into slots[2..] by the last wrapText call; paintPage, drawSpecial
     * and drawHelp walk that many lengths.
     */
    public static int lineCount;
    /**
     * Count of coming paintPage calls that repaint: openPage sets 4, key handling sets 1, and each
     * paint decrements it.
     */
    public static int redraw;
    // 0 = money match, otherwise a challenge table
    private static byte[][] isChallenge = {
            { 1, 0, 1, 1, 1, 1, 0, 0, 1, 1 },
            { 1, 1, 0, 1, 0, 1, 1, 1, 0, 1 },
            { 1, 1, 1, 0, 1, 0, 1, 0, 1, 1 }
    };
    /**
     * Opponent for each table: tables 0 to 3, 4 to 6 and 7 to 9 of a city share one, and each city
     * adds 3, giving 0 to 8. The value picks the name in list 3 and the portrait frame in
     * popupFrames.
     */
    private static byte[][] opponentIndex = {
            { 0, 0, 0, 0, 1, 1, 1, 2, 2, 2 },
            { 3, 3, 3, 3, 4, 4, 4, 5, 5, 5 },
            { 6, 6, 6, 6, 7, 7, 7, 8, 8, 8 }
    };
    /**
     * Challenge number started at each table; entries at money tables hold 99 and are read only
     * where isChallenge is non-zero.
     */
    private static byte[][] challengeIds = {
            { 4, 99, 3, 0, 9, 5, 99, 99, 11, 18 },
            { 16, 8, 99, 1, 99, 15, 14, 12, 99, 19 },
            { 2, 7, 20, 99, 10, 99, 6, 99, 17, 13 }
    };
    /**
     * Setting bits saved with the progress: bit 0 set turns sound off, and bits 0 to 2 are
     * mirrored into slots[0..2] while page 18 is open.
     */
    public static int options = 7;
    /**
     * Bankroll, capped at 9999999 by recordWin and saved as a big-endian int.
     */
    private static int money = 1000;
    // 0 = locked, 1 = unlocked, 2 = beaten
    private static byte[][] tableState = {
            { 1, 1, 1, 1, 0, 0, 0, 0, 0, 0 },
            { 1, 1, 1, 1, 0, 0, 0, 0, 0, 0 },
            { 1, 1, 1, 1, 0, 0, 0, 0, 0, 0 }
    };
    /**
     * Matches started per city and table, counted when gameType is 0 and capped at 100 so that the
     * count fits a byte in the save record.
     */
    private static byte[][] played = {
            { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
            { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
            { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }
    };
    /**
     * Wins per city and table, counted by recordWin with the same cap of 100.
     */
    private static byte[][] won = {
            { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
            { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
            { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }
    };
    /**
     * Index into languageFiles; it stays -1 until the player picks a language, which makes stage 8
     * open page 0.
     */
    public static int language = -1;
    private static boolean languageChanged;
    private static boolean languageForced;
    private static String[] languageFiles = { "menu_en.bin", "menu_fr.bin", "menu_de.bin", "menu_it.bin", "menu_es.bin" };
    /**
     * Byte counts passed to loadBytes together with the file name at the same index.
     */
    private static int[] languageFileSizes = { 10256, 10696, 10612, 10272, 10072 };
    private static Image[] separators;
    private static Image progressImage;
    private static byte[] progressFrames;
    private static Image progressCursor;
    private static int selectedTable;
    private static int gameType;
    private static int city;
    private static int matchMode;
    private static int opponent;
    private static int challenge;
    private static Image popupImage;
    private static byte[] popupFrames;
    /**
     * String index of the popup message that is wrapped into slots and drawn by drawSpecial types
     * 16 and 18.
     */
    private static int messageText;
    private static int stake;
    /**
     * Divisor in tenths for money-match payouts (winnings = stake * 10 / odds), held between 1 and
     * 9 when set.
     */
    private static int odds;
    private static int winnings;
    /**
     * The three stake choices offered for a money match, rebuilt whenever page 5 is left towards a
     * money table.
     */
    private static int[] stakes = { 0, 0, 0 };
    private static int[] highScores = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    private static String[] highScoreNames = { " ", " ", " ", " ", " ", " ", " ", " ", " ", " " };
    private static Image tornEdge;
    /**
     * Width reserved on the left of a popup for the opponent's name and portrait; the message
     * wraps in the rest of the 240-pixel width.
     */
    private static int popupWidth;
    /**
     * Set by recordWin when the last unbeaten table of a city is beaten; action 19 clears it and
     * redirects to page 12.
     */
    private static boolean cityCompleted;
    // accented capitals 192..220: base letter and accent glyph index
    private static byte[] accentMap = { 65, 1, 65, 0, 65, 2, 65, 3, 65, 4, 0, 0, 0, 0, 0, 0, 69, 1, 69, 0, 69, 2, 69, 4, 73, 1,
            73, 0, 73, 2, 73, 4, 0, 0, 0, 0, 79, 1, 79, 0, 79, 2, 79, 3, 79, 4, 0, 0, 0, 0, 85, 1, 85, 0, 85, 2, 85, 4 };

    /**
     * The static game reference must be set before loadFonts. Saved data must load before the
     * language check, because the saved language stands unless the forced-language property names
     * another one.
     */
    public PoolMenu(GameMidlet game){
        this.game = game;
        loadFonts();

        charBuffer = new char[128];
        slots = new int[150];
        textBuffer = new byte[32];

        System.gc();
        loadSaveData();

        try {
            // The application property overrides the saved language when it holds one of five
            // two-letter codes in lower or upper case; any non-null value also sets
            // languageForced, which hides the last item of page 18.
            String forcedLang = game.midlet.getAppProperty("UNITYFORCELANGUAGE");
            if (forcedLang != null) {
                languageForced = true;
                if (forcedLang.equals("en") || forcedLang.equals("EN")) {
                    language = 0;
                }
                if (forcedLang.equals("fr") || forcedLang.equals("FR")) {
                    language = 1;
                }
                if (forcedLang.equals("de") || forcedLang.equals("DE")) {
                    language = 2;
                }
                if (forcedLang.equals("it") || forcedLang.equals("IT")) {
                    language = 3;
                }
                if (forcedLang.equals("es") || forcedLang.equals("ES")) {
                    language = 4;
                }
            }
            // With no language yet, the English strings are loaded so that the language page can
            // be drawn; localized images are loaded only once a language is known.
            if (language < 0) {
                menuData = game.loadBytes(languageFiles[0], languageFileSizes[0]);
            } else {
                menuData = game.loadBytes(languageFiles[language], languageFileSizes[language]);
                game.loadLocalizedImages(language, false);
                game.loadLocalizedImages(language, true);
            }
            languageChanged = false;
            tornEdge = Image.createImage("/rip_horiz.png");
        } catch (Exception ex) {}

        // Bit 0 of options set means sound off.
        SoundManager.setSoundEnabled((options & 1) == 0);
    }

    /**
     * Loads one group of menu resources per call, by stage number 0 to 5. Stage 6 applies tier
     * unlocks and saves, and stage 8 starts the menu music and opens the first page. Each stage
     * swallows its own exceptions; stage 7 and any other number do nothing.
     */
    public static void loadStage(int stage, int param){
        try {
            switch (stage) {
                case 0:
                    System.gc();
                    background = Image.createImage("/mbg.png");
                    menuArrows = Image.createImage("/mys.png");
                    break;
                case 1:
                    popupImage = Image.createImage("/popups.png");
                    popupFrames = game.loadBytes("/popups.bin", 36);
                    break;
                case 2:
                    separators = new Image[2];
                    separators[0] = Image.createImage("/riphi.png");
                    separators[1] = Image.createImage("/riplo.png");
                    break;
                case 3:
                    progressImage = Image.createImage("/mprog.png");
                    progressFrames = game.loadBytes("/mprog.bin", 20);
                    progressCursor = Image.createImage("/mprogsel.png");
                    break;
                case 4:
                    cityImages = new Image[3];
                    cityImages[0] = Image.createImage("/lon.png");
                    cityImages[1] = Image.createImage("/ny.png");
                    cityImages[2] = Image.createImage("/la.png");
                    break;
                case 5:
                    itemY = new short[150];
                    digitBuffer = new byte[16];
                    break;
                case 6:
                    checkUnlocks();
                    saveData();
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
        }
        // Stage 8 is handled after the switch; with no language chosen it opens page 0 whatever
        // param is.
        if (stage == 8) {
            SoundManager.playMidi(0, false);
            if (language < 0) {
                openPage(0, 0);
            } else {
                openPage(param, 0);
            }
            System.gc();
        }
    }

    /**
     * Drops the references set by loadStage stages 0 to 5 and asks for a collection. The fonts,
     * menuData and the save state stay loaded.
     */
    public static void unload(){
        try {
            background = null;
            menuArrows = null;
            separators[0] = null;
            separators[1] = null;
            separators = null;
            progressImage = null;
            progressFrames = null;
            progressCursor = null;
            cityImages[0] = null;
            cityImages[1] = null;
            cityImages[2] = null;
            cityImages = null;
            popupImage = null;
            popupFrames = null;
            itemY = null;
            digitBuffer = null;
        } catch (Exception ex) {}
        System.gc();
    }

    /**
     * Sums, for each character, the first byte of its glyph record plus the font spacing, which is
     * negative for font 2. Unmapped characters (255) and glyph indexes 32 and 46 use glyph 0's
     * width, and the space character counts two thirds of it. Example: a glyph 6 wide adds 7 in
     * font 0 and 5 in font 2.
     */
    public static int textWidth(int font, byte[] chars, int offset, int len){
        int total = 0;
        for (int i = 0; i < len; i++) {
            int c = chars[i + offset] & 255;
            // lower-case accented letters use the upper-case glyphs
            if (c >= 224 && c <= 252 && c != 223) {
                c -= 32;
            }
            // 199 and 209 keep their own glyphs, as in drawText.
            if (c >= 192 && c <= 220 && c != 199 && c != 209) {
                c = accentMap[(c - 192) * 2];
            }
            int idx = fontData[font][c] & 255;
            if (idx == 255 || idx == 32 || idx == 46) {
                idx = 0;
            }
            int sep = fontData[font][(idx * 6) + 0 + 256];
            if (c == 32) {
                sep = (sep * 2) / 3;
            }
            total += sep + fontSpacing[font];
        }
        return total;
    }

    /**
     * Draws len bytes as glyphs cut from one font image, each through its own clip, and restores
     * the caller's clip at the end. Anchor 20 (TOP|LEFT) skips measuring. RIGHT and HCENTER shift
     * x by all or half of the textWidth result, and BOTTOM lifts y by one line.
     */
    public static void drawText(int font, Graphics g, byte[] chars, int offset, int len, int x, int y, int anchor){
        int fx = 0;
        byte fw = 0;
        int fy = 0;
        int ftx = 0;
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        if (anchor != 20) {
            int tw = textWidth(font, chars, offset, len);
            if ((anchor & 8) != 0) {
                x -= tw;
            } else if ((anchor & 1) != 0) {
                x -= tw >> 1;
            }
            if ((anchor & 32) != 0) {
                y -= lineHeight[font];
            }
        }
        // From here on, y is the baseline: each glyph top is y minus the glyph's rise byte. With
        // BOTTOM, the baseline is the y that was passed in; otherwise it is one line below it.
        y += lineHeight[font];
        int dataLen = fontData[font].length;
        for (int i = 0; i < len; i++) {
            int ci = i + offset;
            int c = chars[ci] & 255;
            if (c >= 224 && c <= 252 && c != 223) {
                c -= 32;
            }
            boolean diacritic = false;
            // For accented capitals the accent glyph record is looked up first, then c becomes the
            // base letter, so the base glyph is drawn with the accent above it.
            if (c >= 192 && c <= 220 && c != 199 && c != 209) {
                int two = (c - 192) * 2;
                // accent glyphs are the last five in the font
                int base = (dataLen - 256) / 6 - 5;
                ftx = base + accentMap[two + 1];
                ftx = (ftx * 6) + 256;
                fy = y - fontData[font][ftx + 5];
                fw = fontData[font][ftx + 0];
                diacritic = true;
                c = accentMap[two];
            }
            int gi = fontData[font][c] & 255;
            if (gi != 255) {
                gi = (gi * 6) + 256;
                int actualY = y - (fontData[font][gi + 5] & 255);
                // The clip is reset to the caller's before each glyph, because clipRect can only
                // narrow the current clip.
                g.setClip(cx, cy, cw, ch);
                // Clipping to the glyph's width and height and offsetting the image by its source
                // x and y shows just that glyph of the font image.
                g.clipRect(x, actualY, fontData[font][gi + 0] & 255, fontData[font][gi + 1] & 255);
                g.drawImage(fontImages[font], x - (fontData[font][gi + 2] & 255), actualY - (fontData[font][gi + 3] & 255), 20);
                if (diacritic) {
                    g.setClip(cx, cy, cw, ch);
                    // The accent is centred over the base glyph: a base 8 wide and an accent 4
                    // wide put the accent at x + 2.
                    fx = x + (fontData[font][gi + 0] & 255) / 2 - fw / 2;
                    if (font == 2) {
                        fx += 2;
                        fy -= 1;
                    }
                    g.clipRect(fx, fy, fw, fontData[font][ftx + 1]);
                    g.drawImage(fontImages[font], fx - (fontData[font][ftx + 2] & 255), fy - (fontData[font][ftx + 3] & 255), 20);
                }
                x += (fontData[font][gi + 0] & 255) + fontSpacing[font];
            } else {
                int sep = fontData[font][256] & 255;
                if (c == 32) {
                    sep = (sep * 2) / 3;
                }
                x += sep + fontSpacing[font];
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * Narrows each char to a byte in textBuffer, so len must fit its 32 bytes, then draws in the
     * current font.
     */
    private static void drawChars(Graphics g, char[] chars, int offset, int len, int x, int y, int anchor){
        for (int i = 0; i < len; i++) {
            textBuffer[i] = (byte) (chars[offset + i] & 255);
        }
        drawBytes(g, textBuffer, 0, len, x, y, anchor);
    }

    /**
     * Font 1 shares font 0's image and data and differs only in its larger line height and in the
     * spacing set below.
     */
    private static void loadFonts(){
        lineHeight = new int[3];
        fontImages = new Image[3];
        fontData = new byte[3][];
        fontSpacing = new int[3];
        try {
            fontImages[0] = Image.createImage("/smallfont.png");
            fontData[0] = game.loadBytes("/smallfont.bin", 628);
            fontImages[1] = fontImages[0];
            fontData[1] = fontData[0];
            fontImages[2] = Image.createImage("/bigfont.png");
            fontData[2] = game.loadBytes("/bigfont.bin", 586);
        } catch (Exception ex) {
        }
        for (int i = 0; i < 3; i++) {
            // line height is taken from the glyph of 'A'
            int idx = fontData[i][65];
            idx = (idx * 6) + 256;
            lineHeight[i] = fontData[i][idx + 1];
            // Fonts 0, 1 and 2 add 6, 7 and 8 pixels to that glyph height.
            lineHeight[i] += i + 6;
        }
        fontSpacing[0] = 1;
        fontSpacing[1] = 1;
        // Font 2 overlaps neighbouring glyphs by one pixel.
        fontSpacing[2] = -1;
        currentFont = 0;
    }

    /**
     * Only records the font that drawBytes uses; the Graphics argument is not used.
     */
    public static void setFont(Graphics g, int font){
        currentFont = font;
    }

    private static void drawBytes(Graphics g, byte[] chars, int offset, int len, int x, int y, int anchor){
        drawText(currentFont, g, chars, offset, len, x, y, anchor);
    }

    private static int measureText(int font, byte[] chars, int offset, int len){
        return textWidth(font, chars, offset, len);
    }

    // Splits a string into lines; lengths go to slots[2..], bit 16 marks a line ending in '\n'.
    private static void wrapText(int font, int offset, int width){
        // Two pixels are kept as margin. A break candidate is remembered at each space or newline
        // whose preceding text fits, and widths are measured only at those characters and at the
        // last one.
        width -= 2;
        int len = menuData[offset + 0] & 255 | (menuData[offset + 1] & 255) << 8;
        offset += 2;
        int lineStart = 0;
        int breakAt = -1;
        int line = 2;
        boolean breakLine = false;
        for (int i = 0; i < len; i++) {
            char c = (char) (menuData[offset + i] & 255);
            if (i == len - 1 || c == ' ' || c == '\n') {
                int w = textWidth(font, menuData, offset + lineStart, i - lineStart);
                if (i == len - 1) {
                    if (w >= width) {
                        breakLine = true;
                    }
                } else if (w < width) {
                    breakAt = i;
                } else {
                    breakLine = true;
                }
            }
            if (c == '\n') {
                breakLine = true;
            }
            // Example with enough room: "ab cd\nef" remembers a break at the space (2), then the
            // newline (5) ends the line, so slots[2] = 6 | 0x10000 and lineStart becomes 6. The
            // tail adds slots[3] = 2, and lineCount is 2.
            if (breakLine) {
                if (breakAt == -1) {
                    // With no fitting break candidate, the line is cut inside the word: i steps
                    // back until the text through i fits, and that character ends the line.
                    for (; textWidth(font, menuData, offset + lineStart, i - lineStart + 1) >= width; i--) {}
                    breakAt = i;
                }
                // A stored length includes the break character, so adding lengths walks from one
                // line's start to the next; drawers drop a trailing newline but draw a trailing
                // space.
                slots[line] = breakAt - lineStart + 1;
                if (c == '\n') {
                    slots[line] |= 0x10000;
                }
                lineStart = breakAt + 1;
                // Scanning resumes just after the break, because the loop's i++ lands on the next
                // line's first character.
                i = breakAt;
                line++;
                breakAt = -1;
                breakLine = false;
            }
        }
        // Whatever follows the last break becomes the final line, without the newline flag.
        if (len - lineStart > 0) {
            slots[line] = len - lineStart;
            line++;
        }
        lineCount = line - 2;
    }

    /**
     * Reads a little-endian int from menuData; the save record uses readIntBE instead.
     */
    private static int readInt(int idx){
        return (menuData[idx] & 255)
                | ((menuData[idx + 1] & 255) << 8)
                | ((menuData[idx + 2] & 255) << 16)
                | ((menuData[idx + 3] & 255) << 24);
    }

    /**
     * Scans the section table at the start of menuData for tag and returns that section's offset,
     * or -1 when the tag is absent.
     */
    private static int findSection(int tag){
        int n = readInt(0);
        int i = 0;
        int offset = 4;
        while (i < n) {
            if (readInt(offset) == tag) {
                return readInt(offset + 4);
            }
            i++;
            offset += 8;
        }
        return -1;
    }

    /**
     * A section starts with an int count followed by one int offset per entry; an index at or past
     * the count yields -1.
     */
    private static int getEntry(int index, int section){
        int off = findSection(section);
        if (index < readInt(off + 0)) {
            return readInt(off + (index << 2) + 4);
        }
        return -1;
    }

    /**
     * A list is an entry of section 1, laid out again as a count and offsets; the result is the
     * offset of one length-prefixed string.
     */
    private static int getListEntry(int list, int index){
        int off = getEntry(list, 1);
        if (index < readInt(off + 0)) {
            return readInt(off + (index << 2) + 4);
        }
        return -1;
    }

    private static int getListSize(int list){
        return readInt(getEntry(list, 1) + 0);
    }

    // Returns the area offset of the page's text element, with the element index in the high half.
    private static int findTextElement(int pageOffset){
        int found = -1;
        int element = 0;
        // Elements are stored page-wide in area order, so the running element counter spans the
        // counts of all four areas.
        for (int area = 0; area < 4; area++) {
            int n = menuData[pageOffset + 6 + area] & 255;
            int k = 0;
            while (k < n) {
                // Type 1 marks a wrapped text element, and a later match replaces an earlier one.
                // The packing requires the area offset to stay below 65536.
                if ((menuData[elementsOffset + (element << 2) + 1] & 255) == 1) {
                    found = getEntry(menuData[pageOffset + 2] & 255, 4) + 8 + area * 18 | element << 16;
                }
                k++;
                element++;
            }
        }
        return found;
    }

    /**
     * Saves the outgoing selection into byte 5 of the parent's record, stores parent in byte 4 of
     * the new page unless keepParent is set, and resets scrolling and selection. Page record
     * bytes: 0 element count, 1 item count, 2 layout number, 3 item area, 4 parent, 6 to 9
     * elements per area, 10 and 14 the left and right soft actions, and from 18 the four-byte
     * elements, then the items.
     */
    public static void openPage(int page, int parent){
        int off = getEntry(parent, 2);
        menuData[off + 5] = (byte) selected;
        int pageOff = getEntry(page, 2);
        if (!keepParent) {
            menuData[pageOff + 4] = (byte) parent;
        }
        parentPage = menuData[pageOff + 4];
        currentPage = page;
        selected = 0;
        lineScroll = 0;
        firstVisible = 0;
        textScroll = 0;
        scrollX = 0;
        maxScrollX = 0;
        hasOverflow = 0;
        lineCount = 0;
        off = getEntry(page, 2);
        elementCount = menuData[off + 0] & 255;
        elementsOffset = off + 18;
        itemCount = menuData[off + 1] & 255;
        itemsOffset = off + 18 + elementCount * 4;
        itemArea = menuData[off + 3] & 255;
        // A layout holds an int area count, then flag, scroll-step and scroll-area bytes at
        // offsets 4 to 6, and from offset 8 its 18-byte areas. Flag bit 1 turns off wrapping of
        // the selection, and bit 2 hides it.
        int areas = getEntry(menuData[off + 2] & 255, 4) + 8;
        wrapAround = true;
        showSelection = true;
        if ((menuData[areas - 4] & 1) != 0) {
            wrapAround = false;
        }
        if ((menuData[areas - 4] & 2) != 0) {
            showSelection = false;
        }
        itemAreaOffset = areas + itemArea * 18;
        redraw = 4;
        // slots are cleared before pageEvent so that the values it stores survive. pageEvent must
        // run before layoutPage, because it can shrink itemCount on page 18.
        for (int i = 0; i < 150; i++) {
            slots[i] = 0;
        }
        pageEvent(page, 2);
        layoutPage();
        keepParent = false;
    }

    /**
     * Wraps the page's text element, if there is one, and flags overflow when it has more lines
     * than fit; then stacks the items. Each item takes a line plus 1 pixel plus 17 for its
     * separator, and a type 4 item takes an extra line for its value. With a line height of 10 the
     * tops are 0, 28, 56, and a type 4 first item puts the next top at 38.
     */
    private static void layoutPage(){
        int text = findTextElement(getEntry(currentPage, 2));
        if (text >= 0) {
            int element = text >> 16;
            int area = text & 65535;
            wrapText(menuData[area + 13], getEntry(menuData[elementsOffset + (element << 2) + 0] & 255, 0), menuData[area + 16] & 255);
            // Visible lines = area height / (line height + 1); a height of 100 with a line height
            // of 10 gives 9.
            int visible = (menuData[area + 17] & 255) / (lineHeight[menuData[area + 13]] + 1);
            if (lineCount > visible) {
                hasOverflow = 1;
            }
        }
        int y = 0;
        int maxWidth = 0;
        byte font = menuData[itemAreaOffset + 13];
        int n = 0;
        for (int i = 0; i < itemCount; i++) {
            int w = stringWidth(font, getEntry(menuData[itemsOffset + (i << 2) + 0] & 255, 0));
            if (w > maxWidth) {
                maxWidth = w;
            }
            itemY[n] = (short) y;
            n++;
            if ((menuData[itemsOffset + (i << 2) + 1] & 255) == 4) {
                y += lineHeight[font];
            }
            y += lineHeight[font] + 1;
            y += 17;
        }
        if (y > (menuData[itemAreaOffset + 17] & 255) + 1) {
            hasOverflow = 1;
        }
        maxItemWidth = maxWidth;
        // The extra entry is the bottom of the last item, which the scroll check in handleKeys
        // reads as itemY[selected + 1].
        itemY[itemCount] = (short) y;
    }

    private static void drawEntry(Graphics g, int entryIdx, int x, int y, int anchor){
        drawString(g, getEntry(entryIdx, 0), x, y, anchor);
    }

    /**
     * off points at a length-prefixed string: a little-endian 16-bit length, then the bytes.
     */
    private static void drawString(Graphics g, int off, int x, int y, int anchor){
        int len = menuData[off + 0] & 255 | (menuData[off + 1] & 255) << 8;
        drawBytes(g, menuData, off + 2, len, x, y, anchor);
    }

    private static int stringWidth(int font, int off){
        int len = menuData[off + 0] & 255 | (menuData[off + 1] & 255) << 8;
        return measureText(font, menuData, off + 2, len);
    }

    public static void drawArrow(Graphics g, int x, int y, int count, int step){
        while (count > 0) {
            g.fillRect(x, y, 1, count);
            x += step;
            y++;
            count -= 2;
        }
    }

    /**
     * Repaints only while redraw is positive. It clears the screen, draws the background, then
     * walks the layout's areas with each area's element count taken from the page record, then
     * draws the items, the scroll arrows and the soft-key labels. Elements and items go to
     * drawSpecial first, and the generic drawing runs only when it returns 0.
     */
    private static void paintPage(Graphics g){
        if (redraw > 0) {
            redraw--;
            boolean arrowUp = false;
            boolean arrowDown = false;
            int pageOff = getEntry(currentPage, 2);
            g.setClip(0, 0, 240, 300);
            g.setColor(0);
            g.fillRect(0, 0, 240, 300);
            g.drawImage(background, 0, 0, 20);
            drawPageExtras(g, currentPage);
            int area = getEntry(menuData[pageOff + 2] & 255, 4);
            int areaCount = readInt(area);
            area += 8;
            // Only this area scrolls, shifting by scrollX and skipping its first textScroll
            // elements.
            byte scrollArea = menuData[area - 2];
            int element = elementsOffset;
            int a = 0;
            while (a < areaCount) {
                int anchor = menuData[area + 12] & 255;
                int font = menuData[area + 13] & 255;
                int clipX = menuData[area + 14] & 255;
                int clipY = menuData[area + 15] & 255;
                int clipW = menuData[area + 16] & 255;
                int clipH = menuData[area + 17] & 255;
                g.setClip(clipX, clipY, clipW, clipH);
                int backColor = readInt(area + 0);
                // A negative background colour (high bit set) leaves the area unfilled.
                if (backColor >= 0) {
                    g.setColor(backColor);
                    g.fillRect(clipX, clipY, clipW, clipH);
                }
                g.setColor(readInt(area + 4));
                setFont(g, font);
                int x = clipX;
                // Anchor 17 is TOP|HCENTER and 24 is TOP|RIGHT; any other anchor starts one pixel
                // inside the left edge.
                if (anchor == 17) {
                    x += clipW >> 1;
                } else if (anchor == 24) {
                    x += clipW;
                } else {
                    x++;
                }
                int y = clipY + 1;
                int count = menuData[pageOff + 6 + a] & 255;
                if (a == scrollArea) {
                    x -= scrollX;
                }
                int step = 0;
                while (step < count) {
                    if (y > clipY + clipH) {
                        hasOverflow = 1;
                    }
                    // element also advances for skipped elements, so later areas still reach their
                    // own records.
                    if (a != scrollArea || step >= textScroll) {
                        int itemType = menuData[element + 1] & 255;
                        int itemParam = menuData[element + 2] & 255;
                        int itemData = getEntry(menuData[element + 0] & 255, 0);
                        int drawn = drawSpecial(g, currentPage, menuData[element + 3] & 255, itemData, x, y, false);
                        if (itemType == 1) {
                            if (drawn == 0) {
                                // The lengths of the lines scrolled off are added, with bit 16
                                // masked off, to reach the first visible line.
                                for (int i = 0; i < lineScroll; i++) {
                                    itemData += slots[2 + i] & 65535;
                                }
                                int visible = clipH / (lineHeight[font] + 1);
                                // arrowUp means the text is at its top, and arrowDown that its end
                                // is visible; together they choose which part of the arrow image
                                // is shown.
                                if (lineScroll == 0) {
                                    arrowUp = true;
                                }
                                if (lineCount - lineScroll <= visible) {
                                    arrowDown = true;
                                }
                                for (int line = lineScroll; line < lineCount && visible != 0; line++, visible--) {
                                    int len = slots[2 + line];
                                    // A line flagged as ending in a newline is drawn one byte
                                    // shorter, leaving the newline out.
                                    if ((len & 65536) != 0) {
                                        len = (len & 65535) - 1;
                                    }
                                    drawBytes(g, menuData, itemData + 2, len, x, y, anchor);
                                    itemData += slots[2 + line] & 65535;
                                    y += lineHeight[font] + 1;
                                }
                            }
                        } else if (itemType == 2) {
                            if (drawn == 0) {
                                g.drawImage(cityImages[itemParam], x, y, anchor);
                            }
                        } else {
                            if (drawn == 0) {
                                g.setColor(readInt(area + 4));
                                drawString(g, itemData, x, y, anchor);
                            }
                            // Plain elements advance one line here, wrapped text advances y inside
                            // its own loop, and images leave y unchanged.
                            y += lineHeight[font] + 1;
                        }
                        g.setClip(clipX, clipY, clipW, clipH);
                    }
                    step++;
                    element += 4;
                }
                // Items are drawn after the area's elements, from firstVisible, in the same clip.
                if (a == itemArea) {
                    int item = itemsOffset + (firstVisible << 2);
                    int index = firstVisible;
                    while (index < itemCount) {
                        if (index == 0) {
                            arrowUp = true;
                        }
                        if (index == itemCount - 1) {
                            arrowDown = true;
                        }
                        int type = menuData[item + 1] & 255;
                        int label = menuData[item + 0] & 255;
                        int list = menuData[item + 2] & 255;
                        int colorOffset;
                        // The selected item uses the colour at area byte 8 when the layout shows
                        // the selection; the others use the foreground at byte 4.
                        if (index == selected && showSelection) {
                            colorOffset = 8;
                        } else {
                            colorOffset = 4;
                        }
                        if (type == 4) {
                            int span = lineHeight[font] * 2;
                        } else {
                            int span = lineHeight[font];
                        }
                        // Types 9 and 10 get no label from this code, so a type 9 item shows only
                        // its value.
                        if (drawSpecial(g, currentPage, menuData[item + 3] & 255, label, x, y, index == selected) == 0 && type != 9 && type != 10) {
                            g.setColor(readInt(area + colorOffset));
                            drawEntry(g, label, x + 1, y + 1, anchor);
                        }
                        // Option items show the entry slots[index] of their list, centred between
                        // a left-pointing and a right-pointing arrow, 4 pixels past each side of
                        // the text; type 4 puts it on the line below the label.
                        if (type == 4 || type == 9) {
                            if (type == 4) {
                                y += lineHeight[font];
                            }
                            g.setColor(readInt(area + colorOffset));
                            int value = getListEntry(list, slots[index]);
                            int width = stringWidth(font, value) + 8;
                            int valueX;
                            if (anchor == 17) {
                                valueX = x;
                            } else {
                                // With a left anchor the value is centred 4 pixels plus half its
                                // width to the right of x, so its left arrow ends at x.
                                valueX = x + 4 + width / 2;
                            }
                            drawString(g, value, valueX, y + 1, 17);
                            g.setClip(clipX, clipY, clipW, clipH);
                            g.setGrayScale(255);
                            drawArrow(g, valueX - width / 2 - 1, y + (lineHeight[font] - 7) / 2 + 1, 7, -1);
                            drawArrow(g, valueX + width / 2, y + (lineHeight[font] - 7) / 2 + 1, 7, 1);
                        }
                        g.setClip(clipX, clipY, clipW, clipH);
                        y += lineHeight[font] + 1;
                        if (index == selected && showSelection) {
                            // Separator images are centred at x 120; image 0 marks the selected
                            // item.
                            g.drawImage(separators[0], 120, y, 17);
                        } else {
                            g.drawImage(separators[1], 120, y, 17);
                        }
                        y += 17;
                        // Stopping at the bottom of the clip means items remain below, so the end
                        // state is cleared.
                        if (y > clipY + clipH) {
                            arrowDown = false;
                            break;
                        }
                        index++;
                        item += 4;
                    }
                }
                a++;
                area += 18;
            }
            g.setClip(0, 0, 240, 300);
            // At the top, only the lower five rows of the arrow image show; at the end, only rows
            // 289 to 294; otherwise the whole image.
            if (hasOverflow != 0) {
                if (arrowUp) {
                    g.setClip(0, 295, 240, 5);
                } else if (arrowDown) {
                    g.setClip(0, 289, 240, 6);
                }
                g.drawImage(menuArrows, 120, 289, 17);
                g.setClip(0, 0, 240, 300);
            }
            g.setColor(255, 255, 255);
            setFont(g, 0);
            // Soft-key labels sit at the bottom corners in font 0. Byte 10 is the left action's
            // label string and byte 14 the right one's; a negative value means no label.
            for (int side = 0; side < 2; side++) {
                byte softLabel = menuData[pageOff + 10 + (side << 2)];
                if (softLabel >= 0) {
                    if (side == 0) {
                        // On page 18 the left label appears only while item 3 is selected,
                        // matching handleKeys, which ignores the left action otherwise.
                        if (currentPage == 18) {
                            if (selected == 3) {
                                drawEntry(g, softLabel, 1, 299, 36);
                            }
                        } else {
                            drawEntry(g, softLabel, 1, 299, 36);
                        }
                    } else {
                        drawEntry(g, softLabel, 239, 299, 40);
                    }
                }
            }
        }
    }

    /**
     * actionOff points at a four-byte action: label, type, target page, action id. A negative type
     * does nothing, and type 8 uses the selected item's record instead. For type 3 the order is
     * action, then pageEvent 3, then openPage, because both earlier calls may rewrite targetPage,
     * as action 19 and leaving page 5 do.
     */
    private static void activate(int page, int actionOff){
        byte type = menuData[actionOff + 1];
        if (type >= 0) {
            if (type == 8) {
                actionOff = itemsOffset + (selected << 2);
                type = menuData[actionOff + 1];
            }
            int id = menuData[actionOff + 3] & 255;
            if (type == 3) {
                targetPage = menuData[actionOff + 2];
                action(page, id, 0, 0);
                pageEvent(page, 3);
                // Sound 2 plays only when SoundManager.hasMidi is false.
                if (!SoundManager.hasMidi()) {
                    SoundManager.playSound(2, false);
                }
                openPage(targetPage, page);
            } else {
                action(page, id, 0, 0);
                if (!SoundManager.hasMidi()) {
                    SoundManager.playSound(2, false);
                }
                redraw = 1;
            }
        }
    }

    /**
     * keys is a bit set: 1 and 2 move left and right, 4 and 8 up and down, 16 or 64 run the left
     * action and 32 the right one. The order is cheat tracking, the table grid of page 5, soft
     * actions, horizontal scroll, then either text scrolling or item selection.
     */
    private static void handleKeys(int keys){
        // On page 2 each key press advances the three cheat sequences in game.cheatCodes, which
        // end with -1, and a wrong key restarts that sequence. Completing sequence 0 unlocks every
        // table in every city.
        if (currentPage == 2 && keys != 0) {
            for (int i = 0; i < 3; i++) {
                if (keys == game.cheatCodes[i][game.cheatProgress[i]]) {
                    game.cheatProgress[i]++;
                    if (game.cheatCodes[i][game.cheatProgress[i]] == -1) {
                        SoundManager.playSound(1, false);
                        game.cheatProgress[i] = 0;
                        game.cheatUnlocked[i] = true;
                        if (i == 0) {
                            for (int c = 0; c < 3; c++) {
                                for (int t = 0; t < 10; t++) {
                                    tableState[c][t] = 1;
                                }
                            }
                        }
                    }
                } else {
                    game.cheatProgress[i] = 0;
                }
            }
        }
        pageEvent(currentPage, 5);
        int pageOff = getEntry(currentPage, 2);
        // handleTableKeys returns true on page 5 for any direction key, and this method then
        // returns before the soft actions are checked.
        if (handleTableKeys(currentPage, keys)) {
            return;
        }
        if ((keys & 80) != 0) {
            if (currentPage == 18) {
                if (selected == 3) {
                    activate(currentPage, pageOff + 10);
                }
            } else {
                activate(currentPage, pageOff + 10);
            }
        }
        if ((keys & 32) != 0) {
            activate(currentPage, pageOff + 14);
        }
        int page = getEntry(currentPage, 2);
        if (maxScrollX > 0) {
            if ((keys & 1) != 0) {
                scrollX -= 120;
                if (scrollX < 0) {
                    scrollX = 0;
                }
                redraw = 1;
            }
            if ((keys & 2) != 0) {
                scrollX += 120;
                if (scrollX > maxScrollX) {
                    scrollX = maxScrollX;
                }
                redraw = 1;
            }
        }
        // Pages without items scroll either their wrapped text, a screenful at a time, or the
        // elements of the scroll area by the layout's scroll step.
        if (itemCount == 0) {
            int text = findTextElement(page);
            if (text >= 0) {
                int area = text & 65535;
                int visible = (menuData[area + 17] & 255) / (lineHeight[menuData[area + 13]] + 1);
                if ((keys & 4) != 0 && lineScroll > 0) {
                    // lineScroll stays a multiple of visible: with 9 visible lines of 20, it takes
                    // the values 0, 9 and 18.
                    lineScroll -= visible;
                    redraw = 1;
                }
                if ((keys & 8) != 0 && lineScroll < lineCount - visible) {
                    lineScroll += visible;
                    redraw = 1;
                }
            } else {
                int max = 0;
                int area = getEntry(menuData[page + 2] & 255, 4);
                int areaCount = readInt(area);
                area += 8;
                byte scrollStep = menuData[area - 3];
                byte scrollArea = menuData[area - 2];
                int a = 0;
                while (a < areaCount) {
                    int font = menuData[area + 13] & 255;
                    int height = menuData[area + 17] & 255;
                    int count = menuData[page + 6 + a] & 255;
                    if (a == scrollArea) {
                        // max is the number of elements that do not fit: 12 elements in an area
                        // 100 high with a line height of 10 (9 visible) give 3.
                        max = count - height / (lineHeight[font] + 1);
                        if (max < 0) {
                            max = 0;
                        }
                    }
                    a++;
                    area += 18;
                }
                if ((keys & 4) != 0) {
                    textScroll -= scrollStep;
                    redraw = 1;
                }
                if ((keys & 8) != 0) {
                    textScroll += scrollStep;
                    redraw = 1;
                }
                if (textScroll < 0) {
                    textScroll = 0;
                }
                if (textScroll > max) {
                    textScroll = max;
                }
            }
        } else {
            int item = itemsOffset + (selected << 2);
            // Left and right cycle an option item through its list with wrap, so left from 0 goes
            // to size - 1; action then gets event 1 or 4 with the new index.
            if ((menuData[item + 1] & 255) == 4 || (menuData[item + 1] & 255) == 9) {
                int size = getListSize(menuData[item + 2] & 255);
                int id = menuData[item + 3] & 255;
                if ((keys & 1) != 0) {
                    slots[selected]--;
                    if (slots[selected] < 0) {
                        slots[selected] = size - 1;
                    }
                    action(currentPage, id, 1, slots[selected]);
                    redraw = 1;
                }
                if ((keys & 2) != 0) {
                    slots[selected]++;
                    if (slots[selected] >= size) {
                        slots[selected] = 0;
                    }
                    action(currentPage, id, 4, slots[selected]);
                    redraw = 1;
                }
            }
            int upTarget;
            int downTarget;
            // With wrapAround, moving up from the first item goes to the last and down from the
            // last to the first; otherwise the selection stops at the ends.
            if (wrapAround) {
                upTarget = itemCount - 1;
                downTarget = 0;
            } else {
                upTarget = 0;
                downTarget = itemCount - 1;
            }
            // Page 4 does not move the selection on up or down.
            if ((keys & 12) != 0 && currentPage != 4) {
                if ((keys & 4) != 0) {
                    selected--;
                    if (selected < 0) {
                        selected = upTarget;
                    }
                } else {
                    selected++;
                    if (selected > itemCount - 1) {
                        selected = downTarget;
                    }
                }
                if (selected < firstVisible) {
                    firstVisible = selected;
                }
                // Scrolls until the selected item's bottom, itemY[selected + 1], fits within the
                // area height plus one. With items 28 apart and a height of 100, selecting item 3
                // (bottom 112) moves firstVisible to 1, since 112 - 28 = 84.
                while (itemY[selected + 1] - itemY[firstVisible] > (menuData[itemAreaOffset + 17] & 255) + 1) {
                    firstVisible++;
                }
                redraw = 1;
            }
        }
    }

    /**
     * One frame: painting comes first, so key effects appear on the next call through redraw. A
     * language change reloads menuData after the keys and opens page 2, and a pending startGame
     * starts the match last.
     */
    public static void update(Graphics g, int keys){
        paintPage(g);
        handleKeys(keys);
        if (languageChanged) {
            menuData = null;
            try {
                menuData = game.loadBytes(languageFiles[language], languageFileSizes[language]);
                languageChanged = false;
                openPage(2, 0);
            } catch (Exception ex) {
            }
        }
        if (startGame) {
            startMatch(true);
        }
    }

    /**
     * Writes value into textBuffer from pos using exactly digits places, dropping leading zeros
     * unless leadingZeros is set (the last digit always shows), then an optional space and a 0
     * terminator; returns the end position. Example: 1250 with 7 digits at pos 1 puts 0001250 in
     * digitBuffer, writes 1250 into bytes 1 to 4 and returns 5. Digits above the count are lost.
     * Needs digitBuffer from loadStage stage 5.
     */
    private static int formatNumber(int value, int pos, int digits, boolean space, boolean leadingZeros){
        if (value < 0) {
            textBuffer[pos++] = 45;
            value = -value;
        }
        for (int i = 0; i < digits; i++) {
            digitBuffer[digits - 1 - i] = (byte) (value % 10);
            value /= 10;
        }
        for (int i = 0; i < digits; i++) {
            if (leadingZeros || digitBuffer[i] > 0 || i == digits - 1) {
                textBuffer[pos++] = (byte) (digitBuffer[i] + 48);
                leadingZeros = true;
            }
        }
        if (space) {
            textBuffer[pos++] = 32;
        }
        textBuffer[pos] = 0;
        return pos;
    }

    /**
     * Copies a length-prefixed string from str into textBuffer at pos, optionally adds a space,
     * writes a 0 terminator and returns the end position for formatNumber to continue from.
     * Prefix, digits and terminator must fit the 32-byte buffer.
     */
    private static int copyString(byte[] str, int offset, int pos, boolean space){
        int len = str[offset + 0] & 255;
        len |= (str[offset + 1] & 255) << 8;
        offset += 2;
        for (int n = 0; n < len; n++) {
            textBuffer[pos++] = str[offset++];
        }
        if (space) {
            textBuffer[pos++] = 32;
        }
        textBuffer[pos] = 0;
        return pos;
    }

    /**
     * Big-endian, unlike readInt; only loadSaveData uses it.
     */
    private static int readIntBE(byte[] buf, int offset){
        return (buf[offset + 0] & 255) << 24
                | (buf[offset + 1] & 255) << 16
                | (buf[offset + 2] & 255) << 8
                | (buf[offset + 3] & 255) << 0;
    }

    private static void writeIntBE(byte[] buf, int offset, int value){
        buf[offset + 0] = (byte) ((value >> 24) & 255);
        buf[offset + 1] = (byte) ((value >> 16) & 255);
        buf[offset + 2] = (byte) ((value >> 8) & 255);
        buf[offset + 3] = (byte) ((value >> 0) & 255);
    }

    /**
     * Copies the menu's choices to game and switches the game state, with nextState 4 and state 3.
     * In gameType 0 the play count rises. A money match (matchMode 0) takes the stake now and
     * fixes the payout: stake 250 at odds 5 pays 250 * 10 / 5 = 500, and the opponent's nine stats
     * are copied from its AI profile. A challenge pays 250. recordWin returns the stake after a
     * win.
     */
    private static void startMatch(boolean fromMenu){
        game.matchMode = matchMode;
        game.gameMode = gameType;
        game.challenge = challenge;
        game.city = city;
        if (gameType == 0 && played[city][selectedTable] < 100) {
            played[city][selectedTable]++;
        }
        if (gameType == 0) {
            if (matchMode == 0) {
                money -= stake;
                winnings = stake * 10 / odds;
                for (int i = 0; i < 9; i++) {
                    game.opponentStats[i] = game.aiProfiles[opponent][i];
                }
            } else {
                winnings = 250;
            }
        }
        // Challenges use table style 2; other matches use the style of their city.
        if (matchMode == 1) {
            game.tableStyle = 2;
        } else {
            switch (city) {
                case 0:
                    game.tableStyle = 0;
                    break;
                case 1:
                    game.tableStyle = 3;
                    break;
                case 2:
                    game.tableStyle = 1;
                    break;
                default:
                    break;
            }
        }
        SoundManager.stopCurrent();
        game.nextState = 4;
        game.setState(3);
        startGame = false;
    }

    // event 2: page opened, 3: page left, 5: key handling
    private static void pageEvent(int page, int event){
        if (event == 2) {
            // With a forced language, the last item of page 18 is hidden by reducing itemCount
            // before layoutPage runs.
            if (page == 18 && languageForced) {
                itemCount--;
            }
            if (page == 18) {
                // The three option bits preload the list indexes of page 18's option items.
                slots[0] = options & 1;
                slots[1] = (options >> 1) & 1;
                slots[2] = (options >> 2) & 1;
            }
            if (page == 4) {
                gameType = 0;
            }
            if (page == 13) {
                gameType = 1;
                matchMode = 0;
                city = 0;
                opponent = 0;
                challenge = 0;
            }
            if (page == 14) {
                gameType = 3;
                matchMode = 0;
                city = 0;
                opponent = 0;
                challenge = 0;
            }
            // Popup pages reserve the wider of portrait frame 0 and the opponent's name, and the
            // message wraps in the remaining width minus 4.
            if (page == 6 || page == 7 || page == 9 || page == 10 || page == 8) {
                popupWidth = stringWidth(0, getListEntry(3, opponent));
                if (popupWidth < popupFrames[0]) {
                    popupWidth = popupFrames[0];
                }
            }
            if (page == 6 || page == 7) {
                wrapText(0, getEntry(messageText, 0), 240 - popupWidth - 4);
            }
            if (page == 9) {
                messageText = 71;
                wrapText(0, getEntry(messageText, 0), 240 - popupWidth - 4);
            }
            if (page == 10) {
                messageText = 72;
                wrapText(0, getEntry(messageText, 0), 240 - popupWidth - 4);
            }
            if (page == 8) {
                // Builds string 36 followed by the payout for the first stake, stores it in place
                // in string 38 (writing only the low length byte), then wraps string 38 as the
                // message.
                int pos = copyString(menuData, getEntry(36, 0), 0, false);
                int len = formatNumber(stakes[0] * 10 / odds, pos, 7, false, false);
                int off = getEntry(38, 0);
                menuData[off + 0] = (byte) len;
                System.arraycopy(textBuffer, 0, menuData, off + 2, len);
                messageText = 38;
                wrapText(0, getEntry(messageText, 0), 240 - popupWidth - 4);
            }
        }
        if (event == 3) {
            if (page == 18) {
                options = slots[0] & 1 | (slots[1] & 1) << 1 | (slots[2] & 1) << 2;
            }
            if (page == 4) {
                city = slots[0];
            }
            // Leaving page 5 for any page other than 4 chooses the next page. A locked table goes
            // to 9, a money table with less than 200 in the bank to 10, and an affordable money
            // table to 7 after odds and stakes are set; a challenge table keeps the item's target.
            if (page == 5 && targetPage != 4) {
                if (tableState[city][selectedTable] == 0) {
                    opponent = opponentIndex[city][selectedTable];
                    targetPage = 9;
                } else {
                    opponent = opponentIndex[city][selectedTable];
                    if (isChallenge[city][selectedTable] == 0) {
                        matchMode = 0;
                        if (money < 200) {
                            targetPage = 10;
                        } else {
                            targetPage = 7;
                            // Odds fall by one per two plays and rise by one per win, held in 1 to
                            // 9: 4 plays and 1 win give 5 - 2 + 1 = 4.
                            int newOdds = 5 - played[city][selectedTable] / 2 + won[city][selectedTable];
                            if (newOdds < 1) {
                                newOdds = 1;
                            }
                            if (newOdds > 9) {
                                newOdds = 9;
                            }
                            odds = newOdds;
                            // The stakes are a quarter, a half and all of half the bankroll, each
                            // rounded down to a multiple of 25: money 1000 gives 125, 250 and 500.
                            int bank = money / 2;
                            if (bank > 9999999) {
                                bank = 9999999;
                            }
                            stakes[0] = (bank >> 2) / 25 * 25;
                            stakes[1] = (bank >> 1) / 25 * 25;
                            stakes[2] = bank / 25 * 25;
                            for (int i = 0; i < 3; i++) {
                                // '$' prefix
                                textBuffer[0] = 36;
                                int len = formatNumber(stakes[i], 1, 7, false, false);
                                // Each stake text overwrites one string of list 6 in menuData,
                                // with the low length byte updated.
                                int off = getListEntry(6, i);
                                menuData[off + 0] = (byte) len;
                                System.arraycopy(textBuffer, 0, menuData, off + 2, len);
                            }
                        }
                    } else {
                        matchMode = 1;
                        challenge = challengeIds[city][selectedTable];
                    }
                    // The message is chosen after matchMode is set, because pickOpponentMessage
                    // branches on it.
                    messageText = pickOpponentMessage();
                }
            }
            // Leaving the stake page fixes the stake from the chosen option index.
            if (page == 8) {
                stake = stakes[slots[0]];
            }
        }
    }

    // event 0: item activated, 1 / 4: option value changed left / right
    private static void action(int page, int id, int event, int value){
        if (event == 0) {
            // Action 27 stops playback, saves and switches the game to state 7.
            if (id == 27) {
                SoundManager.stopCurrent();
                saveData();
                game.setState(7);
            }
            if (id == 11) {
                startGame = true;
            }
            if (id == 6) {
                // A skip count of 0 to 15 selects the (skip + 1)-th unlocked challenge table in
                // the chosen city, cycling round the ten tables as often as needed. With tables 0
                // and 3 eligible and skip 2, the picks run 0, 3, 0, so table 0 is used.
                int skip = game.random.nextInt() & 15;
                int randomCity = (game.random.nextInt() & 65535) % 3;
                int table = -1;
                int t = 0;
                // pick a random unlocked challenge table in the chosen city
                while (skip >= 0) {
                    if (tableState[randomCity][t] != 0 && isChallenge[randomCity][t] != 0) {
                        table = t;
                        skip--;
                    }
                    if (++t > 9) {
                        t = 0;
                    }
                }
                gameType = 2;
                matchMode = 1;
                city = randomCity;
                opponent = 0;
                challenge = challengeIds[randomCity][table];
                startGame = true;
            }
            if (id == 21) {
                city = 0;
                startGame = true;
            }
            if (id == 22) {
                city = 1;
                startGame = true;
            }
            if (id == 23) {
                city = 2;
                startGame = true;
            }
            if (id == 24) {
                city = 0;
                startGame = true;
            }
            if (id == 25) {
                city = 1;
                startGame = true;
            }
            if (id == 26) {
                city = 2;
                startGame = true;
            }
            // Action 19 redirects navigation to page 12 once after a city has been completed.
            if (id == 19 && cityCompleted) {
                targetPage = 12;
                cityCompleted = false;
            }
            // Actions 1 to 5 choose a language; update reloads the strings in the same frame,
            // after key handling.
            if (id >= 1 && id <= 5) {
                language = id - 1;
                languageChanged = true;
            }
            if (id >= 28 && id <= 33) {
                // Writes 44 + (id - 28) into the string index of element 1 on page 17, choosing
                // which of six strings it shows.
                int off = getEntry(17, 2);
                menuData[off + 18 + 0 + 4] = (byte) (44 + (id - 28));
            }
        }
        if (event == 1 || event == 4) {
            // Changing the stake option recomputes the payout line for the new stake, as opening
            // page 8 does for the first one.
            if (id == 17) {
                int pos = copyString(menuData, getEntry(36, 0), 0, false);
                int len = formatNumber(stakes[slots[0]] * 10 / odds, pos, 7, false, false);
                int off = getEntry(38, 0);
                menuData[off + 0] = (byte) len;
                System.arraycopy(textBuffer, 0, menuData, off + 2, len);
                messageText = 38;
                wrapText(0, getEntry(messageText, 0), 240 - popupWidth - 4);
            }
            // Option 34 sets sound: index 0 enables it and plays a cue or restarts the menu music,
            // and any other index disables it and stops MIDI playback.
            if (id == 34) {
                SoundManager.setSoundEnabled(slots[0] == 0);
                if (!SoundManager.hasMidi()) {
                    if (slots[0] == 0) {
                        SoundManager.playSound(2, false);
                    }
                } else if (slots[0] == 0) {
                    SoundManager.playMidi(0, false);
                } else {
                    SoundManager.stopCurrent();
                }
            }
        }
    }

    // Moves the cursor over the triangle of tables on the table selection page.
    private static boolean handleTableKeys(int page, int keys){
        boolean handled = false;
        switch (page) {
            case 5: {
                int rowStart;
                int rowLength;
                // Tables form rows 0-3, 4-6, 7-8 and 9 from the bottom. drawSpecial draws each row
                // with the higher index on the left, so left raises the index and right lowers it,
                // running on across row ends.
                if (selectedTable < 4) {
                    rowStart = 0;
                    rowLength = 4;
                } else if (selectedTable < 7) {
                    rowStart = 4;
                    rowLength = 3;
                } else if (selectedTable < 9) {
                    rowStart = 7;
                    rowLength = 2;
                } else {
                    rowStart = 9;
                    rowLength = 1;
                }
                if ((keys & 1) != 0) {
                    if (selectedTable < 9) {
                        selectedTable++;
                    }
                    redraw = 1;
                }
                if ((keys & 2) != 0) {
                    if (selectedTable > 0) {
                        selectedTable--;
                    }
                    redraw = 1;
                }
                if ((keys & 4) != 0) {
                    // Up maps the position within the row proportionally into the row above: table
                    // 2 in row 0 to 3 gives 4 + 2 * 3 / 4 = 5; results past 9 are clamped.
                    selectedTable = rowStart + rowLength + (selectedTable - rowStart) * (rowLength - 1) / rowLength;
                    if (selectedTable > 9) {
                        selectedTable = 9;
                    }
                    redraw = 1;
                }
                if ((keys & 8) != 0) {
                    // Down maps into the row below, clamped at 0: table 5 gives 0 + 1 * 4 / 3 = 1,
                    // and any bottom-row table goes to 0.
                    selectedTable = rowStart - (rowLength + 1) + (selectedTable - rowStart) * (rowLength + 1) / rowLength;
                    if (selectedTable < 0) {
                        selectedTable = 0;
                    }
                    redraw = 1;
                }
                if ((keys & 15) != 0) {
                    handled = true;
                }
                break;
            }
            default:
                break;
        }
        return handled;
    }

    /**
     * Called for each page before its areas are drawn; it draws nothing.
     */
    private static void drawPageExtras(Graphics g, int page){}

    // Draws page elements with a special type; returns 1 when the normal drawing is replaced.
    private static int drawSpecial(Graphics g, int page, int type, int text, int x, int y, boolean isSelected){
        int result = 0;
        switch (type) {
            case 7:
                // Type 7 shows the image of the city chosen in option slot 0, centred on the
                // screen.
                g.drawImage(cityImages[slots[0]], 120, y, 17);
                result = 1;
                break;
            case 9: {
                int startX = x;
                int rowY = y;
                // Type 9 draws the ten tables of city as a triangle: table 9 alone on the top row,
                // then rows of 2, 3 and 4 cells, each row centred on x with indexes falling from
                // left to right.
                int table = 9;
                for (int row = 0; row < 4; row++) {
                    byte size = progressFrames[1];
                    int cellX = x - row * ((size + 4) / 2) - size / 2;
                    for (int col = 0; col < row + 1; col++) {
                        // progressFrames holds four bytes per frame (width, height, source x,
                        // source y): frame 0 locked, 1 unlocked challenge, 2 unlocked money table.
                        // The frame at byte 12 is laid centred over beaten tables.
                        int frame;
                        if (tableState[city][table] != 0) {
                            if (isChallenge[city][table] == 0) {
                                frame = 2;
                            } else {
                                frame = 1;
                            }
                        } else {
                            frame = 0;
                        }
                        int frameOff = frame << 2;
                        g.setClip(cellX, rowY, progressFrames[frameOff + 0], progressFrames[frameOff + 1]);
                        g.drawImage(progressImage, cellX - (progressFrames[frameOff + 2] & 255), rowY - (progressFrames[frameOff + 3] & 255), 20);
                        if (tableState[city][table] == 2) {
                            int tick = 12;
                            int tickX = cellX + (progressFrames[0] - progressFrames[tick + 0] >> 1);
                            int tickY = rowY + (progressFrames[1] - progressFrames[tick + 1] >> 1);
                            g.setClip(tickX, tickY, progressFrames[tick + 0], progressFrames[tick + 1]);
                            g.drawImage(progressImage, tickX - (progressFrames[tick + 2] & 255), tickY - (progressFrames[tick + 3] & 255), 20);
                        }
                        if (table == selectedTable) {
                            // The 47-pixel cursor image is centred on the selected cell.
                            g.setClip(cellX - (47 - size) / 2, rowY - (47 - size) / 2, 47, 47);
                            g.drawImage(progressCursor, cellX - (47 - size) / 2, rowY - (47 - size) / 2, 20);
                        }
                        cellX += size + 4;
                        table--;
                    }
                    rowY += size + 4;
                }
                result = 1;
                break;
            }
            case 10:
                drawString(g, getListEntry(4, challenge), x, y, 17);
                result = 1;
                break;
            case 12: {
                int pos = copyString(menuData, getEntry(35, 0), 0, false);
                int len = formatNumber(money, pos, 7, false, false);
                drawBytes(g, textBuffer, 0, len, x, y, 17);
                result = 1;
                break;
            }
            case 13:
                // Type 13 shows the city name for money matches, and for challenges the prefix
                // string 36 followed by 250.
                if (matchMode != 1) {
                    drawString(g, getListEntry(2, city), x, y, 17);
                } else {
                    int len = formatNumber(250, copyString(menuData, getEntry(36, 0), 0, false), 7, false, false);
                    drawBytes(g, textBuffer, 0, len, x, y, 17);
                }
                result = 1;
                break;
            case 15: {
                // Type 15 draws a one-pixel line across the top of the clip, the opponent's name
                // centred in the reserved width and the opponent's portrait frame below it, and
                // returns 0.
                g.fillRect(0, g.getClipY(), 240, 1);
                int midX = x + popupWidth / 2;
                drawString(g, getListEntry(3, opponent), midX, y + popupFrames[1], 17);
                int frameOff = opponent << 2;
                int portraitX = midX - popupFrames[frameOff + 0] / 2;
                g.setClip(portraitX + 1, y, popupFrames[frameOff + 0], popupFrames[frameOff + 1]);
                g.drawImage(popupImage, portraitX + 1 - (popupFrames[frameOff + 2] & 255), y - (popupFrames[frameOff + 3] & 255), 20);
                break;
            }
            case 16:
            case 18: {
                // Types 16 and 18 draw the wrapped message to the right of the portrait, starting
                // one line above y, and return 0.
                int off = getEntry(messageText, 0);
                int textX = x + (popupWidth + 2);
                int textY = y - lineHeight[0];
                for (int i = 0; i < lineCount; i++) {
                    int len = slots[2 + i];
                    if ((len & 65536) != 0) {
                        len = (len & 65535) - 1;
                    }
                    drawBytes(g, menuData, off + 2, len, textX, textY, 20);
                    off += slots[2 + i] & 65535;
                    textY += lineHeight[0] + 1;
                }
                break;
            }
            case 20: {
                int pos = copyString(menuData, getEntry(37, 0), 0, false);
                int len = formatNumber(winnings, pos, 7, false, false);
                drawBytes(g, textBuffer, 0, len, x, y, 17);
                result = 1;
                break;
            }
            default:
                break;
        }
        return result;
    }

    /**
     * Credits a won match in gameType 0. A money match returns the stake taken by startMatch and
     * adds the winnings, so stake 250 at odds 5 turns 750 into 1500; a challenge adds 250.
     * cityCompleted is set only when this win beats the last of the city's ten tables for the
     * first time.
     */
    public static void recordWin(){
        cityCompleted = false;
        if (gameType == 0) {
            if (matchMode == 0) {
                money += stake;
            }
            money += winnings;
            if (money > 9999999) {
                money = 9999999;
            }
            if (won[city][selectedTable] < 100) {
                won[city][selectedTable]++;
            }
            int beaten = 0;
            for (int t = 0; t < 10; t++) {
                if (t != selectedTable && tableState[city][t] == 2) {
                    beaten++;
                }
            }
            if (beaten == 9 && tableState[city][selectedTable] != 2) {
                cityCompleted = true;
            }
            tableState[city][selectedTable] = 2;
        }
    }

    /**
     * Picks one of three variants: strings 73 to 75 for challenges. For money matches the win
     * percentage won * 100 / (played + 1) selects 76 to 78 below 40, 79 to 81 below 70, and 82 to
     * 84 otherwise. Example: 3 wins in 5 plays give 300 / 6 = 50, so 79 to 81.
     */
    private static int pickOpponentMessage(){
        int variant = (game.random.nextInt() & 255) % 3;
        int text;
        if (matchMode == 0) {
            int ratio = won[city][selectedTable] * 100 / (played[city][selectedTable] + 1);
            if (ratio < 40) {
                text = 76 + variant;
            } else if (ratio < 70) {
                text = 79 + variant;
            } else {
                text = 82 + variant;
            }
        } else {
            text = 73 + variant;
        }
        return text;
    }

    /**
     * Returns 1 when money exceeds the tier's requirement and every table of the tier is beaten.
     * Tier 0 is tables 0 to 3 above 3000, tier 1 tables 4 to 6 above 7000, tier 2 tables 7 and 8
     * above 12000, and tier 3 table 9 above 18000; tier 4 and up returns 0.
     */
    private static int isTierComplete(int cityIndex, int tier){
        int complete = 0;
        if (tier < 4) {
            int first;
            int count;
            int required;
            switch (tier) {
                case 1:
                    first = 4;
                    count = 3;
                    required = 7000;
                    break;
                case 2:
                    first = 7;
                    count = 2;
                    required = 12000;
                    break;
                case 3:
                    first = 9;
                    count = 1;
                    required = 18000;
                    break;
                default:
                    first = 0;
                    count = 4;
                    required = 3000;
                    break;
            }
            if (money > required) {
                complete = 1;
                for (int t = first; t < first + count; t++) {
                    if (tableState[cityIndex][t] != 2) {
                        complete = 0;
                    }
                }
            }
        }
        return complete;
    }

    /**
     * Raises the locked tables of the tier to unlocked and leaves beaten ones as they are; a tier
     * of 4 or more changes nothing, so completing tier 3 opens no further tables.
     */
    private static void unlockTier(int cityIndex, int tier){
        if (tier < 4) {
            int first;
            int count;
            switch (tier) {
                case 1:
                    first = 4;
                    count = 3;
                    break;
                case 2:
                    first = 7;
                    count = 2;
                    break;
                case 3:
                    first = 9;
                    count = 1;
                    break;
                default:
                    first = 0;
                    count = 4;
                    break;
            }
            for (int t = first; t < first + count; t++) {
                if (tableState[cityIndex][t] == 0) {
                    tableState[cityIndex][t] = 1;
                }
            }
        }
    }

    /**
     * Unlocks the next tier of each city for every complete tier; run at loadStage stage 6 before
     * saving. Newly unlocked tables are not yet beaten, so one pass never chains into a further
     * tier.
     */
    private static void checkUnlocks(){
        int unlocked = 0;
        for (int c = 0; c < 3; c++) {
            for (int tier = 0; tier < 4; tier++) {
                if (isTierComplete(c, tier) != 0) {
                    unlockTier(c, tier + 1);
                    unlocked = 1;
                }
            }
        }
    }

    /**
     * Reads the first record into a 1024-byte buffer: options, money and language as big-endian
     * ints, then 30 bytes each of tableState, played and won (city-major) and 21 shot records, 123
     * bytes in all. Without a store, openRecordStore throws and the defaults stay; a failure
     * midway keeps the fields read so far. Returns 1 when the store opened.
     */
    public static int loadSaveData(){
        RecordStore rs = null;
        int unused = 0;
        try {
            rs = RecordStore.openRecordStore("3dpool2uh", false);
            byte[] buf = new byte[1024];
            rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId(), buf, 0);
            int index = 0;
            options = readIntBE(buf, index);
            index += 4;
            money = readIntBE(buf, index);
            index += 4;
            language = readIntBE(buf, index);
            index += 4;
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 10; j++) {
                    tableState[i][j] = buf[index];
                    index++;
                }
            }
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 10; j++) {
                    played[i][j] = buf[index];
                    index++;
                }
            }
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 10; j++) {
                    won[i][j] = buf[index];
                    index++;
                }
            }
            for (int i = 0; i < 21; i++) {
                game.shotRecords[i] = buf[index];
                index++;
            }
        } catch (Exception e) {
        }
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
            return 1;
        }
        return 0;
    }

    /**
     * Deletes the store and recreates it with one 1024-byte record in the layout loadSaveData
     * reads, so no older record can come ahead of the new one.
     */
    public static void saveData(){
        RecordStore rs = null;
        System.gc();
        byte[] buf = new byte[1024];
        try {
            RecordStore.deleteRecordStore("3dpool2uh");
        } catch (Exception e) {
        }
        int index = 0;
        writeIntBE(buf, index, options);
        index += 4;
        writeIntBE(buf, index, money);
        index += 4;
        writeIntBE(buf, index, language);
        index += 4;
        for (int j = 0; j < 3; j++) {
            for (int i = 0; i < 10; i++) {
                buf[index] = tableState[j][i];
                index++;
            }
        }
        for (int j = 0; j < 3; j++) {
            for (int i = 0; i < 10; i++) {
                buf[index] = played[j][i];
                index++;
            }
        }
        for (int j = 0; j < 3; j++) {
            for (int i = 0; i < 10; i++) {
                buf[index] = won[j][i];
                index++;
            }
        }
        for (int j = 0; j < 21; j++) {
            buf[index] = (byte) game.shotRecords[j];
            index++;
        }
        try {
            rs = RecordStore.openRecordStore("3dpool2uh", true);
            rs.addRecord(buf, 0, 1024);
        } catch (Exception e) {
        }
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Fills a black band across the 240-pixel width and tiles the torn-edge image eight times, 32
     * pixels apart, over its top and bottom edges, starting 4 pixels above each.
     */
    private static void drawStrip(Graphics g, int y, int height){
        g.setGrayScale(0);
        g.fillRect(0, y, 240, height);
        for (int i = 0; i < 8; i++) {
            g.drawImage(tornEdge, i * 32, y - 4, 20);
            g.drawImage(tornEdge, i * 32, y + height - 4, 20);
        }
    }

    // Draws a dialog box and returns the y of its first text line.
    private static int drawDialog(Graphics g, int title, int lines, int leftLabel, int rightLabel){
        g.setClip(0, 0, 240, 300);
        // Height is 4 plus a font-1 line and a pixel per line, plus a font-2 line and 2 for a
        // title: with line heights 12 and 14 and 3 lines, 4 + 39 + 16 = 59, placed at y 120.
        int height = 4 + (lineHeight[1] + 1) * lines;
        if (title >= 0) {
            height += lineHeight[2] + 2;
        }
        int y = (300 - height) / 2;
        // A dialog taller than the screen minus a font-0 line is pinned to y 1 and cut to that
        // height, with the scroll arrows drawn at the bottom centre.
        if (height > 300 - lineHeight[0]) {
            y = 1;
            height = 300 - lineHeight[0];
            g.drawImage(game.scrollArrows, 120, 300, 1 | 32);
        }
        drawStrip(g, y, height);
        g.setGrayScale(255);
        setFont(g, 0);
        // Soft labels come from list 5 and sit at the bottom corners; a negative index omits one.
        if (leftLabel >= 0) {
            drawString(g, getListEntry(5, leftLabel), 2, 299, 32 | 4);
        }
        if (rightLabel >= 0) {
            drawString(g, getListEntry(5, rightLabel), 238, 299, 32 | 8);
        }
        y += 2;
        g.setClip(0, y, 240, height - 2);
        if (title >= 0) {
            setFont(g, 2);
            drawString(g, title, 120, y, 17);
            y += lineHeight[2] + 2;
        }
        // Callers draw the body in font 1 from the returned y.
        setFont(g, 1);
        return y;
    }

    /**
     * Draws the loading banner: string 47 of list 5 in font 2 above a bar filled 120 * progress /
     * 8 pixels wide, with progress clamped to 8, so 4 fills 60.
     */
    public static void drawLoading(Graphics g, int progress){
        g.setClip(0, 0, 240, 300);
        int height = lineHeight[2] + 8;
        int y = (300 - height) / 2;
        drawStrip(g, y, height);
        g.setGrayScale(255);
        g.drawRect(58, y + 2 + lineHeight[2], 123, 5);
        if (progress > 0) {
            if (progress > 8) {
                progress = 8;
            }
            int width = (120 * progress) / 8;
            g.fillRect(60, y + 4 + lineHeight[2], width, 2);
        }
        setFont(g, 2);
        drawString(g, getListEntry(5, 47), 120, y + 2, 17);
    }

    /**
     * Wraps help text 50 + index in font 1 with an 8-pixel margin; drawHelp reads the resulting
     * slots and lineCount, so this must run first for the same index.
     */
    public static void wrapHelp(int index, int width){
        wrapText(1, getEntry(50 + index, 0), width - 8);
    }

    /**
     * Draws help text index in a dialog sized for all its lines plus a record line, starting at
     * line firstLine - 1 (or 0), with left label 44 on the last page and 46 otherwise. The record
     * line joins label 40 of list 5 with game.shotRecords[index] as one or two digits.
     */
    public static void drawHelp(Graphics g, int index, int firstLine, int unused1, int unused2, int unused3, boolean lastPage){
        int title = getListEntry(4, index);
        int leftLabel;
        if (lastPage) {
            leftLabel = 44;
        } else {
            leftLabel = 46;
        }
        int y = drawDialog(g, title, lineCount + 1, leftLabel, -1);
        if (firstLine > 0) {
            firstLine--;
        }
        int textOff = getEntry(50 + index, 0);
        int pos = 0;
        // As in the other wrapped texts, bit 16 is masked off the line lengths, and a line that
        // ends in a newline is drawn without it.
        for (int i = 0; i < firstLine; i++) {
            pos += slots[2 + i] & 65535;
        }
        for (int i = firstLine; i < lineCount; i++) {
            int len = slots[2 + i];
            if ((len & 65536) != 0) {
                len = (len & 65535) - 1;
            }
            drawBytes(g, menuData, textOff + pos + 2, len, 120, y, 17);
            pos += slots[2 + i] & 65535;
            y += lineHeight[1] + 1;
        }
        int label = getListEntry(5, 40);
        int len = menuData[label + 0] & 255 | (menuData[label + 1] & 255) << 8;
        int n;
        for (n = 0; n < len; n++) {
            charBuffer[n] = (char) menuData[label + 2 + n];
        }
        int record = game.shotRecords[index];
        if (record > 9) {
            charBuffer[n] = (char) (record / 10 + 48);
            n++;
        }
        charBuffer[n] = (char) (record % 10 + 48);
        n++;
        drawChars(g, charBuffer, 0, n, 121, y, 17);
    }

    /**
     * Dialog titled by entry title of list 4, showing strings 42 and 43 of list 5 on two centred
     * lines, with left label 45.
     */
    public static void drawConfirm(Graphics g, int title, int unused1, int unused2, int unused3){
        int y = drawDialog(g, getListEntry(4, title), 2, 45, -1);
        drawString(g, getListEntry(5, 42), 120, y, 17);
        int nextY = y + (lineHeight[1] + 1);
        drawString(g, getListEntry(5, 43), 120, nextY, 17);
    }

    /**
     * Lists labels 26 + choices[i] under title 25. The selected one gets two arrows pointing at
     * it, placed half its width plus half a line out from the centre.
     */
    public static void drawChoice(Graphics g, int unused, int selectedIndex, int[] choices, int count){
        int y = drawDialog(g, getListEntry(5, 25), count, 46, -1);
        for (int i = 0; i < count; i++) {
            int label = getListEntry(5, 26 + choices[i]);
            if (i == selectedIndex) {
                int half = (stringWidth(1, label) + lineHeight[1] + 2) / 2;
                drawArrow(g, 120 - half, y + 1, lineHeight[1] - 2, 1);
                drawArrow(g, 120 + half, y + 1, lineHeight[1] - 2, -1);
            }
            drawString(g, label, 120, y, 17);
            y += lineHeight[1] + 1;
        }
    }

    /**
     * Draws entry 46 of list 5 as the left soft label in white font 0.
     */
    public static void drawBackLabel(Graphics g){
        g.setGrayScale(255);
        setFont(g, 0);
        drawString(g, getListEntry(5, 46), 2, 299, 32 | 4);
    }

    /**
     * Draws entry 50 of list 5 as the right soft label in white font 0.
     */
    public static void drawRightLabel(Graphics g){
        g.setGrayScale(255);
        setFont(g, 0);
        drawString(g, getListEntry(5, 50), 238, 299, 32 | 8);
    }

    /**
     * Draws entries 18 and 19 of list 5 as the left and right soft labels.
     */
    public static void drawSoftLabels(Graphics g){
        g.setGrayScale(255);
        setFont(g, 0);
        drawString(g, getListEntry(5, 18), 2, 299, 32 | 4);
        drawString(g, getListEntry(5, 19), 238, 299, 32 | 8);
    }

    /**
     * Draws a strip one font-1 line plus 2 high at y, with the list 5 label centred at x.
     */
    public static void drawBanner(Graphics g, int label, int x, int y){
        drawStrip(g, y, lineHeight[1] + 2);
        g.setGrayScale(255);
        setFont(g, 1);
        drawString(g, getListEntry(5, label), x, y + 1, 17);
    }

    /**
     * Shows six stat pairs over 12 rows: even rows are headings 34 to 39 of list 5, odd rows the
     * two values from game.stats. Each value is prefixed by the first byte of label 51, the digit
     * 1 or 2 and a colon. firstRow skips rows for scrolling; the arrow image shows its lower part
     * at 0 and its upper part at 6.
     */
    public static void drawStats(Graphics g, int firstRow, int unused1, int unused2){
        g.setClip(0, 0, 240, 300);
        int y = drawDialog(g, getListEntry(5, 27), 6, 46, -1);
        // The clip left by drawDialog is saved, so the arrows can be drawn outside it before it is
        // restored.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setClip(0, 0, 240, 300);
        if (firstRow == 0) {
            g.setClip(0, 295, 240, 5);
        } else if (firstRow == 6) {
            g.setClip(0, 289, 240, 6);
        }
        g.drawImage(game.scrollArrows, 120, 289, 17);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        for (int row = 0; row < 12; row++) {
            if (row >= firstRow) {
                if ((row & 1) == 0) {
                    drawString(g, getListEntry(5, 34 + (row >> 1)), 120, y, 17);
                    y += lineHeight[1] + 1;
                } else {
                    int label = getListEntry(5, 51);
                    int first = game.stats[(row >> 1) * 2 + 0];
                    charBuffer[0] = (char) menuData[label + 2];
                    charBuffer[1] = '1';
                    charBuffer[2] = ':';
                    int n = 3;
                    // Values up to 999 print without leading zeros: 105 gives 1, 0, 5 and 7 gives
                    // just 7.
                    if (first > 99) {
                        charBuffer[n] = (char) (first / 100 + 48);
                        n++;
                    }
                    if (first > 9) {
                        charBuffer[n] = (char) (first % 100 / 10 + 48);
                        n++;
                    }
                    charBuffer[n] = (char) (first % 10 + 48);
                    n++;
                    drawChars(g, charBuffer, 0, n, 60, y, 17);
                    int second = game.stats[(row >> 1) * 2 + 1];
                    charBuffer[1] = '2';
                    int m = 3;
                    if (second > 99) {
                        charBuffer[m] = (char) (second / 100 + 48);
                        m++;
                    }
                    if (second > 9) {
                        charBuffer[m] = (char) (second % 100 / 10 + 48);
                        m++;
                    }
                    charBuffer[m] = (char) (second % 10 + 48);
                    m++;
                    drawChars(g, charBuffer, 0, m, 180, y, 17);
                    y += lineHeight[1] + 3;
                }
            }
        }
    }

    /**
     * Like drawChoice, but with the consecutive labels firstLabel to firstLabel + count - 1 and
     * font-0 line spacing.
     */
    public static void drawList(Graphics g, int title, int firstLabel, int count, int selectedIndex){
        int y = drawDialog(g, getListEntry(5, title), count, 46, -1);
        for (int i = 0; i < count; i++) {
            int label = getListEntry(5, firstLabel + i);
            if (i == selectedIndex) {
                int half = (stringWidth(1, label) + lineHeight[1] + 2) / 2;
                drawArrow(g, 120 - half, y + 1, lineHeight[0] - 2, 1);
                drawArrow(g, 120 + half, y + 1, lineHeight[0] - 2, -1);
            }
            drawString(g, label, 120, y, 17);
            y += lineHeight[0] + 1;
        }
    }
}
