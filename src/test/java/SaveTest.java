/*
 * Drives one running game through the Phone helper to check that campaign progress survives a
 * restart through a record store, that results screens leave the expected state, and that best
 * scores are kept for each mode. Every test in the class uses the phone started once in
 * startPhone. The key-press tests start from campaign() or from GameTest.quitToTheMainMenu and
 * read and write GameView and HG fields by name. endTheWave forces the end of a wave by setting
 * its counters directly instead of playing it out. The last two tests call save, loadGame and
 * recordHighScore directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** The campaign save, the results screens and the best scores, across restarts. */
public class SaveTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    /**
     * Starts a campaign through GameTest and dismisses its opening messages, so each caller starts
     * with no message open.
     */
    static void campaign() throws Exception {
        GameTest.campaign();
        GameTest.closeMessages();
    }

    /** Ends the current campaign wave at once, through its message, and waits for the results. */
    static void endTheWave() throws Exception {
        GameTest.closeMessages();
        // subWave 5, enemiesLeft 0, endDelay 0 and phase 11 are written together so the wave's end
        // condition holds on the next game tick; leaving out any of them keeps the wave running.
        Phone.set("GameView", "subWave", new Integer(5));
        Phone.set("GameView", "enemiesLeft", new Integer(0));
        Phone.set("GameView", "endDelay", new Integer(0));
        Phone.set("GameView", "phase", new Integer(11));
        // The failure message reports the state and phase reached, because waitFor only answers
        // whether state 8 appeared.
        assertTrue("state " + Phone.getInt("GameView", "state") + " phase " + Phone.getInt("GameView", "phase"), Phone.waitFor("GameView", "state", 8));
        // Waits briefly after state 8 is reached before the left soft key answers the message.
        Thread.sleep(300);
        Phone.leftSoftKey();
    }

    @Test
    public void aSavedCampaignContinuesAfterARestartAndANewGameDiscardsIt() throws Exception {
        campaign();
        BuildTest.buildings = GameTest.table("buildings");
        new BuildTest().holdTheWaveAndClearTheMap();
        // builtAt gives the slot of the building put down at those coordinates; its column 5 is
        // checked after the reload (1) and after a new game (-1).
        int tower = BuildTest.builtAt(26, 31, 1, 0);
        // 450 kill points make the later campaignScore checks (at least 450) depend on this wave
        // having been scored.
        Phone.set("GameView", "killPoints", new Integer(450));
        endTheWave();
        assertEquals(13, Phone.getInt("GameView", "state"));
        // Leaving state 13 moves the wave counter from 0 to 1.
        Phone.leftSoftKey();
        assertEquals(1, Phone.getInt("GameView", "wave"));
        Thread.sleep(150);
        // After the short wait no save is still pending and record store 2 exists, so the save was
        // written before the quit below.
        assertEquals(Boolean.FALSE, Phone.get("GameView", "saveRequested"));
        assertEquals(Boolean.TRUE, Phone.call("HG", "recordStoreExists", new Class[] {int.class}, new Object[] {new Integer(2)}));
        assertTrue(Phone.getInt("GameView", "campaignScore") >= 450);
        // Kept to prove that the funds come back unchanged from the save after the restart.
        int funds = Phone.getInt("GameView", "funds");

        GameTest.quitToTheMainMenu();
        Phone.restart();
        Phone.mainMenu();
        // Two FIRE presses from the main menu reach screen 55, and a third continues the saved
        // campaign.
        Phone.press(Canvas.FIRE);
        Phone.press(Canvas.FIRE);
        assertEquals(55, Phone.getInt("HG", "currentScreen"));
        Phone.press(Canvas.FIRE);
        assertEquals(1, Phone.getInt("GameView", "wave"));
        assertEquals(funds, Phone.getInt("GameView", "funds"));
        assertEquals(1, GameTest.table("buildings")[tower][5]);
        assertTrue(Phone.getInt("GameView", "campaignScore") >= 450);

        GameTest.quitToTheMainMenu();
        // FIRE, FIRE, DOWN, FIRE takes the second entry instead, reaching screen 58; confirming it
        // resets the wave to 0 and empties the tower's slot.
        Phone.press(Canvas.FIRE);
        Phone.press(Canvas.FIRE);
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.FIRE);
        assertEquals(58, Phone.getInt("HG", "currentScreen"));
        Phone.leftSoftKey();
        assertEquals(0, Phone.getInt("GameView", "wave"));
        assertEquals(-1, GameTest.table("buildings")[tower][5]);
    }

    @Test
    public void leavingAResultsScreenLeavesNoResultsTextToShow() throws Exception {
        campaign();
        endTheWave();
        assertEquals(13, Phone.getInt("GameView", "state"));
        Phone.leftSoftKey();
        assertTrue(Phone.waitFor("GameView", "state", 8));
        // Reads the first entry of the message stack, an array of text lines, and checks that its
        // first line is not the results heading "Wave 1".
        String[] lines = (String[]) ((java.util.Vector) Phone.get("WorldRenderer", "messageStack")).elementAt(0);
        assertFalse(lines[0], "Wave 1".equals(lines[0].trim()));
    }

    @Test
    public void aFreeGameEndedFromThePauseMenuShowsItsResultsAndKeepsItsBestScore() throws Exception {
        GameTest.quitToTheMainMenu();
        // FIRE, DOWN, FIRE from the main menu starts the game that this test ends from the pause
        // menu.
        Phone.press(Canvas.FIRE);
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.FIRE);
        GameTest.closeMessages();
        Phone.set("GameView", "killPoints", new Integer(777));
        // The right soft key opens the pause menu; DOWN then FIRE picks its second entry, which
        // reaches screen 61.
        Phone.rightSoftKey();
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.FIRE);
        assertEquals(61, Phone.getInt("HG", "currentScreen"));
        Phone.leftSoftKey();
        assertEquals(12, Phone.getInt("GameView", "state"));
        assertEquals(Boolean.TRUE, Phone.get("GameView", "titleBackdrop"));
        // The 777 kill points set above come back as the score shown on the results in state 12.
        assertEquals(777, Phone.getInt("GameView", "score"));
        Phone.leftSoftKey();
        assertEquals(0, Phone.getInt("HG", "currentScreen"));

        Phone.restart();
        Phone.mainMenu();
        // After a restart, DOWN then FIRE from the main menu opens screen 56, whose text must
        // still hold 777, so the score was stored.
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.FIRE);
        assertEquals(56, Phone.getInt("HG", "currentScreen"));
        assertTrue(Phone.screenText(), Phone.screenText().indexOf("777") >= 0);
    }

    @Test
    public void restartFromThePauseMenuReloadsTheWaveSaved() throws Exception {
        campaign();
        GameTest.closeMessages();
        // An unusual funds value that a reload from the save must replace.
        Phone.set("GameView", "funds", new Integer(12345));
        Phone.rightSoftKey();
        // Third entry of the pause menu, reaching screen 59; confirming it resumes play with the
        // funds replaced and wave 0.
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.FIRE);
        assertEquals(59, Phone.getInt("HG", "currentScreen"));
        Phone.leftSoftKey();
        assertEquals(Boolean.FALSE, Phone.get("GameView", "suspended"));
        assertFalse(Phone.getInt("GameView", "funds") == 12345);
        assertEquals(0, Phone.getInt("GameView", "wave"));
    }

    @Test
    public void theLastWaveOfTheCampaignEndsItAndDeletesTheSave() throws Exception {
        campaign();
        GameTest.closeMessages();
        // With wave 24 the end of the wave leads to state 8 instead of 13, and leaving it reaches
        // state 14 with record store 2 deleted.
        Phone.set("GameView", "wave", new Integer(24));
        endTheWave();
        assertEquals(8, Phone.getInt("GameView", "state"));
        Thread.sleep(300);
        Phone.leftSoftKey();
        assertEquals(14, Phone.getInt("GameView", "state"));
        assertEquals(Boolean.FALSE, Phone.call("HG", "recordStoreExists", new Class[] {int.class}, new Object[] {new Integer(2)}));
        Phone.leftSoftKey();
        assertEquals(0, Phone.getInt("HG", "currentScreen"));
    }

    /**
     * Writes a GameView field by name, boxing the value as Long when the field is declared long
     * and otherwise as an Integer cut by the int cast, so the tests can set int and long fields
     * through one call.
     */
    static void set(String name, long value) throws Exception {
        Class type = Phone.field("GameView", name).getType();
        Phone.set("GameView", name, type == long.class ? (Object) new Long(value) : (Object) new Integer((int) value));
    }

    @Test
    public void everySavedFieldReadsBack() throws Exception {
        campaign();
        // Opens the pause menu before the fields are rewritten.
        Phone.rightSoftKey();
        String[] names = {"wave", "waveIndex", "gold", "teamLevels", "teamMaxLevels", "completedFlags", "unlockFlags", "upgradeIndex",
            "upgradeTimer", "killPoints", "waveBonus", "killCount", "bestRank", "playTime"};
        // Matched to names by index; 0x15, 0x2A and 0x123 are arbitrary bit patterns for the flag
        // and level fields.
        long[] values = {7, 8, 77, 0x15, 0x2A, 0x123, 0x8, 3, 999, 55, 66, 9, 2, 98765};
        for (int i = 0; i < names.length; i++) {
            set(names[i], values[i]);
        }
        set("funds", 4321);
        byte[][] map = (byte[][]) Phone.get("GameView", "map");
        byte[][] explored = (byte[][]) Phone.get("GameView", "explored");
        int[][] buildings = GameTest.table("buildings");
        map[3][100] = 6;
        explored[3][4] = 1;
        buildings[5][5] = 2;
        // Packs 300 into the low 16 bits and 420 into the high 16 bits; the shift binds tighter
        // than the or, giving 27525420.
        buildings[5][12] = 300 | 420 << 16;
        // Saves the values above, then every named field is zeroed and the marked cells cleared,
        // so only loadGame can bring them back.
        Phone.call("GameView", "save", new Class[0], new Object[0]);
        for (int i = 0; i < names.length; i++) {
            set(names[i], 0);
        }
        map[3][100] = -1;
        explored[3][4] = 0;
        buildings[5][5] = -1;
        set("funds", 3000);
        Phone.call("GameView", "loadGame", new Class[0], new Object[0]);
        // loadGame gives wave and waveIndex one less than saved: 7 reads back as 6 and 8 as 7;
        // every other field reads back as saved.
        values[0] = 6;
        values[1] = 7;
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], values[i], ((Number) Phone.get("GameView", names[i])).longValue());
        }
        assertEquals(5, Phone.getInt("GameView", "subWave"));
        // 1321 is the saved 4321 less the 3000 funds set before loading.
        assertEquals(1321, Phone.getInt("GameView", "savedFunds"));
        assertEquals(6, map[3][100]);
        assertEquals(1, explored[3][4]);
        assertEquals(2, buildings[5][5]);
        assertEquals(300 | 420 << 16, buildings[5][12]);
    }

    @Test
    public void aBestScoreIsKeptForItsModeOnlyWhenBeaten() throws Exception {
        // With survivalMode true, scores go to campaignScore: 50 leaves 100 in place, while 250
        // replaces it and gives rank 1 without touching freeplayScore.
        Phone.set("GameView", "survivalMode", Boolean.TRUE);
        set("campaignScore", 100);
        set("freeplayScore", 100);
        set("score", 50);
        Phone.call("GameView", "recordHighScore", new Class[0], new Object[0]);
        assertEquals(100, Phone.getInt("GameView", "campaignScore"));
        set("score", 250);
        Phone.call("GameView", "recordHighScore", new Class[0], new Object[0]);
        assertEquals(250, Phone.getInt("GameView", "campaignScore"));
        assertEquals(1, Phone.getInt("GameView", "campaignRank"));
        assertEquals(100, Phone.getInt("GameView", "freeplayScore"));
        // With survivalMode false the same 250 goes to freeplayScore, and freeplayTime takes the
        // playTime of 5000.
        Phone.set("GameView", "survivalMode", Boolean.FALSE);
        set("playTime", 5000);
        Phone.call("GameView", "recordHighScore", new Class[0], new Object[0]);
        assertEquals(250, Phone.getInt("GameView", "freeplayScore"));
        assertEquals(5000L, ((Long) Phone.get("GameView", "freeplayTime")).longValue());
        byte[] statistics = Phone.record(3);
        // Bytes 10 and 11 of record 3 hold the free play best score high byte first; masking with
        // 0xFF stops sign extension, so 0x00 and 0xFA give 250.
        assertEquals(250, (statistics[10] & 0xFF) << 8 | statistics[11] & 0xFF);
    }
}
