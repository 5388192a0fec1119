/*
 * MIDlet entry that starts one game thread on the first startApp only. The thread sets light 0 to
 * level 100 and builds the canvas, which shows itself. It then blocks in GameScreens.run until the
 * game ends, hides the canvas and exits.
 */
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.midlet.MIDlet;

public final class MoorhuhnX extends MIDlet implements Runnable {
    private Thread gameThread;
    public static MoorhuhnX instance;
    private static boolean started = false;
    public static GameScreen canvas;

    public MoorhuhnX() {
        instance = this;
        GameAssets.ready = false;
    }

    public void startApp() {
        if(!started) {
            started = true;
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    void exitGame() {
        destroyApp(false);
        notifyDestroyed();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean flag) {
    }

    public void run() {
        DeviceControl.setLights(0, 100);

        canvas = new GameScreen(this);
        GameScreens.run();
        canvas.hideCanvas();
        canvas = null;
        exitGame();
    }
}
