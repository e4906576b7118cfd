import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the built MIDlet suite in MicroEmulator inside the test JVM, with record stores in memory,
 * and reaches the game's classes through the MIDlet's own class loader.
 */
public class Phone {
    static ClassLoader midletLoader;

    static synchronized void start() throws Exception {
        if (midletLoader != null) {
            return;
        }
        final String[] arguments = {"--rms", "memory", "--appclasspath", "target/temple.jar", "HG", "--propertiesjad", "target/temple.jad"};
        Thread emulator = new Thread(new Runnable() {
            public void run() {
                Headless.main(arguments);
            }
        });
        emulator.setDaemon(true);
        emulator.start();
        for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == null; i++) {
            Thread.sleep(50);
        }
        midletLoader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    static Field field(String className, String name) throws Exception {
        Field field = midletLoader.loadClass(className).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static Object get(String className, String name) throws Exception {
        return field(className, name).get(null);
    }

    static int getInt(String className, String name) throws Exception {
        return ((Number) get(className, name)).intValue();
    }

    static void set(String className, String name, Object value) throws Exception {
        field(className, name).set(null, value);
    }

    static Object call(String className, String name, Class[] types, Object[] values) throws Exception {
        Method method = midletLoader.loadClass(className).getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(null, values);
    }

    /** Waits up to ten seconds for a static int field to hold a value. */
    static boolean waitFor(String className, String name, int value) throws Exception {
        for (int i = 0; i < 200; i++) {
            if (getInt(className, name) == value) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
