/*
 * Loads the game's texts from texts.txt as one trimmed string per line, picks a small bold
 * proportional font, keeps an eight-row high-score table in the "highscores" record store, and
 * runs the menu pages laid out in the class comment. init must run before any menu call, because
 * openMenu and drawMenu read texts and font. openMenu fixes the script, the page type and the
 * number of visible rows. updateMenu then moves the selection or the scroll position from key
 * taps, and through selectItem it opens other scripts held by GameScreens or sets that class's
 * flags. drawMenu paints the rows from scrollTop up to scrollTop + visibleRows.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Resources, texts, font, high scores, random numbers and the menu pages. A page script is
 * {page type, top y, visible rows, items...}: type 0 is a list of text indices, type 1 a text
 * page whose item is the text to wrap, type 2 the high-score table.
 */
final public class ResourceLoader
{
    /**
     * Indexed by the text indices found in page scripts and in selectItem. When texts.txt cannot
     * be read it keeps its previous value, which starts as null.
     */
    public static String[]      texts;
    public static Font          font;
    /**
     * Paired by index with highScoreNames; row i is drawn as rank i + 1.
     */
    public static short[]       highScores;
    public static String[]      highScoreNames;
    // 0 while sound is on; texts[5 + optionIndex] names the sound item
    public static int           optionIndex;
    /**
     * Page type copied from byte 0 of the open script: 0 is a list, 1 a text page, 2 the score
     * table.
     */
    public static int           menuPage;
    public static int           visibleRows;
    /**
     * First row drawn; on a list, updateMenu moves it only to keep scrollTarget in view.
     */
    public static int           scrollTop;
    /**
     * On a list this is the selected row; on text and score pages updateMenu keeps it equal to
     * scrollTop.
     */
    public static int           scrollTarget;
    /**
     * Compared by identity with the scripts in GameScreens to decide what back and Exit do.
     */
    private static byte[]       menuScript;
    private static String       menuTitle;
    /**
     * Wrapped lines of the open text page, null for the other page types.
     */
    private static String[]     pageLines;
    private static Random       random = new Random();

    public static void init()
    {
        try
        {
            // Splits on '\n' and trims each piece, which also drops a '\r' before the newline. The
            // rest after the last newline is added too, so "a\nb\n" gives three entries, the last
            // one empty. A missing file makes readResource return null, new String then throws,
            // and the catch below swallows it.
            String all = new String(readResource("texts.txt"), "UTF-8");
            Vector lines = new Vector();
            int start = 0;
            for(int end; (end = all.indexOf('\n', start)) != -1; start = end + 1)
                lines.addElement(all.substring(start, end).trim());
            lines.addElement(all.substring(start).trim());
            texts = new String[lines.size()];
            lines.copyInto(texts);
        }
        catch(Exception e) { }
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        highScores = new short[8];
        highScoreNames = new String[8];
        try
        {
            // Passing true creates the store when it does not exist yet.
            RecordStore store = RecordStore.openRecordStore("highscores", true);
            if(store.getNumRecords() > 0)
            {
                // Only record 1 is read. It holds eight pairs of a UTF name and a short score, the
                // layout storeHighScores writes.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                for(int i = 0; i < 8; i++)
                {
                    highScoreNames[i] = in.readUTF();
                    highScores[i] = in.readShort();
                }
            }
            store.closeRecordStore();
        }
        catch(Exception e) { }
        // An empty store, or a record that ends early, leaves the last name null. In that case all
        // eight rows are replaced, not only the missing ones, with names "Player" and scores
        // falling by 50 from 400; row 7 gets 400 - 7 * 50 = 50.
        if(highScoreNames[7] == null)
            for(int i = 0; i < 8; i++)
            {
                highScoreNames[i] = "Player";
                highScores[i] = (short)(400 - i * 50);
            }
    }

    /**
     * The bytes of /name in the MIDlet jar, or null when it is missing.
     */
    public static byte[] readResource(String name)
    {
        try
        {
            // The leading slash makes the name absolute within the jar.
            InputStream in = ResourceLoader.class.getResourceAsStream("/" + name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Copies in 1024-byte chunks until read returns -1, so a resource of any length is
            // read whole.
            for(int n; (n = in.read(buffer)) != -1; )
                out.write(buffer, 0, n);
            in.close();
            return out.toByteArray();
        }
        catch(Exception e)
        {
            // Also reached when the resource is missing: getResourceAsStream gives null and
            // in.read throws.
            return null;
        }
    }

    /**
     * Saves the table in the layout init reads; any exception while writing or storing is
     * swallowed.
     */
    public static void storeHighScores()
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for(int i = 0; i < 8; i++)
            {
                out.writeUTF(highScoreNames[i]);
                out.writeShort(highScores[i]);
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("highscores", true);
            // In a new store the first added record gets id 1, the id that init and later saves
            // use.
            if(store.getNumRecords() == 0)
                store.addRecord(data, 0, data.length);
            else
                store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
        }
        catch(Exception e) { }
    }

    /**
     * Both bounds are included.
     */
    public static int randomRange(int lo, int hi)
    {
        // nextInt(hi - lo + 1) yields 0 to hi - lo, so lo 3 and hi 5 give 3, 4 or 5. hi must not
        // be below lo, or the bound is not positive and nextInt throws.
        return lo + random.nextInt(hi - lo + 1);
    }

    /**
     * Clears the page and both scroll values, so a later openMenu call even without resetScroll
     * starts on row 0.
     */
    public static void resetMenu()
    {
        menuScript = null;
        menuTitle = null;
        pageLines = null;
        menuPage = 0;
        visibleRows = 0;
        scrollTop = 0;
        scrollTarget = 0;
    }

    /**
     * With resetScroll set the page starts at its first row. A text page is wrapped into lines here.
     */
    public static void openMenu(byte[] script, boolean resetScroll, String title, int titleIndex)
    {
        menuScript = script;
        menuTitle = title;
        // Script header: byte 0 is the page type, byte 1 the top y used by drawMenu, byte 2 the
        // number of visible rows, and items start at byte 3.
        menuPage = script[0];
        visibleRows = script[2];
        // Without resetScroll, the previous page's selection and scroll position carry over.
        if(resetScroll)
            scrollTop = scrollTarget = 0;
        pageLines = null;
        if(menuPage == 1)
        {
            Vector lines = new Vector();
            String line = "";
            // For a text page, byte 3 is the text index. The appended space lets indexOf find the
            // last word as well.
            String text = texts[script[3]] + " ";
            for(int start = 0, end; (end = text.indexOf(' ', start)) != -1; start = end + 1)
            {
                String word = text.substring(start, end);
                // Greedy fill: a word joins the line unless the line already has a word and the
                // joined width would exceed 120 pixels, so a single word wider than 120 still gets
                // a line of its own. If "aa bb" is 100 wide and "aa bb cc" is 130 wide, the lines
                // are "aa bb" and "cc".
                if(line.length() > 0 && font.stringWidth(line + " " + word) > 120)
                {
                    lines.addElement(line);
                    line = word;
                }
                else
                    line = line.length() > 0 ? line + " " + word : word;
            }
            // The last line is added even when it is empty, so an empty text gives one blank line.
            lines.addElement(line);
            pageLines = new String[lines.size()];
            lines.copyInto(pageLines);
        }
    }

    private static int rowCount()
    {
        // A list has one row per byte after the three header bytes, so a 9-byte script has 6 rows;
        // the score table has one row per score.
        if(menuPage == 0)
            return menuScript.length - 3;
        return menuPage == 1 ? pageLines.length : highScores.length;
    }

    /**
     * Up and down move the selection of a list or scroll a page, select acts on the selected
     * item, and the right soft key or clear goes back.
     */
    public static void updateMenu()
    {
        int rows = rowCount();
        if(GameScreen.anyTapped(GameScreen.keysUp))
        {
            // Up and down keep a list selection within 0..rows - 1 and a page's scrollTop within
            // 0..rows - visibleRows. For example, 8 score rows with 5 visible stop at scrollTop 3,
            // and a page shorter than visibleRows never scrolls down.
            if(menuPage == 0 && scrollTarget > 0)
                scrollTarget--;
            else if(menuPage != 0 && scrollTop > 0)
                scrollTarget = --scrollTop;
        } else
        if(GameScreen.anyTapped(GameScreen.keysDown))
        {
            if(menuPage == 0 && scrollTarget < rows - 1)
                scrollTarget++;
            else if(menuPage != 0 && scrollTop < rows - visibleRows)
                scrollTarget = ++scrollTop;
        } else
        if(GameScreen.anyTapped(GameScreen.keysFire))
        {
            // The value passed on is the item's text index, not its row.
            if(menuPage == 0)
                selectItem(menuScript[3 + scrollTarget]);
        } else
        if(GameScreen.isTapped(13) || GameScreen.isTapped(20))
        {
            // Back from the retry script resumes play, and from the main menu it does nothing.
            // From any other script it reopens the main menu on its first row.
            if(menuScript == GameScreens.scriptRetry)
                GameScreens.paused = false;
            else if(menuScript != GameScreens.scriptMenu)
                openMenu(GameScreens.scriptMenu, true, null, 0);
        }
        // A list keeps its selected row among the visible ones.
        if(menuPage == 0)
        {
            if(scrollTarget < scrollTop)
                scrollTop = scrollTarget;
            // With 5 visible rows and the selection moving from 4 to 5, scrollTop becomes 5 - 5 +
            // 1 = 1.
            if(scrollTarget >= scrollTop + visibleRows)
                scrollTop = scrollTarget - visibleRows + 1;
        }
    }

    /**
     * Actions are chosen by text index, so a given text does the same thing in every script;
     * indices not listed here are ignored.
     */
    private static void selectItem(int item)
    {
        switch(item)
        {
        case 3:
            GameScreens.menuActive = false;
            break;
        case 16:
            openMenu(GameScreens.scriptNameEntry, true, texts[16], 16);
            break;
        case 0:
            openMenu(GameScreens.scriptIntro, true, null, 0);
            break;
        case 17:
            openMenu(GameScreens.scriptSplash, true, null, 0);
            break;
        case 2:
            openMenu(GameScreens.scriptLogo, true, null, 0);
            break;
        case 11:
            openMenu(GameScreens.scriptMenu, true, null, 0);
            break;
        case 4:
            // Exit leaves the program from the main menu and only the round from the pause menu.
            if(menuScript == GameScreens.scriptMenu)
                GameScreens.running = false;
            GameScreens.menuActive = false;
            break;
        case 12:
            GameScreens.paused = false;
            break;
        case 5:
        case 6:
            // Items 5 and 6 both flip optionIndex between 0 and 1, whichever of the two texts is
            // showing.
            optionIndex = 1 - optionIndex;
            break;
        }
    }

    public static void drawMenu(Graphics g)
    {
        int y = menuScript[1];
        // Rows sit one pixel further apart than the font height.
        int rowHeight = font.getHeight() + 1;
        // The title is centred on x 64 and sits one row plus 4 pixels above the first row, whose y
        // comes from script byte 1.
        if(menuTitle != null)
            drawText(g, menuTitle, -7055096, -529442, 64 - (font.stringWidth(menuTitle) >> 1), y - rowHeight - 4, font);
        int rows = rowCount();
        // Stops at whichever comes first, the last row or the last visible one.
        for(int row = scrollTop; row < rows && row < scrollTop + visibleRows; row++)
        {
            if(menuPage == 0)
            {
                int item = menuScript[3 + row];
                // Both sound items show texts[5 + optionIndex], so the label follows the setting
                // rather than the script byte.
                String s = texts[item == 5 || item == 6 ? 5 + optionIndex : item];
                int x = 64 - (font.stringWidth(s) >> 1);
                // The selected row swaps its text and outline colours.
                if(row == scrollTarget)
                    drawText(g, s, -529442, -7055096, x, y, font);
                else
                    drawText(g, s, -7055096, -529442, x, y, font);
            } else
            if(menuPage == 1)
            {
                drawText(g, pageLines[row], -7055096, -529442, 4, y, font);
            } else
            {
                drawScoreRow(g, row, y);
            }
            y += rowHeight;
        }
    }

    /**
     * One row of the high-score table: rank, name and score.
     */
    public static void drawScoreRow(Graphics g, int row, int y)
    {
        // The rank ends where the name starts, at x 23, and the score ends at x 119. The space in
        // front of the score turns the short into a string.
        drawTextRight(g, (row + 1) + ".", -7055096, -529442, 23, y, font);
        drawText(g, highScoreNames[row], -7055096, -529442, 23, y, font);
        drawTextRight(g, " " + highScores[row], -7055096, -529442, 119, y, font);
    }

    /**
     * Draws s with its top left at x, y, outlined one pixel around in the outline colour.
     */
    public static void drawText(Graphics g, String s, int colour, int outline, int x, int y, Font f)
    {
        g.setFont(f);
        g.setColor(outline);
        // Nine offset copies in the outline colour, the centre one included, form a one-pixel
        // border before the text itself is drawn on top.
        for(int dx = -1; dx <= 1; dx++)
            for(int dy = -1; dy <= 1; dy++)
                g.drawString(s, x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
        g.setColor(colour);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * As drawText, with the right edge at x.
     */
    public static void drawTextRight(Graphics g, String s, int colour, int outline, int x, int y, Font f)
    {
        // Subtracting the width puts the text's right edge at x.
        drawText(g, s, colour, outline, x - f.stringWidth(s), y, f);
    }
}
