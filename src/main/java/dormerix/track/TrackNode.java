package dormerix.track;

/**
 * One point of the track's node list, in fixed point, with its place in view space.
 */
final class TrackNode
{
    /**
     * Coordinates and distances are fixed point, 4096 a unit.
     */
    public long x;
    public long y;
    public long z;
    public long distance;
    public long segmentLength;
    public long velocityFactor;
    public long viewX;
    public long viewY;
    public long viewZ;
    public TrackNode next;
    public TrackNode prev;
    public TrackPiece piece;
}
