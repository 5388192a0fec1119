import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator without a window, on the system class loader so that tests
 * see its state, and presses its keys as the emulator's key events do.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, CLEAR = -8, END = -11;

    static void startIntoMainMenu() {
        Headless.main(new String[] {"--appclassloader", "system", "MoorhuhnX"});
        waitFor(() -> GameScreens.stateIndex == 3 && GameScreens.menuActive, 20000);
    }

    /** Each key stays down over a few 83 ms ticks: a press and release in one tick count as nothing. */
    static void tap(int... keyCodes) {
        for (int keyCode : keyCodes) {
            hold(keyCode, 200);
            sleep(200);
        }
    }

    static void hold(int keyCode, long millis) {
        GameScreen canvas = MoorhuhnX.canvas;
        canvas.keyPressed(keyCode);
        sleep(millis);
        canvas.keyReleased(keyCode);
    }

    /** Selects the main menu's item that shows text textIndex. */
    static void openMainItem(int textIndex) {
        tap(UP, UP, UP, UP, UP, UP);
        for (int row = 3; GameScreens.scriptMenu[row] != textIndex; row++) {
            tap(DOWN);
        }
        tap(SELECT);
    }

    static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("still waiting after " + millis + " ms");
            }
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
