import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.MemoryImageSource;

/**
 * Draws one of three precomputed images of the source: 0 while the pointer is outside, 1 while it
 * hovers, 2 while a mouse button is held down.
 */
final class HoverButton extends Canvas {

    /* Fields */
    int width = 0;
    int height = 0;
    /**
     * Indexed by state, so all three entries must be filled before the first paint.
     */
    Image[] images = new Image[3];
    PixelBuffer source;
    int tipX = 3;
    int tipY = 10;
    boolean showTip = false;
    String tipText;
    int shade = 80;
    int border = 10;
    int state = 0;

    /**
     * Creates a HoverButton
     *
     * @param source
     *           A PixelBuffer containing a source image
     * @param shade
     *           Amount to shade the button in (percentage)
     * @param border
     *           Border on which to shade the button (in pixels)
     * @param tipText
     *           Text for the tooltip
     * @param tipX
     *           The X coordinate of the upper left corner of the tooltip
     * @param tipY
     *           The Y coordinate of the upper left corner of the tooltip
     */
    HoverButton(PixelBuffer source, int shade, int border, String tipText,
            int tipX, int tipY) {
        this.source = source;
        width = source.width;
        height = source.height;
        this.shade = shade;
        this.border = border;
        this.tipText = tipText;
        this.tipX = tipX;
        this.tipY = tipY;

        // The canvas takes the exact size of the source, so each canvas pixel maps one to one onto
        // the images.
        resize(width, height);
        renderImages();
        buildInvertedImage();
        repaint();
    }

    /** Creates the rendered images **/
    final void renderImages() {
        int brightnessOffset;
        int x, y;
        int antiDiagonalSide, diagonalSide;
        float brightness = 0.0f;
        int red, green, blue;
        int newRed, newGreen, newBlue;
        int red1, blue1;
        boolean mostlyBlue = false;
        int halfWidth = width / 2;
        int halfHeight = height / 2;
        int pixels[] = new int[width * height];
        int outPixels[] = new int[width * height];

        for (y = 0; y < height; y++) {
            for (x = 0; x < width; x++) {

                // Set brightness level based on X and Y coordinates
                red = source.red(y, x);
                green = source.green(y, x);
                blue = source.blue(y, x);
                // antiDiagonalSide and diagonalSide split the frame along its two diagonals.
                // diagonalSide is negative below the line from the top-left corner;
                // antiDiagonalSide is negative above the line from the top-right corner to the
                // bottom-left. The four sign combinations pick the left, top, bottom or right
                // bevel.
                antiDiagonalSide = x * halfHeight + y * (width - 1 - halfWidth)
                        + (halfHeight - (width * halfHeight));
                diagonalSide = x * halfHeight - y * halfWidth;
                // Pixels inside the border keep brightness 1.0 and come out unchanged. The top
                // bevel is lit most and the bottom bevel is darkened most.
                if (x >= border && x <= width - border && y >= border && y <= height
                        - border)
                    brightness = 1.0f;
                else if (antiDiagonalSide < 0 && diagonalSide < 0)
                    brightness = (100.0f + shade) / 100.0f;
                else if (antiDiagonalSide < 0 && diagonalSide >= 0)
                    brightness = (100.0f + shade + 20.0f) / 100.0f;
                else if (antiDiagonalSide >= 0 && diagonalSide < 0)
                    brightness = (100.0f - shade - 20.0f) / 100.0f;
                else if (antiDiagonalSide >= 0 && diagonalSide >= 0)
                    brightness = (100.0f - shade) / 100.0f;

                // This test reads the unshaded source. Strongly blue pixels get red and blue
                // swapped, but only in the hover image.
                if (blue - green > 100 || blue - red > 100)
                    mostlyBlue = true;
                else
                    mostlyBlue = false;

                // Shade the image
                brightnessOffset = (int) ((brightness - 1.0f) * 150.0f);
                newRed = (int) (source.red(y, x) * brightness + brightnessOffset);
                newGreen = (int) (source.green(y, x) * brightness + brightnessOffset);
                newBlue = (int) (source.blue(y, x) * brightness + brightnessOffset);

                // Color rejects components outside 0 to 255, so every channel is clamped first.
                if (newRed > 255)
                    newRed = 255;
                if (newRed < 0)
                    newRed = 0;
                if (newGreen > 255)
                    newGreen = 255;
                if (newGreen < 0)
                    newGreen = 0;
                if (newBlue > 255)
                    newBlue = 255;
                if (newBlue < 0)
                    newBlue = 0;
                pixels[y * width + x] = new Color(newRed, newGreen, newBlue).getRGB();

                if (mostlyBlue) {
                    red1 = newBlue;
                    blue1 = newRed;
                    newRed = red1;
                    newBlue = blue1;
                }
                outPixels[y * width + x] = new Color(newRed, newGreen, newBlue)
                        .getRGB();
            }
        }

        // Create mouse-off and on images
        images[0] = createImage(
                new MemoryImageSource(width, height, pixels, 0, width));
        images[1] = createImage(
                new MemoryImageSource(width, height, outPixels, 0, width));
    }

    /** Creates the inverted image for the button pressed state **/
    final void buildInvertedImage() {
        int x, y;
        int r, g, b;
        int pixels[] = new int[width * height];

        for (y = 0; y < height; y++)
            for (x = 0; x < width; x++) {
                // For a value from 0 to 255 this equals 255 minus the value, so 200 becomes 55.
                r = ~source.red(y, x) & 0xff;
                g = ~source.green(y, x) & 0xff;
                b = ~source.blue(y, x) & 0xff;
                pixels[y * width + x] = new Color(r, g, b).getRGB();
            }
        images[2] = createImage(
                new MemoryImageSource(width, height, pixels, 0, width));
    }

    /** HoverButton overrides Component's update **/
    public final void update(Graphics g) {
        // Skips the background clear done by Component.update; each image covers the whole canvas.
        paint(g);
    }

    /** HoverButton overrides Component's paint **/
    public final void paint(Graphics g) {
        g.drawImage(images[state], 0, 0, this);
        if (showTip) {
            g.setFont(new Font("Helvetica", Font.PLAIN, 10));
            int textWidth = g.getFontMetrics().stringWidth(tipText);
            int textHeight = g.getFontMetrics().getHeight();
            int textDepth = g.getFontMetrics().getDescent();
            g.setColor(new Color(255, 255, 0));
            g.fillRoundRect(tipX - 3, tipY - 2, textWidth + 5, textHeight + 4, 6, 6);
            g.setColor(new Color(0, 80, 0));
            g.drawRoundRect(tipX - 3, tipY - 2, textWidth + 5, textHeight + 4, 6, 6);
            g.drawString(tipText, tipX, tipY + textHeight - textDepth);
        }
    }

    /** Perform the mouse action: mouse no longer over the HoverButton **/
    public final boolean mouseExit(Event event, int x, int y) {
        showTip = false;
        state = 0;
        repaint();
        return true;
    }

    /** Perform the mouse action: mouse now over the HoverButton **/
    public final boolean mouseEnter(Event event, int x, int y) {
        showTip = true;
        state = 1;
        repaint();
        return true;
    }

    /** Perform the mouse action: mouse button pressed on the HoverButton **/
    public final boolean mouseDown(Event event, int x, int y) {
        showTip = false;
        state = 2;
        repaint();
        return true;
    }

    /** Perform the mouse action: mouse button released over the HoverButton **/
    public final boolean mouseUp(Event event, int x, int y) {
        // Only a release inside the bounds counts as a click. The state returns to hover because
        // the pointer is still over the button.
        if (inside(x, y)) {
            showTip = false;
            state = 1;
            repaint();
            // Offers the action to this component first, then to each ancestor in turn until one
            // returns true.
            if (!action(event, event.arg)) {
                Component parent = getParent();
                while (parent != null) {
                    if (parent.action(event, event.arg))
                        break;
                    parent = parent.getParent();
                }
            }
        }
        // The event is consumed whether or not the release was inside.
        return true;
    }

    /** HoverButton overrides Component's getPreferredSize **/
    public final Dimension getPreferredSize() {
        return new Dimension(width, height);
    }
}
