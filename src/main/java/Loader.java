/**
 * The loading thread of state 1. The sound tracks fill the first half of the loading bar, the
 * sprites loaded by the load event the second half, and progress 100 ends the loading.
 */
public class Loader extends Thread {
    static int progress;
    GameView view;
    int event;

    public Loader(GameView view, int event) {
        this.view = view;
        this.event = event;
        // Reset before start so a bar left at 100 by an earlier load does not end this one.
        progress = 0;
        start();
    }

    public void run() {
        HG.initPlayers();
        progress = 50;
        WorldRenderer.handleEvent(event);
        progress = 100;
        view.repaint();
    }
}
