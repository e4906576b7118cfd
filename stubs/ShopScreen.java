/**
 * Stand-in for the shop screen of a distributor's SDK, which is not available. The game never
 * creates one, so GameView.shopScreen stays null and the shop command does nothing.
 */
public class ShopScreen {
    public void show() {
    }
}
