import javax.microedition.lcdui.Image;

/**
 * Stand-in for the promotional images of a distributor's SDK, which are not available. No menu
 * item asks for one; an image asked for is blank and showing one does nothing.
 */
public class ImageLoader {
    public static Image getImage(int index) {
        return Image.createImage(16, 16);
    }

    public static int getImageIndex(int extra) {
        return extra & 0xFF;
    }

    public static void showImage(int index) {
    }
}
