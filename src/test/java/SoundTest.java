/*
 * Starts the phone, waits for screen 47 and answers it with FIRE, then checks record store 1, that
 * track 0 and then track 1 play, and that GameView pause and resume stop and restart the playing
 * track.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Sound, answered "Yes" to the sound question at the start. */
public class SoundTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
        assertTrue(Phone.waitFor("HG", "currentScreen", 47));
        Phone.press(Canvas.FIRE);
    }

    @Test
    public void yesTurnsMusicOnAndPlaysTheJingleThenTheMenuMusic() throws Exception {
        assertEquals(0, Phone.getInt("HG", "currentScreen"));
        // Record 1 holds {1, 0, 0, 0} once the answer is stored.
        assertArrayEquals(new byte[] {1, 0, 0, 0}, Phone.record(1));
        assertTrue(Phone.waitForTrack(0, 0));
        ((long[]) Phone.get("HG", "trackEndTimes"))[0] = System.currentTimeMillis();
        assertTrue(Phone.waitForTrack(1, 0));
        assertTrue(Phone.trackStatus(0) != 0);
    }

    @Test
    public void pauseStopsThePlayingTracksAndResumeRestartsThem() throws Exception {
        assertTrue(Phone.waitFor("HG", "currentScreen", 0));
        // Uses track 0 if waitForTrack reports it playing, else track 1.
        int track = Phone.waitForTrack(0, 0) ? 0 : 1;
        assertTrue(Phone.waitForTrack(track, 0));
        Object view = Phone.get("HG", "gameView");
        // pause and resume are invoked by reflection on the object held in HG.gameView; after
        // pause the track's status is 3.
        view.getClass().getMethod("pause", new Class[0]).invoke(view, new Object[0]);
        assertEquals(3, Phone.trackStatus(track));
        view.getClass().getMethod("resume", new Class[0]).invoke(view, new Object[0]);
        assertTrue(Phone.waitForTrack(track, 0));
    }
}
