/*
 * Checks the state left by loading, the states that setState(10) returns to, and the drawing of
 * one sprite frame into a white 40 by 40 image through a clip.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    @Test
    public void loadsAndOpensTheSoundQuestion() throws Exception {
        assertTrue(Phone.waitFor("HG", "currentScreen", 47));
        // Once screen 47 is reached, loading reports 100, 31 tracks are known, sprite info and
        // sprite 80 are present, and string 96 reads "Enable sound?".
        assertEquals(4, Phone.getInt("GameView", "state"));
        assertEquals(100, Phone.getInt("Loader", "progress"));
        assertEquals(31, Phone.getInt("HG", "trackCount"));
        assertEquals(13, ((int[][]) Phone.get("GameView", "spriteInfo"))[43][1]);
        assertNotNull(((Object[]) Phone.get("GameView", "sprites"))[80]);
        assertEquals("Enable sound?", Phone.call("HG", "getString", new Class[] {int.class}, new Object[] {new Integer(96)}));
    }

    @Test
    public void wavesReturnToThePlayStateTheyInterrupted() throws Exception {
        assertTrue(Phone.waitFor("HG", "currentScreen", 47));
        // Each case pairs the state set before setState(10) with the state expected after, which
        // also becomes returnState: 4 and 13 give 5, while 5 and 6 stay; phase becomes 10 every
        // time.
        Phone.set("GameView", "suspended", Boolean.TRUE);
        int[][] cases = {{4, 5}, {6, 6}, {13, 5}, {5, 5}};
        for (int i = 0; i < cases.length; i++) {
            Phone.set("GameView", "state", new Integer(cases[i][0]));
            Phone.call("GameView", "setState", new Class[] {int.class}, new Object[] {new Integer(10)});
            assertEquals(cases[i][1], Phone.getInt("GameView", "state"));
            assertEquals(cases[i][1], Phone.getInt("GameView", "returnState"));
            assertEquals(10, Phone.getInt("GameView", "phase"));
        }
    }

    @Test
    public void spriteFramesAreCutFromTheGridAndCropped() throws Exception {
        Image canvas = Image.createImage(40, 40);
        Graphics graphics = canvas.getGraphics();
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, 40, 40);
        // The clip limits drawing to the left 30 columns, and drawSprite must leave it at that
        // width.
        graphics.setClip(0, 0, 30, 40);
        // hintOffsetX is 4 only for this draw and is set back to 0 so later tests draw without it.
        Phone.set("HG", "hintOffsetX", new Integer(4));
        Phone.call("GameView", "drawSprite", new Class[] {Graphics.class, int.class, int.class, int.class, int.class},
                new Object[] {graphics, new Integer(62), new Integer(9), new Integer(2), new Integer(2)});
        Phone.set("HG", "hintOffsetX", new Integer(0));
        assertEquals(30, graphics.getClipWidth());
        int[] column = new int[40];
        // Column x 10: row 5 is still white, rows 6 and 25 are painted and row 26 is white again.
        canvas.getRGB(column, 0, 1, 10, 0, 1, 40);
        assertEquals(0xFFFFFF, column[5] & 0xFFFFFF);
        assertTrue((column[6] & 0xFFFFFF) != 0xFFFFFF);
        assertTrue((column[25] & 0xFFFFFF) != 0xFFFFFF);
        assertEquals(0xFFFFFF, column[26] & 0xFFFFFF);
        int[] row = new int[40];
        // Row y 10: x 25 is painted, while x 26 and x 1 stay white.
        canvas.getRGB(row, 0, 40, 0, 10, 40, 1);
        assertTrue((row[25] & 0xFFFFFF) != 0xFFFFFF);
        assertEquals(0xFFFFFF, row[26] & 0xFFFFFF);
        assertEquals(0xFFFFFF, row[1] & 0xFFFFFF);
    }
}
