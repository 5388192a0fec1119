/*
 * Runs the script interpreter and the sprite list without the emulator screen. newRound clears the
 * buffers, loads moorhen.scr, and resets the sprite statics and the round's counters. tick stands
 * in for the game loop's updateAll calls, and shoot pans the view until a sprite's aim point is on
 * the 128 by 96 screen, then calls tryClick there. sprite builds a listed sprite by hand with a 10
 * by 10 hit box whose reaction starts at block 5.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules a round rests on: the script interpreter running moorhen.scr, tryClick and the sprite
 * list, driven as the round's loop drives them (updateAll each tick, tryClick on a shot).
 */
public class ScriptRulesTest {
    @Before
    public void newRound() {
        GameAssets.imageSizes = new short[80];
        GameScreens.resetBuffers();
        GameScreens.loadBlock("moorhen.scr");
        GameSprite.resetStatics();
        GameScreens.eventBits = 0;
        GameScreens.score = 0;
        GameScreens.timeLeft = 90;
        // Same start tilt that shoot uses, so every scan begins from the round's initial view.
        GameScreens.tilt = -49152;
    }

    private static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            GameSprite.updateAll();
        }
    }

    /** Pans until spr is in view, then shoots it at mid width, quarters (of four) down its frame. */
    private static boolean shoot(GameSprite spr, int quarters) {
        // At 1024 per step from -49152 to 15360 there are 64 positions before the test gives up.
        for (GameScreens.tilt = -49152; GameScreens.tilt <= 15360; GameScreens.tilt += 1024) {
            tick(1);
            int x = spr.screenX + spr.width / 2;
            // quarters 2 aims at mid height, 1 a quarter down and 3 three quarters down, which on
            // one sprite can land in different boxes.
            int y = spr.screenY + spr.height * quarters / 4;
            if (spr.onScreen && x > 0 && x < 128 && y > 0 && y < 96) {
                return GameSprite.tryClick(x, y);
            }
        }
        throw new AssertionError("never in view");
    }

    private static GameSprite sprite(int x, int y, int z, int flags) {
        GameSprite spr = GameSprite.addToList(new GameSprite(-1, -1, 0, 0, z, flags, 0));
        spr.screenX = x;
        spr.screenY = y;
        // Hit box from 0 to 9 on both axes, 10 pixels each way, at the sprite's screen position.
        spr.hitRight = 9;
        spr.hitBottom = 9;
        spr.onScreen = true;
        spr.hitBlock = 5;
        return spr;
    }

    @Test
    public void penaltyBonusAndTimeObjectsDoWhatTheirBlocksSay() {
        GameSprite penalty = GameSprite.spawnDefault(31);
        tick(2);
        assertTrue(shoot(penalty, 2));
        tick(1);
        assertTrue("bit 8 asks for the penalty", (GameScreens.eventBits & 0x100) != 0);
        GameSprite effect = GameSprite.tail;
        assertEquals("shot effect", 44, effect.scriptBlock);
        // Within 40 ticks the effect dies, and the penalty object leaves its pressed state and
        // stands at block 32.
        tick(40);
        assertTrue("the effect removes itself", effect.dead);
        assertEquals("shootable again", 0, penalty.flags & 0x10);
        assertEquals(32, penalty.scriptBlock);

        GameScreens.eventBits = 0;
        for (int row = 35; row <= 37; row++) {
            GameSprite bonus = GameSprite.spawnDefault(row);
            tick(2);
            assertTrue(shoot(bonus, 2));
            tick(1);
        }
        assertEquals("bits 0, 14 and 16 give the bonus", 0x14001, GameScreens.eventBits);

        GameSprite time = GameSprite.spawnDefault(39);
        tick(2);
        assertTrue(shoot(time, 2));
        tick(1);
        // The time object adds 10 seconds, 90 to 100, and records the 10 in bonusSeconds.
        assertEquals(100, GameScreens.timeLeft);
        assertEquals(10, GameScreens.bonusSeconds);
        assertEquals(12, GameScreens.bonusTimer);
    }

    @Test
    public void attackBoxSendsTheWaitingSpriteThroughBlock85AndBack() {
        GameSprite guarded = GameSprite.spawnDefault(32);
        GameSprite waiter = GameSprite.spawnDefault(38);
        tick(3);
        assertEquals(1, waiter.state);
        // Three quarters down, the guarded sprite's attack box is hit: it goes to block 36, and
        // within two ticks the waiting sprite, in state 1 until then, is sent to block 85 in state
        // 0.
        assertTrue(shoot(guarded, 3));
        assertEquals(36, guarded.scriptBlock);
        tick(2);
        assertEquals(85, waiter.scriptBlock);
        assertEquals(0, waiter.state);
        // Ten ticks later the waiter is back on block 47 in state 1 and event bit 6 is cleared,
        // with no points scored.
        tick(10);
        assertEquals("bit 6 cleared", 0, GameScreens.eventBits & 0x40);
        assertEquals(47, waiter.scriptBlock);
        assertEquals(1, waiter.state);
        assertEquals("no points for the attack box", 0, GameScreens.score);

        tick(40);
        // A quarter down hits the scoring reaction instead: block 35, 50 points and a popup sprite
        // holding them.
        assertTrue(shoot(guarded, 1));
        tick(1);
        assertEquals(35, guarded.scriptBlock);
        assertEquals(50, GameScreens.score);
        assertEquals("popup", 50, GameSprite.tail.points);
    }

    @Test
    public void shotRulesBlockersPressedSpritesAndNoReaction() {
        GameSprite target = sprite(20, 20, 0x1000, 0x08);
        GameSprite blocker = sprite(0, 0, 0x2000, 0x880);
        blocker.hitRight = 40;
        blocker.hitBottom = 40;
        // The blocker, flags 0x880, comes later in the list than the target at depth 0x2000, and
        // its box from 0 to 40 covers the click, so it takes the shot and the target stays
        // unpressed. Narrowing it to 0..10 then lets 25, 25 through.
        assertFalse("a blocker swallows the shot", GameSprite.tryClick(25, 25));
        assertEquals(0, target.flags & 0x10);
        blocker.hitRight = 10;

        GameSprite above = sprite(20, 20, 0x3000, 0x08);
        above.hitBlock = -1;
        // Block and position are set so the test can see them saved as the return point.
        target.scriptBlock = 3;
        target.scriptPos = 7;
        // above has no hit block, so the shot passes on to the target. The target jumps to hit
        // block 5 at position 0 and keeps 3 and 7 to return to.
        assertTrue(GameSprite.tryClick(25, 25));
        assertEquals("no reaction passes the shot on", 0, above.flags & 0x10);
        assertEquals(0x10, target.flags & 0x10);
        assertEquals(5, target.scriptBlock);
        assertEquals(0, target.scriptPos);
        assertEquals("block saved", 3, target.returnBlock);
        assertEquals("position saved", 7, target.returnPos);
        // The pressed target and the sprite without a reaction both let the shot fall through, so
        // tryClick reports no hit.
        assertFalse("a pressed sprite is skipped", GameSprite.tryClick(25, 25));
    }

    @Test
    public void thirdQuickTargetHitAddsComboTime() {
        for (int i = 0; i < 3; i++) {
            // Each target with flags 0x408 is hit at once; the third hit in a row adds 2 seconds,
            // 90 to 92.
            sprite(20 * i, 0, 0x1000, 0x408);
            assertTrue(GameSprite.tryClick(20 * i + 5, 5));
        }
        assertEquals(92, GameScreens.timeLeft);
        assertEquals(2, GameScreens.bonusSeconds);
        assertFalse(GameSprite.tryClick(100, 90));
        sprite(60, 0, 0x1000, 0x408);
        sprite(80, 0, 0x1000, 0x408);
        // After the miss at 100, 90, the two further hits make only two in a row, so no more time
        // is added.
        assertTrue(GameSprite.tryClick(65, 5));
        assertTrue(GameSprite.tryClick(85, 5));
        assertEquals("a miss starts the count again", 92, GameScreens.timeLeft);
    }

    @Test
    public void spriteListKeepsDepthOrderAndDropsTheDead() {
        GameSprite far = sprite(0, 0, 0x3000, 0);
        // The smaller depth 0x1000 goes before 0x3000 and becomes the head.
        GameSprite near = sprite(0, 0, 0x1000, 0);
        assertEquals("the old head links back to the new one", near, far.prevInList);
        // Flag 0x20 puts the number at the tail even though its depth is 0.
        GameSprite number = sprite(0, 0, 0, 0x20);
        GameSprite second = sprite(0, 0, 0x1000, 0);
        assertEquals(near, GameSprite.head);
        assertEquals("equal depth goes after", second, near.nextInList);
        assertEquals(far, second.nextInList);
        assertEquals("numbers are drawn last", number, GameSprite.tail);

        // kill only marks the sprite; the next updateAll unlinks it, leaving 3 of the 4 and
        // relinking near and far in both directions.
        second.kill();
        tick(1);
        assertEquals(3, GameSprite.count);
        assertEquals(far, near.nextInList);
        assertEquals("clicks walk back past the dead", near, far.prevInList);
        number.kill();
        tick(1);
        assertEquals(far, GameSprite.tail);

        // With bit 9 set, kill resets the sprite to its spawn x and block 3 and keeps it listed
        // instead of marking it dead.
        GameSprite target = GameSprite.spawnDefault(17);
        int spawnX = target.worldX;
        tick(5);
        target.kill();
        assertFalse("bit 9 respawns", target.dead);
        assertEquals(spawnX, target.worldX);
        assertEquals(3, target.scriptBlock);
        assertNotNull(target.prevInList);
    }

    @Test
    public void aNewDirectionPressLetsGoOfTheOppositeOne() {
        GameScreen.keyStates = new int[GameScreen.keyCount];
        // Keys 18 and 17 are pressed one after the other; the newer one gets state 6 and the older
        // one drops to 0 at once.
        GameScreen.keysPressed = 1 << 18;
        GameScreen.updateKeyStates();
        GameScreen.keysPressed = 1 << 17;
        GameScreen.updateKeyStates();
        assertEquals(6, GameScreen.keyStates[17]);
        assertEquals(0, GameScreen.keyStates[18]);

        // With no orientation property, initKeyMap uses the portrait mapping; GameCanvas then
        // shows the same release rule for keys 15 and 16.
        GameCanvas.initKeyMap();
        assertEquals("no orientation property: portrait", GameCanvas.portraitUp, GameCanvas.keyUp);
        GameCanvas.keyStates = new int[GameCanvas.keyCount];
        GameCanvas.keysPressed = 1 << 15;
        GameCanvas.updateKeys();
        GameCanvas.keysPressed = 1 << 16;
        GameCanvas.updateKeys();
        assertEquals(0, GameCanvas.keyStates[15]);
    }
}
