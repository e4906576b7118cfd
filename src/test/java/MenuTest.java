/*
 * Tests the title menus of the running game: sound settings, statistics, help pages, the about
 * screen and the soft keys. The "No" answer to the sound question comes only once per start,
 * inside Phone.mainMenu. For that reason the class setup records what that answer left in record
 * store 1 and on screen before any test changes them. Each test starts back at the first
 * selectable main-menu entry, and open moves down a number of entries and presses FIRE.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The title menus, answered "No" to the sound question at the start. */
public class MenuTest {
    static byte[] soundSettingAfterNo;
    static int screenAfterNo;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
        Phone.mainMenu();
        // Read here because later mainMenu calls skip the question once it has been answered.
        soundSettingAfterNo = Phone.record(1);
        screenAfterNo = Phone.getInt("HG", "currentScreen");
    }

    @Before
    public void backToTheMainMenu() throws Exception {
        Phone.mainMenu();
    }

    static void open(int itemsDown) throws Exception {
        for (int i = 0; i < itemsDown; i++) {
            Phone.press(Canvas.DOWN);
        }
        Phone.press(Canvas.FIRE);
    }

    @Test
    public void noToTheSoundQuestionTurnsAllSoundOff() throws Exception {
        assertEquals(0, screenAfterNo);
        assertArrayEquals(new byte[] {0, 0, 0, 0}, soundSettingAfterNo);
    }

    @Test
    public void soundSettingIsSavedWithOkAndRevertedWithBack() throws Exception {
        open(2);
        assertEquals(2, Phone.getInt("HG", "currentScreen"));
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.FIRE);
        // DOWN and FIRE on screen 2 change the second check state; OK then saves {1, 0, 0, 0} to
        // store 1, and track 1 reaches status 0.
        assertArrayEquals(new byte[] {2, 1, 2}, (byte[]) Phone.get("HG", "checkStates"));
        Phone.leftSoftKey();
        assertEquals(0, Phone.getInt("HG", "currentScreen"));
        assertArrayEquals(new byte[] {1, 0, 0, 0}, Phone.record(1));
        assertTrue(Phone.waitForTrack(1, 0));

        Phone.mainMenu();
        open(2);
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.FIRE);
        // Here the third entry changes and isSoundOn(0) reads false while the screen is open; Back
        // restores it to true and leaves the stored bytes as they were.
        assertArrayEquals(new byte[] {2, 2, 1}, (byte[]) Phone.get("HG", "checkStates"));
        assertEquals(Boolean.FALSE, Phone.call("HG", "isSoundOn", new Class[] {int.class}, new Object[] {new Integer(0)}));
        Phone.rightSoftKey();
        assertEquals(0, Phone.getInt("HG", "currentScreen"));
        assertEquals(Boolean.TRUE, Phone.call("HG", "isSoundOn", new Class[] {int.class}, new Object[] {new Integer(0)}));
        assertArrayEquals(new byte[] {1, 0, 0, 0}, Phone.record(1));

        Phone.mainMenu();
        open(2);
        // FIRE on the first entry followed by OK stores all zeros, and track 1 is no longer at
        // status 0.
        Phone.press(Canvas.FIRE);
        Phone.leftSoftKey();
        assertArrayEquals(new byte[] {0, 0, 0, 0}, Phone.record(1));
        assertTrue(Phone.trackStatus(1) != 0);
    }

    @Test
    public void statisticsShowTheBestScoresAndResetOnlyWhenConfirmed() throws Exception {
        Phone.set("GameView", "campaignScore", new Integer(4200));
        Phone.set("GameView", "campaignRank", new Integer(3));
        Phone.set("GameView", "freeplayScore", new Integer(900));
        // 125000 ms is 125 s, shown as 2:05.
        Phone.set("GameView", "freeplayTime", new Long(125000L));
        open(1);
        assertEquals(56, Phone.getInt("HG", "currentScreen"));
        String text = Phone.screenText();
        assertTrue(text, text.indexOf("4200") >= 0 && text.indexOf("Scribe") >= 0 && text.indexOf("900") >= 0 && text.indexOf("2:05") >= 0);
        // The left soft key on screen 56 opens 57, and the right goes back without a reset; two
        // left presses reset the score, set the timer to -1 and zero all 24 bytes of store 3.
        Phone.leftSoftKey();
        assertEquals(57, Phone.getInt("HG", "currentScreen"));
        Phone.rightSoftKey();
        assertEquals(56, Phone.getInt("HG", "currentScreen"));
        assertEquals(4200, Phone.getInt("GameView", "campaignScore"));
        Phone.leftSoftKey();
        Phone.leftSoftKey();
        assertEquals(56, Phone.getInt("HG", "currentScreen"));
        assertEquals(0, Phone.getInt("GameView", "campaignScore"));
        assertEquals(-1, Phone.getInt("HG", "timerValue"));
        assertArrayEquals(new byte[24], Phone.record(3));
    }

    @Test
    public void statisticsReadBackWhatWasSaved() throws Exception {
        Phone.set("GameView", "campaignScore", new Integer(51));
        Phone.set("GameView", "campaignRank", new Integer(2));
        Phone.set("GameView", "freeplayScore", new Integer(77));
        Phone.set("GameView", "freeplayRank", new Integer(4));
        Phone.set("GameView", "freeplayTime", new Long(90000L));
        // finishLoading reads the saved values back after the fields are zeroed, so each assertion
        // checks the stored copy.
        Phone.call("GameView", "saveStatistics", new Class[0], new Object[0]);
        Phone.set("GameView", "campaignScore", new Integer(0));
        Phone.set("GameView", "freeplayTime", new Long(0L));
        Phone.call("GameView", "finishLoading", new Class[0], new Object[0]);
        assertEquals(51, Phone.getInt("GameView", "campaignScore"));
        assertEquals(2, Phone.getInt("GameView", "campaignRank"));
        assertEquals(77, Phone.getInt("GameView", "freeplayScore"));
        assertEquals(4, Phone.getInt("GameView", "freeplayRank"));
        assertEquals(90000L, ((Long) Phone.get("GameView", "freeplayTime")).longValue());
    }

    @Test
    public void everyHelpPageOpensScrollsAndGoesBack() throws Exception {
        open(3);
        assertEquals(4, Phone.getInt("HG", "currentScreen"));
        // Help entries open these screens in order; after each page closes, selectedItem minus 1
        // equals the page's position, and DOWN moves to the next entry.
        int[] pages = {5, 6, 7, 8, 28, 29, 30};
        for (int i = 0; i < pages.length; i++) {
            Phone.press(Canvas.FIRE);
            assertEquals(pages[i], Phone.getInt("HG", "currentScreen"));
            int top = Phone.getInt("HG", "scrollY");
            Phone.press(Canvas.DOWN);
            // Only page 28 is checked for scrolling: DOWN lowers scrollY and brings "Scarab" into
            // the text.
            if (pages[i] == 28) {
                assertTrue(Phone.getInt("HG", "scrollY") < top);
                assertTrue(Phone.screenText().indexOf("Scarab") >= 0);
            }
            Phone.rightSoftKey();
            assertEquals(4, Phone.getInt("HG", "currentScreen"));
            assertEquals(i, Phone.getInt("HG", "selectedItem") - 1);
            Phone.press(Canvas.DOWN);
        }
    }

    @Test
    public void aboutShowsTheSuiteVersion() throws Exception {
        open(4);
        assertEquals(3, Phone.getInt("HG", "currentScreen"));
        assertTrue(Phone.screenText().indexOf("v.1.0.0") >= 0);
    }

    @Test
    public void softKeysRunTheScreensCommandsElseActOrGoBack() throws Exception {
        // On the main menu the right soft key stays at screen 0, while the left one opens screen
        // 1.
        Phone.rightSoftKey();
        assertEquals(0, Phone.getInt("HG", "currentScreen"));
        Phone.leftSoftKey();
        assertEquals(1, Phone.getInt("HG", "currentScreen"));
        Phone.rightSoftKey();
        assertEquals(0, Phone.getInt("HG", "currentScreen"));
    }

    @Test
    public void theSoundChoiceSurvivesARestart() throws Exception {
        open(2);
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.FIRE);
        Phone.leftSoftKey();
        // This choice sets the second byte of store 1; the restart keeps the record stores but
        // reloads the game's classes, and the sound question screen 47 must come back before
        // isSoundOn(1) is checked.
        assertArrayEquals(new byte[] {0, 1, 0, 0}, Phone.record(1));
        Phone.restart();
        assertTrue(Phone.waitFor("HG", "currentScreen", 47));
        assertEquals(Boolean.TRUE, Phone.call("HG", "isSoundOn", new Class[] {int.class}, new Object[] {new Integer(1)}));
        // mainMenu answers the question again, since restart cleared the answered flag.
        Phone.mainMenu();
    }
}
