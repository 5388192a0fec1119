/*
 * Plays real rounds in the emulator. Before each test, main-menu item 3 starts a round and the
 * test waits for state 4 unpaused; after each test, an unfinished round is ended by emptying the
 * clock and the test waits for the main menu again. targetInView and behindBlocker scan the sprite
 * list by flag bits so the sight can be aimed at a free, moving target. The tests cover a hit and
 * its popup, panning at the screen edge, the eight-shell magazine, the pause menu and entering a
 * new high score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class RoundTest {
    @BeforeClass
    public static void start() {
        Phone.startIntoMainMenu();
    }

    @Before
    public void play() {
        Phone.openMainItem(3);
        Phone.waitFor(() -> GameScreens.stateIndex == 4 && !GameScreens.paused, 5000);
    }

    @After
    public void endTheRound() {
        if (GameScreens.stateIndex == 4) {
            GameScreens.score = 0;
            GameScreens.timeLeft = 0;
        }
        Phone.waitFor(() -> GameScreens.stateIndex == 3 && GameScreens.menuActive, 5000);
    }

    /** A target flying fully in view, away from the blockers, with its hit box centre. */
    private static GameSprite targetInView(int[] centre) {
        for (GameSprite spr = GameSprite.head; spr != null; spr = spr.nextInList) {
            // Hit-box centre on screen; for example, screenX 40, offsetX 2, hitLeft 0 and hitRight
            // 10 give x 47.
            int x = spr.screenX + spr.offsetX + (spr.hitLeft + spr.hitRight) / 2;
            int y = spr.screenY + spr.offsetY + (spr.hitTop + spr.hitBottom) / 2;
            // Masking with 0x410 and expecting 0x400 means bit 0x400 is set and the pressed bit
            // 0x10 is clear. The sprite must also be moving sideways and sit well inside the
            // 128-wide view.
            if ((spr.flags & 0x410) == 0x400 && spr.onScreen && spr.velX != 0 && x > 10 && x < 118 && y > 4 && y < 60
                    && !behindBlocker(x, y)) {
                centre[0] = x;
                centre[1] = y;
                return spr;
            }
        }
        return null;
    }

    private static boolean behindBlocker(int x, int y) {
        for (GameSprite spr = GameSprite.head; spr != null; spr = spr.nextInList) {
            // Sprites with flag 0x800 count as blockers, and their hit box is widened by 2 pixels
            // on each side as a margin.
            if ((spr.flags & 0x800) != 0 && x >= spr.screenX + spr.hitLeft - 2 && x <= spr.screenX + spr.hitRight + 2
                    && y >= spr.screenY + spr.hitTop - 2 && y <= spr.screenY + spr.hitBottom + 2) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void shotTargetScoresShowsItsNumberFallsAndComesBack() {
        int[] centre = new int[2];
        GameSprite target = null;
        int before = 0;
        // At most eight shots, the magazine size the ammo test shows; the loop ends as soon as the
        // aimed target carries the pressed bit 0x10.
        for (int shot = 0; shot < 8 && (target == null || (target.flags & 0x10) == 0); shot++) {
            Phone.waitFor(() -> targetInView(centre) != null, 20000);
            target = targetInView(centre);
            GameScreens.playerX = centre[0];
            GameScreens.playerY = centre[1];
            before = GameScreens.score;
            Phone.tap(Phone.SELECT);
        }
        GameSprite hit = target;
        // The target is expected to return to the block just before its hit block.
        int spawnBlock = hit.hitBlock - 1;
        assertTrue("pressed", (hit.flags & 0x10) != 0);
        int scoreBefore = before;
        Phone.waitFor(() -> GameScreens.score > scoreBefore, 2000);
        int points = GameScreens.score - before;
        GameSprite popup = GameSprite.tail;
        // Walks back from the tail to the first sprite with flag 0x20 that shows exactly the
        // points gained.
        while (popup != null && ((popup.flags & 0x20) == 0 || popup.points != points)) {
            popup = popup.prevInList;
        }
        assertNotNull("score popup with the points", popup);
        // velY turns positive as the target falls, and the pressed bit clears once it is back in
        // play.
        Phone.waitFor(() -> hit.velY > 0, 2000);
        Phone.waitFor(() -> (hit.flags & 0x10) == 0, 10000);
        assertEquals("back at its spawn block", spawnBlock, hit.scriptBlock);
    }

    @Test
    public void sightPansTheViewAtTheRightEdge() {
        int tilt = GameScreens.tilt;
        // Holding right for 2.5 s moves the sight to its clamp at x 128, after which the view
        // pans.
        Phone.hold(Phone.RIGHT, 2500);
        assertEquals("clamped at the edge", 128, GameScreens.playerX);
        assertTrue(GameScreens.tilt > tilt);
    }

    @Test
    public void eightShellsThenAnEmptyClickThenReload() {
        for (int shot = 0; shot < 8; shot++) {
            GameScreens.playerY = 90;
            Phone.tap(Phone.SELECT);
        }
        assertEquals(0, GameScreens.ammo);
        Phone.tap(Phone.SELECT);
        assertEquals(0, GameScreens.ammo);
        // The empty click may be playing, queued or next, depending on where the sound timing
        // stands.
        assertTrue("empty click sound", GameAssets.playingSound == 2 || GameAssets.queuedSound == 2 || GameAssets.nextSound == 2);
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(8, GameScreens.ammo);
    }

    @Test
    public void pauseMenuContinuesTogglesSoundAndEndsTheRound() {
        Phone.tap(Phone.LEFT_SOFT);
        assertTrue(GameScreens.paused);
        int timeBefore = GameScreens.timeLeft;
        // 1.5 s in the pause menu with timeLeft unchanged shows that the clock stops.
        Phone.sleep(1500);
        assertEquals("the clock stops while paused", timeBefore, GameScreens.timeLeft);
        Phone.tap(Phone.SELECT);
        assertFalse("Continue", GameScreens.paused);
        // hideNotify pauses the round and showNotify alone does not resume it, so the pause menu
        // is still open for the next taps.
        MoorhuhnX.canvas.hideNotify();
        assertTrue("hiding the screen pauses", GameScreens.paused);
        MoorhuhnX.canvas.showNotify();
        // Row 2 of the pause menu is the sound item and row 3 is Exit, which from this menu ends
        // only the round.
        Phone.tap(Phone.DOWN, Phone.SELECT);
        assertEquals("sound off", 1, ResourceLoader.optionIndex);
        Phone.tap(Phone.SELECT);
        assertEquals(0, ResourceLoader.optionIndex);
        GameScreens.score = 0;
        Phone.tap(Phone.DOWN, Phone.SELECT);
        Phone.waitFor(() -> GameScreens.stateIndex == 3, 3000);
        assertTrue("the program goes on", GameScreens.running);
    }

    @Test
    public void scoreAboveTheEighthIsNamedSortedAndStored() {
        short[] before = ResourceLoader.highScores.clone();
        // Equal to the third score, so the new entry must take rank three, above the older equal
        // entry.
        GameScreens.score = before[2];
        GameScreens.timeLeft = 0;
        Phone.waitFor(() -> GameScreens.stateIndex == 5 && GameScreens.menuActive, 3000);
        Phone.sleep(1000);
        // Key codes 50 to 53 are the digit keys 2 to 5 and 35 is '#'. The pauses between groups
        // let a pending letter commit before the next key.
        Phone.tap(50);
        Phone.sleep(1200);
        Phone.tap(51, 51);
        Phone.sleep(1200);
        Phone.tap(35, 52);
        Phone.sleep(1200);
        Phone.tap(53, Phone.CLEAR, Phone.SELECT);
        Phone.waitFor(() -> GameScreens.stateIndex == 3 && GameScreens.menuActive, 3000);
        // 2 gives A and commits into lower case, 3 3 cycles d to e, then # gives upper case G, and clear drops a pending j
        assertEquals("a tie ranks above the older entry", before[2], ResourceLoader.highScores[2]);
        assertEquals("AeG", ResourceLoader.highScoreNames[2]);
        // Older rows shift down one, so the old seventh becomes eighth and the old eighth is
        // dropped.
        assertEquals(before[2], ResourceLoader.highScores[3]);
        assertEquals(before[6], ResourceLoader.highScores[7]);
        // init rereads the record store, so these checks show the new table was saved.
        ResourceLoader.init();
        assertEquals("read back from the record store", "AeG", ResourceLoader.highScoreNames[2]);
        assertEquals(before[2], ResourceLoader.highScores[2]);

        // A second round in the same test; a score equal to the eighth must leave the table
        // unchanged.
        play();
        GameScreens.score = ResourceLoader.highScores[7];
        GameScreens.timeLeft = 0;
        Phone.waitFor(() -> GameScreens.stateIndex == 3 && GameScreens.menuActive, 3000);
        assertEquals("equal to the eighth is not enough", before[6], ResourceLoader.highScores[7]);
    }
}
