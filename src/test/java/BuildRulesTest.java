/*
 * Checks the building rules of GameView against a campaign that BuildTest starts once, and clears
 * the map before each test. Rules are reached through Phone.call, Phone.get and Phone.set by name,
 * and state is arranged by writing straight into the shared map, explored and buildings arrays.
 * Each test then reads back return values, fields or array cells, so every test depends on the
 * cleared map and waiting wave that the Before method sets up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules building rests on: where things fit, what opens stages, prices, powers. */
public class BuildRulesTest {
    static int[][] buildings;

    @BeforeClass
    public static void startCampaign() throws Exception {
        BuildTest.startCampaign();
        buildings = BuildTest.buildings;
    }

    @Before
    public void clearTheMap() throws Exception {
        new BuildTest().holdTheWaveAndClearTheMap();
    }

    /**
     * Wraps each value as an Integer and declares it as a primitive int, so the call's signature
     * matches a method whose parameters are all ints.
     */
    static Object rule(String name, int[] values) throws Exception {
        Class[] types = new Class[values.length];
        Object[] arguments = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            types[i] = int.class;
            arguments[i] = new Integer(values[i]);
        }
        return Phone.call("GameView", name, types, arguments);
    }

    static boolean fits(int type, int tileX, int tileY) throws Exception {
        return ((Boolean) rule("placementFits", new int[] {type, tileX, tileY})).booleanValue();
    }

    @Test
    public void buildingsNeedExploredDryGroundAndAFreeRingButWallsOnlyTheirFootprint() throws Exception {
        // The map is indexed as tileY * 64 + tileX, so tile 27,27 is cell 1755 of row 0.
        byte[][] map = (byte[][]) Phone.get("GameView", "map");
        assertTrue(fits(1, 27, 27));
        map[0][27 * 64 + 27] = 2;
        // A map value of 2 under the tile blocks type 1 but not type 13.
        assertFalse(fits(1, 27, 27));
        assertTrue(fits(13, 27, 27));
        map[0][27 * 64 + 27] = 0;
        // A type 16 building at the neighbouring tile 28,27 blocks type 1 but not type 25.
        BuildTest.builtAt(28, 27, 16, 0);
        assertFalse(fits(1, 27, 27));
        assertTrue(fits(25, 27, 27));
        buildings[1][5] = -1;
        BuildTest.builtAt(28, 28, 16, 0);
        assertTrue(fits(1, 27, 27));
        ((byte[][]) Phone.get("GameView", "explored"))[27][27] = 0;
        // A cleared explored cell alone is enough to refuse a placement that fit a line earlier.
        assertFalse(fits(1, 27, 27));
    }

    @Test
    public void aStageOpensOnceItsRequirementHasBeenBuilt() throws Exception {
        Phone.set("GameView", "completedFlags", new Long(0L));
        Phone.set("GameView", "unlockFlags", new Long(0L));
        assertEquals(Boolean.FALSE, rule("isStageUnlocked", new int[] {3}));
        // With both flag words zeroed, getOpenStageCount for 1 reports 2 open stages.
        assertEquals(new Integer(2), rule("getOpenStageCount", new int[] {1}));
        BuildTest.builtAt(26, 30, 15, 0);
        assertEquals(Boolean.TRUE, rule("isStageUnlocked", new int[] {3}));
        assertEquals(new Integer(3), rule("getOpenStageCount", new int[] {1}));
        assertEquals(1L << 3, ((Long) Phone.get("GameView", "unlockFlags")).longValue() & 1L << 3);
    }

    @Test
    public void upgradesCostTheDifferenceAndAnUnaffordableBuildChangesNothing() throws Exception {
        // Both argument sets value at 250.
        assertEquals(new Integer(250), rule("getObjectValue", new int[] {3, 14, 0}));
        assertEquals(new Integer(250), rule("getObjectValue", new int[] {2, 14, -1}));
        Phone.set("GameView", "funds", new Integer(100));
        Phone.set("GameView", "pendingNotice", Boolean.FALSE);
        // With 100 in funds the build returns -1, funds stay at 100 and pendingNotice turns true.
        assertEquals(new Integer(-1), rule("build", new int[] {26, 31, 1, 0}));
        assertEquals(100, Phone.getInt("GameView", "funds"));
        assertEquals(Boolean.TRUE, Phone.get("GameView", "pendingNotice"));
    }

    @Test
    public void anAreaPowerStrikesOnlyTheEnemiesAroundTheCursor() throws Exception {
        // Positions are fixed point at 8192 per tile, and the added 4096 puts each unit at the
        // middle of its tile.
        int[] near = WorldRulesTest.unitAt(0, 0, 30 * 8192 + 4096, 27 * 8192 + 4096);
        int[] far = WorldRulesTest.unitAt(1, 0, 30 * 8192 + 4096, 22 * 8192 + 4096);
        rule("selectShopItem", new int[] {10});
        assertEquals(3, Phone.getInt("GameView", "cursorMode"));
        BuildTest.cursorTo(31, 28);
        Phone.press(Canvas.FIRE);
        assertEquals(0, Phone.getInt("GameView", "cursorMode"));
        assertEquals(450, Phone.getInt("GameView", "gold"));
        // Only the unit near the cursor has column 30 lowered from 100 to 20.
        assertEquals(20, near[30]);
        assertEquals(100, far[30]);
    }

    @Test
    public void aPowersBuildingIsPaidWhenPlacedAndStandsForItsTime() throws Exception {
        rule("selectShopItem", new int[] {9});
        assertEquals(6, Phone.getInt("GameView", "state"));
        BuildTest.cursorTo(26, 31);
        Thread.sleep(200);
        Phone.press(Canvas.FIRE);
        int index = ((Integer) rule("indexAt", new int[] {26, 31})).intValue();
        assertEquals(30, buildings[index][5]);
        assertEquals(440, Phone.getInt("GameView", "gold"));
        assertTrue(buildings[index][23] > 55000);
        // Setting column 23 to 1 lets the running game end the building within the 150 ms wait,
        // which clears column 5 to -1.
        buildings[index][23] = 1;
        Thread.sleep(150);
        assertEquals(-1, buildings[index][5]);
    }
}
