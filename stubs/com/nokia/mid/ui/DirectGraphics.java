// Stand-in for the Nokia UI API's DirectGraphics, written from this game's callers: ARGB 4444
// pixel arrays drawn and read back through the MIDP 2.0 Graphics of the emulator, and images
// drawn with a flip.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * Pixel (col, row) of the area is pixels[offset + row * scanlength + col]. Without the
     * transparency flag every pixel is drawn opaque. The pixels go through an RGB image, since
     * the emulator's drawRGB ignores the translation, the clip and the alpha channel.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format) {
        if(width <= 0 || height <= 0) {
            return;
        }
        int[] rgb = new int[width * height];
        for(int row = 0; row < height; row++) {
            int srcRow = (manipulation & FLIP_VERTICAL) != 0 ? height - 1 - row : row;
            for(int col = 0; col < width; col++) {
                int srcCol = (manipulation & FLIP_HORIZONTAL) != 0 ? width - 1 - col : col;
                int p = pixels[offset + srcRow * scanlength + srcCol];
                int argb = ((p & 0xF000) << 16) | ((p & 0xF00) << 12) | ((p & 0xF0) << 8) | ((p & 0xF) << 4);
                rgb[row * width + col] = argb | (argb >>> 4) | (transparency ? 0 : 0xFF000000);
            }
        }
        g.drawImage(Image.createRGBImage(rgb, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Reads back the image that the Graphics draws into, as ARGB 4444. The emulator's Graphics
     * hands out that image through getImage(); it is called by name, because the MIDlet's class
     * loader holds its own copy of the emulator's interface.
     */
    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width,
            int height, int format) {
        int[] rgb = new int[width * height];
        Image image;
        try {
            image = (Image) g.getClass().getMethod("getImage").invoke(g);
        } catch(Exception e) {
            throw new IllegalArgumentException("no image behind this Graphics");
        }
        image.getRGB(rgb, 0, width, x + g.getTranslateX(), y + g.getTranslateY(), width, height);
        for(int row = 0; row < height; row++) {
            for(int col = 0; col < width; col++) {
                int c = rgb[row * width + col];
                pixels[offset + row * scanlength + col] = (short) (((c >>> 16) & 0xF000)
                        | ((c >>> 12) & 0xF00) | ((c >>> 8) & 0xF0) | ((c >>> 4) & 0xF));
            }
        }
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int transform = Sprite.TRANS_NONE;
        if(manipulation == FLIP_HORIZONTAL) {
            transform = Sprite.TRANS_MIRROR;
        } else if(manipulation == FLIP_VERTICAL) {
            transform = Sprite.TRANS_MIRROR_ROT180;
        } else if(manipulation == (FLIP_HORIZONTAL | FLIP_VERTICAL)) {
            transform = Sprite.TRANS_ROT180;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }
}
