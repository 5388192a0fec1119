/*
 * Full-screen canvas that shows itself when built, passes all drawing to GameScreens.paint and
 * keeps input and timing state in static fields. Key events only set bits in two masks;
 * updateKeyStates, called once per frame, turns them into tapped and held bits in keyStates, which
 * the any and is methods read. tick paces frames to 83 ms and on every 12th frame counts
 * GameScreens.timeLeft down. hideNotify stamps the moment the canvas is hidden and showNotify
 * subtracts the time spent hidden.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameScreen  extends FullCanvas implements Runnable  {
    /**
     * 12 frames of 83 ms add up to 996 ms, so the countdown in tick steps about once a second.
     */
    private final int frameCounterLimit = 12;
    private final int frameMillis = 83;

    public long lastFrameTime, currentTime, nextFrameTime;
    public static int fps;
    public static int frameCounter;
    public static int totalFrames;
    public static MIDlet midlet;

    public static int keysPressed;
    public static int keysReleased;
    public static int[] keyStates;
    public static String platform;
    public static volatile boolean visible;
    public static long hideTime;

    public boolean looping;

    public GameScreen(MIDlet midlet) {
        platform = System.getProperty("microedition.platform");
        GameScreen.midlet = midlet;
        keyStates = new int[keyCount];
        visible = true;
        showOnDisplay();
    }

    public void showOnDisplay() {
        Display.getDisplay(midlet).setCurrent(this);
    }

    public void redraw() {
        repaint();
        serviceRepaints();
    }

    public void paint(Graphics g) {
        GameScreens.paint(g);
    }

    /**
     * Calls hideNotify directly, so a caller gets the same hide timestamp and pause handling as
     * when the platform hides the canvas.
     */
    public void hideCanvas() {
        hideNotify();
    }

    /**
     * Moves the current frame time, which tick takes as the last one, forward by the time spent
     * hidden, so the pause is not counted as one long frame.
     */
    protected void showNotify() {
        visible = true;
        currentTime += System.currentTimeMillis() - hideTime;
        GameScreens.nameEntryActive = false;
    }

    protected void hideNotify() {
        visible = false;
        hideTime = System.currentTimeMillis();
        // Only stateIndex 4 opens the pause menu here; hideTime is stamped in every case.
        if(GameScreens.stateIndex == 4) {
            GameScreens.showPauseMenu();
        }
    }

    public void tick() {
        lastFrameTime = currentTime;
        currentTime = System.currentTimeMillis();
        // Equal times are skipped to avoid dividing by zero; a gap of 83 ms gives fps = 1000 / 83
        // = 12.
        if(lastFrameTime != currentTime) {
            fps = 1000 / ((int) (currentTime - lastFrameTime));
        }
        try {
            // Sleeping to the deadline and then adding 83 ms keeps frames on a fixed grid; when
            // the loop runs late the deadline restarts from now, so lost time is dropped rather
            // than caught up.
            if(nextFrameTime > currentTime) {
                synchronized (this) {
                    Thread.sleep(nextFrameTime - currentTime);
                    nextFrameTime += frameMillis;
                }
            } else {
                nextFrameTime = (currentTime + frameMillis);
            }
        } catch(InterruptedException ex) {}
        frameCounter++;
        totalFrames++;
        // A timeLeft of -1 is never counted down. While stateIndex is 4 and timeLeft is under 5,
        // sound 10 is queued at each step.
        if(frameCounter == frameCounterLimit) {
            if(GameScreens.timeLeft != -1) {
                GameScreens.timeLeft--;
            }
            frameCounter = 0;
            if(GameScreens.stateIndex == 4) {
                if(GameScreens.timeLeft < 5) {
                    GameAssets.queueSound(10);
                }
            }
        }
    }

    public void run() {
        looping = true;
        while(looping) {
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(50);
            } catch(Exception ex) {}
        }
    }

    public static void setClipArea(Graphics g) {
        g.setClip(0, 0, 128, 128);
    }

    /**
     * Gives the bit position in the press and release masks: digits map to 0 to 9, star and pound
     * to 10 and 11, and the listed negative codes to 12 to 22. Any other code gives -1 and is
     * dropped by the key handlers.
     */
    public static int keyCodeToIndex(int keyCode) {
        switch(keyCode) {
            case Canvas.KEY_STAR:
                return 10;
            case Canvas.KEY_POUND:
                return 11;
            case Canvas.KEY_NUM0:
                return 0;
            case Canvas.KEY_NUM1:
                return 1;
            case Canvas.KEY_NUM2:
                return 2;
            case Canvas.KEY_NUM3:
                return 3;
            case Canvas.KEY_NUM4:
                return 4;
            case Canvas.KEY_NUM5:
                return 5;
            case Canvas.KEY_NUM6:
                return 6;
            case Canvas.KEY_NUM7:
                return 7;
            case Canvas.KEY_NUM8:
                return 8;
            case Canvas.KEY_NUM9:
                return 9;
            case -7:
                return 13;
            case -10:
                return 14;
            case -8:
                return 20;
            case -1:
                return 15;
            case -2:
                return 16;
            case -3:
                return 17;
            case -4:
                return 18;
            case -5:
                return 19;
            case -6:
                return 12;
            case -50:
                return 21;
            case -11:
                return 22;
            default:
                return -1;
        }
    }

    protected void keyPressed(int keyCode) {
        int index;
        if((index = keyCodeToIndex(keyCode)) != -1) {
            keysPressed |= (1 << index);
        }
    }

    protected void keyReleased(int keyCode) {
        int index;
        if((index = keyCodeToIndex(keyCode)) != -1) {
            keysReleased |= (1 << index);
        }
    }

    static public int keyCount = 23;

    /**
     * Per key, 0x2 means tapped this frame and 0x4 means held. A release clears both, a tap decays
     * to held-only on the next call, and a press while already held is ignored. Release is tested
     * first, so a key pressed and released between two calls ends at 0 and its tap is lost.
     */
    protected static void updateKeyStates() {
        int bit = 1;
        for(int index = 0; index < keyCount; index++) {
            if((keysReleased & bit) != 0) {
                keyStates[index] = 0;
            } else {
                if((keyStates[index] & 0x2) != 0) {
                    keyStates[index] = 0x4;
                }
                if((keysPressed & bit) != 0 && (keyStates[index] & 0x4) == 0) {
                    keyStates[index] = 0x2 | 0x4;
                }
            }
            bit <<= 1;
        }
        keysPressed = 0;
        keysReleased = 0;
        // A fresh tap (6) clears the opposite direction. The checks run in order, so if 17 and 18
        // are tapped together, 18 is cleared and 17 stays; 15 likewise beats 16.
        if(keyStates[17] == 6) {
            keyStates[18] = 0;
        }
        if(keyStates[18] == 6) {
            keyStates[17] = 0;
        }
        if(keyStates[15] == 6) {
            keyStates[16] = 0;
        }
        if(keyStates[16] == 6) {
            keyStates[15] = 0;
        }
    }

    // key indices as returned by keyCodeToIndex
    static public final int[] keysUp = {
        1, 2, 3, 15
    };
    /**
     * Digits 1, 3, 7 and 9 each appear in two of these arrays, so 7 counts as both down and left.
     */
    static public final int[] keysDown = {
        7, 8, 9, 16
    };
    static public final int[] keysLeft = {
        1, 4, 7, 17
    };
    static public final int[] keysRight = {
        3, 6, 9, 18
    };
    static public final int[] keysFire = {
        5, 19
    };
    static public final int[] keysReload = {
        13, 10, 0
    };

    /**
     * The pressed checks test the held bit 0x4, true on every frame the key is down; the tapped
     * checks test 0x2, true only in the first update after the press.
     */
    public static boolean anyPressed(int[] ki) {
        for(int i = 0; i < ki.length; i++) {
            if((keyStates[ki[i]] & 0x4) != 0) {
                return true;
            }
        }
        return false;
    }

    public static boolean isPressed(int key) {
        if((keyStates[key] & 0x4) != 0) {
            return true;
        }
        return false;
    }

    public static boolean anyTapped(int[] ki) {
        for(int i = 0; i < ki.length; i++) {
            if((keyStates[ki[i]] & 0x2) != 0) {
                return true;
            }
        }
        return false;
    }

    public static boolean isTapped(int key) {
        if((keyStates[key] & 0x2) != 0) {
            return true;
        }
        return false;
    }
}
