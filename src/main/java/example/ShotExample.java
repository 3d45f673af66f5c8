package example;

import javax.microedition.lcdui.Graphics;

import teldetec.microedition.lcdui.MIDhack;

/**
 * Plays a game's part for the screenshot mod: its MIDlet extends MIDhack and shows a canvas that
 * extends the mod's Canvas. '*' opens the screenshot settings, '#' saves a screenshot.
 */
public class ShotExample extends MIDhack {
    private GameCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
        }
        javax.microedition.lcdui.Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    static class GameCanvas extends teldetec.microedition.lcdui.Canvas {
        GameCanvas() {
            setFullScreenMode(true);
        }

        protected void paint(Graphics g) {
            int w = getWidth();
            int h = getHeight();
            g.setColor(0x102040);
            g.fillRect(0, 0, w, h);
            g.setColor(0xe04020);
            g.fillRect(w / 8, h / 8, w / 3, h / 4);
            g.setColor(0x20c060);
            g.fillArc(w / 2, h / 3, w / 3, w / 3, 0, 360);
            g.setColor(0xf0e010);
            g.fillTriangle(w / 8, h - h / 8, w / 2, h / 2, w - w / 8, h - h / 8);
            g.setColor(0xffffff);
            g.drawString("Press # for a screenshot", 2, 2, Graphics.TOP | Graphics.LEFT);
        }
    }
}
