package libo;

/**
 * Tells a long key press from a short one. After 700 ms it opens the panel's menu; if interrupted
 * first, it replays the key as a press and a release.
 */
public class KeyThread extends Thread {
    private Panel panel;

    KeyThread(Panel panel) {
        this.panel = panel;
    }

    public void run() {
        try {
            Thread.sleep(700);
            panel.menuOpen = true;
            panel.repaint();
        } catch (InterruptedException e) {
            panel.DOWN(Panel.key);
            panel.UP(Panel.key);
        }
    }
}
