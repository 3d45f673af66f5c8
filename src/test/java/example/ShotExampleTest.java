/*
 * Runs the ShotExample app in an emulator and checks its screenshot settings form and the PNG
 * files it writes. Before each test a new emulator starts over the same temporary folder and
 * remembers the app's first screen, so a test can tell when it has left the settings form. The
 * first test edits, rejects, cancels and saves settings and checks that they survive a restart.
 * The second test checks the written files, the ignored second press, and the pixels and sizes at
 * two levels.
 */
package example;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The screenshot mod, driven through example.ShotExample. */
public class ShotExampleTest {
    /**
     * One folder serves every test in the class, so anything saved there stays for later tests and
     * restarts.
     */
    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();
    private Emulator emu;
    private Displayable canvas;

    @Before
    public void start() throws Exception {
        emu = new Emulator(home.getRoot());
        restart();
    }

    /**
     * Waiting for emu.current() to equal canvas is how the tests detect a return from the form.
     */
    private void restart() {
        emu.start("ShotExample");
        canvas = emu.current();
    }

    @Test
    public void settingsComeFromThePropertiesUntilSavedThenFromTheStore() throws Exception {
        // These values are what the app has before anything is saved, in the order that settings()
        // builds.
        assertEquals("35 42 500 1 file:///E:/ShotScreenshot_", settings());
        assertTrue(emu.access().isFullScreenMode());
        emu.tap('*');
        Form form = (Form) emu.waitForTitle("Set Screenshot");
        assertEquals("file:///E:/ShotScreenshot_", field(form, 0).getString());
        field(form, 0).setString("file:///E:/s_");
        field(form, 1).setString("");
        emu.command("Save");
        // With the second field empty, Save leaves the form open.
        assertSame("an empty key is not saved", form, emu.current());
        field(form, 1).setString("51");
        field(form, 2).setString("52");
        field(form, 3).setString("0");
        field(form, 4).setString("0");
        emu.command("Save");
        Emulator.until(() -> emu.current() == canvas, "back to the canvas");
        assertEquals("51 52 0 0 file:///E:/s_", settings());

        // After the save, '4' opens the form in place of '*'.
        emu.tap('4');
        form = (Form) emu.waitForTitle("Set Screenshot");
        field(form, 1).setString("55");
        emu.command("Cancel");
        Emulator.until(() -> emu.current() == canvas, "back to the canvas");
        emu.tap('4');
        emu.waitForTitle("Set Screenshot");
        emu.command("Switch to Full Screen");
        Emulator.until(() -> emu.current() == canvas, "back to the canvas");
        assertFalse(emu.access().isFullScreenMode());

        // After the restart the cancelled 55 is gone and the saved values are back.
        restart();
        assertEquals("51 52 0 0 file:///E:/s_", settings());
    }

    @Test
    public void screenshotKeyWritesTheCanvasAsAPngAtLevelOneAndZero() throws Exception {
        emu.tap('#');
        emu.tap('#');
        emu.tap('*');
        Form form = (Form) emu.waitForTitle("Set Screenshot");
        File[] shots = shots();
        assertEquals("a second press within the interval writes no file", 1, shots.length);
        assertTrue(shots[0].getName().matches("ShotScreenshot_\\d+\\.png"));
        // This first file uses level 1, the starting value, and its length is kept for the size
        // check at the end.
        long compressed = shots[0].length();
        assertPixels(shots[0]);

        field(form, 4).setString("0");
        emu.command("Save");
        Emulator.until(() -> emu.current() == canvas, "back to the canvas");
        // This waits past the interval of 500 read in the first test, so that the next press is
        // not ignored.
        Thread.sleep(600);
        emu.tap('#');
        Emulator.until(() -> shots().length == 2, "second screenshot");
        // The list is sorted by name, so the new file is the one that differs from the first.
        File stored = shots()[0].equals(shots[0]) ? shots()[1] : shots()[0];
        // The file must grow past three bytes per pixel before it is read; a 240 by 320 canvas
        // would need more than 230400 bytes.
        Emulator.until(() -> stored.length() > 3 * canvas.getWidth() * canvas.getHeight(), "stored file");
        assertPixels(stored);
        assertTrue(compressed < stored.length());
    }

    /** The file holds what the canvas paints. */
    private void assertPixels(File png) throws Exception {
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        // The canvas is painted again into an off-screen image, which gives the expected pixels.
        Image painted = Image.createImage(w, h);
        Emulator.call(canvas, "paint", painted.getGraphics());
        int[] expected = new int[w * h];
        painted.getRGB(expected, 0, w, 0, 0, w, h);
        BufferedImage read = null;
        // Reading is retried every 50 ms for up to 5 seconds, because a file still being written
        // makes the read throw.
        for (long end = System.currentTimeMillis() + 5000; read == null && System.currentTimeMillis() < end; ) {
            try {
                read = ImageIO.read(png);
            } catch (Exception partlyWritten) {
                Thread.sleep(50);
            }
        }
        assertNotNull(read);
        int[] actual = read.getRGB(0, 0, w, h, null, 0, w);
        // Only RGB is compared: 0xff123456 and 0x00123456 both become 0x123456.
        for (int i = 0; i < expected.length; i++) {
            expected[i] &= 0xffffff;
            actual[i] &= 0xffffff;
        }
        assertArrayEquals(expected, actual);
    }

    private File[] shots() {
        // Only .png files in the drive's root count as screenshots.
        File[] files = emu.drive("").listFiles((dir, name) -> name.endsWith(".png"));
        java.util.Arrays.sort(files);
        return files;
    }

    private String settings() throws Exception {
        String c = "teldetec.microedition.lcdui.Canvas";
        String png = "teldetec.microedition.lcdui.PngWriter";
        // The five values are joined with single spaces, matching the strings that the first test
        // checks.
        return emu.get(c, "jiekey") + " " + emu.get(c, "setkey") + " " + emu.get(c, "wait") + " "
                + emu.get(png, "level") + " " + emu.get(png, "prefix");
    }

    private static TextField field(Form form, int i) {
        return (TextField) form.get(i);
    }
}
