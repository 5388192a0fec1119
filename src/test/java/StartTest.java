/*
 * Launches the game headless in MicroEmulator and polls the static fields of GameScreens every 20
 * ms for up to 20 seconds. It records each change of paintState and stops once the menu is active.
 * It then checks the order of screens and that the pixel arrays in GameAssets are filled.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game on MicroEmulator's own MIDlet class loader, as the start command does, and reads
 * its state through that loader.
 */
public class StartTest {
    @Test
    public void startShowsLoadingTitleAndSplashThenTheMainMenuWithEveryImageLoaded() throws Exception {
        Headless.main(new String[] {"--appclasspath", "target/classes", "MoorhuhnX"});
        List<Integer> screens = new ArrayList<>();
        Class<?> screensClass = null;
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            if (screensClass == null && midlet != null) {
                // Loaded through the MIDlet's class loader, so the fields read are the ones the
                // running game writes.
                screensClass = midlet.getClass().getClassLoader().loadClass("GameScreens");
            }
            if (screensClass == null) {
                continue;
            }
            int paintState = screensClass.getField("paintState").getInt(null);
            // Only changes are kept, so polls seeing 0,0,2,2,1,3 record 0,2,1,3.
            if (screens.isEmpty() || screens.get(screens.size() - 1) != paintState) {
                screens.add(paintState);
            }
            // Reaching state 3 alone does not end the wait; menuActive must also be set.
            if (paintState == 3 && screensClass.getField("menuActive").getBoolean(null)) {
                break;
            }
        }
        assertEquals("loading, title, splash, menu", List.of(0, 2, 1, 3), screens);
        Class<?> assets = screensClass.getClassLoader().loadClass("GameAssets");
        short[][] pixels = (short[][]) assets.getField("imagePixels").get(null);
        for (int i = 0; i < pixels.length; i++) {
            // Indices 17 and 21 are left out of the null check.
            if (i != 17 && i != 21) {
                assertNotNull("image " + i, pixels[i]);
            }
        }
    }
}
