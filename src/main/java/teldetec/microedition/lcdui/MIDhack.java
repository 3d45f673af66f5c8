package teldetec.microedition.lcdui;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that an application's MIDlet extends; constructing it loads the screenshot settings.
 */
public abstract class MIDhack extends MIDlet {
    static Display display;
    static MIDlet midlet;

    protected MIDhack() {
        // ScreenshotSettings.load() reads the application properties through midlet, so midlet is
        // set first.
        midlet = this;
        display = Display.getDisplay(this);
        ScreenshotSettings.load();
    }
}
