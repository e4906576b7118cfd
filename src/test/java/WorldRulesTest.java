/*
 * Starts one campaign, pauses it, and calls GameView rule methods directly against its shared
 * arrays. clearTheField resets the field, empties the enemy count and fixes the frame time to 50
 * before every test. unitAt fills a unit slot in place, and the tests read the effect back from
 * counts, funds and the building, unit and projectile arrays.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of the world, applied to a campaign kept behind the pause menu. */
public class WorldRulesTest {
    @BeforeClass
    public static void startCampaign() throws Exception {
        Phone.start();
        GameTest.campaign();
        GameTest.closeMessages();
        Phone.rightSoftKey();
        assertEquals(Boolean.TRUE, Phone.get("GameView", "suspended"));
    }

    @Before
    public void clearTheField() throws Exception {
        Phone.call("GameView", "resetField", new Class[0], new Object[0]);
        Phone.set("GameView", "enemiesLeft", new Integer(0));
        // A fixed frame time keeps the timed rules repeatable; the kill test raises it to 2000
        // before updateUnits.
        Phone.set("GameView", "frameTime", new Long(50L));
    }

    static Object rule(String name, Class[] types, Object[] values) throws Exception {
        return Phone.call("GameView", name, types, values);
    }

    /**
     * Writes position, type and columns 5 (3) and 30 (100) into the live row of a unit slot and
     * returns that row, so the test sees later changes to it.
     */
    static int[] unitAt(int slot, int type, int x, int y) throws Exception {
        int[] unit = ((int[][]) Phone.get("GameView", "units"))[slot];
        unit[0] = x;
        unit[1] = y;
        unit[3] = type;
        unit[5] = 3;
        unit[30] = 100;
        return unit;
    }

    @Test
    public void spawningSplitsTheStrengthByGroupsAndSides() throws Exception {
        Phone.set("GameView", "wave", new Integer(0));
        Phone.set("GameView", "waveTableIndex", new Integer(2));
        Phone.set("GameView", "spawnCount", new Integer(100));
        Phone.set("GameView", "mainSide", new Integer(1));
        Phone.set("GameView", "state", new Integer(5));
        // From state 5 with spawnCount 100, setState(11) queues 20 spawns and returns to state 5.
        rule("setState", new Class[] {int.class}, new Object[] {new Integer(11)});
        assertEquals(20, Phone.getInt("GameView", "enemiesLeft"));
        assertEquals(20, Phone.getInt("GameView", "spawnQueueLength"));
        int[] queue = (int[]) Phone.get("GameView", "spawnQueue");
        int[] perSide = new int[4];
        for (int i = 0; i < 20; i++) {
            // The low two bits of each queue entry hold the side and the rest must be 0; 12
            // entries come from side 1 and the other 8 from sides 0 and 2.
            perSide[queue[i] & 3]++;
            assertEquals(0, queue[i] >> 2);
        }
        assertEquals(12, perSide[1]);
        assertEquals(8, perSide[0] + perSide[2]);
        assertEquals(5, Phone.getInt("GameView", "state"));
    }

    @Test
    public void armourTakesOffDamageButEveryHitCounts() throws Exception {
        int[] temple = ((int[][]) Phone.get("GameView", "buildings"))[0];
        // Sets the low 16 bits of column 12 to 1000 and keeps the high bits; the short cast reads
        // those low 16 bits back.
        temple[12] = temple[12] & ~0xffff | 1000;
        rule("damageBuilding", new Class[] {int.class, int.class}, new Object[] {new Integer(0), new Integer(20)});
        // 20 damage takes 14, and 3 damage still takes 1, so a hit never takes less than 1 here.
        assertEquals(986, (short) temple[12]);
        rule("damageBuilding", new Class[] {int.class, int.class}, new Object[] {new Integer(0), new Integer(3)});
        assertEquals(985, (short) temple[12]);
    }

    @Test
    public void buildingsShootOnlyAtEnemiesInRange() throws Exception {
        int[] temple = ((int[][]) Phone.get("GameView", "buildings"))[0];
        temple[22] = 0;
        // Column 17 and 18 hold the temple's position; a unit 5 times 8192 plus 4096 away draws no
        // shot, while one 4096 nearer than 5 times 8192 sets column 22 to 1000 and leaves a
        // projectile with columns 7 and 8 both 1.
        unitAt(0, 0, temple[17] + 5 * 8192 + 4096, temple[18]);
        rule("updateBuildings", new Class[0], new Object[0]);
        assertEquals(0, temple[22]);
        unitAt(1, 0, temple[17] + 5 * 8192 - 4096, temple[18]);
        rule("updateBuildings", new Class[0], new Object[0]);
        assertEquals(1000, temple[22]);
        int[][] shots = (int[][]) Phone.get("GameView", "projectiles");
        boolean aimed = false;
        for (int k = 0; k < shots.length; k++) {
            aimed |= shots[k][7] == 1 && shots[k][8] == 1;
        }
        assertTrue(aimed);
    }

    @Test
    public void eachKilledEnemyCountsOnceAndPays() throws Exception {
        Phone.set("GameView", "enemiesLeft", new Integer(2));
        int funds = Phone.getInt("GameView", "funds");
        int kills = Phone.getInt("GameView", "killCount");
        unitAt(0, 0, 100000, 100000);
        unitAt(1, 8, 120000, 100000);
        // 500 damage kills units of type 0 and 8, paying 5 and 25 and adding two kills, while
        // enemiesLeft only falls from 2 to 1.
        rule("damageUnit", new Class[] {int.class, int.class}, new Object[] {new Integer(0), new Integer(500)});
        rule("damageUnit", new Class[] {int.class, int.class}, new Object[] {new Integer(1), new Integer(500)});
        assertEquals(1, Phone.getInt("GameView", "enemiesLeft"));
        assertEquals(funds + 5 + 25, Phone.getInt("GameView", "funds"));
        assertEquals(kills + 2, Phone.getInt("GameView", "killCount"));
        // Two updates at a 2000 frame time bring enemiesLeft to 0 and column 5 of both slots to 0.
        Phone.set("GameView", "frameTime", new Long(2000L));
        rule("updateUnits", new Class[0], new Object[0]);
        rule("updateUnits", new Class[0], new Object[0]);
        assertEquals(0, Phone.getInt("GameView", "enemiesLeft"));
        int[][] units = (int[][]) Phone.get("GameView", "units");
        assertEquals(0, units[0][5]);
        assertEquals(0, units[1][5]);
    }

    @Test
    public void theRankFollowsTheScore() throws Exception {
        // Score and expected rank: 199 gives 0, 200 gives 1, 32999 gives 11, and 33000 and above
        // give 12.
        int[][] cases = {{0, 0}, {199, 0}, {200, 1}, {32999, 11}, {33000, 12}, {999999, 12}};
        for (int i = 0; i < cases.length; i++) {
            Phone.set("GameView", "score", new Integer(cases[i][0]));
            assertEquals(cases[i][1], ((Integer) rule("getRank", new Class[0], new Object[0])).intValue());
        }
    }

    @Test
    public void theCameraFollowsACursorThatMovedSeveralTilesAtOnce() throws Exception {
        Phone.set("WorldRenderer", "cameraFollowing", Boolean.FALSE);
        Phone.set("WorldRenderer", "targetCx", new Integer(200000));
        Phone.set("WorldRenderer", "targetCy", new Integer(200000));
        // The cursor is 5 times 8192 less 4096 right of the target and 4096 above it; updateCamera
        // moves targetCx by 5 times 4096 and leaves targetCy.
        Phone.set("GameView", "cursorX", new Integer(200000 + 5 * 8192 - 4096));
        Phone.set("GameView", "cursorY", new Integer(200000 - 4096));
        Phone.call("WorldRenderer", "updateCamera", new Class[0], new Object[0]);
        assertEquals(200000 + 5 * 4096, Phone.getInt("WorldRenderer", "targetCx"));
        assertEquals(200000, Phone.getInt("WorldRenderer", "targetCy"));
    }
}
