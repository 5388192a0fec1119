/*
 * Runs the whole game from one static loop. run() moves through a chain of screen states: loading,
 * title, splash, menu, a timed round and high-score name entry. Each state loads its images, spins
 * a tick, update and redraw loop until a flag drops, frees its data and picks the next state
 * through setState. paint() draws whichever screen paintState names, but only while redraw is set,
 * so setState's last argument decides whether a screen shows before its loop starts. During a
 * round, runScript moves each GameSprite by interpreting byte blocks that loadBlock packed into
 * one shared buffer. Scripts talk back to the round through the shared statics eventBits, score,
 * timeLeft and the bonus counters, while updateInput and the name-entry helpers turn the engine's
 * key states into crosshair motion, shots, pausing and multi-tap text.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member except the empty constructor is static, so all methods read and write one shared
 * set of fields and only one game exists at a time.
 */
final public class GameScreens
{


    /**
     * Screen scripts are handed to ResourceLoader.openMenu, which reads their bytes; this one
     * builds the main menu.
     */
    public static final  byte[]      scriptMenu      = {
                                                    0,
                                                    64,
                                                    5,
                                                    3,
                                                    16,
                                                    0,
                                                    17,
                                                    2,
                                                    4};
    public static final byte[]       scriptNameEntry = {2, 40, 5};
    public static  byte[]      scriptIntro     = {0, 74, 3, 5, 11};
    public static final byte[]       scriptSplash    = {1, 40, 5, 1};
    public static final byte[]       scriptLogo      = {1, 40, 5, 15};
    /**
     * This array is not final because showPauseMenu rewrites element 4 before each use.
     */
    public static  byte[]      scriptRetry     = {0, 50, 4, 12, 5, 4};
    /**
     * The canvas is read at the start of run, and every loop then uses it for timing, key states
     * and repainting.
     */
    private static GameScreen engine;
    /**
     * updateInput clears this flag on key 22. The state loop tests it only at the top of each
     * pass, so the current screen finishes before run returns.
     */
    public static boolean           running;
    /**
     * Keeps the current screen's inner loop going; clearing it ends that screen and lets run pick
     * the next state.
     */
    public static boolean           menuActive;
    public static boolean           redraw;
    public static boolean           directReady;
    public static boolean           paused;
    public static boolean           nameEntryActive;
    /**
     * Holds 32 flags that script opcodes 236 and 237 set and clear and that 238 and 239 test. The
     * round reads bit 8 as a hit penalty and bits 0, 14 and 16 together as a bonus.
     */
    public static int               eventBits;
    /**
     * stateIndex chooses the branch of run and paintState the branch of paint. They differ only in
     * the splash, where setState(-1, 1, true) changes the paint branch alone.
     */
    public static int               stateIndex;
    public static int               paintState;
    /**
     * This is the target that the loading bar chases; loadTimer below is the bar's current value.
     */
    public static int               loadProgress;
    /**
     * run spins on this value while paintSlide raises it during painting on another thread;
     * volatile makes each read in the spin see the latest write.
     */
    private static volatile int     loadTimer        = 0;
    /**
     * Horizontal view offset with 8 fraction bits, kept in -49152..15360 by updateInput. At
     * -49152, tilt >> 8 is -192, which cancels the 256 - 64 in opcode 240, so a sprite spawned
     * there lands at playerX.
     */
    public static int               tilt;
    /**
     * The crosshair position: updateInput clamps playerX to 0..128 and wraps playerY within 0..96.
     */
    public static int               playerX;
    public static int               playerY;
    /**
     * This index into bobOffsets is counted down by one each frame, and index 0 gives no offset,
     * so any shake dies out on its own.
     */
    public static int               bobIndex;
    /**
     * Frames left of the hit penalty; a hit starts it at 50, and bit 8 of eventBits is cleared
     * when it reaches 0.
     */
    public static int               hitCooldown;
    public static int               flashTimer;
    /**
     * A shot is possible only when this is 0; each shot, hit or empty, sets it to 4.
     */
    public static int               shotCooldown;
    public static int               ammo;
    /**
     * Seconds left in the round. The round loop ends when it equals -1, and opcode 253 adds bonus
     * seconds to it.
     */
    public static int               timeLeft;
    public static int               score;
    /**
     * Holds one 64x64 quadrant of the menu backdrop in 4444 ARGB; paint mirrors it four ways to
     * cover 128x128.
     */
    public static short[]           menuPixels;
    public static Image             logoImage;
    public static Image             splashImage;
    public static Image             loadImage;
    public static Image             titleImage;
    public static int               titleY;
    public static int               titleTargetY;
    public static int[]             skyPalette;
    /**
     * bonusSeconds is the amount shown in the time bonus badge, and bonusTimer is the number of
     * paints the badge has left.
     */
    public static int               bonusSeconds;
    public static int               bonusTimer;
    public static DirectGraphics    directGraphics;
    /**
     * Vertical shake offsets, played from a start index backwards to index 0, whose value is 0.
     * The title uses the whole table from index 15, and a hit starts at index 13.
     */
    private static  int[]           bobOffsets       = {
                                                    0, -1, 1, -1, 2, -2, 2, -2, 3, -3, 7, -5, 6, -7, 9, 9
    };
    /**
     * Scratch values shared by the number-drawing methods; their contents mean nothing between
     * calls.
     */
    private static  int             drawX;
    private static int              digitIndex;
    private static boolean          negativeValue;
    /**
     * Crosshair velocity in pixels per frame, held in -4..4 and decayed by one per frame toward 0
     * when no key on that axis is held.
     */
    public static int               velX;
    public static int               velY;
    /**
     * updateInput rebuilds these from the held keys each frame; the axis decay reads them.
     */
    public static boolean           moveLeft;
    public static boolean           moveRight;
    public static boolean           moveUp;
    public static boolean           moveDown;
    /**
     * This is the high-score slot the new score went into; name entry writes the name there, and
     * paint highlights that row.
     */
    private static int              scoreIndex;
    /**
     * Index in nameBuffer being edited: -1 before the first key press, and never above 9.
     */
    private static int              editCursor;
    private static int              charIndex;
    private static int              lastKey;
    /**
     * The pending multi-tap character, which updateNameEntry writes into nameBuffer every frame;
     * '\0' means none is pending.
     */
    private static char             currentChar;
    private static StringBuffer     nameBuffer;
    /**
     * 0 selects the upper-case row of a key's pair in keyChars and 1 the lower-case row.
     */
    private static int              caseMode;
    /**
     * Name entry ignores keys until this counts down from 10 to 0.
     */
    private static int              cursorBlink;
    /**
     * Two rows per phone key, upper case then lower case. handleKey picks row (charGroup << 1) +
     * caseMode, so key 2 (group 1) uses rows 2 and 3, and key 0 (group 9) uses rows 18 and 19.
     */
    public static final char[][]    keyChars         = {
        {
            '.', ',', '\'', '?', '!', '\"', '1', '-', '(', ')', '@', '/', ':', '_'
        },
        {
            '.', ',', '\'', '?', '!', '\"', '1', '-', '(', ')', '@', '/', ':', '_'
        },
        {
            'A', 'B', 'C', '2', 'Ä', 'Æ', 'Å', 'À', 'Á', 'Â', 'Ã', 'Ç'
        },
        {
            'a', 'b', 'c', '2', 'ä', 'æ', 'å', 'à', 'á', 'â', 'ã', 'ç'
        },
        {
            'D', 'E', 'F', '3', 'È', 'É', 'Ê', 'Ë', 'Ð'
        },
        {
            'd', 'e', 'f', '3', 'è', 'é', 'ê', 'ë', 'ð'
        },
        {
            'G', 'H', 'I', '4', 'Ì', 'Í', 'Î', 'Ï'
        },
        {
            'g', 'h', 'i', '4', 'ì', 'í', 'î', 'ï'
        },
        {
            'J', 'K', 'L', '5'
        },
        {
            'j', 'k', 'l', '5'
        },
        {
            'M', 'N', 'O', '6', 'Ö', 'Ø', 'Ò', 'Ó', 'Ô', 'Õ', 'Ñ'
        },
        {
            'm', 'n', 'o', '6', 'ö', 'ø', 'ò', 'ó', 'ô', 'õ', 'ñ'
        },
        {
            'P', 'Q', 'R', 'S', '7', 'ß'
        },
        {
            'p', 'q', 'r', 's', '7', 'ß'
        },
        {
            'T', 'U', 'V', '8', 'Ù', 'Ú', 'Û', 'Ü'
        },
        {
            't', 'u', 'v', '8', 'ù', 'ú', 'û', 'ü'
        },
        {
            'W', 'X', 'Y', 'Z', '9', 'Ý', 'Þ'
        },
        {
            'w', 'x', 'y', 'z', '9', 'ý', 'þ'
        },
        {
            ' ', '0'
        },
        {
            ' ', '0'
        }
    };
    /**
     * Frames until the pending character is committed: -1 at the start of entry and 10 after each
     * tap.
     */
    private static  int             charTimer;
    /**
     * The cursor rectangle is drawn at cursorX, cursorY. cursorY stays 0, which hides the cursor,
     * until the first updateNameEntry sets it to cursorBaseY.
     */
    private static  int             cursorX;
    private static  int             cursorY;
    private static  int             cursorBaseY;
    /**
     * Every loaded script block is stored back to back in these 1500 bytes.
     */
    private static byte[]           decodeBuffer;
    /**
     * Start of each block in decodeBuffer, indexed by block number, with room for 255 blocks.
     */
    private static short[]          blockOffsets;
    /**
     * stringCount is the number of blocks loaded so far and bufferPos the next free byte in
     * decodeBuffer; loadBlock advances both, and resetBuffers zeroes them.
     */
    private static  byte            stringCount;
    private static  short           bufferPos;
    /**
     * Keeps runScript's opcode loop going; each opcode that yields clears it.
     */
    private static boolean          decoding;
    /**
     * curString is the absolute block number being run, readPos the offset inside it and
     * blockStart that block's start in decodeBuffer.
     */
    private static byte             curString;
    private static short            readPos;
    private static short            blockStart;
    /**
     * lastValue is the interpreter's one value register: 207 and 208 load it, and the movement and
     * position opcodes read it. Being static, it carries over from one sprite or run to the next.
     */
    private static  short           opValue;
    private static  short           lastValue;
    private static short            tempHi;
    private static  short           tempLo;
    /**
     * Five groups of eight shorts, one group per sprite made by spawnTargets: a hit box as left,
     * top, right, bottom, then a touch box in the same order.
     */
    private static short[]          spawnData        = {
        0, 62, 348, 95, 0, 0, 10, 12, 29, 0, 87, 17, 57, 18, 61, 41, 0, 48, 77, 62, 78, 50, 263, 62, 119, 31, 190, 49, 168, 19, 195, 31, 315, 0, 350, 21, 321, 50, 347, 62
    };


    public GameScreens() { }
    
    
    /**
     * Must run after MoorhuhnX.canvas is set, since that is read first. The shown transitions go
     * 0, 2, 1, 3, 4, then 5 or straight back to 3 after each round, until running is cleared.
     */
    public static void run()
    {
        engine = MoorhuhnX.canvas;
        running = true;
        // Starts at the loading screen with redraw off; case 0 turns it on once the loader image
        // is ready.
        setState(0, 0, false);
        do
        {
            if (running == false)
                break;
            switch(stateIndex)
            {
            case 0:
                try
                {
                	// A failure here is ignored and leaves loadImage as it was.
                	loadImage = Image.createImage("/x.png");
                }
                catch(Exception e1) { }
                redraw = true;
                loadProgress = 0;
                Thread thread;
                (thread = new Thread(engine)).setPriority(Thread.MAX_PRIORITY);
                thread.start();
                // ResourceLoader.init runs first, and resetBuffers must come before loadBlock,
                // which writes into the arrays resetBuffers creates.
                ResourceLoader.init();
                resetBuffers();
                loadProgress++;
                loadBlock("moorhen.scr");
                loadProgress++;
                GameAssets.init();
                // the load animation advances loadTimer while painting
                while(loadTimer <= 43) { }
                // This must change state before the loader thread stops. The wait above ends only
                // once loadTimer exceeds 43, and paintSlide raises loadTimer in steps of 2 only
                // while it is below loadProgress, so loadProgress has to climb to at least 43.
                setState(2, 2, false);
                engine.looping = false;
                // Spins until the engine thread has ended, so the title loop below is the only
                // caller of tick and redraw.
                while(thread.isAlive()) { }
                break;
            case 1:
                byte[] splashData;
                splashImage = Image.createImage(splashData = ResourceLoader.readResource("mos.png"), 0, splashData.length);
                // The splash stays up for 2000 ms from this point.
                long splashEnd = System.currentTimeMillis() + 2000L;
                // A state of -1 leaves stateIndex at 1, while paint switches to the splash and
                // redraw turns on.
                setState(-1, 1, true);
                // Each pass ticks and redraws until engine.currentTime reaches the deadline.
                for(; engine.currentTime < splashEnd; engine.redraw())
                    engine.tick();
                setState(3, 3, false);
                // The splash image is dropped as soon as the menu is chosen, and collection is
                // requested before menu images load.
                splashImage = null;
                System.gc();
                break;
            case 2:
                // The deadline is taken before the title image is decoded, so decoding time counts
                // toward the 3 s.
                long titleEnd = System.currentTimeMillis() + 3000L;
                byte[] titleData;
                titleImage = Image.createImage(titleData = ResourceLoader.readResource("mh.png"), 0, titleData.length);
                // The title starts above its target and falls 8 pixels a frame. With an image 40
                // high, titleY runs -39, -31, -23, -15, -7, 1, 9, 17; 17 overshoots 10, so it
                // snaps to 10 and the shake starts.
                titleY = (-titleImage.getHeight()) + 1;
                titleTargetY = 10;
                redraw = true;
                for(; engine.currentTime < titleEnd; engine.redraw())
                {
                    if(titleY < titleTargetY)
                        titleY += 8;
                    if(titleY > titleTargetY)
                    {
                        // Starts the settle shake: bobIndex counts down from 15 and plays
                        // bobOffsets backwards: 9, 9, -7, 6, -5, 7, ... down to 0. If a step lands
                        // exactly on titleTargetY, this branch never runs and there is no shake.
                        bobIndex = bobOffsets.length - 1;
                        titleY = titleTargetY;
                    }
                    if(bobIndex > 0)
                        bobIndex--;
                    engine.tick();
                }

                // The splash comes after the title.
                setState(1, 1, false);
                // Both images are released here; paint states 1 and later do not draw them.
                loadImage = null;
                titleImage = null;
                break;
            case 3:
                byte[] menuData;
                menuPixels = GameAssets.toPixels(Image.createImage(menuData = ResourceLoader.readResource("menu.png"), 0, menuData.length), false);
                byte[] logoData;
                logoImage = Image.createImage(logoData = ResourceLoader.readResource("logo.png"), 0, logoData.length);
                // Menu state is reset before the main menu script is opened.
                ResourceLoader.resetMenu();
                ResourceLoader.openMenu(scriptMenu, true, null, 0);
                menuActive = true;
                redraw = true;
                // The sound is only queued here; playQueued in the loop plays it.
                GameAssets.queueSound(0);
                // While the canvas is not visible, this loop spins without ticking, so the menu
                // freezes.
                while(menuActive)
                    if(engine.visible)
                    {
                        engine.tick();
                        engine.updateKeyStates();
                        ResourceLoader.updateMenu();
                        GameAssets.playQueued();
                        engine.redraw();
                    }
                menuPixels = null;
                logoImage = null;
                System.gc();
                // Whatever ended the menu loop, the next state is a new round.
                setState(4, 4, false);
                break;
            case 4:
                GameAssets.loadLayers();
                byte[] paletteData;
                // sky.pal holds 3 bytes per colour; integer division drops any partial triple at
                // the end.
                skyPalette = new int[(paletteData = ResourceLoader.readResource("sky.pal")).length / 3];
                int k = 0;
                for(int i = 0; i < skyPalette.length; i++)
                {
                    // Each entry becomes opaque ARGB. The bytes 0x12 0x34 0x56 give 0xFF123456,
                    // and & 0xff keeps bytes above 127 from sign-extending into the other
                    // channels.
                    skyPalette[i] = 0xff000000;
                    skyPalette[i] |= (paletteData[k] & 0xff) << 16;
                    skyPalette[i] |= (paletteData[k + 1] & 0xff) << 8;
                    skyPalette[i] |= paletteData[k + 2] & 0xff;
                    k += 3;
                }

                // Sprite statics are reset before any spawn, so each round builds its sprite set
                // from scratch.
                GameSprite.resetStatics();
                GameSprite.spawn(0, (short)70, (short)10, 0x14000);
                GameSprite.spawn(0, (short)100, (short)4, 0x14000);
                GameSprite.spawn(0, (short)130, (short)20, 0x14000);
                GameSprite.spawn(0, (short)160, (short)5, 0x14000);
                GameSprite.spawn(0, (short)190, (short)0, 0x14000);
                GameSprite.spawn(0, (short)230, (short)12, 0x14000);
                GameSprite.spawn(0, (short)270, (short)21, 0x14000);
                GameSprite.spawn(0, (short)330, (short)19, 0x14000);
                GameSprite.spawnDefault(1);
                GameSprite.spawn(1, (short)125, (short)25, 0x16000);
                GameSprite.spawn(1, (short)250, (short)25, 0x16000);
                GameSprite.spawnDefault(2);
                GameSprite.spawnDefault(3);
                GameSprite.spawnDefault(4);
                // Type 5 is placed five times along y 49, at x 197 to 261, 16 pixels apart.
                GameSprite.spawn(5, (short)197, (short)49, 0x18800);
                GameSprite.spawn(5, (short)213, (short)49, 0x18800);
                GameSprite.spawn(5, (short)229, (short)49, 0x18800);
                GameSprite.spawn(5, (short)245, (short)49, 0x18800);
                GameSprite.spawn(5, (short)261, (short)49, 0x18800);
                GameSprite.spawnDefault(6);
                GameSprite.spawnDefault(7);
                GameSprite.spawnDefault(8);
                GameSprite.spawnDefault(9);
                GameSprite.spawnDefault(10);
                GameSprite.spawn(10, (short)-50, (short)-5, 0x1c000);
                GameSprite.spawn(10, (short)310, (short)0, 0x1c000);
                GameSprite.spawnDefault(11);
                GameSprite.spawnDefault(12);
                GameSprite.spawnDefault(13);
                GameSprite.spawnDefault(14);
                GameSprite.spawnDefault(15);
                GameSprite.spawnDefault(16);
                // Three of each of types 17 to 19, then three of each of types 21 to 23.
                for(int j = 0; j < 3; j++)
                {
                    GameSprite.spawnDefault(17);
                    GameSprite.spawnDefault(18);
                    GameSprite.spawnDefault(19);
                }

                for(int j = 0; j < 3; j++)
                {
                    GameSprite.spawnDefault(21);
                    GameSprite.spawnDefault(22);
                    GameSprite.spawnDefault(23);
                }

                GameSprite.spawnDefault(32);
                GameSprite.spawnDefault(34);
                GameSprite.spawnDefault(35);
                GameSprite.spawnDefault(36);
                GameSprite.spawnDefault(31);
                GameSprite.spawnDefault(38);
                GameSprite.spawnDefault(37);
                GameSprite.spawnDefault(39);
                GameSprite.spawnDefault(48);
                // The fixed hit boxes from spawnData are added after the scripted sprites.
                spawnTargets();
                paused = false;
                bonusTimer = 0;
                bonusSeconds = 0;
                eventBits = 0;
                // Starting at 3 means the first shot can fire on the third frame, because
                // updateInput counts down before it checks fire.
                shotCooldown = 3;
                ammo = 8;
                bobIndex = 0;
                hitCooldown = 0;
                flashTimer = 0;
                score = 0;
                timeLeft = 90;
                velY = velX = 0;
                // The view starts at the left limit of tilt, where opcode 240's x equals playerX.
                tilt = -49152;
                playerY = 48;
                playerX = 64;
                menuActive = true;
                // redraw stays off until the round loop below sets it each frame.
                setState(4, 4, false);
                GameAssets.stopSound();
                GameAssets.queueSound(9);
                // The round ends when timeLeft reaches exactly -1 or when menuActive is cleared.
                while(menuActive)
                    if(timeLeft == -1)
                        menuActive = false;
                    else if(engine.visible)
                    {
                        // Key states are read even while paused, so the pause menu gets input.
                        engine.updateKeyStates();
                        if(!paused)
                        {
                            engine.tick();
                            GameSprite.updateAll();
                            updateInput();
                            // Bits 0, 14 and 16 of eventBits must all be set, usually by script
                            // opcode 236, to earn the 150 bonus; clearing them makes it pay once.
                            if((eventBits & 0x14001) == 0x14001)
                            {
                                eventBits &= ~0x14001;
                                flashTimer = 12;
                                score += 150;
                            }
                            // The shake index counts down one step per frame.
                            if(bobIndex > 0)
                                bobIndex--;
                            if(hitCooldown == 0)
                            {
                                // A hit counts only once any earlier shake has finished, as well
                                // as after the cooldown.
                                if((eventBits & 0x100) != 0 && bobIndex == 0)
                                {
                                    GameAssets.queueSound(4);
                                    // Index 13 plays -7, 6, -5, 7, -3, 3, -2, 2, -2, 2, -1, 1, -1,
                                    // 0 over the next frames.
                                    bobIndex = bobOffsets.length - 3;
                                    // The penalty lasts 50 frames; paint shows -50 while the
                                    // cooldown is above 30, which is the first 20 frames.
                                    hitCooldown = 50;
                                    score -= 50;
                                    if(score < 0)
                                        score = 0;
                                }
                                // The bonus flash counts down only while no penalty cooldown runs
                                // and the time bonus badge is gone.
                                if(flashTimer > 0 && bonusTimer == 0)
                                    flashTimer--;
                            }
                            else
                            {
                                // While the cooldown runs, bit 8 stays set. Clearing it when the
                                // count hits 0 means a new hit must set it again.
                                --hitCooldown;
                                if(hitCooldown == 0)
                                    eventBits &= 0xfffffeff;
                            }
                        }
                        else
                        {
                            ResourceLoader.updateMenu();
                        }
                        GameAssets.playQueued();
                        // Painting is enabled every frame of the round.
                        redraw = true;
                        engine.redraw();
                    }

                // Sprites, sound and layers are released before the score check, whatever ended
                // the round.
                GameSprite.clearList();
                GameAssets.stopSound();
                GameAssets.releaseLayers();
                System.gc();
                // Only a score above the lowest of the eight entries is placed; a tie with slot 7
                // is not.
                if(score > ResourceLoader.highScores[7])
                {
                    // Entries move down one slot while the new score is at least as high. For the
                    // table 100, 90, ..., 30 and a score of 95, slots 1 to 6 move to 2 to 7, and
                    // the loop stops at slot 0, since 95 < 100.
                    for(scoreIndex = 7; scoreIndex >= 0 && score >= ResourceLoader.highScores[scoreIndex]; scoreIndex--)
                        if(scoreIndex != 0)
                        {
                            ResourceLoader.highScores[scoreIndex] = ResourceLoader.highScores[scoreIndex - 1];
                            ResourceLoader.highScoreNames[scoreIndex] = ResourceLoader.highScoreNames[scoreIndex - 1];
                        }

                    // The loop overshoots by one; beating every entry leaves scoreIndex at -1
                    // before this increment, giving slot 0.
                    scoreIndex++;
                    ResourceLoader.highScores[scoreIndex] = (short)score;
                    // The new entry's name starts as one space until name entry overwrites it.
                    ResourceLoader.highScoreNames[scoreIndex] = " ";
                    setState(5, 5, false);
                } else
                {
                    setState(3, 3, false);
                }
                break;
            case 5:
                byte[] nameMenuData;
                // The menu backdrop is loaded again because state 3 freed it.
                menuPixels = GameAssets.toPixels(Image.createImage(nameMenuData = ResourceLoader.readResource("menu.png"), 0, nameMenuData.length), false);
                charTimer = -1;
                charIndex = -1;
                editCursor = -1;
                currentChar = ' ';
                lastKey = -1;
                nameBuffer = new StringBuffer("");
                caseMode = 0;
                cursorX = 0;
                cursorY = 0;
                // Minus binds tighter than >>, so this is (128 - height) >> 1; a 12-pixel font
                // gives 58.
                cursorBaseY = 128 - ResourceLoader.font.getHeight() >> 1;
                ResourceLoader.resetMenu();
                ResourceLoader.openMenu(scriptNameEntry, true, ResourceLoader.texts[16], 16);
                // Scrolls the list so the new row is the last visible one. With 5 visible rows and
                // slot 6, scrollTop grows by 2.
                if(scoreIndex >= ResourceLoader.visibleRows)
                {
                    ResourceLoader.scrollTop += (scoreIndex - ResourceLoader.visibleRows) + 1;
                    ResourceLoader.scrollTarget = ResourceLoader.scrollTop;
                }
                nameEntryActive = false;
                menuActive = true;
                redraw = true;
                cursorBlink = 10;
                // For the first 10 frames only the blink counter runs; after that each frame goes
                // through updateNameEntry.
                while(menuActive)
                    if(engine.visible)
                    {
                        engine.tick();
                        engine.updateKeyStates();
                        if(cursorBlink != 0)
                        {
                            cursorBlink--;
                        } else
                        {
                            updateNameEntry();
                        }
                        GameAssets.playQueued();
                        engine.redraw();
                    }

                menuPixels = null;
                System.gc();
                // The table is stored after entry ends, with whatever name the last frame
                // published.
                ResourceLoader.storeHighScores();
                setState(3, 3, false);
                break;
            }
        } while(true);
        // Painting stops and game memory is released once running is cleared.
        redraw = false;
        GameAssets.releaseMemory();
    }

    /**
     * Does nothing until redraw is true; each case repaints its screen in full. A DirectGraphics
     * is fetched from the Graphics passed in, since it is bound to that object.
     */
    public static void paint(Graphics g)
    {
        if(!redraw)
            return;
        switch(paintState)
        {
        case 0:
            // The loading screen is a white fill with the bar from paintSlide, and the clip is set
            // again afterwards because paintSlide narrows it.
            engine.setClipArea(g);
            g.setColor(0xffffff);
            g.fillRect(0, 0, 128, 128);
            directGraphics = DirectUtils.getDirectGraphics(g);
            paintSlide(g, 0);
            engine.setClipArea(g);
            break;
        case 1:
            g.setColor(0xffffff);
            g.fillRect(0, 0, 128, 128);
            // Centred with (128 - width) >> 1; a 100-pixel image lands at x 14.
            g.drawImage(splashImage, 128 - splashImage.getWidth() >> 1, 128 - splashImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
            break;
        case 2:
            engine.setClipArea(g);
            g.setColor(0xffffff);
            g.fillRect(0, 0, 128, 128);
            // The title is drawn at 10 + titleY plus the current shake offset.
            g.drawImage(titleImage, 128 - titleImage.getWidth() >> 1, 10 + titleY + bobOffsets[bobIndex], Graphics.TOP | Graphics.LEFT);
            g.setColor(0);
            directGraphics = DirectUtils.getDirectGraphics(g);
            // Once the title reaches its target, the bar is drawn 10 pixels lower than during the
            // fall.
            if(titleY == titleTargetY)
                paintSlide(g, 10);
            else
                paintSlide(g, 0);
            break;
        case 3:
            directGraphics = DirectUtils.getDirectGraphics(g);
            // One 64x64 tile fills all four quadrants: unflipped, flipped either way and both.
            directGraphics.drawPixels(menuPixels, false, 0, 64, 0, 0, 64, 64, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            directGraphics.drawPixels(menuPixels, false, 0, 64, 64, 0, 64, 64, DirectGraphics.FLIP_HORIZONTAL, DirectGraphics.TYPE_USHORT_4444_ARGB);
            directGraphics.drawPixels(menuPixels, false, 0, 64, 0, 64, 64, 64, DirectGraphics.FLIP_VERTICAL, DirectGraphics.TYPE_USHORT_4444_ARGB);
            directGraphics.drawPixels(menuPixels, false, 0, 64, 64, 64, 64, 64, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL, DirectGraphics.TYPE_USHORT_4444_ARGB);
            // The logo shows only on menu page 0, one pixel right of centre.
            if(ResourceLoader.menuPage == 0)
            {
                g.drawImage(logoImage, (128 - logoImage.getWidth() >> 1) + 1, 30, Graphics.TOP | Graphics.LEFT);
            }
            ResourceLoader.drawMenu(g);
            break;
        case 4:
            // The DirectGraphics is fetched whenever directReady is false, which setState ensures
            // after each state change.
            if(!directReady)
                directGraphics = DirectUtils.getDirectGraphics(g);
            g.setColor(0);
            // Black bars cover rows 0..15 and 112..127.
            g.fillRect(0, 0, 128, 16);
            g.fillRect(0, 112, 128, 16);
            // Every eighth palette entry fills an 8-row band. A 96-entry palette gives 12 bands
            // covering rows 16..111, each moved by the shake.
            for(int l = 0; l < skyPalette.length; l += 8)
            {
                g.setColor(skyPalette[l]);
                g.fillRect(0, 16 + l + bobOffsets[bobIndex], 128, 8);
            }

            // Sprites use the same 16-pixel top margin and shake offset as the sky.
            GameSprite.drawAll(g, directGraphics, 0, 16 + bobOffsets[bobIndex]);
            engine.setClipArea(g);
            paintTimer(directGraphics, timeLeft);
            // The score ends at x 125, y 3; drawNumber returns its left edge, and the -50 popup is
            // placed from that edge.
            int scoreLeft = drawNumber(directGraphics, score, 171, 125, 3, true);
            if(hitCooldown > 30)
            {
                // While the penalty is fresh, -50 is drawn 10 pixels left of the score.
                drawNumber(directGraphics, -50, 171, scoreLeft - 10, 3, true);
            } else
            if((flashTimer > 7 || (flashTimer & 1) == 1) && bonusTimer == 0)
                drawNumber(directGraphics, 150, 171, 125, 16, true);
            // Shells run leftward from the bottom-right corner with a 3-pixel margin, one frame
            // per round of ammo.
            int ammoX = 128 - GameAssets.getFrameWidth(183) - 3;
            int ammoY = 128 - GameAssets.getFrameHeight(183) - 3;
            for(int shell = 0; shell < ammo; shell++)
            {
                GameAssets.drawFrame(directGraphics, 183, ammoX, ammoY);
                ammoX -= GameAssets.getFrameWidth(183);
            }

            if(!paused)
                GameAssets.drawFrame(directGraphics, 170, playerX - 10, (playerY - 10) + 16 - bobOffsets[bobIndex]);
            engine.setClipArea(g);
            // The pause menu is drawn over the frozen round.
            if(paused)
                ResourceLoader.drawMenu(g);
            break;
        case 5:
            directGraphics = DirectUtils.getDirectGraphics(g);
            directGraphics.drawPixels(menuPixels, false, 0, 64, 0, 0, 64, 64, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            directGraphics.drawPixels(menuPixels, false, 0, 64, 64, 0, 64, 64, DirectGraphics.FLIP_HORIZONTAL, DirectGraphics.TYPE_USHORT_4444_ARGB);
            directGraphics.drawPixels(menuPixels, false, 0, 64, 0, 64, 64, 64, DirectGraphics.FLIP_VERTICAL, DirectGraphics.TYPE_USHORT_4444_ARGB);
            directGraphics.drawPixels(menuPixels, false, 0, 64, 64, 64, 64, 64, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL, DirectGraphics.TYPE_USHORT_4444_ARGB);
            // Top left shows which case the next letters will use.
            ResourceLoader.drawText(g, caseMode != 0 ? "abc" : "ABC", -7055096, -529442, 4, 4, ResourceLoader.font);
            ResourceLoader.drawTextRight(g, ResourceLoader.texts[19], -7055096, -529442, 124, 128 - ResourceLoader.font.getHeight(), ResourceLoader.font);
            // This text appears only once the first key has been pressed.
            if(editCursor >= 0)
                ResourceLoader.drawText(g, ResourceLoader.texts[18], -7055096, -529442, 4, 128 - ResourceLoader.font.getHeight(), ResourceLoader.font);
            ResourceLoader.drawScoreRow(g, scoreIndex, cursorBaseY);
            // The cursor blinks on even frames, and is hidden while a character is pending or
            // before the first updateNameEntry.
            if(cursorBlink == 0 && cursorY != 0 && charTimer <= 0)
                if((engine.totalFrames & 1) == 0)
                {
                    g.setColor(-7055096);
                    g.fillRect(cursorX, cursorY, 3, ResourceLoader.font.getHeight());
                    g.setColor(-529442);
                    g.drawLine(cursorX + 1, cursorY, cursorX + 1, cursorY + (ResourceLoader.font.getHeight() - 2));
                }
            break;
        }
    }

    /**
     * Draws loadImage as the left half of a badge and its mirror as the right half, with a black
     * fill rising from the bottom as loadTimer grows, all moved by dy and the shake. Each call
     * also moves loadTimer 2 closer to loadProgress, so the bar's speed follows the paint rate.
     */
    private static void paintSlide(Graphics g, int dy)
    {
        // Scales loadTimer to a fill height: 44 gives 38 pixels and 0 gives none.
        int fillHeight = (loadTimer * 51) / 58;
        // The gradient loop below stops only when lineColour equals -18816799 exactly. From
        // 0xFFE0E0E0, five steps of 0x333333 subtract 0xFFFFFF and reach it, drawing five lines.
        // Any other start or step never matches, and the loop does not end.
        int lineColour = -2039584;
        // Steps of 2 can pass an odd target by 1: a target of 43 takes loadTimer from 42 to 44.
        if(loadTimer < loadProgress)
            loadTimer += 2;
        // The grey lines start at the image top plus height - fillHeight; an image 40 high with a
        // 38-pixel fill starts them 2 rows below the top.
        int lineY = (128 - loadImage.getHeight() >> 1) + bobOffsets[bobIndex] + dy + (loadImage.getHeight() - fillHeight);
        if(loadImage != null)
        {
            // The clip is twice the image width, centred on screen, so the full-width lines and
            // fill stay inside the badge.
            g.setClip(128 - (loadImage.getWidth() << 1) >> 1, (128 - loadImage.getHeight() >> 1) + bobOffsets[bobIndex] + dy, loadImage.getWidth() << 1, loadImage.getHeight());
            // a few grey lines darkening towards the black progress fill
            for(; lineColour != -18816799; lineColour -= 0x333333)
            {
                g.setColor(lineColour);
                g.drawLine(0, lineY, 128, lineY);
                lineY++;
            }

            g.setColor(0);
            // The black fill starts below the five grey lines, because the loop moved lineY down
            // by five.
            g.fillRect(0, lineY, 128, fillHeight);
            // The left half ends at x 64, the screen centre.
            g.drawImage(loadImage, 64 - loadImage.getWidth(), (128 - loadImage.getHeight() >> 1) + bobOffsets[bobIndex] + dy, Graphics.TOP | Graphics.LEFT);
            // The right half is a mirror of the left half drawn just before.
            directGraphics.drawImage(loadImage, 64, (128 - loadImage.getHeight() >> 1) + bobOffsets[bobIndex] + dy, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
        }
    }

    /**
     * Draws a minutes digit, a separator and two seconds digits at the top left, then the time
     * bonus badge at x 52 while bonusTimer runs. Digit frames start at 171.
     */
    private static void paintTimer(DirectGraphics directGraphics, int seconds)
    {
        // A negative value is shown as 0:00, so the final -1 second never appears.
        if(seconds < 0)
            seconds = 0;
        // The minutes digit is frame 171 or 172 only, so 75 seconds shows as 1:15.
        digitIndex = ((seconds >= 60) ? 172 : 171);
        drawX = 3;
        GameAssets.drawFrame(directGraphics, digitIndex, drawX, 3);
        drawX += GameAssets.getFrameWidth(digitIndex) + 1;
        // The separator is always at (10, 6), while drawX still moves past it for the digits.
        GameAssets.drawFrame(directGraphics, 181, 10, 6);
        drawX += GameAssets.getFrameWidth(181) + 1;
        digitIndex = ((seconds % 60) / 10) + 171;
        GameAssets.drawFrame(directGraphics, digitIndex, drawX, 3);
        drawX += GameAssets.getFrameWidth(digitIndex) + 1;
        digitIndex = ((seconds % 60) % 10) + 171;
        GameAssets.drawFrame(directGraphics, digitIndex, drawX, 3);
        // bonusTimer counts paints, not game frames. The badge shows while it is above 3, then
        // only on even values.
        if(bonusTimer > 0)
        {
            bonusTimer--;
            if(bonusTimer > 3 || (bonusTimer & 1) == 0)
            {
                drawX = 52;
                GameAssets.drawFrame(directGraphics, 19, drawX, 6);
                drawX += GameAssets.getFrameWidth(19) + 1;
                // The tens digit is skipped below 10, so a 5-second bonus shows one digit.
                if(bonusSeconds / 10 != 0)
                {
                    digitIndex = (bonusSeconds / 10) + 171;
                    GameAssets.drawFrame(directGraphics, digitIndex, drawX, 3);
                    drawX += GameAssets.getFrameWidth(digitIndex) + 1;
                }
                digitIndex = (bonusSeconds % 10) + 171;
                GameAssets.drawFrame(directGraphics, digitIndex, drawX, 3);
            }
        }
    }

    /**
     * Draws right to left, ending at x, and returns the left edge. Frames digitStart..digitStart+9
     * are digits and digitStart+11 is the minus sign. Zero still draws one digit; with visible false
     * nothing is drawn and x comes back unchanged.
     */
    public static int drawNumber(DirectGraphics graphics, int n, int digitStart, int x, int y, boolean visible)
    {
        if(visible)
        {
            // The sign is recorded and the value made positive before digits are taken off.
            if(n < 0)
            {
                negativeValue = true;
                n = -n;
            } else
            {
                negativeValue = false;
            }
            // At least one digit is drawn. 305 draws 5, then 0, then 3, each moving x left by the
            // frame width plus 1.
            do
            {
                digitIndex = (n % 10) + digitStart;
                x = x - (GameAssets.getFrameWidth(digitIndex) + 1);
                GameAssets.drawFrame(graphics, digitIndex, x, y);
                n /= 10;
            } while(n != 0);
            // The minus is centred vertically on the last digit drawn, which is the leftmost.
            if(negativeValue)
            {
                x = x - (GameAssets.getFrameWidth(digitStart + 11) + 1);
                GameAssets.drawFrame(graphics, digitStart + 11, x, y + ((GameAssets.getFrameHeight(digitIndex) >> 1) - (GameAssets.getFrameHeight(digitStart + 11) >> 1)));
            }
        }
        return x;
    }

    /**
     * Sums the same widths and gaps that drawNumber steps by, without drawing. For -50, that is
     * the minus width + 1, plus the 0 width + 1, plus the 5 width + 1.
     */
    public static int numberWidth(int n, int digitStart)
    {
        int i = 0;
        if(n < 0)
        {
            i += GameAssets.getFrameWidth(digitStart + 11) + 1;
            n = -n;
        }
        do
        {
            digitIndex = (n % 10) + digitStart;
            i += GameAssets.getFrameWidth(digitIndex) + 1;
            n /= 10;
        } while(n != 0);
        return i;
    }

    /**
     * Runs once per unpaused round frame, after the sprites update; it steers the crosshair,
     * fires, reloads, pauses, quits and shifts tilt at the screen edges.
     */
    private static void updateInput()
    {
        // The move flags are rebuilt from scratch each frame.
        moveUp = false;
        moveLeft = false;
        moveDown = false;
        moveRight = false;
        // The count drops before the fire check, so a cooldown of 4 lets the next shot fire four
        // frames later.
        if(shotCooldown > 0)
            shotCooldown--;
        // Holding a direction changes speed by 1 per frame up to ±4. Holding up and down together
        // leaves velY unchanged, and since both flags are set it does not decay.
        if(engine.anyPressed(engine.keysUp))
        {
            if(velY > -4)
                velY--;
            moveUp = true;
        }
        if(engine.anyPressed(engine.keysDown))
        {
            if(velY < 4)
                velY++;
            moveDown = true;
        }
        if(engine.anyPressed(engine.keysLeft))
        {
            if(velX > -4)
                velX--;
            moveLeft = true;
        }
        if(engine.anyPressed(engine.keysRight))
        {
            if(velX < 4)
                velX++;
            moveRight = true;
        }
        if(engine.anyTapped(engine.keysFire))
        {
            // A live shot plays sound 1, tests sprites at the crosshair and uses one shell.
            if(ammo > 0 && shotCooldown == 0)
            {
                GameAssets.queueSound(1);
                GameSprite.tryClick(playerX, playerY);
                ammo--;
                shotCooldown = 4;
            } else
            if(ammo == 0 && shotCooldown == 0)
            {
                shotCooldown = 4;
                GameAssets.queueSound(2);
            }
        }
        // Key 12 pauses the game through showPauseMenu().
        if(engine.isTapped(12))
            showPauseMenu();
        // Reload works only when short of 8 shells, so it never replays the sound on a full load.
        if(engine.anyTapped(engine.keysReload) && ammo != 8)
        {
            GameAssets.queueSound(3);
            ammo = 8;
        }
        // Holding key 22 ends the round and the whole state loop.
        if(engine.isPressed(22))
        {
            menuActive = false;
            running = false;
        }
        // With neither key on an axis held, that axis slows by 1 per frame toward 0.
        if(!moveLeft && !moveRight)
        {
            if(velX > 0)
                velX--;
            if(velX < 0)
                velX++;
        }
        if(!moveUp && !moveDown)
        {
            if(velY > 0)
                velY--;
            if(velY < 0)
                velY++;
        }
        playerX += velX;
        playerY += velY;
        // At full speed on either axis, GameSprite.scrollDx and scrollDy are added to the position
        // as well.
        if((velX != 0 || velY != 0) && (Math.abs(velX) == 4 || Math.abs(velY) == 4))
        {
            playerX += GameSprite.scrollDx;
            playerY += GameSprite.scrollDy;
        }
        // X is clamped to 0..128, and hitting an edge also stops horizontal motion.
        if(playerX > 128)
        {
            playerX = 128;
            velX = 0;
        }
        if(playerX < 0)
        {
            playerX = 0;
            velX = 0;
        }
        // Y wraps instead: 97 becomes 0 and -1 becomes 96.
        if(playerY > 96)
            playerY = 0;
        if(playerY < 0)
            playerY = 96;
        // Near an edge, tilt moves by the depth into the 15-pixel margin times 128. At x 5 moving
        // left it drops by 1280; at x 128 moving right it rises by 1920.
        if(playerX < 15 && moveLeft)
        {
            tilt -= (15 - playerX) << 7;
            if(tilt < -49152)
                tilt = -49152;
        } else
        if(playerX > 113 && moveRight)
        {
            tilt += (15 - (128 - playerX)) << 7;
            if(tilt > 15360)
                tilt = 15360;
        }
    }

    /**
     * Setting paused makes the round loop freeze play and route input to
     * ResourceLoader.updateMenu. Byte 4 of the retry script is set to 5 + optionIndex before the
     * script is opened.
     */
    public static void showPauseMenu()
    {
        paused = true;
        scriptRetry[4] = (byte)(5 + ResourceLoader.optionIndex);
        ResourceLoader.openMenu(scriptRetry, true, null, 0);
    }

    /**
     * A value of -1 leaves that field alone. The call always replaces redraw and clears
     * directReady, so the next paint fetches a fresh DirectGraphics.
     */
    private static void setState(int state, int paint, boolean repaint)
    {
        if(paint != -1)
            paintState = paint;
        if(state != -1)
            stateIndex = state;
        redraw = repaint;
        directReady = false;
    }

    /**
     * Order within a frame: commit a timed-out character, read digit keys, handle delete, place
     * the cursor, toggle case, check for exit, write the pending character, then publish the name.
     */
    private static void updateNameEntry()
    {
        if(charTimer > 0)
        {
            charTimer--;
            // On timeout the pending character is kept and the case switches to lower, so letters
            // after the first default to lower case until key 11 is pressed.
            if(charTimer == 0)
            {
                currentChar = '\0';
                caseMode = 1;
            }
        }
        // Keys 1 to 9 use character groups 0 to 8, and key 0 uses group 9, which holds space and
        // '0'.
        handleKey(1, 0);
        handleKey(2, 1);
        handleKey(3, 2);
        handleKey(4, 3);
        handleKey(5, 4);
        handleKey(6, 5);
        handleKey(7, 6);
        handleKey(8, 7);
        handleKey(9, 8);
        handleKey(0, 9);
        // Delete (key 20 or 12) does nothing before the first key press.
        if((engine.isTapped(20) || engine.isTapped(12)) && editCursor != -1)
            if(currentChar == '\0')
            {
                // With nothing pending, the character at the cursor is removed and the cursor
                // steps back.
                if(editCursor < nameBuffer.length())
                    nameBuffer.deleteCharAt(editCursor);
                editCursor--;
                lastKey = -1;
            } else
            {
                // A pending character is cancelled and removed, and the cursor stays where it was.
                currentChar = '\0';
                lastKey = -1;
                if(editCursor < nameBuffer.length())
                {
                    nameBuffer.deleteCharAt(editCursor);
                }
            }
        // The cursor sits 24 pixels in plus the width of the name, counting at most nine
        // characters.
        if(editCursor < 9)
            cursorX = 24 + ResourceLoader.font.stringWidth(nameBuffer.toString());
        else
            cursorX = 24 + ResourceLoader.font.stringWidth(nameBuffer.toString().substring(0, 9));
        cursorY = cursorBaseY;
        if(engine.isTapped(11))
            caseMode = 1 - caseMode;
        // Keys 19, 14 or 13 finish entry.
        if(engine.isTapped(19) || engine.isTapped(14) || engine.isTapped(13))
            menuActive = false;
        // The pending character is written every frame, in place if its slot exists and appended
        // otherwise, so cycling one key keeps overwriting the same slot.
        if(editCursor != -1 && currentChar != '\0')
            if(nameBuffer.length() > editCursor)
            {
                nameBuffer.deleteCharAt(editCursor);
                nameBuffer.insert(editCursor, currentChar);
            } else
            {
                nameBuffer.append(currentChar);
            }
        // The table entry tracks the buffer every frame.
        ResourceLoader.highScoreNames[scoreIndex] = nameBuffer.toString();
    }

    /**
     * A repeat tap on the same key before the timer runs out cycles its row. For key 2 in upper
     * case that gives A, B, C, 2, Ä and so on, wrapping to A after 12. Any other tap starts a new
     * slot.
     */
    private static void handleKey(int keyIndex, int charGroup)
    {
        if(engine.isTapped(keyIndex))
        {
            // charTimer starts at -1, which is not 0, but lastKey starts at -1 too, so the first
            // tap always takes the new-slot branch.
            if(lastKey == keyIndex && charTimer != 0)
            {
                charIndex++;
                if(charIndex == keyChars[(charGroup << 1) + caseMode].length)
                    charIndex = 0;
                currentChar = keyChars[(charGroup << 1) + caseMode][charIndex];
                charTimer = 10;
            } else
            {
                // The cursor never passes 9, so at most ten characters fit, and further new
                // characters overwrite the tenth.
                if(editCursor < 9)
                    editCursor++;
                charTimer = 10;
                lastKey = keyIndex;
                currentChar = keyChars[(charGroup << 1) + caseMode][0];
                charIndex = 0;
            }
        }
    }

    /**
     * Old arrays are dropped before collection so their memory can return before the new ones are
     * allocated. Block numbers from earlier loads mean nothing afterwards.
     */
    public static void resetBuffers()
    {
        decodeBuffer = null;
        blockOffsets = null;
        System.gc();
        decodeBuffer = new byte[1500];
        blockOffsets = new short[255];
        bufferPos = 0;
        stringCount = 0;
    }

    /**
     * The resource starts with a block count, then each block as a length byte and its bytes.
     * Blocks are appended after those already loaded, and the number of the first new block is
     * returned: with 3 loaded and a file of 5, they become blocks 3 to 7 and 3 is returned.
     */
    public static byte loadBlock(String s)
    {
        byte[] data;
        short pos = 1;
        // The count and each length are read as signed bytes, so each is meaningful for 0..127.
        int i = (data = ResourceLoader.readResource(s))[0];
        for(int j = 0; j < i; j++)
        {
            byte length = data[pos++];
            blockOffsets[stringCount] = bufferPos;
            for(int n = 0; n < length; n++)
                decodeBuffer[bufferPos++] = data[pos++];

            stringCount++;
        }

        System.gc();
        return (byte)(stringCount - i);
    }

    // Interprets the sprite's script from its saved position until it yields.
    public static void runScript(GameSprite gameSprite)
    {
        // Execution resumes at block scriptBlock + scriptBase, byte scriptPos, and continues until
        // an opcode clears decoding. Block and position are then saved back relative to
        // scriptBase, so every block operand in a script is an offset from scriptBase.
        try
        {
            decoding = true;
            blockStart = 0;
            gameSprite.active = true;
            curString = (byte)(gameSprite.scriptBlock + gameSprite.scriptBase);
            // Positions inside a block run from 0 to 255, matching the byte scriptPos.
            readPos = (short)(gameSprite.scriptPos & 0xff);
            blockStart = blockOffsets[curString];
            do
            {
                // The & 0xff turns the signed byte back into 0..255; a stored -17 reads as opcode
                // 239.
                opValue = (short)decodeBuffer[blockStart + readPos++];
                opValue &= 0xff;
                // Opcode ranges: 0..127 select an animation and end this run; 128..159 set state
                // to the low 5 bits (0..31); 160..175 set loopCounter to the low 4 bits (0..15);
                // everything else goes through the switch. Unknown values fall to default and
                // consume no operand, so an operand byte that lands here as an opcode is skipped
                // silently.
                if((opValue & 0x80) == 0)
                {
                    gameSprite.loadType(opValue & 0x7f);
                    decoding = false;
                } else
                if(opValue >= 128 && opValue <= 159)
                    gameSprite.state = (byte)(opValue & 0x1f);
                else
                if(opValue >= 160 && opValue <= 175)
                    gameSprite.loopCounter = (byte)(opValue & 0xf);
                else
                    switch(opValue)
                    {
                    // A jump offset is relative to the offset byte itself. An offset of 5 stored
                    // at position 10 continues at 15, and negative offsets jump back.
                    case 239:
                        if((eventBits & 1 << (decodeBuffer[blockStart + readPos++] & 0xff)) != 0)
                            readPos++;
                        else
                            readPos += decodeBuffer[blockStart + readPos];
                        break;

                    // The same as 239 with the test reversed: the jump is taken when the bit is
                    // set.
                    case 238:
                        if((eventBits & 1 << (decodeBuffer[blockStart + readPos++] & 0xff)) == 0)
                            readPos++;
                        else
                            readPos += decodeBuffer[blockStart + readPos];
                        break;

                    case 237:
                        eventBits &= ~(1 << (decodeBuffer[blockStart + readPos++] & 0xff));
                        break;

                    case 236:
                        eventBits |= 1 << (decodeBuffer[blockStart + readPos++] & 0xff);
                        break;

                    case 240:
                        // Spawns type 44 at the crosshair's world x, using tilt as in the note on
                        // the tilt field, and at playerY.
                        GameSprite.addToList(new GameSprite(0, 44, (tilt >> 8) + playerX + 256 - 64, playerY, 0x20000, 0, -1));
                        break;

                    case 235:
                        gameSprite.flags &= 0xffffffef;
                        break;

                    case 234:
                        // Returns at once, so the sprite's script position is not saved.
                        gameSprite.kill();
                        return;

                    case 241:
                        // Selects animation types 256..511, out of reach of the 0..127 opcode
                        // range, and yields.
                        gameSprite.loadType(256 + (decodeBuffer[blockStart + readPos++] & 0xff));
                        decoding = false;
                        break;

                    case 242:
                        // Backing up one byte makes the next run start on this same opcode again,
                        // so the sprite polls until onScreen clears. Opcodes 199 and 198 wait on
                        // flag bit 2 the same way.
                        if(gameSprite.onScreen)
                        {
                            readPos--;
                            decoding = false;
                        }
                        break;

                    case 243:
                        // lastValue is in whole pixels; positions keep 8 fraction bits, so
                        // lastValue 10 becomes worldX 2560.
                        gameSprite.worldX = lastValue << 8;
                        break;

                    case 244:
                        gameSprite.worldY = lastValue << 8;
                        break;

                    case 192:
                        // Unconditional jump, using the same relative offset rule as 239.
                        readPos += decodeBuffer[blockStart + readPos];
                        break;

                    case 245:
                        // Sets or clears flag bit 1 by comparing randomRange(0, 255) with the
                        // operand.
                        if(ResourceLoader.randomRange(0, 255) <= (decodeBuffer[blockStart + readPos++] & 0xff))
                            gameSprite.flags |= 2;
                        else
                            gameSprite.flags &= 0xfffffffd;
                        break;

                    case 246:
                        // Replaces bit 0 of flags by ORing in the operand; 232 and 233 toggle the
                        // same bit.
                        gameSprite.flags &= 0xfffffffe;
                        gameSprite.flags |= decodeBuffer[blockStart + readPos++];
                        break;

                    case 247:
                        GameSprite child;
                        (child = GameSprite.addToList(new GameSprite(0, decodeBuffer[blockStart + readPos++], 0, 0, gameSprite.worldZ, 264, -1))).worldX = gameSprite.worldX;
                        child.worldY = gameSprite.worldY;
                        child.linked = gameSprite;
                        gameSprite.linked = child;
                        break;

                    case 248:
                        // Unlinks both sides and clears bit 8 of this sprite's flags.
                        gameSprite.flags &= 0xfffffeff;
                        gameSprite.linked.linked = null;
                        gameSprite.linked = null;
                        break;

                    case 249:
                        // The block operand is consumed in both branches. With a partner, the
                        // partner restarts at byte 0 of that block and the link is broken.
                        if(gameSprite.linked != null)
                        {
                            gameSprite.linked.flags &= 0xfffffeff;
                            gameSprite.linked.scriptPos = 0;
                            gameSprite.linked.scriptBlock = decodeBuffer[blockStart + readPos++];
                            gameSprite.linked.linked = null;
                            gameSprite.linked = null;
                        } else
                        {
                            readPos++;
                        }
                        break;

                    case 250:
                        GameSprite spawned;
                        (spawned = GameSprite.addToList(new GameSprite(0, decodeBuffer[blockStart + readPos++], 0, 0, gameSprite.worldZ, 8, -1))).worldX = gameSprite.worldX;
                        spawned.worldY = gameSprite.worldY;
                        break;

                    case 230:
                        gameSprite.hidden = true;
                        break;

                    case 231:
                        gameSprite.loadType(decodeBuffer[blockStart + readPos++] & 0xff);
                        decoding = false;
                        break;

                    case 251:
                        gameSprite.worldX += lastValue << 8;
                        break;

                    case 252:
                        gameSprite.worldY += lastValue << 8;
                        break;

                    case 253:
                        // Shows a badge for 12 paints and adds the operand's seconds to timeLeft
                        // at once.
                        bonusTimer = 12;
                        bonusSeconds = decodeBuffer[blockStart + readPos++];
                        timeLeft += bonusSeconds;
                        break;

                    case 254:
                        // 254 counts loopCounter down, and 255 jumps while it is non-zero. Setting
                        // it with 163 gives a counter of 3, so a 254, 255 pair jumping back
                        // repeats the body three times.
                        gameSprite.loopCounter--;
                        break;

                    case 255:
                        if(gameSprite.loopCounter == 0)
                            readPos++;
                        else
                            readPos += decodeBuffer[blockStart + readPos];
                        break;

                    case 233:
                        // Reverses both horizontal speeds, then falls into 232 to flip the mirror
                        // bit.
                        gameSprite.velX = -gameSprite.velX;
                        gameSprite.targetVelX = -gameSprite.targetVelX;
                        // falls through to toggle the mirror flag

                    case 232:
                        gameSprite.flags ^= 1;
                        break;

                    case 220:
                        gameSprite.loopCounter = decodeBuffer[blockStart + readPos++];
                        break;

                    case 219:
                        gameSprite.state = decodeBuffer[blockStart + readPos++];
                        break;

                    case 228:
                        gameSprite.touchBlock = decodeBuffer[blockStart + readPos++];
                        break;

                    case 229:
                        gameSprite.hitBlock = decodeBuffer[blockStart + readPos++];
                        break;

                    case 226:
                        gameSprite.canTarget = false;
                        break;

                    case 227:
                        gameSprite.canTarget = true;
                        break;

                    case 224:
                        // Operands come in the order left, right, top, bottom; spawnData stores
                        // boxes as left, top, right, bottom.
                        gameSprite.hitLeft = decodeBuffer[blockStart + readPos++];
                        gameSprite.hitRight = decodeBuffer[blockStart + readPos++];
                        gameSprite.hitTop = decodeBuffer[blockStart + readPos++];
                        gameSprite.hitBottom = decodeBuffer[blockStart + readPos++];
                        break;

                    case 225:
                        gameSprite.touchLeft = decodeBuffer[blockStart + readPos++];
                        gameSprite.touchRight = decodeBuffer[blockStart + readPos++];
                        gameSprite.touchTop = decodeBuffer[blockStart + readPos++];
                        gameSprite.touchBottom = decodeBuffer[blockStart + readPos++];
                        break;

                    case 217:
                        // Stops all motion and acceleration on both axes.
                        gameSprite.setAccelerationX(0);
                        gameSprite.setVelocityX(0);
                        gameSprite.targetVelY = 0;
                        gameSprite.velY = 0;
                        break;

                    case 222:
                        gameSprite.offsetX = decodeBuffer[blockStart + readPos++];
                        break;

                    case 223:
                        gameSprite.offsetY = decodeBuffer[blockStart + readPos++];
                        break;

                    case 218:
                        // 218 scores the operand, and 221 scores the sprite's own points.
                        addScore(gameSprite, decodeBuffer[blockStart + readPos++]);
                        break;

                    case 221:
                        addScore(gameSprite, gameSprite.points);
                        break;

                    case 204:
                        // Calls into another block. repeatCount is saved so 205 can put it back.
                        gameSprite.returnBlock = (byte)(curString - gameSprite.scriptBase);
                        // Only one return slot exists, so a second call before the matching 205
                        // overwrites returnBlock and returnPos, saved after the
                        // operand byte is read, so the return resumes just past this call.
                        curString = (byte)(decodeBuffer[blockStart + readPos++] + gameSprite.scriptBase);
                        gameSprite.returnPos = (byte)(readPos & 0xff);
                        readPos = 0;
                        gameSprite.savedRepeatCount = gameSprite.repeatCount;
                        blockStart = blockOffsets[curString];
                        break;

                    case 205:
                        // Returns to the saved block and position and restores repeatCount.
                        curString = (byte)(gameSprite.returnBlock + gameSprite.scriptBase);
                        readPos = gameSprite.returnPos;
                        gameSprite.repeatCount = gameSprite.savedRepeatCount;
                        blockStart = blockOffsets[curString];
                        break;

                    case 206:
                        // Yields without changing anything, so the next run continues after this
                        // opcode.
                        decoding = false;
                        break;

                    case 202:
                        // Jumps to byte 0 of another block.
                        curString = (byte)(decodeBuffer[blockStart + readPos++] + gameSprite.scriptBase);
                        blockStart = blockOffsets[curString];
                        readPos = 0;
                        break;

                    case 203:
                        // The start position is read from the current block, right after the block
                        // number and before blockStart moves, so both operands sit in the calling
                        // block.
                        curString = (byte)(decodeBuffer[blockStart + readPos++] + gameSprite.scriptBase);
                        readPos = decodeBuffer[blockStart + readPos];
                        blockStart = blockOffsets[curString];
                        break;

                    case 197:
                        gameSprite.flags |= 2;
                        break;

                    case 196:
                        gameSprite.flags &= 0xfffffffd;
                        break;

                    case 199:
                        // Waits while flag bit 1 is clear; 198 waits while it is set.
                        if((gameSprite.flags & 2) == 0)
                        {
                            readPos--;
                            decoding = false;
                        }
                        break;

                    case 198:
                        if((gameSprite.flags & 2) != 0)
                        {
                            readPos--;
                            decoding = false;
                        }
                        break;

                    case 193:
                        gameSprite.repeatCount = decodeBuffer[blockStart + readPos++];
                        break;

                    case 194:
                        gameSprite.repeatCount = (byte)(lastValue & 0xff);
                        break;

                    case 195:
                        // Jumps while repeatCount is non-zero, taking one off each time. A count
                        // of 2 jumps twice, then falls through with the count at 0.
                        if(gameSprite.repeatCount == 0)
                            readPos++;
                        else
                        {
                            gameSprite.repeatCount--;
                            readPos += decodeBuffer[blockStart + readPos];
                        }
                        break;

                    case 200:
                        // Jumps when flag bit 1 is set; 201 jumps when it is clear.
                        if((gameSprite.flags & 2) == 0)
                            readPos++;
                        else
                            readPos += decodeBuffer[blockStart + readPos];
                        break;

                    case 201:
                        if((gameSprite.flags & 2) != 0)
                            readPos++;
                        else
                            readPos += decodeBuffer[blockStart + readPos];
                        break;

                    case 216:
                        gameSprite.targetVelY = readShort();
                        break;

                    default:
                        break;

                    case 208:
                        // Java evaluates arguments left to right, so the first short read is the
                        // lower bound.
                        lastValue = (short) ResourceLoader.randomRange(readShort(), readShort());
                        break;
                        
                    case 189:
                        GameAssets.queueSound(decodeBuffer[blockStart + readPos++]);
                        break;

                    case 190:
                        gameSprite.points += decodeBuffer[blockStart + readPos++];
                        break;

                    case 191:
                        gameSprite.points = decodeBuffer[blockStart + readPos++];
                        break;

                    case 207:
                        lastValue = readShort();
                        break;
                        
                    case 209:
                        // Opcodes 209 to 212 take their value from lastValue, and 213 to 215 read
                        // a short operand.
                        gameSprite.setVelocityX(lastValue);
                        break;
                        
                    case 210:
                        gameSprite.velY = lastValue;
                        break;
                        
                    case 211:
                        gameSprite.setAccelerationX(lastValue);
                        break;
                        
                    case 212:
                        gameSprite.targetVelY = lastValue;
                        break;

                    case 213:
                        gameSprite.setVelocityX(readShort());
                        break;
                        
                    case 214:
                        gameSprite.velY = readShort();
                        break;
                        
                    case 215:
                        gameSprite.setAccelerationX(readShort());
                        break;
                    }
            } while(decoding);
            // The block is stored relative to scriptBase, and the position is truncated to a byte.
            gameSprite.scriptBlock = (byte)(curString - gameSprite.scriptBase);
            gameSprite.scriptPos = (byte)(readPos & 0xff);
            return;
        }
        catch(Exception e) { }
    }

    private static void addScore(GameSprite gameSprite, byte value)
    {
        // Both the sprite and the popup carry the new points, and the total score never drops
        // below 0.
        gameSprite.points = value;
        score += value;
        if(score < 0)
            score = 0;
        int offsetX;
        int offsetY;
        // Uses the alternate box while the sprite runs the block named by hitBlock. The popup
        // goes 20 pixels above the box centre.
        if(gameSprite.scriptBlock == gameSprite.hitBlock)
        {
            // Half the number's width, as numberWidth measures it, is added to the box centre on
            // x.
            offsetX = (gameSprite.touchRight + gameSprite.touchLeft >> 1) + (numberWidth(gameSprite.points, 171) >> 1);
            offsetY = (gameSprite.touchBottom + gameSprite.touchTop >> 1) - 20;
        } else
        {
            offsetX = (gameSprite.hitRight + gameSprite.hitLeft >> 1) + (numberWidth(gameSprite.points, 171) >> 1);
            offsetY = (gameSprite.hitBottom + gameSprite.hitTop >> 1) - 20;
        }
        // worldX and worldY carry 8 fraction bits.
        int popupX = offsetX + (gameSprite.worldX >> 8);
        int popupY = offsetY + (gameSprite.worldY >> 8);
        (GameSprite.addToList(new GameSprite(0, 0, popupX, popupY, gameSprite.worldZ + 1, 32, -1))).points = gameSprite.points;
    }

    /**
     * Reads a big-endian short and advances readPos by two. The bytes 0x01 0x2C give 300, and &
     * 0xff stops the low byte's sign from spilling into the high byte.
     */
    private static short readShort()
    {
        tempHi = (short)decodeBuffer[blockStart + readPos++];
        tempLo = (short)decodeBuffer[blockStart + readPos++];
        return (short)((tempHi & 0xff) << 8 | tempLo & 0xff);
    }

    /**
     * Adds one untargetable sprite per eight-value group of spawnData, five in all. The first has
     * a hit box from (0, 62) to (348, 95) and a touch box from (0, 0) to (10, 12).
     */
    private static void spawnTargets()
    {
        for(int i = 0; i < spawnData.length; i += 8)
        {
            GameSprite gameSprite;
            (gameSprite = GameSprite.addToList(new GameSprite(-1, -1, 0, 0, 0x1bfff, 0x880, 0))).canTarget = false;
            gameSprite.hitLeft = spawnData[i];
            gameSprite.hitTop = spawnData[i + 1];
            gameSprite.hitRight = spawnData[i + 2];
            gameSprite.hitBottom = spawnData[i + 3];
            gameSprite.touchLeft = spawnData[i + 4];
            gameSprite.touchTop = spawnData[i + 5];
            gameSprite.touchRight = spawnData[i + 6];
            gameSprite.touchBottom = spawnData[i + 7];
        }
    }
}
