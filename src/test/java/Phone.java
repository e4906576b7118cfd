import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/**
 * Runs the built MIDlet suite in MicroEmulator inside the test JVM, with record stores in memory,
 * and reaches the game's classes through the MIDlet's own class loader.
 */
public class Phone {
    /**
     * Game classes are reached through the MIDlet's loader, so fields and methods are those of the
     * running suite. A restart replaces the loader.
     */
    static ClassLoader midletLoader;
    static boolean soundQuestionAnswered;

    /**
     * Starts the emulator once per JVM; later calls return at once.
     */
    static synchronized void start() throws Exception {
        if (midletLoader != null) {
            return;
        }
        // Record stores live in memory: each run starts without saves, and a restart within the
        // JVM keeps them.
        final String[] arguments = {"--rms", "memory", "target/temple.jad"};
        Thread emulator = new Thread(new Runnable() {
            public void run() {
                Headless.main(arguments);
            }
        });
        // A daemon thread, so the emulator cannot keep the JVM alive after the tests.
        emulator.setDaemon(true);
        emulator.start();
        // Waits up to ten seconds for the suite's MIDlet, class HG, to be running.
        for (int i = 0; i < 200 && (MIDletBridge.getCurrentMIDlet() == null || !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("HG")); i++) {
            Thread.sleep(50);
        }
        midletLoader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    /**
     * Exits the game from the main menu and starts it again from MicroEmulator's list of the
     * suite's MIDlets; the record stores stay, the game's classes are loaded anew.
     */
    static void restart() throws Exception {
        mainMenu();
        // Item 5 of the main menu is Exit.
        for (int i = 0; i < 5; i++) {
            press(javax.microedition.lcdui.Canvas.DOWN);
        }
        press(javax.microedition.lcdui.Canvas.FIRE);
        for (int i = 0; i < 100 && !(MIDletBridge.getCurrentMIDlet() instanceof Launcher); i++) {
            Thread.sleep(50);
        }
        Launcher launcher = (Launcher) MIDletBridge.getCurrentMIDlet();
        // Launcher keeps its list and launch command private. They are read by reflection to
        // launch the list's selected MIDlet.
        Field list = Launcher.class.getDeclaredField("menuList");
        Field launch = Launcher.class.getDeclaredField("CMD_LAUNCH");
        list.setAccessible(true);
        launch.setAccessible(true);
        launcher.commandAction((Command) launch.get(null), (Displayable) list.get(launcher));
        for (int i = 0; i < 200 && !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("HG"); i++) {
            Thread.sleep(50);
        }
        midletLoader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        // The new instance asks the sound question again.
        soundQuestionAnswered = false;
    }

    static Field field(String className, String name) throws Exception {
        // Only fields declared on the class itself, not on its superclasses; private ones are
        // opened up.
        Field field = midletLoader.loadClass(className).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static Object get(String className, String name) throws Exception {
        // Static fields only, hence the null target.
        return field(className, name).get(null);
    }

    static int getInt(String className, String name) throws Exception {
        // Goes through Number, so byte, short and long fields read too; a long is truncated to
        // int.
        return ((Number) get(className, name)).intValue();
    }

    static void set(String className, String name, Object value) throws Exception {
        field(className, name).set(null, value);
    }

    static Object call(String className, String name, Class[] types, Object[] values) throws Exception {
        Method method = midletLoader.loadClass(className).getDeclaredMethod(name, types);
        method.setAccessible(true);
        // Static methods only.
        return method.invoke(null, values);
    }

    /** Presses and releases a key on the game's canvas and waits until a frame has handled it. */
    static void pressKey(int keyCode) throws Exception {
        Object view = get("HG", "gameView");
        // The Canvas of the MIDlet's loader, whose protected key methods take the event as the
        // device would.
        Class canvas = midletLoader.loadClass("javax.microedition.lcdui.Canvas");
        Method pressed = canvas.getDeclaredMethod("keyPressed", new Class[] {int.class});
        Method released = canvas.getDeclaredMethod("keyReleased", new Class[] {int.class});
        pressed.setAccessible(true);
        released.setAccessible(true);
        pressed.invoke(view, new Object[] {new Integer(keyCode)});
        released.invoke(view, new Object[] {new Integer(keyCode)});
        // Waits up to two seconds for the game to drain its key queue, then 120 ms for a frame to
        // act.
        for (int i = 0; i < 100 && ((java.util.Vector) get("GameView", "keyQueue")).size() > 0; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(120);
    }

    /** Presses the key of a Canvas game action (UP, DOWN, LEFT, RIGHT, FIRE). */
    static void press(int gameAction) throws Exception {
        Object view = get("HG", "gameView");
        Method keyCode = midletLoader.loadClass("javax.microedition.lcdui.Canvas").getMethod("getKeyCode", new Class[] {int.class});
        pressKey(((Integer) keyCode.invoke(view, new Object[] {new Integer(gameAction)})).intValue());
    }

    static void leftSoftKey() throws Exception {
        pressKey(-6);
    }

    static void rightSoftKey() throws Exception {
        pressKey(-7);
    }

    /** Answers the sound question if it is up, then goes back to the main menu. */
    static void mainMenu() throws Exception {
        // The question is waited for, up to ten seconds, only until it has been answered once.
        // DOWN then FIRE answers No.
        if (!soundQuestionAnswered && waitFor("HG", "currentScreen", 47)) {
            soundQuestionAnswered = true;
            press(javax.microedition.lcdui.Canvas.DOWN);
            press(javax.microedition.lcdui.Canvas.FIRE);
        }
        for (int i = 0; i < 10 && getInt("HG", "currentScreen") != 0; i++) {
            rightSoftKey();
        }
        Object first = call("HG", "firstSelectable", new Class[] {int.class}, new Object[] {new Integer(0)});
        // Moves up to the first selectable item so that MenuTest.open counts from it.
        for (int i = 0; i < 10 && getInt("HG", "selectedItem") != ((Integer) first).intValue(); i++) {
            press(javax.microedition.lcdui.Canvas.UP);
        }
    }

    /** The track table row of a track: 0 playing, 1 stopped, 2 ended, 4 requested, -1 not loaded. */
    static int trackStatus(int track) throws Exception {
        return ((Integer) call("HG", "getTrackStatus", new Class[] {int.class}, new Object[] {new Integer(track)})).intValue();
    }

    /** Waits up to ten seconds for a track to reach a status. */
    static boolean waitForTrack(int track, int status) throws Exception {
        for (int i = 0; i < 200 && trackStatus(track) != status; i++) {
            Thread.sleep(50);
        }
        return trackStatus(track) == status;
    }

    /** The text of the current screen's text blocks, lines joined by spaces. */
    static String screenText() throws Exception {
        String[][] blocks = (String[][]) get("HG", "itemLines");
        StringBuffer text = new StringBuffer();
        for (int i = 0; blocks != null && i < blocks.length; i++) {
            for (int j = 0; blocks[i] != null && j < blocks[i].length; j++) {
                text.append(blocks[i][j]).append(' ');
            }
        }
        return text.toString();
    }

    static byte[] record(int store) throws Exception {
        return (byte[]) call("HG", "readRecord", new Class[] {int.class}, new Object[] {new Integer(store)});
    }

    /** Waits up to ten seconds for a static int field to hold a value. */
    static boolean waitFor(String className, String name, int value) throws Exception {
        // 200 polls of 50 ms; a timeout returns false and leaves the assert to the caller.
        for (int i = 0; i < 200; i++) {
            if (getInt(className, name) == value) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
