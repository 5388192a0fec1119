/*
 * Drives the menus of one running game with key taps and checks the state updateMenu leaves in
 * ResourceLoader. It covers the main menu's selection and scrolling, the sound item in the Options
 * list, the text pages and the score table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
    @BeforeClass
    public static void start() {
        Phone.startIntoMainMenu();
    }

    @After
    public void backToTheMainMenu() {
        // Another list can also have page type 0, so the visible row count tells the main menu
        // apart; one back tap returns to it from any page opened here.
        if (ResourceLoader.menuPage != 0 || ResourceLoader.visibleRows != GameScreens.scriptMenu[2]) {
            Phone.tap(Phone.CLEAR);
        }
        assertEquals(0, ResourceLoader.menuPage);
    }

    @Test
    public void mainMenuMovesWithinItsSixItems() {
        Phone.tap(Phone.UP);
        assertEquals(0, ResourceLoader.scrollTarget);
        Phone.tap(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertEquals("stops on Exit", 5, ResourceLoader.scrollTarget);
        // Six items with five visible rows: selecting row 5 pushes scrollTop to 1.
        assertEquals("Exit scrolled into the five rows", 1, ResourceLoader.scrollTop);
        Phone.tap(Phone.CLEAR);
        // Back does nothing on the main menu, so the selection stays where it was.
        assertEquals("back on the main menu changes nothing", 5, ResourceLoader.scrollTarget);
        Phone.tap(Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.UP);
        assertEquals(0, ResourceLoader.scrollTop);
    }

    @Test
    public void optionsSoundItemTurnsTheSoundQueueOffAndOn() {
        // Item 0 opens scriptIntro, whose first row is the sound item.
        Phone.openMainItem(0);
        assertEquals(GameScreens.scriptIntro[2], ResourceLoader.visibleRows);
        Phone.tap(Phone.SELECT);
        assertEquals("sound off", 1, ResourceLoader.optionIndex);
        GameAssets.queueSound(7);
        // While sound is off, queueSound leaves the queue at -1.
        assertEquals(-1, GameAssets.queuedSound);
        Phone.tap(Phone.SELECT);
        assertEquals("sound on", 0, ResourceLoader.optionIndex);
        GameAssets.queueSound(7);
        assertTrue(GameAssets.queuedSound == 7 || GameAssets.playingSound == 7);
        // The list's second row returns to the main menu.
        Phone.tap(Phone.DOWN, Phone.SELECT);
        assertEquals("Back", GameScreens.scriptMenu[2], ResourceLoader.visibleRows);
    }

    @Test
    public void helpAndAboutPagesScrollToTheirEndAndGoBack() {
        // Item 17 opens scriptSplash, a text page.
        Phone.openMainItem(17);
        assertEquals(1, ResourceLoader.menuPage);
        Phone.tap(Phone.UP);
        assertEquals(0, ResourceLoader.scrollTop);
        int last = -1;
        // Taps down until scrollTop stops changing, which happens at rows - visibleRows.
        while (last != ResourceLoader.scrollTop) {
            last = ResourceLoader.scrollTop;
            Phone.tap(Phone.DOWN);
        }
        assertTrue("the help text is longer than five rows", last > 0);
        Phone.tap(Phone.SELECT);
        assertEquals("select does nothing on a text page", 1, ResourceLoader.menuPage);
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(0, ResourceLoader.menuPage);
        Phone.openMainItem(2);
        assertEquals(1, ResourceLoader.menuPage);
        Phone.tap(Phone.CLEAR);
        assertEquals(0, ResourceLoader.menuPage);
    }

    @Test
    public void scoreTableScrollsOverItsEightRows() {
        // Item 16 opens scriptNameEntry, which is the score table.
        Phone.openMainItem(16);
        assertEquals(2, ResourceLoader.menuPage);
        Phone.tap(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        // Eight rows with five visible: four downs reach the largest scrollTop, 3, and select on
        // this page then changes nothing.
        assertEquals("rows 4 to 8 shown", 3, ResourceLoader.scrollTop);
        Phone.tap(Phone.SELECT);
        assertEquals(2, ResourceLoader.menuPage);
        assertEquals(3, ResourceLoader.scrollTop);
    }
}
