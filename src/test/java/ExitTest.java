/*
 * Checks that the fifth main-menu entry ends the game and returns MicroEmulator to its launcher,
 * polling for up to five seconds (100 × 50 ms).
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone.start();
        Phone.mainMenu();
        MenuTest.open(5);
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("HG"); i++) {
            Thread.sleep(50);
        }
        assertTrue(MIDletBridge.getCurrentMIDlet().getClass().getName().endsWith("Launcher"));
    }
}
