package dormerix.track;

/**
 * A scenery object: its world position and, after projection, its place in view space.
 */
final class RenderObject
{
    public long x;
    public long y;
    public long z;
    /**
     * x, y and z are fixed point, 4096 a unit, as TrackPiece reads them.
     */
    public long viewX;
    public long viewY;
    public long viewZ;
}
