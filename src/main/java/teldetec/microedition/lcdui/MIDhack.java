package teldetec.microedition.lcdui;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that an application's MIDlet extends; constructing it loads the screenshot settings.
 */
public abstract class MIDhack extends MIDlet {
    static Display d;
    static MIDlet m;

    protected MIDhack() {
        // b.a() reads the application properties through m, so m is set first.
        m = this;
        d = Display.getDisplay(this);
        b.a();
    }
}
