/*
 * Drives whole games on the emulated phone, starting a fresh campaign before every test, with
 * static helpers that BuildTest shares. campaign backs out of any game through the pause menu and
 * then opens a new one. closeMessages answers message screens until the game stays quiet, and
 * startSubWave forces a minimal wave and finds its enemy. Tests then assert on the game's static
 * fields, reached by reflection through Phone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** A game in play: starting, waves, pausing and defeat. */
public class GameTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    @Before
    public void newCampaign() throws Exception {
        campaign();
    }

    /** A new campaign from wherever the phone is: New game when a save is offered. */
    static void campaign() throws Exception {
        quitToTheMainMenu();
        Phone.press(Canvas.FIRE);
        Phone.press(Canvas.FIRE);
        // Screen 55 is the save offer: DOWN and FIRE choose New game, and the left soft key
        // answers what follows.
        if (Phone.getInt("HG", "currentScreen") == 55) {
            Phone.press(Canvas.DOWN);
            Phone.press(Canvas.FIRE);
            Phone.leftSoftKey();
        }
    }

    /** Leaves a game the way a player does: the pause menu's Quit, confirmed, then the results. */
    static void quitToTheMainMenu() throws Exception {
        // Each round takes one step out; ten rounds cover closing messages, leaving menus and the
        // quit, confirm and results sequence.
        for (int i = 0; i < 10 && Phone.get("GameView", "inGame") == Boolean.TRUE; i++) {
            closeMessages();
            int state = Phone.getInt("GameView", "state");
            // State 12 and above is answered with the left soft key, which the temple-fall test
            // shows leads from the results to state 4 and the main menu.
            if (state >= 12) {
                Phone.leftSoftKey();
            } else if (Phone.get("HG", "inMenu") == Boolean.TRUE || state == 6) {
                Phone.rightSoftKey();
            } else if (state == 5) {
                Phone.rightSoftKey();
                Phone.press(Canvas.DOWN);
                Phone.press(Canvas.FIRE);
                Phone.leftSoftKey();
            }
        }
        Phone.mainMenu();
    }

    static int[][] table(String name) throws Exception {
        return (int[][]) Phone.get("GameView", name);
    }

    /** Closes the messages up, answering each with the left soft key. */
    static void closeMessages() throws Exception {
        Phone.set("GameView", "introOffsetY", new Integer(0));
        // Stops after four quiet 100 ms polls in a row or after 60 polls in all; each message seen
        // resets the quiet count.
        for (int i = 0, quiet = 0; i < 60 && quiet < 4; i++) {
            Thread.sleep(100);
            quiet++;
            if (Phone.getInt("GameView", "state") == 8) {
                // Both soft keys are pressed, right then left; the messages test shows that the
                // left one closes a message.
                Thread.sleep(200);
                Phone.rightSoftKey();
                Phone.leftSoftKey();
                quiet = 0;
            }
        }
    }

    /** Lets the countdown run out with a strength of one enemy, and waits for it to come in. */
    static int startSubWave() throws Exception {
        closeMessages();
        Phone.set("GameView", "introOffsetY", new Integer(0));
        // The sub-wave test finds enemiesLeft at 1 after a spawnCount of 5.
        Phone.set("GameView", "spawnCount", new Integer(5));
        Phone.set("GameView", "waveTimer", new Integer(0));
        // Phase 11 follows the end of the countdown; if it does not come within ten seconds, the
        // assertion fails here.
        assertTrue(Phone.waitFor("GameView", "phase", 11));
        closeMessages();
        int[][] units = table("units");
        for (int i = 0; i < 100; i++) {
            for (int u = 0; u < units.length; u++) {
                // Bit 0 of column 5 marks a unit that has come in; the scan polls up to 100 times
                // at 50 ms and returns -1 if none shows.
                if ((units[u][5] & 1) != 0) {
                    return u;
                }
            }
            Thread.sleep(50);
        }
        return -1;
    }

    @Test
    public void campaignOpensTheMapWithTheTempleAndTheTutorial() throws Exception {
        assertEquals(Boolean.TRUE, Phone.get("GameView", "survivalMode"));
        Phone.set("GameView", "introOffsetY", new Integer(0));
        assertTrue(Phone.waitFor("GameView", "state", 8));
        assertEquals(10, Phone.getInt("GameView", "phase"));
        assertEquals(0, Phone.getInt("GameView", "wave"));
        assertEquals(0, table("buildings")[0][5]);
        assertEquals(table("buildings")[0][17], Phone.getInt("GameView", "cursorX"));
        assertEquals(1, Phone.getInt("WorldRenderer", "tutorialStep"));
        assertEquals(3000, Phone.getInt("GameView", "funds"));
    }

    @Test
    public void freePlayStartsWithoutTutorial() throws Exception {
        quitToTheMainMenu();
        Phone.press(Canvas.FIRE);
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.FIRE);
        Phone.set("GameView", "introOffsetY", new Integer(0));
        assertTrue(Phone.waitFor("GameView", "spawnCount", 100));
        assertEquals(Boolean.FALSE, Phone.get("GameView", "survivalMode"));
        assertTrue(Phone.waitFor("GameView", "state", 8));
        assertEquals(0, Phone.getInt("WorldRenderer", "tutorialStep"));
    }

    @Test
    public void aSubWaveEndsWhenTheTempleHasKilledItsEnemy() throws Exception {
        int unit = startSubWave();
        assertTrue(unit >= 0);
        assertEquals(1, Phone.getInt("GameView", "enemiesLeft"));
        int[][] buildings = table("buildings");
        // Puts the enemy three tiles (3 * 8192) right of the temple's position from columns 17 and
        // 18, so the temple kills it and the phase returns to 10.
        table("units")[unit][0] = buildings[0][17] + 3 * 8192;
        table("units")[unit][1] = buildings[0][18];
        assertTrue(Phone.waitFor("GameView", "phase", 10));
        assertEquals(1, Phone.getInt("GameView", "subWave"));
        assertEquals(1, Phone.getInt("GameView", "killCount"));
        assertEquals(0, Phone.getInt("GameView", "enemiesLeft"));
        assertTrue(Phone.getInt("GameView", "score") > 0);
    }

    @Test
    public void pauseMenuStopsTheWorldUntilResume() throws Exception {
        closeMessages();
        Phone.rightSoftKey();
        assertEquals(46, Phone.getInt("HG", "currentScreen"));
        // The pause menu sets suspended, and waveTimer must not move during 300 ms.
        assertEquals(Boolean.TRUE, Phone.get("GameView", "suspended"));
        int timer = Phone.getInt("GameView", "waveTimer");
        Thread.sleep(300);
        assertEquals(timer, Phone.getInt("GameView", "waveTimer"));
        Phone.rightSoftKey();
        assertEquals(Boolean.FALSE, Phone.get("GameView", "suspended"));
        assertEquals(Boolean.FALSE, Phone.get("HG", "inMenu"));
        Phone.set("GameView", "introOffsetY", new Integer(0));
        Thread.sleep(300);
        // After resuming, 300 ms must lower the timer, which shows the world runs again.
        assertTrue(Phone.getInt("GameView", "waveTimer") < timer);
    }

    @Test
    public void theTemplesFallShowsTheResultsAndLeadsBackToTheMenu() throws Exception {
        closeMessages();
        int[][] buildings = table("buildings");
        // Clearing the low 16 bits zeroes the temple's health, which ends the game with the
        // results in state 12.
        buildings[0][12] &= ~0xffff;
        assertTrue(Phone.waitFor("GameView", "state", 12));
        // The first entry of the stack is an array of lines, and its first line names the wave
        // reached.
        String[] lines = (String[]) ((java.util.Vector) Phone.get("WorldRenderer", "messageStack")).elementAt(0);
        assertEquals("Wave 1", lines[0].trim());
        Phone.leftSoftKey();
        assertEquals(4, Phone.getInt("GameView", "state"));
        assertEquals(0, Phone.getInt("HG", "currentScreen"));
    }

    @Test
    public void messagesCloseInOrderAndThenRunTheirKey() throws Exception {
        closeMessages();
        Phone.press(Canvas.FIRE);
        assertEquals(49, Phone.getInt("HG", "currentScreen"));
        // The message opens while screen 49 is up, takes state 8 and clears inMenu; an early right
        // soft key leaves it open, while the left one after 300 ms closes it and brings back
        // screen 49.
        Phone.call("WorldRenderer", "showMessageId", new Class[] {int.class, int.class, int.class},
                new Object[] {new Integer(65539), new Integer(6), new Integer(33)});
        assertEquals(8, Phone.getInt("GameView", "state"));
        assertEquals(Boolean.FALSE, Phone.get("HG", "inMenu"));
        Phone.rightSoftKey();
        assertEquals(8, Phone.getInt("GameView", "state"));
        Thread.sleep(300);
        Phone.leftSoftKey();
        assertEquals(5, Phone.getInt("GameView", "state"));
        assertEquals(Boolean.TRUE, Phone.get("HG", "inMenu"));
        assertEquals(49, Phone.getInt("HG", "currentScreen"));
        Phone.rightSoftKey();

        // Two queued messages close one per FIRE, leaving the stack empty.
        Phone.call("WorldRenderer", "showCategoryMessage", new Class[] {int.class}, new Object[] {new Integer(65550)});
        Phone.call("WorldRenderer", "showCategoryMessage", new Class[] {int.class}, new Object[] {new Integer(65539)});
        Thread.sleep(300);
        Phone.press(Canvas.FIRE);
        assertEquals(8, Phone.getInt("GameView", "state"));
        Phone.press(Canvas.FIRE);
        assertEquals(5, Phone.getInt("GameView", "state"));
        assertEquals(0, ((java.util.Vector) Phone.get("WorldRenderer", "messageStack")).size());
    }
}
