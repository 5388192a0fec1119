/*
 * Loads the game's PNG images into 16-bit 4444 ARGB pixel arrays and its tone sounds, then draws
 * sprite frames cut from those arrays and plays sounds through a small queue. init loads sounds
 * first and then images. loadImages fills imagePixels and imageSizes by image index, and
 * spriteTable rows point back into those indexes, so drawFrame depends on loadImages having run.
 * releaseLayers and loadLayers drop and reload four images while their sizes stay recorded, and
 * releaseMemory drops all pixel and sound data. The sound methods share playingSound, queuedSound
 * and nextSound, where -1 marks an empty slot.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameAssets
{
    /**
     * Width is at 2*i and height at 2*i+1 for image i; both stay 0 for entries that were skipped
     * or not loaded.
     */
    public static short imageSizes[];
    /**
     * One array per imageFiles entry, indexed the same way, holding rows of 4444 ARGB pixels; null
     * where nothing was loaded.
     */
    public static short imagePixels[][];
    public static boolean ready=false;

    /**
     * Position in this list is the image index used by spriteTable and imagePixels, so reordering
     * it changes which image every sprite row reads. Names starting with '*' are skipped by
     * loadImages but still take up an index.
     */
    private static final String imageFiles[]={
        "layer1.png",
        "layer2-1.png",
        "layer3-1.png",
        "layer3-2.png",

        "layer4-1.png",
        "layer4-2.png",
        "layer4-3.png",
        "layer4-4.png",
        "layer4-5.png",
        "layer4-6.png",
        "layer4-7.png",
        "layer4-8.png",
        "layer4-9.png",
        "layer4-10.png",
        "layer4-11.png",

        "chair.png",
        "overlay.png",
        "*",

        "m1fly.png",
        "m2fly.png",
        "m3fly.png",
        "*",

        "m1die.png",
        "m2die.png",
        "m3die.png",
        "moorpan.png",

        "spark.png",
        "lake.png",
        "lakemhblink.png",
        "lakemhdie.png",
        "barrelmh.png",

        "oil.png",
        "snailmove.png",
        "snaileat.png",
        "snaildie.png",
        "apple.png",

        "mhbeehive.png",
        "bees.png",
        "safe.png",
        "plus.png"
    };
    // sprite table: {image index,x,y,width,height}
    public static short spriteTable[]={
        18,0,0,18,17,
        18,0,17,18,17,
        18,0,34,18,17,
        18,0,51,18,17,
        18,0,68,18,17,
        18,0,85,18,17,
        18,0,102,18,17,
        18,0,119,18,17,
        18,0,136,18,17,
        18,0,153,18,17,
        18,0,170,18,17,
        18,0,187,18,17,
        18,0,204,18,17,
        22,0,0,18,19,
        22,0,19,18,19,
        22,0,38,18,19,
        22,0,57,18,19,
        22,0,76,18,19,
        22,0,95,18,19,
        39,0,0,7,7,
        20,0,0,8,8,
        20,0,8,8,8,
        20,0,16,8,8,
        20,0,24,8,8,
        20,0,32,8,8,
        20,0,40,8,8,
        20,0,48,8,8,
        20,0,56,8,8,
        20,0,64,8,8,
        20,0,72,8,8,
        20,0,80,8,8,
        20,0,88,8,8,
        20,0,96,8,8,
        24,0,0,7,8,
        24,0,8,7,8,
        24,0,16,7,8,
        24,0,24,7,8,
        24,0,32,7,8,
        24,0,40,7,8,
        38,0,0,16,18,
        38,0,18,16,18,
        37,0,0,8,8,
        37,0,8,8,8,
        37,0,16,8,8,
        37,0,24,8,8,
        31,0,0,17,5,
        31,0,0,17,5,
        31,0,5,17,5,
        31,0,10,17,5,
        31,0,15,17,5,
        31,0,20,17,5,
        25,0,0,13,19,
        25,0,0,13,19,
        25,0,0,13,19,
        25,0,0,13,19,
        25,0,0,13,19,
        25,0,19,13,19,
        25,0,38,13,19,
        37,0,32,8,8,
        37,0,40,8,8,
        37,0,48,8,8,
        27,0,0,36,7,
        27,0,7,36,7,
        27,0,14,36,7,
        27,0,21,36,7,
        27,0,21,36,7,
        27,0,21,36,7,
        27,0,28,36,7,
        27,0,28,36,7,
        27,0,35,36,7,
        27,0,35,36,7,
        27,0,42,36,7,
        27,0,42,36,7,
        27,0,49,36,7,
        27,0,49,36,7,
        27,0,56,36,7,
        27,0,63,36,7,
        28,0,0,17,22,
        28,0,0,17,22,
        28,0,22,17,22,
        28,0,22,17,22,
        28,0,44,17,23,
        29,0,0,21,21,
        29,0,21,21,21,
        29,0,42,21,21,
        29,0,63,21,21,
        29,0,63,21,21,
        30,0,0,9,8,
        30,0,8,9,8,
        30,0,16,9,8,
        30,0,24,9,8,
        30,0,32,9,8,
        30,0,32,9,8,
        30,0,40,9,8,
        30,0,40,9,8,
        26,0,0,8,7,
        26,0,7,8,8,
        35,0,0,6,5,
        35,0,0,6,5,
        35,0,6,6,5,
        35,0,6,6,5,
        35,0,12,6,5,
        35,0,12,6,5,
        35,0,18,6,5,
        35,0,18,6,5,
        35,0,24,6,5,
        32,0,0,10,7,
        32,0,7,10,7,
        32,0,14,10,7,
        32,0,21,10,7,
        32,0,28,10,7,
        32,0,35,10,7,
        33,0,0,9,8,
        33,0,8,9,8,
        33,0,16,9,8,
        33,0,24,9,8,
        33,0,32,9,8,
        33,0,40,9,8,
        33,0,48,9,8,
        33,0,56,9,8,
        34,0,0,13,9,
        34,0,9,13,9,
        34,0,18,13,9,
        34,0,27,13,9,
        34,0,36,13,9,
        36,0,0,8,17,
        36,0,0,8,17,
        36,0,17,8,17,
        36,0,34,8,17,
        36,0,34,8,17,
        36,0,51,8,17,
        36,0,68,8,17,
        36,0,85,8,17,
        36,0,102,8,17,
        36,0,102,8,17,
        36,0,119,8,4,
        19,0,0,12,12,
        19,0,12,12,12,
        19,0,24,12,12,
        19,0,36,12,12,
        19,0,48,12,12,
        19,0,60,12,12,
        19,0,72,12,12,
        19,0,84,12,12,
        19,0,96,12,12,
        19,0,108,12,12,
        19,0,120,12,12,
        19,0,132,12,12,
        19,0,144,12,12,
        23,0,0,12,13,
        23,0,13,12,13,
        23,0,26,12,13,
        23,0,39,12,13,
        23,0,52,12,13,
        23,0,65,12,13,

        0,0,0,19,7,
        1,0,0,125,16,
        2,0,0,134,15,
        3,0,0,16,13,
        4,0,0,338,34,
        5,0,0,267,12,
        6,0,0,62,15,
        7,0,0,81,14,
        8,0,0,67,24,
        9,0,0,14,12,
        10,0,0,124,11,
        11,0,0,11,4,
        12,0,0,10,3,
        13,0,0,96,8,
        14,0,0,79,10,
        15,0,0,19,19,

        16,0,0,8,12,
        16,8,0,6,12,
        16,14,0,8,12,
        16,22,0,8,12,
        16,0,13,9,12,
        16,9,13,7,12,
        16,17,13,7,12,
        16,0,25,8,12,
        16,8,25,8,12,
        16,16,25,8,12,
        16,24,28,4,8,
        16,24,24,6,3,
        16,25,12,5,12
    };
    
    /**
     * drawFrame writes these values into fields rather than locals so that its catch block can
     * print the values of the draw that failed.
     */
    private static int frameWidth,frameHeight,offset,imageIndex,imageWidth;

    public static Sound[] sounds;
    public static int playingSound,queuedSound,nextSound;
    /**
     * Position here is the sound index stored in sounds and passed to queueSound.
     */
    public static final String[] soundFiles={
        "0.ott","1.ott","2.ott","3.ott","4.ott",
        "10.ott",
        "10.ott","10.ott",
        "8.ott","9.ott","10.ott"
    };
    
    public static void init()
    {
        loadSounds();
        loadImages();
    }

    /**
     * Clears the elements but keeps both arrays and imageSizes, so a later drawFrame on a cleared
     * image ends in its catch block. init must have run first, or sounds is null.
     */
    public static void releaseMemory()
    {
        for (int i=0;i<sounds.length;i++)
            sounds[i]=null;

        for (int i=0;i<imagePixels.length;i++)
            imagePixels[i]=null;

        System.gc();
    }

    public static void loadImages()
    {
        // Progress gets two steps here and two for each entry the loop reaches, whether it is
        // loaded, skipped or has no data.
        GameScreens.loadProgress++;
        GameScreens.loadProgress++;

        imagePixels=new short[imageFiles.length][];
        // Both arrays are sized from imageFiles, so every image index in spriteTable's first
        // column must be below its length.
        imageSizes=new short[imageFiles.length*2];

        try
        {
            for (int i=0;i<imageFiles.length;i++)
            {
                if (imageFiles[i].charAt(0)=='*')
                {
                    GameScreens.loadProgress+=2;
                    continue;
                }

                byte[] imageData=ResourceLoader.readResource(imageFiles[i]);
                GameScreens.loadProgress++;
            
                Image image;
                // Null data leaves the slot null and both sizes 0, and the loop goes on with the
                // next entry.
                if (null!=imageData && null!=(image=Image.createImage(imageData,0,imageData.length)))
                {
                    imageSizes[i*2]=(short)image.getWidth();
                    imageSizes[i*2+1]=(short)image.getHeight();
                    imagePixels[i]=toPixels(image,true);
                    System.gc();
                }
                GameScreens.loadProgress++;
                System.gc();
            }
        }
        catch (Exception e)
        {
            // loading stops at the first image that fails
        }
    }

    /**
     * Frees four layer images; imageSizes still holds their sizes, so loadLayers only needs to
     * restore the pixels.
     */
    public static void releaseLayers()
    {
        imagePixels[1]=null;
        imagePixels[2]=null;
        imagePixels[5]=null;
        imagePixels[8]=null;
        System.gc();
    }
    
    /**
     * Reloads only slots that are null, so calling it while the layers are present loads nothing.
     * It relies on imageSizes from loadImages, because loadImage records no size.
     */
    public static void loadLayers()
    {
        if (imagePixels[5]==null)
            imagePixels[5]=loadImage(imageFiles[5]);
        if (imagePixels[1]==null)
            imagePixels[1]=loadImage(imageFiles[1]);
        if (imagePixels[2]==null)
            imagePixels[2]=loadImage(imageFiles[2]);
        if (imagePixels[8]==null)
            imagePixels[8]=loadImage(imageFiles[8]);
    }

    /**
     * Decodes one file the same way loadImages does, without sizes or progress, and returns null
     * when the resource is missing.
     */
    private static short[] loadImage(String name)
    {
        byte[] imageData;
        Image image;
        if (null!=(imageData=ResourceLoader.readResource(name)))
            if (null!=(image=Image.createImage(imageData,0,imageData.length)))
                return toPixels(image,true);
        return null;
    }
    
    /**
     * Pixels are read through getPixels on the Graphics of a width-by-1 scratch image, so each row
     * of the source is drawn there before it is read.
     */
    public static short[] toPixels(Image image,boolean alphaDefault)
    {
        int width=image.getWidth();
        int height=image.getHeight();

        System.gc();

        Graphics g=Image.createImage(width,1).getGraphics();
        DirectGraphics dg=DirectUtils.getDirectGraphics(g);

        short[] pixels=new short[width*height];
        // Rows are filled from the bottom up, and each row is first read into pixels[0..width-1].
        // That area belongs to row 0, which is read last, so no finished row is overwritten; for
        // y=0 the copy writes each value onto itself.
        for (int i=pixels.length-1,y=height-1;y>=0;y--)
        {
            // The magenta fill shows through wherever the image draws nothing, which lets the
            // alpha step find those pixels.
            g.setColor(0xFF00FF);
            g.fillRect(0,0,width,1);
            // Drawing at -y moves source row y onto the scratch image's only row.
            g.drawImage(image,0,-y,Graphics.LEFT|Graphics.TOP);
            dg.getPixels(pixels,0,width,0,0,width,1,DirectGraphics.TYPE_USHORT_4444_ARGB);

            for (int x=width-1;x>=0;x--)
                pixels[i--]=pixels[x];
        }

        // 0xFF00FF reads back with red F, green 0 and blue F, which is 0xF0F in the low 12 bits.
        // Those pixels become 0, fully transparent, and every other pixel is given alpha F. A
        // magenta pixel in the image itself becomes transparent as well.
        if (alphaDefault)
            for (int i=0;i<pixels.length;i++)
                if ((pixels[i]&0xFFF)==0xF0F)
                    pixels[i]=0;
                else
                    pixels[i]|=0xF000;

        System.gc();
        return pixels;
    }

    /**
     * Each spriteTable row holds five shorts, so a frame's row starts at index*5. For frame 13,
     * spriteTable[68] gives a width of 18.
     */
    public static short getFrameWidth(int index)
    {
        return spriteTable[index*5+3];
    }
    public static short getFrameHeight(int index)
    {
        return spriteTable[index*5+4];
    }
    
    /**
     * Draws frame index with its top-left corner at x,y by cutting the rectangle directly out of
     * the image's pixel array: the start is offset, and each scanline is imageWidth long. Any
     * exception, such as one from an image that is not loaded, is printed and nothing is drawn.
     */
    public static void drawFrame(DirectGraphics dg,int index,int x,int y)
    {
        try
        {
            frameWidth=getFrameWidth(index);
            frameHeight=getFrameHeight(index);
            imageIndex=spriteTable[index*5];
            imageWidth=imageSizes[imageIndex*2];
            // Start index of the frame inside its image: y*imageWidth+x. Frame 1 (image 18, x 0, y
            // 17) starts at 17*imageWidth, which is 306 if that image is 18 wide.
            offset=spriteTable[index*5+2]*imageWidth+spriteTable[index*5+1];
            
            // Passing true makes the draw use the alpha values that toPixels set, so pixels set to
            // 0 are not drawn over the background.
            dg.drawPixels(imagePixels[imageIndex],true,offset,imageWidth,x,y,frameWidth,frameHeight,0,DirectGraphics.TYPE_USHORT_4444_ARGB);
        }
        catch (Exception e)
        {
            System.out.println(e+" "+frameWidth+" "+frameHeight+" "+offset+" "+imageIndex+" "+imageWidth);
        }
    }

   /**
    * Creates one tone-format Sound per file and then sets three fixed gains, so soundFiles must
    * keep at least 11 entries for indexes 9 and 10 to exist.
    */
   public static void loadSounds()
   {
        sounds=new Sound[soundFiles.length];

        for (int i=0;i<soundFiles.length;i++)
        {
            byte[] sounddata=ResourceLoader.readResource(soundFiles[i]);
            sounds[i]=new Sound(sounddata,Sound.FORMAT_TONE);
        }
        sounds[0].setGain(16);
        sounds[9].setGain(16);
        sounds[10].setGain(8);
        
        // All three slots start empty.
        playingSound=-1;
        queuedSound=-1;
        nextSound=-1;
    }

    /**
     * Plays the queued sound once, records it as playing and moves nextSound up into its place. If
     * play throws, none of the state changes, so the same sound is tried again on the next call.
     */
    public static void playQueued()
    {
        if (queuedSound!=-1)
            try
            {
                sounds[queuedSound].play(1);
                playingSound=queuedSound;
                queuedSound=nextSound;
                nextSound=-1;
            }
            catch(Exception e){}
    }

    /**
     * Two-slot queue: the first request goes to queuedSound, the second to nextSound, and any
     * others are dropped until playQueued frees a slot. Nothing is queued unless optionIndex is
     * 0.
     */
    public static void queueSound(int index)
    {
        if (ResourceLoader.optionIndex==0)
        {
            if (queuedSound==-1)
            {
                queuedSound=index;
            }
            else if (nextSound==-1)
                nextSound=index;
        }
    }

    /**
     * Stops only the sound recorded as playing, then empties both queue slots, so pending requests
     * are dropped as well.
     */
    public static void stopSound()
    {
        if (playingSound!=-1)
            try{
                sounds[playingSound].stop();
            }
            catch(Exception e){}
        playingSound=-1;
        queuedSound=-1;
        nextSound=-1;
    }
}
