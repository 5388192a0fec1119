/*
 * A round started from main-menu item 3 and ended with the END key must end the whole program, not
 * only the round.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class EndKeyTest {
    @Test
    public void endKeyInARoundEndsTheProgram() {
        Phone.startIntoMainMenu();
        Phone.openMainItem(3);
        Phone.waitFor(() -> GameScreens.stateIndex == 4, 5000);
        Phone.tap(Phone.END);
        Phone.waitFor(() -> MoorhuhnX.canvas == null, 3000);
        assertFalse(GameScreens.running);
    }
}
