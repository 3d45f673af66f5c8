package example;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts an example MIDlet in MicroEmulator, in this JVM, with its files and record stores under a
 * home folder of its own, and drives it as a user does. The MIDlet's classes come from the
 * emulator's class loader, so their members are reached by name.
 */
final class Emulator {
    final File home;

    /**
     * The emulator keeps the first home folder that it sees for as long as the JVM runs, so each
     * test class has one, emptied here for each test.
     */
    Emulator(File home) throws IOException {
        this.home = home;
        delete(new File(home, ".microemulator"));
    }

    private static void delete(File f) throws IOException {
        File[] files = f.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        Files.deleteIfExists(f.toPath());
    }

    /** A new start of the example: its classes are loaded anew, the record stores stay. */
    void start(String midlet) {
        start(midlet, "jad/" + midlet + ".jad");
    }

    void start(String midlet, String jad) {
        System.setProperty("user.home", home.getPath());
        new File(home, ".microemulator/filesystem/E:").mkdirs();
        Headless.main(new String[] {"--rms", "file", "--impl", "org.microemu.cldc.file.FileSystem",
                "--propertiesjad", jad, "example." + midlet});
        until(() -> current() != null && current().getClass().getName().startsWith("example." + midlet), "started");
    }

    /** A file under file:///E:/ */
    File drive(String name) {
        return new File(home, ".microemulator/filesystem/E:/" + name);
    }

    Object midlet() {
        return MIDletBridge.getMIDletAccess().midlet;
    }

    DisplayAccess access() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    Displayable current() {
        return access().getCurrent();
    }

    Class<?> type(String name) {
        try {
            return Class.forName(name, true, midlet().getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A static field of the MIDlet's class of that name. */
    Object get(String type, String name) {
        return get(type(type), name);
    }

    void tap(int key) {
        access().keyPressed(key);
        access().keyReleased(key);
    }

    /** Runs the command of that label on the current screen, as its soft key does. */
    void command(String label) throws Exception {
        Displayable d = current();
        for (Object c : (Vector<?>) call(d, "getCommands")) {
            if (((Command) c).getLabel().equals(label)) {
                access().commandAction((Command) c, d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d.getTitle());
    }

    Displayable waitForTitle(String title) {
        until(() -> current() != null && title.equals(current().getTitle()), "screen " + title);
        return current();
    }

    static void until(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A field of the object, or a static field where target is a Class. */
    static Object get(Object target, String name) {
        try {
            return field(target, name).get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target, value);
    }

    private static Field field(Object target, String name) throws NoSuchFieldException {
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    /** Calls the method of that name and argument count, static where target is a Class. */
    static Object call(Object target, String name, Object... args) throws Exception {
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    try {
                        return m.invoke(target instanceof Class ? null : target, args);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        if (e.getCause() instanceof Exception) {
                            throw (Exception) e.getCause();
                        }
                        throw (Error) e.getCause();
                    }
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
