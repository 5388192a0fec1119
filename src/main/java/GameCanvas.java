/*
 * Runs the MIDP full-screen canvas that hands painting to GameScreens, paces frames and turns raw
 * key events into per-key state bits. keyPressed and keyReleased only set bits in two masks by
 * mapped key index. updateKeys later folds those masks into keyStates, which isHeld, isPressed,
 * anyHeld and anyPressed read through the direction maps chosen by initKeyMap. tick sleeps to keep
 * frames 83 ms apart and steps GameScreens.timeLeft once every 12 calls. showNotify and hideNotify
 * share hideTime and running, so time spent hidden is dropped from the frame interval.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

	/**
	 * Twelve ticks of 83 ms is 996 ms, about one second per timeLeft step.
	 */
	private final int framesPerTick = 12;
	/**
	 * Target gap between frames; tick advances nextFrameTime by this much after each sleep.
	 */
	private final int frameDelayMs = 83;
	public long prevFrameTime;
	public long frameTime;
	public long nextFrameTime;
	public static int fps;
	public static int tickCounter;
	public static int frameCounter;
	public static MIDlet midlet;
	/**
	 * Bit masks indexed by the value from mapKeyCode, filled by key events and emptied by
	 * updateKeys; with 23 keys every bit fits in an int.
	 */
	public static int keysPressed;
	public static int keysReleased;
	public static int[] keyStates;
	public static String platform;
	public static boolean running;
	public static long hideTime;
	public boolean loopActive;
	public static int keyCount = 23;
	/**
	 * Set by initKeyMap to the portrait or landscape arrays; the arrays hold key indices, not raw
	 * key codes.
	 */
	public static int[] keyUp;
	public static int[] keyDown;
	public static int[] keyLeft;
	public static int[] keyRight;
	public static final int[] keyFire = { 5, 19 };
	public static final int[] keyReload = { 13, 10, 0 };
	public static final int[] portraitUp = { 1, 2, 3, 15 };
	public static final int[] portraitDown = { 7, 8, 9, 16 };
	public static final int[] portraitLeft = { 1, 4, 7, 17 };
	public static final int[] portraitRight = { 3, 6, 9, 18 };
	public static final int[] landscapeUp = { 1, 2, 7, 15 };
	public static final int[] landscapeDown = { 3, 8, 9, 16 };
	public static final int[] landscapeLeft = { 7, 4, 9, 17 };
	public static final int[] landscapeRight = { 1, 6, 3, 18 };
	/**
	 * Raw code of the latest key event, stored even when mapKeyCode returns -1.
	 */
	public static int lastKeyCode;
	public static boolean paused;

	public GameCanvas(final MIDlet midlet) {
		this.setFullScreenMode(true);
		GameCanvas.platform = System.getProperty("microedition.platform");
		GameCanvas.midlet = midlet;
		// keyStates needs one slot for each index mapKeyCode can return (0 to 22) before
		// updateKeys runs.
		GameCanvas.keyStates = new int[keyCount];
		GameCanvas.running = true;
		GameCanvas.paused = false;
		this.showScreen();
		initKeyMap();
	}

	public void showScreen() {
		Display.getDisplay(GameCanvas.midlet).setCurrent(this);
	}

	/**
	 * serviceRepaints blocks until the queued paint has finished, so the frame is drawn before
	 * this returns.
	 */
	public void redraw() {
		this.repaint();
		this.serviceRepaints();
	}

	public void paint(final Graphics g) {
		GameScreens.paint(g);
	}

	public void pauseGame() {
		// Calls hideNotify directly, so a manual pause records hideTime and clears running just as
		// the system hiding the canvas does.
		this.hideNotify();
	}

	protected void showNotify() {
		GameCanvas.running = true;
		// Moving frameTime forward by the hidden time keeps the pause out of the next frame
		// interval, since tick takes it as prevFrameTime.
		this.frameTime += System.currentTimeMillis()
				- GameCanvas.hideTime;
		GameScreens.nameEntryActive = false;
	}

	protected void hideNotify() {
		GameCanvas.running = false;
		GameCanvas.hideTime = System.currentTimeMillis();
		// Hiding the canvas during state 4 opens the pause menu; pauseGame relies on this path.
		if (GameScreens.stateIndex == 4)
			GameScreens.showPauseMenu();
	}

	public void tick() {
		this.prevFrameTime = this.frameTime;
		this.frameTime = System.currentTimeMillis();
		// Equal timestamps would divide by zero, so fps keeps its old value then; a gap of 83 ms
		// gives 1000 / 83 = 12.
		if (this.prevFrameTime != this.frameTime)
			fps = 1000 / (int) (this.frameTime - this.prevFrameTime);
		try {
			// If the deadline is still ahead, sleep until it and step it by one frame delay;
			// otherwise the frame ran late and the deadline restarts from now. Example: frameTime
			// 1000 and nextFrameTime 1050 sleep 50 ms and set nextFrameTime to 1133.
			if (this.nextFrameTime > this.frameTime) {
				synchronized (this) {
					Thread.sleep(this.nextFrameTime - this.frameTime);
					this.nextFrameTime += frameDelayMs;
				}
			} else {
				this.nextFrameTime = this.frameTime + frameDelayMs;
			}
		} catch (InterruptedException ex) {
		}
		GameCanvas.tickCounter++;
		GameCanvas.frameCounter++;
		if (GameCanvas.tickCounter == framesPerTick) {
			if (GameScreens.timeLeft != -1) {
				GameScreens.timeLeft--;
			}
			GameCanvas.tickCounter = 0;
			// In state 4, sound 10 is queued on every step once timeLeft is below 5, including
			// while it stays at -1.
			if (GameScreens.stateIndex == 4 && GameScreens.timeLeft < 5) {
				GameAssets.queueSound(10);
			}
		}
	}

	public void run() {
		this.loopActive = true;
		// Repaints about every 50 ms plus paint time until loopActive is set false; the loop does
		// not call tick or updateKeys.
		while (this.loopActive) {
			this.repaint();
			this.serviceRepaints();
			try {
				Thread.sleep(50L);
			} catch (Exception ex) {
			}
		}
	}

	public static void setClip(final Graphics g) {
		// Clips to a fixed 128 by 128 area at the top left, whatever the canvas size.
		g.setClip(0, 0, 128, 128);
	}

	public static void initKeyMap() {
		// Any value other than "horizontal", in any case, or none selects the portrait maps.
		if ("horizontal".equalsIgnoreCase(System.getProperty("MIDletOrientation"))) {
			GameCanvas.keyUp = GameCanvas.landscapeUp;
			GameCanvas.keyDown = GameCanvas.landscapeDown;
			GameCanvas.keyLeft = GameCanvas.landscapeLeft;
			GameCanvas.keyRight = GameCanvas.landscapeRight;
		} else {
			GameCanvas.keyUp = GameCanvas.portraitUp;
			GameCanvas.keyDown = GameCanvas.portraitDown;
			GameCanvas.keyLeft = GameCanvas.portraitLeft;
			GameCanvas.keyRight = GameCanvas.portraitRight;
		}
	}

	public static int mapKeyCode(final int keyCode) {
		GameCanvas.lastKeyCode = keyCode;
		// Codes 48 to 57, 42 and 35 are the MIDP KEY_NUM0 to KEY_NUM9, KEY_STAR and KEY_POUND, and
		// they map to indices 0 to 11; the other listed codes map to 12 to 22, and any other code
		// returns -1.
		switch (keyCode) {
		case 48:
			return 0;
		case 49:
			return 1;
		case 50:
			return 2;
		case 51:
			return 3;
		case 52:
			return 4;
		case 53:
			return 5;
		case 54:
			return 6;
		case 55:
			return 7;
		case 56:
			return 8;
		case 57:
			return 9;
		case 42:
			return 10;
		case 35:
			return 11;
		case 21:
			return 12;
		case 22:
			return 13;
		case -10:
			return 14;
		case 1:
			return 15;
		case 6:
			return 16;
		case 2:
			return 17;
		case 5:
			return 18;
		case 20:
			return 19;
		case -8:
			return 20;
		case -11:
			return 22;
		case -50:
			return 21;
		}
		return -1;
	}

	protected void keyPressed(final int keyCode) {
		final int key = mapKeyCode(keyCode);
		if (key != -1)
			GameCanvas.keysPressed |= 1 << key;
	}

	protected void keyReleased(final int keyCode) {
		final int key = mapKeyCode(keyCode);
		if (key != -1)
			GameCanvas.keysReleased |= 1 << key;
	}

	// Key state bits: 2 = pressed this tick, 4 = held
	protected static void updateKeys() {
		int bit = 1;
		for (int i = 0; i < keyCount; i++) {
			// A release in the same update as a press wins, and the key goes straight to 0.
			if ((keysReleased & bit) != 0) {
				keyStates[i] = 0;
			} else {
				// A key that was fresh last update becomes held (4), while indices 12 and 13 drop
				// to 0 and so only ever report a single-update press. Example: pressing index 5
				// gives 6 this update, 4 the next and 0 after its release.
				if ((keyStates[i] & 2) != 0)
					if ((i == 12) || (i == 13))
						keyStates[i] = 0;
					else
						keyStates[i] = 4;
				// Only a key that is not already held can become 6, so repeated press events while
				// it is held change nothing.
				if (((keysPressed & bit) != 0) && ((keyStates[i] & 4) == 0))
					keyStates[i] = 6;
			}
			bit <<= 1;
		}
		keysPressed = 0;
		keysReleased = 0;
		// Fresh presses of opposite directions cancel: 17 and 18 are the left and right entries of
		// the direction maps, 15 and 16 are up and down. If both keys of a pair are 6 at once, the
		// one checked first (17 or 15) is kept and the other is cleared.
		if (keyStates[17] == 6)
			keyStates[18] = 0;
		if (keyStates[18] == 6)
			keyStates[17] = 0;
		if (keyStates[15] == 6)
			keyStates[16] = 0;
		if (keyStates[16] == 6)
			keyStates[15] = 0;
	}

	public static void clearKeys() {
		for (int i = 0; i < keyStates.length; i++)
			keyStates[i] = 0;
	}

	/**
	 * arr holds key indices such as keyUp or keyFire, and each must be below keyCount.
	 */
	public static boolean anyHeld(final int[] arr) {
		for (int i = 0; i < arr.length; i++)
			if ((keyStates[arr[i]] & 4) != 0)
				return true;
		return false;
	}

	public static boolean isHeld(final int i) {
		if ((keyStates[i] & 4) != 0)
			return true;
		return false;
	}

	public static boolean anyPressed(final int[] arr) {
		for (int i = 0; i < arr.length; i++)
			if ((keyStates[arr[i]] & 2) != 0)
				return true;
		return false;
	}

	public static boolean isPressed(final int i) {
		if ((keyStates[i] & 2) != 0)
			return true;
		return false;
	}

	public static void idleHook(final int timeout) {
	}

}
