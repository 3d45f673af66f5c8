package example;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import libo.Panel;

/**
 * Plays an application's part for the libo mod: its MIDlet extends libo.MIDlet and shows its
 * libo.Panel, which lists the keys it receives. Hold the menu key ('0') for the menu.
 */
public class LiboExample extends libo.MIDlet {
    private AppPanel panel;

    protected void startApp() {
        if (panel == null) {
            panel = new AppPanel();
        }
        Display.getDisplay(this).setCurrent(panel);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /** The application's canvas: what it is handed through DOWN and UP, newest last. */
    static class AppPanel extends Panel {
        private String keys = "";

        protected void DOWN(int keyCode) {
            keys = new StringBuffer().append(keys).append("DOWN ").append(keyCode).append(' ').toString();
            repaint();
        }

        protected void UP(int keyCode) {
            keys = new StringBuffer().append(keys).append("UP ").append(keyCode).append(' ').toString();
            repaint();
        }

        protected void draw(Graphics g) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0);
            g.drawString(keys, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }
}
