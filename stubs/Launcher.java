/**
 * Stand-in for the start-up launcher hook of a distributor's SDK, which is not available. The
 * game calls it once the first menu opens; here it does nothing.
 */
public class Launcher {
    public static void start(HG midlet) {
    }
}
