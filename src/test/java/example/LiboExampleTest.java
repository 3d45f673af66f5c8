/*
 * Drives the libo mod end to end through LiboExample running in MicroEmulator: short and held
 * keys, the menu, downloads, settings, cookies, the clipboard, backup and import, and the static
 * reset methods. Each test gets emulator data cleared by Emulator and a started panel, and
 * restart() starts the MIDlet again over the same record stores and files to check what was
 * persisted. Menu rows are reached by reading the panel's private selected and menuOpen fields and
 * tapping keys until they change, and screens by waiting for their titles. Downloads come from a
 * local HTTP or HTTPS server built by serve, whose /slow/ paths block on the rest latch so a test
 * can act in the middle of a transfer.
 */
package example;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/** The libo mod, driven through example.LiboExample. */
public class LiboExampleTest {
    /**
     * Row indices of the panel's menu, in the order DOWN visits them; menu() taps until selected
     * equals one of these.
     */
    private static final int DLOAD = 0, HIDDEN = 1, SETTING = 2, IMPORT = 3, BACKUP = 4;

    /**
     * Static, so all tests of the class share one home folder; the Emulator constructor clears its
     * emulator data before each test.
     */
    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();
    private Emulator emu;
    private Canvas panel;
    private HttpServer server;
    /**
     * Cookie header of the latest request, written on a server thread and read by the test thread,
     * hence volatile.
     */
    private volatile String cookieSent;
    /**
     * Holds back the rest of each /slow/ response until counted down; one count releases every
     * waiting handler.
     */
    private final CountDownLatch rest = new CountDownLatch(1);
    /**
     * The response body, filled by serve, against which saved files and downloaded counts are
     * compared.
     */
    private final byte[] body = new byte[30000];

    @Before
    public void start() throws Exception {
        // A new Emulator clears the stored data left by the previous test before the example
        // starts.
        emu = new Emulator(home.getRoot());
        restart();
    }

    @After
    public void stop() {
        // Releases any /slow/ handler still waiting on rest, so stop(0) leaves no server thread
        // blocked.
        rest.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Starts LiboExample again over the same record stores and files; start waits until an example
     * class is current, so that screen is the panel.
     */
    private void restart() {
        emu.start("LiboExample");
        panel = (Canvas) emu.current();
    }

    @Test
    public void menuKeyShortPressReachesTheApplicationAndHoldOpensTheMenu() throws Exception {
        // A short tap of the menu key '0' (code 48) is expected to reach the application as DOWN
        // and UP, not to open the menu.
        emu.tap('0');
        Emulator.until(() -> keys().equals("DOWN 48 UP 48 "), "menu key as a press and a release");
        emu.tap('5');
        Emulator.until(() -> keys().equals("DOWN 48 UP 48 DOWN 53 UP 53 "), "another key");

        // Holding the key opens the menu; with five rows the test expects two UPs to wrap 0 → 4 →
        // 3 and three DOWNs 3 → 4 → 0 → 1.
        hold('0');
        emu.tap(panel.getKeyCode(Canvas.UP));
        emu.tap(panel.getKeyCode(Canvas.UP));
        Emulator.until(() -> selected() == 3, "row 3 after wrapping up");
        emu.tap(panel.getKeyCode(Canvas.DOWN));
        emu.tap(panel.getKeyCode(Canvas.DOWN));
        emu.tap(panel.getKeyCode(Canvas.DOWN));
        Emulator.until(() -> selected() == 1, "row 1 after wrapping down");
        // '7' (code 55) is only pressed, never released: it must close the menu and must not reach
        // the application as DOWN 55.
        emu.access().keyPressed('7');
        Emulator.until(() -> !(Boolean) Emulator.get(panel, "menuOpen"), "menu closed by another key");
        assertFalse(keys().contains("DOWN 55"));
    }

    @Test
    public void menukeyPropertyMovesTheMenuKey() throws Exception {
        // A copy of the example's JAD with menukey: 42 appended; holding '*', code 42, must then
        // open the menu or hold times out.
        File jad = home.newFile();
        Files.write(jad.toPath(), Files.readAllLines(Paths.get("jad/LiboExample.jad")));
        Files.write(jad.toPath(), "menukey: 42\n".getBytes(), StandardOpenOption.APPEND);
        emu.start("LiboExample", jad.getPath());
        panel = (Canvas) emu.current();
        hold('*');
    }

    @Test
    public void hiddenAsksForTheBackgroundAndKeepsThePanel() throws Exception {
        // The HIDDEN row is expected to leave the panel current; the 300 ms pause gives any change
        // of screen time to show.
        menu(HIDDEN);
        Thread.sleep(300);
        assertSame(panel, emu.current());
    }

    @Test
    public void downloadSavesTheBodyWithTheHostsCookieAndListsIt() throws Exception {
        // HTTPS server; field 1 of the settings is the download folder, and saving with menu key
        // 48 keeps the key at '0'.
        String host = serve(true);
        field(settings(), 1).setString("file:///E:/dl/new/");
        saveMenuKey("48");
        openCookies();
        // The cookie is filed under host:port exactly as serve returns it, and the server records
        // the Cookie header the download sends.
        addCookie(host, "sid=42");
        emu.command("Back");

        menu(DLOAD);
        emu.waitForTitle("D-Load by tlarsen");
        emu.command("New");
        ((TextBox) emu.waitForTitle("Enter URL")).setString("https://" + host + "/dl/app.jar");
        emu.command("Download");
        // The Save form is expected to propose app_jar as the name for the URL ending in app.jar.
        assertEquals("app_jar", field(emu.waitForTitle("Save"), 0).getString());
        emu.command("Confirm");
        Form manager = (Form) emu.waitForTitle("D-Load by tlarsen");
        // The first entry of libo.Download's static downloads vector is this transfer, and its
        // item must be the first row of the manager form.
        Object download = downloads().get(0);
        Object row = Emulator.get(download, "item");
        assertSame(row, manager.get(0));
        // Once the row reports finished, the file, the cookie sent and the downloaded count must
        // all match the served body.
        Emulator.until(() -> (Boolean) Emulator.get(row, "finished"), "download finished");
        assertArrayEquals(body, Files.readAllBytes(emu.drive("dl/new/app.jar").toPath()));
        assertEquals("sid=42", cookieSent);
        assertEquals(body.length, Emulator.get(download, "downloaded"));

        // Details, Copy and Remove act on the focused row, so the row is given the focus first.
        focus(row);
        emu.command("Details");
        Form details = (Form) emu.waitForTitle("Details");
        assertEquals("https://" + host + "/dl/app.jar", field(details, 1).getString());
        assertEquals("file:///E:/dl/new/app_jar", field(details, 2).getString());
        assertEquals(String.valueOf(body.length), field(details, 3).getString());
        assertEquals("URL: Support", ((StringItem) details.get(4)).getText());
        // Copy is expected to put the row's file name at the top of the clipboard list.
        emu.command("Copy");
        assertEquals("app_jar", clipboard().getString(0));
        emu.command("Back");
        emu.waitForTitle("D-Load by tlarsen");
        // Remove must empty both the manager form and the downloads vector.
        emu.command("Remove");
        Emulator.until(() -> manager.size() == 0 && downloads().isEmpty(), "row removed");
    }

    @Test
    public void pauseResumeAndRemoveActOnTheFocusedRowAndABadUrlLeavesAFinishedRow() throws Exception {
        // Plain HTTP; /slow/ responses stop after 100 bytes until rest is counted down.
        String host = serve(false);
        Object midlet = emu.midlet();
        for (String name : new String[] {"part.jad", "gone.jad"}) {
            try {
                // qlatformRequest with an http URL is expected to throw and to open the Save form;
                // Confirm starts the download and shows the panel again.
                Emulator.call(midlet, "qlatformRequest", "http://" + host + "/slow/" + name);
                fail("an http URL is handed to the manager and the call throws");
            } catch (Exception expected) {
            }
            emu.waitForTitle("Save");
            emu.command("Confirm");
            Emulator.until(() -> emu.current() == panel, "back to the panel");
        }
        menu(DLOAD);
        emu.waitForTitle("D-Load by tlarsen");
        Object download = downloads().get(0);
        Object row = Emulator.get(download, "item");
        Object gone = downloads().get(1);
        // Both transfers must hold exactly the first 100 bytes before either is paused.
        Emulator.until(() -> (Integer) Emulator.get(download, "downloaded") == 100
                && (Integer) Emulator.get(gone, "downloaded") == 100, "first parts");
        focus(Emulator.get(gone, "item"));
        emu.command("Pause");
        focus(row);
        emu.command("Pause");
        // Both are paused before the latch lets the rest of the body out, so 500 ms later the
        // paused row must still be unfinished.
        rest.countDown();
        Thread.sleep(500);
        assertFalse((Boolean) Emulator.get(row, "finished"));
        focus(Emulator.get(gone, "item"));
        // A paused download can be removed; only the other one is resumed.
        emu.command("Remove");
        Emulator.until(() -> !downloads().contains(gone), "paused download removed");
        focus(row);
        emu.command("Resume");
        Emulator.until(() -> (Boolean) Emulator.get(row, "finished"), "download finished");
        assertEquals(body.length, emu.drive("part.jad").length());

        // qlatformRequest is expected to return false for a tel: URL rather than throw.
        assertEquals(false, Emulator.call(midlet, "qlatformRequest", "tel:123"));
        emu.command("New");
        ((TextBox) emu.waitForTitle("Enter URL")).setString("x:y");
        emu.command("Download");
        // A URL that cannot be opened still adds a row, finished, named Invalid URL; the count is
        // 2 because the removed download is gone.
        Emulator.until(() -> downloads().size() == 2
                && (Boolean) Emulator.get(Emulator.get(downloads().get(1), "item"), "finished"), "bad URL row");
        assertEquals("Invalid URL", Emulator.call(downloads().get(1), "getFileName"));
    }

    @Test
    public void settingSaveIsLoadedAtTheNextStartAndBackLeavesIt() throws Exception {
        // Field 0 is the backup file, 1 the download folder and 2 the menu key; the first two
        // start at these defaults.
        Form settings = settings();
        assertEquals("file:///E:/opera5.rms", field(settings, 0).getString());
        assertEquals("file:///E:/", field(settings, 1).getString());
        field(settings, 0).setString("file:///E:/b.rms");
        // Key 42 is saved; the next Save carries the non-numeric key menu, after which the folder
        // must be saved and the key stay 42; key 49 is then left with Back and must be lost.
        saveMenuKey("42");
        field(settings(), 1).setString("file:///E:/dl/");
        saveMenuKey("menu");
        field(settings(), 2).setString("49");
        emu.command("Back");
        Emulator.until(() -> emu.current() == panel, "back to the panel");

        restart();
        // Read from the static field of the freshly loaded libo.Panel class.
        assertEquals(42, emu.get("libo.Panel", "key"));
        settings = settings();
        assertEquals("file:///E:/b.rms", field(settings, 0).getString());
        assertEquals("file:///E:/dl/", field(settings, 1).getString());
        assertEquals("42", field(settings, 2).getString());
    }

    @Test
    public void cookiesAreAddedEditedDeletedAndSaved() throws Exception {
        openCookies();
        addCookie("a.example", "x=1");
        addCookie("b.example", "y=2");
        addCookie("c.example", "z=3");
        List list = (List) emu.current();
        select(list, "c.example");
        // Edit followed by Cancel must keep z=3 for c.example.
        emu.command("Edit");
        field(emu.waitForTitle("Edit Cookie"), 1).setString("z=4");
        emu.command("Cancel");
        emu.waitForTitle("Manage Cookies");
        select(list, "b.example");
        emu.command("Edit");
        Form edit = (Form) emu.waitForTitle("Edit Cookie");
        // Confirming with a new host must replace the b.example entry by d.example.
        field(edit, 0).setString("d.example");
        field(edit, 1).setString("w=5");
        emu.command("Confirm");
        emu.waitForTitle("Manage Cookies");
        // Deleting a.example and then Save must leave two cookies for the restarted MIDlet.
        select(list, "a.example");
        emu.command("Delete");
        emu.command("Save");

        restart();
        openCookies();
        list = (List) emu.current();
        assertEquals(2, list.size());
        assertEquals("w=5", cookie(list, "d.example"));
        assertEquals("z=3", cookie(list, "c.example"));
    }

    @Test
    public void clipboardCopiesPastesModifiesAndIsLoadedAtTheNextStart() throws Exception {
        // Three copies, the second of an empty box; the clipboard list is libo.TextBox's static
        // field, and row 2 is expected to hold abc.
        TextBox box = urlBox();
        box.setString("abc");
        emu.command("Copy");
        box.setString("");
        emu.command("Copy");
        box.setString("xyz");
        emu.command("Copy");
        // Empty clears the text box only; the clipboard keeps its rows.
        emu.command("Empty");
        assertEquals("", box.getString());
        List list = clipboard();
        emu.command("Clipboard");
        emu.waitForTitle("Clipboard");
        assertEquals("xyz", list.getString(0));
        list.setSelectedIndex(2, true);
        // Paste must go back to the text box with the selected row's text.
        emu.command("Paste");
        Emulator.until(() -> emu.current() == box, "back to the box");
        assertEquals("abc", box.getString());

        emu.command("Clipboard");
        emu.waitForTitle("Clipboard");
        list.setSelectedIndex(0, true);
        // Save replaces xyz by xyz2, Add puts new ahead of it, and Cancel on row 1 changes
        // nothing.
        modify("xyz2", "Save");
        modify("new", "Add");
        list.setSelectedIndex(1, true);
        modify("ignored", "Cancel");
        list.setSelectedIndex(3, true);
        emu.command("Delete");
        emu.command("Back");
        Emulator.until(() -> emu.current() == box, "back to the box");

        // After the restart only new and xyz2 are expected, in that order.
        restart();
        list = clipboard();
        assertEquals(2, list.size());
        assertEquals("new", list.getString(0));
        assertEquals("xyz2", list.getString(1));
    }

    @Test
    public void backupWritesEveryStoreAndImportRestoresItKeepingOtherRecords() throws Exception {
        // The backup is taken while the menu key is 42; a non-empty file on the drive marks it
        // written.
        settings();
        saveMenuKey("42");
        menu(BACKUP);
        Emulator.until(() -> emu.drive("opera5.rms").length() > 0, "backup file");

        // Key 49 and a cookie are saved after the backup, so import must bring back 42 yet keep
        // the cookie.
        settings();
        saveMenuKey("49");
        openCookies();
        addCookie("a.example", "x=1");
        emu.command("Save");
        emu.command("Back");
        Emulator.until(() -> emu.current() == panel, "back to the panel");
        menu(IMPORT);
        // The selection moves off IMPORT only once the panel handles this UP, which the test takes
        // as the import having run.
        emu.tap(panel.getKeyCode(Canvas.UP));
        Emulator.until(() -> selected() == IMPORT - 1, "import done");

        restart();
        assertEquals(42, emu.get("libo.Panel", "key"));
        openCookies();
        assertEquals("x=1", cookie((List) emu.current(), "a.example"));
    }

    @Test
    public void clearsThenCinitcloneMakesTheStaticsAnew() throws Exception {
        // A clipboard entry is stored first, and Panel.key is set by reflection to 42 so that the
        // reset can be seen.
        urlBox().setString("kept");
        emu.command("Copy");
        Emulator.set(emu.type("libo.Panel"), "key", 42);
        String[][] statics = {{"libo.Download", "downloads"}, {"libo.DownLoadItem", "copyCommand"},
                {"libo.MIDlet", "removeCommand"}, {"libo.Panel", "font"}, {"libo.TextBox", "list"}};
        // For each class, clears must null the named static and cinitclone must set it again.
        for (String[] s : statics) {
            Class<?> c = emu.type(s[0]);
            Emulator.call(c, "clears");
            assertNull(s[0], Emulator.get(c, s[1]));
            Emulator.call(c, "cinitclone");
            assertNotNull(s[0], Emulator.get(c, s[1]));
        }
        // cinitclone must restore the default key 48 ('0'), and the clipboard entry must survive.
        assertEquals(48, emu.get("libo.Panel", "key"));
        assertEquals("kept", clipboard().getString(0));
    }

    /** Serves /dl/* whole and /slow/* in two parts, the second once rest is counted down. */
    private String serve(boolean secure) throws Exception {
        // Each byte is i * 31 cut to a byte, so the body varies: i = 9 gives 279, stored as 23.
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) (i * 31);
        }
        // Port 0 lets the system pick a free port, which the returned host:port carries.
        server = secure ? secureServer() : HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool, so a handler blocked on rest does not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            cookieSent = exchange.getRequestHeaders().getFirst("Cookie");
            exchange.getResponseHeaders().add("Accept-Ranges", "bytes");
            // Every response declares the full length and byte ranges; /slow/ paths send 100
            // bytes, flush them and send the rest once rest is counted down.
            exchange.sendResponseHeaders(200, body.length);
            boolean slow = exchange.getRequestURI().getPath().startsWith("/slow/");
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, slow ? 100 : body.length);
                if (slow) {
                    out.flush();
                    rest.await();
                    out.write(body, 100, body.length - 100);
                }
            } catch (InterruptedException e) {
                // The handler may throw only IOException, so an interrupted wait is wrapped in
                // one.
                throw new java.io.IOException(e);
            }
        });
        server.start();
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /** An HTTPS server on 127.0.0.1 with a new self-signed certificate, which this JVM trusts. */
    private static HttpServer secureServer() throws Exception {
        // keytool refuses to add a key pair under an alias already in the store, so the file of an
        // earlier test is deleted first.
        File keys = new File(home.getRoot(), "keys.p12");
        Files.deleteIfExists(keys.toPath());
        // keytool must exit with 0; the IP SAN lets host-name checks pass for 127.0.0.1.
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-keystore", keys.getPath(), "-storepass", "password")
                .inheritIO().start().waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            store.load(in, "password".toCharArray());
        }
        KeyManagerFactory key = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        key.init(store, "password".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store serves as trust store, so the self-signed certificate is trusted.
        trust.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(key.getKeyManagers(), trust.getTrustManagers(), null);
        // The default factory for HttpsURLConnection, so HTTPS connections made through it in this
        // JVM use this context.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        HttpsServer secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        secure.setHttpsConfigurator(new HttpsConfigurator(tls));
        return secure;
    }

    /** Holds the key until the menu opens. */
    private void hold(int key) {
        // The key stays down until menuOpen turns true, so the press counts as a hold; only then
        // is it released.
        emu.access().keyPressed(key);
        Emulator.until(() -> (Boolean) Emulator.get(panel, "menuOpen"), "menu open");
        emu.access().keyReleased(key);
    }

    /** Opens the menu if it is closed, moves to the row and runs it with FIRE. */
    private void menu(int row) {
        // The current key is read from libo.Panel, so menu() follows a menu key changed by
        // settings or by the JAD.
        if (!(Boolean) Emulator.get(panel, "menuOpen")) {
            hold((Integer) emu.get("libo.Panel", "key"));
        }
        // Each DOWN waits for selected to change before the next, so taps never outrun the panel;
        // the rows wrap, so any row is reached.
        while (selected() != row) {
            int at = selected();
            emu.tap(panel.getKeyCode(Canvas.DOWN));
            Emulator.until(() -> selected() != at, "next row");
        }
        emu.tap(panel.getKeyCode(Canvas.FIRE));
    }

    private Form settings() {
        menu(SETTING);
        return (Form) emu.waitForTitle("Settings");
    }

    /**
     * Field 2 is the menu key; Save is expected to show the panel again, which the wait checks.
     */
    private void saveMenuKey(String key) throws Exception {
        field(emu.current(), 2).setString(key);
        emu.command("Save");
        Emulator.until(() -> emu.current() == panel, "back to the panel");
    }

    /**
     * New on the download manager opens the URL box, which carries the clipboard commands.
     */
    private TextBox urlBox() throws Exception {
        menu(DLOAD);
        emu.waitForTitle("D-Load by tlarsen");
        emu.command("New");
        return (TextBox) emu.waitForTitle("Enter URL");
    }

    /** The clipboard's Modify on the selected row, then Save, Add or Cancel. */
    private void modify(String text, String command) throws Exception {
        emu.command("Modify");
        ((TextBox) emu.waitForTitle("Modify")).setString(text);
        emu.command(command);
        emu.waitForTitle("Clipboard");
    }

    private void openCookies() throws Exception {
        settings();
        emu.command("Manage Cookies");
        emu.waitForTitle("Manage Cookies");
    }

    private void addCookie(String host, String value) throws Exception {
        // Added opens an empty Edit Cookie form; Confirm goes back to the list.
        emu.command("Added");
        Form edit = (Form) emu.waitForTitle("Edit Cookie");
        field(edit, 0).setString(host);
        field(edit, 1).setString(value);
        emu.command("Confirm");
        emu.waitForTitle("Manage Cookies");
    }

    /** The cookie that Edit shows for the host; Cancel goes back to the list. */
    private String cookie(List list, String host) throws Exception {
        select(list, host);
        emu.command("Edit");
        Form edit = (Form) emu.waitForTitle("Edit Cookie");
        assertEquals(host, field(edit, 0).getString());
        String value = field(edit, 1).getString();
        emu.command("Cancel");
        emu.waitForTitle("Manage Cookies");
        return value;
    }

    /**
     * Selects the first row whose text equals s and fails the test when there is none.
     */
    private static void select(List list, String s) {
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(s)) {
                list.setSelectedIndex(i, true);
                return;
            }
        }
        fail("no " + s);
    }

    /** MicroEmulator 2.0.4 does not call CustomItem.traverse when a row takes the focus: a device does. */
    private static void focus(Object row) throws Exception {
        assertEquals("the next key moves the focus on", false, Emulator.call(row, "traverse", Canvas.DOWN, 240, 320, new int[4]));
    }

    private static TextField field(Displayable form, int i) {
        return (TextField) ((Form) form).get(i);
    }

    private Vector<?> downloads() {
        return (Vector<?>) emu.get("libo.Download", "downloads");
    }

    private List clipboard() {
        return (List) emu.get("libo.TextBox", "list");
    }

    /**
     * Text the panel builds from its key calls, such as DOWN 48 UP 48 after one tap of '0'.
     */
    private String keys() {
        return (String) Emulator.get(panel, "keys");
    }

    /**
     * Index of the highlighted menu row, read from the panel's private field.
     */
    private int selected() {
        return (Integer) Emulator.get(panel, "selected");
    }
}
