/*
 * Shows one download as a two-line row on the download form, and handles that row's commands. The
 * row paints a progress bar with the file name and the byte counts. Download creates the item in
 * run(), calls fresh() after each chunk to repaint it, and calls finish() when the download ends.
 * commandAction maps the MIDlet's pause, resume, remove and details commands onto the Download.
 * The details screen holds copyable text fields, and their Copy and Back commands come back to
 * this same object through its two listener interfaces. The font, line height and both commands
 * are shared statics built by cinitclone(), so it must run before any item is laid out or painted.
 */
package libo;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;

import lib.Form;

import unnamed.Static;

public class DownLoadItem extends CustomItem implements CommandListener, ItemCommandListener {
    private Download download;
    private static Font font;
    private static int lineHeight;
    private static Command copyCommand;
    private static Command backCommand;
    /**
     * The row that last received focus through traverse(); one value is shared by all items and is
     * read through current().
     */
    private static DownLoadItem current;
    /**
     * Set by finish(). It switches paint() from the progress bar to a full green fill.
     */
    boolean finished = false;

    static {
        Static.regClass(8);
        // Builds the shared font, line height and commands when the class loads; clears() resets
        // them to null and zero.
        cinitclone();
    }

    static DownLoadItem current() {
        return current;
    }

    DownLoadItem(Download d) {
        super("");
        download = d;
    }

    protected boolean traverse(int dir, int viewportWidth, int viewportHeight, int[] visRect) {
        // Remembers the focused row for current(); returning false lets the next direction key
        // move the focus on.
        current = this;
        return false;
    }

    /**
     * Handles the row's own commands and the Copy command of a details field; item is a TextField
     * only in the Copy case.
     */
    public void commandAction(Command c, Item item) {
        if (c == MIDlet.pauseCommand) {
            download.pause();
        } else if (c == MIDlet.resumeCommand) {
            download.resum();
        } else if (c == MIDlet.removeCommand) {
            download.cancel();
        } else if (c == MIDlet.detailsCommand) {
            Form details = new Form("Details");
            addDetailField("File Name: ", download.getFileName(), details);
            addDetailField("Download: ", download.geturl(), details);
            addDetailField("Path: ", download.getpath(), details);
            // A size that is not positive, such as the -1 an HttpConnection reports for an unknown
            // length, shows as Unknown.
            addDetailField("Size: ", (download.size > 0 ? String.valueOf(download.size) : "Unknown"), details);
            details.append(new StringBuffer().append("URL: ").append(download.rangeSupported ? "" : "No").append("Support")
                             .toString());
            details.append(new StringBuffer().append("Status: ").append(download.getstate()).toString());
            // Back on the details form arrives through commandAction(Command, Displayable), which
            // returns to the download form.
            details.addCommand(backCommand);
            details.setCommandListener(this);
            MIDlet.display.setCurrent(details);
        } else if (c == backCommand) {
            MIDlet.display.setCurrent(MIDlet.dloadForm);
        } else if (c == copyCommand) {
            // The copied text is added to the MIDlet's cut list and also put first in
            // TextBox.list.
            String s = ((TextField) item).getString();
            MIDlet.addCut(s);
            TextBox.list.insert(0, s, null);
        }
    }

    private void addDetailField(String label, String value, Form details) {
        if (value == null) {
            value = "";
        }
        // The capacity is the value's length plus 20, which leaves room to edit before copying; a
        // null value gives an empty field with capacity 20.
        TextField textField = new TextField(label, value, value.length() + 20, TextField.ANY);
        textField.addCommand(copyCommand);
        textField.setDefaultCommand(copyCommand);
        textField.setItemCommandListener(this);
        details.append(textField);
    }

    protected int getMinContentHeight() {
        // Room for two text lines, each lineHeight tall, which is the small system font height
        // plus 1.
        return lineHeight << 1;
    }

    protected int getMinContentWidth() {
        // A fixed width; paint() scales the bar to whatever width w it is given.
        return 500;
    }

    protected int getPrefContentHeight(int w) {
        return lineHeight << 1;
    }

    protected int getPrefContentWidth(int h) {
        return 500;
    }

    protected void paint(Graphics g, int w, int h) {
        if (!finished) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, w, h);
            int barWidth = 0;
            // No bar before the first byte, half the row when the size is unknown, otherwise the
            // downloaded share of w. For example, w 200 with 3000 of 12000 bytes gives
            // 200*3000/12000 = 50.
            if (download.downloaded == 0) {
                barWidth = 0;
            } else if (download.size <= 0) {
                barWidth = w / 2;
            } else {
                // The long cast keeps w * downloaded from overflowing int when a file is large.
                barWidth = (int) (w * (long) download.downloaded / download.size);
            }
            g.setColor(0x445566);
            g.fillRect(0, 0, barWidth, h);
        } else {
            g.setColor(0x008811);
            g.fillRect(0, 0, w, h);
        }
        g.setColor(0xff3311);
        // The name is null until the headers have been read, so "..." is shown until then.
        g.drawString((download.getFileName() == null) ? "..." : download.getFileName(), 1, 1, Graphics.TOP | Graphics.LEFT);
        // The second line shows bytes written and total, for example 5120/-1 while the size is
        // unknown.
        g.drawString(new StringBuffer().append(download.downloaded).append("/").append(download.size).toString(), 1,
                     lineHeight + 2, Graphics.TOP | Graphics.LEFT);
    }

    public void fresh() {
        super.repaint();
    }

    public void finish() {
        finished = true;
    }

    /**
     * Only the details form uses this listener, so any command on it returns to the download form.
     */
    public void commandAction(Command c, Displayable s) {
        MIDlet.display.setCurrent(MIDlet.dloadForm);
    }

    public static void cinitclone() {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        lineHeight = font.getHeight() + 1;
        copyCommand = new Command("Copy", Command.ITEM, 1);
        backCommand = new Command("Back", Command.EXIT, 1);
    }

    public static void clears() {
        font = null;
        lineHeight = 0;
        copyCommand = null;
        backCommand = null;
        current = null;
    }
}
