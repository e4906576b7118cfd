/**
 * Stand-in for the update check of a distributor's SDK, which is not available. The game creates
 * it once after loading; here it checks nothing.
 */
public class Updater {
    public Updater(HG midlet) {
    }
}
