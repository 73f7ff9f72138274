/*
 * Checks the rules beneath JobsTest's jobs: how a data file and its fileN value are read, how
 * plotPixel keeps or blends by depth, and how faces are tested and filled. It also checks how
 * edges are stepped, how the view hands frames to image consumers and how buttons react to a
 * press. Most tests build a bare Scene3DView with view(), set only the fields a call reads, and
 * inspect pixels and depthBuffer directly; a depthBuffer entry still at -Double.MAX_VALUE marks a
 * pixel nothing wrote. Tests needing a whole applet use JobsTest.open, and close() disposes those
 * hosts.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Event;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the jobs rest on: the data-file reader, the renderer and the buttons. */
class RulesTest
{
    @TempDir Path dir;

    @AfterEach
    void close()
    {
        // hosts is static in JobsTest, so any instance's close() disposes the applets opened here.
        new JobsTest().close();
    }

    @Test
    void dataFileReaderSkipsFirstFieldsCommentsAndDefaultsColours() throws Exception
    {
        // The letter opening each c, v, e and f line is skipped, # starts a comment, and 80 splits
        // into shadeWeight 0.8 and shadeBlend 0.2. An edge or face line without a colour takes
        // colour 0; e 1 0 1 joins vertices 1 and 0 in colour 1.
        String text = "header 1 2 3 ignored\n10 -20 30 # start angles\n80\n2 2 2 2\n"
            + "c 1 2 3\nc 4 5 6 # second\nv 0.5 -1 2\nv 1.5 2 -3\n"
            + "e 1 0 1\ne 0 1 # 1\nf 0 1 0 1\nf 1 0 1\n";
        String file = JobsTest.model(dir, text);
        ThreeDimView applet = JobsTest.open("nfiles", "1", "spin", "0",
                                            "file0", file.replace("Test|", " Shape | ") + " # note|x");
        assertEquals("Shape", applet.fileTitles[0]);
        assertEquals("Shape", applet.fileChoice.getItem(0));
        assertEquals(1, applet.fileChoice.getItemCount());
        assertArrayEquals(new int[] {10, -20, 30},
                          new int[] {applet.initialAngleX, applet.initialAngleY, applet.initialAngleZ});
        Scene3DView view = applet.sceneView;
        assertEquals(0.8f, view.shadeWeight, 1e-6);
        assertEquals(0.2f, view.shadeBlend, 1e-6);
        assertArrayEquals(new int[][] {{1, 2, 3}, {4, 5, 6}}, view.palette);
        assertArrayEquals(new float[][] {{0.5f, -1, 2}, {1.5f, 2, -3}}, view.sourcePoints);
        assertArrayEquals(new int[][] {{1, 0}, {0, 1}}, view.edgeIndices);
        assertArrayEquals(new int[] {1, 0}, view.edgeColorIndex);
        assertArrayEquals(new int[][] {{0, 1, 0}, {1, 0, 1}}, view.faceIndices);
        assertArrayEquals(new int[] {1, 0}, view.faceColorIndex);
    }

    static Scene3DView view(int width, int height, int mode)
    {
        // One palette colour, 200,100,50 or 0xC86432, and zeroed colour indices for 4 faces and 5
        // edges, so everything drawn takes it; clearBuffer must run before drawing.
        Scene3DView view = new Scene3DView(width, height);
        view.renderMode = mode;
        view.palette = new int[][] {{200, 100, 50}};
        view.faceColorIndex = new int[4];
        view.edgeColorIndex = new int[5];
        view.clearBuffer();
        return view;
    }

    @Test
    void plotPixelKeepsTheNearerPixelAndBlendsByThePercent()
    {
        Scene3DView view = view(4, 4, 1);
        // Points off the 4 by 4 view, x = -1 or y = 4, are dropped without writing or throwing.
        view.plotPixel(-1, 0, 9, 0xFFFFFF);
        view.plotPixel(0, 4, 9, 0xFFFFFF);
        assertEquals(0, view.pixels[0] & 0xFFFFFF);
        view.shadeWeight = 0.75f;
        view.shadeBlend = 0.25f;
        view.plotPixel(1, 1, 0.0, 0x646464);
        assertEquals(0x646464, view.pixels[5] & 0xFFFFFF, "first write is not blended");
        // Pixel (1,1) is index 5, and a larger depth is nearer. A nearer write weights new by
        // shadeWeight and old by shadeBlend and takes the depth; farther or equal reverses the
        // weights and keeps the depth. That gives 175 = 0xAF, 131.25 cut to 131 = 0x83, and 162 =
        // 0xA2.
        view.plotPixel(1, 1, 1.0, 0xC8C8C8);
        assertEquals(0xAFAFAF, view.pixels[5] & 0xFFFFFF, "nearer: 200 * 0.75 + 100 * 0.25");
        assertEquals(1.0, view.depthBuffer[5]);
        view.plotPixel(1, 1, 0.5, 0x000000);
        assertEquals(0x838383, view.pixels[5] & 0xFFFFFF, "farther: 0 * 0.25 + 175 * 0.75");
        view.plotPixel(1, 1, 1.0, 0xFFFFFF);
        assertEquals(0xA2A2A2, view.pixels[5] & 0xFFFFFF, "equal: 255 * 0.25 + 131 * 0.75");
        assertEquals(1.0, view.depthBuffer[5]);
    }

    @Test
    void faceTestDrawsFacesTowardTheViewerShadedByTheirNormal()
    {
        Scene3DView view = view(4, 4, 1);
        // Edges (1,0,0) and (0,1,0) from the first corner cross to (0,0,1): a back face, with
        // faceNormalZ the negated unit z, -1; reversing the corner order flips the result.
        assertTrue(view.isBackFace(0, 0, 0, 1, 0, 0, 0, 1, 0));
        assertEquals(-1.0, view.faceNormalZ);
        assertFalse(view.isBackFace(0, 0, 0, 0, 1, 0, 1, 0, 0));
        // Here the cross product is (0,-1,1), stored as -sqrt(0.5); collinear corners give a zero
        // product and also count as back faces.
        assertTrue(view.isBackFace(0, 0, 0, 1, 0, 0, 0, 1, 1));
        assertEquals(-Math.sqrt(0.5), view.faceNormalZ, 1e-6);
        assertTrue(view.isBackFace(0, 0, 0, 1, 1, 1, 2, 2, 2), "a face seen edge-on");

        // faceNormalZ -0.5 fills at intensity 128 of 256, halving 200,100,50 to 100,50,25.
        view.faceNormalZ = -0.5;
        view.fillSpans(0, 0, 0, 0, 0, 3, 0, 0, 0, 0);
        assertEquals(0x643219, view.pixels[1] & 0xFFFFFF, "200, 100, 50 at intensity 128");

        view = view(4, 4, 2);
        // In render mode 2 the same span gets white ends at pixels 0 and 3 and a black inside.
        view.fillSpans(0, 0, 0, 0, 0, 3, 0, 0, 0, 0);
        assertEquals(0xFFFFFF, view.pixels[0] & 0xFFFFFF);
        assertEquals(0x000000, view.pixels[1] & 0xFFFFFF);
        assertEquals(0xFFFFFF, view.pixels[3] & 0xFFFFFF);
    }

    @Test
    void triangleFillCoversTheTriangleAtThePlanesDepth()
    {
        double[][][] triangles = {
            {{5, 5, 0}, {30, 5, 10}, {15, 30, 20}},     // flat top
            {{15, 5, 0}, {5, 30, 10}, {32, 30, 20}},    // flat bottom
            {{20, 3, 0}, {4, 18, 10}, {30, 35, 20}},    // middle corner on the left
            {{10, 3, 0}, {35, 15, 10}, {5, 36, 20}}};   // middle corner on the right
        for (double[][] t : triangles)
            {
                Scene3DView view = view(40, 40, 1);
                view.vertexCount = 3;
                view.projectedPoints = t;
                view.faceIndices = new int[][] {{2, 0, 1}};
                view.faceNormalZ = -1;
                view.drawFace(0);
                // depth = a x + b y + c through the three corners
                double[] u = {t[1][0] - t[0][0], t[1][1] - t[0][1], t[1][2] - t[0][2]};
                double[] w = {t[2][0] - t[0][0], t[2][1] - t[0][1], t[2][2] - t[0][2]};
                // The cross product of two edges is the plane's normal; solving it for z gives
                // depth slopes a = -nx/nz and b = -ny/nz.
                double nx = u[1] * w[2] - u[2] * w[1], ny = u[2] * w[0] - u[0] * w[2];
                double nz = u[0] * w[1] - u[1] * w[0], a = -nx / nz, b = -ny / nz;
                for (int y = 0; y < 40; y++)
                    for (int x = 0; x < 40; x++)
                        {
                            double inside = Double.MAX_VALUE;
                            // Each edge's distance from (x,y), signed so the opposite corner is
                            // positive; the smallest is how far inside the pixel lies, negative
                            // outside.
                            for (int i = 0; i < 3; i++)
                                {
                                    double[] p = t[i], q = t[(i + 1) % 3], r = t[(i + 2) % 3];
                                    double ex = q[0] - p[0], ey = q[1] - p[1];
                                    double side = Math.signum(ex * (r[1] - p[1]) - ey * (r[0] - p[0]));
                                    inside = Math.min(inside, side * (ex * (y - p[1]) - ey * (x - p[0]))
                                                      / Math.hypot(ex, ey));
                                }
                            boolean filled = view.depthBuffer[y * 40 + x] != -Double.MAX_VALUE;
                            // Pixels over 1.5 inside must be filled at the plane depth, within one
                            // step in x plus one in y; pixels over 1.5 outside stay unwritten, and
                            // the band between is left to rounding.
                            if (inside > 1.5)
                                {
                                    assertTrue(filled, "inside at " + x + "," + y);
                                    double depth = t[0][2] + a * (x - t[0][0]) + b * (y - t[0][1]);
                                    assertEquals(depth, view.depthBuffer[y * 40 + x], Math.abs(a) + Math.abs(b),
                                                 "depth at " + x + "," + y);
                                }
                            if (inside < -1.5)
                                assertFalse(filled, "outside at " + x + "," + y);
                        }
            }
    }

    @Test
    void edgeLinesPlotOnePixelAStepAlongTheLongerAxis()
    {
        Scene3DView view = view(40, 40, 1);
        view.vertexCount = 10;
        // Shallow left to right, shallow right to left, steep down, steep up, and a zero-length
        // edge with both ends at (7,7).
        view.projectedPoints = new double[][] {{2, 5, 0}, {30, 12, 0}, {30, 20, 0}, {3, 25, 0},
            {5, 2, 0}, {12, 35, 0}, {25, 36, 0}, {20, 4, 0}, {7, 7, 0}, {7, 7, 0}};
        view.edgeIndices = new int[][] {{0, 1}, {2, 3}, {4, 5}, {6, 7}, {8, 9}};
        for (int e = 0; e < 5; e++)
            {
                view.clearBuffer();
                view.drawEdge(e);
                double[] p = view.projectedPoints[view.edgeIndices[e][0]];
                double[] q = view.projectedPoints[view.edgeIndices[e][1]];
                // The longer axis sets the count: edge 0 from (2,5) to (30,12) has length 28 and
                // must plot 29 pixels, and the zero-length edge one.
                double length = Math.max(Math.abs(q[0] - p[0]), Math.abs(q[1] - p[1]));
                int plotted = 0;
                for (int i = 0; i < 1600; i++)
                    if (view.depthBuffer[i] != -Double.MAX_VALUE)
                        {
                            plotted++;
                            assertEquals(0xC86432, view.pixels[i] & 0xFFFFFF);
                            double x = i % 40, y = i / 40;
                            double off = length == 0 ? Math.hypot(x - p[0], y - p[1])
                                : Math.abs((q[0] - p[0]) * (y - p[1]) - (q[1] - p[1]) * (x - p[0]))
                                  / Math.hypot(q[0] - p[0], q[1] - p[1]);
                            assertTrue(off < 1.0, "edge " + e + " strays at " + x + "," + y);
                        }
                assertEquals(length + 1, plotted, "edge " + e);
            }
    }

    /** Records what a producer hands a consumer. */
    static class Consumer implements ImageConsumer
    {
        /**
         * setups counts setDimensions calls so a duplicate add shows; frame copies the last int
         * pixels, so later changes to the view's array don't reach it.
         */
        int setups, status = -1;
        int[] frame;
        public void setDimensions(int width, int height) { setups++; }
        public void setProperties(Hashtable props) {}
        public void setColorModel(ColorModel model) {}
        public void setHints(int hints) {}
        public void setPixels(int x, int y, int w, int h, ColorModel m, byte[] p, int off, int scan) {}
        public void setPixels(int x, int y, int w, int h, ColorModel m, int[] p, int off, int scan)
        {
            frame = p.clone();
        }
        public void imageComplete(int status) { this.status = status; }
    }

    @Test
    void producerHandsEachFrameToEveryConsumer()
    {
        Scene3DView view = view(3, 2, 1);
        Consumer first = new Consumer(), second = new Consumer();
        view.addConsumer(first);
        view.addConsumer(first);
        view.addConsumer(second);
        assertEquals(1, first.setups);
        view.pixels[4] = 0xFF123456;
        // Production started for one consumer reaches every registered consumer, each ending with
        // SINGLEFRAMEDONE.
        view.startProduction(first);
        for (Consumer c : new Consumer[] {first, second})
            {
                assertArrayEquals(view.pixels, c.frame);
                assertEquals(ImageConsumer.SINGLEFRAMEDONE, c.status);
            }
        // Once removed, second keeps its old copy holding 0xFF123456 at index 4, while first gets
        // the new 0.
        view.removeConsumer(second);
        view.pixels[4] = 0;
        view.startProduction(first);
        assertEquals(0xFF123456, second.frame[4]);
        assertEquals(0, first.frame[4]);
    }

    @Test
    void buttonsActOnlyOnAReleaseInside() throws Exception
    {
        ThreeDimView applet = JobsTest.open();
        Event event = new Event(applet.stopButton, Event.MOUSE_DOWN, null);
        // A release at x = -5, outside the button, leaves the spin running and state 2; only a
        // release inside acts, stopping the view and returning state to 1.
        applet.stopButton.mouseDown(event, 2, 2);
        applet.stopButton.mouseUp(event, -5, 2);
        assertTrue(applet.sceneView.animating);
        assertEquals(2, applet.stopButton.state);
        applet.stopButton.mouseUp(event, 2, 2);
        assertFalse(applet.sceneView.animating);
        assertEquals(1, applet.stopButton.state);

        event = new Event(applet.wireframeButton, Event.MOUSE_DOWN, null);
        applet.wireframeButton.mouseDown(event, 2, 2);
        // Likewise a release 100 pixels down changes nothing, and one inside switches to render
        // mode 0.
        applet.wireframeButton.mouseUp(event, 2, 100);
        assertEquals(1, applet.sceneView.renderMode);
        applet.wireframeButton.mouseUp(event, 2, 2);
        assertEquals(0, applet.sceneView.renderMode);
    }

    static int[] grab(java.awt.Image image) throws Exception
    {
        int[] pixels = new int[24 * 24];
        // grabPixels waits for the image's pixels, and alpha is masked off as in JobsTest.frame.
        new PixelGrabber(image, 0, 0, 24, 24, pixels, 0, 24).grabPixels();
        for (int i = 0; i < pixels.length; i++)
            pixels[i] &= 0xFFFFFF;
        return pixels;
    }

    @Test
    void hoverButtonShowsBevelledHoverAndInvertedImages() throws Exception
    {
        int[] source = new int[24 * 24];
        // A 24 by 24 image of grey 60,60,60 with one pixel of 20,20,220 at column 13, row 11.
        java.util.Arrays.fill(source, 0xFF3C3C3C);
        source[11 * 24 + 13] = 0xFF1414DC;
        PixelBuffer buffer = new PixelBuffer(Toolkit.getDefaultToolkit().createImage(
            new MemoryImageSource(24, 24, source, 0, 24)), 24, 24);
        HoverButton button = new HoverButton(buffer, 50, 6, "tip", 1, 15);

        // The plain image: row 1 is brightened to 60 * 1.7 + 105 = 207, column 1 to 60 * 1.5 + 75
        // = 165, and the right and bottom borders are black here, while the interior keeps the
        // source pixels.
        int[] plain = grab(button.images[0]);
        assertEquals(0x3C3C3C, plain[12 * 24 + 12], "inside the border: unchanged");
        assertEquals(0xCFCFCF, plain[1 * 24 + 12], "top bevel: 60 * 1.7 + 105");
        assertEquals(0xA5A5A5, plain[12 * 24 + 1], "left bevel: 60 * 1.5 + 75");
        assertEquals(0x000000, plain[12 * 24 + 22], "right bevel, darkened");
        assertEquals(0x000000, plain[22 * 24 + 12], "bottom bevel, darkened");
        assertEquals(0x1414DC, plain[11 * 24 + 13]);
        // The hover image swaps red and blue, turning 20,20,220 into 220,20,20, with the same
        // bevel.
        int[] hover = grab(button.images[1]);
        assertEquals(0xDC1414, hover[11 * 24 + 13], "blue pixel: red and blue swapped");
        assertEquals(0xCFCFCF, hover[1 * 24 + 12]);
        // The pressed image inverts each channel: 255 - 60 = 195 inside, and 20,20,220 becomes
        // 235,235,35.
        int[] pressed = grab(button.images[2]);
        assertEquals(0xC3C3C3, pressed[12 * 24 + 12], "inverted");
        assertEquals(0xEBEB23, pressed[11 * 24 + 13]);

        Event event = new Event(button, Event.MOUSE_ENTER, null);
        int[] states = {0x1414DC, 0xDC1414, 0xEBEB23, 0x1414DC};
        // Plain before any event, hover after entering, pressed after a press, and plain again
        // after leaving while still pressed.
        for (int step = 0; step < 4; step++)
            {
                if (step == 1) button.mouseEnter(event, 2, 2);
                if (step == 2) button.mouseDown(event, 2, 2);
                if (step == 3) button.mouseExit(event, 30, 2);
                BufferedImage shown = new BufferedImage(24, 24, BufferedImage.TYPE_INT_RGB);
                button.paint(shown.getGraphics());
                assertEquals(states[step], shown.getRGB(13, 11) & 0xFFFFFF, "state " + step);
            }
    }
}
