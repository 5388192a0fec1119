/*
 * Choosing text 4 on the main menu must close the canvas, clear running and release the image
 * pixels.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitInTheMainMenuEndsTheMidlet() {
        Phone.startIntoMainMenu();
        Phone.openMainItem(4);
        Phone.waitFor(() -> MoorhuhnX.canvas == null, 3000);
        assertFalse(GameScreens.running);
        assertNull("memory released", GameAssets.imagePixels[0]);
    }
}
