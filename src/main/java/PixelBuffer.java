/*
 * Copies an image's pixels once, at construction, into a row-major array of packed RGB ints. It
 * then serves single colour channels by row and column, which HoverButton reads to build its
 * shaded and inverted images.
 */
import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.PixelGrabber;

final class PixelBuffer extends Canvas {
    int width;
    int height;
    Image image;
    int[] pixels;

    PixelBuffer(Image image, int width, int height) {
        this.image = image;
        this.width = width;
        this.height = height;
        pixels = new int[width * height];
        resize(width, height);
        loadPixels();
    }
    public final Dimension preferredSize() {
        return new Dimension(width, height);
    }
    /**
     * Arguments come row first; each pixel sits at y * width + x, and the mask and shift keep
     * values within 0 to 255.
     */
    public final int red(int y, int x) {
        return (pixels[y * width + x] & 0x00ff0000) >> 16;
    }
    public final int green(int y, int x) {
        return (pixels[y * width + x] & 0x0000ff00) >> 8;
    }
    public final int blue(int y, int x) {
        return pixels[y * width + x] & 0x000000ff;
    }
    /**
     * Any entries the grab does not fill stay zero.
     */
    public final void loadPixels() {
        PixelGrabber pixelgrabber;
        pixelgrabber = new PixelGrabber(image, 0, 0, width, height, pixels, 0, width);

        try {
            pixelgrabber.grabPixels();
        } catch (InterruptedException e) {
        }
    }
    public final void paint(Graphics g) {
        if (image != null)
            g.drawImage(image, 0, 0, this);
    }
    public final void update(Graphics g) {
        paint(g);
    }
}
