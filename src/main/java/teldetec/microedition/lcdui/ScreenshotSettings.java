/*
 * Edits and stores the screenshot settings: the screenshot key, the settings key, the interval,
 * the PNG compression level and the save path prefix. The constructor fills a form from the
 * current statics in Canvas and PngWriter and shows it at once. Save parses the fields back into
 * those statics and writes them as a single record. load() restores the statics from that record,
 * or from application properties when the record cannot be read. The HELP command toggles
 * full-screen mode on the canvas; the state is kept in a static shared by every form.
 */
package teldetec.microedition.lcdui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

final class ScreenshotSettings extends Form implements CommandListener {
    private TextField pathField;
    private TextField keyField;
    private TextField setKeyField;
    private TextField compressionField;
    private TextField intervalField;
    private Canvas canvas;
    /**
     * Starts true, so the first toggle calls setFullScreenMode(false).
     */
    private static boolean fullScreen = true;

    ScreenshotSettings(Canvas canvas) {
        super("Set Screenshot");
        append(pathField = new TextField("Save Path and Prefix: ", PngWriter.prefix, 4096, TextField.ANY));
        append(keyField = new TextField("Screenshot Key: ", String.valueOf(Canvas.jiekey), 20, TextField.NUMERIC));
        append(setKeyField = new TextField("Set Key: ", String.valueOf(Canvas.setkey), 20, TextField.NUMERIC));
        append(intervalField = new TextField("Interval: ", String.valueOf(Canvas.wait), 10, TextField.NUMERIC));
        // A capacity of 1 limits the level to a single digit, 0 to 9.
        append(compressionField = new TextField("Compression Level: ", String.valueOf(PngWriter.level), 1,
                                                TextField.NUMERIC));
        addCommand(new Command("Save", Command.OK, 1));
        addCommand(new Command("Cancel", Command.CANCEL, 1));
        addCommand(new Command("Switch to Full Screen", Command.HELP, 1));
        setCommandListener(this);
        this.canvas = canvas;
        // The form shows itself as it is built, so creating one is enough to open the settings.
        MIDhack.display.setCurrent(this);
    }

    // Record layout: screenshot key, set key, interval (4 bytes each), compression level (1 byte), UTF-8 path
    public static void load() {
        try {
            // Passing false makes a missing store throw, which takes the fallback path below.
            RecordStore store = RecordStore.openRecordStore("agrj_jie", false);
            byte[] record = store.getRecord(1);
            Canvas.jiekey = readInt(record, 0);
            Canvas.setkey = readInt(record, 4);
            Canvas.wait = readInt(record, 8);
            PngWriter.level = record[12];
            // Every byte from offset 13 on is the path prefix.
            PngWriter.prefix = new String(record, 13, record.length - 13, "utf-8");
            store.closeRecordStore();
        } catch (Throwable ex) {
            try {
                PngWriter.level = 1;
                // The defaults come from the jiejie, jieset and jietime properties. The prefix is
                // jiedir, then the MIDlet name before the first comma of MIDlet-1 (for "Game,
                // /i.png, Main" that is "Game"), then Screenshot_. A missing property stops the
                // fallback there and leaves the later values as they were.
                Canvas.jiekey = Integer.parseInt(MIDhack.midlet.getAppProperty("jiejie"));
                Canvas.setkey = Integer.parseInt(MIDhack.midlet.getAppProperty("jieset"));
                Canvas.wait = Integer.parseInt(MIDhack.midlet.getAppProperty("jietime"));
                String appProperty = MIDhack.midlet.getAppProperty("MIDlet-1");
                PngWriter.prefix = new StringBuffer().append(MIDhack.midlet.getAppProperty("jiedir"))
                         .append(appProperty.substring(0, appProperty.indexOf(','))).append("Screenshot_").toString();
            } catch (Throwable ignored) {
            }
        }
        System.out.println(new StringBuffer().append(Canvas.jiekey).append("  ").append(Canvas.setkey).append("  ")
                               .append(PngWriter.prefix).toString());
    }

    /**
     * Writes i big-endian into bs[i1] through bs[i1+3]; 258 gives 0, 0, 1, 2.
     */
    static void writeInt(int i, byte[] bs, int i1) {
        bs[i1++] = (byte) (i >> 24);
        bs[i1++] = (byte) (i >> 16);
        bs[i1++] = (byte) (i >> 8);
        bs[i1] = (byte) i;
    }

    private static int readInt(byte[] bs, int i) {
        // Each byte is masked with 0xff so that sign extension does not spill into the higher
        // bits; this is the inverse of writeInt.
        return (bs[i++] & 0xff) << 24 | (bs[i++] & 0xff) << 16 | (bs[i++] & 0xff) << 8 | bs[i] & 0xff;
    }

    public final void commandAction(Command command, Displayable displayable) {
        int commandType;
        if ((commandType = command.getCommandType()) == Command.OK) {
            try {
                Canvas.jiekey = Integer.parseInt(keyField.getString());
                Canvas.setkey = Integer.parseInt(this.setKeyField.getString());
                // The keys and the prefix change in memory before the interval and level are
                // parsed, so a bad value later keeps these changes even though nothing is stored.
                PngWriter.prefix = this.pathField.getString();
                byte[] bytes;
                // The record buffer is 13 header bytes followed by the UTF-8 path, the layout
                // load() reads.
                byte[] bs = new byte[(bytes = this.pathField.getString()
                                               .getBytes("utf-8")).length + 13];
                System.arraycopy(bytes, 0, bs, 13, bytes.length);
                writeInt(Canvas.jiekey, bs, 0);
                writeInt(Canvas.setkey, bs, 4);
                writeInt((int) (Canvas.wait = Integer.parseInt(this.intervalField.getString())), bs, 8);
                bs[12] = (byte) (PngWriter.level = Integer.parseInt(this.compressionField.getString()));
                // Opened once every field has parsed, so an empty field leaves no store open.
                RecordStore store = RecordStore.openRecordStore("agrj_jie", true);
                // Record 1 is the only record used: it is overwritten when present and added the
                // first time.
                if (store.getNumRecords() > 0) {
                    store.setRecord(1, bs, 0, bs.length);
                } else {
                    store.addRecord(bs, 0, bs.length);
                }
                store.closeRecordStore();
            } catch (Throwable ex) {
                // An empty field or a failed write keeps the form up, so the user sees it was not saved.
                return;
            }
        } else if (commandType == Command.HELP) {
            canvas.setFullScreenMode(fullScreen = !fullScreen);
        }
        pathField = null;
        keyField = null;
        setKeyField = null;
        compressionField = null;
        // Cancel, the switch and a saved Save return to the canvas; Cancel leaves settings unchanged.
        MIDhack.display.setCurrent(canvas);
    }
}
