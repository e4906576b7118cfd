/*
 * Exercises the game's building features through key presses and reflective calls on the running
 * MIDlet, checking funds, gold and rows of the game's buildings table after each step. The class
 * setup starts one campaign for all tests and keeps the game's own buildings array, so writes to
 * it change the game in place. Before each test the wave countdown is pushed far off, rows past
 * the first are set to -1 in column 5, and a square of the map is cleared and revealed. Funds and
 * gold are reset to 5000 and 500.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Building, upgrading, selling, repairing, moving, research and powers in a campaign. */
public class BuildTest {
    static int[][] buildings;

    @BeforeClass
    public static void startCampaign() throws Exception {
        Phone.start();
        GameTest.campaign();
        GameTest.closeMessages();
        buildings = GameTest.table("buildings");
    }

    @Before
    public void holdTheWaveAndClearTheMap() throws Exception {
        // Up to five right soft key presses back out of a menu or of state 6 left open by an
        // earlier test.
        for (int i = 0; i < 5 && (Phone.get("HG", "inMenu") == Boolean.TRUE || Phone.getInt("GameView", "state") == 6); i++) {
            Phone.rightSoftKey();
        }
        GameTest.closeMessages();
        // The pause test shows waveTimer falls with each frame, so 100000000 keeps a wave from
        // starting during a test.
        Phone.set("GameView", "waveTimer", new Integer(100000000));
        for (int i = 1; i < buildings.length; i++) {
            // Row 0 is skipped: GameTest shows it holds 0 in column 5 and the cursor start in
            // column 17, while -1 is what a sold building's row shows.
            buildings[i][5] = -1;
        }
        byte[][] map = (byte[][]) Phone.get("GameView", "map");
        byte[][] explored = (byte[][]) Phone.get("GameView", "explored");
        for (int x = 20; x < 44; x++) {
            for (int y = 20; y < 44; y++) {
                // Tiles 20 to 43 each way, 576 in all; map planes are flat arrays indexed x * 64 +
                // y, so tile (26, 31) is entry 1695.
                map[0][x * 64 + y] = 0;
                map[1][x * 64 + y] = map[2][x * 64 + y] = map[3][x * 64 + y] = -1;
                explored[x][y] = 1;
            }
        }
        Phone.set("GameView", "funds", new Integer(5000));
        Phone.set("GameView", "gold", new Integer(500));
    }

    /** Puts the cursor on a tile and waits for a frame to show it there. */
    static void cursorTo(int tileX, int tileY) throws Exception {
        // Positions run 8192 units per tile, and the extra 4096 puts the cursor mid-tile: tile 31
        // gives 258048.
        Phone.set("GameView", "cursorX", new Integer(tileX * 8192 + 4096));
        Phone.set("GameView", "cursorY", new Integer(tileY * 8192 + 4096));
        Thread.sleep(150);
    }

    /** Builds through the code of the build menu and lets the construction end. */
    static int builtAt(int tileX, int tileY, int family, int stage) throws Exception {
        Object slot = Phone.call("GameView", "build", new Class[] {int.class, int.class, int.class, int.class},
                new Object[] {new Integer(tileX), new Integer(tileY), new Integer(family), new Integer(stage)});
        int index = ((Integer) slot).intValue();
        // Zero in column 6 ends construction: the first test sees a positive value there after
        // building, and -1 a frame after zeroing it.
        buildings[index][6] = 0;
        Thread.sleep(150);
        return index;
    }

    /** Opens the action menu of the building under the cursor and picks an entry by its command. */
    static void action(int command) throws Exception {
        Phone.press(Canvas.FIRE);
        assertEquals(49, Phone.getInt("HG", "currentScreen"));
        int[] items = (int[]) Phone.get("HG", "menuItems");
        // Menu entries take four ints with the command at offset 2; the bound of one press per
        // entry ends the loop even when the command is absent.
        for (int i = 0; i < items.length / 4 && items[Phone.getInt("HG", "selectedIndex") * 4 + 2] != command; i++) {
            Phone.press(Canvas.RIGHT);
        }
        Phone.press(Canvas.FIRE);
    }

    @Test
    public void aTowerIsBuiltWhereItFitsAndRefusedWhereBlocked() throws Exception {
        cursorTo(31, 36);
        Phone.press(Canvas.RIGHT);
        Phone.press(Canvas.LEFT);
        Phone.press(Canvas.FIRE);
        assertEquals(54, Phone.getInt("HG", "currentScreen"));
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.FIRE);
        // Choosing the second entry of screen 54 enters state 6, and the next FIRE places the
        // tower for 150 and returns to state 5.
        assertEquals(6, Phone.getInt("GameView", "state"));
        assertEquals(0, Phone.getInt("GameView", "buildVariant"));
        Phone.press(Canvas.FIRE);
        int index = ((Integer) Phone.call("GameView", "indexAt", new Class[] {int.class, int.class}, new Object[] {new Integer(31), new Integer(36)})).intValue();
        assertTrue(index > 0);
        assertEquals(1, buildings[index][5]);
        assertTrue(buildings[index][6] > 0);
        assertEquals(5000 - 150, Phone.getInt("GameView", "funds"));
        assertEquals(5, Phone.getInt("GameView", "state"));

        // On the neighbouring tile three FIRE presses leave funds at 4850 and no building.
        cursorTo(32, 36);
        Phone.press(Canvas.FIRE);
        Phone.press(Canvas.FIRE);
        Phone.press(Canvas.FIRE);
        assertEquals(5000 - 150, Phone.getInt("GameView", "funds"));
        assertEquals(-1, ((Integer) Phone.call("GameView", "indexAt", new Class[] {int.class, int.class}, new Object[] {new Integer(32), new Integer(36)})).intValue());
        buildings[index][6] = 0;
        Thread.sleep(150);
        assertEquals(-1, buildings[index][6]);
    }

    @Test
    public void aPlacementWhoseRingTouchesABuildingIsShownBlockedAndNotBuilt() throws Exception {
        builtAt(26, 31, 1, 0);
        cursorTo(25, 31);
        Phone.press(Canvas.FIRE);
        Phone.press(Canvas.FIRE);
        assertEquals(6, Phone.getInt("GameView", "state"));
        assertEquals(Boolean.TRUE, Phone.get("WorldRenderer", "placementBlocked"));
        Phone.press(Canvas.FIRE);
        assertEquals(6, Phone.getInt("GameView", "state"));
        assertEquals(5000 - 150, Phone.getInt("GameView", "funds"));
        Phone.rightSoftKey();
        assertEquals(5, Phone.getInt("GameView", "state"));
    }

    @Test
    public void anUpgradeRaisesTheStageForThePriceDifference() throws Exception {
        int index = builtAt(26, 31, 1, 0);
        cursorTo(26, 31);
        action(52);
        assertEquals(50, Phone.getInt("HG", "currentScreen"));
        Phone.press(Canvas.FIRE);
        assertEquals(2, buildings[index][5]);
        assertEquals(5000 - 150 - 100, Phone.getInt("GameView", "funds"));
        assertEquals(420, buildings[index][12] >> 16);
    }

    @Test
    public void aSaleRefundsHalfTheValueByHealthAndRemovesIt() throws Exception {
        int index = builtAt(26, 31, 1, 0);
        // & binds before |, so this keeps the high half of column 12 and sets the low half, the
        // health, to 150, half of the 300 a repair restores.
        buildings[index][12] = buildings[index][12] & ~0xffff | 150;
        cursorTo(26, 31);
        action(13);
        assertEquals(8, Phone.getInt("GameView", "state"));
        Thread.sleep(300);
        Phone.leftSoftKey();
        // The 37 fits half the 150 price scaled by health: 75 * 150 / 300 = 37.5, cut to 37.
        assertEquals(5000 - 150 + 37, Phone.getInt("GameView", "funds"));
        assertEquals(-1, buildings[index][5]);
    }

    @Test
    public void repairHealsAMarkedBuildingForMoney() throws Exception {
        int index = builtAt(26, 31, 1, 0);
        buildings[index][12] = buildings[index][12] & ~0xffff | 150;
        cursorTo(26, 31);
        action(23);
        assertEquals(0x20, buildings[index][13] & 0x20);
        Thread.sleep(150);
        assertEquals(5000 - 150 - 37, Phone.getInt("GameView", "funds"));
        // After column 10 is zeroed and a frame passes, the health reads 300; command 24 then
        // clears bit 0x20 again.
        buildings[index][10] = 0;
        Thread.sleep(150);
        assertEquals(300, (short) buildings[index][12]);
        buildings[index][12] = buildings[index][12] & ~0xffff | 150;
        action(24);
        assertEquals(0, buildings[index][13] & 0x20);
    }

    @Test
    public void aWallMovesToAnotherPlace() throws Exception {
        int index = builtAt(26, 31, 16, 0);
        cursorTo(26, 31);
        action(49);
        assertEquals(6, Phone.getInt("GameView", "state"));
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.FIRE);
        // x sits in the low 16 bits and y above them: 26 | 32 << 16 is 2097178, since << binds
        // before |.
        assertEquals(26 | 32 << 16, buildings[index][0]);
        assertEquals(5, Phone.getInt("GameView", "state"));
    }

    @Test
    public void researchFinishesAndRaisesTheGroupOrIsCancelledForItsPrice() throws Exception {
        builtAt(26, 30, 15, 0);
        cursorTo(26, 30);
        action(51);
        assertEquals(48, Phone.getInt("HG", "currentScreen"));
        Phone.leftSoftKey();
        assertEquals(0, Phone.getInt("GameView", "upgradeIndex"));
        assertEquals(5000 - 450 - 300, Phone.getInt("GameView", "funds"));
        GameTest.closeMessages();
        // A timer of 1 ends the research within a frame, after which the low two bits of
        // teamLevels read 1.
        Phone.set("GameView", "upgradeTimer", new Integer(1));
        Thread.sleep(150);
        assertEquals(1L, ((Long) Phone.get("GameView", "teamLevels")).longValue() & 3L);
        assertEquals(-1, Phone.getInt("GameView", "upgradeIndex"));

        action(51);
        Phone.leftSoftKey();
        assertEquals(3, Phone.getInt("GameView", "upgradeIndex"));
        GameTest.closeMessages();
        // Picking command 51 while research 3 runs cancels it and restores funds to 4250,
        // refunding its price in full.
        action(51);
        Phone.leftSoftKey();
        assertEquals(-1, Phone.getInt("GameView", "upgradeIndex"));
        assertEquals(5000 - 450 - 300, Phone.getInt("GameView", "funds"));
    }

    @Test
    public void aResearchedGroupIsFittedToATowerForAThousand() throws Exception {
        // A teamLevels of 1 counts the first group as researched without running research.
        Phone.set("GameView", "teamLevels", new Long(1L));
        int index = builtAt(26, 31, 1, 0);
        cursorTo(26, 31);
        action(53);
        assertEquals(53, Phone.getInt("HG", "currentScreen"));
        Phone.press(Canvas.FIRE);
        assertEquals(1, buildings[index][8] & 3);
        assertEquals(400, buildings[index][12] >> 16);
        assertEquals(5000 - 150 - 1000, Phone.getInt("GameView", "funds"));
    }

    @Test
    public void powersAreTakenAtTheAltarAndRunOut() throws Exception {
        builtAt(26, 30, 14, 0);
        cursorTo(26, 30);
        action(54);
        assertEquals(52, Phone.getInt("HG", "currentScreen"));
        Phone.press(Canvas.FIRE);
        int[][] powers = GameTest.table("powers");
        assertTrue(powers[0][8] > 1);
        assertEquals(470, Phone.getInt("GameView", "gold"));
        // Column 8 counts down: from 2 it reaches 0 within 150 ms.
        powers[0][8] = 2;
        Thread.sleep(150);
        assertEquals(0, powers[0][8]);
    }
}
