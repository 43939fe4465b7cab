package dormerix.system;

/**
 * The menu area, from the canvas size.
 */
public final class MenuLayout
{
    public static int menuX;
    public static int menuY;
    public static int menuWidth;
    public static int menuHeight;

    /** The area keeps an eighth of the width free on each side and a quarter of the height above. */
    public static void setCanvasSize(int width, int height)
    {
        menuX = width / 8;
        menuY = height / 4;
        // For a 240 by 320 canvas: x 30, y 80, width 180, height 240.
        menuWidth = width - 2 * menuX;
        menuHeight = height - menuY;
    }
}
