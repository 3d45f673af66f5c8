/*
 * Downloads one HTTP URL to a file on its own thread, and the UI can pause, resume or cancel it.
 * run() adds itself to the shared downloads list and adds a DownLoadItem row. It then sends a GET
 * carrying any stored cookie for the host, and takes a file name from Content-Disposition, the URL
 * or the current time. Next it shows a Save form and sleeps until commandAction() stores the
 * confirmed name and interrupts it. After that it writes the body under savepath in 10240-byte
 * chunks. pause(), resum() and cancel() only set flags and interrupt; the copy loop reads those
 * flags after each chunk.
 */
package libo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import lib.Connector;
import lib.Form;

import unnamed.Static;

public class Download extends Thread implements CommandListener {
    private String url;
    private String filePath;
    /**
     * Holds the response message or, after a failure, the exception text; Details shows it as
     * Status.
     */
    private String state;
    private String fileName;
    /**
     * Content length from the server, or -1 when the server sends none.
     */
    long size;
    /**
     * Bytes written so far; this thread writes it while DownLoadItem reads it for painting.
     */
    int downloaded;
    /**
     * Holds every started download. A download stays listed after it finishes until cancel()
     * removes it.
     */
    static Vector downloads;
    public static String path;
    public static String savepath;
    private boolean running;
    private boolean cancelled;
    DownLoadItem item;
    /**
     * True when the response has any Accept-Ranges header, whatever its value; Details uses it.
     */
    boolean rangeSupported;
    /**
     * The screen that was showing before the Save form; it is shown again once the name is
     * confirmed.
     */
    private Displayable previousScreen;

    static {
        Static.regClass(7);
        cinitclone();
    }

    public Download(String s) {
        url = s;
        running = true;
        cancelled = false;
    }

    public void pause() {
        running = false;
    }

    public void resum() {
        running = true;
        interrupt();
    }

    public void cancel() {
        // A finished download has no copy loop left to notice cancelled, so it is removed from the
        // list and the list is redrawn here.
        if (item.finished) {
            downloads.removeElement(this);
            MIDlet.showDLoad(MIDlet.panel);
        }
        cancelled = true;
        // The interrupt wakes a paused thread, which then sees cancelled after its next chunk.
        interrupt();
    }

    public void run() {
        // The row is registered and shown before connecting, so a URL that fails still leaves a
        // row carrying its error.
        downloads.addElement(this);
        item = new DownLoadItem(this);
        if (MIDlet.dloadForm != null) {
            MIDlet.dloadForm.append(item);
        }
        try {
            InputStream is = null;
            OutputStream os = null;
            HttpConnection con = null;
            try {
                // A failed open ends the thread at once with Invalid URL as the name, and marks
                // the row finished without repainting it.
                con = (HttpConnection) Connector.open(url);
            } catch (Throwable ex) {
                state = ex.toString();
                fileName = "Invalid URL";
                item.finish();
                return;
            }
            con.setRequestProperty("Accept", "*/*");
            // The host follows the scheme's "://", so http and https URLs find the same cookies.
            String server = url.substring(url.indexOf("://") + 3);
            int serve = server.indexOf('/');
            if (serve > 0) {
                server = server.substring(0, serve);
            }
            // Cookies are looked up by host alone; the path and scheme do not matter.
            String c = MIDlet.getCookie(server);
            if (c != null) {
                con.setRequestProperty("Cookie", c);
            }
            con.setRequestMethod(HttpConnection.GET);
            // Reading the response message sends the request, so every request header must be set
            // above this line.
            state = con.getResponseMessage();
            // An error status saves no file; Details shows it as the status.
            if (con.getResponseCode() >= HttpConnection.HTTP_BAD_REQUEST) {
                con.close();
                throw new IOException(state);
            }
            size = con.getLength();
            // Starts from the URL's file part, for example /dl/app.jar; a Content-Disposition
            // filename replaces it.
            String cd = con.getFile();
            String key;
            String value;
            int i = 0;
            // Walks the headers by index until both the key and the value come back null.
            while (true) {
                key = con.getHeaderFieldKey(i);
                value = con.getHeaderField(i++);
                if (key == null && value == null) {
                    break;
                }
                if ((key.toLowerCase().equals("content-disposition")) && ((serve = value.indexOf("filename=")) > 0)) {
                    // Takes the text after filename=, skipping an opening quote and dropping a
                    // closing one; filename="a.zip" gives a.zip.
                    cd = value.substring(serve + ((value.charAt(serve + 9) == '\"') ? 10 : 9),
                                         value.endsWith("\"") ? value.length() - 1 : value.length());
                }
            }
            value = con.getHeaderField("Accept-Ranges");
            rangeSupported = (value != null);
            // With no name, the URL up to and including .jar or .jad is used; otherwise the
            // current time in milliseconds plus .htm is used.
            if (cd == null || cd.length() <= 0) {
                serve = url.indexOf(".jar");
                if (serve < 0) {
                    serve = url.indexOf(".jad");
                }
                if (serve < 0) {
                    cd = new StringBuffer().append(System.currentTimeMillis()).append(".htm").toString();
                } else {
                    cd = url.substring(0, serve + 4);
                }
            }

            // Scans back to the last '/', turning characters not allowed in file names, and every
            // dot, into '_'. Only the part after that slash is kept, so /dl/app.v2.jar becomes
            // app_v2_jar.
            char[] temp = cd.toCharArray();
            int j;
            for (j = temp.length - 1; j >= 0; j--) {
                char toTest = temp[j];
                if (toTest == ':' || toTest == '?' || toTest == '<' || toTest == '>' || toTest == '*' || toTest == '\"' ||
                    toTest == '|' || toTest == '.') {
                    temp[j] = '_';
                } else if (toTest == '/') {
                    break;
                }
            }
            fileName = new String(temp, (j + 1), temp.length - j - 1);

            previousScreen = MIDlet.display.getCurrent();
            Form nameForm = new Form("Save");
            TextField tf = new TextField("File Name: ", fileName, 256, TextField.ANY);
            nameForm.append(tf);
            nameForm.setCommandListener(this);
            nameForm.addCommand(new Command("Confirm", Command.OK, 0));
            MIDlet.display.setCurrent(nameForm);
            // wait until the file name is confirmed
            try {
                // Sleeps until commandAction() interrupts it; resum() and cancel() also interrupt,
                // which ends the wait with the proposed name unchanged.
                sleep(Long.MAX_VALUE);
            } catch (Exception e) {
            }
            // Makes savepath and any missing parent directories before the file is opened.
            createDirectories(savepath);
            filePath = savepath.endsWith("/") ? savepath.concat(fileName) : savepath.concat("/").concat(fileName);
            FileConnection fileConnection = (FileConnection) Connector
                    .open(filePath, javax.microedition.io.Connector.READ_WRITE);
            try {
                // create throws if the file exists; the existing file is then emptied, as the
                // output stream overwrites without shortening it.
                fileConnection.create();
            } catch (Exception e) {
                fileConnection.truncate(0);
            }
            os = fileConnection.openOutputStream();

            // Each chunk is written, flushed and counted, and may trigger a repaint, before the
            // cancel and pause flags are checked.
            byte[] buf = new byte[10240];
            is = con.openInputStream();
            downloaded = 0;
            int length;
            while ((length = is.read(buf)) > 0) {
                os.write(buf, 0, length);
                os.flush();
                downloaded += length;
                // The row is repainted only while the download form is on screen.
                if (MIDlet.dloadForm != null && MIDlet.dloadForm.isShown()) {
                    item.fresh();
                }
                if (cancelled) {
                    // On cancel, the partly written file is closed and left on storage; the
                    // download leaves the list and the list is redrawn.
                    try {
                        is.close();
                        os.close();
                        con.close();
                        fileConnection.close();
                    } catch (Exception e) {
                    }
                    downloads.removeElement(this);
                    MIDlet.showDLoad(MIDlet.panel);
                    return;
                }
                if (!running) {
                    try {
                        // Sleeps until resum() or cancel() interrupts.
                        sleep(Long.MAX_VALUE);
                    } catch (Exception e) {
                    }
                }
            }
            os.close();
            is.close();
            con.close();
            // put back the dot before the extension
            try {
                // The last '_' of a name without a dot becomes the dot: "app_jar" becomes "app.jar"
                // and "index_html" "index.html"; other names throw and keep their name.
                int dot = fileName.indexOf('.') < 0 ? fileName.lastIndexOf('_') : -1;
                fileConnection.rename(new StringBuffer().append(fileName.substring(0, dot)).append(".")
                                          .append(fileName.substring(dot + 1)).toString());
            } catch (Exception e) {
            }
            fileConnection.close();
        } catch (Throwable ex) {
            state = ex.toString();
        }
        item.finish();
        item.fresh();
    }

    public String getFileName() {
        return fileName;
    }

    public String geturl() {
        return url;
    }

    public String getpath() {
        return filePath;
    }

    public String getstate() {
        return state;
    }

    /**
     * When mkdir fails, creates the parent directory recursively, e.g. "/a/b/c/" then tries
     * "/a/b/", and makes the directory again.
     */
    private static void createDirectories(String path) {
        try {
            // An existing directory needs nothing more.
            FileConnection fileConnection = (FileConnection) Connector.open(path, javax.microedition.io.Connector.READ);
            if (fileConnection.isDirectory()) {
                fileConnection.close();
                return;
            }
            fileConnection.close();
            fileConnection = (FileConnection) Connector.open(path, javax.microedition.io.Connector.READ_WRITE);
            try {
                fileConnection.mkdir();
            } catch (Exception e) {
                String newPath = path;
                // remove ending '/' if it have
                if (newPath.endsWith("/")) {
                    newPath = newPath.substring(0, newPath.length() - 1);
                }
                // remove everything after last '/' to extract path one level up
                newPath = newPath.substring(0, newPath.lastIndexOf('/') + 1);
                createDirectories(newPath);
                // With the parent made, this directory can be made too.
                fileConnection.mkdir();
            }
            fileConnection.close();
        } catch (Exception e) {
            return;
        }
    }

    public void commandAction(Command c, Displayable s) {
        // The Save form's only item is the name field; its text replaces the proposed name even if
        // the user emptied it.
        fileName = ((TextField) ((Form) s).get(0)).getString();
        // Wakes run() from its wait so that it goes on to save the file.
        interrupt();
        MIDlet.display.setCurrent(previousScreen);
    }

    public static void cinitclone() {
        // Called when the class loads; clears() sets the list and both paths to null.
        downloads = new Vector();
    }

    public static void clears() {
        downloads = null;
        path = null;
        savepath = null;
    }
}
