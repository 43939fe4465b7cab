package dormerix.track;

final class Intersector
{
    /**
     * True when (px, py) lies inside the box spanned by (x1, y1) and (x2, y2), edges included.
     */
    public static boolean isWithin(long x1, long y1, long x2, long y2, long px, long py)
    {
        // min and max let the corners come in either order.
        return px >= Math.min(x1, x2) && px <= Math.max(x1, x2) && py >= Math.min(y1, y2) && py <= Math.max(y1, y2);
    }
}
