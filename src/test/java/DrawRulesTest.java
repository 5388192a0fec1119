/*
 * Checks two pixel rules on emulator images after the game has started into its main menu:
 * toPixels on a two-pixel image with alpha, and a sprite drawn partly above the screen.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import com.nokia.mid.ui.DirectUtils;

/**
 * The pixel rules that loading images and drawing sprites rest on, on the emulator's images while
 * the game waits in its main menu, which draws no sprite.
 */
public class DrawRulesTest {
    @BeforeClass
    public static void start() {
        Phone.startIntoMainMenu();
    }

    @Test
    public void transparentPartsOfAnImageStayTransparent() {
        short[] pixels = GameAssets.toPixels(Image.createRGBImage(new int[] {0, 0xFF00FF00}, 2, 1, true), true);
        assertEquals(0, pixels[0]);
        assertEquals((short) 0xF0F0, pixels[1]);
    }

    @Test
    public void aSpriteCutAtTheTopDrawsItsOwnRowsOfAWiderImage() {
        short[] sheet = new short[16];
        for (int i = 0; i < sheet.length; i++) {
            // Each of the four rows of four entries repeats its row number in every digit below
            // 0xF000, so row 2 holds 0xF222.
            sheet[i] = (short) (0xF000 | (i / 4) * 0x111);
        }
        GameSprite spr = new GameSprite(-1, -1, 0, 0, 0, 0, 0);
        spr.imageIndex = 17;
        GameAssets.imagePixels[17] = sheet;
        spr.imageWidth = 4;
        spr.width = 2;
        spr.height = 4;
        spr.dataOffset = 0;
        // With screenY -2 the sprite's two top rows fall off the screen, and the 2-wide sprite
        // still steps through rows of the 4-wide sheet. The top-left screen pixel must therefore
        // come from sheet row 2.
        spr.screenY = -2;
        spr.onScreen = true;
        Image screen = Image.createImage(4, 4);
        spr.draw(screen.getGraphics(), DirectUtils.getDirectGraphics(screen.getGraphics()));
        // Empties the slot again so later users of imagePixels do not see the test sheet.
        GameAssets.imagePixels[17] = null;
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        assertEquals("row 2 of the image on the top row", 0x222222, rgb[0] & 0xFFFFFF);
    }
}
