import java.util.Vector;

import javax.microedition.media.Player;

/**
 * HG's sound thread. It starts the tracks queued by HG.playNext and ends each playing track once
 * its end time in HG.trackEndTimes has passed, which lets HG start the track that follows.
 */
public class PlaybackThread extends Thread {
    static boolean running;
    static Vector requests = new Vector(1, 1);

    public PlaybackThread() {
        running = true;
    }

    public static synchronized void queue(int trackId) {
        requests.addElement(new Integer(trackId));
    }

    /** Stops a track at once and drops its waiting requests. */
    public static synchronized void pause(int trackId) {
        int row = HG.findTrack(trackId);
        if (row < 0) {
            return;
        }
        // removeElement drops one match per call, so loop until every queued request for the track
        // is gone.
        while (requests.removeElement(new Integer(trackId))) {}
        int playerIndex = HG.playerState[row][2];
        if (playerIndex >= 0 && HG.players[playerIndex] != null) {
            try {
                ((Player) HG.players[playerIndex]).stop();
            } catch (Exception e) {}
        }
        HG.playerStatus[row] = 1;
    }

    public void run() {
        while (running) {
            // Same lock as the static synchronized queue and pause, so a pause cannot land
            // mid-pass.
            synchronized (PlaybackThread.class) {
                while (requests.size() > 0) {
                    int trackId = ((Integer) requests.elementAt(0)).intValue();
                    requests.removeElementAt(0);
                    HG.playTrack(trackId);
                }
                long now = System.currentTimeMillis();
                for (int row = 0; row < HG.trackCount; row++) {
                    if (HG.playerStatus[row] == 0 && HG.trackEndTimes[row] > 0L && HG.trackEndTimes[row] <= now) {
                        // Clearing the end time makes each end fire once, since only times above
                        // zero are checked.
                        HG.trackEndTimes[row] = -1L;
                        HG.playerStatus[row] = 2;
                        HG.onTrackEnded(row);
                    }
                }
            }
            try {
                // Track ends are noticed up to about 50 ms late.
                Thread.sleep(50);
            } catch (InterruptedException e) {}
        }
    }
}
