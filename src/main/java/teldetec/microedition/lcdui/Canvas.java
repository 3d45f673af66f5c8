package teldetec.microedition.lcdui;

import javax.microedition.lcdui.Image;

/**
 * The canvas that an application's canvas extends: the set key opens the screenshot settings and
 * the screenshot key saves what the canvas paints as a PNG file.
 */
public abstract class Canvas extends javax.microedition.lcdui.Canvas {
    /** Screenshot key. */
    static int jiekey;
    /** Key that opens the settings. */
    static int setkey;
    /** Shortest time between two screenshots, in ms. */
    static long wait;
    private static long lastShot;

    protected void keyPressed(int keyCode) {
        if (keyCode == setkey) {
            new ScreenshotSettings(this);
        } else if (keyCode == jiekey) {
            long now = System.currentTimeMillis();
            if (now - lastShot < wait) {
                return;
            }
            lastShot = now;
            Image image = Image.createImage(getWidth(), getHeight());
            paint(image.getGraphics());
            try {
                System.out.println(PngWriter.save(image));
            } catch (Exception ex) {
                System.out.println(ex.toString());
            }
        }
    }
}
