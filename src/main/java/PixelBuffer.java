/*
 * Holds a width by height ARGB pixel array that drawScaled writes scaled source pixels into and
 * toImage exposes as an AWT Image. The array is shared with a PixelProducer, so the Image is
 * created once and later toImage calls push the array's current contents again. Static helpers
 * decode an Image or encoded tile bytes into int arrays. They block on a MediaTracker and report
 * the decoded size through the Dimension passed in.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.PixelGrabber;

class PixelBuffer {

    /**
     * Row-major, with index y * width + x. It is null if allocation failed, and then fill and
     * drawScaled must not be called.
     */
    public int pixels[];
    private Image image;
    public int width;
    public int height;
    /**
     * Holds the same array as pixels, so writes to pixels reach the Image on the next delivery.
     */
    private PixelProducer producer;

    public PixelBuffer(int w, int h) {
        image = null;
        producer = null;
        width = w;
        height = h;
        pixels = null;
        // An OutOfMemoryError leaves pixels null instead of propagating, and toImage then returns
        // null.
        try {
            pixels = new int[height * width];
            producer = new PixelProducer(width, height, pixels);
        } catch(OutOfMemoryError t) {
            pixels = null;
        }
    }

    public void fill(Color color) {
        int size = height * width;
        int pixel = color.getRGB();
        for(int i = 0; i < size; i++)
            pixels[i] = pixel;

    }

    /**
     * Writes the image's size into size, then returns its pixels as rows of size.width ints.
     * Returns null for a null image, for a width or height that is not positive (getWidth gives -1
     * when unknown), or on any exception.
     */
    public static int[] loadImagePixels(Image image, Component comp, Dimension size) {
        int pixels[] = null;
        try {
            if(image != null) {
                MediaTracker tracker = new MediaTracker(comp);
                tracker.addImage(image, 0);
                tracker.waitForAll();
                size.width = image.getWidth(null);
                size.height = image.getHeight(null);
                if(size.width > 0 && size.height > 0) {
                    pixels = new int[size.height * size.width];
                    PixelGrabber grabber = new PixelGrabber(image, 0, 0, size.width, size.height, pixels, 0, size.width);
                    grabber.grabPixels();
                }
            }
        } catch(Exception e) {
            System.out.println("Exception decompressing image: ");
            e.printStackTrace();
            pixels = null;
        }
        return pixels;
    }

    /**
     * Copies tileData into oldData at tileOffset and then decodes all of oldData, so a tile
     * arriving in pieces is decoded from the bytes gathered so far. oldData must have room for
     * tileOffset plus tileData.length bytes.
     */
    public static void appendTileData(byte oldData[], int tileOffset, byte tileData[], int tilePixels[], Component comp, Dimension size) {
        System.arraycopy(tileData, 0, oldData, tileOffset, tileData.length);
        decodeTileData(oldData, tilePixels, comp, size);
    }

    /**
     * tilePixels must hold at least width times height ints of the decoded image. Null or empty
     * input only prints a message and leaves size unchanged. Exceptions are printed and swallowed.
     */
    public static void decodeTileData(byte tileData[], int tilePixels[], Component comp, Dimension size) {
        if(tileData == null || tileData.length == 0) {
            System.out.println("No image data found: ");
            return;
        }
        try {
            Image tileImage = Toolkit.getDefaultToolkit().createImage(tileData);
            MediaTracker tracker = new MediaTracker(comp);
            tracker.addImage(tileImage, 0);
            tracker.waitForAll();
            size.width = tileImage.getWidth(null);
            size.height = tileImage.getHeight(null);
            if(size.width > 0 && size.height > 0) {
                PixelGrabber grabber = new PixelGrabber(tileImage, 0, 0, size.width, size.height, tilePixels, 0, size.width);
                grabber.grabPixels();
            }
        } catch(Exception e) {
            System.out.println("Exception decompressing tile: ");
            e.printStackTrace();
            return;
        }
    }

    // Source coordinates are fixed point with 8 fraction bits; source rows are 64 pixels wide.
    public void drawScaled(int src[], Rectangle destRect, Rectangle sourceRect) {
        // The scale is source size over destination size with 8 fraction bits. For example,
        // sourceRect.width 32 over destRect.width 64 gives 128, which is half a source pixel per
        // step.
        int scaleX = (int)(256D * ((double)sourceRect.width / (double)destRect.width));
        int scaleY = (int)(256D * ((double)sourceRect.height / (double)destRect.height));
        // These are the last source row and column in fixed point. The shift applies to the whole
        // sum.
        int limitY = sourceRect.y + sourceRect.height - 1 << 8;
        int limitX = sourceRect.x + sourceRect.width - 1 << 8;
        int endY = destRect.y + destRect.height;
        // Index just past the last destination row, clamped so rows below the buffer are never
        // written.
        int endOfLine = width * endY;
        int limitOfLine = width * height;
        if(endOfLine > limitOfLine)
            endOfLine = limitOfLine;
        // y advances by scaleY for every destination row, including rows skipped above the buffer,
        // so clipping does not shift the image.
        int y = sourceRect.y << 8;
        for(int loopY = destRect.y * width; loopY < endOfLine; loopY += width) {
            if(loopY < 0) {
                y += scaleY;
                continue;
            }
            int skip = 0;
            // Blend with the next source row only before the last row of sourceRect, so the last
            // row never reads below it.
            if(y < limitY)
                skip = 64;
            int x = 0;
            // x is the fixed-point source index, (sourceRect.x + row * 64) << 8.
            x += sourceRect.x + (y >> 8 << 6) << 8;
            int endX = destRect.x + destRect.width;
            if(endX + loopY > width + loopY)
                endX = width;
            for(int loopX = destRect.x + loopY; loopX < endX + loopY; loopX++) {
                int xskip = 0;
                // The low 14 bits are the column within a 64-pixel row plus the fraction. Blending
                // to the right stops at the last column of sourceRect.
                if((x & 0x3fff) < limitX)
                    xskip = 1;
                // Columns left of the buffer, from a negative destRect.x, are skipped while x
                // still advances.
                if(loopX < loopY) {
                    x += scaleX;
                    continue;
                }
                int c1 = 0;
                int c2 = 0;
                // The top two fraction bits of x pick the horizontal weight in quarters: 0 takes
                // c1, 3 takes c2, and 1 or 2 average them. For example, a fraction of 0x80 gives
                // 2.
                int xbits = x >> 6 & 3;
                // c1 is blended vertically the same way from y: 0 uses this row, 3 uses the row 64
                // entries below, and 1 or 2 average the two.
                if(xbits < 3)
                    switch(y >> 6 & 3) {
                    case 0:
                        c1 = src[x >> 8];
                        break;

                    case 1:
                    case 2:
                        // Halving each channel under the 0x7f7f7f mask keeps every sum inside its
                        // byte, so no carry crosses channels. Alpha is forced to 0xff.
                        c1 = (src[x >> 8] >> 1 & 0x7f7f7f) + (src[(x >> 8) + skip] >> 1 & 0x7f7f7f) | 0xff000000;
                        break;

                    case 3:
                        c1 = src[(x >> 8) + skip];
                        break;
                    }
                if(xbits > 0)
                    switch(y >> 6 & 3) {
                    case 0:
                        c2 = src[(x >> 8) + xskip];
                        break;

                    case 1:
                    case 2:
                        c2 = (src[(x >> 8) + xskip] >> 1 & 0x7f7f7f) + (src[(x >> 8) + skip + xskip] >> 1 & 0x7f7f7f) | 0xff000000;
                        break;

                    case 3:
                        c2 = src[(x >> 8) + skip + xskip];
                        break;
                    }
                switch(xbits) {
                case 0:
                    pixels[loopX] = c1;
                    break;

                case 1:
                case 2:
                    pixels[loopX] = (c1 >> 1 & 0x7f7f7f) + (c2 >> 1 & 0x7f7f7f) | 0xff000000;
                    break;

                case 3:
                    pixels[loopX] = c2;
                    break;
                }
                x += scaleX;
            }

            y += scaleY;
        }

    }

    /**
     * The first call builds the Image from the producer, which delivers pixels when a consumer
     * attaches. Later calls redeliver, so the same Image shows the current pixels.
     */
    public Image toImage() {
        if(pixels != null) {
            if(image == null) {
                try {
                    image = Toolkit.getDefaultToolkit().createImage(producer);
                } catch(Throwable e) { }
            } else {
                producer.deliverPixels();
            }
        }
        return image;
    }
}
