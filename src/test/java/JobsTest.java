/*
 * Drives ThreeDimView end to end through AppletHost. Each test opens the HTML page with chosen
 * params, runs init() and shows the frame. It then presses buttons, picks titles or drags, on the
 * event thread, and checks the resulting Scene3DView fields and painted pixels. The hosts list is
 * static and shared by every helper, and close() stops and disposes all of them after each test;
 * RulesTest reuses open(), model() and close(). Model files are written into the per-test
 * temporary directory before the applet naming them is opened, since the counts are already
 * checked right after init().
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Event;
import java.awt.EventQueue;
import java.awt.event.ItemEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test a job of ../shared/JOBS.md, through the applet as the host stand-in starts it. */
class JobsTest
{
    /**
     * Expected 24-bit pixel values: RED is 200,40,40, the colour the triangle's face line picks;
     * GREEN is 40,200,40, the edges' colour; BACKGROUND is 10,20,30, what a bgcolor of "10 20 30"
     * paints.
     */
    static final int RED = 0xC82828, GREEN = 0x28C828, BACKGROUND = 0x0A141E;
    /** A triangle facing the viewer, its box centred on (2,2,5), turned 90 degrees about z. */
    static final String TRIANGLE = "test triangle\n0 0 90\n100\n2 3 3 1\nc 40 200 40\nc 200 40 40\n"
        + "v 1 1 5\nv 3 1 5\nv 2 3 5\ne 0 1\ne 1 2\ne 2 0\nf 0 1 2 1\n";

    /**
     * Every host opened by open(), in order; close() disposes them all, and the list's size also
     * numbers the model files.
     */
    static final List<AppletHost> hosts = new ArrayList<AppletHost>();
    @TempDir Path dir;

    /** Opens web/ThreeDimView.html with some params changed, calls init() and shows the window. */
    static ThreeDimView open(String... params) throws Exception
    {
        AppletHost host = new AppletHost("web/ThreeDimView.html");
        // Params come as name, value pairs, and each put replaces the value the page set.
        for (int i = 0; i < params.length; i += 2)
            host.params.put(params[i], params[i + 1]);
        hosts.add(host);
        ThreeDimView applet = (ThreeDimView)host.applet;
        // init() runs before pack() so the components it adds count when the frame is sized;
        // start() is left to each test.
        applet.init();
        host.pack();
        host.setVisible(true);
        return applet;
    }

    /** A fileN value naming a data file with the given text. */
    static String model(Path dir, String text) throws Exception
    {
        // The name carries the number of hosts opened so far, so models written for different
        // open() calls in one test get different files; the first test's second open writes
        // model1.dat.
        Path file = Files.write(dir.resolve("model" + hosts.size() + ".dat"), text.getBytes());
        // A fileN value is a title, a bar, then the file's location, here a file: URI.
        return "Test|" + file.toUri();
    }

    @AfterEach
    void close()
    {
        // Stops each applet before disposing its frame, then empties the shared list so the next
        // test starts with no hosts.
        for (AppletHost host : hosts)
            {
                host.applet.stop();
                host.dispose();
            }
        hosts.clear();
    }

    /** Paints one frame of the view, on the event thread as AWT would, and returns its pixels. */
    static int[] frame(Scene3DView view) throws Exception
    {
        // The image matches the view's size, so column x of row y is index y * width + x in the
        // returned array.
        BufferedImage image = new BufferedImage(view.width, view.height, BufferedImage.TYPE_INT_RGB);
        // invokeAndWait blocks until paint has finished, so the pixels and fields paint sets, such
        // as projectedPoints, are complete when read.
        EventQueue.invokeAndWait(() -> view.paint(image.getGraphics()));
        int[] pixels = image.getRGB(0, 0, view.width, view.height, null, 0, view.width);
        // getRGB puts alpha in the top byte; masking it off lets pixels compare with the 24-bit
        // constants.
        for (int i = 0; i < pixels.length; i++)
            pixels[i] &= 0xFFFFFF;
        return pixels;
    }

    static int count(int[] pixels, int rgb)
    {
        int n = 0;
        for (int p : pixels)
            if (p == rgb)
                n++;
        return n;
    }

    /** Presses and releases the mouse inside a button, on the event thread. */
    static void click(Component button) throws Exception
    {
        // The AWT mouseDown and mouseUp handlers are called directly at a point two pixels in, so
        // the release lands inside the button.
        Event event = new Event(button, Event.MOUSE_DOWN, null);
        EventQueue.invokeAndWait(() -> {
                button.mouseDown(event, 2, 2);
                button.mouseUp(event, 2, 2);
            });
    }

    /**
     * Flattens the rotation matrix row by row: indices 0, 3 and 6 are its first column, and 1, 4
     * and 7 its second.
     */
    static double[] matrix(Scene3DView v)
    {
        return new double[] {v.mat00, v.mat01, v.mat02, v.mat10, v.mat11, v.mat12, v.mat20, v.mat21, v.mat22};
    }

    @Test
    void showsTheModelCentredAndScaledInTheStartPose() throws Exception
    {
        // Header, start angles 0 0 90, then 100, which gives shadeWeight 1 and shadeBlend 0. Then
        // counts of 2 colours, 3 vertices, 3 edges and 1 face. The edges name no colour and take
        // colour 0; the face names colour 1.
        ThreeDimView applet = open("file0", model(dir, TRIANGLE), "spin", "0", "display", "3",
                                   "bgcolor", "10 20 30");
        Scene3DView view = applet.sceneView;
        assertEquals(3, view.vertexCount);
        assertArrayEquals(new float[] {2, 3, 5}, view.sourcePoints[2]);
        assertEquals(3, view.edgeCount);
        assertArrayEquals(new int[] {2, 0}, view.edgeIndices[2]);
        assertEquals(1, view.faceCount);
        assertArrayEquals(new int[] {0, 1, 2}, view.faceIndices[0]);
        assertArrayEquals(new int[] {200, 40, 40}, view.palette[view.faceColorIndex[0]]);
        assertArrayEquals(new int[] {40, 200, 40}, view.palette[view.edgeColorIndex[0]]);
        assertEquals(2f, view.centerX);
        assertEquals(5f, view.centerZ);
        assertEquals(180f, view.offsetX);
        assertEquals(140f, view.offsetY);
        // Scale is 0.4 times half the 360-pixel width, 72 pixels per model unit, so the apex one
        // unit from the centre projects to x = -72.
        assertEquals(0.4 * 360 / 2, view.scale, 1e-4);
        assertEquals(1, view.renderMode);

        int[] pixels = frame(view);
        // The apex (2,3,5) is one unit above the centre; turned 90 degrees about z it lies left.
        assertEquals(-72, view.projectedPoints[2][0], 1e-3);
        assertEquals(0, view.projectedPoints[2][1], 1e-3);
        // Pixel (180,140), at the offsets above, is the projected centre inside the face, so
        // render mode 1 paints it in the face colour; corner pixel 0 stays background.
        assertEquals(RED, pixels[140 * 360 + 180]);
        assertEquals(BACKGROUND, pixels[0]);

        // display 0 gives render mode 0: the centre stays background and the outline is drawn in
        // the face colour.
        view = open("file0", model(dir, TRIANGLE), "spin", "0", "display", "0",
                    "bgcolor", "10 20 30").sceneView;
        pixels = frame(view);
        assertEquals(0, view.renderMode);
        assertEquals(BACKGROUND, pixels[140 * 360 + 180]);
        assertTrue(count(pixels, RED) > 100, "outline drawn in the face colour");
    }

    @Test
    void spinTurnsByTheAngleStepEachFrame() throws Exception
    {
        ThreeDimView applet = open("file0", model(dir, TRIANGLE), "anglestep", "5", "delay", "40");
        Scene3DView view = applet.sceneView;
        // Lets whatever init() and setVisible queued run before the starting angle is read.
        EventQueue.invokeAndWait(() -> {});
        // The turn is read as the angle of the matrix's first row, which the test expects to
        // change by anglestep per frame.
        double before = Math.toDegrees(Math.atan2(view.mat01, view.mat00));
        applet.start();
        Thread.sleep(800);
        applet.stop();
        EventQueue.invokeAndWait(() -> {});
        double turned = Math.toDegrees(Math.atan2(view.mat01, view.mat00)) - before;
        // Adding 360 and taking the remainder maps a negative difference, such as -10 after
        // crossing 180, to 350.
        turned = (turned + 360) % 360;
        double frames = turned / 5;
        assertEquals(Math.round(frames), frames, 1e-3, "whole steps of anglestep");
        // 800 ms at 40 ms a frame is 20 frames; from 8 to 24 whole steps are accepted.
        assertTrue(frames >= 8 && frames <= 800 / 40 + 4, "frames: " + frames);
    }

    @Test
    void rotateButtonsSetAxisAndDirectionAndSpin() throws Exception
    {
        ThreeDimView applet = open("spin", "0");
        // Each row holds a button, the axis it must set and the rotation sign; for z the signs are
        // reversed, plus giving -1.
        Object[][] buttons = {
            {applet.plusXButton, 0, 1}, {applet.minusXButton, 0, -1},
            {applet.plusYButton, 1, 1}, {applet.minusYButton, 1, -1},
            {applet.plusZButton, 2, -1}, {applet.minusZButton, 2, 1}};
        for (Object[] b : buttons)
            {
                // Stopping first shows that each rotate button itself restarts the spin.
                click(applet.stopButton);
                click((Component)b[0]);
                assertEquals(b[1], applet.sceneView.axis);
                assertEquals(b[2], applet.sceneView.rotationSign);
                assertTrue(applet.sceneView.animating);
            }
    }

    @Test
    void sizeButtonsStepByATenthAndShrinkNoFurtherThanOneHundredth() throws Exception
    {
        ThreeDimView applet = open("spin", "0");
        click(applet.plusSizeButton);
        // One plus click takes the size from 0.4 to 0.5, a scale of 90 on the 360-wide view.
        assertEquals(0.5 * 360 / 2, applet.sceneView.scale, 1e-4);
        for (int i = 0; i < 10; i++)
            click(applet.minusSizeButton);
        assertEquals(0.01 * 360 / 2, applet.sceneView.scale, 1e-4);
    }

    @Test
    void stopKeepsTheModelWhereItIs() throws Exception
    {
        ThreeDimView applet = open();
        frame(applet.sceneView);
        click(applet.stopButton);
        // A frame painted after stop must leave every matrix entry exactly as it was when stopped.
        double[] stopped = matrix(applet.sceneView);
        frame(applet.sceneView);
        assertFalse(applet.sceneView.animating);
        assertArrayEquals(stopped, matrix(applet.sceneView));
    }

    @Test
    void resetRestoresTheStartPoseAndSize() throws Exception
    {
        ThreeDimView applet = open("spin", "0");
        double[] start = matrix(applet.sceneView);
        // minusX starts a spin about x and plusSize grows the view; the frame is painted while
        // spinning, before reset.
        click(applet.minusXButton);
        click(applet.plusSizeButton);
        frame(applet.sceneView);
        click(applet.resetButton);
        // Reset brings the matrix back within 1e-9, the size back to 0.4, and leaves the view
        // stopped.
        assertArrayEquals(start, matrix(applet.sceneView), 1e-9);
        assertEquals(0.4 * 360 / 2, applet.sceneView.scale, 1e-4);
        assertFalse(applet.sceneView.animating);
    }

    @Test
    void imageButtonsSwitchTheDrawingMode() throws Exception
    {
        ThreeDimView applet = open("file0", model(dir, TRIANGLE), "spin", "0", "bgcolor", "10 20 30");
        Scene3DView view = applet.sceneView;
        click(applet.wireframeButton);
        int[] pixels = frame(view);
        assertEquals(0, view.renderMode);
        assertEquals(BACKGROUND, pixels[140 * 360 + 180]);
        assertTrue(count(pixels, RED) > 100);

        click(applet.hiddenLineButton);
        pixels = frame(view);
        assertEquals(2, view.renderMode);
        assertEquals(BACKGROUND, pixels[140 * 360 + 180]);
        // Hidden-line mode, render mode 2, draws outlines in white and leaves no pixel in the face
        // colour.
        assertTrue(count(pixels, 0xFFFFFF) > 100, "light outlines");
        assertEquals(0, count(pixels, RED));

        click(applet.shadedButton);
        pixels = frame(view);
        assertEquals(1, view.renderMode);
        assertEquals(RED, pixels[140 * 360 + 180]);
    }

    @Test
    void choosingATitleLoadsItsModel() throws Exception
    {
        // Three titles, the last naming a file that can't be read; the first, a 5-vertex pyramid,
        // is loaded by init().
        ThreeDimView applet = open("spin", "0", "nfiles", "3", "file0", "Pyramid|pyramid.dat",
                                   "file1", "Cube|cube.dat", "file2", "Missing|missing.dat");
        assertEquals(5, applet.sceneView.vertexCount);
        // Index 1 loads the cube: 8 vertices, 12 faces, vertex 6 at (1,1,1), and a start x angle
        // of 20 degrees held in radians.
        choose(applet, 1);
        assertEquals(8, applet.sceneView.vertexCount);
        assertEquals(12, applet.sceneView.faceCount);
        assertArrayEquals(new float[] {1, 1, 1}, applet.sceneView.sourcePoints[6]);
        assertEquals(Math.toRadians(20), applet.sceneView.angleX, 1e-5);
        int[] pixels = frame(applet.sceneView);
        // More than 1000 pixels differ from black, so the cube was painted.
        assertTrue(count(pixels, 0) < pixels.length - 1000, "the cube is drawn");

        // A file that can't be opened leaves the cube shown.
        choose(applet, 2);
        assertEquals(8, applet.sceneView.vertexCount);
        // A new frame matching the earlier one pixel for pixel shows neither the model nor its
        // pose changed.
        assertArrayEquals(pixels, frame(applet.sceneView));
    }

    static void choose(ThreeDimView applet, int index) throws Exception
    {
        EventQueue.invokeAndWait(() -> {
                // Choice.select sends no ItemEvent to listeners, so one is built and dispatched by
                // hand, as a user's pick would be.
                applet.fileChoice.select(index);
                applet.fileChoice.dispatchEvent(new ItemEvent(applet.fileChoice,
                    ItemEvent.ITEM_STATE_CHANGED, applet.fileChoice.getItem(index), ItemEvent.SELECTED));
            });
    }

    @Test
    void draggingTurnsAboutXThenYAndKeepsTheSpin() throws Exception
    {
        ThreeDimView applet = open("spin", "0");
        Scene3DView view = applet.sceneView;
        // plusX then stop leaves axis 0, sign 1 and a still view, whose spin settings the drags
        // must keep.
        click(applet.plusXButton);
        click(applet.stopButton);
        double angle = view.angle;
        Event event = new Event(view, Event.MOUSE_DOWN, null);
        double[] before = matrix(view);
        view.mouseDown(event, 100, 100);
        // The two drag steps add up to half the view's height straight down; vertical motion turns
        // about x.
        view.mouseDrag(event, 100, 100 + view.height / 4);
        view.mouseDrag(event, 100, 100 + view.height / 2);
        double[] after = matrix(view);
        // About x only the second and third columns change, by 45 degrees of drag scale in all.
        assertArrayEquals(new double[] {before[0], before[3], before[6]},
                          new double[] {after[0], after[3], after[6]}, 1e-12);
        // As columns of a rotation, the second columns are unit vectors, so their dot product is
        // the cosine of the turn: 0.5 * 90 * 3.14159 / 900, about 0.1571 radians, with 3.14159 as
        // written.
        double dot = before[1] * after[1] + before[4] * after[4] + before[7] * after[7];
        assertEquals(0.5 * 90 * 3.14159 / 900, Math.acos(dot), 1e-9);

        // A fresh press and a drag 50 pixels left turns about y: the second column stays while the
        // first changes.
        view.mouseDown(event, 100, 100);
        view.mouseDrag(event, 50, 100);
        double[] turned = matrix(view);
        assertArrayEquals(new double[] {after[1], after[4], after[7]},
                          new double[] {turned[1], turned[4], turned[7]}, 1e-12);
        assertNotEquals(after[0], turned[0]);
        assertEquals(0, view.axis);
        assertEquals(1, view.rotationSign);
        assertEquals(angle, view.angle);
    }

    @Test
    void unregisteredShowsTheNoticeTheWatermarkAndTheVendorPage() throws Exception
    {
        // Standard output and the default time zone are global, so both are saved here and
        // restored in finally for later tests.
        PrintStream stdout = System.out;
        TimeZone zone = TimeZone.getDefault();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // AppletHost prints the status line and each shown page to standard output, so capturing
        // it lets the test read both.
        System.setOut(new PrintStream(out, true));
        try
            {
                ThreeDimView wrong = open("spin", "0", "regcode", "WRONG-CODE");
                assertFalse(wrong.registered);
                assertFalse(wrong.sceneView.watermarkDisabled);

                ThreeDimView applet = open("spin", "0", "delay", "100");
                assertFalse(applet.registered);
                assertTrue(out.toString().trim().endsWith("status: ThreeDimView (C) applet-vendor.example 2006"));
                Scene3DView view = applet.sceneView;
                assertEquals(0, count(frame(view), 0x00FFFF));
                // No cyan 0x00FFFF watermark pixels show until the mouse moves over the view;
                // after one move more than 20 appear.
                view.mouseMove(new Event(view, Event.MOUSE_MOVE, null), 5, 5);
                assertTrue(count(frame(view), 0x00FFFF) > 20, "watermark");

                // Local time two minutes past a fifth minute, three seconds past one, then on one.
                String page = "showDocument: http://www.applet-vendor.example/cgi-bin/unregistered.cgi?p=ThreeDimView";
                for (int past : new int[] {120000, 3000, 0})
                    {
                        long now = System.currentTimeMillis();
                        // The offset makes local time equal past + 200 ms modulo five minutes, so
                        // the clock reads that far past a five-minute mark. For past 3000 the
                        // local time is 3.2 s past one, and floorMod keeps the offset in 0 to
                        // 299999.
                        int offset = (int)Math.floorMod(past + 200 - now, 300000L);
                        TimeZone.setDefault(new SimpleTimeZone(offset, "test"));
                        applet.start();
                        Thread.sleep(500);
                        applet.stop();
                        // Only the run started just after a five-minute mark shows the page; since
                        // output accumulates, the earlier false checks prove the first two runs
                        // showed none.
                        assertEquals(past == 0, out.toString().contains(page));
                    }
            }
        finally
            {
                System.setOut(stdout);
                TimeZone.setDefault(zone);
            }
    }
}
